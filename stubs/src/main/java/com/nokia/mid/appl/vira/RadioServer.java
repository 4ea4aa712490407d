package com.nokia.mid.appl.vira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the visual radio service (local, 127.0.0.1), written from the client's requests
 * and parsers. HTTP on the given port: the global name server (/gns?networkid=&country=, naming
 * the name server for a network id of at least three digits), the name server (/ns?serviceid=,
 * naming the radio server for a station it serves, none for another), and the content under /vra/
 * (the logo block, pages, templates, style sheets, images; gzip where the client accepts it; a
 * form (a POST with a body) is kept and answered 204). The control connection on the next port: TLV PDUs as
 * the client's TlvMessage writes and reads them (length, header size, type, sequence, rate,
 * [code][length][value] fields, 'U'). A login (type 1) is answered with the session (type 2:
 * content address, application id, credential); then each page on the program is announced
 * (type 9: its address, start, end, expiry and level); a suspend (type 17) is
 * answered with a close (type 18). Arguments: port, then the stations served (default
 * "station1").
 */
public class RadioServer {
	/** Received forms: the path, then the form text. */
	public final List<String[]> posts = new ArrayList<String[]>();
	/** The PDU types the client sent, in order. */
	public final List<Integer> received = new ArrayList<Integer>();
	/** The last login PDU the client sent, after its length (null before the first). */
	public volatile byte[] login;
	final List<String> stations;
	final HttpServer http;
	final ServerSocket control;
	final int port;
	private final List<OutputStream> clients = new ArrayList<OutputStream>();
	private final Map<String, String> files = new HashMap<String, String>();
	private int sequence;

	/** Started on its own, each login gets a program: the news after 15 s, the links page after 45 s. */
	private boolean program;

	public static void main(String[] args) throws Exception {
		new RadioServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).program = true;
		Thread.currentThread().join();
	}

	public RadioServer(int port, String... stations) throws IOException {
		this.port = port;
		this.stations = Arrays.asList(stations.length == 0 ? new String[] { "station1" } : stations);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, port), 16);
		http.createContext("/", this::serve);
		http.start();
		control = new ServerSocket();
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress(local, port + 1));
		Thread accept = new Thread(this::accept, "RadioServerControl");
		accept.setDaemon(true);
		accept.start();
		program();
	}

	public void stop() {
		http.stop(0);
		try {
			control.close();
		} catch (IOException e) {
		}
	}

	String base() {
		return "http://127.0.0.1:" + port;
	}

	/** The station's program: a template, the logo block and the pages announced after login. */
	private void program() {
		files.put("tpl.xml", "<TEMPLATE><LAYOUT HEIGHT=\"128\" WIDTH=\"128\" TOP=\"14\" LEFT=\"0\">"
				+ "<REGION ID=\"title\" TOP=\"0\" LEFT=\"0\" HEIGHT=\"30\" WIDTH=\"128\" Z-INDEX=\"1\"/>"
				+ "<REGION ID=\"body\" TOP=\"30\" LEFT=\"0\" HEIGHT=\"98\" WIDTH=\"128\" Z-INDEX=\"1\"/>"
				+ "</LAYOUT></TEMPLATE>");
		files.put("logoblock", page("LOGO", "Station One", "On air"));
		files.put("news.xml", page("NORMAL", "News", "The news of the hour"));
		// Links: buttons for an SMS vote, a web page and a call, a text input and a form.
		StringBuilder tpl = new StringBuilder("<TEMPLATE><LAYOUT HEIGHT=\"128\" WIDTH=\"128\" TOP=\"14\" LEFT=\"0\">");
		String[] regions = { "title", "vote", "web", "call", "name", "send" };
		for (int i = 0; i < regions.length; i++) {
			tpl.append("<REGION ID=\"").append(regions[i]).append("\" TOP=\"").append(i * 20)
					.append("\" LEFT=\"0\" HEIGHT=\"20\" WIDTH=\"128\" Z-INDEX=\"1\"/>");
		}
		files.put("tpl2.xml", tpl.append("</LAYOUT></TEMPLATE>").toString());
		files.put("style.xml", "<STYLESHEET><TEXT><P ID=\"body\" FONTCOLOR=\"0x000000\"/></TEXT></STYLESHEET>");
		StringBuilder links = new StringBuilder("<BLOCK><HEAD TITLE=\"Links\" TYPE=\"NORMAL\"><SEQUENCE ID=\"main\">"
				+ "<SHOW ID=\"show1\" SLIDEID=\"slide1\" DUR=\"600000\"/></SEQUENCE><WIDGET>");
		for (int i = 1; i < regions.length; i++) {
			links.append("<WIDGETFOCUS SLIDEID=\"slide1\" WIDGETID=\"").append(regions[i]).append("\" FOCUSSEQ=\"").append(i).append("\"/>");
		}
		links.append(event("vote", "<LINK HREF=\"sms:5550123?body=VOTE\"/>"))
				.append(event("web", "<LINK HREF=\"http://127.0.0.1/more\"/>"))
				.append(event("call", "<LINK HREF=\"tel:5550199\"/>"))
				.append(event("send", "<POST ID=\"form1\" CONTENT=\"hello\" TEXTINPUTID=\"name\" HREF=\"send\"/>"))
				.append("</WIDGET></HEAD><BODY><SLIDE ID=\"slide1\" TEMPLATE=\"tpl2.xml\" STYLESHEET=\"style.xml\">")
				.append("<TEXT REGIONID=\"title\"><H>Links</H></TEXT>");
		for (int i = 1; i < regions.length; i++) {
			links.append(regions[i].equals("name") ? "<TEXTINPUT REGIONID=\"name\" ID=\"name\"><P>Your name</P></TEXTINPUT>"
					: "<IMGBUTTON REGIONID=\"" + regions[i] + "\" ID=\"" + regions[i]
							+ "\" UPIMG=\"up.png\" DOWNIMG=\"down.png\" SELECTEDIMG=\"selected.png\"/>");
		}
		files.put("links.xml", links.append("</SLIDE></BODY></BLOCK>").toString());
	}

	private static String event(String widget, String action) {
		return "<WIDGETEVENT SHOWID=\"show1\" WIDGETID=\"" + widget + "\" GOTOSEQID=\"main\">" + action + "</WIDGETEVENT>";
	}

	/** A presentation of one slide with a title and a text, shown for ten minutes. */
	static String page(String type, String title, String text) {
		return "<BLOCK><HEAD TITLE=\"" + title + "\" TYPE=\"" + type + "\"><SEQUENCE ID=\"main\">"
				+ "<SHOW ID=\"show1\" SLIDEID=\"slide1\" DUR=\"600000\"/></SEQUENCE></HEAD>"
				+ "<BODY><SLIDE ID=\"slide1\" TEMPLATE=\"tpl.xml\">"
				+ "<TEXT REGIONID=\"title\"><H>" + title + "</H></TEXT>"
				+ "<TEXT REGIONID=\"body\"><P>" + text + "</P></TEXT>"
				+ "</SLIDE></BODY></BLOCK>";
	}

	/** Puts a content file (a page, template or style sheet) at /vra/name. */
	public synchronized void put(String name, String content) {
		files.put(name, content);
	}

	private void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		byte[] body = null;
		int status = 200;
		// The phone's GET opens an (empty) request body, which the emulator sends as a POST: a form
		// is a POST with a body.
		String form;
		if (path.equals("/gns")) {
			String id = q.get("networkid");
			body = xml(id != null && id.length() >= 3 ? "<nameservers><nameserver URI=\"" + base() + "/ns\" COUNTRY=\""
					+ id.substring(0, 3) + "\" NETWORKID=\"" + id + "\"/></nameservers>" : "<nameservers></nameservers>");
		} else if (path.equals("/ns")) {
			body = xml(stations.contains(q.get("serviceid")) ? "<radioservers><radioserver ADDRESS=\"127.0.0.1\" CTRLPORT=\""
					+ (port + 1) + "\"/></radioservers>" : "<radioservers></radioservers>");
		} else if (path.startsWith("/vra/") && (form = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8)).length() > 0) {
			System.out.println("form to " + path + ": " + form);
			synchronized (this) {
				posts.add(new String[] { path, form });
				notifyAll();
			}
			status = 204;
		} else if (path.startsWith("/vra/")) {
			String name = path.substring(5);
			String text;
			synchronized (this) {
				text = files.get(name);
			}
			if (name.endsWith(".png")) {
				body = png();
			} else if (text != null) {
				body = text.getBytes(StandardCharsets.UTF_8);
				String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
				if (accept != null && accept.contains("gzip")) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream gz = new GZIPOutputStream(zipped);
					gz.write(body);
					gz.close();
					body = zipped.toByteArray();
					x.getResponseHeaders().set("Content-Encoding", "gzip");
				}
			} else {
				status = 404;
			}
		} else {
			status = 404;
		}
		x.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			x.getResponseBody().write(body);
		}
		x.close();
	}

	private static byte[] xml(String content) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NSRESPONSE>" + content + "</NSRESPONSE>")
				.getBytes(StandardCharsets.UTF_8);
	}

	/** A 16x16 one-colour PNG, made with the JDK's encoder. */
	private static byte[] png() throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				img.setRGB(x, y, 0x3366cc);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void accept() {
		while (!control.isClosed()) {
			try {
				final Socket s = control.accept();
				Thread t = new Thread(() -> session(s), "RadioServerSession");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One client's control connection: reads its PDUs and answers them. */
	private void session(Socket s) {
		OutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			while (true) {
				int first = in.readUnsignedByte();
				int size = first;
				int lengthBytes = 1;
				if ((first & 0x80) != 0) {
					size = ((first & 0x7f) << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedShort());
					lengthBytes = 4;
				}
				byte[] rest = new byte[size - lengthBytes];
				in.readFully(rest);
				int type = rest[1] & 0xff;
				synchronized (this) {
					received.add(type);
					notifyAll();
				}
				if (type == 1) {
					login = rest;
					send(out, 2, field(1, "session-1"), field(2, "channel-1"), field(5, base() + "/vra"),
							field(6, "vr-app"), field(0x13, 0L), field(0x12, new byte[] { 0, 30 }));
					synchronized (this) {
						clients.add(out);
					}
					if (program) {
						Thread t = new Thread(this::announceProgram, "RadioServerProgram");
						t.setDaemon(true);
						t.start();
					}
				} else if (type == 0x11) {
					send(out, 18);
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				clients.remove(out);
			}
		}
	}

	/** Announces each page of the program shortly before it is due. */
	private void announceProgram() {
		try {
			Thread.sleep(10000);
			long now = System.currentTimeMillis();
			schedule("news.xml", now + 5000, now + 35000, 1);
			Thread.sleep(30000);
			now = System.currentTimeMillis();
			schedule("links.xml", now + 5000, now + 3600000, 2);
		} catch (Exception e) {
			// The client left.
		}
	}

	/**
	 * Announces a page on the program to every connected client: shown from start to end
	 * (milliseconds on this machine's clock) at a level (a higher level takes the screen from a
	 * lower one).
	 */
	public synchronized void schedule(String page, long start, long end, int level) throws IOException {
		for (OutputStream out : new ArrayList<OutputStream>(clients)) {
			send(out, 9, field(0x0F, page), field(0x0B, start), field(0x0D, end), field(0x0C, Long.MAX_VALUE),
					field(0x16, new byte[] { 1 }), field(0x10, new byte[] { 0, 0, 0, (byte) level }));
		}
	}

	private static byte[] field(int code, String value) {
		return field(code, value.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] field(int code, long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >>> (56 - 8 * i));
		}
		return field(code, b);
	}

	private static byte[] field(int code, byte[] value) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(code);
		f.write(length(value.length), 0, length(value.length).length);
		f.write(value, 0, value.length);
		return f.toByteArray();
	}

	private static byte[] length(int n) {
		return n <= 0x7f ? new byte[] { (byte) n }
				: new byte[] { (byte) (0x80 | (n >>> 24)), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	private synchronized void send(OutputStream out, int type, byte[]... fields) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] f : fields) {
			content.write(f);
		}
		int total = 4 + content.size() + 1;
		int lengthBytes = total + 1 <= 0x7f ? 1 : 4;
		total += lengthBytes;
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(length(total));
		pdu.write(lengthBytes + 4);
		pdu.write(type);
		pdu.write(sequence++ & 0xff);
		pdu.write(0);
		content.writeTo(pdu);
		pdu.write('U');
		out.write(pdu.toByteArray());
		out.flush();
	}
}
