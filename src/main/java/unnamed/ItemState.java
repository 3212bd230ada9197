package unnamed;

import java.util.Vector;

/**
 * One frame of an AnimSprite: a frame set drawn at an offset for a number of ticks, with a tag
 * (owner, a frame script), collision boxes (buffs) and event areas (debuffs).
 */
public final class ItemState {

	/**
	 * Index into frameSets. getSprite throws if it is out of range.
	 */
	private final short frameSetIndex;
	/** Offset of the frame from the sprite point. */
	public int offsetX;
	public int offsetY;
	/**
	 * Ticks this frame is shown, fixed for the life of the state.
	 */
	public final long duration;
	public Object owner;
	/**
	 * The array is shared with every copy, not cloned.
	 */
	private final LayeredSprite[] frameSets;
	private final Vector buffs = new Vector();
	private final Vector debuffs = new Vector();

	public ItemState(short frameSetIndex, int x, int y, long duration, Object tag, LayeredSprite[] frameSets) {
		this.frameSetIndex = frameSetIndex;
		this.offsetX = x;
		this.offsetY = y;
		this.duration = duration;
		this.owner = tag;
		this.frameSets = frameSets;
	}

	public final void addBuff(Effect box) {
		buffs.addElement(box);
	}

	public final void addDebuff(Effect area) {
		debuffs.addElement(area);
	}

	public final int getBuffCount() {
		return buffs.size();
	}

	public final Effect getBuff(int i) {
		return (Effect) buffs.elementAt(i);
	}

	public final int getDebuffCount() {
		return debuffs.size();
	}

	public final Effect getDebuff(int i) {
		return (Effect) debuffs.elementAt(i);
	}

	public final LayeredSprite getSprite() {
		return frameSets[frameSetIndex];
	}

	/** The frame set, as the shape that hit tests use. */
	public final LayeredSprite getHitShape() {
		return getSprite();
	}

	/** A copy with its own tag and box lists; the boxes themselves are shared. */
	public final ItemState copy() {
		// Offsets are copied at their current values. owner and frameSets are shared references.
		ItemState c = new ItemState(frameSetIndex, offsetX, offsetY, duration, owner, frameSets);
		for (int i = 0; i < buffs.size(); i++) {
			// Boxes are added, not cloned, so editing one box changes it in both states.
			c.buffs.addElement(buffs.elementAt(i));
		}
		for (int i = 0; i < debuffs.size(); i++) {
			c.debuffs.addElement(debuffs.elementAt(i));
		}
		return c;
	}
}
