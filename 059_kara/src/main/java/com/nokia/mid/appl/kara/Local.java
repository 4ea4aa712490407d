/*
 * Reads localized UI strings by number from a language resource, trying "/lang." plus the device
 * locale first and then "/lang.xx". The resource starts with a table of 2-byte offsets, one per
 * string number, and each offset points at a UTF string in the same resource. The opened stream is
 * kept in static state and rewound to its start after each lookup, so calls are synchronized and
 * later lookups skip the reopen. After lookup, placeholders can be filled from caller arguments.
 */
package com.nokia.mid.appl.kara;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Local {
	private static Local loc=null;
	private static DataInputStream dis=null;

	public final static short QTJ_KARA_BACK		= 0;
	public final static short QTJ_KARA_BL		= 1;
	public final static short QTJ_KARA_BL_SOFF	= 2;
	public final static short QTJ_KARA_BL_SON	= 3;
	public final static short QTJ_KARA_ERR_PLAYER	= 4;
	public final static short QTJ_KARA_ERR_SONG	= 5;
	public final static short QTJ_KARA_EXIT		= 6;
	public final static short QTJ_KARA_KARAOK	= 7;
	public final static short QTJ_KARA_LYRICS	= 8;
	public final static short QTJ_KARA_MOBILE	= 9;
	public final static short QTJ_KARA_MOBILEKARAOKE= 10;
	public final static short QTJ_KARA_OFF		= 11;
	public final static short QTJ_KARA_ON		= 12;
	public final static short QTJ_KARA_PITCH	= 13;
	public final static short QTJ_KARA_PITCH_N	= 14;
	public final static short QTJ_KARA_PITCH_SEL	= 15;
	public final static short QTJ_KARA_PLAY		= 16;
	public final static short QTJ_KARA_REP		= 17;
	public final static short QTJ_KARA_REP_SOFF	= 18;
	public final static short QTJ_KARA_REP_SON	= 19;
	public final static short QTJ_KARA_SELECT	= 20;
	public final static short QTJ_KARA_SETTINGS	= 21;
	public final static short QTJ_KARA_TITLE_BL	= 22;
	public final static short QTJ_KARA_TITLE_PITCH	= 23;
	public final static short QTJ_KARA_TITLE_REP	= 24;
	public final static short QTJ_KARA_TITLE_VOL	= 25;
	public final static short QTJ_KARA_VOL		= 26;
	public final static short QTJ_KARA_VOL_N	= 27;
	public final static short QTJ_KARA_VOL_SEL	= 28;

	public final static String phoneLang = System.getProperty("microedition.locale");

	private Local() {
	}

	/**
	 * Only the first occurrence of old is replaced; a string holding the same placeholder twice
	 * keeps the second one.
	 */
	private static String replace(String input,String old,String neww) {
		int idx=input.indexOf(old);
		if (idx<0) return input;
		return input.substring(0,idx)+neww+input.substring(idx+old.length());
	}

	synchronized public static String getText(int nr) { return getText(nr,null); }

	/**
	 * Returns "NoLang" when neither resource exists and "Err" on any read failure, so callers
	 * always get a non-null string.
	 */
	synchronized public static String getText(int nr,String[] args) {
		try {
			if (loc==null) loc=new Local();
			if (dis==null) {
				InputStream is=loc.getClass().getResourceAsStream("/lang."+phoneLang);
				if (is==null) is=loc.getClass().getResourceAsStream("/lang.xx");
				if (is==null) return "NoLang";
				dis=new DataInputStream(is);
				// Marks the start so reset can return there for the next lookup without reopening.
				dis.mark(512);
			}
			// Worked example: nr=3 and a stored offset of 100; skip 6 bytes, read the short
			// (position now 8), then skip 100-6-2=92 bytes to land on byte 100 for the UTF read.
			dis.skipBytes(nr*2);
			short off=dis.readShort();
			dis.skipBytes(off-nr*2-2);
			String ret=dis.readUTF();
			try {
				dis.reset();
			} catch (IOException e) {
				dis.close();
				dis=null;
			}
			if (args!=null) {
				// One argument fills "%U"; several fill "%0U", "%1U" and so on by index, so
				// {"5","10"} puts 5 at "%0U" and 10 at "%1U".
				if (args.length==1) {
					ret=replace(ret,"%U",args[0]);
				} else {
					for (int i=0; i<args.length; i++) {
						ret=replace(ret,"%"+i+"U",args[i]);
					}
				}
			}
			return ret;
		} catch (IOException e) { return "Err"; }
	}
}
