/*
 * Adds a timed start to RaceCanvas. elapsed2 counts milliseconds since the canvas was shown:
 * single player starts at 0 and gets a 4000 ms countdown, during which race frames do not step and
 * a soft-key bar slides away in the last 1000 ms. Multiplayer starts at 4000 and skips the
 * countdown. Each tick measures the wall time since the last one, steps the race, repaints and
 * sleeps.
 */
package com.nokia.mid.appl.bluetoothrace;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

abstract public class TimedCanvas extends RaceCanvas {
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   
    /**
     * Set to 0 or 4000 by showNotify, and grows only while the canvas is unpaused.
     */
    int elapsed2;
    
    public void keyPressed(int keyCode) {
        if (midlet.isMultiplayer() == false) {
            switch (keyCode) {
            case KEY_SOFTKEY1:
                // Left soft key: skip ahead in the countdown, or return to the menu once it is over.
                if (elapsed2 < 3000) {
                    // Jumping to 3000 leaves the last 1000 ms, the bar's slide; between 3000 and
                    // 4000 this key does nothing.
                    elapsed2 = 3000;
                } else if (elapsed2 > 4000) {
                    midlet.removeClient(0);
                }
                break;
                
            case KEY_SOFTKEY2:
                MidiPlayer.stopSound();
                showMenu(0);
                break;
                
            default:
                onKeyDown(keyCode, getGameAction(keyCode));
            }
        } else {
            onKeyDown(keyCode, getGameAction(keyCode));
        }
    }

    public void paint(Graphics g) {
        super.paint(g);

        if (elapsed2 < 4000) {
            // pos is the remaining countdown capped at 1000, so the bar stays still until the last
            // second, and y grows from 0 to h as pos falls. Example: elapsed2 3500 gives pos 500,
            // and with h 16 that gives y 8, so the bar is drawn 8 pixels lower.
            int pos = 4000 - elapsed2;
            if (pos > 1000) {
                pos = 1000;
            }

            if (pos >= 0 && pos <= 1000) {
                g.setClip(0, 0, getWidth(), getHeight());
                int h = 16;
                if (font.getHeight() > h) {
                    h = font.getHeight() + 2;
                }
                int y = (h * (1000 - pos) / 1000);
                g.setColor(0xffffff);
                g.fillRect(0, 128 - h + y, 62, h);
                g.fillRect(66, 128 - h + y, 62, h);
                g.setColor(0x000000);
                g.setFont(font);
                g.drawString(StringTable.get(49), 2, 126 + y, g.LEFT | g.BOTTOM);
                g.drawString(StringTable.get(37), 126, 126 + y, g.RIGHT | g.BOTTOM);
            }
        }
    }

    public void tick() {
        try {
            if (isPaused() == false) {
                long now = System.currentTimeMillis();
                int ticks = (int)(now - lastTimeMillis);

                // The race steps only on the first tick, with frameTime 0, or once the countdown
                // is over; ticks in between only count time.
                if ((elapsed2 == 0) || (elapsed2 >= 4000)) {
                    if (elapsed2 > 0) {
                        advanceFrame(ticks);
                    } else {
                        frameTime = 0;
                    }
                    onFrame(frameTime, elapsed);
                }

                lastTimeMillis = now;
                elapsed2 += ticks;

                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }
            }
            // A frame of 40 ms, as on the phone: the race steps once a frame by the frames' time.
            Thread.sleep(40);
        } catch (Exception e) {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void showNotify() {
        super.showNotify();
        if (midlet.isMultiplayer() == true) {
            // Multiplayer skips the countdown.
            elapsed2 = 4000;
        } else {
            elapsed2 = 0;
        }
    }

    public void hideNotify() {
        boolean newState = false;
        if (started == true && isPaused() == false) {
            newState = true;
        } 
        super.hideNotify();
    }
}
