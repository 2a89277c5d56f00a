/*
 * Checks the shape of MeterTable.valueAt. It must give exactly 1.0 at and above 0 dB and exactly
 * 0.0 at -80 dB and below. At -20 dB it must lie strictly between 0.1 and 0.9. It must never drop
 * when stepping from -90 to 5 dB in quarter-decibel steps.
 */
package com.zaldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MeterTable, the decibel-to-level mapping MusicPlayer sends as the visualizer's intensity.
 */
public class MeterTableTest {

    @Test
    public void fullLevelAtZeroDecibelsNothingAtVeryLowLevelsRisingInBetween() {
        MeterTable meter = new MeterTable();
        assertEquals(1.0, meter.valueAt(0), 0);
        assertEquals(1.0, meter.valueAt(3), 0);
        assertEquals(0.0, meter.valueAt(-80), 0);
        assertEquals(0.0, meter.valueAt(-120), 0);
        double middle = meter.valueAt(-20);
        assertTrue(middle > 0.1 && middle < 0.9);
        double last = 0;
        for (double decibels = -90; decibels <= 5; decibels += 0.25) {
            double level = meter.valueAt(decibels);
            assertTrue("level at " + decibels + " dB", level >= last);
            last = level;
        }
    }
}
