/*
 * A scrollable canvas list of BaseCustomItem rows, with at most one focused row, an optional tiled
 * background, nine-piece focus frames and a scrollbar thumb. Rows live in an array that is
 * replaced on every append, insert, set or delete. After each such change the content height, the
 * thumb, the soft commands and the scroll position are recomputed. Key presses move focus through
 * focusable rows, wrapping at both ends, or page past non-focusable rows. scrollTo either jumps or
 * starts a background thread that eases scrollOffset toward a target. paint draws only after
 * showNotify has marked the canvas visible; showNotify also sizes the rows and focuses the first
 * focusable one.
 */
package com.nokia.mid.appl.search.ui.list;

import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.ui.BaseCustomItem;
import com.nokia.mid.appl.search.ui.MSUISVGImage;
import com.nokia.mid.appl.search.ui.views.ResultView;
import com.nokia.mid.appl.search.util.ImageFetcher;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class CustomList extends Canvas {

    /**
     * Rows in display order; each change replaces this with a freshly copied array instead of
     * resizing it.
     */
    protected BaseCustomItem[] items = new BaseCustomItem[0];
    /**
     * Index of the focused row, or -1 for none; read it through getFocusedIndex, which reports 0
     * instead of -1 when no row is focusable.
     */
    private int focusedIndex = -1;
    private Image backgroundImage = null;
    /**
     * -69 is a sentinel for no color, which makes paint tile backgroundImage instead of filling.
     */
    private int backgroundColor = -69;
    private Command defaultCommand = null;
    private Image listFocusImage = null;
    /**
     * Sum of all row heights, kept by updateContentHeight and compared with getHeight() to decide
     * whether scrolling is possible.
     */
    protected int contentHeight = 0;
    /**
     * Thumb length and top in pixels; the length is getHeight() squared over contentHeight, so the
     * thumb shrinks as content grows.
     */
    private int thumbHeight = 0;
    private int thumbY = 0;
    /**
     * -69 again means no color and selects the image-built thumb in paintScrollbar.
     */
    private int scrollbarColor = -69;
    /**
     * Cached range of rows that meet the viewport; paint recomputes both, and the focus movers
     * read and nudge them between paints.
     */
    private int firstVisibleIndex = 0;
    private int lastVisibleIndex = 0;
    private boolean visible = false;
    /**
     * Starts true and updateScrollThumb sets it true again, so showNotify narrows rows by
     * scrollbarWidth and paint draws the thumb.
     */
    private boolean scrollbarAdded = true;
    /**
     * Horizontal room for the scrollbar; replaced by the middle thumb image width plus 3 once such
     * an image loads.
     */
    private int scrollbarWidth = 9;
    /**
     * Vertical shift of all content: 0 at the top and negative when scrolled down; scrollTo keeps
     * it between getHeight() - contentHeight and 0 when content is taller than the canvas.
     */
    protected int scrollOffset = 0;
	/**
	 * Destination of the current scroll; the animation thread reads it each frame, so a new
	 * scrollTo during an animation simply redirects it.
	 */
	private int targetScroll=0;
    private Image scrollbarMiddleImage = null;
    private Image scrollbarTopImage = null;
    private Image scrollbarBottomImage = null;
    /**
     * When set, replaces both frame paths in paintItemBackground.
     */
    private MSUISVGImage svgImage = null;
    private String scrollbarImageName = null;
    private String focusImageName = null;
    Image focusTopRightImage = null;
    Image focusTopImage = null;
    Image focusTopLeftImage = null;
    Image focusBottomRightImage = null;
    Image focusBottomImage = null;
    Image focusBottomLeftImage = null;
    Image focusRightImage = null;
    Image focusCenterImage = null;
    Image focusLeftImage = null;
    /**
     * When true, scrollToFocused places the focused row in the vertical middle instead of at the
     * bottom edge.
     */
    protected boolean centerFocusedItem;
	/**
	 * True while an animation thread runs; scrollTo does not start another while it is set.
	 */
	private boolean scrolling;
	/**
	 * Current per-frame step of the animation; it grows by speedStep each frame and getSpeed caps
	 * it so it slows near the target.
	 */
	private int scrollSpeed;
    private int maxScrollSpeed=Integer.MAX_VALUE;
    private int speedStep=2;
   /**
    * Commands this list added and manages; updateCommands drops from here and from the canvas any
    * command that the focused row no longer offers.
    */
   protected Vector commands = new Vector();

    /**
     * Loads the default tiled background and the fallback focus tile from resources; a failed load
     * is printed and leaves the field null, which paint and paintItemBackground both check.
     */
    public CustomList(String aLabel) {
        this.setTitle(aLabel);

        try {
            backgroundImage = Image.createImage("/s40_backgr_240x248.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            listFocusImage = Image.createImage("/listfocus.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by paintScrollbar when any thumb piece is missing; if the middle image fails,
     * scrollbarWidth keeps its old value because the width line is never reached.
     */
    private void loadDefaultScrollbarImages() {
        try {
            scrollbarMiddleImage = Image.createImage("/s40_scroll_bar_middle.png");
            scrollbarWidth = scrollbarMiddleImage.getWidth() + 3;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            scrollbarTopImage = Image.createImage("/s40_scroll_bar_top.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            scrollbarBottomImage = Image.createImage("/s40_scroll_bar_bottom.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the end, ignoring null and any item 1 pixel tall or less. The first focusable
     * item appended while nothing is focused takes focus, the view jumps to the focused row, and
     * the commands follow it.
     */
    public void append(BaseCustomItem aItem) {
        if (aItem == null) {
            return;
        }
        synchronized (this) {
            if (aItem.getHeight() <= 1) {
                return;
            }

            BaseCustomItem[] ni = new BaseCustomItem[items.length + 1];
            System.arraycopy(items, 0, ni, 0, items.length);
            ni[items.length] = aItem;
            items = ni;
            updateContentHeight();
            if (scrollbarAdded) {
                notifyScrollBarAdded();
            }
            // getFocusedIndex returns -1 only when some row is focusable but none is focused, and
            // hasFocusableItem already counts the new item at this point.
            if (aItem.isFocusableItem() && getFocusedIndex() == -1) {
                setFocusedIndex(items.length - 1, false);
            }
            scrollToFocusedInstantly();
            updateCommands();
        }
    }

    public void insert(int index, BaseCustomItem aItem) {
        insert(index, aItem, true);
    }

    /**
     * index must lie between 0 and size(), since System.arraycopy throws outside that range; rows
     * at and after index move down by one.
     */
    public void insert(int index, BaseCustomItem aItem, boolean show) {
        if (aItem == null) {
            return;
        }
        BaseCustomItem[] ni = new BaseCustomItem[items.length + 1];
        System.arraycopy(items, 0, ni, 0, index);
        ni[index] = aItem;
        System.arraycopy(items, index, ni, index + 1, items.length - index);
        items = ni;
        updateContentHeight();
        if (scrollbarAdded) {
            notifyScrollBarAdded();
        }
        updateCommands();
        // An unfocused list gives focus to a new focusable item; an insert at or above the focused
        // row bumps the focused index by one so it points at the row that was focused before. Both
        // cases force a scroll even when show is false.
        if (getFocusedIndex() == -1 && aItem.isFocusableItem()) {
            setFocusedIndex(index, false);
            show = true;
        } else if (index <= getFocusedIndex()) {
            setFocusedIndex(getFocusedIndex() + 1, false);
            show = true;
        }
        if (show) {
            scrollToFocusedInstantly();
        }
    }

    /**
     * Replaces one row without touching focus; heights, the scrollbar notice and commands are
     * refreshed because the new item may differ in size and commands.
     */
    public void set(int index, BaseCustomItem aItem, boolean show) {
        if (aItem == null) {
            return;
        }
        items[index] = aItem;
        updateContentHeight();
        if (scrollbarAdded) {
            notifyScrollBarAdded();
        }
        updateCommands();
        if (show) {
            scrollToFocusedInstantly();
        }
    }

    public int size() {
        return items.length;
    }

    /**
     * Returns null for an empty list or for an index at or past size().
     */
    public BaseCustomItem get(int index) {
        if (items.length > 0 && index < items.length) {
            return items[index];
        }
        return null;
    }

    public void deleteAll() {
        deleteAll(true);
    }

    /**
     * Empties the list, clears focus, jumps to the top and recomputes the thumb; commands already
     * on the canvas are left in place.
     */
    public void deleteAll(boolean show) {
        items = new BaseCustomItem[0];
        updateContentHeight();
        focusedIndex = -1;
        scrollTo(0, false);
        updateScrollThumb();
        repaintList();
    }

    /**
     * Walks backwards because removeCommand also deletes from the vector being walked.
     */
    public void removeAllCommands() {
        for (int i = commands.size() - 1; i >= 0; i--) {
            removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
    }

    /**
     * A command already tracked is skipped. storeToList decides whether updateCommands may later
     * remove the command; an untracked command is only added to the canvas.
     */
    public void addCommand(Command command, boolean storeToList) {
        if (commands.contains(command)) {
            return;
        } else {
            if (storeToList) {
                commands.addElement(command);
            }
            super.addCommand(command);
        }
    }

    /**
     * Overrides the canvas method so that a tracked command also leaves the tracking vector.
     */
    public void removeCommand(Command command) {
        super.removeCommand(command);
        commands.removeElement(command);
    }

    public void delete(int index) {
        delete(index, true);
    }

    /**
     * index must name an existing row. Removing a row above the focus shifts focusedIndex up so
     * the same row stays focused. Removing the focused row when it was the last one refocuses the
     * nearest focusable row from the end. In every other case focusedIndex keeps its value.
     */
    public void delete(int index, boolean show) {
        BaseCustomItem[] ni = new BaseCustomItem[items.length - 1];
        System.arraycopy(items, 0, ni, 0, index);
        System.arraycopy(items, index + 1, ni,
                index, items.length - index - 1);
        items = ni;
        if (index < getFocusedIndex()) {
            focusedIndex--;
            show = true;
        } else if (index == focusedIndex && focusedIndex >= items.length) {
            // When focusable rows remain, clearing first makes setFocusedIndex skip
            // handleTraverseOut on an index that no longer exists.
            focusedIndex = -1;
            setFocusedIndex(getNextFocusableItem(items.length - 1, false), false);
            show = true;
        }
        updateContentHeight();
        if (show) {
            repaintList();
        }
    }

    /**
     * Linear search using each row's equals; returns -1 when the item is absent.
     */
    public int indexOfItem(Item item) {
        int index = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Reports 0 rather than -1 when no row is focusable, so -1 here means focusable rows exist but
     * none is focused.
     */
    public int getFocusedIndex() {
        if (focusedIndex == -1 && !hasFocusableItem()) {
            return 0;
        }
        return focusedIndex;
    }

    /**
     * Returns the item's rank among rows of the requested kind, counting only the focusable (or
     * only the non-focusable) rows before it. With rows focusable, non-focusable, then the item,
     * and isFocusable true, the result is 1. Returns -1 when the item is absent.
     */
    public int getIndexofItem(Item item, boolean isFocusable) {
        int index = 0;
        for (int i = 0; i < size(); i++) {
            if (item.equals(items[i])) {
                return index;
            }
            if (isFocusable && items[i].isFocusableItem() || !isFocusable && !items[i].isFocusableItem()) {
                index++;
            }

        }
        return -1;
    }

    /**
     * Negative indices are ignored. An index past the end is ignored while something is focused
     * and becomes 0 otherwise, and a non-focusable target is ignored. The old row gets
     * handleTraverseOut only when the list has more than one row, and the new row gets
     * handleTraverse with key code 0.
     */
    public void setFocusedIndex(int index, boolean show) {
        if (index < 0) {
            return;
        }
        if (index >= items.length) {
            if (getFocusedIndex() != -1) {
                return;
            } else {
                index = 0;
            }
        }
        if (items.length > 0) {
            if (!get(index).isFocusableItem()) {
                return;
            }

            if (getFocusedIndex() != -1) {

                if (items.length > 1) {
                    items[getFocusedIndex()].handleTraverseOut();
                }
            }
            items[index].handleTraverse(0);
            focusedIndex = index;
            updateCommands();
        }

        // Focus can change a row's height, so the totals and the thumb are refreshed after the
        // switch.
        updateContentHeight();
        if (show) {
            repaintList();
        }

    }

    public void repaintList() {
        repaint();
    }

    public Image getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Image image) {
        backgroundImage = image;
    }
    /**
     * loadImage returns null on many failures, so the background can end up null; paint then draws
     * none unless a color is set.
     */
    public void setBackgroundImage(String image) {
        try {
            backgroundImage = loadImage(image);

        } catch (Exception e) {
            e.printStackTrace();
        }
        repaintList();

    }
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int i) {
        backgroundColor = i;

    }
    public boolean isVisible() {
        return visible;
    }

    public int getScrollbarColor() {
        return scrollbarColor;
    }

    public void setScrollbarColor(int i) {
        scrollbarColor = i;
    }

    public String getScrollbarImageName() {
        return scrollbarImageName;
    }

    /**
     * The name must contain a '.', because loadScrollbarImages splits it there to build the piece
     * names.
     */
    public void setScrollbarImageName(String image) {
        scrollbarImageName = image;
        loadScrollbarImages(scrollbarImageName);
    }

    public String getFocusImageName() {
        return focusImageName;
    }

    /**
     * Reloads the nine focus pieces only when the name changes. paint calls this for every row
     * that has a background image name, so the equality check avoids a reload on each frame.
     */
    public void setFocusImageName(String imageName) {
        if (imageName == null) {
            return;
        }
        if (focusImageName == null) {
            focusImageName = imageName;
            loadFocusImages();

        } else {
            if (focusImageName.equals(imageName)) {
                return;
            }
            focusImageName = imageName;
            loadFocusImages();

        }

    }
    /**
     * Handles DOWN. On the last focusable row it wraps to the first one if the content fits or is
     * already at the bottom; otherwise it scrolls to the bottom first. If the next focusable row
     * is visible or directly follows, focus moves there. Otherwise the rows in between are
     * non-focusable and the view pages down instead.
     */
    protected void moveFocusDown(int keyCode) {
        // With nothing focused, first land on the first focusable row so the checks below have a
        // real index.
        if (getFocusedIndex() == -1 && getNextFocusableItem(0, true) != -1) {
            changeFocus(getNextFocusableItem(0, true), keyCode);
            scrollToFocusedInstantly();
        }
        // getNextFocusableItem(items.length - 1, false) is the last focusable row; a scrollOffset
        // at or below getHeight() - contentHeight means the bottom limit is reached.
        if ((getHeight() >= contentHeight && getFocusedIndex() == getNextFocusableItem(items.length - 1, false))
                || (getHeight() < contentHeight && getFocusedIndex() == getNextFocusableItem(items.length - 1, false) && scrollOffset <= getHeight() - contentHeight)) {
            changeFocus(getNextFocusableItem(0, true), keyCode);
            scrollToFocused(true);
            return;
        } else if (getHeight() < contentHeight && scrollOffset > getHeight() - contentHeight && getFocusedIndex() == getNextFocusableItem(items.length - 1, false)) {
            scrollTo(getHeight() - contentHeight, true);
        } else if (lastVisibleIndex >= getNextFocusableItem(getFocusedIndex() + 1, true) || getFocusedIndex() + 1 == getNextFocusableItem(getFocusedIndex() + 1, true)) {
            changeFocus(getNextFocusableItem(focusedIndex + 1, true), keyCode);
            scrollToFocused(true);
        } else {
            // yy is the bottom edge of the last visible row; if that edge is on screen, the next
            // row counts as visible. That row takes focus if it can; otherwise scrollTo lines yy
            // up with the canvas bottom. With canvas 300, yy 420 and offset -100, the edge is at
            // 320, so the view scrolls to -120.
            int yy = getItemPosition(lastVisibleIndex + 1);
            if (yy + scrollOffset <= getHeight()) {
                lastVisibleIndex++;
            }
            if (items[lastVisibleIndex].isFocusableItem()) {
                changeFocus(lastVisibleIndex, keyCode);
                scrollToFocused(true);
                return;
            } else {
                scrollTo(getHeight() - yy, true);
            }
        }
        // Keeps the cached first row in step for the next moveFocusUp.
        firstVisibleIndex = getFirstVisibleIndex();
    }

    /**
     * Switches focus without range or focusability checks and passes the key code to the new row's
     * handleTraverse; callers must give a valid index and call updateCommands themselves.
     */
    public void changeFocus(int newIndex, int keyCode) {
        if (newIndex != getFocusedIndex()) {
            if (getFocusedIndex() != -1) {
                items[getFocusedIndex()].handleTraverseOut();
            }
            focusedIndex = newIndex;
            items[getFocusedIndex()].handleTraverse(keyCode);
            updateContentHeight();
        }
    }

    /**
     * Content y of a row's top, which is the sum of the heights above it; an index past the end
     * gives the total. With heights 40, 60 and 30, index 2 gives 100.
     */
    public int getItemPosition(int index) {
        if (index >= items.length) {
            index = items.length;
        }
        int position = 0;
        for (int i = 0; i < index; i++) {
            position += items[i].getHeight();
        }
        return position;
    }

    /**
     * Handles UP, mirroring moveFocusDown. From the first focusable row at the very top it wraps
     * to the last focusable row. If the previous focusable row is at or below the first visible
     * row, it takes focus. Otherwise the view steps up through non-focusable rows.
     */
    protected void moveFocusUp(int keyCode) {
        if (getFocusedIndex() == getNextFocusableItem(0, true) && firstVisibleIndex == 0 && scrollOffset == 0) {
            changeFocus(getNextFocusableItem(items.length - 1, false), keyCode);
            scrollToFocused(true);
            return;
        } else if (getFocusedIndex() > getNextFocusableItem(0, true) && firstVisibleIndex <= getNextFocusableItem(getFocusedIndex() - 1, false)) {
            changeFocus(getNextFocusableItem(focusedIndex - 1, false), keyCode);
            scrollToFocused(true);
            return;
        } else {
            // If the first visible row's top is already on screen, step to the row above and use
            // its top. That row takes focus if it can; otherwise the view scrolls so its top meets
            // the canvas top. A top at 200 with offset -180 is on screen, so a 50-pixel row above
            // gives scrollTo(-150).
            int position = getItemPosition(firstVisibleIndex);
            if (position + scrollOffset >= 0) {
                firstVisibleIndex--;
                position -= get(firstVisibleIndex).getHeight();
            }
            if (items[firstVisibleIndex].isFocusableItem()) {
                changeFocus(firstVisibleIndex, keyCode);
                scrollToFocused(true);
                return;
            } else {
                scrollTo(0 - position, true);
                lastVisibleIndex = getLastVisibleIndex();
            }
        }
    }

    /**
     * The focused row's default command and its command list are added if missing, and then every
     * tracked command that belongs to neither is removed. Does nothing for an empty list or when
     * nothing is focused.
     */
    protected void updateCommands() {
        if (getFocusedIndex() == -1 || items.length == 0) {
            return;
        }
        BaseCustomItem cItem = get(getFocusedIndex());
        Vector cmds = cItem.getCommands();
        defaultCommand = cItem.getDefaultCommand();   
        if (defaultCommand != null && !commands.contains(defaultCommand)) {
            addCommand(defaultCommand, true);
        }
        if (cmds != null) {
            for (int i = 0; i < cmds.size(); i++) {
                if (!commands.contains(cmds.elementAt(i))) {
                    addCommand((Command) cmds.elementAt(i), true);
                }
            }
        }
        // i is stepped back after a removal because removeCommand shrinks the vector under the
        // loop.
        for (int i = 0; i < commands.size(); i++) {
            boolean remove = true;
            if (defaultCommand != null) {
                if (defaultCommand.equals(commands.elementAt(i))) {
                    remove = false;
                }
            }
            if (cmds != null) {
                for (int j = 0; j < cmds.size(); j++) {
                    if (cmds.elementAt(j).equals(commands.elementAt(i))) {
                        remove = false;
                        break;
                    }
                }
            }
            if (remove) {
                removeCommand((Command) commands.elementAt(i));
                i--;
            }
        }
    }

    /**
     * Tiles the image from the origin across width by height, clipping the last row and column,
     * then restores the caller's clip.
     */
    private static void drawTiledImage(Graphics g, int width, int height, Image image) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(0, 0, width, height);
        for (int y = 0; y < height; y += image.getHeight()) {
            for (int x = 0; x < width; x += image.getWidth()) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Paints a row background in the current translated space. It uses the SVG image stretched to
     * the row, else the nine-piece frame when isFocused and all nine pieces are loaded, else
     * listFocusImage tiled over the row. The last path runs whether or not the row is focused.
     */
    private void paintItemBackground(Graphics g, int itemWidth, int itemHeight, boolean isFocused) {
        //resize SVG
        if (svgImage != null) {
            // The SVG paint call takes absolute coordinates, so the translation is removed for the
            // call and restored afterwards.
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            svgImage.paint(g, tx, ty, itemWidth, itemHeight);
            g.translate(+tx, +ty);
            return;
        }
        //resize PNG
        else if (areFocusImagesLoaded() && isFocused) {

            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int clipw = g.getClipWidth();
            int cliph = g.getClipHeight();
            g.setClip(0, 0, itemWidth, itemHeight);

            int ty = g.getTranslateY();
            int tx = g.getTranslateX();

            // The top strip is the corners plus the tiled top edge, as tall as the top-right
            // corner.
            drawImageStrip(g, itemWidth, focusTopLeftImage, focusTopImage, focusTopRightImage, focusTopRightImage.getHeight(), 0);

            //reset clip in case some of the images were larger than item height
            g.setClip(0, 0, itemWidth, itemHeight);
            g.translate(0, focusTopLeftImage.getHeight());
            // height is the middle band between the top and bottom corner rows. Each pass draws
            // one left/center/right strip and moves down one center tile, or by the remainder on
            // the last pass. A 60-pixel row with 10-pixel corners and 16-pixel tiles has height
            // 40, and the passes move 16, 16 and 8.
            int height = itemHeight - (focusTopLeftImage.getHeight() + focusBottomLeftImage.getHeight());
            int ypos = 0;
            int remaining = height;
            // integer ratio: zero when the middle part is shorter than one left tile
            double ratio = height / focusLeftImage.getHeight();
            while (ypos < height && ratio > 0) {
                drawImageStrip(g, itemWidth, focusLeftImage, focusCenterImage, focusRightImage, height, focusTopLeftImage.getHeight());
                g.setClip(0, 0, itemWidth, itemHeight);
                if (remaining > focusCenterImage.getHeight()) {
                    g.translate(0, focusCenterImage.getHeight());
                } else {
                    g.translate(0, remaining);
                }
                ypos += focusCenterImage.getHeight();
                remaining -= focusCenterImage.getHeight();
            }
            // A middle band shorter than one left tile is drawn as a single strip exactly height
            // tall.
            if (ratio == 0 && height > 0) {
                drawImageStrip(g, itemWidth, focusLeftImage, focusCenterImage, focusRightImage, height, focusTopLeftImage.getHeight());
                g.translate(0, height);
            }

            // The bottom strip starts so its corners end at the row's bottom; after it, the
            // translation and clip are set back to what the caller had.
            drawImageStrip(g, itemWidth, focusBottomLeftImage, focusBottomImage, focusBottomRightImage, focusBottomRightImage.getHeight(), itemHeight - focusBottomRightImage.getHeight());
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.translate(tx, ty);
            g.setClip(clipx, clipy, clipw, cliph);
        } else if (listFocusImage != null) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            int y = 0;
            int x;
            g.setClip(0, 0, itemWidth, itemHeight);
            while (y < itemHeight) {
                x = 0;
                while (x < itemWidth) {
                    g.drawImage(listFocusImage, x, y, Graphics.TOP | Graphics.LEFT);
                    x += listFocusImage.getWidth();
                }
                y += listFocusImage.getHeight();
            }
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }

    /**
     * Draws one horizontal band: leftImage at x 0, centerImage tiled between the sides, and
     * rightImage flush with width. Each piece gets its own clip, offset by startY inside the
     * caller's clip and stripHeight tall, and the caller's clip is restored after each piece.
     */
    private static void drawImageStrip(Graphics g, int width, Image leftImage, Image centerImage, Image rightImage, int stripHeight, int startY) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        g.setClip(oldClipX, oldClipY + startY, leftImage.getWidth(), stripHeight);
        if (leftImage != null) {
            g.drawImage(leftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        int centerWidth = (width - (leftImage.getWidth() + rightImage.getWidth()));

        int currentY = 0;
        currentY += leftImage.getWidth();
        // currentY holds the x of the next center tile, starting after the left image. One extra
        // tile covers the division's remainder and the clip trims the overhang: a 100-pixel band
        // with 10-pixel sides and 24-pixel tiles takes 80 / 24 + 1 = 4 tiles.
        int centerTiles = centerWidth / centerImage.getWidth() + 1;
//Clip center
        g.setClip(oldClipX + leftImage.getWidth(), oldClipY + startY, width - (rightImage.getWidth() + leftImage.getWidth()), stripHeight);
        for (int i = 0; i < centerTiles; i++) {
            g.drawImage(centerImage, currentY, 0, Graphics.TOP | Graphics.LEFT);
            currentY += centerImage.getWidth();
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        g.setClip(oldClipX, oldClipY + startY, oldClipWidth, stripHeight);
        if (rightImage != null) {
            g.drawImage(rightImage, width - rightImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Draws the thumb at the right edge, or at the left edge for right-to-left alignment. thumbY
     * maps scrollOffset onto the free track: with canvas 300, thumb 100, content 900 and offset
     * -300, thumbY is 300 * 200 / 600 = 100.
     */
    private void paintScrollbar(Graphics g) {
        thumbY = contentHeight > getHeight()
                ? -scrollOffset * (getHeight() - thumbHeight) / (contentHeight - getHeight())
                : 0;
        // With no scrollbar color, the thumb is built from top, tiled middle and bottom images,
        // and the defaults load on first need; otherwise it is a filled rounded rectangle 6 pixels
        // wide.
        if (getScrollbarColor() == -69) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            if (scrollbarMiddleImage == null || scrollbarBottomImage == null || scrollbarTopImage == null) {
                loadDefaultScrollbarImages();
            }
            // Inner height between the top and bottom caps; the middle tiles are clipped to it and
            // drawn only when the thumb is taller than both caps plus 2.
            int dimSegInnerHeight = thumbHeight - scrollbarTopImage.getHeight() - scrollbarBottomImage.getHeight() - 2;
            int segY = (thumbY + 1) + scrollbarTopImage.getHeight();
            
            if (Phone.isAlignmentLeftToRight()) {
            // top not scaled
            g.drawImage(scrollbarTopImage, getWidth() - 2, thumbY + 1, Graphics.RIGHT | Graphics.TOP);

            // middle tiled
            if (thumbHeight - 2 > scrollbarBottomImage.getHeight() + scrollbarTopImage.getHeight()) {
                g.setClip((getWidth() - 1) - scrollbarMiddleImage.getWidth(), segY, scrollbarMiddleImage.getWidth(), dimSegInnerHeight);
                while (segY < thumbY + dimSegInnerHeight + dimSegInnerHeight) {
                    g.drawImage(scrollbarMiddleImage, getWidth() - 2, segY, Graphics.RIGHT | Graphics.TOP);
                    segY += scrollbarMiddleImage.getHeight();
                }
            }
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            // bottom not scaled
            g.drawImage(scrollbarBottomImage, getWidth() - 2, thumbY + thumbHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else {
                g.drawImage(scrollbarTopImage, 1, thumbY + 1, Graphics.LEFT | Graphics.TOP);

            // middle tiled
            if (thumbHeight - 2 > scrollbarBottomImage.getHeight() + scrollbarTopImage.getHeight()) {
                g.setClip(1, segY, scrollbarMiddleImage.getWidth(), dimSegInnerHeight);
                while (segY < thumbY + dimSegInnerHeight + dimSegInnerHeight) {
                    g.drawImage(scrollbarMiddleImage, 1, segY, Graphics.LEFT | Graphics.TOP);
                    segY += scrollbarMiddleImage.getHeight();
                }
            }
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            // bottom not scaled
            g.drawImage(scrollbarBottomImage, 1, thumbY + thumbHeight - 2, Graphics.LEFT | Graphics.BOTTOM);  
            }

        } else {
            int oldColor = g.getColor();
            g.setColor(getScrollbarColor());
            if (Phone.isAlignmentLeftToRight()) {
                g.fillRoundRect(getWidth() - 7, thumbY + 1, 6, thumbHeight - 2, 5, 5);
            } else {
                g.fillRoundRect(1, thumbY + 1, 6, thumbHeight - 2, 5, 5);
            }
            g.setColor(oldColor);
        }
    }

    /**
     * Recomputes contentHeight. When it changed, keeps the scroll at the same fraction of the
     * scrollable range, in thousandths, and refreshes the thumb. An unchanged total returns early
     * without touching the thumb.
     */
    private void updateContentHeight() {
        int oldScrollbarValue = 0;
        if (contentHeight > getHeight()) {
            oldScrollbarValue = scrollOffset * 1000 / (contentHeight - getHeight());
        }
        int oldcontentHeight = contentHeight;
        contentHeight = 0;
        for (int i = 0; i < items.length; i++) {
            contentHeight += items[i].getHeight();
        }
        if (contentHeight == oldcontentHeight) {
            return;
        }
        // Offset -100 with content 600 and canvas 300 is -333 thousandths. New content 900 gives
        // -333 * 600 = -199800, so the offset becomes -199, and since the Java remainder -800 is
        // under 500 it ends at -200. A zero fraction leaves scrollOffset as it was.
        if (oldScrollbarValue != 0) {
            int tmpOffset = oldScrollbarValue * (contentHeight - getHeight());
            scrollOffset = tmpOffset / 1000;
            if (tmpOffset % 1000 < 500) {
                scrollOffset = scrollOffset - 1;
            }

        }
        updateScrollThumb();

    }

    /**
     * Thumb length is proportional to the visible share: canvas 300 with content 900 gives 100.
     * When content fits, the thumb spans the canvas and every row counts as visible.
     */
    private void updateScrollThumb() {
        thumbHeight = 0;
        if (contentHeight <= getHeight()) {
            thumbHeight = getHeight();
            firstVisibleIndex = 0;
            lastVisibleIndex = items.length - 1;
        } else {
            thumbHeight = getHeight() * getHeight() / contentHeight;
        }
        scrollbarAdded = true;
    }

    /**
     * Walks up from the last row while a row's top lies below the viewport bottom, whose content y
     * is getHeight() - scrollOffset. When content fits, the last index is returned as is, which is
     * -1 for an empty list.
     */
    private int getLastVisibleIndex() {
        int fVisibleIndex=getItemCount()-1;
        if (getHeight() < contentHeight) {
            while (getItemPosition(fVisibleIndex )> getHeight() - scrollOffset) {
                fVisibleIndex--;
            }
        }

        return fVisibleIndex;
    }

    /**
     * Walks down from row 0 while a row ends above the viewport top at content y -scrollOffset.
     * With 40-pixel rows and offset -100, rows 0 and 1 end at 40 and 80, so row 2 is first.
     */
    private int getFirstVisibleIndex() {
        int fVisibleIndex = 0;
        if (get(0) != null) {
            while (getItemPosition(fVisibleIndex) + get(fVisibleIndex).getHeight() < -scrollOffset) {
                fVisibleIndex++;
            }
        }
        return fVisibleIndex;
    }

  
    

    /**
     * Gives every row the new width, keeps its height, then repaints.
     */
    private void resizeItems(int availableWidth) {
        for (int i = 0; i < items.length; i++) {

            items[i].changeSize(availableWidth, items[i].getHeight());
        }
        repaintList();
    }

    /**
     * Passes scrollbarWidth to each row so it can leave room for the thumb.
     */
    private void notifyScrollBarAdded() {
        for (int i = 0; i < items.length; i++) {
            items[i].scrollBarAdded(scrollbarWidth);
        }
    }

    private boolean areFocusImagesLoaded() {
        if (focusBottomImage == null || focusBottomLeftImage == null || focusBottomRightImage == null) {
            return false;
        }
        if (focusCenterImage == null || focusLeftImage == null || focusRightImage == null) {
            return false;
        }
        if (focusTopImage == null || focusTopLeftImage == null || focusTopRightImage == null) {
            return false;
        }
        return true;
    }

    /**
     * Finds a focusable row from index inclusive, searching down or up. If that direction has
     * none, it falls back to the last focusable row, or to 0 when no row is focusable. An empty
     * list or an index greater than size() returns index unchanged. With rows N, F, N, F, N: down
     * from 2, down from 4 and up from 0 all give 3.
     */
    public int getNextFocusableItem(int index, boolean down) {
        if (items.length == 0) {
            return index;
        }
        if (index > size()) {
            return index;
        }
        if (down) {
            for (int i = index; i < items.length; i++) {
                if (items[i].isFocusableItem()) {
                    return i;
                }
            }
            if (hasFocusableItem()) {
                return getNextFocusableItem(items.length - 1, false);
            } else {
                return 0;
            }
        } else {
            for (int i = index; i > -1; i--) {
                if (items[i].isFocusableItem()) {
                    return i;
                }
            }
            if (hasFocusableItem()) {
                return getNextFocusableItem(items.length - 1, false);
            } else {
                return 0;
            }
        }
    }

    protected final boolean hasFocusableItem() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isFocusableItem()) {
                return true;
            }
        }
        return false;
    }

    protected void keyPressed(int keyCode) {
        if (items.length == 0) {
            return;
        }
        
        int actionKeyCode = 0;
        
        // getGameAction throws for an invalid key code; such keys are dropped without a repaint.
        try {
        actionKeyCode=getGameAction(keyCode);    
        } catch (Exception e) {
            return;
        }
        
        int oldFocusIndex = getFocusedIndex();

        // UP and DOWN move focus and then resync commands. LEFT and RIGHT pass the raw key code to
        // the focused row. Any other mapped key only repaints.
        switch (actionKeyCode) {
            case Canvas.UP:
                moveFocusUp(actionKeyCode);
                updateCommands();
                break;

            case Canvas.DOWN:
                moveFocusDown(actionKeyCode);
                updateCommands();
                break;

            case Canvas.LEFT:
            case Canvas.RIGHT:

                if (getFocusedIndex() != -1) {
                    get(getFocusedIndex()).handleKeyPressed(keyCode);
                }
                break;

        }
       repaintList();
      
    }

    /**
     * Only UP and DOWN auto-repeat, by replaying keyPressed with the same code.
     */
    protected void keyRepeated(int keyCode) {        
        int gameAction = getGameAction(keyCode);

        switch (gameAction) {
            case UP:
            case DOWN:
                keyPressed(keyCode);
                break;
            default:
                break;
        }
    }

    public int getItemCount() {
        return items.length;
    }

    /**
     * Draws nothing until showNotify has run. Each row gets its background and, if inside the
     * visible range, its content. Translation accumulates: after the first translate by (tx,
     * scrollOffset), each later translate moves down by the previous row's height.
     */
    protected void paint(Graphics g) {
        synchronized (this) {
            if (!isVisible()) {
                return;
            }
            if (backgroundColor != -69) {
                int oldColor = g.getColor();
                g.setColor(backgroundColor);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(oldColor);
            } else if (getBackgroundImage() != null) {
                    drawTiledImage(g, getWidth(), getHeight(), getBackgroundImage());
            }
            // Recompute the visible index range.
            firstVisibleIndex = getFirstVisibleIndex();
            lastVisibleIndex = getLastVisibleIndex();
            // In right-to-left layouts the scrollbar sits on the left, so rows shift right by its
            // width; tx is reset after the first row because translation accumulates.
            int tx = 0;
            if (!Phone.isAlignmentLeftToRight()) {
                tx = scrollbarWidth;
            }
            int ty = scrollOffset;
            if (lastVisibleIndex == 0 && items.length == 0) {
                return;
            }

            BaseCustomItem currentItem = null;
            for (int i = 0; i <= items.length; i++) {
                if (i < items.length) {
                    currentItem = items[i];
                    g.translate(tx, ty);
                    int itemWidth = currentItem.getWidth();
                    int itemHeight = currentItem.getHeight();
                    // A row with a background image name switches the nine-piece images to that
                    // name. An unfocused row with a name still takes the framed path, and a
                    // focused row without one gets the fallback tile.
                    if (currentItem.isFocused()) {
                        if (currentItem.getFocusedBackgroundImage() != null) {
                            setFocusImageName(currentItem.getFocusedBackgroundImage());
                            paintItemBackground(g, itemWidth, itemHeight, true);
                        } else {
                            paintItemBackground(g, itemWidth, itemHeight, false);
                        }
                    } else {
                        if (currentItem.getUnfocusedBackgroundImage() != null) {
                            setFocusImageName(currentItem.getUnfocusedBackgroundImage());
                            paintItemBackground(g, itemWidth, itemHeight, true);
                        }
                    }
                    tx = 0;

                    if (i >= firstVisibleIndex && i <= lastVisibleIndex) {
                        currentItem.renderItem(g, itemWidth, itemHeight);
                    }
                    ty = itemHeight;
                }
            }
            // Paint scrollbar
            if (scrollbarAdded && thumbHeight > 0) {
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                paintScrollbar(g);
            }
        }
    }

    /**
     * Clearing visible turns paint into a no-op while the canvas is hidden.
     */
    protected void hideNotify() {
        super.hideNotify();
        this.visible = false;
    }

    /**
     * Rows are narrowed by scrollbarWidth when the scrollbar is reserved, and the first focusable
     * row gets focus if none has it. After that the canvas is marked visible, repainted, and its
     * commands are matched to the focused row.
     */
    protected void showNotify() {
        super.showNotify();
        if (scrollbarAdded) {
            resizeItems(getWidth() - scrollbarWidth);
        } else {
            resizeItems(getWidth());
        }
        if (getFocusedIndex() == -1) {
            setFocusedIndex(getNextFocusableItem(0, true), false);
        }
        this.visible = true;
        repaintList();
        updateCommands();

    }

    /**
     * Splits the name at its last '.' and loads the _c, _t and _b pieces, so "bar.png" uses
     * "bar_c.png", "bar_t.png" and "bar_b.png". If the middle piece comes back null, the exception
     * is caught before scrollbarWidth changes.
     */
    private void loadScrollbarImages(String imageName) {
        int index = imageName.lastIndexOf('.');
        String tname = imageName.substring(0, index);
        String text = imageName.substring(index);

        try {
            scrollbarMiddleImage = loadImage(tname + "_c" + text);
            scrollbarWidth = scrollbarMiddleImage.getWidth() + 3;
        } catch (Exception e) {

            e.printStackTrace();
        }
        try {
            scrollbarTopImage = loadImage(tname + "_t" + text);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            scrollbarBottomImage = loadImage(tname + "_b" + text);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * A ResultView with a plugin id asks the PluginStore. Otherwise, names starting with "http" go
     * to ImageFetcher and any other name is read as a resource; failures on those two paths are
     * printed and give null.
     */
    private Image loadImage(String imageName) {
        String pluginId=null;
        Image img=null;
        if(this instanceof ResultView) {
            pluginId = ((ResultView) this).getPluginId();
        }
       

        if (pluginId != null) {
              img = PluginStore.getInstance().getImage(pluginId, imageName);
        } else {
            try {
            if(imageName.startsWith("http")) {
                img = ImageFetcher.fetchImage(imageName);
            }
            else {
                img = Image.createImage(imageName);
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return img;
    }
    /**
     * Loads nine pieces named from the trimmed base name plus _tl, _t, _tr, _l, _c, _r, _bl, _b or
     * _br before the extension. A piece that loadImage returns as null makes areFocusImagesLoaded
     * false, and paint then uses the fallback tile.
     */
    private void loadFocusImages() {
        focusImageName = focusImageName.trim();
        int index = focusImageName.lastIndexOf('.');
        String tname = focusImageName.substring(0, index);
        String text = focusImageName.substring(index);
        
        try {
            focusTopRightImage = loadImage(tname + "_tr" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            focusTopImage = loadImage(tname + "_t" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            focusTopLeftImage = loadImage(tname + "_tl" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            focusRightImage = loadImage(tname + "_r" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            focusCenterImage = loadImage(tname + "_c" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            focusLeftImage = loadImage(tname + "_l" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            focusBottomRightImage = loadImage(tname + "_br" + text);
        } catch (Exception e) {
             System.out.println("Creating focus images "+focusImageName+" ERROR");
            e.printStackTrace();

        }
        try {
            focusBottomImage = loadImage(tname + "_b" + text);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            focusBottomLeftImage = loadImage(tname + "_bl" + text);

        } catch (Exception e) {
             System.out.println("Creating focus images "+focusImageName+" ERROR");
            e.printStackTrace();

        }
    }

    public Command getDefaultItemCommand() {
        return defaultCommand;
    }

   protected final  void scrollToFocusedInstantly(){
       scrollToFocused(false);
    }

    /**
     * Scrolls so the focused row's bottom meets the canvas bottom, or so the row is centered when
     * centerFocusedItem is set; scrollTo then clamps. With canvas 300 and a 50-pixel row at y 400,
     * the target is 300 - 400 - 50 = -150, placing the row at 250 to 300. Centering subtracts a
     * margin of 125, giving -275.
     */
    protected final void scrollToFocused(boolean animate) {
         if (getFocusedIndex() < 0 || getItemCount() <= 0 ) {
    return;
   }
        // This local shadows the field and holds only the centering margin.
        int scrollOffset=0;

  if (centerFocusedItem) {
      scrollOffset =  (getHeight() - get(focusedIndex).getHeight()) / 2;
  }
    int viewTop = getItemPosition(getFocusedIndex());
   int height =  get(getFocusedIndex()).getHeight();
    scrollTo(getHeight()-viewTop-height-scrollOffset,animate);
  }
 
    
    /**
     * Returns the largest step that still allows stopping in time. Speeds 1, 1 + speedStep and so
     * on are summed until the total reaches distance, and that speed is returned. With speedStep
     * 2, a distance of 6 gives 5, since 1 + 3 < 6 <= 1 + 3 + 5.
     */
    public int getSpeed(int distance) {
        int speed=1;
       int total=0;
       while(speed<maxScrollSpeed) {
           total += speed;
           if(distance<=total) return speed;
           speed+=speedStep;
       }
       return maxScrollSpeed;
   }
    /**
     * Clamps offset to the scroll range, then either jumps and repaints or starts the animation
     * thread; the lower bound applies only when content is taller than the canvas.
     */
    protected final void scrollTo(int offset, boolean animate) {
   if (contentHeight >getHeight()
    && offset < getHeight() - contentHeight) {
    offset = getHeight() - contentHeight;
   } else if (offset > 0) {
    offset = 0;
   }
   targetScroll = offset;

   // A jump also ends a running animation, whose loop then finds scrollOffset equal to
   // targetScroll.
   if (!animate && scrollOffset!=targetScroll) {
    scrollOffset = targetScroll;
    repaintList();

   } else if (targetScroll!=scrollOffset && !scrolling) {
    scrolling=true;
    // Each 25 ms frame raises the step by speedStep, caps it by getSpeed of the remaining
    // distance, moves toward targetScroll without overshooting, and repaints. From a distance of
    // 10 the steps are 1, 3, 5 and 1.
    new Thread() {
        public final void run() {
        // Starting at 1 - speedStep makes the first frame's step exactly 1.
        scrollSpeed=1-speedStep;
     while (targetScroll!=scrollOffset) {
           
            if(scrollSpeed < maxScrollSpeed) {
                scrollSpeed += speedStep;      
            }

      int distance=Math.abs(targetScroll-scrollOffset);
      int speed;
      if((speed = getSpeed(distance)) < scrollSpeed) {
        scrollSpeed=speed;
      }
        if ( targetScroll>scrollOffset) {
             scrollOffset += scrollSpeed;

    if (scrollOffset>targetScroll) {
scrollOffset=targetScroll;
    }
   } else if (targetScroll<scrollOffset) {
             scrollOffset -= scrollSpeed;
    if (scrollOffset<targetScroll) {
       scrollOffset= targetScroll;
     }
   }
     repaintList();
   
     try {
         Thread.sleep(25);
     } catch (Exception e) {
         e.printStackTrace();
     }
        }
    scrolling=false;
        }
    }.start();
   }
  }

  
}
