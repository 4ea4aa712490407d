package com.nokia.mid.appl.adreply;

/**
 * Hears what the socket worker (SocketCommunicator) and its ReaderThread report.
 */
public interface CommListener {
	void onConnectResult(SocketCommunicator comm, boolean ok);

	void onConnectError(SocketCommunicator comm);

	void onDisconnect(SocketCommunicator comm);

	/** One line the server sent, without its line end. */
	void onReceive(SocketCommunicator comm, String line);
}
