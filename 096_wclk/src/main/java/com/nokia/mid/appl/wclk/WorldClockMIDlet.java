package com.nokia.mid.appl.wclk;

import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class WorldClockMIDlet extends MIDlet implements CommandListener {
    public static Display display;
    public static WorldClockMIDlet midletInstance;
    public static WorldClockCanvas clockState;

    private Form form;
    private Command okCommand = new Command(Strings.get(35, null), Command.OK, 0);
    private Command exitCommand = new Command(Strings.get(29, null), Command.EXIT, 0);

    /** Counts the splash's 200 ms waits; a key on the splash sets it to 15, which ends the wait. */
    int waitCount = 0;

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            showExitAlert();
        } else if (command == okCommand) {
            if (City.isHome()) {
                clockState.showCompare();
            }
            display.setCurrent(clockState);
        }
    }

    public Form createMainForm() {
        String timeText;
        // The home city shows device time without a city name, and any other city shows its own
        // local time and name.
        if (City.isHome()) {
            timeText = Strings.get(56, new String[]{City.formatTime(Calendar.getInstance())});
        } else {
            City c = City.getSelected();
            timeText = Strings.get(55, new String[]{City.formatTime(c.getLocalTime()), c.name});
        }
        form = new Form(Strings.get(0, null));
        form.append(timeText);
        form.addCommand(okCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        return form;
    }

    public void startApp() {
        // On resume after a pause the state built by the first call is kept as it is.
        if (midletInstance == this)
            return;
        // Set before City.load and the canvases are built, so the statics are already in place
        // while they are created.
        display = Display.getDisplay(this);
        midletInstance = this;
        City.load();
        clockState = new WorldClockCanvas();

        SplashCanvas catItem = new SplashCanvas(this);
        display.setCurrent(catItem);

        // Keep the splash screen up for about three seconds, on a thread of its own so that
        // startApp returns and a key can end the wait
        new Thread() {
            public void run() {
                while (waitCount < 15) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        // Ignore
                    }
                    ++waitCount;
                }
                display.setCurrent(createMainForm());
            }
        }.start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // State is saved before notifyDestroyed, after which the MIDlet is finished.
        City.saveState();
        notifyDestroyed();
    }

    public void showExitAlert() {
        Alert exitOkAlert = new Alert(null, Strings.get(62, null), null, AlertType.INFO);
        exitOkAlert.setTimeout(3000);
        display.setCurrent(exitOkAlert);
        // The static reference is cleared before the exit alert is shown.
        WorldClockCanvas.refreshThread = null;
        // The exit task runs after 400 ms, well before the alert's 3000 ms timeout.
        new Timer().schedule(new ExitTask(this), 400);
    }
}
