/*
 * Timer task that on each tick either pushes record 25 or makes sure a type 4 or type 5 record is
 * pending. The first path needs the sensor, data and Bluetooth flags set, more than 300000 ms
 * since the start time, and at least one checked buddy. With no checked buddy it resets the timer.
 * The task does nothing while SensorScreens reports busy.
 */
package com.nokia.mid.appl.sensor;

import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;
import java.util.TimerTask;
import java.util.Vector;

public final class MonitorTask extends TimerTask {

    SensorScreens owner;

    public MonitorTask(SensorScreens owner) {
        this.owner = owner;
    }

    public final void run() {
        if (SensorScreens.isBusy()) {
            return;
        }
        // Every flag must be true and the elapsed time must be strictly greater than 300000 ms,
        // otherwise the else branch runs.
        if (SensorSettings.sensorAvailable && SensorSettings.dataReceived
                && SensorSettings.btReady
                && (System.currentTimeMillis() - SensorScreens.getStartTime() > 300000)) {
            boolean hasEnabledBuddy = false;
            Vector buddyList = CollectionXmlHandler.getBuddies();
            // The scan runs from the end and stops at the first checked buddy. An empty list
            // counts as no checked buddy.
            for (int i = buddyList.size() - 1; i >= 0; i--) {
                MenuItem buddy = (MenuItem) buddyList.elementAt(i);
                if (buddy.hasFlag(MenuItem.FLAG_CHECKED)) {
                    hasEnabledBuddy = true;
                    break;
                }
            }
            if (!hasEnabledBuddy) {
                SensorScreens.resetTimer();
                return;
            }

            // Record 25 is pushed, and the worker woken, only when both tryCancel(-1) calls return
            // false. Exceptions are printed and not rethrown.
            if (!Sensor.btManager.tryCancel(-1)
                    && !Sensor.btSocket.tryCancel(-1)) {
                try {
                    SensorScreens.pushRecord(25, null, null);
                    owner.wakeWorker();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            synchronized (this) {
                int key;
                // A type 4 record is pushed only when findRecordByType returns -1 for both type 5
                // and type 4, so a pending one is not duplicated.
                if ((key = SensorScreens
                        .findRecordByType((byte) 5)) == -1
                        && (key = SensorScreens
                                .findRecordByType((byte) 4)) == -1) {
                    SensorScreens.pushRecordFull(26, (byte) 4, null, null,
                            null, null);
                }
            }
            // The worker is woken whether or not a record was pushed.
            owner.wakeWorker();
        }
    }
}
