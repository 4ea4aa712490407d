package com.nokia.mid.appl.fit2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;
import com.nokia.mid.appl.fit2.util.ProgressView;
import com.nokia.mid.appl.fit2.util.Ticker;

/**
 * Handler installed by the midlet for event 210. It drives one synchronization task with a
 * progress view and a one-second ticker.
 */
class SyncController implements EventSink {
    /////////////////////////////////////////////////////////////////
    // ATTRIBUTE SECTION ////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /**
     * Event queue.
     */
    private EventQueue queue;

    /**
     * This session's data.
     */
    private WorkoutSession store;

    /**
     * Screen manager.
     */
    private ScreenManager screens;

    /**
     * Data synchronization listing.
     */
    private CommandMenu menu;

    /**
     * Active progress view.
     */
    private ProgressView task;

    /**
     * Update timer.
     */
    private Ticker timer;

    /**
     * Remaining retries.
     */
    private int retries;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR SECTION //////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /**
     * Initializes internal structures.
     *
     * @param queue Event queue
     * @param store Session store
     */
    public SyncController(EventQueue queue, WorkoutSession store) {
        this.queue = queue; // Event queue
        // This relies on the display-bound instance already existing. The argument is ignored once
        // the instance is created.
        this.screens = ScreenManager.getInstance(null); // Set screen manager
        this.store = store; // Store session data

        // Attach event queue to store
        store.setTracker(queue);
    }


    /////////////////////////////////////////////////////////////////
    // PUBLIC SECTION ///////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public void onEvent(int key, Object data) {
        switch (key) {
            // The list is rebuilt on every refresh, so menu always points at the most recent list
            // displayable.
            case 100: // EV_REFRESH
                // Show menu options
                showSyncList();

                // Display menu
                menu.navigateBack();

                break;

            case 101: // EV_BCKW
                // Navigate back
                screens.showPrevious();

                break;

            case 102: // EV_UPDATE_STATUS
                // Update if managed
                if (task != null) {
                    // Ticks with key 102 keep arriving every 1000 ms until the ticker stops. After
                    // stopSync clears task they do nothing.
                    task.drawFrame();
                }

                break;

            //////////////////////////////////////////////////////////////////
            // SYNCHRONIZATION SECTION ///////////////////////////////////////
            //////////////////////////////////////////////////////////////////
            case 8101: // receive
            case 8102: // EV_LEAD_SYNC
                // Reset retry counter
                retries = 5;

                // Perform synchronization: 8101 receives (state 0), 8102 sends (state 1)
                startSync(key - 8101);

                break;

            case 8103: // EV_REPORT_STATUS
                // Return to the synchronization list
                updateCounter();

                break;

            //////////////////////////////////////////////////////////////////
            // REPORTING SECTION /////////////////////////////////////////////
            //////////////////////////////////////////////////////////////////
            case 9001:
                // Check previous session status
                switch (session().getRetryCount()) {
                    // Retry counts 2 to 4 end the task and return to the main menu. Any other
                    // count leaves the sync running.
                    case 2:
                    case 3:
                    case 4:
                        // Finish task timer
                        stopSync();

                        // Return to main menu
                        queue.enqueueFlagged(4, true);

                        // Exit
                        return;
                }

                break;

            case 9002:
                // Check previous session status
                switch (session().getRetryCount()) {
                    case 2:
                    case 3:
                        // Report the error once the retries are used up
                        if (retries-- <= 0) {
                            screens.showAlert(AlertFactory.create(AlertType.ERROR, session().getLog()));
                        }

                        break;

                    // Counts 0 and 1 stop the ticker before cancelling, so no further 102 ticks
                    // redraw a finished task.
                    case 0:
                    case 1:
                        // Finish timer and cancel session
                        stopSync();
                        session().cancel();
                        // The alert waits for the next show or showPrevious. The 8103 path below
                        // ends in showPrevious, which presents it.
                        screens.setPendingAlert(AlertFactory.create(AlertType.INFO, 325));

                        // Return to the synchronization list
                        queue.enqueueFlagged(8103, false); // EV_REPORT_STATUS

                        break;
                }

                break;
        }
    }


    /////////////////////////////////////////////////////////////////
    // PRIVATE SECTION //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /**
     * Starts task synchronization session.
     *
     * @param intent Task intent to execute
     */
    private void startSync(int intent) {
        // Create progress view
        ProgressView session = new ProgressView(queue, new ProgressModel(store));

        // Show progress, start timer and session
        startSyncWith(intent, session);
        // The session is started only after the state is set, the view is shown and the ticker is
        // resumed.
        session().start();
    }

    /**
     * Navigates back to the synchronization list.
     */
    private void updateCounter() {
        // menu is null until the first refresh. Stack.search is 1-based from the top. For example,
        // a result of 3 gives goBack(2): one pop in the loop and one in showPrevious, leaving the
        // list on top. A missing list gives -1, goBack(-2), and a single pop.
        if (menu != null) {
            // Navigate back
            screens.goBack(screens.indexOf(menu.getDisplayable()) - 1);
        }
    }

    /**
     * Starts task synchronization session.
     *
     * @param intent Task intent to execute
     * @param manager Manager for this session
     */
    private void startSyncWith(int intent, ProgressView manager) {
        // Initialize structures
        session().setState(intent);
        this.task = manager;

        // Show task if managed
        if (manager != null) {
            // A null manager runs the session without any view pushed on the stack.
            screens.show(manager, "PVSync");
        }

        // Initialize timer
        if (timer != null) {
            timer.stop();
        }
        this.timer = new Ticker(queue, 1000L, 102, true); // EV_UPDATE_STATUS

        // Start timer
        timer.resume();
    }

    /**
     * Finishes task timer.
     */
    private void stopSync() {
        // Finish timer
        if (timer != null) {
            // Clearing the field makes a second stopSync call a no-op.
            timer.stop();
            timer = null;
        }

        // Finish task
        this.task = null;
    }

    /**
     * Retrieves the session data.
     *
     * @return Session data
     */
    private FitnessSync session() {
        // Every session() call reads the tracker from the store, with no cached copy.
        return store.getTracker();
    }

    /**
     * Shows the synchronization list.
     */
    private void showSyncList() {
        // Initialize menu
        menu = new CommandMenu(queue, new List(Strings.get(327), List.IMPLICIT));

        // Populate with options
        menu.appendIntOption(280, 8101, -1); // receive
        menu.appendIntOption(182, 8102, -1); // EV_LEAD_SYNC

        // The second argument is the event posted, here 4, the main menu. The list is built here
        // but shown by the caller through navigateBack.
        menu.addCommand(Command.BACK, 4);
    }
}
