/*
 * Full-screen splash that draws /splash.png once at construction. It starts an EventTimer given
 * the queue, 10000L and an event carrying the notification code. A key press calls the timer's
 * trigger, and hiding the canvas stops sound. Showing it marks the clock, and a failure there is
 * posted as FATAL_ERROR.
 */
package com.nokia.mid.appl.backgammon;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class SplashCanvas extends GameCanvas {
    private EventQueue controller;
    private Image splashImage;
    private EventTimer animator;

    public SplashCanvas(EventQueue controller, int notification) throws IOException {
        super(false);

        this.setFullScreenMode(true);

        Graphics g = getGraphics();
        this.controller = controller;

        splashImage = Image.createImage("/splash.png");

        // Drawn once into the GameCanvas off-screen buffer, which the default paint shows; nothing
        // redraws it later.
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        animator = new EventTimer(controller, 10000L, new Event(notification), false);
        animator.start();
    }

    protected void showNotify() {
        try {
            EventClock.getInstance().mark(System.currentTimeMillis(), (byte) 0x06);
        } catch (GameException e) {
            controller.postWithData(Event.FATAL_ERROR, e, false);
        }
    }

    protected void hideNotify() {
        Sound.getInstance().stop();
    }

    /**
     * Any key calls trigger on the splash timer, whatever the key code.
     */
    protected void keyPressed(int keycode) {
        animator.trigger();
    }
}
