package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Indicator extends Animation
{
    
    /** The glyph width. */
    private static final int GLYPH_SIZE = 46;
    /** The glyph height. */
    private static final int GLYPH_HEIGHT = 31;
    /** The offset between glyphs in the pixel data. */
    private static final int GLYPH_STRIDE = GLYPH_SIZE * (GLYPH_HEIGHT + 1);
    /** The scan length of the glyph data. */
    private static final int GLYPH_WIDTH = GLYPH_SIZE;    
    /** The cursor position. */
    private int cursor;
    /** The index chosen, if any. */
    private int lockedIndex = -1;
    /** The blinking delay. */
    private int blinkPhase;
    /** The graphic to use. */
    private byte[] glyphPixels;
    
    /** Creates a new Indicator. */
    Indicator()
    {
        glyphPixels = Animation.loadFrames("chars", 0);
    }
    
    /**
     * Reacts to user interaction.
     *
     * @param aGameAction game action.
     * @return selected index if any (index + 1), otherwise 0.
     */
    protected final int handleKey(int aGameAction)
    {
        // still selecting
        if (lockedIndex == -1)
        {
            // strategy is to blink the current cursor
            switch (aGameAction)
            {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    // The cursor 0..3 is a 2x2 grid. Bit 0 selects the column and bit 1 the row,
                    // so each XOR flips one axis.
                    cursor ^= 1;
                    // A navigation key sets the phase to 1 so the increment below wraps it to 0,
                    // hiding the new cursor glyph at once. Other keys just toggle the phase
                    // between 0 and 1.
                    blinkPhase = 1;
                    break;
    
                case Canvas.UP:
                case Canvas.DOWN:
                    cursor ^= 2;
                    blinkPhase = 1;
                    break;
        
                case Canvas.FIRE:
                    lockedIndex = cursor;
                    blinkPhase = 1;
                    // This returns before the increment, so the locked count starts from 1.
                    return 0;
                    
                default:
                    break;
            }
    
            blinkPhase++;
            if (blinkPhase == 2)
            {
                blinkPhase = 0;
            }
        }
        else
        {
            // otherwise blinks until selected,
            // and when selection is ok return that index
            if (aGameAction == Canvas.FIRE || (++blinkPhase) == 4)
            {
                return lockedIndex + 1;
            }
        }

        return 0;
    }
    
    /**
     * Draws the indicator glyphs.
     * 
     * @param aGraphics graphics context.
     * @param aDirectGraphics extension graphics context.
     */
    public final void draw(Graphics aGraphics, DirectGraphics aDirectGraphics)
    {
        for (int c = 0; c < 4; c++)
        {
            // Once locked, only that glyph is drawn. While selecting, the cursor glyph is skipped
            // whenever the phase is 0.
            if (lockedIndex == c || (lockedIndex == -1 && (cursor != c || blinkPhase != 0)))
            {
                // Glyphs are placed at x = 1 + column * 48 and y = 1 + row * 32.
                aDirectGraphics.drawPixels(
                    glyphPixels,
                    null,
                    c * GLYPH_STRIDE,
                    GLYPH_WIDTH, 1 + (c % 2) * (GLYPH_WIDTH + 2), 1 + (c / 2) * (GLYPH_HEIGHT + 1),
                    GLYPH_WIDTH, GLYPH_HEIGHT,
                    0, 0xFFFFFFFF);
            }
        }
    }
}
