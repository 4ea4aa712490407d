/*
 * Two-item menu that opens AboutForm or GameMenu by matching the selected label, and goes back to
 * MainMenu2 on key -7. Its static lastIndex is written on every up or down move and restores the
 * highlight when a new instance is built.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class MainMenu4 extends OptionListCanvas
{
    public static int lastIndex = 0;
    public MainMenu4()
    {
        String[] items = {Localizer.getString(57),Localizer.getString(27)};
        setItems(items);
        setTitle(Localizer.getString(0));
        showLeftHint = true;
        showRightAltHint = true;
        setSelectedIndex(lastIndex);
    }
    
    protected void keyPressed(int key)
    {
        if(key == -1)
        {
            moveUp();
            lastIndex = getSelectedIndex();
        }
        else if(key == -2)
        {
            moveDown();
            lastIndex = getSelectedIndex();
        }
        else if(key==-6||key==-5)
        {
            // compareTo returning 0 means an exact match. Text that matches neither label only
            // leads to the repaint below.
            if(getSelectedItem().compareTo(Localizer.getString(57))==0)
            {
                GameData.midlet.setScreen(new AboutForm());
            }
            else if(getSelectedItem().compareTo(Localizer.getString(27))==0)
            {
                GameData.midlet.setScreen(new GameMenu());
            }
        }
        else if(key == -7)
        {
            GameData.midlet.setScreen(new MainMenu2());
        }
        repaint();
    }
}
