/*
 * Plays looping MIDI title music from resources, alternating between two tracks. The constructor
 * starts a thread whose only job is to create the PlayerListener, and play joins that thread
 * first, so the listener exists before any player is given it. The listener counts END_OF_MEDIA
 * events and, on the seventh, closes the player and plays the other track. On DEVICE_AVAILABLE it
 * plays the current track again.
 */
package com.nokia.mid.appl.disco;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer implements Runnable {

    int loopCountdown = 6;
    String trackPath = "/title2.mid";
    private Player player;
    private PlayerListener listener;
    Thread thread = new Thread(this);

    public MusicPlayer() {
        this.thread.start();
    }

    public void play(String s) {
        try {
            System.out.println(s);
            this.thread.join();
            if (this.player != null) {
                // The previous player is closed before a new one is created, so a track switch
                // does not leave the old player open.
                this.player.close();
            }
            this.player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
            this.player.prefetch();
            this.player.addPlayerListener(this.listener);
            // The level is 30 on the 0 to 100 scale of VolumeControl.
            this.player.setLoopCount(-1);
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(30);
            this.player.start();
        } catch (Exception ex) {
            // Failures are printed and otherwise ignored, leaving no music playing.
            System.out.println(new StringBuffer().append("Exception ").append(ex).toString());
        }
    }

    private void createListener() {
        this.listener = new PlayerListener() {

            public void playerUpdate(Player source, String event, Object argument) {
                if (event == PlayerListener.END_OF_MEDIA) {
                    // after a few loops, switch to the other title track
                    if (loopCountdown <= 0) {
                        source.close();
                        String name = null;
                        if (trackPath == "/title2.mid") {
                            trackPath = "/title.mid";
                        } else {
                            trackPath = "/title2.mid";
                        }
                        // The count is reset so the new track also loops several times before the
                        // next switch.
                        loopCountdown = 6;
                        play(trackPath);
                    } else {
                        loopCountdown--;
                    }
                }
                if (event == PlayerListener.DEVICE_AVAILABLE) {
                    play(trackPath);
                }
            }
        };
    }

    public void playCurrent() {
        play(this.trackPath);
    }

    public void run() {
        createListener();
    }
}
