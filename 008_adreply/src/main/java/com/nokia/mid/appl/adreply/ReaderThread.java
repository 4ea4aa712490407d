package com.nokia.mid.appl.adreply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the socket's lines (UTF-8, ended by "\r\n") and hands each to the communicator's
 * listener. It waits until the communicator has opened its output and notifies it.
 */
public class ReaderThread extends Thread {
	public volatile boolean stopped = false;

	private SocketCommunicator comm;

	private InputStream input;

	public ReaderThread(SocketCommunicator comm) {
		this.comm = comm;
	}

	public boolean open() {
		try {
			input = comm.connection.openInputStream();
		} catch (IOException e) {
			return false;
		}
		start();
		return true;
	}

	public void close() throws IOException {
		stopped = true;
		input.close();
	}

	public void run() {
		synchronized (this) {
			try {
				if (comm.state != SocketCommunicator.STATE_CONNECTED) {
					wait();
				}
			} catch (InterruptedException e) {
			}
		}
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			int b;
			while (!stopped && (b = input.read()) != -1) {
				if (b == '\n') {
					String text = StringUtil.fromBytes(line.toByteArray()).trim();
					line.reset();
					if (text.length() > 0) {
						comm.listener.onReceive(comm, text);
					}
				} else {
					line.write(b);
				}
			}
		} catch (IOException e) {
			StringUtil.log("reader: " + e.getMessage());
		}
		if (!stopped && comm.state == SocketCommunicator.STATE_CONNECTED) {
			comm.disconnect();
		}
	}
}
