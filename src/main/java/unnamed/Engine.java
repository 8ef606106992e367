/*
 * Turns the MIDlet's display into a full-screen canvas whose own thread runs a fixed-rate loop:
 * each tick updates the current Screen, repaints it, then sleeps out the rest of frameTime. Key
 * presses arrive on the system's thread and are OR-ed into the keys bit set, which the screens
 * read and clear. Static and instance helpers wrap images, tones, MMAPI players and whole record
 * stores, turning every failure into null or nothing. start must run first, since it sets
 * instance, which the rest of the program uses.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.App;

/*
 * The engine canvas: runs the game loop, gathers the keys and serves the
 * screens with images, sounds, music and the record store.
 */
public final class Engine extends Canvas implements Runnable {

	/**
	 * The one canvas, set by start; the screens and the tests reach the loop, the keys and the
	 * helpers through it.
	 */
	public static Engine instance;

	public Thread thread;

	/**
	 * While true, the loop neither updates nor paints but keeps sleeping; the tests set it to hold
	 * the loop still.
	 */
	public boolean hidden;

	/**
	 * Presses since a screen last cleared it: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire,
	 * 0x1000 the 5 key, 0x2000 key code -6, 0x4000 key code -7.
	 */
	public short keys;

	/**
	 * Target length of a tick in milliseconds; the loop sleeps for whatever part of it the tick
	 * left.
	 */
	public long frameTime;

	private MIDlet midlet;

	private boolean running = true;

	Screen screen;

	/**
	 * Builds the canvas, makes it current and starts its loop thread; midlet is set before the
	 * thread starts, so run can destroy it when the loop ends.
	 */
	public static void start(final MIDlet midlet) {
		Engine.instance = new Engine();
		Engine.instance.midlet = midlet;
		Engine.instance.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(Engine.instance);
		(Engine.instance.thread = new Thread(Engine.instance)).start();
	}

	public void run() {
		while (running) {
			final long start = System.currentTimeMillis();
			if (!hidden && screen != null) {
				screen.update();
				repaint();
				serviceRepaints();
			}
			try {
				// Sleeps for the rest of the frame, but at least 1 ms: with frameTime 10, a tick
				// that took 3 ms sleeps 7 and one that took 15 ms sleeps 1.
				Thread.sleep(Math.max(1, frameTime - (System.currentTimeMillis() - start)));
			} catch (final InterruptedException ex) {
			}
		}
		// Reached only after setRunning(false), so leaving the loop also ends the MIDlet.
		midlet.notifyDestroyed();
	}

	public void setRunning(final boolean running) {
		this.running = running;
	}

	public void setScreen(final Screen screen) {
		this.screen = screen;
		// Cleared so that the press which chose this screen is not read again by it.
		keys = 0;
		screen.start();
	}

	protected void paint(final Graphics graphics) {
		if (!hidden && screen != null) {
			screen.paint(graphics);
		}
	}

	protected void hideNotify() {
		App.setActive(false);
	}

	protected void showNotify() {
		App.setActive(true);
	}

	protected void keyPressed(final int keyCode) {
		switch (keyCode) {
		case KEY_NUM5: {
			keys |= 0x1000;
			break;
		}
		// Codes -6 and -7 are matched as they come, before the game-action mapping; the tests send
		// them as yes and no.
		case -6: {
			keys |= 0x2000;
			break;
		}
		case -7: {
			keys |= 0x4000;
			break;
		}
		default: {
			switch (getGameAction(keyCode)) {
			case UP: {
				keys |= 0x1;
				break;
			}
			case DOWN: {
				keys |= 0x2;
				break;
			}
			case LEFT: {
				keys |= 0x4;
				break;
			}
			case RIGHT: {
				keys |= 0x8;
				break;
			}
			case FIRE: {
				keys |= 0x10;
				break;
			}
			}
		}
		}
	}

	public static Image loadImage(final String name) {
		try {
			return Image.createImage(name);
		} catch (final IOException ex) {
			return null;
		}
	}

	/**
	 * Sound numbers become MIDI notes 7 semitones apart, each 80 ms at volume 100: sound 2 plays
	 * note 86.
	 */
	public void playTone(final int sound) {
		try {
			Manager.playTone(72 + sound * 7, 80, 100);
		} catch (final Exception ex) {
		}
	}

	/**
	 * Returns the realized player as an Object, or null on any failure; the other player methods
	 * cast it and swallow every exception, so a null player makes them do nothing.
	 */
	public Object createPlayer(final String name, final String type) {
		try {
			final Player player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
			player.realize();
			return player;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * time is in milliseconds, while setMediaTime takes microseconds; under MMAPI a loop count of
	 * -1 repeats without end.
	 */
	public void startPlayer(final Object player, final int loops, final int time) {
		try {
			((Player) player).setLoopCount(loops);
			((Player) player).setMediaTime(time * 1000L);
			((Player) player).start();
		} catch (final Exception ex) {
		}
	}

	public static void setVolume(final Object player, final int volume) {
		try {
			((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(volume);
		} catch (final Exception ex) {
		}
	}

	public void closePlayer(final Object player) {
		try {
			((Player) player).stop();
			((Player) player).close();
		} catch (final Exception ex) {
		}
	}

	/**
	 * Reads records 1 to n into a 0-based array, which relies on the ids running from 1;
	 * writeRecords rebuilds the store each time, so they do. Returns null on any failure,
	 * including a store that does not exist.
	 */
	public static byte[][] readRecords(final String store) {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(store, false);
			final byte[][] records = new byte[recordStore.getNumRecords()][];
			for (int i = 0; i < records.length; ++i) {
				records[i] = recordStore.getRecord(i + 1);
			}
			recordStore.closeRecordStore();
			return records;
		} catch (final Exception ex) {
			return null;
		}
	}

	public static void writeRecords(final String store, final byte[][] records) {
		try {
			// Deleting first makes the new store number its records from 1; the failure when no
			// store exists yet is ignored.
			RecordStore.deleteRecordStore(store);
		} catch (final Exception ex) {
		}
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(store, true);
			for (int i = 0; i < records.length; ++i) {
				recordStore.addRecord(records[i], 0, records[i].length);
			}
			recordStore.closeRecordStore();
		} catch (final Exception ex) {
		}
	}

}
