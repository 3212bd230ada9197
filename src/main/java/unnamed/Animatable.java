package unnamed;

/**
 * Listener of an AnimSprite: onAnimationLoop at the end of every cycle, onAnimationEnd once the
 * play count is used up.
 */
public interface Animatable {

	/**
	 * On the last cycle this is called just before onAnimationEnd.
	 */
	void onAnimationLoop(AnimSprite sprite);

	void onAnimationEnd(AnimSprite sprite);
}
