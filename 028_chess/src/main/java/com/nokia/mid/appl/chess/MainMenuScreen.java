/*
 * Builds the main menu and acts on the chosen entry. The list has an extra leading entry only when
 * records named "singleplayer" exist, so keyPressed dispatches by comparing the selected text with
 * the Strings entries instead of by position. The last highlighted index is kept in a static field
 * and restored by each new instance.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.LevelBarCanvas;
import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class MainMenuScreen extends MenuListCanvas
{
    public static int lastSelected = 0;
    
    public MainMenuScreen()
    {
        String[] items;
        if (GameStorage.hasSavedRecords("singleplayer"))
        {
            items = new String[] { Strings.get(36), Strings.get(77), Strings.get(52), Strings.get(124) };
        }
        else
        {
            items = new String[] { Strings.get(77), Strings.get(52), Strings.get(124) };
        }
        
        // When no "sstatistics" records are found the statistics are reset here, before any menu
        // entry loads them.
        if (!GameStorage.hasSavedRecords("sstatistics"))
        {
            GameStorage.resetStatistics();
        }
        
        setItems(items);
        setTitle(Strings.get(115));
        showLeftAction = true;
        showBackAction = true;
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
        else if (keys == -5)
        {
            if (getSelectedItem().compareTo(Strings.get(77)) == 0)
            {
                // The five counters are zeroed after loading, then the old store is deleted and
                // saveStatistics writes a fresh one, which is read back before LevelBarCanvas(0,
                // 0) opens.
                GameStorage.loadStatistics();
                GameStorage.draws = 0;
                GameStorage.checkmates = 0;
                GameStorage.stalemates = 0;
                GameStorage.resignations = 0;
                GameStorage.undoCount = 0;
                GameStorage.deleteStore("sstatistics");
                GameStorage.saveStatistics();
                GameStorage.loadStatistics();
                GameStorage.midlet.setScreen(new LevelBarCanvas(0, 0));
            }
            else if (getSelectedItem().compareTo(Strings.get(36)) == 0)
            {   
                GameStorage.loadStatistics();
                // The Board receives the selected index and the record that loadSettingsRecord
                // returns for "singleplayer" and 1; the new object is not kept here.
                new Board(new MenuSlot("",0),new MenuSlot("",1,getSelectedIndex()),0,GameStorage.loadSettingsRecord("singleplayer",1));
            }
            else if (getSelectedItem().compareTo(Strings.get(52)) == 0)
            {
                GameStorage.midlet.setScreen(new AboutForm());
            }
            else if (getSelectedItem().compareTo(Strings.get(124)) == 0)
            {
                GameStorage.midlet.setScreen(new GameInfoForm());
            }
        }
        else if (keys == -7)
        {
            GameStorage.midlet.setScreen(new MainMenuScreen2());
        }
        repaint();
    }
}
