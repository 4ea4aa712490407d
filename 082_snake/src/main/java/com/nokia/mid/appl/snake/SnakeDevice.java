package com.nokia.mid.appl.snake;

/**
 * Generic device interface for the game
 */
public interface SnakeDevice {
  /**
   * Initialise device
   *
   * @return boolean true if all is OK
   */
  public boolean initialise();

  /**
   * Play sound effect.
   */
  public void playSFX(int track);

  /**
   * Play background.
   */
  public void playBackground();

  /**
   * Stop sound effect.
   */
  public void stopSFX();

  /**
   * Stop background.
   */
  public void stopBackground();

  /**
   * Set lights
   *
   * @param turnOn which lights
   * @param intensity light level
   */
  public void setLights(int turnOn, int intensity);

  /**
   * Start vibra
   *
   * @param intensity vibration strength
   * @param howLong time in milliseconds
   */
  public void startVibra(int intensity, long howLong);

  /**
   * Stop vibra
   */
  public void stopVibra();
}
