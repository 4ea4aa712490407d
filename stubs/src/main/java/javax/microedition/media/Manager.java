/*
 * Stand-in for MicroEmulator 2.0.4's MMAPI Manager (stubs come before the emulator's jars, so
 * this one is loaded): as the emulator's, with createPlayer(String locator), which the emulator's
 * answers with null. A locator's content (file:, http: or any protocol the phone's Connector
 * opens) is read and played by the player for its type, told by the name's extension;
 * "capture://radio?f=<kHz>k..." gives the phone's FM radio, a silent RadioTunerPlayer;
 * "capture://image" and "capture://video" the phone's camera, a CameraPlayer.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	private static final String[][] TYPES = { { ".wav", "audio/x-wav" }, { ".au", "audio/basic" },
			{ ".mp3", "audio/mpeg" }, { ".mid", "audio/midi" }, { ".midi", "audio/midi" } };

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		String name = locator.toLowerCase();
		if (name.startsWith("capture://radio")) {
			RadioTunerPlayer player = new RadioTunerPlayer(locator);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (name.startsWith("capture://image") || name.startsWith("capture://video")) {
			CameraPlayer player = new CameraPlayer(locator);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		for (int i = 0; i < TYPES.length; i++) {
			if (name.endsWith(TYPES[i][0])) {
				InputStream in = Connector.openInputStream(locator);
				try {
					return createPlayer(in, TYPES[i][1]);
				} finally {
					in.close();
				}
			}
		}
		throw new MediaException("unsupported content: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
