package com.nokia.mid.appl.background;

import java.util.Vector;

/**
 * A utility class for delaying and storing some notification events.
 * A thread is created for the queue at instantiation and a `stop()`
 * method can be used to end it.
 */
final class NotificationQueue
  implements Runnable
{
  /**
   * @param delay  minimum delay between notifications in milliseconds.
   */
  public NotificationQueue( EventQueue queue, int delay )
  {
    // set up
    this.queue  = queue;
    // The delay is slept after every pass of the loop, even when nothing was sent.
    this.delay  = delay;
    pending = new Vector();

    // and start the thread.
    ( new Thread( this ) ).start();
  }

  public final void run()
  {
    // until we're stopped, do a constant wait loop
    while( !stopped ) {

      // wait until we have something to send
      while( !stopped && ( paused || pending.size() == 0 ) ) {
        try {
          Thread.sleep( 250 );
        } catch( InterruptedException e ) { }
      }

      // check again while holding the lock
      synchronized( this ) {
        // A pause or stop may have come during the poll. In that case nothing is sent, but the
        // delay is still slept.
        if( !stopped && !paused ) {
          
          // send the next message
          queue.enqueue( ( GameEvent )pending.elementAt( 0 ), false );
          pending.removeElementAt( 0 );
        }
      }
      
      // the minimum delay before the next message
      try {
        Thread.sleep( delay );
      } catch( InterruptedException e ) { }
    } // not stopped
  }

  /**
   * Enqueues an event for sending.
   * @param event  the event to send.
   */
  public final synchronized void enqueue( GameEvent event )
  {
    pending.addElement( event );
  }

  /**
   * Pause the system.
   */
  public final synchronized void pause()
  {
    paused = true;
  }

  /**
   * Resume the system.
   */
  public final synchronized void resume()
  {
    paused = false;
  }

  /**
   * Stop the queue, ending the thread's loop.
   */
  public final synchronized void stop()
  {
    stopped = true;
  }
  
  /**
   *  The paused flag.
   */
  private boolean paused;

  /**
   * The flag for stopping the queue.
   */
  private boolean stopped;

  /**
   * A store for the pending messages.
   */
  private Vector pending;

  /**
   * The queue where to send the messages.
   */
  private EventQueue queue;

  /**
   * The minimum delay between two notifications.
   */
  private int delay;
}
