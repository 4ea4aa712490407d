/*
 * Runs a small isometric game on a 128 by 128 pixel scene in which the player buys items from four
 * price lists. initGame reads a packed resource file holding floor animation patterns, the four
 * catalogues and the placement tables. After that, updateFrame advances a screen-state machine and
 * drawFrame paints the result. Money, goals and effects live in a shared GameStats object, while
 * the canvas keeps the visual side in flat int arrays such as slotData, bubbleData and smokeData.
 * Menus and forms are LCDUI screens tracked on screenStack through commandAction, handleAction and
 * popScreen, and saveProgress and restoreProgress store a whole session in record store "DISCO"
 * using one identical field order.
 */
package com.nokia.mid.appl.disco;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class DiscoCanvas extends BaseCanvas
  implements CommandListener
{
  /**
   * Set when the session ends, either after state 3 times out or after the last level is finished;
   * isGameOver reports it and restart clears it.
   */
  private boolean finished = false;
  /**
   * True while a session is in progress. saveProgress writes it first, so loadFlag can tell from
   * one boolean whether a full saved state follows.
   */
  private boolean running;
  /**
   * Timer value last rendered into timerImage; restart sets it to -1 so the first frame afterwards
   * always rebuilds the image.
   */
  private int lastTimerValue;
  /**
   * Offscreen image holding the rendered timer string. It is created once, at a size measured from
   * a two-digit sample, and redrawn only when the displayed value changes.
   */
  private Image timerImage;
  private Image floorImage;
  private Image lightImage;
  private Image stageImage;
  private Image tableImage;
  /**
   * Picks a 60-pixel-wide block of tableImage as (tableShift - 1) / 2 * 60, so values 1 and 2 give
   * 0 and values 3 and 4 give 60. loadImages sets 1, and buying an item with code 31 copies its
   * subcode here.
   */
  private int tableShift;
  private Image playerImage;
  private Image bodyImage;
  private Image legsImage;
  private Image symbolsImage;
  /**
   * Eleven 5-pixel-wide digit images cut from numbers.png; entries 0 to 9 are digits, and
   * drawNumber draws entry 10 in place of leading zeros.
   */
  private Image[] numberImages;
  private Font bigFont;
  private Font smallFont;
  /**
   * Milliseconds spent in screen state 4; once it passes 5000 the level text form appears.
   */
  private int stateTimer;
  /**
   * Floor tile grid rebuilt by updateAnimation on each play update, stored row by row with rows
   * subCount cells wide. Its 36 bytes cover the largest 6 by 6 grid, and drawFloor reads it with
   * the same row width.
   */
  private byte[] spriteFrame;
  private String selectedLabel;
  /**
   * First animation pattern index that updateAnimation may cycle through: 0 with no active effect,
   * 4 while drawScene sees an active effect.
   */
  private int animBase;
  /**
   * Pixel width of the current timer text plus 2. It is used to right-align timerImage, because
   * the image itself is sized for the sample string.
   */
  private int countWidth;
  /**
   * Together with the next three fields, holds the item chosen in tryPurchase until its
   * confirmation form is accepted in handleAction case 13.
   */
  private byte selectedCode;
  private byte selectedSubcode;
  private int selectedExtra;
  private int selectedCost;
  /**
   * Index of the current pattern; each pattern takes two entries of animFrames, the header at
   * animIndex * 2 and the cell data at animIndex * 2 + 1.
   */
  private int animIndex;
  /**
   * Milliseconds since the last pattern change; updateAnimation moves to the next pattern after
   * 15000.
   */
  private int animTimer;
  /**
   * Arrays read from data.bin in pairs. The first is a three-byte header: [0] type, [1] row length
   * for type 0 or frame count for type 1, [2] a speed divisor used by type 1. The second holds the
   * cell values 2 or 3.
   */
  private byte[][] animFrames;
  /**
   * Divisor of frameCounter for the head blink in drawScene: 4 normally and 2 during an effect, so
   * the blink then runs twice as often.
   */
  private int frameDivisor;
  /**
   * How many highlight lights drawSpots draws on each even frame: 1 normally and 3 during an
   * effect.
   */
  private int spriteCount;
  /**
   * Added to every blink period in drawScene, so a smaller value makes sprites toggle faster; it
   * is 200 normally and 0 during an effect.
   */
  private int blinkOffset;
  /**
   * Counts play-state and result-state updates; its parity and its value mod 3 drive every
   * flashing element.
   */
  private int frameCounter;
  /**
   * Play milliseconds since restart; returning from the menus after more than 5000 restyles two
   * slots.
   */
  private int elapsedMillis;
  /**
   * Number of slots in use: slots 0 to nextSlot - 1 are active, and pendingCount of them were
   * added by events. The size-driven logic therefore steers nextSlot - pendingCount, and addSpawn
   * caps nextSlot at 10.
   */
  private int nextSlot;
  private int pendingCount;
  /**
   * Ten slots of eight ints each: [0] kind, [1] body sprite type, [2] leg sprite type, [3] and [4]
   * screen x and y copied from the placement table, [5] a random 0 or 1, and [6] and [7] the body
   * and leg blink periods in ms.
   */
  private int[] slotData;
  /**
   * One-shot flags for the two level 0 hint forms; restart clears them and they are saved with the
   * session.
   */
  private boolean warnedCash;
  private boolean warnedHalf;

  /**
   * Makes lvl the current level and raises maxLevel to it when lvl is higher; maxLevel never
   * decreases here.
   */
  public void raiseLevel(int lvl)
  {
    if (this.maxLevel < lvl) {
      this.maxLevel = lvl;
    }
    this.currentLevel = lvl;
  }

  /**
   * Shared generator behind randomRange. It is created in initGame, so nothing may call
   * randomRange before that.
   */
  private static Random random = null;
  private List menuList;
  private Alert alertBox;
  private Form formBox;
  private Display display;
  private GameStats stats;
  private int[] firstIds;
  private int[] firstCosts;
  private byte[] firstTiers;
  private int[] secondIds;
  private int[] secondCosts;
  private byte[] secondTiers;
  private int[] thirdIds;
  private int[] thirdCosts;
  private byte[] frameTypes;
  private byte[] thirdTiers;
  private int[] fourthIds;
  private byte[] fourthTiers;
  /**
   * Stack of screen ids, stackTop entries deep. Id 0 is the game canvas at the bottom, 1 the main
   * menu, 2 to 5 the price lists, 6 the help form, 7 the stats panel, 13 the purchase form, 14 the
   * level intro, 15 an info form and 16 the level end form. The stack holds at most ten entries.
   */
  private int[] screenStack;
  private int stackTop;
  /**
   * Remembered cursor positions, so that re-showing the main menu or a list after popScreen
   * restores the selection.
   */
  private int menuIndex;
  private int listIndex;
  /**
   * Set by updateFrame and showNotify; drawFrame paints only while it is set, and clears it.
   */
  private boolean needsRepaint;
  /**
   * Running time passed as the second argument of updateFrame; drawScene divides it by blink
   * periods to get animation phases.
   */
  private int tickTime;
  private int stateFrames;
  /**
   * Level passed to restart; while it is 0 or more, state 0 shows the level intro form.
   */
  private int startMode;
  /**
   * Screen state: 0 starting, 1 playing, 2 an LCDUI screen is in front, 3 ending after the balance
   * runs out or time passes 900, 4 the level goal was reached.
   */
  private int screenState;
  private int nextState;
  /**
   * Milliseconds accumulated since the last processed update; updateFrame waits until at least 10
   * have built up.
   */
  private int frameDelta;
  /**
   * Milliseconds spent in state 3; at 4000 the session stops.
   */
  private int escapeTimer;
  private Command okCommand;
  private Command backCommand;
  /**
   * Marker level recorded when event 5 starts; the event ends once findValue(31) rises above it.
   */
  private int requiredLevel;
  /**
   * Remaining triggers per event id, read from data.bin; an id whose count has reached 0 can no
   * longer fire.
   */
  private byte[] eventCounts;
  /**
   * Event id in progress, or -1 when none is running; only while it is -1 does the idle timer
   * count towards the next event.
   */
  private int activeEvent;
  private int eventTimer;
  private int idleTimer;
  /**
   * Twelve bubbles of five ints: [0] x and [1] y in 1/16 pixel, [2] icon type with 0 meaning
   * hidden, [3] rise speed, [4] the cell index 0 to 3 the bubble starts from.
   */
  private int[] bubbleData;
  private boolean stageActive;
  /**
   * Speed factor for respawned bubbles in 8.8 fixed point: 256 is 1.0, and an active effect raises
   * it by 64 per effect step.
   */
  private int scale;
  /**
   * Next slot for refillSlots, which restyles two slots per call and moves this cursor on by 2.
   */
  private int eventCursor;
  /**
   * spawnCount is the number of slots the current event affects, listed at the start of
   * spawnSlots. Events 10 and 1 add such slots, events 0 and 2 restyle existing ones, and
   * releaseSpawnSlots gives them a random look again.
   */
  private int spawnCount;
  private int[] spawnSlots;
  /**
   * Fifteen smoke particles of four ints: [0] x and [1] y in 1/16 pixel, [2] wobble phase with 0
   * meaning hidden, [3] fall speed.
   */
  private int[] smokeData;
  private boolean doubleSpeed;
  /**
   * Random order of the twelve spot indexes; drawSpots steps through it to choose which spots
   * flash.
   */
  private int[] shuffleOrder;
  /**
   * Pixel x,y pairs of the light spots, computed from grid bytes in data.bin.
   */
  private int[] slotPositions;
  /**
   * For each placement position, in order of increasing y, the slot index standing there or -1.
   * Iterating it in index order therefore draws the back positions first.
   */
  private int[] slotOwners;
  private String titleText;
  /**
   * Set just before the game shows one of its own screens. hideNotify consumes it, so that switch
   * does not pause the game while any other hide does.
   */
  private boolean hidden;
  /**
   * Four x,y pairs for the badge cells drawn by drawMarkers; bubbles also respawn from these
   * points.
   */
  private int[] cellPositions;
  /**
   * Text ids for the tier word, indexed by an item's 1-based position in its group minus one.
   * fillLabels gives the first item of a group an empty tier instead, and six entries allow groups
   * of up to six items.
   */
  private int[] tierTextIndexes;
  /**
   * Item description text ids, indexed by the per-item code byte read from data.bin.
   */
  private int[] detailTextIds;
  /**
   * Main menu labels, built once from menuTextIds; their order matches the switch in handleAction
   * case 1.
   */
  private String[] menuLabels;
  private int[] menuTextIds;
  /**
   * Two text ids per item group: [2g] is the list label format and [2g+1] the description shown on
   * the purchase form.
   */
  private int[] thirdGroupTextIds;
  private int[] secondGroupTextIds;
  private int[] firstGroupTextIds;
  private int[] fourthGroupTextIds;
  /**
   * Messages for event 8, indexed 0 to 3 by randomRange(0, 4).
   */
  private int[] statusTextIds;
  /**
   * Messages for event 7 when the consumed code is in the low range, indexed by code - 1.
   */
  private int[] itemTextIds;
  /**
   * Messages for event 7 when the consumed code is in the 31 range, indexed by code - 31.
   */
  private int[] extraTextIds;
  /**
   * Purchase confirmation texts for code 74, indexed by stats.getScore().
   */
  private int[] resultTextIds;
  /**
   * Event ids drawn uniformly by position, so an id listed more than once fires proportionally
   * more often.
   */
  private byte[] eventTable;
  private byte[] fourthCodes;
  private byte[] thirdCodes;
  private byte[] secondCodes;
  private byte[] firstCodes;
  private String[] firstLabels;
  private String[] secondLabels;
  private String[] fourthLabels;
  private String[] thirdLabels;
  /**
   * Screen x,y byte pairs for each placement position, in data file order.
   */
  private byte[] slotCodes;
  /**
   * Maps a position in data order to its rank by y. assignSlot probes positions in data order but
   * stores owners by rank.
   */
  private int[] slotIndexMap;
  /**
   * For each rank, the data-order index of the position, so rank r sits at slotCodes[slotOrder[r]
   * * 2].
   */
  private byte[] slotOrder;
  private int maxLevel;
  private int currentLevel;
  /**
   * Set by loadFlag when the record store holds a running session; the next restart reads that
   * session back with restoreProgress and clears the flag.
   */
  private boolean resumeFlag;

  /**
   * Sets defaults that restart does not reset and fills the constant text id tables; game data,
   * images and screens are created later in initGame.
   */
  public DiscoCanvas()
  {
    this.finished = false;
    this.scale = 256;
    this.hidden = false;
    this.blinkOffset = 100;
    this.stageActive = false;
    this.doubleSpeed = false;
    this.needsRepaint = false;
    this.cellPositions = new int[] { 6, 72, 20, 77, 64, 77, 77, 72 };

    this.tierTextIndexes = new int[] { 34, 35, 36, 37, 38, 39 };

    this.detailTextIds = new int[] { 83, 93, 97, 98, 99, 100, 84, 85, 86, 87, 88, 89, 90, 91, 92, 94, 95, 96 };

    this.menuTextIds = new int[] { 82, 115, 10, 1, 18, 112 };

    this.thirdGroupTextIds = new int[] { 61, 60, 63, 62, 65, 64, 67, 66, 69, 68, 71, 70, 73, 72, 75, 74 };

    this.secondGroupTextIds = new int[] { 12, 11, 14, 13 };

    this.firstGroupTextIds = new int[] { 117, 116, 119, 118, 121, 120, 123, 122 };

    this.fourthGroupTextIds = new int[] { 3, 2, 5, 4, 7, 6, 9, 8 };

    this.statusTextIds = new int[] { 76, 77, 78, 79, 80, 81 };

    this.itemTextIds = new int[] { 124, 125, 127, 126 };

    this.extraTextIds = new int[] { 15, 16 };

    this.resultTextIds = new int[] { 56, 57, 58 };
  }

  /**
   * Builds everything the game loop needs, and the order matters. loadData must run before
   * initLabels and the cost scaling, because both read the catalogues. The generator must exist
   * before the shuffle, and loadFlag comes last, after the arrays that restoreProgress fills have
   * been allocated.
   */
  public void initGame()
    throws Exception
  {
    super.initGame();
    random = new Random(System.currentTimeMillis());
    loadData();
    this.titleText = LocaleStrings.getText(29);
    initLabels();
    this.stats = new GameStats();

    // Fills 0 to 11 and then swaps each position with a random one. nextInt can be negative, so
    // the remainder is made positive before it is used as an index.
    this.shuffleOrder = new int[12];
    for (int shuffleIndex = 0; shuffleIndex < this.shuffleOrder.length; shuffleIndex++) {
      this.shuffleOrder[shuffleIndex] = shuffleIndex;
    }
    for (int shuffleIndex = 0; shuffleIndex < this.shuffleOrder.length; shuffleIndex++) {
      int temp = this.shuffleOrder[shuffleIndex];
      int swapWith = random.nextInt() % this.shuffleOrder.length;
      if (swapWith < 0) {
        swapWith = -swapWith;
      }
      this.shuffleOrder[shuffleIndex] = this.shuffleOrder[swapWith];
      this.shuffleOrder[swapWith] = temp;
    }

    // Fixed capacities: 36 floor cells, 10 event slots, 10 visual slots of 8 ints and 10 stack
    // entries.
    this.spriteFrame = new byte[36];
    this.spawnSlots = new int[10];
    this.slotData = new int[80];
    this.screenStack = new int[10];

    this.firstCosts = new int[this.firstIds.length];
    this.secondCosts = new int[this.secondIds.length];
    this.thirdCosts = new int[this.thirdIds.length];
    // The first two catalogues use 70 as the group start factor and 110 as the growth per item,
    // the third uses 90 and 120; scaleCosts turns these percentages into per-item costs.
    scaleCosts(this.firstCosts, this.firstIds, this.firstTiers, 70, 110);
    scaleCosts(this.secondCosts, this.secondIds, this.secondTiers, 70, 110);
    scaleCosts(this.thirdCosts, this.thirdIds, this.thirdTiers, 90, 120);

    // Entries 6 to 8 of the first list carry no scaled cost, so the first catalogue must hold at
    // least nine items.
    this.firstCosts[6] = 0;
    this.firstCosts[7] = 0;
    this.firstCosts[8] = 0;

    this.display = Display.getDisplay(this.midlet);
    this.alertBox = new Alert("");
    this.alertBox.setTitle("");
    // List type 3 is List.IMPLICIT, where selecting an entry fires SELECT_COMMAND. The Command
    // types 4 and 2 used below are OK and BACK.
    this.menuList = new List("", 3);
    this.menuList.setCommandListener(this);
    this.formBox = new Form("");
    this.formBox.setCommandListener(this);
    this.okCommand = new Command(LocaleStrings.getText(55), 4, 1);

    this.backCommand = new Command(LocaleStrings.getText(17), 2, 1);

    // Face 64 is FACE_PROPORTIONAL with plain style; size 0 is medium and size 8 is small.
    this.bigFont = Font.getFont(64, 0, 0);
    this.smallFont = Font.getFont(64, 0, 8);

    loadFlag();
  }

  /**
   * Computes a cost for each item from its base price. tiers holds two bytes per item, and a new
   * group starts whenever the first byte changes. factor is in 1/1024 units: the first item of a
   * group gets 1024 * first / 100, each later item multiplies the previous factor by rest / 100,
   * and cost is base * factor / 500. Example with base 1000, first 70 and rest 110: factor 716
   * gives 1432, then factor 787 gives 1574.
   */
  private void scaleCosts(int[] scaled, int[] base, byte[] tiers, int first, int rest)
  {
    byte prevTier = -1;
    int factor = 0;

    for (int scaleIndex = 0; scaleIndex < base.length; scaleIndex++) {
      if (tiers[(scaleIndex * 2)] != prevTier) {
        factor = 1024 * first / 100;
      } else {
        factor = rest * factor / 100;
      }

      prevTier = tiers[(scaleIndex * 2)];
      scaled[scaleIndex] = (base[scaleIndex] * factor / 500);
    }
  }

  /**
   * Routes LCDUI commands by the screen id on top of screenStack. List selections on screens 1 to
   * 5 confirm, Back goes up one level, and OK confirms where a form offers it. Screens 7 and 15
   * treat OK and Back alike, and commands from other displayables only reach the base class.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    super.commandAction(command, displayable);
    if ((displayable == this.menuList) && (command == List.SELECT_COMMAND)) {
      switch (this.screenStack[(this.stackTop - 1)]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        handleAction(1);
        break;
      }

    }
    else if ((displayable == this.menuList) || (displayable == this.formBox)) {
      switch (this.screenStack[(this.stackTop - 1)]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        if (command == this.backCommand)
          handleAction(0);
        break;
      case 6:
      case 13:
        if (command == this.backCommand) {
          handleAction(0);
        } else if (command == this.okCommand) {
          handleAction(1);
        }

        break;
      case 7:
      case 15:
        if ((command == this.okCommand) || (command == this.backCommand))
          handleAction(0);
        break;
      case 14:
        if (command == this.okCommand)
          handleAction(1);
        break;
      case 16:
        if (command == this.okCommand)
          handleAction(1);
        break;
      }
    }
  }

  /**
   * Action 0 goes back one screen and action 1 confirms the screen on top of the stack; each
   * confirming branch ends by showing the next LCDUI screen or by returning to the canvas.
   */
  private void handleAction(int action)
  {
    if (action == 0) {
      popScreen();
      // Back at the canvas, play resumes in state 1. If more than five seconds of play have passed
      // and no event is running, two slots get a new look first.
      if (this.screenStack[(this.stackTop - 1)] == 0) {
        if ((this.elapsedMillis > 5000) && (this.activeEvent < 0)) {
          refillSlots();
        }
        this.display.setCurrent(this);
        this.screenState = 1;
      }
    } else if (action == 1) {
      switch (this.screenStack[(this.stackTop - 1)]) {
      case 0:
        this.menuIndex = 0;
        showMainMenu();
        this.screenState = 2;
        break;
      case 1:
        // Menu positions 0 to 5 lead to screens 4, 2, 3 and 5, then help, then stats. listIndex
        // starts at 0, so the new list opens at its first entry.
        this.menuIndex = this.menuList.getSelectedIndex();
        this.listIndex = 0;
        switch (this.menuList.getSelectedIndex()) {
        case 0:
          showGroupThree();
          break;
        case 1:
          showGroupOne();
          break;
        case 2:
          showGroupTwo();
          break;
        case 3:
          showGroupFour();
          break;
        case 4:
          showHelp();
          break;
        case 5:
          showStatsPanel();
          break;
        }

        break;
      case 2:
        this.listIndex = this.menuList.getSelectedIndex();

        // When tryPurchase returns true it has already shown the confirmation form; only stack
        // entry 13 is pushed here, so Back or OK on that form arrives with 13 on top.
        if (tryPurchase(this.firstLabels, this.firstGroupTextIds, this.firstIds, this.firstCodes, this.firstTiers, this.firstCosts, LocaleStrings.getText(115)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 3:
        this.listIndex = this.menuList.getSelectedIndex();

        if (tryPurchase(this.secondLabels, this.secondGroupTextIds, this.secondIds, this.secondCodes, this.secondTiers, this.secondCosts, LocaleStrings.getText(10)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 4:
        this.listIndex = this.menuList.getSelectedIndex();

        if (tryPurchase(this.thirdLabels, this.thirdGroupTextIds, this.thirdIds, this.thirdCodes, this.thirdTiers, this.thirdCosts, LocaleStrings.getText(82)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 5:
        this.listIndex = this.menuList.getSelectedIndex();

        // The fourth list has no cost table, so its selectedExtra is 0.
        if (tryPurchase(this.fourthLabels, this.fourthGroupTextIds, this.fourthIds, this.fourthCodes, this.fourthTiers, null, LocaleStrings.getText(1)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 6:
        // Accepting the help offer adds 1000 through stats.addBonus. popScreen re-shows the main
        // menu under the alert, and setCurrent(alert, menuList) returns there after 1.5 seconds.
        this.stats.addBonus(1000);
        popScreen();
        this.alertBox.setString(LocaleStrings.getText(21));

        this.alertBox.setTimeout(1500);
        this.hidden = true;
        this.display.setCurrent(this.alertBox, this.menuList);
        break;
      case 7:
        popScreen();
        break;
      case 13:
        System.out.println("a1");
        // Applies the confirmed item through GameStats before any display change, so the list
        // re-shown below already reflects the new balance and the owned items.
        this.stats.handleEvent(this.selectedCode, this.selectedSubcode, this.selectedCost, this.selectedExtra);
        System.out.println("a2");

        // Items with code 31 switch the table artwork. Code 2 with subcode 1 to 3 switches the
        // floor mode, which changes the grid size in drawFloor and the tile choice in
        // drawBackground.
        if (this.selectedCode == 31) {
          this.tableShift = this.selectedSubcode;
        }

        if (this.selectedCode == 2) {
          if (this.selectedSubcode == 1) {
            this.stats.setMode(1);
          }
          else if (this.selectedSubcode == 2) {
            this.stats.setMode(2);
          }
          else if (this.selectedSubcode == 3) {
            this.stats.setMode(3);
          }
        }
        System.out.println("a3");
        // Removes entry 13 and re-shows the list beneath it, which becomes the screen the alert
        // returns to.
        popScreen();
        System.out.println("a4");
        // Codes 51 to 69 share one confirmation text. Code 74 picks its text by stats.getScore(),
        // which must be 0, 1 or 2 to index resultTextIds.
        if ((this.selectedCode >= 51) && (this.selectedCode <= 69))
          this.alertBox.setString(LocaleStrings.getText(33));

        else if (this.selectedCode == 74)
          this.alertBox.setString(LocaleStrings.getText(this.resultTextIds[this.stats.getScore()]));

        else {
          this.alertBox.setString(LocaleStrings.getText(101));
        }
        System.out.println("a5");
        this.alertBox.setTimeout(1500);
        this.hidden = true;
        this.display.setCurrent(this.alertBox, this.menuList);
        break;
      // Cases 14 and 15 dismiss a message and resume play on the canvas.
      case 14:
        popScreen();
        this.screenState = 1;
        this.display.setCurrent(this);
        break;
      case 15:
        popScreen();
        this.screenState = 1;
        this.display.setCurrent(this);
        break;
      case 16:
        // Past level 2 the session finishes. Otherwise the stored progress byte is raised,
        // settings are saved and the next level starts with nextState 1, so it plays straight
        // after its intro form.
        this.currentLevel += 1;
        if (this.currentLevel > 2) {
          this.finished = true;
          this.running = false;
        } else {
          if (this.currentLevel > BaseCanvas.levelProgress[0]) {
            BaseCanvas.levelProgress[0] = (byte)this.currentLevel;
          }
          saveSettings();
          restart(this.currentLevel, 1);
        }
        this.display.setCurrent(this);
        break;
      }
    }
  }

  /**
   * Rebuilds the implicit list with the six menu labels, restores the remembered selection and
   * pushes id 1. Setting hidden before setCurrent keeps hideNotify from pausing the game for this
   * switch.
   */
  private void showMainMenu()
  {
    while (this.menuList.size() > 0) {
      this.menuList.delete(0);
    }

    this.menuList.addCommand(this.backCommand);
    this.menuList.setTitle(LocaleStrings.getText(28));

    if (this.menuLabels == null) {
      this.menuLabels = new String[this.menuTextIds.length];
      for (int menuIndex = 0; menuIndex < this.menuLabels.length; menuIndex++) {
        this.menuLabels[menuIndex] = LocaleStrings.getText(this.menuTextIds[menuIndex]);
      }
    }

    for (int menuIndex = 0; menuIndex < this.menuLabels.length; menuIndex++) {
      this.menuList.append(this.menuLabels[menuIndex], null);
    }

    this.menuList.setSelectedIndex(this.menuIndex, true);
    this.hidden = true;
    this.display.setCurrent(this.menuList);

    this.screenStack[(this.stackTop++)] = 1;
    this.screenState = 2;
  }

  /**
   * Shows the first price list, building its labels with tier words on first use, and pushes id 2.
   */
  private void showGroupOne()
  {
    if (this.firstLabels == null) {
      this.firstLabels = new String[this.firstIds.length];
      fillLabels(this.firstLabels, this.firstGroupTextIds, this.firstIds, this.firstCodes, this.firstTiers, true);
    }

    showList(this.firstLabels, this.firstIds, this.firstCodes, this.firstTiers, LocaleStrings.getText(115));

    this.screenStack[(this.stackTop++)] = 2;
  }

  /**
   * Second price list, labelled with tier words and pushed as id 3.
   */
  private void showGroupTwo()
  {
    if (this.secondLabels == null) {
      this.secondLabels = new String[this.secondIds.length];
      fillLabels(this.secondLabels, this.secondGroupTextIds, this.secondIds, this.secondCodes, this.secondTiers, true);
    }

    showList(this.secondLabels, this.secondIds, this.secondCodes, this.secondTiers, LocaleStrings.getText(10));

    this.screenStack[(this.stackTop++)] = 3;
  }

  /**
   * Fourth price list, labelled without tier words and pushed as id 5; its purchases carry no
   * scaled cost.
   */
  private void showGroupFour()
  {
    if (this.fourthLabels == null) {
      this.fourthLabels = new String[this.fourthIds.length];
      fillLabels(this.fourthLabels, this.fourthGroupTextIds, this.fourthIds, this.fourthCodes, this.fourthTiers, false);
    }

    showList(this.fourthLabels, this.fourthIds, this.fourthCodes, this.fourthTiers, LocaleStrings.getText(1));

    this.screenStack[(this.stackTop++)] = 5;
  }

  /**
   * Third price list, labelled without tier words and pushed as id 4.
   */
  private void showGroupThree()
  {
    if (this.thirdLabels == null) {
      this.thirdLabels = new String[this.thirdIds.length];
      fillLabels(this.thirdLabels, this.thirdGroupTextIds, this.thirdIds, this.thirdCodes, this.thirdTiers, false);
    }

    showList(this.thirdLabels, this.thirdIds, this.thirdCodes, this.thirdTiers, LocaleStrings.getText(82));

    this.screenStack[(this.stackTop++)] = 4;
  }

  /**
   * Prebuilds the first list's labels at start-up; showGroupOne then finds them present and skips
   * the rebuild.
   */
  private void initLabels()
  {
    this.firstLabels = new String[this.firstIds.length];
    fillLabels(this.firstLabels, this.firstGroupTextIds, this.firstIds, this.firstCodes, this.firstTiers, true);
  }

  /**
   * Walks the items in order, counting groups as runs of equal first bytes in the tiers pairs, and
   * each item's 1-based position within its run. The label comes from groupTextIds[2 * group] with
   * the description detailTextIds[codes[i]]. With withTier, a tier word is added that stays empty
   * for the first item of a group. Example: first bytes 5, 5, 7 form groups 0, 0 and 1 with
   * positions 1, 2 and 1, so only the second item gets tierTextIndexes[1].
   */
  private void fillLabels(String[] labels, int[] groupTextIds, int[] ids, byte[] codes, byte[] tiers, boolean withTier)
  {
    byte prevType = -1;
    int groupIndex = -1;
    int inGroup = 0;
    for (int itemIndex = 0; itemIndex < ids.length; itemIndex++) {
      if (prevType != tiers[(itemIndex * 2)]) {
        groupIndex++;
        inGroup = 1;
      } else {
        inGroup++;
      }

      prevType = tiers[(itemIndex * 2)];
      if (withTier)
        if (inGroup != 1)
          labels[itemIndex] = LocaleStrings.getFormattedText(groupTextIds[(groupIndex * 2)], new String[] { LocaleStrings.getText(this.tierTextIndexes[(inGroup - 1)]), LocaleStrings.getText(this.detailTextIds[codes[itemIndex]]) });
        else
          labels[itemIndex] = LocaleStrings.getFormattedText(groupTextIds[(groupIndex * 2)], new String[] { "", LocaleStrings.getText(this.detailTextIds[codes[itemIndex]]) });
      else {
        labels[itemIndex] = LocaleStrings.getFormattedText(groupTextIds[(groupIndex * 2)], new String[] { LocaleStrings.getText(this.detailTextIds[codes[itemIndex]]) });
      }
    }
  }

  // Lists the items that are not owned yet: all affordable ones and up to two that are slightly too expensive.
  private void showList(String[] labels, int[] ids, byte[] codes, byte[] tiers, String title)
  {
    while (this.menuList.size() > 0) {
      this.menuList.delete(0);
    }

    this.menuList.addCommand(this.backCommand);
    this.menuList.setTitle(title);

    int shown = 0;
    // The prices in ids are whole base prices (data bytes times 100), compared against the current
    // balance.
    int budget = this.stats.getBalance();

    byte prevType = -1;
    int groupIndex = -1;
    int inGroup = 0;
    for (int itemIndex = 0; itemIndex < ids.length; itemIndex++) {
      if (prevType != tiers[(itemIndex * 2)]) {
        groupIndex++;
        inGroup = 1;
      } else {
        inGroup++;
      }

      prevType = tiers[(itemIndex * 2)];

      // Items for which stats.matchesCode reports true for their code and subcode pair are left
      // out of the list.
      if (!this.stats.matchesCode(tiers[(itemIndex * 2)], tiers[(itemIndex * 2 + 1)])) {
        // shown counts only over-budget entries, and ++shown < 3 lets the first two within 700
        // through. Example: a balance of 1000 lists a 1500 item, short by 500, but not an 1800
        // item, short by 800.
        if (budget - ids[itemIndex] >= 0) {
          this.menuList.append(labels[itemIndex], null);
        } else if ((budget - ids[itemIndex] >= -700) && (++shown < 3)) {
          this.menuList.append(labels[itemIndex], null);
        }
      }
    }

    // Clamps the remembered index after a purchase shrinks the list; an empty list gets no
    // selection.
    if (this.listIndex >= this.menuList.size()) {
      this.listIndex = this.menuList.size() - 1;
    }
    if (this.menuList.size() > 0) {
      int selected = this.listIndex;
      if (selected >= this.menuList.size()) {
        selected = 0;
      }
      this.menuList.setSelectedIndex(selected, true);
    }
    this.hidden = true;
    this.display.setCurrent(this.menuList);
  }

  // Finds the selected list entry again and shows its confirmation form; returns false if an alert was shown instead.
  private boolean tryPurchase(String[] labels, int[] groupTextIds, int[] ids, byte[] codes, byte[] tiers, int[] extras, String title)
  {
    // Repeats showList's filter step by step, so visibleIndex counts exactly the entries the list
    // shows. If the two filters ever differ, the selection maps to the wrong item.
    int shown = 0;
    int visibleIndex = 0;
    int budget = this.stats.getBalance();

    byte prevType = -1;
    int groupIndex = -1;
    int inGroup = 0;
    for (int itemIndex = 0; itemIndex < ids.length; itemIndex++) {
      if (prevType != tiers[(itemIndex * 2)]) {
        groupIndex++;
        inGroup = 1;
      } else {
        inGroup++;
      }

      prevType = tiers[(itemIndex * 2)];

      if (!this.stats.matchesCode(tiers[(itemIndex * 2)], tiers[(itemIndex * 2 + 1)])) {
        if (budget - ids[itemIndex] >= 0) {
          // Codes 51 to 69 have entry requirements by subcode. Subcode 2 needs findValue(32) and
          // findValue(31) both at least 1, subcode 3 at least 2 and subcode 4 at least 3; any
          // other subcode keeps -1 as its minimum. Example: subcode 3 with findValue(32) = 1 shows
          // text 80 and returns false.
          if ((tiers[(itemIndex * 2)] >= 51) && (tiers[(itemIndex * 2)] <= 69) && (visibleIndex == this.menuList.getSelectedIndex())) {
            byte tier = tiers[(itemIndex * 2 + 1)];
            int markerLevel = this.stats.findValue(31);
            int counterLevel = this.stats.findValue(32);

            boolean twoTypeOn = false;
            int minF = -1;
            int minD = -1;

            switch (tier) {
            case 3:
              minF = 2;
              minD = 2;
              break;
            case 2:
              minF = 1;
              minD = 1;
              break;
            case 4:
              minF = 3;
              minD = 3;
              break;
            }

            // findValue(32) is checked before findValue(31), so when both fall short only text 80
            // appears.
            if (counterLevel < minF)
            {
              twoTypeOn = true;
              this.alertBox.setString(LocaleStrings.getText(80));

            }
            else if (markerLevel < minD)
            {
              twoTypeOn = true;
              this.alertBox.setString(LocaleStrings.getText(81));
            }

            if (twoTypeOn)
            {
              this.alertBox.setTimeout(1500);
              this.hidden = true;
              this.display.setCurrent(this.alertBox, this.menuList);
              return false;
            }
          }

          if (visibleIndex == this.menuList.getSelectedIndex()) {
            this.selectedLabel = labels[itemIndex];
            this.selectedCost = ids[itemIndex];
            this.selectedCode = tiers[(itemIndex * 2)];
            this.selectedSubcode = tiers[(itemIndex * 2 + 1)];
            if (extras != null)
              this.selectedExtra = extras[itemIndex];
            else {
              this.selectedExtra = 0;
            }

            while (this.formBox.size() > 0) {
              this.formBox.delete(0);
            }
            this.formBox.setTitle(this.selectedLabel);
            // The form uses the item label as its title and shows the group description,
            // groupTextIds[2 * group + 1].
            this.formBox.append(LocaleStrings.getText(groupTextIds[(groupIndex * 2 + 1)]));
            this.formBox.addCommand(this.backCommand);
            this.formBox.addCommand(this.okCommand);
            this.hidden = true;
            this.display.setCurrent(this.formBox);

            return true;
          }
          visibleIndex++;
        } else {
          // Same cut-offs as in showList: skip items more than 700 short, and count the
          // over-budget entries that are shown.
          if (budget - ids[itemIndex] < -700) {
            continue;
          }

          if (++shown >= 3) {
            continue;
          }

          if (visibleIndex != this.menuList.getSelectedIndex()) {
            visibleIndex++;
          } else {
            // The selected entry is one of the too-expensive ones, so an alert replaces the
            // purchase form and the list stays under it.
            this.alertBox.setString(LocaleStrings.getText(22));
            this.alertBox.setTimeout(1500);
            this.hidden = true;
            this.display.setCurrent(this.alertBox, this.menuList);
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Offers the help bonus only while stats.getExtraBudget() is 0, pushing id 6 with its form.
   * Otherwise a three-second alert appears; shown with setCurrent(alert) alone, it returns to the
   * main menu that is still current, and nothing is pushed.
   */
  private void showHelp() {
    if (this.stats.getExtraBudget() == 0) {
      while (this.formBox.size() > 0) {
        this.formBox.delete(0);
      }
      this.formBox.setTitle(LocaleStrings.getText(18));
      this.formBox.append(LocaleStrings.getText(19));
      this.formBox.addCommand(this.backCommand);
      this.formBox.addCommand(this.okCommand);
      this.hidden = true;
      this.display.setCurrent(this.formBox);
      this.screenStack[(this.stackTop++)] = 6;
    } else {
      this.alertBox.setString(LocaleStrings.getText(20));

      this.alertBox.setTimeout(3000);
      this.hidden = true;
      this.display.setCurrent(this.alertBox);
    }
  }

  /**
   * Fills the form with six formatted figures, leaves only the Back command and pushes id 7.
   */
  private void showStatsPanel()
  {
    while (this.formBox.size() > 0) {
      this.formBox.delete(0);
    }

    this.formBox.setTitle(LocaleStrings.getText(112));

    // Counts 30 elapsed units as one displayed step, plus one: elapsed 300 gives (900 - 300) / 30
    // + 1 = 21. From elapsed 960 on the result turns negative and is held at 0.
    int timeLeft = (900 - this.stats.getElapsedTime()) / 30 + 1;
    if (timeLeft < 0) {
      timeLeft = 0;
    }
    // Percentage of the target of 150, clamped to 0 to 100; an average of 75 shows 50.
    int target = 100 * this.stats.getAverageLoadSum() / 150;
    if (target < 0) {
      target = 0;
    } else if (target > 100) {
      target = 100;
    }

    // Same score formula as the level-end record and the star overlay: the balance, plus ten times
    // the average volume, plus a hundred times the average load.
    int points = this.stats.getBalance() + this.stats.getAverageVolume() * 10 + this.stats.getAverageLoadSum() * 100;

    StringItem item1 = new StringItem(null, LocaleStrings.getFormattedText(113, new String[] { new String(new StringBuffer().append("").append(timeLeft).toString()) }));

    StringItem item2 = new StringItem(null, LocaleStrings.getFormattedText(50, new String[] { new String(new StringBuffer().append("").append(this.stats.getBalance()).toString()) }));

    StringItem item3 = new StringItem(null, LocaleStrings.getFormattedText(59, new String[] { new StringBuffer().append("").append(this.stats.getAverageVolume() * 10).toString() }));

    StringItem item4 = new StringItem(null, LocaleStrings.getFormattedText(51, new String[] { new StringBuffer().append("").append(target).toString() }));

    StringItem item5 = new StringItem(null, LocaleStrings.getFormattedText(114, new String[] { new String(new StringBuffer().append("").append(points).toString()) }));

    StringItem item6 = new StringItem(null, LocaleStrings.getFormattedText(48, new String[] { new String(new StringBuffer().append("").append(this.stats.getExtraBudget()).toString()) }));

    this.formBox.append(item1);
    this.formBox.append("\n");
    this.formBox.append(item2);
    this.formBox.append("\n");
    this.formBox.append(item3);
    this.formBox.append("\n");
    this.formBox.append(item4);
    this.formBox.append("\n");
    this.formBox.append(item5);
    this.formBox.append("\n");
    this.formBox.append(item6);

    this.formBox.removeCommand(this.okCommand);
    this.formBox.addCommand(this.backCommand);
    this.hidden = true;
    this.display.setCurrent(this.formBox);

    this.screenStack[(this.stackTop++)] = 7;
  }

  /**
   * Removes the top screen and re-shows the one beneath it: stackTop drops by two, and the
   * matching show method pushes that id again. Example: stack 0, 1, 2, 13 with top 4 becomes 0, 1,
   * 2 with top 3, and the first list is re-shown. When the entry beneath is the canvas (0), it is
   * kept and nothing is shown, so the caller must switch the display itself.
   */
  private void popScreen()
  {
    this.stackTop -= 2;
    switch (this.screenStack[this.stackTop]) {
    case 0:
      this.stackTop += 1;
      break;
    case 1:
      showMainMenu();
      break;
    case 2:
      showGroupOne();
      break;
    case 3:
      showGroupTwo();
      break;
    case 4:
      showGroupThree();
      break;
    case 5:
      showGroupFour();
    }
  }

  public boolean isRunning()
  {
    return this.running;
  }

  public boolean isGameOver() {
    return this.finished;
  }

  /**
   * Ignored while starting, ending or showing the result. On the canvas, keyCode 8 or code 53
   * toggles the doubled mode in GameStats, and code -6 opens the main menu through
   * handleAction(1).
   */
  public void onKey(int code, int keyCode) {
    if ((this.screenState == 0) || (this.screenState == 3) || (this.screenState == 4)) {
      return;
    }

    switch (this.screenStack[(this.stackTop - 1)]) {
    case 0:
      if ((keyCode == 8) || (code == 53)) {
        this.stats.setDoubled(!this.stats.isDoubled());
      } else if (code == -6) {
        handleAction(1);
      }

      break;
    }
  }

  /**
   * Rebuilds the current level from scratch; when resumeFlag is set, restart also reloads the
   * saved session. running is set true afterwards.
   */
  public void onResume()
  {
    this.resumeFlag = false;
    restart(this.currentLevel, 1);
    this.running = true;
    super.onResume();
  }

  /**
   * If a saved session was found but not yet restored, it is restored here through restart before
   * the base class pause runs.
   */
  public void onPause()
  {
    if (this.resumeFlag) {
      restart(this.currentLevel, 1);
    }
    super.onPause();
  }

  /**
   * Forces a repaint and discards the time accumulated while hidden, so the first update after
   * returning does not jump ahead.
   */
  public void showNotify()
  {
    super.showNotify();
    this.needsRepaint = true;
    this.frameDelta = 0;
  }

  /**
   * Saves the session before dropping the images; loadImages reloads them the next time state 0
   * finds lightImage null.
   */
  public void releaseImages()
  {
    saveProgress();
    this.lightImage = null;
    this.floorImage = null;
    this.stageImage = null;
    this.tableImage = null;
    this.playerImage = null;
    this.bodyImage = null;
    this.legsImage = null;
    this.symbolsImage = null;
    this.numberImages = null;
    super.releaseImages();
  }

  public void onIdle()
  {
  }

  /**
   * Paints the two walls, the optional stage strips and the floor tiles, behind everything else.
   */
  private void drawBackground(Graphics g) {
    g.setColor(34, 44, 103);
    g.fillRect(0, 11, 51, 69);
    g.setColor(11, 17, 58);
    g.fillRect(51, 11, 77, 81);

    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    // Strip size depends on findValue(1): 1 uses 2 by 2 pieces, 2 and 3 use 7 by 9, and above 3
    // uses 14 by 15, each taken from its own source x in stageImage.
    int level = this.stats.findValue(1);
    if (level > 0) {
      int prtW = 2;
      int prtH = 2;
      int prtIndex = 130;
      if ((level > 1) && (level <= 3)) {
        prtW = 7;
        prtH = 9;
        prtIndex = 123;
      } else if (level > 3) {
        prtW = 14;
        prtH = 15;
        prtIndex = 109;
      }

      // Left wall: the columns step 14 pixels left and 7 down, and each is repeated upward every
      // 15 pixels.
      int rowX = 51 - prtW;
      int rowY = 39 - prtH;
      while (rowX > -prtW) {
        for (int baseY = rowY; baseY > -prtH; baseY -= 15) {
          g.setClip(rowX, baseY, prtW, prtH);
          g.drawImage(this.stageImage, rowX - prtIndex, baseY, 20);
        }
        rowX -= 14;
        rowY += 7;
      }

      rowX = 51;
      rowY = 24;
      while (rowX < 128) {
        for (int baseY = rowY; baseY > -15; baseY -= 15) {
          g.setClip(rowX, baseY, prtW, prtH);
          // The right wall uses the same pieces mirrored with DirectGraphics.FLIP_HORIZONTAL
          // (8192), so the source x is measured from the far end of the image.
          dg.drawImage(this.stageImage, rowX - (this.stageImage.getWidth() - prtIndex - prtW), baseY, 20, 8192);
        }

        rowX += 14;
        rowY += 7;
      }
    }

    int tileW = 22;
    int tileH = this.floorImage.getHeight();
    int gapX = 11;
    int gapY = this.floorImage.getHeight() / 2;
    // Tile columns start off-screen, left of x 40, so the diamond pattern covers the whole scene:
    // rowCount is (128 - 40) / 22 = 4, and the first column starts at 40 - 5 * 22 = -70.
    int rowCount = (128 - (51 - gapX)) / tileW;

    int rowX = 51 - gapX - (rowCount + 1) * tileW;
    int rowY = 39 + (rowCount + 1) * tileH;
    int rowOff = 0;

    // Floor mode to tile column: mode 0 uses 0, mode 1 uses 2, mode 2 uses 3 and mode 3 uses 5.
    int baseVar = this.stats.getMode();
    if (baseVar == 1)
      baseVar = 2;
    else if (baseVar > 1) {
      baseVar = baseVar * 2 - 1;
    }

    while (rowX < 128) {
      int v = rowOff + baseVar;
      for (int baseY = rowY; baseY < 128 + tileH; baseY += tileH) {
        g.setClip(rowX, baseY, tileW, tileH);
        g.drawImage(this.floorImage, rowX - v * tileW, baseY, 20);
      }

      // Modes other than 1 alternate between two neighbouring tiles from column to column for a
      // checked look; mode 1 repeats a single tile.
      if (baseVar != 2) {
        rowOff++;
        rowOff %= 2;
      }

      // Columns advance 12 pixels. Up to x 40 each column starts half a tile higher, and after
      // that half a tile lower, forming the diamond edge.
      rowX += gapX + 1;
      if (rowX <= 51 - gapX) {
        rowY -= gapY;
      }
      else
        rowY += gapY;
    }
  }

  /**
   * Shows the level intro form as screen 14 and enters state 2. Without okButton the form has no
   * command until updateFrame adds OK after the images are loaded.
   */
  private void showMessage(String text, boolean okButton)
  {
    this.screenState = 2;
    this.screenStack[(this.stackTop++)] = 14;

    while (this.formBox.size() > 0) {
      this.formBox.delete(0);
    }
    this.formBox.setTitle(LocaleStrings.getText(54));
    this.formBox.append(text);
    this.formBox.removeCommand(this.backCommand);
    if (okButton)
      this.formBox.addCommand(this.okCommand);
    else {
      this.formBox.removeCommand(this.okCommand);
    }
    this.hidden = true;
    this.display.setCurrent(this.formBox);
  }

  /**
   * baseVar is the milliseconds since the previous call, and delta is the running time stored as
   * tickTime. Small steps are accumulated until at least 10 ms have built up, and a processed step
   * is capped at 800 ms so a stall cannot push the game far ahead in one update.
   */
  public void updateFrame(int baseVar, int delta)
  {
    this.frameDelta += baseVar;

    if (this.frameDelta < 10) {
      return;
    }

    this.tickTime = delta;
    this.needsRepaint = true;

    int timeDelta = this.frameDelta;
    if (timeDelta > 800) {
      timeDelta = 800;
    }
    this.frameDelta = 0;

    switch (this.screenState) {
    case 0:
      this.stateFrames += 1;

      if (this.stateFrames > 0) {
        // The intro form is shown before the images load, so loading happens behind it; OK is
        // added only afterwards, which keeps the form from being dismissed early.
        if (this.startMode >= 0) {
          if (this.currentLevel == 0)
            showMessage(LocaleStrings.getText(42), false);
          else if (this.currentLevel == 1)
            showMessage(LocaleStrings.getText(46), false);
          else if (this.currentLevel == 2) {
            showMessage(LocaleStrings.getText(44), false);
          }
          if (this.secondLabels == null) {
            this.secondLabels = new String[this.secondIds.length];
            fillLabels(this.secondLabels, this.secondGroupTextIds, this.secondIds, this.secondCodes, this.secondTiers, true);
          }

          if (this.lightImage == null)
            loadImages();
          this.formBox.addCommand(this.okCommand);
        }
        this.frameDelta = 0;
        resetTimer();
        // When the intro form was shown, the state is already 2, so nextState applies only when no
        // intro appeared.
        if (this.screenState == 0)
          this.screenState = this.nextState;
      }
      break;
    case 1:
      super.gameActive = true;
      this.elapsedMillis += timeDelta;
      this.frameCounter += 1;
      int lastFunds = this.stats.getExtraBudget();
      if (this.screenState == 1) {
        this.stats.update(timeDelta);
      }
      // With doubled mode on, running out of money first turns doubling off and skips the rest of
      // this update. The session ends on a later update if the balance is still 0 or less, or once
      // elapsed time passes 900.
      if ((this.stats.getBalance() <= 0) && (this.stats.isDoubled())) {
        this.stats.setDoubled(false);
      }
      else if (((this.stats.getBalance() <= 0) && (!this.stats.isDoubled())) || (900 - this.stats.getElapsedTime() < 0))
      {
        this.escapeTimer = 0;
        this.screenState = 3;
      }
      else
      {
        int objCount = this.stats.getSize();

        // Bring the number of occupied slots one step closer to what the current size calls for.
        if ((objCount == 0) && (this.nextSlot - this.pendingCount > 0)) {
          // With size 0, surplus slots are removed at once until one counted slot remains.
          while ((this.nextSlot - this.pendingCount > 1) && (this.nextSlot > 1)) {
            this.nextSlot -= 1;
            removeSlot(this.nextSlot);
          }
        }
        else if (objCount < 15) {
          // Below size 15 the wanted count is 1 + 3 * size / 15, so size 10 wants 3. From 15 to 90
          // it is 3 + 6 * (size - 15) / 75, so size 50 wants 5, and above 90 it is 9. Each update
          // adds or removes at most one slot.
          int wanted = 1 + 3 * (objCount - 0) / 15;
          if (this.nextSlot - this.pendingCount < wanted) {
            addSpawn();
          } else if ((this.nextSlot - this.pendingCount > wanted) && (this.nextSlot > 1)) {
            this.nextSlot -= 1;
            removeSlot(this.nextSlot);
          }

          if (this.nextSlot == 0) {
            this.nextSlot = 1;
          }
        }
        else if (objCount > 90) {
          if (this.nextSlot - this.pendingCount < 9) {
            addSpawn();
          } else if (this.nextSlot - this.pendingCount > 9) {
            this.nextSlot -= 1;
            removeSlot(this.nextSlot);
          }
        }
        else {
          int wanted = 3 + 6 * (objCount - 15) / 75;
          if (this.nextSlot - this.pendingCount < wanted)
            addSpawn();
          else if (this.nextSlot - this.pendingCount > wanted) {
            this.nextSlot -= 1;
            removeSlot(this.nextSlot);
          }
        }
        updateAnimation(timeDelta, delta);
        updateSmoke(timeDelta);
        updateBubbles(timeDelta);

        // Shown only on the update where the extra budget drops from a positive value to 0.
        if ((lastFunds > 0) && (this.stats.getExtraBudget() == 0)) {
          while (this.formBox.size() > 0) {
            this.formBox.delete(0);
          }
          this.formBox.setTitle(LocaleStrings.getText(25));
          this.formBox.append(LocaleStrings.getText(49));
          this.formBox.removeCommand(this.backCommand);
          this.formBox.addCommand(this.okCommand);
          this.hidden = true;
          this.display.setCurrent(this.formBox);
          this.screenStack[(this.stackTop++)] = 15;
          this.screenState = 2;
        }
        else if ((this.currentLevel == 0) && (this.stats.getElapsedTime() > 25) && (!this.stats.isChanged()) && (!this.warnedHalf))
        {
          // Each level 0 hint fires once. The else chain opens at most one form per update, with
          // budget exhaustion checked first.
          this.warnedHalf = true;

          this.idleTimer = 0;
          while (this.formBox.size() > 0) {
            this.formBox.delete(0);
          }
          this.formBox.setTitle(LocaleStrings.getText(25));
          this.formBox.append(LocaleStrings.getText(31));
          this.formBox.removeCommand(this.backCommand);
          this.formBox.addCommand(this.okCommand);
          this.hidden = true;
          this.display.setCurrent(this.formBox);
          this.screenStack[(this.stackTop++)] = 15;
          this.screenState = 2;
        }
        else if ((this.currentLevel == 0) && (this.stats.getBalance() < 400) && (!this.stats.hasShield()) && (!this.warnedCash))
        {
          this.warnedCash = true;
          this.idleTimer = 0;
          while (this.formBox.size() > 0) {
            this.formBox.delete(0);
          }
          this.formBox.setTitle(LocaleStrings.getText(25));
          this.formBox.append(LocaleStrings.getText(32));
          this.formBox.removeCommand(this.backCommand);
          this.formBox.addCommand(this.okCommand);
          this.hidden = true;
          this.display.setCurrent(this.formBox);
          this.screenStack[(this.stackTop++)] = 15;
          this.screenState = 2;
        }
        else if (this.activeEvent < 0)
        {
          // Events start after 10 seconds with none running. triggerEvent clears idleTimer even
          // when the chosen event does not fire, so a failed pick waits another 10 seconds.
          this.idleTimer += timeDelta;

          if (this.idleTimer >= 10000) {
            int eventChoice = randomRange(0, this.eventTable.length);

            triggerEvent(this.eventTable[eventChoice]);
          }
        }
        else {
          updateEvent(this.activeEvent, timeDelta);
        }
      }
      if (this.screenState != 4) {
        // Level goals: level 0 needs a balance of 10000, level 1 a target percentage of 100
        // (target 150), and level 2 a size of 300. Reaching one switches to state 4 and records
        // the score with the formatted level text.
        switch (this.currentLevel) {
        case 0:
          if (this.stats.getBalance() >= 10000) {
            this.stateTimer = 0;
            this.stats.setDoubled(false);
            this.screenState = 4;
            super.gameActive = false;
            int points = this.stats.getBalance() + this.stats.getAverageVolume() * 10 + this.stats.getAverageLoadSum() * 100;
            String successTxt = LocaleStrings.getFormattedText(41, new String[] { new StringBuffer().append("").append(this.currentLevel + 1).toString() });

            BaseCanvas.recordScore(this.currentLevel, successTxt, points);
          }

          break;
        case 1:
          if (100 * this.stats.getTarget() / 150 >= 100) {
            this.stateTimer = 0;
            this.stats.setDoubled(false);
            this.screenState = 4;
            super.gameActive = false;
            int points = this.stats.getBalance() + this.stats.getAverageVolume() * 10 + this.stats.getAverageLoadSum() * 100;
            String successTxt = LocaleStrings.getFormattedText(41, new String[] { new StringBuffer().append("").append(this.currentLevel + 1).toString() });

            BaseCanvas.recordScore(this.currentLevel, successTxt, points);
          }

          break;
        case 2:
          if (this.stats.getSize() >= 300) {
            this.stateTimer = 0;
            this.stats.setDoubled(false);
            this.screenState = 4;
            super.gameActive = false;
            int points = this.stats.getBalance() + this.stats.getAverageVolume() * 10 + this.stats.getAverageLoadSum() * 100;
            String successTxt = LocaleStrings.getFormattedText(41, new String[] { new StringBuffer().append("").append(this.currentLevel + 1).toString() });

            BaseCanvas.recordScore(this.currentLevel, successTxt, points);
          }

          break;
        }
      }
      break;
    case 2:
      try
      {
        // While an LCDUI screen is in front, the loop just sleeps 100 ms and resets the base
        // timer, so that time never reaches the game.
        Thread.sleep(100L);
        this.frameDelta = 0;
        resetTimer(); } catch (Exception e) {
      }
      break;
    case 3:
      this.escapeTimer += timeDelta;
      if (this.escapeTimer >= 4000) {
        this.running = false;
        this.finished = true;
      }
      break;
    case 4:
      boolean showInfo = false;
      String infoKey = "";

      this.stateTimer += timeDelta;
      // After five seconds in state 4 the level text appears as screen 16, whose OK starts the
      // next level; until then the scene keeps animating.
      if (this.stateTimer > 5000) {
        switch (this.currentLevel) {
        case 0:
          showInfo = true;
          infoKey = LocaleStrings.getText(43);
          break;
        case 1:
          showInfo = true;
          infoKey = LocaleStrings.getText(45);
          break;
        case 2:
          showInfo = true;
          infoKey = LocaleStrings.getText(47);
        }
      }

      if (showInfo) {
        while (this.formBox.size() > 0) {
          this.formBox.delete(0);
        }
        this.formBox.setTitle(LocaleStrings.getText(25));
        this.formBox.append(infoKey);
        this.formBox.removeCommand(this.backCommand);
        this.formBox.addCommand(this.okCommand);
        this.hidden = true;
        this.display.setCurrent(this.formBox);
        this.screenStack[(this.stackTop++)] = 16;
        this.screenState = 2;
        return;
      }
      this.frameCounter += 1;
      updateAnimation(timeDelta, delta);
      updateSmoke(timeDelta);
      updateBubbles(timeDelta);
    }
  }

  /**
   * Picks a random count from minCount up to one less than min(maxCount, nextSlot), or exactly
   * minCount when that range is empty. It then draws that many indexes from 0 to count - 1, sorts
   * them and removes adjacent repeats, shrinking spawnCount. Example: count 3 drawing 2, 0, 2
   * sorts to 0, 2, 2 and ends as 0, 2 with count 2.
   */
  private void pickSpawnSlots(int minCount, int maxCount)
  {
    this.spawnCount = randomRange(minCount, minOf(maxCount, this.nextSlot));

    for (int spawnIndex = 0; spawnIndex < this.spawnCount; spawnIndex++) {
      this.spawnSlots[spawnIndex] = randomRange(0, this.spawnCount);
    }
    for (int spawnIndex = 0; spawnIndex < this.spawnCount; spawnIndex++)
      for (int passIndex = 0; passIndex < this.spawnCount - 1; passIndex++)
        if (this.spawnSlots[passIndex] >= this.spawnSlots[(passIndex + 1)]) {
          int swapTmp = this.spawnSlots[passIndex];
          this.spawnSlots[passIndex] = this.spawnSlots[(passIndex + 1)];
          this.spawnSlots[(passIndex + 1)] = swapTmp;
        }
    for (int spawnIndex = 0; spawnIndex < this.spawnCount - 1; spawnIndex++) {
      if (this.spawnSlots[spawnIndex] == this.spawnSlots[(spawnIndex + 1)]) {
        for (int bump = spawnIndex; bump < this.spawnCount - 1; bump++) {
          this.spawnSlots[bump] = this.spawnSlots[(bump + 1)];
        }
        this.spawnCount -= 1;
      }
    }
  }

  /**
   * Gives every event slot a fresh random look and empties the list; where an event added slots,
   * the caller adjusts pendingCount first.
   */
  private void releaseSpawnSlots() {
    for (int spawnIndex = 0; spawnIndex < this.spawnCount; spawnIndex++) {
      randomizeSlot(this.spawnSlots[spawnIndex]);
    }
    this.spawnCount = 0;
  }

  /**
   * Tries to start eventId. Each case checks its own condition on GameStats and, if it holds,
   * prepares slots or a support value; success then uses up one of the id's remaining counts and
   * makes it the active event.
   */
  private void triggerEvent(int eventId)
  {
    int success = 0;
    int targetPercent = 100 * this.stats.getTarget() / 150;
    // objOnLine is simply the current size, since 100 * size / 100 equals size.
    int objOnLine = 100 * this.stats.getSize() / 100;

    // An exhausted id becomes -1, which matches no case. Because the success test comes first on
    // the decrement line, -1 never indexes eventCounts.
    if (this.eventCounts[eventId] == 0) {
      success = 0;
      eventId = -1;
    }

    switch (eventId) {
    // Event 10 adds one extra slot at the position of rank slotIndexMap[2], with body type 13 and
    // leg type 3, counts it in pendingCount and sets support to 3250.
    case 10:
      if ((targetPercent > 40) && (objOnLine < 80)) {
        this.spawnCount = 1;
        this.spawnSlots[0] = this.nextSlot;
        this.pendingCount += 1;
        this.nextSlot += 1;

        int orderIndex = this.slotIndexMap[2];

        this.slotOwners[orderIndex] = this.spawnSlots[0];
        this.spawnCount = 1;
        int sourceIndex = this.slotOrder[orderIndex];

        int slotBase = this.spawnSlots[0] * 8;
        this.slotData[(slotBase + 0)] = 0;
        this.slotData[(slotBase + 1)] = 13;
        this.slotData[(slotBase + 2)] = 3;
        this.slotData[(slotBase + 3)] = this.slotCodes[(sourceIndex * 2)];
        this.slotData[(slotBase + 4)] = this.slotCodes[(sourceIndex * 2 + 1)];
        this.stats.setSupport(3250);
        success = 1;
      }

      break;
    case 11:
      if (this.stats.getElapsedSeconds() >= 20) {
        this.stats.setSupport(-14000);
        success = 1;
      }
      break;
    // Event 0 restyles existing slots to body 3 and legs 2 and sets support to a negative value of
    // 4500 to 5499.
    case 0:
      if (targetPercent > 80) {
        pickSpawnSlots(2, 4);
        for (int spawnIndex = 0; spawnIndex < this.spawnCount; spawnIndex++) {
          int slotBase = this.spawnSlots[spawnIndex] * 8;
          this.slotData[(slotBase + 0)] = 0;
          this.slotData[(slotBase + 1)] = 3;
          this.slotData[(slotBase + 2)] = 2;
        }
        this.stats.setSupport(-randomRange(4500, 5500));
        success = 1;
      }
      break;
    case 1:
      if (objOnLine < 50) {
        // randomRange(2, 3) always yields 2, and the count is cut so nextSlot never passes 10. The
        // new slots blink faster, with periods of 70 to 119 ms instead of 100 to 199.
        this.spawnCount = randomRange(2, 3);
        if (this.nextSlot + this.spawnCount > 10) {
          this.spawnCount = (10 - this.nextSlot);
        }
        for (int spawnIndex = 0; spawnIndex < this.spawnCount; spawnIndex++) {
          this.spawnSlots[spawnIndex] = this.nextSlot;
          int nBase = this.nextSlot * 8;
          this.slotData[(nBase + 0)] = 1;
          this.slotData[(nBase + 1)] = 1;
          this.slotData[(nBase + 2)] = 6;
          this.slotData[(nBase + 6)] = randomRange(70, 120);
          this.slotData[(nBase + 7)] = randomRange(70, 120);
          assignSlot(this.nextSlot);

          this.nextSlot += 1;
        }
        this.pendingCount += this.spawnCount;
        this.stats.setSupport(randomRange(1625, 2275));
        success = 1;
      }
      break;
    case 9:
      if (this.stats.getIdleSeconds() >= 40) {
        this.stats.setSupport(-7000);
        success = 1;
      }
      break;
    case 6:
      if (!this.stats.isSpecialActive()) {
        success = 1;
      }
      break;
    case 7:
      if ((objOnLine > 80) || ((this.stats.getActiveCode() >= 51) && (this.stats.getActiveCode() < 54)))
      {
        success = 1;
      }

      break;
    case 8:
      if ((objOnLine > 30) && (this.stats.hasActiveEffect())) {
        success = 1;
      }
      break;
    case 5:
      {
        int markerLevel = this.stats.findValue(31);
        if ((objOnLine > 50) && (markerLevel < 5)) {
          this.requiredLevel = markerLevel;
          success = 1;
        }
        break;
      }
    // Event 2 works like event 0 but needs a balance above 1500, starts from three slots and
    // styles them with body 2 and legs 7.
    case 2:
      if ((objOnLine > 80) && (this.stats.getBalance() > 1500)) {
        pickSpawnSlots(3, 4);
        for (int spawnIndex = 0; spawnIndex < this.spawnCount; spawnIndex++) {
          int slotBase = this.spawnSlots[spawnIndex] * 8;
          this.slotData[(slotBase + 0)] = 0;
          this.slotData[(slotBase + 1)] = 2;
          this.slotData[(slotBase + 2)] = 7;
        }
        this.stats.setSupport(-randomRange(4500, 5500));
        success = 1;
      }
      break;
    case 3:
      if (!this.stats.hasActiveEffect())
      {
        success = 1;
      }
      break;
    }

    if ((success != 0) && (this.eventCounts[eventId] != 0)) this.eventCounts[eventId] = (byte)(this.eventCounts[eventId] - 1);

    if (success != 0) {
      this.activeEvent = eventId;
      this.eventTimer = 0;
    }

    this.idleTimer = 0;
  }

  /**
   * Advances the active event by baseVar ms. Most events show one message when eventTimer first
   * crosses a threshold and end on a condition or a timeout, setting support back to 0. A test
   * such as eventTimer > 3000 with eventTimer - baseVar <= 3000 holds only on the crossing update:
   * from 2950 with a step of 100 it fires at 3050 and never again.
   */
  private void updateEvent(int eventType, int baseVar)
  {
    int bSuccess = 0;
    int bDisplay = 0;
    String messageText = "";

    this.eventTimer += baseVar;

    int targetPercent = 100 * this.stats.getTarget() / 150;
    int objOnLine = 100 * this.stats.getSize() / 100;
    switch (eventType)
    {
    case 9:
      if ((this.eventTimer > 3000) && (this.eventTimer - baseVar <= 3000))
      {
        messageText = LocaleStrings.getText(110);
        bDisplay = 1;
      }
      if ((this.stats.getIdleSeconds() < 10) || (this.eventTimer > 60000))
      {
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    case 11:
      if ((this.eventTimer > 1000) && (this.eventTimer - baseVar <= 1000))
      {
        messageText = LocaleStrings.getText(109);
        bDisplay = 1;
      }
      if (this.stats.getElapsedSeconds() == 0) {
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    case 10:
      if ((this.eventTimer > 3000) && (this.eventTimer - baseVar <= 3000)) {
        messageText = LocaleStrings.getText(103);
        bDisplay = 1;
      }
      if ((objOnLine > 100) || (this.eventTimer >= 60000)) {
        // The extra slots of event 10 stop counting as pending, so the size logic in updateFrame
        // can trim them like ordinary slots.
        this.pendingCount -= this.spawnCount;
        releaseSpawnSlots();
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    case 2:
      if ((this.eventTimer > 3000) && (this.eventTimer - baseVar <= 3000)) {
        messageText = LocaleStrings.getText(105);
        bDisplay = 1;
      }
      if (this.eventTimer >= 30000) {
        releaseSpawnSlots();
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    case 0:
      if ((this.eventTimer > 3000) && (this.eventTimer - baseVar <= 3000)) {
        messageText = LocaleStrings.getText(102);
        bDisplay = 1;
      }
      if ((targetPercent < 60) || (this.eventTimer >= 30000)) {
        releaseSpawnSlots();
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    case 1:
      if ((this.eventTimer > 3000) && (this.eventTimer - baseVar <= 3000)) {
        messageText = LocaleStrings.getText(104);
        bDisplay = 1;
      }
      if (this.eventTimer >= 60000) {
        this.pendingCount -= this.spawnCount;
        releaseSpawnSlots();
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    case 5:
      {
        if ((this.eventTimer > 1000) && (this.eventTimer - baseVar <= 1000))
        {
          this.stats.setSupport(-randomRange(2625, 3275));
          messageText = LocaleStrings.getText(107);
          bDisplay = 1;
        }
        int markerLevel = this.stats.findValue(31);
        if ((this.requiredLevel < markerLevel) || (this.eventTimer > 60000))
        {
          this.stats.setSupport(0);
          bSuccess = 1;
        }
        break;
      }
    case 7:
    case 8:
      // Events 7 and 8 do their work once, one second in, and end on that same update.
      if (this.eventTimer >= 1000) {
        if ((eventType == 8) && (this.stats.hasActiveEffect())) {
          // randomRange(0, 4) gives 0 to 3. A nonzero pick clears effects only when the active
          // code is 51 or 52; otherwise text 0 is shown.
          int activeTxt = randomRange(0, 4);
          if (activeTxt > 0) {
            if ((this.stats.getActiveCode() >= 51) && (this.stats.getActiveCode() < 53))
            {
              this.stats.clearEffects();
            }
            else activeTxt = 0;
          }
          messageText = LocaleStrings.getText(this.statusTextIds[activeTxt]);

          bDisplay = 1;
        } else if ((eventType == 7) && (this.stats.getEventCount() > 0))
        {
          int pickIndex = randomRange(0, this.stats.getEventCount());
          int code = this.stats.consumeEvent(pickIndex);
          if ((code >= 1) && (code <= 29)) {
            // Code 2 sets the floor mode back to the stored value, using 0 when findValue reports
            // -1.
            if (code == 2) {
              int value = this.stats.findValue(code);
              if (value == -1) {
                value = 0;
              }
              this.stats.setMode(value);
            }
            messageText = LocaleStrings.getText(this.itemTextIds[(code - 1)]);

            bDisplay = 1;
          } else if ((code >= 31) && (code <= 49)) {
            messageText = LocaleStrings.getText(this.extraTextIds[(code - 31)]);

            bDisplay = 1;
          }
        }
        bSuccess = 1;
      }
      break;
    case 3:
      if ((this.eventTimer > 1000) && (this.eventTimer - baseVar <= 1000))
      {
        this.stats.startEffect(58, randomRange(2625, 3275));
        messageText = LocaleStrings.getText(106);
        bDisplay = 1;
      }
      if (this.eventTimer >= 60000) {
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    case 6:
      if ((this.eventTimer > 1000) && (this.eventTimer - baseVar <= 1000)) {
        this.stats.setSupport(-randomRange(1000, 2000));
        messageText = LocaleStrings.getText(108);
        bDisplay = 1;
      }
      if (this.eventTimer > 5000) {
        this.stats.setSupport(0);
        bSuccess = 1;
      }
      break;
    }

    if (bSuccess != 0) {
      this.activeEvent = -1;
      this.eventTimer = 0;
    }

    // idleTimer is held at 0 while any event runs, so the 10-second wait starts only once the
    // event has ended.
    this.idleTimer = 0;

    // The message form pauses play as screen 15 until OK is pressed.
    if (bDisplay != 0) {
      while (this.formBox.size() > 0) {
        this.formBox.delete(0);
      }
      this.formBox.setTitle(LocaleStrings.getText(25));
      this.formBox.append(messageText);
      this.formBox.removeCommand(this.backCommand);
      this.formBox.addCommand(this.okCommand);
      this.hidden = true;
      this.display.setCurrent(this.formBox);
      this.screenStack[(this.stackTop++)] = 15;
      this.screenState = 2;
    }
  }

  /**
   * Fills spriteFrame from the current pattern; baseVar is the step in ms, and baseX the running
   * time that picks the row offset or frame.
   */
  private void updateAnimation(int baseVar, int baseX)
  {
    this.animTimer += baseVar;
    if (this.animTimer > 15000) {
      this.animTimer = 0;
      // Cycles through up to four patterns starting at animBase; the pre-increment value still
      // includes animBase. With animBase 4 and at least eight patterns, index 4 goes to 5, 6 and 7
      // and then back to 4.
      int animCount = this.animFrames.length / 2 - this.animBase;
      if (animCount > 4) {
        animCount = 4;
      }
      this.animIndex = (++this.animIndex % animCount);
      this.animIndex += this.animBase;
    }

    // Floor modes 0 to 3 give grids from 3 by 3 up to 6 by 6 cells.
    int subCount = 3 + this.stats.getMode();
    switch (this.animFrames[(this.animIndex * 2)][0]) {
    case 0:
      {
        // Scrolling pattern: each row is shifted by the current time step.
        int srcLen = this.animFrames[(this.animIndex * 2)][1];
        byte[] srcFrames = this.animFrames[(this.animIndex * 2 + 1)];
        // Type 0 scrolls one column every 400 ms. Each grid row reads srcLen cells from its source
        // row with wrap-around, so at time 1200 with srcLen 8 the offset is 3.
        int lineIndex = baseX / 400 % srcLen;
        int dstOff = 0;
        int srcRow = 0;
        for (int i = 0; i < subCount; i++) {
          for (int srcIndex = 0; srcIndex < subCount; srcIndex++) {
            this.spriteFrame[(dstOff + srcIndex)] = srcFrames[(srcRow + (srcIndex + lineIndex) % srcLen)];
          }
          dstOff += subCount;
          srcRow += srcLen;
        }
        break;
      }
    case 1:
      {
        // Frame sequence: 6x6 frames stored one after another.
        int srcStride = this.animFrames[(this.animIndex * 2)][1];
        int srcCount = this.animFrames[(this.animIndex * 2)][2];
        byte[] srcFrames = this.animFrames[(this.animIndex * 2 + 1)];
        // Type 1 shows frame (time / (header[2] * 10)) mod header[1], copying the top-left
        // subCount by subCount corner of that 6 by 6 frame.
        int lineIndex = baseX / (srcCount * 10) % srcStride;
        int dstOff = 0;
        int srcRow = lineIndex * 6 * 6;
        for (int i = 0; i < subCount; i++) {
          int srcOff = srcRow;
          for (int srcIndex = 0; srcIndex < subCount; srcIndex++) {
            this.spriteFrame[(dstOff + srcIndex)] = srcFrames[(srcOff++)];
          }
          srcRow += 6;
          dstOff += subCount;
        }
        break;
      }
    }
  }

  /**
   * Paints nothing unless an update asked for it, and nothing at all in state 0. The scene is
   * centred on screens larger than 128 pixels.
   */
  public void drawFrame(Graphics g)
  {
    if (!this.needsRepaint) {
      return;
    }
    this.needsRepaint = false;

    int offX = (getWidth() - 128) / 2;
    int offY = (getHeight() - 128) / 2;

    if (this.screenState != 0) {
      // State 3 shows the scene with a text drawn twice, one pixel apart in black and then white,
      // as a shadow; anchor 33 is BOTTOM|HCENTER.
      if (this.screenState == 3) {
        drawScene(g, offX, offY);
        g.setFont(this.bigFont);
        g.setColor(0, 0, 0);
        g.drawString(LocaleStrings.getText(27), 63, 65, 33);
        g.setColor(255, 255, 255);
        g.drawString(LocaleStrings.getText(27), 64, 64, 33);
      }
      else if (this.screenStack[(this.stackTop - 1)] == 0) {
        drawScene(g, offX, offY);

        if (this.screenState == 4) {
          int starCount = 0;
          int totalPts = this.stats.getBalance() + this.stats.getAverageVolume() * 10 + this.stats.getAverageLoadSum() * 100;

          switch (this.currentLevel) {
          case 0:
            // One star per 4800 points, clamped to 1 to 5: 12000 points give 5 * 12000 / 24000 = 2
            // stars.
            starCount = 5 * totalPts / 24000;
            break;
          case 1:
            starCount = 5 * totalPts / 24000;
            break;
          case 2:
            starCount = 5 * totalPts / 24000;
          }

          if (starCount < 1)
            starCount = 1;
          else if (starCount > 5) {
            starCount = 5;
          }

          int starSize = 13;
          int starGap = 6;
          // Stars are 13 wide with 6-pixel gaps and are centred as a row; the extra 6 offsets
          // drawSmallIcon type 6, which is drawn around its point.
          int starX = (getWidth() - (starCount * starSize + (starCount - 1) * starGap)) / 2 + 6;

          int starY = getHeight() / 2 - 3 - 7;

          DirectGraphics dg = DirectUtils.getDirectGraphics(g);
          dg.setARGBColor(-1134534560);
          g.setClip(0, 0, getWidth(), getHeight());
          g.fillRect(0, getHeight() / 2 - 15 - 3 - 2, getWidth(), 15 + this.bigFont.getHeight() + 6 + 4);

          for (int i = 0; i < starCount; i++) {
            drawSmallIcon(g, starX, starY, 6);
            starX += starSize + starGap;
          }

          int textY = getHeight() / 2 + 3;
          g.setClip(0, 0, getWidth(), getHeight());
          g.setFont(this.bigFont);
          g.setColor(0, 0, 0);
          g.drawString(new StringBuffer().append("").append(totalPts).toString(), getWidth() / 2, textY, 17);

          g.setColor(255, 255, 255);
          g.drawString(new StringBuffer().append("").append(totalPts).toString(), getWidth() / 2 - 1, textY - 1, 17);

          return;
        }
      }
    }
  }

  /**
   * Paints the whole scene back to front, each piece clipped to its sprite rectangle, and finishes
   * with the status bar and the timer. The graphics origin is moved to the scene corner for the
   * duration and restored at the end.
   */
  private void drawScene(Graphics g, int offX, int offY)
  {
    g.translate(offX, offY);
    g.setClip(0, 0, 128, 128);
    drawBackground(g);
    int posX = 51;
    int posY = 63;
    int srcW = 15;
    int srcH = 15;
    int stepY = srcH / 2;

    for (int i = 0; i < 2; i++) {
      g.setClip(posX, posY, srcW, srcH);
      g.drawImage(this.stageImage, posX - srcW, posY, 20);
      posX += srcW - 1;
      posY -= stepY;
    }
    posX = 51 - srcW;
    posY = 63;
    for (int i = 0; i < 2; i++) {
      g.setClip(posX, posY, srcW, srcH);
      g.drawImage(this.stageImage, posX, posY, 20);
      posX -= srcW - 1;
      posY -= stepY;
    }

    // An active effect changes the look: pattern base 4, three flashing spots, faster blinking and
    // faster bubbles. The bubble speed factor is 256 + (code - 50) * 64, so code 52 gives 384,
    // which is 1.5 times normal. With a stage effect at score 0, doubleSpeed also makes smoke
    // visible.
    if (this.stats.hasActiveEffect()) {
      int effectPos = this.stats.getActiveCode() - 50 - 1;

      this.stageActive = true;
      this.frameDivisor = 2;
      this.spriteCount = 3;
      this.blinkOffset = 0;
      this.scale = (256 + (effectPos + 1) * 64);
      this.animBase = 4;

      if (this.stats.hasStageEffect()) {
        switch (this.stats.getScore()) {
        case 0:
          this.doubleSpeed = true;
          break;
        }

      }

      // frameTypes holds two bytes per effect step, and the second is used as the sprite type;
      // sprite types 3 and 2 are paired with leg types 2 and 7.
      int effectFrame = this.frameTypes[(effectPos * 2 + 1)];

      int effectX = 0;
      if (effectFrame == 3)
        effectX = 2;
      else if (effectFrame == 2) {
        effectX = 7;
      }
      drawSprite(g, 34, 61, effectFrame, this.tickTime / (this.blinkOffset + 200) % 2, effectX, this.tickTime / (this.blinkOffset + 200) % 2);
    }
    else
    {
      this.stageActive = false;

      this.doubleSpeed = false;

      this.frameDivisor = 4;
      this.spriteCount = 1;
      this.blinkOffset = 200;
      this.scale = 256;
      this.animBase = 0;
    }

    int tposX = 51;
    int tposY = 53;
    int tableW = 13;
    int tableH = 18;

    // Same table column choice as in drawBadge: tableShift 3 selects the block 60 pixels in.
    int tableX = (this.tableShift - 1) / 2 * 60;

    for (int i = 0; i < 3; i++) {
      g.setClip(tposX, tposY, tableW, tableH);
      g.drawImage(this.tableImage, tposX - tableW - tableX, tposY, 20);
      tposX += 9;
      tposY -= 5;
    }

    tposX = 38;
    tposY = 53;
    for (int i = 0; i < 3; i++) {
      g.setClip(tposX, tposY, tableW, tableH);
      g.drawImage(this.tableImage, tposX - tableX, tposY, 20);
      tposX -= 9;
      tposY -= 5;
    }

    drawCounters(g);

    drawFloor(g, this.spriteFrame);

    drawMarkers(g);
    drawSpots(g);
    drawBubbles(g);

    if (this.stats.findValue(4) == 1) {
      drawHead(g, 100, 11, this.frameCounter / this.frameDivisor % 3 == 0);
    }

    // slotOwners is in rank order, so slots higher up the screen are drawn first and the nearer
    // ones overlap them.
    for (int i = 0; i < this.slotOrder.length; i++) {
      if (this.slotOwners[i] != -1) {
        int slotBase = this.slotOwners[i] * 8;
        // Each slot blinks at its own period plus blinkOffset: a period of 150 with offset 200
        // toggles every 350 ms of tickTime.
        int blinkA = this.tickTime / (this.slotData[(slotBase + 6)] + this.blinkOffset) % 2;
        int blinkB = this.tickTime / (this.slotData[(slotBase + 7)] + this.blinkOffset) % 2;

        drawSprite(g, this.slotData[(slotBase + 3)], this.slotData[(slotBase + 4)], this.slotData[(slotBase + 1)], blinkA, this.slotData[(slotBase + 2)], blinkB);
      }

    }

    int event = this.stats.findValue(3);
    if ((event == 1) || (event == 2)) {
      drawPanel(g, -2, 125, this.tickTime / (this.blinkOffset + 150) % 3, this.tickTime / (this.blinkOffset + 200) % 2);
    }
    if (event == 2) {
      drawPanel(g, 102, 125, this.tickTime / (this.blinkOffset + 190) % 3, this.tickTime / (this.blinkOffset + 250) % 2);
    }

    switch (this.activeEvent)
    {
    case 0:
      if (this.eventTimer < 10000) {
        // The event 0 scatter starts with 11 particles per slot and loses one per second, so it
        // disappears after ten seconds.
        int effectPos = 1 + (10000 - this.eventTimer) / 1000;
        for (int i = 0; (i < this.spawnCount) && (effectPos > 0); i++) {
          int effectX = this.spawnSlots[i] * 8;
          drawScatter(g, this.slotData[(effectX + 3)], 11, 25, this.slotData[(effectX + 4)] - 11, effectPos);
        }
      }

      // frameCounter % 3 > 0 hides the icons every third frame to make them flash. Their number
      // grows with the event's age and the slot count: nextSlot 5 after 4000 ms gives 1 + 5 * 4000
      // / 1000 / 10 = 3.
      if (this.frameCounter / 1 % 3 > 0) {
        int effectPos = 1 + this.nextSlot * this.eventTimer / 1000 / 10;
        if (effectPos > 10) {
          effectPos = 10;
        }
        drawIcons(g, effectPos, 0);
      }
      break;
    case 1:
      if (this.frameCounter / 1 % 3 > 0) {
        int effectPos = 1 + this.nextSlot * this.eventTimer / 1000 / 10;
        if (effectPos > 4) {
          effectPos = 4;
        }
        drawIcons(g, effectPos, 7);
      }
      break;
    case 3:
      drawScatter(g, 0, 11, 128, 117, 10);
      if (this.frameCounter / 1 % 3 > 0) {
        int effectPos = 1 + this.nextSlot * this.eventTimer / 1000 / 10;
        if (effectPos > 4) {
          effectPos = 4;
        }
        drawIcons(g, effectPos, 7);
      }
      break;
    case 6:
    case 9:
      if (this.frameCounter / 1 % 3 > 0) {
        int effectPos = 1 + this.nextSlot * this.eventTimer / 1000 / 10;
        if (effectPos > 10) {
          effectPos = 10;
        }
        drawIcons(g, effectPos, 0);
      }
      break;
    case 10:
      if (this.eventTimer < 40000) {
        // The event 10 scatter draws up to 3 particles per added slot and stops after 40 seconds.
        int effectPos = 1 + (40000 - this.eventTimer) / 1000;
        if (effectPos > 3) {
          effectPos = 3;
        }
        for (int i = 0; (i < this.spawnCount) && (effectPos > 0); i++) {
          int effectX = this.spawnSlots[i] * 8;
          drawScatter(g, this.slotData[(effectX + 3)], this.slotData[(effectX + 4)] - 19 - 26, 25, 45, effectPos);
        }
      }

      if (this.frameCounter / 1 % 3 > 0) {
        int effectPos = 1 + this.nextSlot * this.eventTimer / 1000 / 10;
        if (effectPos > 4) {
          effectPos = 4;
        }
        drawIcons(g, effectPos, 7);
      }
      break;
    case 11:
      if (this.frameCounter / 1 % 3 > 0) {
        int effectPos = 1 + this.nextSlot * this.eventTimer / 1000 / 10;
        if (effectPos > 10) {
          effectPos = 10;
        }
        drawIcons(g, effectPos, 0);
      }
      break;
    }

    drawSmoke(g);

    if (this.stats.hasStageEffect()) {
      switch (this.stats.getScore()) {
      case 1:
      case 2:
        drawScatter(g, 0, 11, 128, 117, 15);
      }

    }

    // Status bar: a white band 11 pixels high with grey borders, a few symbols, and the size, goal
    // percentage and balance figures.
    int numW = this.numberImages[0].getWidth();
    int numH = this.numberImages[0].getHeight();
    g.setClip(0, 0, 128, 128);

    int barR = 255;
    int barG = 255;
    int barB = 255;
    g.setColor(barR, barG, barB);
    int barH = 11;

    g.fillRect(0, 0, 128, barH);
    g.setColor(142, 142, 142);
    g.fillRect(0, barH, 128, 1);

    g.setColor(142, 142, 142);
    g.fillRect(4, 0, 124, 1);
    g.setColor(218, 218, 218);
    g.fillRect(4, 1, 124, 1);
    g.setColor(218, 218, 218);
    g.fillRect(4, 10, 124, 2);

    g.setClip(0, 0, 4, 14);
    g.drawImage(this.symbolsImage, 0 - this.symbolsImage.getWidth() + 4, 0, 20);
    int iconY = 1;
    int iconX = 1;
    // These symbols flash on alternate frames while GameStats reports a count warning or a size
    // that is not allowed.
    if ((!this.stats.isCountWarning()) || (this.frameCounter % 2 == 0)) {
      g.setClip(iconX, iconY, 11, 14);
      iconX -= 13;
      g.drawImage(this.symbolsImage, iconX, iconY, 20);
    }

    if ((!this.stats.isSizeAllowed()) || (this.frameCounter % 2 == 0)) {
      iconY = 1;
      iconX = 117 - numW * 3;
      g.setClip(iconX, iconY, 10, 10);
      iconX -= 24;
      g.drawImage(this.symbolsImage, iconX, iconY, 20);
    }

    iconY = 1;
    iconX = (121 - numW * 5 - 2) / 2;

    iconX--;
    g.setClip(iconX, iconY, 7, 12);
    iconX -= 34;
    g.drawImage(this.symbolsImage, iconX, iconY, 20);
    g.setClip(0, 0, 128, 128);

    // In state 4 the figure belonging to the current level's goal flashes on alternate frames:
    // size for level 2, goal percentage for level 1, balance for level 0.
    if ((this.screenState == 1) || ((this.currentLevel != 2) && (this.screenState == 4)) || ((this.currentLevel == 2) && (this.screenState == 4) && (this.frameCounter % 2 == 0)))
    {
      int scoreX = 13;
      int scoreY = 2;
      int scoreValue = this.stats.getSize();
      if (scoreValue < 0) {
        scoreValue = 0;
      }
      drawNumber(g, scoreX, scoreY, this.numberImages, numW, 3, scoreValue);
    }

    if ((this.screenState == 1) || ((this.currentLevel != 1) && (this.screenState == 4)) || ((this.currentLevel == 1) && (this.screenState == 4) && (this.frameCounter % 2 == 0)))
    {
      int goalX = 127 - numW * 3;
      int goalY = 2;
      int goalValue = 100 * this.stats.getTarget() / 150;
      if (goalValue < 0) {
        goalValue = 0;
      } else if (goalValue > 100) {
        goalValue = 100;
      }
      drawNumber(g, goalX, goalY, this.numberImages, numW, 3, goalValue);
    }

    if ((this.screenState == 1) || ((this.currentLevel != 0) && (this.screenState == 4)) || ((this.currentLevel == 0) && (this.screenState == 4) && (this.frameCounter % 2 == 0)))
    {
      int moneyX = (121 - numW * 6 - 2) / 2 + 7;

      moneyX++;
      int moneyY = 2;
      int moneyValue = this.stats.getBalance();
      if (moneyValue < 0) {
        moneyValue = 0;
      }
      drawNumber(g, moneyX, moneyY, this.numberImages, numW, 6, moneyValue);
    }

    g.setClip(0, 0, 128, 128);
    int timeValue = this.stats.getElapsedTime() / 30 + 1;

    // The timer image is redrawn only when the shown value changes. Anchor 36 is BOTTOM|LEFT, and
    // placing the left edge countWidth from the right edge right-aligns the text itself.
    if (timeValue != this.lastTimerValue) {
      if (this.timerImage == null) {
        String timeSample = LocaleStrings.getFormattedText(24, new String[] { "00" });

        this.timerImage = Image.createImage(this.smallFont.stringWidth(timeSample) + 2, this.smallFont.getHeight() + 2);
      }

      String timeStr = LocaleStrings.getFormattedText(24, new String[] { new StringBuffer().append("").append(timeValue).toString() });

      this.lastTimerValue = timeValue;

      Graphics tg = this.timerImage.getGraphics();
      tg.setFont(this.smallFont);
      tg.setColor(128, 128, 128);
      tg.fillRect(0, 0, this.timerImage.getWidth(), this.timerImage.getHeight());
      tg.setColor(255, 255, 255);
      tg.fillRect(1, 1, this.timerImage.getWidth() - 1, this.timerImage.getHeight() - 1);
      tg.setColor(0, 0, 0);
      tg.drawString(timeStr, 2, 2, 20);
      this.countWidth = (this.smallFont.stringWidth(timeStr) + 2);
    }

    g.drawImage(this.timerImage, getWidth() - this.countWidth, getHeight() - 1, 36);

    // Doubled mode fills a band across the middle with an ARGB colour and flashes the title text
    // over it.
    if (this.stats.isDoubled()) {
      g.setClip(0, 0, 128, 128);

      int tw = this.smallFont.stringWidth(this.titleText);

      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      dg.setARGBColor(-1134534560);

      int boxPadding = 2;
      g.fillRect(0, 64 - this.smallFont.getHeight() - boxPadding, 128, this.smallFont.getHeight() + boxPadding * 2);

      if (this.frameCounter / 1 % 3 > 0) {
        g.setColor(255, 255, 255);
        g.setFont(this.smallFont);
        g.drawString(this.titleText, 64, 64, 33);
      }
    }

    g.translate(-offX, -offY);
  }

  /**
   * Draws up to x icons, going from the front-most occupied position backwards, each placed over
   * its slot about 45 pixels above the slot's y.
   */
  private void drawIcons(Graphics g, int x, int type)
  {
    for (int i = this.slotOrder.length - 1; (i >= 0) && (x > 0); i--)
      if (this.slotOwners[i] != -1) {
        int slotBase = this.slotOwners[i] * 8;

        int iconW = 9;
        int iconH = 11;
        if (type != 0) {
          iconW = 10;
          iconH = 10;
        }

        int px = this.slotData[(slotBase + 3)] + (22 - iconW) / 2;

        int py = this.slotData[(slotBase + 4)] - 19 - 26 - iconH / 2;

        drawSmallIcon(g, px, py, type);
        x--;
      }
  }

  /**
   * Draws a 17 by 17 base from tableImage at (posX, posY - 17) and stacks a top piece on it. Type
   * 0 adds 5 pixels, type 1 a full 17, and type 2 a 12-pixel piece plus a full one. All source x
   * values shift by the same table column as the tables.
   */
  private void drawBadge(Graphics g, int posX, int posY, int type)
  {
    int tableX = (this.tableShift - 1) / 2 * 60;

    posY -= 17;

    g.setClip(posX, posY, 17, 17);

    g.drawImage(this.tableImage, posX - 26 - tableX, posY, 20);
    switch (type) {
    case 0:
      posY -= 5;
      g.setClip(posX, posY, 17, 5);
      g.drawImage(this.tableImage, posX - 26 - 17 - tableX, posY, 20);

      break;
    case 1:
      posY -= 17;
      g.setClip(posX, posY, 17, 17);
      g.drawImage(this.tableImage, posX - 26 - 17 - tableX, posY, 20);

      break;
    case 2:
      posY -= 12;
      g.setClip(posX, posY, 17, 12);
      g.drawImage(this.tableImage, posX - 26 - 17 - tableX, posY - 5, 20);

      posY -= 17;
      g.setClip(posX, posY, 17, 17);
      g.drawImage(this.tableImage, posX - 26 - 17 - tableX, posY, 20);
    }
  }

  private void drawMarkers(Graphics g)
  {
    int walletState = this.stats.findValue(31);
    int t1;
    int t2;
    int t3 = -1;
    int t4 = -1;

    // Marker level to badge types for the four cells. Level 1 draws cells 0 and 3 as type 1, level
    // 2 adds type 0 on cells 1 and 2, levels 3 to 5 raise them step by step to type 2, and any
    // other value draws type 0 on cells 0 and 3 only.
    switch (walletState) {
    case 1:
      t1 = 1;
      t2 = 1;
      break;
    case 2:
      t1 = 1;
      t3 = 0;
      t4 = 0;
      t2 = 1;
      break;
    case 3:
      t1 = 1;
      t3 = 1;
      t4 = 1;
      t2 = 1;
      break;
    case 4:
      t1 = 2;
      t3 = 1;
      t4 = 1;
      t2 = 2;
      break;
    case 5:
      t1 = 2;
      t3 = 2;
      t4 = 2;
      t2 = 2;
      break;
    default:
      t1 = 0;
      t2 = 0;
    }

    if (t1 >= 0) drawBadge(g, this.cellPositions[0], this.cellPositions[1], t1);
    if (t2 >= 0) drawBadge(g, this.cellPositions[6], this.cellPositions[7], t2);
    if (t3 >= 0) drawBadge(g, this.cellPositions[2], this.cellPositions[3], t3);
    if (t4 >= 0) drawBadge(g, this.cellPositions[4], this.cellPositions[5], t4);
  }

  /**
   * Cuts one icon out of symbolsImage by type and draws it at (posX, posY). Types 4 to 7 are
   * shifted so the point lands near their centre, and unknown types draw with zero size.
   */
  private void drawSmallIcon(Graphics g, int posX, int posY, int type)
  {
    int offX = 0;
    int offY = 0;
    int px = posX;
    int py = posY;
    int w = 0;
    int h = 0;

    switch (type)
    {
    case 0:
      offX = 41;
      offY = 0;
      w = 9;
      h = 11;
      break;
    case 1:
      offX = 50;
      offY = 0;
      w = 8;
      h = 7;
      break;
    case 2:
      offX = 58;
      offY = 0;
      w = 4;
      h = 7;
      break;
    case 3:
      offX = 62;
      offY = 0;
      w = 7;
      h = 7;
      break;
    case 4:
      offX = 69;
      offY = 3;
      w = 5;
      h = 5;
      px -= 2;
      py -= 2;

      break;
    case 5:
      offX = 74;
      offY = 0;
      w = 9;
      h = 11;
      px -= 4;
      py -= 5;

      break;
    case 6:
      offX = 0;
      offY = 0;
      w = 13;
      h = 15;
      px -= 6;
      py -= 7;

      break;
    case 7:
      offX = 24;
      offY = 0;
      w = 10;
      h = 10;
      px -= 5;
      py -= 5;
    }

    g.setClip(px, py, w, h);
    g.drawImage(this.symbolsImage, px - offX, py - offY, 20);
  }

  /**
   * Draws a 23 by 28 piece of lightImage at the given point. When wasBlink is true it adds a 27 by
   * 14 piece taken from source x 23, placed 4 pixels to the left and overlapping the bottom 4
   * rows.
   */
  private void drawHead(Graphics g, int posX, int posY, boolean wasBlink)
  {
    int bodyX = 23;
    int bodyY = 28;
    int legX = 27;
    int legY = 14;
    int px = posX;
    int py = posY;

    g.setClip(px, py, bodyX, bodyY);
    px = posX + 0;

    g.drawImage(this.lightImage, px, py, 20);
    if (wasBlink) {
      int ox = 4;
      px = posX - ox;
      py = posY + bodyY - 4;
      g.setClip(px, py, legX, legY);
      px -= legX - 4;

      g.drawImage(this.lightImage, px, py, 20);
    }
  }

  /**
   * Draws a 28 by 19 base, a type 10 sprite on it and two stacked 24 by 28 pieces above it, all
   * from stageImage; animType and animFrame pick the sprite's body and leg frames.
   */
  private void drawPanel(Graphics g, int posX, int posY, int animType, int animFrame)
  {
    int baseX = posX;
    int baseY = posY - 19;
    g.setClip(baseX, baseY, 28, 19);
    baseX -= 30;
    g.drawImage(this.stageImage, baseX, baseY, 20);

    drawSprite(g, posX + 4, posY - 12, 10, animType, 4, animFrame);

    baseX = posX + 2;
    baseY = posY - 28 - 19;
    g.setClip(baseX, baseY, 24, 28);
    baseX -= 85;
    g.drawImage(this.stageImage, baseX, baseY, 20);

    baseX = posX + 2;
    baseY = posY - 56 - 19;
    g.setClip(baseX, baseY, 24, 28);
    baseX -= 58;
    g.drawImage(this.stageImage, baseX, baseY, 20);
  }

  /**
   * Draws findValue(32) items along a diagonal. First come up to two small pieces going up and
   * left from (31, 45), then count larger pieces from the far end back towards (41, 46), stepping
   * 10 left and 5 down. A negative count draws one large piece.
   */
  private void drawCounters(Graphics g)
  {
    int count = this.stats.findValue(32);
    int baseX = 31;
    int baseY = 45;
    int i;
    for (i = 0; (i < count) && (i < 2); i++) {
      g.setClip(baseX, baseY, 16, 8);
      g.drawImage(this.playerImage, baseX - 19, baseY, 20);
      baseX -= 10;
      baseY -= 4;
    }
    if (count < 0) {
      count = 1;
    }
    baseX = 41;
    baseY = 46;
    baseX += 10 * (count - 1);
    baseY -= 5 * (count - 1);

    for (i = 0; i < count; i++) {
      g.setClip(baseX, baseY, 18, 12);
      g.drawImage(this.playerImage, baseX - 0, baseY, 20);
      baseX -= 10;
      baseY += 5;
    }
  }

  /**
   * Lights findValue(1) * 2 spots from slotPositions, so level 2 lights spots 0 to 3. On even
   * frames, spriteCount highlights step through shuffleOrder, each frame starting spriteCount
   * entries further on and skipping spots that are not lit.
   */
  private void drawSpots(Graphics g)
  {
    int level = this.stats.findValue(1);

    for (int i = 0; i < level * 2; i++) {
      int px = this.slotPositions[(i * 2)];
      int py = this.slotPositions[(i * 2 + 1)];
      g.setClip(px, py, 20, 12);
      px -= 50;
      g.drawImage(this.lightImage, px, py, 20);
    }

    if (this.frameCounter % 2 == 0) {
      int shuffleFrame = this.frameCounter / 2 * this.spriteCount;
      for (int i = 0; i < this.spriteCount; i++) {
        int slotIndex = this.shuffleOrder[((i + shuffleFrame) % this.shuffleOrder.length)];

        if (slotIndex + 1 > level * 2) {
          continue;
        }
        int px = this.slotPositions[(slotIndex * 2)];
        int py = this.slotPositions[(slotIndex * 2 + 1)];

        px++;
        py -= 8;
        g.setClip(px, py, 17, 19);
        px -= 70;
        g.drawImage(this.lightImage, px, py, 20);
      }
    }
  }

  /**
   * Draws count digits right to left, starting from the rightmost cell, using image 10 for leading
   * zeros; the units digit always uses a real digit. Example: 42 in three cells draws 2, then 4,
   * then image 10. Digits beyond count are dropped.
   */
  private void drawNumber(Graphics g, int px, int py, Image[] images, int prtW, int count, int item)
  {
    px += (count - 1) * prtW;
    for (int i = 0; i < count; i++) {
      int nId = item % 10;
      item /= 10;
      if ((nId == 0) && (i != 0) && (item == 0)) {
        nId = 10;
      }
      g.drawImage(images[nId], px, py, 20);
      px -= prtW;
    }
  }

  /**
   * Draws a figure as a 22 by 19 leg frame with a 25 by 26 body frame above it, where pixel_y is
   * the figure's base. Leg frames sit at (legType * 2 + legFrame) * 22 and body frames at (type *
   * 2 + bodyFrame) * 25, plus a further 25 for types above 10.
   */
  private void drawSprite(Graphics g, int pixel_x, int pixel_y, int type, int bodyFrame, int legType, int legFrame)
  {
    int px = pixel_x;
    int py = pixel_y - 19;

    int legWidth = 22;
    int legHeight = 19;
    int legBodyW = 25;
    int frameW = legWidth;
    int frameX = 0;
    int frameY = 0;

    frameX = legType * 2 * 22 + legFrame * 22;
    frameY = type * 2 * 25 + bodyFrame * 25;
    if (type > 10) {
      frameY += 25;
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    boolean isMirror = false;

    // Sprites on the right half are drawn mirrored.
    if (px > 64) {
      isMirror = true;
      // Mirrored frames are taken from the far end of each image, because FLIP_HORIZONTAL reverses
      // the whole image before the clip selects the frame.
      frameX = this.legsImage.getWidth() - frameX - legWidth;
      frameY = this.bodyImage.getWidth() - frameY - legBodyW;
    }

    g.setClip(px, py, frameW, legHeight);

    // Types 2 and 3 take their legs from 7 pixels higher in the image.
    if (type == 3) {
      if (isMirror)
        dg.drawImage(this.legsImage, px - frameX, py - 7, 20, 8192);
      else
        g.drawImage(this.legsImage, px - frameX, py - 7, 20);
    }
    else if (type == 2) {
      if (isMirror)
        dg.drawImage(this.legsImage, px - frameX, py - 7, 20, 8192);
      else
        g.drawImage(this.legsImage, px - frameX, py - 7, 20);
    }
    else if (isMirror)
      dg.drawImage(this.legsImage, px - frameX, py, 20, 8192);
    else {
      g.drawImage(this.legsImage, px - frameX, py, 20);
    }

    px -= 3;
    py -= 26;

    // Per-type nudges line the body up with the legs; mirrored frames need their own x nudges.
    switch (type) {
    default:
      break;
    case 1:
      if (isMirror)
        px++;
      else {
        px += 2;
      }
      py += 5;

      break;
    case 2:
    case 3:
      if (isMirror)
        px += 2;
      else {
        px++;
      }
      py += 0;

      break;
    case 0:
    case 4:
    case 6:
      if (isMirror)
        px += 3;
      else {
        px += 0;
      }
      py += 2;

      break;
    case 5:
      if (isMirror)
        px += 3;
      else {
        px += 0;
      }
      py += 0;

      break;
    case 7:
      if (isMirror)
        px += 2;
      else {
        px += 0;
      }
      py += 0;

      break;
    case 8:
      if (isMirror)
        px += 4;
      else {
        px--;
      }
      py += 3;

      break;
    case 9:
      if (isMirror)
        px += 4;
      else {
        px += 0;
      }
      py += 6;

      break;
    case 10:
      if (isMirror)
        px += 3;
      else {
        px += 0;
      }
      py += 3;

      break;
    case 11:
      if (isMirror)
        px += 3;
      else {
        px += 0;
      }
      py++;

      break;
    case 12:
      if (isMirror)
        px += 0;
      else {
        px += 2;
      }
      py += 4;

      break;
    case 13:
      if (isMirror)
        px += 0;
      else {
        px += 2;
      }
      py += 4;
    }

    g.setClip(px, py, 25, 26);
    if (isMirror)
      dg.drawImage(this.bodyImage, px - frameY, py, 20, 8192);
    else
      g.drawImage(this.bodyImage, px - frameY, py, 20);
  }

  /**
   * Draws the subCount by subCount grid from frameBuf starting at (63, 69). Each cell moves 12
   * right and 6 down, and each row starts 12 left and 6 down of the previous one. In modes 0 and 1
   * the grid starts one tile lower. The tile column is the frameBuf value plus 5, so the loaded
   * values 2 and 3 pick columns 7 and 8.
   */
  private void drawFloor(Graphics g, byte[] frameBuf)
  {
    int floorW = 4;
    int tileY = 6;
    int sx = 41 - (floorW + 1 - tileY) * 22;
    int sy = 39 + (floorW + 1 - 2) * 12 - 6;
    int tileW = 22;
    int tileH = 12;
    int stepW = 11;
    int stepH = 6;
    int floorOffset = 3 + this.stats.getMode();

    if (floorOffset == 3)
      sy += tileH;
    else if (floorOffset == 4) {
      sy += tileH;
    }
    int tileX = 0;
    for (int row = 0; row < floorOffset; row++) {
      int fx = sx;
      int fy = sy;
      for (int col = 0; col < floorOffset; col++) {
        g.setClip(fx, fy, tileW, tileH);

        g.drawImage(this.floorImage, fx - tileW * (frameBuf[tileX] + 7 - 2), fy, 20);

        fx += stepW + 1;
        fy += stepH;
        tileX++;
      }
      sx -= (stepW + 1);
      sy += stepH;
    }
  }

  /**
   * Gives a slot a random look: kind 0 maps to body 11, 12 or 0, and kind 1 to body 8 or 9, with 8
   * twice as likely. Bodies 8 and 9 fix leg types 5 and 4, and the other bodies pick leg type 0 or
   * 1. Blink periods fall in 100 to 199 ms, and the position fields are left to assignSlot.
   */
  private void randomizeSlot(int slotIndex)
  {
    int slotBase = slotIndex * 8;
    this.slotData[(slotBase + 0)] = randomRange(0, 2);
    this.slotData[(slotBase + 1)] = randomRange(0, 3);
    if (this.slotData[(slotBase + 0)] == 0) {
      switch (this.slotData[(slotBase + 1)]) {
      case 0:
        this.slotData[(slotBase + 1)] = 11;
        break;
      case 1:
        this.slotData[(slotBase + 1)] = 12;
        break;
      case 2:
        this.slotData[(slotBase + 1)] = 0;
      }
    }
    else
      switch (this.slotData[(slotBase + 1)]) {
      case 0:
      case 1:
        this.slotData[(slotBase + 1)] = 8;
        break;
      case 2:
        this.slotData[(slotBase + 1)] = 9;
      }
    switch (this.slotData[(slotBase + 1)]) {
    case 1:
      this.slotData[(slotBase + 2)] = 6;
      break;
    case 7:
      this.slotData[(slotBase + 2)] = 4;
      break;
    case 8:
      this.slotData[(slotBase + 2)] = 5;
      break;
    case 3:
      this.slotData[(slotBase + 2)] = 2;
      break;
    case 13:
      this.slotData[(slotBase + 2)] = 3;
      break;
    case 9:
    case 10:
      this.slotData[(slotBase + 2)] = 4;
      break;
    default:
      this.slotData[(slotBase + 2)] = randomRange(0, 2);
    }

    this.slotData[(slotBase + 5)] = randomRange(0, 2);
    this.slotData[(slotBase + 6)] = randomRange(100, 200);
    this.slotData[(slotBase + 7)] = randomRange(100, 200);
  }

  /**
   * Activates the next slot with a random look and a position; once all ten slots are in use it
   * does nothing.
   */
  private void addSpawn() {
    int slotIndex = this.nextSlot;
    if (slotIndex < this.slotData.length / 8) {
      randomizeSlot(slotIndex);
      assignSlot(slotIndex);
      this.nextSlot += 1;
    }
  }

  /**
   * Frees the first position held by slotIndex, if there is one.
   */
  private void removeSlot(int slotIndex) {
    for (int i = 0; i < this.slotOwners.length; i++)
      if (this.slotOwners[i] == slotIndex) {
        this.slotOwners[i] = -1;
        break;
      }
  }

  /**
   * Places slotIndex at the first free position in data order, probing up to 11 positions, and
   * copies that position's screen coordinates into the slot. Any earlier position of the same slot
   * is freed first.
   */
  private void assignSlot(int slotIndex)
  {
    removeSlot(slotIndex);

    int ownerIndex = slotIndex;
    int slotBase = slotIndex * 8;
    int step = 0;

    switch (this.stats.getMode()) {
    case 1:
      step = 7;

      break;
    case 2:
      step = 9;

      break;
    case 3:
      step = 11;

      break;
    default:
      step = 5;
    }

    step = 0;

    int hits = 0;
    int probeMax = 11;

    // Take the first free position in placement order.
    while (hits < probeMax) {
      if (this.slotOwners[this.slotIndexMap[step]] == -1) {
        break;
      }

      step++;
      step %= probeMax;

      hits++;
    }

    int orderIndex = this.slotIndexMap[step];
    this.slotOwners[orderIndex] = ownerIndex;
    int sourceIndex = this.slotOrder[orderIndex];
    this.slotData[(slotBase + 3)] = this.slotCodes[(sourceIndex * 2)];
    this.slotData[(slotBase + 4)] = this.slotCodes[(sourceIndex * 2 + 1)];
  }

  /**
   * Restyles two consecutive slots, wrapping at 10: with eventCursor 9 these are slots 9 and 0.
   */
  private void refillSlots()
  {
    for (int i = 0; i < 2; i++) {
      randomizeSlot((this.eventCursor + i) % (this.slotData.length / 8));
    }
    this.eventCursor += 2;
  }

  /**
   * Resets the canvas to the start of a level, leaving only screen 0 on the stack and state 0 with
   * nextState to follow. stats.reset runs before restoreProgress, so a restored session overwrites
   * the fresh values, and initSmoke and initBubbles allocate the arrays it reads into.
   */
  private void restart(int level, int nextState) {
    this.elapsedMillis = 0;
    this.nextSlot = 0;

    // Gives all ten slots a look up front while none of them is active yet.
    for (int i = 0; i < 10; i++) {
      randomizeSlot(i);
    }

    for (int i = 0; i < this.slotOwners.length; i++) this.slotOwners[i] = -1;

    initSmoke();
    initBubbles();

    this.lastTimerValue = -1;
    this.stats.reset(level);
    this.activeEvent = -1;
    this.eventTimer = 0;
    this.idleTimer = 0;
    this.pendingCount = 0;
    this.stackTop = 0;
    this.screenStack[(this.stackTop++)] = 0;
    this.animBase = 0;
    this.animIndex = 0;
    this.spriteCount = 1;
    this.frameDivisor = 4;
    this.finished = false;
    this.running = true;
    this.needsRepaint = true;
    this.tickTime = 0;
    this.menuIndex = 0;
    this.listIndex = 0;
    this.warnedCash = false;
    this.warnedHalf = false;
    this.screenState = 0;
    this.stateFrames = 0;
    this.nextState = nextState;
    this.startMode = level;
    this.frameDelta = 0;
    if (this.resumeFlag) {
      restoreProgress();
      this.resumeFlag = false;
    }
  }

  /**
   * Loads every sprite sheet and the digits. An exception stops at the failing file, prints its
   * trace and leaves the later images null.
   */
  private void loadImages()
  {
    try
    {
      this.lightImage = Image.createImage("/light.png");
      this.floorImage = Image.createImage("/floor.png");
      this.stageImage = Image.createImage("/stage.png");
      this.bodyImage = Image.createImage("/body.png");
      this.legsImage = Image.createImage("/legs.png");
      this.symbolsImage = Image.createImage("/symbols.png");
      this.playerImage = Image.createImage("/player.png");
      this.tableImage = Image.createImage("/table.png");
      this.tableShift = 1;

      this.numberImages = loadNumbers();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Allocates twelve bubbles on first use and resets each one: speed 80 to 119, hidden as type 0,
   * and cell index b % 4. A bubble becomes visible only after updateBubbles respawns it at its
   * cell.
   */
  private void initBubbles()
  {
    if (this.bubbleData == null) {
      this.bubbleData = new int[60];
    }
    for (int b = 0; b < this.bubbleData.length; b += 5) {
      if (b < 4) {
        int col = randomRange(0, 42);
        this.bubbleData[(b + 1)] = (col << 4);
      }
      else
      {
        this.bubbleData[(b + 1)] = (this.bubbleData[(b % 4 + 1)] + b / 4 * 128 / 3);
      }

      this.bubbleData[(b + 3)] = randomRange(80, 120);
      this.bubbleData[(b + 2)] = 0;
      this.bubbleData[(b + 4)] = (b % 4);
    }
  }

  /**
   * Moves bubbles up by speed * ms / 1000 sixteenths of a pixel, so speed 100 rises 6.25 pixels
   * per second. Cells 0 and 1 drift right and cells 2 and 3 left, at half that rate. Below y 7 a
   * bubble restarts 6 right and 7 up from its cell, with its speed scaled by scale / 256. It is
   * visible only during an effect, and then from cells 0 and 3, or from any cell once the marker
   * level is 3 or more.
   */
  private void updateBubbles(int timeDelta) {
    int markerLevel = this.stats.findValue(31);

    for (int b = 0; b < this.bubbleData.length; b += 5) {
      if (this.bubbleData[(b + 4)] < 2)
        this.bubbleData[b] += timeDelta * this.bubbleData[(b + 3)] / 1000 / 2;
      else
        this.bubbleData[b] -= timeDelta * this.bubbleData[(b + 3)] / 1000 / 2;
      this.bubbleData[(b + 1)] -= timeDelta * this.bubbleData[(b + 3)] / 1000;
      if (this.bubbleData[(b + 1)] >> 4 < 7) {
        this.bubbleData[(b + 3)] = (this.scale * randomRange(80, 120) >> 8);
        this.bubbleData[b] = (this.cellPositions[(this.bubbleData[(b + 4)] * 2)] + 6 << 4);
        this.bubbleData[(b + 1)] = (this.cellPositions[(this.bubbleData[(b + 4)] * 2 + 1)] - 7 << 4);

        int slotIndex = this.bubbleData[(b + 4)];
        if ((this.stageActive) && ((slotIndex == 0) || (slotIndex == 3) || (markerLevel >= 3)))
          this.bubbleData[(b + 2)] = randomRange(1, 3);
        else
          this.bubbleData[(b + 2)] = 0;
      }
    }
  }

  /**
   * Draws the visible bubbles as symbol type 1 or 2 at their whole-pixel positions.
   */
  private void drawBubbles(Graphics g)
  {
    if (this.bubbleData != null) {
      for (int b = 0; b < this.bubbleData.length; b += 5) {
        if (this.bubbleData[(b + 2)] < 1)
          continue;
        drawSmallIcon(g, this.bubbleData[b] >> 4, this.bubbleData[(b + 1)] >> 4, this.bubbleData[(b + 2)]);
      }
    }
  }

  /**
   * Spreads fifteen particles across x from 10, each 2 to 11 pixels after the previous one (7 +
   * randomRange(-5, 5)). They get random heights and speeds of 112 to 133, and all start hidden.
   */
  private void initSmoke()
  {
    if (this.smokeData == null) {
      this.smokeData = new int[60];
    }
    int slotID = 10;
    for (int b = 0; b < this.smokeData.length; b += 4) {
      this.smokeData[b] = (slotID << 4);

      this.smokeData[(b + 1)] = (randomRange(0, 128) << 4);

      this.smokeData[(b + 3)] = randomRange(112, 134);
      this.smokeData[(b + 2)] = 0;
      slotID += 7 + randomRange(-5, 5);
    }
  }

  /**
   * Moves particles down by speed * ms / 1000 sixteenths of a pixel. A visible particle's phase
   * counts up: from 2 to 9 it slows by 5 per update, from 10 to 19 it speeds up by 5, and at 20 it
   * returns to 1. Past y 128 it restarts at the top with a new speed, and it is visible only while
   * doubleSpeed is set.
   */
  private void updateSmoke(int timeDelta)
  {
    for (int b = 0; b < this.smokeData.length; b += 4) {
      this.smokeData[(b + 1)] += timeDelta * this.smokeData[(b + 3)] / 1000;

      if (this.smokeData[(b + 2)] > 0) {
        this.smokeData[(b + 2)] += 1;

        if (this.smokeData[(b + 2)] < 10) {
          this.smokeData[(b + 3)] -= 5;
        }
        else if (this.smokeData[(b + 2)] < 20) {
          this.smokeData[(b + 3)] += 5;
        }
        else this.smokeData[(b + 2)] = 1;

      }

      if (this.smokeData[(b + 1)] >> 4 > 128) {
        // A raw value of -7 is just under 0 pixels on the 1/16 scale.
        this.smokeData[(b + 1)] = -7;
        this.smokeData[(b + 3)] = randomRange(112, 134);

        if (this.doubleSpeed)
          this.smokeData[(b + 2)] = 1;
        else
          this.smokeData[(b + 2)] = 0;
      }
    }
  }

  private void drawSmoke(Graphics g)
  {
    if (this.smokeData != null) {
      for (int b = 0; b < this.smokeData.length; b += 4) {
        if (this.smokeData[(b + 2)] < 1)
          continue;
        drawSmallIcon(g, this.smokeData[b] >> 4, this.smokeData[(b + 1)] >> 4, 3);
      }
    }
  }

  private int minOf(int value1, int value2)
  {
    return value1 < value2 ? value1 : value2;
  }

  /**
   * Returns begin + |nextInt()| % (end - begin), a value from begin to end - 1; when end is not
   * above begin it returns begin. Example: randomRange(70, 120) gives 70 to 119.
   */
  static int randomRange(int begin, int end)
  {
    int answer = random.nextInt();
    if (answer < 0) {
      answer = -answer;
    }if (end <= begin) {
      answer = 0;
    }
    else {
      answer %= end - begin;
    }answer = answer + begin;
    return answer;
  }

  /**
   * Cuts num frames of sizeX by sizeY. fullWidth serves as the negative draw offset, falling by
   * sizeX per frame, so starting from 0, frame i shows the source from x i * sizeX. crlY moves to
   * the next row of frames only once the offset passes a full image width.
   */
  public Image[] splitImage(Image image, int fullWidth, int num, int sizeX, int sizeY)
  {
    Image[] images = new Image[num];

    for (int i = 0; i < num; i++) {
      images[i] = Image.createImage(sizeX, sizeY);
      int crlX = fullWidth % image.getWidth();
      int crlY = fullWidth / image.getWidth() * sizeY;
      images[i].getGraphics().drawImage(image, crlX, crlY, 20);

      fullWidth -= sizeX;
    }

    return images;
  }

  public Image[] loadNumbers() throws Exception
  {
    Image image = Image.createImage("/numbers.png");
    // Eleven 5-pixel-wide digits, each the full height of numbers.png.
    return splitImage(image, 0, 11, 5, image.getHeight());
  }

  /**
   * Reads data.bin in a fixed order: animation patterns, the four catalogues, frameTypes, the
   * light spot positions, the placement positions, then six length-prefixed byte tables. Any read
   * error is printed, and the remaining fields stay unset.
   */
  private void loadData() {
    DataInputStream fis = null;
    try {
      fis = new DataInputStream(getClass().getResourceAsStream("/data.bin"));

      byte animCount = fis.readByte();
      this.animFrames = new byte[animCount * 2][];
      for (int i = 0; i < animCount; i++) {
        this.animFrames[(i * 2)] = new byte[3];

        for (int j = 0; j < this.animFrames[(i * 2)].length; j++) {
          this.animFrames[(i * 2)][j] = fis.readByte();
        }
        int frameCount = fis.readShort();
        this.animFrames[(i * 2 + 1)] = new byte[frameCount];
        byte[] frames = this.animFrames[(i * 2 + 1)];
        int r = 0;
        // Frame cells are packed one bit each into 32-bit words.
        while (frameCount > 0) {
          int value = fis.readInt();
          for (int bit = 0; (bit < 32) && (frameCount > 0); frameCount--) {
            // Example: 40 cells read two ints, using all 32 bits of the first and the low 8 of the
            // second, each bit becoming 2 or 3.
            frames[(r++)] = (byte)(2 + (value >> bit & 0x1));
            bit++;
          }
        }
      }

      // Each catalogue holds a count byte, count price bytes (times 100), and then two bytes per
      // item: code and subcode.
      byte firstCount = fis.readByte();
      this.firstIds = new int[firstCount];
      this.firstTiers = new byte[firstCount * 2];
      readIntsAndBytes(fis, this.firstIds, this.firstTiers);

      byte secondCount = fis.readByte();
      this.secondIds = new int[secondCount];
      this.secondTiers = new byte[secondCount * 2];
      readIntsAndBytes(fis, this.secondIds, this.secondTiers);

      byte thirdCount = fis.readByte();
      this.thirdIds = new int[thirdCount];
      this.thirdTiers = new byte[thirdCount * 2];
      readIntsAndBytes(fis, this.thirdIds, this.thirdTiers);

      byte fourthCount = fis.readByte();
      this.fourthIds = new int[fourthCount];
      this.fourthTiers = new byte[fourthCount * 2];
      readIntsAndBytes(fis, this.fourthIds, this.fourthTiers);

      this.frameTypes = new byte[fis.readByte()];
      for (int i = 0; i < this.frameTypes.length; i++) {
        this.frameTypes[i] = fis.readByte();
      }

      int positionCount = fis.readByte();
      this.slotPositions = new int[positionCount];

      for (int i = 0; i < positionCount; i += 2) {
        // Positions come as x,y grid pairs. Among the first 18 values, every other pair is based
        // at x -5 and the rest at x 53, with 14 pixels per x step and 12 per y step from y 11.
        // Example: the pair (2, 1) at the start gives (23, 23).
        int rowIndex = i / 2 % 2;

        if ((i < 18) && (rowIndex == 0)) {
          this.slotPositions[i] = (-5 + fis.readByte() * 14);
          this.slotPositions[(i + 1)] = (11 + fis.readByte() * 12);
        }
        else {
          this.slotPositions[i] = (53 + fis.readByte() * 14);
          this.slotPositions[(i + 1)] = (11 + fis.readByte() * 12);
        }

      }

      byte slotCount = fis.readByte();
      // Two bytes per placement position, so slotCount / 2 positions.
      this.slotOwners = new int[slotCount / 2];
      for (int i = 0; i < this.slotOwners.length; i++) {
        this.slotOwners[i] = -1;
      }
      byte[] initialSlotCodes = new byte[slotCount];
      this.slotIndexMap = new int[slotCount / 2];
      this.slotOrder = new byte[slotCount / 2];
      this.slotCodes = new byte[slotCount];

      for (int i = 0; i < this.slotCodes.length; i++) {
        this.slotCodes[i] = fis.readByte();
        initialSlotCodes[i] = this.slotCodes[i];
      }

      for (int i = 0; i < this.slotOrder.length; i++) {
        this.slotOrder[i] = ((byte)i);
      }

      // Sort the positions by their second coordinate.
      for (int i = 0; i < this.slotOrder.length; i++) {
        for (int j = i + 1; j < this.slotOrder.length; j++) {
          if (initialSlotCodes[(j * 2 + 1)] < initialSlotCodes[(i * 2 + 1)])
          {
            byte temp = initialSlotCodes[(j * 2)];
            initialSlotCodes[(j * 2)] = initialSlotCodes[(i * 2)];
            initialSlotCodes[(i * 2)] = temp;

            temp = initialSlotCodes[(j * 2 + 1)];
            initialSlotCodes[(j * 2 + 1)] = initialSlotCodes[(i * 2 + 1)];
            initialSlotCodes[(i * 2 + 1)] = temp;

            temp = this.slotOrder[j];
            this.slotOrder[j] = this.slotOrder[i];
            this.slotOrder[i] = temp;
          }

        }

      }

      // slotIndexMap[i] becomes the rank of position i; positions with identical coordinates share
      // the first matching rank.
      for (int i = 0; i < this.slotIndexMap.length; i++) {
        for (int j = 0; j < this.slotIndexMap.length; j++) {
          if ((this.slotCodes[(i * 2)] == initialSlotCodes[(j * 2)]) && (this.slotCodes[(i * 2 + 1)] == initialSlotCodes[(j * 2 + 1)]))
          {
            this.slotIndexMap[i] = j;
            break;
          }
        }
      }

      this.eventTable = readByteArray(fis);
      this.fourthCodes = readByteArray(fis);
      this.thirdCodes = readByteArray(fis);
      this.secondCodes = readByteArray(fis);
      this.firstCodes = readByteArray(fis);
      this.eventCounts = readByteArray(fis);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (fis != null)
          fis.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Reads a signed length byte followed by that many bytes.
   */
  public byte[] readByteArray(DataInputStream is) throws Exception {
    byte[] arr = new byte[is.readByte()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = is.readByte();
    }
    return arr;
  }

  /**
   * Fills intArray with signed bytes times 100, then byteArray with raw bytes; the caller sizes
   * both arrays from the count byte.
   */
  public void readIntsAndBytes(DataInputStream is, int[] intArray, byte[] byteArray) throws Exception {
    for (int i = 0; i < intArray.length; i++) {
      intArray[i] = (is.readByte() * 100);
    }
    for (int i = 0; i < byteArray.length; i++)
      byteArray[i] = is.readByte();
  }

  /**
   * Draws countX particles at random points in the rectangle, half of them (rounded down) as
   * symbol type 4 and the rest as type 5; 15 gives 7 and 8. They are placed anew on every frame.
   */
  public void drawScatter(Graphics g, int x, int y, int wF, int hF, int countX)
  {
    int countH = countX / 2;
    int countV = countX - countH;
    for (int i = 0; i < countH; i++) {
      int px = randomRange(x, x + wF);
      int py = randomRange(y, y + hF);
      drawSmallIcon(g, px, py, 4);
    }
    for (int i = 0; i < countV; i++) {
      int px = randomRange(x, x + wF);
      int py = randomRange(y, y + hF);
      drawSmallIcon(g, px, py, 5);
    }
  }

  /**
   * Pauses only for hides the game did not start itself. hidden is consumed here, so the next hide
   * without a preceding flag calls pauseGame(0).
   */
  public void hideNotify()
  {
    boolean wasHidden = !this.hidden;
    this.hidden = false;
    super.hideNotify();
    if (wasHidden)
      pauseGame(0);
  }

  /**
   * Peeks at the first boolean of record 1 to learn whether a running session was saved; if so,
   * resumeFlag makes the next restart restore it. Errors opening the store are ignored.
   */
  public void loadFlag() {
    try {
      RecordStore rs = RecordStore.openRecordStore("DISCO", true);
      if (rs.getNumRecords() != 0) {
        byte[] buffer = rs.getRecord(1);
        DataInputStream dis = null;
        try {
          dis = new DataInputStream(new ByteArrayInputStream(buffer));

          this.running = dis.readBoolean();
          this.resumeFlag = false;
          if (this.running)
            this.resumeFlag = true;
        }
        catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (dis != null) {
            dis.close();
            dis = null;
          }
        }
      }
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads record 1 in exactly the order saveProgress writes it, straight into the canvas fields
   * and the GameStats fields. Any change to one method's order or to an array length must be
   * mirrored in the other. Nothing beyond the flag is read when the stored session was not
   * running.
   */
  public void restoreProgress() {
    try {
      RecordStore rs = RecordStore.openRecordStore("DISCO", true);
      if (rs.getNumRecords() != 0) {
        byte[] buffer = rs.getRecord(1);
        DataInputStream dis = null;
        try {
          dis = new DataInputStream(new ByteArrayInputStream(buffer));

          if (dis.readBoolean()) {
            this.running = true;
            this.stateTimer = dis.readInt();
            this.selectedCost = dis.readInt();
            this.selectedExtra = dis.readInt();
            this.animBase = dis.readInt();
            this.animIndex = dis.readInt();
            this.animTimer = dis.readInt();
            this.frameDivisor = dis.readInt();
            this.spriteCount = dis.readInt();
            this.blinkOffset = dis.readInt();
            this.nextSlot = dis.readInt();
            this.pendingCount = dis.readInt();
            this.escapeTimer = dis.readInt();
            this.requiredLevel = dis.readInt();
            this.activeEvent = dis.readInt();
            this.eventTimer = dis.readInt();
            this.idleTimer = dis.readInt();
            this.scale = dis.readInt();
            this.eventCursor = dis.readInt();
            this.spawnCount = dis.readInt();
            this.maxLevel = dis.readInt();
            this.currentLevel = dis.readInt();
            for (int i = 0; i < this.spawnSlots.length; i++)
              this.spawnSlots[i] = dis.readInt();
            for (int i = 0; i < this.smokeData.length; i++)
              this.smokeData[i] = dis.readInt();
            for (int i = 0; i < this.slotOwners.length; i++)
              this.slotOwners[i] = dis.readInt();
            for (int i = 0; i < this.bubbleData.length; i++)
              this.bubbleData[i] = dis.readInt();
            for (int i = 0; i < this.slotData.length; i++)
              this.slotData[i] = dis.readInt();
            for (int i = 0; i < this.eventCounts.length; i++) {
              this.eventCounts[i] = dis.readByte();
            }
            this.doubleSpeed = dis.readBoolean();
            this.hidden = dis.readBoolean();
            this.stageActive = dis.readBoolean();
            this.warnedHalf = dis.readBoolean();
            this.warnedCash = dis.readBoolean();
            this.stats.balance = dis.readInt();
            this.stats.target = dis.readInt();
            this.stats.size = dis.readInt();
            this.stats.maxSize = dis.readInt();
            this.stats.mode = dis.readInt();
            this.stats.activeCode = dis.readInt();
            this.stats.idleMs = dis.readInt();
            this.stats.elapsedMs = dis.readInt();
            this.stats.activeParam = dis.readInt();
            this.stats.scoreBonus = dis.readInt();
            this.stats.shieldTimer = dis.readInt();
            this.stats.offset = dis.readInt();
            this.stats.load = dis.readInt();
            this.stats.extraBudget = dis.readInt();
            this.stats.bonusCharge = dis.readInt();
            this.stats.effectTimer = dis.readInt();
            this.stats.ringIndex = dis.readInt();
            this.stats.eventCount = dis.readInt();
            this.stats.support = dis.readInt();
            for (int i = 0; i < this.stats.ring.length; i++)
              this.stats.ring[i] = dis.readInt();
            for (int i = 0; i < this.stats.events.length; i++)
              this.stats.events[i] = dis.readInt();
            this.stats.doubled = dis.readBoolean();
            this.stats.bonusActive = dis.readBoolean();
            this.stats.changed = dis.readBoolean();

            this.stats.loadSum = dis.readLong();
            this.stats.volumeSum = dis.readLong();
            this.stats.sampleCount = dis.readLong();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (dis != null) {
            dis.close();
            dis = null;
          }
        }
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Serialises the session into record 1, adding the record on the first save and overwriting it
   * afterwards. When not running, only the false flag is written, which loadFlag reads as nothing
   * to resume.
   */
  public void saveProgress() {
    try {
      RecordStore rs = RecordStore.openRecordStore("DISCO", true);
      byte[] buffer = null;
      ByteArrayOutputStream baos = null;
      try {
        baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeBoolean(this.running);
        if (this.running) {
          dos.writeInt(this.stateTimer);
          dos.writeInt(this.selectedCost);
          dos.writeInt(this.selectedExtra);
          dos.writeInt(this.animBase);
          dos.writeInt(this.animIndex);
          dos.writeInt(this.animTimer);
          dos.writeInt(this.frameDivisor);
          dos.writeInt(this.spriteCount);
          dos.writeInt(this.blinkOffset);
          dos.writeInt(this.nextSlot);
          dos.writeInt(this.pendingCount);
          dos.writeInt(this.escapeTimer);
          dos.writeInt(this.requiredLevel);
          dos.writeInt(this.activeEvent);
          dos.writeInt(this.eventTimer);
          dos.writeInt(this.idleTimer);
          dos.writeInt(this.scale);
          dos.writeInt(this.eventCursor);
          dos.writeInt(this.spawnCount);
          dos.writeInt(this.maxLevel);
          dos.writeInt(this.currentLevel);
          for (int i = 0; i < this.spawnSlots.length; i++) {
            dos.writeInt(this.spawnSlots[i]);
          }
          for (int i = 0; i < this.smokeData.length; i++) {
            dos.writeInt(this.smokeData[i]);
          }
          for (int i = 0; i < this.slotOwners.length; i++) {
            dos.writeInt(this.slotOwners[i]);
          }
          for (int i = 0; i < this.bubbleData.length; i++) {
            dos.writeInt(this.bubbleData[i]);
          }
          for (int i = 0; i < this.slotData.length; i++) {
            dos.writeInt(this.slotData[i]);
          }
          for (int i = 0; i < this.eventCounts.length; i++) {
            dos.writeByte(this.eventCounts[i]);
          }
          dos.writeBoolean(this.doubleSpeed);
          dos.writeBoolean(this.hidden);
          dos.writeBoolean(this.stageActive);
          dos.writeBoolean(this.warnedHalf);
          dos.writeBoolean(this.warnedCash);
          dos.writeInt(this.stats.balance);
          dos.writeInt(this.stats.target);
          dos.writeInt(this.stats.size);
          dos.writeInt(this.stats.maxSize);
          dos.writeInt(this.stats.mode);
          dos.writeInt(this.stats.activeCode);
          dos.writeInt(this.stats.idleMs);
          dos.writeInt(this.stats.elapsedMs);
          dos.writeInt(this.stats.activeParam);
          dos.writeInt(this.stats.scoreBonus);
          dos.writeInt(this.stats.shieldTimer);
          dos.writeInt(this.stats.offset);
          dos.writeInt(this.stats.load);
          dos.writeInt(this.stats.extraBudget);
          dos.writeInt(this.stats.bonusCharge);
          dos.writeInt(this.stats.effectTimer);
          dos.writeInt(this.stats.ringIndex);
          dos.writeInt(this.stats.eventCount);
          dos.writeInt(this.stats.support);
          for (int i = 0; i < this.stats.ring.length; i++) {
            dos.writeInt(this.stats.ring[i]);
          }
          for (int i = 0; i < this.stats.events.length; i++) {
            dos.writeInt(this.stats.events[i]);
          }
          dos.writeBoolean(this.stats.doubled);
          dos.writeBoolean(this.stats.bonusActive);
          dos.writeBoolean(this.stats.changed);

          dos.writeLong(this.stats.loadSum);
          dos.writeLong(this.stats.volumeSum);
          dos.writeLong(this.stats.sampleCount);
        }

        buffer = baos.toByteArray();
      }
      catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (baos != null)
          baos.close();
        baos = null;
      }
      try {
        if (rs.getNumRecords() == 0)
          rs.addRecord(buffer, 0, buffer.length);
        else
          rs.setRecord(1, buffer, 0, buffer.length);
      } finally {
        rs.closeRecordStore();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
