/*
 * Turns start-tag, end-tag and text callbacks into a flat Vector of TagEntry records, each keyed
 * by its tag's index in ELEMENT_NAMES. validateEntry, validateIndex and validateName share lastTag
 * and pendingTag, so text is classified by the latest tag and by an enclosing section tag. Some
 * start tags create a delegate writer, and tag 17 then forwards callbacks to it until tag 17
 * closes, when the delegate's entries are appended to results. getResults puts the top-level
 * entries in slot 0, ahead of those.
 */
package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.util.SensorUtils;

import java.util.Hashtable;
import java.util.Vector;

public final class XmlHtmlParser extends DurianXmlWriter {
	private int lastTag;
	private int currentTag;
	private int pendingTag;
	private boolean delegating;
	private DurianXmlWriter delegate;
	private Vector results;

	String styleValue;
	String titleValue;

	public XmlHtmlParser(Vector aElements) {
		this.files = aElements;
		lastTag = -1;
		currentTag = -1;
		pendingTag = -1;
		delegating = false;
		results = new Vector();
		// Slot 0 is reserved for the top-level entries, which getResults fills in.
		results.addElement(null);
		if (aElements == null) {
			files = new Vector();
		}
	}

	/**
	 * Lowercases the tag name, then records an entry, sets pendingTag or creates a delegate,
	 * depending on the tag's index; unknown names give -1 and fall to the default case.
	 */
	public final boolean validateEntry(String aHtml, Hashtable aAttributes,
			int aSubIndex) throws XmlParseException {
		String tagKey = aHtml.toLowerCase();
		if (delegating) {
			return delegate.validateEntry(tagKey, aAttributes, aSubIndex);
		}
		// tag codes are indices into elementNames
		currentTag = indexOfIgnoreCase(tagKey, ELEMENT_NAMES);
		String value;
		switch (currentTag) {
		case 0:
			// Tags 0 and 2 are accepted only as the first tag seen; otherwise parsing fails.
			if (lastTag != -1) {
				throw new XmlParseException("XML ERROR IN HTML", -1, -1);
			}
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 1:
			// Creating a delegate does not start forwarding; that waits for tag 17.
			delegate = new FolioCodec(null, null);
			break;
		case 2:
			if (lastTag != -1) {
				throw new XmlParseException("XML ERROR IN HTML", -1, -1);
			}
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 3:
		case 4:
		case 5:
		case 18:
			pendingTag = currentTag;
			break;
		case 16:
			delegate = new MessageXmlHandler(null, 'I');
			break;
		case 17:
			// Start forwarding elements to the delegate
			delegating = true;
			break;
		case 19:
			value = (String) aAttributes.get("size");
			// attributes are always saved as String Vectors
			// font size is saved at vector items index 0
			Vector attributes = new Vector(2);
			attributes.addElement(value);
			files.addElement(new TagEntry(currentTag, null, attributes));
			break;
		case 20:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 21:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 22:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 23:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 25:
			delegate = new DiaryXmlHandler(null, null, null, null, null, false);
			break;
		case 26:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 27:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 30:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 31:
			// Captures the style and title text saved earlier by validateName, so those tags must
			// come before this one.
			delegate = new DiaryXmlHandler(null, null, SensorUtils
					.getCurrentTimestamp(), styleValue, titleValue, true);
			break;
		case 32:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 33:
			files.addElement(new TagEntry(currentTag, null, null));
			break;
		case 34:
			delegate = new DiaryXmlHandler(null, null, null, null, null, false);
			break;
		default:
		}
		lastTag = currentTag;
		return true;
	}

	/**
	 * While delegating, the delegate sees the end tag first; if it returns true, that result is
	 * returned and lastTag is left unchanged. A delegate exception is printed and ignored, and the
	 * tag is then handled locally.
	 */
	public final boolean validateIndex(String aName, int aSubIndex)
			throws XmlParseException {
		String tagKey = aName.toLowerCase();
		if (delegating) {
			// let the delegate handle the end tag first
			boolean status;
			try {
				if ((status = delegate.validateIndex(tagKey, aSubIndex))) {
					return status;
				}
			} catch (XmlParseException e) {
				e.printStackTrace();
			}

		}
		lastTag = indexOfIgnoreCase(tagKey, ELEMENT_NAMES);
		switch (lastTag) {
		case 3:
		case 4:
		case 5:
		case 18:
			pendingTag = -1;
			break;
		case 17: {
			delegating = false;
			delegate.reset();
			// Each closed tag-17 block adds one entry vector to results, in closing order.
			results.addElement(delegate.files);
			delegate = null;
			break;
		}
		default:
			break;
		}
		// Returns false while a delegate is still active.
		return !delegating;
	}

	public final boolean validateName(String aCharacters)
			throws XmlParseException {
		String data;
		if (delegating) {
			// Text for the delegate is cut to 600 characters, and it is still processed locally
			// below.
			if (aCharacters != null && aCharacters.length() > 600) {
				aCharacters = aCharacters.substring(0, 600);
			}
			delegate.validateName(aCharacters);
		}
		if (aCharacters == null || (data = aCharacters.trim()).length() <= 0) {
			return true; // ignore empty characters
		}
		if (lastTag == 14) {
			files.addElement(new TagEntry(14, data, null));
		} else if (pendingTag == 18
				&& lastTag == 19) {
			// save text inside font element
			TagEntry tagEntry = (TagEntry) files.elementAt(files.size() - 1);
			tagEntry.items.addElement(data);
		} else if (pendingTag == 5) {
			switch (lastTag) {
			case 8:
				this.titleValue = data;
				files.addElement(new TagEntry(8, data, null));
				break;
			case 9:
				this.styleValue = data; // save style value
				files.addElement(new TagEntry(9, data, null));
				break;
			case 10:
				files.addElement(new TagEntry(10, data, null));
				break;
			default: // do not save other values.
				break;
			}
		} else if (lastTag == 28) {
			files.addElement(new TagEntry(28, data, null));
		}
		return true;
	}

	/**
	 * Returns the top-level entries at index 0, followed by one vector for each closed tag-17
	 * block.
	 */
	public final Vector getResults() {
		results.setElementAt(files, 0);
		return results;
	}

	public final void reset() throws XmlParseException {
	}

	/**
	 * Returns the first matching index as a byte, or -1 when no name matches.
	 */
	public static byte indexOfIgnoreCase(String aValue,
			String[] aTarget) {
		for (int i = 0; i < aTarget.length; i++) {
			if (aTarget[i].equalsIgnoreCase(aValue)) {
				return (byte) i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first entry whose code equals type; a null vector gives -1.
	 */
	public static int indexOfElementType(Vector elements, byte type) {
		if (elements == null) {
			return -1;
		}
		TagEntry te;
		int len = elements.size();
		for (int i = 0; i < len; i++) {
			te = (TagEntry) elements.elementAt(i);
			if (te.code == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds up the size values of the code-19 entries; a value that does not parse, including a
	 * missing one, is skipped. For example, the sizes "2", "x" and "3" give 5.
	 */
	public static int sumSizeValues(Vector elements) {
		int size = elements.size();
		TagEntry entry;
		int textSize = 0;
		for (int i = 0; i < size; i++) {
			entry = (TagEntry) elements.elementAt(i);
			if (entry.code == 19) {
				String font = (String) entry.items.elementAt(0);
				try {
					textSize += Integer.parseInt(font);
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
		return textSize;
	}
}
