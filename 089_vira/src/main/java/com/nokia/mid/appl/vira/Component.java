/*
 * Base type for drawable components: subclasses must implement paint for a given rectangle, while
 * setArea and setMenu are empty hooks a subclass may override.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

/**
 * Renders component on graphics context
 */
public abstract class Component {
    public abstract void paint(
        final int x, final int y, final int width, final int height,
        final Graphics graphics, final PaintContext ctx);

    public final Component getSelf() {
        return this;
    }

    public void setArea(final ClipRect area) {
    }

    public void setMenu(final Menu menu) {
    }
}
