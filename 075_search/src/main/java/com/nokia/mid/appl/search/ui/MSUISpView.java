/*
 * Integer identifiers for the application's view types, kept as public constants.
 */
package com.nokia.mid.appl.search.ui;

public class MSUISpView {
	public static final int MSUI_ALLVIEWS            = 1001;
	public static final int MSUI_SEARCHVIEW          = 1002;
	public static final int MSUI_RESULTVIEW			 = 1003;
	public static final int MSUI_SINGLERESULT        = 1004;
	public static final int MSUI_MAINVIEW            = 1005;
}
