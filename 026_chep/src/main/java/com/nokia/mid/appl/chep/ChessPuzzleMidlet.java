/*
 * Runs a chess puzzle game on a fixed 128-pixel layout. The constructor builds the commands, a
 * once-a-second timer and the board, shows a blank canvas, and then the main menu. commandAction
 * handles the menus and forms and writes the choices into the shared state: setting1 is the level,
 * setting2 the mode, setting3 the side, setting4 the solved count and setting5 the elapsed
 * seconds. On the board, two fire presses pick up a piece and drop it, and only the board model's
 * one from/to move counts as solved. tick advances the clock and clears overlays after a few
 * seconds, and paint redraws only the parts that its flags mark.
 */
package com.nokia.mid.appl.chep;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class ChessPuzzleMidlet extends MIDlet implements CommandListener{
    
    /**
     * Set by the constructor and used by quit, which clears it after notifyDestroyed.
     */
    static ChessPuzzleMidlet instance;
    
    private boolean started = true;

    private Display display;
    public Command okCommand;
    public Command backCommand;
    public Command exitCommand;
    public Command resetCommand;

    /**
     * Holds 7 columns by 4 rows of tiles, and startGame derives the tile size from them. Column 6,
     * rows 0 and 1, holds the bare light and dark squares. Rows 0/1 and 2/3 hold the piece images
     * on light and dark backgrounds.
     */
    final protected Image tileSheet;
    public BoardCanvas boardCanvas;
    /**
     * Holds one of the GS_ values. The timer task, commandAction and tick all branch on it, so
     * every screen change must update it. previousScreen keeps the value it had before the last
     * change.
     */
    protected int screenState = 0;
    protected int previousScreen = 0;
    /**
     * Holds the raw index last chosen in the main menu, which counts any continue or restart
     * entries, or the side chosen in the rankings. Back navigation uses it to restore the
     * selection.
     */
    private int menuIndex = 0;
    /* menu lists */
    public List menuList;
    public Form form;
   
    
    /**
     * Shown in a box while showingMessage is true. resolveMessage compares it with the no-record
     * text to pick its path.
     */
    private String message = "";
    private BoardModel board;
    private Image pieceImage;
    /**
     * Set once the tile images exist, so startGame builds them only on its first call.
     */
    private boolean buffersReady = false;
    /**
     * Guards the start entry against running twice while a start is already in progress.
     */
    private boolean busy = false;
    private Image lightTile;
    private Image darkTile;
    private int tileWidth;
    private int tileHeight;
    
    //on canvas flags
    private boolean dragging;
    /**
     * Each is -1 when no square is picked up or dropped on.
     */
    private int selectedSquare, targetSquare;
    /**
     * Cell indexes from 0 to 63. previousCursor is the cell that paint redraws once after a key
     * press.
     */
    private int cursor, previousCursor;
    /**
     * boardDirty asks paint for a full board redraw. finished marks the start-of-puzzle legend,
     * which is drawn over an empty board until it is dismissed.
     */
    private boolean boardDirty, finished;
    /**
     * showTimer draws the puzzle counter and showBestTime draws the level's best time. Only timer
     * mode turns them on during play.
     */
    private boolean showTimer, showBestTime, showingMessage, clearBackground;
    private boolean highlightCursor;
    private boolean newRecord;
    
    
    public GameState2 state;
    private int shownTime;
    private boolean pendingRedraw;
    /**
     * Cleared by each handled key press and set again by the next paint. Keys are ignored in
     * between, which limits input to one move per repaint.
     */
    private boolean inputReady = true;
    
    protected Timer timer;
    
    /**
     * The clock in tick counts only while this is false. A true value stops it during messages,
     * the legend and pauses.
     */
    private boolean timeRunning;
    /**
     * Counts timer ticks while an overlay or the blank screen is up. More than 3 ticks triggers
     * the next step.
     */
    private int idleTicks;
    
    /**
     * Eight best-time records. Slot n holds level n + 1, and a score of 0 means no record.
     */
    public GameState[] slots = null;
    
    Displayable currentDisplayable = null;
    
    public void setScreen(Displayable d) {
        currentDisplayable = d;
        Display.getDisplay(this).setCurrent(d);
    }

    /**
     * Records next rather than the alert, because the display goes on to next once the alert times
     * out.
     */
    public void showAlert(Alert a, Displayable next) {
        currentDisplayable = next;
        Display.getDisplay(this).setCurrent(a, next);
    }
    
    
    /**
     * The order matters here. state must exist before the board model is built, and loadSettings
     * must run before resetSelection, because resetSelection loads the puzzle for the level in
     * setting1. The screen starts as GS_BLANK, so the timer counts idle seconds on the canvas.
     */
    public ChessPuzzleMidlet() {
       
        instance = this;
        display = Display.getDisplay(this);
        tileSheet = loadImage("/icons/cp.png");
        boardCanvas = new BoardCanvas(this);
        state = new GameState2();
        okCommand = new Command(StringTable.get(23),
                    Command.OK, 1);
         backCommand = new Command(StringTable.get(6),
                    Command.BACK, 1);
        resetCommand = new Command(StringTable.get(19),
                    Command.OK, 1);
        exitCommand = new Command(StringTable.get(28),
                Command.EXIT, 1);
        
        // The task runs on the timer's own thread every 1000 ms, starting at once. It only calls
        // tick in game or blank state, and tick does its own further checks.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (screenState != GS_GAME && screenState != GS_BLANK) return;
                tick();
            }
        },0,1000);

        board = new BoardModel(state);
        slots=new GameState[8];
        // Fills the fresh slot array through manageScores with level 0, the same call saveTime
        // makes before it indexes slots.
        state.manageScores(0, 0, "00/00", slots);
        screenState = GS_BLANK;
    
        state.loadSettings();
        resetSelection();
        setScreen(boardCanvas);
    }
    
    /**
     * Turns the lights on. If no displayable is current yet, it returns without a menu. Otherwise
     * it opens the main menu on its first entry.
     */
    public void startApp() {
        DeviceControl.setLights(0,100);
        if (display.getCurrent() == null) {
            return;
        }
        
        showMenu(
                GS_MENU,
                new int[] {
                    MI_START, MI_LEVEL, MI_SIDE, MI_MODE, MI_RANKING, MI_HELP},
                StringTable.get(0),
                null, null,0);
    }

    /**
     * A pause during play, or on a screen opened from the game, stops the clock and saves the
     * settings.
     */
    public void pauseApp() {
        if(screenState == GS_GAME ||
                previousScreen == GS_GAME) {
            pauseGame();
        }
    }

    
    
    public void destroyApp(boolean unconditional) {
        if(screenState == GS_GAME ||
                previousScreen == GS_GAME) {
            pauseGame();
        }
    }
    
    public static void quit(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    
    
    
    /**
     * CM_START to CM_HELP are main-menu positions once the continue and restart entries are left
     * out. CM_RESUME and CM_LAST are the raw positions of those two entries, and CM_RESET is the
     * reset entry in the ranking list.
     */
    private final static int CM_RESUME = 0,
            CM_LAST = 1,
            CM_START = 0,
            CM_LEVEL = 1,
            CM_SIDE = 2,
            CM_MODE = 3,
            CM_RANKING = 4,
            CM_HELP = 5,
            CM_RESET = 2;

    /* screen states */
    private final static int GS_MENU = 1,
            GS_MODE = 2,
            GS_LEVEL = 3,
            GS_RANKING = 4,
            GS_BLANK = 5,
            GS_GAME = 6,
            GS_SIDE = 7,
            GS_FORM = 8,
            GS_RESET_PROMPT = 9,
            GS_HELP = 10;

    /* string table entries */
    private final static int MI_EMPTY = 0,
            MI_HELP0 = 1,
            MI_HELP1 = 2,
            MI_HELP2 = 3,
            MI_RESET_TEXT = 4,
            MI_EXPERT = 5,
            MI_MATCH = 7,
            MI_LAST = 8,
            MI_SOLVED = 9,
            MI_BLACK = 10,
            MI_WHITE = 11,
            MI_MODE = 12,
            MI_HELP = 13,
            MI_SIDE = 14,
            MI_BEGINER = 15,
            MI_INTERMEDIATE = 16,
            MI_START = 17,
            MI_RESTART = 18,
            MI_NO_RECORD = 20,
            MI_LEVEL = 21,
            MI_RESET = 22,
            MI_TIMER = 24,
            MI_RANKING = 25,
            MI_WRONG_MOVE = 26,
            MI_GRANDMASTER = 27;

    /**
     * The match and timer values are the values of setting2, and the side values are the values of
     * setting3. BOARD_SIZE gives an 8 by 8 board of 64 cells.
     */
    private final static int GAME_MODE_MATCH = 0,
            GAME_MODE_TIMER = 1,
            SIDE_WHITE = 1,
            SIDE_BLACK = 2,
            BOARD_SIZE = 8;

    /* soft key codes */
    private final static int KEY_APP = -6,
            KEY_BACK = -7;
    
    /**
     * Converts a raw list index into a fixed menu item. In match mode with progress, the list
     * begins with continue and restart. Raw index 2 becomes item 0 (start), and raw 1 (restart)
     * clears the progress and falls through to resume. In timer mode only continue comes first, so
     * raw 1 already means start.
     */
    private void menuSelected(int item) {
        menuIndex = item;
        // the continue (and in match mode the restart) entries come before the fixed items
        if (hasProgress()) {
            int entry = item;
            item--;
            if (state.setting2 == GAME_MODE_MATCH) {
                item--;
                if (entry == CM_LAST) {
                    state.setting5 = 0;
                    shownTime = 0;
                    resetGame();
                    resetSelection();
                    message = "";
                    showingMessage = false;
                    entry--;
                }
            }

            if (entry == CM_RESUME) {
                startGame();
                return;
            }
        }
        switch (item) {
            case CM_START:
                if(busy)
                    return;
                busy = true;
                // Clears the saved progress and reloads the puzzle before showing the board, so
                // the new game begins at puzzle 1 and 00:00.
                resetGame();
                resetSelection();
                startGame();
                busy = false;
                break;
            case CM_LEVEL:// List
                // Levels 1 to 8 pair up, so (setting1 - 1) / 2 gives the list row. For example, 5
                // or 6 gives row 2, Expert.
                showMenu(GS_LEVEL,
                        new int[] {
                            MI_BEGINER, MI_INTERMEDIATE, MI_EXPERT,
                            MI_GRANDMASTER
                        },
                        StringTable.get(21),
                            null, null, (state.setting1 - 1) / 2);
                break;
            case CM_SIDE:
                showMenu(GS_SIDE,
                         new int[]{MI_WHITE, MI_BLACK}, StringTable.get(14),
                            null, null, state.setting3 - 1);
                break;
            case CM_MODE:
                showMenu(GS_MODE,
                        new int[]{MI_MATCH, MI_TIMER}, StringTable.get(12),
                            null, null, state.setting2);
                break;
            case CM_RANKING:
                showMenu(GS_RANKING,
                        new int[]{MI_WHITE,MI_BLACK,MI_RESET},
                        StringTable.get(25),null,null,0);
                break;
            case CM_HELP:
                // Joins the three help strings, each followed by a blank line.
                String text = "";
                short[] lines= new short[]{MI_HELP0,MI_HELP1,MI_HELP2};
                for(int i=0;i<lines.length;i++)
                    text+=StringTable.get(lines[i])+"\n\n";

                showForm(StringTable.get(13),text,GS_HELP);
                break;
        }
    }
    
    /**
     * Returns null when the image cannot be read.
     */
    private Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            // a missing image is returned as null
        }
        return img;
    }
    
    /**
     * True when a puzzle has been solved or time has passed. This adds the continue and restart
     * entries, which shift the indexes in menuSelected and commandAction.
     */
    boolean hasProgress() {
        return state.setting4 != 0 || state.setting5 != 0;
    }
    
    /**
     * Builds a new implicit list on each call. If the selected index is in range, it is
     * preselected. The list gets Exit when its title is the main title, and Back otherwise.
     */
    private void showMenu(int gs, int[] entries, String name,
            String header, String header2, int selected) {
        menuList = new List("", List.IMPLICIT);
        // The select key gives okCommand, which commandAction takes as the choice.
        menuList.setSelectCommand(okCommand);
        menuList.removeCommand(resetCommand);
        menuList.removeCommand(backCommand);
        menuList.removeCommand(exitCommand);


        // Only when both headers are given, the choice is confirmed with a one-second alert that
        // then moves on to the list. Otherwise the list is shown directly at the end.
        if(null != header2 && null != header) {
            Image img = loadImage("/icons/arrow.png");
            Alert al = new Alert(header, header2, img, null);
            al.setTimeout(1000);
            showAlert(al, menuList);
        }
        // The continue entry comes first, and in match mode the restart entry follows it. This is
        // the order menuSelected expects.
        if (hasProgress() && gs == GS_MENU) {
            menuList.append(StringTable.get(MI_LAST), null);
        }
        if (hasProgress() && gs == GS_MENU && state.setting2 == GAME_MODE_MATCH) {
            menuList.append(StringTable.get(MI_RESTART), null);
        }
        for (int i = 0; i < entries.length; ++i) {
            menuList.append(StringTable.get(entries[i]), null);
        }
        if (selected >= 0 && selected < menuList.size()) {
            menuList.setSelectedIndex(selected, true);
        }
        if(name.equals(StringTable.get(0))) {
            menuList.addCommand(exitCommand);
        } else
            menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        menuList.setTitle(name);
        previousScreen = screenState;
        screenState = gs;
        if(null == header2 && null == header)
            setScreen(menuList);
    }
    
    /**
     * The branch order decides the handling. The main-menu choice, the reset prompt, the ranking
     * choice, back from the ranking table and exit come first. Any other Back returns to the main
     * menu. The rest apply a settings choice and return with a confirmation alert.
     */
    public void commandAction(Command command, Displayable displayable) {
         
        pendingRedraw = false;
        String header = null;
        String header2 = null;
        // resetCommand also has type OK, but this branch only fires on the main menu.
        if(((command == okCommand)||command.getCommandType() == Command.OK) && screenState==GS_MENU){
            menuSelected(menuList.getSelectedIndex());
            return;
        } else
        if(GS_RESET_PROMPT == screenState) {
            // Clears every slot that holds a record and saves each one by its level number. It
            // then returns to the ranking list with the reset entry selected and a one-second
            // confirmation.
            if(command == resetCommand) {
                   // Slot t belongs to level t + 1, which is the index passed to manageScores.
                   for(int t=0;slots != null && t < slots.length;++t)
                       if(0!=slots[t].score) {
                           slots[t].name = "00/00";
                           slots[t].score = 0;
                           //store
                            state.manageScores(t+1, 0, "00/00", slots);                       
                      }
             showMenu(GS_RANKING, new int[]{MI_WHITE,MI_BLACK,MI_RESET},StringTable.get(25),StringTable.get(25),StringTable.get(22),CM_RESET);
             return;
            } else
            if(command == backCommand) {
                showMenu(GS_RANKING, new int[]{MI_WHITE,MI_BLACK,MI_RESET},StringTable.get(25),null,null,CM_RESET);
                return;
            }
        } else
        
        if(GS_RANKING == screenState) {
            // Row 2 is the reset entry. Rows 0 and 1 become sides 1 and 2, which are SIDE_WHITE
            // and SIDE_BLACK.
            if((command == okCommand) || (command.getCommandType() == Command.OK)) {
                if(menuList.getSelectedIndex() == CM_RESET) {
                    showResetPrompt(); 
                    return;
                }
                menuIndex = menuList.getSelectedIndex();
                showRanking(menuList.getSelectedIndex()+1); //Rankings start from White side, '+1' instead of '0'
                return;
            }
        } else
        if(command == backCommand && screenState == GS_FORM) {
            showMenu(GS_RANKING, new int[]{MI_WHITE,MI_BLACK,MI_RESET},StringTable.get(25),null,null,menuIndex);
            return;
        } else 
        
        if(command == exitCommand && screenState == GS_MENU) {
            quit();
            return;
        }
        
        if(command == backCommand) {
            int tt = menuIndex;
            
            // From the ranking list, back selects the Rankings entry: index 4, plus one for
            // continue and one more for restart in match mode. For example, match mode with
            // progress gives 6.
            if(screenState == GS_RANKING) {
                tt = 4;
                if(hasProgress()) {
                    ++tt;
                    if(state.setting2 == GAME_MODE_MATCH) {
                        ++tt;
                    }
                }
            }
            showMenu(GS_MENU, new int[]{MI_START,MI_LEVEL,MI_SIDE,MI_MODE,MI_RANKING,MI_HELP}, StringTable.get(0),null,null,tt);
            return;
        }
        
        // resetGame below clears the progress, so the rebuilt menu has no extra entries, and the
        // raw index is shifted to match. For example, with match progress Level sits at raw index
        // 3 and becomes 1.
        int tt = menuIndex;
        
        if(hasProgress()) {
            --tt;
            if(state.setting2 == GAME_MODE_MATCH) {
                --tt;
            }
        }    
        if((command == okCommand) || command.getCommandType() == Command.OK) {
           // Level parity follows the side: even levels are white and odd levels are black. For
           // example, level 3 switched to white becomes 4.
           if(screenState == GS_SIDE) {
                        header = StringTable.get(MI_SIDE);
                        header2 = menuList.getString(menuList.getSelectedIndex());
                        state.setting3 = menuList.getSelectedIndex() +1;
                        if(state.setting1 %2 == 1 && state.setting3 == SIDE_WHITE )
                            state.setting1 +=1;
                        else if(state.setting1 %2 == 0 && state.setting3 == SIDE_BLACK)
                            state.setting1 -=1;
           } else 
           if(screenState == GS_MODE) {
                        header = StringTable.get(MI_MODE);
                        header2 = menuList.getString(menuList.getSelectedIndex());
                        state.setting2 = menuList.getSelectedIndex();
           } else 
           if(screenState == GS_LEVEL) {
                        // The level is (row + 1) * 2, minus 1 for black. For example, Expert (row
                        // 2) gives 6 for white and 5 for black.
                        header = StringTable.get(MI_LEVEL);
                        header2 = menuList.getString(menuList.getSelectedIndex());
                        state.setting1 = menuList.getSelectedIndex();
                        ++state.setting1;
                        state.setting1 *=2;
                        if(state.setting3 == SIDE_BLACK)
                            --state.setting1;
           }
        }
        // Every path that reaches here drops the current progress. The headers are non-null only
        // when a setting was chosen, and only then is the confirmation alert shown.
        resetGame();
        showMenu(GS_MENU, new int[]{MI_START,MI_LEVEL,MI_SIDE,MI_MODE,MI_RANKING,MI_HELP},StringTable.get(0),header,header2,tt);
    }
    
    private short timeLabelId() {
        return (state.setting2 == GAME_MODE_MATCH ? (short)MI_MATCH:(short)MI_TIMER);
    }
    
    private short sideLabelId() {
        return (state.setting3 == SIDE_WHITE ? (short)MI_WHITE:(short)MI_BLACK);
    }
    
    /**
     * Levels 1 and 2 are Beginner, 3 and 4 Intermediate, 5 and 6 Expert, and 7 or more
     * Grandmaster.
     */
    private short levelLabelId() {
        if(state.setting1 <=2)
            return MI_BEGINER;
        else if(3 == state.setting1 || 4 == state.setting1) {
            return  MI_INTERMEDIATE;
        }else if(5 == state.setting1 || 6 == state.setting1){
            return MI_EXPERT;
        } else if(state.setting1 >=7) {
            return MI_GRANDMASTER;
        }else{
            return MI_EMPTY;
        }
    }
    
    /**
     * Builds a new form holding one text item. Reset is added only for the reset prompt, and Back
     * is always added. The form becomes the current screen with state code.
     */
    private void showForm(String name, String text,int code) {
        form = new Form(name);
        form.removeCommand(okCommand);
        form.removeCommand(resetCommand);
        if(code == GS_RESET_PROMPT)
            form.addCommand(resetCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        
        if (form.size() > 0)
            form.delete(0);

        form.append(new StringItem(null, text));
        previousScreen = screenState;
        screenState = code;
        setScreen(form);
    }
    
    private void showResetPrompt() {
         showForm(StringTable.get(MI_RANKING),StringTable.get(MI_RESET_TEXT),GS_RESET_PROMPT);
    }
    
    /**
     * Makes sure eight slots exist and caps the time at 5999 seconds. It then stores the time in
     * the slot for the current level and saves it. For example, level 4 with 125 seconds writes
     * slots[3].score = 125.
     */
    private void saveTime(int time) {
        if(slots == null || slots.length<8){
                slots = new GameState[8];
                state.manageScores(0, 0, "00/00", slots);
        }
        
        // 5999 seconds is shown as 99:59
        if(time>5999)
            time=5999;
        slots[state.setting1-1].name=("00/00");
        slots[state.setting1-1].score=(time);
        state.manageScores(state.setting1,time,"00/00",slots);
    }
    
    private void showRanking(int side) {
        String text = "";
        int count = 0;
        short[] rank={MI_BEGINER, MI_INTERMEDIATE, MI_EXPERT, MI_GRANDMASTER};
        // White reads the odd slots (levels 2, 4, 6, 8) and black reads the even slots (levels 1,
        // 3, 5, 7). Each side gets four entries, labelled in rank order, with 00:00 where there is
        // no record.
        for(int n=0;slots != null &&  n<slots.length;++n)
        if((side == SIDE_WHITE && n%2!=0)
            ||(side == SIDE_BLACK && n%2==0)) {
                text=text.concat(StringTable.get(rank[count++])+"\n");
                int time=slots[n].score;
                String ts;
               
                if(time == 0)
                    ts = "00:00";
                else
                    ts=formatTime(time);
                text = (text.concat(ts+"\n"));
        }
        showForm(StringTable.get(MI_RANKING),text,GS_FORM);
    }
    
    /**
     * Draws on the grey background: the icon at (43, 23), blue stripes every 2 pixels from y 73 to
     * 97 across the full 128-pixel width, and the title centred on x 64 at y 80.
     */
    protected void paintSplash(Graphics g) {
        Image img = loadImage("/icons/Icon.png");
        fillBackground(0x666666,0x666666,g);
        g.drawImage(img, 43, 23, Graphics.TOP|Graphics.LEFT);
        g.setColor(56,56,178);
        for(int i = 73;i< 99;i+=2)
            g.drawLine(0, 0+i, 127, 0+i); 
        String str = StringTable.get(0);
        Font fnt = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
        g.setFont(fnt);
        g.setColor(0xffca65);
        
        g.drawString(str,64-fnt.stringWidth(str)/2,80,Graphics.TOP|Graphics.LEFT);
    }
    
    protected void showStartMenu() {
        showMenu(GS_MENU, new int[]{MI_START,MI_LEVEL,MI_SIDE,MI_MODE,MI_RANKING,MI_HELP}, StringTable.get(0),null,null,0);
    }
    
    /**
     * Resets the per-puzzle view. finished makes the first paint show the legend over an empty
     * board, and the clock stays stopped until that is dismissed. The cursor starts on cell 36 (64
     * / 2 + 4).
     */
    private void startGame() {
        dragging = false;
        message = "";
        finished = true;
        idleTicks = 0;
        highlightCursor = false;
        selectedSquare = -1;
        targetSquare = -1;
        cursor = BOARD_SIZE * BOARD_SIZE / 2 + BOARD_SIZE / 2;
        previousCursor = BOARD_SIZE * BOARD_SIZE / 2 + BOARD_SIZE / 2;
        boardDirty = true;
        newRecord = false;
        pendingRedraw = false;
        timeRunning = true;

        if(state.setting2 == GAME_MODE_TIMER)
            showTimer = showBestTime = true;
        else
            showTimer =showBestTime = false;
        
        // The tile size is one seventh of the sheet's width and one quarter of its height.
        // pieceImage is a scratch tile reused by drawPiece.
        if(!buffersReady){
            tileWidth = tileSheet.getWidth() / 7;
            tileHeight = tileSheet.getHeight() / 4;
            pieceImage = Image.createImage(tileWidth, tileHeight);
            createBuffers();
            buffersReady = true;
        }
        // A resumed game shows its saved elapsed seconds, not zero.
        shownTime = state.setting5;
        // Switches to the canvas only when it is not already the game screen on display.
        if(screenState != GS_GAME 
            || display.getCurrent() != boardCanvas) {
            previousScreen = screenState;
            screenState = GS_GAME;
            setScreen(boardCanvas);
        }
    }
    
     /* Returns the x offset of a cell on the board */
    private int columnX(int cell) {
        return board.colOf(cell) * tileWidth;
    }

    /* Returns the y offset of a cell on the board */
    private int rowY(int cell) {
        return board.rowOf(cell) * tileHeight;
    }
    
    /**
     * Rebuilds the main menu unless a list with the main title is already current.
     */
    protected void restoreMenu() {
        Displayable disp = Display.getDisplay(this).getCurrent();
        if (disp instanceof List && ((List)disp).getTitle().equals(StringTable.get(0)))
            return;
        showMenu(GS_MENU, new int[]{MI_START,MI_LEVEL,MI_SIDE,MI_MODE,MI_RANKING,MI_HELP},StringTable.get(0),null,null,0);
    }
    
    /**
     * Normal moves are accepted only when no record, message or legend is up. While one is shown,
     * any key sets idleTicks to 5 so the next tick dismisses it at once. The back key always takes
     * the first branch.
     */
    protected void keyPressed(int keycode) {

        if (!newRecord && !showingMessage && !finished || keycode == KEY_BACK) {

            // Until the board model reports loaded, only the back key is handled.
            if (!board.isLoaded() && keycode != KEY_BACK)
                return;

            // Both soft keys leave for the menu. If the legend is still up, it is dismissed first.
            if (keycode == KEY_APP || keycode == KEY_BACK) {
                if(finished) {
                    idleTicks = 5;
                    tick();
                }
                restoreMenu();
                return;
            }

            if(!inputReady)
                return;

            // Saved before the move so that paint can redraw the cell the cursor leaves.
            previousCursor = cursor;
            inputReady = false;

            if (BoardCanvas.FIRE == boardCanvas.getGameAction(keycode)) {
                if (dragging)
                    selectOrMove();
                else
                    beginSelect();
            } else if (BoardCanvas.LEFT == boardCanvas.getGameAction(keycode)) {
                moveCursor(-1);
            } else if (BoardCanvas.RIGHT == boardCanvas.getGameAction(keycode)) {
                moveCursor(1);
            } else if (BoardCanvas.UP == boardCanvas.getGameAction(keycode)) {
                moveCursor(-BOARD_SIZE);
            } else if (BoardCanvas.DOWN == boardCanvas.getGameAction(keycode)) {
                moveCursor(BOARD_SIZE);
            } else {
                return;
            }

        } else {
            idleTicks = 5;
            tick();
            return; 
        }
        boardCanvas.repaint();
    }
    
    /**
     * Moves through the cells as one linear run with wraparound. Left from 0 goes to 63, and right
     * from 63 goes to 0. Up from the top row lands in the same column of the bottom row, for
     * example 3 becomes 59. Down from the bottom row goes to the top row, for example 58 becomes
     * 2. Left or right across a row edge moves to the neighbouring row.
     */
    private void moveCursor(int delta) {

        // the cursor wraps around the board edges
        if (cursor == 0 && delta < 0) {
            cursor = BOARD_SIZE * BOARD_SIZE;
        }
        if (cursor == BOARD_SIZE * BOARD_SIZE - 1 && delta > 0) {
            cursor = -1;
        }
        if (cursor > 0 && cursor < BOARD_SIZE && delta == -BOARD_SIZE) {
            cursor = cursor + BOARD_SIZE * BOARD_SIZE;
        }
        if (cursor > BOARD_SIZE * BOARD_SIZE - BOARD_SIZE - 1 && cursor < BOARD_SIZE * BOARD_SIZE - 1 && delta == BOARD_SIZE) {
            cursor = cursor - BOARD_SIZE * BOARD_SIZE;
        }
        cursor = cursor + delta;
    }
    
    /**
     * Squares whose code is PIECE_6 or higher cannot be picked up. drawBoard draws PIECE_6 as a
     * bare square.
     */
    private void beginSelect() {
        if(board.cells[cursor]>=PieceCodes.PIECE_6)
            return;
        selectedSquare = cursor;
        dragging = true;
    }
    
    /**
     * The second fire press drops the carried piece on the cursor. Dropping on its own square only
     * cancels; only the move from board.fromSquare to board.toSquare counts as solved.
     */
    private void selectOrMove() {

        // O pressed - select target
        targetSquare = cursor;
        dragging = false;
        if(selectedSquare == targetSquare)
            return;

       // Stops the clock while the result message is up. resolveMessage starts it again.
       timeRunning = true;
       boolean solved = isAtTarget();

       if (!solved) {
           // In timer mode, a wrong drop adds a 30 second penalty.
           if(GAME_MODE_TIMER == state.setting2) {
               state.setting5+=30;
               shownTime = state.setting5;
           }
           message = StringTable.get(MI_WRONG_MOVE);
           showingMessage = true;
           idleTicks = 0;
           // On levels 7 and 8, a wrong move puts the cursor back on the piece to move.
           if(7 == state.setting1 || 8 == state.setting1) {
                cursor = board.fromSquare;
           }
           return;
       } else 
       if (solved) {
           state.setting4++;
           // In timer mode, the sixth solve ends the run. A time at or above a nonzero best gives
           // no record. Otherwise the time is saved and the trophy is shown. For example, a best
           // of 200 beaten with 180 is saved. Either way the progress is cleared.
           if((state.setting4 >= 6 && GAME_MODE_TIMER == state.setting2)) {
               int best = state.readScore(state.setting1);
               if(state.setting5 >= best && best!=0){
                   message = StringTable.get(MI_NO_RECORD);
                   showingMessage = true;
                   highlightCursor = true;
                   dragging = true;
                   idleTicks = 0;
               } else {
                   saveTime(state.setting5);
                   newRecord = true;
                   idleTicks = 0;
                   pendingRedraw = true;
                   highlightCursor = false;
                   dragging=false;
                   showTimer=false;
                   showBestTime=false;
               }
               shownTime = state.setting5;
               state.setting5=0;
               inputReady=true;
               state.setting4=0;
               resetGame();
           } else {             
                // In match mode, each solve starts a fresh game at zero time.
                if(GAME_MODE_MATCH == state.setting2) {      
                    state.setting5=0;
                    shownTime = state.setting5;
                    resetGame();
                }
                message = StringTable.get(MI_SOLVED);
                showingMessage = true;
                highlightCursor = true;
                dragging = true;
                inputReady = true;
                idleTicks = 0;
           }
             // Loads the next puzzle for the current level.
             resetSelection();  
       }
    }
    
        /**
         * Reloads the puzzle through board.reset for level setting1 and centres the cursor. On
         * levels 7 and 8 the cursor starts on the square of the piece to move.
         */
        private void resetSelection() {
            selectedSquare = -1;
            targetSquare = -1;
            previousCursor = BOARD_SIZE * BOARD_SIZE / 2 + BOARD_SIZE / 2;
            cursor = BOARD_SIZE * BOARD_SIZE / 2 + BOARD_SIZE / 2;
            dragging = false;
            board.reset(state.setting1);
            if(7 == state.setting1 || 8 == state.setting1) {
                cursor = board.fromSquare;
            }
       }
    
    /**
     * Centres a box of text on (64, 64) in three layers: a dark shadow, the background fill and a
     * yellow border.
     */
    private void drawMessage(String text, int bgColor, int trimColor, int txtColor, Graphics g) {
        // Calculate message dimensions
        Font font = Font.getDefaultFont();
        int w = font.stringWidth(text);
        int h = font.getHeight();
        int x = 64 - w / 2;
        int y = 64 - h / 2;
        // Draw message box
        g.setColor(0x333333);
        g.fillRect(x, y, w + 8, h + 7);
        g.setColor(bgColor);
        g.fillRect(x - 3, y - 3, w + 6, h + 5);
        g.setColor(0xFFFF66);
        g.drawRect(x - 4, y - 4, w + 7, h + 6);
        // Draw text
        g.setColor(txtColor);
        g.drawString(text, x + 2, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Centres three lines on (64, 64): level, side and mode. The box is as wide as the widest
     * line.
     */
    private void drawLegend(int bgColor, int txtColor, Graphics g) {

        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Font font = g.getFont();

        int h = state.setting1;
        if(0==h%2)
            --h;
        h=h/2;
        
        String level = StringTable.get(levelLabelId());
        String side = StringTable.get(sideLabelId());
        String matches = StringTable.get(timeLabelId());

        int levelWidth = font.stringWidth(level);
        int sideWidth = font.stringWidth(side);
        int matchesWidth = font.stringWidth(matches);

        int w = (levelWidth > sideWidth? levelWidth: sideWidth);
        int w2 = (w>  matchesWidth?w:matchesWidth);
        int h2 = font.getHeight();
        int x = 64 - w2 / 2;
        int y = 64 - h2 / 2;

        g.setColor(0x333333);
        g.fillRect(x, y - h2 - 2, w2 + 8, h2 * 3 + 11);
        g.setColor(bgColor);
        g.fillRect(x - 3, y - h2 - 5, w2 + 6, h2 * 3 + 9);
        g.setColor(0xFFFF66);
        g.drawRect(x - 4, y - h2 - 6, w2 + 7, h2 * 3 + 10);

        g.setColor(txtColor);

        g.drawString(level, 64 - levelWidth / 2,
                y - h2 - 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(side, 64 - sideWidth / 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(matches, 64 - matchesWidth / 2, y + h2 + 3, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * True only when the picked-up square and the drop square match the board model's solution
     * move.
     */
    private boolean isAtTarget() {
        if((selectedSquare ==  board.fromSquare &&
                        targetSquare == board.toSquare)) {
            return true;
        }
        return false;        
    }
    
    /**
     * Copies column 6 of the sheet, rows 0 and 1, into the light and dark square images by drawing
     * the whole sheet at a negative offset.
     */
    private void createBuffers() {
        lightTile = Image.createImage(tileWidth, tileHeight);
        darkTile = Image.createImage(tileWidth, tileHeight);
        Graphics lightGraphics = lightTile.getGraphics();
        Graphics darkGraphics = darkTile.getGraphics();
        lightGraphics.drawImage(tileSheet, -6 * tileWidth, 0,
            Graphics.TOP | Graphics.LEFT);
        darkGraphics.drawImage(tileSheet, -6 * tileWidth, -tileHeight,
            Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * The picked-up square is drawn bare, because its piece is drawn on the cursor instead. The
     * frame at (7, 13) sits one pixel outside the grid origin at (8, 14).
     */
    private void drawBoard(Graphics g) {
            for (int cell = 0; cell < BOARD_SIZE * BOARD_SIZE; ++cell) {
               if(board.cells[cell] != PieceCodes.PIECE_6 && cell != selectedSquare)
                drawPiece(cell, board.cells[cell], g);
               else
               drawSquare(cell, g); 
            }
            g.setColor(0xFFFF66);
            g.drawRect(7, 13, 8 * tileWidth + 1, 8 * tileHeight + 1);
    }
    
    private void drawEmptyBoard(Graphics g) {
        for (int cell = 0; cell < BOARD_SIZE * BOARD_SIZE; ++cell) {
            drawSquare(cell, g);
        }
        g.setColor(0xFFFF66);
        g.drawRect(7, 13, 8 * tileWidth + 1, 8 * tileHeight + 1);
    }
    
    /**
     * A square is light when its row and column have the same parity. For example, cell 0 (row 0,
     * column 0) is light.
     */
    private void drawSquare(int cell,Graphics g) {
        Image sq;
        int i=board.rowOf(cell);
        int j =board.colOf(cell);
        if ((j % 2 == 0 && i % 2 == 0) || (j % 2 != 0 && i % 2 != 0)) {
            sq = lightTile;
        } else {
            sq = darkTile;
        }
        
        g.drawImage(sq, j * tileWidth + 0 + 8, i * tileHeight + 0 + 14,
                        Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Picks sheet column piece % 7. Codes below 6 use rows 0 and 1, and the rest use rows 2 and 3,
     * each on the light or dark variant. The tile is put together in pieceImage and then drawn at
     * the cell. Cells outside 0 to 63 are ignored.
     */
    private void drawPiece(int cell, int piece, Graphics target) {
        if(cell < 0 || cell > 63)
            return;
        boolean lightSquare,ghost;
        int row = piece / 6;
        ghost = row<1;
        int x = piece % 7;
        lightSquare = board.isLightSquare(cell);
        Graphics g = pieceImage.getGraphics();
        if(ghost)
            g.drawImage(tileSheet, -x * tileWidth, -(lightSquare ? 0 : 1) * tileHeight, Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(tileSheet, -x * tileWidth, -(lightSquare ? 2 : 3) * tileHeight, Graphics.TOP | Graphics.LEFT);
        target.drawImage(pieceImage, board.colOf(cell) * tileWidth + 0 + 8, board.rowOf(cell) * tileHeight
                                 + 0 + 14, Graphics.TOP | Graphics.LEFT);
    }
    
    private void drawCell(int cell,Graphics g) {
        if(board.cells[cell] != PieceCodes.PIECE_6 && cell != selectedSquare)
            drawPiece(cell, board.cells[cell], g);
        else
            drawSquare(cell, g);
    }

    /**
     * Fills the whole canvas, then the 128 by 129 play area starting at y -1.
     */
    private void fillBackground(int over, int under, Graphics g) {
        g.setColor(over);
        g.fillRect(0, 0, boardCanvas.getWidth(), boardCanvas.getHeight());
        g.setColor(under);
        g.fillRect(0, -1, 128, 129);
    }
    
    /**
     * Shows the current puzzle number out of 6. For example, with setting4 at 2 it shows "3/6".
     */
    private void drawMoveCount( Graphics g) {
        int solved = state.setting4 + 1;
        String title = "" + solved + "/" + 6;
        Font fnt = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        g.setFont(fnt);
        g.setColor(0x000099);
        g.fillRect(8, 0, fnt.stringWidth(title)+8-1, fnt.getHeight());
        g.setColor(0xFFFF66);
        g.drawString(title, 8, 1, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * A new record leads to the rankings for the current side; the no-record message restarts the
     * run with its legend up; any other message or the legend returns to play with the clock
     * running. The three flags are cleared on every other path.
     */
    private void resolveMessage() {
        idleTicks=0;
        if(newRecord)
        {                                                                                                    
            // Sets the ranking side so that Back from the table returns to this side.
            menuIndex = state.setting3-1;
            showRanking(state.setting3);
            
        }
        else 
        if(showingMessage && message.equals(StringTable.get(MI_NO_RECORD))){
               message="";
               resetGame();
               resetSelection();
               startGame();
               boardCanvas.repaint();
               showingMessage = false;
               return;
        } else
        if(showingMessage || finished) {
                message = "";
                highlightCursor = true;
                if(isAtTarget())
                    resetSelection();
                boardDirty = true;
                clearBackground = true;
                highlightCursor = true;
                if(GAME_MODE_TIMER == state.setting2){
                    showTimer = showBestTime = true;
                }
                boardCanvas.repaint();
                timeRunning=false;
            }
            newRecord = false;
            showingMessage=false;
            finished = false;
    }
    
    /**
     * Runs on the timer thread and is also called directly by keyPressed. In game, an overlay is
     * cleared on the fourth counted tick, and the clock gains a second while it runs. On the blank
     * screen, the start menu follows after four ticks.
     */
    protected void tick() {
        
        if(screenState == GS_GAME && boardCanvas.isShown()) {
            if(newRecord || showingMessage || finished) {
                idleTicks++;
                if(idleTicks > 3)
                    resolveMessage();
            }
            if(!timeRunning) {
                state.setting5++;
                shownTime = state.setting5;
            }
            boardCanvas.repaint();
        } else
        if(screenState == GS_BLANK && boardCanvas.isShown()) {
            idleTicks++;
            if(3 < idleTicks)
                showStartMenu();
        }
    }
    
    /**
     * Formats seconds as mm:ss, with 100 or more minutes shown as 99:59. For example, 125 becomes
     * "02:05".
     */
    private String formatTime(long time) {
        long minutes = time / 60;
        long seconds = time % 60;
        
        if (minutes > 99)
            return "99:59";
        
        String res = "";
        
        if(minutes < 10)
            res="0";
        res+=minutes+":";
        if(seconds < 10)
            res+="0";
        res+=seconds;
        return res;
    }
    
    /**
     * Centres the time on x 64, and in timer mode moves it 6 pixels left except on the record
     * screen.
     */
    private void drawTimer(Graphics g) {
        String timeToDraw = formatTime(shownTime);
        Font fnt = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        g.setFont(fnt);
        g.setColor(0x000099);
        int x=64 - fnt.stringWidth(timeToDraw) / 2;
        if(state.setting2 == GAME_MODE_TIMER&&!this.newRecord)
            x-=6;
        g.fillRect(x, 0, fnt.stringWidth(timeToDraw), fnt.getHeight());
        g.setColor(0xFFFF66);
        g.drawString(timeToDraw, x, 1, Graphics.TOP | Graphics.LEFT);
    }
    
     /**
      * Shows the record for the current level (slot setting1 - 1), right-aligned at x 120, or
      * 00:00 when there is none.
      */
     private void drawBestTime(Graphics g) {
        String best = "00:00";
        for(int t=0;slots != null && t< slots.length;++t)
            if(t+1 == state.setting1 && slots[t].score!=0) {
                int n=slots[t].score;
                    best = formatTime(n);
            }
        
        Font fnt = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        g.setFont(fnt);
        g.setColor(0x000099);
        int x=120 - fnt.stringWidth(best);
        g.fillRect(x, 0, fnt.stringWidth(best), fnt.getHeight());
        g.setColor(0xFFFF66);
        g.drawString(best, x, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The layers are drawn in order: trophy, background, board, the cell the cursor left, the
     * carried piece, cleanup after a wrong drop, highlight, message, legend, counters and timer.
     * Most of these depend on one-shot flags.
     */
    protected void paint(Graphics g) {

            if(!boardCanvas.isShown())
                return;
            
            if(newRecord) {
                drawTrophy(g);
            }
            
            if(clearBackground) {
                    fillBackground(0x000099, 0x000099, g);
                    clearBackground = false;
            }
            if(boardDirty) {
                if(finished)
                    drawEmptyBoard(g);
                else
                    drawBoard(g);
                boardDirty = false;
            }
            if(!inputReady) {
                // Redraws the cell under the old cursor position and allows the next key press.
                drawCell(previousCursor, g);
                inputReady=true;
            }

            if(dragging) {
                drawPiece(cursor, board.cells[selectedSquare], g);
            }
            
            // After a wrong drop, clearing selectedSquare lets drawCell draw the piece back on its
            // origin and restore the drop cell.
            if(targetSquare != -1 && !isAtTarget()) {
                drawCell(cursor, g);
                int l = selectedSquare;
                selectedSquare = -1;
                drawCell(l, g);
                targetSquare = -1;
            }
        
            // The cursor box is red, or blue while a piece is carried. When carried, the origin
            // square is also boxed in blue.
            if(highlightCursor) {
                g.setColor(255, 0, 0);
                if(dragging)
                    g.setColor(0, 0,255);
                g.drawRect(columnX(cursor) + 0 + 8,
                        rowY(cursor) + 0 + 14, tileWidth - 1, tileHeight - 1);
                if(dragging && cursor != selectedSquare) {
                    g.setColor(0, 0,255);
                    g.drawRect(columnX(selectedSquare) + 0 + 8,
                        rowY(selectedSquare) + 0 + 14, tileWidth - 1, tileHeight - 1);
                }
            }            
            if(showingMessage) {                                                  
                Font fnt=Font.getDefaultFont();
                drawMessage(message, 0x000099, 
                        0xFFFF66, 0xFFFF66,
                       g);
            }
            if(finished) {
                drawLegend(0x000099, 
                             0xFFFF66, g);
            }
            if(showTimer) {
                drawMoveCount(g);
            }
            if(showBestTime) {
                drawBestTime(g);
            }
            drawTimer(g);   
    }
    
    /**
     * Stops the clock and saves the settings.
     */
    protected void pauseGame() {
        timeRunning = true;
        saveState();
    }
    
    /**
     * The record screen keeps its counters hidden. Otherwise everything is redrawn, and the clock
     * runs again only if no message or legend is up.
     */
    protected void resume() {
        DeviceControl.setLights(0,100);
        if(newRecord) {
            pendingRedraw = true;
            highlightCursor = false;
            showTimer=false;
            showBestTime=false;
        } else {
            boardDirty = true;
            clearBackground = true;
            highlightCursor = true;
            if(GAME_MODE_TIMER == state.setting2) {
                    showTimer = showBestTime = true;
            }
            if(!finished && !showingMessage)
                timeRunning = false;
        }
        boardCanvas.repaint();
    }
    
    private void drawTrophy(Graphics g) {
         Image img = loadImage("/icons/trophy.png");
         fillBackground(0x666666, 0x666666, g);
         g.drawImage(img, 64-img.getWidth()/2, 64-img.getHeight()/2, Graphics.TOP|Graphics.LEFT);
    }
    
    public void saveState() {
        state.saveSettings();
    }
       
    /**
     * Zeroes the solved count and elapsed time and saves them, which also removes the continue and
     * restart menu entries.
     */
    public void resetGame() {
        state.setting4=0;
        state.setting5 = 0;
        state.saveSettings();
    }
}
