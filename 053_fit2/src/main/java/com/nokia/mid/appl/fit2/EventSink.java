package com.nokia.mid.appl.fit2;

/**
 * The meaning of status and source depends on each caller.
 */
interface EventSink {

	/** Delivers an event code with a source that depends on the context. */
	public void onEvent(int status, Object source);
}
