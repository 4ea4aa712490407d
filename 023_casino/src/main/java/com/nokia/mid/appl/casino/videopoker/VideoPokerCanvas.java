package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas class of Video Poker
 */
public final class VideoPokerCanvas extends FullCanvas implements CommandListener {
	// Menu items
	private static int selectedItem = 0;
	/**
	 * Built by buildMenu. Its length depends on cash, so item positions shift when Resume is
	 * present.
	 */
	private static String[] menuItems;
	
	// Menu texts
	private static final String MENU_NEW_GAME = "New game";
	private static final String MENU_RESUME_GAME = "Resume game";
	private static final String MENU_INSTRUCTION = "Instructions";
	private static final String MENU_SOUND_ON = "Sound on";
	private static final String MENU_SOUND_OFF = "Sound off";
	private static final String MENU_ABOUT = "About";
	private static final String MENU_QUIT = "Quit";
	
	// User data
	public static SettingsStore settings;
    public static int cash;
    public static boolean soundOn;
    
    // Reference to MIDlet
    public static CasinoMIDlet midlet;
    
    // Reference to GameController
    private static GameController controller;
    
    // State
    private static int state = VideoPokerCanvas.kStateInit;
    /**
     * The menu starts below its resting point of 200 and is eased toward a target each frame.
     */
    private static int menuY = 208;
    private static int frameCount;
    
    // Scroll list for dialogs
    private static ScrollList dialog;
    
    // Flashing animation
    private int flashIndex = 0;
    private boolean flashUp = true;
    /**
     * Grey levels for the selected item. nextFlashLevel bounces through them: 25, 50, 75, 75, 50,
     * 25, 0, 0, 25 and so on.
     */
    private final static int[] flashLevels = { 0, 25, 50, 75 };
    
    // State constants
    private final static int kStateMenu 		= 1;
    private final static int kStateGame 		= 2;
    private final static int kStateInit 		= 3;
    private final static int kStatePaused		= 6;
        
    // Constructor
    public VideoPokerCanvas(CasinoMIDlet app) {
    	// Set reference to MIDlet
    	midlet = app;
    	
    	// frameCount drives the blink in drawMenu, where an image shows on 4 frames out of every
    	// 8.
    	frameCount = 0;
    	
    	// Initialize the card deck
    	new CardDisplay();
    	
    	// Initialize the game controller
    	controller = new GameController(this);
    	
    	// Setup settings
    	settings = new SettingsStore(new String[] { "sound", "cash" });
    	
    	// Restore sound setting
    	soundOn = SettingsStore.get("sound") != 0;
    	
    	// Restore credits
    	cash = SettingsStore.get("cash");
    	
    	// Restore cash
    	cash = com.nokia.mid.appl.casino.common.DataStore.getValue((short) 253);
    	
    	// Build menu
    	buildMenu();
    	
    	// Initialize the GraphicsUtil class
    	new GraphicsUtil();
    	
    	// Set the initial state
    	state = kStateInit;
    }
    
    /**
     * Store the current amount of credits on the RecordStore
     */
    public static void saveCash() {
    	// If currently playing a hand, reduce the bet (because it was not returned to the player)
    	int cr;
    	// While cards are being dealt, the bet is taken off the saved amount. For example, 100
    	// credits with a bet of 5 stores 95.
    	if(GameController.gameState==GameController.kGameActionPlaying) {
    		cr = GameController.getCash() - GameController.bankroll.bet;
    	}
    	else {
    		cr = GameController.getCash();
    	}
    	
    	// Store cash
    	com.nokia.mid.appl.casino.common.DataStore.setValue((short) 253, cr );
    	// Key 253 is the same entry the constructor reads cash from.
    	com.nokia.mid.appl.casino.common.DataStore.save();
    }
    
    // Draw the canvas contents
    public final void paint(Graphics g) {
    	// Any exception while painting is swallowed, so a failing frame is drawn only in part and
    	// the next paint runs normally.
    	try {
    		
    		// Reset lights (to prevent them from blacking out)
    		DeviceControl.setLights(0, 100);
    		
    		// Increase the animation frame counter
    		frameCount++;
    		
    		// Select the Graphics context to use
    		GraphicsUtil.setGraphics(g);
    		
    		// kStateInit and kStateChangeToMenu also paint the menu, because drawMenu moves it and
    		// switches the state when the slide ends.
    		if(state==kStateMenu || state==kStateInit || state==kStateChangeToMenu) {
    			// Paint the main menu
    			drawMenu();
    			
    			// A dialog is painted over the menu only when one is set.
    			if(dialog==null) {
    				// Return, there is no dialog
    				return;
    			}
    			
    			dialog.paint();
    			
    			
    		} else if(state==kStateGame) {
    			// Update the game
    			controller.update();
    			
    			// Advance animation frames
    			GameController.advanceFrame();
    			
    		}
    		
    		else if (state == kStatePaused ) {
    	    	// Paint the resume message when the game is in the background.
    			g.setClip( 0, 0, getWidth(), getHeight() );
    			
    			Font f   = Font.getFont(
    					   Font.FACE_SYSTEM, 
    		               Font.STYLE_BOLD,
    		               Font.SIZE_SMALL);
    			
    			g.setColor(0, 0, 0);
    			g.setClip( 0, 0, getWidth(), getHeight() );
    			g.fillRect( 0,0, getWidth(), getHeight());
    			g.setFont(f);
    			g.setColor(255, 255, 255);    			
    			// Three lines 11 px apart, centred on the middle of the screen.
    			g.drawString("PRESS", getWidth() / 2, getHeight() / 2 - 11, Graphics.TOP | Graphics.HCENTER);
    			g.drawString("ANY KEY", getWidth() / 2, getHeight() / 2 , Graphics.TOP | Graphics.HCENTER);
    			g.drawString("TO RESUME", getWidth() / 2, getHeight() / 2 + 11 , Graphics.TOP | Graphics.HCENTER);
    			
    	    }
    		
    	}
    	catch(Exception e) {  }
    }
    
    // Draw the main menu
    private void drawMenu() {
    	System.out.println("menu() ");
    	
    	GraphicsUtil.drawImage(0, menuY, 0);
    	
    	System.out.println("?????");
    	
    	if((frameCount % 8) < 4) {
    		GraphicsUtil.drawImage(11, menuY+3, 10);
    	}

    	// Draw menu
    	if(state==kStateMenu) {
    		// Compute end values
    		int endY = 53;
    		
    		// Move menu to final position
    		menuY += (200-menuY)/2;
    		
    		// The highlight follows the selected row: 16 px per row from y 53, drawn 2 px higher.
    		// Item 2 puts it at y 83.
    		GraphicsUtil.drawFrame(13,endY+(selectedItem*16)-2,18,0,0);
    		
    		GraphicsUtil.getGraphics().setColor(0,0,0);
    		
    		for(int i=0;i<menuItems.length;i++) {
    			if(i==selectedItem) {
    				// Show
    				int level = nextFlashLevel();
    				
    				GraphicsUtil.getGraphics().setColor(level,level,level);
    				GraphicsUtil.drawTextAt(menuItems[i],32,endY);
    				GraphicsUtil.getGraphics().setColor(0,0,0);
    			}
    			else {
    				GraphicsUtil.drawTextAt(menuItems[i],32,endY);
    			}

    			endY += 16;
    		}
    		
    		// Soft-key label in the bottom-left corner of the 240x320 screen.
    		GraphicsUtil.drawTextAt("Select",1,309);
    	}
    	
    	// Update menu position
    	else if(state==kStateInit) {
    		System.out.println("kStateChangeToPlaying");
    		
    		// Compute end values
    		int endY = -1;
    		
    		// Move menu to final position
    		menuY += (endY-menuY)/2;
    		
    		int diff = (endY-menuY)/2;
    		
    		// Truncating division makes diff reach 0 once the gap is under 2. Starting from 208,
    		// menuY goes 104, 52, 26, 13, 6, 3, 1, 0, so the state switches on the 8th frame.
    		if(diff!=0) {
    			return;
    		}
    		
    		// menuY is set to 0 before the game takes over.
    		menuY = 0;
    		state = kStateGame;
    	}
    	
    	// Update menu position
    	else if(state==kStateChangeToMenu ) {
    		// Compute end values
    		int endY = 200;
    		
    		// Move menu to final position
    		menuY += (endY-menuY)/2;
    		
    		int diff = (endY-menuY)/2;
    		
    		
    		// The state becomes kStateMenu only once the menu is within 1 px of 200. After that,
    		// kStateMenu keeps easing it toward 200.
    		if(diff!=0) {
    			return;
    		}
    		
    		state = kStateMenu;
    	}
    }
    
    /*
     * Game state changing
     */
    public static final int kStateMenu2	 			= 7;
    private static final int kStateChangeToMenu		= 4;
    
    /**
     * Method for changing the game state.
     * 
     * @param newState
     */
    public static void setState(int newState) {
    	// Repeating the current state does nothing, so resetController runs only on a change into
    	// kStateMenu2.
    	if(state==newState) {
    		return;
    	}
    	
    	// The controller is reset through the MIDlet before the state changes.
    	if(newState==kStateMenu2) {
    		CasinoMIDlet.resetController();
    	}
    	
    	state = newState;
    }
	
    /**
     * Return to the menu from the table, updating the bankroll amount,
     * and re-initializing the GameController
     */
    public static void returnToMenu() {
    	System.out.println("returnToMenu()");
    	
    	// The selection goes back to the top because the menu may have a different length next
    	// time.
    	selectedItem = 0;
    	
    	// Update cash
    	cash = GameController.bankroll.credits;
    	
    	// Store cash
    	SettingsStore.set("cash",cash);
    	// writeStore rewrites every key, so the sound setting is saved again here along with cash.
    	settings.save();
    	
    	// Initialize a new game
    	midlet.initController();
    }
    
    // Build the menu
    private static void buildMenu() {
    	System.out.println("buildMenu()");
    	
    	// Setup menu items, if credits are zero, don't show option 'Resume game'
    	if(cash!=0) {
    		// With Resume present, the sound item is at index 3. Without it, the sound item is at
    		// index 2.
    		menuItems = new String[] { MENU_NEW_GAME, MENU_RESUME_GAME, MENU_INSTRUCTION, MENU_SOUND_ON, MENU_ABOUT , MENU_QUIT };
    		menuItems[3] = (soundOn) ? MENU_SOUND_ON : MENU_SOUND_OFF;
    	}
    	else {
    		menuItems = new String[] { MENU_NEW_GAME, MENU_INSTRUCTION, MENU_SOUND_ON, MENU_ABOUT , MENU_QUIT };
    		menuItems[2] = (soundOn) ? MENU_SOUND_ON : MENU_SOUND_OFF;
    	}
    }
    
    // Keyboard input
    public final void keyReleased(int key) {
    	if(state==kStateMenu) {
    		if(dialog!=null) {
    			// While a dialog is open, any key scrolls it, and the dialog closes when it cannot
    			// scroll further.
    			if(dialog.scrollDown()==false) {
    				dialog = null;
    			}
    		}
    		else {
	    		if(key==GraphicsUtil.KEY_DOWN) {
	    			selectedItem++;
	    			
	    			// Selection wraps from the last item to the first, and from the first to the
	    			// last.
	    			if(selectedItem>=menuItems.length) {
	    				selectedItem = 0;
	    			}
	    		}
	    		else if(key==GraphicsUtil.KEY_UP) {
	    			selectedItem--;
	    			
	    			if(selectedItem<=-1) {
	    				selectedItem = menuItems.length-1;
	    			}
	    		}
	    		
	    		if(key==GraphicsUtil.LEFT_SOFT_KEY || key==GraphicsUtil.KEY_ENTER) {
	    			// Items are matched by text rather than index, because positions shift with
	    			// the Resume entry.
	    			if(menuItems[selectedItem].compareTo(MENU_SOUND_ON)==0 || menuItems[selectedItem].compareTo(MENU_SOUND_OFF)==0) {
	    				soundOn = !soundOn;
	    				
	    				// Update the settings
	    				SettingsStore.set("sound",(soundOn) ? 1 : 0);
	    				// Saving here also rewrites cash with its current stored value.
	    				settings.save();
	    				
	    				// Update the menu item
	    				if(soundOn) {
	    					menuItems[selectedItem] = MENU_SOUND_ON;
	    				}
	    				else {
	    					menuItems[selectedItem] = MENU_SOUND_OFF;
	    				}
	    			}
	    			else if(menuItems[selectedItem].compareTo(MENU_NEW_GAME)==0) { // New game
	    				// Reset game controller
	    				controller = new GameController(this);
	    				
	    				// Switch to game
	    				state = kStateInit;
	    			}
	    			else if(menuItems[selectedItem].compareTo(MENU_RESUME_GAME)==0) { // Resume game
	    				// Restore bankroll
	    				GameController.bankroll.credits = cash;
	    				
	    				// Switch to game
	    				state = kStateInit;
	    			}
	    			else if(menuItems[selectedItem].compareTo(MENU_QUIT)==0) { // Quit
	    				// Quit
	    				midlet.exit();
	    			}
	    			else if(menuItems[selectedItem].compareTo(MENU_INSTRUCTION)==0) { // Instructions
	    			}
	    		}
    		}
    	}
    	else if(state==kStateGame) {
    		// Handle input
    		controller.onKey(key);
    		return;
    	}
    	
    	else if(state==kStatePaused) {
    		// Switch back to playing
    		state = kStateGame;
    	}
    	
    }
    
    // Returns the next flashing level
    private int nextFlashLevel() {
    	// The index climbs to 3, repeats the end value once when turning, and bounces back down to
    	// 0 the same way.
    	if(flashUp) {
    		flashIndex++;

    		if(flashIndex>=flashLevels.length) {
    			flashIndex = flashLevels.length-1;
    			flashUp = false;
    		}
    	}    		
    	else {
    		flashIndex--;
    		
    		if(flashIndex<0) {
    			flashIndex = 0;
    			flashUp = true;
    		}
    	}
 	
    	return flashLevels[flashIndex];
    }
    
    // Notification, the canvas has become visible
    protected final void showNotify() {
    	System.out.println("showNotify");
    	
		// Becoming visible keeps the state: the slide into play that the constructor set, or the
		// resume prompt that hideNotify set.
    }
    
    // Notification, the canvas has become hidden
    protected final void hideNotify() {
    	// While paused, the next key release returns to the game.
    	state = kStatePaused;
    }
	
	public final void commandAction(Command c, Displayable d) {
		System.out.println("commandAction");
		// when a command is received, we go back to the menu
		CasinoMIDlet.showScreen(this );
		// Any command brings this canvas back and shows the menu.
		state = kStateMenu;
	}
}
