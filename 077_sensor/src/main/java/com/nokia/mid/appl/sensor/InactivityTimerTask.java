/*
 * Timer job that checks for inactivity on each tick and either switches the controller to display
 * state 25 or posts notice 26, then wakes the worker. Nothing happens while the controller is
 * busy. The display-state path needs idle checking, an open session and the lock flag, more than
 * five minutes since the last activity, at least one stored item flagged pending, and false from
 * both Bluetooth tryCancel(-1) calls; it returns early, so it never also reaches the notice step.
 */
package com.nokia.mid.appl.sensor;

import com.nokia.mid.appl.sensor.customui.DiaryItem;
import com.nokia.mid.appl.sensor.xml.XmlStore;

import java.util.TimerTask;
import java.util.Vector;

public class InactivityTimerTask extends TimerTask {

  SensorMenuController controller;

  public InactivityTimerTask(SensorMenuController controller) {
    this.controller = controller;
  }

  private static boolean checking = false;

  public void run() {
    if (controller.isBusy()) {
      return;
    }

    // inactivity limit: 5 minutes
    if (SensorConfig.idleEnabled && SensorConfig.sessionOpen && SensorConfig.locked
        && (System.currentTimeMillis() - controller.getLastActivity()) > 300000L) {
      if ((System.currentTimeMillis() - controller.getLastActivity()) < 300000L) {
        return;
      }

      boolean promptPause = false;
      DiaryItem di;
      Vector items = XmlStore.loadItems();
      // Walks the loaded items from the last one backward and stops at the first pending one.
      for (int i = items.size() - 1; i >= 0; i--) {
        di = (DiaryItem) items.elementAt(i);
        if (di.isFlagged(DiaryItem.FLAG_PENDING)) {
          // pause
          promptPause = true;
          break;
        }
      }

      if (!promptPause) {
        // nothing to pause, return
        return;
      }

      if (Sensor.btManager.tryCancel(-1)
          || Sensor.btSocket.tryCancel(-1)) {
        return;
      }

      try {
        controller.setDisplayState(25, null, null);
        controller.wakeWorker();
        return;
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
    }
    synchronized (this) {
      if (controller.findPendingIndex((byte) 5) == -1
          && controller.findPendingIndex((byte) 4) == -1) {
        SensorMenuController.showNotice(
            26,
            (byte) 4,
            null,
            null,
            null,
            null);
      }
    }
    // Reached on every non-busy tick that skips the display-state path, whether or not a notice
    // was posted.
    controller.wakeWorker();

  }

}
