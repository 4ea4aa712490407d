/*
 * A per-frame state machine for a five-seat hold'em table. It keeps all of its state in static
 * fields shared with HoldemCanvas, HoldemGame, Player2 and Seat. tick() runs the current phase:
 * state 1 slides each player into place and shows queued messages, state 3 builds a HoldemGame and
 * picks the first player, state 4 runs one betting turn at a time, state 6 pays the winners and
 * cycles through them, and state 8 shows the end message. handleKey() feeds key presses into the
 * same fields. The constructor must run before tick(), since it creates the queues and the players
 * array, and state 3 must run before any code that reads table.
 */
package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.common.Card;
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

public class HoldemGame2 
{
    /**
     * Current phase. tick() handles 1, 3, 4, 6 and 8, and handleKey also reacts to 0 and does
     * nothing in 2. It stays -1 until the constructor calls setState(1).
     */
    static short state = -1;
    public static int lastKey = 0;
    public static int round;
    /**
     * Strings shown one at a time at the end of state 1. A non-empty queue during state 4 sends
     * play back to state 1 through hasQueuedMessages.
     */
    private static Vector messageQueue;
    /**
     * Winners already paid in state 6, shown in rotation until the next key press starts a new
     * hand.
     */
    private static Vector pendingPlayers;
    /**
     * Five slots. Index 0 is always the human player passed to the constructor, and null marks an
     * empty seat.
     */
    public static Player2[] players;
    /**
     * Horizontal pixel offset of the status text, updated on every drawStatus call for long
     * messages.
     */
    public static int scrollX = -100;
    static HoldemCanvas gameCanvas;
    /**
     * Next slot, from 0 to 5, that updateDealing animates into place. Reaching 5 ends the dealing
     * animation.
     */
    private static int dealIndex = 0;
    public static int tableX = 0, tableY = 0;
    public static int cardSpacing = 0;
    public static int cardWidth = 25, maxFolds = 3, cardHeight = 25;
    public static boolean redraw = false;
    /**
     * Five entries drawn along the table row by drawSeats. setState(6) touches every one, so all
     * five must be non-null by then.
     */
    public static Card[] seats;
    public static HoldemGame table;   
    /**
     * Starts at -1 so that nextActivePlayer(-1) begins its search at slot 0.
     */
    public static int activePlayer;  
    /**
     * Seat whose turn state 4 is currently running.
     */
    public static int currentIndex;
    public static boolean dealing = false;
    public static boolean roundOver = false;
    public static boolean started = false;
    public static String statusMessage = null;
    private static String lastMessage = null;
    /**
     * Frame budget for the move after an action. It is reset to 30 at each new turn, and any key
     * in state 4 drops it to 1.
     */
    static int actionTimeout = 30;
    static int minPlayers = 2; 
    /**
     * Frames that drawStatus still returns false for. It is set through setPause.
     */
    private static int pauseFrames = 0;    
    public static int scoreCounter = 0;   
    public static int actionCount = 0;
    /**
     * Index into the GameUtil tier arrays for bets, prizes and the bust limit. State 8 treats
     * level 4 as the finished run.
     */
    public static short stakeLevel = 0;
    /**
     * Choices for the human's current turn. The array is rebuilt only while Seat.hasTarget is
     * false.
     */
    private static Seat[] menuItems;
    private static boolean menuOpen = false;
    /**
     * Frames left before collectBet reports a payout as finished.
     */
    private static short countdown = 0;

    /**
     * Resets every static field, because a previous game leaves them set. It seats the human in
     * slot 0, creates the opponents through resetPlayers and enters state 1.
     */
    public HoldemGame2(HoldemCanvas canvas, Player2 player, int mapSelection)
    {
        stakeLevel = 0;
        dealing = true;
        roundOver = false;
        started = false;
        Player2.defaultX = 50;
        Player2.defaultY = 100;
        messageQueue = new Vector();
        pendingPlayers = new Vector();
        round = 1;
        menuOpen = false;
        Seat.hasTarget = false;
        actionCount = 0;
        statusMessage = null;
        activePlayer = -1;
        gameCanvas = canvas;
        players = new Player2[5];
        for(int i = 0; i < 5; i++)
            players[i] = null;
        players[0] = player;
        players[0].homeX = 50; 
        players[0].homeY = 100;
        Seat.defaultX = 95;
        Seat.defaultY = 120;        
        // A negative image width puts the human's target x just left of the screen edge plus 60
        // pixels.
        int cardOffset = -CardGraphics.getImageWidth(29);
                   
        // usedSlots is cleared before the human's slot is added below, so only this game's entries
        // are in it.
        Player2.resetUsedSlots();
                         
        players[0].targetX = cardOffset + 60;
        players[0].targetY = GameUtil.screenHeight - CardGraphics.getImageHeight(29) - 60;
        tableX = 50;
        tableY = GameUtil.screenHeight - CardGraphics.getImageHeight(5);
        cardSpacing = CardGraphics.getImageWidth(5) / 2;
        // Seat values run from 7 to 26 (see nextSeat). seat - 7 turns them into 0 to 19; for
        // example, seat 12 is recorded as "5".
        players[0].seat = (short)SettingsStore.getSetting((short)254);
        int j = ((int)players[0].seat - 7);
        Player2.usedSlots.addElement((new StringBuffer()).append("").append(j).toString());
        resetPlayers();
        // The human's chips and start chips both come from stored setting 253, while opponents get
        // their chips from prizeTiers in resetPlayers.
        players[0].chips = SettingsStore.getSetting((short)253);
        players[0].startChips = players[0].chips;
        HoldemGame.totalPot = 0;
        setState((short)1);
    }
    
    public static int getPlayerChips()
    {
        if(players[0] != null)
            return players[0].chips;
        else            
            return 0;
    }

    /**
     * Runs the entry work for a new state. The new value is stored only at the end, so the calls
     * inside still see the old state.
     */
    public static void setState(short state)
    {
        // Entering dealing. It hides every seat card, restarts the slot walk at 0, holds the
        // status for 12 frames and zeroes each player's current position so updateDealing animates
        // them in again.
        if(state == 1)
        {
            if(seats != null)
            {
                int i = 0;
                do
                {
                    if(i >= seats.length)
                        break;
                    if(seats[i] != null)
                        seats[i].active = false;
                    i++;
                } while(true);
            }
            dealIndex = 0;
            roundOver = true;
            setPause(12);
            int newLevel = stakeLevel + 1;
            for(int i = 0; i < 5; i++)
                if(players[i] != null)
                {
                    players[i].curX = 0;
                    players[i].curY = 0;
                }

        } else
        if(state == 6)
        {
            // Entering payout. Each winning hand gets the same share of the pot by integer
            // division; for example, totalPot 300 with two best hands gives dealCount 150, and 301
            // would also give 150.
            table.resetRound();
            pendingPlayers.removeAllElements();
            // The pot is split evenly between all winning hands
            if(table.bestHands.size() > 1)
            {
                HoldemGame.dealCount = HoldemGame.totalPot / table.bestHands.size();
            } else
            {
                HoldemGame.dealCount = HoldemGame.totalPot;
            }
            // The pot is cleared before payout, because collectBet credits dealCount straight to
            // the winners.
            HoldemGame.totalPot = 0;
            for(int i = 0; i < 5; i++)
                if(players[i] != null)
                {
                    table.rankPlayer(i);
                    players[i].phase = 1;
                    players[i].hand.phase = 1;
                    players[i].tempHand.phase = 1;
                }

            // Unlike the players loop, this one has no null check, so seats must be fully filled.
            for(int i = 0; i < 5; i++)
                seats[i].phase = 1;

            table.resetRound();
        } else
        if(state == 8)
        {
            // Entering the end state saves the canvas state first, then asks the midlet to reset
            // the table.
            gameCanvas.saveState();
            HoldemCanvas.midlet.resetTable();
        }
        HoldemGame2.state = state;
    }
    
    /**
     * Draws the status bar and returns true once the pause set by setPause has run out. A null
     * message draws only the bar and returns true at once, without touching the pause count.
     */
    public static boolean drawStatus(String message)
    {
        if(message == null)
        {
            CardGraphics.drawImageAt(0, 0, 6, 20);
            return true;
        }
        // Only a new message resets the scroll start. Redrawing the same message keeps its current
        // offset.
        if(!message.equals(lastMessage))
        {
            lastMessage = message;
            // When localized string 165 equals that code, long text enters from the left and moves
            // right; otherwise it enters at x 96 and moves left.
            if(Localizer.getString(165).equals("0031"))
                scrollX = -message.length() * 5;
            else
                scrollX = 96;
        }
        // Long messages scroll across the status bar
        if(message.length() > 40)
        {
            // Width is estimated at 5 pixels per character. For example, a 50-character message
            // moving left goes from 96 down to -250 in 8-pixel steps, then restarts at 96.
            if(Localizer.getString(165).equals("0031"))
            {
                scrollX += 8;
                if(scrollX >= 96)
                    scrollX = -(message.length() * 5);
            } else
            {
                scrollX -= 8;
                if(scrollX <= -(message.length() * 5))
                    scrollX = 96;
            }
        } else
        {
            scrollX = 0;
        }
        CardGraphics.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        CardGraphics.graphics.setColor(255, 255, 255);
        CardGraphics.drawImageAt(0, 0, 6, 20);
        CardGraphics.graphics.drawString(message, scrollX + 3, 4, Graphics.TOP | Graphics.LEFT);
        // Post-decrement: after setPause(12), twelve calls return false and the thirteenth returns
        // true, leaving the count at 0.
        if(pauseFrames-- <= 0)
        {
            pauseFrames = 0;
            return true;
        } else
        {
            return false;
        }
    }
    
    public static void setPause(int frames)
    {
        pauseFrames = frames;
    }
    
    /**
     * Returns the first seated player after seat, wrapping from 4 to 0, who is not allIn. For
     * example, from seat 4 it checks slot 0 first. Every seated player it passes is marked through
     * markDealer, and allIn players are also marked done through foldPlayer. At least one seated
     * player must not be allIn for the search to stop.
     */
    public static int nextActivePlayer(int seat)
    {
        if(++seat >= 5)
            seat = 0;
        if(players[seat] != null)
        {
            table.markDealer(seat);
            if(players[seat].allIn)
                foldPlayer(seat);
            else
                return seat;
            return nextActivePlayer(seat);
        } else
        {
            return nextActivePlayer(seat); 
        }
    }
    
    /**
     * Redraws the whole table and returns drawStatus's result, so true means the current status
     * pause is over. During payout (state 6) the pot box, the opponent strip and the human panel
     * are left out.
     */
    public static boolean updateTable()
    {
        CardGraphics.drawBackground();
        if(state != 6)
        {
            int cy = 0;
            int py = 27;
            CardGraphics.drawImageAt(cy, py, 28, 0);
            CardGraphics.drawNumber((new StringBuffer()).append("").append(HoldemGame.totalPot).toString(), cy + 4, py + 16, true);
            // Slots 1 to 4 are drawn in a strip from left to right. An empty slot gets a black
            // label, an allIn player a black label and a busted player a grey one, each with its
            // own localized text.
            for(int i = 1; i < 5; i++)
            {
                Player2 seat = players[i];
                if(seat == null)
                {
                    CardGraphics.graphics.setColor(0, 0, 0);
                    CardGraphics.graphics.fillRect(21 + i * 32, py + 5, 30, 18);
                    CardGraphics.graphics.setColor(255, 255, 255);
                    CardGraphics.graphics.setFont(GameUtil.smallFont);
                    CardGraphics.drawText(Localizer.getString(92), 24 + i * 32, py + 7, 0);
                } else
                {
                    CardGraphics.drawRotatedImage(20 + i * 31, py, seat.seat, seat.phase, 0);
                    if(seat.allIn)
                    {
                        CardGraphics.graphics.setColor(0, 0, 0);
                        CardGraphics.graphics.fillRect(21 + i * 31, py + 5, 30, 18);
                        CardGraphics.graphics.setColor(255, 255, 255);
                        CardGraphics.graphics.setFont(GameUtil.smallFont);
                        CardGraphics.drawText(Localizer.getString(55), 24 + i * 31, py + 7, 0);
                    } else
                    if(seat.busted)
                    {
                        CardGraphics.graphics.setColor(80, 80, 80);
                        CardGraphics.graphics.fillRect(21 + i * 32, py + 5, 30, 18);
                        CardGraphics.graphics.setColor(255, 255, 255);
                        CardGraphics.graphics.setFont(GameUtil.smallFont);
                        CardGraphics.drawText(Localizer.getString(8), 24 + i * 32, py + 7, 0);
                    }  
                }
            }
            // The human panel appears only once the human has reached its target position.
            if(players[0].isAtTarget())
                drawHumanPanel();
        }
        CardGraphics.resetClip();
        drawSeats();
        return drawStatus(statusMessage); 
    }
    
    /**
     * Draws the human's panel with avatar, phase and chip count near the bottom of the screen, 60
     * pixels up.
     */
    private static void drawHumanPanel()
    {
        CardGraphics.drawPlayerPanel(players[0]);
        int cx = 0;
        int cy = GameUtil.screenHeight - 60;
        CardGraphics.drawImageAt(cx, cy, 37, 0);
        CardGraphics.drawRotatedImage(cx + 6, cy + 21, players[0].seat, players[0].phase, 0);
        CardGraphics.drawNumber((new StringBuffer()).append("").append(players[0].chips).toString(), cx + 5, cy + 4, true);
    }
    
    /**
     * Carries out the action code stored in player.action, sets the matching status text and
     * sound, and then marks the player done through foldPlayer. finishPlayerTurn calls it on every
     * frame until the move ends, so the active check makes the action run only once per turn.
     */
    private static void processPlayerTurn(int index)
    {
        Player2 player = players[index];
        // 1 for slot 0, the human, and 0 otherwise. It picks between first-person and named status
        // strings.
        int isHuman = index != 0 ? 0 : 1;
        if(player.active)
            return;
        if(player.action == 32)
        {
            // The player must have more chips than the tier stake. Otherwise the action becomes
            // 128 and the recursive call handles it as going all in.
            if(player.chips > GameUtil.betsTier1[stakeLevel])
            {
                table.raiseBy(index, GameUtil.betsTier1[stakeLevel]);
            } else
            {
                player.action = 128;
                processPlayerTurn(index);
            }
            if(isHuman != 0)
                statusMessage = Localizer.getString(146, new String[] {
                    (new StringBuffer()).append("").append(player.bet).toString(), Labels.betText
                });
            else                
                statusMessage = Localizer.getString(97, new String[] {
                    player.name, (new StringBuffer()).append("").append(player.bet).toString(), Labels.betText
                });
            SoundPlayer.playSound(3);
        } else
        if(player.action == 64)
        {
            if(player.chips > GameUtil.betsTier2[stakeLevel])
            {
                table.raiseBy(index, GameUtil.betsTier2[stakeLevel]);
            } else
            {
                player.action = 128;
                processPlayerTurn(index);
            }
            if(isHuman != 0)
                statusMessage = Localizer.getString(146, new String[] {
                    (new StringBuffer()).append("").append(player.bet).toString(), Labels.bustText
                });
            else
                statusMessage = Localizer.getString(97, new String[]
                {
                    player.name, (new StringBuffer()).append("").append(player.bet).toString(), Labels.bustText
                });
            SoundPlayer.playSound(1);
        } else 
        if(player.action == 1)
        {
            // Action 1 collects the player's bet. If nothing had to be paid, the action becomes 2,
            // and the separate if below then reports it as that action. This is why the next test
            // is not part of the else chain.
            table.collectBet(index);
            if(player.bet != 0)
            {
                // Round 0 reports the amount paid, while later rounds use a fixed string without
                // the amount.
                if(table.roundIndex == 0)
                {
                    if(isHuman != 0)
                        statusMessage = Localizer.getString(145, new String[]
                        {
                            (new StringBuffer()).append("").append(player.bet).toString()
                        });
                    else
                        statusMessage = Localizer.getString(96, new String[]
                        {
                            player.name, (new StringBuffer()).append("").append(player.bet).toString()
                        });
                } else
                if(isHuman != 0)
                    statusMessage = Localizer.getString(148);
                else
                    statusMessage = Localizer.getString(98, new String[]
                    {
                        player.name
                    });
                SoundPlayer.playSound(1);
            } else
            {
                player.action = 2;
            }
        }
        if(player.action == 2)
        {
            if(isHuman != 0)
                statusMessage = Localizer.getString(150);
            else
                statusMessage = Localizer.getString(100, new String[]
                {
                    player.name
                });
            SoundPlayer.playSound(3);
        } else 
        if(player.action == 4)
        {
            if(isHuman != 0)
                statusMessage = Localizer.getString(152);
            else
                statusMessage = Localizer.getString(102, new String[]
                {
                    player.name
                });
            SoundPlayer.playSound(3);
        } else
        if(player.action == 128)
        {
            table.betOrAllIn(index, player.chips);
            if(isHuman != 0)
                statusMessage = Localizer.getString(153);
            else
                statusMessage = Localizer.getString(103, new String[]
                {
                    player.name
                });
            SoundPlayer.playSound(0);
        } else
        if(player.action == 512)
        {
            // Action 512 bets the chip count of the player returned by secondRichest, or the
            // player's own chips when that returns -1.
            int next = table.secondRichest();
            if(next == -1)
                next = index;
            table.bet(index, players[next].chips);
            if(isHuman != 0)
                statusMessage = Localizer.getString(153);
            else
                statusMessage = Localizer.getString(103, new String[]
                {
                    player.name
                });
            SoundPlayer.playSound(0);
        } else
        if(player.action == 8)
        {
            // Action 8 raises by minBet. diff is the bet left after minBet: 0 picks the strings
            // 145 and 96, and anything else picks 149 and 99. For example, a bet of 50 with minBet
            // 20 gives diff 30.
            table.raiseBy(index, HoldemGame.minBet);
            int diff = player.bet;
            diff -= HoldemGame.minBet;
            if(isHuman != 0)
            {
                if(diff == 0)
                    statusMessage = Localizer.getString(145, new String[]
                    {
                        (new StringBuffer()).append("").append(HoldemGame.minBet).toString()
                    });
                else
                    statusMessage = Localizer.getString(149, new String[]
                    {
                        (new StringBuffer()).append("").append(HoldemGame.minBet).toString()
                    });
            } else
            if(diff == 0)
            {
                statusMessage = Localizer.getString(96, new String[]
                {
                    player.name, (new StringBuffer()).append("").append(HoldemGame.minBet).toString()
                });
            } else
            {
                statusMessage = Localizer.getString(99, new String[]
                {
                    player.name, (new StringBuffer()).append("").append(HoldemGame.minBet).toString()
                });
            }
            SoundPlayer.playSound(4);    
        } else
        if(player.action == 16)
        {
            // Action 16 reports the card name at callAmount and counts the action in actionCount.
            if(isHuman != 0)
                statusMessage = Localizer.getString(154, new String[]
                {
                    Labels.cardNames[player.callAmount]
                });
            else
                statusMessage = Localizer.getString(104, new String[] {
                    player.name, Labels.cardNames[player.callAmount]
                });  
            SoundPlayer.playSound(3);
            actionCount++;
        }
        foldPlayer(index);
    }
    
    /**
     * Draws the five seat entries left to right, starting at tableX + 1 and stepping cardSpacing +
     * 1 pixels, which is half the width of image 5 plus one. Nothing is drawn until
     * HoldemGame.ready is set.
     */
    private static void drawSeats()
    {
        if(!HoldemGame.ready)
            return;
        int dx = tableX + 1;
        for(int i = 0; i < 5; i++)
        {
            CardGraphics.drawSeatBet(dx, tableY, seats[i]);
            dx += cardSpacing + 1;
        }
    }
    
    /**
     * Finishes the hand without the human, whose player is marked allIn. Each live opponent either
     * leaves the hand with a one-in-three chance, capped by folded < remaining - 1, or pays
     * betsTier3[0], never more than its chips, once for every round from roundIndex up to 3; from
     * round 1 that is three payments. Play then jumps straight to the showdown.
     */
    private static void playBots()
    {
        // Marking the human allIn means nextActivePlayer and finishPlayerTurn skip slot 0 from now
        // on.
        players[0].allIn = true;
        Random rand = new Random();
        int remaining = 0;
        for(int i = 1; i < 5; i++)
            if(players[i] != null && !players[i].busted)
                remaining++;
        int folded = 0;
        for(int i = 1; i < 5; i++)
        {
            System.out.println((new StringBuffer()).append("PLayer: ").append(i).toString());
            if(players[i] != null && !players[i].busted)
            {
                // At least one opponent always stays in the hand
                if(rand.nextInt(3) == 1 && folded < remaining - 1)
                {
                    System.out.println("folding");
                    players[i].allIn = true;
                    folded++;
                } else
                {
                    System.out.println("betting");
                    // Pays once for each round from roundIndex to 3 inclusive. For example,
                    // roundIndex 2 gives two payments, and with 30 chips against a stake of 40
                    // only 30 is paid, then 0.
                    int r = table.roundIndex;
                    do
                    {
                        if(r > 3)
                            break;
                        int pay = Math.min(GameUtil.betsTier3[0], players[i].chips);
                        players[i].chips -= pay;
                        HoldemGame.totalPot += pay;
                        r++;
                    } while(true);
                }
            }
        }
        // Goes straight to payout, bypassing the remaining betting turns.
        setState((short)6);
    }
    
    /**
     * Returns true when no menu is needed or the human's choice has been made. It returns false on
     * each frame the menu is still animating. No menu is needed in three cases: round 0 when slot
     * 0 is the active player and no action is pending; the current player's action is not 256 and
     * no menu is open; or roundIndex is 4 or more.
     */
    public static boolean updateHandSelection()
    {
        if(table.roundIndex == 0 && activePlayer == 0 && !table.pendingAction || players[currentIndex].action != 256 && !menuOpen || table.roundIndex >= 4) 
            return true;
        menuOpen = true;
        if(!Seat.hasTarget)
        {
            // Build one menu entry per allowed action bit
            int numPlayers = 0;
            // Counts the set bits of the allowed-action flags by testing 1, 2, 4 and so on up to
            // the flag value. For example, flags 11 (bits 1, 2 and 8) give three entries.
            int count = table.actionFlags(0);
            for(int i = 1; i <= count; i <<= 1)
            {
                if((i & count) == i)
                    numPlayers++;
            }

            menuItems = new Seat[numPlayers];
            Seat.targetCount = menuItems.length;
            int index = 0;
            // Amount the human still has to match. For example, currentBet 40 with raise 10 gives
            // 30, and the raise entry then shows 30 + minBet.
            int diff = table.currentBet - players[0].raise;
            // Entries are added in the fixed order 2, 1, 8, 128, 512, 4, and each stores its
            // action code in bet for use when it is chosen.
            if((count & 2) == 2)
            {
                menuItems[index] = new Seat((short)index, Labels.winText);
                menuItems[index++].bet = 2;
            }
            if((count & 1) == 1)
            {
                String text = Labels.tableText;
                if(table.roundIndex == 0)
                    text = Labels.buyInText;
                menuItems[index] = new Seat((short)index, text, diff);
                menuItems[index++].bet = 1;
            }
            if((count & 8) == 8)
            {
                String text = Labels.loseText;
                if(diff == 0)
                    text = Labels.buyInText;
                menuItems[index] = new Seat((short)index, text, diff + HoldemGame.minBet);
                menuItems[index++].bet = 8;
            }
            if((count & 0x80) == 128)
            {
                menuItems[index] = new Seat((short)index, Labels.pushText);
                menuItems[index++].bet = 128;
            }
            if((count & 0x200) == 512)
            {
                menuItems[index] = new Seat((short)index, Labels.blackjackText);
                menuItems[index++].bet = 512;
            }
            if((count & 4) == 4)
            {
                menuItems[index] = new Seat((short)index, Labels.drawText);
                menuItems[index++].bet = 4;
            }
            Seat.hasTarget = true;
        }
        if(players[0].moveHome(2))
        {
            int done = 0;
            int i = 0;
            do
            {
                if(i >= menuItems.length)
                    break;
                if(Seat.targetIndex < 0)
                {
                    // Before a choice, the entries stack under defaultY 22 pixels apart: with
                    // defaultY 120, entry 0 sits at y 143 and entry 1 at y 165. After a choice,
                    // they all slide back to defaultY and stop being drawn as they arrive.
                    menuItems[i].moveTowards(Seat.defaultX, Seat.defaultY + (i + 1) * 23 - i);
                    menuItems[i].draw();
                } else
                if(!menuItems[i].moveTowards(Seat.defaultX, Seat.defaultY))
                    menuItems[i].draw();
                else
                    done++;
                i++;
            } while(true);
            // Only when every entry has arrived is Seat.targetIndex used as an index into
            // menuItems to set the player's action. Then the menu state is cleared for the next
            // turn.
            if(done == menuItems.length)
            {
                players[currentIndex].action = menuItems[Seat.targetIndex].bet;
                menuOpen = false;
                statusMessage = null;
                players[currentIndex].recordAction();
                Seat.resetSelection();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Marks the player as done for this turn. When that player is the active player and an action
     * is pending, the table is flagged as raised.
     */
    public static void foldPlayer(int playerIndex)
    {
        players[playerIndex].active = true;
        if(playerIndex == activePlayer && table.pendingAction)
            table.raised = true;
    }
    
    /**
     * Runs one frame of the current player's turn and returns true when the turn has ended. &&
     * binds tighter than ||, so an allIn player is always skipped, and a busted player is skipped
     * only before round 4.
     */
    public static boolean finishPlayerTurn()
    {
        if(players[currentIndex].allIn || players[currentIndex].busted && table.roundIndex < 4)
        {
            foldPlayer(currentIndex);
            return true;
        }
        // The action runs only after the player has moved home and the menu, if any, has returned
        // a choice. Then the turn lasts until the move given actionTimeout frames finishes.
        if(players[currentIndex].moveHome(2) && updateHandSelection())
        {
            processPlayerTurn(currentIndex);
            if(players[currentIndex].stepTowardTarget(actionTimeout))
            {
                statusMessage = null;
                players[currentIndex].recordAction();
                return true;
            }
        }
        CardGraphics.drawPlayerPanel(players[currentIndex]);
        return false;
    }

    /**
     * Animates slots 0 to 4 into place one at a time, then shows each queued message with a
     * 20-frame pause, then enters state 3. tick calls it only when the status pause is over, so
     * each queued message stays up for its pause.
     */
    public static void updateDealing()
    {
        CardGraphics.graphics.setColor(255, 255, 255);
        if(dealIndex < 5)
        {
            if(players[dealIndex] != null)
            {
                // While a player is entering, the rules text is shown if that player's name is in
                // the message queue.
                if(messageQueue.contains(players[dealIndex].name))
                    statusMessage = Labels.rulesText;
                else
                    statusMessage = null;
                CardGraphics.drawPlayerPanel(players[dealIndex]);
                // A slot advances only after both its move home and its step to target report
                // done.
                if(players[dealIndex].moveHome(1) && players[dealIndex].stepTowardTarget(0))
                {
                    players[dealIndex].recordAction();
                    dealIndex++;
                }
            } else
            {
                dealIndex++;
            }
        } else
        if(messageQueue.size() > 0)
        {
            setPause(20);
            statusMessage = (String)messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
        } else
        {
            // A fresh vector replaces the drained queue before the next hand starts.
            messageQueue = new Vector();
            dealIndex = 0;
            setState((short)3);
        }
    }

    /**
     * Besides answering, a non-empty queue switches play to state 1, which replays the dealing
     * animation and then shows the messages.
     */
    public static boolean hasQueuedMessages()
    {
        if(messageQueue.size() > 0)
        {
            setState((short)1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Runs one frame of the current state. The canvas is expected to call it repeatedly.
     */
    public static void tick()
    {
        if(state == 1)
        {
            updateTable();
            if(drawStatus(statusMessage))
                updateDealing();
        } else
        if(state == 3)
        {
            // A new HoldemGame and starting player are made only once per hand. handleKey clears
            // started after payout to force a fresh hand.
            if(!started)
            {
                table = new HoldemGame();
                activePlayer = nextActivePlayer(activePlayer);
                statusMessage = (new StringBuffer()).append(Labels.scoreLabel).append(players[activePlayer].name).toString();
                currentIndex = activePlayer;
                players[activePlayer].dealer = true;
                started = true;
            }
            actionCount = 0;
            setState((short)4);
        } else
        if(state == 4)
        {
            if(hasQueuedMessages())
                return;
            // updateTable is evaluated first, so a turn cannot progress until the status pause is
            // over.
            if(updateTable() && finishPlayerTurn())
            {
                // When settle reports the hand decided, play goes to payout. Otherwise the next
                // eligible player gets a fresh turn: active is cleared so processPlayerTurn will
                // run for them, and decideAction stores their action code.
                if(table.settle())
                {
                    setState((short)6);
                } else
                {
                    currentIndex = nextActivePlayer(currentIndex);
                    players[currentIndex].active = false;
                    table.markDealer(currentIndex);
                    table.advanceRound(currentIndex);
                    int action = table.decideAction(currentIndex);
                    players[currentIndex].action = action;
                    actionTimeout = 30;
                }
            }
            // While the human is allIn, a clipped one-line prompt is drawn near the bottom edge.
            if(players[0].allIn)
            {
                CardGraphics.graphics.setColor(255, 255, 255);
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                CardGraphics.graphics.setFont(font);
                CardGraphics.graphics.setClip(7, gameCanvas.getHeight() - 19, font.stringWidth(Localizer.getString(116)), font.getHeight());
                CardGraphics.drawText(Localizer.getString(116), 7, gameCanvas.getHeight() - 19, 0);
            }
        } else
        if(state == 6)
        {
            updateTable();
            // Winners are paid one at a time from the head of bestHands. Each stays in
            // pendingPlayers so it can be shown again later.
            if(table.bestHands.size() > 0)
            {
                Player2 seat = (Player2)table.bestHands.elementAt(0);
                if(!pendingPlayers.contains(seat))
                    pendingPlayers.addElement(seat);
                if(collectBet(seat, HoldemGame.dealCount))
                {
                    table.bestHands.removeElementAt(0);
                    setPause(10);
                    // Clearing active lets collectBet handle the next winner the same way.
                    if(table.bestHands.size() > 0)
                    {
                        Player2 seat2 = (Player2)table.bestHands.elementAt(0);
                        seat2.active = false;
                        statusMessage = null;
                    }
                }
            } else
            {
                // Cycle through the winners, showing each in turn
                Player2 seat = (Player2)pendingPlayers.elementAt(0);
                // The rotation moves only when there are at least two winners. The head is moved
                // to the back after its step finishes.
                if(seat.moveHome(2000) && pendingPlayers.size() > 1 && seat.stepTowardTarget(50))
                {
                    seat.recordAction();
                    pendingPlayers.removeElementAt(0);
                    pendingPlayers.addElement(seat);
                }
                CardGraphics.drawPlayerPanel(seat);
                if(table.finished)
                {
                    // A name equal to localized string 143 identifies the human and picks the
                    // first-person strings.
                    if(seat.name.equals(Localizer.getString(143)))
                        statusMessage = Localizer.getString(141);
                    else
                        statusMessage = Localizer.getString(142, new String[]
                        {
                            seat.name
                        });
                } else
                if(seat.name.equals(Localizer.getString(143)))
                {
                    statusMessage = Localizer.getString(159, new String[]
                    {
                        Labels.cardNames[seat.callAmount]
                    });
                } else
                {
                    statusMessage = Localizer.getString(125, new String[]
                    {
                        seat.name, Labels.cardNames[seat.callAmount]
                    });
                }
                CardGraphics.resetClip();
                CardGraphics.graphics.setFont(GameUtil.boldFont);
                CardGraphics.drawText(Labels.hintText, 5, GameUtil.screenHeight - 16, 0);
            }
        } else           
        if(state == 8)
        {
            CardGraphics.drawBackground();
            dealing = false;
            roundOver = false;
            // The success text needs stakeLevel 4 and chips left; every other way into state 8
            // gets the error text.
            if(stakeLevel == 4 && players[0].chips > 0)
                statusMessage = Labels.statusText;
            else
                statusMessage = Labels.errorText;
            drawStatus(statusMessage);
        }
    }

    /**
     * Pays amount to player once it has reached home, then waits 8 more frames before returning
     * true. For example, the frame of payout sets countdown to 8, and the eighth later frame
     * brings it to 0. player.ready guards the payout so chips are added only once per call
     * sequence.
     */
    public static boolean collectBet(Player2 player, int amount)
    {
        boolean isPlayer0 = player.name.equals(Localizer.getString(143));
        boolean done = false;
        if(player.moveHome(2))
        {
            if(!player.ready)
            {
                if(isPlayer0)
                    SoundPlayer.playSound(2);
                else
                    SoundPlayer.playSound(0);
                player.chips += amount;
                player.ready = true;
                player.active = true;
                countdown = 8;
            } else
            {
                countdown--;
                done = countdown <= 0;
            }
        }
        CardGraphics.drawPlayerPanel(player);
        if(table.finished)
        {
            if(isPlayer0)
                statusMessage = Localizer.getString(141);
            else
                statusMessage = Localizer.getString(142, new String[]
                {
                    player.name
                });
        } else
        if(isPlayer0)
            statusMessage = Localizer.getString(159, new String[]
            {
                Labels.cardNames[player.callAmount]
            });
        else
            statusMessage = Localizer.getString(125, new String[]
            {
                player.name, Labels.cardNames[player.callAmount]
            });
        if(done)
        {
            countdown = 8;
            return true;
        } else
        {            
            return false;
        }
    }

    /**
     * Fills slots 1 to 4 with new opponents. Slots 1 and 2 start off the left edge and slots 3 and
     * 4 at the right edge; slots 2 and 3 start at y 0, the others at defaultY. A slot for which
     * assignSlot returns false is left null.
     */
    public static void resetPlayers()
    {
        int cardOffset = -CardGraphics.getImageWidth(29);
        for(int i = 1; i < 5; i++)
        {
            players[i] = new Player2();
            int cx = cardOffset;
            short cy = Player2.defaultY;
            if(i == 2)
                cy = 0;
            else if(i == 3)
            {
                cx = GameUtil.screenWidth;
                cy = 0;
            } else
            if(i == 4)
                cx = GameUtil.screenWidth;
            if(!players[i].assignSlot(cx, cy))
            {
                players[i] = null;
            } else
            {
                players[i].curX = 0;
                players[i].curY = 0;
                players[i].chips = GameUtil.prizeTiers[stakeLevel];
                players[i].startChips = players[i].chips;
            }
        }
    }

    /**
     * Cycles through seat values 7 to 26, wrapping 26 to 7.
     */
    protected static short nextSeat(short seat)
    {
        short index = (short)(seat + 1);
        if(index > 26)
            index = 7;
        return index;
    }

    /**
     * Reverse of nextSeat, wrapping 7 to 26.
     */
    protected static short previousSeat(short seat)
    {
        short index = (short)(seat - 1);
        if(index < 7)
            index = 26;
        return index;
    }

    /**
     * Soft key 2 always goes to the midlet's back handling, whatever the state. The remaining keys
     * depend on the state.
     */
    protected static void handleKey(int key)
    {
        if(key == FullCanvas.KEY_SOFTKEY2)
            HoldemCanvas.midlet.onBackKey();
        if(state == 0)
        {
            // In state 0, key codes -3 and -4 step the human's seat backward and forward.
            if(key == -3)
            {
                SoundPlayer.playSound(3);
                players[0].seat = previousSeat(players[0].seat);
            } else
            if(key == -4)
            {
                SoundPlayer.playSound(1);
                players[0].seat = nextSeat(players[0].seat);
            } else
            if(key == FullCanvas.KEY_SOFTKEY1)
            {
                // Confirming the seat records it in usedSlots as seat - 7 before resetPlayers
                // creates the opponents.
                setState((short)1);
                int j = players[0].seat - 7;
                Player2.usedSlots.addElement((new StringBuffer()).append("").append(j).toString());
                resetPlayers();
                SoundPlayer.playSound(0);
            }
        } else if(state != 2) {
            if(state == 4)
            {
                if(menuOpen && Seat.targetIndex < 0)
                {
                    // Keys 1 to 5 choose menu entries 1 to 5 directly; up and down wrap the
                    // highlighted number within 1 to menuItems.length.
                    if(key == Canvas.KEY_NUM1)
                        Seat.selectTarget(1);
                    else if(key == Canvas.KEY_NUM2)
                        Seat.selectTarget(2);
                    else if(key == Canvas.KEY_NUM3)
                        Seat.selectTarget(3);
                    else if(key == Canvas.KEY_NUM4)
                        Seat.selectTarget(4);
                    else if(key == Canvas.KEY_NUM5)
                        Seat.selectTarget(5);
                    else if(key == FullCanvas.KEY_DOWN_ARROW){
                        // Moving down from the last entry wraps to 1, and moving up from 1 wraps
                        // to the last entry.
                        if(Seat.getSelectedNumber() >= menuItems.length)
                            Seat.setSelectedNumber(1);
                        else
                            Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
                    } else if(key == FullCanvas.KEY_UP_ARROW){
                        if(Seat.getSelectedNumber() <= 1)
                            Seat.setSelectedNumber(menuItems.length);
                        else
                            Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
                    } else if(key == FullCanvas.KEY_SOFTKEY3){
                        // Soft key 3 picks the highlighted entry and resets the highlight to 1 for
                        // the next menu.
                        Seat.selectTarget(Seat.getSelectedNumber());
                        Seat.setSelectedNumber(1);
                    }
                }
                if(players[0].allIn && (key == FullCanvas.KEY_SOFTKEY1 || key == FullCanvas.KEY_SOFTKEY3))
                    playBots();
                // Any key in state 4 shortens the current move to one frame.
                actionTimeout = 1;
            } else if(state == 6 && (key == FullCanvas.KEY_SOFTKEY1 || key == FullCanvas.KEY_SOFTKEY3) && table.bestHands.size() <= 0)
            {
                // Drop players who can no longer cover the bet
                int removedHumans = 0;
                // Once every winner is paid, a soft key starts the next hand. First, every seated
                // player whose chips are at or below betsTier3[stakeLevel] is removed.
                table.finished = false;
                for(int i = 0; i < 5; i++)
                {
                    if(players[i] != null)
                    {
                        // The human falling to the limit ends the game at once in state 8.
                        if(players[i].chips <= GameUtil.betsTier3[stakeLevel])
                            if(i == 0)
                            {
                                setState((short)8);
                                return;
                            } else
                            {
                                messageQueue.addElement(Localizer.getString(105, new String[]
                                {
                                    players[i].name
                                }));
                                players[i] = null;
                                removedHumans++;
                            }
                        if(players[i] != null)
                        {
                            players[i].recordAction();
                            // Remaining players are snapped to their targets so the next hand does
                            // not animate their return.
                            players[i].curX = players[i].targetX;
                            players[i].curY = players[i].targetY;
                        }
                    } else
                    {
                        removedHumans++;
                    }
                }

                // Counts empty slots as well as removed ones. For example, two slots already empty
                // and two opponents removed now make 4, meaning no opponent is left, so the human
                // takes the pot and the game ends.
                if(removedHumans == 4)
                {
                    Player2 player = players[0];
                    player.addChips(HoldemGame.totalPot);
                    setState((short)8);
                    return;
                }
                // Clearing started makes state 3 build a new HoldemGame for the next hand.
                started = false;
                setState((short)3);
            }
        }
    }
}
