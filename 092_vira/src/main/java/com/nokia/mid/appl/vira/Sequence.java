package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Temporal object for <seq> and <equ> smil elements
 */
public final class Sequence extends Resource {
	private String title = null;
	private int kind = -1;
	private int level = -1;
	MediaSequence mainBlock = null;
	private RequestContext owner;
	/**
	 * Child elements of the seq in insertion order; lookups by time or name return the first
	 * match.
	 */
	Vector elements = null;
	private String firstName = "";

	/**
	 * Contruct new Sequence object. It should be initialized with proper kind,
	 * main block and level
	 */
	public Sequence(RequestContext netStreams, String ttl) {
		super();
		owner = netStreams;
		// Starts with room for 10 elements and grows by 2 at a time.
		elements = new Vector(10, 2);
	}

	public void setKind(int k) {
		kind = k;
	}

	/*
	 * implementation of base resource clock ticking
	 */
	public void onTick(long time) {

		super.setCurrentTime(time);
		// Stores the tick time before advancing, then moves the main block up to this sequence's
		// end, which for kind 110 comes from the main block's own duration.
		mainBlock.advance(time, getEndTime());

	}

	/**
	 * Time range changes are not used by sequences.
	 */
	public void advance(long sMs, long dMs) {
	}

	/*
	 * provide the entry of the main block which should be set up to the
	 * foreground at the given time, or null if the time is outside the main
	 * block
	 */
	public MenuEntry findBlockAt(long time) {
		MenuEntry entry = null;
		MediaSequence seq = mainBlockAt(time);
		if (seq != null) {
			entry = seq.findAt(time);
		}
		return entry;

	}

	/**
	 * Find an element object to be displayed at the given time, within this one
	 * sequence. Elements means objects listed as child of <seq> element, not
	 * the main media block.
	 */
	public MenuEntry findElementAt(long time) {
		TrackGroup el = findElementContaining(time);
		if (el != null) {
			return el.findAt(time);
		}
		return null;
	}

	/**
	 * Find an element object, which can be displayed at the given time, within
	 * this one sequence. Elements means objects listed as child of <seq>
	 * element, not the main media block.
	 */
	private TrackGroup findElementContaining(long t) {
		int i;
		TrackGroup elem = null;

		for (i = 0; i < elements.size(); i++) {
			TrackGroup e = (TrackGroup) elements.elementAt(i);
			// Ranges are half-open, start inclusive and end exclusive: an element spanning 2000 to
			// 5000 matches at 4999 but not at 5000, so a following element starting at 5000 wins
			// there.
			if ((t >= e.getStartTime()) && (t < e.getEndTime())) {
				elem = e;
				break;
			}
		}
		return elem;
	}

	/**
	 * Get the main block, if its time range contains specified time
	 * 
	 * @param time time to test
	 * 
	 * @return main block or null, if the time is out of its range
	 */
	private MediaSequence mainBlockAt(long time) {
		// Same half-open rule as for elements; mainBlock must be set before any time lookup.
		return (time >= mainBlock.getStartTime() && time < mainBlock
				.getEndTime()) ? mainBlock : null;

	}

	public boolean activate(String toBeActive, long time,
			PlaybackController sp) {

		boolean rval = false;
		// Resets every element except the named one before anything else, even when the name
		// matches no element or is the main block.
		deactivateOthers(toBeActive);

		if (toBeActive.equals(mainBlock.getName())) {

			// Uses the scheduler's clock, not the time argument; once the main block has ended,
			// nothing is rendered and false is returned.
			if (EventScheduler.getInstance().now() < mainBlock.getEndTime()) {
				// if the moment of time is within main block we render it
				mainBlock.render(sp, getEndTime());
				rval = true;
			}

		} else {

			/*
			 * lookup media sequence corresponding to name
			 */

			TrackGroup elem = findElementByName(toBeActive);
			if (elem != null) {

				rval = true;
				// Advances before rendering, so the element shows its state at the requested time.
				elem.advance(time, getEndTime());
				elem.render(sp, getEndTime());

				/**
				 * Check if we have to set up termination of the element
				 */
				MediaSequence seq = elem.getParent();
				// firstName is set at most once, by the first activated element whose name equals
				// its own sequence's name. An element inside another non-main sequence instead
				// moves that sequence to the element's end. The end task is scheduled 10 ms after
				// the element's end.
				if (seq != null) {
					/*
					 * check if this one is equ or subsequence
					 */
					if (firstName.length() == 0) {
						/*
						 * set first subsequence name that is not the main one
						 */
						if (elem.getName().equals(seq.getName())) {
							firstName = elem.getName();
						} else if (!seq.getName().equals(mainBlock.getName())) {
							seq.advance(elem.getEndTime(), getEndTime());
						}
					}

					/**
					 * Schedule equ or subseq end
					 */
					EventScheduler
							.getInstance()
							.schedule(
									new TimedTask(null, elem.getEndTime() + 10,
											4, sp,
											"Subseq_end"));

				} else if (seq == null) {
					/*
					 * Now, its just reference to some object so enforce
					 */
					EventScheduler.getInstance().schedule(
							new TimedTask(this, elem.getEndTime(),
									5, sp,
									"forced_block_end"));
				}
			}
		}
		return rval;
	}

	/**
	 * Find block by its name.
	 * 
	 * @param name of searched block
	 * @return or null if not found
	 */
	public MediaSequence findBlockByName(String name) {
		// The main block takes precedence over an element with the same name.
		return mainBlock.getName().equals(name) ? mainBlock
				: findElementByName(name);
	}

	/**
	 * Search block, which is active in time.
	 * 
	 * @param time to test
	 * @returns block at specified time, may be the main block
	 */

	public MediaSequence findBlockOrMain(long time) {
		TrackGroup elem = findElementContaining(time);
		// Falls back to the main block when no element contains the time.
		return elem != null ? (MediaSequence) elem : mainBlock;
	}

	private void deactivateOthers(String name) {
		int i;
		for (i = 0; i < elements.size(); i++) {
			TrackGroup el = (TrackGroup) elements.elementAt(i);
			if (!el.getName().equals(name)) {
				// Moves each other element's clock and advance range to a fixed far-negative time.
				el.setCurrentTime(-999999999L);
				el.advance(-999999999L,
						-999999999L);
			}
		}
	}

	final TrackGroup findElementByName(String toBeActive) {
		TrackGroup elem = null;
		for (Enumeration e = elements.elements(); e.hasMoreElements();) {
			TrackGroup el = (TrackGroup) e.nextElement();
			if (el.getName().equals(toBeActive)) {
				elem = el;
				break;
			}
		}
		return elem;
	}

	public int getKind() {
		return kind;
	}

	public void setMainBlock(MediaSequence mainSeq) {
		this.mainBlock = mainSeq;

	}

	public void addElement(TrackGroup el) {
		elements.addElement(el);
	}

	/**
	 * @return the time when this sequence block should finish
	 */
	public long getEndTime() {
		// For kind 110 the end is the start plus the main block's duration; for example, a start
		// of 2000 and a duration of 8000 end at 10000, whatever the base end time is.
		if (kind == 110) {
			return super.getStartTime() + mainBlock.getTotalSize();
		}
		return super.getEndTime();

	}

	public void render(PlaybackController sp, long nextTime) {
		mainBlock.render(sp, nextTime);
		EventScheduler.getInstance().schedule(
				new TimedTask(this, mainBlock.getEndTime(), endType(), sp,
						"BlockEnd (mainSequence):" + endType()));

	}

	public int getLevel() {
		return level;
	}

	public void startBlock(PlaybackController rp, long time) {
		int type = startType();

		EventScheduler.getInstance().schedule(
				new TimedTask(this, time, type, rp, "blockStart:"
						+ (type == 0 ? "NORMAL_START"
								: (type == 1 ? "PRIVATE_START"
										: "" + type)) + " title:" + title));

	}

	private int startType() {
		// Only kind 111 gives start type 0, which is logged as NORMAL_START; every other kind
		// gives 1, logged as PRIVATE_START.
		return kind == 111 ? 0
				: 1;
	}

	public int endType() {
		return kind == 110 ? 6
				: 3;
	}

	/**
	 * @param level
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Test if there exist some active elements (with pages or links to show).
	 * 
	 * @return true if there are some
	 */
	public boolean hasActiveElements() {
		for (int i = 0; i < elements.size(); i++) {
			TrackGroup elem = (TrackGroup) elements.elementAt(i);
			// An element counts only while its end is after the scheduler's now. It must then be
			// active itself, or this sequence must still be running.
			if (elem.getEndTime() > EventScheduler.getInstance().now()) {
				// is the end of visibility time is in future
				if (elem.isActive()
						|| this.getEndTime() > EventScheduler.getInstance()
								.now()) {
					// the element is active or this sequence ends in future
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get name of the first non-main sequence.
	 * 
	 * @return name or empty string if no non-main sequences exist
	 */
	public String getFirstName() {
		return firstName;
	}

	public void setTitle(String string) {
		title = string;
	}

	/**
	 * Get presentation model, which own this sequence.
	 * 
	 * @return owning presentation
	 */
	public RequestContext getOwner() {
		return owner;
	}
}
