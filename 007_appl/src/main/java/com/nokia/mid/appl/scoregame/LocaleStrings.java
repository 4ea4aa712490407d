/*
 * Looks up localized strings by number in a resource named "/lang." plus the device locale,
 * falling back to "/lang.xx". The resource starts with a table of 2-byte offsets, one per string,
 * followed by the UTF strings. One static stream is shared by all lookups and reset to its start
 * after each read, so the lookup methods are synchronized. A missing resource yields "X" and a
 * read error yields "E".
 */
package com.nokia.mid.appl.scoregame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocaleStrings {
  private static LocaleStrings instance = null;
  private static DataInputStream stream = null;

// Language code for locale strings
  public static final String locale = System.getProperty("microedition.locale");

// Constructor
  private LocaleStrings() {
  }

// Replaces every occurrence of toReplace in source
  public static String replaceAll(String source, String toReplace, String replacement) {
    String result = source;
    int idx;

    // Each pass searches the result again from its start, e.g. replaceAll("a%Ub", "%U", "7") gives
    // "a7b".
    idx = source.indexOf(toReplace);
    while (idx >= 0) {
      // replace one occurrence at the time
      result = result.substring(0,idx) + replacement + result.substring(idx+toReplace.length());
      idx = result.indexOf(toReplace);
    }
    return result;
  }

// synchronized getString
  public static synchronized String getString(int ordinal) {
    return getFormattedString(ordinal,null);
  }

// synchronized getFormattedString
  public static synchronized String getFormattedString(int ordinal,String[] chunk) {
    String string;
    InputStream is;

    try {
      if (instance==null)
        instance = new LocaleStrings();

      if (stream==null) {
        is = instance.getClass().getResourceAsStream("/lang."+locale);

        if (is==null)
          is = instance.getClass().getResourceAsStream("/lang.xx");
        if (is==null)
          return "X";

        stream = new DataInputStream(is);
        // The mark lets reset() return to the offset table; if reset fails, the stream is closed
        // and the next call reopens the resource.
        stream.mark(512);
      }

      // offset table of shorts, followed by the UTF strings
      stream.skipBytes(ordinal*2);

      short position = stream.readShort();

      // The offset is counted from the start of the resource. For ordinal 3 the stream is at byte
      // 8 after the read, so an offset of 40 skips 32 bytes.
      stream.skipBytes(position-ordinal*2-2);

      string = stream.readUTF();

      if (!stream.markSupported()) {
        stream.close();
        stream = null;
      }
      else {
        try {
          stream.reset();
        }
        catch (IOException ioe) {
          stream.close();
          stream = null;
        }
      }
    }
    catch (IOException ioe) {
      // Dropping the stream makes the next call reopen the resource from its start.
      stream = null;
      return "E";
    }

    if (chunk!=null) {
      // One chunk fills "%U"; more chunks fill numbered markers, e.g. two chunks fill "%0U" and
      // "%1U".
      if (chunk.length == 1)
        string = replaceAll(string,"%U",chunk[0]);
      else
        for (int i = 0; i < chunk.length; i++)
          string = replaceAll(string,"%"+i+"U",chunk[i]);
    }

    return string;
  }
}
