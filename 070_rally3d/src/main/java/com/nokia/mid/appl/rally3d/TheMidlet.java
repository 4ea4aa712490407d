package com.nokia.mid.appl.rally3d;

import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class - entry point for the Rally 3D game.
 * Manages the game lifecycle and coordinates between TitleScreen and RallyCanvas.
 */
public class TheMidlet extends MIDlet {

    RallyCanvas m3d = null;
    public boolean loadingScreen = false;
    TitleScreen tickerCanvas = null;

    /**
     * Initializes the MIDlet, creating the title screen and game canvas.
     */
    public TheMidlet() {
        // startApp keeps polling until this flag turns false, so something must clear it or
        // startApp never returns.
        loadingScreen = true;
        tickerCanvas = new TitleScreen(this);
        m3d = new RallyCanvas(this);
    }

    /**
     * Called when the MIDlet starts. If showing the loading screen,
     * runs the title screen animation. Otherwise initializes the game directly.
     */
    @Override
    public void startApp() {
        if (loadingScreen) {
            // Start title screen animation
            tickerCanvas.initScreen();

            // Initialize the game, then wait until loading finishes
            m3d.initScreen();
            // Blocks the calling thread, checking every 50 ms, until loadingScreen is false.
            while (loadingScreen) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }
            }
        } else {
            // Taken when loadingScreen is already false, such as a later startApp after pauseApp.
            m3d.initScreen();
        }
    }

    /**
     * Called when the MIDlet is paused (e.g., incoming call, app switch).
     * Saves game state and pauses the game engine.
     */
    @Override
    public void pauseApp() {
        // Stop the game engine
        m3d.hidden = true;

        // Save game data
        if (m3d != null && m3d.gameData != null) {
            m3d.gameData.saveData();
        }
    }

    /**
     * Called when the MIDlet is destroyed.
     * Saves final game state and cleans up resources.
     */
    @Override
    public void destroyApp(boolean unconditional) {
        if (m3d != null && m3d.gameData != null) {
            m3d.gameData.saveData();
        }
        // Data is saved before the reference is dropped.
        m3d = null;
    }

    /**
     * Exits the application.
     */
    public final void quit() {
        // notifyDestroyed does not make the platform call destroyApp, so cleanup and saving must
        // run first.
        destroyApp(false);
        notifyDestroyed();
    }
}
