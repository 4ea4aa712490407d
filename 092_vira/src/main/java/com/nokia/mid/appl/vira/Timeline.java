/*
 * Exposes a vector of blocks, the menu entry at a time, and the current time.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public interface Timeline
{

    public abstract Vector getBlocks();

    public abstract MenuEntry getBlockAt(long l);

    public abstract long getCurrentTime();
}
