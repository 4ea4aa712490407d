/*
 * Shows a text value inside a Form as a bordered, word-wrapped box that is drawn by hand and
 * limited to maxLines rows. In mode 1 the default item command or a digit, star or pound key opens
 * a full-screen TextBox editor. That editor's commands come back through handleCommand, which
 * stores the edited text, lays out the lines again and calls the owning ItemHost. In mode 2 the
 * item shows Ui.displayText of a source value, and its command opens a confirmation alert whose OK
 * adds the item to the owner. The commands the editor and alert use are kept in shared fields on
 * EMCL3.instance, so handleCommand can tell which one fired by comparing references.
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

public class TextItem extends CustomItem implements ItemCommandListener {
   // 1 = editable text, 2 = source shown with a confirmation alert
   private byte            mode = 0;
   private Command         itemCommand = null;
   private int             maxLines = 1;
   /**
    * Displayed text that layoutLines wraps; in mode 2 it is derived from source, in mode 1 it is
    * the editor's last string.
    */
   private String          text;
   /**
    * Raw value, assigned only in mode 2; it stays null in mode 1.
    */
   private String          source;
   private int             lineHeight = 0;
   private int             width = 0;
   private int             padding = 2;
   private int             lineSpacing = 1;
   private final int       edgeSpacing = 2;
   private final int       shadowSize = 1;
   private final int       innerSpacing = 1;
   /**
    * Sized once to maxLines in the constructor; only the first lineCount entries are valid after a
    * layout.
    */
   private String[]        lines = null;
   private int             lineCount = 0;
   /**
    * maxSize and constraints are passed unchanged to the TextBox that openEditor creates.
    */
   private int             maxSize;
   private int             constraints;
   protected TextBox       textBox;
   private Alert           alert;
   private List            menuList;
   private ItemHost        owner;
   /**
    * highlighted controls how paint draws the item, while focused gates setHighlighted; traverse
    * keeps the two equal.
    */
   private boolean         highlighted;
   private boolean         truncated;
   /**
    * True while an editor or alert flow is active, so key releases do not open a second editor.
    */
   private boolean         busy;
   private boolean         focused;

   /**
    * owner must be assigned before layoutLines runs, because layoutLines reaches
    * getMinContentWidth, which reads owner.getForm().
    */
   public TextItem(String label, String value, byte mode, ItemHost owner, int maxSize, int constraints, int maxLines) {
      super(label);
      this.mode = mode;
      this.maxLines = maxLines;

      if (this.mode == 1) {
         this.text = value;
         this.itemCommand = new Command(Strings.get(195), Command.OK, 0);
      } else if (this.mode == 2) {
         this.itemCommand = new Command(Strings.get(198), Command.OK, 0);
         this.source = value;
         this.text = Ui.displayText(this.source);
      }
      this.lines = new String[this.maxLines];
      this.owner = owner;
      this.maxSize = maxSize;
      this.constraints = constraints;
      this.lineHeight = Font.getDefaultFont().getHeight();
      this.width = EMCL3.mainScreen.getWidth();
      this.busy = false;
      this.truncated = false;
      // The first layout sets lineCount, which getMinContentHeight needs before the Form asks for
      // a size.
      this.layoutLines();
      this.setDefaultCommand(this.itemCommand);
      this.setItemCommandListener(this);
   }

   /**
    * Height is the lines plus a fixed frame of 2*padding + 2*edgeSpacing + shadowSize +
    * innerSpacing = 4 + 4 + 1 + 1 = 10; for example, two lines at a font height of 14 give 28 + 10
    * = 38.
    */
   protected int getMinContentHeight() {
      return this.lineHeight * this.lineCount + (this.padding << 1) + this.edgeSpacing + this.shadowSize + this.innerSpacing + this.edgeSpacing;
   }

   /**
    * Side effect: refreshes the width field from the owner's Form, or from the main screen when
    * there is no form, so layout follows the current screen width.
    */
   protected int getMinContentWidth() {
      if (this.owner.getForm() != null) {
         this.width = this.owner.getForm().getWidth();
      } else {
         this.width = EMCL3.mainScreen.getWidth();
      }
      return this.width;
   }

   protected int getPrefContentHeight(int width) {
      return this.getMinContentHeight();
   }

   protected int getPrefContentWidth(int height) {
      return this.getMinContentWidth();
   }

   protected void keyReleased(int keyCode) {
      // Only mode 1 reacts, and only to the keypad digits, star and pound, after the key is
      // released; busy stops a second TextBox while one is open.
      if ((this.mode == 1) && (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_STAR) && !busy) {
         this.openEditor();
      }
   }

   protected void paint(Graphics g, int w, int h) {
      // Background
      int background = (this.highlighted) ? EMCL3.instance.displayManager.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND) : EMCL3.instance.displayManager.getDisplay().getColor(Display.COLOR_BACKGROUND);
      // Content
      int foreground = (this.highlighted) ? EMCL3.instance.displayManager.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND) : EMCL3.instance.displayManager.getDisplay().getColor(Display.COLOR_FOREGROUND);


      // Paint
      g.setColor(background);

      // Content area one-color
      if (!this.highlighted) {
         // When not highlighted, the fill covers the whole area inside the padding frame.
         g.fillRect(this.padding, this.padding, this.getMinContentWidth() - (this.padding << 1), this.getMinContentHeight() - (this.padding << 1));
      }
      // Content area selected
      else {
         // When highlighted, the fill starts 2 pixels further in and is shrunk by the spacing
         // constants, so the frame stays visible around it.
         g.fillRect(this.padding + 2, this.padding + 2, this.getPrefContentWidth(0) - (this.padding << 1) - this.edgeSpacing - this.innerSpacing - 1,
               this.getPrefContentHeight(0) - (this.padding << 1) - this.shadowSize - this.edgeSpacing - this.innerSpacing);
      }

      // Content area borders
      if (this.padding >= 2) {
         // draw the box border

         if (!this.highlighted) g.setColor(0xCCCCCC);
         // The four rectangles are the top, left, right and bottom edges, each padding thick. The
         // color is grey when not highlighted; otherwise the highlight background set above is
         // kept.
         g.fillRect(0, 0,
                    this.getPrefContentWidth(0) - 1, this.padding);
         g.fillRect(0, this.padding, this.padding,
                    this.getPrefContentHeight(0) - 1 - this.padding);
         g.fillRect(this.getPrefContentWidth(0) - 1 -
                    this.padding, this.padding, this.padding, this.getPrefContentHeight(0) - 1 - this.padding);
         g.fillRect(this.padding, this.getPrefContentHeight(0) - 1 - this.padding,
                    this.getPrefContentWidth(0) - 1 - this.padding - -1, this.padding);

         // And draw a light shadow
         g.setColor(0xDDDDDD);
         // The shadow runs along the last pixel row and column of the preferred area.
         g.drawLine(1, this.getPrefContentHeight(0) - 1, this.getPrefContentWidth(0) - 1,
                    this.getPrefContentHeight(0) - 1);
         g.drawLine(this.getPrefContentWidth(0) - 1, 1, this.getPrefContentWidth(0) - 1,
                    this.getPrefContentHeight(0) - 1);
      }

      // Content text
      g.setColor(foreground);

      // Text starts at padding + 2 + 1 = 5 on both axes, inside the border and its inner gap.
      int x = this.padding + 2 + 1;
      int y = x;

      if ((this.text != null) && (this.text.length() > 0)) {
         // Plot each line
         for (int line = 0; (line < this.lineCount) && (this.lineCount > 0); line++) {
            g.drawString(this.lines[line], x, y,
                         Graphics.LEFT | Graphics.TOP);

            // Multi-line display
            y += this.lineHeight;
         }
      }

      // Placeholder text for empty items
      else {
         // An empty or null text shows the string at index 22, which layoutLines also uses as its
         // truncation marker.
         g.drawString(Strings.get(22), x, y,
                      Graphics.LEFT | Graphics.TOP);
      }

   }

   /**
    * Sets whether this object should be drawn
    * as highlighted, that is while it has the focus.
    */
   public void setHighlighted(boolean highlighted, boolean force) {
      // Ignored unless the item is focused or force is true; handleCommand passes force when it
      // must clear a highlight from outside the focus cycle.
      if (this.focused || force) {
         // Set as selected/focused
         this.highlighted = highlighted;

         // Refresh UI for display
         this.repaint();
      }
   }

   /**
    * Layout the item's lines based on maximum available width and number of allowed display lines.
    * (The line array is allocated once and reused).
    */
   private void layoutLines() {
      // Indexes
      int startSub = 0;
      int index2 = 0;
      int index;

      // Layout info
      int textWidth = 0;
      // The marker width is reserved when the last line is cut short; usable width is the
      // preferred width minus 8, so 176 pixels give 168.
      int markerWidth = Font.getDefaultFont().stringWidth(Strings.get(22));
      int charIndex = 0;
      char ch;

      // Reset data
      this.lineCount = 0;

      // Total layout width = item width - 2*padding (left, right) - edge and inner spacing
      int maxWidth = this.getPrefContentWidth(0) - (this.padding << 1) - this.edgeSpacing - this.innerSpacing + 1 - this.edgeSpacing;


      // Text length
      int length = this.text.length();

      // Split text in rows based on available width
      for (index = 0; (index < length) && (this.lineCount < this.maxLines); index++) {
         // Extract current char
         charIndex = index;
         // Each step measures the run from startSub up to and including the current character, so
         // the loop costs grows with the square of the line length. Thread.yield lets other
         // threads run during long texts.
         ch = this.text.charAt(index);

         textWidth = Font.getDefaultFont().substringWidth(this.text, startSub, charIndex + 1 - startSub);
         Thread.yield();

         // New line detected
         if ((textWidth >= maxWidth) ||
             (ch == '\n')) {
            // Add new line
            this.lines[this.lineCount] = this.text.substring(startSub, charIndex);
            // The character that overflowed is not part of the saved line; it becomes the first
            // character of the next line.
            startSub = charIndex;

            // Skip new line marker
            if (ch == '\n') {
               // A newline ends the line and is skipped, so it never starts the next line.
               startSub = charIndex + 1;
            }

            // One line more
            this.lineCount ++;
            charIndex = 0;
         }
      }

      // Compute remaining lines - Last line if only one left - Truncation of rest lines if needed
      // (A) Line limit reached and continuing data (from startSub) exists - Truncation case
      this.truncated = (this.lines != null) && (this.lineCount == this.maxLines) && (this.lineCount > 0) && (this.text.length() > startSub);
      // (B) Line limit not reached - Plot remaining data in a last line
      if (this.lineCount < this.maxLines) {
         // Reached only while rows are left; everything from startSub to the end becomes one more
         // line. Empty text therefore still yields one empty line and lineCount 1.
         int endSub = this.truncated ? index : this.text.length();
         this.lines[this.lineCount] = this.text.substring(startSub, endSub);
         this.lineCount ++;
      }

      // Do layout truncation if needed
      if (this.truncated) {
         // Compute end line to first char of truncation
         String lastLine = this.lines[this.lines.length - 1];
         // Truncation only happens when lineCount equals maxLines, so lines.length - 1 is the last
         // filled line.
         int endSub = lastLine.length();

         // Shorten the last line until the marker text fits
         while (Font.getDefaultFont().substringWidth(lastLine, 0, endSub) + markerWidth > maxWidth) {
             // Characters are dropped from the end until the line's width plus the marker width
             // fits inside maxWidth.
             endSub--;
         }

         // Append the marker text
         this.lines[this.lines.length - 1] = lastLine.substring(0, endSub) + Strings.get(22);
      }

      // Substitute CR or LF characters with spaces.
      // Keep this to the end in order to not affect extraction of the text.
      for (int i3 = 0; i3 < this.lineCount; i3 ++) {
         // Lines cut at a width break can still hold '\r' or '\n' characters, which are drawn as
         // spaces.
         this.lines[i3] = this.lines[i3].replace('\n', ' ');
         this.lines[i3] = this.lines[i3].replace('\r', ' ');
      }
   }

   public String getText() {
      // Latest text set
      return this.text;
   }

   public String getSource() {
      // Latest source set
      return this.source;
   }

   public byte getMode() {
      return this.mode;
   }

   /**
    * In both modes the boolean expressions come out true for every dir, so entering or moving
    * inside the item leaves it highlighted and focused. The return value is whatever
    * CustomItem.traverse gives.
    */
   protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
      if (this.highlighted) {
         if (this.mode == 1) {
            this.highlighted = (dir != Canvas.UP || dir != CustomItem.NONE);
         } else {
            this.highlighted = ((dir != Canvas.DOWN && dir != Canvas.UP) ||
                          dir != CustomItem.NONE);
         }

         // Synchronize focus and highlight
         this.focused = this.highlighted;
         this.setHighlighted(this.highlighted, false);

         return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
      } else {
         this.highlighted = true;
         this.focused = this.highlighted;

         this.setHighlighted(this.highlighted, false);

         return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
      }
   }

   protected void traverseOut() {
      super.traverseOut();

      // The highlight is cleared before focused is reset, because setHighlighted without force
      // only acts while focused is still true.
      this.setHighlighted(false, false);
      this.focused = false;
   }

   protected void hideNotify() {
      super.hideNotify();

      // Without force this only clears the highlight if the item still has focus.
      this.setHighlighted(false, false);
   }

   private void releaseEditor() {
      if (this.mode == 1) {
         if (this.textBox != null) {
            // Detaches the shared editor commands from this TextBox before dropping it, so the
            // command objects are not left attached to a discarded screen.
            if (EMCL3.instance.moreCommand != null) {
               this.textBox.removeCommand(EMCL3.instance.moreCommand);
            }
            if (EMCL3.instance.submitCommand != null) {
               this.textBox.removeCommand(EMCL3.instance.submitCommand);
            }
            if (EMCL3.instance.doneCommand != null) {
               this.textBox.removeCommand(EMCL3.instance.doneCommand);
            }
            if (EMCL3.instance.backCommand != null) {
               this.textBox.removeCommand(EMCL3.instance.backCommand);
            }
            this.textBox.setCommandListener(null);
            this.textBox = null;

            // Nulling these makes the next openEditor pass null to Ui.createCommand. backCommand
            // is not nulled, because openEditor adds it as it stands.
            EMCL3.instance.doneCommand = null;
            EMCL3.instance.submitCommand = null;
            EMCL3.instance.moreCommand = null;
         }
         this.menuList = null;

         System.gc();
      }
      else if (this.mode == 2) {
         // Mode 2 only holds the alert; clearing it makes isAlertFor return false from then on.
         this.alert = null;

         System.gc();
      }
   }

   private void refreshLayout() {
      // Free resources
      releaseEditor();

      // Layout text lines
      int previousHeight = getMinContentHeight();
      // The old height is taken before layout, so the preferred size is only pushed to the Form
      // when the line count changed the height.
      layoutLines();

      // Refresh layout
      if (previousHeight != getMinContentHeight()) {
         // notifyStateChanged then reports the new value to the Form's item state listener.
         setPreferredSize(getMinContentWidth(), getMinContentHeight());
      }

      // Signal to owner
      notifyStateChanged();
   }

   /**
    * Used to determine action handler
    * */
   public boolean isAlertFor(Displayable displ) {
      if (displ == null) return false;

      // Matches by reference against the alert most recently built in commandAction; mode 1 items
      // never match.
      if (this.mode == 2) {
         // Alert is generated
         if ((this.alert != null) &&
          (displ == this.alert)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns true only when a submit in mode 1 completes without an exception; every other path
    * returns false.
    */
   public synchronized boolean handleCommand(Command cmd, Displayable d) {
      if (this.mode == 1) {
         if (d == this.textBox) {
            if (cmd == EMCL3.instance.moreCommand) {
               // The menu list is built from the owner's entries each time and is dropped again
               // once an entry is chosen or Back is pressed.
               this.menuList = Ui.createMenuList(owner.getMenuEntries());
               this.menuList.setCommandListener(EMCL3.instance);

               // Display menu
               EMCL3.instance.displayManager.show(null, this.menuList);
            } else if (cmd == EMCL3.instance.doneCommand) {
               // Done keeps the edited string, lays out again, releases the editor and then calls
               // the owner's onEditDone.
               this.busy = false;
               this.text = this.textBox.getString();
               this.refreshLayout();

               // Signal to owner
               this.owner.onEditDone();

               return false;
            } else if (cmd == EMCL3.instance.submitCommand) {
               try {
                  // Execute action
                  this.busy = false;
                  this.text = this.textBox.getString();
                  // Submit releases the editor without a new layout, so lines still show the text
                  // from before the edit until a later layout.
                  this.releaseEditor();

                  // Signal to owner
                  this.owner.onSubmit();

                  return true;
               } catch (Exception e) {
                  // Skip state change
                  this.refreshLayout();

                  // Display error
                  Alert errorAlert = Ui.createErrorAlert(e.getMessage(), Alert.FOREVER);
                  // If onSubmit throws, the text is laid out again and the exception message is
                  // shown in an alert over the main screen.
                  EMCL3.instance.displayManager.show(errorAlert, EMCL3.mainScreen);
                  return false;
               }
            } else if (cmd == EMCL3.instance.backCommand) {
               this.busy = false;
               // Back also keeps what was typed, then returns focus and highlight to this item.
               this.text = this.textBox.getString();

               this.refreshLayout();

               // Refresh embedded UI
               EMCL3.instance.displayManager.focus(this);
               this.setHighlighted(true, false);

               return false;
            }
         } else if (d == this.menuList) {
            // Menu
            if (cmd == EMCL3.instance.backCommand) {
               // Back
               EMCL3.instance.displayManager.show(null, this.textBox);
            } else {
               // Apply the selected menu entry
               this.owner.applyMenuItem(Ui.menuItems[this.owner.selectedIndex]);
               // The chosen entry comes from Ui.menuItems at the owner's selectedIndex; the editor
               // is then shown again.
               EMCL3.instance.displayManager.show(null, this.textBox);
            }
            // Dispose objects
            this.menuList = null;
            System.gc();
         }
         // Editor is still in use
         this.busy = true;

         // Reached after More or a menu choice; the editor is still open, so busy is set back to
         // true.
         return false;
      } else if (this.mode == 2) {
         // Dispose alert
         this.releaseEditor();

         // OK moves focus out, asks the owner to add this item, and when the returned index is not
         // negative, clears both highlights with force and focuses the form's first item.
         if (cmd == EMCL3.instance.alertOkCommand) {
            this.traverseOut();

            int idx = this.owner.addItem(this);
            if (idx > -1) {
               this.owner.currentItem.setHighlighted(false, true);
               // Clear highlight
               this.setHighlighted(false, true);
               // Refresh embedded UI, focus the first item of the form
               EMCL3.instance.displayManager.focus(this.owner.getForm().get(0));
            }
         } else if (cmd == EMCL3.instance.alertBackCommand) {
            // Back
            EMCL3.instance.displayManager.focus(this);
            this.setHighlighted(true, false);
         }
         // busy is set after both alert outcomes; keyReleased only checks it in mode 1.
         this.busy = true;
      } else {
         this.busy = true;
      }
      return false;
   }

   public boolean isBusy() {
      return this.busy;
   }

   private void openEditor() {
      // busy is set first so a key release during setup cannot open a second editor.
      this.busy = true;

      this.textBox = new TextBox(null, this.text, this.maxSize,
                                             this.constraints);
      // Each command is stored back into the shared EMCL3.instance field it was built from, so
      // handleCommand can match it by reference.
      this.textBox.addCommand(EMCL3.instance.doneCommand =
                                     Ui.createCommand(EMCL3.instance.doneCommand,
                                             Strings.get(201), Command.OK, 0));
      this.textBox.addCommand(EMCL3.instance.submitCommand =
                                     Ui.createCommand(EMCL3.instance.submitCommand,
                                             Strings.get(91),
                                             Command.ITEM,
                                             5));
      this.textBox.addCommand(EMCL3.instance.moreCommand =
                                     Ui.createCommand(EMCL3.instance.moreCommand,
                                             Strings.get(115),
                                             Command.ITEM,
                                             6));
      this.textBox.addCommand(EMCL3.instance.backCommand);
      // Editor commands go to EMCL3.instance; handleCommand compares them against the same shared
      // fields.
      this.textBox.setCommandListener(EMCL3.instance);

      // Display the TextBox editor
      EMCL3.instance.displayManager.show(null, this.textBox);
   }

   /**
    * Fires for the default command set in the constructor; commands from any other item, or any
    * other command, are ignored.
    */
   public void commandAction(Command cmd, Item item) {
      if (this.mode == 1) {
         // Only commands on self are allowed
         if (cmd == this.itemCommand &&
             item == this) {
            this.openEditor();
         }
      } else if (this.mode == 2) {
         // Only commands on self are allowed
         if (cmd == this.itemCommand &&
             item == this) {
            // Generate alert
            this.alert = Ui.createConfirmAlert(Strings.format(178, new String[]{
                                                        Ui.displayText(this.source)}),
                                                EMCL3.instance,
                                                EMCL3.instance.alertOkCommand =
                                                Ui.createCommand(EMCL3.instance.alertOkCommand,
                                                        Strings.get(159), Command.OK, 0),
                                                EMCL3.instance.alertBackCommand =
                                                Ui.createCommand(EMCL3.instance.alertBackCommand,
                                                        Strings.get(164), Command.BACK, 0));

            // The alert's OK and Back are stored in shared fields before showing it, so
            // handleCommand can compare the alert's commands against them.
            EMCL3.instance.displayManager.showAlert(this.alert);
         }
      }
   }
}
