/*
 * The main game canvas. It draws an AnimatedCoinView on white and offers seven main commands,
 * which are turned into events 0 to 6 on the EventQueue. Two animation commands call MainLoop
 * directly. Hiding and showing the canvas pause and resume the MainLoop animation. addCommand and
 * removeCommand are overridden so every change to the command set runs on the event thread, in the
 * order queued. Each add method has a matching remove method for the main set, the animation pair
 * and the single extra command.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.MainLoop;
import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.EventQueue;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.ui.coins.AnimatedCoinView;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainMenuCanvas extends GameCanvas implements CommandListener {

    /**
     * Labels come from resources. The command types OK, EXIT and ITEM, with their priorities,
     * decide where LCDUI places each command.
     */
    private static final Command oneCoinCommand = new Command(
        Resources.getString(49), Command.OK, 0);
    private static final Command twoCoinCommand = new Command(
        Resources.getString(45), Command.EXIT, 0);
    private static final Command threeCoinCommand = new Command(
        Resources.getString(13),Command.ITEM, 0);
    private static final Command fourCoinCommand = new Command(
        Resources.getString(10), Command.ITEM, 1);
    private static final Command fiveCoinCommand = new Command(
        Resources.getString(14), Command.ITEM, 2);
    private static final Command sixCoinCommand = new Command(
        Resources.getString(8), Command.ITEM, 3);
    private static final Command sevenCoinCommand = new Command(
        Resources.getString(6), Command.ITEM, 4);
    private static final Command animationCommand = new Command(
        Resources.getString(11), Command.ITEM, 0);
    private static final Command backCommand = new Command(
        Resources.getString(12), Command.BACK, 0);
    private AnimatedCoinView coinView;
    private MainLoop app;

    public MainMenuCanvas(MainLoop app) {
        super(false);
        setTitle(Resources.getString(39));
        this.app = app;
        coinView = new AnimatedCoinView(this);
        // The view starts with GameState's current coin type and is advanced once before the first
        // paint.
        coinView.setCoinType(GameState.getInstance().getCoinType());
        coinView.advance();
        // Goes through the overridden addCommand, so the commands are only queued at construction
        // and appear once callSerially runs.
        addMainCommands();
        setCommandListener(this);
    }

    public void paint(Graphics g) {
        clearBackground(g);
        if (coinView != null) {
            coinView.paint(g);
        }
    }

    public void commandAction(Command cmd, Displayable displayable) {
        // event stays null for the animation and back commands, and is still handed to post.
        Event event = null;
        
		if (cmd == oneCoinCommand) {
            // Uses code 0, the same code AmountInputScreen posts with the entered amount, here
            // with the fixed amount "1".
            event = new Event(0, "1");
        } 
		else if (cmd == twoCoinCommand) {
            event = new Event(1);
        }
		else if (cmd == threeCoinCommand) {
            event = new Event(2);
        } 
		else if (cmd == fourCoinCommand) {    
            event = new Event(3);
        } 
		else if (cmd == fiveCoinCommand) { 
            event = new Event(4);
        } 
		else if (cmd == sixCoinCommand) { 
            event = new Event(5);
        } 
		else if (cmd == sevenCoinCommand ) {
            event = new Event(6);
        }
		else if (cmd == animationCommand) {
            app.stopAnimation();
        } 
		else if (cmd == backCommand) {
            app.cancel();
        }
		EventQueue.getInstance().post(event);
    }

    /**
     * The animation is paused whenever the canvas leaves the screen, and resumed in showNotify.
     */
    protected void hideNotify() {
        app.pauseAnimation();
        Logger.getInstance().log(getClass().getName(), "hideNotify()", 
				"hideNotify() called");
    }

    protected void showNotify() {
        app.resumeAnimation();
        Logger.getInstance().log(getClass().getName(), "showNotify()",
            "showNotify() called");
    }

    /**
     * The main loop changes the commands while the event thread may be reading them to show this
     * canvas; the change is handed to that thread.
     */
    public void addCommand(final Command command) {
        // callSerially queues the runnable, and super.addCommand then runs on the event thread,
        // not on the caller's thread.
        DisplayManager.getInstance().callSerially(new Runnable() {
            public void run() {
                MainMenuCanvas.super.addCommand(command);
            }
        });
    }

    public void removeCommand(final Command command) {
        // Queued in the same way as addCommand, so a removal never overtakes an earlier queued
        // add.
        DisplayManager.getInstance().callSerially(new Runnable() {
            public void run() {
                MainMenuCanvas.super.removeCommand(command);
            }
        });
    }

    /**
     * Adds the seven main commands; removeMainCommands removes the same set.
     */
    public void addMainCommands() {
		
        addCommand(oneCoinCommand);
        addCommand(twoCoinCommand);
        addCommand(threeCoinCommand);
        addCommand(fourCoinCommand);
        addCommand(fiveCoinCommand);
		addCommand(sevenCoinCommand);
        addCommand(sixCoinCommand);
        Logger.getInstance().log(getClass().getName(), "addMainCommands()", "Commands added");
    }

    public void removeMainCommands() {
        removeCommand(oneCoinCommand);
        removeCommand(twoCoinCommand);
        removeCommand(threeCoinCommand);
        removeCommand(fourCoinCommand);
        removeCommand(fiveCoinCommand);
		removeCommand(sevenCoinCommand);
        removeCommand(sixCoinCommand);
        Logger.getInstance().log(getClass().getName(), "removeMainCommands()",
			"Commands removed");
    }

    /**
     * true adds only the animation command; false also adds Back. removeAnimationCommands removes
     * both either way, and LCDUI ignores removal of a command that is not present.
     */
    public void addAnimationCommands2(boolean state) {
        if (state) {
            // Adding a command already present has no effect, so calling this again does not
            // duplicate the animation command.
            addCommand(animationCommand);
        } else {
            addCommand(animationCommand);
            addCommand(backCommand);
        }
        Logger.getInstance().log(getClass().getName(), "addAnimationCommands()",
            "Commands added");
    }
    
    public void removeAnimationCommands() {
        removeCommand(animationCommand);
		removeCommand(backCommand);
        Logger.getInstance().log(getClass().getName(), 
			"removeAnimationCommands()", "Commands removed");
    }
    
    public void addExtraCommand() {
        // The same command that addAnimationCommands2 adds, so a pair of these calls can toggle it
        // alone, leaving Back untouched.
        addCommand(animationCommand);
    }

    public void removeExtraCommand() {
        removeCommand(animationCommand);
    }
    
    public AnimatedCoinView getCoinView() {
        return coinView;
    }

    private void clearBackground(Graphics g) {
        // Fills the canvas with white before the coin is drawn.
        g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
    }
}
