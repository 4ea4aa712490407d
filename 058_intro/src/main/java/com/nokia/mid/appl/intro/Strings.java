/*
 * Loads localized strings by index from a resource named lang. plus the device locale, falling
 * back to lang.xx, and fills parameters into them. One static DataInputStream is shared by all
 * calls, and getString is synchronized so lookups never interleave on it. After each read the
 * stream goes back to its start mark, or is closed so the next call reopens it.
 */
package com.nokia.mid.appl.intro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Strings {
  private static Strings instance = null;
  private static DataInputStream stream = null;
  public static final String locale = System.getProperty("microedition.locale");

  private Strings() {
    
  }
  /**
   * Each pass rescans from the start and replaces the first match until none is left; for example
   * replaceAll("a%Ub", "%U", "x") gives "axb".
   */
  public static String replaceAll(String s, String pattern, String replace) {
    int position;

    do {
      position = s.indexOf(pattern);

      if (position >= 0) {
        s = s.substring(0, position) + 
            replace +
            s.substring(position + pattern.length());
      }
    } while (position >= 0);

    return s;
  }

  public static synchronized String getString(int index) {
    return getString(index, null);
  }

  public static synchronized String getString(int index, String[] paramerters) {
    try {
      if (instance == null) {
        instance = new Strings();
      }
      // The stream starts with a table of string offsets, followed by the strings
      if (stream == null) {
        InputStream is = instance.getClass().getResourceAsStream("/lang." + locale);
        if (is == null) {
          is = instance.getClass().getResourceAsStream("/lang.xx");
        }
        if(is == null){
          return "X";
        }
        stream = new DataInputStream(is);
        stream.mark(512);
      }
      // Table entries are 2-byte shorts, so for index 3 this skips 6 bytes and reads the short at
      // bytes 6-7; skipping position - 8 then leaves the stream at absolute byte position, where
      // readUTF reads the string.
      stream.skipBytes(index * 2);
      short position = stream.readShort();
      stream.skipBytes(position - index * 2 - 2);
      String result = stream.readUTF();
      if (!stream.markSupported()) {
        // If mark is not supported by the platform, re-open the stream
        // every time.
        stream.close();
        stream = null;
      } else {
        try {
          stream.reset();
        } catch (IOException ioe) {
          stream.close();
          stream = null;
        }
      }

      // One parameter fills %U; several fill %0U, %1U and so on by array position.
      if (paramerters != null) {
        // If is a single parameter then reuse %U
        if (paramerters.length == 1) {
          result = replaceAll(result, "%U", paramerters[0]);
        } else {
          for (int idx=0; idx<paramerters.length; idx++) {
            result = replaceAll(result, "%" + idx + "U", paramerters[idx]);
          }
        }
      }
      return result;
    } catch (IOException ioe) {
      // Dropping the stream makes the next call reopen the resource; this call returns "E".
      stream = null;
      return "E";
    }
  }
}
