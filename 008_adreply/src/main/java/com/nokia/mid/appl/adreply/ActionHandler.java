package com.nokia.mid.appl.adreply;

/**
 * Acts on a chosen contact of the ignored group (a message to it) and records sent messages in
 * the chat history.
 */
public class ActionHandler {
	public void handle(long id) {
		KQQMIDlet.chatInput.showInput(id, false);
	}

	public void addSentMessage(String uin, String text) {
		KQQMIDlet.cacheStore.add(uin, text);
	}
}
