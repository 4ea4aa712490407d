/*
 * Base for game parts: update, handleKey and reset do nothing, and getStatus returns -1.
 */
package com.nokia.mid.appl.rally3d;

class Component
{
    int index;
    boolean enabled = true;
    boolean finished = false;

    void update()
    {
    }

    void handleKey( int key )
    {
    }

    void reset()
    {
    }

    int getStatus()
    {
        return -1;
    }
}
