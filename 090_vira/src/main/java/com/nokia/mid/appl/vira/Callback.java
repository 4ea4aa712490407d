/*
 * Two notifications: onValue carries an int, onDone carries nothing.
 */
package com.nokia.mid.appl.vira;

public interface Callback {

	public void onValue( int i );

	public void onDone();
}
