/*
 * Builds and drives the MIDP secondary screens of the world clock. One instance is created per
 * menu action: its constructor picks a screen from the indicator string, and the same instance
 * then listens for that screen's commands. Each show method builds a Displayable, adds its
 * commands, registers this object as listener and makes the screen current. commandAction routes
 * each command, by the Displayable that raised it, to a handler. The handler reads the form or
 * list, calls the static zone-list operations in TimeZoneEntry, and returns to the clock canvas,
 * the home form or an earlier screen, often behind a three-second alert.
 */
package com.nokia.mid.appl.worldclock;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class WorldClockScreens implements CommandListener, Constants {
    /**
     * Shared with TimeZoneEntry.formatTime, which picks HOUR_OF_DAY or the 12-hour HOUR plus an
     * AM/PM string by this flag; only the format list handler changes it.
     */
    public static boolean use24Hour = false;                   // True if user has selected 24-hour time format for display
    private Command backCommand = new Command(Strings.get(8, null), Command.BACK, 0);
    private Command confirmEraseCommand = new Command(Strings.get(32, null), Command.SCREEN, 0);
    private Command searchCommand = new Command(Strings.get(36, null), Command.SCREEN, 0);
    private Command saveCommand = new Command(Strings.get(35, null), Command.SCREEN, 0);
    private Command setZoneCommand = new Command(Strings.get(39, null), Command.SCREEN, 0); 
    /**
     * Captured by the field initializer before the constructor body runs, so every screen and
     * handler of this instance works on the zone that was current at construction; the erase
     * handler relies on this to name the zone after removing it.
     */
    private TimeZoneEntry currentZone = TimeZoneEntry.getCurrentZone();               

    private Form detailsForm;
    private TextBox searchBox;
    private List searchResults;
    private Form editForm;
    private Form eraseForm;                                    

    // For Select Timezone
    private List zoneList;
    private TextBox zoneSearchBox;

    // For User Settings
    private List formatList;
    private Form instructionsForm;

    private TextField nameField;
    private TextField codeField;
    private TextField phoneTimeField;
    private TextField offsetField;
    /**
     * Four DST dates: indices 0 and 1 are the first start and end, 2 and 3 the second, matching
     * the pairs that isDstAt in TimeZoneEntry walks in steps of two.
     */
    private DateField[] dateFields;
    /**
     * Set by showForm and read on save to choose between replacing the current entry and inserting
     * a new one.
     */
    private String mode;                                       // "edit" or "add"

    /**
     * An indicator that matches none of these names builds no screen, leaving the display
     * unchanged and this instance with no Displayable.
     */
    public WorldClockScreens(String indicator) {
        if (indicator.compareTo("details") == 0) {             // Display details
            showDetails();
        } else if (indicator.compareTo("search") == 0) {       // Search for city
            showSearch();
        } else if (indicator.compareTo("edit") == 0) {         // Edit zone details
            showForm("edit");
        } else if (indicator.compareTo("add") == 0) {          // Add new zone
            showForm("add");
        } else if (indicator.compareTo("erase") == 0) {        // Delete existing zone
            showErase();
        } else if (indicator.compareTo("phone_time_zone") == 0) {   // Set home zone and title zone
            showTimeZones();                                   
        } else if (indicator.compareTo("time_format") == 0) {  // Set format of time display
            showTimeFormat();
        } else if (indicator.compareTo("instructions") == 0) { // Show instructions
            showInstructions();
        }
    }

    /**
     * Branches compare identity with the screens this instance built; fields that were never built
     * stay null, and the Displayable passed in never is, so only a screen from this instance can
     * match.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (disp == detailsForm) {
            handleDetailsCommand(cmd);
        } else if (disp == searchBox) {
            handleSearchCommand(cmd);
        } else if (disp == searchResults) {
            handleSearchResultCommand(cmd);
        } else if (disp == editForm) {
            handleFormCommand(cmd);
        } else if (disp == eraseForm) {
            handleEraseCommand(cmd);
        } else if (disp == zoneList) {
            handleZoneListCommand(cmd);
        } else if (disp == zoneSearchBox) {
            handleZoneSearchCommand(cmd);
        } else if (disp == formatList) {
            handleFormatCommand(cmd);
        } else if (disp == instructionsForm) {
            handleInstructionsCommand(cmd);
        }
        ClockCanvas.commandPending = false;                    // Can read keypresses again
    }

    private void showDetails() {
        detailsForm = new Form(Strings.get(15, null));
        // String 40 takes these nine arguments in this order. getCalendar converts phone time
        // through the home zone into this zone and also updates its DST flag. formatDstDate gives
        // "--" for an unset date.
        detailsForm.append(Strings.get(40, new String[] {
                currentZone.getCityName(),
                currentZone.getCode(),
                TimeZoneEntry.formatDate(currentZone.getCalendar()), 
                currentZone.getLabel(),
                currentZone.getGmtLabel(),
                currentZone.formatDstDate(0),
                currentZone.formatDstDate(1),
                currentZone.formatDstDate(2),
                currentZone.formatDstDate(3)
            }));
        detailsForm.addCommand(backCommand);
        detailsForm.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(detailsForm);
    }

    private void showSearch() {
        // The search box holds up to 12 characters.
        searchBox = new TextBox(Strings.get(38, null), null, 12, TextField.ANY);  // City search box
        searchBox.addCommand(searchCommand);
        searchBox.addCommand(backCommand);
        searchBox.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(searchBox);
    }

    private void showForm(String modeStr) {
        // All fields are built in both modes, even when the full-list check below shows only an
        // alert.
        nameField = new TextField(Strings.get(9, null), null, 16, TextField.ANY);
        codeField = new TextField(Strings.get(13, null), null, 16, TextField.ANY);
        phoneTimeField = new TextField(Strings.get(16, null), null, 12, TextField.PHONENUMBER);
        // The 5-character limit fits the longest offset parseOffset accepts, a signed hhmm such as
        // -0530. In add mode the preset "-1" parses as a sign plus a single hour digit, giving -60
        // minutes, so saving it unchanged stores GMT-1h.
        offsetField = new TextField(Strings.get(50, null), "-1", 5, TextField.NUMERIC);
        dateFields = new DateField[] {
            new DateField(Strings.get(18, null), DateField.DATE_TIME),
            new DateField(Strings.get(17, null), DateField.DATE_TIME),
            new DateField(Strings.get(20, null), DateField.DATE_TIME),
            new DateField(Strings.get(19, null), DateField.DATE_TIME)
        };
        mode = new String(modeStr);

        // isZoneListFull is true at exactly 45 entries. Editing is still allowed then, because it
        // replaces an entry rather than inserting one.
        if (modeStr.compareTo("add") == 0 && TimeZoneEntry.isZoneListFull()) {
            Alert alert = new Alert(null, Strings.get(30, null), null, AlertType.WARNING);
            alert.setTimeout(3000);
            WorldClockMIDlet.display.setCurrent(alert);        // Warning: zone list is full
        } else {
            editForm = new Form(modeStr.compareTo("edit") == 0 ? currentZone.getCityName() : Strings.get(6, null));  // Editing shows the zone name as title
            editForm.append(nameField);
            editForm.append(codeField);
            editForm.append(phoneTimeField);
            editForm.append(offsetField);
            editForm.append(dateFields[0]);
            editForm.append(dateFields[1]);
            editForm.append(dateFields[2]);
            editForm.append(dateFields[3]);
            editForm.addCommand(saveCommand);
            editForm.addCommand(backCommand);
            editForm.setCommandListener(this);

            if (modeStr.compareTo("edit") == 0) {         // Display existing zone details in form
                nameField.setString(currentZone.getCityName());
                codeField.setString(currentZone.getCode());
                phoneTimeField.setString(currentZone.getLabel());
                offsetField.setString(currentZone.getOffsetString());
                // setDate with null leaves a DateField unset, so unused DST slots stay blank and
                // save back as null.
                dateFields[0].setDate(currentZone.getDstRanges()[0]);
                dateFields[1].setDate(currentZone.getDstRanges()[1]);
                dateFields[2].setDate(currentZone.getDstRanges()[2]);
                dateFields[3].setDate(currentZone.getDstRanges()[3]);
            }
            WorldClockMIDlet.display.setCurrent(editForm);
        }
    }

    private void showErase() {
        // Erasing is refused when one zone remains, so erasing through this screen never empties
        // the list that the canvas and getCurrentZone read from.
        if (TimeZoneEntry.hasSingleZone()) {              
            Alert alert = new Alert(null, Strings.get(29, null),
                                    null, AlertType.ERROR);
            alert.setTimeout(3000);
            WorldClockMIDlet.display.setCurrent(alert);       // Error: the last zone cannot be erased
        } else {
            eraseForm = new Form(Strings.get(24, null));
            eraseForm.append(Strings.get(25, new String[] { currentZone.getCityName() } ));
            eraseForm.addCommand(confirmEraseCommand);
            eraseForm.addCommand(backCommand);
            eraseForm.setCommandListener(this);
            WorldClockMIDlet.display.setCurrent(eraseForm);
        }
    }

    // Display full default list of zones
    private void showTimeZones() {
        // An empty search term matches every city, since startsWith("") is true. Starting at the
        // home index makes the list begin with the home zone and wrap round: with 10 zones and
        // home at 7, the order is 7, 8, 9, 0 … 6.
        String[] labels = TimeZoneEntry.findZoneNames("", 
                          TimeZoneEntry.isListAtDefault() ? 0 : TimeZoneEntry.searchIndex);
        zoneList = new List(Strings.get(45, null), Choice.IMPLICIT, labels, null);
        zoneList.addCommand(setZoneCommand);
        zoneList.addCommand(searchCommand);
        zoneList.addCommand(backCommand);
        zoneList.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(zoneList);
    }

    // Toggles time between 24-hour format and 12-hour format
    private void showTimeFormat() {
        formatList = new List(Strings.get(43, null), Choice.IMPLICIT);
        // Append order matters: handleFormatCommand treats selected index 1 as 24-hour.
        formatList.append(Strings.get(1, null), null);    // 12 hour
        formatList.append(Strings.get(3, null), null);    // 24 hour
        formatList.addCommand(backCommand);
        formatList.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(formatList);
    }

    private void showInstructions() {
        instructionsForm = new Form(Strings.get(28, null));
        instructionsForm.append(Strings.get(0, null));
        instructionsForm.addCommand(backCommand);
        instructionsForm.setCommandListener(this);
        WorldClockMIDlet.display.setCurrent(instructionsForm);
    }

    private void handleDetailsCommand(Command cmd) { 
        WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.canvas);   // To canvas
    }

    private void handleSearchCommand(Command cmd) {
        if (cmd == searchCommand) {
            // findZoneNames matches a case-insensitive prefix and returns null rather than an
            // empty array when nothing matches, hence the null test.
            String[] results = TimeZoneEntry.findZoneNames(searchBox.getString(), 0);
            if (results == null) {
                Alert alert = new Alert(null, Strings.get(31, null), null, AlertType.INFO);
                alert.setTimeout(3000);
                // No next screen is given, so once the alert ends the display goes back to the
                // search box, which was current before it.
                WorldClockMIDlet.display.setCurrent(alert);       // No matches
            } else {
                searchResults = new List(Strings.get(34, null),
                                Choice.IMPLICIT, results, null);
                searchResults.addCommand(backCommand);
                searchResults.setCommandListener(this);
                WorldClockMIDlet.display.setCurrent(searchResults);
            }
        } else if (cmd == backCommand) {
            WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.canvas);
        }
    }

    private void handleSearchResultCommand(Command cmd) {
        if (cmd == List.SELECT_COMMAND) {
            // The chosen name is looked up again in the zone list. selectZone moves only the
            // displayed index, not the home zone, and with duplicate names the first match wins.
            TimeZoneEntry.selectZone(
                searchResults.getString(searchResults.getSelectedIndex()));
            WorldClockMIDlet.canvas.refresh();
            WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.canvas);  // back to clock
        } else if (cmd == backCommand) {
            WorldClockMIDlet.display.setCurrent(searchBox);                // back to searchbox
        }
    }

    private void handleFormCommand(Command cmd) {
        if (cmd == saveCommand) {  // Check value of form
            // Checks run in this order: empty fields or an unpaired DST date, then an offset that
            // parseOffset rejects, then a range ending before it starts. Only the first failing
            // check is reported.
            if (hasInvalidFields()) {
                Alert alert = new Alert(null, Strings.get(41, null),
                                        null, AlertType.ERROR);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);       // Missing entry or unpaired DST date
            } else if (hasInvalidOffset()) {
                Alert alert = new Alert(null, Strings.get(51, null),
                                        null, AlertType.ERROR);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);       // Offset could not be parsed
            } else if (isDateRangeInvalid(0) || isDateRangeInvalid(2)) {
                Alert alert = new Alert(null, Strings.get(44, null), null, AlertType.ERROR);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(
                   alert);       // Error: end of daylight savings occurs before beginning
            } else {
                // Create zone entry and save as currentZone
                TimeZoneEntry newZone
                     = new TimeZoneEntry(
                           -1,
                           nameField.getString(),
                           codeField.getString(),
                           phoneTimeField.getString(),
                           TimeZoneEntry.parseOffset(offsetField.getString()),
                           new Date[] {
                               dateFields[0].getDate(),
                               dateFields[1].getDate(),
                               dateFields[2].getDate(),
                               dateFields[3].getDate()});
                // The new entry has ID -1, which addZone and replaceCurrentZone skip when updating
                // usedIds. Edit overwrites the entry at currentIndex. Add inserts it right after
                // the current zone, makes it current, and moves the home index up by one when the
                // insert lands before it.
                if (mode.compareTo("edit") == 0) {
                    TimeZoneEntry.replaceCurrentZone(newZone); // Save edits to the current zone entry
                } else {
                    TimeZoneEntry.addZone(newZone);            // Add the new zone.
                }
                // The alert uses the city name from the form field, which in edit mode may differ
                // from the name being replaced.
                Alert alert = new Alert(null, Strings.get(12, new String[] { nameField.getString() }),
                                        null, AlertType.INFO);
                alert.setTimeout(3000);
                WorldClockMIDlet.canvas.refresh();
                WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.canvas);
            }
        } else if (cmd == backCommand) {
            WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.canvas); // Cancel
        }
    }

    private void handleEraseCommand(Command cmd) {
        if (cmd == confirmEraseCommand) {
            // Read before removal, because removeCurrentZone deletes the entry from the list; it
            // comes from the zone captured at construction.
            String erasedName = currentZone.getCityName();
            TimeZoneEntry.removeCurrentZone();
            Alert alert = new Alert(null, Strings.get(11, new String[] { erasedName }),
                                    null, AlertType.INFO);
            alert.setTimeout(3000);
                       
            // If the removed zone was the home zone, removeCurrentZone reset searchIndex to 45.
            // The user is then sent to the home form to pick a new home zone instead of to the
            // canvas.
            if (TimeZoneEntry.isListAtDefault()) {
                WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.instance.createHomeForm());
            } else {
                WorldClockMIDlet.canvas.refresh();
                WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.canvas);
            }
        } else if (cmd == backCommand) {
            WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.canvas);           
        }
    }

    private void handleZoneListCommand(Command cmd) {
        // SELECT_COMMAND is what an IMPLICIT list raises when an item is chosen directly, so it
        // does the same as the explicit set command.
        if ((cmd == setZoneCommand) || (cmd == List.SELECT_COMMAND)) {
            // Sets both the displayed index and the home index to the first zone whose city name
            // equals the selected text, so the alert below names that zone.
            TimeZoneEntry.setListIndexByName(zoneList.getString(zoneList.getSelectedIndex()));
            Alert alert = new Alert(null, Strings.get(49, new String[] {
                                    TimeZoneEntry.getSearchZone().getCityName() }),
                                    null, AlertType.INFO);
            alert.setTimeout(3000);
            WorldClockMIDlet.canvas.refresh();
            WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.canvas);       // To canvas/alert
        } else if (cmd == searchCommand) {
            // This box allows 15 characters, while the clock search box allows 12.
            zoneSearchBox = new TextBox(Strings.get(38, null),
                                        null, 15, TextField.ANY);
            zoneSearchBox.addCommand(searchCommand);
            zoneSearchBox.addCommand(backCommand);
            zoneSearchBox.setCommandListener(this);
            WorldClockMIDlet.display.setCurrent(zoneSearchBox);      // To search box
        } else if (cmd == backCommand) {
            WorldClockMIDlet.display.setCurrent(
                TimeZoneEntry.isListAtDefault() ?
                    WorldClockMIDlet.instance.createHomeForm() : 
                    WorldClockMIDlet.canvas);            // To home form or canvas
        }
    }

    private void handleZoneSearchCommand(Command cmd) {
        if (cmd == searchCommand) {
            String[] results = TimeZoneEntry.findZoneNames(zoneSearchBox.getString(), 0);
            if (results == null) {  // There aren't any results
                Alert alert = new Alert(null, Strings.get(31, null), null, AlertType.INFO);
                alert.setTimeout(3000);
                WorldClockMIDlet.display.setCurrent(alert);
            } else {
                // The results replace zoneList, so this list is also handled by
                // handleZoneListCommand, and going back from the search box returns to the latest
                // result list rather than the full one.
                zoneList = new List(Strings.get(45, null),
                                Choice.IMPLICIT, results, null);
                zoneList.addCommand(setZoneCommand);
                zoneList.addCommand(searchCommand);
                zoneList.addCommand(backCommand);
                zoneList.setCommandListener(this);
                WorldClockMIDlet.display.setCurrent(zoneList);
            }
        } else if (cmd == backCommand) {
            WorldClockMIDlet.display.setCurrent(zoneList);  // To zone select list
        }
    }

    private void handleFormatCommand(Command cmd) {
        if (cmd == List.SELECT_COMMAND) {
            // Only the shared flag changes here; the next formatTime call picks it up.
            use24Hour = formatList.getSelectedIndex() == 1;
            Alert alert = new Alert(null, Strings.get(use24Hour ? 4 : 2, null),
                                    null, AlertType.INFO);
            alert.setTimeout(3000);
            WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.canvas);  
        } else if (cmd == backCommand) {
            WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.canvas);
        }
    }

    private void handleInstructionsCommand(Command cmd) {
        WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.canvas);  // To canvas
    }

    /**
     * Every text field must be non-empty, and each DST pair must be both set or both empty. For
     * example, a first start date with no first end date fails here.
     */
    private boolean hasInvalidFields() {
        return nameField.getString().length() == 0 ||
               codeField.getString().length() == 0 ||
               phoneTimeField.getString().length() == 0 ||
               offsetField.getString().length() == 0 ||
               (dateFields[0].getDate() == null && dateFields[1].getDate() != null) ||
               (dateFields[1].getDate() == null && dateFields[0].getDate() != null) ||
               (dateFields[2].getDate() == null && dateFields[3].getDate() != null) ||
               (dateFields[3].getDate() == null && dateFields[2].getDate() != null);
    }

    private boolean hasInvalidOffset() {
        // -1 is an unambiguous failure mark, because any accepted offset is a whole number of
        // quarter hours and so can never equal -1 minute; "-0001" would give -1 but is already
        // rejected by the quarter-hour check.
        return TimeZoneEntry.parseOffset(offsetField.getString()) == -1;
    }

    private boolean isDateRangeInvalid(int startInd) {
        Date start = dateFields[startInd].getDate(),
             end = dateFields[startInd + 1].getDate();
        // Returns false when either date is missing and leaves the pairing rule to
        // hasInvalidFields.
        return start != null && end != null && end.getTime() < start.getTime();
    }
}
