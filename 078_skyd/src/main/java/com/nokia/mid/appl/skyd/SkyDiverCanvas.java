/*
 * The canvas hands painting to the MIDlet and turns key presses and releases into per-slot flags
 * in the MIDlet's keyFlags array, while keeping its own keysReleased record per slot. A press sets
 * the slot's flag at once, but a release only marks the slot released; clearKeyFlags later drops
 * the flags of released slots, so even a brief tap stays visible until then.
 */
package com.nokia.mid.appl.skyd;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SkyDiverCanvas extends FullCanvas implements GlobalDefs
{
    public final SkyDiverMIDlet midlet;
    public boolean[] keysReleased;
    
    public SkyDiverCanvas(final SkyDiverMIDlet midlet) {
        this.midlet = midlet;
        // Thirteen slots cover indices 0 to 12 from updateKeyState; all start released, so the
        // first clearKeyFlags drops any flag already set.
        this.keysReleased = new boolean[13];
        for (int i = 0; i < 13; ++i) {
            this.keysReleased[i] = true;
        }
    }
    
    public void paint(final Graphics g) {
        try {
            // Any exception thrown while drawing is swallowed here, so a failed frame does not
            // leave paint with an error.
            this.midlet.paintScreen(g);
        }
        catch (Exception ex) {}
    }
    
    protected void hideNotify() {
        this.midlet.onKeyReleased();
    }
    
    public boolean isCheatComboActive() {
        // True only when the device maps the LEFT, UP, RIGHT, DOWN and FIRE game actions onto keys
        // 1, 2, 3, 5 and 6 in that order.
        return this.getGameAction('1') == Canvas.LEFT && this.getGameAction('2') == Canvas.UP && this.getGameAction('3') == Canvas.RIGHT && this.getGameAction('5') == Canvas.DOWN && this.getGameAction('6') == Canvas.FIRE;
    }
    
    public void clearKeyFlags() {
        // The byte cast never wraps because the counter stays within 0 to 12.
        for (int i = 0; i < 13; i = (byte)(i + 1)) {
            if (this.keysReleased[i]) {
                this.midlet.keyFlags[i] = false;
            }
        }
        this.repaint();
    }
    
    // Maps a key code to a key slot: digits 0-9, '*' = 10, '#' = 11, soft keys = 12,
    // other keys through their game action.
    void updateKeyState(final int keyCode, final boolean active) {
        byte keyIndex = -1;
        if (keyCode == Canvas.KEY_NUM0) {
            keyIndex = 0;
        }
        else if (keyCode == Canvas.KEY_NUM1) {
            keyIndex = 1;
        }
        else if (keyCode == Canvas.KEY_NUM2) {
            keyIndex = 2;
        }
        else if (keyCode == Canvas.KEY_NUM3) {
            keyIndex = 3;
        }
        else if (keyCode == Canvas.KEY_NUM4) {
            keyIndex = 4;
        }
        else if (keyCode == Canvas.KEY_NUM5) {
            keyIndex = 5;
        }
        else if (keyCode == Canvas.KEY_NUM6) {
            keyIndex = 6;
        }
        else if (keyCode == Canvas.KEY_NUM7) {
            keyIndex = 7;
        }
        else if (keyCode == Canvas.KEY_NUM8) {
            keyIndex = 8;
        }
        else if (keyCode == Canvas.KEY_NUM9) {
            keyIndex = 9;
        }
        else if (keyCode == Canvas.KEY_POUND) {
            keyIndex = 11;
        }
        else if (keyCode == Canvas.KEY_STAR) {
            keyIndex = 10;
        }
        else if (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY2) {
            keyIndex = 12;
        }
        else {
            // Each code array holds slot indices in the order up, down, left, right, fire; a LEFT
            // key, for example, gives activeCodes[2].
            byte[] activeCodes = this.midlet.codes;
            // While entering is nonzero, defaultCodes is used in place of codes.
            if (this.midlet.entering != 0) {
                activeCodes = this.midlet.defaultCodes;
            }
            final int action = this.getGameAction(keyCode);
            if (action == Canvas.UP) {
                keyIndex = activeCodes[0];
            }
            else if (action == Canvas.LEFT) {
                keyIndex = activeCodes[2];
            }
            else if (action == Canvas.RIGHT) {
                keyIndex = activeCodes[3];
            }
            else if (action == Canvas.DOWN) {
                keyIndex = activeCodes[1];
            }
            else if (action == Canvas.FIRE) {
                keyIndex = activeCodes[4];
            }
        }
        // -1 means the key matched no slot, so it is ignored.
        if (keyIndex != -1) {
            if (active) {
                this.midlet.keyFlags[keyIndex] = true;
            }
            // Releasing a key leaves its flag set; only clearKeyFlags clears it.
            this.keysReleased[keyIndex] = !active;
        }
    }
    
    protected void keyPressed(final int keyCode) {
        this.updateKeyState(keyCode, true);
    }
    
    protected void keyReleased(final int keyCode) {
        this.updateKeyState(keyCode, false);
    }
}
