package com.nokia.mid.appl.cnv;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Keeps the application instance and the display and
 * shows the splash screen on start.
 */
public class Lifecycle extends MIDlet {

    /**
     * Application singleton
     */
    private static Lifecycle instance = null;

    /**
     * Shared reference to the display
     */
    public static Display display = null;

    /**
     * Lifecycle constructor
     */
    public Lifecycle() {
        // Set here so getInstance works before startApp is called; it returns null until the
        // platform has constructed the MIDlet.
        instance = this;
    }

    /**
     * Gets instance of a Lifecycle
     * 
     * @return Lifecycle object
     */
    public static Lifecycle getInstance() {
        return instance;
    }

    /**
     * Starts application, creates the main canvas and shows the splash
     * screen.
     */
    public void startApp() {
        display = Display.getDisplay(this);
        // Builds the main canvas, and with it the active record, before the splash appears;
        // dismiss later shows this same instance.
        ConverterCanvas.getInstance();
        display.setCurrent(new SplashCanvas());        
    }

    public void pauseApp() {
    }

    /**
     * Destroys application
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
