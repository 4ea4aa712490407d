package com.nokia.mid.appl.vira;

/**
 * Receives the presentation blocks the content loader has built.
 */
public interface BlockListener {

    void handleBlock(Sequence block);
}
