/*
 * Callbacks that UpdateClient's static starters run on new background threads.
 */
package com.nokia.mid.appl.search.cm;

public interface UpdateController {
	void updatePlugins(boolean forced);

	void checkUpdates(boolean forced);
}
