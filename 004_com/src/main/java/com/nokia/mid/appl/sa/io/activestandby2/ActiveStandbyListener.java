/*
 * Callbacks that ActiveStandby2Connection calls as it parses each server event, but only while a
 * listener is registered; a callback that throws only gets the event logged and dropped.
 */
package com.nokia.mid.appl.sa.io.activestandby2;

public interface ActiveStandbyListener
{
	public static final int MSK = 0;
	public static final int LSK = 1;
	public static final int LEFT_SCROLL_KEY = 2;
	public static final int RIGHT_SCROLL_KEY = 3;
	public static final int UP_SCROLL_KEY = 4;
	public static final int DOWN_SCROLL_KEY = 5;
	/**
	 * Each key constant is its name's index in this array, and keySelected gets the index of a
	 * case-insensitive match, so "upscrollkey" arrives as 4.
	 */
	public static final String []KEY_EVENTS = {"MSK", "LSK", "LeftScrollKey", "RightScrollKey", "UpScrollKey", "DownScrollKey"};
	public void activated(String []supportedMimeTypes, DisplayInfo displayInfo);
	public void deactivated();
	public void keySelected(int key);
	public void displayInfoChanged(DisplayInfo displayInfo);
	public void optionSelected(int index);
}
