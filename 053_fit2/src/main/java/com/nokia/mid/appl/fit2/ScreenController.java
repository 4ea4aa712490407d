/*
 * Drives a short wizard for adding plan entries: it receives numbered events from the event queue,
 * shows the next selection screen through CommandMenu, and finally hands the collected choices to
 * the WorkoutSession. The choices made along the way (listing mode, duration in minutes, selected
 * ids) live in fields between events, so the screens must be passed in order: mode, duration, then
 * an option or repeat selection or, in mixed mode, straight to the sort list, whose answer
 * triggers the save.
 */
package com.nokia.mid.appl.fit2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;

class ScreenController implements EventSink {
    private static final int RANDOM_LISTING = 0;
    private static final int MANUAL_LISTING = 1;
    private static final int MIXED_LISTING   = 2;
    private EventQueue navigator;
    private WorkoutSession planDao;
    private ScreenManager displayManager;
    /**
     * Values picked on the option or repeat screen; mixed mode sets it to the single value 5
     * instead.
     */
    private int[] selectedIds;
    private int mode;
    /**
     * Last chosen duration in minutes (30, 45, 60 or 90), kept across events so the range check
     * and the save use it.
     */
    private int duration;

    public ScreenController(EventQueue eventQueue, WorkoutSession planDao)
    {
        this.navigator = eventQueue;
        this.planDao = planDao;
        this.displayManager = ScreenManager.getInstance((Display) null);
    }

    public void onEvent(int event, Object parameter)
    {
        switch(event)
        {
            case 101:
            {
                displayManager.showPrevious();
                break;
            }
            case 100:
            {
                showMainList();
                break;
            }
            // Each mode choice records the mode and opens the duration screen, passing a different
            // event id to the menu for each mode.
            case 1100:
            {
                mode = RANDOM_LISTING;
                showDurationChoice(121);
                break;
            }
            case 1101:
            {
                mode = MANUAL_LISTING;
                showDurationChoice(233);
                break;
            }
            case 1102:
            {
                mode = MIXED_LISTING;
                showDurationChoice(323);
                break;
            }
            case 1103:
            {
                Object[] array = (Object[])parameter;
                // Without a one-element parameter the previously stored duration is reused.
                if (array != null && array.length == 1) {
                    duration = ((Integer)array[0]).intValue();
                }

                int durationIndex = -1;

                // Each alert string id is one more than the label id used for that duration in
                // showDurationChoice, for example 30 minutes is labelled 11 and confirmed with 12;
                // any other duration leaves -1.
                switch (duration) {
                    case 30: {
                        durationIndex = 12;
                        break;
                    }
                    case 45: {
                        durationIndex = 14;
                        break;
                    }
                    case 60: {
                        durationIndex = 6;
                        break;
                    }
                    case 90: {
                        durationIndex = 10;
                        break;
                    }
                }

                // The confirmation is stored as pending rather than shown, and the next screen is
                // opened below.
                displayManager.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION, 339, durationIndex));

                switch (mode) {
                    case RANDOM_LISTING: {
                        showOptionChoice();
                        break;
                    }
                    case MANUAL_LISTING: {
                        showRepeatChoice();
                        break;
                    }
                    case MIXED_LISTING: {
                        selectedIds = new int[] { 5 };
                        showSortList();
                        break;
                    }
                }

                break;
            }
            case 1104:
            {
                Object[] values = (Object[])parameter;
                int[] limits = new int[2];

                // The count of chosen values is checked against the duration; on failure an empty
                // choice gets message 336, otherwise the two entries of limits are formatted into
                // message 293.
                if (WorkoutSession.isInRange(values.length, duration, limits)) {
                    selectedIds = new int[values.length];

                    for (int i = 0; i < selectedIds.length; ++i) {
                        selectedIds[i] = ((Integer)values[i]).intValue();
                    }

                    showSortList();
                } else {
                    String message = null;

                    if (values.length == 0) {
                        message = Strings.get(336);
                    } else {
                        message = Strings.format(293, new String[] { String.valueOf(limits[0]), String.valueOf(limits[1]) });
                    }

                    displayManager.showAlert(AlertFactory.create(AlertType.ERROR, message));
                }

                break;
            }
            case 1106:
            {
                // The parameter is the Integer attached to the picked sort option, 0 or 1 from
                // showSortList.
                int flags = ((Integer)parameter).intValue();
                planDao.addEntries(duration, selectedIds, flags);
                // After saving, events 4 and 211 are queued with the flag true.
                navigator.enqueueFlagged(4, true);
                navigator.enqueueFlagged(211, true);
                break;
            }
        }
    }

    /**
     * Offers two sort options carrying the Integers 0 and 1, which case 1106 expects as its
     * parameter.
     */
    private void showSortList()
    {
        List secondList = new List(Strings.get(66), List.IMPLICIT);
        CommandMenu listing = new CommandMenu(navigator, secondList, 1106, 101);
        listing.appendIndexedOption(96, new Integer(0), 15);
        listing.appendIndexedOption(159, new Integer(1), 17);
        listing.navigateBack();
    }

    /**
     * Case 1103 expects the chosen value as a one-element array holding one of the Integer minute
     * values added here.
     */
    private void showDurationChoice(int actionEvent)
    {
        ChoiceGroup durationChoice = new ChoiceGroup(Strings.get(334), ChoiceGroup.EXCLUSIVE);
        CommandMenu listing = new CommandMenu(navigator, durationChoice, actionEvent, 1103, 101);
        listing.appendObjectOption(11, new Integer(30));
        listing.appendObjectOption(13, new Integer(45));
        listing.appendObjectOption(5, new Integer(60));
        listing.appendObjectOption(9, new Integer(90));
        ((Form)listing.getDisplayable()).setItemStateListener(listing);
        listing.navigateBack();
    }


    private void showRepeatChoice()
    {
        ChoiceGroup groupRepeatOption = new ChoiceGroup(Strings.get(64), ChoiceGroup.EXCLUSIVE);
        CommandMenu listing = new CommandMenu(navigator, groupRepeatOption, 233, 1104, 101);
        listing.appendObjectOption(287, new Integer(1));
        listing.appendObjectOption(244, new Integer(4));
        listing.appendObjectOption(78, new Integer(0));
        ((Form)listing.getDisplayable()).setItemStateListener(listing);
        listing.navigateBack();
    }

    private void showOptionChoice()
    {
        ChoiceGroup groupOptions = null;
        CommandMenu listing = null;
        // With 30 minutes only one option can be chosen, through an exclusive group that registers
        // the item state listener; longer durations allow several picks and do not register it.
        if (duration == 30) {
            groupOptions = new ChoiceGroup(Strings.get(64), ChoiceGroup.EXCLUSIVE);
            listing = new CommandMenu(navigator, groupOptions, 121, 1104, 101);
            ((Form)listing.getDisplayable()).setItemStateListener(listing);
        } else {
            groupOptions = new ChoiceGroup(Strings.get(65), ChoiceGroup.MULTIPLE);
            listing = new CommandMenu(navigator, groupOptions, 121, 1104, 101);
        }

        listing.appendObjectOption(78, new Integer(0));
        listing.appendObjectOption(287, new Integer(1));
        listing.appendObjectOption(286, new Integer(2));
        listing.appendObjectOption(314, new Integer(3));
        listing.navigateBack();
    }

    private void showMainList()
    {
        // The three entries raise events 1100 to 1102; Back raises event 4.
        CommandMenu listing = new CommandMenu(navigator, new List(Strings.get(112), List.IMPLICIT));
        listing.appendIntOption(120, 1100, -1);
        listing.appendIntOption(232, 1101, -1);
        listing.appendIntOption(322, 1102, -1);
        listing.addCommand(Command.BACK, 4);
        listing.navigateBack();
    }
}
