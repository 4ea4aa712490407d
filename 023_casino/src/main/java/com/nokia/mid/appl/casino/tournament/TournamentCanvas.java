/*
 * Runs the tournament poker canvas as a small state machine. The static state decides how paint
 * and keyPressed behave, and in GAME both are handed to TournamentScreen. The constructor enters
 * GAME, which rebuilds any tournament kept in SettingsStore. saveTournamentState maps seats 7..26
 * to indexes 0..19 and stores, per index, a chip count under keys 41..60, the four opponents'
 * indexes under keys 61..64, plus the last dealer and the level. loadGame reads those keys back
 * the same way. RESTORE_QUERY rebuilds the table from the savedState hashtable instead of the
 * store.
 */
package com.nokia.mid.appl.casino.tournament;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.GraphicsAssets;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.holdem.HoldemPlayer;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/******************************************************************************
 * The midlet's canvas with the tournament game.
 ******************************************************************************/
public final class TournamentCanvas extends FullCanvas implements CommandListener {

    // canvas states
    private static final int MAIN_MENU = 0;
    private static final int INTRODUCTION = 1;
    /**
     * WAITING is the idle state: paint draws nothing and keyPressed ignores every key while in it.
     */
    private static final int WAITING = 2;
    private static final int GAME = 3;
    private static final int RESUME_GAME = 4;
    private static final int GAME_OVER = 5;
    private static final int GAME_EXIT = 6;
    private static final int SAVE_QUERY = 7;
    private static final int RESTORE_QUERY = 8;

    // soft key codes
    private static final int SOFTKEY_LEFT = -6;
    private static final int SOFTKEY_RIGHT = -7;

    // settings store keys
    private static final short SS_LAST_DEALER = 40;
    /**
     * Chip keys run from 41 for index 0 to 60 for index 19; the value -999 marks the local
     * player's seat and seats held in the pool but not at the table.
     */
    private static final short SS_M_SEAT_1 = 41;
    /**
     * Keys 61..64 hold the seat index of players[1..4], or -1 when that slot is empty.
     */
    private static final short SS_S_PLAYING_1 = 61;
    private static final short SS_S_PLAYING_2 = 62;
    private static final short SS_S_PLAYING_3 = 63;
    private static final short SS_S_PLAYING_4 = 64;
    private static final short SS_TT_LEVEL = 65;
    private static final short SS_PLAYER_MONEY = 253;

    public static CasinoMIDlet midlet;
    public static int state;
    /**
     * Lets the introduction screen swallow the first key press before a second one leaves it.
     */
    private static boolean awaitingKey = false;
    /**
     * In the restore path, key -1 holds the level, -2 the local seat index and -3 the active seat;
     * other positive keys map to chip counts.
     */
    private static Hashtable savedState;

    /** 
     * Create a new Canvas for the casino with the given parent.
     */
    public TournamentCanvas(CasinoMIDlet parent) {
        midlet = parent;

        // init helper classes
        new GameUtil(getWidth(), getHeight());
        new GraphicsAssets();
        // Stays null until paint supplies the real Graphics object.
        GraphicsAssets.graphics = null;

        // init state, this loads a saved game if there is one
        setState(GAME);

        savedState = null;
    }

    /**
     * The main paint routine. Calls an appropriate method for the
     * different game states.
     */
    public final void paint(Graphics g) {
        DeviceControl.setLights(0, 100);
        GraphicsAssets.graphics = g;

        if (state == GAME) {
            try {
                // Any exception from the game screen is printed and control falls through to
                // setState(WAITING), which leaves the game.
                TournamentScreen.update();
                return;
            } catch (Exception e) {
                System.out.println("Fatal Error: Restarting application");
                System.out.println(e.getMessage());
            }
        } else if (state == MAIN_MENU) {
            return;
        } else if (state == INTRODUCTION) {
            if (GraphicsAssets.graphics == null) {
                GraphicsAssets.graphics = g;
            }
            // updateScreen always returns true, so the introduction is drawn once and the canvas
            // then moves to WAITING.
            if (!updateScreen()) {
                return;
            }
        } else {
            return;
        }

        setState(WAITING);
    }

    /** 
     * Draws the introduction screen.
     */
    private static boolean updateScreen() {
        GraphicsAssets.drawBackground();
        return true;
    }

    /** 
     * No commands are used.
     */
    public final void commandAction(Command c, Displayable d) {
    }

    /** 
     * Change the current state - the stuff required in order to swap
     * from one state to another.
     */
    private void setState(int s) {

        // GAME reloads from the store, while RESUME_GAME is stored as GAME without loading, so a
        // table rebuilt in memory is kept.
        if (s == GAME) {
            loadGame();
        } else if (s == INTRODUCTION) {
            awaitingKey = false;
        } else if ((s == GAME_OVER) || (s == GAME_EXIT) || (s == WAITING)) {
            // nothing to prepare
        } else if (s == RESUME_GAME) {
            // continue the game without loading
            s = GAME;
        }

        state = s;
    }

    /**
     * Clears the saved tournament and stores the player's money.
     */
    public static void saveGame() {
        // With SS_LAST_DEALER removed, the next loadGame finds no saved tournament and starts
        // fresh, keeping only the player's money.
        SettingsStore.remove(SS_S_PLAYING_1);
        SettingsStore.remove(SS_S_PLAYING_2);
        SettingsStore.remove(SS_S_PLAYING_3);
        SettingsStore.remove(SS_S_PLAYING_4);
        SettingsStore.remove(SS_LAST_DEALER);
        SettingsStore.remove(SS_TT_LEVEL);
        SettingsStore.setValue(SS_PLAYER_MONEY, TournamentScreen.getPlayerChips());
        SettingsStore.save();
    }

    /**
     * Stores the current tournament in the settings store.
     */
    public static void saveTournamentState() {
        // Eliminations are settled first so the saved chip counts and seats match the table.
        TournamentScreen.checkEliminations();
        SettingsStore.setValue(SS_PLAYER_MONEY, TournamentScreen.getPlayerChips());

        // iterate over the seats and setup seat-ids
        short lastDealer = TournamentScreen.players[0].id;
        // For example, seat 12 gives index 5, and its chips go under key 46.
        for (int seat = 7; seat <= 26; seat++) {
            boolean active = false;
            // The -999 survives only for a seat that is not at the table but is in the pool.
            int chips = -999;
            int index = seat - 7;		// 0 - max. 19
            for (short pos = 0; pos < 4; pos++) {
                HoldemPlayer player = TournamentScreen.players[pos + 1];
                short key = (short) (SS_S_PLAYING_1 + pos);
                // An empty slot rewrites -1 on every seat pass; the final value is the same.
                if (player == null) {
                    SettingsStore.setValue(key, -1);
                } else if (player.id == seat) {
                    SettingsStore.setValue(key, index);
                    // When screenState is 6 the chip count is saved, otherwise the bet field;
                    // loadGame writes the value back into both chips and bet.
                    if (TournamentScreen.screenState == 6) {
                        chips = player.chips;
                    } else {
                        chips = player.bet;
                    }
                    System.out.println("Saving for position (" + key + " / " + pos + "): " + index);
                    active = true;
                    if (player.active) {
                        lastDealer = player.id;
                    }
                }
            }
            // The pool holds seat indexes as strings, so the index is turned into a string for the
            // lookup.
            if (!(active || HoldemPlayer.pool.contains("" + index))) {
                chips = 0;
            }
            SettingsStore.setValue((short) (SS_M_SEAT_1 + index), chips);
        }

        SettingsStore.setValue(SS_LAST_DEALER, lastDealer);
        SettingsStore.setValue(SS_TT_LEVEL, TournamentScreen.level);
        // mark the seat of the local player
        SettingsStore.setValue((short) (SS_M_SEAT_1 + (TournamentScreen.players[0].id - 7)), -999);
        SettingsStore.save();
    }

    /**
     * Load the last saved tournament from the settings store.
     */
    private void loadGame() {
        // Level 0 is used when no level was saved.
        TournamentScreen.level = SettingsStore.hasValue(SS_TT_LEVEL) ? (short) SettingsStore.getValue(SS_TT_LEVEL) : (short) 0;

        // The screen is built before the check, so a new game still has a screen when nothing was
        // saved.
        startGame();

        // there was no saved game => go on
        if (!SettingsStore.hasValue(SS_LAST_DEALER)) {
            return;
        }

        // reset the seats and the pool
        TournamentScreen.resetSeats();
        HoldemPlayer.reset();
        TournamentScreen.activeSeat = SettingsStore.getValue(SS_LAST_DEALER);
        TournamentScreen.round = 0;
        // Every -999 seat is put in the pool and counted, so round ends equal to the number of
        // such seats, the local seat included.
        for (int s = 7; s <= 26; s++) {
            short k = (short) (s - 7);
            if (SettingsStore.getValue((short) (SS_M_SEAT_1 + k)) == -999) {
                HoldemPlayer.pool.addElement("" + k);
                TournamentScreen.round++;
            }
        }
        // This loop only prints the saved slot indexes.
        for (int i = 0; i < 4; i++) {
            short key = (short) (SS_S_PLAYING_1 + i);
            int Seat = SettingsStore.getValue(key);
            System.out.println("Loading for position (" + key + " / " + i + "): " + Seat);
        }

        // restore the persons at the seats
        for (int i = 0; i < 4; i++) {
            short key = (short) (SS_S_PLAYING_1 + i);
            int seat = SettingsStore.getValue(key);
            int chips = 0;
            // startGame has just created players[1..4], so setId works on them; a negative index
            // empties the slot.
            if (seat >= 0) {
                chips = SettingsStore.getValue((short) (SS_M_SEAT_1 + seat));
                System.out.println("creating player: " + seat + " @" + i);
                TournamentScreen.players[i + 1].setId((short) seat);
                TournamentScreen.players[i + 1].chips = chips;
                TournamentScreen.players[i + 1].bet = chips;
            } else {	// empty seat
                TournamentScreen.players[i + 1] = null;
            }
        }
    }

    /**
     * Start the game: release all images and create the tournament screen.
     */
    private void startGame() {
        // Images are released before the new screen is created.
        GraphicsAssets.releaseImages();

        // Create the player when we are starting the game(loading or new).
        HoldemPlayer player = new HoldemPlayer();

        // new TournamentScreen
        new TournamentScreen(this, player);
    }

    /**
     * Handle key events
     */
    public final void keyPressed(int i) {
        if (state == GAME) {
            TournamentScreen.keyPressed(i);
            return;
        }

        if (state == MAIN_MENU) {
            setState(INTRODUCTION);
        } else if (state == INTRODUCTION) {
            // The first key only arms the introduction; the second one moves on.
            if (awaitingKey == false) {
                awaitingKey = true;
                return;
            }
            setState(WAITING);
        } else if (state == RESTORE_QUERY) {
            if (i == SOFTKEY_LEFT) {
                // Without saved data the left soft key does nothing and the query stays open.
                if (savedState == null) {
                    return;
                }
                startGame();

                // reset the seats and the pool
                TournamentScreen.resetSeats();
                HoldemPlayer.reset();
                TournamentScreen.level = ((Integer) savedState.get(new Integer(-1))).shortValue();
                TournamentScreen.activeSeat = ((Integer) savedState.get(new Integer(-3))).shortValue();
                Integer intpos = (Integer) savedState.get(new Integer(-2));

                // the player should be the first one
                TournamentScreen.players[0].id = (short) (intpos.intValue() + 7);
                TournamentScreen.players[0].chips = ((Integer) savedState.get(intpos)).intValue();

                // read the remaining players
                Enumeration elements = savedState.keys();
                int pp = 1;
                while (elements.hasMoreElements()) {
                    Integer key = (Integer) elements.nextElement();
                    Integer value = (Integer) savedState.get(key);
                    // Skips the negative meta keys and seats with no chips; opponents fill slots 1
                    // upward in the hashtable's enumeration order.
                    if ((key.intValue() > 0) && (value.intValue() > 0)) {
                        // if it is not the local player 
                        if (!intpos.equals(key)) {
                            TournamentScreen.players[pp].setId(key.shortValue());
                            TournamentScreen.players[pp].chips = value.intValue();
                            pp++;
                        }
                    }
                }

                // clear the remaining seats
                while (pp < 5) {
                    TournamentScreen.players[pp++] = null;
                }

                // add every seated person to the pool
                for (int j = 0; j < 5; j++) {
                    if (TournamentScreen.players[j] == null) {
                        continue;
                    }
                    int seat = TournamentScreen.players[j].id - 7;
                    HoldemPlayer.pool.addElement("" + seat);
                }
                TournamentScreen.setState((short) 1);
                // RESUME_GAME enters GAME without calling loadGame, which would overwrite the
                // table just rebuilt.
                setState(RESUME_GAME);
            } else if (i == SOFTKEY_RIGHT) { //leave
                setState(WAITING);
            }
        } else if (state == SAVE_QUERY) {
            // The left soft key saves and the right one skips; both then go to WAITING, and other
            // keys are ignored.
            if (i == SOFTKEY_LEFT) {
                saveTournamentState();
            } else if (i != SOFTKEY_RIGHT) {
                return;
            }
            setState(WAITING);
        } else if (state == GAME_OVER) {
            // Any key leaves the game-over screen.
            setState(WAITING);
        }
    }
}
