/*
 * Builds a menu whose items depend on saved sms entries: when the store has records it offers four
 * items, otherwise only Strings.a(52) and Strings.a(56). Key codes -1 and -2 move the selection
 * and record it in lastIndex, -5 opens the screen that matches the selected item's text, and -7
 * opens MainMenuScreen2.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuCanvas;

public class MainMenu extends MenuCanvas {
	/**
	 * Static, so a new MainMenu opens at the row last moved to.
	 */
	public static int lastIndex = 0;
	public MainMenu() {
		String[] array;
		// hasSavedRecords also deletes the sms store if it exists but is empty.
		if(GameStorage.hasSavedRecords("sms")) {
                    array = new String[] {
			Strings.a(36),
			Strings.a(30),
			Strings.a(52),
			Strings.a(56)
                    };
                }
		else {
                    array = new String[] {
			Strings.a(52),
			Strings.a(56)
                    };
                }
		this.setItems(array);
		this.setTitle(Strings.a(120));
		this.showLeftAction = true;
		this.showBackAction = true;
		this.setSelectedIndex(lastIndex);
                // lastIndex may have been set while the four-item list was shown; if it now lands
                // on the Strings.a(30) item, the selection goes back to the first row.
                if(this.getSelectedItem().compareTo(Strings.a(30)) == 0) {
                    this.setSelectedIndex(0);
                }
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -1) {
			moveUp();
			lastIndex = this.getSelectedIndex();
		}
		else if (keyCode == -2) {
			moveDown();
			lastIndex = this.getSelectedIndex();
		}
		else if (keyCode == -5) {
                    if(this.getSelectedItem().compareTo(Strings.a(77)) == 0) {
                        GameStorage.midlet.setScreen(new NameInputBox(1));
                    }
                    else if(this.getSelectedItem().compareTo(Strings.a(36)) == 0)
                        GameStorage.midlet.setScreen(new SmsSettingsMenu());
                    else if(this.getSelectedItem().compareTo(Strings.a(52)) == 0)
                        GameStorage.midlet.setScreen(new InfoForm());
                    else if(this.getSelectedItem().compareTo(Strings.a(56)) == 0)
                        GameStorage.midlet.setScreen(new HostAddressBox());
                    else if(this.getSelectedItem().compareTo(Strings.a(30)) == 0)
                        GameStorage.midlet.setScreen(new SmsLoadMenu());
		}
		else if (keyCode == -7) {
                    GameStorage.midlet.setScreen(new MainMenuScreen2());
		}
                repaint();
	}
}
