/*
 * A command bound to a PeriodicAction, or to none with an empty label. invoke starts the action
 * and, unless it is the screen's default action, waits up to 500 ms before stopping it. Equality
 * and hash follow the action alone.
 */
package com.nokia.mid.appl.vira;

class ScreenCommand
  extends AbstractCommand
{
  private PeriodicAction action;
  private final CommandScreen screen;
  
  ScreenCommand(CommandScreen screen, PeriodicAction action, int commandType, int priority)
  {
    super(action != null ? action.getLabel() : "", commandType, priority);
    this.screen = screen;
    this.action = null;
    this.action = action;
  }
  
  public void invoke()
  {
    if (this.action != null)
    {
      this.action.start();
      if (!this.action.equals(this.screen.defaultAction)) {
        synchronized (this)
        {
          try
          {
            wait(500L);
          }
          catch (InterruptedException ignored) {}
        }
      }
      this.action.stop();
    }
  }
  
  public PeriodicAction getScreen()
  {
    return this.action;
  }
  
  public boolean equals(Object other)
  {
    // A command with a null action equals nothing, not even itself.
    if ((this.action != null) && ((other instanceof ScreenCommand))) {
      return this.action.equals(((ScreenCommand)other).getScreen());
    }
    return false;
  }
  
  public int hashCode()
  {
    return this.action.hashCode();
  }
}
