/*
 * Runs a dialog box that wraps text into lines, grows open over several paint calls and pages
 * through the text one line at a time. setText and setOpen reset the opening animation, and update
 * moves on by one line or closes the box once all the text has been shown. paint advances the
 * growth and scroll animations while it draws the portrait, the box, the clipped text and the
 * continue cursor.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox {

	private int boxStyle;
	private int offsetX, offsetY;
	private int speedX, stepsX;
	private int speedY, stepsY;
	private int boxWidth;
	private int boxHeight;
	private boolean open;
	public boolean active;
	private String[] lines;
	private String text;
	private Font font;
	private int paddingX;
	private int paddingY;
	private int textWidth;
	private int textHeight;
	private int lineGap;
	private int maxLines;
	private int firstLine;
	private int lineHeight;
	private int scrollY;
	private int overrideX;
	private int overrideY;
	private int overrideAlign;
	private boolean overrideSet = false;
	private int overrideColor;
	/**
	 * When set, the portrait and the growing box are anchored to the right edge of the box.
	 */
	public boolean waiting;
	public AnimSprite portrait;
	private DialogView painter;

	public TextBox(int boxStyle, int boxWidth, int boxHeight, Font font, int lineGap) throws IOException {
		this.boxStyle = boxStyle;
		this.font = font;
		this.lineGap = lineGap;
		painter = GameConfig.getShareSprites();
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		paddingX = 10;
		paddingY = 10;
		textWidth = boxWidth - (paddingX << 1);
		textHeight = boxHeight - (paddingY << 1);
		lineHeight = font.getHeight() + lineGap;
	}

	public final void setText(String text) {
		this.text = text;
		if (text == null) {
			lines = null;
			// A maxLines of -1 keeps setOpen from opening the box until new text is set.
			maxLines = -1;
			setOpen(false);
		} else {
			if (open) {
				offsetY = offsetX = 0;
				speedX = boxWidth;
				speedY = boxHeight;
				stepsX = 3;
				stepsY = 3;
				firstLine = 0;
				scrollY = 0;
			}
			lines = MathUtil.wrapText(MathUtil.replace(text, "\\n", "\n"), this.textWidth, this.font);
			// Lines per page, at least 1: an 80-high box with padding 10, font height 16 and gap 4
			// gives (60 + 4) / 20 = 3.
			maxLines = Math.max((textHeight + lineGap) / lineHeight, 1);
		}
	}

	public final void setOpen(boolean show) {
		if (show && !open) {
			offsetY = offsetX = 0;
			speedX = boxWidth;
			speedY = boxHeight;
			stepsX = 3;
			stepsY = 3;
			firstLine = 0;
			scrollY = 0;
		}
		// The box can open only after text has been set, because maxLines is 0 before the first
		// setText and -1 after null text.
		open = show && maxLines > 0;
	}

	public final boolean isActive() {
		return open || active;
	}

	public final void setSize(int width, int height) {
		boxWidth = width;
		boxHeight = height;
		textWidth = width - (paddingX << 1);
		textHeight = height - (paddingY << 1);
		if (open) {
			setText(text);
			setOpen(false);
			setOpen(true);
		}
	}

	public final void setOverride(int x, int y, int color, int align) {
		overrideX = x;
		overrideY = y;
		overrideAlign = align;
		overrideColor = color;
		overrideSet = true;
	}

	public final void update() {
		// Scrolls only once the box has fully grown, and sets scrollY to a full line so that paint
		// slides the text up. When no lines lie beyond the page, the box closes and becomes
		// inactive.
		if (lines != null && firstLine + maxLines < lines.length) {
			if (offsetX == boxWidth && offsetY == boxHeight) {
				scrollY = lineHeight;
				firstLine++;
			}
		} else {
			setOpen(false);
			active = false;
			scrollY = 0;
			overrideSet = false;
		}
	}

	public final void paint(Graphics g, int x, int y, int align, Image[] tileSurfaces) {
		int color;
		if (overrideSet) {
			x = overrideX;
			y = overrideY;
			align = overrideAlign;
		}
		// Bit 8 anchors the box at its right edge and bit 1 at its horizontal centre; bits 32 and
		// 2 do the same vertically.
		x -= (align & 8) != 0 ? boxWidth : (align & 1) != 0 ? boxWidth >> 1 : 0;
		y -= (align & 32) != 0 ? boxHeight : (align & 2) != 0 ? boxHeight >> 1 : 0;
		if (active && portrait != null && tileSurfaces != null) {
			LayeredSprite frame = portrait.currentFrame().getSprite();
			int sx = x;
			if (waiting)
				sx += boxWidth - frame.width;

			frame.paint(g, tileSurfaces, sx, y, sx + frame.originX, y + frame.originY, frame.width, frame.height, null, null);
		}
		if (open) {
			if (stepsX > 0) {
				// Each step but the last moves 60% of the remaining distance, and the last moves
				// the rest: a width of 200 grows to 120, 168, then 200.
				if (stepsX > 1) {
					int d = speedX * 6 / 10;
					speedX -= d;
					offsetX += d;
				} else {
					offsetX += speedX;
				}
				stepsX--;
			}

			if (stepsY > 0) {
				if (stepsY > 1) {
					int d = speedY * 6 / 10;
					speedY -= d;
					offsetY += d;
				} else {
					offsetY += speedY;
				}
				stepsY--;
			}
			int drawX = waiting ? x + boxWidth - offsetX : x;
			painter.fillAndDrawBox(g, drawX, y, this.offsetX, this.offsetY, this.boxStyle, 0);
			if (lines != null && lines.length > 0) {
				color = 0xf9cc41;
				if (overrideSet)
					color = overrideColor;
				g.setColor(color);
				int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
				// The text clip shrinks by the part of the box not yet grown, so the text appears
				// along with the box.
				g.setClip(drawX + paddingX, y + paddingY, textWidth - (boxWidth - offsetX), textHeight - (boxHeight - offsetY));
				// While scrolling, one extra line above the page is drawn and everything shifts
				// up, as scrollY falls by GameConfig.dialogScrollSpeed on each paint.
				if (scrollY > 0) {
					DialogView.drawWrappedLines(g, 0x301403, lines, firstLine - 1, maxLines + 1, x + paddingX,
							y + paddingY + scrollY - lineHeight, lineHeight, font);
					scrollY = Math.max(scrollY - GameConfig.dialogScrollSpeed, 0);
				} else {
					DialogView.drawWrappedLines(g, 0x301403, lines, firstLine, maxLines, x + paddingX,
							y + paddingY + scrollY, lineHeight, font);
				}
				g.setClip(clipX, clipY, clipW, clipH);
			}
			if (offsetX == boxWidth && offsetY == boxHeight && firstLine + maxLines < lines.length)
				painter.drawCursor(g, x + boxWidth - 10, y + boxHeight - 5);
		}
	}
}
