/*
 * Runs a five-seat poker tournament screen as a state machine held in static fields, so
 * constructing a new instance resets the one shared game. The constructor seats the human at seat
 * 0 with saved avatar and chips, deals up to four bots and enters state 1. A caller then drives
 * update() once per frame and forwards keys to handleKey(). State 1 introduces the seats and
 * drains queued messages, state 3 opens a new BettingRound and picks the opener, state 4 steps
 * turns through advanceTurn() until the round is over, state 6 pays the winners, and state 8 ends
 * the game.
 */
package com.nokia.mid.appl.casino.tournament;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.GameConfig;
import com.nokia.mid.appl.casino.common.MenuItem;
import com.nokia.mid.appl.casino.common.Painter;
import com.nokia.mid.appl.casino.common.SavedData;
import com.nokia.mid.appl.casino.common.SeatView;
import com.nokia.mid.appl.casino.common.SoundManager;
import com.nokia.mid.appl.casino.common.Strings;
import com.nokia.mid.appl.casino.holdem.HoldemPlayer;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TournamentGame {

    /**
     * Current state code, written only through setState(). The values handled are 0, 1, 3, 4, 6
     * and 8.
     */
    static short state = -1;
    /**
     * Kept across hands, so each new hand in state 3 starts from the previous opener and
     * nextActiveSeat() moves the first seat one place on.
     */
    public static int dealerIndex = 0;
    public static int phase;
    private static Vector messageQueue;
    private static Vector pendingPlayers;
    public static HoldemPlayer[] players;
    private static int messageIndex = 0;
    public static int boardX = 0;
    public static int boardY = 0;
    public static int halfWidth = 0;
    public static int rowHeight = 25;
    public static int maxRaises = 3;
    public static int seatSpacing = 25;
    public static boolean roundFinished = false;
    public static SeatView[] seatViews;
    public static BettingRound bettingRound;
    public static int activeSeat;
    public static int currentSeat;
    public static boolean inGame = false;
    public static boolean waiting = false;
    public static boolean started = false;
    public static String statusText = null;
    private static String lastText = null;
    static int actionDelay = 30;
    static int minActions = 2;
    private static int pauseFrames = 0;
    public static int tickCount = 0;
    public static int actionCount = 0;
    public static short levelIndex = 0;
    private static MenuItem[] menuItems;
    private static boolean menuActive = false;
    private static short betCounter = 0;
    static TournamentCanvas owner;
    /**
     * Left edge of the status text. drawStatus() changes it every call while the text is too wide
     * to fit.
     */
    public static int scrollX = -100;

    /**
     * Creates a new instance of TournamentGame
     */
    public TournamentGame(TournamentCanvas gm, HoldemPlayer player1, int level) {
        // Every field is static, so all of them are reset here instead of keeping values from an
        // earlier game.
        inGame = true;
        waiting = false;
        started = false;
        HoldemPlayer.defaultBaseX = 50;
        HoldemPlayer.defaultBaseY = 100;
        messageQueue = new Vector();
        pendingPlayers = new Vector();
        phase = 1;
        menuActive = false;
        actionCount = 0;
        statusText = null;
        activeSeat = -1;
        owner = gm;
        // There are five fixed seats: index 0 is the human and indexes 1 to 4 are bots. A null
        // entry means an empty seat throughout the class.
        players = new HoldemPlayer[5];

        for (int x = 0; x < 5; x++) {
            players[x] = null;
        }

        players[0] = player1;
        players[0].baseX = 50;
        players[0].baseY = 100;
        MenuItem.originX = 95;
        MenuItem.originY = 120;
        int offset = -Painter.imageWidth(29);
        HoldemPlayer.resetAvatars();
        players[0].homeX = 54 + offset;
        players[0].homeY = GameConfig.screenHeight - Painter.imageHeight(29) - 60;
        boardX = 50;
        boardY = GameConfig.screenHeight - Painter.imageHeight(5);
        halfWidth = Painter.imageWidth(5) / 2;

        // restore the saved avatar
        players[0].avatar = (short) SavedData.read((short) 254);
        // Avatars cycle from 7 to 26 (see nextSeat), so this gives 0 to 19. It is stored as a
        // string in HoldemPlayer.usedAvatars before dealSeats() creates the bots.
        int num = players[0].avatar - 7;
        HoldemPlayer.usedAvatars.addElement(num + "");
        dealSeats();

        // restore the saved chips
        players[0].chips = SavedData.read((short) 253);
        // startChips is set to the restored stack so the player starts the table with the saved
        // amount.
        players[0].startChips = players[0].chips;
        BettingRound.pot = 0;
        setState((short) 1);
    }

    /**
     * Returns 0 when seat 0 is empty instead of failing.
     */
    public static int getChips() {
        if (players[0] != null) {
            return players[0].chips;
        }
        return 0;
    }

    /**
     * Runs the entry work for states 1, 6 and 8 before recording the new state. Any other value is
     * stored with no side effects.
     */
    public static void setState(short newState) {

        if (newState == 1) {
            //flush seats
            if (seatViews != null) {
                for (int x = 0; x < seatViews.length; x++) {
                    if (seatViews[x] != null) {
                        seatViews[x].visible = false;
                    }
                }
            }

            messageIndex = 0;
            waiting = true;
            // Holds the banner for 12 drawStatus() calls. In state 1 each frame calls drawStatus()
            // twice, once inside paint() and once in update(), so this lasts about six frames.
            setPauseFrames(12);
            int tournament = levelIndex + 1;
            // levelIndex runs from 0 to 3 during play. The fourth table gets its own banner, and
            // the others show their 1-based number.
            if(tournament == 4){
                statusText = Strings.finalTournament;
            }else{
            statusText = Messages.get(112, new String[]{"" + tournament});
            }
            // reset player positions
            for (int x = 0; x < 5; x++) {
                if (players[x] != null) {
                    players[x].posX = 0;
                    players[x].posY = 0;
                }
            }
        } else if (newState == 6) {
            bettingRound.update();
            pendingPlayers.removeAllElements();
            // For a split, each winner later receives the pot divided by the winner count. For
            // example, a pot of 300 with two winners pays 150 each. The pot is cleared here
            // because collectBet() hands out the share.
            if(bettingRound.winners.size() > 1){
                BettingRound.share = BettingRound.pot / bettingRound.winners.size();
            }else{
                BettingRound.share = BettingRound.pot;
            }
            BettingRound.pot = 0;
            for (int seat = 0; seat < 5; seat++) {
                if (players[seat] != null) {
                    bettingRound.reveal(seat);
                    players[seat].mood = 1;
                    players[seat].firstCard.state = 1;
                    players[seat].secondCard.state = 1;
                }
            }
            // This loop assumes all five seatViews entries exist, unlike the null-checked loop in
            // state 1.
            for (int i = 0; i < 5; i++) {
                seatViews[i].state = 1;
            }
            bettingRound.update();
        } else if (newState == 8) {
            // Stops the canvas and notifies the controller before the state is stored as 8.
            owner.stop();
            TournamentCanvas.controller.gameOver();
        }
        state = newState;
    }

    /**
     * Draws the status bar and counts the pause down. It returns true only once the pause has run
     * out. For example, after setPauseFrames(12) the next 12 calls return false and the 13th
     * returns true. Null text only draws the empty bar and returns true at once, without using up
     * the pause.
     */
    public static boolean drawStatus(String text) {
        if (text == null) {
            Painter.drawImage(0, 0, 6, 20);
            return true;
        }

        int size = 0;
        // The width stays 0 if the font lookup throws, which makes the text count as short and
        // draw without scrolling.
        try {
            size = Font.getFont(0,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL).stringWidth(text);
        } catch (Exception e) {
        }

        // A new text resets the scroll start. The flag in message 167 picks the direction:
        // rightward text starts off-screen at the left, about 5 px per character, and leftward
        // text starts at x 96.
        if (!text.equals(lastText)) {
            lastText = text;
            if(Messages.get(167).equals("1")){
                scrollX = - text.length() * 5;
            }else {
              scrollX = 96;
            }
        }

        // Only text wider than 225 px scrolls, moving 8 px per call. Each direction wraps once the
        // text has fully left the screen.
        if (size > 225) {
            //scrolling text
            if(Messages.get(167).equals("1")){
                scrollX += 8;
                if (scrollX >= owner.getWidth()) {
                    scrollX = - text.length() * 5;
                }
            }else{
                scrollX -= 8;
            }

            if (scrollX <= -size - 10) {
                scrollX = 96;
            }

        } else {
            scrollX = 0;
        }
        Painter.graphics.setFont(Font.getFont(0,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        Painter.graphics.setColor(255,
                255,
                255);
        Painter.drawImage(0, 0,
                6,
                20);
        Painter.graphics.drawString(text, scrollX + 3, 8 + GameConfig.statusOffsetY,
                Graphics.TOP | Graphics.LEFT);
        // The post-decrement makes a pause of n return false n times. Clamping to 0 keeps later
        // calls returning true.
        if (pauseFrames-- <= 0) {
            pauseFrames = 0;
            return true;
        } else {
            return false;
        }
    }

    public static void setPauseFrames(int newPause) {
        pauseFrames = newPause;
    }

    /**
     * Steps forward from the given seat, wrapping 4 to 0 and skipping empty seats by recursion.
     * Each occupied seat visited is activated in the betting round, and folded seats are marked
     * done on the way, so the seat returned is the next seat still in the hand.
     */
    public static int nextActiveSeat(int activeSeat) {
        activeSeat++;
        if (activeSeat >= 5) {
            activeSeat = 0;
        }

        if (players[activeSeat] == null) {
            return nextActiveSeat(activeSeat);
        }

        bettingRound.activate(activeSeat);
        if (players[activeSeat].folded) {
            markDone(activeSeat);
            return nextActiveSeat(activeSeat);
        }
        return activeSeat;
    }

    /**
     * Draws the table and returns drawStatus()'s result. State 4 therefore only moves to the next
     * turn once the status pause has expired.
     */
    public static boolean paint() {
        Painter.clearScreen();

        // State 6 leaves out the pot panel, the opponent strip and the human panel, so only the
        // seat views and the status stay on screen.
        if (state != 6) {
            int left = 0;
            int top = 27;

            Painter.drawImage(left, top, 28, 0);
            Painter.drawNumber(BettingRound.pot + "",
                    left + 4,
                    top + 16,
                    true);

            // opponents
            for (int i = 1; i < 5; i++) {
                HoldemPlayer player = players[i];
                if (player == null) {
                    Painter.graphics.setColor(0, 0, 0);
                    Painter.graphics.fillRect(22 + i * 31, top + 5, 31, 18);
                    Painter.graphics.setColor(255, 255, 255);
                    Painter.graphics.setFont(GameConfig.smallFont);
                    Painter.drawText(Messages.get(93), 23 + i * 31, top + 7, 0);
                } else {
                    Painter.drawAvatar(20 + i * 31, top, player.avatar, player.mood, 0);
                    if (player.folded) {
                        Painter.graphics.setColor(0, 0, 0);
                        Painter.graphics.fillRect(21 + i * 31, top + 5, 31, 18);
                        Painter.graphics.setColor(255, 255, 255);
                        Painter.graphics.setFont(GameConfig.smallFont);
                        Painter.drawText(Messages.get(55), 23 + i * 31, top + 7, 0);
                    } else if (player.allIn) {
                        Painter.graphics.setColor(80, 80, 80);
                        Painter.graphics.fillRect(21 + i * 31, top + 5, 31, 18);
                        Painter.graphics.setColor(255, 255, 255);
                        Painter.graphics.setFont(GameConfig.smallFont);
                        Painter.drawText(Messages.get(2), 23 + i * 31, top + 7, 0);
                    }
                }
            }

            // The human panel appears only once seat 0 reports it is ready.
            if (players[0].isReady()) {
                drawHumanPanel();
            }
        }
        Painter.resetClip();
        drawPlayers();
        return drawStatus(statusText);
    }

    private static void drawHumanPanel() {
        Painter.drawPlayer(players[0]);

        int left = 0;
        int top = GameConfig.screenHeight - 60;
        Painter.drawImage(left, top, 37, 0);
        Painter.drawAvatar(left + 6,
                top + 21,
                players[0].avatar,
                players[0].mood,
                0);
        Painter.drawNumber(players[0].chips + "",
                left + 5,
                top + 4,
                true);
    }

    /**
     * Turns the seat's chosen action code into betting-round calls, a status line and a sound,
     * then marks the seat done. A seat already marked done is left untouched, so repeated calls in
     * one turn do nothing.
     */
    private static void processAction(int actionSeat) {
        HoldemPlayer player = players[actionSeat];
        boolean isHuman = actionSeat == 0;
        if (!player.done) {

            // Codes 32 and 64 bet a fixed amount per level from GameConfig. If the stack does not
            // exceed that amount, the action is changed to code 128 and processed again, which
            // pushes the whole stack in.
            if (player.action == 32) {
                if (player.chips > GameConfig.allInLimits[levelIndex]) {
                    bettingRound.bet(actionSeat, GameConfig.allInLimits[levelIndex]);
                } else {
                    player.action = 128;
                    processAction(actionSeat);
                    return;
                }
                if (isHuman) {
                    statusText = Messages.get(147, new String[]{
                                player.betAmount + "", Strings.allInSuffix});
                } else {
                    statusText = Messages.get(98, new String[]{player.name, player.betAmount + "", Strings.allInSuffix});
                }
                SoundManager.getInstance().play(3);
            } else if (player.action == 64) {

                if (player.chips > GameConfig.halfAllInLimits[levelIndex]) {
                    bettingRound.bet(actionSeat, GameConfig.halfAllInLimits[levelIndex]);
                } else {
                    player.action = 128;
                    processAction(actionSeat);
                    return;
                }
                if (isHuman) {
                    statusText = Messages.get(147, new String[]{player.betAmount + "", Strings.halfAllInSuffix});
                } else {
                    statusText = Messages.get(98, new String[]{player.name, player.betAmount + "", Strings.halfAllInSuffix});
                }

                SoundManager.getInstance().play(1);
            } else if (player.action == 1) {

                // Code 1 calls raise(). If no bet amount results, the action is changed to code 2,
                // and the separate if below announces it in this same call.
                bettingRound.raise(actionSeat);
                if (player.betAmount != 0) {
                    if (bettingRound.street == 0) {
                        if (isHuman) {
                            statusText = Messages.get(146,
                                    new String[]{"" + player.betAmount});
                        } else {
                            statusText = Messages.get(97,
                                    new String[]{player.name, "" + player.betAmount});
                        }
                    } else {
                        if (isHuman) {
                            statusText = Messages.get(149);
                        } else {
                            statusText = Messages.get(99,
                                    new String[]{player.name});
                        }
                    }

                    SoundManager.getInstance().play(1);
                } else {
                    player.action = 2;
                }
            }

            // This is a new if chain rather than an else, so an action changed to code 2 above is
            // still handled here.
            if (player.action == 2) {
                if (isHuman) {
                    statusText = Messages.get(151);
                } else {
                    statusText = Messages.get(101,
                            new String[]{player.name});
                }
                SoundManager.getInstance().play(3);
            } else if (player.action == 4) {
                if (isHuman) {
                    statusText = Messages.get(153);
                } else {
                    statusText = Messages.get(103,
                            new String[]{player.name});
                }
                SoundManager.getInstance().play(3);
            } else if (player.action == 128) {
                bettingRound.goAllIn(actionSeat, player.chips);
                if (isHuman) {
                    statusText = Messages.get(154);
                } else {
                    statusText = Messages.get(104,
                            new String[]{player.name});
                }
                SoundManager.getInstance().play(0);
            } else if (player.action == 512) {
                // Code 512 matches the smallest stack the betting round reports. It falls back to
                // the acting seat's own stack when that call returns -1.
                int minId = bettingRound.smallestStackSeat();
                if (minId == -1) {
                    minId = actionSeat;
                }
                bettingRound.match(actionSeat, players[minId].chips);
                if (isHuman) {
                    statusText = Messages.get(154);
                } else {
                    statusText = Messages.get(104,
                            new String[]{player.name});
                }
                SoundManager.getInstance().play(0);
            } else if (player.action == 8) {
                bettingRound.bet(actionSeat, BettingRound.raiseStep);
                // best is 0 when the whole bet equals raiseStep, meaning nothing was in before.
                // For example, with a step of 20, a betAmount of 20 gives the opening message and
                // 40 gives the raise message.
                int best = player.betAmount - BettingRound.raiseStep;
                if (isHuman) {
                    if (best == 0) {
                        statusText = Messages.get(146,
                                new String[]{"" + BettingRound.raiseStep});
                    } else {
                        statusText = Messages.get(150,
                                new String[]{BettingRound.raiseStep + ""});
                    }
                } else {
                    if (best == 0) {
                        statusText = Messages.get(97,
                                new String[]{player.name, "" + BettingRound.raiseStep});
                    } else {
                        statusText = Messages.get(100,
                                new String[]{player.name, BettingRound.raiseStep + ""});
                    }
                }
                SoundManager.getInstance().play(4);
            } else if (player.action == 16) {

                // Code 16 announces the seat's hand name and is the only action counted in
                // actionCount.
                if (isHuman) {
                    statusText = Messages.get(155,
                            new String[]{Strings.handNames[player.handRank]});
                } else {
                    statusText = Messages.get(105,
                            new String[]{player.name, Strings.handNames[player.handRank]});

                }

                SoundManager.getInstance().play(3);
                actionCount++;
            }
            markDone(actionSeat);
        }
    }

    /**
     * Lays the five seat views left to right along the bottom, each halfWidth + 1 px from the
     * last, but only when BettingRound.showSeatViews is set.
     */
    private static void drawPlayers() {
        if (!BettingRound.showSeatViews) {
            return;
        }
        int startX = boardX + 1;
        for (int i = 0; i < 5; i++) {
            Painter.drawSeat(startX, boardY, seatViews[i]);
            startX += (halfWidth + 1);
        }
    }

    /**
     * Finishes the hand without the human, who stays folded. Each bot that is not all in folds
     * with a 1-in-3 chance, but this loop folds at most one fewer bot than are seated. The hand
     * then goes straight to the state 6 payout.
     */
    private static void runBotTurns() {
        players[0].folded = true;
        Random raondom = new Random();
        int activePlayers = 0;
        for (int l = 1; l < 5; l++) {
            if (players[l] != null) {
                activePlayers++;
            }
        }
        int m = 1, n = 0;
        while (m < 5) {
            if (players[m] != null && !players[m].allIn) {
                if (raondom.nextInt(3) == 1 && n < activePlayers - 1) {
                    players[m].folded = true;
                    n++;
                } else {
                    // A bot that stays in pays one blind for each street from the current one up
                    // to 3, never more than the chips it holds. For example, on street 1 with a
                    // blind of 10, it pays 30 into the pot.
                    for (int i = bettingRound.street; i <= 3; i++) {
                        int pay = Math.min(GameConfig.blinds[levelIndex], players[m].chips);
                        players[m].chips -= pay;
                        BettingRound.pot += pay;
                    }
                }
            }
            m++;
        }
        setState((short) 6);
    }

    /**
     * Returns true when no menu is needed or once the human's choice has been applied, and false
     * while the menu is still animating. The bypass cases are: the opener being the human on
     * street 0 before the round starts, the current seat not waiting on code 256 with no menu
     * open, and any street of 4 or more.
     */
    public static boolean updateMenu() {
        if ((bettingRound.street == 0
                && activeSeat == 0 && !bettingRound.roundStarted)
                || players[currentSeat].action != 256 && !menuActive
                || bettingRound.street >= 4) {
            return true;
        }
        menuActive = true;
        int size = 0;
        // The item list is built once per decision and kept until MenuItem.reset() clears the
        // built flag.
        if (!MenuItem.built) {
            int actions = bettingRound.availableActions(0);
            // Counts set bits by testing each power of two up to the mask. For example, a mask of
            // 13 (1, 4 and 8) gives three items.
            for (int i = 1; i <= actions; i = i << 1) {
                if ((i & actions) == i) {
                    size++;
                }
            }
            menuItems = new MenuItem[size];
            MenuItem.count = menuItems.length;
            int inc = 0;
            // The cost to stay in. For example, a current bet of 40 with 20 already committed
            // gives 20 to call. With a raise step of 20 the raise item shows 40.
            int toCall = bettingRound.currentBet - players[0].committed;
            // The order of these checks fixes the menu order: check, call, raise, all in, match,
            // fold.
            if ((actions & 2) == 2) {
                menuItems[inc] = new MenuItem((short) inc, Strings.check);
                menuItems[inc++].action = 2;
            }
            if ((actions & 1) == 1) {
                String label = Strings.call;
                if (bettingRound.street == 0) {
                    label = Strings.bet;
                }
                menuItems[inc] = new MenuItem((short) inc, label, toCall);
                menuItems[inc++].action = 1;
            }
            if ((actions & 8) == 8) {
                String label = Strings.raise;
                if (toCall == 0) {
                    label = Strings.bet;
                }
                int amount = toCall + BettingRound.raiseStep;
                menuItems[inc] = new MenuItem((short) inc, label, amount);
                menuItems[inc++].action = 8;
            }
            if ((actions & 0x80) == 128) {
                menuItems[inc] = new MenuItem((short) inc, Strings.allIn);
                menuItems[inc++].action = 128;
            }
            if ((actions & 0x200) == 512) {
                menuItems[inc] = new MenuItem((short) inc, Strings.match);
                menuItems[inc++].action = 512;
            }
            if ((actions & 4) == 4) {
                menuItems[inc] = new MenuItem((short) inc, Strings.fold);
                menuItems[inc++].action = 4;
            }
            MenuItem.built = true;
        }

        //make sure human has delay
        if (players[0].waitFor(2)) {
            int closed = 0;
            for (int m = 0; m < menuItems.length; m++) {
                // Before a choice, item m slides to a stacked slot at originY + 23(m+1) - m, so
                // 143, 165 and so on. After a choice, every item slides back to the origin.
                if (MenuItem.selected < 0) {
                    menuItems[m].moveTo(MenuItem.originX, MenuItem.originY + (m + 1) * 23 - m);
                    menuItems[m].paint();
                } else {
                    if (!menuItems[m].moveTo(MenuItem.originX, MenuItem.originY)) {
                        menuItems[m].paint();
                    } else {
                        closed++;
                    }
                }
            }
            // The chosen action is applied only once every item reports it has reached the origin.
            if (closed == menuItems.length) {
                players[currentSeat].action = menuItems[MenuItem.selected].action;
                menuActive = false;
                statusText = null;
                players[currentSeat].resetTimer();
                MenuItem.reset();
                return true;
            }
        }
        return false;
    }

    /**
     * The round is flagged complete when the opener is marked done after the round has started.
     */
    public static void markDone(int actionSeat) {
        players[actionSeat].done = true;
        if (actionSeat == activeSeat && bettingRound.roundStarted) {
            bettingRound.roundComplete = true;
        }
    }

    /**
     * Returns true when the current seat's turn is over. Folded seats, and all-in seats before
     * street 4, finish at once. Otherwise the seat waits, takes its menu or preset action, and
     * ends after its animation runs for actionDelay.
     */
    public static boolean advanceTurn() {
        if (players[currentSeat].folded || (players[currentSeat].allIn && bettingRound.street < 4)) {
            markDone(currentSeat);
            return true;
        }

        if (players[currentSeat].waitFor(2)) {
            if (updateMenu()) {
                processAction(currentSeat);
                // actionDelay is 30 for each new seat, and any key in state 4 drops it to 1, which
                // shortens the animation.
                if (players[currentSeat].animate(actionDelay)) {
                    statusText = null;
                    players[currentSeat].resetTimer();
                    return true;
                }
            }
        }
        Painter.drawPlayer(players[currentSeat]);
        return false;
    }

    /**
     * Called once per frame in state 1. It animates seats 0 to 4 into place one at a time,
     * skipping empty ones. It then shows each queued message for a 20-frame pause, and once the
     * queue is empty it moves to state 3.
     */
    public static void updateMessages() {
        Painter.graphics.setColor(255, 255, 255);
        if (messageIndex < 5) {
            if (players[messageIndex] != null) {

                // The queue holds message text, so this only matches an entry that equals the
                // player's name.
                if (messageQueue.contains(players[messageIndex].name)) {
                    statusText = Strings.queuedPlayerText;
                } else {
                    statusText = null;
                }
                Painter.drawPlayer(players[messageIndex]);
                if (players[messageIndex].waitFor(1)) {
                    if (players[messageIndex].animate(0)) {
                        players[messageIndex].resetTimer();
                        messageIndex++;
                    }
                }
            } else {
                messageIndex++;
            }
        } else if (messageQueue.size() > 0) {
            setPauseFrames(20);
            statusText = (String) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
        } else {
            messageQueue = new Vector();
            messageIndex = 0;
            setState((short) 3);
        }
    }

    /**
     * Any queued message sends state 4 back to state 1 to show it, and the caller skips the rest
     * of the frame.
     */
    public static boolean flushMessages() {
        if (messageQueue.size() > 0) {
            setState((short) 1);
            return true;
        } else {
            return false;
        }

    }

    public static void update() {
        if (state == 1) {
            paint();

            if (drawStatus(statusText)) {
                updateMessages();
            }
        } else if (state == 3) {
            // started is cleared after each payout, so every hand gets a fresh BettingRound and
            // the opener moves one seat on from the last.
            if (!started) {
                bettingRound = new BettingRound();
                activeSeat = nextActiveSeat(activeSeat);
                statusText = Strings.firstToAct + players[activeSeat].name;
                currentSeat = activeSeat;
                players[activeSeat].dealer = true;
                started = true;
            }
            actionCount = 0;
            setState((short) 4);
        } else if (state == 4) {
            if (flushMessages()) {
                return;
            }
            if (paint()) {
                if (advanceTurn()) {
                    // Only a finished turn is checked. The next seat is reset to not done and
                    // asked for its action, which is either code 256 to wait for the menu or a
                    // preset bot action.
                    if (bettingRound.isOver()) {
                        setState((short) 6);
                    } else {
                        currentSeat = nextActiveSeat(currentSeat);
                        players[currentSeat].done = false;
                        bettingRound.activate(currentSeat);
                        bettingRound.prepare(currentSeat);
                        int action = bettingRound.decideAction(currentSeat);
                        players[currentSeat].action = action;
                        actionDelay = 30;
                    }
                }
            }

            // hint shown while the human player has folded
            if (players[0].folded) {
                    Painter.graphics.setColor(255, 255, 255);
                    Font f = Font.getFont(
                            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    Painter.graphics.setFont(f);
                    Painter.graphics.setClip(7, owner.getHeight()
                            - f.getHeight() - 2,
                            f.stringWidth(Messages.get(117)),
                            f.getHeight());

                    // Chinese locales draw the hint 3 px higher inside the same clip.
                    String locale = System.getProperty("microedition.locale");
                    if("zh-CN".equals(locale) || "zh-HK".equals(locale) || "zh-TW".equals(locale)){
                        Painter.drawText(Messages.get(117), 7, owner.getHeight() - f.getHeight() - 3,
                    0);
                    }else{
                      Painter.drawText(Messages.get(117), 7, owner.getHeight() - f.getHeight(),
                    0);
                    }
            }

        } else if (state == 6) {

            paint();
            // Winners are paid one per collectBet() sequence. After each one, a 10-frame pause
            // runs and the next winner's done flag is cleared.
            if (bettingRound.winners.size() > 0) {
                HoldemPlayer p = (HoldemPlayer) bettingRound.winners.elementAt(0);
                if (!pendingPlayers.contains(p)) {
                    pendingPlayers.addElement(p);
                }
                if (collectBet(p, BettingRound.share)) {
                    bettingRound.winners.removeElementAt(0);
                    setPauseFrames(10);
                    if (bettingRound.winners.size() > 0) {
                        ((HoldemPlayer) bettingRound.winners.elementAt(0)).done = false;
                        statusText = null;
                    }
                }
            } else {
                // After payout the paid players rotate. The front one waits 2000 timer units and,
                // if others remain, animates and moves to the back while its result is shown.
                HoldemPlayer p = (HoldemPlayer) pendingPlayers.elementAt(0);
                if (p.waitFor(2000)) {
                    if (pendingPlayers.size() > 1) {
                        if (p.animate(50)) {
                            p.resetTimer();
                            pendingPlayers.removeElementAt(0);
                            pendingPlayers.addElement(p);
                        }
                    }
                }

                Painter.drawPlayer(p);

                if (bettingRound.wonByFold) {
                    // The name in message 144 identifies the human, both here and in collectBet().
                    if (p.name.equals(Messages.get(144))) {
                        statusText = Messages.get(143);
                    } else {
                        statusText = Messages.get(142,
                                new String[]{p.name});
                    }
                } else {
                    if (p.name.equals(Messages.get(144))) {
                        statusText = Messages.get(160,
                                new String[]{Strings.handNames[p.handRank]});
                    } else {
                        statusText = Messages.get(126,
                                new String[]{p.name, Strings.handNames[p.handRank]});
                    }
                }
                Painter.resetClip();
                Painter.graphics.setFont(GameConfig.hintFont);
                Painter.drawText(Strings.continueHint,
                        5, GameConfig.screenHeight - GameConfig.hintFont.getHeight(),
                        0);
                Painter.graphics.setFont(GameConfig.smallFont);
            }
        } else if (state == 8) {
                Painter.clearScreen();
                inGame = false;
                waiting = false;
                // A win needs the level count to reach 4 with chips left. Otherwise the game-over
                // text is shown.
                if(levelIndex == 4 && players[0].chips > 0){
                    statusText = Strings.tournamentWon;
                }else{
                    statusText = Strings.gameOver;
                }
                drawStatus(statusText);
        }
    }

    /**
     * Adds the chips on the first call after the player's wait. It then returns true on the eighth
     * following call and resets the counter to 8 for the next winner.
     */
    public static boolean collectBet(HoldemPlayer player, int missingChips) {
        boolean isHuman = ((player.name.equals(
                Messages.get(144))) ? true : false);

        boolean result = false;
        if (player.waitFor(2)) {
            if (!player.paid) {
                if (isHuman) {
                    SoundManager.getInstance().play(2);
                } else {
                    SoundManager.getInstance().play(0);
                }
                player.chips += missingChips;
                player.paid = true;
                player.done = true;
                betCounter = 8;
            } else {
                betCounter--;
                if (betCounter <= 0) {
                    result = true;
                }
            }
        }

        Painter.drawPlayer(player);
        if (bettingRound.wonByFold) {
            if (isHuman) {
                statusText = Messages.get(143);
            } else {
                statusText = Messages.get(142,
                        new String[]{player.name});
            }
        } else {
            if (isHuman) {
                statusText = Messages.get(160,
                        new String[]{Strings.handNames[player.handRank]});
            } else {
                statusText = Messages.get(126,
                        new String[]{player.name, Strings.handNames[player.handRank]});
            }
        }

        if (result) {
            betCounter = 8;
        }

        return result;
    }

    public static void dealSeats() {
        int space = -Painter.imageWidth(29);
        // Bots are placed by seat: seats 1 and 2 use the left offset and seats 3 and 4 use
        // GameConfig.rightSeatOffset. Seats 2 and 3 get a base Y of 0 and the others the default.
        // A seat whose setup() fails stays empty, and the stacks come from the current level's
        // entry.
        for (int j = 1; j < 5; j++) {
            players[j] = new HoldemPlayer();
            int offset = space;
            short flags = HoldemPlayer.defaultBaseY;
            if (j == 2) {
                flags = 0;
            } else if (j == 3) {
                offset = GameConfig.rightSeatOffset;
                flags = 0;
            } else if (j == 4) {
                offset = GameConfig.rightSeatOffset;
            }
            if (!players[j].setup(offset, flags)) {
                players[j] = null;
            } else {
                players[j].posX = 0; // reset position
                players[j].posY = 0;
                players[j].chips = GameConfig.startingChips[levelIndex];
                players[j].startChips = players[j].chips;
            }
        }
    }

    /**
     * Cycles avatar numbers within 7 to 26, so 26 goes to 7.
     */
    protected static short nextSeat(short num) {
        num++;
        if (num > 26) {
            num = 7;
        }
        return num;
    }
    /**
     * Cycles the other way, so 7 goes to 26.
     */
    protected static short previousSeat(short num) {
        num--;
        if (num < 7) {
            num = 26;
        }
        return num;
    }

    /**
     * Code -7 opens the controller menu in every state, and the state-specific handling below
     * still runs. State 2 ignores all other keys.
     */
    protected static void handleKey(int keyCode) {
        if (keyCode == -7) {
            TournamentCanvas.controller.showMenu();
        }
        if (state == 0) {
            if (keyCode == -3) {
                SoundManager.getInstance().play(3);
                players[0].avatar = previousSeat(players[0].avatar);
            } else if (keyCode == -4) {
                SoundManager.getInstance().play(1);
                players[0].avatar = nextSeat(players[0].avatar);
            } else if (keyCode == -6) {
                setState((short) 1);
                int num = players[0].avatar - 7;
                HoldemPlayer.usedAvatars.addElement(num + "");
                dealSeats();
                SoundManager.getInstance().play(0);
            }
        } else if (state != 2) {
            if (state == 4) {
                if (menuActive && MenuItem.selected < 0) {
                    // Number keys 49 to 53, the MIDP codes for 1 to 5, select items directly. The
                    // cursor is 1-based and wraps between 1 and the item count.
                    if (keyCode == 49) {
                        MenuItem.select(1);
                    } else if (keyCode == 50) {
                        MenuItem.select(2);
                    } else if (keyCode == 51) {
                        MenuItem.select(3);
                    } else if (keyCode == 52) {
                        MenuItem.select(4);
                    } else if (keyCode == 53) {
                        MenuItem.select(5);
                    } else if (keyCode == -2) {
                        if (MenuItem.getCursor() >= menuItems.length) {
                            MenuItem.setCursor(1);
                        } else {
                            MenuItem.setCursor(MenuItem.getCursor() + 1);
                        }
                    } else if (keyCode == -1) {
                        if (MenuItem.getCursor() <= 1) {
                            MenuItem.setCursor(menuItems.length);
                        } else {
                            MenuItem.setCursor(MenuItem.getCursor() - 1);
                        }
                    } else if (keyCode == -5) {
                        MenuItem.select(MenuItem.getCursor());
                        MenuItem.setCursor(1);
                    }
                }//menu is showing

                // Any key in state 4 shortens the current action animation; see advanceTurn().
                actionDelay = 1;

                if (players[0].folded) {
                    if ((keyCode == -6) || (keyCode == -5)) {
                        runBotTurns();
                    }
                }
            } else if (state == 6) {
                //ignore key when animating chips
                if ((keyCode == -6) || (keyCode == -5)) {
                    if (bettingRound.winners.size() > 0) {
                        return;
                    }
                    int eliminated = 0;
                    bettingRound.wonByFold = false;
                    for (int i = 0; i < 5; i++) {
                        if (players[i] != null) {
                            if (players[i].chips <= GameConfig.blinds[levelIndex]) {
                                if (i == 0) {
                                    setState((short) 8);
                                    return;
                                }
                                messageQueue.addElement(Messages.get(106,
                                        new String[]{players[i].name}));
                                players[i] = null;
                                eliminated++;
                            }
                            if (players[i] != null) {
                                players[i].resetTimer();
                                players[i].posX = players[i].homeX;
                                players[i].posY = players[i].homeY;
                            }
                        } else {
                            // Empty seats count as eliminated, so the count reaches 4 when no bot
                            // remains, whenever it was removed.
                            eliminated++;
                        }
                    }//number eliminated?
                    if (eliminated == 4) {
                        levelIndex++;
                        // The level goes up after each cleared table. Passing the fourth ends the
                        // game with the pot added to the human, and earlier levels deal a new
                        // table of bots.
                        if (levelIndex >= 4) {
                            players[0].addChips(BettingRound.pot);
                            setState((short) 8);
                            return;
                        } else {
                            advanceLevel(1);
                        }
                    }
                    // Back to state 3, which creates a fresh BettingRound. Any queued exit
                    // messages are shown first through state 4's flushMessages().
                    started = false;
                    setState((short) 3);
                }
            }
        }
    }

    /**
     * Deals a fresh table. Higher blinds and stacks come from the caller having already raised
     * levelIndex, which indexes the GameConfig arrays.
     */
    private static void advanceLevel(int blindsIncrease) {
        phase += 4;
        dealSeats();
    }

    /**
     * Removes bots whose stack is at or below the blind, without queueing messages. When all four
     * bot seats are empty, it gives the human the pot and ends the game.
     */
    public static void checkEliminated() {
        int eliminated = 0;
        if (bettingRound != null) {
            bettingRound.wonByFold = false;
        }
        for (int i = 1; i < 5; i++) {
            if (players[i] != null) {
                if (players[i].chips <= GameConfig.blinds[levelIndex]) {
                    players[i] = null;
                    eliminated++;
                }
            } else {
                eliminated++;
            }
        }

        if (eliminated == 4) {
            players[0].addChips(BettingRound.pot);
            setState((short) 8);
        }
    }
    }
