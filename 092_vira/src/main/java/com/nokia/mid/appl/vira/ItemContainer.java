/*
 * Holds a named group of Regions built from a SortedEntryList. Each region is copied and parented
 * to this container. The container paints its background, border and regions, and applies theme
 * colours to itself and its regions. It finds RequestState content by title. It also keeps a queue
 * of FieldHolder events ordered by index: enqueue only accepts an event whose key matches some
 * region's RequestState title.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemContainer
  implements Renderable, Refreshable
{
  private Vector items;
  private int backgroundColor = 16777215;

  private int originX = 0;

  private int originY = 0;

  private int height;

  private int width;

  private String name = null;
  private String colorKey = null;
  private Vector pendingEvents = new Vector(2, 1);
  private Rect layout;

  /**
   * The entry list supplies the origin, the size and the colour key. Each region is replaced by
   * its copy() result, and that result is parented to this container before it is stored.
   */
  public ItemContainer(String name, SortedEntryList entryList) {
    this.name = name;
    this.originX = entryList.getIndex();
    this.originY = entryList.getPriority();
    this.height = entryList.getMinValue();
    this.width = entryList.getMaxValue();
    this.colorKey = entryList.getKey();
    Vector entryListItems = entryList.getEntries();
    this.items = new Vector(entryListItems.size());
    for (int i = 0; i < entryListItems.size(); i++) {
      Region region = (Region)entryListItems.elementAt(i);

      region = region.copy();
      region.setParent(this);
      this.items.addElement(region);
    }
  }

  public final int getWidth() {
    return this.height;
  }

  public final int getHeight() {
    return this.width;
  }

  public final Vector getItems() { return this.items; }


  /**
   * Only the first region with a matching name counts. The result is false only when such a region
   * exists and action is null. If no name matches, it returns true and changes nothing.
   */
  public final boolean setActionByName(String name, Renderable2 action)
  {
    boolean ret = true;
    for (int i = 0; i < this.items.size(); i++) {
      Region rep = (Region)this.items.elementAt(i);
      if (rep.getName().equals(name)) {
        if (action != null) {
          rep.setContent(action);
        } else {
          ret = false;
        }
        break;
      }
    }
    return ret;
  }

  /**
   * Returns the regions' non-null contents in region order, in a new Vector trimmed to its final
   * size.
   */
  public final Vector getActions()
  {
    Vector actions = new Vector(this.items.size(), 1);

    for (int i = 0; i < this.items.size(); i++) {
      Region rep = (Region)this.items.elementAt(i);
      Renderable2 renderable = rep.getContent();
      if (renderable != null) {
        actions.addElement(renderable);
      }
    }

    actions.trimToSize();
    return actions;
  }

  /**
   * The fill and the one-pixel black border are placed at the view coordinates. The regions are
   * painted with the container's own originX and originY instead.
   */
  public final void paint(int viewX, int viewY, int viewWidth, int viewHeight, Graphics g) {
    int size = this.items.size();
    g.setColor(this.backgroundColor);
    g.fillRect(viewX, viewY, this.width, this.height);
    g.setColor(0);
    g.drawRect(viewX - 1, viewY - 1, this.width + 1, this.height + 1);
    for (int i = 0; i < size; i++) {
      Region r = (Region)this.items.elementAt(i);

      r.paint(this.originX, this.originY, this.width, this.height, g);
    }
  }

  public final String getName()
  {
    return this.name;
  }

  /**
   * The event gets the first matching RequestState as its field. If no region matches, the last
   * loop pass returns false before anything is queued. With no items the loop never runs, so the
   * event is queued without a field.
   */
  public final boolean enqueue(FieldHolder fieldEvent)
  {
    boolean ret = false;
    for (int i = 0; i < this.items.size(); i++) {
      Region reg = (Region)this.items.elementAt(i);
      Renderable2 r = reg.getContent();
      if ((r != null) && ((r instanceof RequestState)) && (((RequestState)r).getTitle().equals(fieldEvent.getKey())))
      {
        fieldEvent.setField((RequestState)r);
        break;
      }
      if (i == this.items.size() - 1) {
        return false;
      }
    }
    // Keeps the queue in descending index order. For example, with indices [5, 3], a 4 goes in at
    // position 1, giving [5, 4, 3]. A 1 is appended. Another 5 goes in after the existing 5, so
    // equal indices keep their arrival order.
    if (this.pendingEvents.size() != 0) {
      for (int i = 0; i < this.pendingEvents.size(); i++) {
        FieldHolder oldEvent = (FieldHolder)this.pendingEvents.elementAt(i);

        if (oldEvent.getIndex() < fieldEvent.getIndex()) {
          this.pendingEvents.insertElementAt(fieldEvent, i);
          ret = true;
          break;
        }if (i == this.pendingEvents.size() - 1) {
          this.pendingEvents.addElement(fieldEvent);
          ret = true;
          break;
        }
      }
    } else {
      this.pendingEvents.addElement(fieldEvent);
      ret = true;
    }
    return ret;
  }

  /**
   * Returns the queue Vector itself, not a copy, so a caller's changes alter the pending events.
   */
  public final Vector getEvents() {
    this.pendingEvents.trimToSize();
    return this.pendingEvents;
  }

  /**
   * Without a colour key the background stays at its white default. Each region still gets the
   * styles.
   */
  public final void applyTheme(ResourceRegistry styles)
  {
    if (this.colorKey != null) {
      this.backgroundColor = styles.getEntry(this.colorKey).getColor();
    }

    for (int i = 0; i < this.items.size(); i++) {
      Region rep = (Region)this.items.elementAt(i);
      rep.applyStyle(styles);
    }
  }

  /**
   * Returns the first RequestState whose title equals id, or null when none matches.
   */
  public final RequestState findItem(String id) {
    RequestState ret = null;
    for (int i = 0; i < this.items.size(); i++) {
      Region rep = (Region)this.items.elementAt(i);
      Renderable2 action = rep.getContent();
      if ((action != null) && ((action instanceof RequestState)) && (((RequestState)action).getTitle().equals(id)))
      {
        ret = (RequestState)action;
        break;
      }
    }
    return ret;
  }

  /**
   * An IOException from one region stops the loop, so later regions keep their previous state.
   */
  public final void setActive(boolean flag) throws IOException {
    for (int i = 0; i < this.items.size(); i++) {
      Region rep = (Region)this.items.elementAt(i);
      rep.setActive(flag);
    }
  }

  public final void setHandler(Rect handler)
  {
    this.layout = handler;
  }

  /**
   * A region's refresh reaches its container; the container keeps no drawing state of its own.
   */
  public final void refresh() {
  }

  public final Rect getLayout() {
    return this.layout;
  }
}
