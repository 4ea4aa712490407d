import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class GameEffects{


	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = false;
	private static boolean lightsEnabled = false;
	
	/* Our array of sound players */
	private static Sound [] sounds;
	
	/* This is the index of the last sound played */
	private static int currentSoundIndex;

	/**
	 * Constructor
	 */
	protected GameEffects(short mode){
		/* Allocate the sound slots, then load the sound and vibration states from rms */
		sounds = new Sound[mode];
		loadSettings();
	}

	/**
	 * Loads a sound from the sound data file into its slot
	 * @param aSound The id for the sound to load
	 */
private static void loadSound(int aSound)
{
  try
  {
    //load offset map from jar file
    DataInputStream dis = Storage.openResource("/sound.dat");
    int count = dis.readInt();
    int offsets[] = new int[ count +1 ];
    for( int i = 0; i < offsets.length; i++ )
      offsets[i] = dis.readInt();
      
    //load sound data
    byte data[] = new byte[offsets[aSound + 1] - offsets[aSound]];
    dis.skip(offsets[aSound]);  
       
    dis.read( data );
    //create sound 
  	sounds[aSound] = new Sound(data, 1);
  	sounds[aSound].init(data, 1);
  	sounds[aSound].setGain(200);
    dis.close();
  }catch( Exception e){}
}
	/**
	 * Loads and plays a sound
	 * @param aSound The id for the sound to play
	 * @param ifLooping looping flag; both cases call play the same way
	 */
	public final static void playSound( int aSound, boolean ifLooping)
	{
		if(soundEnabled)
		{
			try
			{
				if( sounds[ aSound ] == null )
					loadSound( aSound );

				if( ifLooping )
					sounds[aSound].play(aSound);
				else
					sounds[aSound].play(aSound);

				currentSoundIndex = aSound;
			}
			catch( Exception e ) {}
		}
	}

	/**
	 * Stops the specified sound if it was the last one played
	 * @param aSound - The sound type to stop playing
	 */
	public final static void stopSound(int aSound)
	{
		if( currentSoundIndex == aSound )
		{
			if( sounds[ aSound ] == null )
				return;

			sounds[aSound].stop();
			sounds[aSound] = null;
		}
	}
	
	/**
	 * Stops playing all sound
	 */
	public final static void stopAllSounds(){
		for(int x = 0; x < sounds.length;x++){
			if(sounds[x] != null)
				sounds[x].stop();
		}
	}

	/**
	 * Vibrates the device
	 */
	public final static void vibrate(){
		if (vibrationEnabled){
			try{
				// Note: We are calling static method of DeviceControl.startVibra
				DeviceControl.startVibra(100, 200l); 
			}catch(Exception e){}
		}
	}
	
	/**
	 * Flashes the lights
	 */
	public final static void flashLights(){
		if (lightsEnabled){
			// Note: We are calling static method of DeviceControl.setLights
			DeviceControl.setLights(0,100);
		}
	}

	/**
	 * Loads the meta data, creating default records when none exist
	 */
	private static void loadSettings(){
		if (Storage.exists("GameEffect")){
			byte [] data = Storage.readRecord("GameEffect", 1);
			byte [] data2 = Storage.readRecord("GameEffect", 2);
			setSoundEnabled(data[0] != 0);
			setVibrationEnabled(data2[0] != 0);			
		}else{
			Storage.create("GameEffect");
			Storage.addRecord("GameEffect",new byte[] {1});
			Storage.addRecord("GameEffect",new byte[] {0});
		}
	}
	
	/**
	 * Is Sound Enabled?
	 * @return if sound is enabled
	 */
	public final static boolean isSoundEnabled(){
		return soundEnabled;
	}

	/**
	 * Sets sound enabled
	 * @param isEnabled 
	 */
	public final static void setSoundEnabled(boolean isEnabled){
		Storage.setRecord("GameEffect",1,new byte[] {(byte)(isEnabled ? 1 : 0)});
		soundEnabled = isEnabled;
		if (!isEnabled){
			stopSound(currentSoundIndex);
		}
	}
	
	/**
	 * Sets boolean for enabling vibration
	 * @param isEnabled 
	 */
	public final static void setVibrationEnabled(boolean isEnabled){
		Storage.setRecord("GameEffect",2,new byte[] {(byte)(isEnabled ? 1 : 0)});
		vibrationEnabled = isEnabled;
	}
}
