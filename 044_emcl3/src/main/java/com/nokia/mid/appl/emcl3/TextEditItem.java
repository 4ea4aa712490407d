/*
 * Shows an editable text value on a form as a bordered box of at most five wrapped lines, and
 * opens a full-screen TextBox to edit it. The item's default OK command or a keypad key calls
 * openEditor, which attaches the shared done, save, select and back commands held on
 * EMCL3.instance. onCommand handles those commands for the TextBox and for the header-name List
 * that select opens. Done and back copy the text back, discard the TextBox and rewrap, resizing
 * the item when its height changes; save hands off to the callback's save.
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

public class TextEditItem extends CustomItem implements ItemCommandListener {
    
    private Command okCommand = null;

    private String text;
    private int width = 0;
    private int lineHeight = 0;
    private final int paddingX = 2;  // padding in pixels
    private final int paddingY = 2;  // padding in pixels
    private final int shadowOffsetX = 1;
    private final int shadowOffsetY = 1;
    /**
     * Five slots, fixed in the constructor, cap the number of drawn lines; wrapText fills them and
     * lineCount says how many are in use.
     */
    private String lines[] = null;
    private int lineCount = 0;
    private int maxSize;
    private int constraints;
    protected TextBox textBox;
    private List listBox;
    private EntryEditor callback;
    private Display display;
    private boolean focused;
    /**
     * Set by wrapText when text remains after all five lines are filled; the fifth line then ends
     * in the Messages.get(15) marker.
     */
    private boolean overflow;
    /**
     * True from openEditor until done, save or back; while it is set, keyReleased does not open a
     * second editor.
     */
    private boolean editing;

    /**
     * callback must be non-null, because wrapText reaches callback.getForm() through
     * getPrefContentWidth during construction, and value must be non-null because wrapText calls
     * text.length().
     */
    public TextEditItem(Display display, String label, String value, EntryEditor callback, int maxSize, int constraints) 
    {
        super(label);
        okCommand = new Command(Messages.get(186), Command.OK, 0);
        lines = new String[5];
        this.display = display;
        text = value;
        this.callback = callback;
        this.maxSize = maxSize;
        this.constraints = constraints;
        lineHeight = Font.getDefaultFont().getHeight();    
        width = EMCL3.mainScreen.getWidth();
        editing = false;
        overflow = false;
        wrapText();
        setDefaultCommand(okCommand);
        setItemCommandListener(this);
    }

    /**
     * With padding 2 and shadow 1 this works out to lineCount * lineHeight + 10; for example, 3
     * lines of height 16 give 58 pixels.
     */
    protected int getMinContentHeight() {
        int result = 4 + (lineCount * lineHeight) + paddingY + shadowOffsetY + 1 + paddingY;
        return result;
    }

    /**
     * Also updates the width field, using the owning form's width once the callback has a form,
     * else the main screen width.
     */
    protected int getMinContentWidth() {
        if (callback.getForm() != null) {
            width = callback.getForm().getWidth();
        }
        else {
            width = EMCL3.mainScreen.getWidth();
        }
        return width; 
    }

    protected int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    protected int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    /**
     * Any keypad digit, star or pound opens the editor on release, unless an editor is already
     * open.
     */
    protected void keyReleased(int keyCode) {
        if ((keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3 ||
             keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 ||
             keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9 ||
             keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_STAR)
                && !editing)
            openEditor();
    }

    /**
     * The box spans the full content size. The unfocused background is inset by 2 pixels and the
     * focused one by a different inset. Text starts at x = y = 5 and advances one lineHeight per
     * line, while null or empty text shows the Messages.get(15) string.
     */
    protected void paint(Graphics g, int w, int h) {
        int bgColor = (focused ? display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND) : 
                                 display.getColor(Display.COLOR_BACKGROUND));            
        int fgColor = (focused ? display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND) : 
                                 display.getColor(Display.COLOR_FOREGROUND));            
        
        // fill background
        g.setColor(bgColor);
        if (!focused)
            g.fillRect(paddingX, paddingX, getMinContentWidth() - paddingX * 2, getMinContentHeight() - paddingX * 2);
        else
            g.fillRect(paddingX * 2, paddingX * 2, getPrefContentWidth(0) - paddingX * 2 - paddingX - shadowOffsetX 
                       - shadowOffsetY, getPrefContentHeight(0) - paddingX * 2 - shadowOffsetY - paddingX - shadowOffsetY);

        // border, gray unless focused
        if (!focused) {
            g.setColor(0xcccccc);
        }
        // The four strips form the border; when focused they keep the highlighted background
        // colour still set from the fill, and otherwise they are gray.
        g.fillRect(0, 0, getPrefContentWidth(0) - 1, paddingX);
        g.fillRect(0, paddingX, paddingX, getPrefContentHeight(0) - 1 - paddingX);
        g.fillRect(getPrefContentWidth(0) - 1 - paddingX, paddingX, paddingX, getPrefContentHeight(0) - 1 - paddingX);
        g.fillRect(paddingX, getPrefContentHeight(0) - 1 - paddingX, getPrefContentWidth(0) - 1 - paddingX - -1, paddingX);

        // light shadow lines at the bottom and right
        g.setColor(0xDDDDDD);
        g.drawLine(1, getPrefContentHeight(0) - 1, getPrefContentWidth(0) - 1, getPrefContentHeight(0) - 1);
        g.drawLine(getPrefContentWidth(0) - 1, 1, getPrefContentWidth(0) - 1, getPrefContentHeight(0) - 1);
                
        g.setColor(fgColor);
        int y = 5;
        int x = y;
        if (text == null || text.length() <= 0) {
            g.drawString(Messages.get(15), x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            for (int i = 0; i < lineCount && lineCount > 0; i++) {
                g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }        
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        repaint();
    }

    /**
     * Measures text from lineStart through character i; once that width reaches maxWidth or
     * character i is '\n', characters lineStart to i-1 become a line. The character that
     * overflowed starts the next line, while a '\n' is skipped. Filling stops after five lines,
     * and if fewer are used, the remaining text becomes the last line.
     */
    private void wrapText() {
        lineCount = 0;
        int start = 0;
        int lineStart = start;
        char c;
        int w, i = 0;
        Font font = Font.getDefaultFont();
        // calculate the length of the ellipsis
        int ellipsisLength = font.stringWidth(Messages.get(15));
        // This is the content width minus 8, so a 240-pixel width gives 232.
        int maxWidth = getPrefContentWidth(0) - paddingX * 2 - paddingY - shadowOffsetX
                     + 1 - paddingX;
        int textLength = text.length();
        for (i = start; i < textLength && lineCount < lines.length; i++) {
            c = text.charAt(i);
            w = font.substringWidth(text, lineStart, i + 1 - lineStart);
            Thread.yield();
            if (w >= maxWidth || c == '\n') {
                lines[lineCount] = text.substring(lineStart, i);
                lineStart = i;
                if (c == '\n') {
                    lineStart = i + 1;
                }
                lineCount++;
            }
        }
        // True only when all 5 lines are filled and text remains from the start of the next line.
        overflow = (lines != null && lineCount == lines.length && lineCount > 0 && text.length() > lineStart);
        if (lineCount < lines.length) {
            int last = (overflow ? i : text.length());
            lines[lineCount] = text.substring(lineStart, last);
            lineCount++;
        }
        // shorten and fix last line if overflow
        if (overflow) {
            String str = lines[lines.length - 1];
            int len = str.length();
            // Drops characters from the end of the fifth line until it plus the marker fits
            // maxWidth, then the marker is appended.
            while (font.substringWidth(str, 0, len) + ellipsisLength > maxWidth) {
                len--;
            }
            lines[lines.length - 1] = str.substring(0, len) + Messages.get(15);
        }
        // remove linebreaks
        for (i = 0; i < lineCount; i++) {
            // '\r' does not break lines, so any carriage return is shown as a space.
            lines[i] = lines[i].replace('\n', ' ');
            lines[i] = lines[i].replace('\r', ' ');
        }
    }

    public String getText() {
        return text;
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        if (focused) {
            focused = (dir != Canvas.UP || dir != NONE);
        }
        else {
            focused = true;
        }
        setFocused(focused);
        return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
    }

    /**
     * Leaving the item, or hiding the screen that holds it, clears the highlight.
     */
    protected void traverseOut() {
        super.traverseOut();
        setFocused(false);
    }

    protected void hideNotify() {
        super.hideNotify();
        setFocused(false);
    }

    /**
     * Removes the shared commands from the TextBox and clears done, save and select on
     * EMCL3.instance, so openEditor makes them again through ensureCommand. backCommand stays set,
     * and openEditor adds it as it is. The selection list is dropped too.
     */
    private void disposeTextBox() {
        if (textBox != null) {
            if (EMCL3.instance.selectCommand != null) {
                textBox.removeCommand(EMCL3.instance.selectCommand);
            }
            if (EMCL3.instance.saveCommand != null) {
                textBox.removeCommand(EMCL3.instance.saveCommand);
            }
            if (EMCL3.instance.doneCommand != null) {
                textBox.removeCommand(EMCL3.instance.doneCommand);
            }
            if (EMCL3.instance.backCommand != null) {
                textBox.removeCommand(EMCL3.instance.backCommand);
            }
            textBox.setCommandListener(null);
            textBox = null;
            EMCL3.instance.doneCommand = null;
            EMCL3.instance.saveCommand = null;
            EMCL3.instance.selectCommand = null;
        }
        listBox = null;
        System.gc();
    }

    /**
     * Compares the height before and after rewrapping and calls setPreferredSize only when it
     * changed; notifyStateChanged then informs the form's ItemStateListener.
     */
    private void reflow() {
        disposeTextBox();
        int currentHeight = getMinContentHeight();
        wrapText();
        // force preferred size if height changes
        if (currentHeight != getMinContentHeight()) {
            setPreferredSize(getMinContentWidth(), getMinContentHeight());
        }
        notifyStateChanged();
    }

    /**
     * Returns true only when save succeeds. Paths that do not return earlier, including select,
     * list commands and commands from other displayables, end by setting editing to true.
     */
    public boolean onCommand(Command c, Displayable d) {
        if (d == textBox) {
            if (c == EMCL3.instance.selectCommand) {
                listBox = MailUtil.createSelectionList(callback.getEntryText());
                listBox.setCommandListener(EMCL3.instance);
                EMCL3.display.setCurrent(listBox);
            }
            else if (c == EMCL3.instance.doneCommand) {
                editing = false;
                text = textBox.getString();
                reflow();
                callback.onEdit();
                return false;
            }
            else if (c == EMCL3.instance.saveCommand) {
                try {
                    editing = false;
                    text = textBox.getString();
                    // On save the TextBox is discarded without rewrapping. If callback.save
                    // throws, reflow rewraps and an alert with the exception message is shown
                    // before returning to the main screen.
                    disposeTextBox();
                    callback.save();
                    return true;
                }
                catch (Exception e) {
                    reflow();
                    Alert alert = MailUtil.createInfoAlert(e.getMessage(), -2);
                    EMCL3.display.setCurrent(alert, EMCL3.mainScreen); 
                    return false;
                }
            }
            else if (c == EMCL3.instance.backCommand) {
                editing = false;
                text = textBox.getString();
                reflow();
                setFocused(true);
                display.setCurrentItem(this);
                return false;
            }
        }
        else if (d == listBox) {
            
            // Back and any other list command both return to the still-open TextBox; every command
            // other than back counts as choosing a header name.
            if (c == EMCL3.instance.backCommand) {
                EMCL3.display.setCurrent(textBox);
            }
            else {
                // get selected string
                callback.setEntryName(MailUtil.headerNames[callback.selectedIndex]);
                EMCL3.display.setCurrent(textBox);
            }
            // dispose list view
            listBox = null;
            System.gc();
        }
        editing = true;
        return false;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Each ensureCommand result is stored back on EMCL3.instance, so onCommand and disposeTextBox
     * compare against the same objects. Done is an OK command at priority 0, while save and select
     * are item commands at 5 and 6. The listener is EMCL3.instance, not this item.
     */
    private void openEditor() {
        editing = true;
        textBox = new TextBox(null, text, maxSize, constraints);
        textBox.addCommand(EMCL3.instance.doneCommand = MailUtil.ensureCommand(EMCL3.instance.doneCommand, Messages.get(192), Command.OK, 0));
        textBox.addCommand(EMCL3.instance.saveCommand = MailUtil.ensureCommand(EMCL3.instance.saveCommand, Messages.get(82), Command.ITEM, 5));
        textBox.addCommand(EMCL3.instance.selectCommand = MailUtil.ensureCommand(EMCL3.instance.selectCommand, Messages.get(106), Command.ITEM, 6));
        textBox.addCommand(EMCL3.instance.backCommand);
        textBox.setCommandListener(EMCL3.instance);
        display.setCurrent(textBox);
    }

    public void commandAction(
                final Command c, 
                final Item item) {
         // okCommand is the item's default command, so selecting the item opens the editor, just
         // as a keypad key does.
         if (c == okCommand && item == this) {
             openEditor();
         }
    }

}
