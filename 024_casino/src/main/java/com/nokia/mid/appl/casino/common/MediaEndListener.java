/*
 * Hands a player to SoundPlayer.releasePlayer once it reports end of media; other events are
 * ignored.
 */
package com.nokia.mid.appl.casino.common;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class MediaEndListener implements PlayerListener {
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			SoundPlayer.releasePlayer(player);
		}
	}
}
