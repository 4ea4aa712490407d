/*
 * Plays a one-player game at the Difficult level from an arranged bearoff in which white, the
 * phone, is ahead. It checks that the phone offers the cube, that refusing the offer ends the game
 * as a win for white, and that the statistics show one point at that level. Menus are driven by
 * entry text and the board through its fields, all via Bckg.
 */
package com.nokia.mid.appl.bckg;

import static com.nokia.mid.appl.bckg.Bckg.BLACK;
import static com.nokia.mid.appl.bckg.Bckg.BLACK_OFF;
import static com.nokia.mid.appl.bckg.Bckg.WHITE;
import static com.nokia.mid.appl.bckg.Bckg.WHITE_OFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class DoublingTest {

    @Test
    public void theDifficultPhoneOffersTheCubeAndWinsWhenItIsRefused() throws Exception {
        Bckg b = new Bckg();
        b.mainMenu();
        b.choose("Settings", "Level", "Difficult");
        // Choosing a level leaves the Settings list; it must be showing again before Back can lead
        // on to the main menu.
        b.phone.waitFor(d -> "Settings".equals(b.phone.title()));
        b.command(javax.microedition.lcdui.Command.BACK);
        b.choose("One player", "New game");
        String starts = b.importantMessage();
        // The phone (white) bears off and has fewer checkers left than the player.
        b.arrange(new int[][] { { 3, 1, BLACK }, { 4, 1, BLACK }, { 5, 1, BLACK }, { BLACK_OFF, 12, BLACK },
                { 18, 1, WHITE }, { 19, 1, WHITE }, { WHITE_OFF, 13, WHITE } },
                starts.equals("Black starts") ? BLACK : WHITE);
        List<String> shown = new ArrayList<>();
        // This side never offers the cube (false), so the loop stops only when the phone's own
        // question appears as a Form titled Backgammon.
        b.playUntil(() -> b.on(Form.class, "Backgammon"), false, shown);
        assertEquals(Arrays.asList("Backgammon", "White doubles to 2. Accept?"), b.phone.texts());
        b.phone.command("Refuse");
        b.playUntil(() -> b.on(Form.class, "Statistics"), false, shown);
        assertEquals("White has won", shown.get(shown.size() - 1));
        String statistics = b.phone.texts().get(1);
        // Refusing the offer to 2 scores the cube's value before the offer, so Points is 1.
        assertTrue(statistics, statistics.contains("Points: 1\n") && statistics.endsWith("Level: Difficult"));
    }
}
