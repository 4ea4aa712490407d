package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * DirectGraphics over MIDP's Graphics: manipulations become Sprite transforms, pixel arrays are
 * converted to ARGB and drawn as an RGB image with drawRegion. An ARGB colour's alpha blends the
 * fills and lines that follow on the emulator's Graphics, and is kept for getAlphaComponent.
 */
public class DirectGraphicsImplemented implements DirectGraphics
{
	private Graphics my_g = null;

	private int alpha = 0xFF;

	protected DirectGraphicsImplemented(Graphics g)
	{
		my_g = g;
		// Changes the passed Graphics itself, so its stroke style stays SOLID after wrapping.
		g.setStrokeStyle(Graphics.SOLID);
	}

	public void setARGBColor(int argb)
	{
		alpha = (argb >>> 24) & 0xFF;
		my_g.setColor(argb & 0x00FFFFFF);
		if (alpha != 0xFF) {
			// The emulator's Graphics draws through an AWT Graphics2D (getGraphics()): given the
			// colour with its alpha, the fills and lines that follow blend, as on the phone, until
			// the next setColor. Any other Graphics keeps the colour opaque.
			try {
				Object awt = my_g.getClass().getMethod("getGraphics").invoke(my_g);
				((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
			} catch (Exception e) {
			}
		}
	}

	public int getAlphaComponent()
	{
		return alpha;
	}

	public int getNativePixelFormat()
	{
		return TYPE_USHORT_4444_ARGB;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		my_g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
				anchor);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format)
	{
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				argb[j * width + i] = toARGB(pixels[offset + j * scanlength + i] & 0xFFFF, format,
						transparency);
			}
		}
		draw(argb, x, y, width, height, manipulation);
	}

	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format)
	{
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				argb[j * width + i] = toARGB(pixels[offset + j * scanlength + i], format,
						transparency);
			}
		}
		draw(argb, x, y, width, height, manipulation);
	}

	/**
	 * One-bit formats: a set bit is black, a clear one white; a null mask draws every pixel, else
	 * a clear mask bit leaves the pixel out. TYPE_BYTE_1_GRAY packs 8 pixels of a row in a byte,
	 * first pixel in the high bit; TYPE_BYTE_1_GRAY_VERTICAL packs 8 pixels of a column, top pixel
	 * in the low bit, and scanlength counts the bytes of one 8-pixel band.
	 */
	public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format)
	{
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int index;
				int bit;
				if (format == TYPE_BYTE_1_GRAY_VERTICAL) {
					index = offset + (j >> 3) * scanlength + i;
					bit = j & 7;
				} else {
					int n = offset + j * scanlength + i;
					index = n >> 3;
					bit = 7 - (n & 7);
				}
				boolean black = ((pixels[index] >> bit) & 1) != 0;
				boolean opaque = transparencyMask == null
						|| ((transparencyMask[index] >> bit) & 1) != 0;
				argb[j * width + i] = opaque ? (black ? 0xFF000000 : 0xFFFFFFFF) : 0;
			}
		}
		draw(argb, x, y, width, height, manipulation);
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format)
	{
		int[] argb = read(x, y, width, height);
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				pixels[offset + j * scanlength + i] = (short) fromARGB(argb[j * width + i], format);
			}
		}
	}

	public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format)
	{
		int[] argb = read(x, y, width, height);
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				pixels[offset + j * scanlength + i] = fromARGB(argb[j * width + i], format);
			}
		}
	}

	public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor)
	{
		int old = my_g.getColor();
		int oldAlpha = alpha;
		setARGBColor(argbColor);
		for (int k = 0; k < nPoints; k++) {
			int next = (k + 1) % nPoints;
			my_g.drawLine(xPoints[xOffset + k], yPoints[yOffset + k], xPoints[xOffset + next],
					yPoints[yOffset + next]);
		}
		my_g.setColor(old);
		alpha = oldAlpha;
	}

	/**
	 * Scanline fill (even-odd rule) through the centre of each pixel row.
	 */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor)
	{
		if (nPoints < 3) {
			drawPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor);
			return;
		}
		int old = my_g.getColor();
		int oldAlpha = alpha;
		setARGBColor(argbColor);
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int k = 0; k < nPoints; k++) {
			top = Math.min(top, yPoints[yOffset + k]);
			bottom = Math.max(bottom, yPoints[yOffset + k]);
		}
		int[] crossings = new int[nPoints];
		for (int row = top; row <= bottom; row++) {
			int count = 0;
			for (int k = 0; k < nPoints; k++) {
				int next = (k + 1) % nPoints;
				int x1 = xPoints[xOffset + k];
				int y1 = yPoints[yOffset + k];
				int x2 = xPoints[xOffset + next];
				int y2 = yPoints[yOffset + next];
				// Row centre row + 0.5, doubled to stay in integers.
				int centre = 2 * row + 1;
				if ((2 * y1 <= centre && 2 * y2 > centre) || (2 * y2 <= centre && 2 * y1 > centre)) {
					crossings[count++] = x1 + ((centre - 2 * y1) * (x2 - x1)) / (2 * (y2 - y1));
				}
			}
			for (int a = 1; a < count; a++) {
				for (int b = a; b > 0 && crossings[b - 1] > crossings[b]; b--) {
					int t = crossings[b];
					crossings[b] = crossings[b - 1];
					crossings[b - 1] = t;
				}
			}
			for (int a = 0; a + 1 < count; a += 2) {
				my_g.drawLine(crossings[a], row, crossings[a + 1], row);
			}
		}
		my_g.setColor(old);
		alpha = oldAlpha;
	}

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
		drawPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argbColor);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
		int old = my_g.getColor();
		int oldAlpha = alpha;
		setARGBColor(argbColor);
		my_g.fillTriangle(x1, y1, x2, y2, x3, y3);
		my_g.setColor(old);
		alpha = oldAlpha;
	}

	/**
	 * Sprite transform for a manipulation: flips first, then the counter-clockwise rotation. A
	 * vertical flip is a horizontal one turned by 180 degrees; Sprite turns clockwise.
	 */
	static int transform(int manipulation)
	{
		boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
		int rotation = manipulation & 0x1FF;
		if ((manipulation & FLIP_VERTICAL) != 0) {
			mirror = !mirror;
			rotation += 180;
		}
		switch ((360 - rotation % 360) % 360) {
		case 90:
			return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
		case 180:
			return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
		case 270:
			return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
		default:
			return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
	}

	private void draw(int[] argb, int x, int y, int width, int height, int manipulation)
	{
		if (width <= 0 || height <= 0) {
			return;
		}
		// Drawn as an image even untransformed: the emulator's drawRGB stores the pixels as they
		// are (no alpha blending, no translation, no clip).
		Image image = Image.createRGBImage(argb, width, height, true);
		my_g.drawRegion(image, 0, 0, width, height, transform(manipulation), x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads ARGB pixels back from what this Graphics draws on: the emulator's Graphics names its
	 * target image (off-screen image or screen buffer) through getImage().
	 */
	private int[] read(int x, int y, int width, int height)
	{
		int[] argb = new int[width * height];
		try {
			Image target = (Image) my_g.getClass().getMethod("getImage", new Class[0])
					.invoke(my_g, new Object[0]);
			target.getRGB(argb, 0, width, x + my_g.getTranslateX(), y + my_g.getTranslateY(),
					width, height);
		} catch (Exception e) {
			// No readable target: the pixels read as transparent black.
		}
		return argb;
	}

	static int toARGB(int p, int format, boolean transparency)
	{
		int argb;
		switch (format) {
		case TYPE_USHORT_4444_ARGB:
			argb = (((p >> 12) & 0xF) * 0x11) << 24 | (((p >> 8) & 0xF) * 0x11) << 16
					| (((p >> 4) & 0xF) * 0x11) << 8 | (p & 0xF) * 0x11;
			break;
		case TYPE_USHORT_444_RGB:
			argb = 0xFF000000 | (((p >> 8) & 0xF) * 0x11) << 16 | (((p >> 4) & 0xF) * 0x11) << 8
					| (p & 0xF) * 0x11;
			break;
		case TYPE_USHORT_1555_ARGB:
		case TYPE_USHORT_555_RGB:
			argb = ((format == TYPE_USHORT_555_RGB || (p & 0x8000) != 0) ? 0xFF000000 : 0)
					| five(p >> 10) << 16 | five(p >> 5) << 8 | five(p);
			break;
		case TYPE_USHORT_565_RGB:
			argb = 0xFF000000 | five(p >> 11) << 16 | ((p >> 3) & 0xFC | (p >> 9) & 0x3) << 8
					| five(p);
			break;
		case TYPE_INT_888_RGB:
			argb = 0xFF000000 | p;
			break;
		default:
			argb = p;
		}
		return transparency ? argb : argb | 0xFF000000;
	}

	private static int five(int bits)
	{
		bits &= 0x1F;
		return bits << 3 | bits >> 2;
	}

	static int fromARGB(int argb, int format)
	{
		int a = (argb >>> 24) & 0xFF;
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		switch (format) {
		case TYPE_USHORT_4444_ARGB:
			return (a >> 4) << 12 | (r >> 4) << 8 | (g >> 4) << 4 | b >> 4;
		case TYPE_USHORT_444_RGB:
			return (r >> 4) << 8 | (g >> 4) << 4 | b >> 4;
		case TYPE_USHORT_1555_ARGB:
			return (a >= 0x80 ? 0x8000 : 0) | (r >> 3) << 10 | (g >> 3) << 5 | b >> 3;
		case TYPE_USHORT_555_RGB:
			return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3;
		case TYPE_USHORT_565_RGB:
			return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
		case TYPE_INT_888_RGB:
			return argb & 0x00FFFFFF;
		default:
			return argb;
		}
	}
}
