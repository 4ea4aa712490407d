/*
 * Plays the camera part of the movie as a chain of steps driven by MovieDispatcher.update, which
 * calls advanceStep whenever the current part reports isModal, then enters and updates the new
 * part. Animation steps pick a frame range by device variant. Text-list steps paint the previous
 * part as their backdrop, so they must follow a part that has already been shown. The chain ends
 * with the logo fading in, animating, holding still and fading out.
 */
package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.Suspendable;
import com.nokia.mid.appl.intro.util.FeatureSetup;
import com.nokia.mid.appl.intro.util.ResourceUtils;

/** Manages the "Camera"-sequence. */
public class CameraDispatcher extends MovieDispatcher 
{
    CameraDispatcher(final Suspendable listener) {
        super(listener);
    }

    /** 
     * Advances to the next step of the sequence. The sequence ends with the
     * logo fading in, animating, standing still and fading out.
     */
    protected void advanceStep() {
        Object tmp = null;
        switch (step) {
        case -1:
            step = 1;
            if (FeatureSetup.getInstance().isWimbledon()) {
                // Loads 96.jpg to 111.jpg, and the Venus branch loads 92.jpg to 102.jpg; step 3
                // continues each numbering from the next file.
                currentSequence = new AnimatedSequence("/movie/camera/", 96, 16);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/camera/", 92, 11);
            }
            listener.setDelay(200);
            break;
        case 1:
            step = 2;
            currentSequence = createSequence(new int[] {43, 44});
            listener.setDelay(40);
            break;
        case 2:
            step = 3;
            if (FeatureSetup.getInstance().isWimbledon()) {
                currentSequence = new AnimatedSequence("/movie/camera/", 112, 14);
            } else if (FeatureSetup.getInstance().isVenus()) {
                currentSequence = new AnimatedSequence("/movie/camera/", 103, 11);
            }
            listener.setDelay(200);
            break;
        case 3:
            step = 4;
            currentSequence = createSingleFrame(45);
            listener.setDelay(40);
            break;
        case 4:
            step = 5;
            // Direction 1 fades in over 10 frames. Steps 6 and 7 reuse 1012.jpg, the last frame of
            // the 1001-to-1012 logo animation, so the still and the fade-out match where the
            // animation stops.
            currentSequence = new FadeInImage (ResourceUtils.loadImage
                                               ("/movie/logo/1000.jpg"), 10,1);
            listener.setDelay(150);
            break;
        case 5:
            step = 6;
            currentSequence = new AnimatedSequence("/movie/logo/", 1001, 12);
            listener.setDelay(200);
            break;
        case 6:
            step = 7;
            currentSequence = new CaptionedImage
                    (ResourceUtils.loadImage("/movie/logo/1012.jpg"), null, 2);
            // Holds the still logo for two updates at this long delay.
            listener.setDelay(1500);
            break;
        case 7:
            step = 8;
            currentSequence = new FadeInImage (ResourceUtils.loadImage
                                               ("/movie/logo/1012.jpg"), 10,-1);
            listener.setDelay(150);
            break;
        default:
            System.out.println("CameraDispatcher: Invalid value "
                               + step + " for step");
        }
    }
    
    /** {@inheritDoc} */
    protected boolean isComplete() {
        // The dispatcher becomes modal only once this is true and the fade-out has counted down to
        // frame 0.
        return step == 8;
    }

}
