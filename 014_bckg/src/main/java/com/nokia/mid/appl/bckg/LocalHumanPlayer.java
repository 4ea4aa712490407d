/*
 * Represents a human playing on this device. getMoves registers itself as the board's move
 * listener, enables the cursor and blocks the calling thread until movePerformed or cancelGetMoves
 * wakes it. It returns one move per call as {0, from, to, moveType}, or null if cancelled or
 * interrupted. Accepting a double is asked through a Requester dialog, and offering one is
 * delegated to the board.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Display;

class LocalHumanPlayer extends Player implements MoveListener {

	private Display display;
	private byte from;
	private byte to;
	private byte moveType;
	private boolean canceled;
	private boolean moveReady;
	
	public LocalHumanPlayer(Board board, Display display, byte color) {
		super(board, color);
		this.display = display;
	}
	
	public synchronized void cancelGetMoves() {
		canceled = true;
		notify();
	}
	
	public boolean isAcceptingDouble(byte[][] boardPosition, int stake) {
		int msgNumber;
		// The message shows the doubled stake, so a stake of 2 displays "4".
		msgNumber = color == 0 ? Local.QTJ_BCKG_DOUBLE_BLACK_MSG2 : Local.QTJ_BCKG_DOUBLE_WHITE_MSG2;
		return new Requester(display,
				Local.getText(Local.QTJ_BCKG_BACKGAMMON2),
				Local.getText(msgNumber, new String[] {Integer.toString(2*stake)} ), 
				Local.getText(Local.QTJ_BCKG_ACCEPT),
				Local.getText(Local.QTJ_BCKG_REFUSE)).show();
	}
	
	public boolean isOfferingDouble(byte[][] boardPosition, int stake) {
		return board.getInteractiveDoublingDecision(stake);
	}

	public void opponentAcceptedDouble(boolean isAccepting) {
		board.showImportantMessage(Local.getText(isAccepting? Local.QTJ_BCKG_DOUBLE_ACCEPTED: Local.QTJ_BCKG_DOUBLE_REJECTED));
	}

	public byte[][] getMoves(byte [][] gameState, Roll roll) {
		
		byte[][] moves = null;
		byte[] m = new byte[4];
		
		board.setMoveListener((MoveListener)this);
		
		try {
			board.cursorEnable();
			synchronized (this) {
				// The loop also covers a move that arrived before wait was reached, and spurious
				// wakeups.
				while (!moveReady && !canceled) {
					wait(); // wait for the player's move; movePerformed() sets from, to and moveType
				}
				// Clears the flag so the next call waits for a fresh move.
				moveReady = false;
				if ( canceled ) { // woken by cancelGetMoves()
					canceled=false;
					return null;
				}
			}
		} catch (InterruptedException e) {
			return null;
		}
		
		board.removeMoveListener();
		board.cursorDisable();
		
		// Element 0 is left at 0.
		m[1] = this.from;
		m[2] = this.to;
		m[3] = this.moveType;
		
		moves = new byte[1][];
		moves[0] = m;
		
		return moves;
	}
	
	/**
	 * Stores the move and wakes the thread waiting in getMoves, under the same monitor.
	 */
	public synchronized void movePerformed(byte from, byte to, byte moveType, boolean blotHit) {
		this.from = from;
		this.to = to;
		this.moveType = moveType;
		moveReady = true;
		notify(); // completes wait() in getMoves()
	}
}
