package com.nokia.mid.appl.adreply;

/**
 * Receives the replies to a request (HttpPoster, NetworkClient): the request's key and the reply
 * record, or the error.
 */
public interface ConnectionListener {
	void onHttpResponse(String request, String response);

	void onHttpError(String request, String error);
}
