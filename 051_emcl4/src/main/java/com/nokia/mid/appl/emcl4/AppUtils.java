package com.nokia.mid.appl.emcl4;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;

/**
 * Provides utility methods for the application.
 */
public final class AppUtils {

    /**
     * The names of the months in English, used for formatting HTTP dates.
     */
    public static final String[] MONTH_NAMES = new String[] { "Jan", "Feb",
            "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
            "Dec", };

    /**
     * The names of the days in English, used for formatting HTTP dates.
     */
    public static final String[] DAY_NAMES = new String[] { "Sun", "Mon",
            "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", };

    /**
     * Names of common time zones, e.g. PST.
     */
    public static final String[] TIME_ZONE_NAMES = new String[] { "UT", "GMT",
            "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT", };

    /**
     * Offsets in hours for the time zones in {@link #TIME_ZONE_NAMES}.
     */
    public static final int[] TIME_ZONE_OFFSETS = new int[] { 0, 0, -5, -4, -6,
            -5, -7, -6, -8, -7, };

    /** number of images */
    public static int imageCount = 33;

    /** cache of images */
    public static Image[] imageCache = null;
    /**
     * A 1x1 mutable image created once at class load and shared as the icon of every alert from
     * createInfoAlert.
     */
    public static Image blankImage = Image.createImage(1, 1);

    /**
     * System properties keys for getting paths to different file directories on the phone.
     */
    private static final String[] FILE_DIR_PROPERTIES = { "fileconn.dir.photos", "fileconn.dir.videos",
            "fileconn.dir.music", "fileconn.dir.recordings", };

    /**
     * Pairs of file extensions and their MIME types. The last pair is the default.
     */
    protected static final String[] MIME_TYPES = { ".ott",
            "audio/vnd.nok-ringingtone", ".nrt",
            "application/vnd.nokia.ringing-tone", ".ott",
            "application/ringing-tones", ".mp3", "audio/mpeg3", ".wav",
            "audio/wav", ".amr", "audio/amr", ".aac", "audio/mp4", ".qcp",
            "audio/vnd.qcelp", ".qcelp", "audio/vnd.qcelp", ".3gpp",
            "audio/3gpp2", ".3gpp", "audio/3gpp", ".3gpp", "video/3gpp",
            ".3g2", "audio/3gpp2", ".m4a", "audio/m4a", ".midi", "audio/midi",
            ".mid", "audio/midi", ".mid", "audio/x-mid", ".mid", "audio/x-midi",
            ".midi", "audio/x-mid", ".rmi", "audio/mid", ".kar", "audio/x-midi",
            ".midi", "audio/x-midi", ".awb", "audio/amr-wb", ".spmid",
            "audio/sp-midi", ".smf", "audio/sp-midi", ".xmf", "audio/sp-midi",
            ".mxmf", "audio/vnd.nokia.mobile-xmf", ".rmf", "audio/rmf", ".au",
            "audio/basic", ".3gp", "audio/3gpp", ".m3u", "audio/m3u", ".imy",
            "text/x-imelody", ".vmr", "audio/VMR-WB", ".vmi", "audio/VMR-WB",
            ".mmf", "application/vnd.smaf", ".evc", "audio/evrc", ".evr",
            "audio/evrc", ".jts", "audio/x-tone-seq", ".wma", "audio/x-ms-wma",
            ".3ga", "audio/3gpp", ".fif", "image/jpeg", ".nwp",
            "image/vnd.nok-wallpaper", ".jpg", "image/jpeg", ".jpeg",
            "image/jpeg", ".jpeg", "image/jpeg", ".jpg", "image/jpg", ".png",
            "image/png", ".tif", "image/tiff", ".otb",
            "image/vnd.nokia.ota-bitmap", ".obmp",
            "image/vnd.nokia.ota-bitmap", ".ota",
            "image/vnd.nokia.ota-bitmap", ".otb", "image/x-ota-bitmap", ".obmp",
            "image/x-ota-bitmap", ".ota", "image/x-ota-bitmap", ".gif",
            "image/gif", ".gif", "image/gif", ".wbmp", "image/vnd.wap.wbmp",
            ".c3d", "image/vnd.nok-3Dscreensaver", ".opl",
            "image/vnd.nok-oplogo", ".oplc", "image/vnd.nok-oplogo-color",
            ".bmp", "image/bmp", ".n3a", "image/vnd.nok-3dscreensaver", ".m3g",
            "application/m3g", ".svg", "image/svg+xml", ".svgz",
            "image/svg+xml", ".swf", "application/x-shockwave-flash", ".txt",
            "text/plain", ".list", "text/plain", ".log", "text/plain", ".lst",
            "text/plain", ".pl", "text/plain", ".text", "text/plain", ".html",
            "text/html", ".xml", "text/xml", ".xhtml", "application/xhtml+xml",
            ".xhtml", "application/vnd.wap.xhtml+xml", ".rtf", "text/richtext",
            ".jad", "text/vnd.sun.j2me.app-descriptor", ".vcs",
            "text/x-vcalendar", ".vcf", "text/x-vcard", ".wml",
            "text/vnd.wap.wml", ".wmls", "text/vnd.wap.wmlscript", ".mrv",
            "application/x-mrv.xml", ".mm", "application/x-mrm-txt", ".cvg",
            "***CVG (Binary SVG)", ".css", "text/css", ".cod",
            "text/x-co-desc", ".ptt", "application/vnd.nok.ptt.group-wbxml",
            ".gcd", "text/x-pcs-gcd", ".dd", "application/vnd.oma.dd+xml",
            ".xml", "application/vnd.oma.dd+xml", ".dm",
            "application/vnd.oma.drm.message", ".drc",
            "application/vnd.oma.drm.rights+wbxml", ".dr",
            "application/vnd.oma.drm.rights+xml", ".dcf",
            "application/vnd.oma.drm.content", ".odf",
            "application/vnd.oma.drm.dcf", ".EXT", "x-obex/unknown", ".EXT",
            "application/octet-stream" // default
    };

    /**
     * Static helpers only; the class is not instantiated.
     */
    private AppUtils() {
        // intentionally blank
    }

    /**
     * Loads the specified RAW alpha map and colorizes the resulting image with the specified color. Unless the
     * application is currently in the Arabic style mode, each row of the image is mirrored horizontally.
     *
     * @param path
     *            absolute path to the resource
     * @param color
     *            <code>0xRRGGBB</code>
     */
    private static void loadAlphaMask(final String path, final int color) {
        Class cls = AppUtils.class;
        final DataInputStream in = new DataInputStream(cls.getResourceAsStream(path));
        try {
            // The resource starts with width and height as two big-endian ints, followed by width
            // * height alpha bytes in row order. A file that ends early raises EOFException, and
            // imageCache[0] is then left unset.
            final int width = in.readInt();
            final int height = in.readInt();
            final int[] rgbData = new int[width * height];
            final int colorPrefix = color & 0x00FFFFFF;
            int rgbIndex;
            int normalIndex = 0;
            int x = 0;
            int y = 0;
            while (normalIndex < rgbData.length) {
                final int alpha = in.readByte() & 0xFF;
                rgbIndex = normalIndex;
                // Each pixel takes its alpha from the file and its RGB from color, e.g. alpha 0x80
                // with color 0x3366FF gives 0x803366FF. Any top byte in color is masked off above.
                final int rgb = (alpha << 24) | colorPrefix;
                // Outside Arabic style each row is stored right to left: x counts pixels within
                // the current row and is reset, with y advanced, when normalIndex reaches a
                // multiple of width. With width 4, input pixel 5 lands at 1 * 4 + (4 - 1 - 1) = 6.
                if (com.nokia.mid.appl.emcl4.data.SettingsStore.isArabicStyle() == false) {
                    // The x > 0 test keeps the very first pixel, normalIndex 0, in row 0 instead
                    // of advancing y before anything has been written.
                    if ((normalIndex % width) == 0 && x > 0) {
                        x = 0;
                        ++y;
                    }
                    rgbIndex = y * width + (width - x - 1);
                }
                rgbData[rgbIndex] = rgb;
                ++normalIndex;
                ++x;
            }
            // This writes straight into imageCache, so the cache must already be allocated;
            // getImage does that before calling here.
            imageCache[0] = Image.createRGBImage(rgbData, width, height, true);
            System.gc();

        } catch (final IOException e) {
            // Only I/O failures end here. Other runtime exceptions, such as one caused by a
            // missing resource, pass on to getImage, which catches them.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (final IOException ioe) {
                // close quietly
            }
        }
    }

    /**
     * Retrieves a cached copy of the specified image. The cache helps to prevent the image data from being loaded from
     * the JAR package multiple times.
     *
     * @param imageId
     *            identifier of the image; 0 is the colorized alpha mask, 1 the check mark and any other value loads
     *            the image "/(imageId - 2).png"
     * @param color
     *            color in the <code>0xRRGGBB</code> format, used for the alpha mask
     * @return the image, or <code>null</code> if it could not be loaded.
     */
    public static Image getImage(final int imageId, final int color) {
        if (imageCache == null) {
            imageCache = new Image[imageCount];
        }
        // imageId must be in 0..imageCount - 1 (33 slots). An id outside that range throws before
        // the try block is reached.
        if (imageCache[imageId] == null) {
            String path = "/";
            switch (imageId) {
            case 0:
                path += "alpha.dat";
                break;
            case 1:
                path += "chk.png";
                break;
            default:
                // Ids from 2 upward map to numbered resources, e.g. id 27 loads "/25.png".
                path += (imageId - 2) + ".png";
            }
            try {
                // color matters only on the first successful load of id 0. Later calls return the
                // cached mask whatever color they pass.
                if (imageId == 0) {
                    loadAlphaMask(path, color);
                } else {
                    imageCache[imageId] = Image.createImage(path);
                }
            } catch (final Exception e) {
                // A failed load leaves the slot null. This call returns null, and the next call
                // tries the load again.
                e.printStackTrace();
            }
        }
        return imageCache[imageId];
    }

    /**
     * Retrieves the name of the last folder described in the specified IMAP folder path, e.g. in "code/emcl4/"
     * "emcl4" would be returned.
     *
     * @param fullFolderPath
     *            full path to the folder delimited by '/', e.g. "code/emcl4/"
     * @return name of the folder
     */
    public static String getParentFolderName(final String fullFolderPath) {
        // The path must contain '/'. "code/emcl4/" gives endIndex 10 and startIndex 5, hence
        // "emcl4". "emcl4/" also gives "emcl4", because the second lastIndexOf returns -1. Without
        // the trailing slash, "code/emcl4" gives "code".
        final int endIndex = fullFolderPath.lastIndexOf('/');
        final int startIndex = fullFolderPath.lastIndexOf('/', endIndex - 1) + 1;
        return fullFolderPath.substring(startIndex, endIndex);
    }

    /**
     * Creates a new informational alert.
     *
     * @param text
     *            alert text
     * @return alert component
     */
    private static Alert createInfoAlert(final String text) {
        return new Alert("\n", text, blankImage, AlertType.INFO);
    }

    /**
     * Creates a new informational alert and sets the specified command listener.
     *
     * @param text
     *            alert text
     * @param listener
     *            listener to set on the alert
     * @param okCmd
     *            ok command to show on the alert
     * @param cancelCmd
     *            cancelCommand to show on the alert
     * @return the alert.
     */
    public static Alert createAlert(final String text, final CommandListener listener, final Command okCmd,
            final Command cancelCmd) {
        final Alert a = createInfoAlert(text);
        // Per MIDP, adding a command removes the alert's default Dismiss command, and two or more
        // commands make the alert modal. The listener must therefore handle closing it.
        a.addCommand(okCmd);
        a.addCommand(cancelCmd);
        a.setCommandListener(listener);
        return a;
    }

    /**
     * Creates a new progress form.
     *
     * @param label
     *            label for the progress indicator
     * @param cmdListener
     *            command listener for the form
     * @param cancelCmd
     *            cancel command to show on the form
     * @return the progress form.
     */
    public static Form createProgressForm(final String label, final CommandListener cmdListener, final Command cancelCmd) {
        final Form f = new Form("\n");
        // A non-interactive gauge accepts CONTINUOUS_RUNNING only with INDEFINITE as its maximum.
        f.append(new Gauge(label, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        f.addCommand(cancelCmd);
        f.setCommandListener(cmdListener);
        return f;
    }

    /**
     * Creates a new list with the specified elements.
     *
     * @param title
     *            title for the list
     * @param elements
     *            text for the items of the list
     * @param icons
     *            icons for the items of the list
     * @param cmdListener
     *            command listener for the list
     * @param cancelCmd
     *            cancel command for the list
     * @return the list.
     */
    public static List createList(final String title, final String[] elements, final Image[] icons,
            final CommandListener cmdListener, final Command cancelCmd) {
        // In IMPLICIT mode a selection reaches the listener as List.SELECT_COMMAND. icons may be
        // null, or must hold one slot per element.
        final List list = new List(title, List.IMPLICIT, elements, icons);
        list.addCommand(cancelCmd);
        list.setCommandListener(cmdListener);
        return list;
    }

    /**
     * Creates a new informational alert that is automatically dismissed after the specified interval.
     *
     * @param text
     *            alert text
     * @param millis
     *            number of milliseconds after which the alert is dismissed
     * @return the alert.
     */
    public static Alert createTimedInfoAlert(final String text, final int millis) {
        final Alert a = new Alert("\n", text, null, AlertType.INFO);
        a.setTimeout(millis);
        return a;
    }

    /**
     * Creates a new error alert that is automatically dismissed after the specified interval.
     *
     * @param text
     *            alert text
     * @param millis
     *            number of milliseconds after which the alert is dismissed
     * @return the alert.
     */
    public static Alert createTimedErrorAlert(final String text, final int millis) {
        final Alert a = new Alert("\n", text, null, AlertType.ERROR);
        a.setTimeout(millis);
        return a;
    }

    /**
     * Creates a new confirmation alert that is automatically dismissed after the specified interval.
     *
     * @param text
     *            alert text
     * @param millis
     *            number of milliseconds after which the alert is dismissed
     * @return the alert.
     */
    public static Alert createTimedConfirmationAlert(final String text, final int millis) {
        final Alert a = new Alert("\n", text, null, AlertType.CONFIRMATION);
        a.setTimeout(millis);
        return a;
    }

    /**
     * Creates a new StringItem with the specified label and contents using a 'normal', unmodified font.
     *
     * @param label
     *            label for the item, <code>null</code> if a label is not required
     * @param text
     *            text for the item
     * @return the StringItem.
     */
    public static StringItem createStringItem(final String label, final String text) {
        final StringItem item = new StringItem(label, text);
        item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        return item;
    }

    /**
     * Creates a new exclusive choice group (equivalent to radio buttons). The items of the choice group contain no
     * icons.
     *
     * @param label
     *            label for the choice group
     * @param items
     *            item labels, must not be null
     * @return the choice group.
     */
    public static ChoiceGroup createExclusiveChoiceGroup(final String label, final String[] items) {
        // The image array must be as long as items; its all-null entries mean no icons.
        final ChoiceGroup choice = new ChoiceGroup(label, Choice.EXCLUSIVE, items, new Image[items.length]);
        choice.setFitPolicy(Choice.TEXT_WRAP_ON);
        return choice;
    }

    /**
     * Creates a new multiple choice group (equivalent to checkboxes). The items of the choice group contain no icons.
     *
     * @param label
     *            label for the choice group
     * @param items
     *            item labels, must not be null
     * @return the choice group.
     */
    public static ChoiceGroup createMultipleChoiceGroup(final String label, final String[] items) {
        // The image array must be as long as items, as for the exclusive group.
        final ChoiceGroup choice = new ChoiceGroup(label, Choice.MULTIPLE, items, new Image[items.length]);
        choice.setFitPolicy(Choice.TEXT_WRAP_ON);
        return choice;
    }

    /**
     * Creates a new form containing a single StringItem with the specified text.
     *
     * @param title
     *            title for the form (may be empty or even null)
     * @param text
     *            text for the StringItem
     * @param listener
     *            command listener for the form
     * @param okCmd
     *            Ok command for the form
     * @param backCmd
     *            Back command for the form
     * @return the form.
     */
    public static Form createForm(final String title, final String text, final CommandListener listener,
            final Command okCmd, final Command backCmd) {
        final Form form = new Form(title);
        form.append(createStringItem(null, text));
        form.addCommand(okCmd);
        form.addCommand(backCmd);
        form.setCommandListener(listener);
        return form;
    }

    /**
     * Creates a new text field that truncates the initial contents from the right-hand side if necessary.
     *
     * @param label
     *            label for the field
     * @param text
     *            initial value for the field
     * @param maxSize
     *            maximum size for the field (in UI considered characters)
     * @param constraints
     *            of the field
     * @return the field.
     */
    public static TextField createTextField(final String label, final String text, final int maxSize,
            final int constraints) {
        // text must not be null. Truncation keeps the initial value within maxSize, which the
        // TextField constructor requires.
        return new TextField(label, truncate(text, maxSize, false), maxSize, constraints);
    }

    /**
     * Creates a new text box that truncates the initial contents from the right-hand side if necessary.
     *
     * @param title
     *            title of the text box
     * @param text
     *            initial text in the text box
     * @param maxSize
     *            maximum size for the text box (in UI considered characters)
     * @param constraints
     *            for the text box
     * @return the text box.
     */
    public static TextBox createTextBox(final String title, final String text, final int maxSize, final int constraints) {
        // text must not be null. Truncation keeps the initial value within maxSize, which the
        // TextBox constructor requires.
        return new TextBox(title, truncate(text, maxSize, false), maxSize, constraints);
    }

    /**
     * Checks if the specified string matches 'true'. The specified value is trimmed and converted to lower case before
     * it's checked.
     *
     * @param text
     *            a boolean String, e.g. "true"
     * @param defaultValue
     *            Return value if text is null.
     * @return true if and only if the string contains 'true' in upper case, lower case, etc.
     */
    public static boolean parseBoolean(final String text, final boolean defaultValue) {
        if (text != null) {
            // " TRUE " gives true. Any other text, including "yes" or "1", gives false;
            // defaultValue is used only for null.
            return text.trim().toLowerCase().equals("true") ? true : false;
        } else
            return defaultValue;

    }

    /**
     * Pads the specified string so it's at least as long as the specified number of characters. The extra padding
     * characters are inserted at the beginning of the string. Longer strings are cut to their last <code>width</code>
     * characters. If the specified string is <code>null</code>, <code>width</code> number of
     * <code>charToPadWith</code> characters are returned.
     *
     * @param width
     *            number of characters to pad the string to
     * @param charToPadWith
     *            character to use for padding
     * @param str
     *            input string
     * @return the padded string.
     */
    public static String padLeft(final int width, final char charToPadWith, final String str) {
        String result = "";
        String toPad = str;
        // Width pad characters are built first, then only as many are kept as the string is short.
        // Width 2 with "7" gives "07"; with "123" it gives "23", the last two characters.
        for (int i = 0; i < width; i++) {
            result += charToPadWith;
        }
        if (toPad != null) {
            if (toPad.length() > width) {
                result = toPad.substring(toPad.length() - width, toPad.length());
            } else {
                final String padPart = result.substring(0, result.length() - toPad.length());
                result = padPart + toPad;
            }
        }
        return (result);
    }

    /**
     * Formats the specified number of milliseconds using a localized message that receives the days (only if the
     * duration is at least one day), hours, minutes and seconds; hours, minutes and seconds are padded to two digits.
     *
     * @param durationMs
     *            amount of time in milliseconds
     * @return formatted string.
     */
    public static String formatDuration(final long durationMs) {
        String formattedDate = null;
        String dayPart = null;
        String hourPart;
        String minutePart;
        String secondPart;
        // Negative durations are treated as zero.
        final long duration = Math.max(0, durationMs);
        // For example, 90061000 ms is 1 day, 1 h, 1 min and 1 s, giving args {"1", "01", "01",
        // "01"}.
        final int days = (int) (duration / (1000L * 60 * 60 * 24));
        long remainder = (duration - (days * 1000L * 60 * 60 * 24));
        final int hours = Math.max(0, Math.min(23, (int) (remainder / (1000 * 60 * 60))));
        remainder -= (hours * 1000 * 60 * 60);
        final int minutes = Math.max(0, Math.min((int) (remainder / (1000 * 60)), 59));
        remainder -= (minutes * 1000 * 60);
        final int seconds = Math.max(0, Math.min((int) (remainder / 1000), 60));
        int key;
        String[] args;
        int argIndex;
        if (days > 0) {
            // Duration displayed with days
            dayPart = String.valueOf(days);
            hourPart = padLeft(2, '0', String.valueOf(hours));
            minutePart = padLeft(2, '0', String.valueOf(minutes));
            secondPart = padLeft(2, '0', String.valueOf(seconds));
            key = 89; // message for a duration with days
            args = new String[] { dayPart, hourPart, minutePart, secondPart };
            argIndex = 3;
        } else {
            // Duration displayed without days
            hourPart = padLeft(2, '0', String.valueOf(hours));
            minutePart = padLeft(2, '0', String.valueOf(minutes));
            secondPart = padLeft(2, '0', String.valueOf(seconds));
            key = 90; // message for a duration without days
            args = new String[] { hourPart, minutePart, secondPart };
            argIndex = 2;
        }
        // This writes the same padded seconds into the last argument slot, where secondPart
        // already is.
        args[argIndex] = padLeft(2, '0', String.valueOf(seconds));
        formattedDate = Messages.format(key, args);
        return (formattedDate);
    }

    /**
     * Truncates the string if necessary.
     *
     * @param input
     *            a non-null string to limit
     * @param maxSize
     *            maximum size for the string
     * @param showMoreChar
     *            a boolean value indicating whether a 'more text' char should be appended to the string
     * @return truncated string
     */
    public static String truncate(final String input, final int maxSize, final boolean showMoreChar) {
        String output = input;
        if (output.length() > maxSize) {
            // Longer input keeps maxSize - 1 characters whether or not the ellipsis is appended,
            // so "abcdef" with maxSize 4 becomes "abc" or "abc…". input must not be null, and
            // maxSize must be at least 1 whenever input is longer.
            output = output.substring(0, maxSize - 1);
            if (showMoreChar) {
                output += (char) 0x2026;
            }
        }
        return output;
    }

    /**
     * Tries to parse an integer from the specified string. If the parsing fails, e.g. because the string is not a valid
     * integer, then the specified default value is returned.
     *
     * @param str
     *            String representation of the int to parse
     * @param defaultValue
     *            default value to return if string is not valid
     * @return parsed integer or the default value.
     */
    public static int parseIntOrDefault(final String str, final int defaultValue) {
        int result = defaultValue;
        if (str != null) {
            try {
                // NumberFormatException is an IllegalArgumentException. parseInt does not trim, so
                // " 42" gives the default.
                result = Integer.parseInt(str);
            } catch (final IllegalArgumentException ex) {
                // Number format is not valid. Return the default value.
            }
        }
        return (result);
    }

    /**
     * Parses the name and URL from an input string of format: "name" <url>
     *
     * @param input
     *            the string to parse, not null
     * @return array containing name on position zero and url on position one.
     */
    public static String[] parseNameAndUrl(final String input) {
        String name = "";
        String url = "";
        int quoteStartIndex = -1;
        int quoteEndIndex = -1;
        int ltIndex = -1;
        int gtIndex = -1;
        // States: 0 before any token, 1 inside a quoted name, 2 after the closing quote, 3 inside
        // <...>. For example, "\"Alex\" <a@x>" gives {"Alex", "a@x"}.
        int state = 0;
        final String str = input;
        for (int i = 0; i < str.length(); i++) {
            switch (state) {
            case 0:
                if (str.charAt(i) == '"') {
                    state = 1;
                    quoteStartIndex = i;
                } else if (str.charAt(i) == '<') {
                    state = 3;
                    ltIndex = i;
                }
                break;
            case 1:
                if (str.charAt(i) == '"') {
                    state = 2;
                    quoteEndIndex = i;
                    if (quoteStartIndex + 1 < str.length() && quoteStartIndex >= 0) {
                        name = str.substring(quoteStartIndex + 1, quoteEndIndex);
                    }
                }
                break;
            case 2:
                if (str.charAt(i) == '<') {
                    state = 3;
                    ltIndex = i;
                }
                break;
            case 3:
                if (str.charAt(i) == '>') {
                    gtIndex = i;
                    if (ltIndex + 1 < str.length() && ltIndex >= 0) {
                        ltIndex++;
                        url = str.substring(ltIndex, gtIndex);
                    }
                    // An unquoted name is taken from before '<' only when '<' is at index 2 or
                    // later. "A <a@x>" gives name "A", while "A<a@x>" gives none.
                    if (quoteStartIndex == -1 && ltIndex - 1 > 1) {
                        name = str.substring(0, ltIndex - 1).trim();
                    }
                }
                break;
            default:
                break;
            }
        }

        // Input with neither a quote nor '<' is the url itself. A quote without any '<' leaves the
        // url empty.
        if (quoteStartIndex == -1 && ltIndex == -1) {
            url = str;
        }
        final String[] result = { name, url };
        return (result);
    }

    /**
     * Returns the index of the specified substring within the byte data, case sensitive.
     *
     * @param input
     *            the data in which to search for the substring.
     * @param subStr
     *            the substring to search for.
     * @param startIndex
     *            the index to the position in the data from which to start searching for the substring.
     * @param endIndex
     *            the index to the position in the data where the search should end.
     * @return the position of the substring if found or -1 if not found.
     */
    public static int indexOfString(final byte[] input, final String subStr, final int startIndex, final int endIndex) {
        final int subStrLength = subStr.length();
        // subStr must be non-empty. Characters are compared with signed bytes, so only characters
        // 0-127 can ever match.
        final char delimiter1 = subStr.charAt(0);
        for (int index = startIndex; index < endIndex; index++) {
            // Find first instance
            if ((index = indexOfChar(input, delimiter1, index, endIndex)) <= -1) {
                return -1;
            }
            // Check the subsequent characters
            int i;
            for (i = 1; i < subStrLength; i++) {
                // A candidate that would run past endIndex ends the search with -1.
                if (index + i > endIndex) {
                    return -1;
                }
                if (subStr.charAt(i) != input[index + i]) {
                    // Character did not match
                    break;
                }
            }
            if (i == subStrLength) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first occurrence of the specified character within the byte data.
     *
     * @param input
     *            the data in which to search for the character.
     * @param subPattern
     *            the character to search for.
     * @param startPos
     *            the index to the position in the data from which to start searching for the character.
     * @param endPos
     *            the index to the position in the data where the search should end (exclusive).
     * @return the position of the character if found or -1 if not found.
     */
    public static int indexOfChar(final byte[] input, final char subPattern, final int startPos, final int endPos) {
        int i = startPos;
        // endPos is exclusive. If startPos >= endPos, -1 is returned without reading anything.
        while (i < endPos && subPattern != input[i]) {
            i++;
        }
        if (i >= endPos) {
            i = -1; // Not found
        }
        return i;
    }

    /**
     * Parses an integer value from the specified byte array, limiting the search to the positions specified with
     * startIndex and endIndex (inclusive).
     *
     * @param input
     *            input data
     * @param startIndex
     *            index of the first digit in the input data
     * @param endIndex
     *            index of the last digit in the input data
     * @return parsed value.
     */
    public static int parseDigits(final byte[] input, final int startIndex, final int endIndex) {
        int ret = 0;
        boolean negative = false;
        // Every non-digit is ignored and any '-' anywhere negates the result. Bytes "1-2" give -12
        // and "12:30" give 1230. endIndex is inclusive, and long digit runs overflow int silently.
        for (int i = startIndex; i <= endIndex; i++) {
            if (input[i] >= '0' && input[i] <= '9') {
                ret = ret * 10 + (input[i] - '0');
            } else if (input[i] == '-') {
                negative = true;
            }
        }
        if (negative == true) {
            ret = -ret;
        }
        return ret;
    }

    /**
     * Checks if the input string contains backslash or quote characters and adds preceding backslash to them.
     *
     * @param input
     *            input string to quote
     * @return the string that may contain quotes and backslashed to represent backslashes and quotes.
     */
    public static String escapeQuotesAndBackslashes(final String input) {
        String result = input;
        int index = 0;
        final String search = "\\";
        while ((index = result.indexOf(search, index)) > -1) {
            // "\" is found in the string, escape it with preceding backslash.
            result = result.substring(0, index) + "\\" + result.substring(index, result.length());
            index += 2; // Skip the inserted backslash and the escaped character.
        }
        // Backslashes must be doubled before quotes are escaped; otherwise the backslashes added
        // for quotes would be doubled too. a"b\c becomes a\"b\\c.
        index = 0;
        final String search2 = "\"";
        while ((index = result.indexOf(search2, index)) > -1) {
            // A quote is found in the string, mask it with preceding backslash.
            result = result.substring(0, index) + "\\" + result.substring(index, result.length());
            index += 2; // Skip the inserted backslash and the escaped character.
        }
        return result;
    }

    /**
     * Returns the index of the specified substring within the byte data, ignoring case.
     *
     * @param input
     *            the data in which to search for the substring.
     * @param subStr
     *            the sub string to search for, e.g. "from".
     * @param startIndex
     *            the index to the position in the data from which to start searching for the substring.
     * @param endIndex
     *            the index to the position in the data where the search should end.
     * @return the position of the substring if found or -1 if not found.
     */
    public static int indexOfIgnoreCase(final byte[] input, final String subStr, final int startIndex, final int endIndex) {
        int i = startIndex;
        // subStr is lower-cased with String.toLowerCase, but only ASCII A-Z in the data are folded
        // below.
        final String lowercaseTemp = subStr.toLowerCase();
        if (startIndex < 0 || endIndex < 0) {
            return -1;
        }
        for (; i < endIndex; i++) {
            int j;
            for (j = 0; j < lowercaseTemp.length(); j++) {
                // A candidate running into endIndex (exclusive) ends the search. An empty subStr
                // returns startIndex when startIndex < endIndex.
                if (i + j >= endIndex) {
                    return -1;
                }
                byte ch1 = input[i + j];
                final char ch2 = lowercaseTemp.charAt(j);
                if (ch1 >= 'A' && ch1 <= 'Z') {
                    ch1 = (byte) (ch1 + ('a' - 'A')); // adds 32 to make ch1 lower case
                }
                if (ch2 != ch1) {
                    break;
                }
            }
            if (j == lowercaseTemp.length()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches backwards for the specified character starting from the specified position.
     *
     * @param input
     *            the data in which to search
     * @param ch
     *            the character to search for
     * @param startPos
     *            the position from which to search backwards
     * @return the position of the character or -1 if not found.
     */
    public static int lastIndexOfChar(final byte[] input, final char ch, final int startPos) {
        int i;
        // startPos is inclusive and must be below input.length. The result is -1 when the scan
        // passes index 0.
        for (i = startPos; i > -1 && ch != input[i]; i--) {
        }
        return i;
    }

    /**
     * Checks whether the specified character is at the specified position.
     *
     * @param input
     *            the data to check
     * @param ch
     *            the expected character
     * @param index
     *            position in the data
     * @return true if the character is at the position.
     */
    public static boolean isCharAt(final byte[] input, final char ch, final int index) {
        // Bytes are signed, so a char above 127 never matches.
        return ch == input[index];
    }

    /**
     * Checks whether the data at the specified offset starts with the specified string, case sensitive.
     *
     * @param input
     *            the data to check
     * @param prefix
     *            the expected string
     * @param offset
     *            position in the data
     * @return true if the data matches the string.
     */
    public static boolean startsWith(final byte[] input, final String prefix, final int offset) {
        final int length = prefix.length();
        // The caller must ensure offset + prefix.length() <= input.length.
        for (int i = 0; i < length; i++) {
            if (prefix.charAt(i) != input[i + offset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches for the specified byte pattern. Note that the returned index points to the last byte of the match.
     *
     * @param input
     *            the data in which to search
     * @param pattern
     *            the bytes to search for
     * @param startIndex
     *            position from which to start the search
     * @param endIndex
     *            position where the search ends
     * @param ignoreCase
     *            true to compare the bytes ignoring case
     * @return the index of the last byte of the first match, or -1 if not found.
     */
    public static int indexOfBytes(final byte[] input, final byte[] pattern, final int startIndex, final int endIndex,
            final boolean ignoreCase) {
        int foundIndex = -1;
        final int patternLength = pattern.length;
        // Returns the index of the last matched byte, not the first. For example, "BODY" searched
        // in "xBODY[" from 0 yields 4.
        for (int i = startIndex; i <= endIndex && foundIndex == -1; i++) {
            foundIndex = i;
            for (int j = 0; j < patternLength && foundIndex != -1; j++) {
                // A candidate that would read at or past endIndex ends the whole search with -1.
                if (i >= endIndex) {
                    return -1;
                }
                final byte b1 = input[i];
                final byte b2 = pattern[j];
                if (!ignoreCase) {
                    if (b1 == b2) {
                        foundIndex = i;
                    } else {
                        foundIndex = -1;
                        // On a mismatch, i is stepped back so that the i++ below leaves it on the
                        // candidate's start. The outer loop then moves one further.
                        i -= j + 1;
                    }
                } else if (Character.toLowerCase((char) b1) == Character.toLowerCase((char) b2)) {
                    foundIndex = i;
                } else {
                    foundIndex = -1;
                    i -= j + 1;
                }
                i++;
            }
        }
        return foundIndex;
    }

    /**
     * Checks whether the data at the specified offset starts with the specified string, ignoring case.
     *
     * @param input
     *            the data to check
     * @param prefix
     *            the expected string
     * @param offset
     *            position in the data
     * @return true if the data matches the string.
     */
    public static boolean startsWithIgnoreCase(final byte[] input, final String prefix, final int offset) {
        final int length = prefix.length();
        final String lowercasePrefix = prefix.toLowerCase();
        for (int i = 0; i < length; i++) {
            // Only A-Z in the data are folded to lower case. offset + prefix.length() must not
            // exceed input.length.
            byte ch = input[i + offset];
            if (ch >= 'A' && ch <= 'Z') {
                ch += 32;
            }
            if (lowercasePrefix.charAt(i) != ch) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the MIME type for the extension of the specified file name.
     *
     * @param fileName
     *            file name, e.g. "picture.jpg"
     * @return the MIME type, or the default type if the extension is not known.
     */
    public static String getMimeType(final String fileName) {
        int dotIndex;
        String extension;
        if ((dotIndex = fileName.lastIndexOf('.')) > -1
                && (extension = fileName.substring(dotIndex, fileName.length())) != null
                && extension.length() > 0) {
            final String lowercaseExtension = extension.toLowerCase();
            // Only the even slots, the extensions, are compared. The first pair whose extension
            // contains the lower-cased extension wins, so ".jpg" gives "image/jpeg" and ".mid"
            // gives "audio/midi". A bare "." is contained in every entry and so returns the first
            // type.
            for (int i = 0; i < MIME_TYPES.length; i += 2) {
                // Upper-case entries such as ".EXT" never contain the lower-cased key, so they are
                // reached only as the default.
                if (MIME_TYPES[i].indexOf(lowercaseExtension) != -1) {
                    return MIME_TYPES[i + 1];
                }
            }
        }
        return MIME_TYPES[MIME_TYPES.length - 1];
    }

    /**
     * Checks whether the specified MIME type or its main type is known.
     *
     * @param mimeType
     *            MIME type, e.g. "image/png"
     * @return true if the type or its main type is known.
     */
    public static boolean isSupportedMimeType(final String mimeType) {
        if (mimeType == null) {
            return false;
        }
        final String lowercaseType = mimeType.toLowerCase().trim();
        // mimeType must contain '/', otherwise substring(0, -1) throws.
        final String mainType = lowercaseType.substring(0, lowercaseType.indexOf("/"));
        int exactIndex = -1;
        int partialIndex = -1;
        // Matches are substrings of the table's types. A main type such as "image" in "image/foo"
        // is enough for true, and so is a partial type like "audio/mp".
        for (int i = 1; i < MIME_TYPES.length && exactIndex == -1; i += 2) {
            if (MIME_TYPES[i].indexOf(lowercaseType) != -1) {
                exactIndex = i;
            } else if (MIME_TYPES[i].indexOf(mainType) != -1) {
                partialIndex = i;
            }
        }
        if (exactIndex == -1 && partialIndex == -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the image identifier of the icon for the specified file, based on the type of its extension.
     *
     * @param fileName
     *            file name
     * @return image identifier for {@link #getImage(int, int)}.
     */
    public static int getFileIconId(final String fileName) {
        // Icon ids reach resources through getImage: 27 loads "/25.png", 28 "/26.png", 29
        // "/27.png" and 30 "/28.png".
        int iconId = 27;
        final String mimeType = getMimeType(fileName);
        if (mimeType.startsWith("image")) {
            iconId = 28;
        } else if (mimeType.startsWith("audio")) {
            iconId = 29;
        } else if (mimeType.startsWith("video")) {
            iconId = 30;
        }
        return iconId;
    }

    /**
     * Returns the file extension for the specified MIME type.
     *
     * @param mimeType
     *            MIME type, e.g. "image/png"
     * @return the extension including the dot, or an empty string if the type is not known.
     */
    public static String getExtensionForMimeType(final String mimeType) {
        String extension = "";
        int[] indices;
        if ((indices = findMimeTypeIndices(mimeType))[0] != -1) {
            // indices[0] is the type slot, so the extension sits just before it. Only an exact
            // match yields an extension, and the first matching pair wins, so "image/jpeg" returns
            // ".fif".
            final int index = indices[0] - 1;
            // Each table extension has a single leading dot, so the whole entry from that dot is
            // returned.
            final int firstDot = MIME_TYPES[index].indexOf('.');
            final int secondDot = MIME_TYPES[index].indexOf('.', firstDot);
            if (firstDot != -1) {
                if (secondDot != -1 && firstDot < secondDot) {
                    extension = MIME_TYPES[index].substring(firstDot, secondDot);
                } else {
                    extension = MIME_TYPES[index].substring(firstDot, MIME_TYPES[index].length());
                }
            }
        }
        return extension;
    }

    /**
     * Draws the specified string, optionally truncating it with a 'more text' character so it fits before maxX.
     *
     * @param g
     *            graphics context
     * @param font
     *            font to draw with
     * @param text
     *            text to draw
     * @param x
     *            x coordinate
     * @param y
     *            y coordinate
     * @param maxX
     *            right edge of the available area
     * @param truncateText
     *            true to truncate the text if it does not fit
     * @param anchor
     *            anchor for the text
     */
    public static void drawString(final Graphics g, final Font font, final String text, final int x, final int y,
            final int maxX, final boolean truncateText, final int anchor) {
        g.setFont(font);
        String output = text;
        if (truncateText) {
            // Room for the ellipsis (U+2026) is reserved up front, so a truncated text plus its
            // ellipsis ends at or before maxX.
            final int availableWidth = maxX - x - font.charWidth((char) 0x2026);
            int charCount = 0;
            int width = 0;
            while (charCount < text.length() && width < availableWidth) {
                width += font.charWidth(text.charAt(charCount++));
                // charCount already includes the character that overflowed; the substring below
                // drops it.
                if (availableWidth < width) {
                    break;
                }
            }
            if (charCount < text.length()) {
                // When truncating non-empty text, maxX - x must exceed the ellipsis width.
                // Otherwise charCount stays 0 and substring(0, -1) throws.
                output = output.substring(0, charCount - 1) + (char) 0x2026;
            }
        }
        g.drawString(output, x, y, anchor);
    }

    /**
     * Removes the extension from the specified file name.
     *
     * @param fileName
     *            file name
     * @return the file name without the extension.
     */
    public static String removeExtension(final String fileName) {
        String result = fileName;
        int dotIndex;
        // The last '.' anywhere is used, including one in a directory name. "a.b/c" becomes "a",
        // and ".profile" becomes "".
        if ((dotIndex = fileName.lastIndexOf('.')) > -1) {
            result = result.substring(0, dotIndex);
        }
        return result;
    }

    /**
     * Returns the extension of the specified file name.
     *
     * @param fileName
     *            file name
     * @return the extension including the dot, or an empty string if there is none.
     */
    public static String getExtension(final String fileName) {
        int dotIndex;
        // For "archive.tar.gz" this is ".gz".
        if ((dotIndex = fileName.lastIndexOf('.')) > -1) {
            return fileName.substring(dotIndex, fileName.length());
        }
        return "";
    }

    /**
     * Returns the part of the specified path after the last '/'.
     *
     * @param path
     *            file path
     * @return the file name.
     */
    public static String getFileName(final String path) {
        // Without a '/', lastIndexOf gives -1 and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1, path.length());
    }

    /**
     * Searches the MIME type table for the specified type.
     *
     * @param mimeType
     *            MIME type, e.g. "image/png"
     * @return the index of an exact match and the index of a main type match, each -1 if not found.
     */
    private static int[] findMimeTypeIndices(final String mimeType) {
        final String lowercaseType = mimeType.toLowerCase().trim();
        final String mainType = lowercaseType.substring(0, lowercaseType.indexOf("/"));
        int exactIndex = -1;
        int partialIndex = -1;
        // Odd slots hold the types. The loop stops on the first exact (substring) match, and
        // partialIndex keeps the last main-type match seen before it.
        for (int i = 1; i < MIME_TYPES.length && exactIndex == -1; i += 2) {
            if (MIME_TYPES[i].indexOf(lowercaseType) != -1) {
                exactIndex = i;
            } else if (MIME_TYPES[i].indexOf(mainType) != -1) {
                partialIndex = i;
            }
        }
        return new int[] { exactIndex, partialIndex };
    }

    /**
     * Replaces every "%20" in the specified string with a space.
     *
     * @param str
     *            input string
     * @return the decoded string.
     */
    private static String decodeSpaces(String str) {
        int index = 0;
        // Only "%20" is decoded; "a%20b%20c" becomes "a b c", and other escapes stay as they are.
        while ((index = str.indexOf("%20", index)) > -1) {
            str = str.substring(0, index) + " " + str.substring(index + 3, str.length());
        }
        return str;
    }

    /**
     * Returns the file name part of the specified path with "%20" replaced by spaces.
     *
     * @param path
     *            file path
     * @return the decoded file name.
     */
    public static String getDecodedFileName(final String path) {
        return decodeSpaces(path.substring(path.lastIndexOf('/') + 1, path.length()));
    }

    /**
     * Parses a number between curly brackets from the specified input starting at the specified position. The search
     * for the opening bracket is limited to the specified end position.
     *
     * @param outputArray
     *            containing the data
     * @param startPos
     *            beginning position where to begin the search of the "{" brackets
     * @param endPos
     *            end position where to stop the search
     * @return int value parsed from the input. Returns 0 if no number is found.
     */
    public static int parseBracedNumber(final byte[] outputArray, final int startPos, final int endPos) {
        String numStr = "";
        int i = startPos;
        int result;
        // Only the search for '{' is bounded by endPos (inclusive). The digits are then read up to
        // '}' wherever it is, so the data must contain a closing brace after the '{'.
        while (i <= endPos) {
            if (outputArray[i] != '{') {
                i++;
                continue;
            }
            i++;
            do {
                numStr += (char) outputArray[i];
                i++;
            } while (outputArray[i] != '}');
            break;
        }
        if (numStr == "" || numStr.length() <= 0) {
            result = 0;
        } else {
            // Anything other than an optional sign and digits between the braces makes parseInt
            // throw NumberFormatException. "{123}" gives 123.
            result = Integer.parseInt(numStr); // returns the number between the curly brackets
        }
        return result;
    }

    /**
     * Returns the current date in HTTP format. It is in the following format: "Fri, 31 Dec 1999 23:59:59 +0000".
     *
     * @return String representation of the current date in HTTP format
     */
    public static String getHttpDate() {
        return formatHttpDate(Calendar.getInstance());
    }

    /**
     * Formats a Calendar as an HTTP date.
     *
     * @param date
     *            the date to convert to a string
     * @return String representation of the date.
     */
    private static String formatHttpDate(final Calendar date) {
        final StringBuffer sb = new StringBuffer(50);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so only the first seven DAY_NAMES entries are
        // ever read.
        sb.append(DAY_NAMES[date.get(Calendar.DAY_OF_WEEK) - 1]);
        sb.append(", ");
        sb.append(padLeft(2, '0', String.valueOf(date.get(Calendar.DAY_OF_MONTH))));
        sb.append(" ");
        // Calendar.MONTH is 0-based, which matches the order of MONTH_NAMES.
        sb.append(MONTH_NAMES[date.get(Calendar.MONTH)]);
        sb.append(' ');
        sb.append(date.get(Calendar.YEAR));
        sb.append(' ');
        sb.append(padLeft(2, '0', String.valueOf(date.get(Calendar.HOUR_OF_DAY))));
        sb.append(':');
        sb.append(padLeft(2, '0', String.valueOf(date.get(Calendar.MINUTE))));
        sb.append(':');
        sb.append(padLeft(2, '0', String.valueOf(date.get(Calendar.SECOND))));
        final TimeZone tz = date.getTimeZone();
        int offset = tz.getRawOffset() / 1000;
        // For a zone with daylight rules, the offset in effect at the formatted date is used. A
        // raw offset of 3600000 ms during daylight time gives 7200 s, i.e. "+0200".
        if (tz.useDaylightTime()) {
            offset = tz.getOffset(1, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.DAY_OF_WEEK),
                    ((date.get(Calendar.HOUR_OF_DAY) * 60 + date.get(Calendar.MINUTE)) * 60
                            + date.get(Calendar.SECOND)) * 1000 + date.get(Calendar.MILLISECOND)) / 1000;
        }
        sb.append(" ");
        sb.append(formatTimezoneOffset(offset));
        return sb.toString();
    }

    /**
     * Formats the given time zone offset as "+hhmm" or "-hhmm". A zero offset is formatted as "+0000".
     *
     * @param tzOffsetSeconds
     *            the time zone to format, in seconds
     * @return formatted offset, never <code>null</code>
     */
    private static String formatTimezoneOffset(final int tzOffsetSeconds) {
        String sign = "+";
        if (tzOffsetSeconds < 0) {
            sign = "-";
        }
        final int absOffset = Math.abs(tzOffsetSeconds);
        final int hours = absOffset / 3600;
        // Leftover seconds are dropped. -18000 gives "-0500" and 19800 gives "+0530".
        final int minutes = (absOffset - hours * 3600) / 60;
        return sign + padLeft(2, '0', String.valueOf(hours)) + padLeft(2, '0', String.valueOf(minutes));
    }

    /**
     * Converts an HTTP date to a timestamp. The date is in the following format: "Fri, 31 Dec 1999 23:59:59 GMT".
     *
     * @param httpDate
     *            String representation of the date in HTTP format
     * @return number of milliseconds since 1970 (UTC).
     */
    public static long parseHttpDate(final String httpDate) {
        String str = httpDate.trim();
        long when = 0;
        int year = 0;
        int month = 0;
        int day = 1;
        int hour = 0;
        int min = 0;
        int sec = 0;
        String timezone = null;
        int next = -1;
        // Everything up to and including the first comma is dropped, so "Fri, 31 Dec ..." and "31
        // Dec ..." parse alike.
        if ((next = str.indexOf(',', 0)) > -1) {
            // Advance to date, if there is a day of the week.
            str = str.substring(next + 1);
            next = 0;
        } else {
            next = 0;
        }

        // Advance to a character that is numeric.
        while (!Character.isDigit(str.charAt(next))) {
            next++;
        }

        String temp = substringUntil(str, " ", next);
        next += temp.length() + 1;
        day = parseIntOrDefault(temp, 1);

        temp = substringUntil(str, " ", next);
        next += temp.length() + 1;
        // monthIndex is case-sensitive and returns -1 for an unknown name. That -1 is handed to
        // Calendar as it is.
        month = monthIndex(temp);

        temp = substringUntil(str, " ", next);
        next += temp.length() + 1;
        year = parseIntOrDefault(temp, 0);
        // Two-digit years 0-4 become 2000-2004 and 5-99 become 1905-1999. Four-digit years pass
        // unchanged.
        if (year < 5) {
            year += 2000;
        } else if (year < 100) {
            year += 1900;
        }

        temp = substringUntil(str, ":", next);
        next += temp.length() + 1;
        hour = parseIntOrDefault(temp, 0);

        // A further ':' means the time is "hh:mm:ss"; otherwise it is "hh:mm".
        if (str.indexOf(':', next) > -1) {
            // Seconds are present in the date.
            temp = substringUntil(str, ":", next);
            next += temp.length() + 1;
            min = parseIntOrDefault(temp, 0);

            temp = substringUntil(str, " ", next);
            next += temp.length() + 1;
            sec = parseIntOrDefault(temp, 0);
        } else {
            // Seconds are not present in the date.
            temp = substringUntil(str, " ", next);
            next += temp.length() + 1;
            min = parseIntOrDefault(temp, 0);
        }

        // The rest of the string is the zone, e.g. "GMT", "+0200" or "-0500 (EST)".
        temp = substringUntil(str, null, next);
        timezone = normalizeTimezone(temp);

        // Fields are set in UTC and the zone offset is applied afterwards. For example, "10:00:00
        // +0200" yields 08:00 UTC, since parseTimezoneOffset returns -7200000 for "+0200".
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, 0);
        when = cal.getTime().getTime();
        when += parseTimezoneOffset(timezone);
        return when;

    }

    /**
     * Extracts a substring until the given searchString is found. If searchString is null, then the rest of the string
     * is returned.
     *
     * @param str
     *            string to extract from
     * @param searchStr
     *            string that ends the substring, or <code>null</code>
     * @param startPos
     *            position where the substring starts
     * @return a trimmed substring of str starting at startPos until str contains searchString or to the end of the
     *         string if searchString is null or not found.
     */
    private static String substringUntil(final String str, final String searchStr, final int startPos) {
        int strLength = str.length();

        if (searchStr != null) {
            strLength = str.indexOf(searchStr, startPos);
            if (strLength == -1) {
                strLength = str.length();
            }
        }

        return str.substring(startPos, strLength).trim();
    }

    /**
     * Returns the index (0-11) of the given month string.
     *
     * @param monthString
     *            String representation of the month, e.g. "Jan".
     * @return index (0-11) of the given month, or -1 if the month is not found.
     */
    private static int monthIndex(final String monthString) {
        boolean found = false;
        int month = -1;

        for (int i = 0; i < MONTH_NAMES.length && found == false; i++) {
            // This is an exact, case-sensitive match, so "jan" or "JAN" gives -1.
            if (monthString.equals(MONTH_NAMES[i])) {
                found = true;
                month = i;
            }
        }

        return month;
    }

    /**
     * Returns the offset for a timezone in milliseconds, with the sign inverted. Must have the format "+-hhmm", e.g.
     * "-0500" for CDT.
     *
     * @param timezone
     *            String timezone to calculate offset for, e.g. "-0500".
     * @return offset in milliseconds.
     */
    private static long parseTimezoneOffset(final String timezone) {
        long offset = 0;
        // Needs at least five characters in the form "[+-]hhmm". "+0530" gives 5 * 3600000 + 30 *
        // 60000 = 19800000, which is negated below.
        offset = Integer.parseInt(timezone.substring(1, 3)) * 60 * 60 * 1000L
                + Integer.parseInt(timezone.substring(3, 5)) * 60 * 1000L;
        // The sign is inverted so that adding the result to a local time gives UTC. Any first
        // character other than '+' leaves the value positive.
        if (timezone.charAt(0) == '+') {
            offset = -offset;
        }
        return offset;
    }

    /**
     * Normalizes a timezone string to the following format: "[+-]hhmm", e.g. <code>-0500</code>.
     *
     * @param timezoneStr
     *            a String timezone to normalize, e.g. "CST", "-0600".
     * @return normalized String timezone, e.g. "-0600".
     */
    private static String normalizeTimezone(final String timezoneStr) {
        // timezoneStr must not be empty, since its first character is read.
        String timezone = null;

        // Timezone already in correct format
        if (timezoneStr.charAt(0) == '+' || timezoneStr.charAt(0) == '-') {
            // A leading sign means a numeric offset. Anything after the first space, such as a
            // comment in parentheses, is cut off.
            int space = timezoneStr.indexOf(' ');
            if (space > -1) {
                timezone = timezoneStr.substring(0, space);
            } else {
                timezone = timezoneStr;
            }
        } else {
            // Names are matched after upper-casing, so "est" becomes "-0500".
            String timezoneUpper = timezoneStr.trim().toUpperCase();
            // Try to find timezone offset based on timezone name
            int index = -1;
            for (int i = 0; i < TIME_ZONE_NAMES.length && index == -1; i++) {
                if (timezoneUpper.equals(TIME_ZONE_NAMES[i])) {
                    index = i;
                }
            }

            // "-0000" parses to a zero offset in parseTimezoneOffset.
            if (index == -1) {
                // Timezone was not found in the timezone array, GMT (zero offset) is assumed
                timezone = "-0000";
            } else {
                int tzOffset = TIME_ZONE_OFFSETS[index];
                // Offsets are whole hours only, e.g. PDT's -7 becomes "-0700".
                timezone = formatTimezoneOffset(tzOffset * 60 * 60);
            }
        }

        return timezone;
    }

    /**
     * This method returns an id based on the current time and the specified date.
     *
     * @param date
     *            calendar providing the date parts of the id
     * @return uniqueId
     */
    public static String generateUniqueId(Calendar date) {
        StringBuffer str = new StringBuffer();
        // Only the low 32 bits of the current time are used. The hex parts are joined without
        // separators, e.g. day 31 and month 11 add "1f" and "b".
        str.append(Integer.toHexString((int) System.currentTimeMillis()));
        str.append(Integer.toHexString(date.get(Calendar.DAY_OF_MONTH)));
        str.append(Integer.toHexString(date.get(Calendar.MONTH)));
        str.append(Integer.toHexString(date.get(Calendar.YEAR)));
        str.append(Integer.toHexString(date.get(Calendar.MILLISECOND)));

        return str.toString();
    }

    /**
     * Counts the number of items in the specified comma or semicolon delimited string.
     *
     * @param input
     *            input should be sequence of items delimited with comma e.g. "word,word,word"
     * @return the number of items.
     */
    public static int countItems(final String input) {
        int count = 0;
        char ch;
        String str = input.replace(';', ',');

        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            if (ch == ',') // Comma (,)
            {
                count++;
            }
        }

        // The count is commas plus one for any non-empty input. "" gives 0, "a" gives 1, "a,,b"
        // gives 3 and "a," gives 2; empty items are included.
        if (str.length() > 0) {
            count++;
        }
        return count;
    }

    /**
     * Appends to the specified StringBuffer the addresses from the specified text fields, each field's addresses in
     * the format <email>, separated by ", ".
     *
     * @param appendTo
     *            buffer to append to
     * @param recipientsTextFields
     *            text fields containing the recipients
     */
    public static void appendNameTags(final StringBuffer appendTo, final Vector recipientsTextFields) {
        if (recipientsTextFields != null) {
            final int textfieldcount = recipientsTextFields.size();
            for (int i = 0; i < textfieldcount; i++) {
                final TextField recipientsTextField = (TextField) recipientsTextFields.elementAt(i);
                final String str = recipientsTextField.getString();
                // With stringOnly true, the addresses come back bare and comma-joined. A field
                // holding two recipients becomes one tag, such as <a@x,b@y>.
                final String emailNameAddresses = extractNames(str, true);
                if (emailNameAddresses.trim().length() > 0) {
                    appendTo.append("<");
                    appendTo.append(emailNameAddresses);
                    appendTo.append(">");
                    if (i < textfieldcount - 1) {
                        if (appendTo.length() > 0) {
                            appendTo.append(", ");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the parameter 'list' String with the items that contain the specified address removed.
     *
     * @param listToBeEdited
     *            comma or semicolon delimited list from which the items are removed
     * @param textListName
     *            address of the item to be deleted
     * @return list with the matching items deleted.
     */
    public static String removeMatchingItems(final String listToBeEdited, final String textListName) {
        String str = listToBeEdited;
        String[] listItems;
        if ((listItems = splitItems(listToBeEdited)) != null && textListName != null && textListName.length() > 0) {
            // Both sides are reduced to their <address> forms. "Bob <bob@x>" is therefore removed
            // by "bob@x", while the brackets stop "jimbob@x" from matching.
            final String toDelete = extractNames(textListName, false).toLowerCase().trim();
            final StringBuffer sb = new StringBuffer();
            boolean firstKept = true;
            String item;
            for (int i = 0; i < listItems.length; i++) {
                // Compare the addresses of the item with the address to be deleted
                item = extractNames(listItems[i], false).toLowerCase().trim();

                // Kept items are re-joined with ',', so ';' delimiters in the input come back as
                // ','.
                if ((item.indexOf(toDelete)) == -1) {
                    // If text cannot be found inside this item then it is added to sb.
                    if (firstKept) {
                        firstKept = false;
                        sb.append(listItems[i]);
                    } else {
                        sb.append(",");
                        sb.append(listItems[i]);
                    }
                }
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * Splits the specified text list into an array for easy processing. The items can be delimited by ',' or ';', one
     * of them should be in use. e.g. text="monday;tuesday;wednesday"
     *
     * @param textList
     *            delimited list of items
     * @return the list of items. Returns null if there are no items.
     */
    public static String[] splitItems(final String textList) {
        // Both delimiters are treated alike, so a mixed list "a;b,c" still gives three items.
        String str = textList.replace(';', ',');
        final int itemCount = countItems(str);
        String[] items = null;
        if (itemCount > 0) {
            int startIndex = 0;
            int endIndex = 0;
            int index = 0;
            items = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                endIndex = str.indexOf(',', startIndex);
                if (endIndex > -1) {
                    index = endIndex;
                } else {
                    index = str.length();
                }
                // Items are not trimmed and may be empty: "a; b,,c" gives "a", " b", "" and "c".
                items[i] = str.substring(startIndex, index);
                startIndex = index + 1; // Go to next position, 1 after ','
            }
        }
        return items;
    }

    /**
     * Looks for the line end and returns the index to it.
     *
     * @param outputArray
     *            containing the data
     * @param fromIndex
     *            beginning position where to begin search
     * @return the index of the next line end.
     */
    public static int skipToLineEnd(final byte[] outputArray, final int fromIndex) {
        int retIndex = fromIndex;
        // Returns the index of the '\n' itself, or outputArray.length when there is none. A
        // preceding '\r' is not skipped.
        while (retIndex < outputArray.length) {
            if (outputArray[retIndex] == '\n') {
                break;
            }
            retIndex++;
        }
        return retIndex;
    }

    /**
     * Returns the value of the specified parameter in a header value, e.g. the value of "filename=" in
     * 'attachment; filename="file.txt"'. Quotes around the value are removed.
     *
     * @param paramName
     *            lower case name of the parameter, optionally including the '='
     * @param header
     *            header value to search
     * @return the parameter value, or <code>null</code> if the parameter is not found.
     */
    public static String getParameterValue(final String paramName, final String header) {
        String value = null;
        // The name is searched in a lower-cased copy, but the value is cut from the original
        // header, so the value keeps its case. The first occurrence anywhere wins, so "name=" also
        // matches inside "filename=".
        final int nameIndex = header.toLowerCase().indexOf(paramName);
        final boolean nameHasEquals = paramName.indexOf('=') > -1;
        if (nameIndex != -1) {
            final int valueStart = nameIndex + paramName.length();
            // The value ends at the next ';', even if that ';' is inside quotes.
            final int semicolonIndex = header.indexOf(';', valueStart);
            String part = header.substring(valueStart, semicolonIndex != -1 ? semicolonIndex : header.length()).trim();
            int equalsIndex = -1;
            // When the name has no '=', the '=' is looked for inside the trimmed part. For
            // example, "filename" applied to 'x; filename = "a.txt"' finds it at index 0.
            if (!nameHasEquals) {
                equalsIndex = part.indexOf('=');
            }
            final int firstQuote = part.indexOf('"', equalsIndex + 1);
            final int secondQuote = part.indexOf('"', firstQuote + 1);
            if (equalsIndex > -1 && (firstQuote == -1 || secondQuote == -1)) {
                part = part.substring(equalsIndex + 1, part.length()).trim();
            }
            final int openQuote = part.indexOf('"');
            final int closeQuote = part.indexOf('"', openQuote + 1);
            // For a quoted value, the text between the first two quotes is returned.
            // 'filename="file.txt"' gives "file.txt".
            if (openQuote > -1 && closeQuote > -1) {
                value = part.substring(openQuote + 1, closeQuote);
            } else {
                // An unquoted value ends at the first space or ';'. It must be non-empty, since
                // its first character is read below.
                final int spaceIndex = part.indexOf(' ');
                final int semicolon = part.indexOf(';');
                value = part.substring(0, Math.min(spaceIndex > -1 ? spaceIndex : part.length(),
                        semicolon > -1 ? semicolon : part.length()));
                if (value.charAt(0) == '"') {
                    value = value.substring(1, value.length());
                }
                if (value.charAt(value.length() - 1) != '"') {
                    return value;
                }
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Extracts the e-mail addresses from the specified recipient list, e.g. from
     * "Alex Sample" <alex@mail.example>, user@mail.example both addresses are extracted. Quoted names are skipped and
     * text outside '<' and '>' is taken as an address only if it contains '@'.
     *
     * @param str
     *            recipient list to parse
     * @param stringOnly
     *            if set to true only the addresses are returned, otherwise each address is enclosed in '<' and '>'.
     * @return the extracted addresses separated with a comma ','; the input itself if nothing was extracted from a
     *         non-blank input.
     */
    public static String extractNames(final String str, final boolean stringOnly) {
        final StringBuffer textListClean = new StringBuffer(200);
        boolean add = false;
        int start;
        String name;
        // end is the last index, and the loop runs while i < end. A one-character string is
        // therefore never scanned and comes back unchanged through the fallback below.
        final int end = str.length() - 1;
        int i = 0;
        char ch;
        while (i < end) {
            try {
                ch = str.charAt(i);
                if (ch == '<') {
                    // Skip over consecutive '<' characters
                    int j = i + 1;
                    while (str.charAt(j) == '<') {
                        j++;
                    }
                    i = j - 1;
                    start = i + 1;
                    while (true) {
                        // The first pass rereads the '<' itself. Reading stops at '>', ',', ';',
                        // space, CR or LF, so "<a@x b>" yields "a@x".
                        ch = str.charAt(i++);
                        // Proceed until a terminating character is found
                        if (ch == '>' || ch == ',' || ch == ';' || ch == ' ' || ch == '\r' || ch == '\n' || i > end) {
                            break;
                        }
                    }
                    // When the address runs to the end of the string without a terminator, i is
                    // bumped once more so that i - 1 still covers the last character. "<a@x"
                    // yields "a@x".
                    if (i > end && (ch != '>' && ch != ',' && ch != ';' && ch != ' ' && ch != '\r' && ch != '\n')) {
                        i++; // Need to skip over one char
                    }
                    name = str.substring(start, i - 1);
                    if (stringOnly)
                        textListClean.append(name);
                    else {
                        textListClean.append('<');
                        textListClean.append(name);
                        textListClean.append('>');
                    }
                    add = true;
                } else if (ch == '"') {
                    add = false;
                    // Proceed until the terminating quotation mark is found, however bypass backslashed quotes
                    while (i < end) {
                        i++;
                        if (str.charAt(i) == '"')
                            break;
                        else if (str.charAt(i) == '\\')
                            i++;
                    }
                    i++;
                } else if (ch == '=') // Separates identifier parts, proceed until a terminating character is found.
                {
                    add = false;
                    while (i < end) {
                        i++;
                        if (str.charAt(i) == ' ' || str.charAt(i) == '.' || str.charAt(i) == '<')
                            break;
                        else if (str.charAt(i) == '\\')
                            i++;
                    }
                    if (str.charAt(i) != '<')
                        i++;
                } else if (ch == ' ' || ch == ',' || ch == ';' || ch == '\r' || ch == '\n') {
                    add = false;
                    i++;
                } else {
                    // In this string, there is no '<' or '>' and the email name is extracted here
                    add = false;
                    start = i;
                    boolean isEmail = false;
                    while (true) {
                        ch = str.charAt(i++);
                        // Proceed until a terminating character is found
                        if (ch == ',' || ch == ';' || i > end || ch == '<' || ch == ' ' || ch == '"' || ch == '\r'
                                || ch == '\n')
                            break;
                        // This looks at the character after the one just read. A '@' that is the
                        // very first character of a token is therefore not seen.
                        if (str.charAt(i) == '@')
                            isEmail = true;
                    }
                    if (i > end && (ch != '>' && ch != ',' && ch != ';' && ch != ' ' && ch != '\r' && ch != '\n')) {
                        i++; // Need to skip over one char
                    }
                    // A bare address whose terminator is followed by '<' is taken as a display
                    // name and dropped. In "a@x <b@y>" only b@y is kept.
                    if (isEmail && (i > end || (str.charAt(i) != '<')) && ((i - start) > 0)) {
                        name = str.substring(start, i - 1);
                        if (stringOnly)
                            textListClean.append(name);
                        else {
                            textListClean.append("<");
                            textListClean.append(name);
                            // When '<' was consumed as the previous token's terminator, the next
                            // token already ends with '>'. This check avoids doubling it.
                            if (name.indexOf('>') < 0)
                                textListClean.append(">");
                        }
                        add = true;
                    }
                }

                // Add a ',' to finish off the name field unless it's the end of the string
                if (add && i < end)
                    textListClean.append(",");
                add = false;
            } catch (final Exception ex) {
                // Continue parsing from the current position
            }
        }

        if (textListClean.length() != 0 && textListClean.charAt(textListClean.length() - 1) == ',') {
            textListClean.deleteCharAt(textListClean.length() - 1);
        }
        // Return the original string if nothing at all was found from it
        if (textListClean.length() == 0 && str.trim().equals("") == false) {
            return str;
        }
        return textListClean.toString();
    }

    /**
     * Checks whether there is space to complete the operation.
     *
     * @param settings
     *            application settings
     * @param operation
     *            operation type
     * @param isNewMsg
     *            new msg in progress, also checks the message count.
     * @param isPhoneMem
     *            if true the phone memory errors are reported
     * @param isEMMC
     *            selects the error message together with isMMC
     * @param isMMC
     *            selects the error message together with isEMMC
     * @throws ProtocolException
     *             if there is not enough space
     */
    public static void checkSpace(final SettingsStore settings, final int operation, final boolean isNewMsg,
            final boolean isPhoneMem, final boolean isEMMC, final boolean isMMC) throws ProtocolException {
        // Check phone availableStorageSize
        long availableStorageSize = getAvailableStorageSize();
        // A size of 0 from getAvailableStorageSize, whether from no FileConnection support or no
        // directory answering, fails this check whenever the cache limit is positive. The message
        // count is checked only after this check passes.
        if (availableStorageSize < SettingsStore.getMaxCacheBytes()) {
            if (isPhoneMem) {
                if (operation != 3 && operation != 2 && operation != 4) {
                    throw new ProtocolException(35, Messages.get(37));
                }
                throw new ProtocolException(34, Messages.get(36));
            }
            if (!isEMMC && !isMMC) {
                throw new ProtocolException(36, Messages.get(296));
            }
            throw new ProtocolException(36, Messages.get(79));
        }

        // Check message count
        if (isNewMsg) {
            final int maxMessageCount = SettingsStore.getMaxMessages();
            int totalMsgCount = SettingsStore.getTotalSlotCount();
            if (totalMsgCount == maxMessageCount) {
                if (isPhoneMem) {
                    throw new ProtocolException(36,
                            Messages.format(35, new String[] { String.valueOf(maxMessageCount) }));
                }
                throw new ProtocolException(36, Messages.get(79));
            }
        }
    }

    /**
     * Queries the available storage space in bytes from the directories given by the file connection system
     * properties.
     *
     * @return number of bytes currently available on the phone. Returns 0 if the FileConnection API is not supported.
     */
    public static long getAvailableStorageSize() {
        long result = 0;
        // Only query when the FileConnection API is available.
        boolean fileApiSupported = false;
        String fileApiClass = "javax.microedition.io.file.FileConnection";
        // Without the FileConnection API the loop is skipped and the result stays 0.
        if (fileApiSupported = classExists(fileApiClass)) {
            // Queries the properties from index 1 onward and stops at the first directory that
            // reports a positive size.
            for (int i = 1; i < FILE_DIR_PROPERTIES.length && result <= 0; i++) {
                String path = getSystemProperty(FILE_DIR_PROPERTIES[i]);

                FileConnection fconn = null;
                try {
                    fconn = (FileConnection) Connector.open(path);
                    result = fconn.availableSize();
                } catch (final Exception e) {
                } finally {
                    // fconn stays null when the property is missing or open fails. The exception
                    // that close then raises is swallowed here.
                    try {
                        fconn.close();
                        fconn = null;
                    } catch (final Exception e2) {
                    }

                }
            }
        }
        return result;
    }

    /**
     * Returns the index of the specified value in the specified array, or -1 if the value cannot be found from the
     * array. If the array is <code>null</code>, -1 is always returned.
     *
     * @param value
     *            value to search
     * @param array
     *            array from which to search the value
     * @return index of the value.
     */
    public static int indexOfInt(final int value, final int[] array) {
        int index = -1;
        if (array != null) {
            final int itemCount = array.length;
            for (int i = 0; i < itemCount; i++) {
                // Only the first match is recorded; later equal values are passed over.
                if (index == -1) {
                    if (array[i] == value) {
                        index = i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Returns the index of the specified value in the specified array, or -1 if the value cannot be found from the
     * array. If the array is <code>null</code>, -1 is always returned.
     *
     * @param value
     *            value to search, e.g. "video/image"
     * @param stringArray
     *            array from which to search the value
     * @return index of the value.
     */
    public static int indexOfStringInArray(final String value, final String[] stringArray) {
        int index = -1;
        if (stringArray != null) {
            String item;
            final int itemCount = stringArray.length;
            for (int i = 0; i < itemCount; i++) {
                if (index == -1) {
                    // null entries are skipped, and a null value never matches.
                    if ((item = stringArray[i]) != null && item.equals(value))
                        index = i;
                }
            }
        }
        return (index);
    }

    /**
     * Converts the given byte array to a String object with the specified prefix.
     *
     * @param byteArray
     *            byte array to convert to a String
     * @param startIndex
     *            index of the array from which to start the conversion.
     * @param endIndex
     *            index of the array th which to end the conversion.
     * @param prefix
     *            prefix for the converted byte array, e.g. "\"" or <code>null</code>.
     * @return byte array as in string form.
     */
    public static String bytesToStringWithPrefix(final byte[] byteArray, final int startIndex, final int endIndex,
            final String prefix) {
        String retString = null;
        if (prefix != null) {
            // endIndex is exclusive, and the bytes are decoded with the platform default encoding.
            retString = prefix + new String(byteArray, startIndex, endIndex - startIndex);
        } else {
            retString = new String(byteArray, startIndex, endIndex - startIndex);
        }
        return retString;
    }

    /**
     * Returns the specified system property.
     *
     * @param key
     *            key for the System property
     * @return String representation of the property, <code>null</code> if the property does not exist, or an empty
     *         string if reading it fails.
     */
    private static String getSystemProperty(final String key) {
        String result = null;
        try {
            result = System.getProperty(key);
        } catch (final Exception e) {
            // A read that throws gives "" rather than null, so callers can tell a failed read from
            // a missing property.
            result = "";
        }
        return (result);
    }

    /**
     * Extracts the text between the '[' and ']' brackets that follow the "BODY" keyword of a FETCH response.
     *
     * @param imap
     *            input buffer to search
     * @param startOffset
     *            offset where to start searching, e.g. start of message
     * @param length
     *            number of bytes to search from the start offset.
     * @return the text between the brackets, or <code>null</code> if not found.
     */
    public static String extractBodyContent(final byte[] imap, final int startOffset, final int length) {
        String content = null;
        final int end = startOffset + length;
        int start;

        // Get start index to the BODY and then the [ and ] brackets
        if ((start = indexOfBytes(imap, "BODY".getBytes(), startOffset, end, true)) > -1) {
            // The search for '[' starts at the 'Y' of BODY, because indexOfBytes returns the last
            // byte of its match. For "BODY[TEXT]" the result is "TEXT".
            int startBracketIndex = indexOfChar(imap, '[', start, end);
            if (startBracketIndex > -1) {
                int endBracketIndex = indexOfChar(imap, ']', startBracketIndex + 1, end);
                if (endBracketIndex > -1) {
                    // The bytes are decoded with the platform default encoding.
                    content = new String(imap, startBracketIndex + 1, endBracketIndex - (startBracketIndex + 1));
                }
            }
        }

        return content;
    }

    /**
     * Try to load the specified class and return <code>true</code> if the load was successful and <code>false</code> if
     * it wasn't.
     *
     * @param name
     *            class name
     * @return true if and only if the class was successfully loaded.
     */
    private static boolean classExists(final String name) {
        boolean result = false;
        try {
            // Throwable is caught so that linkage errors, as well as ClassNotFoundException, count
            // as the class being absent.
            Class.forName(name);
            result = true;
        } catch (final Throwable t) {
        }
        return result;
    }

    /**
     * Sorts items in descending order using quicksort method. The three arrays are kept in step.
     *
     * @param sortKey
     *            1 to sort by date, any other value to sort by arrival order
     * @param uniqueID
     *            Unique id
     * @param date
     *            Array of date
     * @param arrivalOrder
     *            Order that message arrived
     * @param left
     *            Used in recursive operation
     * @param right
     *            Used in recursive operation
     */
    public static void quickSort(final int sortKey, final short[] uniqueID, final long[] date, final byte[] arrivalOrder,
            final int left, final int right) {
        // Sorts descending by the selected key, with the element at right as pivot. Call it with
        // left 0 and right length - 1. All three arrays must be at least right + 1 long and are
        // permuted together. uniqueID is never compared; it only follows the swaps.
        if (right > left) {
            long valueOfDate = date[right];
            byte valueOfArrivalOrder = arrivalOrder[right];
            int i = left - 1;
            int j = right;
            while (true) {
                if (sortKey == 1) { // date comparison
                    // Moves i over entries greater than the pivot. The pivot itself sits at right
                    // and stops the scan, so i never passes right.
                    while (valueOfDate - date[++i] < 0)
                        ;
                    // Moves j left over entries smaller than the pivot. The j > 0 guard keeps it
                    // from going below index 0.
                    while (j > 0) {
                        if ((valueOfDate - date[--j]) <= 0)
                            break;
                    }
                } else { // arrival comparison
                    // Arrival order is compared as signed bytes, so the ordering is over
                    // -128..127.
                    while (valueOfArrivalOrder - arrivalOrder[++i] < 0)
                        ;
                    while (j > 0) {
                        if ((valueOfArrivalOrder - arrivalOrder[--j]) <= 0)
                            break;
                    }
                }

                if (i >= j)
                    break;

                // Swap unique id elements
                short temp2 = uniqueID[i];
                uniqueID[i] = uniqueID[j];
                uniqueID[j] = temp2;

                // Swap date elements
                long temp = date[i];
                date[i] = date[j];
                date[j] = temp;

                // Swap arrivalOrder elements
                byte temp3 = arrivalOrder[i];
                arrivalOrder[i] = arrivalOrder[j];
                arrivalOrder[j] = temp3;
            }

            // Swap unique id elements
            short temp2 = uniqueID[i];
            uniqueID[i] = uniqueID[right];
            uniqueID[right] = temp2;

            // Swap date elements
            long temp = date[i];
            date[i] = date[right];
            date[right] = temp;

            // Swap arrivalOrder elements
            byte temp3 = arrivalOrder[i];
            arrivalOrder[i] = arrivalOrder[right];
            arrivalOrder[right] = temp3;

            quickSort(sortKey, uniqueID, date, arrivalOrder, left, i - 1);
            quickSort(sortKey, uniqueID, date, arrivalOrder, i + 1, right);
        }
    }

    /**
     * Returns the size of a file.
     *
     * @param fileUrl
     *            Name of the file
     * @return The size of the file as a long or -1 if the connection fails.
     */
    public static long getFileSize(final String fileUrl) {
        long fileSize = -1;
        FileConnection fileConnection = null;
        try {
            // Any failure, including a missing file or an unsupported scheme, returns -1.
            fileConnection = (FileConnection) Connector.open(fileUrl);
            fileSize = fileConnection.fileSize();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (final IOException ioe) {
                    // close quietly
                }
            }
        }
        return fileSize;
    }

    /**
     * Returns the text a user typed, without leading and trailing blanks when trim is set; null
     * stays null.
     */
    public static String cleanInput(final String text, final boolean trim) {
        if (text == null || !trim) {
            return text;
        }
        return text.trim();
    }

    /**
     * Returns the name with each character a file name may not hold replaced by '_'.
     */
    public static String sanitizeName(final String name) {
        final StringBuffer result = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            result.append("\\/:*?\"<>|".indexOf(c) > -1 ? '_' : c);
        }
        return result.toString();
    }
}
