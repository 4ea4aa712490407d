package com.nokia.mid.ui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The private constructor blocks instantiation. getDirectGraphics and the two createImage
 * factories work on the emulated phone's lcdui; getFont and setHeader, which no application
 * calls, still throw.
 */
public class DirectUtils {

	/**
	 * 64 is the single bit 1 << 6. It overlaps none of Font's style bits 1, 2 and 4, so it can be
	 * ORed with them.
	 */
	public static final int STYLE_LIGHT = 64;

	private DirectUtils() {}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphicsImplemented(g);
	}

	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		return Image.createImage(imageData, imageOffset, imageLength);
	}

	/**
	 * A mutable image filled with the ARGB colour. The emulator's own mutable images are opaque,
	 * so its pixel store is swapped for one with an alpha channel (device support for the
	 * transparent fills the applications ask for, such as 0x00000000 and 0x55000000); where that
	 * store cannot be reached, the image is filled with the opaque colour.
	 */
	public static Image createImage(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		try {
			java.awt.image.BufferedImage pixels = new java.awt.image.BufferedImage(width, height,
					java.awt.image.BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels.setRGB(x, y, color);
				}
			}
			java.lang.reflect.Field store = image.getClass().getDeclaredField("img");
			store.setAccessible(true);
			store.set(image, pixels);
		} catch (Throwable e) {
			Graphics g = image.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, width, height);
		}
		return image;
	}

	public static Font getFont(int fontSpecifier, int style, int size) {
		throw new RuntimeException("Stub!");
	}

	public static boolean setHeader(Displayable disp, String title, Image icon, int titlecolor, int leftbracket, int rightbracket) {
		throw new RuntimeException("Stub!");
	}
}
