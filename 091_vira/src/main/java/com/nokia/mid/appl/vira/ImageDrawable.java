/*
 * Image item fetched on demand from a ResourceCache by path and drawn inside a rectangle.
 * load(true) fetches only once and throws IOException when the cache gives null; load(false) drops
 * the image, so paint may run only while it is loaded.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawable extends Drawable {

	private Image image = null;
	private String path = null;
	private ResourceCache loader = null;

	public ImageDrawable(String path, ResourceCache loader) {
		super();
		this.path = path;
		this.loader = loader;
	}

	public final void paint(int x, int y, int w, int h, Graphics g,
			DrawContext ctx) {
		int imageX = x;
		int imageY = y;
		int imageAnchor = Graphics.TOP | Graphics.LEFT;

		// An axis where the image is at least as large as the box is pinned to the top or left
		// edge, and a smaller axis is centred. Example: a 100x50 box with a 120x30 image takes the
		// next branch, drawing at y+25 with VCENTER.
		if (image.getWidth() >= w && image.getHeight() >= h) {
			imageAnchor = Graphics.TOP | Graphics.LEFT;
		} else if (image.getWidth() >= w && image.getHeight() < h) {
			imageY = y + h / 2;
			imageAnchor = Graphics.VCENTER | Graphics.LEFT;
		} else if (image.getWidth() < w && image.getHeight() >= h) {
			imageX = x + w / 2;
			imageAnchor = Graphics.TOP | Graphics.HCENTER;
		} else {
			imageX = x + w / 2;
			imageY = y + h / 2;
			imageAnchor = Graphics.VCENTER | Graphics.HCENTER;
		}
		g.drawImage(image, imageX, imageY, imageAnchor);
	}

	public final void load(boolean load) throws IOException {
		if (load) {
			if (image == null) {
				image = loader.getImage(path);
			}
			if (image == null) {
				throw new IOException();
			}
		} else {
			image = null;
		}
	}

}
