package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.BaseScreen;
import com.nokia.mid.appl.intro.CanvasHost;
import com.nokia.mid.appl.intro.util.ResourceUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays numbered JPEG frames, one per update, centred at the top of a black screen.
 */
public class AnimatedSequence extends BaseScreen {

    /* ------ Instance data ------ */
    private final String framePaths[];
    /**
     * -1 so the first update shows frame 0. A paint before any update only logs the range error.
     */
    private int frameIndex = -1;

    /** Image put below the animation. */
    private Image backgroundImage; 
    private int offsetX, offsetY;
    private int frameX, frameY;
    private Image overlayImage;

    /* ------ Instance management ------ */
    /** 
     * Constructor. Builds the paths of all frames; pathSpec is the path 
     * prefix of the frames; serial is the number of the first frame, which 
     * is increased by one for each following frame; numFrames is the number 
     * of frames of the animation.
     */
    public AnimatedSequence(final String pathSpec, final int serial,
                            final int numFrames) {
        this.framePaths = new String[numFrames];
        for (int i = 0; i < numFrames; i++) {
            // ("/movie/radio/", 71, 2) gives /movie/radio/71.jpg and /movie/radio/72.jpg.
            final String index = String.valueOf(serial + i);
            final String path = pathSpec + index + ".jpg";
            framePaths[i] = path;
        }
    }

    /** 
     * Adds an image to be shown over the animation.    
     */
    public void setOverlay(final Image overlay) {
        this.overlayImage = overlay;
    }

    /* ------ Canvas overriding methods ------ */
    /** 
     * Should activate itself. 
     */
    public void enter(final CanvasHost host) {
        super.enter(host);
        if (backgroundImage != null) {
            frameX = (host.screenWidth() - backgroundImage.getWidth()) / 2
            + offsetX;
            frameY = offsetY;
        }
    }

    /** 
     * Updates its animation state.
     */
    public void update() {
        frameIndex++;
    }

    /** 
     * Paints this canvas. 
     */
    public void paint(final Graphics g) {
        // Outside 0 to length - 1, nothing is drawn for this paint.
        if (frameIndex < 0 || frameIndex >= framePaths.length) {
            System.out.println("AnimatedSequence: " 
                               + "ERROR: Index " + frameIndex
                               + " is out of range.");
            return;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth(), screenHeight());

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, screenWidth() / 2, 0, Graphics.HCENTER 
                    | Graphics.TOP);
            // Each frame is loaded by its path when painted; only the paths are built up front.
            g.drawImage(ResourceUtils.loadImage(framePaths[frameIndex]), 
                        frameX, frameY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ResourceUtils.loadImage(framePaths[frameIndex]),
                    screenWidth() / 2, 0, Graphics.HCENTER 
                    | Graphics.TOP);
        }

        if (overlayImage != null) {
            // The overlay is drawn at frameX and frameY, which stay 0 unless a background image
            // set them in enter.
            g.drawImage(overlayImage, frameX, frameY, 
                    Graphics.TOP | Graphics.LEFT);
        }
       
    }

    /** 
     * Returns whether this canvas is ready to transition to the next canvas  
     * of the sequence. 
     */
    public boolean isModal() {
        // True from the last frame on; 2 frames means modal after the second update. The
        // dispatcher checks this before updating again, so the index does not run past the end.
        return frameIndex >= framePaths.length - 1;
    }

}
