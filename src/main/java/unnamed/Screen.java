/*
 * Holds one of three screens, chosen by the constructor: the menu with a main page and an options
 * page, a level played on a 7 by 6 board, or a text that rises until it has passed or a key ends
 * it. Engine calls start when a screen becomes current, then update and paint on each tick. A
 * level is a state machine in App.state: intro text (100), clearing (101), the player's turn
 * (102), a falling piece (103), the enemy's pause (104), the ends (105 lost or drawn, 106 won) and
 * 107, handled by App.checkMenu. Every dropped piece passes through 103, which checks for four and
 * for a full board before the turn passes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.App;

/*
 * The screens: the menu, a level (one match of four in a row against the
 * enemy, its states in App.state) and a text that rises.
 */
public final class Screen {

	// the previous level, -1 when there is none
	public static int previousLevel;

	// this level, 0..15
	public static int level;

	private static final int MENU = 0;

	private static final int LEVEL = 1;

	private static final int TEXT = 2;

	private final int kind;

	// the menu starts over from these each time it becomes current
	private int[] startValues;

	private int page;

	private int item;

	private int mainItem;

	/**
	 * Horizontal offset of the items and the arrow; a page change sets it to viewW and
	 * App.approach brings it back toward 0 each tick.
	 */
	private int slide;

	/**
	 * Counts menu ticks; its bit 8 makes the arrow blink.
	 */
	private int ticks;

	// row * 7 + column, row 0 at the top: 0 empty, 1 the player's, 2 the enemy's
	byte[] board = new byte[42];

	// the four in a row that four() found last
	int[] line = new int[4];

	/**
	 * Loaded by the first level and shared by every level after it.
	 */
	private static Sprite sheet;

	/**
	 * One sprite slot per board cell, at the same index as in board.
	 */
	private Sprite[] pieces;

	private Image image;

	/**
	 * Column order for the enemy's fallback move, shuffled in place on each use.
	 */
	private final byte[] order = { 0, 1, 2, 3, 4, 5, 6 };

	/**
	 * Column 0 to 6 of the player's arrow; it starts at 3 and keeps its place from one turn to the
	 * next.
	 */
	private int arrow = 3;

	/**
	 * The cell of the piece that was dropped last, watched in state 103.
	 */
	private int cell;

	/**
	 * Ticks left before the enemy drops its piece.
	 */
	private int wait;

	/**
	 * y of the rising text, starting at viewH so that it enters from the bottom.
	 */
	private int pos;

	private int speed;

	private static final int LEFT = 11;

	private static final int TOP = 58;

	private static final int CELL = 22;

	/**
	 * Index steps for across, down, down-right and down-left.
	 */
	private static final int[] STEP = { 1, 7, 8, 6 };

	/**
	 * Column change for each step; same uses it to stop a run from wrapping across the board's
	 * edge.
	 */
	private static final int[] COLUMN_STEP = { 1, 0, 1, -1 };

	public Screen(final int page, final int item, final int mainItem, final int slide, final int ticks) {
		kind = MENU;
		startValues = new int[] { page, item, mainItem, slide, ticks };
	}

	public Screen() {
		kind = LEVEL;
		// Four levels share one enemy set, so levels 0 to 3 give 0 and 4 to 7 give 1; the banner
		// is loaded only for a first level or when the set changes, as from level 3 to 4.
		App.enemySet = Screen.level >> 2;
		if (Screen.previousLevel < 0 || Screen.previousLevel >> 2 != App.enemySet) {
			App.loadBanner();
		}
		if (Screen.sheet == null) {
			try {
				Screen.sheet = new Sprite().loadSprite("/pcs");
			} catch (final IOException ex) {
			}
		}
		pieces = Sprite.createArray(42);
		image = App.createCenteredImage(App.viewW, App.viewH, "/bg", App.halfW, App.halfH);
		final Graphics graphics = image.getGraphics();
		graphics.setColor(0x1040c0);
		// Draws the board once into the level's own background: a blue frame with 42 black holes
		// 18 px wide, hole 8 (row 1, column 1) at 35, 82.
		graphics.fillRect(LEFT, TOP, 7 * CELL, 6 * CELL);
		graphics.setColor(0);
		for (int i = 0; i < 42; ++i) {
			graphics.fillArc(LEFT + i % 7 * CELL + 2, TOP + i / 7 * CELL + 2, CELL - 4, CELL - 4, 0, 360);
		}
		// Tournament levels show texts[19] with the 1-based level number; a single match shows
		// texts[7].
		App.setTextScroll((App.mode == App.modeOn) ? new StringBuffer(App.texts[19]).append(' ').append(Screen.level + 1).toString() : App.texts[7],
				App.texts[20 + App.enemySet], 20);
		App.state = 100;
		App.playMidi("/game.mid", -1);
	}

	public Screen(final String path, final int speed) {
		kind = TEXT;
		this.speed = speed;
		App.setScroll(App.fontSmall, App.readLines(path, App.fontSmall, App.viewW), App.viewW, App.viewH);
		// The text starts just below the view and rises speed pixels each tick.
		pos = App.viewH;
		App.setSoftKeys(null, null, App.texts[2]);
	}

	/*
	 * Called by Engine each time this screen becomes current.
	 */
	void start() {
		if (kind == MENU) {
			page = startValues[0];
			item = startValues[1];
			mainItem = startValues[2];
			slide = startValues[3];
			ticks = startValues[4];
			App.setSoftKeys(0);
			App.stopClock();
			App.unloadBanner();
			App.playMidi("/menu.mid", -1);
		}
	}

	void update() {
		// When App.handleInput takes the tick, the screen itself does nothing.
		if (App.handleInput()) {
			return;
		}
		switch (kind) {
		case MENU: {
			final short keys = Engine.instance.keys;
			// Keys are cleared as they are read, so each press acts only once.
			Engine.instance.keys = 0;
			++ticks;
			slide = App.approach(slide, 0, 22);
			if ((keys & 0x1) != 0) {
				// Up wraps from item 0 to item 3 and down wraps from 3 to 0.
				item = (item + 3) % 4;
			} else if ((keys & 0x2) != 0) {
				item = (item + 1) % 4;
			} else if (page == 1 && ((keys & 0x4000) != 0 || item == 3 && (keys & 0x1010) != 0)) {
				// On the options page, the right soft key, or fire or 5 on item 3, returns to the
				// main page at the item that opened it.
				page = 0;
				item = mainItem;
				slide = App.viewW;
				App.setSoftKeys(0);
			} else if (page == 1 && (keys & 0x101c) != 0) {
				// Any other fire, 5, left or right on the options page changes the item, left by
				// -1 and the rest by +1, and saves the settings at once.
				change(((keys & 0x4) != 0) ? -1 : 1);
				App.saveSettings();
			} else if ((keys & 0x1010) != 0) {
				choose();
			}
			break;
		}
		case LEVEL: {
			App.tickBanner();
			Sprite.updateAll(pieces);
			updateLevel();
			break;
		}
		case TEXT: {
			pos -= speed;
			// The text ends once all scrollCount lines of fontSmall.x pixels have risen above the
			// top, or on fire, 5 or either soft key.
			if (pos < -App.scrollCount * App.fontSmall.x || (Engine.instance.keys & 0x7010) != 0) {
				App.clearScroll();
				Engine.instance.setScreen(App.menu);
			}
			break;
		}
		}
	}

	private void change(final int step) {
		switch (item) {
		case 0: {
			// Volume cycles 0, 25, 50, 75, 100: 100 + 25 gives 250 % 125 = 0, and 0 - 25 gives 100
			// % 125 = 100.
			App.musicVolume = (byte) ((App.musicVolume + step * 25 + 125) % 125);
			if (App.musicVolume == 0) {
				App.stopMidi();
			} else {
				App.playMidi("/menu.mid", -1);
				Engine.setVolume(App.midiPlayer, App.musicVolume);
			}
			break;
		}
		case 1: {
			App.soundOn = !App.soundOn;
			break;
		}
		case 2: {
			// Adding 3 keeps the sum positive, so -1 from 0 wraps to 2.
			App.difficulty = (App.difficulty + step + 3) % 3;
			break;
		}
		}
	}

	private void choose() {
		switch (item) {
		case 0: {
			App.mode = App.modeOn;
			// The tournament starts at level 0 with previous -1, so the banner loads, and leaves
			// levelIndex at 1 for the next level.
			App.levelIndex = 0;
			Screen.previousLevel = App.levelIndex - 1;
			Screen.level = App.levelIndex++;
			Engine.instance.setScreen(new Screen());
			break;
		}
		case 1: {
			App.mode = App.modeOff;
			Screen.previousLevel = -1;
			Screen.level = 0;
			Engine.instance.setScreen(new Screen());
			break;
		}
		case 2: {
			// Remembers item 2 so that going back lands on it.
			mainItem = item;
			page = 1;
			item = 0;
			slide = App.viewW;
			App.setSoftKeys(null, null, App.texts[13]);
			break;
		}
		case 3: {
			// Ends the loop, and with it the MIDlet.
			Engine.instance.setRunning(false);
			break;
		}
		}
	}

	private void updateLevel() {
		switch (App.state) {
		case 100: {
			// The intro text runs until App.tickTextScroll reports that it is done.
			if (!App.tickTextScroll(0)) {
				App.state = 101;
			}
			break;
		}
		case 101: {
			for (int i = 0; i < 42; ++i) {
				board[i] = 0;
				// Clears the sprites as well as the board, since a replay uses the same screen.
				pieces[i].data = null;
			}
			App.setBanner((byte) 0, 60, 0);
			playerTurn();
			break;
		}
		case 102: {
			final short keys = Engine.instance.keys;
			Engine.instance.keys = 0;
			App.tickClock();
			if ((keys & 0x4000) != 0) {
				App.pending = true;
				App.setSoftKeys(2);
			} else if ((keys & 0x4) != 0 && arrow > 0) {
				--arrow;
			} else if ((keys & 0x8) != 0 && arrow < 6) {
				++arrow;
			} else if ((keys & 0x1010) != 0 && board[arrow] == 0) {
				drop(arrow, 1);
			} else if (App.clockStep == App.clockMax) {
				// time is up: the piece drops in the arrow's column, or the next one that is not full
				while (board[arrow] != 0) {
					// The search always stops: a full board would already have ended the match in
					// state 103.
					arrow = (arrow + 1) % 7;
				}
				drop(arrow, 1);
			}
			break;
		}
		case 103: {
			// Nothing happens until the falling piece reaches its target.
			if (pieces[cell].y == pieces[cell].targetY) {
				App.playSound(0);
				// Four is checked before a full board, so a last piece that makes four wins rather
				// than draws.
				if (four(cell)) {
					for (int i = 0; i < 4; ++i) {
						pieces[line[i]].setData(new byte[] { (byte) (board[cell] - 1), 2 }, 4, 0);
					}
					if (board[cell] == 1) {
						App.setBanner((byte) 2, 0, 10);
						end(106, 24);
					} else {
						App.setBanner((byte) 1, 0, 5);
						end(105, 25);
					}
				} else if (full()) {
					end(105, 26);
				} else if (board[cell] == 1) {
					// After the player's piece the enemy waits 10 ticks; after the enemy's piece
					// the player's turn starts.
					App.state = 104;
					wait = 10;
				} else {
					playerTurn();
				}
			}
			break;
		}
		case 104: {
			if (--wait == 0) {
				drop(enemyColumn(), 2);
			}
			break;
		}
		case 105:
		case 106: {
			App.updateGame();
			break;
		}
		case 107: {
			App.checkMenu();
			break;
		}
		}
	}

	private void playerTurn() {
		// Starts the turn clock at 160 and drops any keys pressed while the piece fell.
		App.startClock(160);
		Engine.instance.keys = 0;
		App.state = 102;
	}

	private void end(final int state, final int text) {
		App.state = (byte) state;
		// The second line is none in a single match, texts[27] after a loss or a draw in the
		// tournament, texts[28] after winning level 15, the last, and none after any other win.
		App.setTextScroll(App.texts[text], (App.mode == App.modeOff) ? null : (state == 105) ? App.texts[27] : (Screen.level == 15) ? App.texts[28] : null, 0);
	}

	/**
	 * Pieces stack from the bottom, so the board is full exactly when its top row, cells 0 to 6,
	 * is.
	 */
	boolean full() {
		for (int column = 0; column < 7; ++column) {
			if (board[column] == 0) {
				return false;
			}
		}
		return true;
	}

	// the lowest empty cell of a column that is not full
	int landing(final int column) {
		// Starts in the bottom row and climbs one row at a time: with cell 38 filled, column 3
		// gives 31; on a full column the index would go below 0.
		int cell = column + 35;
		while (board[cell] != 0) {
			cell -= 7;
		}
		return cell;
	}

	void drop(final int column, final int who) {
		cell = landing(column);
		board[cell] = (byte) who;
		// The piece starts 10 px above the board, centred in its column: column 3 at x 88.
		Sprite.allocate(pieces, Screen.sheet, cell, LEFT + column * CELL + CELL / 2, TOP - 10, new byte[] { (byte) (who - 1) }, 1, 0);
		// Shift binds looser than +, so the whole centre y is scaled by 256 to match y: cell 38
		// (row 5) gives (58 + 110 + 11) << 8 = 179 << 8.
		pieces[cell].targetY = TOP + cell / 7 * CELL + CELL / 2 << 8;
		pieces[cell].speed = 11 << 8;
		App.state = 103;
	}

	/*
	 * Whether the piece in that cell stands in four in a row; the first four
	 * are left in line.
	 */
	boolean four(final int cell) {
		// For each direction, walks back to the run's first piece, then forward counting; with 36
		// to 39 filled and cell 39, the walk back reaches 36 and the count reaches 4, leaving line
		// as 36, 37, 38, 39.
		for (int direction = 0; direction < 4; ++direction) {
			int at = cell;
			while (same(at, -STEP[direction], -COLUMN_STEP[direction], board[cell])) {
				at -= STEP[direction];
			}
			line[0] = at;
			int count = 1;
			while (same(at, STEP[direction], COLUMN_STEP[direction], board[cell])) {
				at += STEP[direction];
				// In a run longer than four, line keeps only the first four cells.
				if (count < 4) {
					line[count] = at;
				}
				++count;
			}
			if (count >= 4) {
				return true;
			}
		}
		return false;
	}

	// whether the cell one step away from this one holds that piece
	private boolean same(final int cell, final int step, final int columnStep, final int who) {
		// Checks the column as well as the index, so a step of 1 from cell 6 (column 6) does not
		// reach cell 7 in the next row.
		final int column = cell % 7 + columnStep;
		return column >= 0 && column < 7 && cell + step >= 0 && cell + step < 42 && board[cell + step] == who;
	}

	/*
	 * A column where the enemy makes four, else one that stops the player's
	 * four if the enemy sees it, else the first free one in a shuffled order.
	 */
	int enemyColumn() {
		// Chance in percent of seeing the player's four: 40 at level 0 on difficulty 0, and 130 at
		// level 15 on difficulty 2, which always sees.
		final boolean sees = App.rand(100) < 40 + Screen.level * 4 + App.difficulty * 15;
		int block = -1;
		for (int column = 0; column < 7; ++column) {
			if (board[column] == 0) {
				final int cell = landing(column);
				// Each free column is tried first with the enemy's piece, then with the player's,
				// and the cell is emptied again before the next column.
				board[cell] = 2;
				if (four(cell)) {
					board[cell] = 0;
					return column;
				}
				board[cell] = 1;
				if (sees && four(cell)) {
					// A later blocking column replaces an earlier one, while a win ends the search
					// at once.
					block = column;
				}
				board[cell] = 0;
			}
		}
		if (block != -1) {
			return block;
		}
		// Needs a column that is not full; state 104 is reached only when the board is not full.
		App.shuffle(order, 7);
		int i = 0;
		while (board[order[i]] != 0) {
			++i;
		}
		return order[i];
	}

	void paint(final Graphics graphics) {
		App.drawFrame(graphics);
		switch (kind) {
		case MENU: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, App.viewW, App.viewH);
			App.fontLarge.drawString(graphics, App.texts[(page == 0) ? 1 : 8], App.halfW, 40, 17);
			for (int i = 0; i < 4; ++i) {
				// Items start at y 84 and sit fontLarge.x + 8 apart.
				final int y = 84 + i * (App.fontLarge.x + 8);
				App.fontLarge.drawString(graphics, itemText(i), App.halfW + slide, y, 17);
				// The arrow blinks, shown while bit 8 of ticks is clear: 8 ticks on and 8 off.
				if (i == item && (ticks & 8) == 0) {
					graphics.setColor(0xe02020);
					App.fillTriangle(graphics, 8 + slide, y - 6, 8 + slide, y + 6, 16 + slide, y);
				}
			}
			App.fontSmall.drawString(graphics, App.texts[29 + page], App.halfW, App.viewH - 2 - App.softKeyH, 33);
			break;
		}
		case LEVEL: {
			App.drawScreen(graphics, image);
			Sprite.drawAll(graphics, pieces);
			if (App.state == 102) {
				// Centre of the arrow's column, so that the triangle points down into it.
				final int x = LEFT + arrow * CELL + CELL / 2;
				graphics.setColor(0xe02020);
				App.fillTriangle(graphics, x - 7, TOP - 14, x + 7, TOP - 14, x, TOP - 4);
				App.drawClock(graphics, App.halfW, App.viewH - 15);
			}
			App.drawTextScroll(graphics, App.halfH);
			break;
		}
		case TEXT: {
			App.drawScrollFrame(graphics, 0, 0, pos, null);
			break;
		}
		}
		App.drawSoftKeys(graphics);
	}

	/**
	 * Main page items are texts[6] to texts[9]; options read label texts[10 + i], then ": " and
	 * the value, as texts[10] + ": 50" at volume 50, with texts[14] for off.
	 */
	private String itemText(final int i) {
		if (page == 0) {
			return App.texts[6 + i];
		}
		if (i == 3) {
			return App.texts[13];
		}
		final String value;
		switch (i) {
		case 0: {
			value = (App.musicVolume == 0) ? App.texts[14] : String.valueOf(App.musicVolume);
			break;
		}
		case 1: {
			value = App.texts[App.soundOn ? 15 : 14];
			break;
		}
		default: {
			value = App.texts[16 + App.difficulty];
			break;
		}
		}
		return new StringBuffer(App.texts[10 + i]).append(": ").append(value).toString();
	}

}
