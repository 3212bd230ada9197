package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A raw ARGB image (.pix): int width, int height, then width * height ARGB ints row by row.
 */
public final class PixelMatrix {

	public int width;
	public int height;
	public int[] pixels;

	public static PixelMatrix readMatrix(DataInputStream in) throws IOException {
		PixelMatrix m = new PixelMatrix();
		m.width = in.readInt();
		m.height = in.readInt();
		// width * height ints follow the 8-byte header: a 3x2 matrix holds 6 ints. Pixel (x, y) is
		// at y * width + x.
		m.pixels = new int[m.width * m.height];
		for (int i = 0; i < m.pixels.length; i++) {
			m.pixels[i] = in.readInt();
		}
		return m;
	}
}
