package com.nokia.mid.appl.vira;

/**
 * A composite segment that represents a group of child segments.
 * When locked, children keep their own durations and are rendered together.
 */
public class GroupSegment extends CompositeSegment {
    /** Whether this group is locked */
    private boolean locked = false;

    /** The parent composite segment */
    private CompositeSegment parent = null;

    /** Label for this group */
    private String label;

    /**
     * Creates a new group segment with the given label.
     *
     * @param name the name of this segment
     * @param label the label for this group
     */
    public GroupSegment(String name, String label) {
        // A locked group keeps the sum of its children's durations and renders every child at one
        // time. An unlocked group clips children to its end.
        super(name);
        this.label = label;
    }

    /**
     * Sets the locked state of this group.
     *
     * @param locked whether this group should be locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Checks if this group is locked.
     *
     * @return true if the group is locked, false otherwise
     */
    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Returns the label of this group.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Updates this group and its children.
     *
     * @param start the start time
     * @param end the end time
     */
    public void advance(long start, long end) {
        long nextStart = start;
        super.setStart(start);
        // Each child starts where the previous one ended.
        for (int i = 0; i < children.size(); i++) {
            TimeRange item = (TimeRange) children.elementAt(i);

            if (locked == false) {
                // Simply overwrite child's start and end time.
                item.advance(nextStart, end);
            } else {
                // Keep duration of children, ignore crop mark.
                item.advance(nextStart, -1);
            }
            // When a child is clipped, nextStart is clipped too, so later children start at the
            // group end.
            nextStart = item.getEnd();
            if (nextStart > end && locked == false) {
                item.setEnd(end);
                nextStart = end;
            }
        }

        // With no children the group ends where it starts. A locked group can end past the given
        // end.
        super.setEnd(nextStart);
    }

    /**
     * Renders this group and its children.
     *
     * @param handler the renderer to use
     * @param directRender the render time
     */
    public void render(PlaybackController handler, long directRender) {
        if (locked == false) {
            // Handler children individually by calling their render method.
            super.render(handler, directRender);
        } else {
            // Render every child at the group's start plus the summed duration of all children.
            long duration = totalWeight();

            // Iterating a copy keeps the loop steady if children changes during rendering.
            TimeRange[] array = new TimeRange[children.size()];

            children.copyInto(array);

            for (int i = 0; i < array.length; i++) {
                array[i].render(handler, super.getStart() + duration);
            }
        }
    }

    /**
     * Calculates the total weight of all children.
     *
     * @return the total duration
     */
    private long totalWeight() {
        long offset = 0;

        TimeRange[] array = new TimeRange[children.size()];

        children.copyInto(array);

        for (int i = 0; i < array.length; i++) {
            // Every child must be a Timeline, or this cast throws ClassCastException.
            offset += ((Timeline) array[i]).getDuration();
        }
        return offset;
    }

    /**
     * Returns the parent composite segment.
     *
     * @return the parent or null
     */
    public CompositeSegment getParent() {
        return parent;
    }

    /**
     * Sets the parent composite segment.
     *
     * @param parent the parent to set
     */
    public void setParent(CompositeSegment parent) {
        this.parent = parent;
    }
}
