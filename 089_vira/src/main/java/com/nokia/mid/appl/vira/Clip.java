package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * A basic time control block that contains media.
 * A clip represent a timed interval in the document
 * concurrency model.
 */
public final class Clip extends TimedBlock implements Segment {

    /**
     * Event list, if any
     */
    private Vector events = null;

    /**
     * Label string
     */
    private String label = null;

    /**
     * Interval in time units
     */
    private long duration = -1;

    /**
     * Source stream uri
     */
    private Source source = null;

    /**
     * Any event that this type of timed block might map to
     */
    private int eventCode = -10000;

    /**
     * Constructs a new block from a source of information,
     * containing a label and an interval of invocation time
     * from the actual interval length. Clip length is governed
     * by its parent.
     * @param n label
     * @param s of content or null if not defined
     * @param d interval
     */
    public Clip(String n, Source s, long d) {

        // A duration of -1 means the duration is undefined.
        label = n;
        source = s;
        duration = d;
        events = new Vector(1, 1);
    }

    /**
     * Returns the content source of this clip
     * @return source
     */
    public final Source getSource() {
        return source;
    }

    /**
     * Returns the estimated interval of this clip or -1
     * if undefined
     * @return duration interval in time base
     */
    public final long getDuration() {
        return duration;
    }

    /**
     * Updates this rendering block in the presentation timeline
     * @param algnd offset of interval into timeline
     * @param e end of queue
     */
    public final void updateRange(long algnd, long e) {

        super.setStart(algnd);
        // The end is start plus duration, clipped to e unless e is -1. For example, start 10,
        // duration 5 and e=12 give an end of 12.
        super.setEnd(algnd+duration);

        if (e != -1) {

            if (super.getEnd() > e) {

                super.setEnd(e);
            }
        }
    }

    /**
     * Returns this clip regardless of the offset.
     * @param d
     * @return this
     */
    public final Clip findAt(long d) {

        // This ignores d. Callers such as MediaSequence.findAt() must check the range themselves.
        return this;
    }

    /**
     * Returns the label of this element
     * @return value or null if none.
     */
    public final String getLabel() {

        return label;
    }

    /**
     * Maps an event to the visual observer. This method is
     * invoked to connect a visible interactive event source
     * to a timed block.
     * @param kind widget type
     * @param idx id within the total number of widgets of the
     * same kind
     */
    public final void mapEvent(int kind, int idx) {

        // The code is 1010 + 2 × (kind - 110) + idx for kinds 110–112 and idx 0 or 1. For example,
        // kind 111 with idx 1 gives 1013. Any other pair gives -10000, meaning no event.
        int c = -10000;
        switch(kind) {
        case 110: {
            switch(idx) {
            case 0: {
                c = 1010; break;
            }
            case 1: {
                c = 1011; break;
            }
            }
            break;
            }
            case 111: {
            switch(idx) {
            case 0: {
                c = 1012; break;
            }
            case 1: {
                c = 1013; break;
            }
            }
            break;
            }
            case 112: {
            switch(idx) {
            case 0: {
                c = 1014; break;
            }
            case 1: {
                c = 1015; break;
            }
            }
            break;
        }
        }

        eventCode = c;
    }

    /**
     * Returns an event code that this type of timed
     * block might map to.
     * @return event id or -10000 if none
     */
    public final int getEventCode() {
        return eventCode;
    }

    /**
     * Renders a region of the timeline represents by this
     * object context.
     * @param out stream to render to
     * @param timebase to use when this block was created
     */
    public final void render(Input out, long timebase) {

        // An event is scheduled only if the scheduler clock has not passed this clip's end and the
        // clip starts before timebase. The event fires at the clip start.
        if (TaskScheduler.getInstance().
            now() <= super.getEnd() &&
            super.getStart() < timebase) {

            TaskScheduler.getInstance().
                schedule(new BlockEvent(
                    null,
                    super.getStart(),
                    eventCode,
                    out,
                    "show "));
        }
    }

    /**
     * Adds an event to this clip.
     * @param e event instance
     */
    public final void addEvent(Event e) {

        events.addElement(e);
    }

    /**
     * Returns the event vector.
     * @return value or zero length vector if none could be
     * found
     */
    public final Vector getEvents() {

        // This returns the clip's own vector, not a copy, so changes made by the caller affect
        // this clip.
        events.trimToSize();
        return events;
    }

    /**
     * Sets event vector to a new value.
     * @param n value
     */
    public final void setEvents(Vector n) {
        // The vector is stored by reference, and addEvent() appends to it.
        events = n;
    }

    /**
     * Returns the element as a vector.
     * @return a new vector containing this element
     */
    public final Vector asList() {
        Vector v = new Vector(1);
        v.addElement(this);
        return v;
    }

    /**
     * Returns a list of items as stored in the content
     * connected to this clip
     * @return list or a zero-size Vector
     */
    public final Vector getSourceItems() {
        // A null source gives a zero-size vector.
        if (source == null) {
            return new Vector(0);
        }
        return source.getItems();
    }
}
