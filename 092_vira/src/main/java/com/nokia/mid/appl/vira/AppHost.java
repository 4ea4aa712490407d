/*
 * Declares the services a host gives the application: exiting, opening platform requests, showing
 * a screen, posting tasks, and reaching the HTTP client and the MIDlet.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

public interface AppHost
{

    void exit();

    boolean platformRequest(String url) throws ConnectionNotFoundException;

    void showScreen(Displayable display);

    void postRunnable(Runnable task);

    HttpClient getNavigator();

    VRMIDlet getMidlet();
}
