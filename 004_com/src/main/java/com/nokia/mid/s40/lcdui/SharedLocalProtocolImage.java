/*
 * Every method here returns a fixed empty result (null, false or "") or does nothing. Because the
 * constructor is private and create and createFromURI always return null, no instance is ever
 * produced.
 */
package com.nokia.mid.s40.lcdui;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SharedLocalProtocolImage {
    private SharedLocalProtocolImage() {
    }

    public static SharedLocalProtocolImage create(Connection source, int w,
            int h) {
        return null;
    }

    public static SharedLocalProtocolImage createFromURI(Connection source,
            String URI) {
        return null;
    }

    public Graphics beginUpdate(boolean calledBySIL) {
        return null;
    }

    public void endUpdate() {
    }

    public boolean canUpdate() {
        return false;
    }

    public void dispose() {
    }

    public void draw(Graphics g) {
    }

    public void drawImage(Graphics g, int x, int y, int anch)
            throws IOException {
    }

    public Image getAsImage() {
        return null;
    }

    public String getURI() {
        return "";
    }
}
