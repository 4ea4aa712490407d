package com.nokia.mid.appl.mupe.ui;

import javax.microedition.lcdui.Image;

/**
 * Loads the images a screen names (from the suite's resources) and hands them to the item that
 * asked, through its setResource (type below 0 when the load failed).
 */
public class MediaLoader {
    public void loadMedia(UIInterface ui, int type, Object requester, Object target, String path,
            int mode) {
        Image img = null;
        try {
            img = Image.createImage(path.startsWith("/") ? path : "/" + path);
        } catch (Exception e) {
        }
        ((UIItemInterface) requester).setResource(img, target, img == null ? -1 : 1);
    }
}
