/*
 * Declares one no-argument refresh callback for implementers to provide.
 */
package com.nokia.mid.appl.vira;

public interface Refreshable {
	public void refresh();
}
