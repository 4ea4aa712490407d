/*
 * Full-screen splash whose splashType (0 to 8) chooses the image, caption, hint labels and any
 * side action run in the constructor, such as starting a NetworkThread, sending a login or
 * deleting the selected record. Most types call scheduleTimeout, so after displayTime ms the timer
 * thread calls handleKey(0); types 3 and 5 set hint flags and wait for keys. keyPressed cancels
 * the pending timer and goes through the same handleKey. handleKey first acts on specific keys for
 * types 3 and 5, then runs a per-type switch that leaves the screen.
 */
package com.nokia.mid.appl.chess.gui;

import com.nokia.mid.appl.chess.MainMenuScreen2;
import com.nokia.mid.appl.chess.GameStorage;
import com.nokia.mid.appl.chess.SmsLoadMenu;
import com.nokia.mid.appl.chess.MainMenu;
import com.nokia.mid.appl.chess.NetworkThread;
import com.nokia.mid.appl.chess.SavedGamesMenu;
import com.nokia.mid.appl.chess.networking.ServerConnection2;
import com.nokia.mid.appl.chess.MainMenu3;
import com.nokia.mid.appl.chess.Strings;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    /**
     * Holds value of property showLeftHint.
     */
    public boolean showLeftHint = false;
    /**
     * Holds value of property showRightHint.
     */
    public boolean showRightHint = false;
    /**
     * Holds value of property showContinueHint.
     */
    public boolean showContinueHint = false;
    /**
     * Holds value of property autoAdvance.
     */
    public boolean autoAdvance = false;
    private String caption;
    private Image splashImage;
    /**
     * displayTime is the delay in milliseconds before timed types leave; it defaults to 1500.
     */
    private int splashType, displayTime;
    /**
     * Null until scheduleTimeout runs; types 3 and 5 never call it, so keyPressed checks for null.
     */
    private Timer timer = null;
    /**
     * When true, paint draws the caption in the small plain font; only type 8 sets it.
     */
    private boolean smallFont = false;

    /**
     * Each case runs inside its own try, so if an image load or side action throws, the rest of
     * that case, including scheduleTimeout, is skipped and the screen waits for a key instead of
     * timing out.
     */
    public SplashCanvas(int type) {
        splashType = type;
        displayTime = 1500;
        this.setFullScreenMode(true);
        switch (splashType) {
            case 0: {
                try {
                    caption = "";
                    splashImage = Image.createImage("/splash_16bit.png");
                    scheduleTimeout();
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 1: {
                try {
                    caption = Strings.get(141);
                    splashImage = Image.createImage("/win_white.png");
                    scheduleTimeout();
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 2: {
                try {
                    caption = Strings.get(8);
                    splashImage = Image.createImage("/win_black.png");
                    scheduleTimeout();
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 3: {
                try {
                    // This thread is the one handleKey shuts down when -7 is pressed on this
                    // screen.
                    GameStorage.optionsHolder = new NetworkThread(1);
                    caption = Strings.get(139);
                    splashImage = Image.createImage("/chees_splash_no_text.png");
                    showContinueHint = true;
                    autoAdvance = true;
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 4: {
                try {
                    caption = Strings.get(112);
                    splashImage = Image.createImage("/splash_16bit.png");
                    // The connection object is created once and reused; later splashes only change
                    // its address, here to the value entered in NameInputBox.
                    if (NetworkThread.outbox == null) {
                        NetworkThread.outbox = new ServerConnection2("" + GameStorage.language, 0);
                    } else {
                        NetworkThread.outbox.setAddress("" + GameStorage.language);
                    }
                    GameStorage.settingsSaver.sendLogin();
                    scheduleTimeout();
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 5: {
                try {
                    caption = Strings.get(34);
                    splashImage = Image.createImage("/menuback.png");
                    showLeftHint = true;
                    showRightHint = true;
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 6: {
                try {
                    caption = Strings.get(41);
                    splashImage = Image.createImage("/splash_16bit.png");
                    GameStorage.deleteRecord(GameStorage.currentStore, GameStorage.selectedIndex);
                    // Must be set before scheduleTimeout, which reads displayTime when scheduling.
                    displayTime = 500;
                    scheduleTimeout();
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 7: {
                try {
                    caption = Strings.get(13);
                    splashImage = Image.createImage("/chees_splash_no_text.png");
                    scheduleTimeout();
                } catch (java.lang.Exception e) {
                }
                break;
            }
            case 8: {
                try {
                    caption = Strings.get(12);
                    splashImage = Image.createImage("/chees_splash_no_text.png");
                    smallFont = true;
                    scheduleTimeout();
                } catch (java.lang.Exception e) {
                }
                break;
            }
        }
    }

    public void run() {
    }

    protected void paint(Graphics g) {
        Font boldFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font smallFont = Font.getFont(0, Font.STYLE_BOLD, 0);
        Font defaultFont = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(boldFont);
        if (this.smallFont == true) {
            g.setFont(defaultFont);
        }
        g.setColor(0);
        if (splashType == 1 || splashType == 2) {
            // The caption top is placed up from y 208 by the large and default bold font heights
            // plus a gap (42 here, 15 for types 3, 7 and 8), and a grey copy 1 px right and down
            // gives a raised look. The local smallFont is a Font that shadows the boolean field of
            // the same name.
            g.drawString(caption, 104, 208 - boldFont.getHeight() - smallFont.getHeight() - 42, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xdddddd);
            g.drawString(caption, 105, 208 - boldFont.getHeight() - smallFont.getHeight() - 42 + 1, Graphics.HCENTER | Graphics.TOP);
        } else if (splashType == 8) {
            g.drawString(caption, 104, 208 - boldFont.getHeight() - smallFont.getHeight() - 15, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xdddddd);
            g.drawString(caption, 105, 208 - boldFont.getHeight() - smallFont.getHeight() - 14, Graphics.HCENTER | Graphics.TOP);
        } else if (splashType == 3 || splashType == 7) {
            g.drawString(caption, 104, 208 - boldFont.getHeight() - smallFont.getHeight() - 15, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xdddddd);
            g.drawString(caption, 105, 208 - boldFont.getHeight() - smallFont.getHeight() - 14, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(caption, 104, 208 - boldFont.getHeight() - smallFont.getHeight() - 42, Graphics.HCENTER | Graphics.TOP);
            // Other types draw the second copy in white instead of grey.
            g.setColor(0xffffff);
            g.drawString(caption, 105, 208 - boldFont.getHeight() - smallFont.getHeight() - 41, Graphics.HCENTER | Graphics.TOP);
        }
        g.setFont(smallFont);
        g.setColor(0xd5c453);
        if (showLeftHint) {
            g.drawString(Strings.get(40), 104, 206, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (showRightHint) {
            g.drawString(Strings.get(3), 204, 206, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (showContinueHint) {
            g.drawString(Strings.get(15), 204, 206, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected void keyPressed(int keyCode) {
        // Stops the timeout so it cannot fire a second handleKey after the key has already moved
        // on.
        if (timer != null) {
            timer.cancel();
        }
        handleKey(keyCode);
    }

    private void scheduleTimeout() {
        TimerTask tt = new TimerTask() {

            public void run() {
                // Cancelling from inside the task ends the timer thread after this single run;
                // handleKey(0) matches no key branch, so only the closing per-type switch acts.
                timer.cancel();
                handleKey(0);
            }
        };
        // timer is assigned before schedule, so the task finds it set when it runs.
        timer = new Timer();
        timer.schedule(tt, displayTime);
    }

    private void handleKey(int keyCode) {
        // -6 / -5: left soft key or select, -7: right soft key
        if (keyCode == -6 || keyCode == -5) {
            switch (splashType) {
                case 5: {
                    if (GameStorage.currentStore == "bt") {
                        GameStorage.midlet.showScreen(new SplashCanvas(6));
                    } else {
                        if (NetworkThread.outbox == null) {
                            // Both branches leave outbox addressed to contactNumber before
                            // sendInvite; either way the next screen is SplashCanvas(6), whose
                            // constructor deletes the selected record.
                            NetworkThread.outbox = new ServerConnection2(GameStorage.contactNumber + "", 0);
                        } else {
                            NetworkThread.outbox.setAddress(GameStorage.contactNumber + "");
                        }
                        GameStorage.settingsSaver.sendInvite();
                        GameStorage.midlet.showScreen(new SplashCanvas(6));
                    }
                    break;
                }
            }
        } else if (keyCode == -7) {
            switch (splashType) {
                case 3: {
                    // Type 3 is left only through -7: the thread from the constructor is shut down
                    // and the flags set before MainMenu3 is shown.
                    GameStorage.optionsHolder.shutdown();
                    GameStorage.soundOn = false;
                    GameStorage.connected = true;
                    GameStorage.midlet.showScreen(new MainMenu3());
                    break;
                }
                case 5: {
                    if (GameStorage.currentStore == "bt") {
                        GameStorage.midlet.showScreen(new SavedGamesMenu());
                    } else {
                        GameStorage.midlet.showScreen(new SmsLoadMenu());
                    }
                    break;
                }
            }
        }
        // Runs for every key code, so timed types leave on any key as well as on timeout; types 3
        // and 5 have no case here and leave only through the branches above.
        switch (splashType) {
            case 0: {
                GameStorage.midlet.showScreen(new MainMenuScreen2());
                break;
            }
            case 1: {
                // Win screens return to the existing game screen rather than building a new one.
                GameStorage.midlet.showScreen(GameStorage.gameCanvas.screen);
                break;
            }
            case 2: {
                GameStorage.midlet.showScreen(GameStorage.gameCanvas.screen);
                break;
            }
            case 4: {
                GameStorage.midlet.showScreen(new MainMenu());
                break;
            }
            case 6: {
                if (GameStorage.currentStore == "bt") {
                    GameStorage.midlet.showScreen(new SavedGamesMenu());
                } else {
                    GameStorage.midlet.showScreen(new SmsLoadMenu());
                }
                break;
            }
            case 7: {
                GameStorage.midlet.showScreen(new MainMenuScreen2());
                break;
            }
            case 8: {
                GameStorage.midlet.showScreen(new MainMenuScreen2());
                break;
            }
        }
    }
}
