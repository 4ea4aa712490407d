/*
 * Plays the speed part: animations and stills chosen by device variant, each followed by a text
 * list that paints the preceding part as its backdrop. Frame numbers run on from one animation to
 * the next. The still after the second animation reuses that animation's final frame.
 */
package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.Suspendable;
import com.nokia.mid.appl.intro.util.FeatureSetup;
import com.nokia.mid.appl.intro.util.ResourceUtils;

/** Manages the "Speed"-sequence. */
public class SpeedDispatcher extends MovieDispatcher 
{
    SpeedDispatcher(final Suspendable listener) {
        super(listener);
    }

    /** Advances to the next step of the sequence. */
    protected void advanceStep() {
        Object tmp = null;
        switch (step) {
        case -1:
            step = 1;
            if (FeatureSetup.getInstance().isWimbledon()) {
                // Wimbledon loads 20.jpg to 34.jpg here and 35.jpg to 40.jpg in step 3; Venus
                // loads 20.jpg to 33.jpg, then 34.jpg to 37.jpg.
                currentSequence = new AnimatedSequence("/movie/speed/", 20, 15);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/speed/", 20, 14);
            }
            listener.setDelay(200);
            break;
        case 1:
            step = 2;
            currentSequence = createSequence(new int[] {35, 36});
            listener.setDelay(40);
            break;
        case 2:
            step = 3;
            if (FeatureSetup.getInstance().isWimbledon()) {
                currentSequence = new AnimatedSequence("/movie/speed/", 35, 6);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/speed/", 34, 4);
            }
            // Slower than the 200 used for the other animations of this part.
            listener.setDelay(250);
            break;
        case 3:
            step = 4;
            if (FeatureSetup.getInstance().isWimbledon()) {
                // Static image:
                currentSequence = new CaptionedImage(ResourceUtils.loadImage("/movie/speed/40.jpg"), 
                        null, 2);
            } else if (FeatureSetup.getInstance().isVenus()) {
                // Static image:
                currentSequence = new CaptionedImage(ResourceUtils.loadImage("/movie/speed/37.jpg"), 
                        null, 2);
            }
            // With frameCount 2, the still stays for two updates at this delay before the next
            // text appears.
            listener.setDelay(500);
            break;
        case 4:
            step = 5;
            // A single item, text 37, laid over the still.
            currentSequence = createSingleFrame(37);
            listener.setDelay(40);
            break;
        case 5:
            step = 6;
            if (FeatureSetup.getInstance().isWimbledon()) {
                // Wimbledon loads 41.jpg to 70.jpg; the Venus branch loads 38.jpg to 66.jpg.
                currentSequence = new AnimatedSequence("/movie/speed/", 41, 30);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/speed/", 38, 29);
            }
            listener.setDelay(200);
            break;
        case 6:
            step = 7;
            currentSequence = createSingleFrame(38);
            listener.setDelay(40);
            break;
        default:
            System.out.println("SpeedDispatcher: Invalid value " + step 
                               + " for step");
        }
    }
    
    /** {@inheritDoc} */
    protected boolean isComplete() {
        // True once the final single-item text list is created; the dispatcher ends when that list
        // finishes.
        return step == 7;
    }

}
