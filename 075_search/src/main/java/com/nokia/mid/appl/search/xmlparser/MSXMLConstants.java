/*
 * Holds the string constants for the element names, attribute names and attribute values used by
 * code in this package, and a private constructor so the class cannot be instantiated. Many values
 * are one or two characters long and differ from one another only by letter case, so any lookup
 * built on these constants has to compare case-sensitively. Several names share one value, so a
 * lookup that finds that value cannot tell which constant was meant.
 */
package com.nokia.mid.appl.search.xmlparser;

/**
 * All members are static final Strings; callers read them directly as MSXMLConstants.NAME, and no
 * state is shared or changed.
 */
public class MSXMLConstants 
{
    // Elements
    public static final String ELEMENT_PLUGIN                   = "L";
    /**
     * Element values in this group are single upper-case letters; ELEMENT_LOCALIZATION uses the
     * same value as ATTRIBUTE_LOCALIZATION further down.
     */
    public static final String ELEMENT_MAINVIEW                 = "N";
    public static final String ELEMENT_SEARCHVIEW               = "F";
    public static final String ELEMENT_RESULTVIEW               = "G";
    public static final String ELEMENT_SINGLERESULT             = "E";
    public static final String ELEMENT_LOCALIZATION             = "O";
    public static final String ATTRIBUTE_HIGHLIGHT_COLOR        = "bw";
    public static final String ATTRIBUTE_HIGHLIGHT_TEXT_COLOR   = "tw";    
    
    // Default layout predifed colors
    public static final String ATTRIBUTE_SYSTEM_                        = "SYSTEM_";
    /**
     * Each of the six system colour values begins with the SYSTEM_ prefix declared just above, so
     * a startsWith test on that prefix finds all of them. The two SYSTEM_INDEXING values declared
     * later begin with the same prefix, so such a test also matches them.
     */
    public static final String ATTRIBUTE_SYSTEM_COLOR_BACKGROUND        = "SYSTEM_COLOR_BACKGROUND";
    public static final String ATTRIBUTE_SYSTEM_COLOR_FOREGROUND        = "SYSTEM_COLOR_FOREGROUND";
    public static final String ATTRIBUTE_SYSTEM_COLOR_BORDER            = "SYSTEM_COLOR_BORDER";
    public static final String ATTRIBUTE_SYSTEM_COLOR_HIGHLIGHTED_BACKGROUND   = "SYSTEM_COLOR_HIGHLIGHTED_BACKGROUND";
    public static final String ATTRIBUTE_SYSTEM_COLOR_HIGHLIGHTED_FOREGROUND   = "SYSTEM_COLOR_HIGHLIGHTED_FOREGROUND";
    public static final String ATTRIBUTE_SYSTEM_COLOR_HIGHLIGHTED_BORDER       ="SYSTEM_COLOR_HIGHLIGHTED_BORDER";
    
    // Attributes:
    public static final String ATTRIBUTE_COLOR                  = "g";
    /**
     * Values here are case-sensitive and must stay distinct: "e" and "d" are upper-case elsewhere
     * ("D" is ATTRIBUTE_VERSION), and "b" and "a" have upper-case twins ("B" is ATTRIBUTE_URL, "A"
     * is ATTRIBUTE_BUTTON).
     */
    public static final String ATTRIBUTE_FONTSIZE               = "e";
    public static final String ATTRIBUTE_FONTSTYLE              = "d";
    public static final String ATTRIBUTE_POSX                   = "b";
    public static final String ATTRIBUTE_POSY                   = "a";
    public static final String ATTRIBUTE_MAXROWS                = "r";
    public static final String ATTRIBUTE_REF                    = "i";
    public static final String ATTRIBUTE_CONTACT_FIRSTNAMEREF   = "ch";
    public static final String ATTRIBUTE_CONTACT_LASTNAMEREF    = "cj";
    public static final String ATTRIBUTE_CONTACT_PREFIXREF      = "cq";
    /**
     * Unlike the other contact reference attributes, this one is a full lower-case word rather
     * than a short code.
     */
    public static final String ATTRIBUTE_CONTACT_TITLEREF       = "titleref";
    public static final String ATTRIBUTE_CONTACT_COMPANYNAMEREF = "bl";
    public static final String ATTRIBUTE_CONTACT_EMAILREF       = "bj";
    public static final String ATTRIBUTE_CONTACT_FAXREF         = "cg";
    public static final String ATTRIBUTE_CONTACT_HOMEPAGEREF    = "bi";
    public static final String ATTRIBUTE_CONTACT_ADDRESSCOUNTRYREF = "b9";
    public static final String ATTRIBUTE_CONTACT_ADDRESSLOCALITYREF = "bp";
    public static final String ATTRIBUTE_CONTACT_ADDRESSPOBOXREF = "by";
    public static final String ATTRIBUTE_CONTACT_ADDRESSPOSTALCODEREF = "bo";
    public static final String ATTRIBUTE_CONTACT_ADDRESSSTREETREF = "bn";
    public static final String ATTRIBUTE_CONTACT_ADDRESSREGIONREF = "ca";
    public static final String ATTRIBUTE_CONTACT_TELREF         = "bg";
    public static final String ATTRIBUTE_CONTACT_MOBILEREF      = "cn";
    public static final String ATTRIBUTE_ZORDER                 = "a5";
    
    // Item types
    public static final String ATTRIBUTE_ITEM_INPUTBOX          = "C";
    /**
     * ATTRIBUTE_KEYWORD and ATTRIBUTE_BROWSER hold the same strings as VALUE_KEYWORD and
     * VALUE_BROWSER, so either constant matches the same text.
     */
    public static final String ATTRIBUTE_KEYWORD                = "keyword";
    public static final String ATTRIBUTE_ACTION                 = "bc";
    public static final String ATTRIBUTE_DEFAULT                = "a2";       
    public static final String ATTRIBUTE_BROWSER                = "browser";
    public static final String ATTRIBUTE_ITEM_GENERIC           = "s";
    public static final String ATTRIBUTE_HEIGHT                 = "x";
    public static final String ATTRIBUTE_WIDTH                  = "q";
    public static final String ATTRIBUTE_NAME                   = "co";
    /**
     * ATTRIBUTE_LAYOUT_NAME and ATTRIBUTE_LAYOUT both equal "f"; a switch or map keyed on the
     * value sees them as one entry.
     */
    public static final String ATTRIBUTE_LAYOUT_NAME            = "f";
    public static final String ATTRIBUTE_LAYOUT                 = "f";
    public static final String ATTRIBUTE_LAYOUT_MAPPING         = "cm";
    public static final String ATTRIBUTE_LAYOUTS                = "ck";
    public static final String ATTRIBUTE_FOCUSED_LAYOUT         = "p";
    public static final String ATTRIBUTE_FOCUSABLE_ITEM         = "a7";
    public static final String ATTRIBUTE_LABEL                  = "bv";
    public static final String ATTRIBUTE_TYPE                   = "m";
    /**
     * These three type values are compared as they stand. ATTRIBUTE_TYPE_CHECKBUTTON holds
     * "checkbox", not a string built from its name.
     */
    public static final String ATTRIBUTE_TYPE_DROPDOWN          = "dropdown";
    public static final String ATTRIBUTE_TYPE_RADIOBUTTON       = "radiobutton";
    public static final String ATTRIBUTE_TYPE_CHECKBUTTON       = "checkbox";
    public static final String ATTRIBUTE_VALUE                  = "k";
    /**
     * ATTRIBUTE_VALUE_YES and ATTRIBUTE_YES below are equal strings.
     */
    public static final String ATTRIBUTE_VALUE_YES              = "yes";
    public static final String ATTRIBUTE_PLUGINID               = "K";
    public static final String ATTRIBUTE_QUERYADDRESS           = "J";
    public static final String ATTRIBUTE_QUERYFORMAT            = "I";
    public static final String ATTRIBUTE_ABOUTTITLE             = "Q";
    public static final String ATTRIBUTE_ABOUTTEXT              = "R";
    public static final String ATTRIBUTE_MAXRESULTS             = "M";
    public static final String ATTRIBUTE_VERSION                = "D";
    public static final String ATTRIBUTE_RESULTTYPE             = "H";
    
    public static final String ATTRIBUTE_ITEM_SELECTIONLIST     = "bh";
    public static final String ATTRIBUTE_ITEM_SELECTIONITEM     = "a9";
    public static final String ATTRIBUTE_SERVICEPROVIDER        = "u";
    public static final String ATTRIBUTE_SERVICEPROVIDER_DESC   = "t";
    public static final String ATTRIBUTE_LOGO                   = "n";
    public static final String ATTRIBUTE_BACKGROUNDIMAGE        = "cb";
    public static final String ATTRIBUTE_BACKGROUNDCOLOR        = "j";
    public static final String ATTRIBUTE_SCROLLBARCOLOR         = "cs";
    public static final String ATTRIBUTE_SCROLLBARIMAGE         = "ct";    
    
    public static final String ATTRIBUTE_ITEM_TEXTBOX           = "c";
    public static final String ATTRIBUTE_LINK                   = "v";
    public static final String ATTRIBUTE_TITLE                  = "bd";
    public static final String ATTRIBUTE_IMAGE                  = "a0";
    public static final String ATTRIBUTE_CONTACT                = "bb";
    public static final String ATTRIBUTE_CALL                   = "a8";
    public static final String ATTRIBUTE_SCALE                  = "y";
    public static final String ATTRIBUTE_SCALEX                 = "W";
    public static final String ATTRIBUTE_SCALEY                 = "V";
    public static final String ATTRIBUTE_URL                    = "B";
    
    /**
     * Font size words (large, medium, small), style words (plain, bold, italic, underlined) and
     * line markers (lineafter here, linebefore further down) are all plain lower-case words,
     * unlike the coded attribute names.
     */
    public static final String ATTRIBUTE_FONT_LARGE             = "large";
    public static final String ATTRIBUTE_FONT_MEDIUM            = "medium";
    public static final String ATTRIBUTE_FONT_SMALL             = "small";
    public static final String ATTRIBUTE_FONT_PLAIN             = "plain";
    public static final String ATTRIBUTE_FONT_BOLD              = "bold";
    public static final String ATTRIBUTE_FONT_ITALIC            = "italic";
    public static final String ATTRIBUTE_FONT_UNDERLINED        = "underlined";
    public static final String ATTRIBUTE_FONT_LINE_AFTER        = "lineafter";
    /**
     * Takes one of ATTRIBUTE_YES or ATTRIBUTE_NO as its value where those strings are compared;
     * both are lower-case.
     */
    public static final String ATTRIBUTE_AUTOSCALE              = "a1";
    public static final String ATTRIBUTE_YES                    = "yes";
    public static final String ATTRIBUTE_NO                     = "no";
    public static final String ATTRIBUTE_RESTRICTIONS           = "ba";

    public static final String ATTRIBUTE_COUNTRY                = "w";
    public static final String ATTRIBUTE_ID                     = "T";
    public static final String ATTRIBUTE_OPERATOR               = "cp";
    public static final String ATTRIBUTE_SHOW                   = "S";
    public static final String ATTRIBUTE_USER                   = "cv";
    public static final String ATTRIBUTE_CURRENT                = "ce";
    public static final String ATTRIBUTE_PLUGINGATEGORY         = "P";
    public static final String ATTRIBUTE_TEXT_REMOVE            = "U";
    public static final String ATTRIBUTE_IS_TRANSPARENT         = "a4";
    public static final String ATTRIBUTE_TRANSPARENT_COLOR      = "a3";
    public static final String ATTRIBUTE_LINK_TYPE              = "bu";
    public static final String ATTRIBUTE_LINK_URL_TO_CLICK_REF  = "br";

    // Localization attributes
    public static final String ATTRIBUTE_LOCALIZATION           = "O";
    public static final String ATTRIBUTE_LOCALIZEDTEXT_TAG      = "o";
    public static final String ATTRIBUTE_LOCALIZED_TEXT         = "l";
    public static final String ATTRIBUTE_LOCALIZED_TEXT_KEY     = "z";
    public static final String ATTRIBUTE_LOCALE                 = "h";
    public static final String ATTRIBUTE_PLUGIN_WEIGTH          = "a6";
    
    public static final String ATTRIBUTE_BUTTON                 = "A";
    public static final String ATTRIBUTE_EVENT                  = "Y";
    
    /**
     * Declared as an element although its value follows the two-character attribute style.
     */
    public static final String ELEMENT_ENCODING = "b1";
    /**
     * Both indexing values start with SYSTEM_, like the system colour values, so they pass the
     * same prefix test.
     */
    public static final String ATTRIBUTE_VALUE_SYSTEM_INDEXING_AUTO = "SYSTEM_INDEXING_AUTO";
    public static final String ATTRIBUTE_VALUE_SYSTEM_INDEXING_TYPE = "SYSTEM_INDEXING_TYPE";
    public static final String NOKIA_SEARCH_TYPE_REF="nsp:itemExt@type";  
    /**
     * NOKIA_SEARCH_TYPE_DEFAULT is NOKIA_SEARCH_TYPE_REF followed by "=default", so text equal to
     * it also starts with the reference string.
     */
    public static final String NOKIA_SEARCH_TYPE_DEFAULT="nsp:itemExt@type=default";
    /**
     * The alignment attribute takes one of the three lower-case words declared after it: left,
     * right or center.
     */
    public static final String ATTRIBUTE_ALIGNMENT="bm";
    public static final String ATTRIBUTE_VALUE_LEFT="left";
    public static final String ATTRIBUTE_VALUE_RIGHT="right";
    public static final String ATTRIBUTE_VALUE_CENTER="center";
    public static final String ELEMENT_PAGE_TITLE = "X";
    
    public static final String ELEMENT_SECRETKEY = "cu";
    public static final String ELEMENT_KEYSTRING_QUERY_ADDRESS = "ci";
    public static final String ATTRIBUTE_SAVE_CLICK_URL = "d1";
    
    /**
     * NOKIA_SEARCH_RPRM is a prefix of NOKIA_SEARCH_RPRMS, so a startsWith or indexOf test for the
     * shorter string also matches the longer one. Test the longer string first when both must be
     * told apart.
     */
    public static final String NOKIA_SEARCH_RPRMS = "nsp:rPrms";
    public static final String NOKIA_SEARCH_RPRM = "nsp:rPrm";
    
  // Values
    public static final String VALUE_VANILLA    = "vanilla";
    public static final String VALUE_KEYWORD    = "keyword";
    public static final String VALUE_BROWSER    = "browser";
    
    public static final String ATTRIBUTE_FONT_LINE_BEFORE       = "linebefore";
    /**
     * Mixed-case value: a case-sensitive match needs the capital W, and lower-casing the input
     * first would miss it.
     */
    public static final String ELEMENT_CATEGORY_WEIGHT          = "categoryWeight";
    
    /**
     * Constructor.
     */
    private MSXMLConstants() {    
    }

}
