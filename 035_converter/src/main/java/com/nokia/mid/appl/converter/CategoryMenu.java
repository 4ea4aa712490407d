package com.nokia.mid.appl.converter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A menu for selecting from categories of units to be converted.
 * Implements a javax.microedition.lcdui List. Menu items are loaded from the locale resource table; 
 * a compiled array of menu entry codes associates each menu entry with an item in the resource table. 
 */
public class CategoryMenu
    extends List
    implements CommandListener {
  /**
   * Each code is both a menu label and a category code; list index i shows menuCodes[i +
   * firstIndex].
   */
  private short[] menuCodes = {103, 28, 112, 76, 7, 111, 99}; // resource table codes for menu category names
  private int firstIndex = 0; // index of the first menu code shown
  private static CategoryMenu instance = null;
  
  /**
   * Create a new singleton instance of a CategoryMenu handling the menu screen. 
   */
  public CategoryMenu() {
	// supply title and implicit list type
	super(Resources.getString(11), List.IMPLICIT);
	
	// if help was the last command, start menu at second item
	if(ConverterScreen.isLastCommand(ConverterScreen.helpCommand)) {
	  // With firstIndex 1 the first code is skipped, so list index 0 maps to menuCodes[1], code
	  // 28.
	  firstIndex = 1;
	} 
	
	// add items to menu from resource table using selected menu ids
	for(int i = firstIndex; i < menuCodes.length; i++) {
	  append(Resources.getString(menuCodes[i]), null);
	}
	
	addCommand(ConverterScreen.backCommand);
	
	instance = this;
	setCommandListener(this);
  }
  
  /**
   * Static access method for singleton instance, creating it if needed.
   * The listener is set again every time the instance is returned.
   */
  public static CategoryMenu getInstance() {
	// The menu is built once, so firstIndex is fixed by the last command at that moment and later
	// commands do not change it.
	if(instance == null) {
	  instance = new CategoryMenu();
	}
	// commandAction clears the listener and never restores it, so it is set again on every access.
	instance.setCommandListener(instance);
	return instance;
  }
  
  /**
   * Execute a command received in the CategoryMenu:
   * <br> Back - return to Converter screen
   * <br> Select - show the entry list of the selected category
   */
  public void commandAction(Command c, Displayable s) {
	// suspend listener while processing
	setCommandListener(null);
	
	// return to the main Converter screen
	if(c == ConverterScreen.backCommand) {
	  Lifecycle.display.setCurrent(ConverterScreen.getInstance());
	}
	
	// load the selected category and display it: adjust for skipped first item if necessary
	if(c == List.SELECT_COMMAND) {
	  	  
	  // create an entry list from current selection and set it as the new current screen
	  EntryList l = new EntryList(menuCodes[getSelectedIndex() + firstIndex]);
	  
	  // if info was the last command, the list is only used for selection
	  if(ConverterScreen.isLastCommand(ConverterScreen.infoCommand)) {
		// Only Back and selection remain, so the list can only pick an entry.
		l.removeCommand(ConverterScreen.okCommand);
		l.removeCommand(ConverterScreen.cancelCommand);
		l.removeCommand(ConverterScreen.settingsCommand);
	  }
	  
	  Lifecycle.display.setCurrent(l);
	}
  }
    
}
