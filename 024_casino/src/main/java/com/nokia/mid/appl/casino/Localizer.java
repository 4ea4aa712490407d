/*
 * Looks up localized strings by index in a binary resource chosen by the device locale, with a
 * default resource as fallback, and fills placeholders from caller arguments. One stream is kept
 * in static state and rewound after each lookup, and both getString methods are synchronized so
 * lookups cannot interleave on it.
 */
package com.nokia.mid.appl.casino;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Localizer {
  private static Localizer instance = null;
  private static DataInputStream stream = null;
  public static final String locale = System.getProperty("microedition.locale");

  private Localizer() {
  }

  /**
   * Replaces from the left, one occurrence per pass, until indexOf finds none; for example
   * ("a%Ub%U", "%U", "x") becomes "axbx".
   */
  public static String replaceAll(String str, String old, String neu) {
    int pos;
    do {
      pos = str.indexOf(old);
      if (pos >= 0) {
        str = str.substring(0, pos) + neu + str.substring(pos + old.length());
      }
    }
    while (pos >= 0);
    return str;
  }

  public synchronized static String getString(int index) {
    return getString(index, null);
  }

  public synchronized static String getString(int index, String[] args) {
    try {
      if (instance == null) {
        instance = new Localizer();
      }
      if (stream == null) {
        InputStream i = instance.getClass().getResourceAsStream("/lang." + locale);
        if (i == null) {
          i = instance.getClass().getResourceAsStream("/lang.xx");
        }
        if (i == null) {
          return "X";
        }

        stream = new DataInputStream(i);
        // mark to be able to reset later on
        stream.mark(512);
      }
      // The resource starts with a table of two-byte offsets: for index 3 this skips 6 bytes and
      // reads the offset at bytes 6-7, say 40, then skips 40 - 6 - 2 = 32 more so the string is
      // read from absolute position 40.
      stream.skipBytes(index * 2);
      short offset = stream.readShort();
      stream.skipBytes(((int) offset) - (index * 2) - 2);
      String s = stream.readUTF();

      // close stream if mark/reset is not supported
      if (!stream.markSupported()) {
        stream.close();
        // A null stream makes the next call reopen the resource from its start.
        stream = null;
      }
      else {
        try {
          stream.reset();
        }
        catch (IOException e) {
          //  resetting has failed, close stream considered unreliable
          stream.close();
          stream = null;
        }
      }

      // One argument fills "%U"; several fill "%0U", "%1U" and so on by position.
      if (args != null) {
        if (args.length == 1) {
          s = replaceAll(s, "%U", args[0]);
        }
        else {
          for (int i = 0; i < args.length; i++) {
            s = replaceAll(s, "%" + i + "U", args[i]);
          }
        }
      }
      return s;
    }
    catch (IOException ex) {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException e) {
        }
      }
      stream = null;
    }
    // "E" signals a read failure, distinct from "X" when no resource exists.
    return "E";
  }
}
