package com.nokia.mid.appl.background;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A view for choosing from a list with optional images.
 */
final class ImageListScreen
  extends BaseScreen
{
  /**
   * Creates a new, empty list with the given localized title.
   * @param title      internal title for logging.
   * @param listener   the event queue to listen for the selected command.
   * @param listTitle  the code of the localized list title.
   * @param selectCode the event code posted with the selected item's data.
   */
  public ImageListScreen( String title,
                          EventQueue listener,
                          int listTitle,
                          int selectCode )
  throws AppException
  {
    super( title );
    this.listener  = listener;
    selectAction   = selectCode;
    payloads        = new Vector();
    commands       = new Vector();
    commandIndices = new Vector();
    // The first call loads the whole resource file and may throw AppException.
    images         = Resources.getInstance();
    list           = new List( Messages.getString( listTitle ),
                               Choice.IMPLICIT );
    setDisplayable( list );
  }

  public final synchronized int appendLocalized( int text, Object o )
  {
    return appendText( Messages.getString( text ), o );
  }
  
  public final synchronized int appendText( String text, Object payload )
  {
    // An image code of -1 means the item has no image.
    return appendWithImage( ( byte )-1, text, payload );
  }

  public final synchronized
         int appendWithImage( byte image, String text, Object payload )
  {
    // The code indexes the three images built by Resources. Index 0 is null if the board image
    // failed to load, which gives an item without an image.
    Image img = ( image == -1 ) ? null : images.getImage( image );
    // payloads runs parallel to the list items. The selected index looks its payload up here.
    payloads.addElement( payload );
    return list.append( text, img );
  }

  public final synchronized
         void addCommand( int text,
                          int type,
                          int priority,
                          int code )
  {
    commandIndices.addElement( new Integer( code ) );
    String t = ( text == -1 ) ? "" : Messages.getString( text );
    Command c = new Command( t, type, priority );
    commands.addElement( c );
    list.addCommand( c );
  }

   /**
   * Overrides the default implementation and converts the
   * commands to events.
   */
  public final synchronized
         void commandAction( Command command,
                             Displayable target )
  {
    super.commandAction( command, target );

    // any command is for us
    int index = list.getSelectedIndex();

    // check for single-item selection
    if( command == List.SELECT_COMMAND ) {
      // Unlike ChoiceScreen, a null listener is not checked for. The payload may be null. The post
      // is debounced on selectAction.
      listener.postWithData( selectAction, payloads.elementAt( index ), true );
      return;
    }

    // check for other commands
    for( int i = 0; i < commands.size(); i++ ) {
      // Commands are matched by identity against those made in addCommand.
      if( command == ( Command )commands.elementAt( i ) ) {
        int code = ( ( Integer )commandIndices.elementAt( i ) ).intValue();
        listener.postCode( code, true );
        return;
      }
    }
  }

  private int selectAction;
  private EventQueue listener;
  private Vector  commands;
  private Vector  commandIndices;
  private Vector  payloads;
  private Resources images;
  private List      list;
}
