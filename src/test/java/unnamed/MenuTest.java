/*
 * Checks the menu on the booted MIDlet: what it shows first, choosing the single match, and an
 * option that App.saveSettings keeps and App.loadSettings reads back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.App;

public class MenuTest {

	@Before
	public void setUp() {
		Game.menu();
	}

	@Test
	public void theGameStartsWithTheMenuAndItsTexts() {
		assertSame(Engine.instance, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		assertSame(App.menu, Engine.instance.screen);
		assertEquals("New game", App.texts[6]);
		// Paints the menu into a 176 by 220 image after clearing App.layoutReady; the title is
		// drawn at y 40 and item 0 at y 84, so the bands 30 to 50 and 74 to 94 hold white while 55
		// to 70, between them, holds none.
		final Image image = Image.createImage(176, 220);
		App.layoutReady = false;
		Engine.instance.screen.paint(image.getGraphics());
		// the title and the first item are drawn in white on black
		assertTrue(lit(image, 30, 50));
		assertTrue(lit(image, 74, 94));
		assertTrue(!lit(image, 55, 70));
	}

	/**
	 * Whether any pixel in the rows from top to bottom - 1 is pure white.
	 */
	private static boolean lit(final Image image, final int top, final int bottom) {
		final int[] rgb = new int[176 * (bottom - top)];
		image.getRGB(rgb, 0, 176, 0, top, 176, bottom - top);
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] & 0xffffff) == 0xffffff) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Down picks item 1, the single match, which starts at level 0 with no previous level.
	 */
	@Test
	public void keysMoveTheMenu() {
		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		Game.waitFor(() -> Engine.instance.screen != App.menu);
		assertEquals(App.modeOff, App.mode);
		assertEquals(-1, Screen.previousLevel);
		assertEquals(0, Screen.level);
	}

	/**
	 * Down twice then fire open the options, and right raises the volume by 25; the changed values
	 * must come back from App.loadSettings after the fields have been overwritten.
	 */
	@Test
	public void anOptionIsSavedAndReadBack() {
		Game.key(Game.DOWN);
		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		assertEquals(App.texts[13], App.rightText);
		final int volume = App.musicVolume;
		Game.key(Game.RIGHT);
		final int changed = (volume + 25) % 125;
		assertEquals(changed, App.musicVolume);
		Game.key(Game.DOWN);
		Game.key(Game.DOWN);
		Game.key(Game.LEFT);
		final int difficulty = App.difficulty;
		App.musicVolume = 0;
		App.difficulty = 9;
		App.loadSettings();
		assertEquals(changed, App.musicVolume);
		assertEquals(difficulty, App.difficulty);
		// The right soft key leaves the options and clears its label.
		Game.key(Game.NO);
		assertNull(App.rightText);
	}

}
