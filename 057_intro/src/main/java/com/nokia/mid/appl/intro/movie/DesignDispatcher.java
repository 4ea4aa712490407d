/*
 * Plays the design part: a frame animation whose length depends on the device variant, followed by
 * a three-item text list laid over the animation's last frame.
 */
package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.Suspendable;
import com.nokia.mid.appl.intro.util.FeatureSetup;

/** Manages the "Design"-sequence. */
public class DesignDispatcher extends MovieDispatcher 
{
    DesignDispatcher(final Suspendable listener) {
        super(listener);
    }

    /** Advances to the next step of the sequence. */
    protected void advanceStep() {
        Object tmp = null;
        switch (step) {
        case -1:
            step = 1;
            if (FeatureSetup.getInstance().isWimbledon()) {
                // Loads 1.jpg to 19.jpg; the Venus branch loads 1.jpg to 18.jpg.
                currentSequence = new AnimatedSequence("/movie/design/", 1, 19);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/design/", 1, 18);
            }
            listener.setDelay(200);
            break;
        case 1:
            step = 2;
            // Paints the finished animation into the text list's background, so this must follow
            // step 1.
            currentSequence = createSequence(new int[] {32, 33, 34});
            listener.setDelay(40);
            break;
        default:
            System.out.println("DesignDispatcher: Invalid value " + step 
                               + " for step");
        }
    }
    
    /** {@inheritDoc} */
    protected boolean isComplete() {
        // True from step 2 on, so the dispatcher finishes when the text list does.
        return step == 2;
    }

}
