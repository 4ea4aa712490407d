package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Basic implementation of the image entry.
 * 
 *  
 */
public final class ImageItem extends Renderable2 {
	
	private Image image = null;
	private String path = null;
	private ContentLoader loader = null;
	
	/**
	 * Constructor to initialise item image.
	 * 
	 * @param path
	 *            url of image item image
	 */
	public ImageItem(String path, ContentLoader loader) {
		this.path = path;
		this.loader = loader;
	}
	/**
	 * Draws image on highlighted or not-highlighted field.
	 * 
	 * @param x
	 *            of field
	 * @param y
	 *            of field
	 * @param width
	 *            of field
	 * @param height
	 *            of field
	 * @param g
	 *            graphics context
	 * @param r
	 *            refreshable
	 * @see Refreshable
	 * @see Graphics
	 */
	public final void draw(int x, int y, int width, int height, Graphics g,
			Refreshable r) {

		// setLoaded(true) must have succeeded before drawing. On each axis, an image at least as
		// large as the field is anchored at the field's left or top edge, and a smaller one is
		// centered. For example, a 40-wide image in a 128-wide field is centered at x + 64 and
		// spans x + 44 to x + 84.
		if (image.getWidth() >= width && image.getHeight() >= height) {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);

		} else if (image.getWidth() >= width && image.getHeight() < height) {
			g.drawImage(image, x, y + height / 2, Graphics.LEFT
					| Graphics.VCENTER);
		} else if (image.getWidth() < width && image.getHeight() >= height) {
			g.drawImage(image, x + width / 2, y, Graphics.HCENTER
					| Graphics.TOP);
		} else {
			g.drawImage(image, x + width / 2, y + height / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	
	/**
	 * Loads the image when flag is true, releases it otherwise.
	 * 
	 * @param flag to indicate loading or unloading
	 * @throws IOException if the image cannot be loaded
	 */
	public final void setLoaded(boolean flag) throws IOException {
		if(flag){
			if(image==null){
				// Loads only once; further calls with true reuse the loaded image.
				image = loader.getImage(path);	
			}
			if(image == null){
				// A null result from the loader becomes an IOException, and the image stays null.
				throw new IOException();
			}
		}
		else{
			// Dropping the reference lets the image memory be reclaimed.
			image = null;
		}
	}
}
