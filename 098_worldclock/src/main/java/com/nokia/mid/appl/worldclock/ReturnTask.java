package com.nokia.mid.appl.worldclock;

import java.util.TimerTask;

/**
 * The exit delay: runs once the loading form has been shown and ends the application, which
 * saves the zone list.
 */
public class ReturnTask
    extends TimerTask
{
    private WorldClockMIDlet midlet;

    public ReturnTask(WorldClockMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public void run()
    {
        midlet.destroyApp(true);
    }
}
