/*
 * Lays out MenuEntry segments back to back inside a window of fixed length whose start is set by
 * advance. getBlockAt and render both begin at the window start and call advance on each segment
 * with the current position, taking that segment's end as the next position. They go round the
 * list again until the window is filled.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class SegmentTimeline extends Resource implements Timeline {

    private Vector segments = null;
    /**
     * Window length, which advance adds to the start. For example, advance(1000, x) with a length
     * of 600 gives a window from 1000 to 1600. getCurrentTime returns this length.
     */
    private long interval = -1L;

    public SegmentTimeline(long currentTime) {
        this.interval = currentTime;
        segments = new Vector(4, 2);
    }

    public final void addSegment(MenuEntry segment) {
        segments.addElement(segment);
    }

    /**
     * Segment ends past the window are clipped to the window end. Returns null when no segment
     * covers the time or the list is empty.
     */
    public final synchronized MenuEntry getBlockAt(long time) {
        segments.trimToSize();

        boolean done = false;
        MenuEntry retItem = null;
        long pos = super.getStart();
        while (!done && pos < super.getEnd() && !segments.isEmpty()) {
            MenuEntry e;
            for (int i = 0; i < segments.size(); ++i) {
                e = (MenuEntry) segments.elementAt(i);
                e.advance(pos, -1L);
                if (e.getEnd() > super.getEnd()) {
                    e.setEnd(super.getEnd());
                }
                pos = e.getEnd();
                if (time >= e.getStart() && time < e.getEnd()) {
                    done = true;
                    retItem = e;
                    break;
                }
            }

            if (pos >= super.getEnd()) {
                break;
            }

        }

        return retItem;
    }

    public final void advance(long value, long schedulingInterval) {
        super.setStart(value);
        super.setEnd(super.getStart() + this.interval);
    }

    public final synchronized void render(PlaybackController dataSource, long timeFilter) {
        long pos = super.getStart();
        Render:
        while (pos < super.getEnd() && !segments.isEmpty()) {
            for (int i = 0; i < segments.size(); ++i) {
                MenuEntry e = (MenuEntry) segments.elementAt(i);
                e.advance(pos, -1L);
                if (e.getEnd() > super.getEnd()) {
                    // A segment that runs past the window end is neither rendered nor clipped; pos
                    // jumps to the window end, so the outer loop stops.
                    pos = super.getEnd();
                    continue Render;
                }

                e.render(dataSource, timeFilter);
                pos = e.getEnd();
                // Rendering also stops once pos reaches timeFilter, so segments after that time
                // are not rendered.
                if (pos >= super.getEnd() || pos >= timeFilter) {
                    break Render;
                }
            }
        }
    }

    /**
     * Returns the internal Vector itself, so any change a caller makes also changes the timeline.
     */
    public final Vector getBlocks() {
        segments.trimToSize();
        return this.segments;
    }

    public final long getCurrentTime() {
        return this.interval;
    }
}
