package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class represents one XML tag. XML tag may be of four different types
 * which are listed by the type constants. 
 */

public final class XmlTag {    
    /**
     * type holds one of the constants below. Their values 1 to 4 index tagNames, whose slot 0 is
     * unused.
     */
    private int type;
    private String name;
    private String content;
    private Hashtable attributes;

    /** XML tag type. <Tag> structure */
    public static final int START_TAG = 1;
    /** XML tag type. </Tag> structure */
    public static final int END_TAG = 3;
    /** XML tag type. Content between current open and close tag <Tag>Content</Tag> structure*/
    public static final int CONTENT_TAG = 2;
    /** XML tag type. Tag which is closed immediately <Tag /> structure  */
    public static final int EMPTY_TAG = 4;
    /** XML tag names as strings  */
    private static final String[] tagNames = new String[] { "", "START_TAG",
							    "CONTENT_TAG",
							    "END_TAG", "EMPTY_TAG" };

    /** 
     * Construct new XmlTag of given type
     * @param type Type of XML tag. 
     */
    public XmlTag(int type) {
	this.type = type;
	name = null;
	content = null;
	// attributes is never null, so toString can enumerate it for any tag type.
	attributes = new Hashtable();
    }

    /**
     * Name is tag name. In case of content tag, name is null.
     * @param tagName Text to be set as name of current tag
     */
    public final void setName(String tagName) {
	// Names are stored upper-cased, so getName never returns the original case; null stays null.
	name = (tagName != null ? tagName.toUpperCase() : tagName);
    }

    /**
     * Get name of current tag.
     * @return Name of this tag or null if no name has been set
     */
    public final String getName() {
	return this.name;
    }
    /**
     * Get type of current tag.
     * @return Numeric representation of current type of this tag
     */
    public final int getType() {
	return this.type;
    }
    /**
     * Put attribute and value to tag. This method adds one
     * attribute-value pair to current tag; a null value removes the
     * attribute. Don't use for CONTENT_TAG
     * @param attName Name of this attribute (e.g. href)
     * @param attValue Attribute value
     */
    public final void putAttribute(String attName, String attValue) {
	// Keys are upper-cased, so names differing only in case share one slot. A null name is
	// ignored.
	if (attName != null && attValue != null) {
	    attributes.put(attName.toUpperCase(), attValue);
	} else if (attName != null) {
	    attributes.remove(attName.toUpperCase());
	}
    }
    
    /** Return list of attributes
     * @return attributes (key = name, value = value)
     */
    public final Hashtable getAttributes() {
	return attributes;
    }
    
    /**
     * Combine name, attributes and content and output them as XML code. 
     * @return XML code as text
     */
    public final String toString() {
	StringBuffer xml = new StringBuffer();
	if (type == START_TAG || type == EMPTY_TAG) {
	    // Attributes come out in Hashtable enumeration order, not insertion order, and values are
	    // escaped for use inside double quotes.
	    xml.append("<" + getName());
	    for (Enumeration attNames = attributes.keys(); attNames
		     .hasMoreElements();) {
		String attName = (String) attNames.nextElement();
		xml.append(" " + attName + "=\""
			   + escapeAttribute(String.valueOf(attributes.get(attName))) + "\"");
	    }
	    
	    // This turns an EMPTY_TAG into the form <NAME A="1"/>.
	    if (type == EMPTY_TAG) {
		xml.append("/");
	    }
	    xml.append(">");
	} else if (type == END_TAG) {
	    xml.append("</" + getName() + ">");
	} else if (type == CONTENT_TAG) {
	    // A CONTENT_TAG must have content set before toString; only the trimmed text is written.
	    xml.append(getContent().trim());
	}
	return xml.toString();
    }
    
    /**
     * Escape characters that are not allowed verbatim in a quoted attribute value.
     * @param value Attribute value
     * @return escaped value
     */
    private static String escapeAttribute(String value) {
	StringBuffer out = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    switch (c) {
	    case '&': out.append("&amp;"); break;
	    case '"': out.append("&quot;"); break;
	    case '<': out.append("&lt;"); break;
	    case '>': out.append("&gt;"); break;
	    default: out.append(c);
	    }
	}
	return out.toString();
    }

    /**
     * Returns content of current tag.
     * @return content of this tag or null if no content has been set
     */
    public final String getContent() {
	return content;
    }

    /** Set the content of this tag. 
     * @param tagContent the content to be set to this tag
     */
    public final void setContent(String tagContent) {
	this.content = tagContent;
    }
}
