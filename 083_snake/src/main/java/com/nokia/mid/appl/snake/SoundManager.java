/*
 * Plays short sound clips on a single playback channel. initialise2 reads the clips from one
 * resource, makes a realized MIDI player for each and sets the volume to 80. playEffect stops
 * whatever is playing and then starts the chosen clip once, or sounds a beep for effect 12. Both
 * currentPlayer and closeOnStop are shared by playEffect, stopEffect and the end-of-media
 * callback, and each of them releases the old player the same way.
 */
package com.nokia.mid.appl.snake;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

  // Pairs of (offset, length) for each MIDI clip inside the "/sounds" resource
  private final int[] clipTable = { 0, 148, 148, 157, 305, 316, 621, 166, 787, 154, 941, 156, 1097, 238, 1335, 311, 1646, 317, 1963, 178, 2141, 388, 2529, 670 };

  private final String[] effectNames = { "speedup", "slowdown", "wallteleport", "randomwalls", "lengthreduce", "lengthincrease", "foodtimer", "timerincrease", "foodshower", "lightening",
      "snakedeath", "highscore" };

  private boolean initialised;
  
  private Player currentPlayer;

  private Sound beepSound;

  /**
   * True only for a player made on demand; players preloaded by initialise2 are deallocated but
   * kept so they can be used again.
   */
  private boolean closeOnStop;

  private Player players[];

  private byte[][] extraClips;

  SoundManager() {
  }

  /**
   * Must be called before playEffect, since that method reads players.
   */
  public final boolean initialise2() {
    int clipCount, clip, index;
    byte clips[][];
    InputStream dataStream;
    this.initialised = true;
    clips = new byte[(clipCount = clipTable.length / 2)][];
    try {
      dataStream = getClass().getResourceAsStream("/sounds");
      for (clip = 0; clip < clipCount; clip++) {
        // Clips are read one after another using only their lengths, so the table order must match
        // the stored order; each offset equals the sum of the earlier lengths (0 + 148 = 148, then
        // 148 + 157 = 305).
        clips[clip] = new byte[clipTable[(clip << 1) + 1]];
        new DataInputStream(dataStream).readFully(clips[clip]);
      }
      this.extraClips = new byte[0][];
      dataStream.close();
      this.players = new Player[clips.length];
      for (index = 0; index < clips.length; index++) {
        InputStream inputStream = new ByteArrayInputStream(clips[index]);
        this.players[index] = Manager.createPlayer(inputStream, "audio/midi");
        this.players[index].addPlayerListener(this);
        this.players[index].realize();
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl) this.players[index].getControl("VolumeControl")) != null) {
          volumeControl.setLevel(80);
        }
      }
    } catch (Exception e) {
      // On failure the method reports false and players may be only partly filled, but the beep
      // below is still created.
      this.initialised = false;
      System.out.println("initialise()");
      e.printStackTrace();
    }
    this.beepSound = new Sound(1760, 100L);
    this.beepSound.setGain(80);
    return this.initialised;
  }

  public final void playerUpdate(Player player, String str, Object eventData) {
    // Matches only the end-of-media event, which a player posts when it finishes on its own and not
    // after stop().
    if (PlayerListener.END_OF_MEDIA.equals(str)) {
      if (player == this.currentPlayer) {
        this.currentPlayer.deallocate();
        if (this.closeOnStop) {
          this.closeOnStop = false;
          // Only a player made on demand is closed; a preloaded one stays realized so it can be
          // reused.
          this.currentPlayer.close();
        }
        this.currentPlayer = null;
      }
    }
  }

  public final void playEffect(int effect) {
    try {
      if (this.currentPlayer != null) {
        // Only one clip plays at a time, so any running player is stopped and released before the
        // new effect starts.
        this.currentPlayer.stop();
        this.currentPlayer.deallocate();
        if (this.closeOnStop) {
          this.closeOnStop = false;
          this.currentPlayer.close();
        }
        this.currentPlayer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (effect == 12) {
      // With 12 preloaded players, effect 12 matches no player index, so only the beep sounds.
      this.beepSound.play(1);
    } else if (effect < 0 || effect > (clipTable.length / 2)) {
      return;
    }
    if (effect < this.players.length) {
      try {
        this.currentPlayer = this.players[effect];
        this.currentPlayer.prefetch();
        // A loop count of 1 plays the clip once, and closeOnStop stays false so the preloaded
        // player is kept.
        this.currentPlayer.setLoopCount(1);
        this.currentPlayer.start();
        this.closeOnStop = false;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
    if (effect < (clipTable.length / 2) && effect >= (clipTable.length / 2)) {
      try {
        this.currentPlayer = Manager.createPlayer(this.effectNames[effect]);
        this.currentPlayer.realize();
        VolumeControl v;
        if ((v = (VolumeControl) this.currentPlayer.getControl("VolumeControl")) != null) {
          v.setLevel(80);
        }
        this.currentPlayer.prefetch();
        this.currentPlayer.setLoopCount(1);
        this.currentPlayer.start();
        this.closeOnStop = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
  }

  public final void stopEffect() {
    // Releases the playing clip the same way playEffect does, then clears currentPlayer so that a
    // later end-of-media event for it is ignored.
    if (this.currentPlayer != null) {
      try {
        this.currentPlayer.stop();
        this.currentPlayer.deallocate();
        if (this.closeOnStop) {
          this.closeOnStop = false;
          this.currentPlayer.close();
        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }
      this.currentPlayer = null;
    }
  }
}
