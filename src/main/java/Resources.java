/*
 * Loads numbered resources from "/r/<id>" on first use and caches each result by id until unload.
 * read turns the bytes into an Image for PNG data, a Font for ids 38 and 39, the language table
 * for 50, the string table for 51 and the course maps for 41. Every other id stays raw bytes.
 * Strings come from table 51, in the column of the language set when that table was read.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {
	public static String[][] languages;
	public static String[][] entries;
	private static final Hashtable loaded = new Hashtable();
	private static int language = 0;
	/** The font of the current language: AppMain loads it (38, or 39 for Spanish) whenever the language is set. */
	private static Font font;

	public static Object load(int id) {
		Integer key = new Integer(id);
		Object res = loaded.get(key);
		if (res == null) {
			res = read(id);
			loaded.put(key, res);
		}
		// Any Font returned, cached or new, becomes the current font, so loading 38 or 39 for any
		// reason, getFontMetric included, switches it.
		if (res instanceof Font) {
			font = (Font) res;
		}
		return res;
	}

	public static void unload(int id) {
		loaded.remove(new Integer(id));
	}

	private static Object read(int id) {
		byte[] data;
		try {
			InputStream in = Resources.class.getResourceAsStream("/r/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			data = out.toByteArray();
		} catch (Exception e) {
			// A missing or unreadable resource fails with a RuntimeException naming the id.
			throw new RuntimeException("resource " + id + ": " + e);
		}
		// Bytes 1 to 3 spelling PNG, as in the PNG file signature, mark an image.
		if (data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return Image.createImage(data, 0, data.length);
		}
		if (id != 38 && id != 39 && id != 41 && id != 50 && id != 51) {
			return data;
		}
		String[] lines;
		try {
			lines = split(new String(data, "UTF-8"), '\n');
		} catch (Exception e) {
			throw new RuntimeException("resource " + id + ": " + e);
		}
		if (id == 38 || id == 39) {
			String[] f = split(lines[0], ' ');
			return Font.getFont(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		}
		if (id == 50) {
			// languages must already be sized before 50 is read; one row is filled per line.
			for (int i = 0; i < languages.length; i++) {
				languages[i] = split(lines[i], '|');
			}
			return languages;
		}
		if (id == 51) {
			String[] table = new String[lines.length];
			for (int i = 0; i < lines.length; i++) {
				String[] row = split(lines[i], '|');
				// A row with no column for the language falls back to column 0. Because the table
				// is cached, a later setLanguage takes effect only after 51 is unloaded and read
				// again.
				table[i] = row.length > language ? row[language] : row[0];
			}
			return table;
		}
		// The course pack: maps of rows, a blank line between two maps.
		Vector maps = new Vector();
		Vector rows = new Vector();
		// Running up to lines.length flushes the last map even without a trailing blank line, and
		// runs of blank lines add no empty maps.
		for (int i = 0; i <= lines.length; i++) {
			if (i < lines.length && lines[i].length() > 0) {
				rows.addElement(lines[i]);
			} else if (!rows.isEmpty()) {
				String[] map = new String[rows.size()];
				rows.copyInto(map);
				maps.addElement(map);
				rows.removeAllElements();
			}
		}
		entries = new String[maps.size()][];
		maps.copyInto(entries);
		return entries;
	}

	public static String[] split(String s, char c) {
		Vector parts = new Vector();
		int from = 0;
		// Every separator splits, so "a,,b" gives "a", "" and "b", and an empty string gives one
		// empty part.
		for (int at; (at = s.indexOf(c, from)) >= 0; from = at + 1) {
			parts.addElement(s.substring(from, at));
		}
		parts.addElement(s.substring(from));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	public static void setLanguage(int index) {
		language = index;
	}

	public static String getString(int id) {
		return ((String[]) load(51))[id];
	}

	/** Puts args[n] in the place of each {n} in string id. */
	public static String formatString(int id, String[] args) {
		String s = getString(id);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only single digits are placeholders: "Level {1}" with args {"a", "7"} gives "Level
			// 7", and a "{" not closed two places later stays as text.
			if (c == '{' && i + 2 < s.length() && s.charAt(i + 2) == '}') {
				out.append(args[s.charAt(i + 1) - '0']);
				i += 2;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** k 1: the height of the font of layout index fontIndex (0: font 38, 1: font 39); k 3: its height below the baseline. */
	public static int getFontMetric(int fontIndex, int k) {
		Font f = (Font) load(fontIndex == 0 ? 38 : 39);
		return k == 1 ? f.getHeight() : f.getHeight() - f.getBaselinePosition();
	}

	/** The font of the current language in the given style. */
	public static Font getFont(int style) {
		Font f = font == null ? Font.getDefaultFont() : font;
		return Font.getFont(f.getFace(), style, f.getSize());
	}

	public static void draw(int imageId, int x, int y, Graphics g) {
		g.drawImage((Image) load(imageId), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
