/*
 * Abstract full-screen game canvas that supplies shared services: screen size, fonts, 40 ms frame
 * pacing, a frames-per-second estimate, key tracking, outlined text, a blocking text-entry dialog
 * and vibration. Key events go through setKeyState into the 20-slot keyDown array. keyMask folds
 * those slots into logical button bits, and pollNewKeys turns the bits into fresh presses. init
 * must run before screenWidth, display or nextPositiveRandom are used, and loadFonts before the
 * font fields are read.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

abstract class GameCanvasBase extends GameCanvas implements CommandListener {
    /**
     * Bit values for logical buttons; keyMask ORs them together, so several can be set at once.
     */
    static final int KEY_UP = 0x0002;
    static final int KEY_LEFT = 0x0004;
    static final int KEY_RIGHT = 0x0020;
    static final int KEY_B = 0x0040;
    static final int KEY_C = 0x0100;
    static final int KEY_D = 0x0200;
    static final int KEY_WEB = 0x0400;

    TheMidlet midlet;
    Display display;
    Font largeFont;
    int largeFontHeight;
    Font smallFont;
    int smallFontHeight;
    int screenWidth;
    int screenHeight;
    static Random random;
    long now;
    long lastFrameTime;
    /**
     * Slot layout as setKeyState fills it: 0-9 for digit keys, 12 and 13 for the key codes ±6 and
     * ±7, and 14-18 for the game actions left, right, up, down and fire.
     */
    boolean[] keyDown = new boolean[20];
    int prevKeyMask;
    long fpsStartTime;
    long fps;
    int frameCount;
    TextBox textBox;
    Command okCommand;
    Command cancelCommand;
    int dialogResult;

    public GameCanvasBase(TheMidlet parent) {
        // false leaves normal key events on, so keyPressed and keyReleased receive every key.
        super(false);
        setFullScreenMode(true);
        this.midlet = parent;
    }

    void init() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // random is static and shared, so nextPositiveRandom fails until some instance has run
        // init.
        random = new Random();
        resetFpsCounter(10);
        display = Display.getDisplay(this.midlet);
    }

    void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }

    long now() {
        return System.currentTimeMillis();
    }

    void loadFonts() {
        largeFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFontHeight = largeFont.getHeight();
        smallFontHeight = smallFont.getHeight();
    }

    void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
        now = System.currentTimeMillis();
    }

    /**
     * Sleeps in 1 ms steps until 40 ms have passed since the last frame, which caps the loop at 25
     * frames per second. lastFrameTime takes the actual time, so a late frame does not make the
     * next one shorter.
     */
    void waitFrame() {
        do {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {}
            now = System.currentTimeMillis();
        } while (now < (lastFrameTime + 40));
        lastFrameTime = now;
    }

    /**
     * Several digit slots give two directions. For example, key 1 sets UP and LEFT, key 3 sets UP
     * and RIGHT, key 7 sets LEFT and B, and key 9 sets RIGHT and B.
     */
    int keyMask() {
        int mask = 0;
        if (keyDown[1] || keyDown[2] || keyDown[3] || keyDown[16]) {
            mask |= KEY_UP;
        }
        if (keyDown[1] || keyDown[4] || keyDown[7] || keyDown[14]) {
            mask |= KEY_LEFT;
        }
        if (keyDown[3] || keyDown[6] || keyDown[9] || keyDown[15]) {
            mask |= KEY_RIGHT;
        }
        if (keyDown[7] || keyDown[8] || keyDown[9] || keyDown[17]) {
            mask |= KEY_B;
        }
        if (keyDown[5] || keyDown[10] || keyDown[12] || keyDown[18]) {
            mask |= KEY_C;
        }
        if (keyDown[0]) {
            mask |= KEY_WEB;
        }
        if (keyDown[11] || keyDown[13] || keyDown[19]) {
            mask |= KEY_D;
        }
        return mask;
    }

    void setKeyState(int keyCode, boolean down) {
        boolean handled = false;
        switch (keyCode) {
        // 5 is marked handled so its game action is not also recorded; it then falls through to
        // store its digit slot.
        case KEY_NUM5:
            handled = true;
            // fall through
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
        case KEY_NUM0:
            // The MIDP digit codes are consecutive, so subtracting KEY_NUM0 gives slots 0 to 9.
            keyDown[keyCode - KEY_NUM0] = down;
            break;
        case -6:
        case 6:
            keyDown[12] = down;
            handled = true;
            break;
        case -7:
        case 7:
            keyDown[13] = down;
            // Returns at once, so these codes skip the game-action mapping below.
            return;
        }
        // Unhandled digits also go through getGameAction. On a device where 2 maps to UP, pressing
        // it sets both slot 2 and slot 16.
        if (!handled) {
            switch (getGameAction(keyCode)) {
            case LEFT:
                keyDown[14] = down;
                break;
            case RIGHT:
                keyDown[15] = down;
                break;
            case UP:
                keyDown[16] = down;
                break;
            case FIRE:
                keyDown[18] = down;
                handled = true;
                break;
            case DOWN:
                keyDown[17] = down;
                break;
            }
        }
    }

    void clearKeys() {
        for (int i = 0; i < keyDown.length; i++) keyDown[i] = false;
    }

    public void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    void updatePrevKeys() {
        prevKeyMask = keyMask();
    }

    /**
     * Reports keys only when nothing was held before. With UP pressed from idle it returns UP; the
     * next frame with UP still held returns 0, and adding LEFT while UP is held also returns 0.
     */
    int pollNewKeys() {
        int newKeys = 0;
        int mask = keyMask();
        if (prevKeyMask == 0 && mask != 0) {
            newKeys = mask;
        }
        prevKeyMask = mask;
        return newKeys;
    }

    void clearDigitKeys() {
        for (int i = 0; i < 10; i++) {
            keyDown[i] = false;
        }
    }

    void resetFpsCounter(int expectedFps) {
        fps = expectedFps;
        frameCount = 0;
        fpsStartTime = System.currentTimeMillis();
    }

    void updateFps() {
        frameCount++;
        // Recomputed every 10 frames. For example, 10 frames in 400 ms give 1000*10/400 = 25.
        if (frameCount >= 10) {
            long elapsed = System.currentTimeMillis() - fpsStartTime;
            fps = (1000 * frameCount) / elapsed;
            frameCount = 0;
            fpsStartTime = System.currentTimeMillis();
        }
    }

    static int nextPositiveRandom() {
        int val = random.nextInt();
        if (val < 0) {
            val = -val;
        }
        return val;
    }

    static Image loadImage(String resourceName) {
        Image img = null;
        try {
            // On failure a blank 1x1 image is returned, so callers never receive null.
            img = Image.createImage(resourceName);
        } catch (IOException e) {
            System.out.println("ErrorLoading: " + resourceName + " reason: " + e);
            img = Image.createImage(1, 1);
        }
        return img;
    }

    /* flags: 4 centres, 8 aligns right, 3 draws a black shadow, 2 a full outline */
    int drawText(Graphics gr, int x, int y, String text, int color, int flags) {
        if ((flags & 4) != 0) {
            x += (screenWidth - gr.getFont().stringWidth(text)) / 2;
        }
        if ((flags & 8) != 0) {
            // x becomes a margin from the right edge. For example, with width 176, text width 50
            // and x 4, drawing starts at 176-50-4-1 = 121.
            x = screenWidth - gr.getFont().stringWidth(text) - x - 1;
        }
        // Flag 1 alone draws a single black copy at +1,+1 as a drop shadow; flag 2 adds seven more
        // copies around the text for a full outline.
        if ((flags & 3) != 0) {
            gr.setColor(0);
            if ((flags & 2) != 0) {
                gr.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                gr.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
                gr.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                gr.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
                gr.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
                gr.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                gr.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            gr.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        gr.setColor(color);
        gr.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        return 1;
    }

    /**
     * Blocks the calling thread, polling every 100 ms until commandAction sets dialogResult to 1
     * for OK or -1 for Cancel. On cancel the initial text is returned.
     */
    String inputText(String title, String initial, int maxLength) {
        dialogResult = 0;
        textBox = new TextBox(title, initial, maxLength, TextField.ANY);
        okCommand = new Command(Strings.okLabel, Command.OK, 1);
        textBox.addCommand(okCommand);
        cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(textBox);

        while (dialogResult == 0) {
            sleep(100);
        }

        String result;
        if (dialogResult == 1) {
            result = textBox.getString();
        } else {
            result = initial;
        }

        // Keys are cleared because presses made during the dialog never reached this canvas; the
        // method then waits until the canvas is shown again before returning.
        Display.getDisplay(this.midlet).setCurrent(this);
        textBox = null;
        okCommand = null;
        System.gc();
        clearKeys();
        while (!isShown()) {
            sleep(100);
        }
        return result;
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            dialogResult = 1;
        }
        if (cmd == cancelCommand) {
            dialogResult = -1;
        }
    }

    void vibrate(int durationMs) {
        display.vibrate(durationMs);
    }
}
