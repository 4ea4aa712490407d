package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The game's texts, ids 0-108, from /lang.<locale> or else /lang.xx: a table of 2-byte absolute
 * offsets, one per id, then the strings as readUTF. %U takes the only argument; with several,
 * %0U, %1U, ... take them in order.
 */
final class ResourceStrings {

	static String get(int id) {
		return get(id, null);
	}

	static String format(int id, String[] args) {
		return get(id, args);
	}

	static String get(int id, String[] args) {
		try {
			InputStream in = ResourceStrings.class.getResourceAsStream("/lang." + System.getProperty("microedition.locale"));
			if (in == null) {
				in = ResourceStrings.class.getResourceAsStream("/lang.xx");
			}
			DataInputStream stream = new DataInputStream(in);
			stream.skipBytes(id * 2);
			stream.skipBytes(stream.readShort() - id * 2 - 2);
			String text = stream.readUTF();
			stream.close();
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					text = replace(text, args.length == 1 ? "%U" : "%" + i + "U", args[i]);
				}
			}
			return text;
		} catch (Exception e) {
			return "";
		}
	}

	private static String replace(String text, String mark, String value) {
		int at = text.indexOf(mark);
		return at < 0 ? text : text.substring(0, at) + value + text.substring(at + mark.length());
	}
}
