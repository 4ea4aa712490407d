package com.nokia.mid.appl.chep;

// A class to store any information that needs to be arranged in pairs
public class GameState {

	/**
	 * Holds one high score table row: the score and the player's initials.
	 */
	public int score;
	public String name;

	public GameState(int scr, String nm) {
		score = scr;
		name = nm;
	}
}
