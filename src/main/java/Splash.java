/*
 * A full-screen panel of one colour with an optional centred image or text, shown as a timed or
 * loading screen that ignores keys. After setDuration, update posts nextAction once the time has
 * passed and clears endTime, so it posts at most once per setDuration; endTime 0 means no timer.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Splash extends Screen {
	/** Posted once when the duration has passed; -1: none. */
	public int nextAction = -1;
	private final int color;
	private final int imageId;
	private final Item text;
	private long endTime = 0;

	private Splash(int color, int imageId, Item text) {
		this.color = color;
		this.imageId = imageId;
		this.text = text;
	}

	/** The loading screen, with string textId if it is not -1. */
	public static Splash create(int textId) {
		return createText(textId, 0);
	}

	public static Splash createText(int textId, int bgColor) {
		return new Splash(bgColor, -1, textId < 0 ? null : new Item(Resources.getString(textId), Font.STYLE_BOLD));
	}

	/** imageId -1: the colour only. */
	public static Splash createImage(int imageId, int bgColor) {
		return new Splash(bgColor, imageId, null);
	}

	public void setDuration(int ms) {
		endTime = System.currentTimeMillis() + ms;
	}

	public void update() {
		if (endTime > 0 && System.currentTimeMillis() >= endTime) {
			endTime = 0;
			if (nextAction >= 0) {
				AppManager.postAction(nextAction, this);
			}
		}
	}

	public void keyPressed(int keyCode, int gameAction) {}

	public void paint(Graphics g) {
		g.setColor(color);
		g.fillRect(0, 0, 176, 220);
		if (imageId >= 0) {
			g.drawImage((Image) Resources.load(imageId), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (text != null) {
			// The text takes the inverse of the background colour, so black 0x000000 gives white
			// 0xFFFFFF.
			g.setColor(~color & 0xFFFFFF);
			text.paint(g, 88, 110 - text.getHeight() / 2, 2);
		}
	}
}
