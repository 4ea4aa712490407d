/*
 * Resolves named tags of the form SYSTEM_LOCAL_* to localized strings. A fixed table pairs each
 * tag with a numeric text id. getSystemLocal finds a tag's id by exact match and asks the UiTexts
 * singleton for its text, which caches id-based lookups. replaceSystemLocals walks the same table
 * and substitutes every tag found anywhere in a string with its localized text, so callers can
 * embed tags in templates. All state is static, and the private table is not modified after class
 * initialization.
 */
package com.nokia.mid.appl.search.util;

public class SystemLocals {

    /** Maps a system local tag to the id of its localized text. */
    private static class Entry {

        /**
         * Both defaults are overwritten by every table entry's initializer block; the non-null key
         * default means the lookup's key.equals call never runs on null.
         */
        String key = "";
        int id = -1;
    }

    /**
     * Each element is an anonymous Entry subclass whose instance initializer sets key and id.
     * Lookups compare keys with String.equals, so a tag must match exactly, case and spaces
     * included, and they scan from the last element to the first. Ids are not unique:
     * SYSTEM_LOCAL_CONTENT and SYSTEM_LOCAL_MY CONTENT both use 46.
     */
    private static Entry[] entries = {
        new Entry() {
            {
                key = "SYSTEM_LOCAL_BACK";
                id = 142;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_RESULT";
                id = 135;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_SEARCH";
                id = 134;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_ADD_TO_CONTACTS";
                id = 109;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_OPEN_WEB_PAGE";
                id = 116;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_CALL";
                id = 110;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_NEXT_RESULT";
                id = 114;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_PREVIOUS_RESULT";
                id = 117;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_NEXT_PAGE";
                id = 113;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_PREVIOUS_PAGE";
                id = 118;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_ANSWERS";
                id = 32;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_BLOG";
                id = 34;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_BUSINESS_SEARCH";
                id = 36;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_BUY_AND_SELL";
                id = 38;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_OPERATOR";
                id = 86;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_CARS";
                id = 40;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_CATALOGUE";
                id = 42;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_CLASSIFIEDS";
                id = 44;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_CONTENT";
                id = 46;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_DATING";
                id = 48;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_DIRECTORY";
                id = 50;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_EDUCATION";
                id = 52;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_ENTERTAINMENT";
                id = 54;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_EVENTS";
                id = 56;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_FASHION";
                id = 58;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_FOOD";
                id = 62;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_GAMBLING";
                id = 64;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_GAMES";
                id = 66;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_IMAGES";
                id = 68;
            }
        },
        new Entry() {
            {
                // This key contains a space rather than an underscore, so only that exact spelling
                // matches; it resolves to the same text as SYSTEM_LOCAL_CONTENT.
                key = "SYSTEM_LOCAL_MY CONTENT";
                id = 46;
            }
        },

        new Entry() {
            {
                key = "SYSTEM_LOCAL_INFORMATION";
                id = 70;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_JOBS";
                id = 72;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_LOCAL";
                id = 74;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_MAPS";
                id = 76;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_MOVIES";
                id = 78;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_MUSIC";
                id = 80;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_NEWS";
                id = 84;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_PERSON";
                id = 88;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_RADIO";
                id = 90;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_RENTALS";
                id = 92;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_RINGTONES";
                id = 94;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_SHOPPING";
                id = 96;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_SPORTS";
                id = 98;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_TRAVEL";
                id = 100;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_TV";
                id = 102;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_VIDEO";
                id = 104;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_WEB";
                id = 106;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_FINANCE";
                id = 60;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_YAHOO_ABOUT_TEXT";
                id = 138;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_YAHOO_ABOUT_TITLE";
                id = 139;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_YAHOO_IMAGE_SEARCHTERMS_LABEL";
                id = 140;
            }
        },
        new Entry() {
            {
                key = "SYSTEM_LOCAL_YAHOO_WEB_SEARCHTERMS_LABEL";
                id = 141;
            }
        }
    };


    /**
     * All members are static; an instance carries no state.
     */
    public SystemLocals() {
    }

    /**
     * Returns the localized text for an exact tag, or null when the tag is null or not in the
     * table. Example: SYSTEM_LOCAL_BACK matches the entry with id 142, so the result is
     * UiTexts.getInstance().getLocalized(142, null), which loads the text once and then serves it
     * from the UiTexts cache.
     */
    public static String getSystemLocal(String key) {
        if (key == null) {
            return null;
        }
        // Keys in the table are all distinct, so the backward scan order does not change which
        // entry matches.
        for (int i = entries.length - 1; i >= 0; i--) {
            if (entries[i].key.equals(key)) {
                return UiTexts.getInstance().getLocalized(entries[i].id, null);
            }
        }
        // Reached when no entry matches, for example a lowercase spelling of a valid tag.
        return null;
    }

    /**
     * Replaces every occurrence of every table tag in str with its localized text and returns the
     * result; null in gives null, and a string with no tags comes back unchanged. Example: "Go
     * SYSTEM_LOCAL_BACK" becomes "Go " followed by the text for id 142.
     */
    public static String replaceSystemLocals(String str) {
        if (str == null) {
            return null;
        }
        // str is reassigned after each replacement, so later iterations, which handle earlier
        // table entries, search the already substituted string, including any localized text just
        // inserted.
        for (int i = entries.length - 1; i >= 0; i--) {
            // The indexOf pre-check skips both the lookup and the string rebuild for tags that are
            // absent.
            if (str.indexOf(entries[i].key) != -1) {
                // The replaceAll flag set to true makes replaceText substitute every occurrence of
                // this tag, not only the first.
                str = TextWrapUtil.replaceText(str, entries[i].key,
                        getSystemLocal(entries[i].key), true);
            }
        }
        return str;
    }
}
