package com.nokia.mid.appl.background;

import java.util.Vector;

/**
 * A class for synchronizing multiple events and running the game in a thread.
 * The class uses the singleton pattern. Only a single instance can be used at
 * a time.
 * <br>
 * The class serializes events from multiple sources so that a single thread
 * can handle them as they occur.
 * @see GameEvent
 */
final class EventQueue
{
  public static synchronized EventQueue getInstance()
  {
    if( instance == null ) instance = new EventQueue();
    return instance;
  }

  /**
   * Makes the queue empty.
   */
  public final synchronized void clear()
  {
    events.removeAllElements();
  }
  
  /**
   * Posts a new (code only) event, which will be handled ASAP.
   * @param code  a code value.
   */
  public final synchronized void postCode( int code, boolean debounce )
  {
    // The nested call takes the same lock again, which Java monitors allow.
    enqueue( new GameEvent( code, null ), debounce );
  }

  /**
   * Posts a new event with the given data.
   * @param code  code value.
   * @param data  the object data accompanying the code.
   */
  public final synchronized void postWithData( int code,
                                               Object data,
                                               boolean debounce )
  {
    enqueue( new GameEvent( code, data ), debounce );
  }

  /**
   * Enqueues the given event, which will be handled ASAP. With debouncing,
   * the event is dropped if an event with the same code is being handled
   * or already waits in the queue.
   * @param event the event to enqueue.
   */
  public final synchronized void enqueue( GameEvent event, boolean debounce )
  {
    if( debounce ) {
      // lastKind is the code of the event last taken. take resets it before blocking, so it only
      // matches while that event is being handled. Before the first take it matches no code.
      if( lastKind == event.getCode() ) return;
      for( int i = 0; i < events.size(); i++ ) {
        if( ( ( GameEvent )events.elementAt( i ) ).getCode() == 
            event.getCode() ) return;
      }
    }
    // The newest event goes in front and take removes from the end, so events are handled in the
    // order they were posted.
    events.insertElementAt( event, 0 );
    // notify wakes a single waiter and only when the queue becomes non-empty, so there must be
    // only one thread calling take.
    if( events.size() == 1 ) notify();
  }

  /**
   * Enables or disables the pause mode of the queue.
   * If the given value is <code>true</code>, taking the next event
   * waits until the queue is resumed.
   * @param paused  <code>true</code> for a paused queue
   *                <code>false</code> or a running one.
   */
  public final synchronized void setPaused( boolean paused )
  {
    // Notifying before setting the flag still works: the woken thread cannot run until this lock
    // is released, and it then checks paused again.
    if( !paused ) notify();
    this.paused = paused;
  }

  /**
   * Takes the next event in queue for handling, removing it from queue.
   * The call blocks until an event is available (i.e. empty queue is not
   * busy-waited), so it must be called by a thread other than the UI thread.
   */
  public final synchronized GameEvent take()
  {
    
    // Cleared before waiting, so no event counts as being handled while the consumer is blocked.
    lastKind = Integer.MIN_VALUE;

    // wait while the queue is paused or empty
    while( paused || events.size() == 0 ) {
      try {
        wait();
      } catch( InterruptedException e ) { }
    }

    // not empty, get the oldest one
    GameEvent last = ( GameEvent )events.lastElement();
    // The queue itself is not cleared by clear-related code here: clear leaves lastKind as it is.
    events.removeElementAt( events.size() - 1 );
    lastKind = last.getCode();
    return last;
  }

  // The instance and the pool for storing events. Ordered by time,
  // first out first.
  private static EventQueue instance;
  private Vector  events;
  private boolean paused = false;
  private int     lastKind = Integer.MIN_VALUE;

  private EventQueue()
  {
    events = new Vector();
  }
}
