/*
 * Drives a paged list of the records in one record store (chosen by mode), together with the
 * option menus, the detail form, the info alert and the paged text view reached from that list.
 * onCommand sorts each command by the displayable it came from, and passes unhandled list and form
 * commands on to handleCommand. Every screen change goes through createScreen, which drops the
 * temporary screens, builds the requested state and returns the screen to show. The static
 * mainList, pageStart and currentIndex are shared with MailUtils.pendingItems, whose entries stay
 * index-parallel to the list items. updateCommands rebuilds the command set each time the list or
 * text view returns.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Record list screen with its option menus, detail form and paged text view.
 */
public final class RecordListScreen {
  /**
   * Loaded by openRecord from the entry at currentIndex; the text view, details form and editor
   * menus all work on this object.
   */
  private StoredPage page;             // page of the selected record
  private RecordEntry entry;           // selected record entry
  /**
   * Copied from selection by createScreen while a menu is open, so going back to the previous
   * screen can restore that row.
   */
  private int lastIndex = -1;          // selection of the previous option menu
  /**
   * Used as the index into MailUtils.pendingItems and mainList for every record action in this
   * class.
   */
  public static int currentIndex;      // selected index in the main list

  public int mode;                     // record store of this screen
  /**
   * Values used here: 1 main list, 3 text view, 5 details form, 6, 7, 8 and 10 option menus, 9
   * info alert.
   */
  private byte state;                  // current screen state
  private byte previousState;          // screen state before the last transition
  /**
   * Set only by handleCommand, so the alert OK command and the details back command return to the
   * screen the command came from.
   */
  private byte lastState;              // screen state when the last command came in
  /**
   * True when the option menu was opened by sortCommand, false for filterCommand; menu case 6 uses
   * it to choose how the header fields are rewritten.
   */
  private boolean replaceMode;
  private String name;
  private int pageOffset;              // current page of the text view
  /**
   * Slots 4p to 4p+2 hold the start position of page p; slot 4p+3 holds page.bytesRead after page
   * p was built, and the next page starts from that.
   */
  private Vector history = null;       // four Integers per page: scrollOffset, segmentIndex, charPosition, bytesRead

  public List menuList;                // temporary option menu
  /**
   * Read as the chosen row of the open option menu and saved into lastIndex by createScreen.
   */
  public int selection;
  public static List mainList;         // list of records

  private Form form;                   // detail form or text view
  private Alert alert;                 // alert with commands
  protected FileBrowser worker = null;
  /**
   * Filled by createChoiceList so that choices[selection] gives the record store behind the chosen
   * row.
   */
  private byte[] choices;              // record stores offered in the move menu
  /**
   * Moves in steps of 50, the number of entries loaded into one list page.
   */
  public static int pageStart = 0;     // index of the first record shown in the main list

  /**
   * @param  mode      record store to be used
   * @param  showList  shows the list at once
   */
  public RecordListScreen(int mode, boolean showList) {
    // Builds the list through createScreen(1); on any failure an error alert is shown over
    // EMCL3.mainList and EMCL3.listMenu is cleared.
    this.mode = mode;
    // A null mainList makes createScreen case 1 reload the entries from the store, starting at
    // pageStart.
    mainList = null;
    try {
      mainList = (List) createScreen((byte) 1, 0, 0);
      if (showList) {
        EMCL3.app.displayController.showAlertThen(null, mainList);
      }
    } catch (Exception e) {
      MailUtils.showAlertFor(e.getMessage(), EMCL3.mainList, AlertType.ERROR, Alert.FOREVER);
      EMCL3.listMenu = null;
    }
  }

  /**
   * List item and form commands handler.
   * @param  c  user selected command
   * @param  d  source displayable where the action was made
   * @return true when the screen was closed
   */
  public final synchronized boolean onCommand(Command c, Displayable d) {
    // cancelled becomes the return value and, when true, makes every screen and command be
    // released after the try block.
    boolean cancelled = false;
    boolean active = false;
    try {
      // With a worker present, active is its isActive result; an inactive worker, or one that
      // consumes the command, is dropped and the text view is rebuilt. If the worker consumed the
      // command, active stays true, so the dispatch below is skipped.
      if (worker != null && (!(active = worker.isActive()) || worker.handleCommand(c, d))) {
        worker = null;
        EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 3, 0, -1));
      }
      // Only when no worker took the command is it dispatched by its source displayable.
      if (!active) {
        if (d == mainList) {
          if (c == EMCL3.app.backCommand) {
            // Closing the list resets pageStart to 0, so reopening the screen starts on the first
            // page.
            cancelled = true;
            EMCL3.listMenu = null;
            pageStart = 0;
            EMCL3.app.displayController.showAlertThen(null, EMCL3.app.getDisplayable());
          } else if (c == EMCL3.app.nextCommand) {
            // Example: pageStart 50 becomes 100; mainList is nulled so createScreen loads entries
            // 100 to 149.
            pageStart += 50;
            mainList = null;
            EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, 0, -1));
          } else if (c == EMCL3.app.prevCommand) {
            // Example: pageStart 30 gives max(-20, 0) = 0, so paging back never goes below the
            // first entry.
            pageStart = Math.max(pageStart - 50, 0);
            mainList = null;
            EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, 0, -1));
          } else if (c == EMCL3.app.newCommand) {
            EMCL3.dialog = new MailTask((byte) 11, mode);
            EMCL3.dialog.start2();
          } else {
            // List.SELECT_COMMAND and the record commands land here.
            handleCommand(c);
          }
        } else if (d == menuList) {
          if (c == EMCL3.app.backCommand) {
            // Both arguments are evaluated before createScreen resets lastIndex and previousState,
            // so the saved values are the ones restored.
            EMCL3.app.displayController.showAlertThen(null, createScreen(previousState, 0, lastIndex));
            menuList = null;
          } else {
            // state is the menu currently shown.
            switch (state) {
              case 6: {
                removeCommands();
                // Row 0 starts the editor with empty text; row 1 rereads the body unless the entry
                // has flag 262144.
                if (selection == 0) {
                  page.text = "";
                  page.segmentIndex = -1;
                } else {
                  if (entry.hasFlag(262144)) {
                    page.text = "";
                    page.segmentIndex = -1;
                  } else {
                    page.segmentIndex = 0;
                    page.scrollOffset = 0;
                    page.charPosition = 0;
                    // Release the old text before reading it again.
                    page.text = null;
                    System.gc();
                    // Reads up to 4500 units of text from the start under the current name.
                    page.text = page.readText(4500, name, 0);
                  }
                  System.gc();
                }
                // With storeId set to -1 the edited page is not tied to the stored record.
                page.storeId = -1L;
                if (replaceMode) {
                  if (page.category.length() > 0) {
                    page.title = page.category;
                  }
                  page.subtitle = MailUtils.replaceAddress(page.language, page.subtitle, page.title);
                  page.author = MailUtils.replaceAddress(page.language, page.author, null);
                  page.copyright = MailUtils.replaceAddress(page.language, page.copyright, null);
                  System.gc();
                } else {
                  if (page.category.length() > 0) {
                    page.subtitle = page.category;
                  } else {
                    page.subtitle = page.title;
                  }
                  page.author = "";
                  page.copyright = "";
                }
                page.title = "";
                // The case-insensitive check keeps the Strings.get(127) prefix from being added
                // twice when the action is repeated.
                if (!page.content.toUpperCase().startsWith(Strings.get(127).toUpperCase())) {
                  page.content = Strings.get(127) + page.content;
                }
                RecordEntry nre;
                (nre = new RecordEntry()).type = 0;
                form = null;
                System.gc();
                // The list state and its commands are restored before the editor is built, so both
                // the success path and the ProtocolException path leave the list usable.
                state = 1;
                updateCommands((byte) 1, false);
                int stateType;
                // Record store 3 opens the editor with state type 3; every other store uses 5.
                if (mode == 3) {
                  stateType = 3;
                } else {
                  stateType = 5;
                }
                try {
                  EMCL3.menu = new RecordEditor(mainList, page, nre, stateType, (byte) 1, name);
                } catch (ProtocolException p) {
                  state = 1;
                  updateCommands((byte) 1, false);
                  Alert alertBox = MailUtils.createInfoAlert(p.getMessage(), 3000);
                  EMCL3.app.displayController.showAlertThen(alertBox, mainList);
                  EMCL3.menu = null;
                }
                System.gc();
                break;
              }
              case 7:
                // Moves the selected entry to the store behind the chosen row; deleteRecord then
                // confirms and shows the list again.
                entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
                deleteRecord(currentIndex, entry, choices[selection], true);
                choices = null;
                System.gc();
                break;
              case 8:
                // The chosen name is later passed to createTextForm and readText; when a page is
                // open it is reloaded without marking the entry opened.
                name = MailUtils.entryNames[selection];
                if (page != null) {
                  entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
                  page = openRecord(entry, false);
                }
                // Action 0 makes showPage restart the text view at page 0.
                EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 3, 0, -1));
                break;
              case 10: {
                removeCommands();
                // The chosen row is read before the entry is moved.
                int stateAction = selection;
                entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
                // The entry always goes to record store 5 without a confirmation; row 0 then
                // starts MailTask 3 with it, and row 1 shows a confirmation over the list.
                deleteRecord(currentIndex, entry, 5, false);
                if (stateAction == 0) {
                  EMCL3.dialog = new MailTask((byte) 3, entry);
                  EMCL3.dialog.start2();
                  state = 1;
                  updateCommands((byte) 1, false);
                } else if (stateAction == 1) {
                  state = 1;
                  updateCommands((byte) 1, false);
                  EMCL3.app.displayController.showAlertThen(MailUtils.createConfirmAlert(Strings.get(93), 1500), mainList);
                }
                page = null;
                entry = null;
                System.gc();
                break;
              }
              default:
                handleCommand(c);
                break;
            }
          }
        } else if (d == alert) {
          if (c == EMCL3.app.okCommand) {
            // lastState is the screen the info command came from; returning to 3 restarts the text
            // view at page 0.
            switch (lastState) {
              case 1:
                page = null;
                EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, 0, -1));
                break;
              case 3:
                EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 3, 0, -1));
                break;
              default:
                break;
            }
          } else if (c == EMCL3.app.deleteCommand) {
            // Keep the selection on the previous item after the delete.
            if (currentIndex > 0) {
              // Example: deleting item 4 selects item 3 first; at index 0 the selection stays.
              mainList.setSelectedIndex(currentIndex - 1, true);
            }
            entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
            // The store record, the list item and the pendingItems entry are removed together, so
            // the list and the vector stay index-parallel.
            StoredPage.delete(entry, mode, true);
            removeItem(currentIndex);
            Alert alertBox = MailUtils.createConfirmAlert(Strings.get(44), 1500);
            EMCL3.app.displayController.showAlert(alertBox);
            // When the last item on this page was deleted, RecordEntry.clampIndex recomputes
            // pageStart before the list is reloaded.
            if (mainList.size() == 0) {
              mainList = null;
              pageStart = RecordEntry.clampIndex(mode, pageStart);
              EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, 0, -1));
            } else {
              mainList = null;
              EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, 0, -1));
            }
            entry = null;
            page = null;
            System.gc();
          }
        } else if (d == form) {
          if (c == EMCL3.app.backCommand) {
            // Back from the text view releases the page and returns to the list; back from details
            // returns to lastState with the saved menu row.
            switch (state) {
              case 3:
                page = null;
                entry = null;
                System.gc();
                EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, 0, -1));
                break;
              case 5:
                EMCL3.app.displayController.showAlertThen(null, createScreen(lastState, 0, lastIndex));
                break;
              default:
                break;
            }
          } else {
            handleCommand(c);
          }
        }
      }
    } catch (Exception e) {
      // Any failure shows an error over the list and puts the list commands back.
      MailUtils.showAlertFor(e.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
      state = 1;
      updateCommands((byte) 1, false);
    }
    // Done after the try so the screens are released even when the close path threw.
    if (cancelled) {
      clearScreens(true);
    }
    return cancelled;
  }

  /**
   * Screen transition handler.
   * @param state     screen state to show
   * @param action    paging direction for the text view
   * @param newIndex  index to select in the option menu, if not negative
   * @return the screen to show
   */
  protected final Displayable createScreen(byte state, int action, int newIndex) {
    Displayable d = null;
    // lastIndex keeps the menu row only while a menu is open; any other screen leaves it at -1.
    lastIndex = -1;
    if (menuList != null) {
      lastIndex = selection;
    }
    // Clearing menuList, alert and form first means the only one left non-null at the end is the
    // one this call builds.
    clearScreens(false);
    // previousState is the state shown before this call, which the menu back command returns to.
    previousState = this.state;
    switch (state) {
      case 1:
        try {
          // An existing list is reused as is; only a null list makes a new pendingItems vector and
          // loads one page of entries.
          if (mainList == null) {
            MailUtils.pendingItems = new Vector();
            mainList = createList(StoredPage.getTypeTitle(mode), mode, pageStart, List.IMPLICIT, MailUtils.pendingItems, mainList == null);
            mainList.addCommand(EMCL3.app.backCommand);
          }
          this.state = state;
          removeCommands();
          // Commands are attached only when the page holds entries; an empty list shows just the
          // back command.
          if (MailUtils.pendingItems != null && MailUtils.pendingItems.size() > 0) {
            updateCommands((byte) 1, false);
          }
        } catch (Exception e) {
          // A load failure shows an error over EMCL3.mainList and clears EMCL3.listMenu.
          Alert alertBox = MailUtils.createErrorAlert(e.getMessage(), Alert.FOREVER);
          EMCL3.app.displayController.showAlertThen(alertBox, EMCL3.mainList);
          EMCL3.listMenu = null;
        }
        break;
      case 3:
        // action 0, -1 or 1 selects the first, previous or next page.
        showPage(action);
        break;
      case 5:
        form = null;
        // Needs page loaded, as the refresh command does before asking for state 5.
        form = page.createDetailsForm(name);
        form.addCommand(EMCL3.app.backCommand);
        break;
      case 6:
        menuList = new List(Strings.get(90), List.IMPLICIT);
        menuList.setFitPolicy(List.TEXT_WRAP_ON);
        menuList.append(Strings.get(113), null);
        menuList.append(Strings.get(125), null);
        // ensureCommand reuses or creates the select command, so a menu row fires it directly.
        menuList.setSelectCommand(EMCL3.app.selectCommand = MailUtils.ensureCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0));
        menuList.addCommand(EMCL3.app.backCommand);
        break;
      case 7:
        // Three slots suffice because createChoiceList offers at most the three stores 1 to 3.
        choices = new byte[3];
        menuList = createChoiceList(choices, mode);
        break;
      case 8:
        // The selection list gets the uppercased body charset when a page is open, else null.
        menuList = MailUtils.createSelectionList(page != null ? page.getBodyCharset().toUpperCase() : null);
        break;
      case 9:
        // The delete command is of type OK and the ok command of type BACK; onCommand's alert
        // branch handles both.
        alert = MailUtils.createAlertWithCommands(Strings.get(19), EMCL3.app,
            EMCL3.app.deleteCommand = MailUtils.ensureCommand(EMCL3.app.deleteCommand, Strings.get(159), Command.OK, 0),
            EMCL3.app.okCommand = MailUtils.ensureCommand(EMCL3.app.okCommand, Strings.get(164), Command.BACK, 1));
        break;
      case 10:
        menuList = MailUtils.createOptionList();
        break;
      default:
        break;
    }
    this.state = state;
    // The first non-null screen wins in the order menu, alert, form, list; for state 3 or 5 that
    // is the new form, for state 1 the main list.
    if (menuList != null) {
      menuList.setCommandListener(EMCL3.app);
      // newIndex is applied only to a menu; -1 keeps the default first row.
      if (newIndex >= 0) {
        menuList.setSelectedIndex(newIndex, true);
      }
      d = menuList;
    } else if (alert != null) {
      alert.setCommandListener(EMCL3.app);
      d = alert;
    } else if (form != null) {
      form.setCommandListener(EMCL3.app);
      d = form;
    } else if (mainList != null) {
      mainList.setCommandListener(EMCL3.app);
      d = mainList;
    }
    System.gc();
    return d;
  }

  /**
   * Builds the text view for the current page.
   * @param newIndex  0 for the first page, -1 for the previous one, 1 for the next one
   */
  private void showPage(int newIndex) {
    // Moves pageOffset, restores or records the page start positions in history, builds the form
    // and records the end position.
    System.gc();
    if (newIndex == 0) {
      pageOffset = 0;
    } else if (newIndex == -1 && pageOffset > 0) {
      pageOffset--;
    } else if (newIndex == 1 && page.segmentIndex != -1) {
      pageOffset++;
    }
    // Example: pageOffset 2 gives offset 8, the first history slot of page 2.
    int offset = pageOffset * 4;
    int charPosition = 0;
    // A forward step to a page not yet in history: with 4 slots and pageOffset 1, (4 - 4) / 4 = 0
    // < 1, so page 1 is new.
    if (newIndex == 1 && (history.size() - 4) / 4 < pageOffset) {
      // New page: remember where it starts.
      history.addElement(new Integer(page.scrollOffset));
      history.addElement(new Integer(page.segmentIndex));
      history.addElement(new Integer(page.charPosition));
      // offset - 1 is slot 3 of the previous page, the bytesRead recorded after building it, so
      // the new page starts there.
      charPosition = ((Integer) history.elementAt(offset - 1)).intValue();
    } else if (pageOffset == 0 || newIndex == -1 || (newIndex == 1 && page.segmentIndex == -1)) {
      page.scrollOffset = ((Integer) history.elementAt(offset)).intValue();
      page.segmentIndex = ((Integer) history.elementAt(offset + 1)).intValue();
      page.charPosition = ((Integer) history.elementAt(offset + 2)).intValue();
      if (pageOffset != 0) {
        if (newIndex == -1) {
          // Going back, the page starts at the end position saved for the page before it; forward
          // at the end of the text, slot offset + 3 of this page is used.
          charPosition = ((Integer) history.elementAt(offset - 1)).intValue();
        } else {
          charPosition = ((Integer) history.elementAt(offset + 3)).intValue();
        }
      }
    } else {
      // A forward step to a page already in history keeps the page fields as they are and starts
      // at the end position of the page before.
      charPosition = ((Integer) history.elementAt(offset - 1)).intValue();
    }
    // form must be set before updateCommands, because attachCommand adds every non-list command to
    // form.
    form = page.createTextForm(pageOffset, name, charPosition);
    updateCommands((byte) 3, page.segmentIndex != -1);
    form.addCommand(EMCL3.app.backCommand);
    if (page != null) {
      charPosition = page.bytesRead;
    }
    // End positions are recorded only on forward steps or at page 0, so a backward step never
    // overwrites them.
    if (newIndex == 1 || (newIndex == 0 && pageOffset == 0)) {
      // Example: a new page 1 leaves 7 slots after its three starts, so its end position is
      // appended as slot 7; a revisit finds 8 slots and overwrites slot 7.
      if (history.size() >= offset + 4) {
        history.setElementAt(new Integer(charPosition), offset + 4 - 1);
      } else {
        history.addElement(new Integer(charPosition));
      }
    }
    System.gc();
  }

  /**
   * Releases the temporary screens; on close also the commands and the list.
   * @param close  releases everything
   */
  private void clearScreens(boolean close) {
    // Listeners are removed before the references are dropped, so a discarded screen no longer
    // sends commands to EMCL3.app.
    if (menuList != null) {
      menuList.setCommandListener(null);
      menuList = null;
    }
    if (alert != null) {
      alert.setCommandListener(null);
      alert = null;
    }
    if (form != null) {
      form.setCommandListener(null);
      form = null;
    }
    // Closing also stops the worker, nulls the listed shared command fields so ensureCommand
    // creates them afresh next time, and drops the shared list and pendingItems.
    if (close) {
      if (mainList != null) {
        mainList.setCommandListener(null);
      }
      if (worker != null) {
        worker.reset(true);
        worker = null;
      }
      EMCL3.app.openCommand = null;
      EMCL3.app.infoCommand = null;
      EMCL3.app.detailsCommand = null;
      EMCL3.app.printCommand = null;
      EMCL3.app.filterCommand = null;
      EMCL3.app.archiveCommand = null;
      EMCL3.app.markReadCommand = null;
      EMCL3.app.importCommand = null;
      EMCL3.app.viewCommand = null;
      EMCL3.app.sortCommand = null;
      EMCL3.app.tagCommand = null;
      EMCL3.app.homeCommand = null;
      EMCL3.app.backToListCommand = null;
      EMCL3.app.cancelCommand = null;
      EMCL3.app.replyCommand = null;
      EMCL3.app.refreshCommand = null;
      EMCL3.app.deleteCommand = null;
      MailUtils.pendingItems = null;
      page = null;
      entry = null;
      name = null;
      history = null;
      choices = null;
      mainList = null;
    }
    System.gc();
  }

  /**
   * Handles the commands for the list items and the text view.
   * @param c  selected command
   */
  public final void handleCommand(Command c) {
    // Records the source state before any screen change, for the alert OK and details back paths.
    lastState = state;
    if (c == List.SELECT_COMMAND) {
      // The implicit list's default select is mapped to the app's select command so it reaches the
      // select branch.
      c = EMCL3.app.selectCommand;
    }
    try {
      if (c == EMCL3.app.homeCommand) {
        // Action -1 rebuilds the text view one page back.
        EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 3, -1, -1));
      } else if (c == EMCL3.app.backToListCommand || (EMCL3.app.cancelCommand != null && c == EMCL3.app.cancelCommand)) {
        // Action 1 moves the text view forward a page; cancelCommand is compared only while it is
        // set.
        EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 3, 1, -1));
      } else if (c == EMCL3.app.infoCommand) {
        // The state 9 alert returns through onCommand's alert branch, which uses lastState.
        EMCL3.app.displayController.showErrorAlert((Alert) createScreen((byte) 9, 0, -1));
      } else if (c == EMCL3.app.markReadCommand) {
        entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
        // Only an entry whose type isn't 1 is changed: flag 256 is dropped, 128 and 131072 are
        // added, the item is redrawn and the entry is saved.
        if (entry.type != 1) {
          entry.type = 1;
          entry.removeFlag(256);
          entry.addFlag(128);
          entry.addFlag(131072);
          addItem(mainList, true, currentIndex, entry);
          RecordEntry.saveEntry(entry, mode);
        }
        Alert alertBox = MailUtils.createConfirmAlert(Strings.get(134), 1500);
        // The confirmation is followed by the existing list, since mainList is not null here.
        EMCL3.app.displayController.showAlertThen(alertBox, createScreen((byte) 1, 0, 0));
      } else if (c == EMCL3.app.filterCommand || c == EMCL3.app.sortCommand) {
        entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
        // Opening marks the entry; the decoded header becomes the content the option menu works
        // on.
        page = openRecord(entry, true);
        page.content = MailUtils.decodeHeader(page, page.encodedBody, name);
        // replaceMode tells menu case 6 to keep and rewrite the addresses instead of clearing
        // them.
        replaceMode = c == EMCL3.app.sortCommand;
        Displayable screen = createScreen((byte) 6, 0, 0);
        EMCL3.app.displayController.showAlertThen(null, screen);
      } else if (c == EMCL3.app.archiveCommand) {
        // The list commands are removed while the editor is built and restored once it exists or
        // fails.
        removeCommands();
        Thread.yield();
        entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
        page = openRecord(entry, true);
        page.content = MailUtils.decodeHeader(page, page.encodedBody, name);
        page.subtitle = "";
        page.author = "";
        page.copyright = "";
        page.title = "";
        // The Strings.get(117) prefix is added only when the content doesn't already start with
        // it, compared in upper case.
        if (!page.content.toUpperCase().startsWith(Strings.get(117).toUpperCase())) {
          page.content = Strings.get(117) + page.content;
        }
        // An entry with flag 262144 gets empty text and segmentIndex -1; otherwise up to 4500
        // units are read from the start.
        if (entry.hasFlag(262144)) {
          page.text = "";
          page.segmentIndex = -1;
        } else {
          page.segmentIndex = 0;
          page.scrollOffset = 0;
          page.charPosition = 0;
          page.text = null;
          System.gc();
          page.text = page.readText(4500, name, 0);
        }
        RecordEntry nre;
        (nre = new RecordEntry(entry, true, true)).type = 0;
        System.gc();
        form = null;
        System.gc();
        try {
          // The copy of the entry with type 0 goes to the editor in editor mode 2 for this store.
          EMCL3.menu = new RecordEditor(mainList, page, nre, mode, (byte) 2, name);
          state = 1;
          updateCommands((byte) 1, false);
        } catch (ProtocolException p) {
          state = 1;
          updateCommands((byte) 1, false);
          Alert alertBox = MailUtils.createInfoAlert(p.getMessage(), 3000);
          EMCL3.app.displayController.showAlertThen(alertBox, mainList);
          EMCL3.menu = null;
        }
      } else if (c == EMCL3.app.importCommand) {
        removeCommands();
        // MailTask 3 is started here without an entry, unlike the view command for store 5.
        EMCL3.dialog = new MailTask((byte) 3);
        EMCL3.dialog.start2();
        state = 1;
        updateCommands((byte) 1, false);
      } else if (c == EMCL3.app.viewCommand) {
        // Store 4 shows option menu 10; store 5 starts MailTask 3 with the entry; other stores
        // ignore the command.
        switch (mode) {
          case 4:
            EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 10, 0, 0));
            break;
          case 5:
            removeCommands();
            page = null;
            entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
            EMCL3.dialog = new MailTask((byte) 3, entry);
            EMCL3.dialog.start2();
            state = 1;
            updateCommands((byte) 1, false);
            break;
          default:
            break;
        }
      } else if (c == EMCL3.app.openCommand) {
        removeCommands();
        Thread.yield();
        entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
        // Unlike archive, open reads up to 5000 units of text and uses editor mode 3.
        page = openRecord(entry, true);
        page.content = MailUtils.decodeHeader(page, page.encodedBody, name);
        RecordEntry nre = new RecordEntry(entry, true, true);
        if (entry.hasFlag(262144)) {
          page.text = "";
        } else {
          page.segmentIndex = 0;
          page.scrollOffset = 0;
          page.charPosition = 0;
          page.text = page.readText(5000, name, 0);
        }
        Thread.yield();
        try {
          EMCL3.menu = new RecordEditor(mainList, page, nre, mode, (byte) 3, name);
          // After the editor is built, its copy of the entry replaces the one in pendingItems, so
          // later actions on that row use it.
          MailUtils.pendingItems.setElementAt(nre, currentIndex);
          entry = null;
          state = 1;
          updateCommands((byte) 1, false);
        } catch (ProtocolException p) {
          state = 1;
          updateCommands((byte) 1, false);
          Alert alertBox = MailUtils.createInfoAlert(p.getMessage(), 3000);
          EMCL3.app.displayController.showAlertThen(alertBox, mainList);
          EMCL3.menu = null;
        }
        Thread.yield();
      } else if (c == EMCL3.app.tagCommand) {
        EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 7, 0, 0));
      } else if (c == EMCL3.app.removeCommand) {
        // From now on onCommand first offers each command to this worker until it finishes or
        // consumes one.
        worker = new FileBrowser((byte) 1, page);
      } else if (c == EMCL3.app.replyCommand) {
        EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 8, 0, -1));
      } else if (c == EMCL3.app.refreshCommand) {
        // In the list state the page is loaded without marking the entry opened; from the text
        // view the current page is used for the details form.
        if (state == 1) {
          entry = null;
          page = null;
          System.gc();
          entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
          page = openRecord(entry, false);
        }
        EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 5, 0, -1));
      } else if (c == EMCL3.app.selectCommand) {
        name = null;
        entry = (RecordEntry) MailUtils.pendingItems.elementAt(currentIndex);
        // Selecting marks the entry opened and resets the read position to the start.
        page = openRecord(entry, true);
        page.segmentIndex = 0;
        page.scrollOffset = 0;
        page.charPosition = 0;
        // Start a new page history with the first page.
        history = null;
        System.gc();
        history = new Vector();
        // The four zeros are page 0's start positions and its end slot, which showPage(0) then
        // fills with bytesRead.
        history.addElement(new Integer(0));
        history.addElement(new Integer(0));
        history.addElement(new Integer(0));
        history.addElement(new Integer(0));
        EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 3, 0, -1));
      }
    } catch (Throwable t) {
      String errorMessage = t.getMessage();
      // An invalid record ID means the record is gone, so the entry is deleted from the store and
      // list and the list is reloaded.
      if (t instanceof InvalidRecordIDException) {
        errorMessage = Strings.get(44);
        StoredPage.delete(entry, mode, true);
        removeItem(currentIndex);
        // The index is read after the item was removed.
        int index = mainList.getSelectedIndex();
        mainList = null;
        // createScreen applies newIndex only to menus, so the list selection is restored below
        // when the index is still in range.
        mainList = (List) createScreen((byte) 1, -1, index > 0 ? index : 0);
        if (mainList != null && index > 0 && index < mainList.size()) {
          mainList.setSelectedIndex(index, true);
        }
      } else {
        if (t instanceof RecordStoreFullException) {
          // A full store gets its own message; other failures keep the exception message and put
          // the list commands back.
          errorMessage = Strings.get(141);
        }
        state = 1;
        updateCommands((byte) 1, false);
      }
      MailUtils.showAlertFor(errorMessage, mainList, AlertType.ERROR, Alert.FOREVER);
    }
  }

  /**
   * Replaces the list item at the given index.
   */
  protected static final void addItem(List list, boolean multiline, int index, RecordEntry entry) {
    // Always replaces, never appends.
    setItem(list, multiline, false, index, entry);
  }

  /**
   * Appends the entry, or replaces the item at the current index.
   */
  protected static final void addItem(List list, boolean multiline, boolean append, RecordEntry entry) {
    // Without append, the item at currentIndex is replaced.
    setItem(list, multiline, append, currentIndex, entry);
  }

  /**
   * Builds the two-line text of a list item.
   * @param list       list to update
   * @param multiline  list is an implicit list
   * @param append     append to the end of the list instead of replacing
   * @param index      index of the replaced item
   * @param entry      record entry of the item
   */
  private static void setItem(List list, boolean multiline, boolean append, int index, RecordEntry entry) {
    // Flag 131072 selects the shorter lengths stored in the entry for both lines, and the font
    // chosen by styleItem.
    boolean bold = RecordEntry.hasFlag(entry, 131072);
    String title = formatItemText(entry, true, bold, multiline);
    // The item text is the title line, a newline, then the note line.
    String note = title + "\n" + formatItemText(entry, false, bold, multiline);
    if (append) {
      list.append(note, EMCL3.iconFor(entry));
      // Appended items are not styled here; createList styles them through fillList when custom
      // items are supported.
      return;
    }
    list.set(index, note, EMCL3.iconFor(entry));
    styleItem(list, entry, index);
  }

  /**
   * Cuts a line of a list item to the length stored in the entry.
   * @param entry      record entry of the item
   * @param firstLine  title line or note line
   * @param flagged    entry has the font flag set
   * @param multiline  list is an implicit list
   */
  private static String formatItemText(RecordEntry entry, boolean firstLine, boolean flagged, boolean multiline) {
    // The length slot in entry.data starts at 0 for the title and 5 for the note, adds 2 when
    // flagged and 1 for a non-implicit list.
    int base = firstLine ? 0 : 5;
    int withFlag = flagged ? base + 2 : base;
    int lengthIndex = multiline ? withFlag : withFlag + 1;
    // Example: note line, flagged, implicit list gives slot 5 + 2 = 7; the limit for the note
    // comes from data[11].
    byte limit = firstLine ? entry.data[10] : entry.data[11];
    String s = firstLine ? entry.title : entry.note;
    // Math.min keeps the cut within the string; e.g. title "Hello world" with data[0] = 5 gives
    // "Hello".
    String text = s.substring(0, Math.min(s.length(), entry.data[lengthIndex]));
    if (text == null || text.length() == 0) {
      // An empty cut becomes a single space, so the list line is never blank.
      text = " ";
    }
    // When the cut text is shorter than the limit, Strings.get(22) is appended; e.g. "Hello" with
    // a limit of 8 gets it.
    if (text.length() < limit) {
      text = text + Strings.get(22);
    }
    return text;
  }

  /**
   * Sets the fonts of all list items.
   * @param list   main list
   * @param items  record entries of the list
   */
  public static final void fillList(List list, Vector items) {
    // Item i is styled from entry i, so list and vector must be in the same order.
    int size = items.size();
    for (int i = 0; i < size; i++) {
      styleItem(list, (RecordEntry) items.elementAt(i), i);
    }
  }

  /**
   * Sets the font of a list item by the entry flags.
   */
  public static final void styleItem(List list, RecordEntry entry, int index) {
    // Entries with flag 131072 get the small font; all others get the bold font.
    if (RecordEntry.hasFlag(entry, 131072)) {
      list.setFont(index, MailUtils.smallFont);
      return;
    }
    list.setFont(index, MailUtils.boldFont);
  }

  /**
   * Loads the page of a record entry and updates the entry flags.
   * @param entry  record entry to load
   * @param open   the record is opened
   */
  private StoredPage openRecord(RecordEntry entry, boolean open) throws IOException, RecordStoreException, ProtocolException {
    // The entry is only updated when the record is opened or stored compressed; a plain load just
    // returns the page.
    StoredPage page = StoredPage.load(entry, entry.type, mode);
    if (open || page.compressed) {
      // Flag 64 is set and then cleared again when the page has segment names or attachment URLs.
      RecordEntry.addFlag(entry, 64);
      String[] storeNames = page.getAttachmentUrls(2);
      if (page.hasSegmentNames || storeNames != null && storeNames.length > 0) {
        RecordEntry.removeFlag(entry, 64);
      }
      if (open) {
        // Opening sets type 0 and flag 131072, which styleItem shows with the small font.
        entry.type = 0;
        RecordEntry.addFlag(entry, 131072);
      }
      // The compressed state is kept before it is cleared, so the body is still read after the
      // save.
      boolean compressed = page.compressed;
      if (page.compressed) {
        page.compressed = false;
        // A compressed page is stored again uncompressed together with the entry; otherwise only
        // the entry is saved.
        StoredPage.savePage(page, entry, mode, false, true, -1L, true, null, true);
      } else {
        RecordEntry.saveEntry(entry, mode);
      }
      // Redraws the item at currentIndex, which is why every caller passes the entry taken from
      // pendingItems at currentIndex.
      addItem(mainList, true, false, entry);
      if (compressed) {
        page.readBody(0, true);
      }
    }
    return page;
  }

  /**
   * Removes an item from the list and from the pending entries.
   * @param index  index of the item
   */
  private void removeItem(int index) {
    // The list item and the pendingItems entry are removed together to keep them index-parallel.
    mainList.delete(index);
    MailUtils.pendingItems.removeElementAt(index);
    // Once the page has no entries the record commands are removed from the list.
    if (MailUtils.pendingItems.size() < 1) {
      removeCommands();
    }
  }

  /**
   * Moves a record entry to another record store.
   * @param index    list index of the entry
   * @param entry    record entry to move
   * @param type     target record store
   * @param confirm  shows a confirmation and the list again
   */
  private void deleteRecord(int index, RecordEntry entry, int type, boolean confirm) throws RecordStoreException, IOException, ProtocolException {
    // insertEntry puts the entry into store type; a null entry skips the move but still confirms
    // when asked.
    if (entry != null) {
      RecordEntry.insertEntry(mode, type, entry, true);
      removeItem(index);
    }
    if (confirm) {
      // The confirmation names the target store through its plain type label and shows for 1500
      // ms.
      Alert alertBox = MailUtils.createConfirmAlert(Strings.format(121, new String[] { StoredPage.getPlainTypeLabel(type) }), 1500);
      EMCL3.app.displayController.showAlert(alertBox);
      // The list is not nulled, so the existing list is shown with the moved item already removed.
      EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, 0, -1));
    }
    System.gc();
  }

  /**
   * @return main list of records
   */
  public final List getMainList() {
    return mainList;
  }

  /**
   * Replaces a command on the main list or adds it to the form.
   * @param c         previous command or null
   * @param label     command label
   * @param style     command type
   * @param priority  command priority
   * @param type      1 for the main list, else the form
   * @return the new command
   */
  public final Command attachCommand(Command c, String label, int style, int priority, byte type) {
    // ensureCommand reuses or creates the command; the old one is removed from mainList even when
    // the new one goes to the form.
    Command command = MailUtils.ensureCommand(c, label, style, priority);
    if (c != null) {
      mainList.removeCommand(c);
    }
    if (type == 1) {
      // An OK command on the list becomes its select command, so selecting an item fires it.
      if (style == Command.OK) {
        mainList.setSelectCommand(command);
      } else {
        mainList.addCommand(command);
      }
    } else {
      // Any other state adds the command to form, which must already exist.
      form.addCommand(command);
    }
    return command;
  }

  /**
   * Sets the commands for the record store and screen state.
   * @param state       1 for the main list, 3 for the text view
   * @param incomplete  more text follows
   */
  public final void updateCommands(byte state, boolean incomplete) {
    // An empty list gets no commands, leaving only back.
    if (state == 1 && mainList.size() <= 0) {
      return;
    }
    // priority is for the next optional command, so commands added only in some states stay
    // in order. Its final value is passed on so next and previous come after them.
    int priority = 0;
    // Worked example for store 1 in the list state: sort 8, archive 9, tag 10, mark read 11, new
    // 12, refresh 13, then priority 14 goes to the paging commands.
    switch (mode) {
      case 1:
        if (state == 1) {
          EMCL3.app.selectCommand = attachCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0, state);
          EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 6, state);
          EMCL3.app.filterCommand = attachCommand(EMCL3.app.filterCommand, Strings.get(126), Command.ITEM, 7, state);
        } else {
          EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 1, state);
          if (incomplete) {
            // In the text view of store 1 the filter command is an item while text remains, and
            // the OK command with label 199 once the text is complete.
            EMCL3.app.filterCommand = attachCommand(EMCL3.app.filterCommand, Strings.get(126), Command.ITEM, 2, state);
          } else {
            EMCL3.app.filterCommand = attachCommand(EMCL3.app.filterCommand, Strings.get(199), Command.OK, 0, state);
          }
        }
        priority = 8;
        EMCL3.app.sortCommand = attachCommand(EMCL3.app.sortCommand, Strings.get(128), Command.ITEM, priority++, state);
        EMCL3.app.archiveCommand = attachCommand(EMCL3.app.archiveCommand, Strings.get(116), Command.ITEM, priority++, state);
        EMCL3.app.tagCommand = attachCommand(EMCL3.app.tagCommand, Strings.get(123), Command.ITEM, priority++, state);
        // The remove command appears only in the text view, for a page with segment names, where
        // file connections are supported.
        if (state == 3 && page.hasSegmentNames && EMCL3.fileConnectionSupported) {
          EMCL3.app.removeCommand = attachCommand(EMCL3.app.removeCommand, Strings.get(181), Command.ITEM, priority++, state);
        }
        EMCL3.app.markReadCommand = attachCommand(EMCL3.app.markReadCommand, Strings.get(149), Command.ITEM, priority++, state);
        if (state == 1) {
          EMCL3.app.newCommand = attachCommand(EMCL3.app.newCommand, Strings.get(77), Command.ITEM, priority++, state);
        }
        if (EMCL3.showEncodingMenu && state == 3) {
          EMCL3.app.replyCommand = attachCommand(EMCL3.app.replyCommand, Strings.get(115), Command.ITEM, priority++, state);
        }
        EMCL3.app.refreshCommand = attachCommand(EMCL3.app.refreshCommand, Strings.get(161), Command.ITEM, priority++, state);
        if (state == 3) {
          // Store 1 uses cancelCommand instead of backToListCommand, and sets it only while more
          // text follows.
          EMCL3.app.backToListCommand = null;
          EMCL3.app.cancelCommand = null;
          if (incomplete) {
            EMCL3.app.cancelCommand = attachCommand(EMCL3.app.cancelCommand, Strings.get(196), Command.OK, 0, state);
          }
          if (pageOffset > 0) {
            EMCL3.app.homeCommand = attachCommand(EMCL3.app.homeCommand, Strings.get(89), Command.ITEM, priority++, state);
          }
        }
        break;
      case 2:
        if (state == 1) {
          EMCL3.app.selectCommand = attachCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0, state);
          EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 1, state);
          EMCL3.app.filterCommand = attachCommand(EMCL3.app.filterCommand, Strings.get(126), Command.ITEM, 2, state);
        } else if (incomplete) {
          EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 1, state);
          EMCL3.app.filterCommand = attachCommand(EMCL3.app.filterCommand, Strings.get(126), Command.ITEM, 2, state);
        } else {
          EMCL3.app.filterCommand = attachCommand(EMCL3.app.filterCommand, Strings.get(199), Command.OK, 0, state);
          EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 1, state);
        }
        EMCL3.app.sortCommand = attachCommand(EMCL3.app.sortCommand, Strings.get(128), Command.ITEM, 3, state);
        EMCL3.app.archiveCommand = attachCommand(EMCL3.app.archiveCommand, Strings.get(116), Command.ITEM, 4, state);
        EMCL3.app.tagCommand = attachCommand(EMCL3.app.tagCommand, Strings.get(123), Command.ITEM, 5, state);
        EMCL3.app.markReadCommand = attachCommand(EMCL3.app.markReadCommand, Strings.get(149), Command.ITEM, 6, state);
        priority = 7;
        if (state == 1) {
          EMCL3.app.newCommand = attachCommand(EMCL3.app.newCommand, Strings.get(77), Command.ITEM, priority++, state);
        }
        if (EMCL3.showEncodingMenu && state == 3) {
          EMCL3.app.replyCommand = attachCommand(EMCL3.app.replyCommand, Strings.get(115), Command.ITEM, priority++, state);
        }
        EMCL3.app.refreshCommand = attachCommand(EMCL3.app.refreshCommand, Strings.get(161), Command.ITEM, priority++, state);
        if (state == 3) {
          if (incomplete) {
            EMCL3.app.backToListCommand = attachCommand(EMCL3.app.backToListCommand, Strings.get(87), Command.ITEM, priority++, state);
          }
          if (pageOffset > 0) {
            EMCL3.app.homeCommand = attachCommand(EMCL3.app.homeCommand, Strings.get(89), Command.ITEM, priority++, state);
          }
        }
        break;
      case 3:
        if (state == 1) {
          EMCL3.app.selectCommand = attachCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0, state);
          EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 1, state);
        } else {
          // Store 3's text view makes info the OK command.
          EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.OK, 0, state);
        }
        EMCL3.app.sortCommand = attachCommand(EMCL3.app.sortCommand, Strings.get(128), Command.ITEM, 2, state);
        EMCL3.app.archiveCommand = attachCommand(EMCL3.app.archiveCommand, Strings.get(116), Command.ITEM, 3, state);
        EMCL3.app.tagCommand = attachCommand(EMCL3.app.tagCommand, Strings.get(123), Command.ITEM, 4, state);
        priority = 5;
        if (state == 1) {
          EMCL3.app.newCommand = attachCommand(EMCL3.app.newCommand, Strings.get(77), Command.ITEM, priority++, state);
        }
        if (state == 3 && page.hasSegmentNames && EMCL3.fileConnectionSupported) {
          EMCL3.app.removeCommand = attachCommand(EMCL3.app.removeCommand, Strings.get(181), Command.ITEM, priority++, state);
        }
        if (EMCL3.showEncodingMenu && state == 3) {
          EMCL3.app.replyCommand = attachCommand(EMCL3.app.replyCommand, Strings.get(115), Command.ITEM, priority++, state);
        }
        EMCL3.app.refreshCommand = attachCommand(EMCL3.app.refreshCommand, Strings.get(161), Command.ITEM, priority++, state);
        if (state == 3) {
          if (incomplete) {
            EMCL3.app.backToListCommand = attachCommand(EMCL3.app.backToListCommand, Strings.get(87), Command.ITEM, priority++, state);
          }
          if (pageOffset > 0) {
            EMCL3.app.homeCommand = attachCommand(EMCL3.app.homeCommand, Strings.get(89), Command.ITEM, priority++, state);
          }
        }
        break;
      case 4:
        if (state == 1) {
          EMCL3.app.selectCommand = attachCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0, state);
          EMCL3.app.openCommand = attachCommand(EMCL3.app.openCommand, Strings.get(111), Command.ITEM, 0, state);
        } else {
          // Store 4 uses open as the OK command in the text view and keeps it at priority 0 as an
          // item in the list.
          EMCL3.app.openCommand = attachCommand(EMCL3.app.openCommand, Strings.get(195), Command.OK, 0, state);
        }
        EMCL3.app.viewCommand = attachCommand(EMCL3.app.viewCommand, Strings.get(94), Command.ITEM, 1, state);
        EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 2, state);
        EMCL3.app.tagCommand = attachCommand(EMCL3.app.tagCommand, Strings.get(123), Command.ITEM, 3, state);
        priority = 4;
        if (state == 1) {
          EMCL3.app.newCommand = attachCommand(EMCL3.app.newCommand, Strings.get(77), Command.ITEM, priority++, state);
        }
        if (state == 3 && page.hasSegmentNames && EMCL3.fileConnectionSupported) {
          EMCL3.app.removeCommand = attachCommand(EMCL3.app.removeCommand, Strings.get(181), Command.ITEM, priority++, state);
        }
        if (EMCL3.showEncodingMenu && state == 3) {
          EMCL3.app.replyCommand = attachCommand(EMCL3.app.replyCommand, Strings.get(115), Command.ITEM, priority++, state);
        }
        EMCL3.app.refreshCommand = attachCommand(EMCL3.app.refreshCommand, Strings.get(161), Command.ITEM, priority++, state);
        if (state == 3) {
          if (incomplete) {
            EMCL3.app.backToListCommand = attachCommand(EMCL3.app.backToListCommand, Strings.get(87), Command.ITEM, priority++, state);
          }
          if (pageOffset > 0) {
            EMCL3.app.homeCommand = attachCommand(EMCL3.app.homeCommand, Strings.get(89), Command.ITEM, priority++, state);
          }
        }
        break;
      case 5:
        if (state == 1) {
          EMCL3.app.selectCommand = attachCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0, state);
          EMCL3.app.viewCommand = attachCommand(EMCL3.app.viewCommand, Strings.get(94), Command.ITEM, 0, state);
        } else {
          // Store 5 does the same with the view command, label 201 in the text view.
          EMCL3.app.viewCommand = attachCommand(EMCL3.app.viewCommand, Strings.get(201), Command.OK, 0, state);
        }
        EMCL3.app.importCommand = attachCommand(EMCL3.app.importCommand, Strings.get(130), Command.ITEM, 1, state);
        EMCL3.app.infoCommand = attachCommand(EMCL3.app.infoCommand, Strings.get(109), Command.ITEM, 2, state);
        EMCL3.app.tagCommand = attachCommand(EMCL3.app.tagCommand, Strings.get(123), Command.ITEM, 3, state);
        EMCL3.app.openCommand = attachCommand(EMCL3.app.openCommand, Strings.get(111), Command.ITEM, 4, state);
        priority = 5;
        if (state == 1) {
          EMCL3.app.newCommand = attachCommand(EMCL3.app.newCommand, Strings.get(77), Command.ITEM, priority++, state);
        }
        if (state == 3 && page.hasSegmentNames && EMCL3.fileConnectionSupported) {
          EMCL3.app.removeCommand = attachCommand(EMCL3.app.removeCommand, Strings.get(181), Command.ITEM, priority++, state);
        }
        if (EMCL3.showEncodingMenu && state == 3) {
          EMCL3.app.replyCommand = attachCommand(EMCL3.app.replyCommand, Strings.get(115), Command.ITEM, priority++, state);
        }
        EMCL3.app.refreshCommand = attachCommand(EMCL3.app.refreshCommand, Strings.get(161), Command.ITEM, priority++, state);
        if (state == 3) {
          if (incomplete) {
            EMCL3.app.backToListCommand = attachCommand(EMCL3.app.backToListCommand, Strings.get(87), Command.ITEM, priority++, state);
          }
          if (pageOffset > 0) {
            EMCL3.app.homeCommand = attachCommand(EMCL3.app.homeCommand, Strings.get(89), Command.ITEM, priority++, state);
          }
        }
        break;
      default:
        break;
    }
    // Paging commands are added only in the list state; addPagingCommands ignores the other
    // states.
    addPagingCommands(mainList, state == 1, priority, RecordEntry.groupSize(mode), pageStart);
  }

  /**
   * Adds the next and previous page commands to a non-empty list.
   * @param screen     list to add the commands to
   * @param listState  the main list is shown
   * @param priority   priority of the first command
   * @param itemCount  number of records in the store
   * @param offset     index of the first record shown
   */
  public static final void addPagingCommands(Displayable screen, boolean listState, int priority, int itemCount, int offset) {
    // A screen that isn't a List keeps size -1 and gets no paging commands.
    int size = -1;
    if (screen instanceof List) {
      size = ((List) screen).size();
    }
    if (listState && size > 0) {
      int remaining;
      // Example: 120 records at offset 50 leave 20, so next is labelled with 20; at offset 0, 70
      // remain and the label is capped at 50.
      if ((remaining = itemCount - (offset + 50)) > 0) {
        int count = Math.min(remaining, 50);
        screen.addCommand(EMCL3.app.nextCommand = MailUtils.ensureCommand(EMCL3.app.nextCommand,
            Strings.format(73, new String[] { String.valueOf(count) }), Command.ITEM, priority++));
      }
      // Previous follows next, one priority higher when next was added.
      if (offset > 0) {
        screen.addCommand(EMCL3.app.prevCommand = MailUtils.ensureCommand(EMCL3.app.prevCommand, Strings.get(166), Command.ITEM, priority));
      }
    }
  }

  /**
   * Creates the list of records.
   * @param categoryName    list title
   * @param bufferMode      record store
   * @param offset          index of the first record to load
   * @param type            list type
   * @param remainingItems  receives the loaded entries
   * @param loadIt          loads the entries into the vector
   */
  public static final List createList(String categoryName, int bufferMode, int offset, int type, Vector remainingItems, boolean loadIt)
      throws RecordStoreFullException, RecordStoreException, ProtocolException {
    // The store is sorted before loading, so pages are taken from sorted order.
    if (!RecordEntry.isSorted(bufferMode)) {
      RecordEntry.sortGroup(bufferMode);
    }
    if (loadIt) {
      // Loads up to 50 entries starting at offset into the caller's vector.
      RecordEntry.collectEntries(bufferMode, offset, 50, remainingItems);
    }
    List list;
    (list = new List(categoryName, type)).setFitPolicy(List.TEXT_WRAP_ON);
    if (remainingItems != null && remainingItems.size() > 0) {
      int count = remainingItems.size();
      for (int i = 0; i < count; i++) {
        // An implicit list gets the multiline lengths in formatItemText.
        addItem(list, type == List.IMPLICIT, true, (RecordEntry) remainingItems.elementAt(i));
      }
    }
    // Fonts are set per item only where custom items are supported.
    if (EMCL3.customItemSupported) {
      fillList(list, remainingItems);
    }
    return list;
  }

  /**
   * Creates the list of record stores a record can be moved to.
   * @param choices  receives the record store of each list item
   * @param mode     current record store, left out of the list
   */
  public static final List createChoiceList(byte[] choices, int mode) {
    List list;
    (list = new List(Strings.get(124), List.IMPLICIT)).setFitPolicy(List.TEXT_WRAP_ON);
    int offset = 0;
    // Stores 1 to 3 are offered in order, skipping the current one; e.g. mode 2 gives choices 1
    // and 3, mode 1 gives 2 and 3, mode 4 or 5 gives all three.
    if (mode != 1) {
      list.append(StoredPage.getTypeHint(1), EMCL3.icons[10]);
      offset++;
      choices[0] = 1;
    }
    if (mode != 2) {
      list.append(StoredPage.getTypeHint(2), EMCL3.icons[10]);
      choices[offset++] = 2;
    }
    if (mode != 3) {
      list.append(StoredPage.getTypeHint(3), EMCL3.icons[10]);
      choices[offset] = 3;
    }
    list.addCommand(EMCL3.app.backCommand);
    return list;
  }

  /**
   * Removes the context commands from the main list.
   */
  public final void removeCommands() {
    // Each shared command is removed only when it exists; backCommand stays on the list.
    if (mainList != null) {
      if (EMCL3.app.homeCommand != null) {
        mainList.removeCommand(EMCL3.app.homeCommand);
      }
      if (EMCL3.app.nextCommand != null) {
        mainList.removeCommand(EMCL3.app.nextCommand);
      }
      if (EMCL3.app.prevCommand != null) {
        mainList.removeCommand(EMCL3.app.prevCommand);
      }
      if (EMCL3.app.newCommand != null) {
        mainList.removeCommand(EMCL3.app.newCommand);
      }
      if (EMCL3.app.removeCommand != null) {
        mainList.removeCommand(EMCL3.app.removeCommand);
      }
      if (EMCL3.app.replyCommand != null) {
        mainList.removeCommand(EMCL3.app.replyCommand);
      }
      if (EMCL3.app.markReadCommand != null) {
        mainList.removeCommand(EMCL3.app.markReadCommand);
      }
      if (EMCL3.app.tagCommand != null) {
        mainList.removeCommand(EMCL3.app.tagCommand);
      }
      if (EMCL3.app.refreshCommand != null) {
        mainList.removeCommand(EMCL3.app.refreshCommand);
      }
      if (EMCL3.app.sortCommand != null) {
        mainList.removeCommand(EMCL3.app.sortCommand);
      }
      if (EMCL3.app.importCommand != null) {
        mainList.removeCommand(EMCL3.app.importCommand);
      }
      if (EMCL3.app.archiveCommand != null) {
        mainList.removeCommand(EMCL3.app.archiveCommand);
      }
      if (EMCL3.app.backToListCommand != null) {
        mainList.removeCommand(EMCL3.app.backToListCommand);
      }
      if (EMCL3.app.openCommand != null) {
        mainList.removeCommand(EMCL3.app.openCommand);
      }
      if (EMCL3.app.infoCommand != null) {
        mainList.removeCommand(EMCL3.app.infoCommand);
      }
      if (EMCL3.app.filterCommand != null) {
        mainList.removeCommand(EMCL3.app.filterCommand);
      }
      if (EMCL3.app.viewCommand != null) {
        mainList.removeCommand(EMCL3.app.viewCommand);
      }
      if (EMCL3.app.selectCommand != null) {
        mainList.removeCommand(EMCL3.app.selectCommand);
      }
    }
  }

  /**
   * @return current screen state
   */
  protected final byte getState() {
    return state;
  }
}
