/*
 * Starts the MIDlet headless in MicroEmulator and feeds it key presses through MIDletBridge. Every
 * wait polls the static state of AppManager, Board and AppMain. key only sleeps briefly and does
 * not wait for the key to be handled, so callers follow keys with waitFor, menu or board.
 * walkToExit plans a breadth-first route over the level grid, then replays it as arrow keys.
 */
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator inside the test JVM (a fresh JVM a test class) and hands keys to its canvas. */
final class Play {
	/**
	 * Negative, so key passes these codes through unchanged.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	static void waitFor(String what, BooleanSupplier done) {
		// Polls every 20 ms for up to 20 seconds; on timeout fail throws and the message names the
		// screen then shown.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; screen " + AppManager.getScreen());
			}
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	static Menu menu(int type) {
		waitFor("menu type " + type, () -> AppManager.getScreen() instanceof Menu && ((Menu) AppManager.getScreen()).type == type);
		return (Menu) AppManager.getScreen();
	}

	/** Waits for the board to be shown anew in state, and then for a few frames of it. */
	static void board(int state) {
		// Ticks must be seen below 12 and then reach 12, so a board left running in the same state
		// does not satisfy the first wait.
		waitFor("board state " + state, () -> AppManager.getScreen() instanceof Board && Board.state == state && Board.ticks < 12);
		waitFor("frames", () -> Board.ticks >= 12);
	}

	/** A key code, or a game action (Canvas.UP ...) when positive. */
	static void key(int code) {
		if (code > 0) {
			// Turns a game action into the current Canvas's key code; the cast throws if the
			// displayable shown is not a Canvas.
			code = ((Canvas) Display.getDisplay(AppManager.midlet).getCurrent()).getKeyCode(code);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		try { Thread.sleep(20); } catch (InterruptedException e) {}
	}

	static void keys(int code, int times) {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** Focuses item index of the menu shown and chooses it. */
	static void choose(int index) {
		// Fourteen UP presses reach item 0 only if focus stops at the top and the menu has at most
		// 14 items, like the level list.
		keys(Canvas.UP, 14);
		keys(Canvas.DOWN, index);
		key(Canvas.FIRE);
	}

	/** A first start: picks the language, answers the sound prompt No and waits for the main menu. */
	static Menu toMainMenu(int language) {
		// Loading AppManager through the system class loader lets the test read the same static
		// fields the running app writes.
		Headless.main(new String[] {"--appclassloader", "system", "AppManager"});
		waitFor("the language menu", () -> AppManager.getScreen() instanceof Menu);
		choose(language);
		menu(8);
		key(RIGHT_SOFT);
		waitFor("the main menu", () -> AppMain.instance.screenState == 2);
		return menu(0);
	}

	/** From the level's intro in introState: FIRE, then walks the level to its exit. */
	static void playLevel(int introState) {
		board(introState);
		key(Canvas.FIRE);
		board(1);
		walkToExit();
	}

	/** Walks the level in play from its start (or checkpoint) to its exit, around walls and hazards. */
	static void walkToExit() {
		String[] rows = Board.levelData;
		// The grid is 11 columns wide, so cell i is row i / 11, column i % 11. from[i] holds the
		// previous cell, -1 when unvisited, and start cells point to themselves.
		int[] from = new int[rows.length * 11];
		java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
		int end = -1;
		for (int i = 0; i < from.length; i++) {
			from[i] = -1;
			char c = rows[i / 11].charAt(i % 11);
			// With no checkpoint (checkpoint[0] < 0) the search starts at 'S'; otherwise at column
			// checkpoint[0], row checkpoint[1], e.g. (3, 2) gives cell 25.
			if (Board.checkpoint[0] < 0 ? c == 'S' : i == Board.checkpoint[1] * 11 + Board.checkpoint[0]) {
				from[i] = i;
				queue.add(i);
			}
		}
		while (end < 0) {
			int at = queue.remove();
			// There are no bounds checks, so indexes stay valid only when the level's edges are
			// '#' or 'X'. If no 'E' is reachable, queue.remove throws.
			for (int step : new int[] {-1, 1, -11, 11}) {
				char c = rows[(at + step) / 11].charAt((at + step) % 11);
				if (from[at + step] < 0 && c != '#' && c != 'X') {
					from[at + step] = at;
					queue.add(at + step);
					end = c == 'E' ? at + step : end;
				}
			}
		}
		StringBuilder path = new StringBuilder();
		// Follows predecessors from the exit back to the self-pointing start, prepending each
		// move, so the path is a shortest one.
		for (int at = end; from[at] != at; at = from[at]) {
			int step = at - from[at];
			path.insert(0, step == -1 ? 'L' : step == 1 ? 'R' : step == -11 ? 'U' : 'D');
		}
		for (char c : path.toString().toCharArray()) {
			key(c == 'L' ? Canvas.LEFT : c == 'R' ? Canvas.RIGHT : c == 'U' ? Canvas.UP : Canvas.DOWN);
		}
		// State 5 is awaited once the last step has been sent.
		board(5);
	}
}
