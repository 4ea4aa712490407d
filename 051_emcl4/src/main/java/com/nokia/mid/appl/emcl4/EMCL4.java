package com.nokia.mid.appl.emcl4;

import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.emcl4.data.SettingsStore;

/**
 * The e-mail client's MIDlet: the first start builds the settings store and the controller, which
 * restores the stored mail and shows the first screen.
 */
public final class EMCL4 extends MIDlet {

    private static EMCL4 instance;
    private AppController controller;

    public EMCL4() {
        instance = this;
    }

    protected void startApp() {
        if (controller == null) {
            SettingsStore store = new SettingsStore(this);
            controller = new AppController(this, store);
            controller.restoreStorage();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        controller.destroy();
    }

    /** Ends the application. */
    public static void exitApp() {
        instance.controller.destroy();
        instance.notifyDestroyed();
    }
}
