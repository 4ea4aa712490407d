/*
 * Turns MUPE markup into XmlDocument trees from two input forms and renders trees back to indented
 * text. parseXml scans plain text by string search: it finds each element's extent by matching
 * nested closing tags, reads quoted attributes, and recurses into non-leaf elements.
 * parsePackedXml instead reads four string tables and then a stream of character codes that index
 * those tables. Both paths rename on_*, canvas, form and i_/g_-prefixed tags the same way, and
 * both can pass strings through the optional ISO-8859-1 decoder as set by setIso88591decoding. A
 * separate registry gives modules sequential codes and maps shared numeric tag codes to each
 * module's own tag indexes, and compile uses those codes to replace tag names.
 */
package com.nokia.mid.appl.mupe.xml;

import com.nokia.mid.appl.mupe.Defaults;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlParser {
	
	static final boolean	MUPE_OPTIMISED = true;
	private String rawxml = null;
	/**
	 * Maps each module id to the Integer code handed out by registerModule; that code is also the
	 * module's index into tagCodeMaps.
	 */
	private Hashtable modules;
	/**
	 * Global tag names; a tag's position in this vector is its numeric tag code, shared by all
	 * modules and used by compile and getTagByBytecode.
	 */
	private Vector tagCodes;	
	/**
	 * Next module code to hand out; it always equals the number of registered modules and of
	 * entries in tagCodeMaps.
	 */
	private int lastKey;
	private Vector tagCodeMaps;
	
	//MupeISO88591Decoder class
	MupeISO88591Decoder iso88591decoder = null;
	/**
	 * Set by setIso88591decoding. decodeAll decodes the whole text before parseXml scans it.
	 * decodeParms covers attribute values, the packed value table and values folded by
	 * optimiseParameters. decodePCData covers text content in both forms. Each flag only takes
	 * effect when a decoder was supplied.
	 */
	boolean decodeAll = false;
	boolean decodeParms = false;
	boolean decodePCData = false;
	
	/**
	 * Per-module translation table indexed by global tag code, holding the module's own index for
	 * that tag or -1 when the module did not register it.
	 */
	private class TagCodeMap {
		public int[] map = new int[MAX_TAGCODES];
		 
		public TagCodeMap() {
			for (int i = 0; i < MAX_TAGCODES; i++) {			
				map[i] = -1;
			}
		}
	}
	
	/**
	 * The decoder may be null, in which case every decoding flag is ignored; all tables start
	 * empty and no modules are registered.
	 */
	public XmlParser(MupeISO88591Decoder iso88591Decoder) {
		this.iso88591decoder = iso88591Decoder;
		tagList = new Vector();
		parmList = new Vector();
		valueList = new Vector();
		pcdataList = new Vector();
		lastKey = 0;
		tagCodes = new Vector();
		modules = new Hashtable();
		tagCodeMaps = new Vector();
	}
	
	/**
	 * Locates the root element named docType in rawxml, accepting both an opening tag with
	 * attributes and a bare one. The root's start is the index after its opening '>' and its end
	 * is the last character before its closing tag. Returns null when either the opening or the
	 * closing tag is missing.
	 */
	private XmlDocument findXmlDocument(String docType) {
		boolean	bParms = false;
		String	parms = null;
		int tagPos = rawxml.indexOf("<" + docType + " ");
		if (tagPos < 0) {
			tagPos = rawxml.indexOf("<" + docType + ">");
		} else {
			bParms = true;
		}
		
		if (tagPos < 0) {
			return null;
		}
		
		if (bParms) {
			// The substring starts at the last character of the tag name, so index 1 is the space
			// before the first attribute; that is why parseParameterList is called with 1.
			parms = new String(rawxml.substring(tagPos + docType.length(), rawxml.indexOf(">", tagPos)));
		}
		
		int start = rawxml.indexOf(">", tagPos) + 1;
		// Subtracting 1 also turns a missing closing tag (indexOf returning -1) into a negative
		// end, caught by the next test.
		int end = rawxml.indexOf("</" + docType + ">", start) - 1;
		if (end < 0) {
			return null;
		}
		
		XmlSection doc = new XmlSection(false, false, false, docType, start, end);		
		XmlDocument XmlObj = new XmlDocument(doc);
		
		if (bParms) {
			parseParameterList(XmlObj, doc, parms, 1);
		}		
		return XmlObj;
	}
	
	/**
	 * Returns the index of the '<' of the '</tag>' that closes an element whose content starts at
	 * startpos, or -1 if none lies within endpos. Same-named elements opened inside are matched
	 * first by recursion, so their closing tags are not mistaken for this one.
	 */
	private int findTagEnd(String xml, int startpos, int endpos, String tag) {
		int pos = startpos;
		String open = "<" + tag + " ";
		while (pos < endpos) {
			int nesting = xml.indexOf(open, pos);

			// Opening tags with attributes that end in '/>' close themselves, so they are skipped
			// and do not count as nesting.
			while (nesting >= 0 && xml.charAt(xml.indexOf(">", nesting) - 1) == '/') {
				nesting = xml.indexOf(open, nesting + 1);
			}

			// A nested opening tag may also be written without attributes; the nearer of the two
			// forms is the one that matters.
			int nesting2 = xml.indexOf("<" + tag + ">", pos);

			if (nesting < 0) {
				nesting = nesting2;
			} else {
				if (nesting2 >= 0) {
					if (nesting2 < nesting) {
						nesting = nesting2;
					}
				}
			}

			if (nesting > endpos) {
				nesting = -1;
			}

			int end = xml.indexOf("</" + tag + ">", pos);

			if (end < 0 || end > endpos) {
				return -1;
			}
			// No nested opening before the first closing tag means that closing tag belongs to
			// this element.
			if (nesting < 0 || nesting > end) {
				return end;
			}
			// Skip past the nested element's own closing tag and search again. Example: for
			// '<a><a></a></a>' scanned from index 3, the inner '<a>' precedes the '</a>' at 6, the
			// recursive call returns 6, and the next pass from 10 returns the outer '</a>' at 10.
			nesting = findTagEnd(xml, xml.indexOf(">", nesting) + 1, endpos, tag);
			// If the nested element has no closing tag, the first closing tag found is taken as
			// this element's.
			if (nesting == -1) {
				return end;
			}
			pos = xml.indexOf(">", nesting) + 1;
		}
		return -1;
	}
		
	/**
	 * Returns the next child of parent after last, or the first child when last is null. The child
	 * is a text run, a comment or declaration, or an element with its attributes already parsed;
	 * null means parent has no more. Elements store start as the index after the opening '>' and
	 * end as the '<' of their closing tag. Leaf, comment and text sections store start equal to
	 * end, at the position where scanning resumes.
	 */
	private XmlSection findNextSection(XmlDocument XmlObj, XmlSection parent, XmlSection last) {
		int start, i;
		boolean isLeaf = false;
		// A leaf already records its resume position; for an element, the '>' of its closing tag
		// must be skipped.
		if (last != null) {
			if (last.isLeaf) {
				start = last.end;
			} else {
				start = rawxml.indexOf('>', last.end + 1) + 1;
			}
			i = rawxml.indexOf('<', start);
		} else {
			start = parent.start;
			i = rawxml.indexOf('<', start);			
		}
		// No further tag inside parent; any non-blank text left before the end becomes a final
		// text section positioned just past parent.end.
		if (i > parent.end) {
			if (start < parent.end + 1) {
				String pc = rawxml.substring(start, parent.end + 1).trim();
				if (pc.length() > 0) {
					return new XmlSection(false, true, true, pc, parent.end + 1, parent.end + 1);
				}
			}
			return null;
		}
		
		// Non-blank text before the next tag becomes its own section positioned at that tag, so
		// the following call starts at the tag itself.
		if (start > 0 && i > start) {
			String pc = rawxml.substring(start, i).trim();
			if (pc.length() > 0) {
				return new XmlSection(false, true, true, pc, i, i);
			}
		}

		int j = rawxml.indexOf('>', i + 1);
		
		// The tag's '>' lies beyond the parent's range, which happens when the next tag is the
		// parent's own closing tag.
		if (j > parent.end) {
			return null;
		}
		
		String sectionName = rawxml.substring(i + 1, j);
		// Comments and declarations starting with '!' become leaf comment sections; for a comment
		// the scan resumes after '-->', so a '>' inside the comment does not end it early.
		if (sectionName.charAt(0) == '!') {
			int commentEnd = rawxml.indexOf("-->", i + 1);
			if (commentEnd < 0) {
				return new XmlSection(true, true, false, sectionName, j + 1, j + 1);
			} else {
				return new XmlSection(true, true, false, sectionName, commentEnd + 3, commentEnd + 3);
			}
		} else if (sectionName.charAt(0) == '?') {
			return new XmlSection(true, true, false, sectionName, j + 1, j + 1);
		}
		int start2 = j + 1;
		int end = -1;
		String tag = null;
		
		// The tag name ends at the first space, or before the '/' of a self-closing tag without
		// attributes. k stays the space index, where attribute parsing starts, and is -1 when
		// there are no attributes.
		int k = sectionName.indexOf(' ');
		if (k > 0) {
			tag = sectionName.substring(0, k).trim();
		} else if (sectionName.endsWith("/")) {
			tag = sectionName.substring(0, sectionName.length() - 1).trim();
		} else {
			tag = sectionName.trim();
		}
		
		if (sectionName.endsWith("/")) {
			end = start2;
			isLeaf = true;
		} else {			
			// An element whose closing tag is not found within the parent ends the scan of that
			// parent.
			end = findTagEnd(rawxml, start2, parent.end, tag);
			if (end < 0) {
				return null;
			}
		}
		XmlSection sec = new XmlSection(false, isLeaf, false, tag, start2, end);
		parseParameterList(XmlObj, sec, sectionName, k);		
		return sec;
	}
			
	/**
	 * Reads key='value' or key="value" pairs from parmList, starting after index s, and adds each
	 * to parent. Each step takes the nearer quote character, finds its matching closing quote, and
	 * treats s+1 up to that quote as one pair. The value runs from two characters after '=' to one
	 * before the end. Example: for "text id='a' x="b"" with s = 4, the first pair gives id=a with
	 * next s = 11, the second gives x=b. Parsing stops at a pair without a closing quote or '=',
	 * or not starting with a lowercase ASCII letter.
	 */
	private void parseParameterList(XmlDocument XmlObj, XmlSection parent, String parmList, int s) {
		int dquote_pos = 0;
		int quote_pos = 0;
		// A non-positive s means the tag had no space and so no attributes.
		while (s > 0) {
			boolean isDquote = false;
			dquote_pos = parmList.indexOf('\"', s + 1);
			quote_pos  = parmList.indexOf('\'', s + 1);
			if (quote_pos < 0) {
				if (dquote_pos < 0) {
					break;
				}
				isDquote = true;
				quote_pos = dquote_pos;
			} else if (dquote_pos >= 0) {
				if (dquote_pos < quote_pos) {
					isDquote = true;
					quote_pos = dquote_pos;
				}
			}
			
			// find the closing quote of the same kind
			if (isDquote) {
				quote_pos = parmList.indexOf('\"', quote_pos + 1);
			} else {
				quote_pos = parmList.indexOf('\'', quote_pos + 1);
			}
			
			if (quote_pos < 0) {
				break;
			}
			
			quote_pos++;
			
			String p = parmList.substring(s + 1, quote_pos).trim();
			if (p.length() == 0) {
				break;
			}
			
			if (p.charAt(0) < 'a' || p.charAt(0) > 'z') {
				break;
			}
			int k = -1;
			int v = -1;
			int i = p.indexOf("=");
			
			if (i < 0) {
				break;
			}
			String key = p.substring(0, i).trim();
			String value = p.substring(i + 2, p.length() - 1).trim();
			if (iso88591decoder != null && decodeParms) {
				value = iso88591decoder.decode(value);
			}
			XmlObj.addParameter(parent, key, value);
			s = quote_pos;
		}
	}
	
	/**
	 * Adds every child of parent found by findNextSection to the document and recurses into
	 * non-leaf children, building the whole subtree depth-first. Returns -1 only when parent has
	 * no child at all, otherwise 0.
	 */
	private int parseSubSection(XmlDocument XmlObj, XmlSection parent) {
		XmlSection section = findNextSection(XmlObj, parent, null);
		if (section == null) {
			return -1;
		}
		
		// Text sections keep their content in tag, so decoding is applied there.
		if (section.isPCData && iso88591decoder != null && decodePCData) {
			section.tag = iso88591decoder.decode(section.tag);
		}
		
		while (section != null && section.end >= section.start) {
			// Comments and declarations are not added but still advance the scan.
			if (!section.isComment) {
				String cmdType = null;
				String lastValue = null;
								
				// on_* elements become 'hook' with the original name stored as parameter name,
				// canvas and form become 'template' with parameter type, and an i_ or g_ prefix is
				// dropped. Example: 'on_select' becomes hook with name='on_select', and 'i_text'
				// becomes 'text'.
				if (section.tag.startsWith("on_")) {
					cmdType = section.tag;
					section.tag = "hook";
				} else if (section.tag.equals("canvas")) {
					lastValue = section.tag;
					section.tag = "template";
				} else if (section.tag.equals("form")) {
					lastValue = section.tag;
					section.tag = "template";
				} else if (section.tag.length() > 2) {
					if (section.tag.startsWith("i_") || section.tag.startsWith("g_")) {							
						section.tag = section.tag.substring(2);
					}
				}
								
				XmlSection child = XmlObj.addSection(parent, section);
				
				if (cmdType != null) {
					XmlObj.addParameter(child, "name", cmdType);
				} else if (lastValue != null) {
					XmlObj.addParameter(child, "type", lastValue);
				}
				
				if (!section.isLeaf) {
					parseSubSection(XmlObj, section);
				}
			}
			// The section just handled tells findNextSection where to resume.
			section = findNextSection(XmlObj, parent, section);
			
			if (section != null && section.isPCData) {
				if (iso88591decoder != null && decodePCData) {
					section.tag = iso88591decoder.decode(section.tag);
				}
			}
		}
		
		if (parent.children != null) {
			//Shrink the vector to minimise memory usage
			parent.children.trimToSize();
		}
		return 0;
	}
	
	/**
	 * Parses text markup and returns the tree rooted at the first docType element, or null if the
	 * root is not found or parsing throws. rawxml holds the text for the private helpers during
	 * the call, which is why the method is synchronized. The &u16; conversion runs after any
	 * whole-text ISO-8859-1 decoding.
	 */
	public synchronized XmlDocument parseXml(String xml, String docType) {
		try {
			if (iso88591decoder != null && decodeAll) {
				rawxml = iso88591decoder.decode(xml);
			} else {
		    	rawxml = xml;
			}
			
			//replace the special text identifier by unicode
			rawxml = parseUTFFormats(rawxml);   
			
			XmlDocument doc = findXmlDocument(docType);
			if (doc == null) {
				return null;
			}
			parseSubSection(doc, doc.getRoot());
			// Drop the reference to the input text once the tree is built.
			rawxml = null;
			return doc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Appends strings that stay in the tables across packed documents, growing the nofKnown
	 * counters with them so parsePackedXml keeps these entries when it trims each table. Packed
	 * indexes therefore address these strings first and each document's own table strings after
	 * them. Null arrays are skipped.
	 */
	public void addKnownStrings(String[] tags, String[] parms, String[] values, String[] pcdata) {
		if(tags != null) {
			for(int i = 0; i < tags.length; i++) {
				tagList.addElement(tags[i]);
			}
			nofKnownTags += tags.length;
		}
		
		if(parms != null) {
			for (int i = 0; i < parms.length; i++) {
				parmList.addElement(parms[i]);
			}
			nofKnownParms += parms.length;
		}
		
		if(values != null) {
			for (int i = 0; i < values.length; i++) {
				valueList.addElement(values[i]);
			}
			nofKnownValues += values.length;
		}
		
		if(pcdata != null) {
			for (int i = 0; i < pcdata.length; i++) {
				pcdataList.addElement(pcdata[i]);
			}
			nofKnownPcdata += pcdata.length;
		}
	}
	
	/**
	 * Replaces each span between a pair of &u16; markers by the text it encodes. The span is
	 * Base64-decoded and the result is read two characters at a time as one UTF-16 code unit, low
	 * byte first. Example: decoded bytes 0x41 0x00 give 'A'. If a marker has no partner, the
	 * original input is returned with no span converted. The decoded length must be even, since
	 * each step reads the character at i + 1.
	 */
	private String parseUTFFormats(String xml) { 
		int begin = xml.indexOf("&u16;");
		if(begin < 0) {
			return xml;
		}
		
		String aTag = "&u16;";
		int len = aTag.length();
		int start = 0;
		int end = 0;
		StringBuffer temp = new StringBuffer();
		while(begin >= 0) {
			end = xml.indexOf(aTag,begin + len);
			if(end < 0) {
				return xml;
			} else {
				temp.append(xml.substring(start,begin));
				String textNeedParsed = xml.substring(begin + len,end);
				StringBuffer ret = Base64Codec.decode(textNeedParsed);
				for(int i = 0; i < ret.length(); i = i + 2) {
					int num = 0;
					int firstChar = ret.charAt(i);
					if (firstChar < 0) {
						firstChar = ((firstChar & 0x7f) | 0x80);
					}
					int secChar = ret.charAt(i + 1);
					if (secChar < 0) {
						secChar = ((secChar & 0x7f) | 0x80);
					}
					num = ((secChar << 8)| firstChar);
					temp.append((char)num);
				}
				// Continue after the closing marker; text up to the next span is appended
				// unchanged.
				start = end + len;
				begin = xml.indexOf(aTag, start);
			}
		}
		if(start < xml.length()) {
			temp.append(xml.substring(start));
		}
		return temp.toString();
	}
	
	/**
	 * String tables used for parsing a bit-packed xml document 
	 */
	Vector tagList;
	/**
	 * Together with tagList, these hold tag names, parameter keys, parameter values and text
	 * content for packed documents. Each begins with the entries from addKnownStrings and is
	 * extended by one document's tables during parsePackedXml.
	 */
	Vector parmList;
	Vector valueList;
	Vector pcdataList;

	/**
	 * Number of leading entries in each table that came from addKnownStrings; parsePackedXml
	 * removes everything past these counts after each document, whether parsing succeeded or not.
	 */
	int nofKnownTags = 0;
	int nofKnownParms = 0;
	int nofKnownValues = 0;
	int nofKnownPcdata = 0;
	
	/**
	 * Size of each module's TagCodeMap, so global tag codes must stay below this value for
	 * registerTags to store them.
	 */
	public static final int MAX_TAGCODES = 256;
	
	/**
	 * Rebuilds a document from the packed form: 'ENC', then four string tables (tags, parameter
	 * keys, values, text), each string ended by '<' and each table ended by '>', then the encoded
	 * tree. In the tree each character minus 4 is a code. Codes 0 and up index a table, -1 means
	 * the next two characters form an extended index, -2 introduces a text entry, -3 ends a
	 * parameter list and -4 ends an element. Returns null without the 'ENC' prefix or when
	 * decoding throws.
	 */
	public synchronized XmlDocument parsePackedXml(String xml) {
		int pos = 0;
		XmlDocument XmlObj = null;
		
		if (xml.startsWith("ENC") == false) {
			return null;
		}
		
		try {
			pos = 3;
			
			//parse strings tables first
			boolean ok = true;
			int nextTable = 0;
			while (ok) {
				
				char ch = xml.charAt(pos);
				if (ch == '>') {				
					nextTable++;				
					pos++;
					// The fourth '>' ends the last table; an empty table is just a '>' with no
					// strings before it.
					if (nextTable > 3) {
						ok = false;
					}
				} else {
					int eof = xml.indexOf('<', pos);
					if (eof < 0) {
						System.out.println("XML error: invalid string table!");
						throw new Exception("invalid string table");
					}
					
					// Table strings may carry &u16; spans; values and text also go through the
					// ISO-8859-1 decoder when their flags are set.
					String str = parseUTFFormats(xml.substring(pos, eof));								
									
					switch (nextTable) {
					case 0:
						tagList.addElement(str);		
						break;
					case 1:
						parmList.addElement(str);
						break;
					case 2:
						if(iso88591decoder != null && decodeParms) {
							str = iso88591decoder.decode(str);
						}					
						valueList.addElement(str);
						break;
					case 3:
						if(iso88591decoder != null && decodePCData) {
							str = iso88591decoder.decode(str);
						}
						pcdataList.addElement(str);
						break;
					default:					
						break;
					}
					pos = eof + 1;
				}
			}
			
			//Compiled xml starts here
			XmlSection cs;
			// The first code after the tables is the root tag, read without the extended form or
			// the tag renaming that child elements get.
			int tagCode = ((int)xml.charAt(pos)) - 4;
			XmlObj = new XmlDocument((String)tagList.elementAt(tagCode)); 
			cs = XmlObj.getRoot();
			pos++;
			pos = recreateParameters(XmlObj, cs, xml, pos);
			recreateDocument(XmlObj, XmlObj.getRoot(), xml, pos);
		} catch (Exception ex) {
			System.out.println("XML error: invalid xml - " + ex.toString());
			ex.printStackTrace();
			XmlObj = null;
		}
		
		//remove unwanted strings from the vectors
		while (nofKnownTags < tagList.size()) {
			tagList.removeElementAt(nofKnownTags);
		}
		while (nofKnownParms < parmList.size()) {
			parmList.removeElementAt(nofKnownParms);
		}
		while (nofKnownValues < valueList.size()) {
			valueList.removeElementAt(nofKnownValues);
		}
		while (nofKnownPcdata < pcdataList.size()) {
			pcdataList.removeElementAt(nofKnownPcdata);
		}
		return XmlObj;
	}
	
	/**
	 * Reads key/value index pairs into parameters of parent until a -3 or -4 code and returns the
	 * position of the next code. A -3 is consumed, but a -4 is left in place so the caller also
	 * sees it as the end of the element. An element with no children can thus end its parameters
	 * and itself with one code.
	 */
	private int recreateParameters(XmlDocument XmlObj, XmlSection parent, String packedXml, int pos) {
		int keyIndex = -3;		
		boolean readParms = true;
		
		while (readParms) {
			keyIndex = ((int)packedXml.charAt(pos)) - 4;			
			if (keyIndex == -3) {
				break;
			} else if (keyIndex == -4)	{
				break;
			} else if (keyIndex == -1) {
				//Extended code: read two characters
				pos++;
				// Example: characters 3, 2, 10 give -1, then 127 * 2 + 10 - 4 = 260.
				keyIndex = (127 * ((int)packedXml.charAt(pos)));
				pos++;
				keyIndex = keyIndex + ((int)packedXml.charAt(pos)) - 4;				
			}			
			
			pos++;
			int valueIndex = -1;
			// Value indexes use the same plain or extended form as keys.
			valueIndex = (((int)packedXml.charAt(pos)) - 4);						
			
			if (valueIndex == -1) {
				//Extended code: read two characters
				pos++;
				valueIndex = (127 * ((int)packedXml.charAt(pos)));
				pos++;				
				valueIndex = valueIndex + ((int)packedXml.charAt(pos)) - 4;
			}			
			pos++;
			XmlObj.addParameter(parent, (String)parmList.elementAt(keyIndex),
						(String)valueList.elementAt(valueIndex));
		}			
		if (keyIndex != -4) {
			pos++;
		}
		return pos;
	}
		
	/**
	 * Recreates xml document from a bit-packed string
	 */
	private int recreateDocument(XmlDocument XmlObj, 
			XmlSection parent, String xml, int pos) {
		
		// Decodes sibling entries for parent until its -4 end code and returns the position after
		// that code. A nested element is handled by reading its parameters and then recursing,
		// which returns where the next sibling starts. A -1 return for an invalid code stops every
		// enclosing loop through the pos > 0 test.
		int code;
		while (pos > 0 && pos < xml.length()) {
			code = ((int)xml.charAt(pos)) - 4;
						
			//check if reached end of the element
			if (code == -4) {
				pos++;
				return pos;
			}
			
			if (code == -1) {
				pos++;
				code = (127 * ((int)xml.charAt(pos)));
				pos++;				
				code = code + ((int)xml.charAt(pos)) - 4;
			}
			
			//check if its a pcdata
			if (code == -2) {
				pos++;
				code = (((int)xml.charAt(pos)) - 4);
				
				//extended value code
				if (code == -1) {
					//Read two characters
					pos++;
					code = (127 * ((int)xml.charAt(pos)));
					pos++;				
					code = code + ((int)xml.charAt(pos)) - 4;					
				}
				XmlObj.addSection(parent, (String)pcdataList.elementAt(code), true);
				pos++;
			} else {							
				//it should be an xml tag
				if (code < 0) {				
					System.out.println("XML error: invalid xml structure:" + code);					
					return -1;
				}
				
				String tag;
				String cmdType = null;
				String lastValue = null;
				int L = 0;
				tag = (String)tagList.elementAt(code);
				
				// Same renaming as parseSubSection, so text and packed input yield the same tree
				// shapes.
				if (tag.startsWith("on_")) {
					cmdType = tag;
					tag = "hook";
				} else if (tag.equals("canvas")) {
					lastValue = tag;
					tag = "template";
				} else if (tag.equals("form")) {
					lastValue = tag;
					tag = "template";
				} else if (tag.length() > 2) {
					if (tag.startsWith("i_") ||
							tag.startsWith("g_")) {
						tag = tag.substring(2);
					}
				}
				
				XmlSection cs = XmlObj.addSection(parent, tag, 
									false);
				
				if (cmdType != null) {
					XmlObj.addParameter(cs, "name", cmdType);
				} else if (lastValue != null) {
					XmlObj.addParameter(cs, "type", lastValue);
				}
				pos++;
				// L is the position after the child's parameter list, where its own children
				// begin.
				L = recreateParameters(XmlObj, cs, xml, pos);
				pos = recreateDocument(XmlObj, cs, xml, L);
			}
		}		
		return pos;
	}		
	
	/**
	 * Folds a child section named sectionTag into parameters of parent, then deletes that section.
	 * For each element inside it whose first child is text, parent gets a parameter named after
	 * that element with the text as value; leaf elements and elements whose first child is not
	 * text are ignored. Example: item containing fields, which contains name holding 'Bob',
	 * becomes item with name='Bob' and no fields. When recursive is set, the same is done for
	 * every child of parent.
	 */
	public void optimiseParameters(XmlDocument doc, XmlSection parent,
								String sectionTag, boolean recursive) {
		
		if (parent == null || sectionTag == null || 
				sectionTag.length() == 0) {
			return;
		}
		
		XmlSection OptimiseSection = null;	
		Enumeration list;
		
		OptimiseSection = doc.findSection(parent, sectionTag, false);
		
		if (OptimiseSection != null) {
			list = doc.getChildren(OptimiseSection);
			while (list.hasMoreElements()) {
				XmlSection temp = doc.getNextSection(list);				
				String nextTag = temp.tag;
				if (!temp.isLeaf) {
					if (temp.children != null) {
						// Only the first child is examined; any further content of the element is
						// not used.
						temp = (XmlSection)temp.children.elementAt(0);
						if (!temp.isPCData) {
							continue;
						} else {
							String value = temp.tag;
							if (iso88591decoder != null && decodeParms) {
								value = iso88591decoder.decode(value);
							}
							doc.addParameter(parent, nextTag, value);							
						}
					} 
				}
				
			}
			//remove field element from document
			doc.deleteSection(parent, OptimiseSection);
		}
		
		if (recursive) {
			if (parent.children != null) {
				if (!parent.isLeaf) {
					list = doc.getChildren(parent);
					while (list.hasMoreElements()) {
						optimiseParameters(doc, doc.getNextSection(list),
								sectionTag, true);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces a section's tag name by its global code from tagCodes and, when recursive, does the
	 * same for its subtree. A section that already has a code, has no tag name, or whose name is
	 * not registered is left as it is, and its children are not visited.
	 */
	public void compile(XmlDocument XmlObj, XmlSection parent, boolean recursive) {
		if (parent.tagCode == -1 && parent.tag != null) {
			int tagCode = tagCodes.indexOf(parent.tag);
			if (tagCode < 0) {
				return;
			}
			// Clearing tag marks the section as compiled; getTagByBytecode recovers the name when
			// printing.
			parent.tag = null;
			parent.tagCode = tagCode;
			if (!recursive) {
				return;
			}			
			Enumeration list = XmlObj.getChildren(parent);
			while (list.hasMoreElements()) {
				XmlSection P = XmlObj.getNextSection(list);				
				compile(XmlObj, P, true);
			}
		}		
	}
	
	public String getTagByBytecode(int bytecode) {
		// Returns null for codes outside the registered range, including the -1 of an uncompiled
		// section.
		if (bytecode < 0 || bytecode >= tagCodes.size()) {
			return null;
		}
		return (String)tagCodes.elementAt(bytecode);
	}
	
	public int getModuleCode(String moduleId) {
		Integer m = (Integer)modules.get(moduleId);
		
		if (m != null) {
			return m.intValue();
		}
		return -1;
	}
	
	/**
	 * Returns the existing code for a known id; otherwise assigns the next sequential code,
	 * starting at 0, and adds an empty TagCodeMap at the same index so the code can index
	 * tagCodeMaps.
	 */
	public int registerModule(String moduleId) {
		
		Integer m = (Integer)modules.get(moduleId);
		
		if (m != null) {
			return m.intValue();
		}
		
		modules.put(moduleId, new Integer(lastKey));
		tagCodeMaps.addElement((new TagCodeMap()));
		lastKey++;
		return lastKey - 1;
	}
	
	/**
	 * Checks if module is already registered. 
	 * @param moduleId - unique identifier of the module
	 * @return true if registered, false otherwise
	 */
	public boolean isRegistered(String moduleId) {
		Integer m = (Integer)modules.get(moduleId);
		return (m != null);		
	}
	
	/**
	 * Rebuilds a module's map from scratch: each tag gets a global code (its index in tagCodes,
	 * appended when new), and the map entry at that code stores the tag's index in the tags array.
	 * Example: module A registers text, image, so entries 0 and 1 hold 0 and 1; module B then
	 * registers image, label, so B's entry 1 holds 0 and entry 2 holds 1. moduleCode must come
	 * from registerModule, and a tag repeated in tags keeps its last index.
	 */
	public void registerTags(int moduleCode, String[] tags) {
		
		if (tags == null) {
			return;
		}		
		TagCodeMap map = (TagCodeMap)tagCodeMaps.elementAt(moduleCode);
		
		int[] codeMap = map.map;
		
		for (int i = 0; i < MAX_TAGCODES; i++) {			
			codeMap[i] = -1;
		}
		
		String tag;
		int tagIndex, moduleIndex;
		for (int i = 0; i < tags.length; i++) {
			tag = tags[i];
			tagIndex = tagCodes.indexOf(tag);
			if (tagIndex < 0) {
				// The new tag's code is the current size, the index it is about to receive.
				moduleIndex = tagCodes.size();
				tagCodes.addElement(tag);
				codeMap[moduleIndex] = i;
			} else {
				codeMap[tagIndex] = i;
			}
		}
	}
	
	/**
	 * Returns the array held by the module's TagCodeMap, so the caller sees later registerTags
	 * changes and its own writes alter the map; null for an unknown code.
	 */
	public int[] getTagCodeMap(int moduleCode) {
		if (moduleCode < 0 || moduleCode >= tagCodeMaps.size()) {			
			return null;
		}
		try {
			TagCodeMap map = (TagCodeMap)tagCodeMaps.elementAt(moduleCode);
			return map.map;
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Renders a parameter value as text. Type 9 becomes '$(ref)'. Types from 10 up become
	 * '$(ref:NAME.value)', with NAME taken from Defaults.dynamicRefs at type - 10, so type 12 uses
	 * entry 2. Type 7 holds a Vector of parameters whose strings are joined, and any other type
	 * uses value.toString().
	 */
	public String parameterToString(XmlParam param) {
		
		if (param == null) {
			return null;
		}
		
		Vector dv = null;
		String s = null;					
		
		// Dynamic parameters start from 10
		if (param.type == 9) {
			s = "$(" + param.ref + ")";					
		} else if (param.type >= 10) {
			s = "$(" + param.ref + ":";
			s = s + Defaults.dynamicRefs[param.type - 10] + "." + 
							param.value.toString() + ")";
		} else if (param.type == 7) {						
			dv = (Vector)param.value;
			int l = dv.size();
			s = "";
			for (int i = 0; i < l; i++) {
				XmlParam p = (XmlParam)dv.elementAt(i);
				s = s + parameterToString(p);
			}
		} else {
			s = param.value.toString();
		}
		return s;
	}
	
	/**
	 * Builds only the opening tag of a section, with parameters in single quotes and ' />' for a
	 * leaf; keys beginning with '$(' are left out, and compiled sections get their name back from
	 * the tag code.
	 */
	public String sectionToString(XmlDocument XmlObj, XmlSection parent) {
		StringBuffer val = new StringBuffer("<");
		
		if (parent.tag == null) {
			val.append(getTagByBytecode(parent.tagCode));
		} else {
			val.append(parent.tag);
		}
		
		Enumeration list = XmlObj.getParameters(parent);
		while (list.hasMoreElements()) {
			String key = XmlObj.getNextParameter(list);
			if (key.startsWith("$(")) {
				continue;
			}
			Object value = XmlObj.getValue(parent, null, key);
			String vstr = parameterToString((XmlParam)value);
			val.append(" ");
			val.append(key);
			val.append("='");
			val.append(vstr);
			val.append("'");
		}
		
		if (parent.isLeaf) {
			val.append(" />");
		} else {
			val.append(">");
		}
		return val.toString();
	}
	
	/**
	 * Renders the children of parent, not parent itself, as indented markup: text on its own line,
	 * leaves as '<tag ... />', and elements with their children indented four more spaces before
	 * the closing tag. Returns null if either argument is null; a null padding starts with no
	 * indent.
	 */
	public String xmlToString(XmlDocument XmlObj, 
			XmlSection parent, String padding) {
		
		if (XmlObj == null || parent == null) {
			return null;
		}
		
		if (padding == null) {
			padding = "";
		}
		StringBuffer val = new StringBuffer();
		Enumeration list = XmlObj.getChildren(parent);
		while (list.hasMoreElements()) {
			XmlSection temp = XmlObj.getNextSection(list);
			String vstr;
			Object value;
			
			if (temp.isPCData) {
				val.append(padding);
				
				if (temp.tag == null) {
					val.append(getTagByBytecode(temp.tagCode));
				} else {
					val.append(temp.tag);
				}
				val.append("\n");
				continue;
			}						
			val.append(padding);
			val.append("<");
			if (temp.tag == null) {
				val.append(getTagByBytecode(temp.tagCode));
			} else {
				val.append(temp.tag);
			}						
			
			Enumeration paramlist = XmlObj.getParameters(temp);
			while (paramlist.hasMoreElements()) {
				String key = XmlObj.getNextParameter(paramlist);
				if (key.startsWith("$(")) {
					continue;
				}
				value = XmlObj.getValue(temp, null, key);
				vstr = parameterToString((XmlParam)value);
				val.append(" ");
				val.append(key);
				val.append("='");
				val.append(vstr);
				val.append("'");
			}			
			if (temp.isLeaf) {
				val.append(" />\n");
			} else {			
				val.append(">\n");
				val.append(xmlToString(XmlObj, temp, padding + "    "));
				val.append(padding);
				val.append("</");		
				if (temp.tag == null) {
					val.append(getTagByBytecode(temp.tagCode));
				} else {
					val.append(temp.tag);
				}
				val.append(">\n");
			}
		}
		return val.toString();
	}
	
	/**
	 * Flags are read during parsing and optimiseParameters, so they affect only calls made after
	 * this one.
	 */
	public void setIso88591decoding(boolean decodeAll, boolean decodePCData, 
										boolean decodeParms) {
		this.decodeAll = decodeAll;
		this.decodePCData = decodePCData;
		this.decodeParms = decodeParms;
	}
}
