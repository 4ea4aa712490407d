/*
 * A mutable holder of three scroll flags, written as booleans into every Register and Update
 * request that ActiveStandby2Connection builds.
 */
package com.nokia.mid.appl.sa.io.activestandby2;

public class BasicSettings {
	private boolean activateScrollUpDownEvents;
	/**
	 * This flag goes out under the name activate_scroll_events, not under a left/right name.
	 */
	private boolean activateScrollLeftRightEvents;
	private boolean activateScrollIcons;		

	/**
	 * Flags are read when each request is built, so a change made with a setter after register
	 * reaches the server only with the next update call.
	 */
	public BasicSettings(
			boolean activateScrollUpDownEvents, 
			boolean activateScrollLeftRightEvents, 
			boolean activateScrollIcons) {
		
		this.activateScrollUpDownEvents = activateScrollUpDownEvents;
		this.activateScrollLeftRightEvents = activateScrollLeftRightEvents;
		this.activateScrollIcons = activateScrollIcons;
	}

	/** Returns value of setting 'activateScrollIcons' */
	public final boolean isActivateScrollIcons() {
		return activateScrollIcons;
	}

	/** Sets value of setting 'activateScrollIcons' */
	public final void setActivateScrollIcons(boolean activateScrollIcons) {
		this.activateScrollIcons = activateScrollIcons;
	}

	/** Returns value of setting 'activateScrollLeftRightEvents' */
	public final boolean isActivateScrollLeftRightEvents() {
		return activateScrollLeftRightEvents;
	}

	/** Sets value of setting 'activateScrollLeftRightEvents' */
	public final void setActivateScrollLeftRightEvents(boolean activateScrollLeftRightEvents) {
		this.activateScrollLeftRightEvents = activateScrollLeftRightEvents;
	}

	/** Returns value of setting 'activateScrollUpDownEvents' */
	public final boolean isActivateScrollUpDownEvents() {
		return activateScrollUpDownEvents;
	}

	/** Sets value of setting 'activateScrollUpDownEvents' */
	public final void setActivateScrollUpDownEvents(boolean activateScrollUpDownEvents) {
		this.activateScrollUpDownEvents = activateScrollUpDownEvents;
	}
	
	/**
	 * The only check is for null; register and update run it before checkConnected, so a null
	 * settings fails before any connection state is checked or message built.
	 */
	public static final void checkValidity(final BasicSettings basicSettings) 
		throws NullPointerException, ActiveStandby2Exception {
		if (basicSettings == null)
			throw new NullPointerException("AS basic settings cannot be null");
	}
}
