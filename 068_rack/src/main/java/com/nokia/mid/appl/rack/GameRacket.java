/*
 * Runs the Racket MIDlet: it builds a main menu list, shows a splash screen, and switches the
 * display between the menu, a help form and canvas screens that report back through exit(save,
 * param). currentScreen, hasSave and helpPage together decide where each command or exit leads. A
 * saved game lives in recordStore, and when a record exists a continue entry is inserted at index
 * 0, which shifts the new game and help entries down by one.
 */
package com.nokia.mid.appl.rack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// -------------------------------------------------------------------------------------

public class GameRacket extends MIDlet implements CommandListener, ExitListener, LocaleTable
{
	private Display display;

	/** Main menu */
	private List menu;

	/** Help form */
	private Form helpForm;

	/** Main menu commands */
	private Command backCommand, okCommand;

	private BaseCanvas currentScreen;

	/** True if we have a saved game */
	private boolean hasSave;

	/** Current help page, 0 outside of help */
	private int helpPage;

	/** RMS info */
	private RecordStorage recordStore;

	// ---------------------------------------------------------------------------------

	/**
	 * Handles help screen
	 */
	private final void showHelp(boolean back)
	{
		// Each call advances one page, so showHelp(false) after a demo shows the next page; going
		// past page 4 or pressing back resets helpPage to 0 and returns to the menu.
		helpPage++;
		if (back || helpPage > 4)
		{
			helpPage = 0;
			display.setCurrent(menu);
			return;
		}
		int index;
		// Maps pages 1 to 4 onto string ids 0 to 3, for example page 3 loads id 2; default only
		// catches page 4, since other values returned above.
		switch (helpPage)
		{
		default:
			index = 3;
			break;
		case 3:
			index = 2;
			break;
		case 2:
			index = 1;
			break;
		case 1:
			index = 0;
		}

		helpForm = new Form(BaseCanvas.loadString(ID_4));
		helpForm.append(BaseCanvas.loadString(index));
		helpForm.addCommand(okCommand);
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
	}

	// ---------------------------------------------------------------------------------

	// CommandListener implementation

	public final void commandAction(Command c, Displayable d)
	{
		if (d == menu)
		{
			if (c == List.SELECT_COMMAND)
			{
				// With a save the entries are continue, new game, help; without one they are new
				// game, help, so the same index means different actions.
				if (menu.getSelectedIndex() == 0 && hasSave)
				{
					// Continue saved game
					currentScreen = new GameScreen(this, 1, recordStore.openInput());
					recordStore.closeInput();
					display.setCurrent(currentScreen);
				}
				else if ((menu.getSelectedIndex() == 0 && !hasSave) || (menu.getSelectedIndex() == 1 && hasSave))
				{
					// Start new game
					currentScreen = new MenuScreen(this);
					display.setCurrent(currentScreen);
				}
				else
				{
					// Show help
					showHelp(false);
				}
			}
			else if (c == backCommand)
			{
				exitGame();
			}
		}
		else if (d == helpForm)
		{
			if (c == okCommand)
			{
				// Start demo
				currentScreen = new GameScreen(this, -helpPage, null);
				display.setCurrent(currentScreen);
			}
			else if (c == backCommand)
			{
				// Back to the menu
				showHelp(true);
			}
		}
	}

	// ---------------------------------------------------------------------------------

	// MIDlet implementation

	protected final void destroyApp(boolean buzzer) throws MIDletStateChangeException
	{
		exitGame();
	}

	// ---------------------------------------------------------------------------------

	// ExitListener implementation

	public final void exit(boolean save, int param)
	{
		// A menu screen exiting with param 0 falls through to the main menu; any other param
		// starts a game with it.
		if (currentScreen instanceof MenuScreen)
		{
			currentScreen = null;
			if (param != 0)
			{
				// Start the chosen game
				currentScreen = new GameScreen(this, param, null);
				display.setCurrent(currentScreen);
				return;
			}
		}

		if (currentScreen instanceof GameScreen)
		{
			// A nonzero helpPage marks a demo, which is neither saved nor deleted.
			if (helpPage != 0)
			{
				// Return to help
				currentScreen = null;
				showHelp(false);
				return;
			}
			// Exit from game
			if (save)
			{
				// Delete save
				recordStore.deleteStore();
			}
			else
			{
				// Save and return to menu
				saveState();
			}
			currentScreen = null;
		}

		// Back to the menu
		updateMenu();
		display.setCurrent(menu);
	}

	// ---------------------------------------------------------------------------------

	/**
	 * Commits and exits
	 */
	private final void exitGame()
	{
		// Any running game is written before the commit and before the MIDlet is destroyed.
		saveState();
		recordStore.commit();
		notifyDestroyed();
	}

	// ---------------------------------------------------------------------------------

	/**
	 * Builds the UI
	 */
	private final void initUi()
	{
		// recordStore and menu must exist before updateMenu runs below, since it reads one and
		// edits the other.
		recordStore = new RecordStorage("rack");

		display = Display.getDisplay(this);

		menu = new List("Racket", List.IMPLICIT);
		{
			menu.append(BaseCanvas.loadString(ID_7), null);
			menu.append(BaseCanvas.loadString(ID_6), null);
			updateMenu();
		}

		okCommand = new Command("", Command.OK, 1);
		backCommand = new Command("", Command.BACK, 1);

		menu.addCommand(backCommand);
		menu.setCommandListener(this);

		// Show splash screen
		currentScreen = new SplashScreen(this);
		display.setCurrent(currentScreen);
	}

	protected final void pauseApp()
	{
	}

	/**
	 * Saves game, if possible
	 */
	private void saveState()
	{
		if (currentScreen instanceof GameScreen)
		{
			try
			{
				currentScreen.saveState(recordStore.openOutput());
				recordStore.writeRecord();
			}
			catch (Exception e)
			{
				// On any failure while writing, the stored game is discarded rather than kept.
				recordStore.deleteStore();
			}
		}
	}

	/**
	 * Updates menu entries
	 */
	private final void updateMenu()
	{
		if (recordStore.hasRecord())
		{
			// hasSave keeps the continue entry from being inserted or deleted twice.
			if (!hasSave)
			{
				menu.insert(0, BaseCanvas.loadString(ID_5), null);
				hasSave = true;
			}
		}
		else
		{
			if (hasSave)
			{
				menu.delete(0);
				hasSave = false;
			}
		}
		menu.setSelectedIndex(0, true);
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		// display is null only on the first start, so the UI is built once.
		if (display == null)
		{
			initUi();
		}
	}
}
