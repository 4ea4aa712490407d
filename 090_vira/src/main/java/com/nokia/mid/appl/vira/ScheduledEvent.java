/*
 * A single timed event that serves as its own one-segment timeline. advance sets its start and
 * clipped end, mapEvent picks an event code from a pair of input types, and render dispatches an
 * Event with that code through EngineManager while the current time still falls within the window.
 * Children are kept in a growable vector, and the owner supplies the item list.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public class ScheduledEvent extends TimeRange implements Timeline {

	private Vector children = null;

	private String name = null;

	private long duration = -1;

	private DrawableGroup owner = null;

	private int eventCode = -10000;

	public ScheduledEvent(String name, DrawableGroup owner, long duration) {
		super();
		this.name = name;
		this.owner = owner;
		this.duration = duration;
		children = new Vector(1, 1);
	}

	public DrawableGroup getOwner() {
		return owner;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * The end is start plus duration, clipped to endTime unless endTime is -1, which means no
	 * limit. Example: start 100, duration 50, endTime 120 gives end 120.
	 */
	public void advance(long startTime, long endTime) {
		super.setStart(startTime);
		super.setEnd(startTime + duration);
		if (endTime == -1L) {
			return;
		} 
		if (super.getEnd() > endTime) {
			super.setEnd(endTime);
		}
	}

	public ScheduledEvent getSegment(long n) {
		return this;
	}

	public String getName() {
		return name;
	}

	/**
	 * Any pair outside types 110-112 with codes 0 or 1 leaves the code at -1; the initial -10000
	 * only holds before the first call.
	 */
	public void mapEvent(int js2meEventType, int romeoEventType) {
		int ec = -1;

		if (js2meEventType == 110) {
			switch (romeoEventType) {
			case 0:
				ec = 1010;
				break;
			case 1:
				ec = 1011;
				break;
			}
		} else if (js2meEventType == 111) {
			switch (romeoEventType) {
			case 0:
				ec = 1012;
				break;
			case 1:
				ec = 1013;
				break;
			}

		} else if (js2meEventType == 112) {
			switch (romeoEventType) {
			case 0:
				ec = 1014;
				break;
			case 1:
				ec = 1015;
				break;
			}
		}

		eventCode = ec;
	}

	public int getEventCode() {
		return eventCode;
	}

	public void render(PlaybackController handler, long until) {
		long now = EngineManager.getInstance().currentTime();
		if ((now > super.getEnd()) || (super.getStart() >= until)) {
			return;
		}
		Event e = new Event(null, super.getStart(), eventCode, handler, "show "
				+ "");
		EngineManager.getInstance().dispatch(e);
	}

	public void addChild(ActionNode e) {
		children.addElement(e);
	}

	public Vector getChildren() {
		children.trimToSize();
		return children;
	}

	public void setChildren(Vector c) {
		children = c;
	}

	public Vector getSegments() {
		Vector ret = new Vector(1);
		ret.addElement(this);
		return ret;
	}

	public Vector getOwnerItems() {
		return this.getOwner().getItems();
	}

}
