package com.nokia.mid.appl.golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** The start (splash, main list) and the choices a new player cannot make yet. */
public class GolfStartTest extends GolfPhone {

    @Test
    public void theSplashShowsThenTheMainList() {
        assertTrue(Phone.isCanvas(phone.current()));
        assertEquals(0x78C864, phone.render(W, H)[64 * W + 64]);
        toMenu();
        assertEquals(Arrays.asList("Golf", "New game", "High scores", "Instructions"), phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
    }

    @Test
    public void aHoleOrCourseNotYetPlayedCannotBeChosen() {
        toMenu();
        phone.select("New game");
        phone.waitFor(d -> titled(d, "New game"));
        // Hole select is offered only once a hole has been played; the second course stays locked.
        assertEquals(Arrays.asList("New game", "Whole game", "Course"), phone.texts());
        phone.select("Course");
        phone.waitFor(d -> titled(d, "Select course"));
        assertEquals(Arrays.asList("Select course", "Course 1"), phone.texts());
        phone.command("Back");
        phone.waitFor(d -> titled(d, "New game"));
        phone.command("Back");
        toMenu();
    }
}
