/*
 * Looks up localized strings by index in a resource chosen from microedition.locale, falling back
 * to /lang.xx and returning "NoLang" if neither exists. The resource starts with a table of 2-byte
 * offsets, one per entry, and each offset points to a UTF string. One static stream is shared: it
 * is marked at its start and reset after each read, so every lookup measures from the beginning.
 * The methods are synchronized because they all move that shared stream's position. Optional
 * parameters are substituted into %U or %0U, %1U and so on.
 */
package com.nokia.mid.appl.bckg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Local {
    
    private static Local instance = null;
    private static DataInputStream dis = null;
    
    /**
     * Each constant is an entry's index in the offset table.
     */
    public static final short QTJ_BCKG_BACKGAMMON1 = 0;
    public static final short QTJ_BCKG_BACKGAMMON2 = 1;
    public static final short QHJ_BCKG_INSTRUCTIONS_ALL = 2;
    public static final short QHJ_BCKG_INSTRUCTIONS_MSG1 = 3;
    public static final short QHJ_BCKG_INSTRUCTIONS_MSG2 = 4;
    public static final short QHJ_BCKG_INSTRUCTIONS_MSG3 = 5;
    public static final short QTJ_BCKG_ACCEPT = 6;
    public static final short QTJ_BCKG_BLACK_CANT_MOVE = 7;
    public static final short QTJ_BCKG_BLACK_HAS_WON = 8;
    public static final short QTJ_BCKG_BLACK_STARTS = 9;
    public static final short QTJ_BCKG_CONTINUE = 10;
    public static final short QTJ_BCKG_DELETE_GAME_MSG = 11;
    public static final short QTJ_BCKG_DIFFICULT = 12;
    public static final short QTJ_BCKG_DOUBLE_ACCEPTED = 13;
    public static final short QTJ_BCKG_DOUBLE_BLACK_MSG2 = 14;
    public static final short QTJ_BCKG_DOUBLE_REJECTED = 15;
    public static final short QTJ_BCKG_DOUBLE_WHITE_MSG2 = 16;
    public static final short QTJ_BCKG_EASY = 17;
    public static final short QTJ_BCKG_END_GAME = 18;
    public static final short QTJ_BCKG_EXIT = 19;
    public static final short QTJ_BCKG_INSTRUCTIONS = 20;
    public static final short QTJ_BCKG_INSTRUCTIONS2 = 21;
    public static final short QTJ_BCKG_LEVEL = 22;
    public static final short QTJ_BCKG_LEVEL2 = 23;
    public static final short QTJ_BCKG_LEVEL_DIFFICULT_SEL = 24;
    public static final short QTJ_BCKG_LEVEL_EASY_SEL = 25;
    public static final short QTJ_BCKG_LEVEL_INTERMEDIATE_SEL = 26;
    public static final short QTJ_BCKG_MEDIUM = 27;
    public static final short QTJ_BCKG_NEW_GAME = 28;
    public static final short QTJ_BCKG_ONEPLAYER = 29;
    public static final short QTJ_BCKG_ONEPLAYER2 = 30;
    public static final short QTJ_BCKG_OPTIONS = 31;
    public static final short QTJ_BCKG_REFUSE = 32;
    public static final short QTJ_BCKG_SETTINGS = 33;
    public static final short QTJ_BCKG_SETTINGS2 = 34;
    public static final short QTJ_BCKG_STATISTICS = 35;
    public static final short QTJ_BCKG_STATISTICS2 = 36;
    public static final short QTJ_BCKG_STATISTICS_LEVEL = 37;
    public static final short QTJ_BCKG_STATISTICS_MSG = 38;
    public static final short QTJ_BCKG_TWOPLAYERS1 = 39;
    public static final short QTJ_BCKG_TWOPLAYERS2 = 40;
    public static final short QTJ_BCKG_WARNING = 41;
    public static final short QTJ_BCKG_WHITE_CANT_MOVE = 42;
    public static final short QTJ_BCKG_WHITE_HAS_WON = 43;
    public static final short QTJ_BCKG_WHITE_STARTS = 44;
    public static final short QTJ_BCKG_YOU_ARE_BLACK = 45;
    public static final short QTJ_BCKG_YOU_ARE_WHITE = 46;
    

    
    public static final String phoneLang = System.getProperty("microedition.locale");
    
    private Local() {
    }
    
    /**
     * Replaces only the first occurrence. The string is returned unchanged when find is absent.
     */
    private static String replace(String str, String find, String replace) {
        String result="";
        int idx=str.indexOf(find);
        if (idx>=0) {
            result+=str.substring(0,idx)+replace+str.substring(idx+find.length());

        } else {
            result=str;
        }
        return result;
    }
    
    public static synchronized String getText(int entryIndex) {	
    	return getText(entryIndex, null);
    }
    public static synchronized String getText(int entryIndex, String[] params) {
    	
    	try {
			if (instance==null)
				instance = new Local();
			if (dis==null) {
				InputStream is = instance.getClass().getResourceAsStream("/lang." + phoneLang);
				if (is==null)
					is = instance.getClass().getResourceAsStream("/lang.xx");
				if (is==null)
					return "NoLang";
				dis = new DataInputStream(is);
				// Marks the stream's start so reset can rewind there after each lookup.
				dis.mark(512);
			}
			// Entry n's offset is stored at byte 2n.
			dis.skipBytes(entryIndex*2);
			short nextIndex = dis.readShort();
			// Offsets count from the file start, and the stream now sits at 2n+2. For entry 3 with
			// offset 120: skip 6, read the short (now at 8), skip 112, and read at 120.
			dis.skipBytes(nextIndex - entryIndex*2 - 2);
			String result = dis.readUTF();
						
			try {
				dis.reset();
			} catch (IOException ioe) {
				// mark/reset not supported: reopen on the next call instead
				dis.close();
				dis=null;
			}
			
			if (params != null) {
				// One parameter fills "%U". Several fill "%0U", "%1U" and so on, each only at its
				// first occurrence.
				if (params.length == 1) {
					result = replace(result, "%U", params[0]);
				} else {
					for (int i = 0; i < params.length; i++) {
						final String find = "%" + i + "U";
						result = replace(result, find, params[i]);
					}
				}
			}
			
			return result;
			
		} catch (IOException e) {
			// Any read failure yields "Err" instead of an exception.
			return "Err";
		}
    }
}
