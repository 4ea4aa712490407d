/*
 * Static helpers and shared drawing constants: three plain proportional fonts, a size table, and
 * image creation from bytes or a resource path.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageUtils {

	public static final int[] sizes = new int[] { 10, 20, 30, 40, 50, 60, 70,
			80, 90, 100 };
	
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
	public static final Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_LARGE);

	public static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	/**
	 * Returns null when the resource cannot be read instead of throwing.
	 */
	public static Image loadImage(String url) {
		Image img = null;

		try {
			img = Image.createImage(url);
		} catch (IOException e) {
			img = null;
		}

		return img;
	}
}
