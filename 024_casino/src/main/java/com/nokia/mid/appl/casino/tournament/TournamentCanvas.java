/*
 * Runs the tournament screen as a small integer state machine. In state 3 each repaint goes to
 * Tournament.tick and each key to Tournament.handleKey; the other states draw the background, wait
 * for soft keys, or fall back to state 2. The constructor enters state 3, which rebuilds the
 * tournament from SettingsStore through loadTournament. saveRound writes the table to numbered
 * keys: seats 7..26 map to chip keys 41..60, opponent positions to 61..64, the active seat to 40,
 * the level to 65 and the player's chips to 253. loadTournament reads the same keys back, and
 * saveTournament clears them so the next load starts fresh.
 */
package com.nokia.mid.appl.casino.tournament;

import com.nokia.mid.appl.casino.common.CardGraphics;
import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.holdem.Player2;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class TournamentCanvas extends FullCanvas implements CommandListener {
   	public static com.nokia.mid.appl.casino.common.CasinoMIDlet midlet;
   	private static com.nokia.mid.appl.casino.tournament.Tournament engine;
	public static int state;
	
	
	
	private static int scrollOffset = 0;
	/**
	 * In state 1 the first key press only sets this flag; the second press moves to state 2.
	 */
	private static boolean exitRequested = false;
	private static int frameCount = 0;
	
	public static short roundIndex = 0;
	private int frameTick = 0;
	

	/**
	 * Snapshot read by the state 8 restore: key -1 holds the level, -2 the player's seat index, -3
	 * Tournament.player, and every other key maps a seat index to its chips.
	 */
	private static Hashtable savedState = null;

	public TournamentCanvas(com.nokia.mid.appl.casino.common.CasinoMIDlet midlet) {
	    super();
	    this.midlet = midlet; 
	    // init utilities
	    new GameUtil(getWidth(), getHeight());
	    
	    new CardGraphics();
	    // Cleared here; paint stores the current Graphics before any drawing happens.
	    com.nokia.mid.appl.casino.common.CardGraphics.graphics = null;
	    
	    // Entering state 3 runs loadTournament, so construction resumes any saved round.
	    this.setState(3);
	    
	    savedState = null;
	}

	public void paint(Graphics cg) {
    	DeviceControl.setLights(0, 100);		
	    CardGraphics.graphics = cg; // set the graphics
	    
		if (state == 3) {
			// An exception from the tournament loop clears Tournament.true3 and drops the screen
			// to state 2.
			try {
				Tournament.tick();
				
			} catch (Exception e) {
				System.out.println("Fatal Error: Restarting application");
				System.out.println(e.getMessage());
				Tournament.true3 = false;
				setState(2);
			}
			return;
		}	    		
		if (state == 0);
		else if (state == 1) { //splash pre ui state
			if (CardGraphics.graphics==null) CardGraphics.graphics = cg;
	    	// tick always returns true, so one background paint moves state 1 to state 2.
	    	if (tick()) {	    		
	    		setState(2);
	    	}
		} else if(state == 7);
	}
	
	public boolean tick() {
    	CardGraphics.drawBackground();
	    return true;
	}
	
	public void commandAction(Command command, Displayable displayable) {
	}
	
	public void setState(int st) {
	    if (st==3) {
	    	loadTournament();
	    } else if (st==1) {
	    	scrollOffset = -100;
	    	exitRequested = false;
	    	frameCount = 0;	    	
	    } else if (st==5) {
	    	scrollOffset = -100;
	    } else if (st==6) {
	    	scrollOffset = 0;
	    } else if (st==2) {
			CardGraphics.skipFrame(0);
			roundIndex = 0;
		} else if (st==4) {
			// State 4 becomes state 3 without calling loadTournament, so players already built in
			// memory are kept.
			CardGraphics.skipFrame(0);
			st = 3;
		}
		state = st;
	}

	
	public void saveTournament() {
		// keys: 61..64 seat index per position, 40 current seat, 65 round, 41.. chips per seat, 253 total chips
		SettingsStore.removeSetting((short)61);
		SettingsStore.removeSetting((short)62);
		SettingsStore.removeSetting((short)63);
		SettingsStore.removeSetting((short)64);
		SettingsStore.removeSetting((short)40);
		SettingsStore.removeSetting((short)65);

		
		// Seat indexes 0..19 map to keys 41..60.
		for(short i = 41; i < 61; i++) {
			SettingsStore.removeSetting(i);
		}
		
		// Only the chip total remains, so the next loadTournament finds no key 40 and starts a new
		// tournament at level 0.
		SettingsStore.putSetting((short)253, Tournament.getPlayerChips());
		SettingsStore.save();
	}
	
	public void saveRound() {   
		SettingsStore.putSetting((short)253, com.nokia.mid.appl.casino.tournament.Tournament.getPlayerChips());
		short activeSeat = Tournament.players[0].seat;
		// Seats 7..26 become indexes 0..19. For example, an opponent at seat 12 writes index 5 to
		// its position key and its chips to key 46.
		for(int i = 7; i <= 26; i++) {
			boolean found = false;
			int saveValue = -999;
			int seatIndex = i-7;
			for(short j = 0; j < 4; j++) {
				com.nokia.mid.appl.casino.holdem.Player2 p = Tournament.players[j+1];
				short k = (short)(61+j);
				if(p == null)
					SettingsStore.putSetting(k, -1);  
				else if(p.seat == i) {
					SettingsStore.putSetting(k, seatIndex);
					// When Tournament.oldstate is 6 the current chips are stored; otherwise
					// startChips is stored.
					saveValue = Tournament.oldstate==6 ? p.chips : p.startChips;
					System.out.println("Saving for position ("+k+" / "+j+"): " + seatIndex);
					if(p.dealer)
						activeSeat = p.seat;
					found = true;
				}
			}
			// A seat held by no opponent keeps -999 if its index is in usedSlots, and gets 0
			// otherwise.
			if(!found && !com.nokia.mid.appl.casino.holdem.Player2.usedSlots.contains(seatIndex+""))
				saveValue = 0;
			
			SettingsStore.putSetting((short)(41+seatIndex), saveValue);
		}
		
		SettingsStore.putSetting((short)40, activeSeat);
		SettingsStore.putSetting((short)65, Tournament.level);

		// player own always position 0!
		SettingsStore.putSetting((short)(41+(Tournament.players[0].seat-7)), -999);
		
		SettingsStore.save();
	}
	
	public void loadTournament() {
		if(SettingsStore.hasSetting((short)65)) {
			com.nokia.mid.appl.casino.tournament.Tournament.level = (short)SettingsStore.getSetting((short)65);
		}
		else
			com.nokia.mid.appl.casino.tournament.Tournament.level = 0;
		
		startNewTournament();

		// Without key 40 no round was saved, so the fresh tournament from startNewTournament
		// stands.
		if(!SettingsStore.hasSetting((short)40))
			return;
		
		Tournament.dealNewHands();
		com.nokia.mid.appl.casino.holdem.Player2.resetUsedSlots();
		Tournament.player = SettingsStore.getSetting((short)40);
		Tournament.TurnCount = 0; 
		

		for(int i = 7; i <= 26; i++) {
			short seatIndex = (short)(i-7);
			// Each -999 seat is added to usedSlots and counted into TurnCount, including the
			// player's own seat.
			if(SettingsStore.getSetting((short)(41+seatIndex)) == -999) {
				com.nokia.mid.appl.casino.holdem.Player2.usedSlots.addElement(seatIndex + "");
				Tournament.TurnCount++;
			}				
		}
		
		for(int i = 0; i < 4; i++) { 
			short k = (short)(61+i);
			int seatIndex = SettingsStore.getSetting(k);
			System.out.println("Loading for position ("+k+" / "+i+"): " + seatIndex);
		}
		
		// create players:
		for(int i = 0; i < 4; i++) {
			// A negative position key, saved as -1 for an empty opponent, removes that opponent.
			int seatIndex = SettingsStore.getSetting((short)(61+i));
			if(seatIndex >= 0) {
				int playerChips = SettingsStore.getSetting((short)(41+seatIndex));
				System.out.println("creating player: " + seatIndex + " @" + i);
				Tournament.players[i+1].occupySlot((short)(seatIndex));
				Tournament.players[i+1].chips = playerChips;
				Tournament.players[i+1].startChips = playerChips;
			}
			else
				Tournament.players[i+1] = null;
		} 
	}
	
	public void startNewTournament() {
		com.nokia.mid.appl.casino.common.CardGraphics.loadCardImages();
		Player2 player = new Player2();
		new Tournament(this, player, 4);
	}

	public void keyPressed(int keyCode) {
	    //state machine
	    if (state==3) {
	    	Tournament.handleKey(keyCode);
	    	return;
		}	    		
		if (state==0) {
			setState(1);
		} else if (state==1) {
	    	if (exitRequested) setState(2);
	    	else exitRequested = true;
	    } else if (state == 8) {	    
			if(keyCode == KEY_SOFTKEY1) {
				if(savedState != null) {
					startNewTournament();
					Tournament.dealNewHands();
					Player2.resetUsedSlots();
					Tournament.level = ((Integer)savedState.get(new Integer(-1))).shortValue();						
					Tournament.player = ((Integer)savedState.get(new Integer(-3))).shortValue();
					Integer activePlayerIndex = (Integer)savedState.get(new Integer(-2));
					// Adding 7 turns the saved seat index back into a seat number.
					Tournament.players[0].seat = (short)(activePlayerIndex.intValue() + 7);
					Tournament.players[0].chips = ((Integer)savedState.get(activePlayerIndex)).intValue();
					Enumeration k = savedState.keys();
					int offset = 1;
					while(k.hasMoreElements()) {
						Integer seatIndex = (Integer)k.nextElement();
						Integer seatValue = (Integer)savedState.get(seatIndex);
						// Only positive seat indexes with positive chips, other than the player's,
						// become opponents. They fill slots from 1 upward in Hashtable enumeration
						// order, and slots left over up to 4 are nulled below.
						if(seatIndex.intValue() > 0 &&							
								seatValue.intValue() > 0 &&
								!activePlayerIndex.equals(seatIndex))
						{
							Tournament.players[offset].occupySlot((short)(seatIndex.intValue()));
							Tournament.players[offset].chips = seatValue.intValue();
							offset++;
						}
					}
					while(offset < 5) 
						Tournament.players[offset++] = null;
		
					// Every seated player's index, the player's included, is registered in
					// usedSlots.
					for(int i = 0; i < 5; i++) {
						if(Tournament.players[i] != null) {
							int seatOffset = Tournament.players[i].seat-7;
							com.nokia.mid.appl.casino.holdem.Player2.usedSlots.addElement(seatOffset+"");
						}
					}
					
					Tournament.setState((short)1);
					// State 4 reaches state 3 without reloading from SettingsStore, which would
					// overwrite this restore.
					setState(4);
				}
			}
			else if(keyCode == KEY_SOFTKEY2) {
				setState(2);
			}
	    } else if (state == 7) {			    
			if(keyCode == KEY_SOFTKEY1) {
				// Soft key 1 saves the round before leaving; soft key 2 leaves without saving.
				saveRound();
				setState(2);
			}
			else if(keyCode == KEY_SOFTKEY2) {
				setState(2);
			}
	    } else if (state == 5) {
	    	setState(2);
		}
	}
}
