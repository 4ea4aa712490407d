package com.nokia.mid.appl.vime;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
	public static NGameMidlet g;
	
	public GameCanvas(NGameMidlet g) {
		this.g = g;
	}
	
	/**
	 * Key events are forwarded unchanged, so codes here are raw key codes rather than game
	 * actions.
	 */
	protected void keyPressed(int code) {
		g.handleKeyPressed(code);
	}
	
	protected void keyReleased(int code) {
		g.handleKeyReleased(code);
	}
	
	protected void keyRepeated(int code) {
		g.handleKeyRepeated(code);
	}
	
	/**
	 * A snapshot is drawn untranslated at the top-left; live play is painted with the origin moved
	 * to screen centre. The overlay goes on top of either.
	 */
	protected void paint(Graphics g2) {
		if( g.snapshot != null ) {
			g2.drawImage(g.snapshot,0,0,Graphics.TOP|Graphics.LEFT);
		} else {
			g2.translate(g.screenWidth/2,g.screenHeight/2);
			g.paintGame(g2);
		}
		
		if( g.overlayMode != 0 ) {
			g.paintOverlay(g2);
		}
		
	}

	protected void hideNotify() {
		g.handleHide();
	}
	
	protected void showNotify() {
		g.handleShow();
	}	
}
