package com.fendanex.sfi;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: value labels
 * (named sets of value-to-text pairs) and their attachment to variables of the current
 * dataset.
 */
public class ValueLabel {
    static final Map<String, Map<Integer, String>> labels = new HashMap<>();

    /**
     * @param var variable index (1-based)
     * @return the name of the value label attached to the variable, or ""
     */
    public static String getVarValueLabel(int var) {
        Frame.Var v = Frame.current.var(var);
        return (v == null) ? "" : v.vallab;
    }

    /**
     * @param name value label name
     * @return its values and texts (empty when there is no such label)
     */
    public static Map<Integer, String> getValueLabels(String name) {
        return new TreeMap<>(labels.getOrDefault(name, new HashMap<>()));
    }

    /**
     * Defines (or extends) a value label with one value and its text.
     * @param name value label name
     * @param value the value
     * @param text its text
     * @return 0, or 198 for an invalid name
     */
    public static int setLabelValue(String name, int value, String text) {
        if (!SFIToolkit.isValidName(name))
            return 198;
        labels.computeIfAbsent(name, k -> new HashMap<>()).put(value, text);
        return 0;
    }

    /**
     * Attaches a value label to a variable of the current dataset; "" detaches it.
     * @param var variable index (1-based)
     * @param name value label name
     * @return 0, or 198 for a bad index
     */
    public static int setVarValueLabel(int var, String name) {
        Frame.Var v = Frame.current.var(var);
        if (v == null)
            return 198;
        v.vallab = (name == null) ? "" : name;
        return 0;
    }
}
