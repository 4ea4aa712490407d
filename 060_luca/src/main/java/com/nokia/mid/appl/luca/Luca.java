package com.nokia.mid.appl.luca;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet main class.
 */
public final class Luca extends MIDlet implements CommandListener {
	/** Commands */
	private Command
			cmdInfo, cmdLaterDate, cmdFromDate, cmdToDate, cmdEarlier,
			cmdListDates, cmdAbout, cmdExit, cmdBack, cmdCloseAll, cmdOk, cmdCloseOne;

	/** The main display screen */
	private CalendarCanvas dateScreen;

	/** Last command chosen, with special meaning when choosing a date */
	private Command lastCommand;

	/** Last list of dates */
	private List dateList;
	/**
	 * Flat list behind dateList: row i's name sits at element 2i and its LunarDate at 2i+1.
	 */
	private Vector listEntries;
	/**
	 * Canvas mode given to a date picked from dateList.
	 */
	private int listMode;

	/** {@inheritDoc} */
	public void startApp() {
		// The constructor sets the static display and stack that every ScreenStack call uses, so
		// it must run before any screen is shown, including the year error.
		new ScreenStack(Display.getDisplay(this));

		// Created before the year check because showYearError attaches it; the error path returns
		// before any other command exists.
		cmdExit = new Command(Strings.getString(12), Command.EXIT, 0);

		// Stop and display error if the year is outside supported range
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Outside 1901–2098 only the error form is shown; no date screen or other commands are set
		// up, so commandAction can only receive cmdExit.
		if (year > 2098 || year < 1901) {
			showYearError(year);
			return;
		}

		dateScreen = new CalendarCanvas(Strings.getString(0), 5, new LunarDate());
		// Only pushed, not shown: the splash screen goes on top, and its goBack reveals this
		// screen.
		ScreenStack.pushScreen(null, dateScreen);

		// Startup splash-screen
		new SplashScreen("/icons/startup.png");

		// Commands
		cmdInfo = new Command(Strings.getString(22), Command.SCREEN, 0);
		cmdLaterDate = new Command(Strings.getString(100), Command.SCREEN, 1);
		cmdFromDate = new Command(Strings.getString(24), Command.SCREEN, 2);
		cmdToDate = new Command(Strings.getString(4), Command.SCREEN, 3);
		cmdEarlier = new Command(Strings.getString(3), Command.SCREEN, 4);
		cmdListDates = new Command(Strings.getString(45), Command.SCREEN, 5);
		cmdAbout = new Command(Strings.getString(40), Command.SCREEN, 6);
		cmdExit = new Command(Strings.getString(12), Command.EXIT, 0);
		String back = Strings.getString(2);
		// cmdBack and cmdOk share label and type but are separate objects. commandAction tells
		// them apart by identity, so a screen's behaviour depends on which one it was given.
		cmdBack = new Command(back, Command.BACK, 0);
		cmdOk = new Command(back, Command.BACK, 0);
		String closeLabel = Strings.getString(64);
		// Same for cmdCloseAll and cmdCloseOne: one label, two behaviours.
		cmdCloseAll = new Command(closeLabel, Command.OK, 0);
		cmdCloseOne = new Command(closeLabel, Command.OK, 0);

		// Populate the main screen
		dateScreen.addCommand(cmdInfo);
		dateScreen.addCommand(cmdLaterDate);
		dateScreen.addCommand(cmdFromDate);
		dateScreen.addCommand(cmdToDate);
		dateScreen.addCommand(cmdEarlier);
		dateScreen.addCommand(cmdListDates);
		dateScreen.addCommand(cmdAbout);
		dateScreen.addCommand(cmdExit);
		dateScreen.setCommandListener(this);
	}

	/** {@inheritDoc} */
	public void commandAction(Command command, Displayable display) {
		// Every command that opens a new screen records itself in lastCommand, which
		// handleSelection and the back handling read later. Close, back and ok leave it unchanged.
		if (command == cmdInfo) {
			// Show festival list
			showDateList(Strings.getString(118), new LunarDate().getFestivals(), 3);
			lastCommand = command;
		}
		else if (command == cmdLaterDate) {
			// Show solar-term list
			showDateList(Strings.getString(125), new LunarDate().getSolarTerms(), 4);
			lastCommand = command;
		}
		else if (command == cmdFromDate) {
			// Ask for a lunar date
			new DateEditor(Strings.getString(119), new LunarDate(false, 2000, (byte) 1, (byte) 1), this, Strings.getString(38), 0);
			lastCommand = command;
		}
		else if (command == cmdToDate) {
			// Ask for a solar date
			new DateEditor(Strings.getString(117), new LunarDate(true, 2000, (byte) 1, (byte) 18), this, Strings.getString(37), 1);
			lastCommand = command;
		}
		else if (command == cmdEarlier) {
			// Ask for a lunar date
			new DateEditor(Strings.getString(116), new LunarDate(false, 1900, (byte) 1, (byte) 1), this, Strings.getString(36), 0);
			lastCommand = command;
		}
		else if (command == cmdListDates) {
			// Show date screen in mode 6
			showDateScreen(Strings.getString(123), 6, new LunarDate());
			lastCommand = command;
		}
		else if (command == cmdAbout) {
			// Show about screen
			showAbout();
			lastCommand = command;
		}
		else if (command == cmdCloseAll) {
			// Return directly to main date screen
			dateScreen.setDate(new LunarDate());
			// search counts from the top starting at 1, so this pops until the main screen is
			// second and goBack then removes the last one above it. Example: main, list, canvas,
			// warning gives 4, so two pops, then goBack. If the main screen is not on the stack,
			// search gives -1 and only goBack runs.
			while (ScreenStack.screens.search(dateScreen) > 2) {
				ScreenStack.popScreen();
			}
			ScreenStack.goBack();
		}
		else if (command == cmdCloseOne) {
			// Return exactly one step
			ScreenStack.goBack();
		}
		else if (command == cmdBack) {
			dateScreen.setDate(new LunarDate());

			/*	If back is pressed after choosing a solar date, skip
				the month list as well. */
			if (lastCommand == cmdToDate) {
				// After a solar date was chosen the stack ends with year editor, month list, day
				// editor, result. These three removals take off the result, the day editor and the
				// month list, which shows the year editor.
				ScreenStack.popScreen();
				ScreenStack.popScreen();
				ScreenStack.goBack();
			}
			// Do standard back command
			else {
				ScreenStack.goBack();
			}
		}
		else if (command == cmdOk) {
			// Go back to main date screen
			while (!(ScreenStack.screens.peek() instanceof CalendarCanvas)) {
				ScreenStack.popScreen();
			}
			ScreenStack.goBack();
		}
		else if (command == List.SELECT_COMMAND) {
			// Show the selected entry of the date list
			int index = ((List) display).getSelectedIndex();
			// Row 3 reads the name at element 6 and the date at 7.
			LunarDate date = (LunarDate) listEntries.elementAt(2 * index + 1);
			showDateScreen((String) listEntries.elementAt(2 * index), listMode, date);
		}
		else if (command == cmdExit) {
			destroyApp(false);
		}
	}

	/** Called when a date has been chosen in a date editor */
	public void handleSelection(LunarDate date) {
		// The date keeps the solar flag it was created with in commandAction, so a result whose
		// flag does not match the pending command is ignored.
		if (lastCommand == cmdFromDate && !date.solar) {
			showDateScreen(Strings.getString(124), 0, date);
		}
		else if (lastCommand == cmdToDate && date.solar) {
			showDateScreen(Strings.getString(124), 1, date);
		}
		else if (lastCommand == cmdEarlier) {
			// Either flag is accepted here; applyCorrection converts as needed.
			applyCorrection(date);
		}
	}

	/** {@inheritDoc} */
	public void pauseApp() {
	}

	/** {@inheritDoc} */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Show about screen
	 */
	private void showAbout() {
		Form about = new Form(Strings.getString(120));

		about.append(Strings.getString(1));
		about.addCommand(cmdBack);
		about.setCommandListener(this);
		ScreenStack.showScreen(null, about);
	}

	/**
	 * Show an error message because this MIDlet does not support
	 * dates in the current year.
	 * @param year The current year
	 */
	private void showYearError(int year) {
		// A single argument fills the "%U" of string 65.
		String[] arguments = { year + "" };
		Form about = new Form(Strings.getString(66));

		about.append(Strings.getString(65, arguments));
		about.addCommand(cmdExit);
		about.setCommandListener(this);
		ScreenStack.showScreen(null, about);
	}

	/**
	 * Show a list of dates, like solar terms or festivals, which
	 * the user can select from. Invokes a screen for the selected
	 * date item.
	 * @param title The list title
	 * @param list Names and dates as first and second elements on each row
	 * @param mode Canvas mode for selected event
	 */
	private void showDateList(String title, Vector list, int mode) {
		// If this list is already shown then return to this screen
		if (dateList == null || ScreenStack.screens.search(dateList) == -1) {
			// Create list based on the object
			dateList = new List(title, List.IMPLICIT);
			// The caller's vector is kept as it is, and SELECT_COMMAND indexes it by row, so it
			// must not change while the list is shown.
			listEntries = list;
			listMode = mode;
			// The vector must alternate String and LunarDate with an even count. Each pass takes
			// one of each, so an odd count makes nextElement throw.
			for (Enumeration e = list.elements(); e.hasMoreElements();) {
				String item = (String) e.nextElement();
				LunarDate date = (LunarDate) e.nextElement();
				dateList.append(item + '\n' + date.getDateString(), null);
			}

			// Show date list screen
			dateList.addCommand(cmdBack);
			dateList.setCommandListener(this);
		}
		// This also runs for a reused list, which is then pushed again and brought to the front.
		ScreenStack.showScreen(null, dateList);
	}

	/**
	 * Show a date screen with title.
	 * @param title The screen title
	 * @param mode Mode of the date screen
	 * @param date The date to show
	 * @return The screen itself
	 */
	private CalendarCanvas showDateScreen(String title, int mode, LunarDate date) {
		CalendarCanvas cal = new CalendarCanvas(title, mode, date);

		// Mode 6 gets only Back. Other result screens also get Close, which jumps straight to the
		// main screen.
		if (mode != 6) {
			// Should go directly back to main date screen
			cal.addCommand(cmdCloseAll);
		}
		cal.addCommand(cmdBack);
		cal.setCommandListener(this);
		ScreenStack.showScreen(null, cal);
		return cal;
	}

	/**
	 * Move a chosen date to its next occurrence and show it, warning
	 * when the month or the day had to be adjusted.
	 * @param last The chosen date
	 */
	private void applyCorrection(LunarDate last) {
		Form monthWarn = null;
		Form dayWarn = null;
		byte dayLimit;

		// Correct from lunar to solar date
		if (!last.solar) {
			// From here last holds the converted date, and the leap comparison below uses its year
			// and month.
			last = last.toSolar();
		}

		// Copy for answer
		LunarDate answer = new LunarDate(last);

		// Current year
		LunarDate today = new LunarDate();
		answer.year = today.year - 1;

		// From last year on, take the first year whose date is still ahead: before the lunar new
		// year, today still lies in last year's lunar year
		while (!today.isBefore(answer)) {
			answer.year++;
		}

		// Leap months of the chosen year and of the answer year
		byte beforeLeap = LunarDate.getLeapMonth(last.year);
		byte afterLeap = LunarDate.getLeapMonth(answer.year);

		// Correct if the selected date was a leap month date
		if (beforeLeap == last.month && afterLeap != answer.month) {
			int waitYear = answer.year;

			// Look for the next year that has the same leap month
			while (waitYear <= 2099 && LunarDate.getLeapMonth(waitYear) != beforeLeap) {
				waitYear++;
			}

			monthWarn = new Form(Strings.getString(116));
			if (waitYear <= 2099) {
				// Four arguments fill %0U to %3U, with the month before appearing twice. The
				// three-argument version below leaves out the year.
				String[] arguments = {
					LunarDate.formatDayNumber(last.month - 1, false),
					LunarDate.formatDayNumber(last.month - 1, false),
					waitYear + "",
					LunarDate.formatDayNumber(last.month, false)
				};
				monthWarn.append(Strings.getString(49, arguments));
			}
			else {
				String[] arguments = {
					LunarDate.formatDayNumber(last.month - 1, false),
					LunarDate.formatDayNumber(last.month - 1, false),
					LunarDate.formatDayNumber(last.month, false)
				};
				monthWarn.append(Strings.getString(48, arguments));
			}
			// Close steps back one screen, to the next warning or the result. Back pops every
			// warning and the result as well.
			monthWarn.addCommand(cmdCloseOne);
			monthWarn.addCommand(cmdOk);
			monthWarn.setCommandListener(this);
			answer.month++;
		}

		// Adjust for leap months
		if (beforeLeap > 0 && answer.month >= beforeLeap)
			answer.month--;
		if (afterLeap > 0 && answer.month >= afterLeap)
			answer.month++;

		// Limit date to number of days available in that month
		dayLimit = LunarDate.getLunarMonthDays(answer.year, answer.month);
		// Clamp to the month's length and warn, naming the original month and the new one.
		if (answer.day > dayLimit) {
			answer.day = dayLimit;
			dayWarn = new Form(Strings.getString(116));
			String[] arguments = {
				LunarDate.formatMonthName(last.year, last.month),
				LunarDate.formatMonthName(answer.year, answer.month),
				LunarDate.formatMonthName(answer.year, answer.month)
			};
			dayWarn.append(Strings.getString(47, arguments));
			dayWarn.addCommand(cmdCloseOne);
			dayWarn.addCommand(cmdOk);
			dayWarn.setCommandListener(this);
		}

		// Display the answer on the main screen
		CalendarCanvas canvas = showDateScreen(Strings.getString(116), 2, last);
		canvas.date = answer;

		// Display warnings
		if (dayWarn != null) {
			ScreenStack.showScreen(null, dayWarn);
		}
		if (monthWarn != null) {
			ScreenStack.showScreen(null, monthWarn);
		}
	}
}
