/*
 * Shows a titled, scrolling list of MenuItems with two soft-key commands, built by create from one
 * line of the menu file. Keys move the selection or trigger the focused item or a command. Either
 * posts an action to AppManager's queue or replaces the screen with another menu from create.
 * update eases scrollOffset toward the offset that keeps the focused item in view, and paint
 * leaves the background to AppMain.drawMenu once listener is set, otherwise drawing its own
 * highlight box.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu extends Screen {
	/** Set by AppMain once start-up has loaded; from then on it draws under every menu. */
	public static AppMain listener = null;
	public int selection = 0;
	public int scrollOffset = 0;
	public int type = 0;
	private Item title = null;
	private final Vector items = new Vector();
	private final String[] labels = {null, null};
	private final int[] commandActions = {-1, -1};
	private final int[] commandTargets = {-1, -1};
	/** 7 title offset, 11 gap under the title, 13 view height, 14 gap between items. */
	private final int[] margins = new int[15];
	private boolean animated = true;

	public Menu() {
		margins[7] = 4;
		margins[11] = 7;
		margins[13] = 140;
		margins[14] = 4;
	}

	/**
	 * Builds menu id from the menu file (52), a line a menu:
	 * "id type titleId;left command;right command;item;item..." where a command or an item is
	 * "textId ref" and ref is "a N" (posts action N), "m N" (opens menu N) or "-" (nothing).
	 */
	public static Menu create(int id) {
		String[] lines = Resources.split(new String((byte[]) Resources.load(52)), '\n');
		Menu m = new Menu();
		for (int i = 0; i < lines.length; i++) {
			// Matching the id with its space keeps menu 1 from taking a line for menu 12. If
			// several lines match, later ones overwrite the type, title and commands and add their
			// items; if none match, the menu stays empty.
			if (!lines[i].startsWith(id + " ")) {
				continue;
			}
			String[] parts = Resources.split(lines[i], ';');
			String[] head = Resources.split(parts[0], ' ');
			m.type = Integer.parseInt(head[1]);
			if (!head[2].equals("-1")) {
				m.setTitle(Resources.getString(Integer.parseInt(head[2])), -1);
			}
			for (int p = 1; p < parts.length; p++) {
				String[] f = Resources.split(parts[p], ' ');
				// For example "3 0 10;5 a 4;-1 -;7 m 2" gives type 0, title string 10, a left
				// command showing string 5 that posts 4, a blank right command that does nothing,
				// and one item showing string 7 that opens menu 2.
				String text = f[0].equals("-1") ? "" : Resources.getString(Integer.parseInt(f[0]));
				int action = f[1].equals("a") ? Integer.parseInt(f[2]) : -1;
				int target = f[1].equals("m") ? Integer.parseInt(f[2]) : -1;
				if (p < 3) {
					m.setCommand(p - 1, text, action, target, true);
				} else {
					MenuItem mi = new MenuItem(text, action, m);
					mi.target = target;
					m.addItem(mi);
				}
			}
		}
		// AppMain.setupMenu runs even when no line matched.
		AppMain.setupMenu(m, m.type);
		return m;
	}

	/** style -1: the title style, bold. */
	public void setTitle(String text, int style) {
		title = new Item(text, style < 0 ? Font.STYLE_BOLD : style);
	}

	/**
	 * Slot 0 is the left soft key, 1 the right. When the command fires, action >= 0 is posted,
	 * action <= -2 posts -action, and target >= 0 opens that menu.
	 */
	public void setCommand(int slot, String label, int action, int target, boolean visible) {
		// A hidden command keeps its action and target, so its soft key still fires it.
		labels[slot] = visible ? label : null;
		commandActions[slot] = action;
		commandTargets[slot] = target;
	}

	public void setLabel(String label, int slot) {
		labels[slot] = label;
	}

	public MenuItem getItem(int index) {
		return (MenuItem) items.elementAt(index);
	}

	public int getItemCount() {
		return items.size();
	}

	public void addItem(MenuItem item) {
		items.addElement(item);
	}

	public void insertItem(MenuItem item, int index) {
		items.insertElementAt(item, index);
	}

	public void removeItem(int index) {
		items.removeElementAt(index);
		// The selection moves to the new last item, or to 0 when the list is empty.
		if (selection >= items.size()) {
			select(Math.max(0, items.size() - 1));
		}
	}

	public void select(int index) {
		selection = index;
		// Without animation the list jumps straight to the target offset; with it, update closes
		// the distance frame by frame.
		if (!animated) {
			scrollOffset = scrollTarget();
		}
	}

	public MenuItem getFocusedItem() {
		return items.isEmpty() ? null : getItem(selection);
	}

	public int getHeaderHeight() {
		return title == null ? 0 : title.getHeight();
	}

	/** The height of the list as shown: all of it, or the view's height when it is longer. */
	public int getContentHeight() {
		return Math.min(listHeight(items.size()), getViewHeight());
	}

	/** The height of the first count items with their gaps. */
	private int listHeight(int count) {
		int h = 0;
		for (int k = 0; k < count; k++) {
			// Each item counts with the gap after it, the last one included: heights 14 and 28
			// with gap 4 give 50.
			h += getItem(k).getHeight() + margins[14];
		}
		return h;
	}

	public int getViewHeight() {
		return margins[13];
	}

	public int getMargin(int k) {
		return margins[k];
	}

	public void setMargin(int k, int value) {
		margins[k] = value;
	}

	public void setAnimated(boolean value) {
		animated = value;
	}

	/** The scroll offset that shows the focused item whole, the nearest to the current one. */
	private int scrollTarget() {
		int top = listHeight(selection);
		int bottom = items.isEmpty() ? 0 : listHeight(selection + 1);
		// Worked: with view 140, items 18 high with their gaps, selection 8 and offset 0, top is
		// 144 and bottom 162, so the offset becomes 22, just enough to show the item's bottom. The
		// last step keeps the result between 0 and the list's height less the view.
		int target = Math.min(scrollOffset, top);
		target = Math.max(target, bottom - getViewHeight());
		return Math.max(0, Math.min(target, listHeight(items.size()) - getViewHeight()));
	}

	public void update() {
		int d = scrollTarget() - scrollOffset;
		// Moves half the distance each frame, and the whole distance once half would be 0: a gap
		// of 22 closes as 11, 5, 3, 1, 1, 1.
		scrollOffset += d / 2 != 0 ? d / 2 : d;
	}

	public void keyPressed(int keyCode, int gameAction) {
		if (keyCode == -7) {
			fire(1);
		} else if (keyCode == -6 || gameAction == Canvas.FIRE) {
			MenuItem mi = getFocusedItem();
			// An empty list or a disabled item does nothing. Otherwise the item's action wins over
			// its target, and an item with neither fires the left command.
			if (mi == null || !mi.enabled) {
				return;
			}
			if (mi.action >= 0) {
				AppManager.postAction(mi.action, mi);
			} else if (mi.target >= 0) {
				AppManager.setScreen(create(mi.target), false);
			} else {
				fire(0);
			}
		} else if (gameAction == Canvas.UP && selection > 0) {
			select(selection - 1);
		} else if (gameAction == Canvas.DOWN && selection < items.size() - 1) {
			select(selection + 1);
		}
	}

	private void fire(int slot) {
		int action = commandActions[slot];
		if (action >= 0) {
			AppManager.postAction(action, this);
		} else if (action <= -2) {
			AppManager.postAction(-action, this);
		}
		if (commandTargets[slot] >= 0) {
			AppManager.setScreen(create(commandTargets[slot]), false);
		}
	}

	public void paint(Graphics g) {
		if (listener != null) {
			AppMain.drawMenu(g, this, getContentHeight());
		}
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFFFFF);
		if (title != null) {
			title.paint(g, 88, margins[7], 2);
		}
		int boxWidth = 0;
		for (int k = 0; k < items.size(); k++) {
			boxWidth = Math.max(boxWidth, getItem(k).content.width);
		}
		// All items share one box, 10 px wider than the widest item and centred: a widest item of
		// 100 gives a box 110 wide at x 33.
		boxWidth = Math.min(176, boxWidth + 10);
		int left = 176 - boxWidth >> 1;
		int top = getHeaderHeight() + margins[11];
		g.setClip(0, top, 176, getViewHeight());
		int y = top - scrollOffset;
		for (int k = 0; k < items.size(); k++) {
			MenuItem mi = getItem(k);
			if (listener == null && k == selection) {
				g.setColor(0x1E2A42);
				g.fillRect(left, y - 2, boxWidth, mi.getHeight() + 4);
			}
			g.setColor(mi.enabled ? 0xFFFFFF : 0x8090A0);
			mi.content.paint(g, mi.alignment == 0 ? left + 5 : mi.alignment == 1 ? left + boxWidth - 5 : 88, y, mi.alignment);
			y += mi.getHeight() + margins[14];
		}
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFFFFF);
		g.setFont(Resources.getFont(Font.STYLE_BOLD));
		if (labels[0] != null) {
			g.drawString(labels[0], 2, 202, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (labels[1] != null) {
			g.drawString(labels[1], 174, 202, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
