/*
 * Holds an image created once at a fixed size, together with its Graphics. It also holds a
 * validity flag that starts true and changes only through setValid.
 */
package com.nokia.mid.appl.golf;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OffscreenBuffer {
    Image image;
    Graphics graphics;
    boolean valid;

    public OffscreenBuffer(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
        this.valid = true;
    }

    public Image getImage() {
        return this.image;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Graphics getGraphics() {
        return this.graphics;
    }
}
