package com.nokia.mid.appl.kqq2;

import java.io.InputStream;
import java.util.Vector;

/**
 * The UI texts by id: resource /text.en holds one text a line, line number = id (UTF-8).
 * "%0", "%1", ... in a text are replaced by format's values.
 */
public class TextResources {
	private static String[] texts;

	public static String get(int id) {
		if (texts == null) {
			load();
		}
		return id < texts.length ? texts[id] : "";
	}

	public static String format(int id, String[] values) {
		String text = get(id);
		for (int i = 0; i < values.length; i++) {
			String key = "%" + i;
			int at = text.indexOf(key);
			if (at >= 0) {
				text = text.substring(0, at) + values[i] + text.substring(at + key.length());
			}
		}
		return text;
	}

	private static void load() {
		Vector lines = new Vector();
		try {
			InputStream in = TextResources.class.getResourceAsStream("/text.en");
			java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b == '\n') {
					lines.addElement(new String(line.toByteArray(), "UTF-8"));
					line.reset();
				} else {
					line.write(b);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		texts = new String[lines.size()];
		lines.copyInto(texts);
	}
}
