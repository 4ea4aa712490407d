/*
 * Entry MIDlet whose controller is an AppController given this MIDlet twice.
 */
package com.nokia.mid.appl.vira;

public class VRMain extends VRMIDlet {

    public VRMain() {
    }

    protected AppLifecycle createController() {
        return new AppController( this, this );
    }
}
