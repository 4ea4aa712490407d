/*
 * Runs a five-seat poker table as a frame-driven state machine. update() is called once per frame
 * and branches on gameState, while keyPressed() turns key codes into menu choices or state
 * changes. State 1 walks each seated player's panel into place and shows queued messages, 3 starts
 * a hand, 4 plays one seat's turn at a time, 6 pays the winners and 8 ends the game. Every field
 * is static and shared between these paths, so the constructor must run before either entry point;
 * it creates the seats and queues and enters state 1. Turn decisions arrive as bit-flag codes in
 * Player2.handValue, which processDecision turns into PokerGame2 calls, status text and sounds.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.NumberedTile;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.appl.casino.common.UiStrings;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Keeps no per-object data: the constructor only resets the static fields, so building a new
 * PokerGame restarts the one shared table.
 */
public final class PokerGame {

	/**
	 * Phase tested by update() and keyPressed(). It is written only at the end of changeState,
	 * after that method's entry work for the new phase, and stays -1 until the constructor runs.
	 */
	static short gameState = -1;
	/**
	 * Replaced by a new PokerGame2 in state 3 whenever gameStarted is false, so each hand after a
	 * state-6 key press gets a fresh table.
	 */
	public static PokerGame2 table;
	static PokerCanvas canvas;

	/**
	 * Seat 0 is the player passed to the constructor and the only seat the menu and hold keys act
	 * on. A null entry is an empty seat, skipped by nextPlayer and drawn as an empty box.
	 */
	public static Player2[] players;
	/**
	 * scrollOffset is the status text's x shift. startPlayer is the seat named after
	 * UiStrings.dealerPrefix and is -1 until the first hand, so nextPlayer(-1) begins its search
	 * at seat 0. currentPlayer is the seat whose turn update() is running, and decisionCount
	 * counts turns that ended with code 16.
	 */
	public static int scrollOffset = -100, startPlayer, currentPlayer, decisionCount = 0;
	/**
	 * Text drawn in the message bar by scrollMessage; null draws the bar with no text and counts
	 * as finished at once.
	 */
	public static String statusText = null;
	public static short stakeLevel = 0;

	/**
	 * Last text drawn, so scrollMessage can tell a new message from a repeat and restart the
	 * scroll only for new ones.
	 */
	private static String lastMessage = null;
	/**
	 * pendingMessages holds strings shown at the end of state 1, such as the knock-out notices
	 * added in keyPressed. winnerQueue keeps the winners already paid this hand, so state 6 can
	 * rotate through them.
	 */
	private static Vector pendingMessages, winnerQueue;
	/**
	 * Tiles built by buildMenu. Each tile's extra field holds the option flag that becomes the
	 * current player's handValue when that tile is chosen; slots can stay null.
	 */
	private static NumberedTile[] menuItems;
	/**
	 * messageIndex is the seat showNextMessage is walking in, 5 once all seats are done.
	 * textCounter is the number of further scrollMessage calls before the current message counts
	 * as shown.
	 */
	private static int messageIndex = 0, textCounter = 0;

	/**
	 * menuOpen keeps renderMenu showing tiles after handValue has changed. gameStarted false makes
	 * state 3 build a new table and pick the next starting seat.
	 */
	private static boolean menuOpen = false, gameStarted = false;
	public static boolean debugEnabled = false;

	/**
	 * Step value handed to stepTowardTarget once a decision is applied. It is set to 30 for each
	 * new turn and to 1 by any key press in state 4.
	 */
	static int actionTimeout = 30;
	/**
	 * Set in the constructor to half the width of image 5.
	 */
	public static int dealerSeat = 0;

	/**
	 * Calls left before payPlayer reports the current winner as finished; set to 8 on credit and
	 * again on finish.
	 */
	private static short winnerCountdown = 0;

	/**
	 * Resets every static field left from an earlier game and seats the human at seat 0, with face
	 * and bank read from settings 254 and 253. It then fills the other seats through initPlayers
	 * and enters state 1.
	 */
	public PokerGame(PokerCanvas canvas1, Player2 player1) {
		stakeLevel = 0;
		NumberedTile.active = false;
		gameStarted = false;
		Player2.defaultX = 35;
		Player2.defaultY = 110;
		pendingMessages = new Vector();
		winnerQueue = new Vector();
		menuOpen = false;
		decisionCount = 0;
		statusText = null;
		startPlayer = -1;
		canvas = canvas1;
		players = new Player2[5];
		// Empties every seat, since initPlayers fills only seats that are null.
		int counter = 0;
		while (counter++ < 5) {
			players[counter - 1] = null;
		}
		players[0] = player1;
		players[0].homeX = 35;
		players[0].homeY = 110;
		NumberedTile.baseX = 52;
		NumberedTile.baseY = 132;
		GraphicsAssets.getImageWidth(29);
		Player2.init();
		players[0].targetX = 50;
		players[0].targetY = GameUtil.height;
		GraphicsAssets.getImageHeight(5);
		dealerSeat = GraphicsAssets.getImageWidth(5) / 2;
		players[0].faceId = (short) SettingsStore.getValue((short) 254);
		// Face ids run from 7 to 26 (see nextSeat), so subtracting 7 records a zero-based id; face
		// 9 is stored as the string "2".
		int playerNum = players[0].faceId - 7;
		Player2.playerIds.addElement(new StringBuffer().append("").append(
				playerNum).toString());
		players[0].bank = SettingsStore.getValue((short) 253);
		players[0].bankAtHandStart = players[0].bank;
		// initPlayers reads stakeLevel, which was set to 0 at the top, to pick the opponents'
		// starting banks.
		initPlayers();
		PokerGame2.bankTotal = 0;
		changeState((short) 1);
	}

	/**
	 * Runs the entry work for a new phase and then stores it, so each branch still sees the old
	 * gameState while it runs. Only states 1, 6 and 8 have entry work.
	 */
	private static void changeState(short newState) {
		if (PokerGame.debugEnabled) {
			System.out
					.println(new StringBuffer().append("GMMETHOD: changeState NEW STATE: ").append(newState).toString());
		}
		if (newState == 1) {
			// State 1 restarts the seat walk from seat 0 with a 12-call message counter and zeroes
			// each seated player's position.
			messageIndex = 0;
			setTextCounter(12);
			int counter = 0;
			while (counter < 5) {
				if (players[counter] != null) {
					players[counter].x = 0;
					players[counter].y = 0;
				}
				counter++;
			}
		} else if (newState == 6) {
			table.newTurn();
			winnerQueue.removeAllElements();
			// the pot is split evenly between all winners
			if (table.winners.size() > 1) {
				// Integer division: a pot of 301 with two winners gives turnCount 150, and
				// bankTotal is then zeroed.
				PokerGame2.turnCount = PokerGame2.bankTotal
						/ table.winners.size();
			} else {
				PokerGame2.turnCount = PokerGame2.bankTotal;
			}
			PokerGame2.bankTotal = 0;
			// Each seated player gets updateWinners and status icon 1; newTurn runs both before
			// and after this loop.
			int counter = 0;
			while (counter < 5) {
				if (players[counter] != null) {
					table.updateWinners(counter);
					players[counter].statusIcon = 1;
				}
				++counter;
			}
			table.newTurn();
		} else if (newState == 8) {
			// State 8 saves the game and re-initialises the MIDlet's controller before the state
			// changes.
			PokerCanvas.saveGame();
			PokerCanvas.midlet.initController();
		}
		gameState = newState;
	}

	/**
	 * Draws the message bar and the text, scrolling the text when it is too wide. Returns true
	 * when text is null, or once the text has been shown for textCounter further calls. With
	 * textCounter set to 12, the calls return false twelve times and return true from the
	 * thirteenth on, until the counter is set again.
	 */
	private static boolean scrollMessage(String text) {
		int textWidth = 0;
		int strLen;
		if (text == null) {
			GraphicsAssets.drawImage(0, 0, 6, 20);
			return true;
		}
		// A failed width measurement leaves textWidth at 0, so the text is drawn without
		// scrolling.
		try {
			textWidth = Font.getFont(0, 0, 8).stringWidth(text);
		} catch (Exception ex) {
		}
		if (!text.equals(lastMessage)) {
			lastMessage = text;
			// A new text starts at -5 px per character when message 167 is "1", otherwise at x 96.
			scrollOffset = Messages.get(167).equals("1") ? -text.length() * 5 : 96;
		}
		// text wider than the screen scrolls, in the direction given by message 167
		if (textWidth > 225) {
			// Moves 8 px per call. A 300 px text moving left resets to 96 once its offset reaches
			// -310; one moving right restarts at -5 px per character once past the screen width.
			scrollOffset = Messages.get(167).equals("1") ? scrollOffset + 8
					: scrollOffset - 8;
			if (scrollOffset <= -textWidth - 10) {
				scrollOffset = 96;
			} else if (scrollOffset >= GameUtil.width) {
				scrollOffset = -text.length() * 5;
			}
		} else {
			// Text of 225 px or less is drawn fixed at x 3.
			scrollOffset = 0;
		}
		GraphicsAssets.graphics.setFont(Font.getFont(0, 0, 8));
		GraphicsAssets.graphics.setColor(255, 255, 255);
		GraphicsAssets.drawImage(0, 0, 6, 20);
		GraphicsAssets.graphics.drawString(text, 3 + scrollOffset,
				GameUtil.offset + 8, 20);
		// Counts down even when the text is static; a counter already at 0 stays there and reports
		// done.
		strLen = textCounter;
		textCounter = strLen - 1;
		if (strLen <= 0) {
			textCounter = 0;
			return true;
		}
		return false;
	}

	private static void setTextCounter(int textCount) {
		textCounter = textCount;
	}

	/**
	 * Returns the next occupied seat after ida, wrapping from 4 to 0, and marks it with
	 * table.markCycle. A seat whose gotSpecialHand is set has its turn finished and is passed over
	 * by recursion, so at least one occupied seat without that flag must exist or the recursion
	 * does not end. With only seats 0 and 2 occupied, a call from 2 passes the empty seats 3 and 4
	 * and returns 0.
	 */
	public static int nextPlayer(int ida) {
		if (PokerGame.debugEnabled) {
			System.out.println(new StringBuffer().append("GMETHOD: nextPlayer CALLING ID: ").append(
					ida).toString());
		}
		++ida;
		if (ida >= 5) {
			ida = 0;
		}
		if (players[ida] == null) {
			return nextPlayer(ida);
		}
		table.markCycle(ida);
		if (players[ida].gotSpecialHand) {
			finishTurn(ida);
			return nextPlayer(ida);
		}
		return ida;
	}

	/**
	 * Draws the table, the pot and opponent slots 1 to 4 at x 20 plus 31 per seat (seat 3 at 113).
	 * It then draws the human's bank once their panel has arrived and returns scrollMessage's
	 * result; update() in state 4 runs turn logic only on frames where that result is true. In
	 * state 6 only the background and the message are drawn.
	 */
	private static boolean drawTable() {
		GraphicsAssets.drawBackground();
		if (gameState != 6) {
			GraphicsAssets.drawImage(0, 27, 28, 0);
			GraphicsAssets.drawNumbers(
					new StringBuffer().append("").append(
							PokerGame2.bankTotal).toString(), 4, 43, true);
			int counter = 1;
			while (counter < 5) {
				Player2 player = players[counter];
				String text;
				if (player == null) {
					GraphicsAssets.graphics.setColor(0, 0, 0);
					GraphicsAssets.graphics.fillRect(22 + counter * 31, 32, 31,
							18);
					GraphicsAssets.graphics.setColor(255, 255, 255);
					GraphicsAssets.graphics.setFont(GameUtil.smallFont);
					text = UiStrings.emptySeatText;
				} else {
					GraphicsAssets.drawFrame(20 + counter * 31, 27,
							player.faceId, player.statusIcon, 0);
					if (player.gotSpecialHand) {
						GraphicsAssets.graphics.setColor(0, 0, 0);
						GraphicsAssets.graphics.fillRect(
								20 + counter * 31, 32, 31, 18);
						GraphicsAssets.graphics.setColor(255, 255, 255);
						GraphicsAssets.graphics.setFont(GameUtil.smallFont);
						text = UiStrings.foldText;
					} else {
						// An occupied seat with neither flag shows just its face frame and gets no
						// label.
						if (!player.gotBonusHand) {
							++counter;
							continue;
						}
						// gotBonusHand seats get message 2 on a grey box; gotSpecialHand takes
						// priority because it is tested first.
						GraphicsAssets.graphics.setColor(80, 80, 80);
						GraphicsAssets.graphics.fillRect(
								20 + counter * 31, 32, 31, 18);
						GraphicsAssets.graphics.setColor(255, 255, 255);
						GraphicsAssets.graphics.setFont(GameUtil.smallFont);
						text = Messages.get(2);
					}
				}
				GraphicsAssets.drawString(text, 23 + counter * 31, 34, 0);
				++counter;
			}
			if (players[0].atTarget()) {
				drawMyBank();
			}
		}
		GraphicsAssets.resetClip();
		return scrollMessage(statusText);
	}

	/**
	 * Draws the human's panel and a bottom strip starting 60 px above the screen's bottom edge.
	 * The face frame sits 21 px below the strip's top and the bank figure 4 px below it.
	 */
	private static void drawMyBank() {
		GraphicsAssets.drawPlayerPanel(players[0]);
		int y = GameUtil.height - 60;
		GraphicsAssets.drawImage(0, y, 37, 0);
		int offset1 = 6;
		int offset2 = y + 21;
		int offset3 = 0;
		GraphicsAssets.drawFrame(offset1, offset2, players[0].faceId,
				players[0].statusIcon, offset3);
		GraphicsAssets.drawNumbers(
				new StringBuffer().append("").append(players[0].bank).toString(),
				5, y + 4, true);
	}

	/**
	 * Applies the code in the seat's handValue once. The work runs only while the player is not
	 * active, and finishTurn at the end sets active, so the repeated per-frame calls from
	 * updatePlayerTurn do nothing after the first. Each code maps to a table call, a status
	 * message and a sound; human messages leave out the name. A code matching no branch still
	 * finishes the turn.
	 */
	private static void processDecision(int playerNum) {
		Player2 player = players[playerNum];
		boolean humanFlag = playerNum == 0;
		if (!player.active) {
			if (player.handValue == 8192) {
				// Code 8192 (menu label blindText): a bank at or below lowBetsAlt[stakeLevel] is
				// turned into code 128 and handled by a recursive call that returns before the
				// rest runs. Otherwise the player raises by that amount when its holdCount equals
				// the pot, or else is charged.
				if (player.bank <= GameUtil.lowBetsAlt[stakeLevel]) {
					player.handValue = 128;
					processDecision(playerNum);
					return;
				} else if (table.pot == players[playerNum].holdCount) {
					table.raisePlayer(playerNum,
							GameUtil.lowBetsAlt[stakeLevel]);
				} else {
					table.chargePlayer(playerNum);
				}
				int msgId;
				String[] msgArgs;
				if (humanFlag) {
					msgId = 145;
					msgArgs = new String[]{
						new StringBuffer().append("").append(player.bet).toString()
					};
				} else {
					msgId = 96;
					msgArgs = new String[]{
						player.name,
						new StringBuffer().append("").append(player.bet).toString()
					};
				}
				statusText = Messages.get(msgId, msgArgs);
				SoundPlayer.getInstance().playSound(1);
			}
			if (player.handValue == 16384) {
				// Code 16384 (label drawText): dealCards returns how many cards were drawn, and
				// player is reassigned to rankPlayer's result, which the messages below use.
				int drawn = player.dealCards();
				player = PokerGame2.rankPlayer(playerNum);
				String resultMessage;
				int msgId;
				String[] msgArgs;
				if (drawn <= 0) {
					if (humanFlag) {
						resultMessage = Messages.get(158);
					} else {
						msgId = 107;
						msgArgs = new String[]{
							player.name
						};
						resultMessage = Messages.get(msgId, msgArgs);
					}
				} else {
					String cardWord = UiStrings.cardText;
					// A draw of 1 uses cardText and 2 or more use cardsText; 0 or less uses
					// messages 158 or 107 above.
					if (drawn > 1) {
						cardWord = UiStrings.cardsText;
					}
					if (humanFlag) {
						msgId = 152;
						msgArgs = new String[]{
							new StringBuffer().append("").append(drawn).toString(),
							cardWord};
					} else {
						msgId = 102;
						msgArgs = new String[]{
							player.name,
							new StringBuffer().append("").append(drawn).toString(),
							cardWord};
					}
					resultMessage = Messages.get(msgId, msgArgs);
				}
				statusText = resultMessage;
				SoundPlayer.getInstance().playSound(1);
			} else if (player.handValue == 1) {
				table.chargePlayer(playerNum);
				// A zero bet after charging turns the code into 2, which the separate check below
				// then handles in the same call.
				if (player.bet != 0) {
					String resultMessage;
					int msgId;
					String[] msgArgs;
					// Round 0 reports the amount; later rounds use messages without an amount.
					if (table.round == 0) {
						if (humanFlag) {
							msgId = 146;
							msgArgs = new String[]{
								new StringBuffer().append("").append(player.bet).toString()};
						} else {
							msgId = 97;
							msgArgs = new String[]{
								player.name,
								new StringBuffer().append("").append(player.bet).toString()
							};
						}
						resultMessage = Messages.get(msgId, msgArgs);
					} else if (humanFlag) {
						resultMessage = Messages.get(149);
					} else {
						msgId = 99;
						msgArgs = new String[]{player.name};
						resultMessage = Messages.get(msgId, msgArgs);
					}
					statusText = resultMessage;
					SoundPlayer.getInstance().playSound(1);
				} else {
					player.handValue = 2;
				}
			}
			if (player.handValue == 2) {
				statusText = humanFlag ? Messages.get(151)
						: Messages.get(101, new String[]{player.name});
				SoundPlayer.getInstance().playSound(3);
			} else if (player.handValue == 4) {
				statusText = humanFlag ? Messages.get(153)
						: Messages.get(103, new String[]{player.name});
				SoundPlayer.getInstance().playSound(3);
			} else if (player.handValue == 512) {
				System.out.println("PLAYER.DECISION == MAXPOT");
				// The all-in amount is the bank of the seat returned by secondRichestId, or this
				// player's own bank when that returns -1.
				int richestId = table.secondRichestId();
				if (richestId == -1) {
					richestId = playerNum;
				}
				System.out.println(new StringBuffer().append("SECOND RICHEST: ").append(
						richestId).toString());
				System.out.println(new StringBuffer().append("SECOND RICHEST BANK: ").append(
						players[richestId].bank).toString());
				table.allIn(playerNum, players[richestId].bank);
				statusText = humanFlag ? Messages.get(154)
						: Messages.get(104, new String[]{player.name});
				SoundPlayer.getInstance().playSound(0);
			} else if (player.handValue == 128) {
				System.out.println(new StringBuffer().append("PLAYER: ").append(
						playerNum).append(" IS ALLIN").toString());
				table.allIn(playerNum, player.bank);
				statusText = humanFlag ? Messages.get(154)
						: Messages.get(104, new String[]{player.name});
				SoundPlayer.getInstance().playSound(0);
			} else if (player.handValue == 8) {
				table.raisePlayer(playerNum, PokerGame2.blindAmount);
				// extra compares the bet after raising with blindAmount. If blindAmount is 10 and
				// the bet ends at 10, extra is 0 and the call-style message 146 or 97 is shown
				// instead of the raise message.
				int extra = player.bet - PokerGame2.blindAmount;
				int msgId;
				String[] msgArgs;
				if (humanFlag) {
					if (extra == 0) {
						msgId = 146;
						msgArgs = new String[]{
							new StringBuffer().append("").append(
									PokerGame2.blindAmount).toString()
						};
					} else {
						msgId = 150;
						msgArgs = new String[]{
							new StringBuffer().append("").append(
									PokerGame2.blindAmount).toString()
						};
					}
				} else if (extra == 0) {
					msgId = 97;
					msgArgs = new String[]{
						player.name,
						new StringBuffer().append("").append(
							PokerGame2.blindAmount).toString()
					};
				} else {
					msgId = 100;
					msgArgs = new String[]{
						player.name,
						new StringBuffer().append("").append(
						PokerGame2.blindAmount).toString()
						};
				}
				statusText = Messages.get(msgId, msgArgs);
				SoundPlayer.getInstance().playSound(4);
			} else {
				if (player.handValue == 16) {
					System.out.println("PLAYER.DECITION == GAME.DISPLAY");
					int msgId;
					String[] msgArgs;
					if (humanFlag) {
						msgId = 155;
						msgArgs = new String[]{
							UiStrings.handNames[player.payout]};
					} else {
						msgId = 105;
						msgArgs = new String[]{
							player.name,
							UiStrings.handNames[player.payout]};
					}
					statusText = Messages.get(msgId, msgArgs);
					SoundPlayer.getInstance().playSound(3);
					++decisionCount;
				}
			}
			// Reached for every code, matched or not.
			finishTurn(playerNum);
		}
	}

	/**
	 * While NumberedTile.active is false, builds one tile per set bit of table.getRoundOptions(0),
	 * in a fixed order: draw, blind, check, call or bet, raise or bet, all-in, max pot, fold.
	 * Later calls act only when the pending choice is the draw tile, and swap the menu for a
	 * single discard tile.
	 */
	private static void buildMenu() {
		int counter = 0;
		if (!NumberedTile.active) {
			int availableOptions = table.getRoundOptions(0);
			System.out.println(new StringBuffer().append("OPTIONS: ").append(
					availableOptions).toString());
			// one menu entry per option bit that is set
			for (int flag = 1; flag <= availableOptions; flag <<= 1) {
				if ((flag & availableOptions) == flag) {
					++counter;
				}
			}
			// Options 13 (bits 1, 4 and 8) give three slots, filled as call, raise, fold. Bit
			// 4096, and bit 128 when gotBonusHand is set, are counted but get no tile, which
			// leaves null slots at the end that renderMenu treats as arrived.
			menuItems = new NumberedTile[counter];
			NumberedTile.maxIndex = menuItems.length;
			int setIndex = 0;
			// diff is what the human still owes: pot 40 against holdCount 30 gives a call of 10
			// and a raise of 10 plus blindAmount.
			int diff = table.pot - players[0].holdCount;
			if ((availableOptions & 16384) == 16384) {
				System.out.println("LOAD MENU DRAW");
				menuItems[0] = new NumberedTile((short) 0, UiStrings.drawText);
				NumberedTile[] arr = menuItems;
				++setIndex;
				arr[0].extra = 16384;
			}
			if ((availableOptions & 8192) == 8192) {
				System.out.println("LOAD MENU DRAW 3");
				menuItems[setIndex] = new NumberedTile((short) setIndex,
						UiStrings.blindText);
				(menuItems[setIndex++]).extra = 8192;
			}
			if ((availableOptions & 2) == 2) {
				System.out.println("LOAD MENU DRAW 4");
				menuItems[setIndex] = new NumberedTile((short) setIndex,
						UiStrings.checkText);
				(menuItems[setIndex++]).extra = 2;
			}
			if ((availableOptions & 1) == 1) {
				System.out.println("LOAD MENU DRAW 2");
				String callLabel = UiStrings.callText;
				// Round 0 labels the call tile betText.
				if (table.round == 0) {
					callLabel = UiStrings.betText;
				}
				menuItems[setIndex] = new NumberedTile((short) setIndex,
						callLabel, diff);
				(menuItems[setIndex++]).extra = 1;
			}
			if ((availableOptions & 4096) == 4096) {
				System.out.println("LOAD MENU DRAW 5");
			}
			if ((availableOptions & 8) == 8) {
				System.out.println("LOAD MENU DRAW 6");
				String raiseLabel = UiStrings.raiseText;
				// With nothing owed, the raise tile is labelled betText.
				if (diff == 0) {
					raiseLabel = UiStrings.betText;
				}
				menuItems[setIndex] = new NumberedTile((short) setIndex,
						raiseLabel, diff + PokerGame2.blindAmount);
				(menuItems[setIndex++]).extra = 8;
			}
			if ((availableOptions & 128) == 128) {
				if (!players[0].gotBonusHand) {
					System.out.println("LOAD MENU DRAW 1");
					menuItems[setIndex] = new NumberedTile((short) setIndex,
							UiStrings.allInText);
					(menuItems[setIndex++]).extra = 128;
				}
			}
			if ((availableOptions & 512) == 512) {
				System.out.println("LOAD MENU DRAW 8");
				menuItems[setIndex] = new NumberedTile((short) setIndex,
						UiStrings.maxPotText);
				(menuItems[setIndex++]).extra = 512;
			}
			if ((availableOptions & 4) == 4) {
				System.out.println("LOAD MENU DRAW 7");
				menuItems[setIndex] = new NumberedTile((short) setIndex,
						UiStrings.foldText);
				(menuItems[setIndex]).extra = 4;
			}
			NumberedTile.active = true;
		} else if (NumberedTile.pendingIndex >= 0 && menuItems[NumberedTile.pendingIndex].extra == 16384) {
			if (!NumberedTile.locked) {
				System.out.println("LOAD MENU DRAW 9");
				players[0].redealMode = 1;
				menuItems = new NumberedTile[1];
				NumberedTile.maxIndex = menuItems.length;
				for (int setIndex = 0; setIndex < 1; setIndex++) {
					menuItems[setIndex] = new NumberedTile((short) 8,
							UiStrings.discardText);
					(menuItems[setIndex]).extra = 16384;
				}
				NumberedTile.pendingIndex = -1;
				NumberedTile.locked = true;
			}
		}
	}

	// returns true when no menu is needed or the chosen option has been applied
	private static boolean renderMenu() {
		// No menu is needed in round 0 when seat 0 starts and the table cycle is incomplete, in
		// round 4 or later, or when the current seat's handValue is not 256 and no menu is already
		// open. Otherwise menuOpen stays true until a tile is chosen and applied.
		if (PokerGame.debugEnabled) {
			System.out.println("GMMETHOD: renderUI");
		}
		if (table.round == 0 && startPlayer == 0 && !table.cycleComplete
				|| players[currentPlayer].handValue != 256 && !menuOpen
				|| table.round >= 4) {
			return true;
		}
		menuOpen = true;
		buildMenu();
		// Tiles move only after the human's panel reaches home. With no choice queued, tile i
		// heads for y = baseY + 23(i+1) - i, so with baseY 132 tiles 0 and 1 aim at 155 and 177.
		// Once a choice is queued, every tile slides back to baseY and counts as arrived when it
		// gets there.
		if (players[0].stepTowardHome(2)) {
			int arrived = 0;
			for (int index = 0; index < menuItems.length; index++) {
				if (menuItems[index] != null) {
					if (NumberedTile.pendingIndex < 0) {
						menuItems[index].moveToward(NumberedTile.baseX,
								NumberedTile.baseY + (index + 1) * 23 - index);
						menuItems[index].paint();
					} else if (!menuItems[index].moveToward(NumberedTile.baseX, NumberedTile.baseY)) {
						menuItems[index].paint();
					} else {
						arrived++;
					}
				} else {
					arrived++;
				}
			}
			// When every slot has arrived, the chosen tile's flag becomes the handValue that
			// processDecision applies right after this returns true.
			if (arrived == menuItems.length) {
				players[currentPlayer].handValue = menuItems[NumberedTile.pendingIndex].extra;
				menuOpen = false;
				statusText = null;
				players[currentPlayer].recordHand();
				NumberedTile.reset();
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the seat as done for this turn (active true), which stops processDecision from
	 * repeating. When the starting seat finishes after the table reports a full cycle, the table's
	 * turnEnded is set.
	 */
	private static void finishTurn(int currentPlayer1) {
		if (PokerGame.debugEnabled) {
			System.out.println(new StringBuffer().append("GMMETHOD: playerTurnComplete PLAYERID: ").append(
					currentPlayer1).toString());
		}
		players[currentPlayer1].active = true;
		if (currentPlayer1 == startPlayer) {
			if (table.cycleComplete) {
				table.turnEnded = true;
			}
		}
	}

	/**
	 * Plays one frame of the current seat's turn and returns true once the turn is over. A seat
	 * with gotSpecialHand, or with gotBonusHand in a round below 4 other than 2, ends at once.
	 * Otherwise the panel moves home, renderMenu settles any choice and processDecision applies
	 * the code. The turn ends when stepTowardTarget(actionTimeout) returns true, and the panel is
	 * redrawn each frame until then.
	 */
	private static boolean updatePlayerTurn() {
		if (PokerGame.debugEnabled) {
			System.out.println("GMMETHOD: renderPlayerDecition");
		}
		boolean turnDone = false;
		if (players[currentPlayer].gotSpecialHand
				|| (players[currentPlayer].gotBonusHand
				&& table.round < 4 && table.round != 2)) {
			if (currentPlayer == 0 && players[currentPlayer].gotSpecialHand) {
				System.out.println("YOU JUST FOLDED!");
			}
			finishTurn(currentPlayer);
			turnDone = true;
		}
		if (!turnDone && players[currentPlayer].stepTowardHome(2)) {
			if (PokerGame.renderMenu()) {
				processDecision(currentPlayer);
				turnDone = players[currentPlayer].stepTowardTarget(actionTimeout);
				if (turnDone) {
					statusText = null;
					players[currentPlayer].recordHand();
				}
			}
		}
		if (!turnDone) {
			GraphicsAssets.drawPlayerPanel(players[currentPlayer]);
			return false;
		}
		return true;
	}

	/**
	 * Drives state 1. For messageIndex 0 to 4, it moves each seated player's panel home and then
	 * to its target, advancing one seat once that seat has arrived. It shows noticeText when
	 * pendingMessages holds a string equal to that player's name. After seat 4 it shows the queued
	 * messages one per call with a 20-call counter, and when none remain it resets the queue and
	 * index and enters state 3.
	 */
	private static void showNextMessage() {
		GraphicsAssets.graphics.setColor(255, 255, 255);
		if (messageIndex < 5) {
			if (players[messageIndex] == null) {
				++messageIndex;
				return;
			}
			statusText = pendingMessages.contains(
					players[messageIndex].name) ? UiStrings.noticeText : null;
			GraphicsAssets.drawPlayerPanel(players[messageIndex]);
			if (players[messageIndex].stepTowardHome(1)
					&& players[messageIndex].stepTowardTarget(0)) {
				players[messageIndex].recordHand();
				++messageIndex;
			}
			return;
		}
		if (pendingMessages.size() > 0) {
			setTextCounter(20);
			statusText = (String) pendingMessages.elementAt(0);
			pendingMessages.removeElementAt(0);
		} else {
			pendingMessages = new Vector();
			messageIndex = 0;
			changeState((short) 3);
		}
	}

	/**
	 * Any queued message sends the game back to state 1, which walks every seat again before
	 * showing the messages; update() skips turn play that frame.
	 */
	private static boolean hasPendingMessages() {
		if (pendingMessages.size() > 0) {
			changeState((short) 1);
			return true;
		}
		return false;
	}

	/**
	 * Ends a hand the human has folded out of. Entering state 6 first fixes turnCount from the
	 * pot; then opponents are folded at random, and each remaining opponent's stake is added on
	 * top of turnCount.
	 */
	private static void awardPots() {
		changeState((short) 6);
		boolean allFolded = true;
		int counter = 1;
		while (counter < 5) {
			System.out.println(new StringBuffer().append("PLAYER: ").append(
					counter).toString());
			// Each opponent still in folds when nextInt(3) returns 1, a one-in-three chance. Seat
			// 4, when seated and still in, is kept in if every earlier opponent has folded.
			if (players[counter] != null && !players[counter].gotSpecialHand) {
				System.out.println("IN FIRST LOOP");
				if (counter == 4 && allFolded) {
					System.out.println("WINNER IS LAST PLAYER");
				} else {
					Random rng = new Random();
					int foldChance = rng.nextInt(3);
					if (foldChance == 1) {
						System.out.println(new StringBuffer().append("PLAYER FOLDED: ").append(
								counter).toString());
						players[counter].gotSpecialHand = true;
					} else {
						System.out.println("ALLPLAYERSFOLDED = FALSE");
						allFolded = false;
					}
				}
			}
			++counter;
		}
		counter = 1;
		while (counter < 5) {
			if (players[counter] != null
					&& !players[counter].gotSpecialHand) {
				System.out.println("IN SECOND LOOP IF");
				System.out.println(new StringBuffer().append("PLAYER: ").append(
						counter).toString());
				// Each opponent still in adds highBets[stakeLevel] from its bank to turnCount, or
				// its whole bank when that is smaller. With a stake of 50, a bank of 30 adds 30
				// and drops to 0, while a bank of 80 adds 50 and keeps 30.
				if (players[counter].bank < GameUtil.highBets[stakeLevel]) {
					PokerGame2.turnCount += players[counter].bank;
					players[counter].bank = 0;
				} else {
					System.out.println(new StringBuffer().append("BEFORE GAME.WINPOT: ").append(
							PokerGame2.turnCount).toString());
					System.out.println(new StringBuffer().append("BF PLAYER ID BANK: ").append(
							counter).append(" ").append(
							players[counter].bank).toString());
					PokerGame2.turnCount += GameUtil.highBets[stakeLevel];
					Player2[] arr = players;
					int idx = counter;
					arr[idx].bank -= GameUtil.highBets[stakeLevel];
					System.out.println(new StringBuffer().append("AFTER GAME.WINPOT: ").append(
							PokerGame2.turnCount).toString());
					System.out.println(new StringBuffer().append("AF PLAYER ID BANK: ").append(
							counter).append(" ").append(
							players[counter].bank).toString());
				}
			}
			++counter;
		}
	}

	/**
	 * Per-frame entry point: each branch draws its own screen and returns, and phases change
	 * through changeState or keyPressed.
	 */
	public static void update() {
		if (gameState == 1) {
			drawTable();
			// drawTable has already called scrollMessage this frame, so the counter drops twice
			// per frame here; showNextMessage runs only once the message is done.
			if (PokerGame.scrollMessage(statusText)) {
				showNextMessage();
				return;
			}
			return;
		} else if (gameState == 3) {
			// A new hand gets a fresh table and the next starting seat after the last one; that
			// seat gets the winner flag and opens the turn order.
			if (!gameStarted) {
				System.out.println("new state GAME_START");
				table = new PokerGame2();
				startPlayer = PokerGame.nextPlayer(startPlayer);
				statusText = new StringBuffer().append(UiStrings.dealerPrefix).append(players[startPlayer].name).toString();
				currentPlayer = startPlayer;
				players[startPlayer].winner = true;
				gameStarted = true;
			} else {
				// Reached when state 3 is re-entered without gameStarted cleared; the starting
				// seat stays the same.
				statusText = new StringBuffer().append(UiStrings.dealerPrefix).append(players[startPlayer].name).toString();
			}
			decisionCount = 0;
			changeState((short) 4);
			return;
		} else if (gameState == 4) {
			if (PokerGame.debugEnabled) {
				System.out.println("GMMETHOD: updateAndPaint");
			}
			// Queued messages take priority over turn play.
			if (hasPendingMessages()) {
				return;
			}
			if (PokerGame.drawTable()) {
				// Game over is read before this frame's turn runs, so the hand ends right after
				// the turn in progress completes.
				boolean isOver = table.isGameOver();
				if (PokerGame.updatePlayerTurn()) {
					if (PokerGame.debugEnabled) {
						System.out.println("GMMETHOD: INSIDE IF(RENDERPLAYER)");
					}
					if (isOver) {
						changeState((short) 6);
					} else {
						// The next seat is marked not active so processDecision will run for it,
						// and its handValue comes from table.getDecision.
						currentPlayer = PokerGame.nextPlayer(currentPlayer);
						players[currentPlayer].active = false;
						table.markCycle(currentPlayer);
						table.checkRound(currentPlayer);
						int decisionVal = table.getDecision(currentPlayer);
						players[currentPlayer].handValue = decisionVal;
						actionTimeout = 30;
					}
				}
			}
			// While the human has folded, message 117 is drawn clipped along the bottom edge every
			// frame.
			if (players[0].gotSpecialHand) {
				GraphicsAssets.graphics.setColor(255, 255, 255);
				Font msgFont = Font.getFont(0, 1, 8);
				GraphicsAssets.graphics.setFont(msgFont);
				GraphicsAssets.graphics.setClip(7, canvas.getHeight() - msgFont.getHeight() - 2, msgFont.stringWidth(Messages.get(117)), msgFont.getHeight());
				GraphicsAssets.drawString(
						Messages.get(117), 7, canvas.getHeight() - msgFont.getHeight(), 0);
			}
			return;
		} else {
			if (gameState == 6) {
				PokerGame.drawTable();
				// Winners are paid one at a time from the head of table.winners. Once the current
				// payout finishes, the next winner is set not active and the text is cleared.
				if (table.winners.size() > 0) {
					Player2 winnerPlayer = (Player2) table.winners.elementAt(0);
					if (!winnerQueue.contains(winnerPlayer)) {
						winnerQueue.addElement(winnerPlayer);
					}
					if (PokerGame.payPlayer(
							winnerPlayer, PokerGame2.turnCount)) {
						table.winners.removeElementAt(0);
						PokerGame.setTextCounter(10);
						if (table.winners.size() > 0) {
							((Player2) table.winners.elementAt(0)).active = false;
							statusText = null;
						}
					}
				} else {
					// Requires winnerQueue to be non-empty, which holds when table.winners had an
					// entry on entering state 6.
					Player2 displayWinner = (Player2) winnerQueue.elementAt(0);
					// with several winners, cycle through them
					if (displayWinner.stepTowardHome(2000)
							&& winnerQueue.size() > 1
							&& displayWinner.stepTowardTarget(50)) {
						// Reached only with more than one winner, since the size test
						// short-circuits before stepTowardTarget; the head then goes to the back
						// of the queue.
						displayWinner.recordHand();
						winnerQueue.removeElementAt(0);
						winnerQueue.addElement(displayWinner);
					}
					GraphicsAssets.drawPlayerPanel(displayWinner);
					String winnerMsg;
					int msgIdx;
					String[] msgArgs;
					// A winner whose name equals message 144 is the human, which selects message
					// 160 without a name.
					if (displayWinner.name.equals(Messages.get(144))) {
						msgIdx = 160;
						msgArgs = new String[]{
							UiStrings.handNames[displayWinner.payout]
						};
					} else {
						msgIdx = 126;
						msgArgs = new String[]{
							displayWinner.name, UiStrings.handNames[displayWinner.payout]
						};
					}
					winnerMsg = Messages.get(msgIdx, msgArgs);
					statusText = winnerMsg;
					GraphicsAssets.resetClip();
					GraphicsAssets.graphics.setFont(GameUtil.boldFont);
					GraphicsAssets.drawString(
							UiStrings.continueText, 5, GameUtil.height - GameUtil.boldFont.getHeight(), 0);
					GraphicsAssets.graphics.setFont(GameUtil.smallFont);
					return;
				}
			} else {
				if (gameState == 8) {
					PokerGame.clearSavedGame();
					GraphicsAssets.drawBackground();
					// The win text needs stakeLevel 4 and a positive bank; any other end shows
					// gameOverText. The save is cleared again every frame in this state.
					if (stakeLevel == 4 && players[0].bank > 0) {
						statusText = UiStrings.winText;
					} else {
						statusText = UiStrings.gameOverText;
					}
					GraphicsAssets.graphics.setClip(0, 0, GameUtil.width, GameUtil.height);
					GraphicsAssets.drawImage(
							GameUtil.halfWidth, 30, 1, 17);
					PokerGame.scrollMessage(statusText);
					return;
				}
				return;
			}
		}
	}

	/**
	 * Credits pot to the winner once, on the first call after its panel reaches home, with the
	 * dealt flag guarding repeats. It then returns true on the eighth call after the credit and
	 * resets the countdown. The winner message is set on every call.
	 */
	private static boolean payPlayer(Player2 player1, int pot) {
		boolean isMe = player1.name.equals(Messages.get(144));
		boolean finished = false;
		if (player1.stepTowardHome(2)) {
			if (!player1.dealt) {
				if (isMe) {
					SoundPlayer.getInstance().playSound(2);
				} else {
					SoundPlayer.getInstance().playSound(0);
				}
				player1.bank += pot;
				player1.dealt = true;
				player1.active = true;
				winnerCountdown = 8;
			} else {
				winnerCountdown--;
				finished = winnerCountdown <= 0;
			}
		}
		GraphicsAssets.drawPlayerPanel(player1);
		String winnerMsg;
		int msgIdx;
		String[] msgArgs;
		if (isMe) {
			msgIdx = 160;
			msgArgs = new String[]{
				UiStrings.handNames[player1.payout]
			};
		} else {
			msgIdx = 126;
			msgArgs = new String[]{
				player1.name, UiStrings.handNames[player1.payout]
			};
		}
		winnerMsg = Messages.get(msgIdx, msgArgs);
		statusText = winnerMsg;
		if (finished) {
			winnerCountdown = 8;
			return true;
		}
		return false;
	}

	/**
	 * Fills empty seats 1 to 4. A new game (SettingsStore.dirty false) tries every empty seat; a
	 * restored game tries only seats whose SettingsStore.toggles entry is set. Seats 1 and 4 start
	 * at defaultY and seats 2 and 3 at y 0; seats 1 and 2 start at minus the width of image 29,
	 * seats 3 and 4 at the screen width. A seat whose choosePlayer returns false stays empty, and
	 * the others get payouts[stakeLevel] as their bank.
	 */
	private static void initPlayers() {
		int textWidth = -GraphicsAssets.getImageWidth(29);
		int counter = 1;
		while (counter < 5) {
			if (players[counter] == null) {
				System.out.println(new StringBuffer().append("INITPLAYER: ").append(
						counter).toString());
				System.out.println(new StringBuffer().append("RECORD.SAVEDGAME: ").append(
						SettingsStore.dirty).toString());
				if (!SettingsStore.dirty) {
					System.out.println("THIS SHOULD PRINT OUT IF A NEW GAME");
					players[counter] = new Player2();
					int startX = textWidth;
					short startY = Player2.defaultY;
					if (counter == 2) {
						startY = 0;
					} else if (counter == 3) {
						startY = 0;
						startX = GameUtil.width;
					} else if (counter == 4) {
						startX = GameUtil.width;
					}
					if (!players[counter].choosePlayer(startX, startY)) {
						players[counter] = null;
					} else {
						// The current position is zeroed after choosePlayer has been given the
						// start point.
						players[counter].x = 0;
						players[counter].y = 0;
					}
					if (players[counter] != null) {
						players[counter].bank = GameUtil.payouts[stakeLevel];
						players[counter].bankAtHandStart = players[counter].bank;
					}
				} else if (SettingsStore.toggles[counter]) {
					players[counter] = new Player2();
					System.out.println(new StringBuffer().append("PLAYER IS SAVED: ").append(
							players[counter].enabled).toString());
					int startX = textWidth;
					short startY = Player2.defaultY;
					if (counter == 2) {
						startY = 0;
					} else if (counter == 3) {
						startY = 0;
						startX = GameUtil.width;
					} else if (counter == 4) {
						startX = GameUtil.width;
					}
					if (!players[counter].choosePlayer(startX, startY)) {
						players[counter] = null;
					} else {
						players[counter].x = 0;
						players[counter].y = 0;
					}
					if (players[counter] != null) {
						players[counter].bank = GameUtil.payouts[stakeLevel];
						players[counter].bankAtHandStart = players[counter].bank;
					}
				}
			}
			++counter;
		}
	}

	/**
	 * Steps the face id forward through 7 to 26, wrapping 26 to 7.
	 */
	private static short nextSeat(short cur) {
		short nxt = (short) (cur + 1);
		if (nxt > 26) {
			nxt = 7;
		}
		return nxt;
	}

	/**
	 * Steps the face id back, wrapping 7 to 26.
	 */
	private static short prevSeat(short cur) {
		short prv = (short) (cur - 1);
		if (prv < 7) {
			prv = 26;
		}
		return prv;
	}

	/**
	 * Handles one key per call by state. The key coded -7 leaves the game from any state, state 0
	 * picks the human's face, state 4 drives the menu and card holds, and state 6 closes a hand.
	 * State 2 ignores keys, and other keys in state 8 clear the save and the game.
	 */
	protected static void keyPressed(int keyCode) {
		if (keyCode == -7) {
			System.out.println(new StringBuffer().append("MY BANK: ").append(
					players[0].bank).toString());
			System.out.println(new StringBuffer().append("GAME STATE: ").append(
					gameState).toString());
			// outCount counts seats, the human's included, that are empty or have no money.
			int outCount = 0;
			int counter = 0;
			while (counter < 5) {
				if (players[counter] == null
						|| players[counter].bank <= 0) {
					++outCount;
				}
				++counter;
			}
			if (gameState == 8) {
				// A nonzero bank is stored in setting 253, where the constructor reads it next
				// time.
				if (players[0].bank != 0) {
					SettingsStore.setValue(
							(short) 253, players[0].bank);
				}
				CasinoMIDlet.clearGame();
				return;
			} else {
				System.out.println(new StringBuffer().append("NUM OF PLAYERS OUT: ").append(
						outCount).toString());
				// In state 6 with four or more seats out, the key does nothing.
				if (gameState == 6 && outCount < 4) {
					CasinoMIDlet.resetController();
					return;
				} else if (gameState == 6 && outCount >= 4) {
					System.out.println("BLAH");
					return;
				} else {
					CasinoMIDlet.resetController();
					return;
				}
			}
		}
		if (gameState == 0) {
			// Keys -3 and -4 step the face backward and forward with wrap. -6 confirms, records
			// the face id minus 7 and seats the opponents.
			if (keyCode == -3) {
				SoundPlayer.getInstance().playSound(3);
				players[0].faceId = PokerGame.prevSeat(players[0].faceId);
			} else if (keyCode == -4) {
				SoundPlayer.getInstance().playSound(1);
				players[0].faceId = PokerGame.nextSeat(players[0].faceId);
			} else if (keyCode == -6) {
				PokerGame.changeState((short) 1);
				int chosenId = players[0].faceId - 7;
				Player2.playerIds.addElement(new StringBuffer().append("").append(chosenId).toString());
				PokerGame.initPlayers();
				SoundPlayer.getInstance().playSound(0);
			}
		} else if (gameState != 2) {
			if (gameState == 4) {
				if (menuOpen) {
					Player2 activePlayer;
					int holdSeat;
					// Before a choice is queued and outside card selection, digit keys 1 to 5
					// (codes 49 to 53) queue tiles 1 to 5. -2 and -1 move the cursor with wrap, so
					// from tile 3 of 3, -2 goes to 1. -5 queues the cursor tile and resets the
					// cursor to 1.
					if (NumberedTile.pendingIndex < 0
							&& !NumberedTile.locked) {
						if (keyCode == 49) {
							NumberedTile.queueIndex(1);
						} else if (keyCode == 50) {
							NumberedTile.queueIndex(2);
						} else if (keyCode == 51) {
							NumberedTile.queueIndex(3);
						} else if (keyCode == 52) {
							NumberedTile.queueIndex(4);
						} else if (keyCode == 53) {
							NumberedTile.queueIndex(5);
						} else if (keyCode == -2) {
							int cursor = 1;
							if (NumberedTile.getCurrentId() < menuItems.length) {
								cursor = NumberedTile.getCurrentId() + 1;
							}
							NumberedTile.setCurrentId(cursor);
						} else if (keyCode == -1) {
							int cursor;
							if (NumberedTile.getCurrentId() <= 1) {
								cursor = menuItems.length;
							} else {
								cursor = NumberedTile.getCurrentId() - 1;
							}
							NumberedTile.setCurrentId(cursor);
						} else if (keyCode == -5) {
							NumberedTile.queueIndex(NumberedTile.getCurrentId());
							NumberedTile.setCurrentId(1);
						}
					}
					// card selection while drawing; id 9 is the confirm entry
					if (NumberedTile.locked) {
						// Digits 1 to 5 toggle hold on cards 0 to 4, and digit 9 confirms. The
						// cursor walks GraphicsAssets selection 1 to 5 and the confirm entry:
						// forward from 5 goes to confirm with selection 0, and from confirm back
						// to card 1.
						if (keyCode == 49) {
							activePlayer = players[0];
							holdSeat = 0;
							activePlayer.toggleHold(holdSeat);
						} else if (keyCode == 50) {
							activePlayer = players[0];
							holdSeat = 1;
							activePlayer.toggleHold(holdSeat);
						} else if (keyCode == 51) {
							activePlayer = players[0];
							holdSeat = 2;
							activePlayer.toggleHold(holdSeat);
						} else if (keyCode == 52) {
							activePlayer = players[0];
							holdSeat = 3;
							activePlayer.toggleHold(holdSeat);
						} else if (keyCode == 53) {
							activePlayer = players[0];
							holdSeat = 4;
							activePlayer.toggleHold(holdSeat);
						} else if (keyCode == 57) {
							NumberedTile.queueIndex(1);
						} else if (keyCode == -2 || keyCode == -4) {
							if (NumberedTile.getCurrentId() == 9) {
								GraphicsAssets.setSelected(1);
								NumberedTile.setCurrentId(0);
							} else if (GraphicsAssets.getSelected() >= 5) {
								GraphicsAssets.setSelected(0);
								NumberedTile.setCurrentId(9);
							} else {
								GraphicsAssets.setSelected(GraphicsAssets.getSelected() + 1);
								NumberedTile.setCurrentId(0);
							}
						} else if (keyCode == -1 || keyCode == -3) {
							if (NumberedTile.getCurrentId() == 9) {
								GraphicsAssets.setSelected(5);
								NumberedTile.setCurrentId(0);
							} else if (GraphicsAssets.getSelected() <= 1) {
								GraphicsAssets.setSelected(0);
								NumberedTile.setCurrentId(9);
							} else {
								GraphicsAssets.setSelected(GraphicsAssets.getSelected() - 1);
								NumberedTile.setCurrentId(0);
							}
						} else if (keyCode == -5) {
							// -5 confirms when on the confirm entry; otherwise it toggles the
							// selected card, selection n holding card n-1.
							if (NumberedTile.getCurrentId() == 9) {
								NumberedTile.queueIndex(1);
								NumberedTile.setCurrentId(1);
							} else {
								activePlayer = players[0];
								holdSeat = GraphicsAssets.getSelected() - 1;
								activePlayer.toggleHold(holdSeat);
							}
						}
					}
				}
				// Once the human has folded, -6 or -5 settles the rest of the hand through
				// awardPots.
				if (players[0].gotSpecialHand
						&& (keyCode == -6 || keyCode == -5)) {
					PokerGame.awardPots();
				}
				// Any key in state 4 sets the step for the current turn's stepTowardTarget to 1.
				PokerGame.actionTimeout = 1;
			} else if (gameState == 6) {
				// After all winners are paid, -6 or -5 drops each seat whose bank is at or below
				// midBets[stakeLevel]. The human dropping ends the game; an opponent is removed
				// with message 106 queued. Survivors snap to their target positions.
				if ((keyCode == -6 || keyCode == -5)
						&& table.winners.size() <= 0) {
					int outCount = 0;
					int counter = 0;
					while (counter < 5) {
						if (players[counter] != null) {
							if (players[counter].bank <= GameUtil.midBets[stakeLevel]) {
								if (counter == 0) {
									PokerGame.changeState((short) 8);
									CasinoMIDlet.clearGame();
								} else {
									pendingMessages.addElement(
											Messages.get(
											106,
											new String[]{
														players[counter].name}));
									players[counter] = null;
									++outCount;
								}
							}
							if (players[counter] != null) {
								players[counter].recordHand();
								players[counter].x = players[counter].targetX;
								players[counter].y = players[counter].targetY;
							}
						} else {
							++outCount;
						}
						++counter;
					}
					// With all four opponents gone, the human collects bankTotal and the game
					// ends. Otherwise a new hand starts in state 3, unless the human has just
					// busted.
					if (outCount == 4) {
						players[0].addBankroll(PokerGame2.bankTotal);
						PokerGame.changeState((short) 8);
						PokerGame.clearSavedGame();
						CasinoMIDlet.clearGame();
					}
					if (outCount < 4 && gameState != 8) {
						PokerGame.changeState((short) 3);
					}
				}
				// Any key in state 6 clears gameStarted, so the next state 3 builds a new table
				// and advances the starting seat.
				gameStarted = false;
			}
		}
		if (gameState == 8) {
			PokerGame.clearSavedGame();
			CasinoMIDlet.clearGame();
		}
	}

	/**
	 * Wipes the saved game. dirty false makes the next initPlayers treat the game as new, every
	 * seat toggle is cleared, records 1 to 9 are removed and the store is saved.
	 */
	private static void clearSavedGame() {
		SettingsStore.dirty = false;
		int counter = 0;
		while (counter < 5) {
			SettingsStore.toggles[counter] = false;
			++counter;
		}
		SettingsStore.remove((short) 1);
		SettingsStore.remove((short) 2);
		SettingsStore.remove((short) 3);
		SettingsStore.remove((short) 4);
		SettingsStore.remove((short) 5);
		SettingsStore.remove((short) 6);
		SettingsStore.remove((short) 7);
		SettingsStore.remove((short) 8);
		SettingsStore.remove((short) 9);
		SettingsStore.save();
	}
}
