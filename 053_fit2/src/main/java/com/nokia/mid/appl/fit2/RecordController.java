package com.nokia.mid.appl.fit2;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.fit2.dao.Activity;
import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;
import com.nokia.mid.appl.fit2.util.ProgressView;
import com.nokia.mid.appl.fit2.util.SmsSender;
import com.nokia.mid.appl.fit2.util.SplashCanvas;

/**
 * Handler installed by the midlet for event 211. store.getState() selects what 9001, 9000 and 9002
 * mean: 0 picks an entry, 1 to 3 control a running step, 4 reviews a loaded entry, and 5 picks a
 * step.
 */
class RecordController implements EventSink {
    /////////////////////////////////////////////////////////////////
    // ATTRIBUTE SECTION ////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /**
     * Event queue.
     */
    protected EventQueue queue;

    /**
     * Session store.
     */
    protected WorkoutSession store;

    /**
     * Progress service.
     */
    private SplashCanvas progress;

    /**
     * Screen manager.
     */
    private ScreenManager screens;

    /**
     * Activity progress view.
     */
    private ProgressView pendingTask;

    /**
     * Progress model.
     */
    private ProgressModel sortOrder;

    /**
     * Active record.
     */
    private Activity activity;

    /**
     * First time progress flag.
     */
    private boolean firstVisit = true;

    /**
     * Paused by the user flag.
     */
    private boolean syncMode = false;

    /**
     * Busy flag.
     */
    private boolean busy = false;

    /**
     * Edit mode flag.
     */
    protected boolean editMode = false;

    /**
     * Entry index.
     */
    private int index = -1;

    /**
     * Calculated activity result.
     */
    private int intensity;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR SECTION //////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /**
     * Creates a new controller.
     *
     * @param queue Event queue
     * @param store Session store
     */
    public RecordController(EventQueue queue, WorkoutSession store) {
        // Store event queue and data store
        this.queue = queue;
        this.store = store;

        // Initialize screen manager
        this.screens = ScreenManager.getInstance(null);

        // Initial as first visit
        this.firstVisit = true;
    }


    /////////////////////////////////////////////////////////////////
    // PUBLIC SECTION ///////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public void onEvent(int key, Object data) {
        switch (key) {
            // State 0 is set before the list is shown, so the next 9001 is read as an entry
            // selection.
            case 100: { // EV_REFRESH
                // Get session history
                Vector history = store.getEntries();

                // Set state
                store.setState(0);

                // Display history
                showList(history, Strings.get(313));

                break;
            }

            case 101: // EV_BCKW
                screens.showPrevious();

                // Resume timer unless paused by the user
                if ((store.getState() == 2) && !syncMode) {
                    // Resumes only when the state is 2 and syncMode is false. A pause chosen
                    // through 6103 stays paused, and listeners are merely notified.
                    store.resumeTimer();
                } else {
                    store.notifyListeners();
                }

                break;
            case 6102:
                // Start tracking
                store.start();

                break;

            case 6103:
                // Pause session
                pause();

                break;

            case 6104:
                // Resume session
                resume();

                break;

            case 6105:
                // Check if busy
                if (busy) {
                    // busy is set while an entry loads or the option menu is open. Repeated 6105
                    // events are dropped until it clears.
                    break;
                }

                // Resume timer if paused
                if (store.getState() == 2) {
                    store.resumeTimer();
                }

                // Close current screen unless editing
                if (!editMode) {
                    // Outside edit mode the running screen is removed and listeners are detached
                    // before the options appear.
                    screens.pop();
                    flushStore();
                }

                // Show options
                showOptionMenu();

                break;

            case 6106: { // EV_SELECT_OPTION
                // Retrieve command used
                Object[] params = ((Object[])data);
                // A missing or malformed payload falls back to option 0, the description box.
                int val = 0;
                if (params != null && params.length == 1)  {
                    val = ((Integer)params[0]).intValue();
                }

                // Choose action according to parameter
                switch (val) {
                    // Values 0 to 3 match the objects appended in showOptionMenu.
                    case 0:
                        showDescriptionBox();

                        break;
                    case 1:
                        showNameBox();

                        break;
                    case 2:
                        showCountBox();

                        break;
                    case 3:
                        showChoice();

                        break;
                }

                break;
            }

            case 6107: { // EV_SET_INTENSITY_CHOICE
                // Retrieve command used
                Object[] params = ((Object[])data);
                // val indexes the four-entry resource array below, so only the 0 to 3 values from
                // showChoice are valid.
                int val = 0;
                if (params != null && params.length == 1) {
                    val = ((Integer)params[0]).intValue();
                }

                // Estimate calories
                intensity = store.applyIntensity(val, store.estimateTotal());

                // Notify user
                screens.setPendingAlert(AlertFactory.create(AlertType.INFO, 175, new String[] {Strings.get(new int[] {207, 226, 161, 349} [val])}));

                // Display estimation for confirmation
                screens.pop();
                showSummary();

                break;
            }

            case 6108: { // EV_SET_INTENSITY_VALUE
                // Retrieve value used
                String raw = ((String) data);
                // The showCountBox field takes at most 3 numeric characters, so val is at most
                // 999. Empty input or a negative number takes the error branch.
                int val = (raw.length() == 0) ? 0 : Integer.parseInt(raw);

                // Validate
                if (val <= 0) {
                    screens.showAlert(AlertFactory.create(AlertType.ERROR, 183));
                } else {
                    // Estimate calories
                    intensity = store.applyHeartRate(val, store.estimateTotal());

                    // Notify user
                    screens.setPendingAlert(AlertFactory.create(AlertType.INFO, 22, new String[] {Integer.toString(val)}));

                    // Display estimation for confirmation
                    screens.pop();
                    // The input box is popped before the summary is built. The pending alert is
                    // set first so it accompanies the next screen.
                    showSummary();
                }

                break;
            }

            case 6109: { // EV_SET_INTENSITY_NAME
                // Retrieve value used
                String raw = ((String) data);
                // showNameBox allows 4 characters, so values up to 9999 reach applyDuration.
                int val = (raw.length() == 0) ? 0 : Integer.parseInt(raw);

                // Validate
                if (val <= 0) {
                    screens.showAlert(AlertFactory.create(AlertType.ERROR, 186));
                } else {
                    // Estimate calories
                    intensity = store.applyDuration(val, store.estimateTotal());

                    // Notify user
                    screens.setPendingAlert(AlertFactory.create(AlertType.INFO, 192, new String[] {Integer.toString(val)}));

                    // Display estimation for confirmation
                    screens.pop();
                    showSummary();
                }

                break;
            }

            case 6110: { // EV_SET_INTENSITY_DESCRIPTION
                // Retrieve value used
                String raw = ((String) data);
                // showDescriptionBox allows 3 characters, so the cadence is at most 999.
                int val = (raw.length() == 0) ? 0 : Integer.parseInt(raw);

                // Validate
                if (val <= 0) {
                    screens.showAlert(AlertFactory.create(AlertType.ERROR, 189));
                } else {
                    // Estimate calories
                    intensity = store.applyCadence(val, store.estimateTotal());

                    // Notify user
                    screens.setPendingAlert(AlertFactory.create(AlertType.INFO, 367, new String[] {Integer.toString(val)}));

                    // Display estimation for confirmation
                    screens.pop();
                    showSummary();
                }

                break;
            }

            case 6111: { // EV_ADD_REPETITION
                // Parse number
                String param = ((String) data);

                // Record value
                short amount = (param.length() == 0) ? 0 : Short.parseShort(param);

                // Notify user
                screens.setPendingAlert(AlertFactory.create(AlertType.INFO, 218, new String[] {Integer.toString(amount), Integer.toString(store.getStep())}));

                // Record value
                store.recordValue(amount);

                // Move to next step
                store.advanceStep();

                // Check if last
                if (store.getState() == 3) {
                    // Calculate total calories
                    intensity = activity.getExpectedPoints();

                    // Display estimation
                    screens.pop();
                    // State 3 after advancing means the last step is done. activity must already
                    // be set by 6119, 6122 or the state 5 selection.
                    showSummary();
                } else {
                    // Return to previous screen
                    screens.showPrevious();
                }

                break;
            }

            case 6112:
                // Discard the session
                queue.enqueueFlagged(6115, true);

                break;

            case 6113:
                // Cancel the current activity
                queue.enqueueFlagged(6117, true);

                break;

            case 6114:
                // Clear in-memory history
                store.clear();

                // Return to main menu
                queue.enqueueFlagged(4, true);

                break;

            case 6115:
                // Clear in-memory history
                flushStore();
                // Unlike 6114, listeners are detached before the history is cleared.
                store.clear();

                // Return to main menu
                queue.enqueueFlagged(4, true);

                break;

            case 6116: // EV_ADD_AGAIN
                // Add more repetitions
                showNumberInput(6111);

                break;

            case 6117: {
                // Close screen stack
                screens.pop();
                // Two screens leave the stack: the input is popped here, and showPrevious pops the
                // next one before showing what remains.
                flushStore();

                // Navigate back
                screens.showPrevious();

                // Check current state
                if (store.getState() == 4) {
                    // In state 4 only the list is reloaded. Otherwise the step is cancelled, and
                    // mode 3 activities finish instead of returning to the options.
                    queue.enqueueFlagged(100, true); // EV_REFRESH
                } else {
                    // Cancel session
                    store.cancelCurrent();

                    // Finish or show the options again
                    if (activity.getMode() == 3) {
                        finish();
                    } else {
                        showOptionMenu();
                    }
                }

                break;
            }

            case 6118:
                // Finish session
                this.finish();

                break;

            case 6119:
                try {
                    // Initialize session
                    store.selectEntry(index);

                    // Set state
                    store.setState(4);

                    // Store current entry
                    activity = store.getCurrentStep();

                    // Review results
                    showResult();

                    // Update listeners
                    if (activity.getMode() != 3) {
                        // Initialize splash listener
                        if (progress == null) {
                            // The splash listener is created once and reused. Mode 3 activities
                            // get none.
                            progress = new SplashCanvas(store);
                        }
                    } else {
                        progress = null;
                    }

                    // Registrar como um ouvinte
                    store.setListeners(pendingTask, progress);
                } catch (Exception ex) {
                }

                // busy is cleared even when loading throws, so 6105 and 9002 are not blocked after
                // a failed load.
                busy = false;
                break;


            case 6120:
                // Prompt for the recipient
                showSearchBox();

                break;

            case 6121: // EV_SUBMIT_SMS_CHARS
                // Send report
                sendSms((String) data);

                break;

            case 6122:
                // Refresh current entry
                activity = store.getCurrentStep();

                // A null payload skips recording and only re-checks the state. A parsed 0 is not
                // recorded, but the step still advances.
                if (data != null) {
                    // Parse recorded value
                    short amount = (((String) data).length() == 0) ? (short) 0 : Short.parseShort((String) data);

                    // Record?
                    if (amount != 0) {
                        store.recordValue(amount);
                    }

                    // Move forward
                    if (store.getState() != 3) {
                        // The step advances only while the state is not 3, so the last step is
                        // never passed.
                        store.advanceStep();
                    }
                }

                // Ask for activity repetitions
                if (store.getState() == 3) {
                    // Estimate calories
                    intensity = activity.getExpectedPoints();

                    // Display estimation for confirmation
                    showSummary();
                } else {
                    // Ask for next value to input
                    showNumberInput(6122);
                }

                break;

            case 6123: { // EV_HISTORY_REVIEW
                // Check if all activities unfinished
                boolean onlyPending = true;
                Vector history = store.getEntries();
                for (int i = 0; i < history.size(); i ++) {
                    // Check data item
                    if ( ((Activity)history.elementAt(i)).getGroup() == 0) {
                        // Any entry in group 0 sends the user back two screens. With none, the
                        // user returns to the main menu.
                        onlyPending = false;

                        break;
                    }
                }

                // Navigate back
                if (onlyPending) {
                    // Return to main menu
                    queue.enqueueFlagged(4, true);
                } else {
                    screens.goBack(2);
                }

                break;
            }

            case 9000: // EV_MENU
                // Check current state
                switch (store.getState()) {
                    // States 0 and 3 show no session menu.
                    case 0:
                    case 3:
                        break;

                    default:
                        showMenu();

                        break;
                }

                break;

            case 9001: // EV_SELECT
                // mapping stays -1 when the state matches no case or loading fails, and then
                // nothing is queued.
                int mapping = -1;

                // Check current state
                switch (store.getState()) {
                    case 0:
                        // Get data
                        busy = true;
                        // data is an Integer list index. busy is set before loading, so 6105 is
                        // ignored until 6119 clears it.
                        index = ((Integer)data).intValue();

                        // Map to result event
                        try {
                            store.selectEntry(index);
                            store.setState(4);

                            // Map event
                            mapping = 6119;

                            // Create splash screen
                            new SplashCanvas();
                        } catch (Exception ex) {
                            // On failure busy is released and mapping stays -1, so 6119 is never
                            // queued.
                            busy = false;
                        }

                        break;

                    case 1:
                        if (activity.getMode() == 3) {
                            mapping = 6116;
                        } else {
                            mapping = 6103;
                        }

                        break;

                    case 2:
                        mapping = 6104;

                        break;

                    case 3:
                        mapping = 6105;

                        break;

                    case 4:
                        mapping = 6102;

                        break;

                    case 5: {
                        // Associate
                        index = ((Integer)data).intValue();
                        store.selectEntry(index);
                        store.setRemaining(0L);

                        // Display value input
                        activity = store.getCurrentStep();
                        if (store.getCurrentStep().getMode() == 3) {
                            mapping = 6122;
                        } else {
                            // busy must be false before mapping to 6105, otherwise that case would
                            // return at once.
                            busy = false;
                            mapping = 6105;
                        }

                        break;
                    }
                }

                // Propagate if mapped
                if (mapping != -1) {
                    queue.enqueueFlagged(mapping, true);
                }

                break;

            case 9002: // EV_CANCEL_REQUEST
                // Check current state
                switch (store.getState()) {
                    // State 0 leaves to the main menu, state 4 asks for confirmation unless an
                    // entry is loading, and other states ignore the request.
                    case 0:
                        // Return to main menu
                        queue.enqueueFlagged(4, true);

                        break;

                    case 4:
                        // Create dialog query
                        if (!busy) {
                            Alert dialog = new Alert(null, Strings.get(99), null, AlertType.INFO);
                            // Confirming posts 6117 and the back command posts 101.
                            new CommandMenu(queue, dialog, 6117, 101).navigateBack(); // EV_BCKW
                        }

                        break;
                }

                break;
        }
    }


    /////////////////////////////////////////////////////////////////
    // PRIVATE SECTION //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /**
     * Displays the finish confirmation screen.
     */
    private void showSummary() {
        // Mark as modified
        if (editMode) {
            // Only in edit mode is the entry marked modified and moved to group 3. In both modes
            // the intensity is saved and the state reset to 0 before the form is built.
            store.setModified(true);

            // Change mode
            store.getCurrentStep().setGroup(3);
        }

        // Record intensity
        store.setIntensity(intensity);

        // Reset state
        store.setState(0);

        // Create stack screen
        Form form = new Form(Strings.get(320));

        // Create confirmation summary
        form.append(new StringItem(Strings.get(240), String.valueOf(intensity), StringItem.HYPERLINK));
        form.append(new Spacer(1, 5));
        form.append(new StringItem(Strings.get(241), String.valueOf(store.getAge()), StringItem.HYPERLINK));

        // Create menu
        CommandMenu menu = new CommandMenu(queue, form);

        // Allow sending
        menu.addCommandResource(72, Command.OK, 6120);

        // Add command to return or finish
        if (!editMode) {
            // Return to main
            menu.addNamedCommand(Strings.get(90), Command.BACK, 6123); // EV_HISTORY_REVIEW
        } else {
            // Return to previous
            menu.addNamedCommand(Strings.get(71), Command.BACK, 4112);
        }

        // Display menu
        menu.navigateBack();
    }

    /**
     * Displays the history list.
     *
     * @param history History list to display
     * @param title Title to display on window
     */
    protected void showList(Vector history, String title) {
        // Create model and view
        ItemListModel model = new ItemListModel(title, history, true);

        // Display history
        ListScreen screen = new ListScreen(queue, model);
        screens.show(screen, "");
    }

    /**
     * Prompts for the SMS recipient.
     */
    private void showSearchBox() {
        // Create recipient box
        TextBox box = new TextBox(Strings.get(335), store.getName(), 24, TextField.PHONENUMBER);

        // Add command to cancel
        CommandMenu menu = new CommandMenu(queue, box, 6121); // EV_SUBMIT_SMS_CHARS
        // The box allows 24 characters and is prefilled
        // with the last recipient saved by sendSms.
        menu.addNamedCommand(Strings.get(145), Command.BACK, 101); // EV_BCKW

        // Set current displayable
        menu.navigateBack();
    }
    /**
     * Performs the SMS sending process.
     */
    private void sendSms(String receiver) {
        // Create text
        try {
            // Assemble
            String msg = Strings.format(305, new String[] {String.valueOf(intensity), activity.getLabel(), String.valueOf(store.getBirthYear())});

            // Create session
            SmsSender sender = new SmsSender(msg);

            // Send
            sender.send(receiver);

            // Remember recipient
            store.setName(receiver);
            // The recipient is saved only if send returned without an exception. The exit event
            // below is queued either way.
            store.persistSettings();
        } catch (Exception ex) {
            // Report error
            System.err.println("Could not send SMS: " + ex);
        }

        // Exit
        if (! editMode) {
            queue.enqueueFlagged(101, true); // EV_BCKW
        } else {
            // In edit mode the exit posts 4112 instead of EV_BCKW.
            queue.enqueueFlagged(4112, true);
        }
    }

    /**
     * Clears the store's listeners.
     */
    private void flushStore() {
        store.clearListeners();
    }

    /**
     * Finishes this activity session.
     */
    private void finish() {
        // Update history
        store.refreshFlags();

        // Check if current state is inactive
        if (store.getState() == 0) {
            // Return to main menu
            queue.enqueueFlagged(4, true);
        } else {
            // Show history
            queue.enqueueFlagged(100, true); // EV_REFRESH
        }
    }

    /**
     * Places the screen in manual entry mode.
     */
    private void showNumberInput(int callback) {
        // Declare output value
        String title = "";

        // Create title
        if (store.getFrequency() == 0) {
            // A frequency of 0 picks the first title. Any other value picks the second.
            title = Strings.get(195);
        } else {
            title = Strings.get(242);
        }

        // Create input box
        TextBox box = new TextBox(Strings.format(219, new String[] {title, Integer.toString(store.getStep())}), "", 3, TextField.NUMERIC);

        // Create menu
        new CommandMenu(queue, box, callback, 101).navigateBack(); // EV_BCKW
    }

    /**
     * Displays the calculation method choice window.
     */
    private void showChoice() {
        // Create choice
        ChoiceGroup choice = new ChoiceGroup(Strings.get(173), Choice.EXCLUSIVE);

        // Create menu
        CommandMenu menu = new CommandMenu(queue, choice, 112, 6107, 101); // EV_SET_INTENSITY_CHOICE, EV_BCKW
        // Values 0 to 3 become the index that case 6107 uses into its four-entry array.
        menu.appendObjectOption(206, new Integer(0));
        menu.appendObjectOption(225, new Integer(1));
        menu.appendObjectOption(160, new Integer(2));
        menu.appendObjectOption(348, new Integer(3));

        // Display
        ((Form)menu.getDisplayable()).setItemStateListener(menu);
        menu.navigateBack();
    }

    /**
     * Creates a text value editor.
     */
    private void showCountBox() {
        // Create input box
        TextBox box = new TextBox(Strings.get(23), "", 3, TextField.NUMERIC);

        // Create menu
        new CommandMenu(queue, box, 6108, 101).navigateBack(); // EV_SET_INTENSITY_VALUE, EV_BCKW
    }

    /**
     * Creates a text description editor.
     */
    private void showNameBox() {
        // Create input box
        TextBox box = new TextBox(Strings.get(193), "", 4, TextField.NUMERIC);

        // Create menu
        new CommandMenu(queue, box, 6109, 101).navigateBack(); // EV_SET_INTENSITY_NAME, EV_BCKW
    }

    /**
     * Creates a text description editor.
     */
    private void showDescriptionBox() {
        // Create input box
        TextBox box = new TextBox(Strings.get(368), "", 3, TextField.NUMERIC);

        // Create menu
        new CommandMenu(queue, box, 6110, 101).navigateBack(); // EV_SET_INTENSITY_DESCRIPTION, EV_BCKW
    }

    /**
     * Shows the option menu.
     */
    private void showOptionMenu() {
        // Parse timed records
        if (store.getCurrentStep().isTimed()) {
            // Create choice
            busy = true;
            // busy is set only for timed steps. For untimed steps nothing is shown and busy is
            // left as it was.
            ChoiceGroup choice = new ChoiceGroup(Strings.get(275), Choice.EXCLUSIVE);

            // Create menu
            CommandMenu menu = new CommandMenu(queue, choice, (store.isModified() ? 311 : 112), 6106); // EV_SELECT_OPTION
            menu.appendObjectOption(366, new Integer(0));
            menu.appendObjectOption(191, new Integer(1));
            menu.appendObjectOption(21, new Integer(2));
            menu.appendObjectOption(174, new Integer(3));

            // Display menu
            ((Form)menu.getDisplayable()).setItemStateListener(menu);

            // Check if further editing has to be performed
            if (editMode) {
                // Add a return option
                menu.addNamedCommand(Strings.get(145), Command.BACK, 101); // EV_BCKW
            }

            // Check if still has unstarted activities
            if (store.countUnstarted() == 0) {
                (new SplashCanvas(Strings.get(276), Strings.format(352, new String[] {Integer.toString(3)}), menu.getDisplayable())).render();
            } else {
                // When no unstarted activities remain, the splash is rendered with the menu as the
                // screen behind it instead of navigating to the menu directly.
                menu.navigateBack();
            }
        }
    }

    /**
     * Shows the summary screen.
     */
    private void showResult() {
        // Parse timed records
        if (sortOrder == null) {
            if (store.getCurrentStep().isTimed()) {
                // The model is built once per controller, and its mode follows the first loaded
                // step. Later entries reuse it.
                sortOrder = new ProgressModel(store, 0);
            } else {
                sortOrder = new ProgressModel(store, 1);
            }
        }

        // Create new progress
        pendingTask = new ProgressView(queue, sortOrder);

        // Verify if first event
        if (firstVisit) {
            (new SplashCanvas(Strings.get(276), Strings.get(353), pendingTask)).render();
            // The splash introduces the progress view only on the first visit. Later visits push
            // the view directly.
            firstVisit = false;
        } else {
            // Display view
            screens.show(pendingTask, "");
        }
    }

    /**
     * Resumes a session timer.
     */
    private void resume() {
        // Clearing syncMode lets EV_BCKW resume the timer again.
        syncMode = false;
        store.resumeTimer();
    }

    /**
     * Pauses a session timer.
     */
    private void pause() {
        // syncMode marks a pause chosen by the user, which EV_BCKW does not undo.
        syncMode = true;
        store.pauseTimer();
    }

    /**
     * Shows the session subMenu.
     */
    private void showMenu() {
        // Pause the timer if running
        if (store.getState() == 1) {
            // Only a running timer (state 1) is paused. syncMode stays false, so EV_BCKW from this
            // menu can resume it.
            store.pauseTimer();
        }

        // Create new menu
        CommandMenu menu = new CommandMenu(queue, new List(Strings.get(150), List.IMPLICIT));

        // Add option to cancel the activity
        menu.appendIntOption(98, 6113, -1);

        // Add option to discard the session
        menu.appendIntOption(110, 6112, -1);

        // Add option to go back
        menu.addCommand(Command.BACK, 101); // EV_BCKW

        // Show menu
        menu.navigateBack();
    }
}
