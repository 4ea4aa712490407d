/*
 * Shows a localized about text under a localized title, with one back command that replaces this
 * form with a new MainMenu4 through the shared MIDlet held in GameData.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 *
 * The AboutForm class.
 * 
 * A form showing a single text, with a back command.
 */
public class AboutForm extends Form implements CommandListener
{
	private Command backCommand;
	
	public AboutForm()
	{
		super(Localizer.getString(57));
		
		append(Localizer.getString(56));
		backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
		
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * Only the back command created in the constructor is handled, compared by identity; any other
	 * command leaves the form on screen.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == backCommand)
			GameData.midlet.setScreen(new MainMenu4());
		
	}
}
