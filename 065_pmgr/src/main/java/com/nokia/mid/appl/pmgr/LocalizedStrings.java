/*
 * Looks up UI text by numeric id in a per-locale binary resource, falling back to a default file,
 * then fills in argument placeholders. The resource is reopened and reread on every call, with no
 * caching of text.
 */
package com.nokia.mid.appl.pmgr;

import java.io.DataInputStream;
import java.io.InputStream;

public class LocalizedStrings {
    private static LocalizedStrings instance = null;
    
    // The locale in which we are running, e.g. "en", "zh", ...
    public static final String locale = System.getProperty("microedition.locale");
    
    private LocalizedStrings() {
    }
    
    private static String replacePlaceholder(String string, String placeholder, String replacement) {
        int i = string.indexOf(placeholder);
        if (i >= 0) {
            string = new StringBuffer().append(string.substring(0, i)).append(replacement).append(string.substring(i + placeholder.length())).toString();
        }
        return string;
    }
    
    public static synchronized String getString(int id) {
        return getString(id, null);
    }
    
    public static synchronized String getString(int id, String[] args) {
        try {
            if (instance == null) {
                instance = new LocalizedStrings();
            }
            // The resource name is built from the microedition.locale property; if that file is
            // absent the fixed fallback is used, and if both are absent the caller gets "NoLang".
            String lang = new StringBuffer().append("/lang.").append(LocalizedStrings.locale).toString();
            InputStream is = instance.getClass().getResourceAsStream(lang);
            if (is == null) {
                is = instance.getClass().getResourceAsStream("/lang.xx");
            }
            if (is == null) {
                return "NoLang";
            }
            DataInputStream dis = new DataInputStream(is);
            // The file starts with a table of 2-byte offsets, one per id. For id 3: skip 6 bytes,
            // read the short at bytes 6–7 (say 100), then skip 100-6-2=92 more bytes to land on
            // byte 100, where the UTF string begins.
            dis.skipBytes(id * 2);
            dis.skipBytes(dis.readShort() - (id * 2) - 2);
            String s = dis.readUTF();
            dis.close();
            
            // One argument replaces "%U"; several replace "%0U", "%1U" and so on by index, and
            // each placeholder is replaced only at its first occurrence.
            if (args != null) {
                if (args.length == 1) {
                    s = replacePlaceholder(s, "%U", args[0]);
                } else {
                    for (int i = 0; i < args.length; i++) {
                        s = replacePlaceholder(
                                s,
                                new StringBuffer().append("%").append(i).append("U").toString(),
                                args[i]);
                    }
                }
            }
            return s;
        } catch (Exception e) {
            return "Err";
        }
    }
}
