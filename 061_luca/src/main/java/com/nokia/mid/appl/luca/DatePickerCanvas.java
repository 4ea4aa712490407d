/*
 * Lets the user pick a DateValue on a full-screen canvas in one of three modes, chosen by the
 * constructor: typing digits over a pattern string, typing a year that then opens a month List, or
 * moving through a grid of day cells. The constructor clamps the incoming date, picks the pattern,
 * adds commands and pushes itself onto Navigator. keyPressed edits the zero-padded yearText,
 * monthText and dayText strings or moves the grid selection, and paint draws them. getDate parses
 * the strings back and re-clamps them through setDate, so it must run before a typed value is
 * used. On OK the result goes to the owning Luca through applyDate, while mode 1 chains to a List
 * and then to a new mode-2 picker that shares the same DateValue.
 */
package com.nokia.mid.appl.luca;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class DatePickerCanvas extends Canvas implements CommandListener {

    private Luca owner;
    private String title;

    /**
     * Both OK commands share priority 3; mode 2 gets cmdOkAlt, which has a different label, and
     * commandAction treats the two alike.
     */
    private Command cmdOk = new Command(
            StringTable.text(64), Command.SCREEN, 3);
    private Command cmdOkAlt = new Command(
            StringTable.text(75), Command.SCREEN, 3);
    private Command cmdBack = new Command(StringTable.text(2),
            Command.BACK, 0);

    // mode: 0 = date entry, 1 = year entry followed by month list,
    // 2 = day grid
    private int mode;

    private DateValue date = null;
    /**
     * Number of days in the current month, refreshed by every setDate call; it bounds the day
     * clamp, grid navigation and the number of grid cells.
     */
    private byte maxDay;
    /**
     * Cells per row in the day grid; with 5 columns, day 13 sits at index 12, which is row 2,
     * column 2 (both counted from 0).
     */
    private byte columns = 5;
    /**
     * Editable zero-padded text of each field; between setDate calls they may hold a partial entry
     * such as "1" while digits are being typed, and getDate turns them back into numbers.
     */
    private String yearText, monthText, dayText, format;
    /**
     * Index into format of the first letter of the highlighted field; paint highlights a field
     * only when its loop index equals cursor, so cursor must stay on a field's first letter.
     */
    private int cursor;

    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Despite its name this is the medium system font; it labels the day grid cells.
     */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public DatePickerCanvas(String title1, DateValue calendarValue,
            Luca launcher, String title2, int mode) {

        // Clamping runs before mode and format are set; date is still null here, so setDate's
        // solar resets cannot fire on this first call.
        setDate(calendarValue);
        this.owner = launcher;
        this.title = title2;
        this.mode = mode;

        // Mode 0 takes its pattern from the string table; modes 1 and 2 each edit a single field.
        if (mode == 0) {
            format = StringTable.text(6);
        } else if (mode == 1) {
            format = "YYYY";
        } else {
            format = "DD";
        }

        // isolate current item
        for (cursor = 0; cursor < format.length(); ++cursor) {
            if (format.charAt(cursor) == 'Y' || format.charAt(cursor) == 'M'
                    || format.charAt(cursor) == 'D') {
                break;
            }
        }

        if (mode != 2) {
            addCommand(cmdOk);
        } else {
            addCommand(cmdOkAlt);
        }
        addCommand(cmdBack);
        setCommandListener(this);
        // Because the constructor pushes the canvas, creating the object is enough to show it;
        // commandAction never keeps the reference.
        Navigator.push(null, this);
    }

    /**
     * Clamps dv in place and makes it the current date, keeping the object itself rather than a
     * copy, then rebuilds the padded strings. Year is held to 1901..2099, month to 1..12 (or to
     * DateValue.monthCount for solar dates), and day to 1..maxDay; for example, month 13 of a
     * non-solar date becomes 12.
     */
    private void setDate(DateValue dv) {
        if (dv.year < 1901) {
            dv.year = 1901;
        }
        if (dv.year > 2099) {
            dv.year = 2099;
        }

        // day and month are adapted to remain in range
        byte months;
        // For solar dates, a change of year against the current date restarts at month 1 day 18,
        // and a change of month restarts at day 18; since the check compares against the previous
        // date, passing the same object never resets.
        if (dv.solar && date != null && dv.year != date.year) {
            dv.month = 1;
            dv.day = 18;
        }
        if (dv.solar) {
            months = DateValue.monthCount(dv.year);
        } else {
            months = 12;
        }
        if (dv.month < 1) {
            dv.month = 1;
        }
        if (dv.month > months) {
            dv.month = months;
        }
        if (dv.solar && date != null && dv.month != date.month) {
            dv.day = 18;
        }

        if (dv.solar) {
            maxDay = DateValue.solarDayCount(dv.year, dv.month);
        } else {
            maxDay = DateValue.dayCount(dv.year, dv.month);
        }
        if (dv.day < 1) {
            dv.day = 1;
        }
        if (dv.day > maxDay) {
            dv.day = maxDay;
        }

        date = dv;
        yearText = Integer.toString(date.year);
        monthText = Integer.toString(date.month);
        dayText = Integer.toString(date.day);
        // Pad to 4 and 2 digits, so month 3 gives "03" and day 7 gives "07"; keyPressed relies on
        // these lengths to know when a field is full.
        while (yearText.length() < 4) {
            yearText = "0" + yearText;
        }
        while (monthText.length() < 2) {
            monthText = "0" + monthText;
        }
        while (dayText.length() < 2) {
            dayText = "0" + dayText;
        }
    }

    /**
     * Commits whatever has been typed: a partial year "19" parses to 19 and is clamped up to 1901.
     * Returns the stored date object, which callers then share.
     */
    public DateValue getDate() {
        int y = Integer.parseInt(yearText);
        byte m = Byte.parseByte(monthText);
        byte d = Byte.parseByte(dayText);
        setDate(new DateValue(date.solar, y, m, d));
        return date;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdOk || c == cmdOkAlt) {
            if (mode == 0) {
                // user chose date
                owner.applyDate(getDate());

            } else if (mode == 1) {
                // user chose year, select month
                getDate();
                // The year is committed by getDate above; the list preselects the current month,
                // and its selections come back to this listener as List.SELECT_COMMAND.
                List l = buildList(StringTable.text(122),
                        date.year, date.month);

                l.addCommand(cmdBack);
                l.setCommandListener(this);
                Navigator.push(null, l);

            } else if (mode == 2) {
                // user chose day
                owner.applyDate(getDate());
            }

        } else if (c == List.SELECT_COMMAND) {

            if (d instanceof List) {
                // user chose month from the list
                byte month = (byte) (((List) d).getSelectedIndex() + 1);
                // Mirrors setDate's solar rule: a new month restarts at day 18 before the day grid
                // is built.
                if (date.solar && date.month != month) {
                    date.day = 18;
                }
                date.month = month;
                // The new mode-2 picker receives this same DateValue object, so its day choices
                // also change the date held here.
                new DatePickerCanvas(StringTable.text(121),
                        date, owner, null, 2);
            }
        } else if (c == cmdBack) {
            Navigator.showTop();
        }
    }

    public void keyPressed(int keyCode) {
        if (mode == 2) {
            // move cursor in the day grid
            int day = date.day - 1;
            if (getGameAction(keyCode) == RIGHT) {
                // RIGHT stops at the end of a row and at the last day; it never wraps to the next
                // row.
                if (day % columns < columns - 1 && day + 1 < maxDay) {
                    day++;
                }
            } else if (getGameAction(keyCode) == LEFT) {
                if (day % columns > 0) {
                    day--;
                }
            } else if (getGameAction(keyCode) == DOWN) {
                // DOWN and UP move by a whole row only if the target day exists; with 30 days and
                // 5 columns, index 27 stays put on DOWN because 32 is past the end.
                if (day + columns < maxDay) {
                    day += columns;
                }
            } else if (getGameAction(keyCode) == UP) {
                if (day - columns >= 0) {
                    day -= columns;
                }
            }
            // day is already in 0..maxDay-1 here, so this stores day+1; setDate then refreshes
            // dayText.
            date.day = (byte) ((day + maxDay) % maxDay + 1);
            setDate(date);
        } else {
            boolean shift = false;
            // MIDP number keys report the character codes '0' to '9', so the keyCode doubles as
            // the digit.
            if (keyCode >= '0' && keyCode <= '9') {
                if (format.charAt(cursor) == 'Y') {
                    // Typing into a full field starts it over: with yearText "2000", pressing 1
                    // leaves "1". Filling the field sets shift so the cursor moves on to the next
                    // field.
                    if (yearText.length() >= 4) {
                        yearText = "";
                    }
                    yearText += new Character((char) keyCode).toString();
                    if (yearText.length() >= 4) {
                        shift = true;
                    }
                } else if (format.charAt(cursor) == 'M') {
                    if (monthText.length() >= 2) {
                        monthText = "";
                    }
                    monthText += new Character((char) keyCode).toString();
                    if (monthText.length() >= 2) {
                        shift = true;
                    }
                } else if (format.charAt(cursor) == 'D') {
                    if (dayText.length() >= 2) {
                        dayText = "";
                    }
                    dayText += new Character((char) keyCode).toString();
                    if (dayText.length() >= 2) {
                        shift = true;
                    }
                }

                // A partial field is only shown; getDate parses and clamps it later.
                if (!shift) {
                    // no shifting, just repaint
                    repaint();
                    return;
                }
            } else if (getGameAction(keyCode) == DOWN) {
                // Commit the typed text first, then step a copy so setDate can compare against the
                // old value. Stepping is clamped, not wrapped: month 1 DOWN stays 1 and year 2099
                // UP stays 2099. For solar dates a year step also restarts at month 1 day 18.
                getDate();
                DateValue dv = new DateValue(date.solar, date.year, date.month, date.day);
                if (format.charAt(cursor) == 'Y') {
                    --dv.year;
                } else if (format.charAt(cursor) == 'M') {
                    --dv.month;
                } else if (format.charAt(cursor) == 'D') {
                    --dv.day;
                }
                setDate(dv);
            } else if (getGameAction(keyCode) == UP) {
                getDate();
                DateValue dv = new DateValue(date.solar, date.year, date.month, date.day);
                if (format.charAt(cursor) == 'Y') {
                    ++dv.year;
                } else if (format.charAt(cursor) == 'M') {
                    ++dv.month;
                } else if (format.charAt(cursor) == 'D') {
                    ++dv.day;
                }
                setDate(dv);
            }

            // Advance cursor past the rest of the current field's letters to the first letter of
            // the next field, wrapping at the end; the loop is bounded by the format length, so
            // with "YYYY" it returns to 0.
            if (shift || getGameAction(keyCode) == RIGHT) {
                // move to the next field
                setDate(getDate());
                char firstCursor = format.charAt(cursor);
                for (int i = 0; i < format.length(); ++i) {
                    cursor++;
                    if (cursor >= format.length()) {
                        cursor = 0;
                    }
                    char newCursor = format.charAt(cursor);
                    if (newCursor == firstCursor) {
                        continue;
                    }
                    if (newCursor == 'Y' || newCursor == 'M'
                            || newCursor == 'D') {
                        break;
                    }
                }
            } else if (getGameAction(keyCode) == LEFT) {
                // move to the start of the previous field
                setDate(getDate());
                char firstCursor = format.charAt(cursor);
                // Stepping backward lands on the last letter of the previous field; the while loop
                // below then walks back to that field's first letter so that cursor matches
                // paint's highlight index.
                for (int i = 0; i < format.length(); ++i) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = format.length() - 1;
                    }
                    char newCursor = format.charAt(cursor);
                    if (newCursor == firstCursor) {
                        continue;
                    }
                    if (newCursor == 'Y' || newCursor == 'M'
                            || newCursor == 'D') {
                        break;
                    }
                }
                while (cursor > 0
                        && format.charAt(cursor) == format.charAt(cursor - 1)) {
                    cursor--;
                }
            }
        }
        repaint();
    }

    /**
     * Each '\n' ends a line and moves down by the font height plus 2 pixels; '\r' is dropped, and
     * the text after the last break is always drawn.
     */
    static void drawWrapped(String s, int x, int y, int anchor,
            Graphics g) {
        // draw text line by line, splitting at '\n'
        int dy = g.getFont().getHeight();
        StringBuffer line = new StringBuffer(24);
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
            case '\n':
                // line break "\n"
                g.drawString(line.toString(), x, y, anchor);
                y += dy + 2;
                line = new StringBuffer(24);
                break;
            case '\r':
                break;
            default:
                line.append(s.charAt(i));
                break;
            }
        }
        g.drawString(line.toString(), x, y, anchor);
    }

    public void paint(Graphics g) {
        int h = getHeight();
        int w = getWidth();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (mode == 2) {
            // Round up: 30 days over 5 columns gives 6 rows, and 31 gives 7.
            int rows = (maxDay + columns - 1) / columns;
            g.setColor(0x000000);
            g.setFont(smallFont);

            // The cell size divides the canvas; a width of 128 gives cells 26 pixels wide.
            int cw = (w + 5) / columns;
            int ch = h / rows;

            for (byte i = 0; i < maxDay; i++) {
                // The selected day is drawn in white on a filled black cell.
                if (i == date.day - 1) {
                    g.setColor(0x000000);
                    g.fillRect(cw * (i % columns), ch * (i / columns), cw, ch);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }

                g.drawString(DateValue.dayLabel((byte) (i + 1)), cw
                        * (i % columns) + (cw / 2), ch * (i / columns) + 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            g.setFont(largeFont);
            int dy = g.getFont().getHeight();
            // Centre the whole formatted string horizontally; measureFormat applies the same field
            // skipping as the loop below, so both must change together.
            int len = measureFormat(g.getFont());
            int x = w / 2 - len / 2;
            int y = h / 2;

            // Two offset outlines 22 pixels high form a box at mid-height behind the date text.
            g.setColor(0xFF3333);
            g.drawRect(2, y + 1, w - 4, 22);
            g.setColor(0xFF9999);
            g.drawRect(1, y, w - 4, 22);

            g.setColor(0x000000);
            drawWrapped(title, 5, 6, Graphics.TOP | Graphics.LEFT, g);
            for (int i = 0; i < format.length(); ++i) {
                String s;
                switch (format.charAt(i)) {
                case 'Y':
                    s = yearText;
                    break;
                case 'M':
                    s = monthText;
                    break;
                case 'D':
                    s = dayText;
                    break;
                default:
                    s = format.substring(i, i + 1);
                    break;
                }
                // Highlight only when i is a field's first letter, which is where keyPressed keeps
                // cursor.
                if (i == cursor) {
                    g.setColor(0x0000FF);
                    g.fillRect(x - 1, y + 3, g.getFont().stringWidth(s) + 1,
                            dy + 2);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }
                g.drawString(s, x, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(s);
                // skip the rest of the field's pattern letters
                switch (format.charAt(i)) {
                case 'Y':
                    i += 3;
                    break;
                case 'M':
                    ++i;
                    break;
                case 'D':
                    ++i;
                    break;
                }
            }
        }
    }

    /**
     * Offers DateValue.monthCount(year) month labels, numbered from 1, and preselects the given
     * month.
     */
    public final List buildList(String topic, int year, byte month) {
        List l = new List(topic, List.IMPLICIT);
        for (byte i = 0; i < DateValue.monthCount(year); i++) {
            l.append(DateValue.monthLabel(year, (byte) (i + 1)), null);
        }
        l.setSelectedIndex((month - 1) % DateValue.monthCount(year), true);
        return l;
    }

    /**
     * Sums the widths paint will draw: the padded text for each field run, and each other pattern
     * character on its own.
     */
    private int measureFormat(Font f) {
        int result = 0;
        for (int i = 0; i < format.length(); ++i) {
            switch (format.charAt(i)) {
            case 'Y':
                result += f.stringWidth(yearText);
                i += 3;
                break;
            case 'M':
                result += f.stringWidth(monthText);
                ++i;
                break;
            case 'D':
                result += f.stringWidth(dayText);
                ++i;
                break;
            default:
                result += f.stringWidth(format.substring(i, i + 1));
                break;
            }
        }
        return result;
    }
}
