package com.nokia.mid.appl.intro.util;

import javax.microedition.lcdui.Image;

/** Class to load image */
public class ImageLoader {
	public ImageLoader() {
	}

	/**
	 * Loads an image from the JAR Archive
	 * 
	 * @param file
	 *            file name
	 * @return image instance
	 */
	public static Image loadImage(String file) {
		Image img = null;
		try {
			// Names resolve under /pics/ in the JAR, e.g. "logo.png" loads "/pics/logo.png".
			img = Image.createImage("/pics/" + file);
		} catch (Exception e) {
			System.out.println("Imageloader, ei kuvaa=" + e + ", file=" + file);
		}
		// Null when loading failed, so callers must check before use.
		return img;
	}
}
