/*
 * Draws a scrollable list of ListItem entries on a Canvas in layouts chosen by listType, and edits
 * them through text boxes, image dialogs and file browsers. Key presses and most commands become
 * small integer action codes routed through handleAction, which moves the selection, opens an
 * editor or applies its result, then repaints. For listType 2 each entry's order field is its
 * level, filterVisible builds visibleItems for the current viewLevel, and left and right keys step
 * between levels. Edits recompute each entry's stored size and are refused when the list total
 * would exceed 59000. Soft-key commands are rebuilt from mode, read-only and detached state and
 * the current level.
 */
package com.nokia.mid.appl.sensor.customui;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorApp;
import com.nokia.mid.appl.sensor.Settings;
import com.nokia.mid.appl.sensor.bluetooth.BluetoothKeys;
import com.nokia.mid.appl.sensor.util.DisplayUtil;
import com.nokia.mid.appl.sensor.util.FileBrowser;
import com.nokia.mid.appl.sensor.util.FileStore;
import com.nokia.mid.appl.sensor.util.JpegDecoder;
import com.nokia.mid.appl.sensor.util.StringUtil;
import com.nokia.mid.appl.sensor.xml.FolioBuilder;
import com.nokia.mid.appl.sensor.xml.ItemWriter;
import com.nokia.mid.appl.sensor.xml.XmlDateUtil;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Serves as the ItemHost for the child lists and dialogs it opens, and as the CommandListener for
 * its own TextBox; many of the screens it opens get the midlet as their listener instead.
 */
public class ItemListCanvas extends Canvas implements ItemHost, CommandListener {

    private static boolean initialized = false;
    public SensorApp midlet;
    /**
     * Screen mode returned by getMode; mode 24 changes what happens after an image is saved, and
     * modes 11, 12 and 14 select the command sets in updateCommandsFor.
     */
    private int mode;
    public int pageCount;
    private Displayable parentDisplayable;
    /**
     * Highest level seen in item orders by filterVisible; it only grows, and entries whose order
     * is 100000 are moved onto it.
     */
    public int maxViewLevel;
    /**
     * Index into visibleItems for listType 2 and into items otherwise; setSelectedIndex copies the
     * entry at this index into selectedItem after every handleAction.
     */
    public int selectedIndex;
    /**
     * Level of listType 2 entries now shown; starts at SensorApp.startLevel and is stepped between
     * 1 and maxViewLevel by goUpLevel and goDownLevel.
     */
    private int viewLevel;
    /**
     * Last valid index of items, set once in the constructor; selectIndex uses it to pin the last
     * page.
     */
    private int lastIndex;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Rows that fit below the header at the deepest level; computed only when viewLevel equals
     * maxViewLevel in the constructor or goDownLevel, and 0 until then.
     */
    private int pageSize;
    /**
     * Layout selector: 2 is the level-filtered list with a header and background strip, 3 and 4
     * are short fixed lists whose third entry is an image, and other values draw entries plainly.
     */
    private int listType;
    /**
     * Index of the first entry paint draws; the scroll helpers move it one row at a time.
     */
    private int topIndex;
    /**
     * Index of the last entry the latest paint drew; selectIndex and the hasMoreBelow test compare
     * the selection with it to detect the bottom edge.
     */
    private int lastDrawnIndex;
    /**
     * Height of one row; set from titleFont for the deepest level and overwritten by drawImageItem
     * while a header row is drawn.
     */
    private int rowHeight;
    /**
     * Y position below the listType 2 header, rebuilt on every paint; pageSize is derived from
     * whatever value the last paint left.
     */
    private int headerHeight;
    /**
     * Pixel shift for freely laid out rows; it moves in steps of 30, stays at 0 or below, and
     * paint forces it to 0 while editing.
     */
    private int scrollOffset;
    private int centerX;
    /**
     * Entries of the current level for listType 2; null for every other list type.
     */
    private Vector visibleItems;
    private Vector items;
    /**
     * paint lays out rows only while this is set; handleAction, showNotify and commandAction raise
     * it before repainting.
     */
    private boolean needsRedraw;
    /**
     * Worked out at the end of each paint and read by moveDown on the next key press to decide
     * whether to scroll.
     */
    private boolean hasMoreBelow;
    /**
     * Strip tiled down both side edges for listType 2 and written out as a JPEG by the Export
     * command; loaded by loadIconImage or replaced by setBackground.
     */
    private Image backgroundImage;
    private boolean readOnly;
    /**
     * Selection mode: when true the selected entry is highlighted and Open edits it; when false
     * the first Open only switches this on.
     */
    public boolean editing;
    /**
     * Set by any change to entries or their sizes; Back on a dirty listType 3 list in midlet state
     * 11 is passed to the midlet.
     */
    public boolean dirty;
    public String basePath;
    public ListItem selectedItem;
    public ListItem parentItem;
    private TextBox textBox;
    /**
     * Fixed in the constructor and by a successful save; updateCommands installs one of two
     * command sets depending on it.
     */
    private boolean detached;
    /**
     * Read and cleared only through the synchronized isBusy and clearBusy.
     */
    boolean busy = false;
    /**
     * Shared spacing unit; shifts by one and two give double and quadruple padding throughout the
     * layout code.
     */
    public static int padding;
    /**
     * Static, so every new canvas recomputes the margins, and rightEdge and contentWidth with
     * them, for all instances at once.
     */
    static int marginLeft;
    static int rightEdge;
    static int contentWidth;

    /**
     * Builds the list and its geometry from the current canvas size; level filtering, row sizing
     * and the background strip are prepared only for listType 2.
     */
    public ItemListCanvas(String title, SensorApp midlet, int mode,
                          Displayable parent, Vector items, int listType, String basePath,
                          boolean readOnly) {
        int packed;
        int dims;

        if (title != null) {
            setTitle(title);
        } else {
            setTitle("XXX");
        }

        this.midlet = midlet;
        this.mode = mode;
        this.parentDisplayable = parent;

        this.items = items;
        this.listType = listType;
        this.basePath = basePath;
        this.readOnly = readOnly;

        this.editing = false;

        // Only a writable list that is not listType 3 starts detached; read-only lists and
        // writable listType 3 lists start attached.
        if ((!this.readOnly) && (this.getListType() == 3)) {
            this.setDetached(false);
        } else if (this.readOnly) {
            this.setDetached(false);
        } else {
            this.setDetached(true);
        }

        this.canvasWidth = this.getWidth();
        this.centerX = this.canvasWidth >> 1;

        this.canvasHeight = this.getHeight();
        packed = StringUtil.pack(-1, 33);

        // the upper 16 bits of the packed value give the side margin
        dims = (packed & 0xFFFF0000) >> 16;

        // For example a 240 pixel wide canvas with a margin of 12 gives rightEdge 228 and
        // contentWidth 216.
        marginLeft = dims;
        rightEdge = this.canvasWidth - marginLeft;
        contentWidth = rightEdge - marginLeft;

        this.scrollOffset = 0;

        // A null list becomes an empty Vector so the size checks here and later insertItem calls
        // have a Vector to work on.
        if (this.items == null) {
            this.items = new Vector();
        }

        this.selectedIndex = 0;

        // With an empty list selectedItem stays null.
        if (this.items.size() > 0) {
            this.selectedItem = (ListItem) this.items.elementAt(this.selectedIndex);
        }

        // Filtering must run before the selection is taken, because for this type selectedItem
        // comes from visibleItems; at least one entry must be visible at the start level.
        if (this.listType == 2) {
            this.viewLevel = SensorApp.startLevel;
            this.visibleItems = this.filterVisible(this.items);
            this.selectedItem = (ListItem) this.visibleItems.elementAt(this.selectedIndex);

            // A read-only list rooted at stored setting 4 opens directly in selection mode.
            if ((this.isCurrentPath())
                    && (this.readOnly)) {
                this.setEditing(true);
            }

            // headerHeight is still 0 before the first paint, so this first pageSize counts rows
            // over the whole canvas height.
            if (this.viewLevel == this.maxViewLevel) {
                this.rowHeight = Settings.titleFont.getHeight()
                                 + (padding << 1);
                this.pageSize = (this.canvasHeight - this.headerHeight)
                                / this.rowHeight;
            }

            this.loadIconImage();
        } else if ((this.listType != 3) || (!this.readOnly)) {
            this.visibleItems = null;
        }

        // Captured once; later inserts and removals do not update it.
        this.lastIndex = this.items.size() - 1;
        this.topIndex = 0;
        this.dirty = false;
        this.needsRedraw = true;
    }

    /**
     * Returns the live Vector, not a copy, so callers that change it must rebuild visibleItems
     * themselves.
     */
    public Vector getItems() {
        return this.items;
    }

    /**
     * For listType 2, walks every entry once and returns a new Vector of those whose order equals
     * viewLevel and whose type is not 33, while normalising orders on the way: an order of 100000
     * is replaced by the maxViewLevel seen so far, and a larger order raises maxViewLevel. The
     * result therefore depends on entry order; orders 1, 100000, 3 turn the middle entry into
     * level 1. Other list types get the same Vector back.
     */
    public Vector filterVisible(Vector items) {
        Vector visibleItems = new Vector();
        ListItem entry;

        if (this.listType == 2) {
            int itemCount = items.size();

            for (int i = 0; i < itemCount; i++) {
                entry = (ListItem) items.elementAt(i);

                if (entry.order == 100000) {
                    entry.order = this.maxViewLevel;
                } else if (entry.order > this.maxViewLevel) {
                    this.maxViewLevel = entry.order;
                }

                if ((entry.order == this.viewLevel)
                        && (entry.type != 33)) {
                    visibleItems.addElement(entry);
                }
            }
        } else {
            visibleItems = items;
        }

        return visibleItems;
    }

    /**
     * Central dispatcher for action codes: 1 down, 2 up, 3 and 4 level left and right, 5 open, 7
     * text accepted, 8 file chosen, 9 sub-list done, 10 remove image, 12 and 13 ensure image, 14
     * file list, 15 image dialog result. Code 0 matches nothing, so it only resynchronises
     * selectedItem and repaints, which is why many methods end with handleAction(0, null).
     * Navigation works on visibleItems for listType 2 and on items otherwise.
     */
    public void handleAction(int action, Displayable sourceDisplay) {
        boolean refreshNeeded = true;
        Vector activeList;

        if (this.listType == 2) {
            activeList = this.visibleItems;
        } else {
            activeList = this.items;
        }

        if (action == 1) {
            this.moveDown(sourceDisplay, activeList);
        } else if (action == 2) {
            this.moveUp(sourceDisplay, activeList);
        } else if ((action == 4) && (this.listType == 2)) {
            this.goDownLevel(sourceDisplay, activeList);
        } else if ((action == 3) && (this.listType == 2)) {
            this.goUpLevel(sourceDisplay, activeList);
        } else if (action == 5) {
            // For listType 3, Open always edits entry 1: the index is forced, handleAction(0)
            // refreshes selectedItem from it, then the editor opens and selection mode ends.
            if (this.listType == 3) {
                this.selectedIndex = 1;
                this.handleAction(0, null);
                this.openItemEditor(this.selectedItem, sourceDisplay, action);
                this.setEditing(false);
            } else {
                // Elsewhere the first Open only enters selection mode, and a second Open edits the
                // highlighted entry.
                if (this.editing) {
                    this.openItemEditor(this.selectedItem, sourceDisplay, action);
                } else {
                    this.setEditing(true);
                }
            }
        } else if (action == 7) {
            // A rejected text leaves the TextBox showing, so no repaint is done.
            refreshNeeded = this.applyTextInput(sourceDisplay);
        } else if (action == 15) {
            // The source must be the ItemDialog that captured the image; its parent is the screen
            // the saved image belongs to.
            ItemDialog dialog = (ItemDialog) sourceDisplay;

            try {
                Image imageSnap = dialog.getImage();
                this.saveImage(dialog.getParent(), imageSnap, null,
                               dialog.width, dialog.height);

                // In mode 24 the saved image starts a new edit through the midlet, message 56 is
                // shown and the list switches to mode 11; otherwise the dialog's parent is shown
                // again.
                if (this.getMode() == 24) {
                    SensorApp.pendingItem = null;
                    this.midlet.edit(null, this, this.getItems(), false);
                    this.selectedIndex = 0;

                    SensorApp.messages.showMessage(56, dialog.getParent());
                    this.setMode(11);
                } else {
                    DisplayUtil.show(dialog.getParent());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The dialog is disposed whether or not saving succeeded.
                dialog.dispose();
            }
        } else if (action == 8) {
            refreshNeeded = this.loadSelectedFile(sourceDisplay);
        } else if (action == 9) {
            this.updateParentItem(sourceDisplay);
        } else if (action == 10) {
            this.removeExtraItem(sourceDisplay);
        } else if ((action == 12) || (action == 13)) {
            this.ensureItem(sourceDisplay, action);
        } else if (action == 14) {
            this.showFileList(sourceDisplay);
        }

        // setSelectedIndex reads selectedIndex itself, so this only reloads selectedItem after the
        // index changed.
        this.setSelectedIndex(this.getSelectedIndex());

        if (((this.listType == 2)
                && (this.getSelectedItem() != null)
                && (this.viewLevel == this.maxViewLevel)
                && ((action == 2)
                    || (action == 1)
                    || (action == 4)))
                || ((this.getMode() != 4)
                    || (this.listType != 3))) {
        }

        // serviceRepaints waits for the paint, so lastDrawnIndex and hasMoreBelow are current when
        // the next key arrives.
        if (refreshNeeded) {
            this.needsRedraw = true;
            this.repaint();
            this.serviceRepaints();
        }

        int dummy = 0;
    }

    /**
     * Short form with no message tokens and no alert style variant.
     */
    public synchronized Alert buildAlert(boolean dismissable, int id) {
        return this.buildAlert(dismissable, id, null, null);
    }

    /**
     * A dismissable alert has no timeout and waits for the OK command, handled by Sensor.instance;
     * otherwise the shared message helper builds the alert. DisplayUtil.clearCurrent is called
     * with this canvas first in both cases.
     */
    public synchronized Alert buildAlert(boolean dismissable, int id,
                                         String[] tokens, AlertType variant) {
        Alert popup;

        DisplayUtil.clearCurrent(this);

        if (dismissable) {
            popup = new Alert("\n");

            String message = Messages.getText(id, tokens);
            popup.setString(message);
            popup.setTimeout(Alert.FOREVER);
            popup.setCommandListener(Sensor.instance);
            popup.addCommand(SensorApp.alertOk);
            popup.setIndicator(StringUtil.indicatorImage());
            SensorApp.messages.styleAlert(popup, variant);

            return popup;
        } else {
            return SensorApp.messages.createAlert(id, tokens);
        }
    }

    public synchronized void clearBusy() {
        this.busy = false;
    }

    /**
     * Draws in stages: for listType 2 a header with the level label, arrows toward neighbouring
     * levels, a divider and, at the deepest level, a title and position line; then, while
     * needsRedraw is set, rows from topIndex down, each drawn by a helper chosen by entry type
     * that returns the height used. It then works out hasMoreBelow for the next key press and, for
     * listType 2, tiles the background strip down both edges over the rows.
     */
    public void paint(Graphics g) {
        Vector activeList;

        // Editing lays rows out unshifted, so any pixel scroll from browsing is dropped.
        if (this.editing) {
            this.scrollOffset = 0;
        }

        if (Settings.whiteBackground) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }

        if (this.listType == 2) {
            activeList = this.visibleItems;
            g.setFont(Settings.font);
            g.setColor(Settings.textColor);

            String levelLabel = Messages.getText(209,
                                                 new String[] {String.valueOf(this.viewLevel),
                                                               String.valueOf(this.maxViewLevel)
                                                              });
            int labelWidth = Settings.font.stringWidth(levelLabel);
            // The arrows sit 10 pixels beyond each end of the centred label; the right one appears
            // only when a deeper level exists, the left one only above level 1.
            int navX = this.centerX + labelWidth / 2 + 10;
            int navY = Settings.font.getHeight() / 2;

            if (this.viewLevel < this.maxViewLevel) {
                g.drawImage(SensorApp.icons[26], navX, navY, Graphics.VCENTER
                            | Graphics.HCENTER);
            }

            int navXLeft = this.centerX - labelWidth / 2 - 10;

            if (this.viewLevel > 1) {
                g.drawImage(SensorApp.icons[25], navXLeft, navY,
                            Graphics.VCENTER | Graphics.HCENTER);
            }

            g.drawString(Messages.getText(209,
                                          new String[] {String.valueOf(this.viewLevel),
                                                        String.valueOf(this.maxViewLevel)
                                                       }), this.centerX, 0,
                         Graphics.TOP | Graphics.HCENTER);
            // Reset to one font line on each paint and then grown below, so it always describes
            // the header just drawn.
            this.headerHeight = Settings.font.getHeight();
            g.setClip(marginLeft, this.headerHeight, contentWidth,
                      this.headerHeight + 5);

            int dividerY = this.headerHeight + padding;

            g.drawImage(SensorApp.icons[18], this.centerX, dividerY, 17);

            int clipTop = this.headerHeight + (padding << 1);

            // The clip keeps rows inside the side margins, one pixel wider on each side so the
            // selection border stays visible.
            g.setClip(marginLeft - 1, clipTop,
                      contentWidth + 2, this.canvasHeight
                      - clipTop);

            if (this.viewLevel == this.maxViewLevel) {
                this.headerHeight += (padding << 1);
                g.setFont(Settings.headerFont);
                g.drawString(Messages.getText(103), this.centerX,
                             this.headerHeight,
                             Graphics.TOP | Graphics.HCENTER);
                this.headerHeight += (Settings.headerFont.getHeight()
                                      + (padding << 1));

                int count = activeList.size();
                String statusText;

                // A lone entry that is not type 3 is shown as a count of 0; otherwise the line
                // reads position over count, for example the third of seven as 3/7.
                if ((count == 1)
                        && (((ListItem) activeList.elementAt(0)).type
                            != 3)) {
                    statusText = Messages.getText(102,
                                                  new String[] {String.valueOf(0)});
                } else {
                    statusText = Messages.getText(102,
                                                  new String[] {(this.selectedIndex + 1)
                                                                + "/" + count + " "
                                                               });
                }

                g.setFont(Settings.smallFont);
                g.drawString(statusText, this.centerX, this.headerHeight,
                             Graphics.TOP | Graphics.HCENTER);
                this.headerHeight += 10;
            }
        } else {
            activeList = this.items;
        }

        if (this.needsRedraw) {
            int idx = this.topIndex;
            int drawY = 0;
            int height = 0;
            int bottomPad = 0;

            // At the deepest level one row of space is kept free at the bottom of the canvas.
            if ((this.listType == 2)
                    && (this.viewLevel == this.maxViewLevel)) {
                bottomPad = this.rowHeight;
            }

            // Rows start 10 pixels below the header.
            height = this.headerHeight + 10;

            int totalItems = activeList.size();

            // The loop stops once the running height plus the scroll shift reaches the usable
            // bottom, so the last row may start visible and run past the canvas edge.
            while ((idx < totalItems)
                    && ((height + this.scrollOffset)
                        < (this.canvasHeight - bottomPad))) {
                ListItem entry = (ListItem) activeList.elementAt(idx);

                this.lastDrawnIndex = idx;
                g.setColor(Settings.textColor);

                // Each helper returns the vertical space its row used, which is added to height
                // after the branch.
                if (entry.type == 21) {
                    drawY = this.drawSettingItem(g, entry, idx, height,
                                                 drawY);
                } else if (entry.type == 32) {
                    drawY = this.drawTextItem(g, entry, height, drawY);
                } else if ((entry.type == 2)
                           || (entry.type == 1)) {
                    drawY = this.drawImageItem(g, entry, drawY);
                } else if (entry.type == 3) {
                    drawY = this.drawLabelItem(g, entry, idx, height,
                                               drawY);
                } else if ((entry.type == 20)
                           || (entry.type == 31)) {
                    // Text rows start from 0 and add one line height plus padding for each wrapped
                    // line.
                    drawY = 0;

                    Font f = entry.bold ? Settings.boldFont : Settings.font;
                    g.setFont(f);

                    int lineHeight = f.getHeight();
                    int wrapWidth;
                    int rectX;
                    int rectWidth;

                    // listType 2 wraps text inside the side margins; other types use nearly the
                    // full canvas width.
                    if (this.listType == 2) {
                        wrapWidth = contentWidth - (padding << 2);
                        rectX = marginLeft + 1;
                        rectWidth = contentWidth - 3;
                    } else {
                        wrapWidth = this.canvasWidth - (padding << 2);
                        rectX = padding;
                        rectWidth = this.canvasWidth - (padding << 1);
                    }

                    String[] wrappedLines = StringUtil.wrapText(entry.text,
                                                                wrapWidth, f);
                    int lineCount = wrappedLines.length;
                    int rectY = height + this.scrollOffset;
                    // The highlight covers every wrapped line; three lines of a 16 pixel font with
                    // padding 2 give (16 + 2) * 3 = 54 pixels.
                    int blockHeight = (lineHeight
                                       + padding) * lineCount;

                    if ((this.editing) && (idx == this.selectedIndex)) {
                        if (Settings.whiteBackground) {
                            g.setColor(Settings.selectionColor);
                            g.fillRect(rectX, rectY, rectWidth, blockHeight);
                            g.setColor(Settings.borderColor);
                            g.drawRect(rectX, rectY, rectWidth, blockHeight);
                        } else {
                            this.fillPattern(g, rectX, rectY, rectWidth, blockHeight);
                        }

                        g.setColor(Settings.selectedTextColor);
                    } else {
                        g.setColor(Settings.textColor);
                    }

                    int textX = padding << 1;

                    if (this.listType == 2) {
                        textX += marginLeft;
                    }

                    for (int line = 0; line < lineCount; line++) {
                        int textY = rectY + drawY;

                        // Centred entries ignore the direction setting; with rightToLeft set the
                        // text is anchored left at the inset, otherwise it is anchored right at
                        // the same inset from the right edge.
                        if (entry.centered) {
                            g.drawString(wrappedLines[line], this.centerX,
                                         textY,
                                         Graphics.TOP | Graphics.HCENTER);
                        } else if (Settings.rightToLeft) {
                            g.drawString(wrappedLines[line], textX, textY,
                                         Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(wrappedLines[line],
                                         this.canvasWidth - textX, textY,
                                         Graphics.TOP | Graphics.RIGHT);
                        }

                        drawY += lineHeight + padding;
                    }

                    // Spacing after the block is one padding in the compact layouts and 20 pixels
                    // elsewhere.
                    if ((this.listType == 2)
                            && (this.viewLevel == this.maxViewLevel)) {
                        drawY += padding;
                    } else if (this.listType == 3) {
                        drawY += padding;
                    } else {
                        drawY += 20;
                    }
                } else if ((entry.type == 10) || (entry.type == 11)) {
                    drawY = this.drawImageEntry(g, entry, idx, height, drawY);
                }

                height += drawY;
                idx++;
            }


            // Freely laid out lists compare the drawn height with the canvas, the deepest level of
            // a level list compares the selection with the last row drawn, and listType 4 only
            // checks whether a later entry exists.
            if (this.editing) {
                if (this.listType == 3) {
                    if ((height + this.scrollOffset) > this.canvasHeight) {
                        this.hasMoreBelow = true;
                    } else {
                        this.hasMoreBelow = false;
                    }
                } else if ((this.listType != 4)
                           && (this.viewLevel == this.maxViewLevel)) {
                    // More lies below only when the selection is on or past the last drawn row and
                    // both are before the end; with 10 entries, last drawn 5 and selection 5 the
                    // flag is set.
                    if ((this.selectedIndex < (activeList.size() - 1))
                            && (this.lastDrawnIndex
                                < (activeList.size() - 1))
                            && (this.selectedIndex >= this.lastDrawnIndex)) {
                        this.hasMoreBelow = true;
                    } else {
                        this.hasMoreBelow = false;
                    }
                } else if (this.listType == 4) {
                    if (this.selectedIndex < (activeList.size() - 1)) {
                        this.hasMoreBelow = true;
                    } else {
                        this.hasMoreBelow = false;
                    }
                } else if (this.selectedIndex < (activeList.size() - 1)) {
                    this.hasMoreBelow = true;
                } else {
                    this.hasMoreBelow = false;
                }
            } else if (this.listType == 3) {
                if ((height + this.scrollOffset) > this.canvasHeight) {
                    this.hasMoreBelow = true;
                } else {
                    this.hasMoreBelow = false;
                }
            } else if (this.viewLevel == this.maxViewLevel) {
                if ((this.selectedIndex < (activeList.size() - 1))
                        && (this.lastDrawnIndex < (activeList.size() - 1))
                        && (this.selectedIndex >= this.lastDrawnIndex)) {
                    this.hasMoreBelow = true;
                } else {
                    this.hasMoreBelow = false;
                }
            } else if ((this.lastDrawnIndex >= (activeList.size() - 1))
                       && ((height + this.scrollOffset) <= this.canvasHeight)) {
                this.hasMoreBelow = false;
            } else {
                this.hasMoreBelow = true;
            }

            // The strip is drawn last with a full-canvas clip, so it covers any row reaching into
            // the margins; backgroundImage must already be loaded for this list type.
            if (this.listType == 2) {
                g.setClip(0, 0, this.canvasWidth, this.canvasHeight);

                int backgroundHeight = this.backgroundImage.getHeight();

                // Tiles repeat every image height down to the canvas bottom, one copy anchored to
                // each side edge.
                for (int y = 0; y < this.canvasHeight; y += backgroundHeight) {
                    g.drawImage(this.backgroundImage, 0, y, Graphics.TOP
                                | Graphics.LEFT);
                    g.drawImage(this.backgroundImage, this.canvasWidth,
                                y, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Draws a type 21 entry as its bold title from values element 1, its body from element 2 and
     * an optional image loaded from basePath, all centred, and returns the height used plus 20
     * pixels of spacing. The highlight box is sized from the same line counts so it matches the
     * text; the drawY argument is not read.
     */
    public int drawSettingItem(Graphics g, ListItem entry, int idx,
                               int height, int drawY) {
        int return_x = 0;
        int titleWrapWidth = contentWidth - (padding << 2);
        int titleFontHeight = Settings.boldFont.getHeight();
        String[] titleLines = StringUtil.wrapText((String) entry.values.elementAt(1),
                                                  titleWrapWidth, Settings.boldFont);
        int titleLineCount = titleLines.length;
        int bodyFontHeight = Settings.font.getHeight();
        String[] bodyLines = StringUtil.wrapText((String) entry.values.elementAt(2),
                                                 titleWrapWidth, Settings.font);
        int bodyLineCount = bodyLines.length;
        Image attachment = null;
        String imageName = entry.getImageName();

        if (imageName != null) {
            // The image is loaded on each paint, with -1 for both size arguments.
            attachment = StringUtil.loadImage(this.basePath + imageName,
                                              -1, -1);
        }

        if ((this.editing) && (idx == this.selectedIndex)) {
            // Two title lines of an 18 pixel font and three body lines of a 16 pixel font with
            // padding 2 give 40 + 54 = 94 pixels before any image.
            int blockHeight = ((titleFontHeight + padding)
                               * titleLineCount) + ((bodyFontHeight
                                       + padding) * bodyLineCount);

            if (attachment != null) {
                blockHeight += attachment.getHeight();
            }

            if (Settings.whiteBackground) {
                g.setColor(Settings.selectionColor);
                g.fillRect(marginLeft + 1, height + this.scrollOffset,
                           contentWidth - 3, blockHeight);
                g.setColor(Settings.borderColor);
                g.drawRect(marginLeft + 1, height + this.scrollOffset,
                           contentWidth - 3, blockHeight);
            } else {
                this.fillPattern(g, marginLeft + 1, height + this.scrollOffset,
                                 contentWidth - 3, blockHeight);
            }

            g.setColor(Settings.selectedTextColor);
        } else {
            g.setColor(Settings.textColor);
        }

        g.setFont(Settings.boldFont);

        for (int line = 0; line < titleLineCount; line++) {
            g.drawString(titleLines[line], this.centerX, height
                         + this.scrollOffset + return_x,
                         Graphics.TOP | Graphics.HCENTER);
            return_x += titleFontHeight + padding;
        }

        g.setFont(Settings.font);

        for (int line = 0; line < bodyLineCount; line++) {
            g.drawString(bodyLines[line], this.centerX, height
                         + this.scrollOffset + return_x,
                         Graphics.TOP | Graphics.HCENTER);
            return_x += bodyFontHeight + padding;
        }

        if (attachment != null) {
            g.drawImage(attachment, this.centerX, height + this.scrollOffset
                        + return_x,
                        Graphics.TOP | Graphics.HCENTER);
            return_x += attachment.getHeight();
        }

        return_x += 20;

        return return_x;
    }

    /**
     * Draws a type 32 entry centred over contentWidth, without scrollOffset or any highlight, and
     * returns the total height of its wrapped lines.
     */
    public int drawTextItem(Graphics g, ListItem entry, int height, int drawY) {
        int return_x = 0;

        g.setFont(Settings.font);

        int lineHeight = Settings.font.getHeight();
        String[] lines = StringUtil.wrapText(entry.text, contentWidth,
                                             Settings.font);

        for (String line : lines) {
            int lineY = height + return_x;

            g.drawString(line, this.centerX, lineY, Graphics.TOP
                         | Graphics.HCENTER);
            return_x += lineHeight + padding;
        }

        return return_x;
    }

    /**
     * Draws a type 1 or 2 header row at the top of the canvas: a thumbnail on the left for type 2
     * or on the right for type 1, a bold line above and a formatted line below the row's centre,
     * and a divider beneath. rowHeight becomes the larger of two text lines plus padding and the
     * packed minimum height, and the clip is left set below the row, so later rows cannot draw
     * over it. Returns the row's bottom, rowHeight + 5.
     */
    public int drawImageItem(Graphics g, ListItem entry, int drawY) {
        int packed;
        int dims;

        this.rowHeight = Settings.font.getHeight() + Settings.boldFont.getHeight()
                         + (padding << 1) + padding;

        packed = StringUtil.pack(3, 2);
        // Only the low half of the packed value is used here, grown by two paddings to give a
        // minimum row height.
        dims = packed & 0xFFFF;
        dims += padding << 1;

        if (this.rowHeight < dims) {
            this.rowHeight = dims;
        }

        int centerY = this.rowHeight >> 1;
        int itemX;

        if (entry.type == 2) {
            itemX = padding;
        } else {
            itemX = this.canvasWidth - Settings.iconWidth - padding;
        }

        g.setColor(Settings.textColor);
        // Drawing is limited to the row plus 10 pixels.
        g.setClip(0, 0, this.canvasWidth, this.rowHeight + 10);

        String imageName = entry.getImageName();
        Image thumb = StringUtil.loadImage(this.basePath + imageName,
                                           Settings.iconWidth, Settings.iconHeight);
        g.drawImage(thumb, itemX, centerY, Graphics.VCENTER | Graphics.LEFT);

        int thumbWidth = thumb.getWidth();
        g.drawImage(SensorApp.icons[18], this.centerX, this.rowHeight
                    + 5,
                    Graphics.BOTTOM | Graphics.HCENTER);

        String message;
        int anchor;
        int textX;
        int textWidth;

        if (entry.type == 2) {
            textX = itemX + thumbWidth + padding;
            textWidth = this.canvasWidth - textX;
        } else {
            textX = itemX - padding;
            textWidth = textX;
        }

        int textY = padding;

        g.setFont(Settings.boldFont);

        Vector entryValues = entry.values;

        // With at least two values a bold line is drawn: type 2 uses element 1 in message 182,
        // type 1 uses element 3 in message 183, so type 1 rows need four values.
        if (entryValues.size() > 1) {
            message = (String) entryValues.elementAt(1);

            if (entry.type == 2) {
                message = Messages.getText(182, new String[] {(String) entryValues.elementAt(1)});
                anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else {
                message = Messages.getText(183, new String[] {(String) entryValues.elementAt(3)});
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
            }

            // breakIndex gives -1 when the text fits; otherwise the text is cut there and wrapped
            // in message 249.
            int cutPos = StringUtil.breakIndex(message, textWidth,
                                               Settings.boldFont);

            if (cutPos > -1) {
                message = Messages.getText(249,
                                           new String[] {message.substring(0, cutPos)});
            }

            g.drawString(message, textX, centerY - textY,
                         anchor);
        }

        g.setFont(Settings.font);

        if (entryValues.size() > 2) {
            message = StringUtil.formatLabel((String) entryValues.elementAt(2), 0);

            if (entry.type == 2) {
                g.drawString(message, textX, centerY + textY,
                             Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(message, textX, centerY + textY,
                             Graphics.TOP | Graphics.RIGHT);
            }
        }

        int clipY = this.rowHeight + 5;

        g.setClip(0, clipY, this.canvasWidth, this.canvasHeight - clipY);

        int result = clipY;

        return result;
    }

    /**
     * Draws a type 3 entry on one line: values element 7 formatted, then element 0, in titleFont
     * when element 8 is "1" and bodyFont otherwise, cut to fit between the margins. The selected
     * row is highlighted whether or not editing is on. Rows at or beyond topIndex + pageSize are
     * not drawn and return drawY as passed in.
     */
    public int drawLabelItem(Graphics g, ListItem entry, int idx, int height,
                             int drawY) {
        if (idx == this.selectedIndex) {
            g.setColor(Settings.borderColor);
            // The two lines form an edge along the bottom and the right side of the highlight.
            g.drawLine(marginLeft + (padding * 3), height + this.rowHeight,
                       rightEdge - (padding << 1), height + this.rowHeight);
            g.drawLine(this.canvasWidth - marginLeft - (padding << 1),
                       height + 1, rightEdge - (padding << 1), height
                       + this.rowHeight);

            if (Settings.whiteBackground) {
                g.setColor(Settings.selectionColor);
                g.fillRect(marginLeft + (padding * 2), height,
                           contentWidth - (padding << 2), this.rowHeight);
            } else {
                this.fillPattern(g, marginLeft + (padding << 1), height,
                                 contentWidth - (padding << 2), this.rowHeight);
            }

            g.setColor(Settings.selectedTextColor);
        } else {
            g.setColor(Settings.textColor);
        }

        Vector values = entry.values;
        String message = StringUtil.formatLabel((String) values.elementAt(7), 1);

        message = message + " " + (String) values.elementAt(0);

        if (idx < (this.topIndex + this.pageSize)) {
            Font f;

            if (((String) values.elementAt(8)).equals("1")) {
                f = Settings.titleFont;
            } else {
                f = Settings.bodyFont;
            }

            g.setFont(f);

            // The width allowed is the canvas less six paddings and both margins; 240 wide with
            // padding 2 and margin 12 gives 240 - 12 - 24 = 204 pixels.
            int cutPos = StringUtil.breakIndex(message,
                                               this.canvasWidth - (padding * 6) - (marginLeft << 1), f);

            if (cutPos > -1) {
                message = Messages.getText(249,
                                           new String[] {message.substring(0, cutPos)});
            }

            if (Settings.rightToLeft) {
                g.drawString(message, marginLeft + (padding * 3), height + 2,
                             Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(message, this.canvasWidth
                             - (marginLeft + (padding * 3)), height + 2,
                             Graphics.TOP | Graphics.RIGHT);
            }

            drawY = this.rowHeight;
        }

        return drawY;
    }

    /**
     * Draws a type 10 or 11 entry's image centred, with a frame or pattern starting two pixels
     * above it when selected in editing mode, and returns the image height, plus 10 outside
     * listType 3.
     */
    private int drawImageEntry(Graphics g, ListItem entry, int idx, int height,
                               int drawY) {
        int return_x = 0;
        String imageName = entry.getImageName();
        Image imgThumb = StringUtil.loadImage(this.basePath + imageName, -1, -1);

        if ((this.editing) && (idx == this.selectedIndex)) {
            if (Settings.whiteBackground) {
                g.setColor(Settings.borderColor);
                g.drawRect(marginLeft + 1, height - 2 + this.scrollOffset,
                           contentWidth - 3, imgThumb.getHeight() + 2);
            } else {
                this.fillPattern(g, marginLeft + 1, height - 2 + this.scrollOffset,
                                 contentWidth - 3, imgThumb.getHeight() + 2);
            }

            g.setColor(Settings.selectedTextColor);
        } else {
            g.setColor(Settings.textColor);
        }

        g.drawImage(imgThumb, this.centerX, height + this.scrollOffset,
                    Graphics.TOP | Graphics.HCENTER);

        if (this.listType == 3) {
            return_x = imgThumb.getHeight();
        } else {
            return_x = imgThumb.getHeight() + 10;
        }

        return return_x;
    }

    /**
     * Resynchronises selectedItem and repaints without any other change.
     */
    public void refreshList() {
        this.handleAction(0, null);
    }

    /**
     * Forces a full layout whenever the canvas becomes visible again, for example after a TextBox
     * or dialog closes.
     */
    protected void showNotify() {
        this.needsRedraw = true;

        this.repaint();
        this.serviceRepaints();
    }

    protected void hideNotify() {
    }

    /**
     * Maps game actions to handleAction codes; left and right only count for listType 2, and any
     * other key sends 0, which only repaints.
     */
    public void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        int itemAction = 0;

        if (action == Canvas.UP) {
            itemAction = 2;
        } else if (action == Canvas.DOWN) {
            itemAction = 1;
        } else if ((action == Canvas.RIGHT) && (this.listType == 2)) {
            itemAction = 4;
        } else if ((action == Canvas.LEFT) && (this.listType == 2)) {
            itemAction = 3;
        }

        this.handleAction(itemAction, null);
    }

    public void keyReleased(int keyCode) {
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public ListEntry getSelectedItem() {
        return this.selectedItem;
    }

    /**
     * Ignores its argument and reloads selectedItem from selectedIndex, leaving it unchanged when
     * the index is outside the active list.
     */
    public void setSelectedIndex(int index) {
        if (this.listType == 2) {
            if ((this.visibleItems != null)
                    && (this.visibleItems.size() > this.selectedIndex)) {
                this.selectedItem = (ListItem) this.visibleItems.elementAt(this.selectedIndex);
            }
        } else if ((this.items != null)
                   && (this.items.size() > this.selectedIndex)) {
            this.selectedItem = (ListItem) this.items.elementAt(this.selectedIndex);
        }
    }

    /**
     * Sets the index, then adjusts topIndex: at the deepest level it pulls the view back one row,
     * also stepping the index back when it equals the row count; elsewhere it pages. With
     * lastIndex 20 and pageSize 5, index 3 gives topIndex 0, index 10 gives 10 and index 18 gives
     * 15 + 1 = 16.
     */
    public void selectIndex(int index) {
        this.selectedIndex = index;

        if ((this.listType == 2)
                && (this.viewLevel == this.maxViewLevel)) {
            if ((this.selectedIndex == this.lastDrawnIndex)
                    && (this.topIndex != 0)) {
                this.topIndex--;
                this.selectedIndex--;
            } else if (this.selectedIndex == this.visibleItems.size()) {
                this.selectedIndex--;

                if (this.topIndex != 0) {
                    this.topIndex--;
                }
            } else if (this.topIndex != 0) {
                this.topIndex--;
            }
        } else {
            if (this.selectedIndex < this.pageSize) {
                this.topIndex = 0;
            } else if ((this.selectedIndex >= this.pageSize)
                       && (this.selectedIndex <= (this.lastIndex
                                                  - this.pageSize))) {
                this.topIndex = this.selectedIndex;
            } else if (this.selectedIndex > (this.lastIndex
                                             - this.pageSize)) {
                this.topIndex = (this.lastIndex - this.pageSize) + 1;
            }
        }

        this.handleAction(0, null);
    }

    public String getBasePath() {
        return this.basePath;
    }

    /**
     * Removes the entry from items and, for level lists, rebuilds visibleItems so it also leaves
     * the view; selectedIndex itself is not changed.
     */
    public void removeItem(ListEntry item) {
        this.items.removeElement(item);

        if (this.listType == 2) {
            this.visibleItems = this.filterVisible(this.items);
        }

        this.handleAction(0, null);
    }

    /**
     * An out-of-range index, including -1 from indexOf on a missing entry, appends at the end;
     * otherwise the entry goes in before the one now at that index.
     */
    public void insertItem(ListEntry item, int index) {
        if ((index >= 0) && (index < this.items.size())) {
            this.items.insertElementAt(item, index);
        } else {
            this.items.addElement(item);
        }

        if (this.listType == 2) {
            this.visibleItems = this.filterVisible(this.items);
        }

        this.handleAction(0, null);
    }

    /**
     * True when any type 3 entry has a field 7 equal to that of the given item; the given item
     * itself is also compared if it is in the list.
     */
    public boolean hasDuplicate(ListItem item) {
        int size = this.items.size();

        for (int i = 0; i < size; i++) {
            ListItem entry = (ListItem) this.items.elementAt(i);

            if ((entry.type == 3)
                    && (ItemWriter.getField(entry, 7).equals(ItemWriter.getField(item,
                                                                                 7)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Entering selection mode scrolls up to show the selection and moves off a type 1 or 2 header
     * row at index 0 onto index 1; leaving it resets level lists to the top.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;

        if (editing) {
            if (this.selectedIndex < this.topIndex) {
                this.topIndex = this.selectedIndex;
            }

            if ((this.selectedIndex == 0)
                    && (this.items.size() > 1)) {
                ListItem first = (ListItem) this.items.elementAt(0);

                if ((first.type == 2)
                        || (first.type == 1)) {
                    this.selectedIndex = 1;
                }
            }
        } else if (this.listType == 2) {
            this.topIndex = 0;
            this.selectedIndex = 0;
        }

        this.handleAction(0, null);
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Opens the editor that fits the entry type. Type 10 opens a file browser for action 12,
     * otherwise an ItemDialog sized from the packed value for the parent's list type and selected
     * type. Type 21 opens a listType 4 sub-list of title, body and optional image whose Done
     * writes back through parentItem. Every other type opens a TextBox whose OK returns as action
     * 7 through commandAction.
     */
    public void openItemEditor(ListItem item, Displayable parent, int action) {
        int imgSize;
        int dims;
        ItemListCanvas listCanvas;
        int packed;

        if (item.type == 10) {
            if (action == 12) {
                SensorApp.messages.createAlert(77, (String[]) null);

                FileBrowser browser = new FileBrowser(this, 0, "", 2);

                browser.setCommandListener(this.midlet);
                browser.addCommand(SensorApp.cmdSelect);
                DisplayUtil.show(browser);
            } else {
                listCanvas = (ItemListCanvas) parent;
                packed = StringUtil.pack(listCanvas.getListType(),
                                         ((ListItem) listCanvas.getSelectedItem()).type);
                imgSize = (packed & 0xFFFF0000) >> 16;
                dims = packed & 0xFFFF;

                try {
                    ItemDialog dialog = new ItemDialog(Messages.getText(133),
                                                       imgSize, dims, parent);

                    dialog.setCommandListener(this.midlet);
                    DisplayUtil.show(dialog);
                } catch (Exception e) {
                    if ((this.selectedItem.locked == false)
                            && (this.viewLevel != 1)) {
                        parent.removeCommand(SensorApp.cmdMoveUp);
                        parent.removeCommand(SensorApp.cmdMoveDown);
                        parent.addCommand(SensorApp.cmdNew);
                        this.items.removeElement(this.selectedItem);
                        this.selectIndex(0);
                    }

                    if (this.midlet.getState() == 24) {
                        SensorApp.messages.showAlert(Messages.getText(40),
                                                     parent);

                        try {
                            Thread.sleep(2000);
                        } catch (Exception ex) {
                        }

                        this.midlet.setState(11);
                        SensorApp.ready = false;
                        this.midlet.goTo(24, parent, false, 0);
                    } else {
                        SensorApp.messages.showAlert(Messages.getText(40),
                                                     parent);
                    }
                }
            }
        } else if (item.type == 21) {
            Vector menuItems = new Vector();

            // The sub-list always holds the title as a bold first entry and the body second, using
            // message 234 when the body is missing.
            menuItems.addElement(new ListItem(20, -1,
                                              (String) item.values.elementAt(1), null, true, false, -1, 0));

            if ((item.values.size() > 2)
                    && (item.values.elementAt(2) != null)) {
                menuItems.addElement(new ListItem(20, -1,
                                                  (String) item.values.elementAt(2), null,
                                                  false, false, -1, 0));
            } else {
                menuItems.addElement(new ListItem(20, -1,
                                                  Messages.getText(234), null, false, false, -1, 0));
            }

            String imgName = item.getImageName();

            if (imgName != null) {
                int imgSize1 = FileStore.fileSize(this.basePath + imgName);

                // A file size of -1 is counted as 0.
                if (imgSize1 == -1) {
                    imgSize1 = 0;
                }

                menuItems.addElement(new ListItem(10, -1, imgName, null,
                                                  imgSize1));
            }

            listCanvas = new ItemListCanvas(Messages.getText(146),
                                            this.midlet, -1, this, menuItems, 4, this.basePath, true);

            listCanvas.addCommand(SensorApp.cmdOpen);
            listCanvas.addCommand(SensorApp.cmdDone);
            listCanvas.addCommand(SensorApp.cmdCancel);

            // With an image entry the sub-list has three entries and offers move commands;
            // otherwise it offers New to add one.
            if (menuItems.size() > 2) {
                listCanvas.addCommand(SensorApp.cmdMoveUp);
                listCanvas.addCommand(SensorApp.cmdMoveDown);
            } else {
                listCanvas.addCommand(SensorApp.cmdNew);
            }

            listCanvas.setCommandListener(this.midlet);
            listCanvas.setEditing(true);
            listCanvas.parentItem = this.selectedItem;
            DisplayUtil.show(listCanvas);
        } else {
            String header;

            if (this.listType == 3) {
                header = Messages.getText(111);
            } else {
                header = Messages.getText(110);
            }

            listCanvas = (ItemListCanvas) parent;

            String value;

            // Entry 1 of a sub-list below level 1 uses the sub-list's first entry text as the
            // prompt; at level 1 rows 0 and 1 have prompts of their own.
            if ((listCanvas.selectedIndex == 1)
                    && (this.viewLevel != 1)
                    && (listCanvas.parentItem != null)) {
                header = ((ListItem) listCanvas.items.elementAt(0)).text;
            } else if (this.viewLevel == 1) {
                if (this.selectedIndex == 0) {
                    header = Messages.getText(251);
                } else if (this.selectedIndex == 1) {
                    header = Messages.getText(237);
                }
            }

            // The TextBox maximum is 127 characters, 20 for a type 31 entry; longer text is cut
            // first because a TextBox rejects initial text above its maximum, and the placeholder
            // texts 234 and 248 start the box empty.
            imgSize = 127;

            if ((!item.text.equals(Messages.getText(234)))
                    && (!item.text.equals(Messages.getText(248)))) {
                value = item.text;
            } else {
                value = "";
            }

            if (this.selectedItem.type == 31) {
                imgSize = 20;
            }

            if (value.length() > imgSize) {
                value = value.substring(0, imgSize);
            }

            // Constraint 0 is TextField.ANY; the box reports to this canvas rather than the
            // midlet.
            this.textBox = new TextBox(header, value, imgSize, 0);
            this.textBox.addCommand(SensorApp.cmdOkText);
            this.textBox.addCommand(SensorApp.cmdCancel);
            this.textBox.setCommandListener(this);
            DisplayUtil.clearCurrent(this);
            DisplayUtil.show(this.textBox);
        }
    }

    /**
     * Handles commands from this canvas's TextBox and from the screens that pass commands here;
     * OK, Done, file selection, Open, image loading and Remove map to handleAction codes, while
     * Back, Select, Save, Create, Browse, Add and Export are handled directly.
     */
    public void commandAction(Command cmd, Displayable source) {
        boolean renderNeeded = false;

        // A dirty listType 3 list in midlet state 11 lets the midlet handle Back; otherwise the
        // source's parent is shown, its commands refreshed first when it is a list.
        if (cmd == SensorApp.cmdBack) {
            if ((this.midlet.getState() == 11)
                    && (this.getListType() == 3)
                    && (this.dirty)) {
                this.midlet.dispatch(cmd, source);
            } else {
                ItemHost parentHost = (ItemHost) ((ItemHost) source).getParentDisplayable();

                if (parentHost instanceof ItemListCanvas) {
                    ((ItemListCanvas) parentHost).updateCommands();
                }

                DisplayUtil.show((Displayable) parentHost);
            }
        } else if (cmd == SensorApp.cmdSelect) {
            // Select first withdraws an unlocked entry below level 1 and restores New, then
            // returns to screen 24 in that mode, or to the browser's or dialog's parent.
            if ((this.selectedItem.locked == false)
                    && (this.viewLevel != 1)) {
                this.removeCommand(SensorApp.cmdMoveUp);
                this.removeCommand(SensorApp.cmdMoveDown);
                this.addCommand(SensorApp.cmdNew);
                this.items.removeElement(this.selectedItem);
                this.selectIndex(0);
            }

            if (this.getMode() == 24) {
                this.midlet.goTo(24, source, true, 0);
            } else if (source instanceof FileBrowser) {
                DisplayUtil.show(((FileBrowser) source).getParent());
            } else {
                ItemDialog dialog = (ItemDialog) source;
                dialog.dispose();
                DisplayUtil.show(dialog.getParent());
            }
        } else if (cmd == SensorApp.cmdOkText) {
            this.handleAction(7, null);
        } else if (cmd == SensorApp.cmdDone) {
            this.handleAction(9, null);
        } else if (cmd == SensorApp.cmdSelectFile) {
            this.handleAction(8, source);
        } else if (cmd == SensorApp.cmdSaveFolio) {
            // Saving copies the file named by setting 4 to setting 10 only when free space covers
            // the size difference; a 50000 byte source over a 20000 byte target needs 30000 free.
            // A failed copy shows message 120 and leaves the list unchanged.
            if (Settings.writable) {
                SensorApp.messages.hideNote(77);

                String sourcePath = FileStore.getSetting(4);
                long childSize = FileStore.parseSize(sourcePath);
                long freeSpace = FileStore.parseSize(FileStore.getSetting(10));

                if (FileStore.freeSpace() < (childSize - freeSpace)) {
                    SensorApp.messages.showMessage(120, source);

                    return;
                }

                try {
                    FileStore.copyFile(sourcePath, FileStore.getSetting(10), true);
                } catch (Exception e) {
                    SensorApp.messages.showMessage(120, source);

                    return;
                }

                // After a successful copy the list is read-only, attached and in selection mode,
                // and its commands are rebuilt for the current level.
                this.readOnly = true;
                this.editing = true;
                this.setDetached(false);

                if (this.getViewLevel() == this.maxViewLevel) {
                    this.updateCommands();
                } else {
                    this.updateCommandsFor(null);
                }

                this.setCommandListener(this.midlet);
                renderNeeded = true;
            } else {
                SensorApp.messages.showAlert(Messages.getText(29), source);
            }
        } else if (cmd == SensorApp.cmdCreate) {
            // Memory-heavy commands run only when StringUtil.memoryLevel() is below 25; otherwise
            // message 116 is shown.
            if (StringUtil.memoryLevel() < 25) {
                int packed = StringUtil.pack(-1, 33);
                int imgSize = (packed & 0xFFFF0000) >> 16;
                int dims = packed & 0xFFFF;

                try {
                    ItemDialog dialog = new ItemDialog(Messages.getText(133),
                                                       imgSize, dims, source);

                    dialog.setCommandListener(this.midlet);
                    DisplayUtil.show(dialog);
                } catch (Exception e) {
                    if ((this.selectedItem.locked == false)
                            && (this.viewLevel != 1)) {
                        source.removeCommand(SensorApp.cmdMoveUp);
                        source.removeCommand(SensorApp.cmdMoveDown);
                        source.addCommand(SensorApp.cmdNew);
                        this.items.removeElement(this.selectedItem);
                        this.selectIndex(0);
                    }

                    SensorApp.messages.showAlert(Messages.getText(40),
                                                 source);
                }
            } else {
                SensorApp.messages.showAlert(Messages.getText(116), source);
            }
        } else if (cmd == SensorApp.cmdOpen) {
            if ((this.listType == 3) && (!Settings.writable)) {
                SensorApp.messages.hideNote(Messages.getText(29));
            } else {
                this.handleAction(5, source);
            }
        } else if (cmd == SensorApp.cmdLoadImage) {
            SensorApp.messages.hideNote(232);
            this.handleAction(15, source);
        } else if (cmd == SensorApp.cmdRemoveItem) {
            this.handleAction(5, source);
        } else if (cmd == SensorApp.cmdBrowse) {
            SensorApp.messages.createAlert(77, (String[]) null);
            this.handleAction(14, null);
        } else if (cmd == SensorApp.cmdBrowseFiles) {
            if (StringUtil.memoryLevel() < 25) {
                SensorApp.messages
                .createAlert(77, (String[]) null);

                FileBrowser browser = new FileBrowser(source, 0, "", 2);
                browser.setCommandListener(this.midlet);
                browser.addCommand(SensorApp.cmdSelect);
                DisplayUtil.show(browser);
            } else {
                SensorApp.messages.showAlert(Messages.getText(116), source);
            }
        } else if (cmd == SensorApp.cmdAddItem) {
            // The new type 21 entry has a null first field and placeholder title and body texts,
            // which openItemEditor later turns into empty boxes; it is created with the current
            // viewLevel and inserted before the selected entry.
            Vector subFields = new Vector(3);

            subFields.addElement(null);
            subFields.addElement(Messages.getText(248));
            subFields.addElement(Messages.getText(234));

            ListItem newItem = new ListItem(21, this.viewLevel, null,
                                            subFields, 0);

            newItem.modified = true;
            this.insertItem(newItem, this.items.indexOf(this.selectedItem));
            this.dirty = true;
        } else if (cmd == SensorApp.cmdExport) {
            if (StringUtil.memoryLevel() < 25) {
                // Writes the background strip as a JPEG into the folder of setting 7 under a name
                // built by joinTitles(null).
                String exportName = StringUtil.joinTitles((Vector) null);

                StringUtil.writeJpeg(this.backgroundImage, null,
                                     this.backgroundImage.getWidth(),
                                     this.backgroundImage.getHeight(),
                                     FileStore.getSetting(7) + exportName);
                SensorApp.messages.showText(Messages.getText(80), source);
            } else {
                SensorApp.messages.showAlert(Messages.getText(116), source);
            }
        } else {
            renderNeeded = true;
        }

        // Only a saved folio and unknown commands bring this canvas back here; accepted text is
        // shown by applyTextInput, and other handlers leave their own screen showing.
        if (renderNeeded) {
            DisplayUtil.show(this);
            this.needsRedraw = true;
            this.repaint();
            this.serviceRepaints();
        }
    }

    public Displayable getParentDisplayable() {
        return this.parentDisplayable;
    }

    /**
     * True when basePath equals stored setting 4; basePath must not be null.
     */
    public boolean isCurrentPath() {
        if (this.getBasePath().equals(FileStore.getSetting(4))) {
            return true;
        }

        return false;
    }

    public int getListType() {
        return this.listType;
    }

    public int getMode() {
        return this.mode;
    }

    public int unused() {
        return -1;
    }

    public Vector getPendingItems() {
        return null;
    }

    public synchronized boolean isBusy() {
        return this.busy;
    }

    /**
     * Replaces the strip with a copy scaled to thumbnail size.
     */
    public void setBackground(Image source) {
        this.backgroundImage = StringUtil.scaleImage(source,
                                                     Settings.thumbWidth, Settings.thumbHeight);
    }

    /**
     * Fills a rectangle with icon 28 in horizontal bands, each clipped to its slice; a band is the
     * icon height less 5, and each copy is drawn 5 pixels higher so its top rows fall outside the
     * clip. A 30 pixel rectangle with a 15 pixel icon gives three bands of 10 and a last band of
     * 0. The clip is reset to the whole canvas after each band.
     */
    public void fillPattern(Graphics g, int x, int y, int width, int height) {
        int bandHeight = SensorApp.icons[28].getHeight() - 5;
        int bandCount = height / bandHeight;

        for (int i = 0; i <= bandCount; i++) {
            int blockY = y + i * bandHeight;
            int shownHeight = i < bandCount ? bandHeight : y + height - blockY;

            g.setClip(x, blockY - 1, width, shownHeight + 1);
            g.drawImage(SensorApp.icons[28], x, blockY - 5, 20);
            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        }
    }

    /**
     * Writes the picture as a JPEG through StringUtil.writeJpeg and records it. For an ItemForm
     * host a new file entry named from the form's titles is appended in the folder of setting 7,
     * adding Delete and Choose when the form was empty. Otherwise the selected entry's image is
     * rewritten under its name with .tmp, and the entry is marked modified and locked with the
     * written byte count as its size, and the list dirty.
     */
    public void saveImage(Displayable host, Image img, int[] rgbData,
                          int pixelWidth, int pixelHeight) {
        if (host instanceof ItemForm) {
            ItemForm form = (ItemForm) host;
            Vector formItems = form.getItems();
            String imagePath = FileStore.getSetting(7)
                    + StringUtil.joinTitles(formItems);
            int sizeBytes = (int) StringUtil.writeJpeg(img, rgbData,
                                                       pixelWidth, pixelHeight, imagePath);
            Vector imageFields = FileEntryFactory.create("", "", "", imagePath);

            if (formItems.size() == 0) {
                form.addCommand(SensorApp.cmdDelete);
                form.addCommand(SensorApp.cmdChoose);
            }

            form.insertItem(new ListItem(0, -1, -1, imageFields, sizeBytes),
                            form.size2());
        } else {
            String currentImage = this.selectedItem.getImageName();

            // The suffix is added once, so repeated saves reuse the file; a.jpg becomes a.jpg.tmp
            // and stays so.
            if (!currentImage.endsWith(".tmp")) {
                currentImage = currentImage + ".tmp";
            }

            int sizeBytes = (int) StringUtil.writeJpeg(img, rgbData,
                                                       pixelWidth, pixelHeight, this.basePath + currentImage);
            this.selectedItem.setImageName(currentImage);
            this.selectedItem.setSize(sizeBytes);
            this.selectedItem.modified = true;
            this.dirty = true;
            this.selectedItem.locked = true;
        }
    }

    /**
     * Only usable for listType 2; visibleItems is null for other types.
     */
    public int visibleCount() {
        return this.visibleItems.size();
    }

    /**
     * Applies the TextBox text to the selected entry if the size cap allows it. Empty input
     * becomes a default text, with rows 0 and 1 at level 1 getting their own. The new size is a
     * fixed overhead for the row kind plus the escaped text length; a 10 character text on a lower
     * level of listType 3 counts 32 + 10 = 42. Returns false when refused so the caller skips the
     * repaint.
     */
    private boolean applyTextInput(Displayable sourceDisplay) {
        boolean renderNeeded = true;
        String inputText = this.textBox.getString().trim();

        if (inputText.length() == 0) {
            if (this.viewLevel == 1) {
                if (this.selectedIndex == 0) {
                    inputText = Messages.getText(236);
                } else if (this.selectedIndex == 1) {
                    inputText = Messages.getText(237);
                }
            } else {
                inputText = Messages.getText(234);
            }
        }

        int newSize = 0;

        // A type 31 entry at level 1 counts fixed blocks of 33, 38, 512 and 168, 751 bytes in all,
        // plus the text; 20 characters give 771.
        if (this.viewLevel == 1) {
            if (this.selectedItem.type == 31) {
                newSize = 33;

                if ((inputText != null)
                        && (inputText.length() > 0)) {
                    newSize += StringUtil.escapeText(inputText).length();
                }

                newSize += 38;
                newSize += 512;
                newSize += 168;
            } else {
                newSize = 24;

                if ((inputText != null)
                        && (inputText.length() > 0)) {
                    newSize += StringUtil.escapeText(inputText).length();
                }
            }
        } else {
            if (this.listType == 4) {
                newSize = 28;
            } else if (this.listType == 3) {
                newSize = 32;
            } else {
                newSize = 25;
            }

            if ((inputText != null) && (inputText.length() > 0)) {
                newSize += StringUtil.escapeText(inputText).length();
            }
        }

        // the stored document must stay below its size limit
        if ((totalSize(this.getItems()) - this.selectedItem.getSize()
                + newSize) > 59000) {
            // The entry's old size is swapped for the new one before comparing; a list totalling
            // 58950 whose 40 byte entry grows to 100 reaches 59010 and is refused, keeping the
            // TextBox up with message 115.
            renderNeeded = false;
            SensorApp.messages.showMessage(115, this.textBox);
        } else {
            this.dirty = true;
            this.selectedItem.text = inputText;
            this.selectedItem.modified = true;
            this.selectedItem.setSize(newSize);

            DisplayUtil.show(this);
        }

        return renderNeeded;
    }

    /**
     * Folds the listType 4 sub-list back into the type 21 entry it was opened for. Fields become
     * the image text or null, then the title text, then the body text; the size adds the image
     * entry's size and text length plus 31, each escaped text with 37 and 28, and 20. A 5
     * character title and 10 character body without image give 5 + 37 + 10 + 28 + 20 = 100.
     * Refused with message 115 when the parent list would exceed 59000.
     */
    private void updateParentItem(Displayable origin) {
        Vector fields = new Vector();
        int payloadSize = 0;

        if ((this.items.size() > 2)
                && (this.items.elementAt(2) != null)) {
            String value = ((ListItem) this.items.elementAt(2)).text;

            fields.addElement(value);
            payloadSize += ((ListItem) this.items.elementAt(2)).getSize();
            payloadSize += value.length();
            payloadSize += 31;
        } else {
            fields.addElement(null);
        }

        if ((this.items.size() > 0)
                && (this.items.elementAt(0) != null)) {
            String value = ((ListItem) this.items.elementAt(0)).text;

            fields.addElement(value);

            if ((value != null)
                    && (value.length() > 0)) {
                payloadSize += StringUtil.escapeText(value).length();
            }

            payloadSize += 37;
        }

        if ((this.items.size() > 1)
                && (this.items.elementAt(1) != null)) {
            String value = ((ListItem) this.items.elementAt(1)).text;

            fields.addElement(value);

            if ((value != null)
                    && (value.length() > 0)) {
                payloadSize += StringUtil.escapeText(value).length();
            }

            payloadSize += 28;
        }

        payloadSize += 20;

        // The parent displayable must be an ItemListCanvas; the cap applies to its whole list.
        ItemListCanvas child = (ItemListCanvas) this.getParentDisplayable();
        Vector parentItems = child.getItems();

        if ((totalSize(parentItems) - this.parentItem.getSize()
                + payloadSize) > 59000) {
            SensorApp.messages.showMessage(115, origin);
        } else {
            this.parentItem.setValues(fields);
            this.parentItem.setSize(payloadSize);
            this.parentItem.modified = true;

            ItemListCanvas parent = (ItemListCanvas) this.parentDisplayable;
            parent.dirty = true;
            DisplayUtil.show(parent);
        }
    }

    /**
     * Lists every entry of the folder in setting 7, creating it when missing, as file entries in a
     * new ItemForm, counting matching names in Settings.newFileCount. The connection is closed
     * right after listing and again in finally, where a second close or a null connection is
     * ignored.
     */
    public void showFileList(Displayable origin) {
        Settings.newFileCount = 0;
        FileConnection connection = null;
        Vector fileItems = new Vector();

        try {
            connection = (FileConnection) Connector.open(FileStore.getSetting(7));

            if (connection.exists() == false) {
                connection.mkdir();
            }

            Enumeration folders = connection.list("*", true);

            connection.close();

            String filterPrefix = Messages.getText(253);
            // The prefix is message 253 cut three characters before its last dot; a name such as
            // abcdef.jpg gives abc, and names with the dot at index 3 or earlier are used whole.
            int dotPos = filterPrefix.lastIndexOf(46);

            if (dotPos > 3) {
                filterPrefix = filterPrefix.substring(0, dotPos - 3);
            }

            while (folders.hasMoreElements()) {
                String folderName = (String) folders.nextElement();

                Vector fileFields = FileEntryFactory.create("", "", "",
                                                            FileStore.getSetting(7) + folderName);

                // matching files are listed first
                if (folderName.indexOf(filterPrefix) > -1) {
                    Settings.newFileCount++;
                    // Each match is inserted at index 0, so matches end up ahead of the rest in
                    // reverse listing order.
                    fileItems.insertElementAt(new ListItem(0, -1, -1,
                                                           fileFields, 0), 0);
                } else {
                    fileItems.addElement(new ListItem(0, -1, -1, fileFields, 0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }

        ItemForm fileForm = new ItemForm(this, 128, null, 28, 2,
                                         fileItems, StringUtil.pack(0, 22), true);

        fileForm.addCommand(SensorApp.cmdNewFile);

        // Choose and Delete are offered only when at least one file was found.
        if (fileItems.size() > 0) {
            fileForm.addCommand(SensorApp.cmdChoose);
            fileForm.addCommand(SensorApp.cmdDelete);
        }

        fileForm.addCommand(SensorApp.cmdBrowseFiles);
        fileForm.addCommand(SensorApp.cmdCreate);
        fileForm.setCommandListener(this.midlet);
        DisplayUtil.show(fileForm);
    }

    /**
     * In listType 3 and 4 lists, drops the third entry, the image, moving the selection to entry 1
     * if it was on it, and swaps the move commands for New. A listType 4 sub-list also resizes its
     * parentItem from the two remaining texts; texts of 5 and 10 characters give 10 + 28 + 5 + 33
     * + 20 = 96.
     */
    private void removeExtraItem(Displayable sourceDisplay) {
        if ((this.listType == 4) || (this.listType == 3)) {
            if (this.items.size() > 2) {
                if (this.selectedIndex == 2) {
                    this.selectedIndex = 1;
                    this.selectedItem = (ListItem) this.items.elementAt(this.selectedIndex);
                }

                this.items.removeElementAt(2);

                if (this.listType == 4) {
                    String requestField = null;
                    int sizeBytes = 0;

                    if ((this.items.size() > 1)
                            && (this.items.elementAt(1) != null)) {
                        requestField = ((ListItem) this.items.elementAt(1)).text;

                        if ((requestField != null)
                                && (requestField.length() > 0)) {
                            sizeBytes += StringUtil.escapeText(requestField).length();
                        }

                        sizeBytes += 28;
                    }

                    if ((this.items.size() > 0)
                            && (this.items.elementAt(0) != null)) {
                        requestField = ((ListItem) this.items.elementAt(0)).text;

                        if ((requestField != null)
                                && (requestField.length() > 0)) {
                            sizeBytes += StringUtil.escapeText(requestField).length();
                        }

                        sizeBytes += 33;
                    }

                    sizeBytes += 20;
                    this.parentItem.setSize(sizeBytes);
                }

                this.removeCommand(SensorApp.cmdMoveUp);
                this.removeCommand(SensorApp.cmdMoveDown);
                this.addCommand(SensorApp.cmdNew);
                this.dirty = true;
            }
        }
    }

    /**
     * Makes sure an image entry exists and opens its editor. In listType 3 and 4 a missing third
     * entry is created as type 10, named by joinTitles over this list, the parent's list or null,
     * selected and opened, and the move commands replace New; an existing one is reopened and
     * locked. In listType 2 the entry found by FolioBuilder.findItem is selected and opened.
     */
    private void ensureItem(Displayable origin, int commandId) {
        int mainType;

        if ((this.listType == 4) || (this.listType == 3)) {
            if (this.items.size() < 3) {
                String tempName;

                if (this.listType == 3) {
                    if (this.parentDisplayable == null) {
                        tempName = StringUtil.joinTitles(this.items);
                    } else if (this.parentDisplayable instanceof ItemListCanvas) {
                        ItemListCanvas parent = (ItemListCanvas) this.parentDisplayable;
                        Vector parentItems = parent.getItems();

                        tempName = StringUtil.joinTitles(parentItems);
                    } else {
                        tempName = StringUtil.joinTitles((Vector) null);
                    }

                    mainType = 2;
                } else {
                    ItemListCanvas parent = (ItemListCanvas) this.parentDisplayable;
                    Vector parentItems = parent.getItems();

                    tempName = StringUtil.joinTitles(parentItems);
                    mainType = -1;
                }

                // The second argument is 2 for listType 3 and -1 for listType 4.
                ListItem newItem = new ListItem(10, mainType, tempName,
                                                null, 0);

                this.items.addElement(newItem);
                this.selectedIndex = 2;
                this.selectedItem = (ListItem) this.items.elementAt(this.selectedIndex);
                this.openItemEditor(newItem, origin, commandId);
                newItem.modified = true;
                this.addCommand(SensorApp.cmdMoveUp);
                this.addCommand(SensorApp.cmdMoveDown);
                this.removeCommand(SensorApp.cmdNew);
            } else {
                this.selectedIndex = 2;
                this.selectedItem = (ListItem) this.items.elementAt(this.selectedIndex);
                this.openItemEditor(this.selectedItem, origin, commandId);
                this.selectedItem.modified = true;
                this.selectedItem.locked = true;
            }

            this.dirty = true;
        } else if (this.listType == 2) {
            this.selectedItem = FolioBuilder.findItem(this.visibleItems,
                                                      0, 10, 1);

            int itemCount = this.visibleItems.size();

            // If the found entry is not among the visible ones, selectedIndex keeps its old value.
            for (int i = 0; i < itemCount; i++) {
                if (this.selectedItem == this.visibleItems.elementAt(i)) {
                    this.selectedIndex = i;

                    break;
                }
            }

            this.openItemEditor(this.selectedItem, origin, commandId);
            this.selectedItem.modified = true;
        }
    }

    /**
     * At the deepest level of a level list the selection steps up and the view follows; elsewhere
     * it steps only in editing mode, jumping over a type 11 entry above it. When not editing, the
     * pixel scroll moves 30 back toward 0. A type 1 or 2 header row at index 0 is never left
     * selected: the index is moved to 1.
     */
    private void moveUp(Displayable origin, Vector items) {
        if ((this.listType == 2)
                && (this.viewLevel == this.maxViewLevel)) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            }

            if (this.selectedIndex < this.topIndex) {
                this.topIndex--;
            }

            this.setSelectedIndex(this.getSelectedIndex());
            this.updateCommands();
        } else if ((this.editing) && (this.selectedIndex > 0)) {
            // Selected 3 with a type 11 entry at 2 moves to 1; at index 1 with a type 11 entry at
            // 0 the selection stays.
            if (((ListItem) items.elementAt(this.selectedIndex - 1)).type != 11) {
                this.selectedIndex--;
            } else if (this.selectedIndex > 1) {
                this.selectedIndex -= 2;
            }
        }

        if ((this.editing) && (this.selectedIndex < this.topIndex)) {
            this.topIndex--;
        }

        if ((!this.editing) && (this.scrollOffset < 0)) {
            this.scrollOffset += 30;
        }

        if ((this.selectedIndex == 0) && (items.size() > 0)
                && ((((ListItem) items.elementAt(0)).type == 2)
                    || (((ListItem) items.elementAt(0)).type == 1))) {
            this.selectedIndex = 1;
        }
    }

    /**
     * Steps the selection down like moveUp, jumping a type 11 entry when another lies beyond it.
     * If the last paint found more below, the view then scrolls by one row for listType 4, while
     * editing above the deepest level, or at the deepest level of a level list, and by 30 pixels
     * otherwise.
     */
    private void moveDown(Displayable origin, Vector items) {
        if ((this.listType == 2)
                && (this.viewLevel == this.maxViewLevel)) {
            if (this.selectedIndex < (items.size() - 1)) {
                this.selectedIndex++;
            }

            // At the deepest level the view moves down once the selection passes topIndex +
            // pageSize.
            if (this.selectedIndex > (this.topIndex + this.pageSize)) {
                this.topIndex++;
            }

            this.setSelectedIndex(this.getSelectedIndex());
            this.updateCommands();
        } else if ((this.editing)
                   && (this.selectedIndex < (items.size() - 1))) {
            ListItem nextItem = null;

            if (((ListItem) items.elementAt(this.selectedIndex + 1)).type != 11) {
                this.selectedIndex++;
            } else if (items.size() > (this.selectedIndex + 2)) {
                this.selectedIndex += 2;
            }
        }

        if (this.hasMoreBelow) {
            if ((this.listType != 4)
                    && ((!this.editing)
                        || (this.viewLevel == this.maxViewLevel))) {
                if ((this.listType == 2)
                        && (this.viewLevel == this.maxViewLevel)) {
                    this.scrollOffset = 0;
                    this.topIndex++;
                } else {
                    this.scrollOffset -= 30;
                }
            } else {
                this.scrollOffset = 0;
                this.topIndex++;
            }
        }
    }

    /**
     * Steps to the previous level, rebuilding visibleItems and resetting scroll and selection to
     * the top, then refreshes commands with the parent screen's selected entry when there is a
     * parent; at level 1 only the commands are refreshed.
     */
    private void goUpLevel(Displayable origin, Vector items) {
        if (this.viewLevel > 1) {
            this.scrollOffset = 0;
            this.viewLevel--;
            this.visibleItems = this.filterVisible(this.items);
            this.selectedIndex = 0;
            this.topIndex = 0;
        }

        this.setSelectedIndex(this.getSelectedIndex());

        ListItem parentItem = null;

        if (this.getParentDisplayable() != null) {
            parentItem = ((ItemHost) this.getParentDisplayable()).getSelectedItem()
                         .getItem();
        }

        this.updateCommandsFor(parentItem);
    }

    /**
     * Counterpart of goUpLevel; on reaching the deepest level it also recomputes rowHeight and
     * pageSize from the headerHeight left by the last paint.
     */
    private void goDownLevel(Displayable origin, Vector items) {
        if (this.viewLevel < this.maxViewLevel) {
            this.scrollOffset = 0;
            this.viewLevel++;
            this.visibleItems = this.filterVisible(this.items);
            this.selectedIndex = 0;
            this.topIndex = 0;
        }

        this.setSelectedIndex(this.getSelectedIndex());

        if (this.viewLevel == this.maxViewLevel) {
            this.rowHeight = Settings.titleFont.getHeight() + (padding << 1);
            // A 320 pixel canvas with a 60 pixel header and 20 pixel rows gives (320 - 60) / 20 =
            // 13 rows.
            this.pageSize = (this.canvasHeight - this.headerHeight)
                            / this.rowHeight;
        }

        ListItem parentItem = null;

        if (this.getParentDisplayable() != null) {
            parentItem = ((ItemHost) this.getParentDisplayable()).getSelectedItem()
                         .getItem();
        }

        this.updateCommandsFor(parentItem);
    }

    /**
     * Reads the file picked in a FileBrowser and saves it as an image for the screen the browser
     * was opened from, sized by a packed target. JPEG names are decoded to RGB pixels at that size
     * by JpegDecoder, other files through Image.createImage; any error or exception while decoding
     * substitutes a placeholder image. Returns false when nothing was opened or saving failed, so
     * the browser or the alert stays showing.
     */
    public boolean loadSelectedFile(Displayable origin) {
        boolean renderNeeded = true;

        SensorApp.messages.createAlert(77, (String[]) null);

        FileBrowser browser = (FileBrowser) origin;
        FileConnection connection = browser.navigate(2);
        int targetWidth;
        int targetHeight;

        // When navigate returns null, the browser is shown again.
        if (connection != null) {
            Displayable caller = ((FileBrowser) origin).getParent();

            // packed value: high 16 bits width, low 16 bits height
            if (caller instanceof ItemForm) {
                int packed = StringUtil.pack(-1, 33);

                targetWidth = (packed & 0xFFFF0000) >> 16;
                targetHeight = packed & 0xFFFF;
            } else {
                int packed = StringUtil.pack(this.listType,
                                             this.selectedItem.type);

                targetWidth = (packed & 0xFFFF0000) >> 16;
                targetHeight = packed & 0xFFFF;
            }

            try {
                InputStream input = connection.openInputStream();
                Image sourceImage = null;
                JpegDecoder jpegDecoder = null;
                int pixelWidth = targetWidth;
                int pixelHeight = targetHeight;
                int[] rgbPixels = null;

                try {
                    String fileName = connection.getName().toLowerCase();

                    if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                        jpegDecoder = new JpegDecoder();
                        jpegDecoder.setSize(targetWidth, targetHeight);
                        jpegDecoder.decode(input);
                        rgbPixels = jpegDecoder.getPixels();
                        pixelWidth = jpegDecoder.getWidth();
                        pixelHeight = jpegDecoder.getHeight();
                        // The decoder reference is dropped as soon as its pixels and size are
                        // taken, before the JPEG is written.
                        jpegDecoder = null;
                    } else {
                        sourceImage = Image.createImage(input);
                    }
                } catch (Error oom) {
                    oom.printStackTrace();
                    sourceImage = StringUtil.placeholderImage();
                } catch (Exception e) {
                    e.printStackTrace();
                    sourceImage = StringUtil.placeholderImage();
                }

                // Both streams are closed before saving; if a later step throws, only the
                // connection close is retried.
                input.close();
                connection.close();
                input = null;
                this.saveImage(caller, sourceImage, rgbPixels,
                               pixelWidth, pixelHeight);

                // Same mode 24 hand-off as the image dialog path in handleAction.
                if (this.getMode() == 24) {
                    SensorApp.pendingItem = null;
                    this.midlet.edit(null, this, this.getItems(), false);
                    this.selectedIndex = 0;

                    SensorApp.messages.showMessage(56, caller);
                    this.setMode(11);
                } else {
                    DisplayUtil.show(caller);
                }

                browser.dispose();
                sourceImage = null;
                this.handleAction(0, null);
            } catch (Exception e) {
                try {
                    connection.close();
                } catch (Exception ex) {
                }

                SensorApp.messages.showAlert(Messages.getText(40), browser);
                renderNeeded = false;
            }
        } else {
            DisplayUtil.show(browser);
            renderNeeded = false;
        }

        return renderNeeded;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public boolean isDetached() {
        return this.detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public int getViewLevel() {
        return this.viewLevel;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sums getSize over every entry; each element must be a ListItem, and an empty Vector totals
     * 0.
     */
    public static int totalSize(Vector entries) {
        int total = 0;

        for (int i = 0; i < entries.size(); i++) {
            total += ((ListItem) entries.elementAt(i)).getSize();
        }

        return total;
    }

    public int size2() {
        return this.items.size();
    }

    public void setBasePath(String path) {
        this.basePath = path;
    }

    /**
     * Chooses the background strip from the list's heading: a number from 0 to 14 picks one of
     * messages 253 to 267 as a file name in the folder of setting 7, and any other number falls
     * back to 253. A load failure is printed and leaves backgroundImage unchanged.
     */
    private void loadIconImage() {
        try {
            String resolvedPath = null;
            String heading = FolioBuilder.findHeading(this.items);

            try {
                String iconPicture;

                switch (Integer.parseInt(heading)) {
                case 0:
                    iconPicture = Messages.getText(253);

                    break;

                case 1:
                    iconPicture = Messages.getText(254);

                    break;

                case 2:
                    iconPicture = Messages.getText(255);

                    break;

                case 3:
                    iconPicture = Messages.getText(256);

                    break;

                case 4:
                    iconPicture = Messages.getText(257);

                    break;

                case 5:
                    iconPicture = Messages.getText(258);

                    break;

                case 6:
                    iconPicture = Messages.getText(259);

                    break;

                case 7:
                    iconPicture = Messages.getText(260);

                    break;

                case 8:
                    iconPicture = Messages.getText(261);

                    break;

                case 9:
                    iconPicture = Messages.getText(262);

                    break;

                case 10:
                    iconPicture = Messages.getText(263);

                    break;

                case 11:
                    iconPicture = Messages.getText(264);

                    break;

                case 12:
                    iconPicture = Messages.getText(265);

                    break;

                case 13:
                    iconPicture = Messages.getText(266);

                    break;

                case 14:
                    iconPicture = Messages.getText(267);

                    break;

                default:
                    iconPicture = Messages.getText(253);
                }

                resolvedPath = FileStore.getSetting(7) + iconPicture;
            } catch (Exception e) {
                // a non-numeric heading names an image file of its own
                resolvedPath = this.basePath + heading;
            }

            this.backgroundImage = StringUtil.loadImage(resolvedPath,
                                                        Settings.thumbWidth, Settings.thumbHeight);
        } catch (Exception iconException) {
            iconException.printStackTrace();
        }
    }

    /**
     * Rebuilds soft-key commands for modes 11, 12 and 14; other modes leave them as they are. In
     * mode 11 a read-only list gets browsing commands, with add commands at levels other than 1
     * and the deepest, deferring to updateCommands at the deepest level; a writable list gets Edit
     * and Save, plus Remove at the deepest level when ItemWriter.count() is above 0. Modes 12 and
     * 14 read flags from the given entry, which must not be null.
     */
    public void updateCommandsFor(ListItem selectedCopy) {
        int mode = this.getMode();
        boolean readOnly = this.isReadOnly();
        int viewLevel = this.getViewLevel();
        int maxViewLevel = this.maxViewLevel;

        if (mode == 11) {
            if (readOnly) {
                this.addCommand(SensorApp.cmdBrowse);
                this.addCommand(SensorApp.cmdBack);
                this.removeCommand(SensorApp.cmdSaveFolio);
                this.removeCommand(SensorApp.cmdEdit);

                if (viewLevel != maxViewLevel) {
                    this.addCommand(SensorApp.cmdOpen);
                    this.addCommand(SensorApp.cmdAddSub);
                    this.addCommand(SensorApp.cmdBrowse);

                    if (viewLevel == 1) {
                        this.addCommand(SensorApp.cmdMoveDown);
                        this.removeCommand(SensorApp.cmdAddItem);
                        this.removeCommand(SensorApp.cmdAddFolder);
                    } else {
                        this.addCommand(SensorApp.cmdAddItem);
                        this.addCommand(SensorApp.cmdAddFolder);
                        this.removeCommand(SensorApp.cmdStart);
                        this.removeCommand(SensorApp.cmdStop);
                        this.removeCommand(SensorApp.cmdMoveDown);
                        this.removeCommand(SensorApp.cmdRemoveItem);
                        this.removeCommand(SensorApp.cmdRename);
                        this.removeCommand(SensorApp.cmdImport);
                        this.removeCommand(SensorApp.cmdPaste);
                        this.removeCommand(SensorApp.cmdSend);
                    }
                } else {
                    this.removeCommand(SensorApp.cmdBrowse);
                    this.removeCommand(SensorApp.cmdAddItem);
                    this.removeCommand(SensorApp.cmdAddFolder);
                    this.removeCommand(SensorApp.cmdAddSub);
                    this.removeCommand(SensorApp.cmdOpen);
                    this.updateCommands();
                }
            } else {
                if ((viewLevel == maxViewLevel)
                        && (ItemWriter.count() > 0)) {
                    this.addCommand(SensorApp.cmdRemoveItem);
                } else {
                    this.removeCommand(SensorApp.cmdRemoveItem);
                }

                this.addCommand(SensorApp.cmdEdit);
                this.addCommand(SensorApp.cmdSaveFolio);
                this.removeCommand(SensorApp.cmdOpen);
                this.removeCommand(SensorApp.cmdAddSub);
                this.removeCommand(SensorApp.cmdBrowse);
                this.removeCommand(SensorApp.cmdMoveDown);
            }
        } else if ((mode == 12)
                   || (mode == 14)) {
            // An entry with FLAG_EDITABLE gets Stop without Start, Play, Sort, Clear and Set name
            // under extended commands; without it Start, Play and Sort appear, with Clear for
            // FLAG_DELETABLE entries and Set name for the rest.
            boolean v1 = selectedCopy.hasFlag(ListItem.FLAG_EDITABLE);
            boolean v2 = selectedCopy.hasFlag(ListItem.FLAG_DELETABLE);
            boolean v3 = selectedCopy.hasFlag(ListItem.FLAG_MOVABLE);

            this.addCommand(SensorApp.cmdEdit);
            this.addCommand(SensorApp.cmdExport);

            if (viewLevel == maxViewLevel) {
                if (ItemWriter.findIndex(this.getItems(), 3,
                                         maxViewLevel) > -1) {
                    this.addCommand(SensorApp.cmdRemoveItem);
                }
            } else {
                this.removeCommand(SensorApp.cmdRemoveItem);
            }

            if (Settings.extendedCommands) {
                if (v1) {
                    this.addCommand(SensorApp.cmdStop);
                    this.removeCommand(SensorApp.cmdStart);
                    this.removeCommand(SensorApp.cmdPlay);
                    this.removeCommand(SensorApp.cmdSort);

                    if (mode == 12) {
                        this.removeCommand(SensorApp.cmdPrevious);
                    }

                    this.removeCommand(SensorApp.cmdClear);
                    this.removeCommand(SensorApp.cmdSetName);
                } else {
                    this.addCommand(SensorApp.cmdStart);
                    this.removeCommand(SensorApp.cmdStop);
                    this.addCommand(SensorApp.cmdPlay);
                    this.addCommand(SensorApp.cmdSort);

                    if (mode == 12) {
                        this.addCommand(SensorApp.cmdPrevious);
                    }

                    if (v2) {
                        this.addCommand(SensorApp.cmdClear);
                    } else {
                        this.addCommand(SensorApp.cmdSetName);
                    }
                }
            } else {
                if (v1) {
                    this.removeCommand(SensorApp.cmdStart);
                    this.addCommand(SensorApp.cmdStop);
                } else {
                    this.removeCommand(SensorApp.cmdStop);
                    this.addCommand(SensorApp.cmdStart);
                }
            }

            // Mode 12 always adds the row command; mode 14 offers Copy only for entries without
            // FLAG_MOVABLE.
            if (mode == 12) {
                this.addCommand(SensorApp.cmdAddRow);
            } else {
                if (!v3) {
                    this.addCommand(SensorApp.cmdCopy);
                }
            }
        }
    }

    /**
     * Adds commands for a detail screen: Edit always, Start or Stop by active except for item
     * types 7 and 8, Duplicate for type 6, and extra sets for screen types 68 and 73; move
     * commands need more than two entries and a writable store, otherwise New is offered.
     */
    public void setupCommands(int type, boolean active, int itemType) {
        this.addCommand(SensorApp.cmdEdit);

        if ((itemType != 7)
                && (itemType != 8)) {
            if (active) {
                this.addCommand(SensorApp.cmdStop);
                this.removeCommand(SensorApp.cmdStart);
            } else {
                this.addCommand(SensorApp.cmdStart);
                this.removeCommand(SensorApp.cmdStop);
            }
        }

        if (itemType == 6) {
            this.addCommand(SensorApp.cmdDuplicate);
        }

        if (type == 68) {
            this.addCommand(SensorApp.cmdPreview);
            this.addCommand(SensorApp.cmdOpen);

            if (this.getItems().size() > 2) {
                if (Settings.writable) {
                    this.addCommand(SensorApp.cmdMoveUp);
                    this.addCommand(SensorApp.cmdMoveDown);
                }
            } else {
                this.addCommand(SensorApp.cmdNew);
            }

            if (Settings.extendedCommands) {
                if (active) {
                    this.removeCommand(SensorApp.cmdShowAll);
                } else {
                    this.addCommand(SensorApp.cmdShowAll);
                }
            }
        } else if (type == 73) {
            this.addCommand(SensorApp.cmdMarkDefault);

            if (Settings.extendedCommands) {
                if (active) {
                    this.removeCommand(SensorApp.cmdUnlock);
                } else {
                    this.addCommand(SensorApp.cmdUnlock);
                }
            }
        }
    }

    /**
     * For an attached list, installs browsing commands and either Import alone, when
     * ItemWriter.count() is 0 or less, or Rename, Remove and Paste; start, stop and send then
     * depend on field 4 of the selected type 3 entry, taken from the parent for listType 3. A
     * detached list only gains Remove when the count is positive.
     */
    public void updateCommands() {
        String entryName;

        if (!this.isDetached()) {
            this.addCommand(SensorApp.cmdBrowse);
            this.addCommand(SensorApp.cmdBack);
            this.removeCommand(SensorApp.cmdSaveFolio);
            this.removeCommand(SensorApp.cmdEdit);

            if (ItemWriter.count() <= 0) {
                this.removeCommand(SensorApp.cmdRename);
                this.removeCommand(SensorApp.cmdPaste);
                this.removeCommand(SensorApp.cmdRemoveItem);
                this.removeCommand(SensorApp.cmdSend);
                this.removeCommand(SensorApp.cmdStart);
                this.removeCommand(SensorApp.cmdStop);
                this.addCommand(SensorApp.cmdImport);
            } else {
                this.removeCommand(SensorApp.cmdImport);
                this.addCommand(SensorApp.cmdRename);
                this.addCommand(SensorApp.cmdRemoveItem);
                this.addCommand(SensorApp.cmdPaste);

                try {
                    ListEntry selectedItem;

                    if (this.getListType() == 3) {
                        ItemListCanvas parent = (ItemListCanvas) this.getParentDisplayable();

                        selectedItem = parent.getSelectedItem();
                    } else {
                        selectedItem = this.getSelectedItem();
                        // Calling this on a list that is not listType 3 switches it to listType 2.
                        this.setListType(2);
                    }

                    entryName = null;

                    ListItem entry = selectedItem.getItem();

                    if (entry.type == 3) {
                        entryName = ItemWriter.getField(entry, 4);
                    }

                    // A missing field or one equal to BluetoothKeys.DEFAULT_VALUE removes Start
                    // and Stop; with extended commands a date value shows Stop and any other value
                    // shows Send and Start.
                    if ((entryName == null)
                            || (entryName.equals(BluetoothKeys.DEFAULT_VALUE))) {
                        this.removeCommand(SensorApp.cmdStart);
                        this.removeCommand(SensorApp.cmdStop);

                        if (Settings.extendedCommands) {
                            this.removeCommand(SensorApp.cmdSend);
                        }
                    } else {
                        if (Settings.extendedCommands) {
                            if (XmlDateUtil.isDate(entryName)) {
                                this.addCommand(SensorApp.cmdStop);
                                this.removeCommand(SensorApp.cmdStart);
                                this.removeCommand(SensorApp.cmdSend);
                            } else {
                                this.addCommand(SensorApp.cmdSend);
                                this.addCommand(SensorApp.cmdStart);
                                this.removeCommand(SensorApp.cmdStop);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    this.removeCommand(SensorApp.cmdStart);
                    this.removeCommand(SensorApp.cmdStop);

                    if (Settings.extendedCommands) {
                        this.removeCommand(SensorApp.cmdSend);
                    }
                }
            }
        } else if (ItemWriter.count() > 0) {
            this.addCommand(SensorApp.cmdRemoveItem);
        }
    }

    /**
     * Adds commands for a folder view: item type 1 gets copy, open and new plus Show at the root
     * or Hide elsewhere; other types get Back and, only while the parent list is attached, content
     * commands when contentVisible is set, or Detach and start, stop and send by active for type
     * 11 with extended commands. In those branches the parent displayable must be an
     * ItemListCanvas.
     */
    public void setupFolderCommands(boolean active, boolean contentVisible,
                                    boolean isRoot, int type, int itemType) {
        if (itemType == 1) {
            this.addCommand(SensorApp.cmdCopyFrom);
            this.addCommand(SensorApp.cmdOpen);
            this.addCommand(SensorApp.cmdNew);

            if (isRoot) {
                this.addCommand(SensorApp.cmdShow);
            } else {
                this.addCommand(SensorApp.cmdHide);
            }
        } else {
            this.addCommand(SensorApp.cmdBack);

            if (contentVisible) {
                ItemListCanvas parent = (ItemListCanvas) this.getParentDisplayable();

                if (!parent.isDetached()) {
                    this.addCommand(SensorApp.cmdDetach);
                    this.addCommand(SensorApp.cmdRename);
                    this.addCommand(SensorApp.cmdShow);
                    this.addCommand(SensorApp.cmdOpen);

                    if (this.getItems().size() > 2) {
                        this.addCommand(SensorApp.cmdMoveUp);
                        this.addCommand(SensorApp.cmdMoveDown);
                    } else {
                        this.addCommand(SensorApp.cmdNew);
                    }
                }
            } else if (type == 11) {
                ItemListCanvas parent = (ItemListCanvas) this.getParentDisplayable();

                if ((!parent.isDetached())
                        && (Settings.extendedCommands)) {
                    this.addCommand(SensorApp.cmdDetach);

                    if (active) {
                        this.addCommand(SensorApp.cmdStop);
                        this.removeCommand(SensorApp.cmdStart);
                        this.removeCommand(SensorApp.cmdSend);
                    } else {
                        this.addCommand(SensorApp.cmdSend);
                        this.addCommand(SensorApp.cmdStart);
                        this.removeCommand(SensorApp.cmdStop);
                    }
                }
            }
        }
    }
}
