/*
 * Draws a list of MenuItem entries on a MIDP canvas, lets the user move through them and edit
 * their text or picture, and decides which commands its screen shows. In view type 2 the items are
 * split into pages by their level field: filterItems builds pageItems for currentPage, the last
 * page shows label rows of fixed height, and the left and right keys turn pages. View type 4 is a
 * small editor canvas whose two or three fields are written back into editItem of the parent
 * canvas. Key presses and commands become numbered actions for handleAction, which changes
 * selected, scrollOffset or scrollY, refreshes current and repaints; paint then records focusIndex
 * and hasMoreBelow, which the next moveDown reads. Edits that would push the summed count of all
 * items past 59000 are refused, and marginLeft, marginRight, textWidth and padding are static, so
 * every instance shares them.
 */
package com.nokia.mid.appl.sensor.customui;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.bluetooth.BluetoothDataTransfer;
import com.nokia.mid.appl.sensor.util.AlertScreen;
import com.nokia.mid.appl.sensor.util.FileBrowser;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.util.JpegDecoder;
import com.nokia.mid.appl.sensor.util.SensorUtils;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;
import com.nokia.mid.appl.sensor.xml.DiaryXmlHandler;
import com.nokia.mid.appl.sensor.xml.FolioCodec;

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
import javax.microedition.lcdui.TextField;

/**
 * Canvas that lists diary items, either page by page (view type 2)
 * or as a simple item editor.
 */
public final class ItemListCanvas 
        extends Canvas 
        implements ItemHost, CommandListener {
    
    /** View type of the item editor canvas */
    final static int VIEW_ITEM_EDITOR   = 4;

    /**
     * Screen manager that becomes the command listener of most screens this canvas opens, and that
     * is asked to save the folio, dismiss the editor or create screens.
     */
    public SensorScreens owner;
    /** The screen type this canvas belongs to */
    private int mode;
    
    public int tag;

    /** Used to store parent form, if any */
    private Displayable parent;
    
    /** Frame image drawn at the side edges in the tabbed view */
    private Image background;

    /** The items this canvas displays */
    private Vector items;
    
    /** The screen width */
    private int width; 
    /**
     * Half the screen width, the x anchor of every centered string and image.
     */
    private int centerX;
    
    /** The screen height */
    private int height; 

    /** The view type of this canvas */
    private int viewType;

    /** Indicates that the item list must be drawn */
    private boolean needsRepaint;
    
    /** Indicates if there are more items left below the visible area */
    private boolean hasMoreBelow;

    /** Indicates if these canvas items has modifications */
    public boolean dirty;
    
    /**
     * Item at index selected of the active list, which is pageItems in view type 2 and items
     * otherwise; updateCurrent resets it after each action, and it keeps its old value when
     * selected lies past the end of the list.
     */
    public MenuItem current;
    /**
     * Set only on an editor canvas: the item of the parent canvas whose options and count
     * commitItemEdit and removeExtraItem rewrite.
     */
    public MenuItem editItem;
    
    /** The TextBox used to edit item labels */
    private TextBox textBox;
    
    /** Index of the selected item */
    public int selected;
    
    /** The item scrolling pixel offset */
    private int scrollY;
    
    /** Index of the first visible item */
    private int scrollOffset;
    
    /** Index of the last item drawn */
    private int focusIndex;

    /** Index of the last item */
    public int lastIndex;
    
    /** The row height of image header and label items */ 
    private int rowHeight;
    /** The number of label rows that fit below the header */
    private int visibleRows;
    /** The page header height */
    private int headerHeight;
    /** Padding of sprite images */
    public static int padding;
    /** Value to store if this MLT is in edit mode, i.e. item is focused/selected */
    public boolean editing;
    
    /** The items to display on current page */
    private Vector pageItems;
    
    /**
     * Highest level filterItems has seen; pages run from 1 to pageCount and the last one shows
     * label rows. filterItems only ever raises it, never lowers it.
     */
    public int pageCount;
    /** The current visible page number */
    private int currentPage;
    /**
     * Used to store the base url for this canvas. 
     * All attached images are relative to this URL.
     */
    public String baseUrl;
    
    /** The margins of the drawing area */
    static int marginLeft;
    /**
     * Right edge of the drawing area; as width minus marginLeft, it makes both margins equal.
     */
    static int marginRight;
    /**
     * Width between the margins; like the margins it is static, so the canvas constructed last
     * sets it for all instances.
     */
    static int textWidth;
    
    /** Busy flag, cleared by clearChanged() */
    boolean busy = false;

    /** Indicates that editing is unlocked */
    private boolean unlocked;
	/** Indicates that this menu works in trial mode */
	private boolean trialMode;
	
    /**
     * The type argument becomes the screen type returned by getType and the mode argument becomes
     * viewType, so each name lands in the field of the other. In view type 2 the page to open is
     * read from SensorScreens.pendingIndex.
     */
    public ItemListCanvas(String title, SensorScreens owner, int type, 
            Displayable parent, Vector items, int mode, String baseUrl, boolean unlocked) {
        
        // A null title is replaced by a fixed placeholder title.
        setTitle(title != null ? title : "XXX");
        
        this.owner = owner;
        
        this.mode = type;
        
        this.parent = parent;
        this.items = items;
       
        viewType = mode;
       
        this.baseUrl = baseUrl;
       
        this.unlocked = unlocked;
        editing = false;
        
        // trialMode is true only when the canvas is locked and its view type is not 3; an unlocked
        // canvas, or a locked one of view type 3, gets false. viewType is already set by this
        // point, so getViewType reads the new value.
        trialMode = !this.unlocked && getViewType() == 3 ? false : !this.unlocked ? true : false;
        width = getWidth();
        centerX = width >> 1;
        height = getHeight();
        // marginLeft is the upper 16 bits of the packed size from SensorUtils.packSize, the half
        // that other callers read as a width; a packed value of 0x00140050 gives 0x14, that is 20.
        marginLeft = SensorUtils.packSize(-1, 33) & 0xFFFF0000;
        marginLeft >>= 16;
        // With width 240 and marginLeft 20, marginRight is 220 and textWidth is 200.
        marginRight = width - marginLeft;
        textWidth = marginRight - marginLeft;
        scrollY = 0;
        // A null list is replaced by an empty one, so every later size and elementAt call on items
        // has a list to work on.
        if (this.items == null) {
            this.items = new Vector();
        } 
        selected = 0;
        if (this.items.size() > 0) current = (MenuItem) this.items.elementAt(selected);
        // filterItems must run before current is read, because it computes pageCount and builds
        // pageItems for the page taken from pendingIndex; elementAt(0) needs that page to hold at
        // least one item.
        if (viewType == 2) {
            currentPage = SensorScreens.pendingIndex;
            pageItems = filterItems(this.items);
            current = (MenuItem) pageItems.elementAt(selected);
            // Edit mode starts at once when baseUrl equals the path of folder 4 and the canvas is
            // unlocked.
            if (isBaseUrlDefault() && this.unlocked) setEditing(true);
            // On the last page, rows are sized by the caption font. headerHeight is 0 unless a
            // paint has already run, so visibleRows then counts rows over the whole height: with
            // height 300, font height 16 and padding 2, rowHeight is 20 and visibleRows is 15.
            if (currentPage == pageCount) {
                rowHeight = SensorSettings.captionFont.getHeight() + (padding << 1);
                //the number of visible rows
                visibleRows = (height - headerHeight) / rowHeight;
            }
            // The frame image is loaded once the page is known; paint in view type 2 reads
            // background and needs it to be set.
            loadPageImage();
        } else if (viewType != 3 || !this.unlocked) {
            pageItems = null;
        }
        // lastIndex bounds the scroll offset in focusItem; it is taken from items, not from
        // pageItems.
        lastIndex = this.items.size() - 1;
        scrollOffset = 0;
        dirty = false;
        // needsRepaint makes the first paint draw the item list.
        needsRepaint = true;
    }

    public final Vector getItems() {
        return items;
    }

    /**
     * In view type 2 it walks src once: it gives every item whose level is 100000 the highest
     * level seen so far, raises pageCount for any higher level, and returns a new vector with the
     * items of currentPage other than type 33. Levels are rewritten on the items themselves, so
     * the result depends on list order: levels 1, 2, 100000, 1 on page 1 turn the third item into
     * level 2, set pageCount to 2 and return items 0 and 3. Other view types get src itself back.
     */
    private Vector filterItems(Vector src) {
        Vector list = new Vector();
        if (viewType == 2) {
            int size = src.size();
            for (int i = 0; i < size; ++i) {
                MenuItem item = (MenuItem) src.elementAt(i);
                if (item.level == 100000) {
                    item.level = pageCount;
                } else if (item.level > pageCount) {
                    pageCount = item.level;
                }
                if (item.level == currentPage && item.type != 33) {
                    list.addElement(item);
                }
            }
            src = list;
        }
        return src;
    }

    /**
     * Actions: 0 only refreshes, 1 and 2 move down and up, 3 and 4 change page in view type 2
     * only, 5 selects or edits, 7 saves the text box, 8 imports a file, 9 commits the item editor,
     * 10 drops the image field, 12 and 13 open an image field, 14 lists stored images, 15 takes a
     * camera snapshot.
     */
    public final void handleAction(int action, Displayable displayable) {
        // done stays true unless saving the text box or importing a file fails; it decides whether
        // the canvas repaints at the end.
        boolean done = true;
        // Movement works on the current page in view type 2 and on all items otherwise.
        Vector currentItems = viewType == 2 ? pageItems : items;
        if (action == 1) {
            moveDown(currentItems);
        } else if (action == 2) {
            moveUp(currentItems);
        } else if (action == 4 && viewType == 2) {
            increaseViewPage();
        } else if (action == 3 && viewType == 2) {
            decreaseViewPage();
        } else if (action == 5) {
            // In view type 3 the selection is forced to the second field. The nested refresh runs
            // updateCurrent, so current is that field before its editor opens, and edit mode ends
            // afterwards.
            if (viewType == 3) {
                selected = 1;
                handleAction(0, null);
                performItemAction(current, displayable, action);
                setEditing(false);
            } else {
                // In other views the first select enters edit mode, and a select while editing
                // opens the editor for current.
                if (editing) {
                    performItemAction(current, displayable, action);
                } else {
                    setEditing(true);
                }
            }
        } else if (action == 7) {
            done = saveText();
        } else if (action == 15) {
            // Action 15 needs the displayable to be the camera preview; the player is closed in
            // the finally block whether or not saving the snapshot works.
            VideoPreviewCanvas player = (VideoPreviewCanvas) displayable;
            try {
                Image snapshot = player.takeSnapshot();
                saveImage(player.getReturnScreen(), snapshot, null, player.displayMode, player.timeLimit);
                // Screen type 24 hands all items to owner.saveFolio, resets the selection, shows
                // message 56 over the preview's return screen and switches the screen type to 11;
                // any other type just returns to that screen.
                if (getType() == 24) {
                    SensorScreens.returnCommand = null;
                    owner.saveFolio(this, getItems(), false);
                    selected = 0;
                    SensorScreens.screens.showMessageOn(56, player.getReturnScreen());
                    setMode(11);
                } else {
                    AlertScreen.showDisplayable(player.getReturnScreen());
                }
            } catch (Exception ex) {
                // Any exception while taking or saving the snapshot shows warning 40 over the
                // return screen.
                ex.printStackTrace();
                SensorScreens.screens.showWarning(Messages.get(40), player.getReturnScreen());
            } finally {
                player.closePlayer();
            }
        } else if (action == 8) {
            done = importFile(displayable);
        } else if (action == 9) {
            commitItemEdit(displayable);
        } else if (action == 10) {
            removeExtraItem();
        } else if (action == 12 || action == 13) {
            openItemForm(displayable, action);
        } else if (action == 14) {
            loadFiles();
        }
        // Runs after every action, so current follows selected whichever branch changed it.
        updateCurrent();
        if (viewType == 2) {
            MenuItem cItem = current;
        }
        // done is false only when saveText rejects the text or importFile gets or reads no file.
        // In that case no repaint happens, so the screen just shown stays visible.
        if (done) {
            needsRepaint = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Shorthand for the four-argument form with no message parameters and no alert type.
     */
    public final synchronized Alert createAlert(boolean showAlert, int msgStringId) {
        return createAlert(showAlert, msgStringId, null, null);
    }
    
    /**
     * Records this canvas as the last screen. Then it either builds a modal alert that stays until
     * dismissed, carrying the formatted message, a gauge indicator and the exit command handled by
     * Sensor.controller, or lets SensorScreens format and show message msgStringId and returns the
     * Alert that comes back.
     */
    public final synchronized Alert createAlert(boolean showAlert, int msgStringId, String[] params, AlertType type) {
        AlertScreen.setLastScreen(this);
        if (showAlert) {
            Alert alert = new Alert("\n");
            alert.setString(Messages.format(msgStringId, params));
            alert.setTimeout(Alert.FOREVER);
            alert.setCommandListener(Sensor.controller);
            alert.addCommand(SensorScreens.exitCommand);
            alert.setIndicator(SensorUtils.createGauge());
            SensorScreens.screens.showAlert(alert, type);
            return alert;
        } 
        return SensorScreens.screens.showFormattedMessage(msgStringId, params);
        }
	
	/**
	 * Clears busy; this method and isChanged both synchronize on this canvas, so the flag is read
	 * and written under the same lock.
	 */
	public final synchronized void clearChanged() {
        busy = false;
	}
	
	  /**
	   * Paints in a fixed order: a white background where SensorSettings.isJ2me is set, the page
	   * header in view type 2, then the items from scrollOffset down while needsRepaint is set,
	   * then the hasMoreBelow flag that moveDown reads, and last the side frames of view type 2,
	   * drawn over the items.
	   */
	  public final void paint(Graphics g) {
	        // Edit mode drops pixel scrolling and scrolls by whole items through scrollOffset
	        // instead.
	        if (editing) scrollY = 0;
	        if (SensorSettings.isJ2me) {
	            g.setColor(16777215);
	            g.fillRect(0, 0, width, height);
	        }
	        Vector vector;
	        if (viewType == 2) {
	            vector = pageItems;
	            g.setFont(SensorSettings.plainFont);
	            g.setColor(SensorSettings.largeGap);
	            // Half the width of the page indicator places each arrow 10 pixels beyond its end:
	            // with centerX 120 and a text 60 wide, the next arrow is centered at x 160 and the
	            // previous one at x 80.
	            String str = Messages.format(208, new String[]{String.valueOf(currentPage), 
	                        String.valueOf(pageCount)});
	            int stringWidth = SensorSettings.plainFont.stringWidth(str);
	            stringWidth >>= 1;
	            int rightPos = (centerX + stringWidth) + 10;
	            int indexY = SensorSettings.plainFont.getHeight() / 2;
	            // arrows to the next and to the previous page
	            if (currentPage < pageCount) {
	                // The next arrow is drawn only before the last page, and the previous arrow
	                // only after page 1.
	                g.drawImage(SensorScreens.images[26], rightPos, indexY, Graphics.HCENTER | Graphics.VCENTER);
	            }
	            int leftPos = (centerX - stringWidth) - 10;
	            if (currentPage > 1) {
	                g.drawImage(SensorScreens.images[25], leftPos, indexY, Graphics.HCENTER | Graphics.VCENTER);
	            }
	            g.drawString(Messages.format(208, new String[]{String.valueOf(currentPage), 
	                        String.valueOf(pageCount)}), centerX, 0, Graphics.TOP | Graphics.HCENTER);
	            // headerHeight is recomputed on every paint from the plain font and grows on the
	            // last page; the constructor and increaseViewPage read whatever value the last
	            // paint left.
	            headerHeight = SensorSettings.plainFont.getHeight();
	            // The first clip limits the separator image to a strip under the page indicator;
	            // the second limits all items to the area between the margins below the header,
	            // one pixel wider on each side.
	            g.setClip(marginLeft, headerHeight, textWidth, headerHeight + 5);
	            g.drawImage(SensorScreens.images[18], centerX, headerHeight + padding, Graphics.TOP | Graphics.HCENTER);
	            int clipTop = headerHeight + (padding << 1);
	            g.setClip(marginLeft - 1, clipTop, textWidth + 2, height - clipTop);
	            // The last page adds heading 103 and a position line: with three label rows and
	            // selected 1 the line reads 2/3 followed by a space, and a page holding one item
	            // that is not a label shows 0. headerHeight grows by the paddings, the heading
	            // height and 10 pixels for the position line.
	            if (currentPage == pageCount) {
	                headerHeight += (padding << 1);
	                g.setFont(SensorSettings.headingFont);
	                g.drawString(Messages.get(103), centerX, headerHeight, Graphics.TOP | Graphics.HCENTER);
	                headerHeight += (SensorSettings.headingFont.getHeight() + (padding << 1));
	                int size = vector.size();
	                String str2 = null;
	                if (size != 1 || ((MenuItem) vector.elementAt(0)).type == 3) {
	                    str2 = new StringBuffer().append(selected + 1).append("/").append(size).append(" ").toString();
	                } else {
	                    str2 = String.valueOf(0);
	                }
	                String paramStr2 = Messages.format(102, new String[]{str2});
	                g.setFont(SensorSettings.smallFont);
	                g.drawString(paramStr2, centerX, headerHeight, Graphics.TOP | Graphics.HCENTER);
	                headerHeight += 10;
	            }
	        } else {
	        	vector = items;
	        }
	        if (needsRepaint) {
	            // The loop starts at the first visible item. Each pass adds the height j returned
	            // for the previous item to yPos, and the loop stops at the end of the list or when
	            // the next top, shifted by scrollY, reaches the bottom. On the last page count
	            // keeps a whole rowHeight free, so a label row starts only if it fits. focusIndex
	            // ends as the last index drawn.
	            int i = scrollOffset;
	            int j = 0;
	            int count = 0;
	            if (viewType == 2 && currentPage == pageCount) {
	                count = rowHeight;
	            }
	            int yPos = headerHeight + 10;
	            for (int size = vector.size(); i < size && (yPos + scrollY) < height - count; yPos += j, i++) {
	                MenuItem item = (MenuItem) vector.elementAt(i);
	                focusIndex = i;
	                g.setColor(SensorSettings.largeGap);
	                // items of other types keep the height of the previous item
	                if (item.type == 21) {
	                    j = drawTextBlock(g, item, i, yPos, j);
	                } else if (item.type == 32) {
	                    j = drawSectionTitle(g, item, yPos, j);
	                } else if (item.type == 2 || item.type == 1) {
	                    j = drawImageItem(g, item, j);
	                } else if (item.type == 3) {
	                    j = drawLabelItem(g, item, i, yPos, j);
	                } else if (item.type == 20 || item.type == 31) {
	                    // Text fields of type 20 and 31 start their height from 0 and use the bold
	                    // font when multiline is set. They are laid out inside the margins in view
	                    // type 2 and across the full width otherwise.
	                    j = 0;
	                    Font font = item.multiline ? SensorSettings.boldFont : SensorSettings.plainFont;
	                    g.setFont(font);
	                    int lineHeight = font.getHeight();
	                    int wrapWidth;
	                    int leftMargin;
	                    int boxWidth;
	                    if (viewType == 2) {
	                        wrapWidth = textWidth - (padding << 2);
	                        leftMargin = marginLeft + 1;
	                        boxWidth = textWidth - 3;
	                    } else {
	                        wrapWidth = width - (padding << 2);
	                        leftMargin = padding;
	                        boxWidth = width - (padding << 1);
	                    }
	                    String[] content = SensorUtils.wrapText(item.text, wrapWidth, font);
	                    int lines = content.length;
	                    int top = yPos + scrollY;
	                    // The highlight box covers every wrapped line: three lines with font
	                    // height 14 and padding 2 make it 48 pixels high.
	                    int boxHeight = (lineHeight + padding) * lines;
	                    if (editing && i == selected) {
	                        // Where SensorSettings.isJ2me is set, the highlight is a filled
	                        // rectangle with a border; elsewhere it is the tiled pattern from
	                        // fillPattern.
	                        if (SensorSettings.isJ2me) {
	                            g.setColor(SensorSettings.charWidth);
	                            g.fillRect(leftMargin, top, boxWidth, boxHeight);
	                            g.setColor(SensorSettings.smallGap);
	                            g.drawRect(leftMargin, top, boxWidth, boxHeight);
	                        } else {
	                            fillPattern(g, leftMargin, top, boxWidth, boxHeight);
	                        }
	                        g.setColor(SensorSettings.lineSpacing);
	                    } else {
	                        g.setColor(SensorSettings.largeGap);
	                    }
	                    // Text starts two paddings in from the left edge, plus marginLeft in view
	                    // type 2.
	                    int posX = padding << 1;
	                    if (viewType == 2) {
	                        posX += marginLeft;
	                    }
	                    for (int index = 0; index < lines; index++) {
	                        // Numeric fields are centered. Otherwise
	                        // SensorSettings.bluetoothEnabled selects left alignment at posX, and
	                        // when it is false each line is right aligned posX from the right
	                        // edge.
	                        if (item.numeric) {
	                            g.drawString(content[index], centerX, top + j, Graphics.TOP | Graphics.HCENTER);
	                        } else if (SensorSettings.bluetoothEnabled) {
	                            g.drawString(content[index], posX, top + j, Graphics.TOP | Graphics.LEFT);
	                        } else {
	                            g.drawString(content[index], width - posX, top + j, Graphics.TOP | Graphics.RIGHT);
	                        }
	                        j += lineHeight + padding;
	                    }
	                    // After the field, the gap is one padding on the last page of view type 2
	                    // and in view type 3, and 20 pixels elsewhere.
	                    if ((viewType == 2 && currentPage == pageCount) || viewType == 3) {
	                        j += padding;
	                    } else {
	                        j += 20;
	                    }
	                } else if (item.type == 10 || item.type == 11) {
	                    j = drawPictureItem(g, item, i, yPos, j);
	                }
	            }
	            // hasMoreBelow tells moveDown whether to scroll. View type 3 tests whether the
	            // content ran past the bottom. When currentPage equals pageCount it tests that the
	            // selected row is at or below the last drawn row and that neither is the last
	            // item. In edit mode elsewhere it tests only that the selection is not the last
	            // item.
	            if (editing) {
	                if (viewType == 3) {
	                    hasMoreBelow = (yPos + scrollY > height) ? true : false;
	                } else if (viewType != VIEW_ITEM_EDITOR && currentPage == pageCount) {
	                    hasMoreBelow = (selected < vector.size() - 1 && focusIndex < vector.size() - 1) && selected >= focusIndex ? true : false;
	                } else if (viewType == VIEW_ITEM_EDITOR) {
	                    hasMoreBelow = selected < vector.size() - 1;
	                } else {
	                    hasMoreBelow = selected < vector.size() - 1 ? true : false;
	                }
	            } else if (viewType == 3) {
	                hasMoreBelow = (yPos + scrollY > height) ? true : false;
	            } else if (currentPage == pageCount) {
	                hasMoreBelow = (selected < vector.size() - 1 && focusIndex < vector.size() - 1) && selected >= focusIndex ? true : false;
	            } else {
	                // Outside edit mode in other views, it is set when items remain undrawn or
	                // when the last drawn one ran past the bottom.
	                hasMoreBelow = ((focusIndex < vector.size() - 1) || (yPos + scrollY) > height) ? true : false;
	            }
	            // The frame image is tiled down both side edges with the clip reset to the full
	            // screen, so it covers any item text that reaches the edges.
	            if (viewType == 2) {
	                g.setClip(0, 0, width, height);
	                int imgHeight = background.getHeight();
	                for (int y = 0; y < height; y += imgHeight) {
	                    g.drawImage(background, 0, y, Graphics.TOP | Graphics.LEFT);
	                    g.drawImage(background, width, y, Graphics.TOP | Graphics.RIGHT);
	                }
	            }
	        }
	    }
   
	  /**
	   * Draws a type 21 block centered: options element 1 wrapped in the bold font, then element 2
	   * in the plain font, then the image named by getText under baseUrl at its natural size,
	   * reloaded on each paint. The item needs at least three options. The returned height covers
	   * every line with its padding, the image height and a 20 pixel gap.
	   */
	  private int drawTextBlock(Graphics g, MenuItem item, int i, int yPos, int pad) {
	        int lines;
	        int xPos;
	        String[] content;
	        int lineHeight;
	        String[] headline;
	        int j = 0;
	        xPos = width >> 1;
	        lineHeight = SensorSettings.boldFont.getHeight();
	        int lineHeight2 = SensorSettings.plainFont.getHeight();
	        // Both parts wrap four paddings narrower than the text area.
	        int width2 = textWidth - (padding << 2);
	        headline = SensorUtils.wrapText((String) item.options.elementAt(1), width2, SensorSettings.boldFont);
	        content = SensorUtils.wrapText((String) item.options.elementAt(2), width2, SensorSettings.plainFont);
	        int lines2 = headline.length;
	        lines = content.length;
	        Image image = null;
	        String str = item.getText();
	        if (str != null) {
	            image = SensorUtils.loadScaledImage(baseUrl + str, -1, -1);
	        }
	        if (editing && i == selected) {
	            // The highlight spans headline, content and image: two bold lines of 16, three
	            // plain lines of 14 and padding 2 give 2 times 18 plus 3 times 16, that is 84
	            // pixels before the image.
	            int height2 = (lineHeight + padding) * lines2 + (lineHeight2 + padding) * lines;
	            if (image != null) {
	                height2 += image.getHeight();
	            }
	            if (SensorSettings.isJ2me) {
	                g.setColor(SensorSettings.charWidth);
	                g.fillRect(marginLeft + 1, yPos + scrollY, textWidth - 3, height2);
	                g.setColor(SensorSettings.smallGap);
	                g.drawRect(marginLeft + 1, yPos + scrollY, textWidth - 3, height2);
	            } else {
	            	fillPattern(g, marginLeft + 1, yPos + scrollY, textWidth - 3, height2);
	            }
	            g.setColor(SensorSettings.lineSpacing);
	        } else {
	            g.setColor(SensorSettings.largeGap);
	        }
	        g.setFont(SensorSettings.boldFont);
	        for (int k = 0; k < lines2; k++) {
	            g.drawString(headline[k], xPos, yPos + scrollY + j, Graphics.TOP | Graphics.HCENTER);
	            j += lineHeight + padding;
	        }
	        g.setFont(SensorSettings.plainFont);
	        for (int line = 0; line < lines; line++) {
	            g.drawString(content[line], xPos, yPos + scrollY + j, Graphics.TOP | Graphics.HCENTER);
	            j += lineHeight2 + padding;
	        }
	        if (image != null) {
	            g.drawImage(image, xPos, yPos + scrollY + j, Graphics.TOP | Graphics.HCENTER);
	            j += image.getHeight();
	        }
	        j += 20;
	        return j;
	    }

	    /**
	     * The title is placed at yPos shifted by scrollY. The returned height is the wrapped line
	     * count times line height plus padding.
	     */
	    private int drawSectionTitle(Graphics g, MenuItem item, int yPos, int pad) {
	        int lines;
	        int posX = width >> 1;
	        g.setFont(SensorSettings.plainFont);
	        int lineHeight = SensorSettings.plainFont.getHeight();
	        String[] content = null;
	        int j = 0;
	        // The title wraps to the full textWidth, without the padding the other text items
	        // subtract.
	        content = SensorUtils.wrapText(item.text, textWidth, SensorSettings.plainFont);
	        for (lines = 0; lines < content.length; lines++) {
	            g.drawString(content[lines], posX, yPos + scrollY + j, Graphics.TOP | Graphics.HCENTER);
	            j += lineHeight + padding;
	        }
	        return j;
	    }

	    /**
	     * Draws a type 1 or 2 header row at the top of the screen, independent of yPos. The image
	     * sits at the left for type 2 and at the right for type 1, with the text beside it. The
	     * height it stores in rowHeight is the same field the label rows use, and it returns that
	     * height plus 5. The clip set at the end leaves only the area below the row for later
	     * items.
	     */
	    private int drawImageItem(Graphics g, MenuItem item, int pad) {
	        int i;
	        // rowHeight fits two text lines and three paddings. It is raised to the low 16 bits of
	        // the packed size plus two paddings when that is larger; other callers read that half
	        // of a packed size as a height.
	        rowHeight = SensorSettings.plainFont.getHeight() + SensorSettings.boldFont.getHeight() + (padding * 3);
	        int iconSize = SensorUtils.packSize(3, 2);
	        int rowHeight2 = (iconSize & 65535) + (padding << 1);
	        if (rowHeight < rowHeight2) {
	            rowHeight = rowHeight2;
	        }
	        int centerY = rowHeight >> 1;
	        if (item.type == 2) {
	            i = padding;
	        } else {
	            // Type 1 starts the image itemWidth plus one padding to the left of the right
	            // edge.
	            i = (width - SensorSettings.itemWidth) - padding;
	        }
	        g.setColor(SensorSettings.largeGap);
	        g.setClip(0, 0, width, rowHeight + 10);
	        Image image = SensorUtils.loadScaledImage(baseUrl + item.getText(), SensorSettings.itemWidth, SensorSettings.itemHeight);
	        g.drawImage(image, i, centerY, Graphics.VCENTER | Graphics.LEFT);
	        int width2 = image.getWidth();
	        g.drawImage(SensorScreens.images[18], centerX, rowHeight + 5, Graphics.BOTTOM | Graphics.HCENTER);
	        int textX;
	        int availableWidth;
	        // For type 2 the text begins one padding right of the image and may run to the screen
	        // edge; for type 1 it ends one padding left of the image and may use all the space to
	        // its left.
	        if (item.type == 2) {
	            textX = i + width2 + padding;
	            availableWidth = width - textX;
	        } else {
	            textX = i - padding;
	            availableWidth = textX;
	        }
	        int width3 = availableWidth;
	        int pad4 = padding;
	        g.setFont(SensorSettings.boldFont);
	        Vector options = item.options;
	        if (options.size() > 1) {
	            String title;
	            int anchor;
	            if (item.type == 2) {
	                title = Messages.format(182, new String[]{(String) options.elementAt(1)});
	                anchor = Graphics.BOTTOM | Graphics.LEFT;
	            } else {
	                title = Messages.format(183, new String[]{(String) options.elementAt(3)});
	                anchor = Graphics.BOTTOM | Graphics.RIGHT;
	            }
	            // getFittingCharCount gives -1 when the title fits, and otherwise the number of
	            // characters that do; a shortened title is wrapped in message 248.
	            int chars = SensorUtils.getFittingCharCount(title, width3, SensorSettings.boldFont);
	            if (chars > -1) {
	                title = Messages.format(248, new String[]{title.substring(0, chars)});
	            }
	            g.drawString(title, textX, centerY - pad4, anchor);
	        }
	        g.setFont(SensorSettings.plainFont);
	        if (options.size() > 2) {
	            String author2 = (String) options.elementAt(2);
	            // Options element 2 passes through SensorUtils.reformatDate with style 0 and sits
	            // below the row's center line, with the title above it.
	            String author3 = SensorUtils.reformatDate(author2, 0);
	            if (item.type == 2) {
	                g.drawString(author3, textX, centerY + pad4, Graphics.TOP | Graphics.LEFT);
	            } else {
	                g.drawString(author3, textX, centerY + pad4, Graphics.TOP | Graphics.RIGHT);
	            }
	        }
	        // The clip below the row keeps later items from drawing over it.
	        int pad3 = rowHeight + 5;
	        g.setClip(0, pad3, width, height - pad3);
	        return pad3;
	    }

	    /**
	     * Draws a type 3 label row at yPos, without the scrollY shift the other items use. The
	     * selected row gets a bottom line, a right edge line and a fill even when its text is not
	     * drawn. Only rows before scrollOffset plus visibleRows get their caption and report
	     * rowHeight; later rows return the previous height pad unchanged.
	     */
	    private int drawLabelItem(Graphics g, MenuItem item, int i, int yPos, int pad) {
	        int pad2 = pad;
	        if (i == selected) {
	            g.setColor(SensorSettings.smallGap);
	            g.drawLine(marginLeft + (padding * 3), yPos + rowHeight, marginRight - (padding << 1), yPos + rowHeight);
	            // Both x values are equal, since marginRight is width minus marginLeft, so this
	            // draws a vertical line at the right end of the row.
	            g.drawLine((width - marginLeft) - (padding << 1), yPos + 1, marginRight - (padding << 1), yPos + rowHeight);
	            if (SensorSettings.isJ2me) {
	                g.setColor(SensorSettings.charWidth);
	                g.fillRect(marginLeft + (padding << 1), yPos, textWidth - (padding << 2), rowHeight);
	            } else {
	            	fillPattern(g, marginLeft + (padding << 1), yPos, textWidth - (padding << 2), rowHeight);
	            }
	            g.setColor(SensorSettings.lineSpacing);
	        } else {
	            g.setColor(SensorSettings.largeGap);
	        }
	        Vector options = item.options;
	        // The caption is options element 7 reformatted with style 1, followed by a space and
	        // element 0.
	        String caption = new StringBuffer().append(SensorUtils.reformatDate((String) options.elementAt(7), 
	                1)).append(" ").append((String) options.elementAt(0)).toString();
	        if (i < scrollOffset + visibleRows) {
	            String bold = (String) options.elementAt(8);
	            // Element 8 equal to the string 1 selects the caption font; any other value
	            // selects the small bold font.
	            Font font = bold.equals("1") ? SensorSettings.captionFont : SensorSettings.smallBoldFont;
	            g.setFont(font);
	            // The caption may use the width minus both margins and six paddings; a longer one
	            // is cut and wrapped in message 248.
	            int chars = SensorUtils.getFittingCharCount(caption, width - (padding * 6) - (marginLeft << 1), font);
	            if (chars > -1) {
	                caption = Messages.format(248, new String[]{caption.substring(0, chars)});
	            }
	            int iconWidth = marginLeft + (padding * 3);
	            if (SensorSettings.bluetoothEnabled) {
	                g.drawString(caption, iconWidth, yPos + 2, Graphics.TOP | Graphics.LEFT);
	            } else {
	                g.drawString(caption, width - iconWidth, yPos + 2, Graphics.TOP | Graphics.RIGHT);
	            }
	            pad2 = rowHeight;
	        }
	        return pad2;
	    }

	    /**
	     * Draws a type 10 or 11 picture centered at its natural size, reloaded from baseUrl on
	     * each paint, with the highlight starting 2 pixels above it. It returns the image height,
	     * plus a 10 pixel gap except in view type 3.
	     */
	    private int drawPictureItem(Graphics g, MenuItem item, int i, int yPos, int pad) {
	        Image image = SensorUtils.loadScaledImage(baseUrl + item.getText(), -1, -1);
	        if (editing && i == selected) {
	            if (SensorSettings.isJ2me) {
	                g.setColor(SensorSettings.smallGap);
	                g.drawRect(marginLeft + 1, yPos - 2 + scrollY, textWidth - 3, image.getHeight() + 2);
	            } else {
	            	fillPattern(g, marginLeft + 1, yPos - 2 + scrollY, textWidth - 3, image.getHeight() + 2);
	            }
	            g.setColor(SensorSettings.lineSpacing);
	        } else {
	            g.setColor(SensorSettings.largeGap);
	        }
	        g.drawImage(image, centerX, yPos + scrollY, Graphics.TOP | Graphics.HCENTER);
	        if (viewType == 3) {
	            return image.getHeight();
	        }
	        return image.getHeight() + 10;
	    }
	  
	    /**
	     * Redraws through the same path as every action, using action 0.
	     */
	    public final void refreshItems() {
            handleAction(0, null);
        }

	    /**
	     * When the canvas is shown again after another screen, it redraws its list at once.
	     */
	    protected final void showNotify() {
	        needsRepaint = true;
	        repaint();
	        serviceRepaints();
	    }
	    
	    protected final void hideNotify() {
	    }

	    /**
	     * Maps the navigation keys to list actions
	     */
	    public final void keyPressed(int keyCode) {
	        // UP and DOWN map to actions 2 and 1, and RIGHT and LEFT map to 4 and 3 only in view
	        // type 2; any other key becomes action 0, which just repaints.
	        int action = getGameAction(keyCode);
	        int a = 0;
	        if (action == UP) {
	            a = 2;
	        } else if (action == DOWN) {
	            a = 1;
	        } else if (action == RIGHT && viewType == 2) {
	            a = 4;
	        } else if (action == LEFT && viewType == 2) {
	            a = 3;
	        } 
	        handleAction(a, null);
	    }
	    
	    public final void keyReleased(int keyCode) {
	    	// do nothing
	    }
	    

	    /**
	     * Returns the index of the selected item
	     * 
	     * @return the selected index
	     */
	    public final int getSelectedIndex() {
	        return selected;
	    }
	    
	    /**
	     * Returns the current item, i.e. the selected
	     * 
	     * @return the selected item
	     */
	    public final ItemDataSource getCurrentItem() {
	        return current;
	    }
	    
	    /**
	     * Updates the item at selection index to match selection.
	     */
	    private void updateCurrent() {
	        // Does nothing when the active list is null or holds no element at selected, so
	        // current keeps its old item.
	        Vector list = viewType == 2 ? pageItems : items;
	        if (list == null || list.size() <= selected) {
	            return;
	        }
	        this.current = (MenuItem) list.elementAt(selected);
	    }
	    
	    /**
	     * Selects the item at the given index and adjusts the scroll offset.
	     * 
	     * @param index
	     *            the index to set
	     */
	    public final void focusItem(int index) {
	        // Sets the selection and derives scrollOffset. On the last page of view type 2, a
	        // selection equal to the last drawn row in a scrolled list, or one past the page end,
	        // steps back by one, and in each case the offset drops by one while it is above 0.
	        // Elsewhere the offset follows visibleRows and lastIndex: with lastIndex 20 and
	        // visibleRows 5, selected 3 gives 0, 10 gives 10 and 18 gives 16.
	        selected = index;
	        if (viewType == 2 && currentPage == pageCount) {
	            if (selected == focusIndex && scrollOffset != 0) {
	                scrollOffset--;
	                selected--;
	            } else if (selected == pageItems.size()) {
	                selected--;
	                if (scrollOffset != 0) scrollOffset--;
	            } else if (scrollOffset != 0) {
	                scrollOffset--;
	            }
	        } else if (selected < visibleRows) {
	            scrollOffset = 0;
	        } else if (selected >= visibleRows && selected <= lastIndex - visibleRows) {
	            scrollOffset = selected;
	        } else if (selected > lastIndex - visibleRows) {
	            scrollOffset = lastIndex - visibleRows + 1;
	        }
	        handleAction(0, null);
	    }
	    
	    /** Removes given item from this canvas */
	    public final void removeItem(ItemDataSource item) {
	        // removeElement drops the first element equal to item; in view type 2 the page list is
	        // rebuilt so the removal shows on the current page.
	        items.removeElement(item);
	        if (viewType == 2) pageItems = filterItems(items);
	        handleAction(0, null);
	    }
	    
	    public final void addItem(ItemDataSource item, int index) {
	        // An index outside the list, such as -1 from indexOf on an item not in items, appends
	        // at the end; otherwise the item goes in before the element at index.
	        if (index >= 0 && index < items.size()) items.insertElementAt(item, index);
	        else items.addElement(item);
	        if (viewType == 2) pageItems = filterItems(items);
	        handleAction(0, null);
	    }

	    /**
	     * Reports whether any label item (type 3) in items has the same field 7, as read by
	     * DiaryXmlHandler.getField, as the given item; the field of the stored item must not be
	     * null.
	     */
	    public final boolean containsItem(MenuItem item) {
	        int size = items.size();
	        for (int i = 0; i < size; i++) {
	            MenuItem ref = (MenuItem) items.elementAt(i);
	            if (ref.type == 3
	                    && DiaryXmlHandler.getField(ref, 7).equals(DiaryXmlHandler.getField(item, 7))) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    /**
	     * Enables / disables the edit mode
	     * 
	     * @param value
	     *            <code>true</code> to enable it, otherwise <code>false</code>
	     */
	    private void setEditing(boolean value) {
	        // Entering edit mode scrolls up to the selection if it lies above the first visible
	        // item, and moves the selection off a header image item (type 1 or 2) at index 0.
	        // Leaving edit mode in view type 2 returns to the top. Either way the canvas repaints
	        // through action 0.
	        editing = value;
	        if (editing) {
	            if (selected < scrollOffset) {
	                scrollOffset = selected;
	            }
	            if (selected == 0 && items.size() > 1) {
	                MenuItem item = (MenuItem) items.elementAt(0);
	                if (item.type == 2 || item.type == 1) 
	                    selected = 1;
	            }
	        } else if (viewType == 2) {
	            scrollOffset = 0;
	            selected = 0;
	        }
	        handleAction(0, null);
	    }
	    
	    /**
	     * Opens the editor for the given item: the camera or file browser,
	     * an item editor canvas or a text box.
	     */
	    private void performItemAction(MenuItem cItem, Displayable parent, int action) {
	    	// Dispatches by item type. A picture (type 10) is filled from a file browser for
	    	// action 12 and from the camera otherwise, a type 21 block opens an editor canvas
	    	// holding its fields, and any other item opens a text box.
	    	if (cItem.type == 10) {
                if (action == 12) {
                    SensorScreens.screens.showFormattedMessage(77, null);
                    // Message 77 is shown before the browser opens; the browser gets the owner as
                    // listener and a home command to come back without a choice.
                    FileBrowser fileBrowser = new FileBrowser(this, 0, "", 2);
                    fileBrowser.setCommandListener(owner);
                    fileBrowser.addCommand(SensorScreens.homeCommand);
                    AlertScreen.showDisplayable(fileBrowser);
                } else {
                    // parent must be an ItemListCanvas here. The preview size comes from the
                    // packed size for its view type and the type of its current item, with the
                    // width in the upper 16 bits and the height in the lower.
                    ItemListCanvas list = (ItemListCanvas) parent;
                    int option = list.current.type;
                    int size = SensorUtils.packSize(list.getViewType(), option);
                    int width = (size & 0xFFFF0000) >> 16;
                    int height = size & 0xFFFF;
                    try {
                        VideoPreviewCanvas video = new VideoPreviewCanvas(Messages.get(133), 
                                width, height, parent);
                        video.setCommandListener(owner);
                        AlertScreen.showDisplayable(video);
                    } catch (Exception e) {
                        // If the camera cannot start and the current field is not dirty, outside
                        // page 1, that field is removed again, focus returns to the first item,
                        // and the parent loses reset and moveDown and gets moveUp.
                        if (!current.dirty && currentPage != 1) {
                            parent.removeCommand(SensorScreens.resetCommand);
                            parent.removeCommand(SensorScreens.moveDownCommand);
                            parent.addCommand(SensorScreens.moveUpCommand);
                            items.removeElement(current);
                            focusItem(0);
                        }
                        // In screen state 24 the warning stays up for two seconds, blocking the
                        // calling thread; then the state returns to 11, edit mode is cleared and
                        // screen 24 is built again.
                        if (SensorScreens.getScreenState() == 24) {
                            SensorScreens.screens.showWarning(Messages.get(40), parent);
                            try {
                                Thread.sleep(2000);
                            } catch (Exception ex) {}
                            SensorScreens.setScreenState(11);
                            SensorScreens.editMode = false;
                            owner.createScreen(24, parent, false, 0);
                            return;
                        }
                        SensorScreens.screens.showWarning(Messages.get(40), parent);
                    }
                }
            } else if (cItem.type == 21) {
                // The editor gets the headline (options element 1) and the content (element 2, or
                // message 233 when absent) as text fields. It gets a picture field with the stored
                // file size only when the block names an image, and a missing file counts as size
                // 0.
                Vector fields = new Vector();
                fields.addElement(new MenuItem(20, -1, (String) cItem.options.elementAt(1), null, true, false, -1, 0));
                if (cItem.options.size() > 2 && cItem.options.elementAt(2) != null) {
                    fields.addElement(new MenuItem(20, -1, (String) cItem.options.elementAt(2), null, false, false, -1, 0));
                } else {
                    fields.addElement(new MenuItem(20, -1, Messages.get(233), null, false, false, -1, 0));
                }
                String image = cItem.getText();
                if (image != null) {
                    int fileSize = FileUtils.getFileSize(baseUrl + image);
                    if (fileSize == -1) {
                        fileSize = 0;
                    }
                    fields.addElement(new MenuItem(10, -1, image, null, fileSize));
                }
                // The editor canvas has this canvas as parent and VIEW_ITEM_EDITOR as view type.
                // With a picture field it offers reset and moveDown, otherwise moveUp unless this
                // canvas is on page 4; editItem links it back to the block being edited.
                ItemListCanvas list = new ItemListCanvas(Messages.get(146),
                        owner, -1, this, fields, VIEW_ITEM_EDITOR, baseUrl, true);
                list.addCommand(SensorScreens.detailCommand);
                list.addCommand(SensorScreens.abortCommand);
                list.addCommand(SensorScreens.dismissCommand);
                if (list.countItems() > 2) {
                    list.addCommand(SensorScreens.resetCommand);
                    list.addCommand(SensorScreens.moveDownCommand);
                } else if (currentPage != 4) {
                    list.addCommand(SensorScreens.moveUpCommand);
                }
                list.setCommandListener(owner);
                list.setEditing(true);
                list.editItem = this.current;
                AlertScreen.showDisplayable(list);
            } else {
                // parent must be an ItemListCanvas. The text box title is message 111 in view type
                // 3 and 110 otherwise. It is replaced by the first field's text when the parent
                // editor has its second field selected and an editItem set, off page 1, and on
                // page 1 by message 250 or 236 when selected is 0 or 1.
                ItemListCanvas oldForm = (ItemListCanvas) parent;
                String text = Messages.get(viewType == 3 ? 111 : 110);
                if (oldForm.selected == 1 && currentPage != 1 && oldForm.editItem != null) {
                    text = ((MenuItem) oldForm.items.elementAt(0)).text;
                } else if (currentPage == 1) {
                    if (selected == 0) {
                	text = Messages.get(250);
                    } else if (selected == 1) {
                	text = Messages.get(236);
                    }
                }
                int maxChars = 127;
                String caption = cItem.text;
                // Messages 233 and 247 are the default texts of a new block; they are cleared so
                // the user starts with an empty box.
                if (caption.equals(Messages.get(233)) || caption.equals(Messages.get(247))) {
                    caption = "";
                }
                // The limit is 20 characters when current is type 31 and 127 otherwise. The
                // initial text is cut to that limit, because a TextBox rejects contents longer
                // than its maximum size.
                if (current.type == 31) {
                    maxChars = 20;
                }
                if (caption.length() > maxChars) {
                    caption = caption.substring(0, maxChars);
                }
                textBox = new TextBox(text, caption, maxChars, TextField.ANY);
                textBox.addCommand(SensorScreens.infoCommand);
                textBox.addCommand(SensorScreens.dismissCommand);
                // The text box reports to this canvas: infoCommand saves through action 7, and any
                // other command, such as dismissCommand, falls to the last branch of commandAction
                // and returns here.
                textBox.setCommandListener(this);
                AlertScreen.setLastScreen(this);
                AlertScreen.showDisplayable(textBox);
            }
	    }
	    
	    public final void commandAction(Command c, Displayable parent) {
	        // This local dirty shadows the field; only the final branch sets it, so that this
	        // canvas is shown again and repainted.
	        boolean dirty = false;
	        // In screen state 11 a modified view type 3 canvas is closed by the owner. Otherwise
	        // control returns to the parent of parent, which must be an ItemHost, and that
	        // screen's commands are refreshed when it is a list canvas.
	        if (c == SensorScreens.backCommand) {
	            if (SensorScreens.getScreenState() == 11 && getViewType() == 3 && this.dirty) {
	                owner.dismissEditor(c, parent);
	            } else {
	                ItemHost form = (ItemHost) ((ItemHost) parent).getParentDisplay();
	                if (form instanceof ItemListCanvas) {
	                    ((ItemListCanvas) form).refreshCommands();
	                }
	                AlertScreen.showDisplayable((Displayable) form);
	            }
	        } else if (c == SensorScreens.homeCommand) {
	            // Coming back from the browser or camera, a current field that is not dirty,
	            // outside page 1, is dropped and the reset and moveDown commands go. moveUp is
	            // added only off the last page, and taken away again for an unlocked screen of
	            // type 11.
	            if (!current.dirty && (currentPage != 1)) {
	                removeCommand(SensorScreens.resetCommand);
	                removeCommand(SensorScreens.moveDownCommand);
	                if (currentPage != pageCount) {
		                addCommand(SensorScreens.moveUpCommand);
		                if (getType() == 11 && unlocked) {
		                	removeCommand(SensorScreens.moveUpCommand);
		                }
	                }
                    items.removeElement(current);
                    focusItem(0);
	            }
	            // Screen type 24 is rebuilt, a file browser returns to its own parent, and any
	            // other parent is taken to be the camera preview, whose player is closed before
	            // its return screen shows.
	            if (getType() == 24) {
	                owner.createScreen(24, parent, true, 0);
	            } else if (parent instanceof FileBrowser) {
	                FileBrowser fileBrowser = (FileBrowser) parent;
	                AlertScreen.showDisplayable(fileBrowser.getParentDisplay());
	            } else {
	                VideoPreviewCanvas video = (VideoPreviewCanvas) parent;
	                video.closePlayer();
	                AlertScreen.showDisplayable(video.getReturnScreen());
	            }
	        } else if (c == SensorScreens.infoCommand) {
	            handleAction(7, null);
	        } else if (c == SensorScreens.abortCommand) {
	            handleAction(9, null);
	        } else if (c == SensorScreens.nextCommand) {
	            handleAction(8, parent);
	        } else if (c == SensorScreens.exportCommand) {
	            // Copies folder 4 into folder 10 only when the free space covers the growth of the
	            // target: a 500 KB source over a 200 KB target needs 300 KB free. Too little space
	            // or a failed copy shows message 120 and keeps the canvas locked.
	            if (SensorSettings.sensorAvailable) {
	                SensorScreens.screens.showMessage(77);
		        	String source = FileUtils.getFolderPath(4);
                    long size = FileUtils.getDirectorySize(source);
                    String target = FileUtils.getFolderPath(10);
                    long oldSize = FileUtils.getDirectorySize(target);
                    if (FileUtils.getAvailableSize() < (size - oldSize)) {
                        SensorScreens.screens.showMessageOn(120, parent);
                        return;
                    }
                    try {
                        FileUtils.copyDirectory(source, FileUtils.getFolderPath(10), true);
                    } catch (Exception e) {
                        SensorScreens.screens.showMessageOn(120, parent);
                        return;
                    }
                    // After a successful copy the canvas is unlocked, in edit mode and out of
                    // trial mode, and its commands are rebuilt for the page it shows.
                    this.unlocked = true;
                    editing = true;
                    trialMode = false;
                    if (getPageIndex() == pageCount) {
                	refreshCommands();
                    } else {
                        rebuildCommands(null);
                    }
                    setCommandListener(owner);
                    dirty = true;
	            } else {
	                SensorScreens.screens.showWarning(Messages.get(29), parent);
	            }
	        } else if (c == SensorScreens.editCommand) {
	            // The camera opens only while fewer than 25 files are counted; otherwise warning
	            // 116 is shown.
	            if (SensorUtils.countFiles() < 25) {
	                // The preview size is the same packed size the constructor reads marginLeft
	                // from, with the width in the upper 16 bits and the height in the lower.
	                int size = SensorUtils.packSize(-1, 33);
          	      	int width = (size & 0xFFFF0000) >> 16;
          	      	int height = size & 0xFFFF;
	                try {
	                    VideoPreviewCanvas video = new VideoPreviewCanvas(Messages.get(133), 
	                            width, height, parent);
	                    video.setCommandListener(owner);
	                    AlertScreen.showDisplayable(video);
	                } catch (Exception e) {
	                    if (!current.dirty && currentPage != 1) {
	        	        parent.removeCommand(SensorScreens.resetCommand);
	        	        parent.removeCommand(SensorScreens.moveDownCommand);
	        	        if (currentPage != 4) {
	        	            parent.addCommand(SensorScreens.moveUpCommand);
	        	        }
	                        items.removeElement(current);
	                        focusItem(0);
	                    }
	                    SensorScreens.screens.showWarning(Messages.get(40), parent);
	                }
	            } else {
	                SensorScreens.screens.showWarning(Messages.get(116), parent);
	            }
	        } else if (c == SensorScreens.detailCommand) {
	            // Without a sensor, a view type 3 canvas only shows message 29.
	            if (viewType == 3 && !SensorSettings.sensorAvailable) {
	                SensorScreens.screens.showTextAlert(Messages.get(29));
	            } else {
	                handleAction(5, parent);
	            }
	        } else if (c == SensorScreens.helpCommand) {
	            // Message 231 is shown before the snapshot is taken; parent must be the camera
	            // preview for action 15.
	            SensorScreens.screens.showMessage(231);
	            handleAction(15, parent);
	        } else if (c == SensorScreens.selectCommand) {
	            handleAction(5, parent);
	        } else if (c == SensorScreens.sendCommand) {
	            SensorScreens.screens.showFormattedMessage(77, null);
	            handleAction(14, null);
	        } else if (c == SensorScreens.searchCommand) {
	            if (SensorUtils.countFiles() < 25) {
	                SensorScreens.screens.showFormattedMessage(77, null);
	                FileBrowser fileBrowser = new FileBrowser(parent, 0, "", 2);
	                fileBrowser.setCommandListener(owner);
	                fileBrowser.addCommand(SensorScreens.homeCommand);
	                AlertScreen.showDisplayable(fileBrowser);
	            } else {
	                SensorScreens.screens.showWarning(Messages.get(116), parent);
	            }
	        } else if (c == SensorScreens.addItemCommand) {
	            // A new type 21 block on the current page gets no image, and messages 247 and 233
	            // as headline and content, the defaults the text box clears again. It goes in
	            // before current in items, or at the end when current is not found there.
	            Vector options = new Vector(3);
	            options.addElement(null);
	            options.addElement(Messages.get(247));
	            options.addElement(Messages.get(233));
	            
	            MenuItem header = new MenuItem(21, currentPage, null, options, 0);
	            header.modified = true;
	            addItem(header, items.indexOf(current));
	            this.dirty = true;
	        } else if (c == SensorScreens.clearItemsCommand) {
	            if (SensorUtils.countFiles() < 25) {
	                // Saves the current frame image under a new unique name in folder 7, again
	                // only while fewer than 25 files are counted.
	                String fileName = SensorUtils.generateUniqueFileName((Vector) null);
	                SensorUtils.saveImageToFile(background, null, background.getWidth(), 
	                        background.getHeight(), FileUtils.getFolderPath(7) + fileName);
	                SensorScreens.screens.showConfirmation(Messages.get(80), parent);
	            } else {
	                SensorScreens.screens.showWarning(Messages.get(116), parent);
	            }
	        } else {
	            dirty = true;
	        }
	        if (dirty) {
	            AlertScreen.showDisplayable(this);
            needsRepaint = true;
            repaint();
            serviceRepaints();
	        }
	    }
	    
	    public final Displayable getParentDisplay() {
	        return parent;
	    }

	    /**
	     * True when baseUrl equals the path of folder 4; baseUrl must not be null.
	     */
	    private boolean isBaseUrlDefault() {
	        if (baseUrl.equals(FileUtils.getFolderPath(4))) {
	            return true;
	        }
	        return false;
	    }
	    
	    public final int getViewType() {
	        return viewType;
	    }
	    
	    public final int getType() {
	        return mode;
	    }
	    
	    /**
	     * This canvas keeps no marked items: it reports -1 here and null from getMarkedIndexes.
	     */
	    public final int countMarked() {
	        return -1;
	    }

	    public final Vector getMarkedIndexes() {
	        return null;
	    }
	    
	    public final synchronized boolean isChanged() {
	        return busy;
	    }
	    
	    /**
	     * Scaled with the same two settings loadPageImage uses, so an image set here replaces the
	     * side frame.
	     */
	    public final void setBackground(Image image) {
	        background = SensorUtils.scaleImage(image, SensorSettings.iconMargin, SensorSettings.panelWidth);
	    }
	    
	    /**
	     * Tiles images[28] down the box. Each tile is clipped to the image height less 5 and drawn
	     * 5 pixels higher, so its top 5 rows never show, and the last tile is clipped to what
	     * remains: with hgt 50 and an image 25 high, tiles of 20, 20 and 10 pixels are drawn. The
	     * clip is reset to the full screen after each tile, which also drops any clip the caller
	     * had set.
	     */
	    private void fillPattern(Graphics g, int x, int y, int wdh, int hgt) {
	        int patternHeight = SensorScreens.images[28].getHeight() - 5;
	        int repetitions = (hgt / patternHeight);
	        for (int i = 0; i <= repetitions; i++) {
	            int cy = y + (patternHeight * i);
	            int h = i < repetitions ? patternHeight : y + hgt - cy;
	            g.setClip(x, cy - 1, wdh, h + 1);
	            g.drawImage(SensorScreens.images[28], x, cy - 5, Graphics.TOP | Graphics.LEFT);
	            g.setClip(0, 0, width, height);
	        }
	    }

	    /**
	     * For a MenuForm the image goes to a new uniquely named file in folder 7 and becomes a new
	     * entry at the end of the form; when the form was empty, the play and frame commands are
	     * added too. Otherwise it replaces the file of current under baseUrl, with .tmp appended
	     * once to its name. current then takes the new name and size and is marked modified and
	     * dirty, and so is this canvas.
	     */
	    private void saveImage(Displayable returnScreen, Image snapshot, int[] rgb, int w, int h) {
	        if (returnScreen instanceof MenuForm) {
	            MenuForm form = (MenuForm) returnScreen;
	            Vector items = form.getItems();
	            String fileName = SensorUtils.generateUniqueFileName(items);
	            String imagePath = new StringBuffer().append(FileUtils.getFolderPath(7)).append(fileName).toString();
	            int imageSize = (int) SensorUtils.saveImageToFile(snapshot, rgb, w, h, imagePath);
	            Vector options = ListCustomItem.buildItems("", "", "", imagePath);
	            if (items.size() == 0) {
	                form.addCommand(SensorScreens.playCommand);
	                form.addCommand(SensorScreens.frameCommand);
	            }
	            MenuItem item = new MenuItem(0, -1, -1, options, imageSize);
	            form.addItem(item, form.countItems());
	        } else {
	            String fileName = current.getText();
	            if (!fileName.endsWith(".tmp")) {
	                fileName = new StringBuffer().append(fileName).append(".tmp").toString();
	            }
	            String imagePath = new StringBuffer().append(baseUrl).append(fileName).toString();
	            int imageSize = (int) SensorUtils.saveImageToFile(snapshot, rgb, w, h, imagePath);
	            current.setLabel(fileName);
	            current.count = imageSize;
	            current.modified = true;
	            this.dirty = true;
	            current.dirty = true;
	        }
	    }

	    /**
	     * Valid only in view type 2, where pageItems is set.
	     */
	    public final int getPageItemCount() {
	        return pageItems.size();
	    }

	    /**
	     * Writes the text box back into current unless the estimated saved size of all items would
	     * pass 59000; in that case message 115 shows over the text box and false keeps it open.
	     */
	    private boolean saveText() {
	        boolean done = true;
	        String text = textBox.getString().trim();
	        // Empty text becomes a default: on page 1, message 235 or 236 for the first two rows,
	        // and elsewhere message 233. Other rows of page 1 keep the empty text.
	        if (text.length() == 0) {
                if (currentPage == 1) {
                    if (selected == 0) {
                        text = Messages.get(235);
                    } else if (selected == 1) {
                        text = Messages.get(236);
                    }
                } else {
                    text = Messages.get(233);
                }
            }
	        // estimated size of the item in the saved XML
	        int byteSize;
	        // byteSize estimates the item's saved size as the escaped text length plus a fixed
	        // overhead per item kind: in view type 2 off page 1, a text whose escaped form is 10
	        // characters long gives 25 plus 10, that is 35.
	        if (currentPage == 1) {
	            // On page 1 a type 31 item adds 33, 38, 512 and 168 to the escaped length; other
	            // page 1 items add 24.
	            if (current.type == 31) {
	            	int tagSize = 33;
	                if (text != null && text.length() > 0) {
	                    tagSize = 33 + SensorUtils.escapeXmlString(text).length();
	                }
	                tagSize += 38;
	                byteSize = tagSize + 512 + 168;
	            } else {
	                byteSize = 24;
	                if (text != null && text.length() > 0) {
	                    byteSize = 24 + SensorUtils.escapeXmlString(text).length();
	                }
	            }
	        } else {
                // Other pages add 28 in view type 4, 32 in view type 3 and 25 otherwise.
                byteSize = viewType == 4 ? 28 : viewType == 3 ? 32 : 25;
                if (text != null && text.length() > 0) {
                    byteSize += SensorUtils.escapeXmlString(text).length();
                }
            }
	        // The limit counts all items with current's old size swapped for the new one: a total
	        // of 58990, an old size of 30 and a new one of 45 give 59005, which is refused.
	        int size = sumSizes(getItems());
	        int newSize = size - current.count + byteSize;
	        if (newSize > 59000) {
	            done = false;
	        	SensorScreens.screens.showMessageOn(115, textBox);
	        } else {
	            this.dirty = true;
	            current.text = text;
	            current.modified = true;
	            current.count = byteSize;
	            AlertScreen.showDisplayable(this);
	        }
	        return done;
		}

	    /**
	     * Runs on the editor canvas. It packs the fields into an options vector in the order
	     * picture name or null, headline, content, matching the elements performItemAction read.
	     * The size is estimated as the picture's count and name length plus 31, the escaped
	     * headline plus 37, the escaped content plus 28, and 20 more. The parent canvas's total,
	     * with editItem's old size replaced, must stay within 59000, or message 115 is shown and
	     * nothing changes.
	     */
	    private void commitItemEdit(Displayable parent) {
	        Vector items = new Vector();
	        int byteSize = 0;
	        if (this.items.size() > 2 && this.items.elementAt(2) != null) {
	            String author2 = ((MenuItem) this.items.elementAt(2)).text;
	            items.addElement(author2);
	            byteSize += ((MenuItem) this.items.elementAt(2)).count + author2.length();
	            byteSize += 31;
	        } else {
	            items.addElement(null);
	        }
	        if (this.items.size() > 0 && this.items.elementAt(0) != null) {
	            String title = ((MenuItem) this.items.elementAt(0)).text;
	            items.addElement(title);
	            if (title != null && title.length() > 0) {
	                byteSize += SensorUtils.escapeXmlString(title).length();
	            }
	            byteSize += 37;
	        }
	        if (this.items.size() > 1 && this.items.elementAt(1) != null) {
	            String content = ((MenuItem) this.items.elementAt(1)).text;
	            items.addElement(content);
	            if (content != null && content.length() > 0) {
	                byteSize += SensorUtils.escapeXmlString(content).length();
	            }
	            byteSize += 28;
	        }
	        byteSize += 20;
	        ItemListCanvas list = (ItemListCanvas) getParentDisplay();
	        int size = ItemListCanvas.sumSizes(list.getItems());
	        int newSize = size - editItem.count + byteSize;
	        if (newSize > 59000) {
                SensorScreens.screens.showMessageOn(115, parent);
	        } else {
	            // On success the parent's item takes the new options and size, and the parent is
	            // marked dirty and shown again.
	            editItem.setOptions(items);
	            editItem.count = byteSize;
	            editItem.modified = true;
	            ((ItemListCanvas) this.parent).dirty = true;
	            AlertScreen.showDisplayable(((ItemListCanvas) this.parent));
	        }
	    }

	    /**
	     * Lists every file in folder 7, creating the folder when it is missing, and shows them in
	     * a MenuForm that gets the frame and play commands only when at least one file exists.
	     */
	    private void loadFiles() {
	        SensorSettings.counter = 0;
	        FileConnection dir = null;
	        Vector images = new Vector();
	        try {
	            String path = FileUtils.getFolderPath(7);
	            dir = (FileConnection) Connector.open(path);
	            if (!dir.exists()) {
	                dir.mkdir();
	            }
	            Enumeration files = dir.list("*", true);
	            dir.close();
	            // The filter is message 252 cut three characters before its last dot: a name
	            // abcdef.xyz, with the dot at index 6, gives abc. Names containing it are counted
	            // in SensorSettings.counter and put at the front in reverse listing order; the
	            // others keep their order at the end.
	            String filter = Messages.get(252);
	            int index = filter.lastIndexOf('.');
	            if (index > 3) {
	                filter = filter.substring(0, index - 3);
	            }
	            while (files.hasMoreElements()) {
	                String imageName = (String) files.nextElement();
	                Vector items = ListCustomItem.buildItems("", "", "", new StringBuffer().append(FileUtils.getFolderPath(7)).append(imageName).toString());
	                if (imageName.indexOf(filter) > -1) {
	                    SensorSettings.counter++;
	                    MenuItem item = new MenuItem(0, -1, -1, items, 0);
	                    images.insertElementAt(item, 0);
	                } else {
	                    MenuItem item = new MenuItem(0, -1, -1, items, 0);
	                    images.addElement(item);
	                }
	            }
	        } catch (Exception e) {
	            // An exception leaves the files read so far, and the form is still opened.
	            e.printStackTrace();
	        } finally {
	            // Closing again after the earlier close does no harm; any exception here is
	            // ignored.
	            try {
	                dir.close();
	            } catch (Exception ex) {
	            }
	        }
	        int topics = SensorUtils.packSize(0, 22);
	        MenuForm form = new MenuForm(this, 128, null, 28, 
	                2, images, topics, true);
	        form.addCommand(SensorScreens.cancelCommand);
	        if (images.size() > 0) {
	            form.addCommand(SensorScreens.frameCommand);
	            form.addCommand(SensorScreens.playCommand);
	        }
	        form.addCommand(SensorScreens.searchCommand);
	        form.addCommand(SensorScreens.editCommand);
	        form.setCommandListener(owner);
	        AlertScreen.showDisplayable(form);
	    }
	    
	    /**
	     * In the editor or in view type 3 with a third field, removes that picture field, moving
	     * the selection to the second field if it was on it. The editor then recomputes editItem's
	     * size as the escaped content plus 28, the escaped headline plus 33, and 20 more. The
	     * commands go back to reset and moveDown removed, with moveUp added off page 4.
	     */
	    private void removeExtraItem() {
	        if ((viewType == VIEW_ITEM_EDITOR || viewType == 3) && items.size() > 2) {
                if (selected == 2) {
                    selected = 1;
                    current = (MenuItem) items.elementAt(selected);
                }
                items.removeElementAt(2);
                if (viewType == VIEW_ITEM_EDITOR) {
                    int byteSize = 0;
                    if (items.size() > 1 && items.elementAt(1) != null) {
                        String content = ((MenuItem) items.elementAt(1)).text;
                        if (content != null && content.length() > 0) {
                            byteSize += SensorUtils.escapeXmlString(content).length();
                        }
                        byteSize += 28;
                    }
                    if (items.size() > 0 && items.elementAt(0) != null) {
                        String title = ((MenuItem) items.elementAt(0)).text;
                        if (title != null && title.length() > 0) {
                            byteSize += SensorUtils.escapeXmlString(title).length();
                        }
                        byteSize += 33;
                    }
                    byteSize += 20;
                    editItem.count = byteSize;
                }
                removeCommand(SensorScreens.resetCommand);
                removeCommand(SensorScreens.moveDownCommand);
                if (currentPage != 4) {
                    addCommand(SensorScreens.moveUpCommand);
                }
                this.dirty = true;
            }
	    }

	    /**
	     * In view type 2 it selects the picture element FolioCodec.findElement finds on the page
	     * and opens it; views other than 2, 3 and the editor do nothing. The editor and view type
	     * 3 add a picture field when only two fields exist, or reuse the third one, before opening
	     * the browser or camera for it.
	     */
	    private void openItemForm(Displayable parent, int action) {
	        if (viewType != VIEW_ITEM_EDITOR && viewType != 3) {
                if (viewType == 2) {
                    current = FolioCodec.findElement(pageItems, 10, 1);
                    int size = pageItems.size();
                    // The index of the element found becomes selected, so paint highlights it.
                    for (int i = 0; i < size; ++i) {
                        if (current == pageItems.elementAt(i)) {
                            selected = i;
                            break;
                        }
                    }
                    performItemAction(current, parent, action);
                    current.modified = true;
                }
                return;
            }
	        // The new picture field is appended, so it lands at index 2 only when exactly two
	        // fields exist.
	        if (items.size() < 3) {
                int type;
                String fileName;
                if (viewType == 3) {
                    Vector neededItems = null;
                    // The unique file name is checked against the items of a parent list canvas,
                    // against no list when the parent is another screen, and against this canvas's
                    // items when there is no parent.
                    if (this.parent != null) {
                        if (!(this.parent instanceof ItemListCanvas)) {
                            neededItems = null;
                        } else {
                            neededItems = ((ItemListCanvas) this.parent).items;
                        }
                    } else {
                        neededItems = this.items;
                    }
                    fileName = SensorUtils.generateUniqueFileName(neededItems);
                    type = 2;
                } else {
                    fileName = SensorUtils.generateUniqueFileName(((ItemListCanvas) this.parent).items);
                    type = -1;
                }
                MenuItem item = new MenuItem(10, type, fileName, null, 0);
                items.addElement(item);
                selected = 2;
                current = (MenuItem) items.elementAt(selected);
                performItemAction(item, parent, action);
                item.modified = true;
                addCommand(SensorScreens.resetCommand);
                addCommand(SensorScreens.moveDownCommand);
                removeCommand(SensorScreens.moveUpCommand);
            } else {
                selected = 2;
                current = (MenuItem) items.elementAt(selected);
                performItemAction(current, parent, action);
                current.modified = true;
                current.dirty = true;
            }
            this.dirty = true;
	    }
	    
	    /**
	     * On the last page of view type 2 the selection moves up one row, the offset follows it,
	     * and the commands are refreshed for the new row. In edit mode elsewhere a type 11 item
	     * above is skipped by moving two, and there is no move when that item is the first.
	     * Outside edit mode the list scrolls back 30 pixels while scrollY is below 0, and a header
	     * image at index 0 is skipped.
	     */
	    private void moveUp(Vector list) {
	        if (viewType == 2 && currentPage == pageCount) {
                if (selected > 0) {
                    selected--;
                }
                if (selected < scrollOffset) {
                    scrollOffset--;
                }
                updateCurrent();
                refreshCommands();
            } else if (editing && selected > 0) {
                MenuItem cItem = (MenuItem) list.elementAt(selected - 1);
                if (cItem.type != 11) {
                    selected--;
                } else if (selected > 1) {
                    selected -= 2;
                }
            }
	        if (editing && selected < scrollOffset) {
                scrollOffset--;
            }
			if (!editing && (scrollY < 0)) {
			    scrollY += 30;
			}
			if (selected == 0 && list.size() > 0) {
			    if (((MenuItem) list.elementAt(0)).type == 2
			    	|| ((MenuItem) list.elementAt(0)).type == 1) {
			        selected = 1;
			    }
			}
		}
		
	    /**
	     * The downward twin of moveUp; it skips a type 11 item by moving two when a further item
	     * exists. hasMoreBelow, left by the last paint, decides the scroll: item by item in the
	     * editor, while editing off the last page, and on the last page of view type 2; otherwise
	     * by 30 pixels, so scrollY goes 0, -30, -60 and the drawn items move up.
	     */
	    private void moveDown(Vector list) {
	        if (viewType == 2 && currentPage == pageCount) {
                if (selected < list.size() - 1) {
                    selected++;
                }
                if (selected > scrollOffset + visibleRows) {
                    scrollOffset++;
                }
                updateCurrent();
                refreshCommands();
            } else if (editing && selected < (list.size() - 1)) {
            	MenuItem cItem = null;
                cItem = (MenuItem) list.elementAt(selected + 1);
                if (cItem.type != 11) {
                    selected++;
                } else if (list.size() > selected + 2) {
                    selected += 2;
                }
            }
	        if (hasMoreBelow) {
	            if ((viewType == VIEW_ITEM_EDITOR) 
	                    || (editing && currentPage != pageCount)) {
	                scrollY = 0;
	                scrollOffset++;
	                return;
				}
	            if (viewType == 2 && currentPage == pageCount) {
				    scrollY = 0;
		            scrollOffset++;
		            return;
				}
	            scrollY -= 30;
			}
		}
		
	    /**
	     * Moves one page back while above page 1, rebuilding the page list and returning to its
	     * top. The commands are rebuilt for the current item of the parent, which must be an
	     * ItemHost when it is set.
	     */
	    private void decreaseViewPage() {
	        if (currentPage > 1) {
	            scrollY = 0;
	            currentPage--;
	            pageItems = filterItems(items);
	            selected = 0;
	            scrollOffset = 0;
	        }
	        updateCurrent();
	        MenuItem cItem = null;
	        if (getParentDisplay() != null) {
	            cItem = ((ItemHost) getParentDisplay()).getCurrentItem().getModel();
	        }
	        rebuildCommands(cItem);
	    }

	    /**
	     * Moves one page on while below pageCount. Reaching the last page recomputes the label row
	     * size from the headerHeight of the last paint.
	     */
	    private void increaseViewPage() {
	        if (currentPage < pageCount) {
	            scrollY = 0;
	            currentPage++;
	            pageItems = filterItems(items);
	            selected = 0;
	            scrollOffset = 0;
	        }
	        updateCurrent();
	        if (currentPage == pageCount) {
              rowHeight = SensorSettings.captionFont.getHeight() + (padding << 1);
              //the number of visible rows
              visibleRows = (height - headerHeight) / rowHeight;
	        }
	        MenuItem cItem = null;
	        if (getParentDisplay() != null) {
	            cItem = ((ItemHost) getParentDisplay()).getCurrentItem().getModel();
	        }
	        rebuildCommands(cItem);
	    }

	    /**
	     * Reads the file chosen in the browser, which parent must be, scales it to the packed size
	     * for the target and saves it through saveImage. That size uses fixed arguments for a
	     * MenuForm, and the view type and current item type otherwise. No choice shows the browser
	     * again, and an exception shows warning 40 over it; in both cases false is returned and
	     * handleAction skips its repaint.
	     */
	    private boolean importFile(Displayable parent) {
	        boolean done = true;
	        SensorScreens.screens.showFormattedMessage(77, null);
	        FileBrowser oldForm = (FileBrowser) parent;
	        FileConnection selection = oldForm.selectEntry(2);
	        if (selection != null) {
	            Displayable returnScreen = ((FileBrowser) parent).getParentDisplay();
	            int viewMode;
	            int itemType;
	            if (returnScreen instanceof MenuForm) {
	                viewMode = -1;
	                itemType = 33;
	            } else {
	                viewMode = viewType;
	                itemType = current.type;
	            }
	            int size = SensorUtils.packSize(viewMode, itemType);
	            int w = (size & 0xFFFF0000) >> 16;
	            int h = size & 0xFFFF;
	            try {
	            	InputStream in = selection.openInputStream();
	            	Image snapshot = null;
	                int[] rgb = null;
	                try {
	                    String fileName = selection.getName().toLowerCase();
	                    // JPEG files go through JpegDecoder, which yields pixels and its own final
	                    // size; other files become an Image. Any Error or Exception while
	                    // decoding, such as running out of memory, leaves a placeholder image
	                    // instead.
	                    if (!fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")) {
	                        snapshot = Image.createImage(in);
	                    } else {
	                        JpegDecoder decoder = new JpegDecoder();
	                        decoder.setSize(w, h);
	                        decoder.decode(in);
	                        rgb = decoder.getPixels();
	                        w = decoder.getWidth();
	                        h = decoder.getHeight();
	                    }
	                } catch (Error e) {
	                    e.printStackTrace();
	                    snapshot = SensorUtils.getPlaceholderImage();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    snapshot = SensorUtils.getPlaceholderImage();
	                }
	                in.close();
	                selection.close();
	                saveImage(returnScreen, snapshot, rgb, w, h);
	                // Screen type 24 is saved, confirmed and switched to 11 in the same way as
	                // after a camera snapshot.
	                if (getType() == 24) {
	                    SensorScreens.returnCommand = null;
	                    owner.saveFolio(this, getItems(), false);
	                    selected = 0;
	                    SensorScreens.screens.showMessageOn(56, returnScreen);
	                    setMode(11);
	                } else {
	                    AlertScreen.showDisplayable(returnScreen);
	                }
	                // The browser is released and the list refreshed only after the image is
	                // stored.
	                oldForm.release();
	                handleAction(0, null);
	            } catch (Exception e) {
	                try {
	                    selection.close();
	                } catch (Exception ex) {
	                }
	                SensorScreens.screens.showWarning(Messages.get(40), oldForm);
	                done = false;
	            }
	        } else {
	            AlertScreen.showDisplayable(oldForm);
	            done = false;
	        }
	        return done;
	    }
	    
		public final void setViewType(int mode) {
			this.viewType = mode;
		}
		
	    public final int getPageIndex() {
	        return currentPage;
	    }
	    
	    public final void setMode(int mode) {
	        this.mode = mode;
	    }
	    
	    /**
	     * Returns the sum of the sizes of all items
	     */
	    public static int sumSizes(Vector list) {
	        // An empty list sums to 0; each element must be a MenuItem.
	        int size = 0;
	        for (int i = 0; i < list.size(); i++) {
	            MenuItem item = (MenuItem) list.elementAt(i);
	            size += item.count;
	        }
	        return size;
	    }

	    public final int countItems() {
	        return items.size();
	    }

	    /**
	     * Sets background from the frame name FolioCodec gives for items. A numeric name selects a
	     * message naming a file in folder 7, and any other name is a file under baseUrl. An
	     * exception leaves background as it was.
	     */
	    private void loadPageImage() {
	        try {
	            String imageName = FolioCodec.getFrameName(items);
	            try {
	                // numeric frame names select one of the frame images 252..266
	                int day = Integer.parseInt(imageName);
	                int stringId = 0;
	                // The switch adds 252 to values from 0 to 14, and any other number falls back
	                // to 252, so 3 gives 255 and 20 gives 252.
	                switch (day) {
	                    case 0:
	                        stringId = 252;
	                        break;
	                    case 1:
	                        stringId = 253;
	                        break;
	                    case 2:
	                        stringId = 254;
	                        break;
	                    case 3:
	                        stringId = 255;
	                        break;
	                    case 4:
	                        stringId = 256;
	                        break;
	                    case 5:
	                        stringId = 257;
	                        break;
	                    case 6:
	                        stringId = 258;
	                        break;
	                    case 7:
	                        stringId = 259;
	                        break;
	                    case 8:
	                        stringId = 260;
	                        break;
	                    case 9:
	                        stringId = 261;
	                        break;
	                    case 10:
	                        stringId = 262;
	                        break;
	                    case 11:
	                        stringId = 263;
	                        break;
	                    case 12:
	                        stringId = 264;
	                        break;
	                    case 13:
	                        stringId = 265;
	                        break;
	                    case 14:
	                        stringId = 266;
	                        break;
	                    default:
	                        stringId = 252;
	                }
	                imageName = Messages.get(stringId);
	                imageName = new StringBuffer().append(FileUtils.getFolderPath(7)).append(imageName).toString();
	            } catch (Exception e) {
	                // A name that is not a number lands here through the parse failure.
	                imageName = new StringBuffer().append(baseUrl).append(imageName).toString();
	            }
	            background = SensorUtils.loadScaledImage(imageName, SensorSettings.iconMargin, SensorSettings.panelWidth);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
		
	    /**
	     * Shows the commands for the screen type and page. Adding a command that is already
	     * present, or removing one that is absent, does nothing, so every branch can add or remove
	     * without checking first. Screen types other than 11, 12 and 14 keep their commands.
	     */
	    public final void rebuildCommands(MenuItem refItem) {
	    	int mode = getType();
	    	boolean unlocked = this.unlocked;
	        int page = getPageIndex();
	        int maxPage = pageCount;
	        // Type 11 unlocked: the last page drops the page editing commands and lets
	        // refreshCommands decide. Page 1 can move down but cannot add or remove blocks. Later
	        // pages add and remove blocks and drop moveDown, select and the saving and selection
	        // commands.
	        if (mode == 11) {
	        	if (unlocked) {
	        		addCommand(SensorScreens.sendCommand);
	        		addCommand(SensorScreens.backCommand);
	        		removeCommand(SensorScreens.exportCommand);
	        		removeCommand(SensorScreens.stopScanCommand);
	        		if (page == maxPage) {
	        			removeCommand(SensorScreens.sendCommand);
	        			removeCommand(SensorScreens.addItemCommand);
	        			removeCommand(SensorScreens.removeItemCommand);
	        			removeCommand(SensorScreens.discardCommand);
	        			removeCommand(SensorScreens.detailCommand);
	        			removeCommand(SensorScreens.moveUpCommand);
	        			refreshCommands();
	        		} else {
	        			addCommand(SensorScreens.detailCommand);
	        			addCommand(SensorScreens.discardCommand);
	        			addCommand(SensorScreens.sendCommand);
	        			addCommand(SensorScreens.moveUpCommand);
	        			// moveUp is added and removed again at once, so it ends up absent.
	        			removeCommand(SensorScreens.moveUpCommand);
			            if (page == 1) {
		    	        	addCommand(SensorScreens.moveDownCommand);
				        	removeCommand(SensorScreens.addItemCommand);
				        	removeCommand(SensorScreens.removeItemCommand);
			            } else {
		                    addCommand(SensorScreens.addItemCommand);
		                    addCommand(SensorScreens.removeItemCommand);
		                    removeCommand(SensorScreens.doneCommand);
		                    removeCommand(SensorScreens.deselectAllCommand);
		                    removeCommand(SensorScreens.moveDownCommand);
		                    removeCommand(SensorScreens.selectCommand);
		                    removeCommand(SensorScreens.renameItemCommand);
		                    removeCommand(SensorScreens.okCommand);
		                    removeCommand(SensorScreens.saveAsCommand);
		                    removeCommand(SensorScreens.finishCommand);
			            }
	        		}
	        	} else {
		        	// Type 11 locked: select appears only on the last page while DiaryXmlHandler
		        	// has saved entries, alongside stop-scan and export.
		        	if ((page == maxPage) && (DiaryXmlHandler.getSavedCount() > 0)) {
		        		addCommand(SensorScreens.selectCommand);
		        	} else {
		        		removeCommand(SensorScreens.selectCommand);
		        	}
		    		addCommand(SensorScreens.stopScanCommand);
		    		addCommand(SensorScreens.exportCommand);
		    		removeCommand(SensorScreens.detailCommand);
		    		removeCommand(SensorScreens.discardCommand);
		    		removeCommand(SensorScreens.sendCommand);
		    		removeCommand(SensorScreens.moveDownCommand);
	        	}
	        } else if (mode == 12
	        		|| mode == 14) {
	        	// Types 12 and 14 read the flags of refItem, which must not be null here.
	        	boolean isBlocked = refItem.hasFlag(MenuItem.FLAG_LOCKED);
	        	boolean isInternal = refItem.hasFlag(MenuItem.FLAG_EXPANDED);
	        	boolean isRemote = refItem.hasFlag(MenuItem.FLAG_NOTE);
	        	addCommand(SensorScreens.stopScanCommand);
	        	addCommand(SensorScreens.clearItemsCommand);
	        	if (page == maxPage) {
	        		int count = DiaryXmlHandler.findCell(getItems(), 3, maxPage);
	        		if (count > -1) {
	        			addCommand(SensorScreens.selectCommand);
	        		}
	        	} else {
	        		removeCommand(SensorScreens.selectCommand);
	        	}
	        	// Once data is received, an item with FLAG_LOCKED offers deselectAll and hides the
	        	// item actions. An unlocked one offers done, view and memory, open for type 12,
	        	// and unlink or remove-from-collection according to FLAG_EXPANDED. Without
	        	// received data only done or deselectAll is chosen.
	        	if (SensorSettings.dataReceived) {
	        		if (isBlocked) {
	        			addCommand(SensorScreens.deselectAllCommand);
	        			removeCommand(SensorScreens.doneCommand);
	        			removeCommand(SensorScreens.viewCommand);
	        			removeCommand(SensorScreens.memoryCommand);
	        			if (mode == 12) removeCommand(SensorScreens.openCommand);
	        			removeCommand(SensorScreens.unlinkCommand);
	        			removeCommand(SensorScreens.removeFromCollectionCommand);
	        		} else {
	        			addCommand(SensorScreens.doneCommand);
	        			removeCommand(SensorScreens.deselectAllCommand);
	        			addCommand(SensorScreens.viewCommand);
	        			addCommand(SensorScreens.memoryCommand);
	        			if (mode == 12) addCommand(SensorScreens.openCommand);
	        			if (isInternal) addCommand(SensorScreens.unlinkCommand);
	        			else addCommand(SensorScreens.removeFromCollectionCommand);
	        		}
	        	} else {
	        		if (isBlocked) {
	        			removeCommand(SensorScreens.doneCommand);
	        			addCommand(SensorScreens.deselectAllCommand);
	        		} else {
	        			removeCommand(SensorScreens.deselectAllCommand);
	        			addCommand(SensorScreens.doneCommand);
	        		}
	        	}
	        	if (mode == 12) {
	        		addCommand(SensorScreens.addItemCommand);
	        	} else if (!isRemote) {
	        		addCommand(SensorScreens.unlistCommand);
	        	}
	        }
	    }
	 
	    /**
	     * Adds the commands for a selection state. Selection types 7 and 8 skip the done and
	     * deselectAll pair, type 6 adds delete, mode 68 offers save and detail, and mode 73 offers
	     * import. In modes 68 and 73 the method returns before rename or new are touched until
	     * data is received.
	     */
	    public final void updateCommands(int mode, boolean blocked, int selUnselType) {
	    	addCommand(SensorScreens.stopScanCommand);
        	if (selUnselType != 7 
        			&& selUnselType != 8) {
				if (blocked) {
					addCommand(SensorScreens.deselectAllCommand);
					removeCommand(SensorScreens.doneCommand);
				} else {
					addCommand(SensorScreens.doneCommand);
					removeCommand(SensorScreens.deselectAllCommand);
				}
        	}
			if (selUnselType == 6) {
				addCommand(SensorScreens.deleteCommand);
			}
			if (mode == 68) {
				addCommand(SensorScreens.saveCommand);
	        	addCommand(SensorScreens.detailCommand);
                // As in the editor setup, more than two items gives reset and moveDown, here only
                // when a sensor is available; otherwise moveUp is added.
                if (getItems().size() > 2) {
                	if (SensorSettings.sensorAvailable) {
	                    addCommand(SensorScreens.resetCommand);
	                    addCommand(SensorScreens.moveDownCommand);
                	}
                } else {
                    addCommand(SensorScreens.moveUpCommand);
                }
				if (!SensorSettings.dataReceived) return;
				if (blocked) {
					removeCommand(SensorScreens.renameCommand);
				} else {
					addCommand(SensorScreens.renameCommand);
				}
			} else if (mode == 73) {
				addCommand(SensorScreens.importCommand);
				if (!SensorSettings.dataReceived) return;
				if (blocked) {
					removeCommand(SensorScreens.newCommand);
				} else {
					addCommand(SensorScreens.newCommand);
				}
			}
	    }
		   
	    /**
	     * Outside trial mode it offers send and back, and with saved entries also rename, select
	     * and save-as, choosing done or deselectAll by the device address of the current label. In
	     * trial mode it only adds select when saved entries exist.
	     */
	    public final void refreshCommands() {
	        if (!trialMode) {
	        	addCommand(SensorScreens.sendCommand);
                addCommand(SensorScreens.backCommand);
                removeCommand(SensorScreens.exportCommand);
                removeCommand(SensorScreens.stopScanCommand);
	        	if (DiaryXmlHandler.getSavedCount() > 0) {
	    			removeCommand(SensorScreens.okCommand);
	    			addCommand(SensorScreens.renameItemCommand);
	    			addCommand(SensorScreens.selectCommand);
	    			addCommand(SensorScreens.saveAsCommand);
                    try {
            	        ItemDataSource cItem = null;
                        // View type 3 asks about the parent canvas's current item; any other view
                        // uses its own current and also switches this canvas to view type 2.
                        if (getViewType() == 3) {
                            cItem = ((ItemListCanvas) getParentDisplay()).current;
                        } else {
                            cItem = current;
                            setViewType(2);
                        }
                    	String deviceAddress = null;
                    	MenuItem fileItem = cItem.getModel();
                    	// Only label items (type 3) carry an address, in field 4. Without one, or
                    	// with the local Bluetooth address, the item counts as local, and done,
                    	// deselectAll and finish are removed.
                    	if (fileItem.type == 3) {
                    		deviceAddress = DiaryXmlHandler.getField(fileItem, 4);
                    	}
            	        if (deviceAddress == null
            	                || deviceAddress.equals(BluetoothDataTransfer.localAddress)) {
                            removeCommand(SensorScreens.doneCommand);
                            removeCommand(SensorScreens.deselectAllCommand);
                            if (SensorSettings.dataReceived) removeCommand(SensorScreens.finishCommand);
                        } else if (SensorSettings.dataReceived) {                    
                            // A remote address blocked in CollectionXmlHandler gives deselectAll,
                            // and an unblocked one gives done; without received data a remote item
                            // changes nothing.
                            if (CollectionXmlHandler.isBlocked(deviceAddress)) {
                                addCommand(SensorScreens.deselectAllCommand);
                                removeCommand(SensorScreens.doneCommand);
                                removeCommand(SensorScreens.finishCommand);
                            } else {
                                removeCommand(SensorScreens.finishCommand);
                                addCommand(SensorScreens.doneCommand);
                            	removeCommand(SensorScreens.deselectAllCommand);
                            }
	                    }
                    } catch (NullPointerException e) {
                    	e.printStackTrace();
                		removeCommand(SensorScreens.doneCommand);
                        removeCommand(SensorScreens.deselectAllCommand);
    					if (SensorSettings.dataReceived) removeCommand(SensorScreens.finishCommand);
                    }
                } else {
                	// Without saved entries, only ok remains of this group.
                	removeCommand(SensorScreens.renameItemCommand);
                	removeCommand(SensorScreens.saveAsCommand);
                	removeCommand(SensorScreens.selectCommand);
                	removeCommand(SensorScreens.finishCommand);
					removeCommand(SensorScreens.doneCommand);
		            removeCommand(SensorScreens.deselectAllCommand);
					addCommand(SensorScreens.okCommand);
	            }
        	} else {
            	int savedCount = DiaryXmlHandler.getSavedCount();
            	if (savedCount > 0) addCommand(SensorScreens.selectCommand);
	    	}
	    }
	    
		/**
		 * stateId 1 shows stop-all, detail, moveUp off page 4, and resend or reconnect according
		 * to isFrontMenu. Other states add back, and when concurrentMode or screen type 11 applies
		 * they read trialMode of the parent canvas, which must then be an ItemListCanvas.
		 */
		public final void applyCommandSet(boolean freezeList, boolean concurrentMode, boolean isFrontMenu, int mode, int stateId) {
		    if (stateId == 1) {
    			addCommand(SensorScreens.stopAllCommand);
	            addCommand(SensorScreens.detailCommand);
                if (currentPage != 4) {
                    addCommand(SensorScreens.moveUpCommand);
                }
                if (isFrontMenu) {
                	addCommand(SensorScreens.resendCommand);
                } else {
        			addCommand(SensorScreens.reconnectCommand);
                }
		    } else {
	    		addCommand(SensorScreens.backCommand);
		        if (concurrentMode) {
		        	// A parent not in trial mode gives the editing commands in concurrent mode,
		        	// with reset and moveDown only when more than two items exist.
		        	ItemListCanvas list = (ItemListCanvas)getParentDisplay();
		        	if (!list.trialMode) {
		                addCommand(SensorScreens.saveItemsCommand);
		                addCommand(SensorScreens.renameItemCommand);
		                addCommand(SensorScreens.resendCommand);
		                addCommand(SensorScreens.detailCommand);
		                if (getItems().size() > 2) {
		                    addCommand(SensorScreens.resetCommand);
		                    addCommand(SensorScreens.moveDownCommand);
		                } else if (currentPage != 4) {
		                    addCommand(SensorScreens.moveUpCommand);
		                }
		        	}
		        } else if (mode == 11) {
		        	ItemListCanvas list = (ItemListCanvas)getParentDisplay();
		        	// For type 11, only a trial parent with received data gets commands: save
		        	// items, then deselectAll when freezeList is set, otherwise finish and done.
		        	if (list.trialMode) {
	                    if (SensorSettings.dataReceived) {
	                    	addCommand(SensorScreens.saveItemsCommand);
		                    if (freezeList) {
		                        addCommand(SensorScreens.deselectAllCommand);
		                        removeCommand(SensorScreens.doneCommand);
			                    removeCommand(SensorScreens.finishCommand);
		                    } else {
			                    addCommand(SensorScreens.finishCommand);
		                        addCommand(SensorScreens.doneCommand);
		                        removeCommand(SensorScreens.deselectAllCommand);
		                    }
	                    }
	        		}
		        }
		    }
		}

}
