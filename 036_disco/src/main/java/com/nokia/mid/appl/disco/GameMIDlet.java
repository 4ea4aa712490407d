/*
 * Runs the game through a single worker thread, whose run loop advances one frame of whichever
 * screen is current: 0 is the MenuScreen and 1 is the DiscoCanvas. Screen changes go through
 * pendingAction. requestResume queues 1, and the loop offers 0 when the game ends or 1 when the
 * menu has a result. handlePendingAction reads and clears the slot under the object lock before
 * switching screens. requestExit or destroyApp sets exitRequested, so the loop releases the
 * current screen, idles both screens and calls notifyDestroyed unless destroyApp is under way.
 * startApp and pauseApp pause or suspend the current screen, and startApp restarts the worker if
 * it has died.
 */
package com.nokia.mid.appl.disco;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

  private DiscoCanvas gameCanvas;

  private Display display;
  private Thread thread;
  private MenuScreen menu;
  private boolean firstRun = true;
  /**
   * -1 means no screen has been chosen yet, and the run loop advances neither screen while it
   * holds; startApp sets it to 0 on the first start.
   */
  private int screen = -1;

  /**
   * Volatile because requestExit and destroyApp write it from threads other than the worker that
   * polls it.
   */
  private volatile boolean exitRequested = false;

  private boolean stopped = false;
  private boolean newGame;
  /**
   * -1 means nothing is queued, 0 asks for the menu and 1 asks for the game; handlePendingAction
   * ignores any other value.
   */
  private volatile int pendingAction = -1;
  private boolean destroying = false;

  public GameMIDlet() {
    try {
      gameCanvas = new DiscoCanvas();
      gameCanvas.setMidlet(this);
      gameCanvas.initScreens();

      display = Display.getDisplay(this);
      menu = new MenuScreen();
      menu.setMidlet(this);
      menu.initScreens();

      menu.setCommandListener(menu);
      gameCanvas.setCommandListener(menu);

      // Seeds the shared BaseCanvas running flag from the game canvas before any screen is shown.
      BaseCanvas.setRunning(gameCanvas.isRunning());

    } catch (Exception error) {
      error.printStackTrace();
      notifyDestroyed();
    }
  }

  public void startApp() {
    try {
      // The first start resets and shows the menu. Later starts, after a pause, call onPause on
      // whichever screen was current.
      if (this.firstRun) {
        this.menu.reset();
        this.display.setCurrent(this.menu);
        this.pendingAction = -1;
        this.screen = 0;
      } else if (this.screen == 0) {
        this.menu.onPause();
      } else {
        this.gameCanvas.onPause();
      }

      // A new worker thread is started only when none is running.
      if (this.thread == null || !this.thread.isAlive()) {
        this.thread = new Thread(this);
        this.thread.start();
      }
    } catch (Exception error) {
      error.printStackTrace();
      this.notifyDestroyed();
    }

  }

  public void pauseApp() {
    if (this.screen == 0) {
      this.menu.suspend();
    } else {
      this.gameCanvas.suspend();
    }
  }

  public void destroyApp(boolean unconditional) {

    // destroying stops run() from calling notifyDestroyed while destroyApp is already under
    // way.
    this.destroying = true;
    // On its next pass the loop releases the current screen and leaves.
    this.exitRequested = true;
    try {
      if (this.thread != null) {
        // join waits until the loop has released its screen.
        this.thread.join();
      }
    } catch (Exception error) {
    }
  }

  /**
   * Unlike offerAction, this overwrites any queued action, so a user request always replaces the
   * loop's own transition.
   */
  public void requestResume(boolean newGame) {
    // Lock so newGame and pendingAction change together with respect to handlePendingAction's
    // read-and-clear.
    synchronized (this) {
      this.newGame = newGame;

      this.pendingAction = 1;
    }

  }

  private void showMenu() {
    if (this.screen == 0) {
      return;
    }

    this.screen = 0;

    boolean s = false;

    // A finished game that has stopped running is released outright. Any other game is suspended
    // if it isn't already, so it can be continued later, and the shared running flag copies the
    // canvas.
    if (this.gameCanvas.isGameOver() && !this.gameCanvas.isRunning()) {
      this.gameCanvas.release();
      BaseCanvas.setRunning(false);
    } else {
      if (!this.gameCanvas.isSuspended()) {
        this.gameCanvas.suspend();
        BaseCanvas.setRunning(this.gameCanvas.isRunning());

      } else {
        BaseCanvas.setRunning(this.gameCanvas.isRunning());
      }
    }

    this.menu.reset();
    this.menu.showPage(0);

  }

  /**
   * Read-and-clear happens under the lock, so a requestResume arriving afterwards is kept for the
   * next pass and is not lost.
   */
  private void handlePendingAction() {
    int action;
    synchronized (this) {
      action = this.pendingAction;
      this.pendingAction = -1;
    }
    switch (action) {
      case 0:
        this.showMenu();
        break;
      case 1:
        this.showGame();
        break;
    }
  }

  public void requestExit() {
    this.exitRequested = true;
  }

  /**
   * Fills only an empty slot, so an action already queued, for example by requestResume, wins over
   * the loop's own transition.
   */
  private synchronized void offerAction(int action) {
    if (this.pendingAction == -1) {
      this.pendingAction = action;
    }
  }

  private void showGame() {
    BaseCanvas.setRunning(true);
    this.menu.release();
    this.screen = 1;
    // A new game releases the current one unless that game has already ended or no game has been
    // shown yet (firstRun is cleared only at the end of this method). It then applies the level
    // chosen in the menu and resets.
    if (this.newGame) {

      if (!this.gameCanvas.isGameOver() && !this.firstRun) {
        this.gameCanvas.release();
      }

      this.gameCanvas.repaint();
      this.gameCanvas.raiseLevel(this.menu.getSelectedLevel());
      this.gameCanvas.reset();
      this.display.setCurrent(this.gameCanvas);
    } else {
      // Continuing a game that has ended starts over at the selected level; otherwise the canvas
      // resumes through onPause.
      if (this.gameCanvas.isGameOver()) {
        this.gameCanvas.raiseLevel(this.menu.getSelectedLevel());
        this.gameCanvas.reset();
      } else {
        this.gameCanvas.onPause();
      }
      this.display.setCurrent(this.gameCanvas);
    }
    this.firstRun = false;

  }

  public void run() {
    // Last value pushed to BaseCanvas, so setRunning is called only when the canvas's state
    // changes.
    boolean running = this.gameCanvas.isRunning();

    while (!this.stopped) {
      boolean done = false;
      if (this.screen == 0) {
        this.menu.runFrame();
        // Assignment inside the test: done records whether the current screen has finished this
        // frame.
        if (done = this.menu.isResultPending()) {
          this.offerAction(1);
        }
      } else if (this.screen == 1) {
        this.gameCanvas.runFrame();
        if (done = this.gameCanvas.isGameOver()) {
          this.offerAction(0);
        }
      }

      // Transitions take priority, and the running flag is synced only on passes without one.
      if (done || this.pendingAction != -1) {
        this.handlePendingAction();
      } else if (running != this.gameCanvas.isRunning()) {
        running = this.gameCanvas.isRunning();
        BaseCanvas.setRunning(running);
      }
      // Checked after the frame, so the screen released is the one current when the loop stops.
      if (this.exitRequested) {
        if (this.screen == 0) {
          this.menu.release();
        } else {
          this.gameCanvas.release();
        }
        this.stopped = true;
      }
    }

    this.gameCanvas.onIdle();
    this.menu.onIdle();
    // When destroyApp is running, the platform is already ending the MIDlet, so only a
    // self-requested exit calls notifyDestroyed.
    if (!this.destroying) {
      this.notifyDestroyed();
    }

  }

}
