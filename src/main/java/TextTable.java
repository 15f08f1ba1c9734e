import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/*
 * Key to text table read from a UTF-8 resource of "KEY=value" lines. Blank lines, lines starting
 * with '#' and "[SECTION]" headers are skipped; a line without '=' continues the previous value
 * on a new text line ('&'). A missing file leaves the table as it was.
 */
public final class TextTable {

	/** String keys to String texts. */
	public static Hashtable entries = new Hashtable();

	private TextTable() {
	}

	/** Adds the entries of the resource at path (a full path such as "/bin/text.txt"). */
	public static void load(String path) {
		InputStream in = null;
		try {
			in = TextTable.class.getResourceAsStream(path);
			if (in == null) {
				return;
			}
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			String lastKey = null;
			int c;
			boolean end = false;
			while (!end) {
				c = reader.read();
				if (c == -1) {
					end = true;
				} else if (c != '\n') {
					if (c != '\r' && c != 0xFEFF) {
						line.append((char) c);
					}
					continue;
				}
				lastKey = addLine(line.toString().trim(), lastKey);
				line.setLength(0);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Stores one line; returns the key later continuation lines belong to. */
	private static String addLine(String s, String lastKey) {
		if (s.length() == 0 || s.charAt(0) == '#') {
			return lastKey;
		}
		if (s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']') {
			return null;
		}
		int eq = s.indexOf('=');
		if (eq < 0) {
			if (lastKey != null) {
				entries.put(lastKey, (String) entries.get(lastKey) + "&" + s);
			}
			return lastKey;
		}
		String key = s.substring(0, eq).trim();
		if (key.length() == 0) {
			return lastKey;
		}
		entries.put(key, s.substring(eq + 1).trim());
		return key;
	}
}
