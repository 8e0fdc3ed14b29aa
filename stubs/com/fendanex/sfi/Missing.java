package com.fendanex.sfi;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: the host's
 * numeric missing value, larger than any number it stores.
 */
public class Missing {
    private static final double MISSING = 8.98846567431158e307;

    /** @return the missing value */
    public static double getValue() {
        return MISSING;
    }

    /**
     * @param value a value
     * @return true for the missing value, anything above it, and NaN
     */
    public static boolean isMissing(double value) {
        return Double.isNaN(value) || value >= MISSING;
    }
}
