package com.nokia.mid.appl.staq;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads strings from "/lang.<locale>", or from "/lang.xx" if that is missing. The file starts with
 * one short per id, each giving the absolute offset of that id's UTF string.
 */
public class Local
{

    private static Local loc = null;
    private static DataInputStream dis = null;

    /** {@value} id value */
    public static final short QTJ_STAQ_NAME_HEADER = 0;
    /** {@value} id value */
    public static final short QHJ_STAQ_MAIN_HELP = 1;  
    /** {@value} id value */
    public static final short QTJ_STAQ_BACK = 2;                         
    /** {@value} id value */
    public static final short QTJ_STAQ_CONTINUE_GAME = 3;                
    /** {@value} id value */
    public static final short QTJ_STAQ_DATE_FORM = 4;                  
    /** {@value} id value */
    public static final short QTJ_STAQ_EXIT = 5;                         
    /** {@value} id value */
    public static final short QTJ_STAQ_GAME_OVER = 6;                  
    /** {@value} id value */
    public static final short QTJ_STAQ_HIGH_SCORES = 7;                 
    /** {@value} id value */
    public static final short QTJ_STAQ_HIGH_SCORES_TITLE = 8;           
    /** {@value} id value */
    public static final short QTJ_STAQ_INSTRUCTIONS = 9;
    /** {@value} id value */
    public static final short QTJ_STAQ_INSTRUCTIONS_TITLE = 10;         
    /** {@value} id value */
    public static final short QTJ_STAQ_NEW_GAME = 11;                   

    /** Language code. */
    public static final String phoneLang = System.getProperty("microedition.locale");

    private Local()
    {
    }

    /** Replaces all occurrences of <code>$old</code> by <code>$new</code> in
     * <code>$s</code> and returns the result.
     */
    public static String replace(String s, String old, String neww)
    {
        int i = 0;
        do
        {
            i = s.indexOf(old);
            if (i >= 0)
                s = s.substring(0, i) + neww + s.substring(i + old.length());
        } while (i >= 0);
        return s;
    }

    /** Gets a text for the given <code>id</code>.
     * @param id one of the text id values
     * @return text for the <code>id</code>, or "X"/"E" on failure
     */
    public static synchronized String getText(int id)
    {
        return getText(id, null);
    }

    /** Gets a text for the given <code>id</code>. All occurrences of
     * <code>%xU</code> are replaced by given values.
     * @param id one of the text id values
     * @param value <code>%xU</code> replaced by each value, if
     *    array length is 1, then all <code>%U</code> are replaced
     * @return text for the <code>id</code>, or "X"/"E" on failure
     */
    public static synchronized String getText(int id, String[] value)
    {
        try
        {
            if (loc == null)
                loc = new Local();

            if (dis == null)
            {
                InputStream is = loc.getClass().
                        getResourceAsStream("/lang." + phoneLang);
                if (is == null)
                    is = loc.getClass().getResourceAsStream("/lang.xx");
                // Returns "X" when no language resource exists and "E" when reading fails.
                if (is == null)
                    return "X";
                dis = new DataInputStream(is);
                // Marked at the start so reset can return to the offset table. Reads must stay
                // within 512 bytes of the mark for reset to work.
                dis.mark(512);
            }

            dis.skipBytes(id * 2);
            short offs = dis.readShort();
            // After skipping id*2 bytes and reading the short, the stream is at id*2+2. For id 4
            // that is position 10, so offs-10 more bytes are skipped.
            dis.skipBytes(offs - id * 2 - 2);
            String str = dis.readUTF();
            // If the stream cannot be rewound, it is dropped and the resource is reopened on the
            // next call.
            if (dis.markSupported() == false)
            {
                dis.close();
                dis = null;
            }
            else
            {
                try
                {
                    dis.reset();
                }
                catch (IOException e)
                {
                    dis.close();
                    dis = null;
                }
            }
            if (value != null)
            {
                // A single value replaces "%U". Several values replace "%0U", "%1U" and so on, in
                // order.
                if (value.length == 1)
                {
                    str = replace(str, "%U", value[0]);
                }
                else
                {
                    for (int i = 0; i < value.length; i++)
                        str = replace(str, "%" + i + "U", value[i]);
                }
            }

            return str;
        }
        catch (IOException e)
        {
            // Closes and drops the stream so the next call reopens the resource.
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException ignored)
                {
                }
            }
            dis = null;
            return "E";
        }
    }
}
