/*
 * A Serializable record that also supplies the integer key code DataFile uses for directory
 * lookups.
 */
package com.nokia.mid.appl.sa.data;

public interface DataObject extends Serializable {
	public int getKeyCode();
}
