/*
 * AppManager's canvas passes paint and key events to the current screen, and its frame thread
 * calls update about every 40 ms.
 */
import javax.microedition.lcdui.Graphics;

/** A screen shown on the game's one canvas: it paints, takes keys and advances once a frame. */
public abstract class Screen {
	public abstract void paint(Graphics g);

	public abstract void keyPressed(int keyCode, int gameAction);

	public void update() {}
}
