package com.nokia.mid.appl.background;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A player thread for playing sound samples.
 * <p>
 * The current implementation makes the assumptions:
 * <ul>
 * <Li>Only a single sound plays at a time, and the others wait.
 * </ul>
 * The player runs in background, waiting for sounds.
 */
final class SoundPlayer
  implements Runnable, PlayerListener
{
  // A private constructor for the singleton pattern.
  private SoundPlayer()
  {
    // The playback thread starts here. getInstance makes sure only one player and one thread
    // exist.
    pending     = new Vector();
    state       = IDLE;
    queue       = EventQueue.getInstance();
    thread      = new Thread( this );
    thread.start();
  }

  public static synchronized SoundPlayer getInstance()
  {
    if( self == null ) self = new SoundPlayer();
    return self;
  }

  /**
   * Enqueues a sound for playback. The sound must be in one
   * of the forms recognized by <code>Manager.createPlayer()</code>.
   * @param when   when to play as a timestamp.
   * @param data   the sound data.
   * @param type   MIME type of the data.
   */
  public final synchronized 
  void enqueue( long when, byte[] data, String type )
  {
    // Each sound takes three entries in the fixed order time, type, data. run removes them in
    // exactly this order.
    pending.addElement( new Long( when ) );
    pending.addElement( type );
    pending.addElement( data );
  }

  public final void playerUpdate( Player player,
                                  String event,
                                  Object eventData )
  {
    // state follows the last player event. Only CLOSED and DEVICE_AVAILABLE reach the reset to
    // IDLE at the end.
    state = event;
    if( event.equals( PlayerListener.STOPPED ) ) {      
      // Closing makes the player report CLOSED, which clears the reference and sets the state back
      // to idle.
      this.player.deallocate();
      this.player.close();
      return;
    }
    else if( event.equals( PlayerListener.END_OF_MEDIA ) ) {
      try {
        // The player is stopped before it is released, as on STOPPED.
        this.player.stop();
      } catch( MediaException e ) {
        // ignore, player should end even otherwise.
      }
      this.player.deallocate();
      this.player.close();
      return;
    }
    else if( event.equals( PlayerListener.CLOSED ) ) {
      this.player = null;
    }
    else if( event.equals( PlayerListener.DEVICE_UNAVAILABLE ) ) {
      // state stays at DEVICE_UNAVAILABLE, so run discards queued sounds until DEVICE_AVAILABLE
      // arrives.
      this.player = null;
      return;
    }
    else if( !event.equals( PlayerListener.DEVICE_AVAILABLE ) ) {
      return;
    }
    state = IDLE;
  }

  public final void run()
  {
    try {

      // loop until stopped
      while( running ) {

        // wait for the current sound outside the lock, so enqueue callers are not blocked
        if( !state.equals( IDLE ) && !state.equals( PlayerListener.DEVICE_UNAVAILABLE ) ) waitUntilIdle();

        // check the queue
        synchronized( this ) {
          if( pending.size() > 0 ) {

            // get the item
            long   time  = ( ( Long   )pending.elementAt( 0 ) ).longValue();
            pending.removeElementAt( 0 );
            String type  = ( ( String)pending.elementAt( 0 ) );
            pending.removeElementAt( 0 );
            byte[] data  = ( ( byte[])pending.elementAt( 0 ) );
            pending.removeElementAt( 0 );

            // play if allowed
            try {
              // The entry was already removed from pending, so this sound is dropped, not retried.
              if( state.equals( PlayerListener.DEVICE_UNAVAILABLE ) ) continue;
              // If still busy this waits while holding this object's lock; the wait above makes this rare.
              // playerUpdate is not synchronized and can still set the state back to idle.
              if( !state.equals( IDLE ) ) waitUntilIdle();
              player = Manager
                .createPlayer( new DataInputStream
                                 ( new ByteArrayInputStream( data ) ),
                               type );
              player.realize();
              player.prefetch();
              player.addPlayerListener( this );
              player.start();
            } catch( MediaException e ) {
              if( player != null ) {
                player.close();
                player = null;
              }
            }
          } // queue has items

          // The sleep happens inside the lock, so enqueue can wait up to 50 ms.
          Thread.sleep( 50 );
          
        }
      } // while running
    } catch( IOException e ) {
      Object[] data = new Object[]{ e, "SoundPlayer.run() failed" };
      // An IOException ends the loop and the thread. Later sounds are queued but never played.
      queue.postWithData
        ( 84, data, false );
    } catch( InterruptedException e ) { }
  }

  // returns when the player is idle.
  private void waitUntilIdle()
  {
    try {
      while( !state.equals( IDLE ) ) Thread.sleep( 50 );
    } catch( InterruptedException e ) { }
  }

  public final void stopPlayback()
  {
    if( state == STARTED ) {
      try {
        player.stop();
      } catch( Exception e ) {
        // not a problem, hopefully..
      }
    }
  }

  /**
   * IDLE is this class's own state value. It is not one of the player event strings.
   */
  private final static String IDLE      = "idle";
  private final static String STARTED   = "started";

  private static SoundPlayer self;

  private Thread      thread;
  private Player      player;
  private EventQueue  queue;
  private Vector      pending;
  private String      state;
  private boolean     running = true; // thread run flag
}
