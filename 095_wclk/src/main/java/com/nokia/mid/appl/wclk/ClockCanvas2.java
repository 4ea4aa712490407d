/*
 * Draws a scrolling world map canvas for a world clock: a background thread (run) drives repaints
 * once per minute or through four-frame animations, while key presses and command callbacks move a
 * marker between city entries, switch between five view modes and open LCDUI forms and lists for
 * searching, editing, deleting and choosing entries. Positions are held in map units, 1152 across
 * with horizontal wrap-around and 576 down, and are divided by 3 whenever the current mode's flag
 * selects the low-resolution tile set. Map tiles are PNG resources read into a small cache,
 * recoloured per UTC offset by rewriting the palette chunk and its CRC, and drawn around a view
 * laid out as 128 by 96 with its centre at (64, 48). A two-clock view draws two analogue faces
 * from precomputed hand vectors.
 */
package com.nokia.mid.appl.wclk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable for the repaint loop and CommandListener both for its own commands and for
 * every form and list it creates, since each of them registers this object as listener.
 */
public class ClockCanvas2 extends Canvas implements Runnable, CommandListener {

    /**
     * Set in the constructor to the thread running run(); the loop in run has no exit condition,
     * so the thread keeps running for as long as the application does.
     */
    public static Thread workerThread;
    /**
     * Raised by requestRepaint and cleared at the end of paint; run polls it every 50 ms so that
     * it never prepares the next frame before the previous one has been painted.
     */
    private boolean repaintPending = false;
    private static int frameDelayMs = 250; // Main loop period in milliseconds
    /**
     * Commands are created once with labels from the message table; their types (SCREEN 4, EXIT 7,
     * BACK 2) are the standard Command constants, and commandAction tells them apart by identity,
     * so the same object must be reused everywhere.
     */
    private Command homeCommand = new Command(Messages.format(33, (String[])null), 4, 0);
    private Command exitCommand = new Command(Messages.format(27, (String[])null), 7, 0);
    private Command backCommand = new Command(Messages.format(9, (String[])null), 2, 0);
    private Command switchCommand = new Command(Messages.format(42, (String[])null), 4, 0);
    private Command menuCommand = new Command(Messages.format(34, (String[])null), 4, 0);
    private Command confirmCommand = new Command(Messages.format(39, (String[])null), 4, 0);
    private Command saveCommand = new Command(Messages.format(38, (String[])null), 4, 0);
    private Command deleteCommand = new Command(Messages.format(41, (String[])null), 4, 0);
    /**
     * One flag per view mode, indexed by viewMode: true selects the low-resolution tiles and
     * divides every map coordinate by 3, false uses the high-resolution tiles at full scale. The
     * star key and the menu items flip only the flag of the current mode.
     */
    private boolean[] modeFlags = new boolean[]{true, true, true, true, true};
    /**
     * 0 shows the clock with its time text, 1 the same map with a dashed time placeholder, 2 the
     * position editor driven by handleDragKey, 3 the two-clock face and 4 browsing for an entry
     * for one of the two faces; paint, keyPressed and the menu command all branch on it.
     */
    public int viewMode = 0;
    /**
     * Four rows of {view angle, view offset, marker angle, marker offset} built by buildSteps; run
     * applies row 4 - frameCountdown, so rows 0 to 3 play in order as the countdown goes 4, 3, 2,
     * 1.
     */
    int[][] animationSteps;
    /**
     * Remaining animation frames: set to 4 to start an animation and decremented by every paint,
     * so it goes negative while idle; keyPressed ignores keys while it is above zero.
     */
    int frameCountdown = -1;
    /**
     * currentAngle and currentOffset are the map point at the view centre, targetAngle and
     * targetOffset the point where the red marker sits; both pairs are in full-scale map units.
     */
    int currentAngle;
    int currentOffset;
    int targetAngle;
    int targetOffset;
    /**
     * currentZone is the entry whose name and time are shown and whose marker is drawn;
     * selectedZone is the entry the view was last centred on, which lags behind currentZone when a
     * nearby entry is reached without scrolling.
     */
    CityEntry currentZone;
    CityEntry selectedZone;
    /**
     * Vertical view position held while stepping between entries that fit on screen together, so
     * the view scrolls only sideways; -1 means nothing is held and the selected entry's latitude
     * is used instead.
     */
    int pendingOffset = -1;
    /**
     * Entry that was current before main list item 7 switched to the marked entry; goBack and the
     * zone menu reselect it when it is set.
     */
    CityEntry localZone;
    /**
     * jumpPending makes the next loop pass move only the marker to currentZone; nudgePending makes
     * it copy the editor's start and end positions into view and marker. paint clears both after
     * drawing.
     */
    boolean jumpPending = false;
    boolean nudgePending = false;
    /**
     * Editor step in full-scale units; handleDragKey triples it at low resolution, so one key
     * press moves 16 screen pixels at either resolution.
     */
    int stepSize = 16;
    /**
     * startAngle and startOffset hold the editor's view centre, endAngle and endOffset the edited
     * entry's marker; endAngle of -1 tells showTimeAdjust to initialise them from editZone, and
     * clearPending returns to that state.
     */
    int startAngle = -1;
    int startOffset = -1;
    int endAngle = -1;
    int endOffset = -1;
    /**
     * True when the entry form was in edit mode: saveZone then replaces the current entry instead
     * of inserting, and showTimeAdjust starts from the entry's own longitude instead of the centre
     * of its offset band.
     */
    boolean isNewZone;
    CityEntry editZone;
    /**
     * Entries shown on the two clock faces; static so getHomeZoneIndex and setHomeZoneIndex can
     * read and restore the first one by list index. A null homeZone is refilled from the marked
     * entry in showSwapMode.
     */
    private static CityEntry homeZone;
    private static CityEntry otherZone;
    /**
     * Which of the two faces is highlighted and changed; UP and DOWN in mode 3 toggle it, and
     * showMultiZone and swapZones act on the face it names.
     */
    private boolean isHomeActive = true;
    /**
     * View entries from before mode 3 was entered, kept so goBack can restore them; showSwapMode
     * stores them only while they are null, so later visits keep the first copy until goBack
     * clears it.
     */
    CityEntry savedZone;
    CityEntry savedSelected;
    /**
     * Set once swapZones has stored an entry as the second face; until then showSwapMode refills
     * otherZone from the saved or current entry each time it runs.
     */
    boolean otherSet = false;
    /**
     * UTC offset of the entry before the last zone key; paint colours tiles with it during the
     * first two frames of an animation, so the highlighted band changes half-way through.
     */
    int zoneOffsetMin;
    static Image dstIcon;
    /**
     * Set from the two-item list handled by handleDeleteConfirm: true when its second item was
     * chosen. Public and static, so its value is not tied to the list.
     */
    public static boolean confirmDelete;
    /**
     * How many tiles cover the view: 0 one tile, 1 two side by side, 2 two stacked, 3 a two by two
     * block. tileIndex holds the column and row of the top-left tile and tileOffset the screen
     * point where the tile edges meet; updateTiles sets all three.
     */
    int tileMode;
    int[] tileIndex = new int[]{0, 0};
    int[] tileOffset = new int[]{0, 0};
    /**
     * Raw PNG bytes cached by resource path, evicting the oldest entry once cacheSize paths are
     * held; tileKeys and tileData share indices and must always be changed together.
     */
    int cacheSize = 4;
    Vector tileData = new Vector();
    Vector tileKeys = new Vector();
    /**
     * Per UTC offset, at the same position as in zoneMinutes, the left and right map x bounds of
     * that offset's band at full scale; hourBounds returns one row and zoneAngle centres the view
     * inside it.
     */
    public static final int[][] wideHourBounds = new int[][]{{45, 51}, {16, 172}, {93, 181}, {106, 217}, {191, 275}, {254, 339}, {299, 377}, {354, 352}, {307, 495}, {462, 549}, {509, 618}, {573, 678}, {624, 752}, {679, 733}, {664, 723}, {732, 761}, {731, 779}, {756, 816}, {790, 816}, {737, 818}, {823, 850}, {774, 899}, {770, 960}, {872, 993}, {938, 978}, {970, 1020}, {976, 1052}, {1027, 1137}};
    /**
     * The same bands at low-resolution scale, returned by hourBounds when its narrow argument is
     * true.
     */
    public static final int[][] narrowHourBounds = new int[][]{{15, 17}, {5, 57}, {31, 60}, {35, 72}, {64, 92}, {85, 113}, {100, 126}, {118, 117}, {102, 165}, {154, 183}, {170, 206}, {191, 226}, {208, 251}, {226, 244}, {221, 241}, {244, 254}, {244, 260}, {252, 272}, {263, 272}, {247, 273}, {274, 283}, {258, 300}, {257, 320}, {291, 331}, {313, 326}, {323, 340}, {325, 351}, {342, 379}};
    /**
     * UTC offsets in minutes in ascending order; hourBounds relies on that order for its
     * nearest-larger fallback, and positions here index both bounds tables and paletteTable.
     */
    public static final int[] zoneMinutes = new int[]{-600, -540, -480, -420, -360, -300, -240, -210, -180, 0, 60, 120, 180, 210, 240, 270, 300, 330, 345, 360, 390, 420, 480, 540, 570, 600, 660, 720};
    // CRC-32 lookup table used to re-sign modified PNG chunks
    static int[] crcTable = new int[256];
    /**
     * Palette colour per UTC offset, parallel to zoneMinutes; applyPalette highlights map palette
     * entries equal to the colour of the shown offset.
     */
    static byte[][] paletteTable;
    /**
     * Hand tip offsets for the first quarter of the dial (positions 0 to 14), the wide set for the
     * hour hand and the narrow set for the minute hand; lookupHandVector rotates them into the
     * other quarters.
     */
    private static int[][] wideHandVectors;
    private static int[][] narrowHandVectors;
    /**
     * Entry that the details, edit and delete screens describe; showScreen refreshes it from
     * CityEntry.getCurrent() before opening any screen.
     */
    private CityEntry activeZone;
    private Form infoForm;
    private TextBox searchBox;
    private List searchResults;
    private Form editForm;
    private Form deleteForm;
    private List zoneMenu;
    private List deleteConfirmList;
    private Form aboutForm;
    private TextField nameField;
    private TextField cityField;
    private TextField utcField;
    private TextField offsetField;
    private DateField[] dstDateFields;
    /**
     * Copy of the mode passed to showEditForm, "edit" or "add", read back by handleEditForm when
     * the form is saved.
     */
    private String formMode;
    private List zoneActionList;
    private List zoneEditList;
    private List mainList;
    private Form savedForm;

    /**
     * Loads the DST icon (a failure is only printed), installs the menu and exit commands, and
     * starts the repaint thread, whose first act is resetToLocal.
     */
    public ClockCanvas2() {
        this.activeZone = CityEntry.getCurrent();
        try {
            dstIcon = Image.createImage("/icons/dst.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.addCommand(this.menuCommand);
        this.addCommand(this.exitCommand);
        this.setCommandListener(this);
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Routes callbacks by the screen they come from first, so a command shared by several screens,
     * such as back, acts per screen; only commands raised on the canvas itself reach the command
     * checks at the end.
     */
    public void commandAction(Command command, Displayable displayable) {
        if(displayable == this.infoForm) {
            this.closeInfo(command);
        } else if(displayable == this.mainList) {
            this.handleMainList(command);
        } else if(displayable == this.searchBox) {
            this.handleSearch(command);
        } else if(displayable == this.searchResults) {
            this.handleSearchResults(command);
        } else if(displayable == this.editForm) {
            this.handleEditForm(command);
        } else if(displayable == this.deleteForm) {
            this.handleDeleteForm(command);
        } else if(displayable == this.zoneMenu) {
            this.handleZoneMenu(command);
        } else if(displayable == null) {
            this.handleSearchFallback(command);
        } else if(displayable == this.deleteConfirmList) {
            this.handleDeleteConfirm(command);
        } else if(displayable == this.aboutForm) {
            this.handleAbout(command);
        } else if(displayable == this.zoneActionList) {
            this.handleZoneActions(command);
        } else if(displayable == this.zoneEditList) {
            this.handleZoneEdit(command);
        } else if(displayable == this.savedForm) {
            this.handleSavedForm(command);
        } else if(command == this.exitCommand) {
            WorldClockMIDlet.instance.exitApp();
        } else if(command == this.homeCommand) {
            this.showClock();
        } else if(command == this.backCommand) {
            this.goBack();
        } else if(command == this.switchCommand) {
            this.showMultiZone();
        } else if(command == this.menuCommand) {
            // Mode 0 opens the main list, 1 the zone menu, 2 the editor's list and 4 the zone
            // action list; mode 3 never carries the menu command.
            switch(this.viewMode) {
                case 0:
                    this.showScreen(1);
                    break;
                case 1:
                    this.showScreen(6);
                    break;
                case 2:
                    this.showScreen(10);
                    break;
                case 4:
                    this.showScreen(9);
            }
        }

    }

    /**
     * Leaves the current canvas mode: mode 1 returns to the clock, or to the application's form
     * when no entry is marked; mode 2 discards the editor positions and reopens the form; mode 3
     * restores the entries saved by showSwapMode; mode 4 returns to the two-clock view.
     */
    private void goBack() {
        switch(this.viewMode) {
            case 1:
                if(CityEntry.noneMarked()) {
                    WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.instance.createForm());
                } else {
                    if(this.localZone != null) {
                        CityEntry.select(this.localZone);
                        this.resetToLocal();
                    }

                    this.showClock();
                }
                break;
            case 2:
                this.clearPending();
                // isNewZone is true for the edit form, so screen 3 reopens it in edit mode and
                // screen 4 in add mode; both prefill from editZone.
                if(this.isNewZone) {
                    this.showScreen(3);
                } else {
                    this.showScreen(4);
                }
                break;
            case 3:
                // Restores the view to where it stood before showSwapMode and drops the saved
                // copies, so the next visit to mode 3 saves afresh.
                CityEntry.select(this.savedZone);
                this.currentZone = this.savedZone;
                this.selectedZone = this.savedSelected;
                this.currentAngle = this.zoneAngle(this.selectedZone);
                this.currentOffset = this.selectedZone.latitude;
                this.targetAngle = this.currentZone.longitude;
                this.targetOffset = this.currentZone.latitude;
                this.savedZone = null;
                this.savedSelected = null;
                this.showClock();
                break;
            case 4:
                CityEntry.select(this.savedZone);
                // Unlike mode 3, only the entries are restored here; showSwapMode recentres on the
                // home face.
                this.currentZone = this.savedZone;
                this.selectedZone = this.savedSelected;
                this.savedZone = null;
                this.savedSelected = null;
                this.showSwapMode();
        }

    }

    /**
     * Removes every command the canvas can carry so each show method can add exactly its own pair;
     * LCDUI ignores removal of a command that is not present.
     */
    private void clearCommands() {
        this.removeCommand(this.homeCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.switchCommand);
        this.removeCommand(this.menuCommand);
    }

    /**
     * Flips the current mode between low and high resolution and re-centres, since the scaled view
     * would otherwise land elsewhere. Modes 0, 1 and 4 centre on currentZone's band and hold its
     * latitude; mode 2 centres on the edited marker; any other mode only flips the flag.
     */
    public void toggleMode() {
        this.modeFlags[this.viewMode] = !this.modeFlags[this.viewMode];
        switch(this.viewMode) {
            case 0:
                this.currentAngle = this.zoneAngle(this.currentZone);
                this.currentOffset = this.targetOffset;
                this.selectedZone = this.currentZone;
                // pendingOffset is set to the marker latitude so the next nearby step keeps this
                // vertical position.
                this.pendingOffset = this.targetOffset;
                this.showClock();
                break;
            case 1:
                this.currentAngle = this.zoneAngle(this.currentZone);
                this.currentOffset = this.targetOffset;
                this.selectedZone = this.currentZone;
                this.pendingOffset = this.targetOffset;
                this.showZoneList();
                break;
            case 2:
                // Collapses the editor's view onto its marker so the marker sits at the screen
                // centre after the scale change.
                this.currentAngle = this.endAngle;
                this.currentOffset = this.endOffset;
                this.targetAngle = this.endAngle;
                this.targetOffset = this.endOffset;
                this.startAngle = this.endAngle;
                this.startOffset = this.endOffset;
                this.showTimeAdjust();
                break;
            case 4:
                this.currentAngle = this.zoneAngle(this.currentZone);
                this.currentOffset = this.targetOffset;
                this.selectedZone = this.currentZone;
                this.pendingOffset = this.targetOffset;
                this.showMultiZone();
        }

    }

    /**
     * Re-shows the current mode's canvas state and commands; mode 3 has no case and is left as it
     * is.
     */
    public void cycleView() {
        switch(this.viewMode) {
            case 0:
                this.showClock();
                break;
            case 1:
                this.showZoneList();
                break;
            case 2:
                this.showTimeAdjust();
                break;
            case 4:
                this.showMultiZone();
        }

    }

    /**
     * Applies an entry picked from search results: in modes 0, 1 and 4 it becomes the current
     * entry and the view jumps to it without animation; in mode 2 the editor's view and marker
     * both jump to the entry's position, so the edited entry takes that city's location.
     */
    public void selectZone(CityEntry zone) {
        switch(this.viewMode) {
            case 0:
                CityEntry.select(zone);
                this.resetToLocal();
                this.showClock();
                break;
            case 1:
                CityEntry.select(zone);
                this.resetToLocal();
                this.showZoneList();
                break;
            case 2:
                this.currentAngle = zone.longitude;
                this.currentOffset = zone.latitude;
                this.targetAngle = this.currentAngle;
                this.targetOffset = this.currentOffset;
                this.endAngle = this.currentAngle;
                this.endOffset = this.currentOffset;
                this.startAngle = this.currentAngle;
                this.startOffset = this.currentOffset;
                this.showTimeAdjust();
                break;
            case 4:
                CityEntry.select(zone);
                this.resetToLocal();
                this.showMultiZone();
        }

    }

    /**
     * Returns the canvas to mode 0 with the menu and exit commands; position state is left
     * unchanged.
     */
    public void showClock() {
        this.clearCommands();
        this.addCommand(this.menuCommand);
        this.addCommand(this.exitCommand);
        this.viewMode = 0;
        this.requestRepaint();
    }

    /**
     * Snaps view and marker to CityEntry.getCurrent(): the view horizontally to zoneAngle, which
     * is the band centre when the entry lies in its band, and vertically, like the marker, exactly
     * onto the entry.
     */
    public void resetToLocal() {
        this.currentZone = CityEntry.getCurrent();
        this.selectedZone = this.currentZone;
        this.currentAngle = this.zoneAngle(this.selectedZone);
        this.currentOffset = this.selectedZone.latitude;
        this.targetAngle = this.selectedZone.longitude;
        this.targetOffset = this.currentOffset;
    }

    /**
     * Entering mode 1 from another mode resets its flag to low resolution; re-showing while
     * already in mode 1 keeps the current choice.
     */
    public void showZoneList() {
        if(this.viewMode != 1) {
            this.modeFlags[1] = true;
        }

        this.clearCommands();
        this.addCommand(this.menuCommand);
        this.addCommand(this.backCommand);
        this.viewMode = 1;
        this.requestRepaint();
    }

    /**
     * Initialises the editor only when endAngle is -1, so returning from the editor's menu list
     * keeps the edited position; editZone must have been set by prepareEdit first. View and marker
     * start at the same point with no held pendingOffset.
     */
    public void showTimeAdjust() {
        if(this.endAngle == -1) {
            this.modeFlags[2] = true;
            this.viewMode = 2;
            this.pendingOffset = -1;
            this.currentZone = this.editZone;
            this.selectedZone = this.currentZone;
            // For the edit form the start is the longitude copied from the current entry; for the
            // add form it is the centre of the offset's band, e.g. offset 60 selects
            // wideHourBounds[10] {509, 618} and angle (509 + 618) / 2 = 563.
            this.currentAngle = this.isNewZone?this.selectedZone.longitude:this.centerAngle(this.selectedZone.utcOffset);
            this.currentOffset = this.selectedZone.latitude;
            this.targetAngle = this.currentAngle;
            this.targetOffset = this.currentOffset;
            this.endAngle = this.currentAngle;
            this.endOffset = this.currentOffset;
            this.startAngle = this.endAngle;
            this.startOffset = this.endOffset;
        }

        this.clearCommands();
        this.addCommand(this.menuCommand);
        this.addCommand(this.backCommand);
        this.requestRepaint();
    }

    /**
     * Records the entry the editor will place and how saveZone must store it; showTimeAdjust and
     * showZoneEdit read editZone afterwards.
     */
    public void prepareEdit(CityEntry zone, boolean isNew) {
        this.editZone = zone;
        this.isNewZone = isNew;
    }

    /**
     * Writes the editor's marker position into editZone, then stores it, replacing the current
     * entry after an edit or inserting after an add, and calls CityEntry.reposition on it;
     * clearPending makes the next editor session start fresh.
     */
    public void saveZone() {
        this.editZone.longitude = this.endAngle;
        this.editZone.latitude = this.endOffset;
        if(this.isNewZone) {
            CityEntry.replaceCurrent(this.editZone);
        } else {
            CityEntry.insert(this.editZone);
        }

        CityEntry.reposition(this.editZone);
        this.clearPending();
        this.showClock();
    }

    /**
     * An endAngle of -1 is the marker showTimeAdjust checks before re-initialising the editor.
     */
    public void clearPending() {
        this.endAngle = -1;
        this.endOffset = -1;
    }

    /**
     * On entry from another mode centres view and marker on the home or second face's entry,
     * depending on isHomeActive, and resets mode 4 to low resolution; a re-show in mode 4 keeps
     * the position. The chosen static entry must be set, as showSwapMode does.
     */
    public void showMultiZone() {
        this.clearCommands();
        this.addCommand(this.menuCommand);
        this.addCommand(this.backCommand);
        if(this.viewMode != 4) {
            this.currentZone = this.isHomeActive?homeZone:otherZone;
            this.selectedZone = this.isHomeActive?homeZone:otherZone;
            this.currentAngle = this.zoneAngle(this.selectedZone);
            this.currentOffset = this.selectedZone.latitude;
            this.targetAngle = this.currentZone.longitude;
            this.targetOffset = this.currentZone.latitude;
            this.modeFlags[4] = true;
        }

        this.viewMode = 4;
        this.requestRepaint();
    }

    /**
     * Stores the entry browsed in mode 4 into the highlighted face and returns to the two-clock
     * view; otherSet stops showSwapMode from overwriting the second face afterwards.
     */
    public void swapZones() {
        if(this.isHomeActive) {
            homeZone = this.currentZone;
        } else {
            otherZone = this.currentZone;
            this.otherSet = true;
        }

        this.showSwapMode();
    }

    /**
     * Enters mode 3: fills in defaults for the two faces, saves the current view entries for
     * goBack on the first visit only, and points view and marker at the home face. Only the switch
     * and back commands are offered.
     */
    public void showSwapMode() {
        if(homeZone == null) {
            homeZone = CityEntry.getMarked();
        }

        if(!this.otherSet) {
            if(this.savedZone != null) {
                otherZone = this.savedZone;
            } else {
                otherZone = CityEntry.getCurrent();
            }
        }

        if(this.savedZone == null) {
            this.savedZone = this.currentZone;
            this.savedSelected = this.selectedZone;
        }

        this.currentZone = homeZone;
        this.selectedZone = homeZone;
        this.currentAngle = this.zoneAngle(this.selectedZone);
        this.currentOffset = this.selectedZone.latitude;
        this.targetAngle = this.currentAngle;
        this.targetOffset = this.currentOffset;
        this.clearCommands();
        this.addCommand(this.switchCommand);
        this.addCommand(this.backCommand);
        this.viewMode = 3;
        this.requestRepaint();
    }

    /**
     * Returns the home face's position in the entry list, or -1 when none is set, so it can be
     * kept as a plain number; setHomeZoneIndex is the inverse and takes -1 for none.
     */
    public static int getHomeZoneIndex() {
        int index = -1;
        if(homeZone != null) {
            index = CityEntry.indexOfEntry(homeZone);
        }

        return index;
    }

    public static void setHomeZoneIndex(int index) {
        if(index != -1) {
            homeZone = CityEntry.getEntry(index);
        } else {
            homeZone = null;
        }

    }

    /**
     * Endless frame loop: each pass applies at most one kind of change in priority order
     * (animation frame, marker jump, editor nudge, minute change), requests a repaint, waits until
     * paint has run, then sleeps the rest of the 250 ms period. A four-frame animation thus lasts
     * about a second, and the idle clock repaints only when the minute changes.
     */
    public void run() {
        this.resetToLocal();
        long frameStart = 0L;
        int lastMinute = 0;

        while(true) {
            if(this.frameCountdown > 0) {
                // Row 4 - frameCountdown maps countdown 4, 3, 2, 1 onto rows 0 to 3; paint then
                // decrements the countdown.
                this.currentAngle = this.animationSteps[4 - this.frameCountdown][0];
                this.currentOffset = this.animationSteps[4 - this.frameCountdown][1];
                this.targetAngle = this.animationSteps[4 - this.frameCountdown][2];
                this.targetOffset = this.animationSteps[4 - this.frameCountdown][3];
                frameStart = System.currentTimeMillis();
                lastMinute = this.currentMinute();
                this.requestRepaint();
            } else if(this.jumpPending) {
                // A jump leaves the view where it is and moves only the marker onto the new entry.
                this.targetAngle = this.currentZone.longitude;
                this.targetOffset = this.currentZone.latitude;
                frameStart = System.currentTimeMillis();
                lastMinute = this.currentMinute();
                this.requestRepaint();
            } else if(this.nudgePending) {
                this.currentAngle = this.startAngle;
                this.currentOffset = this.startOffset;
                this.targetAngle = this.endAngle;
                this.targetOffset = this.endOffset;
                frameStart = System.currentTimeMillis();
                lastMinute = this.currentMinute();
                this.requestRepaint();
            } else {
                int minute = this.currentMinute();
                if(minute != lastMinute) {
                    frameStart = System.currentTimeMillis();
                    lastMinute = minute;
                    this.requestRepaint();
                }
            }

            // Waits in 50 ms sleeps while a paint is outstanding, so no prepared frame is
            // overwritten before it is shown.
            while(this.repaintPending) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }

            // Example: if the frame started 180 ms ago the thread sleeps 70 ms more; if painting
            // took over 250 ms it does not sleep at all.
            long elapsed = System.currentTimeMillis() - frameStart;
            long delay = (long)frameDelayMs - elapsed > 0L?(long)frameDelayMs - elapsed:0L;

            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }

            // Restarts the reference time so an idle pass with no new minute still sleeps a full
            // period.
            frameStart = System.currentTimeMillis();
        }
    }

    /**
     * Calendar field 12 is MINUTE, read in the default time zone.
     */
    public int currentMinute() {
        return Calendar.getInstance().get(12);
    }

    public void requestRepaint() {
        this.repaintPending = true;
        this.repaint();
    }

    /**
     * Clears the screen to white and draws either the two-clock face or the map scene, then
     * consumes one animation frame and clears the flag run waits on and the one-shot jump and
     * nudge requests.
     */
    public void paint(Graphics graphics) {
        int height = this.getHeight();
        int width = this.getWidth();
        this.repaintPending = true;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0);
        if(this.viewMode == 3) {
            this.drawDualClock(graphics);
        } else {
            // Mode 1 shows dashes in place of a time.
            String timeText = this.viewMode == 1?"----":CityEntry.formatTime(this.currentZone.getCalendar());
            int utcOffset = this.currentZone.utcOffset;
            boolean inDst = this.currentZone.inDst;
            // While the countdown is still 4 or 3, the first half of an animation, the map keeps
            // the previous entry's highlight from zoneOffsetMin; mode 2 always uses the current
            // entry's offset.
            this.drawScene(graphics, this.currentAngle, this.currentOffset, this.targetAngle, this.targetOffset, timeText, this.frameCountdown > 2 && this.viewMode != 2?this.zoneOffsetMin:utcOffset, inDst);
        }

        --this.frameCountdown;
        this.repaintPending = false;
        this.jumpPending = false;
        this.nudgePending = false;
    }

    /**
     * Ignores every key while an animation or pending move is in flight. Outside mode 3 the star
     * key (42) flips resolution and any digit key (48 to 57) opens the search box; other keys go
     * to the handler for the mode.
     */
    protected void keyPressed(int keyCode) {
        if(this.frameCountdown <= 0 && !this.jumpPending && !this.nudgePending) {
            if(this.viewMode != 3) {
                switch(keyCode) {
                    case 42:
                        this.toggleMode();
                        return;
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        this.showScreen(2);
                        return;
                }
            }

            switch(this.viewMode) {
                case 0:
                    this.handleZoneKey(keyCode);
                    break;
                case 1:
                    this.handleZoneKey(keyCode);
                    break;
                case 2:
                    this.handleDragKey(keyCode);
                    break;
                case 3:
                    this.handleSelectKey(keyCode);
                    break;
                case 4:
                    this.handleZoneKey(keyCode);
            }

        }
    }

    /**
     * In the two-clock view, the UP and DOWN game actions switch the highlighted face and point
     * view and marker at its entry; every key repaints.
     */
    protected void handleSelectKey(int keyCode) {
        switch(this.getGameAction(keyCode)) {
            case 1:
            case 6:
                this.isHomeActive = !this.isHomeActive;
                this.currentZone = this.isHomeActive?homeZone:otherZone;
                this.selectedZone = this.isHomeActive?homeZone:otherZone;
                this.currentAngle = this.zoneAngle(this.selectedZone);
                this.currentOffset = this.selectedZone.latitude;
                this.targetAngle = this.currentZone.longitude;
                this.targetOffset = this.currentZone.latitude;
        }

        this.requestRepaint();
    }

    /**
     * Moves the edited marker (end) one step with the game-action keys, wrapping horizontally at
     * 1152 and clamping vertically to 0..575, then decides whether the view (start) must follow.
     * Leaving a band of about 62 screen pixels sideways or 46 vertically re-centres the view with
     * a four-frame animation; a smaller move is a nudge applied directly on the next loop pass.
     */
    protected void handleDragKey(int keyCode) {
        int step = this.modeFlags[this.viewMode]?this.stepSize * 3:this.stepSize;
        int newEndAngle = this.endAngle;
        int newEndOffset = this.endOffset;
        int newStartAngle = this.startAngle;
        int newStartOffset = this.startOffset;
        boolean forward = true;
        switch(this.getGameAction(keyCode)) {
            case 1:
                // UP: the marker stops at the map top.
                newEndOffset = this.endOffset - step < 0?0:this.endOffset - step;
                break;
            case 2:
                // LEFT wraps below 0, e.g. endAngle 10 with step 48 gives 10 - 48 + 1152 = 1114;
                // forward becomes false so buildSteps animates leftwards.
                newEndAngle = this.endAngle - step < 0?this.endAngle - step + 1152:this.endAngle - step;
                forward = false;
                break;
            case 5:
                newEndAngle = this.endAngle + step < 1152?this.endAngle + step:this.endAngle + step - 1152;
                break;
            case 6:
                newEndOffset = this.endOffset + step > 575?575:this.endOffset + step;
        }

        // Horizontal distance is taken the short way round the wrapped map: view at 1100 and
        // marker at 30 are 1070 apart directly, replaced by 1152 - 1100 + 30 = 82.
        int angleDistance = Math.abs(this.startAngle - newEndAngle);
        if(angleDistance > 576) {
            angleDistance = 1152 - Math.max(newEndAngle, this.startAngle) + Math.min(newEndAngle, this.startAngle);
        }

        int offsetDistance = Math.abs(newEndOffset - this.startOffset);
        // Near the top or bottom map edge the view does not scroll vertically
        if((this.modeFlags[this.viewMode]?this.startOffset / 3:this.startOffset) <= 48 && newEndOffset < 48) {
            offsetDistance = 0;
        }

        // Likewise at the bottom: once the view is within 48 screen pixels of the map's lower
        // edge, moving the marker further down does not scroll.
        if((this.modeFlags[this.viewMode]?192:576) - (this.modeFlags[this.viewMode]?this.startOffset / 3:this.startOffset) <= 48 && newEndOffset > 573) {
            offsetDistance = 0;
        }

        // Thresholds are in full-scale units: 190 at low resolution is about 63 pixels after
        // dividing by 3, and 62 at high resolution is 62 pixels, just inside the view's 64-pixel
        // half width.
        if(angleDistance > (this.modeFlags[this.viewMode]?190:62)) {
            newStartAngle = newEndAngle;
            this.buildSteps(this.startAngle, this.startOffset, newStartAngle, newStartOffset, this.endAngle, this.endOffset, newEndAngle, newEndOffset, forward);
            this.frameCountdown = 4;
        } else if(offsetDistance > (this.modeFlags[this.viewMode]?142:46)) {
            newStartOffset = newEndOffset;
            if(newEndOffset < (this.modeFlags[this.viewMode]?144:48)) {
                newStartOffset = this.modeFlags[this.viewMode]?144:48;
            }

            if(newEndOffset > 576 - (this.modeFlags[this.viewMode]?144:48)) {
                newStartOffset = 576 - (this.modeFlags[this.viewMode]?144:48);
            }

            this.buildSteps(this.startAngle, this.startOffset, newStartAngle, newStartOffset, this.endAngle, this.endOffset, newEndAngle, newEndOffset, forward);
            this.frameCountdown = 4;
        } else {
            this.nudgePending = true;
        }

        // The new positions are stored only now because buildSteps above reads the old ones as its
        // animation start.
        this.startAngle = newStartAngle;
        this.startOffset = newStartOffset;
        this.endAngle = newEndAngle;
        this.endOffset = newEndOffset;
    }

    /**
     * Steps the marker through the entry list: LEFT and RIGHT go to the previous or next entry, UP
     * and DOWN ask CityEntry.previousInSameZone and nextInSameZone and do nothing when they return
     * null. The pound key (35) in mode 0 opens the two-clock view instead; any other key in mode 0
     * first forgets both two-clock choices.
     */
    protected void handleZoneKey(int keyCode) {
        // Remembered before the move so paint keeps the old offset's colouring for the first
        // frames.
        this.zoneOffsetMin = this.currentZone.utcOffset;
        switch(keyCode) {
            case 35:
                if(this.viewMode == 0) {
                    this.showSwapMode();
                }
                break;
            default:
                if(this.viewMode == 0) {
                    homeZone = null;
                    this.otherSet = false;
                }

                switch(this.getGameAction(keyCode)) {
                    case 1:
                        CityEntry previousCity = CityEntry.previousInSameZone(this.currentZone, true);
                        if(previousCity == null) {
                            break;
                        }

                        // A target that already fits on screen only moves the marker via
                        // jumpPending and leaves selectedZone, and so the view, where it is;
                        // otherwise the view animates to it and it becomes selectedZone.
                        if(this.isClose(previousCity)) {
                            this.jumpPending = true;
                        } else {
                            this.moveToZone(previousCity, this.selectedZone.longitude < previousCity.longitude);
                            this.frameCountdown = 4;
                            this.selectedZone = previousCity;
                        }

                        this.currentZone = previousCity;
                        break;
                    case 2:
                        CityEntry previousZone = CityEntry.previousEntry(this.currentZone, true);
                        // Crossing the map seam decides the direction: when the view is left of
                        // the middle (576) but the previous entry lies right of it, or the UTC
                        // offset goes from negative to positive, the animation goes leftwards
                        // across the wrap; otherwise it follows the side the target lies on.
                        if(this.zoneAngle(this.selectedZone) < 576 && this.zoneAngle(previousZone) > 576) {
                            this.moveToZone(previousZone, false);
                        } else if(this.selectedZone.utcOffset < 0 && previousZone.utcOffset > 0) {
                            this.moveToZone(previousZone, false);
                        } else {
                            this.moveToZone(previousZone, this.zoneAngle(this.selectedZone) < this.zoneAngle(previousZone));
                        }

                        this.currentZone = previousZone;
                        this.selectedZone = this.currentZone;
                        this.frameCountdown = 4;
                        break;
                    case 5:
                        CityEntry nextZone = CityEntry.nextEntry(this.currentZone, true);
                        // Mirror of the LEFT case: from the right half to an entry in the left
                        // half, or from a positive to a negative offset, the animation goes
                        // rightwards across the wrap.
                        if(this.zoneAngle(this.selectedZone) > 576 && this.zoneAngle(nextZone) < 576) {
                            this.moveToZone(nextZone, true);
                        } else if(this.selectedZone.utcOffset > 0 && nextZone.utcOffset < 0) {
                            this.moveToZone(nextZone, true);
                        } else {
                            this.moveToZone(nextZone, this.zoneAngle(this.selectedZone) < this.zoneAngle(nextZone));
                        }

                        this.currentZone = nextZone;
                        this.selectedZone = this.currentZone;
                        this.frameCountdown = 4;
                        break;
                    case 6:
                        CityEntry nextCity = CityEntry.nextInSameZone(this.currentZone, true);
                        if(nextCity == null) {
                            break;
                        }

                        if(this.isClose(nextCity)) {
                            this.jumpPending = true;
                        } else {
                            this.moveToZone(nextCity, this.selectedZone.longitude < nextCity.longitude);
                            this.frameCountdown = 4;
                            this.selectedZone = nextCity;
                        }

                        this.currentZone = nextCity;
                }
        }

    }

    /**
     * Whether an entry lies inside the view around the selected entry: the horizontal distance the
     * short way round and the vertical distance from the held pendingOffset, if any, converted to
     * screen pixels at low resolution, must be under 62 and 46. Example at high resolution:
     * longitudes 100 and 1100 are 100 + 1152 - 1100 = 152 apart, so not close.
     */
    boolean isClose(CityEntry zone) {
        int angleDistance = Math.min(Math.abs(this.selectedZone.longitude - zone.longitude), Math.min(this.selectedZone.longitude, zone.longitude) + 1152 - Math.max(this.selectedZone.longitude, zone.longitude));
        int offsetDistance = Math.abs((this.pendingOffset != -1?this.pendingOffset:this.selectedZone.latitude) - zone.latitude);
        if(this.modeFlags[this.viewMode]) {
            angleDistance /= 3;
            offsetDistance /= 3;
        }

        if(angleDistance < 62 && offsetDistance < 46) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds an animation from the selected entry to the given one. When the target fits on screen
     * the vertical view position is held at pendingOffset, first taken from the selected entry's
     * latitude, so only horizontal scrolling happens; otherwise the view scrolls to the target's
     * latitude and the hold is dropped. The marker always animates from currentZone to the target.
     */
    void moveToZone(CityEntry zone, boolean forward) {
        // Read before pendingOffset is updated below, so the animation starts from the vertical
        // position now on screen.
        int fromOffset = this.pendingOffset == -1?this.selectedZone.latitude:this.pendingOffset;
        int toOffset;
        if(this.isClose(zone)) {
            if(this.pendingOffset == -1) {
                this.pendingOffset = this.selectedZone.latitude;
            }

            toOffset = this.pendingOffset;
        } else {
            toOffset = zone.latitude;
            this.pendingOffset = -1;
        }

        this.buildSteps(this.zoneAngle(this.selectedZone), fromOffset, this.zoneAngle(zone), toOffset, this.currentZone.longitude, this.currentZone.latitude, zone.longitude, zone.latitude, forward);
    }

    /**
     * Fills animationSteps with four frames for the view and the marker. Steps are kept in tenths:
     * the distance is divided by 4 and then multiplied by 10, so frame k adds step * k / 10.
     * Frames 0 to 2 are interpolated, starting at the source itself, and frame 3 is the exact
     * destination; the view follows the direction given, the marker the shorter of the direct and
     * wrapped routes.
     */
    void buildSteps(int viewAngleFrom, int viewOffsetFrom, int viewAngleTo, int viewOffsetTo, int markerAngleFrom, int markerOffsetFrom, int markerAngleTo, int markerOffsetTo, boolean forward) {
        this.animationSteps = new int[4][4];
        int viewAngleStep;
        if(forward) {
            if(viewAngleTo >= viewAngleFrom) {
                // Forward example: from 1100 to 50 the wrapped distance is 1152 + 50 - 1100 = 102,
                // step 102 / 4 * 10 = 250, giving frames 1100, 1125, 1150 and then 50.
                viewAngleStep = (viewAngleTo - viewAngleFrom) / 4 * 10;
            } else {
                viewAngleStep = (1152 + viewAngleTo - viewAngleFrom) / 4 * 10;
            }
        } else if(viewAngleTo <= viewAngleFrom) {
            viewAngleStep = (viewAngleTo - viewAngleFrom) / 4 * 10;
        } else {
            viewAngleStep = (viewAngleTo - 1152 - viewAngleFrom) / 4 * 10;
        }

        // Vertical steps never wrap; e.g. 100 to 300 gives step 500 and frames 100, 150, 200 and
        // then 300.
        int viewOffsetStep = (viewOffsetTo - viewOffsetFrom) / 4 * 10;

        for(int step = 0; step < 3; ++step) {
            this.animationSteps[step][0] = viewAngleFrom + viewAngleStep * step / 10;
            if(forward) {
                // Brings a frame that stepped past the seam back into 0..1151.
                if(this.animationSteps[step][0] >= 1152) {
                    this.animationSteps[step][0] -= 1152;
                }
            } else if(this.animationSteps[step][0] < 0) {
                this.animationSteps[step][0] += 1152;
            }

            this.animationSteps[step][1] = viewOffsetFrom + viewOffsetStep * step / 10;
        }

        int directStep = (markerAngleTo - markerAngleFrom) / 4 * 10;
        int wrappedStep = forward?(1152 + markerAngleTo - markerAngleFrom) / 4 * 10:(markerAngleTo - 1152 - markerAngleFrom) / 4 * 10;
        // Example: marker from 1120 to 40 going forward: direct (40 - 1120) / 4 * 10 = -2700,
        // wrapped (1152 + 40 - 1120) / 4 * 10 = 180, so the shorter wrapped route is used.
        int markerAngleStep = Math.abs(directStep) < Math.abs(wrappedStep)?directStep:wrappedStep;
        int markerOffsetStep = (markerOffsetTo - markerOffsetFrom) / 4 * 10;

        for(int step = 0; step < 3; ++step) {
            this.animationSteps[step][2] = markerAngleFrom + markerAngleStep * step / 10;
            if(forward) {
                if(this.animationSteps[step][2] >= 1152) {
                    this.animationSteps[step][2] -= 1152;
                }
            } else if(this.animationSteps[step][2] < 0) {
                this.animationSteps[step][2] += 1152;
            }

            this.animationSteps[step][3] = markerOffsetFrom + markerOffsetStep * step / 10;
        }

        // The last row is set exactly so the integer rounding of the steps never leaves view or
        // marker off target.
        this.animationSteps[3][0] = viewAngleTo;
        this.animationSteps[3][1] = viewOffsetTo;
        this.animationSteps[3][2] = markerAngleTo;
        this.animationSteps[3][3] = markerOffsetTo;
    }

    /**
     * Horizontal view centre for an entry: the centre of its UTC offset's band when the entry's
     * longitude lies within that band, moved so the entry stays within 192 units of it, otherwise
     * the entry's own longitude. Example: offset 0 has band {462, 549}, so longitude 500 gives
     * (462 + 549) / 2 = 505.
     */
    private int zoneAngle(CityEntry zone) {
        int[] bounds = hourBounds(zone.utcOffset, false);
        int center = (bounds[0] + bounds[1]) / 2;
        if(zone.longitude >= bounds[0] && zone.longitude <= bounds[1]) {
            if(zone.longitude - center > 192) {
                center = bounds[1] - 192;
            } else if(zone.longitude - center < -192) {
                center = bounds[0] + 192;
            }

            return center;
        } else {
            return zone.longitude;
        }
    }

    /**
     * Centre of an offset's full-scale band, used to place a new entry in the editor.
     */
    private int centerAngle(int utcOffset) {
        int[] bounds = hourBounds(utcOffset, false);
        return (bounds[0] + bounds[1]) / 2;
    }

    /**
     * Finds the band row for a UTC offset: an exact match in zoneMinutes, else the first larger
     * offset, else row 0. Example: 200 minutes has no match, the first larger is 210 at position
     * 13, giving {679, 733} in the wide table; any offset above 720 falls back to row 0.
     */
    public static int[] hourBounds(int utcOffset, boolean narrow) {
        int index = -1;

        for(int k = 0; k < zoneMinutes.length; ++k) {
            if(zoneMinutes[k] == utcOffset) {
                index = k;
                break;
            }
        }

        if(index == -1) {
            for(int k = 0; k < zoneMinutes.length; ++k) {
                if(zoneMinutes[k] > utcOffset) {
                    index = k;
                    break;
                }
            }
        }

        if(index == -1) {
            index = 0;
        }

        return narrow?narrowHourBounds[index]:wideHourBounds[index];
    }

    /**
     * Paints the tiles covering the view, then the marker, then the name label. Each tile case
     * anchors its images at the one seam point in tileOffset, and the anchors TOP|LEFT (20),
     * TOP|RIGHT (24), BOTTOM|LEFT (36) and BOTTOM|RIGHT (40) place each tile in its quadrant
     * around that point. The label is drawn only in the last animation frame or when idle, and
     * never in mode 2.
     */
    public void drawScene(Graphics graphics, int viewAngle, int viewOffset, int markerAngle, int markerOffset, String timeText, int utcOffset, boolean inDst) {
        this.updateTiles(viewAngle, viewOffset);
        switch(this.tileMode) {
            case 0:
                graphics.drawImage(this.loadTile(this.tileIndex[0], this.tileIndex[1], utcOffset), this.tileOffset[0], this.tileOffset[1], 20);
                break;
            case 1:
                graphics.drawImage(this.loadTile(this.tileIndex[0], this.tileIndex[1], utcOffset), this.tileOffset[0], this.tileOffset[1], 24);
                graphics.drawImage(this.loadTile(this.tileIndex[0] + 1, this.tileIndex[1], utcOffset), this.tileOffset[0], this.tileOffset[1], 20);
                break;
            case 2:
                graphics.drawImage(this.loadTile(this.tileIndex[0], this.tileIndex[1], utcOffset), this.tileOffset[0], this.tileOffset[1], 36);
                graphics.drawImage(this.loadTile(this.tileIndex[0], this.tileIndex[1] + 1, utcOffset), this.tileOffset[0], this.tileOffset[1], 20);
                break;
            case 3:
                graphics.drawImage(this.loadTile(this.tileIndex[0], this.tileIndex[1], utcOffset), this.tileOffset[0], this.tileOffset[1], 40);
                graphics.drawImage(this.loadTile(this.tileIndex[0] + 1, this.tileIndex[1], utcOffset), this.tileOffset[0], this.tileOffset[1], 36);
                graphics.drawImage(this.loadTile(this.tileIndex[0], this.tileIndex[1] + 1, utcOffset), this.tileOffset[0], this.tileOffset[1], 24);
                graphics.drawImage(this.loadTile(this.tileIndex[0] + 1, this.tileIndex[1] + 1, utcOffset), this.tileOffset[0], this.tileOffset[1], 20);
        }

        this.drawMarker(graphics, viewAngle, viewOffset, markerAngle, markerOffset);
        if(this.frameCountdown <= 1 && this.viewMode != 2) {
            this.drawZoneLabel(graphics, viewOffset, markerOffset, this.currentZone.name, timeText, inDst);
        }

    }

    /**
     * Returns a recoloured image for a tile column and row at the current resolution. Columns wrap
     * round the map: -1 becomes the last column (1 low, 5 high) and one past the end becomes 0.
     * For example, row 1, column 3 at high resolution reads "/hi_res/map13.png".
     */
    Image loadTile(int column, int row, int utcOffset) {
        byte[] data = null;
        String folder = this.modeFlags[this.viewMode]?"/low_res/":"/hi_res/";
        if(column == -1) {
            column = this.modeFlags[this.viewMode]?1:5;
        }

        if(this.modeFlags[this.viewMode] && column == 2) {
            column = 0;
        }

        if(!this.modeFlags[this.viewMode] && column == 6) {
            column = 0;
        }

        String path = folder + "map" + row + column + ".png";
        // Cache hit: the data sits at the same index as its path.
        if(this.tileKeys.contains(path)) {
            data = (byte[])this.tileData.elementAt(this.tileKeys.indexOf(path));
        } else {
            try {
                data = this.readResource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Evicts the oldest path first once cacheSize (4) paths are held.
            if(this.tileKeys.size() >= this.cacheSize) {
                this.tileData.removeElementAt(0);
                this.tileKeys.removeElementAt(0);
            }

            this.tileKeys.addElement(path);
            this.tileData.addElement(data);
        }

        // applyPalette writes into its argument, so a copy is recoloured and the cached bytes stay
        // as read.
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        this.applyPalette(copy, utcOffset);
        return Image.createImage(copy, 0, copy.length);
    }

    /**
     * Reads a whole resource stream into an exact-length array. The buffer starts at 128 bytes and
     * doubles on every pass, each read filling the free part, until a read returns no bytes; the
     * finally block closes the stream even when reading fails.
     */
    public byte[] readResource(String path) throws IOException {
        int length = 0;
        byte[] buffer = null;
        InputStream input = this.getClass().getResourceAsStream(path);

        try {
            int read;
            do {
                if(buffer == null) {
                    buffer = new byte[128];
                } else {
                    byte[] larger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, larger, 0, buffer.length);
                    buffer = larger;
                }

                read = input.read(buffer, length, buffer.length - length);
                if(read > 0) {
                    length += read;
                }
            } while(read > 0);
        } finally {
            input.close();
        }

        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    /**
     * Table-driven CRC over length bytes from offset: starts from all ones, folds in each byte
     * through crcTable and returns the complement, the value PNG stores after each chunk.
     */
    int checksum(byte[] data, int offset, int length) {
        int crc = -1;

        for(int k = offset; k < offset + length; ++k) {
            crc = crcTable[(crc ^ data[k]) & 255] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Colour for an offset listed exactly in zoneMinutes, or null for any other offset, in which
     * case applyPalette gives every recoloured entry the common colour.
     */
    byte[] paletteFor(int utcOffset) {
        int index = -1;

        for(int k = 0; k < zoneMinutes.length; ++k) {
            if(zoneMinutes[k] == utcOffset) {
                index = k;
                break;
            }
        }

        return index == -1?null:paletteTable[index];
    }

    // Recolours the PNG palette (PLTE chunk) so the given zone stands out, then updates the chunk CRC
    void applyPalette(byte[] png, int utcOffset) {
        byte[] zoneColor = this.paletteFor(utcOffset);
        // Skips the 8-byte PNG signature; each chunk is a 4-byte big-endian length, a 4-byte type,
        // the data and a 4-byte CRC, hence the step of length + 12.
        int pos = 8;

        while(pos + 12 < png.length) {
            int chunkLength = png[pos] << 24 | png[pos + 1] << 16 | png[pos + 2] << 8 | png[pos + 3];
            if(png[pos + 4] != 80 || png[pos + 5] != 76 || png[pos + 6] != 84 || png[pos + 7] != 69) {
                pos += chunkLength + 12;
                continue;
            }

            // At most 29 palette entries are examined: one fixed colour is left as it is, entries
            // equal to the zone's colour get the highlight colour and all others one common
            // colour.
            for(int entry = 0; entry < chunkLength / 3 && entry < 29; ++entry) {
                if(png[pos + entry * 3 + 8] != -86 || png[pos + entry * 3 + 9] != -65 || png[pos + entry * 3 + 10] != -1) {
                    if(zoneColor != null && png[pos + entry * 3 + 8] == zoneColor[0] && png[pos + entry * 3 + 9] == zoneColor[1] && png[pos + entry * 3 + 10] == zoneColor[2]) {
                        png[pos + entry * 3 + 8] = (byte)(-1);
                        png[pos + entry * 3 + 9] = (byte)(-17);
                        png[pos + entry * 3 + 10] = (byte)0;
                    } else {
                        png[pos + entry * 3 + 8] = (byte)79;
                        png[pos + entry * 3 + 9] = (byte)(-65);
                        png[pos + entry * 3 + 10] = (byte)32;
                    }
                }
            }

            // The CRC covers type and data (length + 4 bytes from pos + 4) and is written
            // big-endian right after the data; only the first palette chunk is changed before the
            // loop stops.
            int crc = this.checksum(png, pos + 4, chunkLength + 4);
            png[pos + chunkLength + 8] = (byte)(crc >> 24);
            png[pos + chunkLength + 9] = (byte)(crc >> 16);
            png[pos + chunkLength + 10] = (byte)(crc >> 8);
            png[pos + chunkLength + 11] = (byte)crc;
            break;
        }

    }

    /**
     * Works out which tiles cover the 128 by 96 view centred on the given map point. The point is
     * converted to pixels (divided by 3 at low resolution) and split into a 192-pixel tile column
     * and row; more than 64 pixels from both side edges one column is enough, more than 48 from
     * top and bottom one row, otherwise the neighbour on the near side is added.
     */
    void updateTiles(int angle, int offset) {
        int x = this.modeFlags[this.viewMode]?angle / 3:angle;
        int y = this.modeFlags[this.viewMode]?offset / 3:offset;
        int column = x / 192;
        int row = y / 192;
        int xInTile = x % 192;
        int yInTile = y % 192;
        if(xInTile > 64 && 192 - xInTile > 64) {
            this.tileIndex[0] = column;
            // Example: x 100 gives column 0, 100 pixels in; the tile's left edge goes to 64 - 100
            // = -36, so it spans -36 to 156 and covers the 128-pixel width.
            this.tileOffset[0] = 64 - xInTile;
            if(yInTile > 48 && 192 - yInTile > 48) {
                this.tileMode = 0;
                this.tileIndex[1] = row;
                this.tileOffset[1] = 48 - yInTile;
            } else {
                this.tileMode = 2;
                if(yInTile <= 48) {
                    this.tileIndex[1] = row - 1;
                    this.tileOffset[1] = 48 - yInTile;
                } else {
                    this.tileIndex[1] = row;
                    this.tileOffset[1] = 192 - yInTile + 48;
                }
            }
        } else {
            // Near the left edge the left tile is column - 1, possibly -1, which loadTile wraps,
            // and the seam is at 64 - xInTile; near the right edge the seam is at 192 - xInTile +
            // 64, e.g. xInTile 170 puts it at 86.
            if(xInTile <= 64) {
                this.tileIndex[0] = column - 1;
                this.tileOffset[0] = 64 - xInTile;
            } else {
                this.tileIndex[0] = column;
                this.tileOffset[0] = 192 - xInTile + 64;
            }

            if(yInTile > 48 && 192 - yInTile > 48) {
                this.tileMode = 1;
                this.tileIndex[1] = row;
                this.tileOffset[1] = 48 - yInTile;
            } else {
                this.tileMode = 3;
                if(yInTile <= 48) {
                    this.tileIndex[1] = row - 1;
                    this.tileOffset[1] = 48 - yInTile;
                } else {
                    this.tileIndex[1] = row;
                    this.tileOffset[1] = 192 - yInTile + 48;
                }
            }
        }

        // Within 48 pixels of the map top the map is pinned with its top at the screen top instead
        // of being centred, and the second row is dropped; drawMarker shifts the marker to match.
        if(y <= 48) {
            this.tileIndex[1] = 0;
            this.tileOffset[1] = 0;
            switch(this.tileMode) {
                case 2:
                    this.tileMode = 0;
                    break;
                case 3:
                    this.tileMode = 1;
            }
        }

        // Likewise at the bottom, the last row (0 low, 2 high) is pinned at -96 so its lower edge
        // meets the bottom of the 96-pixel view.
        if((this.modeFlags[this.viewMode]?192:576) - y <= 48) {
            this.tileIndex[1] = this.modeFlags[this.viewMode]?0:2;
            this.tileOffset[1] = -96;
            switch(this.tileMode) {
                case 2:
                    this.tileMode = 0;
                    break;
                case 3:
                    this.tileMode = 1;
            }
        }

    }

    /**
     * Draws the red 5 by 5 marker at its screen offset from the view centre (64, 48). A horizontal
     * offset beyond 64 pixels is taken the other way round the map; vertical offsets are corrected
     * where updateTiles pinned the map at top or bottom, then clamped so the square stays inside
     * the 96-pixel height.
     */
    void drawMarker(Graphics graphics, int viewAngle, int viewOffset, int markerAngle, int markerOffset) {
        int dx = this.modeFlags[this.viewMode]?(markerAngle - viewAngle) / 3:markerAngle - viewAngle;
        int dy = this.modeFlags[this.viewMode]?(markerOffset - viewOffset) / 3:markerOffset - viewOffset;
        if(Math.abs(dx) > 64) {
            if(dx > 0) {
                dx -= this.modeFlags[this.viewMode]?384:1152;
            } else {
                dx += this.modeFlags[this.viewMode]?384:1152;
            }
        }

        // Example at high resolution: view offset 20 pins the map, so a marker at offset 20 gets
        // dy 0 - 28 = -28 and is drawn at y 20, its true position.
        if((this.modeFlags[this.viewMode]?viewOffset / 3:viewOffset) < 48) {
            dy -= 48 - (this.modeFlags[this.viewMode]?viewOffset / 3:viewOffset);
        }

        int distanceToBottom = (this.modeFlags[this.viewMode]?192:576) - (this.modeFlags[this.viewMode]?viewOffset / 3:viewOffset);
        if(distanceToBottom < 48) {
            dy += 48 - distanceToBottom;
        }

        graphics.setColor(255, 0, 0);
        if(dy > 45) {
            dy = 45;
        }

        if(dy < -46) {
            dy = -46;
        }

        graphics.fillRect(64 + dx - 2, 48 + dy - 2, 5, 5);
    }

    /**
     * Draws the entry name and, in mode 0, its time centred at x 64: 5 pixels below the screen
     * centre when the marker is at or above the view centre and not in the bottom 48 pixels of the
     * map, otherwise above it. The font is proportional, bold and medium, and the DST icon goes
     * just right of the centred time when the entry is in DST.
     */
    void drawZoneLabel(Graphics graphics, int viewOffset, int markerOffset, String name, String timeText, boolean inDst) {
        Font font = Font.getFont(64, 1, 0);
        int dy = this.modeFlags[this.viewMode]?(viewOffset - markerOffset) / 3:viewOffset - markerOffset;
        int y = this.modeFlags[this.viewMode]?markerOffset / 3:markerOffset;
        int mapHeight = this.modeFlags[this.viewMode]?192:576;
        int height = font.getHeight();
        int nameY;
        int timeY;
        if(y <= mapHeight - 48 && dy >= 0) {
            nameY = 5;
            timeY = 5 + height;
        } else {
            nameY = -5 - height * 2;
            timeY = -5 - height;
        }

        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString(name, 64, 48 + nameY, 17);
        if(this.viewMode == 0) {
            if(inDst) {
                graphics.drawImage(dstIcon, 64 + font.stringWidth(timeText) / 2 + 2, 48 + timeY, 20);
            }

            graphics.drawString(timeText, 64, 48 + timeY, 17);
        }

    }

    /**
     * Returns the hand's end offset for a dial position 0..59: position % 15 picks a first-quarter
     * vector and position / 15 turns it by quarter turns clockwise on screen. Example: position 20
     * on the hour hand takes wideHandVectors[5] {5, -8}, quadrant 1 turns it into (8, 5), down and
     * to the right.
     */
    private int[] lookupHandVector(int position, boolean hourHand) {
        int index = position % 15;
        int quadrant = position / 15;
        int[] base = new int[]{wideHandVectors[index][0], wideHandVectors[index][1]};
        if(!hourHand) {
            base[0] = narrowHandVectors[index][0];
            base[1] = narrowHandVectors[index][1];
        }

        int[] vector = new int[2];
        switch(quadrant) {
            case 0:
                vector[0] = base[0];
                vector[1] = base[1];
                break;
            case 1:
                vector[0] = -1 * base[1];
                vector[1] = base[0];
                break;
            case 2:
                vector[0] = -1 * base[0];
                vector[1] = -1 * base[1];
                break;
            case 3:
                vector[0] = base[1];
                vector[1] = -1 * base[0];
        }

        return vector;
    }

    /**
     * Draws two analogue dials, home on top and the second face below, fills the active half with
     * a band, and writes the names and the signed difference between the two entries' UTC offsets,
     * with text colours flipped to stay readable on the band. Both static entries must be set.
     */
    public void drawDualClock(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 128, 96);
        graphics.setColor(0, 0, 204);
        graphics.fillRect(0, this.isHomeActive?0:48, 128, 49);
        String caption = Messages.format(14, new String[]{""});
        caption = caption.substring(0, caption.length() - 1);
        String homeName = homeZone.name;
        String otherName = otherZone.name;
        // The difference in minutes is formatted as hours and minutes through a calendar; e.g.
        // home at 60 and second at -300 give -360, so hour 6, minute 0, prefixed "- ".
        int difference = otherZone.utcOffset - homeZone.utcOffset;
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, Math.abs(difference) / 60);
        calendar.set(12, Math.abs(difference) % 60);
        calendar.set(13, 0);
        String differenceText = CityEntry.formatHoursMinutes(calendar, true);
        String signedDifference = (difference < 0?"- ":"+ ") + differenceText;
        graphics.setColor(192, 192, 192);
        graphics.fillArc(5, 4, 41, 41, 0, 360);
        graphics.fillArc(5, 51, 41, 41, 0, 360);
        if(this.isHomeActive) {
            graphics.setColor(0, 0, 204);
            graphics.fillArc(8, 7, 35, 35, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(8, 54, 35, 35, 0, 360);
        } else {
            graphics.setColor(255, 255, 255);
            graphics.fillArc(8, 7, 35, 35, 0, 360);
            graphics.setColor(0, 0, 204);
            graphics.fillArc(8, 54, 35, 35, 0, 360);
        }

        graphics.setColor(192, 192, 192);
        calendar = homeZone.getCalendar();
        // Calendar field 10 is the 12-hour HOUR, and the check maps 12 to 0. The hour hand
        // position is minutes since twelve scaled to 60 steps: 3:30 gives (180 + 30) * 60 / 720 =
        // 17.
        int hour = calendar.get(10) == 12?0:calendar.get(10);
        this.drawHand(graphics, (hour * 60 + calendar.get(12)) * 60 / 720, true, 25);
        this.drawHand(graphics, calendar.get(12), false, 25);
        calendar = otherZone.getCalendar();
        hour = calendar.get(10) == 12?0:calendar.get(10);
        this.drawHand(graphics, (hour * 60 + calendar.get(12)) * 60 / 720, true, 72);
        this.drawHand(graphics, calendar.get(12), false, 72);
        graphics.setFont(Font.getFont(0, 0, 0));
        if(this.isHomeActive) {
            graphics.setColor(247, 247, 247);
        } else {
            graphics.setColor(0, 0, 0);
        }

        // The caption line above the home name is drawn only when the home entry is marked.
        if(CityEntry.isMarked(homeZone)) {
            graphics.drawString(caption, 126, 26, 40);
            graphics.drawString(homeName, 126, 42, 40);
        } else {
            graphics.drawString(homeName, 126, 42, 40);
        }

        if(this.isHomeActive) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(247, 247, 247);
        }

        graphics.drawString(otherName, 126, 73, 40);
        graphics.drawString(signedDifference, 126, 89, 40);
    }

    /**
     * Draws a hand three pixels thick as three parallel lines from the dial centre (x 26,
     * centreY). The lines are spread vertically when the hand is nearer horizontal (positions 7 to
     * 21 and 37 to 51) and sideways otherwise, so the thickness stays visible.
     */
    void drawHand(Graphics graphics, int position, boolean hourHand, int centerY) {
        int dx = 0;
        int dy = 0;
        if(position > 6 && position < 22) {
            dy = 1;
        } else if(position > 36 && position < 52) {
            dy = 1;
        } else {
            dx = 1;
        }

        int[] vector = this.lookupHandVector(position, hourHand);
        graphics.drawLine(26 + dx, centerY + dy, 26 + vector[0] + dx, centerY + vector[1] + dy);
        graphics.drawLine(26, centerY, 26 + vector[0], centerY + vector[1]);
        graphics.drawLine(26 - dx, centerY - dy, 26 + vector[0] - dx, centerY + vector[1] - dy);
    }

    /**
     * Opens a secondary screen by number: 0 entry details, 1 main list, 2 search box, 3 edit form,
     * 4 add form, 5 delete prompt, 6 zone menu, 7 two-choice list, 8 about, 9 zone actions, 10
     * editor list. activeZone is refreshed first so each screen describes the current entry.
     */
    public void showScreen(int screen) {
        this.activeZone = CityEntry.getCurrent();
        switch(screen) {
            case 0:
                this.showDstHelp();
                break;
            case 1:
                this.showMainList();
                break;
            case 2:
                this.showSearchBox();
                break;
            case 3:
                this.showEditForm("edit");
                break;
            case 4:
                this.showEditForm("add");
                break;
            case 5:
                this.showDeleteInfo();
                break;
            case 6:
                this.showZoneMenu();
                break;
            case 7:
                this.showDeleteList();
                break;
            case 8:
                this.showAbout();
                break;
            case 9:
                this.showZoneActions();
                break;
            case 10:
                this.showZoneEdit();
        }

    }

    /**
     * Fills message 43 with the current entry's name, label, date, note, offset label and four
     * formatted DST dates; back returns to the canvas.
     */
    private void showDstHelp() {
        this.infoForm = new Form(Messages.format(17, (String[])null));
        this.infoForm.append(Messages.format(43, new String[]{this.activeZone.name, this.activeZone.label, CityEntry.formatDate(this.activeZone.getCalendar()), this.activeZone.note, this.activeZone.getOffsetLabel(), this.activeZone.formatDstDate(0), this.activeZone.formatDstDate(1), this.activeZone.formatDstDate(2), this.activeZone.formatDstDate(3)}));
        this.infoForm.addCommand(this.backCommand);
        this.infoForm.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.infoForm);
    }

    private void showSearchBox() {
        // Up to 12 characters of any kind; the confirm command runs handleSearch.
        this.searchBox = new TextBox(Messages.format(40, (String[])null), (String)null, 12, 0);
        this.searchBox.addCommand(this.confirmCommand);
        this.searchBox.addCommand(this.backCommand);
        this.searchBox.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.searchBox);
    }

    /**
     * Builds the entry form; in add mode with a full list only an alert is shown. Fields are
     * prefilled from editZone when one exists, as after the position editor, else from the current
     * entry in edit mode, else left empty. The offset field is numeric, up to 5 characters,
     * default "-1", and the four date fields hold date and time as two DST periods.
     */
    private void showEditForm(String mode) {
        this.nameField = new TextField(Messages.format(10, (String[])null), (String)null, 16, 0);
        this.cityField = new TextField(Messages.format(15, (String[])null), (String)null, 16, 0);
        this.utcField = new TextField(Messages.format(18, (String[])null), (String)null, 12, 3);
        this.offsetField = new TextField(Messages.format(54, (String[])null), "-1", 5, 2);
        this.dstDateFields = new DateField[]{new DateField(Messages.format(20, (String[])null), 3), new DateField(Messages.format(19, (String[])null), 3), new DateField(Messages.format(22, (String[])null), 3), new DateField(Messages.format(21, (String[])null), 3)};
        this.formMode = new String(mode);
        if(mode.compareTo("add") == 0 && CityEntry.isFull()) {
            Alert alert = new Alert((String)null, Messages.format(31, (String[])null), (Image)null, AlertType.INFO);
            alert.setTimeout(3000);
            WorldClockMIDlet.display.setCurrent(alert);
        } else {
            this.editForm = new Form(mode.compareTo("edit") == 0?this.activeZone.name:Messages.format(7, (String[])null));
            this.editForm.append(this.nameField);
            this.editForm.append(this.cityField);
            this.editForm.append(this.utcField);
            this.editForm.append(this.offsetField);
            this.editForm.append(this.dstDateFields[0]);
            this.editForm.append(this.dstDateFields[1]);
            this.editForm.append(this.dstDateFields[2]);
            this.editForm.append(this.dstDateFields[3]);
            this.editForm.addCommand(this.saveCommand);
            this.editForm.addCommand(this.backCommand);
            this.editForm.setCommandListener(this);
            if(this.editZone != null) {
                this.nameField.setString(this.editZone.name);
                this.cityField.setString(this.editZone.label);
                this.utcField.setString(this.editZone.note);
                this.offsetField.setString(this.editZone.getOffsetCode());
                this.dstDateFields[0].setDate(this.editZone.dstPeriods[0]);
                this.dstDateFields[1].setDate(this.editZone.dstPeriods[1]);
                this.dstDateFields[2].setDate(this.editZone.dstPeriods[2]);
                this.dstDateFields[3].setDate(this.editZone.dstPeriods[3]);
            } else if(mode.compareTo("edit") == 0) {
                this.nameField.setString(this.activeZone.name);
                this.cityField.setString(this.activeZone.label);
                this.utcField.setString(this.activeZone.note);
                this.offsetField.setString(this.activeZone.getOffsetCode());
                this.dstDateFields[0].setDate(this.activeZone.dstPeriods[0]);
                this.dstDateFields[1].setDate(this.activeZone.dstPeriods[1]);
                this.dstDateFields[2].setDate(this.activeZone.dstPeriods[2]);
                this.dstDateFields[3].setDate(this.activeZone.dstPeriods[3]);
            }

            WorldClockMIDlet.display.setCurrent(this.editForm);
        }
    }

    private void showDeleteInfo() {
        // Deleting the last remaining entry is refused with an alert.
        if(CityEntry.isSingle()) {
            Alert alert = new Alert((String)null, Messages.format(30, (String[])null), (Image)null, AlertType.INFO);
            alert.setTimeout(3000);
            WorldClockMIDlet.display.setCurrent(alert);
        } else {
            this.deleteForm = new Form(Messages.format(25, (String[])null));
            this.deleteForm.append(Messages.format(26, new String[]{this.activeZone.name}));
            // homeCommand serves as the confirm action on this form; handleDeleteForm acts on it.
            this.deleteForm.addCommand(this.homeCommand);
            this.deleteForm.addCommand(this.backCommand);
            this.deleteForm.setCommandListener(this);
            WorldClockMIDlet.display.setCurrent(this.deleteForm);
        }
    }

    private void showZoneMenu() {
        this.zoneMenu = new List(Messages.format(49, (String[])null), 3);
        this.zoneMenu.append(Messages.format(41, (String[])null), (Image)null);
        this.zoneMenu.append(Messages.format(39, (String[])null), (Image)null);
        this.zoneMenu.append(Messages.format(this.modeFlags[this.viewMode]?58:59, (String[])null), (Image)null);
        this.zoneMenu.addCommand(this.backCommand);
        this.zoneMenu.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.zoneMenu);
    }

    private void showDeleteList() {
        this.deleteConfirmList = new List(Messages.format(47, (String[])null), 3);
        this.deleteConfirmList.append(Messages.format(2, (String[])null), (Image)null);
        this.deleteConfirmList.append(Messages.format(4, (String[])null), (Image)null);
        this.deleteConfirmList.addCommand(this.backCommand);
        this.deleteConfirmList.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.deleteConfirmList);
    }

    private void showAbout() {
        this.aboutForm = new Form(Messages.format(29, (String[])null));
        this.aboutForm.append(Messages.format(1, (String[])null));
        this.aboutForm.addCommand(this.backCommand);
        this.aboutForm.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.aboutForm);
    }

    private void showZoneActions() {
        // Switches the canvas to mode 4 first, so the resolution item below reads mode 4's flag.
        this.showMultiZone();
        this.zoneActionList = new List(Messages.format(11, (String[])null), 3);
        this.zoneActionList.append(Messages.format(41, (String[])null), (Image)null);
        this.zoneActionList.append(Messages.format(39, (String[])null), (Image)null);
        this.zoneActionList.append(Messages.format(this.modeFlags[this.viewMode]?58:59, (String[])null), (Image)null);
        this.zoneActionList.addCommand(this.backCommand);
        this.zoneActionList.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.zoneActionList);
    }

    private void showZoneEdit() {
        // Enters mode 2 first so the resolution item reads mode 2's flag; editZone must already be
        // set, since its name titles the list.
        this.showTimeAdjust();
        this.zoneEditList = new List(this.editZone.name, 3);
        this.zoneEditList.append(Messages.format(38, (String[])null), (Image)null);
        this.zoneEditList.append(Messages.format(39, (String[])null), (Image)null);
        this.zoneEditList.append(Messages.format(this.modeFlags[this.viewMode]?58:59, (String[])null), (Image)null);
        this.zoneEditList.addCommand(this.backCommand);
        this.zoneEditList.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.zoneEditList);
    }

    /**
     * Item order matters: handleMainList maps the selected indices 0 to 9 to actions by position.
     */
    private void showMainList() {
        this.mainList = new List(Messages.format(0, (String[])null), 3);
        this.mainList.append(Messages.format(16, (String[])null), (Image)null);
        this.mainList.append(Messages.format(this.modeFlags[this.viewMode]?58:59, (String[])null), (Image)null);
        this.mainList.append(Messages.format(39, (String[])null), (Image)null);
        this.mainList.append(Messages.format(46, (String[])null), (Image)null);
        this.mainList.append(Messages.format(23, (String[])null), (Image)null);
        this.mainList.append(Messages.format(6, (String[])null), (Image)null);
        this.mainList.append(Messages.format(24, (String[])null), (Image)null);
        this.mainList.append(Messages.format(52, (String[])null), (Image)null);
        this.mainList.append(Messages.format(45, (String[])null), (Image)null);
        this.mainList.append(Messages.format(28, (String[])null), (Image)null);
        this.mainList.addCommand(this.backCommand);
        this.mainList.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(this.mainList);
    }

    private void closeInfo(Command command) {
        WorldClockMIDlet.display.setCurrent(this);
    }

    /**
     * Looks up entry names matching the typed text; a null result from findNames means no match
     * and shows an alert, otherwise the matches become a selectable list.
     */
    private void handleSearch(Command command) {
        if(command == this.confirmCommand) {
            String[] names = CityEntry.findNames(this.searchBox.getString(), 0);
            if(names == null) {
                Alert alert = new Alert((String)null, Messages.format(32, (String[])null), (Image)null, AlertType.INFO);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);
            } else {
                this.searchResults = new List(Messages.format(37, (String[])null), 3, names, (Image[])null);
                this.searchResults.addCommand(this.backCommand);
                this.searchResults.setCommandListener(this);
                WorldClockMIDlet.display.setCurrent(this.searchResults);
            }
        } else if(command == this.backCommand) {
            this.cycleView();
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    /**
     * Selecting a result applies it to the current mode through selectZone; any other command
     * re-shows the current mode, and back reopens the search box.
     */
    private void handleSearchResults(Command command) {
        if(command == List.SELECT_COMMAND) {
            CityEntry zone = CityEntry.findByName(this.searchResults.getString(this.searchResults.getSelectedIndex()));
            this.selectZone(zone);
            WorldClockMIDlet.display.setCurrent(this);
        } else {
            this.cycleView();
            if(command == this.backCommand) {
                WorldClockMIDlet.display.setCurrent(this.searchBox);
            }
        }

    }

    /**
     * Validates in order: required fields and DST dates set in pairs, then the offset code, then
     * that neither DST period ends before it starts; the first failure shows a 3-second alert. A
     * valid form builds a new entry at the current entry's location and confirms it on savedForm,
     * from which the position editor is opened.
     */
    private void handleEditForm(Command command) {
        if(command == this.saveCommand) {
            if(this.hasEmptyFields()) {
                Alert alert = new Alert((String)null, Messages.format(44, (String[])null), (Image)null, AlertType.INFO);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);
            } else if(this.validateOffset() != 0) {
                String message;
                // validateOffset is evaluated again to pick the message for -1 or -2.
                if(this.validateOffset() == -1) {
                    message = Messages.format(56, (String[])null);
                } else {
                    message = Messages.format(55, (String[])null);
                }

                Alert alert = new Alert((String)null, message, (Image)null, AlertType.INFO);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);
            } else if(this.dstOrderWrong(0) || this.dstOrderWrong(2)) {
                Alert alert = new Alert((String)null, Messages.format(48, (String[])null), (Image)null, AlertType.INFO);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);
            } else {
                CityEntry current = CityEntry.getCurrent();
                // Built with index -1 and the current entry's longitude and latitude; saveZone
                // later overwrites the position with the editor's marker.
                CityEntry zone = new CityEntry(-1, this.nameField.getString(), this.cityField.getString(), this.utcField.getString(), CityEntry.parseOffset(this.offsetField.getString()), current.longitude, current.latitude, new Date[]{this.dstDateFields[0].getDate(), this.dstDateFields[1].getDate(), this.dstDateFields[2].getDate(), this.dstDateFields[3].getDate()});
                if(this.formMode.compareTo("edit") == 0) {
                    // Edit mode passes true, which saveZone treats as replacing the current entry.
                    this.prepareEdit(zone, true);
                } else {
                    this.prepareEdit(zone, false);
                }

                this.savedForm = new Form(Messages.get(38));
                this.savedForm.append(Messages.format(35, new String[]{zone.name}));
                this.savedForm.addCommand(this.homeCommand);
                this.savedForm.addCommand(this.backCommand);
                this.savedForm.setCommandListener(this);
                WorldClockMIDlet.display.setCurrent(this.savedForm);
            }
        } else if(command == this.backCommand) {
            // Cancelling discards any editor positions and returns to the clock on the current
            // entry.
            this.clearPending();
            this.resetToLocal();
            this.showClock();
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    /**
     * On homeCommand removes the current entry, shows a short confirmation and then returns either
     * to the application's form, when no entry is marked any more, or to the clock.
     */
    private void handleDeleteForm(Command command) {
        if(command == this.homeCommand) {
            // The name is read before removal so the alert can still show it.
            String name = this.activeZone.name;
            CityEntry.removeCurrent();
            Alert alert = new Alert((String)null, Messages.format(12, new String[]{name}), (Image)null, AlertType.CONFIRMATION);
            alert.setTimeout(1500);
            if(CityEntry.noneMarked()) {
                this.resetToLocal();
                WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.instance.createForm());
            } else {
                this.resetToLocal();
                this.showClock();
                WorldClockMIDlet.display.setCurrent(alert, this);
            }
        } else if(command == this.backCommand) {
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    /**
     * Item 0 marks the current entry by name, forgets both two-clock choices and restores the
     * entry remembered in localZone; item 1 opens search; item 2 flips resolution.
     */
    private void handleZoneMenu(Command command) {
        if(command == List.SELECT_COMMAND) {
            switch(this.zoneMenu.getSelectedIndex()) {
                case 0:
                    CityEntry.selectByName(this.currentZone.name);
                    Alert alert = new Alert((String)null, Messages.format(53, new String[]{CityEntry.getMarked().name}), (Image)null, AlertType.CONFIRMATION);
                    alert.setTimeout(1500);
                    homeZone = null;
                    this.otherSet = false;
                    if(this.localZone != null) {
                        CityEntry.select(this.localZone);
                        this.resetToLocal();
                    }

                    WorldClockMIDlet.display.setCurrent(alert, this);
                    this.showClock();
                    break;
                case 1:
                    this.showScreen(2);
                    break;
                case 2:
                    this.toggleMode();
                    WorldClockMIDlet.display.setCurrent(this);
            }
        } else if(command == this.backCommand) {
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    private void handleSearchFallback(Command command) {
        if(command == this.confirmCommand) {
            String[] names = CityEntry.findNames(((TextBox)null).getString(), 0);
            if(names == null) {
                Alert alert = new Alert((String)null, Messages.format(32, (String[])null), (Image)null, AlertType.INFO);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);
            } else {
                this.zoneMenu = new List(Messages.format(49, (String[])null), 3, names, (Image[])null);
                this.zoneMenu.addCommand(this.deleteCommand);
                this.zoneMenu.addCommand(this.confirmCommand);
                this.zoneMenu.addCommand(this.backCommand);
                this.zoneMenu.setCommandListener(this);
                WorldClockMIDlet.display.setCurrent(this.zoneMenu);
            }
        } else if(command == this.backCommand) {
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    /**
     * Records the chosen item in confirmDelete (true for the second) and confirms with a message
     * picked by that choice.
     */
    private void handleDeleteConfirm(Command command) {
        if(command == List.SELECT_COMMAND) {
            confirmDelete = this.deleteConfirmList.getSelectedIndex() == 1;
            Alert alert = new Alert((String)null, Messages.format(confirmDelete?5:3, (String[])null), (Image)null, AlertType.CONFIRMATION);
            alert.setTimeout(1500);
            WorldClockMIDlet.display.setCurrent(alert, this);
        } else if(command == this.backCommand) {
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    /**
     * Item 0 stores the browsed entry into the highlighted face and returns to mode 3; item 1
     * opens search; item 2 flips resolution.
     */
    private void handleZoneActions(Command command) {
        if(command == List.SELECT_COMMAND) {
            switch(this.zoneActionList.getSelectedIndex()) {
                case 0:
                    this.swapZones();
                    WorldClockMIDlet.display.setCurrent(this);
                    break;
                case 1:
                    this.showScreen(2);
                    break;
                case 2:
                    this.toggleMode();
                    WorldClockMIDlet.display.setCurrent(this);
            }
        } else if(command == this.backCommand) {
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    /**
     * Item 0 saves the edited entry at the marker position and names the now-current entry in the
     * alert; item 1 opens search, whose result moves the marker through selectZone; item 2 flips
     * resolution.
     */
    private void handleZoneEdit(Command command) {
        if(command == List.SELECT_COMMAND) {
            switch(this.zoneEditList.getSelectedIndex()) {
                case 0:
                    this.saveZone();
                    Alert alert = new Alert((String)null, Messages.format(13, new String[]{CityEntry.getCurrent().name}), (Image)null, AlertType.CONFIRMATION);
                    alert.setTimeout(1500);
                    WorldClockMIDlet.display.setCurrent(alert, this);
                    break;
                case 1:
                    this.showScreen(2);
                    break;
                case 2:
                    this.toggleMode();
                    WorldClockMIDlet.display.setCurrent(this);
            }
        } else if(command == this.backCommand) {
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    /**
     * homeCommand on the confirmation opens the position editor for the entry built by
     * handleEditForm; back reopens the form in edit mode, prefilled from that entry.
     */
    private void handleSavedForm(Command command) {
        if(command == this.homeCommand) {
            this.showTimeAdjust();
            WorldClockMIDlet.display.setCurrent(this);
        } else if(command == this.backCommand) {
            this.showScreen(3);
        }

    }

    /**
     * Indices follow the append order in showMainList. Items 4 and 5 clear editZone so the forms
     * prefill from the current entry or start empty; item 7 remembers the current entry in
     * localZone, selects the marked entry and shows it in mode 1.
     */
    private void handleMainList(Command command) {
        if(command == List.SELECT_COMMAND) {
            switch(this.mainList.getSelectedIndex()) {
                case 0:
                    this.showScreen(0);
                    break;
                case 1:
                    this.toggleMode();
                    WorldClockMIDlet.display.setCurrent(this);
                    break;
                case 2:
                    this.showScreen(2);
                    break;
                case 3:
                    this.showSwapMode();
                    WorldClockMIDlet.display.setCurrent(this);
                    break;
                case 4:
                    this.editZone = null;
                    this.showScreen(3);
                    break;
                case 5:
                    this.editZone = null;
                    this.showScreen(4);
                    break;
                case 6:
                    this.showScreen(5);
                    break;
                case 7:
                    this.localZone = this.currentZone;
                    CityEntry.select(CityEntry.getMarked());
                    this.resetToLocal();
                    this.showZoneList();
                    WorldClockMIDlet.display.setCurrent(this);
                    break;
                case 8:
                    this.showScreen(7);
                    break;
                case 9:
                    this.showScreen(8);
            }
        } else if(command == this.backCommand) {
            WorldClockMIDlet.display.setCurrent(this);
        }

    }

    private void handleAbout(Command command) {
        WorldClockMIDlet.display.setCurrent(this);
    }

    /**
     * True when any text field is empty or either DST period has exactly one of its two dates set;
     * both dates of a period left empty is accepted.
     */
    private boolean hasEmptyFields() {
        return this.nameField.getString().length() == 0 || this.cityField.getString().length() == 0 || this.utcField.getString().length() == 0 || this.offsetField.getString().length() == 0 || this.dstDateFields[0].getDate() == null && this.dstDateFields[1].getDate() != null || this.dstDateFields[1].getDate() == null && this.dstDateFields[0].getDate() != null || this.dstDateFields[2].getDate() == null && this.dstDateFields[3].getDate() != null || this.dstDateFields[3].getDate() == null && this.dstDateFields[2].getDate() != null;
    }

    /**
     * Passes through the error codes -2 and -1 from CityEntry.parseOffset and maps any other
     * result to 0.
     */
    private int validateOffset() {
        switch(CityEntry.parseOffset(this.offsetField.getString())) {
            case -2:
                return -2;
            case -1:
                return -1;
            default:
                return 0;
        }
    }

    /**
     * Checks the period made of dates index and index + 1; a missing date is not reported as an
     * ordering error.
     */
    private boolean dstOrderWrong(int index) {
        Date start = this.dstDateFields[index].getDate();
        Date end = this.dstDateFields[index + 1].getDate();
        return start != null && end != null && end.getTime() < start.getTime();
    }

    static {
        // Builds the 256-entry table for checksum with the usual bit-by-bit reflected CRC-32 loop:
        // each value is shifted right eight times, folding in the polynomial constant whenever the
        // low bit is set.
        for(int value = 0; value < 256; ++value) {
            int crc = value;

            for(int bit = 0; bit < 8; ++bit) {
                if((crc & 1) != 0) {
                    crc = -306674912 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }

            crcTable[value] = crc;
        }

        // One colour per position of zoneMinutes, compared byte for byte with palette entries in
        // applyPalette.
        paletteTable = new byte[][]{{(byte)102, (byte)-52, (byte)51}, {(byte)-103, (byte)-1, (byte)-103}, {(byte)51, (byte)-1, (byte)0}, {(byte)0, (byte)-103, (byte)0}, {(byte)102, (byte)-1, (byte)102}, {(byte)51, (byte)-52, (byte)0}, {(byte)-103, (byte)-1, (byte)102}, {(byte)51, (byte)-103, (byte)0}, {(byte)51, (byte)-1, (byte)51}, {(byte)0, (byte)-1, (byte)0}, {(byte)51, (byte)102, (byte)0}, {(byte)-103, (byte)-1, (byte)51}, {(byte)0, (byte)-1, (byte)51}, {(byte)0, (byte)-103, (byte)51}, {(byte)51, (byte)102, (byte)51}, {(byte)0, (byte)102, (byte)51}, {(byte)-103, (byte)-1, (byte)0}, {(byte)51, (byte)-103, (byte)51}, {(byte)0, (byte)-52, (byte)0}, {(byte)51, (byte)-1, (byte)102}, {(byte)0, (byte)-1, (byte)102}, {(byte)102, (byte)-52, (byte)0}, {(byte)-103, (byte)-52, (byte)51}, {(byte)51, (byte)-52, (byte)102}, {(byte)102, (byte)-1, (byte)51}, {(byte)0, (byte)-52, (byte)51}, {(byte)-103, (byte)-52, (byte)0}, {(byte)102, (byte)-1, (byte)0}};
        // First-quarter hand vectors with negative y pointing up; the hour set reaches about 10
        // pixels and the minute set about 13.
        wideHandVectors = new int[][]{{0, -10}, {1, -9}, {2, -9}, {3, -9}, {4, -9}, {5, -8}, {5, -8}, {6, -7}, {7, -6}, {8, -5}, {8, -5}, {9, -4}, {9, -3}, {9, -2}, {9, -1}};
        narrowHandVectors = new int[][]{{0, -13}, {1, -12}, {2, -12}, {4, -12}, {5, -11}, {6, -11}, {7, -10}, {8, -9}, {9, -8}, {10, -7}, {11, -6}, {11, -5}, {12, -4}, {12, -2}, {12, -1}};
    }
}
