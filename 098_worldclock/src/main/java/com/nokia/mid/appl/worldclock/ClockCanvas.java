/*
 * Draws the main clock screen: the current zone's city, code and time, plus an icon when the zone
 * is in daylight saving time. Its own thread asks for a repaint about once a second. Menu commands
 * and the digit keys hand off to WorldClockScreens, and the up and down keys step the current zone
 * through TimeZoneEntry. After any command fires, key presses are ignored in this class.
 */
package com.nokia.mid.appl.worldclock;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ClockCanvas
    extends Canvas
    implements Runnable, CommandListener, Constants
{
    public static Thread refreshThread;
    /**
     * Set by commandAction and read by keyPressed; this class never clears it.
     */
    public static boolean commandPending = false;

    private Command detailsCommand;
    private Command searchCommand;
    private Command editCommand;
    private Command addCommand;
    private Command eraseCommand;
    private Command phoneTimeZoneCommand;
    private Command timeFormatCommand;
    private Command instructionsCommand;
    private Command exitCommand;

    public ClockCanvas()
    {
        detailsCommand = new Command(Strings.get(14, null), Command.SCREEN, 0);
        searchCommand = new Command(Strings.get(36, null), Command.SCREEN, 0);
        editCommand = new Command(Strings.get(21, null), Command.SCREEN, 0);
        addCommand = new Command(Strings.get(5, null), Command.SCREEN, 0);
        eraseCommand = new Command(Strings.get(23, null), Command.SCREEN, 0);
        phoneTimeZoneCommand = new Command(Strings.get(48, null), Command.SCREEN, 0);
        timeFormatCommand = new Command(Strings.get(42, null), Command.SCREEN, 0);
        instructionsCommand = new Command(Strings.get(27, null), Command.SCREEN, 0);
        exitCommand = new Command(Strings.get(26, null), Command.EXIT, 0);
        addCommand(detailsCommand);
        addCommand(searchCommand);
        addCommand(editCommand);
        addCommand(addCommand);
        addCommand(eraseCommand);
        addCommand(phoneTimeZoneCommand);
        addCommand(timeFormatCommand);
        addCommand(instructionsCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // Started in the constructor, so repaint requests begin as soon as the canvas exists,
        // before it is shown.
        refreshThread = new Thread(this);
        refreshThread.start();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Set before the screen switch, so keyPressed drops any later key presses on this canvas.
        commandPending = true;
        if(command == exitCommand)
            WorldClockMIDlet.instance.showLoading();
        else
        if(command == detailsCommand)
            new WorldClockScreens("details");
        else
        if(command == searchCommand)
            new WorldClockScreens("search");
        else
        if(command == editCommand)
            new WorldClockScreens("edit");
        else
        if(command == addCommand)
            new WorldClockScreens("add");
        else
        if(command == eraseCommand)
            new WorldClockScreens("erase");
        else
        if(command == phoneTimeZoneCommand)
            new WorldClockScreens("phone_time_zone");
        else
        if(command == timeFormatCommand)
            new WorldClockScreens("time_format");
        else
        if(command == instructionsCommand)
            new WorldClockScreens("instructions");
    }

    public void run()
    {
        // repaint only queues a request, so this thread never draws itself; paint runs on the UI
        // thread.
        do
        {
            refresh();
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception _ex) { }
        } while(true);
    }

    public void refresh()
    {
        repaint();
    }

    public void paint(Graphics g)
    {
        Font timeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font cityFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int h = getHeight();
        int w = getWidth();
        int x = w / 2;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        int lineWidth = labelFont.stringWidth(Strings.get(53, null));
        int lineX2 = (w - lineWidth) / 2 - 2;
        g.setFont(labelFont);
        g.drawLine(0, 3, lineX2 - 1, 3);
        g.drawLine(w - 1, 3, w - lineX2, 3);
        // x is the center of the text.
        g.drawString(Strings.get(53, null), x, 0, Graphics.TOP | Graphics.HCENTER);
        TimeZoneEntry tz = TimeZoneEntry.getCurrentZone();
        String city = tz.getCityName();
        String code = tz.getCode();
        String time = TimeZoneEntry.formatTime(tz.getCalendar());
        boolean isDst = tz.isInDst();
        // Chinese languages get the large font for city and code, and others get the medium one;
        // Strings.language must be non-null here.
        g.setFont(Strings.language.startsWith("zh") ? timeFont : cityFont);
        // The rows sit at fixed y values of 11, 23 and 39 px, whatever the screen height.
        g.drawString(city, x, 11, Graphics.TOP | Graphics.HCENTER);
        g.drawString(code, x, 23, Graphics.TOP | Graphics.HCENTER);
        // Measured in timeFont, the font the time is drawn in, so the icon position below lines up
        // with the text.
        int timeLineWidth = timeFont.stringWidth(time);
        g.setFont(timeFont);
        g.drawString(time, x, 39, Graphics.TOP | Graphics.HCENTER);
        if(isDst)
        {
            // Puts the icon 2 px right of the centered time; with w = 128 and a time 60 wide, the
            // time ends at 94 and the icon starts at 96.
            int iconX = (w + timeLineWidth) / 2 + 2;
            g.drawImage(WorldClockMIDlet.dstIcon, iconX, 41, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int keyCode)
    {
        if(commandPending)
            return;
        // Any of the digit keys 2 to 9 opens the search screen.
        if(KEY_NUM2 <= keyCode && keyCode <= KEY_NUM9)
            new WorldClockScreens("search");
        else
        {
            // Up steps back one entry and down steps forward.
            switch(getGameAction(keyCode))
            {
            case UP:
                TimeZoneEntry.moveCurrent(-1);
                break;

            case DOWN:
                TimeZoneEntry.moveCurrent(1);
                break;
            }
            // Repaints at once instead of waiting up to a second for the refresh thread.
            refresh();
        }
    }
}
