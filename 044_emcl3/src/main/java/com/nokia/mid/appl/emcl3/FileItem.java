package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class FileItem extends CustomItem implements ItemCommandListener, CommandListener {

    public static Alert alert = null;
    private String url;
    private String fileName;
    private int contentWidth;
    private int contentHeight = 0;
    private Font font = null;
    private EntryEditor owner;
    private Display display;
    private boolean focused;
    private final int margin = 2;
    private final int padding = 2;
    private final int borderSize = 1;
    private final int strokeWidth = 1;
    /**
     * An array for storing mime types. Even indexed elements are the file
     * extensions, odd elements are the mime type
     */
    protected final static String mimeTable[] = {
        // WML
        ".wmlc", "application/vnd.wap.wmlc",
        ".wmlsc", "application/vnd.wap.wmlscriptc",
        // SYNC MESSAGES
        ".prov", "application/vnd.wap.connectivity-wbxml",
        // Security & User certificates
        ".cer.der", "application/x-x509-ca-cert",
        ".crt", "application/x-x509-user-cert",
        // NGD - Game Data files for s60
        ".ngd", "application/x-nokiagamedata",
        ".nth", "application/vnd.nok-s40theme",
        ".nrt", "application/vnd.nokia.ringing-tone",
        ".mxmf", "audio/vnd.nokia.mobile-xmf",
        ".nwp", "image/vnd.nok-wallpaper",
        // Applications
        ".sis", "***Symbian Game Download",
        ".jar", "application/java-archive",
        ".zip", "application/x-compressed",
        // Videos
        ".mp4.mpg.mpeg", "video/mpeg",
        ".3gp", "video/3gpp",
        ".3gp", "audio/3gpp",
        ".asf", "video/x-ms-asf",
        // Ringingtones
        ".ott", "audio/vnd.nok-ringingtone",
        // Audio
        ".mp3", "audio/mpeg3",
        ".wav", "audio/wav",
        ".amr", "audio/amr",
        ".aac", "audio/mp4 ",
        ".midi", "audio/midi",
        ".rmi", "audio/mid",
        ".kar", "audio/x-midi",
        ".awb", "audio/amr-wb",
        ".spmid.smf.xmf", "audio/sp-midi",
        ".rmf", "audio/rmf",
        ".au", "audio/basic",
        ".m3", "audio/m3u",
        // Images
        ".fif.jpeg.jpg", "image/jpeg",
        ".png", "image/png",
        ".tiff", "image/tiff",
        ".wbmp", "image/vnd.wap.wbmp",
        ".obmp.otb.ota", "image/vnd.nokia.ota-bitmap",
        ".gif", "image/gif",
        ".c3d", "image/vnd.nok-3Dscreensaver",
        ".oplc", "image/vnd.nok-oplogo",
        ".bmp", "image/bmp",
        // PUSH MESSAGES
        ".sdp", "Application/sdp",
        ".ptt", "application/vnd.nok.ptt.group-wbxml",
        // MS OFFICE
        ".doc.dot", "application/msword",
        ".xls.xla", "application/vnd.ms-excel",
        ".pps.ppt.ppz.pot", "application/vnd.ms-powerpoint",
        // PDF
        ".pdf", "application/pdf",
        ".ai.eps.ps", "application/postscript",
        // TEXT FILES
        ".txt.list.log.lst.pl.text", "text/plain",
        ".html", "text/html",
        ".xml", "text/xml",
        ".xhtml", "application/vnd.wap.xhtml+xml",
        ".rtf", "text/richtext",
        ".jad", "text/vnd.sun.j2me.app-descriptor",
        ".vcs", "text/x-vcalendar",
        ".vcf", "text/x-vcard",
        ".wml", "text/vnd.wap.wml",
        ".wmls", "text/vnd.wap.wmlscript",
        ".mrv", "application/x-mrv.xml",
        ".mm", "application/x-mrm-txt",
        ".cvg", "***CVG (Binary SVG)",
        ".css", "text/css",
        ".cod","text/x-co-desc",
        ".eml.bin.exe.com.dll.class", "application/octet-stream"
    };
    static private final Command selectCommand = new Command(Messages.get(189), Command.OK, 0);

    public FileItem() {
        super("");
    }

    /**
     * Determines an appropriate MIME type for the supplied file name by
     * scanning it for extensions and consulting the built-in MIME file
     * extension table located in {@link #mimeTable}. If no MIME type can be
     * determined, "application/octet-stream" is returned.
     * 
     * @param s
     *            the file name (may contain pathname parts) to analyze.
     * @return a MIME type, as a {@code String}.
     */
    public static String getMimeType(String s) {
        // Only the text from the last '.' on is used. A name without a dot, or a dot with no
        // match, gets the last table entry.
        int at = s.lastIndexOf('.');

        if (at > -1) {
            String lcase = s.substring(at, s.length());
            if (lcase != null && lcase.length() > 0) {
                lcase = lcase.toLowerCase();
                // Matches when the key contains the extension anywhere, and the first such pair
                // wins. So ".3gp" always gives "video/3gpp", and "photo.JPG" gives "image/jpeg"
                // through ".fif.jpeg.jpg".
                for (int i = 0; i < mimeTable.length; i += 2) {
                    if (mimeTable[i].indexOf(lcase) != -1) {
                        return mimeTable[i + 1];
                    }
                }
            }
        }

        return mimeTable[mimeTable.length - 1];
    }

    /**
     * Checks if a MIME type is known. The MIME type is considered known if it
     * appears in the MIME file extension table located in {@link #mimeTable} or
     * if it shares its top-level type with a value in the table.
     * 
     * @param type
     *            the MIME to check.
     * @return {@code true} if the MIME type is known.
     */
    public static boolean isKnownType(String type) {
        if (type == null) {
            return false;
        }
        String t = type.toLowerCase().trim();
        // The type must contain '/': with none, indexOf gives -1 and substring throws. For
        // "audio/foo", u is "audio", which matches "audio/mpeg3" as a close match.
        String u = t.substring(0, t.indexOf("/"));
        // determine if there is an exact match or at least
        // a caption that matches...
        int index1 = -1;
        int index2 = -1;
        // The loop stops at the first exact match. A top-level match alone is also enough to
        // return true.
        for (int i = 1; i < mimeTable.length && index1 == -1; i += 2) {
            if (mimeTable[i].indexOf(t) != -1) {
                // found
                index1 = i;
            } else if (mimeTable[i].indexOf(u) != -1) {
                // found close match
                index2 = i;
            }
        }
        return index1 != -1 || index2 != -1;
    }

    /**
     * Checks if a MIME type is "special", i.e. it is found in the text section
     * of the MIME file extension table located in {@link #mimeTable} (from
     * "text/plain" up to "text/x-co-desc").
     * 
     * @param type
     *            the MIME to check.
     * @return {@code true} if the MIME type is found in that section. This
     *         method always returns {@code false} if
     *         <Code>null<Code> is passed.
     */
    public static boolean isSpecialType(String type) {
        if (type == null) {
            return false;
        }
        String t = type.toLowerCase().trim();
        // determine if there is an exact match or at least
        // a caption that matches...
        int index1 = -1;
        for (int i = 1; i < mimeTable.length && index1 == -1; i += 2) {
            if (mimeTable[i].indexOf(t) != -1) {
                // found
                index1 = i;
            }
        }
        // Odd indices 93 to 121 hold "text/plain" through "text/x-co-desc". Adding or removing a
        // pair before or inside that range moves these bounds.
        return index1 > 92 && index1 < 122;
    }

    public FileItem(Display display, String aText, String aUrl,
            EntryEditor owner) {
        super(aText);
        this.display = display;

        url = aUrl;
        fileName = extractFileName(url);
        this.owner = owner;
        font = Font.getDefaultFont();

        // Starts at the main list's width. getMinContentWidth() later replaces it with the form's
        // width when a form is present.
        contentWidth = EMCL3.mainList.getWidth();
        contentHeight = (font).getHeight();

        setDefaultCommand(selectCommand);
        setItemCommandListener(this);
    }

    protected int getMinContentHeight() {
        // With margin 2, padding 2, border 1 and stroke 1, this is the font height plus 10.
        return contentHeight + (margin + padding) + padding + borderSize
                + strokeWidth + margin;
    }

    protected int getMinContentWidth() {
        // Side effect: contentWidth is refreshed on every layout and paint call, so the item
        // follows the current form's width.
        if (owner.getForm() != null) {

            contentWidth = owner.getForm().getWidth();

        }
        else {
            contentWidth = EMCL3.mainList.getWidth();
        }
        return contentWidth;

    }

    protected int getPrefContentHeight(int w) {
        return getMinContentHeight();
    }

    protected int getPrefContentWidth(int h) {
        return getMinContentWidth();
    }

    protected void paint(Graphics g, int w, int h) {
        int bgColor = focused ? display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND)
                : display.getColor(Display.COLOR_BACKGROUND);
        int fgColor = focused ? display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND)
                : display.getColor(Display.COLOR_FOREGROUND);

        // set the background color
        g.setColor(bgColor);
        if (!focused) {
            // Unfocused, the fill is inset by 2 on each side. Focused, it starts at 4 and shrinks
            // by margin + padding + margin + stroke + border (8).
            g.fillRect(2, 2, getMinContentWidth() - (2 + 2),
                    getMinContentHeight() - (2 + 2));
        }
        else
            g.fillRect(2 + 2, 2 + 2, getPrefContentWidth(0) - (margin + padding
                    + margin + strokeWidth + borderSize), getPrefContentHeight(0)
                    - (margin + padding + margin + strokeWidth + borderSize));
        // paint top border
        if (!focused) {
            g.setColor(0xcccccc);
        }
        g.fillRect(0, 0, getPrefContentWidth(0) - 1, margin);
        // paint left border
        g.fillRect(0, margin, margin, getPrefContentHeight(0) - 1 - margin);
        // paint right border
        g.fillRect(getPrefContentWidth(0) - 1 - margin, margin, margin,
                getPrefContentHeight(0) - 1 - margin); // top border - bottom
                                                       // border
        // paint bottom border
        g.fillRect(margin, getPrefContentHeight(0) - 1 - margin,
                getPrefContentWidth(0) - 1 - margin + borderSize, margin);
        // paint the drop shadow
        g.setColor(0xdddddd);
        g.drawLine(1, getPrefContentHeight(0) - 1, getPrefContentWidth(0) - 1,
                getPrefContentHeight(0) - 1);
        g.drawLine(getPrefContentWidth(0) - 1, 1, (getPrefContentWidth(0) - 1),
                (getPrefContentHeight(0) - 1));

        // set the text color
        g.setColor(fgColor);

        int x = 5;
        int y = x;

        if (fileName != null && (fileName.length() > 0)) {
            Font fo = Font.getDefaultFont();
            // L is the text width left inside the borders: the preferred width minus 7, then minus
            // one border (8 in all).
            int L = getPrefContentWidth(0) - (margin + padding
                    + margin + strokeWidth)
                    + (borderSize - borderSize * 2);
            if (fo.stringWidth(fileName) > L) {
                int offset = 0;
                int curr = 0;
                int oldcurr = 0;
                // Width of the text from Messages.get(15), reserved after the cut name.
                int itoks = fo.stringWidth(Messages.get(15));

                // truncate the name so that it fits together with the ellipsis
                do {
                    // Adds character widths until name plus suffix reach L. If the last character
                    // pushed the total past L while the one before still fit, that character is
                    // dropped again.
                    char ch = fileName.charAt(offset++);
                    oldcurr = curr;
                    curr += fo.charWidth(ch);
                } while (curr + itoks < L);
                if (curr + itoks > L && oldcurr + itoks <= L) {
                    offset--;
                }

                g.drawString(
                        new StringBuffer().append(fileName.substring(0, offset))
                                .append(Messages.get(15)).toString(), x, y,
                        Graphics.TOP | Graphics.LEFT);
                return;

            }
            g.drawString(fileName, x, y, Graphics.TOP | Graphics.LEFT);

        }
        else
            g.drawString(Messages.get(15), x, y,
                    Graphics.TOP | Graphics.LEFT);
    }

    public String getFileName() {
        return fileName;
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
            int[] visRect) {
        if (focused) {
            focused = (dir != Canvas.DOWN && dir != Canvas.UP) || dir != NONE;
        }
        else {
            focused = true;
        }
        setFocused(focused);

        return super.traverse(dir, viewportWidth, viewportHeight, visRect);
    }

    public void setFocused(boolean focus) {
        focused = focus;
        repaint();
    }

    protected void traverseOut() {
        super.traverseOut();
        setFocused(false);
    }

    protected void hideNotify() {
        super.hideNotify();
        setFocused(false);
    }

    public void commandAction(Command c, Displayable d) {
        // Only the remove-confirmation alert from commandAction(Command, Item) is handled. The
        // static reference is cleared before acting on either command.
        if (d == alert) {
            alert = null;
            if (c == EMCL3.notifier.okCommand) {
                traverseOut();
                // Focus moves to the form's first item only if the owner really removed this
                // field.
                if (owner.removeField(this) > -1) {
                    owner.noteField.setFocused(false);
                    display.setCurrentItem(owner.getForm().get(0));
                }
            }
            else
            if (c == EMCL3.notifier.backCommand) {
                display.setCurrentItem(this);
                focused = true;
            }

        }

    }

    // get the file name part of the url
    public static String extractFileName(String s) {
        // RMS URLs keep the name after the last ';', others after the last '/'. With neither
        // present, index -1 keeps the whole string.
        int ind = (isRmsUrl(s)) ? s.lastIndexOf(';') : s.lastIndexOf('/');
        String ret = s.substring(ind + 1, s.length());

        // removing %20 of the filenames
        int pos = 0;
        String t = "";

        // Every "%20" becomes a space, rescanning from the start after each replacement, so
        // "a%20b%20c.txt" gives "a b c.txt".
        while (pos != -1) {
            pos = ret.indexOf("%20");

            if (pos >= 0) {
                t = ret.substring(0, pos);
                t += " ";
                t += ret.substring(pos + 3, ret.length());

                ret = t;
                pos = 0;
                t = "";
            }
        }
        return ret;
    }

    public String getUrl() {
        return url;
    }

    public static boolean isRmsUrl(String url) {
        return url.indexOf("midlet-rms:///;") != -1;
    }

    /**
     * Checks if a URL points to RMS storage and, if it does, returns the index
     * of the RMS resource.
     * 
     * @param url
     *            the URL to check.
     * @return the index if the {@code url} points to RMS storage, or -1
     *         otherwise.
     */
    public static int parseRmsIndex(String url) {
        int ri = -1;
        if (isRmsUrl(url)) {
            try {
                ri = Integer.parseInt(url.substring(url.indexOf(';') + 1,
                        url.lastIndexOf(';')));
            } catch (NumberFormatException nfe) {
            }
        }
        return ri;
    }

    public void commandAction(Command c, Item i) {
        if (c == selectCommand && i == this) {

            // The shared OK and Back commands are created once or reused and stored back on the
            // notifier, so the identity checks in commandAction(Command, Displayable) see the same
            // objects.
            alert = MailUtil.createAlert(
                    Messages.get(169, new String[] { extractFileName(url) }),
                    this, EMCL3.notifier.okCommand = MailUtil.ensureCommand(
                            EMCL3.notifier.okCommand, Messages.get(150),
                            Command.OK, 0),
                    EMCL3.notifier.backCommand = MailUtil.ensureCommand(
                            EMCL3.notifier.backCommand, Messages.get(155),
                            Command.BACK, 0));
            display.setCurrent(alert);
        }
    }

}
