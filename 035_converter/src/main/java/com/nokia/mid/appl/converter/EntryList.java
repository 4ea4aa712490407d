package com.nokia.mid.appl.converter;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list for selecting from entries in the selected category.
 * Implements a javax.microedition.lcdui List. Entries are loaded from the persistent storage
 * into a static collection.
 */
public class EntryList extends List
    implements CommandListener {
  /**
   * Shared across instances and replaced by every new EntryList; the editor adds to and removes
   * from whichever collection was loaded last.
   */
  public static Vector entries = null;
  private static short categoryId = -1;
  private static EntryList instance = null;
  
  /**
   * Create a new singleton instance of a EntryList handling the entry list. 
   * @param code category code whose entries are to be listed
   */
  public EntryList(short code) {
	super(Resources.getString(code), List.IMPLICIT);
	
	// load the entries of the category
	entries = RecordStorage.getInstance().loadCategory(code);

	addCommand(ConverterScreen.backCommand);
	addCommand(ConverterScreen.okCommand);
	addCommand(ConverterScreen.cancelCommand);
	addCommand(ConverterScreen.settingsCommand);
	
	// append loaded entry titles to the list
	if(!entries.isEmpty()) {
	  // Entries are appended in collection order, so list index i is element i of entries.
	  Enumeration e = entries.elements();
	  while(e.hasMoreElements()) {
		append(ConverterScreen.truncateLabel(((ConversionRecord) e.nextElement()).getFirstName()), null);
	  }
	} else {
	  // category is empty, remove commands that need a selected entry
	  removeCommand(ConverterScreen.okCommand);
	  removeCommand(ConverterScreen.settingsCommand);
	}
	
	// Static, so new entries created from any instance go into the last loaded category.
	categoryId = code;
	instance = this;
	setCommandListener(this);
  }
  
  /**
   * Static singleton instance access; the listener is set again every time.
   */
  public static EntryList getInstance() {
	// Never creates an instance; the list must have been constructed before this is called.
	instance.setCommandListener(instance);
	return instance;
  }
  
  /**
   * Execute a command received in EntryList:
   * <br> Back - return to category menu
   * <br> Select - activate the selected entry, or edit it if help was the last command
   * <br> OK - create an editor for editing selected record
   * <br> Cancel - create a new empty editor for adding a record to collection
   * <br> Settings - show the settings view of the selected record
   */
  public void commandAction(Command c, Displayable s) {
	// suspend listener while processing, restore it before leaving
	setCommandListener(null);
	
	if(c == ConverterScreen.backCommand) {
	  Lifecycle.display.setCurrent(CategoryMenu.getInstance());
	}
	
	// create a new entry editor screen
	if(c == ConverterScreen.cancelCommand) {
	  // Cancel means "add": a blank record in the current category, with -1 codes and zero values.
	  Lifecycle.display.setCurrent(new EntryEditor(new ConversionRecord(
	      categoryId, (short) -1,
	      (short) -1, (short) -1, 0L, 0L
	  ), c));
	}
	
	// Guards getSelectedIndex, which is -1 on an empty list.
	if(size() > 0) {
	  ConversionRecord r = (ConversionRecord) entries.elementAt(getSelectedIndex());
	  
	  // set current entry, store it and return to main screen
	  if(c == List.SELECT_COMMAND && ConverterScreen.isLastCommand(ConverterScreen.infoCommand)) {
		ConverterScreen s1 = ConverterScreen.getInstance();
		s1.activeRecord = r;
		s1.reset();
	    s1.mode = 1;
	    // Persisted so that getActive restores this choice on the next start.
	    RecordStorage.getInstance().saveActive();
		Lifecycle.display.setCurrent(ConverterScreen.getInstance());
	  }
	  
	  // open entry editor, also on select if help was the last command
	  if(c == ConverterScreen.okCommand || (c == List.SELECT_COMMAND &&
		  ConverterScreen.isLastCommand(ConverterScreen.helpCommand))) {
		Lifecycle.display.setCurrent(new EntryEditor(r, ConverterScreen.okCommand));
	  }
	  
	  // open settings view; deletion is done by its Close command
	  if(c == ConverterScreen.settingsCommand) {
		Lifecycle.display.setCurrent(new EntryEditor(r, c));
	  }
	}
	
	// Restored before leaving, so this list keeps handling commands when it is shown again.
	setCommandListener(this);
  }
    
}
