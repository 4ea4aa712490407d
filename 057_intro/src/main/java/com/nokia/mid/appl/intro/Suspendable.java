/*
 * Declares setting a step delay in milliseconds and resuming, which MainCanvas implements.
 */
package com.nokia.mid.appl.intro;

public interface Suspendable
{
    public void setDelay( int milliseconds );
    
    public void resume();
}
