package com.nokia.mid.appl.vira;

public class VRMain extends VRMIDlet {

    public VRMain() {
    }

    /**
     * This MIDlet is passed as both constructor arguments.
     */
    protected BaseApplication createController() {
        return new AppController( this, this );
    }
}
