/*
 * Drip-feeds queued events into an EventManager from its own thread, which the constructor starts.
 * On each pass it hands over the oldest event and then sleeps for speed milliseconds. pause keeps
 * events queued without discarding them, resume lets feeding continue, and dispose ends the loop
 * after its current sleep.
 */
package com.nokia.mid.appl.bkg2;

import java.util.Vector;

class EventFeeder implements Runnable {
  
  // threading
  private EventManager eventManager;
  private Vector events;
  private int speed;
  private volatile boolean paused;
  private volatile boolean disposed;

  public EventFeeder(EventManager eventManager, int speed) {
 
    this.eventManager = eventManager;
    this.speed = speed;
    this.events = new Vector();
    
    // start thread
    (new Thread(this)).start();
  }

  public void run() {
    
    while (!disposed) {

      // wait for elements
      while (!disposed && (paused || this.events.size() == 0)) {

        // The loop polls every 250 ms instead of waiting on a monitor, so pause, resume and
        // dispose take effect within one poll.
        try { Thread.sleep(250); } catch (InterruptedException e) { }
      }

      // feed an event
      synchronized (this) {
        
        // The flags are rechecked under the lock because pause or dispose may have run since the
        // polling loop exited.
        if (!disposed) {
          
          if (!paused) {
            
            this.eventManager.addEvent((Event)this.events.elementAt(0), false);
            this.events.removeElementAt(0);
          }
        }
      }

      // wait for next feed
      try { Thread.sleep(this.speed); } catch (InterruptedException e) { }
    }
  }
  
  // adds an event
  public synchronized void addEvent(Event event) { 
  
    this.events.addElement(event);
  }
  
  // pause thread
  public synchronized void pause() { 
  
    this.paused = true;
  }
  
  // resume thread
  public synchronized void resume() { 
  
    this.paused = false;
  }
  
  // dispose 
  public synchronized void dispose() { 
  
    // exit thread
    this.disposed = true; 
  } 
}
