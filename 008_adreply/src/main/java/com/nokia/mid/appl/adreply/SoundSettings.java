/*
 * Keeps the theme and sound mode as a two-byte record 1 in "settings"; infoShown lives only in
 * memory and resets to true on each start. The same object listens to the exit confirmation's
 * commands.
 */
package com.nokia.mid.appl.adreply;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * The user's settings (colour theme, sound on = mode 0, tips, the info box), kept in record store
 * "settings"; the main list's menu (a message to the chosen contact) and its exit confirmation.
 */
public class SoundSettings implements CommandListener {
	public Command confirmOkCommand = new Command(KQQMIDlet.strings.okText, Command.OK, 1);

	public Command confirmCancelCommand = new Command(KQQMIDlet.strings.cancel, Command.BACK, 2);

	private int theme = 0;

	private int soundMode = 0;

	private boolean infoShown = true;

	public void load() {
		try {
			// The store is created on first use; when it has no record, the defaults 0 and 0 stay.
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				theme = data[0];
				soundMode = data[1];
			}
			store.closeRecordStore();
		} catch (Exception e) {
			StringUtil.logError(e);
		}
	}

	public void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// Each value is cast to a byte, so only values from -128 to 127 come back unchanged
			// after load.
			byte[] data = { (byte) theme, (byte) soundMode };
			// Overwrites record 1 when present, so the store never holds more than one record.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, 2);
			} else {
				store.addRecord(data, 0, 2);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			StringUtil.logError(e);
		}
	}

	public int getTheme() {
		return theme;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public int getSoundMode() {
		return soundMode;
	}

	public boolean isTipsEnabled() {
		return true;
	}

	public boolean isInfoEnabled() {
		return infoShown;
	}

	public void setInfoShown(boolean shown) {
		infoShown = shown;
	}

	public void showMenu(long id) {
		// Id 0 means no contact is chosen, and then nothing opens.
		if (id != 0L) {
			KQQMIDlet.chatInput.showInput(id, false);
		}
	}

	public void commandAction(Command command, Displayable d) {
		// Any command other than OK, such as Cancel, goes back to the main list.
		if (command == confirmOkCommand) {
			KQQMIDlet.midlet.exitApp();
		} else {
			KQQMIDlet.chatManager.showMain();
		}
	}
}
