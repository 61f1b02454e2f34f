/*
 * stringToSec accepts only HH:MM:SS and returns -1 for any other form or null; secToString is its
 * inverse, lets hours exceed two digits and gives "UNK" for null.
 */
package com.aldeto.anewfree.data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeHelperTest {

    @Test
    public void parsesHoursMinutesSecondsAndRefusesOtherForms() {
        // 9 × 3600 + 4 × 60 = 32400 + 240 = 32640.
        assertEquals(32640, TimeHelper.stringToSec("09:04:00"));
        assertEquals(20, TimeHelper.stringToSec("00:00:20"));
        assertEquals(-1, TimeHelper.stringToSec("09:04"));
        assertEquals(-1, TimeHelper.stringToSec("aa:04:00"));
        assertEquals(-1, TimeHelper.stringToSec(null));
    }

    @Test
    public void formatsSecondsAsHoursMinutesSeconds() {
        assertEquals("09:04:00", TimeHelper.secToString(32640L));
        assertEquals("00:29:58", TimeHelper.secToString(1798L));
        // 360001 = 100 × 3600 + 1, so the hours field widens to three digits.
        assertEquals("100:00:01", TimeHelper.secToString(360001L));
        assertEquals("UNK", TimeHelper.secToString(null));
    }
}
