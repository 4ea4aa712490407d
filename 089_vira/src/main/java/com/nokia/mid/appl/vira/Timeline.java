/*
 * Treats a TimedBlock window as a sequence of clips laid end to end from its start, going through
 * the list again until the window end is reached. itemAt finds the clip covering a given time, and
 * render renders clips in order until the window end or the caller's end time. shiftWindow moves
 * the window while keeping its length equal to the period.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * A timed segment made of a sequence of clips.
 */
public final class Timeline
    extends TimedBlock
    implements Segment
{
    private Vector items = null;
    /**
     * Window length used by shiftWindow; -1 only until the constructor sets it.
     */
    private long period = -1L;

    public Timeline(long period)
    {
        this.period = period;
        // Starts with room for 4 clips and grows by 2.
        this.items  = new Vector(4, 2);
    }

    public final void addItem(Clip item)
    {
        items.addElement(item);
    }

    public final synchronized Clip itemAt(long startTime)
    {
        boolean foundItem = false;
        items.trimToSize();
        long currentTime  = super.getStart();

        Clip searchTarget = null;

        // The outer loop goes through the list again from the first clip for as long as the
        // running time is still inside the window.
        while (!foundItem && currentTime < super.getEnd() && !items.isEmpty()) {
            for (int j = 0; j < items.size(); j++) {
                Clip currentClip = (Clip)items.elementAt(j);
                // The running time is passed to updateRange, and the next clip continues from this
                // clip's end.
                currentClip.updateRange(currentTime, -1);

                if (currentClip.getEnd() > super.getEnd()) {
                    currentClip.truncate(super.getEnd());
                }

                currentTime = currentClip.getEnd();

                if (startTime >= currentClip.getStart() && startTime < currentClip.getEnd()) {
                    searchTarget = currentClip;
                    foundItem = true;
                    break;
                }
            }

            // Returns as soon as the window is used up, giving null when no clip covered
            // startTime.
            if (currentTime >= super.getEnd()) {
                return searchTarget;
            }
        }
            
        return searchTarget;
    }

    /**
     * Moves the window to begin at the given start; its length is
     * the period. The end argument is not used.
     */
    public final void shiftWindow(long start, long end)
    {
        // The end argument is ignored; the new end is always start plus period.
        super.setStart(start);
        super.setEnd(super.getStart() + period);
    }

    /**
     * @see TimedBlock
     * @see Segment
     */
    public final synchronized void render(DataSource dataSource, long endTime)
    {
        long currentTime = super.getStart();

        while (currentTime < super.getEnd() && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                Clip currentClip = (Clip)items.elementAt(i);
                currentClip.updateRange(currentTime, -1);

                // Stop at a clip that extends beyond the segment
                if (currentClip.getEnd() > super.getEnd()) {
                    // Unlike itemAt, which truncates, a clip that overruns is not rendered at all.
                    currentTime = super.getEnd();
                    break;
                }

                currentClip.render(dataSource, endTime);
                currentTime = currentClip.getEnd();

                // Setting currentTime to the window end also ends the outer loop.
                if (currentTime >= super.getEnd() || currentTime >= endTime) {
                    currentTime = super.getEnd();
                    break;
                }
            }
        }
    }

    /**
     * Returns a Vector of Clips in this data structure.
     */
    public final Vector getItems()
    {
        // Returns the live Vector, so changes made by a caller change this timeline.
        items.trimToSize();
        return items;
    }

    public final long getPeriod()
    {
        return period;
    }
}
