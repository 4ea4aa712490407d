/*
 * Builds one LCDUI screen for the command string given to the constructor, then handles the
 * commands of that screen. The constructor routes to a show method, which creates a Form, TextBox
 * or List, registers this object as its listener and makes it current on WorldClockMIDlet.display.
 * commandAction then picks a handler by matching the displayable by identity. Handlers read or
 * change ZoneModel's static state (current zone, phone zone, zone list) and the shared
 * twelveHourFormat flag, and usually return to the main screen behind a 3-second alert.
 * currentZone is captured once, when the object is created.
 */
package com.nokia.mid.appl.wclk;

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

public class ScreenHandler implements CommandListener, ClockConstants {

	private Command backCommand = new Command(StringResources.getString(8, null),
			Command.BACK, 0);

	private Command eraseCommand = new Command(StringResources.getString(32, null),
			Command.OK, 0);

	private Command searchCommand = new Command(StringResources.getString(36, null),
			Command.OK, 0);

	private Command saveCommand = new Command(StringResources.getString(35, null),
			Command.OK, 0);

	private Command chooseCommand = new Command(StringResources.getString(39, null),
			Command.OK, 0);

	/**
	 * Shared with ClockStore, which sets it from the resource file or the record store at load and
	 * writes it back on save; onTimeFormatCommand changes it at run time.
	 */
	public static boolean twelveHourFormat = false;

	/**
	 * Field initializers run before the constructor body, so every show and handler method works
	 * on the zone that was current when this handler was created, even if ZoneModel's current
	 * index changes later.
	 */
	private ZoneModel currentZone = ZoneModel.getCurrentZone();

	private Form  detailsForm;
	private TextBox  searchBox;
	private List  searchResults;
	private Form  editForm;
	private Form  eraseForm;
	private List  zoneList;
	private TextBox  zoneSearchBox;
	private List  timeFormatList;
	private Form  instructionsForm;

	private TextField nameField;
	private TextField cityField;
	private TextField phoneField;
	private TextField offsetField;
	/**
	 * Two begin/end pairs, indices 0-1 and 2-3; hasEmptyFields and hasReversedDates check each
	 * pair together.
	 */
	private DateField[] transitionDates;
	/**
	 * Holds "edit" or "add"; on save it decides between ZoneModel.updateZone and
	 * ZoneModel.addZone.
	 */
	private String mode;

	/**
	 * Any other string matches no branch, so no screen is built or shown.
	 */
	public ScreenHandler(String cmd) {
		/**
		 * Controller router
		 */
		if (cmd.compareTo("details") == 0) {
			showDetails();

		} else if (cmd.compareTo("search") == 0) {
			showSearch();

		} else if (cmd.compareTo("edit") == 0) {
			showEditor("edit");

		} else if (cmd.compareTo("add") == 0) {
			showEditor("add");

		} else if (cmd.compareTo("erase") == 0) {
			showErase();

		} else if (cmd.compareTo("phone_time_zone") == 0) {
			showZoneList();

		} else if (cmd.compareTo("time_format") == 0) {
			showTimeFormat();

		} else if (cmd.compareTo("instructions") == 0) {
			showInstructions();
		}
	}

	/**
	 * The fields are compared by identity, and some are reassigned (zoneList in
	 * onZoneSearchCommand), so only the most recently built instance of each screen is routed.
	 * commandPending is cleared after every command, including one that matched no screen.
	 */
	public void commandAction(Command cmd, Displayable disp) {

		if (disp == detailsForm) {
			onDetailsCommand(cmd);

		} else if (disp == searchBox) {
			onSearchCommand(cmd);

		} else if (disp == searchResults) {
			onSearchResultsCommand(cmd);

		} else if (disp == editForm) {
			onEditorCommand(cmd);

		} else if (disp == eraseForm) {
			onEraseCommand(cmd);

		} else if (disp == zoneList) {
			onZoneListCommand(cmd);

		} else if (disp == zoneSearchBox) {
			onZoneSearchCommand(cmd);

		} else if (disp == timeFormatList) {
			onTimeFormatCommand(cmd);

		} else if (disp == instructionsForm) {
			onInstructionsCommand(cmd);
		}

		MainScreen.commandPending = false;
	}

	private void showDetails() {
		detailsForm = new Form(StringResources.getString(15, null));
		detailsForm.append(StringResources.getString(40,
				new String[] {
					currentZone.getTitle(),
					currentZone.getCity(),
					ZoneModel.formatTimeZone(currentZone.getTimeZone()),
					currentZone.getCode(),
					currentZone.getNextTransition(),
					currentZone.getTransition(0),
					currentZone.getTransition(1),
					currentZone.getTransition(2),
					currentZone.getTransition(3),
				}));
		detailsForm.addCommand(backCommand);
		detailsForm.setCommandListener(this);
		WorldClockMIDlet.display.setCurrent(detailsForm);
	}

	private void showSearch() {
		searchBox = new TextBox(
				StringResources.getString(38, null),
				null, 12, TextField.ANY);
		searchBox.addCommand(searchCommand);
		searchBox.addCommand(backCommand);
		searchBox.setCommandListener(this);
		WorldClockMIDlet.display.setCurrent(searchBox);
	}

	private void showEditor(String initMode) {
		nameField    = new TextField(
				StringResources.getString(9, null),
				null, 16, TextField.ANY);
		cityField    = new TextField(
				StringResources.getString(13, null),
				null, 16, TextField.ANY);
		phoneField   = new TextField(
				StringResources.getString(16, null),
				null, 12, TextField.PHONENUMBER);
		// Numeric, at most 5 characters, prefilled with "-1"; in edit mode it is overwritten with
		// the zone's offset text.
		offsetField   = new TextField(
				StringResources.getString(50, null),
				"-1", 5, TextField.NUMERIC);
		transitionDates  = new DateField [] {
				new DateField(
						StringResources.getString(18, null)
						,DateField.DATE_TIME),
				new DateField(
						StringResources.getString(17, null)
						,DateField.DATE_TIME),
				new DateField(
						StringResources.getString(20, null)
				    	,DateField.DATE_TIME),
				new DateField(
						StringResources.getString(19, null)
				    	,DateField.DATE_TIME),
			};

		mode = new String(initMode);
		// When adding and the model is full, only the warning is shown; Display.setCurrent(Alert)
		// returns to the previous displayable after the timeout, and editForm is not built.
		if (initMode.compareTo("add") == 0  &&  ZoneModel.isFull()) {
			Alert alert = new Alert(null,
					StringResources.getString(30, null),
					null, AlertType.WARNING);
			alert.setTimeout(3000);
			WorldClockMIDlet.display.setCurrent(alert);

		} else {
			editForm = new Form( (initMode.compareTo("edit") == 0) ?
					currentZone.getTitle() :
			    	StringResources.getString(6, null));
			editForm.append(nameField);
			editForm.append(cityField);
			editForm.append(phoneField);
			editForm.append(offsetField);
			editForm.append(transitionDates[0]);
			editForm.append(transitionDates[1]);
			editForm.append(transitionDates[2]);
			editForm.append(transitionDates[3]);

			editForm.addCommand(saveCommand);
			editForm.addCommand(backCommand);
			editForm.setCommandListener(this);

			// Only edit mode prefills from currentZone; add mode leaves the text fields empty,
			// apart from the offset default, and all four dates unset.
			if (initMode.compareTo("edit") == 0) {
				nameField.setString(currentZone.getTitle());
				cityField.setString(currentZone.getCity());
				phoneField.setString(currentZone.getCode());
				offsetField.setString(currentZone.getOffsetText());
				transitionDates[0].setDate(currentZone.getDates()[0]);
				transitionDates[1].setDate(currentZone.getDates()[1]);
				transitionDates[2].setDate(currentZone.getDates()[2]);
				transitionDates[3].setDate(currentZone.getDates()[3]);
			}
			WorldClockMIDlet.display.setCurrent(editForm);
		}
	}

	private void showErase() {
		// Erasing is refused while only one zone is left, so the list never becomes empty through
		// this screen.
		if (ZoneModel.isLastZone()) {
			Alert alert = new Alert(null,
					StringResources.getString(29, null),
					null, AlertType.ERROR);
			alert.setTimeout(3000);
			WorldClockMIDlet.display.setCurrent(alert);

		} else {
			eraseForm = new Form(StringResources.getString(24, null));
			eraseForm.append(StringResources.getString(25,
					new String[] {
						currentZone.getTitle(),
					}));
			eraseForm.addCommand(eraseCommand);
			eraseForm.addCommand(backCommand);
			eraseForm.setCommandListener(this);
			WorldClockMIDlet.display.setCurrent(eraseForm);
		}
	}

	private void showZoneList() {
		// An empty query is passed as the search term. The second argument is the phone zone
		// index, or 0 when no phone zone is set.
		String[] timeZones = ZoneModel.search("",
				(ZoneModel.isPhoneZoneUnset()) ? 0 : ZoneModel.phoneZoneIndex);
		zoneList = new List(StringResources.getString(45, null),
				Choice.IMPLICIT, timeZones, null);
		zoneList.addCommand(chooseCommand);
		zoneList.addCommand(searchCommand);
		zoneList.addCommand(backCommand);
		zoneList.setCommandListener(this);
		WorldClockMIDlet.display.setCurrent(zoneList);
	}

	private void showTimeFormat() {
		timeFormatList = new List(StringResources.getString(43, null),
				Choice.IMPLICIT);
		timeFormatList.append(StringResources.getString(1, null), null);
		timeFormatList.append(StringResources.getString(3, null), null);
		timeFormatList.addCommand(backCommand);
		timeFormatList.setCommandListener(this);
		WorldClockMIDlet.display.setCurrent(timeFormatList);
	}

	private void showInstructions() {
		instructionsForm = new Form(StringResources.getString(28, null));
		instructionsForm.append(StringResources.getString(0, null));
		instructionsForm.addCommand(backCommand);
		instructionsForm.setCommandListener(this);
		WorldClockMIDlet.display.setCurrent(instructionsForm);
	}

	private void onDetailsCommand(Command cmd) {
		/**
		 * Details form processor
		 */
		WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.mainScreen);
	}

	private void onSearchCommand(Command cmd) {
		/**
		 * Search location box processor
		 */
		if (cmd == searchCommand) {
			// A null result means nothing matched. The info alert then returns to the search box,
			// which keeps the typed text.
			String[] timeZones = ZoneModel.search(searchBox.getString(), 0);
			if (timeZones == null) {
				Alert alert = new Alert(null,
						StringResources.getString(31, null),
						null, AlertType.INFO);
				alert.setTimeout(3000);
				WorldClockMIDlet.display.setCurrent(alert);

			} else {
				searchResults = new List(
						StringResources.getString(34, null),
						Choice.IMPLICIT, timeZones, null);
				searchResults.addCommand(backCommand);
				searchResults.setCommandListener(this);
				WorldClockMIDlet.display.setCurrent(searchResults);
			}

		} else if (cmd == backCommand) {
			WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.mainScreen);
		}
	}

	private void onSearchResultsCommand(Command cmd) {
		/**
		 * Search results list processor
		 */
		if (cmd == List.SELECT_COMMAND) {
			// The zone is chosen by its displayed string, not by its index in the results list;
			// ZoneModel.selectZone maps the string back to a zone.
			ZoneModel.selectZone(
					searchResults.getString(searchResults.getSelectedIndex()));
			WorldClockMIDlet.mainScreen.refresh();
			WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.mainScreen);

		} else if (cmd == backCommand) {
			// Back returns to the same search box, so the query can be edited and searched again.
			WorldClockMIDlet.display.setCurrent(searchBox);
		}
	}

	private void onEditorCommand(Command cmd) {
		/**
		 * Editing process
		 */
		if (cmd == saveCommand) {
			// Checks run in order, and only the first failure is shown: empty fields, then an
			// offset that parses to -1, then either date pair with its end before its begin.
			if (hasEmptyFields()) {
				Alert alert = new Alert(null,
						StringResources.getString(41, null),
						null, AlertType.ERROR);
				alert.setTimeout(3000);
				WorldClockMIDlet.display.setCurrent(alert);

			} else if (hasInvalidOffset()) {
				Alert alert = new Alert(null,
						StringResources.getString(51, null),
						null, AlertType.ERROR);
				alert.setTimeout(3000);
				WorldClockMIDlet.display.setCurrent(alert);

			} else if (hasReversedDates(0)  ||
			           hasReversedDates(2)     ) {
				Alert alert = new Alert(null,
						StringResources.getString(44, null),
						null, AlertType.ERROR);
				alert.setTimeout(3000);
				WorldClockMIDlet.display.setCurrent(alert);

			} else {
				// Id -1 marks the zone as user-created; ClockStore saves such zones by their
				// values instead of by id.
				ZoneModel zone =
					new ZoneModel(-1, nameField.getString(),
							cityField.getString(),
							phoneField.getString(),
							ZoneModel.parseOffset(offsetField.getString()),
							new Date[] {
								transitionDates[0].getDate(),
								transitionDates[1].getDate(),
								transitionDates[2].getDate(),
								transitionDates[3].getDate()
							});
				if (mode.compareTo("edit") == 0) {
					ZoneModel.updateZone(zone);
				} else {
					ZoneModel.addZone(zone);
				}
				Alert alert = new Alert(null,
						StringResources.getString(12,
						new String[] {
							nameField.getString(),
						}),
						null, AlertType.INFO);
				alert.setTimeout(3000);
				// The main screen is refreshed before it is shown behind the alert, so it already
				// reflects the saved zone when the alert times out.
				WorldClockMIDlet.mainScreen.refresh();
				WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.mainScreen);
			}

		} else if (cmd == backCommand) {
			WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.mainScreen);
		}
	}

	private void onEraseCommand(Command cmd) {
		/**
		 * Apply erase
		 */
		if (cmd == eraseCommand) {
			// The title is read before eraseCurrent, so the confirmation still names the erased
			// zone.
			String ztitle = currentZone.getTitle();
			ZoneModel.eraseCurrent();
			Alert alert = new Alert(null,
					StringResources.getString(11,
					new String[] {
						ztitle,
					}),
					null, AlertType.INFO);
			alert.setTimeout(3000);
			// If the erase left no phone zone, the user is sent to the phone time form instead of
			// the main screen.
			if (ZoneModel.isPhoneZoneUnset())  {
				WorldClockMIDlet.display.setCurrent(alert,  WorldClockMIDlet.instance.buildPhoneTimeForm());
			} else {
				WorldClockMIDlet.mainScreen.refresh();
				WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.mainScreen);
			}

		} else if (cmd == backCommand) {
			WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.mainScreen);
		}
	}

	private void onZoneListCommand(Command cmd) {
		/**
		 * Time zones list processor
		 */
		if (cmd == chooseCommand  ||
			cmd == List.SELECT_COMMAND) {
			// Selected by the displayed string, as in onSearchResultsCommand; the alert then reads
			// the title back from the newly set phone zone.
			ZoneModel.selectPhoneZone(zoneList.getString(zoneList.getSelectedIndex()));
			Alert alert = new Alert(null,
					StringResources.getString(49,
					new String[] {
						ZoneModel.getPhoneZone().getTitle(),
					}),
					null, AlertType.INFO);
			alert.setTimeout(3000);
			WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.mainScreen);

		} else if (cmd == searchCommand) {
			zoneSearchBox = new TextBox(StringResources.getString(38, null), null,
					15, TextField.ANY);
			zoneSearchBox.addCommand(searchCommand);
			zoneSearchBox.addCommand(backCommand);
			zoneSearchBox.setCommandListener(this);
			WorldClockMIDlet.display.setCurrent(zoneSearchBox);

		} else if (cmd == backCommand) {
			// With no phone zone set, back leads to a freshly built phone time form, not the main
			// screen.
			WorldClockMIDlet.display.setCurrent(ZoneModel.isPhoneZoneUnset() ?
					WorldClockMIDlet.instance.buildPhoneTimeForm() : WorldClockMIDlet.mainScreen);
		}
	}

	private void onZoneSearchCommand(Command cmd) {
		/**
		 * Search time zones box processor
		 */
		if (cmd == searchCommand) {
			String[] timeZones = ZoneModel.search(zoneSearchBox.getString(), 0);
			if (timeZones == null) {
				Alert alert = new Alert(null, StringResources.getString(31, null),
						null, AlertType.INFO);
				alert.setTimeout(3000);
				WorldClockMIDlet.display.setCurrent(alert);

			} else {
				// Replaces zoneList with the filtered results, so later commands route to this
				// list and onZoneListCommand reads the selection from it.
				zoneList = new List(StringResources.getString(45, null),
						Choice.IMPLICIT, timeZones, null);
				zoneList.addCommand(chooseCommand);
				zoneList.addCommand(searchCommand);
				zoneList.addCommand(backCommand);
				zoneList.setCommandListener(this);
				WorldClockMIDlet.display.setCurrent(zoneList);
			}
		} else if (cmd == backCommand) {
			// Returns to whichever zoneList was built last, either the full list or an earlier
			// filtered one.
			WorldClockMIDlet.display.setCurrent(zoneList);
		}
	}

	private void onTimeFormatCommand(Command cmd) {
		/**
		 * Time format list processor
		 */
		if (cmd == List.SELECT_COMMAND) {
			// Selecting index 1 turns the 12-hour format on; any other index turns it off. The
			// alert text is chosen to match.
			twelveHourFormat = (timeFormatList.getSelectedIndex() == 1);
			Alert alert = new Alert(null,
					StringResources.getString((twelveHourFormat) ? 4 : 2, null),
					null, AlertType.INFO);
			alert.setTimeout(3000);
			WorldClockMIDlet.display.setCurrent(alert, WorldClockMIDlet.mainScreen);

		} else if (cmd == backCommand) {
			WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.mainScreen);
		}
	}

	private void onInstructionsCommand(Command cmd) {
		/**
		 * Instructions form processor
		 */
		WorldClockMIDlet.display.setCurrent(WorldClockMIDlet.mainScreen);
	}

	/**
	 * True when any text field is empty, or when exactly one date of a pair is set. Example: begin
	 * 0 set and end 1 unset gives true; both unset or both set passes.
	 */
	private boolean hasEmptyFields() {
		return (nameField.getString().length()   ==  0  ||
				cityField.getString().length()   ==  0  ||
				phoneField.getString().length()  ==  0  ||
				offsetField.getString().length() ==  0  ||
				(transitionDates[0].getDate() == null && //Transition start/end
						transitionDates[1].getDate() != null) ||
				(transitionDates[1].getDate() == null &&
						transitionDates[0].getDate() != null) ||
				(transitionDates[2].getDate() == null && //Transition start/end
						transitionDates[3].getDate() != null) ||
				(transitionDates[3].getDate() == null &&
						transitionDates[2].getDate() != null) );
	}

	private boolean hasInvalidOffset() {
		return ZoneModel.parseOffset(offsetField.getString()) == -1;
	}

	/**
	 * Compares the dates at idx and idx+1. Either one unset gives false. Example: begin 10:00 and
	 * end 09:00 on the same day gives true.
	 */
	private boolean hasReversedDates(int idx) {
		Date dataBegin = transitionDates[idx].getDate();
		Date dataEnd = transitionDates[idx+1].getDate();
		return (dataBegin != null  &&
				dataEnd != null    &&
				dataEnd.getTime() < dataBegin.getTime());

	}
}
