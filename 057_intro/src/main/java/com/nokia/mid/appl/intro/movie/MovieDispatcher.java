package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.BaseScreen;
import com.nokia.mid.appl.intro.Screen;
import com.nokia.mid.appl.intro.Suspendable;
import com.nokia.mid.appl.intro.Strings;
import com.nokia.mid.appl.intro.util.FeatureSetup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is supposed to produce a sequence of objects of the Screen 
 * interface.
 */
public abstract class MovieDispatcher extends BaseScreen {

    /* ------ Instance data ------ */
    /** Used for detecting the device variant. */
    protected final FeatureSetup deviceInfo;

    /** Currently active sequence. */
    protected Screen currentSequence;

    /** Current step to progress */
    protected int step;

    /** A Suspendable to communicate with update transitions */
    protected final Suspendable listener;

    /* ------ Instance management ------ */
    /** Constructor. */
    protected MovieDispatcher(final Suspendable listener) {
        this.deviceInfo = FeatureSetup.getInstance();
        this.currentSequence = null;
        // The -1 step, together with the null currentSequence, makes the first update build the
        // first part.
        this.step = -1;
        this.listener = listener;
    }

    /* ------ Canvas overriding methods ------ */
    /** Updates its animation state. Switches to the next part of the movie
     * when the current one is finished, then updates the current part.
     */
    public void update() {
        // currentSequence is null only before the first update. Whenever the running part reports
        // isModal, the next part replaces it and gets enter before its first update.
        if (currentSequence == null || currentSequence.isModal()) {
            // Simple garbage collection start here.
            System.gc();
            advanceStep();
            currentSequence.enter(host);
        }
        currentSequence.update();
    }

    /** Paints this canvas. */
    public void paint(final Graphics g) {
        currentSequence.paint(g);
    }

    /** Returns whether this canvas is ready to transition to the next canvas of 
     * the sequence.                                                   
     */
    public boolean isModal() {
        // Both are needed: isComplete only says the last part has been built, not that it has
        // finished playing.
        return isComplete() && currentSequence.isModal();
    }

    /* ------ General helping methods ------ */
    /** Develops this movie. Advances the step counter and instantiates the new
     * current part of the movie.                                         
     */
    protected abstract void advanceStep();

    /** Returns whether the last step has been reached. Note that this does
     * not mean that the sequence is ready to transition, since the current 
     * part of the movie may still be running.
     */
    protected abstract boolean isComplete();

    /** Returns a newly created text list showing one item text. */
    protected TextListAnimation createSingleFrame(final int index) {
        // A list with one item; it keeps the same fade-in, reveal, wait and fade-out.
        return createSequence(new int[] {index});
    }

    /** Returns a newly created sequence, based on the provided item texts. */
    protected TextListAnimation createSequence(final int[] items) {
        // Create a background Image from the current sequence:
        final Image background = Image.createImage(screenWidth(), screenHeight());
        // Must run while currentSequence is still the previous part. Its current frame becomes the
        // still background under the text box, so currentSequence must not be null here.
        currentSequence.paint(background.getGraphics());
        final String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            texts[i] = Strings.getString(items[i]);
        }

        return new TextListAnimation(background, texts, listener);
    }

}
