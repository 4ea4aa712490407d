/*
 * Base class whose hooks do nothing by default; getState reports -1, and new instances start
 * enabled but inactive.
 */
package com.nokia.mid.appl.rally3d;

class Module {

	int counter;
	boolean enabled = true;
	boolean active = false;

	Module() {
	}

	void onTimer(int i) {
	}

	void onKey(int i) {
	}

	void reset() {
	}

	int getState() {
		return -1;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
