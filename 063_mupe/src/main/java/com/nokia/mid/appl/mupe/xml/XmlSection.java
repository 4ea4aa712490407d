package com.nokia.mid.appl.mupe.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  XmlSection class for MUPE
 *
 */
public class XmlSection {

	// Tag name
	public String tag;

	// Tag code
	public int tagCode = -1;

	// leaf section, section is closed when it begins
	public boolean isLeaf;
	/**
	 * comment section
	 */
	public boolean isComment;

	// section containing pcdata
	public boolean isPCData;

	//start and end positions
	public int start, end;

	// Parameter list
	public Hashtable parms = null;

	// Children list
	public Vector children = null;

	/**
	 * tag1 and tag2 are offsets into the raw text. For an element, end is the index of its closing
	 * tag; leaves use start == end.
	 */
	public XmlSection(boolean isComment, boolean isLeaf, boolean isPCData,
			String tagName, int tag1, int tag2) {
		tag = tagName;
		start = tag1;
		end = tag2;
		this.isLeaf = isLeaf;
		this.isComment = isComment;
		this.isPCData = isPCData;
	}

	/**
	 * Compares only the tag name and returns false when either is null; this does not override
	 * Object.equals.
	 */
	public boolean equals(String tagname) {
		if (this.tag == null || tagname == null) {
			return false;
		} else {
			return tag.equals(tagname);
		}
	}
}
