import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator inside the test JVM and hands keys to its canvas. */
final class Play {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	static void start() {
		if (AppManager.midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "AppManager"});
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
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

	/** keyCode, or a game action (Canvas.UP ...) when positive. */
	static void key(int code) {
		if (code > 0) {
			code = ((Canvas) Display.getDisplay(AppManager.midlet).getCurrent()).getKeyCode(code);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		try { Thread.sleep(60); } catch (InterruptedException e) {}
	}

	/** Focuses item index of the menu shown and chooses it. */
	static void choose(int index) {
		while (((Menu) AppManager.getScreen()).selection > 0) {
			key(Canvas.UP);
		}
		for (int i = 0; i < index; i++) {
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
	}

	/** From a first start: picks language, answers the sound prompt No, and waits for the main menu. */
	static Menu toMainMenu(int language) {
		start();
		waitFor("the language menu", () -> AppManager.getScreen() instanceof Menu);
		choose(language);
		menu(8);
		key(RIGHT_SOFT);
		waitFor("the main menu", () -> AppMain.instance.screenState == 2);
		return menu(0);
	}
}
