package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Device stand-in for the phone's sound. Tone data (FORMAT_TONE, a Smart Messaging ringing tone)
 * and single tones play note by note through MMAPI's Manager.playTone, WAV data through an MMAPI
 * Player. Where the emulator cannot play, the sound stays silent but still runs through its
 * states and tells its listener; it never fails. The constructors and init also print their
 * arguments to standard output.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	/** MIDI note numbers (-1 is a rest) and their lengths in milliseconds. */
	private int[] notes = new int[0];
	private int[] lengths = new int[0];
	private byte[] wav;
	private int state = SOUND_UNINITIALIZED;
	private SoundListener listener;
	private Thread playing;
	private Player player;

	/**
	 * Creates a new instance of Sound
	 */
	public Sound(byte[] soundData, int type) {
		System.out.println("Sound type:"+ type);
		load(soundData, type);
	}
	
	public Sound(int freq, long duration) {
		System.out.println("Sound:"+ freq);
		load(freq, duration);
	}
	
	public void init(int freq, long duration) {
		System.out.println("Sound init freq:"+ freq + " / " + duration);
		stop();
		load(freq, duration);
	}

	public void init(byte[] soundData, int type) {
		System.out.println("Sound init type:"+ type);
		stop();
		load(soundData, type);
	}
	
	public synchronized int getState() { return state; }
	
	/**
	 * Plays the sound loop times; 0 repeats it until stop.
	 */
	public void play(int loop) {
		System.out.println("Sound Play:"+ loop); 
		stop();
		final int times = loop;
		final Thread thread = new Thread() {
			public void run() {
				perform(this, times);
			}
		};
		synchronized (this) {
			playing = thread;
		}
		changeState(SOUND_PLAYING);
		thread.start();
	}

	public void stop() {
		Thread thread;
		synchronized (this) {
			thread = playing;
			playing = null;
		}
		if (thread != null) {
			thread.interrupt();
			closePlayer();
			changeState(SOUND_STOPPED);
		}
	}
	
	public void resume() {}
	
	public void release() {
		stop();
	}
	
	public void setGain(int loop) {}
	
	/**
	 * Always 128, whatever setGain was given, because setGain keeps nothing.
	 */
	public int getGain() { return 128; }

	public void setSoundListener(SoundListener SoundListener) {
		listener = SoundListener;
	}

	public static int getConcurrentSoundCount(int type) { return 1;}
	
	public static int[] getSupportedFormats() { return new int[]{ FORMAT_TONE }; }

	private void load(int freq, long duration) {
		wav = null;
		int note = -1;
		if (freq > 0) {
			// Nearest equal-tempered note to freq, counted from A4 = 440 Hz (MIDI 69).
			double f = 440.0;
			note = 69;
			while (freq > f * 1.0293 && note < 127) { f *= 1.0594631; note++; }
			while (freq < f / 1.0293 && note > 0) { f /= 1.0594631; note--; }
		}
		notes = new int[] { note };
		lengths = new int[] { (int) duration };
		state = SOUND_STOPPED;
	}

	private void load(byte[] data, int type) {
		notes = new int[0];
		lengths = new int[0];
		wav = null;
		if (type == FORMAT_WAV) {
			wav = data;
		} else {
			try {
				readTone(data);
			} catch (RuntimeException e) {
				// Unreadable tone data stays silent.
			}
		}
		state = SOUND_STOPPED;
	}

	/**
	 * Reads a Smart Messaging ringing tone: command count, the ringing-tone-programming and sound
	 * commands, song type, title, then patterns of note, scale, style, tempo and volume
	 * instructions, all bit-packed from the high bit.
	 */
	private void readTone(byte[] data) {
		int[] pos = new int[1];
		int commands = bits(data, pos, 8);
		java.util.Vector out = new java.util.Vector();
		int scale = 1;
		int beat = 60000 / 63;
		while (commands-- > 0 && pos[0] + 7 <= data.length * 8) {
			int command = bits(data, pos, 7);
			if (command == 0x25) {
				bits(data, pos, 1);
			} else if (command == 0x1D) {
				bits(data, pos, 3);
				int title = bits(data, pos, 4);
				bits(data, pos, 8 * title);
				int patterns = bits(data, pos, 8);
				for (int p = 0; p < patterns; p++) {
					bits(data, pos, 5);
					int repeats = bits(data, pos, 4);
					int count = bits(data, pos, 8);
					int first = out.size();
					for (int i = 0; i < count; i++) {
						int kind = bits(data, pos, 3);
						if (kind == 1) {
							int value = bits(data, pos, 4);
							int length = 4 * beat >> bits(data, pos, 3);
							int special = bits(data, pos, 2);
							length = special == 1 ? length * 3 / 2 : special == 2 ? length * 7 / 4
									: special == 3 ? length * 2 / 3 : length;
							int note = value >= 1 && value <= 12 ? 60 + 12 * scale + value - 1 : -1;
							out.addElement(new int[] { note, length });
						} else if (kind == 2) {
							scale = bits(data, pos, 2);
						} else if (kind == 3) {
							bits(data, pos, 2);
						} else if (kind == 4) {
							beat = 60000 / TEMPI[bits(data, pos, 5)];
						} else if (kind == 5) {
							bits(data, pos, 4);
						} else {
							break;
						}
					}
					int last = out.size();
					for (int r = 0; r < repeats && repeats < 15; r++) {
						for (int k = first; k < last; k++) {
							out.addElement(out.elementAt(k));
						}
					}
				}
			} else {
				break;
			}
		}
		notes = new int[out.size()];
		lengths = new int[out.size()];
		for (int k = 0; k < notes.length; k++) {
			int[] pair = (int[]) out.elementAt(k);
			notes[k] = pair[0];
			lengths[k] = pair[1];
		}
	}

	/** False where the machine has no sound line: notes then pass in silence, untried. */
	private static final boolean SOUND_LINE = hasSoundLine();

	private static boolean hasSoundLine() {
		try {
			javax.sound.sampled.AudioSystem.getSourceDataLine(
					new javax.sound.sampled.AudioFormat(8000f, 8, 1, true, false));
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private static final int[] TEMPI = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100,
			112, 125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715,
			800, 900 };

	private static int bits(byte[] data, int[] pos, int count) {
		int value = 0;
		for (int k = 0; k < count; k++, pos[0]++) {
			value = value << 1 | ((data[pos[0] >> 3] >> (7 - (pos[0] & 7))) & 1);
		}
		return value;
	}

	private void perform(Thread self, int times) {
		try {
			if (wav != null) {
				Player p = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
				boolean stale;
				synchronized (this) {
					stale = playing != self;
					if (!stale) player = p;
				}
				if (stale) {
					p.close();
					return;
				}
				p.setLoopCount(times == 0 ? -1 : times);
				p.start();
				while (p.getState() == Player.STARTED) {
					Thread.sleep(50);
				}
			} else {
				for (int n = 0; times == 0 || n < times; n++) {
					if (notes.length == 0) break;
					for (int k = 0; k < notes.length; k++) {
						if (SOUND_LINE && notes[k] >= 0 && lengths[k] > 0) {
							try {
								Manager.playTone(notes[k], lengths[k], 100);
							} catch (Throwable silent) {
								// No sound device: the note passes in silence.
							}
						}
						Thread.sleep(Math.max(lengths[k], 1));
					}
				}
			}
		} catch (InterruptedException e) {
			return;
		} catch (Throwable e) {
			// Playback failed: the sound ends as if it had played.
		}
		synchronized (this) {
			if (playing != self) return;
			playing = null;
		}
		closePlayer();
		changeState(SOUND_STOPPED);
	}

	private void closePlayer() {
		Player p;
		synchronized (this) {
			p = player;
			player = null;
		}
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
	}

	private void changeState(int newState) {
		SoundListener l;
		synchronized (this) {
			state = newState;
			l = listener;
		}
		if (l != null) {
			l.soundStateChanged(this, newState);
		}
	}
}
