/*
 * Entry point of the MIDlet: constructing it builds the game controller, which shows the game
 * screen at once, startApp turns the backlight on, and destroyApp stores the running game.
 */
package com.nokia.mid.appl.boun;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Bounce extends MIDlet
{
    private GameController controller;

    public Bounce() {
        if (this.controller == null) {
            this.controller = new GameController(this);
        }
    }

    protected void startApp() {
        DeviceControl.setLights(0, 100);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Writes the record 3 snapshot before pausing the canvas; a second call skips this because
        // the controller field was cleared by the first.
        if (this.controller != null && this.controller.canvas != null) {
            this.controller.saveRecord(3);
            ((GameCanvas)this.controller.canvas).pause();
        }

        Display.getDisplay(this).setCurrent((Displayable)null);
        this.controller = null;
    }
}
