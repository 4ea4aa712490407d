/*
 * Serves localized text strings from a per-locale resource file, and at class load ends the
 * application unless the device platform matches the manifest's Nokia-Platform patterns. getText
 * opens "/lang." plus the locale on first use, falling back to "/lang.xx". It reads an offset
 * table of unsigned shorts, jumps to the entry, reads it with readUTF, rewinds with mark/reset so
 * the static stream can be reused, and then substitutes %U-style tags through replace. The stream
 * and phoneLang are shared static state; localeChanged and releaseResources drop the stream so the
 * next lookup reopens the file.
 */
package com.nokia.mid.appl.bkg2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Local {

    /**
     * Single instance, used only to reach getClass() for resource lookups.
     */
    private static Local loc = null;
    /**
     * Shared stream, left at the start of the language file after each successful lookup; null
     * means the next getText must open the resource again.
     */
    private static DataInputStream dis = null;

    /**
     * Each id is an index into the offset table at the start of the language file, so the values
     * must stay consecutive and in the same order as that table.
     */
    public final static short QHJ_BKG2_3_INSTRUCTION_1 = 0;
    public final static short QHJ_BKG2_3_INSTRUCTION_5 = 1;
    public final static short QHJ_BKG2_3_INST_LTD_2 = 2;
    public final static short QHJ_BKG2_3_INST_LTD_4 = 3;
    public final static short QTJ_BKG2_0_CLOSE_GAME = 4;
    public final static short QTJ_BKG2_0_LIKE_TO_PLAY = 5;
    public final static short QTJ_BKG2_0_NEG_INV_ACCEPT = 6;
    public final static short QTJ_BKG2_0_POS_INV_ACCEPT = 7;
    public final static short QTJ_BKG2_10_ACCEPT = 8;
    public final static short QTJ_BKG2_10_OK = 9;
    public final static short QTJ_BKG2_10_REPLY = 10;
    public final static short QTJ_BKG2_11_COMPUTER = 11;
    public final static short QTJ_BKG2_11_LOCAL_HUMAN = 12;
    public final static short QTJ_BKG2_1_DECLINE = 13;
    public final static short QTJ_BKG2_1_NO = 14;
    public final static short QTJ_BKG2_1_YES = 15;
    public final static short QTJ_BKG2_2_CLOSING = 16;
    public final static short QTJ_BKG2_2_INST_TOPIC_1 = 17;
    public final static short QTJ_BKG2_2_INST_TOPIC_2 = 18;
    public final static short QTJ_BKG2_2_INST_TOPIC_4 = 19;
    public final static short QTJ_BKG2_2_INST_TOPIC_5 = 20;
    public final static short QTJ_BKG2_2_INVITATION = 21;
    public final static short QTJ_BKG2_2_MESSAGE = 22;
    public final static short QTJ_BKG2_2_REPLY = 23;
    public final static short QTJ_BKG2_2_STATISTICS = 24;
    public final static short QTJ_BKG2_3_BEGINNER = 25;
    public final static short QTJ_BKG2_3_CLOSE_GAME_REQ = 26;
    public final static short QTJ_BKG2_3_COMPUTER = 27;
    public final static short QTJ_BKG2_3_EXPERT = 28;
    public final static short QTJ_BKG2_3_INTERMEDIATE = 29;
    public final static short QTJ_BKG2_3_INVITATION_ACCEPTED = 30;
    public final static short QTJ_BKG2_3_LOCAL_HUMAN = 31;
    public final static short QTJ_BKG2_3_LSK = 32;
    public final static short QTJ_BKG2_3_MESSAGE = 33;
    public final static short QTJ_BKG2_3_MSK = 34;
    public final static short QTJ_BKG2_3_RSK = 35;
    public final static short QTJ_BKG2_3_SEND_AGAIN = 36;
    public final static short QTJ_BKG2_3_STATISTICS_LEVEL = 37;
    public final static short QTJ_BKG2_3_STAT_LTD_MSG = 38;
    public final static short QTJ_BKG2_5_BLACK_CANT_MOVE = 39;
    public final static short QTJ_BKG2_5_BLACK_HAS_WON = 40;
    public final static short QTJ_BKG2_5_BLACK_STARTS = 41;
    public final static short QTJ_BKG2_5_MOVE_RECEIVED = 42;
    public final static short QTJ_BKG2_5_WHITE_CANT_MOVE = 43;
    public final static short QTJ_BKG2_5_WHITE_HAS_WON = 44;
    public final static short QTJ_BKG2_5_WHITE_STARTS = 45;
    public final static short QTJ_BKG2_5_YOU_HAVE_BLACK = 46;
    public final static short QTJ_BKG2_5_YOU_HAVE_WHITE = 47;
    public final static short QTJ_BKG2_6_ACCEPTANCE_MSG = 48;
    public final static short QTJ_BKG2_6_CLOSING_MESSAGE = 49;
    public final static short QTJ_BKG2_6_DECLINATION_MSG = 50;
    public final static short QTJ_BKG2_6_INVITATION = 51;
    public final static short QTJ_BKG2_6_PHONE_NUMBER = 52;
    public final static short QTJ_BKG2_6_PLAYER_NAME = 53;
    public final static short QTJ_BKG2_6_WRITE_MESSAGE = 54;
    public final static short QTJ_BKG2_7_BACKGAMMONII = 55;
    public final static short QTJ_BKG2_7_CLOSE = 56;
    public final static short QTJ_BKG2_7_CONTINUE = 57;
    public final static short QTJ_BKG2_7_INSTRUCTIONS = 58;
    public final static short QTJ_BKG2_7_LEVEL = 59;
    public final static short QTJ_BKG2_7_OPPONENT_TYPE = 60;
    public final static short QTJ_BKG2_7_STATISTICS = 61;
    public final static short QTJ_BKG2_8_BEGINNER = 62;
    public final static short QTJ_BKG2_8_CLOSE = 63;
    public final static short QTJ_BKG2_8_COMPUTER = 64;
    public final static short QTJ_BKG2_8_EXPERT = 65;
    public final static short QTJ_BKG2_8_ILLEGAL_MSG = 66;
    public final static short QTJ_BKG2_8_INST_TOPIC_1 = 67;
    public final static short QTJ_BKG2_8_INST_TOPIC_2 = 68;
    public final static short QTJ_BKG2_8_INST_TOPIC_4 = 69;
    public final static short QTJ_BKG2_8_INST_TOPIC_5 = 70;
    public final static short QTJ_BKG2_8_INTERMEDIATE = 71;
    public final static short QTJ_BKG2_8_INVITE = 72;
    public final static short QTJ_BKG2_8_LOCAL_HUMAN = 73;
    public final static short QTJ_BKG2_8_REMOTE_HUMAN = 74;
    public final static short QTJ_BKG2_8_STATISTICS = 75;
    public final static short QTJ_BKG2_9_BEGINNER = 76;
    public final static short QTJ_BKG2_9_COMPUTER = 77;
    public final static short QTJ_BKG2_9_EXPERT = 78;
    public final static short QTJ_BKG2_9_GAME_CLOSED = 79;
    public final static short QTJ_BKG2_9_GAME_CONTINUES = 80;
    public final static short QTJ_BKG2_9_INTERMEDIATE = 81;
    public final static short QTJ_BKG2_9_LOCAL_HUMAN = 82;
    public final static short QTJ_BKG2_9_NO_SECOND_GAME = 83;
    public final static short QTJ_BKG2_9_PLAYER_LEVEL_MSG = 84;
    public final static short QTJ_BKG2_9_UNDO_TURN = 85;
    public final static short QTJ_BKG2_NAME = 86;
    public final static short QTJ_GAME_BACK = 87;
    public final static short QTJ_GAME_CANCEL = 88;
    public final static short QTJ_GAME_CONTINUE = 89;
    public final static short QTJ_GAME_EXIT = 90;
    public final static short QTJ_GAME_INSTR = 91;

    private Local() { }

    /**
     * Replaces every occurrence of from with to. Each pass searches on from just after the text
     * that was last inserted, so inserted text is not searched again.
     */
    static public String replace(String input, String from, String to) {
        // Searching resumes just past the inserted text, so a replacement containing from is not
        // expanded again. Example: replace("a%Ub", "%U", "XY") finds index 1, builds "aXYb",
        // resumes at 3, finds nothing and returns.
        int idx = 0;
        do {
            idx = input.indexOf(from, idx);
            if (idx >= 0) {
                input = input.substring(0, idx) + to
                            + input.substring(idx + from.length());
                idx += to.length();
            }
        } while (idx >= 0);
        return input;
    }

    /**
     * Fetches text by id
     * @param textId Textual identifier
     * @return Text
     */
    synchronized static public String getText(int textId) {
        return getText(textId, null);
    }

    /**
     * Fetches text by id and replaces tags with values.
     * @param textId Textual identifier
     * @param values Array of replacing values
     * @return Text
     */
    synchronized static public String getText(int textId, String [] values) {
        String ret;
        int len;

        try {
            if (loc == null) loc = new Local();
            if (dis == null) {
                // When the locale property is unset, string concatenation yields "/lang.null",
                // which normally falls through to the "/lang.xx" default.
                InputStream is = loc.getClass().getResourceAsStream(
                                        "/lang." + phoneLang);
                if (is == null) {
                    is = loc.getClass().getResourceAsStream("/lang.xx");
                    // "X" is returned without caching anything, so every later call tries to open
                    // the resources again.
                    if (is == null)
                        return "X";
                }

                dis = new DataInputStream(is);
                // Marks position 0 so reset can rewind after each read; if more than 512 bytes
                // have been read since the mark, reset may fail, and that case is handled below by
                // closing and reopening.
                dis.mark(512); // reasonable value to memorize
            }

            // Entry textId sits at byte 2*textId of the table and holds the string's absolute
            // offset in the file.
            dis.skipBytes(textId * 2);
            len = dis.readUnsignedShort();
            // After 2*textId+2 bytes have been consumed, this skip lands exactly on the offset.
            // Example: textId 3 with offset 400 skips 6, reads 2 (position 8), then skips 392 to
            // reach 400.
            dis.skipBytes(len - textId * 2 - 2);

            ret = dis.readUTF();

            // Without mark support the stream cannot be rewound, so it is closed and each lookup
            // reopens the resource.
            if (!dis.markSupported()) {
                dis.close();
                dis = null;
            } else {
                try {
                    dis.reset();
                } catch (IOException ioe) {
                    dis.close();
                    dis = null;
                }
            }


            // replace possible tags
            if (values != null) {
                // One value fills every "%U"; two or more fill "%0U", "%1U" and so on by index.
                // Example: {"Ann","Bob"} puts Ann at %0U and Bob at %1U. A one-element array
                // leaves "%0U" untouched.
                if (values.length == 1) {
                    ret = replace(ret, "%U", values[0]);
                } else {
                    for (int i = 0; i < values.length; i++) {
                        ret = replace(ret, "%" + i + "U", values[i]);
                    }
                }
            }

        } catch (IOException ioe) {
            // Drops the stream so the next call reopens it, and returns the marker "E" in place of
            // text.
            dis = null;
            return "E";
        }

        return ret;
    } // getText


    /**
     * Static initializers run in textual order, so this is set before the static block below runs
     * deviceCheck. A new value only takes effect once the stream is released.
     */
    public static String phoneLang = System.getProperty("microedition.locale");


    private static boolean wildcardStringCompare( String strTest , String strIn )
    {
        return wildcardStringCompare( strTest , strIn , 0 , 0 );
    }

    /**
     * strTest is the text and strIn the pattern; '?' matches any one character and '*' any run,
     * including an empty one. Each pass of the loop consumes one character of strTest.
     */
    private static boolean wildcardStringCompare( String strTest , String strIn , int nPosTest , int nPosIn )
    {
        for ( ; ; nPosTest++ )
        {
            if (    nPosTest == strTest.length() &&
                    nPosIn == strIn.length() ) return true;
            // Once the text is used up, a remaining '*' may still match the empty run, so the
            // pattern is advanced past it.
            if (    nPosTest == strTest.length() && nPosIn < strIn.length() &&
                    strIn.charAt( nPosIn ) == '*' )
                return wildcardStringCompare( strTest , strIn , nPosTest , nPosIn + 1 );
            if (    nPosTest == strTest.length() ||
                    nPosIn == strIn.length() ) return false;
            switch ( strIn.charAt( nPosIn ) )
            {
                default: if ( strTest.charAt( nPosTest ) != strIn.charAt( nPosIn ) ) return false;
                         nPosIn++;
                         break;
                case '?': nPosIn++;
                          break;
                // A '*' that ends the pattern matches whatever text is left. Otherwise it first
                // tries matching an empty run by recursion; if that fails, the loop consumes one
                // more text character and stays on the '*'. Example: pattern "A*" against "ABC"
                // reaches the final '*' and returns true.
                case '*': if ( nPosIn == strIn.length() - 1 ) return true;
                          if ( wildcardStringCompare( strTest , strIn , nPosTest , nPosIn + 1 ) ) return true;
                          break;
            }
        }
    }

    private static void deviceCheck() {
        /*
         * Exits unless microedition.platform matches one of the '@'-separated
         * wildcard patterns of the manifest's "Nokia-Platform" attribute.
         */
        String strPlatform = System.getProperty("microedition.platform");
        // Stays 0 unless a pattern matches. A missing manifest therefore leads to exit, while a
        // manifest without the attribute returns early and lets the application run.
        int nValid = 0;
        StringBuffer sbManifestLine = new StringBuffer();
        int nNextByte;

        if (loc == null) loc = new Local();
        InputStream is = loc.getClass().getResourceAsStream("/META-INF/MANIFEST.MF");

        if ( is != null )
          {
          // Reads the manifest byte by byte into sbManifestLine, dropping '\r' and testing each
          // line when its '\n' arrives.
          MANIFEST:
          for ( ; ; )
            {
            try
              {
              nNextByte = is.read();
              }
            catch ( IOException e )
              {
              // A failed read is simply retried with the next read call.
              continue;
              }
            // No Nokia-Platform attribute found
            if ( nNextByte < 0 )
              {
              try { is.close(); } catch ( IOException e ) { }
              return;
              }
            if ( ( (char)nNextByte ) == '\r' ) continue;
            if ( ( (char)nNextByte ) == '\n' )
              {
              // Check
              if ( sbManifestLine.toString().trim().startsWith( "Nokia-Platform:" ) )
                {
                // Read rest from following lines
                sbManifestLine.append( multipleLine( is ) );
                break MANIFEST;
                }
              // Reset StringBuffer
              sbManifestLine.delete( 0 , sbManifestLine.length() );
              continue;
              }
            sbManifestLine.append( (char)nNextByte );
            }
          try { is.close(); } catch ( IOException e ) { }
          // Got manifest data
          {
          String strTemp;
          int nIndexSeparator;
          // Drops the 15 characters of "Nokia-Platform:" and keeps the value, including any
          // continuation lines appended by multipleLine.
          strTemp = sbManifestLine.toString().trim().substring( 15 );
          Vector vecParsed = new Vector();
          // Splits the value on '@'. Example: "A* @ B?" gives "A* " and " B?", which are trimmed
          // before matching.
          while ( ( nIndexSeparator = strTemp.indexOf( "@" ) ) != -1 )
            {
            vecParsed.addElement( strTemp.substring( 0 , nIndexSeparator ) );
            strTemp = strTemp.substring( nIndexSeparator + 1 , strTemp.length() );
            }
          vecParsed.addElement( strTemp );
          for ( int i = 0 ; i < vecParsed.size() ; i++ )
            {
            if ( wildcardStringCompare( strPlatform , ( (String)vecParsed.elementAt( i ) ).trim() ) )
              {
              nValid = 1;
              break;
              }
            }
          }
          }
        // Terminates the whole application when no pattern matched the platform string.
        if ( nValid == 0 ) System.exit(0); //quit
    } // deviceCheck

    // Maybe more than one rows in current property, need to take care of following lines too
    private static StringBuffer multipleLine( InputStream is )
    {
    // Manifest continuation lines start with a single space. That space is consumed and dropped,
    // and each following line is appended recursively. Any other first byte, including end of
    // stream, ends the value; that byte is consumed.
    StringBuffer sbReturnLine = new StringBuffer();
    try
      {
      // Following line has to start with white space
      if ( ( (char)is.read() ) != ' ' ) return sbReturnLine;
      for ( ; ; )
        {
        int nNextByte = is.read();
        if ( nNextByte < 0 ) break;
        if ( ( (char)nNextByte ) == '\r' ) continue;
        if ( ( (char)nNextByte ) == '\n' )
          {
          sbReturnLine.append( multipleLine( is ) );
          return sbReturnLine;
          }
        sbReturnLine.append( (char)nNextByte );
        }
      }
    catch ( IOException e ) { }
    return sbReturnLine;
    } // multipleLine


    static {
        // Runs once at class initialization, so the first getText call may end the application.
        // Reading the text id constants does not trigger this, because compile-time constants are
        // inlined.
        deviceCheck();
    }


    synchronized public static void localeChanged() {
        // The stream is released first so the next getText opens the file for the new locale.
        releaseResources();
        phoneLang = System.getProperty("microedition.locale");
    }


    synchronized public static void releaseResources() {
        if (dis != null) {
            try {
                dis.close();
            } catch (IOException e) {
            } finally {
                // Cleared even if close fails, so the next lookup always reopens the file.
                dis = null;
            }
        }
    }

}
