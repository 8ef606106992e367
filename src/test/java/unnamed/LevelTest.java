/*
 * Plays levels on the booted MIDlet by keys: moving on after a win, losing, the single match's
 * play-again question, the quit question, pausing while hidden, the turn clock running out, and a
 * full column.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.App;

public class LevelTest {

	/**
	 * Level 3 is the last with enemy set 0; winning it moves to level 4, set 1, with a new banner.
	 */
	@Test
	public void aWonMatchGoesToTheNextLevelWithTheNextEnemysBanner() {
		final Screen level = Game.level(3);
		assertEquals(0, App.enemySet);
		final Object banner = App.bannerImage;
		Game.win(level);
		assertEquals(App.texts[24], App.textA);
		Game.key(Game.FIRE);
		Game.waitFor(() -> Engine.instance.screen != level);
		assertEquals(4, Screen.level);
		assertEquals(3, Screen.previousLevel);
		assertEquals(1, App.enemySet);
		assertNotSame(banner, App.bannerImage);
	}

	/**
	 * The enemy holds cells 35 to 37; the player moves the arrow from column 3 to 6 and drops,
	 * then the enemy wins at cell 38.
	 */
	@Test
	public void aLostMatchInTheTournamentReturnsToTheMenu() {
		final Screen level = Game.level(0);
		Game.drop(level, 2, 0, 1, 2);
		Game.key(Game.RIGHT);
		Game.key(Game.RIGHT);
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		Game.waitFor(() -> App.state == 105 && App.scrollState == 2);
		assertEquals(2, level.board[38]);
		assertEquals(App.texts[25], App.textA);
		Game.key(Game.FIRE);
		Game.waitFor(() -> Engine.instance.screen == App.menu);
	}

	/**
	 * Down then fire picks the single match; after the win the game waits in state 107 until yes,
	 * which clears the board on the same screen.
	 */
	@Test
	public void aSingleMatchEndsAskingToPlayAgainAndYesStartsANewMatch() {
		Game.menu();
		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		Game.waitFor(() -> Engine.instance.screen != App.menu && App.state == 102);
		final Screen level = Engine.instance.screen;
		Game.win(level);
		Game.key(Game.FIRE);
		Game.waitFor(() -> App.state == 107);
		Game.sleep(100);
		assertEquals(107, App.state);
		assertEquals(App.texts[31], App.midText);
		Game.key(Game.YES);
		Game.waitFor(() -> App.state == 102);
		assertArrayEquals(new byte[42], level.board);
		assertSame(level, Engine.instance.screen);
	}

	/**
	 * The right soft key opens the quit question, no again closes it and play goes on, and no then
	 * yes leaves to the menu.
	 */
	@Test
	public void theRightSoftKeyAsksToQuitNoGoesOnAndYesReturnsToTheMenu() {
		final Screen level = Game.level(0);
		Game.key(Game.NO);
		assertTrue(App.pending);
		assertEquals(App.texts[3], App.midText);
		Game.key(Game.NO);
		assertFalse(App.pending);
		Game.key(Game.RIGHT);
		assertSame(level, Engine.instance.screen);
		assertEquals(102, App.state);
		Game.key(Game.NO);
		Game.key(Game.YES);
		Game.waitFor(() -> Engine.instance.screen == App.menu);
	}

	/**
	 * Another displayable hides the canvas; back on screen, the clock stays still until the 5 key.
	 */
	@Test
	public void hidingTheGamePausesItAndFiveResumesIt() {
		Game.level(0);
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form(""));
		Game.waitFor(() -> App.paused);
		display.setCurrent(Engine.instance);
		Game.waitFor(() -> !Engine.instance.hidden);
		final int step = App.clockStep;
		Game.sleep(100);
		assertEquals(step, App.clockStep);
		assertEquals(App.texts[0], App.midText);
		Game.key(Game.FIVE);
		assertFalse(App.paused);
		Game.waitFor(() -> App.clockStep > step);
	}

	/**
	 * With no key pressed, the clock reaches clockMax and drops the piece at the arrow's starting
	 * column 3, in cell 38.
	 */
	@Test
	public void theClockDropsThePieceWhenItHasGoneRound() {
		final Screen level = Game.level(0);
		Game.waitFor(() -> App.state != 102);
		assertEquals(App.clockMax, App.clockStep);
		assertEquals(1, level.board[38]);
	}

	/**
	 * Column 3 holds six pieces, so fire is refused; after moving left, the piece lands in cell
	 * 37.
	 */
	@Test
	public void aFullColumnIsRefused() {
		final Screen level = Game.level(0);
		Game.drop(level, 1, 3, 3, 3);
		Game.drop(level, 2, 3, 3, 3);
		Game.key(Game.FIRE);
		assertEquals(102, App.state);
		Game.key(Game.LEFT);
		Game.key(Game.FIRE);
		assertEquals(1, level.board[37]);
	}

}
