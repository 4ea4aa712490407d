/*
 * Six-entry menu canvas whose highlighted row survives between instances through a static index.
 * keyPressed moves the highlight, opens the screen matching the selected label, or ends the
 * midlet.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class MainMenuScreen2 extends MenuListCanvas {
	/**
	 * Static, so every new instance opens on the row last highlighted in any instance; starts at
	 * the first row.
	 */
	public static int selectedIndex2 = 0;

	public MainMenuScreen2() {
		super();
		String[] items = {Strings.get(116), Strings.get(10), Strings.get(43), Strings.get(118), Strings.get(94), Strings.get(0)};
		this.setItems(items);
		this.setTitle(Strings.get(48));
		this.showLeftAction = true;
		this.showRightAction = true;

		// Restores the highlight only after setItems, so the index refers to the six entries just
		// set.
		this.setSelectedIndex(selectedIndex2);
	}

	// Nokia key codes: -1 up, -2 down, -5 select, -7 right soft key
	protected void keyPressed(int keyCode) {

		if (keyCode == -1) {
			moveUp();
			selectedIndex2 = getSelectedIndex();
		} else if (keyCode == -2) {
			moveDown();
			selectedIndex2 = getSelectedIndex();
		} else if (keyCode == -5) {
			// Dispatch compares the selected label with the same Strings entries used to build the
			// list, so reordering items does not change where each one leads; if two entries had
			// equal text, the first matching branch here would win.
			if (this.getSelectedItem().compareTo(Strings.get(116)) == 0) {
				GameStorage.midlet.showScreen(new MainMenuScreen());
			} else if (this.getSelectedItem().compareTo(Strings.get(43)) == 0) {
				GameStorage.midlet.showScreen(new TwoPlayerMenu());
			} else if (this.getSelectedItem().compareTo(Strings.get(10)) == 0) {
				GameStorage.midlet.showScreen(new MainMenu3());
			} else if (this.getSelectedItem().compareTo(Strings.get(0)) == 0) {
				GameStorage.midlet.showScreen(new SettingsMenu());
			} else if (this.getSelectedItem().compareTo(Strings.get(94)) == 0) {
				GameStorage.midlet.showScreen(new GameMenu());
			} else if (this.getSelectedItem().compareTo(Strings.get(118)) == 0) {
				GameStorage.midlet.showScreen(new MainMenu());
			}

		} else if (keyCode == -7) {
			// The right soft key ends the whole midlet rather than going back a screen.
			GameStorage.midlet.notifyDestroyed();
		}

		// Repaints after every key, including keys no branch handles.
		repaint();
	}
}
