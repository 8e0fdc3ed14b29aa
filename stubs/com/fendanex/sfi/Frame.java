/*
 * Every frame is kept in a static registry by name, and current points at one of them. Data
 * reaches that frame through the package-level helpers, which return 0 or an error code. The
 * public methods turn a nonzero code into a FrameException through check. Integer promotion steps
 * from byte to int to long and then jumps to double, and a value with a fraction always ends as
 * double. For example, 150 stored in a byte variable fails the byte range, which tops out at 100,
 * but fits int, so the variable becomes type 2. Values are held as doubles whatever the type, and
 * float variables are rounded through float.
 */
package com.fendanex.sfi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: a named dataset
 * held in memory beside the current one. The current dataset that {@link Data} reads and
 * writes is itself a frame (named "default", or the one a "frame NAME:" command runs on).
 * Variables and observations are 1-based. Storage types: 1 byte, 2 int, 3 long, 4 float,
 * 5 double, 100 str, 101 strL. A number that does not fit an integer type promotes the
 * variable (to the smallest integer type that holds it, else double); a string longer than a
 * str variable widens it (to strL past 2045 characters).
 */
public class Frame {
    static final Map<String, Frame> frames = new LinkedHashMap<>();
    static Frame current = new Frame("default");

    static {
        frames.put("default", current);
    }

    /** One variable: its name, type, format, label, value-label name and values. */
    static class Var {
        String name;
        int type;
        int len;
        String format;
        String label = "";
        String vallab = "";
        double[] num;
        String[] str;
    }

    final String name;
    final List<Var> vars = new ArrayList<>();
    int nobs = 0;

    private Frame(String name) {
        this.name = name;
    }

    /**
     * Creates a new empty frame.
     * @param name frame name
     * @return the frame
     * @throws FrameException if the name is invalid or the frame exists
     */
    public static Frame create(String name) throws FrameException {
        if (!SFIToolkit.isValidName(name))
            throw new FrameException("invalid frame name " + name);
        if (frames.containsKey(name))
            throw new FrameException("frame " + name + " already exists");
        Frame f = new Frame(name);
        frames.put(name, f);
        return f;
    }

    /**
     * Drops this frame; the current frame cannot be dropped.
     * @throws FrameException if the frame is current or already dropped
     */
    public void drop() throws FrameException {
        if (this == current || frames.get(name) != this)
            throw new FrameException("frame " + name + " cannot be dropped");
        frames.remove(name);
    }

    /**
     * @param var variable index (1-based)
     * @return the variable's name, or null
     */
    public String getVarName(int var) {
        Var v = var(var);
        return (v == null) ? null : v.name;
    }

    /**
     * @param name variable name
     * @return the variable's index (1-based), or -1 when there is none
     */
    public int getVarIndex(String name) {
        for (int i = 0; i < vars.size(); i++) {
            if (vars.get(i).name.equals(name))
                return i + 1;
        }
        return -1;
    }

    /**
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @return the value, or the missing value for a string variable or a bad index
     */
    public double getNum(int var, long obs) {
        Var v = var(var);
        if (v == null || v.num == null || obs < 1 || obs > nobs)
            return Missing.getValue();
        return v.num[(int) obs - 1];
    }

    /**
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @return the string, or "" for a numeric variable or a bad index
     */
    public String getStr(int var, long obs) {
        Var v = var(var);
        if (v == null || v.str == null || obs < 1 || obs > nobs)
            return "";
        return v.str[(int) obs - 1];
    }

    /** @param obs number of observations @throws FrameException on a negative count */
    public void setObsTotal(long obs) throws FrameException {
        check(resize(obs));
    }

    /** @param name new double variable @throws FrameException on an invalid or existing name */
    public void addVarDouble(String name) throws FrameException {
        check(add(name, 5, 0));
    }

    /**
     * @param name new str variable
     * @param length its width
     * @throws FrameException on an invalid or existing name
     */
    public void addVarStr(String name, int length) throws FrameException {
        check(add(name, 100, length));
    }

    /**
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @param value the value (missing for NaN or the host's missing values)
     * @throws FrameException on a bad index or a string variable
     */
    public void storeNum(int var, long obs, double value) throws FrameException {
        check(putNum(var, obs, value));
    }

    /**
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @param value the string
     * @throws FrameException on a bad index or a numeric variable
     */
    public void storeStr(int var, long obs, String value) throws FrameException {
        check(putStr(var, obs, value));
    }

    /**
     * @param var variable index (1-based)
     * @param label the variable label
     * @throws FrameException on a bad index
     */
    public void setVarLabel(int var, String label) throws FrameException {
        check(label(var, label));
    }

    private static void check(int rc) throws FrameException {
        if (rc != 0)
            throw new FrameException("frame operation failed, r(" + rc + ")");
    }

    Var var(int var) {
        return (var < 1 || var > vars.size()) ? null : vars.get(var - 1);
    }

    void clear() {
        vars.clear();
        nobs = 0;
    }

    int resize(long obs) {
        if (obs < 0 || obs > Integer.MAX_VALUE - 8)
            return 198;
        int old = nobs;
        nobs = (int) obs;
        for (Var v : vars) {
            if (v.num != null) {
                v.num = Arrays.copyOf(v.num, nobs);
                if (nobs > old)
                    Arrays.fill(v.num, old, nobs, Missing.getValue());
            } else {
                v.str = Arrays.copyOf(v.str, nobs);
                if (nobs > old)
                    Arrays.fill(v.str, old, nobs, "");
            }
        }
        return 0;
    }

    int add(String vname, int type, int len) {
        if (!SFIToolkit.isValidName(vname))
            return 198;
        if (getVarIndex(vname) > 0)
            return 110;
        Var v = new Var();
        v.name = vname;
        v.type = type;
        if (type >= 100) {
            v.len = Math.max(1, len);
            v.str = new String[nobs];
            Arrays.fill(v.str, "");
            v.format = "%" + Math.min(v.len, 2045) + "s";
            if (type == 101)
                v.format = "%9s";
        } else {
            v.num = new double[nobs];
            Arrays.fill(v.num, Missing.getValue());
            v.format = (type == 3) ? "%12.0g" : (type == 4) ? "%9.0g" : (type == 5) ? "%10.0g" : "%8.0g";
        }
        vars.add(v);
        return 0;
    }

    int putNum(int var, long obs, double value) {
        Var v = var(var);
        if (v == null || v.num == null || obs < 1 || obs > nobs)
            return 198;
        if (Missing.isMissing(value) || Double.isInfinite(value)) {
            value = Missing.getValue();
        } else if (v.type == 4) {
            value = (float) value;
            if (Float.isInfinite((float) value))
                value = Missing.getValue();
        } else if (v.type < 4) {
            while (v.type < 4 && !fits(v.type, value))
                v.type = (v.type == 3) ? 5 : v.type + 1;
            if (v.type == 5 && v.format.endsWith(".0g"))
                v.format = "%10.0g";
        }
        v.num[(int) obs - 1] = value;
        return 0;
    }

    private static boolean fits(int type, double value) {
        if (value != Math.rint(value))
            return false;
        switch (type) {
            case 1: return value >= -127 && value <= 100;
            case 2: return value >= -32767 && value <= 32740;
            default: return value >= -2147483647 && value <= 2147483620;
        }
    }

    int putStr(int var, long obs, String value) {
        Var v = var(var);
        if (v == null || v.str == null || obs < 1 || obs > nobs)
            return 198;
        if (value == null)
            value = "";
        if (v.type == 100 && value.length() > v.len) {
            v.len = value.length();
            if (v.len > 2045) {
                v.type = 101;
                v.format = "%9s";
            } else {
                v.format = "%" + v.len + "s";
            }
        }
        v.str[(int) obs - 1] = value;
        return 0;
    }

    int label(int var, String label) {
        Var v = var(var);
        if (v == null)
            return 198;
        v.label = (label == null) ? "" : label;
        return 0;
    }
}
