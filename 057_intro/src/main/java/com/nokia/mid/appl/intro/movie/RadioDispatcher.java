/*
 * Plays the radio part in seven steps driven by MovieDispatcher.update. It runs frame animations
 * whose file numbers continue from one step to the next, two of them single frames with an
 * overlay, then a text list, a longer animation and a second text list. Each text list paints the
 * preceding part as its backdrop.
 */
package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.Suspendable;
import com.nokia.mid.appl.intro.util.FeatureSetup;
import com.nokia.mid.appl.intro.util.ResourceUtils;

/** Manages the "Radio"-sequence. */
public class RadioDispatcher extends MovieDispatcher 
{
    RadioDispatcher(final Suspendable listener) {
        super(listener);
    }

    /** Advances to the next step of the sequence. */
    protected void advanceStep() {
        Object tmp = null;
        switch (step) {
        case -1:
            step = 1;
            if (FeatureSetup.getInstance().isWimbledon()) {
                // Across steps 1 to 6, Wimbledon loads 71.jpg to 95.jpg and Venus loads 67.jpg to
                // 91.jpg, with the same frame count per step.
                currentSequence = new AnimatedSequence("/movie/radio/", 71, 2);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 67, 2);
            }
            listener.setDelay(200);
            break;
        case 1:
            // This step and the next two set no delay, so the 200 from the first step stays in
            // force.
            step = 2;
            if (FeatureSetup.getInstance().isWimbledon()) {
                // A one-frame AnimatedSequence is modal after its first update, so this step and
                // the next each last a single tick.
                currentSequence = new AnimatedSequence("/movie/radio/", 73, 1);

            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 69, 1);
            }

            ((AnimatedSequence) currentSequence).setOverlay
                (ResourceUtils.loadImage("/movie/radio/1_sd.png"));
            break;
        case 2:
            step = 3; 
            if (FeatureSetup.getInstance().isWimbledon()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 74, 1);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 70, 1);
            }
   

            ((AnimatedSequence) currentSequence).setOverlay
                (ResourceUtils.loadImage("/movie/radio/1_sd.png"));
            break;
        case 3:
            step = 4;
            if (FeatureSetup.getInstance().isWimbledon()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 75, 7); 
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 71, 7); 
            }
 
            ((AnimatedSequence) currentSequence).setOverlay
                (ResourceUtils.loadImage("/movie/radio/3_sd.png"));
            break;
        case 4:
            step = 5;
            currentSequence = createSequence(new int[] {39, 40});
            listener.setDelay(40);
            break;
        case 5:
            step = 6;
            if (FeatureSetup.getInstance().isWimbledon()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 82, 14);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/radio/", 78, 14);
            }
            // Restores 200 after the text list, which leaves the delay at 40 when it finishes.
            listener.setDelay(200);
            break;
        case 6:
            step = 7;
            currentSequence = createSequence(new int[] {41, 42});
            listener.setDelay(40);
            break;
        default:
            System.out.println("RadioDispatcher: Invalid value " + step 
                               + " for step");
        }

    }
    
    /** {@inheritDoc} */
    protected boolean isComplete() {
        // True once the second text list is created; the dispatcher ends when that list finishes.
        return step == 7;
    }

}
