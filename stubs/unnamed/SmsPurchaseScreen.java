package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing SDK's purchase page (the real SDK sends premium SMS and is not
 * part of this project). It shows the product and its price and answers every purchase with
 * "not paid" when the player presses ok or back; only a test may make it answer "paid". It never
 * marks a fee itself: the game does that in the success script it runs.
 */
public final class SmsPurchaseScreen {

	private static SmsPurchaseScreen instance;
	/** Answer purchases with "paid". Set only by tests. */
	static boolean answersPaid;

	public SmsCallback listener;
	public int mode;
	public String title;
	public String message;
	public String detail;
	public int cost;
	private final int width;
	private final int height;
	private final int okKey;
	private final int backKey;
	private final Font font;
	private Object tag;

	private SmsPurchaseScreen(int width, int height, int okKey, int backKey, Font font) {
		this.width = width;
		this.height = height;
		this.okKey = okKey;
		this.backKey = backKey;
		this.font = font;
	}

	public static SmsPurchaseScreen create(int width, int height, int okKey, int backKey, boolean unused, Font font) {
		instance = new SmsPurchaseScreen(width, height, okKey, backKey, font);
		return instance;
	}

	public static SmsPurchaseScreen getInstance() {
		if (instance == null) {
			create(240, 320, 131072, 262144, false, GameConfig.defaultFont);
		}
		return instance;
	}

	/** Shows the page for the purchase tagged tag. */
	public void begin(Object tag) {
		this.tag = tag;
	}

	/** Ok (fire or the ok soft key) or back ends the purchase: not paid. */
	public void keyPressed(int key) {
		if (tag == null || key != 1 && key != okKey && key != backKey) {
			return;
		}
		Object done = tag;
		tag = null;
		if (listener == null) {
			return;
		}
		if (answersPaid && key != backKey) {
			listener.onPurchaseSucceeded(done);
		} else {
			listener.onPurchaseFailed();
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0x202020);
		g.fillRect(10, height / 2 - 60, width - 20, 120);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		int y = height / 2 - 55;
		String[] lines = { title, detail, "资费：" + cost * mode + "元", "短信计费不可用，确定或返回结束。" };
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
			}
			y += font.getHeight() + 4;
		}
	}
}
