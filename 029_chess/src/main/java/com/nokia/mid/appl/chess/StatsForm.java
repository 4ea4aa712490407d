/*
 * Loads the saved statistics into GameData, shows them as one text block of labelled lines, and
 * returns to MainMenu on Back.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class StatsForm extends Form implements CommandListener {

    private Command backCommand;

    public StatsForm() {
        super(Localizer.getString(121));

        // Load the statistics
        GameData.loadStatistics();

        // Format the statistics strings
        String gamesString = Localizer.getString(138)+" "+GameData.gamesPlayed+"\n";
        String winsString = Localizer.getString(64)+" "+GameData.wins+"\n";
        // The extra newline after the losses line separates the first three lines from the streak
        // figures.
        String lossesString = Localizer.getString(128)+" "+GameData.losses+"\n\n";
        // The total line shows longestStreak plus currentStreak, so 4 and 2 give 6. It is not a
        // separately stored counter.
        String totalString = Localizer.getString(129)+" "+(GameData.longestStreak+GameData.currentStreak)+"\n";
        String longestStreakString = Localizer.getString(127)+" "+GameData.longestStreak+"\n";
        String streakString = Localizer.getString(126)+" "+GameData.currentStreak+"\n";
        String checkmatesString = Localizer.getString(77)+" "+GameData.checkmates+"\n";
        String resignationsString = Localizer.getString(76)+" "+GameData.resignations+"\n";

        // Append the statistics
        this.append(gamesString+winsString+lossesString+totalString+longestStreakString+streakString+checkmatesString+resignationsString);

        // Add the back command
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Only backCommand is handled. Any other command leaves the form showing.
     */
    public void commandAction(Command command, Displayable displayable) {
        // If the back command was pressed return to the main menu
        if (command == backCommand) {
            GameData.midlet.setScreen(new MainMenu());
        }
    }
}
