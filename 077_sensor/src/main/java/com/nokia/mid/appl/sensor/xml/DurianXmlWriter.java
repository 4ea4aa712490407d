/*
 * Builds the text of Durian protocol messages by appending tags to a StringBuffer the caller
 * supplies, with each tag name chosen by its index into one of three static name tables.
 * appendHeader writes the protocol, receiver and sender info blocks, and the three wrapper methods
 * at the end enclose that header in a message element. appendFileList adds an image list whose
 * sizes are read from the file system, while appendFields and the appendTypedTag methods emit
 * XHTML head and meta markup. Most lines end with a carriage return, and values are passed through
 * escapeXml only where a method calls it.
 */
package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.SensorUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * DurianXmlWriter
 * Builds the Durian protocol XML and XHTML fragments.
 */
public class DurianXmlWriter {

    public Vector files;
    /**
     * Ends with a carriage return, the same line separator the append methods use.
     */
    public static String DOCTYPE_DECLARATION = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" + "\r";
    /**
     * Indexed by the tag argument of the appendTypedTag methods; for example, 1 gives head and 2
     * gives meta, which is what appendFields relies on.
     */
    public final static String HTML_TAG_NAMES[] = {
        "html"
        , "head"
        , "meta"
        , "body"
        , "center"
        , "table"
        , "tr"
        , "b"
        , "p"
        , "img"
        , "hr"
        , "td"
        , "text"
        , "font"
        , "br"
    };
    /**
     * Indexed by the bytes in the fieldsIndex array of appendFields, so reordering entries changes
     * the meta names written. creation_time at 4 and creation-time at 15 are separate entries.
     */
    public final static String FIELD_NAMES[] = {
        "durian-name"
        , "durian-id"
        , "bt-mac-address"
        , "bt-antwerp-address"
        , "creation_time"
        , "match-code"
        , "frame"
        , "download_count"
        , "group_code"
        , "update_time"
        , "receiving-time"
        , "new-item"
        , "anonymous"
        , "total_diary_count"
        , "read-status"
        , "creation-time"
    };
    /**
     * Positions are the tag numbers passed to appendStartOrEndTag and appendElement; for example,
     * 3 is durian-protocol-info and 18 is durian-images. Inserting or removing an entry shifts
     * every later tag a caller writes.
     */
    public final static String ELEMENT_NAMES[] = {
        "durian-pages-xhtml"
        , "durian-pages"
        , "durian-message-xhtml"
        , "durian-protocol-info"
        , "durian-receiver-info"
        , "durian-sender-info"
        , "version"
        , "time"
        , "durian-name"
        , "durian-id"
        , "bt-mac-address"
        , "antwerp-bt-mac-address"
        , "durian-peer-id"
        , "antwerp-peer-id"
        , "unbuddy"
        , "platform"
        , "durian-message"
        , "xhtml"
        , "durian-images"
        , "image"
        , "durian-nak"
        , "durian-binary-data-ack"
        , "durian-xhtml-received"
        , "durian-pages-download"
        , "error-code"
        , "durian-recent-diary"
        , "durian-become-buddy"
        , "durian-pages-become-buddy-resp"
        , "status"
        , "pages-required"
        , "durian-diary-entry-xhtml"
        , "durian-diary-entry"
        , "durian-full-diary-xhtml"
        , "durian-full-diary"
        , "full-diary"
        , "accepted"
        , "rejected"
        , "my-pages"
        , "recent-diary"
        , "shared-folder"
        , "update-time"
        , "block-list"
    };

    public boolean validateName(String str) throws XmlParseException {
        return true;
    }

    public boolean validateIndex(String indexString, int max) throws XmlParseException {
        return true;
    }
    
    public boolean validateEntry(String content, Hashtable pairs, int max) throws XmlParseException {
        return true;
    }
    
    public void reset() throws XmlParseException {
    }
    
    /**
     * Linear search for the first entry equal to string ignoring case, returning its position or
     * -1 when none matches; a null string matches nothing. The byte return type only fits tables
     * of up to 127 entries.
     */
    public static byte indexOfIgnoreCase(final String string, final String[] in) {
        for (byte i = 0; i < in.length; i++) {
            if (in[i].equalsIgnoreCase(string)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A key that is absent from the table, or maps to null, fails with a content missing error and
     * no position information (-1, -1); a non-String value would fail the cast instead.
     */
    public static String getRequired(final Hashtable source, final String key) throws XmlParseException {
        String ret = (String) source.get(key);
        if (ret == null) {
            throw new XmlParseException("content missing", -1, -1);
        }
        return ret;
    }

    /**
     * Same as appendFields with the head wrapper on and no record count prefix.
     */
    protected static void appendElements(StringBuffer buf, byte fieldsIndex[], String fieldsValues[]) {
        appendFields(buf, fieldsIndex, fieldsValues, false, -1);
    }

    /**
     * When both arrays are non-null, writes one meta tag per index, using fieldsValues[i] as its
     * content, so fieldsValues must be at least as long as fieldsIndex. If either array is null,
     * nothing is written. If a value is null, that tag gets no content attribute.
     */
    protected static void appendFields(StringBuffer buf, byte fieldsIndex[], String fieldsValues[], boolean not_element, int recordCount) {
        if (fieldsIndex != null && fieldsValues != null) {
            int len = fieldsIndex.length;
            if (not_element == false) {
                // Tag 1 with type 1 writes the opening head tag and a carriage return.
                appendTypedTag(buf, 1, (byte) 1);
            }
            for (int i = 0; i < len; i++) {
                String nameFiledValue = null;
                // with a record count, the field name is prefixed by it
                if (not_element == true) {
                    if (recordCount > -1) {
                        // For example, recordCount 3 and index 0 give the name 3-durian-name.
                        nameFiledValue = recordCount + "-" + FIELD_NAMES[fieldsIndex[i]];
                    } else {
                        nameFiledValue = FIELD_NAMES[fieldsIndex[i]];
                    }
                } else {
                    // Normal case
                    nameFiledValue = FIELD_NAMES[fieldsIndex[i]];
                }
                String value = nameFiledValue;
                // Tag 2 with type 6 writes a self-closing meta tag followed by a carriage return
                // and tab. Both attribute values are escaped inside appendTypedTagWithAttributes.
                appendTypedTagWithAttributes(buf, 2, (byte) 6, "name", value, "content", fieldsValues[i]);
            }

            if (not_element == false) {
                // Type 4 writes the closing head tag.
                appendTypedTag(buf, 1, (byte) 4);
            }
        }
    }

    /**
     * Writes three blocks in a fixed order: protocol version and current time, then the receiver,
     * then the sender. The receiver's id and MAC fields both carry the escaped id, and the
     * sender's peer id is built from the address and name.
     */
    public static void appendHeader(StringBuffer ret, String bdAddress, String name, String id) {

        // durian-protocol-info
        appendStartOrEndTag(ret, 3, false, true);
        {
            appendElement(ret, 6, null, "1.0");
            appendElement(ret, 7, null, SensorUtils.getCurrentTimestamp());
        }
        appendStartOrEndTag(ret, 3, true, true);

        // durian-receiver-info
        appendStartOrEndTag(ret, 4, false, true);
        {
            appendElement(ret, 8, null, "");
            appendElement(ret, 9, null, escapeXml(id));
            appendElement(ret, 10, null, escapeXml(id));
            appendElement(ret, 11, null, "");
        }
        appendStartOrEndTag(ret, 4, true, true);

        // durian-sender-info
        appendStartOrEndTag(ret, 5, false, true);
        {
            appendElement(ret, 8, null, escapeXml(name));
            appendElement(ret, 9, null, escapeXml(bdAddress));
            appendElement(ret, 10, " source=\"1\"", escapeXml(bdAddress));
            appendElement(ret, 11, " source=\"1\" lonely=\"0\"", "-");
            appendElement(ret, 12, null, escapeXml(SensorUtils.buildPid(bdAddress, name)));
            appendElement(ret, 13, null, "");
            // unbuddy is 0 when the receiver id is a buddy and 1 otherwise.
            appendElement(ret, 14, null, CollectionXmlHandler.isBuddy(id) ? "0" : "1");
            // The platform value is appended without escaping.
            appendElement(ret, 15, null, com.nokia.mid.appl.sensor.SensorSettings.platform);
        }
        appendStartOrEndTag(ret, 5, true, true);
    }

    /**
     * Writes a durian-images list. When encrypted is true, the images are split into my-pages and
     * recent-diary sections, followed by an empty shared-folder, and an empty block-list is added
     * after the list is closed. An IOException from opening a file stops the method and leaves the
     * buffer partly written.
     */
    public static void appendFileList(StringBuffer ret, Vector list, String root, boolean encrypted) throws IOException {
        appendStartOrEndTag(ret, 18, false, true);
        if (encrypted == true) {
            appendStartOrEndTag(ret, 37, false, true);
        }
        // true while the my-pages section is still open
        boolean zeroSizeFound = true;
        for (int i = 0, size = list.size(); i < size; i++) {
            MenuItem mi = (MenuItem) list.elementAt(i);
            String[] names = mi.getOptions();
            // Items without options fall back to their text as a single name, and items with
            // neither are skipped entirely.
            if (names == null) {
                String name = mi.getText();
                if (name == null) {
                    continue;
                }
                names = new String[] {
                    name
                };
            }
            
            // close my-pages and open recent-diary at the first item of type 3
            if (encrypted == true && mi.type == 3 && zeroSizeFound == true) {
                zeroSizeFound = false;
                appendStartOrEndTag(ret, 37, true, true);
                appendStartOrEndTag(ret, 38, false, true);
            }
            
            // handle regular files
            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                FileConnection fc;
                long size1 = 0;
                // root is joined directly to the name, so it must already end with a separator.
                // The connection is closed in the finally block even if fileSize throws.
                fc = (FileConnection) Connector.open(root + name);
                try {
                    size1 = fc.fileSize();
                } finally {
                    fc.close();
                }
                // For example, a 1200-byte file named a.jpg becomes an image element with
                // size="1200" and the text a.jpg.
                appendElement(ret, 19, " size=\"" + size1 + "\"", escapeXml(name));
            }
        }
        if (encrypted == true) {
            // If no type 3 item was seen, my-pages is still open, so it is closed and an empty
            // recent-diary is opened; this way the encrypted layout always has both sections.
            if (zeroSizeFound == true) {
                appendStartOrEndTag(ret, 37, true, true);
                appendStartOrEndTag(ret, 38, false, true);
            }
            appendStartOrEndTag(ret, 38, true, true);
            appendStartOrEndTag(ret, 39, false, true);
            appendStartOrEndTag(ret, 39, true, true);
        }
        appendStartOrEndTag(ret, 18, true, true);
        if (encrypted == true) {
            appendStartOrEndTag(ret, 41, false, true);
            appendStartOrEndTag(ret, 41, true, true);
        }
    }

    /**
     * Writes a bare start or end tag with no attributes, adding a carriage return only when
     * newLine is true.
     */
    public static void appendStartOrEndTag(StringBuffer ret, int tagIndex, boolean closing, boolean newLine) {
        if (closing == true) {
            ret.append("</");
        } else {
            ret.append("<");
        }
        ret.append(ELEMENT_NAMES[tagIndex]);
        ret.append(">");
        if (newLine == true) {
            ret.append("\r");
        }
    }

    /**
     * attribs is inserted as-is right after the tag name, so it must start with a space, as the
     * header's source attributes do. value is not escaped here.
     */
    static void appendElement(StringBuffer ret, int tag, String attribs, String value) {
        ret.append("<").append(ELEMENT_NAMES[tag]);
        if (attribs != null) {
            ret.append(attribs);
        }
        ret.append(">");
        ret.append(value);
        ret.append("</").append(ELEMENT_NAMES[tag]).append(">");
        ret.append("\r");
    }

    static void appendTypedTag(StringBuffer ret, int tag, byte type) {
        appendTypedTagWithAttributes(ret, tag, type, null, null, null, null);
    }

    static void appendTypedTagWithAttribute(StringBuffer ret, int tag, byte type, String attribute, String value) {
        appendTypedTagWithAttributes(ret, tag, type, attribute, value, null, null);
    }

    /**
     * Despite its name, the attribute parameter is the HTML_TAG_NAMES index. The type code selects
     * the rest: 0, 1, 2 and 6 open the tag, and all others close it. Type 6 self-closes, types 1
     * and 4 add a carriage return, types 2, 5 and 6 add a carriage return and tab, and the rest
     * add nothing. Each attribute is written only when both its name and value are non-null.
     */
    static void appendTypedTagWithAttributes(StringBuffer ret, int attribute, byte type, String attribute1, String value1, String attribute2, String value2) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 6:
				ret.append("<");
                break;
                
            default:
				ret.append("</");
                break;
        }
        ret.append(HTML_TAG_NAMES[attribute]);
        if (attribute1 != null && value1 != null) {
            ret.append(" ").append(attribute1).append("=\"").append(escapeXml(value1)).append("\"");
        }
        if (attribute2 != null && value2 != null) {
            ret.append(" ").append(attribute2).append("=\"").append(escapeXml(value2)).append("\"");
        }

        // type 6 is a self-closing tag
        if (type == 6) {
			ret.append(" />");
        } else {
            ret.append(">");
        }

        switch (type) {
            case 1:
            case 4:
				ret.append("\r");
                break;
                
            case 2:
            case 5:
            case 6:
                ret.append("\r\t");
                break;
        }
    }
    
    /**
     * Replaces the five XML-special characters with entities, so a<b becomes a&lt;b; null is
     * returned unchanged.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c); break;
            }
        }
        return b.toString();
    }

    public static void appendWrappedHeader(StringBuffer ret, String bdAddress, String name, String id, String addNoSendBlock) {
        // Wraps the header in durian-xhtml-received.
        appendStartOrEndTag(ret, 22, false, true);
        appendHeader(ret, bdAddress, name, id);
        appendStartOrEndTag(ret, 22, true, true);
    }
    
    /**
     * Sends a durian-nak containing the header and an error-code element whose text is the literal
     * ERROR CODE, placed on the line after the opening tag.
     */
    public static void appendErrorReport(StringBuffer ret, String bdAddress, String name, String id, String addNoSendBlock) {
        appendStartOrEndTag(ret, 20, false, true);
        appendHeader(ret, bdAddress, name, id);
        appendStartOrEndTag(ret, 24, false, true);
        ret.append("ERROR CODE");
        appendStartOrEndTag(ret, 24, true, true);
        appendStartOrEndTag(ret, 20, true, true);
    }
    
    public static void appendWrappedBlock(StringBuffer ret, String bdAddress, String name, String id, String addNoSendBlock) {
        // Wraps the header in durian-binary-data-ack.
        appendStartOrEndTag(ret, 21, false, true);
        appendHeader(ret, bdAddress, name, id);
        appendStartOrEndTag(ret, 21, true, true);        
    }

}
