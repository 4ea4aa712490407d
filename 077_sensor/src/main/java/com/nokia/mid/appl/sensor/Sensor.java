/*
 * MIDlet whose constructor, not startApp, sets up the shared static state. It reads the text
 * variant property, checks whether the platform defines the private file-connection directory and
 * initialises the local Bluetooth device. It then builds the screen controller, shows its first
 * screen and creates the discovery manager bound to that controller. destroyApp sets screen state
 * 26, disables the socket search, shuts the controller down and stops discovery. startApp and
 * pauseApp do nothing.
 */
package com.nokia.mid.appl.sensor;

import com.nokia.mid.appl.sensor.bluetooth.BluetoothDiscovery;
import com.nokia.mid.appl.sensor.bluetooth.BluetoothSearch;
import com.nokia.mid.appl.sensor.util.FileUtils;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Sensor extends MIDlet {

    public static MIDlet midlet;

    public static Form mainForm;

    public static BluetoothSearch btSocket;

    public static BluetoothDiscovery btManager;

    public static int textVariant = -1;

    public static boolean privateDirAvailable = false;

    public static SensorScreens controller;

    public Sensor() {
        midlet = this;
        String sTextVariant = null;
        // A missing property or a value that is not decimal leaves textVariant at -1.
        try {
            sTextVariant = getAppProperty("Sensor-Text-Variant");
            textVariant = Integer.parseInt(sTextVariant, 10);
        } catch (NullPointerException npe) {
            textVariant = -1;
        } catch (NumberFormatException nfe) {
            textVariant = -1;
        }

        String dummy = "";
        try {
            dummy = System.getProperty("fileconn.dir.private");
        } catch (java.lang.IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (java.lang.NullPointerException npe) {
            npe.printStackTrace();
        }

        // System.getProperty returns null for an undefined key, so privateDirAvailable becomes
        // true only when the platform defines fileconn.dir.private.
        if (dummy != null) {
            privateDirAvailable = true;
            FileUtils.fileConnDirs = null;
            // The array holds property names, not resolved paths, and index 0 is the private
            // directory.
            FileUtils.fileConnDirs = new String[5];
            FileUtils.fileConnDirs[0] = "fileconn.dir.private";
            FileUtils.fileConnDirs[1] = "fileconn.dir.photos";
            FileUtils.fileConnDirs[2] = "fileconn.dir.videos";
            FileUtils.fileConnDirs[3] = "fileconn.dir.music";
            FileUtils.fileConnDirs[4] = "fileconn.dir.memorycard";
        }
        com.nokia.mid.appl.sensor.bluetooth.BluetoothDataTransfer
                .initLocalDevice();

        controller = new com.nokia.mid.appl.sensor.SensorScreens(this);
        // The controller must exist before BluetoothDiscovery, which receives it as its
        // constructor argument.
        controller.createScreen(0, null, true, 0);
        btManager = new com.nokia.mid.appl.sensor.bluetooth.BluetoothDiscovery(
                controller);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        SensorScreens.setScreenState(26);

        // This class never assigns btSocket, so it and the other objects are null-checked before
        // teardown.
        if (btSocket != null) {
            btSocket.setEnabled(false);
        }

        if (controller != null) {
            controller.shutdown();
        }

        if (btManager != null) {
            btManager.stop();
        }
    }

}
