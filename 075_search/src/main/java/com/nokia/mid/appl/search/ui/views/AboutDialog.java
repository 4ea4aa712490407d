package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.util.UiTexts;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Form showing about text, with Back and an optional Exit command.
 */
public class AboutDialog extends Form implements CommandListener
{	

	/**
	 * The controller of this midlet
	 */
	private final Controller controller;
	
	/**
	 * A back command that notifies the exit
	 */
	private final Command backCommand;

	/**
	 * A command that exits the midlet
	 */
	private final Command exitCommand;

	
 /**
  *  A constructor
  * 
  * @param aController The controller
  * @param aShowExit  if the exit command is shown
  * @param aText  The text 
  */
  public AboutDialog(Controller aController, boolean aShowExit, String aText)
  {	    
	super(UiTexts.getInstance().getLocalized(134, null));
	controller = aController;
	backCommand = new Command(UiTexts.getInstance().getLocalized(142, null), Command.BACK, 1);
	addCommand (backCommand);
	
	//Exit command
	exitCommand = new Command(UiTexts.getInstance().getLocalized(145, null), Command.EXIT, 2);
	if (aShowExit)
		addCommand (exitCommand);
	
	setCommandListener(this);	
  }

  /**
   * Appends, so each call adds another item rather than replacing the previous one.
   */
  public void setText(StringItem aItem)
  {
  	  append(aItem);
  }
  
  public void commandAction(Command c, Displayable d) 
  {
	if (c == backCommand)
		controller.notifyFormExits();
	else if (c == exitCommand)
	{
		controller.exitMidlet();
	}
  	  
  }
 
}
