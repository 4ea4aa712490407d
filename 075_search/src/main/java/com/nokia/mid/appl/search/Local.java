/*
 * Looks up localized UI strings by numeric ID in a binary language resource chosen from the device
 * locale, then fills in "%U" style placeholders. getText opens the resource lazily, keeps it in
 * the shared langStream field, and rewinds it after each lookup so the next ID can be found from
 * the file start. When the class first loads, its static initializer runs checkPlatform, which
 * compares the device platform property with wildcard patterns in the JAR manifest and ends the
 * application if none match. The manifest is read with readManifestValue, and the patterns are
 * tested with matchesPattern and matchPattern.
 */
package com.nokia.mid.appl.search;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A helper class to provide multilanguage support
 */
public class Local {
    /**
     * Created lazily and used only as a Class handle for getResourceAsStream; the private
     * constructor keeps other code from making more.
     */
    private static Local instance = null;
    private Local() {
    }

    /**
     * Replace every occurrence of str2 in original by str3
     * @param original original string
     * @param str2 string to be replaced
     * @param str3 new string
     * @return replaced string
     */
    public static String replace(String original, String str2, String str3) {
        // Each pass searches again from the start of the rebuilt string, so str2 must not be empty
        // and must not occur inside str3. Example: replace("a%Ub%U", "%U", "X") takes two passes
        // and gives "aXbX".
        int i = 0;
        while ((i = original.indexOf(str2)) >= 0) {
            original = original.substring(0, i) + str3 +
                    original.substring(i + str2.length());
        }
        return original;
    }

    /**
     * Cached language stream shared by every getText call; it is null before the first lookup and
     * again after it is closed or a read fails, which makes the next call reopen it.
     */
    static private DataInputStream langStream = null;
    /**
     * Each ID is an index into the offset table at the head of the language file, so the file's
     * entries must follow this same order, 0 to 153.
     */
    final static public short QTJ_SEARCH_ABOUT = 0;
    final static public short QTJ_SEARCH_ABOUT_TITLE = 1;
    final static public short QTJ_SEARCH_ABOUT_TXT = 2;
    final static public short QTJ_SEARCH_ACTIVE_STANDBY_ALERT_TXT = 3;
    final static public short QTJ_SEARCH_ACTIVE_STANDBY_FORM_TTL = 4;
    final static public short QTJ_SEARCH_ACTIVE_STANDBY_FORM_TXT = 5;
    final static public short QTJ_SEARCH_ACTIVE_STANDBY_TYPE_ITEM = 6;
    final static public short QTJ_SEARCH_ACTIVE_STANDBY_TYPE_ITEM_ASK_ALLWAYS = 7;
    final static public short QTJ_SEARCH_ACTIVE_STANDBY_TYPE_ITEM_EMPTY = 8;
    final static public short QTJ_SEARCH_ALERT_ADD_CONTACT_ERR_TXT = 9;
    final static public short QTJ_SEARCH_ALERT_ADD_CONTACT_TTL = 10;
    final static public short QTJ_SEARCH_ALERT_ADD_CONTACT_TXT = 11;
    final static public short QTJ_SEARCH_ALERT_CHECKING_FOR_SERVICE = 12;
    final static public short QTJ_SEARCH_ALERT_CHECKING_FOR_UPDATES = 13;
    final static public short QTJ_SEARCH_ALERT_CLOSE_APP_TTL = 14;
    final static public short QTJ_SEARCH_ALERT_CLOSE_APP_TXT = 15;
    final static public short QTJ_SEARCH_ALERT_COUNTRY_CHANGED_TXT = 16;
    final static public short QTJ_SEARCH_ALERT_ERROR_TTL = 17;
    final static public short QTJ_SEARCH_ALERT_NEW_CATEGORY_AVAILABLE = 18;
    final static public short QTJ_SEARCH_ALERT_NEW_CATEGORY_NEW_PROVIDER_AVAILABLE = 19;
    final static public short QTJ_SEARCH_ALERT_NEW_PROVIDER_AVAILABLE = 20;
    final static public short QTJ_SEARCH_ALERT_NO_RESULTS_TXT = 21;
    final static public short QTJ_SEARCH_ALERT_NO_UPDATES_TXT = 22;
    final static public short QTJ_SEARCH_ALERT_PROVIDER_SET_TXT = 23;
    final static public short QTJ_SEARCH_ALERT_SAVING_FAILED_TXT = 24;
    final static public short QTJ_SEARCH_ALERT_SEARCHING_TXT = 25;
    final static public short QTJ_SEARCH_ALERT_SEARCH_TTL = 26;
    final static public short QTJ_SEARCH_ALERT_SELECT_AREA_TXT = 27;
    final static public short QTJ_SEARCH_ALERT_SERVICE_NOT_AVAILABLE_CHANGE = 28;
    final static public short QTJ_SEARCH_ALERT_SERVICE_NOT_YET_AVAILABLE = 29;
    final static public short QTJ_SEARCH_ALERT_UPDATES_AVAILABLE_TXT = 30;
    final static public short QTJ_SEARCH_ALERT_UPDTS_TTL = 31;
    final static public short QTJ_SEARCH_CATEGORY_ANSWERS = 32;
    final static public short QTJ_SEARCH_CATEGORY_ANSWERS_DESC = 33;
    final static public short QTJ_SEARCH_CATEGORY_BLOG = 34;
    final static public short QTJ_SEARCH_CATEGORY_BLOG_DESC = 35;
    final static public short QTJ_SEARCH_CATEGORY_BUSINESS_SEARCH = 36;
    final static public short QTJ_SEARCH_CATEGORY_BUSINESS_SEARCH_DESC = 37;
    final static public short QTJ_SEARCH_CATEGORY_BUY_AND_SELL = 38;
    final static public short QTJ_SEARCH_CATEGORY_BUY_AND_SELL_DESC = 39;
    final static public short QTJ_SEARCH_CATEGORY_CARS = 40;
    final static public short QTJ_SEARCH_CATEGORY_CARS_DESC = 41;
    final static public short QTJ_SEARCH_CATEGORY_CATALOGUE = 42;
    final static public short QTJ_SEARCH_CATEGORY_CATALOGUE_DESC = 43;
    final static public short QTJ_SEARCH_CATEGORY_CLASSIFIEDS = 44;
    final static public short QTJ_SEARCH_CATEGORY_CLASSIFIEDS_DESC = 45;
    final static public short QTJ_SEARCH_CATEGORY_CONTENT = 46;
    final static public short QTJ_SEARCH_CATEGORY_CONTENT_DESC = 47;
    final static public short QTJ_SEARCH_CATEGORY_DATING = 48;
    final static public short QTJ_SEARCH_CATEGORY_DATING_DESC = 49;
    final static public short QTJ_SEARCH_CATEGORY_DIRECTORY = 50;
    final static public short QTJ_SEARCH_CATEGORY_DIRECTORY_DESC = 51;
    final static public short QTJ_SEARCH_CATEGORY_EDUCATION = 52;
    final static public short QTJ_SEARCH_CATEGORY_EDUCATION_DESC = 53;
    final static public short QTJ_SEARCH_CATEGORY_ENTERTAINMENT = 54;
    final static public short QTJ_SEARCH_CATEGORY_ENTERTAINMENT_DESC = 55;
    final static public short QTJ_SEARCH_CATEGORY_EVENTS = 56;
    final static public short QTJ_SEARCH_CATEGORY_EVENTS_DESC = 57;
    final static public short QTJ_SEARCH_CATEGORY_FASHION = 58;
    final static public short QTJ_SEARCH_CATEGORY_FASHION_DESC = 59;
    final static public short QTJ_SEARCH_CATEGORY_FINANCE = 60;
    final static public short QTJ_SEARCH_CATEGORY_FINANCE_DESC = 61;
    final static public short QTJ_SEARCH_CATEGORY_FOOD = 62;
    final static public short QTJ_SEARCH_CATEGORY_FOOD_DESC = 63;
    final static public short QTJ_SEARCH_CATEGORY_GAMBLING = 64;
    final static public short QTJ_SEARCH_CATEGORY_GAMBLING_DESC = 65;
    final static public short QTJ_SEARCH_CATEGORY_GAMES = 66;
    final static public short QTJ_SEARCH_CATEGORY_GAMES_DESC = 67;
    final static public short QTJ_SEARCH_CATEGORY_IMAGES = 68;
    final static public short QTJ_SEARCH_CATEGORY_IMAGES_DESC = 69;
    final static public short QTJ_SEARCH_CATEGORY_INFORMATION = 70;
    final static public short QTJ_SEARCH_CATEGORY_INFORMATION_DESC = 71;
    final static public short QTJ_SEARCH_CATEGORY_JOBS = 72;
    final static public short QTJ_SEARCH_CATEGORY_JOBS_DESC = 73;
    final static public short QTJ_SEARCH_CATEGORY_LOCAL = 74;
    final static public short QTJ_SEARCH_CATEGORY_LOCAL_DESC = 75;
    final static public short QTJ_SEARCH_CATEGORY_MAPS = 76;
    final static public short QTJ_SEARCH_CATEGORY_MAPS_DESC = 77;
    final static public short QTJ_SEARCH_CATEGORY_MOVIES = 78;
    final static public short QTJ_SEARCH_CATEGORY_MOVIES_DESC = 79;
    final static public short QTJ_SEARCH_CATEGORY_MUSIC = 80;
    final static public short QTJ_SEARCH_CATEGORY_MUSIC_DESC = 81;
    final static public short QTJ_SEARCH_CATEGORY_MY_CONTENT = 82;
    final static public short QTJ_SEARCH_CATEGORY_MY_CONTENT_DESC = 83;
    final static public short QTJ_SEARCH_CATEGORY_NEWS = 84;
    final static public short QTJ_SEARCH_CATEGORY_NEWS_DESC = 85;
    final static public short QTJ_SEARCH_CATEGORY_OPERATOR = 86;
    final static public short QTJ_SEARCH_CATEGORY_OPERATOR_DESC = 87;
    final static public short QTJ_SEARCH_CATEGORY_PERSON = 88;
    final static public short QTJ_SEARCH_CATEGORY_PERSON_DESC = 89;
    final static public short QTJ_SEARCH_CATEGORY_RADIO = 90;
    final static public short QTJ_SEARCH_CATEGORY_RADIO_DESC = 91;
    final static public short QTJ_SEARCH_CATEGORY_RENTALS = 92;
    final static public short QTJ_SEARCH_CATEGORY_RENTALS_DESC = 93;
    final static public short QTJ_SEARCH_CATEGORY_RINGTONES = 94;
    final static public short QTJ_SEARCH_CATEGORY_RINGTONES_DESC = 95;
    final static public short QTJ_SEARCH_CATEGORY_SHOPPING = 96;
    final static public short QTJ_SEARCH_CATEGORY_SHOPPING_DESC = 97;
    final static public short QTJ_SEARCH_CATEGORY_SPORTS = 98;
    final static public short QTJ_SEARCH_CATEGORY_SPORTS_DESC = 99;
    final static public short QTJ_SEARCH_CATEGORY_TRAVEL = 100;
    final static public short QTJ_SEARCH_CATEGORY_TRAVEL_DESC = 101;
    final static public short QTJ_SEARCH_CATEGORY_TV = 102;
    final static public short QTJ_SEARCH_CATEGORY_TV_DESC = 103;
    final static public short QTJ_SEARCH_CATEGORY_VIDEO = 104;
    final static public short QTJ_SEARCH_CATEGORY_VIDEO_DESC = 105;
    final static public short QTJ_SEARCH_CATEGORY_WEB = 106;
    final static public short QTJ_SEARCH_CATEGORY_WEB_DESC = 107;
    final static public short QTJ_SEARCH_CMD_ADD = 108;
    final static public short QTJ_SEARCH_CMD_ADD_TO_CONTACTS = 109;
    final static public short QTJ_SEARCH_CMD_CALL = 110;
    final static public short QTJ_SEARCH_CMD_CHANGE_PROVIDER = 111;
    final static public short QTJ_SEARCH_CMD_COUNTRY_REGION_SEL = 112;
    final static public short QTJ_SEARCH_CMD_NEXT_PAGE = 113;
    final static public short QTJ_SEARCH_CMD_NEXT_RESULT = 114;
    final static public short QTJ_SEARCH_CMD_OPEN = 115;
    final static public short QTJ_SEARCH_CMD_OPEN_WEB_PAGE = 116;
    final static public short QTJ_SEARCH_CMD_PREVIOUS_RESULT = 117;
    final static public short QTJ_SEARCH_CMD_PREV_PAGE = 118;
    final static public short QTJ_SEARCH_CMD_SAVE_IMAGE = 119;
    final static public short QTJ_SEARCH_CMD_SEARCH = 120;
    final static public short QTJ_SEARCH_CMD_UPDATE = 121;
    final static public short QTJ_SEARCH_CMD_VIEW = 122;
    final static public short QTJ_SEARCH_CMD_VIEW_IMAGE = 123;
    final static public short QTJ_SEARCH_INSTR_GET_STARTED_TTL = 124;
    final static public short QTJ_SEARCH_INSTR_GET_STARTED_TXT = 125;
    final static public short QTJ_SEARCH_INSTR_RESULTS_PAGE_TTL = 126;
    final static public short QTJ_SEARCH_INSTR_RESULTS_PAGE_TXT = 127;
    final static public short QTJ_SEARCH_INSTR_ROAMING_TTL = 128;
    final static public short QTJ_SEARCH_INSTR_ROAMING_TXT = 129;
    final static public short QTJ_SEARCH_INSTR_TYPE_KEYWORDS_TTL = 130;
    final static public short QTJ_SEARCH_INSTR_TYPE_KEYWORDS_TXT = 131;
    final static public short QTJ_SEARCH_KEYWORD_MISSING_ALERT = 132;
    final static public short QTJ_SEARCH_LOADING_TXT = 133;
    final static public short QTJ_SEARCH_NAME = 134;
    final static public short QTJ_SEARCH_RESULTPAGE_RESULT = 135;
    final static public short QTJ_SEARCH_RESULTPAGE_RESULTS = 136;
    final static public short QTJ_SEARCH_SELECT_CATEGORY_DEFAULT = 137;
    final static public short QTJ_SEARCH_YAHOO_ABOUT_TEXT = 138;
    final static public short QTJ_SEARCH_YAHOO_ABOUT_TITLE = 139;
    final static public short QTJ_SEARCH_YAHOO_IMAGE_SEARCHTERMS_LABEL =
            140;
    final static public short QTJ_SEARCH_YAHOO_WEB_SEARCHTERMS_LABEL = 141;
    final static public short QTJ_GAME_BACK = 142;
    final static public short QTJ_GAME_CANCEL = 143;
    final static public short QTJ_GAME_ERROR_MEMORY_SAVE = 144;
    final static public short QTJ_GAME_EXIT = 145;
    final static public short QTJ_GAME_INSTR = 146;
    final static public short QTJ_GAME_INSTR_HDR = 147;
    final static public short QTJ_GAME_NO = 148;
    final static public short QTJ_GAME_OK = 149;
    final static public short QTJ_GAME_R2L = 150;
    final static public short QTJ_GAME_SELECT = 151;
    final static public short QTJ_GAME_SETTINGS = 152;
    final static public short QTJ_GAME_YES = 153;

    /**
     * Read once, when the class loads, to build the resource name "/lang." plus this value; a null
     * property gives "/lang.null", which then falls back like any other missing file.
     */
    public final static String phoneLang =
            System.getProperty("microedition.locale");

    /**
     * Get text string from UI compound element
     * @param ID Identifier of text string
     * @return Requested text string
     */
    public static synchronized String getText(int ID) {
        // Same lookup with no placeholder substitution.
        return getText(ID,null);
    }

    /**
     * Get text string from UI compound element and replace %U strings with given Strings
     * @param ID Identifier of text string
     * @param replaceStrings Strings which will replace appropriate %U value. Can be null
     * @return Requested text string
     */
    public static synchronized String getText(int ID, String[] replaceStrings) {

        // The method is synchronized because every lookup moves the position of the one shared
        // stream.
        try {
            if (instance == null) {
                instance = new Local();
            }
            if (langStream == null) {
                InputStream is = null;
                // Tries the locale-specific file first and the generic "/lang.xx" resource only
                // when the first is missing.
                if ((is = instance.getClass().getResourceAsStream("/lang." + phoneLang)) == null) {
                    is = instance.getClass().getResourceAsStream("/lang.xx");
                }
                if ( is != null ){
                    langStream = new DataInputStream(is);
                    // Mark the start so the stream can be reset after each lookup
                    langStream.mark(512);
                } else {
                    // Neither resource was found; nothing is cached, so each later call tries to
                    // open the files again.
                    return "X";
                }
            }
            // The file starts with one unsigned 16-bit offset per ID, each measured from the file
            // start, followed by the strings; this skip moves to the offset entry for ID.
            langStream.skipBytes(ID * 2);

            // After this read the position is ID*2+2, so the next skip lands exactly on the
            // string. Example: for ID 3 the table entry sits at bytes 6 and 7, the position
            // becomes 8, and skipping start-8 reaches byte start.
            int start = langStream.readUnsignedShort();
            langStream.skipBytes(start - ID * 2 - 2);


            // readUTF takes a two-byte length and then that many bytes of modified UTF-8.
            String retVal = langStream.readUTF();

            // in case mark was not supported, close stream so that it can be
            // reopened
            if (!langStream.markSupported()) {
                langStream.close();
                langStream = null;
            } else {
                try {
                    // Returns to the mark at the file start; if the bytes read since the mark
                    // exceed the 512-byte limit the reset can throw, and the stream is then closed
                    // and reopened later.
                    langStream.reset();
                } catch (IOException ioe) {
                    langStream.close();
                    langStream = null;
                }
            }
            // One replacement string fills every "%U"; several fill numbered markers. Example:
            // {"a","b"} puts "a" for each "%0U" and "b" for each "%1U".
            if ( replaceStrings != null ){
                if ( replaceStrings.length == 1 ){
                    retVal = Local.replace(retVal, "%U", replaceStrings[0]);
                }
                 else {
                     for ( int u = 0; u < replaceStrings.length; u++ ){
                        retVal = Local.replace(retVal, "%"+u+"U", replaceStrings[u]);
                    }
                }
            }
            return retVal;
        } catch (IOException ioe) {
            // After a read error the cached stream is discarded and "E" is returned in place of
            // the text, so the next call starts with a fresh stream.
            langStream = null;
            return "E";
        }
    }

    /** 
     * Determines if a string (possibly containing wildcard characters) matches a
     * target string.
     *
     * @param targetString the target string
     * @param patternString the pattern string (possibly containing wildcards)
     * @return true if target string matches the pattern
     */
    private static boolean matchesPattern(String targetString, String patternString) {
        // Starts matching at the first character of both strings.
        return matchPattern(targetString, patternString, 0, 0);
    }

    /** Implements the recursive pattern matching algorithm */
    private static boolean matchPattern(String targetString, String patternString, int targetCh, int patternCh) {
        // Literal characters and '?' move both indices forward by one. A '*' first tries to match
        // the rest of the pattern at the current target position, and if that fails it swallows
        // one more target character and tries again, which is how it backtracks.
        while (true) {
            // Check if we have matched the entire patterns
            if (patternCh == patternString.length() && 
                    targetCh == targetString.length()) {
                return true;
            } else if (patternCh == patternString.length() ||
                    targetCh == targetString.length()) {
                return false;
            }
            // Wildcard match
            if (patternString.charAt(patternCh) == '*') {
                // We can handle the easy case of '*' at end of pattern
                if (patternCh == patternString.length() - 1) {
                    // A final '*' accepts all remaining target characters. Example: "S60*" against
                    // "S60 3rd" matches 'S', '6' and '0' literally, then returns true here.
                    return true;
                } else {
                    // Recurse to match until the end of the string
                    if (matchPattern(targetString, patternString, targetCh,
                            patternCh + 1)) {
                        return true;
                    }
                    ++targetCh;
                }
            } else if (patternString.charAt(patternCh) == '?') {
                ++targetCh;
                ++patternCh;
            } else if (targetString.charAt(targetCh) == patternString.charAt(patternCh)) {
                ++targetCh;
                ++patternCh;
            } else {
                return false;
            }
        }
    }

    /**
     * Check application running platform.
     * Checks the Nokia-Platform manifest attribute to determine whether the
     * micro edition platform of the running midlet matches one of the
     * '@'-separated wildcard patterns in the attribute, and exits otherwise.
     */
    private static void checkPlatform() {
        // This device platform string is the target tested against each manifest pattern.
        String phonePlatform = System.getProperty("microedition.platform");
        boolean compatible = false;
        StringBuffer buffer = new StringBuffer();

        if (instance == null) {
            instance = new Local();
        }
        // The manifest is read byte by byte and each byte is cast to a char, so only single-byte
        // characters come through unchanged.
        InputStream is = instance.getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
        if (is != null) {
            while (true) {
                try {
                    int i;
                    while (true) {
                        // If manifest has no Nokia-Platform -attribute the midlet is
                        // considered to be running on compatible platform.
                        if ((i = is.read()) < 0) {
                            closeStream(is);
                            return;
                        }
                        // Carriage returns are skipped, so lines ending in CRLF and in LF both end
                        // at '\n'.
                        if ((char) i == '\r') {
                            continue;
                        }
                        if ((char) i == '\n') {
                            // Only a complete line that begins with the attribute name is kept;
                            // its wrapped continuation lines are appended before the pattern
                            // parsing below.
                            if (buffer.toString().trim().startsWith("Nokia-Platform:")) {
                                buffer.append(readManifestValue(is));
                                break;
                            } else {
                                // Any other line is cleared so the buffer holds one line at a
                                // time.
                                buffer.delete(0, buffer.length());
                                continue;
                            }
                        }
                        buffer.append((char) i);
                    }
                } catch (java.io.IOException io) {
                    continue;
                }

                // Drops the 15-character attribute name and its colon, leaving only the pattern
                // list.
                String regexpStr = buffer.toString().trim().substring(15);
                Vector regexps = new Vector();
                int i;
                // Splits the value on '@'. Example: "A*@B" gives "A*" and then "B"; the piece
                // after the last '@' is added after the loop.
                while ((i = regexpStr.indexOf("@")) != -1) {
                    regexps.addElement(regexpStr.substring(0, i));
                    regexpStr = regexpStr.substring(i + 1, regexpStr.length());
                }
                regexps.addElement(regexpStr);

                for (int j = 0; j < regexps.size(); j++) {
                    // Patterns are trimmed, so spaces around '@' do not affect the match.
                    if (matchesPattern(phonePlatform, ((String) regexps.elementAt(j)).trim())) {
                        compatible = true;
                        break;
                    }
                }
                // Only the first matching attribute line is examined, and then the outer loop
                // ends.
                break;
            }
            closeStream(is);
        }
        // No pattern matched, or the manifest resource could not be opened at all, which also
        // leaves compatible false; either way the application ends here.
        if (!compatible) {
            System.exit(0);
        }
    }

    /**
     * Reads value of Nokia-Platform attribute.
     * @return buffer Value of Nokia-Platform attribute.
     */
    private static StringBuffer readManifestValue(InputStream is) {
        StringBuffer buffer = new StringBuffer();
        try {
            int i;
            // Manifest continuation lines start with one space. The byte read here is used up even
            // when it is not a space, and in that case an empty value is returned.
            if ((char) (i = is.read()) != ' ') {
                return buffer;
            }
            while ((i = is.read()) >= 0) {
                if ((char) i == '\r') {
                    continue;
                }
                if ((char) i == '\n') {
                    // Each further continuation line is read by a recursive call and joined with
                    // no space or line break, which rebuilds one long value from wrapped manifest
                    // lines.
                    buffer.append(readManifestValue(is));
                    break;
                }
                buffer.append((char) i);
            }
        } catch (java.io.IOException io) {
        }
        // An I/O error ends the value early, and whatever was read up to that point is returned.
        return buffer;
    }

    private static void closeStream(InputStream is) {
        // Close errors are ignored, since the stream is not used again after this.
        try {
            is.close();
        } catch (IOException e) {
        }
    }

    static {
        // Runs the platform check on the first use of the class, before any getText call can
        // return text.
        checkPlatform();
    }
}
