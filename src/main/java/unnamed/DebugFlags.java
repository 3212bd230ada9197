package unnamed;

/**
 * Debug switches; off in the game.
 */
public final class DebugFlags {

	/**
	 * Not final, so it can change while running; DebugLog reads it on every call.
	 */
	public static boolean enabled = false;
}
