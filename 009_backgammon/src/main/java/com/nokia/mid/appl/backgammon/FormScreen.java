package com.nokia.mid.appl.backgammon;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A high level implementation of a Form container for
 * events of string content. 
 */
class FormScreen extends BaseScreen {
	
    /**
     * The form implementation.
     */
	private Form form;
	
	/**
     * The available commands.
     */
	private Vector commands;
	
	/**
     * Stores command event codes for posting.
     */
	private Vector commandCodes;
	
	/**
     * The event queue.
     */
    private EventQueue listener;
    
	/** 
     * Creates a new form.
     * 
     * @param title the title string.
     * @param   listener the listener to be notified of game updates.
     * @param titleID the form title string ID.
     */	
	public FormScreen(String title, EventQueue listener, int titleID) {
        super(title);
        this.listener = listener;
        this.commands = new Vector();
        this.commandCodes = new Vector();
        this.form = new Form(Localizer.getString(titleID));
        this.setDisplayable(form);	
	}
	
	/** 
     * Adds text entries to the form.
     */	
	public synchronized void appendText(String text) {
		form.append(text);
	}
	
	/** 
     * Adds a command to the collection.
	 *
     * @param labelID the label string ID, or -1 for an empty label.
     * @param type the command type. @see javax.microedition.lcdui.Command
     * @param priority the command priority.
     * @param code the event code.
     */	
	public synchronized void addCommand(int labelID, int type, int priority, int code) {
		// commandCodes and commands are parallel by index. Both are appended in the same call, so
		// they always stay in step.
		commandCodes.addElement(new Integer(code));
		String label = "";
        if (labelID != -1) { label = Localizer.getString(labelID); }
		Command c = new Command(label, type, priority);
		commands.addElement(c);
		form.addCommand(c);
	}
	
	/** 
     * Performs the specified command.
     */	
	public synchronized void commandAction(Command command, Displayable source) {
		// The base class handles the command first. Only commands added here post a code.
		super.commandAction(command, source);
		for (int i = 0; i < commands.size(); i++) {
			// Commands are matched by identity, not by label.
			if (command == (Command) commands.elementAt(i)) { 
				listener.postId(((Integer) commandCodes.elementAt(i)).intValue(), true);
				break;
			} // Command
		} // Commands
	} // Action	
	

}
