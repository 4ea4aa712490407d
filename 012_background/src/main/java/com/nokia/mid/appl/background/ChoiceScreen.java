package com.nokia.mid.appl.background;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A view for choosing from a list.
 */
final class ChoiceScreen
  extends BaseScreen
{
  /**
   * Creates a new, empty list with the given localized title.
   * @param title     internal title for logging.
   * @param listener  the event queue to listen for the selected command.
   * @param listTitle the code of the localized list title.
   */
  public ChoiceScreen( String title,
                       EventQueue listener,
                       int listTitle )
  {
    // The localized title is looked up before the private constructor creates the list.
    this( title, listener, Messages.getString( listTitle ) );
  }

  private ChoiceScreen( String title,
                        EventQueue listener,
                        String listTitle )
  {
    super( title );
    this.listener  = listener;
    indices        = new Vector();
    commands       = new Vector();
    commandIndices = new Vector();
    list           = new List( listTitle, Choice.IMPLICIT );
    setDisplayable( list );
  }

  public final synchronized int appendLocalized( int text, int code )
  {
    return appendText( Messages.getString( text ), code );
  }
  
  private synchronized int appendText( String text, int code )
  {
    // indices runs parallel to the list items. The code must be added in the same order as the
    // item, because a selected index is looked up here.
    indices.addElement( new Integer( code ) );
    return list.append( text, null );
  }

  public final synchronized
         void addCommand( int text,
                          int type,
                          int priority,
                          int code )
  {
    // commandIndices and commands are parallel vectors. Entry i of one belongs to entry i of the
    // other.
    commandIndices.addElement( new Integer( code ) );
    // A text code of -1 gives a command with an empty label.
    String t = ( text == -1 ) ? "" : Messages.getString( text );
    Command c = new Command( t, type, priority );
    commands.addElement( c );
    list.addCommand( c );
  }

  public final synchronized
         void commandAction( Command command,
                             Displayable target )
  {
    super.commandAction( command, target );

    // any command event is for us.
    if( listener != null ) {

      // check for single-item selection
      if( command == List.SELECT_COMMAND ) {
        // Selection needs at least one appended item for elementAt to succeed.
        int item = list.getSelectedIndex();
        int code = ( ( Integer ) indices.elementAt( item ) ).intValue();
        // This is debounced: the code is dropped if the same code is already queued or being
        // handled.
        listener.postCode( code, true );
        return;
      }

      // check for other commands
      for( int i = 0; i < commands.size(); i++ ) {
        // Commands are matched by identity, so only the Command objects created in addCommand
        // match.
        if( command == ( Command )commands.elementAt( i ) ) {
          int code = ( ( Integer )commandIndices.elementAt( i ) ).intValue();
          listener.postCode( code, true );
          return;
        }
      }
    }
  }

  public final Displayable getDisplayable()
  {
    return list;
  }

  private EventQueue listener;
  private List    list;
  private Vector  indices;
  private Vector  commands;
  private Vector  commandIndices;
}
