/*
 * Draws a tiled world map centered on a time zone, with a red pointer on the selected zone, plus a
 * second screen with two analog clocks. It also builds the forms and lists opened over the canvas
 * and routes their commands. A refresh thread started by the constructor loops in run: it steps
 * four-frame move animations from animSegments or repaints when the minute changes, and paint
 * draws one frame, decrements framesLeft and clears the one-shot snap flags. Key handlers change
 * selectedZone and focusZone and call computeTransition to fill the frames. drawZoneFace turns a
 * view position into tiles, loads each PNG tile with its palette recolored to highlight the zone's
 * offset, and then draws the pointer and labels. Positions are in hi-res map units that wrap
 * horizontally at 1152, divided by three on screens whose zoomFlags entry is true.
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
import javax.microedition.lcdui.Choice;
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

/* 
 *  Canvas class which handles image rendering, canvas transitions
 *  and user interface related to those transitions
 *
 */
public class WorldClockCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Thread running the loop in run; each constructor call starts a new one and stores it here.
     */
    public static Thread refreshThread;
    /**
     * Set by requestRepaint and paint and cleared only at the end of paint; run polls it so it
     * never prepares the next frame before the previous one has been drawn.
     */
    private boolean repainting = false;
    /**
     * Target length of one loop pass in run; time already spent since oldTime is subtracted, so a
     * pass that took 100 ms then sleeps 150 ms.
     */
    private static int frameIntervalMs = 250;

    // commands of the canvas and of the forms and lists opened from it
    private Command cmdOpen = new Command(Strings.get(35,null), Command.OK, 0);
    private Command cmdExit = new Command(Strings.get(29,null), Command.EXIT, 0);
    /**
     * On the canvas itself this command goes to handleSelect, which undoes the current screen; on
     * forms and lists each handler treats it separately.
     */
    private Command cmdBack = new Command(Strings.get(10,null), Command.BACK, 0);
    /**
     * Added only on the clocks screen (3), where it opens the zone list.
     */
    private Command cmdZones = new Command(Strings.get(46,null), Command.OK, 0);
    /**
     * Opens a menu that depends on the screen: main menu on 0, settings list on 1, edit menu on 2,
     * add menu on 4; screen 3 never carries it.
     */
    private Command cmdNext = new Command(Strings.get(36,null), Command.OK, 0);
    private Command cmdAddCity = new Command(Strings.get(42,null), Command.OK, 0);
    private Command cmdSave = new Command(Strings.get(40,null), Command.OK, 0);
    private Command cmdRemove = new Command(Strings.get(45,null), Command.OK, 0);

    // one flag per screen: true uses /low_res/ maps, false /hi_res/ maps
    // defaults to zoomed out mode always
    private boolean[] zoomFlags = {true, true, true, true, true};
    
    // canvas screens 0=home, 1=compare, 2=adjust, 3=two clocks, 4=zone list
    public int screen=0;

    // animation tracking variables
    // animation spans four frames, always ends on final state
    int[][]animSegments;
    /**
     * Frames still to show: set to 4 when a move starts, so run reads row 4-framesLeft (rows 0 to
     * 3 in order) while it is positive. paint decrements it on every draw, so it keeps falling
     * below zero afterwards; only the tests >0, >1 and >2 matter.
     */
    int framesLeft = -1;

    /**
     * currentX/currentY is the point the map view is centered on, targetX/targetY is where the
     * pointer sits; both are hi-res map units.
     */
    int currentX,currentY,targetX,targetY;
    /**
     * selectedZone is the zone whose name and time are shown and where the pointer points;
     * focusZone is the zone the view is centered on. They differ after a vertical move to an
     * overlapping zone, which moves only the pointer.
     */
    City selectedZone,focusZone;
    /**
     * -1 means no latitude is held; animateTo sets it while consecutive moves stay within one view
     * and clears it otherwise.
     */
    int lockedY=-1; // latitude kept while moving between overlapping zones
    /**
     * localZone holds the city shown before the compare option switched to the selected city,
     * restored by back on compare and by the first settings entry. pendingZone is the zone built
     * by the editor form while it waits for a map position.
     */
    City localZone,pendingZone;

    // move the pointer without animation on the next frame
    boolean snapToSelected = false,snapToPending = false;

    // map step of one key press on the adjust screen
    int stepSize = 16;
    // map position shown on the adjust screen
    int startX = -1,startY = -1;
    
    // position chosen on the adjust screen
    int baseX=-1,baseY=-1;

    /**
     * True when pendingZone came from the edit form: commitPending then replaces the current city
     * instead of inserting, showAdjust starts at the zone's own longitude, and back on the adjust
     * screen reopens the edit form rather than the add form.
     */
    boolean isNewZone;
    
    // the two zones shown as clocks
    private static City homeZone;
    private static City otherZone;
    /**
     * Which clock is highlighted on screen 3 and which one pickZone replaces.
     */
    private boolean homeActive = true;
    /**
     * Selection before the clocks screen opened, restored by back on screens 3 and 4; showSearch
     * records it only while savedZone is null, so moving between screens 3 and 4 keeps the first
     * one.
     */
    City savedZone,savedFocus;
    /**
     * Once true, showSearch leaves otherZone as the user picked it instead of resetting it.
     */
    boolean otherChosen = false;

    /**
     * Offset of the zone selected before the last zone key press; paint highlights it during the
     * first two animation frames, so the highlighted color switches halfway through the move.
     */
    int baseOffset;

    static Image dstIcon; // DST indicator
    /**
     * Set by the confirm list: selecting its second entry makes it true, the first makes it false.
     */
    public static boolean clockModeFlag;

    /* map tiling info */
    int tileMode; // 0=one tile, 1=two side by side, 2=two stacked, 3=four tiles
    /**
     * tileIndex is the column and row of the tile anchored at tileOffset, the screen point where
     * the tiles meet or, in mode 0, the tile's top-left corner.
     */
    int[] tileIndex={0,0};
    int[] tileOffset={0,0};
    // cache of tile file contents
    int maxCachedTiles = 4;
    Vector tileData = new Vector();
    Vector tileNames = new Vector();

    // hi-res map column span of each entry of sectorAngles
    public static final int[][] sectorSpans = {
    {45,51},
    {16,172},
    {93,181},
    {106,217},
    {191,275},
    {254,339},
    {299,377},
    {354,352},
    {307,495},
    {462,549},
    {509,618},
    {573,678},
    {624,752},
    {679,733},
    {664,723},
    {732,761},
    {731,779},
    {756,816},
    {790,816},
    {737,818},
    {823,850},
    {774,899},
    {770,960},
    {872,993},
    {938,978},
    {970,1020},
    {976,1052},
    {1027,1137},
    };

    // the same spans for the low-res maps
    public static final int[][] sectorSpansAlt = {
    {15,17},
    {5,57},
    {31,60},
    {35,72},
    {64,92},
    {85,113},
    {100,126},
    {118,117},
    {102,165},
    {154,183},
    {170,206},
    {191,226},
    {208,251},
    {226,244},
    {221,241},
    {244,254},
    {244,260},
    {252,272},
    {263,272},
    {247,273},
    {274,283},
    {258,300},
    {257,320},
    {291,331},
    {313,326},
    {323,340},
    {325,351},
    {342,379},
    };

    // zone offsets in minutes, beginning with GMT-10 increasing to GMT+12
    public static final int[] sectorAngles = {-600,-540,-480,-420,-360,-300,-240,-210,-180,0,60,120,180,210,240,270,300,330,345,360,390,420,480,540,570,600,660,720};

    // table used to compute CRC codes of rewritten PNG chunks
    static int [] crcTable = new int[256];
    static {
	// Builds the standard reflected CRC-32 table used by PNG chunk checksums: for each byte value,
	// eight shift steps that XOR in the polynomial whenever the bit shifted out is 1; entry 0
	// stays 0.
	for (int n=0;n<256;n++) {
	    int c = n;
	    for (int k=0;k<8;k++)
		if ((c & 1) != 0) {
		    c = 0xedb88320 ^ (c >>> 1);
		} else {
		    c >>>= 1;
		}
	    crcTable[n] = c;
	}
    }
    // palette color of each entry of sectorAngles in the PNG maps
    static byte[][] paletteReplacements = {
	{(byte)102,(byte)204,(byte)51},
	{(byte)153,(byte)255,(byte)153},
	{(byte)51,(byte)255,(byte)0},
	{(byte)0,(byte)153,(byte)0},
	{(byte)102,(byte)255,(byte)102},
	{(byte)51,(byte)204,(byte)0},
	{(byte)153,(byte)255,(byte)102},
	{(byte)51,(byte)153,(byte)0},
	{(byte)51,(byte)255,(byte)51},
	{(byte)0,(byte)255,(byte)0},
	{(byte)51,(byte)102,(byte)0},
	{(byte)153,(byte)255,(byte)51},
	{(byte)0,(byte)255,(byte)51},
	{(byte)0,(byte)153,(byte)51},
	{(byte)51,(byte)102,(byte)51},
	{(byte)0,(byte)102,(byte)51},
	{(byte)153,(byte)255,(byte)0},
	{(byte)51,(byte)153,(byte)51},
	{(byte)0,(byte)204,(byte)0},
	{(byte)51,(byte)255,(byte)102},
	{(byte)0,(byte)255,(byte)102},
	{(byte)102,(byte)204,(byte)0},
	{(byte)153,(byte)204,(byte)51},
	{(byte)51,(byte)204,(byte)102},
	{(byte)102,(byte)255,(byte)51},
	{(byte)0,(byte)204,(byte)51},
	{(byte)153,(byte)204,(byte)0},
	{(byte)102,(byte)255,(byte)0},
    };

    // lookup tables of hand end points for the first quarter of the dial
    private static int shortHandTable[][] = {
	{0,-10},
	{1,-9},
	{2,-9},
	{3,-9},
	{4,-9},
	{5,-8},
	{5,-8},
	{6,-7},
	{7,-6},
	{8,-5},
	{8,-5},
	{9,-4},
	{9,-3},
	{9,-2},
	{9,-1}
    };
    /**
     * Same layout as the short-hand table for the minute hand: row i is the end point i sixtieths
     * into the first quarter, x to the right and negative y upward. Row 0 here is {0,-13}, three
     * units longer than the short hand's {0,-10}.
     */
    private static int longHandTable[][] = {
	{0,-13},
	{1,-12},
	{2,-12},
	{4,-12},
	{5,-11},
	{6,-11},
	{7,-10},
	{8,-9},
	{9,-8},
	{10,-7},
	{11,-6},
	{11,-5},
	{12,-4},
	{12,-2},
	{12,-1}
    };

    /**
     * Snapshot of the current city, refreshed by every showScreen call; the info, editor and
     * delete forms act on this snapshot.
     */
    private City currentZone = City.getCurrent();
    /**
     * Forms and lists are rebuilt every time they open; commandAction matches the source
     * displayable against these fields to choose a handler.
     */
    private Form mainForm;
    private TextBox searchBox;
    private List searchResults;
    private Form zoneForm;
    private Form deleteForm;
    private List actionList;
    private List confirmList;
    private Form aboutForm;
    private TextField nameField;
    private TextField codeField;
    private TextField regionField;
    private TextField offsetField;
    private DateField[] dateFields;
    /**
     * Either "edit" or "add"; read on save to choose whether the pending zone will replace or be
     * inserted.
     */
    private String formMode;
    private List addMenu;
    private List editMenu;
    private List mainMenu;
    private Form savedForm;

    /**
     * Loads the DST icon, sets the home screen commands and starts the refresh thread, whose run
     * first calls loadHomeZone to set the positions.
     */
    public WorldClockCanvas() {
	// load dst indicator
	try {
	    // A failed load is only printed, leaving dstIcon as it was.
	    dstIcon = Image.createImage("/icons/dst.png");
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	// The same pair of commands that showHome installs for screen 0.
	addCommand(cmdNext);
	addCommand(cmdExit);
	setCommandListener(this);
	refreshThread = new Thread(this);
	refreshThread.start();
    }

    /**
     * Displayables are tested first, so commands from any open form or list go to its handler.
     * Only commands raised by the canvas itself reach the command comparisons at the end.
     */
    public void commandAction(Command c, Displayable d) {
        	// events taking place from forms, menus or alerts
        	if (d == mainForm) {
        	    onInfoCommand(c);
        	} else if (d == mainMenu) {
        	    onMainMenuCommand(c);
        	} else if (d == searchBox) {
        	    onSearchBoxCommand(c);
        	} else if (d == searchResults) {
                	onSearchResultCommand(c);
        	} else if (d == zoneForm) {
                	onZoneFormCommand(c);
        	} else if (d == deleteForm) {
        	    onDeleteCommand(c);
        	} else if (d == actionList) {
        	    onActionCommand(c);
        	} else if (d == null) {
        	    onSearchAddCommand(c);
        	} else if (d == confirmList) {
        	    onConfirmCommand(c);
        	} else if (d == aboutForm) {
        	    onAboutCommand(c);
        	} else if (d == addMenu) {
        	    onAddMenuCommand(c);
        	} else if (d == editMenu) {
        	    onEditMenuCommand(c);
        	} else if (d == savedForm) {
        	    onSavedCommand(c);
        	} else if (c == cmdExit) {
        	    WorldClockMIDlet.midletInstance.showExitAlert();
        	} else if (c == cmdOpen) {
        	    showHome();
        	} else if (c == cmdBack) {
        	    handleSelect();        	    
        	} else if (c == cmdZones) {
        	    showZoneList();
        	} else if (c == cmdNext) {
        	    // Screen 3 carries no next command, and screen 2 opens the edit menu, so no other
        	    // screen reaches the default case.
        	    switch (screen) {
        	    case 0:	    
        		showScreen(1);
        		break;
        	    case 1:
        		showScreen(6);
        		break;
		    case 2:
			showScreen(10);
			break;
		    case 4:
			showScreen(9);
			break;
        	    default:
        		break;
        	    }
        	}
    }

    /**
     * Back on the canvas undoes the screen that is showing. Compare returns to the MIDlet's main
     * form when City.isHome(), otherwise to the home map on the city restored from localZone.
     * Adjust reopens the editor form it came from. The clocks and zone list screens restore the
     * selection saved by showSearch.
     */
    private void handleSelect() {
	    	// return to current canvas...
	    	switch (screen) {	    	
	    	case 1:// compare
		    if (City.isHome()) {
			WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.midletInstance.createMainForm());
		    } else {
			if (localZone != null) {
			    City.setCurrentCity(localZone);
			    loadHomeZone();
			}
			showHome();
		    }
		    break;
	    	case 2:// adjust
	    	    	// Dropping the chosen position makes the next showAdjust start again from the
	    	    	// pending zone.
	    	    	clearAnchor();
			if (isNewZone) {
			    showScreen(3);// edit..
			}
			else {
			    showScreen(4);// add...
			}
		        break;
	    	case 3:// clocks
			City.setCurrentCity(savedZone);
			selectedZone = savedZone;
			focusZone = savedFocus;
			// The view returns to the focus zone's map angle and the pointer to the selected zone,
			// matching the state before the clocks opened.
			currentX = zoneAngle(focusZone);
			currentY = focusZone.latitude;
			targetX = selectedZone.longitude;
			targetY = selectedZone.latitude;
			savedZone = null;
			savedFocus = null;
			showHome();
			break;
	    	case 4:// zone list
	    	    	City.setCurrentCity(savedZone);
			selectedZone = savedZone;
			focusZone = savedFocus;
			// Clearing savedZone lets showSearch record the restored selection again when the
			// clocks reappear.
			savedZone = null;
			savedFocus = null;
			showSearch();
			break;
	    	}
    }

    /**
     * Removes all five canvas commands, so each show method can add exactly its own pair.
     */
    private void clearCommands() {
	removeCommand(cmdOpen);
	removeCommand(cmdExit);
	removeCommand(cmdBack);
	removeCommand(cmdZones);
	removeCommand(cmdNext);
    }

    // switch the map resolution of the current screen
    public void toggleZoom() {
            zoomFlags[screen] = !zoomFlags[screen];
            switch (screen) {
	    case 0:
        	// keep the pointer on the selected zone
        	currentX=zoneAngle(selectedZone);
        	currentY=targetY;
        	focusZone=selectedZone;
        	lockedY = targetY;
                showHome();
                break;
            case 1:
		currentX=zoneAngle(selectedZone);
		currentY=targetY;
                focusZone=selectedZone;
                lockedY = targetY;		
                showCompare();
                break;
            case 2:
        	// jump to the adjusted position
        	currentX=baseX;
        	currentY=baseY;
        	targetX=baseX;
        	targetY=baseY;
		startX=baseX;
		startY=baseY;
                showAdjust();
                break;
	    case 4:
		currentX=zoneAngle(selectedZone);
		currentY=targetY;
                focusZone=selectedZone;
                lockedY = targetY;                
                showZoneList();
                break;                
                }
    }

    /**
     * Reapplies the commands and repaint of the map screens; on the clocks screen (3) nothing
     * happens.
     */
    public void showCurrentScreen() {
        	switch (screen) {
        	case 0: // home 
        	    showHome();
        	    break;
            case 1: // compare
                showCompare();
                break;
            case 2: // adjust
                showAdjust();
                break;
	    case 4: // zone list
		showZoneList();
		break;
	    }
    }

    /**
     * Applies a search result to the current screen. On home, compare and zone list, the city
     * becomes current and the view recenters on it. On the adjust screen, the current city is kept
     * and only the chosen position moves to the found city's coordinates.
     */
    public void selectZone(City city) {
	switch (screen) {
	case 0: // home
	    City.setCurrentCity(city);
	    loadHomeZone();
	    showHome();
	    break;
	case 1: // compare
	    City.setCurrentCity(city);
	    loadHomeZone();	    
	    showCompare();
	    break;
	case 2: // adjust
	    // update all values to current location
	    currentX=city.longitude;
	    currentY=city.latitude;    
	    targetX=city.longitude;
	    targetY=city.latitude;    
	    baseX=city.longitude;
	    baseY=city.latitude;    
	    startX = city.longitude;
	    startY = city.latitude;    		    
	    showAdjust();
	    break;
	case 4: // zone list
	    City.setCurrentCity(city);
	    loadHomeZone();
	    showZoneList();
	    break;
	}
    }

    public void showHome() {
	clearCommands();
	addCommand(cmdNext);
	addCommand(cmdExit);
	screen=0;
	requestRepaint();
    }

    // point selection and pointer at the current city
    public void loadHomeZone() {
	selectedZone=City.getCurrent();
	focusZone=selectedZone;
	currentX=zoneAngle(focusZone);
	currentY=focusZone.latitude;
	targetX=focusZone.longitude;	
	targetY=currentY;	
    }

    /**
     * Zoom resets only when arriving from another screen, so a call from toggleZoom keeps the flag
     * it just flipped.
     */
    public void showCompare() {
    	    if (screen!=1)
                // entering compare always starts zoomed out
                zoomFlags[1] = true;
    	    clearCommands();
    	    addCommand(cmdNext);
    	    addCommand(cmdBack);
    	    screen=1;
    	    requestRepaint();
    }
    
    /**
     * baseX of -1 means no position has been chosen yet; later calls from toggleZoom, selectZone
     * or showEditMenu keep the existing position. The first call needs pendingZone set. For an
     * added zone with offset 60, sectorSpan gives {509,618}, so the view starts at centerAngle
     * 563.
     */
    public void showAdjust() {
        if (baseX==-1) {
	    // first call: start from the pending zone
	    zoomFlags[2] = true;
	    screen=2;
	    lockedY = -1;
	    selectedZone=pendingZone;
	    focusZone=selectedZone;
	    currentX=isNewZone ? focusZone.longitude : centerAngle(focusZone.offset);
	    currentY=focusZone.latitude;
	    targetX=currentX;
	    targetY=currentY;
	    baseX=currentX;
	    baseY=currentY;
	    startX=baseX;
	    startY=baseY;
	}
	clearCommands();    
	addCommand(cmdNext);
	addCommand(cmdBack);
	requestRepaint();
    }

    public void setPendingZone(City z, boolean replace) {
	pendingZone=z;
	isNewZone = replace;
    }
    
    // save the adjusted position with the pending zone
    public void commitPending() {
	pendingZone.longitude=baseX;
	pendingZone.latitude=baseY;
	if (isNewZone) {
	    City.replaceCurrent(pendingZone);
	}
	else
	    City.insertCity(pendingZone);
	City.reposition(pendingZone);
	clearAnchor();
	showHome();
    }
        
    // forget the adjusted position
    public void clearAnchor() {
	baseX=-1;
	baseY=-1;
    }

    // open the zone list on the clock zone that is active
    public void showZoneList() {
	clearCommands();
	addCommand(cmdNext);
	addCommand(cmdBack);
	if (screen!=4) {
	    selectedZone = homeActive ? homeZone : otherZone;
	    focusZone = homeActive ? homeZone : otherZone;
	    currentX=zoneAngle(focusZone);
	    currentY=focusZone.latitude;
	    targetX=selectedZone.longitude;
	    targetY=selectedZone.latitude;
	    zoomFlags[4] = true;
	}
	screen=4;
	requestRepaint();
    }
    
    /**
     * Stores the zone under the pointer into the highlighted clock; choosing the bottom clock
     * marks it as user-chosen so showSearch keeps it.
     */
    public void pickZone() {
	if (homeActive)
	    homeZone = selectedZone;
	else {
	    otherZone = selectedZone;
	    otherChosen = true;
	}
	showSearch();
    }
 
    // shows the clocks of the home zone and the other zone
    public void showSearch() {
	if (homeZone == null)
	    homeZone = City.getSelected();
	if (!otherChosen) {
	    if (savedZone != null)
		otherZone=savedZone;
	    else
		otherZone=City.getCurrent();
	}
	// remember the selection to restore on back
	if (savedZone == null) {
	    savedZone=selectedZone;
	    savedFocus=focusZone;
	}
	selectedZone = homeZone;
	focusZone = homeZone;
	currentX=zoneAngle(focusZone);
	currentY=focusZone.latitude;
	targetX=currentX;
	targetY=currentY;
	clearCommands();
	addCommand(cmdZones);
	addCommand(cmdBack);
	screen=3;
	requestRepaint();
    }
    
    /**
     * Index of homeZone in the city list, or -1 when no home clock is set; setCurrentZone takes
     * the same value back.
     */
    public static int currentZoneIndex(){
	int currentIndex=-1;
	if (homeZone!=null) {
	    currentIndex=City.indexOfCity(homeZone);
	}
	return currentIndex;
    }
    
    public static void setCurrentZone(int i){
	if (i!=-1)
	    homeZone=City.getCity(i);
	else
	    homeZone=null;
    }
    
    
    
    /*
     * Actions of canvas of main screen
     */

    public void run() {

	// for correcting animation timing with system
        long oldTime=0;
        int oldMin=0,newMin;
	    
	// Positions must be set before the first pass reads them.
	loadHomeZone();
	
        // infinite animation loop
	while (true) {
	    // Copies precomputed positions of the next row; rows 0 to 3 are used for framesLeft 4 down
	    // to 1.
	    if (framesLeft>0) {
                // next animation frame
    	        currentX=animSegments[4-framesLeft][0];
    	        currentY=animSegments[4-framesLeft][1];
    	        targetX=animSegments[4-framesLeft][2];
    	        targetY=animSegments[4-framesLeft][3];
    	        oldTime = System.currentTimeMillis();
    	        oldMin = currentMinute();
    	        requestRepaint();
	    } else {
        	// Pointer-only move: the target jumps to the selected zone while the view stays, and
        	// paint clears the flag after drawing.
        	if (snapToSelected) {
        	    // move pointer to selected zone
        	    targetX=selectedZone.longitude;
        	    targetY=selectedZone.latitude;
        	    oldTime = System.currentTimeMillis();
        	    oldMin = currentMinute();
        	    requestRepaint();    		    
                } else if (snapToPending) {
                    	// View at the shown adjust position and pointer at the chosen one, without
                    	// animation.
                    	currentX=startX;
                    	currentY=startY;
                    	targetX=baseX;
                    	targetY=baseY;
                    	oldTime = System.currentTimeMillis();
                    	oldMin = currentMinute();
                    	requestRepaint();
		} else {
                    // repaint when the minute changed
                    newMin = currentMinute();
                    if (newMin != oldMin) {
                	oldTime=System.currentTimeMillis();
                	oldMin = newMin;
                	requestRepaint();
                    }
        	}
	    }
	    
	    // wait until the pending repaint is done
	    while (repainting) {
	        try {
	    		Thread.sleep(50);
	        } catch (Exception e) {
	        	// nothing
	        }
	    }
	    long newTime = System.currentTimeMillis();
	    // With 40 ms spent since oldTime, the pass sleeps 210 ms; a pass longer than the interval
	    // sleeps 0.
	    long sleepTime = frameIntervalMs - (newTime - oldTime);
	    sleepTime = sleepTime > 0 ? sleepTime : 0;

	    try {
	        Thread.sleep(sleepTime);
            } catch (Exception e) {
                // nothing
            }
	    // The next pass measures its time from here.
	    oldTime = System.currentTimeMillis();
	}
    }
    
    /**
     * Minute of the hour in the default time zone.
     */
    public int currentMinute() {
	Calendar now = Calendar.getInstance();
	return now.get(Calendar.MINUTE);
    }

    // flag cleared again at the end of paint
    public void requestRepaint() {
	// Setting the flag before repaint makes run wait even if paint has not started yet.
	repainting = true;
	this.repaint();
    }

    public void paint(Graphics g) {
	int h=this.getHeight();
	int w=this.getWidth();
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	repainting = true;
    	
    	g.setColor(0xFFFFFF); 
    	g.fillRect(0,0,w,h);
    	g.setColor(0); 

    	// Screen 3 draws the two clocks; every other screen draws the map face for selectedZone.
    	if (screen==3)
    	    drawHome(g);
    	else {
	    String label = selectedZone.name;
	    // The compare screen shows dashes instead of a time.
	    String time = (screen==1) ? "----" : City.formatTime(selectedZone.getLocalTime());
	    int offset = selectedZone.offset;
	    boolean inDst = selectedZone.inDst;
    	    drawZoneFace(g,
                  currentX, currentY, // position of map now
                  targetX, targetY, // position of pointer
                  framesLeft>1||(screen==2) ? null : label, // label only when the animation ends, never on the adjust screen
                  time,
                  (framesLeft>2)&&(screen!=2) ? baseOffset : offset, // previous zone offset for first part of animation
                  inDst
    	    );
    	}

	// Counts down on every paint, including minute repaints. The snap flags are cleared only after
	// the frame they asked for has been drawn.
	framesLeft--;
	repainting = false;
	snapToSelected = false;
	snapToPending = false;
    }

    /**
     * Keys are ignored while an animation or snap is still waiting to be drawn. On the map
     * screens, star toggles zoom and any digit opens the search box before the per-screen
     * handling.
     */
    protected void keyPressed(int keyCode)
    {
	// ignore keys while moving
	if (framesLeft>0) return;
	if (snapToSelected) return;
	if (snapToPending) return;

	if (screen!=3) {
    	    switch (keyCode)
    	    {
    	    case KEY_STAR:
    	    	// zoom on user demand
    	    	toggleZoom();
        	return;
    	    case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
    	    	// typing a digit opens the search box
    	    	showScreen(2);
    	    	return;
    	    }
	}
	switch (screen) {
    	case 0: // home
    	case 1: // compare
        	handleZoneKey(keyCode);
    		break;
    	case 2: // adjust
    	 	handleDragKey(keyCode);
    	 	break;
    	case 3: // clocks
        	toggleActiveZone(keyCode);
    		break;
	case 4: // zone list
	    	handleZoneKey(keyCode);
		break;
    	}
    }

    /**
     * Up and down swap the highlighted clock and move selection and pointer to its zone; any other
     * key only repaints.
     */
    protected void toggleActiveZone(int keyCode) {
    	switch (getGameAction(keyCode)) {
    	case UP: case DOWN:
    		homeActive = !homeActive;
    		selectedZone = homeActive ? homeZone : otherZone;
    		focusZone = homeActive ? homeZone : otherZone;
    		currentX=zoneAngle(focusZone);
    		currentY=focusZone.latitude;
    		targetX=selectedZone.longitude;
    		targetY=selectedZone.latitude;
    	    	break;
    	}
	requestRepaint();
    }

    /**
     * Moves the chosen position one step and decides whether the map must scroll. Vertical steps
     * clamp to 0..575, horizontal steps wrap at 1152. The map scrolls with four frames once the
     * position is too far from the shown view center (startX/startY); otherwise only the pointer
     * moves.
     */
    protected void handleDragKey(int keyCode) {
    	// move the chosen position, scroll the map when it leaves the view
        int stepX = stepSize;
        int stepY = stepSize;
        int bufferX=baseX,bufferY=baseY;
        int oldStartX=startX,oldStartY=startY;
        int oldX=baseX,oldY=baseY;
	// direction of the horizontal movement
    	boolean sameDir=true;
	// Zoomed out, a step of 16 becomes 48 hi-res units, which is 16 low-res pixels.
	if (zoomFlags[screen])
	    stepX *= 3;
	if (zoomFlags[screen])
	    stepY *= 3;
	switch (getGameAction(keyCode)) {
        case UP:
	    bufferY = baseY-stepY<0 ? 0 : baseY-stepY;
	    break;
        case DOWN:
	    bufferY = baseY+stepY>575 ? 575 : baseY+stepY;
	    break;
        case LEFT:
	    // Wraps across the map edge: from 20 with step 48, the position becomes 20-48+1152 = 1124.
	    bufferX = baseX-stepX<0 ? baseX-stepX+1152 : baseX-stepX;
	    sameDir=false;
	    break;
        case RIGHT:
	    bufferX = baseX+stepX<1152 ? baseX+stepX : baseX+stepX-1152;
	    break;
        }
    	// distance from the shown map position, the short way round
    	int deltaX=Math.abs(startX-bufferX);
    	// Shorter way round: startX 1100 and new x 20 differ by 1080 > 576, so the distance
    	// becomes (1152-1100)+20 = 72.
    	deltaX = deltaX>576 ? ((1152-Math.max(bufferX,startX))+Math.min(bufferX,startX)) : deltaX;
        int deltaY=Math.abs(bufferY-startY);
        // No vertical scroll when the view already rests at the top edge and the new position is
        // still in the top band; the next line does the same for the bottom edge.
        deltaY = zoomFlags[screen] ? startY/3<=48&&bufferY<48 ? 0 : deltaY : startY<=48&&bufferY<48 ? 0 : deltaY;
        deltaY = zoomFlags[screen] ? 192-startY/3<=48&&bufferY>573 ? 0 : deltaY : 576-startY<=48&&bufferY>573 ? 0 : deltaY;
        
        // Horizontal scroll once the distance exceeds 190 zoomed out (63 after dividing by three)
        // or 62 otherwise, near half the 128-pixel view width. Zoomed out, from startX 500, four
        // right presses reach 692, distance 192, and scroll.
        if (deltaX>(zoomFlags[screen] ? 190 : 62)) {
    	    // scroll the map horizontally
    	    startX=bufferX;
    	    computeTransition(oldStartX,oldStartY,startX,startY,oldX,oldY,bufferX,bufferY,sameDir);
    	    framesLeft=4;
        } else if (deltaY>(zoomFlags[screen] ? 142 : 46)) {
    	    // scroll the map vertically, keeping it inside its edges
    	    startY=bufferY;
    	    if (bufferY<(zoomFlags[screen] ? (48*3) : 48))
    		startY=zoomFlags[screen] ? (48*3) : 48;
    	    if (bufferY>576-(zoomFlags[screen] ? (48*3) : 48))
    		startY=576-(zoomFlags[screen] ? (48*3) : 48);
    	    computeTransition(oldStartX,oldStartY,startX,startY,oldX,oldY,bufferX,bufferY,sameDir);		    
    	    framesLeft=4;
	} else {
    	    // only move the pointer
    	    snapToPending = true;
	}
        // The new position is committed only after computeTransition has used the old one.
        baseX=bufferX;
        baseY=bufferY;
    }

    protected void handleZoneKey(int keyCode) {

	// Recorded before the selection changes, so paint can show the old offset's highlight in the
	// first frames.
	baseOffset = selectedZone.offset;
	if (keyCode==KEY_POUND) {
	    if (screen==0)
		showSearch();
	    return;
	}
	
	// Any zone key on home resets the clocks, so the next showSearch starts again from the
	// selected city.
	if (screen==0) {
	    // this will reset homeZone/otherZone used by the clocks screen
	    homeZone=null;
	    otherChosen=false;
	}
	
	switch (getGameAction(keyCode)) {
	case UP:
	    // Neighbour by latitude; at the end of the list nothing happens.
	    City tryZone = City.findPreviousByLatitude(selectedZone,true);
	    if (tryZone==null)
    		return;
	    // overlapping zones move only the pointer
	    if (zonesOverlap(tryZone)) {
	    	snapToSelected=true;
	    } else {
    		// Turns right when the target lies at a greater longitude than the focus zone.
    		animateTo(tryZone,focusZone.longitude<tryZone.longitude);
        	// initialize displayed frames
        	framesLeft=4;
        	focusZone=tryZone;
    	    }
    	    selectedZone=tryZone;
            break;
        case DOWN:
	    tryZone = City.findNextByLatitude(selectedZone,true);
	    if (tryZone==null)
    		return;
	    // overlapping zones move only the pointer
	    if (zonesOverlap(tryZone)) {
	    	snapToSelected=true;
	    } else {
    		animateTo(tryZone,focusZone.longitude<tryZone.longitude);
        	// initialize displayed frames
        	framesLeft=4;
        	focusZone=tryZone;
    	    }
    	    selectedZone=tryZone;
            break;
        case LEFT: {
	    City nextZone = City.findPrevious(selectedZone,true);
    	    // pick the turning direction across the map middle and date line
    	    if (zoneAngle(focusZone)<576&&zoneAngle(nextZone)>576) {
    		animateTo(nextZone,false);
    	    } else if (focusZone.offset<0&&nextZone.offset>0) {
    		animateTo(nextZone,false);
    	    } else
        	animateTo(nextZone,zoneAngle(focusZone)<zoneAngle(nextZone));
    	    selectedZone=nextZone;
    	    focusZone=selectedZone;
    	    // initialize displayed frames
    	    framesLeft=4;
    	    break;
        }
        case RIGHT: {
	    City nextZone = City.findNext(selectedZone,true);
    	    // pick the turning direction across the map middle and date line
    	    if (zoneAngle(focusZone)>576&&zoneAngle(nextZone)<576) {
    		animateTo(nextZone,true);
    	    } else if (focusZone.offset>0&&nextZone.offset<0) {
    		animateTo(nextZone,true);
    	    } else 
        	animateTo(nextZone,zoneAngle(focusZone)<zoneAngle(nextZone));
    	    selectedZone=nextZone;
    	    focusZone=selectedZone;
    	    // initialize displayed frames
    	    framesLeft=4;
    	    break;
        }
        }
    }

    // is the zone close enough to the focused zone to stay on the same map view
    boolean zonesOverlap(City z) {
	// Horizontal distance the short way round the map, e.g. 1100 and 30 give min(1070,
	// 30+1152-1100) = 82. Vertical distance is measured from lockedY when held. Both are divided
	// by three when zoomed out, and the zone overlaps when they are under 62 and 46, half the view
	// size.
	int deltaX = Math.min(Math.abs(focusZone.longitude-z.longitude),Math.min(focusZone.longitude,z.longitude)+1152-Math.max(focusZone.longitude,z.longitude));
	int deltaY = Math.abs(((lockedY!=-1)?lockedY:focusZone.latitude)-z.latitude);
	deltaX = zoomFlags[screen] ? deltaX/3 : deltaX;
	deltaY = zoomFlags[screen] ? deltaY/3 : deltaY;
	if ((deltaX<62)&&(deltaY<46))
	    return true;
	return false;
    }
        
    void animateTo(City buffer, boolean sign) {
    	// Map motion goes from the focus zone's angle to the target's; pointer motion goes from
    	// the selected zone's coordinates to the target's. Moving to an overlapping zone holds the
    	// view latitude at lockedY, so a chain of nearby moves keeps the same view row; otherwise
    	// the hold ends and the view follows the target's latitude.
    	int oldY=lockedY==-1?focusZone.latitude:lockedY;
    	int newY=buffer.latitude;
    	if (zonesOverlap(buffer)) {
    	    lockedY=lockedY==-1?focusZone.latitude:lockedY;
    	    newY=lockedY;    		
    	} else {
    	    lockedY=-1;
	}
	computeTransition(
		zoneAngle(focusZone),oldY,zoneAngle(buffer),newY,
		selectedZone.longitude,selectedZone.latitude,buffer.longitude,buffer.latitude,
		sign
	);
    }
    
    // fills animSegments with map positions and pointer positions of the four frames
    void computeTransition(int oldDestX,int oldDestY,int newDestX,int newDestY,int oldDestZoneX, int oldDestZoneY, int newDestZoneX, int newDestZoneY, boolean sign) {
	// Row i holds {mapX, mapY, pointerX, pointerY}. Rows 0 to 2 step by a quarter of the distance,
	// truncated, starting with row 0 at the old position. Row 3 is the exact target.
	int numFrames=4;
	int numSegments=numFrames;
	animSegments = new int [numSegments][4];
	// map steps, turning the way given by sign (steps are scaled by ten)
	int deltaX;
	// sign true turns right: a target left of the start wraps, so 1100 to 52 gives
	// (1152+52-1100)/4*10 = 260 and rows 1100, 1126, 1152. The last of these folds back to 0
	// below, before the final row 52.
	if (sign)
	    deltaX = newDestX>=oldDestX ? (newDestX-oldDestX)/4*10 : (1152+newDestX-oldDestX)/4*10;
	else
	    deltaX = newDestX<=oldDestX ? (newDestX-oldDestX)/4*10 : (newDestX-1152-oldDestX)/4*10;
	int deltaY = (newDestY-oldDestY)/4*10;
	for (int i = 0; i < numSegments-1; i++) {
    	    animSegments[i][0] = oldDestX+deltaX*i/10;
    	    if (sign)
    		animSegments[i][0]=animSegments[i][0]>=1152 ? animSegments[i][0]-1152 : animSegments[i][0];    	    
    	    else
    		animSegments[i][0]=animSegments[i][0]<0 ? animSegments[i][0]+1152 : animSegments[i][0];
	    animSegments[i][1]=oldDestY+deltaY*i/10;
	}
	// pointer steps, the shorter way round
	int directX = (newDestZoneX-oldDestZoneX)/4*10;
	int wrappedX = sign ? (1152+newDestZoneX-oldDestZoneX)/4*10 : (newDestZoneX-1152-oldDestZoneX)/4*10;
	deltaX = Math.abs(directX)<Math.abs(wrappedX) ? directX : wrappedX;
	deltaY = (newDestZoneY-oldDestZoneY)/4*10;
	
	for (int i=0;i<numSegments-1;i++) {
    	    animSegments[i][2]=oldDestZoneX+deltaX*i/10;
    	    animSegments[i][2]=sign ? animSegments[i][2]>=1152 ? animSegments[i][2]-1152 : animSegments[i][2] : animSegments[i][2]<0 ? animSegments[i][2]+1152 : animSegments[i][2];
	    animSegments[i][3]=oldDestZoneY+deltaY*i/10;
	}

	// last frame is the exact final state
	animSegments[numSegments-1][0]=newDestX;
	animSegments[numSegments-1][1]=newDestY;		
	animSegments[numSegments-1][2]=newDestZoneX;
	animSegments[numSegments-1][3]=newDestZoneY;    		
    }

    /**
     * map position for showing a zone: the center of its offset's span,
     * kept within 192 of the zone, or the zone's longitude outside the span
     */
    private int zoneAngle(City z) {
        // Worked example: offset 60 gives span {509,618} and center 563. A longitude of 600 lies
        // inside and is within 192 of the center, so the view shows 563; a longitude of 400 lies
        // outside the span and is used as is.
        int[] range=sectorSpan(z.offset,false);
        int center=(range[0]+range[1])/2;
        return z.longitude >= range[0] && z.longitude <= range[1]
        	? (z.longitude - center > 192) ? range[1] - 192 : (z.longitude - center < -192) ? range[0] + 192 : center
        	: z.longitude;
    }
    
    // midpoint of map range corresponding to time zone
    private int centerAngle(int offset) {
        // An offset missing from sectorAngles uses the next greater one: 90 takes 120's span
        // {573,678}, centered at 625.
        int[] range=sectorSpan(offset,false);
        return (range[0]+range[1])/2;
    }

    /**
     * Exact offset match first, then the first greater offset, then index 0. -660 takes -600's
     * span; any offset above 720 also falls back to the first span.
     */
    public static int[] sectorSpan(int offset, boolean low) {
        // look for exact match
        int timeSector=-1;
        for (int i = 0; i < sectorAngles.length;i++) {
    	    if (sectorAngles[i]==offset) {
    		timeSector=i;
    		break;
    	    }
        }
        // otherwise find first greater value
        if (timeSector==-1) {
            for (int i = 0; i < sectorAngles.length;i++) {
        	if (sectorAngles[i]>offset) {
        	    timeSector=i;
        	    break;
        	}
            }
        }
        // nothing found, use the first span
        if (timeSector==-1)
    	    timeSector=0;
        return low ? sectorSpansAlt[timeSector] : sectorSpans[timeSector];
    }

    /**
     * zone map with pointer and labels
     * 
     * @param g
     * @param mapX -- map offset (i.e. longitude) of view center
     * @param mapY -- map offset (i.e. latitude) of view center
     * @param destMapX -- map offset (i.e. longitude) of pointer
     * @param destMapY -- map offset (i.e. latitude) of pointer
     * @param label -- zone label
     * @param num -- time displayed
     * @param offset -- time zone offset whose color is highlighted
     * @param dst -- show the DST indicator
     */
    public void drawZoneFace(Graphics g, int mapX, int mapY, int destMapX, int destMapY, String label, String num, int offset, boolean dst) {

        // make sure tiles aligned properly
        computeTileIndex(mapX, mapY);
	// Mode 1 puts the seam between two columns at tileOffset, with the left tile right-aligned and
	// the right tile left-aligned. Mode 2 does the same for rows, and mode 3 meets four tiles at
	// one corner.
	switch (tileMode) {
    	case 0:
            g.drawImage(loadTile(tileIndex[0], tileIndex[1],offset),  tileOffset[0], tileOffset[1], Graphics.LEFT | Graphics.TOP);    	    
            break;
    	case 1:
            g.drawImage(loadTile(tileIndex[0], tileIndex[1],offset),   tileOffset[0], tileOffset[1], Graphics.RIGHT | Graphics.TOP);
            g.drawImage(loadTile(tileIndex[0]+1, tileIndex[1],offset),  tileOffset[0], tileOffset[1], Graphics.LEFT | Graphics.TOP);
            break;
    	case 2:
            g.drawImage(loadTile(tileIndex[0], tileIndex[1],offset),  tileOffset[0], tileOffset[1], Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(loadTile(tileIndex[0], tileIndex[1]+1,offset),  tileOffset[0], tileOffset[1], Graphics.LEFT | Graphics.TOP);    	    
            break;
    	case 3:
            g.drawImage(loadTile(tileIndex[0], tileIndex[1],offset),  tileOffset[0], tileOffset[1], Graphics.RIGHT | Graphics.BOTTOM);
            g.drawImage(loadTile(tileIndex[0]+1, tileIndex[1],offset),   tileOffset[0], tileOffset[1], Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(loadTile(tileIndex[0], tileIndex[1]+1,offset),  tileOffset[0], tileOffset[1], Graphics.RIGHT | Graphics.TOP);
            g.drawImage(loadTile(tileIndex[0]+1, tileIndex[1]+1,offset),  tileOffset[0], tileOffset[1], Graphics.LEFT | Graphics.TOP);
            break;
	}
        
	/* draw locator */
	drawPointer(g, mapX, mapY, destMapX, destMapY);

	if (label != null)
    	    drawLabels(g,mapY,destMapY,label,num,dst);
    }
    
    /**
     * Returns the tile at column x, row y, with its palette recolored for offset. Column -1
     * becomes the last column and one past the end becomes 0, so the low-res map has two columns
     * and the hi-res map six, each 192 wide. Hi-res row 1, column 3 is "/hi_res/map13.png".
     */
    Image loadTile(int x,int y,int offset) {
	Image m = null;
	byte[] b = null;
	String path = zoomFlags[screen] ? "/low_res/" : "/hi_res/";

	// address special tiles
	x=x==-1 ? zoomFlags[screen] ? 1 : 5 : x;
	x=zoomFlags[screen]&&x==2 ? 0 : x;
	x=!zoomFlags[screen]&&x==6 ? 0 : x;
	
        path += "map" + y + x + ".png";
        
	if (tileNames.contains(path))
	    b = (byte[])tileData.elementAt(tileNames.indexOf(path));
	else {
	    try {
	        b = readResource(path);
            } catch (IOException e) {
        	e.printStackTrace();
            }
    	    // Once four entries exist, the oldest is dropped before the new bytes are stored.
    	    if (tileNames.size() >= maxCachedTiles) {
    		tileData.removeElementAt(0);
    		tileNames.removeElementAt(0);
    	    }
    	    tileNames.addElement(path);
    	    tileData.addElement(b);
	}
	
	// recolor a copy, the cached bytes stay unchanged
        byte[] c = new byte[b.length];
        System.arraycopy(b,0,c,0,b.length);
        
        recolorPng(c,offset);
        m = Image.createImage(c,0,c.length);
        
	return m;
}
    
    /**
     * Reads a whole resource into an exact-size array. The buffer doubles before every read, so it
     * always has free space: a 300-byte file read in full chunks fills 128, then 256, then 300 of
     * 512. A 1024-byte buffer then gets -1 and the loop stops. The stream is closed even when a
     * read throws.
     */
    public byte[] readResource(String path) throws IOException {
	byte[] b = null;
	byte[] c = null;
	int total = 0;
	int read = 0;
	InputStream s = getClass().getResourceAsStream(path);
	try {
        // read the whole resource, doubling the buffer on each pass
        do {
	    if (b==null)
		b = new byte[128];
	    else {
	        c = new byte[b.length*2];
	        System.arraycopy(b,0,c,0,b.length);
	        b = c;
	    }
            read = s.read(b, total, b.length - total);
            if (read > 0)
        	total += read;
        } while (read > 0);
	} finally {
	    if (s != null)
		s.close();
	}
        c = new byte[total];
        System.arraycopy(b,0,c,0,total);
        return c;
    }
    
    int crc32(byte[] b,int offset,int length) {
	// Starts from all ones and returns the complement, as PNG CRC-32 requires; masking with 0xff
	// makes sign-extended bytes index the table correctly.
	int crc=-1;
        for (int i=offset;i<offset+length;i++)
	    crc=crcTable[(crc^b[i])& 0xff]^crc>>>8;
        return ~crc;
    }
    
    /**
     * Palette color of an exact offset only; offsets missing from sectorAngles, such as 90, get
     * null, so no entry is highlighted.
     */
    byte[] paletteFor(int offset) {
	int index=-1;
	for (int i=0;i<sectorAngles.length;i++) {
	    if (sectorAngles[i]==offset) {
		index=i;
		break;
	    }
	}
	if (index==-1)
	    return null;
	else
	    return paletteReplacements[index];
    }
    
    // recolor the PLTE chunk of a PNG copy
    void recolorPng(byte[] b,int offset) {
	// PNG chunks start after the 8-byte signature. Each chunk is a 4-byte big-endian length g, a
	// 4-byte type, g data bytes and a 4-byte CRC, so the next chunk starts at i+g+12.
	int g=0,t=0;
	byte[] p=null;
	p=paletteFor(offset);
	for (int i=8;i+12<b.length;) {
    	    g=b[i]<<24|b[i+1]<<16|b[i+2]<<8|b[i+3];
    	    if (b[i+4]=='P'&&b[i+5]=='L'&&b[i+6]=='T'&&b[i+7]=='E') {        		
    	    	// Walks the PLTE entries, three bytes each, looking at no more than 29 of them.
    	    	for (int j=0;j<g/3&&j<29;j++) {
    	    	    // don't replace default background color
	    	    if (!(b[i+j*3+8]==(byte)0xAA&&b[i+j*3+9]==(byte)0xBF&&b[i+j*3+10]==(byte)0xFF)) {
	    	    	// highlight the zone's own color, all others get the plain map color
	    	    	if (!(p!=null&&b[i+j*3+8]==p[0]&&b[i+j*3+9]==p[1]&&b[i+j*3+10]==p[2])) {
    	    	            // The background entry AA BF FF keeps its color, the entry equal to
    	    	            // the zone's palette color becomes FF EF 00, and every other entry
    	    	            // becomes 4F BF 20.
    	    	            b[i+j*3+8]=(byte)0x4F;
    	    	            b[i+j*3+9]=(byte)0xBF;
    	    	            b[i+j*3+10]=(byte)0x20;        	
    	    	    	} else {
    	    	            b[i+j*3+8]=(byte)0xFF;
    	    	            b[i+j*3+9]=(byte)0xEF;
    	    	            b[i+j*3+10]=(byte)0x00;
    	    	    	}
    	    	    }
        	}
        	// recompute crc of the PLTE chunk
        	t = crc32(b,i+4,g+4);
        	b[i+8+g]=(byte)(t>>24);
        	b[i+8+g+1]=(byte)(t>>16);
        	b[i+8+g+2]=(byte)(t>>8);
        	b[i+8+g+3]=(byte)t;
        	break;
            }
            i+=g+12;
        }
    }
    
    /**
     * Picks the tile layout for a view centered on (x,y). Only one column is needed when the
     * 64-pixel half width fits inside the tile on both sides, and likewise for rows with the
     * 48-pixel half height. Hi-res (200,300) gives column offset 8, so tile 0 ends at screen x 56
     * and tile 1 starts there. Row offset 108 fits, so it is mode 1 with tile row 1 drawn from y
     * -60.
     */
    void computeTileIndex(int x,int y) {
	// tiles are 192 wide, the view is 128x96 centered on (x,y)
	x = zoomFlags[screen] ? x/3 : x;
	y = zoomFlags[screen] ? y/3 : y;
	// Column and row of the tile holding the view center, and the center's position inside that
	// tile.
	int tx=x/192, ty=y/192;
	int ox=x%192,oy=y%192;
	if ((ox>64)&&(192-ox)>64) {
	    tileIndex[0]=tx;
	    tileOffset[0]=64-ox;
	    if ((oy>48)&&(192-oy)>48) {
        	tileMode=0;
        	tileIndex[1]=ty;
        	tileOffset[1]=48-oy;
	    } else {
        	tileMode=2;
        	if (oy<=48) {
            	    tileIndex[1]=ty-1;
            	    tileOffset[1]=48-oy;        	    
		} else {
            	    tileIndex[1]=ty;
            	    tileOffset[1]=48-oy+192;
            	}
	    }
	} else {
	    if (ox<=64) {
		tileIndex[0]=tx-1;
		tileOffset[0]=64-ox;
	    } else {
		tileIndex[0]=tx;
		tileOffset[0]=64-ox+192;
	    }
	    if ((oy>48)&&(192-oy)>48) {
        	tileMode=1;
        	tileIndex[1]=ty;
        	tileOffset[1]=48-oy;
	    } else {
        	tileMode=3;
	        if (oy<=48) {
        	    tileIndex[1]=ty-1;
        	    tileOffset[1]=48-oy;        	    
		} else {
            	    tileIndex[1]=ty;
            	    tileOffset[1]=48-oy+192;
            	}
	    }
	}
	// keep the view inside the top and bottom map edges
	if (y<=48) {
	    tileIndex[1]=0;
	    tileOffset[1]=0;
	    switch (tileMode) {
	    case 2:
		tileMode=0;
		break;
	    case 3:
		tileMode=1;
		break;
	    }
	}
	// Near the bottom the last row (0 low-res, 2 hi-res) is drawn from y -96, so its lower edge
	// meets the bottom of the 96-pixel view.
	if ((zoomFlags[screen] ? 192 : 576)-y<=48) {
	    tileIndex[1]=zoomFlags[screen] ? 0 : 2;
	    tileOffset[1]=-96;
	    switch (tileMode) {
	    case 2:
		tileMode=0;
		break;
	    case 3:
		tileMode=1;
		break;
	    }
	}
    }
    

    /**
     * Draws the zone name, and on the home screen also the time and DST icon, centered at x 64.
     * The text goes just below the view center, or above it when the pointer is below the center
     * or near the bottom map edge.
     */
    void drawLabels(Graphics g, int y, int destY, String label, String time, boolean dst) {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	int deltaY = (zoomFlags[screen] ? (y-destY)/3 : y-destY);
	destY = zoomFlags[screen] ? (destY)/3 : destY;
	int maxLat = (zoomFlags[screen] ? 192 : 576);
	int lineHgt = font.getHeight();
	g.setColor(0,0,0);
	// draw label and time for home screen, label for rest.
	g.setFont(font);
	if (screen==0) {
	    // The DST icon sits 2 pixels right of the centered time text.
	    int iconX = 64+font.stringWidth(time)/2+2;
	    int labelY, timeY;
	    // labels go above the pointer near the bottom edge
	    if ((destY>maxLat-48)||(deltaY<0)) {
		labelY=-5-lineHgt*2;
		timeY=-5-lineHgt;
	    }
	    else {
		labelY=5;
		timeY=5+lineHgt;
	    }
	    g.drawString(label, (64), (48+labelY), Graphics.HCENTER | Graphics.TOP);    		
	    if (dst)
		g.drawImage(dstIcon, iconX, (48+timeY), Graphics.LEFT | Graphics.TOP);
	    g.drawString(time, (64), (48+timeY), Graphics.HCENTER | Graphics.TOP);    		
	} else {
	    // if labels above
	    int lbly = 5;
	    if ((destY>maxLat-48)||(deltaY<0)) {
		lbly = -5-lineHgt;
	    }
	    g.drawString(label, (64), (48+lbly), Graphics.HCENTER | Graphics.TOP);    		
	}	
    }

    /**
     * Places the 5x5 red marker at the pointer's offset from the view center (64,48). It corrects
     * for wrapping, for the view pinned at the top or bottom edge, and clamps to the view.
     */
    void drawPointer(Graphics g, int mapX, int mapY, int destMapX, int destMapY) {
	// pointer position relative to the view center
    	int deltaX=(zoomFlags[screen] ? (destMapX-mapX)/3 : destMapX-mapX);
    	int deltaY=(zoomFlags[screen] ? (destMapY-mapY)/3 : destMapY-mapY);
    	// take the short way around the map
    	if (Math.abs(deltaX)>64) {
    	    if (deltaX>0)
        	deltaX-=zoomFlags[screen] ? 384 : 1152;
    	    else
        	deltaX+=zoomFlags[screen] ? 384 : 1152;
    	}
    	// the view stops at the top and bottom map edges
    	int scaledY=zoomFlags[screen] ? mapY/3 : mapY;
    	// When the view is pinned at an edge, the real view center is farther from the pointer
    	// than mapY suggests, so the marker shifts by the difference.
    	if (scaledY<48)
    	    deltaY-=48-scaledY;
    	int spaceBelow=(zoomFlags[screen] ? 192 : 576)-scaledY;
    	if (spaceBelow<48)
    	    deltaY+=48-spaceBelow;
    	g.setColor(0xFF,0,0);
    	// The clamp to -46..45 keeps the 5-pixel marker inside the 96-pixel view: its top at
    	// 48-46-2 = 0 and its bottom at 48+45+2 = 95.
    	deltaY = deltaY > 45 ? 45 : deltaY;
	deltaY = deltaY < -46 ? -46 : deltaY;
    	g.fillRect(64+deltaX-2, 48+deltaY-2, 5, 5);
       	}

    // end point of a hand, i in sixtieths of the dial
    private int[] handPoint(int i,boolean sign) {
    	// the tables cover one quarter, the others are rotations of it
    	int rad = i%15;
	// Quarter of the dial 0 to 3; i from 0 to 59 is assumed. Each further quarter rotates the
	// table point a quarter turn clockwise on screen, (x,y) becoming (-y,x). For the short hand at
	// i = 20, row 5 {5,-8} becomes (8,5), right and slightly down.
	int sect = i/15;
	int[] data = new int[]{shortHandTable[rad][0],shortHandTable[rad][1]};
	// sign true selects the short hour hand, false the long minute hand.
	if (!sign) {
	    data[0] = longHandTable[rad][0];
	    data[1] = longHandTable[rad][1];
	}
	int[] point = new int[2];
	switch (sect) {
    	case 0: 
    	    point[0] = data[0];
    	    point[1] = data[1];
    	    break;
    	case 1: 
    	    point[0] = -1*data[1];
    	    point[1] = data[0];
    	    break;
    	case 2: 
    	    point[0] = -1*data[0];
    	    point[1] = -1*data[1];
    	    break;
    	case 3: 
    	    point[0] = data[1];
    	    point[1] = -1*data[0];
    	    break;
    	}    	
    	return point;		    	    
    }
    
    /**
     * Draws the clocks screen: a highlight band behind the active clock, two dials with hands for
     * homeZone (top) and otherZone (bottom), the zone names, and their time difference.
     */
    public void drawHome(Graphics g) {
    	String timeClear = Strings.get(15, new String[]{""});
    	String h1="", h2="", h3="";
    	
    	// background color   	
    	g.setColor(0xFF, 0xFF, 0xFF);
    	g.fillRect(0, 0, 128, 96);

    	// current selection box
    	g.setColor(0, 0, 0xCC);
    	// Blue band covers the top or bottom half, 49 pixels high, depending on homeActive.
    	g.fillRect(0, (homeActive ? 0 : 48), 128, 48+1);

    	h1=timeClear;
    	// drop the last character
    	h1=h1.substring(0,h1.length()-1);
    	h2 = homeZone.name;
    	h3 = otherZone.name;
        // Difference of the times the clocks show in minutes (offsets and daylight saving, which
        // getLocalTime works out), shown as hours and minutes with its own sign. Example: other
        // +330, home +60, neither in daylight saving, gives "+ " followed by 4:30.
        homeZone.getLocalTime();
        otherZone.getLocalTime();
        int timeDuration=otherZone.offset+(otherZone.inDst?60:0)-homeZone.offset-(homeZone.inDst?60:0);
        // The calendar only carries hours and minutes for formatting: a difference of -90 formats
        // as 1:30, prefixed "- ".
        Calendar localTime=Calendar.getInstance();
        localTime.set(Calendar.HOUR_OF_DAY,Math.abs(timeDuration)/60);
        localTime.set(Calendar.MINUTE,Math.abs(timeDuration)%60);
        localTime.set(Calendar.SECOND,0);    	
    	String h4 = City.formatTime(localTime,true);
    	h4=(timeDuration<0?"- ":"+ ")+h4;

	// dials
    	g.setColor(0xC0, 0xC0, 0xC0);
    	g.fillArc(5, 4, 41, 41, 0, 360);
    	g.fillArc(5, 51, 41, 41, 0, 360);


    	// The inner disc of the active clock is blue, the other white.
    	if (homeActive) {
            g.setColor(0x0, 0x0, 0xCC);
            g.fillArc(8, 7, 41-6, 41-6, 0, 360);
            g.setColor(0xFF, 0xFF, 0xFF);
            g.fillArc(8, 54, 41-6, 41-6, 0, 360);
	} else {
            g.setColor(0xFF, 0xFF, 0xFF);
            g.fillArc(8, 7, 41-6, 41-6, 0, 360);
            g.setColor(0x0, 0x0, 0xCC);
            g.fillArc(8, 54, 41-6, 41-6, 0, 360);	    
	}
	    
    	g.setColor(0xC0, 0xC0, 0xC0);
    	Calendar time = homeZone.getLocalTime();
    	// Maps the 12-hour time onto sixtieths of the dial: 3:30 gives (3*60+30)*60/720 = 17.
    	int i = ((time.get(Calendar.HOUR)==12 ? 0: time.get(Calendar.HOUR)) * 60 + time.get(Calendar.MINUTE)) * 60/ 720;
	drawHand(g,i,true,25);
	i = time.get(Calendar.MINUTE);
	drawHand(g,i,false,25);

	time = otherZone.getLocalTime();
    	i = ((time.get(Calendar.HOUR)==12 ? 0: time.get(Calendar.HOUR)) * 60 + time.get(Calendar.MINUTE)) * 60/ 720;
	drawHand(g,i,true,72);
	i = time.get(Calendar.MINUTE);
	drawHand(g,i,false,72);

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    	g.setFont(font);
	// Text on the blue band is light and text on white is black, so the colors swap with
	// homeActive.
	if (homeActive)
	    g.setColor(0xF7, 0xF7, 0xF7);
	else
	    g.setColor(0x0, 0x0, 0x0);
      	// The shortened string is drawn only when homeZone is the selected city.
      	if (City.isSelected(homeZone)) {
            g.drawString(h1, 40+86, 4+22, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(h2, 40+86, 20+22, Graphics.RIGHT | Graphics.BOTTOM);
      	}
      	else
            g.drawString(h2, 40+86, 20+22, Graphics.RIGHT | Graphics.BOTTOM);
	if (homeActive)
	    g.setColor(0x0, 0x0, 0x0);
	else
	    g.setColor(0xF7, 0xF7, 0xF7);
	g.drawString(h3, 40+86, 25+25+23, Graphics.RIGHT | Graphics.BOTTOM);
	g.drawString(h4, 40+86, 89, Graphics.RIGHT | Graphics.BOTTOM);
    }
    
    /**
     * Draws a hand as three parallel lines from the dial center (26, yOffset). They are shifted
     * one pixel vertically when the hand points near 3 or 9 o'clock (i 7..21 or 37..51) and
     * horizontally otherwise, so the hand stays three pixels thick.
     */
    void drawHand(Graphics g, int i, boolean sign, int yOffset) {
	int offsetx = 0;
	int offsety = 0;
	// three parallel lines, shifted across the hand's direction
	if (i > 6 && i < 22)
	    offsety = 1;
	else
	    if (i > 36 && i < 52)
	        offsety = 1;
	    else
	        offsetx = 1;

	int[] point = handPoint(i,sign);
	g.drawLine(25 + 1 + offsetx, yOffset + offsety, 25 + 1 + offsetx + point[0], yOffset + point[1] + offsety);
	g.drawLine(25 + 1, yOffset, 25 + 1 + point[0], yOffset + point[1]);
	g.drawLine(25 + 1 - offsetx, yOffset - offsety, 25 + 1 - offsetx + point[0], yOffset + point[1] - offsety);
    }

    // opens a form or list over the canvas
    public void showScreen(int id) {
	// Forms opened here act on the city current at this moment.
	currentZone = City.getCurrent();
	switch (id) {
	case 0:
	    showInfoForm();
	    break;
	case 1:
	    showMainMenu();
	    break;
	case 2:
	    showSearchBox();
	    break;
	case 3:
	    showZoneEditor("edit");
	    break;
	case 4:
	    showZoneEditor("add");
	    break;
	case 5:
	    showDeleteConfirm();
	    break;
	case 6:
	    showSettingsMenu();
	    break;
	case 7:
	    showConfirmMenu();
	    break;
	case 8:
	    showAboutForm();
	    break;
	case 9:
	    showAddMenu();
	    break;
	case 10:
	    showEditMenu();
	    break;
	}
    }

    /**
     * Information form of the current city
     */
    private void showInfoForm() {
	mainForm=new Form(Strings.get(18,null));
	mainForm.append(Strings.get(47, new String[]{
	    currentZone.name,
	    currentZone.code,
	    City.formatDate(currentZone.getLocalTime()),
	    currentZone.country,
	    currentZone.formatOffset(),
	    currentZone.formatTransition(0),
	    currentZone.formatTransition(1),
	    currentZone.formatTransition(2),
	    currentZone.formatTransition(3)})
	);
	mainForm.addCommand(cmdBack);
	mainForm.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(mainForm);
    }

    /**
     * Search box for city names
     */
    private void showSearchBox() {
	searchBox=new TextBox(Strings.get(44,null),null,12,TextField.ANY);
	searchBox.addCommand(cmdAddCity);
	searchBox.addCommand(cmdBack);
	searchBox.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(searchBox);
    }
    
    /**
     * Form for editing the current city or adding a new one
     */
    private void showZoneEditor(String mode) {
	nameField=new TextField(Strings.get(11,null),null,16,TextField.ANY);
	codeField=new TextField(Strings.get(16,null),null,16,TextField.ANY);
	regionField=new TextField(Strings.get(19,null),null,12,TextField.PHONENUMBER);
	offsetField=new TextField(Strings.get(59,null),"-1",5,TextField.NUMERIC);
	dateFields=new DateField[]{
	    new DateField(Strings.get(21,null),DateField.DATE_TIME),
	    new DateField(Strings.get(20,null),DateField.DATE_TIME),
	    new DateField(Strings.get(23,null),DateField.DATE_TIME),
	    new DateField(Strings.get(22,null),DateField.DATE_TIME)
	};
	formMode = new String(mode);	
	// Adding to a full city list only shows an alert and opens no form.
	if (mode.compareTo("add")==0&&City.isFull()) {
	    Alert info=new Alert(null,Strings.get(33,null),null,AlertType.INFO);
	    info.setTimeout(3000);
	    WorldClockMIDlet.display.setCurrent(info);
	} else {
	zoneForm=new Form(mode.compareTo("edit")==0 ? currentZone.name : Strings.get(8,null));
	zoneForm.append(nameField);
	zoneForm.append(codeField);
	zoneForm.append(regionField);
	zoneForm.append(offsetField);
	zoneForm.append(dateFields[0]);
	zoneForm.append(dateFields[1]);
	zoneForm.append(dateFields[2]);
	zoneForm.append(dateFields[3]);
	zoneForm.addCommand(cmdSave);
	zoneForm.addCommand(cmdBack);
	zoneForm.setCommandListener(this);
	// A pending zone, such as on back from the saved form, refills the fields. Otherwise edit
	// starts from the current city and add starts blank.
	if (pendingZone!=null) {
	    nameField.setString(pendingZone.name);
	    codeField.setString(pendingZone.code);
	    regionField.setString(pendingZone.country);
	    offsetField.setString(pendingZone.formatOffsetDigits());
	    dateFields[0].setDate(pendingZone.transitions[0]);
	    dateFields[1].setDate(pendingZone.transitions[1]);
	    dateFields[2].setDate(pendingZone.transitions[2]);
	    dateFields[3].setDate(pendingZone.transitions[3]);		    
	} else if (mode.compareTo("edit")==0) {
	    nameField.setString(currentZone.name);
	    codeField.setString(currentZone.code);
	    regionField.setString(currentZone.country);
	    offsetField.setString(currentZone.formatOffsetDigits());
	    dateFields[0].setDate(currentZone.transitions[0]);
	    dateFields[1].setDate(currentZone.transitions[1]);
	    dateFields[2].setDate(currentZone.transitions[2]);
	    dateFields[3].setDate(currentZone.transitions[3]);
	}
	WorldClockMIDlet.display.setCurrent(zoneForm);
	}

    }

    /**
     * Confirmation form for deleting the current city
     */
    private void showDeleteConfirm() {
	// The last remaining city cannot be deleted; only an alert is shown.
	if (City.isOnlyCity()) {
	    Alert info=new Alert(null,Strings.get(32,null),null,AlertType.INFO);
	    info.setTimeout(3000);
	    WorldClockMIDlet.display.setCurrent(info);
	} else {
	deleteForm = new Form(Strings.get(27,null));
	deleteForm.append(Strings.get(28,new String[]{
		currentZone.name}));
	deleteForm.addCommand(cmdOpen);
	deleteForm.addCommand(cmdBack);
	deleteForm.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(deleteForm);
	}
    }

    private void showSettingsMenu() {
	actionList=new List(Strings.get(54,null),Choice.IMPLICIT);
	actionList.append(Strings.get(45,null),null);
	actionList.append(Strings.get(42,null),null);
	// The third entry's text depends on the current screen's zoom flag; onActionCommand treats
	// that entry as zoom.
	actionList.append(Strings.get(zoomFlags[screen] ? 63 : 64,null),null);
	actionList.addCommand(cmdBack);
	actionList.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(actionList);
    }

    private void showConfirmMenu() {
	confirmList=new List(Strings.get(52,null),Choice.IMPLICIT);
	confirmList.append(Strings.get(3,null),null);
	confirmList.append(Strings.get(5,null),null);
	confirmList.addCommand(cmdBack);
	confirmList.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(confirmList);
    }

    private void showAboutForm() {
	aboutForm = new Form(Strings.get(31,null));
	aboutForm.append(Strings.get(2,null));
	aboutForm.addCommand(cmdBack);
	aboutForm.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(aboutForm);
    }

    private void showAddMenu() {
	// Switches to the zone list screen first, so its selection is what the first entry picks.
	showZoneList();
	addMenu = new List(Strings.get(12,null), Choice.IMPLICIT);
	addMenu.append(Strings.get(45,null), null);
	addMenu.append(Strings.get(42,null), null);
	addMenu.append(Strings.get(zoomFlags[screen] ? 63 : 64,null), null);
	addMenu.addCommand(cmdBack);
	addMenu.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(addMenu);
    }
 
    private void showEditMenu() {
	// Puts the canvas on the adjust screen first; pendingZone must already be set, as its name
	// titles the list.
	showAdjust();
	editMenu = new List(pendingZone.name, Choice.IMPLICIT);
	editMenu.append(Strings.get(40,null), null);
	editMenu.append(Strings.get(42,null), null);
	editMenu.append(Strings.get(zoomFlags[screen] ? 63 : 64,null), null);
	editMenu.addCommand(cmdBack);
	editMenu.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(editMenu);
    }
 
    /**
     * Options List
     */
    private void showMainMenu(){
	// Entry order matches the indices handled in onMainMenuCommand.
	mainMenu=new List(Strings.get(0,null), Choice.IMPLICIT);
	mainMenu.append(Strings.get(17,null), null);
	mainMenu.append(Strings.get(zoomFlags[screen] ? 63 : 64,null), null);
	mainMenu.append(Strings.get(42,null), null);
	mainMenu.append(Strings.get(50,null), null);
	mainMenu.append(Strings.get(24,null), null);
	mainMenu.append(Strings.get(7,null), null);
	mainMenu.append(Strings.get(26,null), null);
	mainMenu.append(Strings.get(57,null), null);
	mainMenu.append(Strings.get(49,null), null);
	mainMenu.append(Strings.get(30,null), null);
	mainMenu.addCommand(cmdBack);
	mainMenu.setCommandListener(this);
	WorldClockMIDlet.display.setCurrent(mainMenu);
    }
    

    // dialog event handlers
    private void onInfoCommand(Command c) {
	WorldClockMIDlet.display.setCurrent(this);
    }

    private void onSearchBoxCommand(Command c) {
	if (c == cmdAddCity) {
	    // A null result means no match and shows an alert instead of a list.
	    String[] filtered=City.findByPrefix(searchBox.getString(),0);
	    if (filtered==null) {
		Alert info=new Alert(null,Strings.get(34,null),null,AlertType.INFO);
	    	info.setTimeout(3000);
	    	WorldClockMIDlet.display.setCurrent(info);
	    } else {			    
        	searchResults=new List(Strings.get(39,null),Choice.IMPLICIT,filtered,null);
        	searchResults.addCommand(cmdBack);
        	searchResults.setCommandListener(this);
        	WorldClockMIDlet.display.setCurrent(searchResults);
	    }
	} else if (c == cmdBack) {
	    // Back reapplies the canvas screen before showing it again.
	    showCurrentScreen();
	    WorldClockMIDlet.display.setCurrent(this);
	}
    }

    private void onSearchResultCommand(Command c) {
	if (c==List.SELECT_COMMAND) {
	    // The chosen name is looked up again with City.findCity and handled by selectZone for the
	    // current screen.
	    selectZone(City.findCity(searchResults.getString(searchResults.getSelectedIndex())));
	    WorldClockMIDlet.display.setCurrent(this);
	} else {
	    showCurrentScreen();
	    if (c == cmdBack) {
		WorldClockMIDlet.display.setCurrent(searchBox);
	    }
	}	
    }

    private void onZoneFormCommand(Command c) {
		if (c==cmdSave) {
		    // Checks run in order (missing fields, bad offset, reversed date pairs), and the first
		    // failure shows its alert while the form stays open.
		    if (hasEmptyFields()) {
		    	Alert info=new Alert(null,Strings.get(48,null),null,AlertType.INFO);
		    	info.setTimeout(3000);
		    	WorldClockMIDlet.display.setCurrent(info);
		    } else if (validateOffset()!=0) {
		    	// validateOffset returns -1 or -2, and each code has its own message.
		    	String inputOffset=validateOffset()==-1 ? Strings.get(61,null) : Strings.get(60,null);
		    	Alert info=new Alert(null,inputOffset,null,AlertType.INFO);
		    	info.setTimeout(3000);
		    	WorldClockMIDlet.display.setCurrent(info);
		    } else if (isDateReversed(0)||isDateReversed(2)) {
		    	Alert info=new Alert(null,Strings.get(53,null),null,AlertType.INFO);
		    	info.setTimeout(3000);
		    	WorldClockMIDlet.display.setCurrent(info);
		    } else {
		    	// The new zone takes the current city's coordinates until the adjust screen places
		    	// it, and id -1.
		    	City current = City.getCurrent();
		    	City city = new City(
	    		    -1, // id
	    		    nameField.getString(), // name
	    		    codeField.getString(), // code
    			    regionField.getString(), // country
    			    City.parseOffset(offsetField.getString()), // offset
			    current.longitude,
			    current.latitude,
		    		    new Date[]{ // transitions
	    			dateFields[0].getDate(),
	    			dateFields[1].getDate(),
	    			dateFields[2].getDate(),
	    			dateFields[3].getDate()
		    		});
		    	if (formMode.compareTo("edit")==0)
		    	    setPendingZone(city,true);
		    	else
		    	    setPendingZone(city,false);
        	    // The saved form's open command moves to the adjust screen; back reopens the
        	    // editor filled from pendingZone.
        	    savedForm=new Form(Strings.get(40));
    		    savedForm.append(Strings.get(37,new String[]{nameField.getString()}));
    		    savedForm.addCommand(cmdOpen);	
    		    savedForm.addCommand(cmdBack);	
        	    savedForm.setCommandListener(this);        		
        	    WorldClockMIDlet.display.setCurrent(savedForm);
		    }
		} else if (c == cmdBack) {
		    // don't save
		    clearAnchor();
		    loadHomeZone();
		    showHome();	    		    
        	    WorldClockMIDlet.display.setCurrent(this);
		}    	    
    }

    private void onDeleteCommand(Command c) {
	if (c==cmdOpen) {
	    // The name is read before removal so the confirmation can show it.
	    String deletedName = currentZone.name;
	    City.removeCurrent();
	    Alert info = new Alert(null,Strings.get(13,new String[]{deletedName}),null,AlertType.CONFIRMATION);
	    info.setTimeout(1500);
	    // After removal, the MIDlet's main form opens when City.isHome() holds, otherwise the home
	    // map.
	    if (City.isHome()) {
		loadHomeZone();		
		WorldClockMIDlet.display.setCurrent(info,WorldClockMIDlet.midletInstance.createMainForm());
	    }
	    else {
		loadHomeZone();
		showHome();
		// display map screen
	        WorldClockMIDlet.display.setCurrent(info,this);
	    }
	} else if (c == cmdBack) {
	    WorldClockMIDlet.display.setCurrent(this);
	}
    }

    private void onActionCommand(Command c) {
	if (c==List.SELECT_COMMAND) {
	    // Settings list opened from the compare screen.
	    switch (actionList.getSelectedIndex()) {	    		    
	    case 0: // select the shown city
		// Makes the shown zone the selected city by name and resets the clocks. If a city was
		// saved before compare, it becomes current again.
		City.selectByName(selectedZone.name);
		Alert info=new Alert(null,Strings.get(58,new String[]{
			City.getSelected().name
		}),null,AlertType.CONFIRMATION);
		info.setTimeout(1500);
		homeZone=null;
		otherChosen=false;
		if (localZone!=null) {
		    City.setCurrentCity(localZone);
		    loadHomeZone();
		}
		WorldClockMIDlet.display.setCurrent(info,this);
		showHome();
		break;
	    case 1: // search box
		showScreen(2);
		break;
	    case 2: // zoom
		toggleZoom();
		WorldClockMIDlet.display.setCurrent(this);
		break;
	    }
	} else
	    if (c==cmdBack) {
		WorldClockMIDlet.display.setCurrent(this);
	    }	
    }

    private void onSearchAddCommand(Command c) {
	if (c==cmdAddCity) {				
            String[] filtered=City.findByPrefix(((TextBox)null).getString(),0);
            if (filtered==null) {
        	Alert info=new Alert(null,Strings.get(34,null),null,AlertType.INFO);
        	info.setTimeout(3000);
        	WorldClockMIDlet.display.setCurrent(info);
            } else {			    
        	actionList=new List(Strings.get(54,null),Choice.IMPLICIT,filtered,null);
        	actionList.addCommand(cmdRemove);
        	actionList.addCommand(cmdAddCity);
        	actionList.addCommand(cmdBack);
        	actionList.setCommandListener(this);
        	WorldClockMIDlet.display.setCurrent(actionList);
            }
	} else if (c == cmdBack) {
	    
	    WorldClockMIDlet.display.setCurrent(this);
	}	
    }


    private void onConfirmCommand(Command c) {
	if (c == List.SELECT_COMMAND) {
	    // The second entry sets the flag, the first clears it, and the confirmation text follows
	    // the new value.
	    clockModeFlag = confirmList.getSelectedIndex() == 1;
	    Alert info = new Alert(null,Strings.get(clockModeFlag ? 6 : 4,null),null,AlertType.CONFIRMATION);
	    info.setTimeout(1500);
	    WorldClockMIDlet.display.setCurrent(info,this);
	} else if (c == cmdBack) {
	    WorldClockMIDlet.display.setCurrent(this);
	}	
    }


    private void onAboutCommand(Command c) {
	WorldClockMIDlet.display.setCurrent(this);
    }

    
    private void onAddMenuCommand(Command c) {
	if (c==List.SELECT_COMMAND) {
	    switch (addMenu.getSelectedIndex()) {	    		    
	    // Takes the zone under the pointer as the highlighted clock's zone and returns to the
	    // clocks.
	    case 0: // take the shown zone as clock zone
		pickZone();
		WorldClockMIDlet.display.setCurrent(this);
		break;
	    case 1: // search box
		showScreen(2);
		break;
	    case 2: // zoom
		toggleZoom();
		WorldClockMIDlet.display.setCurrent(this);
		break;
	    }
	} else
	    if (c==cmdBack) {
		WorldClockMIDlet.display.setCurrent(this);
	    }	
    }

    private void onEditMenuCommand(Command c) {
	if (c==List.SELECT_COMMAND) {
	    switch (editMenu.getSelectedIndex()) {	    		    
	    case 0: // save the pending zone
		// The confirmation names the current city after the commit.
		commitPending();
		Alert info = new Alert(null,Strings.get(14,new String[]{
			City.getCurrent().name}),null,AlertType.CONFIRMATION);
		info.setTimeout(1500);
		WorldClockMIDlet.display.setCurrent(info,this);
		break;
	    case 1: // search box
		showScreen(2);
		break;
	    case 2: // zoom
		toggleZoom();
		WorldClockMIDlet.display.setCurrent(this);
		break;
	    }
	} else
	    if (c==cmdBack) {
		WorldClockMIDlet.display.setCurrent(this);
	    }	
    }

    private void onSavedCommand(Command c) {
	if (c == cmdOpen) {
	    // place the zone on the map
	    showAdjust();
	    WorldClockMIDlet.display.setCurrent(this);
	} else if (c == cmdBack) {
	    // back to the edit or add form
	    showScreen(isNewZone ? 3 : 4);
	}	 	
    }
    
    private void onMainMenuCommand(Command c) {
	if (c==List.SELECT_COMMAND) {
	    switch (mainMenu.getSelectedIndex()) {	    		    
	    case 0: // city information
		showScreen(0);
		break;
	    case 1: // zoom
		toggleZoom();
		WorldClockMIDlet.display.setCurrent(this);
		break;
	    case 2: // search box
		showScreen(2);
		break;
	    case 3: // clocks
		showSearch();
		WorldClockMIDlet.display.setCurrent(this);
		break;
	    case 4: // edit city
		// Clearing pendingZone makes the editor start from the current city (edit) or blank (add)
		// instead of an earlier pending zone.
		pendingZone=null;
		showScreen(3);
		break;
	    case 5: // add city
		pendingZone=null;
		showScreen(4);
		break;
	    case 6: // delete city
		showScreen(5);
		break;
	    case 7: // compare with the selected city
		// Remembers the shown zone so back on compare can restore it, then switches the map to the
		// selected city.
		localZone = selectedZone;
		City.setCurrentCity(City.getSelected());
		loadHomeZone();
		showCompare();
		WorldClockMIDlet.display.setCurrent(this);
		break;
	    case 8:
		showScreen(7);
		break;
	    case 9: // help
		showScreen(8);
		break;
	    }
	} else
	    if (c==cmdBack) {
		WorldClockMIDlet.display.setCurrent(this);
	    }	
    }

    /**
     * Text fields must be non-empty, and each pair of transition dates (first and second, third
     * and fourth) must be both set or both empty.
     */
    private boolean hasEmptyFields() {
	return nameField.getString().length()==0||
	    codeField.getString().length()==0||
	    regionField.getString().length()==0||
	    offsetField.getString().length()==0||
	    (dateFields[0].getDate()==null&&dateFields[1].getDate()!=null)||
	    (dateFields[1].getDate()==null&&dateFields[0].getDate()!=null)||
	    (dateFields[2].getDate()==null&&dateFields[3].getDate()!=null)||
	    (dateFields[3].getDate()==null&&dateFields[2].getDate()!=null);
    }
    
    /**
     * Maps the parse result -2 or -1 to its own error code; any other parsed value counts as
     * valid.
     */
    private int validateOffset(){
	switch (City.parseOffset(offsetField.getString())){
	case -2:
	    return -2;
	case -1:
	    return -1;
	default:
	    return 0;
	}
    }

    /**
     * Compares field s with field s+1; true only when both dates are set and the second is
     * earlier.
     */
    private boolean isDateReversed(int s) {
	Date date1 = dateFields[s].getDate();
	Date date2 = dateFields[s+1].getDate();
	return (date1!=null&&date2!=null&&date2.getTime()<date1.getTime());
    }

}
