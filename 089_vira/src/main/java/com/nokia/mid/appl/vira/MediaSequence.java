package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the base for a TimedBlock that contains
 * more TimedBlocks in a sequential order.
 */
public class MediaSequence extends TimedBlock {

    /**
     * Block identifier
     */
    private String name = null;

    /**
     * Holds child elements
     */
    protected Vector children = null;

    /**
     * Constructs a new sequence with a name.
     *@param n name
     */
    public MediaSequence(String n) {
        super();

        // The child list starts with capacity 8 and grows by 4.
        children = new Vector(8, 4);
        name = n;
    }

    /**
     * Updates this rendering block in the presentation timeline
     * @param algnd offset of interval into timeline
     * @param e end of queue
     */
    public void updateRange(long algnd, long e) {

        // Children are laid out end to end, each starting where the previous one ended. For
        // example, starting at 0 with durations 3 and 5 gives 0–3 and 3–8.
        long r = algnd;
        super.setStart(algnd);
        TimedBlock blk = null;
        for (int i=0;i<children.size();++i) {

            blk = (TimedBlock)children.elementAt(i);
            blk.updateRange(r, e);
            r = blk.getEnd();

            // Only a positive e truncates. The first child that reaches e is clipped to it, and
            // the children after it are not updated at all.
            if (e > 0 && r >= e) {

                // truncate
                blk.setEnd(e);
                super.setEnd(e);
                return;
            }
            // The sequence end is taken from the last child. With no children, the end is not set
            // here.
            if (i == (children.size()-1)) {

                super.setEnd(r);
            }
        }
    }

    /**
     * Finds a clip at given timeline offset, recursive
     * @param d at offset
     * @return clip or null if none could be found
     */
    public final Clip findAt(long d) {

        // Every child must implement Segment. A found clip counts only when d lies in its
        // half-open range start..end. This check matters because Clip.findAt() returns the clip
        // regardless of d.
        Clip clip = null;
        children.trimToSize();
        Enumeration elems = children.elements();
        while (elems.hasMoreElements()) {

            Segment s = (Segment)elems.nextElement();
            clip = s.findAt(d);
            if (clip != null) {

                if (d >= clip.getStart() &&
                    d < clip.getEnd()) {
                    break;
                }
            }
            clip = null;
        }
        return clip;
    }

    /**
     * Returns the label of this element
     * @return value or null if none.
     */
    public final String getName() {

        return name;
    }

    /**
     * Inserts a sub element into this one
     * @param t
     */
    public final void addChild(TimedBlock t) {

        children.addElement(t);
    }

    /**
     * Renders a region of the timeline represents by this
     * object context.
     * @param out stream to render to
     * @param timebase to use when this block was created
     */
    public void render(Input out, long timebase) {

        TimedBlock es[] = null;
        es = new TimedBlock[children.size()];
        // Rendering works on an array copy, so changes to children during render do not affect
        // this pass.
        children.copyInto(es);

        for (int i=0;i<es.length;++i) {

            TimedBlock e = es[i];
            e.render(out, timebase);
        }
    }

    /**
     * Returns a vector with all the clips of this sequence
     * @return list or a zero sized vector
     */
    public final Vector getAllClips() {

        Vector all = new Vector();
        for (int i=0;i<children.size();++i) {

            // Each child contributes its clips in the order given by asList(). For a Clip, that is
            // just the clip itself.
            Segment s = (Segment)children.elementAt(i);
            Enumeration e = s.asList().elements();
            while (e.hasMoreElements()) {

                all.addElement(e.nextElement());
            }
        }
        return all;
    }

    /**
     * Returns the sum of the durations of all children.
     * @return total duration
     */
    public final long getTotalDuration() {

        long total = 0;
        for (int i=0;i<children.size();++i) {

            // Durations are summed as reported. A clip with an undefined duration contributes -1.
            total += ((Segment)children.elementAt(i)).getDuration();
        }
        return total;
    }
}
