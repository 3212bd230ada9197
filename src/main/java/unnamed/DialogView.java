/*
 * Draws the overlay UI: screen transitions, framed text boxes, a typewriter text page, numbers
 * built from digit glyphs, highlighted multi-line text, a progress bar and a horizontally
 * scrolling ticker. The constructor takes all sprites from a SpriteSet by name, and every paint
 * call gets the shared image array. Each frame, update() advances the cursor and the active
 * transition before the draw methods run. Transitions begin with startTransition, startFadeOut or
 * startFadeIn and are polled with isTransitionDone. Text paging needs showText before
 * drawTextLines, and scrolling needs setScrollText before scrollStep and drawScroll.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogView {

	private Image[] images;

	private LayeredSprite skipButton;

	private LayeredSprite[] barSprites;

	private LayeredSprite[][] dialogFrames;

	private AnimSprite cursor;

	private AnimSprite arrowUp;

	private AnimSprite arrowDown;

	private AnimSprite[] transitions;

	private AnimSprite cloud;

	private int textX;
	private int textY;
	/**
	 * Index into transitions of the animation that update, isTransitionDone, stepTransition and
	 * drawTransitionFrame act on; startFadeOut sets 0, startFadeIn sets 2, and startTransition
	 * sets the caller's value.
	 */
	public int transitionType;

	/**
	 * masking and fadingIn select hole mode in drawTransitionFrame; startFadeOut sets only masking
	 * and startFadeIn only fadingIn, so each stays set until startTransition clears both.
	 */
	private boolean masking;
	private int holeX;
	private int holeY;
	private int holeWidth;
	private int holeHeight;
	private boolean fadingIn;

	public boolean visible;
	private int lineX;
	private int lineY;
	private String[] lines;
	private int charsPerLine;
	private int charSpeed;
	private int lineSpacing;
	/**
	 * Characters revealed so far on line showLine; grows by charSpeed on each timer expiry and
	 * drops to 0 once it reaches charsPerLine.
	 */
	private int visibleChars;
	private int showLine = 0;
	/**
	 * Pacing timer for the reveal; it is null while hidden, so drawTextLines relies on visible and
	 * lines being cleared along with it.
	 */
	private PausableTimer timer;

	/**
	 * Shared by all instances and calls: alternateColor means a highlighted span is open and
	 * carries into the next piece or row, and lineStarted means the current block has already
	 * settled that carry-over.
	 */
	public static boolean alternateColor = false;
	public static boolean lineStarted = false;

	private String scrollText;
	private int scrollX;
	private int scrollY;
	private int scrollWidth;
	private int scrollSpeed;
	/**
	 * Current x of the ticker text's left edge; it starts at the strip's right edge and moves
	 * left.
	 */
	private int scrollOffset;

	/**
	 * Static pieces keep only the sprite of the sequence's current frame, while animated ones keep
	 * the whole AnimSprite. Only row 0 of dialogFrames is filled, with corners in slots 0 to 3 and
	 * the top, bottom, left and right edges in slots 4 to 7, as drawDialogBox reads them. The
	 * cursor is started here so update() animates it from the outset.
	 */
	public DialogView(Image[] images, SpriteSet spriteSet) {
		this.images = images;
		skipButton = spriteSet.findSequence("\u8df3\u8fc7").currentFrame().getSprite();
		cursor = spriteSet.findSequence("\u7bad\u5934");
		arrowUp = spriteSet.findSequence("\u7bad\u5934\u4e0a");
		arrowDown = spriteSet.findSequence("\u7bad\u5934\u4e0b");
		barSprites = new LayeredSprite[2];
		barSprites[0] = spriteSet.findSequence("\u8fdb\u5ea6\u6761\u6697").currentFrame()
				.getSprite();
		barSprites[1] = spriteSet.findSequence("\u8fdb\u5ea6\u6761\u4eae").currentFrame()
				.getSprite();
		dialogFrames = new LayeredSprite[2][8];
		dialogFrames[0][0] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u5de6\u4e0a").currentFrame().getSprite();
		dialogFrames[0][1] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u53f3\u4e0a").currentFrame().getSprite();
		dialogFrames[0][2] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u5de6\u4e0b").currentFrame().getSprite();
		dialogFrames[0][3] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u53f3\u4e0b").currentFrame().getSprite();
		dialogFrames[0][4] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u4e0a").currentFrame().getSprite();
		dialogFrames[0][5] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u4e0b").currentFrame().getSprite();
		dialogFrames[0][6] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u5de6").currentFrame().getSprite();
		dialogFrames[0][7] = spriteSet.findSequence("\u5bf9\u8bdd\u6846\u53f3").currentFrame().getSprite();
		transitions = new AnimSprite[4];
		transitions[0] = spriteSet.findSequence("\u6de1\u51fa1");
		transitions[1] = spriteSet.findSequence("\u6de1\u51fa2");
		transitions[2] = spriteSet.findSequence("\u6de1\u5165");
		transitions[3] = spriteSet.findSequence("\u534a\u9ed1");
		cloud = spriteSet.findSequence("\u4e91");
		cursor.start();
	}

	/**
	 * Plays animation type once from frame 0; clearing both hole flags makes drawTransitionFrame
	 * tile it over the whole area. anim stays the listener until clearListeners.
	 */
	public final void startTransition(int type, Animatable anim) {
		DebugLog.logText(100, new StringBuffer("============type============")
				.append(type).toString());
		this.transitionType = type;
		this.fadingIn = false;
		this.masking = false;
		transitions[type].listener = anim;
		transitions[type].setPlayCount(1);
		transitions[type].setFrame(0);
		transitions[type].start();
	}

	/**
	 * Plays animation 0 once with the rectangle as a hole: drawTransitionFrame blacks out
	 * everything outside it and tiles the animation inside.
	 */
	public final void startFadeOut(int x, int y, int width, int height) {
		DebugLog.logText(19, "\u6de1\u51fa");
		this.transitionType = 0;
		this.masking = true;
		this.holeX = x;
		this.holeY = y;
		this.holeWidth = width;
		this.holeHeight = height;
		transitions[0].setPlayCount(1);
		transitions[0].setFrame(0);
		transitions[0].start();
	}

	/**
	 * Same as startFadeOut but with animation 2, and it sets fadingIn instead of masking.
	 */
	public final void startFadeIn(int x, int y, int width, int height) {
		DebugLog.logText(19, "\u6de1\u5165");
		this.transitionType = 2;
		this.fadingIn = true;
		this.holeX = x;
		this.holeY = y;
		this.holeWidth = width;
		this.holeHeight = height;
		transitions[2].setPlayCount(1);
		transitions[2].setFrame(0);
		transitions[2].start();
	}

	/**
	 * Wraps text to maxWidth and estimates a line's capacity from one glyph's width plus a 1-pixel
	 * gap; for example maxWidth 176 with an 11-pixel glyph gives 176 / 12 + 1 = 15. The timer is
	 * started and paused at once, the same pair drawTextLines repeats whenever the remaining time
	 * reaches zero.
	 */
	public final void showText(int x, int y, int charAdvance, int lineGap, int maxWidth, String text, long interval) {
		this.lineX = x;
		this.lineY = y;
		this.charSpeed = charAdvance;
		this.lineSpacing = lineGap;
		this.lines = MathUtil.wrapText(text, maxWidth, GameConfig.defaultFont);
		this.charsPerLine = maxWidth
				/ (GameConfig.defaultFont.stringWidth("\u5b57") + 1) + 1;

		this.timer = new PausableTimer(interval);
		this.timer.start();
		this.timer.pause();
		this.visible = true;
	}

	/**
	 * Resets every paging field, so drawTextLines draws nothing until showText is called again.
	 */
	public final void hideText() {
		visible = false;
		lineX = 0;
		lineY = 0;
		charSpeed = 0;
		lineSpacing = 0;
		lines = null;
		charsPerLine = 0;
		timer = null;
		visibleChars = 0;
		showLine = 0;
	}

	public final void clearListeners() {
		for (int i = 0; i < transitions.length; i++) {
			transitions[i].listener = null;
		}
	}

	/**
	 * Reports only on the animation chosen by the last start call.
	 */
	public final boolean isTransitionDone() {
		return transitions[transitionType].isFinished();
	}

	/**
	 * Stops and rewinds the current transition without touching the hole or mode flags.
	 */
	public final void stepTransition() {
		transitions[transitionType].stop();
		transitions[transitionType].setFrame(0);
	}

	public final void setTextPosition(int x, int y) {
		this.textX = x;
		this.textY = y;
	}

	/**
	 * Must run once per frame for the cursor and the active transition to animate.
	 */
	public final void update() {
		cursor.nextFrame();
		transitions[transitionType].nextFrame();
	}

	public final void drawCloud(Graphics g, int drawX, int drawY, int clipX,
			int clipY, int clipW, int clipH) {
		cloud.paint(g, images, drawX, drawY, clipX, clipY, clipW, clipH, null);
	}

	/**
	 * The four fills use coordinates from 0, not from left and top, so
	 * they line up only when the area starts at the origin.
	 */
	public final void drawTransitionFrame(Graphics g, int left, int top,
			int width, int height) {
		// In hole mode, for a 240 by 320 area and hole (40, 60, 100, 80), the black bands are rows
		// 0 to 60 full width, columns 0 to 40 and 140 to 240 for rows 60 to 140, and rows 140 to
		// 320 full width.
		int holeLeft = holeX;
		int holeTop = holeY;
		int holeRight = holeX + holeWidth;
		
		if (!masking && !fadingIn) {
			DebugLog.logText(15, "mask");
			drawTiled(g, transitionType, left, top, width, height);
		} else {
			DebugLog.logText(15, "maskOut");
			final int color = 0x000000;
			g.setColor(color);
			g.setClip(left, top, width, height);
			// black out everything around the hole
			g.fillRect(0, 0, width, holeTop);
			g.fillRect(0, holeTop, holeLeft, holeHeight);
			g.fillRect(holeRight, holeTop, 
					width - holeRight, holeHeight);
			g.fillRect(0, holeTop + holeHeight, 
					width, height - holeTop - holeHeight);
			// transition inside the hole
			drawTiled(g, transitionType, holeX, holeY, holeWidth, holeHeight);
		}
	}
	
	/**
	 * Clears the screen to black. Whenever the timer has run out, it restarts the timer and
	 * reveals charSpeed more characters on line showLine. Once visibleChars reaches charsPerLine
	 * it resets to 0 and showLine advances, capped at the line count. With charSpeed 2 and
	 * charsPerLine 15, the reveal runs 2, 4, up to 14, and then 16 ends the line.
	 */
	public final void drawTextLines(Graphics g) {
		if (visible && lines != null) {
			int current = 0;
			Display display = Display.getInstance();
			g.setClip(0, 0, display.width, display.height);
			g.setColor(0);
			g.fillRect(0, 0, display.width, display.height);
			Font font = GameConfig.defaultFont;
			g.setFont(font);
			int avgCharW = font.stringWidth("\u5b57") + 1;
			int lineH = font.getHeight();
			int charMax = charsPerLine;
			int lineCount = lines.length;
			DebugLog.logText(16, new StringBuffer("showLine=").append(showLine)
					.append(" showSize=").append(visibleChars).append("  ")
					.append(charMax).append("    ")
					.append(timer.getRemaining()).toString());
			if (timer.getRemaining() == 0L) {
				timer.start();
				timer.pause();
				
				current = visibleChars;
				current += charSpeed;
				visibleChars = current;
				current = visibleChars;
				
				if (current >= charMax) {
					visibleChars = 0;
					showLine = showLine < lineCount ? showLine + 1 : lineCount;
				}
			}
			// Lines before showLine are fully white. On line showLine, characters below
			// visibleChars are white and the rest black, which is invisible on the black fill. The
			// first line past showLine ends the drawing.
			for (int li = 0; li < lines.length; li++) {
				char[] chars = lines[li].toCharArray();
				int charCount = chars.length;
				g.setColor(16777215);
				// Anchor 64 | 8 is BASELINE | RIGHT, placing the label 5 pixels from the right
				// edge with its baseline 8 above the bottom; it comes before the check on li, so
				// it appears whenever there is at least one line.
				g.drawString("\u8df3\u8fc7", display.width - 5, display.height - 8, 64 | 8);
				if (li > showLine) {
					return;
				}
				for (int ci = 0; ci < charCount; ci++) {
					// Characters sit on a fixed grid of glyph width plus 1, not their own widths,
					// and rows step by font height plus lineSpacing.
					int x = ci * avgCharW;
					int y = li * (lineH + lineSpacing);
					int mx = lineX + x;
					int my = lineY + y;
					if (li < showLine) {
						g.setColor(16777215);
					} else {
						if (ci < visibleChars) {
							g.setColor(16777215);
						} else {
							g.setColor(0);
						}
					}
					g.drawChar(chars[ci], mx, my, 0);
				}
			}
			
		}
	}

	/**
	 * Tiles the current frame of animation 3; right and bottom serve as width and height inside
	 * drawTiled.
	 */
	public final void drawFrame(Graphics g, int left, int top, int right,
			int bottom) {
		drawTiled(g, 3, left, top, right, bottom);
	}

	/**
	 * Column and row counts round up so partial tiles cover the far edges; a width of 100 with
	 * 32-pixel tiles needs 3 + 1 = 4 columns. Each tile is clipped to the rectangle at (startX,
	 * startY) of size right by bottom. A zero-sized frame draws nothing, which also avoids
	 * dividing by zero.
	 */
	private void drawTiled(Graphics g, int animIndex, int startX, int startY,
			int right, int bottom) {
		LayeredSprite tile = transitions[animIndex].currentFrame().getSprite();
		if (tile.width == 0 || tile.height == 0) {
			return;
		}

		int cols = right / tile.width + (right % tile.width == 0 ? 0 : 1);
		int rows = bottom / tile.height + (bottom % tile.height == 0 ? 0 : 1);

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int destX = startX + c * tile.width;
				int destY = startY + r * tile.height;
				tile.paint(g, images, destX, destY, startX, startY, right,
						bottom, null, null);
			}
		}
	}

	/**
	 * Top and bottom edges are tiled across the width from left, and the side edges down the
	 * height from top. The corners come last so they cover edge tiles. Right and bottom pieces sit
	 * at left + width and top + height, and the left edge one pixel left of left. Every piece is
	 * clipped to the box, and style picks the row of dialogFrames.
	 */
	private void drawDialogBox(Graphics g, int left, int top, int width,
			int height, int style) {
		int cols = width;
		int rows = height;
		int startLeft = left;
		int startTop = top;

		LayeredSprite topSprite = dialogFrames[style][4];
		int topCols = cols / topSprite.width + (cols % topSprite.width == 0 ? 0 : 1);
		for (int i = 0; i < topCols; i++) {
			topSprite.paint(g, images, startLeft + i * topSprite.width, top,
					left, top, cols, rows, null, null);
		}

		LayeredSprite bottomSprite = dialogFrames[style][5];
		int bottomCols = cols / bottomSprite.width + (cols % bottomSprite.width == 0 ? 0 : 1);
		for (int i = 0; i < bottomCols; i++) {
			bottomSprite.paint(g, images, startLeft + i * bottomSprite.width, startTop + rows,
					left, top, cols, rows, null, null);
		}

		LayeredSprite leftSprite = dialogFrames[style][6];
		int leftRows = rows / leftSprite.height + (rows % leftSprite.height == 0 ? 0 : 1);
		for (int i = 0; i < leftRows; i++) {
			leftSprite.paint(g, images, left - 1, startTop + i * leftSprite.height,
					left, top, cols, rows, null, null);
		}

		LayeredSprite rightSprite = dialogFrames[style][7];
		int rightRows = rows / rightSprite.height + (rows % rightSprite.height == 0 ? 0 : 1);
		for (int i = 0; i < rightRows; i++) {
			rightSprite.paint(g, images, startLeft + cols, startTop + i * rightSprite.height,
					left, top, cols, rows, null, null);
		}
		dialogFrames[style][0].paint(g, images, left, top, left, top, cols, rows, null, null);
		dialogFrames[style][1].paint(g, images, startLeft + cols, top,
				left, top, cols, rows, null, null);
		dialogFrames[style][2].paint(g, images, left, startTop + rows,
				left, top, cols, rows, null, null);
		dialogFrames[style][3].paint(g, images, startLeft + cols,
				startTop + rows, left, top, cols, rows, null, null);
	}

	/**
	 * The fill runs first so the border pieces draw over it.
	 */
	public final void fillAndDrawBox(Graphics g, int x, int y, int width, int height, int fillColor, int style) {
		g.setColor(fillColor);
		g.setClip(x, y, width, height);
		g.fillRect(x, y, width, height);
		drawDialogBox(g, x, y, width, height, style);
	}

	/**
	 * filled is current * width / total, so 30 of 120 on a 240 width gives 60, and total must be
	 * nonzero. Both bar sprites are placed at (width / 2, height - 5): the dark one is clipped
	 * from x = filled onward and the bright one to the first filled pixels.
	 */
	public final void drawProgressBar(Graphics g, int current, int total,
			int width, int height) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		int filled = current * width / total;
		barSprites[0].paint(g, images, width / 2, height - 5, filled, 0,
				width, height, null, null);
		barSprites[1].paint(g, images, width / 2, height - 5, 0, 0, filled,
				height, null, null);
	}

	/**
	 * The clip starts at the draw point offset by the sprite origin and has the sprite's size; the
	 * cursor and arrow methods follow the same pattern with their current frame.
	 */
	public final void drawSkipButton(Graphics g, int x, int y) {
		skipButton.paint(g, images, x, y, x + skipButton.originX, y
				+ skipButton.originY, skipButton.width, skipButton.height, null,
				null);
	}

	public final void drawCursor(Graphics g, int drawX, int drawY) {
		LayeredSprite frame = cursor.currentFrame().getSprite();
		cursor.paint(g, images, drawX, drawY, drawX + frame.originX, drawY
				+ frame.originY, frame.width, frame.height, null);
	}

	public final void drawArrowUp(Graphics g, int drawX, int drawY) {
		LayeredSprite frame = arrowUp.currentFrame().getSprite();
		frame.paint(g, images, drawX, drawY, drawX + frame.originX, drawY
				+ frame.originY, frame.width, frame.height, null, null);
	}

	public final void drawArrowDown(Graphics g, int drawX, int drawY) {
		LayeredSprite frame = arrowDown.currentFrame().getSprite();
		frame.paint(g, images, drawX, drawY, drawX + frame.originX, drawY
				+ frame.originY, frame.width, frame.height, null, null);
	}

	/**
	 * Alignment 3 is HCENTER | VCENTER, so the box is centered on the point given to
	 * setTextPosition.
	 */
	public final void drawLabel(Graphics g, String text) {
		drawBorderedText(g, text, textX, textY, GameConfig.defaultFont,
				3);
	}

	/**
	 * The box is the text extent plus the configured margin on each side. Bit 8 (RIGHT) shifts it
	 * left by its full width and bit 1 (HCENTER) by half, and bits 32 and 2 do the same
	 * vertically. Text 60 wide with margin 4 and alignment 3 gives width 68 and left = anchorX -
	 * 34. The text is then drawn in yellow inside the margins.
	 */
	public final void drawBorderedText(Graphics g, String text, int anchorX, int anchorY, Font textFont, int alignment) {
		int width = textFont.stringWidth(text) + (GameConfig.systemBoxMaxHMargin << 1);
		int height = textFont.getHeight()
				+ (GameConfig.systemBoxMaxVMargin << 1);
		int left = anchorX
				- (((alignment & 8) != 0) ? width : ((alignment & 1) != 0 ? width >> 1
						: 0));
		int top = anchorY
				- (((alignment & 32) != 0) ? height : ((alignment & 2) != 0 ? height >> 1
						: 0));
		fillAndDrawBox(g, left, top, width, height,
				GameConfig.systemBoxBgColor, 0);

		g.setClip(left, top, width, height);
		g.setColor(0xffff00);
		g.setFont(textFont);
		Display.drawText(g, 0, text, left + GameConfig.systemBoxMaxHMargin,
				top + GameConfig.systemBoxMaxVMargin, 20);
	}

	/**
	 * digitValue is 10 to the power of the digit count, so the first digit tested is always a
	 * leading zero. For 305 with a count of 3, divisors 1000, 100, 10 and 1 give 0 (skipped), 3, 0
	 * and 5. Divisor 1 forces a single 0 for number 0. Alignment bits work as in drawBorderedText.
	 * The method returns the x just past the last glyph.
	 */
	public static int drawNumber(Graphics g, Image[] images, int number, int anchorX, int anchorY, int charWidth, int charHeight, AnimSprite[] glyph, int alignment) {
		int digits = MathUtil.digitCount(number);
		int posX = anchorX - (((alignment & 8) != 0) ? digits * charWidth:((alignment & 1) != 0 ? (digits * charWidth) >> 1 : 0));
		int posY = anchorY - (((alignment & 32) != 0) ? charHeight : ((alignment & 2) != 0 ? charHeight >> 1 : 0));

		int digitValue = 1;
		for (int j = 0; j < digits; j++) {
			digitValue *= 10;
		}
		boolean foundNonZero = false;
		int start = posX;
		for (int divisor = digitValue; divisor > 0; divisor /= 10) {
			int currentDigit = number % (divisor * 10) / divisor;
			// leading zeros are skipped, the last digit is always drawn
			if (currentDigit > 0 || foundNonZero || divisor == 1) {
				foundNonZero = true;
				LayeredSprite frame = glyph[currentDigit].currentFrame().getSprite();
				frame.paint(g, images, start, posY, start + frame.originX, posY
						+ frame.originY, frame.width, frame.height, null, null);
				posX += charWidth;
				start += charWidth;
			}
		}
		return posX;
	}

	public static void drawPlainText(Graphics g, int colorPrimary,
			String text, int x, int y, int alignment) {
		Display.drawText(g, colorPrimary, text, x, y, alignment);
	}

	/**
	 * Draws rows from firstLine, at most lineCount of them, stacked by rowHeight. k counts the
	 * drawn rows, so the first one lands at y whatever firstLine is. Row 0 resets the shared
	 * flags, and if it holds a full-width colon, the part up to and including the colon is drawn
	 * highlighted, with the rest starting after its width. Rows fall back to plain drawText when
	 * drawAlternatingText returns false.
	 */
	public static void drawWrappedLines(Graphics g, int colorA,
			String[] text, int firstLine, int lineCount, int x, int y,
			int rowHeight, Font textFont) {
		g.setFont(textFont);
		int textColor = g.getColor();
		int k = 0;
		int rowCount = Math.max(firstLine, 0);
		int endRow = Math.min(rowCount + lineCount, text.length);
		for (; rowCount < endRow; rowCount++) {
			if (rowCount == 0) {
				// first line: the part before the full-width colon is highlighted
				String[] colonParts = MathUtil.split(text[rowCount], "\uff1a");
				alternateColor = false;
				lineStarted = false;
				if (colonParts.length > 1) {
					int prefixWidth = textFont.stringWidth(new StringBuffer(String
							.valueOf(colonParts[0])).append("\uff1a").toString());
					g.setColor(0xd7ffcc);
					Display.drawText(g, 0x0727ea, new StringBuffer(String
							.valueOf(colonParts[0])).append("\uff1a").toString(),
							x + 1, y + k * rowHeight, 20);
					g.setColor(textColor);
					if (!drawAlternatingText(g, colorA, 0x0727ea,
							GameConfig.mapNameMarker, x + 1, y
									+ k * rowHeight, textFont, colonParts[1],
							prefixWidth)) {
						Display.drawText(g, colorA, colonParts[1], x + 1
								+ prefixWidth, y + k * rowHeight, 20);
					}
				} else {
					g.setColor(textColor);
					if (!drawAlternatingText(g, colorA, 0x0727ea,
							GameConfig.mapNameMarker, x + 1, y
									+ k * rowHeight, textFont, text[rowCount], 0)) {
						Display.drawText(g, colorA, text[rowCount], x + 1, y
								+ k * rowHeight, 20);
					}
				}
			} else {
				// For later rows, the flags reset when row 0 splits on the marker into an even
				// number of pieces.
				String[] markerParts = MathUtil.split(text[0], GameConfig.mapNameMarker);
				if (markerParts.length % 2 == 0) {
					alternateColor = false;
					lineStarted = false;
				}
				g.setColor(textColor);
				if (!drawAlternatingText(g, colorA, 0x0727ea,
						GameConfig.mapNameMarker, x + 1, y + k * rowHeight,
						textFont, text[rowCount], 0)) {
					Display.drawText(g, colorA, text[rowCount], x + 1, y
							+ k * rowHeight, 20);
				}
			}
			DebugLog.logText(74, new StringBuffer("line__>>").append(rowCount)
					.append(" text.length-->").append(text.length).append(
							" k-->").append(k).append(" end-->").append(
							endRow).toString());
			if (rowCount == text.length) {
				DebugLog.logText(74, "------>>>>>>>>");
				lineStarted = false;
				alternateColor = false;
			}
			k++;
		}
	}

	/**
	 * Text before each '<' is drawn in the current color and advances offsetX by its width. A tag
	 * holding '/' restores the color g had at entry; anything else is parsed as a decimal color,
	 * and a non-number throws NumberFormatException. So "ab<16711680>cd</>ef" draws cd in 16711680
	 * and the rest in the default color. A '<' with no later '>' stops parsing and the rest is
	 * drawn as is. The color carries into the next row.
	 */
	public static void drawRichText(Graphics g, int setColor, String[] text,
			int firstLine, int lineCount, int startX, int startY, int lineSpacing,
			Font font) {
		for (int i = 0; i < text.length; i++) {
			System.out.println(text[i]);
		}
		int offsetX = 0;
		g.setFont(font);
		int colorDef = g.getColor();
		int colorRg = colorDef;
		String newStr = "";
		int lineIndex = 0;
		int rowCount = Math.max(firstLine, 0);
		int rowEnd = Math.min(rowCount + lineCount, text.length);
		for (; rowCount < rowEnd; rowCount++) {
			offsetX = 0;
			newStr += text[rowCount];
			// "<color>" switches the color, "</>" restores the default one
			while (newStr.indexOf("<") != -1) {
				g.setColor(colorRg);
				String temp = newStr.substring(0, newStr.indexOf("<"));
				Display.drawText(g, setColor, newStr.substring(0,
						newStr.indexOf("<")), startX + 1 + offsetX, startY
						+ lineIndex * lineSpacing, 20);
				offsetX += font.stringWidth(temp);

				newStr = newStr.substring(newStr.indexOf("<"));
				int right = newStr.indexOf(">");
				if (right != -1) {
					String tempS = newStr.substring(1, right);
					if (tempS.equals("/")) {
						colorRg = colorDef;
					} else
						colorRg = Integer.parseInt(tempS);
					int temp1 = newStr.indexOf(">") + 1;
					if (temp1 < newStr.length()) {
						newStr = newStr.substring(temp1);
					} else {
						newStr = "";
					}
				} else {
					break;
				}
			}
			g.setColor(colorRg);
			Display.drawText(g, setColor, newStr, startX + 1 + offsetX, startY
					+ lineIndex * lineSpacing, 20);
			newStr = "";
			lineIndex++;
		}
	}

	/**
	 * Draws the delimiter-split pieces end to end, switching each piece between g's color and
	 * 0xd7ffcc, and between colorA and colorB; alternateColor picks which comes first. An even
	 * piece count leaves a span open: on the first call after lineStarted was cleared it flips
	 * alternateColor so the next row continues the span, and later calls only close an open one. A
	 * single piece is drawn highlighted when a span is open; otherwise the method returns false so
	 * the caller draws it plainly.
	 */
	private static boolean drawAlternatingText(Graphics g, int colorA, int colorB,
			String delimiter, int startX, int startY,
			Font textFont, String text, int offsetX) {
		String[] pieces = MathUtil.split(text, delimiter);
		int color = alternateColor ? colorB : colorA;
		int defaultColor = g.getColor();
		DebugLog.logText(73, new StringBuffer("text===temptext.length=").append(
				pieces.length).toString());
		if (pieces.length > 1) {
			g.setColor(defaultColor);
			for (int i = 0; i < pieces.length; i++) {
				DebugLog.logText(73, new StringBuffer("text===temptext<").append(
						alternateColor).append("--").append(i % 2 == 0)
						.append(">=").append(pieces[i]).toString());
				if (i % 2 == 0) {
					if (alternateColor)
						g.setColor(0xd7ffcc);
					else
						g.setColor(defaultColor);
					Display.drawText(g, color, pieces[i], startX + offsetX,
							startY, 20);
					color = color == colorB ? colorA : colorB;

				} else {
					if (alternateColor)
						g.setColor(defaultColor);
					else
						g.setColor(0xd7ffcc);
					Display.drawText(g, color, pieces[i], startX + offsetX,
							startY, 20);
					color = color == colorA ? colorB : colorA;

				}
				offsetX += textFont.stringWidth(pieces[i]);
			}
			g.setColor(defaultColor);
			if (!lineStarted) {
				DebugLog.logText(74, "=============");
				if (pieces.length % 2 == 0) {
					if (alternateColor)
						alternateColor = false;
					else
						alternateColor = true;
					DebugLog.logText(73, new StringBuffer("text===setColor=")
							.append(alternateColor).toString());
				}
				lineStarted = true;
			} else if (alternateColor && pieces.length % 2 == 0) {

				alternateColor = false;

			}
			return true;
		} else {
			if (alternateColor) {
				g.setColor(0xd7ffcc);
				Display.drawText(g, 0x0727ea, pieces[0], startX + offsetX, startY, 20);
				return true;
			} else
				return false;

		}
	}

	/**
	 * The text starts just beyond the strip's right edge, at x + width.
	 */
	public final void setScrollText(String text, int x, int y, int width, int speed) {
		this.scrollText = text;
		this.scrollX = x;
		this.scrollY = y;
		this.scrollWidth = width;
		this.scrollSpeed = speed;
		this.scrollOffset = x + width;	
	}

	/**
	 * With x 10, width 100 and a 50-wide text, the offset falls from 110 by speed and wraps back
	 * to 110 once it drops below -40.
	 */
	public final void scrollStep() {
		if (scrollText != null) {
			scrollOffset -= scrollSpeed;
			if ((scrollOffset + GameConfig.defaultFont
					.stringWidth(scrollText)) < scrollX) {
				scrollOffset = scrollX + scrollWidth;
			}
		}
	}

	/**
	 * The clip keeps the text inside the strip, starting 2 pixels above y and font height plus 4
	 * tall.
	 */
	public final void drawScroll(Graphics g) {
		if (scrollText != null) {
			g.setClip(scrollX, scrollY - 2, scrollWidth,
					GameConfig.defaultFont
							.getHeight() + 4);
			drawPlainText(g, 0, scrollText, scrollOffset, scrollY, 0);
		}
	}

	public final void clearScroll() {
		scrollText = null;
	}
}
