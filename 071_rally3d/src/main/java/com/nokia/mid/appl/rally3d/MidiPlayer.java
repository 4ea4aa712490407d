/*
 * Plays sound tracks from a list of up to eight resource paths on a background thread. The
 * constructor first checks that the media API can open and prefetch /midi/check.mid. Any failure
 * of that check is rethrown unchecked, so construction fails; otherwise the thread is started.
 * Callers request a track by index through onKey, and run picks up the request, replaces the
 * current Player and starts it at volumeLevel. trackIndex is the only handoff between them, and -1
 * means nothing is pending.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends GameState implements Runnable
{

	private String[] trackPaths;
	private String[] trackTypes;
	private int trackIndex;
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * Applied to each new player once it has started; VolumeControl levels run from 0 to 100.
	 */
	private int volumeLevel = 99;

	protected final void addTrack(String path, String type)
	{
		// At most 8 tracks, the size of both arrays; further calls are dropped without notice.
		if(index < 8)
		{
			trackPaths[index] = path;
			trackTypes[index] = type;
			index++;
		}
	}

	MidiPlayer()
	{
		trackPaths = new String[8];
		trackTypes = new String[8];
		try
		{
			InputStream checkStream = null;
			try
			{
				// Fails at once when the media API is absent, landing in the
				// ClassNotFoundException branch.
				Class.forName("javax.microedition.media.Player");
				checkStream = getClass().getResourceAsStream("/midi/check.mid");
				player = Manager.createPlayer(checkStream, "audio/midi");
				player.realize();
				player.prefetch();
				// The probe player is closed right away; only whether realize and prefetch succeed
				// matters.
				player.close();
				active = true;
			}
			catch (ClassNotFoundException ex)
			{
				active = false;
				if (checkStream != null)
				{
					try
					{
						checkStream.close();
					}
					catch (Exception _ex) {
					}
					checkStream = null;
				}
				if (player != null)
				{
					try
					{
						player.close();
					}
					catch (Exception _ex) {
					}
					player = null;
				}
				// The three messages differ only by which probe step failed; this checked
				// exception leaves the constructor through the outer catch and rethrow.
				throw new Exception("Player not ready 1");
			}
			catch (IOException ex)
			{
				active = false;
				if (checkStream != null)
				{
					try
					{
						checkStream.close();
					}
					catch (Exception _ex) {
					}
					checkStream = null;
				}
				if (player != null)
				{
					try
					{
						player.close();
					}
					catch (Exception _ex) {
					}
					player = null;
				}
				throw new Exception("Player not ready 2");
			}
			catch (MediaException ex)
			{
				active = false;
				if (checkStream != null)
				{
					try
					{
						checkStream.close();
					}
					catch (Exception _ex) {
					}
					checkStream = null;
				}
				if (player != null)
				{
					try
					{
						player.close();
					}
					catch (Exception _ex) {
					}
					player = null;
				}
				throw new Exception("Player not ready 3");
			}
			finally {
				if (checkStream != null)
				{
					try
					{
						checkStream.close();
					}
					catch (Exception _ex) {
					}
				}

				if (player != null)
				{
					try
					{
						player.close();
					}
					catch (Exception _ex) {
					}
					player = null;
				}
			}
			player = null;
			volumeControl = null;
			trackIndex = -1;
			index = 0;
			Thread thread;
			(thread = new Thread(this)).start();
		}
		catch (Throwable throwable)
		{
			// rethrow lets a checked exception leave a constructor that has no throws clause,
			// throwing the original throwable unchanged.
			throw rethrow(throwable);
		}
	}

	private void closePlayer()
	{
		if(player != null)
		{
			try
			{
				// stop and close sit in separate tries so that a failed stop does not skip close.
				player.stop();
			}
			catch(java.lang.Exception exception) { }
			try
			{
				player.close();
			}
			catch(java.lang.Exception exception1) { }
			if(volumeControl != null)
				volumeControl = null;
			player = null;
		}
	}

	protected final void reset2()
	{
		trackIndex = -1;
		// With index at 0, onKey ignores every request until addTrack registers tracks again.
		index = 0;
		closePlayer();
		System.gc();
	}

	final void onKey(int i)
	{
		// Only records the request; run picks it up within one polling pass.
		if(visible && i < index)
			trackIndex = i;
	}

	final void reset()
	{
		closePlayer();
	}

	final int getSelection()
	{
		// Returns 0 while a player is in the STARTED state, otherwise -1.
		if(player != null && player.getState() == Player.STARTED)
			return 0;
		return -1;
	}

	public void run()
	{
		do
		{
			int track = trackIndex;
			if(track > -1)
			{
				// Cleared before loading, so a request made while this one loads is kept for the
				// next pass.
				trackIndex = -1;
				closePlayer();
				String path = trackPaths[track];
				String type = trackTypes[track];
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
				}
				catch(java.lang.Exception exception) { }
				// Each step has its own try, so a failed step does not stop later ones; if
				// createPlayer failed, player is null and each step throws and is skipped.
				try
				{
					player.realize();
				}
				catch(java.lang.Exception exception) { }
				try
				{
					player.prefetch();
				}
				catch(java.lang.Exception exception) { }
				try
				{
					player.start();
				}
				catch(java.lang.Exception exception) { }
				try
				{
					if(player != null)
					{
						volumeControl = (VolumeControl)player.getControl("VolumeControl");
						if(volumeControl != null)
							volumeControl.setLevel(volumeLevel);
					}
				}
				catch(java.lang.Exception exception) { }
				// Skips the sleep so another pending request is handled at once.
				continue; 
			}
			try
			{
				// Idle polling every 100 ms; the loop has no exit.
				Thread.sleep(100L);
			}
			catch(InterruptedException interruptedexception) { }
		} while(true);
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
