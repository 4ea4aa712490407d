/*
 * Caches images by resource path in a static table, so each path is read once until releaseImage
 * drops it; a path that fails to load gets a cached 1x1 blank image instead of an exception, and
 * is not retried until released.
 */
package com.nokia.mid.appl.kqq4.ui.library;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads the suite's images once and keeps them until released. */
public class ResourceLoader {
    private static final Hashtable images = new Hashtable();

    public static synchronized Image loadImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                image = Image.createImage(1, 1);
            }
            images.put(path, image);
        }
        return image;
    }

    public static Image getImage(String path) {
        return loadImage(path);
    }

    public static Image load(String path) {
        return loadImage(path);
    }

    public static synchronized void releaseImage(String path) {
        images.remove(path);
    }
}
