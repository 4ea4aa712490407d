package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.AppController;
import com.nokia.mid.appl.coin.Strings;
import com.nokia.mid.appl.coin.manager.EventQueue;
import com.nokia.mid.appl.coin.manager.PersistenceManager;
import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.misc.Level;
import com.nokia.mid.appl.coin.ui.coins.CoinSpinner;
import com.nokia.mid.appl.coin.util.Formatter;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main display screen of the application.
 * It shows the spinning coin view.
 */
public class MainScreen extends GameCanvas implements CommandListener {
	/**
	 * Commands for the menu bar.
	 */

	/* ROOT MENU COMMANDS */
	private static final Command cmdOne = new Command(Strings
			.get(49), Command.OK, 0);
	/**
	 * These static commands read Strings when the class loads, so Strings must be ready before
	 * MainScreen is first used.
	 */
	private static final Command cmdTwo = new Command(Strings
			.get(45), Command.EXIT, 0);
	private static final Command cmdThree = new Command(Strings
			.get(13), Command.ITEM, 0);
	private static final Command cmdFour = new Command(Strings
			.get(10), Command.ITEM, 1);
	private static final Command cmdFive = new Command(Strings
			.get(14), Command.ITEM, 2);
	private static final Command cmdSix = new Command(Strings
			.get(8), Command.ITEM, 3);
	private static final Command cmdSeven = new Command(Strings
			.get(6), Command.ITEM, 4);

	/* COIN VIEW COMMANDS */
	private static final Command startAnimationCommand = new Command(Strings
			.get(11), Command.ITEM, 0);
	private static final Command stopAnimationCommand = new Command(Strings
			.get(12), Command.BACK, 0);

	/* the coin view */
	private CoinSpinner coinView;

	private AppController controller;

	/**
	 * Constructs the main screen.
	 *
	 * @param controller
	 *            the associated application controller
	 */
	public MainScreen(AppController controller) {
		// The controller must be set before createCoinView, which passes the new view to it.
		super(false);
		setTitle(Strings.get(39));

		this.controller = controller;
		coinView = createCoinView();
		addMainCommands2();
		setCommandListener(this);
	}

	public void paint(Graphics g) {
		paintBackground(g);

		if (coinView != null)
			coinView.paint(g);

	}

	/**
	 * Command handler method.
	 *
	 * @param c
	 *            the issued command
	 * @param d
	 *            the displayable associated to the command
	 */
	public void commandAction(Command c, Displayable d) {
		Event e = null;

		// Root commands become numbered events 0 to 6 for the event queue. The animation commands
		// go straight to the controller instead.
		if (c == cmdOne) {
			e = new Event(0, "1");
		} else if (c == cmdTwo) {
			e = new Event(1);
		} else if (c == cmdThree) {
			e = new Event(2);
		} else if (c == cmdFour) {
			e = new Event(3);
		} else if (c == cmdFive) {
			e = new Event(4);
		} else if (c == cmdSix) {
			e = new Event(5);
		} else if (c == cmdSeven) {
			e = new Event(6);
		} else if (c == startAnimationCommand) {
			controller.startAnimation();
		} else if (c == stopAnimationCommand) {
			controller.stopAnimation();
		}

		EventQueue.getInstance().insertEvent2(e);
	}

	/**
	 * Overrides the original method.
	 *
	 * @see Canvas#hideNotify()
	 */
	protected void hideNotify() {
		Logger.getInstance().log(getClass().getName(), "hideNotify()",
				"hideNotify() called");
		controller.onHide();
	}

	/**
	 * Overrides the original method.
	 *
	 * @see Canvas#showNotify()
	 */
	protected void showNotify() {
		Logger.getInstance().log(getClass().getName(), "showNotify()",
				"showNotify() called");
		controller.onShow();
	}

	/**
	 * Creates the coin view.
	 *
	 * @return the coin view
	 */
	public CoinSpinner createCoinView() {
		// A new spinner each call, set to the stored coin level. CoinListScreen calls this after a
		// choice so the view follows the new selection.
		coinView = new CoinSpinner(this);
		coinView.setLevel(PersistenceManager.getInstance().getSelectedCoin());

		// The controller always holds the same view instance as this screen.
		controller.setCoinView(coinView);
		return coinView;
	}

	/**
	 * Detaches the coin view.
	 */
	public void detachCoinView() {
		// While coinView is null, paint draws only the background.
		coinView = null;
		controller.setCoinView(null);

		Formatter.getInstance().clearCache();
	}

	/**
	 * The method that adds the main menu commands
	 */
	public void addMainCommands2() {
		addCommand(cmdOne);
		addCommand(cmdTwo);
		addCommand(cmdThree);
		addCommand(cmdFour);
		addCommand(cmdFive);
		// cmdSeven is added before cmdSix, in both add and remove; their priorities are 4 and 3.
		addCommand(cmdSeven);
		addCommand(cmdSix);
		Logger.getInstance().log(getClass().getName(), "addMainCommands()",
				"Commands added");
	}

	/**
	 * Removes the main menu commands.
	 */
	public void removeMainCommands2() {
		removeCommand(cmdOne);
		removeCommand(cmdTwo);
		removeCommand(cmdThree);
		removeCommand(cmdFour);
		removeCommand(cmdFive);
		removeCommand(cmdSeven);
		removeCommand(cmdSix);
		Logger.getInstance().log(getClass().getName(), "removeMainCommands()",
				"Commands removed");
	}

	/**
	 * Adds the animation commands to the menu bar.
	 */
	public void addAnimationCommands2(boolean state) {
		// true adds only start. false adds both start and stop.
		if (state)
			addCommand(startAnimationCommand);
		else {
			addCommand(startAnimationCommand);
			addCommand(stopAnimationCommand);
		}

		Logger.getInstance().log(getClass().getName(),
				"addAnimationCommands()", "Commands added");
	}

	/**
	 * Removes the animation commands from the menu bar.
	 */
	public void removeAnimationCommands2() {
		removeCommand(startAnimationCommand);
		removeCommand(stopAnimationCommand);
		Logger.getInstance().log(getClass().getName(),
				"removeAnimationCommands()", "Commands removed");
	}

	/**
	 * Adds only the start animation command to the menu bar.
	 */
	public void addStartCommand() {
		addCommand(startAnimationCommand);
	}

	/**
	 * Removes only the start animation command from the menu bar.
	 */
	public void removeStartCommand() {
		removeCommand(startAnimationCommand);
	}

	/**
	 * Paints the background in the colour of the selected coin.
	 *
	 * @param g
	 *            the Graphics object to paint with
	 */
	private void paintBackground(Graphics g) {
		// Colour per stored coin level, kept the same as CoinListScreen.paintBackground. An
		// unknown level keeps the current colour.
		if (PersistenceManager.getInstance().getSelectedCoin() == Level.LEVEL_ONE)
			g.setColor(0xe8d1c3);
		else if (PersistenceManager.getInstance().getSelectedCoin() == Level.LEVEL_TWO)
			g.setColor(0xcbdad5);
		else if (PersistenceManager.getInstance().getSelectedCoin() == Level.LEVEL_THREE)
			g.setColor(0xc4c8cb);
		else if (PersistenceManager.getInstance().getSelectedCoin() == Level.LEVEL_FOUR)
			g.setColor(0xede0bd);

		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
