/*
 * Shows six localized game-mode entries in an OptionListCanvas. The select or left soft key opens
 * a GameSetupForm for the chosen entry, and the right soft key goes back to GameMenu. The
 * highlight position is kept in the static lastIndex so that the next GameModeMenu opens on the
 * same entry.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class GameModeMenu extends OptionListCanvas {
    public static int lastIndex = 0;

    public GameModeMenu() {
        String[] items = new String[]{Localizer.getString(85), Localizer.getString(4), Localizer.getString(61), Localizer.getString(102), Localizer.getString(96), Localizer.getString(58)};
        setItems(items);
        setTitle(Localizer.getString(74));
        showLeftHint = true;
        showRightAltHint = true;
        setSelectedIndex(lastIndex);
    }

    protected void keyPressed(int code) {
        if (code == -1) {
            moveUp();
            lastIndex = getSelectedIndex();
        } else if (code == -2) {
            moveDown();
            lastIndex = getSelectedIndex();
        } else if (code == -5 || code == -6) {
            // Each entry is matched by its text. String 85 gives GameSetupForm(0, 0), 4 gives (4,
            // 4), 61 gives (3, 3), 102 gives (1, 1), 96 gives (5, 5) and 58 gives (2, 2), so both
            // arguments are equal in every case here.
            if (getSelectedItem().compareTo(Localizer.getString(85)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(0, 0));
            } else if (getSelectedItem().compareTo(Localizer.getString(4)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(4, 4));
            } else if (getSelectedItem().compareTo(Localizer.getString(61)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(3, 3));
            } else if (getSelectedItem().compareTo(Localizer.getString(102)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(1, 1));
            } else if (getSelectedItem().compareTo(Localizer.getString(96)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(5, 5));
            } else if (getSelectedItem().compareTo(Localizer.getString(58)) == 0) {
                GameData.midlet.setScreen(new GameSetupForm(2, 2));
            }
        } else if (code == -7) {
            GameData.midlet.setScreen(new GameMenu());
        }
        repaint();
    }
}
