/*
 * Unit tests of StH2OParser and StH2OFrameUtil.getVarlist that need no cluster. They cover how a
 * command line splits into colstr, ifstr, usestr and nobs, and how in ranges resolve against a row
 * count. They also check the Rapids text that buildExpr and generateIfInExpr emit for a frame
 * named fr over COLS, and how column patterns expand. The helpers set the three flags, then run
 * parseSyntax before parseObs, because nobs is only given its rows by parseObs.
 */
package com.fendanex.h2o;

import static org.junit.jupiter.api.Assertions.*;

import com.fendanex.h2o.frame.StH2OFrameUtil;

import org.junit.jupiter.api.Test;

/**
 * The rules the frame jobs rest on: the parser's split of a command line, its in ranges, its
 * translation of expressions into Rapids, and the expansion of column lists.
 */
public class StH2OParserTest {
    /**
     * The names that expressions and patterns resolve against; any name outside them, such as y,
     * makes the result null.
     */
    static final String[] COLS = {"x", "n", "s", "g", "d", "t"};

    static StH2OParser parser(String lhs, boolean ifable, boolean inable, boolean usable) {
        StH2OParser p = new StH2OParser(lhs);
        p.ifable = ifable;
        p.inable = inable;
        p.usable = usable;
        return p;
    }

    static StH2OParser parsed(String lhs, long nrows) {
        StH2OParser p = parser(lhs, true, true, true);
        // lhs is passed as the message, so a failing assertion shows which command line broke.
        assertEquals(0, p.parseSyntax(), lhs);
        assertEquals(0, p.parseObs(nrows), lhs);
        return p;
    }

    @Test
    void splitsCommandLine() {
        // The quoted "in if" does not split the line. With 4 rows, "in 2/3" gives {1, 3}: a
        // 0-based start and an exclusive end, covering rows 2 and 3.
        StH2OParser p = parsed("x  n if n>1 & s == \"in if\" in 2/3 using \"my fr\"", 4);
        assertEquals("x  n", p.colstr);
        assertEquals("n>1 & s == \"in if\"", p.ifstr);
        assertEquals("my fr", p.usestr);
        assertArrayEquals(new long[] {1, 3}, p.nobs);

        // keywords inside names and parentheses do not split; every part is optional
        p = parsed("index inx if (x in 1)", 4);
        assertEquals("index inx", p.colstr);
        assertEquals("(x in 1)", p.ifstr);
        assertNull(p.nobs);

        // in is known from the split on, before its range is resolved (keep checks it so)
        p = parser("in 2/3", true, true, false);
        assertEquals(0, p.parseSyntax());
        assertNotNull(p.nobs);
    }

    @Test
    void splitErrors() {
        String[][] bad = {
            {"x if n>1 if n>2", "twice"}, {"x if", "empty if"},
            {"x if s==\"a", "unmatched quote"}, {"x if (n>1", "unmatched parenthesis"},
            {"x in a/3", "bad range"},
        };
        for(String[] b : bad)
            assertEquals(198, parser(b[0], true, true, true).parseSyntax(), b[1]);
        // The same if part is rejected once ifable is false.
        assertEquals(198, parser("x if n>1", false, true, true).parseSyntax());
    }

    @Test
    void inRanges() {
        assertArrayEquals(new long[] {0, 10}, parsed("in f/l", 10).nobs);
        assertArrayEquals(new long[] {4, 5}, parsed("in 5", 10).nobs);
        // A negative bound counts from the end: with 10 rows, -2 is row 9, so the result is {1,
        // 9}.
        assertArrayEquals(new long[] {1, 9}, parsed("in (2/-2)", 10).nobs);
        StH2OParser p = parser("in 3/11", true, true, false);
        assertEquals(0, p.parseSyntax());
        // parseSyntax accepts 3/11; only parseObs checks the range against the 10 rows.
        assertEquals(198, p.parseObs(10));
    }

    @Test
    void translatesExpressions() {
        StH2OParser p = new StH2OParser("");
        // ^ binds tighter than *, a negative literal stays a literal, and each name becomes (cols
        // fr 'name').
        assertEquals("(+ (cols fr 'x') (* 2 (^ (cols fr 'n') -1)))",
                p.buildExpr("x + 2*n^-1", "fr", null, COLS, null));
        // ~= becomes !=, ! becomes not, a negated column becomes (- 0 col), and & binds tighter
        // than |.
        assertEquals("(| (& (> (cols fr 'x') 1.5) (!= (cols fr 's') \"a b\")) (not (<= (- 0 (cols fr 'n')) -3)))",
                p.buildExpr("x > 1.5 & s ~= \"a b\" | !(-n <= -3)", "fr", null, COLS, null));
        assertEquals("(/ (- (cols fr 'x') (cols fr 'n')) 4)", p.buildExpr("(x - n) / 4", "fr", null, COLS, null));
        // restricted to the in rows, or read from tmp that holds them
        assertEquals("(== (rows (cols fr 'g') [1:2]) \"lo\")",
                p.buildExpr("g == \"lo\"", "fr", null, COLS, new long[] {1, 3}));
        // When a tmp frame is named, columns are read from it with no row span, since tmp already
        // holds only those rows.
        assertEquals("(cols tmp 'x')", p.buildExpr("x", "fr", "tmp", COLS, new long[] {1, 3}));
        // In order: an unknown column, an assignment, a dangling operator, an unmatched
        // parenthesis, two operands with no operator between them, and an unclosed string.
        for(String bad : new String[] {"y + 1", "x = 1", "x +", "(x", "x 1", "\"a"})
            assertNull(p.buildExpr(bad, "fr", null, COLS, null), bad);
    }

    @Test
    void selectsIfInRows() {
        StH2OParser p = new StH2OParser("");
        // With no if and no in, the result is empty, so nothing is appended to the caller's
        // expression.
        assertEquals("", p.generateIfInExpr("fr", null, COLS, "", null));
        assertEquals(" (rows fr [2:3])", p.generateIfInExpr("fr", null, COLS, "", new long[] {2, 5}));
        assertEquals(" (rows fr (> (cols fr 'x') 0))", p.generateIfInExpr("fr", null, COLS, "x>0", null));
        // A bare column becomes a test against 0.
        assertEquals(" (rows fr (!= (cols fr 'n') 0))", p.generateIfInExpr("fr", null, COLS, "n", null));
        // With both parts, the in rows are stored as t0 and the if is evaluated on t0, so the mask
        // has as many rows as the frame it selects from.
        assertEquals(" (rows (tmp= t0 (rows fr [0:3])) (> (cols t0 'x') 0))",
                p.generateIfInExpr("fr", "t0", COLS, "x>0", new long[] {0, 3}));
        assertNull(p.generateIfInExpr("fr", null, COLS, "nope>0", null));
    }

    @Test
    void expandsColumnLists() {
        // A dash range goes by position: x-s covers x, n and s.
        assertEquals("x n s", StH2OFrameUtil.getVarlist(COLS, "x-s", "fr"));
        String[] c2 = {"x1", "x10", "y", "x2"};
        // ? matches one character, so x? matches x1 and x2 but not x10. Patterns are expanded in
        // list order, so y comes first.
        assertEquals("y x1 x2", StH2OFrameUtil.getVarlist(c2, "y x?", "fr"));
        // Matches of one pattern come in frame order, which places x10 before x2.
        assertEquals("x1 x10 x2", StH2OFrameUtil.getVarlist(c2, "x*", "fr"));
        // A name already listed is not repeated: the trailing g adds nothing.
        assertEquals("g x n", StH2OFrameUtil.getVarlist(COLS, "g x* n g", "fr"));
        // A blank list gives "" rather than null.
        assertEquals("", StH2OFrameUtil.getVarlist(COLS, " ", "fr"));
        // In order: no such column, a pattern with no match, a range whose end is missing, and a
        // range whose end comes before its start.
        for(String bad : new String[] {"y", "z*", "x-y", "s-x"})
            assertNull(StH2OFrameUtil.getVarlist(COLS, bad, "fr"), bad);
    }
}
