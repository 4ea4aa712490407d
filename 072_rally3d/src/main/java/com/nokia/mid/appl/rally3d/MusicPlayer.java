/*
 * Plays music tracks on a background thread. The constructor probes the media API by creating,
 * realizing and prefetching a player from a test MIDI resource; on failure it closes what it
 * opened and throws, and on success it starts the playback thread. addTrack fills up to 8 slots
 * counted by counter. onKey posts a track index, and run takes that request under the object's
 * lock, replaces the current player and applies volumeLevel. reset stops playback, and reset2 also
 * empties the track list.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music playback module.
 * Manages music track, volume control. Respects the enabled flag.
 */
class MusicPlayer extends Module implements Runnable {
    /**
     * Pending request for run: -1 means none. run reads it and clears it in one locked step.
     */
    int currentTrack;
    Player player;
    VolumeControl volume;
    /**
     * Applied to each newly started player through its VolumeControl, whose range is 0 to 100.
     */
    int volumeLevel = 99;
    String[] trackUrls = new String[8];
    String[] trackTypes = new String[8];

    MusicPlayer() throws Exception {
        InputStream is = null;
        try {
            // Verify Player API availability
            Class.forName("javax.microedition.media.Player");
            is = getClass().getResourceAsStream("/midi/check.mid");
            // Part of the probe: building and prefetching a player from the test resource shows
            // whether MIDI playback works here before any track is registered.
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();
            player.close();
            active = true;
        } catch (ClassNotFoundException e) {
            active = false;
            if (is != null) { try { is.close(); } catch (Exception ex) {} is = null; }
            if (player != null) { try { player.close(); } catch (Exception ex) {} player = null; }
            throw new Exception("Player not ready 1");
        } catch (IOException e) {
            active = false;
            if (is != null) { try { is.close(); } catch (Exception ex) {} is = null; }
            if (player != null) { try { player.close(); } catch (Exception ex) {} player = null; }
            throw new Exception("Player not ready 2");
        } catch (MediaException e) {
            active = false;
            if (is != null) { try { is.close(); } catch (Exception ex) {} is = null; }
            if (player != null) { try { player.close(); } catch (Exception ex) {} player = null; }
            throw new Exception("Player not ready 3");
        } finally {
            if (is != null) { try { is.close(); } catch (Exception ex) {} }
            if (player != null) { try { player.close(); } catch (Exception ex) {} player = null; }
        }
        // Leaves the playback thread starting with no player and no pending track.
        player = null;
        volume = null;
        currentTrack = -1;
        counter = 0;
        new Thread(this).start();
    }

    /**
     * Add music track.
     */
    protected void addTrack(String url, String type) {
        // Slots past the eighth are ignored.
        if (counter < 8) {
            trackUrls[counter] = url;
            trackTypes[counter] = type;
            counter++;
        }
    }

    private void loadTrack(String url, String type) {
        try {
            // Failures leave player null; the later realize, prefetch and start calls in run then
            // throw and are each caught there.
            player = Manager.createPlayer(getClass().getResourceAsStream(url), type);
        } catch (Exception e) {}
    }

    private void releasePlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception e) {}
            try { player.close(); } catch (Exception e) {}
            if (volume != null) volume = null;
            player = null;
        }
    }

    /**
     * Reset music list. Stops playback, clears tracks.
     */
    protected void reset2() {
        currentTrack = -1;
        counter = 0;
        releasePlayer();
        System.gc();
    }

    /**
     * Signal track change.
     */
    void onKey(int trackIndex) {
        // Requests are ignored while disabled or when trackIndex is not below counter. A newer
        // request replaces one not yet taken.
        if (enabled && trackIndex < counter) {
            synchronized (this) {
                currentTrack = trackIndex;
            }
        }
    }

    /**
     * Reset playback.
     */
    void reset() {
        releasePlayer();
    }

    /**
     * Get playback state.
     */
    int getState() {
        // 0 while a player is in the STARTED state, otherwise -1.
        if (player != null && player.getState() == Player.STARTED) {
            return 0;
        }
        return -1;
    }

    /* Music player thread. */
    public void run() {
        while (true) {
            int track;
            // Reading and clearing under the lock means a request posted while a track loads is
            // not lost; it stays in currentTrack for the next pass.
            synchronized (this) {
                track = currentTrack;
                currentTrack = -1;
            }
            if (track > -1) {
                releasePlayer();
                loadTrack(trackUrls[track], trackTypes[track]);
                // Each step has its own try, so a failure in one still lets the next be attempted.
                try { player.realize(); } catch (Exception e) {}
                try { player.prefetch(); } catch (Exception e) {}
                try { player.start(); } catch (Exception e) {}
                try {
                    // Works on a local copy of player so the null check and getControl act on the
                    // same object.
                    Player p = player;
                    if (p != null) {
                        VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
                        volume = v;
                        if (v != null) {
                            v.setLevel(volumeLevel);
                        }
                    }
                } catch (Exception e) {}
            } else {
                // With nothing requested, checks again every 100 ms.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }
        }
    }
}
