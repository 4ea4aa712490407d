package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.BaseScreen;
import com.nokia.mid.appl.intro.Suspendable;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the movie's dispatchers one after another in a repeating cycle.
 */
public class MovieSequencer extends BaseScreen {

    /* ------ Instance data ------ */
    private MovieDispatcher dispatcher;
    private final Suspendable listener;

    /* ------ Instance management ------ */
    /** 
     * Constructor.
     */
    public MovieSequencer(final Suspendable listener) {
        this.listener = listener;
    }

    /** 
     * Updates its animation state. Switches to the next dispatcher when
     * the current one is finished, then updates the current dispatcher.
     */
    public void update() {
        // The null check must come first; dispatcher is null only before the first update.
        if (dispatcher == null || dispatcher.isModal()) {
            advanceDispatcher();
        }
        dispatcher.update();
    }

    /** 
     * Paints this canvas.
     */
    public void paint(final Graphics g) {
        dispatcher.paint(g);
    }

    /** 
     * Sets the current dispatcher. 
     */
    private void advanceDispatcher() {
        // Switch to the next dispatcher of the cycle:
        if (dispatcher == null) {
            // The cycle is Design, Speed, Radio, Camera, then Design again, with no end. A new
            // instance each time restarts its step at -1.
            dispatcher = new DesignDispatcher(listener);
        } else if (dispatcher instanceof DesignDispatcher) {
            dispatcher = new SpeedDispatcher(listener);
        } else if (dispatcher instanceof SpeedDispatcher) {
            dispatcher = new RadioDispatcher(listener);
        } else if (dispatcher instanceof RadioDispatcher) {
            dispatcher = new CameraDispatcher(listener);
        } else if (dispatcher instanceof CameraDispatcher) {
            dispatcher = new DesignDispatcher(listener);
        }
        // enter runs before the first update, so the dispatcher holds the host it passes on to
        // each of its parts.
        dispatcher.enter(host);
    }

}
