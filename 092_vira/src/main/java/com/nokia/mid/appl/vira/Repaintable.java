/*
 * Callbacks that a view offers to the parts it draws: repaint the whole view, repaint a rectangle,
 * or refresh.
 */
package com.nokia.mid.appl.vira;

public abstract interface Repaintable
{
  public abstract void repaint();

  public abstract void repaint(int x, int y, int width, int height);

  public abstract void refresh();
}
