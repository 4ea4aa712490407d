package com.nokia.mid.appl.vira;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

/**
 * Interface for the MIDlet host environment.
 */
public interface MidletHost {
    /**
     * Exits the MIDlet.
     */
    void exit();

    /**
     * Performs a platform request to open a URL.
     *
     * @param url the URL to open
     * @return true if the request was successful, false otherwise
     * @throws ConnectionNotFoundException if the connection could not be found
     */
    boolean platformRequest(String url) throws ConnectionNotFoundException;

    /**
     * Shows a displayable screen.
     *
     * @param screen the screen to show
     */
    void showScreen(Displayable screen);

    /**
     * Posts a runnable to be executed asynchronously.
     *
     * @param task the runnable to post
     */
    void postRunnable(Runnable task);

    /**
     * Returns the HTTP client for making requests.
     *
     * @return the HTTP client
     */
    HttpClient2 getHttpClient();

    /**
     * Returns the application environment preferences.
     *
     * @return the preference store
     */
    PreferenceStore getAppEnvironment();
}
