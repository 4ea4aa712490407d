/*
 * Holds one game description as plain fields and converts it to and from a single text line of
 * colon-terminated fields. In each text field, '/' escapes a ':' or '/'. The two-argument
 * constructor parses such a line and keeps its second argument as the source string. toString
 * writes the same thirteen fields in the same order, so its output parses back into an equal
 * record. getHost pulls the part between "//" and the next ':' out of the source string.
 */
package com.nokia.mid.appl.backgammon;

import java.util.Vector;

class GameRecord {
	private String version;
	private long timestamp;
	private byte status;
	private String title;
	private String author;
	private int level;
	private int score;
	private byte mode;
	private byte speed;
	private byte lives;
	private byte rank;
	private String icon;
	private String description;
	private String source;
	
	/**
	 * Every numeric field starts at -1 and every text field at "", except version, which starts at
	 * "1.0". The parser also turns an empty numeric field into -1, so -1 reads as "not set".
	 */
	public GameRecord() {
		version= "1.0";
		timestamp= -1;
		status= -1;
		title= "";
		author= "";
		level= -1;
		score= -1;
		mode= -1;
		speed= -1;
		lives= -1;
		rank= -1;
		icon= "";
		description= "";
		source= "";
	}
	
	/**
	 * Only text closed by a ':' becomes a field, and anything after the last ':' is dropped. For
	 * example, "a/:b:" yields the single field "a:b". Source is assigned before the count check,
	 * but a rejected line throws, so the object is never returned.
	 */
	public GameRecord(String author,String title) {
		Vector v= new Vector();
		
		int i= 0;
		
		this.source= title;
		
		StringBuffer sb= new StringBuffer();
		
		// '/' escapes the next character, ':' terminates a field
		while(i < author.length()) {
			if(author.charAt(i) == '/') {
				i++;
				
				sb.append(author.charAt(i));
			}
			else if(author.charAt(i) == ':') {
				v.addElement(sb.toString());
				
				sb= new StringBuffer();
			}
			else {
				sb.append(author.charAt(i));
			}
			
			i++;
		}
		
		// Exactly thirteen fields are needed, matching the thirteen ':' terminators that toString
		// writes.
		if(v.size() != 13) throw new IllegalArgumentException("Malformed data!");
		
		i= 0;
		
		// Fields are read in toString's order: version, status, timestamp, title, author, level,
		// score, mode, speed, lives and rank, then icon and description. The local variable names
		// do not match the fields they fill, so follow the this. targets.
		String k= (String)v.elementAt(i++);
		this.version= k;
		
		String key= (String)v.elementAt(i++);
		
		this.status= (key.length() == 0) ? -1 : Byte.parseByte(key);
		// Timestamp has no empty-field fallback, so an empty or non-numeric value makes parseLong
		// throw NumberFormatException. The numeric fields that do allow empty text still throw on
		// other bad text.
		this.timestamp= Long.parseLong((String)v.elementAt(i++));
		
		String level= (String)v.elementAt(i++);
		this.title= level;
		
		String mode= (String)v.elementAt(i++);
		this.author= mode;
		
		String speed= (String)v.elementAt(i++);
		
		this.level= (speed.length() == 0) ? -1 : Integer.parseInt(speed);
		
		String lives= (String)v.elementAt(i++);
		
		this.score= (lives.length() == 0) ? -1 : Integer.parseInt(lives);
		
		String icon= (String)v.elementAt(i++);
		
		this.mode= (icon.length() == 0) ? -1 : Byte.parseByte(icon);
		
		String description= (String)v.elementAt(i++);
		
		this.speed= (description.length() == 0) ? -1 : Byte.parseByte(description);
		
		String source= (String)v.elementAt(i++);
		
		this.lives= (source.length() == 0) ? -1 : Byte.parseByte(source);
		
		String extra= (String)v.elementAt(i++);
		
		this.rank= (extra.length() == 0) ? -1 : Byte.parseByte(extra);
		
		icon= (String)v.elementAt(i++);
		this.icon= icon;
		
		description= (String)v.elementAt(i++);
		this.description= description;
	}
	
	public byte getStatus() {
		return status;
	}
	
	public void setStatus(byte status) {
		this.status= status;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp= timestamp;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title= title;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author= author;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level= level;
	}
	
	public int getScore() {
		return score;
	}
	
	public void setScore(int score) {
		this.score= score;
	}
	
	public byte getMode() {
		return mode;
	}
	
	public void setMode(byte mode) {
		this.mode= mode;
	}
	
	public byte getSpeed() {
		return speed;
	}
	
	public void setSpeed(byte speed) {
		this.speed= speed;
	}
	
	public byte getLives() {
		return lives;
	}
	
	public void setLives(byte lives) {
		this.lives= lives;
	}
	
	public byte getRank() {
		return rank;
	}
	
	public void setRank(byte rank) {
		this.rank= rank;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setIcon(String icon) {
		this.icon= icon;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description= description;
	}
	
	public String getHost() {
		int start= source.indexOf("//") + 2;
		int end= source.indexOf(':',start);
		
		return source.substring(Math.min(start,source.length()),end < 0 ? source.length() : end);
	}
	
	/**
	 * Puts '/' before each ':' and '/', so "a:b/c" becomes "a/:b//c". A null string is written as
	 * empty.
	 */
	private static String escape(String s) {
		StringBuffer sb= new StringBuffer();
		
		if(s == null) s= "";
		
		for(int i= 0;i < s.length();i++) {
			char c= s.charAt(i);
			
			if(c == ':' || c == '/') sb.append('/');
			
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * A ':' follows every field, including the last, so the parsing constructor finds all
	 * thirteen. The source string is not written.
	 */
	public String toString() {
		StringBuffer sb= new StringBuffer();
		
		sb.append(version);
		sb.append(':');
		sb.append(status);
		sb.append(':');
		sb.append(timestamp);
		sb.append(':');
		sb.append(escape(title));
		sb.append(':');
		sb.append(escape(author));
		sb.append(':');
		sb.append(level);
		sb.append(':');
		sb.append(score);
		sb.append(':');
		sb.append(mode);
		sb.append(':');
		sb.append(speed);
		sb.append(':');
		sb.append(lives);
		sb.append(':');
		sb.append(rank);
		sb.append(':');
		sb.append(escape(icon));
		sb.append(':');
		sb.append(escape(description));
		sb.append(':');
		
		return sb.toString();
	}
	
	public String getSource() {
		return source;
	}
}
