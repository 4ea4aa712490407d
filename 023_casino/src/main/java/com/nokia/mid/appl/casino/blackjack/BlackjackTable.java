/*
 * Serves as the full-screen canvas for blackjack. The constructor stores the midlet, sets up
 * GameUtil with the canvas size, loads the renderer and enters state 3, which creates the
 * controller. Each paint sets the backlight, hands its Graphics to the renderer and runs one
 * controller update; if an exception escapes, it asks the midlet to clear the game and schedule it
 * again. Keys are forwarded only in state 3.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class BlackjackTable extends FullCanvas implements CommandListener {
	public static int state;
	public static CasinoMIDlet midlet;

	public final void paint(Graphics graphics) {
		// Sets the backlight to level 100 on every repaint.
		DeviceControl.setLights(0, 100);
		BlackjackRenderer.graphics = graphics;

		if (state == 3) {
			try {
				BlackjackController.update();
			} catch (Exception e) {
				System.out.println("Fatal Error: Restarting application");
				System.out.println(e.getMessage());
				e.printStackTrace();
				CasinoMIDlet.clearGame();

				midlet.scheduleGame();
			}
		}

	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Writes the player's chips to key 253 and then persists the store.
	 */
	public static void saveChips() {
		SettingsStore.setValue((short) 253, BlackjackController.player.chips);
		SettingsStore.save();
	}

	public BlackjackTable(CasinoMIDlet blackjack) {
		midlet = blackjack;
		new GameUtil(this.getWidth(), this.getHeight());
		new BlackjackRenderer();
		// The renderer has no Graphics until the first paint supplies one.
		BlackjackRenderer.graphics = null;
		changeState(3);
	}

	private void changeState(int newState) {
		// State 3 creates a fresh controller, while 4 is mapped to 3 without creating one.
		if (newState == 3) {
			new BlackjackController();
		} else if (newState == 4) {
			newState = 3;
		}

		state = newState;
	}

	public final void keyPressed(int key) {
		if (state == 3) {
			BlackjackController.handleKey(key);
		}

	}
}
