package com.fendanex.sfi;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: named scalars,
 * r() results among them ("r(N)"); "c(linesize)" is 80.
 */
public class Scalar {
    static final Map<String, Double> scalars = new HashMap<>();

    /**
     * @param name scalar name, e.g. "r(N)" or "c(linesize)"
     * @return its value, or null when it is not set
     */
    public static Double getValue(String name) {
        if (name.equals("c(linesize)"))
            return 80.0;
        return scalars.get(name);
    }

    /**
     * @param name scalar name
     * @param value its value
     * @return 0
     */
    public static int setValue(String name, double value) {
        scalars.put(name, value);
        return 0;
    }
}
