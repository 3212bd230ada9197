package unnamed;

/**
 * Random durations for the hero's animations.
 */
public final class RandomSource {

	private static RandomSource instance;

	/**
	 * Created on the first call and shared after that.
	 */
	public static RandomSource getInstance() {
		if (instance == null) {
			instance = new RandomSource();
		}
		return instance;
	}

	/** A duration from 100 to 300 milliseconds. */
	public int next() {
		// Both ends are included.
		return MathUtil.randomInt(100, 300);
	}
}
