package unnamed;

/**
 * A rectangle with an action (a script or other data, may be null): a collision box or an event
 * area of a frame or a map layer.
 */
public final class Effect {

	/**
	 * The fields are mutable, and ItemState copies share their boxes, so an edit here reaches
	 * every copy that holds this box.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	public Object action;

	public Effect(int x, int y, int width, int height, Object action) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.action = action;
	}
}
