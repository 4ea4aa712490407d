/*
 * Base for the game's full-screen canvases. Key events update keyStates, getKeyMask folds them
 * into a bit mask of actions, and takeNewKeys reports the mask only when keys go down from none
 * held. waitFrame paces a subclass's loop to at least 40 ms per frame. The class also offers text
 * drawing with shadow or outline, image loading with a fallback, random numbers and vibration.
 * initCanvas must run first: it sets the size used for text alignment, the Random used by
 * randomPositive and the Display used by vibrate.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * ゲームループ、キー入力、文字描画を扱うキャンバスの基底クラス
 */
abstract class RallyCanvas2 extends GameCanvas implements CommandListener {

    TheMidlet midlet;

    Display display;

    Font font, smallFont;

    int fontHeight, smallFontHeight;

    int centerX, width, height;

    private static Random random;

    long frameTime;

    long lastFrameTime;

    /**
     * 操作キーの入力状態を格納する
     */
    boolean[] keyStates = new boolean[20];

    /**
     * 前回のキー入力マスク
     */
    private int prevKeyMask;

    long startTime;

    long frameDuration;

    int frameCounter;

    TextBox textBox;

    Command okCommand, backCommand;

    int commandResult;

    public RallyCanvas2(TheMidlet aMidlet) {
        super(/* suppressKeyEvents */false);
        setFullScreenMode(true);
        midlet = aMidlet;
    }

    /**
     * Size is read after full-screen mode is set in the constructor; random is a static field, so
     * the last canvas to call this replaces it.
     */
    void initCanvas() {
        width = this.getWidth();
        height = this.getHeight();
        random = new Random();
        setTimer(10);
        display = Display.getDisplay(midlet);
    }

    static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sleeps in 1 ms steps until 40 ms have passed since the last frame. Example: lastFrameTime
     * 1000 returns once the clock reads 1040 or later, and that reading becomes the new
     * lastFrameTime.
     */
    final void waitFrame() {
        // ターゲットフレームレートを取り得る水準まで回す
        do {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            frameTime = System.currentTimeMillis();
        } while (frameTime < lastFrameTime + /* 25 fps */40);
        lastFrameTime = frameTime;
    }

    /**
     * 現在のキーボード入力状態をビットマスクで取得する
     */
    final int getKeyMask() {
        // Each bit merges digit keys with one game action, so 1, 3, 7 and 9 set two bits as
        // diagonals. Bit 1 takes 1, 2, 3 or up; bit 2 takes 1, 4, 7 or left; bit 5 takes 3, 6, 9
        // or right; bit 6 takes 7, 8, 9 or down; bit 8 takes 5, the left soft key or fire; bit 10
        // takes 0; bit 9 takes the right soft key. Example: '7' alone gives bits 2 and 6, 0x44.
        int keyMask = 0;
        if (keyStates[1] || keyStates[2] || keyStates[3] || keyStates[16]) {
            keyMask |= 1 << 1;
        }
        if (keyStates[1] || keyStates[4] || keyStates[7] || keyStates[14]) {
            keyMask |= 1 << 2;
        }
        if (keyStates[3] || keyStates[6] || keyStates[9] || keyStates[15]) {
            keyMask |= 1 << 5;
        }
        if (keyStates[7] || keyStates[8] || keyStates[9] || keyStates[17]) {
            keyMask |= 1 << 6;
        }
        if (keyStates[5] || keyStates[10] || keyStates[12] || keyStates[18]) {
            keyMask |= 1 << 8;
        }
        if (keyStates[0]) {
            keyMask |= 1 << 10;
        }
        if (keyStates[11] || keyStates[13] || keyStates[19]) {
            keyMask |= 1 << 9;
        }
        return keyMask;
    }

    /**
     * キーの押下状態を記録する
     */
    private void setKeyState(int keyCode, boolean isPressed) {
        // Digits store at code minus '0'. '5' sets done so it is not also mapped through
        // getGameAction, but the other digits fall through, so a digit the device maps to a game
        // action also sets that action's slot. Codes -6 or 6 go to slot 12, -7 or 7 to slot 13
        // with no game-action lookup; other codes reach only the game-action switch.
        boolean done = false;
        switch (keyCode) {
        case '5':
            done = true;
            // 次の case へ続く
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '6':
        case '7':
        case '8':
        case '9':
            keyStates[keyCode - '0'] = isPressed;
            break;
        case -6:
        case 6:
            keyStates[12] = isPressed;
            done = true;
            break;
        case -7:
        case 7:
            keyStates[13] = isPressed;
            return;
        }
        if (!done) {
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keyStates[16] = isPressed;
                break;
            case Canvas.LEFT:
                keyStates[14] = isPressed;
                break;
            case Canvas.RIGHT:
                keyStates[15] = isPressed;
                break;
            case Canvas.DOWN:
                keyStates[17] = isPressed;
                break;
            case Canvas.FIRE:
                keyStates[18] = isPressed;
                break;
            }
        }
    }

    /**
     * Clears every slot, including ones set by game actions.
     */
    final void clearKeys() {
        for (int i = 0; i < keyStates.length; ++i) {
            keyStates[i] = false;
        }
    }

    public void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    /**
     * Records the current mask so takeNewKeys ignores keys that are already held.
     */
    final void saveKeys() {
        prevKeyMask = getKeyMask();
    }

    /**
     * Returns the whole mask only when keys go from none held to some; pressing another key while
     * one is still held returns 0. Example: nothing held, then '2' pressed, returns bit 1; holding
     * it on the next call returns 0.
     */
    final int takeNewKeys() {
        int taken = 0;
        int keyMaskNow = getKeyMask();
        if ((prevKeyMask == 0) && keyMaskNow != 0) {
            taken = keyMaskNow;
        }
        prevKeyMask = keyMaskNow;
        return taken;
    }

    /**
     * Restarts the timer: stores the frame length, zeroes the counter and takes a new start time.
     */
    final void setTimer(int time) {
        frameDuration = time;
        frameCounter = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Sets commandResult to 1 for OK and -1 for back; any other command leaves it unchanged.
     */
    public void commandAction(Command cmd, Displayable dable) {
        if (cmd == okCommand) {
            commandResult = 1;
        }
        if (cmd == backCommand) {
            commandResult = -1;
        }
    }

    /**
     * Negates negative values so the result is usually not negative.
     */
    static int randomPositive() {
        int r;
        if ((r = random.nextInt()) >= 0) {
            return r;
        }
        return (-r);
    }

    /**
     * On IOException the error is printed and a 1x1 mutable image is returned, so callers always
     * get an Image back.
     */
    static Image loadImage(String filename) {
        Image image;
        try {
            image = Image.createImage(filename);
        } catch (IOException e) {
            System.out.println("ErrorLoading: " + filename + " reason: " + e);
            image = Image.createImage(1, 1);
        }
        return image;
    }

    /**
     * Anchor bits: 4 centres across the full canvas width, 8 treats x as a right margin, 1 adds a
     * drop shadow, and 2 adds a one-pixel outline. Always returns 1.
     */
    final int drawText(Graphics g, int x, int y, String text, int color,
            int anchor) {
        // 中央揃え
        if ((anchor & 4) != 0) {
            // With bit 4, x is an offset added to the position that centres the text across the
            // canvas width.
            x += (width - g.getFont().stringWidth(text)) / 2;
        }
        // 右揃え
        if ((anchor & 8) != 0) {
            // With bit 8, x is a right margin. Example: width 176, text width 40, x 2 puts the
            // text at 134, ending at pixel 173.
            x = width - g.getFont().stringWidth(text) - x - 1;
        }
        // 黒の影 (2 なら縁取り) を付ける
        if ((anchor & 3) != 0)
        {
            g.setColor(0);
            // The outline draws seven neighbouring offsets; the eighth, (+1, +1), is the shadow
            // copy drawn just after.
            if ((anchor & 2) != 0) {
                g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        // The main text is drawn last so it sits over the shadow or outline.
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        return 1;
    }

    final void vibrate(int time) {
        display.vibrate(time);
    }
}
