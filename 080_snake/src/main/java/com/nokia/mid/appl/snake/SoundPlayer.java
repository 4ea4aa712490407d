/*
 * Loads twelve MIDI clips from the /sounds resource into realized Players and plays one at a time,
 * with currentPlayer holding the one in use. playSound and stopSound stop and deallocate the
 * previous player before anything new starts. playerUpdate deallocates a player when it finishes
 * on its own. Track 12 plays a short tone through a Sound object instead of a Player, and
 * needsClose marks a player that must be closed rather than kept for reuse.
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

public class SoundPlayer implements PlayerListener {

	Sound sound;

	private Player players[];
	private byte effectData[][];
	private Player currentPlayer;

	private boolean ready;
	private boolean needsClose;


	public final int totalSoundSize = 3199;
	public final int speedupLength = 148;
	public final int slowdownLength = 157;
	public final int wallTeleportLength = 316;
	public final int randomWallsLength = 166;
	public final int lengthReduceLength = 154;
	public final int lengthIncreaseLength = 156;
	public final int foodTimerLength = 238;
	public final int timerIncreaseLength = 311;
	public final int foodShowerLength = 317;
	public final int lighteningLength = 178;
	public final int snakeDeathLength = 388;
	public final int highscoreLength = 670;
	/**
	 * Each offset equals the previous offset plus its length, e.g. 148+157=305 for wallteleport.
	 */
	public final int speedupOffset = 0;
	public final int slowdownOffset = 148;
	public final int wallTeleportOffset = 305;
	public final int randomWallsOffset = 621;
	public final int lengthReduceOffset = 787;
	public final int lengthIncreaseOffset = 941;
	public final int foodTimerOffset = 1097;
	public final int timerIncreaseOffset = 1335;
	public final int foodShowerOffset = 1646;
	public final int lighteningOffset = 1963;
	public final int snakeDeathOffset = 2141;
	public final int highscoreOffset = 2529;

	/**
	 * Holds one offset and length pair per clip, in the same order as soundNames and the track
	 * numbers. loadSounds uses only the lengths and reads the clips back to back.
	 */
	private final int soundTable[] = {
	  0, 148, //offset, length
	  148, 157,
	  305, 316,
	  621, 166,
	  787, 154,
	  941, 156,
	  1097, 238,
	  1335, 311,
	  1646, 317,
	  1963, 178,
	  2141, 388,
	  2529, 670
	};

	private final String soundNames[] = {
	  "speedup",
	  "slowdown",
	  "wallteleport",
	  "randomwalls",
	  "lengthreduce",
	  "lengthincrease",
	  "foodtimer",
	  "timerincrease",
	  "foodshower",
	  "lightening",
	  "snakedeath",
	  "highscore"
	};

	SoundPlayer() {
	}

	public boolean loadSounds() {
		ready = true;
		// 12 clips, half of the 24 table entries.
		int n = (soundTable.length >> 1) - 0;

		byte data1[][] = new byte[n][];

		try {
			InputStream inStream = getClass().getResourceAsStream("/sounds");

			for (int i = 0; i < n; i++) {
				data1[i] = new byte[soundTable[(i << 1) + 1]];
				// readFully demands exactly the clip's length, so a short resource throws and
				// loadSounds returns false.
				new DataInputStream(inStream).readFully(data1[i]);
			}//for

			effectData = new byte[0][];
			for (int i = 0; i < effectData.length; i++) {
				effectData[i] = new byte[soundTable[((n + i) << 1) + 1]];
				inStream.read(effectData[i]);
			}//for

			inStream.close();

			players = new Player[data1.length];
			for (int i = 0; i < data1.length; i++) {
				ByteArrayInputStream in = new ByteArrayInputStream(data1[i]);
				players[i] = Manager.createPlayer(in, "audio/midi");
				players[i].addPlayerListener(this);
				// Each player is realized here, so later playSound calls need only prefetch and
				// start it. The volume is set to 80 only where the player offers a VolumeControl.
				players[i].realize();

				VolumeControl volControl;
				if ((volControl = (VolumeControl)players[i].getControl("VolumeControl")) != null) {
					volControl.setLevel(80);
				}//if
			}//for

			data1 = null;
		} catch (Exception ex) {
			ready = false;
			System.out.println("initialise()");
			ex.printStackTrace();
		}//catch

		// Created after the try, so the tone exists even when clip loading failed.
		sound = new Sound(1760, 100L);
		sound.setGain(80);

		return ready;
	}//loadSounds()

	/**
	Listens for events coming from this or other players.

	@param player Player which generated the event.
	@param eventData Event which occurred.
	@param objEvent Data relating to the actual event.
	*/
	public void playerUpdate(Player player, String eventData, Object objEvent) {
		// Only a stop of the current player that has not been started again counts, so a late
		// event from an earlier play cannot clear the one now playing.
		if ((eventData == PlayerListener.STOPPED) && player == currentPlayer
				&& player.getState() != Player.STARTED) {
			// Frees the finished player's resources. It stays realized for reuse unless needsClose
			// asks for it to be closed.
			currentPlayer.deallocate();
			if (needsClose) {
				needsClose = false;
				currentPlayer.close();
			}//if

			currentPlayer = null;
		}//if
	}//playerUpdate()

	/**
	 * Stops whatever is playing first, so at most one clip sounds at a time. Track 12 plays the
	 * tone, and tracks below 0 or above 12 are ignored. Tracks 0 to 11 start the preloaded player
	 * once, with needsClose false so the player is kept for later calls.
	 */
	public void playSound(int track) {
		try {
			//stop the current player
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer.deallocate();
				if (needsClose) {
					needsClose = false;
					currentPlayer.close();
				}//if

				currentPlayer = null;
			}//if
		} catch (Exception ex) {
			//ignore
			ex.printStackTrace();
		}//catch

		if (track == 12) {
			sound.play(1);
		} else if (track < 0 || track > (soundTable.length >> 1)) {
			return;
		}//if

		if (track < players.length) {
			try {
				currentPlayer = players[track];
				// prefetch before start acquires again the resources freed by an earlier
				// deallocate.
				currentPlayer.prefetch();
				currentPlayer.setLoopCount(1);
				currentPlayer.start();
				needsClose = false;
			} catch (Exception ex) {
				//ignore
				ex.printStackTrace();
			}//catch
		} else if (track >= (soundTable.length >> 1) - 0 && track < soundTable.length >> 1) {
			try {
				currentPlayer = Manager.createPlayer(soundNames[track]);
				currentPlayer.realize();

				VolumeControl volControl;
				if ((volControl = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null) {
					volControl.setLevel(80);
				}//if

				currentPlayer.prefetch();
				currentPlayer.setLoopCount(1);
				currentPlayer.start();
				needsClose = true;
			} catch (Exception ex) {
				//ignore
				ex.printStackTrace();
			}//catch
		}//if
	}//playSound()

	public void stopSound() {
		if (currentPlayer != null) {
			try {
				//stop the current player
				currentPlayer.stop();
				currentPlayer.deallocate();
				if (needsClose) {
					needsClose = false;
					currentPlayer.close();
				}//if
			} catch (Exception ex) {
				//ignore
				ex.printStackTrace();
			}//catch

			// currentPlayer is cleared even if stop or close threw, so the next play does not
			// touch a half-stopped player.
			currentPlayer = null;
		}//if
	}//stopSound()

}//class SoundPlayer
