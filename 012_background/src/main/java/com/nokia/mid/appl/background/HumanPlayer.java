package com.nokia.mid.appl.background;

import javax.microedition.lcdui.Canvas;

/**
 * A player that allows the user to move.
 */
final class HumanPlayer
  extends Player2
{
  public HumanPlayer( BackgammonModel context,
                      EventQueue queue,
                      byte param )
  { 
    super( context, param );
    this.queue = queue;
  }

  public final void execute()
  throws AppException
  {
    // we provide the user with a selected end position.
    context.selectFirstEnd();
  }

  public final byte getType()
  {
    return 2;
  }

  public final void keyPressed( int gameAction )
  {
    // convert into an event
    int code = -1;
    try {

      // check the state and game action
      int state = context.getState();
      // Action 1 posts 48 and action 2 posts 49. Action 3 posts 59 in state 5, 60 in state 6, and
      // nothing in any other state.
      switch( keyToAction( gameAction ) ) {

        case 1:
          code = 48;
          break;

        case 2:
          code = 49;
          break;

        case 3:
          if( state == 5 )
            code = 59;
          else if( state == 6 )
            code = 60;
          break;
      }

      // place the event to the queue
      if( code > -1 ) queue.postCode( code, false );

    } catch( AppException e ) {
      // An AppException is posted as it is. Other exceptions go out under the same code 84,
      // wrapped with the method name.
      queue.postWithData
        ( 84, e, false );
    } catch( Exception e ) {
      Object[] data = new Object[]{ e, "HumanPlayer.keyPressed()" };
      queue.postWithData
        ( 84, data, false );
    }
  }

  // Maps a game action to an action 1, 2 or 3, or to 0 for no action.
  private static int keyToAction( int gameAction )
  {
    int action = 0;
    // UP and LEFT map to action 1, RIGHT and DOWN to action 2, FIRE to action 3, and every other
    // game action to 0.
    switch( gameAction ) {
      case Canvas.UP:
      case Canvas.LEFT:
        action = 1;
        break;

      case Canvas.RIGHT:
      case Canvas.DOWN:
        action = 2;
        break;

      case Canvas.FIRE:
        action = 3;
        break;
    }
    return action;
  }

  private EventQueue queue;
}
