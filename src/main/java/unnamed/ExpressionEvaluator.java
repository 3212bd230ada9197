package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Integer expressions over named variables: "name=expr" assigns and returns the value; otherwise
 * the expression's value is returned. Supports + - * /, parentheses, unary minus, decimal
 * literals and names of letters, digits, '.' and '_' (e.g. screen.width, event808). Unset names
 * read 0. A malformed expression throws IllegalArgumentException.
 */
public final class ExpressionEvaluator {

	/**
	 * Values are stored as Long. Variables persist across calls on the same instance.
	 */
	private final Hashtable variables = new Hashtable();
	/**
	 * text and pos hold per-call state, so one instance must not run two evaluations at once or
	 * re-enter evaluate.
	 */
	private String text;
	private int pos;

	public long evaluate(String expr) {
		text = expr;
		pos = 0;
		long value;
		int mark = pos;
		String name = readName();
		skipSpaces();
		// Only a name directly before '=' assigns. For example, "x = 3+4*2" stores 11 and returns
		// it.
		if (name != null && pos < text.length() && text.charAt(pos) == '=') {
			pos++;
			value = parseSum();
			variables.put(name, new Long(value));
		} else {
			// There is no '=' after a leading name, so rewind and parse the whole text. In "a+1",
			// a is read again as an operand.
			pos = mark;
			value = parseSum();
		}
		skipSpaces();
		// Leftover input makes the expression malformed, e.g. "3abc" or a tab, since only spaces
		// are skipped.
		if (pos != text.length()) {
			throw new IllegalArgumentException("bad expression: " + expr);
		}
		return value;
	}

	/**
	 * The key order follows the Hashtable and is unspecified.
	 */
	public String[] keys() {
		String[] keys = new String[variables.size()];
		Enumeration e = variables.keys();
		for (int i = 0; i < keys.length; i++) {
			keys[i] = (String) e.nextElement();
		}
		return keys;
	}

	private long parseSum() {
		long value = parseProduct();
		while (true) {
			char op = peek();
			if (op != '+' && op != '-') {
				return value;
			}
			pos++;
			long right = parseProduct();
			// Long arithmetic wraps silently on overflow.
			value = op == '+' ? value + right : value - right;
		}
	}

	private long parseProduct() {
		long value = parseUnary();
		while (true) {
			char op = peek();
			if (op != '*' && op != '/') {
				return value;
			}
			pos++;
			long right = parseUnary();
			// Long division truncates toward zero, so 7/2 is 3 and -7/2 is -3. Dividing by zero
			// throws ArithmeticException.
			value = op == '*' ? value * right : value / right;
		}
	}

	private long parseUnary() {
		char c = peek();
		if (c == '-' || c == '+') {
			pos++;
			long value = parseUnary();
			// The recursion allows chains, so "--3" evaluates to 3.
			return c == '-' ? -value : value;
		}
		if (c == '(') {
			pos++;
			long value = parseSum();
			if (peek() != ')') {
				throw new IllegalArgumentException("missing ) in " + text);
			}
			pos++;
			return value;
		}
		if (c >= '0' && c <= '9') {
			int start = pos;
			while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
				pos++;
			}
			// A literal too large for a long throws NumberFormatException, which is an
			// IllegalArgumentException.
			return Long.parseLong(text.substring(start, pos));
		}
		String name = readName();
		if (name == null) {
			throw new IllegalArgumentException("bad expression: " + text);
		}
		Long value = (Long) variables.get(name);
		return value == null ? 0 : value.longValue();
	}

	/** The next non-space character, or 0 at the end. */
	private char peek() {
		skipSpaces();
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private void skipSpaces() {
		while (pos < text.length() && text.charAt(pos) == ' ') {
			pos++;
		}
	}

	/** Reads a name at the current position, or returns null if none starts there. */
	private String readName() {
		skipSpaces();
		int start = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			boolean letter = c == '_' || c == '.' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c > 127;
			// A digit may only follow the first character, so "2x" does not start a name.
			if (!letter && !(pos > start && c >= '0' && c <= '9')) {
				break;
			}
			pos++;
		}
		return pos > start ? text.substring(start, pos) : null;
	}
}
