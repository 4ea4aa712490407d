/*
 * Runs HTTP requests one at a time on a single background thread that the constructor starts.
 * Callers add a url, an optional body, a listener and a gateway flag to four parallel Vectors. The
 * worker waits on this object's monitor and reads the head entry. It performs the request outside
 * the lock and then removes the head, so an entry stays queued while it is in flight. A request
 * goes either directly or through a fixed WAP gateway, with the real host in an X-Online-Host
 * header, and the result goes to that entry's listener. shutdown sets a volatile flag and wakes
 * the worker.
 */
package com.nokia.mid.appl.adreply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class HttpPoster implements Runnable {

	private MIDlet midlet;

	/**
	 * urls, bodies, listeners and postFlags are parallel queues: index i of each belongs to the
	 * same request, so they are only changed together while this object's lock is held.
	 */
	private Vector urls = new Vector();

	private Vector bodies = new Vector();

	private Vector listeners = new Vector();

	private Vector postFlags = new Vector();

	Thread worker;

	private volatile boolean stopped = false;

	public HttpPoster(MIDlet midlet) {
		this.midlet = midlet;
		// Read before the worker starts, so even the first request uses the configured route.
		loadProxySetting();
		worker = new Thread(this);
		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();
	}

	private void loadProxySetting() {
		// Only the exact values Y and N change useProxy; a missing or different value leaves it
		// false, as initialised.
		String proxy = midlet.getAppProperty("QQ-UseProxy");
		if (proxy != null) {
			if (proxy.equals("Y")) {
				useProxy = true;
			} else if (proxy.equals("N")) {
				useProxy = false;
			}
		}
	}

	/**
	 * A null body makes the request a GET; needGetFromKconn forces the gateway route even when
	 * useProxy is false.
	 */
	public synchronized void enqueue(String url, String body,
			ConnectionListener l, boolean needGetFromKconn) {
		urls.addElement(url);
		bodies.addElement(body);
		listeners.addElement(l);

		this.postFlags.addElement(new Boolean(needGetFromKconn));

		// Wakes the worker if it is waiting on an empty queue.
		notify();
	}

	public void run() {
		String url = null;
		String body = null;
		ConnectionListener l = null;
		boolean needGetFromKconn = false;
		while (!stopped) {
			synchronized (this) {
				while (urls.size() == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						StringUtil.log("error in httpposter-run");
					}
					// Checked after each wake so that shutdown ends the thread without taking
					// another request; when entries are still queued, the flag is only seen at the
					// outer loop test.
					if (stopped) {
						return;
					}
				}
				url = (String) urls.elementAt(0);
				body = (String) bodies.elementAt(0);
				l = (ConnectionListener) listeners.elementAt(0);
				needGetFromKconn = ((Boolean) this.postFlags.elementAt(0))
						.booleanValue();
			}
			// Runs outside the lock so enqueue is not blocked by the network call; the entry stays
			// at index 0 until this returns, which is why the removal below takes index 0 again.
			doPost(url, body, l, needGetFromKconn);

			// the request is dropped whether or not it succeeded
			synchronized (this) {
				urls.removeElementAt(0);
				bodies.removeElementAt(0);
				listeners.removeElementAt(0);
				postFlags.removeElementAt(0);
			}
		}
	}

	private boolean useProxy = false;


	private boolean doPost(String url, String body, ConnectionListener l,
			boolean needGetFromKconn) {
		boolean success = true;
		String error = null;
		HttpConnection conn = null;
		String response = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			if (!needGetFromKconn && !useProxy) {
				StringUtil.log(url);
				conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
						true);
			} else {
				// go through the WAP gateway and pass the real host in X-Online-Host
				String host;
				String path;
				String schema = "http://";
				int index = schema.length();
				int hostEnd = url.indexOf('/', index);
				if (hostEnd < 0) {
					host = url.substring(index);
					path = "";
				} else {
					host = url.substring(index, hostEnd);
					path = url.substring(hostEnd);
				}
				String hostHeader = host;
				// Only the path is kept, so path /P is requested from the fixed gateway host on
				// port 80.
				url = new StringBuffer().append("http://").append(
						"10.0.0.172").append(":").append("80")
						.append(path).toString();

				StringUtil.log(url);
				StringUtil.log("X-Online-Host:"+hostHeader);
				conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
						true);
				conn.setRequestProperty("X-Online-Host", hostHeader);
			}
			
			conn.setRequestProperty("Connection", "close");
			
			if (body == null) {
				conn.setRequestMethod(HttpConnection.GET);
			} else {
				conn.setRequestMethod(HttpConnection.POST);

				byte[] b = StringUtil.toBytes(body);
				// The length is the byte count from StringUtil.toBytes, which need not equal the
				// character count of body.
				conn.setRequestProperty("Content-Length", new StringBuffer()
						.append("").append(b.length).toString());
				dos = conn.openDataOutputStream();
				dos.write(b);

			}
			
			dis = conn.openDataInputStream();
			// getLength gives -1 when the server sends no length, which selects the read-to-end
			// branch below.
			long length = conn.getLength();
			// the body is read back with readUTF, whose length prefix holds at most 0xFFFF bytes
			if (length < -1 || length > 0xFFFF) {
				throw new IOException(new StringBuffer().append(
						"http content length:").append(length).toString());
			}
			int len = (int) length;
			byte[] b;
			if (len != -1) {
				b = new byte[len];
				dis.readFully(b);
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;

				while ((ch = dis.read()) != -1) {
					// The size is checked before each write, so at most 0xFFFF bytes are kept, and
					// one byte more fails the request.
					if (baos.size() >= 0xFFFF) {
						baos.close();
						throw new IOException("http content too long");
					}
					baos.write(ch);
				}
				b = baos.toByteArray();
				baos.close();
			}
			// prefix the body with its length so it can be read back as UTF
			int i = b.length;
			byte bLen[] = new byte[i + 2];
			// Big-endian two-byte length: 300 bytes give 0x01 then 0x2C, the same layout that
			// readUTF expects.
			bLen[0] = (byte) (i >> 8);
			bLen[1] = (byte) i;
			System.arraycopy(b, 0, bLen, 2, i);
			ByteArrayInputStream bais = new ByteArrayInputStream(bLen);
			DataInputStream sdis = new DataInputStream(bais);

			// readUTF decodes modified UTF-8; malformed bytes throw UTFDataFormatException, an
			// IOException, so they are reported as an error.
			response = sdis.readUTF();

			sdis.close();
			bais.close();

			if (response == null) {
				success = false;
				error = "http respone null";
			}
		} catch (ConnectionNotFoundException cnfe) {
			success = false;
			error = new StringBuffer().append("http connect ConnectionNotFoundException:").append(cnfe.getMessage()).toString();
		} catch (IOException ioe) {
			success = false;
			error = new StringBuffer().append("http connect IOException:").append(ioe.getMessage()).toString();
		} catch (Exception e) {
			success = false;
			error = new StringBuffer().append("http connect Exception:").append(e.getMessage()).toString();
		} finally {
			// Each close is guarded on its own, so a failure in one close does not skip the
			// others.
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException ex1) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ex2) {
				}
			}
		}
		// The callbacks run on the worker thread after the connection is closed, and they receive
		// the request body, not the url, as their first argument.
		if (!success)
		{
			StringUtil.log(error);
			l.onHttpError(body, error);
		}
		else {
			StringUtil.log(new StringBuffer().append(Calendar.getInstance()).append("receive:").append(response).toString());
			l.onHttpResponse(body, response.trim());
		}
		return success;
	}

	public void shutdown() {
		// Set before notify so that the woken worker sees it; a request already inside doPost
		// still runs to completion.
		stopped = true;
		synchronized (this) {
			notify();
		}

	}
}
