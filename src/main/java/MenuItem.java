/*
 * One row of a Menu: its wrapped text, the action it posts or the menu it opens, and its alignment
 * and enabled flag, which Menu reads when drawing and choosing.
 */
import javax.microedition.lcdui.Font;

public final class MenuItem {
	public Item content;
	public final Menu menu;
	public final int action;
	/** The menu that choosing this item opens, -1: none. */
	public int target = -1;
	/** 0 left, 1 right, 2 centred. */
	public int alignment = 0;
	public boolean enabled = true;

	public MenuItem(String text, int action, Menu menu) {
		this.action = action;
		this.menu = menu;
		content = new Item(text, Font.STYLE_PLAIN);
	}

	public void setText(String text, int style) {
		content = new Item(text, style);
	}

	public int getHeight() {
		return content.getHeight();
	}
}
