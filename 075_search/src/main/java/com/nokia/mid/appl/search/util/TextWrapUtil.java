package com.nokia.mid.appl.search.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Class used for wrapping text in text fields to fit in display.
 */
public class TextWrapUtil {

    /**
     * Number of characters cutText advances per coarse step while looking for the cut point. The
     * exact point is then found one character at a time.
     */
    private static int searchStep = 8;
    /**
     * Pixels taken off every maximum width passed to wrap and wrapTextElements.
     */
    private static int margin = 2;

    /** Constructor
     */
    public TextWrapUtil() {
    }

    // <editor-fold defaultstate="collapsed" desc="text area methods">
    /** Cuts text to fit rectangle. Cutting is done by cutting lines from overflowing text.
     */
    public static Vector wrap(String text, Font font, int maxWidth, int maxRows,
            boolean wrapOnWords) {
        // The margin is taken off first, so a maxWidth equal to margin counts as zero width and
        // yields one empty line.
        maxWidth -= margin;
        Vector res = new Vector();
        if (text == null || font == null) {
            res.addElement("");
            return res;
        } else {
            int len = text.length();
            // Error condition
            if (maxWidth == 0) {
                res.addElement("");
                return res;
            }
            // Optimized condition.
            if (len < 1 || (font.stringWidth(text) <= maxWidth && text.indexOf("\n") == -1)) {
                res.addElement(text);
                return res; //optimization: text fits in maxWidth.
            } else {
                // A maxRows value below 1 means no row limit.
                if (maxRows < 1) {
                    maxRows = Integer.MAX_VALUE;
                }
                int cur = 0;
                String cutStr = null;
                while (cur < len) {
                    // The last allowed row is cut without word wrapping. It gets "..." whenever it
                    // was shortened, and cutting at a newline counts as shortening.
                    boolean lastLine = (res.size() + 1 == maxRows);
                    cutStr = cutText(text.substring(cur), font, maxWidth, lastLine,
                            wrapOnWords && (!lastLine), false);
                    res.addElement(cutStr);
                    cur += cutStr.length();
                    // Next line beginning will be with first non skipped character
                    if (cur < len && (text.charAt(cur) == ' ' || text.charAt(cur) == '\n')) {
                        ++cur;
                    }
                    if (lastLine) {
                        break;
                    }
                } // while( cur < len )
            } //"Long text"-else
            return (res);
        } // else
    } // wrap

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="utility methods">
    /** Returns a text which is as long as specified parameter maxW allows it to be
     *  in given font f. It's assumed that text written horizontally.
     *  If text is longer than maxW, it's cut and three dots are added.
     *  @param text     String to cut
     *  @param f        The font where text is given. (rectangle)
     *  @param maxW     The maximum width of the result string.
     */
    public static String cutText(String text, Font f, int maxW) {
        return cutText(text, f, maxW, true, false, true);
    }

    /** Returns a text which is as long as specified parameter maxW allows it to be
     *  in given font f. It's assumed that text written horizontally.
     *  If text is longer than maxW, it's cut and, if addDots is set, three dots are added.
     *  @param text     String to cut
     *  @param f        The font where text is given. (rectangle)
     *  @param maxW     The maximum width of the result string.
     */
    public static String cutText(String text, Font f, int maxW,
            boolean addDots, boolean wrapOnWords) {
        return cutText(text, f, maxW, addDots, wrapOnWords, true);
    }

    /**
     * Returns the longest prefix of the first line of text that fits maxW in f, optionally
     * followed by "...". Text without a newline that already fits comes back unchanged. With
     * wrapOnWords the cut backs off to the last space.
     */
    public static String cutText(String text, Font f, int maxW,
            boolean addDots, boolean wrapOnWords, boolean doTrim) {
        String res = text;
        String dots = addDots ? "..." : "";
        try {
            if (res.indexOf("\n") != -1) { //String contains newline
                res = res.substring(0, res.indexOf("\n"));
            }
            int len = res.length();
            if (f.stringWidth(res) > maxW) {
                // Coarse search: grow by searchStep characters until the prefix reaches maxW.
                // Clamping cur to len ends the loop, because the whole line is known to be wider
                // than maxW. cur never passes len, so the appended dots never take part in the
                // measurement.
                int cur = searchStep > len ? len : searchStep;
                //find how many chars will fit
                while (f.substringWidth(res + dots, 0, cur) < maxW) {
                    cur += searchStep;
                    if (cur > len) {
                        cur = len; // do not step past the end of the string
                    }
                }
                // search accurately the string cut place has been found.
                while (f.substringWidth(res + dots, 0, cur) > maxW) {
                    --cur;
                }
                //cut string and add 3 dots
                if (cur > 0) {
                    // Room for the dots is made by dropping three characters, not by measuring
                    // width. For example, if 20 characters fit, 17 are kept and "..." is added.
                    // Prefixes of 3 characters or fewer are kept whole.
                    if (dots.equals("...") && cur > 3) {
                        cur = cur - "...".length();
                    }
                    res = res.substring(0, cur);
                }
                if (doTrim) {
                    res = res.trim();
                }
                if (wrapOnWords) {
                    // Cut back to the last space at or before cur. A line with no space stays cut
                    // mid-word.
                    if (res.lastIndexOf(' ', cur) != -1) {
                        res = res.substring(0, res.lastIndexOf(' ', cur));
                    }
                }
            }
            if (addDots) {
                if (text.equals(res)) {
                    return res;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res + dots;
    }

    /** Removes a text piece from source text.
     */
    public static String removeText(String text, String removeText,
            boolean removeAll) {
        return removeText(text, removeText, removeAll, false);
    }

    /**
     * Deletes the first occurrence of removeText, or every occurrence. With ignoreCase, match
     * positions are taken from a lowercased copy and applied to the original, which requires
     * lowercasing to keep the length.
     */
    public static String removeText(String text, String removeText,
            boolean removeAll, boolean ignoreCase) {
        StringBuffer s = new StringBuffer(text);
        int ind = 0, last = 0;
        String src = text, trg = removeText;

        if (ignoreCase) {
            src = s.toString().toLowerCase();
            trg = removeText.toLowerCase();
        }

        // get start and end of removed text
        ind = src.indexOf(trg);
        last = ind + removeText.length();

        if (removeAll) {
            while (ind != -1) {
                // delete the recurring text
                s.delete(ind, last);

                // The search copy is rebuilt after each deletion so its indices line up with the
                // buffer again.
                if (ignoreCase) {
                    src = s.toString().toLowerCase();
                    trg = removeText.toLowerCase();
                } else {
                    src = s.toString();
                    trg = removeText;
                }

                // get the next start and end
                ind = src.indexOf(trg);
                last = ind + removeText.length();
            }
        } else {
            if (ind != -1) {
                s.delete(ind, last);
            }
        }

        return s.toString(); // return the remaining string
    }

    /** removes all chars <code>c</code> from a string and returns it.
     */
    public static String removeChar(String input, char c) {
        // The input is trimmed before chars are removed. For example, removeChar(" a-b-c ", '-')
        // gives "abc".
        String result = "";
        String temp = input.trim();
        int prev = 0;
        char tempc;
        int len = temp.length();
        for (int i = 0; i < len; i++) {
            tempc = temp.charAt(i);
            if (tempc == c) {
                result = result + temp.substring(prev, i);
                prev = i + 1;
            }
        }
        result = result + temp.substring(prev, len);
        return result;
    }

    /** Replaces a text piece from source text with other.
     */
    public static String replaceText(String source, String find, String rep,
            boolean replaceAll) {
        return replaceText(source, find, rep, replaceAll, false);
    }

    /** Replaces a text piece from source text with other.
     *  @param source       The source string (given string)
     *  @param find         The string to find
     *  @param rep          The string to replace with
     *  @param replaceAll   If several replacements needed.
     *  @param ignoreCase   Ignoring case in searching
     */
    public static String replaceText(String source, String find, String rep,
            boolean replaceAll, boolean ignoreCase) {
        // Returns source itself when find does not occur. The search resumes after each replaced
        // match, so rep is never searched again: replaceText("aXbX", "X", "XX", true) gives
        // "aXXbXX". With ignoreCase, positions come from lowercased copies.
        StringBuffer result = new StringBuffer();
        int lastMatch = 0;
        int firstMatch = source.indexOf(find);
        if (ignoreCase) {
            firstMatch = source.toLowerCase().indexOf(find.toLowerCase());
        }
        int findLength = find.length();
        if (firstMatch == -1) {
            return source;
        }
        while (firstMatch != -1) {
            result.append(source.substring(lastMatch, firstMatch))
                    .append(rep);
            if (replaceAll) {
                lastMatch = firstMatch + findLength;
                firstMatch = source.indexOf(find, lastMatch);
                if (ignoreCase) {
                    firstMatch = source.toLowerCase().indexOf(find.toLowerCase(), lastMatch);
                }
            } else {
                break;
            }
        }
        result.append(source.substring(lastMatch));
        return result.toString();
    }

    /** Returns the pieces of text separated by the divider.
     */
    public static String[] getPieces(String text, char divider) {
        return getPieces(text, divider, false);
    }

    /**
     * Always returns at least one piece, and a trailing divider gives a trailing empty piece.
     * doTrim trims the rest of the text after each divider, so later pieces lose leading blanks
     * while the first piece is kept as is: getPieces("a, b,", ',', true) gives {"a", "b", ""}.
     */
    public static String[] getPieces(String text, char divider,
            boolean doTrim) {
        Vector res = new Vector();
        String source = text;
        int splitIndex = -1;
        do {
            source = text;
            splitIndex = source.indexOf(divider);
            if (splitIndex >= 0) {
                res.addElement(source.substring(0, splitIndex));
                text = source.substring(splitIndex + 1);
                if (doTrim) {
                    text = text.trim();
                }
            }
        } while (splitIndex >= 0);
        res.addElement(text);
        String[] arr = new String[res.size()];
        res.copyInto(arr);
        return arr;
    } //getPieces

    /** An Array of Arrays for texts (e.g. when some of them should be bolded
     *  etc.). Texts/rows are TextElements[] types.
     * @param maxRow    The maximum amount of rows to be in the result. (0=no limit)
     * @param maxW      The maximum width of a row.
     * @param wrapping  Whether rows are wrapped on whole words.
     */
    public static Object[] wrapTextElements(TextElement[] info,
            int maxW, int maxRow, boolean wrapping) {


        // The margin comes off first. A negative result, or no elements, gives no rows. A result
        // of exactly 0 means unlimited width, and maxRow of 0 or less means no row limit.
        maxW -= margin;

        if (maxW < 0 || info == null || info.length == 0) {
            return new Object[0];
        }

        if (maxRow <= 0) {
            maxRow = Integer.MAX_VALUE;
        }

        if (maxW == 0) {
            maxW = Integer.MAX_VALUE;
        }

        // Each item in text is one finished row as a TextElement[]. row collects the pieces of the
        // row being built.
        Vector text = new Vector();
        Vector row = null;
        try {
            row = new Vector();
            int rowWidthLeft = maxW;
            String temp2;
            TextElement ti;
            String str;

            elements:
            for (int i = 0; i < info.length; i++) {
                ti = info[i];
                str = ti.getText();
                while (str.length() > 0) {
                    // When wrapping, an element whose whole text has no space and whose rest does
                    // not fit is moved to a new row instead of being split. This only applies once
                    // the current row already has content. The check uses the element's whole
                    // text, not the remaining str.
                    if (wrapping && rowWidthLeft < maxW
                            && ti.getFont().stringWidth(str) > rowWidthLeft
                            && ti.getText().indexOf(" ") == -1) { // new row
                        flushElements(text, row);
                        rowWidthLeft = maxW;
                        if (text.size() == maxRow) {
                            break elements;
                        }
                        continue;
                    }
                    while (rowWidthLeft == maxW && str.startsWith(" ")) { //space chars at beginning of the row, skip
                        str = str.substring(1);
                    }

                    // get the text that will fit rowWidthLeft of screen
                    temp2 = cutText(str, ti.getFont(),
                            rowWidthLeft, false, wrapping, false);

                    // If the piece returned by cutText is still wider than the room left, the row
                    // is closed and str is tried again on an empty row.
                    if (ti.getFont().stringWidth(temp2) > rowWidthLeft) { // does not fit -> step to next row

                        flushElements(text, row);
                        rowWidthLeft = maxW;
                        if (text.size() == maxRow) { // text has enough rows
                            break elements;
                        }
                        continue;
                    } else if (temp2.length() < str.length() && temp2.length() != 0) { // text is cut, goto next row
                        int length = temp2.length();


                        // On the last allowed row the piece is cut again with dots and without
                        // word wrap. str still advances by length, the length of the first cut.
                        if (text.size() + 1 == maxRow && !temp2.endsWith("...")) { // last line and we are cutting before the end
                            temp2 = cutText(str, ti.getFont(), rowWidthLeft, true, false, false);
                        }

                        // trim " " from beginning of line
                        if (row.isEmpty() && temp2.startsWith(" ")) {
                            temp2 = temp2.substring(1);
                        }
                        row.addElement(new TextElement(temp2, ti.getFont()));

                        str = str.substring(length);
                        rowWidthLeft = maxW;
                        flushElements(text, row);
                        if (text.size() == maxRow) { // enough lines
                            break elements;
                        }
                        continue;
                    } else if (temp2.length() == 0) { // nothing fits here, go to next row
                        if (str.startsWith("\n")) {
                            str = str.substring(1);
                        }
                        flushElements(text, row);
                        rowWidthLeft = maxW;
                        if (text.size() == maxRow) {
                            break elements;
                        }
                        continue;
                    } else { // everything fit, remove to next element
                        str = str.substring(temp2.length());

                        // trim " " from beginning of line
                        if (row.isEmpty() && temp2.startsWith(" ")) {
                            temp2 = temp2.substring(1);
                        }
                        rowWidthLeft -= ti.getFont().stringWidth(temp2);
                        row.addElement(new TextElement(temp2, ti.getFont()));

                        //if last and all is ok, flush row
                        if (i + 1 == info.length && text.size() < maxRow) {
                            flushElements(text, row);
                            if (text.size() == maxRow) {
                                break elements;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        Object[] result = new Object[text.size()];

        text.copyInto(result);
        return result;
    } // wrapTextElements



    /** Puts a new row to a text and if needed removes " "
     * from the end of the last element.
     */
    private static void flushElements(Vector text, Vector row) {
        // Empty rows are never added. The row is copied before it is cleared, because the same
        // Vector is reused for the next row. Only one trailing space is removed, through setText,
        // so the element's width is updated.
        if (row.size() == 0) {
            return;
        }
        TextElement[] flusha = new TextElement[row.size()];
        row.copyInto(flusha);

        String last = flusha[flusha.length - 1].getText();
        if (last.endsWith(" ")) {
            flusha[flusha.length - 1].setText(last.substring(0, last.length() - 1));
        }
        text.addElement(flusha);
        row.removeAllElements();
    }
    // </editor-fold>
}
