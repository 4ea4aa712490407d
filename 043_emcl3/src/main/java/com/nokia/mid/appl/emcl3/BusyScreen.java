package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Class showing either a modal or a non-modal busy screen with given message.
 */
public class BusyScreen extends Canvas implements Runnable, CommandListener {

	/**
	 * Alert to show busy screen.
	 */
	Alert alert;

	/**
	 * Helper thread keeping the alert in foreground.
	 */
	Thread worker = null;

	/**
	 * Indicates whether the screen is running.
	 */
	public boolean running = false;

	/**
	 * Indicates whether the screen should be modal.
	 */
	private boolean modal;

	/**
	 * Indicates whether the screen is activated.
	 */
	private volatile boolean active;

	/**
	 * Indicates whether the screen won't be shown explicitly.
	 */
	private boolean suspended;

	/**
	 * Indicates whether the screen has been displayed and dismissal is done.
	 */
	private volatile boolean done;

	/**
	 * Indicates whether the screen/alert has been dismissed explicitly.
	 */
	private boolean dismissed;

	/**
	 * Stored previous displayable screen.
	 */
	private Displayable previousDisplayable;

	/**
	 * Alert that was displayed while busy screen was shown.
	 */
	private Displayable shownAlert;

	/**
	 * Creates a non-modal BusyScreen.
	 */
	public BusyScreen() {
		// Avoid showing the application title
		setTitle("\n");
		modal = false;
		dismissed = false;
	}

	/**
	 * Handles commands sent to this screen.
	 * 
	 * @param cmd
	 *          The command to handle
	 */
	public void commandAction(Command cmd, Displayable currentD) {
		Thread.yield();
	}

	/**
	 * Checks whether the busy screen is displayed.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Shows a busy screen with for the given message.
	 * 
	 * @param str
	 *          The string to show during busy
	 */
	public void showMessage(String str) {
		// Remembered before the alert is shown, so the non-modal path in run() can tell whether
		// the display has moved on from the screen that was current at the call.
		previousDisplayable = EMCL3.display.getCurrent();


		if (alert == null) {
			// The alert stays up for at most 60 seconds (60000 ms) unless it is dismissed earlier.
			alert = Utils.createAlert(str, 60000);
		} else {
			alert.setString(str);
			alert.setTimeout(60000);
		}

		alert = Utils.prepareAlert(alert, this);

		// Every call starts a new worker. run() is synchronized on this screen, so a second worker
		// blocks until the first one returns.
		worker =  new Thread(this);
		worker.start();
	}
	
	/**
	 * Dismisses the alert.
	 */
	private void dismiss() {
		// A 1 ms timeout makes the alert close almost at once, so the display leaves it.
		alert.setTimeout(1);
		running = false;
		done = true;

		// Only set when the non-modal path saw its own alert shown; this canvas then takes the
		// display away from it.
		if (shownAlert != null && shownAlert instanceof Alert) {
			EMCL3.display.setCurrent(this);
		}
		previousDisplayable = null;
	}

	/**
	 * Starts the modal version of the busy screen. Shows a general busy
	 * indicator.
	 */
	public void startModal() {
		modal = true;
		active = true;
		resume();
		// Cleared before the worker starts, so stopAndRestore() waits for this run and not an
		// earlier one.
		done = false;
		showMessage(Messages.get(131));
	}

	/**
	 * Stops the busy screen and waits for the helper thread to finish.
	 */
	public void stopAndRestore(Displayable previous) {
		// Ends the modal loop in run().
		active = false;

		// Polls every 5 ms; it returns only once run() has gone through dismiss(), which sets
		// done.
		while (!done) {
			Utils.sleep(5);
		}

		worker = null;

		if  (previous != null) {
			EMCL3.display.setCurrent(previous);
		}
	}

	/**
	 * Sets the busy screen in pause mode.
	 */
	public void pause() {
		suspended = true;
	}

	/**
	 * Resumes the busy screen.
	 */
	public void resume() {
		suspended = false;
	}

	/**
	 * Called when this object needs to paint itself.
	 * 
	 * @param g
	 *          Graphics context
	 */
	public void paint(Graphics g) {
	}

	/**
	 * Main thread, forcing the alert in foreground.
	 */
	public synchronized void run() {
		shownAlert = null;

		running = true;

		if (modal) {
			EMCL3.display.setCurrent(alert);

			while (active) {
				if (!suspended) {
					Displayable disp = EMCL3.display.getCurrent();
					
					// Check if alert can be shown
					if ((!(disp instanceof Alert) && (disp != alert)) && 
							(((EMCL3.pendingInput == null && disp == EMCL3.app.dismiss()) ||
							(disp == EMCL3.mainScreen)) || 
							(EMCL3.pendingInput != null && disp instanceof TextBox))) {
						EMCL3.display.setCurrent(alert);
					}
				}

				Utils.sleep(5);				
			}
			modal = false;
		} else {
			// Waits until no other alert is current, so the busy alert does not replace one that
			// is still showing.
			while (EMCL3.display.getCurrent() instanceof Alert) {
				Thread.yield();
			}

			EMCL3.display.setCurrent(alert);

			// Check if busy screen is actually shown or if it is covered.
			Displayable disp = EMCL3.display.getCurrent();

			// The first part of the IF ensures that busy screen was not requested
			// too early, and that busy screen did not change anything
			if (disp != null && previousDisplayable != null && disp != previousDisplayable) {
				// While previous screen is shown wait for it to go away
				while (((disp = EMCL3.display.getCurrent()) == previousDisplayable)
						&& disp != alert) {
					Thread.yield();
				}
				
				// Now, while alert is shown, wait for the alert to go away
				while ((disp = EMCL3.display.getCurrent()) == alert && disp.isShown()) {
					Thread.yield();
				}

				// Records that the alert was actually seen, which makes dismiss() put this canvas
				// current.
				shownAlert = alert;
			}
		}

		dismiss();
		done = true;
	}
}
