package com.nokia.mid.appl.backgammon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Localizer holds translations of the software strings in different
 * languages. It searches for the language file using the
 * microedition.locale platform's system property. If one is not found
 * it uses the lang.xx resource. Returns X when there is no localization
 * resource and E when reading fails.
 */

public class Localizer
{
    private static Localizer instance = null; 
    /**
     * The stream is shared by all lookups, which is why both accessors are synchronized.
     */
    private static DataInputStream stream = null;    
    
    /**
     * A null property gives the name /lang.null, which falls back to /lang.xx when that resource
     * is absent.
     */
    public final static String locale = System.getProperty("microedition.locale");    
    
    /**
     * Constructs Localizer. Only used internally to load resources.
     */  
    private Localizer()
    {
    }

    /**
     * Replaces all occurrances of a substring with given string.
     */
    public static String replaceAll(String strValue, 
        String replaceString, String newString)
    {
        int index; 
        
        while(true)
        {        
            // Each pass searches from the start of the updated string.
            index = strValue.indexOf(replaceString);
            if (index >= 0)
            {
                strValue = strValue.substring(0, index) + newString + 
                    strValue.substring(index + replaceString.length());
            }    
            if (index < 0)
                break;    
        } // while always stops    
                    
        return strValue;
    } //replaceAll
 
    /**
     * Localizes string according to locale parameter specified in
     * client's system properties.
     * The string resource starts with a table of offsets to the entries.
     */ 
    public static synchronized String getString(final int id)
    {
        return getFormattedString(id, null);
    }       

    /**
     * Localizes string according to locale parameter specified in
     * client's system properties.
     * 
     * @param id Identifier of text.
     * @param parameters Values that replace the placeholders in the string.
     */ 
    public static synchronized String getFormattedString(final int id,
        final String[] parameters)
    {
        try
        {
            if(instance == null)        
                instance = new Localizer();
            
            // read uncompressed text from resource containing languages        
            if(stream == null)
            {
                InputStream in = instance.getClass().getResourceAsStream(
                                                   "/lang." + Localizer.locale);
                if(in == null)
                {
                    in = instance.getClass().getResourceAsStream(
                                                   "/lang." + "xx");
                } 
                
                if(in != null)
                {
                    stream = new DataInputStream(in);
                    // The mark at the start lets reset rewind for the next lookup, since offsets
                    // count from the resource start.
                    stream.mark(512);
                }
                else
                    return "X";
                } //if            
 
                //skip id * 2 bytes
                stream.skipBytes(id * 2);
                
                //read offset of the entry
                short offset = stream.readShort();
                //skip to the start of the entry
                stream.skipBytes(offset - id * 2 - 2);

                // For example, with id 3 and offset 100, 6 bytes are skipped and 2 read, then 92
                // skipped to reach the entry.
                String text = stream.readUTF();
                // Without mark support the stream is closed and reopened on the next call, and a
                // failed reset does the same.
                if(!stream.markSupported())
                {
                    stream.close();
                    stream = null;
                }
                else
                {
                    try
                    {                    
                        stream.reset();
                    }
                    catch(IOException e)
                    {
                        stream.close();
                        stream = null;                        
                    }
                }                    
            
                //formatted string?            
                if(parameters != null)
                {
                    // One parameter replaces %U, and several replace %0U, %1U and so on by index.
                    // An empty array replaces nothing.
                    if(parameters.length == 1)
                    {
                        final String key = "%U";
                        //replace %U                
                        text = replaceAll(text, key, parameters[0]);
                    }
                    else
                    {
                        String key;
                        for(int i = 0; i < parameters.length; i++)
                        {
                            key = "%" + i + "U";        
                            text = replaceAll(text, key, parameters[i]);
                        }
                    } //if
                       
                
                } //if

                return text;                 
                
        } //try
            
        catch (java.io.IOException e)
        {
            // Closing and dropping the stream makes the next call reopen the resource.
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(IOException ignored)
                {
                }
            }
            stream = null;
            return "E";
        }
    } //getFormattedString    

}
