/*
 * Runs a five-seat Texas hold'em table, with the human in seat 0 and up to four computer
 * opponents, using static fields that every method shares. The constructor seats the players,
 * reads the saved avatar and chips from Storage and enters state 1. update() is called once per
 * frame and dispatches on `state`: 1 presents the players and queued messages, 3 creates a
 * BettingRound and moves the dealer, 4 runs turns through playHumanTurn, waitForDeal and
 * applyAction, 6 pays and shows the winners, and 8 ends the game. handleKey feeds input into
 * states 0, 4 and 6. The constructor must run first, because it creates the players array and the
 * message vectors that the other methods dereference.
 */
package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.Strings;
import com.nokia.mid.appl.casino.common.CardSprite;
import com.nokia.mid.appl.casino.common.Config;
import com.nokia.mid.appl.casino.common.MenuButton;
import com.nokia.mid.appl.casino.common.Screen;
import com.nokia.mid.appl.casino.common.Sound;
import com.nokia.mid.appl.casino.common.Storage;
import com.nokia.mid.appl.casino.common.Texts;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class HoldemGame {

    /**
     * Current phase read by update() and handleKey(); it stays -1 until changeState sets it, and
     * the shown code uses the values 0, 1, 2, 3, 4, 6 and 8.
     */
    static short state = -1;
    public static int selectedIndex = 0;
    public static int menuIndex;
    public static HoldemPlayer[] players;
    /**
     * Horizontal offset of the status text in showMessage; it is re-seeded whenever the message
     * text changes.
     */
    public static int scrollX = -100;
    static GameCanvas canvas;
    /**
     * Seat that processMessages is presenting; values 0 to 4 walk the seats, and 5 switches it to
     * draining pendingMessages.
     */
    static private int currentPlayer = 0;
    /**
     * Announcements waiting to be shown in state 1, one at a time with a delay; handleKey queues a
     * line here for each opponent it removes.
     */
    static private Vector pendingMessages;
    public static int cardStartX = 0;
    public static int cardY = 0;
    public static int cardSpacing = 0;
    public static int buttonHeight = 25;
    public static int maxRaises = 3;
    public static int buttonWidth = 25;
    public static boolean paused = false;
    public static CardSprite[] cardSprites;
    /**
     * Betting state of the current hand, created in state 3 only while `started` is false;
     * nextSeat, waitForDeal, applyAction and the state 6 code all dereference it.
     */
    public static BettingRound round;
    /**
     * Seat that receives the dealer flag in state 3. It starts at -1 so that the first nextSeat
     * call lands on seat 0, then moves on by one occupied, unfolded seat each hand; foldSeat also
     * compares against it.
     */
    public static int humanSeat;
    /**
     * Seat whose turn state 4 is running.
     */
    public static int activeSeat;
    public static boolean inGame = false;
    public static boolean roundActive = false;
    /**
     * False makes state 3 build a new BettingRound and pass the dealer on; handleKey clears it in
     * state 6 to start the next hand.
     */
    public static boolean started = false;
    /**
     * Text that showMessage paints each frame; null paints only the message bar background.
     */
    public static String statusMessage = null;
    /**
     * Last text showMessage saw, so the scroll position restarts only when the text changes.
     */
    private static String lastMessage = null;
    /**
     * Frames playHumanTurn waits after an action before passing the turn; state 4 resets it to 30
     * for each turn, and any key in state 4 cuts it to 1.
     */
    static int actionTimeout = 30;
    /**
     * Winners shown in state 6; each is added once while being paid, and the queue is then rotated
     * to show them in turn.
     */
    private static Vector showdownQueue;
    static int blindLevel = 2;
    /**
     * Countdown set by setDelay and decremented by every non-null showMessage call; it decides
     * when showMessage reports that the delay is over.
     */
    private static int messageTimer = 0;
    public static int pauseTicks = 0;
    public static int raiseCount = 0;
    public static short level = 0;
    private static MenuButton[] menuItems;
    /**
     * True while the human's action menu is up; digit and arrow keys in state 4 act only while it
     * is set.
     */
    private static boolean waitingForAction = false;
    /**
     * Frames collectBet waits after paying a winner before it reports done.
     */
    private static short betTimer = 0;

    public HoldemGame(GameCanvas gc, HoldemPlayer player, int chips) {
        level = 0;

        inGame = true;
        roundActive = false;
        started = false;

        HoldemPlayer.baseX = 50;
        HoldemPlayer.baseY = 100;
        pendingMessages = new Vector();

        showdownQueue = new Vector();

        menuIndex = 1;
        waitingForAction = false;

        raiseCount = 0;
        statusMessage = null;

        // -1 makes the first nextSeat(humanSeat) in state 3 wrap to seat 0.
        humanSeat = -1;
        canvas = gc;
        // Seat 0 is the human and seats 1 to 4 are opponents; a null entry is an empty seat, and
        // every loop below checks for it.
        players = new HoldemPlayer[5];

        for (int i = 0; i < 5; i++) {
            players[i] = null;
        }

        players[0] = player;
        players[0].startX = 50;
        players[0].startY = 100;

        //setup buttons
        MenuButton.originX = 95;
        MenuButton.originY = 112 + 8;

        // Negative width of sprite 29, so the human's home x becomes 54 minus that width.
        int cardX = -Screen.spriteWidth(29);

        HoldemPlayer.initPositions();

        //setup human player
        players[0].homeX = 54 + cardX;
        players[0].homeY = Config.screenHeight - Screen.spriteHeight(29) - 60;

        cardStartX = 50;
        cardY = Config.screenHeight - Screen.spriteHeight(5);
        cardSpacing = Screen.spriteWidth(5) / 2;

        //saved avatar of the human player
        players[0].avatar = (short) Storage.read((short) 254);

        //remember the chosen avatar
        int x = players[0].avatar - 7;
        HoldemPlayer.chosenAvatars.addElement(
                new StringBuffer().append("").append(x).toString());

        //create the computer opponents
        dealPlayers();

        //saved chip count of the human player
        players[0].chips = Storage.read((short) 253);
        players[0].startChips = players[0].chips;
        BettingRound.pot = 0;

        // Enters state 1 directly, so the avatar choice handled in state 0 of handleKey is not
        // part of this path.
        changeState((short) 1);
    }

    /**
     * Returns the human's chips, or 0 when seat 0 is empty.
     */
    public static int getPlayerChips() {
        if (players[0] != null) {
            return players[0].chips;
        } else {
            return 0;
        }
    }

    /**
     * Runs the side effects of the target state first and assigns `state` last, so the code inside
     * still sees the previous state.
     */
    public static void changeState(short newState) {
        int i = 0;
        if (newState == 1) {
            //new hand: hide the community cards
            if (cardSprites != null) {
                for (i = 0; i < cardSprites.length; i++) {
                    if (cardSprites[i] != null) {
                        cardSprites[i].visible = false;
                    }
                }
            }
            currentPlayer = 0;
            roundActive = true;

            setDelay(12);
            int newLevel = level + 1;

            for (i = 0; i < 5; i++) {
                if (players[i] != null) {
                    players[i].drawX = 0;
                    players[i].drawY = 0;
                }

            }

        } else if (newState == 6) {
            // Moves the outstanding bets into the pot before the pot is split.
            round.collectBets();
            showdownQueue.removeAllElements();

            //split the pot between the winners
            if (round.winners.size() > 1) {
                BettingRound.share = (BettingRound.pot / round.winners.size());
            } else {
                BettingRound.share = BettingRound.pot;
            }
            BettingRound.pot = 0;

            // Reveals every seated player's hand and switches the player and both hole cards to
            // frame 1; the next loop does the same for cardSprites 0 to 4, so all five must exist.
            for (i = 0; i < 5; i++) {
                if (players[i] != null) {
                    round.revealHand(i);
                    players[i].frame = 1;
                    players[i].firstCard.frame = 1;
                    players[i].secondCard.frame = 1;
                }
            }

            for (i = 0; i < 5; i++) {
                cardSprites[i].frame = 1;
            }

            round.collectBets();
        } else if (newState == 8) {
            // Game over notifies both the canvas and the canvas owner.
            canvas.showGameOver();
            GameCanvas.owner.onGameOver();
        }

        state = newState;
    }

    /**
     * Paints the status bar and the scrolling text, and returns whether the delay set by setDelay
     * has run out; callers use that result as their signal to move on. A null message paints only
     * the bar and returns true at once, without consuming the delay.
     */
    public static boolean showMessage(String message) {
        int width = 0;
        if (message == null) {
            Screen.drawSprite(0, 0, 6, 20);
            return true;
        } else {

            // Uses the small plain system font; if measuring fails the width stays 0, and the text
            // is treated as fitting and pinned at x 0.
            try {
                width = Font.getFont(0, 0, 8).stringWidth(message);
            } catch (Exception ex) {
            }

            if (!message.equals(lastMessage)) {
                lastMessage = message;
                //the text resources choose the scroll direction
                if (Strings.get(167).equals("1")) {
                    scrollX = -(message.length() * 5);
                } else {
                    scrollX = 96;
                }
            }
            //messages wider than the screen scroll
            if (width > 225) {
                if (Strings.get(167).equals("1")) {
                    scrollX += 8;
                } else {
                    scrollX -= 8;
                }

                if (scrollX <= -width - 10) {
                    scrollX = 96;
                } else if (scrollX >= canvas.getWidth()) {
                    scrollX = -(message.length() * 5);
                }
            } else {
                scrollX = 0;
            }

            Screen.g.setFont(Font.getFont(0, 0, 8));
            Screen.g.setColor(255, 255, 255);
            Screen.drawSprite(0, 0, 6, 20);

            Screen.g.drawString(message, scrollX + 3, 8 + Config.textOffsetY, 20);

            // Post-decrement: after setDelay(12) the method returns false on 12 calls and true on
            // the 13th, and it then stays at 0 so every later call returns true.
            if (messageTimer-- <= 0) {
                messageTimer = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Restarts the countdown that showMessage uses to decide when the current message has been
     * shown long enough.
     */
    public static void setDelay(int delay) {
        messageTimer = delay;
    }

    //next occupied seat that has not folded
    public static int nextSeat(int i) {
        // Wraps from seat 4 back to seat 0. Empty seats are skipped, and folded seats are marked
        // as having acted and skipped; round.updateSeat runs for every occupied seat visited. The
        // caller needs at least one occupied, unfolded seat, or the recursion does not stop.
        i++;
        if (i >= 5) {
            i = 0;
        }

        if (players[i] == null) {
            return nextSeat(i);
        }

        round.updateSeat(i);

        if (players[i].folded) {
            foldSeat(i);
            return nextSeat(i);
        } else {
            return i;
        }
    }

    /**
     * Draws the table for one frame and returns showMessage's result, which state 4 uses to hold
     * play until the current message has had its delay.
     */
    public static boolean paintTable() {
        int y = 0;
        int sprite = 0;
        int x = 0;
        HoldemPlayer player;

        Screen.beginFrame();
        // In state 6 only the board and the message are drawn here, because update's state 6 code
        // draws the winners itself.
        if (state != 6) {
            x = 0;
            y = 27;
            sprite = 28;

            Screen.drawSprite(x, y, sprite, 0);

            // Pot sprite 28 sits at y 27, with the pot amount printed 4 pixels in and 16 down.
            Screen.drawNumber(
                    new StringBuffer().append("").append(BettingRound.pot).toString(), x + 4, y + 16, true);

            //paint the opponents
            for (int i = 1; i < 5; i++) {
                player = players[i];

                if (player == null) {
                    Screen.g.setColor(0, 0, 0);
                    Screen.g.fillRect(22 + (i * 31), y + 5, 31,
                            18);

                    Screen.g.setColor(255, 255, 255);
                    Screen.g.setFont(Config.smallFont);
                    Screen.drawText(Strings.get(93),
                            23 +
                            (i * 31),
                            y + 7, 0);
                } else {
                    Screen.drawAvatar(20 + (i * 31), y, player.avatar, player.frame, 0);
                    if (player.folded) {
                        Screen.g.setColor(0, 0, 0);
                        Screen.g.fillRect(20 + (i * 31), y + 5, 31,
                                18);

                        Screen.g.setColor(255, 255, 255);
                        Screen.g.setFont(Config.smallFont);
                        Screen.drawText(Strings.get(55),
                                23 + (i * 31),
                                y + 7, 0);
                    } else if (player.allIn) {
                        Screen.g.setColor(80, 80, 80);
                        Screen.g.fillRect(20 + (i * 31), y + 5, 31,
                                18);

                        Screen.g.setColor(255, 255, 255);
                        Screen.g.setFont(Config.smallFont);
                        Screen.drawText(Strings.get(2),
                                23 + (i * 31),
                                y + 7, 0);
                    }
                }
            }

            if (players[0].isActive()) {
                drawHumanHand();
            }
        }

        Screen.endFrame();
        drawCards();

        return showMessage(statusMessage);
    }

    /**
     * Draws the human's panel, sprite 37, 60 pixels above the bottom of the screen, with the
     * avatar at offset (6, 21) and the chip count at (5, 4).
     */
    private static void drawHumanHand() {
        Screen.drawPlayer(players[0]);

        int x = 0;
        int height = Config.screenHeight - 60;

        Screen.drawSprite(x, height,
                37, 0);

        Screen.drawAvatar(x + 6, height + 21, players[0].avatar, players[0].frame, 0);
        Screen.drawNumber(
                new StringBuffer().append("").append(players[0].chips).toString(), x +
                5, height + 4, true);
    }

    //carries out the action chosen by the player in seat i and announces it
    private static void applyAction(int i) {
        HoldemPlayer player = players[i];
        boolean isHuman = i == 0;

        if (!player.hasActed) {
            // The limit raise happens only when the chips strictly exceed the limit: with a limit
            // of 20 and exactly 20 chips, the action becomes an all in. The recursive call does
            // the announcing and the foldSeat, and the return stops this call from doing them a
            // second time.
            if (player.action == 32) {
                if (player.chips > Config.raiseLimits[level]) {
                    round.raise(i, Config.raiseLimits[level]);
                } else {
                    player.action = 128;
                    applyAction(i);
                    return;
                }
                if (isHuman) {
                    statusMessage = Strings.format(147, new String[]{
                                        new StringBuffer().append("").append(player.lastBet).toString(), Texts.maxRaiseText});
                } else {
                    statusMessage = Strings.format(98, new String[]{
                                        player.name, new StringBuffer().append("").append(player.lastBet).toString(), Texts.maxRaiseText});
                }

                Sound.getInstance().play(3);
            } else if (player.action == 64) {
                if (player.chips > Config.betLimits[level]) {
                    round.raise(i, Config.betLimits[level]);
                } else {
                    player.action = 128;
                    applyAction(i);
                    return;
                }
                if (isHuman) {
                    statusMessage = Strings.format(147, new String[]{
                                        new StringBuffer().append("").append(player.lastBet).toString(), Texts.maxBetText});
                } else {
                    statusMessage = Strings.format(98, new String[]{
                                        player.name, new StringBuffer().append("").append(player.lastBet).toString(), Texts.maxBetText});
                }

                Sound.getInstance().play(1);
            } else if (player.action == 1) {
                // A call that cost nothing is turned into a check; the check block below is a
                // separate if chain, so it then announces it. A paid call names the amount only in
                // stage 0.
                round.call(i);
                if (player.lastBet == 0) {
                    player.action = 2;
                } else {
                    if (round.stage == 0) {
                        if (isHuman) {
                            statusMessage = Strings.format(146, new String[]{
                                                new StringBuffer().append("").append(player.lastBet).toString()});
                        } else {
                            statusMessage = Strings.format(97, new String[]{
                                                player.name, new StringBuffer().append("").append(player.lastBet).toString()});
                        }
                    } else {
                        if (isHuman) {
                            statusMessage = Strings.get(149);
                        } else {
                            statusMessage = Strings.format(99, new String[]{player.name});
                        }

                    }
                    Sound.getInstance().play(1);
                }
            }
            if (player.action == 2) {
                if (isHuman) {
                    statusMessage = Strings.get(151);
                } else {
                    statusMessage = Strings.format(101, new String[]{player.name});
                }
                Sound.getInstance().play(3);
            } else if (player.action == 4) {
                if (isHuman) {
                    statusMessage = Strings.get(153);
                } else {
                    statusMessage = Strings.format(103, new String[]{player.name});
                }
                Sound.getInstance().play(3);
            } else if (player.action == 128) {
                round.allIn(i, player.chips);
                if (isHuman) {
                    statusMessage = Strings.get(154);
                } else {
                    statusMessage = Strings.format(104, new String[]{player.name});
                }
                Sound.getInstance().play(0);
            } else if (player.action == 512) {
                // Matches the chips of the seat that round.allInLimitSeat reports, falling back to
                // this player's own chips when it returns -1.
                int j = round.allInLimitSeat();
                if (j == -1) {
                    j = i;
                }
                round.allInMatching(i, players[j].chips);
                if (isHuman) {
                    statusMessage = Strings.get(154);
                } else {
                    statusMessage = Strings.format(104, new String[]{player.name});
                }
                Sound.getInstance().play(0);
            } else if (player.action == 8) {
                round.raise(i, BettingRound.raiseAmount);
                // A zero difference between the bet placed and raiseAmount selects texts 146/97,
                // the same texts as an opening call with an amount; otherwise the raise texts
                // 150/100 are used.
                int diff = player.lastBet - BettingRound.raiseAmount;
                if (isHuman) {
                    if (diff == 0) {
                        statusMessage = Strings.format(146, new String[]{
                                            new StringBuffer().append("").append(BettingRound.raiseAmount).toString()});
                    } else {
                        statusMessage = Strings.format(150, new String[]{
                                            new StringBuffer().append("").append(BettingRound.raiseAmount).toString()});
                    }
                } else {
                    if (diff == 0) {
                        statusMessage = Strings.format(97, new String[]{
                                            player.name,
                                            new StringBuffer().append("").append(BettingRound.raiseAmount).toString()});
                    } else {
                        statusMessage =
                                Strings.format(100, new String[]{
                                            player.name,
                                            new StringBuffer().append("").append(BettingRound.raiseAmount).toString()});
                    }
                }

                Sound.getInstance().play(4);
            } else if (player.action == 16) {
                // Announces the player's hand by handNames[handRank] and counts it in raiseCount.
                if (isHuman) {
                    statusMessage = Strings.format(155, new String[]{
                                        Texts.handNames[player.handRank]});
                } else {
                    statusMessage = Strings.format(105, new String[]{
                                        player.name, Texts.handNames[player.handRank]});
                }
                Sound.getInstance().play(3);
                raiseCount++;
            }
            foldSeat(i);
        }
    }

    /**
     * Draws the five board cards only once BettingRound.showBoard is set. They step by half a card
     * width plus 1: with a 30-pixel card and cardStartX 50, the cards sit at x 51, 67, 83, 99 and
     * 115.
     */
    private static void drawCards() {
        if (!BettingRound.showBoard) {
            return;
        }
        int x = cardStartX + 1;
        for (int i = 0; i < 5; i++) {
            Screen.drawCard(x, cardY, cardSprites[i]);
            x += 1 + cardSpacing;
        }
    }

    //the human has folded: the computer players fold or bet at random until the showdown
    private static void runComputerTurns() {

        // Marks the human as folded first, so the hint and the later checks treat seat 0 as out.
        players[0].folded = true;
        int i;

        Random generator = new Random();

        int PlayerCounter = 0;
        for (i = 1; i < 5; i++) {
            if (players[i] != null) {
                PlayerCounter++;
            }
        }

        int FoldedPlayers = 0;

        for (i = 1; i < 5; i++) {
            System.out.println("PLayer: " + i);
            if (players[i] != null) {

                if (!players[i].allIn) {
                    // nextInt(3) yields 0, 1 or 2, so each opponent that is not all in folds with
                    // odds of one in three. The fold limit counts only the folds made in this loop
                    // against the opponents seated.
                    int roll = generator.nextInt(3);

                    //at least one opponent stays in
                    if (roll == 1 && FoldedPlayers < PlayerCounter - 1) {
                        System.out.println("folding");
                        players[i].folded = true;
                        FoldedPlayers++;
                    } else {
                        System.out.println("betting");

                        // Pays up to one minimum bet for each stage left up to 3: at stage 1 that is
                        // three bets, at stage 0 four, never more than the chips held.
                        for (int j = round.stage; j <= 3; j++) {
                            int pay = Math.min(Config.minimumBets[0], players[i].chips);
                            players[i].chips -= pay;
                            BettingRound.pot += pay;
                        }
                    }
                }
            }
        }
        // Skips the remaining turns and goes straight to the showdown.
        changeState((short) 6);
    }

    //shows the action menu to the player to act; returns true once an action is chosen or none is needed
    public static boolean waitForDeal() {
        if ((round.stage == 0 && humanSeat == 0 && !round.lapStarted) ||
                (players[activeSeat].action != 256 && !waitingForAction) || round.stage >= 4) {
            return true;
        }
        waitingForAction = true;
        int i;
        int count = 0;

        if (!MenuButton.built) {
            //one button for every action the round allows
            int opts = round.availableActions(0);
            for (i = 1; i <= opts; i <<= 1) {

                if ((i & opts) == i) {
                    count++;
                }
            }

            menuItems = new MenuButton[count];
            MenuButton.count = menuItems.length;

            // Local counter that fills menuItems in the order check, call, raise, all in, capped
            // all in, fold; the static menuIndex is not touched.
            int menuIndex = 0;
            // Amount the human still owes: with a current bet of 40 and 20 already in, call shows
            // 20 and raise shows 20 plus raiseAmount.
            int difference = round.currentBet - players[0].roundBet;

            //check
            if ((opts & 0x02) == 0x02) {
                menuItems[menuIndex] =
                    new MenuButton((short) menuIndex, Texts.checkText);

                menuItems[menuIndex++].action = 2;
            }

            //call
            if ((opts & 0x01) == 0x01) {
                String betLabel = Texts.callText;
                if (round.stage == 0) {
                    betLabel = Texts.betText;
                }

                menuItems[menuIndex] = new MenuButton(
                        (short) menuIndex, betLabel, difference);

                menuItems[menuIndex++].action = 1;
            }

            //raise
            if ((opts & 0x08) == 0x08) {
                String raiseLabel = Texts.raiseText;

                if (difference == 0) {
                    raiseLabel = Texts.betText;
                }
                menuItems[menuIndex] = new MenuButton(
                        (short) menuIndex, raiseLabel, difference + BettingRound.raiseAmount);

                menuItems[menuIndex++].action = 8;
            }

            //all in
            if ((opts & 0x80) == 0x80) {
                menuItems[menuIndex] = new MenuButton(
                    (short) menuIndex, Texts.allInText);
                menuItems[menuIndex++].action = 128;
            }

            //all in
            if ((opts & 0x200) == 0x200) {
                menuItems[menuIndex] = new MenuButton(
                    (short) menuIndex, Texts.allInCappedText);
                menuItems[menuIndex++].action = 512;
            }

            //fold
            if ((opts & 0x04) == 0x04) {
                menuItems[menuIndex] = new MenuButton(
                        (short) menuIndex, Texts.foldText);

                menuItems[menuIndex++].action = 4;
            }

            // Keeps the menu from being rebuilt on later frames while the same decision is
            // pending.
            MenuButton.built = true;

        }

        if (players[0].isReady(2)) {

            //lay the buttons out; after a choice, count those back in place
            int ch = 0;
            for (i = 0; i < menuItems.length; i++) {
                // Before a choice, the buttons are stacked 22 pixels apart below the origin (y
                // 143, 165, 187 with originY 120). After a choice, each button is moved back
                // toward the origin; those whose moveTo returns true are counted instead of
                // painted.
                if (MenuButton.selected < 0) {
                    menuItems[i].moveTo(MenuButton.originX,
                            MenuButton.originY + (i + 1) *
                            23 - i);
                    menuItems[i].paint();

                } else if (!menuItems[i].moveTo(MenuButton.originX, MenuButton.originY)) {
                    menuItems[i].paint();
                } else {
                    ch++;
                }
            }

            //human has made a decision
            if (ch == menuItems.length) {
                // Once every button is back, the selected button's action is copied into the
                // active seat, and the menu, message and timer are cleared for the next decision.
                players[activeSeat].action = menuItems[MenuButton.selected].action;
                waitingForAction = false;

                statusMessage = null;
                players[activeSeat].resetTimer();

                MenuButton.reset();
                return true;
            }
        }

        return false;
    }

    /**
     * Marks seat i as done for this turn. When it is the humanSeat and the lap has started, the
     * round's lap is marked complete.
     */
    public static void foldSeat(int i) {
        players[i].hasActed = true;
        if (i == humanSeat && round.lapStarted) {
            round.lapDone = true;
        }
    }

    /**
     * Plays the active seat's turn, whichever seat that is. A folded seat, or one that is all in
     * before stage 4, finishes at once. Otherwise the action is applied once waitForDeal allows
     * it, and the turn ends only after actionTimeout has passed, so the announcement stays
     * readable.
     */
    public static boolean playHumanTurn() {
        if (players[activeSeat].folded ||
               (players[activeSeat].allIn &&
                (round.stage < 4))) {
            foldSeat(activeSeat);
            return true;
        }

        if (players[activeSeat].isReady(2)) {
            if (waitForDeal()) {
                applyAction(activeSeat);

                if (players[activeSeat].hasWaited(actionTimeout)) {
                    statusMessage = null;
                    players[activeSeat].resetTimer();
                    return true;
                }

            }
        }
        // Redrawn every frame until the turn ends.
        Screen.drawPlayer(players[activeSeat]);

        return false;
    }

    //shows each player in turn, then the queued messages
    public static void processMessages() {

        Screen.g.setColor(255, 255, 255);

        if (currentPlayer < 5) {
            if (players[currentPlayer] != null) {

                if (pendingMessages.contains(players[currentPlayer].name)) {

                    statusMessage = Texts.playerOutText;
                } else {
                    statusMessage = null;
                }
                Screen.drawPlayer(players[currentPlayer]);

                if (players[currentPlayer].isReady(1)) {
                    if (players[currentPlayer].hasWaited(0)) {
                        players[currentPlayer].resetTimer();
                        currentPlayer++;
                    }
                }
            } else {
                currentPlayer++;
            }
        } else {
            if (pendingMessages.size() > 0) {
                setDelay(20);
                statusMessage = (String) pendingMessages.elementAt(0);

                pendingMessages.removeElementAt(0);
            } else {
                // With the queue empty, it resets the presentation and moves on to dealing in
                // state 3.
                pendingMessages = new Vector();
                currentPlayer = 0;
                changeState((short) 3);
            }
        }
    }

    /**
     * Sends the game back to state 1 whenever messages are queued, so the removals queued by
     * handleKey are announced before play continues; state 4 returns early when this is true.
     */
    public static boolean hasPendingMessages() {
        boolean hasToShow = false;

        if (pendingMessages.size() > 0) {

            changeState((short) 1);
            hasToShow = true;
        }
        return hasToShow;
    }

    /**
     * Advances one frame of whichever state is active.
     */
    public static void update() {
        HoldemPlayer player;

        int nextAction = 0;
        if (state == 1) {
            paintTable();

            if (showMessage(statusMessage)) {
                processMessages();
            }
        } else if (state == 3) {
            if (!started) {
                // The round must exist before nextSeat runs, because nextSeat calls
                // round.updateSeat.
                round = new BettingRound();

                humanSeat = nextSeat(humanSeat);
                statusMessage = new StringBuffer().append(Texts.dealerPrefix).append(players[humanSeat].name).
                        toString();

                activeSeat = humanSeat;
                players[humanSeat].isDealer = true;
                started = true;

            }
            raiseCount = 0;
            changeState((short) 4);

        } else if (state == 4) {
            if (hasPendingMessages()) {
                return;
            }
            // Nothing moves on until the current message's delay has run out; then a finished turn
            // either ends the betting or passes to the next unfolded seat with a fresh turn and a
            // default action.
            if (paintTable()) {

                if (playHumanTurn()) {

                    if (round.isBettingDone()) {
                        changeState((short) 6);
                    } else {
                        activeSeat = nextSeat(activeSeat);

                        players[activeSeat].hasActed = false;
                        round.updateSeat(activeSeat);
                        round.beginTurn(activeSeat);

                        nextAction = round.defaultAction(activeSeat);

                        players[activeSeat].action = nextAction;
                        actionTimeout = 30;
                    }
                }
            }

            //the human has folded: show the hint label
            if (players[0].folded) {
                Screen.g.setColor(255, 255, 255);
                Font font = Font.getFont(0, 1, 8);
                Screen.g.setFont(font);

                // Clips to the width of text 117 at the bottom left; for Chinese locales the text
                // is drawn one pixel higher inside the same clip.
                Screen.g.setClip(7,
                        (canvas.getHeight() - font.getHeight() - 2),
                        font.stringWidth(Strings.get(117)),
                        font.getHeight());
                String locale = System.getProperty("microedition.locale");
                if (locale.equals("zh-CN") || locale.equals("zh-HK") || locale.equals("zh-TW")) {
                    Screen.drawText(Strings.get(117),
                            7, (canvas.getHeight() - font.getHeight() - 3), 0);
                } else {
                    Screen.drawText(Strings.get(117),
                            7, (canvas.getHeight() - font.getHeight()), 0);
                }
            }
        } else if (state == 6) {
            paintTable();

            // Pays the winners one at a time with their share. Each one joins showdownQueue, and
            // after a payout finishes a 10-frame delay starts and the next winner's hasActed is
            // cleared.
            if (round.winners.size() > 0) {
                player = (HoldemPlayer) round.winners.elementAt(0);
                if (!showdownQueue.contains(player)) {
                    showdownQueue.addElement(player);
                }
                if (collectBet(player, BettingRound.share)) {
                    round.winners.removeElementAt(0);
                    setDelay(10);
                    if (round.winners.size() > 0) {
                        player = (HoldemPlayer) round.winners.elementAt(0);
                        player.hasActed = false;
                        statusMessage = null;
                    }
                }
            } else {
                //cycle through the winners
                player = (HoldemPlayer) showdownQueue.elementAt(0);

                if (player.isReady(2000)) {

                    if (showdownQueue.size() > 1) {
                        if (player.hasWaited(50)) {

                            player.resetTimer();
                            showdownQueue.removeElementAt(0);
                            showdownQueue.addElement(player);
                        }
                    }
                }

                Screen.drawPlayer(player);

                if (round.wonByFold) {
                    // Text 144 is the name that identifies the human; a fold win and a showdown
                    // win use different texts.
                    if (player.name.equals(Strings.get(144))) {
                        statusMessage = Strings.get(143);
                    } else {
                        statusMessage = Strings.format(142, new String[]{player.name});
                    }
                } else {
                    //winning hand name shown
                    if (player.name.equals(Strings.get(144))) {
                        statusMessage = Strings.format(160, new String[]{
                                            Texts.handNames[player.handRank]});
                    } else {
                        statusMessage = Strings.format(126, new String[]{
                                            player.name, Texts.handNames[player.handRank]});
                    }
                }
                Screen.endFrame();

                Screen.g.setFont(Config.hintFont);
                Screen.drawText(Texts.continueHint, 5, Config.screenHeight - Config.hintFont.getHeight(), 0);
                Screen.g.setFont(Config.smallFont);

            }
        } else if (state == 8) {
            Screen.beginFrame();
            inGame = false;
            roundActive = false;
            // Only level 4 with chips left counts as a win.
            if (level == 4 &&
                    players[0].chips > 0) {
                statusMessage = Texts.winText;
            } else {
                statusMessage = Texts.loseText;
            }
            showMessage(statusMessage);
        }
    }

    /***
     * Pays the share of the pot to a winner and announces the result.
     * Returns true once the payout delay has passed.
     */
    public static boolean collectBet(HoldemPlayer player, int betAmount) {

        // First ready frame: pays betAmount once (guarded by `paid`) and starts an 8-frame timer.
        // Each later ready frame counts it down, so the method returns true 8 ready frames after
        // the payout and re-arms the timer for the next winner.
        boolean isPlayed = false;
        boolean isHuman = player.name.equals(Strings.get(
                144));

        if (player.isReady(2)) {
            if (!player.paid) {
                if (isHuman) {
                    Sound.getInstance().play(2);
                } else {
                    Sound.getInstance().play(0);
                }
                player.chips += betAmount;
                player.paid = true;
                player.hasActed = true;

                betTimer = 8;
            } else {
                betTimer--;
                if (betTimer <= 0) {
                    isPlayed = true;
                }
            }
        }

        Screen.drawPlayer(player);

        if (round.wonByFold) {
            if (isHuman) {
                statusMessage = Strings.get(143);
            } else {
                statusMessage = Strings.format(142, new String[]{player.name});
            }
        } else {
            if (isHuman) {
                statusMessage = Strings.format(160, new String[]{Texts.handNames[player.handRank]});
            } else {
                statusMessage = Strings.format(126, new String[]{player.name, Texts.handNames[player.handRank]});
            }
        }

        if (isPlayed) {
            betTimer = 8;
            return true;
        } else {
            return false;
        }
    }

    /***
     * Creates the computer opponents and gives them chips.
     */
    public static void dealPlayers() {

        // Seat 1 is on the left at baseY, seat 2 on the left at the top, seat 3 on the right at
        // the top and seat 4 on the right at baseY. A seat whose place call fails stays empty and
        // gets no chips.
        int cardX = -Screen.spriteWidth(29);
        HoldemPlayer p;

        for (int i = 1; i < 5; i++) {

            p = new HoldemPlayer();
            players[i] = p;

            int x = cardX;
            short y = HoldemPlayer.baseY;

            if (i == 2) {
                y = 0;
            } else if (i == 3) {
                x = Config.rightX;
                y = 0;
            } else if (i == 4) {
                x = Config.rightX;
            }

            if (!players[i].place(x, y)) {
                players[i] = null;
            } else {
                players[i].drawX = 0;
                players[i].drawY = 0;
            }
            if (players[i] != null) {
                // Starting chips depend on the current level.
                players[i].chips = Config.startingChips[level];
                players[i].startChips = players[i].chips;
            }
        }
    }

    //avatar indices run from 7 to 26 and wrap around
    protected static short nextCardIndex(short card) {
        // 26 wraps to 7.
        card++;
        if (card > 26) {
            card = 7;
        }
        return card;
    }

    /**
     * 7 wraps to 26, the inverse of nextCardIndex.
     */
    protected static short previousCardIndex(short card) {
        card--;
        if (card < 7) {
            card = 26;
        }
        return card;
    }

    /**
     * Dispatches a key by state, using the negative key codes named below for soft and arrow keys.
     * The right soft key always calls onBackKey, and the state handling still runs after it.
     */
    protected static void handleKey(int j) {
        int avatarIndex = 0, removed = 0;
        final int KEY_LEFT = -3;
        final int KEY_RIGHT = -4;
        final int KEY_UP = -1;
        final int KEY_DOWN = -2;
        final int LEFT_SOFT_KEY = -6;
        final int RIGHT_SOFT_KEY = -7;
        final int FIRE_KEY = -5;

        if (j == RIGHT_SOFT_KEY) {
            GameCanvas.owner.onBackKey();
        }
        if (HoldemGame.state == 0) {
            //choose the avatar
            if (j == KEY_LEFT) {
                Sound.getInstance().play(3);
                HoldemGame.players[0].avatar =
                        HoldemGame.previousCardIndex(HoldemGame.players[0].avatar);
            } else if (j == KEY_RIGHT) {
                Sound.getInstance().play(1);
                HoldemGame.players[0].avatar =
                        HoldemGame.nextCardIndex(HoldemGame.players[0].avatar);
            } else if (j == LEFT_SOFT_KEY) {
                // Confirming the avatar enters state 1, records the avatar offset as the
                // constructor does, and deals the opponents again.
                HoldemGame.changeState((short) 1);
                avatarIndex = HoldemGame.players[0].avatar - 7;
                HoldemPlayer.chosenAvatars.addElement(
                        new StringBuffer().append("").append(avatarIndex).toString());

                HoldemGame.dealPlayers();
                Sound.getInstance().play(0);

            }

        } else if (HoldemGame.state == 2) {
            // no keys are handled in this state
        } else if (HoldemGame.state == 4) {
            // Keys pick buttons only while the menu is up and nothing is selected yet. Digits 1 to
            // 5 select by number; up and down wrap the focus within 1 to the button count, and
            // fire selects the focused button and puts the focus back on 1.
            if (waitingForAction && MenuButton.selected < 0) {
                if (j == '1') {
                    MenuButton.select(1);
                } else if (j == '2') {
                    MenuButton.select(2);
                } else if (j == '3') {
                    MenuButton.select(3);

                } else if (j == '4') {
                    MenuButton.select(4);

                } else if (j == '5') {
                    MenuButton.select(5);

                } else if (j == KEY_DOWN) {
                    if (MenuButton.getFocus() >= menuItems.length) {
                        MenuButton.setFocus(1);
                    } else {
                        MenuButton.setFocus(MenuButton.getFocus() + 1);
                    }
                } else if (j == KEY_UP) {
                    if (MenuButton.getFocus() <= 1) {
                        MenuButton.setFocus(menuItems.length);
                    } else {
                        MenuButton.setFocus(MenuButton.getFocus() - 1);
                    }
                } else if (j == FIRE_KEY) {
                    MenuButton.select(MenuButton.getFocus());
                    MenuButton.setFocus(1);
                }
            }
            if (players[0].folded) {
                if (j == LEFT_SOFT_KEY || j == FIRE_KEY) {
                    runComputerTurns();
                }
            }

            // Any key in state 4 shortens the wait after an action, so the turn passes on the next
            // check.
            actionTimeout = 1;
        } else if (HoldemGame.state == 6) {
            if (j == LEFT_SOFT_KEY || j == FIRE_KEY) {
                // Continue works only once every winner has been paid. Having chips equal to or
                // below the level's minimum bet counts as broke: with a minimum of 10, a player
                // with 10 chips is out.
                if (round.winners.size() <= 0) {
                    //remove the players who cannot pay the minimum bet
                    removed = 0;
                    round.wonByFold = false;
                    for (int i = 0; i < 5; i++) {
                        if (players[i] != null) {
                            if (players[i].chips <= Config.minimumBets[HoldemGame.level]) {
                                if (i == 0) {
                                    HoldemGame.changeState((short) 8);
                                    return;
                                } else {
                                    // The text queued here is shown later, when hasPendingMessages
                                    // switches state 4 back to state 1.
                                    HoldemGame.pendingMessages.addElement(Strings.format(106, new String[]{HoldemGame.players[i].name}));
                                    HoldemGame.players[i] = null;
                                    removed++;
                                }
                            }
                            if (HoldemGame.players[i] != null) {
                                HoldemGame.players[i].resetTimer();
                                // Surviving players go back to their home positions with fresh
                                // timers for the next hand.
                                HoldemGame.players[i].drawX =
                                        HoldemGame.players[i].homeX;
                                HoldemGame.players[i].drawY =
                                        HoldemGame.players[i].homeY;
                            }
                        } else {
                            // Empty seats count as removed, so `removed` is 4 when no opponent is
                            // left.
                            removed++;
                        }
                    }
                    //every opponent is out: the human wins
                    if (removed == 4) {

                        players[0].addChips(BettingRound.pot);
                        HoldemGame.changeState((short) 8);
                        return;
                    }
                    // Clearing `started` makes state 3 build a new round and pass the dealer on.
                    started = false;
                    HoldemGame.changeState((short) 3);
                }
            }
        }


    }

    /**
     * Applies the same broke rule to seats 1 to 4 without queuing messages. With two seats already
     * empty and two opponents at or below the minimum, `removed` reaches 4, and the human collects
     * the pot and the game ends.
     */
    public static void removeBrokePlayers() {
        int removed = 0;
        if (round != null) {
            round.wonByFold = false;
        }
        for (int i = 1; i < 5; i++) {
            if (players[i] != null) {
                if (players[i].chips <= Config.minimumBets[HoldemGame.level]) {
                    removed++;
                    players[i] = null;
                }
            } else {
                removed++;
            }
        }

        // every opponent is out: the human wins
        if (removed == 4) {

            players[0].addChips(BettingRound.pot);
            HoldemGame.changeState((short) 8);
        }

    }


}
