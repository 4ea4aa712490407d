/*
 * Runs a game on a 128 by 128 play area centred on the canvas. initialize reads price tables, seat
 * coordinates and floor-animation pages from a bundled binary resource. onFrame then drives a
 * phase machine (intro, play, menu, game over, level end) that updates a GameModel and moves crowd
 * objects, particles and bubbles, and drawGame paints the scene and HUD from that shared state.
 * Lists, forms and alerts sit on screenStack, whose top code 0 means the canvas itself is showing;
 * commandAction and handleAction push and pop it. saveGame and loadGame move the same fields, in
 * one fixed order, through record 1 of a record store.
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
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * The same instance is the CommandListener of the shared List and Form built in initialize, so
 * every menu command comes back through commandAction here.
 */
public class DiscoCanvas extends HighScoreCanvas implements CommandListener
{
  /**
   * Set once play ends, either after the game-over pause or after the last level; isFinished
   * reports it and resetGame clears it.
   */
  private boolean gameOver = false;
  /**
   * Written as the first boolean of the save record; when it is false saveGame writes nothing
   * else, and readSaveFlag uses it to decide whether a saved game should be resumed.
   */
  private boolean gameInProgress;

  /**
   * Day number last rendered into timerImage; resetGame sets it to -1 so the first frame after a
   * reset redraws the label.
   */
  private int cachedSeconds;
  private Image timerImage;
  private Image floorImage;
  private Image lightImage;
  private Image stageImage;
  private Image tableImage;

  /**
   * Column group of the table sheet used for tables and lamps: the source x shifts by (tableLevel
   * - 1) / 2 * 60, so levels 1 and 2 share offset 0 and level 3 gives 60. loadImages sets it to 1,
   * and confirming an entry of type 31 replaces it with that entry's subtype.
   */
  private int tableLevel; 
  private Image playerImage;
  private Image bodyImage;
  private Image legsImage;
  private Image symbolsImage;
  private Image[] numberImages;

  private Font bigFont;
  private Font smallFont;

  /**
   * Milliseconds spent in phase 4; once past 5000 the level-end form (code 16) is shown.
   */
  private int endDelay;
  /**
   * Floor cell types, row-major with a row length of 3 plus difficulty; 36 bytes hold a grid of up
   * to 6 by 6. animateFrames fills it and drawRows reads it back in the same order.
   */
  private byte[] cellMap;
  /**
   * The selected fields hold the entry picked in selectItem until the confirm form (code 13) is
   * accepted, when handleAction passes them on to GameModel.onPickup.
   */
  private String selectedTitle;
  private int selectedValue;
  private byte selectedType;
  private byte selectedSubtype;
  private int selectedExtra;

  /**
   * First animation page of the current page set: 0 normally and 4 while a bonus performer is on
   * stage, as drawScene sets it every frame.
   */
  private int pageBase;
  private int timerWidth;
  /**
   * pageIndex is the page animateFrames is copying from; pageTimer counts milliseconds toward the
   * next page change at 15000.
   */
  private int pageIndex;
  private int pageTimer;
  /**
   * Two arrays per page: the even entry is a three-byte header (mode, then stride or frame count,
   * then rate) and the odd entry holds the cell types.
   */
  private byte[][] animFrames;
  private int animSpeed;
  /**
   * Number of slot markers drawSlotMarkers highlights on each even frame: 1 normally, 3 during a
   * bonus.
   */
  private int dotCount;
  /**
   * Added to every animation period in drawScene; drawScene drops it to 0 during a bonus, which
   * shortens each cycle so the figures switch cells faster.
   */
  private int animPeriod = 100;
  private int frameCounter;
  private int elapsedTime;
  /**
   * spawnCount is the number of object records in use and the index of the next free one;
   * spawnedTotal counts records added by events, so spawnCount - spawnedTotal is the crowd size
   * that the speed balance in onFrame adjusts.
   */
  private int spawnCount;
  private int spawnedTotal;
  // 8 ints per object: kind, body, legs, x, y, flag, body period, legs period
  private int[] objectData;

  /**
   * One-shot flags for the two level 0 hint notices; resetGame clears them and they are saved with
   * the game.
   */
  private boolean lowFundsWarned;
  private boolean crowdWarned;

  /**
   * Shared by randomInRange, so initialize must create it before resetGame or any other random
   * draw runs.
   */
  private static Random random;
  private List menuList;
  private Alert alert;
  private Form form;
  private Display display;
  private GameModel state;

  /**
   * Costs are table values (a resource byte times 100); each keys array holds a (type, subtype)
   * byte pair per entry, and consecutive entries with the same type form one group. The scaled
   * arrays come from scaleCosts.
   */
  private int[] itemCosts;
  private int[] scaledItemCosts;
  private byte[] itemKeys;
  private int[] upgradeCosts;
  private int[] scaledUpgradeCosts;
  private byte[] upgradeKeys;
  private int[] roomCosts;
  private int[] scaledRoomCosts;
  private byte[] stageData;
  private byte[] roomKeys;

  private int[] extraCosts;
  private byte[] extraKeys;
  /**
   * Screen codes from bottom to top: 0 canvas, 1 main menu, 2 items, 3 upgrades, 4 rooms, 5
   * extras, 6 buy prompt, 7 status, 13 confirm, 14 info, 15 notice, 16 level end. stackTop counts
   * entries, so the top is screenStack[stackTop - 1]; ten entries fit.
   */
  private int[] screenStack;
  private int stackTop;
  private int menuIndex;
  private int listIndex;
  /**
   * drawGame paints only after onFrame or showNotify has set this, and clears it again.
   */
  private boolean needsRepaint = false;
  /**
   * The time value of the last processed onFrame call; drawScene divides it by per-object periods
   * to choose animation cells.
   */
  private int animTime;

  private int introTicks;
  private int levelIndex;
  private int phase; // 0: intro, 1: playing, 2: in menu, 3: game over, 4: level complete
  /**
   * Phase entered after the intro tick when no intro form is shown; begin and pause pass 1.
   */
  private int startOption;
  /**
   * Accumulates onFrame deltas; processing waits until at least 10 have built up, and showNotify
   * clears it so time spent hidden is not replayed.
   */
  private int pendingTicks;
  private int pauseTime;
  private Command okCommand2;
  private Command backCommand;
  /**
   * Slot 31 value at the moment event 5 started; the event ends as soon as the slot value rises
   * above it.
   */
  private int lockedTarget;
  /**
   * Remaining starts per event index, read from the resource; a zero turns that event into a no-op
   * in triggerEvent, and each successful start takes one away.
   */
  private byte[] cooldowns;
  /**
   * Index of the running event, or -1 when none runs; eventTimer counts its milliseconds and
   * idleTicks counts time without one.
   */
  private int activeEvent;
  private int eventTimer;
  private int idleTicks;
  /**
   * Twelve records of five ints: x and y in 1/16 pixel, icon kind (0 hides the bubble), speed, and
   * emitter index 0 to 3.
   */
  private int[] bubbles;

  private boolean stageActive = false;
  /**
   * Fixed-point multiplier for new bubble speeds where 256 leaves them unchanged; a bonus raises
   * it by 64 per bonus step.
   */
  private int animScale = 256;
  private int nextSlot;
  private int activeCount;
  /**
   * Object indices the running event changed; activeCount tells how many are valid, and clearSlots
   * rerolls them when the event ends.
   */
  private int[] activeSlots;
  /**
   * Fifteen records of four ints: x and y in 1/16 pixel, a swing counter (0 hides the particle),
   * and fall speed.
   */
  private int[] particles;
  private boolean bonusActive = false;
  /**
   * Permutation of 0 to 11 made in initialize; drawSlotMarkers walks it to choose which markers to
   * highlight.
   */
  private int[] shuffleOrder;
  /**
   * One x, y pair per slot marker, filled by loadData.
   */
  private int[] slotPositions;
  private String hudText;
  private boolean dialogShown = false;

  /**
   * Four (x, y) points used both as lamp positions in drawIcons and as bubble emitters in
   * updateBubbles.
   */
  private int[] iconPositions = new int[] { 6, 72, 20, 77, 64, 77, 77, 72 };

  /**
   * Text ids for prefixed labels: prefixIds[col - 1] is used for the col-th entry of a group after
   * the first, and suffixIds[value] for the entry's value byte.
   */
  private int[] prefixIds = new int[] { 
    34, 35, 36, 37, 38, 39 
  };
  private int[] suffixIds = new int[] { 
    83, 93, 97, 98, 99, 100, 84, 85, 86, 87, 88, 89, 
    90, 91, 92, 94, 95, 96 
  };
  /**
   * Main-menu strings, built once in showMainMenu and reused afterwards.
   */
  private String[] menuLabels;
  /**
   * maxLevel only ever grows here, so it keeps the highest level passed in.
   */
  public void setLevel(int level)
  {
    if (this.maxLevel < level)
      this.maxLevel = level;
    this.level = level;
  }


  /**
   * The order must match the menu indices handled in handleAction: rooms, items, upgrades, extras,
   * buy prompt, status.
   */
  private int[] menuLabelIds = new int[] { 
    82, 115, 10, 1, 18, 112 
  };

  /**
   * Two ids per group: the even one formats the list label and the odd one is the body of the
   * confirm form. Groups are counted by changes of key type, so a table may not have more groups
   * than half this array; the same holds for the other title id arrays.
   */
  private int[] roomTitleIds = new int[] { 
    61, 60, 63, 62, 65, 64, 67, 66, 69, 68, 71, 70, 
    73, 72, 75, 74 
  };

  private int[] upgradeTitleIds = new int[] { 12, 11, 14, 13 };
  private int[] itemTitleIds = new int[] { 
    117, 116, 119, 118, 121, 120, 123, 122 
  };

  private int[] extraTitleIds = new int[] { 3, 2, 5, 4, 7, 6, 9, 8 };
  private int[] bonusIds = new int[] { 76, 77, 78, 79, 80, 81 };
  private int[] eventIds = new int[] { 124, 125, 127, 126 };
  private int[] rareEventIds = new int[] { 15, 16 };
  private int[] statusIds = new int[] { 56, 57, 58 };
  /**
   * Event indices; one is picked at random after each 10 seconds without an event, so an index
   * listed more than once is picked more often.
   */
  private byte[] eventTable;
  private byte[] extraValues;
  private byte[] roomValues;
  private byte[] upgradeValues;
  private byte[] itemValues;
  private String[] itemNames;
  private String[] upgradeNames;
  private String[] extraNames;
  private String[] roomNames;

  /**
   * Seat coordinates as byte pairs; seat i sits at spriteData[2i], spriteData[2i + 1].
   */
  private byte[] spriteData;
  /**
   * Seat occupancy indexed by rank (seats sorted by y), holding an object index or -1. drawScene
   * walks it in rank order, so seats higher on screen are drawn first and lower ones cover them.
   */
  private int[] slotOccupancy;
  /**
   * slotOrder[rank] is the seat with that rank; slotIndex[seat] is that seat's rank.
   */
  private byte[] slotOrder;
  private int[] slotIndex;

  private int maxLevel;

  private int level;

  private boolean resumeSaved;

  /**
   * Order matters: the generator must exist before any random draw, and loadData must run before
   * initItemNames and scaleCosts, which read its tables.
   */
  public void initialize() throws Exception {

    super.initialize();

    random = new Random(System.currentTimeMillis());

    loadData();
    this.hudText = TextResources.get(29);
    initItemNames();

    this.state = new GameModel();

    // Swaps each position with a random one from the whole array; nextInt can be negative, so the
    // remainder is negated into the range 0 to 11.
    this.shuffleOrder = new int[12];
    for (int i = 0; i < shuffleOrder.length; i++)
      shuffleOrder[i] = i;

    for (int i = 0; i < shuffleOrder.length; i++) {
      int tmp = shuffleOrder[i];
      int n = random.nextInt() % shuffleOrder.length;
      if (n < 0)
        n = -n;
      shuffleOrder[i] = shuffleOrder[n];
      shuffleOrder[n] = tmp;
    }

    // Fixed capacities: 36 cells for a 6 by 6 floor, 10 event slots, 80 ints for ten objects of
    // eight, and ten stack entries for the screen pushes.
    this.cellMap = new byte[36];
    this.activeSlots = new int[10];
    this.objectData = new int[80];
    this.screenStack = new int[10];

    this.scaledItemCosts = new int[this.itemCosts.length];
    this.scaledUpgradeCosts = new int[this.upgradeCosts.length];
    this.scaledRoomCosts = new int[this.roomCosts.length];

    scaleCosts(this.scaledItemCosts, this.itemCosts, this.itemKeys, 
      70, 110);
    scaleCosts(this.scaledUpgradeCosts, this.upgradeCosts, 
      this.upgradeKeys, 70, 110);
    scaleCosts(this.scaledRoomCosts, this.roomCosts, this.roomKeys, 
      90, 120);

    // Items 6, 7 and 8 get a scaled cost of 0, so confirming one of them passes 0 as the extra
    // argument of onPickup.
    this.scaledItemCosts[6] = 0;
    this.scaledItemCosts[7] = 0;
    this.scaledItemCosts[8] = 0;

    // The List, Form and Alert are built once and reused by every menu screen, so each show method
    // first clears the items and then adjusts the commands.
    this.display = Display.getDisplay(this.midlet);
    this.alert = new Alert("");
    this.alert.setTitle("");
    this.menuList = new List("", List.IMPLICIT);
    this.menuList.setCommandListener(this);
    this.menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
    this.form = new Form("");
    this.form.setCommandListener(this);
    this.okCommand2 = new Command(TextResources.get(55), Command.OK, 1);
    this.backCommand = new Command(TextResources.get(17), 
      Command.BACK, 1);
    this.bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Sets gameInProgress and resumeSaved from the stored record; the next resetGame with
    // resumeSaved set loads that game.
    readSaveFlag();
  }

  /**
   * Within a group of equal key types the first entry gets factor 1024 * low / 100 and each later
   * one multiplies the previous factor by high / 100; the scaled cost is cost * factor / 500. With
   * low 70 and high 110: factor 716 scales 1000 to 1432, then factor 787 scales 1500 to 2361. Each
   * division truncates.
   */
  private void scaleCosts(int[] scaled, int[] costs, byte[] keys, int low, int high) {
    byte lastKey = -1;
    int factor = 0;
    for (int i = 0; i < costs.length; i++) {
      if (keys[i * 2] == lastKey)
        factor = high * factor / 100;
      else
        factor = 1024 * low / 100;
      lastKey = keys[i * 2];
      scaled[i] = (costs[i] * factor / 500);
    }
  }
  /**
   * The superclass sees the command first. A list selection on screens 1 to 5 opens the chosen
   * row; every other Back or OK is mapped per screen code below.
   */
  public void commandAction(Command command, Displayable displayable) {
    super.commandAction(command, displayable);
    if ((displayable == this.menuList) && (command == List.SELECT_COMMAND)) {
      // Only the list screens react to SELECT_COMMAND; on any other screen a selection does
      // nothing.
      switch (this.screenStack[(this.stackTop - 1)]) { case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        handleAction(1);
      }

    }
    else if ((displayable == this.menuList) || (displayable == this.form)) {
      switch (this.screenStack[(this.stackTop - 1)]) { case 1:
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
        } else {
          if (command != this.okCommand2)
            break;
          handleAction(1);
        }
        break;
      case 14:
        if (command == this.okCommand2)
          handleAction(1);
        break;
      case 7:
      case 15:
        // Status and notice forms close with either OK or Back.
        if ((command != this.okCommand2) && (command != this.backCommand))
          break;
        handleAction(0);
        break;
      // The level-end form accepts only OK, which advances to the next level or ends the game.
      case 16:
        if (command != this.okCommand2)
          break;
        handleAction(1);
        break;
      }
    }
  }

  /**
   * Action 0 closes the top screen; action 1 opens or confirms whatever the top screen code stands
   * for.
   */
  private void handleAction(int action)
  {
    if (action == 0) {
      popScreen();
      // Back on the canvas: after more than 5 seconds of play and with no event running,
      // refreshObjects rerolls two crowd members, then play resumes in phase 1.
      if (this.screenStack[(this.stackTop - 1)] == 0) {
        if ((this.elapsedTime > 5000) && (this.activeEvent < 0))
          refreshObjects();
        this.display.setCurrent(this);
        this.phase = 1;
      }
    } else if (action == 1) {
      switch (this.screenStack[(this.stackTop - 1)]) {
      case 0:
        this.menuIndex = 0;
        showMainMenu();
        this.phase = 2;
        break;
      // Accepting the buy prompt: after refuel, popScreen redisplays the main menu and the alert
      // appears over it for 1.5 seconds.
      case 6:
        this.state.refuel(1000);
        popScreen();
        this.alert.setString(TextResources.get(21));
        this.alert.setTimeout(1500);
        this.dialogShown = true;
        this.display.setCurrent(this.alert, this.menuList);
        break;
      // Confirming a purchase hands the stored selection to onPickup; type 31 also switches the
      // table sheet, and type 2 with subtype 1, 2 or 3 sets that difficulty. popScreen then
      // rebuilds the list, so entries now owned or too costly drop out.
      case 13:
        System.out.println("a1");
        this.state.onPickup(this.selectedType, this.selectedSubtype, this.selectedValue, this.selectedExtra);
        System.out.println("a2");
        if (this.selectedType == 31)
          this.tableLevel = this.selectedSubtype;
        if (this.selectedType == 2)
        {
          if (this.selectedSubtype == 1)
            this.state.setDifficulty(1);
          else if (this.selectedSubtype == 2)
            this.state.setDifficulty(2);
          else if (this.selectedSubtype == 3) {
            this.state.setDifficulty(3);
          }
        }
        System.out.println("a3");
        popScreen();
        System.out.println("a4");
        // Types 51 to 69, type 74 and all others get different confirmation texts; for type 74 the
        // id comes from getShieldTime, which has to be 0, 1 or 2 to index statusIds.
        if ((this.selectedType >= 51) && (this.selectedType <= 69))
          this.alert.setString(TextResources.get(33));
        else if (this.selectedType == 74)
          this.alert.setString(TextResources.get(this.statusIds[this.state.getShieldTime()]));
        else {
          this.alert.setString(TextResources.get(101));
        }
        System.out.println("a5");
        this.alert.setTimeout(1500);
        this.dialogShown = true;
        this.display.setCurrent(this.alert, this.menuList);
        break;
      case 14:
        popScreen();
        this.phase = 1;
        this.display.setCurrent(this);
        break;
      case 15:
        popScreen();
        this.phase = 1;
        this.display.setCurrent(this);
        break;
      // Level end: beyond level index 2 the game finishes; otherwise the highest level reached
      // goes into settings[0], settings are saved, and the next level starts from its intro.
      case 16:
        this.level += 1;
        if (this.level > 2) {
          this.gameOver = true;
          this.gameInProgress = false;
        } else {
          if (this.level > settings[0])
            settings[0] = (byte)this.level;
          saveSettings();
          resetGame(this.level, 1);
        }
        this.display.setCurrent(this);
        break;
      // Main menu: the chosen row is remembered so it is reselected when the menu returns, and the
      // list position starts at 0 for the new screen.
      case 1:
        this.menuIndex = this.menuList.getSelectedIndex();
        this.listIndex = 0;
        switch (this.menuList.getSelectedIndex()) {
        case 0:
          showRooms();
          break;
        case 1:
          showItems();
          break;
        case 2:
          showUpgrades();
          break;
        case 3:
          showExtras();
          break;
        case 4:
          showBuyPrompt();
          break;
        case 5:
          showStatus();
        }

        break;
      // The four buy lists all confirm through selectItem, and only a true result pushes the
      // confirm code 13 above the list. Extras pass null as the scaled array, so their extra value
      // is 0.
      case 2:
        this.listIndex = this.menuList.getSelectedIndex();
        if (selectItem(this.itemNames, this.itemTitleIds, this.itemCosts, this.itemValues, this.itemKeys, this.scaledItemCosts, TextResources.get(115)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 3:
        this.listIndex = this.menuList.getSelectedIndex();
        if (selectItem(this.upgradeNames, this.upgradeTitleIds, this.upgradeCosts, this.upgradeValues, this.upgradeKeys, this.scaledUpgradeCosts, TextResources.get(10)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 4:
        this.listIndex = this.menuList.getSelectedIndex();
        if (selectItem(this.roomNames, this.roomTitleIds, this.roomCosts, this.roomValues, this.roomKeys, this.scaledRoomCosts, TextResources.get(82)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 5:
        this.listIndex = this.menuList.getSelectedIndex();
        if (selectItem(this.extraNames, this.extraTitleIds, this.extraCosts, this.extraValues, this.extraKeys, null, TextResources.get(1)))
          this.screenStack[(this.stackTop++)] = 13;
        break;
      case 7:
        popScreen();
      }
    }
  }

  /**
   * Clears and refills the shared list, then pushes code 1. Every show method pushes its own code,
   * which popScreen relies on when it redisplays the screen below.
   */
  private void showMainMenu() {
    while (this.menuList.size() > 0) {
      this.menuList.delete(0);
    }
    this.menuList.addCommand(this.backCommand);
    this.menuList.setTitle(TextResources.get(28));
    if (this.menuLabels == null) {
      this.menuLabels = new String[this.menuLabelIds.length];
      for (int i = 0; i < this.menuLabels.length; i++) {
        this.menuLabels[i] = TextResources.get(this.menuLabelIds[i]);
      }
    }
    for (int i = 0; i < this.menuLabels.length; i++) {
      this.menuList.append(this.menuLabels[i], null);
    }
    // Restores the row remembered in menuIndex.
    this.menuList.setSelectedIndex(this.menuIndex, true);
    // dialogShown tells hideNotify that the canvas is being replaced by one of this class's own
    // screens, so it does not open the superclass menu.
    this.dialogShown = true;
    this.display.setCurrent(this.menuList);
    this.screenStack[(this.stackTop++)] = 1;
    this.phase = 2;
  }

  /**
   * Labels are built once and cached; showList filters them against current money and ownership
   * each time.
   */
  private void showItems() {
    if (this.itemNames == null) {
      this.itemNames = new String[this.itemCosts.length];
      buildLabels(this.itemNames, this.itemTitleIds, this.itemCosts, this.itemValues, this.itemKeys, true);
    }
    showList(this.itemNames, this.itemCosts, this.itemValues, this.itemKeys, TextResources.get(115));
    this.screenStack[(this.stackTop++)] = 2;
  }

  private void showUpgrades() {
    if (this.upgradeNames == null) {
      this.upgradeNames = new String[this.upgradeCosts.length];
      buildLabels(this.upgradeNames, this.upgradeTitleIds, this.upgradeCosts, this.upgradeValues, this.upgradeKeys, true);
    }
    showList(this.upgradeNames, this.upgradeCosts, this.upgradeValues, this.upgradeKeys, TextResources.get(10));
    this.screenStack[(this.stackTop++)] = 3;
  }

  private void showExtras() {
    if (this.extraNames == null) {
      this.extraNames = new String[this.extraCosts.length];
      buildLabels(this.extraNames, this.extraTitleIds, this.extraCosts, this.extraValues, this.extraKeys, false);
    }
    showList(this.extraNames, this.extraCosts, this.extraValues, this.extraKeys, TextResources.get(1));
    this.screenStack[(this.stackTop++)] = 5;
  }

  private void showRooms() {
    if (this.roomNames == null) {
      this.roomNames = new String[this.roomCosts.length];
      buildLabels(this.roomNames, this.roomTitleIds, this.roomCosts, this.roomValues, this.roomKeys, false);
    }
    showList(this.roomNames, this.roomCosts, this.roomValues, this.roomKeys, TextResources.get(82));
    this.screenStack[(this.stackTop++)] = 4;
  }

  /**
   * Builds the item labels at startup; showItems reuses them.
   */
  private void initItemNames() {
    this.itemNames = new String[this.itemCosts.length];
    buildLabels(this.itemNames, this.itemTitleIds, this.itemCosts, this.itemValues, this.itemKeys, true);
  }

  /**
   * Labels are indexed like costs. row counts groups of equal key type and picks titleIds[row *
   * 2]; col is the 1-based position inside the group. With a prefix the first entry of a group
   * gets an empty one and later entries prefixIds[col - 1]. Example: key types 5, 5, 7 give rows
   * 0, 0, 1 and cols 1, 2, 1.
   */
  private void buildLabels(String[] labels, int[] titleIds, int[] costs, byte[] values, byte[] keys, boolean withPrefix)
  {
    int row = -1;
    int col = 0;
    byte lastKey = -1;
    for (int i = 0; i < costs.length; i++) {
      if (lastKey != keys[(i * 2)]) {
        row++;
        col = 1;
      } else {
        col++;
      }
      lastKey = keys[(i * 2)];
      if (withPrefix) {
        if (col != 1)
          labels[i] = TextResources.format(titleIds[(row * 2)], new String[] { TextResources.get(this.prefixIds[(col - 1)]), TextResources.get(this.suffixIds[values[i]]) });
        else {
          labels[i] = TextResources.format(titleIds[(row * 2)], new String[] { "", TextResources.get(this.suffixIds[values[i]]) });
        }
      }
      else
        labels[i] = TextResources.format(titleIds[(row * 2)], new String[] { TextResources.get(this.suffixIds[values[i]]) });
    }
  }

  /**
   * Rebuilds the list from cached labels. An entry is listed when hasItem is false and it either
   * leaves money at or above zero or is one of the first two short by at most 700. With money
   * 1000: costs 500 and 1600 are listed, 1700 is the second near miss and listed, while a third
   * near miss or a cost of 2000 is not.
   */
  private void showList(String[] labels, int[] costs, byte[] values, byte[] keys, String title)
  {
    while (this.menuList.size() > 0) {
      this.menuList.delete(0);
    }
    this.menuList.addCommand(this.backCommand);
    this.menuList.setTitle(title);
    int index = 0;
    int shown = 0;
    int money = this.state.getFuel();
    byte lastKey = -1;
    int row = -1;
    for (int i = 0; i < costs.length; i++) {
      if (lastKey != keys[(i * 2)]) {
        row++;
        index = 1;
      } else {
        index++;
      }
      lastKey = keys[(i * 2)];
      if (!this.state.hasItem(keys[(i * 2)], keys[(i * 2 + 1)])) {
        if (money - costs[i] >= 0) {
          this.menuList.append(labels[i], null);
        } else if (money - costs[i] >= -700) {
          shown++;
          if (shown < 3) {
            this.menuList.append(labels[i], null);
          }
        }
      }
    }
    // Keeps the remembered selection inside the new list; an empty list leaves nothing selected.
    if (this.listIndex >= this.menuList.size())
      this.listIndex = (this.menuList.size() - 1);
    if (this.menuList.size() > 0) {
      int sel = this.listIndex;
      if (sel >= this.menuList.size())
        sel = 0;
      this.menuList.setSelectedIndex(sel, true);
    }
    this.dialogShown = true;
    this.display.setCurrent(this.menuList);
  }

  /**
   * Maps the list's selected index back to a table entry. It walks the table in the same order as
   * showList and counts each entry it treats as a visible row in selectedGroup. A row is either
   * unowned and leaving money at or above zero, or one of the first two that are short by at most 700.
   * Returns true once the confirm form is shown, false when an alert was shown instead. On a match
   * it sets selectedTitle, selectedValue (unscaled cost), selectedType and selectedSubtype (the
   * key pair), and selectedExtra (the scaled cost, or 0 when extra is null).
   */
  private boolean selectItem(String[] labels, int[] titleIds, int[] costs, byte[] values, byte[] keys, int[] extra, String title)
  {
    int index = 0;
    int selectedGroup = 0;
    int shown = 0;
    int money = this.state.getFuel();
    byte lastKey = -1;
    int row = -1;
    for (int i = 0; i < costs.length; i++) {
      if (lastKey != keys[(i * 2)]) {
        row++;
        index = 1;
      } else {
        index++;
      }
      lastKey = keys[(i * 2)];
      if (!this.state.hasItem(keys[(i * 2)], keys[(i * 2 + 1)]))
        if (money - costs[i] >= 0)
        {
          int slot1;
          int slot2;
          int blocked;
          int requiredLevel2;
          int requiredLevel1;
          // Types 51 to 69 need slots 31 and 32 high enough: subtype 2 needs both at least 1,
          // subtype 3 at least 2, subtype 4 at least 3, any other subtype nothing. Slot 32 is
          // checked first, so its message wins. Example: subtype 3 with slot 32 at 2 and slot 31
          // at 1 is refused with the slot 31 text.
          if ((keys[(i * 2)] >= 51) && (keys[(i * 2)] <= 69) && 
            (selectedGroup == this.menuList.getSelectedIndex())) {
            byte subtype = keys[(i * 2 + 1)];
            slot1 = this.state.getSlotValue(31);
            slot2 = this.state.getSlotValue(32);
            blocked = 0;
            requiredLevel2 = -1;
            requiredLevel1 = -1;
            switch (subtype) {
            case 2:
              requiredLevel2 = 1;
              requiredLevel1 = 1;
              break;
            case 3:
              requiredLevel2 = 2;
              requiredLevel1 = 2;
              break;
            case 4:
              requiredLevel2 = 3;
              requiredLevel1 = 3;
              break;
            }

            if (slot2 < requiredLevel2) {
              blocked = 1;
              this.alert.setString(TextResources.get(80));
            } else if (slot1 < requiredLevel1) {
              blocked = 1;
              this.alert.setString(TextResources.get(81));
            }

            if (blocked != 0) {
              this.alert.setTimeout(1500);
              this.dialogShown = true;
              this.display.setCurrent(this.alert, this.menuList);
              return false;
            }
          }

          // The confirm form uses the group's second title id as body text and offers Back and OK.
          if (selectedGroup == this.menuList.getSelectedIndex()) {
            this.selectedTitle = labels[i];
            this.selectedValue = costs[i];
            this.selectedType = keys[(i * 2)];
            this.selectedSubtype = keys[(i * 2 + 1)];
            if (extra != null)
              this.selectedExtra = extra[i];
            else {
              this.selectedExtra = 0;
            }
            while (this.form.size() > 0) {
              this.form.delete(0);
            }
            this.form.setTitle(this.selectedTitle);
            this.form.append(TextResources.get(titleIds[(row * 2 + 1)]));
            this.form.addCommand(this.backCommand);
            this.form.addCommand(this.okCommand2);
            this.dialogShown = true;
            this.display.setCurrent(this.form);
            return true;
          }
          // Only rows the list shows advance selectedGroup, which keeps it in step with the list
          // index.
          selectedGroup++;
        } else if (money - costs[i] >= -700) {
          shown++;
          if (shown < 3) {
            if (selectedGroup == this.menuList.getSelectedIndex()) {
              this.alert.setString(TextResources.get(22));
              this.alert.setTimeout(1500);
              this.dialogShown = true;
              this.display.setCurrent(this.alert, this.menuList);
              return false;
            }
            selectedGroup++;
          }
        }
    }
    // Reached when no row matched the selected index, as with an empty list.
    return true;
  }

  /**
   * Offered only when the reserve is 0, and accepting it (code 6) leads to refuel in handleAction.
   * Otherwise a 3-second alert is shown over the current screen and nothing is pushed.
   */
  private void showBuyPrompt()
  {
    if (this.state.getReserve() == 0) {
      while (this.form.size() > 0)
        this.form.delete(0);
      this.form.setTitle(TextResources.get(18));
      this.form.append(TextResources.get(19));
      this.form.addCommand(this.backCommand);
      this.form.addCommand(this.okCommand2);
      this.dialogShown = true;
      this.display.setCurrent(this.form);
      this.screenStack[(this.stackTop++)] = 6;
    } else {
      this.alert.setString(TextResources.get(20));
      this.alert.setTimeout(3000);
      this.dialogShown = true;
      this.display.setCurrent(this.alert);
    }
  }

  private void showStatus()
  {
    while (this.form.size() > 0) this.form.delete(0);

    this.form.setTitle(TextResources.get(112));
    // Days left out of 900 seconds in 30-second days, plus one: 0 s gives 31 and 885 s gives 1;
    // from 960 s the result is negative and is clamped to 0.
    int days = (900 - this.state.getTotalSeconds()) / 30 + 1;

    if (days < 0) days = 0;

    // Energy as a percentage of 150, clamped to 0 to 100; an average of 75 shows 50.
    int energyPct = 100 * this.state.getAverageEnergy() / 150;
    if (energyPct < 0) energyPct = 0; else if (energyPct > 100) energyPct = 100;

    // Same score formula as at level end in onFrame and drawGame: fuel 2000, average speed 30 and
    // average energy 75 give 2000 + 300 + 7500 = 9800.
    int score = this.state.getFuel() + this.state.getAverageSpeed() * 10 + this.state.getAverageEnergy() * 100;

    StringItem dayText = new StringItem(null, TextResources.format(113, new String[] { new String(new StringBuffer().append("").append(days).toString()) }));

    StringItem fuelText = new StringItem(null, TextResources.format(50, new String[] { new String(new StringBuffer().append("").append(this.state.getFuel()).toString()) }));

    StringItem speedText = new StringItem(null, TextResources.format(59, new String[] { new StringBuffer().append("").append(this.state.getAverageSpeed() * 10).toString() }));

    StringItem energyText = new StringItem(null, TextResources.format(51, new String[] { new StringBuffer().append("").append(energyPct).toString() }));

    StringItem scoreText = new StringItem(null, TextResources.format(114, new String[] { new String(new StringBuffer().append("").append(score).toString()) }));

    StringItem reserveText = new StringItem(null, TextResources.format(48, new String[] { new String(new StringBuffer().append("").append(this.state.getReserve()).toString()) }));

    this.form.append(dayText);
    this.form.append("\n");
    this.form.append(fuelText);
    this.form.append("\n");
    this.form.append(speedText);
    this.form.append("\n");
    this.form.append(energyText);
    this.form.append("\n");
    this.form.append(scoreText);
    this.form.append("\n");
    this.form.append(reserveText);
    // The form is shared, so an OK left from an earlier use is removed and only Back remains;
    // either command pops code 7.
    this.form.removeCommand(this.okCommand2);
    this.form.addCommand(this.backCommand);
    this.dialogShown = true;
    this.display.setCurrent(this.form);
    this.screenStack[(this.stackTop++)] = 7;
  }

  /**
   * Pops the top code and redisplays the screen below. It steps back two entries because the show
   * method of the screen below pushes its code again: stack 0, 1, 2 with stackTop 3 drops to 1,
   * showMainMenu writes 1 back and stackTop becomes 2. When the screen below is the canvas,
   * stackTop moves up one so the 0 stays on top.
   */
  private void popScreen()
  {
    this.stackTop -= 2;
    switch (this.screenStack[this.stackTop])
    {
    default:
      break;
    case 0:
      this.stackTop += 1;
      break;
    case 1:
      showMainMenu();
      break;
    case 2:
      showItems();
      break;
    case 3:
      showUpgrades();
      break;
    case 4:
      showRooms();
      break;
    case 5:
      showExtras();
    }
  }

  public boolean isGameInProgress()
  {
    return this.gameInProgress;
  }

  public boolean isFinished()
  {
    return this.gameOver;
  }

  /**
   * Keys act only on the game screen (stack top 0), never during intro, game over or level end.
   * FIRE or key 5 toggles reverse, and the left soft key opens the menu.
   */
  public void onKeyPressed(int keyCode, int gameAction) {
    if ((this.phase == 0) || (this.phase == 3) || (this.phase == 4)) {
      return;
    }

    // Only the canvas screen (code 0) reacts; with a list or form on top keys do nothing.
    switch (this.screenStack[(this.stackTop - 1)])
    {
    case 0:
      if ((gameAction == FIRE) || (keyCode == KEY_NUM5))
        this.state.setReversed(!this.state.isReversed());
      else if (keyCode == KEY_SOFTKEY1)
        handleAction(1);
      break;
    }
  }

  /**
   * Clearing resumeSaved first makes begin start a fresh game at the current level instead of
   * loading the save.
   */
  public void begin()
  {
    this.resumeSaved = false;
    resetGame(this.level, 1);
    this.gameInProgress = true;
    super.begin();
  }

  /**
   * With a save still waiting, resetGame loads it and clears the flag before the superclass
   * pauses.
   */
  public void pause() {
    if (this.resumeSaved)
      resetGame(this.level, 1);
    super.pause();
  }

  public void showNotify() {
    super.showNotify();
    this.needsRepaint = true;
    // Time that passed while hidden is dropped, so the next step does not jump.
    this.pendingTicks = 0;
  }

  /**
   * Writes the game before dropping the images; the intro tick in onFrame reloads them when
   * lightImage is null.
   */
  public void stop()
  {
    saveGame();
    this.lightImage = null;
    this.floorImage = null;
    this.stageImage = null;
    this.tableImage = null;
    this.playerImage = null;
    this.bodyImage = null;
    this.legsImage = null;
    this.symbolsImage = null;
    this.numberImages = null;
    super.stop();
  }

  /**
   * Empty; the game is written by saveGame, which stop calls.
   */
  public void save()
  {
  }

  /**
   * Packed RGB is split into components. Back walls are drawn first, then stage tiles sized by
   * slot value 1 (1 small, 2 or 3 medium, 4 and up large). The right half is drawn flipped, then
   * the floor.
   */
  private void drawSky(Graphics graphics)
  {
    int color = 2239591;
    graphics.setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    graphics.fillRect(0, 11, 51, 69);

    color = 725306;
    graphics.setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    graphics.fillRect(51, 11, 77, 81);

    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

    // Slot 1 value picks the wall tile size; a value of 0 or less skips the back-wall tiles.
    int size = this.state.getSlotValue(1);
    int stepX = 2;
    int stepY = 2;
    int startX = 130;

    if (size > 0) {
      if ((size > 1) && (size <= 3)) {
        stepX = 7;
        stepY = 9;
        startX = 123;
      } else if (size > 3) {
        stepX = 14;
        stepY = 15;
        startX = 109;
      }

      // Left wall: columns 14 apart moving left, each starting 7 lower, with tiles repeated upward
      // every 15 pixels until past the top.
      int x = 51 - stepX;
      int top = 39 - stepY;
      while (x > -stepX) {
        for (int y = top; y > -stepY; y -= 15) {
          graphics.setClip(x, y, stepX, stepY);
          graphics.drawImage(this.stageImage, x - startX, y, Graphics.TOP | Graphics.LEFT);
        }
        x -= 14;
        top += 7;
      }

      // The right wall uses the flipped sheet, so the source x is measured from the sheet's right
      // edge to show the same tile.
      x = 51;
      top = 24;
      while (x < 128) {
        for (int y = top; y > -15; y -= 15) {
          graphics.setClip(x, y, stepX, stepY);
          dg.drawImage(this.stageImage, x - (this.stageImage.getWidth() - startX - stepX), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        x += 14;
        top += 7;
      }
    }

    // Floor: cols is (128 - 40) / 22 = 4, so tiles start 5 widths left of x = 40 and move right in
    // steps of 12. Rows climb while x is at or left of 40 and fall after, giving a diamond.
    int stepX1 = 22;
    int stepY1 = this.floorImage.getHeight();
    int halfX = 11;
    int startY = this.floorImage.getHeight() / 2;
    int cols = (128 - (51 - halfX)) / stepX1;
    int currentX = 51 - halfX - (cols + 1) * stepX1;
    int currentY = 39 + (cols + 1) * stepY1;
    int[] offsets = { 0, 1 };
    int idx = 0;
    // Difficulty picks the floor tile column: 0 stays 0, 1 becomes 2, 2 becomes 3, 3 becomes 5.
    // Except at 2, columns alternate between that tile and the next one.
    int level = this.state.getDifficulty();

    if (level == 1)
      level = 2;
    else if (level > 1) {
      level = level * 2 - 1;
    }
    while (currentX < 128) {
      int offset = offsets[idx] + level;
      int j = currentY;
      while (j < 128 + stepY1) {
        graphics.setClip(currentX, j, stepX1, stepY1);
        graphics.drawImage(this.floorImage, currentX - offset * stepX1, j, Graphics.TOP | Graphics.LEFT);

        j += stepY1;
      }

      if (level != 2) {
        idx++;
        idx %= offsets.length;
      }

      currentX += (halfX + 1);
      if (currentX > 51 - halfX)
        currentY += startY;
      else
        currentY -= startY;
    }
  }

  /**
   * Shows the shared form as an info screen (code 14) and halts play in phase 2; Back is removed,
   * so only OK, when present, leads back to the canvas.
   */
  private void showInfo(String message, boolean okButton)
  {
    this.phase = 2;
    this.screenStack[(this.stackTop++)] = 14;
    while (this.form.size() > 0) {
      this.form.delete(0);
    }
    this.form.setTitle(TextResources.get(54));
    this.form.append(message);
    this.form.removeCommand(this.backCommand);
    if (okButton)
      this.form.addCommand(this.okCommand2);
    else {
      this.form.removeCommand(this.okCommand2);
    }
    this.dialogShown = true;
    this.display.setCurrent(this.form);
  }

  /**
   * Gets delta milliseconds and the current time. Work waits until 10 ms have built up and each
   * batch is capped at 800 ms, so after a stall the game advances at most 0.8 s. Example: three
   * calls of 4 ms do nothing, nothing, then process a 12 ms step.
   */
  public void onFrame(int delta, int time)
  {
    this.pendingTicks += delta;
    if (this.pendingTicks < 10) {
      return;
    }
    this.animTime = time;
    this.needsRepaint = true;

    int step = this.pendingTicks;
    if (step > 800) {
      step = 800;
    }
    this.pendingTicks = 0;
    switch (this.phase)
    {
    case 0:
      // introTicks reaches 1 on the first processed tick, so the intro runs at once.
      this.introTicks += 1;
      if (this.introTicks > 0) {
        // Intro: shows the level's intro text, makes sure upgrade labels and images exist, and
        // adds OK. showInfo switches to phase 2, so the phase check that follows leaves it there
        // and play starts when the form (code 14) is accepted.
        if (this.levelIndex >= 0) {
          if (this.level == 0)
            showInfo(TextResources.get(42), false);
          else if (this.level == 1)
            showInfo(TextResources.get(46), false);
          else if (this.level == 2) {
            showInfo(TextResources.get(44), false);
          }
          if (this.upgradeNames == null) {
            this.upgradeNames = new String[this.upgradeCosts.length];
            buildLabels(this.upgradeNames, this.upgradeTitleIds, this.upgradeCosts, this.upgradeValues, this.upgradeKeys, true);
          }
          if (this.lightImage == null) {
            loadImages();
          }
          this.form.addCommand(this.okCommand2);
        }
        this.pendingTicks = 0;
        resetTimer();
        if (this.phase == 0)
          this.phase = this.startOption;
      }
      break;
    // Menu phase: play is frozen; each tick sleeps 100 ms and discards the time that built up.
    case 2:
      try {
        Thread.sleep(100L);
        this.pendingTicks = 0;
        resetTimer();
      }
      catch (Exception e)
      {
      }
      break;
    // Game-over phase: after 4 seconds the game is marked finished.
    case 3:
      this.pauseTime += step;
      if (this.pauseTime >= 4000) {
        this.gameInProgress = false;
        this.gameOver = true;
      }
      break;
    case 1:
      // Inherited flag; it is set during play and cleared at a win.
      this.softKeyVisible = true;
      this.elapsedTime += step;
      this.frameCounter += 1;

      // Reserve before the model update; the notice further down fires only on the tick where the
      // update takes it from above zero to zero.
      int fuelBefore = this.state.getReserve();
      if (this.phase == 1) {
        this.state.update(step);
      }
      int wind;
      int actual;
      int min;
      int max;
      // With no fuel, reverse mode is switched off first; the game ends only when fuel is out
      // without reverse or the 900-second limit has passed.
      if ((this.state.getFuel() <= 0) && (this.state.isReversed()))
        this.state.setReversed(false);
      else if (((this.state.getFuel() <= 0) && (!this.state.isReversed())) || (900 - this.state.getTotalSeconds() < 0)) {
        this.pauseTime = 0;
        this.phase = 3;
      } else {
        // Crowd balance from speed: the target is 1 to 3 below 15, rises from 3 to 9 between 15
        // and 90, and is 9 above 90. One object at most is added or removed per tick, so the crowd
        // changes gradually. Example: speed 52 gives 3 + 6 * 37 / 75 = 5.
        wind = this.state.getSpeed();
        // Speed 0 shrinks the crowd down to one within a single tick.
        if ((wind == 0) && (this.spawnCount - this.spawnedTotal > 0)) {
          while ((this.spawnCount - this.spawnedTotal > 1) && (this.spawnCount > 1)) {
            this.spawnCount -= 1;
            freeSlot(this.spawnCount);
          }
        }
        else if (wind < 15) {
          actual = 1 + 3 * (wind - 0) / 15;
          if (this.spawnCount - this.spawnedTotal < actual)
            addSpawn();
          else if ((this.spawnCount - this.spawnedTotal > actual) && 
            (this.spawnCount > 1)) {
            this.spawnCount -= 1;
            freeSlot(this.spawnCount);
          }
          // Keeps at least one record in use in this band.
          if (this.spawnCount == 0)
            this.spawnCount = 1;
        }
        else if (wind > 90) {
          if (this.spawnCount - this.spawnedTotal < 9)
            addSpawn();
          else if (this.spawnCount - this.spawnedTotal > 9) {
            this.spawnCount -= 1;
            freeSlot(this.spawnCount);
          }
        } else {
          min = 3;
          max = 9;
          actual = min + (max - min) * (wind - 15) / (90 - 15);
          if (this.spawnCount - this.spawnedTotal < actual)
            addSpawn();
          else if (this.spawnCount - this.spawnedTotal > actual) {
            this.spawnCount -= 1;
            freeSlot(this.spawnCount);
          }
        }

        animateFrames(step, time);
        advanceParticles(step);
        updateBubbles(step);
        // At most one notice per tick, each pausing play under a notice form (code 15): the
        // reserve running out, then the two level 0 hints, each shown once. Without a notice the
        // idle timer runs toward the next event, or the running event advances.
        if ((fuelBefore > 0) && (this.state.getReserve() == 0)) {
          while (this.form.size() > 0) {
            this.form.delete(0);
          }
          this.form.setTitle(TextResources.get(25));
          this.form.append(TextResources.get(49));
          this.form.removeCommand(this.backCommand);
          this.form.addCommand(this.okCommand2);
          this.dialogShown = true;
          this.display.setCurrent(this.form);
          this.screenStack[(this.stackTop++)] = 15;
          this.phase = 2;
        } else if ((this.level == 0) && (this.state.getTotalSeconds() > 25) && (!this.state.isPowerUpActive()) && (!this.crowdWarned)) {
          this.crowdWarned = true;
          this.idleTicks = 0;
          while (this.form.size() > 0) {
            this.form.delete(0);
          }
          this.form.setTitle(TextResources.get(25));
          this.form.append(TextResources.get(31));
          this.form.removeCommand(this.backCommand);
          this.form.addCommand(this.okCommand2);
          this.dialogShown = true;
          this.display.setCurrent(this.form);
          this.screenStack[(this.stackTop++)] = 15;
          this.phase = 2;
        } else if ((this.level == 0) && (this.state.getFuel() < 400) && (!this.state.isRefueled()) && (!this.lowFundsWarned)) {
          this.lowFundsWarned = true;
          this.idleTicks = 0;
          while (this.form.size() > 0) {
            this.form.delete(0);
          }
          this.form.setTitle(TextResources.get(25));
          this.form.append(TextResources.get(32));
          this.form.removeCommand(this.backCommand);
          this.form.addCommand(this.okCommand2);
          this.dialogShown = true;
          this.display.setCurrent(this.form);
          this.screenStack[(this.stackTop++)] = 15;
          this.phase = 2;
        } else if (this.activeEvent < 0) {
          this.idleTicks += step;

          // After 10 seconds without an event a random eventTable entry is tried; triggerEvent
          // resets the idle timer whether or not it starts.
          if (this.idleTicks >= 10000) {
            wind = randomInRange(0, this.eventTable.length);
            triggerEvent(this.eventTable[wind]);
          }
        } else {
          updateEvent(this.activeEvent, step);
        }
      }
      if (this.phase == 4) break;
      int score;
      // Win checks per level: level 0 needs fuel of 10000, level 1 a target of 150 (100 percent),
      // level 2 a speed of 300. A win turns reverse off, enters phase 4 and records the score
      // through addScore.
      switch (this.level)
      {
      case 0:
        if (this.state.getFuel() >= 10000) {
          this.endDelay = 0;
          this.state.setReversed(false);
          this.phase = 4;
          this.softKeyVisible = false;
          score = this.state.getFuel() + this.state.getAverageSpeed() * 10 + this.state.getAverageEnergy() * 100;

          String message = TextResources.format(41, new String[] { new StringBuffer().append("").append(this.level + 1).toString() });

          addScore(this.level, message, score);
        }
        break;
      case 1:
        // 100 * target / 150 reaches 100 at a target of 150.
        if (100 * this.state.getTarget() / 150 >= 100) {
          this.endDelay = 0;
          this.state.setReversed(false);
          this.phase = 4;
          this.softKeyVisible = false;
          score = this.state.getFuel() + this.state.getAverageSpeed() * 10 + this.state.getAverageEnergy() * 100;

          String message = TextResources.format(41, new String[] { new StringBuffer().append("").append(this.level + 1).toString() });

          addScore(this.level, message, score);
        }

        break;
      case 2:
        if (this.state.getSpeed() >= 300) {
          this.endDelay = 0;
          this.state.setReversed(false);
          this.phase = 4;
          this.softKeyVisible = false;
          score = this.state.getFuel() + this.state.getAverageSpeed() * 10 + this.state.getAverageEnergy() * 100;

          String message = TextResources.format(41, new String[] { new StringBuffer().append("").append(this.level + 1).toString() });

          addScore(this.level, message, score);
        }
      }

      break;
    // Level end: waits 5 seconds while the scene keeps animating, then shows the level-end form
    // (code 16) and halts in phase 2 until OK.
    case 4:
      String message = "";
      int advance = 0;
      this.endDelay += step;
      if (this.endDelay > 5000) {
        switch (this.level)
        {
        case 0:
          message = TextResources.get(43);
          advance = 1;
          break;
        case 1:
          message = TextResources.get(45);
          advance = 1;
          break;
        case 2:
          message = TextResources.get(47);
          advance = 1;
        }

      }

      if (advance != 0) {
        while (this.form.size() > 0) {
          this.form.delete(0);
        }
        this.form.setTitle(TextResources.get(25));
        this.form.append(message);
        this.form.removeCommand(this.backCommand);
        this.form.addCommand(this.okCommand2);
        this.dialogShown = true;
        this.screenStack[(this.stackTop++)] = 16;
        this.phase = 2;
        this.display.setCurrent(this.form);
        return;
      }

      this.frameCounter += 1;
      animateFrames(step, time);
      advanceParticles(step);
      updateBubbles(step);
    }
  }

  /**
   * Chooses which objects an event changes. The count is drawn from min up to but not including
   * the smaller of max and spawnCount, or is min when that range is empty; indices come from 0 to
   * count - 1, are sorted, then adjacent repeats are dropped. Example: count 3 with draws 2, 0, 2
   * becomes 0, 2 and count 2.
   */
  private void pickSpawnSlots(int min, int max)
  {
    this.activeCount = randomInRange(min, min(max, this.spawnCount));
    for (int i = 0; i < this.activeCount; i++) {
      this.activeSlots[i] = randomInRange(0, this.activeCount);
    }
    for (int i = 0; i < this.activeCount; i++) {
      for (int j = 0; j < this.activeCount - 1; j++) {
        if (this.activeSlots[j] >= this.activeSlots[(j + 1)]) {
          int tmp = this.activeSlots[j];
          this.activeSlots[j] = this.activeSlots[(j + 1)];
          this.activeSlots[(j + 1)] = tmp;
        }

      }

    }

    for (int i = 0; i < this.activeCount - 1; i++) {
      if (this.activeSlots[i] != this.activeSlots[(i + 1)])
        continue;
      for (int j = i; j < this.activeCount - 1; j++)
        this.activeSlots[j] = this.activeSlots[(j + 1)];
      this.activeCount -= 1;
    }
  }

  /**
   * Rerolls the event's objects to random ordinary looks and forgets them.
   */
  private void clearSlots()
  {
    for (int i = 0; i < this.activeCount; i++)
      randomizeObject(this.activeSlots[i]);
    this.activeCount = 0;
  }

  /**
   * Tries to start an event. The local wind flag marks a successful start; heat is the target as a
   * percentage of 150 and speed is the model speed. Each case checks its own conditions and may
   * change objects and the model wind.
   */
  private void triggerEvent(int eventIndex) {
    int wind = 0;
    int heat = 100 * this.state.getTarget() / 150;
    int speed = 100 * this.state.getSpeed() / 100;

    // With no starts left the index becomes -1, which matches no case, so nothing starts.
    if (this.cooldowns[eventIndex] == 0) {
      eventIndex = -1;
    }

    switch (eventIndex)
    {
    // Needs heat above 80: two or three existing crowd members get a fixed look and a negative
    // wind is set.
    case 0:
      if (heat > 80) {
        pickSpawnSlots(2, 4);
        for (int i = 0; i < this.activeCount; i++) {
          int base = this.activeSlots[i] * 8;
          this.objectData[base] = 0;
          this.objectData[(base + 1)] = 3;
          this.objectData[(base + 2)] = 2;
        }
        this.state.setWind(-randomInRange(4500, 5500));
        wind = 1;
      }
      break;
    case 8:
      if ((speed > 30) && (this.state.hasBonusValue())) {
        wind = 1;
      }
      break;
    case 9:
      if (this.state.getElapsedSeconds() >= 40) {
        this.state.setWind(-7000);
        wind = 1;
      }
      break;
    case 6:
      if (!this.state.isSpeedSafe()) {
        wind = 1;
      }
      break;
    case 10:
      // Adds one new object in seat 2, stored under that seat's rank, with a fixed look;
      // spawnedTotal grows with it so the crowd balance leaves it alone.
      if ((heat > 40) && (speed < 80)) {
        this.activeCount = 1;
        this.activeSlots[0] = this.spawnCount;
        this.spawnedTotal += 1;
        this.spawnCount += 1;
        int index = this.slotIndex[2];
        this.slotOccupancy[index] = this.activeSlots[0];
        this.activeCount = 1;
        int poolIndex = this.slotOrder[index];

        int base = this.activeSlots[0] * 8;
        this.objectData[base] = 0;
        this.objectData[(base + 1)] = 13;
        this.objectData[(base + 2)] = 3;
        this.objectData[(base + 3)] = this.spriteData[(poolIndex * 2)];
        this.objectData[(base + 4)] = this.spriteData[(poolIndex * 2 + 1)];
        this.state.setWind(3250);
        wind = 1;
      }
      break;
    case 1:
      // randomInRange(2, 3) yields 2, so this adds two new objects, or fewer when that would pass
      // ten records. They count in spawnedTotal so balancing keeps them, and updateEvent subtracts
      // them again at the end.
      if (speed < 50) {
        this.activeCount = randomInRange(2, 3);
        if (this.spawnCount + this.activeCount > 10)
          this.activeCount = (10 - this.spawnCount);
        for (int i = 0; i < this.activeCount; i++) {
          this.activeSlots[i] = this.spawnCount;
          int base = this.spawnCount * 8;
          this.objectData[base] = 1;
          this.objectData[(base + 1)] = 1;
          this.objectData[(base + 2)] = 6;
          this.objectData[(base + 6)] = randomInRange(70, 120);
          this.objectData[(base + 7)] = randomInRange(70, 120);
          placeOnSlot(this.spawnCount);
          this.spawnCount += 1;
        }
        this.spawnedTotal += this.activeCount;
        this.state.setWind(randomInRange(1625, 2275));
        wind = 1;
      }
      break;
    case 2:
      if ((speed > 80) && (this.state.getFuel() > 1500)) {
        pickSpawnSlots(3, 4);
        for (int i = 0; i < this.activeCount; i++) {
          int base = this.activeSlots[i] * 8;
          this.objectData[base] = 0;
          this.objectData[(base + 1)] = 2;
          this.objectData[(base + 2)] = 7;
        }
        this.state.setWind(-randomInRange(4500, 5500));
        wind = 1;
      }
      break;
    case 3:
      if (!this.state.hasBonusValue()) {
        wind = 1;
      }
      break;
    case 5:
      // Locks the current slot 31 value; updateEvent ends the event once it grows.
      int target = this.state.getSlotValue(31);
      if ((speed > 50) && (target < 5)) {
        this.lockedTarget = target;
        wind = 1;
      }
      break;
    // Skipped only when speed is at most 80 and the bonus type is outside 51 to 53.
    case 7:
      if ((speed <= 80) && ((this.state.getBonusType() < 51) || (this.state.getBonusType() >= 54)))
      {
        break;
      }
      wind = 1;

      break;
    case 11:
      if (this.state.getDistance() >= 20) {
        this.state.setWind(-14000);
        wind = 1;
      }
      break;
    }

    // A start uses one of the event's remaining starts, then the timer restarts.
    if ((wind != 0) && (this.cooldowns[eventIndex] != 0)) {
      this.cooldowns[eventIndex] = (byte)(this.cooldowns[eventIndex] - 1);
    }
    if (wind != 0) {
      this.activeEvent = eventIndex;
      this.eventTimer = 0;
    }
    this.idleTicks = 0;
  }

  /**
   * Advances the running event and may end it or show its message. Messages fire once, on the tick
   * where eventTimer crosses the threshold: with 3000, a step from 2900 to 3100 fires and the next
   * step to 3300 does not.
   */
  private void updateEvent(int eventIndex, int ticks) {
    boolean done = false;
    boolean showMessage = false;
    String message = "";
    this.eventTimer += ticks;
    int heat = 100 * this.state.getTarget() / 150;
    int speed = 100 * this.state.getSpeed() / 100;

    switch (eventIndex)
    {
    case 0:
      if ((this.eventTimer - ticks <= 3000) && (this.eventTimer > 3000)) {
        showMessage = true;
        message = TextResources.get(102);
      }
      // Ends when heat drops below 60 or after 30 seconds, restoring the changed objects and
      // clearing the wind.
      if ((heat < 60) || (this.eventTimer >= 30000)) {
        clearSlots();
        this.state.setWind(0);
        done = true;
      }

      break;
    case 1:
      if ((this.eventTimer - ticks <= 3000) && (this.eventTimer > 3000)) {
        showMessage = true;
        message = TextResources.get(104);
      }
      // Ends after 60 seconds; spawnedTotal is reduced first so the crowd balance may remove the
      // added objects again.
      if (this.eventTimer >= 60000) {
        this.spawnedTotal -= this.activeCount;
        clearSlots();
        this.state.setWind(0);
        done = true;
      }

      break;
    case 10:
      if ((this.eventTimer - ticks <= 3000) && (this.eventTimer > 3000)) {
        showMessage = true;
        message = TextResources.get(103);
      }
      if ((speed > 100) || (this.eventTimer >= 60000)) {
        this.spawnedTotal -= this.activeCount;
        clearSlots();
        this.state.setWind(0);
        done = true;
      }

      break;
    case 2:
      if ((this.eventTimer - ticks <= 3000) && (this.eventTimer > 3000)) {
        showMessage = true;
        message = TextResources.get(105);
      }
      if (this.eventTimer >= 30000) {
        clearSlots();
        this.state.setWind(0);
        done = true;
      }

      break;
    case 3:
      // The bonus starts one second in; the event itself lasts 60 seconds.
      if ((this.eventTimer - ticks <= 1000) && (this.eventTimer > 1000)) {
        this.state.activateBonus(58, randomInRange(2625, 3275));
        showMessage = true;
        message = TextResources.get(106);
      }
      if (this.eventTimer >= 60000) {
        this.state.setWind(0);
        done = true;
      }

      break;
    case 5:
      if ((this.eventTimer - ticks <= 1000) && (this.eventTimer > 1000)) {
        this.state.setWind(-randomInRange(2625, 3275));
        showMessage = true;
        message = TextResources.get(107);
      }
      int target = this.state.getSlotValue(31);
      // Ends when slot 31 has risen past the locked value or after 60 seconds.
      if ((this.lockedTarget < target) || (this.eventTimer > 60000)) {
        this.state.setWind(0);
        done = true;
      }

      break;
    case 7:
    case 8:
      // Events 7 and 8 resolve once after a second and end in the same tick.
      if (this.eventTimer >= 1000) {
        if ((eventIndex == 8) && (this.state.hasBonusValue())) {
          // Event 8: an offset of 0 to 3 picks the message; a non-zero offset stands only when the
          // bonus type is 51 or 52, which also clears the bonuses.
          int offset = randomInRange(0, 4);
          if (offset > 0) {
            if ((this.state.getBonusType() >= 51) && (this.state.getBonusType() < 53))
              this.state.clearBonuses();
            else
              offset = 0;
          }
          message = TextResources.get(this.bonusIds[offset]);
          showMessage = true;
        } else if ((eventIndex == 7) && (this.state.getSlotCount() > 0)) {
          int index = randomInRange(0, this.state.getSlotCount());
          int value = this.state.consumeSlot(index);
          if ((value >= 1) && (value <= 29)) {
            if (value == 2) {
              int effect = this.state.getSlotValue(value);
              if (effect == -1)
                effect = 0;
              this.state.setDifficulty(effect);
            }
            message = TextResources.get(this.eventIds[(value - 1)]);
            showMessage = true;
          } else if ((value >= 31) && (value <= 49)) {
            message = TextResources.get(this.rareEventIds[(value - 31)]);
            showMessage = true;
          }
        }
        done = true;
      }

      break;
    case 6:
      if ((this.eventTimer - ticks <= 1000) && (this.eventTimer > 1000)) {
        this.state.setWind(-randomInRange(1000, 2000));
        showMessage = true;
        message = TextResources.get(108);
      }
      if (this.eventTimer > 5000) {
        this.state.setWind(0);
        done = true;
      }

      break;
    case 11:
      if ((this.eventTimer - ticks <= 1000) && (this.eventTimer > 1000)) {
        showMessage = true;
        message = TextResources.get(109);
      }
      // Ends once distance is back at 0.
      if (this.state.getDistance() == 0) {
        this.state.setWind(0);
        done = true;
      }

      break;
    case 9:
      if ((this.eventTimer - ticks <= 3000) && 
        (this.eventTimer > 3000)) {
        showMessage = true;
        message = TextResources.get(110);
      }
      if ((this.state.getElapsedSeconds() < 10) || (this.eventTimer > 60000)) {
        this.state.setWind(0);
        done = true;
      }
      break;
    }
    if (done) {
      this.activeEvent = -1;
      this.eventTimer = 0;
    }
    // A running event keeps the idle timer at zero.
    this.idleTicks = 0;

    // A message halts play under a notice form (code 15) until OK.
    if (showMessage) {
      while (this.form.size() > 0) {
        this.form.delete(0);
      }
      this.form.setTitle(TextResources.get(25));
      this.form.append(message);
      this.form.removeCommand(this.backCommand);
      this.form.addCommand(this.okCommand2);
      this.dialogShown = true;
      this.display.setCurrent(this.form);
      this.screenStack[(this.stackTop++)] = 15;
      this.phase = 2;
    }
  }

  /**
   * Rebuilds cellMap from the current page. Every 15 seconds the page advances within pageBase to
   * pageBase + count - 1, count at most 4: with pageBase 0 and six pages it cycles 0, 1, 2, 3;
   * with pageBase 4 it alternates 4 and 5.
   */
  private void animateFrames(int delta, int time) {
    this.pageTimer += delta;
    if (this.pageTimer > 15000) {
      this.pageTimer = 0;
      int count = this.animFrames.length / 2 - this.pageBase;
      if (count > 4)
        count = 4;
      this.pageIndex = ((++this.pageIndex % count));
      this.pageIndex += this.pageBase;
    }
    // cellMap has 36 cells, enough up to a size of 6.
    int size = 3 + this.state.getDifficulty();

    switch (this.animFrames[(this.pageIndex * 2)][0]) {
    case 0:
    {
      int stride = this.animFrames[(this.pageIndex * 2)][1];
      byte[] data = this.animFrames[(this.pageIndex * 2 + 1)];
      // Mode 0 scrolls: row y reads its stride-wide source row starting shift cells in, wrapping
      // around, and shift moves on every 400 ms.
      int shift = time / 400 % stride;
      int dst = 0;
      int src = 0;
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          this.cellMap[(dst + x)] = data[(src + (x + shift) % stride)];
        }

        dst += size;
        src += stride;
      }

      break;
    }
    case 1:
    {
      int frames = this.animFrames[(this.pageIndex * 2)][1];
      int rate = this.animFrames[(this.pageIndex * 2)][2];
      byte[] data = this.animFrames[(this.pageIndex * 2 + 1)];
      // Mode 1 flips frames of 36 bytes laid out 6 by 6 and copies their top-left size by size
      // corner; a rate of 25 changes frame every 250 ms.
      int frame = time / (rate * 10) % frames;
      int dst = 0;
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          this.cellMap[(dst + x)] = data[(frame * 36 + y * 6 + x)];
        }

        dst += size;
      }
      break;
    }
    }
  }

  /**
   * The play area is centred on the screen. Nothing is drawn during the intro, and outside game
   * over only the canvas screen (stack top 0) is painted.
   */
  public void drawGame(Graphics graphics) {
    if (!this.needsRepaint) {
      return;
    }
    this.needsRepaint = false;

    int x = (getWidth() - 128) / 2;
    int y = (getHeight() - 128) / 2;

    if (this.phase == 0) {
      return;
    }

    // Game over: the scene plus a label drawn twice, one pixel apart, for a shadow.
    if (this.phase == 3) {
      drawScene(graphics, x, y);
      graphics.setFont(this.bigFont);
      graphics.setColor(0, 0, 0);
      graphics.drawString(TextResources.get(27), 64 - 1, 65, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.setColor(255, 255, 255);
      graphics.drawString(TextResources.get(27), 64, 65 - 1, Graphics.BOTTOM | Graphics.HCENTER);
    } else if (this.screenStack[(this.stackTop - 1)] == 0)
    {
      drawScene(graphics, x, y);

      // Level-end overlay: 1 to 5 icons from 5 * score / 24000 for every level, then the score
      // with a shadow; a score of 9800 gives 2 icons.
      if (this.phase == 4) {
        int level = 0;
        int score = this.state.getFuel() + this.state.getAverageSpeed() * 10 + this.state.getAverageEnergy() * 100;

        switch (this.level)
        {
        case 0:
          level = 5 * score / 24000;
          break;
        case 1:
          level = 5 * score / 24000;
          break;
        case 2:
          level = 5 * score / 24000;
        }

        if (level < 1)
          level = 1;
        else if (level > 5) {
          level = 5;
        }
        int iconWidth = 13;
        int spacing = 6;
        // Centres the row of 13-pixel icons with 6-pixel gaps; kind 6 is drawn centred on its
        // point, hence the added 6.
        int startX = (getWidth() - (level * iconWidth + (level - 1) * spacing)) / 2;
        startX += 6;

        int startY = getHeight() / 2 - 3 - 7;

        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.setARGBColor(0xBC606060);

        graphics.setClip(0, 0, getWidth(), getHeight());

        int boxHeight = 15 + this.bigFont.getHeight() + 6 + 4;
        graphics.fillRect(0, getHeight() / 2 - 15 - 3 - 2, getWidth(), boxHeight);
        for (int i = 0; i < level; i++) {
          drawIcon(graphics, startX, startY, 6);
          startX += 19;
        }
        int textY = getHeight() / 2 + 3;
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setFont(this.bigFont);
        graphics.setColor(0, 0, 0);
        graphics.drawString(new StringBuffer().append("").append(score).toString(), getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(255, 255, 255);
        graphics.drawString(new StringBuffer().append("").append(score).toString(), getWidth() / 2 - 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Paints through a translated Graphics and undoes the translation at the end. Later steps cover
   * earlier ones, so the order of calls sets the layering.
   */
  private void drawScene(Graphics graphics, int x, int y) {
    graphics.translate(x, y);
    graphics.setClip(0, 0, 128, 128);
    drawSky(graphics);

    int stepX = 15;
    int stepY = 15;
    int startX = 51;
    int startY = 63;
    int spanY = stepY / 2;

    for (int i = 0; i < 2; i++) {
      graphics.setClip(startX, startY, stepX, stepY);
      graphics.drawImage(this.stageImage, startX - stepX, startY, Graphics.TOP | Graphics.LEFT);

      startX += stepX - 1;
      startY -= spanY;
    }

    startX = 51 - stepX;
    startY = 63;
    for (int i = 0; i < 2; i++) {
      graphics.setClip(startX, startY, stepX, stepY);
      graphics.drawImage(this.stageImage, startX, startY, Graphics.TOP | Graphics.LEFT);

      startX -= stepX - 1;
      startY -= spanY;
    }

    // During a bonus this also rewrites animation settings used by onFrame (page set, marker
    // count, periods, bubble speed) and draws the performer; without one the defaults are restored
    // each frame.
    if (this.state.hasBonusValue()) {
      int code = this.state.getBonusType() - 50 - 1;
      this.stageActive = true;
      this.animSpeed = 2;
      this.dotCount = 3;
      this.animPeriod = 0;
      // Bonus type 51 gives code 0 and scale 320; type 52 gives 384.
      this.animScale = (256 + (code + 1) * 64);
      this.pageBase = 4;
      if (this.state.hasMagnet())
      {
        switch (this.state.getShieldTime())
        {
        case 0:
          this.bonusActive = true;
        }

      }

      // stageData holds two bytes per bonus code; the second picks the performer's clothes, and
      // clothes 3 and 2 use legs 2 and 7.
      int row = this.stageData[(code * 2 + 1)];
      int mode = 0;
      if (row == 3) mode = 2;
      else if (row == 2) mode = 7;
      drawPerson(graphics, 34, 61, row, animTime / (this.animPeriod + 200) % 2, mode, animTime / (this.animPeriod + 200) % 2);
    }
    else
    {
      this.stageActive = false;
      this.bonusActive = false;
      this.animSpeed = 4;
      this.dotCount = 1;
      this.animPeriod = 200;
      this.animScale = 256;
      this.pageBase = 0;
    }

    startX = 51;
    startY = 53;
    stepX = 13;
    stepY = 18;
    int offsetX = (this.tableLevel - 1) / 2 * 60;
    for (int i = 0; i < 3; i++) {
      graphics.setClip(startX, startY, stepX, stepY);
      graphics.drawImage(this.tableImage, startX - stepX - offsetX, startY, Graphics.TOP | Graphics.LEFT);

      startX += stepX - 4;
      startY -= 5;
    }
    startX = 51 - stepX;
    startY = 53;
    for (int i = 0; i < 3; i++) {
      graphics.setClip(startX, startY, stepX, stepY);
      graphics.drawImage(this.tableImage, startX - offsetX, startY, Graphics.TOP | Graphics.LEFT);

      startX -= stepX - 4;
      startY -= 5;
    }

    drawPlayers(graphics);
    drawRows(graphics, this.cellMap);
    drawIcons(graphics);
    drawSlotMarkers(graphics);
    drawBubbles(graphics);
    // Slot 4 at 1 shows the badge; its wider piece blinks on every third animSpeed step.
    if (this.state.getSlotValue(4) == 1) {
      drawBadgeFrame(graphics, 100, 11, this.frameCounter / this.animSpeed % 3 == 0);
    }

    // Crowd drawn by seat rank; each object's own periods plus animPeriod decide how fast body and
    // legs switch cells.
    for (int i = 0; i < this.slotOrder.length; i++) {
      if (this.slotOccupancy[i] == -1) continue;
      int baseIndex = this.slotOccupancy[i] * 8;
      int bodySeed = this.animTime / (this.objectData[(baseIndex + 6)] + this.animPeriod) % 2;
      int legsSeed = this.animTime / (this.objectData[(baseIndex + 7)] + this.animPeriod) % 2;

      drawPerson(graphics, this.objectData[(baseIndex + 3)], this.objectData[(baseIndex + 4)], this.objectData[(baseIndex + 1)], bodySeed, this.objectData[(baseIndex + 2)], legsSeed);
    }

    // Slot 3 at 1 draws one side figure, at 2 both.
    int slotIndex = this.state.getSlotValue(3);

    if ((slotIndex == 1) || (slotIndex == 2)) {
      drawScatter(graphics, -2, 125, this.animTime / (this.animPeriod + 150) % 3, this.animTime / (this.animPeriod + 200) % 2);
    }

    if (slotIndex == 2) {
      drawScatter(graphics, 102, 125, this.animTime / (this.animPeriod + 190) % 3, this.animTime / (this.animPeriod + 250) % 2);
    }

    int remaining;
    int base;
    int layers;
    // Event overlays: countdown icons over the changed objects and a stack of icons above the
    // front seats, shown on two of every three frames. The stack grows with spawnCount and time:
    // spawnCount 5 after 6000 ms gives 1 + 30 / 10 = 4 layers.
    switch (this.activeEvent)
    {
    case 0:
      if (this.eventTimer < 10000) {
        remaining = 1 + (10000 - this.eventTimer) / 1000;
        for (int i = 0; (i < this.activeCount) && (remaining > 0); i++) {
          base = this.activeSlots[i] * 8;
          drawCounter(graphics, this.objectData[(base + 3)], 11, 25, this.objectData[(base + 4)] - 11, remaining);
        }
      }

      if (this.frameCounter / 1 % 3 > 0) {
        layers = 1 + this.spawnCount * this.eventTimer / 1000 / 10;
        if (layers > 10)
          layers = 10;
        drawStack(graphics, layers, 0);
      }
      break;
    case 1:
      if (this.frameCounter / 1 % 3 > 0) {
        layers = 1 + this.spawnCount * this.eventTimer / 1000 / 10;
        if (layers > 4)
          layers = 4;
        drawStack(graphics, layers, 7);
      }
      break;
    case 3:
      drawCounter(graphics, 0, 11, 128, 117, 10);

      if (this.frameCounter / 1 % 3 > 0) {
        layers = 1 + this.spawnCount * this.eventTimer / 1000 / 10;
        if (layers > 4)
          layers = 4;
        drawStack(graphics, layers, 7);
      }
      break;
    case 6:
    case 9:
      if (this.frameCounter / 1 % 3 > 0) {
        layers = 1 + this.spawnCount * this.eventTimer / 1000 / 10;
        if (layers > 10)
          layers = 10;
        drawStack(graphics, layers, 0);
      }
      break;
    case 10:
      if (this.eventTimer < 40000) {
        remaining = 1 + (40000 - this.eventTimer) / 1000;
        if (remaining > 3)
          remaining = 3;
        for (int i = 0; (i < this.activeCount) && (remaining > 0); i++) {
          base = this.activeSlots[i] * 8;
          drawCounter(graphics, this.objectData[(base + 3)], this.objectData[(base + 4)] - 19 - 26, 25, 45, remaining);
        }
      }

      if (this.frameCounter / 1 % 3 > 0) {
        layers = 1 + this.spawnCount * this.eventTimer / 1000 / 10;
        if (layers > 4)
          layers = 4;
        drawStack(graphics, layers, 7);
      }
      break;
    case 11:
      if (this.frameCounter / 1 % 3 > 0) {
        layers = 1 + this.spawnCount * this.eventTimer / 1000 / 10;
        if (layers > 10)
          layers = 10;
        drawStack(graphics, layers, 0);
      }
      break;
    }
    drawParticles(graphics);

    // With a magnet and shield time 1 or 2, scattered icons cover the whole area.
    if (this.state.hasMagnet()) {
      switch (this.state.getShieldTime())
      {
      case 1:
      case 2:
        drawCounter(graphics, 0, 11, 128, 117, 15);
      }
    }
    // The width of the number images sets the HUD layout.
    int digitWidth = this.numberImages[0].getWidth();
    this.numberImages[0].getHeight();

    graphics.setClip(0, 0, 128, 128);

    int barHeight = 11;
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 128, barHeight);
    graphics.setColor(142, 142, 142);
    graphics.fillRect(0, barHeight, 128, 1);
    graphics.setColor(142, 142, 142);
    graphics.fillRect(4, 0, 124, 1);
    graphics.setColor(218, 218, 218);
    graphics.fillRect(4, 1, 124, 1);
    graphics.setColor(218, 218, 218);
    graphics.fillRect(4, barHeight - 1, 124, 2);
    graphics.setClip(0, 0, 4, 14);
    graphics.drawImage(this.symbolsImage, 4 - this.symbolsImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
    int xx = 1;
    int yy = 1;
    // The accelerating and overloaded flags make their HUD icons blink on odd frames.
    if ((!this.state.isAccelerating()) || (this.frameCounter % 2 == 0)) {
      graphics.setClip(xx, yy, 11, 14);
      graphics.drawImage(this.symbolsImage, xx - 13, yy, Graphics.TOP | Graphics.LEFT);
    }
    yy = 1;
    if ((!this.state.isOverloaded()) || (this.frameCounter % 2 == 0)) {
      graphics.setClip(117 - digitWidth * 3, yy, 10, 10);
      graphics.drawImage(this.symbolsImage, 117 - digitWidth * 3 - 24, yy, Graphics.TOP | Graphics.LEFT);
    }
    yy = 1;
    graphics.setClip((121 - digitWidth * 5 - 2) / 2 - 1, yy, 7, 12);
    graphics.drawImage(this.symbolsImage, (121 - digitWidth * 5 - 2) / 2 - 1 - 34, yy, Graphics.TOP | Graphics.LEFT);

    graphics.setClip(0, 0, 128, 128);
    int v;
    // Each HUD number shows during play; at level end the number tied to the level's goal blinks
    // while the other two stay.
    if ((this.phase == 1) || ((this.level != 2) && (this.phase == 4)) || ((this.level == 2) && (this.phase == 4) && (this.frameCounter % 2 == 0)))
    {
      xx = 13;
      yy = 2;
      v = this.state.getSpeed();

      if (v < 0) v = 0;
      drawNumber(graphics, xx, yy, this.numberImages, digitWidth, 3, v);
    }

    if ((this.phase == 1) || ((this.level != 1) && (this.phase == 4)) || ((this.level == 1) && (this.phase == 4) && (this.frameCounter % 2 == 0)))
    {
      xx = 128 - 1 - digitWidth * 3;
      yy = 2;
      v = 100 * this.state.getTarget() / 150;

      if (v < 0) v = 0; else if (v > 100) v = 100;
      drawNumber(graphics, xx, yy, this.numberImages, digitWidth, 3, v);
    }

    if ((this.phase == 1) || ((this.level != 0) && (this.phase == 4)) || ((this.level == 0) && (this.phase == 4) && (this.frameCounter % 2 == 0)))
    {
      xx = (121 - digitWidth * 6 - 2) / 2 + 7 + 1;
      yy = 2;
      v = this.state.getFuel();

      if (v < 0) v = 0;
      drawNumber(graphics, xx, yy, this.numberImages, digitWidth, 6, v);
    }

    graphics.setClip(0, 0, 128, 128);
    // Day number, the 30-second count plus one. It is rendered into timerImage only when it
    // changes, and the image is sized once for a two-digit label.
    v = this.state.getTotalSeconds() / 30 + 1;

    if (v != this.cachedSeconds) {
      if (this.timerImage == null) {
        String dummy = TextResources.format(24, new String[] { "00" });
        this.timerImage = Image.createImage(this.smallFont.stringWidth(dummy) + 2, this.smallFont.getHeight() + 2);
      }

      String str = TextResources.format(24, new String[] { new StringBuffer().append("").append(v).toString() });

      this.cachedSeconds = v;
      Graphics img = this.timerImage.getGraphics();
      img.setFont(this.smallFont);
      img.setColor(128, 128, 128);
      img.fillRect(0, 0, this.timerImage.getWidth(), this.timerImage.getHeight());
      img.setColor(255, 255, 255);
      img.fillRect(1, 1, this.timerImage.getWidth() - 1, this.timerImage.getHeight() - 1);
      img.setColor(0, 0, 0);
      img.drawString(str, 2, 2, Graphics.TOP | Graphics.LEFT);
      this.timerWidth = (this.smallFont.stringWidth(str) + 2);
    }
    graphics.drawImage(this.timerImage, getWidth() - this.timerWidth, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);

    // Reverse mode shows a translucent band across the middle with blinking text.
    if (this.state.isReversed()) {
      graphics.setClip(0, 0, 128, 128);
      int msgWidth = this.smallFont.stringWidth(this.hudText);
      DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
      dg.setARGBColor(0xBC606060);
      graphics.fillRect(0, 64 - this.smallFont.getHeight() - 2, 128, this.smallFont.getHeight() + 2 + 2);
      if (this.frameCounter / 1 % 3 >  0) {
        graphics.setColor(255, 255, 255);
        graphics.setFont(this.smallFont);
        graphics.drawString(this.hudText, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }

    graphics.translate(-x, -y);
  }

  /**
   * Draws count icons over occupied seats from the highest rank back to the lowest; type 0 icons
   * are 9 by 11, others 10 by 10, centred over the 22-pixel figure.
   */
  private void drawStack(Graphics graphics, int count, int type) {
    for (int i = this.slotOccupancy.length - 1; (i >= 0) && (count > 0); i--) {
      if (this.slotOccupancy[i] == -1)
        continue;
      int baseIndex = this.slotOccupancy[i] * 8;

      int w = 9;
      int h = 11;

      if (type != 0) {
        w = 10;
        h = 10;
      }

      drawIcon(graphics, this.objectData[(baseIndex + 3)] + (22 - w) / 2, this.objectData[(baseIndex + 4)] - 19 - 26 - h / 2, type);

      count--;
    }
  }

  /**
   * Draws a lamp from the table sheet with its base 17 above y; count picks the top: 0 a short
   * cap, 1 one full piece, 2 a cut piece plus a full one.
   */
  private void drawLightBulb(Graphics graphics, int x, int y, int count) {
    int stepX = 17;
    int stepY = 17;
    int offsetX = (this.tableLevel - 1) / 2 * 60;
    y -= 17;
    graphics.setClip(x, y, stepX, stepY);
    graphics.drawImage(this.tableImage, x - 26 - offsetX, y, Graphics.TOP | Graphics.LEFT);
    switch (count)
    {
    case 1:
      y -= 17;
      graphics.setClip(x, y, stepX, stepY);
      graphics.drawImage(this.tableImage, x - 26 - 17 - offsetX, y, Graphics.TOP | Graphics.LEFT);
      break;
    case 2:
      y -= 12;
      graphics.setClip(x, y, stepX, stepY - 5);
      graphics.drawImage(this.tableImage, x - 26 - 17 - offsetX, y - 5, Graphics.TOP | Graphics.LEFT);

      y -= 17;
      graphics.setClip(x, y, stepX, stepY);
      graphics.drawImage(this.tableImage, x - 26 - 17 - offsetX, y, Graphics.TOP | Graphics.LEFT);
      break;
    case 0:
      y -= 5;
      graphics.setClip(x, y, stepX, stepY - 12);
      graphics.drawImage(this.tableImage, x - 26 - 17 - offsetX, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Slot 31 at 1 to 5 sets lamp styles at the four iconPositions points; any other value draws
   * only the lamps at points 0 and 3 in style 0. A style of -1 means no lamp.
   */
  private void drawIcons(Graphics graphics)
  {
    int slotTypeLeft1 = -1;
    int slotTypeLeft2 = -1;
    int slotTypeRight1 = -1;
    int slotTypeRight2 = -1;

    switch (this.state.getSlotValue(31))
    {
    case 1:
      slotTypeLeft1 = 1;
      slotTypeLeft2 = 1;
      break;
    case 2:
      slotTypeLeft1 = 1;
      slotTypeRight1 = 0;
      slotTypeRight2 = 0;
      slotTypeLeft2 = 1;
      break;
    case 3:
      slotTypeLeft1 = 1;
      slotTypeRight1 = 1;
      slotTypeRight2 = 1;
      slotTypeLeft2 = 1;
      break;
    case 4:
      slotTypeLeft1 = 2;
      slotTypeRight1 = 1;
      slotTypeRight2 = 1;
      slotTypeLeft2 = 2;
      break;
    case 5:
      slotTypeLeft1 = 2;
      slotTypeRight1 = 2;
      slotTypeRight2 = 2;
      slotTypeLeft2 = 2;
      break;
    default:
      slotTypeLeft1 = 0;
      slotTypeLeft2 = 0;
    }

    if (slotTypeLeft1 >= 0) {
      drawLightBulb(graphics, this.iconPositions[0], this.iconPositions[1], slotTypeLeft1);
    }
    if (slotTypeLeft2 >= 0) {
      drawLightBulb(graphics, this.iconPositions[6], this.iconPositions[7], slotTypeLeft2);
    }
    if (slotTypeRight1 >= 0) {
      drawLightBulb(graphics, this.iconPositions[2], this.iconPositions[3], slotTypeRight1);
    }
    if (slotTypeRight2 >= 0)
      drawLightBulb(graphics, this.iconPositions[4], this.iconPositions[5], slotTypeRight2);
  }

  /**
   * Cuts one sprite from the symbols sheet by kind; kinds 4 to 7 shift the point so the sprite is
   * centred on it. An unknown kind clips to an empty area and draws nothing.
   */
  private void drawIcon(Graphics graphics, int x, int y, int kind) {
    int sx = 0;
    int sy = 0;
    int width = 0;
    int height = 0;

    switch (kind)
    {
    case 0:
      sx = 41;
      width = 9;
      height = 11;
      break;
    case 1:
      sx = 50;
      width = 8;
      height = 7;
      break;
    case 2:
      sx = 58;
      width = 4;
      height = 7;
      break;
    case 3:
      sx = 62;
      width = 7;
      height = 7;
      break;
    case 4:
      sx = 69;
      sy = 3;
      width = 5;
      height = 5;
      x -= 2;
      y -= 2;
      break;
    case 5:
      sx = 74;
      sy = 0;
      width = 9;
      height = 11;
      x -= 4;
      y -= 5;
      break;
    case 6:
      sx = 0;
      sy = 0;
      width = 13;
      height = 15;
      x -= 6;
      y -= 7;
      break;
    case 7:
      sx = 24;
      sy = 0;
      width = 10;
      height = 10;
      x -= 5;
      y -= 5;
    }

    graphics.setClip(x, y, width, height);
    graphics.drawImage(this.symbolsImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the badge's main piece and, when wide, a piece 4 pixels wider below it.
   */
  private void drawBadgeFrame(Graphics graphics, int x, int y, boolean wide)
  {
    int stepX = 23;
    int stepY = 28;
    graphics.setClip(x, y, stepX, stepY);
    graphics.drawImage(this.lightImage, x, y, Graphics.TOP | Graphics.LEFT);
    if (wide)
    {
      int w = stepX + 4;
      int h = 14;
      graphics.setClip(x - 4, y + 24, w, h);
      graphics.drawImage(this.lightImage, x - 4 - 23, y + 24, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * A side figure: a base, a dancer in clothes 10, and two stacked pieces from the stage sheet.
   */
  private void drawScatter(Graphics graphics, int x, int y, int variant, int frame)
  {
    graphics.setClip(x, y - 19, 28, 19);
    graphics.drawImage(this.stageImage, x - 28 - 2, y - 19, Graphics.TOP | Graphics.LEFT);

    drawPerson(graphics, x + 4, y - 12, 10, variant, 4, frame);

    graphics.setClip(x + 2, y - 28 - 19, 24, 28);
    graphics.drawImage(this.stageImage, x + 2 - 24 - 61, y - 28 - 19, Graphics.TOP | Graphics.LEFT);

    graphics.setClip(x + 2, y - 56 - 19, 24, 28);
    graphics.drawImage(this.stageImage, x + 2 - 24 - 34, y - 56 - 19, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The first loop draws up to two pieces for slot 32; the second draws count figures diagonally
   * from back to front. A negative count skips the first loop and becomes 1 for the second.
   */
  private void drawPlayers(Graphics graphics)
  {
    int offsetY = 45;
    int offsetX = 31;
    int count = this.state.getSlotValue(32);

    for (int i = 0; (i < count) && (i < 2); i++) {
      graphics.setClip(offsetX, offsetY, 16, 8);
      graphics.drawImage(this.playerImage, offsetX - 16 - 3, offsetY, Graphics.TOP | Graphics.LEFT);

      offsetX -= 10;
      offsetY -= 4;
    }

    if (count < 0)
      count = 1;
    offsetX = 41;
    offsetY = 46;

    offsetX += 10 * (count - 1);
    offsetY -= 5 * (count - 1);
    for (int i = 0; i < count; i++) {
      graphics.setClip(offsetX, offsetY, 18, 12);
      graphics.drawImage(this.playerImage, offsetX - 0, offsetY, Graphics.TOP | Graphics.LEFT);

      offsetX -= 10;
      offsetY += 5;
    }
  }

  /**
   * Draws two markers per step of slot 1, then on even frames highlights dotCount markers picked
   * through shuffleOrder, skipping picks beyond the markers drawn.
   */
  private void drawSlotMarkers(Graphics graphics)
  {
    int markerCount = this.state.getSlotValue(1);

    for (int i = 0; i < markerCount * 2; i++) {
      int x = this.slotPositions[(i * 2)];
      int y = this.slotPositions[(i * 2 + 1)];
      graphics.setClip(x, y, 16 + 4, 12);
      graphics.drawImage(this.lightImage, x - 16 - 4 - 30, y, Graphics.TOP | Graphics.LEFT);
    }

    int tick = this.frameCounter;
    if (tick % 2 == 0) {
      tick /= 2;
      int index = tick * this.dotCount;
      for (int i = 0; i < this.dotCount; i++) {
        int slot = this.shuffleOrder[((index + i) % this.shuffleOrder.length)];
        if (slot + 1 <= markerCount * 2) {
          int x = this.slotPositions[(slot * 2)];
          int y = this.slotPositions[(slot * 2 + 1)];
          x++;
          y -= 8;
          graphics.setClip(x, y, 17, 19);
          graphics.drawImage(this.lightImage, x - 17 - 53, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Draws count digits right to left starting at x + width * (count - 1). Leading zeros use image
   * 10, the units place always shows a digit, and digits beyond count are dropped: 7 in three
   * places shows image 10, image 10, 7, and 1234 shows 234.
   */
  private void drawNumber(Graphics graphics, int x, int y, Image[] digits, int width, int count, int value) {
    x = x + width * (count - 1);
    for (int i = 0; i < count; i++) {
      int digit = value % 10;
      value /= 10;
      if ((digit == 0) && (i != 0) && (value == 0)) {
        digit = 10;
      }
      graphics.drawImage(digits[digit], x, y, Graphics.TOP | Graphics.LEFT);
      x -= width;
    }
  }

  /**
   * Legs and body come from horizontal sheets with two cells per type, 22 pixels wide for legs and
   * 25 for body. legsSeed and bodySeed choose the cell; for example legs 2 with legsSeed 1 gives
   * offset 110.
   * Clothes above 10 skip one extra body cell. (x, y) is the feet position. Right of x = 64 the
   * sheet is drawn flipped, and the offset is measured from its right edge so the same cell
   * appears. Clothes 2 and 3 raise the legs by 7.
   */
  private void drawPerson(Graphics graphics, int x, int y, int clothes, int bodySeed, int legs, int legsSeed)
  {
    y -= 19;
    int legsOffset = legs * 2 * 22 + legsSeed * 22;
    int bodyOffset = clothes * 2 * 25 + bodySeed * 25;

    if (clothes > 10)
      bodyOffset += 25;
    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
    boolean mirror = false;
    if (x > 64) {
      mirror = true;
      legsOffset = this.legsImage.getWidth() - legsOffset - 22;
      bodyOffset = this.bodyImage.getWidth() - bodyOffset - 25;
    }

    graphics.setClip(x, y, 22, 19);
    if (clothes == 3) {
      if (mirror)
        dg.drawImage(this.legsImage, x - legsOffset, y - 7, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      else
        graphics.drawImage(this.legsImage, x - legsOffset, y - 7, Graphics.TOP | Graphics.LEFT);
    }
    else if (clothes == 2) {
      if (mirror)
        dg.drawImage(this.legsImage, x - legsOffset, y - 7, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      else
        graphics.drawImage(this.legsImage, x - legsOffset, y - 7, Graphics.TOP | Graphics.LEFT);
    }
    else if (mirror)
      dg.drawImage(this.legsImage, x - legsOffset, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    else {
      graphics.drawImage(this.legsImage, x - legsOffset, y, Graphics.TOP | Graphics.LEFT);
    }
    // The body sits 26 above the legs, and each clothes type gets its own nudge, different when
    // mirrored, so the body lines up with the legs.
    x -= 3;
    y -= 26;

    switch (clothes)
    {
    case 6:
    case 0:
    case 4:
      if (mirror)
        x += 3;
      else
        x += 0;
      y += 2;
      break;
    case 1:
      if (mirror)
        x++;
      else
        x += 2;
      y += 5;
      break;
    case 13:
    case 12:
      if (mirror)
        x += 0;
      else
        x += 2;
      y += 4;
      break;
    case 11:
      if (mirror)
        x += 3;
      else
        x += 0;
      y++;
      break;
    case 9:
      if (mirror)
        x += 4;
      else
        x += 0;
      y += 6;
      break;
    case 2:
    case 3:
      if (mirror)
        x += 2;
      else
        x++;
      y += 0;
      break;
    case 8:
      if (mirror)
        x += 4;
      else
        x--;
      y += 3;
      break;
    case 10:
      if (mirror)
        x += 3;
      else
        x += 0;
      y += 3;
      break;
    case 7:
      if (mirror)
        x += 2;
      else
        x += 0;
      y += 0;
      break;
    case 5:
      if (mirror)
        x += 3;
      else
        x += 0;
      y += 0;
    }

    graphics.setClip(x, y, 25, 26);
    if (mirror)
      dg.drawImage(this.bodyImage, x - bodyOffset, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    else
      graphics.drawImage(this.bodyImage, x - bodyOffset, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Lays out the floor grid isometrically: along a row cells step 12 right and 6 down, and each
   * row starts 12 left and 6 down from the previous. The origin works out to (63, 69), moved down
   * 12 for sizes 3 and 4. Type plus 5 picks the sheet column, so types 2 and 3 use columns 7 and
   * 8.
   */
  private void drawRows(Graphics graphics, byte[] types)
  {
    int mapX = 41;
    int mapY = 39;
    int stepX = 22;
    int stepY = 12;
    int startY = 11;
    int startX = 6;
    int size = 3 + this.state.getDifficulty();
    int top = 4;
    int cols = top + 1 - 6;
    int rows = top + 1 - 2;
    mapX -= cols * stepX;
    mapY += rows * stepY;

    mapY -= startX;
    if (size == 3)
      mapY += stepY;
    else if (size == 4) {
      mapY += stepY;
    }

    int index = 0;
    for (int y = 0; y < size; y++) {
      int x = mapX;
      int yy = mapY;
      for (int col = 0; col < size; col++) {
        graphics.setClip(x, yy, stepX, stepY);
        graphics.drawImage(this.floorImage, x - stepX * (types[index] + 7 - 2), yy, Graphics.TOP | Graphics.LEFT);

        x += startY + 1;
        yy += startX;
        index++;
      }

      mapX -= startY + 1;
      mapY += startX;
    }
  }

  /**
   * Adds one object with a random look in the first free seat; ten records is the limit.
   */
  private void addSpawn()
  {
    int idx = this.spawnCount;
    if (idx >= this.objectData.length / 8)
      return;
    randomizeObject(idx);
    placeOnSlot(idx);
    this.spawnCount += 1;
  }

  /**
   * Clears the first seat holding that index, if any.
   */
  private void freeSlot(int index)
  {
    for (int i = 0; i < this.slotOccupancy.length; i++)
      if (this.slotOccupancy[i] == index) {
        this.slotOccupancy[i] = -1;
        break;
      }
  }

  /**
   * Frees the object's old seat, then tries seats 0 to 10 in order for a free one, records the
   * object under that seat's rank and copies the seat coordinates into its x and y. When all 11
   * are taken the search ends back at seat 0, which is reused.
   */
  private void placeOnSlot(int index)
  {
    freeSlot(index);
    int objectIndex = index;
    int base = index * 8;

    int field = 11;

    int start = 0;
    for (int i = 0; i < field; i++) {
      if (this.slotOccupancy[this.slotIndex[start]] == -1) break;
      start++;
      start %= field;
    }
    int target = this.slotIndex[start];
    this.slotOccupancy[target] = objectIndex;
    int poolIndex = this.slotOrder[target];
    this.objectData[(base + 3)] = this.spriteData[(poolIndex * 2)];
    this.objectData[(base + 4)] = this.spriteData[(poolIndex * 2 + 1)];
  }

  /**
   * Kind 0 or 1 with clothes: kind 0 gives 11, 12 or 0, kind 1 gives 8, 8 or 9. Legs follow
   * clothes (8 gives 5, 9 gives 4) or are 0 or 1; the flag is 0 or 1 and both periods 100 to 199
   * ms.
   */
  private void randomizeObject(int index)
  {
    int base = index * 8;
    this.objectData[base] = randomInRange(0, 2);
    this.objectData[(base + 1)] = randomInRange(0, 3);
    if (this.objectData[base] == 0) {
      switch (this.objectData[(base + 1)]) {
      case 0:
        this.objectData[(base + 1)] = 11;
        break;
      case 1:
        this.objectData[(base + 1)] = 12;
        break;
      case 2:
        this.objectData[(base + 1)] = 0;
        break;
      }
    } else {
      switch (this.objectData[(base + 1)]) {
      case 0:
      case 1:
        this.objectData[(base + 1)] = 8;
        break;
      case 2:
        this.objectData[(base + 1)] = 9;
        break;
      }
    }
    switch (this.objectData[(base + 1)]) {
    case 1:
      this.objectData[(base + 2)] = 6;
      break;
    case 3:
      this.objectData[(base + 2)] = 2;
      break;
    case 7:
      this.objectData[(base + 2)] = 4;
      break;
    case 8:
      this.objectData[(base + 2)] = 5;
      break;
    case 9:
      this.objectData[(base + 2)] = 4;
      break;
    case 10:
      this.objectData[(base + 2)] = 4;
      break;
    case 13:
      this.objectData[(base + 2)] = 3;
      break;
    default:
      this.objectData[(base + 2)] = randomInRange(0, 2);
    }
    this.objectData[(base + 5)] = randomInRange(0, 2);
    this.objectData[(base + 6)] = randomInRange(100, 200);
    this.objectData[(base + 7)] = randomInRange(100, 200);
  }

  /**
   * Rerolls two records starting at nextSlot, wrapping over all ten, so repeated calls cycle
   * through the crowd.
   */
  private void refreshObjects()
  {
    int slots = this.objectData.length / 8;
    int count = 2;
    for (int i = 0; i < count; i++) {
      int idx = (this.nextSlot + i) % slots;
      randomizeObject(idx);
    }
    this.nextSlot += count;
  }

  /**
   * Starts a level from scratch: rerolls all ten objects, frees every seat, resets particles,
   * bubbles, model, events and counters, and leaves only the canvas on the stack in phase 0 so the
   * next tick shows the intro. A waiting save is loaded last, over these defaults; particles and
   * bubbles must exist by then because loadGame fills them in place.
   */
  private void resetGame(int levelIndex, int startOption)
  {
    this.elapsedTime = 0;
    this.spawnCount = 0;
    for (int i = 0; i < 10; i++) {
      randomizeObject(i);
    }
    for (int i = 0; i < this.slotOccupancy.length; i++) {
      this.slotOccupancy[i] = -1;
    }
    initParticles();
    initBubbles();
    this.cachedSeconds = -1;
    this.state.reset(levelIndex);
    this.activeEvent = -1;
    this.eventTimer = 0;
    this.idleTicks = 0;
    this.spawnedTotal = 0;
    this.stackTop = 0;
    this.screenStack[(this.stackTop++)] = 0;
    this.pageIndex = this.pageBase = 0;
    this.dotCount = 1;
    this.animSpeed = 4;
    this.gameOver = false;
    this.gameInProgress = true;
    this.needsRepaint = true;
    this.animTime = 0;

    this.menuIndex = 0;
    this.listIndex = 0;
    this.lowFundsWarned = false;
    this.crowdWarned = false;
    this.phase = 0;
    this.introTicks = 0;
    this.startOption = startOption;
    this.levelIndex = levelIndex;
    this.pendingTicks = 0;
    if (this.resumeSaved) {
      loadGame();
      this.resumeSaved = false;
    }
  }

  /**
   * A failed load is only printed, leaving the remaining fields null.
   */
  private void loadImages() {
    try {
      this.lightImage = Image.createImage("/light.png");
      this.floorImage = Image.createImage("/floor.png");
      this.stageImage = Image.createImage("/stage.png");
      this.bodyImage = Image.createImage("/body.png");
      this.legsImage = Image.createImage("/legs.png");
      this.symbolsImage = Image.createImage("/symbols.png");
      this.playerImage = Image.createImage("/player.png");
      this.tableImage = Image.createImage("/table.png");
      this.tableLevel = 1;
      this.numberImages = loadNumberImages();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Twelve records whose emitters cycle 0 to 3. Only the first record gets a random height; the
   * others are offset from values in the first record by i / 4 * 128 / 3. All start hidden until
   * their first respawn.
   */
  private void initBubbles() {
    if (this.bubbles == null)
      this.bubbles = new int[4 * 5 * 3];
    for (int i = 0; i < this.bubbles.length; i += 5) {
      if (i < 4)
        this.bubbles[(i + 1)] = (randomInRange(0, 42) << 4);
      else {
        this.bubbles[(i + 1)] = (this.bubbles[(i % 4 + 1)] + i / 4 * 128 / 3);
      }
      this.bubbles[(i + 3)] = randomInRange(80, 120);
      this.bubbles[(i + 2)] = 0;
      this.bubbles[(i + 4)] = (i % 4);
    }
  }

  /**
   * Emitters 0 and 1 drift right and 2 and 3 left at half the rise speed; at speed 100 a 50 ms
   * step rises 5/16 pixel. Above y 7 a bubble respawns at its emitter point offset by (6, -7) with
   * a new scaled speed, shown only in bonus mode at emitters 0 and 3, or at all when slot 31 is 3
   * or more.
   */
  private void updateBubbles(int delta) {
    int target = this.state.getSlotValue(31);
    for (int i = 0; i < this.bubbles.length; i += 5) {
      if (this.bubbles[(i + 4)] < 2)
        this.bubbles[i] += delta * this.bubbles[(i + 3)] / 1000 / 2;
      else {
        this.bubbles[i] -= delta * this.bubbles[(i + 3)] / 1000 / 2;
      }
      this.bubbles[(i + 1)] -= delta * this.bubbles[(i + 3)] / 1000;
      if (this.bubbles[(i + 1)] >> 4 < 7) {
        this.bubbles[(i + 3)] = (this.animScale * randomInRange(80, 120) >> 8);
        this.bubbles[i] = (iconPositions[(this.bubbles[(i + 4)] * 2)] + 6 << 4);

        this.bubbles[(i + 1)] = (iconPositions[(this.bubbles[(i + 4)] * 2 + 1)] - 7 << 4);

        int icon = this.bubbles[(i + 4)];
        if ((this.stageActive) && ((icon == 0) || (icon == 3) || (target >= 3)))
          this.bubbles[(i + 2)] = randomInRange(1, 3);
        else
          this.bubbles[(i + 2)] = 0;
      }
    }
  }

  private void drawBubbles(Graphics graphics) {
    if (this.bubbles == null)
      return;
    for (int i = 0; i < this.bubbles.length; i += 5)
      if (this.bubbles[(i + 2)] >= 1)
        drawIcon(graphics, this.bubbles[i] >> 4, this.bubbles[(i + 1)] >> 4, this.bubbles[(i + 2)]);
  }

  /**
   * Fifteen particles about 7 pixels apart (plus or minus 5) from x 10, at random heights with
   * fall speeds 112 to 133, all hidden.
   */
  private void initParticles() {
    if (this.particles == null) {
      this.particles = new int[60];
    }
    int offset = 10;
    for (int i = 0; i < this.particles.length; i += 4) {
      this.particles[i] = (offset << 4);
      this.particles[(i + 1)] = (randomInRange(0, 128) << 4);
      this.particles[(i + 3)] = randomInRange(112, 134);
      this.particles[(i + 2)] = 0;
      offset += 7 + randomInRange(-5, 5);
    }
  }

  /**
   * Particles fall; a visible one swings its speed down and up over a 20-step cycle. Past the
   * bottom it restarts just above the top and is visible only if bonusActive is set at that
   * moment.
   */
  private void advanceParticles(int delta) {
    for (int i = 0; i < this.particles.length; i += 4) {
      this.particles[(i + 1)] += delta * this.particles[(i + 3)] / 1000;
      if (this.particles[(i + 2)] > 0) {
        this.particles[(i + 2)] += 1;
        if (this.particles[(i + 2)] < 10)
          this.particles[(i + 3)] -= 5;
        else if (this.particles[(i + 2)] < 20)
          this.particles[(i + 3)] += 5;
        else {
          this.particles[(i + 2)] = 1;
        }
      }
      if (this.particles[(i + 1)] >> 4 > 128) {
        this.particles[(i + 1)] = -7;
        this.particles[(i + 3)] = randomInRange(112, 134);
        if (this.bonusActive)
          this.particles[(i + 2)] = 1;
        else
          this.particles[(i + 2)] = 0;
      }
    }
  }

  private void drawParticles(Graphics graphics)
  {
    if (this.particles == null)
      return;
    for (int i = 0; i < this.particles.length; i += 4)
      if (this.particles[(i + 2)] >= 1)
        drawIcon(graphics, this.particles[i] >> 4, this.particles[(i + 1)] >> 4, 3);
  }

  private int min(int a, int b)
  {
    return a < b ? a : b;
  }

  /**
   * Returns a value from min up to max - 1, or min when max is not above min; (70, 120) gives 70
   * to 119.
   */
  static int randomInRange(int min, int max)
  {
    int val = random.nextInt();
    if (val < 0) val = -val;
    int range = max <= min ? 0 : val % (max - min);
    return min + range;
  }

  /**
   * Cuts cols images of width by height. Drawing the sheet at a negative x shifts it left, so with
   * startX 0 and width 5 image i shows sheet columns 5i to 5i + 4.
   */
  public Image[] splitImage(Image source, int startX, int cols, int width, int height)
  {
    Image[] results = new Image[cols];
    int x = startX;
    for (int i = 0; i < cols; i++) {
      results[i] = Image.createImage(width, height);
      int srcX = x % source.getWidth();
      int srcY = x / source.getWidth() * height;
      results[i].getGraphics().drawImage(source, srcX, srcY, Graphics.TOP | Graphics.LEFT);
      x -= width;
    }
    return results;
  }

  /**
   * Eleven 5-pixel cells: digits 0 to 9 plus image 10, which drawNumber uses for leading places.
   */
  public Image[] loadNumberImages() throws Exception {
    Image sheet = Image.createImage("/numbers.png");
    return splitImage(sheet, 0, 11, 5, sheet.getHeight());
  }

  /**
   * Reads the resource in a fixed order: animation pages, the item, upgrade, room and extra
   * tables, stage data, marker positions, seats, then six byte arrays. A read failure is printed
   * and whatever was not reached stays null.
   */
  private void loadData()
  {
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
      byte count = stream.readByte();
      this.animFrames = new byte[count * 2][];
      for (int frame = 0; frame < count; frame++) {
        this.animFrames[(frame * 2)] = new byte[3];
        for (int i = 0; i < this.animFrames[(frame * 2)].length; i++) {
          this.animFrames[(frame * 2)][i] = stream.readByte();
        }
        // Cells arrive packed one bit each, lowest bit first in every 32-bit int; a 0 bit becomes
        // type 2 and a 1 bit type 3.
        int pixelCount = stream.readShort();
        this.animFrames[(frame * 2 + 1)] = new byte[pixelCount];
        byte[] data = this.animFrames[(frame * 2 + 1)];
        int idx = 0;
        while (pixelCount > 0) {
          int block = stream.readInt();
          int bit = 0;
          while ((bit < 32) && (pixelCount > 0)) {
            data[idx] = (byte)(2 + (block >> bit & 0x1));
            bit++;
            pixelCount--;
            idx++;
          }
        }
      }
      count = stream.readByte();
      this.itemCosts = new int[count];
      this.itemKeys = new byte[count * 2];
      readTable(stream, this.itemCosts, this.itemKeys);
      count = stream.readByte();
      this.upgradeCosts = new int[count];
      this.upgradeKeys = new byte[count * 2];
      readTable(stream, this.upgradeCosts, this.upgradeKeys);
      count = stream.readByte();
      this.roomCosts = new int[count];
      this.roomKeys = new byte[count * 2];
      readTable(stream, this.roomCosts, this.roomKeys);
      count = stream.readByte();
      this.extraCosts = new int[count];
      this.extraKeys = new byte[count * 2];
      readTable(stream, this.extraCosts, this.extraKeys);
      this.stageData = new byte[stream.readByte()];
      for (int i = 0; i < this.stageData.length; i++)
        this.stageData[i] = stream.readByte();
      // Marker x uses two bases: even pairs among the first nine start at -5, all others at 53,
      // each plus 14 per step; y is 11 plus 12 per step.
      count = stream.readByte();
      this.slotPositions = new int[count];
      for (int i = 0; i < count; i += 2) {
        int seat = i / 2 % 2;
        if ((i < 9 * 2) && (seat == 0)) {
          this.slotPositions[i] = (-5 + stream.readByte() * 14);

          this.slotPositions[(i + 1)] = (11 + stream.readByte() * 12);
        }
        else
        {
          this.slotPositions[i] = (51 + 2 + stream.readByte() * 14);

          this.slotPositions[(i + 1)] = (11 + stream.readByte() * 12);
        }
      }
      count = stream.readByte();
      this.slotOccupancy = new int[count / 2];
      for (int i = 0; i < this.slotOccupancy.length; i++) {
        this.slotOccupancy[i] = -1;
      }
      // Sorts the seats by y while tracking their numbers in slotOrder, then stores each seat's
      // rank in slotIndex. Seats with equal coordinates map to the first match.
      byte[] sorted = new byte[count];
      this.slotIndex = new int[count / 2];
      this.slotOrder = new byte[count / 2];
      this.spriteData = new byte[count];
      for (int i = 0; i < this.spriteData.length; i++) {
        this.spriteData[i] = stream.readByte();
        sorted[i] = this.spriteData[i];
      }

      for (int i = 0; i < this.slotOrder.length; i++) {
        this.slotOrder[i] = (byte)i;
      }
      for (int i = 0; i < this.slotOrder.length; i++) {
        for (int j = i + 1; j < this.slotOrder.length; j++) {
          if (sorted[(j * 2 + 1)] >= sorted[(i * 2 + 1)])
            continue;
          byte tmp = sorted[(j * 2)];
          sorted[(j * 2)] = sorted[(i * 2)];
          sorted[(i * 2)] = tmp;
          tmp = sorted[(j * 2 + 1)];
          sorted[(j * 2 + 1)] = sorted[(i * 2 + 1)];
          sorted[(i * 2 + 1)] = tmp;
          tmp = this.slotOrder[j];
          this.slotOrder[j] = this.slotOrder[i];
          this.slotOrder[i] = tmp;
        }

      }

      for (int i = 0; i < this.slotIndex.length; i++)
        for (int j = 0; j < this.slotIndex.length; j++)
          if ((this.spriteData[(i * 2)] == sorted[(j * 2)]) && (this.spriteData[(i * 2 + 1)] == sorted[(j * 2 + 1)]))
          {
            this.slotIndex[i] = j;
            break;
          }

      this.eventTable = readBytes(stream);
      this.extraValues = readBytes(stream);
      this.roomValues = readBytes(stream);
      this.upgradeValues = readBytes(stream);
      this.itemValues = readBytes(stream);
      this.cooldowns = readBytes(stream);
    } catch (Exception ioe) {
      ioe.printStackTrace();
    } finally {
      try {
        if (stream != null)
          stream.close();
        stream = null;
      }
      catch (Exception ioe) {
      }
    }
  }

  /**
   * Length-prefixed array whose length is a signed byte.
   */
  public byte[] readBytes(DataInputStream stream) throws Exception
  {
    byte[] data = new byte[stream.readByte()];
    for (int i = 0; i < data.length; i++)
      data[i] = stream.readByte();
    return data;
  }

  public void readTable(DataInputStream stream, int[] targets, byte[] labels) throws Exception
  {
    // Costs are stored as single bytes and multiplied by 100; all key bytes follow after all
    // costs.
    for (int i = 0; i < targets.length; i++)
      targets[i] = (stream.readByte() * 100);
    for (int i = 0; i < labels.length; i++)
      labels[i] = stream.readByte();
  }

  /**
   * Scatters count icons at random points in the rectangle, half as kind 4 and the rest as kind 5;
   * the points change on every frame.
   */
  public void drawCounter(Graphics graphics, int originX, int originY, int width, int height, int count)
  {
    int primary = count / 2;
    int secondary = count - primary;
    for (int i = 0; i < primary; i++) {
      drawIcon(graphics, randomInRange(originX, originX + width), randomInRange(originY, originY + height), 4);
    }

    for (int i = 0; i < secondary; i++)
      drawIcon(graphics, randomInRange(originX, originX + width), randomInRange(originY, originY + height), 5);
  }

  /**
   * When the canvas is hidden without one of this class's screens being shown, the superclass menu
   * is opened. Each own screen sets dialogShown just before setCurrent, and the flag is reset
   * here.
   */
  public void hideNotify()
  {
    boolean resume = !this.dialogShown;
    this.dialogShown = false;
    super.hideNotify();
    if (resume)
      showMenu(0);
  }

  /**
   * Reads only the leading boolean of record 1; a game in progress sets both gameInProgress and
   * resumeSaved.
   */
  public void readSaveFlag()
  {
    try {
      // Opening creates the store if needed; an empty store leaves both flags as they were.
      RecordStore store = RecordStore.openRecordStore("DISCO", true);

      if (store.getNumRecords() != 0) {
        byte[] data = store.getRecord(1);
        DataInputStream in = null;
        try {
          in = new DataInputStream(new ByteArrayInputStream(data));
          this.gameInProgress = in.readBoolean();
          this.resumeSaved = false;
          if (this.gameInProgress)
            this.resumeSaved = true;
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (in != null)
            in.close();
          in = null;
        }

      }

      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }
  /**
   * Restores fields in exactly the order saveGame writes them. Arrays are filled in place, so
   * their lengths must match those at save time, and GameModel fields are set directly.
   */
  public void loadGame() {
    try {
      RecordStore store = RecordStore.openRecordStore("DISCO", true);

      if (store.getNumRecords() != 0) {
        byte[] data = store.getRecord(1);
        DataInputStream in = null;
        try {
          in = new DataInputStream(new ByteArrayInputStream(data));
          // When the stored flag is false nothing else is read.
          if (in.readBoolean()) {
            this.gameInProgress = true;
            this.endDelay = in.readInt();
            this.selectedValue = in.readInt();
            this.selectedExtra = in.readInt();
            this.pageBase = in.readInt();
            this.pageIndex = in.readInt();
            this.pageTimer = in.readInt();
            this.animSpeed = in.readInt();
            this.dotCount = in.readInt();
            this.animPeriod = in.readInt();
            this.spawnCount = in.readInt();
            this.spawnedTotal = in.readInt();
            this.pauseTime = in.readInt();
            this.lockedTarget = in.readInt();
            this.activeEvent = in.readInt();
            this.eventTimer = in.readInt();
            this.idleTicks = in.readInt();
            this.animScale = in.readInt();
            this.nextSlot = in.readInt();
            this.activeCount = in.readInt();
            this.maxLevel = in.readInt();
            this.level = in.readInt();
            for (int i = 0; i < this.activeSlots.length; i++)
              this.activeSlots[i] = in.readInt();
            for (int i = 0; i < this.particles.length; i++)
              this.particles[i] = in.readInt();
            for (int i = 0; i < this.slotOccupancy.length; i++)
              this.slotOccupancy[i] = in.readInt();
            for (int i = 0; i < this.bubbles.length; i++)
              this.bubbles[i] = in.readInt();
            for (int i = 0; i < this.objectData.length; i++)
              this.objectData[i] = in.readInt();
            for (int i = 0; i < this.cooldowns.length; i++)
              this.cooldowns[i] = in.readByte();
            this.bonusActive = in.readBoolean();
            this.dialogShown = in.readBoolean();
            this.stageActive = in.readBoolean();
            this.crowdWarned = in.readBoolean();
            this.lowFundsWarned = in.readBoolean();

            this.state.fuel = in.readInt();
            this.state.target = in.readInt();
            this.state.speed = in.readInt();
            this.state.maxSpeed = in.readInt();
            this.state.difficulty = in.readInt();
            this.state.bonusType = in.readInt();
            this.state.distanceMeters = in.readInt();
            this.state.elapsedMs = in.readInt();
            this.state.bonusValue = in.readInt();
            this.state.shieldTime = in.readInt();
            this.state.magnetTime = in.readInt();
            this.state.boost = in.readInt();
            this.state.weight = in.readInt();
            this.state.reserve = in.readInt();
            this.state.heat = in.readInt();
            this.state.bonusTimer = in.readInt();
            this.state.sampleIndex = in.readInt();
            this.state.slotCount = in.readInt();
            this.state.wind = in.readInt();

            for (int i = 0; i < this.state.samples.length; i++)
              this.state.samples[i] = in.readInt();
            for (int i = 0; i < this.state.slots.length; i++) {
              this.state.slots[i] = in.readInt();
            }
            this.state.reversed = in.readBoolean();
            this.state.powerUpActive = in.readBoolean();
            this.state.refueled = in.readBoolean();
            this.state.sumEnergy = in.readLong();
            this.state.sumSpeed = in.readLong();
            this.state.totalTime = in.readLong();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        } finally {
          if (in != null)
            in.close();
          in = null;
        }

      }

      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes only the flag when no game is in progress, otherwise every field in the order loadGame
   * reads them. The first save adds the record; later saves overwrite record 1.
   */
  public void saveGame()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("DISCO", true);

      byte[] data = null;
      ByteArrayOutputStream out = null;
      try {
        out = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(out);
        stream.writeBoolean(this.gameInProgress);
        if (this.gameInProgress) {
          stream.writeInt(this.endDelay);
          stream.writeInt(this.selectedValue);
          stream.writeInt(this.selectedExtra);
          stream.writeInt(this.pageBase);
          stream.writeInt(this.pageIndex);
          stream.writeInt(this.pageTimer);
          stream.writeInt(this.animSpeed);
          stream.writeInt(this.dotCount);
          stream.writeInt(this.animPeriod);
          stream.writeInt(this.spawnCount);
          stream.writeInt(this.spawnedTotal);
          stream.writeInt(this.pauseTime);
          stream.writeInt(this.lockedTarget);
          stream.writeInt(this.activeEvent);
          stream.writeInt(this.eventTimer);
          stream.writeInt(this.idleTicks);
          stream.writeInt(this.animScale);
          stream.writeInt(this.nextSlot);
          stream.writeInt(this.activeCount);
          stream.writeInt(this.maxLevel);
          stream.writeInt(this.level);
          for (int i = 0; i < this.activeSlots.length; i++)
            stream.writeInt(this.activeSlots[i]);
          for (int i = 0; i < this.particles.length; i++)
            stream.writeInt(this.particles[i]);
          for (int i = 0; i < this.slotOccupancy.length; i++)
            stream.writeInt(this.slotOccupancy[i]);
          for (int i = 0; i < this.bubbles.length; i++)
            stream.writeInt(this.bubbles[i]);
          for (int i = 0; i < this.objectData.length; i++)
            stream.writeInt(this.objectData[i]);
          for (int i = 0; i < this.cooldowns.length; i++)
            stream.writeByte(this.cooldowns[i]);
          stream.writeBoolean(this.bonusActive);
          stream.writeBoolean(this.dialogShown);
          stream.writeBoolean(this.stageActive);
          stream.writeBoolean(this.crowdWarned);
          stream.writeBoolean(this.lowFundsWarned);

          stream.writeInt(this.state.fuel);
          stream.writeInt(this.state.target);
          stream.writeInt(this.state.speed);
          stream.writeInt(this.state.maxSpeed);
          stream.writeInt(this.state.difficulty);
          stream.writeInt(this.state.bonusType);
          stream.writeInt(this.state.distanceMeters);
          stream.writeInt(this.state.elapsedMs);
          stream.writeInt(this.state.bonusValue);
          stream.writeInt(this.state.shieldTime);
          stream.writeInt(this.state.magnetTime);
          stream.writeInt(this.state.boost);
          stream.writeInt(this.state.weight);
          stream.writeInt(this.state.reserve);
          stream.writeInt(this.state.heat);
          stream.writeInt(this.state.bonusTimer);
          stream.writeInt(this.state.sampleIndex);
          stream.writeInt(this.state.slotCount);
          stream.writeInt(this.state.wind);

          for (int i = 0; i < this.state.samples.length; i++)
            stream.writeInt(this.state.samples[i]);
          for (int i = 0; i < this.state.slots.length; i++) {
            stream.writeInt(this.state.slots[i]);
          }
          stream.writeBoolean(this.state.reversed);
          stream.writeBoolean(this.state.powerUpActive);
          stream.writeBoolean(this.state.refueled);
          stream.writeLong(this.state.sumEnergy);
          stream.writeLong(this.state.sumSpeed);
          stream.writeLong(this.state.totalTime);
        }
        data = out.toByteArray();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (out != null)
          out.close();
        out = null;
      }
      // data stays null only when building the bytes failed; the store is then closed unchanged.
      if (data == null) {
        store.closeRecordStore();
        return;
      }
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else {
        store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
