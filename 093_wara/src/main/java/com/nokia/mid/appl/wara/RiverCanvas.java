/*
 * A full-screen canvas that forwards key presses, releases and repeats and its visibility changes
 * to one shared game object. Painting shows a prepared frame image when there is one, otherwise
 * the live scene, and then draws any active message on top.
 */
package com.nokia.mid.appl.wara;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class RiverCanvas extends FullCanvas
{
    /**
     * Static, so each newly constructed canvas replaces the game that all canvases forward to.
     */
    public static NGameMidlet game;
    
    public RiverCanvas(final NGameMidlet game) {
        RiverCanvas.game = game;
    }
    
    protected void keyPressed(final int keyCode) {
        RiverCanvas.game.onKeyPress(keyCode);
    }
    
    protected void keyReleased(final int keyCode) {
        RiverCanvas.game.onKeyRelease(keyCode);
    }
    
    protected void keyRepeated(final int keyCode) {
        RiverCanvas.game.onKeyRepeat(keyCode);
    }
    
    protected void paint(final Graphics graphics) {
        if (RiverCanvas.game.frameImage != null) {
            graphics.drawImage(RiverCanvas.game.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // The scene is drawn with its origin at the screen centre; the message drawn afterward
            // keeps this translation only on this branch.
            graphics.translate(NGameMidlet.screenWidth / 2, NGameMidlet.screenHeight / 2);
            RiverCanvas.game.paintScene(graphics);
        }
        if (NGameMidlet.messageState != 0) {
            RiverCanvas.game.drawMessage(graphics);
        }
    }
    
    protected void hideNotify() {
        RiverCanvas.game.onClose();
    }
    
    protected void showNotify() {
        RiverCanvas.game.onDispose();
    }
}
