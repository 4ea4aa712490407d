/*
 * Plays one of five short MIDI clips through a single shared Player held by a singleton. Each
 * playSound call closes the previous player, loads the clip for the index from the jar, prefetches
 * it and starts it, so a new sound cuts off any that is still playing. Loading failures leave
 * player null, which makes the start step do nothing.
 */
package com.nokia.mid.appl.casino.common;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static final SoundPlayer instance = new SoundPlayer();
    private Player player = null;
    private boolean enabled = true;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
	return instance;
    }

    /**
     * synchronized stops the close, load and start steps from interleaving across threads; an
     * index outside 0 to 4 just stops the current sound.
     */
    public final synchronized void playSound(int index) {
	if (!enabled)
	    return;
	closePlayer();
	switch (index) {
	case 0:
	    loadPlayer("/midi/select.mid");
	    break;
	case 1:
	    loadPlayer("/midi/beep-lo.mid");
	    break;
	case 2:
	    loadPlayer("/midi/win.mid");
	    break;
	case 3:
	    loadPlayer("/midi/beep-hi.mid");
	    break;
	case 4:
	    loadPlayer("/midi/up.mid");
	    break;

	}
	startPlayer();

    }

    private void loadPlayer(String source) {
	InputStream inputStream = getClass().getResourceAsStream(source);
	if (inputStream == null)
	    return;

	try {
	    player = Manager.createPlayer(inputStream, "audio/midi");
	    player.prefetch();
	} catch (IOException ioe) {
	    player = null;
	    closeStream(inputStream);
	    System.err.println("Couldn't open input file (" + ioe + ")");
	    return;
	} catch (MediaException me) {
	    player = null;
	    closeStream(inputStream);
	    System.err.println("Couldn't create player for input file (" + me + ")");
	    return;
	} catch (Exception e) {
	    player = null;
	    closeStream(inputStream);
	    e.printStackTrace();
	}
    }

    private static void closeStream(InputStream in) {
	try {
	    in.close();
	} catch (IOException ignored) {
	}
    }

    private void startPlayer() {
	if (player == null)
	    return;
	try {
	    player.start();
	} catch (MediaException me) {
	    // The player is kept here and released by closePlayer on the next playSound.
	    System.err.println("Couldn't start sound file (" + me + ")");
	    return;
	} catch (Exception e) {
	    player = null;
	    e.printStackTrace();
	}
    }

    private void closePlayer() {
	if (player == null)
	    return;
	player.close();
	player = null;
    }
}
