// Stand-in for MIDP 2.0 javax.microedition.lcdui.game.GameCanvas, in place of MicroEmulator's: the
// same off-screen buffer and key latching (through the emulator's GameCanvasKeyAccess hook), but
// flushGraphics called on the phone's event thread while no screen is current yet (a first
// screen's showNotify) only asks for a repaint: MicroEmulator's Display.serviceRepaints would
// throw there and end the event thread, so the phone would take no more keys and paint nothing.
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

public abstract class GameCanvas extends Canvas {
    public static final int UP_PRESSED = 1 << UP;
    public static final int DOWN_PRESSED = 1 << DOWN;
    public static final int LEFT_PRESSED = 1 << LEFT;
    public static final int RIGHT_PRESSED = 1 << RIGHT;
    public static final int FIRE_PRESSED = 1 << FIRE;
    public static final int GAME_A_PRESSED = 1 << GAME_A;
    public static final int GAME_B_PRESSED = 1 << GAME_B;
    public static final int GAME_C_PRESSED = 1 << GAME_C;
    public static final int GAME_D_PRESSED = 1 << GAME_D;

    private final boolean suppressKeyEvents;
    private int latchedKeyState;
    private int actualKeyState;
    Image offscreenBuffer;

    protected GameCanvas(boolean suppressKeyEvents) {
        MIDletBridge.registerGameCanvasKeyAccess(this, new KeyAccess());
        this.suppressKeyEvents = suppressKeyEvents;
        offscreenBuffer = Image.createImage(getWidth(), getHeight());
    }

    protected Graphics getGraphics() {
        return offscreenBuffer.getGraphics();
    }

    public void paint(Graphics g) {
        g.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void flushGraphics(int x, int y, int width, int height) {
        repaint(x, y, width, height);
        serviceShown();
    }

    public void flushGraphics() {
        repaint();
        serviceShown();
    }

    private void serviceShown() {
        if (isShown()) {
            serviceRepaints();
        }
    }

    public synchronized int getKeyStates() {
        int state = latchedKeyState;
        latchedKeyState = actualKeyState;
        return state;
    }

    private final class KeyAccess implements GameCanvasKeyAccess {
        public boolean suppressedKeyEvents(GameCanvas canvas) {
            return suppressKeyEvents;
        }

        public void recordKeyPressed(GameCanvas canvas, int gameAction) {
            synchronized (GameCanvas.this) {
                latchedKeyState |= 1 << gameAction;
                actualKeyState |= 1 << gameAction;
            }
        }

        public void recordKeyReleased(GameCanvas canvas, int gameAction) {
            synchronized (GameCanvas.this) {
                actualKeyState &= ~(1 << gameAction);
            }
        }

        public void setActualKeyState(GameCanvas canvas, int state) {
            synchronized (GameCanvas.this) {
                actualKeyState = state;
            }
        }

        public void initBuffer() {
            offscreenBuffer = Image.createImage(getWidth(), getHeight());
        }
    }
}
