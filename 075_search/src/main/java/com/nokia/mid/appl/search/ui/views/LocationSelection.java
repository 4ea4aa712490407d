/*
 * A form that lets the user pick a country from a name list, narrowed by a typed prefix, and then
 * applies the choice. Typing in the text field rebuilds the list. Any other item change shows a
 * checking note on its own thread and passes the change to a worker thread: StartupCountryWorker
 * at startup, CountryChangeWorker otherwise. The controller sits in a static field. The static
 * stopChecking flag is set by the notes' Cancel command, cleared on each item change and read by
 * both workers so they can stop. The Back command closes the form, or exits the midlet in startup
 * mode.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.NoteListener;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.cm.UpdateClient;
import com.nokia.mid.appl.search.ui.Note;
import com.nokia.mid.appl.search.util.CountryContainer;
import com.nokia.mid.appl.search.util.CountryHandler;
import com.nokia.mid.appl.search.util.UiTexts;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class LocationSelection extends Form implements CommandListener, ItemStateListener, NoteListener {

    /**
     * It is static so the worker threads can reach it through getController. Each new form
     * overwrites it.
     */
    private static Controller controller = null;
    private final Command confirmCommand;
    /**
     * Holds the sorted country containers. selectCountry prunes duplicates from it, and it stays
     * the full source list that filterCountries narrows for display.
     */
    private Vector countries = null;
    /**
     * True when the form is shown at application start. It decides the Back label, whether Back
     * exits the midlet, and which worker handles a selection.
     */
    private boolean startup = false;
    private TextField searchField = new TextField("", "", 100, TextField.ANY);
    /**
     * One entry is always selected while the list is not empty.
     */
    private ChoiceGroup countryChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
    public static final String COUNTRY_RMS = "location";
    /**
     * When true, the checking and success notes stay until dismissed instead of timing out.
     */
    boolean persistentNotes = false;
    /**
     * commandAction matches these by label, not by identity, so any command with the same label
     * is handled the same way.
     */
    public static Command cmdCancel = new Command(UiTexts.getInstance().getLocalized(143, null), Command.STOP, 0);
    public static Command cmdOK = new Command(UiTexts.getInstance().getLocalized(149, null), Command.OK, 0);
    /**
     * A cancel flag shared with the worker threads. commandAction sets it on Cancel, the workers
     * poll it, and itemStateChanged clears it for each new attempt.
     */
    public static boolean stopChecking = false;
    /**
     * noteTimeOut sets persistentNotes and b sets startup. The first selection is the stored user
     * country, or the phone's current MCC when none is stored.
     */
    public LocationSelection(Controller c, boolean noteTimeOut, boolean b) {
        super(UiTexts.getInstance().getLocalized(112, null));
        startup = b;
        persistentNotes = noteTimeOut;
        controller = c;
        countries = loadCountries();
        String string = Settings.getUserSelectedCountry();
        string = string == null ? Phone.getCurrentMCC() : string;
        selectCountry(string);
        Command command = null;
        if (!startup) {
            command = new Command(UiTexts.getInstance().getLocalized(142, null), Command.BACK, 1);
        } else {
            command = new Command(UiTexts.getInstance().getLocalized(145, null), Command.BACK, 1);
        }
        confirmCommand = command;
        addCommand(confirmCommand);
        append(searchField);
        append(countryChoice);
        setItemStateListener(this);
        setCommandListener(this);
    }

    /**
     * Builds the progress note with the Cancel command and the content tag "check".
     * setConfirmation acts only on notes tagged "selection", so it ignores this one.
     */
    public static Note getNoteChecking(Controller c) {
        Note note = null;
        note = new Note(UiTexts.getInstance().getLocalized(134, null), UiTexts.getInstance().getLocalized(12, null), null, AlertType.INFO, c, true, true);
        note.setCommand(cmdCancel);
        note.setContent("check");

        return note;
    }

    private static Vector loadCountries() {
        return CountryHandler.getInstance().getSortedCountryContainers();
    }

    /**
     * Fills the choice from the sorted list and prunes that list in place so each name appears
     * once. The name that MCC "460" maps to is kept only on the entry whose MCC is "460". Other
     * repeats are found by comparing each name with the last kept one, so duplicates must be
     * adjacent. For example, A(1), A(2), B(3) gives the choice A, B, and A(2) is removed. The
     * entry whose MCC matches the argument is selected; with no match or a null argument, index 0
     * is selected.
     */
    private void selectCountry(String string) {
        if (countries == null) {
            return;
        }
        int selectedIndex = 0;
        boolean userDefinedCountryFound = string == null ? true : false;
        String prev = "";

        String originalCountryName = "460";
        originalCountryName = CountryHandler.getInstance().getCountryName(originalCountryName);


        for (int i = 0; i < countries.size(); i++) {
            CountryContainer aux = (CountryContainer) countries.elementAt(i);
            boolean found = false;
            String aux1 = aux.countryName;
            String auxMCC = aux.countryMCC;
            if (!aux1.equals(prev)) {
                if (aux1.equals(originalCountryName)) {
                    if (auxMCC.equals("460")) {
                        found = true;
                    }
                } else {
                    prev = aux1;
                    found = true;
                }

            }

            if (found) {
                countryChoice.append(aux.countryName, null);
            } else {
                countries.removeElementAt(i);
                i--;
            }
            if (!userDefinedCountryFound && aux.countryMCC.equals(string)) {
                userDefinedCountryFound = true;
                selectedIndex = i;
            }
        }
        countryChoice.setSelectedIndex(selectedIndex, true);
    }

    /**
     * Cancel and OK come from the notes, not from this form. Cancel also raises stopChecking so
     * the running worker stops, and both tell the controller the alert is closing.
     */
    public void commandAction(Command command, Displayable d) {

        if (command.getLabel().equals(cmdCancel.getLabel())) {
            stopChecking = true;
            controller.notifyAlertExits();
            return;
        }
        if (command.getLabel().equals(cmdOK.getLabel())) {
            controller.notifyAlertExits();
            return;
        }
        // Outside startup, Back saves the settings and closes the form; at startup it exits the
        // midlet.
        if (command.equals(confirmCommand)) {

            if (!startup) {
                controller.settingsUpdated();
                controller.notifyFormExits();
            } else {
                controller.exitMidlet();

            }
        }


    }

    public void itemStateChanged(Item item) {

        // Cleared first, so a cancel from an earlier check does not stop this one.
        stopChecking = false;
        // Typing only refilters the list and starts no country change.
        if (item.equals(searchField)) {
            String s = ((TextField) item).getString();
            filterCountries(s);
            return;
        }

        // At startup, any other item change starts a check. The note is shown from its own thread
        // while the worker waits for it to appear. The result note is built here, but the worker
        // shows it only when no providers are found.
        if (startup) {
            Note note = null;
            note = getNoteChecking(controller);
            final Note tmpNote = note;
            int index = countryChoice.getSelectedIndex();
            final String name = countryChoice.getString(index);
            if (persistentNotes) {
                // The note stays until it is dismissed.
                tmpNote.setTimeout(Alert.FOREVER);
            }
            tmpNote.setCommandListener(this);
            tmpNote.setNoteListener(this);
            Thread thread = new Thread() {

                public final void run() {
                    tmpNote.show();
                }
            };
            thread.start();

            String aux = UiTexts.getInstance().getLocalized(29, new String[]{
                        name
                    });

            final Note finalNote = new Note(null, aux, null, AlertType.INFO, controller, false, false);
            finalNote.setCommand(cmdOK);
            finalNote.setCommandListener(this);
            finalNote.setTimeout(Alert.FOREVER);

            new StartupCountryWorker(this, tmpNote, name, finalNote).start();

            return;

        }

        // The old country and providers are captured before the change, so CountryChangeWorker can
        // restore them if the update brings no providers.
        if (item.equals(countryChoice)) {

            final String oldCountry = Settings.getUserSelectedCountry();
            final Vector oldProviders = controller.getCurrentSearchProviders();


            Note n = getNoteChecking(controller);
            n.setTimeout(Alert.FOREVER);
            n.setCommandListener(this);
            n.setNoteListener(this);
            n.setHandleFormExits(false);


            final Note finalNote = n;
            Thread thread = new Thread() {

                public final void run() {
                    finalNote.show();
                }
            };
            thread.start();
            new CountryChangeWorker(this, finalNote, oldCountry, oldProviders).start();
        }
    }

    /**
     * Rebuilds the choice with every name that starts with s, ignoring case; an empty s shows all
     * names. The countries Vector is not changed, so positions in the choice need not match it.
     */
    private void filterCountries(String s) {
        countryChoice.deleteAll();
        for (int i = 0; i < countries.size(); i++) {
            CountryContainer aux = (CountryContainer) countries.elementAt(i);
            String aux1 = aux.countryName;
            if (aux1.toLowerCase().startsWith(s.toLowerCase())) {
                countryChoice.append(aux1, null);

            }
        }
    }

    /**
     * Acts only on a confirmed note tagged "selection". It shows a success note, stores the
     * country named by the note's object content along with its MCC, clears cached updates and
     * starts an update check.
     */
    public void setConfirmation(Note note) {
        if (note.getContent().equals("selection") && note.getConfirmed()) {



            Note success = new Note(UiTexts.getInstance().getLocalized(134, null), UiTexts.getInstance().getLocalized(133, null), null, AlertType.INFO, controller, true, true);
            success.setCommandListener(this);
            if (persistentNotes) {
                success.setTimeout(Alert.FOREVER);
            }
            success.show();
            String mcc = CountryHandler.getInstance().getCountryMCC(note.getObjectContent().toString());
            controller.setCurrentCountry(note.getObjectContent().toString(), mcc);
            CountryHandler.getInstance().saveCountry(mcc);
            if (controller != null) {
                UpdateClient.clearCachedUpdates();

                controller.settingsUpdated();

                controller.handleCheckUpdates(false, false);
            }
        }
    }

    // Accessors used by the country-change worker threads.
    static Controller getController() {
        return controller;
    }

    /**
     * A static accessor that takes the form, so the worker classes, which hold the form, can read
     * its choice.
     */
    static ChoiceGroup getCountryChoice(LocationSelection selection) {
        return selection.countryChoice;
    }
}
