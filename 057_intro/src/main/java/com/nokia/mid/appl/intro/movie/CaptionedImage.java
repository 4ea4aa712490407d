/*
 * Shows one still image centred at the top of a black screen, with optional caption lines centred
 * vertically, for a fixed number of update ticks. Positions are computed in enter from the host's
 * screen size, so enter must run before paint.
 */
package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.BaseScreen;
import com.nokia.mid.appl.intro.CanvasHost;
import com.nokia.mid.appl.intro.util.ResourceUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CaptionedImage extends BaseScreen {

    /* ------ Class members ------ */
    private static final Font captionFont = Font.getFont(Font.FACE_PROPORTIONAL, 
            Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /* ------ Instance data ------ */
    private final Image image;
    private Image overlayImage;
    private int overlayOffsetX, overlayY;
    private final String[] captionLines;
    private final int frameCount;
    /**
     * Starts at -1 so that the first update after enter yields frame 0.
     */
    private int frame = -1;

    private int centerX;
    private int captionY;

    private int imageCenterX;
    
    /* ------ Instance management ------ */
    /** 
     * Constructor. Splits the caption, if any, into lines.   
     */
    public CaptionedImage(final Image image, final String caption, 
                          final int frames) {
        this.image = image;
        // A null caption leaves captionLines null, which skips the text in paint and counts as
        // zero height in enter.
        this.captionLines = caption == null 
            ? null 
            : ResourceUtils.splitLines(caption);
        this.frameCount = frames;
        frame = -1;
    }

    /* ------ Canvas overriding methods ------ */
    /**  Should activate itself. */
    public void enter(final CanvasHost host) {
        super.enter(host);
        this.centerX = host.screenWidth() / 2;
        final int pixelHeight = captionLines != null 
            ? captionLines.length * captionFont.getHeight() 
            : 0;
        // Centres the caption block: with screen height 208 and three lines of font height 20,
        // pixelHeight is 60 and captionY is 74; paint then starts the text 16px higher, at 58.
        this.captionY = (host.screenHeight() - pixelHeight) / 2;
        this.imageCenterX = host.screenWidth() / 2;
    }

    /** 
     * Updates its animation state.
     */
    public void update() {
        frame++;
    }

    /** Paints this canvas. */
    public void paint(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth(), screenHeight());
        if (image != null) {
            g.drawImage(image, imageCenterX, 0, 
                    Graphics.HCENTER | Graphics.TOP);
        }

        if (overlayImage != null) {
            // Reads the image's width, so an overlay needs a non-null image; x is the centred
            // image's left edge plus overlayOffsetX.
            final int x = (screenWidth() - image.getWidth()) / 2
                    + overlayOffsetX;
            g.drawImage(overlayImage, x, overlayY, Graphics.TOP | Graphics.LEFT);
        }

        if (captionLines != null) {
            // Caption text colour, as 0xRRGGBB.
            g.setColor(0x5AA4);
            g.setFont(captionFont);
            int y = captionY - 16;
            for (int i = 0; i < captionLines.length; i++) {
                g.drawString(captionLines[i], centerX, y, 
                        Graphics.HCENTER | Graphics.TOP);

                y += captionFont.getHeight();
            }
        }
    }

    /** 
     * Returns whether this canvas is ready to transition to the next canvas 
     * of the sequence.                                                   
     */
    public boolean isModal() {
        // Equality test: with frames 2, frame goes 0 then 1, and the part becomes modal after two
        // updates; with frames 0 it is modal before any update.
        return frame == frameCount - 1;
    }

}
