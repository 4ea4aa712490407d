/*
 * Reads and writes the XML stored in a message folder's message.txt. As a handler for XmlParser,
 * it turns start tags, text and end tags into MenuItem entries appended to a shared Vector. When
 * the parser finishes, reset inserts one header item at the front. The static writers produce the
 * same tags from such a Vector, so a body written by saveMessage can be read back by loadMessage.
 * The getters and findItem then read values out of the resulting list.
 */
package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.customui.ItemDataSource;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.util.SensorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class MessageXmlHandler extends DurianXmlWriter {

    /**
     * Text of the sender-name element, with the leading prefix removed; becomes the second option
     * of the header item built in reset.
     */
    private String senderName;

    /**
     * The src of the sender-image img tag; becomes the first option of the header item.
     */
    private String senderImage;

    /**
     * True between the start and end of tag key 7; each text item records the value it had when
     * that text was read.
     */
    private boolean inMessage;

    /**
     * Content of the meta tag whose name matches FIELD_NAMES index 15; stored as the header's
     * third option, which getSenderTime returns.
     */
    private String metaContent;

    /**
     * Set by the latest img tag or tag key 8 that carries a known id. End tags do not clear it, so
     * text that follows an end tag is still classed by the last such tag.
     */
    private byte currentTagType;

    /**
     * Written before the sender name when saving; on reading, its length only decides whether the
     * name is cut.
     */
    public static String senderPrefix = "From: ";

    private byte lastTagKey;

    private byte tagKey;

    /**
     * Items are appended to setItems, or to a new Vector when it is null. A patch type of 'I'
     * gives message type 2, and any other value gives 1.
     */
    public MessageXmlHandler(Vector setItems, char patchType) {
        files = setItems;
        lastTagKey = -1;
        tagKey = -1;
        if (files == null) {
            files = new Vector();
        }
        inMessage = false;
        messageType = (patchType == 'I') ? 2 : 1;
    }

    /**
     * Called by XmlParser for each start tag. The tag's index in HTML_TAG_NAMES selects the case,
     * and any name not in that table aborts the parse. The branches that read an id need that
     * attribute to be present.
     */
    public final boolean validateEntry(String tag, Hashtable attrib, int depth) throws XmlParseException {
        tagKey = indexOfIgnoreCase(tag, HTML_TAG_NAMES);
        if (tagKey >= 0) {
            switch (tagKey) {
            case 2: // meta
                String id;
                String metaKey;
                byte keyIndex;
                // The name attribute is lowercased and looked up in FIELD_NAMES. A known key must
                // carry content, but only index 15 keeps it; an unknown key throws.
                id = (String) attrib.get("name");
                metaKey = id.toLowerCase();
                keyIndex = indexOfIgnoreCase(metaKey, FIELD_NAMES);
                if (keyIndex > -1) {
                    String fieldValue;
                    fieldValue = getRequired(attrib, "content");
                    if (keyIndex == 15) {
                        metaContent = fieldValue;
                    }
                } else {
                    throw new XmlParseException("MessageHandler error:meta key not found:" + metaKey, -1, -1);
                }
                break;
            case 9: // img
                id = (String) attrib.get("id");
                String src = (String) attrib.get("src");
                // The sender-image id sets the header image. Either of the two other image ids
                // adds an image item whose text is the src.
                if (id.equalsIgnoreCase(tagNames[1])) {
                    currentTagType = 1;
                    senderImage = src;
                } else if ((id.equalsIgnoreCase(tagNames[2])) || id.equalsIgnoreCase(tagNames[4])) {
                    currentTagType = 2;
                    files.addElement(new MenuItem(10, currentTagType, src, null, 0));
                } else {
                    throw new XmlParseException("MessageHandler error:UNKNOWN ID IN IMG TAG", -1, -1);
                }
                break;
            case 7:
                inMessage = true;
                break;
            case 8:
                id = (String) attrib.get("id");
                // The sender-name id and the two text ids only set currentTagType, so the text
                // that follows is routed by validateName.
                if (id.equalsIgnoreCase(tagNames[0])) {
                    currentTagType = 0;
                } else {
                    if (id.equalsIgnoreCase(tagNames[3])) {
                        currentTagType = 3;
                    } else if (id.equalsIgnoreCase(tagNames[5])) {
                        currentTagType = 3;
                    }
                }
                break;
            default:
                break;
            }
        } else {
            throw new XmlParseException("MessageHandler error:UNKNOWN TAG KEY:" + tag, -1, -1);
        }
        lastTagKey = tagKey;
        return true;
    }

    /**
     * Called for each end tag. Closing tag key 7 ends the message region.
     */
    public final boolean validateIndex(String tag, int depth) throws XmlParseException {
        lastTagKey = indexOfIgnoreCase(tag, HTML_TAG_NAMES);
        if (lastTagKey >= 0) {
            if (lastTagKey == 7) {
                inMessage = false;
            }
        } else {
            throw new XmlParseException("UNKNOWN TAG KEY:" + tag, -1, -1);
        }
        return true;
    }

    /**
     * XmlParser calls this once, after the root element closes.
     */
    public final void reset() throws XmlParseException {
        // sender image, sender name and meta content go first into the list
        Vector uncommitted = new Vector();
        uncommitted.addElement(senderImage);
        uncommitted.addElement(senderName);
        uncommitted.addElement(metaContent);
        // Inserting at index 0 puts the header before every item collected during parsing. Its
        // options hold image, name, then meta content, matching what the getters read.
        files.insertElementAt(new MenuItem(messageType, 4, -1, uncommitted, 0), 0);
    }

    /**
     * Called for each run of text. Blank text is dropped, and any exception is swallowed, so a bad
     * item never stops the parse.
     */
    public final boolean validateName(String content) throws XmlParseException {
        try {
            if (content != null) {
                content = content.trim();
                if (content.length() > 0) {
                    if (currentTagType == 0) {
                        if (content.length() > senderPrefix.length()) {
                            // This drops the first six characters, whatever they are. For example,
                            // "From: Home" (10 characters, more than 6) becomes "Home", while a
                            // text of exactly six characters is kept whole.
                            content = content.substring(6, content.length());
                        }
                        senderName = content;
                    } else if ((currentTagType == 3)
                            || (currentTagType == 5)) {
                        // Text items take the current inMessage flag.
                        files.addElement(new MenuItem(20, currentTagType, content, null, inMessage, false, -1, 0));
                    }
                }
            }
        } catch (Exception e) { // ignored
        }
        return true;
    }

    /**
     * Writes the DOCTYPE, the outer element, a header and a table holding each active item. It is
     * shared by writeDocument and saveMessage.
     */
    private static void writeMessageBody(StringBuffer xml, Vector notCommitedItems, String senderName, String senderImage, String time, String number) {
        xml.append(DOCTYPE_DECLARATION);
        appendTypedTag(xml, 0, (byte) 1);
        String[] headerValues;
        String cliNumber;
        int last;
        // With a sender image, the header carries name and image and ends in "0". Without one, it
        // carries time and number and ends in "1".
        if (senderImage != null) {
            headerValues = new String[7];
            headerValues[0] = senderName;
            headerValues[1] = senderImage;
            headerValues[2] = senderImage;
            headerValues[3] = "-";
            headerValues[4] = SensorUtils.getCurrentTimestamp();
            headerValues[5] = "0";
            last = headerValues.length - 1;
            cliNumber = "0";
        } else {
            headerValues = new String[7];
            headerValues[0] = time;
            headerValues[1] = number;
            headerValues[2] = number;
            headerValues[3] = number;
            headerValues[4] = SensorUtils.getCurrentTimestamp();
            headerValues[5] = "0";
            last = headerValues.length - 1;
            cliNumber = "1";
        }
        headerValues[last] = cliNumber;
        // headerValues and tagCodes both have seven entries.
        appendElements(xml, tagCodes, headerValues);
        // Table
        appendTypedTag(xml, 3, (byte) 2);
        int size = notCommitedItems.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) notCommitedItems.elementAt(i);
            if (item.active) {
                switch (item.level) {
                // Level 3 is escaped text, level 2 an image, and level 4 the sender block
                // (prefixed name plus image from the options). Other levels are skipped.
                case 3:
                    appendTypedTagWithAttribute(xml, 8, (byte) 0, "id", tagNames[3]);
                    String iText = item.text;
                    xml.append(SensorUtils.escapeXmlChars(new StringBuffer(iText), 0, iText.length()).toString());
                    appendTypedTag(xml, 8, (byte) 4);
                    break;
                case 2:
                    appendTypedTagWithAttributes(xml, 9, (byte) 6, "id", tagNames[2], "src", item.text);
                    break;

                case 4:
                    // Sender prefix
                    appendTypedTagWithAttribute(xml, 8, (byte) 0, "id", tagNames[0]);

                    appendTypedTag(xml, 7, (byte) 0);
                    xml.append(MessageXmlHandler.senderPrefix);
                    xml.append(SensorUtils.escapeXmlString((String) item.options.elementAt(1)));
                    appendTypedTag(xml, 7, (byte) 3);
                    appendTypedTag(xml, 8, (byte) 5);

                    // Image
                    appendTypedTagWithAttributes(xml, 9, (byte) 6, "id", tagNames[1], "src", (String) item.options.elementAt(0));
                    break;
                default:
                    break;
                }
            }
        }
        // Closes the table, then the outer element opened at the start.
        appendTypedTag(xml, 3, (byte) 4);
        appendTypedTag(xml, 0, (byte) 4);
    }

    public static void writeDocument(StringBuffer xml, String senderImage, String senderName, String number, String time, Vector inMemItems, String title)
            throws IOException {
        // Tag 2 wraps the whole document, and tags 16 and 17 bracket the body. Each code is
        // written once with false and once with true.
        appendStartOrEndTag(xml, 2, false, true);
        appendHeader(xml, senderImage, senderName, number);
        appendStartOrEndTag(xml, 16, false, true);
        appendStartOrEndTag(xml, 17, false, true);
        //
        // Add the message body. The middle part.
        //
        writeMessageBody(xml, inMemItems, senderName, senderImage, time, number);
        appendStartOrEndTag(xml, 17, true, true);
        appendStartOrEndTag(xml, 16, true, true);
        appendFileList(xml, inMemItems, title, false);
        appendStartOrEndTag(xml, 2, true, true);
    }

    /**
     * Writes the message body to message.txt in the given directory.
     */
    public synchronized static void saveMessage(String writeDir, String sName, String senderImage, String time, String num, Vector neccessaryItems)
            throws IOException {
        // Only the body is saved, with no header or file list; this is the form loadMessage hands
        // to the parser.
        StringBuffer xml = new StringBuffer();
        writeMessageBody(xml, neccessaryItems, sName, senderImage, time, num);
        FileUtils.writeStringFile(writeDir, false, "message.txt", xml);
    }

    public static void loadMessage(MenuItem message, Vector loaderItems) throws IOException, XmlParseException {
        StringBuffer input = null;
        try {
            // A missing file gives null input; nothing is parsed and loaderItems is left
            // unchanged.
            String folder = MessageListDocHandler.getBoxDirectory((ItemDataSource) message);
            input = FileUtils.readStringFile(folder, "message.txt", null);
            if (input != null) {
                char patchType = MessageListDocHandler.getDirectionFromNumber(message);
                // The parser keeps its handler in a static field, so it must be set just before
                // parse.
                XmlParser.setHandler(new MessageXmlHandler(loaderItems, patchType));
                XmlParser.parse(input);
            }
        } finally {
            // Clears the static handler even when parsing throws.
            XmlParser.reset();
        }
    }

    /**
     * Ids written by writeMessageBody and matched by validateEntry; both sides must use the same
     * strings for a saved message to parse back.
     */
    static final String[] tagNames = new String[] {
        "0_sender_name", "0_sender_image", "0_image_1", "0_text_0", "0_image_0", "0_text_1"
    };

    static byte[] tagCodes = new byte[] { 0, 1, 2, 3, 15, 12, 11 };

    int messageType;

    /**
     * Creates the directory when it is missing or not a directory. It then copies a default image
     * there, scaled to 48 by 36, and appends a header item and a default body text item.
     */
    public static Vector addDefaultEntries(Vector contentList, String directory, String senderName, String number) {
        FileConnection fileConn = null;
        InputStream inStream = null;
        // Prefixing "s" to a generated name gives the image file name, which is also stored as the
        // header's first option.
        String imageFile = "s" + SensorUtils.generateUniqueFileName(null);
        try {
            fileConn = (FileConnection) Connector.open(directory);
            if (!fileConn.exists() || !fileConn.isDirectory()) {
                fileConn.mkdir();
            }
            fileConn.close();
            //
            // Copy the default image
            String folder = FileUtils.getFolderPath(4);
            fileConn = (FileConnection) Connector.open(folder + "image1.png");
            inStream = fileConn.openInputStream();
            // Put this image to the given directory
            Image image = Image.createImage(inStream);
            SensorUtils.saveImageToFile(image, null, 48, 36, directory + imageFile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing errors are ignored, including for a stream or connection that was never
            // opened.
            try {
                inStream.close();
            } catch (Exception ex) {
            }
            try {
                fileConn.close();
            } catch (Exception ex) {
            }
        }
        if (contentList == null) {
            contentList = new Vector();
        }
        // Add the first sender name
        Vector options = new Vector();
        // Options order is image, name, timestamp, number, so index 2 is what getSenderTime
        // returns.
        options.addElement(imageFile); // s+number
        options.addElement(senderName);
        options.addElement(SensorUtils.getCurrentTimestamp());
        options.addElement(number);
        contentList.addElement(new MenuItem(1, 4, -1, options, 0));
        // Add the body text for this message
        contentList.addElement(new MenuItem(20, 3, Messages.get(233), null, true, false, -1, 0));
        return contentList;
    }

    /**
     * Each element must be a TagEntry. Returns the text of the first one with code 10, else the
     * fixed string below.
     */
    public static String findAddress(Vector items) {
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            TagEntry item = (TagEntry) items.elementAt(i);
            if (item.code == 10) {
                return item.text;
            }
        }
        return "ADDRESS NOT FOUND";
    }

    /**
     * Returns the text of the first level-3 item, or null when there is none.
     */
    public static String getNumber(Vector returnList) {
        MenuItem item = findItem(returnList, 3);
        if (item == null) {
            return null;
        }
        return item.text;
    }

    /**
     * These three getters need a level-4 item in the list; without one, findItem returns null and
     * the call fails.
     */
    public static String getSenderImage(Vector returnList) {
        MenuItem item = findItem(returnList, 4);
        return (String) item.options.elementAt(0);
    }

    public static String getSenderName(Vector returnList) {
        MenuItem item = findItem(returnList, 4);
        return (String) item.options.elementAt(1);
    }

    public static String getSenderTime(Vector returnList) {
        MenuItem item = findItem(returnList, 4);
        return (String) item.options.elementAt(2);
    }

    /**
     * Uses the first level-2 item, or returns null when there is none.
     */
    public static String getText(Vector returnList) {
        MenuItem item = findItem(returnList, 2);
        if (item == null) {
            return null;
        }
        return item.getText();
    }

    /**
     * Linear scan that returns the first MenuItem with the given level. Other element types are
     * skipped, and null is returned when nothing matches.
     */
    public static MenuItem findItem(Vector returnList, int type) {
        int itemCount = returnList.size();
        for (int i = 0; i < itemCount; i++) {
            Object current = returnList.elementAt(i);
            if ((current instanceof MenuItem) && (((MenuItem) current).level == type)) {
                return (MenuItem) current;
            }
        }
        return null;
    }
}
