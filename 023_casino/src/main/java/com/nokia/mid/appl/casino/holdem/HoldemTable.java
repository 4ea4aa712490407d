/*
 * Runs a five-seat hold'em table as a static state machine: update() is called each frame and
 * keyPressed() handles input, both switching on state. State 1 shows each seated player's panel
 * and any queued elimination notices, state 3 sets up the hand and dealer, state 4 renders the
 * table and steps seats through menu choice or computed actions, state 6 pays winners one by one
 * and then cycles their payout panels, and state 8 shows the end text. Bet bookkeeping is
 * delegated to the HoldemGame held in betting, while players, message, countdown and displayIndex
 * are static fields shared by the render, menu and action code. The constructor must run first,
 * since it allocates players and the queues and enters state 1.
 */
package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.GraphicsAssets;
import com.nokia.mid.appl.casino.common.NumberedTile;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.appl.casino.common.UiStrings;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The Class HoldemTable.
 */
public final class HoldemTable {

  /** The state. */
  static short state = -1;

  /** The round. */
  public static int round;

  /** The removed names. */
  private static Vector removedNames;

  /** The display queue. */
  private static Vector displayQueue;

  /** The players. */
  public static HoldemPlayer[] players;

  /** The scroll x. */
  public static int scrollX = -100;

  /** The canvas. */
  static HoldemCanvas canvas;

  /** The display index. */
  private static int displayIndex = 0;

  /** The card start x. */
  public static int cardStartX = 0;

  /** The card y. */
  public static int cardY = 0;

  /** The card spacing. */
  public static int cardSpacing = 0;

  /** The board cards. */
  public static Card[] seatSprites;

  /** The betting. */
  public static HoldemGame betting;

  /** The dealer seat. */
  public static int dealerSeat;

  /** The current seat. */
  public static int currentSeat;

  /** The initialized. */
  public static boolean initialized = false;

  /** The message. */
  public static String message = null;

  /** The last message. */
  private static String lastMessage = null;

  /** The delay. */
  static int delay = 30;

  /** The countdown. */
  private static int countdown = 0;

  /** The bet count. */
  public static int betCount = 0;

  /** The stake level. */
  public static short stakeLevel = 0;

  /** The menu items. */
  private static NumberedTile[] menuItems;

  /** The menu open. */
  private static boolean menuOpen = false;

  /** The action timer. */
  private static short actionTimer = 0;

  /**
   * Resets all static table data for a new session, seats the human at 0 with the avatar and chip
   * count read from SettingsStore, creates the opponents and enters state 1.
   */
  public HoldemTable(final HoldemCanvas gameCanvas, final HoldemPlayer human) {
    stakeLevel = 0;
    initialized = false;
    HoldemPlayer.smallBlind = 50;
    HoldemPlayer.bigBlind = 100;
    removedNames = new Vector();
    displayQueue = new Vector();
    round = 1;
    menuOpen = false;
    betCount = 0;
    message = null;
    dealerSeat = -1;
    canvas = gameCanvas;
    // Seat 0 is the human and seats 1 to 4 are opponents; a null entry is an empty seat, and the
    // loops below check for it.
    players = new HoldemPlayer[5];

    for (int seat = 0; seat < 5; ++seat) {
      players[seat] = null;
    }

    players[0] = human;
    players[0].minBet = 50;
    players[0].maxBet = 100;
    NumberedTile.baseX = 95;
    NumberedTile.baseY = 120;
    // offsetX is the negative width of image 29, so the human's home x is 54 minus that width.
    final int offsetX = -GraphicsAssets.getImageWidth(29);
    HoldemPlayer.resetAll();
    players[0].homeX = 54 + offsetX;
    players[0].homeY = GameUtil.height - GraphicsAssets.getImageHeight(29)
        - 60;
    cardStartX = 50;
    // The board cards sit on the bottom edge, each step being half a card width, so drawChips
    // draws them overlapping.
    cardY = GameUtil.height - GraphicsAssets.getImageHeight(5);
    cardSpacing = GraphicsAssets.getImageWidth(5) / 2;
    players[0].avatar = (short) SettingsStore.getValue((short) 254);
    // With the 7..26 range that nextValue and prevValue cycle through, this index runs from 0 to
    // 19.
    final int avatarIndex = players[0].avatar - 7;
    HoldemPlayer.messageLog.addElement("" + avatarIndex);
    // createOpponents reads stakeLevel, which was reset to 0 above, so the opponents start with
    // payouts[0] chips.
    this.createOpponents();
    players[0].chips = SettingsStore.getValue((short) 253);
    players[0].startChips = players[0].chips;
    HoldemGame.totalPot = 0;
    setState((short) 1);
  }

  public static int getHumanChips() {
    return players[0] != null ? players[0].chips : 0;
  }

  /**
   * Runs the entry work for states 1, 6 and 8, then stores newState; any other state is only
   * stored.
   */
  public static void setState(final short newState) {
    if (newState == 1) {
      // seatSprites is still null before the first deal, so it is checked before the reveal flags
      // are cleared.
      if (seatSprites != null) {
        for (int i = 0; i < seatSprites.length; ++i) {
          if (seatSprites[i] != null) {
            seatSprites[i].revealed = false;
          }
        }
      }

      displayIndex = 0;
      // The first message then stays up for 12 drawMessage calls before the state-1 sequence moves
      // on.
      setCountdown(12);

      for (int seat = 0; seat < 5; ++seat) {
        if (players[seat] != null) {
          players[seat].posX = 0;
          players[seat].posY = 0;
        }
      }
    } else if (newState == 6) {
      betting.resetRound();
      displayQueue.removeAllElements();
      // The pot is shared with integer division: a pot of 1000 with 3 winners gives raiseCount 333
      // each. The share must be read before totalPot is zeroed below.
      HoldemGame.raiseCount = betting.winners.size() > 1
          ? HoldemGame.totalPot / betting.winners.size()
          : HoldemGame.totalPot;
      HoldemGame.totalPot = 0;

      for (int seat = 0; seat < 5; ++seat) {
        if (players[seat] != null) {
          betting.recordWinner(seat);
          players[seat].frame = 1;
          players[seat].leftCard.hardened = 1;
          players[seat].rightCard.hardened = 1;
        }
      }

      // Indexes all five board slots without a null check, so five board cards must already exist
      // when state 6 is entered.
      for (int i = 0; i < 5; ++i) {
        seatSprites[i].hardened = 1;
      }

      betting.resetRound();
    } else if (newState == 8) {
      HoldemCanvas.clearSavedGame();
      HoldemCanvas.midiButtonMover.initController();
    }

    state = newState;
  }

  /**
   * Draws the banner and the text, scrolling text wider than 225 px, and returns true once
   * countdown has run out. With countdown 12 it returns false on 12 calls and true on the 13th. A
   * null text draws only the banner and returns true at once, without touching countdown.
   */
  private static boolean drawMessage(final String text) {
    int textWidth = 0;
    if (text == null) {
      GraphicsAssets.drawImage(0, 0, 6, 20);
      return true;
    } else {
      try {
        // If the font lookup throws, the width stays 0 and the text is treated as short.
        textWidth = Font.getFont(0, 0, 8).stringWidth(text);
      } catch (Exception ignored) {
        textWidth = 0;
      }

      // The scroll start is reset only when the text changes, so repeated calls with the same text
      // keep scrolling from where they left off.
      if (!text.equals(lastMessage)) {
        lastMessage = text;
        // When message 167 reads "1", the text moves rightward from off the left edge, about 5 px
        // per character: a 40-character text starts at x -200. Otherwise it starts at x 96 and
        // moves left.
        if (Messages.text(167).equals("1")) {
          scrollX = -text.length() * 5;
        } else {
          scrollX = 96;
        }
      }

      // long messages scroll across the banner
      if (textWidth > 225) {
        if (Messages.text(167).equals("1")) {
          scrollX += 8;
          // Once the text passes x 96 to the right, it restarts at its start position.
          if (scrollX >= 96) {
            scrollX = -text.length() * 5;
          }
        } else {
          scrollX -= 8;
          // Leftward scrolling restarts once the whole text is 10 px past the left edge: with a
          // width of 300 it resets at x -310.
          if (scrollX <= -textWidth - 10) {
            scrollX = 96;
          }
        }
      } else {
        // Text that fits is pinned at x 0.
        scrollX = 0;
      }

      GraphicsAssets.graphics.setFont(Font.getFont(0, 0, 8));
      GraphicsAssets.graphics.setColor(255, 255, 255);
      GraphicsAssets.drawImage(0, 0, 6, 20);
      GraphicsAssets.graphics.drawString(text, scrollX + 3,
          8 + GameUtil.animPosY, 20);
      if (countdown-- <= 0) {
        countdown = 0;
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Sets how many more drawMessage calls with non-null text return false before it reports done.
   */
  public static void setCountdown(final int count) {
    countdown = count;
  }

  /**
   * Next seat.
   * 
   * @param seat
   *          the seat to start after
   * @return the int
   */
  public static int nextSeat(int seat) {
    // Returns the next occupied seat that has not folded, moving upward and wrapping from 4 to 0.
    // betting.onActionTurn is told of every occupied seat visited, and folded seats are marked
    // done on the way. Example: seats 0, 2 and 3 occupied with 2 folded gives nextSeat(0) = 3.
    // nextSeat(-1) starts the search at seat 0. The recursion only ends if some occupied seat has
    // not folded.
    ++seat;
    if (seat >= 5) {
      seat = 0;
    }

    if (players[seat] == null) {
      return nextSeat(seat);
    } else {
      betting.onActionTurn(seat);
      if (players[seat].folded) {
        finishSeat(seat);
        return nextSeat(seat);
      } else {
        return seat;
      }
    }
  }

  /**
   * Draws background, pot, opponent status boxes, the human panel, the board cards and the
   * message, and returns drawMessage's result. In state 6 only the background, board cards and
   * message are drawn.
   */
  private static boolean renderTable() {
    GraphicsAssets.drawBackground();
    if (state != 6) {
      GraphicsAssets.drawImage(0, 27, 28, 0);
      GraphicsAssets.drawNumbers("" + HoldemGame.totalPot, 4, 43, true);

      // Opponents sit in 31 px columns. An empty seat gets a black box with label 93, a folded one
      // a black box with label 55, and an all-in one a grey box with label 2. An active seat gets
      // only its avatar, because the continue skips the label.
      for (int seat = 1; seat < 5; ++seat) {
        HoldemPlayer player;
        int labelId;
        if ((player = players[seat]) == null) {
          GraphicsAssets.graphics.setColor(0, 0, 0);
          GraphicsAssets.graphics.fillRect(22 + seat * 31, 32, 31, 18);
          GraphicsAssets.graphics.setColor(255, 255, 255);
          GraphicsAssets.graphics.setFont(GameUtil.smallFont);
          labelId = 93;
        } else {
          GraphicsAssets.drawFrame(20 + seat * 31, 27, player.avatar,
              player.frame, 0);
          if (player.folded) {
            GraphicsAssets.graphics.setColor(0, 0, 0);
            GraphicsAssets.graphics.fillRect(20 + seat * 31, 32, 31, 18);
            GraphicsAssets.graphics.setColor(255, 255, 255);
            GraphicsAssets.graphics.setFont(GameUtil.smallFont);
            labelId = 55;
          } else {
            if (!player.allIn) {
              continue;
            }
            GraphicsAssets.graphics.setColor(80, 80, 80);
            GraphicsAssets.graphics.fillRect(20 + seat * 31, 32, 31, 18);
            GraphicsAssets.graphics.setColor(255, 255, 255);
            GraphicsAssets.graphics.setFont(GameUtil.smallFont);
            labelId = 2;
          }
        }

        GraphicsAssets.drawString(Messages.text(labelId), 23 + seat * 31,
            34, 0);
      }

      if (players[0].isVisible()) {
        drawHumanPlayer();
      }
    }

    GraphicsAssets.resetClip();
    drawChips();
    return drawMessage(message);
  }

  private static void drawHumanPlayer() {
    GraphicsAssets.drawPlayerPanel(players[0]);
    final int panelY = GameUtil.height - 60;
    GraphicsAssets.drawImage(0, panelY, 37, 0);
    GraphicsAssets.drawFrame(6, panelY + 21, players[0].avatar,
        players[0].frame, 0);
    GraphicsAssets.drawNumbers("" + players[0].chips, 5, panelY + 4, true);
  }

  /**
   * Turns player.action into the betting call, message text and sound for that move, then marks
   * the seat done. Action codes 32 and 64 raise by the stake-level amounts, 1 calls, 2 checks, 4
   * folds, 128 goes all-in, 512 matches another player's all-in, 8 raises by startingBank, and 16
   * adds to betCount. A seat already done is skipped.
   */
  private static void processAction(final int seat) {
    final HoldemPlayer player = players[seat];
    final boolean human = seat == 0;
    String text;
    int textId;
    String[] args;
    if (player.done) {
      return;
    }

    if (player.action == 32) {
      // A fixed raise needs strictly more chips than its size. Otherwise the action becomes all-in
      // (128) and is handled by the recursive call; the return stops finishSeat from running
      // twice.
      if (player.chips > GameUtil.lowBets[stakeLevel]) {
        betting.applyRaise(seat, GameUtil.lowBets[stakeLevel]);
      } else {
        player.action = 128;
        processAction(seat);
        return;
      }

      if (human) {
        textId = 147;
        args = new String[] { "" + player.bet, UiStrings.lowBetLabel };
      } else {
        textId = 98;
        args = new String[] { player.name, "" + player.bet,
            UiStrings.lowBetLabel };
      }

      message = Messages.text(textId, args);
      SoundPlayer.getInstance().playSound(3);
    } else if (player.action == 64) {
      if (player.chips > GameUtil.lowBetsAlt[stakeLevel]) {
        betting.applyRaise(seat, GameUtil.lowBetsAlt[stakeLevel]);
      } else {
        player.action = 128;
        processAction(seat);
        return;
      }

      if (human) {
        textId = 147;
        args = new String[] { "" + player.bet, UiStrings.lowBetAltLabel };
      } else {
        textId = 98;
        args = new String[] { player.name, "" + player.bet,
            UiStrings.lowBetAltLabel };
      }

      message = Messages.text(textId, args);
      SoundPlayer.getInstance().playSound(1);
    } else if (player.action == 1) {
      betting.settleSeat(seat);
      if (player.bet != 0) {
        // At stage 0 the message carries the bet amount; at later stages the shorter messages 149
        // and 99 are used.
        if (betting.stage == 0) {
          if (human) {
            textId = 146;
            args = new String[] { "" + player.bet };
          } else {
            textId = 97;
            args = new String[] { player.name, "" + player.bet };
          }

          text = Messages.text(textId, args);
        } else if (human) {
          text = Messages.text(149);
        } else {
          text = Messages.text(99, new String[] { player.name });
        }

        message = text;
        SoundPlayer.getInstance().playSound(1);
      } else {
        // calling nothing counts as a check
        player.action = 2;
      }
    }

    // This is a separate if chain, so an action rewritten to 2 by the call branch above gets its
    // message and sound here.
    if (player.action == 2) {
      message = human ? Messages.text(151)
          : Messages.text(101, new String[] { player.name });
      SoundPlayer.getInstance().playSound(3);
    } else if (player.action == 4) {
      message = human ? Messages.text(153)
          : Messages.text(103, new String[] { player.name });
      SoundPlayer.getInstance().playSound(3);
    } else if (player.action == 128) {
      betting.placeBet(seat, player.chips);
      message = human ? Messages.text(154)
          : Messages.text(104, new String[] { player.name });
      SoundPlayer.getInstance().playSound(0);
    } else if (player.action == 512) {
      // The match uses the chip count of the seat given by betting.nextPlayer(), or of this seat
      // when that returns -1.
      int target = betting.nextPlayer();
      if (target == -1) {
        target = seat;
      }

      betting.placeCall(seat, players[target].chips);
      message = human ? Messages.text(154)
          : Messages.text(104, new String[] { player.name });
      SoundPlayer.getInstance().playSound(0);
    } else if (player.action == 8) {
      betting.applyRaise(seat, HoldemGame.startingBank);
      // extra is the bet beyond startingBank and picks the message. With startingBank 100 and a
      // resulting bet of 100, extra is 0, so ids 146 and 97 are used; otherwise ids 150 and 100
      // are used.
      final int extra = player.bet - HoldemGame.startingBank;
      if (human) {
        textId = extra == 0 ? 146 : 150;
        args = new String[] { "" + HoldemGame.startingBank };
      } else {
        textId = extra == 0 ? 97 : 100;
        args = new String[] { player.name, "" + HoldemGame.startingBank };
      }

      message = Messages.text(textId, args);
      SoundPlayer.getInstance().playSound(4);
    } else if (player.action == 16) {
      if (human) {
        textId = 155;
        args = new String[] { UiStrings.menuItems[player.nameIndex] };
      } else {
        textId = 105;
        args = new String[] { player.name,
            UiStrings.menuItems[player.nameIndex] };
      }

      message = Messages.text(textId, args);
      SoundPlayer.getInstance().playSound(3);
      ++betCount;
    }

    // Every branch that reaches here marks the seat done, so the turn can pass on.
    finishSeat(seat);
  }

  /**
   * Draws the five board cards left to right once HoldemGame.dealt is set, stepping cardSpacing +
   * 1 px per card.
   */
  private static void drawChips() {
    if (!HoldemGame.dealt) {
      return;
    }

    int x = cardStartX + 1;

    for (int i = 0; i < 5; ++i) {
      GraphicsAssets.drawCard(x, cardY, seatSprites[i]);
      x += cardSpacing + 1;
    }
  }

  /**
   * Resolves the rest of the hand at once after the human has folded. Each opponent not all-in
   * either folds, on random.nextInt(3) == 1, or pays into the pot for the remaining stages. The
   * method then goes straight to payout in state 6.
   */
  private static void runComputerBets() {
    players[0].folded = true;
    Random random = new Random();
    int opponents = 0;

    for (int seat = 1; seat < 5; ++seat) {
      if (players[seat] != null) {
        ++opponents;
      }
    }

    int folds = 0;

    for (int seat = 1; seat < 5; ++seat) {
      System.out.println("PLayer: " + seat);
      if (players[seat] != null && !players[seat].allIn) {
        // at least one opponent stays in
        if (random.nextInt(3) == 1 && folds < opponents - 1) {
          System.out.println("folding");
          players[seat].folded = true;
          ++folds;
        } else {
          System.out.println("betting");

          // Each remaining stage through 3 costs midBets[0], or the chips left when fewer: from
          // stage 1 that is three bets taken from chips into the pot.
          for (int stage = betting.stage; stage <= 3; ++stage) {
            int pay = Math.min(GameUtil.midBets[0], players[seat].chips);
            players[seat].chips -= pay;
            HoldemGame.totalPot += pay;
          }
        }
      }
    }

    setState((short) 6);
  }

  /**
   * Returns true when the human has no choice to make. Otherwise it builds and animates the action
   * menu and returns true on the frame the chosen tile has finished moving, writing that tile's
   * action code into players[currentSeat].action. A seat whose action is anything other than 256
   * skips the menu, unless the menu is already open.
   */
  private static boolean updateMenu() {
    if (betting.stage == 0 && dealerSeat == 0 && !betting.myTurn) {
      return true;
    } else if (players[currentSeat].action != 256 && !menuOpen) {
      return true;
    } else if (betting.stage >= 4) {
      return true;
    } else {
      menuOpen = true;
      int itemCount = 0;
      // The tiles are built only while NumberedTile.active is false; setting it true at the end
      // makes later frames reuse menuItems.
      if (!NumberedTile.active) {
        // one menu entry per allowed action flag
        final int flags = betting.actionFlags(0);

        int bit;
        // Counts the set bits of flags, one tile each. For example, flags 0x8D (1, 4, 8 and 128)
        // gives four tiles.
        for (bit = 1; bit <= flags; bit <<= 1) {
          if ((bit & flags) == bit) {
            ++itemCount;
          }
        }

        menuItems = new NumberedTile[itemCount];
        NumberedTile.maxIndex = menuItems.length;
        int index = 0;
        // toCall is shown on the call tile, and toCall + startingBank on the raise tile. With
        // currentBet 200, lastBet 100 and startingBank 100, these show 100 and 200.
        final int toCall = betting.currentBet - players[0].lastBet;
        String label;
        // Tiles are filled in the order check, call, raise, all-in, match, fold. Check takes index
        // 0 when present, and fold, as the last tile, leaves index unchanged.
        if ((flags & 2) == 2) {
          menuItems[0] = new NumberedTile((short) 0, UiStrings.checkLabel);
          ++index;
          menuItems[0].extra = 2;
        }

        if ((flags & 1) == 1) {
          label = UiStrings.callLabel;
          if (betting.stage == 0) {
            label = UiStrings.betLabel;
          }

          menuItems[index] = new NumberedTile((short) index, label, toCall);
          menuItems[index++].extra = 1;
        }

        if ((flags & 8) == 8) {
          label = UiStrings.raiseLabel;
          if (toCall == 0) {
            label = UiStrings.betLabel;
          }

          menuItems[index] = new NumberedTile((short) index, label, toCall
              + HoldemGame.startingBank);
          menuItems[index++].extra = 8;
        }

        if ((flags & 0x80) == 128) {
          menuItems[index] = new NumberedTile((short) index,
              UiStrings.allInLabel);
          menuItems[index++].extra = 128;
        }

        if ((flags & 0x200) == 512) {
          menuItems[index] = new NumberedTile((short) index,
              UiStrings.matchAllInLabel);
          menuItems[index++].extra = 512;
        }

        if ((flags & 4) == 4) {
          menuItems[index] = new NumberedTile((short) index,
              UiStrings.foldLabel);
          menuItems[index].extra = 4;
        }

        NumberedTile.active = true;
      }

      if (players[0].tick(2)) {
        int arrived = 0;

        for (int i = 0; i < menuItems.length; ++i) {
          // Until a choice is pending, the tiles slide into a column at baseY + (i+1)*23 - i, so
          // tile 0 sits at +23 and tile 1 at +45. After a choice, each tile slides back to base
          // and stops being drawn once it arrives.
          if (NumberedTile.pendingIndex < 0) {
            menuItems[i].animateTo(NumberedTile.baseX,
                NumberedTile.baseY + (i + 1) * 23 - i);
            menuItems[i].draw();
          } else if (!menuItems[i].animateTo(NumberedTile.baseX,
              NumberedTile.baseY)) {
            menuItems[i].draw();
          } else {
            ++arrived;
          }
        }

        if (arrived == menuItems.length) {
          // Only when every tile has arrived does the tile at pendingIndex supply its action code,
          // and the menu state is cleared.
          players[currentSeat].action = menuItems[NumberedTile.pendingIndex].extra;
          menuOpen = false;
          message = null;
          players[currentSeat].reset();
          NumberedTile.resetSelection();
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Marks the seat done; when that seat is the dealer and betting.myTurn is set, betting.ready is
   * also set.
   */
  private static void finishSeat(final int seat) {
    players[seat].done = true;
    if (seat == dealerSeat && betting.myTurn) {
      betting.ready = true;
    }
  }

  /**
   * Handles the turn of currentSeat, whichever seat that is. A folded seat, or one all-in before
   * stage 4, ends at once; && binds tighter than ||. Otherwise the menu runs (it returns true at
   * once for seats with a preset action), the action is applied, and the message stays for delay
   * frames before the seat is reset. It returns true when the turn is over.
   */
  private static boolean updateHumanTurn() {
    if (players[currentSeat].folded
        || players[currentSeat].allIn && betting.stage < 4) {
      finishSeat(currentSeat);
      return true;
    } else {
      if (players[currentSeat].tick(2) && updateMenu()) {
        processAction(currentSeat);
        if (players[currentSeat].waitFor(delay)) {
          message = null;
          players[currentSeat].reset();
          return true;
        }
      }

      GraphicsAssets.drawPlayerPanel(players[currentSeat]);
      return false;
    }
  }

  /**
   * State-1 sequence: steps displayIndex through seats 0 to 4, showing each occupied seat's panel
   * until its tick and wait finish. It then pops one queued elimination text per call with a
   * countdown of 20, and with none left it enters state 3. It is only called when drawMessage
   * reports done, so each popped text stays up for about 20 frames.
   */
  private static void showPendingMessages() {
    GraphicsAssets.graphics.setColor(255, 255, 255);
    if (displayIndex < 5) {
      if (players[displayIndex] == null) {
        ++displayIndex;
      } else {
        message = removedNames.contains(players[displayIndex].name)
            ? UiStrings.eliminatedLabel : null;

        GraphicsAssets.drawPlayerPanel(players[displayIndex]);
        if (players[displayIndex].tick(1)
            && players[displayIndex].waitFor(0)) {
          players[displayIndex].reset();
          ++displayIndex;
        }
      }
    } else if (removedNames.size() > 0) {
      setCountdown(20);
      message = (String) removedNames.elementAt(0);
      removedNames.removeElementAt(0);
    } else {
      removedNames = new Vector();
      displayIndex = 0;
      setState((short) 3);
    }
  }

  /**
   * Queued eliminations send play back to state 1, so they are shown before the next hand.
   */
  private static boolean hasPendingMessages() {
    if (removedNames.size() > 0) {
      setState((short) 1);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Per-frame dispatcher, switching on state.
   */
  public static void update() {
    if (state != 1) {
      if (state == 3) {
        // A new HoldemGame and the next dealer are set up only when initialized is false. Starting
        // from dealerSeat -1, the first dealer is the first playable seat from 0.
        if (!initialized) {
          betting = new HoldemGame();
          dealerSeat = nextSeat(dealerSeat);
          message = UiStrings.dealerPrefix + players[dealerSeat].name;
          currentSeat = dealerSeat;
          players[dealerSeat].isTurn = true;
          initialized = true;
        }

        // betCount is reset on every pass through state 3.
        betCount = 0;
        setState((short) 4);
      } else if (state == 4) {
        if (hasPendingMessages()) {
          return;
        }

        // The && short-circuits, so the turn logic runs only on frames after the message countdown
        // has finished.
        if (renderTable() && updateHumanTurn()) {
          final boolean roundOver = betting.checkRoundOver();
          if (roundOver) {
            setState((short) 6);
          } else {
            // Moves to the next playable seat, clears its done flag, lets betting update its turn
            // and stage, and stores the action betting picks. delay is restored to 30 because
            // keyPressed may have lowered it to 1.
            currentSeat = nextSeat(currentSeat);
            players[currentSeat].done = false;
            betting.onActionTurn(currentSeat);
            betting.advanceStage(currentSeat);
            final int action = betting.takeAction(currentSeat);
            players[currentSeat].action = action;
            delay = 30;
          }
        }

        // While the human is folded, message 117 is drawn at the bottom left inside a clip of its
        // own size.
        if (players[0].folded) {
          GraphicsAssets.graphics.setColor(255, 255, 255);
          final Font font = Font.getFont(0, 1, 8);
          GraphicsAssets.graphics.setFont(font);
          GraphicsAssets.graphics.setClip(7,
              canvas.getHeight() - font.getHeight() - 2,
              font.stringWidth(Messages.text(117)), font.getHeight());
          final String locale = System.getProperty("microedition.locale");
          // For these zh-CN, zh-HK and zh-TW locales the text is drawn 3 px higher than for
          // others.
          if (locale.equals("zh-CN") || locale.equals("zh-HK")
              || locale.equals("zh-TW")) {
            GraphicsAssets.drawString(Messages.text(117), 7,
                canvas.getHeight() - font.getHeight() - 3, 0);
          } else {
            GraphicsAssets.drawString(Messages.text(117), 7,
                canvas.getHeight() - font.getHeight(), 0);
          }
        }
      } else if (state == 6) {
        renderTable();
        // Once every winner has been paid, the payout panels cycle: the head of displayQueue is
        // shown and, after its tick and wait, moved to the back if there is more than one.
        // displayQueue must then hold at least one player.
        if (betting.winners.size() <= 0) {
          final HoldemPlayer shown = (HoldemPlayer) displayQueue.elementAt(0);
          if (shown.tick(2000) && displayQueue.size() > 1
              && shown.waitFor(50)) {
            shown.reset();
            displayQueue.removeElementAt(0);
            displayQueue.addElement(shown);
          }

          GraphicsAssets.drawPlayerPanel(shown);
          String text;
          if (betting.finished) {
            // A player whose name equals message 144 is treated as the human here and in
            // applyPlayerAction.
            text = shown.name.equals(Messages.text(144)) ? Messages.text(143)
                : Messages.text(142, new String[] { shown.name });
          } else if (shown.name.equals(Messages.text(144))) {
            text = Messages.text(160,
                new String[] { UiStrings.menuItems[shown.nameIndex] });
          } else {
            text = Messages.text(126, new String[] { shown.name,
                UiStrings.menuItems[shown.nameIndex] });
          }

          message = text;
          GraphicsAssets.resetClip();
          GraphicsAssets.graphics.setFont(GameUtil.boldFont);
          GraphicsAssets.drawString(UiStrings.payoutFooter, 5,
              GameUtil.height - GameUtil.boldFont.getHeight(), 0);
          GraphicsAssets.graphics.setFont(GameUtil.smallFont);
        } else {
          // Winners are paid one at a time from the head of betting.winners. Each is added once to
          // displayQueue, removed when its payout finishes, and the next one's done flag is
          // cleared.
          final HoldemPlayer winner = (HoldemPlayer) betting.winners
              .elementAt(0);
          if (!displayQueue.contains(winner)) {
            displayQueue.addElement(winner);
          }
          if (applyPlayerAction(winner, HoldemGame.raiseCount)) {
            betting.winners.removeElementAt(0);
            setCountdown(10);
            if (betting.winners.size() > 0) {
              ((HoldemPlayer) betting.winners.elementAt(0)).done = false;
              message = null;
            }
          }
        }
      } else if (state == 8) {
        GraphicsAssets.drawBackground();
        // The win text needs both stakeLevel 4 and chips left for the human; every other case
        // shows the game-over text.
        if (stakeLevel == 4 && players[0].chips > 0) {
          message = UiStrings.winText;
        } else {
          message = UiStrings.gameOverText;
        }

        drawMessage(message);
      }
    } else {
      // State 1 draws the table and, once the message countdown is done, advances the
      // pending-message sequence.
      renderTable();
      if (drawMessage(message)) {
        showPendingMessages();
      }
    }

  }

  /**
   * Pays winnings once, guarded by charged, and plays sound 2 for the human or 0 for others.
   * actionTimer then counts down on frames where tick(2) is true: 8 decrements after the payout
   * frame, so it returns true on the ninth such frame and sets the timer back to 8 for the next
   * winner. The payout message is set on every call.
   */
  private static boolean applyPlayerAction(final HoldemPlayer player,
      final int winnings) {
    final boolean isHuman = player.name.equals(Messages.text(144));
    boolean finished = false;
    if (player.tick(2)) {
      if (!player.charged) {
        SoundPlayer.getInstance().playSound(isHuman ? 2 : 0);
        player.chips += winnings;
        player.charged = true;
        player.done = true;
        actionTimer = 8;
      } else {
        --actionTimer;
        finished = actionTimer <= 0;
      }
    }

    GraphicsAssets.drawPlayerPanel(player);
    String text;
    if (betting.finished) {
      text = isHuman ? Messages.text(143)
          : Messages.text(142, new String[] { player.name });
    } else if (isHuman) {
      text = Messages.text(160,
          new String[] { UiStrings.menuItems[player.nameIndex] });
    } else {
      text = Messages.text(126, new String[] { player.name,
          UiStrings.menuItems[player.nameIndex] });
    }

    message = text;
    if (finished) {
      actionTimer = 8;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Creates the opponents.
   */
  public static void createOpponents() {
    final int leftX = -GraphicsAssets.getImageWidth(29);

    for (int seat = 1; seat < 5; ++seat) {
      players[seat] = new HoldemPlayer();
      int x = leftX;
      short y = HoldemPlayer.bigBlind;
      if (seat == 2) {
        y = 0;
      } else if (seat == 3) {
        x = GameUtil.width;
        y = 0;
      } else if (seat == 4) {
        x = GameUtil.width;
      }

      if (!players[seat].init(x, y)) {
        players[seat] = null;
      } else {
        players[seat].posX = 0;
        players[seat].posY = 0;
        players[seat].chips = GameUtil.payouts[stakeLevel];
        players[seat].startChips = players[seat].chips;
      }
    }

  }

  /**
   * Next value.
   * 
   * @param value
   *          the current value
   * @return the short
   */
  private static short nextValue(final short value) {
    // Cycles upward through 7..26: 26 wraps to 7.
    return (short) (value + 1 > 26 ? 7 : value + 1);
  }

  /**
   * Prev value.
   * 
   * @param value
   *          the current value
   * @return the short
   */
  private static short prevValue(final short value) {
    // Cycles downward through 7..26: 7 wraps to 26.
    return (short) (value - 1 < 7 ? 26 : value - 1);
  }

  /**
   * Key handling, switching on state. Key -7 resets the controller in every state and handling
   * then continues.
   */
  protected static void keyPressed(final int keyCode) {
    if (keyCode == -7) {
      CasinoMIDlet.resetController();
    }

    if (state == 0) {
      if (keyCode == -3) {
        SoundPlayer.getInstance().playSound(3);
        players[0].avatar = prevValue(players[0].avatar);
        return;
      }

      if (keyCode == -4) {
        SoundPlayer.getInstance().playSound(1);
        players[0].avatar = nextValue(players[0].avatar);
        return;
      }

      // Confirming the avatar logs its 0-based index, as the constructor does, and then creates
      // the opponents.
      if (keyCode == -6) {
        setState((short) 1);
        final int avatarIndex = players[0].avatar - 7;
        HoldemPlayer.messageLog.addElement("" + avatarIndex);
        createOpponents();
        SoundPlayer.getInstance().playSound(0);
        return;
      }
    } else {
      // State 2 ignores all other keys.
      if (state == 2) {
        return;
      }

      if (state == 4) {
        // Menu keys work only while the menu is open and no choice is pending. Codes 49 to 53 are
        // the characters '1' to '5'. -2 and -1 move the selection down and up through 1..length
        // with wrap-around: with 3 items, -2 from 3 goes to 1. -5 queues the current selection and
        // resets it to 1.
        if (menuOpen && NumberedTile.pendingIndex < 0) {
          int selected;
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
            selected = NumberedTile.getCurrentId() < menuItems.length
                ? NumberedTile.getCurrentId() + 1 : 1;
            NumberedTile.setCurrentId(selected);
          } else if (keyCode == -1) {
            selected = NumberedTile.getCurrentId() <= 1 ? menuItems.length
                : NumberedTile.getCurrentId() - 1;
            NumberedTile.setCurrentId(selected);
          } else if (keyCode == -5) {
            NumberedTile.queueIndex(NumberedTile.getCurrentId());
            selected = 1;
            NumberedTile.setCurrentId(selected);
          }
        }

        // A folded human skips the rest of the hand with -6 or -5.
        if (players[0].folded && (keyCode == -6 || keyCode == -5)) {
          runComputerBets();
        }

        // Any key in state 4 cuts delay to 1, so the current action message clears on the next
        // waitFor.
        delay = 1;
        return;
      }

      // After all winners are paid, -6 or -5 starts the next hand. Any seat with chips at or below
      // midBets[stakeLevel] is eliminated; if that is the human, the game ends in state 8.
      if (state == 6 && (keyCode == -6 || keyCode == -5)
          && betting.winners.size() <= 0) {
        int emptySeats = 0;
        betting.finished = false;

        for (int seat = 0; seat < 5; ++seat) {
          if (players[seat] != null) {
            if (players[seat].chips <= GameUtil.midBets[stakeLevel]) {
              if (seat == 0) {
                setState((short) 8);
                return;
              }

              // Eliminated opponents are queued by message text, so state 1 shows them before the
              // next hand.
              removedNames.addElement(Messages.text(106,
                  new String[] { players[seat].name }));
              players[seat] = null;
              ++emptySeats;
            }

            if (players[seat] != null) {
              players[seat].reset();
              players[seat].posX = players[seat].homeX;
              players[seat].posY = players[seat].homeY;
            }
          } else {
            ++emptySeats;
          }
        }

        // The human cannot be removed past this point, so four empty seats means only the human is
        // left; the human collects the pot and the game ends.
        if (emptySeats == 4) {
          players[0].collectPot(HoldemGame.totalPot);
          setState((short) 8);
          return;
        }

        // Clearing initialized makes state 3 build a new HoldemGame and move the dealer on.
        initialized = false;
        setState((short) 3);
      }
    }

  }

  /**
   * Drops opponents at or below midBets[stakeLevel] without queuing elimination texts or resetting
   * positions, and never checks seat 0. When all four opponent seats are empty, the human collects
   * the pot and the game ends. betting may still be null before the first hand.
   */
  public static void removeBrokePlayers() {
    int emptySeats = 0;
    if (betting != null) {
      betting.finished = false;
    }

    for (int seat = 1; seat < 5; ++seat) {
      if (players[seat] != null) {
        if (players[seat].chips <= GameUtil.midBets[stakeLevel]) {
          players[seat] = null;
          ++emptySeats;
        }
      } else {
        ++emptySeats;
      }
    }

    if (emptySeats == 4) {
      players[0].collectPot(HoldemGame.totalPot);
      setState((short) 8);
    }

  }
}
