package com.nokia.mid.appl.ringtone;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.amms.GlobalManager;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Ringtone player.
 *
 */
public final class RingtonePlayer 
{
	/** Player which plays current ringtone. */
	private Player player;

	/** Control to stop playing ringtone. */
	private StopTimeControl stopControl;

	/** Control to set volume in ringtone player. */
	private VolumeControl volumeProp;

	/** Global volume control. */
	private VolumeControl globalVolume;

	/** Ringtone volume. */
	private int volumeLevel;

	/** If volume was adjusted. */
	private boolean volumeApplied;

	/** Timer for controlling playing. */
	private Timer fadeTimer;

	/** Task for controlling playing. */
	private VolumeStepTask fadeTask;

	/** Ringtone duration. */
	private long duration = -1;

	/** Creates new ringtone player. */
	public RingtonePlayer () 
	{
		// Without the AMMS classes, volumeApplied is set, so play() never touches globalVolume.
		try 
		{
			globalVolume = ((VolumeControl) GlobalManager.getControl("VolumeControl"));
		} 
		catch (NoClassDefFoundError e) 
		{
			volumeApplied = true;
			e.printStackTrace();
		}
	}

	/** Initializes player for current ringtone.
	 * @param source full name of ringtone
	 * @return duration of ringtone
	 */
	public final long openMedia (String source) throws IOException, MediaException
	{
		// Any previous player is closed first. Controls are fetched after realize() and the
		// duration after prefetch(); getDuration() returns -1 when it is unknown.
		duration = -1;
		if (player != null) 
		{
			player.close();
			player = null;
		}

		player = Manager.createPlayer (source);
		player.realize ();
		
		stopControl = (StopTimeControl)player.getControl("StopTimeControl");
		volumeProp = (VolumeControl)player.getControl("VolumeControl");

		player.prefetch ();
		duration = player.getDuration ();
		
		return duration;
	}

	/** Sets volume for playing ringtone.
	 * @param level new volume level.
	 */
	public final void setVolumeLevel (int level) 
	{
		volumeLevel = level;
	}

	/** Plays current ringtone.
	 * @param from start point
	 * @param to end point
	 * @param state mode of playing: negative fades in, positive fades out, 0 - no fading
	 */
	public final void play (long from, long to, int state) throws MediaException
	{
		stop ();

		// The global volume is applied only once per instance.
		if (!volumeApplied) {
			// A negative level takes the ringing volume step as an index into the five-entry
			// table; a negative step leaves the global volume untouched.
			if (volumeLevel < 0) {
				int[] volume = {10, 30, 50, 70, 100};
				RingVolumeReader reader = new RingVolumeReader ();

				// Map the read volume step to a level
				int ringVol = reader.getRingingVolume ();
				if (ringVol >= 0) {
					volumeLevel = volume[ringVol];
					globalVolume.setLevel (volumeLevel);
				}
			} else {
				globalVolume.setLevel (volumeLevel);				
			}
			
			volumeApplied = true;
		}

		// from and to are applied only inside the duration; otherwise the player keeps its current
		// media time and stop time.
		if (from >= 0 && from < duration) 
			player.setMediaTime (from);
		
		if (to > 0 && to <= duration) 
			stopControl.setStopTime (to);


		// Fading in starts from the lowest volume.
		if (state < 0)
			volumeProp.setLevel (1);
		else
			volumeProp.setLevel (100);

		player.start ();

		// state < 0 steps by +1 starting at once, and state > 0 steps by -1 starting after 2 s;
		// ticks are 10 ms apart.
		if (state != 0) 
		{
			int delta = -1;
			int delay = 2000;
			
			// Fading in starts at once.
			if (state < 0)
			{
				delta = 1;
				delay = 1;
			}
			
			fadeTask = new VolumeStepTask (this, delta);
			fadeTimer = new Timer ();
			fadeTimer.schedule (fadeTask, delay, 10);
		}
	}

	/** Stops current ringtone. */
	public final void stop () 
	{
		// Stops player
		if (player != null) 
		{
			// The fade timer is cancelled first, and player.stop() is called only in the STARTED
			// state.
			cancelFade ();
			try 
			{
				if (player.getState () == Player.STARTED)
					player.stop ();
			} 
			catch (MediaException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/** Gets time position in playing ringtone. 
	 * @return current time in playing ringtone.
	 */
	public final long getMediaTime ()
	{
		return player.getMediaTime ();
	}

	/** Gets state of playing ringtone. 
	 * @return state of the player.
	 */
	public final int getState ()
	{
		return player.getState ();
	}

	final VolumeControl getVolumeControl ()
	{
		return volumeProp;
	}

	final void cancelFadeOf ()
	{
		cancelFade ();
	}

	private void cancelFade () 
	{
		if (fadeTimer != null) 
		{
			fadeTimer.cancel ();
			fadeTimer = null;
		}
	}
}
