package unnamed;

/**
 * An actor that walks on a map layer: it moves by a direction (1 up, 2 down, 4 left, 8 right) and a
 * speed, is stopped by walls and by the collision boxes of other actors, can slide around a corner,
 * and fires the event areas it enters. spriteX and spriteY mirror the position, since subclasses
 * use posX and posY for their own data.
 */
public class MapSprite extends Actor {

	public int spriteX;
	public int spriteY;

	public MapSprite(AnimSprite animator, int x, int y) {
		super(animator, x, y);
		spriteX = x;
		spriteY = y;
	}

	public void setX(int x) {
		super.setX(x);
		// Copied from posX rather than x, so it holds whatever super.setX stored.
		spriteX = posX;
	}

	public void setY(int y) {
		super.setY(y);
		// Copied from posY rather than y, so it holds whatever super.setY stored.
		spriteY = posY;
	}

	/**
	 * Moves speed pixels in the direction. When blocked, it slides sideways towards the nearest free
	 * spot within detourA pixels to the left or up, or detourB pixels to the right or down. After a
	 * move the event areas are tested. A silent move runs no collision or event script.
	 */
	public boolean collideWith(TileLayer layer, int direction, int speed, int detourA, int detourB,
			boolean skipTiles, boolean skipActors, boolean silent) {
		// Only the direct move and the final event test get the hook; the sideways probes below
		// always pass null, so probing a spot runs no script.
		Combatant hook = silent ? null : onHit;
		int dx = direction == 4 ? -speed : direction == 8 ? speed : 0;
		int dy = direction == 1 ? -speed : direction == 2 ? speed : 0;
		int x = posX;
		int y = posY;
		boolean moved = tryMove(layer, x + dx, y + dy, skipTiles, skipActors, hook);
		// Sideways is along y for a horizontal move, along x for a vertical one.
		int sideX = dx == 0 ? 1 : 0;
		int sideY = dx == 0 ? 0 : 1;
		// A distance d tries left or up first, and right or down only if that failed.
		for (int d = 1; !moved && d <= Math.max(detourA, detourB); d++) {
			int side = 0;
			if (d <= detourA && tryMove(layer, x + dx - sideX * d, y + dy - sideY * d, skipTiles, skipActors, null)) {
				side = -1;
			} else if (d <= detourB && tryMove(layer, x + dx + sideX * d, y + dy + sideY * d, skipTiles, skipActors, null)) {
				side = 1;
			}
			if (side != 0) {
				// The free spot was found; this move only steps sideways towards it.
				int step = side * Math.min(speed, d);
				moved = tryMove(layer, x + sideX * step, y + sideY * step, skipTiles, skipActors, null);
				if (!moved) {
					setX(x);
					setY(y);
				}
				break;
			}
		}
		if (moved) {
			checkCollisions(layer, true, skipTiles, skipActors, hook);
		}
		return moved;
	}

	/** Puts the sprite at (x, y) if nothing blocks it there, else leaves it where it was. */
	private boolean tryMove(TileLayer layer, int x, int y, boolean skipTiles, boolean skipActors, Combatant hook) {
		int oldX = posX;
		int oldY = posY;
		setX(x);
		setY(y);
		// A position the setters left unchanged counts as blocked, so a zero-speed move neither
		// slides nor fires events.
		if (posX == oldX && posY == oldY || checkCollisions(layer, false, skipTiles, skipActors, hook)) {
			setX(oldX);
			setY(oldY);
			return false;
		}
		return true;
	}
}
