/*
 * Runs a multi-player card table screen as a small state machine kept in static fields. paint and
 * keyPressed branch on the current state, and setState applies each state's side effects before
 * storing it. In state 3, each repaint advances HoldemGame2 by one tick and key presses go to
 * HoldemGame2.handleKey. Seats and chips persist through SettingsStore under short keys: keys
 * 31-34 hold each opponent's seat index, keys 11-30 hold the chips for seat indexes 0-19, key 10
 * holds a seat number, and key 253 holds the local chip count. loadState rebuilds the table from
 * those keys, while state 8 rebuilds it from the in-memory savedState map.
 */
package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.CardGraphics;
import com.nokia.mid.appl.casino.common.GameUtil;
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
 * Every field except tickCount is static, so all instances share one table state even though the
 * methods write the fields through this.
 */
public class HoldemCanvas extends FullCanvas implements CommandListener {
	public static CasinoMIDlet midlet;
	private static HoldemGame2 table;
	public static int state;
	private static int delay = 0;
	private static boolean waiting = false;
	private static int counter = 0;
	public static short round = 0;
	private int tickCount = 0;
	/**
	 * Read in state 8: key -1 holds the stake level, -3 the active player, -2 the local player's
	 * seat index, and each positive key maps a seat index to that seat's chips.
	 */
	private static Hashtable savedState;

	public HoldemCanvas(CasinoMIDlet midlet) {
		this.midlet = midlet;
		new GameUtil(this.getWidth(), this.getHeight());
		new CardGraphics();
		// Graphics is cleared here and set again from paint's argument on each repaint, so drawing
		// only runs against the current context.
		CardGraphics.graphics = null;
		// setState(3) runs loadState, so building the canvas creates a fresh table and restores
		// any seats that saveHistory stored, if key 10 exists.
		this.setState(3);
		this.savedState = null;
	}

	public void paint(Graphics g) {
		DeviceControl.setLights(0, 100);
		CardGraphics.graphics = g;
		if (this.state == 3) {
			try {
				// If a game tick throws an exception, the screen drops to state 2 with dealing
				// cleared, instead of the exception leaving paint.
				HoldemGame2.tick();
			} catch (Exception e) {
				System.out.println("Fatal Error: Restarting application");
				System.out.println(e.getMessage());
				this.table.dealing = false;
				this.setState(2);
			}
		} else if (this.state != 0) {
			if (this.state == 1) {
				if (CardGraphics.graphics == null)
					CardGraphics.graphics = g;
				// prepare always returns true, so state 1 draws the background once and switches
				// to state 2 in the same paint call.
				if (this.prepare())
					this.setState(2);
			} else if (this.state == 7) {
			}
		}
	}

	public boolean prepare() {
		CardGraphics.drawBackground();
		return true;
	}

	public void commandAction(Command c, Displayable d) {
	}

	/**
	 * States 3 and 4 are both stored as 3. State 3 rebuilds the table through loadState, while
	 * state 4 keeps the table that is already built.
	 */
	public void setState(int state) {
		if (state == 3)
			this.loadState();
		else if (state == 1) {
			this.delay = -100;
			this.waiting = false;
			this.counter = 0;
		} else if (state == 5) {
			this.delay = -100;
		} else if (state == 6) {
			this.delay = 0;
		} else if (state == 2) {
			CardGraphics.skipFrame(0);
			this.round = 0;
		} else if (state == 4) {
			CardGraphics.skipFrame(0);
			// continue straight into the running game without reloading
			state = 3;
		}
		this.state = state;
	}

	/**
	 * Clears keys 31-34, key 10 and chip keys 11-20, then stores only the local chip count. A
	 * later loadState therefore finds no key 10 and stops after resetting the table.
	 */
	public void saveState() {
		SettingsStore.removeSetting((short) 31);
		SettingsStore.removeSetting((short) 32);
		SettingsStore.removeSetting((short) 33);
		SettingsStore.removeSetting((short) 34);
		SettingsStore.removeSetting((short) 10);
		for (short r = 11; r < 21; r++)
			SettingsStore.removeSetting(r);

		SettingsStore.putSetting((short) 253, HoldemGame2
				.getPlayerChips());
		SettingsStore.save();
	}

	/**
	 * For each seat number 7-26, writes chips under key 11 + (seat - 7). An opponent in that seat
	 * gives its chips if HoldemGame2.state is 6, otherwise its startChips. An empty seat not in
	 * usedSlots gives 0, and an empty seat in usedSlots keeps -999. Example: the opponent at p=2
	 * in seat 12 writes 5 to key 33 and its chips to key 16.
	 */
	public void saveHistory() {
		SettingsStore.putSetting((short) 253, HoldemGame2
				.getPlayerChips());
		// Defaults to the local player's seat, and is replaced by the seat of any opponent whose
		// dealer flag is set.
		short prevD = HoldemGame2.players[0].seat;
		// 依次循环桌子座位
		for (int s = 7; s <= 26; s++) {
			// 作标记" not found"
			boolean found = false;
			int chips = -999;
			// 桌子上各个座位依次对应0开始标记
			short index = (short) (s - 7);
			// record chips in player's last used seat(index).
			// 现有用户依次为4位
			for (short p = 0; p < 4; p++) {
				Player2 player = HoldemGame2.players[p + 1]; // player seat
				// position
				short playerSlot = (short) (31 + p);
				if (player == null) {
					// A missing opponent stores -1, which loadState reads as leaving that place
					// empty.
					SettingsStore.putSetting(playerSlot, -1);
				} else if (player.seat == s) { // 找到了同一用户所在的座位标记
					SettingsStore.putSetting(playerSlot, index);
					if (HoldemGame2.state == 6)
						chips = player.chips;
					else
						chips = player.startChips;
					System.out.println("Saving for position (" + playerSlot
							+ " / " + p + "): " + index);
					if (player.dealer) {
						prevD = player.seat;
					}
					found = true;
				}
			}
			if (!found
					&& !Player2.usedSlots.contains(index + "")) {
				chips = 0;
			}
			SettingsStore.putSetting(
					(short) (11 + index), chips);
		}
		SettingsStore.putSetting((short) 10, prevD);
		// -999 marks the seat of the local player
		SettingsStore.putSetting((short) (11 + (HoldemGame2.players[0].seat - 7)), -999);
		SettingsStore.save();
	}

	/**
	 * A new table is always built first, and without key 10 nothing more is restored.
	 */
	public void loadState() {
		this.resetTable();
		if (!SettingsStore.hasSetting((short) 10))
			return;
		HoldemGame2.resetPlayers();
		Player2.resetUsedSlots();
		// Key 10 holds a seat number from saveHistory, and it is used directly as activePlayer.
		HoldemGame2.activePlayer = SettingsStore
				.getSetting((short) 10);
		HoldemGame2.round = 0;
		// Each seat index saved as -999 is marked used and counted into HoldemGame2.round. With
		// only the local seat marked, round ends at 1.
		for (int s = 7; s <= 26; s++) {
			short index = (short) (s - 7);
			int savedChips = SettingsStore.getSetting((short) (11
					+ index));
			if (savedChips == -999) {
				Player2.usedSlots.addElement(index + "");
				System.out.println("" + index + " is used");
				HoldemGame2.round++;
			}
		}
		for (int p = 0; p < 4; p++) { // 0-3共四个座位
			short playerSlot = (short) (31 + p);
			int id = SettingsStore.getSetting(playerSlot);
			System.out.println("Loading for position (" + playerSlot + " / "
					+ p + "): " + id);
		}
		// Opponent p reads its seat index from key 31+p and its chips from key 11+index. For
		// example, key 32 = 4 seats players[2] at seat 11 with the chips from key 15. occupySlot
		// also adds that index to usedSlots.
		for (int p = 0; p < 4; p++) {
			// 返回此座位上点数保存值
			int id = SettingsStore.getSetting((short) (31 + p));
			// Only a non-negative index recreates an opponent. Any other value leaves that place null.
			if (id >= 0) {
				int chips = SettingsStore.getSetting((short) (11 + id));
				System.out.println("creating player: " + id + " @" + p);
				HoldemGame2.players[p + 1].occupySlot((short) id);
				HoldemGame2.players[p + 1].chips = chips;
				HoldemGame2.players[p + 1].startChips = chips;
			} else {
				HoldemGame2.players[p + 1] = null;
			}
		}
	}

	/**
	 * stakeLevel is reset before the Player2 is constructed, because the Player2 constructor reads
	 * prizeTiers at stakeLevel for its starting chips.
	 */
	public void resetTable() {
		CardGraphics.unloadImages();
		HoldemGame2.stakeLevel = 0;
		
		Player2 player = new Player2();
		new HoldemGame2(this, player, 4);
	}

	public void keyPressed(int keyCode) {
		if (this.state == 3) {
			HoldemGame2.handleKey(keyCode);
		} else if (this.state == 0) {
			this.setState(1);
		} else if (this.state == 1) {
			if (this.waiting)
				this.setState(2);
			else
				this.waiting = true;
		} else if (this.state == 8) {
			// Soft key 1 restores the table from savedState and resumes play; soft key 2 goes to
			// state 2 without restoring anything.
			if (keyCode == KEY_SOFTKEY1) {
				if (this.savedState != null) {
					this.resetTable();
					HoldemGame2.resetPlayers();
					Player2.resetUsedSlots();

					HoldemGame2.stakeLevel = ((Integer) this.savedState
							.get(new Integer(-1))).shortValue();
					HoldemGame2.activePlayer = ((Integer) this.savedState
							.get(new Integer(-3))).shortValue();
					Integer nextPlayerID = (Integer) this.savedState
							.get(new Integer(-2));
					// The -2 entry is a seat index, so adding 7 gives the seat number, and that
					// index's own entry gives the local chips.
					HoldemGame2.players[0].seat = (short) (nextPlayerID
							.intValue() + 7);
					HoldemGame2.players[0].chips = ((Integer) this.savedState
							.get(nextPlayerID)).intValue();
					// Hashtable enumeration order is unspecified, so which opponent place gets
					// which seat follows that order. Entries with a non-positive key or
					// non-positive chips are skipped.
					Enumeration keys = this.savedState.keys();
					int index = 1;
					while (keys.hasMoreElements()) {
						Integer key = (Integer) keys.nextElement();
						Integer value = (Integer) this.savedState.get(key);
						if (key.intValue() > 0 && value.intValue() > 0
								&& !nextPlayerID.equals(key)) {
							HoldemGame2.players[index].occupySlot(key
									.shortValue());
							HoldemGame2.players[index].chips = value
									.intValue();
							index++;
						}
					}
					// Places not filled from the map are cleared, so opponents created by
					// resetTable do not stay at the table.
					while (index < 5) {
						HoldemGame2.players[index++] = null;
					}
					// usedSlots is rebuilt from every seated player, including the local player at
					// index 0.
					for (int i = 0; i < 5; i++) {
						if (HoldemGame2.players[i] != null) {
							int pos = HoldemGame2.players[i].seat - 7;
							Player2.usedSlots.addElement(pos + "");
						}
					}
					HoldemGame2.setState((short) 1);
					// State 4 skips loadState, which would otherwise discard the restored table.
					this.setState(4);
				}
			} else if (keyCode == KEY_SOFTKEY2) {
				this.setState(2);
			}
		} else if (this.state == 7) {
			if (keyCode == KEY_SOFTKEY1) {
				// Soft key 1 saves seats and chips before returning to state 2; soft key 2 returns
				// without saving.
				this.saveHistory();
				this.setState(2);
			} else if (keyCode == KEY_SOFTKEY2) {
				this.setState(2);
			}
		} else if (this.state != 2 && this.state == 5) {
			this.setState(2);
		}
	}
}
