/*
 * Forwards every key event, visibility change and paint call from a full-screen canvas to the
 * midlet. Painting draws a held snapshot at the top-left if there is one, otherwise lets the
 * midlet draw the game, and then adds an overlay whenever overlayMode is non-zero.
 */
package com.nokia.mid.appl.vime;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
	public static NGameMidlet midlet;
	
	public GameCanvas(NGameMidlet midlet) {
		// The field is static, so each new canvas replaces the midlet seen by all instances.
		this.midlet = midlet;
	}
	
	protected void keyPressed(int code) {
		midlet.handleKeyPressed(code);
	}
	
	protected void keyReleased(int code) {
		midlet.handleKeyReleased(code);
	}
	
	protected void keyRepeated(int code) {
		midlet.handleKeyRepeated(code);
	}
	
	protected void paint(Graphics g) {
		if( midlet.snapshot != null ) {
			g.drawImage(midlet.snapshot,0,0,Graphics.TOP|Graphics.LEFT);
		} else {
			// Moves the origin to the screen centre, so paintGame works in centre-relative
			// coordinates.
			g.translate(midlet.screenWidth/2,midlet.screenHeight/2);
			midlet.paintGame(g);
		}
		
		if( midlet.overlayMode != 0 ) {
			midlet.paintOverlay(g);
		}
		
	}

	protected void hideNotify() {
		midlet.handleHide();
	}
	
	protected void showNotify() {
		midlet.handleShow();
	}	
}
