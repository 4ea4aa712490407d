/*
 * Base full-screen game canvas for its subclasses: it turns raw key events into a bit mask, paces
 * frames and measures frame rate, draws shadowed or outlined text, loads images and runs a
 * blocking text-entry dialog. keyPressed and keyReleased feed keyStates through setKeyState, and
 * getKeyMask and getNewKeys read that array back as action bits. initScreen must run before
 * randomPositive or vibrate, since it creates the shared Random and fetches the Display. inputText
 * and commandAction share textBoxResult: the first polls it and the second sets it.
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
import javax.microedition.lcdui.game.GameCanvas;

abstract class BaseCanvas extends GameCanvas implements CommandListener
{
    TheMidlet midlet;
    Display display;
    Font titleFont;
    int titleFontHeight;
    Font smallFont;
    int smallFontHeight;
    int screenWidth;
    int screenHeight;
    static Random random;
    long currentTime;
    long frameStartTime;
    boolean[] keyStates = new boolean[20];
    int prevKeyMask;
    long fpsStartTime;
    long fps;
    int frameCount;
    TextBox textBox;
    Command okCommand;
    Command cancelCommand;
    int textBoxResult;

    public BaseCanvas(final TheMidlet midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
    }

    void initScreen() {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        BaseCanvas.random = new Random();
        // Seeds fps with 10 so it has a value before countFrame has timed its first ten frames.
        this.resetFps(10);
        this.display = Display.getDisplay(this.midlet);
    }

    static void sleep(final int n) {
        try {
            Thread.sleep(n);
        }
        catch (InterruptedException ex) {}
    }

    static long now() {
        return System.currentTimeMillis();
    }

    final void initFonts() {
        // Font arguments are face, style and size: face 0 is system, style 1 bold, size 0 medium;
        // the next font is style 0 plain, size 8 small. Both heights are cached for layout.
        this.titleFont = Font.getFont(0, 1, 0);
        this.smallFont = Font.getFont(0, 0, 8);
        this.titleFontHeight = this.titleFont.getHeight();
        this.smallFontHeight = this.smallFont.getHeight();
    }

    final void resetTimer() {
        // Sets both times so the next waitFrame measures its 40 ms from now rather than from an
        // older frame start, such as one from before a pause.
        this.frameStartTime = System.currentTimeMillis();
        this.currentTime = System.currentTimeMillis();
    }

    // Waits until at least 40 ms have passed since the previous frame.
    final void waitFrame() {
        // Sleeps in 1 ms steps and always sleeps at least once, so a frame that already ran 60 ms
        // returns after that single sleep.
        do {
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {}
            this.currentTime = System.currentTimeMillis();
        } while (this.currentTime < this.frameStartTime + 40L);
        // Takes the next frame start from the actual wake time, so a late frame is not made up by
        // shortening the next one: start 1000, work done at 1015, the loop exits at 1040 and the
        // next frame waits until 1080.
        this.frameStartTime = this.currentTime;
    }

    /**
     * Slots 0–9 are the digit keys, 12 and 13 the codes handled specially in setKeyState, and
     * 14–18 the left, right, up, down and fire game actions. Diagonal digits set two bits: holding
     * '1' gives 0x2 | 0x4 = 0x6, and '9' gives 0x20 | 0x40 = 0x60.
     */
    final int getKeyMask() {
        int n = 0;
        if (this.keyStates[1] || this.keyStates[2] || this.keyStates[3] || this.keyStates[16]) {
            n = 2;
        }
        if (this.keyStates[1] || this.keyStates[4] || this.keyStates[7] || this.keyStates[14]) {
            n |= 0x4;
        }
        if (this.keyStates[3] || this.keyStates[6] || this.keyStates[9] || this.keyStates[15]) {
            n |= 0x20;
        }
        if (this.keyStates[7] || this.keyStates[8] || this.keyStates[9] || this.keyStates[17]) {
            n |= 0x40;
        }
        if (this.keyStates[5] || this.keyStates[10] || this.keyStates[12] || this.keyStates[18]) {
            n |= 0x100;
        }
        if (this.keyStates[0]) {
            n |= 0x400;
        }
        if (this.keyStates[11] || this.keyStates[13] || this.keyStates[19]) {
            n |= 0x200;
        }
        return n;
    }

    /**
     * Key codes 48–57 are the characters '0'–'9' and are stored at slot code − 48, so '7' (55)
     * goes to slot 7.
     */
    final void setKeyState(final int n, final boolean b) {
        boolean b2 = false;
        switch (n) {
            // '5' sets b2 and falls through to the digit store, so it fills only slot 5. Other
            // digits also reach getGameAction below, so a digit the device maps to an action marks
            // both its digit slot and that action's slot.
            case 53: {
                b2 = true;
            }
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57: {
                this.keyStates[n - 48] = b;
                break;
            }
            // Codes ±6 go to slot 12, which getKeyMask folds into 0x100, and skip the game-action
            // lookup. Codes ±7 go to slot 13 (0x200) and return at once.
            case -6:
            case 6: {
                b2 = true;
                this.keyStates[12] = b;
                break;
            }
            case -7:
            case 7: {
                this.keyStates[13] = b;
                return;
            }
        }
        if (!b2) {
            // The cases are the MIDP Canvas constants 1 UP, 6 DOWN, 5 RIGHT, 2 LEFT and 8 FIRE;
            // any other action is ignored.
            switch (this.getGameAction(n)) {
                case 1: {
                    this.keyStates[16] = b;
                    break;
                }
                case 6: {
                    this.keyStates[17] = b;
                    break;
                }
                case 5: {
                    this.keyStates[15] = b;
                    break;
                }
                case 2: {
                    this.keyStates[14] = b;
                    break;
                }
                case 8: {
                    this.keyStates[18] = b;
                    break;
                }
            }
        }
    }

    final void clearKeys() {
        for (int i = 0; i < this.keyStates.length; ++i) {
            this.keyStates[i] = false;
        }
    }

    @Override
    public void keyPressed(final int n) {
        this.setKeyState(n, true);
    }

    @Override
    public void keyReleased(final int n) {
        this.setKeyState(n, false);
    }

    /**
     * Records the current mask so that keys already held are not reported as new by the next
     * getNewKeys.
     */
    final void saveKeys() {
        this.prevKeyMask = this.getKeyMask();
    }

    /**
     * Reports keys only on the change from no key held to some key held, and always updates
     * prevKeyMask. Prev 0 and now 0x100 gives 0x100, but prev 0x2 and now 0x6 gives 0, so a second
     * key pressed while another is held is not reported.
     */
    final int getNewKeys() {
        int keyMask = 0;
        final int keyMask2 = this.getKeyMask();
        if (this.prevKeyMask == 0 && keyMask2 != 0) {
            keyMask = keyMask2;
        }
        this.prevKeyMask = keyMask2;
        return keyMask;
    }

    /**
     * Clears only the digit slots 0–9; the soft-key and game-action slots keep their state.
     */
    final void clearGameKeys() {
        for (int i = 0; i < 10; ++i) {
            this.keyStates[i] = false;
        }
    }

    final void resetFps(final int n) {
        this.fps = n;
        this.frameCount = 0;
        this.fpsStartTime = System.currentTimeMillis();
    }

    final void countFrame() {
        ++this.frameCount;
        if (this.frameCount >= 10) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Averages over the last ten frames in integer arithmetic: ten frames in 400 ms give
            // 1000 * 10 / 400 = 25.
            this.fps = 1000 * this.frameCount / (currentTimeMillis - this.fpsStartTime);
            this.frameCount = 0;
            this.fpsStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Needs initScreen to have created random first.
     */
    static int randomPositive() {
        int nextInt;
        if ((nextInt = BaseCanvas.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt;
    }

    static Image loadImage(final String s) {
        Image image;
        try {
            image = Image.createImage(s);
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer().append("ErrorLoading: ").append(s).append(" reason: ").append(ex).toString());
            // On an IOException, returns a 1×1 image so callers still get a drawable Image.
            image = Image.createImage(1, 1);
        }
        return image;
    }

    // Flags: 0x4 centre, 0x8 right-align, 0x1 shadow, 0x2 outline.
    final int drawText(final Graphics graphics, int n, final int n2, final String s, final int color, final int n3) {
        if ((n3 & 0x4) != 0x0) {
            // Centring adds n as an offset: width 176, string width 50 and n 0 give x = 63.
            n = (this.screenWidth - graphics.getFont().stringWidth(s)) / 2 + n;
        }
        if ((n3 & 0x8) != 0x0) {
            // Right alignment treats n as a margin from the right edge: width 176, string width 50
            // and n 2 give x = 123.
            n = this.screenWidth - graphics.getFont().stringWidth(s) - n - 1;
        }
        // The shadow and outline are drawn in black before the coloured text, so the text lands on
        // top. The outline's seven offsets plus the shadow at (+1, +1) cover all eight neighbours.
        // Anchor 20 is TOP | LEFT, and widths come from the font already set on graphics.
        if ((n3 & 0x3) != 0x0) {
            graphics.setColor(0);
            if ((n3 & 0x2) != 0x0) {
                graphics.drawString(s, n - 1, n2 - 1, 20);
                graphics.drawString(s, n, n2 - 1, 20);
                graphics.drawString(s, n + 1, n2 - 1, 20);
                graphics.drawString(s, n - 1, n2, 20);
                graphics.drawString(s, n + 1, n2, 20);
                graphics.drawString(s, n - 1, n2 + 1, 20);
                graphics.drawString(s, n, n2 + 1, 20);
            }
            graphics.drawString(s, n + 1, n2 + 1, 20);
        }
        graphics.setColor(color);
        graphics.drawString(s, n, n2, 20);
        return 1;
    }

    /**
     * Shows a TextBox titled s, holding s2, limited to n characters, with constraints 0 (any
     * text). It then blocks the calling thread, polling every 100 ms until commandAction sets
     * textBoxResult, so it has to run on a thread other than the one that delivers commands. OK
     * (command type 4) returns the edited text; Cancel (type 3) returns s2 unchanged.
     */
    final String inputText(final String s, final String s2, final int n) {
        this.textBoxResult = 0;
        this.textBox = new TextBox(s, s2, n, 0);
        this.okCommand = new Command(Strings.text25, 4, 1);
        this.textBox.addCommand(this.okCommand);
        this.cancelCommand = new Command(Strings.text13, 3, 1);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        String s3 = s2;
        Display.getDisplay(this.midlet).setCurrent(this.textBox);
        while (this.textBoxResult == 0) {
            sleep(100);
        }
        if (this.textBoxResult == 1) {
            s3 = this.textBox.getString();
        }
        Display.getDisplay(this.midlet).setCurrent(this);
        this.textBox = null;
        this.okCommand = null;
        System.gc();
        // Clears keys so that presses made while the text box was up do not reach the game, then
        // waits until the canvas is shown again before returning.
        this.clearKeys();
        while (!this.isShown()) {
            sleep(100);
        }
        return s3;
    }

    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        // Commands are matched by identity, so only the two created in inputText set a result; any
        // other command is ignored.
        if (command == this.okCommand) {
            this.textBoxResult = 1;
        }
        if (command == this.cancelCommand) {
            this.textBoxResult = -1;
        }
    }

    final void vibrate(final int n) {
        // n is the vibration length in milliseconds; display stays null until initScreen runs.
        this.display.vibrate(n);
    }
}
