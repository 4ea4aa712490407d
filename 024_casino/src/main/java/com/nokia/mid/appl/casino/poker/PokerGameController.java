/*
 * Runs a five-seat poker table as a static state machine that is driven one frame at a time.
 * updateFrame dispatches on state, and the hand moves from INTRO (seats walk in and queued
 * messages are shown) to GAME_START (new PokerGame and starting seat) to GAME_ROUND (table
 * drawing, turn handling and the human's action menu) to GAME_END (paying and cycling the
 * winners). handleKey changes the same static fields from the input side, so menu selection,
 * timers and state are shared by both paths. The constructor must run first: it seats the human at
 * seat 0, fills seats 1 to 4 and enters INTRO. Each seat's decision is a power-of-two value kept
 * in Player2.handRank.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.common.CardGraphics;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.Labels;
import com.nokia.mid.appl.casino.common.Seat;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drives the poker table: game states, player turns, the action menu and key input.
 */
public class PokerGameController {

public static boolean debugEnabled = false;
public static boolean refreshNeeded = false;
/**
 * handleKey's face-picking branch runs only while state holds this value.
 */
private static final short FACE_SELECT = 0;
public static final short INTRO = 1;
public static final short GAME_START = 3;
public static final short GAME_ROUND = 4;
public static final short GAME_END = 6;
public static final short QUIT = 8;
/**
 * Starts at -1, which matches no branch in updateFrame or handleKey until the constructor calls
 * changeState(INTRO).
 */
static short state = -1;
public static int menuSelection = 0;
public static int roundNumber;
/**
 * Queue of messages that showPlayerIntros shows one by one; handleKey adds an elimination message
 * for each opponent dropped at the end of a hand.
 */
private static Vector endMessages;
/**
 * Winners whose hands GAME_END keeps cycling through once all best hands have been paid.
 */
private static Vector winners;
public static Player2[] players;
/**
 * Horizontal pixel offset of the message text, recomputed by scrollMessage whenever the message
 * string changes.
 */
public static int scrollOffset = -100;
static PokerCanvas canvas;

public static int hudTop = 0;
public static int hudLeft = 0;
public static int centerX = 0;
public static int CARD_WIDTH = 25;
public static int CARD_SPACING = 3;
public static int CARD_HEIGHT = 25;

private static final int PAUSE_FRAMES = 12;
public static boolean inputEnabled = false;
public static PokerGame game;
public static int startPlayer, currentPlayer; //start is who starts the hand, current is who is playing now
public static boolean inRound = false;
public static boolean showBanner = false;
public static String message = null;
private static String lastMessage = null;
/**
 * handleKey sets this to 1 on any key during a round, and updateFrame resets it to 30 for each new
 * player.
 */
static int decisionTimer = 30; //frames before advancing to the next player
static int raiseLimit = 2;
/**
 * Calls that scrollMessage still waits before it reports the message as done; setTextDelay sets
 * it.
 */
private static int textTicks = 0;
public static int animStep = 0;
public static int actionCount = 0;
public static short stakeLevel = 0;
/**
 * Action buttons built by createMenu for the human; each item's bet holds the decision value it
 * stands for.
 */
private static Seat[] menuItems;
private static boolean menuActive = false;
/**
 * Frames collectBet waits after crediting a winner before it reports that winner done.
 */
private static short waitTicks = 0;
/**
 * Makes GAME_START create the PokerGame and pick the next starting seat only once per hand;
 * handleKey clears it in GAME_END.
 */
private static boolean gameStarted = false;

/**
 * Resets every shared static, because these fields outlive a single game. players[0] must be
 * assigned before initPlayers and changeState(INTRO), since both read the seat array.
 */
public PokerGameController(PokerCanvas canvas, Player2 player, int stake) {
	super();
	stakeLevel = 0;
	inRound = true;
	showBanner = false;
	Seat.hasTarget = false;
	gameStarted = false;
	Player2.defaultBank = 110;
	Player2.defaultFaceId = 35;
	endMessages = new Vector();
	winners = new Vector();
	roundNumber = 1;
	menuActive = false;
	actionCount = 0;
	message = null;
	startPlayer = -1;
	PokerGameController.canvas = canvas;
	players = new Player2[5];
	for (int i = 0; i < 5; i++) {
		players[i] = null;
	}
	players[0] = player;

	players[0].homeX = 35;
	players[0].homeY = 110;

	Seat.defaultX = 52;
	Seat.defaultY = 132;

	int offX = -CardGraphics.getImageWidth(29);
	Player2.initPlayers();

	players[0].targetX = 50;
	players[0].targetY = GameUtil.screenHeight;

	hudTop = 50;
	hudLeft = GameUtil.screenHeight - CardGraphics.getImageHeight(5);
	centerX = CardGraphics.getImageWidth(5) / 2;

	// The human's face id comes from stored setting 254 and the bank from setting 253.
	players[0].faceId = (short) SettingsStore.getSetting((short) 254);
	// Records the face as an offset from 7, the lowest id that nextCardIndex and prevCardIndex
	// cycle through.
	int i = (players[0].faceId - 7);
	Player2.players.addElement("" + i);

	players[0].bank = SettingsStore.getSetting((short) 253);
	players[0].bet = players[0].bank; //this is the initial buyin bet
	// Runs after stakeLevel has been reset to 0, so opponents get their banks from prizeTiers[0].
	initPlayers();
	game.pot = 0;
	changeState(INTRO);
}

/**
 * Does the entry work for INTRO, GAME_END and QUIT before it stores the new state; any other
 * target state is only stored.
 */
public static void changeState(short toState) {
	if (debugEnabled) {
		System.out.println("GMMETHOD: changeState NEW STATE: " + toState);
	}
	if (toState == INTRO) {
		// Restarts the intro walk at seat 0 and gives the first message PAUSE_FRAMES of display
		// time.
		introIndex = 0;
		showBanner = true;
		setTextDelay(PAUSE_FRAMES);
		int stake = stakeLevel + 1;
		for (int i = 0; i < 5; i++) {
			if (players[i] != null) {
				players[i].posX = 0;
				players[i].posY = 0;
			}
		}
	} else if (toState == GAME_END) {
		// Each best hand gets pot divided by the number of best hands, using integer division. For
		// example, a pot of 101 split three ways gives each winner 33 and drops the remainder; the
		// pot is then zeroed.
		game.newTurn();
		winners.removeAllElements();
		//split the pot between the best hands
		if (game.bestHands.size() > 1) {
			game.cycleCount = game.pot / game.bestHands.size();
		} else {
			game.cycleCount = game.pot;
		}
		game.pot = 0;
		//set players to reveal cards
		for (int i = 0; i < 5; i++) {
			if (players[i] != null) {
				game.updateBestHand(i);
				players[i].phase = 1;
			}
		}
		game.newTurn();
	} else if (toState == QUIT) {
		CardGraphics.skipFrame(0);
		PokerCanvas.midlet.endGame();
	}
	state = toState;
}

/**
 * Draws the message strip and returns true once the text delay has run out. A null message draws
 * only the empty panel and returns true at once.
 */
public static boolean scrollMessage(String msg) {
	if (msg == null) {
		CardGraphics.drawImageAt(0, 0, 6, 20);
		return true;
	}
	// A new message restarts the scroll. When Localizer string 165 equals "0031" the text starts
	// off the left edge at -5 pixels per character; otherwise it starts at x 96.
	if (!msg.equals(lastMessage)) {
		lastMessage = msg;
		if (Localizer.getString(165).equals("0031")) {
			scrollOffset = -msg.length() * 5;
		} else {
			scrollOffset = 96;
		}
	}

	//long messages scroll across the panel
	if (msg.length() > 40) {
		if (Localizer.getString(165).equals("0031")) {
			scrollOffset += 8;
		} else {
			scrollOffset -= 8;
		}
		if (Localizer.getString(165).equals("0031")) {
			if (scrollOffset >= 96) {
				scrollOffset = -msg.length() * 5;
			}
		} else if (scrollOffset <= -(msg.length() * 5)) {
			scrollOffset = 96;
		}
	} else {
		scrollOffset = 0;
	}

	CardGraphics.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	CardGraphics.graphics.setColor(255, 255, 255);
	CardGraphics.drawImageAt(0, 0, 6, 20);
	CardGraphics.graphics.drawString(msg, 3 + scrollOffset, 4, Graphics.TOP | Graphics.LEFT);
	// The counter is compared before it is decremented, so after setTextDelay(12) the method
	// returns false 12 times and true on the 13th call.
	if (textTicks-- <= 0) {
		textTicks = 0;
		return true;
	}
	return false;
}

public static void setTextDelay(int ticks) {
	textTicks = ticks;
}

/**
 * Steps to the next seat, wrapping from 4 to 0, and recurses past empty seats. Seats flagged won
 * are marked finished and skipped. For example, from seat 4 with seat 0 occupied it returns 0.
 * game.checkCycle sees every occupied seat it lands on.
 */
public static int nextPlayer(int playerID) {
	if (debugEnabled) {
		System.out.println("GMETHOD: nextPlayer CALLING ID: " + playerID);
	}
	playerID++;
	if (playerID >= 5) {
		playerID = 0;
	}
	if (players[playerID] == null) {
		return nextPlayer(playerID);
	}
	game.checkCycle(playerID);
	if (players[playerID].won) {
		playerTurnComplete(playerID);
		return nextPlayer(playerID);
	}
	return playerID;
}

/**
 * Draws the background, the pot box and opponent seats 1 to 4, with overlays for empty, won and
 * busted seats, but skips all of this in GAME_END. The return value is scrollMessage's, so callers
 * use it as the signal that the current message is finished.
 */
public static boolean renderTable() {
	CardGraphics.drawBackground();

	if (state != GAME_END) {
		int x = 0;
		int y = 27;
		CardGraphics.drawImageAt(x, y, 28, 0);
		CardGraphics.drawNumber("" + game.pot, x + 4, y + 16, true);

		for (int i = 1; i < 5; i++) {
			Player2 p = players[i];
			if (p == null) {
				CardGraphics.graphics.setColor(0, 0, 0);
				CardGraphics.graphics.fillRect(21 + (i * 31), y + 5, 30, 18);
				CardGraphics.graphics.setColor(255, 255, 255);
				CardGraphics.graphics.setFont(GameUtil.smallFont);
				CardGraphics.drawText(Labels.splitText, 24 + (i * 32), y + 7, 0);
			} else {
				// Opponent seat i is drawn at x 20 + 31*i, so seats 1 to 4 sit at 51, 82, 113 and
				// 144.
				CardGraphics.drawRotatedImage(20 + (i * 31), y, p.faceId, p.phase, 0);
				if (p.won) {
					CardGraphics.graphics.setColor(0, 0, 0);
					CardGraphics.graphics.fillRect(21 + (i * 31), y + 5, 30, 18);
					CardGraphics.graphics.setColor(255, 255, 255);
					CardGraphics.graphics.setFont(GameUtil.smallFont);
					CardGraphics.drawText(Labels.drawText, 24 + (i * 31), y + 7, 0);
				} else if (p.busted) {
					CardGraphics.graphics.setColor(80, 80, 80);
					CardGraphics.graphics.fillRect(21 + (i * 32), y + 5, 21, 18);
					CardGraphics.graphics.setColor(255, 255, 255);
					CardGraphics.graphics.setFont(GameUtil.smallFont);
					CardGraphics.drawText(Labels.pushText, 24 + (i * 32), y + 7, 0);
				}
			}
		}

		// The human's panel appears only after seat 0 has reached its target position.
		if (players[0].atTarget()) {
			renderHumanPanel();
		}
	}
	CardGraphics.resetClip();

	return scrollMessage(message);
}

/**
 * Draws the human's hand, then the panel 60 pixels above the bottom with the face and bank.
 */
private static void renderHumanPanel() {
	HandRenderer.drawPlayer(players[0]);
	int left = 0;
	int top = GameUtil.screenHeight - 60;
	CardGraphics.drawImageAt(left, top, 37, 0);
	CardGraphics.drawRotatedImage(left + 6, top + 21, players[0].faceId, players[0].phase, 0);
	CardGraphics.drawNumber("" + players[0].bank, left + 5, top + 4, true);
}

/**
 * Applies the decision stored in handRank. It is called every frame while the turn animates, but
 * runs only while revealed is false, and playerTurnComplete sets revealed at the end. Seat 0 gets
 * the message form without a name.
 */
private static void processDecision(int playerID) {
	Player2 player = players[playerID];
	boolean handPeople = playerID == 0; //the human player sits at seat 0
	if (!player.revealed) {
		// Value 8192 raises by betsTier2 when the player has already matched currentBet, and
		// otherwise collects the bet. Because handRank stays 8192, none of the later branches
		// match it.
		if (player.handRank == 8192) {
			if (player.bank <= GameUtil.betsTier2[stakeLevel]) {
				player.handRank = 128;
				//run again as all-in
				processDecision(playerID);
				return;
			} else if (game.currentBet == players[playerID].pot) {
				game.raise(playerID, GameUtil.betsTier2[stakeLevel]);
			} else {
				game.collectBet(playerID);
			}
			if (handPeople) {
				message = Localizer.getString(144, new String[]{"" + player.rounds});
			} else {
				message = Localizer.getString(95, new String[]{player.name, "" + player.rounds});
			}
			SoundPlayer.playSound(1);
		}
		// Value 16384 deals cards and re-evaluates the hand. The count returned picks the message:
		// zero or less uses its own message, 1 uses Labels.surrenderText and more uses
		// Labels.standText.
		if (player.handRank == 16384) {
			int rawAmount = player.dealCards();
			player = PokerGame.evaluateHand(playerID);
			if (rawAmount <= 0) {
				if (handPeople) {
					message = Localizer.getString(157);
				} else {
					message = Localizer.getString(106, new String[]{player.name});
				}
			} else {
				String selection = Labels.surrenderText;
				if (rawAmount > 1) {
					selection = Labels.standText;
				}
				if (handPeople) {
					message = Localizer.getString(151, new String[]{"" + rawAmount, selection});
				} else {
					message = Localizer.getString(101, new String[]{player.name, "" + rawAmount, selection});
				}
			}
			SoundPlayer.playSound(1);
		} else if (player.handRank == 1) {
			game.collectBet(playerID);
			if (player.rounds != 0) {
				if (game.round == 0) {
					if (handPeople) {
						message = Localizer.getString(145, new String[]{"" + player.rounds});
					} else {
						message = Localizer.getString(96, new String[]{player.name, "" + player.rounds});
					}
				} else {
					if (handPeople) {
						message = Localizer.getString(148);
					} else {
						message = Localizer.getString(98, new String[]{player.name});
					}
				}
				SoundPlayer.playSound(1);
			} else {
				player.handRank = 2;
			}
		}
		if (player.handRank == 2) {
			if (handPeople) {
				message = Localizer.getString(150);
			} else {
				message = Localizer.getString(100, new String[]{player.name});
			}
			SoundPlayer.playSound(3);
		} else if (player.handRank == 4) {
			if (handPeople) {
				message = Localizer.getString(152);
			} else {
				message = Localizer.getString(102, new String[]{player.name});
			}
			SoundPlayer.playSound(3);
		} else if (player.handRank == 512) {
			System.out.println("PLAYER.DECISION == MAXPOT");
			int second = game.secondRichestId();
			if ((second == -1)) {
				second = playerID;
			}
			System.out.println("SECOND RICHEST: " + second);
			System.out.println("SECOND RICHEST BANK: " + players[second].bank);
			game.allIn(playerID, players[second].bank);
			if (handPeople) {
				message = Localizer.getString(153);
			} else {
				message = Localizer.getString(103, new String[]{player.name});
			}
			SoundPlayer.playSound(0);
		} else if (player.handRank == 128) {
			System.out.println("PLAYER: " + playerID + " IS ALLIN");
			game.allIn(playerID, player.bank);
			if (handPeople) {
				message = Localizer.getString(153);
			} else {
				message = Localizer.getString(103, new String[]{player.name});
			}
			SoundPlayer.playSound(0);
		} else if (player.handRank == 8) {
			game.raise(playerID, PokerGame.bigBlind);
			// A difference of zero between rounds and bigBlind picks the first message form; any
			// other difference picks the second.
			int raise = player.rounds - PokerGame.bigBlind;
			if (handPeople) {
				if (raise == 0) {
					message = Localizer.getString(145, new String[]{"" + PokerGame.bigBlind});
				} else {
					message = Localizer.getString(149, new String[]{"" + PokerGame.bigBlind});
				}
			} else {
				if (raise == 0) {
					message = Localizer.getString(96, new String[]{player.name, "" + PokerGame.bigBlind});
				} else {
					message = Localizer.getString(99, new String[]{player.name, "" + PokerGame.bigBlind});
				}
			}
			SoundPlayer.playSound(4);
		} else if (player.handRank == 16) {
			System.out.println("PLAYER.DECITION == GAME.DISPLAY");
			if (handPeople) {
				message = Localizer.getString(154, new String[]{Labels.cardNames[player.wins]});
			} else {
				message = Localizer.getString(104, new String[]{player.name, Labels.cardNames[player.wins]});
			}
			SoundPlayer.playSound(3);
			actionCount++;
		}
		playerTurnComplete(playerID);
	}
}

/**
 * On the first call of a turn (Seat.hasTarget false) it sizes the menu by counting the set bits of
 * getRoundOptions(0), then adds items in a fixed bit order. For example, options 13 (bits 1, 4 and
 * 8) give three items in the order 1, 8, 4. A counted bit that adds no item, such as 0x1000 or
 * 0x80 for a busted player, leaves a null slot at the end, and updateMenu steps over it.
 */
private static void createMenu() {
	int numOfMenuItem = 0;
	if (!Seat.hasTarget) {
		int opts = game.getRoundOptions(0);
		System.out.println("OPTIONS: " + opts);
		//one menu item per option bit
		int bit = 0x0001;
		while (bit <= opts) {
			if ((bit & opts) == bit) {
				numOfMenuItem++;
			}
			bit = bit << 1;
		}
		menuItems = new Seat[numOfMenuItem];
		Seat.targetCount = menuItems.length;
		int inx = 0;

		// The amount the human must add to match the current bet. The bit 8 item shows this amount
		// plus bigBlind and switches its text to buyInText when nothing is owed.
		int call = game.currentBet - players[0].pot;
		if ((opts & 0x4000) == 16384) {
			System.out.println("LOAD MENU DRAW");
			String text = Labels.insureText;
			menuItems[inx] = new Seat((short) inx, text);
			menuItems[inx++].bet = 16384;
		}
		if ((opts & 0x2000) == 8192) {
			System.out.println("LOAD MENU DRAW 3");
			String text = Labels.doubleText;
			menuItems[inx] = new Seat((short) inx, text);
			menuItems[inx++].bet = 8192;
		}
		if ((opts & 2) == 2) {
			System.out.println("LOAD MENU DRAW 4");
			String text = Labels.winText;
			menuItems[inx] = new Seat((short) inx, text);
			menuItems[inx++].bet = 2;
		}
		if ((opts & 1) == 1) {
			System.out.println("LOAD MENU DRAW 2");
			String text = Labels.tableText;
			if (game.round == 0) {
				text = Labels.buyInText;
			}
			menuItems[inx] = new Seat((short) inx, text, call);
			menuItems[inx++].bet = 1;
		}
		if ((opts & 0x1000) == 4096) {
			System.out.println("LOAD MENU DRAW 5");
		}
		if ((opts & 8) == 8) {
			System.out.println("LOAD MENU DRAW 6");
			String text = Labels.loseText;
			if (call == 0) {
				text = Labels.buyInText;
			}
			menuItems[inx] = new Seat((short) inx, text, call + PokerGame.bigBlind);
			menuItems[inx++].bet = 8;
		}
		if ((opts & 0x80) == 128 && !players[0].busted) {
			System.out.println("LOAD MENU DRAW 1");
			menuItems[inx] = new Seat((short) inx, Labels.pushText);
			menuItems[inx++].bet = 128;
		}
		if ((opts & 0x200) == 512) {
			System.out.println("LOAD MENU DRAW 8");
			String text = Labels.blackjackText;
			menuItems[inx] = new Seat((short) inx, text);
			menuItems[inx++].bet = 512;
		}
		if ((opts & 4) == 4) {
			System.out.println("LOAD MENU DRAW 7");
			String text = Labels.drawText;
			menuItems[inx] = new Seat((short) inx, text);
			menuItems[inx++].bet = 4;
		}
		Seat.hasTarget = true;
	} else if (Seat.targetIndex >= 0 && menuItems[Seat.targetIndex].bet == 16384 && !Seat.initialized) {
		System.out.println("LOAD MENU DRAW 9");
		players[0].setMode(1);
		int inx = 1;
		menuItems = new Seat[inx];
		Seat.targetCount = menuItems.length;
		for (int i = 0; i < inx; i++) {
			menuItems[i] = new Seat((short) 8, Labels.hitText);
			menuItems[i].bet = 16384;
		}
		Seat.targetIndex = -1;
		Seat.initialized = true;
	}
}

/**
 * Returns true when no menu is needed: in round 0 when the human starts and the cycle is not
 * complete, when the current seat's handRank is not 256 and no menu is open, or from round 4 on.
 * Otherwise it builds the menu, animates it and returns true only once a choice has been applied.
 */
public static boolean updateMenu() {
	if (debugEnabled) {
		System.out.println("GMMETHOD: renderUI");
	}
	if ((game.round == 0 && startPlayer == 0 && !game.cycleComplete) || ((players[currentPlayer].handRank != 256 && !menuActive) || game.round >= 4)) {
		return true;
	}
	menuActive = true;
	createMenu();
	boolean close = false;
	if (players[0].moveTowardTarget(2)) {
		int done = 0;
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] != null) {
				if (Seat.targetIndex < 0) {
					// Before a choice, item i slides to defaultY + 23 + 22*i. With defaultY 132
					// that puts item 0 at 155 and item 1 at 177.
					menuItems[i].moveTowards(Seat.defaultX, Seat.defaultY + ((i + 1) * 23) - i);
					menuItems[i].draw();
				} else {
					// After a choice every item slides back to the default point. Null slots count
					// as arrived so that the count can reach the array length.
					if (!menuItems[i].moveTowards(Seat.defaultX, Seat.defaultY)) {
						menuItems[i].draw();
					} else {
						done++;
					}
				}
			} else if (Seat.targetIndex >= 0) {
				done++;
			}
		}
		//all items reached the selection point
		if (done == menuItems.length) {
			// The chosen item's decision value becomes the seat's handRank, which processDecision
			// then applies.
			players[currentPlayer].handRank = menuItems[Seat.targetIndex].bet;
			menuActive = false;
			message = null;
			players[currentPlayer].finishTurn();
			Seat.resetSelection();
			close = true;
		}
	}
	return close;
}

/**
 * Setting revealed stops processDecision from running again this turn. The turn ends for the table
 * when the starting seat finishes after the cycle is complete.
 */
public static void playerTurnComplete(int playerID) {
	if (debugEnabled) {
		System.out.println("GMMETHOD: playerTurnComplete PLAYERID: " + playerID);
	}
	players[playerID].revealed = true;
	if (playerID == startPlayer && game.cycleComplete) {
		game.turnDone = true;
	}
}

/**
 * Returns true when the current seat's turn is over. Seats flagged won end at once, and busted
 * seats also end at once except in round 2 and from round 4 on.
 */
public static boolean handlePlayerTurn() {
	if (debugEnabled) {
		System.out.println("GMMETHOD: renderPlayerDecition");
	}
	Player2 player = players[currentPlayer];
	if (player.won || (player.busted && (game.round < 4 && game.round != 2))) {
		if (currentPlayer == 0 && player.won) {
			System.out.println("YOU JUST FOLDED!");
		}
		playerTurnComplete(currentPlayer);
		return true;
	}
	if (player.moveTowardTarget(2) && updateMenu()) {
		processDecision(currentPlayer);
		// advanceMove counts down decisionTimer frames, so a key press, which sets the timer to 1,
		// shortens the pause after a decision.
		if (player.advanceMove(decisionTimer)) {
			message = null;
			player.finishTurn();
			return true;
		}
	}
	HandRenderer.drawPlayer(player);
	return false;
}

/**
 * Does one intro step per call. Occupied seats walk in one at a time in seat order; after that,
 * queued messages are shown one per call with a 20-tick delay, and then the queue is cleared and
 * the state moves to GAME_START.
 */
public static void showPlayerIntros() {
	CardGraphics.graphics.setColor(255, 255, 255);
	if (introIndex < 5) {
		if (players[introIndex] != null) {
			if (endMessages.contains(players[introIndex].name)) {
				message = Labels.rulesText;
			} else {
				message = null;
			}
			HandRenderer.drawPlayer(players[introIndex]);
			if (players[introIndex].moveTowardTarget(1)) {
				if (players[introIndex].advanceMove(0)) {
					players[introIndex].finishTurn();
					introIndex++;
				}
			}
		} else {
			introIndex++;
		}
	} else if (endMessages.size() > 0) {
		setTextDelay(20);
		message = (String) endMessages.elementAt(0);
		endMessages.removeElementAt(0);
	} else {
		endMessages = new Vector();
		introIndex = 0;
		changeState(GAME_START);
	}
}

/**
 * Sends the game back to INTRO whenever messages are waiting, so they are shown before play
 * continues.
 */
public static boolean hasPendingMessages() {
	if (endMessages.size() > 0) {
		changeState(INTRO);
		return true;
	}
	return false;
}

/**
 * Enters GAME_END, which computes cycleCount first, then folds each opponent still in with a
 * one-in-three chance (nextInt(3) == 1). Seat 4 is never folded here when no earlier opponent
 * stayed in.
 */
public static void foldRandomPlayers() {
	changeState(GAME_END);
	boolean allPlayersFolded = true;
	for (int i = 1; i < 5; i++) {
		System.out.println("PLAYER: " + i);
		if (players[i] != null && !players[i].won) {
			System.out.println("IN FIRST LOOP");
			if (i == 4 && allPlayersFolded) {
				System.out.println("WINNER IS LAST PLAYER");
			} else if (new Random().nextInt(3) == 1) {
				System.out.println("PLAYER FOLDED: " + i);
				players[i].won = true;
			} else {
				System.out.println("ALLPLAYERSFOLDED = FALSE");
				allPlayersFolded = false;
			}
		}
	}
	//remaining players pay into the win pot
	for (int i = 1; i < 5; i++) {
		if (players[i] != null && !players[i].won) {
			System.out.println("IN SECOND LOOP IF");
			System.out.println("PLAYER: " + i);
			if (players[i].bank < GameUtil.betsTier4[stakeLevel]) {
				game.cycleCount += players[i].bank;
				players[i].bank = 0;
			} else {
				System.out.println("BEFORE GAME.WINPOT: " + game.cycleCount);
				System.out.println("BF PLAYER ID BANK: " + i + " " + players[i].bank);
				game.cycleCount += GameUtil.betsTier4[stakeLevel];
				players[i].bank -= GameUtil.betsTier4[stakeLevel];
				System.out.println("AFTER GAME.WINPOT: " + game.cycleCount);
				System.out.println("AF PLAYER ID BANK: " + i + " " + players[i].bank);
			}
		}
	}
}

/**
 * Next seat for showPlayerIntros to bring in; changeState(INTRO) resets it to 0.
 */
private static int introIndex = 0;

public static void updateFrame() {
	// Intros advance only on frames where the current message has finished.
	if (state == INTRO) {
		renderTable();
		if (scrollMessage(message)) {
			showPlayerIntros();
		}
	} else if (state == GAME_START) {
		// On the first GAME_START of a hand, startPlayer moves on from the previous hand's
		// starter; from the initial -1 it lands on seat 0. Every path then goes straight to
		// GAME_ROUND.
		if (!gameStarted) {
			System.out.println("new state GAME_START");
			game = new PokerGame();
			startPlayer = nextPlayer(startPlayer);
			message = Labels.scoreLabel + players[startPlayer].name;
			currentPlayer = startPlayer;
			players[startPlayer].dealt = true;
			gameStarted = true;
		} else {
			message = Labels.scoreLabel + players[startPlayer].name;
		}
		actionCount = 0;
		changeState(GAME_ROUND);
	} else if (state == GAME_ROUND) {
		if (debugEnabled) {
			System.out.println("GMMETHOD: updateAndPaint");
		}
		if (hasPendingMessages()) {
			return;
		}
		boolean stateTransitional = false;
		// The turn logic runs only after the message has finished. endRound is checked before the
		// turn is handled, so a finished round goes to GAME_END instead of to another player.
		if (renderTable()) {
			stateTransitional = game.endRound();
			if (handlePlayerTurn()) {
				if (debugEnabled) {
					System.out.println("GMMETHOD: INSIDE IF(RENDERPLAYER)");
				}
				if (stateTransitional) {
					changeState(GAME_END);
				} else {
					// The next seat starts fresh: revealed cleared, cycle and round checked, its
					// decision fetched into handRank and the decision pause reset to 30 frames.
					currentPlayer = nextPlayer(currentPlayer);
					players[currentPlayer].revealed = false;
					game.checkCycle(currentPlayer);
					game.checkRound(currentPlayer);
					int action = game.getDecision(currentPlayer);
					players[currentPlayer].handRank = action;
					decisionTimer = 30;
				}
			}
		}
		// While the human is flagged won, string 116 is drawn at the bottom left, clipped to the
		// width of that text.
		if (players[0].won) {
			CardGraphics.graphics.setColor(255, 255, 255);
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			CardGraphics.graphics.setFont(f);
			CardGraphics.graphics.setClip(7, canvas.getHeight() - 19, f.stringWidth(Localizer.getString(116)), f.getHeight());
			CardGraphics.drawText(Localizer.getString(116), 7, canvas.getHeight() - 19, 0);
		}
	} else if (state == GAME_END) {
		renderTable();
		// Best hands are paid one at a time, each receiving cycleCount through collectBet. When a
		// payment finishes, the next hand's revealed flag and the message are cleared for its own
		// animation.
		if (game.bestHands.size() > 0) {
			Player2 p = (Player2) game.bestHands.elementAt(0);
			if (!winners.contains(p)) {
				winners.addElement(p);
			}
			if (collectBet(p, game.cycleCount)) {
				game.bestHands.removeElementAt(0);
				setTextDelay(10);
				if (game.bestHands.size() > 0) {
					Player2 player2 = (Player2) game.bestHands.elementAt(0);
					player2.revealed = false;
					message = null;
				}
			}
		} else {
			//cycle through the winners' hands
			Player2 p = (Player2) winners.elementAt(0);
			if (p.moveTowardTarget(2000)) {
				if (winners.size() > 1) {
					if (p.advanceMove(0x32)) {
						p.finishTurn();
						winners.removeElementAt(0);
						winners.addElement(p);
					}
				}
			}
			HandRenderer.drawPlayer(p);
			// Localizer string 143 is the name that marks the human player, both here and in
			// collectBet.
			if (p.name.equals(Localizer.getString(143))) {
				message = Localizer.getString(159, new String[]{Labels.cardNames[p.wins]});
			} else {
				message = Localizer.getString(125, new String[]{p.name, Labels.cardNames[p.wins]});
			}
			CardGraphics.resetClip();
			CardGraphics.graphics.setFont(GameUtil.boldFont);
			CardGraphics.drawText(Labels.hintText, 5, GameUtil.screenHeight - 16, 0);
		}
	} else if (state == QUIT) {
		resetSavedGame();
		CardGraphics.drawBackground();
		inRound = false;
		showBanner = false;
		// The QUIT screen shows statusText only at stake level 4 with money left; otherwise it
		// shows errorText.
		if (stakeLevel == 4 && players[0].bank > 0) {
			message = Labels.statusText;
		} else {
			message = Labels.errorText;
		}
		CardGraphics.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		CardGraphics.drawImageAt(GameUtil.centerX, 30, 1, 17);
		scrollMessage(message);
	}
}

/**
 * Pays bet into the player's bank once the player reaches its target, then waits 8 more calls
 * before it returns true. The human and opponents get different sounds and messages.
 */
public static boolean collectBet(Player2 player, int bet) {
	boolean isHuman = player.name.equals(Localizer.getString(143));
	boolean inc = false;
	if (player.moveTowardTarget(2)) {
		if (!player.ready) {
			if (isHuman) {
				SoundPlayer.playSound(2);
			} else {
				SoundPlayer.playSound(0);
			}
			// The ready flag makes the credit happen once, even though this is called every frame.
			player.bank += bet;
			player.ready = true;
			player.revealed = true;
			waitTicks = 8;
		} else {
			waitTicks--;
			if (waitTicks <= 0) {
				inc = true;
			}
		}
	}
	HandRenderer.drawPlayer(player);
	if (isHuman) {
		message = Localizer.getString(159, new String[]{Labels.cardNames[player.wins]});
	} else {
		message = Localizer.getString(125, new String[]{player.name, Labels.cardNames[player.wins]});
	}
	if (inc) {
		waitTicks = 8;
		return true;
	}
	return false;
}

/**
 * Fills empty seats 1 to 4. A saved game refills only the seats flagged in
 * SettingsStore.settingFlags; a new game tries every empty seat. A seat stays empty when
 * pickPlayer returns false.
 */
public static void initPlayers() {
	int offX = -CardGraphics.getImageWidth(29);
	for (int i = 1; i < 5; i++) {
		if (players[i] == null) {
			System.out.println("INITPLAYER: " + i);
			System.out.println("RECORD.SAVEDGAME: " + SettingsStore.initialized);
			if (SettingsStore.initialized) {
				boolean plrsSaved = SettingsStore.settingFlags[i];
				if (plrsSaved) {
					players[i] = new Player2();
					System.out.println("PLAYER IS SAVED: " + players[i].canMove);
					// Seats 1 and 2 start left of the screen, at minus the width of image 29, and
					// seats 3 and 4 start at the right edge. Seats 1 and 4 use y defaultBank and
					// seats 2 and 3 use y 0.
					int defX = offX;
					short defY = Player2.defaultBank;
					if (i == 2) {
						defY = 0;
					} else if (i == 3) {
						defX = GameUtil.screenWidth;
						defY = 0;
					} else if (i == 4) {
						defX = GameUtil.screenWidth;
					}
					if (!players[i].pickPlayer(defX, defY)) {
						players[i] = null;
					} else {
						players[i].posX = 0;
						players[i].posY = 0;
						// The opponent's bank comes from prizeTiers at the current stake level,
						// and bet mirrors it.
						players[i].bank = GameUtil.prizeTiers[stakeLevel];
						players[i].bet = players[i].bank;
					}
				}
			} else {
				System.out.println("THIS SHOULD PRINT OUT IF A NEW GAME");
				players[i] = new Player2();
				int defX = offX;
				short defY = Player2.defaultBank;
				if (i == 2) {
					defY = 0;
				} else if (i == 3) {
					defX = GameUtil.screenWidth;
					defY = 0;
				} else if (i == 4) {
					defX = GameUtil.screenWidth;
				}
				if (!players[i].pickPlayer(defX, defY)) {
					players[i] = null;
				} else {
					players[i].posX = 0;
					players[i].posY = 0;
					players[i].bank = GameUtil.prizeTiers[stakeLevel];
					players[i].bet = players[i].bank;
				}
			}
		}
	}
}

/**
 * Face ids cycle through 7 to 26, so 26 wraps to 7 going forward and 7 wraps to 26 going back.
 */
protected static short nextCardIndex(short index) {
	index++;
	if (index > 26) {
		index = 7;
	}
	return index;
}

protected static short prevCardIndex(short index) {
	index--;
	if (index < 7) {
		index = 26;
	}
	return index;
}

protected static void handleKey(int keyCode) {
	//(-1)-up (-2)-down (-3)-left (-4)-right (-5)-fire (-6)-left-soft-button (-7)-right-soft-button
	if (keyCode == FullCanvas.KEY_SOFTKEY2) {
		System.out.println("MY BANK: " + players[0].bank);
		System.out.println("GAME STATE: " + state);
		int numOfPlrOut = 0;
		for (int i = 0; i < 5; i++) {
			if (players[i] == null || players[i].bank <= 0) {
				numOfPlrOut++;
			}
		}
		if (state != QUIT) {
			System.out.println("NUM OF PLAYERS OUT: " + numOfPlrOut);
			if (state == GAME_END && numOfPlrOut < 4) {
				PokerCanvas.midlet.continueGame();
			} else if (state == GAME_END && numOfPlrOut >= 4) {
				System.out.println("BLAH");
				return;
			} else {
				PokerCanvas.midlet.continueGame();
			}
		} else {
			if (players[0].bank != 0) {
				SettingsStore.saveSetting((short) 253, players[0].bank);
			}
			PokerCanvas.midlet.endGame();
		}
		return;
	}

	// Left and right cycle the human's face. Soft key 1 confirms it, records the offset face and
	// fills the other seats.
	if (state == FACE_SELECT) {
		if (keyCode == -3) {
			SoundPlayer.playSound(3);
			players[0].faceId = prevCardIndex(players[0].faceId);
		} else if (keyCode == -4) {
			SoundPlayer.playSound(1);
			players[0].faceId = nextCardIndex(players[0].faceId);
		} else if (keyCode == FullCanvas.KEY_SOFTKEY1) {
			changeState(INTRO);
			int i = (players[0].faceId - 7);
			Player2.players.addElement("" + i);
			initPlayers();
			SoundPlayer.playSound(0);
		}
	} else if (state == GAME_ROUND) {
		if (menuActive) {
			// Before any choice is made, keys 1 to 5 pick items directly, and up and down move the
			// highlight through 1 to the menu length, wrapping at both ends.
			if (Seat.targetIndex < 0 && !Seat.initialized) {
				//keys 1 to 5 pick the matching menu item
				if (keyCode == 0x31) {
					Seat.selectTarget(1);
				} else if (keyCode == 0x32) {
					Seat.selectTarget(2);
				} else if (keyCode == 0x33) {
					Seat.selectTarget(3);
				} else if (keyCode == 0x34) {
					Seat.selectTarget(4);
				} else if (keyCode == 0x35) {
					Seat.selectTarget(5);
				} else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
					if (Seat.getSelectedNumber() >= menuItems.length) {
						Seat.setSelectedNumber(1);
					} else {
						Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
					}
				} else if (keyCode == FullCanvas.KEY_UP_ARROW) {
					if (Seat.getSelectedNumber() <= 1) {
						Seat.setSelectedNumber(menuItems.length);
					} else {
						Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
					}
				} else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
					Seat.selectTarget(Seat.getSelectedNumber());
					Seat.setSelectedNumber(1);
				}
			}
			if (Seat.initialized) {
				//keys 1 to 5 toggle holding a card
				if (keyCode == 0x31) {
					players[0].toggleHold(0);
				} else if (keyCode == 0x32) {
					players[0].toggleHold(1);
				} else if (keyCode == 0x33) {
					players[0].toggleHold(2);
				} else if (keyCode == 0x34) {
					players[0].toggleHold(3);
				} else if (keyCode == 0x35) {
					players[0].toggleHold(4);
				} else if (keyCode == 0x39) {
					Seat.selectTarget(1);
				} else if (keyCode == FullCanvas.KEY_DOWN_ARROW || keyCode == -4) {
					// In hold mode the highlight runs over cards 1 to 5 plus the button, which is
					// shown as selected number 9 with HandRenderer index 0. Moving down from card
					// 5 reaches the button, and down from the button goes to card 1; up runs the
					// other way.
					if (Seat.getSelectedNumber() == 9) {
						HandRenderer.setSelectedIndex(1);
						Seat.setSelectedNumber(0);
					} else if (HandRenderer.getSelectedIndex() >= 5) {
						HandRenderer.setSelectedIndex(0);
						Seat.setSelectedNumber(9);
					} else {
						HandRenderer.setSelectedIndex(HandRenderer.getSelectedIndex() + 1);
						Seat.setSelectedNumber(0);
					}
				} else if (keyCode == FullCanvas.KEY_UP_ARROW || keyCode == -3) {
					if (Seat.getSelectedNumber() == 9) {
						HandRenderer.setSelectedIndex(5);
						Seat.setSelectedNumber(0);
					} else if (HandRenderer.getSelectedIndex() <= 1) {
						HandRenderer.setSelectedIndex(0);
						Seat.setSelectedNumber(9);
					} else {
						HandRenderer.setSelectedIndex(HandRenderer.getSelectedIndex() - 1);
						Seat.setSelectedNumber(0);
					}
				} else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
					if (Seat.getSelectedNumber() == 9) {
						Seat.selectTarget(1);
						Seat.setSelectedNumber(1);
					} else {
						// HandRenderer's index counts cards from 1, so 1 is subtracted to get
						// toggleHold's 0-based card.
						players[0].toggleHold(HandRenderer.getSelectedIndex() - 1);
					}
				}
			}
		}
		// When the human is flagged won, soft key 1 or 3 settles the hand at once through
		// foldRandomPlayers.
		if (players[0].won && (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY3)) {
			foldRandomPlayers();
		}
		//any key speeds up the current decision
		decisionTimer = 1;
	} else if (state == GAME_END) {
		// Acts only after every best hand has been paid. A seat at or below betsTier3[stakeLevel]
		// is eliminated: the human's elimination quits the game, and an opponent's frees the seat
		// and queues a message.
		if ((keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY3) && (game.bestHands.size() <= 0)) {
			int plrNull = 0;
			for (int i = 0; i < 5; i++) {
				if (players[i] != null) {
					if (players[i].bank <= GameUtil.betsTier3[stakeLevel]) {
						if (i == 0) {
							changeState(QUIT);
							PokerCanvas.midlet.endGame();
						} else {
							endMessages.addElement(Localizer.getString(105, new String[]{players[i].name}));
							players[i] = null;
							plrNull++;
						}
					}
					if (players[i] != null) {
						players[i].finishTurn();
						// Surviving seats are snapped straight to their targets, so the next hand
						// starts without a walk-in.
						players[i].posX = players[i].targetX;
						players[i].posY = players[i].targetY;
					}
				} else {
					plrNull++;
				}
			}
			// With all four opponent seats empty, the human takes the pot, the saved game is
			// cleared and the game ends; otherwise a new hand starts unless the human was
			// eliminated.
			if (plrNull == 4) {
				changeState(QUIT);
				players[0].addToBank(game.pot);
				resetSavedGame();
				PokerCanvas.midlet.endGame();
			}
			if (plrNull < 4 && state != QUIT) {
				changeState(GAME_START);
			}
		}
		// Cleared on every GAME_END key press, so the next GAME_START builds a new PokerGame.
		gameStarted = false;
	}
	// Any path above that left the state as QUIT also clears the saved game and ends the game.
	if (state == QUIT) {
		resetSavedGame();
		PokerCanvas.midlet.endGame();
		return;
	}
}

/**
 * Clears the in-memory save flags, removes settings 1 to 9 and persists the change. Settings 253
 * and 254, the bank and the face, are kept.
 */
public static void resetSavedGame() {
	SettingsStore.initialized = false;
	for (int i = 0; i < 5; i++) {
		SettingsStore.settingFlags[i] = false;
	}
	SettingsStore.removeSetting((short) 1);
	SettingsStore.removeSetting((short) 2);
	SettingsStore.removeSetting((short) 3);
	SettingsStore.removeSetting((short) 4);
	SettingsStore.removeSetting((short) 5);
	SettingsStore.removeSetting((short) 6);
	SettingsStore.removeSetting((short) 7);
	SettingsStore.removeSetting((short) 8);
	SettingsStore.removeSetting((short) 9);
	SettingsStore.save();
}
}
