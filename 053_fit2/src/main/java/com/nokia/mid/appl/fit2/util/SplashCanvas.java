package com.nokia.mid.appl.fit2.util;

import com.nokia.mid.appl.fit2.EventQueue;
import com.nokia.mid.appl.fit2.ResourceStore;
import com.nokia.mid.appl.fit2.ScreenManager;
import com.nokia.mid.appl.fit2.Strings;
import com.nokia.mid.appl.fit2.dao.WorkoutSession;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** 
 * Displays a full screen alert based on data given in the constructor. 
 * After a timeout or a key press the alert shows the next Displayable,
 * if one was given, or returns to the previous screen.
 * The splash variant posts an event to a queue instead.
 * If created with a WorkoutSession, successive calls to <tt>advance()</tt>
 * show a message for each goal that has been reached.
 */
public class SplashCanvas extends GameCanvas implements TickListener {
    
    /** Display time in ms for plain alerts (mode 0). */
    private static final long LONG_TIME = 5000;

    /** Display time in ms for the other timed views. */
    private static final long SHORT_TIME = 3000;

    /** Initial x position of icon. */
    private int iconX;

    /** Initial y position of icon. */
    private int iconY;

    /** Index of icon image to use. */
    private byte iconId;

    /** Message to be displayed. */
    private String message;

    /** Title to be displayed. */
    private String title;

    /** Timer used to trigger next action. */
    private Ticker timer;

    /** Displayable to show after the countdown. */
    private Displayable nextDisplayable;

    /** Singleton provides support for next action. */
    private ScreenManager navigator;

    /** Text passed along when this view is shown. */
    private String nextText;

    /** Text passed along when the next Displayable is shown. */
    private String pendingText;

    /** Kind of view: plain alert (0), goal message (1), splash screen (2) or untimed screen (3). */
    private int mode;

    /** Workout session consulted to see whether to show goal complete messages. */
     private WorkoutSession dataSource;

     /** Step in list of goal messages to check on next call to <tt>advance()</tt>. */
     private int step;

     /** Queue actions are sent to when the screen times out. */
     private EventQueue listener;

     /** Event to be posted when the screen times out. */
     private int slot;

     /** Indicates the screen has already been dismissed. */
     private boolean dismissed;

    /**
     * Creates an untimed canvas showing a fixed message and makes it the
     * current screen.
     */
    public SplashCanvas() {
        super(false);
        title = "";
        message = Strings.get(238);
        iconId = -1;
        // Mode 3 skips the signal, the navigator and the timer in render, so navigator may stay
        // null; with no timer, a key press dismisses nothing.
        mode = 3;
        setFullScreenMode(true);
        navigator = null;
        render();
        // This view is made current directly rather than through the navigator.
        ScreenManager.getInstance((Display) null).getDisplay().setCurrent(this);
    }

    /**
     * Creates a temporary welcome screen that generates an event when its
     * timer runs out.
     */
    public SplashCanvas(EventQueue listener, int slot) {
        super(false);
        setFullScreenMode(true);
        mode = 2;
        this.listener = listener;
        this.slot = slot;
        // If the splash image cannot be read, the canvas stays blank but the timer still runs.
        try {
            Image splashImage = Image.createImage("/splash.png");
            getGraphics().drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (IOException e) {
        }
        // This timer posts slot to the queue after 3000 ms rather than calling tick, so dismiss is
        // never used for the splash.
        timer = new Ticker(listener, SHORT_TIME, slot, false);
        timer.resume();
    }

    /**
     * Creates but does not display an alert with the given items in it. 
     * Subsequently set attributes, then call <tt>render()</tt>.
     * @param title text to show in the title line
     * @param message text to show in the message field
     * @param next a screen to show after the alert; if <tt>null</tt>,
     * the previous screen is shown again
     */
    public SplashCanvas(String title, String message, Displayable next) {
        super(false);
        setFullScreenMode(true);
        this.title = title;
        this.message = message;
        this.nextText = "";
        this.nextDisplayable = next;
        this.pendingText = "";
        iconId = -1;
        mode = 0;
        navigator = ScreenManager.getInstance((Display) null);
    }

    /**
     * Create a goal completion view to be used with the given data source.
     * @param dataSource provides data for message generation.
     */
    public SplashCanvas(WorkoutSession dataSource) {
        // The title comes from string 361; advance fills in the message and icon later.
        this(Strings.get(361), null, null);
        mode = 1;
        this.dataSource = dataSource;
        this.step = 0;
    }


    /** Changes the title text drawn by <tt>render()</tt>. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Changes the message field text drawn by <tt>render()</tt>. */
    public void setMessage(String s) {
        message = s;
    }

    /**
     * Changes the icon field in the current alert. If <tt>v</tt>
     * is -1 the icon is hidden; otherwise it must be the index of
     * one of the supplied icons.
     */
    public void setIcon(byte v, int x, int y) {
        iconId = v;
        iconX = x;
        iconY = y;
    }
    
    /**
     * Draws or redraws the current alert. Unless the view is untimed, it is
     * then shown and its timer started.
     */
    public void render() {
        Graphics g = getGraphics();
        
        // Only timed views that are shown raise the signal.
        if (mode != 3) {
            AlertFactory.signal(100);
        }
        int y = 0;
        g.setColor(0xffcc00);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(ResourceStore.getInstance().loadImage(62), 82, 71, Graphics.LEFT | Graphics.TOP);
        if (iconId != -1) {
            g.drawImage(ResourceStore.getInstance().loadImage((int) iconId), iconX, iconY, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);
        g.setFont(AlertFactory.titleFont);
        g.drawString(title, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.setFont(AlertFactory.textFont);
        final int leftMargin = 5;
        String s = message;
        // Lines are wrapped to 122 px and centred. Line i sits at title height + i * text height +
        // 5; e.g. heights 20 and 15 put line 2 at y=55.
        String[] pieces = AlertFactory.wrapText(AlertFactory.textFont, s, 122);
        for (int i = 0; i < pieces.length; ++i) {
            y = AlertFactory.titleFont.getHeight() + i * AlertFactory.textFont.getHeight() + leftMargin;
            g.drawString(pieces[i], getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER); 
        }
        final int padding = 4;
        // The image below the message starts 4 px under the last line.
        y += AlertFactory.textFont.getHeight() + padding;
        g.drawImage(ResourceStore.getInstance().loadImage(64), 50, y, Graphics.TOP | Graphics.LEFT);
        // The view is shown and timed for 5000 ms in mode 0 and 3000 ms in mode 1.
        if (mode != 3) {
            navigator.show(this, nextText);
            if (timer != null) {
                timer.stop();
            }
            timer = new Ticker(this, mode == 0 ? LONG_TIME : SHORT_TIME, false);
            timer.resume();
        }
    }

    /** Handles notifications from the timer thread by showing next view. */
    public void tick() {
        dismiss();
    }

    /** Removes this view. If a "next" view was specified, displays it. */
    protected void keyPressed(int keyCode) {
        // For the splash, the first key press stops the timer and posts slot once; dismissed
        // blocks a second post.
        if (mode == 2) {
            if (!dismissed) {
                timer.stop();
                listener.enqueueFlagged(slot, true);
                dismissed = true;
            }
        } else {
            dismiss();
        }
    }

    /** Handle transfer to or display of next view. */
    private synchronized void dismiss() {
        // Synchronized, and the timer is nulled, so a key press and the timer thread's tick cannot
        // dismiss twice.
        if (timer != null) {
            timer.stop();
            timer = null;
            // With no next view the alert flag is cleared and the previous screen returns;
            // otherwise this view is popped before the next is shown.
            if (nextDisplayable == null) {
                AlertFactory.setAlertActive(false);
                navigator.showPrevious();
            } else {
                navigator.pop();
                navigator.show(nextDisplayable, pendingText);
            }
        }
    }

    /**
     * Checks the next goal in sequence and shows its message once the
     * session's accumulated value has reached it.
     */
    public void advance() {
        float nextDistance = 0;
        try {
            // When weightAt rejects the step with IllegalArgumentException, no further goal
            // messages are shown.
            nextDistance = WorkoutSession.weightAt(step);
        } catch (IllegalArgumentException e) {
            return;
        }
        // At most one goal is shown per call, and step advances only when it is reached, so an
        // unmet goal is checked again next time.
        if (nextDistance <= dataSource.getAccumulated()) {
            int[] TEXTS =
            {
                128,
                129,
                130,
                131,
                132,
                133,
                134,
                135,
                136
            };
    
            // One row per step: icon image id, then the icon's y; its x is always 5.
            int[][] tiles =
            {
                {7, 89},
                {4, 71},
                {0, 71},
                {1, 75},
                {56, 71},
                {19, 70},
                {6, 79},
                {3, 73},
                {5, 71}
            };
            String[] goalData = new String[2];
            goalData[0] = "1";
            goalData[1] = Strings.get(TEXTS[step]);
            setMessage(Strings.format(38, goalData));
            setIcon((byte)tiles[step][0], 5, tiles[step][1]);
            AlertFactory.setAlertActive(true);
            render();
            ++step;
        }
    }

}
