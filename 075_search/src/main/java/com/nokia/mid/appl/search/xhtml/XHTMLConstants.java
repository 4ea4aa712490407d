package com.nokia.mid.appl.search.xhtml;

/**
 * Constants for parsing special tags from strings. Definitions for special tags which are 
 * otherwise presentation tags in xHTML, but should be kept in plain text in strings.
 */
public class XHTMLConstants { 
    
    /**
     * Keep these lowercase: splitOnTag lowercases the text before searching, so an uppercase tag
     * could never match.
     */
    public static final String BOLD_START_TAG           = "<b>";
    public static final String BOLD_END_TAG             = "</b>";
    public static final String ITALIC_START_TAG         = "<i>";
    public static final String ITALIC_END_TAG           = "</i>";
    public static final String UNDERLINED_START_TAG     = "<u>";
    public static final String UNDERLINED_END_TAG       = "</u>";    
    
}
