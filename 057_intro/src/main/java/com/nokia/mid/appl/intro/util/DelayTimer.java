package com.nokia.mid.appl.intro.util;

/**
 * Help utility to measure interval.
 */
public class DelayTimer
{

    private final int interval;

    private long startTime;

    public DelayTimer(int interval)
    {
        this.interval = interval;
    }

    /**
     * Initialize delay counting
     */
    public void start()
    {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Check whether interval elapsed.
     * @return true if at least the interval has passed since start()
     */
    public boolean isElapsed()
    {
        // The interval is in milliseconds. Before start() is called, startTime is 0, so this
        // returns true for any non-negative interval.
        return (System.currentTimeMillis() - this.startTime) >= this.interval;
    }

}
