/*
 * Runs off the UI thread after the user picks a new country on the form outside startup. It waits
 * until the checking note is on screen, stores the chosen country and its MCC, clears cached
 * updates and forces an update check. If that yields search providers and the user did not cancel,
 * it shows the settings. Otherwise it restores the previous country and provider list and, unless
 * cancelled, shows an info note, then returns to the settings once that note closes.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.cm.UpdateClient;
import com.nokia.mid.appl.search.ui.Note;
import com.nokia.mid.appl.search.util.CountryHandler;
import com.nokia.mid.appl.search.util.UiTexts;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class CountryChangeWorker extends Thread {
	private final Note note;
	private final String previousCountry;
	private final Vector previousProviders;
	private final LocationSelection owner;
	CountryChangeWorker(LocationSelection owner, Note note, String previousCountry, Vector previousProviders) {
		this.owner = owner;
		this.note = note;
		this.previousCountry = previousCountry;
		this.previousProviders = previousProviders;
	}
	public final void run() {

	    try {
		// Polling every 100 ms keeps the store and update work from starting before the checking
		// note is visible. An interruption only prints its trace, and the work goes on.
		while (!note.isShown()) {
		    Thread.sleep(100);
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    // The country is read by its displayed name, not by its position in the country list,
	    // because filtering can make the two orders differ.
	    int index = LocationSelection.getCountryChoice(this.owner).getSelectedIndex();
	    String name = LocationSelection.getCountryChoice(this.owner).getString(index);
	    String mcc = CountryHandler.getInstance().getCountryMCC(name);
	    LocationSelection.getController().setCurrentCountry(name, mcc);
	    CountryHandler.getInstance().saveCountry(mcc);
	    if (LocationSelection.getController() != null) {
		LocationSelection.getController().setSilentMode(true);
		UpdateClient.clearCachedUpdates();

		LocationSelection.getController().settingsUpdated();
		LocationSelection.getController().setUpdateChecked(false);
		LocationSelection.getController().doForceUpdate(false);
		// Success needs at least one provider after the forced update and no Cancel, which sets
		// stopChecking.
		if (LocationSelection.getController().getCurrentSearchProviders().size() > 0 && !LocationSelection.stopChecking) {
		    LocationSelection.getController().showSettings();
		} else {

		    // Rolls back: the persisted country and the provider list return to their values from
		    // before the change.
		    CountryHandler.getInstance().saveCountry(this.previousCountry);

		    LocationSelection.getController().getCurrentSearchProviders().removeAllElements();
		    for (int i = 0; i < this.previousProviders.size(); i++) {
			LocationSelection.getController().getCurrentSearchProviders().addElement(this.previousProviders.elementAt(i));
		    }
		    LocationSelection.getController().settingsUpdated();
		    // A cancel ends here, after the rollback, without the info note.
		    if (LocationSelection.stopChecking) {
			return;
		    }

		    // The localized message is formatted with the chosen country name.
		    String msg = UiTexts.getInstance().getLocalized(29, new String[]{name});
		    final Note finalN = new Note(null, msg, null, AlertType.INFO, LocationSelection.getController(), false, false);
		    finalN.setCommand(LocationSelection.cmdOK);
		    finalN.setCommandListener(this.owner);
		    finalN.setTimeout(Alert.FOREVER);
		    finalN.show();
		    // The helper thread waits for the note to appear and then for it to be dismissed,
		    // polling every 20 ms, before it returns to the settings, so this worker never blocks
		    // on the note. The note's OK command goes to the form's commandAction.
		    Thread t = new Thread() {

			public void run() {
			    try {
				while (!finalN.isShown()) {
				    Thread.sleep(100);
				}
				while (finalN.isShown()) {
				    sleep(20);
				}
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			    LocationSelection.getController().showSettings();

			}
		    };
		    t.start();

		}
	    }

	}

}
