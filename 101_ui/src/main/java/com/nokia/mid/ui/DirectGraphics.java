/*
 * Declares a drawing extension: flags that flip and rotate images, codes naming pixel layouts, and
 * methods that draw images, pixel arrays, polygons and triangles, or read pixels back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing extension obtained through DirectUtils.getDirectGraphics for one Graphics object.
 * Manipulations combine the flips with one counter-clockwise rotation; pixel formats name the
 * bits of each pixel (4444 is 4 bits each of alpha, red, green and blue).
 */
public interface DirectGraphics
{
	/**
	 * Flips sit in bits above any rotation, so one manipulation ORs them with a ROTATE value:
	 * FLIP_HORIZONTAL | ROTATE_90 is 0x205A.
	 */
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	int TYPE_BYTE_1_GRAY = 1;
	/**
	 * The negative code marks bytes packed down a column rather than along a row.
	 */
	int TYPE_BYTE_1_GRAY_VERTICAL = -1;
	/**
	 * Each code spells its bit layout in decimal: 565 means 5 red, 6 green and 5 blue bits.
	 */
	int TYPE_USHORT_4444_ARGB = 4444;
	int TYPE_USHORT_444_RGB = 444;
	int TYPE_USHORT_555_RGB = 555;
	int TYPE_USHORT_1555_ARGB = 1555;
	int TYPE_USHORT_565_RGB = 565;
	int TYPE_INT_888_RGB = 888;
	int TYPE_INT_8888_ARGB = 8888;

	/**
	 * Alpha travels in the top byte, and getAlphaComponent returns it.
	 */
	void setARGBColor(int rgb);

	int getAlphaComponent();

	int getNativePixelFormat();

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);

	void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format);

	void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format);

	void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor);

	void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
