package com.nokia.mid.appl.fit2;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;
import com.nokia.mid.appl.fit2.util.SplashCanvas;

/**
 * O midlet principal gerencia as transições de tela.
 */
public class Main extends MIDlet implements EventSink, Runnable {
    /**
     * The worker thread starts once in startApp and then dispatches every queued event until the
     * store reports it is finished.
     */
    private EventQueue queue;
    /**
     * A Thread can be started only once, so this object is reused across startApp calls and
     * guarded by the started flag.
     */
    private Thread     worker = new Thread(this); // worker thread

    private EventSink current; // current event handler
    private WorkoutSession store; // data model
    private ScreenManager screens; // screen manager

    private boolean started = false; // service flags
    private  boolean paused;


    public void startApp() {
        // Check if already started?
        if (started) {
            queue.setPaused(false);
        } else {
            // Check the IrDA pause property
            String irda = getAppProperty("MIDlet-IrDaPause");
            // A missing property counts the same as "true". Only a present value other than "true"
            // leaves debug off.
            if (irda == null || (irda != null && irda.equals("true"))) {
                WorkoutSession.irdaPause = true;
            }

            // Create event queue
            queue = new EventQueue();

            // Set screen manager
            screens = ScreenManager.getInstance(Display.getDisplay(this));

            // Set default event handler
            current = this;

            // Start worker thread
            started = true;
            // started is set before the worker starts and current was set earlier, so the splash
            // event 201 already reaches this class. A later startApp only unpauses the queue.
            worker.start();

            // Display splash screen
            SplashCanvas splash  = new SplashCanvas(queue, 201); // EV_SP_INITIAL
            // The splash posts 201. It falls in the 100..49999 range and goes to current, which is
            // this midlet at this point.
            screens.show(splash, "SP");
        }

        // Mark as unpaused
        paused = false;
    }

    /**
     * Holds the monitor and waits with no timeout. It returns only after the worker handles event
     * 1 and calls notify. wait releases the monitor so the worker can enter its synchronized
     * block.
     */
    public void pauseApp() {
        synchronized(this) {
            // Pause background thread
            queue.enqueueFlagged(1, true); // EV_PAUSE_REQUEST

            // Wait for the thread to pause
            try { this.wait(); } catch (InterruptedException ex) {}

            // Propagate pause event
            queue.enqueueFlagged(2, true); // EV_PAUSED

            // Mark as paused
            paused = true;
        }
    }

    /**
     * The quit request is queued first and the queue is unpaused afterwards, so a paused worker
     * can still dequeue it.
     */
    public void destroyApp(boolean unconditional) {
        synchronized(this) {
            // Finish background thread
            queue.enqueueFlagged(3, true); // EV_QUIT_REQUEST

            // Unpause, if possible
            if (paused) {
                paused = false;
                queue.setPaused(false);
            }
        }

        // Wait for the thread to finish
        try {
            // join runs outside the synchronized block. The worker may need this monitor in case
            // 1, and holding it here while joining would block both threads.
            worker.join();
        } catch (InterruptedException ex) {}
    }

    /**
     * Routing by key: below 100 goes to this class, 50000 and above goes to store.onTimer, and
     * everything else goes to the current handler. Any Throwable ends the loop, and the midlet is
     * then destroyed.
     */
    public void run() {
        try {
            // Load essential resources
            ResourceStore.getInstance().loadGroup((byte) 0);

            // Create data model
            store = new WorkoutSession(queue);

            // Execute until midlet is destroyed?
            while (!store.isFinished()) {
                // Dequeue object
                Object[] event = queue.dequeue();

                // Extract data
                int key = ((Integer)event[0]).intValue();
                Object data = event[1];

                // Execute current handler
                if (key < 100) {
                    // Lifecycle keys below 100 always reach this class, whichever controller is
                    // current.
                    this.onEvent(key, data);
                } else if (key >= 50000) {
                    store.onTimer(key, data);
                }  else {
                    // current is replaced by the 200..211 cases. When it is this class, the switch
                    // below handles the key.
                    current.onEvent(key, data);
                }
            }
        } catch (Throwable ex) {
            System.err.println("Main::run(): " + ex);
        }

        // Notify the application manager
        notifyDestroyed();
    }

    public void onEvent(int key, Object data) {
        switch (key) {
            case 1: // EV_PAUSE_REQUEST
                // Pause the queue and release the waiting pauseApp()
                queue.setPaused(true);
                synchronized (this) {
                    // notify must run while holding this monitor. It releases the pauseApp call
                    // blocked in wait.
                    this.notify();
                }

                break;

            case 3: // EV_QUIT_REQUEST
                // Shut down the data model
                try {
                    // The run loop keeps dispatching until store.isFinished() returns true.
                    store.finishAfterDelay();
                } catch (InterruptedException ex) {
                    System.err.println(ex.getMessage());
                }

                break;

            case 201: { // EV_SP_INITIAL
                // Create new form
                Form dialog = new Form(Strings.get(88));

                // Create menu
                CommandMenu menu = new CommandMenu(queue, dialog);

                menu.appendResourceText(89);

                // Confirming posts 202 and cancelling posts 203, and both are handled below.
                menu.addCommandResource(20, Command.OK, 202); // EV_SP_CONFIRMED
                menu.addCommandResource(82, Command.BACK, 203); // EV_SP_CANCELLED

                // Show the form
                menu.navigateBack();

                break;
            }

            // The pending alert is shown together with whatever screen is shown next, either the
            // main menu or the profile setup.
            case 202: { // EV_SP_CONFIRMED
                // Queue confirmation alert
                screens.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION, 177));

                // Profile already set up?
                if (store.isActive()) {
                    // Show main menu
                    queue.enqueueFlagged(4, true);
                } else {
                    // Perform profile editing
                    queue.enqueueFlagged(200, true); // EV_PROFILE
                }

                break;
            }

            case 203: // EV_SP_CANCELLED
                // Notify user
                screens.showAlert(AlertFactory.create(AlertType.WARNING, 178));

                // Request quit
                queue.enqueueFlagged(3, false); // EV_QUIT_REQUEST

                break;

            // current is swapped before 5102 is queued, so that key reaches the new controller
            // rather than this switch.
            case 200: // EV_PROFILE
                // Instantiate profile loader
                current = new FitProfileController(queue, store);

                // Start profile setup
                queue.enqueueFlagged(5102, true);

                break;

            // Every controller case assigns current before queuing 100. This class has no case
            // 100, so the order matters.
            case 204: // EV_LEAD_ENTRIES
                // Instantiate screen
                current = new ScreenController(queue, store);

                // Refresh content
                queue.enqueueFlagged(100, true); // EV_REFRESH

                break;

            case 205: // EV_LEAD_PROFILE
                // Instantiate profile screen
                current = new ProfileScreen(queue, store);

                // Refresh content
                queue.enqueueFlagged(100, true); // EV_REFRESH

                break;

            case 211:
                // Instantiate record screen
                current = new RecordController(queue, store);

                // Refresh content
                queue.enqueueFlagged(100, true); // EV_REFRESH

                break;

            // Settings reuses FitProfileController, but starts it with refresh 100 instead of the
            // 5102 used by first-time setup.
            case 209: // EV_LEAD_SETTINGS
            case 210: // EV_LEAD_SYNC
                // Instantiate screen
                current = (key == 209)
                        ? new FitProfileController(queue, store) // EV_LEAD_SETTINGS
                        : new SyncController(queue, store); // EV_LEAD_SYNC

                // Refresh content
                queue.enqueueFlagged(100, true); // EV_REFRESH

                break;

            case 206: // EV_RESTORE
                // Request data recovery
                store.restoreSession();

                // Propagate
                queue.enqueueFlagged(211, true);

                break;

            case 207: // EV_LEAD_RESTORE
                // Check if any session can be restored
                if (store.isAvailableToday()) {
                    // Return to original menu
                    screens.showPrevious();

                    // Create splash screen
                    new SplashCanvas();
                    // 206 restores the session and then queues 211, which installs
                    // RecordController.
                    queue.enqueueFlagged(206, true); // EV_RESTORE
                } else {
                    // Notify user
                    Alert msg = new Alert(null, Strings.get(229), null, AlertType.INFO);

                    // Create menu returning to the main menu
                    CommandMenu menu = new CommandMenu(queue, msg, 4);

                    // Show alert
                    menu.navigateBack();
                }

                break;

            case 208:
                // Instantiate screen
                current = new RestoreScreen(queue, store);

                // Refresh content
                queue.enqueueFlagged(100, true); // EV_REFRESH

                break;

            // Return to main menu
            case 4: {
                // Handle events here again
                current = this;

                // Clear screen stack
                screens.clear();

                // Reload common resources
                ResourceStore.getInstance().loadGroup((byte) 0);

                // Show main menu
                showMainMenu();

                break;
            }
        }
    }

    /**
     * Shows the main menu page.
     */
    private void showMainMenu() {
        // Create menu
        CommandMenu menu = new CommandMenu(queue, new List(Strings.get(122), List.IMPLICIT));

        // Each option posts the event handled by the matching case above: 204, 207, 205, 208, 209
        // and 210.
        menu.appendIntOption(113, 204, 16); // EV_LEAD_ENTRIES
        menu.appendIntOption(312, 207, 57); // EV_LEAD_RESTORE
        menu.appendIntOption(237, 205, 30); // EV_LEAD_PROFILE
        menu.appendIntOption(87, 208, 8);
        menu.appendIntOption(299, 209, 55); // EV_LEAD_SETTINGS
        menu.appendIntOption(329, 210, 58); // EV_LEAD_SYNC

        // The second argument is the event posted, here 3, the quit request.
        menu.addCommand(Command.EXIT, 3);
        menu.navigateBack();
    }
}
