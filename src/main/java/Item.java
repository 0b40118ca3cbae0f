/*
 * Wraps text once, when the Item is built, into lines no wider than 160 px in the current
 * language's font; after that it only measures and draws them. Each paragraph between "\n" breaks
 * is filled greedily: a word starts a new line when adding it, with its space, would pass the
 * width.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A block of text in a font style, wrapped to the menu width; "\n" breaks lines. */
public final class Item {
	private static final int WRAP_WIDTH = 160;
	public final String text;
	public final int style;
	/** The width of the widest line. */
	public int width = 0;
	private final Font font;
	private final String[] lines;

	public Item(String text, int style) {
		this.text = text;
		this.style = style;
		font = Resources.getFont(style);
		Vector out = new Vector();
		String[] paragraphs = Resources.split(text, '\n');
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = Resources.split(paragraphs[p], ' ');
			String line = words[0];
			for (int w = 1; w < words.length; w++) {
				// A single word wider than 160 px still gets a line of its own, unbroken, and an
				// empty paragraph gives an empty line.
				if (font.stringWidth(line + " " + words[w]) > WRAP_WIDTH) {
					out.addElement(line);
					line = words[w];
				} else {
					line += " " + words[w];
				}
			}
			out.addElement(line);
		}
		lines = new String[out.size()];
		out.copyInto(lines);
		// width is measured after wrapping, so it is the widest real line: at most 160 unless one
		// word is longer.
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, font.stringWidth(lines[i]));
		}
	}

	public int getHeight() {
		return lines.length * font.getHeight();
	}

	/** Draws the lines from y down: alignment 0 starts them at x, 1 ends them at x, 2 centres them on x. */
	public void paint(Graphics g, int x, int y, int alignment) {
		g.setFont(font);
		int anchor = Graphics.TOP | (alignment == 0 ? Graphics.LEFT : alignment == 1 ? Graphics.RIGHT : Graphics.HCENTER);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
		}
	}
}
