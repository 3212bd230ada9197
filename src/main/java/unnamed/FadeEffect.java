package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image region with its alpha scaled, optionally flipped upside down (a reflection).
 */
public final class FadeEffect {

	public final void draw(Graphics g, Image img, boolean flip, double alpha, int sx, int sy, int sw, int sh, int dx,
			int dy, int anchor) {
		if (sw <= 0 || sh <= 0) {
			return;
		}
		// A new buffer is built per call. The source region must lie inside the image.
		int[] pixels = new int[sw * sh];
		img.getRGB(pixels, 0, sw, sx, sy, sw, sh);
		int[] out = new int[pixels.length];
		for (int row = 0; row < sh; row++) {
			// When flipping, output row 0 takes the source's last row.
			int from = (flip ? sh - 1 - row : row) * sw;
			for (int col = 0; col < sw; col++) {
				int p = pixels[from + col];
				// Only alpha is scaled; colour bits are kept. For example, alpha 255 at 0.5 gives
				// 127 after truncation.
				int a = (int) ((p >>> 24) * alpha);
				out[row * sw + col] = (a << 24) | (p & 0xFFFFFF);
			}
		}
		// Turns the anchor into a top-left corner. With HCENTER and sw 40, dx moves left by 20.
		dx -= (anchor & Graphics.RIGHT) != 0 ? sw : (anchor & Graphics.HCENTER) != 0 ? sw >> 1 : 0;
		dy -= (anchor & Graphics.BOTTOM) != 0 ? sh : (anchor & Graphics.VCENTER) != 0 ? sh >> 1 : 0;
		// Only the part inside the clip is passed on, since the host's drawRGB does not clip.
		int left = Math.max(dx, g.getClipX());
		int top = Math.max(dy, g.getClipY());
		int right = Math.min(dx + sw, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(dy + sh, g.getClipY() + g.getClipHeight());
		if (left < right && top < bottom) {
			// The offset skips the clipped-off part. With dx -5 and a clip x of 0, drawing starts
			// at source column 5 of the top row.
			g.drawRGB(out, (top - dy) * sw + left - dx, sw, left, top, right - left, bottom - top, true);
		}
	}
}
