package com.nokia.mid.appl.luca;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Edits a LunarDate in one of three modes and returns it through owner.handleSelection. Mode 0
 * edits year, month and day in the layout of string 6. Mode 1 edits only the year, then offers a
 * month list and opens a mode 2 editor on the same date. Mode 2 picks a day from a grid of 5
 * columns.
 */
public final class DateEditor extends Canvas implements CommandListener {
	/** Commands */
	private Command
		cmdOk = new Command(Strings.getString(64), Command.SCREEN, 3),
		cmdSave = new Command(Strings.getString(75), Command.SCREEN, 3),
		cmdBack = new Command(Strings.getString(2), Command.BACK, 0);

	/** Display edit modes */
	private int mode;

	/** The MIDlet owner */
	private Luca owner;

	/** Explanation text drawn at the top */
	private String title;

	/** The date periodically updated with set numbers */
	private LunarDate date = null;

	/** Legal days in the selected month */
	private byte maxDay;

	/** For day selection mode, number of columns in the day grid */
	private byte columns = 5;

	/** Strings for day, month and year */
	private String dayText, yearText, monthText;

	/** The format string as shown by the user */
	private String format;

	/** Cursor position in string format */
	private int cursor;

	/** The font for the day grid */
	public static Font titleFont =
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Create a date editor
	 * @param title The editor's title (not drawn)
	 * @param date The date to start with
	 * @param owner The MIDlet owner
	 * @param explain Date mode explanation
	 * @param mode The mode to use, 0, 1 or 2
	 */
	public DateEditor(String title, LunarDate date, Luca owner, String explain, int mode) {
		// Setup date and correct values
		normalizeDate(date);
		// normalizeDate above ran while date was still null, so its year and month change resets
		// did not touch the starting date.
		this.owner = owner;
		this.title = explain;
		this.mode = mode;

		// Mode feedback
		if (mode == 0) {
			// The format must use the runs YYYY, MM and DD, because paint and measureWidth skip
			// exactly 4, 2 and 2 characters per field.
			format = Strings.getString(6);
		}
		else if (mode == 1) {
			format = "YYYY";
		}
		else {
			format = "DD";
		}
		cursor = 0;

		// Go to first interval
		while (cursor < format.length() && format.charAt(cursor) != 'Y' && format.charAt(cursor) != 'M' && format.charAt(cursor) != 'D') {
			cursor++;
		}

		// Commands
		if (mode == 2) {
			// Mode 2 ends the chain and shows Save, while the other modes show Ok.
			addCommand(cmdSave);
		}
		else {
			addCommand(cmdOk);
		}
		addCommand(cmdBack);
		setCommandListener(this);

		// Show this screen now
		ScreenStack.showScreen(null, this);
	}

	/**
	 * Make sure that a new date has valid values
	 * @param d The date to modify
	 */
	private void normalizeDate(LunarDate d) {
		// Correct limits
		if (d.year < 1901)
			d.year = 1901;
		// Years are kept in 1901–2099.
		if (d.year > 2099)
			d.year = 2099;

		// Reset month and day when the year of a solar date changes
		if (d.solar && date != null && d.year != date.year) {
			// For a solar-flagged date, a year change resets month and day to 1 and 18, and a
			// month change resets the day to 18. commandAction's month list applies the same rule.
			d.month = 1;
			d.day = 18;
		}

		// Do month level
		byte maxMonth = d.solar ? LunarDate.getMonthsInYear(d.year) : 12;
		if (d.month < 1)
			d.month = 1;
		if (d.month > maxMonth)
			d.month = maxMonth;

		// Reset day when the month of a solar date changes
		if (d.solar && date != null && d.month != date.month) {
			d.day = 18;
		}

		// Do day level
		maxDay =
			(d.solar) ?
				LunarDate.getLunarMonthDays(d.year, d.month) :
				LunarDate.getSolarMonthDays(d.year, d.month);

		// maxDay is also the grid size used by paint and keyPressed in mode 2.
		if (d.day < 1)
			d.day = 1;
		if (d.day > maxDay)
			d.day = maxDay;

		// Set date
		date = d;

		// Initialize text format strings
		yearText = date.year + "";
		monthText = date.month + "";
		dayText = date.day + "";

		// Make text strings have full value length
		while (yearText.length() < 4)
			yearText = "0" + yearText;
		// Padded to 4, 2 and 2 digits, so month 7 becomes "07". A full field is what makes the
		// next typed digit start it afresh.
		while (monthText.length() < 2)
			monthText = "0" + monthText;
		while (dayText.length() < 2)
			dayText = "0" + dayText;
	}

	/**
	 * Return current date, after setting limits
	 * @return The current date
	 */
	public LunarDate currentDate() {

		// Update year from screen
		int year = Integer.parseInt(yearText);

		// Update month from screen
		byte month = Byte.parseByte(monthText);

		// Update day from screen
		byte day = Byte.parseByte(dayText);

		// Normalize date to correct date limitations
		normalizeDate(new LunarDate(date.solar, year, month, day));

		// The text may be partial, e.g. year "1" after one key, which normalizeDate clamps to
		// 1901. date is now a new object, no longer shared with another editor.
		return date;
	}

	/** {@inheritDoc} */
	public void commandAction(Command c, Displayable d) {
		// Ok and Save act the same, except that mode 1 moves on to the month list instead of
		// returning.
		if (c == cmdOk || c == cmdSave) {
			if (mode == 0) {
				// Return chosen date
				owner.handleSelection(currentDate());
			}
			else if (mode == 1) {
				// Let the user choose a month
				currentDate();
				Displayable list =
					createOptionList(Strings.getString(122), date.year, date.month);

				// Display list object
				list.addCommand(cmdBack);
				list.setCommandListener(this);
				ScreenStack.showScreen(null, list);
			}
			else if (mode == 2) {
				// Return chosen date
				owner.handleSelection(currentDate());
			}
		}
		else if (c == List.SELECT_COMMAND) {
			// Only the month list sends SELECT_COMMAND here.
			if (d instanceof List) {
				// Get chosen month
				byte newMonth = (byte) (((List) d).getSelectedIndex() + 1);
				// Index 0 is month 1. As in normalizeDate, a new month resets the day of a
				// solar-flagged date to 18.
				if (date.solar && date.month != newMonth) {
					date.day = 18;
				}
				// The next editor gets this same date object and a null explanation, which mode 2
				// never draws.
				date.month = newMonth;

				// Display next date input dialog
				new DateEditor(
					Strings.getString(121),
					date,
					this.owner,
					null,
					2
				);
			}
		}
		else if (c == cmdBack) {
			// Go back
			ScreenStack.goBack();
		}
	}

	/** {@inheritDoc} */
	public void keyPressed(int keyCode) {
		if (mode == 2) {
			// dayNo is 0-based, and moves stop at row ends and at the last day rather than
			// wrapping. Example: with 29 days, day 27 (dayNo 26) stays put on DOWN because 31 is
			// out of range.
			int dayNo = date.day - 1;

			if (getGameAction(keyCode) == Canvas.RIGHT) {
				if (dayNo % columns < columns - 1 && dayNo + 1 < maxDay) {
					dayNo++;
				}
			}
			else if (getGameAction(keyCode) == Canvas.LEFT) {
				if (dayNo % columns > 0) {
					dayNo--;
				}
			}
			else if (getGameAction(keyCode) == Canvas.DOWN) {
				if (dayNo + columns < maxDay) {
					dayNo += columns;
				}
			}
			else if (getGameAction(keyCode) == Canvas.UP) {
				if (dayNo - columns >= 0) {
					dayNo -= columns;
				}
			}

			// dayNo stays within 0 to maxDay - 1, so this only converts it back to 1-based.
			date.day = (byte) (((dayNo + maxDay) % maxDay) + 1);
			normalizeDate(date);
		}
		else {
			boolean nextField = false;

			// A digit fills the field under the cursor. A full field restarts with the new digit,
			// and reaching full length moves the cursor on. Example: year "2000" with keys 1, 9,
			// 9, 5 gives "1", "19", "199", "1995".
			if (keyCode >= '0' && keyCode <= '9') {
				// Numeric keys
				if (format.charAt(cursor) == 'Y') {
					if (yearText.length() >= 4) {
						yearText = "";
					}
					yearText += new Character((char) keyCode).toString();
					if (yearText.length() >= 4) {
						nextField = true;
					}
				}
				else if (format.charAt(cursor) == 'M') {
					if (monthText.length() >= 2) {
						monthText = "";
					}
					monthText += new Character((char) keyCode).toString();
					if (monthText.length() >= 2) {
						nextField = true;
					}
				}
				else if (format.charAt(cursor) == 'D') {
					if (dayText.length() >= 2) {
						dayText = "";
					}
					dayText += new Character((char) keyCode).toString();
					if (dayText.length() >= 2) {
						nextField = true;
					}
				}

				if (!nextField) {
					// Correct display and return
					repaint();
					// Partial input returns without normalizing, so the year is not clamped while
					// it is being typed.
					return;
				}
			}
			else if (getGameAction(keyCode) == Canvas.DOWN) {
				// Update year from screen
				LunarDate d = new LunarDate(currentDate());

				// Decrease the field under the cursor
				if (format.charAt(cursor) == 'Y') {
					// Up and Down step the field by one and normalizeDate clamps the result, so
					// values never wrap.
					d.year--;
				}
				else if (format.charAt(cursor) == 'M') {
					d.month--;
				}
				else if (format.charAt(cursor) == 'D') {
					d.day--;
				}

				// Normalize date to correct date limitations
				normalizeDate(d);
			}
			else if (getGameAction(keyCode) == Canvas.UP) {
				// Update year from screen
				LunarDate d = new LunarDate(currentDate());

				// Increase the field under the cursor
				if (format.charAt(cursor) == 'Y') {
					d.year++;
				}
				else if (format.charAt(cursor) == 'M') {
					d.month++;
				}
				else if (format.charAt(cursor) == 'D') {
					d.day++;
				}

				// Normalize date to correct date limitations
				normalizeDate(d);
			}

			// The text is normalized before the cursor leaves the field. The scan moves to the
			// first character of the next different field and wraps at the end. It is bounded by
			// the format length, so with "YYYY" the cursor comes back to 0.
			if (nextField || getGameAction(keyCode) == Canvas.RIGHT) {
				normalizeDate(currentDate());

				// Move cursor
				char dateField = format.charAt(cursor);
				for (int i = 0; i < format.length(); i++) {
					cursor++;
					if (cursor >= format.length()) {
						cursor = 0;
					}
					char nextDateField = format.charAt(cursor);
					if (nextDateField != dateField &&
							(nextDateField == 'Y' || nextDateField == 'M' || nextDateField == 'D')) {
						break;
					}
				}
			}
			else if (getGameAction(keyCode) == Canvas.LEFT) {
				// Stepping backwards lands on the last character of the previous field, so the
				// loop below rewinds to its first. paint highlights a field only when the cursor
				// sits on its first character.
				normalizeDate(currentDate());

				// Find previous field
				char dateField = format.charAt(cursor);
				for (int i = 0; i < format.length(); i++) {
					cursor--;
					if (cursor < 0) {
						cursor = format.length() - 1;
					}
					char nextDateField = format.charAt(cursor);
					if (nextDateField != dateField &&
							(nextDateField == 'Y' || nextDateField == 'M' || nextDateField == 'D')) {
						break;
					}
				}

				// Move to start of this field
				while (cursor > 0 && format.charAt(cursor) == format.charAt(cursor - 1)) {
					cursor--;
				}
			}
		}

		// Update screen in all cases
		repaint();
	}

	/**
	 * Draw text on the screen with newlines
	 * @param text The text string
	 * @param x The X drawing start
	 * @param y The Y drawing start
	 * @param anchor The anchor for the text box
	 * @param g The graphics object to draw on
	 */
	static void drawText(String text, int x, int y, int anchor, Graphics g) {
		// Splits only on '\n'. '\r' is dropped, and each line moves down by the font height plus
		// 2.
		int fh = g.getFont().getHeight();

		StringBuffer buf = new StringBuffer(24);
		for (int i = 0; i < text.length(); i++) {
			switch(text.charAt(i)) {
			// Ignore carriage return
			case '\r':
				break;

			// New line should be drawn
			case '\n':
				g.drawString(buf.toString(), x, y, anchor);
				y += fh + 2;
				buf = new StringBuffer(24);
				break;

			// Otherwise, add the character to the buffer
			default:
				buf.append(text.charAt(i));
			}
		}

		// Show whatever we have left
		g.drawString(buf.toString(), x, y, anchor);
	}

	/** {@inheritDoc} */
	public void paint(Graphics g) {
		// Fill with white color
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (mode == 2) {
			g.setColor(0);
			g.setFont(titleFont);

			// Draw month calendar of days
			int cw = (getWidth() + 5) / columns;
			// Rows are maxDay divided by columns, rounded up: 29 or 30 days in 5 columns give 6
			// rows. Day index d goes in column d % columns and row d / columns.
			int ch = (getHeight()) / ((maxDay + columns - 1) / columns);

			for (byte day = 0; day < maxDay; day++) {
				// Draw inverted box around the selected day
				if (day == date.day - 1) {
					g.setColor(0);
					g.fillRect(cw * (day % columns), ch * (day / columns), cw, ch);
					g.setColor(0x00ffffff);
				}
				else {
					g.setColor(0);
				}
				g.drawString(LunarDate.formatDay((byte) (day + 1)), cw * (day % columns) + cw / 2, ch * (day / columns) + 2, Graphics.TOP|Graphics.HCENTER);
			}
		}
		else {
			int MARGIN = 2;

			// Get metrics
			int h = getHeight();
			int w = getWidth();
			int fh = g.getFont().getHeight();
			int l = measureWidth(g.getFont());
			// Centres the whole date, measured the same way it is drawn.
			int x = w / 2 - l / 2;
			int y = h / 2;

			// Draw selection box
			g.setColor(0x00ff3333);
			g.drawRect(MARGIN, y + 1, w - MARGIN * 2, 22);
			g.setColor(0x00ff9999);
			g.drawRect(MARGIN - 1, y, w - MARGIN * 2, 22);

			// Draw explanation
			g.setColor(0);
			drawText(title, 5, 6, Graphics.TOP|Graphics.LEFT, g);

			// Draw date
			String ds;
			for (int i = 0; i < format.length(); i++) {
				// Set current format
				switch (format.charAt(i)) {
				case 'Y':
					ds = yearText;
					break;

				case 'M':
					ds = monthText;
					break;

				case 'D':
					ds = dayText;
					break;

				default:
					ds = format.substring(i, i + 1);
				}

				// Only the first character of a field can match cursor, since the index jumps over
				// the rest below.
				if (i == cursor) {
					g.setColor(0x000000ff);
					g.fillRect(x - 1, y + 3, g.getFont().stringWidth(ds) + 1, fh + 2);
					g.setColor(0x00ffffff);
				}
				else {
					g.setColor(0);
				}
				g.drawString(ds, x, y + 4, Graphics.TOP|Graphics.LEFT);
				x += g.getFont().stringWidth(ds);

				switch (format.charAt(i)) {
				case 'Y':
					// Skips the rest of the field: YYYY takes 4 characters, MM and DD take 2.
					i += 3;
					break;

				case 'M':
					i += 1;
					break;

				case 'D':
					i += 1;
					break;
				}
			}
		}
	}

	/**
	 * Create a list of month names and return it.
	 * @param headline The headline string to use
	 * @param y The current year
	 * @param m The default selection
	 * @return The list
	 */
	public final List createOptionList(String headline, int y, byte m) {
		// Rows are months 1 to getMonthsInYear(y). The preselected row is (m - 1) modulo that
		// count, so m 13 with 12 months selects the first row.
		List l = new List(headline, List.IMPLICIT);

		// Append months
		for (byte i = 0; i < LunarDate.getMonthsInYear(y); i++)
			l.append(LunarDate.formatMonthName(y, (byte) (i + 1)), null);

		// Select the given month
		l.setSelectedIndex((m - 1) % LunarDate.getMonthsInYear(y), true);
		return l;
	}

	/**
	 * Measure the screen width using the given font
	 * @param f The font
	 * @return Draw width
	 */
	private int measureWidth(Font f) {
		// Must step through the fields exactly as paint does, or the centring will not match what
		// is drawn.
		int w = 0;
		String dj;

		for (int i = 0; i < format.length(); i++) {
			// Set current format
			switch (format.charAt(i)) {
			case 'Y':
				dj = yearText;
				break;

			case 'M':
				dj = monthText;
				break;

			case 'D':
				dj = dayText;
				break;

			default:
				dj = format.substring(i, i + 1);
			}

			// Add to total
			w += f.stringWidth(dj);

			switch (format.charAt(i)) {
			case 'Y':
				i += 3;
				break;

			case 'M':
				i += 1;
				break;

			case 'D':
				i += 1;
				break;
			}
		}
		return w;
	}
}
