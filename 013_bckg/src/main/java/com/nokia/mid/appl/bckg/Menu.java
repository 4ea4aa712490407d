/*
 * Builds the game's menu tree as LCDUI screens, starting from this main list. Choosing an item
 * pushes a sub-screen (one-player, two-player, settings, level, instructions or delete warning)
 * onto a stack of screens, and Back pops it again. A single commandAction sends each command to a
 * handler chosen by which screen raised it. Before the one- and two-player lists are built,
 * loadGame looks up a saved game through Resources and keeps its record id and bytes. The sub-list
 * handlers use that cache to decide whether to offer resuming, whether to warn before overwriting,
 * and which record to give the Backgammon object, which then runs on a new thread.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.ui.FullCanvas;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Menu implements UI for all menu levels.
 * Main conditional behaviour of the GUI is here.
 * Player settings are saved into and loaded from the 
 * Resources instance. 
 */
class Menu extends List implements CommandListener {
	private Command exitCommand;
	private Command backCommand;
	private Command okCommand;
	private Main midlet;
	private Form deleteOldGameWarning;
	private List levelMenu;
	private List onePlayerMenu;
	private List local2PGameTypeMenu;
	private List settingsMenu;
	/**
	 * Holds the screen that was current before each increaseMenuLevel call. Pushes and pops must
	 * pair up: an extra pop shows the wrong screen or throws EmptyStackException on an empty
	 * stack.
	 */
	private Stack menuStack;
	private Display display;
	/**
	 * Screen that raised the last handled command. A second command from that same screen is
	 * dropped until some other screen has raised one.
	 */
	private Displayable lastDisplayable;
	private Backgammon backgammon;
	/**
	 * Null when loadGame found no saved game for the chosen player pair; otherwise the saved
	 * record's bytes.
	 */
	private byte[] savedGameRecord;
	/**
	 * Whatever findSavedGame returned, including a not-found value of -1 or lower. It is still
	 * passed to setStartParameters for a new game.
	 */
	private int savedGameRecordId;
	
	public Menu (Main midlet, Backgammon backgammon){
		
		// The implicit list raises List.SELECT_COMMAND when an item is chosen, and the handlers
		// test for exactly that command.
		super( Local.getText(0), Choice.IMPLICIT);
		
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.menuStack = new Stack();
		this.backgammon = backgammon;
		exitCommand = new Command(Local.getText(19), Command.EXIT,  1);
		// The handlers compare commands by identity, so these same Back and OK instances are added
		// to every sub-screen.
		backCommand = new Command("", Command.BACK,  1);
		okCommand = new Command("",  Command.OK, 1);
		
		// The item order fixes the indices in handleMainMenuItems: 0 one player, 1 two players, 2
		// settings, 3 instructions.
		append(Local.getText(29), null);
		append(Local.getText(39), null);
		append(Local.getText(33), null);
		append(Local.getText(20), null);
		setCommandListener(this);
		addCommand(exitCommand);
	}
	
	public void commandAction(Command cmd, Displayable displayable) {
		// Guards lastDisplayable and the dispatch, so two commands are never handled at once.
		synchronized( this ) {
			if( displayable == lastDisplayable ) {
				return;
			}
			lastDisplayable = displayable;
			if (displayable == this) {
				handleMainMenuItems(cmd, getSelectedIndex());
			}
			else if (displayable == onePlayerMenu) {
				handleOnePlayerMenuItems(cmd, onePlayerMenu.getSelectedIndex());
			}
			else if (displayable == local2PGameTypeMenu) {
				handleLocal2PGameTypeMenuItems(cmd, local2PGameTypeMenu.getSelectedIndex());
			}
			else if (displayable == levelMenu) {
				handleLevelMenuItems(cmd, levelMenu.getSelectedIndex());
			}
			else if (displayable == deleteOldGameWarning) {
				handleDeleteOldGameWarningMenuItems(cmd);
			}
			else if (displayable == settingsMenu) {
				handleSettingsMenu(cmd, settingsMenu.getSelectedIndex());
			}
			// Back on any sub-screen pops one level after that screen's handler has run. The main
			// list has no Back command and is never popped.
			if (cmd == backCommand && displayable != this) {
				decreaseMenuLevel();
			}
		}
	}
	
	/**
	 * Add a menu level to the stack of menu levels
	 *
	 */
    public void increaseMenuLevel(Displayable current) {
        //send previous menu level to the stack
        menuStack.push(display.getCurrent());
        //display new menu level
        display.setCurrent(current);
    }


    /**
     * Return to previous menu level
     *
     */
    public void decreaseMenuLevel() {

        //return the previous menu level from the stack
        display.setCurrent((Displayable)menuStack.pop());
    }

    /**
     * The list is rebuilt on every visit, so its resume item always matches the savedGameRecord
     * that loadGame has just set.
     */
    private void showOnePlayerMenu() {
        onePlayerMenu = new List(Local.getText(30),Choice.IMPLICIT); 
        //load old game
        if (savedGameRecord != null) { 
        	onePlayerMenu.append(Local.getText(10),null);
        }
        //new game with type
        onePlayerMenu.append(Local.getText(28),null);
        
        onePlayerMenu.setCommandListener(this);
        //set commands
        onePlayerMenu.addCommand(backCommand);
        
		increaseMenuLevel(onePlayerMenu);
    }

    private void showLocal2PGameTypeMenu() {
        local2PGameTypeMenu = new List(Local.getText(40),Choice.IMPLICIT);
        //load old game
        if (savedGameRecord != null) { 
        	local2PGameTypeMenu.append(Local.getText(10),null);
        }
        //new game with type
        local2PGameTypeMenu.append(Local.getText(28),null);
        
        local2PGameTypeMenu.setCommandListener(this);
        //set commands
        local2PGameTypeMenu.addCommand(backCommand);
        
		increaseMenuLevel(local2PGameTypeMenu);
    }
    
    public void showSettingsMenu() {
		settingsMenu = new List(Local.getText(34),Choice.IMPLICIT);
		settingsMenu.append(Local.getText(22), null);
		settingsMenu.setCommandListener(this);
        //set commands
        settingsMenu.addCommand(backCommand);
        
		increaseMenuLevel(settingsMenu);
	 }
	 
    private void showLevelMenu() {
			levelMenu = new List(Local.getText(23), Choice.IMPLICIT);
			levelMenu.append(Local.getText(17), null);
			levelMenu.append(Local.getText(27), null);
			levelMenu.append(Local.getText(12), null);
			// Preselects the stored level. It must be 0–2 to match the three items, or List throws
			// IndexOutOfBoundsException.
			levelMenu.setSelectedIndex(Resources.getInstance().getLevel(), true);
			levelMenu.setCommandListener(this);
			levelMenu.addCommand(backCommand);
		increaseMenuLevel(levelMenu);
    }

	 private void handleSettingsMenu(Command cmd, int index) {
		 if( cmd == List.SELECT_COMMAND ) {
			 switch (index) {
			 case 0:
				 showLevelMenu();
				 break;
			 }
		 }
	 }
	 
    private void handleMainMenuItems(Command cmd, int index) {
    	if( cmd == List.SELECT_COMMAND ) {
				
	    		switch (index) {
	    		
	    		case 0:
		        	// The lookup must run before the list is built, because the list shows a
		        	// resume item only when a saved game exists. One player uses the pair (0, 1)
		        	// and local two-player uses (0, 0).
		        	loadGame((byte) 0, (byte) 1);
		            showOnePlayerMenu();
		        break ;
		       
		        case 1:
		        	loadGame((byte) 0, (byte) 0);
		        	showLocal2PGameTypeMenu(); 
		        	break;
		        case 2:
		        	showSettingsMenu();
		        	break;

		        case 3: {
		        	showInstructionPage();
		        	break;
		        }
	    		}
    	}
    	else if( cmd == exitCommand ) {
    		Main.end();
    	}
	}
			
			

    private void handleOnePlayerMenuItems (Command cmd, int index) {
    	//remove first item if no game to load
       if(savedGameRecord == null ) {
    		// Realigns the index so that 0 always means resume and 1 means new game. Example: with
    		// no saved game, choosing the only item (index 0) gives 1, a new game.
    		index++;
    	}
    	if( cmd == List.SELECT_COMMAND ) {
        	switch (index) {
	        case 0: {
	        	// Loads the cached record into the game, then starts it.
	        	backgammon.initSavedGame(savedGameRecordId, savedGameRecord);
	        	startGame();
	            break;
	        }
	        case 1: {
	        	Object[] gameParameters = new Object[1];
	        	// The stored level, boxed as a Byte, is the only player parameter. The two-player
	        	// branch passes null here.
	        	gameParameters[0] = new Byte(Resources.getInstance().getLevel());
	        	backgammon.setStartParameters(savedGameRecordId, 
	        			(byte) 1, 
	        			null, 
	        			null,
	        			(byte) 0,
	        			(byte) 1,
	        			null, 
	        			gameParameters);
	        	// The start parameters are already set, so the warning's OK only has to delete the
	        	// old record and start the game.
	        	if (savedGameRecord == null) {
	        		startGame();
	        	}
	        	else {
	        		showDeleteOldGameWarning();
	        	}
	        	break;
	        }
        }
        }
    }
    
    private void handleLocal2PGameTypeMenuItems (Command cmd, int index) {
       
    	//remove first item if no game to load
    	if(savedGameRecord == null ) {
    		index++;
    	}
    	if( cmd == List.SELECT_COMMAND ) {
        	switch (index) {
	        case 0: {
	        	backgammon.initSavedGame(savedGameRecordId, savedGameRecord);
	        	startGame();
	            break;
	        }
	        case 1: {
	        	backgammon.setStartParameters(savedGameRecordId, 
	        			(byte) 1, 
	        			null, 
	        			null,
	        			(byte) 0,
	        			(byte) 0,
	        			null, 
	        			null);
	        	if (savedGameRecord == null) {
	        		startGame();
	        	}
	        	else {
	        		showDeleteOldGameWarning();
	        	}
	        	break;
	        }
        }
        }
    }
    
    /**
     * Returns the label of the first number key that maps to the given
     * game action, or "?" if none does.
     */
    private String getKeyName(FullCanvas canvas, int gameAction) {
    	// This array runs parallel to keyNames: keyNames[i] is the label for keyCodes[i]. The
    	// first key that maps to the action wins.
    	int[] keyCodes = {FullCanvas.KEY_NUM0, 
    	                  FullCanvas.KEY_NUM1,
    	                  FullCanvas.KEY_NUM2,
    	                  FullCanvas.KEY_NUM3,
    	                  FullCanvas.KEY_NUM4,
    	                  FullCanvas.KEY_NUM5,
    	                  FullCanvas.KEY_NUM6,
    	                  FullCanvas.KEY_NUM7,
    	                  FullCanvas.KEY_NUM8,
    	                  FullCanvas.KEY_NUM9,
    	                  FullCanvas.KEY_STAR,
    	                  FullCanvas.KEY_POUND
   	                  };
    	String[] keyNames = {"0", 
    			             "1",
    			             "2",
    			             "3",
    			             "4",
    			             "5",
    			             "6",
    			             "7",
    			             "8",
    			             "9",
    			             "*",
    			             "#"
    	};
    	
    	for (int i = 0; i < keyCodes.length; i++) {
	    	if (gameAction == canvas.getGameAction(keyCodes[i])) {
	    		return keyNames[i];
	    	}
    	}
    	return "?";
    }
    
    private void showInstructionPage() {
        // This canvas is never shown. It is made only to query how the device maps keys to game
        // actions.
        Board testCanvas = new Board();
        StringBuffer instructions = new StringBuffer();
    	String menuKey = getKeyName(testCanvas, Canvas.LEFT);
    	String rollKey = getKeyName(testCanvas, Canvas.RIGHT);
    	String doublingKey = getKeyName(testCanvas, Canvas.FIRE);
        Form instructionPage = new Form(Local.getText(21));
        
    	// First tries a single combined instruction text with seven arguments. If the result is
    	// null, empty or "Err", the text is built from three parts instead.
    	String format = Local.getText(2, 
    			new String[] {menuKey, rollKey, doublingKey, "0", menuKey, rollKey, doublingKey});
    	// fall back to the instructions split into parts
    	if (format == null || format.equals("") || format.equals("Err")) {
	        instructions.append(Local.getText(3, 
	        		new String[] {menuKey, rollKey, doublingKey}));
	        // Adds a space between parts when a part does not end in one. This assumes the part is
	        // non-empty, since charAt(-1) throws on an empty buffer.
	        if (instructions.charAt(instructions.length()-1) != ' ') {
	        	instructions.append(' ');
	        }
	        instructions.append(Local.getText(4, 
	        		new String[] {"0"}));
	        if (instructions.charAt(instructions.length()-1) != ' ') {
	        	instructions.append(' ');
	        }
	        instructions.append(Local.getText(5, 
	        		new String[] {menuKey, rollKey, doublingKey}));
	        format = instructions.toString();
    	}
    	
        instructionPage.append(format);
        instructionPage.addCommand(backCommand);
        instructionPage.setCommandListener(this);
        increaseMenuLevel(instructionPage);
    }
    
    private void handleLevelMenuItems(Command cmd, int index) {
    	if( cmd == List.SELECT_COMMAND ) {
	    	String levelChangeConfirmation = null;
	    	Resources saveFile = Resources.getInstance();
	    	// The list index is stored directly as the level, so the item order must match the
	    	// level values. The setting is saved at once.
	    	saveFile.setLevel( (byte)index );
	    	saveFile.saveGameSettings();	    	
	    	
	    	switch( index ) {
	    		case 0 : 
	    			levelChangeConfirmation = Local.getText(25); 
	    			break;
	    		case 1 : 
	    			levelChangeConfirmation = Local.getText(26); 
	    			break;
	    		case 2: 
	    			levelChangeConfirmation = Local.getText(24); 
	    			break;
	    	}
	    	Alert levelChangeAlert = new Alert("", levelChangeConfirmation, 
	    			null, AlertType.CONFIRMATION);
	    	levelChangeAlert.setTimeout( 1500);
	    	// The alert shows for 1.5 s, then the screen below the level list is shown. This pop
	    	// replaces the Back pop, because the command here is SELECT and commandAction pops
	    	// only on Back.
	    	display.setCurrent( levelChangeAlert, (Displayable)menuStack.pop() );
    }
    	
    }
    
    private void handleDeleteOldGameWarningMenuItems(Command cmd) {
    	// Only OK acts here. Back is handled by commandAction, which pops to the game-type list.
    	if (cmd == okCommand) {
    		Resources.deleteGame(savedGameRecordId);
    		startGame();
    	}
    }
    
    private void showDeleteOldGameWarning() {
    	deleteOldGameWarning = new Form(Local.getText(41));
        deleteOldGameWarning.append(Local.getText(11));
        deleteOldGameWarning.setCommandListener(this);
        deleteOldGameWarning.addCommand(okCommand);
        deleteOldGameWarning.addCommand(backCommand);
		increaseMenuLevel(deleteOldGameWarning);
    }

    private void loadGame(byte whitePlayer, byte blackPlayer) {
        Resources loadGame = Resources.getInstance();
        savedGameRecordId = loadGame.findSavedGame(whitePlayer, blackPlayer);
        // A found record has an id of 0 or more. Otherwise the cache is cleared, so a record from
        // an earlier lookup is never reused.
        if (savedGameRecordId > -1) {
            savedGameRecord = loadGame.getSavedGame(savedGameRecordId);
        }
        else {
        	savedGameRecord = null;
        }
    }

    
    private void startGame() {
        // Each start runs backgammon on a new thread, so the command callback returns at once.
        new Thread(backgammon).start();
    }
    
}
