/*
 * Shows a given text as the title of a menu canvas with no items, in bold medium system font, with
 * only the right action shown; up and down keys still step through the empty list, and key -7
 * opens MainMenuScreen2.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

import javax.microedition.lcdui.Font;

public class TextScreen extends MenuListCanvas
{
    public static int lastSelected = 0;
    
    public TextScreen(String text)
    {
        String[] items = new String[0];
        setItems(items);
        setTitle(text);
        titleFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
        showRightAction = true;
        setSelectedIndex(lastSelected);
    }
    
    protected void keyPressed(int keys)
    {
        if (keys == -1)
        {
            moveUp();
            lastSelected = getSelectedIndex();
        }
        else if (keys == -2)
        {
            moveDown();
            lastSelected = getSelectedIndex();
        }
        else if (keys == -7)
        {
            GameStorage.midlet.setScreen(new MainMenuScreen2());
        }
        repaint();
    }
}
