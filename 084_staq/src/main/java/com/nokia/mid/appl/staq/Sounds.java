/*
 * Loads eight tone sounds from resources and plays them through static methods, so no instance is
 * needed. initialize must run before any play method, since each one calls play on a loaded Sound.
 * sm_currentSound holds the sound started last, so stopping and disabling act on that one sound
 * only.
 */
package com.nokia.mid.appl.staq;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public class Sounds
{
	//******************************************************************************
	// Data
	//******************************************************************************

	private static boolean sm_soundsEnabled = true;
	private static Sound sm_title;
	private static Sound sm_end1;
	private static Sound sm_end2;
	private static Sound sm_end3;
	private static Sound sm_removeArea1;
	private static Sound sm_removeArea2;
	private static Sound sm_removeArea3;
	private static Sound sm_removeArea4;
	private static Sound sm_currentSound = null;
	private static Random sm_random = new Random();

	//******************************************************************************
	// Read sound
	//******************************************************************************

	public static Sound readSound( MIDlet midlet, String filename, byte [] buffer )
		throws Exception
	{
		// The file is read in chunks through the buffer until the stream ends.
		DataInputStream s;
		s = new DataInputStream( midlet.getClass().getResourceAsStream( filename ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n;
		while( ( n = s.read( buffer ) ) != -1 )
			out.write( buffer, 0, n );
		// The Sound is built from the complete collected bytes in tone format, so the caller's
		// buffer is free to be reused for the next file.
		byte [] buffer2 = out.toByteArray();
		Sound sound = new Sound( buffer2, Sound.FORMAT_TONE );
		s.close();
		return sound;
	}

	//******************************************************************************
	// Initialize
	//******************************************************************************

	public static void initialize( MIDlet midlet )
	{
		try
		{
			// One 1000-byte buffer serves all eight loads. An exception from any file ends the
			// block, so the files after it are not loaded.
			byte [] buffer = new byte[ 1000 ];
			sm_title = readSound( midlet, "/title.ott", buffer );
			sm_end1 = readSound( midlet, "/end1.ott", buffer );
			sm_end2 = readSound( midlet, "/end2.ott", buffer );
			sm_end3 = readSound( midlet, "/end3.ott", buffer );
			sm_removeArea1 = readSound( midlet, "/fx1.ott", buffer );
			sm_removeArea2 = readSound( midlet, "/fx2.ott", buffer );
			sm_removeArea3 = readSound( midlet, "/fx3.ott", buffer );
			sm_removeArea4 = readSound( midlet, "/fx4.ott", buffer );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	//******************************************************************************
	// Sound controls
	//******************************************************************************

	public static void stopTitle()
	{
		// Stops whichever sound was started last, not only the title, and clears it, so a second
		// call does nothing.
		if( sm_currentSound != null )
		{
			sm_currentSound.stop();
			sm_currentSound = null;
		}
	}
	public static void enableSounds( boolean enabled )
	{
		sm_soundsEnabled = enabled;
		// Disabling stops the current sound but keeps the reference to it.
		if( sm_soundsEnabled == false && sm_currentSound != null )
			sm_currentSound.stop();
	}
	public static void playTitle()
	{
		if( sm_soundsEnabled )
		{
			// The title plays with a loop count of 2; each other sound uses 1.
			sm_title.play( 2 );
			sm_currentSound = sm_title;
		}
	}
	public static void playEnd1()
	{
		if( sm_soundsEnabled )
		{
			sm_end1.play( 1 );
			sm_currentSound = sm_end1;
		}
	}
	public static void playEnd2()
	{
		if( sm_soundsEnabled )
		{
			sm_end2.play( 1 );
			sm_currentSound = sm_end2;
		}
	}
	public static void playEnd3()
	{
		if( sm_soundsEnabled )
		{
			sm_end3.play( 1 );
			sm_currentSound = sm_end3;
		}
	}
	public static void playRemoveArea()
	{
		if( sm_soundsEnabled )
		{
			int max = 4;
			// nextInt can be negative, so the remainder lies in -3..3, and the negation below
			// folds it into 0..3. For example, -7 % 4 is -3, which becomes 3.
			int n = sm_random.nextInt() % max;
			if( n < 0 )
				n = -n;
			switch( n )
			{
			case 0: sm_removeArea1.play( 1 ); sm_currentSound = sm_removeArea1; break;
			case 1: sm_removeArea2.play( 1 ); sm_currentSound = sm_removeArea2; break;
			case 2: sm_removeArea3.play( 1 ); sm_currentSound = sm_removeArea3; break;
			case 3: sm_removeArea4.play( 1 ); sm_currentSound = sm_removeArea4; break;
			}
		}
	}

}
