package com.nokia.mid.appl.background;

/**
 * A simple view that just posts an event after it becomes the current
 * display. The view is useful when doing an action that might take a moment,
 * so as to inform the user that the game is busy.
 */
final class AlertScreen
  extends    BaseScreen
  implements CanvasListener
{
  /**
   * Creates a new view with the given event queue and event to post.
   */
  public AlertScreen( String title, EventQueue listener, GameEvent event )
  {
    super( title );
    // The canvas reports show, hide and key callbacks to this screen. Keys are ignored below.
    setDisplayable( new KeyCanvas( this ) );
    this.listener = listener;
    this.event = event;
  }

  public final void onShow()
  {
    // This is not debounced, so every time the screen is shown the event is posted again.
    listener.enqueue( event, false );
  }

  public final void onHide()
  {
  }

  public final void onKeyPressed( int key )
  {
  }

  public final void onKeyReleased()
  {
  }

  private EventQueue listener;
  private GameEvent event;
}
