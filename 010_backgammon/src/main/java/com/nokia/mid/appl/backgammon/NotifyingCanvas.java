package com.nokia.mid.appl.backgammon;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Used to supply the event queue with information about when showNotify has been invoked.
 */
class NotifyingCanvas extends Canvas {
    private EventQueue controller;
    private Event screen;

    public NotifyingCanvas(EventQueue controller, Event screen) {
        this.controller = controller;
        this.screen = screen;
    }

    /**
     * Runs every time the canvas becomes visible, and posts non-unique, so each showing queues the
     * event again.
     */
    protected void showNotify() {
        controller.postEvent(screen, false);
    }

    /**
     * Nothing is drawn; the canvas exists only for its showNotify callback.
     */
    protected void paint(Graphics g) {
    }
}
