/*
 * Access point with no state; each getter returns a fixed value.
 */
package com.nokia.mid.iapinfo;

public class AccessPoint {

	public AccessPoint() {
	}

	public String getName() {
		return "";
	}

	public int getID() {
		// Every instance returns the same -1.
		return -1;
	}
}
