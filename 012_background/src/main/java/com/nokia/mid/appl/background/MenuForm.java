/*
 * Builds an LCDUI Form that shows one block of text and a set of commands, each tied to one
 * GameEvent or an array of them. The add methods append a Command and its action to two parallel
 * vectors at the same index. When the user picks a command, commandAction finds its index by
 * identity and passes the stored events to EventQueue. All of these methods are synchronized on
 * the instance.
 */
package com.nokia.mid.appl.background;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A class for representing menus as javax.microedition.lcdui.Form.
 */
final class MenuForm extends BaseScreen{
	private Form form;
	/**
	 * Parallel to actions: the command at index i triggers the action at index i. Only the add
	 * methods below append to either vector, and each adds one element to both, so the vectors
	 * stay the same length.
	 */
	private Vector commands;
	/**
	 * Each element is either a single GameEvent or a GameEvent[]; commandAction checks which one
	 * it is.
	 */
	private Vector actions;
	private EventQueue controller;

	public MenuForm(String title, EventQueue controller, int kind, int id,
			String[] table) {
		// The text comes from Messages.getFormattedText with the given id and table, then goes
		// through the constructor below.
		this(title,controller, kind, Messages.getFormattedText(id, table));
	}	

	public MenuForm(String title, EventQueue controller, int kind, String text){
		super(title);
		this.controller=controller;
		this.commands=new Vector();
		this.actions=new Vector();
		String formTitle;
		// A kind of -1 selects a fixed message id for the title; any other kind is itself used as
		// the message id.
		if (kind==-1) formTitle=Messages.getText(86); else formTitle=Messages.getText(kind);
		this.form=new Form(formTitle);
		this.form.append(text);
		this.setDisplayable(this.form);
	}

	public synchronized void addMenuCommand(
			int id,
			int type, 
			int priority, 
			int code) {
		// Wraps the code in a payload-free GameEvent. The same event object is posted each time
		// the command is chosen.
		this.addMenuCommandWithEvent(id, type, priority, new GameEvent(code));
	}
	
	/**
	 * All GameEvent objects in the <code>actions</code> array are posted
	 * to EventQueue when the command is selected.
	 */
	public synchronized void addMenuCommandWithEvents(
			int id,
			int type,  
			int priority, 
			GameEvent[] actions) {
		this.actions.addElement(actions);
		String commandName;
		// An id of -1 gives the command an empty label instead of looking up text.
		if (id==-1) commandName=""; else commandName=Messages.getText(id);
		Command cmd=new Command(commandName,type,priority);
		this.commands.addElement(cmd);
		this.form.addCommand(cmd);
	}
	
	/**
	 * The <code>action</code> is posted to EventQueue when the command is selected.
	 */
	public synchronized void addMenuCommandWithEvent(
			int id,
			int type,  
			int priority, 
			GameEvent action) {
		this.actions.addElement(action);
		String commandName;
		if (id==-1) commandName=""; else commandName=Messages.getText(id);
		Command cmd=new Command(commandName,type,priority);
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
		// The superclass handler runs first, before any events for this command are enqueued.
		super.commandAction(c, d);
		for (int i=0; i<this.commands.size(); i++) {
			// Commands are compared by reference, not by label, so two commands with the same text
			// are still told apart. The loop stops at the first match.
			if (c == (Command)this.commands.elementAt(i)) {
				Object o=this.actions.elementAt(i);
				if (o instanceof GameEvent) {
					// The stored event object itself is enqueued, so selecting the same command
					// again posts the same instance.
					this.controller.enqueue((GameEvent)o,true);
				} else if (o instanceof GameEvent[]) {
					GameEvent[] events=(GameEvent[])o;
					for (int k=0; k<events.length; k++) {
						// Array events are enqueued in array order; for {a, b}, a is queued before
						// b.
						this.controller.enqueue(events[k],true);
					}
				}
				break;
			}
		}
	}

}
