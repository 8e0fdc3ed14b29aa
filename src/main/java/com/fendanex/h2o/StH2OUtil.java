/*
 * Gathers stateless static helpers used by the drivers. Output goes through SFIToolkit in the
 * host's markup: {txt} and {res} set the style, {hline n} draws a rule and {c ...} draws the
 * corners and junctions of tables. A table row is built from several display calls on one line
 * until newline or a *ln method ends it. The other helpers fit names to a width, format byte
 * counts, split and join word lists, and make keys for temporary frames. The error helpers print a
 * message and return the host's return code (110, 111, 198, 301 or 321), so a driver can write
 * "return StH2OUtil.notFound(...)".
 */
package com.fendanex.h2o;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;

import com.fendanex.sfi.SFIToolkit;

/**
 * Static helpers shared by the drivers: output in the host's markup (text, rules and table
 * dividers), small list utilities, temporary frame keys, and the usual error messages, each
 * printed and returned as the host's return code.
 */
public class StH2OUtil {

    /**
     * Prints a string in text style, or in result style when res is true.
     * @param s the string
     * @param res whether result style is used
     */
    public static void text(String s, boolean res) {
        // The style tag is written before every fragment, so each piece sets its own style
        // whatever was printed before it.
        SFIToolkit.display((res ? "{res}" : "{txt}") + s);
    }

    /**
     * Prints a string in text style.
     * @param s the string
     */
    public static void text(String s) {
        text(s, false);
    }

    /**
     * Prints a string right-aligned in a field of the given width, in text style.
     * @param s the string
     * @param width field width
     */
    public static void text(String s, int width) {
        text(s, width, false, false);
    }

    /**
     * Prints a string right-aligned in a field of the given width.
     * @param s the string
     * @param width field width
     * @param res whether result style is used
     */
    public static void text(String s, int width, boolean res) {
        text(s, width, res, false);
    }

    /**
     * Prints a string in a field of the given width; a longer string is printed whole.
     * @param s the string
     * @param width field width
     * @param res whether result style is used
     * @param left whether the string is left-aligned (right-aligned otherwise)
     */
    public static void text(String s, int width, boolean res, boolean left) {
        // When s is longer than width, no blanks are added and s is printed whole. For example
        // "ab" at width 5 prints "   ab", or "ab   " when left is true.
        String blanks = " ".repeat(Math.max(0, width - s.length()));
        text(left ? s + blanks : blanks + s, res);
    }

    /**
     * Prints a string in text style and ends the line.
     * @param s the string
     */
    public static void textln(String s) {
        textln(s, false);
    }

    /**
     * Prints a string and ends the line.
     * @param s the string
     * @param res whether result style is used
     */
    public static void textln(String s, boolean res) {
        SFIToolkit.displayln((res ? "{res}" : "{txt}") + s);
    }

    /**
     * Ends the current line.
     */
    public static void newline() {
        SFIToolkit.displayln("");
    }

    /**
     * Prints the column separator of a table: a blank and a vertical bar.
     */
    public static void vbar() {
        SFIToolkit.display("{txt} {c |}");
    }

    /**
     * Prints n blanks, followed by the column separator when bar is true.
     * @param n number of blanks
     * @param bar whether the separator of vbar follows
     */
    public static void dupblnk(int n, boolean bar) {
        // A negative n prints no blanks.
        SFIToolkit.display("{txt}" + " ".repeat(Math.max(0, n)) + (bar ? " {c |}" : ""));
    }

    /**
     * Prints a horizontal rule of the given width.
     * @param width width
     */
    public static void line(int width) {
        SFIToolkit.display("{txt}{hline " + width + "}");
    }

    /**
     * Prints a horizontal rule of the given width and ends the line.
     * @param width width
     */
    public static void lineln(int width) {
        SFIToolkit.displayln("{txt}{hline " + width + "}");
    }

    /**
     * Prints the rule of a table with a first column and a right part; the left part covers
     * the first column and the blank of vbar.
     * @param left width of the first column
     * @param kind 1 top, 2 middle, 3 bottom
     */
    public static void divider(int left, int kind) {
        // The rule is left+1 long so that it also covers the blank that vbar prints before its
        // bar, which puts the junction under the bar. For example divider(12, 1) prints {hline
        // 13}{c TT}.
        SFIToolkit.display("{txt}{hline " + (left + 1) + "}" + junction(kind));
    }

    /**
     * Prints the rule of a table with a first column of width left and a right part of width
     * right.
     * @param left width of the first column
     * @param right width of the right part
     * @param kind 1 top, 2 middle, 3 bottom
     */
    public static void divider(int left, int right, int kind) {
        divider(left, kind);
        line(right);
    }

    /**
     * Prints the rule of a table with two separators (a first column, a middle block closed by
     * a bar, and an optional block of width w3 after it).
     * @param w1 width before the first bar
     * @param w2 width between the bars
     * @param w3 width after the second bar
     * @param kind 1 below the header, table closed at the second bar; 2 bottom, rule going on
     * after the second bar; 3 bottom, table closed at the second bar; 4 crossing both bars
     */
    public static void line(int w1, int w2, int w3, int kind) {
        // The first junction is a bottom tee for kinds 2 and 3 and a cross for kinds 1 and 4. A w3
        // of 0 draws nothing after the second junction.
        String s = "{txt}{hline " + w1 + "}" + ((kind == 2 || kind == 3) ? "{c BT}" : "{c +}")
                + "{hline " + w2 + "}";
        switch (kind) {
            case 1: s += "{c RT}"; break;
            case 2: s += "{c BT}"; break;
            case 3: s += "{c BRC}"; break;
            default: s += "{c +}";
        }
        if (w3 > 0) s += "{hline " + w3 + "}";
        SFIToolkit.display(s);
    }

    private static String junction(int kind) {
        // Every kind other than 1 and 3, including 2, gives a cross.
        return (kind == 1) ? "{c TT}" : (kind == 3) ? "{c BT}" : "{c +}";
    }

    /**
     * Fits a name to a width: a longer name keeps its start and end around a "~".
     * @param name the name
     * @param width width
     * @param pad whether the result is padded with blanks to the width (left-aligned)
     * @return the fitted name
     */
    public static String getFormatNameByWidth(String name, int width, boolean pad) {
        String s = name;
        if (width > 0 && s.length() > width) {
            // For example "population" at width 7 gives right 3 and left 3, so the result is
            // "pop~ion". A width of 0 or less leaves the name unchanged.
            int right = (width - 1) / 2;
            int left = width - 1 - right;
            s = s.substring(0, left) + "~" + s.substring(s.length() - right);
        }
        // Padding only lengthens the name and never cuts it.
        if (pad && s.length() < width) s = s + " ".repeat(width - s.length());
        return s;
    }

    /**
     * A byte count as a readable size: "512 B", "1.2 KB", "3.0 MB".
     * @param bytes number of bytes
     * @return the size
     */
    public static String getMemSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double v = bytes;
        int u = -1;
        // The value is divided by 1024 until it is under 1024 or the unit reaches EB. For example
        // 1536 gives 1.5 and "KB", so the result is "1.5 KB".
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format("%.1f %s", v, units[u]);
    }

    /**
     * Joins strings with single blanks.
     * @param arr strings
     * @return the list
     */
    public static String getListWithSpace(String[] arr) {
        return String.join(" ", arr);
    }

    /**
     * Joins integers with single blanks.
     * @param arr integers
     * @return the list
     */
    public static String getListWithSpace(int[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * The distinct words of a blank-separated list, in the order of their first occurrence.
     * @param list the list
     * @return distinct words
     */
    public static String[] getUnique(String list) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // The list is trimmed first so that leading blanks give no empty word. An empty list gives
        // an empty array, and "a b a c" gives a, b, c.
        for (String w : list.trim().split("\\s+")) {
            if (!w.isEmpty()) set.add(w);
        }
        return set.toArray(new String[0]);
    }

    /**
     * Splits a string into words; a double-quoted part is one word, without its quotes.
     * @param s the string
     * @return the words
     */
    public static String[] parseQuotedStr(String s) {
        ArrayList<String> words = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                // An unclosed quote runs to the end of the string, and "" gives an empty word. A
                // quote also ends a plain word: 'ab"c d"' gives ab and "c d".
                int end = s.indexOf('"', i + 1);
                if (end < 0) end = n;
                words.add(s.substring(i + 1, end));
                i = end + 1;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '"') i++;
                words.add(s.substring(start, i));
            }
        }
        return words.toArray(new String[0]);
    }

    /**
     * A new key for a temporary frame, distinct from every other key this returns and from any
     * other frame of the cluster.
     * @return the key
     */
    public static String getTempFrame() {
        // The key is "_tmp_" followed by the 32 hex digits of a random UUID, with its dashes
        // removed.
        return "_tmp_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Shared by all the helpers below: it prints the message as an error and hands back the return
     * code it is given.
     */
    private static int error(String msg, int rc) {
        SFIToolkit.errorln(msg);
        return rc;
    }

    /**
     * H2O frame not found; 111.
     * @param frame frame key
     * @return 111
     */
    public static int frameNotFound(String frame) {
        return error("H2O frame " + frame + " not found", 111);
    }

    /**
     * Something not found; 111.
     * @param what what it is, e.g. "column"
     * @param name its name
     * @return 111
     */
    public static int notFound(String what, String name) {
        return error(what + " " + name + " not found", 111);
    }

    /**
     * Something already exists; 110.
     * @param what what it is, e.g. "H2O frame"
     * @param name its name
     * @return 110
     */
    public static int alreadyExist(String what, String name) {
        return error(what + " " + name + " already exists", 110);
    }

    /**
     * An invalid name; 198.
     * @param name the name
     * @return 198
     */
    public static int invalidName(String name) {
        return error(name + " invalid name", 198);
    }

    /**
     * A column missing from a frame, e.g. the validation frame; 111.
     * @param frame which frame
     * @param column the column
     * @return 111
     */
    public static int columnNotFoundinFrame(String frame, String column) {
        return error("column " + column + " not found in " + frame + " frame", 111);
    }

    /**
     * No current H2O frame; 111.
     * @return 111
     */
    public static int noCurrentFrameSet() {
        return error("no current H2O frame set", 111);
    }

    /**
     * No estimation results; 301.
     * @return 301
     */
    public static int lastEstimateNotFound() {
        return error("last estimates not found", 301);
    }

    /**
     * A postestimation command not valid after the current results; 321.
     * @param cmd the command
     * @return 321
     */
    public static int postestimationNotValid(String cmd) {
        return error(cmd + " not valid", 321);
    }

    /**
     * An estat command available only after some kind of model; 321.
     * @param cmd the estat subcommand
     * @param kind the kind of model
     * @return 321
     */
    public static int estatOnlyAvailable(String cmd, String kind) {
        return error("estat " + cmd + " is only available after " + kind, 321);
    }

    /**
     * A graph available only after some kind of model; 321.
     * @param graph the graph
     * @param kind the kind of model
     * @return 321
     */
    public static int graphOnlyAvailable(String graph, String kind) {
        return error("graph " + graph + " is only available after " + kind, 321);
    }

    /**
     * An option allowed only after some kind of model; 198.
     * @param option the option
     * @param kind the kind of model
     * @return 198
     */
    public static int optionOnlyAvailable(String option, String kind) {
        return error("option " + option + " is only allowed after " + kind, 198);
    }

    /**
     * No validation results; 321.
     * @return 321
     */
    public static int validationNotPerformed() {
        return error("validation not performed; no validation frame was specified", 321);
    }

    /**
     * No cross-validation results; 321.
     * @return 321
     */
    public static int cvNotPerformed() {
        return error("cross-validation not performed", 321);
    }

    /**
     * No test results; 321.
     * @param cmd the estimation command
     * @return 321
     */
    public static int testFrameNotSpecified(String cmd) {
        // The message tells the user to replay cmd with the test frame as the current frame.
        return error("test frame not specified; replay " + cmd
                + " with the test frame as the current frame", 321);
    }

    /**
     * No grid search results; 321.
     * @return 321
     */
    public static int gridSearchNotPerformed() {
        return error("grid search not performed", 321);
    }
}
