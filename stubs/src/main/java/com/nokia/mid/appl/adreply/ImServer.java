package com.nokia.mid.appl.adreply;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the IM client's server (local, 127.0.0.1): the records the client sends and
 * reads, one a line ("CMD=LOGIN&UN=10001&PW=<md5 hex>"). Accounts are given as arguments
 * "number:password:nickname" after the port; every account is every other's friend. LOGIN
 * (RES=5 for an unknown account or a wrong password), friends' status (UPDATE_STAT, 10 online,
 * 20 offline), a welcome system message (SERVER_MSG type 1 from 10000), CLTMSG delivered to an
 * online friend at once (SERVER_MSG type 9) or kept for GETMSGEX, GETINFO (nickname), HELLO;
 * a request before login gets RES=20; a second login of an account ends its first session.
 */
public class ImServer extends Thread {
	final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	final Map<String, OutputStream> online = new HashMap<String, OutputStream>();
	final Map<String, Socket> sockets = new HashMap<String, Socket>();
	final Map<String, List<String[]>> kept = new HashMap<String, List<String[]>>();
	final ServerSocket server;

	public ImServer(int port, String... accounts) throws Exception {
		for (String a : accounts) {
			String[] p = a.split(":");
			this.accounts.put(p[0], p);
		}
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		String[] accounts = new String[args.length - 1];
		System.arraycopy(args, 1, accounts, 0, accounts.length);
		ImServer s = new ImServer(Integer.parseInt(args[0]), accounts);
		s.run();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread() {
					public void run() {
						serve(socket);
					}
				}.start();
			}
		} catch (Exception e) {
		}
	}

	static String field(String name, String record) {
		for (String f : record.split("&")) {
			if (f.startsWith(name + "=")) {
				return f.substring(name.length() + 1);
			}
		}
		return "";
	}

	static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			out.append("%&=,\r\n".indexOf(c) >= 0 ? String.format("%%%02x", (int) c) : String.valueOf(c));
		}
		return out.toString();
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	synchronized void send(OutputStream out, String line) {
		try {
			out.write((line + "\r\n").getBytes("UTF-8"));
			out.flush();
		} catch (Exception e) {
		}
	}

	void serve(Socket socket) {
		String me = null;
		try {
			OutputStream out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = field("CMD", line);
				String un = field("UN", line);
				if (cmd.equals("LOGIN")) {
					String[] account = accounts.get(un);
					if (account == null || !md5(account[1]).equalsIgnoreCase(field("PW", line))) {
						send(out, "CMD=LOGIN&RES=5");
						continue;
					}
					me = un;
					synchronized (this) {
						// one session an account: a new login ends the older one
						if (sockets.containsKey(me)) {
							sockets.get(me).close();
							online.remove(me);
						}
						sockets.put(me, socket);
					}
					send(out, "CMD=LOGIN&RES=0&RS=0");
					synchronized (this) {
						for (String other : accounts.keySet()) {
							if (!other.equals(me)) {
								send(out, "CMD=UPDATE_STAT&RES=0&UN=" + other + "&ST=" + (online.containsKey(other) ? 10 : 20));
								if (online.containsKey(other)) {
									send(online.get(other), "CMD=UPDATE_STAT&RES=0&UN=" + me + "&ST=10");
								}
							}
						}
						online.put(me, out);
					}
					send(out, "CMD=SERVER_MSG&RES=0&MT=1&UN=10000&MG=" + escape("Welcome, " + account[2]));
				} else if (me == null) {
					send(out, "CMD=" + cmd + "&RES=20");
				} else if (cmd.equals("CLTMSG")) {
					if (!accounts.containsKey(un)) {
						send(out, "CMD=CLTMSG&RES=1");
						continue;
					}
					synchronized (this) {
						OutputStream to = online.get(un);
						if (to != null) {
							send(to, "CMD=SERVER_MSG&RES=0&MT=9&UN=" + me + "&MG=" + field("MG", line));
						} else {
							if (!kept.containsKey(un)) {
								kept.put(un, new ArrayList<String[]>());
							}
							kept.get(un).add(new String[] { me, field("MG", line) });
						}
					}
					send(out, "CMD=CLTMSG&RES=0");
				} else if (cmd.equals("GETMSGEX")) {
					List<String[]> mine;
					synchronized (this) {
						mine = kept.remove(me);
					}
					if (mine == null) {
						send(out, "CMD=GETMSGEX&RES=0&MN=0");
						continue;
					}
					StringBuilder mt = new StringBuilder(), uns = new StringBuilder(), mg = new StringBuilder();
					for (String[] m : mine) {
						String sep = mt.length() == 0 ? "" : ",";
						mt.append(sep).append("9");
						uns.append(sep).append(m[0]);
						mg.append(sep).append(m[1]);
					}
					send(out, "CMD=GETMSGEX&RES=0&MN=" + mine.size() + "&MT=" + mt + "&UN=" + uns + "&MG=" + mg);
				} else if (cmd.equals("GETINFO")) {
					String[] account = accounts.get(un);
					send(out, "CMD=GETINFO&RES=" + (account == null ? "1" : "0&UN=" + un + "&NK=" + escape(account[2])));
				} else {
					send(out, "CMD=" + cmd + "&RES=0");
				}
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			if (me != null && sockets.get(me) == socket) {
				sockets.remove(me);
				online.remove(me);
				for (OutputStream other : online.values()) {
					send(other, "CMD=UPDATE_STAT&RES=0&UN=" + me + "&ST=20");
				}
			}
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
}
