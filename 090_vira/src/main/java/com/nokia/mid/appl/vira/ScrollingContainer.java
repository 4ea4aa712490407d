/*
 * Paints a list of TextBlock items inside a fixed box and scrolls them when they do not fit.
 * computeMode chooses the scroll mode, getScrollStep turns that mode into a one-pixel step per
 * scroll call, and paintWithCallback translates the Graphics by the current offset and draws
 * through paintItems. The offset is shared between scroll and the painting code under the static
 * EMPTY_INTS lock. When the content scrolls past its limit, the offset is reset and the
 * Refreshable callback is notified. The summed item height is cached in cachedSize, which is
 * cleared whenever the items change.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <code>Element</code> implementation that can contain one or many
 * <code>TextBlock</code> objects. Allows the renderer to automatically
 * scroll large content in horizontal/vertical format depending on whether
 * one or more <code>TextBlock</code> objects are present.
 *
 */
public class ScrollingContainer extends Element {

    /**
     * Characters that collapseWhitespace treats as whitespace; every other character, including
     * other Unicode spaces, is kept.
     */
    public static final char[] WHITESPACE = {
        ' ',
        '\t',
        '\n',
        '\r'
    };
    /**
     * Current scroll displacement in pixels; scroll, getOffset and paintItems change or read it
     * under the EMPTY_INTS lock.
     */
    private IntPair offset = null;
    /**
     * Refreshable from the last paintWithCallback call; when it is null, scroll limits, the second
     * buffer pass and refresh notifications are all skipped.
     */
    private Refreshable callback;
    /** Scroll mode: 0 none, 1 horizontal, 2 vertical; negative until computed. */
    private int mode = -1;
    /**
     * Sum of item heights from getTotalSize, or -1 when it must be measured again; it is measured
     * at the first width given and reused until the items change.
     */
    private int cachedSize = -1;
    /**
     * The large starting limits let scroll advance before paintItems sets the real limit.
     */
    private int limitX = 999999;
    private int limitY = 999999;
    private Vector items = null;
    /**
     * Serves only as a static lock object around offset, so every instance shares the same lock.
     */
    private static final int[] EMPTY_INTS = new int[0];

    public ScrollingContainer() {
        items = new Vector();
        offset = new IntPair(0 /*X*/, 0 /*Y*/);
    }

    /**
     * Add a new text block to the container.
     * @param item To be added
     */
    public void addItem(TextBlock item) {
        items.addElement(item);
        // Clears the cached height so the next getTotalSize measures all items again.
        cachedSize = -1;
    }

    /**
     * Set the mode for the text block.
     * @param x coordinate (width).
     * @param y coordinate (height).
     * @return <code>false</code> if no scrolling is needed
     */
    public boolean handleTouch(int x, int y) {
        // The mode is computed only on the first call and then reused until paintWithCallback
        // computes it again.
        if (mode < 0) {
            this.mode = this.computeMode(x, y);
        }
        if (this.mode == 0) {
            return false;
        }
        return true;
    }

    private IntPair getScrollStep() {
        final IntPair step;
        if (this.mode == 1) {
            // Horizontal mode moves right (+1) for a single one-line block and left (-1)
            // otherwise; vertical mode moves up by one pixel per step.
            if (items.size() == 1 && ((TextBlock) items.elementAt(0)).getLineCount() == 1) {
                step = new IntPair(1, 0);
            } else {
                step = new IntPair(-1, 0);

            }
        } else if (this.mode == 2) {
            step = new IntPair(0, -1);
        } else {
            step = new IntPair(0, 0);
        }
        return step;
    }

    /**
     * Scroll items within the container based on the running mode.
     * Scroll direction is automatically detected from the running mode.
     */
    public void scroll() {
        IntPair step = this.getScrollStep();

        // Each axis advances only while its absolute offset is below its limit, so the offset
        // stops at the limit until paintItems resets it; with limitY 120 and step -1, Y runs 0,
        // -1, ... down to -120 and then stops.
        synchronized (ScrollingContainer.EMPTY_INTS) {
            if (Math.abs(this.offset.getX()) < this.limitX) {
                this.offset.setX(step.getX() + this.offset.getX());
            }
            if (Math.abs(this.offset.getY()) < this.limitY) {
                this.offset.setY(step.getY() + this.offset.getY());
            }
        }
    }

    public void paint(int startPosX, int startPosY, int bounds_width, int bounds_height, Graphics g) {
        this.paintWithCallback(startPosX, startPosY, bounds_width, bounds_height, g, null /*callback*/);
    }

    public void paintWithCallback(int xPos, int yPos, int width, int height, Graphics g, Refreshable callback) {
        int drawnHeight = 0;
        int refreshNeeded = 0;

        this.callback = callback;

        // Fills cachedSize before it is compared with the offset below.
        this.getTotalSize(width);

        // Without a callback the offset is zero, so plain paint always draws the content
        // unscrolled.
        IntPair currentOffset = this.getOffset(this.callback);
        g.translate(currentOffset.getX(), currentOffset.getY());

        // Recomputed on every paint, replacing any mode cached by handleTouch.
        this.mode = this.computeMode(width, height);

        // Once the offset has scrolled past the whole content, the first copy is skipped and
        // drawnHeight is set to where that copy would end.
        if (Math.abs(currentOffset.getY()) < this.cachedSize) {
            // Draw all elements of the first view.
            drawnHeight = this.paintItems(this.items, xPos, yPos, width, height, g, currentOffset);
        } else {
            drawnHeight = yPos + this.cachedSize;
        }

        // A second copy is needed once no more than two thirds of the box height of content
        // remains; height 90, cachedSize 200 and offset Y -150 give 50 <= 60.
        if (((this.cachedSize - Math.abs(currentOffset.getY())) <= (this.oneThird(height) * 2))) {
            refreshNeeded = 1;
        }

        if (this.mode == 2 && this.callback != null && (refreshNeeded != 0)) {
            //Draw  buffer for second view.
            int bufferLocation = drawnHeight + this.oneThird(height);
            this.paintItems(this.items, xPos, bufferLocation, width, height, g, currentOffset);
        }
        // Undoes the translation so later drawing on the same Graphics is not shifted.
        g.translate(-1 * currentOffset.getX(), -1 * currentOffset.getY());
    }

    private int oneThird(int first) {

        return first / 3;
    }

    /**
     * Paint TBs at the correct position
     * @param itemv TextBlocks <code>Vector</code> of TBs to paint
     */
    private int paintItems(Vector itemv, int xPos, int yPos, int TBwidth, int TBheight, Graphics g, IntPair currentOffset) {
        int remaining = 0;
        int lines = 0;
        int TBYPos = yPos;
        int TBHeight = TBheight;
        int TBXPos = xPos;
        int TBwrapwidth = 0;
        int TBWidth = TBwidth;
        // Each block's drawn height moves the Y position down and shrinks the remaining height, so
        // blocks stack from top to bottom.
        final int maxCount = itemv.size();

        for (int c = 0; c < maxCount; c++) {
            IntPair currentScrollStep = this.getScrollStep();
            remaining = maxCount - c;
            TextBlock textBlock = (TextBlock) itemv.elementAt(c);
            int lineIndex = -1;
            boolean hasCallback = false;
            if (this.callback != null) {
                hasCallback = true;
            }

            textBlock.setMode(this.mode);
            int drawn = 0;

            if (this.mode == 1 && hasCallback) {
                // Rightward scroll: a left-aligned block's start X shifts by the gap between its
                // text extent and the box width; the primary copy is drawn while the offset is
                // within that gap plus the width, and a trailing copy one third of the width to
                // its left once the offset passes a third of the width.
                if (currentScrollStep.signum() == 1) {
                    TBwrapwidth = textBlock.getTextHeight();
                    int extraWidth = 0;
                    if (TBwrapwidth < TBwidth) {
                        extraWidth = TBWidth - TBwrapwidth;
                        if (textBlock.isLeftAligned()) {
                            TBXPos = TBXPos + extraWidth;
                        }
                        extraWidth += TBWidth;
                    } else {
                        extraWidth = TBwrapwidth - TBWidth;
                        if (textBlock.isLeftAligned()) {
                            TBXPos = TBXPos - extraWidth;
                        }
                        extraWidth += TBWidth;
                    }
                    if (Math.abs(this.offset.getX()) < extraWidth) {
                        drawn = textBlock.draw(TBXPos, TBYPos, TBWidth, TBHeight, g, remaining, hasCallback, currentOffset);
                    }
                    //paint secondary textblock
                    final int secondaryXPos = TBXPos - textBlock.getTextHeight() - (TBWidth / 3);

                    if (Math.abs(this.offset.getX()) > (TBWidth / 3)) {
                        drawn = textBlock.draw(secondaryXPos, TBYPos, TBWidth, TBHeight, g, remaining, hasCallback, currentOffset);
                    }
                } else if (currentScrollStep.signum() == -1) {
                    // Leftward scroll: right-aligned blocks shift by the text extent minus the box
                    // width; the primary copy is drawn while its right end is past the offset, and
                    // a following copy starts one third of the width after its end.
                    if (textBlock.isLeftAligned() == false) {
                        TBXPos = TBXPos - TBWidth + textBlock.getTextHeight();
                    }
                    if ((TBXPos + textBlock.getTextHeight() > Math.abs(this.offset.getX()))) {
                        drawn = textBlock.draw(TBXPos, TBYPos, TBWidth, TBHeight, g, remaining, hasCallback, currentOffset);
                    }
                    //paint secondary textblock
                    int secondaryXPos = TBXPos + textBlock.getTextHeight() + (TBWidth / 3);
                    if (Math.abs(this.offset.getX()) > (TBWidth / 3)) {
                        drawn = textBlock.draw(secondaryXPos, TBYPos, TBWidth, TBHeight, g, remaining, hasCallback, currentOffset);
                    }
                }
            } else {
                drawn = textBlock.draw(TBXPos, TBYPos, TBWidth, TBHeight, g, remaining, hasCallback, currentOffset);
            }

            if (this.mode == 1 && hasCallback) {
                // The horizontal limit is the block's scaleToThird start plus its text extent;
                // reaching it resets the offset and asks the callback to refresh.
                int startPosition = textBlock.scaleToThird(TBWidth);
                this.limitX = startPosition + textBlock.getTextHeight();
                if (Math.abs(currentOffset.getX()) >= this.limitX) {
                    synchronized (ScrollingContainer.EMPTY_INTS) {
                        this.offset.reset();
                    }
                    this.callback.onRefresh();
                }

            } else if (this.mode == 2 && hasCallback) {
                // The vertical limit is the total content height plus a third of the box height;
                // for content 200 and height 90 this gives 230.
                this.limitY = this.getTotalSize(TBWidth) + this.oneThird(TBheight);
                if (Math.abs(currentOffset.getY()) >= this.limitY) {
                    synchronized (ScrollingContainer.EMPTY_INTS) {
                        this.offset.reset();
                    }
                    this.callback.onRefresh();
                }
            }
            // Without a callback, a negative drawn height stops the remaining blocks; with a
            // callback, every block is still painted.
            if (drawn < 0 && hasCallback == false) {
                break;
            }

            TBYPos += drawn;
            TBHeight -= drawn;
        }
        // Returns the Y just past the last block painted, which paintWithCallback uses to place
        // the second copy.
        return TBYPos;
    }

    public int computeMode(final int width, final int height) {
        int runMode = 0;
        // A single block picks its own mode if it fits and gets 0 otherwise; several blocks scroll
        // vertically only when their total height exceeds the box; an empty container gets 0.
        if (this.items.size() == 1) {
            TextBlock firstItem = (TextBlock) this.items.firstElement();
            if (firstItem.fits(width, height)) {
                runMode = firstItem.chooseMode(width, height);
                ((TextBlock) this.items.elementAt(0)).setMode(runMode);
            } else {
                runMode = 0;
                ((TextBlock) this.items.elementAt(0)).setMode(runMode);
            }
        } else if (items.size() > 1) {
            if (this.getTotalSize(width) > height) {
                runMode = 2;
            }
        } else {
            runMode = 0;
        }
        return runMode;
    }

    private int getTotalSize(int width) {
        int TBHeight = 0;

        // Height is measured only after the cache has been cleared; while cachedSize is
        // non-negative, the width argument has no effect.
        if (this.cachedSize < 0) {
            this.cachedSize = 0;
            for (int i = 0; i < this.items.size(); i++) {
                TBHeight = ((TextBlock) this.items.elementAt(i)).measureHeight(width, false);
                this.cachedSize += TBHeight;
            }
            return this.cachedSize;
        } else {
            return this.cachedSize;
        }
    }

    /**
     * Get the current starting drawing offset to be used in refresh
     * operations.
     *
     * @param callback to be used - if null a zero offset is returned
     * @return an offset <code>IntPair</code> object
     */
    private IntPair getOffset(Refreshable callback) {
        if (callback == null) {
            return new IntPair(0, 0);
        } else {
            // The new IntPair is built under the lock, so its X and Y come from the same point
            // between scroll steps.
            synchronized (ScrollingContainer.EMPTY_INTS) {
                return new IntPair(this.offset);
            }
        }
    }

    /**
     * Collapse runs of whitespace into single spaces, dropping leading whitespace.
     *
     * @param s input <code>String</code>
     * @return collapsed <code>String</code>
     */
    public static String collapseWhitespace(String s) {
        int i;
        StringBuffer buffer = null;
        boolean previousSpace = false;
        boolean spaceFound = false;

        // Null or empty input gives null rather than an empty string, and so does input made only
        // of whitespace.
        if (s == null || s.length() == 0) {
            return null;
        }

        for (i = 0; i < s.length(); i++) {
            spaceFound = false;
            for (int j = 0; j < ScrollingContainer.WHITESPACE.length; j++) {
                if (s.charAt(i) == ScrollingContainer.WHITESPACE[j]) {
                    if (previousSpace == false) {
                        // No space is appended before the first non-space, which drops leading
                        // whitespace; trailing whitespace leaves one space, so "  a \t b " becomes
                        // "a b ".
                        if (buffer != null) {
                            buffer.append(" ");
                        }
                        previousSpace = true;
                    }
                    spaceFound = true;
                    break;
                }
            }
            if (spaceFound == false) {
                if (buffer == null) {
                    buffer = new StringBuffer();
                }
                buffer.append(s.charAt(i));
                previousSpace = false;
            }
        }
        if (buffer == null) {
            return null;
        } else {
            return buffer.toString();
        }
    }

    public void setRenderContext(ThemeRegistry rc) {
        for (int i = 0; i < this.items.size(); i++) {
            TextBlock currentItem = (TextBlock) this.items.elementAt(i);
            currentItem.applyStyle(rc);
        }
    }

    /**
     * Get the text of all items in this container.
     *
     * @return concatenated <code>String</code> of all text blocks in the Content.
     */
    public String getText() {
        StringBuffer s = new StringBuffer();
        this.items.trimToSize();

        for (int i = 0; i < this.items.size(); i++) {
            s.append(((TextBlock) this.items.elementAt(i)).getText());
        }
        // An empty container gives null, not an empty string.
        if (this.items.size() > 0) {
            return s.toString();
        }
        return null;
    }

    public void setContent(String value, String style) {
        this.items.removeAllElements();
        // Replaces all blocks with one block holding the given text and style, and clears the
        // cached height.
        this.cachedSize = -1;
        this.addItem(new TextBlock(value, 0, style));
        this.items.trimToSize();
    }

    public void resetOffset(boolean soft) {
        // The soft flag has no effect; both coordinates return to zero.
        this.offset.reset();
    }
}
