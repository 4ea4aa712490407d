/*
 * Drives the list of stored records of one type and the screens reached from it. The selection,
 * the 50-record window offset, the loaded record vector and the record list live in static fields.
 * handleCommand routes each command by the screen it came from: commands from the record list,
 * carousel and details form go through handleMenuCommand, and choices in option lists are resolved
 * by the current state. Every screen change goes through showScreen, which drops the secondary
 * screens, builds the requested one and returns it. refreshCommands then rebuilds the commands for
 * the record type, and changePage keeps per-page read state so the carousel can step back.
 */
package com.nokia.mid.appl.emcl3;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Runs the record list of one record type and the screens opened from it: options
 * list, page details, page carousel and delete confirmation.
 */
public final class RecordMenu {

    /** Index of the selected record in the list. */
    public static int selectedPosition;

    /** Offset of the first record shown in the list; moves in steps of 50. */
    public static int pageOffset = 0;

    /** Type of the records shown in this menu. */
    public int listType;

    /** Page of the record being worked with. */
    private CachedPage currentEntry;

    /** Record currently being processed. */
    private RecordEntry selectedRecord;

    /** Selected index of the options list, restored when going back to it. */
    private int lastIndex = -1;

    /** Screen currently shown. */
    private byte state;

    /** Screen shown before the current one. */
    private byte previousState;

    /** Screen on which the last menu command was given. */
    private byte savedState;

    /** True if the page was opened with the edit command. */
    private boolean editing;

    /** Charset chosen for decoding the page; null for the default one. */
    private String recordName;

    /** Index of the page shown in the carousel. */
    private int pageIndex;

    /** Read state of each visited page, four values per page. */
    private Vector pageMarkers = null;

    /** Options list shown over the record list. */
    public List recordList;

    /** Index chosen in the options list. */
    public int selectedChoice;

    // UI
    public static List currentList;
    /**
     * Carousel or details form; showScreen returns it only when no options list and no
     * confirmation dialog exists.
     */
    private Form detailForm;
    /**
     * Delete confirmation dialog; it is built by showScreen state 9 and released again on the next
     * screen change.
     */
    private Alert confirmAlert;

    /** File browser, non-null only while it is open. */
    protected FileBrowser subPanel = null;

    /** Record types offered in the move list, by list index. */
    private byte[] choiceBuffer;

    /* HELPER METHODS */
    /**
     * Parameterised constructor.
     */
    public RecordMenu(int listType, boolean defaultScreen) {
        // The record type picks which records are loaded and which command set refreshCommands
        // builds.
        this.listType = listType;
        // A null list makes showScreen state 1 rebuild the list from the record store instead of
        // reusing an older one.
        currentList = null;

        // Try to populate List

        try {
            // After releaseScreens no options list, dialog or form is left, so the call returns
            // the record list. If building failed it returns null, and the cast of null still
            // succeeds.
            currentList = (List) showScreen((byte) 1, 0, 0);

            // Without defaultScreen the list is built but the caller decides when to display it.
            if (defaultScreen) {
                EMCL3.instance.displayManager.showAlertThen(null, currentList);
            }

        }
        // If List display fails, drop back to main menu
        catch (Exception e) {
            // The menu reference is dropped so the next entry into this record type creates a
            // fresh menu.
            ConnectionHolder.showMessage(e.getMessage(), EMCL3.mainScreen, AlertType.ERROR, -2);
            EMCL3.recordMenu = null;

            return;
        }
    }

    /**
     * Execute the command given as a parameter.
     * 
     * @param command The command given.
     * @param item Screen on which the command was given.
     * @return True if the user goes back from the record list, False - by default
     */
    public final synchronized boolean handleCommand(Command command, Displayable item) {
        // Stays false when no File Browser is open, so the normal dispatch below runs.
        boolean fileBrowserActive = false;
        boolean returnToMain = false;

        try {
            // An open File Browser takes the command first; once it closes the carousel is shown again.
            if (subPanel != null && (!(fileBrowserActive = subPanel.isActive()) || subPanel.handleCommand(command))) {
                // Three cases: an inactive browser is dropped and the command is still dispatched
                // below; an active browser that consumes the command is dropped and only the
                // carousel returns; an active browser that ignores it keeps the command, which
                // then goes nowhere. Direction 0 restarts the carousel at its first page.
                subPanel = null;
                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 3, 0, -1));
            }

            // Command not used by the File Browser.
            if (!fileBrowserActive) {

                // If in List sub-menu.
                if (item == currentList) {

                    // Go back to main menu.
                    if (command == EMCL3.instance.backCommand) {
                        // Clearing the menu reference and setting returnToMain makes
                        // releaseScreens(true) run after the try block, once the main menu is
                        // already on screen.
                        EMCL3.recordMenu = null;

                        returnToMain = true;
                        pageOffset = 0; // Always go back to first page of records.

                        // The main menu is shown before releaseScreens(true) drops the list and
                        // its commands at the end of this method.
                        EMCL3.instance.displayManager.showAlertThen(null, EMCL3.instance.getMainMenu());
                    }

                    // Go forward by 50 records.
                    else if (command == EMCL3.instance.nextGroupCommand) {
                        // addPagingCommands only offers this command when records remain past the
                        // window. Clearing currentList makes showScreen reload 50 records from the
                        // new offset.
                        pageOffset += 50;
                        currentList = null;

                        EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 1, 0, -1));
                    }

                    // Go back by 50 items.
                    else if (command == EMCL3.instance.previousGroupCommand) {
                        // Clamped at zero, so an offset of 30 moves to 0 rather than to -20.
                        pageOffset = Math.max(pageOffset - 50, 0);
                        currentList = null;
                        EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 1, 0, -1));
                    }

                    else if (command == EMCL3.instance.sendAllCommand) {
                        // Works on the whole record type of this menu, not on the selected record.
                        EMCL3.mailOperation = new MailOperation((byte) 11, this.listType);
                        EMCL3.mailOperation.start2();
                    } else {
                        // Menu commands such as open, delete or select are shared with the
                        // carousel and details form.
                        handleMenuCommand(command);
                    }

                }

                // If in option-specific sub-menu.
                else if (item == recordList) {

                    // Simply go back to the previous screen.
                    if (command == EMCL3.instance.backCommand) {
                        // The arguments are read before showScreen runs, so the old lastIndex is
                        // passed and then overwritten inside. previousState is the screen shown
                        // before the options list. When that was the carousel, direction 0 brings
                        // it back at its first page.
                        EMCL3.instance.displayManager.showAlertThen(null, showScreen(this.previousState,
                                                        0,
                                                        this.lastIndex));

                        // showScreen has already released the options list through releaseScreens;
                        // the field is null here either way.
                        recordList = null;
                    }

                    // Process option.
                    else {
                        // state tells which options list the choice belongs to: 6 open or edit, 7
                        // move, 8 charset, 10 mail.
                        switch (this.state) {

							case 6: {
							    // The record list commands are removed while the page is prepared
							    // and are added again by refreshCommands below.
							    removeAllCommands();

							    int position = this.selectedChoice;

							    // The first of the two options gives an empty body and a
							    // currentPage of -1, so no page text is passed on.
							    if (position == 0) {
							        this.currentEntry.body = "";
							        this.currentEntry.currentPage = -1;
							    } else {

							        // Load first data block unless the record is empty.
							        if (this.selectedRecord.hasFlags(262144)) {
							            this.currentEntry.body = "";
							            this.currentEntry.currentPage = -1;
							        } else {
							            // Read state is reset to the start, and the old body is
							            // dropped and collected before decoding, so the old and
							            // new text are not held in memory together.
							            this.currentEntry.currentPage = 0;
							            currentEntry.position = 0;
							            currentEntry.charsRead = 0;
							            this.currentEntry.body = null;
							            System.gc();

							            // Decodes the first segment with a size argument of 4500
							            // in the chosen charset; a null recordName means the
							            // default one.
							            this.currentEntry.body = this.currentEntry.decodeSegment(4500, this.recordName,
							                                         0);
							        }

							        System.gc();
							    }

							    // The page is passed on with recordId -1 instead of the id it was
							    // loaded with.
							    this.currentEntry.recordId = -1L;

							    // editing was set by handleMenuCommand from the command that
							    // opened this options list.
							    if (editing) {

							        if (this.currentEntry.footer.length() > 0) {
							            // A non-empty footer replaces the title before the title
							            // is used by stripTags for the heading.
							            this.currentEntry.title = this.currentEntry.footer;
							        }

							        // All three fields go through stripTags with the subject. Only
							        // the heading also gets the title as third argument.
							        this.currentEntry.heading = ConnectionHolder.stripTags(this.currentEntry.subject,
							                                        this.currentEntry.heading, this.currentEntry.title);
							        this.currentEntry.description = ConnectionHolder.stripTags(this.currentEntry.subject,
							                                            this.currentEntry.description, null);
							        this.currentEntry.summary = ConnectionHolder.stripTags(this.currentEntry.subject,
							                                        this.currentEntry.summary, null);

							        System.gc();
							    }
							    else {

							        // Without editing only a heading is kept, taken from the
							        // footer if it has text and from the title otherwise.
							        if (this.currentEntry.footer.length() > 0) {
							            this.currentEntry.heading = this.currentEntry.footer;
							        } else {
							            this.currentEntry.heading = this.currentEntry.title;
							        }

							        this.currentEntry.description = "";
							        this.currentEntry.summary = "";
							    }

							    // The title is cleared in both branches, after the branches above
							    // have read it.
							    this.currentEntry.title = "";

							    // Prefix the text with the fixed label if it is not there yet.
							    if (!this.currentEntry.text.toUpperCase().startsWith(ErrorMessages.get(127)
							            .toUpperCase())) {
							        // The test ignores case, so text that already starts with the
							        // label in any case is not prefixed twice.
							        this.currentEntry.text = ErrorMessages.get(127) + this.currentEntry.text;
							    }

							    // The new record starts as type 0 and is handed with the page to
							    // SettingsScreen.
							    RecordEntry applEntry = new RecordEntry();
							    applEntry.type = 0;
							    this.detailForm = null;

							    System.gc();

							    // The list state and its commands are restored before
							    // SettingsScreen is built, so they are in place whether it
							    // succeeds or fails.
							    this.state = 1;
							    refreshCommands((byte) 1, false);

							    int viewType;

							    // Record type 3 uses view type 3; every other record type uses 5.
							    if (this.listType == 3) {
							        viewType = 3;
							    } else {
							        viewType = 5;
							    }

							    try {
							        EMCL3.settingsScreen = new SettingsScreen(currentList, this.currentEntry, applEntry,
							                                         viewType, (byte) 1, recordName);
							    } catch (AlertException ex) {
							        this.state = 1;
							        refreshCommands((byte) 1, false);
							        Alert alert = ConnectionHolder.createWarningAlert(ex.getMessage(),
							                          3000);
							        EMCL3.instance.displayManager.showAlertThen(alert, currentList);
							        EMCL3.settingsScreen = null;
							    }

							    System.gc();

							    break;
							}

                            // Move the record to the chosen record type.
                            case 7:

                                // The record is read again from the shared vector at
                                // selectedPosition, which stays aligned with the list items.
                                selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);
                                // choiceBuffer maps list index to record type. For example, with
                                // listType 2 the list shows types 1 and 3, the buffer holds {1, 3,
                                // 0}, and index 1 moves the record to type 3. With isDelete set,
                                // finishDelete also shows the notice and the record list.
                                finishDelete(selectedPosition, selectedRecord, this.choiceBuffer[this.selectedChoice],
                                    true);
                                this.choiceBuffer = null;
                                System.gc();

                                break;

                            // Use the chosen charset and go back to the carousel.
                            case 8:

                                // Relies on the charset list from buildCharsetList having its
                                // items in the same order as charsetNames.
                                this.recordName = ConnectionHolder.charsetNames[this.selectedChoice];

                                // The page is reloaded in the new charset without marking the
                                // record read or changing its type.
                                if (this.currentEntry != null) {
                                    selectedRecord = (RecordEntry) ConnectionHolder.records
                                                         .elementAt(selectedPosition);
                                    this.currentEntry = openRecord(selectedRecord, false);
                                }

                                // changePage(0) restores the read state stored for page 0, so the
                                // carousel restarts at the first page in the new charset.
                                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 3, 0, -1));

                                break;

                            // Move the record to type 5, then act on the chosen mail option.
                            case 10:

                                // This list is opened by the copy command of record type 4; the
                                // record is first moved to type 5 with no notice and no return to
                                // the list.
                                removeAllCommands();
                                int choice = this.selectedChoice;
                                selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);
                                finishDelete(selectedPosition, selectedRecord, 5, false);

		                        // Option 0 starts mail operation 3 for the moved record and
		                        // restores the list commands.
		                        if (choice == 0) {
		                            EMCL3.mailOperation = new MailOperation((byte) 3,
		                                    selectedRecord);
		                            EMCL3.mailOperation.start2();
		                            this.state = 1;
		                            refreshCommands((byte) 1, false);
		                        }

		                        else if (choice == 1) {
		                            // Option 1 only shows a 1.5-second info message and returns to
		                            // the record list.
		                            this.state = 1;
		                            refreshCommands((byte) 1, false);
		                            EMCL3.instance.displayManager.showAlertThen(ConnectionHolder.createInfoAlert(ErrorMessages.get(93),
                                            1500), currentList);
		                        }

                                // The references are cleared after either option, because the
                                // record has left this list.
                                this.currentEntry = null;
                                selectedRecord = null;
                                System.gc();

                                break;

                            // Execute command from the record list menu.
                            default:
                                // Any state other than the four option lists hands the command on.
                                handleMenuCommand(command);
                                break;
                        }
                    }
                }

                // If in delete confirmation dialog.
                else if (item == confirmAlert) {

                    // Cancel: go back to the screen the dialog was opened from.
                    if (command == EMCL3.instance.cancelCommand) {

                        // savedState holds the screen on which delete was chosen, set by
                        // handleMenuCommand; a state other than 1 or 3 shows nothing.
                        switch (savedState) {

                            case 1:
                                // The page is dropped only when going back to the list; the
                                // carousel still needs it.
                                this.currentEntry = null;

                                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 1, 0, -1));

                                break;

                            case 3:
                                // Direction 0 sends the carousel back to its first page, not to
                                // the page on which delete was chosen.
                                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 3, 0, -1));
                                break;
                        }
                    }

                    // OK was pressed - confirmation given.
                    else if (command == EMCL3.instance.okCommand) {

                        // Moves the selection one item up before the selected item is removed; for
                        // example, position 4 selects item 3.
                        if (selectedPosition > 0) {
                            currentList.setSelectedIndex(selectedPosition - 1, true);
                        }

                        // Delete selected entry.
                        selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);
                        // The page is removed before the list item, and the record is read at
                        // selectedPosition before removeListItem shifts the vector.
                        CachedPage.deletePage(selectedRecord, this.listType, true);
                        // Removes the list item and its vector entry at the same index; an emptied
                        // list also loses its commands.
                        removeListItem(selectedPosition);

                        // Inform user the operation succeeded.
                        Alert alert = ConnectionHolder.createInfoAlert(ErrorMessages.get(44),
                                          1500);
                        EMCL3.instance.displayManager.showAlert(alert);

                        // When the last record of this window is gone, RecordEntry.adjustOffset
                        // recomputes the window offset for the record type.
                        if (currentList.size() == 0) {
                            currentList = null;

                            int adjustedOffset = RecordEntry.adjustOffset(this.listType,
                                                     pageOffset);
                            pageOffset = adjustedOffset;
                        }

                        // Cleared in every case, so the list is rebuilt from the store and
                        // reflects the deletion.
                        currentList = null;

                        EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 1, 0, -1));
                        selectedRecord = null;
                        this.currentEntry = null;
                        System.gc();
                    }
                }

                // Carousel or details form currently displayed.
                else if (item == detailForm) {

                    if (command == EMCL3.instance.backCommand) {

                        // On the carousel or details form, state is 3 or 5; other states ignore
                        // back.
                        switch (this.state) {
                            // Close carousel and go back to record list.
                            case 3:
                                // Dropping the page and record ends the carousel session;
                                // pageMarkers stays until the next select command replaces it.
                                this.currentEntry = null;
                                selectedRecord = null;

                                System.gc();

                                EMCL3.instance.displayManager.showAlertThen(null,
                                    showScreen((byte) 1, 0, -1));
                                break;

                            // Close details and go back to the screen they were opened from.
                            case 5:
                                // savedState is the screen on which details was chosen, 1 or 3.
                                // Going back to 3 restarts the carousel at its first page.
                                EMCL3.instance.displayManager.showAlertThen(null,
                                    showScreen(savedState, 0, this.lastIndex));

                                break;

                            default:
                                break;
                        }
                    }

                    // Process option.
                    else {
                        // Page, delete, open and similar commands on these screens are handled
                        // like those from the record list.
                        handleMenuCommand(command);
                    }
                }
            }


        }
        // On error, show it over the record list.
        catch (Exception e) {
            // Any failure in the dispatch is shown over the record list, which then gets its own
            // commands again.
            ConnectionHolder.showMessage(e.getMessage(), currentList, AlertType.ERROR, -2);
            this.state = 1;
            refreshCommands((byte) 1, false);
        }

        if (returnToMain) {
            // Runs only after back from the record list; it drops the list, all screens, the
            // loaded records and most shared commands.
            this.releaseScreens(true);
        }

        return returnToMain;
    }

    /**
     * Builds and returns the requested screen.
     * 
     * @param screen Screen to show.
     * @param direction Page move for the carousel.
     * @param selectedIndex Index to select in the options list, or negative for none.
     * @return The screen to display.
     */
    protected final Displayable showScreen(byte screen, int direction, int selectedIndex) {
        // Stays null for an unknown screen value when no screen is left to show.
        Displayable displayable = null;
        // Reset on each call; it keeps a value only when an options list was open when the call
        // began.
        lastIndex = -1;

        if (recordList != null) {
            // Saves the chosen option so a later back from a nested screen can reselect it.
            lastIndex = this.selectedChoice;
        }

        // Releasing the options list, dialog and form first lets the selection at the end return
        // only the screen built now.
        releaseScreens(false);
        // Saved before state changes, so back from an options list can return to the screen it was
        // opened from.
        this.previousState = this.state;

        switch (screen) {

            // Record list.
            case 1: {

                try {

                    // Building the list reads the record store.
                    if (currentList == null) {

                        // buildList fills this new vector, and the vector stays index-aligned with
                        // the list items for later lookups by selectedPosition.
                        ConnectionHolder.records = new Vector();

                        // The last argument is evaluated inside the null check, so it is true and
                        // records are reloaded each time the list is built.
                        currentList = buildList(CachedPage.getListTitle(listType), listType, RecordMenu.pageOffset,
                                          Choice.IMPLICIT, ConnectionHolder.records, currentList == null);

                        // Back is added only to a newly built list, because an existing list keeps
                        // it.
                        currentList.addCommand(EMCL3.instance.backCommand);
                    }

                    this.state = screen;
                    // Commands from the previous screen are cleared first, and only a list with
                    // records gets the menu commands again.
                    removeAllCommands();

                    if ((ConnectionHolder.records != null) && (ConnectionHolder.records.size() > 0)) {
                        refreshCommands((byte) 1, false);
                    }

                    break;
                } catch (Exception e) {
                    // A failed build shows an error over the main screen and drops the menu; the
                    // method still returns whatever currentList holds.
                    Alert alert = ConnectionHolder.createErrorAlert(e.getMessage(), -2);
                    EMCL3.instance.displayManager.showAlertThen(alert, EMCL3.mainScreen);
                    EMCL3.recordMenu = null;
                    break;
                }
            }

            // Page carousel.
            case 3: {
                // Needs currentEntry and pageMarkers, which the select command sets up before the
                // first carousel call.
                changePage(direction);
            }

            break;

            // Page details.
            case 5: {
                this.detailForm = null;
                // Needs a loaded page; the details command opens the page first when it comes from
                // the record list.
                detailForm = currentEntry.toForm(recordName);

                detailForm.addCommand(EMCL3.instance.backCommand);
                break;
            }

            // Options list.
            case 6: {
                String title = ErrorMessages.get(90);
                // Two options only; case 6 in handleCommand treats index 0 and any other index
                // differently.
                this.recordList = new List(title, Choice.IMPLICIT);
                recordList.setFitPolicy(Choice.TEXT_WRAP_ON);

                recordList.append(ErrorMessages.get(113), null);

                recordList.append(ErrorMessages.get(125), null);

                // The select command is recreated and stored back in the shared field, then fired
                // when a list item is chosen.
                recordList.setSelectCommand(EMCL3.instance.selectCommand = ConnectionHolder.createCommand(EMCL3.instance.selectCommand,
                                                       ErrorMessages.get(200),
                                                       Command.OK, 0));

                recordList.addCommand(EMCL3.instance.backCommand);

                break;
            }

            // Record types to move the record to.
            case 7: {
                // Three slots are enough because at most three record types are offered.
                choiceBuffer = new byte[3];
                recordList = buildChoiceList(choiceBuffer, listType);
                break;
            }

            // Charset list.
            case 8: {
                String charset = null;

                if (currentEntry != null) {
                    // The page's current charset, in upper case, is passed to buildCharsetList, or
                    // null when no page is open.
                    charset = currentEntry.getCharset().toUpperCase();
                }

                recordList = ConnectionHolder.buildCharsetList(charset);
                break;
            }

            // Delete confirmation dialog.
            case 9: {
                // OK and cancel are recreated and stored in their shared fields, so handleCommand
                // can compare the commands it receives with them.
                confirmAlert = ConnectionHolder.createConfirmAlert(ErrorMessages.get(19), EMCL3.instance,
                        EMCL3.instance.okCommand = ConnectionHolder.createCommand(EMCL3.instance.okCommand,
                                ErrorMessages.get(159),
                                Command.OK, 0),
                        EMCL3.instance.cancelCommand = ConnectionHolder.createCommand(EMCL3.instance.cancelCommand,
                                ErrorMessages.get(164),
                                Command.BACK, 1));

                break;
            }

            // Mail options list.
            case 10: {
                recordList = ConnectionHolder.buildMailList();
                break;
            }

            default: {
            }

            break;
        }

        // Set for every screen value, including ones this switch does not build.
        this.state = screen;

        // Checked in a fixed order: options list, dialog, form, then the record list. Only one
        // secondary screen exists after releaseScreens, so the order decides just between it and
        // the list.
        if (recordList != null) {
            recordList.setCommandListener(EMCL3.instance);

            // A negative index keeps the list's default selection.
            if (selectedIndex >= 0) {
                recordList.setSelectedIndex(selectedIndex, true);
            }

            displayable = recordList;
        } else if (confirmAlert != null) {
            confirmAlert.setCommandListener(EMCL3.instance);
            displayable = confirmAlert;
        } else if (detailForm != null) {
            detailForm.setCommandListener(EMCL3.instance);
            displayable = detailForm;
        }
        // Otherwise the record list itself.
        else if (currentList != null) {
            currentList.setCommandListener(EMCL3.instance);
            displayable = currentList;
        }

        System.gc();

        return displayable;
    }

    /**
     * Moves the carousel to the first, previous or next page.
     * 
     * @param direction 0 for the first page, -1 for the previous, 1 for the next.
     */
    private void changePage(int direction) {
        // Frees memory before the previous form is replaced by a new one.
        System.gc();

        // Go back to beginning.
        if (direction == 0) {
            // Direction 0 returns to page 0 from any page.
            this.pageIndex = 0;
        }

        // Go back to previous page.
        else if ((direction == -1) && (this.pageIndex > 0)) {
            // Guarded so the index never goes below zero.
            --this.pageIndex;
        }

        // Go forward to the next page.
        else if ((direction == 1) && (this.currentEntry.currentPage != -1)) {
            // A currentPage of -1 means no further page follows, so a forward move stays on the
            // same page.
            ++this.pageIndex;
        }

		
        // Where the shown page starts; toDetailForm receives it.
        int backOffset;
        // pageMarkers holds four values per page: position, currentPage and charsRead at the page
        // start, then the end offset. Page 2 therefore starts at element 8 and its end offset is
        // element 11.
        int offset = this.pageIndex*4;

        // Next page not visited yet: remember where it starts.
        if ((direction == 1) && (((this.pageMarkers.size()) - 4) / 4) < this.pageIndex) {
            // Entered when the vector holds no record yet for this page. The start values are the
            // entry's read state left by rendering the previous page. The page's end slot is added
            // after rendering.
            this.pageMarkers.addElement(new Integer(currentEntry.position));
            this.pageMarkers.addElement(new Integer(currentEntry.currentPage));
            this.pageMarkers.addElement(new Integer(currentEntry.charsRead));

            // The previous page's end offset, stored in the slot just before this page's record.
            backOffset = ((Integer) this.pageMarkers.elementAt((offset - 1))).intValue();
        }

        // First page or previous page: restore its stored read state.
        else if ((this.pageIndex == 0) || (direction == -1)
                    || ((direction == 1) && (this.currentEntry.currentPage == -1))) {
            // Stored start values are copied back into the entry, so the page is read again from
            // where it began.
            this.currentEntry.position = ((Integer) this.pageMarkers.elementAt(offset)).intValue();
            this.currentEntry.currentPage = ((Integer) this.pageMarkers.elementAt((offset + 1))).intValue();
            this.currentEntry.charsRead = ((Integer) this.pageMarkers.elementAt((offset + 2))).intValue();

            if (this.pageIndex == 0) {
                // Page 0 starts at offset 0.
                backOffset = 0;
            } else if (direction == -1) {
                backOffset = ((Integer) this.pageMarkers.elementAt((offset - 1))).intValue();
            } else {
                // Forward at the last page stays on it and reuses the end offset stored for this
                // page.
                backOffset = ((Integer) this.pageMarkers.elementAt((offset + 3))).intValue();
            }
        }

        else {
            // Forward to a page already visited: the entry continues from its current read state,
            // and the start offset is the previous page's stored end.
            backOffset = ((Integer) this.pageMarkers.elementAt((offset - 1))).intValue();
        }

        // Rendering the page updates the entry's read state, including bytesConsumed and
        // currentPage.
        detailForm = currentEntry.toDetailForm(this.pageIndex, this.recordName, backOffset);
        // Whether another page follows decides if a next command is offered.
        refreshCommands((byte) 3, (this.currentEntry.currentPage != -1));

        detailForm.addCommand(EMCL3.instance.backCommand);

        // currentEntry has been dereferenced above, so it is non-null here and bytesConsumed is
        // used.
        int newIndex = (currentEntry != null) ? this.currentEntry.bytesConsumed : backOffset;

        // Store where the shown page ends.
        if ((direction == 1) || ((direction == 0) && (this.pageIndex == 0))) {
            // The end offset is written only on forward moves and on the first page. It overwrites
            // the existing slot when the page was seen before and is added as the fourth value
            // otherwise. For example, after page 0 is rendered, element 3 receives its
            // bytesConsumed.
            if (this.pageMarkers.size() >= (offset + 4)) {
                this.pageMarkers.setElementAt(new Integer(newIndex), ((offset + 4) - 1));
            } else {
                this.pageMarkers.addElement(new Integer(newIndex));
            }
        }

        System.gc();
    }

    /**
     * Nullify all screen references.
     */
    private void releaseScreens(boolean releaseAll) {

        // Each screen has its listener detached before it is dropped, so it no longer delivers
        // commands to the application.
        if (recordList != null) {
            recordList.setCommandListener(null);
            recordList = null;
        }

        if (confirmAlert != null) {
            confirmAlert.setCommandListener(null);
            confirmAlert = null;
        }

        if (detailForm != null) {
            detailForm.setCommandListener(null);
            detailForm = null;
        }

        // Only release the record list and its commands when leaving the menu.
        if (releaseAll) {

            // Only the listener is removed here; the list reference itself is cleared at the end
            // of this block.
            if (currentList != null) {
                currentList.setCommandListener(null);
            }

            if (subPanel != null) {
                // The browser is told to release itself before the reference is dropped.
                subPanel.release(true);
                subPanel = null;
            }

            // These commands are recreated on the next use through createCommand. Select, send
            // all, browse, the group commands and cancel are left as they are.
            EMCL3.instance.propertiesCommand = null;
            EMCL3.instance.deleteCommand = null;
            EMCL3.instance.optionalCommand = null;
            EMCL3.instance.optionalCommand2 = null;
            EMCL3.instance.openCommand = null;
            EMCL3.instance.saveCommand = null;
            EMCL3.instance.markCommand = null;
            EMCL3.instance.mailCommand = null;
            EMCL3.instance.copyCommand = null;
            EMCL3.instance.editCommand = null;
            EMCL3.instance.moveCommand = null;
            EMCL3.instance.previousPageCommand = null;
            EMCL3.instance.nextPageCommand = null;
            EMCL3.instance.nextPageItemCommand = null;
            EMCL3.instance.charsetCommand = null;
            EMCL3.instance.detailsCommand = null;
            EMCL3.instance.okCommand = null;

            // The loaded records, page, charset and page markers are dropped together, so a new
            // menu starts without them.
            ConnectionHolder.records = null;
            this.currentEntry = null;
            selectedRecord = null;
            this.recordName = null;

            pageMarkers = null;
            choiceBuffer = null;
            currentList = null;
        }

        System.gc();
    }

    /* COMMAND HANDLER */
    /**
     * Runs a command from the record list, the carousel or the details form.
     * 
     * @param command The command given.
     */
    private void handleMenuCommand(Command command) {
        // Recorded before the command runs, so the confirmation dialog and details form know which
        // screen to go back to.
        this.savedState = this.state;

        // Redirecting SELECT commands.
        if (command == List.SELECT_COMMAND) {
            // List.SELECT_COMMAND is treated as the shared select command, so an item choice opens
            // the carousel.
            command = EMCL3.instance.selectCommand;
        }

        try {

            // Previous page.
            if (command == EMCL3.instance.previousPageCommand) {
                // The carousel builds the previous page from the read state stored in pageMarkers.
                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 3, -1, -1));

                return;
            }

            // Next page.
            else if ((command == EMCL3.instance.nextPageCommand) || ((EMCL3.instance.nextPageItemCommand != null) && (command == EMCL3.instance.nextPageItemCommand))) {
                // nextPageItemCommand exists only for record type 1, where it replaces
                // nextPageCommand as the OK command in the carousel.
                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 3, 1, -1));

                return;
            }

            // Delete: ask for confirmation first.
            else if (command == EMCL3.instance.deleteCommand) {
                // showScreen(9) returns the confirmation dialog, because releaseScreens left no
                // options list to take priority; the cast relies on that.
                EMCL3.instance.displayManager.showErrorAlert((Alert) showScreen((byte) 9, 0, -1));

                return;
            }

            // Change the record to type 1 and mark it unread.
            else if (command == EMCL3.instance.markCommand) {
                // A record that is already type 1 is left unchanged, but the notice and list are
                // still shown.
                this.selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);

                if (this.selectedRecord.type != 1) {
                    this.selectedRecord.type = 1;

                    this.selectedRecord.removeFlags(256);
                    // Flag 131072 is the unread flag, which the list shows in bold; flags 256 and
                    // 128 are changed together with it.
                    this.selectedRecord.addFlags(128);
                    this.selectedRecord.addFlags(131072);

                    // Rewrites the item label at the same position and then stores the changed
                    // record.
                    appendRecord(currentList, true, selectedPosition, this.selectedRecord);
                    RecordEntry.saveEntry(this.selectedRecord, this.listType);
                }

                Alert alert = ConnectionHolder.createInfoAlert(ErrorMessages.get(134),
                                  1500);
                // currentList is not null here, so the list is not rebuilt; its commands are
                // refreshed.
                EMCL3.instance.displayManager.showAlertThen(alert, showScreen((byte) 1, 0, 0));

                return;
            }
            // Open, Edit command.
            else if ((command == EMCL3.instance.openCommand) || (command == EMCL3.instance.editCommand)) {
                this.selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);

                // Opening marks the record read and sets it to type 0, then the raw data is
                // decoded with the chosen charset.
                this.currentEntry = openRecord(this.selectedRecord, true);
                this.currentEntry.text = ConnectionHolder.decodeText(this.currentEntry, this.currentEntry.rawData,
                                             this.recordName);

                // Read later by case 6 in handleCommand, when an option is chosen from the list
                // shown next.
                editing = (command == EMCL3.instance.editCommand);
                Displayable displayable = showScreen((byte) 6, 0, 0);

                EMCL3.instance.displayManager.showAlertThen(null, displayable);

                return;
            }
            // Save command.
            else if (command == EMCL3.instance.saveCommand) {
                removeAllCommands();
                // Lets other threads run before the record is read.
                Thread.yield();

                // Get information from the selected entry.
                this.selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);

                this.currentEntry = openRecord(this.selectedRecord, true);
                this.currentEntry.text = ConnectionHolder.decodeText(this.currentEntry, this.currentEntry.rawData,
                                             this.recordName);

                // Unlike the open path, all header fields are cleared and the text gets a
                // different fixed label.
                this.currentEntry.heading = "";
                this.currentEntry.description = "";
                this.currentEntry.summary = "";
                this.currentEntry.title = "";

                if (!this.currentEntry.text.toUpperCase().startsWith((ErrorMessages.get(117)).toUpperCase())) {
                    this.currentEntry.text = ErrorMessages.get(117) + this.currentEntry.text;
                }

                // Flag 262144 leaves the body empty with no page; otherwise the first segment is
                // decoded as in case 6.
                if (this.selectedRecord.hasFlags(262144)) {
                    this.currentEntry.body = "";
                    this.currentEntry.currentPage = -1;
                } else {
                    this.currentEntry.currentPage = 0;
                    currentEntry.position = 0;
                    currentEntry.charsRead = 0;
                    this.currentEntry.body = null;
                    System.gc();
                    this.currentEntry.body = this.currentEntry.decodeSegment(4500, this.recordName, 0);
                }

                // A copy of the record with type 0 is passed to SettingsScreen along with the
                // page.
                RecordEntry applEntry = new RecordEntry(this.selectedRecord, true, true);

                applEntry.type = 0;
                System.gc();

                this.detailForm = null;

                System.gc();

                try {
                    // Mode 2 uses the list's record type as its view type; the list commands are
                    // restored after it is built.
                    EMCL3.settingsScreen = new SettingsScreen(currentList, this.currentEntry, applEntry, this.listType,
                                                     (byte) 2, this.recordName);
                    this.state = 1;
                    refreshCommands((byte) 1, false);
                } catch (AlertException ex) {
                    this.state = 1;
                    refreshCommands((byte) 1, false);
                    Alert alert = ConnectionHolder.createWarningAlert(ex.getMessage(),
                                      3000);
                    EMCL3.instance.displayManager.showAlertThen(alert, currentList);
                    EMCL3.settingsScreen = null;
                }

                return;
            }
            // Start mail operation 3 without a record.
            else if (command == EMCL3.instance.mailCommand) {
                removeAllCommands();
                // Mode 3 here starts without a record, unlike the copy command for type 5.
                EMCL3.mailOperation = new MailOperation((byte) 3);
                EMCL3.mailOperation.start2();
                this.state = 1;
                refreshCommands((byte) 1, false);

                return;
            }
            // Behaviour depends on the record type of this menu.
            else if (command == EMCL3.instance.copyCommand) {

                // Only record types 4 and 5 get a copy command from refreshCommands; for any other
                // type the command does nothing.
                switch (this.listType) {

                    case 4: {
                        // Type 4 first shows the mail options list; handleCommand case 10 acts on
                        // the choice.
                        EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 10, 0, 0));

                        break;
                    }

                    case 5: {
                        removeAllCommands();

                        this.currentEntry = null;

                        // Get information from the selected entry.
                        this.selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);

                        // Type 5 starts mail operation 3 directly for the selected record, without
                        // a list.
                        EMCL3.mailOperation = new MailOperation((byte) 3, this.selectedRecord);

                        EMCL3.mailOperation.start2();
                        this.state = 1;
                        refreshCommands((byte) 1, false);

                        return;
                    }

                    default:
                        return;
                }
            }

            // Open the settings screen for the selected record and replace it in the list.
            else if (command == EMCL3.instance.propertiesCommand) {

                removeAllCommands();

                Thread.yield();

                // Get information from the selected entry.
                this.selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);

                // The record is marked read and reopened; its body is decoded with a size argument
                // of 5000.
                this.currentEntry = openRecord(this.selectedRecord, true);
                this.currentEntry.text = ConnectionHolder.decodeText(this.currentEntry, this.currentEntry.rawData,
                                             this.recordName);

                RecordEntry applEntry = new RecordEntry(this.selectedRecord, true, true);

                if (this.selectedRecord.hasFlags(262144)) {
                    this.currentEntry.body = "";
                } else {
                    this.currentEntry.currentPage = 0;
                    currentEntry.position = 0;
                    currentEntry.charsRead = 0;
                    this.currentEntry.body = this.currentEntry.decodeSegment(5000,
                                                 this.recordName, 0);
                }

                Thread.yield();

                try {
                    EMCL3.settingsScreen = new SettingsScreen(currentList, this.currentEntry, applEntry, this.listType,
                                                     (byte) 3, this.recordName);
                    // Once the settings screen is built, the copied record replaces the original
                    // in the shared vector at the same position, so later commands use it.
                    ConnectionHolder.records.setElementAt(applEntry, selectedPosition);
                    this.selectedRecord = null;
                    this.state = 1;
                    refreshCommands((byte) 1, false);

                } catch (AlertException ex) {
                    this.state = 1;
                    refreshCommands((byte) 1, false);
                    Alert alert = ConnectionHolder.createWarningAlert(ex.getMessage(),
                                      3000);
                    EMCL3.instance.displayManager.showAlertThen(alert, currentList);
                    EMCL3.settingsScreen = null;
                }

                Thread.yield();


                return;
            }

            // List of record types to move the record to.
            else if (command == EMCL3.instance.moveCommand) {
                // Index 0 is preselected in the list of target record types.
                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 7, 0, 0));

                return;
            }

            // Open the File Browser on the current page.
            else if (command == EMCL3.instance.browseCommand) {
                // No return: the method ends and handleCommand sends later commands to the browser
                // until it is no longer active.
                this.subPanel = new FileBrowser((byte) 1, this.currentEntry);
            }

            // Charset list.
            else if (command == EMCL3.instance.charsetCommand) {
                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 8, 0, -1));

                return;
            }

            // Page details.
            else if (command == EMCL3.instance.detailsCommand) {

                // From the record list the page is reloaded without marking it read; from the
                // carousel the page already open is used.
                if (this.state == 1) {
                    this.selectedRecord = null;
                    this.currentEntry = null;
                    System.gc();

                    this.selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);
                    this.currentEntry = openRecord(this.selectedRecord, false);
                }

                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 5, 0, -1));

                return;
            }

            // Open the selected record in the carousel at its first page.
            else if (command == EMCL3.instance.selectCommand) {
                // Resets the charset to the default for each newly selected record.
                this.recordName = null;
                this.selectedRecord = (RecordEntry) ConnectionHolder.records.elementAt(selectedPosition);
                this.currentEntry = openRecord(this.selectedRecord, true);

                // Reading starts at the beginning of the record.
                this.currentEntry.currentPage = 0;
                currentEntry.position = 0;
                currentEntry.charsRead = 0;

                // Read state of the first page: four values per page.
                this.pageMarkers = null;
                System.gc();
                // Page 0 starts with all four values at zero; changePage(0) then writes page 0's
                // end offset into the fourth slot.
                this.pageMarkers = new Vector();
                this.pageMarkers.addElement(new Integer(0));
                this.pageMarkers.addElement(new Integer(0));
                this.pageMarkers.addElement(new Integer(0));
                this.pageMarkers.addElement(new Integer(0));

                EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 3, 0, -1));
            }
        }


        catch (Throwable e) {
            String errMsg = e.getMessage();

            // Record has been removed and is inaccessible.
            if (e instanceof InvalidRecordIDException) {
                // A record id missing from the store: the stale page and list item are removed,
                // and the list is rebuilt from the store.
                errMsg = ErrorMessages.get(44);
                CachedPage.deletePage(this.selectedRecord, this.listType, true);
                removeListItem(selectedPosition);
                // Read after the removal; the record list itself ignores the index, because
                // showScreen applies it only to an options list.
                int index = currentList.getSelectedIndex();

                currentList = null;
                currentList = (List) showScreen((byte) 1, -1, (index > 0) ? index : 0);
            } else {
                // Record store is full.
                if (e instanceof RecordStoreFullException) {
                    // A full record store gets its own message; other failures show the exception
                    // text.
                    errMsg = ErrorMessages.get(141);
                }
                this.state = 1;
                refreshCommands((byte) 1, false);
            }

            // Both branches end by showing the message over the record list.
            ConnectionHolder.showMessage(errMsg, currentList, AlertType.ERROR, -2);
        }
    }

    /* UI-BUILDING METHODS */
    /**
     * Replaces the list item at the given index with the two-line label of the record.
     * 
     * @param list The List object, which holds the record entries.
     * @param largeFont Selects the label lengths used for the item.
     * @param index Index of the item to replace.
     * @param re The record shown by the item.
     */
    protected static void appendRecord(List list, boolean largeFont, int index, RecordEntry re) {
        // The item is replaced in place and its font is set again, so an unread change shows at
        // once.
        writeRecordItem(list, largeFont, false, index, re);
    }

    /**
     * Replaces the item at selectedPosition, or appends a new one when append is true; in that
     * case the index is not used.
     */
    protected static void appendRecordItem(List list, boolean largeFont, boolean append, RecordEntry re) {
        writeRecordItem(list, largeFont, append, RecordMenu.selectedPosition, re);
    }

    /**
     * Builds a two-line label, the title over the url, with the record's icon, then appends it or
     * replaces the item at index.
     */
    private static void writeRecordItem(List list, boolean largeFont, boolean append, int index,
                                        RecordEntry re) {
        // The unread state selects both the label lengths and, through setItemFont, the bold font.
        boolean isUnread = RecordEntry.isFlagged(re, 131072);
        String recordDetails = "";

        recordDetails = recordDetails + buildLabel(re, true, isUnread, largeFont) + "\n";
        recordDetails = recordDetails + buildLabel(re, false, isUnread, largeFont);

        
        // Appended items get no font here; buildList sets the fonts for all of them afterwards
        // when fonts are enabled.
        if (append) {
            list.append(recordDetails, EMCL3.getIcon(re));
        } else {
            list.set(index, recordDetails, EMCL3.getIcon(re));

            setItemFont(list, re, index);
        }
    }

	
    /**
     * Picks a maximum length from the record's extra table by line, read state and font. For
     * example, the url line of an unread record in the small font uses entry 5 + 2 + 1 = 8. The
     * title line of a read record in the large font uses entry 0.
     */
    private static String buildLabel(RecordEntry re, boolean forTitle, boolean isUnread, boolean largeAllowed) {
        // Index into the record's length table: line, read state and font select the entry.
        int startIndex = forTitle ? 0 : 5;
        startIndex = isUnread ? startIndex + 2 : startIndex;
        startIndex = !largeAllowed ? startIndex + 1 : startIndex;

        // extra[10] and extra[11] are compared with the shortened text to decide on the marker.
        byte numChars = forTitle ? re.extra[10] : re.extra[11];

        // Both title and url must be non-null, since length() is called before the empty check.
        String itemText = forTitle ? re.title : re.url;

        // For example, a title "Hello world" (11 chars) with entry 5 is cut to "Hello".
        int length = Math.min(itemText.length(), re.extra[startIndex]);
        itemText = itemText.substring(0, length);

        // An empty label becomes a single space.
        itemText = (itemText == null || ((itemText != null) && (itemText.length() == 0))) ? " " : itemText;

        // Mark text that was cut short.
        if (itemText.length() < numChars) {
            // With the example above and extra[10] at 8, "Hello" has 5 chars, fewer than 8, so the
            // marker is appended.
            itemText = itemText + ErrorMessages.get(22);
        }

        return itemText;
    }

    /**
     * Sets the font of every list item from its record.
     * 
     * @param list List to display.
     * @param linkMap the records shown in the list
     */
	
    private static void fillList(List list, Vector linkMap) {
        // linkMap must hold one record per list item in the same order, since the index is used
        // for both.
        int recordCount = linkMap.size();

        for (int index = 0; index < recordCount; ++index) {
            setItemFont(list, (RecordEntry) linkMap.elementAt(index), index);
        }
    }

    /**
     * Unread records get the bold font, others the plain one.
     */
    private static void setItemFont(List list, RecordEntry re, int index) {
        // Sets the font of the single item at index from its record's unread flag.
        list.setFont(index,
            RecordEntry.isFlagged(re, 131072) ? ConnectionHolder.boldFont : ConnectionHolder.plainFont);
    }

    /* OPERATIONS */
    /**
     * Loads the page of the given record and, if needed, updates and saves the record.
     * 
     * @param re Record Entry with information for selected record.
     * @param retrieveHeading If True the record is also marked read and reset to type 0.
     * @return CachedPage of the record.
     */
    private CachedPage openRecord(RecordEntry re, boolean retrieveHeading) throws java.io.IOException,
            javax.microedition.rms.RecordStoreException, AlertException {
        // The page is loaded with the record's own type.
        CachedPage cp = CachedPage.loadPage(re, re.type);

        // Marking read and saving happen only when a heading is asked for or the page carries its
        // flagged state.
        if (retrieveHeading || cp.flagged) {

            // Set the links flag only if the page has named entries or links.
            RecordEntry.clearFlag(re, 64);

            // The record's flag 64 is recomputed from the page: links returned by getLinks(2), or
            // named entries.
            String[] urls = cp.getLinks(2);

            if ((cp.hasNamedEntries == true) || ((urls != null) && (urls.length > 0))) {
                RecordEntry.setFlag(re, 64);
            }

            if (retrieveHeading) {
                // Opening with retrieveHeading also resets the record to type 0.
                re.type = 0;

                // Turn off unread flag.
                RecordEntry.clearFlag(re, 131072);
            }

            // Kept because cp.flagged is cleared before the page is stored, and the read below
            // depends on the original value.
            boolean clearFlaggedFlag = cp.flagged;

            if (cp.flagged) {
                cp.flagged = false;
                // A flagged page is stored again together with the record; otherwise only the
                // record is saved.
                CachedPage.storePageFor(cp, re, this.listType, true, -1L, true, null, true);
            }
            // Else just save the record.
            else {
                RecordEntry.saveEntry(re, this.listType);
            }

            // Rewrites the list item at selectedPosition, so re must be the record at that
            // position, as every caller passes.
            appendRecordItem(currentList, true, false, re);

            if (clearFlaggedFlag) {
                // Only a page that was flagged reads its record at 0 again after being stored.
                cp.readRecordAt(0, true);
            }
        }

        return cp;
    }

    /**
     * Removes list item that represents item deleted by user.
     * 
     * @param index This is the position of the record to remove in the current screen.
     */
    private void removeListItem(int index) {
        // The list item and the vector entry are removed at the same index, keeping the two
        // aligned.
        currentList.delete(index);
        ConnectionHolder.records.removeElementAt(index);

        if (ConnectionHolder.records.size() < 1) {
            // An emptied list keeps no menu commands, so none can act on a missing record.
            removeAllCommands();
        }
    }

    /**
     * Moves a record to another record type and removes it from the list.
     * 
     * @param selectedIndex The index of the record in the list.
     * @param re The RecordEntry for the selected item.
     * @param newType The record type to move the record to.
     * @param isDelete If true, the user is told and the record list is shown again.
     */
    private void finishDelete(int selectedIndex, RecordEntry re, int newType, boolean isDelete)
            throws javax.microedition.rms.RecordStoreException, java.io.IOException, AlertException {

        if (re != null) {
            // The record is placed under the new type first, then removed from this list.
            RecordEntry.placeEntry(this.listType, newType, re, true);
            removeListItem(selectedIndex);
        }

        if (isDelete) {

            // The notice names the target type, shows for 1.5 seconds, and is followed by the
            // rebuilt record list.
            Alert alert = ConnectionHolder.createInfoAlert(ErrorMessages.format(121,
                                                 new String[] { CachedPage.getTypeName(newType) }),
                                            1500);
            EMCL3.instance.displayManager.showAlert(alert);

            // Go back to List menu.
            EMCL3.instance.displayManager.showAlertThen(null, showScreen((byte) 1, 0, -1));
        }

        // Frees memory after the move, whether or not the notice and list were shown.
        System.gc();
    }

    /**
     * Returns the current record list.
     */
    public static List getCurrentList() {
        // The list is null while no record list is built.
        return currentList;
    }

    /**
     * Recreates a command and puts it on the record list or on the details form.
     */
    private Command updateCommand(Command currentCommand, String commandName, int type, int position,
                                  byte state) {
        // Generate command to replace previous.
        Command newCommand = ConnectionHolder.createCommand(currentCommand, commandName, type, position);

        // The old command is always removed from the record list, even when the new one goes to
        // the form; a form built in changePage does not carry it yet.
        if (currentCommand != null) {
            currentList.removeCommand(currentCommand);
        }

        // Add new command to the record list.
        if (state == 1) {
            // On the record list an OK command becomes the select command, fired when an item is
            // chosen.
            if (type == Command.OK) {
                currentList.setSelectCommand(newCommand);
            }

            else {
                currentList.addCommand(newCommand);
            }
        }
        // Else add it to the detailForm.
        else {
            // Any state other than 1 puts the command on detailForm, which must already exist;
            // changePage builds it before calling refreshCommands.
            detailForm.addCommand(newCommand);
        }

        return newCommand;
    }

    /**
     * Puts the commands fitting the record type on the record list or the carousel.
     */
    private void refreshCommands(byte state, boolean isValid) {

        // An empty record list gets no commands.
        if ((state == 1) && (currentList.size() <= 0)) {
            return;
        }

        // Position counter for the commands, carried into addPagingCommands so the paging commands
        // come last.
        int element = 0;

        switch (this.listType) {

            // Type 1 uses fixed positions 0, 6 and 7 on the list and counts on from 8.
            case 1: {

                if (state == 1) {
                    EMCL3.instance.selectCommand = updateCommand(EMCL3.instance.selectCommand, ErrorMessages.get(200), Command.OK,
                                      0, state);

                    EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM,
                                      6, state);

                    EMCL3.instance.openCommand = updateCommand(EMCL3.instance.openCommand, ErrorMessages.get(126), Command.ITEM,
                                      7, state);
                } else {

                    EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM,
                                      1, state);

                    // In the carousel, open is the OK command only when no further page exists;
                    // otherwise the next-page command takes OK below.
                    if (isValid) {
                        EMCL3.instance.openCommand = updateCommand(EMCL3.instance.openCommand, ErrorMessages.get(126), Command.ITEM,
                                          2, state);
                    }

                    else {
                        EMCL3.instance.openCommand = updateCommand(EMCL3.instance.openCommand, ErrorMessages.get(199), Command.OK,
                                          0, state);
                    }
                }

                // The shared commands start at 8 so they come after the fixed ones above.
                element = 8;

                EMCL3.instance.editCommand = updateCommand(EMCL3.instance.editCommand, ErrorMessages.get(128), Command.ITEM, element++,
                                  state);

                EMCL3.instance.saveCommand = updateCommand(EMCL3.instance.saveCommand, ErrorMessages.get(116), Command.ITEM, element++,
                                  state);

                EMCL3.instance.moveCommand = updateCommand(EMCL3.instance.moveCommand, ErrorMessages.get(123), Command.ITEM, element++,
                                  state);

                // File Browser only in the carousel of a page with named entries.
                if (state == 3 && this.currentEntry.hasNamedEntries && EMCL3.fileBrowserEnabled) {
                    EMCL3.instance.browseCommand = updateCommand(EMCL3.instance.browseCommand, ErrorMessages.get(181), Command.ITEM,
                                      element++, state);
                }

                EMCL3.instance.markCommand = updateCommand(EMCL3.instance.markCommand, ErrorMessages.get(149), Command.ITEM, element++,
                                  state);

                if (state == 1) {
                    EMCL3.instance.sendAllCommand = updateCommand(EMCL3.instance.sendAllCommand, ErrorMessages.get(77), Command.ITEM, element++,
                                      state);
                }

                if (EMCL3.charsetsEnabled && (state == 3)) {
                    EMCL3.instance.charsetCommand = updateCommand(EMCL3.instance.charsetCommand, ErrorMessages.get(115), Command.ITEM, element++,
                                      state);
                }

                EMCL3.instance.detailsCommand = updateCommand(EMCL3.instance.detailsCommand, ErrorMessages.get(161), Command.ITEM, element++,
                                  state);

                if (state == 3) {
                    // Both next commands are cleared first, so only the OK-typed next command
                    // exists for type 1 and only while a page follows.
                    EMCL3.instance.nextPageCommand = null;
                    EMCL3.instance.nextPageItemCommand = null;

                    if (isValid) {
                        EMCL3.instance.nextPageItemCommand = updateCommand(EMCL3.instance.nextPageItemCommand, ErrorMessages.get(196), Command.OK, 0,
                                          state);
                    }

                    // Previous is offered only after the first page.
                    if (this.pageIndex > 0) {
                        EMCL3.instance.previousPageCommand = updateCommand(EMCL3.instance.previousPageCommand, ErrorMessages.get(89), Command.ITEM,
                                          element++, state);
                    }
                }

                break;
            }

            // Type 2 shows delete and open on both screens; isValid only changes which command is
            // OK in the carousel.
            case 2:

                if (state == 1) {
                    EMCL3.instance.selectCommand = updateCommand(EMCL3.instance.selectCommand, ErrorMessages.get(200), Command.OK, 0, state);

                    EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM, 1, state);

                    EMCL3.instance.openCommand = updateCommand(EMCL3.instance.openCommand, ErrorMessages.get(126), Command.ITEM, 2, state);
                } else {

                    if (isValid) {
                        EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM, 1,
                                          state);

                        EMCL3.instance.openCommand = updateCommand(EMCL3.instance.openCommand, ErrorMessages.get(126), Command.ITEM, 2,
                                          state);
                    }

                    else {
                        EMCL3.instance.openCommand = updateCommand(EMCL3.instance.openCommand, ErrorMessages.get(199), Command.OK, 0,
                                          state);
                        EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM, 1,
                                          state);
                    }
                }

                EMCL3.instance.editCommand = updateCommand(EMCL3.instance.editCommand, ErrorMessages.get(128), Command.ITEM, 3, state);
                EMCL3.instance.saveCommand = updateCommand(EMCL3.instance.saveCommand, ErrorMessages.get(116), Command.ITEM, 4, state);
                EMCL3.instance.moveCommand = updateCommand(EMCL3.instance.moveCommand, ErrorMessages.get(123), Command.ITEM, 5, state);
                EMCL3.instance.markCommand = updateCommand(EMCL3.instance.markCommand, ErrorMessages.get(149), Command.ITEM, 6, state);
                // Positions 3 to 6 are fixed, so counting continues from 7.
                element = 7;

                if (state == 1) {
                    EMCL3.instance.sendAllCommand = updateCommand(EMCL3.instance.sendAllCommand, ErrorMessages.get(77), Command.ITEM, element++,
                                      state);
                }

                if (EMCL3.charsetsEnabled && (state == 3)) {
                    EMCL3.instance.charsetCommand = updateCommand(EMCL3.instance.charsetCommand, ErrorMessages.get(115), Command.ITEM, element++,
                                      state);
                }

                EMCL3.instance.detailsCommand = updateCommand(EMCL3.instance.detailsCommand, ErrorMessages.get(161), Command.ITEM, element++,
                                  state);

                if (state == 3) {
                    if (isValid) {
                        EMCL3.instance.nextPageCommand = updateCommand(EMCL3.instance.nextPageCommand, ErrorMessages.get(87), Command.ITEM,
                                          element++, state);
                    }

                    if (this.pageIndex > 0) {
                        EMCL3.instance.previousPageCommand = updateCommand(EMCL3.instance.previousPageCommand, ErrorMessages.get(89), Command.ITEM,
                                          element++, state);
                    }
                }

                break;

            // Type 3 has no open command; delete is the OK command in the carousel.
            case 3: {

                if (state == 1) {
                    EMCL3.instance.selectCommand = updateCommand(EMCL3.instance.selectCommand, ErrorMessages.get(200), Command.OK, 0, state);
                    EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM, 1, state);
                } else {
                    EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.OK, 0, state);
                }

                EMCL3.instance.editCommand = updateCommand(EMCL3.instance.editCommand, ErrorMessages.get(128), Command.ITEM, 2, state);
                EMCL3.instance.saveCommand = updateCommand(EMCL3.instance.saveCommand, ErrorMessages.get(116), Command.ITEM, 3, state);
                EMCL3.instance.moveCommand = updateCommand(EMCL3.instance.moveCommand, ErrorMessages.get(123), Command.ITEM, 4, state);
                // Positions continue from 5 after edit, save and move.
                element = 5;

                if (state == 1) {
                    EMCL3.instance.sendAllCommand = updateCommand(EMCL3.instance.sendAllCommand, ErrorMessages.get(77), Command.ITEM, element++,
                                      state);
                }

                if (state == 3 && this.currentEntry.hasNamedEntries && EMCL3.fileBrowserEnabled) {
                    EMCL3.instance.browseCommand = updateCommand(EMCL3.instance.browseCommand, ErrorMessages.get(181), Command.ITEM,
                                      element++, state);
                }

                if (EMCL3.charsetsEnabled && (state == 3)) {
                    EMCL3.instance.charsetCommand = updateCommand(EMCL3.instance.charsetCommand, ErrorMessages.get(115), Command.ITEM, element++,
                                      state);
                }

                EMCL3.instance.detailsCommand = updateCommand(EMCL3.instance.detailsCommand, ErrorMessages.get(161), Command.ITEM, element++,
                                  state);

                if (state == 3) {
                    if (isValid) {
                        EMCL3.instance.nextPageCommand = updateCommand(EMCL3.instance.nextPageCommand, ErrorMessages.get(87), Command.ITEM,
                                          element++, state);
                    }

                    if (this.pageIndex > 0) {
                        EMCL3.instance.previousPageCommand = updateCommand(EMCL3.instance.previousPageCommand, ErrorMessages.get(89), Command.ITEM,
                                          element++, state);
                    }
                }

                break;
            }

            // Type 4 puts properties first and adds copy, which opens the mail options list.
            case 4: {

                if (state == 1) {
                    EMCL3.instance.selectCommand = updateCommand(EMCL3.instance.selectCommand, ErrorMessages.get(200), Command.OK, 0, state);
                    EMCL3.instance.propertiesCommand = updateCommand(EMCL3.instance.propertiesCommand, ErrorMessages.get(111), Command.ITEM, 0,
                                      state);
                } else {
                    // In the carousel, properties becomes the OK command.
                    EMCL3.instance.propertiesCommand = updateCommand(EMCL3.instance.propertiesCommand, ErrorMessages.get(195), Command.OK, 0,
                                      state);
                }

                EMCL3.instance.copyCommand = updateCommand(EMCL3.instance.copyCommand, ErrorMessages.get(94), Command.ITEM, 1, state);
                EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM, 2, state);
                EMCL3.instance.moveCommand = updateCommand(EMCL3.instance.moveCommand, ErrorMessages.get(123), Command.ITEM, 3, state);
                element = 4;

                if (state == 1) {
                    EMCL3.instance.sendAllCommand = updateCommand(EMCL3.instance.sendAllCommand, ErrorMessages.get(77), Command.ITEM, element++,
                                      state);
                }

                if (state == 3 && this.currentEntry.hasNamedEntries && EMCL3.fileBrowserEnabled) {
                    EMCL3.instance.browseCommand = updateCommand(EMCL3.instance.browseCommand, ErrorMessages.get(181), Command.ITEM,
                                      element++, state);
                }

                if (EMCL3.charsetsEnabled && (state == 3)) {
                    EMCL3.instance.charsetCommand = updateCommand(EMCL3.instance.charsetCommand, ErrorMessages.get(115), Command.ITEM, element++,
                                      state);
                }

                EMCL3.instance.detailsCommand = updateCommand(EMCL3.instance.detailsCommand, ErrorMessages.get(161), Command.ITEM, element++,
                                  state);

                if (state == 3) {
                    if (isValid) {
                        EMCL3.instance.nextPageCommand = updateCommand(EMCL3.instance.nextPageCommand, ErrorMessages.get(87), Command.ITEM,
                                          element++, state);
                    }

                    if (this.pageIndex > 0) {
                        EMCL3.instance.previousPageCommand = updateCommand(EMCL3.instance.previousPageCommand, ErrorMessages.get(89), Command.ITEM,
                                          element++, state);
                    }
                }

                break;
            }

            // Type 5 adds copy, which starts a mail operation directly, and a separate mail
            // command.
            case 5: {

                if (state == 1) {
                    EMCL3.instance.selectCommand = updateCommand(EMCL3.instance.selectCommand, ErrorMessages.get(200), Command.OK, 0, state);
                    EMCL3.instance.copyCommand = updateCommand(EMCL3.instance.copyCommand, ErrorMessages.get(94), Command.ITEM, 0, state);
                } else {
                    // In the carousel, copy is the OK command.
                    EMCL3.instance.copyCommand = updateCommand(EMCL3.instance.copyCommand, ErrorMessages.get(201), Command.OK, 0, state);
                }

                EMCL3.instance.mailCommand = updateCommand(EMCL3.instance.mailCommand, ErrorMessages.get(130), Command.ITEM, 1, state);
                EMCL3.instance.deleteCommand = updateCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(109), Command.ITEM, 2, state);
                EMCL3.instance.moveCommand = updateCommand(EMCL3.instance.moveCommand, ErrorMessages.get(123), Command.ITEM, 3, state);
                EMCL3.instance.propertiesCommand = updateCommand(EMCL3.instance.propertiesCommand, ErrorMessages.get(111), Command.ITEM, 4,
                                  state);
                element = 5;

                if (state == 1) {
                    EMCL3.instance.sendAllCommand = updateCommand(EMCL3.instance.sendAllCommand, ErrorMessages.get(77), Command.ITEM, element++,
                                      state);
                }

                if (state == 3 && this.currentEntry.hasNamedEntries && EMCL3.fileBrowserEnabled) {
                    EMCL3.instance.browseCommand = updateCommand(EMCL3.instance.browseCommand, ErrorMessages.get(181), Command.ITEM,
                                      element++, state);
                }

                if (EMCL3.charsetsEnabled && (state == 3)) {
                    EMCL3.instance.charsetCommand = updateCommand(EMCL3.instance.charsetCommand, ErrorMessages.get(115), Command.ITEM, element++,
                                      state);
                }

                EMCL3.instance.detailsCommand = updateCommand(EMCL3.instance.detailsCommand, ErrorMessages.get(161), Command.ITEM, element++,
                                  state);

                if (state == 3) {
                    if (isValid) {
                        EMCL3.instance.nextPageCommand = updateCommand(EMCL3.instance.nextPageCommand, ErrorMessages.get(87), Command.ITEM,
                                          element++, state);
                    }

                    if (this.pageIndex > 0) {
                        EMCL3.instance.previousPageCommand = updateCommand(EMCL3.instance.previousPageCommand, ErrorMessages.get(89), Command.ITEM,
                                          element++, state);
                    }
                }

                break;
            }

            default:
                break;
        }

        // Paging commands go only to the record list, never to the carousel, and take positions
        // after the menu commands.
        addPagingCommands(currentList, (state == 1), element, RecordEntry.groupCount(listType),
            RecordMenu.pageOffset);
    }

    /**
     * Adds the commands for moving by 50 records to a list.
     * 
     * @param displayable The screen to add the commands to; only a non-empty List gets them.
     * @param itemIsList True if the record list is shown.
     * @param element The next available command position.
     * @param rsCount The number of records of this type.
     * @param offset Offset of the first record shown.
     */
    public static void addPagingCommands(Displayable displayable, boolean itemIsList, int element,
                                         int rsCount, int offset) {
        // Stays -1 for a screen that is not a List, which blocks both commands.
        int recordCount = -1;

        if (displayable instanceof List) {
            recordCount = ((List) displayable).size();
        }

        if (itemIsList && (recordCount > 0)) {

            // Records after the ones shown.
            int availRecords = rsCount - (offset + 50);

            if (availRecords > 0) {
                // The label shows the size of the next window, at most 50; with 120 records at
                // offset 0 it shows 50.
                int displayed = Math.min(availRecords, 50);

                displayable.addCommand(EMCL3.instance.nextGroupCommand = ConnectionHolder.createCommand(EMCL3.instance.nextGroupCommand,
                        ErrorMessages.format(73,
                                new String[] { String.valueOf(displayed) }),
                        Command.ITEM, element++));

            }

            // Any window after the first offers going back.
            if (offset > 0) {
                displayable.addCommand(EMCL3.instance.previousGroupCommand = ConnectionHolder.createCommand(EMCL3.instance.previousGroupCommand, ErrorMessages.get(166),
                                   Command.ITEM, element));
            }
        }
    }

    /**
     * Builds the record list and fills it with records.
     * 
     * @param title The list title.
     * @param type The record type to show.
     * @param offset Offset of the first record to load.
     * @param commandType The List type.
     * @param linkMap Receives the loaded records.
     * @param reload If True, records are loaded into linkMap first.
     */
    public static List buildList(String title, int type, int offset, int commandType, Vector linkMap, boolean reload)
            throws RecordStoreFullException, javax.microedition.rms.RecordStoreException, AlertException {

        // The group is sorted before loading, so the window offsets count records in sorted order.
        if (!RecordEntry.isGroupSorted(type)) {
            RecordEntry.sortGroup(type);
        }

        // Load up to 50 records.
        if (reload) {
            // Loads at most 50 records starting at offset into linkMap.
            RecordEntry.loadGroup(type, offset, 50, linkMap);
        }

        List recordJList = new List(title, commandType);
        recordJList.setFitPolicy(Choice.TEXT_WRAP_ON);

        if ((linkMap != null) && (linkMap.size() > 0)) {
            int recordCount = linkMap.size();

            for (int index = 0; index < recordCount; ++index) {

                // An IMPLICIT list uses the large-font label lengths; the item index is unused
                // because each label is appended.
                appendRecordItem(recordJList, (commandType == Choice.IMPLICIT),
                    true, (RecordEntry) linkMap.elementAt(index));
            }
        }

        // Without fonts enabled, items keep the list's default font.
        if (EMCL3.fontsEnabled) {
            fillList(recordJList, linkMap);
        }

        return recordJList;
    }

    /**
     * Builds the list of record types 1 to 3, leaving out the given one.
     * 
     * @param choiceBuffer Receives the record type of each list item.
     * @param selectedChoice The record type to leave out.
     * @return The list of record types.
     */
    public static List buildChoiceList(byte[] choiceBuffer, int selectedChoice) {

        List choiceList = new List(ErrorMessages.get(124), Choice.IMPLICIT);
        choiceList.setFitPolicy(Choice.TEXT_WRAP_ON);

        int choiceCount = 0;

        // Types 1 to 3 are appended in order, skipping the current one, and each item's type is
        // written at the same index in choiceBuffer.
        if (selectedChoice != 1) {
            choiceList.append(CachedPage.getHintLabel(1), EMCL3.icons[10]);
            choiceBuffer[choiceCount++] = 1;
        }

        if (selectedChoice != 2) {
            choiceList.append(CachedPage.getHintLabel(2), EMCL3.icons[10]);
            choiceBuffer[choiceCount++] = 2;
        }

        if (selectedChoice != 3) {
            choiceList.append(CachedPage.getHintLabel(3), EMCL3.icons[10]);
            // The counter is not advanced after the last type; for a record type outside 1 to 3,
            // all three types are listed and fill the whole buffer.
            choiceBuffer[choiceCount] = 3;
        }


        // Only back is added; a choice arrives through the list's select command.
        choiceList.addCommand(EMCL3.instance.backCommand);



        return choiceList;
    }

    /**
     * Removes the menu commands from the record list.
     */
    public static void removeAllCommands() {
        // Only the record list is touched; the carousel form gets a new set of commands each time
        // it is built.
        if (currentList != null) {

            // Each command is removed only if it exists; back is not removed, so the list keeps
            // it.
            if (EMCL3.instance.previousPageCommand != null) {
                currentList.removeCommand(EMCL3.instance.previousPageCommand);
            }

            if (EMCL3.instance.nextGroupCommand != null) {
                currentList.removeCommand(EMCL3.instance.nextGroupCommand);
            }

            if (EMCL3.instance.previousGroupCommand != null) {
                currentList.removeCommand(EMCL3.instance.previousGroupCommand);
            }

            if (EMCL3.instance.sendAllCommand != null) {
                currentList.removeCommand(EMCL3.instance.sendAllCommand);
            }

            if (EMCL3.instance.browseCommand != null) {
                currentList.removeCommand(EMCL3.instance.browseCommand);
            }

            if (EMCL3.instance.charsetCommand != null) {
                currentList.removeCommand(EMCL3.instance.charsetCommand);
            }

            if (EMCL3.instance.markCommand != null) {
                currentList.removeCommand(EMCL3.instance.markCommand);
            }

            if (EMCL3.instance.moveCommand != null) {
                currentList.removeCommand(EMCL3.instance.moveCommand);
            }

            if (EMCL3.instance.detailsCommand != null) {
                currentList.removeCommand(EMCL3.instance.detailsCommand);
            }

            if (EMCL3.instance.editCommand != null) {
                currentList.removeCommand(EMCL3.instance.editCommand);
            }

            if (EMCL3.instance.mailCommand != null) {
                currentList.removeCommand(EMCL3.instance.mailCommand);
            }

            if (EMCL3.instance.saveCommand != null) {
                currentList.removeCommand(EMCL3.instance.saveCommand);
            }

            if (EMCL3.instance.nextPageCommand != null) {
                currentList.removeCommand(EMCL3.instance.nextPageCommand);
            }

            if (EMCL3.instance.propertiesCommand != null) {
                currentList.removeCommand(EMCL3.instance.propertiesCommand);
            }

            if (EMCL3.instance.deleteCommand != null) {
                currentList.removeCommand(EMCL3.instance.deleteCommand);
            }

            if (EMCL3.instance.openCommand != null) {
                currentList.removeCommand(EMCL3.instance.openCommand);
            }

            if (EMCL3.instance.copyCommand != null) {
                currentList.removeCommand(EMCL3.instance.copyCommand);
            }

            if (EMCL3.instance.selectCommand != null) {
                currentList.removeCommand(EMCL3.instance.selectCommand);
            }
        }
    }

    /**
     * Returns the screen currently shown, one of the values used by showScreen.
     */
    protected final byte getState() {
        return state;
    }

}
