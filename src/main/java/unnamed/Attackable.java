package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hook that draws one image region of a sprite in place of Display.drawSpriteRegion; transform is
 * in the bit code of the .ant files.
 */
public interface Attackable {

	/**
	 * Takes the same arguments as Display.drawSpriteRegion, so it can stand in for it.
	 */
	void drawRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y,
			int anchor);
}
