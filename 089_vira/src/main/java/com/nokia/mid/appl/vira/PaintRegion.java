/*
 * A rectangle with a z-order that optionally fills its background and paints a Component inside
 * it, offset by the caller's origin. Regions sort by row, then by column in either direction. When
 * the component is a TextPanel, a java.util.Timer task repeatedly repaints the region on an
 * EventTarget and advances the text. setActive passes activation down to the component, and
 * applyStyle takes transparency and colour from a named Menu style.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangular screen region holding a drawable component.
 */
public final class PaintRegion
    implements Page, PaintContext
{
    /**
     * Geometry and z-order stay at -1 only until the constructor assigns them.
     */
    private int y = -1;
    private int x = -1;
    private int width = -1;
    private int height = -1;
    private int zOrder = -1;
    private String label = null;
    private Component drawable = null;
    private String styleName = null;
    /**
     * Set from the constructor's ascending argument; when true, regions in the same row sort by
     * increasing x.
     */
    private boolean descending = true;
    /**
     * White, used only once applyStyle has made the region opaque.
     */
    private int backgroundColor = 0x00ffffff;
    private boolean transparent = true;
    private Source target;
    private Timer timer;
    private PaintContext owner;
    private EventTarget canvas = null;
    private TimerTask animationTask = null;

    public PaintRegion(final String label,
		  		       final int vpos,
                       final int hpos,
                       final int width,
                       final int height,
                       final int zOrder,
                       final boolean ascending)
    {
        this.timer = null;
        this.target = null;
        this.label = label;
        this.y = vpos;
        this.x = hpos;
        this.width = width;
        this.height = height;
        this.zOrder = zOrder;
        this.descending = ascending;
    }

    public final int getY()
    {
        return y;
    }

    public final int getX()
    {
        return x;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getWidth()
    {
        return width;
    }

    public final void draw(int x, int y, int width, int height, Graphics g)
    {
        drawRegion(x, y, width, height, g, null);
    }

    public final void drawRegion(int x, int y, int width, int height, Graphics g, PaintContext caller)
    {
        // The clip is set first so that both the fill and the component stay inside the region.
        setClipRegion(x, y, width, height, g);

        if (transparent == false) {
            g.setColor(backgroundColor);
            g.fillRect(this.x + x, this.y + y, this.width, this.height);
        }

        if (drawable != null) {
            // The region is passed as context only when an owner is set, letting the component
            // call back into it.
            if (owner == null) {
                drawable.paint(this.x + x, this.y + y, this.width, this.height, g, null);
            } else {
                drawable.paint(this.x + x, this.y + y, this.width, this.height, g, this);
            }
        }
    }

    /**
     * Smaller y always sorts first; for equal y, e.g. x = 5 against x = 20, the result is -1 when
     * descending is true and 1 when it is false.
     */
    public final int compareTo(Object obj)
    {
        int result = 0;

        if (obj instanceof PaintRegion) {
            PaintRegion compReg = (PaintRegion)obj;

            if (!descending) {
                if (y == compReg.getY()) {
                    if (x > compReg.getX()) {
                        result = -1;
                    } else if (x < compReg.getX()) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                } else if (y < compReg.getY()) {
                    result = -1;
                } else if (y > compReg.getY()) {
                    result = 1;
                }
            } else {
                if (y == compReg.getY()) {
                    if (x < compReg.getX()) {
                        result = -1;
                    } else if (x > compReg.getX()) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                } else if (y < compReg.getY()) {
                    result = -1;
                } else if (y > compReg.getY()) {
                    result = 1;
                }
            }

            return result;
        } else {
            throw new IllegalArgumentException("Object to be compared must be a Region.");
        }
    }

    /**
     * Clamps the origin to the area's right and bottom edges and trims the size to fit, e.g. x =
     * 150, width 40 in an area 176 wide gives width 26.
     */
    private void setClipRegion(final int xoffset,
                               final int yoffset,
                               final int width,
                               final int height,
                               final Graphics g)
    {
        int regionX;
        int regionY;
        int regionWidth;
        int regionHeight;

        if (x + xoffset < xoffset + width) {
            regionX = (x + xoffset);
        } else {
            regionX = xoffset + width;
        }

        if (y + yoffset < yoffset + height) {
            regionY = (y + yoffset);
        } else {
            regionY = height + yoffset;
        }

        if (x + this.width <= width) {
            regionWidth = this.width;
        } else {
            regionWidth = width - x;
        }

        if (y + this.height <= height) {
            regionHeight = this.height;
        } else {
            regionHeight = height - y;
        }

        g.setClip(regionX, regionY, regionWidth, regionHeight);
    }

    public final void setDrawable(Component drawable)
    {
        this.drawable = drawable;
    }

    public final String getLabel()
    {
        return label;
    }

    public final int getZOrder()
    {
        return zOrder;
    }

    public final void setStyleName(String styleName)
    {
        this.styleName = styleName;
    }

    /**
     * Copies geometry, sort direction, style name and the component's getSelf; target, owner,
     * colours and timer are not copied, and the colours return on the next applyStyle.
     */
    public final PaintRegion copy()
    {
        PaintRegion l = new PaintRegion(label, y, x, width, height, zOrder, descending);
        l.setStyleName(styleName);

        if (drawable != null) {
            l.setDrawable(drawable.getSelf());
        }

        return l;
    }

    public final void setTarget(Source value)
    {
        this.target = value;
    }

    public final Component getDrawable()
    {
        return drawable;
    }

    public final void setOwner(PaintContext parent)
    {
        this.owner = parent;
    }

    /**
     * Cancels any earlier task and reuses one Timer per region; the new task is scheduled only for
     * a TextPanel, first after 500 ms, then every skipSize ms when computeState returns 1,
     * otherwise every endSkip ms.
     */
    public final void startAnimation(PaintContext src, EventTarget canvas, final long skipSize, final long endSkip)
    {
        this.owner = src;
        this.canvas = canvas;

        if (animationTask != null) {
            animationTask.cancel();
        }

        animationTask = null;

        if (timer == null) {
            timer = new Timer();
        }

        animationTask  = new TimerTask() {
                public final void run() {
                    // Does nothing until both a canvas and an owner are set.
                    if (PaintRegion.getCanvasOf(PaintRegion.this) != null &&
                            PaintRegion.getOwnerOf(PaintRegion.this) != null)
                    {
                        // Take into account the offset of the parent source
                        int xOffset = 0;
                        int yOffset = 0;

                        if (PaintRegion.getTargetOf(PaintRegion.this) != null) {
                            xOffset = PaintRegion.getTargetOf(PaintRegion.this).getBounds().x;
                            yOffset = PaintRegion.getTargetOf(PaintRegion.this).getBounds().y;
                        }

                        int x = xOffset + PaintRegion.getX(PaintRegion.this);
                        int y = yOffset + PaintRegion.getY(PaintRegion.this);
                        int width = PaintRegion.getWidth(PaintRegion.this);
                        int height = PaintRegion.getHeight(PaintRegion.this);

                        // Repaints one pixel beyond each edge, e.g. x 10, y 20, 50 by 12 gives
                        // repaint(9, 19, 52, 14).
                        PaintRegion.getCanvasOf(PaintRegion.this).repaint(x - 1, y - 1, width + 2, height + 2);

                        if (PaintRegion.getDrawableOf(PaintRegion.this) instanceof TextPanel) {
                            ((TextPanel)PaintRegion.getDrawableOf(PaintRegion.this)).advance();
                        }
                    }
                }
            };
        long cycleTime = 0L;
        TextPanel textPanel;

        if (drawable != null && drawable instanceof TextPanel) {
            textPanel = (TextPanel)drawable;

            int state = textPanel.computeState(width, height);

            if (state == 1) {
                cycleTime = skipSize;
            } else {
                cycleTime = endSkip;
            }

            timer.scheduleAtFixedRate(animationTask, 500, cycleTime);
        }
    }

    /**
     * Only a TextPanel can report animation, and it decides using this region's size.
     */
    public final boolean isAnimated()
    {
        boolean animating = false;

        if (drawable != null) {
            if (drawable instanceof TextPanel) {
                TextPanel textPanel = (TextPanel)drawable;

                animating = textPanel.isInteractive(width, height);
            }
        }

        return animating;
    }

    /**
     * The timer thread is kept for reuse; the owner is asked to repaint so the last frame is
     * redrawn.
     */
    public final void stopAnimation()
    {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }

        if (owner != null) {
            owner.requestRepaint();
        }
    }

    public final void onBoundsChanged(ClipRect clip)
    {
        // NOP
    }

    /**
     * Static accessors through which the anonymous timer task reads the region's fields.
     */
    static final EventTarget getCanvasOf(PaintRegion region)
    {
        return region.canvas;
    }

    static final PaintContext getOwnerOf(PaintRegion region)
    {
        return region.owner;
    }

    static final Source getTargetOf(PaintRegion region)
    {
        return region.target;
    }

    static final int getX(PaintRegion region)
    {
        return region.x;
    }

    static final int getY(PaintRegion region)
    {
        return region.y;
    }

    static final int getWidth(PaintRegion region)
    {
        return region.width;
    }

    static final int getHeight(PaintRegion region)
    {
        return region.height;
    }

    static final Component getDrawableOf(PaintRegion region)
    {
        return region.drawable;
    }

    /**
     * Deactivation cancels any animation, then the state is forwarded in whatever form the
     * component's type expects.
     */
    public final void setActive(boolean activate)
        throws IOException
    {
        if (!activate && animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }

        if (this.drawable != null) {
            if (this.drawable instanceof Image2) {
                ((Image2)this.drawable).setLoaded(activate);
            } else if (this.drawable instanceof ImageButton) {
                ((ImageButton)this.drawable).setActive(activate);
            } else if (this.drawable instanceof TextPanel) {
                ((TextPanel)this.drawable).resetScroll(activate);
            }
        }
    }

    public final String toString()
    {
        return super.toString();
    }

    /**
     * The style found by name supplies transparency and colour; the component receives the menu
     * and this region's own bounds.
     */
    public final void applyStyle(Menu menu)
    {
        if (styleName != null) {
            Region style = menu.findStyle(styleName);
            transparent = style.isTransparent();
            backgroundColor = style.getBackgroundColor();
        }

        if (drawable != null) {
            drawable.setMenu(menu);
            drawable.setArea(new ClipRect(getX(), getY(), getWidth(), getHeight()));
        }
    }
}
