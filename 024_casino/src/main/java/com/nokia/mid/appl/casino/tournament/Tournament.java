/*
 * Runs a tournament of poker-style hands between the human in seat 0 and up to four computer
 * opponents, keeping all shared state in static fields. tick() is called once per frame and acts
 * on the current state in oldstate: 1 shows a level banner, walks players into place and shows
 * queued knock-out messages; 3 sets up a hand and its dealer; 4 runs the betting turns; 6 pays the
 * pot to the best hands; 8 shows the final result. handleKey() moves between states on input: it
 * picks the human's action in state 4, and in state 6 it removes players who have run short of
 * chips and raises the level once every opponent is gone. The constructor must run first, since it
 * creates the player array and the message vectors that tick and handleKey use.
 */
package com.nokia.mid.appl.casino.tournament;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.CardGraphics;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.Labels;
import com.nokia.mid.appl.casino.common.Seat;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.appl.casino.holdem.Player2;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Tournament
{
    /**
     * The current state number that tick and handleKey act on; only setState and the static block
     * assign it.
     */
    static short oldstate;
    public static int index;
    /**
     * Set to 1 for each new tournament and raised by 4 each time advanceRound deals a new level.
     */
    public static int TurnCount;
    // messages announcing busted players, shown before the next hand
    private static Vector messageQueue;
    /**
     * Players who have already taken their share of the pot in state 6; the list is rotated so
     * that each winner's panel is shown in turn.
     */
    private static Vector privateVector;
    // index 0 is the human player
    public static Player2[] players;
    /**
     * X offset of the message text; it is reset whenever drawMessage gets a message different from
     * the last one.
     */
    public static int scroll = -100;
    static TournamentCanvas TC;
    /**
     * Index of the player that updateMessageQueue is walking into place during state 1; a value of
     * 5 means every seat has been handled.
     */
    private static int stateIndex;
    /**
     * bx and by give where the five shared cards start, and cw is the step between them, set to
     * half the width of card image 5.
     */
    public static int bx = 0;
    public static int by = 0;
    public static int cw = 0;
    public static int maxbet = 25;
    public static int minplayers = 3;
    public static int cardwidth = 25;
    public static boolean pause = false;
    /**
     * The shared cards; drawSeats and setState(6) index entries 0 to 4, so five entries are
     * expected.
     */
    public static Card[] cards;
    public static TournamentPoker poker;
    /**
     * Seat of the dealer for the current hand; -1 before the first hand, so getNext(-1) starts the
     * search at seat 0.
     */
    public static int player;
    /**
     * Seat whose turn it currently is in state 4.
     */
    public static int player2;
    public static boolean true3 = false;
    public static boolean true2 = false;
    /**
     * Set once the current hand's poker round and dealer exist; handleKey clears it before going
     * back to state 3.
     */
    public static boolean handSetUp = false;
    /**
     * Message drawn in the top bar by drawFrame; null draws the bar with no text.
     */
    public static String pstr = null;
    /**
     * Last message drawn, compared so that scroll is reset only when the text changes.
     */
    private static String oldmessage = null;
    /**
     * Passed to stepTowardTarget while a turn is finishing; reset to 30 for each new turn and set
     * to 1 by any key press in state 4.
     */
    static int timeleft = 30;
    static int timeouts = 2;
    /**
     * Frames left before drawMessage reports that the current message has been shown long enough.
     */
    private static int counter = 0;
    public static int _outer = 0;
    public static int _inner = 0;
    /**
     * Tournament level used to index the bet and prize tier arrays; 0 to 3 while play goes on, and
     * 4 means the tournament has been won.
     */
    public static short level = 0;
    /**
     * Action buttons offered to the human, built by getChoice and read by handleKey to wrap the
     * selection.
     */
    private static Seat[] choices;
    /**
     * True while the human's action buttons are on screen; handleKey takes number and arrow keys
     * only while it is set.
     */
    private static boolean showingSeats = false;
    /**
     * Frames that collectBet waits after a winner takes chips before reporting the payout done.
     */
    private static short counter1 = 0;

	/**
	 * Resets the shared static state for a new tournament, gives the human seat 0 with the seat
	 * and chip count read from settings 254 and 253, creates the opponents through dealNewHands
	 * and enters state 1.
	 */
	public Tournament(final TournamentCanvas tc, final Player2 player, final int player2) {
        Tournament.true3 = true;
        Tournament.true2 = false;
        Tournament.handSetUp = false;
        Player2.defaultX = 50;
        Player2.defaultY = 100;
        Tournament.messageQueue = new Vector();
        Tournament.privateVector = new Vector();
        Tournament.TurnCount = 1;
        Tournament.showingSeats = false;
        Seat.hasTarget = false;
        Tournament._inner = 0;
        Tournament.pstr = null;
        Tournament.player = -1;
        Tournament.TC = tc;
        Tournament.players = new Player2[5];
        for (int i = 0; i < 5; ++i) {
			Tournament.players[i] = null;
		}
        Tournament.players[0] = player;
        Tournament.players[0].homeX = 50;
        Tournament.players[0].homeY = 100;
        Seat.defaultX = 95;
        Seat.defaultY = 120;
        // Minus the width of image 29, so the human's target x is 60 less that width.
        final int n = -CardGraphics.getImageWidth(29);
        Player2.resetUsedSlots();
        Tournament.players[0].targetX = 60 + n;
        Tournament.players[0].targetY = GameUtil.screenHeight - CardGraphics.getImageHeight(29) - 60;
        Tournament.bx = 50;
        Tournament.by = GameUtil.screenHeight - CardGraphics.getImageHeight(5);
        Tournament.cw = CardGraphics.getImageWidth(5) / 2;
        // Seats run from 7 to 26 (see incrementIndex), so seat minus 7 is the human's entry in
        // usedSlots, added before dealNewHands assigns opponents.
        Tournament.players[0].seat = (short)SettingsStore.getSetting((short) 254);
        final int n2 = Tournament.players[0].seat - 7;
        Player2.usedSlots.addElement(new StringBuffer().append("").append(n2).toString());
        dealNewHands();
        // Set after dealNewHands, which gives opponents prizeTiers[level] chips, while the human's
        // chips come from the stored setting.
        Tournament.players[0].chips = SettingsStore.getSetting((short) 253);
        Tournament.players[0].startChips = Tournament.players[0].chips;
        TournamentPoker.pot = 0;
        setState((short)1);
    }
    
    /**
     * Returns the human's chips, or 0 when seat 0 is empty; the players array must already exist.
     */
    public static int getPlayerChips() {
        if (Tournament.players[0] != null) {
            return Tournament.players[0].chips;
        }
        return 0;
    }
    
    /**
     * Enters state n and does its entry work; only 1, 6 and 8 have entry work, and any other value
     * is just recorded.
     */
    public static void setState(final short n) {
        if (n == 1) {
            if (Tournament.cards != null) {
                for (int i = 0; i < Tournament.cards.length; ++i) {
                    if (Tournament.cards[i] != null) {
						Tournament.cards[i].active = false;
					}
                }
            }
            // updateMessageQueue walks players in from seat 0 again.
            Tournament.stateIndex = 0;
            Tournament.true2 = true;
            // With setCounter(12), drawMessage returns false 12 times before it reports the banner
            // done.
            setCounter(12);
            // The banner shows the level counted from 1: level 0 passes "1" to message 111, while
            // level 3 (shown as 4) uses helpText instead.
            final int shownLevel = Tournament.level + 1;
            if (shownLevel == 4) {
                Tournament.pstr = Labels.helpText;
            }
            else {
                Tournament.pstr = Localizer.getString(111, 
						new String[] { new StringBuffer().append("").append(shownLevel).toString() }
						);
            }
            // Each seated player's current position goes back to 0,0 before updateMessageQueue
            // moves them to their targets.
            for (int j = 0; j < 5; ++j) {
                if (Tournament.players[j] != null) {
                    Tournament.players[j].curX = 0;
                    Tournament.players[j].curY = 0;
                }
            }
        }
        else if (n == 6) {
            // resetRound runs both before and after the payout setup.
            Tournament.poker.resetRound();
            Tournament.privateVector.removeAllElements();
            // the pot is split between all best hands
            if (Tournament.poker.bestHands.size() > 1) {
                // Integer division: a pot of 100 shared by three best hands gives betRound 33
                // each, and the remainder of 1 is not paid, as pot is set to 0 next.
                TournamentPoker.betRound = TournamentPoker.pot / Tournament.poker.bestHands.size();
            }
            else {
                TournamentPoker.betRound = TournamentPoker.pot;
            }
            TournamentPoker.pot = 0;
            // Each seated player gets updateBest and phase 1 on itself, its hand and tempHand, and
            // the loop after it does the same for all five shared cards.
            for (int k = 0; k < 5; ++k) {
                if (Tournament.players[k] != null) {
                    Tournament.poker.updateBest(k);
                    Tournament.players[k].phase = 1;
                    Tournament.players[k].hand.phase = 1;
                    Tournament.players[k].tempHand.phase = 1;
                }
            }
            for (int l = 0; l < 5; ++l) {
				Tournament.cards[l].phase = 1;
			}
            Tournament.poker.resetRound();
        }
        else if (n == 8) {
            // The tournament is saved before the midlet is told it has finished.
            Tournament.TC.saveTournament();
            TournamentCanvas.midlet.tournamentFinished();
        }
        // Recorded after the entry work, so tick acts on the new state from the next frame.
        Tournament.oldstate = n;
    }
    
    /**
     * Draws the top message bar and s, and returns true once the message has been shown for its
     * counter's frames, or at once when s is null. The counter is tested before it is decremented:
     * after setCounter(12), the first 12 calls return false and the 13th returns true and leaves
     * the counter at 0.
     */
    public static boolean drawMessage(final String s) {
        if (s == null) {
            CardGraphics.drawImageAt(0, 0, 6, 20);
            return true;
        }
        // A new message restarts the scroll: when string 165 equals "0031" it starts one estimated
        // text width left of x 0 (a 50-character message starts at -250), otherwise at x 96.
        if (!s.equals(Tournament.oldmessage)) {
            Tournament.oldmessage = s;
            if (Localizer.getString(165).equals("0031")) {
				Tournament.scroll = -s.length() * 5;
			}
			else {
				Tournament.scroll = 96;
			}
        }
        // long messages scroll across the screen
        if (s.length() > 40) {
            if (Localizer.getString(165).equals("0031")) {
				Tournament.scroll += 8;
			}
            else {
                Tournament.scroll -= 8;
            }
            // When the text has scrolled one full estimated width (5 px per character) past the
            // left edge, it restarts at x 96; right-to-left text restarts there once past x 96.
            if (Localizer.getString(165).equals("0031")) {
				if (Tournament.scroll >= 96) {
					Tournament.scroll = -s.length() * 5;
				}
			}
            else if (Tournament.scroll <= -(s.length() * 5)) {
				Tournament.scroll = 96;
			}
        }
        else {
            // Messages of 40 characters or fewer do not move and are drawn at x 3.
            Tournament.scroll = 0;
        }
        CardGraphics.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        CardGraphics.graphics.setColor(255, 255, 255);
        CardGraphics.drawImageAt(0, 0, 6, 20);
        CardGraphics.graphics.drawString(s, Tournament.scroll + 3, 4, Graphics.TOP | Graphics.LEFT);
        if (Tournament.counter-- <= 0) {
            Tournament.counter = 0;
            return true;
        }
        return false;
    }
    
    public static void setCounter(final int counter) {
        Tournament.counter = counter;
    }
    
    /**
     * Finds the next seat after x, wrapping from 4 back to 0 and skipping empty seats; every
     * seated player passed is marked by markTurn, and all-in players are ended through goneDog and
     * skipped. For example, with x 3 and seat 4 empty, seat 0 is returned if it is not all in.
     * Callers need at least one seated player who is not all in, since the search recurses until
     * it finds one.
     */
    public static int getNext(int x) {
        if (++x >= 5) {
			x = 0;
		}
        if (Tournament.players[x] == null) {
            return getNext(x);
        }
        Tournament.poker.markTurn(x);
        if (Tournament.players[x].allIn) {
            goneDog(x);
            return getNext(x);
        }
        return x;
    }
    
    /**
     * Draws one frame: background, pot, the four opponent panels and the human panel (all except
     * in state 6), then the shared cards and the message. It returns drawMessage's result, so true
     * means the current message's time is up.
     */
    public static boolean drawFrame() {
        CardGraphics.drawBackground();
        if (Tournament.oldstate != 6) {
            CardGraphics.drawImageAt(0, 27, 28, 0);
            CardGraphics.drawNumber(new StringBuffer().append("").append(TournamentPoker.pot).toString(), 4, 43, true);
            // Opponents 1 to 4 are drawn across the top about 31 pixels apart; an empty seat shows
            // string 92, an all-in player string 55 and a busted player string 8 over its panel.
            for (int i = 1; i < 5; ++i) {
                final Player2 player2 = Tournament.players[i];
                if (player2 == null) {
                    CardGraphics.graphics.setColor(0, 0, 0);
                    CardGraphics.graphics.fillRect(21 + i * 31, 32, 30, 18);
                    CardGraphics.graphics.setColor(255, 255, 255);
                    CardGraphics.graphics.setFont(GameUtil.smallFont);
                    CardGraphics.drawText(Localizer.getString(92), 24 + i * 32, 34, 0);
                }
                else {
                    CardGraphics.drawRotatedImage(20 + i * 31, 27, player2.seat, player2.phase, 0);
                    if (player2.allIn) {
                        CardGraphics.graphics.setColor(0, 0, 0);
                        CardGraphics.graphics.fillRect(21 + i * 31, 32, 30, 18);
                        CardGraphics.graphics.setColor(255, 255, 255);
                        CardGraphics.graphics.setFont(GameUtil.smallFont);
                        CardGraphics.drawText(Localizer.getString(55), 24 + i * 31, 34, 0);
                    }
                    else if (player2.busted) {
                        CardGraphics.graphics.setColor(80, 80, 80);
                        CardGraphics.graphics.fillRect(21 + i * 32, 32, 21, 18);
                        CardGraphics.graphics.setColor(255, 255, 255);
                        CardGraphics.graphics.setFont(GameUtil.smallFont);
                        CardGraphics.drawText(Localizer.getString(8), 24 + i * 32, 34, 0);
                    }
                }
            }
            // The human's bottom panel appears only once the human has reached its target
            // position.
            if (Tournament.players[0].isAtTarget()) {
                drawHumanPanel();
            }
        }
        CardGraphics.resetClip();
        drawSeats();
        return drawMessage(Tournament.pstr);
    }
    
    /**
     * Draws the human's panel in the bottom 60 pixels of the screen: background image 37, seat
     * image and chip count.
     */
    private static void drawHumanPanel() {
        CardGraphics.drawPlayerPanel(Tournament.players[0]);
        CardGraphics.drawImageAt(0, 0 + GameUtil.screenHeight - 60, 37, 0);
        CardGraphics.drawRotatedImage(6, GameUtil.screenHeight - 60 + 21, Tournament.players[0].seat, Tournament.players[0].phase, 0);
        CardGraphics.drawNumber(new StringBuffer().append("").append(Tournament.players[0].chips).toString(), 5, GameUtil.screenHeight - 60 + 4, true);
    }
    
    /**
     * Carries out player n's chosen action code once, setting the message and sound; the code only
     * acts while the player is inactive and ends with goneDog, which marks the player active.
     * Because of this, the calls from isTurnComplete on each frame of the turn have no further
     * effect after the first. The codes are checked in two chains: the first handles 32, 64 and 1,
     * and the second 2, 4, 128, 512, 8 and 16, so an action changed to 2 or 128 in the first chain
     * is also handled by the second.
     */
    private static void processPlayerAction(final int n) {
        final Player2 player = Tournament.players[n];
        final boolean isHuman = n == 0;
        if (!player.active) {
            if (player.action == 32) {
                // Raises by the level's tier-1 amount only when the player has more chips than
                // that; otherwise the action becomes 128 and the method runs again for it.
                if (player.chips > GameUtil.betsTier1[Tournament.level]) {
                    Tournament.poker.raise(n, GameUtil.betsTier1[Tournament.level]);
                }
                else {
                    player.action = 128;
                    processPlayerAction(n);
                }
                if (isHuman) {
                    Tournament.pstr = Localizer.getString(146, 
							new String[] { new StringBuffer().append("").append(player.bet).toString(), Labels.betText });
                }
                else {
                    Tournament.pstr = Localizer.getString(97, 
							new String[] { player.name, new StringBuffer().append("").append(player.bet).toString(), Labels.betText });
                }
                SoundPlayer.playSound(3);
            }
            else if (player.action == 64) {
                // Same as the code above, but with the tier-2 amount and the other label.
                if (player.chips > GameUtil.betsTier2[Tournament.level]) {
                    Tournament.poker.raise(n, GameUtil.betsTier2[Tournament.level]);
                }
                else {
                    player.action = 128;
                    processPlayerAction(n);
                }
                if (isHuman) {
                    Tournament.pstr = Localizer.getString(146, 
							new String[] { new StringBuffer().append("").append(player.bet).toString(), Labels.bustText });
                }
                else {
                    Tournament.pstr = Localizer.getString(97, 
							new String[] { player.name, new StringBuffer().append("").append(player.bet).toString(), Labels.bustText });
                }
                SoundPlayer.playSound(1);
            }
            else if (player.action == 1) {
                // If placeBet leaves the bet at 0, the action becomes 2 so that the second chain
                // reports it instead.
                Tournament.poker.placeBet(n);
                if (player.bet != 0) {
                    if (Tournament.poker.stage == 0) {
                        if (isHuman) {
                            Tournament.pstr = Localizer.getString(145, 
									new String[] { new StringBuffer().append("").append(player.bet).toString() });
                        }
                        else {
                            Tournament.pstr = Localizer.getString(96, 
									new String[] { player.name, new StringBuffer().append("").append(player.bet).toString() });
                        }
                    }
                    else if (isHuman) {
						Tournament.pstr = Localizer.getString(148);
					}
                    else {
						Tournament.pstr = Localizer.getString(98, 
									new String[] { player.name });
					}
                    SoundPlayer.playSound(1);
                }
                else {
                    player.action = 2;
                }
            }
            if (player.action == 2) {
                if (isHuman) {
					Tournament.pstr = Localizer.getString(150);
				}
                else {
					Tournament.pstr = Localizer.getString(100, 
								new String[] { player.name });
				}
                SoundPlayer.playSound(3);
            }
            else if (player.action == 4) {
                if (isHuman) {
					Tournament.pstr = Localizer.getString(152);
				}
                else {
					Tournament.pstr = Localizer.getString(102, 
							new String[] { player.name });
				}
                SoundPlayer.playSound(3);
            }
            else if (player.action == 128) {
                Tournament.poker.bet(n, player.chips);
                if (isHuman) {
					Tournament.pstr = Localizer.getString(153);
				}
                else {
					Tournament.pstr = Localizer.getString(103, 
							new String[] { player.name });
				}
                SoundPlayer.playSound(0);
            }
            else if (player.action == 512) {
                // Matches the runner-up's chip count, or the player's own chips when runnerUp
                // returns -1.
                int runnerUp = Tournament.poker.runnerUp();
                if (runnerUp == -1) {
                    runnerUp = n;
                }
                Tournament.poker.matchBet(n, Tournament.players[runnerUp].chips);
                if (isHuman) {
					Tournament.pstr = Localizer.getString(153);
				}
                else {
					Tournament.pstr = Localizer.getString(103, 
							new String[] { player.name });
				}
                SoundPlayer.playSound(0);
            }
            else if (player.action == 8) {
                Tournament.poker.raise(n, TournamentPoker.raiseUnit);
                // The bet before this raise: with raiseUnit 10 and a bet now at 30, priorBet is
                // 20, which picks message 149 or 99; a priorBet of 0 picks the opening messages
                // 145 or 96.
                final int priorBet = player.bet - TournamentPoker.raiseUnit;
                if (isHuman) {
                    if (priorBet == 0) {
						Tournament.pstr = Localizer.getString(145, 
									new String[] { new StringBuffer().append("").append(TournamentPoker.raiseUnit).toString() });
                    }
					else {
						Tournament.pstr = Localizer.getString(149, 
							new String[] { new StringBuffer().append("").append(TournamentPoker.raiseUnit).toString() });
					}
                }
                else if (priorBet == 0) {
                    Tournament.pstr = Localizer.getString(96, 
							new String[] { player.name, new StringBuffer().append("").append(TournamentPoker.raiseUnit).toString() });
                }
                else {
                    Tournament.pstr = Localizer.getString(99, 
							new String[] { player.name, new StringBuffer().append("").append(TournamentPoker.raiseUnit).toString() });
                }
                SoundPlayer.playSound(4);
            }
            else if (player.action == 16) {
                // The message names the card label indexed by the player's callAmount, and _inner
                // counts how many times this action was taken since state 3.
                if (isHuman) {
					Tournament.pstr = Localizer.getString(154, 
							new String[] { Labels.cardNames[player.callAmount] });
				}
                else {
					Tournament.pstr = Localizer.getString(
						104,
						new String[] { player.name, Labels.cardNames[player.callAmount] }
					);
				}
                SoundPlayer.playSound(3);
                Tournament._inner++;
            }
            goneDog(n);
        }
    }
    
    /**
     * Draws nothing until the hand is dealt; after that it draws the five shared cards left to
     * right from bx + 1, each cw + 1 pixels after the one before.
     */
    private static void drawSeats() {
        if (!TournamentPoker.dealt) {
			return;
		}
        int n = Tournament.bx + 1;
        for (int i = 0; i < 5; ++i) {
            CardGraphics.drawSeatBet(n, Tournament.by, Tournament.cards[i]);
            n += Tournament.cw + 1;
        }
    }
    
    /**
     * Runs the human's action choice and returns true when no choice is needed or once the chosen
     * button has reached its place; it returns false while waiting. No choice is needed in the
     * opening stage when the human deals before turnReached, or when the current player's action
     * is not 256 and no buttons are shown; from stage 4 on it also returns true.
     */
    public static boolean getChoice() {
        if ((Tournament.poker.stage == 0 && Tournament.player == 0 && !Tournament.poker.turnReached) || (Tournament.players[Tournament.player2].action != 256 && !Tournament.showingSeats)) {
            return true;
        }
        if (Tournament.poker.stage >= 4) {
            return true;
        }
        Tournament.showingSeats = true;
        int n = 0;
        // Seat.hasTarget keeps the buttons from being rebuilt on each frame while the same choice
        // is pending.
        if (!Seat.hasTarget) {
            // one choice per action flag the human may take
            final int actionFlags = Tournament.poker.actionFlags(0);
            // Counts the set bits of actionFlags up to its highest one; for flags 0x0B (bits 1, 2
            // and 8) three buttons are made.
            for (int i = 1; i <= actionFlags; i <<= 1) {
                if ((i & actionFlags) == i) {
					++n;
				}
            }
            Tournament.choices = new Seat[n];
            Seat.targetCount = Tournament.choices.length;
            int j = 0;
            // The amount still needed to call; the call button shows it and the raise button shows
            // it plus raiseUnit.
            final int toCall = Tournament.poker.currentBet - Tournament.players[0].raise;
            // Buttons are added in the order 2, 1, 8, 128, 512, 4, and each button's bet field
            // keeps the flag that becomes the action.
            if ((actionFlags & 0x2) == 0x2) {
                Tournament.choices[j] = new Seat((short)j, Labels.winText);
                Tournament.choices[j++].bet = 2;
            }
            if ((actionFlags & 0x1) == 0x1) {
                String s = Labels.tableText;
                if (Tournament.poker.stage == 0) {
					s = Labels.buyInText;
				}
                Tournament.choices[j] = new Seat((short)j, s, toCall);
                Tournament.choices[j++].bet = 1;
            }
            if ((actionFlags & 0x8) == 0x8) {
                String s2 = Labels.loseText;
                if (toCall == 0) {
					s2 = Labels.buyInText;
				}
                Tournament.choices[j] = new Seat((short)j, s2, toCall + TournamentPoker.raiseUnit);
                Tournament.choices[j++].bet = 8;
            }
            if ((actionFlags & 0x80) == 0x80) {
                Tournament.choices[j] = new Seat((short)j, Labels.pushText);
                Tournament.choices[j++].bet = 128;
            }
            if ((actionFlags & 0x200) == 0x200) {
                Tournament.choices[j] = new Seat((short)j, Labels.blackjackText);
                Tournament.choices[j++].bet = 512;
            }
            if ((actionFlags & 0x4) == 0x4) {
                Tournament.choices[j] = new Seat((short)j, Labels.drawText);
                Tournament.choices[j++].bet = 4;
            }
            Seat.hasTarget = true;
        }
        // Before a button is picked (targetIndex below 0) they stack downward from defaultY at y +
        // 23 + 22k, so button 2 sits 67 pixels down; after a pick all of them move to defaultY,
        // and when every button has arrived the pick is applied.
        if (Tournament.players[0].moveHome(2)) {
            int arrived = 0;
            for (int k = 0; k < Tournament.choices.length; ++k) {
                if (Seat.targetIndex < 0) {
                    Tournament.choices[k].moveTowards(Seat.defaultX, Seat.defaultY + (k + 1) * 23 - k);
                    Tournament.choices[k].draw();
                }
                else if (!Tournament.choices[k].moveTowards(Seat.defaultX, Seat.defaultY)) {
					Tournament.choices[k].draw();
				}
                else {
					++arrived;
				}
            }
            if (arrived == Tournament.choices.length) {
                // The chosen button's flag becomes the current player's action, and the selection
                // is cleared for the next choice.
                Tournament.players[Tournament.player2].action = Tournament.choices[Seat.targetIndex].bet;
                Tournament.showingSeats = false;
                Tournament.pstr = null;
                Tournament.players[Tournament.player2].recordAction();
                Seat.resetSelection();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Ends player n's part in this pass; if n is the dealer and the turn order has already reached
     * it, the poker round is flagged as done.
     */
    public static void goneDog(final int n) {
        Tournament.players[n].active = true;
        if (n == Tournament.player && Tournament.poker.turnReached) {
            Tournament.poker.roundDone = true;
        }
    }
    
    /**
     * Returns true once the current player's turn has finished. All-in players, and busted players
     * before stage 4, finish at once; otherwise the player must reach home and have a choice, and
     * then the action is applied on each frame until stepTowardTarget(timeleft) succeeds. The
     * panel is drawn on each frame that does not finish.
     */
    public static boolean isTurnComplete() {
        if (Tournament.players[Tournament.player2].allIn || (Tournament.players[Tournament.player2].busted && Tournament.poker.stage < 4)) {
            goneDog(Tournament.player2);
            return true;
        }
        if (Tournament.players[Tournament.player2].moveHome(2) && getChoice()) {
            processPlayerAction(Tournament.player2);
            if (Tournament.players[Tournament.player2].stepTowardTarget(Tournament.timeleft)) {
                Tournament.pstr = null;
                Tournament.players[Tournament.player2].recordAction();
                return true;
            }
        }
        CardGraphics.drawPlayerPanel(Tournament.players[Tournament.player2]);
        return false;
    }
    
    private static void finishBetting() {
        // After the human goes all-in, each opponent that has not busted goes all-in with a 1 in 3
        // chance. The count that does so stays below the number of opponents still in.
        Tournament.players[0].allIn = true;
        // A new Random is made on every call.
        final Random random = new Random();
        int activeCount = 0;
        for (int i = 1; i < 5; ++i) {
            if (Tournament.players[i] != null && !Tournament.players[i].busted) {
				++activeCount;
			}
        }
        int allInCount = 0;
        for (int j = 1; j < 5; ++j) {
            if (Tournament.players[j] != null && !Tournament.players[j].busted) {
                if (random.nextInt(3) == 1 && allInCount < activeCount - 1) {
                    Tournament.players[j].allIn = true;
                    ++allInCount;
                }
                else {
                    // The others pay the tier-3 bet once for each stage that is left, never more
                    // than the chips held. From stage 1, that is stages 1, 2 and 3, so three
                    // payments.
                    for (int k = Tournament.poker.stage; k <= 3; ++k) {
                        final Player2 player2 = Tournament.players[j];
                        // Each payment is capped by the chips left: with a tier-3 bet of 50, 70
                        // chips and stage 2, two payments of 50 and then 20 are made, leaving 0.
                        final int pay = Math.min(GameUtil.betsTier3[Tournament.level], player2.chips);
                        player2.chips -= pay;
                        TournamentPoker.pot += pay;
                    }
                }
            }
        }
        // Goes straight to the payout state without more turns.
        setState((short)6);
    }
    
    /**
     * Runs one frame of the current state; it is called repeatedly by the canvas.
     */
    public static void tick() {
        if (Tournament.oldstate == 1) {
            drawFrame();
            // The walk-in and knock-out message step runs only on frames where the message time is
            // up.
            if (drawMessage(Tournament.pstr)) {
                updateMessageQueue();
            }
        }
        else if (Tournament.oldstate == 3) {
            // handSetUp makes the poker round and the dealer get set up once per hand. Returning to
            // state 3 with handSetUp still set skips straight to state 4.
            if (!Tournament.handSetUp) {
                Tournament.poker = new TournamentPoker();
                // The dealer moves to the next occupied seat each hand; for the first hand player
                // is -1, so seat 0 deals if it can. The current turn then starts at the dealer.
                Tournament.player = getNext(Tournament.player);
                Tournament.pstr = new StringBuffer().append(Labels.scoreLabel).append(Tournament.players[Tournament.player].name).toString();
                Tournament.player2 = Tournament.player;
                Tournament.players[Tournament.player].dealer = true;
                Tournament.handSetUp = true;
            }
            // _inner is reset on each entry, whether or not the hand was just set up.
            Tournament._inner = 0;
            setState((short)4);
        }
        else if (Tournament.oldstate == 4) {
            // If knock-out messages are queued, state 1 is entered to show them and nothing is
            // drawn on this frame.
            if (hasPending()) {
                return;
            }
            // isTurnComplete is checked only on frames where the message time is up. When the turn
            // is complete, either the showdown goes to the payout, or the next player is made
            // inactive, marked, given the stage advance and a computed action, with timeleft reset
            // to 30.
            if (drawFrame() && isTurnComplete()) {
                if (Tournament.poker.checkShowdown()) {
					setState((short)6);
				}
                else {
                    Tournament.player2 = getNext(Tournament.player2);
                    Tournament.players[Tournament.player2].active = false;
                    Tournament.poker.markTurn(Tournament.player2);
                    Tournament.poker.advanceStage(Tournament.player2);
                    final int playerAction = Tournament.poker.playerAction(Tournament.player2);
                    Tournament.players[Tournament.player2].action = playerAction;
                    Tournament.timeleft = 30;
                }
            }
            // While the human is all in, string 116 is drawn near the bottom, clipped to its own
            // width and height.
            if (Tournament.players[0].allIn) {
                CardGraphics.graphics.setColor(255, 255, 255);
                final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                CardGraphics.graphics.setFont(font);
                CardGraphics.graphics.setClip(7, Tournament.TC.getHeight() - 19, font.stringWidth(Localizer.getString(116)), font.getHeight());
                CardGraphics.drawText(Localizer.getString(116), 7, Tournament.TC.getHeight() - 19, 0);
            }
        }
        else if (Tournament.oldstate == 6) {
            drawFrame();
            // Winners are paid one at a time: the first best hand collects betRound, moves to
            // privateVector, and the next best hand is made inactive so that its own payout can
            // run.
            if (Tournament.poker.bestHands.size() > 0) {
                final Player2 player2 = (Player2)Tournament.poker.bestHands.elementAt(0);
                if (collectBet(player2, TournamentPoker.betRound)) {
                    Tournament.privateVector.addElement(player2);
                    Tournament.poker.bestHands.removeElementAt(0);
                    setCounter(10);
                    if (Tournament.poker.bestHands.size() > 0) {
                        ((Player2)Tournament.poker.bestHands.elementAt(0)).active = false;
                        Tournament.pstr = null;
                    }
                }
            }
            else {
                // After every winner has been paid, privateVector is rotated when it holds more
                // than one player, so each winner's panel and result message are shown in turn.
                final Player2 player3 = (Player2)Tournament.privateVector.elementAt(0);
                if (player3.moveHome(2000) && Tournament.privateVector.size() > 1 && player3.stepTowardTarget(50)) {
                    player3.recordAction();
                    Tournament.privateVector.removeElementAt(0);
                    Tournament.privateVector.addElement(player3);
                }
                CardGraphics.drawPlayerPanel(player3);
                if (Tournament.poker.allFolded) {
                    // Players whose name equals string 143 get messages 141 or 159 instead of the
                    // named forms 142 or 125.
                    if (player3.name.equals(Localizer.getString(143))) {
						Tournament.pstr = Localizer.getString(141);
                    }
					else {
						Tournament.pstr = Localizer.getString(142, 
							new String[] { player3.name });
					}
                }
                else if (player3.name.equals(Localizer.getString(143))) {
					Tournament.pstr = Localizer.getString(159, 
							new String[] { Labels.cardNames[player3.callAmount] });
				}
                else {
					Tournament.pstr = Localizer.getString(125, 
								new String[] { player3.name, Labels.cardNames[player3.callAmount] });
				}
                CardGraphics.resetClip();
                CardGraphics.graphics.setFont(GameUtil.boldFont);
                CardGraphics.drawText(Labels.hintText, 5, GameUtil.screenHeight - 16, 0);
            }
        }
        else if (Tournament.oldstate == 8) {
            CardGraphics.drawBackground();
            Tournament.true3 = false;
            Tournament.true2 = false;
            // Success text is shown only when all four levels were cleared and the human still has
            // chips.
            if (Tournament.level == 4 && Tournament.players[0].chips > 0) {
				Tournament.pstr = Labels.statusText;
			}
			else {
				Tournament.pstr = Labels.errorText;
			}
            drawMessage(Tournament.pstr);
        }
    }
    
    /**
     * Pays n chips to a winner once it is home and returns true when the short pause after payment
     * has run out. The ready flag makes sure the chips are added only once; the payment frame sets
     * counter1 to 8, and the next frames count down 7 to 0, so true comes on the 8th frame after
     * payment, with counter1 reset to 8.
     */
    public static boolean collectBet(final Player2 player2, final int n) {
        final boolean equals = player2.name.equals(Localizer.getString(143));
        boolean b = false;
        if (player2.moveHome(2)) {
            if (!player2.ready) {
                if (equals) {
					SoundPlayer.playSound(2);
				}
                else {
					SoundPlayer.playSound(0);
				}
                player2.chips += n;
                player2.ready = true;
                player2.active = true;
                Tournament.counter1 = 8;
            }
            else {
                --Tournament.counter1;
                b = (Tournament.counter1 <= 0);
            }
        }
        CardGraphics.drawPlayerPanel(player2);
        if (Tournament.poker.allFolded) {
            if (equals) {
				Tournament.pstr = Localizer.getString(141);
            }
			else {
				Tournament.pstr = Localizer.getString(142, 
							new String[] { player2.name });
			}
        }
        else if (equals) {
			Tournament.pstr = Localizer.getString(159, 
				new String[] { Labels.cardNames[player2.callAmount] });
		}
        else {
			Tournament.pstr = Localizer.getString(125, 
							new String[] { player2.name, Labels.cardNames[player2.callAmount] });
		}
        if (b) {
            Tournament.counter1 = 8;
            return true;
        }
        return false;
    }
    
    /**
     * Replaces seats 1 to 4 with new opponents; 1 starts at the left at defaultY, 2 at the top
     * left, 3 at the top right and 4 at the right at defaultY. A seat whose assignSlot fails is
     * left empty, and each new opponent starts with prizeTiers[level] chips.
     */
    public static void dealNewHands() {
        final int leftX = -CardGraphics.getImageWidth(29);
        for (int i = 1; i < 5; ++i) {
            Tournament.players[i] = new Player2();
            int startX = leftX;
            short startY = Player2.defaultY;
            if (i == 2) {
                startY = 0;
            }
            else if (i == 3) {
                startX = GameUtil.screenWidth;
                startY = 0;
            }
            else if (i == 4) {
                startX = GameUtil.screenWidth;
            }
            if (!Tournament.players[i].assignSlot(startX, startY)) {
				Tournament.players[i] = null;
			}
            else {
                Tournament.players[i].curX = 0;
                Tournament.players[i].curY = 0;
                Tournament.players[i].chips = GameUtil.prizeTiers[Tournament.level];
                Tournament.players[i].startChips = Tournament.players[i].chips;
            }
        }
    }
    
    /**
     * Steps a seat through 7 to 26, wrapping 26 back to 7; decrementIndex wraps 7 back to 26.
     */
    protected static short incrementIndex(final short n) {
        short next = (short)(n + 1);
        if (next > 26) {
            next = 7;
        }
        return next;
    }
    
    protected static short decrementIndex(final short n) {
        short previous = (short)(n - 1);
        if (previous < 7) {
            previous = 26;
        }
        return previous;
    }
    
    /**
     * Handles a key press for the current state; the right soft key is always passed to the midlet
     * first.
     */
    protected static void handleKey(final int keyCode) {
        if (keyCode == FullCanvas.KEY_SOFTKEY2) {
            TournamentCanvas.midlet.handleRightSoftKey();
        }
        if (Tournament.oldstate == 0) {
            // In state 0 the -3 and -4 key codes cycle the human's seat, and soft key 1 confirms
            // it, enters state 1, registers the slot and deals the opponents.
            if (keyCode == -3) {
                SoundPlayer.playSound(3);
                Tournament.players[0].seat = decrementIndex(Tournament.players[0].seat);
            }
            else if (keyCode == -4) {
                SoundPlayer.playSound(1);
                Tournament.players[0].seat = incrementIndex(Tournament.players[0].seat);
            }
            else if (keyCode == FullCanvas.KEY_SOFTKEY1) {
                setState((short)1);
                final int n2 = Tournament.players[0].seat - 7;
                Player2.usedSlots.addElement(new StringBuffer().append("").append(n2).toString());
                dealNewHands();
                SoundPlayer.playSound(0);
            }
        }
        else if (Tournament.oldstate == 2) {}
        else if (Tournament.oldstate == 4) {
            // While buttons are shown and none is picked, keys 1 to 5 pick a button, and the
            // arrows move the highlight with wrap-around (up from 1 goes to the last button); soft
            // key 3 picks the highlighted one and resets the highlight to 1.
            if (Tournament.showingSeats && Seat.targetIndex < 0) {
                if (keyCode == Canvas.KEY_NUM1) {
					Seat.selectTarget(1);
				}
                else if (keyCode == Canvas.KEY_NUM2) {
					Seat.selectTarget(2);
				}
                else if (keyCode == Canvas.KEY_NUM3) {
					Seat.selectTarget(3);
				}
                else if (keyCode == Canvas.KEY_NUM4) {
					Seat.selectTarget(4);
				}
                else if (keyCode == Canvas.KEY_NUM5) {
					Seat.selectTarget(5);
				}
                else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
                    if (Seat.getSelectedNumber() >= Tournament.choices.length) {
						Seat.setSelectedNumber(1);
					}
					else {
						Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
					}
                }
                else if (keyCode == FullCanvas.KEY_UP_ARROW) {
                    if (Seat.getSelectedNumber() <= 1) {
						Seat.setSelectedNumber(Tournament.choices.length);
					}
					else {
						Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
					}
                }
                else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
                    Seat.selectTarget(Seat.getSelectedNumber());
                    Seat.setSelectedNumber(1);
                }
            }
            Tournament.timeleft = 1;
            // An all-in human can skip the remaining betting with soft key 1 or 3.
            if (Tournament.players[0].allIn && (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY3)) {
				finishBetting();
			}
        }
        else if (Tournament.oldstate == 6 && (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY3) && Tournament.poker.bestHands.size() <= 0) {
            int emptySeats = 0;
            Tournament.poker.allFolded = false;
            for (int i = 0; i < 5; ++i) {
                if (Tournament.players[i] != null) {
                    // A player holding no more than the level's tier-3 bet is out: the human ends
                    // the tournament through state 8, while an opponent is removed and a message
                    // 105 with its name is queued.
                    if (Tournament.players[i].chips <= GameUtil.betsTier3[Tournament.level]) {
                        if (i == 0) {
                            setState((short)8);
                            return;
                        }
                        Tournament.messageQueue.addElement(Localizer.getString(105, 
								new String[] { Tournament.players[i].name }));
                        Tournament.players[i] = null;
                        ++emptySeats;
                    }
                    // Players who stay are snapped to their target positions.
                    if (Tournament.players[i] != null) {
                        Tournament.players[i].recordAction();
                        Tournament.players[i].curX = Tournament.players[i].targetX;
                        Tournament.players[i].curY = Tournament.players[i].targetY;
                    }
                }
                else {
					++emptySeats;
				}
            }
            // all opponents are out: move on to the next level
            if (emptySeats == 4) {
                // Clearing level 3 makes level 4: the human gets the pot and the tournament ends;
                // below that, advanceRound deals fresh opponents with the new level's chips.
                ++Tournament.level;
                if (Tournament.level >= 4) {
                    Tournament.players[0].addChips(TournamentPoker.pot);
                    setState((short)8);
                    return;
                }
                advanceRound(1);
            }
            // Cleared so that state 3 makes a new poker round and moves the dealer on.
            Tournament.handSetUp = false;
            setState((short)3);
        }
    }
    
    /**
     * Adds 4 to TurnCount and deals four new opponents for the current level.
     */
    private static void advanceRound(final int n) {
        Tournament.TurnCount += 4;
        dealNewHands();
    }
    
    /**
     * Returns true and goes back to state 1 while knock-out messages are queued.
     */
    public static boolean hasPending() {
        if (Tournament.messageQueue.size() > 0) {
            setState((short)1);
            return true;
        }
        return false;
    }
    
    /**
     * Runs in three phases, called only when the current message has expired. First it walks each
     * seated player, in seat order, into place one at a time; then it shows each queued message
     * for 20 frames, one per call; and when the queue is empty it clears it and enters state 3 for
     * the next hand.
     */
    public static void updateMessageQueue() {
        CardGraphics.graphics.setColor(255, 255, 255);
        if (Tournament.stateIndex < 5) {
            if (Tournament.players[Tournament.stateIndex] != null) {
                // Shows rulesText only while the player's name is itself an element of the queue.
                if (Tournament.messageQueue.contains(Tournament.players[Tournament.stateIndex].name)) {
					Tournament.pstr = Labels.rulesText;
				}
                else {
					Tournament.pstr = null;
				}
                CardGraphics.drawPlayerPanel(Tournament.players[Tournament.stateIndex]);
                if (Tournament.players[Tournament.stateIndex].moveHome(1) && Tournament.players[Tournament.stateIndex].stepTowardTarget(0)) {
                    Tournament.players[Tournament.stateIndex].recordAction();
                    ++Tournament.stateIndex;
                }
            }
            else {
				++Tournament.stateIndex;
			}
        }
        else if (Tournament.messageQueue.size() > 0) {
            setCounter(20);
            Tournament.pstr = (String) Tournament.messageQueue.elementAt(0);
            Tournament.messageQueue.removeElementAt(0);
        }
        else {
            Tournament.messageQueue = new Vector();
            Tournament.stateIndex = 0;
            setState((short)3);
        }
    }
    
    static {
        // oldstate starts at -1, which matches no state, so tick and handleKey do nothing with
        // state until setState runs.
        Tournament.stateIndex = 0;
        Tournament.oldstate = -1;
        Tournament.index = 0;
        Tournament.TurnCount = 0;
        Tournament.showingSeats = false;
        Tournament.counter1 = 0;
    }
}
