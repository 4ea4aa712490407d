/*
 * An implicit-choice list (type 3) showing the message for each IndexedItem's index. Selecting an
 * entry, or the OK command, activates the highlighted item, and other commands run themselves.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Command;

public class ItemList extends javax.microedition.lcdui.List implements
        javax.microedition.lcdui.CommandListener {

	public ItemList( IndexedItem items[], String s, AbstractCommand action ) {
		super( s, 3 );
		this.items = items;
		// Inserting backwards at position 0 keeps the array order on screen.
		for( int i = items.length - 1; i >= 0; i-- )
			insert( 0, Config.getMessage( items[i].getIndex() ), null );

		addCommand( new AbstractCommand( Config.getMessage( 71 ),
		        javax.microedition.lcdui.Command.OK, 0 ) {

			public void execute() {
				getItems( ItemList.this )[getSelectedIndex()].activate();
			}
		} );
		addCommand( action );
		setCommandListener( this );
		setSelectedIndex( 0, true );
	}

	public void commandAction( Command command,
	        javax.microedition.lcdui.Displayable screen ) {
		// AbstractCommands, including OK and the passed action, execute themselves. Anything else,
		// such as the implicit list select, activates the selected item.
		if( command instanceof AbstractCommand )
			( (Callback2) command ).execute();
		else
			items[getSelectedIndex()].activate();
	}

	static IndexedItem[] getItems( ItemList list ) {
		return list.items;
	}

	private IndexedItem items[];
}
