package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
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
        search("Bob / About me");
        assertEquals(Collections.singletonList("Bob / About me"), rows());
        // The row's own commands show beside Back once it has the focus.
        assertTrue(phone.commandLabels().contains("Back"));
    }
}
