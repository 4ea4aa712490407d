package com.nokia.mid.appl.bluetoothrace;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Thread of a BluetoothUpdater reading the other phone's messages: each int id is handed to the
 * updater, which reads its payload, until an id that ends the session. A broken link ends the game.
 */
class MessageLoop implements Runnable {

	private BluetoothUpdater m_updater = null;
	private DataInputStream m_in = null;
	private boolean m_isServer;

	public MessageLoop(BluetoothUpdater updater, DataInputStream in, boolean isServer) {
		m_updater = updater;
		m_in = in;
		m_isServer = isServer;
	}

	public void run() {
		try {
			int msgId;
			do {
				msgId = m_in.readInt();
				m_updater.handleMessage(msgId);
			} while (m_updater.isRunningMessage(msgId));
		} catch (IOException ex) {
			System.out.println((m_isServer ? "SERVER" : "CLIENT") + " message loop: " + ex.getMessage());
			m_updater.stopGame();
		}
	}
}
