/*
 * A timer task that calls dismiss on the SplashCanvas it was given at construction.
 */
package com.nokia.mid.appl.cnv;

import java.util.TimerTask;

public class ReturnTask extends TimerTask {

  public ReturnTask(final SplashCanvas splash) {
    this.target = splash;
  }

  private final SplashCanvas target;

  public void run() {
    this.target.dismiss();
  }

}
