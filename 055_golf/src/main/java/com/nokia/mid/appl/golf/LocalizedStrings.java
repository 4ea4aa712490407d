/*
 * Reads text by numeric id from a language resource chosen by the device locale and fills in
 * placeholders. One static stream is shared, and the methods are synchronized so that its position
 * is not changed by two lookups at once.
 */
package com.nokia.mid.appl.golf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalizedStrings {

    private static LocalizedStrings    instance   = null;

    public final static String  	locale  = System.getProperty("microedition.locale");

    private static DataInputStream	stream = null;

    private LocalizedStrings()
    {
    }

    /**
     * Rescans from the start after each substitution until no occurrence is left.
     */
    public static String replace( String haystack, String needle, String replacement )
    {
        int pos;
        do {
            pos = haystack.indexOf(needle);
            if ( pos >= 0 )
            {
                haystack = haystack.substring(0, pos) +
                replacement + haystack.substring(pos+needle.length());
            }
        } while ( pos >= 0 );
        return haystack;
    }

    public synchronized static String getString( int id )
    {
        return getFormattedString( id, null );
    }

    public synchronized static String getFormattedString( int id, String[] args )
    {
        try {
            if (instance == null) {
                instance = new LocalizedStrings();
            }
            if (stream==null) {
                // Tries "/lang." plus the locale first, then "/lang.xx"; if neither exists, every
                // lookup returns "X".
                InputStream fin = instance.getClass().getResourceAsStream("/lang." + locale);
                if (fin==null) fin = instance.getClass().getResourceAsStream("/lang.xx");
                if (fin==null) return "X";
                stream = new DataInputStream(fin);

                // Marks the start so that reset can return there after each lookup.
                stream.mark(512);
            }

            String s;

            // The resource begins with a table of 2-byte offsets. After skipping id*2 bytes and
            // reading 2 more, the rest of the offset is skipped, e.g. id 3 reads the short at
            // bytes 6–7 and then skips offset − 8 bytes to reach the UTF string.
            stream.skipBytes(id*2);

            short offset = stream.readShort();

            stream.skipBytes(offset-id*2-2);

            s = stream.readUTF();

            // The next lookup must start at byte 0; if the stream cannot reset, it is closed and
            // reopened on the next call.
            if (!stream.markSupported()) {
                stream.close();
                stream = null;
            }
            else {
                try {
                    stream.reset();
                }
                catch (IOException ex1) {
                    stream.close();
                    stream = null;
                }
            }

            if (args != null) {
                // A single argument fills "%U"; with several, argument i fills "%iU", e.g. "%0U"
                // and "%1U".
                if (args.length == 1) {
                    s = replace(s, "%U", args[0]);
                }
                else {
                    for (int i = 0; i< args.length; i++) {
                        s = replace(s, "%" + i + "U", args[i]);
                    }
                }
            }

            return s;

        } catch (IOException e) {
            // Any read error drops the stream so the next call reopens it, and "E" is returned.
            stream = null;
            return "E";
        }
    }
}
