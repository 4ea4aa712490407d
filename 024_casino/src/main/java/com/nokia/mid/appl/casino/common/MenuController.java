/*
 * Runs the menu screens as a state machine over the short state codes below. setState clears list
 * and form, builds the screen for the new state and shows it through refreshDisplay, which
 * registers this object as the command listener. commandAction then picks the next step from the
 * current state and the label of the pressed command. Stored values go through SettingsStore: key
 * 252 is the bankroll, 254 the chosen table plus 7, and 253 the table balance.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class MenuController implements CommandListener {
	private static final String menuLabel = Localizer.getString(162);
	private static final String continueLabel = Localizer.getString(161);
	private static final String backLabel = Localizer.getString(160);
	private static final String yesLabel = Localizer.getString(166);
	private static final String noLabel = Localizer.getString(164);

	/**
	 * commandAction identifies commands by comparing getLabel() with the label constants above
	 * using ==, so each command is matched through the label object it was built with.
	 */
	public final static Command backCommand = new Command(backLabel,
			Command.BACK, 0);
	public final static Command menuCommand = new Command(menuLabel,
			Command.STOP, 2);
	public final static Command continueCommand = new Command(continueLabel,
			Command.OK, 1);
	public final static Command yesCommand = new Command(yesLabel,
			Command.OK, 1);
	public final static Command noCommand = new Command(noLabel, Command.BACK,
			0);

	CasinoMIDlet midlet;

	public static final short MENU_START = 0;

	public static final short MENU_GAME_SELECT = 1;
	public static final short MENU_MODES = 4;
	public static final short MENU_VIEW_BALANCE = 5;

	public static final short MENU_TABLE_SELECT = 3;
	public static final short MENU_TABLE_STARTBUY = 50;
	public static final short MENU_TABLE_RESUME_PROMPT = 6;
	public static final short MENU_FLASH_SCREEN = 7;

	/**
	 * Every info-screen code, 65 to 70, has bit 64 set and no other code does; commandAction uses
	 * this to send Back from any info screen to the modes list.
	 */
	public static final short MENU_MODE0_INFO_1 = 65;
	public static final short MENU_MODE1_INFO_2 = 66;
	public static final short MENU_MODE2_INFO_3 = 67;
	public static final short MENU_MODE3_INFO_4 = 69;
	public static final short MENU_MODE4_INFO_5 = 70;
	public static final short MENU_MODE5_INFO_6 = 68;

	public static final short MENU_QUIT_CONFIRM = 51;

	public static final short MENU_GAMEQUIT_CONFIRM = 52;

	/**
	 * -1 matches no state, so the first setState always builds a screen. After setState, at most
	 * one of list and form is non-null.
	 */
	public short state = -1;
	public List list = null;
	public Form form = null;

	public MenuController(CasinoMIDlet midlet) {
		this.midlet = midlet;
		setState(MENU_START);
	}

	public void setState(short state) {
		// Re-entering the current state is a no-op, and the screen already shown stays.
		if (this.state == state)
			return;
		// Both are cleared first so refreshDisplay shows only the screen built below.
		// MENU_FLASH_SCREEN and MENU_GAMEQUIT_CONFIRM have no branch here, so entering them
		// through setState builds nothing.
		list = null;
		form = null;
		this.state = state;
		if (this.state == MENU_START) {
			showMainMenu();
		} else if (this.state == MENU_GAME_SELECT) {
			showGameMenu();
		} else if (this.state == MENU_MODES) {
			showGameModes();
		} else if (this.state == MENU_VIEW_BALANCE) {
			showBalance();
		} else if (this.state == MENU_TABLE_SELECT) {
			showTableList();
		} else if (this.state == MENU_TABLE_STARTBUY) {
			showRebuyPrompt();
		} else if (this.state == MENU_TABLE_RESUME_PROMPT) {
			showResumePrompt();
		} else if (this.state == MENU_QUIT_CONFIRM) {
			// Entering this state through setState quits at once, without showing a prompt.
			midlet.quit();
		} else if (this.state == MENU_MODE0_INFO_1) {
			showInfo(Localizer.getString(74), Localizer.getString(134));
		} else if (this.state == MENU_MODE1_INFO_2) {
			showInfo(Localizer.getString(66), Localizer.getString(133));
		} else if (this.state == MENU_MODE2_INFO_3) {
			showInfo(Localizer.getString(68), Localizer.getString(136));
		} else if (this.state == MENU_MODE3_INFO_4) {
			showInfo(Localizer.getString(51), Localizer.getString(132));
		} else if (this.state == MENU_MODE4_INFO_5) {
			showInfo(Localizer.getString(139), Localizer.getString(137));
		} else if (this.state == MENU_MODE5_INFO_6) {
			showInfo(Localizer.getString(22), Localizer.getString(131));
		}
	}

	public void confirmQuit() {
		list = null;
		form = null;
		// The state is set directly rather than through setState, and the yes/no form below is
		// shown instead. In commandAction, yes pauses the game and opens the game list, while no
		// resumes the game.
		this.state = MENU_GAMEQUIT_CONFIRM;

		if (midlet.gameName != "holdem" && midlet.gameName != "tournament"
				&& midlet.gameName != "poker") {
			showMessage(Localizer.getString(34), Localizer.getString(80));
		} else {
			showMessage(Localizer.getString(34), Localizer.getString(80));
		}
	}

	/** The game has ended: the next setState builds its screen even if it is the current state. */
	public void finishGame() {
		state = -1;
	}

	/** After a game: the game list, or the main menu when no cash is left. */
	public void showMenu() {
		finishGame();
		setState(SettingsStore.getSetting((short) 253) > 0 ? MENU_GAME_SELECT : MENU_START);
	}

	public void refreshDisplay() {
		// Light 0 is set to level 100 each time a screen is shown. The form is checked first.
		DeviceControl.setLights(0, 100);
		if (form != null) {
			form.setCommandListener(this);
			midlet.setDisplay(form);
		} else if (list != null) {
			list.setCommandListener(this);
			midlet.setDisplay(list);
		}
	}

	public void showBalance() {
		int amount = SettingsStore.getSetting((short) 252);
		form = new Form(Localizer.getString(61));
		// A bankroll of zero or less shows a fixed message instead of the amount.
		if (amount <= 0) {
			form.append(new StringItem("", Localizer.getString(89)));
		} else {
			form.append(new StringItem("", Localizer.getString(62) + ":\n ** "
					+ amount + " **"));
		}
		form.addCommand(backCommand);
		refreshDisplay();
	}

	public void showGameModes() {
		// Six entries whose positions onModeSelected maps to the info states, so the order here
		// and the order there must match.
		list = new List(Localizer.getString(127), List.IMPLICIT);
		list.append(Localizer.getString(75), null);
		list.append(Localizer.getString(113,
				new String[] { Localizer.getString(67) }), null);
		list.append(Localizer.getString(113,
				new String[] { Localizer.getString(128) }), null);
		list.append(Localizer.getString(113,
				new String[] { Localizer.getString(52) }), null);
		list.append(Localizer.getString(113,
				new String[] { Localizer.getString(140) }), null);
		list.append(Localizer.getString(113,
				new String[] { Localizer.getString(23) }), null);
		list.addCommand(backCommand);
		refreshDisplay();
	}

	public void onModeSelected() {
		// Index 5, or any other index not matched above, falls through to the last info screen.
		if (list.getSelectedIndex() == 0) {
			setState(MENU_MODE0_INFO_1);
		} else if (list.getSelectedIndex() == 1) {
			setState(MENU_MODE1_INFO_2);
		} else if (list.getSelectedIndex() == 2) {
			setState(MENU_MODE2_INFO_3);
		} else if (list.getSelectedIndex() == 3) {
			setState(MENU_MODE3_INFO_4);
		} else if (list.getSelectedIndex() == 4) {
			setState(MENU_MODE4_INFO_5);
		} else {
			setState(MENU_MODE5_INFO_6);
		}
	}

	public void showMainMenu() {
		list = new List(Localizer.getString(127), List.IMPLICIT);
		// a saved table with a positive table balance can be resumed
		if (SettingsStore.hasSetting((short) 254)
				&& SettingsStore.hasSetting((short) 253)
				&& SettingsStore.getSetting((short) 253) > 0) {
			list.append(Localizer.getString(35), null);
		}
		list.append(Localizer.getString(83), null);
		list.append(Localizer.getString(61), null);
		list.append(Localizer.getString(163), null);
		list.addCommand(menuCommand);
		refreshDisplay();
	}

	public void onMainMenuSelected() {
		int idx = 0;
		// This must be the same test as in showMainMenu, because the optional first item shifts
		// every position. With it, 0 resumes, 1 opens the buy-in prompt, 2 shows the balance and 3
		// the modes. Without it, 0 picks a table, 1 shows the balance and 2 the modes.
		boolean resume = SettingsStore.hasSetting((short) 254)
				&& SettingsStore.hasSetting((short) 253)
				&& SettingsStore.getSetting((short) 253) > 0;
		if (resume) {
			if (list.getSelectedIndex() == idx++) {
				// setState builds no screen for MENU_FLASH_SCREEN; the two midlet calls that
				// follow run after it.
				setState(MENU_FLASH_SCREEN);
				midlet.startFallback();
				midlet.scheduleRepaint();
				return;
			}
		}
		if (list.getSelectedIndex() == idx++) {
			if (!resume) {
				setState(MENU_TABLE_SELECT);
			} else {
				setState(MENU_TABLE_STARTBUY);
			}
		} else if (list.getSelectedIndex() == idx++) {
			setState(MENU_VIEW_BALANCE);
		} else {
			setState(MENU_MODES);
		}
	}

	public void showTableList() {
		list = new List(Localizer.getString(33), List.IMPLICIT);
		CardGraphics.loadCardImages();
		Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		for (int i = 0; i <= 19; i++) {
			// Entry i shows table name i with image i + 7, the same offset startTable stores, and
			// every entry gets the small bold font.
			list.append(Labels.tableNames[i], CardGraphics.cropImage(i + 7, 1));
			list.setFont(i, defaultFont);
		}
		list.addCommand(backCommand);
		refreshDisplay();
	}

	public void startTable() {
		int amount;
		// The bankroll is read before deleteStore wipes the settings, and it defaults to 5000 when
		// none was stored.
		if (SettingsStore.hasSetting((short) 252)) {
			amount = SettingsStore.getSetting((short) 252);
		} else {
			amount = 5000;
		}
		SettingsStore.deleteStore();
		// keep the bankroll, store the chosen table and a fresh table balance
		SettingsStore.putSetting((short) 252, amount);
		// The list position becomes the table number plus 7, so the first table is stored as 7.
		SettingsStore.putSetting((short) 254, list.getSelectedIndex() + 7);
		SettingsStore.putSetting((short) 253, 5000);
		SettingsStore.save();
		setState(MENU_GAME_SELECT);
	}

	public void showRebuyPrompt() {
		form = new Form(Localizer.getString(84));
		form.append(new StringItem("", Localizer.getString(135)));
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		refreshDisplay();
	}

	public void showResumePrompt() {
		form = new Form(Localizer.getString(84));
		form.append(new StringItem("", "hit any key to resume"));
		form.addCommand(continueCommand);
		refreshDisplay();
	}

	public void showMessage(String title, String message) {
		form = new Form(title);
		form.append(new StringItem("", message));
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		refreshDisplay();
	}

	public void showInfo(String title, String message) {
		form = new Form(title);
		form.append(new StringItem("", message));
		form.addCommand(backCommand);
		refreshDisplay();
	}

	public void showGameMenu() {
		list = new List(Localizer.getString(127), List.IMPLICIT);
		list.append(Localizer.getString(67), null);
		list.append(Localizer.getString(69), null);
		list.append(Localizer.getString(52), null);
		list.append(Localizer.getString(140), null);
		list.append(Localizer.getString(23), null);
		list.addCommand(backCommand);
		refreshDisplay();
	}

	public void onGameMenuSelected() {
		// Positions follow the order built in showGameMenu. Any index past 3 starts blackjack, and
		// every branch then schedules a repaint.
		if (list.getSelectedIndex() == 0) {
			midlet.startHoldem();
			midlet.scheduleRepaint();
		} else if (list.getSelectedIndex() == 1) {
			midlet.startTournament();
			midlet.scheduleRepaint();
		} else if (list.getSelectedIndex() == 2) {
			midlet.startPoker();
			midlet.scheduleRepaint();
		} else if (list.getSelectedIndex() == 3) {
			midlet.startVideoPoker();
			midlet.scheduleRepaint();
		} else {
			midlet.startBlackjack();
			midlet.scheduleRepaint();
		}
	}

	public void commandAction(Command com, Displayable disp) {
		String lbl = com.getLabel();

		// The menu command is checked before any state, so it always leads to MENU_QUIT_CONFIRM,
		// which setState turns into an immediate quit.
		if (lbl == menuLabel) {
			setState(MENU_QUIT_CONFIRM);
		} else if ((state & 64) == 64 && lbl == backLabel) {
			setState(MENU_MODES);
		} else if (state == MENU_QUIT_CONFIRM) {
			if (lbl == yesLabel) {
				midlet.quit();
			} else {
				setState(MENU_START);
			}
		} else if (state == MENU_GAMEQUIT_CONFIRM) {
			System.out.println("GAMEQUIT_CONFIRM");

			if (lbl == yesLabel) {
				midlet.pauseCurrentGame();
				setState(MENU_GAME_SELECT);
			} else {
				midlet.resumeGame();
			}
		} else if (state == MENU_START) {
			// A selection in an IMPLICIT list arrives as List.SELECT_COMMAND, whose label matches
			// none of the constants, so it reaches the selection handlers.
			onMainMenuSelected();
		} else if (state == MENU_GAME_SELECT) {
			if (lbl == backLabel) {
				setState(MENU_START);
			} else {
				onGameMenuSelected();
			}
		} else if (state == MENU_MODES) {
			if (lbl == backLabel) {
				setState(MENU_START);
			} else {
				onModeSelected();
			}
		} else if (state == MENU_VIEW_BALANCE) {
			// Any command on the balance screen returns to the main menu.
			setState(MENU_START);
		} else if (state == MENU_TABLE_SELECT) {
			if (lbl == backLabel) {
				setState(MENU_START);
			} else {
				startTable();
			}
		} else if (state == MENU_TABLE_STARTBUY) {
			// Yes on the buy-in prompt opens the table list; any other command returns to the main
			// menu.
			if (lbl == continueLabel || lbl == yesLabel) {
				setState(MENU_TABLE_SELECT);
			} else {
				setState(MENU_START);
			}
		} else if (state == MENU_TABLE_RESUME_PROMPT) {
			// Any command on the resume prompt resumes the game.
			midlet.resumeGame();
		}
	}
}
