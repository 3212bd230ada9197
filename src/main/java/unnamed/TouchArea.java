/*
 * Gives a sprite a fixed width and height so it works as a rectangular hit zone, offset by an
 * origin when tested or drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TouchArea extends Sprite {
     public final int width;
     public final int height;
     public boolean enabled;

     public TouchArea(int x, int y, int width, int height) {
          super(x, y);
          this.width = width;
          this.height = height;
          this.enabled = true;
     }

     /**
      * False when disabled; otherwise both the x spans and the y spans must overlap, each tested
      * by MathUtil.overlaps.
      */
     public final boolean hitTest(int originX, int originY, int otherX, int otherY, int otherWidth, int otherHeight) {
          if (this.enabled && MathUtil.overlaps(originX + this.posX, this.width, otherX, otherWidth) && MathUtil.overlaps(originY + this.posY, this.height, otherY, otherHeight)) {
               return true;
          }
          return false;
     }

     public final boolean update() {
          return true;
     }

     /**
      * Fills the area black inside the given clip, shifted by the origin.
      */
     public final void paint(Graphics graphics, int originX, int originY, int clipX, int clipY, int clipWidth, int clipHeight) {
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
          graphics.setColor(0);
          graphics.fillRect(originX + this.posX, originY + this.posY, this.width, this.height);
     }

     /**
      * True only when position and size all equal the given values.
      */
     public final boolean matchesBounds(int x, int y, int width, int height) {
          return this.posX == x && this.posY == y && this.width == width && this.height == height;
     }
}
