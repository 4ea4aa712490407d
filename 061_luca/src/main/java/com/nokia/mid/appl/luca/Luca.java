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
 * Every command is matched by object identity in commandAction, so commands that share a label
 * stay separate objects.
 */
public final class Luca extends MIDlet implements CommandListener {

    private CalendarCanvas currentForm;
    private List currentList;

    private Command cmdShowFirst;
    private Command cmdShowSecond;
    private Command cmdEnter2000;
    private Command cmdEnterAlt;
    private Command cmdEnter1900;
    private Command cmdShowYear;
    private Command cmdShowInfo;
    private Command cmdExit;
    private Command cmdBack;
    private Command cmdCancelAll;
    private Command cmdBackToForm;
    private Command cmdHome;

    private Command lastCommand;

    private Vector listEntries;
    private int listKind;

    // true until startApp has run once
    private boolean started = true;

    /*
     * Called whenever application is needed to put to background
     */
    public void pauseApp() {
    }

    /*
     * Called when the application is started or resumed
     */
    public void startApp() {
        // Resuming after pauseApp calls startApp again; the flag keeps the screens and commands
        // from being built twice.
        if (!started) {
            // don't run twice
            return;
        }
        started = false;

        // Initialise navigation history
        Display display = Display.getDisplay(this);
        // Created before anything calls setRoot or push on Navigator.
        new Navigator(display);

        // Created before the year check so the unsupported-year form can offer Exit; it is created
        // again below.
        cmdExit = new Command(StringTable.text(12), Command.EXIT, 0);

        // only years from 1901 to 2098 are supported
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Outside 1901..2098 only the year message with Exit is shown, and currentForm stays null.
        if (!(year <= 2098 && year >= 1901)) {
            showYearInfo(year);
            return;
        }

        // start page

        currentForm = new CalendarCanvas(StringTable.text(0), 5,
                new DateValue());
        Navigator.setRoot(null, currentForm);

        // logo
        new SplashScreen("/startup.png");

        // commands
        Command cmd0 = new Command("\u00A0", Command.SCREEN, 0);
        // cmd0 has no branch in commandAction, so choosing it does nothing; priorities 0..7 fix
        // the menu order.
        cmdShowFirst = new Command(StringTable.text(22), Command.SCREEN, 1);
        cmdShowSecond = new Command(StringTable.text(100), Command.SCREEN, 2);
        cmdEnter2000 = new Command(StringTable.text(24), Command.SCREEN, 3);
        cmdEnterAlt = new Command(StringTable.text(4), Command.SCREEN, 4);
        cmdEnter1900 = new Command(StringTable.text(3), Command.SCREEN, 5);
        cmdShowYear = new Command(StringTable.text(45), Command.SCREEN, 6);
        cmdShowInfo = new Command(StringTable.text(40), Command.SCREEN, 7);
        cmdExit = new Command(StringTable.text(12), Command.EXIT, 0);

        String bck = StringTable.text(2);
        cmdBack = new Command(bck, Command.BACK, 0);
        // Same label as cmdBack, but a different object: commandAction sends it to the nearest
        // calendar screen instead.
        cmdBackToForm = new Command(bck, Command.BACK, 0);

        String can = StringTable.text(64);
        cmdCancelAll = new Command(can, Command.OK, 0);
        // Same label as cmdCancelAll; this one only re-shows the top screen.
        cmdHome = new Command(can, Command.OK, 0);

        currentForm.addCommand(cmd0);
        currentForm.addCommand(cmdShowFirst);
        currentForm.addCommand(cmdShowSecond);
        currentForm.addCommand(cmdEnter2000);
        currentForm.addCommand(cmdEnterAlt);
        currentForm.addCommand(cmdEnter1900);
        currentForm.addCommand(cmdShowYear);
        currentForm.addCommand(cmdShowInfo);
        currentForm.addCommand(cmdExit);
        currentForm.setCommandListener(this);
    }

    /*
     * Called when a command is invoked
     */
    public void commandAction(Command c, Displayable d) {

        if (c == cmdShowFirst) {
            // list of dates, displayed with kind 3
            showList(StringTable.text(118), new DateValue().firstDay(), 3);
            // Remembered so applyDate and the Back command know which entry path led here.
            lastCommand = c;

        } else if (c == cmdShowSecond) {
            // list of dates, displayed with kind 4
            showList(StringTable.text(125), new DateValue().lastDay(), 4);
            lastCommand = c;

        } else if (c == cmdEnter2000) {
            // date entry starting at 1.1.2000
            new DatePickerCanvas(StringTable.text(119),
                    new DateValue(false, 2000, (byte) 1, (byte) 1),
                    this, StringTable.text(38), 0);
            lastCommand = c;

        } else if (c == cmdEnterAlt) {
            // year entry followed by month list
            new DatePickerCanvas(StringTable.text(117),
                    new DateValue(true, 2000, (byte) 1, (byte) 18), this,
                    StringTable.text(37), 1);
            lastCommand = c;

        } else if (c == cmdEnter1900) {
            // date entry starting at 1.1.1900
            new DatePickerCanvas(StringTable.text(116),
                    new DateValue(false, 1900, (byte) 1, (byte) 1),
                    this, StringTable.text(36), 0);
            lastCommand = c;

        } else if (c == cmdShowYear) {
            // calendar for the current date
            showDateForm(StringTable.text(123), 6, new DateValue());
            lastCommand = c;

        } else if (c == cmdShowInfo) {
            // short information text
            showInfo();
            lastCommand = c;

        } else if (c == cmdCancelAll) {
            // reset start page to today
            currentForm.setState(new DateValue());

            // pop to first calculator screen
            while (Navigator.stack.search(currentForm) > 2) {
                // Stops once search reports currentForm two positions or fewer from the top; a
                // result of -1 also ends the loop.
                Navigator.pop();
            }
            Navigator.showTop();

        } else if (c == cmdHome) {
            Navigator.showTop();

        } else if (c == cmdBack) {
            // reset start page to today
            currentForm.setState(new DateValue());

            // special handling for Alternate
            if (lastCommand == cmdEnterAlt) {
                // The Alt path pushes a year picker, a month list and a day grid before the result
                // screen, so two extra screens are popped here.
                Navigator.pop();
                Navigator.pop();
                Navigator.showTop();
            } else {
                Navigator.showTop();
            }

        } else if (c == cmdBackToForm) {
            // back to the nearest calendar screen
            while (!(Navigator.stack.peek() instanceof CalendarCanvas)) {
                // Used on the warning forms that commitDate pushes above a CalendarCanvas.
                Navigator.pop();
            }
            Navigator.showTop();

        } else if (c == List.SELECT_COMMAND) {
            // a list item was selected
            int selectedIndex = ((List) d).getSelectedIndex();
            // listEntries holds pairs, so item i has its label at 2*i and its date at 2*i+1.
            showDateForm(
                    (String) (listEntries.elementAt(selectedIndex * 2)),
                    listKind, (DateValue) (listEntries
                            .elementAt((selectedIndex * 2) + 1)));

        } else if (c == cmdExit) {
            // close
            destroyApp(false);
        }
    }

    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet without any cleanup of its own.
        notifyDestroyed();
    }

    /**
     * A date of the wrong kind for the remembered command is ignored: the 2000 path needs a
     * non-solar date and the Alt path needs a solar one.
     */
    public void applyDate(DateValue dv) {
        // apply date selected by user
        if (lastCommand == cmdEnter2000 && !dv.solar) {
            showDateForm(StringTable.text(124), 0, dv);

        } else if (lastCommand == cmdEnterAlt && dv.solar) {
            showDateForm(StringTable.text(124), 1, dv);

        } else if (lastCommand == cmdEnter1900) {
            commitDate(dv);
        }
    }

    private void showInfo() {
        // display short information
        Form f = new Form(StringTable.text(120));
        f.append(StringTable.text(1));

        f.addCommand(cmdBack);
        f.setCommandListener(this);
        Navigator.push(null, f);
    }

    private void showYearInfo(int year) {
        // display error for an unsupported year
        String args[] = { "" + year };
        Form f = new Form(StringTable.text(66));
        f.append(StringTable.text(65, args));

        f.addCommand(cmdExit);
        f.setCommandListener(this);
        Navigator.push(null, f);
    }

    private void showList(String title, Vector list, int type) {
        // reuse the list while it is still on the navigation stack
        if (currentList == null || Navigator.stack.search(currentList) <= -1) {
            // While the old list is still on the stack it is pushed again unchanged, and title,
            // list and type are ignored.
            List l = new List(title, List.IMPLICIT);
            l.setFitPolicy(List.TEXT_WRAP_ON);
            currentList = l;

            listEntries = list;
            listKind = type;
            // entries alternate: label, date
            Enumeration e = list.elements();
            // The vector must alternate String and DateValue; an odd length or other types throw
            // here.
            while (e.hasMoreElements()) {
                String label = (String) e.nextElement();
                DateValue date = (DateValue) e.nextElement();
                l.append(label + "\n" + date.format(), null);
            }

            l.addCommand(cmdBack);
            l.setCommandListener(this);
            Navigator.push(null, l);
        } else {
            Navigator.push(null, currentList);
        }
    }

    private CalendarCanvas showDateForm(String title, int type, DateValue date) {
        // display selected date in selected categories
        CalendarCanvas f = new CalendarCanvas(title, type, date);

        // Kind 6, the current-date view, gets no Cancel command.
        if (type != 6) {
            f.addCommand(cmdCancelAll);
        }
        f.addCommand(cmdBack);
        f.setCommandListener(this);
        Navigator.push(null, f);
        return f;
    }

    /**
     * Writes the target year, month and day into adjusted; returns a warning form (not yet pushed)
     * or null. A leap month of 0 means the year has none.
     */
    private Form adjustDate(DateValue dv, DateValue adjusted, int year) {
        // adjust month number to new leap month numbering if leap months differ
        Form warn = null;
        // Only the local reference is replaced, so the rest of the method works in solar
        // numbering.
        if (!dv.solar) {
            dv = dv.toSolar();
        }
        byte m = dv.month;
        adjusted.year = year;
        adjusted.month = m;
        adjusted.day = dv.day;
        byte oldLeap = DateValue.leapMonth(dv.year);
        byte newLeap = DateValue.leapMonth(adjusted.year);

        // Because adjusted.month equals m here, this holds when dv lies in its year's leap month
        // and the target year's leap month differs.
        if (oldLeap == m && newLeap != adjusted.month) {
            // date lies in a leap month that the target year does not have

            // find the next year with the same leap month
            int y;
            y = adjusted.year;
            // Searches forward no further than 2099; y above 2099 means no later year has this
            // leap month.
            while (y <= 2099 && DateValue.leapMonth(y) != oldLeap) {
                y++;
            }

            // leap months
            warn = new Form(StringTable.text(116));
            if (y <= 2099) {
                // there is a future leap month
                String s[] = { DateValue.monthName(m - 1, false),
                        DateValue.monthName(m - 1, false),
                        Integer.toString(y),
                        DateValue.monthName(m, false) };
                warn.append(StringTable.text(49, s));
            } else {
                // there is no leap month in future, this is the last one
                String s[] = { DateValue.monthName(m - 1, false),
                        DateValue.monthName(m - 1, false),
                        DateValue.monthName(m, false) };
                warn.append(StringTable.text(48, s));
            }

            warn.addCommand(cmdHome);
            warn.addCommand(cmdBackToForm);
            warn.setCommandListener(this);

            // Shifts a leap-month date onto the following month. With oldLeap 5, m 5 and no new
            // leap, the month goes 5 → 6 → 5; without this it would end at 4.
            adjusted.month++;
        }
        // adapt numbering
        if (oldLeap > 0 && adjusted.month >= oldLeap) {
            // Converts to numbering without the old leap month, for example 7 → 6 when oldLeap is
            // 5.
            adjusted.month--;
        }
        // Converts into the target year's numbering, for example 6 → 7 when newLeap is 3.
        if (newLeap > 0 && adjusted.month >= newLeap) {
            adjusted.month++;
        }
        return warn;
    }

    /**
     * Shows dv with an adjusted partner date, and pushes any warnings above that screen.
     */
    private void commitDate(DateValue dv) {
        // check that date is possible in all categories

        Form warn = null;

        // copy date and adjust for leap months and leap years
        DateValue adjusted = new DateValue(dv);
        DateValue today = new DateValue();
        // adjusted is overwritten on each attempt until it lies after today; the year tried last
        // wins, and only its warning is kept.
        Form warn2000 = adjustDate(dv, adjusted, today.year - 1);
        if (!today.isBefore(adjusted)) {
            // try current year
            warn2000 = adjustDate(dv, adjusted, today.year);
        }
        if (!today.isBefore(adjusted)) {
            // try next year
            warn2000 = adjustDate(dv, adjusted, today.year + 1);
        }

        // clamp the day to the length of the adjusted month and warn
        byte days = DateValue.dayCount(adjusted.year, adjusted.month);
        // Clamps the day to the adjusted month's length, for example day 30 in a 29-day month
        // becomes 29.
        if (adjusted.day > days) {
            adjusted.day = days;
            // display warning message
            warn = new Form(StringTable.text(116));
            String args[] = {
                    DateValue.monthLabel(dv.year, dv.month),
                    DateValue.monthLabel(adjusted.year, adjusted.month),
                    DateValue.monthLabel(adjusted.year, adjusted.month) };
            warn.append(StringTable.text(47, args));

            warn.addCommand(cmdHome);
            warn.addCommand(cmdBackToForm);
            warn.setCommandListener(this);
        }

        // commit date
        CalendarCanvas f = showDateForm(StringTable.text(116), 2, dv);
        // Set after the form is built.
        f.partnerState = adjusted;

        if (warn != null) {
            Navigator.push(null, warn);
        }
        // Pushed last, so the leap-month warning lies above the day warning; cmdBackToForm pops
        // both.
        if (warn2000 != null) {
            Navigator.push(null, warn2000);
        }
    }

}
