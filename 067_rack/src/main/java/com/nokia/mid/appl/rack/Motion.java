/*
 * Keeps two integer pairs that callers may read and write directly: posX/posY and dirX/dirY. The
 * two setters keep each pair's X non-negative by negating both members of the pair when X is
 * negative. save and load move all four values through a fixed stream layout.
 */
package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Motion {
	
	public Motion() {			
	}
	
	public Motion(int start, int speed) {
		setPosition(start, 1);
		setDirection(speed, 1);
	}

	protected void accelerateX(int change) {
		setDirection(dirX + change, dirY);
	}
	
	protected void translateX(int change) {
		setPosition(posX + change, posY);
	}
	
	/**
	 * Moves the sign of X onto Y. For example, setDirection(-3, 2) stores dirX 3 and dirY -2.
	 * accelerateX goes through here, so a change that drives dirX below zero also flips dirY.
	 */
	protected void setDirection(int x, int y) {
		dirX = x;
		dirY = y;
		if (dirX < 0) {
			dirX = -dirX;
			dirY = -dirY;
		}
	}

	protected void setPosition(int x, int y) {
		posX = x;
		posY = y;
		if (posX < 0) {
			posX = -posX;
			posY = -posY;
		}
	}
	
	protected void reset() {
		posX = 0;
		posY = 0;
		dirX = 0;
		dirY = 0;
	}
	
	protected void copyFrom(Motion origin) {
		posX = origin.posX;
		posY = origin.posY;
		dirX = origin.dirX;
		dirY = origin.dirY;
	}
	
	
	public int posX;
	public int posY;
	public int dirX;
	public int dirY;

	/**
	 * The order posX, posY, dirX, dirY must match load exactly.
	 */
	public void save(DataOutputStream output) throws IOException {
		output.writeInt(posX);
		output.writeInt(posY);
		output.writeInt(dirX);
		output.writeInt(dirY);
	}

	public void load(DataInputStream input) throws IOException {
		posX = input.readInt();
		posY = input.readInt();
		dirX = input.readInt();
		dirY = input.readInt();
	}
}
