package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * The root block of a file, specifying content and children (rules to be
 * checked after this block is scheduled). This class can be considered to
 * correspond most closely to a chapter.
 */
public final class MenuEntry extends Resource implements Timeline {

	/** The children of this menu. */
	private Vector children = null;
	/** Name of this menu. */
	private String name = null;

	/** The duration of this menu. */
	private long duration = -1L;

	/** The parent of this menu. */
	private ItemContainer parent = null;
	
	/** The soft key action if present */
	private int softKey = -10000;

	/**
	 * Creates a new Menu entry instance.
	 * 
	 * @param name
	 *            of menu should be unique within doc
	 * @param parent
	 *            ItemContainer of the menu 
	 * @param duration
	 *            Menu duration
	 */
	public MenuEntry(final String name, final ItemContainer parent, final long duration) {
		this.name = name;
		this.parent = parent;
		this.duration = duration;
		// Starts with room for one child and grows by one element at a time.
		children = new Vector(1, 1);
	}

	/**
	 * Returns the parent of this menu.
	 * @return the parent ItemContainer.
	 */
	public final ItemContainer getParent() {
		return parent;
	}

	/**
	 * @return the duration of this menu.
	 */
	public final long getCurrentTime() {
		// Returns the fixed duration given at construction, not a clock reading.
		return duration;
	}

	/**
	 * Optimization measure used during resource scheduling to include a maximum
	 * duration for this block.
	 * 
	 * @param ustart
	 *            is Start time for the block.
	 * @param endTime
	 *            time over which to cap the end, or -1 for none */
	public final void advance(final long ustart, final long endTime) {
		// The window runs from ustart to ustart plus duration, capped at endTime unless endTime is
		// -1. For example, ustart 1000, duration 500 and endTime 1200 give an end of 1200.
		setStart(ustart); // add offset
		this.setEnd(ustart + this.duration);
		if (endTime != -1L && this.getEnd() > endTime) {
			this.setEnd(endTime);
		}
	}

	/**
	 * Returns a block at the defined time.
	 * @param time of the block.
	 * @return a menu block at  the given time.
	 */
	public final MenuEntry getBlockAt(final long time) {
		// Always returns this block, whatever the time.
		return this;
	}

	/**
	 * Returns the name of this menu.
	 * @return the name of of this menu.
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the softkeys. Positions are 110 to 112, types are 0 or 1.
	 * @param position The softkey location.
	 * @param type the softkey type.
	 **/
	public final void mapSoftKey(final int position, final int type) {
		// An unknown position or type leaves -1, which replaces any earlier mapping. The value is
		// 1010 + 2 * (position - 110) + type, so 111 with type 1 gives 1013.
		int sta = -1;
		if (position == 110) {
			switch (type) {
				case 0:
					sta = 1010;
					break;

				case 1:
					sta = 1011;
					break;

				default:
			}

		} else if (position == 111) {
			switch (type) {
				case 0:
					sta = 1012;
					break;

				case 1:
					sta = 1013;
					break;

				default:
					// DO-NOTHING
			}

		} else if (position == 112) {
			switch (type) {
				case 0:
					sta = 1014;
					break;

				case 1:
					sta = 1015;
					break;

				default:
					// DO-NOTHING
			}
		}
		softKey = sta;
	}
	
	/** 
	 * Returns the soft key action 
	 * @return softkey action */
	public final int getSoftKey() {
		return softKey;
	}

	/**
	 * Schedules playback of this block based on the given controller.
	 * @param controller
	 *            PlaybackController used to handle event for the schedule in
	 *            which this block is participating.
	 * @param blockEnd
	 *            end of a block for which timed task has to be scheduled
	 */
	public final void render(final PlaybackController controller, final long blockEnd) {
		// Skips a block whose end has already passed on the network-adjusted clock, or that starts
		// at or after blockEnd.
		if (EventScheduler.getInstance().now() > getEnd()
				|| getStart() >= blockEnd) {
			return; // skip those already over
		}
		// The task fires at the block's start time and carries the mapped soft key value.
		EventScheduler.getInstance().schedule(new TimedTask(null, getStart(), this.softKey, controller, "show " + ("")));
	}

	/**
	 * Adds child block to this block to be checked following expiry.
	 * @param b
	 *            child to be checked following scheduling this block. 
	 */
	public final void addChild(final RuleSet b) {
		children.addElement(b);
	}

	/**
	 * Obtains child blocks of this block.
	 * @return Vector containing children of this block
	 */
	public final Vector getChildren() {
		// Shrinks capacity and returns the live vector, not a copy.
		children.trimToSize();
		return children;
	}

	/**
	 * Provides block with its list of child blocks.
	 * @param newChildren
	 *            to be added to this block.
	 * 
	 */
	public final void setChildren(final Vector newChildren) {
		// Later addChild calls go into the vector given here.
		this.children = newChildren;
	}

	/**
	 * Returns a list of primary blocks which exists. As this block doesn't have
	 * such a list, return a Vector containing itself by default.
	 * @return  Vector containing this block object
	 */
	public final Vector getBlocks() {
		Vector v = new Vector(1);
		v.addElement(this);
		return v;
	}

	/**
	 * Retrieves siblings of this entry.
	 * 
	 * @return Vector containing any siblings.
	 */
	public final Vector getParentChildren() {
		// Requires a non-null parent. Siblings are the parent's action list.
		return parent.getActions();
	}

}
