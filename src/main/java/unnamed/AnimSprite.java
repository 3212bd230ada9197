package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A named animation sequence: frames shown for their duration in ticks, played playCount times (-1
 * for ever). At the end of each cycle the listener hears onAnimationLoop; when the count is used up
 * the last frame is held, the sprite is finished and the listener hears onAnimationEnd.
 */
public final class AnimSprite {

	public final String name;
	private final Object tag;
	public ItemState[] states;
	private final LayeredSprite[] frameSets;
	public Animatable listener;
	private int playCount;
	private int playsLeft;
	/**
	 * Index into states; setFrame takes it as given.
	 */
	private int frame;
	/** Progress in the current frame, in hundredths of a tick. */
	private int ticks;
	/** Speed in percent: 100 advances one tick per nextFrame. */
	private int rate = 100;
	private boolean playing;
	private boolean finished;

	public AnimSprite(ItemState[] states, String name, Object tag, int playCount, short frame,
			LayeredSprite[] frameSets, Animatable listener) {
		this.states = states;
		this.name = name;
		this.tag = tag;
		this.playCount = playCount;
		this.playsLeft = playCount;
		this.frame = frame;
		this.frameSets = frameSets;
		this.listener = listener;
		this.playing = true;
	}

	/** A copy with its own frames and playback state, starting at frame 0. */
	public static AnimSprite copyOf(AnimSprite a) {
		if (a == null) {
			return null;
		}
		ItemState[] copies = new ItemState[a.states.length];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = a.states[i].copy();
		}
		// The tag, frame sets and listener are the same objects as in the source; only the states
		// array is new.
		return new AnimSprite(copies, a.name, a.tag, a.playCount, (short) 0, a.frameSets, a.listener);
	}

	/** Same name, play count and frames (frame set, offset and duration). */
	public static boolean sameAs(AnimSprite a, AnimSprite b) {
		// Tag and frame sets are not compared.
		if (!a.name.equals(b.name) || a.playCount != b.playCount || a.states.length != b.states.length) {
			return false;
		}
		for (int i = 0; i < a.states.length; i++) {
			ItemState s = a.states[i];
			ItemState t = b.states[i];
			if (!s.getSprite().equals(t.getSprite()) || s.offsetX != t.offsetX || s.offsetY != t.offsetY
					|| s.duration != t.duration) {
				return false;
			}
		}
		return true;
	}

	public final ItemState currentFrame() {
		return states.length == 0 ? null : states[frame];
	}

	public final void setFrame(int index) {
		frame = index;
		ticks = 0;
	}

	/** Back to frame 0 with the full play count, playing. */
	public final void reset() {
		frame = 0;
		ticks = 0;
		playsLeft = playCount;
		finished = false;
		playing = true;
	}

	public final void start() {
		playing = true;
	}

	public final void stop() {
		playing = false;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setPlayCount(int count) {
		playCount = count;
		playsLeft = count;
		finished = false;
	}

	public final void setRate(int percent) {
		rate = percent;
	}

	/** Advances one tick at the rate's speed. */
	public final void nextFrame() {
		if (!playing || states.length == 0) {
			return;
		}
		ticks += rate;
		// Example: duration 3 at rate 100 moves on at the third call, at rate 50 at the sixth.
		// Progress beyond the threshold is dropped when ticks is reset.
		if (ticks < states[frame].duration * 100) {
			return;
		}
		ticks = 0;
		if (frame + 1 < states.length) {
			frame++;
			return;
		}
		// A count of -1 is never decremented, so it loops for ever. A count of 0 also stops after
		// the first cycle, like 1.
		if (playsLeft > 0) {
			playsLeft--;
		}
		Animatable l = listener;
		if (playsLeft == 0) {
			playing = false;
			finished = true;
			if (l != null) {
				// On the last cycle onAnimationLoop comes first, then onAnimationEnd, and the last
				// frame stays current.
				l.onAnimationLoop(this);
				l.onAnimationEnd(this);
			}
		} else {
			frame = 0;
			if (l != null) {
				l.onAnimationLoop(this);
			}
		}
	}

	/** Draws the current frame at (x, y) plus its offset, inside the clip rectangle. */
	public final void paint(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW, int clipH,
			Attackable hook) {
		ItemState cur = currentFrame();
		if (cur != null) {
			cur.getSprite().paint(g, images, x + cur.offsetX, y + cur.offsetY, clipX, clipY, clipW, clipH, null,
					hook);
		}
	}
}
