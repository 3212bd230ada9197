package unnamed;

import java.io.IOException;

/**
 * Line-based UTF-8 text resources. A leading byte order mark and the '\r' of line ends are
 * dropped, and blank lines give no entry, so line i is the i-th non-blank line.
 */
public final class FileUtil {

	public static String[] readLines(String path) throws IOException {
		// Class.getResourceAsStream resolves names relative to java/lang for String's class, so
		// paths need a leading '/'.
		String text = new String(MathUtil.readAllBytes(path.getClass().getResourceAsStream(path)), "UTF-8");
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		String[] raw = MathUtil.split(text, "\n");
		int count = 0;
		for (int i = 0; i < raw.length; i++) {
			if (raw[i].endsWith("\r")) {
				raw[i] = raw[i].substring(0, raw[i].length() - 1);
			}
			if (raw[i].trim().length() > 0) {
				// count never passes i, so compacting in place only overwrites entries already
				// read.
				raw[count++] = raw[i];
			}
		}
		String[] lines = new String[count];
		System.arraycopy(raw, 0, lines, 0, count);
		return lines;
	}

	public static String readLine(String path, int index) throws IOException {
		// Each call rereads the whole file. An index past the end throws
		// ArrayIndexOutOfBoundsException.
		return readLines(path)[index];
	}

	public static int countLines(String path) throws IOException {
		return readLines(path).length;
	}
}
