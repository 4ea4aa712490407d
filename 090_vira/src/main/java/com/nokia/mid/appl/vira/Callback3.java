package com.nokia.mid.appl.vira;

/**
 * Callback interface for actions without parameters.
 */
public interface Callback3 {
    /**
     * Executes the callback action.
     */
    void execute();
}
