/*
 * MIDlet base that hands the lifecycle to an AppLifecycle from createController and also acts as
 * settings store and display host. The first startApp creates and starts the controller; after any
 * pauseApp, startApp resumes it instead. Settings are looked up as the "DEV-"-prefixed application
 * property, then the plain property, then a system property. Screens and queued runnables go
 * through this MIDlet's Display.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class VRMIDlet extends javax.microedition.midlet.MIDlet
    implements PreferenceStore, MidletHost, AppHost {

    public VRMIDlet() {
        propertyPrefix = "DEV-";
    }

    protected abstract AppLifecycle createController();

    /**
     * Platform destruction tears down the controller through exit.
     */
    protected void destroyApp( boolean b ) throws MIDletStateChangeException {
        exit();
    }

    protected void pauseApp() {
        paused = true;
        controller.pause();
    }

    protected void startApp() throws MIDletStateChangeException {
        if( paused )
            controller.resume();
        else {
            controller = createController();
            controller.start();
        }
    }

    /**
     * Told by the controller once its start has run; this host keeps nothing further.
     */
    public void notifyStarted() {
    }

    public String getSetting( String key ) {
        return getProperty( key, null );
    }

    /**
     * For example, "ENCODING" is tried as "DEV-ENCODING", then "ENCODING" in the descriptor, then
     * as a system property, and otherwise gives defaultValue.
     */
    public String getProperty( String key, String defaultValue ) {
        String value = getAppProperty( (new StringBuffer()).append( propertyPrefix ).append( key ).toString() );
        if( value == null )
            value = getAppProperty( key );
        if( value == null )
            value = System.getProperty( key );
        return value == null ? defaultValue : value;
    }

    /**
     * A missing key reaches parseInt as null, which throws NumberFormatException just like
     * malformed text, so both give defaultValue.
     */
    public int getIntProperty( String key, int defaultValue ) {
        int value = defaultValue;
        try {
            value = Integer.parseInt( getSetting( key ) );
        } catch( final NumberFormatException e ) {
        }
        return value;
    }

    public long getLongSetting( String key, long defaultValue ) {
        long value = defaultValue;
        try {
            value = Long.parseLong( getSetting( key ) );
        } catch( NumberFormatException e ) {
        }
        return value;
    }

    /**
     * Requires startApp to have created the controller, which is destroyed before the platform is
     * told the MIDlet is done.
     */
    public void exit() {
        controller.destroy();
        notifyDestroyed();
    }

    public void showScreen( Displayable displayable ) {
        Display display = Display.getDisplay( this );
        display.setCurrent( displayable );
    }

    /**
     * callSerially queues the runnable for the UI event thread.
     */
    public void postRunnable( Runnable runnable ) {
        Display display = Display.getDisplay( this );
        display.callSerially( runnable );
    }

    public HttpClient2 getHttpClient() {
        return getNavigator();
    }

    /**
     * One HttpClient is created on first use and shared; getHttpClient returns the same instance.
     */
    public HttpClient getNavigator() {
        if( settings == null )
            settings = new HttpClient();
        return settings;
    }

    public VRMIDlet getMidlet() {
        return this;
    }

    public PreferenceStore getAppEnvironment() {
        return this;
    }

    /**
     * Keeps the first two characters, so "en-US" becomes "en". A null locale is returned as null.
     */
    public String getLanguage() {
        String locale = System.getProperty( "microedition.locale" );
        if( locale != null && locale.length() > 2 )
            locale = locale.substring( 0, 2 );
        return locale;
    }

    public String getEncoding() {
        return getProperty( "ENCODING", "UTF-8" );
    }

    private AppLifecycle controller;
    protected HttpClient settings;
    private boolean paused = false;
    private final String propertyPrefix;
}
