/*
 * Shows a titled message with an OK command and, unless the title is Strings.a(31), a back
 * command; the title string alone selects what OK does. For the Strings.a(113) and Strings.a(1)
 * titles the constructor scans the sms entries for the current contact, and under 113 it may
 * retitle itself Strings.a(111) and load that entry. The static busy flag is cleared while a form
 * is built and set again when either command is handled.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Displays advisory messages such as requests to delete or overwrite saved data.
 */
public class SavedGameForm extends Form implements CommandListener {

    public static boolean busy = true;
    private Command okCommand;
    private Command backCommand;

    public SavedGameForm(String value, String note) {
            super(value);
            busy = false;
            append(note);
            okCommand = new Command(Strings.a(145), Command.OK, 0);
            backCommand = new Command(Strings.a(144), Command.BACK, 0);
            addCommand(okCommand);
            if(getTitle().compareTo(Strings.a(31)) != 0)
                addCommand(backCommand);
            setCommandListener(this);
            if(getTitle().compareTo(Strings.a(113)) == 0
                || getTitle().compareTo(Strings.a(1)) == 0) {
                String[] load = GameStorage.loadEntries("sms");
                if(load == null)
                    return;
                int len = load.length;
                for(int l = 0;l < len;l++) {
                    if(load[l].compareTo(GameStorage.contactName + "(" + GameStorage.contactNumber + ")") == 0) {
                        // l is zero-based here, matching readRecordFlag and loadGame. settings[0]
                        // is read before loadGame replaces the settings array, so the comparison
                        // uses the current value.
                        if(getTitle().compareTo(Strings.a(113)) == 0
                            && GameStorage.readRecordFlag("sms",l) > (int)GameStorage.settings[0]) {
                            setTitle(Strings.a(111));
                            deleteAll();
                            append(Strings.a(127));
                            GameStorage.loadGame("sms",l);
                        }
                    }
                }
            }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            busy = true;
            if(getTitle().compareTo(Strings.a(1)) == 0) {
                String[] load = null;
                    int l = 0;
                    load = GameStorage.loadEntries("sms");
                    if(load != null) {
                        int loadLen = load.length;
                        // Trims the sms store to five entries before LoginBox(1) is shown: with
                        // six entries one pass deletes position 1 and the reloaded list holds
                        // five.
                        while(loadLen >= 6) {
                            GameStorage.deleteRecord("sms",l + 1);
                            l++;
                            load = GameStorage.loadEntries("sms");
                            loadLen = load.length;
                        }
                    }
                GameStorage.midlet.setScreen(new LoginBox(1));
                busy = true;
            }
            else if(getTitle().compareTo(Strings.a(113)) == 0) {
                // saveGame deletes the contact's earlier entry and appends the current one before
                // the Board is created.
                GameStorage.saveGame("sms");
                Board board = new Board(new MenuSlot("",0),new MenuSlot("",1),4,false,true,false);
                busy = true;
            }
            else if(getTitle().compareTo(Strings.a(31)) == 0) {
                String[] load = null;
                    int l = 0;
                    load = GameStorage.loadEntries("sms");
                    if(load != null) {
                        int loadLen = load.length;
                        // deleteRecord takes a one-based position, hence l + 1 for each entry that
                        // matches the current contact.
                        for(;l < loadLen;l++) {
                            if(load[l].compareTo(GameStorage.contactName + "(" + GameStorage.contactNumber + ")") == 0) {
                                GameStorage.deleteRecord("sms",l + 1);
                            }
                        }
                    }
                busy = true;
                GameStorage.midlet.setScreen(new MainMenuScreen2());
            }
            else if(getTitle().compareTo(Strings.a(111)) == 0) {
                busy = true;
                // Toggles settings[3]: 0 becomes 1 and any other value becomes 0, then the whole
                // array goes to settingsSaver.sendRelay.
                if(GameStorage.settings[3] == 0) {
                    GameStorage.settings[3] = 1;
                } else {
                    GameStorage.settings[3] = 0;
                }
                GameStorage.settingsSaver.sendRelay(GameStorage.settings);
                GameStorage.midlet.setScreen(new MainMenuScreen2());
            }
        } else if (c == backCommand) {
            // Back also saves the current sms entry before MainMenuScreen2 is shown.
            GameStorage.saveGame("sms");
            busy = true;
            GameStorage.midlet.setScreen(new MainMenuScreen2());
	}
    }
}
