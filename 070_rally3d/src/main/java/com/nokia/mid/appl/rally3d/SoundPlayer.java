/*
 * Plays audio tracks from a background thread that polls for requests. The constructor probes the
 * media API by building and closing a player on a bundled MIDI resource, sets available, then
 * starts the polling thread. addTrack registers up to eight resource paths with MIME types, and
 * setMode posts a track index into pendingIndex. run picks that index up, replaces the current
 * player with one for the track, starts it and applies the volume, while stop, reset and getStatus
 * act on the same player field from the caller's thread.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Handles sound playback using the Java ME media API.
 */
class SoundPlayer extends Controller implements Runnable {

    /**
     * Track requested by setMode and not yet started; -1 or any other negative value means nothing
     * is pending.
     */
    int pendingIndex;
    Player player = null;
    VolumeControl volumeControl = null;
    /**
     * Level passed to VolumeControl.setLevel, on its 0 to 100 scale.
     */
    int volume = 99;
    /**
     * Parallel with mimes and indexed by track number, filled in order by addTrack.
     */
    String[] urls = new String[8];
    String[] mimes = new String[8];

    SoundPlayer() throws Exception {
        InputStream stream = null;
        try {
            // Throws ClassNotFoundException when the media API is absent, giving the first of
            // three distinct failure messages.
            Class.forName("javax.microedition.media.Player");
            stream = getClass().getResourceAsStream("/midi/check.mid");
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            // The probe player is closed at once; it only shows that a MIDI player can be realized
            // and prefetched.
            player.close();
            available = true;
        } catch (ClassNotFoundException cnfe) {
            available = false;
            if (stream != null) {
                try { stream.close(); } catch (Exception ce) {}
                stream = null;
            }
            if (player != null) {
                try { player.close(); } catch (Exception cpe) {}
                player = null;
            }
            throw new Exception("Player not ready 1");
        } catch (IOException ioe) {
            available = false;
            if (stream != null) {
                try { stream.close(); } catch (Exception ce) {}
                stream = null;
            }
            if (player != null) {
                try { player.close(); } catch (Exception cpe) {}
                player = null;
            }
            throw new Exception("Player not ready 2");
        } catch (MediaException e) {
            available = false;
            if (stream != null) {
                try { stream.close(); } catch (Exception ce) {}
                stream = null;
            }
            if (player != null) {
                try { player.close(); } catch (Exception cpe) {}
                player = null;
            }
            throw new Exception("Player not ready 3");
        } finally {
            // Only the three exception types above are converted; any other exception propagates
            // unchanged, and this block still closes the stream and player either way.
            if (stream != null) {
                try { stream.close(); } catch (Exception ce) {}
            }
            if (player != null) {
                try { player.close(); } catch (Exception cpe) {}
                player = null;
            }
        }
        // Reached only after a successful probe; the fields are reset before the thread starts, so
        // run first sees an idle state with no tracks.
        player = null;
        volumeControl = null;
        pendingIndex = -1;
        count = 0;
        (new Thread(this)).start();
    }

    protected final void addTrack(String url, String type) {
        // Calls past eight tracks are dropped silently; the third accepted call is stored at index
        // 2.
        if (count < 8) {
            urls[count] = url;
            mimes[count] = type;
            count++;
        }
    }

    private void createPlayer(String url, String type) {
        try {
            InputStream stream = getClass().getResourceAsStream(url);
            // On failure player stays null because run released it first; the guarded calls in run
            // then fail and are ignored, so that track stays silent.
            player = Manager.createPlayer(stream, type);
        } catch (Exception e) {
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // stop and close are guarded separately so that close still runs when stop throws.
            try { player.stop(); } catch (Exception e) {}
            try { player.close(); } catch (Exception e2) {}
            if (volumeControl != null) {
                volumeControl = null;
            }
            player = null;
        }
    }

    protected final void reset() {
        pendingIndex = -1;
        count = 0;
        releasePlayer();
        // Requests a collection now that the player has been released.
        System.gc();
    }

    /** Requests playback of a specific sound track */
    final void setMode(int track) {
        // Ignored when sound is disabled or the index is not below count; a negative index is
        // stored, but run treats it as idle.
        if (enabled && track < count) {
            pendingIndex = track;
        }
    }

    /** Stops the current sound playback */
    final void stop() {
        // pendingIndex is not cleared, so a request posted just before still plays on the next
        // poll.
        releasePlayer();
    }

    /** Returns 0 if playing, -1 if stopped/idle */
    final int getStatus() {
        // 400 is Player.STARTED, so only a started player reports 0; a realized or prefetched one
        // gives -1.
        if (player != null && player.getState() == 400) {
            return 0;
        }
        return -1;
    }

    /** Main thread run loop - checks for pending sound requests */
    public void run() {
        while (true) {
            // Read once into a local, so the check and the array lookups use the same index even
            // if setMode changes the field meanwhile.
            int index = pendingIndex;
            if (index > -1) {
                // Cleared before loading, so a request set meanwhile is kept; a bad track is not
                // retried.
                pendingIndex = -1;
                // Releasing first keeps at most one player open.
                releasePlayer();
                createPlayer(urls[index], mimes[index]);
                // Each step is wrapped on its own so a failing realize or prefetch still lets
                // later steps try; if creation failed, all of them fail on the null player and are
                // ignored.
                try { player.realize(); } catch (Exception e) {}
                try { player.prefetch(); } catch (Exception e2) {}
                try { player.start(); } catch (Exception e3) {}
                try {
                    if (player != null) {
                        // Looked up again for every new player so the stored volume is applied to
                        // each track.
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                        if (volumeControl != null) {
                            volumeControl.setLevel(volume);
                        }
                    }
                } catch (Exception e5) {}
            } else {
                try {
                    // Polls every 100 ms while idle, so a request can wait up to that long before
                    // playback begins.
                    Thread.sleep(100);
                } catch (InterruptedException e4) {
                }
            }
        }
    }
}
