package com.nokia.mid.appl.vira;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A panel component that wraps or contains <code>TextItem</code>s
 * for either scrolling behavior or wrapping behavior, or a combination
 * of both. It wraps the provided items and determines a uniform behavior
 * for the item collection, which in turn delegates the painting operation
 * down to individual items.
 * <br>
 * TextPanel can contain more than one <code>TextItem</code>.
 */
public final class TextPanel extends Component {

    /**
     * List of TextItems this TextPanel delegates painting to
     */
    private Vector items = null;

    /**
     * Scrolling offset for 2D
     */
    private OffsetPoint scroll = null;

    /**
     * Current scrolling mode for the collection
     */
    private int state = -1;

    /**
     * Cached total height of all items, -1 if not measured
     */
    private int totalHeight = -1;

    /**
     * Horizontal scroll limit before the offset is reset
     */
    private int limitX = 999999;

    /**
     * Vertical scroll limit before the offset is reset
     */
    private int limitY = 999999;

    /**
     * Paintingn hint, can be null
     */
    private PaintContext host;

    /**
     * Locking object for scroll offset
     */
    private static final int[] LOCK = new int[0];

    /**
     * Whitespace constants.
     */
    public static final char[] WHITESPACE = {
            (char)' ',
            (char)'\t',
            (char)'\n',
            (char)'\r'
        };

    /**
     * Constructs a new collection aware of its scroll state
     */
    public TextPanel() {
        super();

        // The item list starts empty and the scroll offset starts at the origin. The offset is
        // only ever changed by advance() and reset().
        items = new Vector();
        scroll = new OffsetPoint(0,0);
    }

    /**
     * Adds a new item to this collection
     * @param item to add
     */
    public final void addItem(TextItem item) {

        items.addElement(item);
        // Adding an item clears the cached height, so the next measureItems() sums all items
        // again.
        totalHeight = -1;
    }

    /**
     * Tells whether the current scrolling mode of the
     * collection involves any scrolling
     * @return interactive status
     */
    public final boolean isInteractive(int width, int height) {

        // The mode is computed once, on first use. After that, only paint() with a non-null paint
        // context recomputes it.
        if (state < 0) {
            state = computeState(width,height);
        }
        // Both MODE_TICKER and MODE_BOX_SCROLL count as interactive. Only MODE_FITS does not.
        return (state == TextItem.MODE_FITS) ? false : true;
    }

    /**
     * Computes a delta scrolling vector
     * @return scroll delta vector
     */
    private OffsetPoint computeDelta() {

        OffsetPoint delta;
        if (state == TextItem.MODE_TICKER) {

            // The ticker moves right (+1 per step) only when the panel holds exactly one item
            // whose text direction is RIGHT_TO_LEFT. In every other ticker case it moves left
            // (-1).
            if (items.size() == 1 &&
                ((TextItem)items.
                elementAt(0)).getDirection() == TextItem.RIGHT_TO_LEFT) {

                delta = new OffsetPoint(1,0);
            }
            else {

                delta = new OffsetPoint(-1,0);
            }
        }
        else if (state == TextItem.MODE_BOX_SCROLL) {
            // Box scrolling moves the content up by one pixel per advance() call.
            delta = new OffsetPoint(0,-1);
        }
        else {
            // nuke scrolling
            delta = new OffsetPoint(0,0);
        }
        return delta;
    }

    /**
     * Advances the collection to its next painting iteration, which
     * might or might not involve scrolling it. Scrolling is slightly
     * abstracted in this method.
     */
    public final void advance() {

        OffsetPoint delta = computeDelta();
        // LOCK is static, so every panel shares it. snapshotOffset() takes the same lock, which
        // means a paint never sees an x that has been advanced without its matching y.
        synchronized(LOCK) {

            // Each axis stops growing once its magnitude reaches its limit. The limits start at
            // 999999 and are narrowed in paintItems(). paintItems() then resets the offset to
            // start the next cycle.
            if (Math.abs(scroll.getX()) < limitX) {
                scroll.setX(delta.
                    getX()+scroll.getX());
            }
            if (Math.abs(scroll.getY()) < limitY) {
                scroll.setY(delta.
                    getY()+scroll.getY());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void paint(int x, int y, int w, int h, Graphics g) {
        // With no paint context, the offset snapshot is zero and the mode is not recomputed. Items
        // are painted without dumpText, so they wrap and truncate inside the area.
        paint(x,y,w,h,g,null);
    }

    /**
     * Paints the collection on the display by computing its own scroll
     * state and then determining whether any scrolling is needed with
     * another horizontal or vertical item in the collection. This information
     * is used to paint any other item that might be needed to be on view to
     * create a seamless scrolling experience.
     * <br>
     * Plus, this method takes care of scrolling and scrolls the collection's
     * current state if needed.
     * @param x offset
     * @param y offset
     * @param w width
     * @param h height
     * @param g canvas to paint in
     */
    public final void paint(int x, int y, int w, int h, Graphics g, PaintContext ph) {

        int n = y;
        TextItem last = null;
        host = ph;
        // The height must be measured before the comparisons below, which read totalHeight.
        measureItems(w);
        // This works on a copy of the offset, so an advance() running concurrently cannot change
        // it halfway through this paint.
        OffsetPoint delta = snapshotOffset(host);
        // The whole canvas is shifted by the offset. The translation at the end of this method
        // must undo it exactly, or later painting on the same Graphics is displaced.
        g.translate(delta.getX(), delta.getY());

        if (host != null) {
            state = computeState(w, h);
        }
        // Once the first copy has scrolled fully out vertically, it is not drawn. n still moves
        // past it as if it had been drawn.
        if (Math.abs(delta.getY()) < totalHeight) {
            n = paintItems(items,x,y,w,h,g,delta);
        }
        else {
            n += totalHeight;
        }
        // This paints the wrap-around copy in box scroll. When the visible remainder of the first
        // copy is at most two thirds of h, a second copy starts one third of h below the first.
        // For example, with h=90, totalHeight=200 and offset y=-140, the remainder is 60, which is
        // at most 60, so the copy starts 30px below.
        if (host != null && state == TextItem.MODE_BOX_SCROLL) {
            if ((totalHeight -
                Math.abs(delta.getY())) <= oneThird(h)*2) {

                n += oneThird(h);
                paintItems(items,x,n,w,h,g,delta);
            }
        }
        // This reverses the translation applied above. Keep it paired with that call.
        g.translate(-1*delta.getX(), -1*delta.getY());
    }

    /**
     * Returns a third of the given number
     * @param p
     * @return 1/3rd
     */
    private int oneThird(int p) {
        return p/3;
    }

    /**
     * Second part of the paint operation; scissor clipping heuristic, draws
     * each collection item into their assigned area of the collection's
     * allocated area of the display
     * @return the number of pixels needed to render the total collection
     * including non-painted scroll
     */
    private int paintItems(Vector items, int x, int y,
        int w, int h, Graphics g, OffsetPoint delta) {

        // n is the height used by the current item, vs is the vertical space left, and hs is the
        // horizontal start of the current item.
        int n = 0;
        int vs = h;
        int hs = x;
        int sz = items.size();
        for (int i=0;i<sz;++i) {

            OffsetPoint direction = computeDelta();
            int paintCount = (sz-i);
            TextItem item = (TextItem)items.elementAt(i);
            boolean paint = false;
            // Scroll-aware painting (dumpText) only happens when a paint context was given.
            if (host != null) {
                paint = true;
            }
            // Every item is forced into the panel's mode, so items paint according to the
            // collection's mode rather than their own.
            item.setMode(state);
            n = 0;
            if (state == TextItem.MODE_TICKER && paint) {

                if (direction.getDirection() == TextItem.RIGHT_TO_LEFT) {

                    final int itemWidth = item.getWidth();
                    int limit = 0;
                    // For right-to-left text, a top-left item is shifted so that it ends at the
                    // right edge. For example, with w=100 and an item width of 60, hs moves by 40
                    // and the limit is 140.
                    if (itemWidth < w) {

                        // align horizontally before comparing
                        // if item is top-left aligned
                        if (item.isTopLeft()) {

                            hs += w - itemWidth;
                        }
                        limit = w + (w - itemWidth);
                    }
                    else {

                        // align horizontally before comparing
                        // if item is top-left aligned
                        if (item.isTopLeft()) {

                            hs -= itemWidth - w;
                        }
                        limit = w + (itemWidth - w);
                    }
                    if (Math.abs(scroll.getX()) < limit) {
                        n = item.paint(hs, y, w, vs, g, paintCount, true, delta);
                    }
                    // A trailing copy follows one third of the width behind the first. It appears
                    // only after the offset passes w/3, so the gap stays visible.
                    final int pos = hs-item.getWidth()-(w/3);
                    if (Math.abs(scroll.getX()) > (w/3)) {
                        n = item.paint(pos, y, w, vs, g, paintCount, true, delta);
                    }
                }
                else if (direction.getDirection() == TextItem.LEFT_TO_RIGHT) {

                    // align horizontally before comparing
                    // if item is not top-left aligned
                    if (item.isTopLeft() == false) {

                        hs += item.getWidth()-w;
                    }
                    if ((hs+item.getWidth()) > Math.abs(scroll.getX())) {
                        n = item.paint(hs, y, w, vs, g, paintCount, true, delta);
                    }
                    final int pos = hs+item.getWidth()+(w/3);
                    if (Math.abs(scroll.getX()) > (w/3)) {
                        n = item.paint(pos, y, w, vs, g, paintCount, true, delta);
                    }
                }
            }
            else {
                n = item.paint(hs, y, w, vs, g, paintCount, ((paint) ? true : false), delta);
            }
            // The horizontal limit is one third of the width plus the item width. For example,
            // w=120 and width 200 give a limit of 240. Reaching it resets the offset, because
            // advance() stops moving at the limit.
            if (state == TextItem.MODE_TICKER && paint) {

                // reset the horizontal offset once the item
                // and its gap have scrolled out
                int c = item.oneThird(w);
                limitX = c+item.getWidth();
                if (Math.abs(delta.getX()) >= limitX) {

                    synchronized(LOCK) {
                        scroll.reset();
                    }
                    host.invalidate();
                }
            }
            else if (state == TextItem.MODE_BOX_SCROLL && paint) {

                // reset offset once the text and its gap have scrolled out
                limitY = measureItems(w)+oneThird(h);
                if (Math.abs(delta.getY()) >= limitY) {

                    synchronized(LOCK) {
                        scroll.reset();
                    }
                    host.invalidate();
                }
            }

            // Only non-scrolling painting stops early, and only when an item reports -1 because it
            // ran out of room.
            if (n < 0 &&
                paint == false) {

                break;
            }
            y += n;
            vs -= n;
        }
        // This returns the next free y coordinate, not a height.
        return y;
    }

    /**
     * First part of the paint operation, measures the height
     * of all the items in the collection if they were painted at
     * their individual desired scrollable state
     * @param w
     * @return total height
     */
    private int measureItems(int w) {

        // The cache is not keyed by w. Only addItem() and setText() clear it.
        if (totalHeight < 0) {
            totalHeight = 0;
            for (int i=0;i<items.size();++i) {

                TextItem item = (TextItem)items.elementAt(i);
                totalHeight += item.measureHeight(w, false);
            }
            return totalHeight;
        }
        return totalHeight;
    }

    /**
     * Computes a current scrolling mode for this collection that
     * must be a combination of desired scrolling modes of its members
     * so as to keep all of them visible
     * @param w
     * @param h
     * @return an item scrolling mode
     */
    public final int computeState(int w, int h) {
        // A single item uses the mode it chooses itself, but only when fitsIn() reports that it
        // needs scrolling. Otherwise it is set to MODE_FITS.
        if (items.size() == 1) {
            final TextItem item = (TextItem)items.firstElement();
            if (item.fitsIn(w,h)) {
                int c = item.chooseMode(w,h);
                ((TextItem)items.elementAt(0)).setMode(c);
                return c;
            }
            else {
                ((TextItem)items.elementAt(0)).
                    setMode(TextItem.MODE_FITS);
            }
            return TextItem.MODE_FITS;
        }
        else if (items.size() > 1) {
            // Several items never use the ticker. They box-scroll when their summed height exceeds
            // h.
            int total = measureItems(w);
            if (total > h) {

                return TextItem.MODE_BOX_SCROLL;
            }
            else {

                return TextItem.MODE_FITS;
            }
        }
        // An empty panel reports MODE_FITS.
        return TextItem.MODE_FITS;
    }

    /**
     * Snapshots the current scroll offset and returns its
     * previous state for this painting operation.
     * @param h
     * @return previous offset
     */
    private OffsetPoint snapshotOffset(PaintContext h) {

        // Without a paint context there is no scrolling, so the offset is always zero.
        if (h == null) {
            return new OffsetPoint(0, 0);
        }
        synchronized(LOCK) {
            return new OffsetPoint(scroll);
        }
    }

    /**
     * Reduces any combination of unprintable controls from the given
     * string into a single whitespace
     * @param text original
     * @return whitespace collapsed disposable scrolling text
     * or <CODE>null</CODE> if <CODE>text</CODE> is <CODE>null</CODE>
     */
    public static final String collapseWhitespace(String text) {

        // Whitespace runs collapse to one space. Leading whitespace is dropped because nothing is
        // appended until the first non-whitespace character creates buf. One trailing space is
        // kept. For example, "  a \t\n b " becomes "a b ". Null, empty or all-whitespace input
        // returns null.
        StringBuffer buf = null;
        boolean last = false;
        boolean safe = false;
        if (text != null && text.length() != 0) {

            for (int i=0;i<text.length();++i) {
                safe = false;
                for (int kind=0;kind<WHITESPACE.length;++kind) {

                    if (text.charAt(i) == WHITESPACE[kind]) {

                        if (last == false) {

                            if (buf != null) {
                                buf.append(" ");
                            }
                            safe = true;
                            last = true;
                        }
                        else {

                            safe = true;
                        }
                        break;
                    }
                }
                if (safe == false) {

                    if (buf == null) {
                        buf = new StringBuffer();
                    }
                    buf.append(text.charAt(i));
                    last = false;
                }
            }
            if (buf == null) {
                return null;
            }
            return buf.toString();
        }
        return null;
    }

    /**
     * Sets the font and style for this scroller
     * @param menu to interface with
     */
    public final void setMenu(Menu menu) {

        for (int idx=0;idx<items.size();++idx) {

            TextItem item = (TextItem)items.elementAt(idx);
            item.applyStyle(menu);
        }
    }

    /**
     * Returns the text of this scroller
     * @return value
     */
    public final String getText() {

        StringBuffer buffer = new StringBuffer();
        items.trimToSize();
        for (int idx=0;idx<items.size();++idx) {

            TextItem item = (TextItem)items.elementAt(idx);
            buffer.append(item.getText());
        }
        // An empty panel returns null, not an empty string.
        if (items.size() > 0) {

            return buffer.toString();
        }
        return null;
    }

    /**
     * Updates the text of this scroller
     * @param text to set
     * @param pref preferred style name
     */
    public final void setText(String text, String pref) {

        // All items are replaced by a single item with layout flag 0. The height cache is cleared
        // here and again by addItem().
        items.removeAllElements();
        totalHeight = -1;
        addItem(new TextItem(text, 0, pref));
        items.trimToSize();
    }

    /**
     * Resets internal scrolling state
     * @param disp
     */
    public final void resetScroll(boolean disp) {
        scroll.reset();
    }

    /**
     * Sets the display area for this scroller to layout
     * @param r
     */
    public final void setArea(ClipRect r) {

        for (int idx=0;idx<items.size();++idx) {

            TextItem item = (TextItem)items.elementAt(idx);
            item.applyFont(r);
        }
    }
}
