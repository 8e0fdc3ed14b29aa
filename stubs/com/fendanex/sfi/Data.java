/*
 * The parse lives in static fields that every frame shares, while each dataset call goes to
 * whichever frame is current at that moment. So the parse survives a frame switch and is reset
 * only by setParse or clear. setParse turns names into indexes once, so a parse made before
 * variables change keeps the old indexes. An empty or all-blank varlist gives a parse of zero
 * variables, unlike null, which means every variable. makeVarName adds one more leading underscore
 * when its first result still fails SFIToolkit.isValidName.
 */
package com.fendanex.sfi;

import java.util.function.LongPredicate;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: the current
 * dataset (the frame that is current, see {@link Frame}), variables and observations 1-based,
 * storage types 1 byte, 2 int, 3 long, 4 float, 5 double, 100 str, 101 strL; and the parsed
 * varlist, if and in of the current call. The caller that plays the host loads a dataset with
 * the same adders and stores, sets the parse with {@link #setParse} and empties everything
 * with {@link #clear}. By default the parse is every variable and every observation.
 */
public class Data {
    private static int[] parsedVars = null;
    private static LongPredicate parsedIf = null;
    private static long parsedIn1 = 0;
    private static long parsedIn2 = 0;

    private static Frame cur() {
        return Frame.current;
    }

    /**
     * Sets the parsed varlist, if and in of the current call (stand-in only).
     * @param varlist variable names separated by blanks; null for every variable
     * @param ifcond true for the observations (1-based) that meet the if condition; null for all
     * @param in1 first observation of the in range; 0 or less for the first
     * @param in2 last observation of the in range; 0 or less for the last
     * @throws IllegalArgumentException for a name that is not a variable
     */
    public static void setParse(String varlist, LongPredicate ifcond, long in1, long in2) {
        int[] idx = null;
        if (varlist != null) {
            String[] names = varlist.trim().split("\\s+");
            idx = new int[names[0].isEmpty() ? 0 : names.length];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = getVarIndex(names[i]);
                if (idx[i] < 1)
                    throw new IllegalArgumentException("variable " + names[i] + " not found");
            }
        }
        parsedVars = idx;
        parsedIf = ifcond;
        parsedIn1 = in1;
        parsedIn2 = in2;
    }

    /**
     * Drops every variable and observation of the current dataset and resets the parse
     * (stand-in only; the "clear" command does the same).
     */
    public static void clear() {
        cur().clear();
        setParse(null, null, 0, 0);
    }

    /** @return the number of parsed variables */
    public static int getParsedVarCount() {
        return (parsedVars == null) ? getVarCount() : parsedVars.length;
    }

    /**
     * @param index position in the parsed varlist (1-based)
     * @return the variable's index in the dataset (1-based)
     */
    public static int mapParsedVarIndex(int index) {
        return (parsedVars == null) ? index : parsedVars[index - 1];
    }

    /**
     * @param obs observation (1-based)
     * @return whether the observation meets the parsed if condition (true without one)
     */
    public static boolean isParsedIfTrue(long obs) {
        return parsedIf == null || parsedIf.test(obs);
    }

    /** @return the first observation of the parsed in range */
    public static long getObsParsedIn1() {
        return (parsedIn1 > 0) ? parsedIn1 : 1;
    }

    /** @return the last observation of the parsed in range */
    public static long getObsParsedIn2() {
        return (parsedIn2 > 0) ? parsedIn2 : getObsTotal();
    }

    /** @return the number of observations */
    public static long getObsTotal() {
        return cur().nobs;
    }

    /**
     * @param obs number of observations; new ones are missing or ""
     * @return 0, or 198 for a bad count
     */
    public static int setObsTotal(long obs) {
        return cur().resize(obs);
    }

    /** @return the number of variables */
    public static int getVarCount() {
        return cur().vars.size();
    }

    /** @param name new byte variable @return 0, 110 if it exists, 198 if the name is invalid */
    public static int addVarByte(String name) {
        return cur().add(name, 1, 0);
    }

    /** @param name new int variable @return 0, 110 if it exists, 198 if the name is invalid */
    public static int addVarInt(String name) {
        return cur().add(name, 2, 0);
    }

    /** @param name new float variable @return 0, 110 if it exists, 198 if the name is invalid */
    public static int addVarFloat(String name) {
        return cur().add(name, 4, 0);
    }

    /** @param name new double variable @return 0, 110 if it exists, 198 if the name is invalid */
    public static int addVarDouble(String name) {
        return cur().add(name, 5, 0);
    }

    /**
     * @param name new str variable
     * @param length its width
     * @return 0, 110 if it exists, 198 if the name is invalid
     */
    public static int addVarStr(String name, int length) {
        return cur().add(name, 100, length);
    }

    /** @param name new strL variable @return 0, 110 if it exists, 198 if the name is invalid */
    public static int addVarStrL(String name) {
        return cur().add(name, 101, 0);
    }

    /**
     * @param var variable index (1-based)
     * @return its storage type, or 0 for a bad index
     */
    public static int getType(int var) {
        Frame.Var v = cur().var(var);
        return (v == null) ? 0 : v.type;
    }

    /**
     * @param var variable index (1-based)
     * @return whether it is a str or strL variable
     */
    public static boolean isVarTypeString(int var) {
        return getType(var) >= 100;
    }

    /**
     * @param var variable index (1-based)
     * @return its name, or null for a bad index
     */
    public static String getVarName(int var) {
        return cur().getVarName(var);
    }

    /**
     * @param name variable name
     * @return its index (1-based), or -1 when there is none
     */
    public static int getVarIndex(String name) {
        return cur().getVarIndex(name);
    }

    /**
     * @param var variable index (1-based)
     * @return its display format, or null for a bad index
     */
    public static String getVarFormat(int var) {
        Frame.Var v = cur().var(var);
        return (v == null) ? null : v.format;
    }

    /**
     * @param var variable index (1-based)
     * @param format display format, e.g. "%9.0g" or "%tc"
     * @return 0, or 198 for a bad index
     */
    public static int setVarFormat(int var, String format) {
        Frame.Var v = cur().var(var);
        if (v == null || format == null || !format.startsWith("%"))
            return 198;
        v.format = format;
        return 0;
    }

    /**
     * @param var variable index (1-based)
     * @param label the variable label
     * @return 0, or 198 for a bad index
     */
    public static int setVarLabel(int var, String label) {
        return cur().label(var, label);
    }

    /**
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @return the value; the missing value for a string variable or a bad index
     */
    public static double getNum(int var, long obs) {
        return cur().getNum(var, obs);
    }

    /**
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @return the string; "" for a numeric variable or a bad index
     */
    public static String getStr(int var, long obs) {
        return cur().getStr(var, obs);
    }

    /**
     * Stores a number; NaN and the host's missing values store missing, and a value that does
     * not fit an integer type promotes the variable.
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @param value the value
     * @return 0, or 198 for a bad index or a string variable
     */
    public static int storeNum(int var, long obs, double value) {
        return cur().putNum(var, obs, value);
    }

    /**
     * Same as {@link #storeNum}.
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @param value the value
     * @return 0, or 198 for a bad index or a string variable
     */
    public static int storeNumFast(int var, long obs, double value) {
        return cur().putNum(var, obs, value);
    }

    /**
     * Stores a string; a longer string than the variable's width widens it.
     * @param var variable index (1-based)
     * @param obs observation (1-based)
     * @param value the string
     * @return 0, or 198 for a bad index or a numeric variable
     */
    public static int storeStr(int var, long obs, String value) {
        return cur().putStr(var, obs, value);
    }

    /**
     * Forms a valid variable name from any text: characters other than letters, digits and
     * underscores are dropped ("Number of trees" gives "numberoftrees"), a leading digit gets an
     * underscore before it, and the name is cut to 32 characters.
     * @param s the text
     * @param retainCase false to put the name in lower case
     * @return the name
     */
    public static String makeVarName(String s, boolean retainCase) {
        String n = s.replaceAll("[^A-Za-z0-9_]", "");
        if (!retainCase)
            n = n.toLowerCase();
        if (n.isEmpty() || Character.isDigit(n.charAt(0)))
            n = "_" + n;
        if (n.length() > 32)
            n = n.substring(0, 32);
        return SFIToolkit.isValidName(n) ? n : "_" + n.substring(0, Math.min(n.length(), 31));
    }
}
