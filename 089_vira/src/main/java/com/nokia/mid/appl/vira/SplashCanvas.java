/*
 * Shows a splash image and plays a bundled MIDI tune, then reports to the owner MIDlet once the
 * splash is done. showNotify loads the image and records the start time, and startMidi starts the
 * player with this canvas as its listener. finish is reached on the player stopping, ending or
 * failing, on a failed start, or on any key press. It closes the player and blocks the calling
 * thread until at least minDisplayTime has passed since the start time. The closed flag lets only
 * the first caller notify the owner, and only after its own wait.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Splash screen that plays a MIDI tune while shown.
 */
public final class SplashCanvas extends Canvas implements PlayerListener {

    private Image splashImage = null;
    private final Midlet owner;
    private Player player = null;
    /**
     * Set in showNotify; while it is still 0, finish sees the whole clock value as elapsed and
     * does not wait.
     */
    private long startTime;
    /**
     * Minimum display time in milliseconds.
     */
    private long minDisplayTime = 3 * 1000;
    /**
     * Guarded by this; becomes true on the first finish so onSplashDone runs once.
     */
    private boolean closed = false;

    public SplashCanvas(Midlet owner) {
        super();
        this.owner = owner;
    }

    /**
     * Starts playing the splash tune.
     */
    public final void startMidi() {
        InputStream source = null;
        try {
            source = getClass().getResourceAsStream("/VR_Matrix1.mid");
            String contentType = "audio/midi";
            player = Manager.createPlayer(source, contentType);
            player.addPlayerListener(this);
            player.prefetch();
            player.start();
        } catch (Exception exception) {
            // The stream is closed only on failure; on success the player is left holding it.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ioe) {
                }
            }
            finish();
        }
    }

    public final void playerUpdate(Player src, String event, Object eventData) {
        if (src.equals(player)) {
            // These strings match the Player event constants for stopped, end of media, device
            // unavailable and error, and each of them ends the splash.
            if (event.equals("stopped")) {
                finish();
            } else if (event.equals("endOfMedia")) {
                finish();
            } else if (event.equals("deviceUnavailable")) {
                finish();
            } else if (event.equals("error")) {
                finish();
            }
        }
    }

    private void finish() {
        // Finish the player
        try {
            // A null player counts as closed, so only the wait and the owner callback run.
            int state = (player != null) ? player.getState() : Player.CLOSED;
            if (state != Player.CLOSED) {
                player.deallocate();
                player.removePlayerListener(this);
                player.close();
            }
        } catch (IllegalStateException ise) {
            // Ok, the player has already been closed...
        } finally {
            long currentTime = 0;
            boolean dontLeaveYet = true;

            while (dontLeaveYet) {
                currentTime = (new Date()).getTime();
                // For example, a start time of 1000 and a current time of 2200 leave 1800 ms to
                // wait.
                dontLeaveYet = ((currentTime - startTime)) < minDisplayTime;

                if (dontLeaveYet) {
                    synchronized (this) {
                        try {
                            long timeLeft = minDisplayTime - (currentTime - startTime);
                            // The loop checks the clock again after each wake, so an early or
                            // interrupted wake only waits again for the remainder.
                            wait(timeLeft);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            boolean first;
            synchronized (this) {
                first = !closed;
                closed = true;
            }
            if (first) {
                owner.onSplashDone(this);
            }
        }
    }

    /**
     * Paints the splash image on a white background.
     */
    protected final void paint(Graphics graphics) {

        // Paint a white background to appear as full screen.
        int topMargin = 8;
        int rgbWhite = 0x00ffffff;
        // Clear the screen area
        graphics.setColor(rgbWhite);
        // The white fill covers a fixed 240 by 240 area starting below the top margin.
        graphics.fillRect(0, topMargin, 240, 240);
        // Draw splash
        if (splashImage != null) {
            graphics.drawImage(splashImage, 0, topMargin, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void hideNotify() {
        super.hideNotify();
        // The image is reloaded on every showNotify.
        splashImage = null;
    }

    protected final void showNotify() {
        super.showNotify();
        splashImage = Images.load("/splash.png");
        // Each time the canvas is shown, the minimum display time starts again.
        startTime = (new Date()).getTime();
    }

    /**
     * Runs finish on the key event thread, which blocks until the minimum time has passed.
     */
    protected final void keyPressed(int keyCode) {
        finish();
    }
}
