/*
 * Base for game states, with do-nothing update, key and reset hooks, starting visible and
 * inactive.
 */
package com.nokia.mid.appl.rally3d;

/**
 * ゲーム中の一状態を現わす。
 */
class GameState {

	int index;

	boolean visible = true;

	boolean active = false;
	
	void update() {
	}

	void onKey(int keyCode) {
	}
	
	void reset() {
	}
	
	/**
	 * 既定では未選択 (-1) を返す
	 */
	int getSelection() {
		return -1;
	}
}
