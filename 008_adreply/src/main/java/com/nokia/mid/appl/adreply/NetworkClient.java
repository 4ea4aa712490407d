package com.nokia.mid.appl.adreply;

/**
 * The client's link to the IM server over SocketCommunicator: sends the requests as records
 * ("CMD=LOGIN&UN=..&PW=..") and hands each reply to the listener of its request: LOGIN to the
 * login listener, CLTMSG to the sender, every other record (pushed messages, status, the fetched
 * messages) to the session listener.
 */
public class NetworkClient implements CommListener {
	private SocketCommunicator comm;

	private ConnectionListener loginListener;

	private ConnectionListener sendListener;

	private ConnectionListener listener;

	private String account = "";

	private boolean closing = false;

	private boolean connected = false;

	public void start() {
		if (comm == null) {
			comm = new SocketCommunicator();
			comm.setListener(this);
			comm.start();
		}
		closing = false;
		// a shutdown still under way would set the state back to idle after the connect
		while (comm.state == SocketCommunicator.STATE_SHUTDOWN) {
			Thread.yield();
		}
		comm.connect(KQQMIDlet.serverUrl);
	}

	public void setLogin(String account, String password, ConnectionListener l) {
		this.account = account;
		this.loginListener = l;
		comm.enqueue("CMD=LOGIN&UN=" + account + "&PW=" + Md5.md5Hex(password));
	}

	public void setListener(ConnectionListener l) {
		this.listener = l;
	}

	public void sendMessage(String to, String text, ConnectionListener l) {
		this.sendListener = l;
		comm.enqueue("CMD=CLTMSG&UN=" + to + "&MG=" + text);
	}

	/** Asks for the messages kept for this account; the reply goes to l. */
	public void fetch(ConnectionListener l) {
		comm.enqueue("CMD=GETMSGEX");
	}

	/** Asks for the nickname of uin. */
	public void request(String uin, ConnectionListener l) {
		comm.enqueue("CMD=GETINFO&UN=" + uin);
	}

	public String getStatusText() {
		return account + (connected ? " +" : " -");
	}

	public void disconnect() {
		if (comm != null && comm.state != SocketCommunicator.STATE_IDLE) {
			closing = true;
			comm.disconnect();
		}
		if (comm != null) {
			comm.pending.removeAllElements();
		}
	}

	public void close() {
		if (comm != null) {
			closing = true;
			comm.shutdown();
		}
	}

	public void onConnectResult(SocketCommunicator c, boolean ok) {
		connected = ok;
		if (!ok) {
			loginListener.onHttpError("LOGIN", "connect failed");
		}
	}

	public void onConnectError(SocketCommunicator c) {
		onConnectResult(c, false);
	}

	public void onDisconnect(SocketCommunicator c) {
		connected = false;
		if (!closing && loginListener != null) {
			loginListener.onHttpError("LOGIN", "disconnected");
		}
	}

	public void onReceive(SocketCommunicator c, String line) {
		String cmd = StringUtil.getField("CMD", line).toUpperCase();
		ConnectionListener l = cmd.equals("LOGIN") ? loginListener
				: cmd.equals("CLTMSG") ? sendListener : listener;
		if (l != null) {
			l.onHttpResponse(cmd, line);
		}
	}
}
