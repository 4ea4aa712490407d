/*
 * Wraps one ComponentSpec set at construction and returns it unchanged.
 */
package com.nokia.mid.appl.vira;

public class Holder {

	public ComponentSpec getData() {
		return data;
	}

	/**
	 * Creates a new instance
	 */
	public Holder( ComponentSpec data ) {
		this.data = data;
	}

	private ComponentSpec data = null;
}
