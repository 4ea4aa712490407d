/*
 * Full-screen interstitial whose type, 0 to 6, fixes its title, background image, side effects and
 * next screen. Types 0, 1, 2, 4 and 6 schedule a one-shot Timer. After 1500 ms, or 500 ms for type
 * 6, it runs the same handler a key press uses, with key code 0. Types 3 and 5 wait for soft keys.
 * Type 3 prepares a NetworkThread, type 4 points the SMS transport at GameData.lastText and sends
 * names, and type 6 deletes the selected stored entry. handleAction holds all navigation: soft
 * keys act only on types 3 and 5, then a final switch sends types 0, 1, 2, 4 and 6 to their next
 * screen on any key.
 */
package com.nokia.mid.appl.chess.gui;

import com.nokia.mid.appl.chess.BluetoothMenu;
import com.nokia.mid.appl.chess.GameData;
import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.MainMenu2;
import com.nokia.mid.appl.chess.MainMenu3;
import com.nokia.mid.appl.chess.MainMenu5;
import com.nokia.mid.appl.chess.NetworkThread;
import com.nokia.mid.appl.chess.SavedSmsList;
import com.nokia.mid.appl.chess.networking.SmsTransport;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    public boolean showLeftText = false;
    public boolean showRightText = false;
    public boolean showRightAltText = false;
    public boolean waitForKey = false;
    private int splashType;
    /**
     * Auto-advance delay in milliseconds, read by scheduleAdvance; type 6 lowers it to 500 before
     * scheduling.
     */
    private int timerTaskDelay;
    private String titleText;
    private Image backgroundImage;
    /**
     * Set by scheduleAdvance. It stays null for types 3 and 5, which never schedule.
     */
    private Timer timer = null;

    public SplashCanvas(int type) {
        this.splashType = type;
        this.timerTaskDelay = 1500;
        this.setFullScreenMode(true);
        // Each case catches any exception and just breaks. A failed image load or call then leaves
        // only the fields set so far, and if it happens before scheduleAdvance there is no timer,
        // so the screen waits for a key.
        switch (this.splashType) {
            case 0:
                try {
                    this.titleText = "";
                    this.backgroundImage = Image
                            .createImage("/splash_16bit.png");
                    this.scheduleAdvance();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1:
                try {
                    this.titleText = Localizer.getString(137);
                    this.backgroundImage = Image.createImage("/win_white.png");
                    this.scheduleAdvance();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 2:
                try {
                    this.titleText = Localizer.getString(8);
                    this.backgroundImage = Image.createImage("/win_black.png");
                    this.scheduleAdvance();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 3:
                try {
                    // Creates the game object that the right soft key later stops; a host
                    // waiting for its invite keeps its own link.
                    if (GameData.game == null || GameData.game.getMode() != 2 || GameData.game.stopped) {
                        GameData.game = new NetworkThread(1);
                    }
                    this.titleText = Localizer.getString(135);
                    this.backgroundImage = Image
                            .createImage("/splash_16bit.png");
                    this.showRightAltText = true;
                    this.waitForKey = true;
                    break;
                } catch (Exception e) {
                    break;
                }
            case 4:
                try {
                    this.titleText = Localizer.getString(108);
                    this.backgroundImage = Image
                            .createImage("/splash_16bit.png");
                    // Reuses the existing transport with a new address when there is one,
                    // otherwise creates it. Either way the address is GameData.lastText, and names
                    // are sent only after it is set.
                    if (NetworkThread.socketConnection == null) {
                        NetworkThread.socketConnection = new SmsTransport(
                                new StringBuffer().append("").append(GameData.lastText).toString(), 0);
                    } else {
                        NetworkThread.socketConnection.setAddress(new StringBuffer().append("").append(GameData.lastText).toString());
                    }

                    GameData.engine.sendNames();
                    this.scheduleAdvance();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 5:
                try {
                    this.titleText = Localizer.getString(32);
                    this.backgroundImage = Image
                            .createImage("/splash_16bit.png");
                    this.showLeftText = true;
                    this.showRightText = true;
                    break;
                } catch (Exception e) {
                    break;
                }
            case 6:
                try {
                    this.titleText = Localizer.getString(39);
                    this.backgroundImage = Image
                            .createImage("/splash_16bit.png");
                    // The entry picked by storeType and selectedIndex is deleted while the screen
                    // is built, before the 500 ms advance back to the list.
                    GameData.deleteEntry(GameData.storeType,
                            GameData.selectedIndex);
                    this.timerTaskDelay = 500;
                    this.scheduleAdvance();
                    break;
                } catch (Exception e) {
                    break;
                }
        }

    }

    public void run() {
    }

    protected void paint(Graphics graphics) {
        Font tf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        Font ebf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);

        // paint the solid white background
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setFont(tf);
        graphics.setColor(0);
        // Used as a y coordinate: 208 minus both font heights. E.g. 208-22-16 = 170, so the title
        // goes at y 174, or at y 142 for types 1 and 2.
        int widthOfText = 208 - tf.getHeight() - ebf.getHeight();
        if (this.splashType == 1 || this.splashType == 2) {
            // Types 1 and 2 draw the title 28 pixels higher, then a light grey copy 1 pixel right
            // and down.
            graphics.drawString(this.titleText, 104, widthOfText - 32 + 4, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(0xdddddd);
            graphics.drawString(this.titleText, 105, widthOfText - 32 + 4 + 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            // The white copy is shifted 1 pixel right.
            graphics.drawString(this.titleText, 104, widthOfText + 4, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(0xffffff);
            graphics.drawString(this.titleText, 105, widthOfText + 4, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setFont(ebf);
        graphics.setColor(0);
        if (this.showLeftText) {
            // The left label is drawn in white, then black is restored for the right-hand labels.
            graphics.setColor(0xffffff);
            graphics.drawString(Localizer.getString(38), 104, 206, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(0);
        }

        if (this.showRightText) {
            graphics.drawString(Localizer.getString(3), 204, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Uses the same anchor as the label above, so setting both flags would overlap them; no
        // type here sets both.
        if (this.showRightAltText) {
            graphics.drawString(Localizer.getString(13), 204, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    protected void keyPressed(int keyCode) {
        // Cancelling first keeps a pending auto-advance from firing after the key has already
        // changed the screen.
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.handleAction(keyCode);
    }

    private void scheduleAdvance() {
        TimerTask task = new TimerTask() {
            private final SplashCanvas splash;

            {
                this.splash = SplashCanvas.this;
            }

            public void run() {
                // The task reads splash.timer, which scheduleAdvance assigns before calling
                // schedule, so it is set when this runs. Cancelling ends the timer's background
                // thread.
                this.splash.timer.cancel();
                // Key code 0 matches no soft key, so only the final per-type switch in
                // handleAction acts.
                SplashCanvas.dispatchAction(this.splash, 0);
            }
        };
        this.timer = new Timer();
        this.timer.schedule(task, (long) this.timerTaskDelay);
    }

    private void handleAction(int keyCode) {
        // -6 and -5 are the left soft key and select, -7 the right soft key
        if (keyCode != -6 && keyCode != -5) {
            if (keyCode == -7) {
                switch (this.splashType) {
                    case 3:
                        GameData.game.stop();
                        GameData.hintsEnabled = false;
                        GameData.midlet.setScreen(new MainMenu5());
                        break;
                    case 5:
                        // Back from type 5 returns to BluetoothMenu when storeType is the "bt"
                        // literal, otherwise to SavedSmsList.
                        if (GameData.storeType == "bt") {
                            GameData.midlet.setScreen(new BluetoothMenu());
                        } else {
                            GameData.midlet.setScreen(new SavedSmsList());
                        }
                }
            }
        } else {
            switch (this.splashType) {
                case 5:
                    // Select on type 5 always moves to type 6, which deletes the selected entry.
                    // For the SMS store it first points the transport at GameData.smsNumber and
                    // sends an invite.
                    if (GameData.storeType == "bt") {
                        GameData.midlet
                                .setScreen(new SplashCanvas(
                                        6));
                    } else {
                        if (NetworkThread.socketConnection == null) {
                            NetworkThread.socketConnection = new SmsTransport(
                                    new StringBuffer().append("")
                                            .append(GameData.smsNumber)
                                            .toString(), 0);
                        } else {
                            NetworkThread.socketConnection.setAddress(new StringBuffer().append("").append(GameData.smsNumber).toString());
                        }

                        GameData.engine.sendInvite();
                        GameData.midlet
                                .setScreen(new SplashCanvas(
                                        6));
                    }
            }
        }

        // Runs after the soft-key branches for every key. Types 0, 1, 2, 4 and 6 advance on any
        // key, while types 3 and 5 have no case here and keep only the soft-key actions above.
        switch (this.splashType) {
            case 0:
                GameData.midlet.setScreen(new MainMenu2());
                break;
            case 1:
                // Types 1 and 2 go back to the existing board canvas instead of building a new
                // screen.
                GameData.midlet.setScreen(GameData.gameBoard.canvas);
                break;
            case 2:
                GameData.midlet.setScreen(GameData.gameBoard.canvas);
                break;
            case 4:
                GameData.midlet.setScreen(new MainMenu3());
                break;
            case 6:
                if (GameData.storeType == "bt") {
                    GameData.midlet.setScreen(new BluetoothMenu());
                } else {
                    GameData.midlet.setScreen(new SavedSmsList());
                }
        }

    }

    /**
     * Static bridge the timer task uses to reach the private handleAction.
     */
    static void dispatchAction(SplashCanvas splash, int keyCode) {
        splash.handleAction(keyCode);
    }
}
