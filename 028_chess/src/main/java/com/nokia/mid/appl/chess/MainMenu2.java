/*
 * Fixed four-row list. Select opens LevelBarCanvas with the chosen row's index, and the right soft
 * key returns to GameMenu.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.LevelBarCanvas;
import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class MainMenu2 extends MenuListCanvas{
    public static int lastSelected = 0;
    public MainMenu2() {
        super();
        setItems(new String[]{Strings.get(67),Strings.get(68),Strings.get(2), Strings.get(138)});
        setTitle(Strings.get(98));
        showLeftAction = true;
        showBackAction = true;
        setSelectedIndex(lastSelected);
    }
    protected void keyPressed(int keyCode){
        if (keyCode == -1){ // up
            moveUp();
            lastSelected = getSelectedIndex();
        }else if (keyCode == -2) { // down
            moveDown();
            lastSelected = getSelectedIndex();
        }else if (keyCode == -5) { // select
            // The raw index can be passed on because the rows never change. The first row gives 0.
            Globals.midlet.show(new LevelBarCanvas(1, getSelectedIndex()));
        }else if (keyCode == -7){ // right soft key
            Globals.midlet.show(new GameMenu());
        }
        repaint();
    }
}
