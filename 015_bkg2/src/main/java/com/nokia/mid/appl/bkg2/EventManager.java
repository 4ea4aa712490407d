package com.nokia.mid.appl.bkg2;

import java.util.Vector;

class EventManager {

  // singleton pattern
  private static EventManager instance;
  
  /**
   * New events are inserted at index 0 and getEvent takes the last element, so events come out
   * oldest first.
   */
  private Vector queue;
  private boolean blocked;

  private int eventInProcess;

  private EventManager() {
    
    this.blocked = false;
    this.queue = new Vector();
  }
  
  public static synchronized EventManager getInstance() {
  
    if (instance == null) instance = new EventManager();
    return instance;
  }  
  
  // empties the the whole queue
  public synchronized void empty() {
  
    // Emptying the queue leaves the in-process id as it is.
    this.queue.removeAllElements();
  }
  
  // adds an event to the queue
  public synchronized void addEvent(int id, boolean ignoreDuplicates){ 
    
    addEvent(new Event(id, null), ignoreDuplicates); 
  }

  // adds an event to the queue
  public synchronized void addEvent(int id, Object parameters, boolean ignoreDuplicates){ 
    
    addEvent(new Event(id, parameters), ignoreDuplicates); 
  }

  // adds an event to the queue
  public synchronized void addEvent(Event event, boolean ignoreDuplicates){ 

    // A consumer waits only while the queue is empty or blocked. Notifying when the first element
    // arrives covers the empty case, and block(false) covers the blocked one.
    int id = event.getId();
    
    // Duplicates are matched by id only, so an event with the same id but other parameters is
    // still dropped.
    if (ignoreDuplicates) {
      
      // verify event in process
      if (this.eventInProcess == id) return;
      
      // verify event stack 
      for (int i = 0; i < this.queue.size(); i++) {
        
        Event currentEvent = (Event)this.queue.elementAt(i);
        if (currentEvent.getId() == id) return;
      }
    }
    
    // add the event
    this.queue.insertElementAt(event, 0);
    
    // send notify
    if (this.queue.size() == 1) notify();
  }
    
  // blocks event opration
  public synchronized void block(boolean block){ 

    if (!block) notify();
    this.blocked = block; 
  }
  
  // gets the next event
  public synchronized Event getEvent(){ 

    // Clearing the id here ends duplicate suppression for the previous event as soon as the
    // consumer asks for the next one.
    this.eventInProcess = Integer.MIN_VALUE;

    // wait for event
    while (this.blocked || this.queue.size() == 0) {
  
      // An interrupt is ignored; the loop keeps waiting until the queue is unblocked and not
      // empty.
      try { wait(); } catch (InterruptedException e) { }
    }
    
    // get oldest event
    Event result = (Event)this.queue.lastElement();
    this.queue.removeElementAt(this.queue.size() - 1);

    this.eventInProcess = result.getId();
    
    return result;
  }
}
