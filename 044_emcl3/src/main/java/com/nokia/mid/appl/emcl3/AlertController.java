/*
 * Shows a progress alert on its own thread and keeps it up until the caller lets it go.
 * showMessage records the current screen, then creates or reuses the alert with a 60000 ms timeout
 * and starts a thread on run(). showBusy turns on modal mode, where run() keeps bringing the alert
 * back until restore() clears keepShowing. The volatile keepShowing and finished flags pass state
 * between the caller and that thread, and pause() stops the reasserting without ending it.
 */
package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class AlertController
  implements Runnable, CommandListener
{
  Alert alert;
  Thread thread = null;
  public boolean running = false;
  private boolean modal = false;
  private volatile boolean keepShowing;
  private boolean paused;
  private volatile boolean finished;
  private boolean closed = false;
  private Displayable previousDisplayable;

  public void commandAction(Command c, Displayable disp)
  {
    Thread.yield();
  }

  public boolean isRunning() {
    return this.running;
  }

  public void showMessage(String message)
  {
    this.previousDisplayable = EMCL3.display.getCurrent();

    if (this.alert == null)
      this.alert = MailUtil.createProgressAlert(message, 60000);
    else
    {
      this.alert.setString(message);
      this.alert.setTimeout(60000);
    }
    this.alert = MailUtil.prepareAlert(this.alert, this);
    this.thread = new Thread(this);
    this.thread.start();
  }

  private void cleanup()
  {
    // A 1 ms timeout makes the alert go away almost at once.
    this.alert.setTimeout(1);
    this.running = false;
    this.finished = true;
    this.previousDisplayable = null;
  }

  public void showBusy()
  {
    this.modal = true;
    this.keepShowing = true;

    resume();
    // Cleared before the thread starts, so restore() cannot pick up a true left over from an
    // earlier run.
    this.finished = false;

    showMessage(Messages.get(130));
  }

  public void restore(Displayable d)
  {
    this.keepShowing = false;

    // Busy-waits in 5 ms steps until run() has called cleanup(), so the alert thread is done
    // before the new screen is shown.
    while (!this.finished)
    {
      MailUtil.sleep(5);
    }
    this.thread = null;

    if (d != null)
      EMCL3.display.setCurrent(d);
  }

  public void pause()
  {
    this.paused = true;
  }

  public void resume()
  {
    this.paused = false;
  }

  public synchronized void run()
  {
    this.running = true;
    if (this.modal)
    {
      EMCL3.display.setCurrent(this.alert);

      // keep the busy alert in front until restore() is called
      while (this.keepShowing)
      {
        // Checks every 5 ms and puts the alert back on top if the main list has the display, or a
        // TextBox while a task runs, or the notifier's busy screen when no task runs.
        if (!this.paused) {
          Displayable d = EMCL3.display.getCurrent();
          if ((!(d instanceof Alert) && (d != this.alert)
              && (((EMCL3.currentTask == null) && (d == EMCL3.notifier.showBusy()))
                  || (d == EMCL3.mainList)))
              || ((EMCL3.currentTask != null) && (d instanceof TextBox))) {
            EMCL3.display.setCurrent(this.alert);
          }
        }
        MailUtil.sleep(5);
      }
      this.modal = false;
    }
    else
    {
      EMCL3.display.setCurrent(this.alert);

      Displayable dtemp = EMCL3.display.getCurrent();
      // Waits only if the display already reports a screen other than the recorded one: first
      // until it leaves that screen, then until the alert is gone.
      if ((dtemp != null) &&
        (this.previousDisplayable != null) &&
        (dtemp != this.previousDisplayable)) {
        Displayable current;
        while (((current = EMCL3.display.getCurrent()) == this.previousDisplayable)
            && (current != this.alert)) {
          Thread.yield();
        }

        while (EMCL3.display.getCurrent() == this.alert)
        {
          Thread.yield();
        }
      }
    }
    cleanup();
    this.finished = true;
  }
}
