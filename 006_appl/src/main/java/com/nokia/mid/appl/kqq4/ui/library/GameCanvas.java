package com.nokia.mid.appl.kqq4.ui.library;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The application's one full-screen canvas. It shows either a Component (painted here, given the
 * keys) or a Displayable (a Form, List, TextBox of the phone), keeps the views shown before it so
 * back returns to them, and ticks ten times a second for the screens' animations.
 */
public class GameCanvas extends Canvas {
    /** The application's canvas (one a MIDlet), for the alerts of the IM core. */
    public static GameCanvas instance;
    private final MIDlet midlet;
    private final Display display;
    private final ClipState bounds = new ClipState();
    private final Vector history = new Vector();
    private final Timer timer = new Timer();
    private Object current;
    /** The view clearHistory marked: show does not keep it for back. */
    private Object dropped;
    private int tick;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        this.display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    public Display getDisplay() {
        return display;
    }

    public void setViewport(int x, int y, int width, int height) {
        bounds.x = x;
        bounds.y = y;
        bounds.width = Math.min(width, getWidth());
        bounds.height = Math.min(height, getHeight());
    }

    public ClipState getBounds() {
        return new ClipState(bounds);
    }

    public ClipState getClipBounds() {
        return new ClipState(bounds);
    }

    public ClipState getScreenBounds() {
        return new ClipState(bounds);
    }

    /** Starts the animation tick. */
    public void init() {
        timer.schedule(new TimerTask() {
            public void run() {
                tick++;
                if (current instanceof Component && isShown()) {
                    repaint();
                }
            }
        }, 100L, 100L);
    }

    public void schedule(TimerTask task, long period, boolean repeat) {
        if (repeat) {
            timer.schedule(task, period, period);
        } else {
            timer.schedule(task, period);
        }
    }

    public int getTick() {
        return tick;
    }

    public int getTicks() {
        return tick;
    }

    public int getFrame() {
        return tick;
    }

    public int getFrameCount() {
        return tick;
    }

    /** Brings the canvas (or the view shown) to the front. */
    public void activate() {
        if (current instanceof Displayable) {
            display.setCurrent((Displayable) current);
        } else {
            display.setCurrent(this);
        }
    }

    /** Shows a view; with keep, the one shown now is kept for back (unless clearHistory marked it). */
    public void show(Object view, boolean keep) {
        if (keep && current != null && current != view && current != dropped) {
            history.removeElement(current);
            history.addElement(current);
        }
        if (current != view) {
            dropped = null;
        }
        history.removeElement(view);
        if (current instanceof Component && current != view) {
            ((Component) current).setVisible(false);
        }
        current = view;
        if (view instanceof Component) {
            ((Component) view).setVisible(true);
        }
        activate();
        repaint();
    }

    public void showScreen(Object view, boolean keep) {
        show(view, keep);
    }

    public void showView(Object view, boolean keep) {
        show(view, keep);
    }

    public void showComponent(Object view, boolean keep) {
        show(view, keep);
    }

    public void showAlert(Alert alert) {
        if (current instanceof Displayable && current != this) {
            display.setCurrent(alert, (Displayable) current);
        } else {
            display.setCurrent(alert, this);
        }
    }

    public Object getCurrentView() {
        return current;
    }

    /** Returns to the view shown before this one. */
    public void back() {
        if (history.isEmpty()) {
            return;
        }
        Object previous = history.lastElement();
        history.removeElementAt(history.size() - 1);
        show(previous, false);
    }

    public void goBack() {
        back();
    }

    public void popScreen() {
        back();
    }

    public void closeView() {
        back();
    }

    public void closeComponent() {
        back();
    }

    public void closePopup() {
        back();
    }

    /** The view shown now is not returned to: back from the next one goes to the view before it. */
    public void clearHistory() {
        dropped = current;
    }

    public void resetScreens() {
        history.removeAllElements();
    }

    /** Before a new view: the back history stays, so the view it opens from is reached again. */
    public void resetView() {
        repaint();
    }

    public void refresh() {
        repaint();
    }

    public void repaintAll() {
        repaint();
    }

    public void applyTheme() {
        repaint();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(Colors.background);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (current instanceof Component) {
            g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            ((Component) current).paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (current instanceof Component) {
            ((Component) current).onLayout(keyCode);
            repaint();
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /** A scroll bar at x from y, height high, its thumb at position of total (visible at a time). */
    public static void drawScrollBar(int position, int total, int visible, int x, int y, int height, Graphics g) {
        if (total <= visible || total <= 0) {
            return;
        }
        g.setColor(Colors.border);
        g.drawLine(x + 2, y, x + 2, y + height - 1);
        int thumb = Math.max(4, height * visible / total);
        int top = y + (height - thumb) * Math.min(position, total - 1) / Math.max(1, total - 1);
        g.setColor(Colors.selectionFill);
        g.fillRect(x, top, 5, thumb);
    }

    public void drawScrollBar(int position, int total, int x, int y, int height, Graphics g) {
        drawScrollBar(position, total, 1, x, y, height, g);
    }

    public void drawRangeColored(int position, int total, int x, int y, int height, Graphics g) {
        drawScrollBar(position, total, 1, x, y, height, g);
    }

    public static boolean isNumberKey(int keyCode) {
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9;
    }

    public static boolean isSelectKey(int keyCode) {
        return keyCode == Colors.fireKey();
    }
}
