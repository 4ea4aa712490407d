/*
 * Paints a list of TextBlock items into a region and scrolls it, with the offset kept in a
 * VersionNumber whose major part is horizontal and minor part vertical. draw stores the refresher,
 * works out the total item height, copies the offset under the static lock, translates the
 * Graphics by it, picks the scroll direction with checkDirection, and paints the items through
 * paintRange. For vertical scrolling, a second copy follows the first after a gap. advanceScroll,
 * called from elsewhere, moves the shared offset by one unit per call in the direction
 * computeDelta gives. When paintRange sees the offset pass its limit, it resets the offset and
 * calls the refresher, so the scroll loops. Without a refresher the offset is treated as zero and
 * nothing scrolls.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableList extends Renderable2 {

    /**
     * The characters normalizeSpaces treats as whitespace.
     */
    public static final char[] WHITESPACE  = new char[] { ' ', '\t', '\n', '\r' };

    /**
     * Shared between advanceScroll and draw, and changed only under lock, except in resetScroll.
     */
    private VersionNumber      offset      = null;
    private Refreshable        listener;
    // 1: horizontal scrolling, 2: vertical scrolling, 0: none
    private int                dragState   = -1;
    /**
     * Cached sum of the item heights; -1 makes totalLength recompute it. addItem and setText reset
     * it.
     */
    private int                totalSize   = -1;
    /**
     * Bounds on the magnitude of each offset axis. The large starting values let scrolling run
     * until paintRange sets the real limits.
     */
    private int                limitA      = 999999;
    private int                limitB      = 999999;
    private Vector             items       = null;
    /**
     * Static, so all instances share one monitor.
     */
    private static final int[] lock        = new int[0];

    public ScrollableList() {
        this.items = new Vector();
        this.offset = new VersionNumber(0, 0);
    }

    public final void addItem(TextBlock item) {
        this.items.addElement(item);
        this.totalSize = -1;
    }

    public final boolean handleTouch(int x, int y) {
        // The direction is fixed by the first touch; the result is true when that touch starts a
        // scroll.
        if (this.dragState < 0) {
            this.dragState = checkDirection(x, y);
        }
        return this.dragState != 0;
    }

    private VersionNumber computeDelta() {
        VersionNumber delta;
        if (this.dragState == 1) {
            // Horizontal moves +1 for a single item with direction 1 and -1 otherwise; vertical
            // always moves up by one, and any other state does not move.
            if (this.items.size() == 1 && ((TextBlock) this.items.elementAt(0)).getDirection() == 1) {
                delta = new VersionNumber(1, 0);
            } else {
                delta = new VersionNumber(-1, 0);
            }
        } else if (this.dragState == 2) {
            delta = new VersionNumber(0, -1);
        } else {
            delta = new VersionNumber(0, 0);
        }
        return delta;
    }

    public final void advanceScroll() {
        final VersionNumber delta = computeDelta();
        synchronized (lock) {
            // An axis stops advancing once its magnitude reaches the limit, until paintRange
            // resets the offset.
            if (Math.abs(this.offset.getMajor()) < this.limitA) {
                this.offset.setMajor(delta.getMajor() + this.offset.getMajor());
            }
            if (Math.abs(this.offset.getMinor()) < this.limitB) {
                this.offset.setMinor(delta.getMinor() + this.offset.getMinor());
            }
        }
    }

    public final void paint(int x, int y, int w, int h, Graphics g) {
        draw(x, y, w, h, g, null);
    }

    /**
     * Returns a third of n, rounded toward zero; for example, 100 gives 33.
     */
    private static int halfOf(int n) {
        return n / 3;
    }

    private int paintRange(Vector aList, int x, int areaY, int w, int h, Graphics g, VersionNumber off) {
        final int max = 0;
        int remainingHeight = h;
        int startY = areaY;
        int x2 = x;
        int listSize = aList.size();
        for (int i = max; i < listSize; i++) {
            VersionNumber computeDelta = computeDelta();
            final int linesLeft = listSize - i;
            final TextBlock block = (TextBlock) aList.elementAt(i);
            // Scrolling layout applies only while drawing with a refresher; otherwise each block
            // is drawn once at x2.
            final boolean isActive = this.listener != null;
            block.setMode(this.dragState);
            int drawnHeight = 0;
            if (this.dragState == 1 && isActive) {
                // For a block narrower than the area, a centered block is shifted right by w minus
                // blkW, and the block is drawn while the offset is below 2w minus blkW. For
                // example, with w 100 and blkW 60 the shift is 40 and the bound is 140. A wider
                // block is shifted left and drawn while the offset is below blkW. A second copy,
                // one block width plus w/3 to the left, is drawn once the offset passes w/3.
                if (computeDelta.signum() == 1) {
                    int blkW = block.getWidth();
                    int mvX = 0;
                    int mvY = 0;
                    int mvZ = 0;
                    if (blkW < w) {
                        if (block.isCentered()) {
                            x2 = x2 + (w - blkW);
                        }
                        mvX = w;
                        mvY = w;
                        mvZ = blkW;
                    } else {
                        if (block.isCentered()) {
                            x2 = x2 - (blkW - w);
                        }
                        mvX = w;
                        mvY = blkW;
                        mvZ = w;
                    }
                    if (Math.abs(this.offset.getMajor()) < mvX + (mvY - mvZ)) {
                        drawnHeight = block.draw(x2, startY, w, remainingHeight, g, linesLeft, isActive, off);
                    }
                    final int wrapX = x2 - block.getWidth() - (w / 3);
                    if (Math.abs(this.offset.getMajor()) > w / 3) {
                        drawnHeight = block.draw(wrapX, startY, w, remainingHeight, g, linesLeft, isActive, off);
                    }
                } else if (computeDelta.signum() == -1) {
                    // A block that is not centered is shifted right by blkW minus w; for example,
                    // w 100 and blkW 160 give a shift of 60. The copy trails by the block width
                    // plus w/3 and appears once the offset passes w/3.
                    if (!block.isCentered()) {
                        x2 = x2 + (block.getWidth() - w);
                    }
                    if (x2 + block.getWidth() > Math.abs(this.offset.getMajor())) {
                        drawnHeight = block.draw(x2, startY, w, remainingHeight, g, linesLeft, isActive, off);
                    }
                    final int wrapX = x2 + block.getWidth() + (w / 3);
                    if (Math.abs(this.offset.getMajor()) > w / 3) {
                        drawnHeight = block.draw(wrapX, startY, w, remainingHeight, g, linesLeft, isActive, off);
                    }
                }
            } else {
                drawnHeight = block.draw(x2, startY, w, remainingHeight, g, linesLeft, isActive, off);
            }
            if (this.dragState == 1 && isActive) {
                // One loop horizontally is the block width plus a third of the area, and
                // vertically the total height plus a third of the height. Reaching it, as judged
                // from the snapshot off, resets the shared offset to zero and asks the refresher
                // to redraw.
                this.limitA = TextBlock.oneThird(w) + block.getWidth();
                if (Math.abs(off.getMajor()) >= this.limitA) {
                    synchronized (lock) {
                        this.offset.reset();
                    }
                    this.listener.refresh();
                }
            } else if (this.dragState == 2 && isActive) {
                this.limitB = totalLength(w) + halfOf(h);
                if (Math.abs(off.getMinor()) >= this.limitB) {
                    synchronized (lock) {
                        this.offset.reset();
                    }
                    this.listener.refresh();
                }
            }
            // A negative drawn height stops painting only when no refresher is set.
            if (drawnHeight < 0 && !isActive) {
                break;
            }
            // Blocks are stacked downward, each taking the height it reported.
            startY = startY + drawnHeight;
            remainingHeight = remainingHeight - drawnHeight;
        }
        return startY;
    }

    public final int checkDirection(int x, int y) {
        int dir = 0;
        // With one item, the direction comes from the item's lineCountFor(y) when (x, y) fits it,
        // and the item's mode is set to match. With several items, the result is vertical (2) when
        // their total height at width x is greater than y. draw passes the area width and height,
        // while handleTouch passes touch coordinates.
        if (this.items.size() == 1) {
            final TextBlock item = (TextBlock) this.items.firstElement();
            final boolean valid = item.fits(x, y);
            if (valid) {
                dir = item.lineCountFor(y);
                ((TextBlock) this.items.elementAt(0)).setMode(dir);
            } else {
                ((TextBlock) this.items.elementAt(0)).setMode(0);
            }
        } else if (this.items.size() > 1) {
            final int len = totalLength(x);
            if (len > y) {
                dir = 2;
            }
        }
        return dir;
    }

    private int totalLength(int w) {
        // The sum is computed only once, so a later call with a different width still gets the
        // first result until addItem or setText resets it.
        if (this.totalSize < 0) {
            this.totalSize = 0;
            for (int i = 0; i < this.items.size(); i++) {
                final TextBlock item = (TextBlock) this.items.elementAt(i);
                this.totalSize = this.totalSize + item.heightFor(w);
            }
        } else {
            return this.totalSize;
        }
        return this.totalSize;
    }

    private VersionNumber currentOffset(Refreshable refresher) {
        // With no refresher the offset is zero, so drawing is static. Otherwise a copy is taken so
        // one paint uses a single value while advanceScroll changes the shared one.
        if (refresher == null) {
            return new VersionNumber(0, 0);
        }
        VersionNumber currentOffset;
        synchronized (lock) {
            currentOffset = new VersionNumber(this.offset);
        }
        return currentOffset;
    }

    /**
     * Collapses each run of whitespace to one space, drops leading whitespace, and keeps one
     * trailing space. For example, "  a \n b " becomes "a b ". Null, empty or all-whitespace input
     * returns null.
     */
    public static String normalizeSpaces(String text) {
        StringBuffer normalizedStr = null;
        boolean ignoreEndLines = false;
        boolean whiteSpaceFlag = false;
        if (text != null && text.length() != 0) {
            for (int i = 0; i < text.length(); i++) {
                whiteSpaceFlag = false;
                for (int j = 0; j < WHITESPACE.length; j++) {
                    // ignore doubled white spaces
                    if (text.charAt(i) == WHITESPACE[j]) {
                        whiteSpaceFlag = true;
                        if (ignoreEndLines) {
                            break;
                        }
                        if (normalizedStr != null) {
                            normalizedStr.append(" ");
                        }
                        ignoreEndLines = true;
                        break;
                    }
                }
                if (!whiteSpaceFlag) {
                    if (normalizedStr == null) {
                        normalizedStr = new StringBuffer();
                    }
                    normalizedStr.append(text.charAt(i));
                    ignoreEndLines = false;
                }
            }
            if (normalizedStr == null) {
                return null;
            }
            return normalizedStr.toString();
        }
        return null;
    }

    public final void applyStyleSheet(ResourceRegistry styleSheet) {
        for (int i = 0; i < this.items.size(); i++) {
            final TextBlock line = (TextBlock) this.items.elementAt(i);
            line.applyStyle(styleSheet);
        }
    }

    public final String getText() {
        final StringBuffer text = new StringBuffer();
        this.items.trimToSize();
        for (int i = 0; i < this.items.size(); i++) {
            final TextBlock segment = (TextBlock) this.items.elementAt(i);
            text.append(segment.getText());
        }
        // Returns null when there are no items, and otherwise the concatenated text of all items.
        if (this.items.size() > 0) {
            return text.toString();
        }
        return null;
    }

    /*
     * Sets the text that shall be shown in this view. Any previous content is
     * removed.
     */
    public final void setText(String text, String suffix) {
        this.items.removeAllElements();
        this.totalSize = -1;
        addItem(new TextBlock(text, suffix));
        this.items.trimToSize();
    }

    /*
     * Returns to initial offset state
     */
    public final void resetScroll() {
        this.offset.reset();
    }

    /*
     * Passes the rectangle on to each item.
     */
    public final void applyClipRect(Rect handler) {
        for (int i = 0; i < this.items.size(); i++) {
            final TextBlock line = (TextBlock) this.items.elementAt(i);
            line.applyBounds(handler);
        }
    }

    /*
     * Paints it into the specified graphics context, using x, areaY, width &
     * height as drawing region.
     */
    public final void draw(int x, int areaY, int width, int height, Graphics g, Refreshable refresher) {
        final int y = areaY;
        this.listener = refresher;
        // Makes sure totalSize is computed before it is compared with the offset below.
        totalLength(width);
        final VersionNumber off = currentOffset(this.listener);
        // translate
        g.translate(off.getMajor(), off.getMinor());
        if (this.listener != null) {
            this.dragState = checkDirection(width, height);
        }
        int pos;
        // Once the content has scrolled fully out vertically, painting is skipped and pos moves
        // past the whole height.
        if (Math.abs(off.getMinor()) < this.totalSize) {
            pos = paintRange(this.items, x, y, width, height, g, off);
        } else {
            pos = y + this.totalSize;
        }
        // When little content is left, a second copy is painted a third of the height lower. For
        // example, with height 90, totalSize 200 and a vertical offset of -150, 50 is left, which
        // is at most 60, so the copy starts 30 below pos.
        if (this.listener != null && this.dragState == 2) {
            final int ml = this.totalSize - Math.abs(off.getMinor());
            if (ml <= (halfOf(height) * 2)) {
                pos = pos + halfOf(height);
                pos = paintRange(this.items, x, pos, width, height, g, off);
            }
        }
        // restore
        g.translate(-1 * off.getMajor(), -1 * off.getMinor());
    }
}
