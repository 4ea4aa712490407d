/*
 * Describes a rectangular area of a page, with position, size, layer, fill and an optional painted
 * element, and paints that element clipped to the visible view. compareRegion orders regions by
 * row and then by column, with the column order reversed when ascending is false. applyStyles
 * resolves the fill from a theme's fallback style before painting. startRefresh runs a task on a
 * per-region Timer that repaints the area on a display holder and advances a scrolling painter.
 * Losing focus or a call to onRefresh cancels that task.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * ClipRegion specifies the style and content of an area of a page that can be filled with decorated graphics.
 * Regions are ordered by their position.
 */
public class ClipRegion implements Widget, Refreshable {
    private String tag = null;
    private int y = -1;
    private int x = -1;
    private int width = -1;
    private int height = -1;
    private int layer = -1;
    private String styleName = null;
    private boolean ascending = true;
    /**
     * Used only when a style name is set; by default the region paints no background.
     */
    private int fillColor = 0xFFFFFF;
    private boolean transparent = true;
    private Element painter = null;
    private TimerTask refreshTask = null;
    private Rect eventSink;  //Link widget/grid
    private Refreshable listener;
    /**
     * Display holder repainted by the refresh task; set by startRefresh.
     */
    private Display3 field = null;
    /**
     * The position of its owner shifts the repaint rectangle in the refresh task.
     */
    private DrawableGroup overlay;
    /**
     * Created on the first startRefresh and reused by later tasks.
     */
    private Timer timer = null;

    public ClipRegion(String tag, int y, int x, int width, int height, int layer, boolean ascending) {
        this.tag = tag;
        this.y = y;
        this.x = x;
        this.width = width;
        this.height = height;
        this.layer = layer;
        this.ascending = ascending;
    }

    public int getY() {
        return y;
    }

    public int getX() {
        return x;
    }

    public int getLayer() {
        return layer;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns -1, 0 or 1, comparing y first and x only within the same row. With this region's
     * ascending set to false the x order is reversed, so this at x=10 against another at x=5 gives
     * -1. Any argument that is not a ClipRegion throws IllegalArgumentException.
     */
    public int compareRegion(Object element) {
        int diff = 0;
        if (element instanceof ClipRegion) {
            ClipRegion region = ((ClipRegion) element);
            if (this.y == region.getY()) {
                 if (!ascending) {
                    if (this.x > region.getX()) {
                        diff = -1;
                    }
                    else if (this.x < region.getX()) {
                        diff = 1;
                    }
                    else {
                        diff = 0;
                    }
                }
                else {
                   if (this.x < region.getX()) {
                        diff = -1;
                    }
                    else if (this.x > region.getX()) {
                        diff = 1;
                    }
                    else {
                        diff = 0;
                    }
                }
            }
            else if (this.y < region.getY()) {
                diff = -1;
            }
            else if (this.y > region.getY()) {
                diff = 1;
            }
        }
        else {
            throw new IllegalArgumentException("Object to be compared must be a Region."); //NOI18N
        }
        return diff;
    }

    /**
     * The origin is moved by the offsets but clamped to the view's far edge, while the size is cut
     * against the view size alone. For example, x=80, width=40 and viewWidth=100 give clipWidth
     * 100 - 80 = 20.
     */
    private void setClipRegion(int offsetX, int offsetY, int viewWidth, int viewHeight, Graphics g) {
        int startX = -1;
        int startY = -1;
        int clipWidth = -1;
        int clipHeight = -1;

        if (this.x + offsetX < offsetX + viewWidth) {
            startX = this.x + offsetX;
        }
        else {
            startX = offsetX + viewWidth;
        }
        if (this.y + offsetY < offsetY + viewHeight) {
            startY = this.y + offsetY;
        }
        else {
            startY = offsetY + viewHeight;
        }

        if (this.x + this.width <= viewWidth) {
            clipWidth = this.width;
        }
        else {
            clipWidth = viewWidth - this.x;
        }

        if (this.y + this.height <= viewHeight) {
            clipHeight = this.height;
        }
        else {
            clipHeight = viewHeight - this.y;
        }

        g.setClip(startX, startY, clipWidth, clipHeight);
    }

    public void setPainter(Element painter) {
        this.painter = painter;
    }

    public Element getPainter() {
        return this.painter;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public void paint(int offsetX, int offsetY, int w, int h, Graphics g) {
        paintWithListener(offsetX,offsetY,w,h,g,null);
    }

    public void paintWithListener(int offsetX, int offsetY, int w, int h, Graphics g, Refreshable notifyTarget) {
        // Clip and fill use this region's coordinates shifted by the offsets.
        setClipRegion(offsetX,offsetY,w,h,g);
        if (!this.transparent) {
            g.setColor(this.fillColor);
            g.fillRect(this.x + offsetX, this.y + offsetY, this.width, this.height);
        }

        if (this.painter != null) {
            // The painter gets this region as its refresh target only when a listener is set, so
            // its callbacks reach onRefresh.
            if (this.listener == null) {
                this.painter.paint(this.x + offsetX, this.y + offsetY, this.width, this.height, g, null);
            }
            else {
                this.painter.paint(this.x + offsetX, this.y + offsetY, this.width, this.height, g, this);
            }
        }
    }

    /**
     * The copy carries tag, geometry, layer, ordering, style name and a copied painter. Fill,
     * listener, overlay and refresh state start at their defaults, so applyStyles must run again
     * on it.
     */
    public ClipRegion copy() {
        ClipRegion copy = new ClipRegion(this.tag, this.y, this.x, this.width, this.height, this.layer, this.ascending);
        copy.setStyleName(this.styleName);
        if (this.painter != null) {
            copy.setPainter(this.painter.copy());
        }
        return copy;
    }

    public void setOverlay(DrawableGroup overlay) {
        this.overlay = overlay;
    }

    /**
     * A style name missing from the theme yields a transparent default, leaving the region
     * unfilled. The painter is styled even when the region has no style name.
     */
    public void applyStyles(ThemeRegistry theme) {
        if (this.styleName != null) {
            Item2 style = theme.getFallbackStyle(styleName);
            this.transparent = style.isTransparent();
            this.fillColor = style.getColor();
        }
        if (this.painter != null) {
            painter.applyStyles(theme);
        }
    }

    /**
     * Losing focus cancels any running refresh task first; only three painter types react, each
     * through its own method.
     */
    public void setFocused(boolean b) throws IOException {
        if (!b && this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }
        if (this.painter != null) {
            if (this.painter instanceof FontHolder) {
                ((FontHolder) this.painter).setFocused(b);
            }
            else if (this.painter instanceof ImageButton) {
                ((ImageButton) this.painter).setFocused(b);
            }
            else if (this.painter instanceof ScrollingContainer) {
                ((ScrollingContainer) this.painter).resetOffset(b);
            }
        }
    }

    public String toString() {
        return super.toString();
    }

    public void setListener(Refreshable listener) {
        this.listener = listener;
    }

    /**
     * Starts a periodic repaint of this region; if the painted component is a scrolling container it is also
     * advanced on every tick.
     * @param listener refresh listener
     * @param displayHolder display holder container on 'rendered' page
     */
    public void startRefresh(Refreshable listener, final Display3 displayHolder, final long delay1, final long delay2) {
        this.listener = listener;
        this.field = displayHolder;

        if (this.timer == null) {
            this.timer = new Timer();
        }
        // Only one task runs at a time; the previous one is cancelled before it is replaced.
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }
        this.refreshTask = new TimerTask() {
            public void run() {
                // Does nothing until both a display holder and a listener are set.
                if (field != null && ClipRegion.this.listener != null) {
                    int xo = 0;
                    int yo = 0;
                    if (overlay != null) {
                        xo = overlay.getOwner().getX();
                        yo = overlay.getOwner().getY();
                    }
                    int xx = xo + x;
                    int yy = yo + y;
                    int w2 = width;
                    int h2 = height;
                    // The repaint area is the region moved by the overlay owner's position and
                    // grown by one pixel on each side.
                    field.repaint(xx - 1, yy - 1, w2 + 2, h2 + 2);
                    if (painter instanceof ScrollingContainer) {
                        ((ScrollingContainer)painter).scroll();
                    }
                }
            }
        };
        // Other painters refresh once a second; scrolling ones use delay1 when computeMode returns
        // 1 and delay2 otherwise.
        long delay = 1000;
        if (this.painter != null && this.painter instanceof ScrollingContainer) {
            if (((ScrollingContainer)painter).computeMode(this.width, this.height) == 1) {
                delay = delay1;
            }
            else {
                delay = delay2;
            }
        }
        // First run after 500 ms, then at a fixed rate.
        this.timer.scheduleAtFixedRate(this.refreshTask, 500, delay);
    }

    /**
     * Checks whether the currently painted element is a scrolling container with a blinking text area.
     * @return boolean value.
     */
    public boolean isBlinking() {
        boolean blink = false;
        if (this.painter != null && this.painter instanceof ScrollingContainer) {
            // Answers false for any painter that is not a ScrollingContainer.
            blink = ((ScrollingContainer) this.painter).handleTouch(this.width, this.height);
        }
        return blink;
    }

    /**
     * Stops the periodic repaint and passes the notification on, so a painter calling this ends
     * the region's refresh cycle.
     */
    public void onRefresh() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }
        if (this.listener != null) {
            this.listener.onRefresh();
        }
    }

    public void setOwner(Rect handler) {
        this.eventSink = handler;
    }
}
