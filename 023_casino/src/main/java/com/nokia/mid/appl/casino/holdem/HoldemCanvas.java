package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.GraphicsAssets;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas class that does rendering and handles user input events.
 */
public final class HoldemCanvas extends FullCanvas implements CommandListener {

	/**
	 * application MIDlet
	 */
	public static CasinoMIDlet midlet;

	/**
	 * state
	 */
	public static int state;

	/**
	 * the first key press in the intro state is swallowed until this is set
	 */
	private static boolean keyArmed = false;

	/**
	 * temporarily save states
	 */
	private static Hashtable savedState;

	/**
	 * Create and display the canvas
	 * 
	 * @param midlet -
	 *            the applications MIDlet
	 */
	public HoldemCanvas(CasinoMIDlet midlet) {

		HoldemCanvas.midlet = midlet;

		//Initialise start-up state
		new GameUtil(getWidth(), getHeight());
		new GraphicsAssets();
		GraphicsAssets.graphics = null;
		// State 3 runs loadGame, which builds a new table and restores a stored game if one
		// exists.
		setState(3);

		// Saved game
		savedState = null;
	}

	/**
	 * Main paint method which uses different methods to bring different states
	 */
	public final void paint(Graphics g) {
		DeviceControl.setLights(0, 100);

		// Drawing code reads the static GraphicsAssets.graphics, so it is refreshed on every
		// paint.
		GraphicsAssets.graphics = g;

		if (state == 0) {
			// do nothing
		} else if (state == 3) {
			// run game
			try {
				HoldemTable.update();
			} catch (Exception e) {
				// fall back to state 2 on exception
				System.out.println("Fatal Error: Restarting application");
				System.out.println(e.getMessage());
				// Any exception from the table update drops to state 2 instead of escaping paint.
				setState(2);
			}
		} else if (state == 1) {
			if (GraphicsAssets.graphics == null) {
				GraphicsAssets.graphics = g;
			}
			if (renderFrame()) {
				setState(2);
			}
		}
	}

	/**
	 * Render the intro screens
	 * 
	 * @return true if intro is finished, false otherwise
	 */
	private static boolean renderFrame() {
		GraphicsAssets.drawBackground();

		return true;
	}

	/**
	 * Empty handler for command listener
	 */
	public final void commandAction(Command c, Displayable s) {
	}

	private void setState(int state) {
		if (state == 3) {
			loadGame();
		} else if (state == 1) {
			keyArmed = false;
		} else if (state == 4) {
			// For state 4, only the parameter is set to 3, not the field, and loadGame is not run,
			// so a table rebuilt from savedState goes into play without the stored game
			// overwriting it. Line 119 writes the value.
			state = 3;
		}
		HoldemCanvas.state = state;
	}

	/**
	 * Remove the stored table and move the human player's chips into the account
	 */
	public static void clearSavedGame()
	{
		// Removing key 10 is what makes loadGame find no game.
		SettingsStore.remove((short) 31);
		SettingsStore.remove((short) 32);
		SettingsStore.remove((short) 33);
		SettingsStore.remove((short) 34);
		SettingsStore.remove((short) 10);
		
		for (int i = 0; i <= 9; i++)
		{
			SettingsStore.remove((short) (11 + i));
		}
		//put chips into account
		SettingsStore.setValue((short) 253, HoldemTable.getHumanChips());
		SettingsStore.save();
	}
	
	/**
	 * Store the current table: opponent positions (keys 31-34), chips per
	 * seat slot (keys from 11), dealer position (key 10)
	 */
	public static void saveGame()
	{
		HoldemTable.removeBrokePlayers();
		//save whats in the bank
		SettingsStore.setValue((short) 253, HoldemTable.getHumanChips());

		// The dealer defaults to the human's position. An opponent that has acted replaces it, and
		// the last such in key order wins.
		int dealerPos = HoldemTable.players[0].position;
		// write the chips of every seat slot
		for (int i = 7; i <= 26; i++)
		{
			HoldemPlayer player;
			int posIndex = i - 7;
			
			boolean dependent = false;
			int chips = -999;
			// Keys 31 to 34 hold the slot index of players[1] to players[4], or -1 when that seat
			// is null. A player is written only on the pass whose i equals its position.
			for (int j = 31; j < 31 + 4; j++)
			{				
				player = HoldemTable.players[j - 30];
				if (player == null)
				{
					SettingsStore.setValue((short) j, -1); // position
				}
				else if (player.position == i)
				{
					SettingsStore.setValue((short) j, posIndex); // position
					//write chips to rms
					//in table state 6 the current chips are taken, else the saved chips
					if (HoldemTable.state == 6)
					{
						chips = player.chips;
					}
					else
					{
						chips = player.savedChips;
					}
					System.out.println("Saving for position ("+j+
							" / " + (j-31) + "): "+posIndex);
					if (player.acted) //an opponent that acted becomes the stored dealer
					{
						dealerPos = player.position;
					}
					dependent = true;
				}

			}
			if (!dependent && !HoldemPlayer.usedSlots.contains("" + posIndex))
			{
				chips = 0; //free slot
			}
			// A slot with no opponent keeps -999 if it is in usedSlots, and 0 otherwise. The
			// human's slot is rewritten to -999 after the loop, so loadGame reserves it.
			SettingsStore.setValue((short) (11 + posIndex), chips);
		}
		//store a position as dealer
		SettingsStore.setValue((short) 10, dealerPos);
		
		//DIRTY trick  to put a human player
		SettingsStore.setValue((short) (11 + HoldemTable.players[0].position - 7), -999);

		
		SettingsStore.save();
	}
	
	/**
	 * Load a game from the stored settings
	 * 
	 */
	private void loadGame() {
		newGame();
		// no game exists
		if (!SettingsStore.hasValue((short) 10)) return;
		HoldemTable.createOpponents();
		HoldemPlayer.resetSlots();

		//read dealer's pos
		HoldemTable.dealerSeat = SettingsStore.getValue((short) 10);
		HoldemTable.round = 0;

		for (int i = 7; i <= 26; i++)
		{
			// reserve all previously used positions.
			int posIndex = i - 7;
			int chips;

			chips = SettingsStore.getValue((short) (11 + posIndex));

			// -999 marks a used slot, including the human's. Each one reserves the slot and adds
			// one to round.
			if (chips == -999)
			{
				HoldemPlayer.usedSlots.addElement("" + posIndex);
				System.out.println(posIndex+" is used");
				HoldemTable.round++;
			}
		}
				
		for (int i = 0; i < 4; i++)
		{
			int pos = SettingsStore.getValue((short) (31 + i));
			System.out.println("Loading for position ("+(31+i)+
					" / " + i + "): "+pos);
		}

		for (int i = 0; i < 4; i++)
		{
			int chips, pos;
			pos = SettingsStore.getValue((short) (31 + i));
			// A stored index of 0 or more recreates the opponent with chips from key 11 plus that
			// index, e.g. index 3 reads key 14. Otherwise the seat is set to null.
			if (pos >= 0)
			{
				chips = SettingsStore.getValue((short) (11 + pos));
				System.out.println("creating player: " + pos + " @" + i);
				HoldemTable.players[i + 1].setPosition((short) pos);
				//set chips too
				HoldemTable.players[i + 1].chips = chips;
				HoldemTable.players[i + 1].savedChips = chips;
			} else HoldemTable.players[i + 1] = null;
		}
	}

	/**
	 * Create a new game
	 * 
	 */
	private void newGame() {
		GraphicsAssets.releaseImages();
		HoldemTable.stakeLevel = 0;
		HoldemPlayer humanPlayer = new HoldemPlayer();
		new HoldemTable(this, humanPlayer);
	}

	/**
	 * called by Display when a key is pressed
	 */
	public final void keyPressed(int keyCode) {
		if (state == 3) {
			HoldemTable.keyPressed(keyCode);
			return;
		} else if (state == 0) {
			setState(1);
		} else if (state == 1) {
			// The first key in the intro is swallowed. setState(1) clears keyArmed again.
			if (!keyArmed) {
				keyArmed = true;
				return;
			}
			setState(2);
		} else if (state == 8) {
			if (keyCode == -6) { // left soft key
				if (savedState == null) return;
				newGame();
				HoldemTable.createOpponents();
				HoldemPlayer.resetSlots();
				// savedState uses key -1 for stake level, -3 for dealer seat and -2 for the
				// human's seat index. Other keys map a seat index to chips. The human's position
				// is the seat index plus 7, e.g. seat 2 is position 9.
				HoldemTable.stakeLevel = ((Integer) savedState.get(new Integer(-1))).shortValue();
				HoldemTable.dealerSeat = ((Integer) savedState.get(new Integer(-3))).shortValue();
				Integer humanSeat = (Integer) savedState.get(new Integer(-2));
				HoldemTable.players[0].position = (short) (humanSeat.intValue() + 7);
				HoldemTable.players[0].chips = ((Integer) savedState.get(humanSeat)).intValue();
				int countPlayer = 1;
				Enumeration savedKeys = savedState.keys();
				while (savedKeys.hasMoreElements()) {
					Integer savedKey = (Integer) savedKeys.nextElement();
					Integer key = (Integer) savedState.get(savedKey);
					// Only positive keys with positive chips become opponents, and the human's
					// seat is skipped.
					if (savedKey.intValue() > 0 && key.intValue() > 0 && !humanSeat.equals(savedKey)) {
						HoldemTable.players[countPlayer].setPosition(savedKey.shortValue());
						HoldemTable.players[countPlayer].chips = key.intValue();
						countPlayer++;
					}
				}

				// Unfilled seats up to players[4] are cleared so none of the opponents from
				// createOpponents remain.
				while (countPlayer < 5)
					HoldemTable.players[countPlayer++] = null;
				for (int x = 0; x < 5; x++)
					if (HoldemTable.players[x] != null) {
						int position = HoldemTable.players[x].position - 7;
						HoldemPlayer.usedSlots.addElement("" + position);
					}
				HoldemTable.setState((short) 1);
				setState(4);
			}
			else if (keyCode == -7) { // right soft key
				setState(2);
			}
		}
		else if (state == 7) {
			if (keyCode == -6) { // left soft key: save
				saveGame();
				setState(2);
			}
			else if (keyCode == -7) { // right soft key
				setState(2);
			}
		}
		else if (state == 5) {
			setState(2);
		}
	}
}
