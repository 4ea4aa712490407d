package com.nokia.mid.appl.bkg2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

///////////////////////////////////////////////////////////////////////////////
// Class:		FormRequester
//	Package:		com.nokia.mid.appl.bkg2
//	Superclass:		UIComponent
//
// 	A UIComponent used to diplay a simple form.
///////////////////////////////////////////////////////////////////////////////

class FormRequester
	extends
		UIComponent
{
	// Private attributes.
	private EventManager	eventManager;
	private Form		displayable;
	private Vector		customCommands;
	/**
	 * Parallel to customCommands, so element i is the Event or Event[] for command i, and
	 * commandAction relies on the two indices matching.
	 */
	private Vector		customCommandEvents;

	public
	FormRequester(
		String		UIErrorSubject,
		EventManager	EventManager,
		int		Title,
		int		Text,
		String[]	Parameters )
	{
		// Resolves the localised text with its parameters, then builds the form from the resulting
		// string.
		this( UIErrorSubject, EventManager, Title, Local.getText( Text, Parameters ) );
	}

	public
	FormRequester(
		String		UIErrorSubject,
		EventManager	EventManager,
		int		Title,
		String		Text )
	{
		// Superclass constructor.
		super( UIErrorSubject );

		// Set the event manager.
		eventManager = EventManager;

		// Allocate the custom commands arrays.
		customCommands = new Vector();
		customCommandEvents = new Vector();

		// Get the dialog title, using a default text when none is given.
		String title;
		// A title of -1 selects the default text rather than looking up id -1.
		title = ( Title == -1 ) ? Local.getText( 86 ) : Local.getText( Title );

		// Create the form.
		displayable = new Form( title );

		// Append the text.
		displayable.append( Text );

		// Switch to the form.
		setDisplayable( displayable );
	}

	public synchronized void
	addCommand(
		int	Label,
		int	Type,
		int	Priority,
		int	EventID )
	{
		// Wraps the id in an Event, so the stored elements are only ever Event or Event[].
		addCommand( Label, Type, Priority, new Event( EventID ) );
	}

	public synchronized void
	addCommand(
		int	Label,
		int	Type,
		int	Priority,
		Event[]	EventIDs )
	{
		// The array is stored as given, and when the command fires all its events are queued in
		// array order.
		customCommandEvents.addElement( EventIDs );

		String label;
		// A label of -1 gives an empty label instead of a text lookup.
		label = ( Label == -1 ) ? "" : Local.getText( Label );
		Command customCommand;
		customCommand = new Command( label, Type, Priority );

		customCommands.addElement( customCommand );

		displayable.addCommand( customCommand );
	}

	public synchronized void
	addCommand(
		int	Label,
		int	Type,
		int	Priority,
		Event	EventID )
	{
		customCommandEvents.addElement( EventID );

		String label;
		label = ( Label == -1 ) ? "" : Local.getText( Label );
		Command customCommand;
		customCommand = new Command( label, Type, Priority );

		customCommands.addElement( customCommand );

		displayable.addCommand( customCommand );
	}

	public synchronized void
	commandAction(
		Command		Command,
		Displayable	Displayable )
	{
		// Superclass method.
		super.commandAction( Command, Displayable );

		int commandIndex;

		for( commandIndex = 0; commandIndex < customCommands.size(); ++commandIndex )
		{
			// Command selected ?
			if( Command == (Command) customCommands.elementAt( commandIndex ) )
			{
				// Determine the type of event ID.
				Object eventID;
				// Same index as the matched command, since both vectors are always appended
				// together.
				eventID = customCommandEvents.elementAt( commandIndex );

				// A single event ID ?
				if( eventID instanceof Event )
				{
					eventManager.addEvent( (Event) eventID, true );
				}
				// Mutiple event IDs ?
				else
				if( eventID instanceof Event[] )
				{
					Event[] eventIDs;
					eventIDs = (Event[]) eventID;

					for( int eventIndex = 0; eventIndex < eventIDs.length; ++eventIndex )
					{
						eventManager.addEvent( eventIDs[ eventIndex ], true );
					}
				}

				// Only the first matching command is handled.
				break;
			}
		}
	}
}
