/*
 * Moves fitness data over an infrared comm port on a worker thread. In state 0 it reads an XML
 * document and passes it to the parser, whose callbacks group sessions by day into the journal. In
 * state 1 it writes the settings, training plan and journal as one XML document. start() runs
 * run(), which opens the port through canConnect() and then calls exchangeData(); setState() picks
 * the direction first, and the constructor leaves state 1. The retry count doubles as a status
 * code (0 reset, 1 busy, 2 done, 3 failed, 4 cancelled), and cancel() only sets a flag that the
 * loops poll.
 */
package com.nokia.mid.appl.fit2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * Exchanges fitness data with a PC over the IrDA comm port. In state 0
 * the received XML is parsed and each session is added to the journal;
 * in state 1 the settings, training plan and journal are sent as XML.
 */
public class FitnessSync implements XmlHandler, Runnable {

	public static final Integer STATUS_OK = new Integer(0);
	public static final Integer STATUS_NONE = new Integer(0);

	public static final Integer MODE_READ = new Integer(1);

	public static final String[] ROOT_ATTRIBUTES = { "version", "time" };
	public static final Integer WELLBUDDY_TYPE = new Integer(2);
	public static final Integer ROOT_TYPE = new Integer(0);

	public static final String[] DAY_ATTRIBUTES = { "date" };
	public static final Integer DAY_TYPE = new Integer(3);

	public static final Integer ACT_INDEX = new Integer(0);
	public static final Integer DUR_INDEX = new Integer(1);
	public static final Integer STEP_INDEX = new Integer(2);
	public static final Integer DIST_INDEX = new Integer(3);
	public static final Integer KCAL_INDEX = new Integer(4);
	public static final Integer INT_INDEX = new Integer(5);
	
	public static final String[] SESSION_ATTRIBUTES = { "act", "dur", "kcal",
			"step", "dist", "int" };

	public static final Integer[] ROOT_CHILDREN = { WELLBUDDY_TYPE };
	public static final Integer[] DAY_CHILDREN = { DAY_TYPE };

	/** Element schema: tag name, attributes and child types */
	public static final Object[][] ELEMENT_SCHEMA = {
			{ "wellbuddy", ROOT_ATTRIBUTES, ROOT_CHILDREN },
			{ "day", DAY_ATTRIBUTES, DAY_CHILDREN },
			{ "sess", SESSION_ATTRIBUTES, null } };

	/**
	 * Shared by all instances and built once, by the first constructor, from the platform's port
	 * list.
	 */
	private static String commUrl = null;
	private int state;
	private int retryCount;
	private XmlParser parser;
	private com.nokia.mid.appl.fit2.dao.WorkoutSession dataStore;
	private com.nokia.mid.appl.fit2.dao.Journal recordStore;
	private CommConnection connection = null;
	private Thread worker = null;
	private boolean cancelled = false;
	/**
	 * Each connection attempt in openConnection() overwrites it, and later read or send details
	 * are appended to it.
	 */
	private String log = "";
	/**
	 * The date of the day being collected and its sessions as int[8] rows; flushSessions() passes
	 * them to the journal.
	 */
	private String currentDate;
	private java.util.Vector currentSessions;

	public FitnessSync(com.nokia.mid.appl.fit2.dao.WorkoutSession dataStore, EventQueue events) {
		this.dataStore = dataStore;
		recordStore = com.nokia.mid.appl.fit2.dao.Journal.getInstance();

		// The Integer unboxes to 1, so a new instance starts in the send state; no connection
		// exists yet, so nothing is closed.
		setState(MODE_READ);
		// The port name is the first "IR" in the upper-cased list plus the next character:
		// "ir0,com0" gives "comm:IR0". With no list, or no IR entry, it falls back to IR0.
		if (commUrl == null) {
			commUrl = new String("comm:");
			String comports = System.getProperty("microedition.commports");
			if (comports == null) {
				System.err.println("microedition.commports not found");
				comports = "IR0";
			} else
				System.out.println("comports=" + comports);
			comports = comports.toUpperCase();
			int irindex = comports.indexOf("IR");

			if (irindex == -1)
				commUrl = commUrl + "IR0";
			else
				commUrl = commUrl + comports.substring(irindex, irindex + 3);
		}
	}

	public int getState() {
		return state;
	}

	/** Returns the connection log. */
	public String getLog() {
		return log;
	}

	/**
	 * A change of state closes any open port, so a port opened in one state is not carried into
	 * the next. States 0 and 1 set up the parser, and the status resets to 0.
	 */
	public void setState(int newstate) {
		// Close the connection when the state changes
		if (state != newstate && connection != null) {
			try {
				connection.close();
			} catch (Exception ixc) {
			} finally {
				connection = null;
			}
		}

		switch (newstate) {
		case 0:
		case 1:
			initParser(ELEMENT_SCHEMA);
			break;
		}
		setRetryCount(0);
		state = newstate;
	}

	/**
	 * Builds the parser on the first call and registers this object for its callbacks; later calls
	 * only swap the tag table.
	 */
	private void initParser(Object[][] tree) {
		if (parser == null) {
			parser = new com.nokia.mid.appl.fit2.XmlParser(tree);
			parser.setListener(this);
		} else
			parser.setTagTable(tree);
	}

	/**
	 * Needs the connection opened by canConnect(). Both branches close the port at the end and
	 * leave status 2 on success, 3 on error or 4 on cancel.
	 */
	public synchronized void exchangeData() {
		InputStream in;
		StringBuffer xml = new StringBuffer();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		String command;
		byte[] buffer;
		int count = 0;
		int n = 0, p = 0; // n=total bytes read, p=bytes in last read
		OutputStream s = null;
		DataOutputStream d = null;

		setRetryCount(1);
		switch (getState()) {
		case 0: // receive sessions
			in = null;
			boolean read = false;
			try {
				in = connection.openInputStream();
				// Reads 5 KB chunks and stops once the text gathered so far contains the closing
				// root tag.
				do {
					if (cancelled) {
						setRetryCount(4);
						read = false;
						break;
					}
					buffer = new byte[5 * 1024];
					p = in.read(buffer);
					n = n + p;

					// The limit is on total bytes, 35 * 1024 = 35840; going past it throws, which
					// ends the read with status 3.
					if (n > 35 * 1024)
						throw new Exception("Document too big!");

					raw.write(buffer, 0, p);
					xml.append(new String(buffer, 0, p));
					command = xml.toString();
				} while (command.indexOf("</wellbuddy>") == -1);
				// The per-chunk text only serves to spot the end tag. The full byte copy is
				// decoded as UTF-8 in one go, so multibyte characters split across reads come out
				// whole.
				xml = new StringBuffer(new String(raw.toByteArray(), "UTF-8"));
				read = true;
			} catch (Exception ex) {
				setRetryCount(3);
				log += "Exception(" + ex + ")";
			} finally {
				log += " - Read=" + n + " (" + xml.toString() + ")";
				try {
					connection.close();
					in.close();
				} catch (Exception exc) {
				}
			}

			// A cancel raised during the read wins over a completed read, so nothing is parsed.
			if (cancelled) {
				count = 0;
				setRetryCount(4); // cancelled
				break; // switch case
			}

			// Parsing drives the handler methods below, which write to the journal before status 2
			// is set.
			if (read) { // Blocks above until message received completely
				parser.parse(xml.toString());
				setRetryCount(2); // complete
			}

			break;

		case 1: // send data
			setRetryCount(1);
			try {
				s = connection.openOutputStream();
				d = new DataOutputStream(s);
				java.util.Date now = null;

				// Send settings, training plan and journal
				StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				sb.append("<!-- (C) Example Devices 2004 - 2005 -->");
				sb.append("<fitnesscoach version=\"1.0\" timestamp=\"");
				sb.append(com.nokia.mid.appl.fit2.util.AlertFactory.formatTimestamp(com.nokia.mid.appl.fit2.util.AlertFactory
						.toTimestamp(java.util.Calendar.getInstance())));
				sb.append("\">");

				com.nokia.mid.appl.fit2.dao.UserSettings settings = new com.nokia.mid.appl.fit2.dao.UserSettings();
				settings.load();
				settings.toXml(sb);

				settings = null;

				// The header and settings go out first as UTF-8. The plan and journal then write
				// straight to the same stream.
				byte[] tmp = sb.toString().getBytes("UTF-8");
				d.write(tmp);

				command = null;
				tmp = null;
				sb = null;
				com.nokia.mid.appl.fit2.dao.TrainingPlan.getInstance(dataStore).writeXml(d);
				com.nokia.mid.appl.fit2.dao.Journal.getInstance().exportXml(d);
				d.write("</fitnesscoach>".getBytes());
				boolean endDoc = true;

				// When the flag is set, the port stays open 5 s after the last byte before status
				// 2 is set and the streams close.
				if (com.nokia.mid.appl.fit2.dao.WorkoutSession.irdaPause) {
					// Pause before closing the connection
					int pauseSeconds = 5;
					if (pauseSeconds > 0)
						java.lang.Thread.sleep(pauseSeconds * 1000);

					log += " irdaPause=" + pauseSeconds + ">";
				}

				setRetryCount(2);

			} catch (Exception iox) {
				setRetryCount(3);
			} finally {
				try {
					if (d != null)
						d.close();
					connection.close();
					s.close();
				} catch (Exception ex) {
				}
			}

			break;
		}
	}

	/**
	 * The alert shows after both success and failure, but not after a cancel.
	 */
	public void run() {
		if (canConnect()) {
			if (!cancelled)
				this.exchangeData();
		}
		if (!cancelled) {
			com.nokia.mid.appl.fit2.util.AlertFactory.prepareAlert(70);
			com.nokia.mid.appl.fit2.util.AlertFactory.showAlert();
		}
	}

	/**
	 * A new thread starts only when none is alive; calling start() again while it runs has no
	 * effect.
	 */
	public void start() {
		// Enforces only one thread is used with given resource(s)
		if (worker == null || !worker.isAlive()) {
			cancelled = false;
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Only states 0 and 1 open the port; any other state returns false with status 0.
	 */
	public boolean canConnect() {
		boolean result = false;
		setRetryCount(0);
		switch (getState()) {
		case 0:
		case 1:
			result = openConnection(commUrl);
			break;
		}

		return result;
	}

	public void cancel() {
		cancelled = true;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Tries up to 3 times. Each try opens commUrl and, if that port is not found, the same URL
	 * prefixed with "nokia". Other errors wait 3 s before the next try, so three failures take
	 * about 9 s and return false with status 3. A SecurityException stops at once with status 4.
	 */
	private boolean openConnection(String commUrl) {
		connection = null;
		int retries = 0;

		while (retries < 3) {
			log = "Protocol: " + commUrl;
			try {
				if (cancelled) {
					this.setRetryCount(4);
					return false;
				}
				try {
					connection = (CommConnection) Connector.open(commUrl);
					break;
				} catch (ConnectionNotFoundException cnfx) {
						log = "Protocol: nokia" + commUrl;
						connection = (CommConnection) Connector
								.open("nokia" + commUrl);
						break;
				}
			} catch (SecurityException sx) {
				retries = 4; // cancelled
				setRetryCount(retries);
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception ex) {
					}
				}
				return false;
			} catch (Exception ix) {
				try {
					Thread.sleep(3000);
				} catch (Exception ex) {
				}
				retries++;
			}
		}

		if (connection == null) {
			retries = 3;
			setRetryCount(retries);
			return false;
		}

		return true;
	}

	/**
	 * Every element start clears the date and begins an empty session list.
	 */
	public void startElement(String name, int nflags, Object[][] stack) {
		currentDate = "";
		currentSessions = new java.util.Vector();
	}

	public void startDocument(String name) {
	}

	public void handleElement(String name, String value, String[] attributes,
			String[] atts) {
		// Document elements going to store
		if (name.equals("wellbuddy")) {
			// The value paired with a "time" attribute name starts the journal import; without
			// one, an empty string is passed.
			String time = "";
			if (attributes != null)
				for (int i = 0; i < attributes.length; i++) {
					if (attributes[i].equals("time"))
						time = atts[i];
				}

			recordStore.init(dataStore, time);
		}

		if (name.equals("day")) {
			// The value is taken as the date only when the element has exactly one attribute,
			// whatever its name. A new date flushes the previous day's sessions first.
			String date = "";
			if (attributes != null && attributes.length == 1) {
				date = atts[0];
			}
			if (!currentDate.equals(date)) {
				this.flushSessions();
				currentDate = date;
				currentSessions.removeAllElements();
			}
		}

		if (name.equals("sess")) {
			// Unmatched names, and slots 0 and 6, stay 0. A session with no attributes is not
			// added.
			int[] sess = new int[8];
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					parseSessionField(sess, attributes[i], atts[i]);
				}

				currentSessions.addElement(sess);
			}
		}
	}

	/**
	 * Flushes the last day, which no later day element would flush, and then saves the journal.
	 */
	public void endElement(String name) {
		// Document elements going to store
		if (name.equals("wellbuddy")) {
			this.flushSessions();
			recordStore.update();
		}
	}

	public boolean handleStatus(int code, Object[][] elements) {
		return false;
	}

	public void handleCount(String name, int count) {
		recordStore.update();
	}

	/**
	 * Does not empty the list; handleElement does that after a flush on a date change.
	 */
	void flushSessions() {
		if (currentSessions.size() > 0) {
			recordStore.addDayEntries(currentDate, currentSessions);
		}
	}

	/**
	 * Stores each known attribute in a fixed slot: act 1, step 2, dur 3, dist 4, kcal 5, int 7. A
	 * null value counts as 0, and a non-number leaves the slot as it was. For example, dur="45"
	 * sets sess[3] = 45.
	 */
	void parseSessionField(int[] sess, String attribute, String value) {
		try {
			if (attribute.equals("act"))
				sess[1] = Integer
						.parseInt(value == null ? "0" : value);
			else if (attribute.equals("dist"))
				sess[4] = Integer
						.parseInt(value == null ? "0" : value);
			else if (attribute.equals("dur"))
				sess[3] = Integer.parseInt(value == null ? "0" : value);
			else if (attribute.equals("step"))
				sess[2] = Integer
						.parseInt(value == null ? "0" : value);
			else if (attribute.equals("kcal"))
				sess[5] = Integer
						.parseInt(value == null ? "0" : value);
			else if (attribute.equals("int"))
				sess[7] = Integer
						.parseInt(value == null ? "0" : value);
		} catch (Exception ex) {
			// Skip errorous entries
		}
	}
}
