/*
 * Steps the user through a chain of option screens by reacting to event ids from the navigation
 * queue, then saves the result. The main menu picks a mode (1100 to 1102), and each mode leads to
 * an interval picker (1103). From there the flow goes to a field or count picker (1104) or, in
 * mode 2, straight to a final item list (1106), whose choice is saved to the ItemStore.
 * selectedMode, intervalMinutes and selectedIds carry the choices from one event to the next, so
 * the events are expected in that order; 101 steps back a screen.
 */
package com.nokia.mid.appl.fit2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import com.nokia.mid.appl.fit2.dao.ItemStore;
import com.nokia.mid.appl.fit2.util.UiUtils;

/**
 * Handle options.
 * 
 */
class OptionsHandler implements CommandHandler {

    private EventQueue navigator;

    private ScreenManager screenManager;

    private ItemStore store;

    /**
     * Mode from the main menu, 0 to 2, which decides the screen that follows the interval.
     */
    private int selectedMode;

    /**
     * Ids chosen before the final list, saved together with the interval.
     */
    private int[] selectedIds;

    /**
     * Interval in minutes from the picker: 30, 45, 60 or 90.
     */
    private int intervalMinutes;

    public OptionsHandler(EventQueue navigator, ItemStore store) {
        this.navigator = navigator;
        this.store = store;
        screenManager = ScreenManager.create((Display) null);
    }

    public void handleEvent(int eventId, Object data) {
        Object[] vault;
        int[] problem;
        switch (eventId) {
        case 100:
            showMainMenu();
            break;
        case 101:
            screenManager.back();
            break;
        case 1100:
            selectedMode = 0;
            showIntervalPicker(120);
            break;
        case 1101:
            selectedMode = 1;
            showIntervalPicker(230);
            break;
        case 1102:
            selectedMode = 2;
            showIntervalPicker(320);
            break;
        case 1103:
            vault = (Object[]) data;
            // Keeps the previous interval unless exactly one value came back.
            if (vault != null && vault.length == 1) {
                intervalMinutes = ((Integer) vault[0]).intValue();
            }
            // Show the info alerts for options
            int infoid = -1;
            // The alert text depends on the interval; any other value leaves infoid at -1.
            switch (intervalMinutes) {
            case 30:
                infoid = 12;
                break;
            case 45:
                infoid = 14;
                break;
            case 60:
                infoid = 6;
                break;
            case 90:
                infoid = 10;
                break;
            }
            screenManager.show(UiUtils.createAlertWithResource(AlertType.CONFIRMATION, 332, infoid));

            // Switch to proper screen
            switch (selectedMode) {
            case 0:
                showFieldPicker();
                break;
            case 1:
                showCountPicker();
                break;
            case 2:
                // Mode 2 skips the picker and saves the single id 5.
                selectedIds = new int[] { 5 };
                showItemList();
                break;
            }
            break;
        case 1104:
            vault = (Object[]) data;
            problem = new int[2];
            // validateSelection checks the number of chosen entries against the interval and, on
            // failure, fills problem with two numbers for the message.
            if (ItemStore.validateSelection(vault.length, intervalMinutes, problem)) {
                selectedIds = new int[vault.length];
                for (int ix = 0; ix < selectedIds.length; ix++) {
                    selectedIds[ix] = ((Integer) vault[ix]).intValue();
                }
                showItemList();
            } else {
                String problemMessage = null;
                // An empty selection gets its own message; otherwise the two problem values fill
                // the formatted one.
                if (vault.length == 0) {
                    problemMessage = Strings.get(329);
                } else {
                    problemMessage = Strings.format(290, new String[] {
                            String.valueOf(problem[0]), String.valueOf(problem[1]) });
                }

                screenManager.showError(UiUtils.createMessageAlert(AlertType.ERROR, problemMessage));
            }
            break;
        case 1106:
            // Value of the chosen item list entry, 0 or 1.
            int fields = ((Integer) data).intValue();

            // Save the selections
            store.saveSelection(intervalMinutes, selectedIds, fields);

            // After saving, events 4 and 211 are queued in that order.
            navigator.push(4, true);
            navigator.push(211, true);

            break;
        }
    }

    private void showItemList() {
        List itemList = new List(Strings.get(66), List.IMPLICIT);
        // 1106 and 101 are the events handleEvent uses for the final choice and for going back.
        CommandScreen commandScreen = new CommandScreen(navigator, itemList, 1106, 101);
        commandScreen.add(96, new Integer(0), 15);
        commandScreen.add(158, new Integer(1), 17);
        commandScreen.show();
    }

    private void showIntervalPicker(int commandId) {
        ChoiceGroup choiceGroup = new ChoiceGroup(Strings.get(327), List.EXCLUSIVE);
        CommandScreen commandScreen = new CommandScreen(navigator, choiceGroup, commandId, 1103, 101);
        // These values match the intervals the 1103 case maps to alert texts.
        commandScreen.add(11, new Integer(30));
        commandScreen.add(13, new Integer(45));
        commandScreen.add(5, new Integer(60));
        commandScreen.add(9, new Integer(90));
        ((Form) commandScreen.getDisplayable()).setItemStateListener(commandScreen);
        commandScreen.show();
    }

    private void showCountPicker() {
        ChoiceGroup choiceGroup = new ChoiceGroup(Strings.get(64), List.EXCLUSIVE);
        CommandScreen commandScreen = new CommandScreen(navigator, choiceGroup, 231, 1104, 101);
        commandScreen.add(285, new Integer(1));
        commandScreen.add(242, new Integer(4));
        commandScreen.add(78, new Integer(0));
        ((Form) commandScreen.getDisplayable()).setItemStateListener(commandScreen);
        commandScreen.show();
    }

    private void showFieldPicker() {
        ChoiceGroup choiceGroup = null;
        CommandScreen commandScreen = null;
        // At 30 minutes only one field can be chosen; otherwise several can, and that picker gets
        // no item-state listener.
        if (intervalMinutes == 30) {
            choiceGroup = new ChoiceGroup(Strings.get(64), List.EXCLUSIVE);
            commandScreen = new CommandScreen(navigator, choiceGroup, 120, 1104, 101);
            ((Form) commandScreen.getDisplayable()).setItemStateListener(commandScreen);
        } else {
            choiceGroup = new ChoiceGroup(Strings.get(65), List.MULTIPLE);
            commandScreen = new CommandScreen(navigator, choiceGroup, 120, 1104, 101);
        }
        // The 0 to 3 value of each chosen entry reaches selectedIds through the 1104 case.
        commandScreen.add(78, new Integer(0));
        commandScreen.add(285, new Integer(1));
        commandScreen.add(284, new Integer(2));
        commandScreen.add(311, new Integer(3));
        commandScreen.show();
    }

    private void showMainMenu() {
        List choiceGroup = new List(Strings.get(111), List.IMPLICIT);
        CommandScreen commandScreen = new CommandScreen(navigator, choiceGroup);
        // Entries raise 1100, 1101 and 1102, which pick modes 0, 1 and 2.
        commandScreen.add(119, 1100, -1);
        commandScreen.add(230, 1101, -1);
        commandScreen.add(319, 1102, -1);
        commandScreen.setLimits(2, 4);
        commandScreen.show();
    }
}
