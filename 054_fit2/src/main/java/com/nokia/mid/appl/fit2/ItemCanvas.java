/*
 * Draws a full-screen list of the model's items three rows at a time under a title header, with a
 * position slider on the right and soft-key labels at the bottom, and turns key presses into
 * scrolling or navigation events. A full paint records where the selected row sits (selectedY) and
 * which item it shows (currentIndex). When the selected text is wider than 104 pixels, paint
 * starts a 200 ms timer whose onTick repaints just that text strip. paint tells the two cases
 * apart by the clip's x: when it is nonzero, only the strip is redrawn and textOffset moves on.
 * Any key stops the timer and resets the offset.
 */
package com.nokia.mid.appl.fit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import com.nokia.mid.appl.fit2.util.IntervalTimer;
import com.nokia.mid.appl.fit2.util.TickListener;
import com.nokia.mid.appl.fit2.util.UiUtils;

/**
 * Canvas UI used to display things.
 * 
 */
class ItemCanvas extends GameCanvas implements TickListener {
    /** The navigation event queue */
    protected EventQueue navigator;

    /** The model to display. */
    private ItemList model;

    /** Height of one list row. */
    private int itemHeight = 33;

    /**
     * Model index of the item in the top visible row; adding a visible row number to it gives a
     * model index.
     */
    private int topIndex = 0;

    /**
     * Visible row of the selection, 0 to 2, since at most three rows are drawn.
     */
    private int selectedRow = 0;

    /** Horizontal scroll offset of the selected item's text; negative values delay the scrolling. */
    private int textOffset = -4;

    /**
     * Runs while the selected text scrolls and is null when stopped, so paint knows when to create
     * a new one.
     */
    private IntervalTimer scrollTimer;

    /**
     * Top y of the selected row's text, recorded by a full paint and used by onTick and the strip
     * repaint.
     */
    private int selectedY = 0;

    /**
     * Model index of the selected item, read by the strip repaint and shown one-based in the
     * header.
     */
    private int currentIndex = 0;

    /**
     * Construct with a model.
     * 
     * @param navigator the navigation event queue
     * @param model the displayable data that will be presented
     */
    public ItemCanvas(EventQueue navigator, ItemList model) {
        // do not suppress key events
        super(false);
        setFullScreenMode(true);
        // Loads the stored data for the model's group before the canvas first paints it.
        StorageManager.getInstance().loadGroup(model.groupId());
        this.navigator = navigator;
        this.model = model;
    }

    /**
     * Component is obscured.
     */
    protected void hideNotify() {
        super.hideNotify();
        // Stops horizontal scrolling while hidden; a later full paint creates a new timer if the
        // text still does not fit.
        if (scrollTimer != null) {
            scrollTimer.stop();
            scrollTimer = null;
        }
    }

    protected void showNotify() {
        super.showNotify();
        UiUtils.setLights(true);
        repaint();
    }

    public void onTick() {
        // The strip starts at x 20, so paint sees a nonzero clip x and redraws only the selected
        // text, one step further along.
        repaint(20, selectedY, 104, UiUtils.proportionalBoldFont.getHeight());
    }

    /**
     * Draws a rectangle in the highlight color behind the selected row.
     */
    public void drawSelection(Graphics g, int yShift) {
        // highlight color
        g.setColor(0xdd);
        // For row 1 with yShift 12 the box starts at y 45 (12 + 33) and is one row high; the width
        // stops at 124 to leave the slider column free.
        g.fillRect(0, yShift + selectedRow * itemHeight, 124, itemHeight);
    }

    public void paint(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();

        // A nonzero clip x comes from a partial repaint such as onTick's, so this branch repaints
        // just the selected text over the highlight.
        if (model.size() > 0 && x != 0) {
            g.setColor(0xdd);
            g.fillRect(x, y, w, h);

            // draw selected item
            g.setFont(UiUtils.proportionalBoldFont);
            g.setColor(0xffffff);
            String value = model.itemText(currentIndex).substring(textOffset < 0 ? 0 : textOffset);

            // Advances one character per repaint while the rest is still too wide; starting from
            // -4, the first five repaints show the text from its start, which gives a pause before
            // it moves.
            if (UiUtils.proportionalBoldFont.stringWidth(value) > 104) {
                textOffset++;
            }

            int length = value.length();
            // length-- tests and then decrements, so the loop ends one below the longest prefix
            // that fits: if ten characters fit, 10 is tested, length becomes 9 and substring(0,
            // 10) is drawn; an empty string draws nothing.
            while (UiUtils.proportionalBoldFont.substringWidth(value, 0, length--) > 104) {
                ;
            }
            g.drawString(value.substring(0, length + 1), 20, selectedY, Graphics.LEFT | Graphics.TOP);
        } else {
            // draw list
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);

            // draw header section
            drawHeader(g);

            int dy = 0;
            if (model.size() > 0) {
                // The highlight starts 12 pixels down, below the header.
                drawSelection(g, 12);
            }

            for (int i = 0; i <= 2 && i < model.size(); i++) {
                // Rows start at y 13, 46 and 79, one pixel inside the highlight box.
                dy = 12 + i * itemHeight + 1;

                // if selected
                Image icon = null;

                // Remembers the selected row's position and item for the strip repaints and the
                // header number.
                if (i == selectedRow) {
                    selectedY = dy;
                    currentIndex = i + topIndex;
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0);
                }
                // draw item icon
                icon = model.imageAt(i + topIndex);
                if (icon != null) {
                    g.drawImage(icon, 0, dy, Graphics.LEFT | Graphics.TOP);
                }

                // draw item name field
                g.setFont(UiUtils.proportionalBoldFont);
                String value = model.itemText(i + topIndex);
                if (i == selectedRow) {
                    value = value.substring(textOffset < 0 ? 0 : textOffset);
                    if (UiUtils.proportionalBoldFont.stringWidth(value) > 104) {
                        // Starts the 200 ms repeating timer once; keys and hideNotify clear it
                        // again.
                        if (scrollTimer == null) {
                            scrollTimer = new IntervalTimer(this, 200, true);
                            scrollTimer.resume();
                        }
                        textOffset++;
                    }
                    // Draw a box illustrating position in the list
                    int slideHeight = itemHeight * 3 / model.size();
                    int sliderY = 0;
                    sliderY = model.headerFont().getHeight() + (i + topIndex) * slideHeight;
                    // The last item is pinned to the bottom of the track, since integer division
                    // can leave a gap: with 5 items it sits at 99 - 19 = 80 below the header.
                    if ((i + topIndex + 1) == model.size()) {
                        sliderY = model.headerFont().getHeight() + itemHeight * 3 - slideHeight;
                    }
                    g.setColor(0xffffff);
                    g.fillRect(124, sliderY, 5, slideHeight);
                    g.setColor(0x859bff);
                    g.drawRect(124, sliderY, 5, slideHeight);
                    // item name color
                    g.setColor(0xffffff);
                }
                int length = value.length();
                while (UiUtils.proportionalBoldFont.substringWidth(value, 0, length--) > 104) {
                    ;
                }
                g.drawString(value.substring(0, length + 1), 20, dy, Graphics.LEFT | Graphics.TOP);

                g.setFont(UiUtils.plainSmallFont);
                value = model.subtitle(i + topIndex);
                if (value != null) {
                    g.drawString(value, 20, dy + 18, Graphics.LEFT | Graphics.TOP);
                }

                value = model.detailText(i + topIndex);
                // Detail text is right-aligned to end at x 123, next to the slider.
                g.drawString(value, 124 - UiUtils.plainSmallFont.stringWidth(value) - 1, dy + 18, Graphics.LEFT
                        | Graphics.TOP);
            }

            drawSoftKeys(g);
        }
    }

    public void keyPressed(int keyCode) {
        if (scrollTimer != null) {
            scrollTimer.stop();
            scrollTimer = null;
        }
        // Both the negative raw codes and the Canvas constants are matched directly against
        // keyCode.
        switch (keyCode) {
        case -1:
        case Canvas.UP:
            // is the selection below the first visible row?
            if ((selectedRow > 0)) {
                selectedRow--;
            } else if (topIndex > 0) {
                // At the top visible row, the window scrolls up instead.
                topIndex--;
            }
            repaint();
            currentIndex = selectedRow + topIndex;
            break;
        case -2:
        case Canvas.DOWN:
            // Moves down inside the three visible rows while a next item exists.
            if ((selectedRow < 2) && (selectedRow + 1 < model.size())) {
                selectedRow++;
            } else {
                // Scrolls only when the selected item is not the last: with 5 items, selectedRow 2
                // and topIndex 1 give 3 <= 3, so topIndex becomes 2 and item 4 is shown; at
                // topIndex 2 the test 4 <= 3 fails.
                if (selectedRow + topIndex <= model.size() - 2) {
                    topIndex++;
                }
            }
            currentIndex = selectedRow + topIndex;
            repaint();
            break;
        case -7:
            String lskLabel = model.leftKeyLabel();
            if ((lskLabel != null) && (!"".equals(lskLabel))) {
                // Event 9002 is queued only when the model gives a non-empty left key label.
                navigator.push(9002, true);
            }
            break;
        case -5:
        case Canvas.FIRE:
            // check if there's a command for it
            String action = model.actionLabel(selectedRow + topIndex);
            if ((action != null) && (!"".equals(action))) {
                // Event 9001 carries the selected model index and is sent only for items with an
                // action label.
                navigator.push(9001, new Integer(selectedRow + topIndex), true);
                repaint();
            }
            break;
        }
        // Every key restarts the text at its beginning, with the pause before scrolling.
        textOffset = -4;
    }

    private void drawHeader(Graphics g) {
        String title = model.title();
        Font f = model.headerFont();

        g.setColor(0x859bff);
        String labNumber = String.valueOf(currentIndex + 1);
        int width = f.stringWidth(title) / 2;
        // Rules on both sides of the centred title sit at half the header font height and leave 4
        // pixels around it; the right one is also shortened by the width of the position number.
        g.fillRect(0, f.getHeight() / 2 - 1, getWidth() / 2 - width - 4, 2);
        g.fillRect(getWidth() / 2 + width + 4, f.getHeight() / 2 - 1, getWidth() / 2 - width - 5
                - UiUtils.defaultFont.stringWidth(labNumber), 2);
        // The slider track is three pixels wide at x 125 and spans the three rows below the
        // header.
        g.fillRect(125, f.getHeight(), 3, itemHeight * 3);
        g.setColor(0x000000);
        g.setFont(UiUtils.defaultFont);
        g.drawString(labNumber, 128, 0, Graphics.TOP | Graphics.RIGHT);
        g.setFont(f);
        g.drawString(title, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }

    protected void drawSoftKeys(Graphics g) {
        g.setColor(0);
        g.setFont(UiUtils.defaultFont);
        // Bottom of the clip; on a full paint this is the screen's bottom edge.
        int y = g.getClipHeight() - 1;

        String skLabel = model.leftKeyLabel();
        if ((skLabel != null) && (!"".equals(skLabel))) {
            g.drawString(skLabel, 128, y, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // The centre key label follows the selected item, so it changes as the selection moves.
        skLabel = model.actionLabel(selectedRow + topIndex);
        if ((skLabel != null) && (!"".equals(skLabel))) {
            g.setColor(0, 0, 0);
            g.setFont(UiUtils.largeFont);
            g.drawString(skLabel, 64, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

}
