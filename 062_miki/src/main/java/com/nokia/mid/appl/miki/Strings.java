package com.nokia.mid.appl.miki;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Texts of the game, looked up by id (0-22) in "/lang." plus the phone locale, else in "/lang.xx".
 * The file starts with one 2-byte offset per id, counted from the file start; each offset points
 * at a UTF string.
 */
public class Strings {

	public static final String locale = System.getProperty("microedition.locale");

	private Strings() {
	}

	public static synchronized String get(int id) {
		try {
			InputStream in = Strings.class.getResourceAsStream("/lang." + locale);
			if (in == null) {
				in = Strings.class.getResourceAsStream("/lang.xx");
			}
			DataInputStream data = new DataInputStream(in);
			data.skipBytes(id * 2);
			data.skipBytes(data.readUnsignedShort() - id * 2 - 2);
			String text = data.readUTF();
			data.close();
			return text;
		} catch (Exception e) {
			return "";
		}
	}
}
