/*
 * Tests the column jobs of StH2OFrameDriver through the current frame. Each test puts the fixture
 * under a name unique to the test and the cluster, runs jobs that change curframe, and reads it
 * back through col or type. Both of those go through fresh, which loads the frame from the cluster
 * and compares its names, types and sizes with the entry cached in h2oframes. Every read therefore
 * also checks that the job kept the cache in step. Error cases run on the local cluster only and
 * end by checking that the failed jobs left the frame's shape as it was.
 */
package com.fendanex.h2o.frame;

import static com.fendanex.h2o.frame.StH2OFrameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fendanex.h2o.TestClusters;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The column jobs on the small frame of {@link FrameFixture} (x 1.5 -2 3.25 10, n 1..4,
 * s a..d, g lo hi lo hi with levels hi, lo), on a cluster in this JVM and on one reached over
 * REST: the values each job changed, and that the cached view of the current frame then matches
 * the cluster.
 */
public class ColumnJobsTest {
    /**
     * Returned as a list for MethodSource; building it starts the local cluster before remote
     * connects to it.
     */
    static List<StH2OCluster> both() {
        return TestClusters.both().toList();
    }

    /** puts the fixture as the current frame, unique to this class and cluster */
    static StH2OCluster put(StH2OCluster cl, String name) {
        // Both clusters are one H2O underneath, so the L or R in the name keeps their runs of the
        // same test on separate keys.
        assertEquals(0, FrameFixture.put(cl, "cj" + (cl.is_local ? "L" : "R") + name, true));
        return cl;
    }

    /** puts the fixture with x missing in rows 2 and 3, n in row 3 and g in row 2 */
    static void putMissing(StH2OCluster cl, String name) {
        String id = "cj" + (cl.is_local ? "L" : "R") + name;
        // An earlier frame of this id, such as the one from the previous putMissing in impute, is
        // removed so that putfr creates it afresh.
        if(h2oframes.containsKey(id))
            removefr(cl, id);
        FrameFixture.load();
        double m = Missing.getValue();
        // Indices are 1-based variable and observation numbers: 1 is x, 2 is n and 4 is g.
        Data.storeNum(1, 2, m);
        Data.storeNum(1, 3, m);
        Data.storeNum(2, 3, m);
        Data.storeNum(4, 2, m);
        // hvarlist is set only around putfr and cleared afterwards, so later parses do not pick it
        // up.
        Macro.setLocal("hvarlist", FrameFixture.VARS);
        assertEquals(0, putfr(cl, id, true));
        Macro.setLocal("hvarlist", null);
        // Makes the new frame current, since every job acts on curframe.
        assertEquals(0, changefr(cl, id));
    }

    /**
     * Reads the current frame afresh, checks that the cached view (names, types, rows) matches it
     * @return the fresh view
     */
    static StH2OFrame fresh(StH2OCluster cl) {
        StH2OFrame c = h2oframes.get(curframe);
        StH2OFrame f = new StH2OFrame(cl);
        f.setId(curframe);
        assertEquals(0, f.load(-1, -1));
        // The freshly loaded frame is the expected value and the cached entry the actual one.
        assertArrayEquals(f.getColNames(), c.getColNames(), "cached names");
        assertArrayEquals(f.getColTypes(), c.getColTypes(), "cached types");
        assertEquals(f.getNrows(), c.getNrows(), "cached rows");
        assertEquals(f.getNcols(), c.getNcols(), "cached columns");
        return f;
    }

    /** @return the values of a column of the current frame, after checking the cache */
    static List<Object> col(StH2OCluster cl, String name) {
        return FrameFixture.column(cl, curframe, Arrays.asList(fresh(cl).getColNames()).indexOf(name));
    }

    /** @return the type of a column of the current frame, after checking the cache */
    static String type(StH2OCluster cl, String name) {
        StH2OFrame f = fresh(cl);
        return f.getColTypes()[Arrays.asList(f.getColNames()).indexOf(name)];
    }

    /**
     * Boxed to Double so the list compares equal to the values col returns.
     */
    static List<Object> nums(double... v) {
        return Arrays.asList(Arrays.stream(v).boxed().toArray());
    }

    static void near(List<Object> got, double... want) {
        assertEquals(want.length, got.size());
        for(int i=0;i<want.length;i++)
            assertEquals(want[i], (Double)got.get(i), 1e-9, "row " + i);
    }

    @ParameterizedTest
    @MethodSource("both")
    void generate(StH2OCluster cl) {
        put(cl, "gen");
        assertEquals(0, generatefr(cl, "y", "x*2 + n - 1"));
        // x*2+n-1 row by row: 1.5*2+1-1=3, -2*2+2-1=-3, 3.25*2+3-1=8.5 and 10*2+4-1=23.
        assertEquals(nums(3, -3, 8.5, 23), col(cl, "y"));
        assertEquals(0, generatefr(cl, "b", "(x > 2) & (s == \"c\") | !(n < 4)"));
        // Row 3 passes through x>2 and s=="c"; row 4 passes because !(4<4) is true. Rows 1 and 2
        // pass neither way.
        assertEquals(nums(0, 0, 1, 1), col(cl, "b"));
        assertEquals(0, generatefr(cl, "z", "-x ^ 2 / 4"));
        // ^ binds before the unary minus, so row 1 is -(1.5^2)/4 = -2.25/4 = -0.5625, and row 4 is
        // -100/4 = -25.
        near(col(cl, "z"), -0.5625, -1, -2.640625, -25);
    }

    @Test
    void generateErrors() {
        StH2OCluster cl = put(TestClusters.local(), "generr");
        // An existing name gives 110. An incomplete expression and an if part both give 198. None
        // of the three adds a column.
        assertEquals(110, generatefr(cl, "x", "n"));
        assertEquals(198, generatefr(cl, "w", "n +"));
        assertEquals(198, generatefr(cl, "w", "n if n > 1"));
        assertEquals(6, fresh(cl).getNcols());
    }

    @ParameterizedTest
    @MethodSource("both")
    void replace(StH2OCluster cl) {
        put(cl, "rep");
        // Only rows 3 and 4 have n>2, so they become 300 and 400.
        assertEquals(0, replacefr(cl, "x", "n*100 if n > 2"));
        assertEquals(nums(1.5, -2, 300, 400), col(cl, "x"));
        assertEquals(0, replacefr(cl, "n", "n + 10 in 2/3"));
        assertEquals(nums(1, 12, 13, 4), col(cl, "n"));
        // Within rows 1 to 3, n is 1, 12 and 13, so only rows 2 and 3 have n>11 and become 0.
        assertEquals(0, replacefr(cl, "x", "0 if n > 11 in 1/3"));
        assertEquals(nums(1.5, 0, 0, 400), col(cl, "x"));
        // Only row 2 has n==12, so its g changes from hi to lo.
        assertEquals(0, replacefr(cl, "g", "\"lo\" if n == 12"));
        assertEquals(Arrays.asList("lo", "lo", "lo", "hi"), col(cl, "g"));
        // the whole column; the cached type follows the new values (real to int, int to string)
        assertEquals(0, replacefr(cl, "x", "-1"));
        assertEquals("int", type(cl, "x"));
        assertEquals(0, replacefr(cl, "n", "s"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), col(cl, "n"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void dropKeep(StH2OCluster cl) {
        put(cl, "keep");
        // Dropping s and d leaves x, n, g and t in their order.
        assertEquals(0, dropfr(cl, "s d"));
        assertEquals(Arrays.asList("x", "n", "g", "t"), Arrays.asList(fresh(cl).getColNames()));
        assertEquals(0, keepfr(cl, "x g"));
        assertEquals(Arrays.asList("x", "g"), Arrays.asList(fresh(cl).getColNames()));
        assertEquals(0, keepfr(cl, "in 2/4"));
        assertEquals(nums(-2, 3.25, 10), col(cl, "x"));
        // Of rows 2 to 4, only x 3.25 and 10 are positive; their g values come along as lo and hi.
        assertEquals(0, keepfr(cl, "if x > 0"));
        assertEquals(nums(3.25, 10), col(cl, "x"));
        assertEquals(Arrays.asList("lo", "hi"), col(cl, "g"));
        put(cl, "keep2");
        // in picks rows 2 to 4, with n 2, 3 and 4, and the if then removes n 3.
        assertEquals(0, keepfr(cl, "if n != 3 in 2/4"));
        assertEquals(nums(2, 4), col(cl, "n"));
        assertEquals(Arrays.asList("b", "d"), col(cl, "s"));
    }

    @Test
    void keepErrors() {
        StH2OCluster cl = put(TestClusters.local(), "keeperr");
        // A column list combined with an if, an empty argument, rows past the 4 available, and an
        // unknown name all fail. The frame keeps 4 rows and 6 columns.
        assertEquals(198, keepfr(cl, "x if x > 0"));
        assertEquals(100, keepfr(cl, ""));
        assertEquals(198, keepfr(cl, "in 3/9"));
        assertEquals(198, dropfr(cl, "nope"));
        assertEquals(4, fresh(cl).getNrows());
        assertEquals(6, fresh(cl).getNcols());
    }

    @ParameterizedTest
    @MethodSource("both")
    void sort(StH2OCluster cl) {
        put(cl, "sort");
        // g sorts by level order (hi, lo), so the hi rows come first; -x then orders each group
        // descending: 10, -2, then 3.25, 1.5.
        assertEquals(0, sortfr(cl, "g -x"));
        assertEquals(nums(10, -2, 3.25, 1.5), col(cl, "x"));
        assertEquals(Arrays.asList("d", "b", "c", "a"), col(cl, "s"));
        assertEquals(0, sortfr(cl, "+n"));
        assertEquals(nums(1, 2, 3, 4), col(cl, "n"));
        assertEquals(198, sortfr(cl, "n s"));
        // A sign separated from its name by a space is rejected; an unknown name gives 111
        // instead.
        assertEquals(198, sortfr(cl, "- n"));
        assertEquals(111, sortfr(cl, "nope"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void rename(StH2OCluster cl) {
        put(cl, "ren");
        assertEquals(0, renamefr(cl, "x xx", null));
        // Parenthesized lists rename pairwise: n becomes nn and s becomes ss.
        assertEquals(0, renamefr(cl, "(n s) (nn ss)", null));
        assertEquals(Arrays.asList("xx", "nn", "ss", "g"), Arrays.asList(fresh(cl).getColNames()).subList(0, 4));
        // upper applies to the listed columns only, and the values go with the new names.
        assertEquals(0, renamefr(cl, "nn ss", "upper"));
        assertEquals(Arrays.asList("xx", "NN", "SS"), Arrays.asList(fresh(cl).getColNames()).subList(0, 3));
        assertEquals(nums(1, 2, 3, 4), col(cl, "NN"));
    }

    @Test
    void renameErrors() {
        StH2OCluster cl = put(TestClusters.local(), "renerr");
        // A new name that already exists gives 110, including when upper would turn n into the N
        // generated below. Lists of unequal length and a lone name give 198. The final names show
        // that none of these took effect.
        assertEquals(110, renamefr(cl, "x g", null));
        assertEquals(110, renamefr(cl, "(x n) (y g)", null));
        assertEquals(0, generatefr(cl, "N", "n"));
        assertEquals(110, renamefr(cl, "x n", "upper"));
        assertEquals(198, renamefr(cl, "(x n) (y)", null));
        assertEquals(198, renamefr(cl, "x", null));
        assertEquals(Arrays.asList("x", "n", "s", "g", "d", "t", "N"), Arrays.asList(fresh(cl).getColNames()));
    }

    @ParameterizedTest
    @MethodSource("both")
    void impute(StH2OCluster cl) {
        putMissing(cl, "imp");
        // Both gaps get the mean of the two values left: (1.5+10)/2 = 5.75.
        assertEquals(0, imputefr(cl, "x", "mean", "interpolate", null, null));
        near(col(cl, "x"), 1.5, 5.75, 5.75, 10);
        // by groups: row 3 (g lo) takes the median of x in lo; row 2 has no group and stays missing
        putMissing(cl, "imp");
        assertEquals(0, imputefr(cl, "x", "median", "interpolate", "g", null));
        near(col(cl, "x"), 1.5, Double.NaN, 1.5, 10);
        // The given value 7 fills n's gap in row 3 instead of the mean.
        assertEquals(0, imputefr(cl, "n", "mean", "interpolate", null, "7"));
        near(col(cl, "n"), 1, 2, 7, 4);
        assertEquals(0, imputefr(cl, "g", "mode", "interpolate", null, "lo"));
        assertEquals(Arrays.asList("lo", "lo", "lo", "hi"), col(cl, "g"));
        // a level by its index (levels hi, lo)
        putMissing(cl, "imp");
        assertEquals(0, imputefr(cl, "g", "mode", "interpolate", null, "0"));
        assertEquals(Arrays.asList("lo", "hi", "lo", "hi"), col(cl, "g"));
        // zz is neither a level nor a number, and a numeric column needs a number. An unknown
        // target or group column gives 111.
        assertEquals(198, imputefr(cl, "g", "mode", "interpolate", null, "zz"));
        assertEquals(198, imputefr(cl, "x", "mean", "interpolate", null, "zz"));
        assertEquals(111, imputefr(cl, "zz", "mean", "interpolate", null, null));
        assertEquals(111, imputefr(cl, "x", "mean", "interpolate", "zz", null));
    }

    @ParameterizedTest
    @MethodSource("both")
    void scale(StH2OCluster cl) {
        put(cl, "scale");
        assertEquals(0, scalefr(cl, "x n", false, null, false, null));
        // n is scaled by mean 2.5 and the sample standard deviation sqrt(5/3), about 1.291, so row
        // 1 is -1.5/1.291, about -1.1619. The column turns real.
        near(col(cl, "n"), -1.161895003862225, -0.3872983346207417, 0.3872983346207417, 1.161895003862225);
        near(col(cl, "x"), -0.33489378339086284, -1.0294882970904302, 0.012403473458920846, 1.3519786070223723);
        assertEquals("real", type(cl, "n"));
        put(cl, "scale");
        // With center 1 and scale 2, each value is (n-1)/2: 0, 0.5, 1, 1.5.
        assertEquals(0, scalefr(cl, "n", false, "1", false, "2"));
        near(col(cl, "n"), 0, 0.5, 1, 1.5);
        assertEquals(0, scalefr(cl, "n", true, null, false, "0.5"));
        // Each value is divided by 0.5, so 1.5 becomes 3.
        near(col(cl, "n"), 0, 1, 2, 3);
        assertEquals(0, scalefr(cl, "n", false, "1", true, null));
        // Subtracting 1 turns 0..3 into -1..2, with no division.
        near(col(cl, "n"), -1, 0, 1, 2);
        // Jobs on n leave x untouched.
        assertEquals(nums(1.5, -2, 3.25, 10), col(cl, "x"));
        assertEquals(0, keepfr(cl, "x n"));
        // With no column list, the values pair with the frame's columns in order. x gives (x-1)/2,
        // so 1.5 becomes 0.25. n gives (n-2)/4 on its current -1..2, so -1 becomes -0.75.
        assertEquals(0, scalefr(cl, null, false, "1 2", false, "2 4"));
        near(col(cl, "x"), 0.25, -1.5, 1.125, 4.5);
        near(col(cl, "n"), -0.75, -0.5, -0.25, 0);
        // The number of center or scale values must equal the number of columns, whether the
        // columns are named or taken from the whole frame.
        assertEquals(198, scalefr(cl, "x n", false, "1", false, null));
        assertEquals(198, scalefr(cl, "x", false, null, false, "1 2"));
        assertEquals(198, scalefr(cl, null, false, "1", false, null));
        assertEquals(198, scalefr(cl, null, false, null, false, "1 2 3"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void convert(StH2OCluster cl) {
        put(cl, "conv");
        // g is already enum and x already numeric: named and left alone
        String note = FrameJobsTest.out(() -> assertEquals(0, toenumfr(cl, "n g", null, true)));
        assertTrue(note.contains("g already enum; no replace"), note);
        assertFalse(note.contains("n already"), note);
        assertEquals("enum", type(cl, "n"));
        assertEquals(Arrays.asList("1", "2", "3", "4"), col(cl, "n"));
        assertEquals(Arrays.asList("lo", "hi", "lo", "hi"), col(cl, "g"));
        assertEquals(0, tonumericfr(cl, "n x", null, true));
        assertEquals("int", type(cl, "n"));
        assertEquals(nums(1, 2, 3, 4), col(cl, "n"));
        assertEquals(nums(1.5, -2, 3.25, 10), col(cl, "x"));
        // g's codes follow its levels (hi 0, lo 1), so lo, hi, lo, hi become 1, 0, 1, 0.
        assertEquals(0, tonumericfr(cl, "g", "gn", false));
        assertEquals(nums(1, 0, 1, 0), col(cl, "gn"));
        assertEquals(0, toenumfr(cl, "n", "ne", false));
        assertEquals(Arrays.asList("1", "2", "3", "4"), col(cl, "ne"));
        assertEquals(0, tostringfr(cl, "n s", null, true));
        assertEquals("string", type(cl, "n"));
        // s is already a string, so no ss is generated, while gs and xs are.
        note = FrameJobsTest.out(() -> assertEquals(0, tostringfr(cl, "g x s", "gs xs ss", false)));
        assertTrue(note.contains("s already string; no generate"), note);
        assertEquals(Arrays.asList("lo", "hi", "lo", "hi"), col(cl, "gs"));
        assertEquals("string", type(cl, "xs"));
        String list = FrameJobsTest.out(() -> assertEquals(0, listfr(cl, "xs", 0, 0, true)));
        // The listing shows xs holding 1.5, -2, 3.25 and 10 as text.
        assertTrue(list.matches("(?s).*\\| 1\\.5 +\\|\\s+\\| -2 +\\|\\s+\\| 3\\.25 \\|\\s+\\| 10 +\\|.*"), list);
        // Generating gs from g leaves g as enum.
        assertEquals("enum", type(cl, "g"));
        assertFalse(Arrays.asList(fresh(cl).getColNames()).contains("ss"));
    }

    @Test
    void convertErrors() {
        StH2OCluster cl = put(TestClusters.local(), "converr");
        // A target that exists gives 110. Two sources with one target name and an unknown column
        // give 198. Converting a column that is already a string still returns 0.
        assertEquals(110, toenumfr(cl, "n", "x", false));
        assertEquals(198, tostringfr(cl, "n x", "a", false));
        assertEquals(198, tonumericfr(cl, "nope", null, true));
        assertEquals(0, tostringfr(cl, "s", null, true));
        assertEquals(6, fresh(cl).getNcols());
    }
}
