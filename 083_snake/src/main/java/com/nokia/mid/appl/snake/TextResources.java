package com.nokia.mid.appl.snake;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The game's texts, ids 0 to 93, from /lang.&lt;microedition.locale&gt;, else /lang.xx: a table of
 * big-endian shorts (entry id = absolute offset of its string), then the strings in writeUTF form.
 * One argument fills %U; several fill %0U, %1U and so on.
 */
public final class TextResources {

	private static final String locale = System.getProperty("microedition.locale");

	private TextResources() {
	}

	public static String get(int id) {
		return get(id, null);
	}

	public static String getText(int id) {
		return get(id, null);
	}

	/**
	 * Returns "X" when no language file exists and "E" on a read error.
	 */
	public static synchronized String get(int id, String[] args) {
		try {
			InputStream in = TextResources.class.getResourceAsStream("/lang." + locale);
			if (in == null) {
				in = TextResources.class.getResourceAsStream("/lang.xx");
			}
			if (in == null) {
				return "X";
			}
			DataInputStream data = new DataInputStream(in);
			data.skipBytes(id * 2);
			data.skipBytes(data.readShort() - id * 2 - 2);
			String text = data.readUTF();
			data.close();
			if (args != null) {
				if (args.length == 1) {
					text = replace(text, "%U", args[0]);
				} else {
					for (int i = 0; i < args.length; i++) {
						text = replace(text, "%" + i + "U", args[i]);
					}
				}
			}
			return text;
		} catch (Exception e) {
			return "E";
		}
	}

	private static String replace(String text, String token, String value) {
		int index = text.indexOf(token);
		return index < 0 ? text
				: text.substring(0, index) + value + text.substring(index + token.length());
	}
}
