package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testkit.Reach.call;
import static testkit.Reach.get;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import testkit.Phone;

public class MistakeTest {

    private static byte[][] copy(byte[][] position) {
        byte[][] copy = new byte[position.length][];
        for (int i = 0; i < position.length; i++) {
            copy[i] = position[i].clone();
        }
        return copy;
    }

    @Test
    public void aDropOnTheStartAndANewGameOverASavedOneChangeNothing() throws Exception {
        Bckg b = new Bckg();
        b.mainMenu();
        b.choose("One player", "New game");
        b.playUntil(b::humanToMove, false, new ArrayList<String>());
        // A checker dropped where it was picked up is no move: the same board, the dice unused.
        byte[][] before = copy(b.position());
        Object moves = get(get(b.board(), "cursor"), "availableMoves");
        b.phone.press(Phone.FIRE);
        b.phone.press(Phone.FIRE);
        Phone.until("the turn goes on", () -> get(get(b.board(), "cursor"), "availableMoves") != moves && b.humanToMove());
        assertArrayEquals(before, b.position());
        assertEquals(false, call(get(b.game(), "roll"), "isExhausted"));
        // The game is saved; a new game asks first, and Back keeps the saved one.
        b.phone.press(Phone.SOFT2);
        b.mainMenu();
        b.choose("One player");
        assertEquals(Arrays.asList("One player", "Continue", "New game"), b.phone.texts());
        b.choose("New game");
        b.phone.waitFor(d -> "Warning".equals(b.phone.title()));
        assertEquals(Arrays.asList("Warning", "The saved game will be deleted."), b.phone.texts());
        b.command(Command.BACK);
        b.choose("New game");
        b.phone.waitFor(d -> "Warning".equals(b.phone.title()));
        b.command(Command.OK);
        // The new game takes the old one's place: it is saved and continues after a restart.
        b.playUntil(b::humanToMove, false, new ArrayList<String>());
        b.phone.restart();
        b.mainMenu();
        b.choose("One player");
        assertEquals(Arrays.asList("One player", "Continue", "New game"), b.phone.texts());
    }
}
