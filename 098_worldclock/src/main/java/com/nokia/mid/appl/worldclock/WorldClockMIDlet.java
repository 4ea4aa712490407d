/*
 * Entry point that builds the shared objects on the first start and switches between the forms and
 * the clock canvas. startApp loads the icons, strings and saved zones and creates the canvas. It
 * then shows a timed alert, followed by the home form when the list is at its default and the
 * detail form otherwise. Static fields expose the display, this instance, the icons, the store and
 * the canvas to other classes. destroyApp saves state before exiting, and showLoading shows a
 * waiting form and schedules ReturnTask.
 */
package com.nokia.mid.appl.worldclock;

import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class WorldClockMIDlet
    extends MIDlet
    implements CommandListener, Constants
{
    public static Display display;
    public static WorldClockMIDlet instance;
    public static Image wclkIcon;
    public static Image dstIcon;
    public static CityStore cityStore;
    public static ClockCanvas canvas;

    private Form homeForm;
    private Form detailForm;
    private Form loadingForm;
    private Command okCommand;
    private Command exitCommand;

    public WorldClockMIDlet()
    {
        // Built in the constructor so showLoading can display it at any later point.
        loadingForm = new Form("", new Item[] {
            new StringItem("", Strings.get(52, null))
        });
        // The home and detail forms share these two commands.
        okCommand = new Command(Strings.get(32, null), Command.OK, 0);
        exitCommand = new Command(Strings.get(26, null), Command.EXIT, 0);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == exitCommand)
            showLoading();
        else
        if(command == okCommand)
        {
            // The shared OK command is routed by its source form: the home form opens the phone
            // time zone screen, and the detail form returns to the canvas.
            if(displayable == homeForm)
                new WorldClockScreens("phone_time_zone");
            else
            if(displayable == detailForm)
                display.setCurrent(canvas);
        }
    }

    public Form createHomeForm()
    {
        homeForm = new Form(Strings.get(53, null));
        homeForm.append(Strings.get(47, new String[] {
            TimeZoneEntry.formatTime(Calendar.getInstance())
        }));
        homeForm.addCommand(okCommand);
        homeForm.addCommand(exitCommand);
        homeForm.setCommandListener(this);
        return homeForm;
    }

    public Form createDetailForm()
    {
        detailForm = new Form(Strings.get(53, null));
        // Fills the message with the phone's current time and the search zone's city name.
        detailForm.append(Strings.get(46, new String[] {
            TimeZoneEntry.formatTime(Calendar.getInstance()), TimeZoneEntry.getSearchZone().getCityName()
        }));
        detailForm.addCommand(okCommand);
        detailForm.addCommand(exitCommand);
        detailForm.setCommandListener(this);
        return detailForm;
    }

    public void startApp()
    {
        // On resume after a pause the state built by the first call is kept as it is.
        if(instance == this)
            return;
        display = Display.getDisplay(this);
        instance = this;
        try
        {
            // If either image fails to load, the exception is ignored and that field stays null.
            wclkIcon = Image.createImage("/icons/wclk.png");
            dstIcon = Image.createImage("/icons/dst.png");
        }
        catch(Exception _ex) { }
        // Runs before cityStore.init, whose choice of resource file reads Strings.language.
        new Strings();
        cityStore = new CityStore();
        cityStore.init();
        canvas = new ClockCanvas();
        Alert alert = new Alert(Strings.get(53, null), Strings.get(54, null), wclkIcon, null);
        // When the 3000 ms run out, the alert gives way to the form passed with it in setCurrent.
        alert.setTimeout(3000);
        display.setCurrent(alert, TimeZoneEntry.isListAtDefault() ? createHomeForm() : createDetailForm());
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
        // Saves before notifyDestroyed so the next start can restore the entries and selections.
        cityStore.saveState();
        notifyDestroyed();
    }

    public void showLoading()
    {
        ClockCanvas.refreshThread = null;
        display.setCurrent(loadingForm);
        (new Timer()).schedule(new ReturnTask(this), 400L);
    }
}
