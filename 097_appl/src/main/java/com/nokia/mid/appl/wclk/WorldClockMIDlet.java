/*
 * Runs a world clock app that shows a splash screen and then a form with the current time, either
 * the device's local time or the selected city's time. startApp sets the static instance, display
 * and clockScreen fields that other classes share, and calls Clock.init before building the clock
 * screen. The info command switches to the clock screen. The exit command shows an alert and
 * starts a thread that destroys the app.
 */
package com.nokia.mid.appl.wclk;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * World Clock
 */
public class WorldClockMIDlet extends MIDlet implements CommandListener, Runnable {

    public static WorldClockMIDlet instance;
    public static Display display;
    public static ClockScreen clockScreen;
    private Form form;
    private Command infoCommand = new Command(Text.getString(35), Command.OK, 0);
    private Command exitCommand = new Command(Text.getString(29), Command.EXIT, 0);
    
    /**
     * Counts the 200 ms sleeps in startApp, so 15 of them make about 3 seconds; it is never reset,
     * so a later startApp call skips the wait.
     */
    int counter = 0;

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            showExitAlert();
        } else if (command == infoCommand) {
            // The screen is refreshed only when the local clock is in use, before it becomes
            // current.
            if (Clock.isLocal()) {
                clockScreen.refresh();
            }
            display.setCurrent(clockScreen);
        }
    }

    public Form createForm() {
        String msg;

        if (Clock.isLocal()) {
            // Message 56 takes one argument, the device's time, while message 55 takes the
            // selected clock's time and its city name.
            msg = Text.getString(56, new String[]{Clock.formatTime(Calendar.getInstance())});
        } else {
            Clock from = Clock.getSelected();
            msg = Text.getString(55, new String[]{Clock.formatTime(from.getCalendar()), from.cityName});
        }
        // Each call builds a new Form and overwrites the form field.
        form = new Form(Text.getString(0));
        form.append(msg);
        form.addCommand(infoCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        return form;
    }

    public void startApp() {
        // On resume after a pause the state built by the first call is kept as it is.
        if (instance == this)
            return;
        // store the Display object for later
        display = Display.getDisplay(this);
        instance = this;

        Clock.init();
        clockScreen = new ClockScreen(); 
        
        // show the splash screen
        display.setCurrent(new SplashScreen(this));
        
        // Wait about 3 secs
        while(counter < 15){
            try {
                Thread.sleep(200);
            } catch (Exception ex) { }           
            counter++;
        }
        
        // now show the info form
        display.setCurrent(createForm());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Clock.cleanup();
        notifyDestroyed();
    }

    /**
     * Displays the exit alert and starts a thread that destroys the
     * application shortly afterwards.
     */
    public void showExitAlert() {
        Alert alert = new Alert(null, Text.getString(62), null, AlertType.INFO);
        alert.setTimeout(3000); // Wait for 3 secs
        display.setCurrent(alert);
        ClockScreen.instance = null;
        // run waits 400 ms and then destroys the app, well before the 3000 ms alert timeout
        // expires.
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.currentThread().sleep(400);

        } catch (InterruptedException e) {
        } finally {
            // Because this call sits in finally, destroyApp still runs when the sleep is
            // interrupted; it calls Clock.cleanup and then notifyDestroyed.
            this.destroyApp(true);
        }
    }
}
