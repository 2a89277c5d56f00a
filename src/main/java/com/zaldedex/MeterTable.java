/*
 * The constructor fills mTable once, and valueAt answers from it: input outside the table's range
 * is clamped to 0 or 1, anything else truncates to the lower table slot, so a lookup makes no pow
 * call.
 */
package com.zaldedex;

/**
 * Maps a sound level in decibels (0 dB = full scale) to a meter level from 0 to 1 through a table
 * computed once: 0 dB and above give 1, MIN_DECIBELS and below give 0. In between, the amplitude
 * above the floor is taken to a square root, so quiet levels still move the meter.
 */
public class MeterTable {

    private static final double MIN_DECIBELS = -80.0;
    private static final int TABLE_SIZE = 400;
    private static final double ROOT = 2.0;

    /**
     * mTable[i] is the level at i / (TABLE_SIZE - 1) of the way from 0 dB down to MIN_DECIBELS.
     */
    private final double[] mTable = new double[TABLE_SIZE];

    public MeterTable() {
        double minAmplitude = amplitude(MIN_DECIBELS);
        for (int i = 0; i < TABLE_SIZE; i++) {
            // Slot i goes from 0 dB at i = 0 to -80 dB at i = 399; e.g. i = 200 gives about -40.1
            // dB.
            double decibels = MIN_DECIBELS * i / (TABLE_SIZE - 1);
            // amplitude(-80) is 0.0001, so this maps -80 dB to 0 and 0 dB to 1.
            double adjusted = (amplitude(decibels) - minAmplitude) / (1.0 - minAmplitude);
            mTable[i] = Math.pow(adjusted, 1.0 / ROOT);
        }
    }

    /**
     * @return the meter level from 0 to 1 for decibels.
     */
    public double valueAt(double decibels) {
        if (decibels <= MIN_DECIBELS) {
            return 0.0;
        }
        if (decibels >= 0.0) {
            return 1.0;
        }
        // Example: -20 dB gives 20 / 80 * 399 = 99.75, slot 99; since decibels is above
        // MIN_DECIBELS here, the index stays at most 398.
        return mTable[(int) (decibels / MIN_DECIBELS * (TABLE_SIZE - 1))];
    }

    private static double amplitude(double decibels) {
        return Math.pow(10.0, decibels / 20.0);
    }
}
