/*
 * Draws a full-screen month calendar from fixed pixel offsets and lets key presses move a selected
 * date by days or weeks. A key press only shifts the shared Calendar and asks for a repaint. Paint
 * then copies the old selection into the prev fields, reads the new date, and each draw step
 * compares old and new to decide how much to redraw. Day cells are colored from journal and
 * training-plan lookups, and the selected day's marks decide whether the footer shows a status
 * line. Three key codes post event ids to the EventQueue or open a CommandMenu list whose entries
 * are posted as events.
 */
package com.nokia.mid.appl.fit2;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

import com.nokia.mid.appl.fit2.dao.Journal;
import com.nokia.mid.appl.fit2.dao.TrainingPlan;
import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;

class CalendarCanvas extends GameCanvas implements CommandListener {
    private final int colorWhite = 16777215;
    private final int colorHighlight = 221;
    private final int colorHeader = 8756223;
    private final int colorBlack = 0;
    private final int colorLightGray = 15658751;
    private final int colorRed = 16711680;
    private final int colorGreen = 52224;
    private final int colorGray = 11513775;
    private EventQueue controller;
    private WorkoutSession storage;
    /**
     * Holds the date being viewed; keyPressed moves it, and updateDateState reads it back at each
     * paint.
     */
    private Calendar calendar;
    private String[] weekdayNames;
    private String[] monthNames;
    private int canvasWidth;
    private ScreenManager displayManager;
    private CommandMenu menu;
    private String leftFooterText;
    private String statusText;
    private String rightFooterText;
    private int selectedDay;
    /**
     * Value from AlertFactory.firstWeekday for the viewed month; combined with selectedDay, it
     * gives the grid column of day 1.
     */
    private int firstWeekdayOffset;
    private int daysInMonth;
    private int year;
    private int month;
    private int selectedWeek;
    /**
     * Selection from the previous paint, copied in updateDateState before the calendar is read
     * again; the draw methods compare these against the current values.
     */
    private int prevDay;
    private int prevMonth;
    private int prevWeek;
    private int prevYear;
    private int todayDay;
    private int todayMonth;
    private int todayYear;
    /**
     * True when the selected day has journal entries, samples or a planned date. The body drawing
     * sets it and drawFooter reads it in the same paint.
     */
    private boolean hasMarkedDay;
    private boolean weekdayHeaderDirty;
    /**
     * Forces every section to repaint on the next paint; set when the canvas is shown again or a
     * command fires, and cleared at the end of paint.
     */
    private boolean fullRedraw;
    /**
     * While true, keyPressed ignores every key; code -5 sets it, and only setInputLocked clears
     * it.
     */
    private boolean inputLocked;

    public CalendarCanvas(EventQueue controller, WorkoutSession storage) {
        super(false);
        this.inputLocked = false;
        this.controller = controller;
        this.storage = storage;
        this.setFullScreenMode(true);
        Calendar instance = Calendar.getInstance();
        // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH (zero-based) and YEAR. Today is
        // captured only here, so the today outline keeps this date for the life of the canvas.
        this.todayDay = instance.get(5);
        this.todayMonth = instance.get(2);
        this.todayYear = instance.get(1);
        this.calendar = instance;
        // weekdayNames[col] labels grid column col; monthNames is indexed by the zero-based month
        // from Calendar.
        this.weekdayNames = new String[]{Strings.get(50), Strings.get(57), Strings.get(58), Strings.get(56), Strings.get(44), Strings.get(53), Strings.get(55)};
        this.monthNames = new String[]{Strings.get(45), Strings.get(43), Strings.get(48), Strings.get(40), Strings.get(49), Strings.get(47), Strings.get(46), Strings.get(41), Strings.get(54), Strings.get(52), Strings.get(51), Strings.get(42)};
        this.canvasWidth = this.getWidth();
        this.initMenu();
        this.displayManager = ScreenManager.getInstance((Display)null);
        this.leftFooterText = Strings.get(231);
        this.statusText = Strings.get(350);
        this.rightFooterText = Strings.get(25);
    }

    protected void showNotify() {
        super.showNotify();
        // repaint only queues a paint, so setting fullRedraw right after still reaches that paint
        // and every section is redrawn rather than only changed cells.
        this.repaint();
        this.fullRedraw = true;
    }

    public void commandAction(Command c, Displayable nextDisplayable) {
        // Any command on this canvas makes the next paint a full one and returns to the screen
        // ScreenManager holds as previous.
        this.fullRedraw = true;
        this.displayManager.showPrevious();
    }

    public void setInputLocked(boolean locked) {
        this.inputLocked = locked;
    }

    protected void keyPressed(int keyCode) {
        long deltaMillis = 0L;
        if (!this.inputLocked) {
            // Codes -7, -6 and -5 post events instead of moving the date. -7 enqueues event 4, and
            // -6 shows the menu's list through navigateBack. -5 locks input before posting 4101,
            // so further presses are dropped until setInputLocked(false).
            switch(keyCode) {
                case -7:
                    this.controller.enqueueFlagged(4, true);
                    return;
                case -6:
                    this.menu.navigateBack();
                    return;
                case -5:
                    this.inputLocked = true;
                    this.controller.enqueueFlagged(4101, true);
                    return;
                // left/right move by one day, up/down by one week
                case -4:
                    // 86400000 ms is one day and 604800000 ms is seven days.
                    deltaMillis = 86400000L;
                    break;
                case -3:
                    deltaMillis = -86400000L;
                    break;
                case -2:
                    deltaMillis = 604800000L;
                    break;
                case -1:
                    deltaMillis = -604800000L;
            }

            // Other key codes leave deltaMillis at zero and do nothing. The shift works on the
            // time in milliseconds, so it crosses month and year ends by itself. For example, a
            // week forward from the 28th of a 30-day month lands on the 5th of the next month,
            // which sends paint down the full-grid path.
            if (deltaMillis != 0L) {
                Date dateObj = this.calendar.getTime();
                dateObj.setTime(dateObj.getTime() + deltaMillis);
                this.calendar.setTime(dateObj);
                this.repaint();
            }

        }
    }

    public void paint(Graphics g) {
        // updateDateState must run first so the prev fields hold the last painted state.
        // drawCalendarBody must run before drawFooter because it sets hasMarkedDay, which the
        // footer reads.
        this.updateDateState();
        this.drawTitleBar(g);
        this.drawWeekdayHeader(g);
        this.drawCalendarBody(g);
        this.drawFooter(g);
        this.fullRedraw = false;
    }

    /**
     * Maps a day number to its 18 by 13 pixel cell below the header, fills the cell and
     * right-aligns the number. For example, offset 2 and day 5 give column (2+5)%7-1 = -1, wrapped
     * to 6, and row (2+5-1)/7+1 = 1. The text color is left set on return.
     */
    private void drawDayCell(Graphics g, int day, int month, int year, int offset, int bgColor, int textColor) {
        g.setColor(bgColor);
        int x = (offset + day) % 7 - 1;
        if (x == -1) {
            x = 6;
        }

        int y = (offset + day - 1) / 7 + 1;
        g.fillRect(2 + x * 18, 32 + (y - 1) * 13, 17, 12);
        g.setColor(textColor);
        g.setFont(AlertFactory.dayFont);
        g.drawString(Long.toString((long)day), 16 + x * 18, 34 + (y - 1) * 13, Graphics.TOP | Graphics.RIGHT);
        if (this.todayDay == day && this.todayMonth == month && this.todayYear == year) {
            g.setColor(0);
            g.drawRect(2 + x * 18, 32 + (y - 1) * 13, 16, 11);
        }

        g.setColor(textColor);
    }

    private void drawMonthGrid(Graphics g) {
        this.hasMarkedDay = false;
        Calendar cal = Calendar.getInstance();
        // Column of day 1, worked out from the selected day and firstWeekdayOffset. Java's
        // remainder keeps the sign, so the outer %7 folds the result into 0..6. For example,
        // selectedDay 1 with offset 3 gives (1-3)%7 = -2, then (7+2)%7 = 2.
        int offset = (7 - (this.selectedDay - this.firstWeekdayOffset) % 7) % 7;
        int todayX = -1;
        int todayY = -1;
        int x = 0;
        int y = 0;
        int curX = offset;
        int curY = 1;
        g.setColor(16777215);
        // Clears six 13-pixel rows (78 pixels) below the weekday header before any cell is drawn.
        g.fillRect(0, 32, this.canvasWidth, 78);
        g.setColor(0);
        g.setFont(AlertFactory.dayFont);

        for(int day = 1; day <= this.daysInMonth; ++day) {
            cal.set(5, day);
            cal.set(2, this.month);
            cal.set(1, this.year);
            int cellBg = 16777215;
            // A day with journal entries gets the gray background; a planned date or samples makes
            // it green, which overrides gray.
            boolean hasCalendarEntry = Journal.getInstance().hasDayEntries(AlertFactory.toDateValue(cal));
            if (hasCalendarEntry) {
                cellBg = 11513775;
            }

            boolean hasActivity = TrainingPlan.getInstance(this.storage).hasDate(AlertFactory.toDateValue(cal))
                    || Journal.getInstance().hasSamples(AlertFactory.toDateValue(cal));
            if (hasActivity) {
                cellBg = 52224;
            }

            this.drawDayCell(g, day, this.month, this.year, offset, cellBg, 15658751);
            // The selected cell is refilled with the highlight color at curX/curY. These track the
            // same cell drawDayCell computed: they start at offset and wrap after column 6.
            if (day == this.selectedDay) {
                if (hasActivity || hasCalendarEntry) {
                    this.hasMarkedDay = true;
                }

                g.setColor(221);
                g.fillRect(2 + curX * 18, 32 + (curY - 1) * 13, 17, 12);
                g.setColor(15658751);
            }

            if (this.todayDay == day && this.todayMonth == this.month && this.todayYear == this.year) {
                todayX = curX;
                todayY = curY;
            }

            // The number is red in the last column unless the day is selected or active, black on
            // unmarked unselected days, and the light color otherwise so it stays readable on
            // green, gray or highlight.
            if ((day + offset) % 7 == 0 && day != this.selectedDay && !hasActivity) {
                g.setColor(16711680);
            } else if (!hasActivity && !hasCalendarEntry && day != this.selectedDay) {
                g.setColor(0);
            } else {
                g.setColor(15658751);
            }

            g.drawString(Long.toString((long)day), 16 + curX * 18, 34 + (curY - 1) * 13, Graphics.TOP | Graphics.RIGHT);
            if (++curX >= 7) {
                curX %= 7;
                ++curY;
            }

            g.setColor(0);
        }

        // The today outline is drawn after all cells, because when today is selected the highlight
        // fill, drawn after drawDayCell, would hide the outline drawn there.
        if (todayX != -1) {
            g.setColor(0);
            g.drawRect(2 + todayX * 18, 32 + (todayY - 1) * 13, 16, 11);
        }

    }

    // Redraws only the previously selected and the newly selected day.
    private void drawWeekView(Graphics g) {
        Calendar cal = Calendar.getInstance();
        // The offset comes from the current selection; drawCalendarBody calls this only when the
        // month is unchanged, so the previous day shares the same grid layout.
        int offset = (7 - (this.selectedDay - this.firstWeekdayOffset) % 7) % 7;
        int cellBg = 16777215;
        int cellFg = 0;
        cal.set(5, this.prevDay);
        cal.set(2, this.prevMonth);
        cal.set(1, this.prevYear);
        boolean hasActivity = TrainingPlan.getInstance(this.storage).hasDate(AlertFactory.toDateValue(cal))
                || Journal.getInstance().hasSamples(AlertFactory.toDateValue(cal));
        boolean hasNote = Journal.getInstance().hasDayEntries(AlertFactory.toDateValue(cal));
        // The previous cell gets its month-grid colors back. Active days are green with light
        // text. Other days are white or gray, with red text in the last column, light text when
        // they have a note, and black otherwise.
        if (hasActivity) {
            cellBg = 52224;
            cellFg = 15658751;
        } else {
            cellBg = 16777215;
            if (hasActivity || hasNote) {
                cellBg = 11513775;
            }

            if ((this.prevDay + offset) % 7 == 0) {
                cellFg = 16711680;
            } else if (hasNote) {
                cellFg = 15658751;
            }
        }

        this.drawDayCell(g, this.prevDay, this.prevMonth, this.prevYear, offset, cellBg, cellFg);
        // The new selection is always painted with the highlight; its marks only decide
        // hasMarkedDay for the footer.
        this.drawDayCell(g, this.selectedDay, this.month, this.year, offset, 221, 15658751);
        cal.set(5, this.selectedDay);
        cal.set(2, this.month);
        cal.set(1, this.year);
        boolean selectedHasActivity = TrainingPlan.getInstance(this.storage).hasDate(AlertFactory.toDateValue(cal))
                || Journal.getInstance().hasSamples(AlertFactory.toDateValue(cal));
        boolean selectedHasNote = Journal.getInstance().hasDayEntries(AlertFactory.toDateValue(cal));
        if (!selectedHasActivity && !selectedHasNote) {
            this.hasMarkedDay = false;
        } else {
            this.hasMarkedDay = true;
        }

    }

    private void drawCalendarBody(Graphics g) {
        // A full grid is needed after a month change or a forced redraw. Otherwise only the two
        // changed cells are repainted, which relies on the rest of the screen still showing the
        // last paint.
        if (this.prevMonth == this.month && !this.fullRedraw) {
            this.drawWeekView(g);
        } else {
            this.drawMonthGrid(g);
        }

    }

    private void drawWeekdayHeader(Graphics g) {
        // Each label is right-aligned to its column's right edge, e.g. column 0 at 2+18-3 = 17.
        if (this.weekdayHeaderDirty || this.fullRedraw) {
            g.setColor(8756223);
            g.fillRect(0, 14, this.canvasWidth, 14);
            g.setColor(0);
            g.setFont(AlertFactory.weekdayFont);

            for(int col = 0; col < 7; ++col) {
                g.drawString(this.weekdayNames[col], 2 + (col + 1) * 18 - 3, 17, Graphics.TOP | Graphics.RIGHT);
            }

            this.weekdayHeaderDirty = false;
        }

    }

    private void drawFooter(Graphics g) {
        g.setColor(16777215);
        String locale = System.getProperty("microedition.locale");
        // For the zh-CN, zh-HK and zh-TW locales, the cleared band is three pixels taller and the
        // soft key labels sit at y 124 instead of 128. The right label and the bottom edge use the
        // fixed 128 rather than the canvas width.
        if (!"zh-CN".equals(locale) && !"zh-HK".equals(locale) && !"zh-TW".equals(locale)) {
            g.fillRect(0, 128 - AlertFactory.statusFont.getHeight(), this.canvasWidth, AlertFactory.statusFont.getHeight());
            g.setColor(0);
            g.setFont(AlertFactory.softKeyFont);
            g.drawString(this.rightFooterText, 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(this.leftFooterText, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
            if (this.hasMarkedDay) {
                g.setFont(AlertFactory.statusFont);
                g.drawString(this.statusText, this.canvasWidth / 2, 124, Graphics.BASELINE | Graphics.HCENTER);
            }
        } else {
            g.fillRect(0, 128 - (AlertFactory.statusFont.getHeight() + 3), this.canvasWidth, AlertFactory.statusFont.getHeight() + 3);
            g.setColor(0);
            g.setFont(AlertFactory.softKeyFont);
            g.drawString(this.rightFooterText, 128, 124, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(this.leftFooterText, 0, 124, Graphics.BOTTOM | Graphics.LEFT);
            if (this.hasMarkedDay) {
                g.setFont(AlertFactory.statusFont);
                g.drawString(this.statusText, this.canvasWidth / 2, 124, Graphics.BASELINE | Graphics.HCENTER);
            }
        }

    }

    private void drawTitleBar(Graphics g) {
        // Redrawn only when the month, week or year changed or a full redraw is due.
        if (this.month != this.prevMonth || this.selectedWeek != this.prevWeek || this.year != this.prevYear || this.fullRedraw) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.canvasWidth, 14);
            g.setColor(0);
            g.setFont(AlertFactory.dayFont);
            String left = this.monthNames[this.month] + ' ' + this.year;
            String right = Strings.get(355) + ' ' + this.selectedWeek;
            g.drawString(left, 1, 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(right, this.canvasWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
            g.setColor(8756223);
            // Fills a 3-pixel bar between the two texts. For example, a 128-pixel canvas with 50-
            // and 30-pixel texts gives a bar from x 52 that is 44 pixels wide.
            g.fillRect(2 + AlertFactory.dayFont.stringWidth(left), 4, this.canvasWidth - AlertFactory.dayFont.stringWidth(right) - AlertFactory.dayFont.stringWidth(left) - 4, 3);
        }

    }

    private void updateDateState() {
        // The prev fields must be copied before the calendar is read, or the draw methods would
        // see no change. daysPerMonth(year) is indexed by the zero-based month.
        this.prevDay = this.selectedDay;
        this.prevMonth = this.month;
        this.prevWeek = this.selectedWeek;
        this.prevYear = this.year;
        this.selectedDay = this.calendar.get(5);
        this.month = this.calendar.get(2);
        this.year = this.calendar.get(1);
        this.firstWeekdayOffset = AlertFactory.firstWeekday(this.calendar);
        this.daysInMonth = AlertFactory.daysPerMonth(this.year)[this.month];
        this.selectedWeek = AlertFactory.weekOfYear(this.selectedDay, this.month, this.year);
    }

    /**
     * These getters report the date as of the last paint, so right after a key press they still
     * give the old date until the repaint runs.
     */
    public int getSelectedDay() {
        return this.selectedDay;
    }

    public int getSelectedMonth() {
        return this.month;
    }

    public int getSelectedYear() {
        return this.year;
    }

    private void initMenu() {
        // No OK command is added, so picking an entry enqueues
        // that entry's value (4104 to 4111) as the event id. The BACK command enqueues 101.
        this.menu = new CommandMenu(this.controller, new List(Strings.get(86), List.IMPLICIT));
        // The first argument is the Strings key of the entry's label, and the second is the value
        // later found by list index.
        this.menu.appendIntOption(103, 4104, -1);
        this.menu.appendIntOption(337, 4105, -1);
        this.menu.appendIntOption(70, 4106, -1);
        this.menu.appendIntOption(68, 4107, -1);
        this.menu.appendIntOption(274, 4111, -1);
        this.menu.addCommand(Command.BACK, 101);
    }
}
