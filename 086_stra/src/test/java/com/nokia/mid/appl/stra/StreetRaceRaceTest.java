package com.nokia.mid.appl.stra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;

/** The street race's jobs that run a race, driven from its start through the phone. */
public class StreetRaceRaceTest extends StreetRacePhone {

    @Test
    public void aRaceRunsAndTheCarAcceleratesBrakesAndSteersWithTheKeys() {
        toList();
        toRace();
        go();
        // The car speeds up by itself; 8 brakes.
        int speed = waitForSpeedAbove(10);
        phone.display().keyPressed('8');
        Phone.sleep(1500);
        int braked = speed();
        phone.display().keyReleased('8');
        assertTrue(braked < speed);
        waitForSpeedAbove(braked);
        // LEFT turns the car: its frame (the light nose block) moves left of the straight one.
        int straight = noseX();
        phone.display().keyPressed(Phone.LEFT);
        Phone.sleep(600);
        int left = noseX();
        phone.display().keyReleased(Phone.LEFT);
        assertTrue(left < straight);
    }

    @Test
    public void aSoftKeyPausesTheRaceToTheMenuAndContinueResumesIt() {
        toList();
        toRace();
        go();
        phone.press(Phone.SOFT1);
        // The menu is shown before its Continue row is put in: the row is waited for.
        phone.waitFor(d -> isList(d, "Street Race") && ((List) d).size() > 0 && "Continue".equals(((List) d).getString(0)));
        phone.select("Continue");
        // The same race goes on at once (no loading, no Go), at the speed it had.
        phone.waitFor(d -> is(d, "StreetRaceGameMode"));
        assertFalse(phone.commandLabels().contains("Go"));
        assertTrue(speed() > 5);
    }

    @Test
    public void twoPlayersEachChooseACharacter() {
        toList();
        phone.select("New game");
        phone.waitFor(d -> isList(d, "Game type"));
        phone.select("2 players");
        phone.waitFor(d -> isList(d, "Player 1 character"));
        phone.select("Girl");
        phone.waitFor(d -> isList(d, "Player 2 character"));
        // Back goes to player 1's choice again.
        phone.command("Back");
        phone.waitFor(d -> isList(d, "Player 1 character"));
        phone.select("Girl");
        phone.waitFor(d -> isList(d, "Player 2 character"));
        phone.select("Boy");
        waitForGo();
        // Player 1 (the girl: red car) races alone while the ghost is recorded.
        phone.command("Go");
        assertEquals(0xC83232, carColour());
    }

    /** The mean x of the car's nose (white, within the car's bottom rows at the centre). */
    int noseX() {
        int[] rgb = phone.render(W, H);
        int sum = 0, n = 0;
        for (int y = 120; y < H; y++) {
            for (int x = 50; x < 78; x++) {
                if (rgb[y * W + x] == 0xFFFFFF) {
                    sum += x;
                    n++;
                }
            }
        }
        assertTrue("no car", n > 0);
        return sum / n;
    }

    /** The colour at the middle of the player's car. */
    int carColour() {
        return phone.render(W, H)[150 * W + 64];
    }
}
