/*
 * Loads six MIDI resources into memory on a background thread started by the constructor, then
 * plays them from those bytes through MIDP Players. One Player is kept at a time: each play call
 * closes the previous one and creates a new one from the cached bytes. It sets the volume to 30
 * and starts the Player with the static loopCount. A loopCount of -1 marks the endless title loop,
 * which MusicPlayerListener restarts on a deviceAvailable event; every other play or stop call
 * sets it to 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {
    /**
     * Static so MusicPlayerListener can read, through getLoopCount, which kind of playback was
     * last requested.
     */
    private static int loopCount;
    private Player player;
    private VolumeControl volumeControl;
    private PlayerListener listener;
    private int[] trackSizes;
    private Thread loaderThread;
    private static String[][] trackFiles = {
            {"/0861_Props.mid", "audio/midi"},
            {"/end1.mid", "audio/midi"},
            {"/fx1.mid", "audio/midi"},
            {"/fx2.mid", "audio/midi"},
            {"/fx3.mid", "audio/midi"},
            {"/fx4.mid", "audio/midi"}
    };
    /**
     * Static cache shared by all instances and filled by run; a play call made before its track is
     * read has no data to play.
     */
    private static byte[][] trackData = new byte[trackFiles.length][];
    private static int trackTitle = 1;

    private static int trackFx1 = 2;
    private static int trackFx2 = 3;
    private static int trackFx3 = 4;
    private static int trackFx4 = 5;

    private static Random random = new Random();

    public MusicPlayer() {
        // Fixed buffer length per track: a longer resource is cut at that length, a shorter one
        // leaves trailing zeros.
        this.trackSizes = new int[]{3091, 703, 222, 161, 176, 224};
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    public final void run() {
        this.listener = new MusicPlayerListener(this);
        for (int i = 0; i < trackFiles.length; ++i) {
            try {
                // A failure on one track is printed and loading moves on to the next.
                final InputStream resourceAsStream = this.getClass().getResourceAsStream(trackFiles[i][0]);
                trackData[i] = new byte[this.trackSizes[i]];
                int offset = 0;
                int count;
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full or read returns 0 or less.
                while (offset < trackData[i].length
                        && (count = resourceAsStream.read(trackData[i], offset, trackData[i].length - offset)) > 0) {
                    offset += count;
                }
                resourceAsStream.close();
            } catch (final Exception ex) {
                System.out.println("Exception" + ex);
            }
        }
    }

    public final void playTitleLoop() {
        // -1 makes Player.setLoopCount repeat indefinitely.
        loopCount = -1;
        this.playTrack(0);
    }

    private void playTrack(final int n) {
        try {
            if (this.player != null) {
                System.out.println("closed");
                this.player.close();
            }
            (this.player = Manager.createPlayer(new ByteArrayInputStream(trackData[n]), "audio/midi")).prefetch();
            this.player.addPlayerListener(this.listener);
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100.
            this.volumeControl.setLevel(30);
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (final Exception ex) {
            System.out.println("NSound: play, exception" + ex);
            // stopMusic also sets loopCount to 1, so the listener will not try to restart a title
            // loop that failed.
            stopMusic();
        }
    }

    public final void stopMusic() {
        loopCount = 1;
        if (this.player != null) {
            try {
                this.player.close();
                this.player = null;
            } catch (final Exception ex) {
                System.out.println("MusicPlayer, stopAllMidi, exception" + ex);
            }
        }
    }

    public final void playIntroOnce() {
        loopCount = 1;
        this.playTrack(trackTitle);
    }

    public final void playRandomFx() {
        int i;
        // nextInt() % 4 lies in -3..3, and negating maps it to 0..3; for example -7 % 4 = -3
        // becomes 3.
        if ((i = MusicPlayer.random.nextInt() % 4) < 0) {
            i = -i;
        }
        switch (i) {
            case 0: {
                loopCount = 1;
                playTrack(trackFx1);
                break;
            }
            case 1: {
                loopCount = 1;
                playTrack(trackFx2);
                break;
            }
            case 2: {
                loopCount = 1;
                playTrack(trackFx3);
                break;
            }
            case 3: {
                loopCount = 1;
                playTrack(trackFx4);
                break;
            }
        }
    }

    static int getLoopCount() {
        return loopCount;
    }
}
