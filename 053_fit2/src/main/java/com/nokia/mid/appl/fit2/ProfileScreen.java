/*
 * Runs a multi-step wizard for entering a workout record. Each screen is a CommandMenu that posts
 * a token back to onEvent, which stores the choice in a field and opens the next screen. The
 * main-list choice, held in action, picks one of three paths, and later steps read action, target,
 * selectedIds, selectedGroups and minutes as set by earlier steps, so the steps must run in the
 * order the tokens chain them. Token 2103 checks the typed value, hands everything to
 * WorkoutSession.submitRecord and shows a ProgressView, which a one-second Ticker redraws until
 * token 2107 or 2110 ends the submission.
 */
package com.nokia.mid.appl.fit2;

import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;
import com.nokia.mid.appl.fit2.util.ProgressView;
import com.nokia.mid.appl.fit2.util.Ticker;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class ProfileScreen implements EventSink {
    private EventQueue queue;
    private WorkoutSession session;
    private ScreenManager screens;
    private Ticker ticker;
    private ProgressView progressView;
    /**
     * Mode picked on the 2106 screen (0, 1 or 2, or -1 when that event carried no argument);
     * passed to submitRecord.
     */
    private int variant;
    /**
     * Main-list choice: 0, 1 and 2 select the three record paths and -100 the cancel entry; most
     * later steps branch on it.
     */
    private int action;
    /**
     * Item picked on the 2108 list; used for limit lookups and passed to submitRecord. On path 1
     * the value 6 skips the mode screen.
     */
    private int target;
    /**
     * Duration picked on the 2101 screen; on path 2 it also sets how many 2104 items may be
     * ticked.
     */
    private int minutes;
    /**
     * Values ticked on the selection screen (2102); their count is range-checked there and later
     * read by showDurationChoice.
     */
    private int[] selectedGroups;
    /**
     * Path 0 stores the 2105 pick at index 0, path 2 all items ticked on the 2104 screen; path 1
     * only allocates one entry, left at 0.
     */
    private int[] selectedIds;
    /**
     * Value accepted by 2103; it is quoted in the confirmation alert and submitted.
     */
    private int value;
    private boolean busy = false;
    /**
     * Value carried by the main list's extra entry; the 2100 branch handles -100 by showing an
     * info alert.
     */
    private static final Integer CANCEL_TOKEN = new Integer(-100);

    public ProfileScreen(EventQueue queue, WorkoutSession session) {
        this.queue = queue;
        this.session = session;
        screens = ScreenManager.getInstance((Display) null);
    }

    /**
     * Single entry point for every token. Payloads are an Integer for 2100, a String for 2103 and
     * an Object[] of Integers for the list tokens; for 2101, 2105, 2106 and 2108 a null or
     * wrong-sized array leaves the field it would set unchanged.
     */
    public void onEvent(int token, Object payload) {
        // Reused: in 2101 it carries the number for the confirmation alert, in 2106 the picked
        // mode.
        int duration = -1;
        Object temp = null;
        switch (token) {
        case 100: {
            showMainList();
            break;
        }
        case 101: {
            // busy is set while a value is being submitted and stays set during the progress view,
            // so Back is ignored until the submission ends or a new value input screen clears it.
            if (!busy) {
                screens.showPrevious();
            }
            break;
        }
        case 102: {
            // Ticks already queued after 2107 or 2110 cleared progressView are ignored here.
            if (progressView != null) {
                progressView.drawFrame();
            }
            break;
        }
        case 2100: {
            action = ((Integer) payload).intValue();
            switch (action) {
            case 0: {
                showSingleChoice(102);
                break;
            }
            case 1: {
                int[] types = session.getAvailableTypes();
                selectedIds = new int[1];
                // With only one type the list is skipped and 2108 is posted directly, as if that
                // type had been chosen.
                if (types.length == 1) {
                    queue.enqueueWith(2108, new Object[] { new Integer(types[0]) }, true);
                } else {
                    showIdChoice();
                }
                break;
            }
            case 2: {
                showSelectionChoice();
                break;
            }
            case -100: {
                // The alert's menu carries 2109 and 101; 2109 queues alert 365, posts token 4 and
                // saves the session.
                Alert info = new Alert(null, Strings.get(83), null, AlertType.INFO);
                CommandMenu menu = new CommandMenu(queue, info, 2109, 101);
                menu.navigateBack();
                break;
            }
            }
            break;
        }
        case 2101: {
            duration = -1;
            Object[] args = (Object[]) payload;
            if ((args != null) && (args.length == 1)) {
                minutes = ((Integer) args[0]).intValue();
            }
            // Maps the chosen minutes to the number shown in the confirmation alert; any other
            // minutes leave -1. Example: 45 gives 14.
            switch (minutes) {
            case 30: {
                duration = 12;
                break;
            }
            case 45: {
                duration = 14;
                break;
            }
            case 60: {
                duration = 6;
                break;
            }
            case 75: {
                duration = 8;
                break;
            }
            case 90: {
                duration = 10;
                break;
            }
            }
            AlertType confirmation = AlertType.CONFIRMATION;
            Alert alert = AlertFactory.create(confirmation, 339, duration);
            screens.setPendingAlert(alert);
            // Action 2 must first choose items on the 2104 screen; actions 0 and 1 go straight to
            // the value input.
            switch (action) {
            case 0:
            case 1: {
                showValueInput();
                break;
            }
            case 2: {
                showMultiChoice(119);
                break;
            }
            }
            break;
        }
        case 2102: {
            Object[] args = (Object[]) payload;
            int[] limits = null;
            // Each path has its own allowed count of ticked options, returned as {min, max}.
            // Example: {2, 4} rejects 1 or 5 ticks with message 292 and stores nothing.
            switch (action) {
            case 1: {
                limits = session.getStrengthRange(target);
                break;
            }
            case 0: {
                limits = session.getCircuitTargets(selectedIds[0], target);
                break;
            }
            case 2: {
                limits = session.getRange();
                break;
            }
            }
            if (limits[0] > args.length || limits[1] < args.length) {
                String template = Strings.format(292,
                        new String[] { "" + limits[0], "" + limits[1] });
                Alert errorAlert = AlertFactory.create(AlertType.ERROR, template);
                screens.showAlert(errorAlert);
                break;
            } else {
                selectedGroups = new int[args.length];
                for (int i = 0; i < selectedGroups.length; i++) {
                    selectedGroups[i] = ((Integer) args[i]).intValue();
                }
                Alert info = AlertFactory.create(AlertType.CONFIRMATION, 80,
                        Integer.toString(selectedGroups.length));
                screens.setPendingAlert(info);
                // Paths 1 and 2 choose a duration next; path 0 goes straight to the value input.
                switch (action) {
                case 1:
                case 2: {
                    showDurationChoice();
                    break;
                }
                case 0: {
                    showValueInput();
                    break;
                }
                }
                break;
            }
        }
        case 2103: {
            busy = true;
            int value;
            try {
                // An empty or non-numeric entry becomes 0, which then passes only if 0 lies within
                // the limits.
                value = Integer.parseInt((String) payload);
            } catch (Exception ex) {
                value = 0;
            }
            int[] limits = session.getCardioTargets(action, selectedIds[0], target);
            // The accepted range is inclusive at both ends; on rejection busy is lowered again so
            // Back works.
            if (limits[0] > value || limits[1] < value) {
                String template = Strings.format(294,
                        new String[] { "" + limits[0], "" + limits[1] });
                Alert errorAlert = AlertFactory.create(AlertType.ERROR, template);
                screens.showAlert(errorAlert);
                busy = false;
                break;
            } else {
                this.value = value;
                Alert alert2 = AlertFactory.create(AlertType.CONFIRMATION, 340,
                        Integer.toString(this.value));
                screens.setPendingAlert(alert2);
                // From here busy stays true; it is cleared only by 2107 or 2110, which also stop
                // the ticker.
                session.setTracker((EventQueue) null);
                session.submitRecord(action, target, selectedGroups, this.value, variant,
                        selectedIds, minutes);
                // The ticker posts 102 every 1000 ms, and each tick redraws the progress view
                // through the 102 branch.
                ticker = new Ticker(queue, 1000L, 102, true);
                ticker.resume();
                progressView = new ProgressView(queue, new ProgressModel(session));
                screens.show(progressView, "");
                session.report();
                break;
            }
        }
        case 2104: {
            Object[] args = (Object[]) payload;
            int[] limits = new int[2];
            // isInRange fills limits with the allowed count for these minutes. An empty selection
            // gets its own message 336; any other count out of range gets 293, which quotes the
            // limits.
            if (WorkoutSession.isInRange(args.length, minutes, limits)) {
                selectedIds = new int[args.length];
                for (int i = 0; i < selectedIds.length; i++) {
                    selectedIds[i] = ((Integer) args[i]).intValue();
                }
                showValueInput();
            } else {
                String template = null;
                if (args.length == 0) {
                    template = Strings.get(336);
                } else {
                    template = Strings.format(293,
                            new String[] { "" + limits[0], "" + limits[1] });
                }
                Alert errorAlert = AlertFactory.create(AlertType.ERROR, template);
                screens.showAlert(errorAlert);
            }
            break;
        }
        case 2105: {
            // A fresh array is allocated, so a missing argument leaves entry 0 at 0 for the group
            // lookup in showIdChoice.
            selectedIds = new int[1];
            Object[] args = (Object[]) payload;
            if ((args != null) && (args.length == 1)) {
                selectedIds[0] = ((Integer) args[0]).intValue();
            }
            showIdChoice();
            break;
        }
        case 2106: {
            int title = -1;
            Object[] args = (Object[]) payload;
            if ((args != null) && (args.length == 1)) {
                duration = ((Integer) args[0]).intValue();
            }
            // variant takes the picked mode, or -1 without an argument; title maps mode 0, 1 or 2
            // to a string id for the info alert.
            variant = duration;
            switch (duration) {
            case 0: {
                title = 137;
                break;
            }
            case 1: {
                title = 213;
                break;
            }
            case 2: {
                title = 74;
                break;
            }
            }
            // With target 6, path 1 reached this step automatically from 2108 with mode 0, so no
            // alert is queued.
            if ((action == 1) && (target != 6)) {
                Alert selectionAlert = AlertFactory.create(AlertType.INFO, 108, title);
                screens.setPendingAlert(selectionAlert);
            }
            showSelectionChoice();
            break;
        }
        case 2107: {
            // 2107 and 2110 share this teardown: the ticker stops, the view is released and busy
            // is lowered. They differ in that 2107 signals 70 and queues alert 248, while 2110
            // saves the session and queues alert 365; both then post token 4.
            ticker.stop();
            ticker = null;
            progressView = null;
            busy = false;
            AlertFactory.signal(70);
            Alert failureAlert = AlertFactory.create(AlertType.CONFIRMATION, 248);
            screens.setPendingAlert(failureAlert);
            queue.enqueueFlagged(4, true);
            break;
        }
        case 2108: {
            Object[] args = (Object[]) payload;
            if ((args != null) && (args.length == 1)) {
                target = ((Integer) args[0]).intValue();
            }
            // Path 1 with target 6 skips the mode screen by posting 2106 with mode 0; other
            // targets choose a mode first. Path 0 moves on to the selection screen.
            if (action == 1) {
                if (target == 6) {
                    queue.enqueueWith(2106, new Object[] { new Integer(0) }, true);
                } else {
                    showModeChoice(317);
                }
            } else {
                if (action == 0) {
                    showSelectionChoice();
                }
            }
            break;
        }
        case 2109: {
            Alert okAlert = AlertFactory.create(AlertType.CONFIRMATION, 365);
            screens.setPendingAlert(okAlert);
            queue.enqueueFlagged(4, true);
            session.saveSession();
            break;
        }
        case 2110: {
            ticker.stop();
            ticker = null;
            progressView = null;
            busy = false;
            session.saveSession();
            Alert okAlert2 = AlertFactory.create(AlertType.CONFIRMATION, 365);
            screens.setPendingAlert(okAlert2);
            queue.enqueueFlagged(4, true);
            break;
        }
        case 9002: {
            session.awaitSave();
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Builds the exclusive list whose pick arrives as 2108. Candidates come from the available
     * types on path 1 or from the groups of selectedIds[0] on path 0, and each value 0 to 8 gets
     * its own string id. label first serves as the menu title, so a candidate outside 0 to 8 shows
     * the previous label.
     */
    private void showIdChoice() {
        int[] candidates = null;
        int label = -1;
        switch (action) {
        case 1: {
            candidates = session.getAvailableTypes();
            label = 317;
            break;
        }
        case 2: {
            label = 119;
            break;
        }
        case 0: {
            candidates = session.getGroupsForLevel(selectedIds[0]);
            label = 102;
            break;
        }
        }
        ChoiceGroup list = new ChoiceGroup(Strings.get(156), Choice.EXCLUSIVE);
        CommandMenu menu = new CommandMenu(queue, list, label, 2108, 101);
        for (int index = 0; index < candidates.length; index++) {
            switch (candidates[index]) {
            case 0: {
                label = 362;
                break;
            }
            case 1: {
                label = 282;
                break;
            }
            case 2: {
                label = 4;
                break;
            }
            case 3: {
                label = 216;
                break;
            }
            case 4: {
                label = 15;
                break;
            }
            case 5: {
                label = 97;
                break;
            }
            case 6: {
                label = 144;
                break;
            }
            case 7: {
                label = 289;
                break;
            }
            case 8: {
                label = 3;
                break;
            }
            }
            menu.appendObjectOption(label, new Integer(candidates[index]));
        }
        Form container = (Form) menu.getDisplayable();
        // Registering the menu as the Form's item state listener lets it see each change of the
        // exclusive choice as soon as it happens.
        container.setItemStateListener(menu);
        menu.navigateBack();
    }

    /**
     * Offers modes 0, 1 and 2; the pick arrives as 2106.
     */
    private void showModeChoice(int title) {
        ChoiceGroup list = new ChoiceGroup(Strings.get(107), Choice.EXCLUSIVE);
        CommandMenu menu = new CommandMenu(queue, list, title, 2106, 101);
        menu.appendObjectOption(138, new Integer(0));
        menu.appendObjectOption(212, new Integer(1));
        menu.appendObjectOption(73, new Integer(2));
        Form container = (Form) menu.getDisplayable();
        container.setItemStateListener(menu);
        menu.navigateBack();
    }

    /**
     * Multiple choice of values 0 to 3 for path 2, with no item state listener; the ticked values
     * arrive as 2104, where their count is checked against minutes.
     */
    private void showMultiChoice(int title) {
        ChoiceGroup list = new ChoiceGroup(Strings.get(64), Choice.MULTIPLE);
        CommandMenu menu = new CommandMenu(queue, list, title, 2104, 101);
        menu.appendObjectOption(78, new Integer(0));
        menu.appendObjectOption(287, new Integer(1));
        menu.appendObjectOption(286, new Integer(2));
        menu.appendObjectOption(314, new Integer(3));
        menu.navigateBack();
    }

    /**
     * Exclusive choice of values 0 to 3 and 5; the pick arrives as 2105.
     */
    private void showSingleChoice(int title) {
        ChoiceGroup list = new ChoiceGroup(Strings.get(64), Choice.EXCLUSIVE);
        CommandMenu menu = new CommandMenu(queue, list, title, 2105, 101);
        menu.appendObjectOption(78, new Integer(0));
        menu.appendObjectOption(287, new Integer(1));
        menu.appendObjectOption(286, new Integer(2));
        menu.appendObjectOption(314, new Integer(3));
        menu.appendObjectOption(324, new Integer(5));
        Form container = (Form) menu.getDisplayable();
        container.setItemStateListener(menu);
        menu.navigateBack();
    }

    private void showValueInput() {
        // Lowering busy here re-enables Back on the input screen after a rejected value.
        busy = false;
        String title = Strings.get(172);
        // At most two numeric characters can be typed; range checking happens in 2103.
        TextBox box = new TextBox(title, "", 2, TextField.NUMERIC);
        CommandMenu menu = new CommandMenu(queue, box, 2103, 101);
        menu.navigateBack();
    }

    /**
     * Seven values, 2 to 7 and then 1; the ticked set arrives as 2102, where its size is checked
     * per path.
     */
    private void showSelectionChoice() {
        ChoiceGroup list = new ChoiceGroup(Strings.get(364), Choice.MULTIPLE);
        CommandMenu menu = new CommandMenu(queue, list, 363, 2102, 101);
        menu.appendObjectOption(227, new Integer(2));
        menu.appendObjectOption(342, new Integer(3));
        menu.appendObjectOption(354, new Integer(4));
        menu.appendObjectOption(333, new Integer(5));
        menu.appendObjectOption(141, new Integer(6));
        menu.appendObjectOption(288, new Integer(7));
        menu.appendObjectOption(321, new Integer(1));
        menu.navigateBack();
    }

    /**
     * 30 and 45 are always offered. Path 1 adds 60, and adds 75 except with four groups at
     * activity level 1 or more than four groups at level 2. Path 2 adds 60 unless there are
     * exactly two groups and endurance 1000, and inside that branch adds 90 only when endurance is
     * not 1000 and fewer than five groups were ticked.
     */
    private void showDurationChoice() {
        ChoiceGroup list = new ChoiceGroup(Strings.get(334), Choice.EXCLUSIVE);
        CommandMenu menu = new CommandMenu(queue, list, 338, 2101, 101);
        menu.appendObjectOption(11, new Integer(30));
        menu.appendObjectOption(13, new Integer(45));
        switch (action) {
        case 0: {
            menu.appendObjectOption(5, new Integer(60));
            menu.appendObjectOption(9, new Integer(90));
            break;
        }
        case 1: {
            menu.appendObjectOption(5, new Integer(60));
            if ((selectedGroups.length != 4) || (session.getActivityLevel() != 1)) {
                if ((selectedGroups.length <= 4)
                        || (session.getActivityLevel() != 2)) {
                    menu.appendObjectOption(7, new Integer(75));
                }
            }
            break;
        }
        case 2: {
            if ((selectedGroups.length != 2)
                    || (session.getEndurance() != 1000)) {
                menu.appendObjectOption(5, new Integer(60));
                if ((session.getEndurance() != 1000) && (selectedGroups.length < 5)) {
                    menu.appendObjectOption(9, new Integer(90));
                }
            }
            break;
        }
        }
        Form container = (Form) menu.getDisplayable();
        container.setItemStateListener(menu);
        menu.navigateBack();
    }

    /**
     * Implicit list whose pick posts 2100 with the option's value; this menu passes 4 where the
     * later screens pass 101.
     */
    private void showMainList() {
        List list = new List(Strings.get(370), List.IMPLICIT);
        CommandMenu menu = new CommandMenu(queue, list, 2100, 4);
        menu.appendObjectOption(101, new Integer(0));
        menu.appendObjectOption(316, new Integer(1));
        menu.appendObjectOption(118, new Integer(2));
        menu.appendIndexedOption(84, CANCEL_TOKEN, -1);
        menu.navigateBack();
    }
}
