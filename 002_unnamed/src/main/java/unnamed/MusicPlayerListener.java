/*
 * Restarts the shared title loop when the player reports the "deviceAvailable" event while the
 * last request was the endless title loop.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class MusicPlayerListener implements PlayerListener {
    private final MusicPlayer music;

    MusicPlayerListener(final MusicPlayer music) {
        this.music = music;
    }

    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s == "deviceAvailable" && MusicPlayer.getLoopCount() == -1) {
            this.music.playTitleLoop();
        }
    }
}
