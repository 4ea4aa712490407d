/*
 * Two-item menu whose choice opens a GameSetupForm with kind and variant both 7 or both 6. The
 * highlighted row is kept in the static lastIndex, so a newly built menu reopens on it. Key -7
 * goes back to GameMenu.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class DifficultyMenu extends OptionListCanvas {

    public static int lastIndex = 0;

    public DifficultyMenu() {
        String[] choices = new String[2];
        // Items are filled from the end, so string 20 lands at index 0 and string 86 at index 1.
        choices[choices.length - 1] = Localizer.getString(86);
        choices[choices.length - 2] = Localizer.getString(20);
        this.setItems(choices);
        this.setTitle(Localizer.getString(118));
        this.showLeftHint = true;
        this.showRightAltHint = true;
        this.setSelectedIndex(lastIndex);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -1) {
            moveUp();
            this.lastIndex = getSelectedIndex();
        } else if (keyCode == -2) {
            moveDown();
            this.lastIndex = getSelectedIndex();
        } else if (keyCode == -5 || keyCode == -6) {
            // The selection is matched by its localized text rather than its index, so the two
            // strings must differ.
            if (getSelectedItem().compareTo(Localizer.getString(20)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(7, 7));
            } else if (getSelectedItem().compareTo(Localizer.getString(86)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(6, 6));
            }
        } else if (keyCode == -7) {
            GameData.midlet.setScreen(new GameMenu());
        }
        this.repaint();
    }
}
