/*
 * Builds a full-screen GameCanvas UI from XML scripts as a stack of item groups, draws into the
 * offscreen buffer and turns key and pointer input into script hooks. init reads the canvas
 * section, sizes and centres the drawing area, registers the tag names with the parser and creates
 * the default group; notifyInitialised then ends the init phase. handleGlobalMessage creates
 * groups, widgets and plain items or runs global commands, and handleItemMessage runs per-item
 * commands; both mark changed areas through updateItem/updateUI and call refresh to redraw them.
 * refresh merges the dirty rectangles of all groups in z-order, lets each ItemGroup pick the items
 * to repaint, and flushes only the merged area. Selection state (selectedItem, lockedGroup,
 * lockedInput, focusStack) is shared by the commands, the input handlers and ItemGroup.draw;
 * deinit tears everything down and must come last.
 */
package com.nokia.mid.appl.mupe.ui;

import com.nokia.mid.appl.mupe.ClassMapper;
import com.nokia.mid.appl.mupe.ClientItemApi;
import com.nokia.mid.appl.mupe.ClientMain;
import com.nokia.mid.appl.mupe.ClientUIApi;
import com.nokia.mid.appl.mupe.ui.canvas.CanvasItem;
import com.nokia.mid.appl.mupe.ui.canvas.UICanvasData;
import com.nokia.mid.appl.mupe.ui.canvas.UICanvasScrollbar;
import com.nokia.mid.appl.mupe.xml.Bool;
import com.nokia.mid.appl.mupe.xml.Int;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class UICanvas extends GameCanvas implements UIInterface {

    /**
     * Every live group keyed by its id, the default group included; items are not stored here but
     * in each group's own items table.
     */
    private Hashtable groups; // Groups by id

    /**
     * Groups in back-to-front drawing order: index 0 is the default group (added first in init and
     * never moved by bringToFront or sendtoback), the last element is drawn on top, and
     * findGroupByCoords searches from the end.
     */
    public Vector zOrder; // Groups in drawing order

    /**
     * While true, refresh redraws every visible group in full and flushes the whole drawing area,
     * and updateItem ignores dirty rectangles because they would be redrawn anyway. Set by
     * updateUI(null), beginchange with fullupdate, the default group's on_show and
     * notifyInitialised; cleared by the next full refresh.
     */
    private boolean fullUpdate = true;

    private ClientUIApi cl;

    /**
     * Compatibility mode taken from the client at init: when true the screen is updated through
     * repaint() calls instead of GameCanvas.flushGraphics.
     */
    private boolean compMode = false;

    /**
     * Id of the default group; bringToFront and sendtoback compare against it so the background
     * group is never restacked.
     */
    private String id; // The main UI id

    /**
     * The item carrying the selector frame; it receives key events first, its attributes answer
     * $(selected.x) references, and its group draws the frame around it.
     */
    private CanvasItem selectedItem;

    private MediaLoader ml;

    /**
     * Shared XML document: each item owns a section named "group::id" here, and every script run
     * from input or network events gets a fresh "event" or "select" section added to it.
     */
    private XmlDocument dataDoc;

    /**
     * One Int parameter reused for every $(random.x) read; each read overwrites its value, so a
     * caller that kept an earlier result sees the new number.
     */
    private XmlParam randomIntParm;

    private Random random;

    /**
     * Lock flag passed to the last setSelectedItem call. While true, direction keys send
     * on_up/on_down hooks instead of moving the selector, fire release sends no on_select, pointer
     * clicks on items are dropped and the selector frame is not drawn.
     */
    private boolean lockedInput;

    /**
     * True from init until notifyInitialised: refresh draws nothing, key input is ignored and
     * hide/show do not reselect items.
     */
    private boolean initPhase;

    /**
     * Resources loaded by this canvas, keyed by reference name; getResourceItem consults it before
     * falling back to the client.
     */
    private Hashtable resources; // Hashtable of locally loaded static resources

    /**
     * Commands added through addCommand, kept so deinit and removeCommand can remove them from the
     * canvas again.
     */
    private Vector commands; // The commands currently in use

    /**
     * Volatile because input and network callbacks read it from other threads; true before init
     * and after deinit, and handleEvent and the input handlers return early while it is set.
     */
    private volatile boolean terminated = true;

    /**
     * allowUserInput gates all input and menu commands; the other four each gate one input kind.
     * An allowuserinput command with type "all" sets the master flag and resets the four to true.
     */
    private boolean allowUserInput = true,
            allowKeypadInput = true,
            allowGamekeyInput = true,
            allowMenuCommands = true,
            allowPointerInput = true;

    /**
     * Eight slots for the items read by reference0..reference7 references; filled by
     * setReferenceItem and cleared by deleteItem when a slot holds the deleted item or an item of
     * the deleted group.
     */
    private CanvasItem[] refItems = null;

    /**
     * Nesting depth of beginchange commands. Incremental refresh only draws while it is 0 and
     * CanvasItem.bufferedDraw is off; init starts it at 1 and notifyInitialised takes that hold
     * off again.
     */
    private int screenLocked = 0;

    /**
     * True between a request or resource-loading event and its completion; while true and an icon
     * exists, refresh paints the network status image over the top-right corner.
     */
    private boolean sendingRequest = false;

    /**
     * Graphics of the GameCanvas offscreen buffer, taken once in init; all groups draw into it and
     * refresh flushes parts of it.
     */
    private Graphics offscreenGraphics;

    /**
     * Loaded once per class from the jar; stays null if loading fails, which keeps
     * drawNetworkStatus false.
     */
    private static Image networkStatusImage = null;

    /**
     * Whether the status icon may be drawn; turned on when the image exists and off by the
     * hideloadingicon command.
     */
    private boolean drawNetworkStatus = false;

    /**
     * Where the status icon sits in drawing-area coordinates: top-right corner, computed once from
     * the width at the first successful load and shared by every canvas after that.
     */
    private static Rect statusImageRect = null;

    /**
     * The drawing area at origin (0, 0, realWidth, realHeight); group visible rectangles are
     * clipped against it.
     */
    private Rect screenRes = new Rect();

    private Rect groupRect = new Rect();

    /**
     * Size of the drawing area and its offset inside the physical canvas. With a centred default
     * size realX/realY are the side margins, and every draw and flush adds them.
     */
    private int realWidth = 0,
            realHeight = 0,
            realX = 0,
            realY = 0;

    /**
     * Selectable item found under the pointer at press time; on_fire_up goes to it on release and
     * on_select only if the release lands on it again.
     */
    private CanvasItem clickedItem = null;

    /**
     * Group found under the pointer at press time; drag and release events are reported to it with
     * coordinates relative to its origin.
     */
    private ItemGroup draggedGroup = null;

    /**
     * Selector colour: -1 means auto (the inverse of the group background), -2 means no frame at
     * all, any other value is an RGB colour.
     */
    private int selectorColor = -1; // "auto"

    /**
     * Selector colour saved when a commondialog is built, so setselectorcolor "previous" can
     * restore it afterwards.
     */
    private int prevSelectorColor = -1;

    /**
     * Root group created in init that covers the whole drawing area; it is the fallback context
     * for scripts, events and key hooks.
     */
    private ItemGroup defaultGroup;

    /**
     * Scratch rectangles reused by refresh, updateItem and the collision commands to avoid
     * allocating on each call; created in init.
     */
    private Rect intRect,
            unionRect,
            tempRect,
            tempRect2;

    private Rect selRect = new Rect();

    /**
     * Heights of the small, medium and large system fonts, built once and shared by all canvases;
     * groups expose them through getAttribute.
     */
    static XmlParam smallFontHeight = null,
            mediumFontHeight = null,
            largeFontHeight = null;

    /**
     * Maps the parser's tag codes to this class's indices into tags, so the switch statements can
     * use the g_, widget and i_ constants.
     */
    private int[] tagCodeMap = null;

    /**
     * Parser module code for this class, registered once per class load together with the tag
     * list; -1 until then.
     */
    private static int moduleCode = -1;

    /**
     * Group that confines selection and pointer input; set when a modal group is shown or a group
     * is selected with lock, cleared when it is hidden or released.
     */
    private ItemGroup lockedGroup = null;

    /**
     * Taken from the canvas section in init; useDefaultSize ends true only when the client's
     * default size is actually used in full-screen mode.
     */
    private boolean isFullScreen,
            useDefaultSize;

    /**
     * Stack of Modality entries: each modal group that is shown pushes the selection it takes over
     * from, and hiding a modal group pops and restores the latest one.
     */
    private Vector focusStack = new Vector();

    /**
     * Reference to this canvas as UIInterface, passed by ItemGroup.handleEvent to the client when
     * options are shown.
     */
    UIInterface _ui = this;

    /**
     * Tag names registered with the parser; each position must match the numeric constant below,
     * since tagCodeMap translates parser codes back into these indices.
     */
    private static String[] tags = {
        "move", // 0
        "select", // 1
        "hide", // 2
        "show", // 3
        "allowuserinput", // 4
        "bringtofront", // 5
        "setselectable", // 6
        "beginchange", // 7
        "endchange", // 8
        "setcolors", // 9
        "anchoritem", // 10
        "setselectorcolor", // 11
        "sendtoback", // 12
        "hideloadingicon", // 13
        "overrideselector", // 14
        "moveselector", // 15
        "clearfocus", // 16
        "group",
        "progressbar",
        "commondialog",
        "iconlist",
        "listview",
        "menu",
        "ibutton", // 23
        "choicegroup",
        "multichoicegroup",
        "editfield",
        "gridview",
        "textpane",
        "numberselector",
        "iconselector", // 30
        "additem", // 31
        "removeitem",
        "choice",
        "removechoice",
        "clear",
        "selectitem",
        "disable", // 37
        "outside",
        "intersects",
        "inside",
        "scroll",
        "resize"
    };

    // Global commands
    private static final byte g_move = 0,
            g_select = 1,
            g_hide = 2,
            g_show = 3,
            g_allowuserinput = 4,
            g_bringtofront = 5,
            g_setselectable = 6,
            g_beginchange = 7,
            g_endchange = 8,
            g_setcolors = 9,
            g_anchoritem = 10,
            g_setselectorcolor = 11,
            g_sendtoback = 12,
            g_hideloadingicon = 13,
            g_overrideselector = 14,
            g_moveselector = 15,
            g_clearfocus = 16,
            // Widget creation
            group = 17,
            progressbar = 18,
            commondialog = 19,
            iconlist = 20,
            listview = 21,
            menu = 22,
            ibutton = 23,
            choicegroup = 24,
            multichoicegroup = 25,
            editfield = 26,
            gridview = 27,
            textpane = 28,
            numberselector = 29,
            iconselector = 30,
            // ItemGroup methods
            i_additem = 31,
            i_removeitem = 32,
            i_choice = 33,
            i_delete = 34,
            i_clear = 35,
            i_select = 36,
            i_disable = 37,
            i_outside = 38,
            i_intersects = 39,
            i_inside = 40,
            i_scroll = 41,
            i_resize = 42;
    /**
     * Pointer position of the last press that landed on a scrollbar item, in canvas coordinates.
     */
    int clickX, clickY;

    /**
     * Passing false keeps key events flowing to keyPressed/keyReleased/keyRepeated; all other
     * state stays unset until init.
     */
    public UICanvas() {
        super(false);
    }

    /**
     * Ignores the request before init or after deinit (no loader) and when requester or path is
     * missing; otherwise the media loader fetches the image and reports back to the requester,
     * with this canvas as the UI and a fixed kind code of 1.
     */
    public void loadImage(Object requester, Object target, String path, int mode) {
        if ((requester == null) || (path == null) || (ml == null)) {
            return;
        }
        ml.loadMedia(this, 1, requester, target, path, mode);
    }

    /**
     * Looks a group up by id; a null id gives null instead of a Hashtable exception.
     */
    private ItemGroup getGroup(String id) {
        if (id == null) {
            return null;
        }
        return (ItemGroup) groups.get(id);
    }

    /**
     * When groupId is null or equal to id, id names a group and is looked up in groups; otherwise
     * the group is found first and id is searched in its items. For example getItem("menu",
     * "menu") returns the group itself, while getItem("menu", "ok") returns item ok inside it or
     * null.
     */
    public Object getItem(String groupId, String id) {
        if (id == null) {
            return null;
        }
        if ((groupId != null) && !groupId.equals(id)) {
            ItemGroup group = (ItemGroup) groups.get(groupId);
            if (group == null) {
                return null;
            }
            return group.items.get(id);
        } else {
            return groups.get(id);
        }
    }

    /**
     * Precondition: i is 0..7 and the canvas is initialised, since refItems has eight slots and is
     * null before init and after deinit.
     */
    public void setReferenceItem(int i, UIItemInterface item) {
        refItems[i] = (CanvasItem) item;
    }

    /**
     * Resolution order: names starting with "static." go straight to the client; "a.b" looks up
     * local root a and asks it for sub-resource b; a plain name looks up the local table. Anything
     * not found locally, e.g. "icons.ok" when icons is not local, falls back to the client.
     */
    public Resource getResourceItem(String reference) {
        Resource root, resource;
        if (reference == null) {
            return null;
        }

        if (reference.startsWith("static.")) {
            return cl.getResourceItem(reference);
        }

        int i = reference.indexOf('.');
        if (i > 0) {
            String parent, child;
            child = reference.substring(i + 1);
            parent = reference.substring(0, i);
            root = (Resource) resources.get(parent);
            if (root != null) {
                if ((resource = root.getSubResource(child)) != null) {
                    return resource;
                }
            }
        } else {
            root = (Resource) resources.get(reference);
            if (root != null) {
                return root;
            }
        }

        return cl.getResourceItem(reference);
    }

    /**
     * A second resource with the same reference replaces the first in the table.
     */
    public void addResourceItem(String reference, Resource resource) {
        resources.put(reference, resource);
    }

    /**
     * Draws pending changes into the offscreen buffer and pushes them to the screen; every path
     * returns 0. Nothing is drawn during the init phase, nor, without a full update, while
     * beginchange holds the screen or bufferedDraw is on; the dirty rectangles stay queued in the
     * groups until a later call.
     */
    public synchronized int refresh() {
        if ((initPhase) || !(fullUpdate || ((screenLocked <= 0) && !CanvasItem.bufferedDraw))) {
            return 0;
        }

        ItemGroup g;
        // Full update: each group recomputes its screen position and draws itself completely in
        // z-order, then the whole drawing area is flushed at once.
        if (fullUpdate) {
            for (Enumeration e = zOrder.elements(); e.hasMoreElements();) {
                g = (ItemGroup) e.nextElement();
                g.calcRealXY();
                g.draw(offscreenGraphics);
            }
            if (compMode) {
                repaint();
            } else {
                flushGraphics(realX, realY, realWidth, realHeight);
            }
            fullUpdate = false;
            // In flush mode the status icon is painted into the buffer after the flush, so it
            // reaches the screen with the next flush that covers its corner.
            if (sendingRequest && drawNetworkStatus) {
                // Group drawing leaves the Graphics translated to the last group's origin, so
                // translation is reset to the canvas origin before clipping to the icon's corner.
                offscreenGraphics.translate(-offscreenGraphics.getTranslateX(), -offscreenGraphics.getTranslateY());
                offscreenGraphics.setClip(realWidth - networkStatusImage.getWidth(), 0, networkStatusImage.getWidth(), networkStatusImage.getHeight());
                offscreenGraphics.drawImage(networkStatusImage, statusImageRect.x, statusImageRect.y, Graphics.TOP | Graphics.LEFT);
            }
            return 0;
        }

        // Incremental update: unionRect collects the screen-coordinate area that must be flushed
        // while groups are visited from bottom to top.
        unionRect.reset();
        for (Enumeration e = zOrder.elements(); e.hasMoreElements();) {
            g = (ItemGroup) e.nextElement();
            // Hidden groups are skipped and keep any dirty area they recorded.
            if (!g.visible) {
                continue;
            }
            // Clean groups are skipped until the first dirty group has seeded the union; after
            // that every group is checked against it.
            if ((unionRect.w != 0) || (g.updateRect.w != 0)) {
                // The first dirty group seeds the union; its updateRect is group-relative, so the
                // group position is added. A group at (10,20) with updateRect (0,0,5,5) gives a
                // union of (10,20,5,5).
                if (unionRect.w == 0) {
                    unionRect.copy(g.updateRect);
                    unionRect.x += g.rect.x;
                    unionRect.y += g.rect.y;
                    // prepareDraw returns how many entries it queued for redrawing, so draw runs
                    // only if something needs painting.
                    if (g.prepareDraw() > 0) {
                        g.draw(offscreenGraphics);
                    }
                    continue;
                }

                // A group above the union that overlaps it must repaint the overlap, or the lower
                // group's redraw would cover it; tempRect holds the overlap in screen coordinates.
                if (Rect.intersection(g.rect, unionRect, tempRect)) { // Group intersects union
                    // A clean group takes the overlap, converted back to its own coordinates, as
                    // its dirty area.
                    if (g.updateRect.w == 0) {
                        g.updateRect.copy(tempRect);
                        g.updateRect.x -= g.rect.x;
                        g.updateRect.y -= g.rect.y;
                    } else {
                        g.updateRect.x += g.rect.x;
                        g.updateRect.y += g.rect.y;
                        Rect.union(g.updateRect, tempRect, g.updateRect);
                        Rect.union(unionRect, g.updateRect, unionRect);
                        g.updateRect.x -= g.rect.x;
                        g.updateRect.y -= g.rect.y;
                    }
                } else if (g.updateRect.w != 0) {
                    // A dirty group apart from the union widens it by its own area, in screen
                    // coordinates, so that area is flushed too.
                    tempRect.copy(g.updateRect);
                    tempRect.x += g.rect.x;
                    tempRect.y += g.rect.y;
                    Rect.union(unionRect, tempRect, unionRect);
                }

                // Draws this group if it now has a dirty area and prepareDraw queued something.
                if ((g.updateRect.w != 0) && (g.prepareDraw() > 0)) {
                    g.draw(offscreenGraphics);
                }
            }
        }
        // The status icon is painted last so it stays on top, and its corner is flushed separately
        // from the union.
        if (sendingRequest && drawNetworkStatus) {
            offscreenGraphics.translate(-offscreenGraphics.getTranslateX(), -offscreenGraphics.getTranslateY());
            offscreenGraphics.setClip(realWidth - networkStatusImage.getWidth(), 0, networkStatusImage.getWidth(), networkStatusImage.getHeight());
            offscreenGraphics.drawImage(networkStatusImage, statusImageRect.x, statusImageRect.y, Graphics.TOP | Graphics.LEFT);
            if (compMode) {
                repaint(realX + statusImageRect.x, realY + statusImageRect.y, statusImageRect.w + 1, statusImageRect.h + 1);
            } else {
                flushGraphics(realX + statusImageRect.x, realY + statusImageRect.y, statusImageRect.w + 1, statusImageRect.h + 1);
            }
        }

        // Flushes the merged area shifted by the drawing-area offset and one pixel wider and
        // taller: a union of (10,20,30,40) with realX=realY=0 flushes (10,20,31,41).
        if (compMode) {
            repaint(realX + unionRect.x, realY + unionRect.y, unionRect.w + 1, unionRect.h + 1);
        } else {
            flushGraphics(realX + unionRect.x, realY + unionRect.y, unionRect.w + 1, unionRect.h + 1);
        }
        return 0;
    }

    public ClientItemApi getClientApi() {
        return cl;
    }

    /**
     * Prepares the canvas for a new description tree and returns 0. It must run before
     * notifyInitialised and anything else; it resets selection state, rebuilds all tables, sizes
     * the drawing area and creates the default group, leaving initPhase set and the screen locked.
     */
    public synchronized int init(ClientUIApi cl, XmlDocument tree, XmlSection end) {

        lockedGroup = null;

        // Compatibility mode decides whether later updates go through repaint or flushGraphics.
        compMode = cl.useCompatibilityMode();

        selectorColor = -1;
        prevSelectorColor = -1;

        // initPhase blocks refresh and input until notifyInitialised; terminated is cleared so
        // events are handled again.
        initPhase = true;
        terminated = false;

        groups = new Hashtable();
        zOrder = new Vector();
        resources = new Hashtable();

        // User input starts disabled; scripts must enable it with an allowuserinput command.
        allowUserInput = false;

        intRect = new Rect();
        tempRect = new Rect();
        tempRect2 = new Rect();
        unionRect = new Rect();

        this.cl = cl;
        // Parameter type 2 is used throughout with Int values.
        randomIntParm = new XmlParam(new Int(0), 2);
        random = new Random(System.currentTimeMillis());

        // The font heights are static and computed only once, by the first canvas that
        // initialises.
        if (smallFontHeight == null) {
            smallFontHeight = new XmlParam(new Int(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()), 2);
            mediumFontHeight = new XmlParam(new Int(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight()), 2);
            largeFontHeight = new XmlParam(new Int(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()), 2);
        }

        // fullscreen defaults to true; defaultsize may be "true", "false" or a size such as
        // "176x208".
        isFullScreen = this.cl.evaluateBoolParam("/canvas/", this, null, tree, end, "fullscreen", true);
        String defaultTmp = this.cl.evaluateStringParam("/canvas/", this, null, tree, end, "defaultsize", "false");
        useDefaultSize = defaultTmp.equals("true");
        int defaultWidth = -1,
                defaultHeight = -1;

        // A size string is split at its first x. The x must sit past index 2, so "176x208" gives
        // 176 by 208 while "96x65" is ignored. A number that fails to parse keeps -1, which later
        // rejects the size.
        if (!useDefaultSize && (defaultTmp != null)) {
            int x = defaultTmp.indexOf("x");
            if (x > 2) {
                try {
                    defaultWidth = Integer.parseInt(defaultTmp.substring(0, x));

                    defaultHeight = Integer.parseInt(defaultTmp.substring(x + 1));
                } catch (Exception e) {
                }
            }
        }

        // Full-screen mode is set before the size is chosen, since the full-screen and normal
        // screen sizes differ.
        setFullScreenMode(isFullScreen);

        // The client's default size is centred in the full screen: a 240-pixel-wide screen with a
        // 176-pixel default gives realX = (240 - 176) / 2 = 32.
        if (isFullScreen && useDefaultSize) {
            realWidth = this.cl.getDefaultWidth();
            realHeight = this.cl.getDefaultHeight();
            realX = (this.cl.getFullscreenWidth() - realWidth) / 2;
            realY = (this.cl.getFullscreenHeight() - realHeight) / 2;
        } else {
            // From here on useDefaultSize is false, so it reflects only the branch above.
            useDefaultSize = false;
            // An explicit size is used only in full-screen mode, when both values are positive and
            // it fits the screen; it is centred the same way.
            if (isFullScreen && (defaultWidth > 0) && (defaultHeight > 0)
                    && (defaultWidth <= this.cl.getFullscreenWidth()) && (defaultHeight <= this.cl.getFullscreenHeight())) {
                realWidth = defaultWidth;
                realHeight = defaultHeight;
                realX = (this.cl.getFullscreenWidth() - realWidth) / 2;
                realY = (this.cl.getFullscreenHeight() - realHeight) / 2;
            } else { // Use full screen
                // Otherwise the drawing area is the whole full-screen or normal-screen size.
                realWidth = isFullScreen ? this.cl.getFullscreenWidth() : this.cl.getScreenWidth();
                realHeight = isFullScreen ? this.cl.getFullscreenHeight() : this.cl.getScreenHeight();
            }
        }

        // Taken after the size is set; all later drawing goes through this Graphics.
        offscreenGraphics = getGraphics();

        sendingRequest = false;
        // The status icon is loaded once per class; its rectangle is placed at the top-right of
        // the drawing area, because getWidth already returns realWidth here. A load failure leaves
        // the icon null and the status display off.
        if (networkStatusImage == null) {
            try {
                networkStatusImage = Image.createImage("/mupe_load.png");
                statusImageRect = new Rect(getWidth() - networkStatusImage.getWidth(), 0, networkStatusImage.getWidth(), networkStatusImage.getHeight());
            } catch (Exception e) {
            }
        }
        if (networkStatusImage != null) {
            drawNetworkStatus = true;
        }

        // Tags are registered with the parser only by the first canvas; the code map is fetched on
        // every init.
        if (moduleCode == -1) {
            moduleCode = this.cl.getParser().registerModule(getClass().getName());
            this.cl.getParser().registerTags(moduleCode, tags);
        }

        tagCodeMap = this.cl.getParser().getTagCodeMap(moduleCode);

        // Holds incremental drawing until notifyInitialised decrements the counter again.
        screenLocked = 1;
        commands = new Vector();
        lockedInput = false;

        // Commands on this canvas are reported to the client.
        setCommandListener(this.cl);

        ml = this.cl.getMediaLoader();

        dataDoc = new XmlDocument("objects");

        // Eight slots for reference0 to reference7.
        refItems = new CanvasItem[8];

        // The default group is built like any other item but with no parent group; its init sizes
        // it from getWidth/getHeight, which return the drawing area.
        defaultGroup = new ItemGroup();

        screenRes.x = 0;
        screenRes.y = 0;
        screenRes.w = realWidth;
        screenRes.h = realHeight;

        defaultInit("/canvas/", null, null, defaultGroup, tree, end);

        ((Int) defaultGroup.parmWidth.value).value = realWidth;
        ((Int) defaultGroup.parmHeight.value).value = realHeight;
        // Position and visible area are forced to the drawing-area origin, whatever x/y the script
        // gave.
        defaultGroup.rect.copy(screenRes);
        defaultGroup.visibleRect.copy(screenRes);

        // The default group's id becomes the canvas id; it goes first in zOrder so it is drawn at
        // the back.
        id = defaultGroup.id;
        groups.put(id, defaultGroup);
        zOrder.addElement(defaultGroup);

        // Clears lockedInput; selection is chosen later in notifyInitialised.
        setSelectedItem(null, false);

        return 0;
    }

    /**
     * Layout code that calls ui.getWidth gets the drawing-area width, not the physical canvas
     * width, once init has set it.
     */
    public int getWidth() {
        // Before init (while GameCanvas builds its buffer) the canvas's own size.
        return realWidth > 0 ? realWidth : super.getWidth();
    }

    /**
     * Same as getWidth: the drawing-area height once set, the canvas height before.
     */
    public int getHeight() {
        return realHeight > 0 ? realHeight : super.getHeight();
    }

    /**
     * Completes init: runs the default group's on_create script, unlocks the screen, selects the
     * first selectable item if nothing is selected and input is unlocked, ends the init phase and
     * flushes the drawing area.
     */
    public void notifyInitialised() {
        // bufferedDraw makes refresh calls from the on_create script skip drawing, so the screen
        // is not updated piece by piece.
        CanvasItem.bufferedDraw = true;
        handleEvent(defaultGroup, "on_create");
        CanvasItem.bufferedDraw = false;

        // Forces the next refresh to redraw every group; that redraw waits for the next refresh
        // call, because calls made before initPhase is cleared return early.
        fullUpdate = true;

        // Takes off the hold set by init but never goes below zero, since script
        // beginchange/endchange may already have changed the count.
        screenLocked--;
        if (screenLocked < 0) {
            screenLocked = 0;
        }
        if (!lockedInput && (selectedItem == null)) {
            resetSelectedItem();
        }
        initPhase = false;

        if (compMode) {
            repaint();
        } else {
            flushGraphics(realX, realY, realWidth, realHeight);
        }
    }

    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Tears the canvas down and returns 0. terminated is set first, so handleEvent returns at once
     * and no on_delete scripts run while groups and items are removed.
     */
    public synchronized int deinit() {
        terminated = true;
        screenLocked = 0;
        CanvasItem.bufferedDraw = false;
        // Detaching the listener first stops command events from reaching the client while
        // commands are removed.
        setCommandListener(null);

        UICommand cmd;
        // Each command is deinitialised and removed from the canvas through
        // Displayable.removeCommand, then the list is dropped.
        for (Enumeration e = commands.elements(); e.hasMoreElements();) {
            cmd = (UICommand) e.nextElement();
            cmd.deinit();
            removeCommand(cmd);
        }
        commands.removeAllElements();
        commands = null;

        ml = null;
        cl = null;
        selectedItem = null;
        lockedGroup = null;

        // Wakes one thread waiting on this canvas's monitor, which this synchronized method holds.
        this.notify();

        // Each group's deinit also deinitialises its own items, so items need no separate loop;
        // selectedItem is already null, so no reselection happens.
        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            defaultDeinit((ItemGroup) e.nextElement());
        }
        groups.clear();
        zOrder.removeAllElements();

        Resource res;
        for (Enumeration e = resources.elements(); e.hasMoreElements();) {
            res = (Resource) e.nextElement();
            res.deinit();
        }
        resources.clear();

        groups = null;
        zOrder = null;
        resources = null;

        refItems = null;

        dataDoc = null;

        return 0;
    }

    /**
     * False once commands are gone, while user input is off, or while menu commands are disabled;
     * otherwise whether the command was added here.
     */
    public boolean hasCommand(UICommand cmd) {
        if ((commands != null) && allowUserInput) {
            if (!allowMenuCommands) {
                return false;
            }
            return commands.contains(cmd);
        }
        return false;
    }

    /**
     * A null rectangle requests a full redraw. An empty one is ignored. Any other is recorded as a
     * dirty area of the default group, whose coordinates are those of the drawing area.
     */
    public void updateUI(Rect updateRect) {
        if (updateRect == null) {
            fullUpdate = true;
            return;
        }

        if ((updateRect.w <= 0) || (updateRect.h <= 0)) {
            return;
        }

        updateItem(defaultGroup, updateRect);
    }

    /**
     * Records that a rectangle of an item or group needs redrawing, without drawing. ir is
     * group-relative for items and in drawing-area coordinates for groups; it is changed
     * temporarily and restored before returning. Ignored during a full update or for empty
     * rectangles.
     */
    public synchronized void updateItem(UIItemInterface it, Rect ir) {
        // Nothing to record during a full update, since every group is redrawn anyway.
        if (fullUpdate) {
            return;
        }
        if ((ir.w <= 0) || (ir.h <= 0)) {
            return;
        }

        CanvasItem item = (CanvasItem) it;
        ItemGroup group;

        // An item without a parent group is itself a group.
        if (item.itemGroup == null) {
            group = (ItemGroup) it;
        } else {
            group = (ItemGroup) item.itemGroup;
            // The selector frame extends two pixels outside the item, so the dirty area grows by 2
            // on each side: (10,10,20,20) becomes (8,8,24,24).
            if ((item == selectedItem)
                    && selectedItem.drawSelector) {
                ir.x -= 2;
                ir.y -= 2;
                ir.w += 4;
                ir.h += 4;
            }
        }

        // A transparent group, or a rounded group whose corner strips are touched, shows what lies
        // beneath it, so the area is passed to the default group in drawing-area coordinates and
        // refresh then spreads it to the groups above.
        if ((group.style == ItemGroup.BGD_TRANSPARENT)
                || ((group.style == ItemGroup.BGD_ROUNDED)
                && group.intersectsCorners(ir))) {
            int startX = ir.x;
            int startY = ir.y;
            // Item coordinates are group-relative and need the group offset; a group's own
            // rectangle is already absolute.
            if (it != group) {
                ir.x += group.rect.x;
                ir.y += group.rect.y;
            }
            // Only the on-screen part of the area is passed on.
            if (Rect.intersection(ir, group.visibleRect, tempRect)) {
                updateUI(tempRect);
            }
            // Restores the caller's rectangle after the temporary shift.
            ir.x = startX;
            ir.y = startY;
        } else {
            // visibleRect is absolute, so for items it is shifted into group coordinates for the
            // intersection and shifted back afterwards.
            if (item.itemGroup != null) {
                group.visibleRect.x -= group.rect.x;
                group.visibleRect.y -= group.rect.y;
            }
            if (Rect.intersection(ir, group.visibleRect, tempRect)) {
                // For a group, the clipped area is converted to group-relative coordinates,
                // because updateRect is kept relative to the group.
                if (item.itemGroup == null) {
                    tempRect.x -= group.rect.x;
                    tempRect.y -= group.rect.y;
                }
                // A width of 0 means no pending area, so the new one is copied instead of merged.
                if (group.updateRect.w == 0) {
                    group.updateRect.copy(tempRect);
                } else {
                    Rect.union(group.updateRect, tempRect, group.updateRect);
                }
            }
            if (item.itemGroup != null) {
                group.visibleRect.x += group.rect.x;
                group.visibleRect.y += group.rect.y;
            }
        }
        // Undoes the selector widening, so the caller's rectangle ends unchanged.
        if ((item == selectedItem)
                && selectedItem.drawSelector) {
            ir.x += 2;
            ir.y += 2;
            ir.w -= 4;
            ir.h -= 4;
        }
    }

    /**
     * Re-runs moveItem at the current position with no delta, which marks the old and new areas
     * dirty and moves the items anchored to this one.
     */
    public void notifyResize(UIItemInterface g) {
        CanvasItem item = (CanvasItem) g;
        moveItem(item, item.x, item.y, 0, 0);
    }

    /**
     * The command is added to the canvas and remembered for removal and teardown.
     */
    public void addCommand(UICommand cmd) {
        getDisplayable().addCommand(cmd);
        commands.addElement(cmd);
    }

    /**
     * Finds the first command with the given non-empty id. A non-empty item removes only that
     * entry from a submenu command and leaves the command, returning false if it is not a submenu;
     * an empty item removes and deinitialises the whole command. item must not be null; pass ""
     * for the whole command.
     */
    public boolean removeCommand(String id, String item) {
        if ((id == null) || (id.length() == 0)) {
            return false;
        }

        String cId;
        UICommand cmd;
        for (Enumeration e = commands.elements(); e.hasMoreElements();) {
            cmd = (UICommand) e.nextElement();
            cId = cmd.getId();
            if ((cId != null) && (cId.length() > 0) && cId.equals(id)) {
                if (item.length() > 0) {
                    try {
                        return ((UISubmenu) cmd).removeSubmenuItem(item);
                    } catch (Exception s) {
                        return false;
                    }
                }
                getDisplayable().removeCommand(cmd);
                cmd.deinit();
                commands.removeElement(cmd);
                return true;
            }
        }
        return false;
    }

    public XmlDocument getDataDocument() {
        return dataDoc;
    }

    /**
     * Turns a $(section.id) script reference into a parameter. The sections selected, random,
     * reference0..7 (ref, ref0..ref7), this and resources give a placeholder whose type (10 to 21)
     * tells evaluateDynamicReference what to read at evaluation time; other sections are resolved
     * now to an attribute parameter of a concrete item.
     */
    public XmlParam getReferencedVariable(Object obj, String section, String id) {
        CanvasItem testItem = (CanvasItem) obj;
        String group = null;

        // Type 10: read from whatever item is selected when the reference is evaluated.
        if (section.equals("selected")) {
            return new XmlParam(id, 10);
        }

        if (section.equals("random")) {
            return new XmlParam(id, 21);
        }

        // Types 11 to 18 stand for reference slots 0 to 7 in order, each with a long and a short
        // spelling.
        if (section.equals("reference")
                || section.equals("reference0")
                || section.equals("ref0")
                || // short
                section.equals("ref")) {
            return new XmlParam(id, 11);
        } else if (section.equals("reference1")
                || section.equals("ref1") // short
                ) {
            return new XmlParam(id, 12);
        } else if (section.equals("reference2")
                || section.equals("ref2") // short
                ) {
            return new XmlParam(id, 13);
        } else if (section.equals("reference3")
                || section.equals("ref3") // short
                ) {
            return new XmlParam(id, 14);
        } else if (section.equals("reference4")
                || section.equals("ref4") // short
                ) {
            return new XmlParam(id, 15);
        } else if (section.equals("reference5")
                || section.equals("ref5") // short
                ) {
            return new XmlParam(id, 16);
        } else if (section.equals("reference6")
                || section.equals("ref6") // short
                ) {
            return new XmlParam(id, 17);
        } else if (section.equals("reference7")
                || section.equals("ref7") // short
                ) {
            return new XmlParam(id, 18);
        }

        // Type 19 reads from the object the script runs for, type 20 from a local resource.
        if (section.equals("this")) {
            return new XmlParam(id, 19);
        } else if (section.equals("resources")) {
            return new XmlParam(id, 20);
        } else if (section.equals("group")) {
            if (testItem == null) {
                return null;
            }
            if (testItem.group == null) {
                return null;
            }
            testItem = testItem.itemGroup;
        } else if (section.equals("global")) {
            testItem = defaultGroup;
        } else {
            // Otherwise section names an item. Without a dot in id, the item is searched in the
            // current group (or inside the current object if it is a group), then taken as a group
            // name. With a dot, section is a group and the text before the dot an item in it:
            // $(menu.ok.x) reads x of item ok in group menu.
            int j = id.indexOf('.');
            if (j <= 0) {
                if (testItem != null) {
                    if (testItem.itemGroup == null) {
                        testItem = (CanvasItem) ((ItemGroup) testItem).items.get(section);
                    } else {
                        testItem = (CanvasItem) ((ItemGroup) testItem.itemGroup).items.get(section);
                    }
                }
                if (testItem == null) {
                    testItem = (CanvasItem) groups.get(section);
                }
            } else {
                group = id.substring(0, j);
                id = id.substring(j + 1);
                testItem = (CanvasItem) getItem(section, group);
            }
        }

        // Missing items are reported with the full reference text and give null.
        if (testItem == null) {
            if (group == null) {
                cl.reportError("Item not found in reference: $(" + section + "." + id + ")", this, null, null, null, null);
            } else {
                cl.reportError("Item not found in reference: $(" + section + "." + group + "." + id +
                        ")", this, null, null, null, null);
            }
            return null;
        }
        // The client reads the named attribute; an unknown attribute is reported the same way.
        XmlParam retVal = cl.getItemAttribute(this, (UIItemInterface) testItem, id);
        if (retVal == null) {
            if (group == null) {
                cl.reportError("Variable not found in reference: $(" + section + "." + id + ")", this, null, null, null, null);
            } else {
                cl.reportError("Variable not found in reference: $(" + section + "." + group + "." + id +
                        ")", this, null, null, null, null);
            }
            return null;
        }
        return retVal;
    }

    /**
     * Resolves the placeholder parameters made by getReferencedVariable at evaluation time.
     * Unknown types give null.
     */
    public XmlParam evaluateDynamicReference(Object obj, XmlParam parm) {
        int refIndex = 0;
        switch (parm.type) {
            case 10: { // selected
                return cl.getItemAttribute(this, (UIItemInterface) selectedItem, (String) parm.value);

            }
            // The cases fall through, adding one per step: type 11 reads slot 0, 12 slot 1 and 18
            // slot 7; type 14 passes three increments and reads refItems[3].
            case 18:
                refIndex++;
            case 17:
                refIndex++;
            case 16:
                refIndex++;
            case 15:
                refIndex++;
            case 14:
                refIndex++;
            case 13:
                refIndex++;
            case 12:
                refIndex++;
            case 11: { // reference0 .. reference7
                return cl.getItemAttribute(this, (UIItemInterface) refItems[refIndex], (String) parm.value);
            }
            case 19: { // this
                return cl.getItemAttribute(this, (UIItemInterface) obj, (String) parm.value);

            }
            // Fills the shared Int with a new random value on every read and returns the same
            // parameter object.
            case 21: { // random
                Int w = (Int) randomIntParm.value;
                w.value = random.nextInt();
                return randomIntParm;
            }
            // Only locally loaded resources are searched, returned as their base64 parameter;
            // unknown names give null.
            case 20: { // resources
                Resource res;
                if ((res = (Resource) resources.get((String) parm.value)) == null) {
                    return null;
                }
                return res.getBase64Parm();
            }
            default:
                return null;
        }
    }

    /**
     * Creates one item from a tag the parser does not know; returns 0 on success and -1 on
     * failure. The class name is built from the tag with its first letter upper-cased, so tag
     * "text" becomes "com.nokia.mid.appl.mupe.ui.canvas.UICanvasText", then passed through
     * ClassMapper and instantiated by reflection.
     */
    private int append(Object obj, String group, XmlDocument tree, XmlSection end) {
        if (end == null) {
            return -1;
        }

        // With no context object the default group serves as context.
        if (obj == null) {
            obj = defaultGroup;
        }

        String newClass = "com.nokia.mid.appl.mupe.ui.canvas.UICanvas" +
                end.tag.substring(0, 1).toUpperCase() + end.tag.substring(1);
        Class clazz;
        CanvasItem newItem = null;
        // Default parameter values for the new item are looked up under "/canvas/<tag>/".
        String valuePath = "/canvas/" + end.tag + "/";
        String newId;

        try {
            clazz = Class.forName(ClassMapper.getClass(newClass));
            newItem = (CanvasItem) clazz.newInstance();
            newItem.valuepath = valuePath;

            // Pauses 10 ms between item creations when running emulated.
            if (ClientMain.isEmulated) {
                Thread.sleep(10);
            }

            if (newItem == null) {
                return -1;
            }

            UIItemInterface nI = (UIItemInterface) newItem;
            // Items whose id is missing or equals a reserved reference word such as this, selected
            // or group are deinitialised again and rejected, since such ids would clash with
            // reference sections.
            if (((newId = defaultInit(valuePath, obj, group, newItem, tree,
                    end)) == null) || newId.equals("this") ||
                    newId.equals("selected") ||
                    newId.equals("group") ||
                    newId.equals("reference") ||
                    newId.equals("client") ||
                    newId.equals("service")) {

                defaultDeinit(newItem);
                newItem = null;
                return -1;

            }

            // The item's group, chosen by defaultInit from the group parameter, must exist, or the
            // item is discarded.
            ItemGroup igroup = (ItemGroup) groups.get(newItem.group);
            if (igroup == null) {
                defaultDeinit(newItem);
                newItem = null;
                return -1;
            }

            // An existing item with the same id is deleted first; the new one takes its stacking
            // position when both have the same topmost flag, otherwise insertItem places it.
            int index = -1;
            CanvasItem oldItem;
            if ((oldItem = (CanvasItem) igroup.items.get(newId)) != null) {
                index = igroup.zOrder.indexOf(oldItem);
                deleteItem((UIItemInterface) oldItem);
            }

            igroup.items.put(nI.getId(), newItem);

            if ((index >= 0) && (newItem.topmost == oldItem.topmost)) {
                igroup.zOrder.insertElementAt(newItem, index);
            } else {
                insertItem(igroup.zOrder, newItem);
            }

            // Data items are never shown; other items are shown unless visible="false".
            boolean isVisible = !(newItem instanceof UICanvasData) &&
                    cl.evaluateBoolParam(valuePath, this, igroup, tree, end, "visible", true) ? true : false;

            // Screen position is computed before the scripts run so anchoring against it works.
            newItem.calcRealXY(); // used for anchoring when initializing

            // Child script sections run before on_create, so the handler sees the configured item.
            if (!end.isLeaf) {
                cl.runItemScript(this, nI, tree, end);
            }

            // bufferedDraw makes refresh calls from on_create skip drawing.
            CanvasItem.bufferedDraw = true;
            handleEvent(nI, "on_create");
            CanvasItem.bufferedDraw = false;

            // Showing last means show events and selection find a fully set-up item.
            if (isVisible) {
                showItem(newItem);
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        newItem = null;
        return -1;
    }

    /**
     * After a modal group is hidden, the most recent entry on focusStack is taken off and restored:
     * its group comes to the front and its item is reselected with the saved lock.
     */
    private int hideItem(CanvasItem item) {
        // Null gives -1; otherwise returns 0 after the item is hidden.
        if (item == null) {
            return -1;
        }

        item.hide();
        // For a modal group, every stack entry saved for this same group is removed first, so the
        // restore goes back to a different group.
        if ((item.group == null) && ((ItemGroup) item).modal && (focusStack.size() > 0)) {
            for (int i = focusStack.size() - 1; i >= 0; i--) {
                if (((Modality) focusStack.elementAt(i)).group == item) {
                    focusStack.removeElementAt(i);
                }
            }
            // Restoring the entry moves its group to the front and reselects its item, which also
            // restores that entry's lock flag.
            if (focusStack.size() > 0) {
                Modality mode = (Modality) focusStack.lastElement();
                focusStack.removeElementAt(focusStack.size() - 1);
                bringToFront(mode.group);
                setSelectedItem(mode.item, mode.lock);
            }
        }

        // If the hidden item held the selector, the first selectable item takes it. If the hidden
        // group owned the selected item, or was the locked group, the lock is released before
        // reselecting; during init no reselection happens for the selected item or locked group.
        if (selectedItem != null) {
            if ((item == selectedItem) && !initPhase) {
                resetSelectedItem();
            } else if (((item.group == null) && (item == selectedItem.itemGroup))
                    || ((item == lockedGroup) && !initPhase)) {
                lockedGroup = null;
                resetSelectedItem();
            }
        }

        return 0;
    }

    /**
     * Null gives -1, otherwise returns 0. A modal group saves the current selection on focusStack,
     * comes to the front, becomes lockedGroup and pulls the selector into itself.
     */
    private int showItem(CanvasItem item) {
        if (item == null) {
            return -1;
        }

        // The selection is saved before the modal group takes over, so hiding it can restore the
        // same item and lock.
        if ((item.group == null) && ((ItemGroup) item).modal) {
            if (selectedItem != null) {
                focusStack.addElement(new Modality((ItemGroup) selectedItem.itemGroup, selectedItem, lockedInput));
            }
            // Moving the modal group to the front before show() makes its first draw happen on
            // top.
            bringToFront(item);
        }

        item.show();
        // If the selector is not already inside the modal group, resetSelectedItem picks the first
        // selectable item there, since lockedGroup now limits the search.
        if ((item.group == null) && ((ItemGroup) item).modal) {
            lockedGroup = (ItemGroup) item;
            if ((selectedItem == null) || (selectedItem.itemGroup != item)) {
                resetSelectedItem();
            }
        } else if (selectedItem == null) {
            // When nothing is selected, a newly shown selectable item takes the selector, and a
            // newly shown group triggers a search for a selectable item; neither happens during
            // init.
            if (!initPhase && (item.group != null) && item.isSelectable()) {
                setSelectedItem(item, false);
            } else if ((item.group == null) && !initPhase) {
                resetSelectedItem();
            }
        }

        return 0;
    }

    /**
     * Turns network notifications into global script hooks on the default group. With id "a/b": a
     * null message runs hook "a" (or on_net_response), a message starting with "Error" runs hook
     * "b" (or on_net_error), any other non-empty message runs on_net_request. For example
     * "load/fail" runs load on success and fail on error.
     */
    public void notifyNetworkState(String id, String message) {
        // This method may not fail!
        try {
            // Notifications during init or after teardown are dropped.
            if (initPhase || terminated) {
                return;
            }
            int index = -1;
            if (id != null) {
                index = id.indexOf("/");
            }
            String hook = "";
            // A null message marks a response; the text before the slash, if any, names its hook.
            if (message == null) {
                if (index > 0) {
                    hook = id.substring(0, index);
                }
                if (hook.length() > 0) {
                    // Each event gets a fresh "event" section with a hook parameter in the shared
                    // data document and runs as a global script for the default group.
                    XmlSection gp = dataDoc.addSection(null, "event", false);
                    dataDoc.addParameter(gp, "hook", hook);
                    cl.runGlobalScript(this, defaultGroup, dataDoc, gp);
                } else {
                    XmlSection gp = dataDoc.addSection(null, "event", false);
                    dataDoc.addParameter(gp, "hook", "on_net_response");
                    cl.runGlobalScript(this, defaultGroup, dataDoc, gp);
                }
            } else if (message.startsWith("Error")) {
                // Error hooks need text after the slash; "load/" falls back to on_net_error.
                if ((index > 0) && (index < id.length() - 1)) {
                    hook = id.substring(index + 1);
                }
                if (hook.length() > 0) {
                    XmlSection gp = dataDoc.addSection(null, "event", false);
                    dataDoc.addParameter(gp, "hook", hook);
                    cl.runGlobalScript(this, defaultGroup, dataDoc, gp);
                } else {
                    XmlSection gp = dataDoc.addSection(null, "event", false);
                    dataDoc.addParameter(gp, "hook", "on_net_error");
                    cl.runGlobalScript(this, defaultGroup, dataDoc, gp);
                }
            } else if (message.length() > 0) {
                // Any other non-empty message marks an outgoing request; an empty message runs
                // nothing.
                XmlSection gp = dataDoc.addSection(null, "event", false);
                dataDoc.addParameter(gp, "hook", "on_net_request");
                cl.runGlobalScript(this, defaultGroup, dataDoc, gp);
            }
        } catch (Exception e) {
        }
    }

    public Displayable getDisplayable() {
        return this;
    }

    /**
     * Moves an item or group to baseX + deltaX, baseY + deltaY, for example (10,20) with delta
     * (5,-5) gives (15,15). It marks the old and new areas dirty, updates the x/y attributes and
     * moves anchored items, but does not refresh; callers do. Exceptions after the move are
     * swallowed.
     */
    public synchronized void moveItem(CanvasItem item, int baseX, int baseY, int deltaX, int deltaY) {
        ItemGroup g = null;

        // The old area is marked before the position changes; groups use their visible rectangle
        // in drawing-area coordinates.
        if (item.group == null) {
            g = (ItemGroup) item;
            updateUI(g.visibleRect);
        } else {
            updateItem((UIItemInterface) item, item.rect);
        }

        item.x = baseX + deltaX;
        ((Int) item.parmX.value).value = item.x;
        item.y = baseY + deltaY;
        ((Int) item.parmY.value).value = item.y;

        try {
            item.calcRealXY();

            // A moved group gets its visible rectangle clipped to the drawing area again.
            if (item.group == null) {
                Rect.intersection(item.rect, screenRes, g.visibleRect);
            }

            // The new area is marked dirty after the screen position is recomputed.
            updateItem((UIItemInterface) item, item.rect);

            // Each anchored item is moved at its own x/y with no delta, which recomputes its
            // position against this item's new place and recurses into its own anchored items.
            if (item.anchoredItems != null) {
                CanvasItem anchoredItem;
                for (Enumeration e = item.anchoredItems.elements();
                        e.hasMoreElements();) {
                    anchoredItem = (CanvasItem) e.nextElement();
                    moveItem(anchoredItem, anchoredItem.x, anchoredItem.y, 0, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes an item or group completely. Null items and items already deinitialised (null id)
     * are ignored.
     */
    public void deleteItem(UIItemInterface item) {
        CanvasItem ci = (CanvasItem) item;

        if ((ci == null) || (ci.id == null)) {
            return;
        }

        // Hiding first clears the selection and restores focus for modal groups while the item is
        // still registered.
        hideItem(ci);

        // Clears reference slots that point at the item or, for a group, at any item inside it.
        for (int i = 0; i < 8; i++) {
            if ((refItems[i] != null) && ((refItems[i] == ci) || (refItems[i].itemGroup == ci))) {
                refItems[i] = null;
            }
        }

        // Groups are removed from the canvas tables, items from their group's tables, before the
        // item is deinitialised.
        if (ci.group == null) {
            groups.remove(ci.id);
            zOrder.removeElement(ci);
        } else {
            ((ItemGroup) ci.itemGroup).items.remove(ci.id);
            ((ItemGroup) ci.itemGroup).zOrder.removeElement(ci);
        }
        defaultDeinit(ci);
    }

    /**
     * Resolves a "group/id" or "group" target by writing it into the given section and then using
     * the parameter-based lookup; the caller's tree is changed. A plain name deletes id and sets
     * group, so it resolves to the group.
     */
    public UIItemInterface getReferencedItem(Object obj, String to, XmlDocument tree, XmlSection end) {
        int i = to.indexOf('/');
        if (i > 0) {
            tree.addParameter(end, "group", to.substring(0, i));
            tree.addParameter(end, "id", to.substring(i + 1));
        } else {
            tree.deleteParameter(end, "id");
            tree.addParameter(end, "group", to);
        }
        return getReferencedItem(obj, tree, end);
    }

    /**
     * No id: the named group, or the context object itself when no group is named. An id without a
     * group is searched in the context's group (the context itself when it is a group), or in the
     * default group when there is no context.
     */
    public UIItemInterface getReferencedItem(Object obj, XmlDocument tree, XmlSection end) {
        if (cl == null) {
            return (UIItemInterface) null;
        }
        String id = cl.evaluateStringParam(this, obj, tree, end, "id", null);
        String group = cl.evaluateStringParam(this, obj, tree, end, "group", null);

        if (id == null) {
            if (group != null) {
                return (UIItemInterface) getItem(null, group);
            }
            return (UIItemInterface) obj;
        }
        if (group == null) {
            if (obj != null) {
                group = ((CanvasItem) obj).group;
                if (group == null) {
                    group = ((CanvasItem) obj).id;
                }
            } else {
                group = this.id;
            }
        }
        return (UIItemInterface) getItem(group, id);
    }

    /**
     * Topmost items are appended at the very end. Others go just above the last non-topmost entry:
     * inserting C into [A, B, T1, T2] with T topmost stops the scan at B and gives [A, B, C, T1,
     * T2]; if all entries are topmost the scan ends at -1 and C goes to index 0.
     */
    private void insertItem(Vector v, CanvasItem item) {
        int index;
        if (item.topmost) { // Move to top of screen
            v.addElement(item);
        } else {
            // Scans down from the top past topmost entries to the highest non-topmost one.
            for (index = v.size() - 1; index >= 0; index--) {
                if (!(((CanvasItem) v.elementAt(index)).topmost)) {
                    break;
                }
            }
            if (index >= v.size()) {
                v.addElement(item);
            } else {
                v.insertElementAt(item, index + 1);
            }
        }
    }

    /**
     * Restacks an item or group at the top of its band in the z-order; the default group never
     * moves. Visible targets are marked dirty and redrawn at once.
     */
    private void bringToFront(CanvasItem item) {
        if (item == null) {
            return;
        }
        if (item.group == null) {
            if (item.getId().equals(id)) {
                return;
            }
            // Only entries actually found in the list are reinserted.
            if (zOrder.removeElement(item)) {
                insertItem(zOrder, item);
                if (item.visible) {
                    updateUI(item.rect);
                    refresh();
                }
            }
        } else {
            // Items are restacked within their own group's z-order.
            ItemGroup group = (ItemGroup) item.itemGroup;
            if (group.zOrder.removeElement(item)) {
                insertItem(group.zOrder, item);
                if (item.visible) {
                    updateItem((UIItemInterface) item, item.rect);
                    refresh();
                }
            }
        }
    }

    /**
     * Creates a widget from a client template: loads it, finds the section named section, copies
     * every caller parameter over the template values, makes sure an id exists, runs the template
     * script that creates the item, and returns it from the default group, or from the context
     * group when the context is a group.
     */
    private CanvasItem initWidget(Object obj, CanvasItem item, String widget, String section,
            XmlDocument tree, XmlSection end) {
        // The template is loaded fresh for each call, so the copied parameters do not leak into
        // other widgets.
        XmlDocument wTree = cl.loadWidget(widget);
        XmlSection wEnd =
                wTree.findSection(wTree.getRoot(), section, false);
        CanvasItem refItem =
                (CanvasItem) getReferencedItem(obj, wTree, wEnd);
        String id;
        Enumeration e = tree.getParameters(end);
        while (e.hasMoreElements()) {
            // Caller parameters override template defaults of the same name.
            id = tree.getNextParameter(e);
            XmlParam p = tree.getParameter(end, id);
            wTree.addParameter(wEnd, id, p.value, p.type);
        }
        // Without an id a unique one is generated and written into the template, so the created
        // item can be found afterwards.
        id = cl.evaluateStringParam(this, refItem, wTree, wEnd, "id", null);
        if (id == null) {
            id = cl.getUniqueId();
            wTree.addParameter(wEnd, "id", id);
        }
        cl.doGlobalScript(this, refItem, wTree, wTree.getRoot());
        wTree = null;
        wEnd = null;
        // The lookup must match where the template put the item.
        return (refItem == null) || (refItem.group != null)
                ? (CanvasItem) getItem(defaultGroup.id, id)
                : (CanvasItem) getItem(refItem.id, id);
    }

    /**
     * Entry point for global script tags; returns 0 when handled, -1 for missing input or a code
     * that is neither known nor item-creating. Tags are compiled on first use; tags the parser
     * cannot map are treated as item classes and go to append.
     */
    public int handleGlobalMessage(Object obj, UIItemInterface ti, XmlDocument tree, XmlSection end) {
        CanvasItem item = (CanvasItem) ti;
        if ((tree == null) || (end == null)) {
            return -1;
        }

        // Compiling sets tagCode once, so later runs of the same section skip this step.
        if (end.tagCode == -1) {
            cl.getParser().compile(tree, end, false);
        }

        // Unknown tag: a null or item context creates the new item in the group named by the
        // "group" parameter, defaulting to the context's group or the default group; a group
        // context creates it inside that group.
        if (end.tagCode == -1) {
            if (obj == this) {
                obj = defaultGroup;
            }
            item = (CanvasItem) obj;
            return ((item == null) || (item.group != null))
                    ? append(obj, cl.evaluateStringParam(this, null, tree, end, "group",
                    item != null ? item.group : defaultGroup.id), tree, end)
                    : append(obj, item.id, tree, end);
        }

        int value, index;
        String action = null;

        switch (tagCodeMap[end.tagCode]) {
            // Moves an item or group; the default group stays put. x and y default to the current
            // position and the deltas to 0, each evaluated against the width or height of the
            // parent group (the default group for groups); the screen is refreshed at once.
            case g_move: // Move
            {
                if ((item == null) || (item == defaultGroup)) {
                    return 0;
                }

                int w, h;
                w = defaultGroup.rect.w;
                h = defaultGroup.rect.h;
                if (item.itemGroup != null) {
                    w = item.itemGroup.rect.w;
                    h = item.itemGroup.rect.h;
                }
                moveItem(
                        item,
                        cl.evaluateIntParam(this, item, tree, end,
                        "x", item.x, w, true),
                        cl.evaluateIntParam(this, item, tree, end,
                        "y", item.y, h, true),
                        cl.evaluateIntParam(this, item, tree, end,
                        "deltax", 0, w, true),
                        cl.evaluateIntParam(this, item, tree, end,
                        "deltay", 0, h, true));

                refresh();
                break;
            }
            // Selects an item or locks focus on a group; exceptions are swallowed.
            case g_select: // Select
            {
                try {
                    if (item == null) {
                        return 0;
                    }

                    // A modal group cannot be selected directly, and while a modal group is locked
                    // only its own items can be selected.
                    CanvasItem group = item.itemGroup;
                    boolean lock = cl.evaluateBoolParam(this, item, tree, end,
                            "lock", false);

                    // Selector can only move within modal group
                    if (((item instanceof ItemGroup) && ((ItemGroup) item).modal)
                            || ((lockedGroup != null) && lockedGroup.modal && (item.itemGroup != lockedGroup))) {
                        return 0;
                    }

                    // Selected item is a group; lock = modal
                    if (group == null) {
                        // Selecting a group with lock makes it the locked group: the old one gets
                        // on_focus_leave, the selector moves inside the new one if needed, and the
                        // new one gets on_focus_enter. Without lock the current lock is released.
                        if (lock) {
                            if (lockedGroup != item) {
                                if (lockedGroup != null) {
                                    handleEvent(lockedGroup, "on_focus_leave");
                                }
                                lockedGroup = (ItemGroup) item;
                                if ((selectedItem == null)
                                        || (selectedItem.itemGroup != lockedGroup)) {
                                    resetSelectedItem();
                                }
                                handleEvent(lockedGroup, "on_focus_enter");
                            }
                        } else {
                            if (lockedGroup != null) {
                                handleEvent(lockedGroup, "on_focus_leave");
                            }
                            lockedGroup = (ItemGroup) null;
                        }
                        return 0;
                    }

                    // Items are selected only if selectable and their group is visible; lock
                    // becomes lockedInput.
                    if (item.isSelectable() && group.visible) {
                        setSelectedItem(item, lock);
                    }
                } catch (Exception e) {
                }
                break;
            }
            case g_hide: // Hide
            {
                hideItem(item);
                break;
            }
            case g_show: // Show
            {
                showItem(item);
                break;
            }
            // type selects which flag the value applies to; "all" sets the master switch and
            // resets the four specific switches to true. Unknown types change nothing.
            case g_allowuserinput: // AllowUserInput
            {
                String type = cl.evaluateStringParam(this, item, tree, end,
                        "type", "all");
                if (type.equals("all")) {
                    allowUserInput = cl.evaluateBoolParam(this, item, tree, end,
                            "value", true);
                    allowMenuCommands =
                            allowKeypadInput =
                            allowGamekeyInput =
                            allowPointerInput =
                            true;
                } else if (type.equals("menu")) {
                    allowMenuCommands = cl.evaluateBoolParam(this, item, tree, end,
                            "value", true);
                } else if (type.equals("keypad")) {
                    allowKeypadInput = cl.evaluateBoolParam(this, item, tree, end,
                            "value", true);
                } else if (type.equals("gamekeys")) {
                    allowGamekeyInput = cl.evaluateBoolParam(this, item, tree, end,
                            "value", true);
                } else if (type.equals("pointer")) {
                    allowPointerInput = cl.evaluateBoolParam(this, item, tree, end,
                            "value", true);
                }
                break;
            }
            case g_bringtofront: // BringToFront
            {
                bringToFront(item);
                break;
            }
            // Updates the selectable flag and its attribute, then keeps the selection consistent.
            case g_setselectable: // SetSelectable
            {
                if (item == null) {
                    return 0;
                }
                item.selectable = cl.evaluateBoolParam(this, item, tree, end,
                        "value", true);

                ((Bool) item.parmSelectable.value).value = item.selectable;

                // An item that is no longer selectable loses the selector; a newly selectable
                // visible item takes it when nothing is selected.
                if (!item.selectable && (selectedItem == item)) {
                    resetSelectedItem();
                } else if ((selectedItem == null) && item.selectable && item.visible) {
                    setSelectedItem(item, false);
                }
                break;
            }
            // Starts a batch of changes: screenLocked counts nesting, so two beginchange commands
            // need two endchange commands. fullupdate can turn a full redraw on but never off.
            case g_beginchange: // BeginChange
            {
                if (!fullUpdate) {
                    fullUpdate = cl.evaluateBoolParam(this, item, tree, end, "fullupdate", false);
                }

                if (screenLocked > 0) {
                    screenLocked++;
                } else {
                    screenLocked = 1;
                }
                break;
            }
            // An endchange with no open batch is ignored. When the count reaches zero,
            // bufferedDraw is cleared and refresh draws everything queued during the batch.
            case g_endchange: // EndChange
            {
                if (screenLocked == 0) {
                    break;
                }
                screenLocked--;
                if (screenLocked == 0) {
                    CanvasItem.bufferedDraw = false;
                    refresh();
                }
                break;
            }
            // Colours default to the current ones as hex, so a missing parameter keeps them. The
            // attributes store hex text: fgColor 0xff0000 becomes "ff0000".
            case g_setcolors: // SetColors
                if (item == null) {
                    return 0;
                }
                action = cl.evaluateStringParam(this, item, tree, end, "fgcolor",
                        Integer.toString(item.fgColor, 16));
                item.fgColor = CanvasItem.getColor(action);

                action = cl.evaluateStringParam(this, item, tree, end, "bgcolor",
                        Integer.toString(item.bgColor, 16));
                item.bgColor = CanvasItem.getColor(action);

                item.parmFgColor.value = Integer.toHexString(item.fgColor);
                item.parmBgColor.value = Integer.toHexString(item.bgColor);
                updateItem((UIItemInterface) item, item.rect);
                refresh();
                break;
            // Re-anchors an item, then moves it in place so its position is recomputed against the
            // new anchor and redrawn.
            case g_anchoritem: // AnchorItem
                if ((item == null) || (item == defaultGroup)) {
                    return 0;
                }
                anchorItem(item, tree, end);
                moveItem(item, item.x, item.y, 0, 0);
                refresh();
                break;
            // "auto", "transparent" and "previous" map to -1, -2 and the colour saved by the last
            // commondialog; other values are parsed as colours. The selected item is redrawn so
            // the frame changes at once.
            case g_setselectorcolor: // SetSelectorColor
                action = cl.evaluateStringParam(this, item, tree, end, "value", "auto");
                if (action.equals("auto")) {
                    selectorColor = -1;
                } else if (action.equals("transparent")) {
                    selectorColor = -2;
                } else if (action.equals("previous")) {
                    selectorColor = prevSelectorColor;
                } else {
                    selectorColor = CanvasItem.getColor(action);
                }
                if ((selectedItem != null)
                        && selectedItem.visible) {
                    updateItem((UIItemInterface) selectedItem,
                            selectedItem.rect);
                    refresh();
                }
                break;
            // Sends a group just above the default group (index 1), or an item to the bottom of
            // its group (index 0); the topmost band is not respected here, and entries already at
            // the bottom do not move.
            case g_sendtoback: // SendToBack
                if (item == null) {
                    return 0;
                }
                if (item.group == null) {
                    if (item.getId().equals(this.id)) {
                        return 0; // Can't send to back
                    }
                    index = zOrder.indexOf(item);
                    if (index > 1) {
                        zOrder.removeElementAt(index);
                        zOrder.insertElementAt(item, 1);
                        if (item.visible) {
                            updateUI(item.rect);
                            refresh();
                        }
                    }
                } else {
                    index = ((ItemGroup) item.itemGroup).zOrder.indexOf(item);
                    if (index > 0) {
                        ((ItemGroup) item.itemGroup).zOrder.removeElementAt(index);
                        ((ItemGroup) item.itemGroup).zOrder.insertElementAt(item, 0);
                        if (item.visible) {
                            updateItem((UIItemInterface) item, item.rect);
                            refresh();
                        }
                    }
                }
                break;
            // Stops the status icon from being drawn for the rest of this canvas's life.
            case g_hideloadingicon: // HideLoadingIcon
                drawNetworkStatus = false;
                break;
            // Changes the selector links of the target item.
            case g_overrideselector: // OverrideSelector
                overrideSelector(item, tree, end);
                break;
            // Moves the selector one step in a named direction; unknown or missing directions do
            // nothing.
            case g_moveselector: // MoveSelector
                action = cl.evaluateStringParam(this, item, tree, end, "direction",
                        null);
                if (action != null) {
                    if (action.equals("up")) {
                        moveSetSelectedItem(UP);
                    } else if (action.equals("down")) {
                        moveSetSelectedItem(DOWN);
                    } else if (action.equals("left")) {
                        moveSetSelectedItem(LEFT);
                    } else if (action.equals("right")) {
                        moveSetSelectedItem(RIGHT);
                    }
                }
                break;
            // Hides the locked group, then hides every modal group left on the focus stack from
            // the top down and drops non-modal entries. Each pass removes at least the top entry,
            // because hideItem on a modal group removes its own entries and pops one more.
            case g_clearfocus: { // ClearFocus
                hideItem(lockedGroup);
                while (focusStack.size() > 0) {
                    ItemGroup g = ((Modality) focusStack.elementAt(focusStack.size() - 1)).group;
                    if (g.modal) {
                        hideItem(g);
                    } else {
                        focusStack.removeElementAt(focusStack.size() - 1);
                    }
                }
                break;
            }
            // Creates a group; its id defaults to a unique one, and an empty id or the canvas id
            // creates nothing.
            case group: { // Group
                String gname = cl.evaluateStringParam(this, defaultGroup, tree, end, "id",
                        cl.getUniqueId());
                if ((gname.length() == 0) || gname.equals(this.id)) {
                    return 0;
                }

                ItemGroup grp = new ItemGroup();
                grp.valuepath = "/canvas/group/";

                // Modal groups are always topmost, so they stack above ordinary groups.
                grp.modal = cl.evaluateBoolParam("/canvas/group", this, obj, tree, end, "modal", false);
                String ngId = defaultInit("/canvas/group/", obj, null,
                        grp, tree, end);
                if (grp.modal) {
                    grp.topmost = true;
                }

                // A group with the same id is deleted first; a non-modal replacement keeps its
                // stacking position when the topmost flags match.
                ItemGroup oldGroup = (ItemGroup) groups.get(ngId);
                index = -1;
                if (oldGroup != null) {
                    if (!grp.modal) {
                        index = zOrder.indexOf(oldGroup);
                    }
                    deleteItem(oldGroup);
                }

                // The screen position must be known before the visible rectangle is clipped to the
                // drawing area.
                grp.calcRealXY();
                groups.put(grp.getId(), grp);

                if ((index >= 0) && (oldGroup.topmost == grp.topmost)) {
                    zOrder.insertElementAt(grp, index);
                } else {
                    insertItem(zOrder, grp);
                }

                Rect.intersection(grp.rect, screenRes, grp.visibleRect);

                // Child sections run as a global script for the new group before on_create, which
                // is buffered like item creation.
                if (!end.isLeaf) {
                    cl.doGlobalScript(this, grp, tree, end);
                }
                CanvasItem.bufferedDraw = true;
                handleEvent(grp, "on_create");
                CanvasItem.bufferedDraw = false;

                boolean isVisible = cl.evaluateBoolParam("/canvas/group/",
                        this, obj, tree, end, "visible", true);

                // visible is cleared first so showItem starts from a hidden group even if
                // ItemGroup.init already showed it, and the modal and selection handling runs.
                if (isVisible) {
                    grp.visible = false;
                    showItem(grp);
                }

                break;
            }
            // Builds the progress bar from the client template: the template creates group
            // "progressbar", then the caller's settings are written into its attribute section and
            // on_init lets the template's handlers read them.
            case progressbar: { // Progressbar
                String lPath = "/canvas/progressbar/";

                XmlDocument clocalTree;
                // The template's group section gets the caller's background colour before the
                // template runs.
                clocalTree = cl.loadWidget("progressbar");
                XmlSection lTree = clocalTree.findSection(null, "group", true);
                clocalTree.addParameter(lTree, "bgcolor", cl.evaluateStringParam(lPath, this,
                        item, tree, end, "bgcolor", "bbbbbb"));
                cl.doGlobalScript(this, item, clocalTree, clocalTree.getRoot());
                clocalTree = null;
                lTree = null;

                ItemGroup group = (ItemGroup) groups.get("progressbar");

                String captionStr;

                captionStr = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "caption", "...");

                // Attributes are written into the group's data section, where the template scripts
                // read them.
                cl.setItemAttribute(dataDoc,
                        group.attributes,
                        "caption", captionStr);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "total", 0, 0, false);
                cl.setItemAttribute(dataDoc,
                        group.attributes,
                        "total", value);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "fileprogress", "false");
                cl.setItemAttribute(dataDoc,
                        group.attributes,
                        "fileprogress", action);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "captioncolor", "cccccc");
                cl.setItemAttribute(dataDoc,
                        group.attributes, "captioncolor", action);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "fontcolor", "black");
                cl.setItemAttribute(dataDoc,
                        group.attributes,
                        "fontcolor", action);
                // Marking the group as a widget makes handleEvent run its "_widget" template
                // handlers.
                group.type = ItemGroup.TYPE_PROGRESSBAR;
                handleEvent(group, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, group, tree, end);
                }

                break;
            }
            // Builds the common dialog from its template after deleting any dialog still open, so
            // only one "commondialog" group exists.
            case commondialog: { // CommonDialog
                String lPath = "/canvas/commondialog/";

                ItemGroup oldGroup;

                oldGroup = (ItemGroup) groups.get("commondialog");
                if (oldGroup != null) {
                    deleteItem(oldGroup);
                }

                XmlDocument clocalTree;
                clocalTree = cl.loadWidget("commondialog");
                cl.doGlobalScript(this, item, clocalTree, clocalTree.getRoot());
                clocalTree = null;

                ItemGroup group = (ItemGroup) groups.get("commondialog");

                // The current selector colour is saved so scripts can restore it with
                // setselectorcolor "previous".
                prevSelectorColor = selectorColor;

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "type", "confirmation");
                cl.setItemAttribute(dataDoc,
                        group.attributes, "type", action);

                // Button labels depend on the type: "information" defaults to a single "Ok!"
                // button, other types to "Yes!" and "No".
                String tempLeft = "Yes!";
                String tempRight = "No";
                if (action.equals("information")) {
                    tempLeft = "Ok!";
                    tempRight = "";
                }
                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "leftbutton", tempLeft);
                cl.setItemAttribute(dataDoc,
                        group.attributes, "leftbutton", action);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "rightbutton", tempRight);
                cl.setItemAttribute(dataDoc,
                        group.attributes, "rightbutton", action);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "question", "");
                cl.setItemAttribute(dataDoc,
                        group.attributes, "question", action);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "caption", "?");
                cl.setItemAttribute(dataDoc,
                        group.attributes, "caption", action);

                // The timeout defaults to 5000 and is stored as given.
                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "timeout", 5000, 0, false);
                cl.setItemAttribute(dataDoc,
                        group.attributes, "timeout", value);

                // The "default" parameter is stored under the attribute name "defaultanswer".
                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "default", "yes");
                cl.setItemAttribute(dataDoc,
                        group.attributes, "defaultanswer", action);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "icon", "");
                cl.setItemAttribute(dataDoc,
                        group.attributes, "icon", action);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "iconurl", "");
                cl.setItemAttribute(dataDoc,
                        group.attributes, "iconurl", action);

                group.type = ItemGroup.TYPE_DIALOG;
                handleEvent(group, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, group, tree, end);
                }

                break;
            }
            // Builds an icon list: all caller parameters are copied onto the template's group
            // section so the template creates the group under the caller's id, which is then
            // looked up.
            case iconlist: { // IconList
                String gname = cl.evaluateStringParam(this, item, tree, end, "id",
                        cl.getUniqueId());

                XmlDocument clocalTree;
                clocalTree = cl.loadWidget("iconlist");
                XmlSection lTree = clocalTree.findSection(null, "group", true);

                Enumeration v = tree.getParameters(end);
                while (v.hasMoreElements()) {
                    String key = tree.getNextParameter(v);
                    XmlParam param = tree.getParameter(end, key);
                    clocalTree.addParameter(lTree, key, param.value,
                            param.type);
                }

                cl.doGlobalScript(this, item, clocalTree, clocalTree.getRoot());
                clocalTree = null;

                // If the template did not create the group, the command ends quietly.
                ItemGroup group = (ItemGroup) groups.get(gname);

                if (group == null) {
                    return 0;
                }

                value = cl.evaluateIntParam(this, item, tree, end,
                        "cellwidth", 24, 0, false);
                // Cell width is rounded up to a multiple of 4: 25 becomes 28, 24 stays 24.
                value = ((value + 3) / 4) * 4; // Round cellwidth up to a multiple of 4
                cl.setItemAttribute(dataDoc, group.attributes, "initCellWidth", value);

                // Cell height defaults to the rounded cell width.
                value = cl.evaluateIntParam(this, item, tree, end,
                        "cellheight", value, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "initCellHeight", value);

                value = cl.evaluateIntParam(this, item, tree, end,
                        "cells", 4, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "initCells", value);

                // Without a selector resource the command ends after storing the cell sizes, and
                // no on_init is sent.
                action = cl.evaluateStringParam(this, item, tree, end,
                        "selector", "");
                if (action.length() == 0) {
                    return 0;
                }
                cl.setItemAttribute(dataDoc, group.attributes, "initSelectorResource", action);

                action = cl.evaluateStringParam(this, item, tree, end,
                        "type", "horizontal");
                cl.setItemAttribute(dataDoc, group.attributes, "initType", action);

                group.type = ItemGroup.TYPE_ICONLIST;
                handleEvent(group, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, group, tree, end);
                }
                break;
            }
            // Builds a list view; here the template's group section shares the caller's parameter
            // table instead of copying it.
            case listview: { // ListView
                String lPath = "/canvas/listview/";

                String gname = cl.evaluateStringParam(this, item, tree, end, "id",
                        cl.getUniqueId());

                XmlDocument clocalTree;
                clocalTree = cl.loadWidget("listview");
                XmlSection lTree = clocalTree.findSection(null, "group", true);
                lTree.parms = end.parms;
                cl.doGlobalScript(this, item, clocalTree, clocalTree.getRoot());
                clocalTree = null;
                lTree = null;

                ItemGroup group = (ItemGroup) groups.get(gname);

                if (group == null) {
                    return 0;
                }

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "iconspacing", 24, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "iconspacing", value);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "margin", 5, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "margin", value);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "itemheight", 26, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "itemheight", value);

                String caption;

                caption = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "caption", "");
                cl.setItemAttribute(dataDoc, group.attributes, "caption", caption);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "selectorcolor", "ccffff");
                cl.setItemAttribute(dataDoc, group.attributes, "selectorcolor", action);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "captioncolor", "cccccc");
                cl.setItemAttribute(dataDoc, group.attributes, "captioncolor", action);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "fontcolor", "000000");
                cl.setItemAttribute(dataDoc, group.attributes, "fontcolor", action);

                // A non-empty caption overrides the margin with 20 to leave room for it.
                if (caption.length() > 0) {
                    value = 20;
                    cl.setItemAttribute(dataDoc, group.attributes, "margin", value);
                }

                group.type = ItemGroup.TYPE_LISTVIEW;
                handleEvent(group, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, group, tree, end);
                }
                break;
            }
            // Builds the menu from its template; the template creates group "menu", whose
            // attributes then receive the caller's settings.
            case menu: { // Menu
                String lPath = "/canvas/menu/";

                XmlDocument clocalTree;
                clocalTree = cl.loadWidget("menu");
                XmlSection lTree = clocalTree.findSection(null, "group", true);
                clocalTree.addParameter(lTree, "bgcolor",
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "bgcolor", "bbbbbb"));
                cl.doGlobalScript(this, item, clocalTree, clocalTree.getRoot());
                clocalTree = null;
                lTree = null;

                ItemGroup group = (ItemGroup) groups.get("menu");

                if (group == null) {
                    return 0;
                }

                String leftMenu, rightMenu;

                leftMenu = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "leftmenu", "Menu");
                cl.setItemAttribute(dataDoc, group.attributes, "leftmenu", leftMenu);

                rightMenu = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "rightmenu", "");
                cl.setItemAttribute(dataDoc, group.attributes, "rightmenu", rightMenu);

                action = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "selectorcolor", "ccffff");
                cl.setItemAttribute(dataDoc, group.attributes, "selectorcolor", action);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "captioncolor", "cccccc");
                cl.setItemAttribute(dataDoc, group.attributes, "captioncolor", action);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "fontcolor", "000000");
                cl.setItemAttribute(dataDoc, group.attributes, "fontcolor", action);

                group.type = ItemGroup.TYPE_MENU;
                handleEvent(group, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, group, tree, end);
                }
                break;
            }
            // Builds an image button. Without a resources parameter it works in frame mode;
            // otherwise resources lists images for its four states.
            case ibutton: { // Button
                String lPath = "/canvas/ibutton/";
                String resources =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "resources", "");
                boolean frameMode = false;

                if (resources.length() == 0) {
                    frameMode = true;
                }

                String un = null,
                        se = null,
                        ac = null,
                        di = null;

                // Resources are given as "unselected/selected/active/disabled"
                if (!frameMode) {
                    // "a" uses a for every state; "a/b" uses a for unselected, selected and
                    // disabled and b for active; "a/b/c" gives a, b, c and a for disabled;
                    // "a/b/c/d" sets all four.
                    int i = resources.indexOf('/');
                    if (i < 0) {
                        un = resources;
                        se = un;
                        ac = un;
                        di = un;
                    } else {
                        un = resources.substring(0, i);
                        int j = resources.indexOf('/', i + 1);
                        if (j < 0) {
                            se = un;
                            di = un;
                            ac = resources.substring(i + 1);
                        } else {
                            se = resources.substring(i + 1, j);
                            int k = resources.indexOf('/', j + 1);
                            if (k < 0) {
                                ac = resources.substring(j + 1);
                                di = un;
                            } else {
                                ac = resources.substring(j + 1, k);
                                di = resources.substring(k + 1);
                            }
                        }
                    }
                }

                CanvasItem button = initWidget(obj, item, "imagebutton", "image",
                        tree, end);
                // Widget type codes used elsewhere: 1 choice groups, 2 buttons (for disable), 3 to
                // 6 the other widgets; any non-zero type makes handleEvent run "_widget" handlers.
                button.type = 2;

                cl.setItemAttribute(dataDoc, button.attributes, "framemode", frameMode);
                cl.evaluateBoolParam(lPath, this, item, tree, end, "disabled", false);

                if (!frameMode) {
                    cl.setItemAttribute(dataDoc, button.attributes, "unselectedbutton", un);

                    cl.setItemAttribute(dataDoc, button.attributes, "selectedbutton", se);

                    cl.setItemAttribute(dataDoc, button.attributes, "activebutton", ac);

                    cl.setItemAttribute(dataDoc, button.attributes, "disabledbutton", di);

                }

                handleEvent((UIItemInterface) button, "on_init");
                if (!end.isLeaf) {
                    cl.doGlobalScript(this, button, tree, end);
                }

                break;
            }
            // Both choice widgets share one path; only the template name differs.
            case choicegroup: // Choicegroup
            case multichoicegroup: { // Multichoicegroup
                String lPath = "/canvas/choicegroup/";

                CanvasItem choice;

                if (tagCodeMap[end.tagCode] == multichoicegroup) {
                    choice = initWidget(obj, item, "multichoicegroup", "graphics",
                            tree, end);
                } else {
                    choice = initWidget(obj, item, "choicegroup", "graphics",
                            tree, end);
                }

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "selectorcolor", "ccffff");
                cl.setItemAttribute(dataDoc, choice.attributes, "selectorcolor", action);

                action = cl.evaluateStringParam(lPath, this, item, tree, end, "title", "");
                cl.setItemAttribute(dataDoc, choice.attributes, "itemtitle", action);

                choice.type = 1;
                handleEvent((UIItemInterface) choice, "on_init");
                if (!end.isLeaf) {
                    cl.doGlobalScript(this, choice, tree, end);
                }

                break;
            }
            case editfield: {
                String lPath = "/canvas/editfield/";

                CanvasItem edit =
                        initWidget(obj, item, "editfield", "string", tree, end);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "selectorcolor", "ccffff");
                cl.setItemAttribute(dataDoc, edit.attributes,
                        "selectorcolor", action);

                // The maximum length defaults to 64.
                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "max", 64, 0, false);
                cl.setItemAttribute(dataDoc, edit.attributes, "max", value);

                edit.type = 3;
                handleEvent((UIItemInterface) edit, "on_init");
                if (!end.isLeaf) {
                    cl.doGlobalScript(this, edit, tree, end);
                }
                break;
            }
            // Builds a grid view the same way as the icon list: caller parameters are copied onto
            // the template group so the group gets the caller's id.
            case gridview: { // GridView
                String lPath = "/canvas/gridview/";

                String gname = cl.evaluateStringParam(this, item, tree, end, "id",
                        cl.getUniqueId());

                XmlDocument clocalTree;
                clocalTree = cl.loadWidget("gridview");
                XmlSection lTree = clocalTree.findSection(null, "group", true);

                Enumeration v = tree.getParameters(end);
                while (v.hasMoreElements()) {
                    String key = tree.getNextParameter(v);
                    XmlParam param = tree.getParameter(end, key);
                    clocalTree.addParameter(lTree, key, param.value,
                            param.type);
                }
                cl.doGlobalScript(this, item, clocalTree, clocalTree.getRoot());
                clocalTree = null;
                lTree = null;

                ItemGroup group = (ItemGroup) groups.get(gname);

                if (group == null) {
                    return 0;
                }

                // Grid view specific parameters
                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "rows", 4, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "rows", value);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "cols", 4, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "cols", value);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "cellwidth", 16, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "cellwidth", value);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "cellheight", 16, 0, false);
                cl.setItemAttribute(dataDoc, group.attributes, "cellheight", value);

                String caption;
                caption = cl.evaluateStringParam(lPath, this, item, tree, end,
                        "caption", "");
                cl.setItemAttribute(dataDoc, group.attributes, "caption", caption);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "captioncolor", "cccccc");
                cl.setItemAttribute(dataDoc, group.attributes, "captioncolor", action);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "fontcolor", "000000");
                cl.setItemAttribute(dataDoc, group.attributes, "fontcolor", action);

                group.type = ItemGroup.TYPE_GRIDVIEW;
                handleEvent(group, "on_init");
                if (!end.isLeaf) {
                    cl.doGlobalScript(this, group, tree, end);
                }

                break;
            }
            case textpane: { // TextPane
                String lPath = "/canvas/textpane/";

                CanvasItem pane =
                        initWidget(obj, item, "textpane", "string", tree, end);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "selectorcolor", "ccffff");
                cl.setItemAttribute(dataDoc, pane.attributes,
                        "selectorcolor", action);

                // Horizontal scrolling defaults to off and vertical scrolling to on.
                boolean hscroll = cl.evaluateBoolParam(lPath, this, item, tree,
                        end, "hscroll", false);
                cl.setItemAttribute(dataDoc, pane.attributes, "hscroll", hscroll);

                boolean vscroll = cl.evaluateBoolParam(lPath, this, item, tree, end,
                        "vscroll", true);
                cl.setItemAttribute(dataDoc, pane.attributes, "vscroll", vscroll);

                pane.type = 4;
                handleEvent((UIItemInterface) pane, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, pane, tree, end);
                }
                break;
            }
            // Builds a number selector with range and start value.
            case numberselector: { // NumberSelector
                String lPath = "/canvas/numberselector/";

                CanvasItem sel =
                        initWidget(obj, item, "numberselector", "graphics", tree, end);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "selectorcolor", "ccffff");
                cl.setItemAttribute(dataDoc, sel.attributes,
                        "selectorcolor", action);

                int min, max;
                min = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "min", 0, 0, false);
                max = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "max", 100, 0, false);
                // A reversed range is swapped: min 50 and max 10 become min 10 and max 50.
                if (max < min) {
                    value = max;
                    max = min;
                    min = value;
                }
                cl.setItemAttribute(dataDoc, sel.attributes, "min", min);
                cl.setItemAttribute(dataDoc, sel.attributes, "max", max);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "value", 0, 0, false);
                // The start value is clamped into the range: 70 with range 10..50 becomes 50.
                if (value < min) {
                    value = min;
                }
                if (value > max) {
                    value = max;
                }
                cl.setItemAttribute(dataDoc, sel.attributes, "value", value);

                sel.type = 5;
                handleEvent((UIItemInterface) sel, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, sel, tree, end);
                }
                break;
            }
            // Builds an icon selector from a resource list and a frame size, defaulting to 32 by
            // 32.
            case iconselector: { // Icon selector
                String lPath = "/canvas/iconselector/";

                CanvasItem sel =
                        initWidget(obj, item, "iconselector", "graphics", tree, end);

                action =
                        cl.evaluateStringParam(lPath, this, item, tree, end,
                        "resourcelist", "");
                cl.setItemAttribute(dataDoc, sel.attributes,
                        "resourcelist", action);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "framewidth", 32, 0, false);
                cl.setItemAttribute(dataDoc, sel.attributes, "framewidth", value);

                value = cl.evaluateIntParam(lPath, this, item, tree, end,
                        "frameheight", 32, 0, false);
                cl.setItemAttribute(dataDoc, sel.attributes, "frameheight", value);

                sel.type = 6;
                handleEvent((UIItemInterface) sel, "on_init");

                if (!end.isLeaf) {
                    cl.doGlobalScript(this, sel, tree, end);
                }
                break;
            }
            // Known codes not handled here, such as item commands, give -1.
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Gives the selector to the first selectable item found, scanning visible groups from the back
     * and items from the back of each group; under a lock only the locked group is scanned. With
     * no candidate the selection is cleared.
     */
    private synchronized void resetSelectedItem() {
        for (Enumeration e = zOrder.elements(); e.hasMoreElements();) {
            ItemGroup g = (ItemGroup) e.nextElement();
            if (g.visible && ((lockedGroup == null) || (lockedGroup == g))) {
                for (Enumeration e2 = g.zOrder.elements(); e2.hasMoreElements();) {
                    CanvasItem item = (CanvasItem) e2.nextElement();
                    if (item.isSelectable()) {
                        setSelectedItem(item, false);
                        return;
                    }
                }
            }
        }
        setSelectedItem(null, false);
    }

    /**
     * Moves the selector in a direction. An explicit link set through overrideSelector wins;
     * otherwise the nearest selectable item beyond the selected one in that direction is picked by
     * a weighted distance score.
     */
    private synchronized void moveSetSelectedItem(int dir) {
        ItemGroup gr = null;
        if (selectedItem == null) {
            return;
        }

        String item = null;
        switch (dir) {
            case UP:
                item = selectedItem.selup;
                break;
            case DOWN:
                item = selectedItem.seldown;
                break;
            case LEFT:
                item = selectedItem.selleft;
                break;
            case RIGHT:
                item = selectedItem.selright;
                break;
        }
        // A link set to an empty string blocks movement in that direction; "auto" is stored as
        // null and allows the geometric search.
        if (item != null) {
            if (item.length() > 0) {
                String group = selectedItem.group;
                // Links are "item" in the same group or "group/item".
                int index = item.indexOf('/');
                if (index > 0) {
                    group = item.substring(0, index);
                    item = item.substring(index + 1);
                }
                CanvasItem newItem = (CanvasItem) getItem(group, item);
                // The linked item is taken only if it is selectable, in a visible group and inside
                // the locked group when one is set.
                if ((newItem != null) && newItem.isSelectable() &&
                        (newItem.itemGroup != null) &&
                        newItem.itemGroup.visible &&
                        ((lockedGroup == null) || (newItem.itemGroup == lockedGroup))) {
                    setSelectedItem(newItem, false);
                }
            }
            return;
        }

        int best = -1,
                deltaX = 0,
                deltaY = 0,
                groupX,
                groupY,
                tempX = 0,
                tempY = 0,
                score,
                weightX = 1,
                weightY = 1;

        // The reference point is an edge midpoint of the selected item in drawing-area
        // coordinates: top centre for up, bottom centre for down, left or right middle for left
        // and right.
        gr = getGroup(selectedItem.group);
        gr.calcRealXY();
        groupX = gr.rect.x;
        groupY = gr.rect.y;

        switch (dir) {
            case UP: {
                deltaX = groupX + selectedItem.rect.x + selectedItem.rect.w / 2;
                deltaY = groupY + selectedItem.rect.y;
                break;
            }
            case DOWN: {
                deltaX = groupX + selectedItem.rect.x + selectedItem.rect.w / 2;
                deltaY = groupY + selectedItem.rect.y + selectedItem.rect.h;
                break;
            }
            case LEFT: {
                deltaX = groupX + selectedItem.rect.x;
                deltaY = groupY + selectedItem.rect.y + selectedItem.rect.h / 2;
                break;
            }
            case RIGHT: {
                deltaX = groupX + selectedItem.rect.x + selectedItem.rect.w;
                deltaY = groupY + selectedItem.rect.y + selectedItem.rect.h / 2;
                break;
            }
            default:
                return;

        }

        ItemGroup tgr;
        CanvasItem ti;
        CanvasItem bestItem = null;
        Enumeration e;
        // Groups are scanned in Hashtable order, so among equal scores the first one found wins.
        for (Enumeration e2 = groups.elements(); e2.hasMoreElements();) {
            tgr = (ItemGroup) e2.nextElement();
            if (tgr.visible && ((lockedGroup == null) || (lockedGroup == tgr))) {
                tgr.calcRealXY();
                groupX = tgr.rect.x;
                groupY = tgr.rect.y;
                for (e = tgr.items.elements(); e.hasMoreElements();) {
                    ti = (CanvasItem) e.nextElement();
                    ti.calcRealXY();
                    // Every item gets its screen position refreshed first, so scores use current
                    // positions.
                    if ((ti == selectedItem) || !ti.isSelectable()) {
                        continue;
                    }
                    weightX = weightY = 1;
                    switch (dir) {
                        case UP: {
                            tempX = groupX + ti.rect.x + ti.rect.w / 2;
                            tempY = groupY + ti.rect.y;
                            // Up: the candidate's top centre must lie above the selected item's
                            // top edge.
                            if (tempY >= deltaY) {
                                continue;
                            }
                            break;
                        }
                        case DOWN: {
                            tempX = groupX + ti.rect.x + ti.rect.w / 2;
                            tempY = groupY + ti.rect.y + ti.rect.h / 2;
                            // Down: the candidate's centre must lie below the selected item's
                            // bottom edge.
                            if (tempY <= deltaY) {
                                continue;
                            }
                            break;
                        }
                        case LEFT: {
                            tempX = groupX + ti.rect.x;
                            tempY = groupY + ti.rect.y + ti.rect.h / 2;
                            // Left: the candidate's left edge must lie left of the selected left
                            // edge. weightX is 20 when its right edge reaches the selected right
                            // edge, 10 when it passes the selected left edge, and weightY 20 keeps
                            // the pick on the same row.
                            if (tempX + ti.rect.w >= deltaX + selectedItem.rect.w) {
                                weightX = 20;
                            } else if (tempX + ti.rect.w > deltaX) {
                                weightX = 10;
                            }
                            weightY = 20;
                            if (tempX >= deltaX) {
                                continue;
                            }
                            break;
                        }
                        case RIGHT: {
                            tempX = groupX + ti.rect.x + ti.rect.w;
                            tempY = groupY + ti.rect.y + ti.rect.h / 2;
                            // Right mirrors left: the candidate's right edge must lie beyond the
                            // selected right edge, with the same weights for overlap and rows.
                            if (tempX - ti.rect.w <= deltaX - selectedItem.rect.w) {
                                weightX = 20;
                            } else if (tempX - ti.rect.w < deltaX) {
                                weightX = 10;
                            }
                            weightY = 20;
                            if (tempX <= deltaX) {
                                continue;
                            }
                            break;
                        }
                    }
                    // Score is the weighted sum of squared distances. Moving up from point
                    // (50,100), a candidate with top centre (50,60) scores 40 * 40 = 1600; a
                    // candidate at (80,70) scores 900 + 900 = 1800 and loses.
                    score = ((deltaX - tempX) * (deltaX - tempX)) * weightX +
                            ((deltaY - tempY) * (deltaY - tempY)) * weightY;
                    // Only strictly lower scores replace the best so far.
                    if ((best >= 0) && (score >= best)) {
                        continue;
                    }
                    best = score;
                    bestItem = ti;
                }
            }
        }

        if (bestItem != null) {
            setSelectedItem(bestItem, false);
        }
    }

    /**
     * Moves the selector to an item, or clears it with null; lock becomes lockedInput even when
     * the item is already selected. The old item and, when the group changes, its group get
     * on_selector_leave; the new item, then its group if different, get on_selector_enter.
     * Clearing the selection sends no group leave event.
     */
    public void setSelectedItem(Object obj, boolean lock) {
        CanvasItem item = (CanvasItem) obj;
        lockedInput = lock;
        if (item == selectedItem) {
            return;
        }

        ItemGroup testGroup = (ItemGroup) (selectedItem != null
                ? selectedItem.itemGroup : null);

        // The old item is redrawn with selectedItem null, so its group draws it without the frame.
        if (selectedItem != null) {
            handleEvent((UIItemInterface) selectedItem, "on_selector_leave");
            if ((item != null) && (selectedItem.itemGroup != item.itemGroup)) {
                handleEvent((UIItemInterface) selectedItem.itemGroup, "on_selector_leave");
            }
            updateItem((UIItemInterface) selectedItem, selectedItem.rect);
            selectedItem = null;
            refresh();
        }

        selectedItem = item;

        // The new item is redrawn at once so its frame appears.
        if (selectedItem != null) {
            handleEvent((UIItemInterface) selectedItem, "on_selector_enter");
            updateItem((UIItemInterface) selectedItem, selectedItem.rect);
            refresh();
            if (testGroup != selectedItem.itemGroup) {
                handleEvent((UIItemInterface) selectedItem.itemGroup, "on_selector_enter");
            }
        }
    }

    /**
     * Keypad keys are tried first; only keys handleKeys does not claim go to game-action handling.
     */
    public void keyPressed(int keyCode) {
        if (!handleKeys(keyCode, 1)) {
            handleGameKeys(keyCode, 1);
        }
    }

    public void keyReleased(int keyCode) {
        if (!handleKeys(keyCode, 0)) {
            handleGameKeys(keyCode, 0);
        }
    }

    /**
     * Repeats pass through the same two handlers with event type 3.
     */
    public void keyRepeated(int keyCode) {
        // Key repeats are ignored on the emulator
        if (ClientMain.isEmulated) {
            return;
        }

        if (!handleKeys(keyCode, 3)) {
            handleGameKeys(keyCode, 3);
        }
    }

    // eventType: 0 = released, 1 = pressed, 3 = repeated
    private boolean handleGameKeys(int code, int eventType) {
        // Handles game actions only after init, before teardown, with an item selected and user
        // and game-key input enabled; returns false otherwise or for keys without a game action.
        if (!terminated
                && !initPhase
                && (selectedItem != null)
                && allowUserInput
                && allowGamekeyInput) {
            // Direction keys move the selector through a "moveselector" script
            // unless input is locked to the selected item

            String hook = null;
            // Directions fall through: UP sets "up" and the later cases keep it because hook is no
            // longer null, so all four reach the shared block with their own name.
            int gameAction = getGameAction(code);
            switch (gameAction) {
                case UP:
                    if (hook == null) {
                        hook = "up";
                    }
                case DOWN:
                    if (hook == null) {
                        hook = "down";
                    }
                case LEFT:
                    if (hook == null) {
                        hook = "left";
                    }
                case RIGHT:
                    if (hook == null) {
                        hook = "right";
                    }
                    // Unlocked, a press runs a "moveselector" section with the direction against
                    // the selected item and no hook event is sent; locked, the direction becomes a
                    // hook such as on_up_down.
                    if (!lockedInput) {
                        if (eventType == 1) {
                            XmlSection gp = dataDoc.addSection(null,
                                    "moveselector", false);
                            dataDoc.addParameter(gp, "direction", hook);
                            cl.runGlobalScript(this, selectedItem, dataDoc, gp);
                        }
                        hook = null;
                    }
                    break;
                case FIRE:
                    hook = "fire";
                    break;
                case GAME_A:
                    hook = "gamea";
                    break;
                case GAME_B:
                    hook = "gameb";
                    break;
                case GAME_C:
                    hook = "gamec";
                    break;
                case GAME_D:
                    hook = "gamed";
                    break;
                default:
                    return false;
            }

            // The event type is added to the hook name: fire pressed gives "on_fire_down",
            // released "on_fire_up", repeated "on_fire_repeat".
            if (hook != null) {
                switch (eventType) {
                    case 0:
                        hook = hook + "_up";
                        break;
                    case 1:
                        hook = hook + "_down";
                        break;
                    case 3:
                        hook = hook + "_repeat";
                        break;
                }
                XmlSection gp = dataDoc.addSection(null, "event", false);
                dataDoc.addParameter(gp, "hook", "on_" + hook);
                cl.runGlobalScript(this, selectedItem, dataDoc, gp);
            }

            // Releasing fire also sends on_select when input is unlocked and the item is
            // selectable.
            if ((gameAction == FIRE) &&
                    (eventType == 0) &&
                    !lockedInput && selectedItem.isSelectable()) {
                XmlSection gp = dataDoc.addSection(null, "event", false);
                dataDoc.addParameter(gp, "hook", "on_select");
                cl.runGlobalScript(this, selectedItem, dataDoc, gp);
            }

            return true;
        }
        return false;
    }

    /**
     * Turns keypad keys into hooks such as on_num5_down and sends them to one target. Returns
     * false during init, after teardown, with input disabled, or for codes below 32 that are not
     * named here, which lets game-action handling try them.
     */
    private boolean handleKeys(int code, int eventType) {
        if (terminated || initPhase) {
            return false;
        }
        if (!allowUserInput || !allowKeypadInput) {
            return false;
        }

        String hook = null;

        switch (code) {
            case KEY_NUM0:
                hook = "on_num0";
                break;
            case KEY_NUM1:
                hook = "on_num1";
                break;
            case KEY_NUM2:
                hook = "on_num2";
                break;
            case KEY_NUM3:
                hook = "on_num3";
                break;
            case KEY_NUM4:
                hook = "on_num4";
                break;
            case KEY_NUM5:
                hook = "on_num5";
                break;
            case KEY_NUM6:
                hook = "on_num6";
                break;
            case KEY_NUM7:
                hook = "on_num7";
                break;
            case KEY_NUM8:
                hook = "on_num8";
                break;
            case KEY_NUM9:
                hook = "on_num9";
                break;
            case '*':
                hook = "on_star";
                break;
            case '#':
                hook = "on_pound";
                break;
            // Negative key codes name soft, clear, call and hang-up keys; both 8 and -8 count as
            // clear.
            case -6:
                hook = "on_soft1";
                break;
            case -7:
                hook = "on_soft2";
                break;
            case 8:
            case -8:
                hook = "on_clear";
                break;
            case -10:
                hook = "on_call";
                break;
            case -11:
                hook = "on_hangup";
                break;
            default:
                // Other codes from 32 up become character hooks: 'a' (97) pressed gives
                // "on_char97_down".
                if (code >= 32) {
                    hook = "on_char" + code;
                } else {
                    return false;
                }
                break;
        }

        if (hook == null) {
            return false;
        }

        switch (eventType) {
            case 0:
                hook = hook + "_up";
                break;
            case 1:
                hook = hook + "_down";
                break;
            case 3:
                hook = hook + "_repeat";
                break;
        }

        // first send events to selected item
        CanvasItem it = defaultGroup;
        // Target order: the selected item when it wants key events (not for the two soft keys) or
        // has a handler for the hook; else its group if that has one; with nothing selected, the
        // locked group if it has a handler; otherwise the default group.
        if (selectedItem != null) {
            if (((code != -6) && (code != -7)
                    && selectedItem.needsKeyEvents())
                    || ((selectedItem.eventTable != null)
                    && selectedItem.eventTable.get(hook) != null)) {
                it = selectedItem;
            } else if ((selectedItem.itemGroup.eventTable != null)
                    && ((XmlSection) selectedItem.itemGroup.eventTable.get(hook) != null)) {
                it = selectedItem.itemGroup;
            }
        } else if ((lockedGroup != null)
                && (lockedGroup.eventTable != null)
                && ((XmlSection) lockedGroup.eventTable.get(hook) != null)) {
            it = lockedGroup;
        }

        // The hook runs as a global script for the chosen target.
        XmlSection gp = dataDoc.addSection(null, "event", false);
        dataDoc.addParameter(gp, "hook", hook);
        cl.runGlobalScript(this, it, dataDoc, gp);

        return true;
    }

    public String getId() {
        return id;
    }

    /**
     * Sets an item's anchor from the anchorid, anchor and reference parameters. It detaches the
     * item from any previous anchor, attaches it to the new one if found in the same group, and
     * stores the anchor's id in the anchor attribute or null.
     */
    private void anchorItem(CanvasItem item, XmlDocument tree, XmlSection end) {
        item.anchor_id = cl.evaluateStringParam(this, item, tree, end,
                "anchorid", null);
        String anchor = cl.evaluateStringParam(this, item, tree, end, "anchor",
                "top_left");
        String reference = cl.evaluateStringParam(this, item, tree, end, "reference",
                "top_left");

        if (item.anchor_id == null) {
            // Legacy form: "reference/anchor/id" in the anchor parameter
            try {
                int s;
                // Legacy text "reference/anchor/id" needs two slashes:
                // "top_left/bottom_right/title" gives reference top_left, anchor bottom_right and
                // anchor id title.
                if ((s = anchor.indexOf('/')) > 0) {
                    int e;
                    if ((e = anchor.indexOf('/', s + 1)) > s) {
                        item.reference = CanvasItem.strToAnchor(anchor.substring(0, s).trim());
                        item.anchor = CanvasItem.strToAnchor(anchor.substring(s + 1, e).trim());
                        item.anchor_id = anchor.substring(e + 1).trim();
                    }
                }
            } catch (Exception e) {
                // A parse error clears the anchor attribute and returns, leaving the previous
                // attachment in place.
                item.parmAnchor.value = null;
                return;
            }
        } else {
            item.reference = CanvasItem.strToAnchor(reference);
            item.anchor = CanvasItem.strToAnchor(anchor);
        }

        // Detaching first means an item is listed under at most one anchor through this path.
        if (item.anchorItem != null) {
            item.anchorItem.removeAnchoredItem(item);
        }

        // The anchor is looked up in the item's own group; an unknown id clears anchor_id so later
        // code treats the item as free.
        if (item.anchor_id != null) {
            item.anchorItem = (CanvasItem) getItem(item.group, item.anchor_id);
            if (item.anchorItem == null) {
                item.anchor_id = null;
            } else {
                // Items anchored to other items take the same sticky value object, so both report
                // the same sticky state.
                if ((item.group != null) && (item.anchorItem.group != null)) {
                    item.parmSticky.value =
                            item.anchorItem.parmSticky.value;
                }
                item.anchorItem.addAnchoredItem(item);
            }
        }

        if (item.anchorItem != null) {
            item.parmAnchor.value = item.anchorItem.id;
        } else {
            item.parmAnchor.value = null;
        }
    }

    public UIItemInterface getDefaultItem() {
        return defaultGroup;
    }

    /**
     * Sets selector links on items; groups have no links. "auto" clears a link so movement in that
     * direction uses the geometric search, and a missing parameter keeps the current link.
     */
    private void overrideSelector(CanvasItem obj, XmlDocument tree, XmlSection end) {
        if ((obj == null) || (obj.group == null)) {
            return;
        }

        String id;
        if ((id =
                cl.evaluateStringParam(this, obj, tree, end, "selleft", null)) != null) {
            if (id.equals("auto")) {
                obj.selleft = null;
            } else {
                obj.selleft = id;
            }
        }
        if ((id =
                cl.evaluateStringParam(this, obj, tree, end, "selright", null)) != null) {
            if (id.equals("auto")) {
                obj.selright = null;
            } else {
                obj.selright = id;
            }
        }
        if ((id =
                cl.evaluateStringParam(this, obj, tree, end, "selup", null)) != null) {
            if (id.equals("auto")) {
                obj.selup = null;
            } else {
                obj.selup = id;
            }
        }
        if ((id =
                cl.evaluateStringParam(this, obj, tree, end, "seldown", null)) != null) {
            if (id.equals("auto")) {
                obj.seldown = null;
            } else {
                obj.seldown = id;
            }
        }
    }

    /**
     * Common setup for every item and group; returns the final id. Order matters: the group is
     * resolved first so x/y can be taken relative to its size, the attribute parameters exist
     * before the item's own init runs, and colours, anchoring and inherited handlers are applied
     * after it.
     */
    private String defaultInit(String valuePath, Object c, String igroup, CanvasItem item,
            XmlDocument tree, XmlSection end) {
        item.ui = this;
        item.api = cl;
        // The group parameter defaults to igroup, which is null for groups, so groups end with no
        // parent.
        item.group = cl.evaluateStringParam(this, c, tree, end, "group", igroup);

        item.itemGroup = null;
        if (item.group != null) {
            item.itemGroup = (ItemGroup) groups.get(item.group);
        }

        // An empty id is replaced by a unique one.
        item.id = cl.evaluateStringParam(this, c, tree, end, "id", "");
        if (item.id.length() == 0) {
            item.id = cl.getUniqueId();
        }

        item.dataDoc = getDataDocument();

        // Each item owns a section named "group::id" in the shared data document, such as
        // "menu::ok"; a group's section name starts with "null::" because its group is null.
        item.attributes =
                item.dataDoc.addSection(null, item.group + "::" + item.id, false);
        item.selectable =
                cl.evaluateBoolParam(valuePath, this, c, tree, end, "selectable", false);
        // x and y are evaluated against the parent group's size, or the default group's for
        // groups.
        if (item.group != null) {
            item.x =
                    cl.evaluateIntParam(valuePath, this, c, tree, end, "x", 0,
                    item.itemGroup.rect.w, true);
            item.y =
                    cl.evaluateIntParam(valuePath, this, c, tree, end, "y", 0,
                    item.itemGroup.rect.h, true);

        } else {
            item.x =
                    cl.evaluateIntParam(valuePath, this, c, tree, end, "x", 0,
                    defaultGroup.rect.w, true);
            item.y =
                    cl.evaluateIntParam(valuePath, this, c, tree, end, "y", 0,
                    defaultGroup.rect.h, true);
        }

        // Parameter type codes match their values here: 0 with strings, 2 with Int and 4 with
        // Bool.
        item.parmSticky = new XmlParam(new Bool(false), 4);
        item.readonlyAttrs.put("sticky", item.parmSticky);

        // Defaults are black on white unless fgcolor/bgcolor are given below.
        item.fgColor = 0;
        item.bgColor = 0xFFFFFF;

        item.parmGroup = new XmlParam(item.group, 0);
        item.readonlyAttrs.put("group", item.parmGroup);
        item.parmId = new XmlParam(item.id, 0);
        item.readonlyAttrs.put("id", item.parmId);
        item.parmX = new XmlParam(new Int(item.x), 2);
        item.readonlyAttrs.put("x", item.parmX);
        item.parmY = new XmlParam(new Int(item.y), 2);
        item.readonlyAttrs.put("y", item.parmY);
        // Edge attributes start from the rectangle as it is now; scrolling updates them later.
        item.parmLeft = new XmlParam(new Int(item.rect.x), 2);
        item.readonlyAttrs.put("left", item.parmLeft);
        item.parmTop = new XmlParam(new Int(item.rect.y), 2);
        item.readonlyAttrs.put("top", item.parmTop);
        item.parmRight =
                new XmlParam(new Int(item.rect.x + item.rect.w),
                2);
        item.readonlyAttrs.put("right", item.parmRight);
        item.parmBottom =
                new XmlParam(new Int(item.rect.y + item.rect.h),
                2);
        item.readonlyAttrs.put("bottom", item.parmBottom);
        item.parmSelectable = new XmlParam(new Bool(item.selectable),
                4);
        item.readonlyAttrs.put("selectable", item.parmSelectable);
        // Width and height start at 0 and are filled by the item's own init or, for the default
        // group, by init.
        item.parmWidth = new XmlParam(new Int(0), 2);
        item.readonlyAttrs.put("width", item.parmWidth);
        item.parmHeight = new XmlParam(new Int(0), 2);
        item.readonlyAttrs.put("height", item.parmHeight);
        // Items start invisible; showing them sets the state.
        item.parmVisible = new XmlParam(new Bool(false), 4);
        item.readonlyAttrs.put("visible", item.parmVisible);

        // Selector links are read before init, so the item's init can rely on them.
        overrideSelector(item, tree, end);
        item.drawSelector = cl.evaluateBoolParam(valuePath, this, c, tree, end,
                "drawselector", true);

        ((UIItemInterface) item).init(this, tree, end);

        // An item sets sticky from its own parameter only when it is not anchored to another item,
        // whose value it shares otherwise.
        if ((item.group != null)
                && ((item.anchorItem == null) ||
                (item.anchorItem.group == null))) {
            ((Bool) item.parmSticky.value).value =
                    cl.evaluateBoolParam(valuePath, this, c, tree, end, "sticky",
                    false);
        }

        // The default group is never topmost.
        if (item != defaultGroup) {
            item.topmost = cl.evaluateBoolParam(valuePath, this, c, tree, end,
                    "topmost", false);
        }

        String param =
                cl.evaluateStringParam(valuePath, this, c, tree, end,
                "fgcolor", null);
        if (param != null) {
            item.fgColor = CanvasItem.getColor(param);
        }

        param = cl.evaluateStringParam(valuePath, this, c, tree, end, "bgcolor", null);
        if (param != null) {
            item.bgColor = CanvasItem.getColor(param);
        }

        // The colour attributes are created after the colours are final.
        item.parmFgColor = new XmlParam(Integer.toHexString(item.fgColor),
                0);
        item.readonlyAttrs.put("fgcolor", item.parmFgColor);
        item.parmBgColor = new XmlParam(Integer.toHexString(item.bgColor),
                0);
        item.readonlyAttrs.put("bgcolor", item.parmBgColor);

        item.parmAnchor = new XmlParam(null, 0);
        item.readonlyAttrs.put("anchor", item.parmAnchor);

        // Anchoring needs the group, id and anchor attribute set up above.
        anchorItem(item, tree, end);

        // inherits names another item as "name" in the same group or "group.name". Its attribute
        // child sections are copied into this item, and each one added is also registered as an
        // event handler under its tag.
        param =
                cl.evaluateStringParam(valuePath, this, c, tree, end, "inherits", "");

        if (param.length() > 0) {
            int dot = param.indexOf('.');
            CanvasItem other = null;
            if (dot <= 0) {
                other = (CanvasItem) getItem(item.group, param);
            } else {
                other =
                        (CanvasItem) getItem(param.substring(0, dot),
                        param.substring(dot + 1));
            }
            if ((other != null) && (other != item)) {
                Enumeration e = other.dataDoc.getChildren(other.attributes);
                while (e.hasMoreElements()) {
                    XmlSection sec = item.dataDoc.getNextSection(e);
                    if (item.dataDoc.addSection(item.attributes, sec) != null) {
                        item.eventTable.put(sec.tag, sec);
                    }
                }
            }
        }

        return item.id;
    }

    /**
     * Undoes defaultInit for an item or group: runs on_delete, moves the selector away if the item
     * or its group held it, calls the item's own deinit, detaches anchors and clears every field,
     * leaving id null so deleteItem ignores it afterwards.
     */
    private void defaultDeinit(CanvasItem item) {
        handleEvent((UIItemInterface) item, "on_delete");

        // Only reselects outside the init phase.
        if (!initPhase && (selectedItem != null)
                && ((item == selectedItem) || ((item.group == null)
                && item.id.equals(selectedItem.group)))) {
            resetSelectedItem();
        }

        ((UIItemInterface) item).deinit();

        // The anchor is found again by group and id and told to forget this item.
        if (item.anchor_id != null) {
            CanvasItem cantBeDeleted = (CanvasItem) getItem(item.group, item.anchor_id);
            if (cantBeDeleted != null) {
                cantBeDeleted.removeAnchoredItem(item);
            }
        }

        if (item.anchoredItems != null) {
            CanvasItem anchoredItem;
            for (Enumeration e = item.anchoredItems.elements();
                    e.hasMoreElements();) {
                anchoredItem = (CanvasItem) e.nextElement();
                // Items anchored here are frozen at their current position and set free.
                if (anchoredItem.rect != null) {
                    anchoredItem.x = anchoredItem.rect.x;
                    anchoredItem.y = anchoredItem.rect.y;
                }
                anchoredItem.anchor_id = null;
            }
        }

        item.anchor_id = null;
        XmlParam p;
        // Parameter values are cleared before the section is deleted from the data document.
        if (item.attributes.parms != null) {
            for (Enumeration e = item.attributes.parms.elements();
                    e.hasMoreElements();) {
                p = (XmlParam) e.nextElement();
                p.value = null;
            }
        }
        item.dataDoc.deleteSection(null, item.attributes);
        item.attributes = null;

        // The cleared fields make later calls on the item see it as removed.
        item.visible = false;
        item.ui = null;
        item.id = null;
        item.resourceObj = null;
        item.resourceItem = null;

        item.dataDoc = null;
        item.eventTable.clear();
        item.eventTable = null;
        for (Enumeration e = item.readonlyAttrs.elements(); e.hasMoreElements();) {
            p = (XmlParam) e.nextElement();
            p.value = null;
        }
        item.readonlyAttrs.clear();
        item.readonlyAttrs = null;
        item.group = null;
        item.itemGroup = null;
        item.rect = null;
    }

    /**
     * Runs item-level commands on a target. Unknown tags give -1. Commands the target's type does
     * not support here, and codes not handled here, go to the target's own handleMessage.
     */
    public synchronized int handleItemMessage(UIItemInterface target, XmlDocument tree, XmlSection end) {
        if (target == null) {
            return 0;
        }

        // Compiling sets the tag code once for this section.
        if (end.tagCode == -1) {
            cl.getParser().compile(tree, end, false);
        }

        if (end.tagCode == -1) {
            return -1;
        }

        CanvasItem item = (CanvasItem) target;
        String name, text, eye, option;
        XmlSection sec = null;

        int value, xDiff, yDiff;
        switch (tagCodeMap[end.tagCode]) {
            // Adds an entry to a widget group; plain groups refuse it. Menu entries get handler
            // "on_leftmenu_<name>" or "on_rightmenu_<name>", list and grid entries
            // "on_select_<name>"; icon lists use the resource as text.
            case i_additem: {
                if (!(target instanceof ItemGroup)) {
                    return target.handleMessage(tree, end);
                }
                ItemGroup g = (ItemGroup) target;
                if (g.type == ItemGroup.TYPE_NORMAL) {
                    return -1;
                }

                String it = "text";
                name = cl.evaluateStringParam(this, target, tree, end, "name", cl.getUniqueId());

                eye = null;

                // Unknown menu sides fall back to "left".
                if (g.type == ItemGroup.TYPE_MENU) {
                    option = cl.evaluateStringParam(this, target, tree, end,
                            "menu", "left");
                    if (!option.equals("left") && !option.equals("right")) {
                        option = "left";
                    }
                    cl.setItemAttribute(dataDoc, g.attributes, "targetmenu", option);
                    eye = "on_" + option + "menu_" + name;
                } else if (g.type == ItemGroup.TYPE_LISTVIEW) {
                    option = cl.evaluateStringParam(this, target, tree, end,
                            "icon", "");
                    cl.setItemAttribute(dataDoc, g.attributes, "itemicon", option);
                    eye = "on_select_" + name;
                } else if (g.type == ItemGroup.TYPE_GRIDVIEW) {
                    option = cl.evaluateStringParam(this, target, tree, end,
                            "icon", "");
                    cl.setItemAttribute(dataDoc, g.attributes, "itemicon", option);
                    value = cl.evaluateIntParam(this, target, tree, end,
                            "col", 0, 0, false);
                    int row = cl.evaluateIntParam(this, target, tree, end,
                            "row", 0, 0, false);
                    cl.setItemAttribute(dataDoc, g.attributes, "row", row);
                    cl.setItemAttribute(dataDoc, g.attributes, "col", value);
                    eye = "on_select_" + name;
                } else if (g.type == ItemGroup.TYPE_ICONLIST) {
                    option = cl.evaluateStringParam(this, target, tree, end,
                            "resource", "");
                    if (option.length() == 0) {
                        return -1;
                    }
                    cl.setItemAttribute(dataDoc, g.attributes, "addIcon", option);

                    option = cl.evaluateStringParam(this, target, tree, end,
                            "reference", "");
                    cl.setItemAttribute(dataDoc, g.attributes, "addReference", option);
                    it = "resource";
                }

                // Child sections become the entry's handler: any old section of that name is
                // deleted, a new one filled with the children and registered in the group's event
                // table.
                if (!end.isLeaf) {
                    sec = dataDoc.findSection(g.attributes, eye, false);
                    if (sec != null) {
                        dataDoc.deleteSection(g.attributes, sec);
                    }
                    sec = dataDoc.addSection(g.attributes, eye, false);
                    for (Enumeration e = tree.getChildren(end);
                            e.hasMoreElements();) {
                        XmlSection s = tree.getNextSection(e);
                        dataDoc.addSection(sec, s);
                    }
                    g.eventTable.put(eye, sec);
                    sec = null;
                }

                // Without entry text no attributes are set and no on_add_item is sent.
                text = cl.evaluateStringParam(this, target, tree, end, it, null);
                if (text != null) {
                    cl.setItemAttribute(dataDoc, g.attributes, "itemid", name);
                    cl.setItemAttribute(dataDoc, g.attributes, "itemtext", text);

                    handleEvent(g, "on_add_item");
                }
                break;
            }
            // Removes an entry's handler section by name for widget groups and sends
            // on_delete_item; an empty name does nothing.
            case i_removeitem: {
                if (!(target instanceof ItemGroup)) {
                    return target.handleMessage(tree, end);
                }
                ItemGroup g = (ItemGroup) target;
                if (g.type == ItemGroup.TYPE_NORMAL) {
                    return -1;
                }

                eye = null;

                name = cl.evaluateStringParam(this, target, tree, end, "name", "");
                if (name.length() == 0) {
                    return 0;
                }

                if (g.type == ItemGroup.TYPE_MENU) {
                    option = cl.evaluateStringParam(this, target, tree, end,
                            "menu", "left");
                    if (!option.equals("left") && !option.equals("right")) {
                        option = "left";
                    }
                    cl.setItemAttribute(dataDoc, g.attributes, "targetmenu", option);
                    eye = "on_" + option + "menu_" + name;
                } else if (g.type == ItemGroup.TYPE_LISTVIEW) {
                    eye = "on_select_" + name;
                } else if (g.type == ItemGroup.TYPE_GRIDVIEW) {
                    eye = "on_select_" + name;
                } else if (g.type == ItemGroup.TYPE_ICONLIST) {
                    eye = "on_select_" + name;
                } else {
                    return 0;
                }

                sec = dataDoc.findSection(g.attributes, eye, false);
                if (sec != null) {
                    dataDoc.deleteSection(g.attributes, sec);
                }
                handleEvent(g, "on_delete_item");
                break;
            }
            // Adds a choice to a choice group (type 1) through its attributes and on_add_item.
            case i_choice: { // Item was selected

                if (item.type != 1) {
                    return target.handleMessage(tree, end);
                }

                name = cl.evaluateStringParam(this, target, tree, end, "name", cl.getUniqueId());
                text = cl.evaluateStringParam(this, target, tree, end, "text", null);

                cl.setItemAttribute(dataDoc, item.attributes, "itemid", name);
                cl.setItemAttribute(dataDoc, item.attributes, "itemtext", text);

                handleEvent(target, "on_add_item");
                break;
            }
            // Removes a choice from a choice group by name through on_delete_item.
            case i_delete: {
                if ((item.type != 1)) {
                    return target.handleMessage(tree, end);
                }

                name = cl.evaluateStringParam(this, target, tree, end, "name", "");

                cl.setItemAttribute(dataDoc, item.attributes, "itemid", name);

                handleEvent(target, "on_delete_item");
                break;
            }
            // Clears choice groups and list view groups through on_clear; other targets handle it
            // themselves.
            case i_clear: {
                if (((item.type != 1)) &&
                        !((target instanceof ItemGroup) && (((ItemGroup) item).type == ItemGroup.TYPE_LISTVIEW))) {
                    return target.handleMessage(tree, end);
                }


                handleEvent(target, "on_clear");
                break;
            }
            // Selects an entry by name in choice groups and list views through on_select_item.
            case i_select: {
                if (((item.type != 1)) &&
                        !((target instanceof ItemGroup) && (((ItemGroup) item).type == ItemGroup.TYPE_LISTVIEW))) {
                    return target.handleMessage(tree, end);
                }

                name = cl.evaluateStringParam(this, target, tree, end, "name", "");

                cl.setItemAttribute(dataDoc, item.attributes, "itemid", name);

                handleEvent(target, "on_select_item");
                break;
            }
            // Buttons (type 2) are disabled by default or enabled with value false, through
            // on_disabled or on_enabled.
            case i_disable:
                if (item.type != 2) {
                    return target.handleMessage(tree, end);
                }

                // value defaults to true, so a bare disable disables.
                if (cl.evaluateBoolParam(this, target, tree, end, "value", true)) {
                    handleEvent(target, "on_disabled");
                } else {
                    handleEvent(target, "on_enabled");
                }

                break;
            // Collision tests between an item and its group or a sibling; groups and leaf sections
            // do nothing.
            case i_outside:
            case i_intersects:
            case i_inside: {
                if (item.group == null) {
                    return 0;
                }
                if (end.isLeaf) {
                    return 0;
                }

                // target names the item's own group or an item in it; a missing target or the item
                // itself ends the command.
                String name1 = cl.evaluateStringParam(this, item, tree, end,
                        "target", "");
                CanvasItem testItem = null;
                if (name1.equals(item.itemGroup.id)) {
                    testItem = item.itemGroup;
                } else {
                    testItem = (CanvasItem) ((ItemGroup) item.itemGroup).items.get(name1);
                }
                if ((testItem == null) || testItem.id.equals(item.id)) {
                    return 0;
                }

                boolean intersects = Rect.intersection(item.rect,
                        testItem.rect, intRect);

                // outside matches when the rectangles do not overlap. inside needs the overlap to
                // be the whole item: a 10x10 item whose overlap is 10x10 is inside, one with a
                // 6x10 overlap only intersects.
                if (tagCodeMap[end.tagCode] == i_outside) {
                    intersects = !intersects;
                } else if (intersects && (tagCodeMap[end.tagCode] == i_inside)) {
                    intersects = (intRect.w == item.rect.w)
                            && (intRect.h == item.rect.h);
                }

                // On a match the children run for the item; otherwise an "else" child section
                // runs, if present.
                if (intersects) {
                    cl.doGlobalScript(this, (UIItemInterface) item, tree, end);
                } else {
                    sec = tree.findSection(end, "else", 41, false);
                    if (sec != null) {
                        cl.doGlobalScript(this, target, tree, sec);
                    }
                }

                break;
            }
            // Scrolls a group's content by deltax/deltay, each evaluated against the group size.
            // Sticky items stay put; the others are moved and the whole group is redrawn if
            // visible.
            case i_scroll: { // Scroll item
                if (!(target instanceof ItemGroup)) {
                    return target.handleMessage(tree, end);
                }

                ItemGroup g = (ItemGroup) target;
                xDiff = cl.evaluateIntParam(this, target, tree, end, "deltax", 0,
                        g.rect.w, true);
                yDiff = cl.evaluateIntParam(this, target, tree, end, "deltay", 0,
                        g.rect.h, true);

                if ((xDiff != 0) || (yDiff != 0)) {
                    CanvasItem gi = null;
                    for (Enumeration e = g.zOrder.elements(); e.hasMoreElements();) {
                        gi = (CanvasItem) e.nextElement();

                        // Sticky items keep their place while the content scrolls.
                        if (((Bool) gi.parmSticky.value).value) {
                            continue;
                        }

                        // Only free or group-anchored items change their logical x/y, since the
                        // others take their position from their anchor.
                        if (gi.anchorItem == null || gi.anchorItem == g) {
                            gi.x += xDiff;
                            gi.y += yDiff;
                            ((Int) gi.parmX.value).value = gi.x;
                            ((Int) gi.parmY.value).value = gi.y;
                        }
                        // Every non-sticky item's rectangle and edge attributes shift directly,
                        // with no recalculation: deltay -10 moves an item at y 30 to y 20.
                        gi.rect.x += xDiff;
                        gi.rect.y += yDiff;
                        ((Int) gi.parmLeft.value).value = gi.rect.x;
                        ((Int) gi.parmTop.value).value = gi.rect.y;
                        ((Int) gi.parmRight.value).value =
                                gi.rect.x + gi.rect.w;
                        ((Int) gi.parmBottom.value).value =
                                gi.rect.y + gi.rect.h;
                    }

                    if (!g.visible) {
                        return 0;
                    }

                    updateItem(g, g.rect);
                    refresh();
                }
                break;
            }
            // Resizes a group: new width = width + deltawidth, for example 100 + (-20) = 80, and
            // the same for height. Values are evaluated against the drawing-area size.
            case i_resize: { // Resize item
                if (!(target instanceof ItemGroup)) {
                    return target.handleMessage(tree, end);
                }
                ItemGroup g = (ItemGroup) target;

                // The old area is marked dirty before the size changes.
                updateItem(g, g.rect);
                value = cl.evaluateIntParam(this, target, tree, end,
                        "width", g.rect.w, realWidth, true);
                int height = cl.evaluateIntParam(this, target, tree, end,
                        "height", g.rect.h, realHeight, true);
                xDiff = cl.evaluateIntParam(this, target, tree, end,
                        "deltawidth", 0, realWidth, true);
                yDiff = cl.evaluateIntParam(this, target, tree, end,
                        "deltaheight", 0, realHeight, true);
                g.rect.w = value + xDiff;
                g.rect.h = height + yDiff;

                ((Int) g.parmWidth.value).value = g.rect.w;
                ((Int) g.parmHeight.value).value = g.rect.h;

                // The visible rectangle is clipped again and rounded corners recomputed for the
                // new size.
                Rect.intersection(g.rect, screenRes, g.visibleRect);
                if (g.style == ItemGroup.BGD_ROUNDED) {
                    g.calculateCorners();
                }
                // Moving in place marks the new area dirty and moves anchored items.
                moveItem(g, g.x, g.y, 0, 0);
                refresh();
                break;
            }
            default:
                return target.handleMessage(tree, end);
        }
        return 0;
    }

    /**
     * Gives the item's attribute section in the shared data document, or null for a null item.
     */
    public XmlSection getItemData(UIItemInterface item) {
        if (item == null) {
            return null;
        }
        return ((CanvasItem) item).attributes;
    }

    /**
     * Gives the item's handler table, keyed by event name.
     */
    public Hashtable getItemEvents(UIItemInterface item) {
        if (item == null) {
            return null;
        }
        return ((CanvasItem) item).eventTable;
    }

    /**
     * Gives one of the attribute parameters created in defaultInit, such as "x" or "visible".
     */
    public XmlParam getReadOnlyAttribute(UIItemInterface item, String id) {
        if (item == null) {
            return null;
        }
        return (XmlParam) ((CanvasItem) item).readonlyAttrs.get(id);
    }

    /**
     * Delivers an event. The object's own Java handleEvent runs first even if no script handles
     * the event; widgets then run their "<event>_widget" template handler, and finally any script
     * handler runs. Returns -1 for an empty event name or when no table or handler exists, 0
     * otherwise; exceptions are swallowed.
     */
    public int handleEvent(UIItemInterface obj, String id) {
        if (terminated) {
            return 0;
        }

        // A null target or the canvas itself means the default group.
        if ((obj == null) || (obj == this)) {
            obj = defaultGroup;
        }

        if ((id == null) || (id.length() == 0)) {
            return -1;
        }

        obj.handleEvent(id);

        try {
            CanvasItem item = (CanvasItem) obj;
            if (item.eventTable == null) {
                return -1;
            }

            // Template handlers run only for widget items (non-zero type) and widget groups,
            // before the script handler, so the script sees the widget's updated state.
            if ((item.type != 0) ||
                    ((item.itemGroup == null) && (((ItemGroup) item).type != ItemGroup.TYPE_NORMAL))) {
                XmlSection sec = (XmlSection) item.eventTable.get(id + "_widget");
                if (sec != null) {
                    cl.doGlobalScript(this, obj, dataDoc, sec);
                }
            }

            XmlSection section =
                    (XmlSection) ((CanvasItem) obj).eventTable.get(id);
            if (section == null) {
                return -1;
            }

            cl.doGlobalScript(this, obj, dataDoc, section);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * A null argument enumerates the groups; a group enumerates its items.
     */
    public Enumeration enumerateItems(UIItemInterface item) {
        if (item == null) {
            return groups.elements();
        }

        return ((ItemGroup) item).items.elements();
    }

    /**
     * Finds the topmost visible group under a point, scanning from the front; with a lock only the
     * locked group can match. The x range excludes the right edge while the y range includes the
     * row at y + h.
     */
    private synchronized ItemGroup findGroupByCoords(int x, int y) {
        ItemGroup g;
        for (int i = zOrder.size() - 1; i >= 0; i--) {
            g = (ItemGroup) zOrder.elementAt(i);
            if (((lockedGroup == null) || (lockedGroup == g)) && g.visible) {
                if ((x < g.rect.x) || (x >= (g.rect.x + g.rect.w)) ||
                        (y < g.rect.y) || (y > (g.rect.y + g.rect.h))) {
                    continue;
                }

                return g;
            }
        }
        return null;
    }

    /**
     * Finds the topmost visible selectable item under a point, after converting the point to the
     * group's coordinates.
     */
    private synchronized CanvasItem findItemByCoords(ItemGroup g, int x, int y) {
        if (g == null) {
            return null;
        }

        x -= g.rect.x;
        y -= g.rect.y;

        CanvasItem item;
        for (int i = g.zOrder.size() - 1; i >= 0; i--) {
            item = (CanvasItem) g.zOrder.elementAt(i);
            if (!item.visible || !item.selectable) {
                continue;
            }
            if ((x < item.rect.x) || (x >= (item.rect.x + item.rect.w)) ||
                    (y < item.rect.y) || (y > (item.rect.y + item.rect.h))) {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * Starts a pointer interaction: the group under the pointer becomes draggedGroup and gets
     * on_pointer_down with group-relative coordinates. If a selectable item is hit and input is
     * unlocked, a scrollbar gets the click, a "select" section runs for the item and on_fire_down
     * follows.
     */
    public void pointerPressed(int x, int y) {
        if (terminated || !allowUserInput || !allowPointerInput) {
            return;
        }

        // A press outside every group starts nothing, and later drag events are ignored.
        draggedGroup = findGroupByCoords(x, y);

        if (draggedGroup == null) {
            return;
        }

        XmlSection gp = dataDoc.addSection(null, "event", false);
        dataDoc.addParameter(gp, "hook", "on_pointer_down");

        dataDoc.addParameter(gp, "pointerx",
                String.valueOf(x - draggedGroup.rect.x));
        dataDoc.addParameter(gp, "pointery",
                String.valueOf(y - draggedGroup.rect.y));

        cl.runGlobalScript(this, draggedGroup, dataDoc, gp);

        clickedItem = findItemByCoords(draggedGroup, x, y);

        if (clickedItem == null) {
            return;
        }
        // With locked input, item clicks are dropped after the group event.
        if (lockedInput) {
            clickedItem = null;
            return;
        }

        if ((clickedItem != null) && (clickedItem instanceof UICanvasScrollbar)) {
            clickX = x;
            clickY = y;
            ((UICanvasScrollbar) clickedItem).handlePointerClick(x - clickedItem.rect.x, y - clickedItem.rect.y);
        }

        // The "select" section is run for the clicked item so scripts move the selector there
        // before on_fire_down.
        gp = dataDoc.addSection(null, "select", false);
        cl.runGlobalScript(this, clickedItem, dataDoc, gp);

        gp = dataDoc.addSection(null, "event", false);
        dataDoc.addParameter(gp, "hook", "on_fire_down");
        cl.runGlobalScript(this, clickedItem, dataDoc, gp);
    }

    /**
     * Reports drags to the pressed group with group-relative coordinates; a scrollbar pressed
     * earlier gets the drag first.
     */
    public void pointerDragged(int x, int y) {
        if (terminated || !allowUserInput || !allowPointerInput) {
            return;
        }

        if (draggedGroup == null) {
            return;
        }

        if ((clickedItem != null) && (clickedItem instanceof UICanvasScrollbar)) {
            ((UICanvasScrollbar) clickedItem).handlePointerDrag(x - clickedItem.rect.x, y - clickedItem.rect.y);
        }

        XmlSection gp = dataDoc.addSection(null, "event", false);
        dataDoc.addParameter(gp, "hook", "on_pointer_dragged");

        dataDoc.addParameter(gp, "pointerx",
                String.valueOf(x - draggedGroup.rect.x));
        dataDoc.addParameter(gp, "pointery",
                String.valueOf(y - draggedGroup.rect.y));

        cl.runGlobalScript(this, draggedGroup, dataDoc, gp);
    }

    /**
     * Ends a pointer interaction. The pressed group gets on_pointer_up, the pressed item
     * on_fire_up, and on_select only if the release lands on that same item, so dragging off
     * cancels the selection. With input disabled the drag state is simply dropped.
     */
    public void pointerReleased(int x, int y) {
        if (terminated || !allowUserInput || !allowPointerInput) {
            clickedItem = null;
            draggedGroup = null;
            return;
        }

        // Without a pressed group there is nothing to end; when no item was pressed, draggedGroup
        // stays until the next press overwrites it.
        if (draggedGroup == null) {
            return;
        }

        XmlSection gp = dataDoc.addSection(null, "event", false);
        dataDoc.addParameter(gp, "hook", "on_pointer_up");

        dataDoc.addParameter(gp, "pointerx",
                String.valueOf(x - draggedGroup.rect.x));
        dataDoc.addParameter(gp, "pointery",
                String.valueOf(y - draggedGroup.rect.y));

        cl.runGlobalScript(this, draggedGroup, dataDoc, gp);

        // The item under the release point is compared with the pressed item below.
        ItemGroup curGroup = findGroupByCoords(x, y);
        CanvasItem item = findItemByCoords(curGroup, x, y);

        if (clickedItem == null) {
            return;
        }
        if (lockedInput) {
            clickedItem = null;
            draggedGroup = null;
            return;
        }

        gp = dataDoc.addSection(null, "event", false);
        dataDoc.addParameter(gp, "hook", "on_fire_up");
        cl.runGlobalScript(this, clickedItem, dataDoc, gp);

        if (item == clickedItem) {
            gp = dataDoc.addSection(null, "event", false);
            dataDoc.addParameter(gp, "hook", "on_select");
            cl.runGlobalScript(this, clickedItem, dataDoc, gp);
        }

        clickedItem = null;
        draggedGroup = null;
    }

    /**
     * Size changes are ignored; the drawing area keeps the size computed in init.
     */
    public void sizeChanged(int w, int h) {
    }

    // ItemGroup is a container (group) for items
    class ItemGroup extends CanvasItem implements UIItemInterface {

        /**
         * One of the TYPE_ constants; widget commands set it after their template has created the
         * group, and handleEvent and the item commands branch on it.
         */
        public int type;
        /**
         * Items of this group keyed by id; kept in step with zOrder by append and deleteItem.
         */
        public Hashtable items;
        /**
         * Items in back-to-front drawing order; item rectangles are relative to the group's
         * origin.
         */
        public Vector zOrder;
        public boolean drawBorder;
        /**
         * A modal group takes the selector and locks input to itself while shown, and is always
         * topmost.
         */
        public boolean modal;
        /**
         * Pending dirty area in group-relative coordinates; a width of 0 means clean, and draw
         * resets it.
         */
        public Rect updateRect;
        /**
         * Entries to repaint for the current dirty area, bottom first; filled by prepareDraw and
         * emptied by draw.
         */
        private Vector updateBuffer;
        /**
         * The group's rectangle clipped to the drawing area, in absolute coordinates.
         */
        public Rect visibleRect = new Rect();
        private Rect scrollRect;
        public int style; // one of the BGD_ constants

        /**
         * Clip area used during one draw, in group coordinates.
         */
        private Rect uRect = new Rect();

        private Rect intRect = new Rect();
        /**
         * Rounded-corner size as a percentage of the group's smaller side; corner holds the
         * resulting size in pixels.
         */
        private int cornerPercent = 15;
        private int corner = 0;
        /**
         * Twelve strips for rounded groups: 0 to 7 short strips at the four corners, 8 to 11
         * full-length strips along the four edges.
         */
        private Rect[] cornerRects = null;
        // style constants:
        public final static int BGD_TRANSPARENT = 0,
                BGD_COLOR = 1,
                BGD_IMAGE = 2,
                BGD_TILED = 3,
                BGD_ROUNDED = 4;
        // type constants:
        public final static int TYPE_NORMAL = 0,
                TYPE_LISTVIEW = 1,
                TYPE_GRIDVIEW = 2,
                TYPE_MENU = 3,
                TYPE_DIALOG = 4,
                TYPE_PROGRESSBAR = 5,
                TYPE_ICONLIST = 6;

        /**
         * Groups start with a coloured background; init may change the style.
         */
        public ItemGroup() {
            style = BGD_COLOR;
            items = new Hashtable();
            zOrder = new Vector();
            updateBuffer = new Vector();
            updateRect = new Rect();
            scrollRect = new Rect();
        }

        /**
         * Reads a group's size, background and border from the script and returns its id. The
         * default group always takes the full drawing area; other groups default to that size, and
         * their width and height are evaluated against it.
         */
        public String init(UIInterface ui, XmlDocument tree, XmlSection end) {
            isTransparent = false;
            type = TYPE_NORMAL;

            // Default parameter values come from "/canvas/" for the default group and
            // "/canvas/group/" for the others.
            String path = this == defaultGroup ? "/canvas/" : "/canvas/group/";
            if (this != defaultGroup) {
                rect.w = cl.evaluateIntParam(path, ui, this, tree, end, "width", ui.getWidth(),
                        ui.getWidth(), true);
                rect.h = cl.evaluateIntParam(path, ui, this, tree, end, "height",
                        ui.getHeight(), ui.getHeight(), true);
            } else {
                rect.w = ui.getWidth();
                rect.h = ui.getHeight();
            }

            // Fresh Int values replace those made by defaultInit.
            parmWidth.value = new Int(rect.w);
            parmHeight.value = new Int(rect.h);

            // The style string (held in base64) picks the background; transparent and rounded are
            // refused for the default group, which keeps the colour style.
            String base64 = cl.evaluateStringParam(path, ui, this, tree,
                    end, "style", "color");

            if (base64.equals("image")) {
                style = BGD_IMAGE;
            } else if (base64.equals("tiled")) {
                style = BGD_TILED;
            } else if (base64.equals("transparent") && (this != defaultGroup)) {
                style = BGD_TRANSPARENT;
            } else if (base64.equals("rounded") && (this != defaultGroup)) {
                style = BGD_ROUNDED;
                // Rounded groups get their twelve corner strips now, sized from corner, a
                // percentage defaulting to 15.
                cornerRects = new Rect[12];
                for (int i = 0; i < 12; i++) {
                    cornerRects[i] = new Rect();
                }
                cornerPercent = cl.evaluateIntParam(path, ui,
                        this, tree, end, "corner", 15, 0, false);
                calculateCorners();
            }

            String image = cl.evaluateStringParam(path, ui, this, tree,
                    end, "img", null);
            String resource = cl.evaluateStringParam(path, ui, this, tree,
                    end, "resource", null);

            // Image and tiled backgrounds need an image path or a resource, otherwise they fall
            // back to plain colour. A resource notifies this group as a listener; a path is loaded
            // asynchronously, and in both cases setResource delivers the image.
            if ((style == BGD_TILED) || (style == BGD_IMAGE)) {
                if ((image == null) && (resource == null)) {
                    style = BGD_COLOR; // Can't tile null
                } else if (resource != null) {
                    getResourceItem(resource).addListener(this);
                } else {
                    ui.loadImage(this, null, image, 1);
                }
            }

            // A null group and itemGroup mark this object as a group throughout the canvas code.
            group = null;
            itemGroup = null;
            drawBorder = cl.evaluateBoolParam(path, ui, this, tree, end,
                    "border", false);
            if (cl.evaluateBoolParam(path, ui, this, tree, end, "visible", true)) {
                show();
            }
            // Groups themselves are never selectable; only their items are.
            selectable = false;

            return id;
        }

        /**
         * Deinitialises every item; a failing item is logged with its class name and the rest are
         * still removed.
         */
        public int deinit() {
            zOrder.removeAllElements();
            zOrder = null;
            CanvasItem item;
            for (Enumeration e = items.elements(); e.hasMoreElements();) {
                item = (CanvasItem) e.nextElement();
                try {
                    defaultDeinit(item);
                } catch (Exception e2) {
                    System.err.println("error:item deinit:" + ClassMapper.getClass(item.getClass().getName()));
                    e2.printStackTrace();
                }
            }
            items.clear();
            items = null;
            updateBuffer.removeAllElements();
            updateBuffer = null;
            return 0;
        }

        /**
         * Receives a loaded background image. A negative status means loading failed, so the group
         * falls back to its colour; either way the group is redrawn.
         */
        public void setResource(Object image, Object resource, int status) {
            resourceObj = image;
            if (status < 0) { // Failed loading
                setStyle(BGD_COLOR, null);
                resourceObj = null;
            }
            ui.updateItem(this, rect);
            ui.refresh();
        }

        // Set group style mode (color, image)
        public void setStyle(int style, String which) {
            // Only transparent, colour, image and tiled are accepted; rounded and unknown values
            // are ignored.
            if ((style < ItemGroup.BGD_TRANSPARENT) ||
                    (style > ItemGroup.BGD_TILED)) {
                return;
            }
            // Image styles need a path; the image loads asynchronously while the style switches at
            // once, so the colour shows until setResource delivers the image.
            if (style > ItemGroup.BGD_COLOR) {
                if (which == null) {
                    return;
                }
                ui.loadImage(this, null, which, 1);
            }
            this.style = style;
        }

        /**
         * Resets the background to a colour without redrawing.
         */
        public void clear() {
            clear(bgColor);
        }

        public void clear(int color) {
            bgColor = color;
        }

        /**
         * Chooses what to repaint for updateRect and returns how many entries it queued. Items are
         * visited from the top; an opaque item covering more than any seen so far becomes the
         * cover, smaller or transparent overlapping items are queued unless hidden under the
         * cover, and the group background is queued unless one item covers the whole area.
         */
        public synchronized int prepareDraw() {
            if (!visible) {
                return 0;
            }
            int count = 0;

            // Nothing to do when the dirty area is empty.
            int uarea = updateRect.w * updateRect.h;
            if (uarea == 0) {
                return 0;
            }

            CanvasItem item = null;
            int area, thisArea = 0, startX = rect.x,
                    startY = rect.y;
            // The group's own position is set to origin for the scan and restored afterwards.
            rect.x = 0;
            rect.y = 0;
            int index = -1;

            // items and zOrder hold the same items, so items.size() is the z-order length; the
            // scan goes from the top down.
            for (index = items.size() - 1; index >= 0; index--) {
                CanvasItem al = (CanvasItem) zOrder.elementAt(index);
                if (!al.visible
                        || !Rect.intersection(updateRect, al.rect, al.intRect)
                        || (0 == (area = al.intRect.w * al.intRect.h))) {
                    continue;
                }

                // Transparent items, and opaque items no larger than the current cover, are queued
                // behind what is already queued.
                if (al.isTransparent
                        || ((item != null) && (area <= thisArea))) {
                    if (item != null) {
                        if (al == item) {
                            continue;
                        } else if (Rect.intersection(item.rect, al.intRect, intRect)) {
                            // An item whose overlap lies wholly inside the cover above it would be
                            // painted over, so it is skipped.
                            if (intRect.w * intRect.h == area) {
                                continue;
                            }
                        }
                    }

                    count++;
                    updateBuffer.insertElementAt(al, 0);
                    continue;
                }

                // A larger opaque item becomes the new cover.
                item = al;
                thisArea = area;
                count++;
                updateBuffer.insertElementAt(al, 0);
                // If one item covers the whole dirty area, nothing below it and no background
                // needs painting: a 20x20 area (400) fully covered by a top item queues that item
                // only.
                if (thisArea == uarea) {
                    break;
                }
            }

            rect.x = startX;
            rect.y = startY;

            // The scan ran to the bottom, so the background is needed and is queued first.
            if (index < 0) {
                count++;
                updateBuffer.insertElementAt(this, 0);
            }

            return count;
        }

        /**
         * Paints the group. In a full update the group inserts itself before its items and clips
         * to its on-screen part; otherwise it paints the queued entries clipped to updateRect. It
         * finishes with the border and the selector frame, then clears its dirty state.
         */
        public synchronized void draw(Graphics g) {
            if (!visible) {
                return;
            }

            Enumeration itemList;
            if (fullUpdate) {
                // Inserting the group at index 0 makes the loop paint the background before every
                // item.
                zOrder.insertElementAt(this, 0);
                itemList = zOrder.elements();

                uRect.copy(rect);
                Rect.intersection(uRect, screenRes, uRect);
                uRect.x -= rect.x;
                uRect.y -= rect.y;
            } else {
                itemList = updateBuffer.elements();
                uRect.copy(updateRect);
            }

            CanvasItem item;
            // Translates so (0,0) is the group's origin inside the drawing area, whatever
            // translation was left before.
            g.translate(realX + rect.x - g.getTranslateX(), realY + rect.y - g.getTranslateY());
            while (itemList.hasMoreElements()) {
                item = (CanvasItem) itemList.nextElement();

                // Each entry starts from the dirty-area clip; items narrow it further to their own
                // rectangle.
                g.setClip(uRect.x, uRect.y, uRect.w, uRect.h);

                if (item == this) {
                    Image img = (Image) resourceObj;
                    switch (style) {
                        case BGD_TRANSPARENT: {
                            // Do nothing
                            break;
                        }
                        // The full rounded shape is painted only when the dirty area touches one
                        // of the edge strips 8 to 11; interior updates just fill with the
                        // background colour.
                        case BGD_ROUNDED:
                            int rw = rect.w, rh = rect.h;
                            g.setColor(bgColor);
                            boolean doCorners = false;
                            for (int i = 8; i < 12; i++) {
                                if (Rect.intersection(cornerRects[i], uRect, null)) {
                                    doCorners = true;
                                    break;
                                }
                            }
                            if (doCorners) {
                                fillRoundRect(g, 0, 0, corner, rw - 1, rh - 1);
                                g.setColor(fgColor);
                                drawRoundRect(g, 0, 0, corner, rw - 1, rh - 1, 2);
                            } else {
                                g.fillRect(uRect.x, uRect.y, uRect.w, uRect.h);
                            }
                            break;

                        case BGD_COLOR: {
                            g.setColor(bgColor);
                            g.fillRect(uRect.x, uRect.y, uRect.w, uRect.h);
                            break;
                        }
                        case BGD_IMAGE: {
                            g.setColor(bgColor);
                            g.fillRect(uRect.x, uRect.y, uRect.w, uRect.h);

                            if (img != null) {
                                // Image backgrounds fill with the colour first and then centre the
                                // image on the group.
                                g.drawImage(img, rect.w / 2, rect.h / 2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;
                        }
                        case BGD_TILED: {
                            if (img != null) {
                                int width = img.getWidth();
                                int height = img.getHeight();
                                // Tiles start at the tile boundary at or before the dirty area:
                                // with x at 37 and 16-pixel tiles the first column is at 32.
                                for (int y = uRect.y - (uRect.y % height);
                                        y < (uRect.y + uRect.h); y += height) {
                                    for (int x = uRect.x - (uRect.x % width);
                                            x < (uRect.x + uRect.w); x += width) {
                                        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            break;
                        }
                    }
                } else {
                    try {
                        // Each item is clipped to its own rectangle so it cannot paint over its
                        // neighbours.
                        g.clipRect(item.rect.x, item.rect.y, item.rect.w, item.rect.h);
                        item.draw(g);
                    } catch (Exception e) {
                        // A failing item is reported and the remaining items are still drawn.
                        cl.reportError("Draw exception", ui, e, null, null, null);
                        e.printStackTrace();
                    }
                }
            }

            // The border is drawn only when the dirty area touches the group's edge, where the
            // border lies.
            if (drawBorder
                    && ((uRect.x <= 0) ||
                    (uRect.y <= 0) ||
                    ((uRect.w + uRect.x) >= rect.w) ||
                    ((uRect.h + uRect.y) >= rect.h))) {
                g.setClip(uRect.x, uRect.y, uRect.w, uRect.h);
                g.setColor(fgColor);
                g.drawRect(0, 0, rect.w - 1, rect.h - 1);
            }

            // The selector frame is drawn by the group owning the selected item, unless input is
            // locked or the colour is transparent.
            if (!lockedInput && (selectedItem != null) &&
                    selectedItem.drawSelector &&
                    (selectedItem.itemGroup == this) &&
                    (selectorColor != -2)) {
                g.setClip(uRect.x, uRect.y, uRect.w, uRect.h);

                // Auto colour inverts the group background; since setColor uses the low 24 bits, a
                // white background 0xFFFFFF gives black.
                if (selectorColor == -1) {
                    g.setColor(~bgColor);
                } else {
                    g.setColor(selectorColor);
                }

                // Two nested rectangles, one and two pixels outside the item, which is why
                // updateItem widens dirty areas by 2.
                g.drawRect(selectedItem.rect.x - 1,
                        selectedItem.rect.y - 1, selectedItem.rect.w + 1,
                        selectedItem.rect.h + 1);
                g.drawRect(selectedItem.rect.x - 2,
                        selectedItem.rect.y - 2, selectedItem.rect.w + 3,
                        selectedItem.rect.h + 3);
            }

            // Removes the temporary background entry and clears the dirty state for the next
            // round.
            if (fullUpdate) {
                zOrder.removeElementAt(0);
            }
            updateRect.reset();
            updateBuffer.removeAllElements();



        }

        // Get corner rect for rounded corners background
        private void calculateCorners() {
            // Corner size is a percentage of the smaller side and strips are 2/5 of it thick: a
            // 200x100 group at 15% gives corner 15 and strips 6 pixels thick.
            corner = (Math.min(rect.w, rect.h) * cornerPercent) / 100;

            // Strips 0 to 7 are a horizontal and a vertical piece at each corner, top-left,
            // top-right, bottom-left, bottom-right in order.
            cornerRects[0].set(0, 0, corner, (corner * 2) / 5);


            cornerRects[1].set(0, 0, (corner * 2) / 5, corner);


            cornerRects[2].set(rect.w - corner, 0, corner, (corner * 2) / 5);


            cornerRects[3].set(rect.w - (corner * 2) / 5, 0, (corner * 2) / 5, corner);


            cornerRects[4].set(0, rect.h - (corner * 2) / 5, corner, (corner * 2) / 5);


            cornerRects[5].set(0, rect.h - corner, (corner * 2) / 5, corner);


            cornerRects[6].set(rect.w - corner, rect.h - (corner * 2) / 5, corner, (corner * 2) / 5);


            cornerRects[7].set(rect.w - (corner * 2) / 5, rect.h - corner, (corner * 2) / 5, corner);


            // Strips 8 to 11 run along the whole top, left, bottom and right edges.
            cornerRects[8].set(0, 0, rect.w, (corner * 2) / 5);


            cornerRects[9].set(0, 0, (corner * 2) / 5, rect.h);


            cornerRects[10].set(0, rect.h - (corner * 2) / 5, rect.w, (corner * 2) / 5);


            cornerRects[11].set(rect.w - (corner * 2) / 5, 0, (corner * 2) / 5, rect.h);

        }

        // Check whether any of corner rects intersect with given rect.
        public boolean intersectsCorners(Rect r) {
            // Only the eight short corner strips count here; updateItem uses this to decide
            // whether the area beneath must show through.
            int i;
            for (i = 0; i < 8; i++) {
                if (Rect.intersection(cornerRects[i], r, null)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Groups handle no messages themselves, so commands forwarded to them give -1.
         */
        public int handleMessage(XmlDocument tree, XmlSection end) {
            return -1;
        }

        /**
         * Groups expose the three font heights; any other key gives null.
         */
        public XmlParam getAttribute(String key) {
            XmlParam a = null;
            if (key.equals("smallfontheight")) {
                a = smallFontHeight;
            } else if (key.equals("mediumfontheight")) {
                a = mediumFontHeight;
            } else if (key.equals("largefontheight")) {
                a = largeFontHeight;
            }
            return a;
        }

        /**
         * Group-level event side effects. on_show of the default group clears the whole
         * full-screen buffer, margins included, with the border colour if a border is set or the
         * background colour, and requests a full redraw. on_show_options is passed to the client.
         */
        public int handleEvent(String id) {
            if ((this == defaultGroup) && id.equals("on_show")) {
                Graphics g = offscreenGraphics;
                // Translation is reset so the fill covers the entire screen.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, cl.getFullscreenWidth(), cl.getFullscreenHeight());
                g.setColor(defaultGroup.drawBorder ? defaultGroup.fgColor : defaultGroup.bgColor);
                g.fillRect(0, 0, cl.getFullscreenWidth(), cl.getFullscreenHeight());
                fullUpdate = true;
                return 0;
            } else if (id.equals("on_show_options")) {
                cl.showHideOptions(_ui);
                return 0;
            }
            // Request and loading events turn the status icon on and refresh; response, loaded and
            // error events turn it off, mark its corner dirty and refresh.
            if (!sendingRequest) {
                if (id.equals("on_resource_loading") || id.equals("on_net_request")) {
                    sendingRequest = true;
                    refresh();
                }
            } else if (id.equals("on_resource_loaded") || id.equals("on_resource_error") || id.equals("on_net_response") || id.equals("on_net_error")) {
                sendingRequest = false;
                updateUI(statusImageRect);
                refresh();
            }
            return 0;
        }
    }

    /**
     * Selection state saved on focusStack when a modal group takes over: the group and item that
     * held the selector and the lock flag at that moment.
     */
    class Modality {

        public ItemGroup group;
        public CanvasItem item;
        public boolean lock;

        public Modality(ItemGroup group, CanvasItem item, boolean lock) {
            this.group = group;
            this.item = item;
            this.lock = lock;
        }
    }
}
