package com.nokia.mid.ui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The private constructor blocks instantiation, and every static method throws.
 */
public class DirectUtils {

	/**
	 * 64 is the single bit 1 << 6. It overlaps none of Font's style bits 1, 2 and 4, so it can be
	 * ORed with them.
	 */
	public static final int STYLE_LIGHT = 64;

	private DirectUtils() {}

	public static DirectGraphics getDirectGraphics(Graphics obj) {
		throw new RuntimeException("Stub!");
	}

	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		throw new RuntimeException("Stub!");
	}

	public static Image createImage(int width, int height, int color) {
		throw new RuntimeException("Stub!");
	}

	public static Font getFont(int fontSpecifier, int style, int size) {
		throw new RuntimeException("Stub!");
	}

	public static boolean setHeader(Displayable disp, String title, Image icon, int titlecolor, int leftbracket, int rightbracket) {
		throw new RuntimeException("Stub!");
	}
}
