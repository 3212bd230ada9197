package unnamed;

/**
 * Trace output by channel, printed only while DebugFlags.enabled is set.
 */
public final class DebugLog {

	/**
	 * The message is still built by the caller when nothing is printed.
	 */
	public static void logText(int channel, String msg) {
		if (DebugFlags.enabled) {
			System.out.println("[" + channel + "] " + msg);
		}
	}

	public static void log(String msg) {
		if (DebugFlags.enabled) {
			System.out.println(msg);
		}
	}
}
