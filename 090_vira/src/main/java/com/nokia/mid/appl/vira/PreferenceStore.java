/*
 * Lookup of string, int and long preferences, plus language and encoding values.
 */
package com.nokia.mid.appl.vira;

public interface PreferenceStore {

	/**
	 * @return value of the preference
	 */
	String getSetting(String key);

	int getIntProperty(String key, int defaultRet);

	long getLongSetting(String key, long defaultRet);

	String getLanguage();

	String getEncoding();

}
