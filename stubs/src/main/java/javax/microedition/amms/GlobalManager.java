/*
 * Stand-in for AMMS's (JSR-234) GlobalManager, which MicroEmulator lacks: the phone's global
 * controls. Its "VolumeControl" holds the phone's volume level set (the sound is not changed).
 */
package javax.microedition.amms;

import javax.microedition.media.Control;
import javax.microedition.media.control.VolumeControl;

public class GlobalManager {

	private static final VolumeControl volume = new VolumeControl() {
		private int level = 100;
		private boolean muted;

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public int getLevel() {
			return level;
		}

		public void setMute(boolean mute) {
			muted = mute;
		}

		public boolean isMuted() {
			return muted;
		}
	};

	public static Control getControl(String controlType) {
		return controlType.equals("VolumeControl") || controlType.equals("javax.microedition.media.control.VolumeControl")
				? volume : null;
	}
}
