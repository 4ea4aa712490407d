/*
 * Menu whose items depend on the "puzzle" store. When that store has records, an extra first item
 * starts a ChessGame with mode 3 from its first record. The other items open SettingsMenu or
 * AboutForm3. Key -7 goes back to MainMenu2, and lastIndex keeps the highlight across instances.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class PuzzleMenu extends OptionListCanvas
{
    public static int lastIndex = 0;
    public PuzzleMenu()
    {
        String[] items;
        if(GameData.storeHasRecords("puzzle"))
        {
            items = new String[]{Localizer.getString(34),Localizer.getString(75),Localizer.getString(50)};
        }
        else
        {
            items = new String[]{Localizer.getString(75),Localizer.getString(50)};
        }
        setItems(items);
        setTitle(Localizer.getString(93));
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
            if(getSelectedItem().compareTo(Localizer.getString(75))==0)
            {
                // SettingsMenu returns to a new PuzzleMenu on its back key, so this screen is
                // rebuilt and restores lastIndex.
                GameData.midlet.setScreen(new SettingsMenu());
            }
            else if(getSelectedItem().compareTo(Localizer.getString(34))==0)
            {
                // This item exists only as the first entry, so getSelectedIndex() is 0 here and
                // the MenuItem receives 0 as its third argument.
                new ChessGame(new MenuItem("",0),new MenuItem("",1,getSelectedIndex()),3,GameData.readRecord("puzzle",1));
            }
            else if(getSelectedItem().compareTo(Localizer.getString(50))==0)
            {
                GameData.midlet.setScreen(new AboutForm3());
            }
        }
        else if(key == -7)
        {
            GameData.midlet.setScreen(new MainMenu2());
        }
        repaint();
    }
}
