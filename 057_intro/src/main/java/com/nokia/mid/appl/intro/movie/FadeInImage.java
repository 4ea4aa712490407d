package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.BaseScreen;
import com.nokia.mid.appl.intro.CanvasHost;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fades an image in (direction 1) or out (any other direction) on a black
 * background.
 */
public class FadeInImage extends BaseScreen {

    /* ------ Instance data ------ */
    private final int width, height;
    private final int[] pixels;
    private Image image;
    private int offsetX, offsetY;
    private final int totalFrames;
    private int frame = -1;
    private final int direction;
    private int imageX, imageY;

    /* ------ Instance management ------ */
    /** Constructor. Prepares an image fader effect. */
    public FadeInImage(final Image image, final int frames, int direction) {
        this.totalFrames = frames;
        this.direction = direction;
        // Fade-in counts up from -1, so the first update paints frame 0 (transparent). Fade-out
        // starts at frames, so the first update paints frames - 1 (opaque).
        this.frame = direction == 1 ? -1 : frames;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
    }

    /* ------ Canvas overriding methods ------ */
    /** Should activate itself. */
    public void enter(final CanvasHost host) {
        super.enter(host);
        if (image != null) {
            imageX = (host.screenWidth() - image.getWidth()) / 2 + offsetX;
            imageY = offsetY;
        }
    }

    /** Updates its animation state. */
    public void update() {
        if (direction == 1) {
            frame++;
        } else {
            frame--;
        }   
    }

    /** Paints this canvas. */
    public void paint(final Graphics g) {
        // Calculate the "opacity":
        final int v = (int) (255 * Math.sin(Math.PI / 2 * frame
                                            / (totalFrames - 1)));

        final int length = pixels.length;
        for (int i = 0; i < length; i++) {
            // Only the alpha byte is replaced and the RGB is kept. Because of that, rewriting
            // pixels in place each paint does not pile up fades.
            final int pixel = (pixels[i] & 0xFFFFFF) + (v << 24);
            pixels[i] = pixel;
        }

        g.setColor(0x000000);
        // Black shows through wherever the image is still transparent.
        g.fillRect(0, 0, screenWidth(), screenHeight());
        if (image != null) {
            g.drawImage(image, screenWidth() / 2, 0, Graphics.HCENTER 
                    | Graphics.TOP);
            g.drawImage(Image.createRGBImage(pixels, width, height, true),
                    imageX, imageY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(Image.createRGBImage(pixels, width, height, true),
                    screenWidth() / 2, 0, Graphics.HCENTER 
                    | Graphics.TOP);
        }
    }

    /** Returns whether this canvas is ready to transition to the next canvas of 
     * the sequence.                                                   
     */
    public boolean isModal() {
        if (direction == 1) {
            // Exact match. With 10 frames, a fade-in ends after 10 updates (-1 to 9) and a
            // fade-out after 10 updates (10 to 0).
            return frame == totalFrames - 1;
        } else {
            return frame == 0;
        }
    }

}
