/*
 * Checked exception whose message joins the cache id, the thrower's class name, the cause's class
 * and message, and a user note.
 */
package com.nokia.mid.appl.vira;

final class CacheFullException extends Exception {
	
	public CacheFullException(int identifier, Throwable th, String message,Class thrower) {
		// Both th and thrower are dereferenced here, so passing null for either throws
		// NullPointerException instead.
		super("Cache with id: " +identifier+" is full "
				+ "\n\rOriginated from: "+thrower.getName()
				+ "\n\rReason: "+ th.getClass()
				+ "\n\roriginal msg: "+th.getMessage()
				+ "\n\ruser message: "+message);
	}

}
