/*
 * Receives a screen's exit: whether it completed and an integer result.
 */
package com.nokia.mid.appl.rack;

public interface ExitListener
{
    void exit(boolean completed, int result);
}
