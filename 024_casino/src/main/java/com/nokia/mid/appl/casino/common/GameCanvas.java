/*
 * Full-screen canvas whose phase field picks what paint does: a loading step, a timed intro and a
 * table summary screen. Phase 0 hands the Graphics to BlackjackPainter and drops into the intro in
 * the same paint call. The intro counts frames until it enters phase 2, and phase 3 draws the
 * table. Entering phase 2 through setPhase calls midlet.initGameManager. keyPressed can cut the
 * intro short, and in phase 3 it passes the soft keys to the game manager as menu states.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.blackjack.BlackjackPainter;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game Canvas to draw the picture, display the hint text (press any key) and
 * listen to the actions from user
 */
public class GameCanvas extends FullCanvas implements CommandListener {
	private static CasinoMIDlet midlet;
	int phase = 0; // 0-loading, 1-intro, 2-intro finished, 3-table info
	int frameCounter = 0;

	public GameCanvas(CasinoMIDlet midlet) {
		this.midlet = midlet;
		new BlackjackPainter();
		new GameUtil(this.getWidth(), this.getHeight());
		new GameUtil(240, 320);
		setPhase(0);
	}

	/**
	 * Starts at the given phase instead of loading, so passing 2 calls initGameManager at once.
	 */
	public GameCanvas(CasinoMIDlet midlet, int phase) {
		this.midlet = midlet;
		new BlackjackPainter();
		new GameUtil(this.getWidth(), this.getHeight());
		setPhase(phase);
	}

	public void paint(Graphics g) {
		try {
			if (this.phase == 0) {
				System.out.println("LOADING ");
				// drawTable draws straight through BlackjackPainter.graphics, which gets its value
				// here, from the first paint call.
				BlackjackPainter.graphics = g;
				setPhase(1);
			}
			
			if (this.phase == 1) {
				updateFrame();
			}
			
			if (this.phase == 3) {
				drawTable();
			}

		} catch (Exception e) {
			System.out.println("-- paint error --------------------");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void drawTable() {
		BlackjackPainter.resetClip();
		BlackjackPainter.graphics.setColor(0xffffff);
		BlackjackPainter.graphics.fillRect(0, 0, getWidth(), getHeight());
		/**
		 * draw game menu title
		 */
		BlackjackPainter.drawRotatedImage(5, 5,
				SettingsStore.getSetting((short) 254), 1, 0);

		/**
		 * draw game menu strings
		 */
		BlackjackPainter.resetClip();
		BlackjackPainter.graphics.setFont(Font
				.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_LARGE));
		BlackjackPainter.graphics.setColor(0, 0, 0);

		// Setting 254 holds the table index plus 7, as MenuController.startTable stores it, so
		// subtracting 7 gives the position in Labels.tableNames.
		String tableName = Labels.tableNames[SettingsStore
				.getSetting((short) 254) - 7];
		BlackjackPainter.graphics.drawString(tableName, 40, 14,
				(Graphics.TOP | Graphics.LEFT));

		/**
		 * draw the current table balance
		 */
		int currentBalance = SettingsStore.getSetting((short) 253);
		// Balances of 100000 or more are shown in thousands, so 123456 becomes "123k"; smaller
		// ones print in full.
		String balanceDisplay = (currentBalance >= 100000) ? (currentBalance
				/ 1000)
				+ "k"
				: currentBalance + "";
		String currentBalanceStr = Localizer.getString(14, new String[] { balanceDisplay });
		BlackjackPainter.graphics.drawString(currentBalanceStr, 5, 40,
				(Graphics.TOP | Graphics.LEFT));
		/**
		 * display the soft key labels
		 */
		BlackjackPainter.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_LARGE));
		BlackjackPainter.graphics.drawString(Localizer.getString(161), getWidth() / 2 - 3,
				getHeight() - 24, (Graphics.TOP | Graphics.HCENTER));
		BlackjackPainter.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		BlackjackPainter.graphics.drawString(Localizer.getString(160), getWidth(),
				getHeight() - 2, (Graphics.BOTTOM | Graphics.RIGHT));
	}

	private void updateFrame() {
		// The counter is compared before it is increased, so the 22nd intro frame (counter 21)
		// enters phase 2, and that frame still draws the intro image.
		if (frameCounter++ > 20) {
			setPhase(2);
		}

		/**
		 * always draw the intro page
		 */
		BlackjackPainter.resetClip();
		BlackjackPainter.drawImageAt(0, 0, 40, 0);
	}

	// respond to a command issued on the Canvas
	public void commandAction(Command c, Displayable s) {
	}

	public void setPhase(int phase) {
		if (phase == 1) {
			frameCounter = 0;
		} else if (phase == 2) {
			midlet.initGameManager();
		}
		this.phase = phase;
	}

	public void keyPressed(int keyCode) {
		// Any key during the intro ends it early; keys in phases 0 and 2 are ignored.
		if (phase == 1) {
			setPhase(2);
			return;
		} else if (phase != 3) {
			return;
		}
		switch (keyCode) {
		case KEY_SOFTKEY2: // right soft key
			midlet.gameManager.setState(MenuController.MENU_START);
			break;
		case KEY_SOFTKEY3: // middle soft key
			midlet.gameManager.setState(MenuController.MENU_GAME_SELECT);
			return;
		default:
			break;
		}
	}
}
