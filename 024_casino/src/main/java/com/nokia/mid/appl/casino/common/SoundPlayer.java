/*
 * Holds five MIDI players created once from /midi/ resources and starts one by number while
 * enabled is true. Numbers 0 to 4 pick select, beep-lo, win, beep-hi and up; any other number
 * plays nothing. Each player gets its own MediaEndListener.
 */
package com.nokia.mid.appl.casino.common;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
	public static boolean enabled = true;
	public static Player selectPlayer = null;
	public static Player beepLowPlayer = null;
	public static Player winPlayer = null;
	public static Player beepHighPlayer = null;
	public static Player upPlayer = null;
  /**
   * If one resource fails, the players made before it are kept, the rest stay null and the
   * exception is swallowed.
   */
  public SoundPlayer() {
  
    try {
      selectPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream("/midi/select.mid"), "audio/midi");
			selectPlayer.addPlayerListener(new MediaEndListener());
      beepLowPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream("/midi/beep-lo.mid"), "audio/midi");
			beepLowPlayer.addPlayerListener(new MediaEndListener());
      winPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream("/midi/win.mid"), "audio/midi");
			winPlayer.addPlayerListener(new MediaEndListener());
      beepHighPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream("/midi/beep-hi.mid"), "audio/midi");
			beepHighPlayer.addPlayerListener(new MediaEndListener());
  		upPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream("/midi/up.mid"), "audio/midi");
			upPlayer.addPlayerListener(new MediaEndListener());
		} catch (Exception e) {
		
		}
  }
  
  
  /**
   * A player already started returns at once, and a null player throws inside the try, so a
   * missing sound stays silent.
   */
  public static void playSound(int number) {
    if (enabled) {
			try {      
			        switch (number) {
			        case 0:
				                selectPlayer.start();
				                break;
			        case 1:
				                beepLowPlayer.start();
				                break;
			        case 2:
				                winPlayer.start();
				                break;
			        case 3:
				                beepHighPlayer.start();
				                break;
			        case 4:
					        upPlayer.start();					        
					        break;
					        }
				} catch (Exception e) {
				}				
			}
	}
	/**
	 * A deallocated player returns to REALIZED and can be started again; unrealized or realized
	 * players are left as they are.
	 */
	public static void releasePlayer(Player sound) {
		try {
			// Stopping first moves a started player to PREFETCHED, so the second check also
			// deallocates it.
			if(sound.getState() == Player.STARTED) sound.stop();			
			if(sound.getState() == Player.PREFETCHED) sound.deallocate();			
		} catch (Exception e) {
		}			
	}
}
