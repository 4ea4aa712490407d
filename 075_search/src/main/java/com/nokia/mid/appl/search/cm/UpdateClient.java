/*
 * Builds an XML configuration request describing the SIM network, this client and its installed
 * plugin versions, posts it to the update server and turns the reply into ActionRequest objects
 * handed to an ActionListener. initializeUpdate must run before tryUpdate, since it stores the
 * MIDlet used for the server address as well as the request body. tryUpdate either keeps the
 * requests in pendingRequests for doActionRequests and doForcedActionRequests, or, for a
 * background check, writes them to the actions store so doPendingRequests can replay them later.
 * The static updateRunning flag, set while a plugin-update thread runs, makes a check thread
 * started meanwhile return without checking.
 */
package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.ActionRequest;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.util.RmsHandler;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;

public class UpdateClient {
	public UpdateClient() {
		super();
	}

	public void setActionListener(ActionListener aActionListener) {
		actionListener = aActionListener;
	}

	/**
	 * Fills requestXml in one pass over a StringBuffer; nothing is sent here, tryUpdate posts the
	 * stored text later.
	 */
	public void initializeUpdate(Hashtable pluginVersions,
			SearchMIDlet aMidlet) {
		// Kept so that tryUpdate can read the UpdateServerAddress application property.
		midlet = aMidlet;
		StringBuffer temp = new StringBuffer();
		temp.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		temp.append("<configurationRequest "
				+ "version=\"1.0\" "
				+ "type=\"mobileSearch\" "
				+ "xmlns=\"http://vendor.example/preminet/protocol/configuration/v/1/0\"> "
				+ "\n");
		temp.append("<network ");
		temp.append((new StringBuffer()).append("mcc=\"")
				.append(Phone.getSIMMCC()).append("\" ").toString());
		temp.append((new StringBuffer()).append("mnc=\"")
				.append(Phone.getSIMMNC()).append("\" ").toString());
		temp.append((new StringBuffer()).append("currentMcc=\"")
				.append(Phone.getCurrentMCC()).append("\" ").toString());
		temp.append((new StringBuffer()).append("currentMnc=\"")
				.append(Phone.getCurrentMNC()).append("\" ").toString());
		temp.append((new StringBuffer()).append("smsc=\"").append(Phone.smsc())
				.append("\" ").toString());
		temp.append(">\n");
		temp.append((new StringBuffer())
				.append("<serviceProviderName>")
				.append(escapeXml(String.valueOf(Phone.serviceProvider())))
				.append("</serviceProviderName>").toString());
		temp.append("</network>\n");
		temp.append("<client>\n");
		temp.append("<software ");
		temp.append((new StringBuffer()).append("type=\"")
				.append(Settings.getSoftwareType()).append("\" ").toString());
		temp.append((new StringBuffer()).append("version=\"")
				.append(SearchMIDlet.getMIDletVersion()).append("\" ")
				.toString());
		temp.append((new StringBuffer()).append("uid=\"")
				.append(Settings.getSofwareUid()).append("\"").toString());
		temp.append(">\n");
		temp.append((new StringBuffer()).append("<language>")
				.append(escapeXml(String.valueOf(Phone.language()))).append("</language>\n").toString());
		temp.append("<details>\n");
		temp.append("<detail groupId=\"plugins\">\n");
		// Each plugin id becomes one detail element, lowercased like the targets read back from
		// the reply; the elements follow the Hashtable's enumeration order.
		for (Enumeration keys = pluginVersions.keys(); keys.hasMoreElements();) {
			String id = (String) keys.nextElement();
			String version = (String) pluginVersions.get(id);
			temp.append((new StringBuffer()).append("<detail id=\"")
					.append(escapeXml(id.toLowerCase())).append("\" value=\"")
					.append(escapeXml(String.valueOf(version))).append("\"/>\n").toString());
		}

		temp.append("</detail>\n");
		// String.valueOf turns a null country into the text null, which keeps escapeXml from
		// receiving null.
		temp.append((new StringBuffer())
				.append("<detail id=\"selectedCountry\" value=\"")
				.append(escapeXml(String.valueOf(Settings.getUserSelectedCountry()))).append("\"/>")
				.toString());
		temp.append("</details>\n");
		temp.append("</software>\n");
		temp.append("<hardware>\n");
		temp.append((new StringBuffer()).append("<identification>")
				.append(escapeXml(String.valueOf(Phone.model()))).append("</identification>\n")
				.toString());
		temp.append((new StringBuffer()).append("<platform>")
				.append(escapeXml(String.valueOf(Phone.getPlatform()))).append("</platform>\n")
				.toString());
		temp.append((new StringBuffer()).append("<firmwareVersion>")
				.append(escapeXml(String.valueOf(Phone.getSoftwareVersion())))
				.append("</firmwareVersion>\n").toString());
		temp.append("</hardware>\n");
		temp.append("</client>\n");
		temp.append("<cookies>\n");
		temp.append("<cookie key=\"logLevel\">\n");
		temp.append("<value>");
		temp.append(Log.getLogLevel());
		temp.append("</value>\n");
		temp.append("</cookie>\n");
		temp.append("</cookies>\n");
		temp.append("</configurationRequest>\n");
		requestXml = temp.toString();
	}

	public static void clearCachedUpdates() {
		RmsHandler rmsHandler = new RmsHandler();
		rmsHandler.deleteRecordStore("actions");
	}

	/**
	 * True only when the actions store holds at least one record.
	 */
	public static boolean hasPendingRequests() {
		RmsHandler rmsHandler = new RmsHandler();
		Vector entries = rmsHandler.getAllRecords("actions");
		if (entries != null && entries.size() > 0)
			return true;
		else
			return false;
	}

	public void doPendingRequests() {
		RmsHandler rmsHandler = new RmsHandler();
		Vector entries = rmsHandler.getAllRecords("actions");
		if (entries != null && entries.size() > 0) {
			Vector actionRequests = new Vector();
			// Records are read from last to first; a record that fails to decode is skipped, so
			// one bad entry does not stop the rest.
			for (int i = entries.size() - 1; i > -1; i--) {
				byte entryBytes[] = (byte[]) entries.elementAt(i);
				ByteArrayInputStream bis = new ByteArrayInputStream(entryBytes);
				DataInputStream dis = new DataInputStream(bis);
				try {
					String target = dis.readUTF();
					String uri = dis.readUTF();
					String type = dis.readUTF();
					String force = dis.readUTF();
					ActionRequest actionRequest = new ActionRequest(target,
							type, force);
					// An empty uri is how savePendingActionRequests stores a missing one, so it is
					// turned back into null here.
					actionRequest.updateUri = uri.length() > 0 ? uri : null;
					actionRequests.addElement(actionRequest);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						dis.close();
						bis.close();
					} catch (Exception e) {
					}
				}
			}
			// The store is cleared only after every request has been passed to the listener, so an
			// exception thrown by the listener leaves the records for a later run.
			pendingRequests = actionRequests;
			doActionRequests();
			clearCachedUpdates();
		}
	}

	/**
	 * Each request becomes one record of four UTF strings, namely target, uri or empty, type and
	 * forced as true or false, the layout doPendingRequests reads back. Records are appended
	 * without emptying the store first.
	 */
	public void savePendingActionRequests(Vector actionRequests) {
		if (actionRequests == null)
			return;
		RmsHandler rmsHandler = new RmsHandler();
		int i = actionRequests.size();
		for (int index = i - 1; index > -1; index--) {
			ActionRequest actionRequest = (ActionRequest) actionRequests
					.elementAt(index);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeUTF(actionRequest.target);
				dos.writeUTF(actionRequest.updateUri == null ? ""
						: actionRequest.updateUri);
				dos.writeUTF(actionRequest.getTypeString());
				dos.writeUTF((new StringBuffer())
						.append(actionRequest.forced()).toString());
				byte entryData[] = bos.toByteArray();
				rmsHandler.addRecord("actions", entryData, true);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					dos.close();
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Posts requestXml, parses the log level and the action requests from the same reply, fills in
	 * missing update URIs from the reply's plugin list and returns one of the four status
	 * constants.
	 */
	public int tryUpdate(boolean forceBackgroundUpdate) {
		int updateStatus = NO_CONNECTION;
		HttpConnectionManager httpConnectionManager = new HttpConnectionManager(
				"Update");

		String url = midlet.getAppProperty("UpdateServerAddress");

		StringBuffer responseBuffer = httpConnectionManager.sendXmlRequest(url,
				requestXml);
		// A null response means nothing was received; NO_CONNECTION is returned and the pending
		// store is left untouched.
		if (responseBuffer == null)
			return NO_CONNECTION;
		String response = responseBuffer.toString();
		Vector actionRequests = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(response.getBytes());
		try {
			parseLogLevel(MSPluginXMLParser.getParser(bis));
			// ByteArrayInputStream.reset rewinds to the start of the data when no mark was set, so
			// the second parser reads the whole reply again.
			bis.reset();
			actionRequests = parseActionRequests(MSPluginXMLParser
					.getParser(bis));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int requestSize = 0;
		Hashtable table = null;
		if (actionRequests != null) {
			requestSize = actionRequests.size();

			for (int i = 0; i < requestSize; i++) {
				ActionRequest actionRequest = (ActionRequest) actionRequests
						.elementAt(i);
				// A request that already got a uri from its updateDetails keeps it; the others
				// look up their target in the plugin list, which is parsed at most once per call.
				if (actionRequest.updateUri != null) {
					continue;
				}
				if (table == null)
					table = parsePluginList(response);
				String uri = (String) table.get(actionRequest.target);
				if (uri != null)
					actionRequest.updateUri = uri;
			}

		}
		// A background check saves the requests only when the store is empty, so an earlier queue
		// is not mixed with a new one; pendingRequests is not touched, and DO_NOTHING is returned
		// whatever the reply held.
		if (forceBackgroundUpdate) {
			RmsHandler handler = new RmsHandler();
			Vector vec = handler.getAllRecords(RMS_ACTIONS);
			if (vec == null || vec.size() <= 0) {
				savePendingActionRequests(actionRequests);
			}
			updateStatus = DO_NOTHING;
		} else {
			if (actionRequests == null || actionRequests.size() == 0) {
				updateStatus = NO_UPDATES;
			} else {
				updateStatus = UPDATES_AVAILABLE;
				pendingRequests = actionRequests;
			}
		}
		return updateStatus;
	}

	public ActionListener getActionListener() {
		return actionListener;
	}

	public void doActionRequests() {
		// Needs pendingRequests and the listener to be set; the list is emptied afterwards, so
		// each request is passed on once.
		int aSize = pendingRequests.size();
		for (int i = 0; i < aSize; i++) {
			ActionRequest actionRequest = (ActionRequest) pendingRequests
					.elementAt(i);
			actionListener.doActionRequest(actionRequest);
		}

		pendingRequests.removeAllElements();
	}

	public void doForcedActionRequests() {
		if (pendingRequests != null) {
			// Walking backwards lets removeElement drop forced requests without shifting ones not
			// yet visited; requests that are not forced stay pending.
			for (int i = pendingRequests.size() - 1; i > -1; i--) {
				ActionRequest actionRequest = (ActionRequest) pendingRequests
						.elementAt(i);
				if (actionRequest.forced()) {
					actionListener.doActionRequest(actionRequest);
					pendingRequests.removeElement(actionRequest);
				}
			}

		}
	}

	/**
	 * Maps the first two values parsed from each stored plugin to key and value, the same
	 * String-to-String shape that initializeUpdate takes for its plugin versions; null when
	 * openPlugins returns null.
	 */
	public Hashtable getVersionDatatable() {
		String[] versions = PluginStore.getInstance().openPlugins(null);
		if (versions != null) {
			Hashtable table = new Hashtable();
			MSPluginXMLParser parser = new MSPluginXMLParser();
			for (int i = 0; i < versions.length; i++) {
				String[] values = parser.parserBasicPluginInfo(versions[i]
						.getBytes());
				table.put(values[0], values[1]);
			}

			return table;
		} else {
			return null;
		}
	}

	public String updatePlugin(String target, String uri) {
		// The installed plugin is removed and replaced only when the download is non-empty; the
		// downloaded text is returned either way, so null or empty means nothing changed.
		String plugin = PluginStore.getPlugin(uri);
		if (plugin != null && !plugin.equals("")) {
			PluginStore.getInstance().removePlugin(target, false);
			PluginStore.getInstance().insertPlugin(plugin.getBytes());
		}
		return plugin;
	}

	/**
	 * Escapes the five characters with XML meaning; the argument must be non-null, which is why
	 * callers wrap values in String.valueOf.
	 */
	private static String escapeXml(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '\'')
				sb.append("&apos;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Compares dotted version strings segment by segment as integers, treating a missing segment
	 * as 0. For example, 1.10 against 1.9 gives 10 > 9, so true; 2.0 against 2 compares 2 with 2
	 * and then 0 with 0, so the versions are equal and the result is false. Any segment that is
	 * not a number makes parseInt throw, and the caller's fallback is returned instead.
	 */
	private static boolean isNewerVersion(String update, String installed,
			boolean fallback) {
		try {
			int u = 0, n = 0;
			while (u < update.length() || n < installed.length()) {
				int ue = update.indexOf('.', u);
				if (ue < 0)
					ue = update.length();
				int ne = installed.indexOf('.', n);
				if (ne < 0)
					ne = installed.length();
				int uv = u < ue ? Integer.parseInt(update.substring(u, ue)) : 0;
				int nv = n < ne ? Integer.parseInt(installed.substring(n, ne)) : 0;
				if (uv != nv)
					return uv > nv;
				u = ue + 1;
				n = ne + 1;
			}
			return false;
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Builds a name-to-value map of the current tag's attributes; a repeated name keeps its last
	 * value.
	 */
	private static Hashtable parseAttributes(KXmlParser parser) {
		Hashtable ht = new Hashtable();
		int size = parser.getAttributeCount();
		for (int i = 0; i < size; i++)
			ht.put(parser.getAttributeName(i), parser.getAttributeValue(i));

		return ht;
	}

	/**
	 * Event 1 is END_DOCUMENT and event 2 is START_TAG in the XmlPullParser constants. Any
	 * exception, such as a missing target attribute, ends the scan, and the requests gathered so
	 * far are returned.
	 */
	private Vector parseActionRequests(KXmlParser parser) {
		Vector actionRequests = new Vector();
		try {
			int event = parser.next();
			boolean done = false;
			while (!done) {
				switch (event) {
				case 1:
					done = true;
					continue;

				case 2:
					String elementName = parser.getName();
					if ("actionRequest".equals(elementName)) {
						Hashtable ht = parseAttributes(parser);
						String type = (String) ht.get("type");
						String target = ((String) ht.get("target"))
								.toLowerCase();
						String frc = (String) ht.get("force");
						ActionRequest actionRequest = new ActionRequest(target,
								type, frc);
						parseUpdateDetails(actionRequest, parser, event);

						// A request aimed at this application itself is kept only when its version
						// is newer than the stored app version; requests for other targets are
						// always kept.
						if (Settings.getSofwareUid().equals(target)) {
							float installedVersion = -1;
							try {
								installedVersion = Float
										.parseFloat(Settings.getAppVersion());
							} catch (Exception e) {
								e.printStackTrace();
							}
							float updateVersion = -1;
							try {
								updateVersion = Float
										.parseFloat(actionRequest.updateVersion);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The float comparison supplies the fallback for non-numeric versions.
							// With update 1.5 and a stored version of could not be read, the
							// installed value stays -1, so the fallback is true, and
							// isNewerVersion, which fails to parse the installed value, returns
							// it.
							if (isNewerVersion(actionRequest.updateVersion,
									Settings.getAppVersion(),
									!(updateVersion <= installedVersion))) {
								actionRequests.addElement(actionRequest);
							}
						} else {
							actionRequests.addElement(actionRequest);
						}
						// parseUpdateDetails has already moved the parser on,
						// so its current position is checked again
						continue;
					}
					break;
				}
				event = parser.next();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return actionRequests;
	}

	/**
	 * Finds the first cookie whose key attribute is logLevel and saves the matching level through
	 * Settings. A value other than full, none or no_userid leaves the stored level unchanged.
	 */
	public void parseLogLevel(KXmlParser parser) {
		try {
			boolean done = false;
			int event = parser.next();
			// the first event is never taken as a cookie
			if (event != 1)
				event = parser.next();
			while (!done) {
				switch (event) {
				case 1:
					done = true;
					continue;

				case 2:
					String elementName = parser.getName();
					if ("cookie".equals(elementName)) {

						int attrCount = parser.getAttributeCount();
						for (int i = 0; i < attrCount; i++) {
							String key = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if ("key".equals(key) && value.equals("logLevel")) {
								int eventType;

								// Only a value element directly following the cookie tag is read;
								// anything else skips the save.
								eventType = parser.nextTag();
								if (eventType == 2) {
									elementName = parser.getName();
									if (elementName.equals("value")) {
										value = parser.nextText();
										if (value.equals("full")) {
											Settings
													.getInstance()
													.saveLoggingLevel(1001);
										} else if (value.equals("none")) {
											Settings
													.getInstance()
													.saveLoggingLevel(1009);
										} else if (value.equals("no_userid")) {
											Settings
													.getInstance()
													.saveLoggingLevel(1002);
										}
									}
								}
								// The method stops at the first logLevel cookie, whether or not a
								// level was saved.
								return;
							}
						}
						break;
					}
					break;
				}
				event = parser.next();

			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Advances from an actionRequest start tag to its updateDetails and copies id (lowercased),
	 * uri and version into the request. The incoming event value is discarded at once.
	 */
	public void parseUpdateDetails(ActionRequest actionRequest,
			KXmlParser parser, int event) {
		try {
			boolean done = false;
			event = parser.next();
			String elementName = null;
			while (!done) {
				switch (event) {
				case 1:
					done = true;
					continue;

				case 2:
					elementName = parser.getName();
					if ("updateDetails".equals(elementName)) {
						if (actionRequest == null)
							return;
						Hashtable ht = parseAttributes(parser);
						String uri = (String) ht.get("uri");
						actionRequest
								.setUpdateDetails(
										((String) ht.get("id")).toLowerCase(),
										uri, (String) ht.get("version"));
						// The parser is left on the updateDetails start tag; parseActionRequests
						// sees that name, skips it and moves on.
						return;
					}
					// Reaching the next actionRequest means this request had no details; the
					// parser stays on that tag so the caller's continue handles it.
					if ("actionRequest".equals(elementName))
						return;
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Collects a map from plugin id to uri out of detail groups with groupId pluginList. For
	 * example, a group holding detail id Foo with child details version 2 and uri u yields foo
	 * mapped to u. Errors are printed, and whatever was gathered is returned.
	 */
	private Hashtable parsePluginList(String responseXml) {
		Hashtable table = new Hashtable();
		ByteArrayInputStream bis = new ByteArrayInputStream(responseXml
				.getBytes());
		KXmlParser parser = MSPluginXMLParser.getParser(bis);
		try {
			int event = 0;
			while (event != 1) {
				event = parser.next();
				if (event == 2
						&& "detail".equals(parser.getName())) {
					Hashtable attributes = parseAttributes(parser);
					String groupId = (String) attributes.get("groupId");
					if (groupId != null && "pluginList".equals(groupId)) {
						String version = null;
						String uri = null;
						String id = null;
						// The group's depth separates each plugin's own detail, one level down,
						// from its version and uri fields, which lie deeper.
						int startDepth = parser.getDepth();
						boolean done = false;
						int currentDepth = 0;
						while (!done && (event = parser.next()) != 1) {
							currentDepth = parser.getDepth();
							switch (event) {
							case 2:
								if ("detail".equals(parser.getName())) {
									attributes = parseAttributes(parser);
									if (startDepth + 1 < currentDepth) {
										String plid = (String) attributes
												.get("id");
										if (plid != null
												&& plid.equals("version")) {
											version = parser
													.getAttributeValue(
															null, "value");
										} else if (plid != null
												&& plid.equals("uri")) {
											uri = parser.getAttributeValue(
													null, "value");
										}
										// An entry is stored once id, uri and version are all
										// known; uri and id are cleared for the next plugin, but
										// version keeps its last value.
										if (version != null
												&& uri != null
												&& id != null) {
											table.put(id, uri);
											uri = null;
											id = null;
										}
									} else {
										// A detail at the plugin level starts a new entry; its id
										// is lowercased to match the request targets, and a
										// missing id throws and ends the scan.
										id = ((String) attributes.get("id"))
												.toLowerCase();
									}
								}
								break;
							// Event 3 is END_TAG; an end tag shallower than the group's depth ends
							// this group, and the outer loop goes on looking for further groups.
							case 3:
								if (startDepth > currentDepth)
									done = true;
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	/**
	 * Runs updatePlugins on a new thread and sets updateRunning until it returns.
	 */
	public static void startPluginUpdate(final boolean forced,
			final UpdateController aUpdateController) {
		// The flag is set before the thread starts, so a check thread started afterwards already
		// sees it.
		updateRunning = true;
		Thread updateThread = new Thread(new WorkerRunnable() {
			public final void stop() {
			}

			private boolean force = false;
			private UpdateController updateController;
			{
				force = forced;
				updateController = aUpdateController;
			}

			public final void run() {
				updateController.updatePlugins(force);
				updateRunning = false;
			}
		});
		updateThread.start();
	}

	public static void startCheckUpdates(final boolean forced,
			final UpdateController aUpdateController,boolean preloadData) {
		Thread updateThread = new Thread(new WorkerRunnable() {
			public final void stop() {
			}

			private boolean force = false;
			private UpdateController updateController;
			{
				updateController = aUpdateController;
				force = forced;
			}

			public final void run() {
				// A check is skipped while a plugin update started by startPluginUpdate is still
				// running.
				if (updateRunning)
					return;
				updateController.checkUpdates(force);
			}
		});
		updateThread.start();
	}

	private Vector pendingRequests;
	private SearchMIDlet midlet;
	private String requestXml;
	private ActionListener actionListener;
	public static final int NO_CONNECTION = 1;
	public static final int NO_UPDATES = 2;
	public static final int UPDATES_AVAILABLE = 3;
	public static final int DO_NOTHING = 4;
	public static final String RMS_ACTIONS = "actions";
	/**
	 * Shared between the threads the two static starters create.
	 */
	static boolean updateRunning = false;
}
