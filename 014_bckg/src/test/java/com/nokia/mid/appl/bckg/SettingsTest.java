/*
 * Walks the menus outside play. It chooses a level and checks the choice is kept over a restart,
 * reads the instructions, and opens the board's Options menu, checking that Statistics and
 * Settings each lead back to the game. It then ends the game and exits the application.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;

public class SettingsTest {

    @Test
    public void levelInstructionsOptionsAndExit() throws Exception {
        Bckg b = new Bckg();
        b.mainMenu();
        b.choose("Settings", "Level");
        assertEquals(Arrays.asList("Level", "Easy", "Medium", "Difficult"), b.phone.texts());
        // Easy, index 0, is selected while no level has been chosen.
        assertEquals(0, ((List) b.phone.current()).getSelectedIndex());
        b.choose("Difficult");
        assertEquals("Difficult level set", ((Alert) b.phone.waitFor(Alert.class)).getString());
        // The level is kept across a restart.
        b.phone.restart();
        b.mainMenu();
        b.choose("Settings", "Level");
        // Difficult, index 2, is selected again after the restart.
        assertEquals(2, ((List) b.phone.current()).getSelectedIndex());
        b.command(Command.BACK);
        b.phone.waitFor(d -> "Settings".equals(b.phone.title()));
        b.command(Command.BACK);
        b.choose("Instructions");
        b.phone.waitFor(Form.class);
        assertEquals(Arrays.asList("Instructions", "Keys: 4 left, 6 right, 5 pick up and drop, 0 dice."),
                b.phone.texts());
        b.command(Command.BACK);
        // Options on the board: Statistics and Settings go back to the game, End game to the menu.
        b.choose("Two players", "New game");
        b.playUntil(b::humanToMove, false, new ArrayList<String>());
        // SOFT1 on the board opens the Options list.
        b.phone.press(Phone.SOFT1);
        b.phone.waitFor(d -> "Options".equals(b.phone.title()));
        assertEquals(Arrays.asList("Options", "Continue", "Statistics", "Settings", "End game"), b.phone.texts());
        b.choose("Statistics");
        b.phone.waitFor(d -> d instanceof Form && "Statistics".equals(b.phone.title()));
        b.command(Command.BACK);
        // Back from the statistics returns straight to the board, with the human still to move.
        Phone.until("the board again", b::humanToMove);
        b.phone.press(Phone.SOFT1);
        b.choose("Settings");
        b.phone.waitFor(d -> "Settings".equals(b.phone.title()));
        b.command(Command.BACK);
        // Back from Settings reopens Options, and its Continue returns to the board.
        b.choose("Continue");
        Phone.until("the board again", b::humanToMove);
        b.phone.press(Phone.SOFT1);
        b.choose("End game");
        b.mainMenu();
        b.phone.command("Exit");
        // Exit ends the MIDlet, and the phone then reports that it has ended.
        Phone.until("the application ended", b.phone::ended);
    }
}
