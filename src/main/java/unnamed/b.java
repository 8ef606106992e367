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
public final class b extends Canvas implements Runnable {

	public static b a;

	public Thread a_2;

	public boolean a_4;

	public short a_6;

	public long a_7;

	private MIDlet midlet;

	private boolean running = true;

	d screen;

	public static void a(final MIDlet midlet) {
		b.a = new b();
		b.a.midlet = midlet;
		b.a.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(b.a);
		(b.a.a_2 = new Thread(b.a)).start();
	}

	public void run() {
		while (running) {
			final long start = System.currentTimeMillis();
			if (!a_4 && screen != null) {
				screen.update();
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(Math.max(1, a_7 - (System.currentTimeMillis() - start)));
			} catch (final InterruptedException ex) {
			}
		}
		midlet.notifyDestroyed();
	}

	public void a(final boolean running) {
		this.running = running;
	}

	public void a(final d screen) {
		this.screen = screen;
		a_6 = 0;
		screen.start();
	}

	protected void paint(final Graphics graphics) {
		if (!a_4 && screen != null) {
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
			a_6 |= 0x1000;
			break;
		}
		case -6: {
			a_6 |= 0x2000;
			break;
		}
		case -7: {
			a_6 |= 0x4000;
			break;
		}
		default: {
			switch (getGameAction(keyCode)) {
			case UP: {
				a_6 |= 0x1;
				break;
			}
			case DOWN: {
				a_6 |= 0x2;
				break;
			}
			case LEFT: {
				a_6 |= 0x4;
				break;
			}
			case RIGHT: {
				a_6 |= 0x8;
				break;
			}
			case FIRE: {
				a_6 |= 0x10;
				break;
			}
			}
		}
		}
	}

	public static Image a_3(final String name) {
		try {
			return Image.createImage(name);
		} catch (final IOException ex) {
			return null;
		}
	}

	public void a(final int sound) {
		try {
			Manager.playTone(72 + sound * 7, 80, 100);
		} catch (final Exception ex) {
		}
	}

	public Object a(final String name, final String type) {
		try {
			final Player player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
			player.realize();
			return player;
		} catch (final Exception ex) {
			return null;
		}
	}

	public void a(final Object player, final int loops, final int time) {
		try {
			((Player) player).setLoopCount(loops);
			((Player) player).setMediaTime(time * 1000L);
			((Player) player).start();
		} catch (final Exception ex) {
		}
	}

	public static void a(final Object player, final int volume) {
		try {
			((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(volume);
		} catch (final Exception ex) {
		}
	}

	public void a(final Object player) {
		try {
			((Player) player).stop();
			((Player) player).close();
		} catch (final Exception ex) {
		}
	}

	public static byte[][] a(final String store) {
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

	public static void a(final String store, final byte[][] records) {
		try {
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
