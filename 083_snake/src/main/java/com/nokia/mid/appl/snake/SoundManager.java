package com.nokia.mid.appl.snake;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one effect at a time. The MIDI clips get players once, at start, and the listener releases
 * a player when it stops on its own.
 */
public final class SoundManager implements PlayerListener {

  // Pairs of (offset, length) for each MIDI clip inside the "/sounds" resource
  private final int[] clipTable = { 0, 148, 148, 157, 305, 316, 621, 166, 787, 154, 941, 156, 1097, 238, 1335, 311, 1646, 317, 1963, 178, 2141, 388, 2529, 670 };

  private final String[] effectNames = { "speedup", "slowdown", "wallteleport", "randomwalls", "lengthreduce", "lengthincrease", "foodtimer", "timerincrease", "foodshower", "lightening",
      "snakedeath", "highscore" };

  private boolean initialised;
  
  private Player currentPlayer;

  private Sound beepSound;

  private boolean closeOnStop;

  private Player players[];

  private byte[][] extraClips;

  SoundManager() {
  }

  /**
   * Returns false if any read or player setup throws, in which case players may be only partly
   * filled. The beep tone is created either way.
   */
  public final boolean initialise2() {
    int i1, i2, i3;
    byte abyte0[][];
    InputStream dataStream;
    this.initialised = true;
    abyte0 = new byte[(i1 = clipTable.length / 2)][];
    try {
      dataStream = getClass().getResourceAsStream("/sounds");
      // Reads the clips back to back, ignoring the offsets. This relies on each offset being the
      // previous offset plus its length, e.g. 148 = 0 + 148 and 305 = 148 + 157.
      for (i2 = 0; i2 < i1; i2++) {
        // The length sits at odd index 2n+1, e.g. clip 3 has length clipTable[7] = 166.
        abyte0[i2] = new byte[clipTable[(i2 << 1) + 1]];
        new DataInputStream(dataStream).readFully(abyte0[i2]);
      }
      this.extraClips = new byte[0][];
      dataStream.close();
      this.players = new Player[abyte0.length];
      for (i3 = 0; i3 < abyte0.length; i3++) {
        InputStream inputStream = new ByteArrayInputStream(abyte0[i3]);
        this.players[i3] = Manager.createPlayer(inputStream, "audio/midi");
        this.players[i3].addPlayerListener(this);
        // Realized here so that playEffect only needs to prefetch and start.
        this.players[i3].realize();
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl) this.players[i3].getControl("VolumeControl")) != null) {
          volumeControl.setLevel(80);
        }
      }
    } catch (Exception e) {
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
      // A player that playEffect already replaced may still report stopping, and it must not clear
      // the newer one.
      if (player == this.currentPlayer) {
        this.currentPlayer.deallocate();
        if (this.closeOnStop) {
          this.closeOnStop = false;
          this.currentPlayer.close();
        }
        this.currentPlayer = null;
      }
    }
  }

  public final void playEffect(int i1) {
    try {
      // Stops the previous effect so that two never overlap.
      if (this.currentPlayer != null) {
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
    // Index 12 is the tone and clips are 0 to 11. The range check lets 12 through because
    // clipTable.length / 2 is 12.
    if (i1 == 12) {
      this.beepSound.play(1);
    } else if (i1 < 0 || i1 > (clipTable.length / 2)) {
      return;
    }
    if (i1 < this.players.length) {
      try {
        this.currentPlayer = this.players[i1];
        this.currentPlayer.prefetch();
        // Must be set before start so the clip plays once.
        this.currentPlayer.setLoopCount(1);
        this.currentPlayer.start();
        // Preloaded players are reused, so they are only deallocated, never closed.
        this.closeOnStop = false;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
    if (i1 < (clipTable.length / 2) && i1 >= (clipTable.length / 2)) {
      try {
        this.currentPlayer = Manager.createPlayer(this.effectNames[i1]);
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
