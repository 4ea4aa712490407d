/*
 * Menu for starting a game. When the "twoplayer" store has records, an extra first item starts a
 * ChessGame with mode 1 from record 1 of that store. The other items start a fresh mode 1 game or
 * open HelpForm3, and key -7 returns to MainMenu2. Items are matched by label, so the list works
 * whether it has two or three entries.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class NewGameMenu extends OptionListCanvas
{
    public static int lastIndex = 0;
    public NewGameMenu()
    {
        String[] items;
        if(GameData.storeHasRecords("twoplayer"))
        {
            items = new String[]{Localizer.getString(34),Localizer.getString(75),Localizer.getString(50)};
        }
        else
        {
            items = new String[]{Localizer.getString(75),Localizer.getString(50)};
        }
        setItems(items);
        setTitle(Localizer.getString(43));
        showLeftHint = true;
        showRightAltHint = true;
        // lastIndex is shared across instances while the list length can change. After index 2 was
        // highlighted in the three-item list, the two-item list receives 2 as well, and how that
        // value is handled is up to OptionListCanvas.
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
            if(getSelectedItem().compareTo(Localizer.getString(75))==0)
            {
                new ChessGame(new MenuItem("",0),new MenuItem("",1),1);
            }
            else if(getSelectedItem().compareTo(Localizer.getString(34))==0)
            {
                new ChessGame(new MenuItem("",0),new MenuItem("",1),1,GameData.readRecord("twoplayer",1));
            }
            else if(getSelectedItem().compareTo(Localizer.getString(50))==0)
            {
                GameData.midlet.setScreen(new HelpForm3());
            }
        }
        else if(key == -7)
        {
            GameData.midlet.setScreen(new MainMenu2());
        }
        repaint();
    }
}
