package com.nokia.mid.appl.snake;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * SnakeDevice implementation for tone devices
 */
public class ToneDevice implements SnakeDevice {
  private boolean soundEnabled = true;
  private boolean lightsEnabled = true;
  private boolean vibraEnabled = true;
  /**
   * After initialise, entry 12 is always the 1760 Hz tone.
   */
  private Sound sounds[];

  ToneDevice() {
  }

  /**
   * Initialise device
   *
   * @return boolean true if all is OK
   */
  public boolean initialise() {
    try {
      InputStream input = this.getClass().getResourceAsStream("/sounds.nok");
      sounds = new Sound[13];
      for (int i = 0; i < sounds.length; i++) {
        // Each record is a 2-byte little-endian length followed by that many bytes of tone data.
        int length = (short) ((short) (input.read()) | (((short) (input.read()) & 255) << 8));
        byte tempData[] = new byte[length];
        new DataInputStream(input).readFully(tempData);
        sounds[i] = new Sound(tempData, Sound.FORMAT_TONE);
        sounds[i].setGain(100);
      }
      input.close();
      // Build an extra sound, 1760 Hz
      sounds[12] = new Sound(1760, 100);
      sounds[12].setGain(200);
      soundEnabled = true;
    }
    catch (Exception e) {
      soundEnabled = false;
    }
    return soundEnabled;
  }

  /**
   * Play sound effect.
   */
  public void playSFX(int track) {
    // track indexes sounds, 0..12.
    if (soundEnabled)
      sounds[track].play(1);
  }

  /**
   * Play background.
   */
  public void playBackground() {
  }

  /**
   * Stop sound effect.
   */
  public void stopSFX() {
    if (soundEnabled) {
      for (int i = 0; i < sounds.length; i++)
        sounds[i].stop();
    }
  }

  /**
   * Stop background.
   */
  public void stopBackground() {
  }

  /**
   * Set lights
   *
   * @param turnOn which lights
   * @param intensity light level
   */
  public void setLights(int turnOn, int intensity) {
    // The first IllegalArgumentException turns lights off for this object's lifetime, and later
    // calls do nothing.
    if (lightsEnabled) {
      try {
        DeviceControl.setLights(turnOn, intensity);
      }
      catch (IllegalArgumentException e) {
        lightsEnabled = false;
      }
    }
  }

  /**
   * Start vibra
   *
   * @param intensity vibration strength
   * @param howLong time in milliseconds
   */
  public void startVibra(int intensity, long howLong) {
    // Any failure disables vibration permanently, which also makes stopVibra do nothing.
    if (vibraEnabled) {
      try {
        DeviceControl.startVibra(intensity, howLong);
      }
      catch (Exception e) {
        vibraEnabled = false;
      }
    }
  }

  /**
   * Stop vibra
   */
  public void stopVibra() {
    if (vibraEnabled)
      DeviceControl.stopVibra();
  }
}
