/*
 * MIDlet that builds one core object when constructed, sets device light 0 to level 100 on each
 * start, and on destroy runs the core's teardown calls before clearing the display.
 */
package com.nokia.mid.appl.boun;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.midlet.MIDlet;

public class Bounce extends MIDlet {

    private a core;

    public Bounce() {
        if (core == null)
            core = new a(this);
    }

    protected void startApp() {
        // 100 is the top of the 0–100 light level range.
        DeviceControl.setLights(0, 100);
    }
    
    protected void pauseApp() {
    }
    
    public void destroyApp( boolean arg ) {
        if ( core != null && core.J != null )
        {
            core.a(3);

            ((d) core.J).k();
        }    
        javax.microedition.lcdui.Display.getDisplay( this ).setCurrent( null );

        // Clearing core makes any later destroyApp call skip the teardown block through the null
        // check.
        core = null;
    }
}
