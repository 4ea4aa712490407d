/*
 * A waiting alert with an indefinite running gauge and no timeout, so it stays up until something
 * replaces it. The Stop command is created but only offered between enableStop and disableStop.
 * Choosing Stop cancels the controller's pending jobs and then tells the controller that the alert
 * exits.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.util.UiTexts;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

public class WaitDialog extends Alert implements CommandListener {

	/**
	 * The controller of this midlet
	 */
	private final Controller controller;
	/**
	 * The Stop command of this dialog.
	 */
	private final Command stopCommand;

	public WaitDialog(Controller controller, String text) {
		super(controller.getPlugin().serviceProvider.getText(), text, null, AlertType.INFO);
		
		setTimeout(Alert.FOREVER);
		setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));

		this.controller = controller;
		String[] titleParam = {" "}; 
		// Replaces the provider-name title given to the Alert constructor with localized text 25,
		// filled with a single blank.
		setTitle(UiTexts.getInstance().getLocalized(25, titleParam));
		stopCommand = new Command(UiTexts.getInstance().getLocalized(143, null), Command.STOP, 1);
				
		setCommandListener(this);
	
	}
	public void enableStop() {
		
		addCommand (stopCommand);
	}
	
	public void disableStop() {
		
		removeCommand(stopCommand);
	}
	
	public void stop()
	{
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == stopCommand) {
			controller.cancelPendingJobs();
			controller.notifyAlertExits();
		}
	}

}
