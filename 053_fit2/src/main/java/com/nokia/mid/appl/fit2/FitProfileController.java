/*
 * Drives the profile screens. onEvent receives numeric event codes, builds each input screen
 * through CommandMenu, checks what comes back, keeps it in fields and writes the whole set to the
 * WorkoutSession through saveProfile. A new profile is built as a chain in which each step shows
 * the next screen or enqueues the next code: 5102, 5111, 5112, 5101, 5103, 5104, 5118, 5117, 5120,
 * 5105, 5106, 5119, 5107, 5108, 5109, 5110, ending by enqueueing 4. When an existing profile is
 * edited, each step saves at once and returns instead of moving on. Most edit entry points first
 * ask for the stored password when one is set. Height and weight are kept as fixed-point integers,
 * centimetres times 100 and kilograms times 10000, and converted to the chosen unit system only
 * for display.
 */
package com.nokia.mid.appl.fit2;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.fit2.dao.WorkoutSession;
import com.nokia.mid.appl.fit2.util.AlertFactory;

/**
 * Acts as the EventSink for the profile event codes, so every screen built here reports back into
 * onEvent. State is carried between events in the fields below, because one edit spans several
 * screens.
 */
class FitProfileController implements EventSink{

    /**
     * Receives follow-up events through enqueueFlagged and enqueueWith, and is handed to every
     * CommandMenu so that screen input comes back as events.
     */
    private EventQueue listener;
    /**
     * Backing store for the profile, read by loadProfile and showHeightWeightForm, written by
     * saveProfile and cleared by shutdown in event 5116.
     */
    private WorkoutSession profileStore;
    private ScreenManager display;
    private int pendingAction;  // event code to resume after the password check

    // Profile data
    private boolean newProfile;
    /**
     * Set once the password has matched in event 5115. It stays set for the life of this
     * controller, or until resetFields clears it, so later edits skip the prompt.
     */
    private boolean passwordChecked;
    /**
     * Birth date encoded as year * 10000 + zero-based month * 100 + day, as built in event 5104.
     */
    private int birthDate;
    /**
     * Height in hundredths of a centimetre, whatever unit system the user typed in.
     */
    private int heightValue;
    /**
     * Weight in ten-thousandths of a kilogram, whatever unit system the user typed in.
     */
    private int weightValue;
    /**
     * Holds one of the option values 1000, 1400 or 1700 offered by showAgeBandChoice. Thresholds
     * at 1400 and 1700 map it back to an option index.
     */
    private int ageBand;
    /**
     * 0 selects metric entry (cm, kg); 1 selects feet and inches with stones and pounds; 2 selects
     * feet and inches with pounds only.
     */
    private int unitSystem;
    /**
     * Option index 0, 1 or 2 from showGroupChoice.
     */
    private int selectedIndex;
    /**
     * Whole centimetres entered on the combined form of event 5110. It is saved separately from
     * heightValue.
     */
    private int heightCm;   
    /**
     * Whole kilograms entered on the combined form of event 5110. It is saved separately from
     * weightValue.
     */
    private int weightKg;   
    /**
     * First typing of a new password. It is compared against the second typing in event 5112.
     */
    private String enteredSecret;
    /**
     * Current password. An empty string means none is set, and the checks compare its length with
     * zero.
     */
    private String password;
    /**
     * Value of the true/false choice offered by showConfirmChoice. It starts true, so that option
     * is preselected on a fresh profile.
     */
    private boolean confirmed = true;
    /**
     * Captures the queue and store, then preloads the fields from the store only if it is active.
     * Otherwise the fields keep their Java defaults, and password stays null until resetFields or
     * event 5112 assigns it.
     */
    public FitProfileController(EventQueue listener, WorkoutSession profileStore) {
        this.listener = listener;
        this.profileStore = profileStore;
        // Passing a null Display relies on ScreenManager already holding an instance.
        this.display = ScreenManager.getInstance((Display) null);
        this.passwordChecked = false;
        // Load existing profile if active
        if (profileStore.isActive()) {
            loadProfile();
        }
    }

    /**
     * Dispatches on the event code. Handlers that show a screen pass that screen's result back in
     * data, usually as an Object[] of field values, or as a Date or String for single-input
     * screens.
     */
    public void onEvent(int eventCode, Object data) {
        Object[] dataArray = null;
        switch (eventCode) {
            case 100: // show profile settings menu
                // Clearing newProfile here puts every later step into edit mode, where it saves
                // and returns instead of moving on.
                newProfile = false;
                showMainMenu();
                break;
            case 101: // go back
                display.showPrevious();
                break;
            // Entry to the true/false choice step. It is reached from the main menu when editing
            // and from event 5112 during creation.
            case 5101:
                // Check if need to authenticate user
                if (!newProfile && !passwordChecked
                        && password.length() != 0) {
                    
                    // Authentication always needed when modifying existing profile if
                    // profile has password                    
                    pendingAction = 5101;
                    showSecretPrompt();
                } else {
                    
                    showConfirmChoice();
                }
                break;
            case 5102: // start creating a new profile
                // Set before showNameEntry, so that screen offers an exit command instead of back.
                newProfile = true;
                display.setPendingAlert(AlertFactory.create(AlertType.INFO,
                        117));
                showNameEntry();
                break;
            case 5103:
                // Set confirm choice value
                dataArray = (Object[]) data;
                // A missing or wrongly sized result keeps the previous value, so leaving the
                // choice unchanged still moves on with the current value.
                if (dataArray != null && dataArray.length == 1) {
                    this.confirmed = (Boolean) dataArray[0];
                }
                // Picks the message key that matches the chosen value for the pending confirmation
                // alert.
                int keyId = confirmed ? 116 : 215;
                display.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION,
                        300, keyId));
                showDatePicker();
                break;
            case 5104: // date of birth entered
                Date pickedDate = (Date) data;
                // A null date does nothing and leaves the picker on screen.
                if (pickedDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(pickedDate);
                    // Encode date as year * 10000 + month * 100 + day (month is zero-based)
                    int date = 0
                            + calendar.get(Calendar.DAY_OF_MONTH)
                            + 100 * calendar.get(Calendar.MONTH)
                            + 10000
                            * calendar.get(Calendar.YEAR);
                    // Check that date is valid
                    if (!AlertFactory.isValidDate(date)) {
                        display.showAlert(AlertFactory.create(AlertType.ERROR,
                                184));
                    } else {
                        this.birthDate = date;
                        // We accept birth dates between 10-120 years
                        int age = AlertFactory.calculateAge(ResourceStore.getInstance().getTodayKey(), birthDate);
                        if (age < 10 || age > 120) {
                            display.showAlert(AlertFactory.create(AlertType.ERROR,
                                    184));
                        } else {
                            display.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION,
                                    19, Integer.toString(age)));
                            // Creation moves on to the unit step. Editing saves first and then
                            // unwinds two screens.
                            if (newProfile) {
                                listener.enqueueFlagged(5118, true);
                            } else {
                                // Save changes
                                saveProfile();
                                display.goBack(2);
                            }
                        }
                    }
                }
                break;
            case 5105: // height entered
                int height = 0;
                int ft = 0;
                int inch = 0;
                int cm = 0;
                // Fields are read by position, so the order of the fields on the height form must
                // match: one centimetre field, or a feet field then an inch field.
                dataArray = (Object[]) data;
                switch (unitSystem) {
                    case 0:
                        // cm
                        cm = dataArray[0] == null || dataArray[0].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[0].toString());
                        // Convert to cm * 100
                        height = cm * 100;
                        break;
                    case 1:
                    // Unit systems 1 and 2 share feet and inches for height; they differ only for
                    // weight.
                    case 2:
                        // ft
                        ft = dataArray[0] == null || dataArray[0].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[0].toString());
                        // in
                        inch = dataArray[1] == null || dataArray[1].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[1].toString());
                        // One inch is 2.54 cm, so 254 per inch in hundredths of a centimetre.
                        // Worked case: 5 ft 10 in gives (60 + 10) * 254 = 17780, which is 177.80
                        // cm.
                        height = (12 * ft + inch) * 254;
                }
                // If the range check fails, heightValue is not touched and the error shows over
                // the same form, so the user can retype.
                if (isValidHeight(height)) {
                    // Height is stored in cm * 100
                    Alert alert = null;
                    switch (unitSystem) {
                        case 0:
                            // The echo repeats what the user typed, in the user's units, rather
                            // than the converted stored value.
                            alert = AlertFactory.create(AlertType.CONFIRMATION,
                                    163, Integer.toString(cm));
                            break;
                        case 1:
                        case 2:
                            alert = AlertFactory.create(AlertType.CONFIRMATION,
                                    164,
                                    new String[]{Integer.toString(ft), Integer.toString(inch)});
                            break;
                    }
                    // Assigned only after validation, so a rejected entry leaves the earlier
                    // height intact.
                    heightValue = height;
                    display.setPendingAlert(alert);
                    // Height always leads to the weight form, both when creating and when editing.
                    // Whether to save is decided after weight.
                    showWeightForm();
                } else {
                    display.showAlert(AlertFactory.create(AlertType.ERROR,
                            185));
                }
                break;
            case 5106: // weight entered
                int weight = 0;
                int lb = 0;
                int st = 0;
                int kg = 0;
                // Field layout depends on the unit system: kilograms; stones then pounds; or
                // pounds alone.
                dataArray = (Object[]) data;
                switch (unitSystem) {
                    case 0:
                        // kg
                        kg = dataArray[0] == null || dataArray[0].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[0].toString());
                        // Convert to kg * 10000
                        weight = kg * 10000;
                        break;
                    case 1:
                        // st
                        st = dataArray[0] == null || dataArray[0].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[0].toString());
                        // lb 
                        lb = dataArray[1] == null || dataArray[1].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[1].toString());
                        // One pound is 0.4536 kg, so 4536 per pound in ten-thousandths of a
                        // kilogram. Worked case: 11 st 4 lb gives (154 + 4) * 4536 = 716688, which
                        // is about 71.67 kg.
                        weight = (14 * st + lb) * 4536;
                        break;
                    case 2:
                        // lb
                        lb = dataArray[0] == null || dataArray[0].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[0].toString());
                        weight = lb * 4536;
                        break;
                }
                if (isValidWeight(weight)) {
                    // Weight is stored in kg * 10000
                    Alert alert = null;
                    switch (unitSystem) {
                        case 0:
                            alert = AlertFactory.create(AlertType.CONFIRMATION,
                                    359, Integer.toString(kg));
                            break;
                        case 1:
                            alert = AlertFactory.create(AlertType.CONFIRMATION,
                                    358,
                                    new String[]{Integer.toString(st), Integer.toString(lb)});

                            break;
                        case 2:
                            alert = AlertFactory.create(AlertType.CONFIRMATION,
                                    360,
                                    Integer.toString(lb));
                            break;
                    }
                    weightValue = weight;
                    display.setPendingAlert(alert);
                    // Go back to previous screen when editing values
                    if (!newProfile) {
                        display.goBack(2);
                    }
                    if (newProfile) {
                        listener.enqueueFlagged(5119, true);
                    } else {
                        saveProfile();
                    }

                } else {
                    display.showAlert(AlertFactory.create(AlertType.ERROR,
                            190));
                }
                break;

            case 5107: // age band chosen
                // Set age value. Use updated or default value
                dataArray = (Object[]) data;
                if (dataArray != null && dataArray.length == 1) {
                    // The option value is the band threshold itself (1000, 1400 or 1700), not an
                    // index.
                    this.ageBand = (Integer) dataArray[0];
                }
                keyId = -1;
                // Maps the stored value back to one of three message keys, using the same
                // thresholds as showAgeBandChoice.
                if (ageBand >= 1700) {
                    keyId = 166;
                } else if (ageBand >= 1400) {
                    keyId = 226;
                } else {
                    keyId = 209;
                }

                display.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION,
                        104, keyId));
                showGroupChoice();
                break;

            case 5108: // activity level chosen
                // Set activity value. Use updated or default value
                dataArray = (Object[]) data;
                if (dataArray != null && dataArray.length == 1) {
                    // Keeps the earlier index if the result is missing, as in the other choice
                    // steps.
                    this.selectedIndex = (Integer) dataArray[0];
                }
                keyId = -1;
                // An index outside 0 to 2 leaves keyId at -1, which is passed to the alert as it
                // stands.
                switch (selectedIndex) {
                    case 0:
                        keyId = 209;
                        break;
                    case 1:
                        keyId = 226;
                        break;
                    case 2:
                        keyId = 166;
                        break;
                }

                display.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION,
                        319, keyId));
                if (!newProfile) {
                    display.goBack(2);
                }
                if (newProfile) {
                    // During creation this goes straight to the combined height and weight form of
                    // event 5109.
                    listener.enqueueFlagged(5109, true);
                } else {
                    saveProfile();
                }
                break;
            case 5109:
                // Same password gate as event 5101, resuming 5109 after a successful check.
                if (!newProfile && !passwordChecked
                        && password.length() != 0) {

                    pendingAction = 5109;
                    showSecretPrompt();
                } else {
                    showHeightWeightForm();
                }
                break;
            case 5110: {
                dataArray = (Object[]) data;
                // Input has following format (Int, Int)
                cm = dataArray[0].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[0].toString());
                kg = dataArray[1].toString().length() == 0 ? 0 : Integer.parseInt(dataArray[1].toString());
                
                keyId = 0;
                
                // Both checks run. If both values are out of range, the weight key wins because it
                // is assigned last, so only one error is shown.
                if (cm < 100 || cm > 250) {
                    keyId = 187;
                }
                if (kg < 25 || kg > 100) {
                    keyId = 188;
                }
                // keyId stays 0 only when both values are within range.
                if (keyId != 0) {
                    // Input is not valid
                    display.showAlert(AlertFactory.create(AlertType.ERROR,
                            keyId));
                } else {
                    // Input is OK
                    heightCm = cm;
                    weightKg = kg;
                    // Saved before the screen is left, in both creation and editing.
                    saveProfile();
                    display.showPrevious();
                    // Clearing newProfile ends the creation chain. Event 4 is the same code that
                    // the main menu's back command sends.
                    if (newProfile) {
                        newProfile = false;
                        listener.enqueueFlagged(4, true);
                    }
                }
                break;
            }


            case 5111: // password entered
                this.enteredSecret = (String) data;
                // An empty first entry skips the second prompt by feeding an empty retype straight
                // into 5112, which then matches and sets no password.
                if (enteredSecret.length() == 0) {
                    // Allow user to skip password input
                    listener.enqueueWith(5112, "",true);
                } else {
                    showSecretEntry();
                }
                break;
            case 5112: // password retyped
                // On a mismatch nothing is stored. The error is queued as a pending alert and 101
                // goes back one screen, to the first password entry.
                if (!enteredSecret.equals(data)) {
                    display.setPendingAlert(AlertFactory.create(AlertType.ERROR,
                            272));
                    listener.enqueueFlagged(101, true);
                } else {
                    
                    this.password = enteredSecret;

                    // A cleared password gets a warning, and a new one gets a confirmation.
                    if (password.length() == 0) {
                        display.setPendingAlert(AlertFactory.create(AlertType.WARNING,
                                271));
                    } else {
                        display.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION,
                                270));
                    }
                    if (!newProfile) { // modifying existing profile
                        if (password.length() != 0) { // profile has password
                            // The extra pop only happens when a password was set. Clearing one
                            // skips it.
                            display.pop();
                        }
                        display.showPrevious();
                        saveProfile();  // Save new password
                    } else { // creating new profile, continue
                        // During creation the chain continues with the true/false choice step.
                        listener.enqueueFlagged(5101, true);
                    }
                }
                break;

            case 5113:
                // Unlike the other gates, this one does not test newProfile, but it is reached
                // only from the main menu, where newProfile is false.
                if (!passwordChecked
                        && password.length() != 0) {

                    pendingAction = 5113;
                    showSecretPrompt();
                } else {
                    showNameEntry();
                }
                break;

            case 5114:
                // Builds an info alert as the screen, and CommandMenu wires it to 5116 and 101.
                // Only the 5116 path clears the stored profile.
                Alert promptAlert = new Alert(null,
                        Strings.get(278),
                        null, AlertType.INFO);
                CommandMenu menu = new CommandMenu(listener, promptAlert, 5116, 101);
                menu.navigateBack();
                break;


            case 5115: // password check
                // Compared with equals on the stored password. A non-String or null result does
                // not match.
                if (password.equals(data)) {
                    passwordChecked = true;
                    // Removes the prompt before resuming, so the requested screen replaces it
                    // rather than stacking above it.
                    display.pop();
                    display.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION,
                            234));
                    // Re-runs the original event. Because passwordChecked is now true, the gate
                    // lets it through to its screen.
                    listener.enqueueFlagged(pendingAction, true);
                } else {
                    // A wrong password keeps the prompt open with an error, and pendingAction is
                    // kept.
                    display.showAlert(AlertFactory.create(AlertType.ERROR,
                            272));
                }
                break;

            case 5116:
                // Reset stored profile and start creating a new one
                profileStore.shutdown();
                resetFields();
                display.pop();
                listener.enqueueFlagged(5102, false);
                break;

            case 5117: // unit system chosen
                dataArray = (Object[]) data;
                if (dataArray != null && dataArray.length == 1) {
                    this.unitSystem = (Integer) dataArray[0];
                }
                int promptId = -1;
                // Chooses the message key that names the chosen system. A value outside 0 to 2
                // leaves -1.
                switch (unitSystem) {
                    case 0:
                        promptId = 224;
                        break;
                    case 1:
                        promptId = 180;
                        break;
                    case 2:
                        promptId = 346;
                        break;
                }
                display.setPendingAlert(AlertFactory.create(AlertType.CONFIRMATION,
                        221, promptId));
                // Editing returns one screen and saves. Creation goes on to the height step.
                if (!newProfile) {
                    display.showPrevious();
                }
                if (newProfile) {
                    listener.enqueueFlagged(5120, true);
                } else {
                    saveProfile();
                }
                break;

            case 5118:
                // Same gate as event 5101, resuming the unit choice after a successful check.
                if (!newProfile && !passwordChecked
                        && password.length() != 0) {

                    pendingAction = 5118;
                    showSecretPrompt();
                } else {
                    showUnitChoice();
                }
                break;
            case 5119:
                // Same gate, resuming the age band choice.
                if (!newProfile && !passwordChecked
                        && password.length() != 0) {

                    pendingAction = 5119;
                    showSecretPrompt();
                } else {
                    showAgeBandChoice();
                }
                break;
            case 5120:
                // Same gate, resuming the height form in the current unit system.
                if (!newProfile && !passwordChecked
                        && password.length() != 0) {

                    pendingAction = 5120;
                    showSecretPrompt();
                } else {
                    showHeightForm();
                }
                break;
        }
    }

    /**
     * The masked text box holds at most 10 characters. Its result arrives as event 5115, and its
     * back command as 101.
     */
    private void showSecretPrompt() {
        TextBox dateInput = new TextBox(Strings.get(106), "", 10, TextField.PASSWORD);
        CommandMenu menu = new CommandMenu(listener, dateInput, 5115, 101);
        menu.navigateBack();
    }

    /**
     * The argument is in hundredths of a centimetre, so 5000 to 25000 inclusive pass. For example,
     * 17780 passes and 4999 fails.
     */
    private boolean isValidHeight(int cm) {
        boolean retVal = true;

        // Height is stored in cm*100. 50cm - 250cm
        if (cm < 50 * 100 || cm > 250 * 100) {
            retVal = false;
        }

        return retVal;

    }

    /**
     * The argument is in ten-thousandths of a kilogram, so 150000 to 3000000 inclusive pass, which
     * is 15 to 300 kg.
     */
    private boolean isValidWeight(int dg) {
        boolean retVal = true;

        // Weight is stored in kg*10000. 15 - 300 kilograms
        if (dg < 1500 * 100 || dg > 30000 * 100) {
            retVal = false;
        }

        return retVal;

    }

    /**
     * Opens a masked text box of up to 10 characters whose result is event 5111. During creation
     * its extra command sends 3; when editing it sends 101.
     */
    private void showNameEntry() {
        TextBox dateInput = new TextBox(Strings.get(105), "", 10, TextField.PASSWORD);
        CommandMenu menu = new CommandMenu(listener, dateInput, 5111);
        if (newProfile) {
            menu.addCommand(Command.EXIT, 3);
        } else {
            menu.addCommand(Command.BACK, 101);
        }
        menu.navigateBack();
    }

    /**
     * The second typing of the password goes to event 5112 for comparison.
     */
    private void showSecretEntry() {
        TextBox dateInput = new TextBox(Strings.get(75), "", 10, TextField.PASSWORD);
        CommandMenu menu = new CommandMenu(listener, dateInput, 5112, 101);
        menu.navigateBack();
    }

    private void showGroupChoice() {

        ChoiceGroup selector = new ChoiceGroup(Strings.get(318),
                Choice.EXCLUSIVE);

        // CommandMenu gets the form's codes: 5108 for the chosen option and 101 for back.
        CommandMenu menu = new CommandMenu(listener, selector,
                369, 5108, 101);


        // Add items to the list


        menu.appendSelectableOption(208, new Integer(0),
                (selectedIndex == 0));
        menu.appendSelectableOption(225, new Integer(1),
                (selectedIndex == 1));
        menu.appendSelectableOption(165, new Integer(2),
                (selectedIndex == 2));
        // The CommandMenu listens for item changes on its form, so changing the selection feeds
        // back through it.
        Form form = (Form) menu.getDisplayable();
        form.setItemStateListener(menu);
        menu.navigateBack();
    }

    private void showHeightWeightForm() {

        // Load current values from the store
        heightCm = profileStore.getMaxHeartRate();
        weightKg = profileStore.getRestHeartRate();

        String defaultHeight = "";
        String defaultWeight = "";
        // Zero or negative values show as empty fields rather than "0".
        if (heightCm > 0) {
            defaultHeight = Integer.toString(heightCm);
        }
        if (weightKg > 0) {
            defaultWeight = Integer.toString(weightKg);
        }


        Form form = new Form(Strings.get(17));
        CommandMenu menu = new CommandMenu(listener, form, 5110, 101);
        // Each numeric field holds up to three digits, which covers the 100 to 250 cm and 25 to
        // 100 kg ranges checked in event 5110.
        menu.appendItem(new TextField(Strings.get(217),
                defaultHeight, 3, TextField.NUMERIC));
        menu.appendItem(new TextField(Strings.get(281),
                defaultWeight, 3, TextField.NUMERIC));
        menu.navigateBack();
    }

    private void showUnitChoice() {

        ChoiceGroup selector = new ChoiceGroup(Strings.get(220),
                Choice.EXCLUSIVE);

        CommandMenu menu = new CommandMenu(listener, selector,
                369, 5117, 101);

        // Add items
        menu.appendSelectableOption(223, new Integer(0), (unitSystem == 0));
        menu.appendSelectableOption(179, new Integer(1), (unitSystem == 1));
        menu.appendSelectableOption(345, new Integer(2), (unitSystem == 2));
        Form form = (Form) menu.getDisplayable();
        form.setItemStateListener(menu);
        menu.navigateBack();

    }

    private void showAgeBandChoice() {
        int band = 0;

        // Turns the stored threshold back into an option index. For example, 1500 falls in band 1,
        // because it is at least 1400 but below 1700.
        if (ageBand >= 1700) {
            band = 2;
        } else if (ageBand >= 1400) {
            band = 1;
        } else {
            band = 0;
        }

        ChoiceGroup selector = new ChoiceGroup(Strings.get(100),
                Choice.EXCLUSIVE);

        CommandMenu menu = new CommandMenu(listener, selector,
                369, 5107, 101);

        // Add items to the list
        menu.appendSelectableOption(208, new Integer(1000),
                (band == 0));
        menu.appendSelectableOption(225, new Integer(1400),
                (band == 1));
        menu.appendSelectableOption(165, new Integer(1700),
                (band == 2));
        Form form = (Form) menu.getDisplayable();
        form.setItemStateListener(menu);

        menu.navigateBack();


    }

    /**
     * Prefills the weight form from weightValue in the current unit system, rounding to the
     * nearest whole unit. A zero result shows an empty field.
     */
    private void showWeightForm() {

        // Convert values to selected unit system
        int weight = weightValue;
        int kg = 0;
        int st = 0;
        int lb = 0;

        Form form = new Form(Strings.get(356));
        CommandMenu menu = new CommandMenu(listener, form, 5106, 101);
        // convert value (stored in kg * 10000) to desired unit system
        switch (unitSystem) {
            // Weight is presented in kilograms
            case 0:
                // Adding half a unit (5000) before dividing rounds to the nearest kilogram. For
                // example, 716688 gives 71 + (6688 + 5000) / 10000 = 72.
                kg = (weight / 10000) + ((weight % 10000 + 5000) / 10000);
                menu.appendItem(new TextField(Strings.get(196),
                        (kg == 0) ? "" : Integer.toString(kg), 3, TextField.NUMERIC));
                break;
            // Weight is presented in stones and pounds
            case 1:
                // Whole stones come first, and the remainder is then rounded to the nearest pound
                // with a half-pound offset of 2267. For example, 716688 gives 158 pounds, which is
                // 11 st and 4 lb.
                st = weight / 4536 / 14;
                lb = (weight - st * 14 * 4536) / 4536 + ((weight - st * 14 * 4536) % 4536 + 2267) / 4536;
                menu.appendItem(new TextField(Strings.get(315),
                        (st == 0) ? "" : Integer.toString(st), 2, TextField.NUMERIC));
                menu.appendItem(new TextField(Strings.get(243),
                        (lb == 0) ? "" : Integer.toString(lb), 2, TextField.NUMERIC));
                break;
            // Weight is presented in pounds
            case 2:
                // For example, 716688 / 4536 = 158 with no remainder, so 158 lb is shown.
                lb = weight / 4536 + ((weight % 4536 + 2267) / 4536);
                menu.appendItem(new TextField(Strings.get(243),
                        (lb == 0) ? "" : Integer.toString(lb), 3, TextField.NUMERIC));
                break;
        }
        menu.navigateBack();
    }

    /**
     * Prefills the height form from heightValue, rounded the same way as the weight form.
     */
    private void showHeightForm() {

        // Convert values to desired unit system
        int length = heightValue;
        int ft = 0;
        int inch = 0;
        int cm = 0;

        Form form = new Form(Strings.get(162));
        CommandMenu menu = new CommandMenu(listener, form, 5105, 101);
        // convert value (stored in cm * 100 ) to desired unit system
        switch (unitSystem) {
            // Height is presented in cm
            case 0:
                // Half a centimetre (50) rounds to the nearest unit. For example, 17780 gives 177
                // + (80 + 50) / 100 = 178.
                cm = (length / 100) + ((length % 100 + 50) / 100);
                menu.appendItem(new TextField(Strings.get(59),
                        (cm == 0) ? "" : Integer.toString(cm), 3, TextField.NUMERIC));
                break;
            // Height is presented in feet and inches
            case 1:
            case 2:
                // For example, 17780 / 254 = 70 inches, so ft = 5. The remaining 2540 gives inch =
                // 10, with the offset of 127 rounding any half inch up.
                ft = length / 254 / 12;
                inch = (length - ft * 12 * 254) / 254 + ((length - ft * 12 * 254) % 254 + 127) / 254;
                menu.appendItem(new TextField(Strings.get(114),
                        (ft == 0) ? "" : Integer.toString(ft), 1, TextField.NUMERIC));
                menu.appendItem(new TextField(Strings.get(181),
                        (inch == 0) ? "" : Integer.toString(inch), 2, TextField.NUMERIC));
                break;
        }
        menu.navigateBack();
    }

    private void showDatePicker() {
        Date date = new Date();
        // An active store supplies the saved birth date, decoded through AlertFactory.toCalendar.
        // Otherwise the picker opens on today.
        if (profileStore.isActive()) {
            date = AlertFactory.toCalendar(profileStore.getProfileId()).getTime();
        }
        DateField dateInput = new DateField(Strings.get(37), DateField.DATE);
        dateInput.setDate(date);
        // The chosen Date arrives as the data of event 5104.
        CommandMenu menu = new CommandMenu(listener, dateInput, 369, 5104, 101);
        menu.navigateBack();
    }

    private void showConfirmChoice() {
        ChoiceGroup selector = new ChoiceGroup(Strings.get(371),
                Choice.EXCLUSIVE);

        CommandMenu menu = new CommandMenu(listener, selector,
                369, 5103, 101);
        // The option values are Boolean objects, and event 5103 casts them back to Boolean. The
        // current value is preselected.
        menu.appendSelectableOption(115, new Boolean(true), this.confirmed);
        menu.appendSelectableOption(214, new Boolean(false), !this.confirmed);
        Form form = (Form) menu.getDisplayable();
        form.setItemStateListener(menu);
        menu.navigateBack();
    }

    private void showMainMenu() {

        List menu = new List(Strings.get(153),
                List.IMPLICIT);
        // Each menu entry sends the event code paired with its label key, and back sends 4.
        CommandMenu menuHandler = new CommandMenu(listener, menu);
        menuHandler.appendOption(236, 5101);
        menuHandler.appendOption(298, 5118);
        menuHandler.appendOption(296, 5120);
        menuHandler.appendOption(297, 5119);
        menuHandler.appendOption(16, 5109);
        menuHandler.appendOption(60, 5113);
        menuHandler.appendOption(279, 5114);
        menuHandler.addCommand(Command.BACK, 4);
        menuHandler.navigateBack();
    }

    private void saveProfile() {
        // Writes every field at once, so each save persists the whole profile, not just the step
        // that changed.
        this.profileStore.applySettings(password, birthDate,
                unitSystem, ageBand,
                heightValue, confirmed,
                selectedIndex, weightValue,
                heightCm, weightKg);
    }

    private void loadProfile() {
        // Birth date, units and sizes come from the store in the encodings used by the fields
        // above.
        this.birthDate = profileStore.getProfileId();
        this.unitSystem = profileStore.getFrequency();
        this.heightValue = profileStore.getFitnessLevel();
        this.weightValue = profileStore.getWeight();
        this.ageBand = profileStore.getEndurance();
        this.selectedIndex = profileStore.getActivityLevel();
        this.heightCm = profileStore.getMaxHeartRate();
        this.weightKg = profileStore.getRestHeartRate();
        this.enteredSecret = "";  // we need to know if we've entered new secret
        // The stored profile name serves as the password, which is why the gates check its length.
        this.password = profileStore.getProfileName();
        this.confirmed = profileStore.isFemale();
    }

    /**
     * Restores every field to its state for a brand-new profile, including clearing the password
     * and the checked flag, so a new chain asks for no password.
     */
    private void resetFields() {

        this.birthDate = 0;
        this.heightValue = 0;
        this.weightValue = 0;
        this.ageBand = 0;
        this.selectedIndex = 0;
        this.heightCm = 0;
        this.weightKg = 0;
        this.enteredSecret = "";
        this.password = "";
        this.confirmed = true;
        this.newProfile = false;
        this.passwordChecked = false;
    }
}
