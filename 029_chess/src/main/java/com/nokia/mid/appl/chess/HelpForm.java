/*
 * Shows a localized help text on a titled form whose only command, back, replaces it with a new
 * MainMenu through the shared MIDlet held in GameData.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 
 * The HelpForm class.
 * A form showing a single text, with a back command.
 */
public class HelpForm extends Form implements CommandListener
{
	private Command backCommand;
	public HelpForm()
	{
		super(Localizer.getString(51));
		append(Localizer.getString(113));
		backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
		
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * Compared by identity with the single Command instance made in the constructor, so any other
	 * command does nothing.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == backCommand)
			GameData.midlet.setScreen(new MainMenu());
		
	}	
}
