package com.nokia.mid.sound;

/**
 * No audio is produced here; the constructors and init only print their arguments to standard
 * output.
 */
public class Sound {

	/**
	 * Creates a new instance of Sound
	 */
	public Sound(byte[] soundData, int type) {
		System.out.println("Sound type:"+ type);
	}
	
	public Sound(int freq, long duration) {
		System.out.println("Sound:"+ freq);
	}
	
	public void init(int freq, long duration) {
		System.out.println("Sound init freq:"+ freq + " / " + duration);
	}

	public void init(byte[] soundData, int type) {
		System.out.println("Sound init type:"+ type);
	}
	
	public int getState() { return 1; }
	
	public void play(int loop) {
		System.out.println("Sound Play:"+ loop); 
	}

	public void stop() {}
	
	public void resume() {}
	
	public void release() {}
	
	public void setGain(int loop) {}
	
	/**
	 * Always 128, whatever setGain was given, because setGain keeps nothing.
	 */
	public int getGain() { return 128; }

	public void setSoundListener(SoundListener SoundListener) {
	}

	public static int getConcurrentSoundCount(int type) { return 1;}
	
	public static int[] getSupportedFormats() { return new int[]{ 1 }; }
}
