package com.nokia.mid.appl.converter;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A screen displaying the fields of one conversion entry.
 * Implements a javax.microedition.lcdui Form. The command passed to the constructor selects the mode:
 * <br>ok : edit an existing entry
 * <br>cancel : add a new entry
 * <br>settings : show the entry with a close command for deleting it
 * <br>The Back command returns to the entry list.
 */
public class EntryEditor 
	extends Form 
    implements CommandListener {
  public Alert alert = null;
  private Command command = null;
  private ConversionRecord entry = null;
  /**
   * This is the record's recordId, but it is later passed where a category code is expected, to
   * hasSpace and new EntryList.
   */
  private short entryId = -1;
  /**
   * Name, code and ratio accept at most 21 characters; the value field accepts at most 12.
   */
  private TextField nameField = new TextField(Resources.getString(106), "", 21, TextField.ANY);
  private TextField codeField = new TextField(Resources.getString(91), "", 21, TextField.ANY);
  private TextField ratioField = new TextField(Resources.getString(61), "", 21, TextField.ANY);
  private TextField valueField = new TextField(Resources.getString(38), "", 12, TextField.ANY);
  private static EntryEditor instance = null;
  private boolean isCurrent = false;
  
  /**
   * Populate a new screen with the appropriate data for one conversion entry.
   * @param record the entry to display
   * @param c the command selecting the editor mode
   */
  public EntryEditor(ConversionRecord record, Command c) { 
	super(null);
	instance = this;
	command = c;
	entry = record;
	entryId = record.recordId;
	
	// remember whether entry is the currently active record
	ConversionRecord active = ConverterScreen.getInstance().activeRecord;
	if(active.recordId == entry.recordId && active.firstName.equals(entry.firstName)
		&& active.secondName.equals(entry.secondName) && active.thirdName.equals(entry.thirdName)
		&& active.rate == entry.rate && active.offset == entry.offset) {
	  // The active record is a copy read back from its own store, so it is matched by category and
	  // stored values (not the timestamp, which the defaults renew on each load).
	  isCurrent = true;
	} else {
	  isCurrent = false;
	}
	
	// select title and data based on mode: new, edit, or settings
	if(command == ConverterScreen.cancelCommand || command == ConverterScreen.okCommand) { // editable entry
	  setTitle(Resources.getString(26));
	  	  
	  append(nameField);
	  append(ratioField);
	  append(codeField);
	  append(valueField);
	  // Shows the entry's timestamp as it was when the editor opened; saving sets a new one.
	  append(new StringItem(null, Resources.getString(75, new String[]{entry.formatDate()})));

	  addCommand(ConverterScreen.menuCommand);
	}
	  
	// edit mode
	if(command == ConverterScreen.okCommand) {
	  
	  // set title and fields to current values
	  setTitle(record.getFirstName());
	  nameField.setString(entry.getFirstName());
	  ratioField.setString(entry.getThirdName());
	  codeField.setString(entry.getSecondName());
	  // Shown in scaled form; the save path converts it back with parseScaled.
	  valueField.setString(ConverterScreen.formatScaled(entry.rate));
	} else if(command == ConverterScreen.settingsCommand) { // settings view mode 
	  
	  // The settings view has no editable fields, only the message and the Close command.
	  setTitle("");
	  append(Resources.getString(33, new String[] {
		  ConverterScreen.truncateLabel(record.getFirstName())
	  }
	  ));

	  // add close command
	  addCommand(ConverterScreen.closeCommand);
	}
	
	// add permanent command to move to previous screen, set listener
	addCommand(ConverterScreen.backCommand);
	setCommandListener(this);
		
	// clear editor and show problem message if no space available
	if(!RecordStorage.getInstance().hasSpace(entryId, command)) {
	  // Runs after the commands and listener are added, so Back still works on the problem
	  // message.
	  resetForm();
	}
  }
  
  /**
   * Clear the Form and display a message that the operation could not be completed.
   */
  public void resetForm() {
	setTitle(Resources.getString(77));
	// Always deletes index 0 because the remaining items shift down after each delete.
	while(size() > 0) {
	  delete(0);
	}
	
	// Removing a command that was never added is ignored, so this is valid in every mode.
	removeCommand(ConverterScreen.closeCommand);
	removeCommand(ConverterScreen.menuCommand);
	append(Resources.getString(78));

	// Without an alert, Back returns to the existing entry list instead of rebuilding it.
	alert = null;
  }
  
  /**
   * Returns a reference to the EntryEditor singleton instance
   */
  public static EntryEditor getInstance() {
	return instance;
  }

  /**
   * Execute a command received in the entry editor:
   * <br>Back - return to the entry list, showing the pending alert if there is one
   * <br>Menu - store the form fields in the entry
   * <br>Close - delete the entry from the list
   */
  public void commandAction(Command c, Displayable s) {
	// return to the entry list, through the pending alert when there is one
	if(c == ConverterScreen.backCommand) {
	  // alert is set only by a save or delete; then a new EntryList is built so it reloads the
	  // changed category from storage.
	  if(alert == null) {
		Lifecycle.display.setCurrent(EntryList.getInstance());
	  } else {
		// The alert is shown first, and the display moves to the rebuilt list when it times out
		// after 1500 ms.
		Lifecycle.display.setCurrent(alert, new EntryList(entryId));
	  }
	}

	// store entered field values in the entry
	if(c == ConverterScreen.menuCommand) {
	  
	  // if fields are not completely filled or value is invalid, display an alert
	  if(!fieldsFilled()) {
		// The editor becomes current again after the alert, keeping the typed values.
		Lifecycle.display.setCurrent(createAlert(
			AlertType.INFO, (short) 104, null
		), EntryEditor.this);
	  } else if(!isValidNumber()) {
		Lifecycle.display.setCurrent(createAlert(
			AlertType.INFO, (short) 39, null
		), EntryEditor.this);
	  }
	  else {
		// This runs only after isValidNumber has accepted the value.
		entry.rate = ConverterScreen.parseScaled(valueField.getString());

		entry.firstName = nameField.getString();
		entry.secondName = codeField.getString();
		entry.thirdName = ratioField.getString();

		// update time on every save
		entry.timestamp = new Date();

		// a new entry is added to the collection
		if(command == ConverterScreen.cancelCommand) {
		  // Only add mode appends; in edit mode entry is already the element taken from the
		  // entries collection.
		  EntryList.entries.addElement(entry);
		}
		
		// if active entry was modified, update it in converter immediately
		if(isCurrent) {
		  // The converter screen takes the edited object itself, so it shows the new values at
		  // once.
		  ConverterScreen.getInstance().activeRecord = entry;
		}

		// inform user that save is successful
		alert = createAlert(AlertType.CONFIRMATION, (short) 27, ConverterScreen.truncateLabel(entry.getFirstName()));
		// The confirmation alert stays pending for the Back command that follows the message.
		showTimedMessage((short) 95, 
			ConverterScreen.truncateLabel(entry.getFirstName()));
	  }
	} 
	
	if(c == ConverterScreen.closeCommand) {
	  
	  // remove the entry from the collection
	  alert = createAlert(AlertType.CONFIRMATION, (short) 25, ConverterScreen.truncateLabel(entry.getFirstName()));
	  // Removal is done before the active record is replaced, so firstElement below cannot return
	  // the deleted entry.
	  EntryList.entries.removeElement(entry);
	  
	  // replace the active record if it was the entry deleted
	  if(isCurrent) {
		// Without the stored active record, getActive falls back to the first entry of category
		// 103.
		RecordStorage.getInstance().deleteStore(RecordStorage.activeStoreName);
		
		if(EntryList.entries.isEmpty()) {
		  ConverterScreen.getInstance().activeRecord = RecordStorage.getInstance().getActive();
		} else {
		  ConverterScreen.getInstance().activeRecord = (ConversionRecord) EntryList.entries.firstElement();
		}
	    ConverterScreen.getInstance().reset();
	    ConverterScreen.getInstance().mode = 1;
	  }
	  
	  // inform user that delete is successful
	  showTimedMessage((short) 34, 
	 		ConverterScreen.truncateLabel(entry.getFirstName()));	  
	} 

  }

  /**
   * Show a message form and schedule a RefreshTask to run after 100ms.
   * @param messageCode message code in locale
   * @param inlineParameter argument value to inline in message
   */
  private void showTimedMessage(short messageCode, String inlineParameter) {
	// This dialog has no commands; it stays on screen until the scheduled task runs.
	Form dialog = new Form("");
    dialog.append(Resources.getString(messageCode, new String[]{inlineParameter}));
    // A new Timer is created on every call; the task runs once, 100 ms later, then the Timer ends.
    final Timer timer = new Timer();
    final RefreshTask task = new RefreshTask(EntryEditor.this);
    timer.schedule(new TimerTask() {
      public void run() {
        try {
          task.run();
        } finally {
          timer.cancel();
        }
      }
    }, 100);
    Lifecycle.display.setCurrent(dialog);	  
  }

  /**
   * Create a transient message dialog object with given type.
   * Message is formed from a resource table entry with an optional inlined string argument.
   */
  public Alert createAlert(AlertType type, short messageCode, String inlineParameter) {
	Alert alert = new Alert(null);
	// 1500 ms, the delay before the display moves on to the next screen.
	alert.setTimeout(1500);
	alert.setType(type);
	alert.setString(Resources.getString(messageCode, new String[]{inlineParameter} /* Value can be null */));
	return alert;
  }

  /**
   * Confirm that all editable fields have been filled before saving data.
   */
  private boolean fieldsFilled() {
	// Any empty field blocks the save; whitespace-only text counts as filled.
	if(nameField.getString().length() < 1) {
	  return false;
	} else if(ratioField.getString().length() < 1) {
	  return false;
	} else if(codeField.getString().length() < 1) {
	  return false;
	} else if(valueField.getString().length() < 1) {
	  return false;
	}
	return true;
  }

  /**
   * Check that the value parses as an integer, optionally followed by the decimal separator and another integer.
   * Used to suppress save for invalid entries.
   */
  private boolean isValidNumber() {
	// Examples: "12.5" splits into "12" and "5"; "12." leaves minor empty and passes; ".5" has the
	// separator at index 0, is not split, and fails.
	String major = valueField.getString().trim();
	
	String minor = "";
	// split at the decimal separator if it follows at least one character
	if(major.indexOf(ConverterScreen.decimalSeparator) > 0) {
	  minor = major.substring(major.indexOf(ConverterScreen.decimalSeparator)+1);
	  major = major.substring(0, major.indexOf(ConverterScreen.decimalSeparator));
	}
	
	// Digit strings too long for a long also throw NumberFormatException and are rejected.
	try {
	  Long.parseLong(major);
	  if(minor.length() > 0) {
		Long.parseLong(minor);
	  }
	} catch(NumberFormatException e) {
	  return false;
	}
	return true;
  }

  /** Get ID value of the edited entry */
  static short getEntryId(EntryEditor e) {
	return e.entryId;
  }
  
}
