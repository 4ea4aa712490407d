/*
 * Reads and writes a diary kept as XML markup, turning it into a Vector of MenuItem rows whose
 * options are nine-slot string rows. During a parse, validateEntry handles each opening tag,
 * validateName each text run and validateIndex each closing tag; they share the current row, the
 * row level, the sender and image fields and a running size estimate. Fields from tag 2 whose name
 * starts with a number open one row per new number, and each closed entry later fills its sender,
 * text and images into the matching row. writeEntries turns rows back into the same markup,
 * saveDiary and loadDiary move it through Diary.txt, and static counters hold saved totals.
 */
package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.customui.ItemDataSource;
import com.nokia.mid.appl.sensor.customui.ItemListCanvas;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.util.SensorUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance parses one document into its files Vector; the static counters are shared by every
 * instance and by the static save and load methods.
 */
public final class DiaryXmlHandler extends DurianXmlWriter {

    /**
     * Value kept for callers through getSavedCount and setSavedCount; nothing else in this class
     * reads or writes it.
     */
    private static int savedCount = 0;
    /**
     * Number of rows whose slot 8 holds "0", set by saveDiary from the writeEntries count and by
     * loadDiary from zeroSenderCount.
     */
    private static int savedTotal = 0;
    /**
     * Counts slot-8 values equal to "0" seen while parsing; loadDiary zeroes it before each parse
     * because it is static.
     */
    private static int zeroSenderCount = 0;

    /**
     * Level given to every MenuItem this parse creates: one above the level of the last item
     * already in files, or 0 for an empty list.
     */
    private int baseIndex;
    private String senderName;
    private String senderImage;
    private String imageSrc;
    private String textContent = "";
    private String title;
    private String date;
    private String location;
    /**
     * Current nine-slot row, indices 0 to 8: 0 sender name, 1 text, 2 sender image, 3 image, 4 to
     * 8 values from tag-2 fields.
     */
    private Vector cells;
    /**
     * Tag index of the last tag handled, -1 before the first.
     */
    private byte state;
    private byte tagIndex;
    /**
     * Highest leading number seen in tag-2 field names; in single-entry mode each closed entry
     * decrements it, so it also counts rows still waiting for their entry.
     */
    private int level;
    private int outerDepth;
    private int innerDepth;
    private int entryDepth;
    /**
     * 1 routes the next text run to senderName, anything else to textContent; set by tag-8 ids and
     * not reset in between.
     */
    private int textKind;
    /**
     * Running size estimate of all tag-2 fields, added to the item appended when tag 1 closes.
     */
    private int byteCount;
    /**
     * When true every closed entry becomes its own item built by buildRow instead of filling rows
     * created from fields.
     */
    private boolean multiEntry;
    private boolean inEmphasis;
    private String imageBase;

    public DiaryXmlHandler(String imageBase, Vector files, String title,
            String date, String location, boolean multiEntry) {
        this.files = files;
        this.imageBase = imageBase;
        this.date = date;
        this.location = location;
        this.title = title;
        this.multiEntry = multiEntry;
        this.state = (byte) -1;
        this.tagIndex = (byte) -1;
        // With no list, items go into a fresh Vector; with a non-empty one, new items sit one
        // level above its last item.
        if (this.files == null) {
            this.files = new Vector();
        } else if (this.files.size() > 0) {
            MenuItem last = (MenuItem) this.files.elementAt(this.files.size() - 1);

            // Example: if the last item has level 4, every item added by this handler gets level
            // 5.
            this.baseIndex = last.level + 1;
        }
        this.inEmphasis = false;
        this.outerDepth = 0;
        this.innerDepth = 0;
        this.entryDepth = 0;
        this.level = 0;
        this.textKind = -1;
        this.byteCount = 0;
    }

    public final boolean validateEntry(final String name,
            final Hashtable attrs, int depth) throws XmlParseException {
        // An unknown tag name aborts the whole parse with an XmlParseException.
        this.tagIndex = indexOfIgnoreCase(name, HTML_TAG_NAMES);
        if (this.tagIndex < 0) {
            throw new XmlParseException(new StringBuffer().append(
                    "Diary error:UNKNOWN TAG KEY:").append(name).toString(),
                    -1, -1);
        }

        switch (this.tagIndex) {
            case 2: {
                // The name attribute carries both the row number and, as a substring, the field it
                // names; content carries the value.
                String typeAttr = (String) attrs.get("name");
                String lowerType = typeAttr.toLowerCase();
                int newLevel = parseLeadingInt(lowerType);

                // A larger leading number starts a new row. Example: names starting with 1, then
                // 2: at 1 an empty row is created; at 2 the row for 1 is appended first, then a
                // fresh row starts. The last row is appended when tag 1 closes.
                if (newLevel > this.level) {
                    if (newLevel > 1) {
                        this.files.addElement(new MenuItem(
                                3,
                                this.baseIndex, null, this.cells, this.inEmphasis,
                                true, -1, 0));
                    }
                    // Nine null slots are added so setElementAt works for indices 0 to 8; the
                    // capacity of 8 simply grows.
                    this.cells = new Vector(8);
                    for (int i = 0; i <= 8; i++) {
                        this.cells.addElement(null);
                    }
                    this.level = newLevel;
                }

                String value = (String) attrs.get("content");
                // Size estimate: value length plus name length plus 28 fixed characters, e.g.
                // content "abc" under name "2x" adds 3 + 2 + 28 = 33.
                this.byteCount += value.length();
                this.byteCount += lowerType.length();
                this.byteCount += 28;

                // The first FIELD_NAMES entry found inside the name decides the slot: indices 0,
                // 1, 2, 10 and 14 go to slots 5, 4, 6, 7 and 8; any other match, or none, leaves
                // the row unchanged.
                switch (indexOfAny(lowerType, FIELD_NAMES)) {
                    case 0:
                        this.cells.setElementAt(value, 5);
                        break;
                    case 1:
                        this.cells.setElementAt(value, 4);
                        break;
                    case 2:
                        this.cells.setElementAt(value, 6);
                        break;
                    case 10:
                        this.cells.setElementAt(value, 7);
                        break;
                    case 14:
                        // Slot 8 equal to "0" is counted here and again in writeEntries;
                        // markSender turns it into "1".
                        if (value.equals("0")) {
                            zeroSenderCount++;
                        }
                        this.cells.setElementAt(value, 8);
                        break;
                    default:
                        this.state = this.tagIndex;
                        return true;
                }
                break;
            }
            case 7: {
                // Stays true until tag 7 closes; rows appended meanwhile pass the flag to
                // MenuItem.
                this.inEmphasis = true;
                break;
            }
            case 5: {
                this.outerDepth++;
                break;
            }
            case 6: {
                this.innerDepth++;
                break;
            }
            case 8: {
                String idAttr = (String) attrs.get("id");

                if (idAttr != null) {
                    // Substring tests on the id as writeEntries builds it (N_sender_name,
                    // N_text_1); the sender test comes first.
                    if (idAttr.indexOf("_sender_name") > -1) {
                        this.textKind = 1;
                    } else if (idAttr.indexOf("_text_") > -1) {
                        this.textKind = 2;
                    }
                }
                break;
            }
            case 9: {
                String idAttr = (String) attrs.get("id");

                if (idAttr != null) {
                    String srcAttr = (String) attrs.get("src");

                    // Same id scheme as writeEntries: N_sender_image sets the sender picture,
                    // N_image_2 the entry picture, each from the src attribute.
                    if (idAttr.indexOf("_sender_image") > -1) {
                        this.senderImage = srcAttr;
                    } else if (idAttr.indexOf("_image_") > -1) {
                        this.imageSrc = srcAttr;
                    }
                }
                break;
            }
            case 11:
                // Entry nesting depth, checked against zero when an entry closes.
                this.entryDepth++;
                break;
            default:
                break;
        }
        this.state = this.tagIndex;
        return true;
    }

    public final boolean validateIndex(final String name, int depth)
            throws XmlParseException {
        int imageSize = 0;
        MenuItem item = null;
        // Closing tags are looked up in the same table; an unknown one aborts the parse.
        this.state = indexOfIgnoreCase(name, HTML_TAG_NAMES);
        if (this.state < 0) {
            throw new XmlParseException(new StringBuffer().append(
                    "DIARY, UNKNOWN TAG KEY:").append(name).toString(),
                    -1, -1);
        }

        switch (this.state) {
            case 1:
                // Appends the last row built from tag-2 fields with the size estimate, then
                // restarts the estimate; if no numbered field was seen, nothing is added.
                if (this.level > 0) {
                    item = new MenuItem(3,
                            this.baseIndex, null, this.cells, this.inEmphasis,
                            true, -1, 0);
                    this.files.addElement(item);
                    item.addCount(this.byteCount);
                    this.byteCount = 0;
                }
                break;
            case 7:
                this.inEmphasis = false;
                break;
            case 5:
                this.outerDepth--;
                break;
            case 6:
                this.innerDepth--;
                break;
            case 11:
                this.entryDepth--;
                // In single mode only the outermost entry fills a row, and only while rows remain
                // (level > 0); multi mode handles every closed entry.
                if (this.multiEntry || (this.entryDepth == 0 && this.level > 0)) {
                    // Removes the first six characters from a name longer than
                    // MessageXmlHandler.senderPrefix; writeEntries writes that prefix in front of
                    // each sender name.
                    if (this.senderName.length() > MessageXmlHandler.senderPrefix.length()) {
                        this.senderName = this.senderName.substring(
                                6,
                                this.senderName.length());
                    }
                    int bytes = 0;
                    // In multi-entry mode each closed entry becomes a new item. The per-entry
                    // fields are cleared; the break leaves the level and the size estimate untouched.
                    if (this.multiEntry) {
                        if (this.textContent == null) {
                            this.textContent = "";
                        }
                        this.cells = buildRow(this.textContent, this.title,
                                this.imageSrc, this.date, this.senderImage,
                                this.senderName);
                        item = new MenuItem(3,
                                this.baseIndex, null, this.cells,
                                this.inEmphasis, true, -1, 0);
                        this.files.addElement(item);
                        this.textContent = "";
                        this.imageSrc = null;
                        this.senderName = null;
                        this.senderImage = null;
                        break;
                    } else {
                        // Picks the row level places from the end, so rows are filled in document
                        // order. Example: with 5 items and level 3 the entry fills index 2; after
                        // the decrement below, the next fills index 3, then index 4.
                        item = (MenuItem) this.files.elementAt(
                                this.files.size() - this.level);
                        this.cells = item.options;
                        this.cells.setElementAt(this.senderImage, 2);
                        // With an image folder, the picture's file size and name length join the
                        // estimate; a missing file (size -1 or less) aborts the parse, a null name
                        // adds nothing.
                        if (this.imageBase != null) {
                            imageSize = 0;
                            if (this.senderImage != null) {
                                imageSize = FileUtils.getFileSize(
                                        new StringBuffer().append(
                                        this.imageBase).append(
                                        this.senderImage).toString());
                                bytes += this.senderImage.length();
                            }
                            if (imageSize <= -1) {
                                throw new XmlParseException(
                                        new StringBuffer().append(
                                        "Diary, image not found:").append(
                                        this.senderImage).toString(),
                                        (byte) 1, -1, -1);
                            }
                            bytes += imageSize;
                        }
                        // Fixed markup overheads for each part of the entry; with no image folder
                        // only these and the escaped name and text lengths count.
                        bytes += 36;
                        this.cells.setElementAt(this.imageSrc, 3);
                        if (this.imageBase != null) {
                            imageSize = 0;
                            if (this.imageSrc != null) {
                                imageSize = FileUtils.getFileSize(new StringBuffer().append(this.imageBase).append(this.imageSrc).toString());
                                bytes += this.imageSrc.length();
                            }
                            if (imageSize <= -1) {
                                throw new XmlParseException(
                                        new StringBuffer().append(
                                        "Diary, image not found:").append(
                                        this.imageSrc).toString(),
                                        (byte) 1, -1, -1);
                            }
                            bytes += imageSize;
                        }
                        bytes += 30;
                        this.cells.setElementAt(this.senderName, 0);
                        // The estimate uses the escaped length of the name and text, not their raw
                        // length.
                        String escapedName = SensorUtils.escapeXmlString(this.senderName);
                        bytes += escapedName.length();
                        bytes += 35;
                        this.cells.setElementAt(this.textContent, 1);
                        String escapedText = SensorUtils.escapeXmlString(this.textContent);
                        bytes += escapedText.length();
                        bytes += 30;
                        bytes += 30;
                    }
                    // Clears the entry fields so the next entry starts empty, then stores the row
                    // back, adds the estimate and moves on to the next row.
                    this.textContent = "";
                    this.imageSrc = null;
                    this.senderName = null;
                    this.senderImage = null;
                    item.options = this.cells;
                    item.addCount(bytes);
                    this.level--;
                }
                break;
            default:
                break;
        }

        return true;
    }

    public final void reset() throws XmlParseException {
    }

    public final boolean validateName(final String content)
            throws XmlParseException {
        // Exceptions here are printed and swallowed, so text handling never stops the parse.
        try {
            if (content != null) {
                String trimmed = content.trim();

                // Whitespace-only text is ignored; otherwise the trimmed text replaces, not
                // extends, the current value.
                if (trimmed.length() > 0) {
                    if (this.textKind == 1) {
                        this.senderName = trimmed;
                    } else {
                        this.textContent = trimmed;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the index of the first token contained in target, so earlier tokens win when several
     * occur; -1 if none.
     */
    private static byte indexOfAny(final String target, final String[] tokens) {
        for (byte i = 0; i < tokens.length; i++) {
            if (target.indexOf(tokens[i]) > -1) {
                return i;
            }
        }
        return -1;
    }

    // Returns the number the text starts with; -1 when it starts with no digit
    // or consists of digits only.
    private static int parseLeadingInt(final String text) {
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                i++;
                continue;
            }
            // Example: "3_x" returns 3.
            if (i > 0) {
                return Integer.parseInt(text.substring(0, i));
            }
            break;
        }
        return -1;
    }

    /**
     * Writes the rows of items as markup and returns how many slot-8 values equal "0". With
     * includeAll it also writes the document frame and a numbered field block per group; without
     * it only entry markup is written, from index 0, and the result is 0.
     */
    public static int writeEntries(final StringBuffer sb,
            final Vector items, boolean includeAll)
            throws IOException {
        int count = 0;
        int startIdx = -1;

        if (includeAll) {
            sb.append(DurianXmlWriter.DOCTYPE_DECLARATION);
            appendTypedTag(sb, 0,
                    (byte) 1);
            appendTypedTag(sb, 1,
                    (byte) 2);

            int handlerCount = items.size();
            int groupCount = 0;

            for (int i = 0; i < handlerCount; i++) {
                ItemDataSource li = (ItemDataSource) items.elementAt(i);
                MenuItem mi = li.getModel();

                // Counts type-3 items and remembers the first one; numbering below is relative to
                // it.
                if (mi.type == 3) {
                    groupCount++;
                    if (startIdx == -1) {
                        startIdx = i;
                    }
                }
            }
            // Key 13 carries the group count.
            byte[] hn = {13};
            String[] hv = {new StringBuffer().append("").append(groupCount).toString()};

            appendFields(sb, hn, hv, true, -1);

            if (groupCount > 0) {
                for (int i = startIdx; i < handlerCount; i++) {
                    ItemDataSource li = (ItemDataSource) items.elementAt(i);
                    MenuItem mi = li.getModel();
                    // The zero count covers items from startIdx on.
                    String senderName = getField(mi, 8);

                    if (senderName.equals("0")) {
                        count++;
                    }

                    if (mi.type == 3) {
                        // Values follow tagKeys order: slots 5, 4, 6, 6, 7, 8; slot 6 is written
                        // twice, under keys 2 and 3.
                        String[] fieldValues = {
                            getField(mi, 5),
                            getField(mi, 4),
                            getField(mi, 6),
                            getField(mi, 6),
                            getField(mi, 7),
                            senderName
                        };

                        appendFields(sb, tagKeys, fieldValues, true,
                                i - startIdx + 1);
                    }
                }
            }
            appendTypedTag(sb, 1,
                    (byte) 4);
            appendTypedTag(sb, 3,
                    (byte) 1);
            appendTypedTagWithAttribute(sb, 5,
                    (byte) 1, "id",
                    "diary_entry_content_table");
            appendTypedTag(sb, 6,
                    (byte) 1);
        } else {
            count = 0;
            startIdx = 0;
        }

        int total = items.size();

        // With includeAll and no type-3 item, startIdx stays -1; setting it to total skips the
        // entry loop.
        if (startIdx < 0) {
            startIdx = total;
        }

        for (int i = startIdx; i < total; i++) {
            ItemDataSource li = (ItemDataSource) items.elementAt(i);
            MenuItem mi = li.getModel();

            // Non-group items are skipped but still advance the numbering.
            if (mi.type == 3) {
                // Same number as in the field block, so entry N and field group N describe one
                // row.
                int entryNum = i - startIdx + 1;

                // The ids built here are the ones validateEntry and validateIndex look for when
                // reading back.
                appendTypedTagWithAttribute(sb, 11,
                        (byte) 2, "id",
                        new StringBuffer().append("diary_entry_").append(entryNum).toString());
                appendTypedTagWithAttributes(sb, 9,
                        (byte) 6, "id",
                        new StringBuffer().append(entryNum).append("_sender_image").toString(),
                        "src", getField(mi, 2));
                appendTypedTagWithAttribute(sb, 8,
                        (byte) 0, "id",
                        new StringBuffer().append(entryNum).append("_sender_name").toString());
                appendTypedTag(sb,
                        7, (byte) 0);
                // The prefix written here is what validateIndex strips on reading.
                sb.append(MessageXmlHandler.senderPrefix);
                String senderDisplay = getField(mi, 0);

                sb.append(SensorUtils.escapeXmlChars(new StringBuffer(senderDisplay), 0,
                        senderDisplay.length()).toString());
                appendTypedTag(sb,
                        7, (byte) 3);
                appendTypedTag(sb,
                        8, (byte) 5);
                appendTypedTagWithAttribute(sb, 8,
                        (byte) 0, "id",
                        new StringBuffer().append(entryNum).append("_text_").append("1").toString());
                appendTypedTag(sb,
                        7, (byte) 0);
                String textDisplay = getField(mi, 1);

                sb.append(SensorUtils.escapeXmlChars(new StringBuffer(textDisplay), 0,
                        textDisplay.length()).toString());
                appendTypedTag(sb,
                        7, (byte) 3);
                appendTypedTag(sb,
                        8, (byte) 5);
                appendTypedTagWithAttributes(sb, 9,
                        (byte) 6, "id",
                        new StringBuffer().append(entryNum).append("_image_").append("2").toString(),
                        "src", getField(mi, 3));
                appendTypedTag(sb,
                        11, (byte) 4);
            }
        }

        // Closes, in reverse order, the tags opened at the top.
        if (includeAll) {
            appendTypedTag(sb, 6,
                    (byte) 5);
            appendTypedTag(sb, 5,
                    (byte) 5);
            appendTypedTag(sb, 3,
                    (byte) 4);
            appendTypedTag(sb, 0,
                    (byte) 4);
        }

        return count;
    }

    /**
     * Wraps the entry markup in outer tags whose codes depend on includeAll (32 and 34, else 30
     * and 31), with the header before the entries and the file list of handlerVector after them;
     * the open and close calls must stay paired in this order.
     */
    public static void writeBlock(StringBuffer sb, String heading,
            String date, String extra, String imgExtra, Vector handlerVector,
            boolean includeAll, String imageBase) throws IOException {

        appendStartOrEndTag(sb, includeAll ? 32
                : 30, false, true);
        appendHeader(sb, heading, date, extra);
        appendStartOrEndTag(sb, includeAll ? 34
                : 31, false, true);
        appendStartOrEndTag(sb, 17, false, true);
        writeEntries(sb, handlerVector, includeAll);
        appendStartOrEndTag(sb, 17, true, true);
        appendStartOrEndTag(sb, includeAll ? 34
                : 31, true, true);
        appendFileList(sb, handlerVector, imageBase, false);
        appendStartOrEndTag(sb, includeAll ? 32
                : 30, true, true);
    }

    /**
     * Synchronized with the static counter accessors, so saves do not overlap and savedTotal is
     * set under the same lock.
     */
    public static synchronized void saveDiary(final String imageBase,
            final Vector files) throws IOException {
        try {
            StringBuffer sb = new StringBuffer();
            int count = writeEntries(sb, files, true);

            // Stores the full document as Diary.txt in the imageBase folder, then records the zero
            // count.
            FileUtils.writeStringFile(imageBase, true, "Diary.txt", sb);
            setSavedTotal(count);
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Parses Diary.txt from imageBase and appends its rows to files; a missing file (null read)
     * leaves files unchanged.
     */
    public static void loadDiary(final String imageBase,
            final Vector files) throws IOException,
            XmlParseException {
        StringBuffer sb = null;
        DiaryXmlHandler diaryHandler = null;

        try {
            sb = FileUtils.readStringFile(imageBase, "Diary.txt", null);
            if (sb != null) {
                // Reset first: the counter is static and validateEntry only increments it.
                zeroSenderCount = 0;
                diaryHandler = new DiaryXmlHandler(imageBase, files, null,
                        null, null, false);
                XmlParser.setHandler(diaryHandler);
                XmlParser.parse(sb);

                // The saved total is taken from the parse only for the folder returned by
                // FileUtils.getFolderPath(4).
                if (imageBase.equals(FileUtils.getFolderPath(4))) {
                    setSavedTotal(zeroSenderCount);
                }
            }

        } finally {
            // Clears the shared parser even when parsing throws.
            XmlParser.reset();
        }
    }

    /**
     * Precondition: options has at least index + 1 slots; rows from this class have nine.
     */
    public static String getField(final MenuItem item, int index) {
        return (String) item.options.elementAt(index);
    }

    /**
     * Returns the index of the first item matching both type and level, -1 for a null list or no
     * match.
     */
    public static int findCell(final Vector handlers, int msgType,
            int level) {
        if (handlers == null) {
            return -1;
        }
        int size = handlers.size();

        for (int i = 0; i < size; i++) {
            MenuItem mi = (MenuItem) handlers.elementAt(i);

            if (mi.type == msgType && mi.level == level) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a type-32 item labelled with message 131, one level above the last item (level 1 for
     * an empty list), with a count of 276; it is not added to the list.
     */
    public static MenuItem createCell(final Vector handlers) {
        if (handlers == null) {
            return null;
        }

        int level = 1;

        if (handlers.size() > 0) {
            MenuItem last = (MenuItem) handlers.elementAt(handlers.size() - 1);

            level = last.level + 1;
        }
        MenuItem item = new MenuItem(32,
                level, Messages.getString(131),
                null, 0);

        item.count = 276;
        return item;
    }

    /**
     * Removes the type-32 item whose level equals the last item's level, if one is found after
     * index 0; the list must not be empty, since elementAt(-1) throws.
     */
    public static void removeCell(final ItemListCanvas ilc) {
        Vector handlers = ilc.getItems();
        int idx = -1;
        int startIdx = handlers.size() - 1;
        MenuItem last = (MenuItem) handlers.elementAt(startIdx);

        if ((idx = findCell(handlers, 32,
                last.level)) > 0) {
            ItemDataSource li = (MenuItem) handlers.elementAt(idx);

            ilc.removeItem(li);
        }
    }

    /**
     * Builds a nine-slot row for multi-entry mode: date in slots 4 and 6, sender name in 0 and 5,
     * header in 7, content in 1, images in 2 and 3, and "0" in slot 8.
     */
    public static Vector buildRow(final String content,
            final String header, final String imageSrc,
            final String dateStr, final String senderImage,
            final String senderName) {
        Vector row = new Vector(8);

        for (int i = 0; i <= 8; i++) {
            row.addElement(null);
        }

        row.setElementAt(dateStr, 4);
        row.setElementAt(dateStr, 6);
        row.setElementAt(senderName, 5);
        row.setElementAt("0", 8);
        row.setElementAt(content, 1);
        row.setElementAt(header, 7);
        row.setElementAt(imageSrc, 3);
        row.setElementAt(senderImage, 2);
        row.setElementAt(senderName, 0);

        return row;
    }

    /**
     * Sets slot 8 to "1", so writeEntries no longer counts the item among the "0" values.
     */
    public static void markSender(final MenuItem item) {
        Vector opts = item.options;

        opts.setElementAt("1", 8);
    }

    /**
     * All four counter accessors share the class lock with saveDiary.
     */
    public static synchronized int getSavedCount() {
        return savedCount;
    }

    public static synchronized void setSavedCount(int count) {
        savedCount = count;
    }

    public static synchronized int getSavedTotal() {
        return savedTotal;
    }

    public static synchronized void setSavedTotal(int total) {
        savedTotal = total;
    }

    /**
     * Field keys paired by position with the six values writeEntries builds for each group.
     */
    static byte[] tagKeys = {
        0, 1,
        2, 3,
        10, 14
    };
}
