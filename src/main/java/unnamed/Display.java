package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's one full-screen canvas. It owns the frame loop and drives the current scene: a new
 * scene is loaded one step per frame (with its progress painted), then ticked once per frame. Keys
 * reach the scene as bit codes: fire 1, up 2, down 4, left 8, right 16, digits 32 &lt;&lt; n, star 32768,
 * pound 65536, left soft key 131072 and right soft key 262144.
 */
public final class Display extends Canvas implements Runnable {

	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font systemFont = Font.getDefaultFont();

	/** Frame period in milliseconds; frameDelay is added to it. */
	private static final int FRAME_TIME = 50;

	/** Sprite region transforms by the bit code of the .ant files: 1 mirror X, 2 mirror Y, 4/8/16 turns. */
	private static final int[][] TRANSFORMS = { { 0, 0 }, { 1, 2 }, { 0x0a, 2 }, { 2, 1 }, { 9, 1 }, { 3, 3 },
			{ 8, 3 }, { 4, 5 }, { 0x10, 6 }, { 5, 4 }, { 0x12, 4 }, { 6, 7 }, { 0x11, 7 } };

	/**
	 * Null until create; each create replaces it.
	 */
	private static Display instance;

	public int frameDelay;
	public boolean autoRepaint;
	public final int width;
	public final int height;
	public final int centerX;
	public final int centerY;

	private final MIDlet midlet;
	private final int leftSoftKey;
	private final int rightSoftKey;
	private volatile Thread thread;

	ProgressScene scene;
	private volatile ProgressScene nextScene;
	private volatile boolean loading;
	private int loadStep;
	private int loadTotal;
	/** Bit of the key held down; the scene gets it through onKeyHeld once per frame. */
	private int heldKey;

	private Display(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		// Halved by shift: width 240 gives 120, and 177 gives 88.
		this.centerX = width >> 1;
		this.centerY = height >> 1;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		setFullScreenMode(true);
	}

	public static Display create(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
		instance = new Display(midlet, width, height, leftSoftKey, rightSoftKey);
		return instance;
	}

	public static Display getInstance() {
		return instance;
	}

	/** The scene takes over at the next frame, after it has loaded. */
	public void setScene(ProgressScene scene) {
		// The last call before the next frame wins; an earlier queued scene is dropped.
		nextScene = scene;
	}

	public void init() {
		javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(this);
	}

	/** The app is running again: the frame loop restarts and the scene hears onPause. */
	public void resume() {
		startTimer();
		if (scene != null) {
			scene.onPause();
		}
	}

	/** The app is interrupted: the frame loop stops and the scene hears onResume. */
	public void pause() {
		stopTimer();
		if (scene != null) {
			scene.onResume();
		}
	}

	public void startTimer() {
		// Only one loop thread: a call while it runs does nothing.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stopTimer() {
		// The loop sees the changed field and ends after its current frame; no interrupt is sent.
		thread = null;
	}

	public void destroy() {
		stopTimer();
	}

	public void quit() {
		destroy();
		midlet.notifyDestroyed();
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (thread == self) {
			long start = System.currentTimeMillis();
			frame();
			// Example: a 30 ms frame with frameDelay 0 sleeps 20 ms. A 70 ms frame still sleeps 1
			// ms, so other threads get time.
			long wait = FRAME_TIME + frameDelay - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame: switch to a new scene, run one load step of it, or tick the loaded scene. */
	void frame() {
		try {
			ProgressScene next = nextScene;
			if (next != null) {
				// Cleared before onEnter, so a setScene called during onEnter or a load step is
				// kept for a later frame.
				nextScene = null;
				loading = true;
				loadStep = 0;
				loadTotal = 0;
				scene = next;
				next.onEnter();
				loadTotal = next.getLoadStepCount();
				// With no steps the scene finishes loading in this same frame.
				if (loadTotal == 0) {
					finishLoading(next);
				}
			} else if (loading) {
				// A failing step is reported and loading goes on, so it is not repeated.
				try {
					scene.loadStep(loadStep);
				} catch (Throwable t) {
					reportError(t, "Display.frame() step " + loadStep, 1);
				}
				// Advances even after a failed step, so the step is not retried.
				loadStep++;
				if (loadStep >= loadTotal) {
					finishLoading(scene);
				} else if (autoRepaint) {
					repaint();
					serviceRepaints();
				}
			} else if (scene != null) {
				// The held key reaches the scene before its update, once per frame.
				if (heldKey != 0) {
					scene.onKeyHeld(heldKey);
				}
				scene.update();
			}
		} catch (Throwable t) {
			reportError(t, "Display.frame()", 1);
		}
	}

	private void finishLoading(ProgressScene loaded) {
		loading = false;
		loaded.onLoaded();
	}

	protected void paint(Graphics g) {
		ProgressScene current = scene;
		if (current == null) {
			return;
		}
		try {
			if (!loading) {
				current.paint(g);
			} else if (loadTotal > 0) {
				current.paintProgress(g, loadStep, loadTotal);
			}
		} catch (Throwable t) {
			reportError(t, "Display.paint()", 1);
		}
	}

	/** Bit code of a raw key code; 0 for keys the game does not use. */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Example: KEY_NUM0 gives 32, KEY_NUM5 gives 1024 and KEY_NUM9 gives 16384, just below
			// the star bit.
			return 32 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR) {
			return 32768;
		}
		if (keyCode == KEY_POUND) {
			return 65536;
		}
		// Soft key codes vary by device and are passed to create. They are checked before the game
		// action lookup.
		if (keyCode == leftSoftKey) {
			return 131072;
		}
		if (keyCode == rightSoftKey) {
			return 262144;
		}
		int action;
		try {
			// super is needed because this class's getGameAction returns its argument unchanged.
			// MIDP throws for invalid key codes, which map to 0.
			action = super.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case FIRE:
			return 1;
		case UP:
			return 2;
		case DOWN:
			return 4;
		case LEFT:
			return 8;
		case RIGHT:
			return 16;
		default:
			return 0;
		}
	}

	/** Scenes already hold bit codes, which are their own game actions. */
	public int getGameAction(int keyBit) {
		return keyBit;
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		// Only one key is tracked: a new press replaces it, and releasing a different key leaves
		// it held.
		heldKey = bit;
		ProgressScene current = scene;
		if (current != null && !loading) {
			current.onKeyPressed(bit);
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		if (bit == heldKey) {
			heldKey = 0;
		}
		ProgressScene current = scene;
		if (current != null && !loading) {
			current.onKeyReleased(bit);
		}
	}

	protected void showNotify() {
		if (scene != null) {
			scene.onShow();
		}
	}

	protected void hideNotify() {
		// Cleared so no key stays held while the canvas is hidden.
		heldKey = 0;
		if (scene != null) {
			scene.onHide();
		}
	}

	public void reportError(Throwable error, String where, int level) {
		// level is only printed; every level is handled the same way.
		System.out.println("Error " + level + " in " + where + ": " + error);
		error.printStackTrace();
	}

	/** Draws s in the current colour over a one-pixel outline of outlineColor; the colour is kept. */
	public static void drawText(Graphics g, int outlineColor, String s, int x, int y, int anchor) {
		// The outline takes four extra draws, one pixel left, right, up and down.
		int color = g.getColor();
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		// The colour is restored before the main draw, so the text appears in the caller's colour.
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws the source region stretched by dw and dh to (sw + dw) x (sh + dh). A stretched axis is
	 * copied in strips of step pixels from the nearest source line.
	 */
	public static void drawImage(Graphics g, Image img, int sx, int sy, int sw, int sh, int step, int dh, int dw,
			int dx, int dy, int anchor) {
		int w = sw + dw;
		int h = sh + dh;
		// Nothing is drawn when either size or either stretched size is not positive.
		if (sw <= 0 || sh <= 0 || w <= 0 || h <= 0) {
			return;
		}
		// Anchors are applied to the stretched size. Example: HCENTER with w 20 shifts dx left by
		// 10.
		dx -= (anchor & Graphics.RIGHT) != 0 ? w : (anchor & Graphics.HCENTER) != 0 ? w >> 1 : 0;
		dy -= (anchor & Graphics.BOTTOM) != 0 ? h : (anchor & Graphics.VCENTER) != 0 ? h >> 1 : 0;
		int strip = step < 1 ? 1 : step;
		int rowStep = dh == 0 ? h : strip;
		int colStep = dw == 0 ? w : strip;
		for (int y = 0; y < h; y += rowStep) {
			// Example: sw 10 stretched by dw 10 to 20 with step 2 takes the strip at x 4 from
			// source column sx + 2. An unstretched axis is drawn in one pass.
			int srcY = dh == 0 ? sy : sy + y * sh / h;
			// Capped so a strip never reads past the bottom of the source region.
			int rows = Math.min(Math.min(rowStep, h - y), sy + sh - srcY);
			for (int x = 0; x < w; x += colStep) {
				int srcX = dw == 0 ? sx : sx + x * sw / w;
				int cols = Math.min(Math.min(colStep, w - x), sx + sw - srcX);
				g.drawRegion(img, srcX, srcY, cols, rows, 0, dx + x, dy + y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** g.drawRegion with the transform given in the bit code of the .ant files. */
	public static void drawSpriteRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx,
			int dy, int anchor) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int trans = 0;
		// A code not in the table leaves trans 0 and draws untransformed.
		for (int i = 0; i < TRANSFORMS.length; i++) {
			if (TRANSFORMS[i][0] == transform) {
				trans = TRANSFORMS[i][1];
			}
		}
		g.drawRegion(img, sx, sy, w, h, trans, dx, dy, anchor);
	}
}
