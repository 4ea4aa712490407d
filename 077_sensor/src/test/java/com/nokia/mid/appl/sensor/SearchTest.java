package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Search: the phone finds the other phone near it and shows its owner's name and profile. */
public class SearchTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
    }

    @Test
    public void theSearchFindsTheOtherPhoneWithItsFolio() throws Exception {
        serviceOn();
        OtherPhone.offering("Bob");
        pick("Visible");
        await("the other phone's folio", () -> rows().equals(Collections.singletonList("Bob / About me")));
        assertEquals(Arrays.asList("Back"), phone.commandLabels());
    }
}
