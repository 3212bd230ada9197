/*
 * Serves as the abstract base for drawable objects: it holds a position, an image array, a
 * free-form tag and a scene reference. Subclasses supply the per-frame update, the hit test and
 * painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite 
{
    // fields
    public Object tag;
    public int posX;
    public int posY;
    /**
     * The field is public and set by callers, not by the constructor, so it stays null until
     * assigned.
     */
    public Attackable scene;
    public Image[] images;

    // constructor
    public Sprite(int x, int y)
    {
        posX = x;
        posY = y;
    }

    // public methods
    public void setX(int x)
    {
        posX = x;
    }

    public void setY(int y)
    {
        posY = y;
    }

    public void setImages(Image[] images)
    {
        this.images = images;
    }

    public abstract boolean update();

    public abstract boolean hitTest(int offsetX, int offsetY, int regionX, int regionY, int regionW, int regionH);

    /**
     * Draws the sprite at the screen point inside the clip rectangle.
     */
    public abstract void paint(Graphics g, int screenX, int screenY, int clipX, int clipY, int clipW, int clipH);
}
