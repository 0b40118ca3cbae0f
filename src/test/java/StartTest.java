import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartChoosesLanguageAndReachesMainMenu() throws Exception {
		Menu main = Play.toMainMenu(4);
		assertEquals(4, AppManager.loadRecord("L")[0]);
		assertEquals("Nueva partida", Resources.getString(1));
		assertEquals(8, main.getItemCount());
	}
}
