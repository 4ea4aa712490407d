package com.nokia.mid.appl.scoregame;

import com.nokia.mid.appl.np.np;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;

//Simple menu implementation
//CLASS declaration
public class MainMenu extends List implements CommandListener {
	// members
	private np midlet = null;
	private GameCanvas config = null;
	private Command exitCommand = new Command(LocaleStrings.getString(5),Command.EXIT,1);
	//CONSTRUCTOR
	public MainMenu(String s, int i, np midlet_, GameCanvas config_) {
		// midlet_ and config_ are not stored here; show() sets them and must run before any
		// command is handled.
		super(s, i);
	}
	//=============================================================================
	//CONFIG - menu commands
	//=============================================================================
	public void show(np midlet_, GameCanvas config_) {
		// clean entries
		while (this.size() > 0)
			this.delete(0);
	
		midlet = midlet_;
		config = config_;
		this.addCommand(exitCommand);
		this.setCommandListener(this);
		// only append entries if there is data
		if (config_ != null) {
			// Continue is offered only while a game is running or gameState is 1.
			if (config.isGameInProgress() || config.gameState == 1)
				this.append(LocaleStrings.getString(3),null); // continue game
			this.append(LocaleStrings.getString(11),null); // New game
			this.append(LocaleStrings.getString(7),null); //high scores
			this.append(LocaleStrings.getString(9),null); //how to play
		}
	}

	// commandAction - Handle UI input	
	public void commandAction(Command c, Displayable s) {
		List ml = (List)s;
		String selected = ml.getString(ml.getSelectedIndex());
		// Is it a Quit command
		if( c==exitCommand )  {
			try {
				midlet.destroyApp(true); // saves a game in progress
			} catch (MIDletStateChangeException e) {
			}
			midlet.notifyDestroyed();   // ENDS the MIDlet
			return;
		}
		// menu items are recognized by their localized text
		if (selected.equals(LocaleStrings.getString(3))) { // continue game
			if(config !=null) {
				config.resumeGame();
				midlet.setScreen(config);
			}
		}
		else if (selected.equals(LocaleStrings.getString(11))) { // New game
			// The game is reset before the canvas is shown so that it opens on a fresh game.
			config.resetGame();
			midlet.setScreen(config);
		}
		else if (selected.equals(LocaleStrings.getString(7))) {// high scores
			midlet.setScreen(new InfoForm(LocaleStrings.getString(8), midlet, this));
		}
		else if (selected.equals(LocaleStrings.getString(9))){// instructions
			midlet.setScreen(new InfoForm(LocaleStrings.getString(10), midlet, this));
    }
	}
	
}
