/*
 * Lists the sms entries from loadEntries and, on select, copies the chosen entry's first UTF field
 * and number from the parallel contactNames and recipients arrays into GameStorage before showing
 * an InputBox.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuCanvas;

/**
 * Lists the saved SMS game entries.
 */
public class SmsLoadMenu extends MenuCanvas {

	public SmsLoadMenu() {
		String[] array = new String[0];
		GameStorage.currentStore = "sms";
		array = GameStorage.loadEntries("sms");
		this.setItems(array);

		setTitle(Strings.a(32));
		// Select is offered only when entries exist, and keyPressed checks the same flag before it
		// indexes the arrays.
		if(array.length != 0)
			showLeftAction = true;
		showBackAction = true;
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -1) {
			moveUp();
		}
		else if (keyCode == -2) {
			moveDown();
		}
		else if (keyCode == -5) {
			if(showLeftAction) {
			// selectedIndex is stored one-based, the form deleteRecord uses for positions.
			GameStorage.selectedIndex = this.getSelectedIndex() + 1;
			// Reloading refreshes contactNames and recipients, which the next two lines index with
			// the zero-based selection.
			String[] array = GameStorage.loadEntries("sms");
			GameStorage.savedTitle = GameStorage.contactNames[getSelectedIndex()];
			GameStorage.contactNumber = GameStorage.recipients[getSelectedIndex()];
			GameStorage.midlet.setScreen(new InputBox());
			}
		}
		else if (keyCode == -7) {
			GameStorage.midlet.setScreen(new MainMenu());
		}
                repaint();
	}
}
