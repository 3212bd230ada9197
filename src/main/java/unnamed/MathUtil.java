package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text, number, random and byte helpers.
 */
public final class MathUtil {

	private static final Random random = new Random();

	/**
	 * Splits at every occurrence of delim and keeps empty pieces: n delimiters give n + 1 pieces,
	 * so "" gives one empty piece.
	 */
	public static String[] split(String s, String delim) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(delim, start)) != -1) {
			parts.addElement(s.substring(start, at));
			start = at + delim.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Breaks text into lines at '\n' and wherever the next character would pass maxWidth. An empty
	 * paragraph gives an empty line.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		int start = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
				continue;
			}
			int cw = font.charWidth(c);
			// The first character of a line is always placed, even when it alone is wider than
			// maxWidth.
			if (width + cw > maxWidth && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				width = 0;
			}
			width += cw;
		}
		// The last piece is added even when empty, so text ending in '\n' ends with an empty line.
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Replaces every occurrence of from. */
	public static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int at;
		while ((at = s.indexOf(from, start)) != -1) {
			sb.append(s.substring(start, at)).append(to);
			start = at + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/** Random int from min to max, both included. */
	public static int randomInt(int min, int max) {
		// The shift clears the sign bit so the remainder is never negative. For 100..300 the range
		// is 201, giving 100 + 0..200. max must not be below min.
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	/** True with probability n / outOf. */
	public static boolean chance(int n, int outOf) {
		// n of 0 or less is never true; n of outOf or more is always true.
		return randomInt(1, outOf) <= n;
	}

	/** Decimal digits of n; 0 has one. */
	public static int digitCount(long n) {
		int digits = 1;
		// The first digit is counted before the loop: 1234 gives 123, 12, 1, so 4 digits.
		for (n = Math.abs(n) / 10; n > 0; n /= 10) {
			digits++;
		}
		return digits;
	}

	/** Whether the ranges [a, a + aLen) and [b, b + bLen) overlap. */
	public static boolean overlaps(int a, int aLen, int b, int bLen) {
		return a < b + bLen && b < a + aLen;
	}

	public static DataInputStream bytesToStream(byte[] data, int offset, int length) {
		return new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

	/** Reads the stream to its end and closes it; a missing resource (null) is an IOException. */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("resource not found");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed also when reading fails.
			in.close();
		}
	}
}
