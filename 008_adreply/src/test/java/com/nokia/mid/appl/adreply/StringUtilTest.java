package com.nokia.mid.appl.adreply;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The reply records and lists the client reads: fields by name, escaping, list counts. */
public class StringUtilTest {

    @Test
    public void recordsAndLists() {
        String record = "CMD=GETMSGEX&RES=0&MN=2&MT=9,9&UN=10002,10003&MG=" + StringUtil.encode("a,b&c=d%") + ",x";
        assertEquals("GETMSGEX", StringUtil.getField("CMD", record));
        // MN is no match for "N", nor RES for "ES"
        assertEquals("", StringUtil.getField("N", record));
        assertEquals("", StringUtil.getField("ES", record));
        String[] two = new String[2];
        assertEquals(2, StringUtil.split(two, StringUtil.getField("MG", record)));
        assertEquals("a,b&c=d%", StringUtil.unescape(two[0]));
        // a list longer than its count is refused
        assertEquals(-1, StringUtil.split(new String[1], "9,9"));
        assertEquals("A-B-", StringUtil.replaceAll("A/:)B/:)", 0, "/:)", "-"));
    }
}
