package com.nokia.mid.appl.miki;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

/**
 *  Static sound loader and distributer for audio effects and background music
 */
public class SoundManager {

	/**
	 * All sounds are static and loaded once. Every play method checks soundEnabled.
	 */
	private static boolean soundEnabled = true;
	
	private static Sound introMusic;
	private static Sound bonusSound;
	private static Sound cageSound;
	private static Sound coinSound;
	private static Sound damageSound;
	private static Sound gameEndSound;
	private static Sound gameOverSound;
	private static Sound gameStartSound;
	private static Sound keySound;
	private static Sound lordSound;
	private static Sound titleMusic;
	private static Sound transportSound;
	
	private static Sound currentSound = null;
	
	/**
	 * Loads sound data as OTT:s (Nokia proprietary sound format) and returns created sound entities
	 * 
	 * @param midlet Reference to midlet to get the currect resources
	 * @param filePath Where is the actual file file located
	 * @param buf Buffer that is used to temporary read the audio data
	 */
	public static Sound loadSound(MIDlet midlet, String filePath, byte[] buf) throws Exception {
	
  		// The data is read into buf up to its end, so a sound holds at most buf.length bytes.
  		// buf is shared between loads, and each Sound gets its own copy of the bytes read.
  		DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(filePath));
   	 	int size = 0, n;
   	 	while (size < buf.length && (n = dis.read(buf, size, buf.length - size)) > 0)
   	 		size += n;
 	 	byte[] b = new byte[size];                   	    
    	System.arraycopy(buf, 0, b, 0, b.length);
    	
    	// FORMAT_TONE takes the tone data as stored in the .ott resource.
    	Sound s = new Sound(b, Sound.FORMAT_TONE);
		dis.close();
		return s;
	}
	
	public static void loadSounds(MIDlet midlet) {
		
		// One try wraps every load, so an exception leaves that sound and all later ones null.
		try {
      	 	byte[] buf = new byte[1000];
      	 	
      	 	introMusic = SoundManager.loadSound(midlet, "/onceuponatime.ott", buf);
      	 	bonusSound = loadSound(midlet, "/bonus.ott", buf);
        	cageSound = loadSound(midlet, "/cage.ott", buf);
        	coinSound = loadSound(midlet, "/coin.ott", buf);
        	damageSound = loadSound(midlet, "/damage.ott", buf);
        	gameEndSound = loadSound(midlet, "/gameend.ott", buf);
        	gameOverSound = loadSound(midlet, "/gameover.ott", buf);
        	gameStartSound = loadSound(midlet, "/gamestart.ott", buf);
        	keySound = loadSound(midlet, "/key.ott", buf);
        	lordSound = loadSound(midlet, "/lord.ott", buf);
        	titleMusic = loadSound(midlet, "/title.ott", buf);
        	transportSound = loadSound(midlet, "/transportation.ott", buf);

      	}catch(Exception e) {
      		e.printStackTrace();
      	}
	}
		
	
	/**
	 * Effect ids are 0 cage, 1 lord and 2 damage. Other values play nothing.
	 */
	public static void playEffect(int sound) {
		
		switch (sound){
		
			case 0:{
				playCage();
				break;
			}
			case 1:{
				playLord();
				break;
			}
			case 2:{
				playDamage();
				break;
			} 
		}
	}
		
	
	public static void playTitle() {
		
		if(soundEnabled){	
			// play(1) plays the sound once. currentSound records the last sound started.
			titleMusic.play(1);
			currentSound = titleMusic;
		}
	}	
	
	
	public static void stopMusic() {
		
		// Only the title music is stopped here. The null check covers a failed load.
		if (titleMusic != null) {
			titleMusic.stop();
		}
	}	
	
	
	public static void playLord() {
		
		if(soundEnabled){	
			
			lordSound.play(1);
			currentSound = lordSound;
		}
	}	
		
	
	public static void playCage() {
		
		if(soundEnabled){	
			
			cageSound.play(1);
			currentSound = cageSound;
		}
	}	
	
	
	public static void playCoin() {
		
		if(soundEnabled){
			
			coinSound.play(1);
			currentSound = coinSound;
		}
	}	
	
	
	public static void playDamage() {
		
		if(soundEnabled){	
		
			damageSound.play(1);
			currentSound = damageSound;
		}
	}
	
	
	public static void playIntro() {
		
		if(soundEnabled){	
		
			introMusic.play(1);
			currentSound = introMusic;
		}
	}	
		
	
	public static void playBonus() {
		
		if(soundEnabled){	
		
			bonusSound.play(1);
			currentSound = bonusSound;
		}
	}	
		
	
	public static void playGameStart() {
		
		if(soundEnabled){	
		
			gameStartSound.play(1);
			currentSound = gameStartSound;
		}
	}	
	
		
	public static void playTransport() {
		
		if(soundEnabled){	
			
			transportSound.play(1);
			currentSound = transportSound;
		}
	}	
	
	
	public static void playKey() {
		
		if(soundEnabled){	
			
			keySound.play(1);
			currentSound = keySound;
		}
	}	
	
	
	public static void playGameOver() {
		
		if(soundEnabled){
			
			gameOverSound.play(1);
		    currentSound = gameOverSound;
		}
	}	
	
	
	public static void playGameEnd() {
		
		if(soundEnabled){
			
			gameEndSound.play(1);
			currentSound = gameEndSound;
		}
	}	
}
