package com.nokia.mid.appl.coin;

import com.nokia.mid.appl.coin.manager.AudioManager;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.EventQueue;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.CoinSide;
import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.misc.GameStats;
import com.nokia.mid.appl.coin.misc.MusicTrack;
import com.nokia.mid.appl.coin.ui.coins.AnimatedCoinView;
import com.nokia.mid.appl.coin.ui.screens.AmountInputScreen;
import com.nokia.mid.appl.coin.ui.screens.CoinAnimationCanvas;
import com.nokia.mid.appl.coin.ui.screens.CoinHistoryScreen;
import com.nokia.mid.appl.coin.ui.screens.MainMenuCanvas;
import com.nokia.mid.appl.coin.ui.screens.MenuScreen;
import com.nokia.mid.appl.coin.ui.screens.SessionScreen;
import com.nokia.mid.appl.coin.ui.screens.SettingsScreen;
import com.nokia.mid.appl.coin.util.AppUtils;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Shows the splash for 3 s, then takes and dispatches events until a quit event. Coin animations
 * run inside dispatch on this thread, so no further event is taken until an animation ends.
 */
public class MainLoop extends Thread {

    /** Quit signal */
    private boolean quit = false;

    /** Only for first initialization */
    private boolean initPending = true;

    /** Main menu canvas */
    private MainMenuCanvas mainMenu;

    /** Only for coin animation screen */
    private CoinAnimationCanvas coinScreen;

    /** Shared by main menu and coin animation screen */
    private AnimatedCoinView coinView;

    // animation handling
    private CoinSide[] coins;
    private boolean animating = false;
    private boolean animationPaused = false;
    /**
     * Set by stopAnimation. It ends only the current coin's spin with a single step; flipCoins
     * clears it again for each coin.
     */
    private boolean stopRequested = false;
    /**
     * Set by cancel. It ends the spin without a final step and ends a whole series.
     */
    private boolean cancelled = false;
    private long animationStartTime;

    /** Only to hande MIDlet exit */
    private Main midlet;

    public MainLoop(Main midlet) {
        this.midlet = midlet;

        mainMenu = new MainMenuCanvas(this);
        // The coin view belongs to the main menu and is shared with coinScreen, so both screens
        // show the same coin state.
        coinView = mainMenu.getCoinView();
        coinScreen = new CoinAnimationCanvas(coinView);
    }

    public void run() {
        // set callback
        AudioManager.getInstance().setCallback(this);

        // start background music
        AudioManager.getInstance().playLooping(MusicTrack.BACKGROUND);

        // run main loop
        while (!quit == true) {
            // first initialization
            if (initPending == true) {
                // delay main loop
                pauseMainLoop(3000);

                // hide splash
                DisplayManager.getInstance().goBack();
                // show main menu
                DisplayManager.getInstance().show(mainMenu);

                // Cleared so the splash delay and the switch to the main menu happen only once.
                initPending = false;
            }

            // get event from queue if any
            final Event event = EventQueue.getInstance().take();
            // dispatch the event
            dispatch2(event);
        }

        // Audio is released before the MIDlet is told to exit.
        AudioManager.getInstance().release();
        Logger.getInstance().log(getClass().getName(), "run()", "Main loop closed");
        midlet.exitMidlet();
    }

    /**
     * -1 waits until wakeUp. Per Object.wait, 0 also waits with no timeout. Other negative values
     * return at once. A wakeUp also ends a timed wait early, and an interrupt is only logged and
     * treated like a wake-up.
     */
    public synchronized void pauseMainLoop(int time) {
        try {
            if (time == -1) {
                wait();
            }
            else if (time >= 0) {
                wait(time);
            }
        }
        catch (InterruptedException e) {
            Logger.getInstance().log(getClass().getName(), "pauseMainLoop()", "wait() failed (" + e + ")");
        }
    }

    public synchronized void wakeUp() {
        notify();
    }

    /**
     * This has effect only while animating. The spin loop sees the flag at its next check and then
     * waits until resumeAnimation or cancel notifies.
     */
    public synchronized void pauseAnimation() {
        if (animating == true) {
            animationPaused = true;
            Logger.getInstance().log(getClass().getName(), "pauseAnimation()", "Animation paused");
        }
    }

    public synchronized void resumeAnimation() {
        if (animating == true) {
            animationPaused = false;
            wakeUp();
            Logger.getInstance().log(getClass().getName(), "pauseAnimation()", "Animation resumed");
        }
    }

    /**
     * This does not call wakeUp, so it is seen only after the current timed wait ends, which takes
     * up to 75 ms.
     */
    public synchronized void stopAnimation() {
        stopRequested = true;
    }

    /**
     * Wakes the loop so that a paused wait or a timed wait ends at once.
     */
    public synchronized void cancel() {
        cancelled = true;
        wakeUp();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * This holds the monitor for the whole animation. pauseAnimation, stopAnimation and cancel
     * can only get in while pauseMainLoop is inside wait(), which releases it. Valid counts are 1
     * to 99.
     */
    private synchronized void startAnimation2(int numberOfFlippings) {
        // handle commands
        mainMenu.removeMainCommands();

        // initializations
        stopRequested = false;
        // Reset so that a stop or cancel left from an earlier animation does not end this one at
        // once.
        cancelled = false;

        // single flipping
        if (numberOfFlippings == 1) {
            // handle commands
            mainMenu.addAnimationCommands2(true);

            // flip coin
            coins = AppUtils.getInstance().flipCoins(1);

            // initialize coin view
            coinView.setCoinAndSide(GameState.getInstance().getCoinType(), coins[0]);

            // start coin flipping animation
            animating = true;
            Logger.getInstance().log(getClass().getName(), "startAnimation()", "Animation started");
            // The result in coins[0] is already on the view, so the animation only shows it.
            flipCoin();
        }
        // multiple flippings
        else if (numberOfFlippings >= 2 && numberOfFlippings <= 99) {
            // handle commands
            mainMenu.addAnimationCommands2(false);

            // start coin flipping animation
            animating = true;
            Logger.getInstance().log(getClass().getName(), "startAnimation()", "Animation started");
            flipCoins(numberOfFlippings);
        }
        // invalid number of flippings
        else {
            Logger.getInstance().log(getClass().getName(), "startAnimation()", "Number of flippings not between 1 and 99");
            mainMenu.addMainCommands();
            return;
        }

        // stop coin flipping animation
        animating = false;
        Logger.getInstance().log(getClass().getName(), "startAnimation()", "Animation stopped");

        // play background music again
        AudioManager.getInstance().playLooping(MusicTrack.BACKGROUND);

        // handle commands
        mainMenu.removeAnimationCommands();
        mainMenu.addMainCommands();
    }

    /**
     * Spins for just over 4 s at about 75 ms per frame, roughly 53 frames. It then steps until the
     * coin settles, takes one step after a stop, and does neither after a cancel.
     */
    private void flipCoin() {
        // start animation sound
        AudioManager.getInstance().playLooping(GameState.getInstance().getAnimationTrack());

        // set start time
        animationStartTime = System.currentTimeMillis();

        // run animation
        boolean run = true;
        while (run == true) {
            // check if paused
            if (animationPaused == true) {
                // The pause is checked before the stop flags, so a cancel that ends the wait
                // breaks the loop right after.
                pauseMainLoop(-1);
            }

            // check if requested to stop
            if (stopRequested == true || cancelled == true) {
                break;
            }

            // update coin view and redraw
            coinView.advance();
            mainMenu.repaint();

            // pause main loop
            pauseMainLoop(75);

            // check time
            if ((System.currentTimeMillis() - animationStartTime) > 4000L) {
                run = false;
            }
        }

        // check if neither stopped nor cancelled
        if (stopRequested == false && cancelled == false) {
            // run until animation is finished
            while (coinView.step(true) == false) {
                mainMenu.repaint();
                pauseMainLoop(75);
            }

            // remove extra command
            mainMenu.removeExtraCommand();

            // coin collision sound
            AudioManager.getInstance().playOnce(MusicTrack.COIN_COLLISION);
        }
        else if (stopRequested == true && cancelled == false) {
            // step coin animation
            coinView.step(false);
            mainMenu.repaint();
            pauseMainLoop(75);

            // remove extra command
            mainMenu.removeExtraCommand();

            // stop animation sound
            AudioManager.getInstance().stop();
        }
    }

    /**
     * All results are drawn up front. Coins are animated one by one with a 2 s pause between them.
     */
    private void flipCoins(int numberOfFlippings) {
        // flip coins
        coins = AppUtils.getInstance().flipCoins(numberOfFlippings);

        // animate each coin
        for (int i = 0; i < numberOfFlippings; i++) {
            // initializations
            stopRequested = false;
            // Cleared per coin so that a stop ends only the coin being spun.
            coinView.setCoinAndSide(GameState.getInstance().getCoinType(), coins[i]);

            // flip a single coin
            flipCoin();

            // check if paused
            if (animationPaused == true) {
                pauseMainLoop(-1);
            }

            // check if cancelled or stopped
            if (cancelled == true || (numberOfFlippings == i + 1 && stopRequested == true)) {
                // On the last coin, a stop skips the trailing 2 s pause. On earlier coins it only
                // ended that coin's spin.
                break;
            }

            // remove extra command
            mainMenu.removeExtraCommand();

            // pause
            pauseMainLoop(2000);

            // add extra command
            mainMenu.addExtraCommand();
        }

        // show session statistics
        final int lastRoundIndex = GameState.getInstance().getRoundCount() - 1;
        final GameStats lastRound = GameState.getInstance().statsAt(lastRoundIndex);
        DisplayManager.getInstance().show(new SessionScreen(lastRound));

        // set the last result
        coinView.setCoinAndSide(GameState.getInstance().getCoinType(), coins[numberOfFlippings - 1]);
        // The view shows the last precomputed result, coins[n-1], even when a cancel ended the
        // series before that coin.
        coinView.step(false);
        mainMenu.repaint();
    }

    private void dispatch2(Event event) {
        // check for empty event
        if (event == null) {
            Logger.getInstance().log(getClass().getName(), "dispatch()", "Empty event received");
            return;
        }
        Logger.getInstance().log(getClass().getName(), "dispatch()", "Processing " + event.getName());

        // check event type
        boolean processed = false;
        Object data = null;

        // Type 0 carries the flip count as a decimal String. Integer.parseInt throws on anything
        // else. Unknown types are only logged as not processed.
        switch (event.getType()) {
        // start animation
        case 0:
            data = event.getData();
            startAnimation2(Integer.parseInt((String)data));
            processed = true;
            break;

        // quit
        case 1:
            // Takes effect at the next loop check in run, after this dispatch returns.
            quit = true;
            processed = true;
            break;

        // enter amount
        case 2:
            DisplayManager.getInstance().show(new AmountInputScreen());
            processed = true;
            break;

        // history
        case 3:
            // History needs at least one round; otherwise an info alert is shown.
            if (GameState.getInstance().getRoundCount() > 0) {
                DisplayManager.getInstance().show(new CoinHistoryScreen());
            }
            else {
                final Alert alert = new Alert(Resources.getString(39), Resources.getString(4), null, AlertType.INFO);
                DisplayManager.getInstance().showError(alert);
            }
            processed = true;
            break;

        // session info
        case 4:
            if (GameState.getInstance().hasStats() == true) {
                DisplayManager.getInstance().show(new MenuScreen());
            }
            else {
                final Alert alert = new Alert(Resources.getString(39), Resources.getString(4), null, AlertType.INFO);
                DisplayManager.getInstance().showError(alert);
            }
            processed = true;
            break;

        // coin animation screen
        case 5:
            coinScreen.startAnimation();
            DisplayManager.getInstance().show(coinScreen);
            processed = true;
            break;

        // settings
        case 6:
            DisplayManager.getInstance().show(new SettingsScreen());
            processed = true;
            break;

        default:
            break;
        }

        // print info
        if (processed == true) {
            Logger.getInstance().log(getClass().getName(), "dispatch()", event.getName() + " processed");
        }
        else {
            Logger.getInstance().log(getClass().getName(), "dispatch()", event.getName() + " not processed");
        }

        // cleanup
        AppUtils.getInstance().collectGarbage();
    }
}
