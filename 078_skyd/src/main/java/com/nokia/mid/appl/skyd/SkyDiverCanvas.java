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
        // Every slot starts released, so the first clear can reset any flag.
        this.keysReleased = new boolean[13];
        for (int i = 0; i < 13; ++i) {
            this.keysReleased[i] = true;
        }
    }
    
    public void paint(final Graphics g) {
        try {
            this.midlet.paintScreen(g);
        }
        catch (Exception ex) {}
    }
    
    protected void hideNotify() {
        this.midlet.onKeyReleased();
    }
    
    public boolean isCheatComboActive() {
        return this.getGameAction('1') == 2 && this.getGameAction('2') == 1 && this.getGameAction('3') == 5 && this.getGameAction('5') == 6 && this.getGameAction('6') == 8;
    }
    
    public void clearKeyFlags() {
        // Only slots whose key has been released are cleared. A held key keeps its flag, and a tap
        // that is pressed and released between two clears stays set until the next clear.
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
        if (keyCode == 48) {
            keyIndex = 0;
        }
        else if (keyCode == 49) {
            keyIndex = 1;
        }
        else if (keyCode == 50) {
            keyIndex = 2;
        }
        else if (keyCode == 51) {
            keyIndex = 3;
        }
        else if (keyCode == 52) {
            keyIndex = 4;
        }
        else if (keyCode == 53) {
            keyIndex = 5;
        }
        else if (keyCode == 54) {
            keyIndex = 6;
        }
        else if (keyCode == 55) {
            keyIndex = 7;
        }
        else if (keyCode == 56) {
            keyIndex = 8;
        }
        else if (keyCode == 57) {
            keyIndex = 9;
        }
        else if (keyCode == 35) {
            keyIndex = 11;
        }
        else if (keyCode == 42) {
            keyIndex = 10;
        }
        else if (keyCode == -6 || keyCode == -7) {
            keyIndex = 12;
        }
        else {
            byte[] activeCodes = this.midlet.codes;
            // While entering is nonzero, the default mapping is used instead of the remappable
            // codes.
            if (this.midlet.entering != 0) {
                activeCodes = this.midlet.defaultCodes;
            }
            // Code order is UP, DOWN, LEFT, RIGHT, FIRE. Entries must lie in 0..12 because they
            // index 13-slot arrays.
            final int action = this.getGameAction(keyCode);
            if (action == 1) {
                keyIndex = activeCodes[0];
            }
            else if (action == 2) {
                keyIndex = activeCodes[2];
            }
            else if (action == 5) {
                keyIndex = activeCodes[3];
            }
            else if (action == 6) {
                keyIndex = activeCodes[1];
            }
            else if (action == 8) {
                keyIndex = activeCodes[4];
            }
        }
        // Keys with no slot and no handled game action leave -1 and are ignored.
        if (keyIndex != -1) {
            if (active) {
                this.midlet.keyFlags[keyIndex] = true;
            }
            // A release never clears the flag itself. It only marks the slot so the next
            // clearKeyFlags drops it.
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
