package com.nokia.mid.appl.converter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The main entry point for Converter application.
 */
public class Lifecycle
        extends MIDlet
        implements RateTables {

    /** Application instance.*/
    private static Lifecycle instance = null;

    /** Display instance.*/
    private static Display display = null;

    /** Localized text resource stream.*/
    private static InputStream resourceStream = null;

    /** The active locale.*/
    public static String locale = null;

    /** The active locale in numeric format.*/
    private static short localeIndex = 0;

    /** Substitute font used for Chinese locales.*/
    private static Font rtlFont =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /** Locale code prefix for Chinese.*/
    public static String chineseLocalePrefix = "zh";

    /** Locale code prefix for Arabic.*/
    public static String arabicLocalePrefix = "ar";

    /** Locale code for Hebrew.*/
    public static String hebrewLocale = "he-IL";


    /**
     * Class constructor.
     */
    public Lifecycle() {
        // The constructor stores the instance because getText and loadText use it to find
        // resources.
        instance = this;
    }

    /**
     * @return An instance of this application.
     */
    public static Lifecycle getInstance() {
        return instance;
    }

    /**
     * MIDlet Resumed method.
     */
    public void startApp() {
        // Only the first three localeCodes are compared, and the match must be exact. An unmatched
        // or missing locale falls back to localeCodes[0] with index 0, so offsetTables always gets
        // a valid row.
        String locale = System.getProperty("microedition.locale");
        Lifecycle.locale = localeCodes[0];
        localeIndex = 0;
        if (locale != null) {
            for (short i = 0; i < 3; i++) {
                if (localeCodes[i].compareTo(locale) == 0) {
                    localeIndex = i;
                    Lifecycle.locale = locale;
                    break;
                }
            }
        }
        // This must be set before showScreen, which reads the static display.
        display = Display.getDisplay(this);
        Image image;
        try {
            image = Image.createImage("/icons/converter.png");
        } catch (IOException e) {
            // If the icon cannot be loaded, the logo Alert shows text only.
            image = null;
        }
        Alert logo = new Alert(null, getText(123), image, null);
        // The logo stays for 5000 ms and then gives way to the converter canvas.
        logo.setTimeout(5000);
        showScreen(logo, ConverterCanvas.getInstance());
    }

    /**
     * MIDlet Paused method.
     */
    public void pauseApp() {
    }

    /**
     * MIDlet Destroyed method.
     *
     * @param unconditional false if user intervention is allowed before
     *  termination
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }


    // === Utility methods ===

    /**
     * Handles the UI transition.
     *
     * @param alert allows to show a brief, user-initiated message to the
     *  user before showing the next Screen. Alert can be null.
     * @param next the next screen.
     */
    public static void showScreen(Alert alert, Object next) {
        if (alert == null) {
            display.setCurrent((Displayable) next);
        } else {
            display.setCurrent(alert, (Displayable) next);
        }
        System.gc();
    }

    /**
     * Replaces the first occurrence of a substring within a string.
     *
     * @param text parent string.
     * @param search substring to look for.
     * @param replacement the replacement string.
     * @return the modified string.
     */
    public synchronized static String replaceText(String text, String search, String replacement) {
        // Only the first occurrence is replaced. For example, replaceText("%U of %U", "%U", "x")
        // gives "x of %U".
        int start = text.indexOf(search);
        if (start >= 0) {
            return text.substring(0, start) + replacement + text.substring(start + search.length());
        } else {
            return text;
        }
    }

    /**
     * Substitutes the default font with another font for Chinese locales.
     *
     * @param normalFont default font to substitute.
     * @return the substituted font instance.
     */
    public synchronized static Font fontForLocale(Font normalFont) {
        // Requires startApp to have set locale; a null locale throws here.
        if (locale.startsWith(chineseLocalePrefix)) {
            return rtlFont;
        } else {
            return normalFont;
        }
    }

    /**
     * Substitutes the given value with zero for Chinese locales.
     *
     * @param normalAlign default value to substitute.
     * @return the substituted value.
     */
    public synchronized static int indexForLocale(int normalAlign) {
        // Requires startApp to have set locale; a null locale throws here.
        if (locale.startsWith(chineseLocalePrefix)) {
            return 0;
        } else {
            return normalAlign;
        }
    }

    /**
     * Loads a localized string from /cnv.? resource file.
     *
     * @param key the message key.
     * @return the message.
     */
    public synchronized static String getText(int key) {
        return loadText(key, null);
    }

    /**
     * Loads a formatted localized string from /cnv.? resource file.
     * The following replacements are allowed:
     * - a single substitution, which replaces the marker '%U'.
     * - several substitutions, replaced in order of array elements; the
     *  markers are '%0U', '%1U' and so on.
     *
     * @param key the message key.
     * @param substitutions array of replacements string; can be null.
     * @return the formatted message, or null on failure.
     */
    public synchronized static String loadText(int key, String[] substitutions) {
        // A fresh stream is opened on every call because the text is reached by skipping to its
        // byte offset and reading one UTF string. The locale file is tried first, then the
        // localeCodes[0] file. Any exception, including an out-of-range key, returns null.
        String textline;
        try {
            if (locale != null) {
                resourceStream = instance.getClass().getResourceAsStream(
                        "/cnv." + locale);
            }
            if (resourceStream == null) {
                resourceStream = instance.getClass().getResourceAsStream(
                        "/cnv." + localeCodes[0]);
            }
            if (resourceStream == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(resourceStream);
            in.skipBytes(offsetTables[localeIndex][key]);
            textline = in.readUTF();
            if (substitutions != null) {
                // One substitution replaces "%U". Several replace "%0U", "%1U" and so on in array
                // order. For example, {"a", "b"} turns "%0U to %1U" into "a to b".
                if (substitutions.length == 1) {
                    textline = replaceText(textline, "%U", substitutions[0]);
                } else {
                    for (short j = 0; j < substitutions.length; j++) {
                        textline = replaceText(textline, "%" + j + "U",
                                substitutions[j]);
                    }
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (IOException ignored) {
                }
                resourceStream = null;
            }
            textline = null;
        }
        return textline;
    }
}
