/*
 * Looks up a numbered text string in a resource file for the device locale, or in a default file,
 * and fills in its placeholders. Each call reopens and rereads the resource. Nothing is cached
 * except the single instance used to reach getResourceAsStream.
 */
package com.nokia.mid.appl.vime;

public class Localizer {

    private static Localizer instance = null;
    public static final String locale=System.getProperty("microedition.locale");
    
    private Localizer() {}
	private static String replaceOnce( String cs1, String cs2, String cs3 ) {
		int n = cs1.indexOf(cs2);
		if ( n >= 0 ) {
			return new StringBuffer().append(cs1.substring(0,n)).append(cs3).append(cs1.substring(0+n+cs2.length())).toString();
		}
		return cs1;
	}

    public static synchronized String getString(int n) {
		return getString(n,null);
	}
	
	public static synchronized String getString(int n,String[] s) {
		java.io.InputStream in = null;
        try {
		    if(instance == null) instance = new Localizer();
			in = instance.getClass().getResourceAsStream(new StringBuffer().append("/lang.").append(locale).toString());
			if( in == null ) {
				in = instance.getClass().getResourceAsStream("/lang.xx");
				// Returned when neither the locale file nor the default file exists.
				if( in == null ) return "NoLang";
			}
			java.io.DataInputStream stream = new java.io.DataInputStream(in);
			// the header holds one 2-byte offset per string
			stream.skipBytes(n * 2);
			// After skipping n*2 bytes and reading the 2-byte offset, the stream sits at n*2+2, so
			// this skip lands on the string. For example, n=3 and offset 40: skip 6, read 2, then
			// skip 32 to reach byte 40.
			stream.skipBytes(stream.readShort() - (n * 2) - 2);
			String str = stream.readUTF(); 
			stream.close();
			if( s != null ) {
				// A single argument replaces %U. Several arguments replace %0U, %1U and so on.
				// Each replacement touches only the first occurrence.
				if( s.length == 1 ) str = replaceOnce(str,"%U",s[0]);
				else for( int t = 0; t != s.length; t++) 
					str = replaceOnce(str,new StringBuffer().append("%").append(t).append("U").toString(),s[t]);
			}
			return str;
		} catch (Exception ee) {
			// A failed read closes the stream it opened.
			if( in != null ) try { in.close(); } catch (Exception ie) { }
		}
		// Reached only after an exception.
		return "Err";
    }
}
