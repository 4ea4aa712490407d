package com.nokia.mid.appl.backgammon;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Represents a form with text and commands. Each command is
 * associated with one or more events that are posted to the
 * parent when the command is chosen.
 */

class FormScreen2 extends BaseScreen
{
	/** The command array and event array */
	private Vector commands, actions;
	/**
	 * commands and actions are parallel: the events for commands[i] are at actions[i].
	 */
	private Form form;
	private EventQueue handler;
	
	/**
	 * Creates a form of name and text. No input into the form
	 */
	public FormScreen2
		(String name, EventQueue parent, int titleKey, int bodyKey, String[] objects)
	{
		this (name, parent, titleKey, Localizer.getFormattedString (bodyKey, objects));
	}
	
	/**
	 * Creates a form of name and text. No input into the form
	 */
	public FormScreen2
		(String name, EventQueue parent, int titleKey, String text)
	{
		super (name);

		this.handler = parent;
		commands = new Vector();
		actions = new Vector();
		
		// Set title and description
		String formTitle = titleKey == -1 ? "" : Localizer.getString (titleKey);
		form = new Form (formTitle);
		form.append (text);
		setDisplayable (form);
	}
	
	/**
	 * Associates this form with a command that posts several events.
	 */
	public synchronized void addCommand
		(int labelKey, int type, int priority, Event[] events)
	{
		// Stored as Event[] here and as a single Event by the other overload. commandAction tells
		// them apart by type.
		actions.addElement (events);
		String commandLabel = labelKey == -1 ? "" : Localizer.getString (labelKey);
		Command command = new Command (commandLabel, type, priority);
		commands.addElement (command);
		form.addCommand (command);
	}
	
	/**
	 * Associates this form with a command that posts one event.
	 */
	public synchronized void addCommand
		(int labelKey, int type, int priority, Event event)
	{
		actions.addElement (event);
		String commandLabel = labelKey == -1 ? "" : Localizer.getString (labelKey);
		Command command = new Command (commandLabel, type, priority);
		commands.addElement (command);
		form.addCommand (command);
	}
	
	/**
	 * Associates this form with a command that posts an event
	 * of the given id.
	 */
	public synchronized void addCommand (int labelKey, int type, int priority, int event)
	{
		addCommand (labelKey, type, priority, new Event (event));
	}

	/**
	 * Posts the events associated with the chosen command
	 */
	@Override
	public synchronized void commandAction
		(Command command, Displayable d)
	{
		// The base class handles the command before its events are posted.
		super.commandAction (command, d);
		
		for (int i = 0; i < commands.size(); i ++)
		{
			// Commands are matched by reference, so two commands with the same label stay
			// distinct.
			if (command != commands.elementAt (i)) continue;
			
			Object action =
				actions.elementAt (i);
			
			// Single event
			if (action instanceof Event)
				handler.postEvent
					((Event) action, true);
			
			// Multiple event
			if (action instanceof Event[])
			{
				Event[] list =
					(Event[]) action;
					
				for (int j = 0; j < list.length; j ++)
					handler.postEvent
						(list[j], true);
			}
			// Only the first matching command's events are posted.
			break;
		}
	}
}
