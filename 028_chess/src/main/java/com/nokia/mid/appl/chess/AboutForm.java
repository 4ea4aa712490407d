/*
 * Builds a form whose title and body come from Strings, adds one back command and listens to its
 * own commands.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutForm extends Form implements CommandListener {
	private Command backCommand;

	public AboutForm() {
		super(Strings.get(53));
		this.append(Strings.get(117));
		backCommand = new Command(Strings.get(143), Command.BACK, 0);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * Any other command is ignored; back replaces this form with a newly built MainMenuScreen.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			GameStorage.midlet.showScreen(new MainMenuScreen());
		}
	}
}
