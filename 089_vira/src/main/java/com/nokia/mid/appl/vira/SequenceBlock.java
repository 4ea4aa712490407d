/*
 * Timed block made of one main MediaSequence plus SubBlock subsequences, used to look up clips by
 * time and to react to named events. handleEvent renders whichever sequence the event names and
 * schedules follow-up BlockEvents on the TaskScheduler singleton. startBlock and endBlock schedule
 * the block's own start and end events. setMainBlock must be called before update, the lookups,
 * getEndTime for type 110 or any event handling, since all of them dereference mainBlock.
 */
package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

public final class SequenceBlock extends TimedBlock {
    private String title;
    private int type;
    private int subtype;
    private Presentation owner;
    Vector subsequences;
    MediaSequence mainBlock;
    /**
     * Set once, from the first handled subsequence whose name equals its block's name, and empty
     * until then.
     */
    private String activeTitle;

    public SequenceBlock(Presentation owner, String title) {
        this.title = title;
        type = -1;
        subtype = -1;
        mainBlock = null;
        subsequences = null;
        activeTitle = "";
        this.owner = owner;
        subsequences = new Vector(10, 2);
    }

    public final void setType(int newType) {
        type = newType;
    }

    /**
     * The start is stored first because getEndTime for type 110 is computed from it; the main
     * block then gets the new start-to-end range.
     */
    public final void update(long start) {
        super.setStartTime(start);
        mainBlock.updateRange(start, getEndTime());
    }

    public final void onWindow(long start, long end) {
    }

    public final Clip findItemAt(long position) {
        MediaSequence b;
        if ((b = findMainBlockAt(position)) != null)
            return b.findAt(position);
        return null;
    }

    public final Clip findSubAt(long position) {
        SubBlock s;
        if ((s = findSubsequenceAt(position)) != null)
            return s.findAt(position);
        else {
            return null;
        }
    }

    /**
     * Ranges are half-open, and the first match in insertion order wins; for example, start 1000
     * and end 2000 match 1999 but not 2000.
     */
    private SubBlock findSubsequenceAt(long position) {
        SubBlock foundSub = null;

        for (int i = 0; i < subsequences.size(); i++) {
            SubBlock b = (SubBlock) subsequences.elementAt(i);
            if (position >= b.getStart() && position < b.getEnd()) {
                foundSub = b;
                break;
            }
        }
        return foundSub;
    }

    private MediaSequence findMainBlockAt(long position) {
        MediaSequence foundSeq = null;
        if (position >= mainBlock.getStart() && position < mainBlock.getEnd())
            foundSeq = mainBlock;
        return foundSeq;
    }

    /**
     * Returns true when the event names the main block and that block has not yet ended, or when
     * it names a known subsequence. Every other subsequence is first pushed out of range. For a
     * subsequence with a block, the block's range is moved to start at the subsequence end only
     * while activeTitle is empty, the names differ and the block is not the main one, and a
     * Subseq_end event follows 10 units after the subsequence end. Without a block, a kind 5 event
     * aimed at this block is scheduled for the subsequence end.
     */
    public final boolean handleEvent(String eventId, long timestamp, Input i) {
        boolean result = false;
        deactivateOthers(eventId);
        if (eventId.equals(mainBlock.getName())) {
            long now = TaskScheduler.getInstance().now();
            if (now < mainBlock.getEnd()) {
                mainBlock.render(i, getEndTime());
                result = true;
            }
        } else {
            SubBlock ev;
            if ((ev = findSubsequence(eventId)) != null) {
                result = true;
                ev.updateRange(timestamp, getEndTime());
                ev.render(i, getEndTime());
                MediaSequence bl;
                if ((bl = ev.getBlock()) != null) {
                    if (activeTitle.length() == 0) {
                        if (ev.getName().equals(bl.getName()))
                            activeTitle = ev.getName();
                        else if (!bl.getName().equals(mainBlock.getName()))
                            bl.updateRange(ev.getEnd(), getEndTime());
                    }
                    TaskScheduler.getInstance().schedule(
                        new BlockEvent(null, ev.getEnd() + 10L, 4, i,
                            "Subseq_end"));
                } else if (bl == null) {
                    TaskScheduler.getInstance().schedule(
                        new BlockEvent(this, ev.getEnd(), 5, i,
                            "forced_block_end"));
                }
            }
        }
        return result;
    }

    public final MediaSequence findBlock(String name) {
        MediaSequence result = null;
        if (mainBlock.getName().equals(name))
            result = mainBlock;
        else
            result = findSubsequence(name);
        return result;
    }

    /**
     * A SubBlock is itself a MediaSequence here, so a covering subsequence wins over the main
     * block. The main block is returned for any position that no subsequence covers.
     */
    public final MediaSequence findBlockAtOrMain(long pos) {
        MediaSequence result = null;
        result = findSubsequenceAt(pos);
        if (result == null)
            result = mainBlock;
        return result;
    }

    private void deactivateOthers(String newName) {
        for (int i = 0; i < subsequences.size(); i++) {
            SubBlock b = (SubBlock) subsequences.elementAt(i);
            if (!b.getName().equals(newName)) {
                // Both the end and the range go to -999999999, so for non-negative times the
                // position lookups and hasActiveSub no longer see these subsequences.
                b.setEnd(-999999999L);
                b.updateRange(-999999999L, -999999999L);
            }
        }
    }

    final SubBlock findSubsequence(String name) {
        SubBlock result = null;
        for (Enumeration e = subsequences.elements(); e.hasMoreElements();) {
            SubBlock item = (SubBlock) e.nextElement();
            if (item.getName().equals(name)) {
                result = item;
                break;
            }
        }

        return result;
    }

    public final int getType() {
        return type;
    }

    public final void setMainBlock(MediaSequence s) {
        mainBlock = s;
    }

    public final void addSubsequence(SubBlock s) {
        subsequences.addElement(s);
    }

    /**
     * For type 110 the end follows the main block's total duration; for example, start 5000 plus
     * duration 3000 gives 8000.
     */
    public final long getEndTime() {
        if (type == 110)
            return super.getStartTime() + mainBlock.getTotalDuration();
        else
            return super.getEndTime();
    }

    /**
     * Renders the main block up to timestamp, then schedules the end event at the main block's own
     * end, with kind 6 for type 110 and 3 otherwise.
     */
    public final void endBlock(Input i, long timestamp) {
        mainBlock.render(i, timestamp);
        TaskScheduler scheduler = TaskScheduler.getInstance();
        scheduler.schedule(new BlockEvent(this, mainBlock.getEnd(),
            blockEndKind(), i, "BlockEnd (mainSequence):" + blockEndKind()));
    }

    public final int getSubtype() {
        return subtype;
    }

    /**
     * The event kind is 0 for type 111 and 1 for any other type; kindStr only labels the event.
     */
    public final void startBlock(Input i, long timestamp) {
        int eventKind = eventKind();
        String kindStr;
        if (eventKind == 0)
            kindStr = "NORMAL_START";
        else if (eventKind == 1)
            kindStr = "PRIVATE_START";
        else
            kindStr = eventKind + "";

        TaskScheduler scheduler = TaskScheduler.getInstance();
        scheduler.schedule(new BlockEvent(this, timestamp, eventKind, i,
            "blockStart:" + kindStr + " title:" + title));
    }

    private int eventKind() {
        int eventKind = 0;
        if (type == 111)
            eventKind = 0;
        else
            eventKind = 1;
        return eventKind;
    }

    public final int blockEndKind() {
        int result = 0;
        if (type == 110)
            result = 6;
        else
            result = 3;
        return result;
    }

    public final void setSubtype(int i) {
        subtype = i;
    }

    /**
     * True when some subsequence ends after now and is either active itself or belongs to this
     * block while its end time is still after now.
     */
    public final boolean hasActiveSub() {
        boolean result = false;

        for (int i = 0; i < subsequences.size(); i++) {
            SubBlock b = (SubBlock) subsequences.elementAt(i);
            if (b.getEnd() > TaskScheduler.getInstance().now()) {
                if (b.isActive()
                        || getEndTime() > TaskScheduler.getInstance().now()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public final String getActiveTitle() {
        return activeTitle;
    }

    public final void setTitle(String t) {
        title = t;
    }

    public final Presentation getOwner() {
        return owner;
    }
}
