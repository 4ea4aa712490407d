/*
 * Declares a single callback that receives an ActionRequest and returns a boolean result.
 */
package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.ActionRequest;

public interface ActionListener {
	
	public abstract boolean doActionRequest(ActionRequest param);
}
