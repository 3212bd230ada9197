package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a tile map: an optional grid of tile cells (image indexes, negative for none), the
 * sprites standing on it, its event areas (debuffs, each with a script) and its walls (buffs).
 * The first layer also paints the map's background colour.
 */
public final class TileLayer {

	public final String name;
	/**
	 * Null when built with the shorter constructor; setCell then throws, and drawTiles paints only
	 * the background.
	 */
	private final short[][] cells;
	private final int cols;
	private final int rows;
	private final int cellWidth;
	private final int cellHeight;
	private final int background;
	private final boolean first;
	private final Vector sprites = new Vector();
	private final Vector zones = new Vector();
	private final Vector walls = new Vector();

	public TileLayer(short[][] cells, int cols, int rows, int cellWidth, int cellHeight, String name, int background,
			boolean first) {
		this.cells = cells;
		this.cols = cols;
		this.rows = rows;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.name = name;
		this.background = background;
		this.first = first;
	}

	public TileLayer(int cols, int rows, int cellWidth, int cellHeight, String name, int background, boolean first) {
		this(null, cols, rows, cellWidth, cellHeight, name, background, first);
	}

	public final void setCell(int col, int row, short value) {
		// Indexed row first, as drawTiles reads it.
		cells[row][col] = value;
	}

	public final void addObject(Sprite sprite) {
		sprites.addElement(sprite);
	}

	public final void removeObject(Sprite sprite) {
		sprites.removeElement(sprite);
	}

	public final int getSpriteCount() {
		return sprites.size();
	}

	public final Sprite getSprite(int i) {
		return (Sprite) sprites.elementAt(i);
	}

	public final void addZone(Effect zone) {
		zones.addElement(zone);
	}

	public final int getDebuffCount() {
		return zones.size();
	}

	public final Effect getDebuff(int i) {
		return (Effect) zones.elementAt(i);
	}

	public final void addTriggerZone(Effect wall) {
		walls.addElement(wall);
	}

	public final int getBuffCount() {
		return walls.size();
	}

	public final Effect getBuff(int i) {
		return (Effect) walls.elementAt(i);
	}

	public final void bindImages(Image[] images) {
		for (int i = 0; i < sprites.size(); i++) {
			getSprite(i).setImages(images);
		}
	}

	/**
	 * Updates every sprite, drops those whose update returns false, and keeps the rest ordered by
	 * their y, so that lower sprites are drawn over higher ones.
	 */
	public final void update() {
		for (int i = 0; i < sprites.size(); i++) {
			if (!getSprite(i).update()) {
				// Steps back after a removal so the sprite moved into slot i is updated too.
				sprites.removeElementAt(i--);
			}
		}
		// Insertion sort by posY. It is stable, so sprites of equal y keep their order, and a list
		// nearly sorted from the last frame costs about one pass.
		for (int i = 1; i < sprites.size(); i++) {
			Sprite s = getSprite(i);
			int j = i;
			while (j > 0 && getSprite(j - 1).posY > s.posY) {
				sprites.setElementAt(sprites.elementAt(j - 1), j);
				j--;
			}
			sprites.setElementAt(s, j);
		}
	}

	/**
	 * Draws the cells seen in the viewport (x, y, w, h) on screen with the camera at (camX, camY);
	 * with fill, the first layer paints the background colour under them.
	 */
	public final void drawTiles(Graphics g, Image[] images, int x, int y, int w, int h, int camX, int camY,
			boolean fill) {
		// The clip is left set on return; a caller drawing outside the viewport must set its own.
		g.setClip(x, y, w, h);
		if (fill && first) {
			g.setColor(background);
			g.fillRect(x, y, w, h);
		}
		if (cells == null) {
			return;
		}
		// Visible cell range, clamped to the grid. For example, camX 50, w 100 and cellWidth 16
		// give columns 3 to 9, since 149 / 16 is 9.
		int col0 = Math.max(camX / cellWidth, 0);
		int row0 = Math.max(camY / cellHeight, 0);
		int col1 = Math.min((camX + w - 1) / cellWidth, cols - 1);
		int row1 = Math.min((camY + h - 1) / cellHeight, rows - 1);
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				int cell = cells[row][col];
				// Negative cells are empty; a null image leaves its cell unpainted.
				if (cell >= 0 && images[cell] != null) {
					g.drawImage(images[cell], x + col * cellWidth - camX, y + row * cellHeight - camY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/** Draws the sprites that show in the viewport, each at its position less the camera. */
	public final void drawObjects(Graphics g, int x, int y, int w, int h, int camX, int camY) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = getSprite(i);
			int sx = x + s.posX - camX;
			int sy = y + s.posY - camY;
			if (s.hitTest(sx, sy, x, y, w, h)) {
				// Set before each paint, so every sprite is cut to the viewport whatever the
				// sprite before left.
				g.setClip(x, y, w, h);
				s.paint(g, sx, sy, x, y, w, h);
			}
		}
	}
}
