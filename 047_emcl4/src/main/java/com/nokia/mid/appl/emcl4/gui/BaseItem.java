/*
 * Provides the common base for the application's custom list rows: each row is sized to the full
 * form width with a 28-pixel minimum height, tracks its own focus, and paints the focus background
 * before a subclass draws its content. The colours come from the AlertController passed to init
 * and are kept in static fields, so all rows share them. Traversal keeps focus inside an ItemInfo
 * form by wrapping from the last row to the first and back. Display mode 2 turns on an optional
 * icon drawn by paintIcon.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

public class BaseItem extends CustomItem {
	/**
	 * Position of this row in its form; traverse compares it with 0 and form.size() - 1 and copies
	 * it to ItemInfo.focusIndex.
	 */
	public int index;
    public int displayMode;
    public boolean iconVisible;
    protected boolean focused;
    protected int contentWidth;
    protected int minHeight;
    protected Form form;
    protected AlertController context;
    /**
     * Gap in pixels between the icon and the row's edge in paintIcon.
     */
    private static int padding = 2;
    /**
     * Static, so each init call overwrites the colours for every row; the last controller
     * initialised wins.
     */
    protected static int focusBackColor = 0;
    protected static int foreColor = 0;
    protected static int focusForeColor = 0;
    

    public BaseItem(AlertController navigator, Form form) {
        this(null, navigator, form);
    }

    public BaseItem(String label, AlertController navigator, Form form) {
        super(label);
        focused = false;
        // Without both a controller and a form, init is skipped and the colours, width and form
        // stay unset until a subclass calls init itself.
        if ((navigator != null) && (form != null)) {
            init(navigator, form);
        }
    }

    protected final void init(AlertController navigator, Form form) {
        context = navigator;
        context.getForegroundColor();
        // Focused rows are filled with the contrast colour and draw in the foreground colour;
        // unfocused rows draw in the background colour.
        focusBackColor = context.getContrastColor();
        foreColor = context.getBackgroundColor();
        focusForeColor = context.getForegroundColor();
        this.form = form;
        // The width is read once here, so a later change in form width does not change the sizes
        // reported below.
        contentWidth = this.form.getWidth();
        minHeight = 28;
    }

    protected int getMinContentWidth() {
        return contentWidth;
    }

    protected int getMinContentHeight() {
        return minHeight;
    }

    protected int getPrefContentWidth(int width) {
        return contentWidth;
    }

    protected int getPrefContentHeight(int width) {
        return minHeight;
    }

    /**
     * Entering an item only takes focus and records its index on the ItemInfo. Other moves return
     * false so the platform can move focus out.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        // focused is false until this branch runs, so the wrap-around below applies only to moves
        // made while this row already holds focus.
        if (!focused) {
            setFocused(true);
            if (form instanceof ItemInfo) {
                ((ItemInfo)form).focusIndex = index;
            }

            return true;
        }
        if (form instanceof ItemInfo) {
            // Wrap around at either end of the form
            if ((form.size() - 1 == index) && (dir == Canvas.DOWN)) {
                ((ItemInfo)form).selectItem(((ItemInfo)form).get(0));

                // Returning true after selectItem stops the platform from moving focus out;
                // invalidate asks it to lay the row out again.
                invalidate();
                return true;
            }else if ((index == 0) && (dir == Canvas.UP)) {
                ((ItemInfo)form).selectItem(((ItemInfo)form).get(form.size() - 1));

                invalidate();
                return true;
            }
            // Moves between inner rows return false so the platform moves focus itself and then
            // calls traverseOut on this row.
            return false;
        }
        return false;
    }

    protected void traverseOut() {
        setFocused(false);
    }

    public final void setDisplayMode(int mode) {
        if (displayMode != mode) {
            displayMode = mode;
            // Mode 2 is the only mode with an icon; forcing setIconVisible with the current value
            // repaints it even when visibility has not changed.
            if (displayMode == 2) {
                setIconVisible(iconVisible, true);
            }
            repaint();
        }
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        repaint();
    }

    public final void setIconVisible(boolean iconVisible, boolean force) {
        if ((iconVisible != this.iconVisible) || force) {
            this.iconVisible = iconVisible;
            repaint();
        }
    }

    public final void paintIcon(Graphics graphics) {
        if (displayMode == 2) {
            int x = 0;
            Image icon = null;
            if (iconVisible) {
                icon = AppUtils.getImage(0, foreColor);
            }
            if (icon != null) {
                x = padding;
                // Right-to-left layout puts the icon at the right edge: for a 176-pixel row and a
                // 16-pixel icon, x = 176 - 16 - 2 = 158.
                if (SettingsStore.isArabicStyle()) {
                    x = contentWidth - icon.getWidth() - padding;
                }
                graphics.drawImage(icon, x, padding, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void paint(Graphics graphics, int width, int height) {
        Graphics target;
        int color;
        if (focused) {
            graphics.setColor(focusBackColor);
            // The fill covers the minimum content size, which is contentWidth by the item's
            // minimum height.
            graphics.fillRect(0, 0, getMinContentWidth(), getMinimumHeight());
            target = graphics;
            color = focusForeColor;
        } else {
            target = graphics;
            color = foreColor;
        }
        // Leaves the text colour set on the Graphics, so subclasses that call super.paint first
        // draw in the right colour; this method draws no text itself.
        target.setColor(color);
    }
}
