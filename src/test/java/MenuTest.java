/*
 * Drives the running MIDlet through its menus with Play's key helpers, then checks item texts,
 * enabled flags and the static game state each choice should change. All tests share one emulator
 * session, and each starts on the screen the previous one left. The letter prefixes with
 * NAME_ASCENDING fix that order, and only a_ starts the app. After b_ picks language 3, later
 * tests compare German texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Returns an empty string instead of throwing while another screen or too few items are shown,
	 * so waitFor predicates can poll it during a screen change.
	 */
	private static String text(int item) {
		Screen s = AppManager.getScreen();
		return s instanceof Menu && ((Menu) s).getItemCount() > item ? ((Menu) s).getItem(item).content.text : "";
	}

	@Test
	public void a_optionsToggleSoundAndRepeatWithTheirTexts() {
		Play.toMainMenu(0);
		Play.choose(3);
		assertFalse(Play.menu(4).getItem(0).enabled);
		Play.choose(3);
		// Waits instead of asserting because keys are handled on the emulator's thread; both the
		// Sound flag and the item's text must have changed.
		Play.waitFor("sound on", () -> Sound.isEnabled() && text(3).equals(Resources.getString(48)));
		Play.choose(3);
		Play.waitFor("sound off", () -> !Sound.isEnabled() && text(3).equals(Resources.getString(49)));
		Play.choose(2);
		Play.waitFor("repeat off", () -> !Board.repeat && text(2).equals(Resources.getString(50)));
	}

	@Test
	public void b_languageSwitchesEveryTextAndItsBackKeyKeepsIt() {
		Play.choose(1);
		// Opening shows focus 0 at first and 3 after choosing 3, so the menu opens on the current
		// language.
		assertEquals(0, Play.menu(3).selection);
		Play.choose(3);
		Play.waitFor("German options", () -> text(1).equals("Sprache"));
		Play.choose(1);
		assertEquals(3, Play.menu(3).selection);
		// Resources.getString(2) still reading "Optionen" after backing out shows that leaving the
		// menu keeps the choice.
		Play.key(Play.RIGHT_SOFT);
		Play.menu(4);
		assertEquals("Optionen", Resources.getString(2));
	}

	@Test
	public void c_resetAsksFirst() {
		// Set directly so there is progress to clear: right soft on menu 6 backs out, and left
		// soft confirms.
		Board.unlockedLevels = 5;
		Play.choose(4);
		Play.menu(6);
		Play.key(Play.RIGHT_SOFT);
		Play.menu(4);
		Play.choose(4);
		Play.menu(6);
		Play.key(Play.LEFT_SOFT);
		Play.waitFor("progress cleared", () -> Board.unlockedLevels == 0 && text(4).equals("Zurücksetzen"));
	}

	@Test
	public void d_aboutShowsTheVersionAndRecordsEveryLevel() {
		Play.key(Play.RIGHT_SOFT);
		Play.menu(0);
		Play.choose(6);
		Play.menu(10);
		// Built from the MIDlet-Version property, so the check holds for any build version.
		assertEquals(Resources.formatString(59, new String[] {AppManager.midlet.getAppProperty("MIDlet-Version")}), text(0));
		Play.key(Play.RIGHT_SOFT);
		Play.menu(0);
		// Index 1 is the second level, shown in item 3 after the score at 0 and level one at 2;
		// 61234 ms reads as 01:01:23.
		Board.levelTimes[1] = 61234;
		Play.choose(4);
		assertEquals(14, Play.menu(13).getItemCount());
		assertEquals("Punkte: -", text(0));
		assertEquals("1. Erste Schritte\n-", text(2));
		assertEquals("2. Der Korridor\n01:01:23", text(3));
		Play.key(Play.RIGHT_SOFT);
		Play.menu(0);
	}

	@Test
	public void e_newGameAsksFirstWhileAGameIsKept() {
		AppMain.keepState = true;
		Play.choose(0);
		Play.menu(6);
		Play.key(Play.LEFT_SOFT);
		Play.board(3);
		assertEquals(0, Board.level);
	}

	@Test
	public void f_levelListsLockByModeAndScrollToTheFocus() {
		Board.mode = 1;
		Board.unlockedLevels = 2;
		// Menu.create builds the list from Board.mode and unlockedLevels at creation, so each mode
		// is checked with its own fresh list.
		Menu levels = Menu.create(73);
		assertTrue(levels.getItem(1).enabled);
		assertFalse(levels.getItem(2).enabled);
		Board.mode = 2;
		Board.unlockedLevels = 0;
		levels = Menu.create(73);
		assertTrue(levels.getItem(0).enabled);
		assertFalse(levels.getItem(1).enabled);
		// Removing the selected item 11 moves selection back to 10, and selecting 0 returns
		// scrollOffset to 0.
		levels.select(11);
		assertTrue(levels.scrollOffset > 0);
		levels.removeItem(11);
		assertEquals(10, levels.selection);
		levels.select(0);
		assertEquals(0, levels.scrollOffset);
	}
}
