/*
 * Shows text in an LCDUI Form and maps each added command to an int event code. appendText adds
 * content, and addMenuCommand keeps each Command and its boxed code at matching indexes in two
 * vectors. commandAction finds the chosen command by reference and posts its code to EventQueue.
 */
package com.nokia.mid.appl.background;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A class for representing messages  as javax.microedition.lcdui.Form.
 */
final class MessageForm extends BaseScreen {
	private Form form;
	private Vector commands;
	private Vector actions;
	private EventQueue controller;

	public MessageForm(
		String title, 
		EventQueue controller, 
		int kind) {
		super(title);
		this.controller = controller;
		this.commands = new Vector();
		this.actions = new Vector();
		// Here kind is always used as a message id; no -1 case is handled.
		String formTitle = Messages.getText(kind);
		this.form = new Form(formTitle);
		this.setDisplayable(this.form);
	}

	/**
	* Appends text to the end of the form.
	*/
	public synchronized void appendText(String text) {
		this.form.append(text);
	}

	public synchronized void addMenuCommand(
			int id,
			int type, 
			int priority, 
			int code) {
		// The code is stored as an Integer object because Vector holds only objects; commandAction
		// unboxes it again.
		this.actions.addElement(new Integer(code));
		String commandName;
		if (id == -1)
			commandName = ""; else commandName = Messages.getText(id);
		Command cmd = new Command(commandName, type, priority);
		this.commands.addElement(cmd);
		this.form.addCommand(cmd);
	}

	/**
	 * Interface methods to catch commands are implemented
	 * in this class.
	 */
	public synchronized void commandAction(
			Command c, 
			Displayable d) {
    	super.commandAction(c, d);
		for (int i = 0; i < this.commands.size(); i++) {
			// Commands are matched by reference, and the first match stops the search.
			if (c == (Command)this.commands.elementAt(i)) {
				Object o = this.actions.elementAt(i);
				// Only the int code is posted, through postCode rather than a prepared GameEvent.
				this.controller.postCode(((Integer)o).intValue(), true);
				break;
			}
		}
	}

}
