package com.nokia.mid.appl.vira;

/**
 * Keyed preference reads; getInt and getLong take a defaultRet argument.
 */
public interface PreferenceStore {

	/**
	 * @return value of the preference
	 */
	String getString(String key);

	int getInt(String key, int defaultRet);

	long getLong(String key, long defaultRet);

	String getTitle();

	String getPath();

}
