/*
 * Describes a composite sprite as a list of frames, each placing a rectangle cut from one of
 * several tile images at an offset, with a transform code. The constructor computes the bounding
 * box of all frames, and hitTest, hashCode and equals rely on it. Painting first rejects the whole
 * sprite if its box misses the target rectangle. It then clips each frame to that rectangle and
 * passes the trimmed source region to an Attackable or to Display for drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayeredSprite {

	public final int originX;
	public final int originY;
	public final int width;
	public final int height;
	/**
	 * Each row is {surface index, source x, source y, width, height}.
	 */
	private final int[][] regions;
	/**
	 * Each row is {region index, x offset, y offset, transform code}.
	 */
	private final int[][] frames;

	public LayeredSprite(int[][] regions, int[][] frames) {
		this.regions = regions;
		this.frames = frames;
		if (frames.length > 0) {
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			int bottom = Integer.MIN_VALUE;
			for (int index = 0; index < frames.length; ++index) {
				int[] imageInfo = regions[frames[index][0]];
				if (frames[index][1] < minX) {
					minX = frames[index][1];
				}
				if (frames[index][2] < minY) {
					minY = frames[index][2];
				}
				int imageRight, imageBottom;
				// Transform bits 4 and 16 swap the region's width and height on screen. Example: a
				// 10x20 region at (-5,0), and an 8x6 region at (3,4) with bit 16 set, give origin
				// (-5,0), right max(5,9)=9 and bottom max(20,12)=20, so the box is 14x20.
				if ((frames[index][3] & 1 << 2) != 0 || (frames[index][3] & 1 << 4) != 0) {
					imageRight = frames[index][1] + imageInfo[3 + 1];
					imageBottom = frames[index][2] + imageInfo[3];
				} else {
					imageRight = frames[index][1] + imageInfo[3];
					imageBottom = frames[index][2] + imageInfo[3 + 1];
				}
				if (imageRight > right) {
					right = imageRight;
				}
				if (imageBottom > bottom) {
					bottom = imageBottom;
				}
			}
			originX = minX;
			originY = minY;
			width = right - originX;
			height = bottom - originY;
		} else {
			// With no frames the box is empty, and hitTest then always returns false.
			originY = originX = width = height = 0;
		}
	}

	public final boolean hitTest(int x, int y, int sx, int sy, int sw, int sh) {
		// Shifts the bounding box to (x,y) and tests each axis against the target rectangle
		// through MathUtil.overlaps.
		return frames.length > 0
				? MathUtil.overlaps(x + originX, width, sx, sw) && MathUtil.overlaps(y + originY, height, sy, sh)
				: false;
	}

	public final void paint(Graphics g, Image[] tileSurfaces, int x, int y, int sx, int sy, int sw, int sh,
			Object obj, Attackable attackable) {
		paintFrames(this, g, tileSurfaces, x, y, sx, sy, sw, sh, obj, attackable);
	}

	@Override
	public final boolean equals(Object other) {
		return contentEquals(this, other);
	}

	@Override
	public final int hashCode() {
		// Uses only the bounds. Sprites equal under contentEquals always share their bounds, so
		// equal objects hash equally.
		return ((originX * 31 + originY) * 31 + width) * 31 + height;
	}

	private static void paintFrames(LayeredSprite instance, Graphics g, Image[] tileSurfaces, int x, int y, int sx,
			int sy, int sw, int sh, Object obj, Attackable attackable) {
		// Skips every frame at once when the whole box misses the target rectangle.
		if (instance.hitTest(x, y, sx, sy, sw, sh)) {
			int right = sx + sw;
			int bottom = sy + sh;
			for (int index = 0; index < instance.frames.length; index++) {
				int[] frameRef = instance.frames[index];
				int[] imageRef = instance.regions[frameRef[0]];
				int imageSize = imageRef[3];
				int imageHeight = imageRef[3 + 1];
				int imageTransform = frameRef[3];
				int imageX = imageRef[1];
				int imageY = imageRef[2];
				int frameX = x + frameRef[1];
				int frameY = y + frameRef[2];
				int frameWidth, frameHeight;
				// Same swap test as in the constructor: the width on screen comes from the
				// region's height.
				if ((imageTransform & 1 << 2) != 0 || (imageTransform & 1 << 4) != 0) {
					frameWidth = imageHeight;
					frameHeight = imageSize;
				} else {
					frameWidth = imageSize;
					frameHeight = imageHeight;
				}
				if (MathUtil.overlaps(frameX, frameWidth, sx, sw)) {
					if (MathUtil.overlaps(frameY, frameHeight, sy, sh)) {
						int frameRight = frameX + frameWidth;
						int frameBottom = frameY + frameHeight;
						// left and top measure how far the frame starts before the target
						// rectangle, and trimmedRight and trimmedBottom how far it runs past it.
						// Example: frameX 10, width 30, sx 20, sw 15 give left 10 and trimmedRight
						// 5, so a piece 15 wide is drawn at px 20.
						int left = 0;
						if (frameX < sx) {
							left = sx - frameX;
						}
						int top = 0;
						if (frameY < sy) {
							top = sy - frameY;
						}
						int trimmedRight = 0;
						if (frameRight > right) {
							trimmedRight = frameRight - right;
						}
						int trimmedBottom = 0;
						if (frameBottom > bottom) {
							trimmedBottom = frameBottom - bottom;
						}
						int px = frameX + left;
						int py = frameY + top;
						int newx, newy;
						int newWidth, newHeight;
						// Each transform code maps the screen-space trims to different source
						// edges. In the cases that swap width and height, the top and bottom trims
						// shorten the source width and the left and right trims shorten its
						// height. Codes not listed are trimmed like code 0.
						switch (imageTransform) {
						case 0:
							newx = imageX + left;
							newy = imageY + top;
							newWidth = imageSize - left - trimmedRight;
							newHeight = imageHeight - top - trimmedBottom;
							break;
						case 1:
						case 0x0a:
							newx = imageX + trimmedRight;
							newy = imageY + top;
							newWidth = imageSize - left - trimmedRight;
							newHeight = imageHeight - top - trimmedBottom;
							break;
						case 2:
						case 0x09:
							newx = imageX + left;
							newy = imageY + trimmedBottom;
							newWidth = imageSize - left - trimmedRight;
							newHeight = imageHeight - top - trimmedBottom;
							break;
						case 3:
						case 0x08:
							newx = imageX + trimmedRight;
							newy = imageY + trimmedBottom;
							newWidth = imageSize - left - trimmedRight;
							newHeight = imageHeight - top - trimmedBottom;
							break;
						case 4:
							newx = imageX + top;
							newy = imageY + trimmedRight;
							newWidth = imageSize - top - trimmedBottom;
							newHeight = imageHeight - left - trimmedRight;
							break;
						case 5:
						case 0x12:
							newx = imageX + top;
							newy = imageY + left;
							newWidth = imageSize - top - trimmedBottom;
							newHeight = imageHeight - left - trimmedRight;
							break;
						case 6:
						case 0x11:
							newx = imageX + trimmedBottom;
							newy = imageY + trimmedRight;
							newWidth = imageSize - top - trimmedBottom;
							newHeight = imageHeight - left - trimmedRight;
							break;
						case 0x10:
							newx = imageX + trimmedBottom;
							newy = imageY + left;
							newWidth = imageSize - top - trimmedBottom;
							newHeight = imageHeight - left - trimmedRight;
							break;
						default:
							newx = imageX + left;
							newy = imageY + top;
							newWidth = imageSize - left - trimmedRight;
							newHeight = imageHeight - top - trimmedBottom;
							break;
						}
						// A supplied Attackable does the drawing; otherwise
						// Display.drawSpriteRegion draws from the tile surface that the region
						// names.
						if (attackable == null)
							Display.drawSpriteRegion(g, tileSurfaces[imageRef[0]], newx, newy, newWidth, newHeight,
									imageTransform, px, py, 20);
						else
							attackable.drawRegion(g, tileSurfaces[imageRef[0]], newx, newy, newWidth, newHeight,
									imageTransform, px, py, 20);
					}
				}
			}
		}
	}

	/**
	 * Two sprites are equal only when their bounds, array lengths and every region and frame
	 * element match.
	 */
	private static boolean contentEquals(LayeredSprite instance, Object other) {
		if (other instanceof LayeredSprite) {
			LayeredSprite sp = (LayeredSprite) other;
			if (instance.originX != sp.originX || instance.originY != sp.originY || instance.width != sp.width
					|| instance.height != sp.height
					|| instance.regions.length != sp.regions.length || instance.frames.length != sp.frames.length)
				return false;
			for (int i = 0; i < instance.regions.length; i++) {
				if (instance.regions[i].length != sp.regions[i].length)
					return false;
				for (int j = 0; j < instance.regions[i].length; j++)
					if (instance.regions[i][j] != sp.regions[i][j])
						return false;
			}
			for (int i = 0; i < instance.frames.length; i++) {
				if (instance.frames[i].length != sp.frames[i].length)
					return false;
				for (int j = 0; j < instance.frames[i].length; j++)
					if (instance.frames[i][j] != sp.frames[i][j])
						return false;
			}
			return true;
		}
		return false;
	}
}
