package com.nokia.mid.appl.bluetoothrace;

import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

//Thread within a BluetoothServer instance waiting for a client connection
class ConnectionAcceptor implements Runnable {

	private BluetoothServer m_listener = null;
	private StreamConnectionNotifier m_notifier = null;

	//Constructor
	public ConnectionAcceptor(BluetoothServer listener,
			StreamConnectionNotifier notifier) {
		super();
		m_listener = listener;
		m_notifier = notifier;
	}

	//Thread run method
	public void run() {
		try {
			//Wait for connection (blocking)
			System.out.println("acceptAndOpen()...");
			// Blocks until one client connects. Each run accepts one connection, then the thread
			// ends.
			StreamConnection conn = m_notifier.acceptAndOpen();
			System.out.println("returned\n");
			m_listener.addClient(conn);
		} catch (IOException ex) {

		}

	}

}
