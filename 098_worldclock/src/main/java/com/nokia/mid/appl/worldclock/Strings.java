package com.nokia.mid.appl.worldclock;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The application's texts, read from /wclk_str.<language> (fallback languages[0]): UTF strings
 * at the byte offsets of stringOffsets. One argument replaces "%U"; several replace "%0U",
 * "%1U" and so on, in order.
 */
public class Strings
    implements Constants
{
    /** The tag of languages that the phone's locale starts with, else languages[0]. */
    public static String language;
    private static int row;

    public Strings()
    {
        String locale = System.getProperty("microedition.locale");
        language = languages[0];
        row = 0;
        for(int i = 0; locale != null && i < languages.length; i++)
            if(locale.startsWith(languages[i]))
            {
                language = languages[i];
                row = i;
            }
    }

    /**
     * Opens the file afresh on each call; returns null when it cannot be read.
     */
    public static String get(int id, String[] args)
    {
        String text;
        try
        {
            int r = row;
            InputStream is = language == null ? null : Strings.class.getResourceAsStream("/wclk_str." + language);
            if(is == null)
            {
                is = Strings.class.getResourceAsStream("/wclk_str." + languages[0]);
                r = 0;
            }
            DataInputStream dis = new DataInputStream(is);
            dis.skipBytes(stringOffsets[r][id]);
            text = dis.readUTF();
            dis.close();
        }
        catch(Exception e)
        {
            return null;
        }
        if(args != null)
            for(int i = 0; i < args.length; i++)
                text = replace(text, args.length == 1 ? "%U" : "%" + i + "U", args[i]);
        return text;
    }

    private static String replace(String text, String marker, String value)
    {
        int at = text.indexOf(marker);
        return at < 0 ? text : text.substring(0, at) + value + text.substring(at + marker.length());
    }
}
