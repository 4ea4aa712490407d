package com.nokia.mid.appl.adreply;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Text helpers of the client: the server's records ("NAME=value&NAME=value", values escaped as
 * %XX), lists ("a,b,c"), UTF-8 bytes, line wrapping with emoticons, the saved login (record store
 * "login": account, password, remember flag) and the log.
 */
public class StringUtil {
	/** Marks an emoticon in a text; the next character is its code. */
	public static final char emoticonPrefix = '\u0014';

	public static final char emojiMark = emoticonPrefix;

	private static String savedAccount = "";

	private static String savedPassword = "";

	private static boolean remembered = false;

	public static void init() {
		loadLogin();
	}

	public static void log(Object text) {
		System.out.println(text);
	}

	public static void logError(Exception e) {
		log(e);
	}

	public static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	public static byte[] toBytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	public static String fromBytes(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	/** The value of field name in a record, or "" when it has none. */
	public static String getField(String name, String record) {
		String key = name + "=";
		int at = record.startsWith(key) ? 0 : record.indexOf("&" + key);
		if (at < 0) {
			return "";
		}
		at = record.indexOf('=', at) + 1;
		int end = record.indexOf('&', at);
		return end < 0 ? record.substring(at) : record.substring(at, end);
	}

	/** Escapes the characters that separate records, fields and list items. */
	public static String encode(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ("%&=,\r\n".indexOf(c) >= 0) {
				out.append('%').append(Integer.toHexString(c >> 4)).append(Integer.toHexString(c & 15));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String unescape(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()) {
				out.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** Splits a comma list into parts; returns the count, or -1 when it has more items. */
	public static int split(String[] parts, String list) {
		int n = 0;
		int start = 0;
		while (true) {
			int end = list.indexOf(',', start);
			if (n == parts.length) {
				return -1;
			}
			parts[n++] = end < 0 ? list.substring(start) : list.substring(start, end);
			if (end < 0) {
				return n;
			}
			start = end + 1;
		}
	}

	public static String replaceAll(String text, int from, String find, String replacement) {
		int at = text.indexOf(find, from);
		while (at >= 0) {
			text = text.substring(0, at) + replacement + text.substring(at + find.length());
			at = text.indexOf(find, at + replacement.length());
		}
		return text;
	}

	/**
	 * Breaks text into lines (char[]) no wider than width; mark and the code after it are one
	 * emoticon of markWidth pixels.
	 */
	public static Vector wrapText(String text, Font font, int width, char mark, int markWidth) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				addLine(lines, line);
				lineWidth = 0;
				continue;
			}
			boolean emoticon = mark != '\0' && c == mark && i + 1 < text.length();
			int w = emoticon ? markWidth : font.charWidth(c);
			if (lineWidth + w > width && line.length() > 0) {
				addLine(lines, line);
				lineWidth = 0;
			}
			line.append(c);
			if (emoticon) {
				line.append(text.charAt(++i));
			}
			lineWidth += w;
		}
		if (line.length() > 0) {
			addLine(lines, line);
		}
		return lines;
	}

	private static void addLine(Vector lines, StringBuffer line) {
		char[] chars = new char[line.length()];
		line.getChars(0, chars.length, chars, 0);
		lines.addElement(chars);
		line.setLength(0);
	}

	public static void loadLogin() {
		try {
			RecordStore store = RecordStore.openRecordStore("login", true);
			if (store.getNumRecords() > 0) {
				String[] parts = new String[3];
				split(parts, fromBytes(store.getRecord(1)));
				savedAccount = unescape(parts[0]);
				savedPassword = unescape(parts[1]);
				remembered = parts[2].equals("1");
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError(e);
		}
	}

	public static void saveLogin(String account, String password, boolean remember) {
		savedAccount = account;
		savedPassword = password;
		remembered = remember;
		try {
			RecordStore store = RecordStore.openRecordStore("login", true);
			byte[] data = toBytes(encode(account) + "," + encode(password) + "," + (remember ? "1" : "0"));
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError(e);
		}
	}

	public static String getSavedAccount() {
		return savedAccount;
	}

	public static String getSavedPassword() {
		return savedPassword;
	}

	public static boolean isPasswordRemembered() {
		return remembered;
	}
}
