/*
 * Groups child time ranges into one range that starts at a given time, lays the children end to
 * end and can be capped at a length. Lookups and listings treat each child as a Timeline, and
 * rendering passes the position to every child in order.
 */
package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

public class CompositeSegment extends TimeRange {

    private String name = null;
    
    protected Vector children = null;

    public CompositeSegment(String name) {
        super();
        this.children = new Vector(8, 4);
        this.name = name;
    }

    /**
     * Each child starts where the previous one ended. With a positive length, the first child
     * ending at or past it is clipped to length, as is this range, and later children are not
     * advanced; e.g. start 0, length 100 and children ending at 40 and 120 leave the second ending
     * at 100. Without clipping this range ends where its last child ends; with no children its end
     * is not set.
     */
    public void advance(long start, long length) {

        long offset = start;
        super.setStart(start);

        for (int index = 0; index < this.children.size(); index++) {
            TimeRange current = (TimeRange) children.elementAt(index);
            current.advance(offset, length);
            offset = current.getEnd();

            if (length > 0 && offset >= length) {
                current.setEnd(length);
                super.setEnd(length);
                break;
            } else if (index == this.children.size() - 1) {
                super.setEnd(offset);
            }
        }
    }

    /**
     * Returns the first child segment whose half-open span [start, end) holds position, or null
     * when none does.
     */
    public ScheduledEvent findAt(long position) {
        this.children.trimToSize();

        ScheduledEvent event = null;
        for (Enumeration elements = this.children.elements(); elements
                .hasMoreElements();) {
            Timeline currentLine = (Timeline) elements.nextElement();
            ScheduledEvent candidate = currentLine.getSegment(position);
            if (candidate != null
                    && (position >= candidate.getStart())
                    && (position < candidate.getEnd())) {
                event = candidate;
                break;
            }
        }

        return event;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void addChild(TimeRange child) {
        this.children.addElement(child);
    }
    
    /**
     * Iterates over a copy, so children added while rendering are drawn only from the next call.
     */
    public void render(PlaybackController stub, long position) {
        TimeRange[] range = null;
        range = new TimeRange[this.children.size()];
        this.children.copyInto(range);

        for (int index = 0; index < range.length; index++) {
            range[index].render(stub, position);
        }
    }
    
    /**
     * Flattens the segments of all children into one list, in child order.
     */
    public Vector getAllElements() {
        
        Vector segments = new Vector();
        
        for(int index = 0; index < this.children.size(); index++) {
            Timeline current = (Timeline) this.children.elementAt(index);
            Enumeration enumVal = current.getSegments().elements();
            while(enumVal.hasMoreElements()) {
                segments.addElement(enumVal.nextElement());
            }
        }
        
        return segments;
    }
    
    /**
     * Sums the raw durations and ignores any clipping done by advance.
     */
    public long getTotalLength() {
        
        long length = 0;
        for(int index = 0; index < this.children.size(); index++) {
            Timeline current = (Timeline) this.children.elementAt(index);
            length += current.getDuration();
        }
        
        return length;
    }
}
