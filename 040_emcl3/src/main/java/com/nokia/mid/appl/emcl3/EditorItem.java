/*
 * A form item that shows either editable text or a file name as up to maxLines wrapped rows over a
 * shaded, round-cornered background, and opens further screens when the user activates it. In
 * TEXT_EDIT mode a number key or the default command opens a TextBox, and handleCommand then takes
 * the edited text back, commits the session, shows a language list or opens a FileBrowserScreen.
 * In FILE_BROWSE mode the default command shows an alert offering remove or change. wrapText fills
 * lines and lineCount, which drive both the reported content height and paint. Command objects are
 * shared through fields on EMCL3.instance: openTextBox and commandAction store them there,
 * handleCommand identifies commands by comparing against those fields, and releaseResources
 * detaches and clears them.
 */
package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * The item is its own ItemCommandListener, so only its default command arrives at commandAction;
 * commands on the TextBox, list and alert are given to the EMCL3 instance as listener instead.
 */
public class EditorItem extends CustomItem implements ItemCommandListener {


    //##############################################################################################

    // The EditorItem works in one of two modes: text editing or file browsing.
    // The mode to use must be specified at the time the object is constructed.
    public static final byte TEXT_EDIT = 1;
    public static final byte FILE_BROWSE = 2;

    /**
     * Shared by every instance: wrapText measures with it, paint draws with it, and lineHeight is
     * its height.
     */
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // The mode of this item.
    private byte mode = 0;

    //##############################################################################################

    // The default command of this item:
    private Command defaultCommand = null;

    //##############################################################################################

    // Some display characteristics.
    private int maxLines = 1;
    /**
     * The string that is wrapped and drawn; in FILE_BROWSE it is the file name taken from rawText,
     * while rawText itself is only assigned in that mode and stays null in TEXT_EDIT.
     */
    private String text;
    private String rawText;
    private int contentWidth = 0;
    private int lineHeight = 0;
    /**
     * The horizontal insets (padding and borderWidth twice, plus leftPadding and rightPadding)
     * take 8 pixels from the content width for text, and the vertical ones add the same 8 pixels
     * to the line heights.
     */
    private int padding = 2;
    /**
     * Size of the cut-off corners in shadeRow: up to this many pixels are cleared at each end of
     * the top and bottom rows.
     */
    private int scrollMargin = 2;
    private int borderWidth = 1;
    private int topPadding = 1;
    private int bottomPadding = 1;
    private int leftPadding = 1;
    private int rightPadding = 1;
    /**
     * Has maxLines slots, of which only the first lineCount are valid after wrapText; lineCount is
     * at least one whenever maxLines is positive, even for empty text.
     */
    private String[] lines = null;
    private int lineCount = 0;

    //##############################################################################################

    // For the edit mode, the dialog for input is built up with the following characteristics.
    private int maxSize;  // These are TextBox parameters.
    private int constraints;

    //##############################################################################################

    // The dependent GUI components appearing in the two possible modes.
    protected TextBox textBox;
    private Alert alert;
    private List list;
    private EditSession controller;
    private StoredPage model;

    //##############################################################################################

    // Temporary states.
    private boolean highlighted;
    /**
     * Set by wrapText when every row is filled and text remains; the last row is then shortened
     * and suffixed.
     */
    private boolean hasMoreLines;
    /**
     * True while a TextBox session is open and after most handled commands; keyReleased will not
     * open a second box while it is set. The info, view and back commands clear it.
     */
    private boolean editing;
    /**
     * Only read by setHighlighted and only cleared in traverseOut.
     */
    private boolean keepFocus;
    /**
     * One ARGB pixel per content column, refilled by shadeRow for every painted row; its length is
     * fixed in the constructor from contentWidth.
     */
    private int[] rowBuffer;
    /**
     * Widest measured line, clipped to the text area width and never below the width of string 22;
     * paint sizes the highlighted text box from it.
     */
    private int textWidth;

    //##############################################################################################

    // real subordinate dialogs:
    protected FileBrowserScreen dataEditor = null;

    //##############################################################################################

    // ***** CONSTRUCTOR *****
    public EditorItem(String label, String text, byte mode, EditSession sessionStore, int maxSize, int constraints, int numRows, StoredPage model) {
        super(label);
        this.mode = mode;
        this.maxLines = numRows;
        if (model != null) this.model = model;
        if (this.mode == TEXT_EDIT) {
            this.text = text;
            this.defaultCommand = new Command(Strings.get(195), Command.OK, 0);
        } else if (this.mode == FILE_BROWSE) {
            this.defaultCommand = new Command(Strings.get(198), Command.OK, 0);
            this.rawText = text;
            this.text = MimeUtil.getFileName(this.rawText);
        }
        this.lines = new String[this.maxLines];
        this.controller = sessionStore;
        this.maxSize = maxSize;
        this.constraints = constraints;
        // getMinContentWidth reads controller, so controller must be assigned before it;
        // lineHeight and contentWidth must both be known before rowBuffer is sized and wrapText
        // measures the text.
        this.lineHeight = smallFont.getHeight();
        this.contentWidth = getMinContentWidth();
        this.editing = false;
        this.hasMoreLines = false;
        this.rowBuffer = new int[this.contentWidth];
        wrapText();
        // The default command then reaches commandAction through the listener set on the next
        // line.
        this.setDefaultCommand(this.defaultCommand);
        this.setItemCommandListener(this);
    }

    //##############################################################################################

    // Inherited method implementations: content size.
    protected int getMinContentHeight() {
        // For example, with lineHeight 12 and two lines the height is 24 + 4 + 2 + 1 + 1 = 32.
        return this.lineHeight * this.lineCount + (this.padding << 1) + (this.borderWidth << 1) + this.topPadding + this.bottomPadding;
    }

    protected int getMinContentWidth() {
        // Updates contentWidth as a side effect on every call; the width comes from the
        // controller's items container, or the main list width minus 2 when there is none.
        if (this.controller.getItems() != null) this.contentWidth = this.controller.getItems().getWidth();
        else this.contentWidth = EMCL3.mainList.getWidth() - 2;
        return this.contentWidth;
    }

    /**
     * The preferred sizes ignore the offered width or height and equal the minimum, so the item is
     * exactly as tall as its wrapped lines.
     */
    protected int getPrefContentHeight(int width) {
        return this.getMinContentHeight();
    }

    protected int getPrefContentWidth(int height) {
        return this.getMinContentWidth();
    }

    //##############################################################################################

    protected void keyReleased(int keyCode) {
        // Numeric input in attached items launches a direct input screen:
        if (this.mode == TEXT_EDIT) {
            // Only digit, star and pound keys open the box; navigation and other keys are ignored
            // here.
            switch (keyCode) {
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM0:
                case Canvas.KEY_STAR:
                    if (!this.editing) this.openTextBox();
                    break;
                default:
                    break;
            }
        }
    }

    //##############################################################################################

    // Fills the row buffer with one background row, leaving the rounded corners transparent.
    public void shadeRow(int row, int maxrow, int color, int maxAlpha, boolean bottom) {
        // Fill the entire row:
        for (int i = 0; i < this.rowBuffer.length; i++) {
            // Alpha goes into the top byte and colour into the low three; for example, maxAlpha
            // 0xee with 0xffffff gives 0xeeffffff.
            this.rowBuffer[i] = (maxAlpha << 24 & 0xff000000) | (color & 0xffffff);
        }
        // Then clear the margins:
        if (row < this.scrollMargin) {
            for (int i = 0; i < this.scrollMargin - row; i++) {
                this.rowBuffer[i] = 0;
                if (bottom) {
                    if ((row == 0) && (i < 1) && this.highlighted) this.rowBuffer[this.rowBuffer.length - 1 - i] = 0;
                } else {
                    this.rowBuffer[this.rowBuffer.length - 1 - i] = 0;
                }
            }
        }
        else if (row > maxrow - this.scrollMargin - 1) {
            // Bottom corner: with maxrow 32, row 31 clears columns 0 and 1 and row 30 clears
            // column 0; the right end follows the same bottom rule as above.
            for (int i = 0; i <= this.scrollMargin - (maxrow - row); i++) {
                this.rowBuffer[i] = 0;
                if (bottom) {
                    if ((row == maxrow - 1) && (i < 1) && this.highlighted) this.rowBuffer[this.rowBuffer.length - i - 1] = 0;
                } else {
                    this.rowBuffer[this.rowBuffer.length - i - 1] = 0;
                }
            }
        }
    }

    protected void paint(Graphics g, int width, int height) {
        int bgColor = this.highlighted?EMCL3.instance.screenManager.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND):
                      EMCL3.instance.screenManager.getDisplay().getColor(Display.COLOR_BACKGROUND);
        int fgColor = this.highlighted?EMCL3.instance.screenManager.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND):
                      EMCL3.instance.screenManager.getDisplay().getColor(Display.COLOR_FOREGROUND);
        // The gradient covers the item's own computed height, not the height paint was given.
        int h = this.getMinContentHeight();
        if (this.highlighted) {
            // Each row is drawn opaque in the base colour, then a white overlay whose alpha falls
            // by 7 per row between 35% and 65% of the height and by 16 per row after, never below
            // 0x33. For h = 32: rows 0 to 11 keep 0xee, row 20 reaches 175, and from row 28 on it
            // stays at 0x33.
            int trd1 = (int)(h * 0.35), trd2 = (int)(h * 0.65);
            int alpha = 0xee, stp1 = 7, stp2 = 16, min = 0x33;
            for (int i = 0; i < h; i++) {
                this.shadeRow(i, h, 0x99B3F3, 0xff, this.highlighted);
                g.drawRGB(this.rowBuffer, 0, this.rowBuffer.length, 0, i, this.rowBuffer.length, 1, true);
                if ((i > trd1) && (i <= trd2)) alpha = Math.max(min, alpha - stp1);
                else if (i > trd2) alpha = Math.max(min, alpha - stp2);
                this.shadeRow(i, h, 0xffffff, alpha, this.highlighted);
                g.drawRGB(this.rowBuffer, 0, this.rowBuffer.length, 0, i, this.rowBuffer.length, 1, true);
            }
            g.setColor(bgColor);
            // Fills a box in the highlight background colour starting 3 pixels in from the top and
            // left, as wide as textWidth plus 2 and as tall as h minus 6, behind the text.
            g.fillRect(this.padding + this.borderWidth, padding + this.borderWidth, this.textWidth + this.leftPadding + this.rightPadding, getMinContentHeight() - (this.padding << 1) - (this.borderWidth << 1));
        } else {
            // Unhighlighted rows get only a faint white overlay starting at 0x45, falling by 5 and
            // then 9 per row after 25% and 66% of the height, with a floor of 5.
            int trd1 = (int)(h * 0.25), trd2 = (int)(h * 0.66);
            int alpha = 0x45;
            int min = 0x05;
            int stp1 = 5, stp2 = 9;
            for (int i = 0; i < h; i++) {
                if ((i > trd1) && (i <= trd2)) alpha = Math.max(min, alpha - stp1);
                else if (i > trd2) alpha = Math.max(min, alpha - stp2);
                this.shadeRow(i, h, 0xffffff, alpha, this.highlighted);
                g.drawRGB(this.rowBuffer, 0, this.rowBuffer.length, 0, i, this.rowBuffer.length, 1, true);
            }
        }
        g.setColor(fgColor);
        g.setFont(smallFont);
        if ((this.text != null) && (this.text.length() > 0)) {
            // Text starts 4 pixels from the top and left, the sum of padding, border and top or
            // left padding.
            int y = this.padding + this.borderWidth + this.topPadding;
            for (int i = 0; i < this.lineCount && this.lineCount > 0; i++) {
                g.drawString(this.lines[i], this.padding + this.borderWidth+ this.leftPadding, y, Graphics.LEFT | Graphics.TOP);
                y += lineHeight;
            }
        } else {
            // For null or empty text, string 22 is drawn instead; it is the same string wrapText
            // appends to a shortened last row.
            g.drawString(Strings.get(22), this.padding + this.borderWidth + this.leftPadding, this.padding + this.borderWidth + this.topPadding, Graphics.LEFT | Graphics.TOP);
        }
    }

    //##############################################################################################

    // The highlight only changes while focus is kept or when forced; otherwise just repaint.
    public void setHighlighted(boolean highlighted, boolean override) {
        if (keepFocus || override) {
            this.highlighted = highlighted;
            repaint();
        } else {
            repaint();
        }
    }


    //##############################################################################################

    private void wrapText() {
        this.lineCount = 0;
        int spare = 0;
        int j = 0;
        int ellipsisWidth = smallFont.stringWidth(Strings.get(22));
        // Text area width: the content width minus the 8 pixels of horizontal insets.
        int maxWidth = getPrefContentWidth(0) - (this.padding << 1) - (this.borderWidth << 1) - this.leftPadding - this.rightPadding;
        int n = this.text.length();
        int lw = 0;
        this.textWidth = ellipsisWidth;
        int i = 0;
        // Stops once maxLines rows are filled, so measuring never goes past what can be shown.
        for (i = 0; (i < n) && (this.lineCount < this.maxLines); i++) {
            char ch = this.text.charAt(i);
            // Measure line so far:
            lw = smallFont.substringWidth(this.text, j, i + 1 - j);
            // Gives other threads a turn after every character measured.
            Thread.yield();
            this.textWidth = Math.min(Math.max(lw, this.textWidth), maxWidth);
            // The line ends before character i, so the character that reached maxWidth starts the
            // next line. For example, "abc\ndef" at a wide width yields "abc" here with j moved
            // past the newline, and "def" as the final row below.
            if ((lw >= maxWidth) || (ch == '\n')) {
                this.lines[this.lineCount] = this.text.substring(j, i);
                j = i;
                if (ch == '\n') j = i + 1; // Skip the newline character also.
                this.lineCount++;
                spare = 0;
            }
        }
        // When text wraps onto several rows, the highlighted box spans the full text area width.
        if ((this.lineCount > 1) && (this.textWidth < maxWidth)) this.textWidth = maxWidth;
        this.hasMoreLines = (this.lines != null) && (this.lineCount == this.maxLines) && (this.lineCount > 0) && (this.text.length() > j);
        // Copy last line:
        if (this.lineCount < this.maxLines) {
            // In this branch not every row is filled, so the remainder of the text from j becomes
            // the final row.
            int chars = this.hasMoreLines?i:this.text.length();
            this.lines[this.lineCount] = this.text.substring(j, chars);
            this.lineCount++;
        }
        if (this.hasMoreLines) {
            String lastLine = this.lines[this.lines.length - 1];
            int k;
            // Drops characters from the end of the last row until its width plus string 22 fits
            // within maxWidth.
            for (k = lastLine.length(); smallFont.substringWidth(lastLine, 0, k) + ellipsisWidth > maxWidth; k--);
            this.lines[this.lines.length - 1] = lastLine.substring(0, k) + Strings.get(22);
        }
        // There could be a newline still sitting in the string:
        for (int k = 0; k < this.lineCount; k++) {
            this.lines[k] = this.lines[k].replace('\n', ' ');
            this.lines[k] = this.lines[k].replace('\r', ' ');
        }
    }


    //##############################################################################################

    public String getText() {
        return this.text;
    }

    public String getRawText() {
        return this.rawText;
    }

    public byte getMode() {
        return this.mode;
    }

    //##############################################################################################

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) {
        // Handle focus changes:
        if (this.highlighted) {
            if (this.mode == TEXT_EDIT) {
                switch(dir) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                        this.highlighted = false;
                        this.controller.activate(this);
                        break;
                    default:
                        break;
                }
            } else if (this.mode == FILE_BROWSE) {
                switch(dir) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                        this.highlighted = false;
                        this.controller.activate(this);
                        break;
                    case Canvas.DOWN:
                    case Canvas.RIGHT:
                        // Only FILE_BROWSE items pass down and right to controller.step; in
                        // TEXT_EDIT those directions do nothing while highlighted.
                        this.highlighted = false;
                        this.controller.step(this);
                        break;
                    default:
                        break;
                }
            }
        } else this.highlighted = true;
        // Returning true in every case tells the Form the traversal was handled inside the item,
        // so moving away depends on what activate or step do.
        return true;
    }

    protected void traverseOut() {
        super.traverseOut();
        // The highlight is cleared with override, whatever keepFocus holds.
        this.setHighlighted(false, true);
        // With keepFocus false, later calls that pass override false only repaint.
        this.keepFocus = false;
    }

    protected void hideNotify() {
        super.hideNotify();
        // Not forced, so the highlight is cleared only if keepFocus is set; a repaint happens
        // either way.
        this.setHighlighted(false, false);
    }

    //##############################################################################################

    private void releaseResources() {
        if (this.mode == TEXT_EDIT) {
            if (this.textBox != null) {
                // Detaches the shared commands from the old box before dropping it.
                if (EMCL3.instance.listCommand != null) this.textBox.removeCommand(EMCL3.instance.listCommand);
                if (EMCL3.instance.viewCommand != null) this.textBox.removeCommand(EMCL3.instance.viewCommand);
                if (EMCL3.instance.infoCommand != null) this.textBox.removeCommand(EMCL3.instance.infoCommand);
                if (EMCL3.instance.backCommand != null) this.textBox.removeCommand(EMCL3.instance.backCommand);
                this.textBox.setCommandListener(null);
                this.textBox = null;
                // Clears the shared fields, so the next openTextBox passes null for them to
                // MimeUtil.obtainCommand; backCommand is only removed, since openTextBox adds it
                // as it stands.
                EMCL3.instance.infoCommand = null;
                EMCL3.instance.viewCommand = null;
                EMCL3.instance.listCommand = null;
            }
            this.list = null;
            this.dataEditor = null;
            System.gc();
        } else if (this.mode == FILE_BROWSE) {
            // Dropping the alert makes ownsAlert return false from now on.
            this.alert = null;
            System.gc();
        }
    }

    private void relayout() {
        this.releaseResources();
        // The old height must be read before wrapText changes lineCount, or the comparison would
        // always match.
        int origHeight = this.getMinContentHeight();
        this.wrapText();
        int newHeight = this.getMinContentHeight();
        if (origHeight != newHeight) this.setPreferredSize(this.getMinContentWidth(), this.getMinContentHeight());
        // Notifies the Form's item state listener that the value changed.
        this.notifyStateChanged();
    }

    //##############################################################################################

    public boolean ownsAlert(Displayable candidate) {
        if (candidate == null) return false;
        if (this.mode == FILE_BROWSE) {
            if ((this.alert != null) && (candidate == this.alert)) return true;
        }
        return false;
    }

    //##############################################################################################

    public synchronized boolean handleCommand(Command command, Displayable displayable) {
        // Returns true only after the view command commits successfully; every other path returns
        // false.
        int spare = 0;
        if (this.mode == TEXT_EDIT) {
            if (this.dataEditor != null) {
                // The file browse screen is a one-shot dialog.
                if (!this.dataEditor.isActive() || this.dataEditor.onCommand(command, displayable)) {
                    EMCL3.instance.screenManager.showAlertFrom(null, this.textBox);
                    this.dataEditor = null;
                }
            } else if (displayable == this.textBox) {
                if (command == EMCL3.instance.listCommand) {
                    // Builds the language list from the controller's current language; its
                    // commands arrive back here with the list as displayable.
                    this.list = MimeUtil.createLanguageList(this.controller.getLanguage());
                    this.list.setCommandListener(EMCL3.instance);
                    EMCL3.instance.screenManager.showAlertFrom(null, this.list);
                } else if (command == EMCL3.instance.infoCommand) {
                    this.editing = false;
                    // Keeps the edited text, rewraps it and has the controller refresh, without
                    // committing.
                    this.text = this.textBox.getString();
                    this.relayout();
                    this.controller.refresh();
                    return false;
                } else if (command == EMCL3.instance.viewCommand) {
                    try {
                        this.editing = false;
                        this.text = this.textBox.getString();
                        this.releaseResources();
                        // The text is stored before the commit, so if commit throws, the catch
                        // below rewraps the new text and shows the exception message over the main
                        // list.
                        this.controller.commit();
                        this.model = null;
                        return true;
                    } catch (Exception e) {
                        this.relayout();
                        Alert errorMessage = MimeUtil.createInfoAlert(e.getMessage(), Alert.FOREVER);
                        EMCL3.instance.screenManager.showAlertFrom(errorMessage, EMCL3.mainList);
                    }
                } else if (command == EMCL3.instance.browseCommand) {
                    try {
                        // If the browse screen cannot be built, an error alert is shown and the
                        // text box stays current, with dataEditor left null.
                        this.dataEditor = new FileBrowserScreen((byte) 2, this.model);
                    } catch (Exception e) {
                        Alert errorMessage = MimeUtil.createErrorAlert(e.toString(), Alert.FOREVER);
                        EMCL3.instance.screenManager.showAlertFrom(errorMessage, this.textBox);
                    }
                } else if (command == EMCL3.instance.backCommand) {
                    this.editing = false;
                    // Keeps the edited text, returns to this item and asks for its highlight.
                    this.text = this.textBox.getString();
                    this.relayout();
                    EMCL3.instance.screenManager.showItem(this);
                    this.setHighlighted(true, false);
                    return false;
                }
            } else if (displayable == this.list) {
                if (command == EMCL3.instance.backCommand) {
                    EMCL3.instance.screenManager.showAlertFrom(null, this.textBox);
                } else {
                    // Any command other than back applies the name at the controller's
                    // choiceIndex; both paths return to the text box and drop the list.
                    this.controller.applyChoice(MimeUtil.names[this.controller.choiceIndex]);
                    EMCL3.instance.screenManager.showAlertFrom(null, this.textBox);
                }
                this.list = null;
                System.gc();
            }
            // Commands that do not return early leave editing set, so number keys cannot open
            // another box while the box or list is in use.
            this.editing = true;
            return false;
        } else if (this.mode == FILE_BROWSE) {
            // This also drops the alert, so ownsAlert no longer matches it.
            this.releaseResources();
            if (command == EMCL3.instance.removeItemCommand) {
                this.traverseOut();
                // The controller and display are updated only if this item is still among the
                // controller's items; the first of those items is then shown.
                if (this.controller.indexOf(this) > -1) {
                    this.controller.editorItem.setHighlighted(false, true);
                    this.setHighlighted(false, true);
                    EMCL3.instance.screenManager.showItem(this.controller.getItems().get(0));
                }
            } else if (command == EMCL3.instance.changeCommand) {
                // Keeps the item and returns to it highlighted.
                EMCL3.instance.screenManager.showItem(this);
                this.setHighlighted(true, false);
            }
            this.editing = true; // lock out the key handling.
            return false;
        }
        this.editing = true;
        return false;
    }

    public boolean isEditing() {
        return this.editing;
    }

    //##############################################################################################

    private void openTextBox() {
        // Set first, so keyReleased cannot open a second box while this one is being built.
        this.editing = true;
        this.textBox = new TextBox(null, this.text, this.maxSize, this.constraints);
        // Each command is stored back into its shared field so handleCommand can recognise it by
        // identity.
        this.textBox.addCommand(EMCL3.instance.infoCommand = MimeUtil.obtainCommand(EMCL3.instance.infoCommand, Strings.get(201), Command.OK, 0));
        this.textBox.addCommand(EMCL3.instance.viewCommand = MimeUtil.obtainCommand(EMCL3.instance.viewCommand, Strings.get(91), Command.ITEM, 5));
        this.textBox.addCommand(EMCL3.instance.listCommand = MimeUtil.obtainCommand(EMCL3.instance.listCommand, Strings.get(115), Command.ITEM, 6));
        this.textBox.addCommand(EMCL3.instance.browseCommand = MimeUtil.obtainCommand(EMCL3.instance.browseCommand, Strings.get(14), Command.ITEM, 7));
        // backCommand is added as it stands, so it must already exist on the EMCL3 instance.
        this.textBox.addCommand(EMCL3.instance.backCommand);
        this.textBox.setCommandListener(EMCL3.instance);
        EMCL3.instance.screenManager.showAlertFrom(null, this.textBox);
    }

    //##############################################################################################

    public void commandAction(Command command, Item item) {
        if (this.mode == TEXT_EDIT) {
            if (command == this.defaultCommand && item == this) openTextBox();
        } else if (this.mode == FILE_BROWSE) {
            if (command == this.defaultCommand && item == this) {
                // The message is string 178 formatted with the file name; the remove (OK) and
                // change (BACK) commands are stored in shared fields for handleCommand, and the
                // alert is kept so ownsAlert can recognise it.
                this.alert = MimeUtil.createCommandAlert(Strings.format(178, new String[] { MimeUtil.getFileName(this.rawText) }),
                                                         EMCL3.instance, EMCL3.instance.removeItemCommand = MimeUtil.obtainCommand(EMCL3.instance.removeItemCommand, Strings.get(159), Command.OK, 0),
                                                         EMCL3.instance.changeCommand = MimeUtil.obtainCommand(EMCL3.instance.changeCommand, Strings.get(164), Command.BACK, 0));
                EMCL3.instance.screenManager.showErrorAlert(this.alert);
            }
        }
    }

}
