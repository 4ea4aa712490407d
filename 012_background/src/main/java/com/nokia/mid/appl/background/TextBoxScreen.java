/*
 * Shows a TextBox inside a BaseScreen and turns its commands into events on an EventQueue. The OK
 * command posts the entered text under the screen's event id. Each command added through
 * addActionCommand posts the same text to its own target ids. When constructor args were given,
 * the payload is an array: the text followed by those args.
 */
package com.nokia.mid.appl.background;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextBoxScreen extends BaseScreen
{
	private EventQueue listener;
	private TextBox textBox;
	private Command okCommand;
	private int id;
	private Object[] args;
	/**
	 * commands and commandTargets are parallel: the command at index i posts to the int[] of ids
	 * at index i.
	 */
	private Vector commands;
	private Vector commandTargets;

	private TextBoxScreen( String backLabel, EventQueue listener, String title, String text, int maxSize, int constraints, int id, Object[] args )
	{
		super( backLabel );
		this.listener = listener;
		this.id = id;
		this.commands = new Vector();
		this.commandTargets = new Vector();
		this.args = args;
		textBox = new TextBox( title, text, maxSize, constraints );
		// The OK command has an empty label.
		okCommand = new Command( "", Command.OK, 0 );
		textBox.addCommand( okCommand );
		setDisplayable( textBox );
	}

	public TextBoxScreen( String backLabel, EventQueue listener, int titleId, String text, int maxSize, int constraints, int id, Object[] args )
	{
		this( backLabel, listener, Messages.getText( titleId ), text, maxSize, constraints, id, args );
	}

	public TextBoxScreen( String backLabel, EventQueue listener, int titleId, String text, int maxSize, int constraints, int id )
	{
		this( backLabel, listener, titleId, text, maxSize, constraints, id, null );
	}

	public final void addActionCommand( int labelId, int type, int priority, int targetId )
	{
		addActionCommandTargets( labelId, type, priority, new int[] { targetId } );
	}

	private synchronized void addActionCommandTargets( int labelId, int type, int priority, int[] targetIds )
	{
		commandTargets.addElement( targetIds );
		// A labelId of -1 gives a command with an empty label.
		String t = ( labelId == -1 ) ? "" : Messages.getText( labelId );
		Command command = new Command( t, type, priority );
		commands.addElement( command );
		textBox.addCommand( command );
	}

	public final synchronized void commandAction( Command c, Displayable d )
	{
		// The base class handles every command first. Without a listener, nothing is posted.
		super.commandAction( c, d );

		if( listener == null )
			return;

		if( c == okCommand )
		{
			if( args != null )
				listener.postWithData( id, withArgs( textBox.getString() ), true );
			else
				listener.postWithData( id, textBox.getString(), true );
			return;
		}

		for( int i = 0; i < commands.size(); i++ )
		{
			Command command = ( Command ) commands.elementAt( i );
			if( c == command )
			{
				int[] targets = ( int[] ) commandTargets.elementAt( i );
				Object ret = ( args != null ) ? withArgs( textBox.getString() ) : textBox.getString();
				// Every target id receives the same payload object.
				for( int j = 0; j < targets.length; j++ )
				{
					listener.postWithData( targets[ j ], ret, true );
				}
				return;
			}
		}
	}

	/**
	 * Puts the text in front of the stored args, e.g. args {A, B} and text "x" give {"x", A, B}.
	 */
	private Object[] withArgs( String v )
	{
		Object[] res = new Object[ args.length + 1 ];
		res[ 0 ] = v;
		for( int i = 1; i < res.length; i++ )
		{
			res[ i ] = args[ i - 1 ];
		}
		return res;
	}
}
