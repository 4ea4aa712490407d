/*
 * A custom item that draws a one-line summary of a GameStats entry. The line holds the row number
 * and formatted time and date, built through template 31. Focus is tracked through traverse and
 * traverseOut and drawn with the display's highlight colors. Select opens a CoinDetailScreen for
 * the entry.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.GameStats;
import com.nokia.mid.appl.coin.util.AppUtils;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class CoinListItem extends CustomItem implements ItemCommandListener {
    
    /**
     * Shared by all items; its height alone sets each row's height.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * The text actually drawn, kept apart from the Item label passed to super.
     */
    private String label;
    /**
     * The width given by the caller, from which the content width is derived.
     */
    private int width;
    private boolean focused;
    private GameStats coin;
    
    public CoinListItem(String label, int count, GameStats coin, int width) {
        super(label);
        this.coin = coin;
        this.width = width;
        String date = AppUtils.getInstance().formatDate(coin.getRounds(), coin.getBonus(),
            coin.getScore());
        String time = AppUtils.getInstance().formatTime(coin.getStreak(),
            coin.getLives());
        this.label = Resources.getString(31, new String [] {
            String.valueOf(count),
            time,
            date
        });
        addCommand(CommandRegistry.selectCommand);
        setItemCommandListener(this);
    }
    
    protected int getMinContentWidth() {
        // Leaves a 2-pixel margin: a width of 176 gives 174.
        return width - 2;
    }
    
    protected int getMinContentHeight() {
        return font.getHeight();
    }
    
    /**
     * Preferred and minimum sizes are the same, so the offered dimension is ignored.
     */
    protected int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }
    
    protected int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }
    
    /**
     * When focused, the area gets the highlighted background and highlighted text color. When not,
     * only the foreground color is set and nothing is filled.
     */
    protected void paint(Graphics g, int width, int height) {
        g.setFont(font);
        if (focused) {
            int backgroundColor = DisplayManager.getInstance().getColor (Display.COLOR_HIGHLIGHTED_BACKGROUND);
            int color = DisplayManager.getInstance().getColor (Display.COLOR_HIGHLIGHTED_FOREGROUND);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getMinContentWidth(), getMinContentHeight());
            g.setColor(color);

            // Resource 47 equal to "0" left-aligns at x 0. Any other value right-aligns the text
            // to end at x 120, whatever the item's width.
            if (Resources.getString(47).equals("0")){
               g.drawString(label, 0, 0, Graphics.LEFT | Graphics.TOP);

            } else {
               g.drawString(label, 120, 0, Graphics.RIGHT | Graphics.TOP);

            }
        } else {
            g.setColor(DisplayManager.getInstance().getColor (Display.COLOR_FOREGROUND));
            if (Resources.getString(47).equals("0")){
               g.drawString(label, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {

               g.drawString(label, 120, 0, Graphics.RIGHT | Graphics.TOP);
           }
        }
    }
    
    public void commandAction(Command cmd, Item item) {
        if (cmd == CommandRegistry.selectCommand) {
            DisplayManager.getInstance().show(new CoinDetailScreen(coin));
        }
    }
    
    /**
     * Marks the item focused and returns false, so the item has no internal traversal and focus
     * moves on with the next key.
     */
    protected boolean traverse(int dir, int viewportWidth,
            int viewportHeight, int[] visRect_inout) {
        focused = true;
        return false;
    }
    
    protected void traverseOut() {
        focused = false;
    }
}
