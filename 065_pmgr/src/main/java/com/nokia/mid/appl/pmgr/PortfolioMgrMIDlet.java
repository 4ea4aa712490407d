/*
 * Starts the portfolio manager: it loads stored entries into PortfolioEntry's static list, builds
 * the main canvas and shows the splash screen. Exiting goes through an alert and then a timer that
 * saves before the MIDlet is destroyed. The static fields are shared across the app.
 */
package com.nokia.mid.appl.pmgr;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A simple stock portfolio manager.
 */
public class PortfolioMgrMIDlet extends MIDlet {
    public static Display display;
    public static PortfolioMgrMIDlet instance;
    public static PortfolioCanvas canvas;
    
    // Stores application state in record store.
    public static PortfolioStore store;

    /**
     * Handles MIDlet start transitions.
     */
    public void startApp() {
        display = Display.getDisplay(this);
        instance = this;
        
        // The store must be loaded before the canvas is built, since the canvas constructor reads
        // the entry list that load creates.
        store = new PortfolioStore();
        store.load();
        
        canvas = new PortfolioCanvas();

        display.setCurrent(new SplashCanvas());
    }

    /**
     * Handles MIDlet pause transitions.
     */
    public void pauseApp() {
    }

    /**
     * Handles MIDlet destroy transitions.
     *
     * @param unconditional  ignored
     */
    public void destroyApp(boolean unconditional) {
        store.save();
        notifyDestroyed();
    }
    
    /**
     * The alert's 60-second timeout exceeds the 400 ms delay, so the app is destroyed while the
     * alert is still showing.
     */
    public void showTimeoutAlert() {
        Alert alert = new Alert(null, LocalizedStrings.getString(40), null, AlertType.INFO);
        alert.setTimeout(60000);
        display.setCurrent(alert);
        
        Timer t = new Timer();
        t.schedule(new ExitTask(this), 400);
    }
}
