/*
 * Checks the level rules on a level screen that is never current: four in a row and the board's
 * edges, a full board, the enemy's choice of column, Sprite.allocate, and sprite sheet data loaded
 * from a file written into the test class path.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import app.App;

public class LevelRulesTest {

	private Screen level;

	// a level that is made but never current: its board alone is used
	@Before
	public void setUp() {
		Game.menu();
		Game.held(() -> level = new Screen());
	}

	/**
	 * Empties the board, fills the given cells with the player's pieces and tests from the last
	 * one.
	 */
	private boolean four(final int... cells) {
		Arrays.fill(level.board, (byte) 0);
		for (int i = 0; i < cells.length; ++i) {
			level.board[cells[i]] = 1;
		}
		return level.four(cells[cells.length - 1]);
	}

	@Test
	public void fourInARowCountsInEachDirectionAndNotAcrossTheEdge() {
		assertTrue(four(37, 36, 38, 39));
		assertArrayEquals(new int[] { 36, 37, 38, 39 }, level.line);
		// Vertical, in column 3.
		assertTrue(four(3, 10, 17, 24));
		// Down-right steps of 8, from column 0 to column 3.
		assertTrue(four(0, 8, 16, 24));
		// Down-left steps of 6, from column 6 to column 3.
		assertTrue(four(6, 12, 18, 24));
		// Cells 5 and 6 end row 0 while 7 and 8 start row 1, so the run of indexes does not count.
		assertFalse(four(5, 6, 7, 8));
		// Three in a row are not enough.
		assertFalse(four(35, 36, 37));
	}

	@Test
	public void allocateTakesTheFirstFreeSlotAndAnswersMinusOneWhenNoneIsLeft() {
		final Sprite[] array = Sprite.createArray(2);
		final byte[] data = { 0 };
		assertEquals(0, Sprite.allocate(array, null, -1, 0, 0, data, 1, 0));
		assertEquals(1, Sprite.allocate(array, null, -1, 0, 0, data, 1, 0));
		// With both slots taken, a third call finds none.
		assertEquals(-1, Sprite.allocate(array, null, -1, 0, 0, data, 1, 0));
	}

	@Test
	public void theBoardIsFullWhenItsTopRowIs() {
		for (int cell = 0; cell < 42; ++cell) {
			level.board[cell] = (byte) (cell % 2 + 1);
		}
		assertTrue(level.full());
		// Emptying the top-right cell leaves column 6 open.
		level.board[6] = 0;
		assertFalse(level.full());
	}

	@Test
	public void theEnemyTakesItsWinBeforeItBlocksAndBlocksWhenItSeesTheFour() {
		final int difficulty = App.difficulty;
		// Level 15 on difficulty 2 gives a 130 percent chance, so the enemy always sees the block.
		Screen.level = 15;
		App.difficulty = 2;
		level.board[35] = level.board[36] = level.board[37] = 1;
		// The player holds cells 35 to 37, so column 3 (cell 38) blocks.
		assertEquals(3, level.enemyColumn());
		level.board[41] = level.board[34] = level.board[27] = 2;
		// The enemy holds column 6 three high, so cell 20 wins and is taken before the block at
		// column 3.
		assertEquals(6, level.enemyColumn());
		App.difficulty = difficulty;
	}

	@Test
	public void theEnemyOtherwisePlaysAColumnThatIsNotFull() {
		for (int cell = 0; cell < 42; ++cell) {
			if (cell % 7 != 4) {
				// no four, and none for either side in column 4
				level.board[cell] = (byte) ((cell / 7 + cell % 7 / 2) % 2 + 1);
			}
		}
		// Only column 4 is free, so every shuffle must land there.
		for (int i = 0; i < 5; ++i) {
			assertEquals(4, level.enemyColumn());
		}
	}

	@Test
	public void theSheetLoaderReadsPalettesSharesReferredImagesAndSkipsFramesOutsideTheRange() throws IOException {
		// Writes the sheet beside the test classes so that the loader finds it as /testsheet.
		final File file = new File(getClass().getResource("/").getFile(), "testsheet");
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.write(new byte[] { 4, 2, 0, 4, 0 });
		// two palettes of two colours; index 1 of the first is transparent, the second has none
		out.write(new byte[] { 1, (byte) 255, 0, 0, 0, 0, (byte) 255, 0, 1 });
		out.write(new byte[] { 1, 0, (byte) 255, 0, 0, 0, (byte) 255, -1, -1 });
		final byte[] pixels = TextAndImageRulesTest.deflated(new byte[] { 0, 0, 1 });
		for (int id = 10; id <= 12; id += 2) {
			// ids 10 and 12: a 2x1 image in palette (id - 10) / 2
			out.writeShort(id);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(-1);
			out.writeByte((id - 10) / 2);
			out.writeShort(2);
			out.writeShort(1);
			out.writeInt(pixels.length);
			out.write(pixels);
			out.write(new byte[] { 0, 0 });
		}
		// id 13 shows the right half of frame 10; id 20 is outside the range
		for (int id = 13; id <= 20; id += 7) {
			out.writeShort(id);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(10);
			out.writeByte(0);
			out.write(new byte[] { 0, 1, 0, 0, 0, 1, 0, 1, 0, 0 });
		}
		out.close();
		// Loads ids 10 to 13; only 10, 12 and 13 are written inside that range and 20 lies outside
		// it, so three frames remain.
		final Sprite sheet = new Sprite().loadSpriteData("/testsheet", null, -1, 10, 13);
		assertEquals(3, sheet.frames.length);
		// Frame 10 uses the first palette: an opaque red pixel, then a transparent one.
		assertEquals(0xffff0000, TextAndImageRulesTest.pixels(sheet.frames[0].image)[0]);
		assertEquals(0, TextAndImageRulesTest.pixels(sheet.frames[0].image)[1] >>> 24);
		assertArrayEquals(new int[] { 0xff00ff00, 0xff0000ff }, TextAndImageRulesTest.pixels(sheet.frames[1].image));
		// Frame 13 shares frame 10's image, shifted by one pixel.
		assertSame(sheet.frames[0].image, sheet.frames[2].image);
		assertEquals(1, sheet.frames[2].offsetX);
		assertNull(sheet.frames[1].boxes);
	}

}
