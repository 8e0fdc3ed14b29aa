/*
 * Runs each frame job of the driver against every cluster that TestClusters.both gives, once per
 * parameter, and checks the frames it made, the r() results it left, or what it printed. Frame ids
 * get a class prefix and an L or R mark, so the local and REST runs never touch each other's
 * frames. The host dataset and its macros are global, so a test that reshapes them ends with
 * FrameFixture.load() to bring the fixture back for the next test. The driver's h2oframes registry
 * outlives each test, so tests drop their target ids before they create them again.
 */
package com.fendanex.h2o.frame;

import static com.fendanex.h2o.frame.StH2OFrameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fendanex.h2o.TestClusters;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.Scalar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The frame jobs on the small host dataset of {@link FrameFixture}, each on a cluster
 * in this JVM and on one reached over REST, checking what they made.
 */
public class FrameJobsTest {
    /**
     * One directory serves the whole class, so every file name built from it includes cl.is_local
     * to keep the two parameter runs from overwriting each other.
     */
    @TempDir
    static Path dir;

    static List<StH2OCluster> both() {
        return TestClusters.both().toList();
    }

    /** @return a frame id unique to this class and cluster */
    static String id(StH2OCluster cl, String name) {
        // For example, a local cluster with "put" gives "fjLput" and a REST cluster gives
        // "fjRput".
        return "fj" + (cl.is_local ? "L" : "R") + name;
    }

    /** @return a fresh view of a frame with all its rows */
    static StH2OFrame view(StH2OCluster cl, String id) {
        StH2OFrame f = new StH2OFrame(cl);
        f.setId(id);
        // The id is the failure message, so a frame that fails to load is named in the report.
        assertEquals(0, f.load(-1, -1), id);
        return f;
    }

    static List<Object> col(StH2OCluster cl, String id, int j) {
        return FrameFixture.column(cl, id, j);
    }

    static void drop(StH2OCluster cl, String... ids) {
        // Only ids already in h2oframes are removed, so it can be called on ids that a test has
        // not created yet.
        for(String s : ids)
            if(h2oframes.containsKey(s))
                removefr(cl, s);
    }

    /** puts a host dataset of double columns as a frame, replacing one of that id */
    static void put(StH2OCluster cl, String id, String names, double[]... cols) {
        // The dataset is rebuilt from scratch: the observation count comes from the first column,
        // names are split on single spaces, and the j-th name takes cols[j]. There must be at
        // least as many columns as names. For example, "k w" with {1,2,3,4} and {10,20,30,40}
        // gives 4 observations with k=1..4 and w=10..40.
        drop(cl, id);
        FrameFixture.load();
        Data.clear();
        Data.setObsTotal(cols[0].length);
        String[] n = names.split(" ");
        for(int j=0;j<n.length;j++) {
            Data.addVarDouble(n[j]);
            for(int i=0;i<cols[j].length;i++)
                Data.storeNum(j+1, i+1, cols[j][i]);
        }
        Macro.setLocal("hvarlist", names);
        assertEquals(0, putfr(cl, id, false));
        // hvarlist is cleared afterwards so a later putfr call does not pick up this varlist.
        Macro.setLocal("hvarlist", null);
    }

    /** runs a job and gives what it printed */
    public static String out(Runnable job) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The print stream flushes on every write, so the buffer holds everything by the time it
        // is read.
        System.setOut(new PrintStream(b, true));
        try {
            job.run();
        } finally {
            // System.out is restored in finally, so an assertion that fails inside the job does
            // not leave later output captured.
            System.setOut(old);
        }
        return b.toString();
    }

    static double r(String name) {
        // For example, r("N") reads the host scalar "r(N)".
        return Scalar.getValue("r(" + name + ")");
    }

    /** @return the host's %tc value of a date-time in January 2020 */
    static double ms(int day, int hour, int min) {
        return FrameFixture.sif(LocalDateTime.of(2020, 1, day, hour, min), "%tc");
    }

    @ParameterizedTest
    @MethodSource("both")
    void putfrTypesLabelsIfIn(StH2OCluster cl) {
        String fx = id(cl, "put"), codes = id(cl, "put0"), sub = id(cl, "put1");
        drop(cl, codes, sub);
        assertEquals(0, FrameFixture.put(cl, fx, true));
        StH2OFrame f = view(cl, fx);
        // The fixture's columns are, in order, x n s g d t (see the cbind test), so d and t both
        // come back as time.
        assertEquals(List.of("real", "int", "string", "enum", "time", "time"), List.of(f.getColTypes()));
        assertEquals(List.of(1.5, -2.0, 3.25, 10.0), col(cl, fx, 0));
        assertEquals(List.of("a", "b", "c", "d"), col(cl, fx, 2));
        assertEquals(List.of("lo", "hi", "lo", "hi"), col(cl, fx, 3));
        // Column 4 is d and column 5 is t: d of row 2 is 2 January at midnight, and t of row 1 is
        // 1 January at 10:30.
        assertEquals(ms(2, 0, 0), col(cl, fx, 4).get(1));
        assertEquals(ms(1, 10, 30), col(cl, fx, 5).get(0));
        // fx exists by now, so putting it again without removing it first is expected to give 110.
        assertEquals(110, putfr(cl, fx, true));

        // without uselabel the levels are the codes; a missing code stays in its row
        FrameFixture.load();
        // Variable 4 is g, so this blanks g in observation 2. The column checked at 121 still has
        // four entries, with "" in the second.
        Data.storeNum(4, 2, Missing.getValue());
        Macro.setLocal("hvarlist", FrameFixture.VARS);
        assertEquals(0, putfr(cl, codes, false));
        assertEquals(Arrays.asList("1", "", "1", "2"), col(cl, codes, 3));

        // if x>0 in 1/3 over x g t: rows 1 and 3; g of row 3 has no label
        FrameFixture.load();
        // This stores code 3 into g of observation 3. No label covers it, so it comes back as the
        // text "3".
        Data.storeNum(4, 3, 3);
        // The parse keeps observations 1 to 3 whose x is positive. With x = 1.5, -2, 3.25, only
        // rows 1 and 3 pass.
        Data.setParse("x g t", o -> Data.getNum(1, o) > 0, 1, 3);
        Macro.setLocal("hif", "if x>0");
        Macro.setLocal("hin", "in 1/3");
        Macro.setLocal("hvarlist", "x g t");
        assertEquals(0, putfr(cl, sub, true));
        f = view(cl, sub);
        assertEquals(List.of("x", "g", "t"), List.of(f.getColNames()));
        assertEquals(List.of(1.5, 3.25), col(cl, sub, 0));
        assertEquals(List.of("lo", "3"), col(cl, sub, 1));
        assertEquals(ms(1, 12, 30), col(cl, sub, 2).get(1));
        FrameFixture.load();
    }

    @ParameterizedTest
    @MethodSource("both")
    void getfrWholeAndSubset(StH2OCluster cl) {
        String fx = id(cl, "get");
        FrameFixture.put(cl, fx, true);
        // The whole frame comes back as 6 variables and 4 observations, with g as strings and t
        // formatted %tc.
        assertEquals(0, getfr(cl, "using " + fx, null, false, false));
        assertEquals(6, r("k"));
        assertEquals(4, r("N"));
        assertEquals("lo", Data.getStr(4, 1));
        assertTrue(Data.getVarFormat(6).startsWith("%tc"));
        assertEquals(FrameFixture.sif(LocalDateTime.of(2020, 1, 1, 10, 30), "%tc"), Data.getNum(6, 1));
        assertEquals(FrameFixture.sif(LocalDateTime.of(2020, 1, 3, 0, 0), "%tc"), Data.getNum(5, 3));

        // Rows 1 to 3 with n>1 are rows 2 and 3, so N is 2. "upper" turns the names into upper
        // case, and x of the second kept row is 3.25.
        assertEquals(0, getfr(cl, "x n g t if n>1 in 1/3 using " + fx, "upper", true, false));
        assertEquals(4, r("k"));
        assertEquals(2, r("N"));
        assertEquals("X", Data.getVarName(1));
        // asfloat, where the local path would make a double; the host's import makes a float anyway
        if(cl.is_local)
            assertEquals(4, Data.getType(1));
        assertEquals(3.25, Data.getNum(1, 2));
        assertEquals("hi", Data.getStr(3, 1));
        // Without a using clause the call is expected to fail with 198.
        assertEquals(198, getfr(cl, "x", null, false, false));
        // No test creates fjnone, so the id is unknown to the registry.
        assertEquals(111, getfr(cl, "using fjnone", null, false, false));
        // a frame removed on the cluster, which the download then fails to find
        if(!cl.is_local) {
            cl.rmFrame(fx);
            assertEquals(198, getfr(cl, "using " + fx, null, false, false));
        }
        FrameFixture.load();
    }

    @ParameterizedTest
    @MethodSource("both")
    void createfrFractions(StH2OCluster cl) {
        String cr = id(cl, "cr");
        drop(cl, cr, cr + "s");
        // Both frames are created from the same arguments and seed "42". The column-by-column
        // check below shows the result repeats for equal seeds.
        for(String s : new String[] {cr, cr + "s"})
            assertEquals(0, createfr(cl, s, 5, 4, "42", "7", true, 0, null, 100, null, 3, null, 100,
                    null, 0.5, "0.25", null, 0, false, 2));
        StH2OFrame f = view(cl, cr);
        for(int j=0;j<4;j++)
            assertEquals(col(cl, cr, j), col(cl, cr + "s", j));
        assertEquals(5, f.getNrows());
        assertEquals(4, f.getNcols());
        assertTrue(List.of(f.getColTypes()).contains("time"));
        assertTrue(h2oframes.containsKey(cr));
        // With these fraction arguments the create is expected to give 198. The next line shows
        // that a failed create leaves nothing in h2oframes.
        assertEquals(198, createfr(cl, cr + "b", 5, 4, "42", null, true, 0, "0.8", 100, "0.5", 3,
                null, 100, null, 0.5, null, null, 0, false, 2));
        assertFalse(h2oframes.containsKey(cr + "b"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void importfrOptions(StH2OCluster cl) throws Exception {
        Path d = Files.createDirectories(dir.resolve("imp" + cl.is_local));
        // Column b holds x, NA and zz. Naming "NA zz" as missing strings blanks both of them, as
        // the check at 203 shows.
        Files.writeString(d.resolve("a.csv"), "a,b,c\n1,x,2.5\n2,NA,3.5\n3,zz,4\n");
        Files.writeString(d.resolve("b.csv"), "a,b,c\n4,y,5.5\n");
        Files.writeString(d.resolve("t.tsv"), "a\tb\n1\tx\n2\ty\n");
        String im = id(cl, "im"), tab = id(cl, "imt"), pat = id(cl, "imp");
        drop(cl, im, tab, pat);
        assertEquals(0, importfr(cl, d.resolve("a.csv").toString(), 1, null, "NA zz", null, null, false, im));
        assertEquals(3, r("k"));
        assertEquals(3, r("N"));
        assertEquals(Arrays.asList("x", "", ""), col(cl, im, 1));
        // im already exists, so importing into it again gives 110. The next call, which passes
        // true, replaces im.
        assertEquals(110, importfr(cl, d.resolve("a.csv").toString(), 1, null, null, null, null, false, im));
        assertEquals(0, importfr(cl, d.resolve("a.csv").toString(), 1, null, null, null, "2", true, im));
        // With "2" only a and c remain, so the second column b is the one dropped.
        assertEquals(List.of("a", "c"), List.of(view(cl, im).getColNames()));
        assertEquals(2, r("k"));

        assertEquals(0, importfr(cl, d.resolve("t.tsv").toString(), 1, "\\t", null, null, null, false, tab));
        assertEquals(List.of("a", "b"), List.of(view(cl, tab).getColNames()));
        assertEquals(2, r("N"));
        // The separator "ab" is expected to be refused with 198.
        assertEquals(198, importfr(cl, d.resolve("t.tsv").toString(), 1, "ab", null, null, null, true, tab));
        // an empty file, whose parse setup fails
        Files.writeString(d.resolve("e.txt"), "");
        assertEquals(198, importfr(cl, d.resolve("e.txt").toString(), 1, null, null, null, null, false, tab + "e"));

        // Importing the directory with the pattern picks up only a.csv (3 rows) and b.csv (1 row),
        // which gives N = 4. t.tsv and e.txt do not match.
        assertEquals(0, importfr(cl, d.toString(), 1, null, null, ".*\\.csv", null, false, pat));
        assertEquals(4, r("N"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void uploadfrLocalFile(StH2OCluster cl) throws Exception {
        Path p = dir.resolve("up" + cl.is_local + ".tsv");
        Files.writeString(p, "a\tb\n1\tx\n2\ty\n");
        String up = id(cl, "up");
        drop(cl, up);
        assertEquals(0, uploadfr(cl, p.toString(), 1, "\\t", null, null, false, up));
        assertEquals(2, r("k"));
        assertEquals(2, r("N"));
        assertEquals(List.of("x", "y"), col(cl, up, 1));
        // A path with no file behind it is expected to give 601.
        assertEquals(601, uploadfr(cl, dir.resolve("nofile.csv").toString(), 1, null, null, null, false, up + "b"));
        // The same file is truncated after a successful upload, so the empty-file case needs no
        // new path.
        Files.writeString(p, "");
        assertEquals(198, uploadfr(cl, p.toString(), 1, null, null, null, false, up + "e"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void exportfrSubsetAndReplace(StH2OCluster cl) throws Exception {
        FrameFixture.put(cl, id(cl, "ex"), true);
        String f = dir.resolve("ex" + cl.is_local).toString();
        // The target has no extension, and the file turns up at f + ".csv". Rows 1 to 3 with n>1
        // are rows 2 and 3. Strings are quoted and x is written as -2.0.
        assertEquals(0, exportfr(cl, "x s g if n>1 in 1/3 using " + f, false));
        assertEquals(List.of("\"x\",\"s\",\"g\"", "-2.0,\"b\",\"hi\"", "3.25,\"c\",\"lo\""),
                Files.readAllLines(Path.of(f + ".csv")));
        // The file from the previous export exists, and exporting onto it without the replace flag
        // gives 602.
        assertEquals(602, exportfr(cl, "using " + f + ".csv", false));
        // A quoted path with replace true overwrites it. "in -2/l" keeps the last two rows, whose
        // n values are 3 and 4.
        assertEquals(0, exportfr(cl, "n in -2/l using \"" + f + ".csv\"", true));
        assertEquals(List.of("\"n\"", "3", "4"), Files.readAllLines(Path.of(f + ".csv")));
    }

    @ParameterizedTest
    @MethodSource("both")
    void registryDirChangePwfCopyRenameRemove(StH2OCluster cl) {
        String fx = id(cl, "reg"), out = id(cl, "out"), cp = id(cl, "cp"), rn = id(cl, "rn");
        drop(cl, out, cp, rn);
        FrameFixture.put(cl, fx, true);
        // The Rapids call creates out on the cluster without going through the driver. dirfr then
        // has to list it into r(h2oframes) and h2oframes.
        assertEquals(0, cl.rapids("(assign '" + out + "' " + fx + ")"));
        assertEquals(0, dirfr(cl, true));
        assertTrue(List.of(Macro.getGlobal("r(h2oframes)").split(" ")).containsAll(List.of(fx, out)));
        assertTrue(h2oframes.containsKey(out));

        assertEquals(0, copyfr(cl, fx, cp, false));
        assertEquals(List.of("lo", "hi", "lo", "hi"), col(cl, cp, 3));
        // cp exists, so copying onto it again gives 110. With true, the next call overwrites cp
        // with out, which is itself a copy of fx.
        assertEquals(110, copyfr(cl, fx, cp, false));
        assertEquals(0, copyfr(cl, out, cp, true));

        assertEquals(0, changefr(cl, cp));
        assertEquals(111, changefr(cl, "fjnone"));
        // pwffr reports the frame that changefr made current, which is cp, through
        // r(currentframe).
        assertEquals(0, pwffr(cl));
        assertEquals(cp, Macro.getGlobal("r(currentframe)"));

        // Renaming the current frame moves curframe to the new id and drops cp from the registry.
        // The data is still fx's, because out was assigned from fx.
        assertEquals(0, assignfr(cl, cp, rn));
        assertEquals(rn, curframe);
        assertFalse(h2oframes.containsKey(cp));
        assertEquals(List.of(1.5, -2.0, 3.25, 10.0), col(cl, rn, 0));
        assertEquals(110, assignfr(cl, fx, rn));

        // rn was current, so removing it clears curframe. pwffr then has no frame and returns 111.
        assertEquals(0, removefr(cl, rn));
        assertNull(curframe);
        assertFalse(h2oframes.containsKey(rn));
        assertEquals(111, pwffr(cl));
        StH2OFrame gone = new StH2OFrame(cl);
        gone.setId(rn);
        // Loading by id on the cluster fails, which shows the frame was deleted there and not only
        // in the registry.
        assertNotEquals(0, gone.load(-1, -1));
        assertEquals(111, removefr(cl, rn));
    }

    @ParameterizedTest
    @MethodSource("both")
    void splitfrPartitionsRows(StH2OCluster cl) {
        String big = id(cl, "big");
        String[] parts = {id(cl, "s1"), id(cl, "s2"), id(cl, "s3")};
        drop(cl, parts);
        // A single column v holds 0 to 199, so every row can be recognized after the split.
        put(cl, big, "v", IntStream.range(0, 200).asDoubleStream().toArray());
        assertEquals(0, splitfr(cl, big, parts, new double[] {0.5, 0.8}, 42));
        // Pooling and sorting all three parts must give exactly 0..199, which means no row is lost
        // or duplicated.
        double[] all = Arrays.stream(parts).flatMap(p -> col(cl, p, 0).stream())
                .mapToDouble(o -> (Double) o).sorted().toArray();
        assertArrayEquals(IntStream.range(0, 200).asDoubleStream().toArray(), all);
        assertTrue(view(cl, parts[0]).getNrows() > view(cl, parts[2]).getNrows());
        // The part ids exist after the first split, so a repeat gives 110.
        assertEquals(110, splitfr(cl, big, parts, new double[] {0.5, 0.8}, 42));
    }

    @ParameterizedTest
    @MethodSource("both")
    void cbindRbindNewAndInPlace(StH2OCluster cl) {
        String fx = id(cl, "bx"), a = id(cl, "ba"), b = id(cl, "bb"), c = id(cl, "bc"),
                e = id(cl, "be"), cb = id(cl, "cb"), rb = id(cl, "rb");
        drop(cl, cb, rb);
        FrameFixture.put(cl, fx, true);
        put(cl, a, "k w", new double[] {1, 2, 3, 4}, new double[] {10, 20, 30, 40});
        put(cl, b, "k w", new double[] {5, 6}, new double[] {50, 60});
        put(cl, e, "k v", new double[] {7}, new double[] {70});

        // The 6 columns of fx plus k and w of a give 8 columns, and w sits at index 7.
        assertEquals(0, cbindfr(cl, new String[] {fx, a}, cb));
        StH2OFrame f = h2oframes.get(cb);
        assertEquals(List.of("x", "n", "s", "g", "d", "t", "k", "w"), List.of(f.getColNames()));
        assertEquals(4, f.getNrows());
        assertEquals(List.of(10.0, 20.0, 30.0, 40.0), col(cl, cb, 7));
        // fx has 4 rows and b has 2, so the column bind is expected to fail with 198.
        assertEquals(198, cbindfr(cl, new String[] {fx, b}, cb + "x"));

        assertEquals(0, rbindfr(cl, new String[] {a, b}, rb));
        assertEquals(6, h2oframes.get(rb).getNrows());
        assertEquals(List.of(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), col(cl, rb, 0));
        // With a null target, the rows of a are appended to b itself: b's w becomes 50, 60 and
        // then 10 to 40.
        assertEquals(0, rbindfr(cl, new String[] {b, a}, null));
        assertEquals(List.of(50.0, 60.0, 10.0, 20.0, 30.0, 40.0), col(cl, b, 1));
        assertEquals(6, h2oframes.get(b).getNrows());
        assertEquals(198, rbindfr(cl, new String[] {a, e}, rb + "x"));        // names
        assertEquals(198, rbindfr(cl, new String[] {a, fx}, rb + "x"));       // columns
        // The Rapids call renames e's v to w and turns e into factors, so its names match a and
        // only the types differ.
        assertEquals(0, cl.rapids("(assign '" + e + "' (colnames= (as.factor " + e + ") [1] ['w']))"));
        // The names and types held for e are cleared because the Rapids call changed them on the
        // cluster.
        h2oframes.get(e).setColNames(null);
        h2oframes.get(e).setColTypes(null);
        assertEquals(198, rbindfr(cl, new String[] {a, e}, rb + "x"));        // types

        // With a null target, fx is bound onto a in place. a then has 2+6 columns, and its column
        // 4 is fx's s.
        assertEquals(0, cbindfr(cl, new String[] {a, fx}, null));
        assertEquals(8, h2oframes.get(a).getNcols());
        assertEquals(List.of("a", "b", "c", "d"), col(cl, a, 4));
        assertFalse(h2oframes.containsKey(rb + "x"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void mergefrKeysAndSuffixes(StH2OCluster cl) {
        String fx = id(cl, "mx"), y = id(cl, "my"), a = id(cl, "ma"),
                m1 = id(cl, "m1"), m2 = id(cl, "m2"), m3 = id(cl, "m3");
        drop(cl, m1, m2, m3);
        FrameFixture.put(cl, fx, true);
        put(cl, y, "n w x", new double[] {2, 3, 5}, new double[] {200, 300, 500}, new double[] {-2, 8, 9});
        put(cl, a, "k w", new double[] {1, 2, 3}, new double[] {10, 20, 30});

        // on the common columns k and w
        put(cl, id(cl, "mz"), "v w k", new double[] {7, 8, 9}, new double[] {20, 30, 30}, new double[] {2, 3, 2});
        assertEquals(0, mergefr(cl, a + " " + id(cl, "mz"), false, false, null, null, null, null, m1));
        StH2OFrame f = view(cl, m1);
        assertEquals(List.of("k", "w", "v"), List.of(f.getColNames()));
        assertEquals(List.of(2.0, 3.0), col(cl, m1, 0));
        assertEquals(List.of(7.0, 8.0), col(cl, m1, 2));

        // on n, all of x: x is shared, not a key, so it gets the suffixes
        assertEquals(0, mergefr(cl, fx + " " + y, true, false, "n", "n", null, "_l _r", m2));
        f = view(cl, m2);
        List<String> names = List.of(f.getColNames());
        assertTrue(names.containsAll(List.of("x_l", "x_r", "w")), names.toString());
        assertEquals(4, f.getNrows());
        // All rows of fx are kept. n of 2 and 3 find y's w of 200 and 300, and the other two rows
        // get NaN.
        assertEquals(Arrays.asList(Double.NaN, 200.0, 300.0, Double.NaN),
                col(cl, m2, names.indexOf("w")));

        // k with n, all of y: w is shared, default suffixes
        assertEquals(0, mergefr(cl, a + " " + y, false, true, "k", "n", null, null, m3));
        f = view(cl, m3);
        names = List.of(f.getColNames());
        assertEquals(3, f.getNrows());
        assertEquals(Arrays.asList(20.0, 30.0, Double.NaN), col(cl, m3, names.indexOf("w_x")));
        // A single frame name is refused, and so is a suffix list with only one suffix.
        assertEquals(198, mergefr(cl, fx, false, false, null, null, null, null, m3 + "x"));
        assertEquals(198, mergefr(cl, fx + " " + y, false, false, "n", "n", null, "_a", m3 + "x"));
    }

    @ParameterizedTest
    @MethodSource("both")
    void describeListSummarize(StH2OCluster cl) {
        FrameFixture.put(cl, id(cl, "show"), true);
        // "n-g" is the range n, s, g. s is printed third with type string, and x is not listed.
        String s = out(() -> assertEquals(0, describefr(cl, "n-g", false, true, true, false, true)));
        assertTrue(s.matches("(?s).*\\n\\s+3\\s+s\\s+string\\n.*"), s);
        assertFalse(s.contains(" x "));
        assertEquals("n s g", Macro.getGlobal("r(columnlist)"));
        assertEquals(4, r("N"));
        s = out(() -> assertEquals(0, describefr(cl, "x s*", true, false, false, false, false)));
        // With these flags only the matching names are printed.
        assertEquals("x  s", s.trim());
        // This call replaces the dataset with one observation per column. Variable 3 of
        // observation 4 is g's type.
        assertEquals(0, describefr(cl, null, false, false, false, true, false));
        assertEquals(6, Data.getObsTotal());
        assertEquals("enum", Data.getStr(3, 4));

        s = out(() -> assertEquals(0, listfr(cl, "x s g t if x>0 in 1/3", 0, 0, false)));
        // Only rows 1 and 3 have positive x. The listed row is numbered 2, as the second row
        // shown, and row 2, which holds b, is left out.
        assertTrue(s.contains("2. | 3.25   c   lo   2020-01-01 12:30:00 |"), s);
        assertFalse(s.contains(" b "));
        s = out(() -> assertEquals(0, listfr(cl, "n s in 2/3", 0, 1, true)));
        assertTrue(s.contains("| 2   b |") && !s.contains("1."), s);
        // "nope" is not a column of the frame.
        assertEquals(198, listfr(cl, "nope", 0, 0, false));

        s = out(() -> assertEquals(0, summarizefr(cl, "x n if n>=2 in 1/3")));
        // Rows 2 and 3 have x = -2 and 3.25, so N=2, the mean is .625, the standard deviation is
        // 5.25/sqrt(2) ≈ 3.7123106, the minimum is -2 and the maximum is 3.25.
        assertTrue(s.matches("(?s).*x \\|\\s+2\\s+\\.625\\s+3\\.7123106\\s+-2\\s+3\\.25\\n.*"), s);
        assertFalse(s.contains(" s |"));
        FrameFixture.load();
    }

    @ParameterizedTest
    @MethodSource("both")
    void uniquefrTypes(StH2OCluster cl) {
        FrameFixture.put(cl, id(cl, "uq"), true);
        // n>1 leaves the values 2, 3 and 4. They are sorted here because the order of the uniques
        // is not checked.
        assertEquals(0, uniquefr(cl, "n if n>1", false, false, null));
        assertEquals(3, r("r"));
        assertEquals(List.of("2", "3", "4"), List.of(Macro.getGlobal("r(uniques)").split(" ")).stream().sorted().toList());
        // Passing true reports g's labels, joined by the separator ",".
        assertEquals(0, uniquefr(cl, "g", true, false, ","));
        assertEquals(2, r("r"));
        assertEquals(List.of("hi", "lo"), List.of(Macro.getGlobal("r(uniques)").split(",")).stream().sorted().toList());
        assertEquals(0, uniquefr(cl, "t in 2/3", false, false, "|"));
        assertEquals(2, r("r"));
        // Rows 2 and 3 of t hold two distinct times, each written in compound quotes.
        assertTrue(Macro.getGlobal("r(uniques)").contains("`\"2020-01-01 11:30:00\"'"));
        // The string column s is refused with 198, and two variables at once with 103.
        assertEquals(198, uniquefr(cl, "s", false, false, null));
        assertEquals(103, uniquefr(cl, "x n", false, false, null));

        // a missing value: counted with missing only
        put(cl, id(cl, "uqm"), "v w", new double[] {1, Missing.getValue(), 1}, new double[] {1, 2, 3});
        changefr(cl, id(cl, "uqm"));
        assertEquals(0, uniquefr(cl, "v", false, false, null));
        assertEquals(1, r("r"));
        assertEquals(0, uniquefr(cl, "v", false, true, null));
        assertEquals(2, r("r"));
    }
}
