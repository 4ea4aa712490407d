/*
 * Timer task that shuts the MIDlet down by calling destroyApp(true) when it fires.
 */
package com.nokia.mid.appl.wclk;

import java.util.TimerTask;

class ExitTask
    extends TimerTask
{
  private final WorldClockMIDlet midlet;

  ExitTask(WorldClockMIDlet midlet)
  {
    this.midlet = midlet;
  }

  public void run()
  {
    midlet.destroyApp(true);
  }
}
