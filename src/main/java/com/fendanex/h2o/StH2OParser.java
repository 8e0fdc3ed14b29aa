/*
 * Splits a command's argument text at the keywords if, in and using, then translates the host's
 * expressions into Rapids, the prefix expression language of H2O, over a frame's columns. A caller
 * first sets ifable, inable and usable, then calls parseSyntax. Next it calls parseObs with the
 * frame's row count, which turns the in text into a 0-based row range held in nobs. Finally it
 * hands ifstr and nobs to generateIfInExpr or buildExpr. Expressions go through the nested Expr
 * class, a recursive-descent parser that returns Node values. Every error is printed, then
 * reported as 198 or as null.
 */
package com.fendanex.h2o;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fendanex.sfi.SFIToolkit;

/**
 * Parser of a command's right-hand side, "[collist or expression] [if exp] [in range] [using
 * name]", and translator of the host's expressions into Rapids over the columns of an H2O frame.
 */
public class StH2OParser {
    /** whether if is allowed */
    public boolean ifable = false;
    /** whether in is allowed */
    public boolean inable = false;
    /** whether using is allowed */
    public boolean usable = false;
    /** the column list, or the expression; "" when absent */
    public String colstr = "";
    /** the expression after if; "" when absent */
    public String ifstr = "";
    /** the name after using, without quotes; "" when absent */
    public String usestr = "";
    /** the in range as {first row (0-based), row after the last} once parseObs ran; null without in */
    public long[] nobs = null;

    /**
     * lhs is never null after construction. instr holds the in text with all whitespace and one
     * pair of enclosing parentheses removed; parseSyntax sets it and parseObs reads it, and it
     * stays "" when in is absent.
     */
    private final String lhs;
    private String instr = "";

    /**
     * One row number, or two separated by "/", where each is f, l or a signed integer; for example
     * "3", "f/10" and "-5/l" all match.
     */
    private static final Pattern RANGE =
            Pattern.compile("([fFlL]|-?[0-9]+)(?:/([fFlL]|-?[0-9]+))?");

    /**
     * @param lhs the text to parse
     */
    public StH2OParser(String lhs) {
        this.lhs = (lhs == null) ? "" : lhs;
    }

    private static int error(String msg) {
        SFIToolkit.errorln(msg);
        return 198;
    }

    /**
     * Splits the text into colstr, ifstr, the in range and usestr. A keyword counts only outside
     * quotes and parentheses.
     * @return 0, or 198 after an error is printed
     */
    public int parseSyntax() {
        String[] parts = {null, null, null};   // if, in, using
        String[] keys = {"if", "in", "using"};
        int cur = -1;
        int start = 0;
        int depth = 0;
        boolean quote = false;
        int n = lhs.length();
        // The loop runs up to i == n so that the text after the last keyword is stored too; at
        // that position no keyword is looked for.
        for (int i = 0; i <= n; i++) {
            int key = -1;
            if (i < n) {
                char c = lhs.charAt(i);
                if (c == '"') quote = !quote;
                // Everything between quotes is skipped, so a keyword or parenthesis inside a
                // quoted string never counts.
                if (quote) continue;
                if (c == '(') depth++;
                if (c == ')') depth--;
                // A keyword is looked for only at top level and only where the character before it
                // is whitespace. This way the "if" in "xif" or "f(if" never splits the text.
                if (depth != 0 || (i > 0 && !Character.isWhitespace(lhs.charAt(i - 1)))
                        || (c == '(' || c == ')')) continue;
                for (int k = 0; k < keys.length; k++) {
                    int e = i + keys[k].length();
                    // The keyword must also end at the end of the text, or before whitespace, "("
                    // or a quote. So "in 1/5" and "in(1/5)" split the text, but the starts of
                    // "index" and "usingx" do not.
                    if (lhs.startsWith(keys[k], i) && (e == n || Character.isWhitespace(lhs.charAt(e))
                            || lhs.charAt(e) == '(' || lhs.charAt(e) == '"')) {
                        key = k;
                    }
                }
                if (key < 0) continue;
            }
            // The text before the first keyword becomes colstr; the text after each keyword
            // becomes that keyword's part once the next keyword or the end is reached.
            String seg = lhs.substring(start, i).trim();
            if (cur < 0) {
                colstr = seg;
            } else {
                // A keyword given twice, as in "x if a>1 if b>2", is an error.
                if (parts[cur] != null) return error("invalid syntax");
                parts[cur] = seg;
            }
            if (i == n) break;
            cur = key;
            start = i + keys[key].length();
            // i is set one short of the text after the keyword because the loop's i++ moves it
            // forward.
            i = start - 1;
        }
        if (quote) return error("unmatched quote");
        if (depth != 0) return error("unmatched parentheses");

        // Permissions are checked only after the whole text has been split, so an unmatched quote
        // or parenthesis is reported before a keyword that is not allowed. A keyword with nothing
        // after it, as in "x if", is invalid syntax.
        boolean[] allowed = {ifable, inable, usable};
        for (int k = 0; k < keys.length; k++) {
            if (parts[k] == null) continue;
            if (!allowed[k]) return error(keys[k] + " not allowed");
            if (parts[k].isEmpty()) return error("invalid syntax");
        }
        if (parts[0] != null) ifstr = parts[0];
        if (parts[1] != null) {
            // For example "in ( 1 / 5 )" becomes "1/5"; only a leading "(" together with a
            // trailing ")" is removed.
            instr = parts[1].replaceAll("\\s", "");
            if (instr.startsWith("(") && instr.endsWith(")")) {
                instr = instr.substring(1, instr.length() - 1);
            }
            if (!RANGE.matcher(instr).matches()) return error("invalid in range: " + parts[1]);
            // non-null from here on tells callers that in was given; parseObs resolves it
            nobs = new long[] {-1, -1};
        }
        if (parts[2] != null) {
            usestr = parts[2];
            // Quotes are stripped only when a pair of them encloses the whole name.
            if (usestr.length() >= 2 && usestr.startsWith("\"") && usestr.endsWith("\"")) {
                usestr = usestr.substring(1, usestr.length() - 1);
            }
        }
        return 0;
    }

    /**
     * Turns the in range into nobs; f is the first row, l the last, a negative number counts
     * from the end (-1 is the last row).
     * @param nrows the number of rows of the frame
     * @return 0, or 198 when the range is out of bounds
     */
    public int parseObs(long nrows) {
        // nobs is reset first, so with no in text, or when parseSyntax never ran, it ends up null.
        // When instr is set, parseSyntax has already matched it against RANGE, so matches()
        // succeeds here and the groups can be read.
        nobs = null;
        if (instr.isEmpty()) return 0;
        Matcher m = RANGE.matcher(instr);
        m.matches();
        // With one number, the range is that single row. For example, with nrows 20 and "-5/l",
        // first is 20-5+1 = 16 and last is 20, giving nobs {15, 20}.
        long first = rowNumber(m.group(1), nrows);
        long last = (m.group(2) == null) ? first : rowNumber(m.group(2), nrows);
        // Row 0, a negative number reaching past the first row, a number past the end, and a
        // reversed pair are all rejected.
        if (first < 1 || last > nrows || first > last) {
            return error("observation numbers out of range");
        }
        nobs = new long[] {first - 1, last};
        return 0;
    }

    private static long rowNumber(String s, long nrows) {
        if (s.equalsIgnoreCase("f")) return 1;
        if (s.equalsIgnoreCase("l")) return nrows;
        long v = Long.parseLong(s);
        // A negative number counts back from the end, so -1 gives nrows.
        return (v < 0) ? nrows + v + 1 : v;
    }

    private static String range(long[] nobs) {
        // The span is written as the first row and then the number of rows; nobs {15, 20} gives
        // "[15:5]".
        return "[" + nobs[0] + ":" + (nobs[1] - nobs[0]) + "]";
    }

    /**
     * The Rapids selection of the rows of a frame that satisfy if and in, with a leading blank,
     * e.g. " (rows fr [4:16])". With both, tmp is bound to the in-range rows (the caller removes
     * it afterwards) and the condition is evaluated on it.
     * @param frame the frame key
     * @param tmp key for the in-range rows when both if and in are given
     * @param colNames the frame's column names
     * @param ifstr the if expression, or ""
     * @param nobs the in range, or null
     * @return "" with neither if nor in; the fragment; null after an error
     */
    public String generateIfInExpr(String frame, String tmp, String[] colNames, String ifstr,
            long[] nobs) {
        // Both null and "" count as no if condition.
        boolean bif = ifstr != null && !ifstr.equals("");
        if (!bif && nobs == null) return "";
        if (!bif) return " (rows " + frame + " " + range(nobs) + ")";
        String src = frame;
        if (nobs != null) {
            // With tmp, the in-range rows are bound to tmp inside the same expression, and the
            // condition's columns are read from tmp. That is why parse gets no nobs then: the rows
            // are already restricted. Without tmp, each column in the condition is sliced by nobs
            // on its own.
            src = "(rows " + frame + " " + range(nobs) + ")";
            if (tmp != null) src = "(tmp= " + tmp + " " + src + ")";
        }
        Node cond = parse(ifstr, (nobs != null && tmp != null) ? tmp : frame, colNames,
                (tmp != null) ? null : nobs);
        if (cond == null) return null;
        // Rows are kept where the condition is 1, so a plain value is compared with 0 first.
        String c = cond.bool ? cond.s : "(!= " + cond.s + " 0)";
        return " (rows " + src + " " + c + ")";
    }

    /**
     * Translates an expression into Rapids. Columns become (cols frame 'name'), read from tmp
     * when it is given (tmp holding the in-range rows), else restricted to the nobs rows when
     * nobs is given.
     * @param expr the expression
     * @param frame the frame key
     * @param tmp key of a frame holding the in-range rows, or null
     * @param colNames the frame's column names
     * @param nobs the in range, or null
     * @return the Rapids expression, or null after an error
     */
    public String buildExpr(String expr, String frame, String tmp, String[] colNames,
            long[] nobs) {
        // The source of the columns is chosen the same way as in generateIfInExpr: tmp without
        // slicing, or frame sliced by nobs.
        Node e = (tmp != null) ? parse(expr, tmp, colNames, null) : parse(expr, frame, colNames, nobs);
        return (e == null) ? null : e.s;
    }

    private Node parse(String expr, String frame, String[] colNames, long[] nobs) {
        try {
            // A new Expr is made for each call because its position is per-parse state. Syntax
            // errors and unknown columns arrive as IllegalArgumentException and are printed here.
            return new Expr(expr, frame, colNames, nobs).parse();
        } catch (IllegalArgumentException e) {
            SFIToolkit.errorln(e.getMessage());
            return null;
        }
    }

    /** A translated expression; bool when it is a comparison or logical result. */
    private static class Node {
        final String s;
        final boolean bool;
        /**
         * num is true only for a numeric literal and its negation, which lets negate fold the sign
         * into the literal's text.
         */
        final boolean num;

        Node(String s, boolean bool, boolean num) {
            this.s = s;
            this.bool = bool;
            this.num = num;
        }
    }

    /**
     * Recursive-descent translator. Precedence, lowest first: |, &, comparisons, + -, * /,
     * unary - and !, ^.
     */
    private static class Expr {
        private final String src;
        private final String frame;
        private final String[] colNames;
        private final long[] nobs;
        /**
         * The index of the next unread character of src; every parsing method reads from it and
         * only moves it forward.
         */
        private int pos = 0;

        Expr(String src, String frame, String[] colNames, long[] nobs) {
            this.src = src;
            this.frame = frame;
            this.colNames = colNames;
            this.nobs = nobs;
        }

        Node parse() {
            Node e = or();
            skip();
            // Text left over after a complete expression, as in "a b", is a syntax error.
            if (pos < src.length()) throw syntax();
            return e;
        }

        private IllegalArgumentException syntax() {
            return new IllegalArgumentException("invalid syntax");
        }

        private void skip() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
        }

        /** Consumes op when it comes next (not as the start of a longer operator). */
        private boolean eat(String op) {
            skip();
            if (!src.startsWith(op, pos)) return false;
            int e = pos + op.length();
            // A one-character =, <, >, ! or ~ is not taken when "=" follows. So in "a<=b",
            // eat("<") fails and "<=" is matched instead, and "!" does not take the start of "!=".
            if (op.length() == 1 && e < src.length() && src.charAt(e) == '='
                    && "=<>!~".indexOf(op.charAt(0)) >= 0) return false;
            // A doubled && or || is consumed as a single & or |.
            if ((op.equals("&") || op.equals("|")) && e < src.length() && src.charAt(e) == op.charAt(0)) {
                e++;
            }
            pos = e;
            return true;
        }

        private static Node bin(String op, Node l, Node r, boolean bool) {
            // Every operator becomes the prefix form "(op left right)"; the result is never a
            // numeric literal.
            return new Node("(" + op + " " + l.s + " " + r.s + ")", bool, false);
        }

        private Node or() {
            Node l = and();
            while (eat("|")) l = bin("|", l, and(), true);
            return l;
        }

        private Node and() {
            Node l = cmp();
            while (eat("&")) l = bin("&", l, cmp(), true);
            return l;
        }

        private Node cmp() {
            Node l = add();
            while (true) {
                String op;
                // Two-character operators are tried before one-character ones, "~=" is written as
                // "!=", and a lone "=" is a syntax error. Comparisons chain to the left: "a<b<c"
                // gives "(< (< a b) c)".
                if (eat("==")) op = "==";
                else if (eat("!=") || eat("~=")) op = "!=";
                else if (eat("<=")) op = "<=";
                else if (eat(">=")) op = ">=";
                else if (eat("<")) op = "<";
                else if (eat(">")) op = ">";
                else if (eat("=")) throw syntax();
                else return l;
                l = bin(op, l, add(), true);
            }
        }

        private Node add() {
            Node l = mul();
            while (true) {
                // Left associative, so "a-b-c" gives "(- (- a b) c)".
                if (eat("+")) l = bin("+", l, mul(), false);
                else if (eat("-")) l = bin("-", l, mul(), false);
                else return l;
            }
        }

        private Node mul() {
            Node l = unary();
            while (true) {
                if (eat("*")) l = bin("*", l, unary(), false);
                else if (eat("/")) l = bin("/", l, unary(), false);
                else return l;
            }
        }

        private Node unary() {
            // Unary minus binds more loosely than ^. So "-2^2" parses as the negation of "(^ 2 2)"
            // and becomes "(- 0 (^ 2 2))".
            if (eat("-")) return negate(unary());
            if (eat("!") || eat("~")) return new Node("(not " + unary().s + ")", true, false);
            return pow();
        }

        private Node negate(Node e) {
            // For a literal, the sign is folded into its text: "-3" stays a literal, and "--3"
            // gives "3".
            if (e.num) return new Node(e.s.startsWith("-") ? e.s.substring(1) : "-" + e.s, false, true);
            return new Node("(- 0 " + e.s + ")", false, false);
        }

        private Node pow() {
            // ^ groups to the left, so "2^3^2" gives "(^ (^ 2 3) 2)".
            Node l = primary();
            while (eat("^")) l = bin("^", l, exponent(), false);
            return l;
        }

        private Node exponent() {
            // The exponent may carry its own minus signs, so "2^-1" gives "(^ 2 -1)".
            if (eat("-")) return negate(exponent());
            return primary();
        }

        private Node primary() {
            skip();
            if (pos >= src.length()) throw syntax();
            char c = src.charAt(pos);
            if (c == '(') {
                pos++;
                Node e = or();
                if (!eat(")")) throw syntax();
                return e;
            }
            if (c == '"') {
                // A string ends at the next quote, with no escapes in the input. Backslashes and
                // quotes are escaped in the output.
                int e = src.indexOf('"', pos + 1);
                if (e < 0) throw new IllegalArgumentException("unmatched quote");
                String s = src.substring(pos + 1, e);
                pos = e + 1;
                return new Node("\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"", false, false);
            }
            if (Character.isDigit(c) || c == '.') {
                // Accepts forms such as "12", "3.", ".5" and "1.5e-3"; a sign is never part of the
                // match.
                Matcher m = Pattern.compile("([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?")
                        .matcher(src).region(pos, src.length());
                if (!m.lookingAt()) throw syntax();
                pos = m.end();
                double d = Double.parseDouble(m.group());
                // Whole values below 1e15 are written without a fraction: "2.0" gives "2" and
                // "1e3" gives "1000", while "0.5" stays "0.5".
                String s = (d == Math.rint(d) && Math.abs(d) < 1e15) ? Long.toString((long) d)
                        : Double.toString(d);
                return new Node(s, false, true);
            }
            if (Character.isLetter(c) || c == '_') {
                int s = pos;
                while (pos < src.length()
                        && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) pos++;
                String name = src.substring(s, pos);
                boolean found = false;
                // The name must equal a column name exactly, case included.
                for (String col : colNames) found |= col.equals(name);
                if (!found) throw new IllegalArgumentException("column " + name + " not found");
                String col = "(cols " + frame + " '" + name + "')";
                // With nobs {15, 20}, price becomes "(rows (cols fr 'price') [15:5])".
                if (nobs != null) col = "(rows " + col + " " + range(nobs) + ")";
                return new Node(col, false, false);
            }
            throw syntax();
        }
    }
}
