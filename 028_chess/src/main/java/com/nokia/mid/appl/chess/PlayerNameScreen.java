/*
 * Asks for a player name, then starts a server connection and waits for it on a background thread.
 * The start command stores the name in GameStorage, calls connect and starts the thread; run polls
 * readiness and then sends a join or returns to MainMenu3, while back stops the wait through the
 * shared running flag.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PlayerNameScreen extends TextBox implements CommandListener, Runnable {
    private Command startCommand;
    private Command backCommand;
    private Thread worker;

    private boolean running = false;
    // seconds left before giving up on the connection
    private int secondsLeft = 20;

    public PlayerNameScreen() {
        // Prefilled with the default name and capped at 8 characters.
        super(Strings.get(54), Strings.get(39), 8, TextField.ANY);
        startCommand = new Command(Strings.get(145), Command.OK, 0);
        backCommand = new Command(Strings.get(143), Command.BACK, 0);
        this.addCommand(startCommand);
        this.addCommand(backCommand);

        this.setCommandListener(this);

        worker = new Thread(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == startCommand) {
            if (!running) {
                // Removing the command and setting running means worker.start runs at most once,
                // which matters because a Thread cannot be started twice.
                this.removeCommand(startCommand);
                running = true;
                // An emptied field falls back to the same default name the box started with.
                if (getString().length() == 0) {
                    GameStorage.deviceName = Strings.get(39);
                } else {
                    GameStorage.deviceName = getString();
                }
                GameStorage.optionsHolder.serverLink.connect(GameStorage.mode);
                worker.start();
            }
        } else if (command == backCommand) {
            running = false;
            GameStorage.midlet.showScreen(new MainMenu3());
        }
    }

    public void run() {
        // Leaves once the link reports ready, back clears running, or 20 one-second sleeps have
        // counted secondsLeft down to 0.
        while (!GameStorage.optionsHolder.serverLink.isReady() && running && secondsLeft >= 1) {
            try {
                worker.sleep(1000);
                secondsLeft--;
            } catch (Exception e) {

            }

        }
        // The timeout check comes first; a wait ended by back skips both branches because running
        // is false.
        if (secondsLeft == 0) {
            GameStorage.midlet.showScreen(new MainMenu3());
        } else if (running) {
            GameStorage.optionsHolder.sendJoin();
        }
    }
}
