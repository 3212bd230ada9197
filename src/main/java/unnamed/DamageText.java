package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A floating number or text over a fighter: type 0 damage, 1 critical damage, 2 healing (digits of
 * the battle UI), 3 text. It hops up and falls back while drifting sideways (dir 1 left, 2 right, 0
 * not at all), and is finished once it is back at its start height or its lifetime is over.
 */
public final class DamageText {

	/** Ticks after which a text is finished even if it has not fallen back. */
	private static final int LIFETIME = 20;

	private final int type;
	private final int value;
	private final String text;
	/** World x of the text. */
	public int offsetX;
	private final int offsetY;
	private final int speedX;
	private int speedY;
	private int height;
	private int age;

	public DamageText(int type, int dir, int value, int worldX, int offX, int offY) {
		this(type, dir, value, null, worldX, offX, offY);
	}

	public DamageText(int type, int dir, String text, int worldX, int offX, int offY) {
		this(type, dir, 0, text, worldX, offX, offY);
	}

	private DamageText(int type, int dir, int value, String text, int worldX, int offX, int offY) {
		this.type = type;
		this.value = value;
		this.text = text;
		this.offsetX = worldX + offX;
		this.offsetY = offY;
		// Any dir other than 1 or 2 gives no sideways drift.
		this.speedX = dir == 1 ? -GameConfig.battleNumberMaxHSpeed : dir == 2 ? GameConfig.battleNumberMaxHSpeed : 0;
		this.speedY = -GameConfig.battleNumberVSpeed;
	}

	/** One tick of motion; false once finished. */
	public boolean update() {
		offsetX += speedX;
		height += speedY;
		speedY += GameConfig.battleNumberVAccel;
		// height starts at 0 and rises negative. Example: speed 6, accel 2 gives heights -6, -10,
		// -12, -12, -10, -6, 0, so it ends at tick 7. age counts only while height is below 0.
		return height < 0 && ++age < LIFETIME;
	}

	/** Draws at screen x and the fighter's y. */
	public void paint(Graphics g, int x, int y, FightPanel panel) {
		// height is never positive while alive, so the text is drawn above y.
		y += offsetY + height;
		if (type == 3) {
			g.setColor(0xFFFFFF);
			g.setFont(GameConfig.defaultFont);
			DialogView.drawPlainText(g, 0, text, x, y, 17);
		} else {
			panel.drawTypeNumber(g, x, y, value, type);
		}
	}
}
