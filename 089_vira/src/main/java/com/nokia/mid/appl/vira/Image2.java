/*
 * Holds a path and a loader, and keeps the loaded image only between setLoaded(true) and
 * setLoaded(false). paint places the image in a box: along each axis where the image is at least
 * as big as the box, it is pinned to the top or left edge, and where it is smaller, it is centred.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Speeds up dynamic loading of big graphics by introducing the laziness. A
 * component will load the image only once and then free it only when setLoaded
 * (false) will be called.
 */
public final class Image2 extends Component {
    private Image image = null;
    private String imagePath = null;
    private ImageLoader loader = null;

    public Image2(final String imagePath, final ImageLoader loader) {	
        this.imagePath = imagePath;
        this.loader = loader;
    }

    public final void paint(final int x, final int y, final int width, final int height,
        final Graphics graphics, final PaintContext ctx) {

        // A successful setLoaded(true) must come first, because the image is used unguarded.
        // Example: a 100x50 image in an 80x80 box takes the second branch and is drawn
        // left-aligned at y + 40, centred vertically.
        if (image.getWidth() >= width && image.getHeight() >= height) {
            graphics.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
        } else if (image.getWidth() >= width && image.getHeight() < height) {
            graphics.drawImage(image, x, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
        } else if (image.getWidth() < width && image.getHeight() >= height) {
            graphics.drawImage(image, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void setLoaded(boolean loaded) throws IOException {
        if (loaded) {
            // Loading happens only once; repeated true calls reuse the held image, and a null
            // result from the loader becomes an IOException.
            if (image == null) {
                image = loader.loadImage(imagePath);
            }

            if (image == null) {
                throw new IOException();
            }
        } else {
            image = null;
        }
    }
}
