/*
 * A loading flag, observer registration and start for a view. CommandScreen registers its observer
 * before calling start.
 */
package com.nokia.mid.appl.vira;

public abstract interface ViewController
{
  public abstract void setLoading(boolean loading);
  
  public abstract boolean isLoading();
  
  public abstract void addObserver(PlayerObserver observer);
  
  public abstract void removeObserver(PlayerObserver observer);
  
  public abstract void start();
}
