/*
 * Three-item menu that opens HelpForm2, GameModeMenu or DifficultyMenu, with key -7 going back to
 * MainMenu4. Every navigation builds a new screen object, so the static lastIndex carries the
 * highlighted row from one instance to the next and restores it on return.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class GameMenu extends OptionListCanvas
{
    /**
     * Shared by every GameMenu instance; it is written after each up or down move and read by the
     * constructor.
     */
    public static int lastIndex = 0;
    public GameMenu()
    {
        String[] items = {Localizer.getString(81),Localizer.getString(74),Localizer.getString(118)};
        setItems(items);
        setTitle(Localizer.getString(132));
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
            // The selected item is matched by its text against the same localized strings used to
            // build the list, so the order of the items does not matter to the dispatch.
            if(getSelectedItem().compareTo(Localizer.getString(81))==0)
            {
                GameData.midlet.setScreen(new HelpForm2());
            }
            else if(getSelectedItem().compareTo(Localizer.getString(74))==0)
            {
                GameData.midlet.setScreen(new GameModeMenu());
            }
            else if(getSelectedItem().compareTo(Localizer.getString(118))==0)
            {
                GameData.midlet.setScreen(new DifficultyMenu());
            }
        }
        else if(key == -7)
        {
            GameData.midlet.setScreen(new MainMenu4());
        }
        repaint();
    }
}
