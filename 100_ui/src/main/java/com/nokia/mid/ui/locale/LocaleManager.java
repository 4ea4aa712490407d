/*
 * Declares a locale API with listener add and remove and locale queries, reached through
 * getInstance. Each method only throws a RuntimeException, so getInstance fails before any
 * instance method can be reached.
 */
package com.nokia.mid.ui.locale;

public class LocaleManager {

	public static LocaleManager getInstance() {
		throw new RuntimeException("Stub!");
	}

	public void addLocaleListener(LocaleListener listener) {
		throw new RuntimeException("Stub!");
	}

	public void removeLocaleListener(LocaleListener listener) {
		throw new RuntimeException("Stub!");
	}

	public Locale[] getAvailableLocales() {
		throw new RuntimeException("Stub!");
	}

	public Locale getDefaultLocale() {
		throw new RuntimeException("Stub!");
	}

}
