/*
 * Shows a titled message with an OK-type command and, unless the title is string 29, a Back
 * command. The title decides what pressing OK does. For titles 109 and 1, the constructor looks up
 * the "sms" entry named smsName(smsNumber). Under title 109 it may switch the form to title 107
 * and load that entry.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MessageForm extends Form implements CommandListener {

    private Command actionCommand;
    private Command backCommand;
    /**
     * Cleared by each new form and set again when one of its commands is handled.
     */
    public static boolean active = true;

    public MessageForm(String title, String message) {
        super(title);
        active = false;
        this.append(message);
        actionCommand = new Command(Localizer.getString(141), Command.OK, 0);
        backCommand = new Command(Localizer.getString(140), Command.BACK, 0);
        this.addCommand(actionCommand);
        if(this.getTitle().compareTo(Localizer.getString(29))!=0){
            this.addCommand(backCommand);
        }
        this.setCommandListener(this);
        if (this.getTitle().compareTo(Localizer.getString(109))==0 || this.getTitle().compareTo(Localizer.getString(1))==0) {
            String[] smsGames = GameData.loadEntries("sms");
            if (smsGames != null) {
                for (int i = 0; i < smsGames.length; i++) {
                    // Entries are named as smsName followed by smsNumber in parentheses.
                    if (smsGames[i].compareTo(GameData.smsName+"("+GameData.smsNumber+")") == 0) {
                        if(this.getTitle().compareTo(Localizer.getString(109))==0){
                            // When the stored flag for this entry is above pendingData[0], the
                            // text becomes string 123 under title 107 and the entry is loaded. OK
                            // then takes the relay branch instead of starting a game.
                            if(GameData.readFlag("sms", i)>GameData.pendingData[0]){
                                this.setTitle(Localizer.getString(107));
                                this.deleteAll();
                                this.append(Localizer.getString(123));
                                GameData.loadEntry("sms", i);
                            }
                        }
                    }
                }
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == actionCommand) {
            active = true;
            // Title 1 trims the "sms" store before asking for a name.
            if(this.getTitle().compareTo(Localizer.getString(1))==0){
                int smsGames = 0;
                String[] smsGame = GameData.loadEntries("sms");
                if (smsGame != null) {
                    // Drop the oldest entries until fewer than six remain
                    while (smsGame.length >= 6) {
                        // smsGames counts deletions, so the passes delete at index 1, then 2, and
                        // so on. The list is reloaded after each pass to retest its length.
                        GameData.deleteEntry("sms", smsGames + 1);
                        smsGames++;
                        smsGame = GameData.loadEntries("sms");
                    }
                }
                GameData.midlet.setScreen(new NameEntryBox2(1));
                active=true;
            } else if (this.getTitle().compareTo(Localizer.getString(109))==0) {
                GameData.saveEntry("sms");
                new ChessGame(new MenuItem("", 0), new MenuItem("", 1), 4, false, true, false);
                active = true;
            } else if(this.getTitle().compareTo(Localizer.getString(29))==0){
                String[] smsGame = GameData.loadEntries("sms");
                if (smsGame != null) {
                    for (int i = 0; i < smsGame.length; i++) {
                        if (smsGame[i].compareTo(GameData.smsName+"("+GameData.smsNumber+")") == 0) {
                            // deleteEntry is given i+1 for the entry at list position i, while
                            // readFlag and loadEntry above take i itself.
                            GameData.deleteEntry("sms", i+1);
                        }
                    }
                }
                active = true;
                GameData.midlet.setScreen(new MainMenu2());
            } else if(this.getTitle().compareTo(Localizer.getString(107))==0){
                active = true;
                // pendingData[3] is toggled between 0 and 1 before the whole array is sent through
                // the engine relay.
                if(GameData.pendingData[3]==0){
                    GameData.pendingData[3]=1;
                } else {
                    GameData.pendingData[3]=0;
                }
                GameData.engine.sendRelay(GameData.pendingData);
                GameData.midlet.setScreen(new MainMenu2());
            }
        } else if (command == backCommand) {
            // Back also saves the "sms" entry before returning to MainMenu2.
            GameData.saveEntry("sms");
            active = true;
            GameData.midlet.setScreen(new MainMenu2());
        }
    }
}
