/*
 * Splits text into lines on newline characters and strips leading and trailing spaces from each
 * line.
 */
package com.nokia.mid.appl.intro.main;

import java.util.Vector;

public class TextUtil {
	
	/**
	 * Always returns at least one element, the text after the last newline. For "A \n B\n" the
	 * result is "A", "B" and an empty string.
	 */
	public static String[] splitLines(String text) {
		String delim = "\n";
		
		Vector lines = new Vector();
		while (text.indexOf(delim) != -1) {
			int start = 0;
			int end = text.indexOf(delim)+delim.length();
			String line = text.substring(start, end);
			if ( line.substring( line.length() - 1, line.length() ).equals( "\n" ) ) {
				line = line.substring( 0, line.length() - 1 );
			}
			lines.addElement( trim(line) );
			text = text.substring(end, text.length());
		}
		lines.addElement( trim(text) );
		
		String[] out = new String[lines.size()];
		for (int i=0; i<out.length; i++) {
			out[i] = (String)lines.elementAt(i);
		}
		
		return out;
	}
	
	/**
	 * Only the space character is removed; tabs and other whitespace stay.
	 */
	private static String trim(String line) {
		while ( line.startsWith( " " ) ) {
			line = line.substring(1, line.length());
		}
		while ( line.endsWith( " " ) ) {
			line = line.substring(0, line.length()-1);
		}
		
		return line;
	}

}
