/*
 * Stand-in for MicroEmulator's org.microemu.device.j2se.J2SEImmutableImage (microemu-javase-swing
 * 2.0.4): the same class, but an immutable copy of a mutable image (Image.createImage(Image), which
 * Alert makes of its image) copies the pixels into an image of its own. MicroEmulator's copy drew
 * from the mutable image's producer, and asking its size threw a NullPointerException now and then
 * from inside the AWT producer (so an alert was not made and the client's command stayed pending).
 */
package org.microemu.device.j2se;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class J2SEImmutableImage extends javax.microedition.lcdui.Image {

    private final java.awt.Image img;

    private int width = -1;

    private int height = -1;

    public J2SEImmutableImage(java.awt.Image img) {
        this.img = img;
    }

    public J2SEImmutableImage(J2SEMutableImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = copy.getGraphics();
        g.drawImage(image.getImage(), 0, 0, null);
        g.dispose();
        img = copy;
        width = copy.getWidth();
        height = copy.getHeight();
    }

    public java.awt.Image getImage() {
        return img;
    }

    public int getWidth() {
        if (width == -1) {
            width = size(true);
        }
        return width;
    }

    public int getHeight() {
        if (height == -1) {
            height = size(false);
        }
        return height;
    }

    /** Waits until the toolkit image knows its width or height (-1 on a load error). */
    private int size(final boolean wide) {
        final Object lock = new Object();
        ImageObserver observer = new ImageObserver() {
            public boolean imageUpdate(java.awt.Image image, int flags, int x, int y, int w, int h) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                return (flags & (ALLBITS | ERROR | ABORT | (wide ? WIDTH : HEIGHT))) == 0;
            }
        };
        synchronized (lock) {
            int value;
            while ((value = wide ? img.getWidth(observer) : img.getHeight(observer)) < 0) {
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    return value;
                }
            }
            return value;
        }
    }

    public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
        if (x < 0 || y < 0 || width < 0 || height < 0 || x + width > getWidth() || y + height > getHeight()) {
            throw new IllegalArgumentException("area out of the image");
        }
        if (argb == null) {
            throw new NullPointerException("argb");
        }
        PixelGrabber grabber = new PixelGrabber(img, x, y, width, height, argb, offset, scanlength);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
