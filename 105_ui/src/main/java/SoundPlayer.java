/*
 * Holds the game's tunes as static tone sounds, which loadAll loads once, and plays them only
 * while soundOn is set. Each play method records its sound in currentSound, which
 * setSoundOn(false) and stopSound use to stop whatever was last started.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer {
  private static boolean soundOn = true;
  private static Sound titleSound;
  private static Sound startSound;
  private static Sound checkpointSound;
  private static Sound winnerSound;
  private static Sound loserSound;
  private static Sound currentSound = null;

  public static Sound loadSound(MIDlet parent, String filename, byte[] buffer) throws Exception {
    DataInputStream strm = new DataInputStream(parent.getClass().getResourceAsStream(filename));
    // A single read fills at most the buffer; the bytes read are copied to an exact-size array
    // because the same 1000-byte buffer is reused for each file.
    int read = strm.read(buffer);
    byte[] temp = new byte[read];
    System.arraycopy(buffer, 0, temp, 0, temp.length);
    Sound returnSound = new  Sound(temp, Sound.FORMAT_TONE);
    strm.close();
    return returnSound;
  }

  public static void loadAll(MIDlet parent) {
    try  {
      // Files load in order inside one try block, so after a failure is printed the files that
      // follow are not loaded.
      byte[] buffer = new byte[1000];
      titleSound = loadSound(parent, "/title.ott", buffer );
      startSound = loadSound(parent, "/startlights.ott", buffer );
      checkpointSound = loadSound(parent, "/checkpoint.ott", buffer );
      winnerSound = loadSound(parent, "/winner.ott", buffer );
      loserSound = loadSound(parent, "/loser.ott", buffer );
    }
    catch(Exception e) {
      e.printStackTrace();
    }

  }

  public static void setSoundOn(boolean soundOn) {
    SoundPlayer.soundOn = soundOn;

    // Turning sound off stops the last sound but keeps currentSound; stopSound also clears it.
    if(!soundOn) {
      // stop current
      if (currentSound != null) currentSound.stop();
    }
  }

  public static void playTitle() {
    // The title tune is played with a loop count of 2; the other tunes use 1.
    if(soundOn) {
      // play the sound
      titleSound.play(2);
      currentSound = titleSound;

    }
  }

  public static void stopSound() {
    if(currentSound != null) {
      currentSound.stop();
      currentSound = null;
    }
  }

  public static void playStart() {
    if(soundOn) {
      // play the sound
      startSound.play(1);
      currentSound = startSound;
    }
  }

  public static void playCheckpoint() {
    if(soundOn) {
      // play the sound
      checkpointSound.play(1);
      currentSound = checkpointSound;
    }
  }

  public static void playWinner() {
    if(soundOn) {
      // play the sound
      winnerSound.play(1);
      currentSound = winnerSound;
    }
  }

  public static void playLoser() {
    if(soundOn) {
      // play the sound
      loserSound.play(1);
      currentSound = loserSound;
    }
  }
}
