/*
 * Single callback that tells an object to refresh.
 */
package com.nokia.mid.appl.vira;

public interface Refreshable {
	public void onRefresh();
}
