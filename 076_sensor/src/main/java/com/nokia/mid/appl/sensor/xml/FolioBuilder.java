/*
 * Turns folio markup into a flat Vector of ListItem entries, and writes such a Vector back out as
 * markup. While parsing, the handleStartTag, handleText and handleEndTag callbacks share state:
 * the current table index, the row mode, the kind of the next text, emphasis, and the pending
 * image, subject and free text. From that state each plain element becomes one item, and each
 * id-less row in a later table becomes a composite type 21 item when its end tag arrives. Every
 * parsed item gets a height estimate built from encoded text lengths, image file sizes and fixed
 * overheads. The static writers rebuild the markup group by group, and saveFolio and loadFolio
 * keep it in Folio.txt under a base folder.
 */
package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.customui.ListItem;
import com.nokia.mid.appl.sensor.util.FileStore;
import com.nokia.mid.appl.sensor.util.StringUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FolioBuilder extends TagHandler {
    /**
     * Table ids whose position becomes pageIndex, so an item's group is that position plus one;
     * the writer maps group transitions back to these ids.
     */
    static final String[] contentTables = {"durian_content_table", "subpage2_content_table", "subpage3_content_table", "subpage4_content_table", "subpage5_content_table"};
    /**
     * Ids and id suffixes that classify text, images and rows; textKind holds an index into this
     * array (0, 2 or 3).
     */
    static final String[] contentIds = {"durian_name", "durian_image", "subject", "free_text", "image", "gsm_number"};
    private static String fontStart = "<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\">";
    private static String fontEnd = "</font>";
    private static String firstSubpageId = "subpage1";
    private static String dividerImage = "divider.png";
    public String imageBase;
    private byte previousTag;
    private byte currentTag;
    /**
     * Starts at -1, so items met before any known table get group 0, the heading group.
     */
    private byte pageIndex;
    /**
     * -1 means items are emitted directly; 1 means the current row is being collected into one
     * composite item that handleEndTag completes.
     */
    private byte fragmentMode;
    /**
     * Index into contentIds selecting how the next text is stored, or -1 when no id has chosen
     * one.
     */
    private byte textKind;
    private boolean emphasis;
    private String pendingImage;
    private String subjectText;
    private String freeText;
    /**
     * Tag codes passed to writeTagRow together with the meta values built in writeBody.
     */
    static byte[] headerCodes = {
        6, 
        7, 
        8, 
        9, 
        4
    };

    /**
     * A null vector is replaced by a fresh one, so the builder always has a list to append to.
     */
    public FolioBuilder(Vector v, String base) {
        this.items = v;
        this.previousTag = -1;
        this.currentTag = -1;

        if (this.items == null) {
            this.items = new Vector();
        }

        this.emphasis = false;
        this.pageIndex = -1;
        this.fragmentMode = -1;
        this.textKind = -1;
        this.imageBase = base;
    }

    public boolean handleStartTag(String tagString, Hashtable attributes, int type) throws FolioException {
        // Tags are identified by their position in tagNames; every case below switches on that
        // position.
        this.currentTag = (byte) indexOf(tagString, tagNames);

        if (this.currentTag < 0) {
            throw new FolioException(new StringBuffer().append("Folio error:UNKNOWN TAG KEY:").append(tagString).toString(), -1, -1);
        }

        switch (this.currentTag) {
        case 2:
            String name = (String) attributes.get("name");

            if (name.toLowerCase().equalsIgnoreCase(metaNames[6])) {
                String content = (String) attributes.get("content");
                ListItem item1;

                this.items.addElement(item1 = new ListItem(33, this.pageIndex + 1, content, null, 0));

                int j = 0;

                // Height for a numeric content is its length plus 33, so "12" gives 2 + 33 = 35;
                // otherwise it is the size of frame.png plus 9, the name's length, plus 33.
                try {
                    Integer.parseInt(content);
                    j += content.length();
                } catch (NumberFormatException e) {
                    // not a number: the frame image is used instead
                    if (this.imageBase != null) {
                        int k = FileStore.sizeOf(new StringBuffer().append(this.imageBase).append("frame.png").toString());

                        if (k == -1) {
                            // With a base folder set, a missing frame image aborts parsing instead
                            // of producing an item without a size.
                            throw new FolioException(new StringBuffer().append("Folio, image not found:").append("frame.png").toString(), (byte) 1, -1, -1);
                        } else {
                            j += k + "frame.png".length();
                        }
                    }
                }

                j += 33;
                item1.setHeight(j);
            }
            break;

        case 5: {
            String tableId = (String) attributes.get("id");

            if (tableId != null) {
                // An id outside contentTables leaves pageIndex and fragmentMode unchanged.
                byte tableIndex = (byte) indexOf(tableId, contentTables);

                if (tableIndex > -1) {
                    this.pageIndex = tableIndex;
                    this.fragmentMode = -1;
                }
            }

            break;
        }

        case 6:
            String rowId = (String) attributes.get("id");

            // Rows without an id inside the second or a later table are collected as composite
            // entries; rows in the first table, or rows carrying an id, stay in direct mode.
            if ((this.pageIndex > 0) && (rowId == null)) {
                this.fragmentMode = 1;
            } else {
                this.fragmentMode = -1;
            }

            // a row id selects the kind of the following text, as on font tags
            if (rowId != null) {
                if (rowId.endsWith(contentIds[2])) {
                    this.textKind = 2;
                } else if (rowId.endsWith(contentIds[3])) {
                    this.textKind = 3;
                } else if (rowId.equals(contentIds[0])) {
                    this.textKind = 0;
                }
            }
            break;

        case 9:
            String imageId = (String) attributes.get("id");
            String source = (String) attributes.get("src");

            // Outside a row being collected, the image becomes its own type 10 item with height
            // file size + name length + 34; with no base folder the file size counts as 0. Inside
            // a row it is held until the row ends.
            if (this.fragmentMode == -1) {
                ListItem item;

                this.items.addElement(item = new ListItem(10, this.pageIndex + 1, source, null, 0));

                int k = 0;

                if (this.imageBase != null) {
                    k = FileStore.sizeOf(new StringBuffer().append(this.imageBase).append(source).toString());

                    if (k == -1) {
                        throw new FolioException(new StringBuffer().append("Folio, image not found:").append(source).toString(), (byte) 1, -1, -1);
                    }
                }

                int j = k + source.length();
                j += 34;
                item.setHeight(j);
            } else {
                this.pendingImage = source;
            }

            break;

        case 8:
            String fontId = (String) attributes.get("id");

            // Only the suffix is compared for subject and free text, because the writer prefixes
            // these ids with group and row numbers such as "2_1_subject"; the name id must match
            // exactly.
            if (fontId != null) {
                if (fontId.endsWith(contentIds[2])) {
                    this.textKind = 2;
                } else if (fontId.endsWith(contentIds[3])) {
                    this.textKind = 3;
                } else if (fontId.equals(contentIds[0])) {
                    this.textKind = 0;
                }
            }

            break;

        case 7:
            this.emphasis = true;
            break;

        case 10:
            // Dividers always use the fixed divider image name, whatever the tag carries.
            this.items.addElement(new ListItem(11, this.pageIndex + 1, dividerImage, null, 0));
            break;

        default:
            break;
        }

        this.previousTag = this.currentTag;

        return true;
    }

    public boolean handleEndTag(String tagString, int type) throws FolioException {
        int k = 0;

        // The end tag's index is stored in previousTag, replacing the value that handleStartTag
        // left there.
        this.previousTag = (byte) indexOf(tagString, tagNames);

        if (this.previousTag < 0) {
            throw new FolioException(new StringBuffer().append("FOLIO, UNKNOWN TAG KEY:").append(tagString).toString(), -1, -1);
        }

        if (this.previousTag == 7) {
            this.emphasis = false;
        } else if ((this.previousTag == 6) && (this.fragmentMode > -1)) {
            // a finished row becomes one item of image, subject and free text
            Vector v = new Vector();

            v.addElement(this.pendingImage);

            if (this.imageBase != null) {
                if (this.pendingImage != null) {
                    int j = FileStore.sizeOf(new StringBuffer().append(this.imageBase).append(this.pendingImage).toString());

                    if (j == -1) {
                        throw new FolioException(new StringBuffer().append("Folio, image not found:").append(this.pendingImage).toString(), (byte) 1, -1, -1);
                    } else {
                        k += j + this.pendingImage.length();
                        k += 31;
                    }
                }
            }

            v.addElement(this.subjectText);

            if ((this.subjectText != null) && (this.subjectText.length() > 0)) {
                k += StringUtil.encode(this.subjectText).length();
            }

            k += 33;
            v.addElement(this.freeText);

            if ((this.freeText != null) && (this.freeText.length() > 0)) {
                k += StringUtil.encode(this.freeText).length();
            }

            k += 28;
            k += 24;

            // A row without free text is dropped, although its image and subject were already
            // read.
            if (this.freeText != null) {
                ListItem item;

                this.items.addElement(item = new ListItem(21, this.pageIndex + 1, null, v, this.emphasis, true, -1, 0));

                item.setHeight(k);
            }

            // The row state is cleared whether or not an item was added, so nothing carries over
            // into the next row.
            this.fragmentMode = -1;
            this.textKind = -1;
            this.subjectText = null;
            this.freeText = null;
            this.pendingImage = null;
        }

        return true;
    }

    public void endDocument() throws FolioException {
    }

    public void startDocument() throws FolioException {
    }

    public boolean handleText(String str) throws FolioException {
        int i = 0;

        try {
            if (str != null) {
                // Text that is empty after trimming adds nothing and changes no state.
                str = str.trim();

                if (str.length() > 0) {
                    if (this.fragmentMode == -1) {
                        // In direct mode textKind is not reset, so every following text keeps the
                        // kind chosen by the last font or row id.
                        switch (this.textKind) {
                        case 0:
                            ListItem item1;

                            this.items.addElement(item1 = new ListItem(31, this.pageIndex + 1, str, null, this.emphasis, true, -1, 0));

                            // A name item of type 31 gets 33 + encoded length + 38 + 680; for text
                            // encoding to 5 characters that is 756.
                            i += 33 + StringUtil.encode(str).length();
                            i += 38;
                            item1.setHeight(i + 512 + 168);
                            break;

                        case 2:
                        case 3:
                        default:
                            ListItem item;

                            this.items.addElement(item = new ListItem(20, this.pageIndex + 1, str, null, this.emphasis, true, -1, 0));

                            // Any other text becomes a type 20 item of height 24 plus its encoded
                            // length.
                            int j = 24 + StringUtil.encode(str).length();

                            item.setHeight(j);
                        }
                    } else {
                        // Inside a collected row only the first text after an id is kept, because
                        // textKind drops back to -1 right after it is stored.
                        if (this.textKind == 2) {
                            this.subjectText = str;
                        } else if (this.textKind == 3) {
                            this.freeText = str;
                        }

                        this.textKind = -1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public static void writeBody(StringBuffer buffer, Vector items, boolean filter) throws IOException {
        // Filtering works on a copy, so removeBlankRows cannot shrink the caller's list.
        Vector other = new Vector();

        for (int i = 0; i < items.size(); i++) {
            other.addElement(items.elementAt(i));
        }

        if (filter == true) {
            removeBlankRows(other);
        }

        buffer.append(lineBreak);
        writeTag(buffer, 0, (byte) 1);

        // The meta row takes its first value from the type 33 heading in group 0, so that item
        // must be present in the list.
        ListItem item = findItem(other, 0, 33, 0);
        String values = item.getLabel();
        String[] meta = {values, "0", "", StringUtil.today(), StringUtil.today()};

        writeTagRow(buffer, headerCodes, meta);

        writeTag(buffer, 3, (byte) 1);
        writeTag(buffer, 4, (byte) 1);
        buffer.append(fontStart);

        int previousGroup = 0;
        int prevCodeIndex = 0;
        int count = other.size();
        String imageName;

        for (int i = 0; i < count; i++) {
            ListItem next = (ListItem) other.elementAt(i);

            // Hidden items are skipped entirely, including for group changes.
            if (next.visible == true) {
                // moving to another group closes the previous table and opens the next one
                if (previousGroup != next.group) {
                    prevCodeIndex = 0;

                    if (previousGroup == 0) {
                        writeTag(buffer, 5, (byte) 1, "id", contentTables[0]);
                        writeTag(buffer, 6, (byte) 2, "id", firstSubpageId);
                        writeTag(buffer, 11, (byte) 2);
                    } else if (previousGroup == 1) {
                        writeTag(buffer, 11, (byte) 4);
                        writeTag(buffer, 6, (byte) 4);
                        writeTag(buffer, 6, (byte) 1);
                        writeTag(buffer, 5, (byte) 2, "id", contentTables[1]);
                    } else if (previousGroup == 2) {
                        writeTag(buffer, 5, (byte) 4);
                        writeTag(buffer, 6, (byte) 4);
                        writeTag(buffer, 6, (byte) 1);
                        writeTag(buffer, 5, (byte) 2, "id", contentTables[2]);
                    } else if (previousGroup == 3) {
                        writeTag(buffer, 5, (byte) 4);
                        writeTag(buffer, 6, (byte) 4);
                        writeTag(buffer, 6, (byte) 1);
                        writeTag(buffer, 5, (byte) 2, "id", contentTables[3]);
                    }

                    previousGroup = next.group;
                }

                // Types 33 and 34 have no case here, so the heading is written only through the
                // meta row and type 34 items are not written at all.
                switch (next.type) {
                case 31:
                case 20:
                    // Only group 1 text gets ids, durian_name for type 31 and free_text for type
                    // 20, which handleStartTag reads back into textKind 0 and 3.
                    if (previousGroup == 1) {
                        if (next.type == 31) {
                            writeTag(buffer, 8, (byte) 0, "id", contentIds[0]);
                        } else {
                            writeTag(buffer, 8, (byte) 0, "id", contentIds[3]);
                        }
                    } else {
                        writeTag(buffer, 8, (byte) 0);
                    }

                    if (next.emphasis == true) {
                        writeTag(buffer, 7, (byte) 0);
                    }

                    buffer.append(StringUtil.encodeRange(new StringBuffer(next.text), 0, next.text.length()).toString());

                    if (next.emphasis == true) {
                        writeTag(buffer, 7, (byte) 3);
                    }

                    writeTag(buffer, 8, (byte) 5);

                    break;

                case 10:
                    // Only group 1 images carry the durian_image id.
                    if (previousGroup == 1) {
                        writeTag(buffer, 9, (byte) 6, "id", contentIds[1], "src", next.text);
                    } else {
                        writeTag(buffer, 9, (byte) 6, "src", next.text);
                    }

                    break;

                case 11:
                    writeTag(buffer, 10, (byte) 6);

                    break;

                case 21:
                    // Each composite row gets ids like "2_1_subject", "2_1_free_text" and
                    // "2_1_image" for the first row of group 2; the suffixes are what
                    // handleStartTag matches on reload.
                    prevCodeIndex++;
                    writeTag(buffer, 6, (byte) 2);
                    writeTag(buffer, 11, (byte) 2);

                    String subjectText = (String) next.parts.elementAt(1);

                    if (subjectText != null) {
                        writeTag(buffer, 8, (byte) 0, "id", new StringBuffer().append(previousGroup).append("_").append(prevCodeIndex).append("_").append(contentIds[2]).toString());
                        // The subject is always wrapped in the emphasis tag, while free text is
                        // wrapped only when the item's emphasis flag is set.
                        writeTag(buffer, 7, (byte) 0);
                        buffer.append(StringUtil.encodeRange(new StringBuffer(subjectText), 0, subjectText.length()));
                        writeTag(buffer, 7, (byte) 3);
                        writeTag(buffer, 8, (byte) 5);
                    }

                    String freeText = (String) next.parts.elementAt(2);

                    if (freeText != null) {
                        writeTag(buffer, 8, (byte) 0, "id", new StringBuffer().append(previousGroup).append("_").append(prevCodeIndex).append("_").append(contentIds[3]).toString());

                        if (next.emphasis == true) {
                            writeTag(buffer, 7, (byte) 0);
                        }

                        buffer.append(StringUtil.encodeRange(new StringBuffer(freeText), 0, freeText.length()));

                        if (next.emphasis == true) {
                            writeTag(buffer, 7, (byte) 3);
                        }

                        writeTag(buffer, 8, (byte) 5);
                    }

                    imageName = (String) next.parts.elementAt(0);

                    if (imageName != null) {
                        writeTag(buffer, 9, (byte) 6, "id", new StringBuffer().append(previousGroup).append("_").append(prevCodeIndex).append("_").append(contentIds[4]).toString(), "src", imageName);
                    }

                    writeTag(buffer, 11, (byte) 4);
                    writeTag(buffer, 6, (byte) 4);
                }
            }
        }

        // These trailing calls write the final tags after the last group, in the reverse order of
        // the calls before the loop.
        writeTag(buffer, 5, (byte) 4);
        writeTag(buffer, 6, (byte) 4);
        writeTag(buffer, 5, (byte) 4);
        buffer.append(fontEnd);
        writeTag(buffer, 4, (byte) 4);
        writeTag(buffer, 3, (byte) 4);
        writeTag(buffer, 0, (byte) 4);
    }

    /**
     * Writes the page blocks in order: header, the last-modified date of Folio.txt, the filtered
     * body, the items written by ItemWriter, and the content section.
     */
    public static void writePage(StringBuffer buffer, String title, String version, String created, String updated, Vector items, String name) throws IOException {
        writeBlock(buffer, 0, false, true);
        writeHeader(buffer, title, version, created, updated);
        writeBlock(buffer, 1, false, true);
        writeBlock(buffer, 40, false, true);

        buffer.append(getLastModified(FileStore.folder(4), 0));

        writeBlock(buffer, 40, true, true);
        writeBlock(buffer, 17, false, true);
        writeBody(buffer, items, true);
        writeBlock(buffer, 17, true, true);
        writeBlock(buffer, 1, true, true);
        writeBlock(buffer, 25, false, true);
        writeBlock(buffer, 17, false, true);
        ItemWriter.writeItems(buffer, items, true);
        writeBlock(buffer, 17, true, true);
        writeBlock(buffer, 25, true, true);
        writeContent(buffer, title, created, items, name, true);
        writeBlock(buffer, 0, true, true);
    }

    public static void writeInfo(StringBuffer buffer, String title, String version, String created, String updated) throws IOException {
        writeBlock(buffer, 23, false, true);
        writeHeader(buffer, title, version, created, updated);
        writeBlock(buffer, 23, true, true);
    }

    /**
     * Saves the unfiltered body, so placeholder rows are kept on the device; synchronized so two
     * saves cannot interleave their writes.
     */
    public static synchronized void saveFolio(String base, Vector items) throws IOException {
        try {
            StringBuffer buffer = new StringBuffer();

            writeBody(buffer, items, false);
            FileStore.write(base, true, "Folio.txt", buffer);
        } catch (IOException exception) {
            throw exception;
        }
    }

    /**
     * If Folio.txt can't be read into a buffer, the list is filled with default items instead of
     * being parsed. The parse context is popped in every case, including when nothing was pushed.
     */
    public static void loadFolio(String base, Vector items) throws IOException, FolioException {
        try {
            StringBuffer buffer = FileStore.read(base, "Folio.txt", null);

            if (buffer != null) {
                ParseContext.push(new FolioBuilder(items, base));
                ParseContext.parse(buffer);
            } else {
                createDefaultItems(items);
            }
        } finally {
            ParseContext.pop();
        }
    }

    /**
     * Returns the first ListItem whose type and group both match, or null; entries that are not
     * ListItem are skipped, and i plays no part in the search.
     */
    public static ListItem findItem(Vector items, int i, int type, int group) {
        int count = items.size();

        for (int j = 0; j < count; j++) {
            Object obj = items.elementAt(j);

            if (obj instanceof ListItem) {
                ListItem item = (ListItem) obj;

                if ((item.type == type) && (item.group == group)) {
                    return item;
                }
            }
        }

        return null;
    }

    public static String findImageLabel(Vector items) {
        // The first image of group 1, the same item the writer tags with durian_image.
        ListItem item = findItem(items, 0, 10, 1);

        if (item != null) {
            return item.getLabel();
        }

        return null;
    }

    public static String findTitle(Vector items) {
        // The first type 31 name text of group 1.
        ListItem item = findItem(items, 0, 31, 1);

        if (item != null) {
            return item.text;
        }

        return null;
    }

    public static String findText(Vector items) {
        // The first type 20 text of group 1.
        ListItem item = findItem(items, 0, 20, 1);

        if (item != null) {
            return item.text;
        }

        return null;
    }

    /**
     * Unlike the other lookups, this one casts every entry to FolioEntry and returns the value of
     * the first entry of type 10, or a fixed message if there is none.
     */
    public static String findAddress(Vector items) {
        int size = items.size();

        for (int j = 0; j < size; j++) {
            FolioEntry item2 = (FolioEntry) items.elementAt(j);

            if (item2.type != 10) {
                continue;
            }

            return item2.value;
        }

        return "ADDRESS NOT FOUND";
    }

    /**
     * Returns Folio.txt's modification time formatted by StringUtil, or null when the file is
     * absent or can't be opened. Errors while closing are ignored, including the case where open
     * failed and file is null.
     */
    public static String getLastModified(String base, int format) {
        FileConnection file = null;
        String dateStr = null;

        try {
            file = (FileConnection) Connector.open(new StringBuffer().append(base).append("Folio.txt").toString());

            if (file.exists()) {
                long date = file.lastModified();

                dateStr = StringUtil.formatDate(date, format);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                file.close();
            } catch (Exception ignored) {
            }
        }

        return dateStr;
    }

    /**
     * True only when getLastModified found Folio.txt and formatted its date.
     */
    public static boolean exists() {
        String date = getLastModified(FileStore.folder(4), 0);

        if (date != null) {
            return true;
        }

        return false;
    }

    /**
     * Builds the default folio: in group 0 the heading and a type 34 item, in group 1 a name, a
     * text and image1.png, then five rows each in groups 2 and 3. Their subjects depend on
     * Sensor.mode, and every row carries Messages.get(234) as free text.
     */
    public static Vector createDefaultItems(Vector list) {
        Vector items = list;

        if (items == null) {
            items = new Vector();
        }

        items.addElement(new ListItem(33, 0, "frame.png", null, true, true, -1, 0));
        items.addElement(new ListItem(34, 0, Messages.get(237), null, false, true, -1, 0));
        items.addElement(new ListItem(31, 1, Messages.get(236), null, true, true, -1, 0));
        items.addElement(new ListItem(20, 1, Messages.get(237), null, false, true, -1, 0));
        items.addElement(new ListItem(10, 1, "image1.png", null, 0));

        String[] details;
        String[] disasters;

        if (Sensor.mode == 0) {
            disasters = new String[] {
                Messages.get(14), Messages.get(15), Messages.get(16), Messages.get(17), Messages.get(18)
            };
        } else {
            disasters = new String[] {
                Messages.get(238), Messages.get(239), Messages.get(240), Messages.get(241), Messages.get(242)
            };
        }

        for (int j = 0; j < disasters.length; j++) {
            Vector details1 = new Vector();

            // Parts follow the order handleEndTag uses: image, subject, free text; defaults have
            // no image.
            details1.addElement(null);
            details1.addElement(disasters[j]);
            details1.addElement(Messages.get(234));
            items.addElement(new ListItem(21, 2, null, details1, false, true, -1, 0));
        }

        if (Sensor.mode == 0) {
            details = new String[] {
                Messages.get(19), Messages.get(20), Messages.get(21), Messages.get(22), Messages.get(23)
            };
        } else {
            details = new String[] {
                Messages.get(243), Messages.get(244), Messages.get(245), Messages.get(246), Messages.get(247)
            };
        }

        for (int j = 0; j < details.length; j++) {
            Vector details2 = new Vector();

            details2.addElement(null);
            details2.addElement(details[j]);
            details2.addElement(Messages.get(234));
            items.addElement(new ListItem(21, 3, null, details2, false, true, -1, 0));
        }

        return items;
    }

    public static String findHeading(Vector items) {
        // Requires a group 0 heading to exist, since the lookup result is dereferenced directly.
        return findItem(items, 0, 33, 0).getLabel();
    }

    public static Vector removeBlankRows(Vector items) {
        Vector removed = items;

        // Walking backwards lets an element be removed without shifting the ones still to be
        // checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            ListItem item = (ListItem) items.elementAt(i);

            // A composite row is removed when any of its parts equals Messages.get(234), the free
            // text every default row carries; the list passed in is changed and returned as well.
            if ((item.getType() == 21) && (item.parts != null) && (item.getLabel() == null)) {
                for (int j = 0; j < item.parts.size(); j++) {
                    Object obj = item.parts.elementAt(j);

                    if (((obj instanceof String)) && (obj.equals(Messages.get(234)))) {
                        items.removeElementAt(i);

                        break;
                    }
                }
            }
        }

        return removed;
    }
}
