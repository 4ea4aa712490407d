/*
 * Persists the search application's settings in record stores through RmsHandler. Most writers
 * delete a store and then add a fresh record, and most readers take the first record. The keyword
 * store holds two prefixed records, and the settings store is read from its last record. The
 * singleton keeps the last keyword, the last location and the search item set, and loads them once
 * when getInstance first creates it; saveValues writes them back. Static methods handle the app
 * version, the default search provider and its category, and the user's country, which is also
 * cached in memory.
 */
package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.util.RmsHandler;

import java.util.Enumeration;
import java.util.Vector;

public class Settings {
	public static final String COUNTRY_RMS = "location";
	private static Settings instance;
	public static final String DEFAULT_APPVER = "could not be read";
	/**
	 * Cached country that getUserSelectedCountry prefers over the store; saveUserSelectedCountry
	 * sets it, even to null.
	 */
	private static String userSelectedCountry = null;

	/**
	 * Returns the text of the first appVersion record in the platform's default encoding, or
	 * DEFAULT_APPVER when the store has no records.
	 */
	public static String getAppVersion() {
		String appVersion = DEFAULT_APPVER;
		RmsHandler rmsHandler = new RmsHandler();
		Vector entries = rmsHandler.getAllRecords("appVersion");
		if (entries != null && entries.size() > 0)
			appVersion = new String((byte[]) entries.elementAt(0));
		return appVersion;
	}

	public static void saveAppVersion(String appVersion) {
		RmsHandler rmsHandler = new RmsHandler();
		// The store is emptied before adding, so only one record exists and getAppVersion's
		// first-record read finds this value.
		rmsHandler.deleteRecordStore("appVersion");
		rmsHandler.addRecord("appVersion", appVersion.getBytes(), true);
	}

	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
			// loadValues runs only here, on first creation, so later calls return the values as
			// they were loaded or since set.
			instance.loadValues();
		}
		return instance;
	}

	private Settings() {
	}

	public void loadValues() {
		RmsHandler rmsHandler = new RmsHandler();
		Vector entries = rmsHandler.getAllRecords("settings");
		// With no settings record the method returns early, leaving keyword and location null
		// instead of the empty strings set below.
		if (entries == null || entries.size() < 1)
			return;
		byte entryData[] = null;
		Enumeration e = entries.elements();
		// The loop body is empty; each step overwrites entryData, so after the loop it holds the
		// last record, e.g. the only one when the store has one record.
		for (; e.hasMoreElements(); entryData = (byte[]) e.nextElement())
			;
		searchItemSet = Integer.parseInt(new String(entryData));
		entries = rmsHandler.getAllRecords("keyword");
		if (entries == null || entries.size() < 1) {
			return;
		} else {
			e = entries.elements();
			do {
				if (!e.hasMoreElements())
					break;
				byte entryData2[] = (byte[]) e.nextElement();
				// The first byte is the 'L' or 'K' prefix that saveValues writes (ASCII 76 and
				// 75); the rest of the record is the value, and records with any other prefix are
				// ignored.
				if (entryData2[0] == 76)
					lastLocation = new String(entryData2, 1,
							entryData2.length - 1);
				else if (entryData2[0] == 75)
					lastSearchKeyword = new String(entryData2, 1,
							entryData2.length - 1);
			} while (true);
			// A keyword store that lacks one of the two prefixed records yields an empty string
			// for that value, not null.
			if (lastLocation == null)
				lastLocation = "";
			if (lastSearchKeyword == null)
				lastSearchKeyword = "";
			return;
		}
	}

	public void saveValues() {
		byte settingsData[] = Integer.toString(searchItemSet).getBytes();
		RmsHandler rmsHandler = new RmsHandler();
		rmsHandler.deleteRecordStore("settings");
		// If the settings record cannot be added, the keyword store is left as it was rather than
		// being rewritten.
		if (!rmsHandler.addRecord("settings", settingsData, true))
			return;
		// StringBuffer.append turns a null keyword or location into the text null, so that text is
		// stored and read back by loadValues.
		byte keywordData[] = (new StringBuffer()).append("K")
				.append(lastSearchKeyword).toString().getBytes();
		byte locationData[] = (new StringBuffer()).append("L")
				.append(lastLocation).toString().getBytes();
		rmsHandler.deleteRecordStore("keyword");
		if (!rmsHandler.addRecord("keyword", keywordData, true))
			return;
		if (!rmsHandler.addRecord("keyword", locationData, true))
			return;
		else
			return;
	}

	public String getLastSearchKeyword() {
		return lastSearchKeyword;
	}

	public void setLastSearchKeyword(String lastSearchKeyword) {
		this.lastSearchKeyword = lastSearchKeyword;
	}

	public String getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(String lastLocation) {
		this.lastLocation = lastLocation;
	}

	public int getSearchItemSet() {
		return searchItemSet;
	}

	public void setSearchItemSet(int searchItemSet) {
		this.searchItemSet = searchItemSet;
	}

	private String lastSearchKeyword;
	private String lastLocation;
	private int searchItemSet;

	public int loadLogginLevel() {
		RmsHandler rmsHandler = new RmsHandler();
		Vector entries = rmsHandler.getAllRecords("log");
		if (entries != null && entries.size() >= 1) {
			byte entryData[] = (byte[]) entries.elementAt(0);
			// The level is stored as decimal text by saveLoggingLevel, so parseInt reverses it.
			return Integer.parseInt(new String(entryData));
		} else {
			// With no stored level, 1001 is returned, the same value parseLogLevel in UpdateClient
			// saves for a server value of full.
			return 1001;
		}
	}

	public void saveLoggingLevel(int aLogLevel) {
		RmsHandler rmsHandler = new RmsHandler();
		rmsHandler.deleteRecordStore("log");
		byte logValueBytes[] = (new StringBuffer()).append("")
				.append(aLogLevel).toString().getBytes();
		if (!rmsHandler.addRecord("log", logValueBytes, true))
			return;
		else
			return;
	}

	public static void setDefaultSearchprovider(String target) {
		RmsHandler rmsHandler = new RmsHandler();
		// Deleting first means a null target clears any saved provider and leaves the store empty.
		rmsHandler.deleteRecordStore("defaultSp");
		if (target != null)
			rmsHandler.addRecord("defaultSp", target.getBytes(), true);
	}

	public static String getDefaultSearchprovider() {
		RmsHandler rmsHandler = new RmsHandler();
		String defaultsp = null;
		Vector entries = rmsHandler.getAllRecords("defaultSp");
		// Null comes back when getAllRecords returns null; otherwise the first record's text is
		// returned.
		if (entries == null) {
			return defaultsp;
		} else {
			byte entryData[] = (byte[]) entries.elementAt(0);
			defaultsp = new String(entryData);
			return defaultsp;
		}
	}

	public static void setDefaultSearchproviderCategory(String category) {
		RmsHandler rmsHandler = new RmsHandler();
		rmsHandler.deleteRecordStore("defaultSpCategory");
		if (category != null)
			rmsHandler.addRecord("defaultSpCategory", category.getBytes(),
					true);
	}

	public static String getDefaultSearchproviderCategory() {
		RmsHandler rmsHandler = new RmsHandler();
		String defaultSpCategory = null;
		Vector entries = rmsHandler.getAllRecords("defaultSpCategory");
		if (entries == null) {
			return defaultSpCategory;
		} else {
			byte entryData[] = (byte[]) entries.elementAt(0);
			defaultSpCategory = new String(entryData);
			return defaultSpCategory;
		}
	}

	public static void saveUserSelectedCountry(String aSelectedCountry) {
		Settings.userSelectedCountry = aSelectedCountry;
		RmsHandler rmsHandler = new RmsHandler();
		// The store name matches COUNTRY_RMS; a null country only deletes it, so a later read
		// finds no record.
		rmsHandler.deleteRecordStore("location");
		if (aSelectedCountry == null)
			return;
		rmsHandler.addRecord("location", aSelectedCountry.getBytes(), true);
	}

	public static String getUserSelectedCountry() {
		// After saveUserSelectedCountry has stored a non-null value, this returns from memory
		// without reading the store.
		if (userSelectedCountry != null)
			return userSelectedCountry;
		RmsHandler rmsHandler = new RmsHandler();
		String location = null;
		Vector entries = rmsHandler.getAllRecords("location");
		if (entries == null) {
			return location;
		} else {
			byte entryData[] = (byte[]) entries.elementAt(0);
			location = new String(entryData);
			return location;
		}
	}

	public static String getSoftwareType() {
		return "NSP_S40";
	}

	public static String getSofwareUid() {
		// The UID is lowercased because parseActionRequests compares it with targets that are
		// themselves lowercased.
		return "0x20009b78".toLowerCase();
	}
}
