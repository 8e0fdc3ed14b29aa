/*
 * Globals and locals sit in two static maps with no scoping, so a local stays set until it is
 * removed or overwritten.
 */
package com.fendanex.sfi;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: global macros
 * (which also hold e() and r() results under names such as "e(model_id)" and "r(h2oframes)")
 * and the local macros of the calling program (such as hif, hin and hvarlist, set by the
 * caller that plays the host).
 */
public class Macro {
    static final Map<String, String> globals = new HashMap<>();
    static final Map<String, String> locals = new HashMap<>();

    /**
     * @param name global name, e.g. "e(cmd)"
     * @return its text, or null when it is not set
     */
    public static String getGlobal(String name) {
        return globals.get(name);
    }

    /**
     * @param name global name
     * @param value its text; null removes it
     * @return 0
     */
    public static int setGlobal(String name, String value) {
        if (value == null)
            globals.remove(name);
        else
            globals.put(name, value);
        return 0;
    }

    /**
     * @param name local name
     * @return its text, or null when it is not set
     */
    public static String getLocal(String name) {
        return locals.get(name);
    }

    /**
     * Sets a local of the calling program (the caller that plays the host uses it).
     * @param name local name
     * @param value its text; null removes it
     * @return 0
     */
    public static int setLocal(String name, String value) {
        if (value == null)
            locals.remove(name);
        else
            locals.put(name, value);
        return 0;
    }
}
