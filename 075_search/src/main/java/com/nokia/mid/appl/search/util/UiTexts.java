/*
 * Serves localized strings from one shared table. It caches id-based texts from Local under
 * Integer keys and also holds string-keyed texts stored with setLocalizedText. Whichever accessor
 * runs first creates the table.
 */
package com.nokia.mid.appl.search.util;

import com.nokia.mid.appl.search.Local;

import java.util.Hashtable;

public class UiTexts {

    /** Singleton instance. */
    private static UiTexts instance = null;

    private Hashtable texts;

    public static UiTexts getInstance() {
        if (instance == null) {
            instance = new UiTexts();
        }
        return instance;
    }

    private UiTexts() {
    }

    public String getLocalized(int id, String[] attrs) {
        if (texts == null) {
            texts = new Hashtable(100);
        }
        // Only texts requested without attrs are cached; with attrs, Local.getText(id, attrs) is
        // called each time and its result is not stored.
        boolean exists = attrs == null && texts.containsKey(new Integer(id));

        if (!exists) {
            String temp = null;
            if (attrs == null) {
                temp = Local.getText(id);
                texts.put(new Integer(id), temp);
                return temp;
            }
            return Local.getText(id, attrs);
        } else {
            return (String) (texts.get(new Integer(id)));
        }

    }

    /**
     * Consults only string keys stored via setLocalizedText and returns an empty string for
     * unknown keys, never asking Local.
     */
    public String getLocalized(String key, String[] attrs) {
        if (texts == null) {
            texts = new Hashtable(100);
        }
        boolean exists = texts.containsKey(key);

        if (!exists) {
            return "";
        } else {
            return (String) (texts.get(key));
        }
    }

    /**
     * Splits tag on spaces and replaces each word whose key, str plus the word, is stored; e.g.
     * tag "A B", str "p_" and stored "p_B" = "x" give "A x". A single-word tag is returned as is,
     * and a multi-word tag with no stored words gives "".
     */
    public String replaceAllLocalizationTags(String tag, String str) {
        String[] splitted = TextWrapUtil.getPieces(tag, ' ');

        if (splitted.length > 1) {
            String res = tag;
            boolean contains = false;
            String valueStr;

            for (int i = splitted.length - 1; i >= 0; --i) {
                if (texts != null && texts.containsKey(str + splitted[i])) {

                    contains = true;

                    valueStr = (String) (texts.get(str + splitted[i]));
                    res = TextWrapUtil.replaceText(res, splitted[i], valueStr, true);
                }
            }
            if (contains) {
                return res;
            } else {
                return "";
            }

        } else {
            return tag;
        }
    }

    public boolean setLocalizedText(String key, String value) {
        if (texts == null) {
            texts = new Hashtable(100);
        }
        texts.put(key, value);
        return true;
    }
}
