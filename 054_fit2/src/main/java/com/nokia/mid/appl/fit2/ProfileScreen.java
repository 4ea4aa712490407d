/*
 * Runs the profile part of the app as one event handler: integer events select each step of a
 * setup wizard or an edit from the profile menu, and each step shows a CommandScreen whose
 * commands raise the next event. In setup mode the steps chain through pushed events: new pin, pin
 * confirm, enabled choice, birth date, unit mode, target weight, target distance, frame size, ride
 * size, then height and weight. Outside setup each edit saves the whole profile and pops its
 * screens. Profile values live in fields shared by all steps and are written together by
 * saveToStore. When a non-empty pin is set and the user is not unlocked, gated events store
 * pendingAction and ask for the pin, and event 5115 re-pushes that action once the pin matches.
 */
package com.nokia.mid.appl.fit2;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.fit2.dao.ItemStore;
import com.nokia.mid.appl.fit2.util.UiUtils;

class ProfileScreen implements CommandHandler {

  //! Navigation queue
  private EventQueue navigator;

  //! Reference to storage access
  private ItemStore store;

  //! Screen manager shortcut
  private ScreenManager screen;

  //! The event to navigate to if authentication succeeds
  private int pendingAction;

  //! Is currently app. in setup mode?
  private boolean inSetup;

  //! Has the user entered the pass-phrase?
  private boolean unlocked;

	/* Profile data while setup in progress */

	private int selectedDate;

  /**
   * Target weight in internal units: mode 0 multiplies the single entry by 100, modes 1 and 2 use
   * 254 per unit of 12*feet+inches; only 5000..25000 is accepted.
   */
  private int targetWeight;

  /**
   * Target distance in internal units: 10000 per entry in mode 0, 4536 per stadium (14 per mile)
   * in modes 1 and 2; only 150000..3000000 is accepted.
   */
  private int targetDistance;

  /**
   * Holds 1000, 1400 or 1700 from the choice screen; the thresholds 1400 and 1700 map it back to a
   * choice index and a confirmation text.
   */
  private int frameSize;

  /**
   * Selects the field layout and conversion used by the weight and distance forms; the code
   * handles 0, 1 and 2.
   */
  private int unitMode;

  /**
   * Ride size choice index, 0 to 2, taken from showRideSizeChoice.
   */
  private int unitType;

  /**
   * Accepted only in the range 100..250 by event 5110.
   */
  private int height;

  /**
   * Accepted only in the range 25..100 by event 5110.
   */
  private int weight;

  /**
   * First entry of a new pin, held until the confirmation entry is compared with it in event 5112.
   */
  private String pendingPin;

  /**
   * An empty pin turns the pin gate off, so gated events go straight to their screens.
   */
  private String pin;

  /**
   * Starts true and is set from the Boolean chosen in showConfirmChoice.
   */
  private boolean enabled = true;

  //! Construct the profile screen
  /*! Loads profile data if it can be found */
  public ProfileScreen(EventQueue navigator, ItemStore store) {
    // Fields are assigned before loading so that loadFromStore can read through store.
    this.navigator = navigator;
    this.store = store;
    this.screen = ScreenManager.getInstance((Display) null);

    unlocked = false;

    // Without a stored profile the fields keep their Java defaults until setup fills them.
    if (store.hasProfile()) {
      loadFromStore();
    }
  }

  //! Handle events
  /*! \param event the event raised
      \param eventData additional data attached to event */
  public void handleEvent(int event, Object eventData) {
    switch (event) {
      case 100:
        // Leaving setup mode here makes later edits save and pop instead of chaining to the next
        // step.
        inSetup = false;
        showMainMenu();
        break;

      case 101:
        screen.popScreen();
        break;

      case 5101:
        // Setup, an earlier successful pin entry, or an empty pin each skip the pin prompt.
        if (inSetup || unlocked || pin.length() == 0) {
          // User has been authenticated
          showConfirmChoice();
        } else {
          // Must enter correct pin before we can continue
          pendingAction = 5101;
          showPinEntry();
        }
        break;

      case 5102:
        // Store a pin and prepare to set up profile
        inSetup = true;
        // Starting setup always begins with choosing a new pin.
        screen.showAlert(
            UiUtils.createAlert(AlertType.INFO, 116));
        showNewPinEntry();
        break;

      case 5103:
        // The choice screen sends a one-element array holding a Boolean; without it the previous
        // enabled value is kept.
        if (eventData != null) {
          Object[] fields = (Object[]) eventData;
          if (fields != null && fields.length == 1) {
            enabled = ((Boolean) fields[0]).booleanValue();
          }
        }

        int confirmMessage = enabled ? 115 : 213;
        screen.showAlert(UiUtils
            .createAlertWithResource(AlertType.CONFIRMATION,
                297, confirmMessage));

        showDatePicker();
        break;

      case 5104:
        Date selectedDate = (Date) eventData;
        if (selectedDate != null) {
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(selectedDate);

          int day = calendar.get(Calendar.DAY_OF_MONTH);
          int month = calendar.get(Calendar.MONTH);
          int year = calendar.get(Calendar.YEAR);

          // Packed as yyyymmdd, the month kept zero-based
          int iDate = day + month * 100 + year * 10000;
          // Example: 15 March 1990 gives 15 + 2*100 + 1990*10000 = 19900215, which must pass
          // UiUtils.isValidDate before any age check.
          if (UiUtils.isValidDate(iDate)) {
            int todayDate = StorageManager.getInstance().getTodayKey();
            // Assigned before the age check, so an age outside the range still changes the field
            // in memory, though nothing is saved then.
            this.selectedDate = iDate;
            int age = UiUtils.yearsBetween(todayDate, this.selectedDate);
            // Ages 10 to 120 inclusive are accepted; a failure shows the same error as an invalid
            // date.
            if (age >= 10 && age <= 120) {
              screen.showAlert(UiUtils.createAlertWithText(AlertType.CONFIRMATION,
                  19, Integer.toString(age)));
              // In setup the wizard moves on to the unit choice; otherwise the edit is saved and
              // two screens are popped.
              if (inSetup) {
                navigator.push(5118, true);
              } else {
                saveToStore();
                screen.popScreens(2);
              }
            } else {
              screen.showErrorAlert(UiUtils.createAlert(AlertType.ERROR,
                  182));
            }
          } else {
            screen.showErrorAlert(UiUtils.createAlert(AlertType.ERROR,
                182));
          }
        }
        break;

      case 5105:
        Object[] fields = (Object[]) eventData;
        int textWeight = 0;
        int lbs = 0, feet = 0, inches = 0;

        switch (unitMode) {
          case 0:
            // An empty or missing entry counts as zero, which then fails isValidWeight.
            if (fields[0] == null || fields[0].toString().length() == 0) {
              textWeight = 0;
            } else {
              textWeight = Integer.parseInt(fields[0].toString());
            }

            // Example: an entry of 70 gives 7000, inside the valid range, so mode 0 accepts
            // entries 50 to 250.
            lbs = textWeight * 100;
            break;

          case 1:
          case 2:
            if (fields[0] == null || fields[0].toString().length() == 0) {
              feet = 0;
            } else {
              feet = Integer.parseInt(fields[0].toString());
            }

            if (fields[1] == null || fields[1].toString().length() == 0) {
              inches = 0;
            } else {
              inches = Integer.parseInt(fields[1].toString());
            }

            // Example: feet 7 and inches 0 give 254 * 84 = 21336, which is valid; feet 9 and
            // inches 4 give 28448, which is rejected.
            lbs = 254 * (12 * feet + inches);
            break;
        }

        if (this.isValidWeight(lbs)) {
          Alert alert = null;

          switch (unitMode) {
            case 0:
              alert = UiUtils.createAlertWithText(AlertType.CONFIRMATION,
                  162, Integer
                      .toString(textWeight));
              break;
            default:
              alert = UiUtils
                  .createAlertWithParams(AlertType.CONFIRMATION,
                      163, new String[]{
                          Integer.toString(feet), Integer.toString(inches)});
              break;
          }

          // The target is stored only after validation, so a rejected entry leaves the old value.
          targetWeight = lbs;
          screen.showAlert(alert);

          // The distance form is shown directly instead of through an event, so the pin gate is
          // not checked again.
          showDistanceForm();
        } else {
          screen.showErrorAlert(UiUtils.createAlert(AlertType.ERROR,
              183));
        }
        break;

      case 5106:
        int textDistance = 0;
        int km = 0, miles = 0, stadiums = 0;
        fields = (Object[]) eventData;

        switch (unitMode) {
          case 0:
            if (fields[0] == null || fields[0].toString().length() == 0) {
              textDistance = 0;
            } else {
              textDistance = Integer.parseInt(fields[0].toString());
            }

            // Example: an entry of 15 gives 150000, the lowest accepted value; 5 gives 50000 and
            // is rejected.
            km = textDistance * 10000;
            break;

          case 1:
            if (fields[0] == null || fields[0].toString().length() == 0) {
              miles = 0;
            } else {
              miles = Integer.parseInt(fields[0].toString());
            }

            if (fields[1] == null || fields[1].toString().length() == 0) {
              stadiums = 0;
            } else {
              stadiums = Integer.parseInt(fields[1].toString());
            }

            // Example: 3 miles and 4 stadiums give (42 + 4) * 4536 = 208656.
            km = (14 * miles + stadiums) * 4536;
            break;

          case 2:
            if (fields[0] == null || fields[0].toString().length() == 0) {
              stadiums = 0;
            } else {
              stadiums = Integer.parseInt(fields[0].toString());
            }

            km = stadiums * 4536;
            break;
        }

        if (this.isValidDistance(km)) {
          Alert alert = null;

          switch (unitMode) {
            case 0:
              alert = UiUtils.createAlertWithText(AlertType.CONFIRMATION,
                  351, Integer
                      .toString(textDistance));
              break;
            case 1:
              alert = UiUtils.createAlertWithParams(AlertType.CONFIRMATION,
                  350, new String[]{
                      Integer.toString(miles), Integer.toString(stadiums)});
              break;
            case 2:
              alert = UiUtils.createAlertWithText(AlertType.CONFIRMATION,
                  352, Integer
                      .toString(stadiums));
              break;
          }

          targetDistance = km;
          screen.showAlert(alert);
          // Outside setup the two screens are popped before saving; in setup the wizard continues
          // with the frame size step.
          if (!inSetup)
            screen.popScreens(2);

          if (inSetup) {
            navigator.push(5119, true);
          } else {
            saveToStore();
          }
        } else {
          screen.showErrorAlert(UiUtils.createAlert(AlertType.ERROR,
              188));
        }
        break;

      case 5107:
        Object[] typeFields = (Object[]) eventData;

        // The choice value is the Integer 1000, 1400 or 1700 attached in showFrameSizeChoice.
        if (typeFields != null && typeFields.length == 1) {
          frameSize = ((Integer) typeFields[0]).intValue();
        }

        int frameConfirm = -1;
        // The same thresholds as showFrameSizeChoice, so the message matches the preselected
        // choice.
        if (frameSize >= 1700)
          frameConfirm = 165;
        else if (frameSize >= 1400)
          frameConfirm = 224;
        else
          frameConfirm = 207;

        screen.showAlert(UiUtils.createAlertWithResource(AlertType.CONFIRMATION,
            104, frameConfirm));

        showRideSizeChoice();
        break;

      case 5108:
        Object[] sizeFields = (Object[]) eventData;

        if (sizeFields != null && sizeFields.length == 1)
          unitType = ((Integer) sizeFields[0]).intValue();

        int unitResource = -1;
        // A unitType other than 0 to 2 leaves the resource at -1.
        switch (unitType) {
          case 0:
            unitResource = 207;
            break;
          case 1:
            unitResource = 224;
            break;
          case 2:
            unitResource = 165;
            break;
        }

        screen.showAlert(UiUtils.createAlertWithResource(AlertType.CONFIRMATION,
            316, unitResource));

        if (!inSetup)
          screen.popScreens(2);

        if (inSetup) {
          navigator.push(5109, true);
        } else {
          saveToStore();
        }
        break;

      case 5109:
        if (inSetup || unlocked || pin.length() == 0) {
          // User has been authenticated
          showHeightWeightForm();
        } else {
          // Must enter correct pin before we can continue
          pendingAction = 5109;
          showPinEntry();
        }
        break;

      case 5110:
        int heightError = 0;
        fields = (Object[]) eventData;
        // An empty height counts as zero, which then fails the range check.
        int cmHeight = fields[0].toString().length() == 0 ? 0 : Integer
            .parseInt(fields[0].toString());

        if (cmHeight < 100 || cmHeight > 250) {
          heightError = 185;
        }

        int lbWeight = fields[1].toString().length() == 0 ? 0 : Integer
            .parseInt(fields[1].toString());

        // When both values fail, this error replaces the height error, so only the weight message
        // is shown.
        if (lbWeight < 25 || lbWeight > 100) {
          heightError = 186;
        }

        if (heightError != 0) {
          screen.showErrorAlert(UiUtils.createAlert(AlertType.ERROR, heightError));
        } else {
          this.height = cmHeight;
          this.weight = lbWeight;
          // Saving comes before the pop; in setup this is the last step, so setup ends and event 4
          // is pushed.
          saveToStore();
          screen.popScreen();

          if (inSetup) {
            inSetup = false;
            navigator.push(4, true);
          }
        }
        break;

      case 5111:
        String given = (String) eventData;
        pendingPin = given;
        // An empty pin skips the confirm screen: pushing 5112 with "" matches the empty
        // pendingPin, so the pin is cleared.
        if (pendingPin.length() == 0) {
          navigator.pushWithData(5112, "", true);
        } else {
          showPinConfirm();
        }
        break;

      case 5112:
        // On a mismatch event 101 is pushed, which pops the confirm screen and returns to the new
        // pin entry.
        if (!pendingPin.equals(eventData)) {
          // Mismatch password
          screen.showAlert(UiUtils.createAlert(AlertType.ERROR,
              270));
          navigator.push(101, true);
        } else {
          pin = pendingPin;
          if (pin.length() == 0) {
            screen.showAlert(UiUtils.createAlert(AlertType.WARNING,
                269));
          } else {
            // Password saved
            screen.showAlert(UiUtils.createAlert(AlertType.CONFIRMATION,
                268));
          }

          if (inSetup) {
            navigator.push(5101, true);
          } else {
            // History is reset only when a pin is set.
            if (pin.length() != 0)
              screen.resetHistory();
            screen.popScreen();

            saveToStore();
          }
        }
        break;

      case 5113:
        // Unlike the other gated events, setup mode does not skip the pin here.
        if (unlocked || pin.length() == 0) {
          showNewPinEntry();
        } else {
          pendingAction = 5113;
          showPinEntry();
        }
        break;

      case 5114:
        // The dialog raises 5116 to delete the profile or 101 to go back.
        Alert notImplemented = new Alert(null,
            Strings.get(276), null, AlertType.INFO);

        CommandScreen dialog = new CommandScreen(navigator, notImplemented,
            5116, 101);
        dialog.show();
        break;

      case 5116:
        // After deleting, memory is cleared and history reset so that setup restarts from event
        // 5102.
        store.deleteProfile();

        resetState();
        screen.resetHistory();
        navigator.push(5102, false);
        break;

      case 5115:
        // A match sets unlocked for the lifetime of this object, until resetState clears it.
        if (pin.equals(eventData)) {
          // Authentication successful.  Jump to next screen
          unlocked = true;
          screen.resetHistory();
          screen.showAlert(UiUtils.createAlert(AlertType.CONFIRMATION,
              232));
          navigator.push(pendingAction, true);
        } else {
          screen.showErrorAlert(UiUtils.createAlert(AlertType.ERROR,
              270));
        }
        break;

      case 5117:
        fields = (Object[]) eventData;

        // The choice screen sends a one-element array holding the Integer 0, 1 or 2.
        if (fields != null && fields.length == 1)
          unitMode = ((Integer) fields[0]).intValue();

        int unitConfirmation;
        switch (unitMode) {
          case 0:
            unitConfirmation = 222;
            break;
          case 1:
            unitConfirmation = 179;
            break;
          case 2:
            unitConfirmation = 338;
            break;
          default:
            unitConfirmation = -1;
            break;
        }

        screen.showAlert(UiUtils.createAlertWithResource(AlertType.CONFIRMATION,
            219, unitConfirmation));
        // Outside setup one screen is popped, then the profile is saved.
        if (!inSetup)
          screen.popScreen();

        if (inSetup) {
          navigator.push(5120, true);
        } else {
          saveToStore();
        }
        break;

      case 5118:
        if (inSetup || unlocked || pin.length() == 0) {
          showUnitChoice();
        } else {
          pendingAction = 5118;
          showPinEntry();
        }
        break;

      case 5119:
        if (inSetup || unlocked || pin.length() == 0) {
          showFrameSizeChoice();
        } else {
          pendingAction = 5119;
          showPinEntry();
        }
        break;

      case 5120:
        if (inSetup || unlocked || pin.length() == 0) {
          showWeightForm();
        } else {
          pendingAction = 5120;
          showPinEntry();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Pin entry limited to 10 characters; submitting raises 5115 with the text typed.
   */
  private void showPinEntry() {
    TextBox et = new TextBox(Strings
        .get(106), "", 10,
        TextField.PASSWORD);
    CommandScreen screen = new CommandScreen(navigator, et, 5115,
        101);
    screen.show();
  }

  /**
   * Checks the internal weight units that event 5105 produces.
   */
  private boolean isValidWeight(int mass) {
    return (mass >= 5000 && mass <= 25000);
  }

  /**
   * Checks the internal distance units that event 5106 produces.
   */
  private boolean isValidDistance(int distance) {
    return (distance >= 150000 && distance <= 3000000);
  }

  /**
   * The extra command differs by mode: in setup it is 7 raising event 3, otherwise 2 raising event
   * 101.
   */
  private void showNewPinEntry() {
    TextBox et = new TextBox(Strings
        .get(105), "", 10,
        TextField.PASSWORD);

    CommandScreen screen = new CommandScreen(navigator, et,
        5111);
    if (inSetup) {
      screen.addCommand(7,
          3);
    } else {
      screen.addCommand(2,
          101);
    }
    screen.show();
  }

  private void showPinConfirm() {
    TextBox et = new TextBox(Strings
        .get(75), "", 10,
        TextField.PASSWORD);

    CommandScreen screen = new CommandScreen(navigator, et,
        5112, 101);
    screen.show();
  }

  /**
   * The three options carry 0, 1 and 2, and the current unitType is preselected.
   */
  private void showRideSizeChoice() {
    ChoiceGroup cg = new ChoiceGroup(Strings
        .get(315),
        Choice.EXCLUSIVE);
    CommandScreen screen = new CommandScreen(navigator, cg, 361,
        5108, 101);

    screen.addChoice(206,
        new Integer(0), unitType == 0);
    screen.addChoice(223,
        new Integer(1), unitType == 1);
    screen.addChoice(164,
        new Integer(2), unitType == 2);

    ((Form) screen.getDisplayable()).setItemStateListener(screen);

    screen.show();
  }

  /**
   * Height and weight are reloaded from the store, so values not yet saved are replaced; a zero
   * shows as an empty field.
   */
  private void showHeightWeightForm() {
    height = store.getHeight();
    weight = store.getWeight();

    String hText = "", wText = "";
    if (height > 0)
      hText = Integer.toString(height);
    if (weight > 0)
      wText = Integer.toString(weight);

    Form f = new Form(Strings.get(17));
    CommandScreen screen = new CommandScreen(navigator, f, 5110,
        101);

    screen.append(new TextField(Strings
        .get(215), hText, 3,
        TextField.NUMERIC));
    screen.append(new TextField(Strings
        .get(279), wText, 3,
        TextField.NUMERIC));
    screen.show();
  }

  private void showUnitChoice() {
    ChoiceGroup cg = new ChoiceGroup(Strings
        .get(218), Choice.EXCLUSIVE);
    CommandScreen screen = new CommandScreen(navigator, cg, 361,
        5117, 101);
    screen.addChoice(221, new Integer(0),
        unitMode == 0);
    screen.addChoice(178, new Integer(1),
        unitMode == 1);
    screen.addChoice(337, new Integer(2),
        unitMode == 2);
    ((Form) screen.getDisplayable()).setItemStateListener(screen);
    screen.show();
  }

  /**
   * Converts the stored frameSize back to a choice index so the current value is preselected.
   */
  private void showFrameSizeChoice() {
    int sizeIndicator = 0;

    if (this.frameSize >= 1700) {
      sizeIndicator = 2;
    } else if (this.frameSize >= 1400) {
      sizeIndicator = 1;
    } else {
      sizeIndicator = 0;
    }

    ChoiceGroup cg = new ChoiceGroup(Strings
        .get(100),
        Choice.EXCLUSIVE);
    CommandScreen screen = new CommandScreen(navigator, cg, 361,
        5107, 101);

    screen.addChoice(206,
        new Integer(1000), sizeIndicator == 0);
    screen.addChoice(223,
        new Integer(1400), sizeIndicator == 1);
    screen.addChoice(164,
        new Integer(1700), sizeIndicator == 2);

    ((Form) screen.getDisplayable()).setItemStateListener(screen);

    screen.show();
  }

  private void showDistanceForm() {
    int km = targetDistance, miles = 0, stadiums = 0;
    int tempDistance = 0;

    Form f = new Form(Strings.get(348));
    CommandScreen screen = new CommandScreen(navigator, f, 5106,
        101);

    // The stored value is converted back to whole display units, rounded
    switch (unitMode) {
      case 0:
        tempDistance = km;
        // Rounds to the nearest whole entry: 155000 gives 15 + (5000 + 5000) / 10000 = 16.
        km = tempDistance / 10000 + ((tempDistance % 10000 + 5000) / 10000);
        screen.append(new TextField(Strings
            .get(194), km == 0 ? ""
            : Integer.toString(km), 3, TextField.NUMERIC));
        break;

      case 1:
        tempDistance = km;
        // Example: 208656 / 4536 = 46 stadiums, so miles = 3; the remaining 18144 gives 4
        // stadiums, with half of 4536 added for rounding.
        miles = tempDistance / 4536 / 14;
        stadiums = ((tempDistance - (14 * miles * 4536)) / 4536)
            + ((((tempDistance - (14 * miles * 4536)) % 4536) + 2267) / 4536);
        screen.append(new TextField(Strings
            .get(312),
            miles == 0 ? "" : Integer.toString(miles), 2,
            TextField.NUMERIC));
        screen.append(new TextField(Strings
            .get(241),
            stadiums == 0 ? "" : Integer.toString(stadiums), 2,
            TextField.NUMERIC));
        break;

      case 2:
        tempDistance = km;
        // Rounds to the nearest stadium by adding half of 4536 to the remainder.
        stadiums = (tempDistance / 4536) + (tempDistance % 4536 + 2267) / 4536;
        screen.append(new TextField(Strings
            .get(241),
            stadiums == 0 ? "" : Integer.toString(stadiums), 3,
            TextField.NUMERIC));
        break;
    }

    screen.show();
  }

  private void showWeightForm() {
    int kg = 0, lbs = targetWeight, stones = 0;
    int tempWeight = 0;

    Form f = new Form(Strings.get(161));
    CommandScreen screen = new CommandScreen(navigator, f, 5105,
        101);

    // The stored value is converted back to whole display units, rounded
    switch (unitMode) {
      case 0:
        tempWeight = lbs;
        // Example: 7000 gives 70 + (0 + 50) / 100 = 70.
        kg = (tempWeight / 100) + ((tempWeight % 100) + 50) / 100;
        screen.append(new TextField(Strings
            .get(59), kg == 0 ? ""
            : Integer.toString(kg), 3, TextField.NUMERIC));
        break;

      case 1:
      case 2:
        tempWeight = lbs;
        // Example: 21336 / 254 = 84, so stones = 7 and lbs = 0, which shows as an empty field.
        stones = tempWeight / 254 / 12;
        lbs = ((tempWeight - (12 * stones * 254)) / 254)
        + (((tempWeight - (12 * stones * 254)) % 254) + (254 / 2))
        / 254;
        screen.append(new TextField(Strings
            .get(113),
            stones == 0 ? "" : Integer.toString(stones), 1, TextField.NUMERIC));
        screen.append(new TextField(Strings
            .get(180),
            lbs == 0 ? "" : Integer.toString(lbs), 2, TextField.NUMERIC));
        break;
    }

    screen.show();
  }

  /**
   * Without a stored profile the picker starts at the current date; otherwise it starts at the
   * stored birth date.
   */
  private void showDatePicker() {
    Date now = new Date();

    if (store.hasProfile()) {
      Calendar calendar = UiUtils.toCalendar(store.getBirthDate());
      now = calendar.getTime();
    }

    DateField dateField = new DateField(Strings.get(37),
        DateField.DATE);
    dateField.setDate(now);

    CommandScreen screen = new CommandScreen(navigator, dateField,
        361, 5104, 101);
    screen.show();
  }

  /**
   * Two options carry Boolean true and false, and the current enabled value is preselected.
   */
  private void showConfirmChoice() {
    ChoiceGroup cg = new ChoiceGroup(Strings
        .get(363), Choice.EXCLUSIVE);
    CommandScreen screen = new CommandScreen(navigator, cg, 361,
        5103, 101);
    screen.addChoice(114, new Boolean(true), enabled);
    screen.addChoice(212, new Boolean(false), !enabled);
    ((Form) screen.getDisplayable()).setItemStateListener(screen);
    screen.show();
  }

  /**
   * Each list item raises its event when chosen, so gated items go through the pin check in
   * handleEvent; command 2 raises event 4.
   */
  private void showMainMenu() {
    List l = new List(Strings
        .get(152), Choice.IMPLICIT);
    CommandScreen screen = new CommandScreen(navigator, l);

    screen.addItem(234,
        5101);
    screen.addItem(295,
        5118);
    screen.addItem(293,
        5120);
    screen.addItem(294,
        5119);
    screen.addItem(16,
        5109);
    screen.addItem(60, 5113);
    screen.addItem(277,
        5114);
    screen.addCommand(2,
        4);
    screen.show();
  }

  /**
   * Writes every profile field at once, so each edit saves the whole in-memory profile.
   */
  private void saveToStore() {
    store.saveProfile(pin, selectedDate, unitMode, frameSize, targetWeight, enabled,
        unitType, targetDistance, height, weight);
  }

  /**
   * unitMode comes from getKindCode, and pendingPin is cleared so no half-entered pin carries
   * over.
   */
  private void loadFromStore() {
    selectedDate = store.getBirthDate();
    targetWeight = store.getTargetWeight();
    targetDistance = store.getTargetDistance();
    frameSize = store.getFrameSize();
    unitMode = store.getKindCode();

    unitType = store.getUnitType();

    height = store.getHeight();
    weight = store.getWeight();

    pendingPin = "";
    pin = store.getPin();
    enabled = store.isEnabled();
  }

  /**
   * Clears every profile field except unitMode, which keeps its value, and leaves setup and
   * unlocked state off.
   */
  private void resetState() {
    selectedDate = 0;
    targetWeight = 0;
    targetDistance = 0;
    frameSize = 0;
    unitType = 0;
    height = 0;
    weight = 0;
    pendingPin = "";
    pin = "";
    enabled = true;

    inSetup = false;
    unlocked = false;
  }
}
