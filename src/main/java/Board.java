/*
 * Runs one course level as a tile grid and keeps the player's progress in static fields shared
 * with AppMain. Loading a level needs loadLevel before loadTileset, and levelData filled before
 * setupLevel builds the map. Each frame, update adds the elapsed time while playing. Key presses
 * go through move and finish, and anything AppMain must act on is posted as an action through
 * AppManager.postAction rather than called directly. storeRecord and loadGame write and read
 * record "G" in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: a course map of 16 px tiles, "#" wall, "." floor, "S" start, "E" exit, "X" hazard,
 * "C" checkpoint, "*" coin; the player moves a tile a key press. States: 0 none, 1 play,
 * 2 level intro, 3 story page (mode 0) or time-trial intro (mode 2), 5 result, 6 intro naming
 * bonusLevels, 7 ending. Modes: 0 story, 1 select level, 2 time trial.
 */
public final class Board extends Screen {
	public static int state = 0;
	public static int savedState = 0;
	public static int lastState = 0;
	public static int mode = 0;
	public static int level = 0;
	public static int unlockedLevels = 0;
	public static boolean allUnlocked = false;
	/** For each level, the levels that its intro (state 6) names as open now. */
	public static final int[][] bonusLevels = {{}, {}, {}, {}, {0, 1, 2, 3}, {}, {}, {}, {4, 5, 6, 7}, {}, {}, {}};
	/**
	 * Holds the x, y of the last checkpoint reached; -1 in x means none, and toCheckpoint then
	 * uses the start.
	 */
	public static final int[] checkpoint = {-1, -1};
	public static boolean repeat = true;
	/** -1 while the level is not finished, 0 won, 1 failed. */
	public static int result = -1;
	/** The best time of each level in ms, 0: none. */
	public static final int[] levelTimes = new int[AppMain.levelNamesIds.length];
	/** Minutes, seconds, hundredths: see splitTime. */
	public static final int[] timeParts = new int[3];
	public static int totalScore = 0;
	public static int totalDeaths = 0;
	public static int stageIndex = 0;
	public static int trackIndex = 0;
	public static int pageIndex = 0;
	public static String[] levelData;
	public static int[] extraResources = {};
	public static boolean needsRestart = true;
	public static int ticks = 0;
	public static Image frameImage;

	private static final String TILES = "#.SEXC*";
	private static final int BACKGROUND = 0x34466A;
	/** Time, Coins, FIRE, story, time-trial intro, won, failed, bonus, ending. */
	private static final int[] TEXT_IDS = {40, 41, 42, 43, 44, 45, 46, 47, 52};
	/** The colours of the TILES, then the player's. */
	private static int[] colors;
	/** Built by setupLevel; null until then (FIRE on an intro sets state 1 before AppMain builds the level). */
	private static char[][] map;
	private static int startX;
	private static int startY;
	private static int playerX;
	private static int playerY;
	private static int coins;
	private static int time;
	private static long lastUpdate;
	private String[] texts;
	private String shownText = null;
	private Item shown;

	public Board() {
		restart();
	}

	public static void init() {
		frameImage = (Image) Resources.load(44);
		loadGame();
	}

	public static void reset() {
		state = 0;
		checkpoint[0] = -1;
		checkpoint[1] = -1;
	}

	public static void resetProgress() {
		unlockedLevels = 0;
		allUnlocked = false;
	}

	public static void resetScores() {
		totalScore = 0;
		totalDeaths = 0;
		for (int i = 0; i < levelTimes.length; i++) {
			levelTimes[i] = 0;
		}
	}

	/** Drops the level being played: no game is under way afterwards. */
	public static void clearLevel() {
		state = 0;
		savedState = 0;
		lastState = 0;
		map = null;
	}

	/** Writes record name: the progress and, unless clear, the kept game. */
	public static void storeRecord(String name, boolean clear) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// These writes must match the reads in loadGame field for field; the record's length
			// also depends on levelTimes.length, so the two methods change together.
			out.writeInt(unlockedLevels);
			out.writeBoolean(allUnlocked);
			out.writeBoolean(repeat);
			out.writeInt(totalScore);
			out.writeInt(totalDeaths);
			for (int i = 0; i < levelTimes.length; i++) {
				out.writeInt(levelTimes[i]);
			}
			out.writeBoolean(!clear);
			if (!clear) {
				out.writeInt(savedState);
				out.writeInt(level);
				out.writeInt(mode);
				out.writeInt(checkpoint[0]);
				out.writeInt(checkpoint[1]);
			}
			AppManager.saveRecord(bytes.toByteArray(), name);
		} catch (Exception e) {
			System.out.println("Board.storeRecord: " + e);
		}
	}

	public static void save() {
		// A game counts as kept while any of the three state fields is non-zero; clearLevel zeroes
		// all three, so a save after it drops the kept game from the record.
		boolean kept = state != 0 || savedState != 0 || lastState != 0;
		storeRecord("G", !kept);
		AppMain.keepState = kept;
	}

	public static void loadGame() {
		try {
			// Any failure, such as there being no record "G" yet, stops reading at that point and
			// leaves the remaining fields as they were.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(AppManager.loadRecord("G")));
			unlockedLevels = in.readInt();
			allUnlocked = in.readBoolean();
			repeat = in.readBoolean();
			totalScore = in.readInt();
			totalDeaths = in.readInt();
			for (int i = 0; i < levelTimes.length; i++) {
				levelTimes[i] = in.readInt();
			}
			boolean kept = in.readBoolean();
			if (kept) {
				savedState = in.readInt();
				// lastState starts out equal to the restored savedState, and clearing sceneReady
				// has the level built anew before it is played.
				lastState = savedState;
				level = in.readInt();
				mode = in.readInt();
				checkpoint[0] = in.readInt();
				checkpoint[1] = in.readInt();
				AppMain.sceneReady = false;
			}
			AppMain.keepState = kept;
		} catch (Exception e) {
			// no record yet: nothing kept
		}
	}

	/** Level file id: "stage track page". */
	public static void loadLevel(int id) {
		// For example "2 5 1" gives stage 2, track 5 and page 1; extraResources restarts with only
		// this level file's id.
		String[] v = Resources.split(new String((byte[]) Resources.load(id)).trim(), ' ');
		stageIndex = Integer.parseInt(v[0]);
		trackIndex = Integer.parseInt(v[1]);
		pageIndex = Integer.parseInt(v[2]);
		extraResources = new int[] {id};
	}

	/** Tileset file id: the hex colours of the TILES and the player. */
	public static void loadTileset(int id) {
		// Each value is hex with no prefix, so "34466A" gives 0x34466A; at least eight are needed,
		// one per TILES character and the player's at index 7.
		String[] v = Resources.split(new String((byte[]) Resources.load(id)).trim(), ' ');
		colors = new int[v.length];
		for (int i = 0; i < v.length; i++) {
			colors[i] = Integer.parseInt(v[i], 16);
		}
		// Keeps the level file id from loadLevel as entry 0, which is why loadLevel has to run
		// first.
		extraResources = new int[] {extraResources[0], id};
	}

	/** Builds the map from levelData and places the player at the checkpoint, else at the start. */
	public static void setupLevel(int levelIndex) {
		// Rows may differ in length, but every character must appear in TILES, since paint looks
		// up each tile's colour by its TILES index.
		map = new char[levelData.length][];
		for (int y = 0; y < map.length; y++) {
			map[y] = levelData[y].toCharArray();
			// If several rows hold an S, the last such row and its first S win; with no S, the
			// start keeps its earlier value.
			if (levelData[y].indexOf('S') >= 0) {
				startX = levelData[y].indexOf('S');
				startY = y;
			}
		}
		toCheckpoint();
		coins = 0;
		time = 0;
		result = -1;
	}

	/** Puts the player at the checkpoint, else at the start. */
	private static void toCheckpoint() {
		playerX = checkpoint[0] >= 0 ? checkpoint[0] : startX;
		playerY = checkpoint[0] >= 0 ? checkpoint[1] : startY;
	}

	/** A finished level is built anew the next time it is played. */
	public static void prepare() {
		if (result >= 0) {
			AppMain.sceneReady = false;
		}
	}

	public static void start() {
		savedState = state;
	}

	/** Fills timeParts with the minutes, seconds and hundredths of ms. */
	public static void splitTime(int ms) {
		// For 61234 ms: 61234 / 60000 = 1 minute, 61 % 60 = 1 second and 6123 % 100 = 23
		// hundredths.
		timeParts[0] = ms / 60000;
		timeParts[1] = ms / 1000 % 60;
		timeParts[2] = ms / 10 % 100;
	}

	public static int getViewHeight() {
		return 172;
	}

	public void restart() {
		texts = new String[TEXT_IDS.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = Resources.getString(TEXT_IDS[i]);
		}
		needsRestart = false;
	}

	public void update() {
		long now = System.currentTimeMillis();
		// Time grows only in play and never on the first frame, when lastUpdate still holds its
		// initial value. lastUpdate moves on every frame, so time spent outside play is never
		// added; two play frames 40 ms apart add 40.
		if (state == 1 && ticks > 0) {
			time += (int) (now - lastUpdate);
		}
		lastUpdate = now;
		ticks++;
	}

	public void keyPressed(int keyCode, int gameAction) {
		// The right soft key posts action 8 in every state, before any other check.
		if (keyCode == -7) {
			AppManager.postAction(8, this);
		} else if (state == 1 && map != null) {
			// Each key moves along one axis only: LEFT gives (-1, 0), DOWN (0, 1), and any other
			// key (0, 0), which move ignores.
			move(gameAction == Canvas.LEFT ? -1 : gameAction == Canvas.RIGHT ? 1 : 0,
				gameAction == Canvas.UP ? -1 : gameAction == Canvas.DOWN ? 1 : 0);
		} else if (gameAction != Canvas.FIRE) {
			return;
		} else if (state == 2 || state == 3 || state == 6) {
			state = 1;
			AppManager.postAction(12, this);
		} else if (state == 5 && result == 0) {
			// A won level posts an action chosen by mode: 21 in story, 19 in level select, 18 in
			// time trial.
			AppManager.postAction(mode == 0 ? 21 : mode == 1 ? 19 : 18, this);
		} else if (state == 5) {
			// A failed level goes back to its intro: the time-trial intro in mode 2, otherwise the
			// level intro.
			state = mode == 2 ? 3 : 2;
			AppManager.postAction(12, this);
		} else if (state == 7) {
			allUnlocked = true;
			AppManager.postAction(23, this);
		}
	}

	private static void move(int dx, int dy) {
		int x = playerX + dx;
		int y = playerY + dy;
		// The target tile is read straight from map, so courses keep a wall border around every
		// reachable tile; a wall leaves the player where it is.
		if (dx == 0 && dy == 0 || map[y][x] == '#') {
			return;
		}
		playerX = x;
		playerY = y;
		char tile = map[y][x];
		// A taken coin becomes floor, so it counts once even after a respawn, and coins taken
		// before a hazard stay counted.
		if (tile == '*') {
			coins++;
			map[y][x] = '.';
		} else if (tile == 'C') {
			checkpoint[0] = x;
			checkpoint[1] = y;
		} else if (tile == 'X') {
			totalDeaths++;
			// With repeat on, a hazard only counts a death and sends the player back to the
			// checkpoint or start; with repeat off, the level fails.
			if (repeat) {
				toCheckpoint();
			} else {
				finish(1);
			}
		} else if (tile == 'E') {
			finish(0);
		}
	}

	private static void finish(int outcome) {
		result = outcome;
		if (outcome == 0) {
			// A stored 0 means no time yet, so the first win always records; after that only a
			// faster run replaces it, for example 4200 ms over 5000 ms.
			if (levelTimes[level] == 0 || time < levelTimes[level]) {
				levelTimes[level] = time;
			}
			// Each coin is worth 100, so three coins add 300; only story mode unlocks, raising
			// unlockedLevels to level + 1 when that is higher.
			totalScore += coins * 100;
			if (mode == 0 && level + 1 > unlockedLevels) {
				unlockedLevels = level + 1;
			}
		}
		// Both outcomes show the result page; a failure changes no time, score or unlock.
		state = 5;
		AppManager.postAction(12, null);
	}

	private static String clock(int ms) {
		splitTime(ms);
		// Seconds and hundredths are padded to two digits, so 61234 ms reads "1:01.23".
		return timeParts[0] + ":" + (timeParts[1] < 10 ? "0" : "") + timeParts[1] + "." + (timeParts[2] < 10 ? "0" : "") + timeParts[2];
	}

	public void paint(Graphics g) {
		drawBackground(0, 0, 176, 204, g);
		String name = level < AppMain.levelNamesIds.length ? Resources.getString(AppMain.levelNamesIds[level]) : "";
		String text = "";
		if (state == 1 && map != null) {
			for (int y = 0; y < map.length; y++) {
				for (int x = 0; x < map[y].length; x++) {
					// Each tile is a 16 px square in its TILES colour; the player is a 10 px
					// square set 3 px inside its tile.
					g.setColor(colors[TILES.indexOf(map[y][x])]);
					g.fillRect(x * 16, y * 16, 16, 16);
				}
			}
			g.setColor(colors[7]);
			g.fillRect(playerX * 16 + 3, playerY * 16 + 3, 10, 10);
		}
		if (state == 1) {
			text = texts[0] + " " + clock(time) + "   " + texts[1] + " " + coins;
		} else if (state == 2) {
			text = name + "\n\n" + texts[2];
		} else if (state == 3) {
			text = texts[mode == 2 ? 4 : 3] + "\n\n" + name + "\n\n" + texts[2];
		} else if (state == 5) {
			text = texts[result == 0 ? 5 : 6] + "\n" + name + "\n\n" + texts[0] + " " + clock(time) + "\n" + texts[1] + " " + coins + "\n\n" + texts[2];
		} else if (state == 6) {
			text = name + "\n\n" + texts[7];
			// bonusLevels needs an entry for every level that can reach state 6.
			for (int i = 0; i < bonusLevels[level].length; i++) {
				text += "\n" + Resources.getString(AppMain.levelNamesIds[bonusLevels[level][i]]);
			}
			text += "\n\n" + texts[2];
		} else if (state == 7) {
			text = texts[8] + "\n\n" + texts[2];
		}
		// The wrapped Item is rebuilt only when the text changes, so pages that stay the same are
		// not wrapped again every frame.
		if (!text.equals(shownText)) {
			shownText = text;
			shown = new Item(text, Font.STYLE_BOLD);
		}
		g.setColor(0xFFFFFF);
		// While playing, the status line sits at y 174 under the map; every other page is centred
		// vertically on y 86.
		shown.paint(g, 88, state == 1 ? 174 : 86 - shown.getHeight() / 2, 2);
	}

	public static void drawBackground(int x, int y, int w, int h, Graphics g) {
		g.setColor(BACKGROUND);
		g.fillRect(x, y, w, h);
	}

	/** A w x h rectangle in color, alpha percent opaque, filled or outlined; the frame art is blank. */
	public static void drawFrame(int x, int y, int w, int h, int kind, boolean filled, int alpha, int color, boolean mirrored, Image frame, Graphics g) {
		if (filled) {
			fill(x, y, w, h, alpha, color, g);
		} else {
			fill(x, y, w, 1, alpha, color, g);
			fill(x, y + h - 1, w, 1, alpha, color, g);
			fill(x, y, 1, h, alpha, color, g);
			fill(x + w - 1, y, 1, h, alpha, color, g);
		}
	}

	private static void fill(int x, int y, int w, int h, int alpha, int color, Graphics g) {
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			// alpha is a percentage scaled to 0-255, so 50 gives 127 in the top byte; color must
			// stay within 24 bits, or its high bits merge into the alpha.
			argb[i] = alpha * 255 / 100 << 24 | color;
		}
		g.drawRGB(argb, 0, w, x, y, w, h, true);
	}

	/** Icon n is the 16 x 16 frame n of art -16; -1: none. */
	public static void drawSoftKeys(Graphics g, boolean pressed, int leftIcon, int rightIcon) {
		int[] icons = {leftIcon, rightIcon};
		for (int i = 0; i < 2; i++) {
			if (icons[i] >= 0) {
				int x = i == 0 ? 2 : 158;
				// The 16 x 16 clip shows one frame: the image is shifted left by icon * 16, so
				// icon 2 at x 2 is drawn from x -30 and shows its pixels 32 to 47.
				g.setClip(x, 180, 16, 16);
				Resources.draw(-16, x - icons[i] * 16, 180, g);
			}
		}
		g.setClip(0, 0, 176, 204);
	}
}
