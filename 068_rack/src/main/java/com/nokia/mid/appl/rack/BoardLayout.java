package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class BoardLayout extends Animation
{
    
    /** Space reserved above the board. */
    private static final int HEADER_HEIGHT = 17;
    private static final int MIN_SPAN = 3;
    /** The default side margin. */
    private static final int DEFAULT_SIDE_MARGIN = 9;
    /** Top-most border of the board area. */
    protected int topMargin;
    /** The distance between rows. */
    protected int leftWidth;
    /** The middle row. */
    protected int topRow;
    /** The bottom row. */
    protected int bottomRow;
    /** The left border of the board area. */
    protected int leftColumn;
    /** The middle column. */
    protected int midColumn;
    /** The rightmost border of the board area. */
    protected int rightColumn;
    /** A quarter of the board height. */
    protected int rowStep;
    /** The board height. */
    protected int boardHeight;
    /** Half of the board height. */
    protected int halfHeight;
    /** The full width. */
    protected int boardWidth;
    protected int lookahead;
    
    private int leftSpan;
    private int rightSpan;
    
    /**
     * Constructs a new board layout.
     * 
     * @param aWidth screen width.
     * @param aHeight screen height.
     */
    public BoardLayout(int aWidth, int aHeight)
    {
        int defaultWidth = aWidth - 20;
        int newHeight = aHeight - HEADER_HEIGHT - 1;
        int newOffset = DEFAULT_SIDE_MARGIN;
        boardWidth = aHeight;
        // The board keeps a 10:18 width-to-height ratio. For example, a 208-pixel height leaves
        // 190 rows, giving a width of 1900 / 18 = 105.
        int newWidth = (newHeight * 10) / 18;
        // fit into width
        if (newWidth > defaultWidth)
        {
            newWidth = defaultWidth;
            // The height is recomputed from the clamped width, and the leftover rows go into the
            // side offset. (diff & 1) adds back the odd row, so newHeight + 2 * (diff / 2) still
            // equals the old height. For example, width 80 gives 144, diff 46 and offset 9 + 23 =
            // 32.
            int fitted = (newWidth * 18) / 10;
            int diff = newHeight - fitted; 
            newHeight = fitted + (diff & 1);
            newOffset += diff / 2;
        }
        // For example, 105 becomes 52, which puts topRow at 17 + 52 = 69 and bottomRow at 121.
        newWidth = (newWidth - 1) / 2;
        leftWidth = newWidth;
        topMargin = HEADER_HEIGHT;
        topRow = HEADER_HEIGHT + newWidth;
        bottomRow = topRow + newWidth;
        boardHeight = newHeight;
        halfHeight = (newHeight - 1) / 2;
        leftColumn = newOffset;
        // For a 208-pixel height with offset 9, halfHeight is 94, midColumn is 104 and rightColumn
        // is 198, giving spans of 95 on the left and 94 on the right.
        midColumn = newOffset + halfHeight + 1;
        rightColumn = boardWidth - newOffset - 1;
        rowStep = newHeight / 4;
        leftSpan = midColumn - newOffset;
        rightSpan = rightColumn - midColumn;
        lookahead = MIN_SPAN - 1;
    }
    
    /**
     * Resets the board.
     */    
    protected void reset()
    {
        configure(MIN_SPAN, 1, 1, 1, 0, false);
    }
    
    /**
     * Draws the board area.
     * 
     * @param aGraphics graphics context.
     * @param aDirectGraphics extension graphics context.
     */    
    public final void draw(Graphics aGraphics, DirectGraphics aDirectGraphics)
    {
        int y0 = topMargin;
        int y1 = bottomRow;
        // left half of the rows
        int x0 = leftColumn;
        // Row lines stop 2 pixels short of midColumn and restart 3 pixels past it, leaving the gap
        // that the divider is drawn in.
        int len = midColumn - x0 - 2;
        // drawRect with height 0 draws a single line len + 1 pixels long.
        aGraphics.drawRect(x0, y0, len, 0);
        aGraphics.drawRect(x0, topRow, len, 0);
        aGraphics.drawRect(x0, y1, len, 0);
        // right half of the rows
        len = rightColumn - midColumn - 4;
        x0 = midColumn + 3;
        aGraphics.drawRect(x0, y0, len, 0);
        aGraphics.drawRect(x0, topRow, len, 0);
        aGraphics.drawRect(x0, y1, len, 0);
        len = y1 - y0;
        // sides
        aGraphics.drawRect(leftColumn, y0, 0, len);
        aGraphics.drawRect(rightColumn, y0, 0, len);
        // middle divider
        int armY = y0 - 1;
        len += 2;
        x0 -= 4;
        int armEnd;
        // Frame 1 draws one outline 4 pixels wide. Other frames draw its two edges separately, the
        // right edge a pixel longer at each end, and stretch the second dotted line.
        if (currentFrame == 1)
        {
            aGraphics.drawRect(x0, armY, 3, len);
            armEnd = y1 + 2;
        }
        else
        {
            aGraphics.drawRect(x0, armY, 0, len);
            aGraphics.drawRect(x0 + 3, armY - 1, 0, len + 2);
            armEnd = y1 + 2;
            y0 -= 2;
            y1 += 4;
        }
        // dotted lines
        x0++;
        // Dots fall on every second pixel in the two columns inside the divider.
        while (armY < armEnd)
        {
            aGraphics.drawLine(x0, armY, x0, armY);
            armY += 2;
        }
        x0++;
        while (y0 < y1)
        {
            aGraphics.drawLine(x0, y0, x0, y0);
            y0 += 2;
        }
        
        // header
        aGraphics.drawRect(0, 0, boardWidth - 1, 11);
        aGraphics.drawLine(0, 9, boardWidth - 1, 9);     
    }
    
    /**
     * Finds out the current zone.
     * 
     * @param aHorizontalPosition the horizontal position.
     * @param aDirection the current moving direction.
     * @return the current zone: 0 for the target window,
     *      1 elsewhere, 2 near the start.
     */    
    protected final int zoneOf(int aHorizontalPosition, int aDirection)
    {
        // The target window is 9 pixels wide, inclusive at both ends. For example, a span of 94
        // and a halfHeight of 94 give 46..54. Zone 2 is tested first, so positions up to
        // halfHeight / 3 (31 here) return 2 even where they overlap the window.
        int x0 = spanFor(-aDirection) - halfHeight / 2 - 1;
        int x1 = x0 + 8;
        if (aHorizontalPosition <= halfHeight / 3)
        {
            return 2;
        }
        else if (x0 <= aHorizontalPosition && aHorizontalPosition <= x1)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }
    
    /**
     * Finds out the current span (width of side).
     * 
     * @param aSpinHint a value whose sign selects the side.
     * @return the right span for negative values, else the left span.
     */
    protected final int spanFor(int aSpinHint)
    {
        // A hint of zero selects the left span.
        return (aSpinHint < 0) ? rightSpan : leftSpan;
    }
}
