/*
 * Drives the game through its screens with keys and checks Board's static state after each step.
 * Tests run in name order, and each starts where the one before left the game, so renaming or
 * reordering them changes what they see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
	/** Course 0: S at (1,1), a coin at (3,1), the checkpoint at (5,1), a hazard below (6,1), the exit at (9,1). */
	@Test
	public void a_newGamePlaysLevelOneToItsExit() {
		Play.toMainMenu(0);
		Play.choose(0);
		Play.board(3);
		Play.key(Canvas.FIRE);
		Play.board(1);
		Play.keys(Canvas.RIGHT, 5);
		Play.key(Canvas.DOWN);
		// The step onto the hazard counts one death and, with repeat on, returns the player to the
		// checkpoint at x 5.
		Play.waitFor("the checkpoint after the hazard", () -> Board.checkpoint[0] == 5 && Board.totalDeaths == 1);
		Play.keys(Canvas.RIGHT, 4);
		Play.board(5);
		assertEquals(0, Board.result);
		assertEquals(1, Board.unlockedLevels);
		// 200 is two coins at 100 each, and winning level 0 in story mode sets unlockedLevels to
		// 1.
		assertEquals(200, Board.totalScore);
		assertTrue(Board.levelTimes[0] > 0);
		Play.key(Canvas.FIRE);
		Play.board(2);
		assertEquals(1, Board.level);
	}

	/** Course 1: a hazard at (2,7) down, right and down from S. */
	@Test
	public void b_aHazardWithRepeatOffFailsAndTheRetryStartsFresh() {
		Board.repeat = false;
		Play.key(Canvas.FIRE);
		Play.board(1);
		Play.keys(Canvas.DOWN, 4);
		Play.keys(Canvas.RIGHT, 2);
		Play.keys(Canvas.DOWN, 2);
		Play.key(Canvas.LEFT);
		Play.board(5);
		// With repeat off the hazard ends the level as failed, and a failure unlocks nothing.
		assertEquals(1, Board.result);
		assertEquals(1, Board.unlockedLevels);
		Play.key(Canvas.FIRE);
		Play.playLevel(2);
		assertEquals(0, Board.result);
		Board.repeat = true;
	}

	@Test
	public void c_continueReturnsToTheLevelAfterLeavingAndAfterAPause() throws Exception {
		Play.key(Canvas.FIRE);
		Play.board(2);
		Play.key(Canvas.FIRE);
		Play.board(1);
		Play.key(Play.RIGHT_SOFT);
		Play.menu(0);
		Play.choose(0);
		Play.board(1);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Play.menu(0);
		Play.choose(0);
		Play.board(1);
		Play.walkToExit();
		// 3 shows that level 2 was won in story mode after both returns to the level.
		assertEquals(3, Board.unlockedLevels);
	}

	@Test
	public void d_bonusIntroThenTheEndingAfterTheTwelfthLevelOpensEveryLevel() {
		Board.unlockedLevels = 4;
		Play.key(Canvas.FIRE);
		Play.playLevel(6);
		Board.unlockedLevels = 11;
		Play.key(Canvas.FIRE);
		Play.playLevel(2);
		Play.key(Canvas.FIRE);
		Play.board(7);
		assertEquals(12, Board.level);
		Play.key(Canvas.FIRE);
		Play.menu(2);
		// FIRE on the ending sets allUnlocked before the menu appears.
		assertTrue(Board.allUnlocked);
	}

	@Test
	public void e_selectLevelReturnsToItsListAndTimeTrialKeepsTheBestTime() {
		Play.choose(1);
		Play.menu(0);
		Play.choose(1);
		Play.menu(12);
		Play.choose(2);
		Play.playLevel(2);
		Play.key(Canvas.FIRE);
		Play.menu(12);
		assertEquals(1, Board.mode);
		// A best time of 1 ms cannot be beaten, so it must survive; 1000000 ms is beaten by any
		// run, so it must be replaced.
		Board.levelTimes[2] = 1;
		Board.levelTimes[3] = 1000000;
		Play.key(Play.RIGHT_SOFT);
		Play.menu(2);
		Play.choose(2);
		Play.menu(0);
		Play.choose(2);
		Play.menu(12);
		for (int level = 2; level < 4; level++) {
			Play.choose(level);
			Play.playLevel(3);
			Play.key(Canvas.FIRE);
			Play.menu(12);
		}
		assertEquals(1, Board.levelTimes[2]);
		assertTrue(Board.levelTimes[3] < 1000000);
		assertEquals(2, Board.mode);
	}

	@Test
	public void f_theRecordKeepsProgressAndTheGame() {
		Board.state = 1;
		Board.level = 4;
		Board.checkpoint[0] = 3;
		Board.save();
		assertTrue(AppMain.keepState);
		Board.level = 0;
		Board.unlockedLevels = 0;
		Board.checkpoint[0] = -1;
		Board.loadGame();
		assertEquals(4, Board.level);
		assertEquals(3, Board.checkpoint[0]);
		// 12 was written by the save above, from the progress the earlier tests reached.
		assertEquals(12, Board.unlockedLevels);
		Board.clearLevel();
		Board.save();
		// After clearLevel nothing is kept, so the record drops the game.
		assertFalse(AppMain.keepState);
	}

	@Test
	public void g_splitTime() {
		Board.splitTime(61234);
		assertEquals(1, Board.timeParts[0]);
		assertEquals(1, Board.timeParts[1]);
		assertEquals(23, Board.timeParts[2]);
	}
}
