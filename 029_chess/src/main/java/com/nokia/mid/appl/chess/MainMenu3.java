/*
 * Builds a menu of two or four localized entries, depending on whether the "sms" store has
 * records, and restores the highlighted row from the static lastIndex. A confirm key opens the
 * screen matching the selected item's text, and key -7 goes back to MainMenu2.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class MainMenu3 extends OptionListCanvas {

    public static int lastIndex = 0;

    public MainMenu3() {
        String[] choices;
        // With saved records, strings 34 and 28 are placed ahead of 50 and 54. Filling from the
        // end keeps 50 and 54 as the last two rows in both layouts.
        if (GameData.storeHasRecords("sms")) {
            choices = new String[4];
        } else {
            choices = new String[2];
        }
        choices[choices.length - 1] = Localizer.getString(54);
        choices[choices.length - 2] = Localizer.getString(50);
        if (choices.length == 4) {
            choices[choices.length - 3] = Localizer.getString(28);
            choices[choices.length - 4] = Localizer.getString(34);
        }
        this.setItems(choices);
        this.setTitle(Localizer.getString(116));
        this.showLeftHint = true;
        this.showRightAltHint = true;
        // If the restored row is the string-28 entry, the selection is reset to row 0.
        this.setSelectedIndex(lastIndex);
        if (getSelectedItem().compareTo(Localizer.getString(28)) == 0) {
            this.setSelectedIndex(0);
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -1) {
            moveUp();
            this.lastIndex = getSelectedIndex();
        } else if (keyCode == -2) {
            moveDown();
            this.lastIndex = getSelectedIndex();
        } else if (keyCode == -5 || keyCode == -6) {
            // Choices are matched by their localized text, not by index, so the two-item and
            // four-item layouts reach the same screens.
            if (getSelectedItem().compareTo(Localizer.getString(75)) == 0) {
                GameData.midlet.setScreen(new NameTextBox(1));
            } else if (getSelectedItem().compareTo(Localizer.getString(34)) == 0) {
                GameData.midlet.setScreen(new SmsListMenu());
            } else if (getSelectedItem().compareTo(Localizer.getString(50)) == 0) {
                GameData.midlet.setScreen(new InfoForm());
            } else if (getSelectedItem().compareTo(Localizer.getString(54)) == 0) {
                GameData.midlet.setScreen(new PlayerNameBox());
            } else if (getSelectedItem().compareTo(Localizer.getString(28)) == 0) {
                GameData.midlet.setScreen(new SavedSmsList());
            }
        } else if (keyCode == -7) {
            GameData.midlet.setScreen(new MainMenu2());
        }
        this.repaint();
    }
}
