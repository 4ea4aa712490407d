/*
 * Builds a list menu whose entries depend on the "bt" record store: five entries when it has
 * records and three when it does not. Up and down move the highlight and store it in the static
 * lastIndex, which is restored when the menu is next built. The select or left soft key opens the
 * screen matching the chosen entry's text, and the right soft key returns to MainMenu2.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class MainMenu5 extends OptionListCanvas {
    public static int lastIndex = 0;

    public MainMenu5() {
        String[] items;
        if (GameData.storeHasRecords("bt")) {
            items = new String[]{Localizer.getString(34), Localizer.getString(55), Localizer.getString(75), Localizer.getString(38), Localizer.getString(50)};
        } else {
            items = new String[]{Localizer.getString(55), Localizer.getString(75), Localizer.getString(50)};
        }
        setItems(items);
        setTitle(Localizer.getString(11));
        showLeftHint = true;
        showRightAltHint = true;
        setSelectedIndex(lastIndex);
        // the remembered index may exceed the shorter list
        if (getSelectedIndex() >= items.length) {
            setSelectedIndex(items.length - 1);
        } else {
            setSelectedIndex(lastIndex);
        }
    }

    protected void keyPressed(int code) {
        if (code == -1) {
            moveUp();
            lastIndex = getSelectedIndex();
        } else if (code == -2) {
            moveDown();
            lastIndex = getSelectedIndex();
        } else if (code == -5 || code == -6) {
            // Entry 75 sets GameData.gameOver to true before the name box opens, and entry 34 sets
            // it to false before BtListMenu opens. The other entries leave it unchanged.
            if (getSelectedItem().compareTo(Localizer.getString(75)) == 0) {
                GameData.gameOver = true;
                GameData.midlet.setScreen(new PlayerNameBox2());
            } else if (getSelectedItem().compareTo(Localizer.getString(34)) == 0) {
                GameData.gameOver = false;
                GameData.midlet.setScreen(new BtListMenu());
            } else if (getSelectedItem().compareTo(Localizer.getString(38)) == 0) {
                GameData.midlet.setScreen(new BluetoothMenu());
            } else if (getSelectedItem().compareTo(Localizer.getString(50)) == 0) {
                GameData.midlet.setScreen(new AboutForm2());
            } else if (getSelectedItem().compareTo(Localizer.getString(55)) == 0) {
                GameData.midlet.setScreen(new DeviceSearchScreen());
            }
        } else if (code == -7) {
            GameData.midlet.setScreen(new MainMenu2());
        }
        repaint();
    }
}
