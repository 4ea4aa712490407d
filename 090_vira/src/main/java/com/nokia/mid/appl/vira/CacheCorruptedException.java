/*
 * Checked exception for a corrupted cache; its message joins the cache id, originating class, the
 * cause's class and message, and a caller note, with "\n\r" between parts.
 */
package com.nokia.mid.appl.vira;

final class CacheCorruptedException extends Exception {

	public CacheCorruptedException(int cacheId, Throwable t, String s,
	        Class class1) {
		super("Cache with id: " + cacheId + " is corrupted "
		        + "\n\rOriginated from: " + class1.getName() + "\n\rReason: "
		        + t.getClass() + "\n\roriginal msg: " + t.getMessage()
		        + "\n\ruser message: " + s);
	}
}
