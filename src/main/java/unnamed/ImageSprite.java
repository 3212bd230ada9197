/*
 * Draws one image from the inherited images array, selected by frameIndex, anchored so its bottom
 * centre sits on the given point; hitTest uses that same anchor. update does nothing and always
 * returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 单张图片精灵
 * 
 */
public final class ImageSprite extends Sprite {
	
	/** 图片序号。 */
	private short frameIndex;
	
	
	/**
	 * <p>
	 * 创建指定图片在指定坐标的精灵对象。
	 * </p>
	 * 
	 * @param index 图片序号
	 * @param x 初始X
	 * @param y 初始Y
	 */
	public ImageSprite(short index, int x, int y) {
		super(x, y);
		frameIndex = index;
	}
	
	
	public final boolean update() {
		return true;
	}
	
	
	public final boolean hitTest(int tx, int ty, int rx, int ry, int rw, int rh) {
		final Image[] frames = this.images;
		final int w = frames[frameIndex].getWidth();
		final int h = frames[frameIndex].getHeight();
		// E.g. a 16x24 image at tx 50, ty 100 gives a box from x 42, width 16, and y 76, height
		// 24.
		if (MathUtil.overlaps(tx - (w >> 1), w, rx, rw) && MathUtil.overlaps(ty - h, h, ry, rh)) {
			return true;
		}
		return false;
	}
	
	
	public final void paint(Graphics g, int x, int y, int cx, int cy, int cw, int ch) {
		final Attackable scene = this.scene;
		final Image[] frames = this.images;
		
		// Without a scene the clip is set and the image drawn directly; otherwise the whole image
		// goes through the scene's drawRegion with transform 0.
		if (scene == null) {
			g.setClip(cx, cy, cw, ch);
			g.drawImage(frames[frameIndex], x, y, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			scene.drawRegion(g, frames[frameIndex], 0, 0, frames[frameIndex].getWidth(), frames[frameIndex].getHeight(),
					0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	
}
