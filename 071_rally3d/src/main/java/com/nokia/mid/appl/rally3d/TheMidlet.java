/*
 * Owns a title screen and the game canvas, both created in the constructor. On the first start,
 * startApp sets up both canvases and then loops in 50 ms sleeps while running stays true, so it
 * does not return until something clears the flag. pauseApp and destroyApp save the canvas's
 * profile when one exists; quit saves and then tells the platform the MIDlet is done.
 */
package com.nokia.mid.appl.rally3d;

import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {

    private RallyCanvas engine = null;

    public boolean running = false;

    private TitleScreen startup = null;

    public TheMidlet() {
        running = true;
        startup = new TitleScreen(this);
        engine = new RallyCanvas(this);
    }

    public void startApp() {
        // running is true from the constructor, so the first start takes this branch; the else
        // branch only re-runs the canvas setup.
        if (running) {
            startup.initCanvas();
            engine.initCanvas();
            while (running) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        } else {
            engine.initCanvas();
        }
    }

    public void pauseApp() {
        engine.paused = true;
        if (engine != null) {
            if (engine.profile != null) {
                engine.profile.save();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        if (engine != null) {
            if (engine.profile != null) {
                engine.profile.save();
            }
        }
        engine = null;
    }

    public final void quit() {
        // Saving happens before notifyDestroyed, because the platform does not call destroyApp
        // after that notification.
        destroyApp(false);
        notifyDestroyed();
    }

}
