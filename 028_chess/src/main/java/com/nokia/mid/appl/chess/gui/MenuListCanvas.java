package com.nokia.mid.appl.chess.gui;

import com.nokia.mid.appl.chess.GameStorage;
import com.nokia.mid.appl.chess.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen menu list drawn over a shared background. Subclasses handle the keys. setItems and
 * setMenuTitle must be called before the first paint.
 */
public abstract class MenuListCanvas extends Canvas {

    /**
     * Holds value of property showRightAction.
     */
    public boolean showRightAction = false;
    /**
     * Holds value of property showBackAction.
     */
    public boolean showBackAction = false;
    /**
     * Holds value of property showLeftAction.
     */
    public boolean showLeftAction = false;
    /**
     * Holds value of property showLevelHint.
     */
    public boolean showLevelHint = false;
    private int selectedIndex;
    private String[] items;
    private String title;
    private Image background;
    protected Font titleFont;

    public MenuListCanvas() {
        titleFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.setFullScreenMode(true);
        background = GameStorage.menuBackground;
    }

    public void loadBackground(String name) {
        try {
            // If loading fails, the previous background stays; by default that is
            // GameStorage.menuBackground.
            background = Image.createImage(name);
        } catch (java.lang.Exception e) {
        }
    }

    /**
     * Set Items
     *
     */
    public void setItems(String[] itemList) {
        items = itemList;
    }

    /**
     * Set Title
     *
     */
    public void setMenuTitle(String newTitle) {
        title = newTitle;
    }

    /**
     * Move the Cursor UP
     *
     */
    public void moveUp() {

        // If the cursor is already on top, don't do anything
        if (selectedIndex != 0) {
            // Stops at 0, with no wrap to the bottom.
            selectedIndex--;
        }
    }

    /**
     * Move the Cursor Down
     *
     */
    public void moveDown() {

        // If the cursor is already on the bottom, don't do anything
        if (selectedIndex != items.length - 1) {
            selectedIndex++;
        }
    }

    /**
     * Get selected item
     *
     * @return item that is on the currently selected index
     */
    public String getSelectedItem() {
        return items[selectedIndex];
    }

    /**
     * Get selected index
     *
     * @return index that is currently selected
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Set selected index
     *
     */
    public void setSelectedIndex(int i) {
        // Not range-checked. getSelectedItem relies on callers keeping the index inside items.
        selectedIndex = i;
    }

    protected void paint(Graphics g) {

        // Fetch both normal and bold fonts
        Font currentFont = Font.getFont(0, 0, 0);
        Font currentBoldFont = Font.getFont(0, Font.STYLE_BOLD, 0);
        Font labelFont = Font.getFont(0, Font.STYLE_BOLD, 0);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(titleFont);
        g.setColor(0xd5c453);
        g.drawString(title, 103, 4, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xd5c453);
        if (showLevelHint) {
            Font bigFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
            labelFont = Font.getFont(0, Font.STYLE_BOLD, 0);
            g.setFont(bigFont);
            g.setColor(0x0);
            g.drawString(Strings.get(108), 104, 208 - bigFont.getHeight() - labelFont.getHeight() - 15, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xdddddd);
            g.drawString(Strings.get(108), 105, 208 - bigFont.getHeight() - labelFont.getHeight() - 15 + 1, Graphics.HCENTER | Graphics.TOP);
        }
        g.setFont(currentFont);
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                g.setFont(currentBoldFont);
                g.setColor(0xfff6b9);
                // Each row sits below the title: with a 22 px title and 16 px rows, row 2 is at 2
                // * 16 + 10 + 22 = 64. The row step uses the plain font height, so the bold row
                // does not shift the others.
                int compensationY = 10 + titleFont.getHeight(); // compensate for title height
                g.drawString(items[i], 10, i * currentFont.getHeight() + compensationY, Graphics.LEFT | Graphics.TOP);
                g.setFont(currentFont);
            } else {
                g.setColor(0xd5c453);
                int compensationY = 10 + titleFont.getHeight(); // compensate for title height
                g.drawString(items[i], 10, i * currentFont.getHeight() + compensationY, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setFont(labelFont);
        g.setColor(0xd5c453);
        // The right label and the back label share one anchor, so only one should be enabled.
        if (showRightAction) {
            g.drawString(Strings.get(46), 204,
                    206,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (showBackAction) {
            g.drawString(Strings.get(3), 204,
                    206,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (showLeftAction) {
            g.drawString(Strings.get(109), 104,
                    206,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
