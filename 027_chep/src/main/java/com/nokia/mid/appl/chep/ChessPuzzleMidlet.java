/*
 * Runs a MIDP chess puzzle game: a splash screen, list menus for puzzle type, level and mode,
 * high-score forms, and a canvas where the player moves a cursor over an 8x8 board to make the one
 * solving move. A one-second Timer task drives the splash timeout, the game clock and the
 * automatic dismissal of overlays through UpdateClock, while key presses arrive through
 * PuzzleKeyPressed, so the timer thread and the UI thread touch the same flag fields. Painting is
 * incremental: PaintPuzzleScr draws only what flags such as m_DrawBoard and m_SqPainted ask for,
 * then clears them. Settings and in-progress counts are stored through ChessRMS by SaveGame, and
 * the main menu gains resume entries whenever saved progress is non-zero.
 */
package com.nokia.mid.appl.chep;

import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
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

public class ChessPuzzleMidlet extends MIDlet implements CommandListener {
	/**
	 * Set by the constructor and cleared by QuitApp; static helpers such as QuitApp reach the
	 * running MIDlet through it.
	 */
	static ChessPuzzleMidlet instance;

	private Display m_Display;

	/**
	 * Rebuilt from scratch by every InitMenuScr call, so it always holds the list currently shown
	 * or last shown; commandAction reads its selection.
	 */
	public  List    m_ListScr;
	public  FullCanvasScreen m_FullCanvasScreen;
	/**
	 * Recreated by InitFormScr for the instruction, high-score and reset-confirmation screens.
	 */
	public  Form    m_FormScr;

	public  ChessRMS  m_ChessRMS;
	protected Timer m_Timer;

	/**
	 * Eight slots indexed by puzzle type minus one, so types 1..8 map to slots 0..7.
	 */
	public HighScores m_HighScoreArray[];
	// Generic Menu Commands
	public  Command m_CommandSelect;
	public  Command m_CommandBack;
	public  Command m_CommandExit;
	public  Command m_CommandMore;
	public  Command m_CommandOK;

	//Screen ids
	protected int m_CurrentScreen;
	/**
	 * Screen that was current before the last switch; pauseApp and destroyApp check it so progress
	 * is saved even when a menu covers the puzzle.
	 */
	protected int m_LastScreen;
	/**
	 * Screen ids are plain instance fields assigned in the constructor and compared with
	 * m_CurrentScreen to route commands and timer ticks.
	 */
	protected int MAIN_MENU_SCR;
	protected int MODE_MENU_SCR;
	protected int PUZZLE_MENU_SCR;
	protected int HIGHSCORE_MENU_SCR;
	protected int SPLASH_SCR;
	protected int PUZZLE_SCR;
	protected int LEVEL_MENU_SCR;
	protected int HIGHSCORE_DIS_SCR;
	protected int HIGHSCORE_DEL_SCR;
	protected int INSTRUCTION_SCR;
	
	/**
	 * Mode values double as list indices in the mode menu: index 0 selects casual, index 1 timed.
	 */
	protected int TIMED_MODE;
	protected int CASUAL_MODE;

	/**
	 * Sprite sheet of 7 columns by 4 rows; columns 0..5 hold pieces, column 6 holds the light and
	 * dark square tiles, rows 0 and 1 are white pieces on light and dark squares, rows 2 and 3 are
	 * black pieces.
	 */
	protected final Image m_Pieces;              //chessmen images used for graphics

	/**
	 * Encodes piece type and level together: (menu index + 1) * 2 for level 1, one less for level
	 * 2, so level-1 types are even and level-2 types are odd.
	 */
	private int m_PuzzleType;
	private int m_Mode;
	private int m_Level;
	/**
	 * Progress restored when a session is resumed; both zero means there is nothing to resume and
	 * no resume entries appear in the main menu.
	 */
	private int m_SavedSolvedCount;
	private int m_SavedClockCount;
	/**
	 * Raw index chosen in the last menu, including any resume entries at the top, used to reselect
	 * an entry when returning.
	 */
	private int m_LastSelectedMenuIndex;
	private String m_AppMessage;

	/**
	 * True while the main menu shows the resume entry (and, in casual mode, a second extra entry),
	 * shifting the fixed entries down by one or two.
	 */
	private boolean m_PlayMenu;
	private int m_ScreenWidth;
	private int m_ScreenHeight;
	/**
	 * Left and top offsets of the 128x128 play area inside the canvas; both are zero here, and
	 * every drawing position adds them.
	 */
	private int m_ScreenLPT;
	private int m_ScreenTPT;
	/**
	 * Pixel offset of the board's top-left corner inside the play area.
	 */
	private int m_BrdXOffSet;
	private int m_BrdYOffset;

	private ChessBoard m_Board;
	/**
	 * Off-screen buffer one square in size into which DrawPiece composes a sprite before blitting
	 * it to the screen.
	 */
	private Image  m_PieceCopy;

	private boolean m_GameImagesInit;
	/**
	 * Set around the puzzle-start branch of MainMenuScreenDone so a second selection during
	 * initialisation is ignored.
	 */
	private boolean m_PuzzleInitLocked;

	private Image m_BlackSquareImage, m_WhiteSquareImage;
	private int m_PieceWidth, m_PieceHeight;
	/**
	 * Squares are 0..63, eight per row; -1 means no square has been picked or dropped.
	 */
	private int m_FromSquare, m_ToSquare;
	private boolean m_IsDragging;
	/**
	 * Cursor square; 36 is used as the starting square whenever a puzzle screen or drill begins.
	 */
	private int m_HighLightSq;
    private int m_OldHighLightSq;

	/**
	 * Paint-request flags: each is checked in PaintPuzzleScr, and several are cleared after
	 * drawing so later repaints touch only the changed parts.
	 */
	private boolean m_DrawBoard;
	private boolean m_DrawGameSettings;
	private boolean m_DrawSolCount;
	private boolean m_DrawTopScore;
	private boolean m_DrawTextBox;
	private boolean m_DrawDisplayBounds; 
    private boolean m_DrawHighlightCursors;
    private boolean m_TrophyDisplayed;
    private boolean m_DrawTrophy;
    /**
     * Handshake between input and painting: set false when the cursor moves and back to true once
     * PaintPuzzleScr has restored the square the cursor left, and further moves are ignored until
     * then.
     */
    private boolean m_SqPainted;
    
    /**
     * Seconds on the game clock; also reused to time the splash screen.
     */
    private int m_ClockCount;
    /**
     * Value the clock widget shows; kept separate so the final time can stay on screen after
     * m_ClockCount is reset for the next round.
     */
    private int m_ClockDisplay;
    private boolean m_PauseClock;
	/**
	 * Ticks an overlay has been visible; the overlay is dismissed once it exceeds m_DismissSec.
	 */
	private int m_DismissCount;
    private int m_DismissSec;
    private int m_PuzzlesSolved;
    /**
     * Puzzles per timed round; reaching it ends the round and checks the high score.
     */
    private int m_MaxSolvedCount;
    private int m_TimePenalty;

	/**
	 * Sets up screens, commands, images and stored settings, then shows the canvas on the splash
	 * screen; the countdown timer starts here, firing at once and then every second.
	 */
	public ChessPuzzleMidlet() {
		/* Screen ids */
		MAIN_MENU_SCR = 1;
		MODE_MENU_SCR = 2;
		PUZZLE_MENU_SCR = 3;
		HIGHSCORE_MENU_SCR = 4;
		SPLASH_SCR = 5;
		PUZZLE_SCR = 6;
		LEVEL_MENU_SCR = 7;
		HIGHSCORE_DIS_SCR = 8;
		HIGHSCORE_DEL_SCR = 9;
		INSTRUCTION_SCR = 10;
		
		TIMED_MODE = 1;
		CASUAL_MODE = 0;
		
		m_LastSelectedMenuIndex = 0;
		m_AppMessage = "";
        m_PlayMenu = false;
		m_ScreenWidth = 128;
		m_ScreenHeight = 128;
        m_BrdXOffSet = 8;
        m_BrdYOffset = 14;
        m_HighScoreArray = null;
        m_CurrentScreen = 0;
        m_LastSelectedMenuIndex = 0;
        m_LastScreen = 0;
        
		m_GameImagesInit = false;
        m_PuzzleInitLocked = false;
        m_SqPainted = true;
        m_DismissSec = 1;

        instance = this;

		m_Display = Display.getDisplay(this);

		// Loaded before the canvas is created; CreateImage returns null if loading fails.
		m_Pieces = CreateImage("/icons/cp.png");
		m_FullCanvasScreen = new FullCanvasScreen(this);
		m_ChessRMS = new ChessRMS();

		m_CommandSelect = new Command(Local.getText(23), Command.OK, 1);
		m_CommandBack = new Command(Local.getText(6), Command.BACK, 1);
		m_CommandOK = new Command(Local.getText(19), Command.OK, 1);
		m_CommandExit = new Command(Local.getText(28), Command.EXIT, 1);

		m_ScreenLPT = 0;
		m_ScreenTPT = 0;

		m_Timer = new Timer(); 
		// Runs on the Timer's own thread, so UpdateClock and everything it calls execute outside
		// the UI event thread.
		m_Timer.scheduleAtFixedRate(new CountDown(this), 0, 1 * 1000); 
		m_Board = new ChessBoard (m_ChessRMS);

		// The array is handed to ManageScoreRecord with record index 0 before any slot is read by
		// the high-score screens.
		m_HighScoreArray = new HighScores[8];
		m_ChessRMS.ManageScoreRecord(0, 0, "00/00", m_HighScoreArray);

		// The splash screen is counted down by UpdateClock, which opens the main menu after a few
		// ticks.
		m_CurrentScreen = SPLASH_SCR;
        m_ChessRMS.LoadUserSettings();

		// Copies the stored settings and saved progress into the working fields that the menus and
		// the puzzle screen use.
		m_PuzzleType = m_ChessRMS.m_UserPuzzleType;
		m_Mode = m_ChessRMS.m_UserPuzzleMode;
		m_Level = m_ChessRMS.m_UserPuzzleLevel;
		m_SavedSolvedCount = m_ChessRMS.m_UserSolvedCount;
		m_SavedClockCount = m_ChessRMS.m_UserClockCount;
        
        setCurrentDisplayable(m_FullCanvasScreen);
	}

	public static ChessPuzzleMidlet getInstance() {
		return instance;
	}
	
    /**
     * Remembers the last displayable passed to setCurrentDisplayable; for the alert variant it
     * records the screen shown after the alert, not the alert.
     */
    Displayable curDisplay = null;
    
    public void setCurrentDisplayable(Displayable nextDisplay) {
    	curDisplay = nextDisplay;
    	Display.getDisplay(this).setCurrent(nextDisplay);
    }
    
    public void setCurrentDisplayable(Alert alert, Displayable nextDisplay) {
    	curDisplay = nextDisplay;
    	Display.getDisplay(this).setCurrent(alert, nextDisplay);
    }
    
    public Displayable getCurrentDisplayable() {
    	return curDisplay;
    }
    
	/**
	 * Turns on the lights and, only when a displayable is already current, builds the main menu;
	 * otherwise the main menu is reached from the splash screen through UpdateClock and Dismiss.
	 */
	public void startApp() {
		DeviceControl.setLights(0, 100);
		if (m_Display.getCurrent() != null) {
			int   nMainMenuIDs[] = { 17, 21, 14, 12, 25, 13 };
			InitMenuScr(MAIN_MENU_SCR, nMainMenuIDs, Local.getText(0), null, null, 0);
	
		}
	}
	/**
	 * Pausing while the puzzle is current or was just left snapshots the clock and solved count
	 * through PausePuzzleGame.
	 */
	public void pauseApp() {
		if (m_CurrentScreen == PUZZLE_SCR || m_LastScreen == PUZZLE_SCR )
  		   PausePuzzleGame();
	}
	public void destroyApp(boolean notGraceful) {
		if (m_CurrentScreen == PUZZLE_SCR || m_LastScreen == PUZZLE_SCR )
  		   PausePuzzleGame();
	}

	/**
	 * Runs destroyApp first so an active puzzle is saved, then ends the MIDlet and drops the
	 * static reference.
	 */
	public static void QuitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Maps a raw main-menu index to an action; with resume entries present the index is shifted
	 * down before the switch, e.g. in casual mode with both extra entries, raw index 3 reaches
	 * case 1.
	 */
	private void MainMenuScreenDone(int aDefaultSelectedIndex) {
		m_LastSelectedMenuIndex = aDefaultSelectedIndex;

		// Index 0 is the resume entry; in casual mode index 1 starts a fresh drill, which resets
		// the clock and saved progress, loads the next puzzle and then falls through to the resume
		// path as option 0.
		if( m_PlayMenu) {
			int nSelectedOption = aDefaultSelectedIndex;
			aDefaultSelectedIndex--;
            m_PlayMenu = false;
			if( m_Mode == CASUAL_MODE ){
				aDefaultSelectedIndex--;
    			if ( 1 == nSelectedOption ) {
                    m_ClockCount = 0;
                    m_ClockDisplay = m_ClockCount;
                    SaveGame(true);
    				NextDrill();
    		        m_AppMessage = "";
    		        m_DrawTextBox = false;
                    nSelectedOption--;
                }
			}
    			
    		if( 0 == nSelectedOption) {
                // Images are cut only once, so the first entry goes through InitPuzzleScr; later
                // entries just return to the canvas with the existing board state.
                if (!m_GameImagesInit) {
    			    InitPuzzleScr();
                } else {
                    m_LastScreen = m_CurrentScreen;
                    m_CurrentScreen = PUZZLE_SCR;
        		    setCurrentDisplayable(m_FullCanvasScreen);
                }
    			return;
    		}
        }
        
		// The cases follow the order of the six fixed entries built by InitMenuScr for the main
		// menu.
		switch( aDefaultSelectedIndex ) {
			case 0:
			{
				// guards against re-entrant puzzle initialisation
				if (m_PuzzleInitLocked)
					break;
				m_PuzzleInitLocked = true;
				// A new game discards any saved progress before the puzzle screen is initialised
				// from those now-zero counts.
				SaveGame(true);
				InitPuzzleScr();
				m_PuzzleInitLocked = false;
			}
			break;

			case 1:
			{
				int   nPiecesMenuIDs[] = { 15, 16, 5, 27 };
				InitMenuScr(PUZZLE_MENU_SCR, nPiecesMenuIDs, Local.getText(21), null, null, 0);
			}
			break;

			case 2:
			{
				int nLevelMenuIDs[] = { 11, 10 };
				InitMenuScr(LEVEL_MENU_SCR, nLevelMenuIDs, Local.getText(14), null, null, 0);
			}
			break;

			case 3:
			{
				int nViewMenuIDs[] = { 7, 24 };
				InitMenuScr(MODE_MENU_SCR, nViewMenuIDs, Local.getText(12), null, null, 0);
			}
			break;
			
			case 4:
			{
				int   nHighScMenuIDs[] = { 11, 10, 22 };
				InitMenuScr( HIGHSCORE_MENU_SCR, nHighScMenuIDs, Local.getText(25), null, null, 0);
			}
			break;			

			case 5:
			{
                // Joins the three help texts with blank lines between them for a single form item.
                String sHelpText = "";

				short nHelpMsgIDs[] = {
					1, 2, 3
				};

				for (int i=0; i < nHelpMsgIDs.length; ++i) {
					String sHelpMsg = Local.getText(nHelpMsgIDs[i]);
					sHelpMsg += "\n\n";
					sHelpText = sHelpText + sHelpMsg;
				}

				InitFormScr(Local.getText(13), sHelpText, INSTRUCTION_SCR);
			}
			break;

			default: break;
		}
	}

	/**
	 * Returns null when the resource cannot be loaded, after printing the exception; callers that
	 * draw the result rely on the image existing.
	 */
	private Image CreateImage (String Name) {
		Image image = null;
		try {
			image = Image.createImage(Name);
		} catch(Exception e) {
			System.out.println(e.toString());
		}

		return image;
	}

	/**
	 * Builds a new implicit list for the given screen; when both alert strings are set, a
	 * one-second alert with the arrow icon is shown first and the list follows it, otherwise the
	 * list is shown directly at the end.
	 */
	private void  InitMenuScr(int nScreenID, int nMenuIDs[], String sTitle, String aSaveAlertText, String aSaveText, int nDefaultSelectedIndex) {
		m_ListScr = new List("", List.IMPLICIT);
		m_ListScr.removeCommand( m_CommandOK );
		m_ListScr.removeCommand( m_CommandBack);
		m_ListScr.removeCommand( m_CommandExit );
        
        if( null != aSaveText && null != aSaveAlertText ){
            Image img = CreateImage("/icons/arrow.png");
            Alert aAlert = new Alert(aSaveAlertText, aSaveText, img, null);
            aAlert.setTimeout(1000);
     		    setCurrentDisplayable(aAlert, m_ListScr);
        }
        
		// Any saved progress turns on the resume entries; the flag is only cleared by
		// SaveGame(true) or by choosing an entry in MainMenuScreenDone.
		if ( 0 != m_SavedSolvedCount || 0 != m_SavedClockCount ){
            m_PlayMenu = true;
        }
  
        if( m_PlayMenu && MAIN_MENU_SCR == nScreenID) {
            m_ListScr.append(Local.getText(8), null);
        }
        
		if( m_Mode == CASUAL_MODE && m_PlayMenu && MAIN_MENU_SCR == nScreenID) {
            m_ListScr.append(Local.getText(18), null);
        }
      
        for (int i = 0; i < nMenuIDs.length; ++i) {
            String sMenuItem = Local.getText(nMenuIDs[i]);
            m_ListScr.append(sMenuItem, null);
        }

        // For the settings menus the current setting overrides the passed default, e.g. level 2
        // selects index 1 and mode 1 selects index 1.
        int nDefIndex = nDefaultSelectedIndex;
        if (LEVEL_MENU_SCR == nScreenID ) {
            nDefIndex = m_Level - 1;
        } else if (MODE_MENU_SCR == nScreenID ){
            nDefIndex = m_Mode;
        } else if (PUZZLE_MENU_SCR == nScreenID) {
            // Inverts the type encoding: type 3 at level 2 gives (3+1)/2-1 = 1, and type 4 at
            // level 1 gives 4/2-1 = 1, both selecting the second entry.
            int nType = m_PuzzleType < 0 ? 1 : m_PuzzleType;
            if( 2 == m_Level )
                nType++;
            nType /= 2;
            nType--;
            nDefIndex = nType;
        }
        
        // An out-of-range default leaves the list's own selection unchanged.
        if( nDefIndex >= 0 && nDefIndex < m_ListScr.size())
            m_ListScr.setSelectedIndex( nDefIndex, true);
        
        // Only the list titled with the main-menu text gets Exit; every other list gets Back.
        if( 0 == sTitle.compareTo( Local.getText(0))) {
            m_ListScr.addCommand(m_CommandExit);
        }
        else {
            m_ListScr.addCommand(m_CommandBack);
        }

		m_ListScr.setCommandListener(this);
		m_ListScr.setTitle(sTitle);
		// Screen bookkeeping is updated even when an alert is shown first, so commands are routed
		// by the list's screen id.
		m_LastScreen = m_CurrentScreen;
		m_CurrentScreen = nScreenID;
        if( null == aSaveText && null == aSaveAlertText )
		    setCurrentDisplayable(m_ListScr);
	}

	//-----------------------------------------------------------------------
	// commandAction method
	//-----------------------------------------------------------------------
	public void commandAction(Command aCommand, Displayable aCallingScreen) {
        // Routes commands by checking, in order, main menu selection, reset confirmation,
        // high-score menu, high-score display, Exit and Back, and finally the three settings
        // menus, which fall through to the common save-and-return code at the end.
        m_DrawTrophy = false;
        String sTitle = null;
        String sMessage = null;
		if( (aCommand == m_CommandSelect || Command.SCREEN == aCommand.getCommandType()) && m_CurrentScreen == MAIN_MENU_SCR ) {
			MainMenuScreenDone( m_ListScr.getSelectedIndex());
			return;
		}

		// OK clears every stored time that is non-zero, writing each slot as record i+1, then
		// returns to the high-score menu with a confirmation alert and entry 2 selected.
		if( m_CurrentScreen == HIGHSCORE_DEL_SCR ) {
			if(aCommand == m_CommandOK) {
				for(int i=0; (m_HighScoreArray != null) && (i < m_HighScoreArray.length); i++ ) {
					if( 0 != m_HighScoreArray[i].m_playerTime) {
						m_HighScoreArray[i].m_playDate = "00/00";
						m_HighScoreArray[i].m_playerTime = 0;
						m_ChessRMS.ManageScoreRecord(i+1, 0, "00/00", m_HighScoreArray);
					}
				}
                int nMenuIDs[] = { 11, 10, 22 };
                InitMenuScr(HIGHSCORE_MENU_SCR, nMenuIDs, Local.getText(25), Local.getText(25), Local.getText(22), 2);
				return;
			}

			if( aCommand == m_CommandBack ) {
                int nMenuIDs[] = { 11, 10, 22 };
                InitMenuScr( HIGHSCORE_MENU_SCR, nMenuIDs, Local.getText(25), null, null, 2);
				return;
			}
		}

		if( (aCommand == m_CommandSelect || Command.SCREEN == aCommand.getCommandType()) && m_CurrentScreen == HIGHSCORE_MENU_SCR ) {
			// Entry 2 is the reset entry; entries 0 and 1 open the list of times for level 1 or 2.
			if( m_ListScr.getSelectedIndex() == 2) {
				InitResetHighScoreDisScr();
                return;
            }
			m_LastSelectedMenuIndex = m_ListScr.getSelectedIndex();
			InitHighScoreDisScr( m_ListScr.getSelectedIndex() + 1);
			return;
		}

		if( aCommand == m_CommandBack && m_CurrentScreen == HIGHSCORE_DIS_SCR) {
            int nMenuIDs[] = { 11, 10, 22 };
            InitMenuScr( HIGHSCORE_MENU_SCR, nMenuIDs, Local.getText(25), null, null, m_LastSelectedMenuIndex);
			return;
		}

		if( aCommand == m_CommandExit && m_CurrentScreen == MAIN_MENU_SCR) {
			QuitApp();
			return;
		}

		if( aCommand == m_CommandBack) {
			int  nDefaultIndex = m_LastSelectedMenuIndex;
			// Returning from the high-score menu reselects its own main-menu entry: index 4, plus
			// one for the resume entry and one more in casual mode.
			if( m_CurrentScreen == HIGHSCORE_MENU_SCR ) {
                nDefaultIndex = 4;
                if( m_PlayMenu) {
                    nDefaultIndex++;
    				if( m_Mode == CASUAL_MODE)
                        nDefaultIndex++;
                }
            }
            int nMenuIDs[] = { 17, 21, 14, 12, 25, 13 };
            InitMenuScr(MAIN_MENU_SCR, nMenuIDs, Local.getText(0), null, null, nDefaultIndex);                                                                                         
			return;
		}

		// The settings path below calls SaveGame(true), which removes the resume entries, so the
		// remembered raw index is shifted down to match the shorter menu.
		int nDefaultIndex = m_LastSelectedMenuIndex;
		if( m_PlayMenu) {
			nDefaultIndex--;
			if( m_Mode == CASUAL_MODE)
                nDefaultIndex--;
		}
			
		if( (aCommand == m_CommandSelect || Command.SCREEN == aCommand.getCommandType()) && m_CurrentScreen == LEVEL_MENU_SCR ) {
            sTitle = Local.getText(14);
            sMessage = m_ListScr.getString( m_ListScr.getSelectedIndex() );
    		// Changing the level flips the parity of the type so it keeps the same piece type,
    		// e.g. type 3 becomes 4 when level 1 is chosen.
    		m_Level = m_ListScr.getSelectedIndex() + 1;
            if( 1 == m_PuzzleType % 2 && m_Level == 1 ){
                m_PuzzleType++;
            }
            else if( 0 == m_PuzzleType % 2 && m_Level == 2 ) {
                m_PuzzleType--;
            } 
		}

		if( (aCommand == m_CommandSelect || Command.SCREEN == aCommand.getCommandType()) && m_CurrentScreen == MODE_MENU_SCR ) {
            sTitle = Local.getText(12);
            sMessage = m_ListScr.getString( m_ListScr.getSelectedIndex() );
            m_Mode = m_ListScr.getSelectedIndex();
		}

		if( (aCommand == m_CommandSelect || Command.SCREEN == aCommand.getCommandType()) && m_CurrentScreen == PUZZLE_MENU_SCR ) {
            sTitle = Local.getText(21);
            sMessage = m_ListScr.getString( m_ListScr.getSelectedIndex() );
			// Encodes the chosen entry with the current level, e.g. index 1 at level 2 gives
			// (1+1)*2-1 = 3.
			m_PuzzleType = m_ListScr.getSelectedIndex() + 1;
			m_PuzzleType *=2;
            if( 2 == m_Level)
                m_PuzzleType--;
		}
        
        // Any change of setting discards saved progress and stores the new settings, and the alert
        // then shows the menu title and chosen entry.
        SaveGame(true);
        
        int nMenuIDs[] = { 17, 21, 14, 12, 25, 13 };
        InitMenuScr(MAIN_MENU_SCR, nMenuIDs, Local.getText(0), sTitle, sMessage, nDefaultIndex);
	}

	/**
	 * Returns the text id for the current mode, or 0 when the mode matches neither value.
	 */
	private short   GetModeTextID() {
		if( CASUAL_MODE == m_Mode)
			return 7;
		else if( TIMED_MODE == m_Mode)
			return 24;
		return 0;
	}

	private short   GetLevelTextID() {
		short nLevel = 0;

		if( 1 == m_Level)
			nLevel = 11;
		else if( 2 == m_Level)
			nLevel = 10;

		return nLevel;
	}

	/**
	 * Each pair of type values shares one piece-type text, since the pair differs only by level.
	 */
	private short   GetTypeTextID() {
        if( 1 == m_PuzzleType || 2 == m_PuzzleType)
            return 15;
		else if( 3 == m_PuzzleType || 4 == m_PuzzleType)
			return 16;
		else if( 5 == m_PuzzleType || 6 == m_PuzzleType)
			return 5;
		else if( 7 == m_PuzzleType || 8 == m_PuzzleType)
			return 27;
            
		return 0;
	}

    protected void keyPressed(int aKeyCode) {
        PuzzleKeyPressed(aKeyCode);
    }


/**
 * Timer task that forwards each tick to UpdateClock, but only while the puzzle or splash screen is
 * current.
 */
static protected class CountDown extends TimerTask { 
    
    private final ChessPuzzleMidlet owner;

    protected CountDown (final ChessPuzzleMidlet midlet) { 
        owner = midlet; 
    }
    public void  run ( ) { 
        if ((owner.m_CurrentScreen !=  owner.PUZZLE_SCR) && (owner.m_CurrentScreen !=  owner.SPLASH_SCR)) 
            return; 

        owner.UpdateClock();
    } 
}

	/**
	 * Replaces the form with one holding a single text item; only the reset-confirmation screen
	 * gets OK, and every form gets Back.
	 */
	private void InitFormScr(String Title, String Text, int nScreenID) {
		m_FormScr   = new Form(Title);
		m_FormScr.removeCommand(m_CommandSelect);
		m_FormScr.removeCommand(m_CommandOK);
		if( HIGHSCORE_DEL_SCR == nScreenID ) {
			m_FormScr.addCommand(m_CommandOK);
		}
		m_FormScr.addCommand(m_CommandBack);
		m_FormScr.setCommandListener(this);
		if( m_FormScr.size() > 0 )
			m_FormScr.delete(0);

		m_FormScr.append(new StringItem(null, Text));

		m_LastScreen = m_CurrentScreen;
		m_CurrentScreen = nScreenID;

		setCurrentDisplayable(m_FormScr);
	}

	private void InitResetHighScoreDisScr() {
		String  sResetText = Local.getText(4);

		InitFormScr(Local.getText(25), sResetText, HIGHSCORE_DEL_SCR);
	}


    /**
     * Stores a new best time for the current type, capped at 5999 seconds, which FormatTime shows
     * as 99:59; the array is rebuilt first if it is missing or shorter than eight slots.
     */
    private void UpdateHighScores(int aClockCount) {

        if (m_HighScoreArray == null || m_HighScoreArray.length < 8) {
            m_HighScoreArray = new HighScores[8];
            m_ChessRMS.ManageScoreRecord(0, 0, "00/00", m_HighScoreArray); 
        } 
        if (aClockCount > 5999)
            aClockCount = 5999;
                   
        m_HighScoreArray[m_PuzzleType - 1].m_playDate = "00/00";
        m_HighScoreArray[m_PuzzleType - 1].m_playerTime = aClockCount;
        m_ChessRMS.ManageScoreRecord(m_PuzzleType, aClockCount, "00/00", m_HighScoreArray);
    }

	/**
	 * Lists the times for one level: level 1 takes odd slots (even types) and level 2 even slots
	 * (odd types), each preceded by its piece-type name in menu order, with 00:00 for an empty
	 * slot.
	 */
	private void InitHighScoreDisScr(int nLevel) {
		String  sHighScoreText = "";
		 short  nPieceTypeIndex = 0;
		short[] nPieceTypeMenuIDs = {
			15, 16, 5, 27
		};

		for(int i=0; (m_HighScoreArray != null) && (i < m_HighScoreArray.length); i++) {
			if( (nLevel == 1 &&  0 != i % 2) || (nLevel == 2 && 0 == i % 2) ) {
				sHighScoreText = sHighScoreText + Local.getText(nPieceTypeMenuIDs[nPieceTypeIndex]) + "\n";
				nPieceTypeIndex++;
				String sDrillTime;
				int nSolvedClockTime = m_HighScoreArray[i].m_playerTime;
				if ( 0 == nSolvedClockTime)
					sDrillTime = "00:00";
				else
					sDrillTime = FormatTime( nSolvedClockTime );

				sHighScoreText = sHighScoreText + sDrillTime + "\n";
			}
		}
		InitFormScr(Local.getText(25), sHighScoreText, HIGHSCORE_DIS_SCR);
	}

//-----------------------------------------------------------------------

	protected void PaintSplashScr(Graphics g) {
        Image splascrnImage = CreateImage("/icons/Icon.png");

		DrawDisplayBounds(102, 102, g);

        g.drawImage(splascrnImage, m_ScreenLPT + 43, m_ScreenTPT + 23, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x38, 0x38, 0xB2);      
        for (int i = 73; i < 99; i = i+2) {
           g.drawLine(m_ScreenLPT, m_ScreenTPT + i, m_ScreenLPT + m_ScreenWidth - 1, m_ScreenTPT + i); 
        }

		String sSplashScrText = Local.getText(0);
        Font nSplashFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(nSplashFont);
		g.setColor(0xFF, 0xCA, 0x65);
        int nFontWidth = nSplashFont.stringWidth(sSplashScrText);
        int nX = (m_ScreenWidth / 2 - nFontWidth / 2) ;
        g.drawString(sSplashScrText, nX, m_ScreenTPT + 80, Graphics.TOP | Graphics.LEFT);

	}

    /**
     * Called from UpdateClock once the splash screen has been shown for long enough.
     */
    protected void Dismiss() {
        int nMenuIDs[] = { 17, 21, 14, 12, 25, 13 };
        InitMenuScr(MAIN_MENU_SCR, nMenuIDs, Local.getText(0), null, null, 0);
    }

//-----------------------------------------------------------------------

	private void InitPuzzleScr() {
		m_IsDragging = false;
        m_AppMessage = "";
        m_DrawGameSettings = true;
        m_DismissCount = 0;
        m_DrawHighlightCursors = false;
        m_FromSquare = -1;
        m_ToSquare = -1;
        m_HighLightSq = 36;
        m_OldHighLightSq = 36;
        m_PuzzlesSolved = m_SavedSolvedCount;
        m_MaxSolvedCount = 6;
        m_TimePenalty = 30;
		m_DrawBoard = true;
        m_TrophyDisplayed = false;
        m_DrawTrophy = false;
		m_DrawSolCount = false;
		m_DrawTopScore = false;
		m_PauseClock = true;

		if (TIMED_MODE == m_Mode) {
		    m_DrawSolCount = true;
		    m_DrawTopScore = true;
        }

		if( !m_GameImagesInit ) {
    		// Square size is the sprite sheet divided into its 7 columns and 4 rows.
    		m_PieceWidth = m_Pieces.getWidth()/7;
    		m_PieceHeight = m_Pieces.getHeight()/4;
            m_PieceCopy = Image.createImage(m_PieceWidth, m_PieceHeight);
	        InitPuzzleImages();
        }
        
        m_ClockCount = m_SavedClockCount;
        m_ClockDisplay = m_ClockCount;    
		// The display is switched only when the canvas is not already the current puzzle screen,
		// e.g. when a round restarts after a missed high score.
		if (!(m_CurrentScreen == PUZZLE_SCR && m_Display.getCurrent() == m_FullCanvasScreen)) {
		    m_LastScreen = m_CurrentScreen;
		    m_CurrentScreen = PUZZLE_SCR;
            setCurrentDisplayable(m_FullCanvasScreen);
	    }
	}
    
    /**
     * Pixel offset of a square inside the board, before the screen and board offsets are added.
     */
    private int GetSquareX(int aSquare) {
        return m_Board.GetColumn(aSquare) * m_PieceWidth;
    }

    private int GetSquareY(int aSquare) {
        return m_Board.GetRow(aSquare) * m_PieceHeight;
    }
    
    /**
     * Does nothing if the main menu list is already shown; otherwise it marks the game as
     * resumable and rebuilds the main menu.
     */
    protected void displayMenu() {
      Displayable d = Display.getDisplay(this).getCurrent();
      if (d instanceof List
            && ((List) d).getTitle()
                  .equals(Local.getText(0))) {
         return;
      }
      m_PlayMenu = true;
      int nMenuIDs[] = { 17, 21, 14, 12, 25, 13 };
      InitMenuScr(MAIN_MENU_SCR, nMenuIDs, Local.getText(0), null, null, 0);
   }

    /**
     * While an overlay is shown, any key except -7 only hastens its dismissal; otherwise keys -6
     * and -7 leave for the menu and the game actions move or pick the cursor.
     */
    protected void PuzzleKeyPressed(int nKeyCode) {
        if (!(m_TrophyDisplayed || m_DrawTextBox || m_DrawGameSettings) || -7 == nKeyCode ) {
            // Until a board is loaded only -7 is accepted.
            if (!m_Board.IsBoardLoaded() && -7 != nKeyCode ) return;
            if( -6 == nKeyCode || -7 == nKeyCode ){
                if( m_DrawGameSettings){
                    // Setting the dismiss count to 5 exceeds m_DismissSec, so the UpdateClock call
                    // dismisses the overlay at once instead of waiting for the timer.
                    m_DismissCount = 5;
                    UpdateClock();
                }
                displayMenu();
                return;
            }
            if( !m_SqPainted) return;
            m_OldHighLightSq =  m_HighLightSq;
            m_SqPainted = false;
			// Game actions are the Canvas constants FIRE (8), LEFT (2), RIGHT (5), UP (1) and DOWN
			// (6); FIRE alternately picks up and drops a piece.
			if(8 == ((Canvas)m_FullCanvasScreen).getGameAction(nKeyCode))
			{
                if (m_IsDragging)
                    DropPiece();
                else
			        DragPiece();
			}
			else if(2 == ((Canvas)m_FullCanvasScreen).getGameAction(nKeyCode))
                GetHighLightSquare(-1);
			else if(5 == ((Canvas)m_FullCanvasScreen).getGameAction(nKeyCode))
                GetHighLightSquare(1);
			else if(1 == ((Canvas)m_FullCanvasScreen).getGameAction(nKeyCode))
                GetHighLightSquare(-8);
			else if(6 == ((Canvas)m_FullCanvasScreen).getGameAction(nKeyCode))
                GetHighLightSquare(8);
			else
				return;
			((Canvas)m_FullCanvasScreen).repaint(); 
            return;
		}
       
       // Reached when an overlay blocks input; forcing dismissal here lets a key skip the wait.
       m_DismissCount = 5; 
       UpdateClock();
       
    }

    // Moves the cursor by nDir squares, wrapping around the board edges
    private void GetHighLightSquare(int nDir) {

        // Wraps before moving: 0 going left becomes 63, 63 going right becomes 0, square 3 going
        // up becomes 59, square 60 going down becomes 4, and row ends step into the next or
        // previous row.
        if (m_HighLightSq == 0 && nDir < 0) m_HighLightSq = 64;
        if (m_HighLightSq == 63 && nDir > 0) m_HighLightSq = -1;
        if (m_HighLightSq > 0 && m_HighLightSq < 8 && nDir == -8) m_HighLightSq += 64;
        if (m_HighLightSq > 55 && m_HighLightSq < 63 && nDir == 8) m_HighLightSq -= 64;

        m_HighLightSq += nDir;
    }

    /**
     * Only values below 6 can be picked up; 6 marks an empty square.
     */
    private void DragPiece() {
        if( m_Board.m_PieceArray[m_HighLightSq] >= 6 ) return;

        m_FromSquare = m_HighLightSq;
        m_IsDragging = true;
    }

    /**
     * Dropping on the starting square simply cancels the pick; otherwise the clock pauses while
     * the move is judged and a message is shown.
     */
    private void DropPiece() {
        m_ToSquare = m_HighLightSq;
        m_IsDragging = false;
        
        if( m_FromSquare == m_ToSquare ) return;
        m_PauseClock = true;
        
        boolean bSolRight = IsAnswerRight();

        if(!bSolRight) {
            // A wrong move in timed mode adds the 30-second penalty, e.g. 45 seconds becomes 75.
            if (TIMED_MODE == m_Mode) {
                m_ClockCount += m_TimePenalty;
                m_ClockDisplay = m_ClockCount;
            }
            m_AppMessage = Local.getText(26);
            m_DrawTextBox = true;
            m_DismissCount = 0;
            // For types 7 and 8 the cursor is put back on the solution's starting square.
            if (7 == m_PuzzleType || 8 == m_PuzzleType)
                m_HighLightSq = m_Board.m_SolutionFromSq;
            return;
        }
        
        if(bSolRight) {
            m_PuzzlesSolved++;

            // Completing the sixth puzzle of a timed round ends it: a time not below a non-zero
            // stored value only shows a message, otherwise the time is recorded and the trophy is
            // shown for three ticks.
            if (m_MaxSolvedCount == m_PuzzlesSolved && TIMED_MODE == m_Mode) {
                int nLowestScore = m_ChessRMS.GetLowestScore(m_PuzzleType);
                if ((m_ClockCount >= nLowestScore) && (0 != nLowestScore)) {

                   m_AppMessage = Local.getText(20);
                   m_DrawTextBox = true;
                   m_DrawHighlightCursors = true;
                   m_IsDragging = true;
                   m_DismissCount = 0;
                 } 
                 else {
                     UpdateHighScores(m_ClockCount);  
                     m_TrophyDisplayed = true; 
                     m_DismissSec = 3;
                     m_DismissCount = 0;
                     m_DrawTrophy = true;
                     m_DrawHighlightCursors = false;
                     m_IsDragging = false;
                     m_DrawSolCount = false;
                     m_DrawTopScore = false;
                 }


                 // The finished time stays on screen while the clock and solved count restart from
                 // zero and the saved progress is cleared.
                 m_ClockDisplay = m_ClockCount;
                 m_ClockCount = 0;
                 m_SqPainted = true;
                 m_PuzzlesSolved = 0;
                 SaveGame(true);
                 m_Board.IncrementPuzzle();
                 return;
            }
          
            // Casual mode times each puzzle separately, so the clock restarts after every correct
            // answer.
            if ((CASUAL_MODE == m_Mode) ) {
                m_ClockCount = 0;
                m_ClockDisplay = m_ClockCount;
                SaveGame(true);
            }
          
            m_AppMessage = Local.getText(9); 
            m_DrawTextBox = true;
            m_DrawHighlightCursors = true;
            m_IsDragging = true;
            m_SqPainted = true;
            m_DismissCount = 0;
            // The board moves to the next puzzle now, but NextDrill loads it only when
            // DismissMessage clears the message.
            m_Board.IncrementPuzzle();
            return;
        }
    }
    
    /**
     * Resets the cursor and the pick state and asks the board for the next puzzle of the current
     * type.
     */
    private void NextDrill() {
        m_FromSquare = -1;
        m_ToSquare = -1;
        m_OldHighLightSq = 36;
        m_HighLightSq = 36;
        m_IsDragging = false;
		m_Board.NextPuzzle(m_PuzzleType);
        if (7 == m_PuzzleType || 8 == m_PuzzleType )
            m_HighLightSq = m_Board.m_SolutionFromSq;
    }

    /**
     * Draws a centred message box as three layers: a dark shadow offset down and right, the fill,
     * and a yellow outline.
     */
    private void DrawText(String aMessage, int aFillColor, int aAltColor, int aTextColor, Graphics gr) {
        Font font = Font.getDefaultFont();
        int nMessageWidth = font.stringWidth(aMessage);
        int nMessageHeight = font.getHeight(); 
        int nX = (m_ScreenWidth / 2 - nMessageWidth / 2);
        int nY = (m_ScreenHeight / 2 - nMessageHeight / 2);
			gr.setColor(0x333333);
			gr.fillRect(nX, nY, nMessageWidth + 8, nMessageHeight + 7);
            gr.setColor(aFillColor);
			gr.fillRect(nX - 3, nY - 3, nMessageWidth + 6, nMessageHeight + 5);
			gr.setColor(0xFFFF66);
			gr.drawRect(nX - 4, nY - 4, nMessageWidth + 7, nMessageHeight + 6);

            gr.setColor(aTextColor);
            gr.drawString(aMessage, nX + 2, nY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres the piece type, level and mode texts on three lines in a box sized to the widest of
     * them.
     */
    private void DrawGameSettings(int aFillColor, int aTextColor, Graphics gr) {
         gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         Font font = gr.getFont();
         int nPieceType = m_PuzzleType;
         if( 0 == m_PuzzleType % 2)
            nPieceType--;
         nPieceType /= 2;
        String sPieceType = Local.getText(GetTypeTextID());
        String sLevel = Local.getText(GetLevelTextID());
        String sViewModeText = Local.getText(GetModeTextID());
        int nPieceTypeWidth = font.stringWidth(sPieceType);
        int nLevelWidth = font.stringWidth(sLevel);
        int nViewModeWidth = font.stringWidth(sViewModeText);
        int nMessageWidth = nPieceTypeWidth > nLevelWidth ? nPieceTypeWidth : nLevelWidth;
        nMessageWidth = nMessageWidth > nViewModeWidth ? nMessageWidth : nViewModeWidth;

        int nMessageHeight = font.getHeight(); 
        int nX = (m_ScreenWidth / 2 - nMessageWidth / 2);
        int nY = (m_ScreenHeight / 2 - nMessageHeight / 2);

			gr.setColor(0x333333);
			gr.fillRect(nX, nY - nMessageHeight - 2, nMessageWidth + 8, (nMessageHeight * 3) + 11);
            gr.setColor(aFillColor);
			gr.fillRect(nX - 3, nY - nMessageHeight - 5, nMessageWidth + 6, (nMessageHeight * 3) + 9);
	        gr.setColor(0xFFFF66);
			gr.drawRect(nX - 4, nY - nMessageHeight - 6, nMessageWidth + 7, (nMessageHeight * 3) + 10);

            gr.setColor(aTextColor);

            gr.drawString(sPieceType, (m_ScreenWidth / 2 - nPieceTypeWidth / 2), nY - nMessageHeight - 2, Graphics.TOP | Graphics.LEFT);
            gr.drawString(sLevel, (m_ScreenWidth / 2 - nLevelWidth / 2), nY, Graphics.TOP | Graphics.LEFT);
            gr.drawString(sViewModeText, (m_ScreenWidth / 2 - nViewModeWidth / 2), nY + nMessageHeight + 3, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * True only when both the picked and the dropped squares match the board's solution.
     */
    private boolean IsAnswerRight() {

        if (m_FromSquare == m_Board.m_SolutionFromSq && m_ToSquare == m_Board.m_SolutionToSq)
            return true;
        else
            return false;
    }

    /**
     * Cuts the two square tiles from column 6 of the sprite sheet by drawing the sheet at a
     * negative offset into square-sized images; the flag stops this running again.
     */
    private void InitPuzzleImages () {
		m_WhiteSquareImage = Image.createImage(m_PieceWidth, m_PieceHeight);
		m_BlackSquareImage = Image.createImage(m_PieceWidth, m_PieceHeight);
		Graphics gr1 = m_WhiteSquareImage.getGraphics();
		Graphics gr2 = m_BlackSquareImage.getGraphics();
		gr1.drawImage(m_Pieces, -6*m_PieceWidth, 0, Graphics.TOP | Graphics.LEFT);
		gr2.drawImage(m_Pieces, -6*m_PieceWidth, -m_PieceHeight, Graphics.TOP | Graphics.LEFT);

      m_GameImagesInit = true;

    }

	/**
	 * Draws every square, leaving the square a piece was picked from empty, then outlines the
	 * board one pixel outside its edges.
	 */
	private void DrawBoard(Graphics gr) {
		for (int i = 0; i < 64; ++i) {

			if( m_Board.m_PieceArray[i] == 6 || i ==  m_FromSquare )  {
				DrawBoardSquare(i, gr);
			}
			else
				DrawPiece(i, m_Board.m_PieceArray[i], gr);
		}
        gr.setColor(0xFFFF66);
        gr.drawRect( m_ScreenLPT + m_BrdXOffSet - 1, m_ScreenTPT + m_BrdYOffset - 1, m_PieceWidth * 8 + 1, m_PieceHeight * 8 + 1);
    }

	/**
	 * Used while the settings overlay is up, so no pieces show before the first drill is loaded.
	 */
	private void DrawEmptyBoard(Graphics gr) {
			for (int i = 0; i < 64; ++i) {
				DrawBoardSquare(i, gr);

			}
			gr.setColor(0xFFFF66);
			gr.drawRect(m_ScreenLPT + m_BrdXOffSet - 1, m_ScreenTPT + m_BrdYOffset - 1, m_PieceWidth * 8 + 1, m_PieceHeight * 8 + 1);
	}

    /**
     * A square is light when its row and column have the same parity, e.g. (0,0) is light and
     * (0,1) is dark.
     */
    private void DrawBoardSquare(int i, Graphics gr) {
            int nRow = m_Board.GetRow(i);
            int nColumn = m_Board.GetColumn(i);

            if ((nColumn % 2 == 0 && nRow % 2 ==0) || (nColumn % 2 != 0 && nRow % 2 != 0))
                gr.drawImage(m_WhiteSquareImage, (m_ScreenLPT + nColumn * m_PieceWidth) + m_BrdXOffSet, (m_ScreenTPT + nRow * m_PieceHeight) + m_BrdYOffset, Graphics.TOP | Graphics.LEFT);
            else
                gr.drawImage(m_BlackSquareImage, (m_ScreenLPT + nColumn * m_PieceWidth) + m_BrdXOffSet, (m_ScreenTPT + nRow * m_PieceHeight) + m_BrdYOffset, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Draws all 64 squares like DrawBoard but without leaving the picked square empty and without
	 * the outline.
	 */
	private void DrawPiece(Graphics gr) {
		for (int i = 0; i < 64; ++i) {

			if( m_Board.m_PieceArray[i] == 6 )  {
				DrawBoardSquare(i, gr);
			}
			else
				DrawPiece(i, m_Board.m_PieceArray[i], gr);
		}
	}

    /**
     * Values 0..5 are white and the rest black; value % 7 selects the sheet column, so 7..12 reuse
     * columns 0..5 and 6 gives the square tile. The row comes from piece colour and square colour,
     * e.g. a black piece on a dark square uses row 3.
     */
    private void DrawPiece(int nSquare, int nType, Graphics gr) {
        Graphics g;
        boolean bWhite = false;
        boolean bWhiteSq = false;

        if (nSquare <0 || nSquare > 63) return;
        
        if (nType / 6 < 1)
            bWhite = true;

        nType = nType % 7;

        bWhiteSq = m_Board.IsSquareWhite(nSquare);
        g = m_PieceCopy.getGraphics();

        if (bWhite)
            g.drawImage(m_Pieces, -nType*m_PieceWidth, -(bWhiteSq ? 0 : 1) * m_PieceHeight, Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(m_Pieces, -nType*m_PieceWidth, -(bWhiteSq ? 2 : 3) * m_PieceHeight, Graphics.TOP | Graphics.LEFT);

        gr.drawImage(m_PieceCopy, (m_ScreenLPT + m_Board.GetColumn(nSquare) * m_PieceWidth) + m_BrdXOffSet, (m_ScreenTPT + m_Board.GetRow(nSquare) * m_PieceHeight) + m_BrdYOffset, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Restores one square after the cursor leaves it, drawing it empty when it holds no piece or
     * is the square a piece was picked from.
     */
    private void ReDrawBoardSquare(int nSquare, Graphics gr) {
        if( m_Board.m_PieceArray[nSquare] != 6 && nSquare !=  m_FromSquare )  {
            DrawPiece(nSquare, m_Board.m_PieceArray[nSquare], gr);
        }
		else {
            DrawBoardSquare(nSquare, gr);
			
        }
    }

	/**
	 * Fills the whole canvas with the outer colour and the play area with the inner colour,
	 * starting one pixel above the play area.
	 */
	private void DrawDisplayBounds(int aOuterColor, int aInnerColor, Graphics gr){
			gr.setColor(aOuterColor);
			gr.fillRect(0, 0, ((Canvas)m_FullCanvasScreen).getWidth(), ((Canvas)m_FullCanvasScreen).getHeight());
			gr.setColor(aInnerColor);
			gr.fillRect(m_ScreenLPT, m_ScreenTPT - 1, m_ScreenWidth, m_ScreenHeight + 1);
        
    }

	private void DrawSolvedCount(Graphics gr){
        // Shows the puzzle being played, not the number solved, e.g. two solved shows 3/6.
        int nCount = m_PuzzlesSolved + 1;
        String sCount = new StringBuffer().append(nCount).append("/").append(m_MaxSolvedCount).toString();
		    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int nMessageWidth = font.stringWidth(sCount) + 7;
        int nMessageHeight = font.getHeight(); 
        gr.setFont(font);
		    gr.setColor(0x000099);
		    gr.fillRect(m_ScreenLPT + m_BrdXOffSet, m_ScreenTPT, nMessageWidth, nMessageHeight);
        gr.setColor(0xFF, 0xFF, 0x66);
        gr.drawString(sCount, m_ScreenLPT + m_BrdXOffSet, m_ScreenTPT + 1, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Clears whichever overlay is shown and returns true, or false when none is shown; after a
	 * trophy it opens the high-score list for the current level, and after a missed high score it
	 * restarts the round.
	 */
	private boolean DismissMessage() {
        if (m_TrophyDisplayed) {
            m_TrophyDisplayed = false;
            m_DismissCount = 0;
            m_LastSelectedMenuIndex = m_Level - 1;
            InitHighScoreDisScr(m_Level);
            return true;
        }
        if (m_DrawTextBox && m_AppMessage.equals(Local.getText(20))) {
                m_AppMessage = "";
                m_DrawTextBox = false;
                m_DismissCount = 0;
                InitPuzzleScr();
                ((Canvas)m_FullCanvasScreen).repaint();   
                return true;
        }
        if( !m_DrawTextBox &&  !m_DrawGameSettings) return false;
        
        m_DismissCount = 0;
        m_AppMessage = "";
        m_DrawTextBox = false;
        m_DrawHighlightCursors = true;

        // Leaving the settings overlay loads the first drill; a correct answer loads the next
        // drill that DropPiece already advanced the board to.
        if (m_DrawGameSettings) {
            m_DrawGameSettings = false;
            NextDrill();
        }
        if (IsAnswerRight())
            NextDrill();

		// Requests a full redraw, including bounds and counters, because the overlay was painted
		// over the board.
		m_DrawBoard = true;
		m_DrawDisplayBounds = true;
        m_DrawHighlightCursors = true;

		if (m_Mode == TIMED_MODE) {
        m_DrawSolCount = true;
        m_DrawTopScore = true;
        }

        ((Canvas)m_FullCanvasScreen).repaint();

        m_PauseClock = false;
        return true;
        
	}

    /**
     * Called once a second by the timer and also directly by key handling; on the puzzle screen it
     * counts overlay time and advances the clock unless paused, and on the splash screen it opens
     * the main menu on the fourth tick.
     */
    protected void UpdateClock() {
        if (m_CurrentScreen ==  PUZZLE_SCR && ((Displayable)m_FullCanvasScreen).isShown()) {
            if (m_TrophyDisplayed || m_DrawTextBox || m_DrawGameSettings) {
                m_DismissCount++;
                if (m_DismissCount > m_DismissSec)
                   DismissMessage();
            }
            if (!m_PauseClock) {
                m_ClockCount++;
                m_ClockDisplay = m_ClockCount;
            }
            ((Canvas)m_FullCanvasScreen).repaint();
            return;
        }
        if (m_CurrentScreen ==  SPLASH_SCR && ((Displayable)m_FullCanvasScreen).isShown()) {
            m_ClockCount++;
            m_ClockDisplay = m_ClockCount;
            if (m_ClockCount > 3)
                Dismiss();
        }
        
    }

    /**
     * Formats seconds as mm:ss, e.g. 125 gives 02:05; anything past 99 minutes shows 99:59.
     */
    private String FormatTime(long aClockCount) {

        long nMin =  aClockCount / 60;
        long nSec =  aClockCount % 60;
        String sClock = "";

        if (nMin > 99)
            return "99:59";
        if (nMin < 10)
            sClock = "0";

        sClock = sClock + nMin + ":";
        if (nSec < 10)
            sClock = sClock + "0";
        sClock = sClock + nSec;
        return sClock;
    }

	/**
	 * Centres the clock at the top of the play area, moved 6 pixels left in timed mode while no
	 * trophy is shown.
	 */
	private void DrawClock(Graphics gr) {
        String sClock = FormatTime( m_ClockDisplay);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int nMessageWidth = font.stringWidth(sClock);
        int nMessageHeight = font.getHeight(); 
        gr.setFont(font);
		gr.setColor(0x000099);
        int nX = m_ScreenLPT + (m_ScreenWidth / 2) - (nMessageWidth / 2);
		if (m_Mode == TIMED_MODE && !m_TrophyDisplayed)
            nX -= 6; 
		gr.fillRect(nX, m_ScreenTPT, nMessageWidth, nMessageHeight);
        gr.setColor(0xFF, 0xFF, 0x66);
        gr.drawString(sClock, nX, (m_ScreenTPT + 1), Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Shows the best time stored for the current type, or 00:00 when none is stored, right-aligned
	 * at the board's right edge.
	 */
	private void DrawTopScore(Graphics gr) {
        String sScore = "00:00";  
        for(int i=0; (m_HighScoreArray != null) && (i < m_HighScoreArray.length); i++ ) {
            if (i + 1 == m_PuzzleType) {
                int nBestTime = m_HighScoreArray[i].m_playerTime;
                if (0 != nBestTime) {
                    sScore = FormatTime(nBestTime);
               }
            }
        }
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int nMessageWidth = font.stringWidth(sScore);
        int nMessageHeight = font.getHeight(); 
        gr.setFont(font);
		    gr.setColor(0x000099);
        int nX =  m_ScreenLPT + m_ScreenWidth - m_BrdXOffSet - nMessageWidth;
        gr.fillRect(nX, m_ScreenTPT, nMessageWidth, nMessageHeight);
        gr.setColor(0xFF, 0xFF, 0x66);
        gr.drawString(sScore, nX, (m_ScreenTPT + 1), Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Drawing order matters: trophy, bounds, board, the square the cursor left, the carried piece
	 * at the cursor, the undo of a wrong move, cursors, overlays, counters and finally the clock
	 * on top.
	 */
	protected void PaintPuzzleScr(Graphics g) {
        if (!((Displayable)m_FullCanvasScreen).isShown()) return;

		if(m_TrophyDisplayed )
			DrawTrophy(g);
        if( m_DrawDisplayBounds){
            DrawDisplayBounds(0x000099, 0x000099, g);
		    m_DrawDisplayBounds = false;
        }
		if(m_DrawBoard) {
		    if (m_DrawGameSettings)
			    DrawEmptyBoard(g);
		    else
			    DrawBoard(g);
		    m_DrawBoard = false;
        }
        if( !m_SqPainted){
            ReDrawBoardSquare(m_OldHighLightSq, g);
            m_SqPainted = true;
        }
		if( m_IsDragging)
			DrawPiece(m_HighLightSq, m_Board.m_PieceArray[m_FromSquare], g);

		// Undoes a wrong drop: m_FromSquare is cleared before the origin is redrawn so
		// ReDrawBoardSquare paints the piece back instead of an empty square.
		if(m_ToSquare != -1 && !IsAnswerRight()) {
			    ReDrawBoardSquare(m_HighLightSq, g);
                int n = m_FromSquare;
                m_FromSquare = -1;
			    ReDrawBoardSquare(n, g);
                m_ToSquare = -1;
		}
		// The cursor is red normally and blue while carrying, with a second blue frame on the
		// origin square once the cursor has moved away from it.
		if(m_DrawHighlightCursors) {
			g.setColor(0xFF0000);
            if (m_IsDragging)
                g.setColor(0x0000FF);
            g.drawRect(GetSquareX(m_HighLightSq) + m_ScreenLPT + m_BrdXOffSet, GetSquareY(m_HighLightSq) + m_ScreenTPT + m_BrdYOffset, m_PieceWidth - 1, m_PieceHeight - 1);
            if(m_IsDragging && m_HighLightSq != m_FromSquare) {
                g.setColor(0x0000FF);
                g.drawRect(GetSquareX(m_FromSquare) + m_ScreenLPT + m_BrdXOffSet, GetSquareY(m_FromSquare) + m_ScreenTPT + m_BrdYOffset, m_PieceWidth - 1, m_PieceHeight - 1);
            }
        }
		if(m_DrawTextBox) {
			Font.getDefaultFont();
			DrawText( m_AppMessage, 0x000099, 0xFFFF66, 0xFFFF66, g);
		}

		if(m_DrawGameSettings) {
			DrawGameSettings( 0x000099, 0xFFFF66, g);
		}
			
		if(m_DrawSolCount) {
			DrawSolvedCount(g);
		}
	
		if(m_DrawTopScore) {
				DrawTopScore(g);
		}

		DrawClock(g);
    }
    
    /**
     * Stops the clock and saves the current solved count and clock so the round can be resumed.
     */
    protected void PausePuzzleGame() {
        m_PauseClock = true;
        SaveGame(false);
    }

    /**
     * Requests the redraws needed after the canvas is shown again, restarting the clock only when
     * no overlay is waiting to be dismissed.
     */
    protected void StartPuzzleGame() {
      DeviceControl.setLights(0, 100);
      if (m_TrophyDisplayed) {
         m_DrawTrophy = true;
         m_DrawHighlightCursors = false;
         m_DrawSolCount = false;
         m_DrawTopScore = false;
      } else {
         m_DrawBoard = true;
         m_DrawDisplayBounds = true;
         m_DrawHighlightCursors = true;
         if (m_Mode == TIMED_MODE) {
            m_DrawSolCount = true;
            m_DrawTopScore = true;
         }
         if (!m_DrawGameSettings && !m_DrawTextBox) {
            m_PauseClock = false;
         }
      }
      ((Canvas) m_FullCanvasScreen).repaint();
   }

	/**
	 * Loads the trophy image on every paint and centres it over a filled background.
	 */
	private void DrawTrophy(Graphics gr){
        Image trophyImage = CreateImage("/icons/trophy.png");
		DrawDisplayBounds(102, 102, gr);
        
        int nX = m_ScreenWidth / 2 - trophyImage.getWidth() / 2;
        int nY = m_ScreenHeight / 2 - trophyImage.getHeight() / 2;
        gr.drawImage(trophyImage, nX, nY, Graphics.TOP | Graphics.LEFT);

	}

    /**
     * With bReset the saved progress is cleared and the resume entries are dropped; otherwise the
     * current solved count and clock are kept; either way the settings and these counts are
     * written through ChessRMS.
     */
    public void  SaveGame (boolean bReset) {
        if( bReset ){
            m_SavedSolvedCount = 0;
            m_SavedClockCount = 0;
            m_PlayMenu = false;
        }
        else {
            m_SavedSolvedCount = m_PuzzlesSolved;
            m_SavedClockCount = m_ClockCount;
        }
        m_ChessRMS.SaveUserSettings(m_PuzzleType, m_Mode, m_Level, m_SavedSolvedCount, m_SavedClockCount);
    
    }

}
