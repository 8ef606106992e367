/*
 * Checks the rising end text and the scroller behind it, with the MIDlet booted by Game: winning
 * the last tournament level leads through the end text to the menu, a key cuts the text short, and
 * App.drawScrollFrame gives the same pixels however the position was reached and centres each
 * line.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.App;

public class EndTextTest {

	/**
	 * Level index 15 is the sixteenth and last, and its win adds texts[28]; every line of the end
	 * text must also fit within viewW.
	 */
	@Test
	public void winningLevelSixteenShowsTheEndTextAndThenTheMenu() {
		final Screen level = Game.level(15);
		Game.win(level);
		assertEquals(App.texts[28], App.textB);
		Game.key(Game.FIRE);
		Game.waitFor(() -> Engine.instance.screen != level);
		assertNotNull(App.scrollLines);
		assertTrue(App.scrollLines[0].startsWith("You have beaten"));
		for (int i = 0; i < App.scrollCount; ++i) {
			assertTrue(App.fontSmall.stringWidth(App.scrollLines[i]) <= App.viewW);
		}
		Game.waitFor(() -> Engine.instance.screen == App.menu);
	}

	/**
	 * The right soft key ends the text at once and the scroll is cleared.
	 */
	@Test
	public void aKeyEndsTheTextEarly() {
		Game.menu();
		Game.held(() -> Engine.instance.setScreen(new Screen("/end.txt", App.fontSmall.x / 5)));
		Game.key(Game.NO);
		assertSame(App.menu, Engine.instance.screen);
		assertEquals(0, App.scrollCount);
	}

	// the rows lit in the scroller's image
	private static boolean[] drawn(final int scrollPos) {
		// Draws with null graphics and reads the result from App.scrollImage; any pixel that is
		// not black counts as lit.
		App.drawScrollFrame(null, 0, 0, scrollPos, null);
		final int[] rgb = TextAndImageRulesTest.pixels(App.scrollImage);
		final boolean[] lit = new boolean[rgb.length];
		for (int i = 0; i < rgb.length; ++i) {
			lit[i] = (rgb[i] & 0xffffff) != 0;
		}
		return lit;
	}

	private static void scroll() {
		// Four lines of growing width in a view 100 wide and 30 high.
		App.setScroll(App.fontSmall, new String[] { "one", "two two", "three three three", "four" }, 100, 30);
	}

	/**
	 * Drawing at -7 after 20 and 12 must match drawing at -7 on a fresh scroll, and a jump from 40
	 * to -20 must match as well.
	 */
	@Test
	public void theScrollerDrawsTheSameWhetherTheTextMovesALittleOrJumps() {
		Game.menu();
		scroll();
		drawn(20);
		drawn(12);
		final boolean[] moved = drawn(-7);
		scroll();
		assertArrayEquals(drawn(-7), moved);
		drawn(40);
		final boolean[] jumped = drawn(-20);
		scroll();
		assertArrayEquals(drawn(-20), jumped);
		App.clearScroll();
	}

	@Test
	public void theScrollerCentresEachLineByItsWidth() {
		Game.menu();
		scroll();
		final boolean[] lit = drawn(0);
		int left = 100;
		int right = 0;
		// Scans the first fontSmall.x rows of the 100 px wide image, which hold the first line.
		for (int i = 0; i < App.fontSmall.x * 100; ++i) {
			if (lit[i]) {
				left = Math.min(left, i % 100);
				right = Math.max(right, i % 100);
			}
		}
		// The first line starts half the spare width in, and its lit columns must be centred to
		// within 2 px.
		assertEquals(100 - App.fontSmall.stringWidth("one") >> 1, App.scrollX[0]);
		assertTrue(Math.abs(left + right + 1 - 100) <= 2);
		App.clearScroll();
	}

}
