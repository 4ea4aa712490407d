/*
 * A component of type 114 that loads an SVG from a class-path resource when built and draws it
 * scaled into a requested box through the M2G ScalableGraphics API. If the resource is missing or
 * fails to load, svgImage stays null and every paint call returns without drawing.
 */
package com.nokia.mid.appl.search.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;

public class MSUISVGImage extends MSUIComponent {

    protected SVGImage svgImage = null;
    protected ScalableGraphics scalableGraphics = null;

    public MSUISVGImage(String path) {
        super(114);
        scalableGraphics = ScalableGraphics.createInstance();
        InputStream in = this.getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                svgImage = (SVGImage) SVGImage.createImage(in, null);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws into a width by height box at the origin; inFocus is not used.
     */
    public void paint(int width, int height, boolean inFocus, Graphics g) {
        this.paint(g, 0, 0, width, height);
    }

    public void paint(Graphics g) {
        this.paint(g, (int)relativeX, (int)relativeY , getWidth(), getHeight());
    }

    public void paint(Graphics g, int x, int y, int width, int height) {
        if (svgImage == null) {
            return;
        }
        // bindTarget and releaseTarget must pair around render, and the viewport is set on each
        // call, so the same image scales to each box it is drawn in.
        scalableGraphics.bindTarget(g);
        svgImage.setViewportWidth(width);
        svgImage.setViewportHeight(height);
        scalableGraphics.render(x, y, svgImage);
        scalableGraphics.releaseTarget();
    }
}
