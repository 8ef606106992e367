/*
 * Checks that choosing the last menu item stops the loop thread and that the emulator then leaves
 * the game's MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.App;

public class ExitTest {

	@Test
	public void exitEndsTheLoopAndTheMIDlet() throws InterruptedException {
		Game.menu();
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		// Up from the first item wraps to the last, which ends the loop.
		Game.key(Game.UP);
		Game.key(Game.FIRE);
		Engine.instance.thread.join(5000);
		assertFalse(Engine.instance.thread.isAlive());
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(App.class, MIDletBridge.getCurrentMIDlet().getClass());
	}

}
