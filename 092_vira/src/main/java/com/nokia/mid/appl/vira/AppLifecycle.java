package com.nokia.mid.appl.vira;

/**
 * The application's life cycle as the MIDlet shell drives it.
 */
public interface AppLifecycle {

    void start();

    void pause();

    void resume();

    void destroy();
}
