/*
 * Callback contract for key press and release notifications, each identified by a game-action
 * code.
 */
package com.nokia.mid.appl.vira;

public interface KeyListener
{

    void onPress(short gameAction);

    void onRelease(short gameAction);
}
