package unnamed;

/**
 * The one actor of the map (RolePlayingCanvas.target) that the hero's collision boxes let through.
 */
public final class Target extends MapSprite {

	public Target(AnimSprite animator, int x, int y) {
		// Adds no state of its own; position and animation are left to MapSprite.
		super(animator, x, y);
	}
}
