/*
 * A form item that draws a bordered, word-wrapped text value and, depending on its mode, offers an
 * edit command. In editable-text mode, selecting the item or releasing a digit, star or pound key
 * opens a TextBox. The TextBox's commands are kept in shared fields on EMCL3.instance, and the
 * application's command listener routes them back through handleCommand together with the screen
 * that raised them. In editable-source mode the edit command shows a confirmation dialog instead,
 * and isOwnAlert lets the application recognise that dialog. After every text change, refresh
 * re-runs wrapText, which fills lines/lineCount for paint, and resizes the item when its height
 * changes.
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

public final class EditableTextItem extends CustomItem implements ItemCommandListener {
  /**
   * Mode values given to the constructor; static mode creates no edit command and only displays
   * text.
   */
  private static final byte TEXT_ITEM_STATIC = 0;
  private static final byte TEXT_ITEM_EDITABLE_TEXT = 1;
  private static final byte TEXT_ITEM_EDITABLE_SRC = 2;

  private byte mode = TEXT_ITEM_STATIC;
  private Command editCommand = null;
  private int maxLines = 1;
  /**
   * Displayed string; in source mode it is decoded from source, which keeps the raw value and
   * stays null in the other modes.
   */
  private String text;
  private String source;
  private int maxSize;
  private int constraints;
  private int minWidth = 0;
  private int lineHeight = 0;
  private int padding = 2;
  /**
   * Has maxLines slots, of which wrapText fills the first lineCount.
   */
  private String[] lines = null;
  private int lineCount = 0;
  private boolean focused;
  private boolean truncated;
  private boolean editing;
  /**
   * Set between traverse and traverseOut; while it is false, non-forced setFocused calls are
   * ignored.
   */
  private boolean traversed;
  private SettingsScreen owner;
  /**
   * Created by startEditing and cleared by releaseEditors, as are editor (file browser), list
   * (value picker) and alert (source-mode dialog).
   */
  protected TextBox textBox;
  protected FileBrowser editor = null;
  private CachedPage listener;
  private Alert alert;
  private List list;

  public EditableTextItem(String title, String content, byte mode,
      SettingsScreen owner, int maxSize, int constraints, int maxLines,
      CachedPage listener) {
    super(title);
    this.mode = mode;
    this.maxLines = maxLines;

    if (listener != null)
      this.listener = listener;

    if (this.mode == TEXT_ITEM_EDITABLE_TEXT) {
      text = content;
      editCommand = new Command(ErrorMessages.get(195), Command.OK, 0);
    } else if (this.mode == TEXT_ITEM_EDITABLE_SRC) {
      editCommand = new Command(ErrorMessages.get(198), Command.OK, 0);
      source = content;
      text = ConnectionHolder.decodeSource(source);
    }

    // Allocated before wrapText, which writes into it.
    lines = new String[this.maxLines];
    this.owner = owner;
    this.maxSize = maxSize;
    this.constraints = constraints;

    lineHeight = Font.getDefaultFont().getHeight();
    minWidth = EMCL3.mainScreen.getWidth();
    editing = false;
    truncated = false;

    // owner must already be assigned, because the wrap width is read through owner.getForm().
    wrapText();

    setDefaultCommand(editCommand);
    setItemCommandListener(this);
  }

  protected final int getMinContentHeight() {
    // Line height times line count, plus padding on both sides, plus 6 pixels for border and
    // inset; with 14-pixel lines, 2 lines and padding 2 this is 28 + 4 + 6 = 38.
    return lineHeight * lineCount + padding * 2 + 2 + 1 + 1 + 2;
  }

  protected final int getMinContentWidth() {
    // Follows the owner's form width once the form exists, otherwise the main screen width; the
    // result is also cached in minWidth.
    minWidth = owner.getForm() != null ? owner.getForm().getWidth()
        : EMCL3.mainScreen.getWidth();
    return minWidth;
  }

  protected final int getPrefContentHeight(int width) {
    return getMinContentHeight();
  }

  protected final int getPrefContentWidth(int height) {
    return getMinContentWidth();
  }

  protected final void keyReleased(int keyCode) {
    if (mode == TEXT_ITEM_EDITABLE_TEXT) {
      // Any keypad character opens the TextBox directly; the released key itself is not passed on
      // to it.
      if ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM2)
          || (keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_NUM4)
          || (keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.KEY_NUM6)
          || (keyCode == Canvas.KEY_NUM7) || (keyCode == Canvas.KEY_NUM8)
          || (keyCode == Canvas.KEY_NUM9) || (keyCode == Canvas.KEY_POUND)
          || (keyCode == Canvas.KEY_NUM0) || (keyCode == Canvas.KEY_STAR)) {
        if (!editing)
          startEditing();
      }
    }
  }

  protected final void paint(Graphics g, int width, int height) {
    int bg = focused ? EMCL3.instance.displayManager.getDisplay()
        .getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND)
        : EMCL3.instance.displayManager.getDisplay().getColor(Display.COLOR_BACKGROUND);
    int fg = focused ? EMCL3.instance.displayManager.getDisplay()
        .getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND)
        : EMCL3.instance.displayManager.getDisplay().getColor(Display.COLOR_FOREGROUND);

    g.setColor(bg);
    // When focused, the fill is inset 2 more pixels and the surrounding strip is left in the
    // background colour drawn next.
    if (!focused)
      g.fillRect(padding, padding, getMinContentWidth() - padding * 2,
          getMinContentHeight() - padding * 2);
    else
      g.fillRect(padding + 2, padding + 2, getPrefContentWidth(0) - padding
          * 2 - 2 - 1 - 1, getPrefContentHeight(0) - padding * 2
          - 1 - 2 - 1);

    // Four rectangles paint the padding strip as a frame, light gray when unfocused; two lighter
    // lines then shade the bottom and right edges.
    if (padding >= 2) {

      if (!focused)
        g.setColor(0xcccccc); // light gray
      g.fillRect(0, 0, getPrefContentWidth(0) - 1, padding);
      g.fillRect(0, padding, padding, getPrefContentHeight(0) - 1 - padding);
      g.fillRect(getPrefContentWidth(0) - 1 - padding, padding, padding,
          getPrefContentHeight(0) - 1 - padding);
      g.fillRect(padding, getPrefContentHeight(0) - 1 - padding,
          getPrefContentWidth(0) - 1 - padding + 1, padding);

      g.setColor(0xdddddd); // lighter gray
      g.drawLine(1, getPrefContentHeight(0) - 1, getPrefContentWidth(0) - 1,
          getPrefContentHeight(0) - 1);
      g.drawLine(getPrefContentWidth(0) - 1, 1, getPrefContentWidth(0) - 1,
          getPrefContentHeight(0) - 1);
    }

    g.setColor(fg);

    int x = 0;
    int y = 0;
    // Text starts inside the frame, at (5, 5) with padding 2.
    x = y = padding + 2 + 1;

    if ((text != null) && (text.length() > 0)) {
      for (int i = 0; (i < lineCount) && (lineCount > 0); i++) {
        g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
        y += lineHeight;
      }
    } else {
      // Empty or null text shows the message-22 string, which wrapText also appends to cut-off
      // lines.
      g.drawString(ErrorMessages.get(22), x, y, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * forced lets the owner change focus even when the item was never traversed.
   */
  public final void setFocused(boolean focused, boolean forced) {
    if (traversed || forced) {
      this.focused = focused;
      repaint();
    }
  }

  // Splits the text into at most maxLines lines fitting the item width.
  private void wrapText() {
    lineCount = 0;
    if (text == null)
      return;

    int lineStartPos = 0;
    int lineEndPos = 0;
    int width = 0;
    int ellipsisWidth = Font.getDefaultFont().stringWidth(ErrorMessages.get(22));
    // Usable text width is the content width minus 2 * padding minus 4; a 240-pixel width with
    // padding 2 gives 232.
    int maxWidth = getPrefContentWidth(0) - padding * 2 - 2 - 1 + 1
        - 2;
    int length = text.length();
    int pos;

    // Measures from the line start through the current character. A width break ends the line
    // before that character, so the character begins the next line; a newline is dropped. With
    // 10-pixel characters and maxWidth 100, the width reaches 100 at pos 9, so the line holds
    // characters 0 to 8.
    for (pos = 0; (pos < length) && (lineCount < maxLines); pos++) {
      char c = text.charAt(pos);
      width = Font.getDefaultFont().substringWidth(text, lineStartPos,
          pos + 1 - lineStartPos);
      // Gives other threads a turn on each character, since long texts are measured one character
      // at a time.
      Thread.yield();

      if ((width >= maxWidth) || (c == '\n')) {
        lineEndPos = pos;
        lines[lineCount] = text.substring(lineStartPos, lineEndPos);
        lineStartPos = lineEndPos;
        if (c == '\n')
          lineStartPos++;
        lineCount++;
      }
    }

    int textLen = 0;
    // Truncated only when every line slot is filled and characters remain after the last break.
    truncated = (lines != null) && (lineCount == maxLines) && (lineCount > 0)
        && (text.length() > lineStartPos);

    // Whatever follows the last break fills the next free slot; this is an empty string when the
    // text ends with a newline.
    if (lineCount < maxLines) {

      textLen = truncated ? pos : text.length();

      lines[lineCount] = text.substring(lineStartPos, textLen);
      lineCount++;
    }

    // lines.length - 1 is the last filled slot here, because truncation needs every slot filled.
    // Characters are removed until the line plus the marker fits maxWidth.
    if (truncated) {
      String line = lines[lines.length - 1];
      textLen = line.length();

      while ((Font.getDefaultFont().substringWidth(line, 0, textLen)
          + ellipsisWidth) > maxWidth)
        textLen--;

      lines[lines.length - 1] = new StringBuffer().append(
          line.substring(0, textLen)).append(ErrorMessages.get(22))
          .toString();
    }

    // Removes line-break characters that width breaks can leave inside a line, so drawString gets
    // only printable text.
    for (int i = 0; i < lineCount; i++) {
      lines[i] = lines[i].replace('\n', ' ');
      lines[i] = lines[i].replace('\r', ' ');
    }
  }

  public final String getText() {
    return text;
  }

  public final String getSource() {
    return source;
  }

  public final byte getMode() {
    return mode;
  }

  protected final boolean traverse(int dir, int viewportWidth,
      int viewportHeight, int[] visRect_inout) {
    if (focused) {
      if (mode == TEXT_ITEM_EDITABLE_TEXT)
        focused = (dir != Canvas.UP) || (dir != NONE);
      else
        focused = ((dir != Canvas.DOWN) && (dir != Canvas.UP))
            || (dir != NONE);
    } else {

      focused = true;
    }

    // traversed is updated before the non-forced setFocused call, so that call is applied.
    traversed = focused;
    setFocused(focused, false);
    return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
  }

  protected final void traverseOut() {
    super.traverseOut();
    // Runs while traversed is still set, so the unfocus and repaint take effect.
    setFocused(false, false);
    traversed = false;
  }

  protected final void hideNotify() {
    super.hideNotify();
    setFocused(false, false);
  }

  /**
   * In text mode, detaches the shared commands from the TextBox and clears the shared ok, save and
   * list fields; fileCommand and backCommand stay set. Static mode returns before System.gc.
   */
  private void releaseEditors() {
    if (mode == TEXT_ITEM_EDITABLE_TEXT) {
      if (textBox != null) {
        if (EMCL3.instance.listCommand != null)
          textBox.removeCommand(EMCL3.instance.listCommand);
        if (EMCL3.instance.saveCommand != null)
          textBox.removeCommand(EMCL3.instance.saveCommand);
        if (EMCL3.instance.okCommand != null)
          textBox.removeCommand(EMCL3.instance.okCommand);
        if (EMCL3.instance.backCommand != null)
          textBox.removeCommand(EMCL3.instance.backCommand);
        textBox.setCommandListener(null);
        textBox = null;

        EMCL3.instance.okCommand = null;
        EMCL3.instance.saveCommand = null;
        EMCL3.instance.listCommand = null;
      }

      editor = null;
      list = null;
    } else if (mode == TEXT_ITEM_EDITABLE_SRC) {
      alert = null;
    } else
      return;

    System.gc();
  }

  private void refresh() {
    releaseEditors();
    int lastHeight = getMinContentHeight();
    wrapText();

    // setPreferredSize is called only when the line count changed the height.
    if (lastHeight != getMinContentHeight())
      setPreferredSize(getMinContentWidth(), getMinContentHeight());

    // Reports the new value to the form's item state listener.
    notifyStateChanged();
  }

  public final boolean isOwnAlert(Displayable alert) {
    if (alert == null)
      return false;

    // True only in source mode, and only for the very dialog that commandAction created.
    if (mode == TEXT_ITEM_EDITABLE_SRC) {
      if ((this.alert != null) && (alert == this.alert))
        return true;
    } else
      return false;

    return false;
  }

  /**
   * Routes a command using the screen that raised it. In text mode, commands go to an active file
   * browser first, then to the TextBox commands, then to the value list. It returns true only
   * after a successful save, and false on every other path.
   */
  public final synchronized boolean handleCommand(Command com,
      Displayable listener) {
    boolean handled = false;
    boolean success = false;

    if (mode == TEXT_ITEM_EDITABLE_TEXT) {
      if (editor != null) {
        // An inactive browser counts as finished; on success the TextBox is shown again and the
        // browser is dropped.
        success = editor.isActive() ? editor.handleCommand(com) : true;

        if (success) {
          EMCL3.instance.displayManager.showAlertThen((Alert) null, textBox);
          editor = null;
        }
      } else if (listener == textBox) {
        if (com == EMCL3.instance.listCommand) {
          list = ConnectionHolder.createList(owner.getLabel());
          list.setCommandListener(EMCL3.instance);
          EMCL3.instance.displayManager.showAlertThen((Alert) null, list);
        } else if (com == EMCL3.instance.okCommand) {
          editing = false;
          text = textBox.getString();
          refresh();
          owner.showMenu();
          return false;
        } else if (com == EMCL3.instance.saveCommand) {
          try {
            editing = false;
            text = textBox.getString();
            releaseEditors();
            owner.save();
            handled = true;
            this.listener = null;

            return handled;
          } catch (Exception e) {
            refresh();
            Alert alert = ConnectionHolder.createAlert(e.getMessage(),
                Alert.FOREVER);
            EMCL3.instance.displayManager.showAlertThen(alert, EMCL3.mainScreen);
            return false;
          }
        } else if (com == EMCL3.instance.fileCommand) {
          try {
            editor = new FileBrowser((byte) 2, this.listener);
          } catch (Exception ex) {
            Alert alert = ConnectionHolder.createErrorAlert(ex.toString(),
                Alert.FOREVER);
            EMCL3.instance.displayManager.showAlertThen(alert, textBox);
          }
        } else if (com == EMCL3.instance.backCommand) {
          editing = false;
          text = textBox.getString();
          refresh();
          EMCL3.instance.displayManager.showItem(this);
          setFocused(true, false);
          return false;
        }
      } else if (listener == list) {
        // Any list command except back applies the selected entry to the owner.
        if (com != EMCL3.instance.backCommand)
          owner.setName(ConnectionHolder.listValues[owner.selectedIndex]);

        EMCL3.instance.displayManager.showAlertThen((Alert) null, textBox);
        list = null;
        System.gc();
      }

      // Paths that keep the TextBox or its helpers open end here with editing still true.
      editing = true;

      return false;
    } else if (mode == TEXT_ITEM_EDITABLE_SRC) {
      releaseEditors();

      if (com == EMCL3.instance.confirmCommand) {
        traverseOut();

        // When the owner holds this item, both it and the owner's item editor are forced out of
        // focus and the first form item is shown.
        if (owner.findItem(this) > -1) {
          owner.itemEditor.setFocused(false, true);
          setFocused(false, true);
          EMCL3.instance.displayManager.showItem(owner.getForm().get(0));
        }
      } else if (com == EMCL3.instance.cancelCommand) {
        EMCL3.instance.displayManager.showItem(this);
        setFocused(true, false);
      }

      editing = true;

      return false;
    }

    editing = true;

    return false;
  }

  public final boolean isEditing() {
    return editing;
  }

  private void startEditing() {
    editing = true;

    // The TextBox opens on the current text, limited by maxSize and constraints.
    textBox = new TextBox(null, text, maxSize, constraints);

    // Commands live in shared EMCL3.instance fields so that the application's listener, set below,
    // can match them and pass them to handleCommand.
    EMCL3.instance.okCommand = ConnectionHolder.createCommand(
        EMCL3.instance.okCommand, ErrorMessages.get(201), Command.OK, 0);
    textBox.addCommand(EMCL3.instance.okCommand);

    EMCL3.instance.saveCommand = ConnectionHolder.createCommand(
        EMCL3.instance.saveCommand, ErrorMessages.get(91), Command.ITEM, 5);
    textBox.addCommand(EMCL3.instance.saveCommand);

    EMCL3.instance.listCommand = ConnectionHolder.createCommand(
        EMCL3.instance.listCommand, ErrorMessages.get(115), Command.ITEM, 6);
    textBox.addCommand(EMCL3.instance.listCommand);

    EMCL3.instance.fileCommand = ConnectionHolder.createCommand(
        EMCL3.instance.fileCommand, ErrorMessages.get(14), Command.ITEM, 7);
    textBox.addCommand(EMCL3.instance.fileCommand);

    textBox.addCommand(EMCL3.instance.backCommand);

    textBox.setCommandListener(EMCL3.instance);
    EMCL3.instance.displayManager.showAlertThen((Alert) null, textBox);
  }

  public final void commandAction(Command com, Item item) {
    if (mode == TEXT_ITEM_EDITABLE_TEXT) {
      // editCommand is the item's default command, so selecting the item arrives here.
      if ((com == editCommand) && (item == this)) {
        startEditing();
        return;
      }
    } else if (mode == TEXT_ITEM_EDITABLE_SRC) {
      if ((com == editCommand) && (item == this)) {
        String message = ErrorMessages.format(178,
            new String[] { ConnectionHolder.decodeSource(source) });

        EMCL3.instance.confirmCommand = ConnectionHolder.createCommand(
            EMCL3.instance.confirmCommand, ErrorMessages.get(159), Command.OK, 0);

        EMCL3.instance.cancelCommand = ConnectionHolder.createCommand(
            EMCL3.instance.cancelCommand, ErrorMessages.get(164), Command.BACK, 0);

        // The dialog is kept in alert so that isOwnAlert can recognise it when its confirm or
        // cancel command arrives.
        alert = ConnectionHolder.createDialog(message, EMCL3.instance,
            EMCL3.instance.confirmCommand, EMCL3.instance.cancelCommand);
        EMCL3.instance.displayManager.showErrorAlert(alert);
      }
    }
  }
}
