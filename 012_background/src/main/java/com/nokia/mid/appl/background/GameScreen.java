/*
 * Shows the splash image on a key-driven canvas and posts a game event to the queue after ten
 * seconds, or early when a key is pressed. A one-shot Heartbeat started in the constructor
 * supplies the timing; onShow starts a sound and onHide stops playback.
 */
package com.nokia.mid.appl.background;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
        extends BaseScreen
        implements CanvasListener {

    private EventQueue queue;
    private Image splash;
    private Heartbeat heartbeat;

    public GameScreen(String title, EventQueue queue, int eventCode) throws IOException {
        super(title);

        KeyCanvas canvas = new KeyCanvas(this);
        setDisplayable(canvas);

        Graphics g = canvas.getGraphics();

        this.queue = queue;
        this.splash = Image.createImage("/splash.png");

        g.drawImage(splash,
                        0,
                        0,
                        Graphics.TOP | Graphics.LEFT);
        
        // Non-repeating, so one event fires and the heartbeat thread then ends; resume is needed
        // because a new Heartbeat starts paused.
        heartbeat = new Heartbeat(queue, 10000, new GameEvent(eventCode), false);
        heartbeat.resume();
    }

    public final void onShow() {
        try {
            Resources.getInstance().play(System.currentTimeMillis(), (byte) 6);
        } catch (AppException e) {
            // Sound failures are posted to the queue as event 84 carrying the exception, not
            // thrown.
            queue.postWithData(84, e, false);
        }
    }

    public final void onHide() {
        SoundPlayer.getInstance().stopPlayback();
    }

    public final void onKeyPressed(int keyCode) {
        // Zeroing the countdown ends the ten-second wait at the next 100 ms tick, so a key press
        // fires the event early.
        heartbeat.reset();
    }

    public final void onKeyReleased() {
    }
}
