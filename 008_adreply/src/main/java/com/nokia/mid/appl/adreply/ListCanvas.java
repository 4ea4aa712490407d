/*
 * Draws and drives a full-screen, four-tab list that shows entries from KQQMIDlet.dataStore and
 * responds to soft keys, number keys and game actions. reloadItems fills itemIds for the current
 * tab and sort order. refreshList then cuts a window of visibleRows entries into visibleIds around
 * selectedIndex, and paint renders that window with the frame, tabs, header and bottom bar into an
 * off-screen buffer. tick is the clock for blinking, shaking and timed popups and only runs after
 * start. Three kinds of overlay share the popupState and timer fields: a scrollable message box, a
 * short tip and a status toast.
 */
package com.nokia.mid.appl.adreply;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ListCanvas extends Canvas {
  /**
   * Y coordinate of the first list row. It is placed just below the icon grid height.
   */
  private int listStartY = EmojiTable.gridSize + 2;
  /**
   * Set by layout to the font height, raised to at least 14, plus 6.
   */
  private int rowHeight = 0;
  /**
   * Horizontal spacing placed before and after the row icon. layout sets it to a third of the
   * width that is left over.
   */
  private int columnGap = 0;
  /**
   * Instance fields initialise in textual order, so this copies listStartY, and with it
   * EmojiTable.gridSize, as they are at construction.
   */
  private final int listTopY = listStartY;
  private final int leftMargin = 36;
  private final int borderWidth = 3;
  private final int bottomMargin = 25;
  private final int headerHeight = 15;
  /**
   * Length of visibleIds. layout makes it equal to visibleRows.
   */
  private int rowSlots = 0;
  private int visibleRows = 0;
  private int screenWidth = 0;
  private int screenHeight = 0;
  /**
   * True while LEFT has put the canvas in tab-selection mode. In that mode UP and DOWN change
   * tabs, and number-key navigation is swallowed.
   */
  private boolean selecting = false;
  public int[][] gradientColors = new int[][] { {12770037, 7905010, 5671154, 4222695},
                                               {16040693, 15890658, 15881949, 14433478},
                                               {14874050, 12448905, 10610528, 8969276},
                                               {16764600, 16764523, 16761673, 16758041} };
  public static final int[][] themeColors = new int[][] {
      {1982099, 5810666, 7987199, 2320324, 6339839, 14676735, 15858175, 11720703, 6657237, 10337252, 4825087, 5810431, 7714559, 11720703, 16777215, 4482798, 11382189},
      {12200328, 16736245, 15633919, 15410373, 16742649, 16770302, 16774143, 16758780, 16738005, 16162532, 16737512, 16740586, 16747246, 16760566, 16777215, 4482798, 11382189},
      {5159465, 11927391, 14876557, 7793444, 12844920, 16056292, 14679991, 10416486, 16449523, 12711582, 11206500, 11665264, 12582794, 14483390, 16777215, 4482798, 11382189},
      {12227113, 16754271, 16754829, 15439140, 16757112, 16773092, 16775411, 16766647, 15840870, 16175518, 16758372, 16759664, 16763018, 16769214, 16777215, 4482798, 11382189} };
  public static int highlightColor = 0xFFFFFF;
  public static int textColor = 0;
  public static int darkColor = 0x515151;
  public static int warnColor = 0xFF;
  public static int THEME_CLASSIC = 0;
  public static int THEME_ALT = 1;
  public static int THEME_THIRD = 2;
  public static int THEME_FOURTH = 3;
  public static int THEME_COUNT = 4;
  public int themeIndex;
  protected Command leftCommand = null;
  protected Command rightCommand = null;
  private int frameCounter = 0;
  /**
   * 1 after setSortAscending and 0 after setSortDescending. The value is passed straight to
   * dataStore.fillIndices.
   */
  public int sortMode = 1;
  /**
   * Tab index from 0 to 3. switchTab rejects any other value.
   */
  public int currentTab = 1;
  /**
   * Used only to pick the idle icon in drawBottomBar: 10, 20, 30 and 40 map to icons 0, 3, 2 and
   * 1.
   */
  public int repeatDelay = 10;
  public int openMode = 0;
  private boolean needsReload = true;
  /**
   * Holds the dataStore indices of the current tab in display order. Only the first itemCount
   * entries are meaningful.
   */
  private int[] itemIds = new int[500];
  /**
   * Indices of the rows on screen. Slots past visibleCount hold -1.
   */
  private int[] visibleIds = null;
  private int visibleCount = 0;
  /**
   * Screen row of the selected entry inside the visible window, not an index into the list. The
   * first visible entry is selectedIndex minus scrollTop.
   */
  private int scrollTop = 0;
  private int itemCount = 0;
  private int selectedIndex = 0;
  private long selectedId = 0L;
  EmojiTable iconSheet;
  private Image backBuffer = null;
  private Graphics backGraphics = null;
  public final int leftKeyCodeA = -6;
  public final int rightKeyCodeA = -7;
  public final int leftKeyCodeB = -21;
  public final int rightKeyCodeB = -22;
  public final int leftKeyCodeC = -6;
  public final int rightKeyCodeC = -7;
  public final int backKeyCode = -11;
  public final int leftKeyCodeD = -6;
  public final int rightKeyCodeD = -7;
  /**
   * Key code that triggers leftCommand. applyKeyCodes overwrites it for mobileType 0, 1 and 2, and
   * any other type keeps this default.
   */
  public int leftSoftKey = leftKeyCodeA;
  public int rightSoftKey = rightKeyCodeA;
  private boolean visible = false;
  public Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * 0 means no overlay, 1 means the scrollable message box from showHint, and 2 means the tip from
   * showPopup. Both show methods do nothing unless this is 0.
   */
  private int popupState = 0;
  private int messageScroll = 0;
  /**
   * Both line counts are written by drawMessageBox and read by keyPressed to bound DOWN scrolling,
   * so they only hold valid values after a paint.
   */
  private int messageLineCount = 0;
  private int messageVisibleLines = 0;
  int padding = 5;
  int textMargin = 4;
  Vector hintLines = null;
  Vector messageLines = null;
  private int messagePadding = 4;
  /**
   * Net count of UP/DOWN moves. Reaching plus or minus visibleRows shows the scroll tip and resets
   * it to 0.
   */
  private int idleCounter = 0;
  /**
   * Net count of page-down minus page-up presses. Reaching plus or minus 3 shows the page-key tip.
   */
  private int pageHoldCounter = 0;
  private boolean firstLoad = true;
  private boolean showHint = true;
  private boolean autoRepeatAllowed = true;
  private boolean pageHoldEnabled = true;
  private boolean showInfo = true;
  /**
   * Counts visible ticks since the last key press while tips are enabled. After 120 ticks the
   * star-key or hash-key tip is offered.
   */
  private int idleTicks = 0;
  /**
   * showDelete, showConfirm and showHint each stay true until the user presses star, hash or 5,
   * which stops the matching tip from appearing again.
   */
  private boolean showDelete = true;
  private boolean showConfirm = true;
  /**
   * Remaining ticks of a timed tip. -1 marks a tip that waits for a key press, because tick only
   * counts down positive values.
   */
  private int popupTimeout = 0;
  private String popupText = "";
  private int toastTimer = 0;
  private boolean started = false;

  /**
   * Builds the screen in a fixed order. The soft-key codes are set first. layout then sizes the
   * rows, visibleIds and the back buffer, and it must run before any paint. The icon sheet is
   * created last, which works because layout's refresh with an empty list does not draw.
   */
  public ListCanvas() {
    applyKeyCodes();
    leftCommand = new Command(KQQMIDlet.strings.leftCommandLabel, Command.SCREEN, 1);
    rightCommand = new Command(KQQMIDlet.strings.rightCommandLabel, Command.BACK, 2);
    setFullScreenMode(true);
    // The first layout runs with itemCount still 0, so refreshList only fills visibleIds with -1
    // and clears selectedId.
    layout(getWidth(), getHeight());
    iconSheet = new EmojiTable();
    iconSheet.loadAll();
  }

  /**
   * Recomputes all size-dependent state for a w by h screen. For example, with a font height of
   * 12, rowHeight becomes 14 + 6 = 20, and with h = 320 and listTopY = 30 visibleRows is (320 - 25
   * - 30) / 20 = 13. The back buffer is replaced, so anything drawn before is lost until the next
   * paint.
   */
  private void layout(int w, int h) {
    screenWidth = w;
    screenHeight = h;
    int fontHeight = plainFont.getHeight();
    if (fontHeight < 14) {
      fontHeight = 14;
    }
    rowHeight = fontHeight + 6;
    // Space left after the margin, the 14-pixel icon and the sample text. For example, 240 - (14 +
    // 100) - 36 leaves 90, so columnGap is 30. If nothing is left, columnGap keeps its previous
    // value.
    int gap = screenWidth - (14 + plainFont.stringWidth(KQQMIDlet.strings.columnSample)) - leftMargin;
    if (gap > 0) {
      columnGap = gap / 3;
    }
    visibleRows = (screenHeight - bottomMargin - listTopY) / rowHeight;
    rowSlots = visibleRows;
    // visibleIds must be reallocated before clampScroll, because refreshList writes up to rowSlots
    // entries into it.
    visibleIds = new int[rowSlots];
    clampScroll();
    backBuffer = Image.createImage(w, h);
    backGraphics = backBuffer.getGraphics();
  }

  private void applyKeyCodes() {
    // mobileType 1 gets its own codes, and 0 and 2 share -6 and -7. keyPressed still ignores the
    // soft keys entirely for type 1.
    if (KQQMIDlet.mobileType == 0) {
      leftSoftKey = -6;
      rightSoftKey = -7;
    } else if (KQQMIDlet.mobileType == 1) {
      leftSoftKey = -21;
      rightSoftKey = -22;
    } else if (KQQMIDlet.mobileType == 2) {
      leftSoftKey = -6;
      rightSoftKey = -7;
    }
  }

  public void sizeChanged(int w, int h) {
    layout(w, h);
  }

  public void showNotify() {
    visible = true;
  }

  public void hideNotify() {
    visible = false;
  }

  public void setRepeatDelay(int delay) {
    repeatDelay = delay;
  }

  /**
   * Only UP and DOWN auto-repeat. They go through keyPressed, so an open message box scrolls
   * instead of the list moving.
   */
  public void keyRepeated(int i) {
    switch (getGameAction(i)) {
      case UP:
      case DOWN:
        keyPressed(i);
        break;
    }
  }

  /**
   * Any key resets the idle tip counter. With the message box open, UP and DOWN scroll it by one
   * line within the last computed bounds, and any other key closes it and tells soundSettings it
   * is no longer shown. Otherwise a tip is dismissed once its timeout has expired, and the same
   * key is still processed.
   */
  public void keyPressed(int i) {
    idleTicks = 0;
    if (popupState == 1) {
      switch (getGameAction(i)) {
        case UP:
          if (messageScroll > 0) {
            messageScroll--;
            repaint();
          }
          break;
        case DOWN:
          if (messageScroll < messageLineCount - messageVisibleLines) {
            messageScroll++;
            repaint();
          }
          break;
        default:
          popupState = 0;
          KQQMIDlet.soundSettings.setInfoShown(false);
      }
    } else {
      if (popupState == 2 && popupTimeout <= 0) {
        popupState = 0;
        pageHoldCounter = 0;
        idleCounter = 0;
      }
      // Number, star and hash keys take priority. Only unhandled keys reach the soft-key checks
      // and then the game-action handler.
      if (!handleMenuKey(i)) {
        if (KQQMIDlet.mobileType != 1 && i == leftSoftKey) {
          onCommand(leftCommand, this);
        } else if (KQQMIDlet.mobileType != 1 && i == rightSoftKey) {
          onCommand(rightCommand, this);
        } else if (KQQMIDlet.mobileType == 2 && i == -11) {
          onCommand(rightCommand, this);
        } else if (KQQMIDlet.mobileType == 0 && i == -5) {
          handleGameAction(getKeyCode(8));
        } else {
          handleGameAction(i);
        }
      }
    }
  }

  // Handles the number, star and hash keys; returns false for any other key.
  private boolean handleMenuKey(int i) {
    boolean handled = true;
    switch (i) {
      case KEY_POUND:
        // Hash toggles the status toast: a running toast is stopped, otherwise the network status
        // text is shown.
        if (toastTimer > 0) {
          toastTimer = 0;
        } else {
          showToast(KQQMIDlet.networkClient.getStatusText());
        }
        showConfirm = false;
        break;
      case KEY_STAR:
        if (sortMode == 0) {
          setSortAscending();
        } else {
          setSortDescending();
        }
        showDelete = false;
        break;
      case KEY_NUM0:
        // Cycles the theme through 0 to 3 and wraps around: from theme 3, (3 + 1) % 4 gives 0. The
        // new value is saved at once and picked up by the next paint.
        KQQMIDlet.soundSettings.setTheme((themeIndex + 1) % THEME_COUNT);
        KQQMIDlet.soundSettings.saveSettings();
        break;
      case KEY_NUM1:
        // In tab-selection mode the navigation keys are reported as handled and do nothing, so
        // they do not fall through to game actions.
        if (selecting) {
          return handled;
        }
        pageUp();
        if (pageHoldEnabled) {
          // Page-up counts down toward -3 and page-down counts up toward 3, so alternating between
          // them never shows the tip. Using keys 3 or 6 disables this count permanently.
          pageHoldCounter--;
          if (pageHoldCounter <= -3) {
            showPopup(KQQMIDlet.strings.pageKeyTip, true);
            pageHoldCounter = 0;
          }
        }
        // After paging, UP/DOWN no longer feed the scroll tip.
        autoRepeatAllowed = false;
        break;
      case KEY_NUM2:
        if (selecting) {
          return handled;
        }
        loadSelected();
        break;
      case KEY_NUM8:
        // Key 8 is consumed with no action, so it never reaches the game-action handler.
        break;
      case KEY_NUM3:
        if (selecting) {
          return handled;
        }
        selectFirst();
        pageHoldEnabled = false;
        break;
      case KEY_NUM4:
        if (selecting) {
          return handled;
        }
        pageDown();
        if (pageHoldEnabled) {
          pageHoldCounter++;
          if (pageHoldCounter >= 3) {
            showPopup(KQQMIDlet.strings.pageKeyTip, true);
            pageHoldCounter = 0;
          }
        }
        autoRepeatAllowed = false;
        break;
      case KEY_NUM5:
        resetMarks();
        showHint = false;
        break;
      case KEY_NUM6:
        if (selecting) {
          return handled;
        }
        selectLast();
        pageHoldEnabled = false;
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  private void handleGameAction(int i) {
    int spare1 = 0;
    int spare2 = 0;
    long spare3 = 0L;
    // LEFT enters tab-selection mode and RIGHT or FIRE leaves it. In that mode UP and DOWN switch tabs.
    switch (getGameAction(i)) {
      case RIGHT:
        if (selecting) {
          selecting = false;
        }
        break;
      case LEFT:
        if (!selecting) {
          selecting = true;
        }
        break;
      case UP:
        if (selecting) {
          prevTab();
        } else {
          // Moving up shifts the cursor row up until it reaches the top of the screen. After that
          // the cursor stays at row 0 and the window scrolls instead, once clampScroll rebuilds
          // it.
          if (canMoveUp() != 0) {
            selectedIndex--;
            if (scrollTop > 0) {
              scrollTop--;
            }
            clampScroll();
          }
          if (autoRepeatAllowed) {
            idleCounter--;
            // The scroll tip appears after visibleRows net moves in one direction, for example 13
            // presses on a 13-row screen.
            if (idleCounter <= 0 - visibleRows) {
              showPopup(KQQMIDlet.strings.scrollTip, true);
              idleCounter = 0;
            }
          }
        }
        break;
      case DOWN:
        if (selecting) {
          nextTab();
        } else {
          if (canMoveDown() != 0) {
            selectedIndex++;
            // Moving down lets the cursor row fall to the last screen row. refreshList pulls it
            // back if the window would run past the end of the list.
            if (scrollTop < visibleRows - 1) {
              scrollTop++;
            }
            clampScroll();
          }
          if (autoRepeatAllowed) {
            idleCounter++;
            if (idleCounter >= visibleRows) {
              showPopup(KQQMIDlet.strings.scrollTip, true);
              idleCounter = 0;
            }
          }
        }
        break;
      case FIRE:
        if (selecting) {
          selecting = false;
        } else {
          // Returns -1 when nothing is selected, for example when the list is empty.
          int id = selectedItemId();
          if (id == -1) {
            return;
          }
          long itemId = KQQMIDlet.dataStore.getId(currentTab, id);
          int mode = 0;
          // An openMode of 0 in appConfig means the mode comes from the entry's own location
          // record, where element 0 is its group. Any other value forces that mode.
          if (KQQMIDlet.appConfig.openMode == 0) {
            int[] info = KQQMIDlet.dataStore.locate(itemId);
            if (info == null) {
              return;
            }
            mode = info[0];
          } else {
            mode = KQQMIDlet.appConfig.openMode;
          }
          // Mode 3 goes to the action handler. Otherwise an entry with a queued message shows that
          // message, an id between 1 and AckAdMessageHandler.minId is opened as a resource, and
          // anything else opens chat input.
          if (mode == 3) {
            KQQMIDlet.actionHandler.handle(itemId);
          } else if (KQQMIDlet.contactList.indexOfMessage(itemId) >= 0) {
            KQQMIDlet.contactList.showNext(true, itemId);
            showInfo = false;
          } else if (itemId > 0L && itemId < AckAdMessageHandler.minId) {
            KQQMIDlet.resourceLoader.open(itemId);
          } else {
            KQQMIDlet.chatInput.showInput(itemId, false);
          }
        }
    }
  }

  public void start() {
    started = true;
  }

  /**
   * Called repeatedly from outside as the frame clock. It does nothing until start has been
   * called, and it repaints only while the canvas is shown.
   */
  public void tick() {
    if (!started) {
      return;
    }
    frameCounter++;
    if (toastTimer > 0) {
      toastTimer--;
      // The toast lasts from 6 down to 1 tick. Setting popupState to 0 at that point also removes
      // any tip or message box open at the same moment.
      if (toastTimer == 1) {
        popupState = 0;
      }
    }
    if (visible) {
      if (popupTimeout > 0) {
        popupTimeout--;
      }
      if (KQQMIDlet.soundSettings.isTipsEnabled()) {
        idleTicks++;
        // Each tick after the 120th retries the tip. showPopup ignores the call while another
        // overlay is up.
        if (idleTicks > 120) {
          if (showDelete) {
            showPopup(KQQMIDlet.strings.starKeyTip, false);
          } else if (showConfirm) {
            showPopup(KQQMIDlet.strings.hashKeyTip, false);
          }
        }
      }
      repaint();
    }
  }

  /**
   * Re-reads the current tab from the data store. Only the first call shows the welcome text. The
   * previously selected entry is searched for in the new order; if it is not found, selectedIndex
   * keeps its old position, and refreshList clamps that to the new count.
   */
  public void reloadItems() {
    if (needsReload) {
      showHint(KQQMIDlet.strings.welcomeText);
    }
    itemCount = KQQMIDlet.dataStore.fillIndices(itemIds, currentTab, sortMode);
    selectItemById(KQQMIDlet.dataStore.indexOf(currentTab, selectedId));
    clampScroll();
    needsReload = false;
  }

  public void onCommand(Command command, Displayable displayable) {
    if (command == leftCommand) {
      // The left command opens the menu for the selected entry's id, or with 0 when the list is
      // empty.
      int id = selectedItemId();
      if (id >= 0) {
        long itemId = KQQMIDlet.dataStore.getId(currentTab, id);
        KQQMIDlet.soundSettings.showMenu(itemId);
      } else {
        KQQMIDlet.soundSettings.showMenu(0L);
      }
    } else if (command == rightCommand) {
      KQQMIDlet.midlet.showForm(KQQMIDlet.strings.confirmTitle, KQQMIDlet.strings.confirmText, KQQMIDlet.soundSettings, KQQMIDlet.soundSettings.confirmOkCommand, KQQMIDlet.soundSettings.confirmCancelCommand);
    }
  }

  /**
   * Keeps the cursor row within 0 to visibleRows - 1 and always rebuilds the visible window, even
   * when nothing changed.
   */
  private void clampScroll() {
    if (scrollTop < 0) {
      scrollTop = 0;
    }
    if (scrollTop >= visibleRows) {
      scrollTop = visibleRows - 1;
    }
    refreshList(true);
  }

  /**
   * Turns selectedIndex and the cursor row into a window. For example, with 10 items, 4 rows,
   * selectedIndex 9 and row 1, the first visible entry would be 8 and the window would end at 12.
   * The window is shifted back by 2, so it starts at 6 and the cursor moves to row 3. That is
   * still entry 9, because 6 + 3 = 9.
   */
  private void refreshList(boolean force) {
    int first = 0;
    int offset = 0;
    int shift = 0;
    if (itemCount == 0) {
      visibleCount = 0;
      for (int j = 0; j < rowSlots; j++) {
        visibleIds[j] = -1;
      }
      selectedId = 0L;
      repaint();
      return;
    }
    if (selectedIndex >= itemCount) {
      selectedIndex = itemCount - 1;
    }
    int end = itemCount;
    // When the whole list fits on screen, the window starts at entry 0, so the cursor row is
    // simply the selected index. For example, with 3 items and selectedIndex 2 the cursor is on
    // row 2.
    if (itemCount - offset < visibleRows) {
      scrollTop = selectedIndex;
    } else {
      offset = selectedIndex - scrollTop;
      if (offset < 0) {
        offset = 0;
        scrollTop = selectedIndex - offset;
      }
      if (offset + visibleRows <= itemCount) {
        end = offset + visibleRows;
      } else {
        int extra = offset + visibleRows - itemCount;
        scrollTop += extra;
        offset = itemCount - visibleRows;
        end = itemCount;
      }
    }
    visibleCount = end - offset;
    for (int j = offset; j < end; j++) {
      visibleIds[j - offset] = itemIds[j];
    }
    for (int j = end; j < rowSlots; j++) {
      visibleIds[j] = -1;
    }
    // selectedId is refreshed here so that reloadItems can find the same entry again after a
    // re-sort or reload.
    int id = selectedItemId();
    if (id >= 0) {
      selectedId = KQQMIDlet.dataStore.getId(currentTab, id);
    } else {
      selectedId = 0L;
    }
    repaint();
  }

  private int canMoveUp() {
    if (selectedIndex > 0) {
      return 1;
    }
    return 0;
  }

  private int canMoveDown() {
    if (selectedIndex + 1 < itemCount) {
      return 1;
    }
    return 0;
  }

  /**
   * Returns 1 when the window does not start at entry 0, that is, when some entries are hidden
   * above it.
   */
  public int canPageUp() {
    if (selectedIndex - scrollTop > 0) {
      return 1;
    }
    return 0;
  }

  /**
   * Returns 0 once the window's first entry is at or past itemCount - visibleRows, meaning the
   * last entry is already on screen.
   */
  public int canPageDown() {
    if (selectedIndex - scrollTop >= itemCount - visibleRows) {
      return 0;
    }
    return 1;
  }

  public int selectedItemId() {
    if (selectedIndex >= itemCount) {
      return -1;
    }
    return itemIds[selectedIndex];
  }

  /**
   * Only tabs 0 to 3 are accepted. The selection is reset and the tab is reloaded, then
   * selectFirst makes sure the new tab always opens at its top entry.
   */
  private void switchTab(int i) {
    if (i >= 0 && i <= 3) {
      currentTab = i;
      selectedIndex = 0;
      scrollTop = 0;
      reloadItems();
      selectFirst();
    }
  }

  private void prevTab() {
    if (currentTab > 0) {
      switchTab(currentTab - 1);
    }
  }

  public void nextTab() {
    if (currentTab < 3) {
      switchTab(currentTab + 1);
    }
  }

  /**
   * Does nothing when selectedIndex is past the end of the list, which covers an empty list.
   */
  public void selectFirst() {
    if (selectedItemId() == -1) {
      return;
    }
    selectedIndex = 0;
    scrollTop = 0;
    clampScroll();
  }

  public void selectLast() {
    if (selectedItemId() == -1) {
      return;
    }
    selectedIndex = itemCount - 1;
    // Putting the cursor on the last screen row makes refreshList end the window at the last
    // entry.
    scrollTop = visibleRows - 1;
    clampScroll();
  }

  /**
   * Linear search for a dataStore index among the loaded entries. It returns 1 when found and 0
   * when not, in which case the selection is left unchanged.
   */
  private int selectItemById(int id) {
    for (int index = 0; index < itemCount; index++) {
      if (itemIds[index] == id) {
        selectedIndex = index;
        return 1;
      }
    }
    return 0;
  }

  /**
   * Moves one screen up while keeping the cursor row. For example, with 4 rows, selectedIndex 5
   * and cursor row 2, the new index 1 falls above row 2, so both snap to 0. With selectedIndex 9
   * the new index is 5 and the window starts at entry 3.
   */
  public void pageUp() {
    if (canPageUp() == 0) {
      return;
    }
    selectedIndex = selectedIndex - visibleRows;
    if (selectedIndex < 0) {
      selectedIndex = 0;
    }
    if (selectedIndex < scrollTop) {
      scrollTop = 0;
      selectedIndex = 0;
    }
    clampScroll();
  }

  /**
   * Moves one screen down. For example, with 10 items, 4 rows, selectedIndex 5 and cursor row 1,
   * the new index 9 leaves 1 entry while 3 screen rows remain below the cursor. The selection
   * therefore jumps to the last entry on the bottom row, with the window covering entries 6 to 9.
   */
  public void pageDown() {
    if (canPageDown() == 0) {
      return;
    }
    selectedIndex = selectedIndex + visibleRows;
    if (selectedIndex >= itemCount) {
      selectedIndex = itemCount - 1;
    }
    // Compares the entries left from the new selection with the screen rows left below the cursor.
    // If fewer entries remain than rows, the selection moves to the last entry on the bottom row.
    if (itemCount - selectedIndex < visibleRows - scrollTop) {
      scrollTop = visibleRows - 1;
      selectedIndex = itemCount - 1;
    }
    clampScroll();
  }

  public void setSortAscending() {
    sortMode = 1;
    reloadItems();
  }

  public void setSortDescending() {
    sortMode = 0;
    reloadItems();
  }

  public void resetMarks() {
    KQQMIDlet.contactList.showNext(false, 0L);
  }

  /**
   * Everything is drawn into backBuffer and copied once with TOP|LEFT anchors. Popups are
   * drawn last so they cover the list. An expired timed popup is cleared here rather than in tick.
   */
  public void paint(Graphics graphics) {
    KQQMIDlet midlet = KQQMIDlet.midlet;
    // The theme is re-read on every paint, so a theme change from key 0 shows on the next frame.
    themeIndex = KQQMIDlet.soundSettings.getTheme();
    drawFrame(backGraphics);
    drawTabIcons(backGraphics);
    drawHeader(backGraphics);
    drawBottomBar(backGraphics);
    drawItems(backGraphics);
    // Only one overlay is drawn per frame: the message box comes first, then a tip, and the toast
    // only when neither is up.
    if (popupState == 1) {
      drawMessageBox(backGraphics);
    } else if (popupState == 2) {
      if (popupTimeout != 0) {
        drawTextBox(backGraphics);
      } else {
        popupState = 0;
        pageHoldCounter = 0;
        idleCounter = 0;
      }
    } else if (toastTimer > 0) {
      drawToast(backGraphics);
    }
    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The two button images sit at the left and right ends of the bar above the bottom edge, and
   * their labels are anchored bottom-centre over each image. The centre icon blinks on even frames
   * and shows, in order of priority, the pending-message icon, the head of the first queued
   * message, or an icon chosen from repeatDelay.
   */
  private void drawBottomBar(Graphics graphics) {
    graphics.drawImage(iconSheet.getBottomBar(), 32, screenHeight - 22, Graphics.LEFT | Graphics.TOP);
    // The right button is the left image flipped.
    graphics.drawRegion(iconSheet.getBottomBar(), 0, 0, iconSheet.getBottomBar().getWidth(), iconSheet.getBottomBar().getHeight(), Sprite.TRANS_MIRROR, screenWidth - 61, screenHeight - 22, Graphics.LEFT | Graphics.TOP);
    graphics.setFont(smallBoldFont);
    graphics.setColor(highlightColor);
    int textY = screenHeight - 4;
    graphics.drawString(KQQMIDlet.strings.leftButtonLabel, 31 + iconSheet.getBottomBar().getWidth() / 2, textY, 32 | 1);
    graphics.drawString(KQQMIDlet.strings.rightButtonLabel, screenWidth - iconSheet.getBottomBar().getWidth() / 2, textY, 32 | 1);
    int centerX = 31 + (screenWidth - 31) / 2;
    int iconY = screenHeight - 5;
    int phase = frameCounter % 2;
    if (KQQMIDlet.contactList.getPendingCount() > 0) {
      if (phase % 2 == 0) {
        iconSheet.drawSysIcon(graphics, centerX - 14 / 2, iconY - 14, 4);
      }
      if (showHint) {
        // Calling this during paint means the message-key tip appears on the first frame that has
        // pending messages, as long as no other overlay is open.
        showPopup(KQQMIDlet.strings.messageKeyTip, false);
      }
    } else {
      long pendingId = KQQMIDlet.contactList.getFirstMsgId();
      if (pendingId > 0L) {
        short kind = KQQMIDlet.dataStore.getStatusOf(pendingId);
        // A negative status from the data store is drawn as status 0.
        if (kind < 0) {
          kind = 0;
        }
        if (phase % 2 == 0) {
          iconSheet.drawHead(graphics, centerX - 14 / 2, iconY - 14, kind, 10);
        }
        if (showHint) {
          showPopup(KQQMIDlet.strings.messageKeyTip, false);
        }
      } else {
        int spare = 0;
        int level;
        switch (repeatDelay) {
          case 10:
            level = 0;
            break;
          case 20:
            level = 3;
            break;
          case 30:
            level = 2;
            break;
          case 40:
            level = 1;
            break;
          default:
            level = 0;
        }
        iconSheet.drawSysIcon(graphics, centerX - 14 / 2, iconY - 14, level);
      }
    }
  }

  /**
   * Draws the fixed frame from theme palette entries 0 to 8. These are the nested borders, the
   * left strip 27 pixels wide for the tabs, the 18-pixel bottom bar, the list area from y = 28,
   * and the header area from y = 5 to 27.
   */
  private void drawFrame(Graphics graphics) {
    graphics.setColor(themeColors[themeIndex][0]);
    graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    graphics.setColor(themeColors[themeIndex][1]);
    graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
    graphics.setColor(themeColors[themeIndex][2]);
    graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
    graphics.drawRect(3, 3, screenWidth - 7, screenHeight - 7);
    graphics.setColor(themeColors[themeIndex][3]);
    graphics.drawLine(31, 4, 31, screenHeight - 2);
    graphics.drawLine(31, 4, screenWidth - 2, 4);
    graphics.drawLine(31, screenHeight - 23, screenWidth - 2, screenHeight - 23);
    graphics.setColor(themeColors[themeIndex][4]);
    graphics.fillRect(4, 4, 27, screenHeight - 8);
    graphics.fillRect(32, screenHeight - 22, screenWidth - 33, 18);
    graphics.setColor(themeColors[themeIndex][5]);
    graphics.fillRect(32, 28, screenWidth - 34, screenHeight - 51);
    graphics.setColor(themeColors[themeIndex][6]);
    graphics.fillRect(32, 5, screenWidth - 34, 23);
    graphics.setColor(themeColors[themeIndex][7]);
    graphics.drawLine(105, 27, screenWidth - 4, 27);
    graphics.setColor(themeColors[themeIndex][8]);
    graphics.drawLine(105, 28, screenWidth - 4, 28);
  }

  private void drawTabIcons(Graphics graphics) {
    for (int tab = 0; tab < 4; tab++) {
      if (tab == currentTab) {
        // Tab images are stacked 32 pixels apart, since tab << 5 is tab * 32. For example, tab 2
        // starts at y = 4 + 64 = 68. The marker is drawn on the current tab only during tab
        // selection.
        graphics.drawImage(iconSheet.getTabImage(themeIndex, 1), 0, 4 + (tab << 5), Graphics.LEFT | Graphics.TOP);
        if (selecting) {
          graphics.drawImage(iconSheet.getTabIcon(1), 3, 8 + (tab << 5), Graphics.LEFT | Graphics.TOP);
        }
      } else {
        graphics.drawImage(iconSheet.getTabImage(themeIndex, 0), 0, 4 + (tab << 5), Graphics.LEFT | Graphics.TOP);
      }
    }
    graphics.drawImage(iconSheet.getTabIcon(0), 12, 10, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * The header is five bands from palette entries 10 to 14, each starting 3 pixels further right,
   * with the tab title right-aligned at the top using anchor 16 | 8, that is TOP | RIGHT. Palette
   * entry 16 colours the title while tab selection is active.
   */
  private void drawHeader(Graphics graphics) {
    graphics.setColor(themeColors[themeIndex][9]);
    graphics.drawLine(32, 5, screenWidth - 3, 5);
    graphics.setColor(themeColors[themeIndex][10]);
    graphics.fillRect(50, 6, screenWidth - 53, 4);
    graphics.setColor(themeColors[themeIndex][11]);
    graphics.fillRect(53, 10, screenWidth - 56, 4);
    graphics.setColor(themeColors[themeIndex][12]);
    graphics.fillRect(56, 14, screenWidth - 59, 4);
    graphics.setColor(themeColors[themeIndex][13]);
    graphics.fillRect(59, 18, screenWidth - 62, 4);
    graphics.setColor(themeColors[themeIndex][14]);
    graphics.fillRect(62, 22, screenWidth - 65, 5);
    graphics.setFont(boldFont);
    if (selecting) {
      graphics.setColor(themeColors[themeIndex][16]);
    } else {
      graphics.setColor(textColor);
    }
    int textX = screenWidth - 8;
    int textY = 7;
    switch (currentTab) {
      case 0:
        graphics.drawString(KQQMIDlet.strings.firstTabTitle, textX, textY, 16 | 8);
        break;
      case 1:
        graphics.drawString(KQQMIDlet.strings.secondTabTitle, textX, textY, 16 | 8);
        break;
      case 2:
        graphics.drawString(KQQMIDlet.strings.thirdTabTitle, textX, textY, 16 | 8);
        break;
      case 3:
        graphics.drawString(KQQMIDlet.strings.fourthTabTitle, textX, textY, 16 | 8);
        break;
    }
  }

  private void drawItems(Graphics graphics) {
    int left = leftMargin;
    int iconX = left + columnGap;
    int textX = iconX + 14 + columnGap;
    // Shake offsets cycle every 4 frames: for example, frame 5 uses phase 1, which moves the icon
    // 3 left and 3 down.
    int[][] offsets = {{0, 0}, {-3, 3}, {0, 0}, {3, 3}};
    int phase = frameCounter % 4;
    int rowWidth = screenWidth - left - 4;
    int rowH = rowHeight;
    graphics.setFont(plainFont);
    // With an empty list, a single highlight bar still marks the first row.
    if (visibleCount == 0) {
      if (selecting) {
        graphics.setColor(themeColors[themeIndex][16]);
      } else {
        graphics.setColor(themeColors[themeIndex][15]);
      }
      graphics.fillRoundRect(left, listTopY, rowWidth, rowH, 10, 10);
    }
    for (int row = 0; row < visibleCount; row++) {
      long itemId = KQQMIDlet.dataStore.getId(currentTab, visibleIds[row]);
      // An id of 0 means the loaded indices no longer match the store. The list is reloaded and
      // the rest of this frame's rows are not drawn.
      if (itemId == 0L) {
        reloadItems();
        return;
      }
      short kind = KQQMIDlet.dataStore.getStatus(currentTab, visibleIds[row]);
      short icon = KQQMIDlet.dataStore.getFace(currentTab, visibleIds[row]);
      int itemX = iconX;
      int itemY = listTopY + row * rowHeight;
      // The highlight follows the cursor row, and the selected entry is always in that row.
      if (scrollTop == row) {
        if (selecting) {
          graphics.setColor(themeColors[themeIndex][16]);
        } else {
          graphics.setColor(themeColors[themeIndex][15]);
        }
        graphics.fillRoundRect(left, itemY, rowWidth, rowH, 10, 10);
      }
      itemY += 3;
      // entries with pending messages shake from frame to frame
      if (KQQMIDlet.contactList.indexOfMessage(itemId) >= 0) {
        itemX += offsets[phase][0];
        itemY += offsets[phase][1];
      }
      iconSheet.drawHead(graphics, itemX, itemY, icon, kind);
      // Status 30 adds an extra system icon and draws the name in warnColor, unless the row is
      // highlighted.
      if (kind == 30) {
        iconSheet.drawSysIcon(graphics, itemX, itemY, 5);
      }
      if (scrollTop == row) {
        graphics.setColor(highlightColor);
      } else if (kind == 30) {
        graphics.setColor(warnColor);
      } else {
        graphics.setColor(textColor);
      }
      String label = KQQMIDlet.dataStore.getName(currentTab, visibleIds[row]);
      if (label.length() == 0) {
        // An entry with an empty name is labelled with its numeric id instead.
        label = new StringBuffer().append("").append(itemId).toString();
      }
      graphics.drawString(label, textX, itemY, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawToast(Graphics graphics) {
    drawTextBox(graphics);
  }

  private void drawMessageBox(Graphics graphics) {
    int fontHeight = plainFont.getHeight();
    int left = padding;
    int top = padding;
    int boxWidth = screenWidth - 2 * padding;
    int boxHeight = screenHeight - 2 * padding;
    // mobileType 1 gets an opaque rounded box. Other types get a translucent fill drawn with alpha
    // processing through drawRGB.
    if (KQQMIDlet.mobileType == 1) {
      graphics.setColor(gradientColors[themeIndex][3]);
      graphics.fillRoundRect(left, top, boxWidth, boxHeight, 10, 10);
      graphics.setColor(highlightColor);
      graphics.fillRoundRect(left + 2, top + 2, boxWidth - 4, boxHeight - 4, 10, 10);
      graphics.setColor(textColor);
    } else {
      // translucent black backdrop
      int[] pixels = new int[boxWidth * boxHeight];
      for (int pixel = 0; pixel < pixels.length; pixel++) {
        pixels[pixel] = 0xAF000000;
      }
      graphics.drawRGB(pixels, 0, boxWidth, left, top, boxWidth, boxHeight, true);
      graphics.setColor(textColor);
      graphics.drawRect(left, top, boxWidth - 2, boxHeight - 2);
      graphics.setColor(highlightColor);
    }
    graphics.setFont(boldFont);
    graphics.drawString(KQQMIDlet.strings.infoTitle, boxWidth / 2, top + textMargin, 1 | 16);
    int messageY = top + (textMargin + boldFont.getHeight());
    graphics.setFont(plainFont);
    int size = hintLines.size();
    // Hint lines are pinned to the bottom of the box. The message lines fill the space between the
    // title and the hints, and messageScroll selects the first one shown.
    int hintY = screenHeight - padding - textMargin - size * fontHeight;
    messageLineCount = messageLines.size();
    messageVisibleLines = (hintY - messageY - textMargin) / fontHeight;
    for (int row = messageScroll; row < messageLineCount && row - messageScroll < messageVisibleLines; row++) {
      graphics.drawString(new String((char[]) messageLines.elementAt(row)), left + textMargin, messageY + textMargin + (row - messageScroll) * fontHeight, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(0xFF0000);
    for (int hint = 0; hint < size; hint++) {
      graphics.drawString(new String((char[]) hintLines.elementAt(hint)), left + textMargin, hintY + hint * fontHeight, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawTextBox(Graphics graphics) {
    // The text is wrapped again on every paint to fit the screen width minus padding, and the box
    // grows upward from the bottom edge. For example, 2 lines of height 16 with padding 4 put the
    // top of the box at screenHeight - 40.
    Vector lines = StringUtil.wrapText(popupText, boldFont, screenWidth - 2 * messagePadding, '\0', 0);
    graphics.setFont(boldFont);
    int lineHeight = boldFont.getHeight();
    int size = lines.size();
    int left = 0;
    int top = screenHeight - size * lineHeight - 2 * messagePadding;
    int width = screenWidth;
    int boxH = screenHeight - top;
    if (KQQMIDlet.mobileType == 1) {
      graphics.setColor(gradientColors[themeIndex][3]);
      // The rounded boxes extend 10 pixels below the bottom edge, so only the top corners are
      // visible on screen.
      graphics.fillRoundRect(left, top, width, boxH + 10, 10, 10);
      graphics.setColor(highlightColor);
      graphics.fillRoundRect(left + 2, top + 2, width - 4, boxH + 10, 10, 10);
      graphics.setColor(textColor);
    } else {
      int[] pixels = new int[width * boxH];
      for (int p = 0; p < pixels.length; p++) {
        pixels[p] = 0xAF000000;
      }
      graphics.drawRGB(pixels, 0, width, left, top, width, boxH, true);
      graphics.setColor(highlightColor);
    }
    for (int p = 0; p < size; p++) {
      // A single line is centred, and wrapped text is left-aligned.
      if (size == 1) {
        graphics.drawString(new String((char[]) lines.elementAt(p)), width / 2, top + messagePadding + p * lineHeight, 1 | 16);
      } else {
        graphics.drawString(new String((char[]) lines.elementAt(p)), left + messagePadding, top + messagePadding + p * lineHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * The toast replaces popupText and runs for 6 ticks. It is drawn only while no other overlay is
   * up, but it shares popupText with the tip.
   */
  public void showToast(String text) {
    popupText = text;
    toastTimer = 6;
  }

  /**
   * The message box opens only if info display is enabled in soundSettings and no other overlay is
   * showing. Otherwise the text is dropped, not queued.
   */
  private void showHint(String text) {
    if (!KQQMIDlet.soundSettings.isInfoEnabled()) {
      return;
    }
    if (popupState == 0) {
      hintLines = StringUtil.wrapText(KQQMIDlet.strings.infoFooter, plainFont, screenWidth - 2 * (padding + textMargin), '\0', 0);
      messageLines = StringUtil.wrapText(text, plainFont, screenWidth - 2 * (padding + textMargin), '\0', 0);
      popupState = 1;
    }
  }

  /**
   * A timed tip lasts 6 visible ticks, after which paint clears it. An untimed tip stays until the
   * next key press. Nothing happens if tips are disabled in soundSettings or another overlay is
   * up.
   */
  private void showPopup(String text, boolean timed) {
    if (!KQQMIDlet.soundSettings.isTipsEnabled()) {
      return;
    }
    if (popupState == 0) {
      if (timed) {
        popupTimeout = 6;
      } else {
        popupTimeout = -1;
      }
      popupText = text;
      popupState = 2;
    }
  }

  /**
   * Jumps to the next entry still needing reading. locate returns its group and its index within
   * that group. Only groups 1 and 2 are handled, and any other group returns without moving.
   */
  public void loadSelected() {
    long itemId = KQQMIDlet.contactList.getNextNeedRead();
    if (itemId == 0L) {
      return;
    }
    int[] info = KQQMIDlet.dataStore.locate(itemId);
    if (info == null) {
      return;
    }
    switch (info[0]) {
      case 1:
        switchTab(1);
        // In tab 1 with sortMode 0, the list is switched to sortMode 1 unless the entry's status
        // is 10 or 30.
        if (sortMode == 0) {
          short kind = KQQMIDlet.dataStore.getStatus(info[0], info[1]);
          if (kind == 10 || kind == 30) {
            break;
          }
          setSortAscending();
        }
        break;
      case 2:
        switchTab(2);
        break;
      default:
        return;
    }
    // Selection goes by the located index. It is done after the tab switch and any re-sort,
    // because both of those reload itemIds.
    selectItemById(info[1]);
    clampScroll();
    if (firstLoad) {
      firstLoad = false;
    }
  }
}
