package com.nokia.mid.appl.mupe.ui;

/**
 * Told when a CustomFont it waits for is ready.
 */
public interface FontListener {
    void fontLoaded(CustomFont font);
}
