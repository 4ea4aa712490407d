/*
 * Looks up numbered strings in a binary resource picked by the device locale, "/lang." plus the
 * microedition.locale property, falling back to "/lang.xx", and fills in placeholders from the
 * arguments. One stream is opened lazily, marked at its start and reset after each lookup so later
 * calls reuse it. The methods are synchronized because every call moves this shared stream, and
 * failures come back as short marker strings instead of exceptions.
 */
package com.nokia.mid.appl.wara;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Localizer
{
    private static Localizer instance;
    private static DataInputStream stream;
    public static final String locale;
    
    private Localizer() {
    }
    
    /**
     * Replaces every occurrence by rescanning from the start after each substitution, building a
     * new string each time.
     */
    public static String replaceAll(String text, final String pattern, final String replacement) {
        int index;
        do {
            index = text.indexOf(pattern);
            if (index >= 0) {
                text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + pattern.length())).toString();
            }
        } while (index >= 0);
        return text;
    }
    
    public static synchronized String getString(final int id) {
        return getFormattedString(id, null);
    }
    
    public static synchronized String getFormattedString(final int id, final String[] args) {
        try {
            if (Localizer.instance == null) {
                Localizer.instance = new Localizer();
            }
            if (Localizer.stream == null) {
                InputStream resourceAsStream = Localizer.instance.getClass().getResourceAsStream(new StringBuffer().append("/lang.").append(Localizer.locale).toString());
                if (resourceAsStream == null) {
                    resourceAsStream = Localizer.instance.getClass().getResourceAsStream("/lang.xx");
                }
                if (resourceAsStream == null) {
                    // Neither resource exists; the caller gets "X" and the next call tries to open
                    // the file again.
                    return "X";
                }
                Localizer.stream = new DataInputStream(resourceAsStream);
                // reset can only return here if fewer than 512 bytes have been read since, so a
                // lookup that reads further fails to reset and reopens the file on the next call.
                Localizer.stream.mark(512);
            }
            // The file starts with a table of string offsets.
            Localizer.stream.skipBytes(id * 2);
            final short offset = Localizer.stream.readShort();
            // Offsets count from the file start and 2 * id + 2 bytes are already read: for id = 3
            // and offset 40, skip 32 more.
            Localizer.stream.skipBytes(offset - id * 2 - 2);
            String text = Localizer.stream.readUTF();
            // Without mark support the stream is closed, so the next call reopens it at the file
            // start.
            if (!Localizer.stream.markSupported()) {
                Localizer.stream.close();
                Localizer.stream = null;
            }
            else {
                try {
                    Localizer.stream.reset();
                }
                catch (IOException ex) {
                    Localizer.stream.close();
                    Localizer.stream = null;
                }
            }
            if (args != null) {
                // A single argument replaces "%U"; more replace "%0U", "%1U" and so on by
                // position, and an empty array changes nothing.
                if (args.length == 1) {
                    text = replaceAll(text, "%U", args[0]);
                }
                else {
                    for (int i = 0; i < args.length; ++i) {
                        text = replaceAll(text, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                    }
                }
            }
            return text;
        }
        catch (IOException ex3) {
            // A read error drops the stream so the next call opens it afresh, and the caller gets
            // "E".
            try {
                Localizer.stream.close();
            }
            catch (IOException ex4) {
            }
            Localizer.stream = null;
            return "E";
        }
    }
    
    static {
        Localizer.instance = null;
        Localizer.stream = null;
        locale = System.getProperty("microedition.locale");
    }
}
