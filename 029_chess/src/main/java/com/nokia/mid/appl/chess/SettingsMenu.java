/*
 * Four-item list in which key -5 opens DifficultyCanvas with 1 and the highlighted index, so each
 * row maps to its position from 0 to 3. Key -6 moves up just like -1, and -7 returns to
 * PuzzleMenu.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.DifficultyCanvas;
import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class SettingsMenu extends OptionListCanvas
{
    public static int lastIndex = 0;
    public SettingsMenu()
    {
        String[] items;        
        items = new String[]{Localizer.getString(65),Localizer.getString(66),Localizer.getString(2),Localizer.getString(134)};
        setItems(items);
        setTitle(Localizer.getString(95));
        showLeftHint = true;
        showRightAltHint = true;
        // Restores the row left highlighted in the previous SettingsMenu instance.
        setSelectedIndex(lastIndex);
    }
    
    protected void keyPressed(int key)
    {
        if(key==-6||key==-1)
        {
            moveUp();
            lastIndex = getSelectedIndex();
        }
        else if(key == -2)
        {
            moveDown();
            lastIndex = getSelectedIndex();
        }
        else if(key==-5)
        {
            GameData.midlet.setScreen(new DifficultyCanvas(1,getSelectedIndex()));
        }
        else if(key == -7)
        {
            GameData.midlet.setScreen(new PuzzleMenu());
        }
        repaint();
    }
}
