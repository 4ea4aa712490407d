/*
 * Base for painters that draw into named regions. Subclasses fill the regions table with Rect
 * values and implement draw, and getRegion returns a new 0,0,0,0 Rect for unknown keys.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public abstract class RegionPainter {
    // region rectangles
    protected Hashtable regions = null;
    // constructors
  public RegionPainter() {
    regions = new Hashtable();
  }

  // methods
    public final Rect getRegion(String key) {
    Rect r = new Rect(0,0, 0, 0);
    if (regions.containsKey(key)) {

      r = (Rect) regions.get(key);

    }
    return r;
  }
    public abstract void draw(Graphics g, String region, boolean item, int perc_x, int perc_y,int align);
}
