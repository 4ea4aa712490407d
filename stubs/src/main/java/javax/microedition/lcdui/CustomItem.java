/*
 * Stand-in for MicroEmulator's javax.microedition.lcdui.CustomItem (microemu-midp 2.0.4): the same
 * class, and a custom item with commands, or one that traverses (its class overrides traverse),
 * takes the focus in its form, as MIDP 2.0 specifies (MicroEmulator's never does, so its item
 * commands never reach the menu). Focus coming in calls the item's traverse, focus leaving calls
 * its traverseOut. Its getMinimumHeight() counts the content below the label, as MIDP 2.0 says
 * (MicroEmulator's gives the label's height alone, 0 without a label).
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {

    protected static final int TRAVERSE_HORIZONTAL = 1;
    protected static final int TRAVERSE_VERTICAL = 2;
    protected static final int KEY_PRESS = 4;
    protected static final int KEY_RELEASE = 8;
    protected static final int KEY_REPEAT = 0x10;
    protected static final int POINTER_PRESS = 0x20;
    protected static final int POINTER_RELEASE = 0x40;
    protected static final int POINTER_DRAG = 0x80;
    protected static final int NONE = 0;

    int width;
    int height;

    protected CustomItem(String label) {
        super(label);
    }

    public int getGameAction(int keyCode) {
        return 0;
    }

    protected final int getInteractionModes() {
        return 0;
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    public int getMinimumHeight() {
        return super.getMinimumHeight() + getMinContentHeight();
    }

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected abstract void paint(Graphics g, int w, int h);

    protected void hideNotify() {
    }

    protected void showNotify() {
    }

    protected void sizeChanged(int w, int h) {
    }

    protected final void invalidate() {
        repaintOwner();
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected final void repaint() {
        super.repaint();
    }

    protected final void repaint(int x, int y, int w, int h) {
        repaint();
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    boolean isFocusable() {
        return commands != null && !commands.isEmpty() || traverses();
    }

    private boolean traverses() {
        for (Class c = getClass(); c != CustomItem.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("traverse", int.class, int.class, int.class, int[].class);
                return true;
            } catch (NoSuchMethodException e) {
                // Not in this class: look in its superclass.
            }
        }
        return false;
    }

    void setFocus(boolean focus) {
        if (focus != hasFocus()) {
            super.setFocus(focus);
            if (focus) {
                traverse(Canvas.DOWN, width, height, new int[] { 0, 0, width, height });
            } else {
                traverseOut();
            }
            repaint();
        }
    }

    /** Paints the label, then the content below it; returns the height of both. */
    int paint(Graphics g) {
        width = getPrefContentWidth(-1);
        height = getPrefContentHeight(-1);
        paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, width, height);
        g.translate(0, -super.getHeight());
        return getHeight();
    }

    int getHeight() {
        return super.getHeight() + height;
    }

    /**
     * Scrolls within the item a line of the default font at a time; Integer.MAX_VALUE once the
     * item's edge is in view.
     */
    int traverse(int gameAction, int top, int bottom, boolean action) {
        int line = Font.getDefaultFont().getHeight();
        if (gameAction == Canvas.UP) {
            return top > 0 ? -Math.min(line, top) : Integer.MAX_VALUE;
        }
        if (gameAction == Canvas.DOWN) {
            return bottom < getHeight() ? Math.min(line, getHeight() - bottom) : Integer.MAX_VALUE;
        }
        return 0;
    }
}
