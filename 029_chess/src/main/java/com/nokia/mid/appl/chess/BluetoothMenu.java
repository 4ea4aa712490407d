/*
 * Lists the entries loaded under the "bt" key as a selectable menu. Confirming stores the chosen
 * position in GameData.selectedIndex and opens SplashCanvas(5). Key -7 returns to MainMenu5. The
 * confirm action is offered only when at least one entry was loaded.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;
import com.nokia.mid.appl.chess.gui.SplashCanvas;

public class BluetoothMenu extends OptionListCanvas
{
    public BluetoothMenu()
    {
        String[] items = new String[0];
        // storeType is set before the entries are loaded, so code that later reads
        // GameData.storeType sees "bt" for this list.
        GameData.storeType = "bt";
        items = GameData.loadEntries("bt");
        setItems(items);
        setTitle(Localizer.getString(30));
        if(items.length != 0)
        showLeftHint = true;
        showRightAltHint = true;
    }
    
    protected void keyPressed(int key)
    {
        if(key == -1)
        {
            moveUp();
        }
        else if(key == -2)
        {
            moveDown();
        }
        else if(key==-6||key==-5)
        {
            // The constructor sets showLeftHint only for a non-empty list, so this flag also gates
            // confirming.
            if(showLeftHint)
            {
                // Stored one-based: the first row, index 0, gives 1.
                GameData.selectedIndex = getSelectedIndex() + 1;
                GameData.midlet.setScreen(new SplashCanvas(5));
            }
        }
        else if(key == -7)
        {
            GameData.midlet.setScreen(new MainMenu5());
        }
        repaint();
    }
}
