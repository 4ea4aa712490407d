package com.nokia.mid.appl.sensor.util;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.bluetooth.BluetoothDataTransfer;
import com.nokia.mid.appl.sensor.customui.ItemDataSource;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;
import com.nokia.mid.appl.sensor.xml.FolioCodec;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * This is SensorUtils class where all the common methods etc. are handled
 */
public final class SensorUtils {

    private static String prefixText = Messages.getText(249);
    private static Image alertIcon;

    /**
     * Check if specified item contains matching string and return index of all
     * matching items.
     */
    public static Vector findMatchingIndices(String matchStr, int colType) {
        Vector matches = new Vector();
        String lowerMatch = matchStr.toLowerCase(); // convert to lower

        Vector items = (colType == 22)
                ? CollectionXmlHandler.getSecondaryItems()
                : CollectionXmlHandler.getItems();
        StringBuffer itemBuf = new StringBuffer();

        int sz = items.size();
        MenuItem item;
        for (int i = 0; i < sz; i++) { // check each item
            item = (MenuItem) items.elementAt(i);
            String itemId = CollectionXmlHandler.getListValue(item, 4);

            // The index added below is the position in the notes or folios list, boxed as an
            // Integer, not a position in the loaded file.
            String filePath = FileUtils.getTempPath(
                    (colType == 21
                    && !item.hasFlag(MenuItem.FLAG_NOTE))
                    ? 11 : 12, itemId);

            // load folio or note
            Vector fldItems = new Vector();
            try {
                // An item whose file fails to load is skipped and never matches.
                FolioCodec.loadFolio(filePath, fldItems);
            } catch (Exception e) { // failed... no matches
                continue;
            }

            // loop and find match
            itemBuf.delete(0, itemBuf.capacity());
            int msz = fldItems.size();
            MenuItem mi;
            for (int m = 0; m < msz; m++) {
                mi = (MenuItem) fldItems.elementAt(m);
                Object data;
                if (mi.options != null) {
                    // check all options
                    for (int d = 0; d < mi.options.size(); d++) {
                        data = mi.options.elementAt(d);
                        if (data instanceof String) {
                            // convert to lower before concat
                            itemBuf.append(((String) data).toLowerCase());
                            // Options take priority: text is used only when the item has no
                            // options, and only String options are searched.
                            itemBuf.append(" "); // add space
                        }
                    }
                } else if (mi.text != null) {
                    itemBuf.append(mi.text.toLowerCase());
                    itemBuf.append(" "); // add space
                }
            } // for each item in folio/note

            String content = itemBuf.toString();
            // check if this folio contains str
            if (content.indexOf(lowerMatch) != -1) { // add match
                matches.addElement(new Integer(i));
            }
        } // for all items...

        return matches;
    }

    /**
     * Use <code>System.getProperty</code> to obtain a value.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            value = System.getProperty(key);
        } catch (Exception e) {
            value = "";
        }
        // This never returns null. A missing property or an exception both give "".
        return (value != null) ? value : "";
    }

    /**
     * Return a 32-bit integer from specified 4 bytes (big-endian).
     *
     */
    public static final int bytesToIntBE(byte[] data) {
        // The first byte needs no mask, because the left shift by 24 discards any sign extension.
        // data must hold at least 4 bytes.
        return (data[0] << 24) |
                ((data[1] & 0xFF) << 16) |
                ((data[2] & 0xFF) << 8) |
                (data[3] & 0xFF);
    }

    /**
     * Load and return image specified by file path.
     */
    public static Image loadScaledImage(String filePath, int scWidth,
            int scHeight) {
        Image image = null;

        FileConnection fc = null;
        InputStream is = null;
        try {
            fc = (FileConnection) Connector.open(filePath);
            if (fc.exists()) {
                is = fc.openInputStream();
                image = Image.createImage(is);
            } else { // no icon
                image = getPlaceholderImage();
            }
            // Passing -1 for either size keeps the loaded size. The placeholder is also scaled
            // when the file is missing, but not when loading threw.
            if (scWidth > -1 && scHeight > -1) { // resize
                image = scaleImage(image, scWidth, scHeight);
            }
        } catch (Exception e) { // no icon
            image = getPlaceholderImage();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }

        return image;
    }

    /**
     * Return icon image used for UI when no icon data found or set.
     */
    public static Image getPlaceholderImage() {
        return SensorScreens.images[16];
    }

    /**
     * Scale specified image to dw, dh.
     *
     */
    public static Image scaleImage(Image source, int dw, int dh) {
        int dx, dy;
        int sh = source.getHeight();
        int sw = source.getWidth();
        // An image that already fits in both directions is returned as the same object, without
        // copying.
        if (sw <= dw && sh <= dh) { // no need to scale
            return source;
        }
        // image larger than maximum so resize
        if (sh * dw > sw * dh) { // height larger
            dw = (sw * dh) / sh; // keep aspect ratio
        } else { // width larger
            dh = (sh * dw) / sw; // keep aspect ratio
        }

        int destBuffer[] = new int[dw * dh];

        int sourceBuffer[] = new int[sw * sh];

        source.getRGB(sourceBuffer, 0, source.getWidth(), 0, 0,
                source.getWidth(), source.getHeight());
        int idx;

        // 12.20 fixed point step per destination pixel
        int pixelX = (source.getWidth() << 20) / dw;
        int pixelY = (source.getHeight() << 20) / dh;

        int sx, sy;
        int sourcePos;
        int destPos;

        destPos = 0;
        for (dy = 0; dy < dh; dy++) {
            sy = (dy * pixelY) >> 20;
            sourcePos = sw * sy;
            for (dx = 0; dx < dw; dx++) {
                // Adding 1 << 19 (half a pixel) rounds the source column to the nearest pixel
                // instead of truncating. For a step of 4.5 at dx = 1 this gives (4.5 + 0.5) =
                // column 5. Rows are not rounded.
                sx = (dx * pixelX + (1 << 19)) >> 20;
                idx = sx;
                destBuffer[destPos++] = sourceBuffer[idx + sourcePos];
            }
        }
        return Image.createRGBImage(destBuffer, dw, dh, true);

    }

    /**
     * Return width and height for the given UI element kind, packed into the
     * high and low 16 bits of an int.
     *
     */
    public static int packSize(int w, int h) {
        // incase nothing required, 24x24 is default
        int width = 24;
        int height = 24;
        switch (h) {
            case 0:
                width = SensorSettings.labelWidth;
                height = SensorSettings.labelHeight;
                break;
            case 1:
            case 2:
                width = 48;
                height = 36;
                break;
            case 10:
                // Values of w not listed here keep the 24x24 default.
                switch (w) {
                    case 0:
                        width = 40;
                        height = 40;
                        break;
                    case 2:
                        width = 126;
                        height = 92;
                        break;
                    case 3:
                        width = 100;
                        height = 80;
                        break;
                    case 4:
                        width = 100;
                        height = 80;
                        break;
                }
                break;
            case 22:
                width = SensorSettings.labelWidth;
                height = SensorSettings.labelHeight;
                break;
            case 33:
                width = SensorSettings.itemWidth;
                height = SensorSettings.itemHeight;
                break;
            default:
                break;
        }

        // Width goes in the high 16 bits and height in the low 16 bits. For 48x36 this gives
        // 0x00300024.
        return (width << 16 & 0xFFFF0000) | (height & 0xFFFF);
    }

    /**
     * Save specified image image to file
     */
    public static long saveImageToFile(Image jpgImg, int[] fileData, int rw,
            int rh, String path) {
        long fileSize = 0;

        FileConnection fc = null;
        OutputStream fos = null; // use data output
        try {
            // scale and convert to fileData
            if (fileData == null) { // no data so scale
                // convert to rgb data and serialize
                int aw = jpgImg.getWidth();
                int ah = jpgImg.getHeight();

                if (aw > rw || ah > rh) { // need to scale
                    jpgImg = scaleImage(jpgImg, rw, rh);
                }

                rw = jpgImg.getWidth();
                rh = jpgImg.getHeight();
                fileData = new int[rw * rh];
                // convert image to rgb data
                jpgImg.getRGB(fileData, 0, rw, 0, 0, rw, rh);
            } // else data specified so rw, rh in num elements...

            byte[] data = PngEncoder.encode(fileData, rw, rh, (byte) 3);

            fc = (FileConnection) Connector.open(path);
            // An existing file is deleted and recreated so that no old bytes remain.
            if (fc.exists()) { // file exist need to delete first
                fc.delete();
            }
            fc.create(); // new file
            fc.setHidden(true);

            fos = fc.openDataOutputStream();
            fos.write(data);
            fos.flush();

            fileSize = fc.fileSize();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
            try {
                fc.close();
            } catch (Exception e) {
            }
        }

        // This returns 0 if anything failed.
        return fileSize;
    }

    /**
     * Generate a PNG file name from the device address and a random number
     * that no name in the specified list starts with.
     */
    public static String generateUniqueFileName(Vector names) {
        int sz = (names == null) ? 0 : names.size(); // get size

        Random r = new Random();
        int rand;
        boolean unique = false;
        String prefix = null;

        LocalDevice lDevice = BluetoothDataTransfer.getLocalDevice();
        String sysId = null;
        if (lDevice != null) { // get BT address
            sysId = lDevice.getBluetoothAddress();
        } else {
            sysId = System.getProperty("com.nokia.mid.imei");
        }

        while (!unique) { // generate new name for each iteration
            // add random number to the device id
            rand = 10000 + r.nextInt(90000);

            // The name is the Bluetooth address, or else the IMEI property, followed by a 5-digit
            // number from 10000 to 99999. If both are missing, StringBuffer appends "null". The
            // loop retries until no listed name starts with this prefix.
            prefix = new StringBuffer(32).append(sysId).append(
                    Integer.toString(rand)).toString();

            // check that previous names don't start with prefix
            String cName;
            ItemDataSource menuItem;
            unique = true; // assume it is unique
            for (int i = 0; i < sz; i++) {
                // Every element of names must be an ItemDataSource, or the cast throws.
                menuItem = (ItemDataSource) names.elementAt(i);
                cName = menuItem.getText();
                // check if looped name starts with prefix
                if (cName != null && cName.startsWith(prefix)) {
                    // usage in name of note or folio
                    unique = false;
                    break;
                }
            }
        }

        // append PNG extension
        return new StringBuffer(64).append(prefix).append(".png").toString();
    }

    /**
     * Remove all stale unsaved files from all folios and notes. Remove unused
     * png image files.
     *
     */
    public static void cleanupStaleFiles(Vector allItems, String path) {
        FileConnection fc = null;
        try {
            // remove all unsaved files (*.TMP) from folios and notes
            fc = (FileConnection) Connector.open(path);
            // The enumeration is taken before the connection is closed and is still iterated
            // afterwards.
            Enumeration fileItr = fc.list("*.tmp", true);
            fc.close();

            int szAllItems = (allItems == null) ? 0 : allItems.size();
            // loop and check for unsaved items
            while (fileItr.hasMoreElements()) {
                String fileName = (String) fileItr.nextElement();

                boolean fileSaved = false;
                // test to see if this file is one of collection's
                for (int i = 0; i < szAllItems; i++) {
                    MenuItem mni = (MenuItem) allItems.elementAt(i);

                    if (mni.modified) { // item was modified so check name
                        String menuLabel = mni.getText();

                        // A .tmp file is kept only if a modified item carries exactly that file
                        // name as its label. It is renamed to drop the extension, and the label is
                        // updated to match.
                        if (menuLabel != null
                                && menuLabel.equals(fileName)) {
                            int ext = fileName.lastIndexOf('.');
                            if (ext > -1) {
                                // remove extension .tmp
                                String nName = fileName.substring(0, ext);
                                // rename requires rename to be in same folder
                                fc = (FileConnection) Connector.open(path
                                        + nName);
                                // An existing file with the target name is deleted first, because
                                // FileConnection.rename fails when the target name exists.
                                if (fc.exists()) { // need to delete first
                                    fc.delete();
                                }
                                fc.close();
                                fc = (FileConnection) Connector
                                        .open(path + fileName);
                                // collection wasn't saved but this file was
                                // so rename to remove extension
                                fc.rename(nName);
                                fc.close();
                                fileSaved = true;

                                mni.setLabel(nName);
                                break;
                            }
                        }
                    }
                }
                // Any .tmp file not matched to a modified item is deleted. An exception here ends
                // the .tmp pass, but the PNG pass below still runs.
                if (!fileSaved) { // wasn't saved so delete it
                    fc = (FileConnection) Connector.open(path + fileName);
                    fc.delete();
                    fc.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }

        // get list of all png images used in collections
        if (allItems == null) {
            return; // no items
        }
        // get all png files
        FileConnection pngFc = null;
        Enumeration fileItr = null;
        String filePath;
        try { // load PNG files matching number of items in all
            pngFc = (FileConnection) Connector.open(path);
            fileItr = pngFc
                    .list("*.png", true);
            Vector pngItems = new Vector();
            pngFc.close();

            // load all items into vector
            while (fileItr.hasMoreElements()) {
                pngItems.addElement(fileItr.nextElement());
            }

            // create array to store booleans for tracking if an item
            // is used or not
            int pgnSz = pngItems.size();
            boolean[] pngIdentified = new boolean[pgnSz];
            allItems = (allItems == null) ? (new Vector()) : allItems;
            int szItems = allItems.size();
            // initialize to false by default
            for (int i = 0; i < pgnSz; i++) {
                pngIdentified[i] = false;
            }

            MenuItem tmpMkItem;
            String[] options;
            for (int j = 0; j < szItems; j++) {
                tmpMkItem = (MenuItem) allItems.elementAt(j);
                // A PNG counts as used if any item option, or the item's text when it has no
                // options, equals its file name exactly. Every PNG not marked is deleted.
                options = tmpMkItem.getOptions();
                if (options == null) {
                    options = new String[] { tmpMkItem.getText() };
                }
                // check all options (e.g. icon, thumb, full)
                for (int messlen = 0; messlen < options.length; messlen++) {
                    // look for matching PNG
                    // file to mark as used or not...
                    if (options[messlen] != null) {
                        for (int i = 0; i < pgnSz; i++) {
                            if (!pngIdentified[i]
                                    && options[messlen]
                                    .equals((String) pngItems.elementAt(i))) {
                                pngIdentified[i] = true;
                            }
                        }
                    }
                }
            }
            // loop through and check for unused items
            for (int i = 0; i < pgnSz; i++) {
                if (!pngIdentified[i]) { // remove it if not identified
                    // Each delete has its own try block so that one failure does not stop removal
                    // of the remaining files.
                    try {
                        pngFc = (FileConnection) Connector
                                .open(filePath = path
                                        + (String) pngItems.elementAt(i));
                        pngFc.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            pngFc.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                pngFc.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reformat the date string
     *
     * @param str
     *
     */
    public static String reformatDate(String str, int shortFormat) {
        if (str == null || str.length() < 20) {
            return str;
        }

        // extract date and save as d-M-y h:m:s and reformat the date here
        String year = str.substring(2, 4);
        String month = str.substring(5, 7);
        String day = str.substring(8, 10);

        String hour = str.substring(11, 13);
        String min = str.substring(14, 16);
        String sec = str.substring(17, 19);

        if (shortFormat == 0) {
            str = Messages.formatText(107,
                    new String[] { day, month, year, hour, min, sec });
            // remove last seconds
            str = str.substring(0, str.length() - 3);
        } else {
            str = Messages.formatText(108,
                    new String[] { day, month, year });
        }
        return str;
    }

    /**
     * Format specified time in milliseconds as a display date string.
     */
    public static String formatTimestamp(long dateTime, int shortFormat) {
        String text;
        Date dd = new Date(dateTime);
        Calendar cc = Calendar.getInstance();
        cc.setTime(dd);

        TimeZone tzone = TimeZone.getDefault();
        text = toIsoString(cc);

        return reformatDate(text, shortFormat);
    }

    /**
     * Return current date and time in ISO8601 format.
     */
    public static String getCurrentTimestamp() {
        String text;

        // Display current date and time in ISO8601
        Calendar cc = Calendar.getInstance();
        TimeZone tzone = TimeZone.getDefault();
        text = toIsoString(cc);

        return text;
    }

    /**
     * Convert specified calendar to ISO8601 string.
     *
     */
    private static String toIsoString(Calendar cc) {
        return buildIsoString(cc);
    }

    /**
     * Return date time in ISO8601 format
     */
    private static String buildIsoString(Calendar cc) {
        String time = null;
        StringBuffer isoTime = new StringBuffer(50);
        isoTime.append(Integer.toString(cc.get(Calendar.YEAR)));
        isoTime.append("-");

        // Calendar.MONTH is zero-based, hence the + 1.
        isoTime.append(padNumber(cc.get(Calendar.MONTH) + 1, 2));
        isoTime.append("-");
        isoTime.append(padNumber(cc.get(Calendar.DAY_OF_MONTH), 2));
        isoTime.append("T");

        isoTime.append(padNumber(cc.get(Calendar.HOUR_OF_DAY), 2));
        isoTime.append(":");
        isoTime.append(padNumber(cc.get(Calendar.MINUTE), 2));
        isoTime.append(":");
        isoTime.append(padNumber(cc.get(Calendar.SECOND), 2));

        // fixed timezone offset
        isoTime.append("+02:00");
        time = isoTime.toString();

        return time;
    }

    /**
     * Left pad number with '0'
     */
    private static String padNumber(int num, int minDigits) {
        String textNum = Integer.toString(num);
        // The slice of "0000" supplies the missing zeros. For 7 with minDigits 2, substring(1, 2)
        // gives "0", producing "07". minDigits must not exceed 4 or the number's own digit count,
        // or substring throws.
        return (new StringBuffer()).append(
                "0000".substring(
                textNum.length(), minDigits)).append(textNum).toString();
    }

    /**
     * Get the number of characters can be displayed
     *
     */
    public static int getFittingCharCount(String text, int maxWidth, Font font) {
        int strLen = text.length();
        int off = 0;
        // init width to size of prefix text
        int width = font.stringWidth(prefixText);
        int charWidth = width;
        // add until width exceeds limit
        while (charWidth < maxWidth && off < strLen) {
            charWidth += font.charWidth(text.charAt(off++));
        }
        if (off < strLen - 1 || charWidth - width > maxWidth) { // chopped
            return off - 1;
        }

        // check if text wider than max for last character
        if (font.stringWidth(text) > maxWidth) { // need to trunc from char off
            return off - 1;
        }
        return -1; // no string pos
    }

    /**
     * Escape all characters in string that are not permitted in XML.
     *
     */
    public static String escapeXmlString(String str) {
        StringBuffer sb = new StringBuffer(str);
        escapeXmlChars(sb, 0, str.length());
        return sb.toString();
    }

    /**
     * Escape all characters in specified range that are not permitted in XML.
     *
     */
    public static StringBuffer escapeXmlChars(StringBuffer sb, int off, int len) {
        if (sb == null) {
            throw new IllegalArgumentException();
        }
        // off is clamped to 0 and len to the end of the buffer. If off lies past the end, len
        // turns negative and nothing is escaped.
        if (off < 0) { // limit to 0
            off = 0;
        }
        if (len < 0) {
            throw new IllegalArgumentException();
        } else if (off + len > sb.length()) { // limit to end of sb
            len = sb.length() - off;
        }

        char symbol;
        String replaceStr;
        // loop from off to len and escape all invalid chars
        while (len > 0) {
            symbol = sb.charAt(off); // get next symbol and test whether allowed
            if (symbol > 127) { // extended ASCII
                // remove char
                sb.deleteCharAt(off);
                // insert replacement
                replaceStr = toHexEntity(symbol);
                sb.insert(off, replaceStr);
                // move along the length of replace string
                off += replaceStr.length();
            } else if ((symbol >= '!' && symbol < '+') // ASCII symbols
                    || (symbol > ':' && symbol <= '@')
                    || (symbol >= '[' && symbol <= '`')
                    || (symbol >= '{' && symbol <= '\u007f')) {
                // remove char
                sb.deleteCharAt(off);
                // insert replacement
                replaceStr = toHexEntity(symbol);
                sb.insert(off, replaceStr);
                // move along the length of replace string
                off += replaceStr.length();
            } else { // this symbol is valid so move along to next
                off++;
            }
            // calculate next loop
            len--;
        }

        return sb;
    }

    /**
     * Return xml escaped hex entity for char.
     */
    private static String toHexEntity(char symbol) {
        return new StringBuffer().append("&#x")
                .append(Integer.toHexString(symbol)).append(';').toString();
    }

    /**
     * Wrap text according to max char width
     */
    public static String[] wrapText(String str, int width, Font font) {
        System.out.println("String: " + str);
        System.out.println("Width: " + width);
        Vector outText = new Vector();
        int strLen = str.length();
        int start = 0;
        int last = -1;
        char ch;
        int wict = 0;
        while (start < strLen) {
            int i = start;
            while (wict < width && i < strLen) {
                ch = str.charAt(i);
                // A newline forces the line to end by filling the width counter. The line breaks
                // at the last space or newline seen, and that character is dropped. Without one,
                // the line is cut at the width, stepping back one character when it overran.
                if (ch == ' ' || ch == '\n') {
                    if (ch == '\n') {
                        wict = width;
                    }
                    last = i;
                }

                wict += font.charWidth(ch);
                i++;
            }

            if (i < strLen && last > -1) {
                outText.addElement(str.substring(start, last));
                start = last + 1; // add one to trunc space
                last = -1;
            } else {
                if (wict >= width) {
                    i--;
                }
                outText.addElement(str.substring(start, i));
                start = i;
            }

            wict = 0;
        }

        String[] lines = new String[outText.size()];
        for (int n = 0; n < lines.length; ++n) {
            lines[n] = (String) outText.elementAt(n);
        }
        return lines;
    }

    /**
     * Write hexadecimal txtBytes as 6 bytes to specified data.
     */
    public static void writeHexBytes(byte[] data, int index, String txtBytes) {
        long addr = Long.parseLong(txtBytes, 16);
        // Only the low 48 bits of the parsed hex are written, big-endian, at index to index + 5.
        // For example, "0123456789AB" gives 01 23 45 67 89 AB. The array needs 6 bytes from index
        // on.
        data[index] = (byte) ((addr & 0xFF0000000000l) >>> 40 & 0xFF);
        data[index + 1] = (byte) ((addr & 0xFF00000000l) >>> 32 & 0xFF);
        data[index + 2] = (byte) ((addr & 0xFF000000l) >>> 24 & 0xFF);
        data[index + 3] = (byte) ((addr & 0xFF0000l) >>> 16 & 0xFF);
        data[index + 4] = (byte) ((addr & 0xFF00l) >>> 8 & 0xFF);
        data[index + 5] = (byte) (addr & 0xFF);
    }

    /**
     * Create PID string using hardware address and collection ID.
     */
    public static String buildPid(String hostID, String colId) {
        byte[] plhIdBytes = colId.getBytes();

        byte[] hexPidBuf = new byte[6 + colId.length()];
        writeHexBytes(hexPidBuf, 0, hostID);
        // add collection ID bytes
        for (int i = 6; i < hexPidBuf.length; i++) {
            hexPidBuf[i] = plhIdBytes[i - 6];
        }
        String pidTxt = HexEncoder.encode(hexPidBuf);

        // compute checksum hash
        int checksum = xorChecksum(hexPidBuf, 0, 6);

        String hexChecksum = Integer.toHexString(checksum);
        // The format is "pid:", then uppercase hex of the 6 address bytes and the collection ID
        // bytes, then the checksum, then "." and the collection ID.
        return new StringBuffer().append("pid:").append(
                pidTxt.toUpperCase()).append(
                hexChecksum.toUpperCase()).append(
                ".").append(colId).toString();
    }

    /**
     * Read in 16 bit short big endian data from bytes.
     *
     */
    public static final int readShortBE(byte[] data) {
        // Both bytes are masked, so the result is 0 to 65535.
        return (data[0] & 0xFF) << 8 | data[1] & 0xFF;
    }

    /**
     * Generate error checksum using XOR from off up to index len.
     */
    private static int xorChecksum(byte[] data, int off, int len) {
        int xor = 0;
        // len is the end index, exclusive, not a count.
        for (int i = off; i < len; i++) {
            xor ^= data[i] & 0xFF;
        }
        return xor;
    }

    /**
     * Create an Alert using specified text and timeout.
     */
    public static Alert createAlert(String text, int timeout) {
        if (alertIcon == null) {
            alertIcon = null;
        }
        Alert alert = new Alert("\n", text, alertIcon, null);
        alert.setTimeout(timeout);
        // remove indicator
        alert.setIndicator(null);
        return alert;
    }

    /**
     * Configure specified alert to handle commands
     */
    public static Alert configureAlert(Alert alert, CommandListener itemListener) {
        // Only timed alerts get the listener and lose the dismiss command. Alerts set to FOREVER
        // are returned unchanged.
        if (alert.getTimeout() != Alert.FOREVER)
        {
            if (itemListener != null) {
                alert.setCommandListener(itemListener);
            }
            alert.removeCommand(Alert.DISMISS_COMMAND);// do not allow dismiss
        }
        return alert;
    }

    /**
     * Count number of files and folders in the application root folder,
     * creating the folder if missing.
     */
    public static int countFiles() {
        int fileCount = 0;
        Enumeration virPath = null;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(FileUtils.getFolderPath(7));
            // The folder is created if missing. The count includes folders and hidden files, and
            // it is 0 on any failure.
            if (!fc.exists()) {
                fc.mkdir();
            }
            // NB: * returns directories and files
            virPath = fc.list("*", true);
            while (virPath.hasMoreElements()) {
                fileCount++;
                virPath.nextElement();
            }
            fc.close();
        } catch (Exception e) {
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }
        return fileCount;
    }

    /**
     * Setup gauge.
     */
    public static Gauge createGauge() {
        // This is an indefinite, continuously running gauge with no value to update.
        return new Gauge(null, false, Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING);
    }
    
    /**
     * Rotate image pixels 90 degrees
     *
     */
    public static int[] rotateImagePixels(int[] data, int width, int height) {  
        int[] cwData = new int[width * height];
        
        int sFfsset;
        for (int r = 0; r < height; r++) {
            sFfsset = width * r;
            for (int c = 0; c < width; c++) {
                // This rotates clockwise by 90 degrees. Pixel (row r, col c) goes to row c, column
                // height-1-r of an output that is height pixels wide and width pixels tall.
                // Callers must swap width and height for the result.
                cwData[((c + 1) * height) - r - 1] = data[sFfsset + c];
            }
        }
        
        return cwData;
    }
}
