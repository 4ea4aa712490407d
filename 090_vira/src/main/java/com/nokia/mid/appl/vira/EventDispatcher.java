/*
 * Hands StoredItems to a display on a consumer thread. onRequestDone queues each item that passes
 * canAccept, and run, on its own thread, pops items and dispatch loads their images. A static lock
 * guards the queue and also serves as the wake-up monitor. onFormSubmit switches acceptance on,
 * empties the queue and seeds a logo item. pause and halt switch it off and drop pending items,
 * and shutdown ends the loop, after which the resources are released.
 */
package com.nokia.mid.appl.vira;

public class EventDispatcher
  implements ViewCallback, Runnable
{
  private int state = 0;
  private Display2 display = null;
  private ResourceProvider resources = null;
  private final ObjectQueue queue;
  private boolean active = false;
  private SessionListener sessionListener = null;
  /**
   * Static, so every dispatcher instance shares this one monitor.
   */
  private static final int[] lock = new int[0];
  
  public EventDispatcher(Display2 display, SessionListener sessionListener, ResourceProvider resources)
  {
    this.queue = new ObjectQueue(2, 2);
    this.display = display;
    this.sessionListener = sessionListener;
    this.resources = resources;
  }
  
  public void pause()
  {
    synchronized (lock)
    {
      this.active = false;
      clearQueue();
    }
  }
  
  public void halt()
  {
    synchronized (lock)
    {
      this.active = false;
      clearQueue();
    }
  }
  
  public int getState()
  {
    return this.state;
  }
  
  public void onRequestDone(StoredItem item)
  {
    synchronized (lock)
    {
      if (canAccept(item))
      {
        this.queue.push(item);
        // Wakes the run loop if it is waiting on the same monitor.
        lock.notify();
      }
    }
  }
  
  /**
   * An item is rejected when the dispatcher is inactive, when the item has expired, or when it is
   * pinned and already on the display. dispatch checks again, because these can change while the
   * item waits in the queue.
   */
  private boolean canAccept(StoredItem item)
  {
    boolean accept = true;
    if (!this.active) {
      accept = false;
    } else if (item.isExpired()) {
      accept = false;
    } else if ((item.isPinned()) && (this.display.contains(item))) {
      accept = false;
    }
    return accept;
  }
  
  public void onFormSubmit(String first, String second, String third, String fourth)
  {
    synchronized (lock)
    {
      ServiceConfig config = new ServiceConfig(first, third, second, fourth);
      this.resources.show(config);
      this.active = true;
      clearQueue();
      StoredItem logo = StoredItem.create("logoblock", 0L, 0L, Long.MAX_VALUE, (byte)0, null, 0, 0, true);
      logo.setState(110);
      // The logo goes through the normal path. active was just set, so only the item's own flags
      // can reject it.
      onRequestDone(logo);
    }
  }
  
  private void clearQueue()
  {
    synchronized (lock)
    {
      this.queue.clear();
    }
  }
  
  public void run()
  {
    try
    {
      StoredItem item = null;
      this.state = 1;
      while (this.state == 1)
      {
        synchronized (lock)
        {
          // Only the pop is locked; dispatch runs outside the lock so slow loads do not block
          // onRequestDone.
          item = (StoredItem)this.queue.pop();
        }
        if (item != null)
        {
          dispatch(item);
          item = null;
        }
        else
        {
          try
          {
            synchronized (lock)
            {
              // Waits until onRequestDone or shutdown notifies.
              lock.wait();
            }
          }
          catch (InterruptedException ignored) {}
        }
      }
    }
    catch (Exception ignored) {}finally
    {
      // Runs whether the loop ended through shutdown or through an exception, which is swallowed
      // without a trace.
      this.resources.release();
      this.resources = null;
    }
  }
  
  private void dispatch(StoredItem item)
  {
    // For a disabled item, content gets status 0 when resources are available and 5 otherwise. The
    // item is loaded only if it is available, still accepted, and either pinned and disabled or
    // enabled and ready. A null load of an enabled item, or an unavailable item, turns selection
    // off.
    boolean available = this.resources.isAvailable(item);
    if (!item.isEnabled())
    {
      int status = available ? 0 : 5;
      if (item.content != null) {
        item.content.setStatus((byte)status, item.width);
      }
    }
    if ((available) && (canAccept(item)) && ((item.isPinned()) && (!item.isEnabled()) || (item.isEnabled()) && (item.isReady())))
    {
      ImageHolder imageHolder = this.resources.load(item);
      if (imageHolder != null)
      {
        imageHolder.update(item.timestamp);
        imageHolder.setSize(item.size);
        imageHolder.update(item.height);
        this.display.addImage(imageHolder);
      }
      else if (item.isEnabled())
      {
        this.sessionListener.setSelectable(false);
      }
    }
    else if (!available)
    {
      this.sessionListener.setSelectable(false);
    }
  }
  
  public void shutdown()
  {
    // state is written before the notify, so the woken loop sees -1 and leaves.
    this.state = -1;
    synchronized (lock)
    {
      lock.notifyAll();
    }
  }
}
