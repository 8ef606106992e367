package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.App;

/*
 * Boots the MIDlet once a test JVM in MicroEmulator, headless, and plays it
 * by keys.
 */
final class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, YES = -6, NO = -7, FIVE = 53;

	static void boot() {
		if (Engine.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "app.App" });
			Engine.instance.frameTime = 10;
		}
	}

	// presses a key and waits until the canvas has it and the tick that took it has ended
	static void key(final int code) {
		final CountDownLatch delivered = new CountDownLatch(1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(delivered::countDown);
		waitFor(() -> delivered.getCount() == 0 && Engine.instance.keys == 0);
		held(() -> {
		});
	}

	static void waitFor(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException ex) {
		}
	}

	// holds the loop (as while the game is hidden) so that the test can change the screen
	static void held(final Runnable change) {
		Engine.instance.hidden = true;
		sleep(20);
		waitFor(() -> Engine.instance.thread.getState() == Thread.State.TIMED_WAITING || !Engine.instance.thread.isAlive());
		change.run();
		Engine.instance.hidden = false;
	}

	static void menu() {
		boot();
		held(() -> Engine.instance.setScreen(App.menu));
	}

	// a tournament level, made as App.updateGame makes the next one, at the player's turn
	static Screen level(final int index) {
		boot();
		held(() -> {
			App.mode = App.modeOn;
			App.levelIndex = index;
			// the banner that the level before would have left
			App.enemySet = Math.max(0, index - 1) >> 2;
			App.loadBanner();
			Screen.previousLevel = App.levelIndex - 1;
			Screen.level = App.levelIndex++;
			Engine.instance.setScreen(new Screen());
		});
		// a tick of the clock: the turn has begun
		waitFor(() -> App.state == 102 && App.clockStep > 0);
		return Engine.instance.screen;
	}

	// pieces dropped with the loop held, and the player's turn again
	static void drop(final Screen level, final int who, final int... columns) {
		held(() -> {
			for (final int column : columns) {
				level.drop(column, who);
			}
			App.state = 102;
		});
	}

	// the player wins with the piece that the arrow drops: three are already in the bottom row
	static void win(final Screen level) {
		drop(level, 1, 0, 1, 2);
		key(FIRE);
		waitFor(() -> App.state == 106 && App.scrollState == 2);
	}

}
