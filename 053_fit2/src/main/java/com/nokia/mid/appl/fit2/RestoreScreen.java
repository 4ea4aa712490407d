package com.nokia.mid.appl.fit2;

import java.util.Calendar;
import java.util.Vector;

import com.nokia.mid.appl.fit2.dao.Journal;
import com.nokia.mid.appl.fit2.dao.TrainingPlan;
import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;

/**
 * Handler installed by the midlet for event 208: the diary calendar. FIRE on a day (4101) lists
 * that day's results and diary entries, then its planned sessions; the list's right soft key and
 * the menu's BACK (9002, 101) return to the calendar; the calendar's right soft key goes to the
 * main menu (4, handled by the midlet).
 */
class RestoreScreen implements EventSink {
    private EventQueue queue;
    private WorkoutSession store;
    private ScreenManager screens;
    private CalendarCanvas calendar;

    public RestoreScreen(EventQueue queue, WorkoutSession store) {
        this.queue = queue;
        this.store = store;
        this.screens = ScreenManager.getInstance(null);
    }

    public void onEvent(int key, Object data) {
        switch (key) {
            case 100: // EV_REFRESH
                calendar = new CalendarCanvas(queue, store);
                screens.show(calendar, "");
                break;

            case 4101: { // day chosen
                Calendar day = Calendar.getInstance();
                day.set(Calendar.YEAR, calendar.getSelectedYear());
                day.set(Calendar.MONTH, calendar.getSelectedMonth());
                day.set(Calendar.DAY_OF_MONTH, calendar.getSelectedDay());
                int date = AlertFactory.toDateValue(day);
                Vector entries = Journal.getInstance().getEntries(date);
                Vector planned = TrainingPlan.getInstance(store).getSessionsOn(date);
                for (int i = 0; i < planned.size(); i++) {
                    entries.addElement(planned.elementAt(i));
                }
                screens.show(new ListScreen(queue, new ItemListModel(AlertFactory.formatDate(date), entries, false)), "");
                break;
            }

            case 101: // EV_BCKW
            case 9002: // EV_CANCEL_REQUEST
                screens.showPrevious();
                calendar.setInputLocked(false);
                break;
        }
    }
}
