package com.nokia.mid.appl.coin;

import com.nokia.mid.appl.coin.manager.ConfigurationManager;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.ui.screens.SplashCanvas;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. All work after startup runs on the MainLoop thread, which calls exitMidlet
 * when it ends.
 */
public class Main extends MIDlet {

    private boolean started;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        // initialize configuration manager
        final ConfigurationManager configManager = ConfigurationManager.getInstance();
        configManager.init2(getAppProperty("CustomConfiguration"));

        // initialize game state
        final GameState gamestate = GameState.getInstance();
        gamestate.init();

        // set display
        final DisplayManager display = DisplayManager.getInstance();
        // The display must be set before the splash screen is shown below.
        display.setDisplay(Display.getDisplay(this));

        // create main loop
        final MainLoop mainLoop = new MainLoop(this);

        // start with splash
        display.show(new SplashCanvas(mainLoop));

        // start main loop
        mainLoop.start();
        Logger.getInstance().log(getClass().getName(), "start()", "Main loop started");
    }

    protected void pauseApp() {
        // not used
    }

    protected void destroyApp(boolean unconditional) {
        // not used
    }

    /**
     * Called from the main loop thread after a quit event has ended its loop.
     */
    public void exitMidlet() {
        Logger.getInstance().log(getClass().getName(), "exitMidlet()", "Application closed");
        destroyApp(true);
        notifyDestroyed();
    }
}
