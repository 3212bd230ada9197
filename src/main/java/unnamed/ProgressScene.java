/*
 * Declares the hooks a scene may override, the abstract step count, loader and painter each
 * subclass must supply, and a shared loading screen drawn from step and total.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene: Display loads it step by step, then drives it once per frame. Every hook
 * defaults to doing nothing.
 */
public abstract class ProgressScene {

	public ProgressScene() {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onKeyPressed(int keyCode) {
	}

	public abstract int getLoadStepCount();

	public abstract boolean loadStep(int step);

	public void onKeyReleased(int keyCode) {
	}

	public void onKeyHeld(int keyCode) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onEnter() {
	}

	public void onLoaded() {
	}

	public void onUpdate() {
	}

	public abstract void paint(Graphics g);

	public void paintProgress(Graphics g, int step, int total) {
		Display display = Display.getInstance();
		drawProgress(g, step, total, display);
	}

	/**
	 * The bar is three quarters of the screen wide, with a gray shadow 2 pixels right and down and
	 * an orange fill inset 1 pixel; width 240 at step 3 of 10 gives a bar of 180 and a fill of 178
	 * * 3 / 10 = 53. total must be nonzero.
	 */
	private static final void drawProgress(Graphics g, int step, int total, Display display) {
		int outerWidth = display.width;
		int innerWidth = outerWidth >> 2;
		int barLength = outerWidth - innerWidth;
		g.fillRect(0, 0, outerWidth, display.height);
		g.setColor(0x808080);
		g.drawString(new StringBuffer(String.valueOf(100 * step / total))
				.append("%").toString(), display.centerX + (barLength >> 1),
				display.centerY + 3, 0 | 0x18);
		// draw bar
		g.fillRect((display.centerX - (barLength >> 1)) + 2, display.centerY - 3, barLength,
				5);
		g.setColor(0xeeeeee);
		g.fillRect(display.centerX - (barLength >> 1), display.centerY - 5, barLength, 5);
		g.setColor(0xff8000);
		g.fillRect(display.centerX - ((barLength >> 1) - 1), display.centerY - 4,
				((barLength - 2) * step) / total, 3);
	}

	public void update() {
	}

}
