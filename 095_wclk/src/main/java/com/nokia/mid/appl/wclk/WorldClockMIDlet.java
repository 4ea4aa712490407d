package com.nokia.mid.appl.wclk;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** Principal MIDlet class for World Clock. Handles application lifecycle communication with the platform. */
public class WorldClockMIDlet extends MIDlet implements CommandListener, Runnable {
	/** reference to device's display */
	public static Display display;
	/** reference to our application instance */
	public static WorldClockMIDlet instance;
	/** main clock screen */
	public static ClockCanvas2 clockState;

	/** form showing the current time */
	private Form form;
	/** Back command */
	private Command backCommand = new Command(Messages.get(33), Command.OK, 0);
	/** Exit command */
	private Command exitCommand = new Command(Messages.get(27), Command.EXIT, 0);

	/** splash screen tick counter */
	int splashTicks = 0;

	/**
	 * Handles the commands of the time form.
	 */
	public void commandAction(Command c, Displayable d) {
		// Exit ends the app through exitApp rather than destroyApp directly, so the farewell alert
		// is shown first.
		if (c == exitCommand) {
			exitApp();
		} else if (c == backCommand) {
			// With no city marked, the canvas is switched to the zone list before it is shown.
			if (CityEntry.noneMarked()) {
				clockState.showZoneList();
			}
			display.setCurrent(clockState);
		}
	}

	/**
	 * Create a new form to be displayed.
	 */
	public Form createForm() {
		String label;
		// With no city marked, the label shows the device's local time; otherwise it shows the
		// marked city's time and name.
		if (CityEntry.noneMarked()) {
			label = Messages.get(51, new String[] { CityEntry.formatTime(Calendar.getInstance()) });
		} else {
			CityEntry ct = CityEntry.getMarked();
			label = Messages.get(50, new String[] { CityEntry.formatTime(ct.getCalendar()),
					ct.name });
		}
		form = new Form(Messages.get(0));
		form.append(label);
		form.addCommand(backCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		return form;
	}

	/**
	 * Midlet lifecycle: start() is called by the platform when starting the MIDlet. The MIDlet enters Active state.
	 */
	public void startApp() {
		if (instance == this) {
			return;
		}
		display = Display.getDisplay(this);
		instance = this;
		CityEntry.initialize();
		clockState = new ClockCanvas2();

		display.setCurrent(new ClockCanvas(this));
		// The splash stays up for at most 15 ticks of 200 ms, about 3 seconds. A keypress on the
		// splash sets the counter to 15, which ends the wait within one tick.
		new Thread() {
			public void run() {
				while (splashTicks < 15) {
					try {
						Thread.sleep(200L);
					} catch (Exception ex) {
					}
					splashTicks++;
				}
				display.setCurrent(createForm());
			}
		}.start();
	}

	/**
	 * Midlet lifecycle: pauseApp() is called by the platform when pausing this midlet. The MIDlet enters Paused state.
	 */
	public void pauseApp() {
	}

	/**
	 * Midlet lifecycle: destroyApp() is called by the platform on MIDlet destruction. The MIDlet enters Destroyed state.
	 */
	public void destroyApp(boolean unconditional) {
		CityEntry.saveRecordStore();
		notifyDestroyed();
	}

	/**
	 * Exit the MIDlet.
	 */
	public void exitApp() {
		// The alert is set before the destroy thread starts, so it can be displayed during the 400
		// ms delay.
		Alert alert = new Alert(null, Messages.get(57), null, AlertType.INFO);
		alert.setTimeout(3000);
		display.setCurrent(alert);
		ClockCanvas2.workerThread = null;
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.currentThread();
			Thread.sleep(400L);
		} catch (InterruptedException localInterruptedException) {
		} finally {
			// This runs from finally, so the app is saved and destroyed even if the sleep is
			// interrupted.
			destroyApp(true);
		}
	}
}
