/*
 * Holds the elapsed time and duration that MediaPlayerConnection reads from a songProgress struct,
 * and derives a whole-number percentage from them.
 */
package com.nokia.mid.appl.sa.io.mediaplayer;

/**
 * Media Player's Song progress class
 */
public class SongProgress 
{
    private int elapsedTime = 0;
    
    private int duration = 0;
    
    public SongProgress(int elapsed, int duration) 
    {
        this.elapsedTime = elapsed;
        this.duration = duration;
    }
    
    public final int getDuration() 
    {
        return duration;
    }

    public final int getElapsedTime() 
    {
        return elapsedTime;
    }
    
    public final int getProgress() 
    {
        // Dividing by a zero duration would throw ArithmeticException, so this case reports 0.
        if ( duration == 0 ) {
            return 0;
        }
        // Multiplying before dividing keeps precision, and the result is truncated: elapsed 45 and
        // duration 180 give 4500 / 180 = 25.
        return elapsedTime * 100 / duration;
    }
    
    public String toString() 
    {
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        buf.append(elapsedTime).append('/').append(duration);
        buf.append(']');
        return buf.toString();
    }
}
