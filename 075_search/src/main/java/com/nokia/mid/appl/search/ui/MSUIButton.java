/*
 * Button component with the fixed type MSUI_BUTTON plus an event code and label set at
 * construction; its four-argument paint draws nothing.
 */
package com.nokia.mid.appl.search.ui;

import javax.microedition.lcdui.Graphics;

public class MSUIButton extends MSUIComponent {
	private int eventType;
	private String label;
	
	public static final int MSUI_BACKBUTTON = 101;
	public static final int MSUI_SEARCHBUTTON = 102;


	public MSUIButton(int eventType, String label) {
		super(MSUI_BUTTON);
		this.eventType = eventType;
		this.label = label;
	}
	
	public int getEventType() {
		return eventType;
	}

	public String getLabel() {
		return label;
	}

	public void paint(int startPos,int height,boolean forceUpdate, Graphics g) {
	}


}
