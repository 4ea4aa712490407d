/*
 * Base canvas for full-screen menus. It stores a title, an array of item labels and a selected
 * index, and paints them over the shared menu background. moveUp and moveDown move the selection
 * one step at a time and stop at the first and last item. Nothing here reads keys, so callers must
 * drive these methods. Three public flags choose which soft-key labels appear along the bottom
 * edge.
 */
package com.nokia.mid.appl.chess.gui;

import com.nokia.mid.appl.chess.GameData;
import com.nokia.mid.appl.chess.Localizer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class OptionListCanvas extends Canvas {
    public boolean showRightHint = false;
    public boolean showRightAltHint = false;
    public boolean showLeftHint = false;
    /**
     * Starts at 0. setSelectedIndex stores any value as given, while getSelectedItem and paint
     * expect it to lie in 0..items.length-1.
     */
    private int selectedIndex;
    private String[] items;
    private String title;
    private Image background;

    public OptionListCanvas() {
        this.setFullScreenMode(true);
        this.background = GameData.menuBackImage;
    }

    /**
     * Must be called before paint or moveDown, since both read items.length.
     */
    public void setItems(String[] items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void moveUp() {
        if (this.selectedIndex != 0) {
            --this.selectedIndex;
        }

    }

    public void moveDown() {
        if (this.selectedIndex != this.items.length - 1) {
            ++this.selectedIndex;
        }

    }

    public String getSelectedItem() {
        return this.items[this.selectedIndex];
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    protected void paint(Graphics graphics) {
        Font tf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        Font mli = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        Font msi = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        Font ebf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(tf);
        graphics.setColor(0);
        graphics.drawString(this.title, 104, 5, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x4272b5);
        graphics.drawString(this.title, 103, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0);
        graphics.setFont(mli);

        // Row i is drawn at y = i*mediumHeight + 10 + titleHeight; e.g. with heights 16 and 22,
        // row 2 sits at y 64. Only the selected row uses the bold font and colour 0x5cdf, after
        // which the plain font is restored.
        for (int i = 0; i < this.items.length; ++i) {
            if (i == this.selectedIndex) {
                graphics.setFont(msi);
                graphics.setColor(0x5cdf);
                graphics.drawString(this.items[i], 10,
                        i * mli.getHeight() + 10 + tf.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                graphics.setFont(mli);
            } else {
                graphics.setColor(0);
                graphics.drawString(this.items[i], 10,
                        i * mli.getHeight() + 10 + tf.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setFont(ebf);
        graphics.setColor(0);
        if (this.showRightHint) {
            graphics.drawString(Localizer.getString(44), 204, 206,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        // This label uses the same anchor (204, 206) as the one above, so with both flags set the
        // two labels overlap.
        if (this.showRightAltHint) {
            graphics.drawString(Localizer.getString(3), 204, 206,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (this.showLeftHint) {
            graphics.drawString(Localizer.getString(105), 104, 206,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

    }
}
