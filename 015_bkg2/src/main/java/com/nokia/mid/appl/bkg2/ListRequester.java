package com.nokia.mid.appl.bkg2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

///////////////////////////////////////////////////////////////////////////////
// Class:		ListRequester
//	Package:		com.nokia.mid.appl.bkg2
//	Superclass:		UIComponent
//
// 	A UIComponent used to diplay a simple List.
///////////////////////////////////////////////////////////////////////////////

class ListRequester
	extends
		UIComponent
{
	// Private attributes.
	private EventManager	eventManager;
	private List		displayable;
	private Resources	resources;
	/**
	 * Parallel to the list items, so element i is the parameter of item i. Items must only be
	 * added through append for the indices to stay aligned.
	 */
	private Vector		itemParameters;
	private Vector		customCommands;
	/**
	 * Parallel to customCommands, so the Integer at index i is the event id for command i.
	 */
	private Vector		customCommandEventIds;
	private int		selectEventId;

	public
	ListRequester(
		String		UIErrorSubject,
		EventManager	EventManager,
		int		Title,
		int		SelectEventId )
		throws
			FatalErrorException
	{
		// Superclass constructor.
		super( UIErrorSubject );

		// Set the event manager.
		eventManager = EventManager;

		// Value used to specify which event is generated when an item is selected.
		selectEventId = SelectEventId;

		// Create the vector used to store the item parameters.
		itemParameters = new Vector();

		// Allocate the custom commands arrays.
		customCommands = new Vector();
		customCommandEventIds = new Vector();

		// Get a reference to the application's resources.
		resources = Resources.getInstance();

		// Create the list.
		displayable = new List( Local.getText( Title ), List.IMPLICIT );

		// Switch to the list.
		setDisplayable( displayable );
	}

	public synchronized int
	append(
		int		Text,
		Object	Parameter )
	{
		return( append( Local.getText( Text ), Parameter ) );
	}

	public synchronized int
	append(
		String	Text,
		Object	Parameter )
	{
		return( append( (byte) -1, Text, Parameter  ) );
	}

	public synchronized int
	append(
		byte	ImageID,
		String	Text,
		Object	Parameter )
	{
		// The parameter is appended in step with the item, so the returned List index is also the
		// parameter's index in itemParameters.
		int itemID;
		Image imageIcon;
		// -1 means the item has no icon.
		imageIcon = ( ImageID == -1 ) ? null : resources.getImage( ImageID );

		// Add the specified parameter to the parameters.
		itemParameters.addElement( Parameter );

		// Add the new item.
		itemID = displayable.append( Text, imageIcon );

		return( itemID );
	}

	public synchronized void
	addCommand(
		int	Label,
		int	Type,
		int	Priority,
		int	CommandEventID )
	{
		// Boxed because Vector holds only objects, and unboxed again in commandAction.
		customCommandEventIds.addElement( new Integer( CommandEventID ) );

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

		// Get the index of the selected item.
		int index;
		// Is -1 when the list is empty. The select branch looks up the parameter at this index, so
		// it needs a selected item.
		index = displayable.getSelectedIndex();

		// Select event ?
		if( Command == List.SELECT_COMMAND )
		{
			// Generate the event.
			eventManager.addEvent( selectEventId, itemParameters.elementAt( index ), true );
		}
		// Custom command ?
		else
		{
			int commandIndex;

			// Get the index of the selected command.
			for( commandIndex = 0; commandIndex < customCommands.size(); ++commandIndex )
			{
				// Command selected ?
				if( Command == (Command) customCommands.elementAt( commandIndex ) )
				{
					// Generate the event.
					eventManager.addEvent( ( (Integer) customCommandEventIds.elementAt( commandIndex ) ).intValue(), true );

					// Only the first matching command is handled.
					break;
				}
			}
		}
	}
}
