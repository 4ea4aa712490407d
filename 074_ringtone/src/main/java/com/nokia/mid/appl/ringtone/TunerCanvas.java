package com.nokia.mid.appl.ringtone;

import com.nokia.mid.s40.bg.BGUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;

/**
 * Parses the launch arguments and drives the RingtoneCanvas player. When it closes, it reports the
 * result through the MIDlet property "value".
 */
public final class TunerCanvas extends Canvas
                                implements FileSystemListener,
                                CommandListener
{
    /**
     * Converts argument units to player time. For example, an argument of 30 becomes 3,000,000.
     * Save divides by the same factor.
     */
    public static long timeUnit = 100000;

    /** The display of the MIDlet */
    private Display display;

    /** The midlet owning this Canvas */
    private RingToneTuner midlet;

    /** The actual player of this Canvas object */
    private RingtoneCanvas player;

    /** Data connection to read the input stream */
    private FileConnection fileConnection;

    /** DataInputStream handled through fileConnection */
    private DataInputStream dataStream;

    /** the root of the FS to monitor */
    private String rootPath;

    /** Thread to process commands in */
    private CommandThread commandThread;

    /** The save command for the Canvas */
    private Command saveCommand;

    /** The start command for the Canvas */
    private Command startCommand;

    /** The cancel command for the Canvas */
    private Command cancelCommand;

    /** The stop command for the Canvas */
    private Command stopCommand;

    /** The command to be handled by the command thread */
    private Command pendingCommand;

    /** Is the playback paused */
    private boolean paused;

    /** Is started */
    private boolean started;

    /** Is ready */
    private boolean ready;

    /** Should the MIDlet exit when the alert is dismissed */
    private boolean exitAfterAlert;

    /** Volume given in the start arguments */
    private int volume = -1;

    /**
     * Start offset from the arguments, already scaled by timeUnit.
     */
    private long startPosition;

    /** Duration of playback */
    private long duration;

    /** URL of the media file */
    private String fileUrl;

    /** Name of the media file without extension */
    private String filePath;

    /*
     * Constructor
     */
    public TunerCanvas()
    {
        try
        {
            player = new RingtoneCanvas(getWidth(), getHeight(),
                    this.hasPointerEvents() ,this);
        }
        catch(IOException e)
        {
            // If the player cannot be built, player stays null.
            e.printStackTrace();
        }

        cancelCommand = new Command(TimeUnits.getText(1), Command.CANCEL, 1);
    }

    /**
     * Initialize Canvas run parameters
     * @param midlet Parent midlet
     * @param display Parent display.
     */
    public final void initialize(RingToneTuner midlet, Display display)
    {
        this.display = display;
        this.midlet = midlet;
        this.setTitle(TimeUnits.getText(7));
        this.addCommand(cancelCommand);
        this.setCommandListener(this);

        boolean validCall = false;

        String args = System.getProperty("midlet-args");
        if(args != null)
        {
            args = args.replace('\\', '/');
            int vindex;
            int typeIndex = args.lastIndexOf(',');
            if(typeIndex != -1)
            {
                String vPart = args.substring(typeIndex + 1);
                if(vPart.startsWith("v="))
                {
                    // The volume is scaled by 10, so v=8 gives 80. It stays -1 when absent. A
                    // non-numeric field throws NumberFormatException from parseLong.
                    volume = 10 * (int) Long.parseLong(vPart.substring(2));
                    args = args.substring(0, typeIndex);
                    vindex = args.lastIndexOf(',');
                }
                else
                {
                    // Without a volume field, the last comma separates the duration.
                    vindex = typeIndex;
                }
                if(vindex != -1)
                {
                    String durationString = args.substring(vindex + 1);
                    duration = timeUnit * Long.parseLong(durationString);
                    String fullPath = args.substring(0, vindex);
                    int startIndex = fullPath.lastIndexOf(',');
                    if(startIndex != -1)
                    {
                        String startTimeString = fullPath.substring(
                                startIndex + 1, fullPath.length());
                        startPosition = timeUnit * Long.parseLong(startTimeString);
                        filePath = fullPath.substring(0, startIndex);
                        // The root keeps its trailing slash, such as "C:/", to match locations
                        // reported in rootChanged.
                        rootPath = filePath.substring(0, filePath.indexOf('/') + 1);
                        fileUrl = "file:///" + filePath;
                        filePath = filePath.substring(filePath.lastIndexOf('/') + 1,
                                filePath.length());
                        // The name is cut at its first dot, so "a.b.mp3" becomes "a". A name with
                        // no dot makes substring throw.
                        filePath = filePath.substring(0, filePath.indexOf('.'));
                        player.setTrack(fileUrl, filePath,
                                startPosition, duration);
                        validCall = true;
                    }
                }
            }
        }
        // Fewer than three comma-separated fields rejects the launch by throwing out of startApp.
        if(!validCall)
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Runs on CanvasStartThread after the first paint. The listener is registered first, so a root
     * removal during preparation still raises the alert.
     */
    public final void startPlayback()
    {
        FileSystemRegistry.addFileSystemListener(this);

        saveCommand = new Command(TimeUnits.getText(2), Command.ITEM, 1);
        startCommand = new Command(TimeUnits.getText(3), Command.ITEM, 2);
        stopCommand = new Command(TimeUnits.getText(4), Command.ITEM, 2);

        try
        {
            player.prepare(volume);
        }
        catch(IOException e)
        {
            // A failed prepare shows an alert that exits on dismissal. The rest of the method
            // still runs.
            showError(true);
        }
        catch(MediaException e)
        {
            showError(true);
        }

        try
        {
            // The file is opened read-only with DRM options appended to the URL. On failure
            // fileConnection stays null, which closeStream accepts.
            fileConnection = (FileConnection) Connector.open(
                    fileUrl + "?drm=dec+play+preview", Connector.READ);
            dataStream = fileConnection.openDataInputStream();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Save and Start appear only after preparation. ready is set last because it gates every
        // key and pointer handler.
        this.addCommand(saveCommand);
        this.addCommand(startCommand);
        paused = false;
        player.markReady();
        ready = true;
        this.repaint();
    }

    final void unregisterListener()
    {
        FileSystemRegistry.removeFileSystemListener(this);
    }

    /**
     * Executes when the Canvas is called to be drawn.
     */
    public final void paint(Graphics g)
    {
        player.paint(g);
        // Preparation starts once, from the first paint, on its own thread so paint returns at
        // once.
        if(!started)
        {
            started = true;
            new CanvasStartThread(this).start();
        }
    }

    /**
     * Executes when some command gets launched.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Cancel returns "cancel". Save returns "start:end" in argument units, so 500,000 and
        // 2,500,000 give "5:25".
        if(command == cancelCommand)
        {
            player.pausePlayer();
            closeStream("cancel");
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
            return;
        }
        if(command == saveCommand)
        {
            player.pausePlayer();
            closeStream(player.getStartTime() / timeUnit + ":" +
                    player.getEndTime() / timeUnit);
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
            return;
        }
        else if(command == startCommand)
        {
            //if there is not already an existing command to be run
            if(commandThread == null)
            {
                pendingCommand = command;
                commandThread = new CommandThread(this);
                commandThread.start();
            }
        }
        else if(command == stopCommand)
        {
            //if there is not already an existing command to be run
            if(commandThread == null)
            {
                pendingCommand = command;
                commandThread = new CommandThread(this);
                commandThread.start();
            }
        }
        else if(command == Alert.DISMISS_COMMAND)
        {
            // Only alerts raised with exit set close the MIDlet, returning "closed".
            if(exitAfterAlert)
            {
                closeStream("closed");
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Set the paused status of RingToneTuner
     * @param paused Is the playback paused
     */
    public final void setPaused(boolean paused)
    {
        // Acts only on a real change, so a command is never added twice or removed while absent.
        if(this.paused && !paused)
        {
            this.removeCommand(stopCommand);
            this.addCommand(startCommand);
            this.paused = false;
        }
        else if(!this.paused && paused)
        {
            this.removeCommand(startCommand);
            this.addCommand(stopCommand);
            this.paused = true;
        }
    }

    /**
     * Close MIDlets DataInputStream if open and set
     * the return value
     * @param value return value of the MIDlet
     */
    public final void closeStream(String value)
    {
        //set MIDlet return argument
        BGUtils.setMIDletProperty("value", value);
        // The return value is set even when no stream was opened.
        if(fileConnection != null && fileConnection.isOpen())
        {
            try
            {
                fileConnection.close();
                if(dataStream != null)
                {
                    dataStream.close();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Size changes are ignored
     * @param w The new width
     * @param h The new height
     */
    protected final void sizeChanged(int w, int h)
    {
        // The layout is fixed when the player is constructed, so resizing changes nothing.
        return;
    }

    /**
     * Handles keypresses
     * @param keyCode The keyCode of theKeyEvent that called this method
     */
    protected final void keyPressed(int keyCode)
    {
        if(ready)
        {
            player.handleKey(this.getGameAction(keyCode));
        }
    }

    /**
     * Handles repeated keypresses
     * @param keyCode The keyCode of the KeyEvent that called this method
     */
    protected final void keyRepeated(int keyCode)
    {
        if(ready)
        {
            this.getGameAction(keyCode);
            // Repeats don't send a game action to the player. They only call keepIdleAlive.
            player.keepIdleAlive();
        }
    }

    protected final void keyReleased(int keyCode)
    {
        if(ready)
        {
            this.getGameAction(keyCode);
            player.releaseKey();
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        if(ready)
        {
            player.pointerPressed(x, y);
        }
    }

    protected final void pointerDragged(int x, int y)
    {
        if(ready)
        {
            player.pointerDragged(x, y);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        if(ready)
        {
            player.pointerReleased();
        }
    }

    public final void rootChanged(int event, String location)
    {
        switch(event)
        {
            case FileSystemListener.ROOT_REMOVED:
                // Only removal of the root holding the track raises the exiting alert. The match
                // is case-insensitive.
                if(location.equalsIgnoreCase(rootPath))
                {
                    exitAfterAlert = true;
                    player.pausePlayer();
                    Alert alert = new Alert(null, TimeUnits.getText(5),
                            null, AlertType.INFO);
                    alert.setCommandListener(this);
                    display.setCurrent(alert);
                }
                break;

            default:
                break;
        }
    }

    public final void showError(boolean exit)
    {
        // With exit true, dismissing the alert closes with "closed" and destroys the MIDlet. With
        // false, dismissal only returns.
        this.exitAfterAlert = exit;
        player.pausePlayer();
        Alert alert = new Alert(null, TimeUnits.getText(6),
                null, AlertType.INFO);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    final Command getPendingCommand()
    {
        return pendingCommand;
    }

    final Command getStartCommand()
    {
        return startCommand;
    }

    final RingtoneCanvas getPlayer()
    {
        return player;
    }

    final Command getStopCommand()
    {
        return stopCommand;
    }

    final void updatePaused(boolean value)
    {
        this.paused = value;
    }

    final void clearCommandThread(Object value)
    {
        // The argument is ignored, and the field is always cleared.
        this.commandThread = null;
    }
}
