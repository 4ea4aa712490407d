/*
 * Stores a phone number string and its kind, an UNSPECIFIED to ASSISTANT code, and moves them to
 * and from a decoder and an encoder by entry name.
 */
package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/*
 * Class implements reading and writing of a phone number.
 */
public class PhoneNumber {
	
    public static int UNSPECIFIED = 0;
    public static int HOME = 1;
    public static int OFFICE = 2; 
    public static int OTHER = 3;
    public static int MOBILE = 4;
    public static int FAX = 5;
    public static int VIDEO = 6;
    public static int ASSISTANT = 7;

	/**
	 * Starts as UNSPECIFIED (0), so a number that is never given a kind is written with kind 0.
	 */
	private long kind = UNSPECIFIED;
	private String number;

	public PhoneNumber() {
		Log.note("[PhoneNumber constructor]");
	}

	public long getKind() {
		return kind;
	}

	public void setKind(long kind) {
		this.kind = kind;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Each call handles the decoder's current entry only. A "kind" or "number" entry, matched
	 * without regard to case, sets that field; any other name leaves both unchanged.
	 */
	public void read(DataDecoder dataDecoder) throws IOException {
		if (dataDecoder.getName().equalsIgnoreCase("kind")) {
			// Unlike the address classes, this read has no int cast, so the full long value is
			// kept.
			kind = dataDecoder.getInteger(7);
			Log.note("[PhoneNumber.read] after kind");
			Log.note("[PhoneNumber.read] kind: " + kind);
		}
		if (dataDecoder.getName().equalsIgnoreCase("number")) {
			number = dataDecoder.getString(11);
			Log.note("[PhoneNumber.read] after number");
			Log.note("[PhoneNumber.read] number: " + number);
		}
		Log.note("[PhoneNumber.read] exiting");
	}

	public void write(DataEncoder encoder) throws IOException, NullPointerException {
		// A kind set to -1 is left out, and so is a null number.
		if (kind != -1) {
			encoder.put(7, "kind", kind);
		}
		if (number != null) {
			encoder.put(11, "number", number);
		}
	}
}
