package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holder for http headers and response data
 */

public final class Headers {
    private Hashtable table =  new Hashtable();
    /**
     * lastModified and statusCode stay -1 until assigned.
     */
    public long lastModified = -1;
    public int statusCode = -1;
    public byte[] body;

    /**
     * Get a contained header value
     * @param name header name, compared ignoring case
     * @return String value of header or null if header is absent
     */
    public final String get(String name) {
	// The lookup is linear and ignores case. If keys differ only in case, the first one enumerated
	// wins.
	Enumeration keys = table.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    if (key.equalsIgnoreCase(name)) {
		return (String) table.get(key);
	    }
	}
	return null;	
    }

    public final void put(String name, String value) {
	// Storing is case-sensitive and overwrites only an exactly matching name. Hashtable rejects a
	// null name or value.
	this.table.put(name, value);
    }

    public final Enumeration keys() {
	return this.table.keys();
    }
}
