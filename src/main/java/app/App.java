/*
 * Holds the program's shared state and helpers as static members of the MIDlet. startApp sets
 * default settings and, on the first start only, launches the Engine, reads the sine table, fonts
 * and texts, loads stored settings and shows the menu screen. The other members are per-frame
 * helpers: sine and cosine lookup, clamping and random numbers, a text splitter and word-wrapper,
 * a banner with timed text, a double-buffered vertical text scroller, a clock hand, soft-key
 * labels, a sliding title text, and the pause and confirmation input handling. Nearly all keep
 * their state in static fields, so a set or start call must come before the matching tick and draw
 * calls: loadBanner before drawBanner, setScroll before drawScrollFrame, startClock before
 * drawClock.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Engine;
import unnamed.Screen;

public class App extends MIDlet {

	/**
	 * Set while a confirmation is open; handleInput then swallows keys until one of two key masks
	 * ends it.
	 */
	public static boolean pending;

	/**
	 * Set by setActive(false); only handleInput clears it, when a key in mask 0x1010 arrives.
	 */
	public static boolean paused;

	public static int stage;

	public static Screen menu;

	public static String[] texts;

	public static unnamed.Sprite fontSmall;

	public static unnamed.Sprite fontLarge;

	/**
	 * updateGame compares mode with modeOn to choose between advancing levels or returning to the
	 * menu, and showing soft-key set 3.
	 */
	public static byte modeOff = 0;

	public static byte modeOn = 1;

	public static byte mode;

	public static boolean soundOn;

	public static byte musicVolume;

	public static int levelIndex;

	public static int difficulty;

	public static int enemySet;

	/**
	 * Vertical shift that drawScreen applies to the screen image and banner, undone after drawing.
	 */
	public static int offsetY;

	// 450 entries: one per degree plus 90 more so cosine can read past 359
	public static short[] sinTable;

	/**
	 * Folds any angle into 0..359 first; Java's % keeps the sign, so -30 % 360 is -30 and adding
	 * 360 gives index 330. Only whole degrees are supported.
	 */
	public static final int sin(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		return App.sinTable[angle];
	}

	/**
	 * Reads 90 entries further on, since sin(a + 90) equals cos(a); cos(300) reads index 390,
	 * which is why the table holds 450 entries.
	 */
	public static final int cos(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		return App.sinTable[angle + 90];
	}

	/**
	 * Accepts the bounds in either order: with from greater than to the tests are mirrored, so
	 * clamp(-3, 10, 0) gives 0 and clamp(12, 10, 0) gives 10, while a value between them comes
	 * back unchanged.
	 */
	public static int clamp(int value, final int from, final int to) {
		if (from <= to) {
			if (value < from) {
				value = from;
			} else if (value > to) {
				value = to;
			}
		} else if (value < to) {
			value = to;
		} else if (value > from) {
			value = from;
		}
		return value;
	}

	/**
	 * Moves value by step toward target without passing it: approach(10, 22, 15) gives 22 rather
	 * than 25. With a step of 0 the value does not move.
	 */
	public static int approach(int value, final int target, final int step) {
		if (value != target) {
			if (value < target) {
				if ((value += step) > target) {
					value = target;
				}
			} else if ((value -= step) < target) {
				value = target;
			}
		}
		return value;
	}

	/**
	 * Seeded from the clock here and seeded again in xCont at startup.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * Masking with Integer.MAX_VALUE clears the sign bit so the remainder is never negative,
	 * giving 0..max-1; a max of zero throws ArithmeticException.
	 */
	public static int rand(final int max) {
		return (App.random.nextInt() & Integer.MAX_VALUE) % max;
	}

	/**
	 * Inclusive on both ends: randRange(3, 7) takes the remainder by 5 and adds 3, giving 3..7.
	 * When max is min - 1 the divisor is zero and the call throws.
	 */
	public static int randRange(final int min, final int max) {
		return min
				+ (App.random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
	}

	/**
	 * Selects one of the three stacked frames in bannerImage; tickBanner resets it to 0 when the
	 * timer runs out.
	 */
	public static byte bannerFrame;

	/**
	 * Counts down in tickBanner; zero means the banner never times out.
	 */
	public static int bannerTimer;

	public static Image bannerImage;

	/**
	 * One wrapped line array per line of the enemy text file; the entry for an empty file line is
	 * null.
	 */
	public static String[][] bannerLines;

	public static String[] bannerText;

	/**
	 * -1 while no text is shown; drawBanner checks only this value before reading bannerText.
	 */
	public static int bannerLine;

	/**
	 * Builds resource names from enemySet + 1, so set 0 loads "/ene1" and "/ene1.txt". Each
	 * non-empty text line is wrapped again to 112 pixels in fontSmall, matching the 112-pixel clip
	 * drawBanner uses for text. Any previous banner is released and garbage-collected first, so
	 * two images are not held at once. Ends with no text showing.
	 */
	public static final void loadBanner() {
		if (App.bannerImage != null) {
			unloadBanner();
			System.gc();
		}
		App.bannerImage = Engine.loadImage(new StringBuffer("/ene").append(
				App.enemySet + 1).toString());
		final String[] lines = readLines(new StringBuffer("/ene")
					.append(App.enemySet + 1).append(".txt").toString(), null, 0);
		App.bannerLines = new String[lines.length][];
		for (int i = 0; i < lines.length; ++i) {
			if (lines[i].length() > 0) {
				App.bannerLines[i] = readLines(
						lines[i].getBytes(), App.fontSmall, 112);
			}
		}
		App.bannerLine = -1;
	}

	/**
	 * Nulls every wrapped line as well as the arrays so the strings can be collected; with nothing
	 * loaded it only clears bannerImage.
	 */
	public static final void unloadBanner() {
		App.bannerImage = null;
		if (App.bannerLines != null) {
			for (int i = 0; i < App.bannerLines.length; ++i) {
				if (App.bannerLines[i] != null) {
					for (int j = 0; j < App.bannerLines[i].length; ++j) {
						App.bannerLines[i][j] = null;
					}
					App.bannerLines[i] = null;
				}
			}
			App.bannerLines = null;
		}
	}

	/**
	 * A line index other than -1 is offset by rand(5), so the text shown is one of the five
	 * entries starting at that index: passing 10 shows one of entries 10 to 14. Passing -1 hides
	 * the text.
	 */
	public static final void setBanner(final byte bannerFrame,
			final int bannerTimer, final int bannerLine) {
		App.bannerFrame = bannerFrame;
		App.bannerTimer = bannerTimer;
		if ((App.bannerLine = bannerLine) != -1) {
			App.bannerLine += rand(5);
			App.bannerText = App.bannerLines[App.bannerLine];
		} else {
			App.bannerText = null;
		}
	}

	/**
	 * Shows a caller-supplied line array instead of one from the file; 1000 only marks bannerLine
	 * as not -1, since drawBanner reads bannerText and compares bannerLine only with -1.
	 */
	public static final void setBannerText(final byte bannerFrame,
			final int bannerTimer, final String[] bannerText) {
		App.bannerFrame = bannerFrame;
		App.bannerTimer = bannerTimer;
		if ((App.bannerText = bannerText) != null) {
			App.bannerLine = 1000;
		} else {
			App.bannerLine = -1;
		}
	}

	/**
	 * A timer of zero never expires; a timer set to 3 hides the text and resets the frame on the
	 * third call.
	 */
	public static final void tickBanner() {
		if (App.bannerTimer != 0 && --App.bannerTimer == 0) {
			App.bannerLine = -1;
			App.bannerText = null;
			App.bannerFrame = 0;
		}
	}

	/**
	 * Expects loadBanner to have run, and bannerText to be non-null whenever bannerLine is not -1.
	 * The caller's clip is saved and restored at the end because both drawing steps narrow it.
	 */
	public static final void drawBanner(final Graphics graphics) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipW = graphics.getClipWidth();
		final int clipH = graphics.getClipHeight();
		// The image holds three frames one above another; the clip opens a window one frame high
		// at (3, 3) and the image is raised by bannerFrame frames, so frame 2 of a 90-pixel image
		// is drawn at y 3 - 60.
		final int h = App.bannerImage.getHeight() / 3;
		graphics.setClip(3, 3, App.bannerImage.getWidth(), h);
		graphics.drawImage(App.bannerImage, 3, 3 - App.bannerFrame * h, 0);
		if (App.bannerLine != -1) {
			graphics.setClip(62, 2, 112, 36);
			// Starts at 20 minus half of the line count times fontSmall.x, and steps down by
			// fontSmall.x per line: two lines with fontSmall.x of 10 start at y 10 and 20.
			for (int y = 20 - (App.bannerText.length * App.fontSmall.x >> 1), i = 0; i < App.bannerText.length; ++i) {
				App.fontSmall.drawString(graphics, App.bannerText[i], 118, y, 1);
				y += App.fontSmall.x;
			}
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The translation is undone after drawing so the caller's origin is unchanged.
	 */
	public static final void drawScreen(final Graphics graphics, final Image image) {
		graphics.translate(0, App.offsetY);
		graphics.drawImage(image, 0, 0, 0);
		drawBanner(graphics);
		graphics.translate(0, -App.offsetY);
	}

	public static final void playSound(final int sound) {
		if (App.soundOn) {
			Engine.instance.playTone(sound);
		}
	}

	public static Object midiPlayer = null;

	public static String midiName = null;

	/**
	 * Skipped when musicVolume is 0, and a request for the name already playing leaves it running
	 * instead of restarting it. Otherwise the old player is closed before the new one is created,
	 * started with the given loop count and set to musicVolume.
	 */
	public static final void playMidi(final String midiName, final int loops) {
		if (App.musicVolume != 0) {
			if (!midiName.equals(App.midiName)) {
				stopMidi();
				App.midiName = midiName;
				App.midiPlayer = Engine.instance.createPlayer(midiName, "audio/midi");
				Engine.instance.startPlayer(App.midiPlayer, loops, 0);
				Engine.setVolume(App.midiPlayer, App.musicVolume);
			}
		}
	}

	/**
	 * Clearing midiName makes a later playMidi of the same name start it again.
	 */
	public static final void stopMidi() {
		if (App.midiPlayer != null) {
			App.midiName = null;
			Engine.instance.closePlayer(App.midiPlayer);
			App.midiPlayer = null;
		}
	}

	/**
	 * Reads the first record of the store that saveSettings writes; bytes 0 to 2 are music volume,
	 * sound flag (non-zero means on) and difficulty. When no record exists the current values
	 * stay, which at startup are the defaults from xConst.
	 */
	public static void loadSettings() {
		byte[][] bytes;
		if ((bytes = Engine.readRecords("CUATROENUNO")) != null) {
			final byte[] array = bytes[0];
			App.musicVolume = array[0];
			App.soundOn = (array[1] != 0);
			App.difficulty = array[2];
		}
	}

	/**
	 * Writes a single four-byte record; byte 3 stays zero and difficulty is cut to a byte.
	 */
	public static void saveSettings() {
		final byte[] array = new byte[4];
		array[0] = App.musicVolume;
		array[1] = (byte) (App.soundOn ? 1 : 0);
		array[2] = (byte) App.difficulty;
		Engine.writeRecords("CUATROENUNO", new byte[][] { array });
	}

	public byte[] xBbt = { 116, -84, -81, -75, -16, -14, -29,
			-14, -3, -4, -3, -17, -76, -76, -71, -86,
			-3, -4, -3, 124, -3, -4, -3, -76, -11,
			-10, -3, -4, -3, -66, 120, -1, -21, -4,
			-3, -11, 36, -77, -71, -69, -87, -124, -97,
			15, 96, 75, 110, -95, -72, -20, 55, 95,
			-67, -22, 24, 26, -19, -6, -7, -104, -44,
			-9, -85, 108, -14, -20, -21, 58, 117, -6,
			88, 76, 43, -36, -36, -116, 122, -20, -21,
			-92, 123, -6, -71, -101, -77, -20, 107, 17,
			-87, 100, -17, 50, -110, 41, 67, 118, -25,
			-3, -4, 72, 21, -62, -1, -10, -1, 124,
			-10, 61, 27, 41, 48, 127, 39, 33, 8,
			-63, 4, 46, -122, 21, -60, 19, 42, 9,
			15, 46, 15, 48, 98, 3, -121, -122, 31,
			-46, -85, -126, 1, -41, -21, 110, -9, 8,
			79, -35, -23, 123, 49, 71, 2, -19, 98,
			30, 10, 77, -33, 25, 23, 89, -120, 32,
			-125, 1, -39, -114, 62, -123, 113, 121, 54,
			53, 21, 125, 69, 110, -26, -66, -96, 53,
			64, -51, -82, 26, 56, 77, 110, -117, -2,
			97, -121, 64, 9, 127, -28, 52, -59, 72,
			79, 28, 67, 31, -57, 35, 16, 44, -62,
			-14, 44, -11, 44, -59, 18, -2, 106, -115,
			-32, 56, 93, -23, -61, -9, -2, 54, 46,
			125, -97, -37, -39, -24, 38, -81, 122, 45,
			10, 114, -35, 27, -52, 31, 18, 28, -66,
			-30, -66, -10, 48, 47, -1, 95, 23, 51,
			1, 117, -86, 47, -2, -100, 7, -49, -112,
			-11, 0, 80, -126, -45, -75, 76, 70, -63,
			94, 92, -46, 12, -18, -75, 14, 96, -109,
			-2, -111, 7, -10, -113, -10, -1, -93, 9,
			-117, 107, -99, 37, 60, -3, -109, 3, -15,
			21, 12, -24, 39, 122, 88, 124, -108, 16,
			48, 51, -74, 47, -82, -75, 126, 43, 39,
			0, 23, 25, 56, 41, 35, 100, 39, -104,
			-48, -104, -109, 10, -63, 89, -112, 52, 104,
			-12, 29, 74, 81, 79, -122, -72, 86, -23,
			-116, -91, -39, 68, -83, -8, 61, -85, 89,
			38, 37, 37, -73, -4, -31, 64, 112, 75,
			-75, -4, 46, -14, -7, -97, -71, 41, 79,
			14, 99, -5, -95, 102, -106, -22, 93, 106,
			-89, -103, -41, -60, -114, -6, 13, -95, -62,
			-99, 124, -78, -5, 16, -3, -78, 54, -118,
			107, -32, 86, 95, 36, -30, 25, -123, 86,
			93, -122, -29, -118, -6, -67, 66, 71, 92,
			55, 90, -18, -31, -61, 49, -109, 16, 74,
			57, 30, 26, 66, -40, -4, -70, -16, -20,
			46, -99, -5, 22, 8, 123, -3, -69, 27,
			78, 40, 64, 112, 53, -11, -20, -123, -105,
			5, 118, 123, 89, 30, -21, -7, -79, 121,
			8, 3, -8, 4, -58, 11, -78, 55, -105,
			-124, 54, -122, 59, 63, -40, 61, 70, 83,
			3, 3, 36, 15, 59, 22, -37, -62, -99,
			125, -100, -76, 124, 42, -71, -62, 67, -55,
			-122, 28, 16, 40, 14, -26, 14, -17, -98,
			-78, -6, -39, 6, 101, -4, 116, -40, -3,
			83, 108, 73, 45, 91, -69, 76, -127, -105,
			34, -1, 3, 38, 2, 127, -112, 24, 85,
			44, 64, -83, 7, 40, 31, -9, -96, 82,
			-70, 76, -64, -13, -83, -71, 81, 116, -8,
			-6, 13, -79, 10, -51, -81, 109, 94, -111,
			59, 70, 79, -115, -12, -26, -125, -102, -88,
			109, -49, 2, -23, -76, -35, 1, -57, -125,
			-26, 24, -55, -107, 58, -111, 28, -40, -3,
			-84, 34, 95, -49, -6, 73, -25, -85, 11,
			-86, -15, -92, -35, -106, 48, -12, -4, 60,
			84, 59, 35, 92, 20, -84, -122, 125, -116,
			73, 7, 48, 78, 46, -59, 108, 88, 87,
			29, -12, 92, -116, -3, 97, -9, -1, -93,
			-110, 52, -15, 92, 18, -101, -20, 60, -66,
			87, -7, -61, 39, -51, -94, -8, 46, -4,
			113, -79, -97, 123, 116, -103, 73, -13, 73,
			-120, -101, 49, 87, 2, 96, -4, 51, -100,
			-37, 85, 61, -127, 116, -36, -37, -83, -21,
			124, 86, 92, -65, 96, -22, -12, 61, -107,
			106, 54, -37, -64, -3, -113, -74, -68, 33,
			107, 123, -122, 64, 74, -4, -113, 9, 42,
			118, -66, 95, -20, 90, 121, -1, 26, -20,
			92, 29, -111, 48, -18, 53, -39, 61, -87,
			68, 7, 40, -13, 93, 31, 78, 26, 49,
			-121, -44, 20, 19, 113, 100, 84, 79, 61,
			-81, -4, -104, 102, 8, 122, -53, -13, -19,
			-87, -39, 110, 27, 32, 24, 19, -56, 124,
			-31, -47, -43, 84, 12, -78, 68, -120, -7,
			-20, -87, -19, -81, 32, 40, 18, -102, -97,
			18, -47, 21, 77, -22, -4, 68, -124, -47,
			-12, -76, -4, -60, 44, -35, -75, 19, -18,
			64, -81, 63, -120, 30, -18, -87, 64, -52,
			-51, 87, 127, 25, 104, -12, -44, 57, 88,
			-54, 86, 19, 4, 14, -6, -109, 2, -56,
			86, 123, -54, 7, -27, 115, 60, 81, -5,
			-21, 101, -50, -7, -39, 106, -3, 115, -39,
			60, 13, 7, -97, 73, 1, 71, 38, 80, 95,
			11, -23, 20, 30, -15, -42, -42, -4, 110,
			127, 13, -56, 41, -82, 18, -117, 121, -10,
			63, -105, 8, 103, 116, 28, -40, -101, 48,
			-36, -93, 95, 92, -79, 58, -1, -69, -94,
			-31, 64, -66, -74, -62, 77, 17, 17, -33,
			16, 13, 70, -1, -56, 59, -17, -12, -51,
			1, -101, 127, 22, 41, 95, 125, -122, -48,
			-54, -125, -5, -77, 21, -67, -9, 15, 58,
			85, 107, 91, 46, -105, 41, 38, -59, -108,
			74, 57, -120, -126, -30, 127, -117, 108, 18,
			-102, -15, 72, -20, 123, -120, -28, 86, 15,
			14, -8, -71, -80, 46, 122, -111, 114, 75,
			62, 12, 1, 43, 27, 57, 112, 7, 2,
			-105, 105, -114, 11, 94, 38, -119, 61, 95,
			-31, -4, -12, 69, -31, 50, 13, -107, 84,
			113, -47, -60, 39, -104, 40, 70, 127, -5,
			124, 23, -115, -5, 36, -105, -115, 96, -4,
			107, -99, 1, 52, -93, 72, -96, 85, 29,
			2, 121, 106, -65, 47, -44, -21, 61, 73,
			83, -68, 13, 107, -60, -59, -5, -124, -99,
			64, 126, 65, -7, -68, -33, 58, -60, 41,
			66, -23, 125, 48, -40, -107, -36, -79, 98,
			-39, 90, -82, -3, -104, 89, -95, -110, 39,
			-12, 60, 42, -1, -86, -39, -3, -8, -70,
			-42, -37, -22, -67, -113, 46, -4, 22, -80,
			-3, 112, -95, -91, 85, -88, -123, -122, -28,
			-68, 124, -100, 96, 14, -7, -36, 125, 71,
			67, 55, -112, -73, -42, -126, -71, 64, 74,
			-43, -3, 6, 4, -29, -98, 45, 81, 21,
			-77, -4, -85, 108, -121, -8, -106, -37, -112,
			-29, -68, 33, 110, -13, -82, -89, -81, 100,
			-29, -5, -55, -99, -106, -52, -62, -91, 26,
			108, -84, 25, 31, 102, 127, -112, -85, -10,
			-115, 21, 39, -54, -3, 6, 52, 94, 15,
			-8, -83, -52, 32, 6, 42, -35, -4, 10,
			18, -18, 111, 124, -93, -53, 117, 123, -19,
			-37, -89, 81, 18, -9, 114, 46, -72, 87,
			-52, 77, 11, 99, -6, -108, 2, 0, -91,
			-104, 36, -124, -4, -94, 94, -125, 18, 25,
			-112, -5, 92, -92, 106, -82, 78, 58, 72,
			78, -111, 44, -29, -34, -79, 37, 24, -72,
			-44, 79, 18, -57, -26, -62, -109, 126, 32,
			-5, -4, -22, 72, 31, 65, 109, -58, 123,
			-12, -33, -66, -77, 125, -72, -21, -36, 108,
			-8, 69, 12, 5, 21, 105, 9, 107, -4,
			-118, -66, 122, 84, 21, 123, -100, -29, -46,
			-110, 35, -9, 36, -85, 109, 95, -76, 78,
			-39, 17, 16, -26, 113, -40, 38, -54, 63,
			70, -105, -5, 37, -56, -50, 20, -29, 10,
			111, -9, -98, -16, 48, 86, 107, 94, 76,
			1, 79, -36, -66, 29, -24, -5, -17, -3,
			-74, -7, -51, 34, 60, 68, 15, -16, -51,
			-24, -60, -61, 43, -21, 97, -55, -68, -114,
			-38, -93, 80, -93, -42, -68, -86, -38, 125,
			38, 77, 70, 18, -88, -66, -28, 102, 38,
			-117, 65, -112, 47, -99, -87, -84, 45, -84,
			-11, 30, 47, -121, -73, -3, 104, -102, 36,
			123, 6, 119, -69, 21, 37, -53, 114, -60,
			81, 125, -55, -40, 60, 85, 12, 63, 9,
			111, 13, -59, -13, -102, -57, 98, 2, -105,
			-71, -10, 29, -96, -18, -5, 8, 79, -4,
			-4, -106, -32, 8, 37, -92, -58, 97, -95,
			6, 91, -21, -99, -21, 42, 71, 28, 44,
			-31, -100, -117, 118, -14, -74, -3, 69, 46,
			2, -10, -95, -39, 60, 33, 76, 17, -76,
			-25, 39, -88, 57, -96, -25, 124, 41, -99,
			120, 94, -103, 50, 50, 100, -43, -47, -51,
			-35, -5, -89, 110, -112, -23, 61, 28, -72,
			28, 89, 81, 0, -63, -35, -68, -64, 111,
			-98, 43, -38, -100, 63, 55, -15, 76, 109,
			77, -95, 21, -104, -42, 61, 90, -67, 124,
			60, -29, -19, -100, -93, 108, -44, 19, -33,
			40, -11, 28, 56, 99, -20, -100, -91, 39,
			-86, -51, -5, -57, 47, -28, 101, -122, -43,
			-50, -74, 74, -108, -91, -74, 60, 75, -116,
			-89, 34, -81, -85, 126, 7, 34, 126, 113,
			32, 119, 74, 50, 114, 17, 74, 58, 67,
			-97, 73, 42, -67, -6, 117, -61, 22, -61,
			48, -96, -26, -121, 7, 45, 113, 19, -18,
			18, 78, -121, -125, -18, 76, -109, 123, -54,
			-125, 61, 113, -24, 24, 118, 126, 12, -85,
			105, 7, -78, 89, 3, -65, 57, -101, -68,
			-42, 17, 36, 91, -98, 55, 54, -41, 65,
			37, 12, -32, -107, -33, -112, -20, 58, 77,
			-52, 34, -69, 62, 76, -49, -1, 0, 64,
			-13, -82, -95, -112, -5, -40, 107, -4, 116,
			-40, -67, -38, -12, 108, -75, -6, -39, 106,
			-3, -123, -26, 113, 23, 59, 44, -85, -118,
			125, 68, -112, -97, -98, 80, 4, 32, 32,
			100, 45, 6, -46, -3, 64, -50, -66, 69,
			-53, -29, 15, -34, -5, 79, -19, -9, -111,
			-112, 96, -4, -53, -107, -99, 18, 5, -116,
			-80, 57, 115, -60, 72, 94, -31, -17, 89,
			-17, 34, 31, 117, -95, 51, 60, 78, -6,
			63, -30, 35, 14, -58, -61, 32, -49, 35,
			18, -8, -27, -56, 48, -98, -20, 92, -27,
			116, 101, -9, -17, -106, -54, -54, 58, -13,
			-51, 46, 106, 11, 34, 41, 20, 115, 32,
			-71, -30, -107, 31, 98, -79, -108, -78, -66,
			47, -9, -33, -8, 102, 107, 127, 15, 47,
			-44, 50, 34, -116, -33, -111, -96, -94, 93,
			-57, -93, -16, 3, -126, 117, 118, 62, -65,
			108, 112, -77, -3, -61, -76, 46, 60, 91,
			120, -33, 51, -124, -119, -28, -112, -9, 112,
			126, -75, 92, -60, 107, -15, 122, -103, 63,
			-18, -125, 108, 86, 112, -4, 53, -44, -70,
			-125, 45, -128, 79, -36, 4, 100, 24, -72,
			119, -40, 125, 85, -74, -61, -95, -69, 65,
			-61, -33, -111, 6, -72, 69, 57, 37, -113,
			9, -73, 11, -52, 15, -118, -81, -4, 20,
			86, 110, 60, 105, -12, -67, 82, -74, -18,
			75, 90, 66, -15, -4, 100, -6, -13, -103,
			-67, 62, 43, 98, -8, -43, -24, 119, -34,
			125, 70, 61, -46, 125, -38, -77, -91, -5,
			-20, -31, 87, 18, -58, -5, -20, -127, 2,
			108, 87, 62, -47, -4, 20, 118, 96, -89,
			9, -103, -21, 21, 19, -92, -63, -33, -22,
			57, 8, 111, 96, -34, -5, 35, -69, -52,
			-52, -52, 71, -53, 78, 81, 92, 68, -62,
			62, 19, -102, 96, -124, 62, 63, -122, -43,
			-69, -90, -116, -35, 116, 108, 81, -118, -10,
			13, -6, -84, 6, -70, -14, 80, 73, -122,
			-8, 61, -93, -97, -64, -124, -17, 93, 40,
			-28, 59, -63, 15, -97, -20, 24, -13, 103,
			2, 65, 116, -119, 74, -43, -31, -59, 40,
			-18, -37, -88, 44, 4, 107, -72, -67, -82,
			77, -104, 44, 20, 88, -25, 123, -37, 32,
			-73, 38, 51, -39, 29, -32, 28, 24, -44,
			-8, -53, -51, 123, -22, -76, 124, 64, -70,
			-21, 92, -122, -1, -99, 93, -76, 108, -2,
			111, -63, -8, 37, 61, -79, 108, 60, -123,
			17, -53, -12, -54, 5, -82, 123, -47, 122,
			120, -10, 61, 111, 22, -13, -38, 28, 125,
			116, 0, 2, -19, -18, 25, -3, -63, -124,
			9, 100, 53, -3, -4, -3, -4, -76, -73,
			-81, -72, 79, -70, -99, 122 };

	/**
	 * Does its work only while no Engine exists, so a repeated startApp does not initialise again.
	 * The Engine starts first because readLines loads resources through Engine.instance, and the
	 * menu screen is set last, after fonts, texts and settings are in place.
	 */
	public void xCont() throws MIDletStateChangeException {
		if (Engine.instance == null) {
			Engine.start(this);
			Engine.instance.frameTime = 62L;
			// A missing resource or read error lands in the empty catch below, leaving the
			// remaining table entries zero and any font not yet loaded null.
			try {
				App.sinTable = new short[450];
				final InputStream inputStream = getClass().getResourceAsStream("/st");
				// the table is stored as big-endian 16-bit values
				for (int i = 0; i < 450; i++) {
					// At end of stream read() returns -1, which the mask turns into 0xFF; the loop
					// still runs all 450 times.
					App.sinTable[i] = (short) ((inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF);
				}
				inputStream.close();
				App.fontSmall = new unnamed.Sprite("/fnts.f");
				App.fontLarge = new unnamed.Sprite("/fntg.f");
			} catch (final Exception ex) {
			}
			// One string per line of /texts.txt, unwrapped because maxWidth is 0; setSoftKeys(int)
			// and setActive pick labels from it by index.
			App.texts = readLines("/texts.txt", null, 0);

			App.menu = new Screen(0, 0, 0, 0, 0);
			// Runs after the defaults from xConst, so stored values override them.
			App.loadSettings();
			App.random.setSeed(System.currentTimeMillis());

			Engine.instance.setScreen(App.menu);
		}
	}

	public void pauseApp() {
	}

	/**
	 * Stops the engine loop and waits for its thread to end; an interrupt or other exception is
	 * ignored.
	 */
	public void destroyApp(final boolean unconditional)
			throws MIDletStateChangeException {
		Engine.instance.setRunning(false);
		try {
			if (Engine.instance.thread.isAlive()) {
				Engine.instance.thread.join();
			}
		} catch (final Exception ex) {  }
	}

	/**
	 * Loads through Engine's class, so a name starting with "/" is looked up from the root of the
	 * archive.
	 */
	public static String[] readLines(final String name, final unnamed.Sprite font, final int maxWidth) {
		return readLines(Engine.instance.getClass().getResourceAsStream(name), font, maxWidth);
	}

	/**
	 * The bytes are parsed in the same format as a resource, so text without the 0xFE marker is
	 * one byte per character.
	 */
	public static String[] readLines(final byte[] array, final unnamed.Sprite font, final int maxWidth) {
		return readLines(new ByteArrayInputStream(array), font, maxWidth);
	}

	/*
	 * Splits the text into lines at '\n'; with a non-zero maxWidth, lines are
	 * also wrapped at the last space so they fit that width in the given font.
	 */
	public static String[] readLines(final InputStream inputStream, final unnamed.Sprite font, final int maxWidth) {
		// breakIndex is the position of the last space or newline in the buffer; width is the
		// pixel width of its first length characters.
		int breakIndex = 0;
		int width = 0;
		int length = 0;
		boolean unicode = false;
		final char[] chars = new char[256];
		final Vector<String> vector = new Vector<>();
		String[] lines = null;
		if (inputStream != null) {
			final DataInputStream dataInputStream = new DataInputStream(inputStream);
			char value = ' ';
			try {
				// a leading 0xFE byte marks UTF-16 text
				final int unsignedByte;
				// In UTF-16 mode the byte after the marker is read and discarded, then each
				// character is read as two bytes, high byte first. An empty stream throws here and
				// is caught, leaving value as a space.
				if ((unsignedByte = (dataInputStream.readByte() & 0xFF)) == 254) {
					dataInputStream.readByte();
					unicode = true;
					value = dataInputStream.readChar();
				} else {
					value = (char) unsignedByte;
				}
			} catch (final Exception ex) {
			}
			try {
				while (true) {
					boolean readNext = true;
					chars[length] = value;
					if (value == ' ' || value == '\n') {
						breakIndex = length;
					}
					// With maxWidth 0 every character counts as width 0, so the test below fails
					// only on a newline and lines split only at '\n'; font may then be null.
					final int charWidth = (maxWidth != 0) ? font.charAdvance(value) : 0;
					if (value != '\n' && width + charWidth <= maxWidth) {
						++length;
						width += charWidth;
					} else {
						// Emits the buffer up to the last break, leaving out the space or newline
						// itself. A newline sets breakIndex to length, so it takes the else branch
						// below and starts an empty buffer.
						vector.addElement(new String(chars, 0, breakIndex));
						// On width overflow the characters after the last space move to the front
						// and their width is recomputed; the current character is not consumed
						// (readNext false) and is tried again against the shorter line. With
						// maxWidth 40 and 6-pixel characters, "ab cde" is 36 wide, f would make
						// 42, so "ab" is emitted, "cde" is kept at 18 and f then fits at 24.
						if (maxWidth != 0 && breakIndex < length) {
							width = 0;
							int moved = 0;
							for (int j = breakIndex + 1; j < length; ++j) {
								width += font.charAdvance(chars[moved++] = chars[j]);
							}
							length = moved;
						} else {
							length = 0;
							width = 0;
						}
						breakIndex = 0;
						readNext = (value == '\n');
					}
					if (readNext) {
						value = unicode ? dataInputStream.readChar() : (char) (dataInputStream.readByte() & 0xFF);
					}
				}
			} catch (final EOFException ex) {
				// End of input flushes the rest as the last line, so text ending in '\n' yields a
				// trailing empty string and an empty stream yields a single space. Any other
				// IOException leaves lines null, as does a null stream.
				vector.addElement(new String(chars, 0, length));
				vector.copyInto(lines = new String[vector.size()]);
			} catch (final IOException ex) {
			}
			try {
				dataInputStream.close();
			} catch (final IOException ex) {
			}
		}
		vector.removeAllElements();
		return lines;
	}

	public static short scrollCount = 0;

	/**
	 * Left x of each line, centred within scrollWidth by setScroll.
	 */
	public static short[] scrollX = null;

	public static String[] scrollLines = null;

	public static unnamed.Sprite scrollFont;

	public static int scrollWidth;

	public static int scrollHeight;

	public static boolean scrollReady = false;

	public static int scrollPos;

	/**
	 * Holds the last finished frame; scrollImage2 is the back buffer, and each image has its
	 * Graphics in the matching private field.
	 */
	public static Image scrollImage = null;

	public static Image scrollImage2 = null;

	private static Graphics scrollGraphics = null;

	private static Graphics scrollGraphics2 = null;

	/**
	 * scrollReady is false while the fields change, so drawScrollFrame does nothing meanwhile.
	 * scrollPos becomes Integer.MAX_VALUE so the next frame at any other position counts as a
	 * change and draws. The x array is reused when large enough. Each line is centred: width 176
	 * and a 100-pixel line give x 38.
	 */
	public static void setScroll(final unnamed.Sprite scrollFont, final String[] scrollLines,
			final int scrollWidth, final int scrollHeight) {
		App.scrollReady = false;
		App.scrollFont = scrollFont;
		App.scrollPos = Integer.MAX_VALUE;
		App.scrollWidth = scrollWidth;
		App.scrollHeight = scrollHeight;
		App.scrollLines = scrollLines;
		App.scrollCount = (short) scrollLines.length;
		if (App.scrollX == null || App.scrollX.length < scrollLines.length) {
			App.scrollX = new short[App.scrollCount];
		}
		for (int i = 0; i < App.scrollCount; ++i) {
			App.scrollX[i] = (short) (scrollWidth - App.scrollFont.stringWidth(App.scrollLines[i]) >> 1);
		}
		App.scrollReady = true;
	}

	/**
	 * Dropping both images makes the next drawScrollFrame after setScroll allocate fresh buffers
	 * at the current size. The line strings are nulled in the same array that was passed to
	 * setScroll. With scrollCount 0 nothing is released.
	 */
	public static void clearScroll() {
		App.scrollReady = false;
		if (App.scrollCount != 0) {
			for (int i = 0; i < App.scrollCount; ++i) {
				App.scrollLines[i] = null;
			}
			App.scrollLines = null;
			App.scrollImage2 = null;
			App.scrollImage = null;
			App.scrollGraphics2 = null;
			App.scrollGraphics = null;
			App.scrollCount = 0;
		}
	}

	public static void drawScrollAt(final Graphics graphics, final int x,
			final int y, final int scrollPos, final Image image) {
		drawScrollFrame(graphics, x, y, scrollPos, image);
	}

	/**
	 * scrollPos is the y of the first line within the view, so it falls as the text moves up. Only
	 * a change of position redraws; with graphics null the buffer is updated without being drawn
	 * anywhere.
	 */
	public static void drawScrollFrame(final Graphics graphics, final int x,
			final int y, final int scrollPos, final Image image) {
		if (App.scrollReady) {
			if (scrollPos != App.scrollPos) {
				// the previous frame is copied shifted; only the newly exposed rows are redrawn
				if (App.scrollImage == null) {
					App.scrollImage = Image.createImage(App.scrollWidth, App.scrollHeight);
					App.scrollGraphics = App.scrollImage.getGraphics();
					App.scrollImage2 = Image.createImage(App.scrollWidth, App.scrollHeight);
					App.scrollGraphics2 = App.scrollImage2.getGraphics();
				}
				// min is the number of newly exposed rows, capped at the view height so a jump
				// larger than the view redraws all of it.
				final int min = Math.min(Math.abs(App.scrollPos - scrollPos), App.scrollHeight);
				int top;
				int bottom;
				// top and bottom are those rows in text coordinates, where y 0 is the top of the
				// first line. Moving up exposes the bottom: height 100, old 0, new -10 gives rows
				// 100..109, drawn at view y 90..99. Moving down exposes rows -new to -new + min -
				// 1 at the top.
				if (scrollPos < App.scrollPos) {
					top = -scrollPos + (App.scrollHeight - 1) - min + 1;
					bottom = -scrollPos + (App.scrollHeight - 1);
				} else {
					top = -scrollPos;
					bottom = -scrollPos + (min - 1);
				}
				// Dividing top and bottom by scrollFont.x picks the entries of scrollLines to
				// redraw, clamped to valid indices; lines are drawn scrollFont.x apart below.
				final int firstRow = top / App.scrollFont.x;
				final int lastRow = bottom / App.scrollFont.x;
				final int start = clamp(firstRow, 0, App.scrollCount - 1);
				final int end = clamp(lastRow, 0, App.scrollCount - 1);
				// Copies the last frame shifted by the change, so a move from 0 to -10 draws it 10
				// pixels higher; rows pushed out of the buffer are cut off.
				App.scrollGraphics2.drawImage(App.scrollImage, 0, scrollPos - App.scrollPos, 0);
				App.scrollPos = scrollPos;
				// The exposed band is repainted with the background image tiled vertically, or
				// filled with color 0 when no image is given.
				if (image != null) {
					App.scrollGraphics2.setClip(0, top + App.scrollPos, App.scrollWidth, bottom - top + 1);
					final int tileH = image.getHeight();
					// The first tile sits at or above the buffer top: with scrollPos -50 and
					// 32-pixel tiles it starts at -18; with scrollPos 10 the extra decrement
					// starts it at -22 instead of 10.
					int tile = -App.scrollPos / tileH;
					if (App.scrollPos > 0) {
						--tile;
					}
					for (int tileY = App.scrollPos + tile * tileH; tileY < App.scrollHeight; tileY += tileH) {
						App.scrollGraphics2.drawImage(image, 0, tileY, 0);
					}
					App.scrollGraphics2.setClip(0, 0, App.scrollWidth, App.scrollHeight);
				} else {
					App.scrollGraphics2.setColor(0);
					App.scrollGraphics2.fillRect(0, top + App.scrollPos, App.scrollWidth, bottom - top + 1);
				}
				int lineY = App.scrollPos + start * App.scrollFont.x;
				for (int j = start; j <= end; ++j) {
					App.scrollFont.drawString(App.scrollGraphics2, App.scrollLines[j], App.scrollX[j], lineY, 0);
					lineY += App.scrollFont.x;
				}
				// The swap leaves the new frame in scrollImage, which the next call copies from
				// and which is drawn to graphics below.
				final Image scrollImage = App.scrollImage;
				App.scrollImage = App.scrollImage2;
				App.scrollImage2 = scrollImage;
				final Graphics scrollGraphics = App.scrollGraphics;
				App.scrollGraphics = App.scrollGraphics2;
				App.scrollGraphics2 = scrollGraphics;
			}
			if (graphics != null) {
				graphics.drawImage(App.scrollImage, x, y, 0);
			}
		}
	}

	public static Image clockImage;

	/**
	 * Hand length: 97/256 of the image width, so a 40-pixel image gives 15.
	 */
	public static int clockW;

	private static int clockAngle;

	private static int clockX;

	private static int clockY;

	public static int clockStep;

	public static int clockMax;

	/**
	 * Loads the image only once until stopClock; the hand starts pointing straight up, at x 0 and
	 * y -clockW, since screen y grows downward.
	 */
	public static final void startClock(final int clockMax) {
		if (App.clockImage == null) {
			App.clockImage = Engine.loadImage("/clk");
			App.clockW = App.clockImage.getWidth() * 97 >> 8;
		}
		App.clockAngle = 90;
		App.clockX = 0;
		App.clockY = -App.clockW;
		App.clockStep = 0;
		App.clockMax = clockMax;
	}

	public static final void stopClock() {
		App.clockImage = null;
	}

	/**
	 * The angle falls from 90 by 360 * clockStep / clockMax degrees, turning the hand clockwise
	 * one full turn over clockMax ticks: with clockMax 8, step 1 gives 45. The position is
	 * recomputed only when the whole-degree angle changes, and the y offset is negated because
	 * screen y grows downward. It stops at -270, which sin and cos fold to 90, back at the top.
	 */
	public static final void tickClock() {
		if (App.clockStep < App.clockMax) {
			++App.clockStep;
			final int angle = 90 - 360 * App.clockStep / App.clockMax;
			if (angle != App.clockAngle) {
				App.clockX = App.clockW * cos(App.clockAngle = angle) >> 8;
				App.clockY = -(App.clockW * sin(angle)) >> 8;
			}
		}
	}

	/**
	 * Needs startClock since the last stopClock, as clockImage is null otherwise; the hand is
	 * drawn from the image centre.
	 */
	public static final void drawClock(final Graphics graphics, final int x, final int y) {
		graphics.drawImage(App.clockImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setColor(16777215);
		graphics.drawLine(x, y, x + App.clockX, y + App.clockY);
	}

	public static int imageX;

	public static int imageY;

	/**
	 * A source smaller than the target in one dimension is centred in it; otherwise it is offset
	 * so the source point (x, y) lands at the centre, clamped so no empty edge shows. Width 176
	 * with a 300-pixel source: x 50 gives 38, clamped to 0; x 250 gives -162, clamped to -124. The
	 * offsets stay in imageX and imageY for the caller.
	 */
	public static final Image createCenteredImage(final int width, final int height, final String name, final int x, final int y) {
		final Image image = Image.createImage(width, height);
		final Image source = Engine.loadImage(name);
		App.imageX = ((source.getWidth() < width) ? (width - source.getWidth() >> 1) : clamp((width >> 1) - x, width - source.getWidth(), 0));
		App.imageY = ((source.getHeight() < height) ? (height - source.getHeight() >> 1) : clamp((height >> 1) - y, height - source.getHeight(), 0));
		image.getGraphics().drawImage(source, App.imageX, App.imageY, 0);
		return image;
	}

	public static boolean layoutReady = false;

	public static int fullW;

	public static int fullH;

	public static int offX;

	public static int offY;

	public static int viewW;

	public static int viewH;

	public static int halfW;

	public static int halfH;

	/**
	 * The view is the screen capped at 176x220 and centred: a 240x320 screen gives offsets 32 and
	 * 50, while a smaller screen uses all of itself with zero offsets.
	 */
	public static final void updateLayout() {
		App.fullW = Engine.instance.getWidth();
		App.fullH = Engine.instance.getHeight();
		App.viewW = Math.min(App.fullW, 176);
		App.viewH = Math.min(App.fullH, 220);
		App.halfW = App.viewW >> 1;
		App.halfH = App.viewH >> 1;
		App.offX = App.fullW - App.viewW >> 1;
		App.offY = App.fullH - App.viewH >> 1;
		App.layoutReady = true;
	}

	/**
	 * After layoutReady is cleared, the next frame recomputes the layout and paints the whole
	 * screen with color 0, clearing the border outside the view; every frame then leaves graphics
	 * translated and clipped to the view.
	 */
	public static final void drawFrame(final Graphics viewport) {
		if (!App.layoutReady) {
			updateLayout();
			setViewport(viewport, 1, 1);
			viewport.setColor(0);
			viewport.fillRect(0, 0, App.fullW, App.fullH);
		}
		setViewport(viewport, 2, 2);
	}

	/*
	 * Mode 1 uses the whole screen, mode 2 the centered 176x220 view.
	 */
	public static final void setViewport(final Graphics graphics, final int translateMode, final int clipMode) {
		// Undoes any current translation first so the modes are absolute; a mode value not listed
		// leaves the origin at 0,0 or the clip as it was.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		switch (translateMode) {
		case 2: {
			graphics.translate(App.offX, App.offY);
			break;
		}
		}
		switch (clipMode) {
		case 1: {
			graphics.setClip(0, 0, App.fullW, App.fullH);
			break;
		}
		case 2: {
			graphics.setClip(0, 0, App.viewW, App.viewH);
			break;
		}
		}
	}

	public static String leftText = null;

	public static String midText = null;

	public static String rightText = null;

	public static int softKeyH;

	/**
	 * softKeyH is 0 when all three labels are null, which makes drawSoftKeys draw nothing;
	 * otherwise fontSmall.x plus 4.
	 */
	public static void setSoftKeys(final String leftText, final String midText, final String rightText) {
		App.leftText = leftText;
		App.midText = midText;
		App.rightText = rightText;
		App.softKeyH = ((leftText == null && midText == null && rightText == null) ? 0 : (App.fontSmall.x + 4));
	}

	/**
	 * Resets the viewport to the view, then draws a bar softKeyH pixels high at its bottom: two
	 * one-pixel lines in two colors and a color-0 fill, with the labels at y viewH - 1 on the
	 * left, middle and right.
	 */
	public static void drawSoftKeys(final Graphics graphics) {
		if (App.softKeyH != 0) {
			setViewport(graphics, 2, 2);
			graphics.setColor(15849473);
			graphics.fillRect(0, App.viewH - App.softKeyH, App.viewW, 1);
			graphics.setColor(7022080);
			graphics.fillRect(0, App.viewH - App.softKeyH + 1, App.viewW, 1);
			graphics.setColor(0);
			graphics.fillRect(0, App.viewH - App.softKeyH + 2, App.viewW, App.softKeyH - 2);
			if (App.leftText != null) {
				App.fontSmall.drawString(graphics, App.leftText, 0, App.viewH - 1, 32);
			}
			if (App.midText != null) {
				App.fontSmall.drawString(graphics, App.midText, App.halfW, App.viewH - 1, 33);
			}
			if (App.rightText != null) {
				App.fontSmall.drawString(graphics, App.rightText, App.viewW - 1, App.viewH - 1, 34);
			}
		}
	}

	/**
	 * Sets 1 to 3 take their labels from fixed entries of texts; any other value changes nothing.
	 */
	public static void setSoftKeys(final int set) {
		switch (set) {
		case 0: {
			setSoftKeys(null, null, null);
			break;
		}
		case 1: {
			setSoftKeys(null, App.texts[0], null);
			break;
		}
		case 2: {
			setSoftKeys(App.texts[4], App.texts[3], App.texts[5]);
			break;
		}
		case 3: {
			setSoftKeys(App.texts[4], App.texts[31], App.texts[5]);
			break;
		}
		}
	}

	public static String savedLeft;

	public static String savedMid;

	public static String savedRight;

	public static String savedMidi = null;

	/*
	 * false shows the pause overlay and stops the music; true restarts the
	 * music that was playing and forces the layout to be redone.
	 */
	public static final void setActive(final boolean active) {
		if (active) {
			// Restarts only music saved when pausing, and only while volume is not zero; savedMidi
			// is cleared either way. The loop count -1 goes straight to startPlayer.
			if (App.savedMidi != null) {
				if (App.musicVolume != 0) {
					playMidi(App.savedMidi, -1);
				}
				App.savedMidi = null;
			}
			// Makes the next drawFrame redo the layout and clear the whole screen.
			App.layoutReady = false;
		} else if (!App.paused) {
			App.savedLeft = App.leftText;
			App.savedMid = App.midText;
			App.savedRight = App.rightText;
			setSoftKeys(null, App.texts[0], null);
			App.paused = true;
			App.savedMidi = App.midiName;
			stopMidi();
		}
		Engine.instance.hidden = !active;
	}

	public static byte scrollState;

	public static int textX;

	public static int textTarget;

	public static String textA;

	public static String textB;

	public static int textDelay;

	/**
	 * textA starts off the left edge at minus the wider text's width, and the target lies the same
	 * distance past viewW, so both texts have fully left the view at the end. State 1 starts the
	 * slide-in.
	 */
	public static void setTextScroll(final String textA, final String textB, final int textDelay) {
		App.textA = textA;
		final int widthA = App.fontLarge.stringWidth(textA);
		int widthB;
		if (textB != null) {
			App.textB = textB;
			widthB = App.fontLarge.stringWidth(textB);
		} else {
			widthB = 0;
		}
		App.textX = -Math.max(widthA, widthB);
		App.textTarget = App.viewW - App.textX;
		App.textDelay = textDelay;
		App.scrollState = 1;
	}

	/*
	 * Slides the text in, waits for the delay or for one of the given keys,
	 * then slides it out; returns false once it has left the screen.
	 */
	public static boolean tickTextScroll(final int keys) {
		switch (App.scrollState) {
		// Moves 15 pixels per call toward halfW: a 100-pixel text with viewW 176 goes from -100 to
		// 88 in 13 calls. On arrival a zero delay clears the keys, so a key held during the
		// slide-in cannot dismiss the text at once.
		case 1: {
			App.textX = approach(App.textX, App.halfW, 15);
			if (App.textX == App.halfW) {
				if (App.textDelay == 0) {
					Engine.instance.keys = 0;
				}
				App.scrollState = 2;
			}
			return true;
		}
		// With zero delay it waits for a key in the mask and consumes it; a zero mask never
		// dismisses. Otherwise it counts the delay down and leaves on the call that reaches zero.
		case 2: {
			if (App.textDelay == 0) {
				if (keys != 0 && (Engine.instance.keys & keys) != 0) {
					Engine.instance.keys = 0;
					App.scrollState = 3;
					break;
				}
				return true;
			}
			if (--App.textDelay == 0) {
				App.scrollState = 3;
				break;
			}
			return true;
		}
		case 3: {
			break;
		}
		default: {
			return true;
		}
		}
		// Slides out 15 pixels per call; on reaching the target both texts are cleared. The state
		// stays 3, so later calls keep returning false until setTextScroll runs again. States
		// other than 1 to 3 return true without moving.
		App.textX = approach(App.textX, App.textTarget, 15);
		if (App.textX == App.textTarget) {
			App.textB = (App.textA = null);
			return false;
		}
		return true;
	}

	/**
	 * textB is mirrored around the centre at viewW - textX, so the two texts enter from opposite
	 * sides and meet when textX reaches halfW.
	 */
	public static void drawTextScroll(final Graphics graphics, final int y) {
		if (App.textA != null) {
			App.fontLarge.drawString(graphics, App.textA, App.textX, y, 0x1 | ((App.textB != null) ? 32 : 16));
			if (App.textB != null) {
				App.fontLarge.drawString(graphics, App.textB, App.viewW - App.textX, y, 0x1);
			}
		}
	}

	/*
	 * Handles the pause overlay and the pending confirmation; returns true
	 * while one of them takes the input.
	 */
	public static final boolean handleInput() {
		final short keyStates = Engine.instance.keys;
		boolean busy = false;
		// The pause and pending checks can both apply in one call.
		if (App.paused) {
			// A key in mask 0x1010 resumes: keys are consumed, the saved labels restored and
			// hidden cleared. Music is not restarted here, and clearing savedMidi stops a later
			// setActive(true) from restarting it.
			if ((keyStates & 0x1010) != 0) {
				if (App.savedMidi != null) {
					App.savedMidi = null;
				}
				Engine.instance.keys = 0;
				setSoftKeys(App.savedLeft, App.savedMid, App.savedRight);
				App.paused = false;
				Engine.instance.hidden = false;
			} else {
				busy = true;
			}
		}
		if (App.pending) {
			// 0x4000 closes the confirmation without blocking; 0x2000 closes it and switches to
			// the menu screen. Keys are consumed either way while pending.
			if ((keyStates & 0x4000) != 0) {
				App.setSoftKeys(0);
				App.pending = false;
			} else if ((keyStates & 0x2000) != 0) {
				App.setSoftKeys(0);
				App.pending = false;
				busy = true;
				Engine.instance.setScreen(App.menu);
			} else {
				busy = true;
			}
			Engine.instance.keys = 0;
		}
		return busy;
	}

	/**
	 * Performs count swaps between two random indices from 0 to length - 1; an index may be paired
	 * with itself. An empty array with a non-zero count throws, as randRange then divides by zero.
	 */
	public static final void shuffle(final byte[] array, final int count) {
		shuffleRange(array, 0, array.length - 1, count);
	}

	public static final void shuffleRange(final byte[] array, final int from, final int to, int count) {
		while (count-- != 0) {
			final int i = randRange(from, to);
			final int j = randRange(from, to);
			final byte tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}

	public static byte state;

	/**
	 * Runs the text slide with mask 12304, which is 0x3010, the mask checkMenu tests; only once
	 * the text has left does it act. With mode equal to modeOn and state 106 it starts the next
	 * level, or the ending text after level 15, and any other state returns to the menu. With any
	 * other mode it shows soft-key set 3 and sets state 107.
	 */
	public static final void updateGame() {
		if (!tickTextScroll(12304))
		{
			if (mode == modeOn)
			{
				if (state == 106)
				{
					if (levelIndex < 16)
					{
						// With levelIndex 3 this sets previousLevel 2 and level 3, and levelIndex
						// becomes 4, so the last level started this way is 15.
						Screen.previousLevel = levelIndex - 1;
						Screen.level = levelIndex++;

						Engine.instance.setScreen(new Screen());
					}else
					{
						Engine.instance.setScreen(new Screen("/end.txt", App.fontSmall.x / 5));
					}
				} else
				{
					Engine.instance.setScreen(App.menu);
				}
			} else
			{
				App.setSoftKeys(3);
				state = 107;
			}
		}
	}

	/**
	 * Keys in mask 0x3010 are consumed, the soft keys cleared and state set to 101; 0x4000 instead
	 * switches to the menu and leaves the keys unconsumed. The first test wins when both are
	 * present.
	 */
	public static final void checkMenu() {
		if ((Engine.instance.keys & 0x3010) != 0) {
			Engine.instance.keys = 0;
			App.setSoftKeys(0);
			state = 101;
		} else if ((Engine.instance.keys & 0x4000) != 0) {
			Engine.instance.setScreen(App.menu);
		}
	}

	public static final void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Defaults: sound on, music volume 50, difficulty 1, enemy set 0.
	 */
	public void xConst() {
		App.soundOn = true;
		App.musicVolume = 50;
		App.difficulty = 1;
		App.enemySet = 0;
	}

	/**
	 * Runs on every start or resume: defaults are set each time, but xCont loads stored settings
	 * only on the first start.
	 */
	public void startApp() throws MIDletStateChangeException {
		xConst();
		xCont();
	}

}
