/*
 * Callbacks for a screen being shown or hidden.
 */
package com.nokia.mid.appl.vira;

public abstract interface ScreenListener
{
  public abstract void onShow();
  
  public abstract void onHide();
}
