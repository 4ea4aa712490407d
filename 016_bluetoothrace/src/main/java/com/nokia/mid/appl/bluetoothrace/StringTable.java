package com.nokia.mid.appl.bluetoothrace;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the texts from "/lang.<locale>", or from "/lang.xx" if that is missing. The file starts
 * with one short per id (0 to 50), each giving the absolute offset of that id's UTF string.
 */
public class StringTable
{
    private static DataInputStream dis = null;

    /** Language code. */
    public static final String phoneLang = System.getProperty("microedition.locale");

    private StringTable()
    {
    }

    /** Replaces all occurrences of <code>old</code> by <code>neww</code> in <code>s</code>. */
    private static String replace(String s, String old, String neww)
    {
        int i;
        while ((i = s.indexOf(old)) >= 0)
            s = s.substring(0, i) + neww + s.substring(i + old.length());
        return s;
    }

    public static String get(int id)
    {
        return get(id, null);
    }

    public static String getString(int id)
    {
        return get(id, null);
    }

    public static String format(int id, String[] value)
    {
        return get(id, value);
    }

    /**
     * Gets the text for <code>id</code>. One value replaces every "%U"; several replace "%0U",
     * "%1U" and so on. Returns "X" when no language file exists and "E" when reading fails.
     */
    public static synchronized String get(int id, String[] value)
    {
        try
        {
            if (dis == null)
            {
                InputStream is = StringTable.class.getResourceAsStream("/lang." + phoneLang);
                if (is == null)
                    is = StringTable.class.getResourceAsStream("/lang.xx");
                if (is == null)
                    return "X";
                dis = new DataInputStream(is);
                dis.mark(4096);
            }

            dis.skipBytes(id * 2);
            short offs = dis.readShort();
            dis.skipBytes(offs - id * 2 - 2);
            String str = dis.readUTF();
            try
            {
                dis.reset();
            }
            catch (IOException e)
            {
                // The stream cannot be rewound: the file is opened again on the next call.
                dis.close();
                dis = null;
            }
            if (value != null)
            {
                if (value.length == 1)
                    str = replace(str, "%U", value[0]);
                else
                    for (int i = 0; i < value.length; i++)
                        str = replace(str, "%" + i + "U", value[i]);
            }
            return str;
        }
        catch (IOException e)
        {
            try
            {
                dis.close();
            }
            catch (IOException ex)
            {
            }
            dis = null;
            return "E";
        }
    }
}
