package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Resource for a sequence of timelines
 */

public class MediaSequence extends Resource {
    private String name = null;

    protected Vector children = null;

    /**
     * Construct sequence of Timelines
     * @param name Name of sequence resource
     */
    public MediaSequence(String name) {
	children = new Vector(8, 4);
	this.name = name;
    }

    /**
     * Advance the temporal position of this sequence
     * @param position - number of milliseconds from beginning of sequence
     * @param displayTime - total duration this sequence should last
     */
    public void advance(long position, long displayTime) {
	// Each child starts where the previous one ended; the first starts at position.
	long now = position;
	super.setStart(position);
	for (int i = 0; i < children.size(); i++) {
	    Resource resource = (Resource) children.elementAt(i);
	    resource.advance(now, displayTime);
	    now = resource.getEnd();
	    // A displayTime of zero or less means no cap. Otherwise the first child whose end reaches
	    // displayTime is clipped to it, the sequence ends there, and later children are not
	    // advanced. For example, with displayTime 5000 and children ending at 3000 and then 6000,
	    // the second child and the sequence both end at 5000.
	    if (displayTime > 0 && now >= displayTime) {
		resource.setEnd(displayTime);
		super.setEnd(displayTime);
		break;
	    } else if (i == children.size() - 1) {
		//Last child
		super.setEnd(now);
	    }
	}
    }
    
    /** 
     * Find block that should be active in this Timeline at given
     * moment in time.
     * @param now - time
     * @return null if no block is active, otherwise the first block found
     * that contains the time
     */

    public final MenuEntry findAt(long now) {
	// Every child must be a Timeline here, although addChild accepts any Resource.
	children.trimToSize();
	MenuEntry activeBlock = null;
	Enumeration timeLines = children.elements();
	while (timeLines.hasMoreElements()) {
	    Timeline timeline = (Timeline) timeLines.nextElement();
	    MenuEntry block = timeline.getBlockAt(now);
	    // The block is kept only if now lies in its half-open span [start, end).
	    if (block != null && now >= block.getStart() && now < block.getEnd()) {
		activeBlock = block;
		break;
	    }
	}
	return activeBlock;
    }

    /**
     * Returns the name of this sequence. 
     * @return the name of the resource
     */
    public final String getName() {
	return name;
    }

    /**
     * Add a timeline to this sequence
     * @param resource Resource timeline to add
     */
    public final void addChild(Resource resource) {
	children.addElement(resource);
    }

    /**
     * Render all child Timelines.
     */
    public void render(PlaybackController controller, long counter) {
	Resource[] array = null;
	array = new Resource[children.size()];
	// Rendering walks a copy, so children added while rendering are not drawn in this pass.
	children.copyInto(array);
	for (int i = 0; i < array.length; i++) {
	    Resource resource = array[i];
	    resource.render(controller, counter);
	}
    }

    /**
     * Get all items in this sequence
     * @return Vector of MenuEntry items
     */
    public final Vector getAllItems() {
	Vector blocks = new Vector();
	for (int i = 0; i < children.size(); i++) {
	    Timeline timeline = (Timeline) children.elementAt(i);
	    Vector items = timeline.getBlocks();
	    Enumeration enumeration = items.elements();
	    while (enumeration.hasMoreElements()) {
		blocks.addElement(enumeration.nextElement());
	    }	    
	}
	return blocks;
    }

    /**
     * Get total size of this sequence (by adding up all contained timelines)
     * @return size of sequence (in milliseconds)
     */
    public final long getTotalSize() {
	long totalTime = 0;
	for (int i = 0; i < children.size(); i++) {
	    Timeline timeline = (Timeline) children.elementAt(i);
	    // This is the sum of each timeline's getCurrentTime, not the end set by advance.
	    totalTime += timeline.getCurrentTime();
	}
	return totalTime;	
    }
}
