/*
 * Runs the application flow: startup loading, pause and resume, menu setup and drawing, and
 * loading and unloading of level resources around the Board screen. On start, handleState loads
 * resources in stages and waits on loadLock while performAction moves loadProgress through the
 * language step (3, 4), the sound choice (5) and the splash sequence (6, 7); loadStage (1, 4, 5)
 * tells performAction how far loading has got. performAction dispatches numbered actions, and many
 * cases fall through into the next, so the order of cases matters. setupMenu adjusts each menu by
 * type and drawMenu paints it, while enterLevel and showBoard release old assets, load those for
 * Board.state and choose music. screenState marks loading (1), a menu (2) or the board (3) and
 * decides what pause and resume do.
 */
import javax.microedition.lcdui.Graphics;

public final class AppMain {
	/**
	 * 0 or 1, set by loadLocale from the language code; used for font metrics and as the last
	 * startup splash image.
	 */
	private static int langIndex = 0;
	/**
	 * Font resource id, 38 or 39 together with langIndex; resourceIds copies only its initial
	 * value, 38, when the class initializes.
	 */
	private static int fontId = 38;

	private String localeCode;
	/**
	 * Index of the more-games item in the main menu: 5 normally, 4 once item 0 is removed and the
	 * later items move up.
	 */
	private static int moreGamesSlot = 5;

	public AppMain() { instance = this; }

	/**
	 * Saved language index, or -1 while none is saved or reading record L failed.
	 */
	private static int locale = -1;
	/**
	 * Language table loaded once on demand; rows are read at column 0 (item text), 1 (language
	 * code), 2 (command label) and 3 (title).
	 */
	private static String[][] languages = null;
	/**
	 * Start-sequence progress: 1 at first, 4 once resource 40 is loaded, 5 while waiting for the
	 * splashes to end.
	 */
	private static int loadStage = 1;
	/**
	 * Progress from the action side: 3 or 4 after the language step, 5 after the sound choice, 6
	 * while splashes run, 7 when they end. Always written and waited on under loadLock.
	 */
	private static int loadProgress = 1;
	private static Object loadLock = new Object();
	/**
	 * Position in the splash sequence that action 6 advances; 2 means the last splash has been
	 * shown.
	 */
	private static int splashIndex = -1;
	/**
	 * Set when a pause arrives during loading (screenState 1), so showBoard returns to the menu
	 * instead.
	 */
	private boolean pendingResume = false;
	private boolean active = true;
	/**
	 * Music id to start on resume, or -1 for none.
	 */
	private int pendingMusic = -1;
	/**
	 * Screen hidden by a pause, shown again on resume; null when the pause happened on the board.
	 */
	private Screen pendingScreen = null;
	public int screenState = 1;

	/**
	 * Set after Board.setupLevel so showBoard sets up a play scene only once; cleared whenever a
	 * new level or mode is chosen.
	 */
	public static boolean sceneReady = false;
	/**
	 * When false, setupMenu removes item 0 of menu type 2 and disables item 0 of type 4.
	 */
	public static boolean keepState = false;
	public static Board board = null;
	/**
	 * Header band height in pixels, at least 24; computed in setupMenu and reused by drawMenu for
	 * backgrounds.
	 */
	public static int headerBandHeight;
	public static AppMain instance;
	/**
	 * Milliseconds since the highlighted menu item changed, capped at 500; drives the highlight
	 * fade.
	 */
	public static int fadeTime = 0;
	public static int selectedIndex = 0;
	public static long lastFrameTime = 0L;
	/**
	 * Music id now playing, or -1, so showBoard can skip restarting the same track.
	 */
	public static short lastMusic = -1;

	/**
	 * Event 1 runs the start sequence, 2 pauses, 3 resumes and 4 stops sound and saves the board.
	 * The start sequence blocks on loadLock until performAction moves loadProgress on.
	 */
	public final void handleState(int midletEvent) {
		switch (midletEvent) {
			case 1:
				Sound.setEnabled(false);

				try {
					// The first byte of record L holds the language index.
					locale = AppManager.loadRecord("L")[0];
				} catch (Exception e) {
					locale = -1;
				}

				if (locale == -1) {
					// no saved language: let the user pick one first
					AppManager.postAction(1, this);
					// Waits until action 2 or 3 has applied the chosen language and set
					// loadProgress to 3 or more.
					synchronized (loadLock) {
						while (loadProgress < 3) {
							try { loadLock.wait(); } catch (InterruptedException e) {}
						}
					}
				} else {
					AppManager.postAction(3, this);
				}

				Resources.load(40);

				// If the sound choice already came (loadProgress 5 or more), the splash sequence
				// is continued here.
				synchronized (loadLock) {
					loadStage = 4;
					if (loadProgress >= 5) {
						AppManager.postAction(6, this);
					}
				}

				Resources.load(41);
				Menu.listener = this;

				Board.reset();
				Board.mode = 0;

				Board.init();

				loadMenuResources();

				// Waits for the sound choice (actions 4 or 5), which sets loadProgress to 5.
				synchronized (loadLock) {
					while (loadProgress <= 4) {
						try { loadLock.wait(); } catch (InterruptedException e) {}
					}
				}

				if (Sound.isEnabled()) loadMusic();

				// Stage 5 lets the last splash step notify; the menu appears only after all
				// splashes (loadProgress 7), then resource 40 is freed.
				synchronized (loadLock) {
					loadStage = 5;
					while (loadProgress < 7) {
						try { loadLock.wait(); } catch (InterruptedException e) {}
					}
					showScreen(null);
					Resources.unload(40);
					loadMenuResources();
				}
				break;
			case 2:
				active = false;
				lastMusic = -1;
				// Paused while loading: only flag it, and showBoard then returns to the menu
				// instead of showing the board.
				if (screenState == 1) {
					pendingResume = true;
					break;
				}
				pendingResume = false;
				// A pause on the board keeps no screen to return to; resume goes back to the menu
				// through action 8 instead.
				if (screenState == 3) {
					pendingScreen = null;
				} else {
					pendingScreen = AppManager.getScreen();
				}
				AppManager.setScreen(null, false);
				Sound.pause();
				break;
			case 3:
				active = true;
				if (pendingMusic != -1) {
					Sound.play(pendingMusic, -1);
					lastMusic = (short) pendingMusic;
				}
				// A pause during loading leaves the flow to showBoard, which sees pendingResume.
				if (pendingResume) {
					break;
				}
				if (screenState == 3) {
					AppManager.postAction(8, this);
				} else if (AppManager.getScreen() == null) {
					showScreen(pendingScreen);
					pendingScreen = null;
				}
				break;
			case 4:
				Sound.stop();
				Board.save();
				break;
		}
	}

	/**
	 * Loads the language table if needed, then picks font and langIndex from the current language,
	 * using row 0 when none is saved.
	 */
	private void loadLocale()
	{
		if (languages == null) {
			// Resources.languages is a staging slot: a 5-row array is put there, resource 50 is
			// loaded, and the filled table is taken and the slot cleared.
			Resources.languages = new String[5][];
			Resources.load(50);
			languages = Resources.languages;
			Resources.languages = null;
		}

		localeCode = languages[locale == -1 ? 0 : locale][1];

		// Only the code "es" (any case) selects font 39 and index 1; every other code uses font 38
		// and index 0.
		if (localeCode.toLowerCase().equals("es")) {
			fontId = 39; langIndex = 1;
		} else {
			fontId = 38; langIndex = 0;
		}

		Resources.load(fontId);
	}

	/**
	 * Builds the language menu with `selected` as the preselected row, or -1 for none; title and
	 * command text come from that row, or row 0.
	 */
	private Menu createMenu(int selected) {
		if (languages == null) {
			Resources.languages = new String[5][];
			Resources.load(50);
			languages = Resources.languages;
			Resources.languages = null;
		}

		Menu m = new Menu();
		m.setTitle(languages[(selected == -1 ? 0 : selected)][3], -1);

		// Command 0 gets a label only on first start, when no language is saved.
		m.setCommand(0, (locale < 0 ? languages[(selected == -1 ? 0 : selected)][2] : ""), -2, -1, true);
		if (selected >= 0) {
			m.setCommand(1, "", -3, 65, true);
		}

		String loc;
		// With no selection, the first two letters of the device locale pick the row, e.g. "en-US"
		// gives "en"; if several rows match, the last wins.
		if ((loc = System.getProperty("microedition.locale")) != null) {
			if (loc.length() > 2) { loc = loc.substring(0, 2); }
			if (selected == -1) {
				for (int i = 0; i < languages.length; i++) {
					if (languages[i][1].startsWith(loc)) { selected = i; }
				}
			}
		}
		for (int i = 0; i < languages.length; i++) {
			MenuItem mi = new MenuItem(languages[i][0], -1, m);
			mi.alignment = 2;
			m.addItem(mi);
			if (i == selected) {
				m.select(i);
			}
		}

		// With a saved language the menu is styled as type 3 through setupMenu.
		if (locale >= 0) {
			m.type = 3;
			setupMenu(m, 3);
		}

		return m;
	}

	/**
	 * note is the Menu or MenuItem that raised the action; curr is its menu, or null for any other
	 * note.
	 */
	public final void performAction(int action, Object note) {
		Menu curr = null;
		if (note instanceof Menu) {
			curr = (Menu) note;
		} else if (note instanceof MenuItem) {
			curr = ((MenuItem) note).menu;
		}

		switch (action) {
			case 0: {
				Sound.setEnabled(!Sound.isEnabled());
				if (curr != null) {
					// Item 3 shows the sound state as string 48 (on) or 49 (off).
					MenuItem mi = curr.getItem(3);
					mi.setText(Resources.getString(Sound.isEnabled() ? 48 : 49), mi.content.style);
				}
				// Turning sound on shows a splash while music loads, starts track 55 and shows
				// curr again.
				if (Sound.isEnabled()) {
					AppManager.setScreen(Splash.create(-1), true);
					loadMusic();

					Sound.play(55, -1);
					lastMusic = 55;
					AppManager.setScreen(curr, true);
				}
				break;
			}
			case 1:
				AppManager.setScreen(createMenu(locale), true);
				break;
			case 2:
				// The chosen row is saved as one byte in record L; a failed save is ignored and
				// the flow falls into case 3.
				locale = curr.selection;
				try {
					AppManager.saveRecord(new byte[] {(byte) locale}, "L");
				} catch (Exception ignore) {}
			case 3:
				AppManager.setScreen(Splash.create(-1), true);

				// Strings, font and resources 51 and 52 are reloaded for the new language, and an
				// existing board is marked for restart.
				Resources.setLanguage(locale);
				loadLocale();
				Resources.unload(51);
				Resources.load(51);
				Resources.unload(52);
				Resources.load(52);
				if (board != null) {
					Board.needsRestart = true;
				}

				// During startup the start sequence is released: its first wait ends once
				// loadProgress reaches 3, and the value is already 4 when the lock is released, so
				// its second wait holds until the sound choice.
				if (loadStage == 5) {
					AppManager.setScreen(Menu.create(65), true);
				} else {
					synchronized (loadLock) {
						loadProgress = 3;
						loadLock.notify();
						loadProgress = 4;
						AppManager.setScreen(Menu.create(69), true);
					}
				}
				break;
			case 4:
			case 5:
				// Sound choice, 4 on and 5 off. If handleState has reached stage 4, the text
				// splash comes next; otherwise the first image splash shows and handleState posts
				// action 6 after stage 4.
				synchronized (loadLock) {
					Sound.setEnabled(action == 4);
					loadProgress = 5;
					loadLock.notify();
					splashIndex = (loadStage == 4 ? 0 : -1);
				}
			case 6: {
				// startup splash screens, shown one after another
				if (splashIndex < 2) {
					int[] texts = {-1, 78, langIndex};
					int[] colors = {0xFFFFFF, 0, 0};
					int[] times = {0, 3000, 4000};

					loadProgress = 6;
					splashIndex++;

					Splash ns = (splashIndex == 1 ?
						 Splash.createText(texts[splashIndex], colors[splashIndex]) :
						 Splash.createImage(texts[splashIndex], colors[splashIndex]));
					if (splashIndex > 0) {
						ns.nextAction = 6;
						ns.setDuration(times[splashIndex]);
					}
					AppManager.setScreen(ns, true);
					break;
				}
				// All splashes shown: the current splash must not chain again, and the start
				// sequence may show the menu once it reaches stage 5.
				if (AppManager.getScreen() instanceof Splash) {
					((Splash) AppManager.getScreen()).nextAction = -1;
				}
				synchronized (loadLock) {
					loadProgress = 7;
					if (loadStage == 5) {
						loadLock.notify();
					}
				}
				break;
			}

			case 7:
				AppManager.exit();
				break;
			// Back to the main menu: level assets are freed and menu resources loaded again.
			case 8:
				screenState = 1;

				AppManager.setScreen(Splash.create(-1), true);

				lastMusic = -1;
				Sound.stop();

				unloadAssets();

				loadMenuResources();
				showScreen(null);

				break;
			case 11:
				AppManager.setScreen(Splash.create(-1), true);
				Board.resetProgress();
				Board.resetScores();
				Board.storeRecord("G", true);
				keepState = false;
				Board.state = 0;
				Board.lastState = 0;
				Board.savedState = 0;
				AppManager.setScreen(Menu.create(65), true);
				break;
			case 13:
			case 26:
				AppManager.setScreen(Splash.create(-1), true);
				AppManager.setScreen(Menu.create(action == 13 ? 70 : 71), true);
				break;
			case 15:
				// Saved or last states 1, 2, 3, 7 or 8 need the level reloaded through enterLevel;
				// any other state only restores Board.state.
				if (Board.savedState == 1 || Board.lastState == 1 || Board.lastState == 7 || Board.savedState == 7 || Board.lastState == 2 || Board.savedState == 2 || Board.lastState == 3 || Board.savedState == 3 || Board.lastState == 8 || Board.savedState == 8) {
					screenState = 1;
					AppManager.setScreen(Splash.create(-1), true);
					lastMusic = -1;
					Sound.stop();

					unloadAssets();

					Board.state = Board.savedState;
					enterLevel(Board.level);
				} else {
					screenState = 1;
					AppManager.setScreen(Splash.create(-1), true);
					Board.state = Board.savedState;
				}

				showBoard(Board.level);
				return;

			case 17: {
				// Item 2 shows the repeat setting as string 51 (on) or 50 (off).
				Board.repeat = !Board.repeat;
				if (curr != null) {
					MenuItem mi = curr.getItem(2);
					mi.setText(Resources.getString(Board.repeat ? 51 : 50), mi.content.style);
				}
				// keepState is read before and restored after Board.save so the save leaves it
				// unchanged.
				boolean kept = keepState;
				Board.save();
				keepState = kept;
				break;
			}
			case 18:
				// Mode 2 starts with cleared checkpoints and no level, then shows menu 73.
				Board.checkpoint[0] = -1;
				Board.checkpoint[1] = -1;
				sceneReady = false;
				Board.needsRestart = true;
				Board.state = 0;
				Board.clearLevel();
				Board.mode = 2;
				AppManager.setScreen(Menu.create(73), true);
				break;
			case 19:
				Board.reset();
				Board.mode = 1;
				sceneReady = false;
				Board.needsRestart = true;
				Board.state = 0;
				Board.clearLevel();
				AppManager.setScreen(Menu.create(73), true);
				break;
			case 22: {
				AppManager.setScreen(Splash.create(-1), true);
				boolean kept = keepState;
				Board.loadGame();
				Board.save();
				keepState = kept;
				AppManager.setScreen(Menu.create(65), true);
				break;
			}
			case 23:
				Board.mode = 0;
				Board.clearLevel();
				AppManager.setScreen(Menu.create(63), true);
				break;
			// Opens moreGamesUrl and exits; if the request throws, the more-games menu falls back
			// to static mode.
			case 25:
				try {
					AppManager.setExiting(true);
					AppManager.midlet.platformRequest(moreGamesUrl);
					AppManager.exit();
				} catch (Exception e) {
					System.out.println("AppMain.performAction() MORE_GAMES: connection not found");
					moreGamesMode = "static";
					AppManager.setScreen(Menu.create(72), true);
				}
				break;
			case 27:
				Board.save();
				break;
			case 24:
				// With a game to keep and levels still locked, menu 66 is shown instead of
				// starting over; otherwise the flow falls into a new game.
				if (keepState && Board.unlockedLevels < levelNamesIds.length) {
					AppManager.setScreen(Menu.create(66), true);
					break;
				}
			// New game: progress and the G record are reset and saved, then the flow falls into 21
			// and the level start.
			case 20:
				Board.mode = 0;
				Board.clearLevel();
				currentLevel = -1;
				Board.resetProgress();
				Board.storeRecord("G", true);
				Board.save();
				keepState = false;
			case 21:
				Board.reset();
			case 9:
			case 12: {
				screenState = 1;
				int level;
				// Action 9 takes the level from the menu selection, with state 3 in mode 2 and
				// state 2 otherwise. Actions 12 and 21 reuse Board.level, or unlockedLevels for
				// 21. Actions 20 and 24 start at unlockedLevels in state 3.
				if (action != 20 && action != 24) {
					if (action != 12 && action != 21) {
						level = curr.selection;
						if (Board.mode != 2) {
							Board.state = 2;
						} else {
							Board.state = 3;
						}
					} else {
						level = Board.level;
						if (action == 21) {
							level = Board.unlockedLevels;
						}
						// Parsed as (action 21 and mode not 0) or state 0. State 7 means all
						// levels unlocked; state 6 means the next level has bonus levels.
						if (action == 21 && Board.mode != 0 || Board.state == 0) {
							Board.mode = 0;
							sceneReady = false;
							Board.needsRestart = true;
							if (Board.unlockedLevels >= levelNamesIds.length) {
								Board.state = 7;
							} else if (Board.bonusLevels[Board.unlockedLevels].length > 0) {
								Board.state = 6;
							} else {
								Board.state = 2;
							}
						}
					}
				} else {
					sceneReady = false;
					Board.state = 3;
					level = Board.unlockedLevels;
				}
				enterLevel(level);
				showBoard(level);
				break;
			}
			default: break;
		}
	}

	/**
	 * Adjusts a freshly built menu by type: shared margins first, then per-type items, then empty
	 * labels for every type except 8.
	 */
	public static void setupMenu(Menu menu, int type) {
		if ((type != 8) && (type != 3))
			menu.setAnimated(false);

		if (type == 0)
			menu.setTitle(" ", -1);

		// Band height is the gap between font metrics 1 and 3 plus 4, raised to the menu header
		// height and at least 24.
		headerBandHeight = Resources.getFontMetric(langIndex, 1) - Resources.getFontMetric(langIndex, 3) + 4;
		if (menu.getHeaderHeight() > headerBandHeight) { headerBandHeight = menu.getHeaderHeight(); }
		if (headerBandHeight < 24) { headerBandHeight = 24; }
		// Half the spare band, rounded up: band 24 and header 15 give (24 - 15 + 1) >> 1 = 5.
		menu.setMargin(7, headerBandHeight - menu.getHeaderHeight() + 1 >> 1);
		menu.setMargin(11, 7);

		// Margin 13 is the height left below the header and top margin.
		menu.setMargin(13, Board.getViewHeight() - (menu.getHeaderHeight() + menu.getMargin(11)));
		menu.setMargin(14, 4);

		switch (type) {
			case 0:
				// Item 0 stays only while levels are still locked and some game state is set.
				if ((Board.unlockedLevels < levelNamesIds.length) && (Board.state != 0 || Board.savedState != 0 || Board.lastState != 0)) {
					moreGamesSlot = 5;
				} else {
					menu.removeItem(0);
					moreGamesSlot = 4;
				}

				// The MoreGames_Impl app property must be static, wap or wapstatic; anything else,
				// or none, turns the feature off.
				moreGamesMode = AppManager.midlet.getAppProperty("MoreGames_Impl");
				if (moreGamesMode == null) {
					moreGamesMode = "off";
				} else {
					moreGamesMode = moreGamesMode.toLowerCase();
					if (!(moreGamesMode.equals("static")
							|| moreGamesMode.equals("wap")
							|| moreGamesMode.equals("wapstatic"))) {
						moreGamesMode = "off";
					} else {
						moreGamesUrl = AppManager.midlet.getAppProperty("MoreGames_WAP_URI");
						if (moreGamesMode.equals("wap")
								&& (moreGamesUrl == null || moreGamesUrl.trim().equals(""))) {
							moreGamesMode = "off";
						}
						// wapstatic becomes wap when a URL is set and static otherwise.
						if (moreGamesMode.equals("wapstatic")) {
							if (moreGamesUrl != null && !moreGamesUrl.trim().equals("")) {
								moreGamesMode = "wap";
							} else {
								moreGamesMode = "static";
							}
						}
					}
				}
				if (moreGamesMode.equals("off")) {
					menu.removeItem(moreGamesSlot);
				}

				menu.select(0);
				break;

			case 2:
				// Mode 0 removes the items at 1 and 2 (the second call hits the shifted item),
				// mode 1 only item 1, mode 2 only item 2.
				switch (Board.mode) {
					case 0:
						menu.removeItem(1);
						menu.removeItem(1);
						break;
					case 1:
						menu.removeItem(1);
						break;
					case 2:
						menu.removeItem(2);
						break;
					default:
						break;
				}
				if (!keepState) {
					menu.removeItem(0);
				}
				menu.select(0);
				break;

			case 4: {
				if (!Board.repeat) {
					MenuItem mi = menu.getItem(2);
					mi.setText(Resources.getString(50), mi.content.style);
				}
				// Item 3 shows the sound state, and an extra item with string 28 is added at the
				// end.
				MenuItem mi = menu.getItem(3);
				mi.setText(Resources.getString(Sound.isEnabled() ? 48 : 49), mi.content.style);
				mi = new MenuItem(Resources.getString(28), -1, menu);
				mi.alignment = 1;
				menu.addItem(mi);

				if (!keepState) {
					menu.getItem(0).enabled = false;
				}
				break;
			}

			case 10: {
				// Item 0 is replaced by string 59 formatted with the MIDlet-Version property.
				MenuItem mi = new MenuItem(Resources.formatString(59, new String[] {AppManager.midlet.getAppProperty("MIDlet-Version")}), -1, menu);
				menu.removeItem(0);
				menu.insertItem(mi, 0);
				break;
			}

			case 11:
				// Outside static mode, command 0 runs action 25 and item 0 goes; in static mode
				// item 1 goes instead.
				if (!moreGamesMode.equals("static")) {
					menu.setCommand(0, Resources.getString(8), 25, -1, true);
					menu.removeItem(0);
				} else {
					menu.removeItem(1);
				}
				break;

			case 12:
				switch (Board.mode) {
					case 1:
						menu.setTitle(Resources.getString(32), -1);
						// Levels from unlockedLevels on are disabled unless all are unlocked.
						if (!Board.allUnlocked) {
							for (int l = Board.unlockedLevels; l < levelNamesIds.length; l++) {
								menu.getItem(l).enabled = false;
							}
						}
						break;
					case 2:
						menu.setTitle(Resources.getString(31), -1);
						if (!Board.allUnlocked) {
							// In mode 2 the first level stays enabled even when unlockedLevels is
							// 0. The menu must have at least levelNamesIds.length items.
							for (int l = Board.unlockedLevels > 0 ? Board.unlockedLevels : 1; l < levelNamesIds.length; l++) {
								menu.getItem(l).enabled = false;
							}
						}
						break;
					default:
						break;
				}
				break;

			case 13: {
				MenuItem item = new MenuItem(Resources.getString(38) + ": " + (Board.totalScore > 0 ? "" + Board.totalScore : "-"), -1, menu);
				menu.addItem(item);
				item = new MenuItem(Resources.getString(39) + ": " + (Board.totalDeaths > 0 ? "" + Board.totalDeaths : "-"), -1, menu);
				menu.addItem(item);

				for(int x = 0; x < Board.levelTimes.length; x++) {
					String score = "-";
					if (Board.levelTimes[x] > 0) {
						Board.splitTime(Board.levelTimes[x]);
						// Each part is padded to two digits: parts 1, 5 and 30 give "01:05:30". A
						// time of 0 or less shows "-".
						score = (Board.timeParts[0] < 10 ? "0" : "") + Board.timeParts[0] + ":" + (Board.timeParts[1] < 10 ? "0" : "") + Board.timeParts[1] + ":" + (Board.timeParts[2] < 10 ? "0" : "") + Board.timeParts[2];
					}
					item = new MenuItem("" + (x + 1) + ". " + Resources.getString(levelNamesIds[x]) + "\n" + score, -1, menu);
					menu.addItem(item);
				}
				break;
			}

			default:
				break;
		}

		if (type != 8) {
			menu.setLabel(null, 0);
			menu.setLabel(null, 1);
		}
	}

	/**
	 * Draws only once startup is finished. For list menus it draws a frame per item and fades the
	 * selected frame; then it draws soft keys.
	 */
	public static void drawMenu(Graphics g, Menu menu, int contentHeight) {
		g.setClip(0, 0, 176, 204);

		int softKeyIconID[] = new int[] {-1, -1};
		if (loadProgress >= 7 && loadStage >= 5) {
			int clipHeight = menu.getViewHeight();
			int scrollOffset = menu.scrollOffset;
			// How far contentHeight exceeds the view height, never negative; half of it offsets the
			// list.
			int overflow = contentHeight - clipHeight;
			if (overflow < 0) { overflow = 0; }

			Resources.draw(0, headerBandHeight - 24, Board.getViewHeight(), g);

			int itemsTop = menu.getHeaderHeight() + menu.getMargin(11);
			int clipTop = itemsTop + (overflow >> 1);
			// Without overflow the clip starts 5 pixels higher so the first frame is not cut.
			if (overflow <= 0) {
				clipTop -= 5; clipHeight += 5;
			}
			if (menu.type == 0 || menu.type == 12 || menu.type == 4 || menu.type == 2 || menu.type == 3) {

				if (selectedIndex != menu.selection) {
					fadeTime = 0; selectedIndex = menu.selection;
				} else if (fadeTime < 500) {
					// The long difference is narrowed to int by +=; the clamp also catches the
					// huge first-frame value when lastFrameTime is still 0.
					fadeTime += System.currentTimeMillis() - lastFrameTime;
					if (fadeTime > 500 || fadeTime < 0) { fadeTime = 500; }
				}
				lastFrameTime = System.currentTimeMillis();

				if (menu.type == 0) {
					Resources.draw(88, 0, langIndex, g);
					softKeyIconID[0] = 4;
					softKeyIconID[1] = 5;
				} else {
					// The left soft key shows only when the highlighted item is enabled.
					softKeyIconID[0] = menu.getItem(selectedIndex).enabled ? 4 : -1;
					softKeyIconID[1] = 6;
				}

				Board.drawBackground(0, headerBandHeight + 1, 176, Board.getViewHeight() - (headerBandHeight + 1), g);

				// All frames share one width: the widest item plus 10, at most the 176-pixel
				// screen.
				int frameWidth = 0;
				for (int k = 0; k < menu.getItemCount(); k++) {
					MenuItem item = menu.getItem(k);
					if (item.content.width > frameWidth) {
						frameWidth = item.content.width;
					}
				}
				frameWidth += 10;
				if (frameWidth > 176) {
					frameWidth = 176;
				}
				// When scrolled to the top or bottom, the clip grows 5 pixels on that edge.
				if (overflow > 0) {
					if (scrollOffset == 0) {
						clipTop += -5; clipHeight += 5;
					} else if (scrollOffset == contentHeight - clipHeight) {
						clipHeight += 5;
					}
				}
				g.setClip(0, clipTop, 176, clipHeight);
				// Centered: width 120 gives x = (176 - 120) >> 1 = 28.
				int frameX = 176 - frameWidth >> 1;
				int frameY = itemsTop - scrollOffset + (overflow >> 1) - 2;

				for (int k = 0; k < menu.getItemCount(); k++) {
					MenuItem item = menu.getItem(k);

					if (k == selectedIndex && item == menu.getFocusedItem()) {
						Board.drawFrame(frameX, frameY, frameWidth, item.getHeight() + 4, 3, true, 100, 0x1E2A42, false, Board.frameImage, g);
						// The second layer's value runs from 100 to 0 over 500 ms: fadeTime 250
						// gives (500 - 250) * 100 / 500 = 50.
						Board.drawFrame(frameX, frameY, frameWidth, item.getHeight() + 4, 3, false, (500 - fadeTime) * 100 / 500, 0x1E2A42, false, Board.frameImage, g);
						Board.drawFrame(frameX, frameY, frameWidth, item.getHeight() + 4, 28, false, 100, 0x1E2A42, false, Board.frameImage, g);
					} else {
						Board.drawFrame(frameX, frameY, frameWidth, item.getHeight() + 4,
						 31, false, 100, 0x1E2A42, false, Board.frameImage, g);
					}
					// Each row is the item height plus 4 pixels of frame.
					frameY += item.getHeight() + 4;
				}
			} else {
				// Menu types 1, 5, 6, 7, and 11 in wap mode, get two soft keys; other types get
				// only the right key.
				if (menu.type == 6 || menu.type == 7 || menu.type == 5 || menu.type == 1 || (menu.type == 11 && moreGamesMode.equals("wap"))) {
					softKeyIconID[0] = 8;
					softKeyIconID[1] = 9;
				} else {
					softKeyIconID[0] = -1;
					softKeyIconID[1] = 6;
				}
				Board.drawBackground(0, headerBandHeight + 1, 176, Board.getViewHeight() - (headerBandHeight + 1), g);
			}
			g.setClip(0, 0, 176, 204);

			if (softKeyIconID[0] != -1 || softKeyIconID[1] != -1) {
				Board.drawSoftKeys(g, false, softKeyIconID[0], softKeyIconID[1]);
			}
		}
	}

	/**
	 * Loads the music resources once; musicLoaded blocks later loads.
	 */
	private void loadMusic() {
		if (musicLoaded) return;
		musicLoaded = true;
		Resources.load(55);
		Resources.load(60);
		Resources.load(58);
		Resources.load(59);
		Resources.load(57);
		Resources.load(56);
	}

	/**
	 * When inactive, the menu music is left in pendingMusic and started on resume.
	 */
	private void showScreen(Screen s) {
		if (active) {
			pendingMusic = -1;
			Sound.play(55, -1);
			lastMusic = 55;
		} else {
			pendingMusic = 55;
		}

		// A null screen means main menu 61; screenState 2 marks a menu as shown.
		if (s == null) {
			AppManager.setScreen(Menu.create(61), true);
		} else {
			AppManager.setScreen(s, true);
		}
		screenState = 2;
		pendingResume = false;
	}

	/**
	 * Loads the menu resources, including the current font.
	 */
	private static void loadMenuResources() {
		Resources.load(51);
		Resources.load(52);
		Resources.load(-16);

		Resources.load(44);
		Resources.load(fontId);
	}

	private void releaseLevel() {
		unloadAssets();

		Resources.unload(51);
		Resources.unload(52);
	}

	/**
	 * Sets Board.level, but loads level and tileset only in state 1 and only for a new level or in
	 * mode 2. The tileset index is Board.stageIndex as it stands after loadLevel.
	 */
	private static void selectLevel(int levelIndex) {
		Board.level = levelIndex;

		if ((currentLevel != levelIndex || Board.mode == 2)
		&& Board.state == 1) {
			Board.loadLevel(levelIds[levelIndex]);
			Board.loadTileset(tilesetIds[Board.stageIndex]);

			currentLevel = levelIndex;
		}
	}

	/**
	 * Index of the level last loaded by selectLevel, -1 for none; action 20 clears it.
	 */
	private static int currentLevel = -1;

	private static final int[] levelIds = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

	private static final int[] tilesetIds = {18, 19, 20, 21, 22, 23, 24, 25, 26};

	/**
	 * Loads what Board.state needs; states 2 and 3 fall into the default set after loading 43.
	 */
	private static void loadLevelAssets() {
		switch (Board.state) {
		case 1:
			byte track[] = (byte []) Resources.load(trackIds[Board.trackIndex]);
			// The first two bytes form a big-endian entry index: 0x01, 0x02 gives 258. The track
			// resource is freed once read.
			int course = (track[0]&0xFF)<<8|track[1]&0xFF;
			Board.levelData = Resources.entries[course];
			Resources.unload(trackIds[Board.trackIndex]);

			// Only the non-negative ids of loadIds are loaded in this loop.
			for (int id = 0; id < loadIds.length; id++) {
				if (loadIds[id] >= 0) {
					Resources.load(loadIds[id]);
				}
			}
			Resources.load(pageIds[Board.pageIndex]);
			break;
		case 2:
		case 3:
			Resources.load(43);
		default:
			Resources.load(44);
			Resources.load(-7);
			Resources.load(49);
			break;
		case 7:
			Resources.load(-21);
			Resources.load(44);
			Resources.load(-7);
			break;
		case 8:
			Resources.load(44);
			Resources.load(-15);
			break;
		}
	}

	/**
	 * Frees resource 53, every id in resourceIds and Board.extraResources, and drops the level
	 * data.
	 */
	private static void unloadAssets() {
		Resources.unload(53);
		for (int k2 = 0; k2 < resourceIds.length; k2++) {
			Resources.unload(resourceIds[k2]);
		}
		for (int k2 = 0; k2 < Board.extraResources.length; k2++) {
			Resources.unload(Board.extraResources[k2]);
		}
		Board.levelData = null;
	}

	/**
	 * In play (state 1) the scene is set up once per sceneReady; other states restart the board
	 * only when marked.
	 */
	private void showBoard(int levelIndex) {
		if (Board.state != 1) {
			if (Board.needsRestart) {
				board.restart();
			}
		} else {
			if (!sceneReady) {
				Board.setupLevel(levelIndex);
				sceneReady = true;
			}
		}

		int musicId = 0;
		if (active) {
			if (Board.state == 1) {
				// Every fourth level uses track 57: levelIndex 3 gives (3 + 1) % 4 = 0.
				musicId = (levelIndex + 1) % 4 == 0 ? 57 : 56;
			} else if (Board.state == 5) {
				musicId = Board.result == 0 ? 59 : 60;
			} else {
				musicId = 58;
			}

			// Play always restarts its track; other states change music only when the id differs.
			if (Board.state == 1 || (lastMusic != musicId)) {
				Sound.play(musicId, -1);
				lastMusic = (short) musicId;
			}
		}

		// A pause during loading sends the user to the main menu instead of the board.
		if (pendingResume) {
			AppManager.postAction(8, this);
		} else {
			AppManager.setScreen(board, true);
			Board.ticks = 0;
			screenState = 3;
		}
	}

	/**
	 * Frees the previous level, prepares the board (created on first use) and loads the assets for
	 * levelIndex and Board.state.
	 */
	private void enterLevel(int levelIndex) {
		AppManager.setScreen(Splash.create(-1), true);
		Sound.stop();
		releaseLevel();
		Board.prepare();
		if (board == null) {
			board = new Board();
		}
		selectLevel(levelIndex);
		loadLevelAssets();

		// Outside play, resources 51 and 53 are also loaded.
		if (Board.state != 1) {
			Resources.load(51);
			Resources.load(53);
		}

		Board.start();
	}

	/**
	 * String ids of the level names; its length is the number of levels.
	 */
	public static final short[] levelNamesIds = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};

	/**
	 * One of off, static or wap once setupMenu has run for the main menu; action 25 may switch it
	 * to static.
	 */
	public static String moreGamesMode = null;
	public static String moreGamesUrl = null;

	/**
	 * Ids freed by unloadAssets; the last entry holds fontId's initial value.
	 */
	public static final int[] resourceIds = {
		-14, 42, 49, -6, -17, -5, 34, 35, 36, -20, 45, -18, 46, 47, -19, -2, -3, -4, 30,
		48, 29, 27, 43, 44, -7, -21, -15, -16,
		fontId
	};
	private static final short[] pageIds = {34, 35, 36, -11, -12, -13};
	private static final short[] loadIds = {-14, 49, -19, 30, 48, 44, 29, 27, -17, -20, 42, -5};
	private static final short[] trackIds = {45, -18, 46, 47};
	private boolean musicLoaded = false;
}
