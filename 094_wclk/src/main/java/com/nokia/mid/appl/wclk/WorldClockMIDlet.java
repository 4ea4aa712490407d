/*
 * MIDlet entry point that builds the application's shared static state once and picks the first
 * screen. startApp creates StringResources before ClockStore.load, because loading reads
 * StringResources.locale. It then creates MainScreen and shows a 3-second splash, followed by the
 * phone time form when no phone zone is set, or the DST form otherwise. The static display,
 * instance, store and mainScreen fields are read by ScreenHandler. destroyApp writes user data
 * back through saveRecordStore.
 */
package com.nokia.mid.appl.wclk;

import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class WorldClockMIDlet extends MIDlet implements CommandListener, ClockConstants {

	public static Display display;
	public static WorldClockMIDlet instance;
	public static Image appIcon;
	public static Image dstIcon;
	public static ClockStore store;
	public static MainScreen mainScreen;

	private Form phoneTimeForm;
	private Form dstForm;
	private Form loadingForm = new Form("", new Item[] {
			new StringItem("", StringResources.getString(52, null)),
	});

	private Command detailsCommand = new Command(StringResources.getString(32, null),
			Command.OK, 0);

	private Command refreshCommand = new Command(StringResources.getString(26, null),
			Command.EXIT, 0);

	private Timer reloadTimer;

	public WorldClockMIDlet() {
	}

	/**
	 * Both forms carry the same two commands: refresh always reloads the main screen, while
	 * details opens the phone zone list from the phone time form, or goes straight to the main
	 * screen from the DST form.
	 */
	public void commandAction(Command cmd, Displayable disp) {

		if (cmd == refreshCommand) {
			reloadMainScreen();

		} else if (cmd == detailsCommand) {
			if (disp == phoneTimeForm) {
				new ScreenHandler("phone_time_zone");

			} else if (disp == dstForm) {
				display.setCurrent(mainScreen);
			}
		}
	}

	/**
	 * Rebuilt on every call with the current time. Replacing phoneTimeForm lets commandAction
	 * recognise the newest instance.
	 */
	public Form buildPhoneTimeForm() {
		// Phone time form
		phoneTimeForm = new Form(StringResources.getString(53, null));
		phoneTimeForm.append(StringResources.getString(47,
				new String[] {
					ZoneModel.formatTime(Calendar.getInstance()),
				}));
		phoneTimeForm.addCommand(detailsCommand);
		phoneTimeForm.addCommand(refreshCommand);
		phoneTimeForm.setCommandListener(this);
		return phoneTimeForm;
	}

	/**
	 * Reads the phone zone's title, so it is only called when a phone zone is set, as the check in
	 * startApp ensures.
	 */
	public Form buildDstForm() {
		// DST form
		dstForm = new Form(StringResources.getString(53, null));
		dstForm.append(StringResources.getString(46,
				new String[] {
					ZoneModel.formatTime(Calendar.getInstance()),
					ZoneModel.getPhoneZone().getTitle(),
				}));
		dstForm.addCommand(detailsCommand);
		dstForm.addCommand(refreshCommand);
		dstForm.setCommandListener(this);

		return dstForm;
	}

	public void startApp() {

		// On resume after a pause the state built by the first call is kept as it is.
		if (instance == this) {
			return;
		}
		display = Display.getDisplay(this);
		instance = this;

		try {
			appIcon = Image.createImage("/icons/wclk.png");
			dstIcon = Image.createImage("/icons/dst.png");
		} catch (Exception e) {
			;
		}

		new StringResources();
		store = new ClockStore();
		store.load();
		mainScreen = new MainScreen();

		Alert splashScreen = new Alert(
				StringResources.getString(53, null),
				StringResources.getString(54, null),
				appIcon, null);
		splashScreen.setTimeout(3000);
		display.setCurrent(splashScreen, ZoneModel.isPhoneZoneUnset() ? buildPhoneTimeForm() : buildDstForm());
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// User data is saved before notifyDestroyed.
		store.saveRecordStore();
		this.notifyDestroyed();
	}

	public void reloadMainScreen() {
		// The cache is cleared first so the main screen is rebuilt. The loading form stays up
		// until DelayedShowTask runs 400 ms later on a single shared Timer thread.
		MainScreen.cache = null;
		display.setCurrent(loadingForm);
		if (reloadTimer == null) {
			reloadTimer = new Timer();
		}
		reloadTimer.schedule(new DelayedShowTask(this), 400L);
	}
}
