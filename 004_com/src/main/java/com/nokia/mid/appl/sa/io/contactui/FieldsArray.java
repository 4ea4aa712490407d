/*
 * Holds an array of field ids, drawn from the constants below, and writes them to a DataEncoder.
 * Each element is written as its own entry named "field", in array order.
 */
package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/*
 * Class implements writing of a fields array to the encoder.
 */
public class FieldsArray {

	public static final int FIRST_NAME			= 1;	
	public static final int LAST_NAME			= 2;	
	public static final int NICK_NAME			= 3;	
	public static final int DISPLAY_NAME		= 4;
	public static final int TITLE				= 5;
	public static final int COMPANY				= 6;
	public static final int NOTES				= 7;
	public static final int GROUP_NAMES			= 8;
	public static final int NUMBERS				= 9;
	public static final int DEFAULT_NUMBER		= 10;
	public static final int EMAILS				= 11;	
	public static final int DEFAULT_EMAIL		= 12;
	public static final int IM_ADDRESSES		= 13;
	public static final int DEFAULT_IM_ADDRESS	= 14;
	public static final int POSTAL_ADDRESSES	= 15;
	public static final int OTHER_ADDRESSES		= 16;
	public static final int PICTURE_URL			= 17;
	public static final int WEB_URL				= 18;
	public static final int RING_TONE_URL		= 19;
	public static final int ANIMATED_TONE_URL	= 20;
	public static final int BIRTHDAY			= 23;
	public static final int ANNIVERSARY			= 24;

	/**
	 * The getter returns this same array and the setter keeps the caller's array, so changes made
	 * through either reference are seen by write.
	 */
	private long[] fields;
	
	public long[] getFields() {
		return fields;
	}

	public void setFields(long[] fields) {
		this.fields = fields;
	}

	public void write(DataEncoder encoder) throws IOException, NullPointerException {
		// An empty array writes nothing; a null array throws NullPointerException here. For
		// example, {1, 2} writes two "field" entries, first 1 and then 2.
		for (int i = 0; i < fields.length; i++) {
			encoder.put(7, "field", fields[i]);
		}
	}
}
