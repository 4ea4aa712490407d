/*
 * Draws a titled list as up to three rows from the model, starting at row top, with the selected
 * row on a blue bar, and turns key presses into selection moves or events on the shared
 * EventQueue. keyPressed changes selected, then clamps top so the selected row stays among the
 * three shown, and repaints. paint only reads these two fields and the model.
 */
package com.nokia.mid.appl.fit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.fit2.util.AlertFactory;

/**
 * Shows an ItemListModel, three rows at a time: icon, label and state text, detail below.
 * UP/DOWN move the selection; FIRE posts 9001 with the selected index, the left soft key 9000 and
 * the right soft key 9002.
 */
class ListScreen extends Canvas {
    /**
     * Row height in pixels; each row has its label line and, 17 pixels lower, its detail line.
     */
    private static final int ROW = 33;
    private EventQueue queue;
    private ItemListModel model;
    private int selected;
    private int top;

    public ListScreen(EventQueue queue, ItemListModel model) {
        setFullScreenMode(true);
        this.queue = queue;
        this.model = model;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0);
        g.setFont(AlertFactory.titleFont);
        g.drawString(model.getTitle(), width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        int y = AlertFactory.titleFont.getHeight();
        // Stops after three rows or at the model's end, so an empty model draws only the title and
        // the bottom texts.
        for (int i = top; i < top + 3 && i < model.getCount(); i++, y += ROW) {
            if (i == selected) {
                // 0xdd is a pure blue in RGB; the row's texts are then drawn white on it.
                g.setColor(0xdd);
                g.fillRect(0, y, width, ROW);
            }
            g.setColor(i == selected ? 0xffffff : 0);
            Image icon = model.getImage(i);
            if (icon != null) {
                g.drawImage(icon, 0, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setFont(model.getFont());
            g.drawString(model.getLabel(i), 20, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(AlertFactory.textFont);
            String state = model.getStateText(i);
            if (state != null) {
                g.drawString(state, width - 2, y, Graphics.TOP | Graphics.RIGHT);
            }
            String detail = model.getDetail(i);
            if (detail != null) {
                g.drawString(detail, 20, y + 17, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0);
        g.setFont(AlertFactory.softKeyFont);
        g.drawString(model.getEmptyText(), width, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(model.getHint(selected), width / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        // Negative codes are matched by value below and never passed to getGameAction; positive
        // codes are matched by their game action.
        int action = keyCode < 0 ? 0 : getGameAction(keyCode);
        if (keyCode == -1 || action == UP) {
            if (selected > 0) {
                selected--;
            }
        } else if (keyCode == -2 || action == DOWN) {
            if (selected < model.getCount() - 1) {
                selected++;
            }
        } else if (keyCode == -5 || action == FIRE) {
            // With an empty model selected stays 0, and this check keeps that index from being
            // posted.
            if (selected < model.getCount()) {
                queue.enqueueWith(9001, new Integer(selected), true);
            }
        } else if (keyCode == -6) {
            queue.enqueueFlagged(9000, true);
        } else if (keyCode == -7) {
            queue.enqueueFlagged(9002, true);
        }
        // Scrolls the three-row window: with top 0, moving down to 3 sets top to 1, showing rows 1
        // to 3; moving up from there to 0 brings top back to 0.
        top = Math.max(0, Math.min(top, selected));
        if (selected > top + 2) {
            top = selected - 2;
        }
        repaint();
    }
}
