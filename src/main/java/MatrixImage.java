/*
 * Keeps a row-major grid of ARGB ints, with pixel (x, y) at index y * width + x. setColor writes
 * one pixel, crop copies a rectangle into a new image, and paint plots each non-transparent pixel
 * as a one-point line at an offset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A bitmap of ARGB pixels. 0xFFFFFFFF marks a transparent pixel, which paint leaves undrawn.
 */
class MatrixImage {

	int width;
	int height;
	int[] pixels;

	public MatrixImage(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
	}

	public void setColor(int x, int y, int color) {
		pixels[y * width + x] = color;
	}

	public MatrixImage crop(int x, int y, int w, int h) {
		MatrixImage mi = new MatrixImage(w, h);
		for (int j = 0; j < h; ++j) {
			// Row j of the copy comes from source row y + j, so the rectangle must lie inside this
			// image.
			System.arraycopy(pixels, (y + j) * width + x, mi.pixels, j * w, w);
		}
		return mi;
	}

	public void paint(Graphics g, int x, int y) {
		for (int j = 0; j < height; ++j) {
			for (int i = 0; i < width; ++i) {
				int color = pixels[j * width + i];
				if (color == 0xFFFFFFFF) continue;
				g.setColor(color);
				g.drawLine(x + i, y + j, x + i, y + j);
			}
		}
	}

}
