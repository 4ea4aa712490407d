/*
 * Stores one record of game metadata and converts it to and from a string of exactly 13 fields.
 * toString escapes each field and ends it with ':', and the parsing constructor splits on ':' and
 * removes the escapes. Numeric fields use -1 and text fields use "" to mean unset. The source
 * string is kept only by the parsing constructor, and parseOpponent takes the host part out of it.
 */
package com.nokia.mid.appl.background;

import java.util.Vector;

final class RecordData{

    private byte kind;
    private long timestamp;
    private String name;
    private String label;
    private int moveCount;
    private int turnIndex;
    private byte state;
    private byte side;
    private byte phase;
    private byte result;
    private String payload;
    private String extra;
    /**
     * Set only by the parsing constructor; it is not serialized by toString, and the empty
     * constructor leaves it "".
     */
    private String source;
    private String version;
    
    /**
     * Constructs an empty RecordData object.
     */
    public RecordData() {
    	// Every field starts at an unset value: -1 for numbers and "" for text, with version
    	// "1.0".
    	this.version="1.0";
    	this.kind = -1;
    	this.timestamp = -1;
    	this.name = "";
    	this.label = "";
		this.moveCount = -1;
    	this.turnIndex = -1;
    	this.state = -1;
    	this.side = -1;
    	this.phase = -1;
    	this.result = -1;
    	this.payload = "";
    	this.extra = "";
    	this.source="";
    }

    public RecordData(String recordContent, String source) {
    	Vector pieces = new Vector();
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		this.source = source;
		while (i < recordContent.length()) {
			// A '/' escapes the character after it, which is added literally. For example, "a/:b:"
			// gives the single field "a:b".
			if (recordContent.charAt(i)=='/') {
				i++;
				buffer.append(recordContent.charAt(i));
			} else if (recordContent.charAt(i)==':') {
				// Each unescaped ':' ends a field. Text after the last ':' is dropped, so a valid
				// record must end with ':' as toString produces.
				pieces.addElement(buffer.toString());
				buffer = new StringBuffer();
			} else {
				buffer.append(recordContent.charAt(i));
			}
			i++;
		}
		// Exactly 13 fields are required; any other count throws IllegalArgumentException before
		// any field is parsed.
		if (pieces.size()!=13) throw new IllegalArgumentException("Malformed data!");
		this.version=(String)pieces.elementAt(0);
		String tempValue=(String)pieces.elementAt(1);
		// An empty field becomes -1. Otherwise Byte.parseByte is used, which throws
		// NumberFormatException for text that is not a number between -128 and 127.
		this.kind = (tempValue.length()==0)? (byte)-1: Byte.parseByte(tempValue);
		// Unlike the other numeric fields, an empty timestamp has no -1 fallback, so
		// Long.parseLong throws NumberFormatException.
		this.timestamp = Long.parseLong((String)pieces.elementAt(2));
		this.name = (String)pieces.elementAt(3);
		this.label = (String)pieces.elementAt(4);
		tempValue=(String)pieces.elementAt(5);
		this.moveCount = (tempValue.length()==0)? -1: Integer.parseInt(tempValue);
    	tempValue=(String)pieces.elementAt(6);
		this.turnIndex = (tempValue.length()==0)? -1: Integer.parseInt(tempValue);
    	tempValue=(String)pieces.elementAt(7);
		this.state = (tempValue.length()==0)? (byte)-1: Byte.parseByte(tempValue);
    	tempValue=(String)pieces.elementAt(8);
		this.side = (tempValue.length()==0)? (byte)-1: Byte.parseByte(tempValue);
    	tempValue=(String)pieces.elementAt(9);
		this.phase = (tempValue.length()==0)? (byte)-1: Byte.parseByte(tempValue);
    	tempValue=(String)pieces.elementAt(10);
		this.result = (tempValue.length()==0)? (byte)-1: Byte.parseByte(tempValue);
		this.payload = (String)pieces.elementAt(11);
		this.extra = (String)pieces.elementAt(12);
    }

    public final byte getKind() {
		return this.kind;
    }

    public final void setKind(byte kind) {
		this.kind=kind;
    }

    public final long getTimestamp() {
		return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
		this.timestamp=timestamp;
    }

    public final String getName() {
		return this.name;
    }

    public final void setName(String name) {
		this.name=name;
    }

    public final String getLabel() {
		return this.label;
    }

    public final void setLabel(String label) {
		this.label=label;
    }

    public final int getMoveCount() {
		return this.moveCount;
    }

    public final void setMoveCount(int moveCount) {
		this.moveCount=moveCount;
    }

    public final int getTurnIndex() {
		return this.turnIndex;
    }

    public final void setTurnIndex(int turnIndex) {
		this.turnIndex=turnIndex;
    }

    public final byte getState() {
		return this.state;
    }

    public final void setState(byte state) {
		this.state=state;
    }

    public final byte getSide() {
		return this.side;
    }

    public final void setSide(byte side) {
		this.side=side;
    }

    public final byte getPhase() {
		return this.phase;
    }

    public final void setPhase(byte phase) {
		this.phase=phase;
    }

    public final byte getResult() {
		return this.result;
    }

    public final void setResult(byte result) {
		this.result=result;
    }

    public final String getPayload() {
		return this.payload;
    }

    public final void setPayload(String payload) {
			this.payload=payload;
    }

    public final String getExtra() {
		return this.extra;
    }

    public final void setExtra(String extra) {
		this.extra=extra;
    }

    public final String parseOpponent(){
		String url=this.source;
		// Takes the text between the first "//" and the next ':' after it. For "ab//xy:9", i is 4
		// and j is 6, giving "xy".
		int i=url.indexOf("//")+2;
		int j=url.indexOf(':',i);
		// With no ':' after i, the substring runs to the end of the string; Math.min keeps the
		// start index inside the string.
		return url.substring(Math.min(i,url.length()),j < 0 ? url.length() : j);
    }

    private static String escape(String value) {
		StringBuffer outBuffer = new StringBuffer();
		if (value == null) value="";
		for (int i=0; i<value.length(); i++) {
			char ch=value.charAt(i);
			// Puts '/' before ':' and '/' so the parser reads them as text, not as field breaks or
			// escapes; "a:b" becomes "a/:b".
			if (ch==':' || ch=='/') outBuffer.append('/');
			outBuffer.append(ch);
		}
		return outBuffer.toString();
    }

    public final String toString(){
    	StringBuffer buffer=new StringBuffer();
		buffer.append(this.version);
    	buffer.append(':');
    	// Numbers are written in decimal, so an unset -1 is written as "-1" and parsed back to -1.
    	buffer.append(this.kind);
    	buffer.append(':');
    	buffer.append(this.timestamp);
    	buffer.append(':');
    	buffer.append(escape(this.name));
    	buffer.append(':');
    	buffer.append(escape(this.label));
    	buffer.append(':');
    	buffer.append(this.moveCount);
    	buffer.append(':');
    	buffer.append(this.turnIndex);
    	buffer.append(':');
    	buffer.append(this.state);
    	buffer.append(':');
    	buffer.append(this.side);
    	buffer.append(':');
    	buffer.append(this.phase);
    	buffer.append(':');
    	buffer.append(this.result);
    	buffer.append(':');
		buffer.append(this.payload);
    	buffer.append(':');
		buffer.append(escape(this.extra));
    	buffer.append(':');
    	// The final ':' closes the 13th field; without it the parser would drop that field and
    	// reject the record.
    	return buffer.toString();
    }

	public final String getSource() {
		return this.source;
	}

}
