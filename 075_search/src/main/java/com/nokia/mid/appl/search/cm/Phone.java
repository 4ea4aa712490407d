/*
 * Reads device and network facts from system properties and turns missing ones into fixed fallback
 * strings. Model, software version, SIM country and network codes, and the hashed IMEI are cached
 * in static fields after the first successful read. Current network codes are re-read on every
 * call. Country and network codes come from one property string, split after its first three
 * characters, so "12345" gives MCC "123" and MNC "45". Screen sizes are measured through throwaway
 * Canvas instances, and text direction comes from a localized text entry.
 */
package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.util.CountryHandler;
import com.nokia.mid.appl.search.util.Crypto;
import com.nokia.mid.appl.search.util.UiTexts;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Phone {

	private static String hashedImei;

	private static String cachedModel; // model name doesn't change in runtime
	private static String cachedSoftwareVersion; // sofwmare version doesn't
													// change in runtime
	private static String cachedSimMcc;
	private static String cachedSimMnc;

	public static final String UNKNOWN_COUTRYCODE = "-1";
	public static final String UNKNOWN_NETWORKID = "-1";
	public static final String UNKNOWN = "Unknown";
	public static final String UNKNOWN_SOFTWAREVERSION = "-1";
	
	public final static String PLATFORM = "S40";

	/**
	 * For a Nokia-prefixed platform string, the part from the first slash on is dropped, so
	 * "NokiaAB/1.2" gives "NokiaAB". Other values are kept whole. A missing property returns
	 * UNKNOWN without caching.
	 */
	public static String model() {
		if (cachedModel != null)
			return cachedModel;
		else {
			String mp = System.getProperty("microedition.platform");
			if (mp == null)
				return UNKNOWN;

			int index;
			if (mp.toLowerCase().startsWith("nokia")) {
				index = mp.indexOf("/");
				if (index != -1) {
					mp = mp.substring(0, index);
				}
			}
			cachedModel = mp;
			return cachedModel;
		}
	}

	/**
	 * Mirrors model(): "NokiaAB/1.2" gives "1.2", while a non-Nokia value is returned whole as the
	 * version.
	 */
	public static String getSoftwareVersion() {

		if (cachedSoftwareVersion != null)
			return cachedSoftwareVersion;
		else {
			String mp = System.getProperty("microedition.platform");
			if (mp == null)
				return UNKNOWN_SOFTWAREVERSION;
			int index;
			if (mp.toLowerCase().startsWith("nokia")) {
				index = mp.indexOf("/");
				if (index != -1) {
					try {
						mp = mp.substring(index + 1);
					} catch (Exception e) {
						mp = UNKNOWN_SOFTWAREVERSION;
						e.printStackTrace();
					}
				}
			}
			cachedSoftwareVersion = mp;
			return cachedSoftwareVersion;
		}
	}

	public static String language() {
		String s = System.getProperty("microedition.locale");
		if (s == null) {
			s = "en-US";
		}
		return s;
	}

	public static String getSIMMCC() {
		// A cached "-1", produced from a property shorter than three characters, is not trusted.
		// The property is re-read on the next call.
		if ((cachedSimMcc != null) && (!cachedSimMcc.equals(UNKNOWN_COUTRYCODE)))
			return cachedSimMcc;

		// Both SIM getters read the same property and split it at the same point as the
		// current-network getters.
		String temp = System.getProperty("com.nokia.mid.mnc");
		if (temp != null && !temp.equals("")) {
			cachedSimMcc = extractMcc(temp);
		} else {
			return UNKNOWN_COUTRYCODE;
		}

		return cachedSimMcc;
	}

	public static String getSIMMNC() {
		if ((cachedSimMnc != null) && (!cachedSimMnc.equals(UNKNOWN_NETWORKID)))
			return cachedSimMnc;
		String temp = System.getProperty("com.nokia.mid.mnc");
		if (temp != null && !temp.equals("")) {
			cachedSimMnc = extractMnc(temp);
		} else {
			return UNKNOWN_NETWORKID;
		}

		return cachedSimMnc;
	}

	public static String getCurrentMCC() {
		String temp = System.getProperty("com.nokia.mid.networkID");
		if (temp != null && !temp.equals("")) {
			String temp2 = extractMcc(temp);
			// if MCC is given but it's not real country code (like
			// even string here) we set it to default (-1)
			if (CountryHandler.getInstance().getCountryName(temp2) == null) {
				temp2 = UNKNOWN_COUTRYCODE;
			}
			return temp2;
		} else {
			return UNKNOWN_COUTRYCODE;
		}

	}

	public static String getCurrentMNC() {
		String temp = System.getProperty("com.nokia.mid.networkID");
		if (temp != null && !temp.equals("")) {
			return extractMnc(temp);
		} else {
			return UNKNOWN_NETWORKID;
		}
	}

	private static String extractMcc(String temp) {
		if (temp == null || temp.length() < 3) {
			return UNKNOWN_COUTRYCODE;
		}
		return temp.substring(0, 3);
	}

	private static String extractMnc(String temp) {
		if (temp == null || temp.length() < 3) {
			return UNKNOWN_NETWORKID;
		}
		// A property of exactly three characters gives an empty MNC, not UNKNOWN_NETWORKID.
		return temp.substring(3);
	}

	public static String smsc() {
		String s = System.getProperty("wireless.messaging.sms.smsc");
		if (s == null) {
			s = UNKNOWN;
		}
		return s;
	}

	public static String serviceProvider() {
		String s = System.getProperty("com.nokia.mid.spn");
		if (s == null) {
			s = UNKNOWN;
		}
		return s;
	}

	public static String operatorName() {
		String s = System.getProperty("com.nokia.mid.ons");
		if (s == null) {
			s = UNKNOWN;
		}
		return s;
	}

	public static String IMSI() {
		String s = System.getProperty("com.nokia.mid.imsi");
		if (s == null) {
			s = UNKNOWN;
		}
		return s;
	}

	public static String getHashedIMEI() {
		if (hashedImei != null)
			return hashedImei;

		String hash;
		String s = System.getProperty("com.nokia.mid.imei");
		if (s == null) {
			hash = UNKNOWN;
		} else {
			// Hex-encodes the bytes of the digest string. The result is cached only when the IMEI
			// property exists, so UNKNOWN is recomputed each time.
			hash = Crypto.digest(s.getBytes());
			hash = new String(Crypto.hex(hash.getBytes()));
			hashedImei = hash;
		}
		return hash;
	}

	public static int[] getFullScreenSize() {
		// A Canvas with no painting is created only to read its dimensions after switching to
		// full-screen mode.
		Canvas c = new Canvas() {
			protected final void paint(Graphics g) {
			}
		};
		c.setFullScreenMode(true);
		return new int[] { c.getWidth(), c.getHeight() };
	}

	public static int[] getScreenSize() {
		Canvas c = new Canvas() {
			protected final void paint(Graphics g) {
			}
		};
		return new int[] { c.getWidth(), c.getHeight() };
	}
	
	public static String getPlatform() {
		return PLATFORM;
	}
	
	public static boolean isAlignmentLeftToRight() {
		// Left-to-right unless the localized entry exists and is something other than "0".
		String laholaDir = UiTexts.getInstance().getLocalized(
															 150, null);
		if (laholaDir == null) {
			return true;
		} 
		if (laholaDir.equals("0")) {
			return true;
		} else {
			return false;
		}
	}
}
