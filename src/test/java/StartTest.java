/*
 * Checks first start, pause and resume, and exit in one emulator session, in name order. a_
 * launches the app with language 4, and b_ and c_ expect the main menu it leaves showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_firstStartSavesTheLanguageAndShowsTheMainMenuInIt() throws Exception {
		Menu main = Play.toMainMenu(4);
		// Record "L" stores the chosen language index in its first byte.
		assertEquals(4, AppManager.loadRecord("L")[0]);
		assertEquals("Nueva partida", main.getItem(0).content.text);
		assertEquals(8, main.getItemCount());
		assertEquals("Version 2", Resources.formatString(59, new String[] {"2"}));
	}

	@Test
	public void b_pauseAndResumeKeepTheMenu() throws Exception {
		Menu main = Play.menu(0);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(AppManager.getScreen());
		MIDletBridge.getMIDletAccess().startApp();
		// Resuming must restore the same Menu instance, not a rebuilt one.
		assertSame(main, AppManager.getScreen());
	}

	@Test
	public void c_exitSavesTheRecord() throws Exception {
		Play.choose(7);
		// loadRecord may throw before the record exists, so failures count as not yet saved while
		// polling.
		Play.waitFor("the record", () -> { try { return AppManager.loadRecord("G").length > 0; } catch (Exception e) { return false; } });
	}
}
