/*
 * Worker thread for a country picked during startup. It waits until the checking note is shown,
 * stores the country and its MCC, clears cached updates and starts a silent update check. It then
 * polls every 100 ms until the main view is ready and the application has started, and a raised
 * stopChecking flag ends it during or after that wait. With no search providers, it shows the
 * result note, and a helper thread tells the controller the alert has closed once the note is
 * dismissed; otherwise it saves the settings and shows the main view.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.cm.UpdateClient;
import com.nokia.mid.appl.search.ui.Note;
import com.nokia.mid.appl.search.util.CountryHandler;

import java.util.Vector;

final class StartupCountryWorker extends Thread {
	private final Note checkingNote;
	private final String countryName;
	private final Note resultNote;
	
	/**
	 * The initiating form is not stored, since the shared controller is reached through
	 * LocationSelection.
	 */
	StartupCountryWorker(LocationSelection initiator, Note checkingNote, String countryName, Note resultNote) {
	    this.checkingNote = checkingNote;
	    this.countryName = countryName;
	    this.resultNote = resultNote;
	}

        @Override
        public final void run() {
        try {
            // Waiting keeps the work from starting before the checking note is on screen;
            // interruptions are ignored.
            while (!checkingNote.isShown()) {
                sleep(100);
            }
        } catch (Exception ex) {
        }

        String mcc = CountryHandler.getInstance().getCountryMCC(countryName);
        LocationSelection.getController().setCurrentCountry(countryName, mcc);
        CountryHandler.getInstance().saveCountry(mcc);
        if (LocationSelection.getController() != null) {
            UpdateClient.clearCachedUpdates();
            LocationSelection.getController().settingsUpdated();
            LocationSelection.getController().setSilentMode(true);
            LocationSelection.getController().handleCheckUpdates(false, false);
            while (!SearchMIDlet.isMainViewReady() || !SearchMIDlet.isApplicationStarted()) {
                if (LocationSelection.stopChecking) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
            if (LocationSelection.stopChecking) {
                return;
            }
            Vector up = LocationSelection.getController().getCurrentSearchProviders();
            // A null or empty provider list counts as failure.
            if (up == null || up.size() <= 0) {
                this.resultNote.show();
                // The helper thread waits for the result note to appear and then to close before
                // it notifies the controller, so this worker returns at once.
                new Thread() {

                    public void run() {
                        try {
                            while (!StartupCountryWorker.getResultNote(StartupCountryWorker.this).isShown()) {
                                Thread.sleep(100);
                            }
                            while (StartupCountryWorker.getResultNote(StartupCountryWorker.this).isShown()) {
                                sleep(20);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LocationSelection.getController().setSilentMode(true);
                        LocationSelection.getController().notifyAlertExits();

                    }
                }.start();
                return;


            }

            LocationSelection.getController().settingsUpdated();
            LocationSelection.getController().showMainView();

        }
    }

	/**
	 * A static accessor through which the anonymous helper thread reads the result note.
	 */
	static Note getResultNote(StartupCountryWorker worker) {
		return worker.resultNote;
	}

}
