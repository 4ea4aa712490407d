package com.nokia.mid.appl.adreply;

import java.util.Vector;

/**
 * The session's chat history: pairs of contact number and text, received and sent.
 */
public class CacheStore {
	public Vector history = new Vector();

	public void add(String uin, String text) {
		history.addElement(uin);
		history.addElement(text);
	}
}
