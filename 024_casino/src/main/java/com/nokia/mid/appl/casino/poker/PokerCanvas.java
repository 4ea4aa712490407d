/*
 * Full-screen canvas that hosts the poker game, forwarding paint and key events to the static
 * PokerGameController only in state 3. It saves and restores seats 1 to 4 through SettingsStore:
 * keys 1-4 hold their face ids, keys 5-8 their banks, key 9 the starting seat and key 253 seat 0's
 * money. Construction goes through setState(8), which loads the saved game and then switches to
 * state 3.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PokerCanvas extends FullCanvas
	implements CommandListener{

	public static CasinoMIDlet midlet;
	private static PokerGameController game;
	public static int state;
	private static int counter = 0;
	private static boolean running = false;
	private static int pending = 0;
	public static short flag = 0;
	private int index = 0;
	private static Hashtable cache;

	public PokerCanvas(CasinoMIDlet midlet){
		this.midlet = midlet;
		// graphics stays null until the first paint supplies one.
		new GameUtil(getWidth(), getHeight());
		new HandRenderer();
		HandRenderer.graphics = null;
		setState(8);
		cache = null;
	}

	public void paint(Graphics g){
		DeviceControl.setLights(0, 100);
		// The static draw helpers use this Graphics, so it is stored before the frame update runs.
		HandRenderer.graphics = g;
		if(state == 3)
			try{
				PokerGameController.updateFrame();
			}
			catch(Exception e){
        		System.out.println("Fatal Error: Restarting application");
        		System.out.println(e.getMessage());
        		e.printStackTrace();
        		
        		// Any exception during a frame clears inRound and hands control back to the
        		// midlet.
        		PokerGameController.inRound = false;
        		
        		midlet.endGame();
  				midlet.scheduleRepaint();
			}
	}

	public void commandAction(Command command, Displayable displayable){
	}

	public void saveGame(){
		// When seat 0's bank is empty, its bet is stored instead.
		if(PokerGameController.players[0].bank == 0)
			SettingsStore.putSetting((short)253, PokerGameController.players[0].bet);
		else
			SettingsStore.putSetting((short)253, PokerGameController.players[0].bank);
		short sIndex = 0;
		
		for(int j = 0; j < 4; j++)
		{
			short faceCache = (short)(1 + j);
			short bankCache = (short)(5 + j);
			Player2 p = PokerGameController.players[j + 1];
			System.out.println("SAVING PLAYER FACE ID: " + faceCache);
			
			if(p == null)
			{
				System.out.println("SAVING " + faceCache + "AS -1");
				SettingsStore.putSetting(faceCache, -1);
				SettingsStore.putSetting(bankCache, -1);
				System.out.println("yee ha");
			}
			else
			{
				System.out.println("SAVING " + faceCache + "AS blah");
				SettingsStore.putSetting(faceCache, p.faceId);
				if(PokerGameController.state == 6)
					SettingsStore.putSetting(bankCache, p.bank);
				else
					SettingsStore.putSetting(bankCache, p.bet);
				SettingsStore.settingFlags[faceCache] = true;
				// Key 9 ends up as the highest seat number (1-4) that is dealt, or 0 if none is.
				if(p.dealt)
					sIndex = (short)(j + 1);
			}
														
			System.out.println("jordan rules");
		}

		SettingsStore.putSetting((short)9, sIndex);
		SettingsStore.save();
		SettingsStore.initialized = true;
	}

	public void loadGame2(){
		boolean hasSetting = SettingsStore.hasSetting((short)9);
		System.out.println("loadGame()");
		if(!hasSetting)
		{
			System.out.println("no record, sukkah");
			SettingsStore.initialized = false;
			for(int i = 0; i < 5; i++)
				SettingsStore.settingFlags[i] = false;
		}
		// A new game is started either way, and saved data then only overrides seats 1 to 4.
		startNewGame();
		if(!hasSetting)
			return;
		Player2.initPlayers();
		PokerGameController.startPlayer = SettingsStore.getSetting((short)9);
		PokerGameController.roundNumber = 0;
		int faceId;
		short faceKey = 0;
		short bankKey = 0;
		int bank = 0;
		Player2 cp;
		for(byte b = 0; b < 4; b++)
		{
			faceKey = (short)(1 + b);
			bankKey = (short)(5 + b);
			faceId = (short)SettingsStore.getSetting(faceKey);
			bank = SettingsStore.getSetting(bankKey);
			cp = PokerGameController.players[b + 1];
			
			System.out.println("Load Game face_id(" + faceKey + "): " + faceId + " bank_id(" + bankKey + "): " + bank);
			
			// A seat whose saved face or bank is not positive is left null; this includes the -1
			// written for an empty seat. For example, a saved face of 12 restores table id 5.
			if(faceId > 0 && bank > 0)
			{
				System.out.println("PLAYER ID INSIDE INIT IF: " + faceId + " BANK: " + bank);
				cp.setPlayer((short)(faceId - 7));
				cp.bank = bank;
				cp.bet = bank;
			} else
			{
				System.out.println("PLAYER ID INSIDE INIT ELSE: " + faceId);
				PokerGameController.players[b + 1] = null;
			}
			System.out.println("whatever!: " + b);
		}

		System.out.println("whatever: " + Player2.players.size());		
		for(byte b = 0; b < 5; b++)
			System.out.println("SAM'S CHECK: " + PokerGameController.players[b]);
	}

	public void setState(int i){
		if(i == 8)
			loadGame2();
		// State 4 is treated as 3. State 8 loads the saved game and then re-enters as state 3.
		if(i != 3 && i == 4)
			i = 3;
		state = i;
		if(i == 8){
			setState(3);
		}
	}

	public void startNewGame(){
		HandRenderer.unloadImages();
		// The stake level is reset before new Player2() runs, because that constructor reads it to
		// set the starting bank.
		PokerGameController.stakeLevel = 0;
		new PokerGameController(this, new Player2(), 4); 
	}

	public void keyPressed(int i){
		if(state == 3)
			PokerGameController.handleKey(i);
	}
}
