/*
 * Checks that each plot method of StH2OModelDriver records the expected graph command and writes a
 * CSV whose numbers match H2O's own results for the same model. Each test trains through
 * ModelFixture and calls cmds() once to discard commands left by training. It then calls a plot
 * method whose last argument is the text from data(), compares cmds() with exact command strings,
 * and compares saved() with values read from the model in the DKV or recomputed with
 * PartialDependence. cmds() clears the shared command list and saved() deletes the file, so each
 * check sees only the call just made. Every test runs on both clusters of TestClusters#both.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import hex.AUC2;
import hex.Model;
import hex.ModelMetricsBinomial;
import hex.PartialDependence;
import hex.tree.SharedTreeModel;
import water.DKV;
import water.Key;
import water.util.TwoDimTable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests of the graph jobs: the recorded graph command and the data saved with option
 * data, against the numbers of the H2O model itself (read from the DKV: the remote cluster is
 * the same H2O).
 */
public class GraphJobsTest {
    /**
     * The directory is static, so all tests of the class share it; g.csv is the only file written
     * there, and saved() removes it after each read.
     */
    @TempDir
    static Path dir;

    /** @return the value of option data */
    private static String data() {
        // The absolute path of g.csv in double quotes followed by ", replace"; tests pass null
        // instead when no file should be written.
        return "\"" + dir.resolve("g.csv") + "\", replace";
    }

    /** @return the saved data: header, then rows of cells (quotes dropped); the file is removed */
    private static List<String[]> saved() throws Exception {
        Path f = dir.resolve("g.csv");
        List<String[]> rows = new ArrayList<>();
        // Quotes are stripped before splitting so quoted names compare as plain text; the limit -1
        // keeps trailing empty cells, so a missing value in the last column still yields an empty
        // string.
        for(String l : Files.readAllLines(f))
            rows.add(l.replace("\"", "").split(",", -1));
        // Deleting the file makes a later saved() throw if a plot call writes nothing, instead of
        // silently reading the rows of an earlier call.
        Files.delete(f);
        return rows;
    }

    /** @return the graph commands recorded since the last call, without their frame prefix */
    private static List<String> cmds() {
        List<String> res = new ArrayList<>();
        // The regex drops a leading "frame <word>:" and one optional space, so the expected
        // strings do not depend on the current frame's id.
        for(String c : SFIToolkit.graphCommands)
            res.add(c.replaceFirst("^frame \\w+: ?", ""));
        // Clearing makes every call both a read and a reset; a test that expects no command checks
        // for an empty list after a refused call.
        SFIToolkit.graphCommands.clear();
        return res;
    }

    private static Model<?, ?, ?> model() {
        // Looks up, in H2O's DKV, the model whose id the last training or replay left in
        // e(model_id).
        return DKV.getGet(Macro.getGlobal("e(model_id)"));
    }

    private static double num(String s) {
        // An empty cell stands for a missing value and becomes NaN, matching how cell() treats a
        // null table entry.
        return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
    }

    private static double cell(TwoDimTable t, int i, int j) {
        Object o = t.get(i, j);
        // A null table entry becomes NaN, so assertNum then expects an empty saved cell.
        return o == null ? Double.NaN : ((Number)o).doubleValue();
    }

    private static void assertNum(double e, String s) {
        // NaN requires exactly an empty cell; otherwise the tolerance is 1e-9 relative to the
        // magnitude, with a floor of 1e-9: for e = 250 the tolerance is 2.5e-7, and for e = 0.01
        // it is 1e-9.
        if(Double.isNaN(e))
            assertEquals("", s);
        else
            assertEquals(e, num(s), 1e-9 * Math.max(1, Math.abs(e)));
    }

    /** Partial dependence computed by H2O directly on the current frame */
    private static TwoDimTable[] pdp(String[] cols, String[][] pairs, long row, boolean missing, String[] targets) {
        // Runs H2O's partial dependence directly, with the same options the driver is asked for,
        // as an independent reference; a null cols or pairs argument leaves that mode unused.
        PartialDependence pd = new PartialDependence(Key.make());
        pd._model_id = Key.make(Macro.getGlobal("e(model_id)"));
        pd._frame_id = Key.make(StH2OFrameDriver.curframe);
        pd._cols = cols;
        pd._col_pairs_2dpdp = pairs;
        pd._row_index = row;
        pd._add_missing_na = missing;
        pd._targets = targets;
        // get() waits for the job to finish before the tables are read.
        return pd.execImpl().get()._partial_dependence_data;
    }

    /** Checks saved one-column rows (from row first) against H2O's tables */
    private static void assertPdp(List<String[]> rows, int first, TwoDimTable[] tables) {
        // r walks the saved rows continuously across all tables, so table order must match the
        // order of the saved blocks.
        int r = first;
        for(TwoDimTable t : tables) {
            for(int i=0;i<t.getRowDim();i++, r++) {
                String[] x = rows.get(r);
                // The table's first column header is the column name, which must equal the colname
                // cell of every row in that block.
                assertEquals(t.getColHeaders()[0], x[0]);
                double m = cell(t, i, 1), sd = cell(t, i, 2);
                // Expected cells are colval, mean, stddev, std error, then low and high as mean
                // minus and plus stddev: mean 2.0 and sd 0.5 give 1.5 and 2.5.
                double[] e = {cell(t, i, 0), m, sd, cell(t, i, 3), m - sd, m + sd};
                for(int k=0;k<6;k++)
                    assertNum(e[k], x[k + 1]);
            }
        }
        // Once every table has been matched, no extra saved rows may remain.
        assertEquals(r, rows.size());
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void varImp(StH2OCluster cl) throws Exception {
        // GBM regression on the reg frames, with a validation frame and no folds.
        assertEquals(0, ModelFixture.train(cl, true, "reg", true, 0));
        // The cast holds because a GBM model's output is a SharedTreeOutput; its
        // variable-importance table is the reference.
        TwoDimTable vi = ((SharedTreeModel.SharedTreeOutput)model()._output)._variable_importances;
        cmds();
        // With flags (true, false, true) the command plots relative_importance as graph hbar, and
        // the count 2 limits the saved rows to two variables; "bo" and "go" appear where the
        // command shows them.
        assertEquals(0, StH2OModelDriver.doPlotVarImp(cl, 2, true, false, true, null, "bo", "go", data()));
        assertEquals(List.of("graph hbar relative_importance, over(column, sort(relative_importance) descending)"
                + " title(\"Variable importance plot\") bo ytitle(\"Relative importance\") go"), cmds());
        List<String[]> rows = saved();
        assertEquals("column,relative_importance,scaled_importance,percentage", String.join(",", rows.get(0)));
        assertEquals(3, rows.size());
        for(int i=0;i<2;i++) {
            // Saved rows follow H2O's table order: the row header is the column name, then the
            // three numeric table columns.
            assertEquals(vi.getRowHeaders()[i], rows.get(i + 1)[0]);
            for(int k=0;k<3;k++)
                assertNum(cell(vi, i, k), rows.get(i + 1)[k + 1]);
        }
        // A count of 10 still saves only three rows (header plus three), since x1, x2 and x3 are
        // the only predictors; these flags select scaled_importance as a dot graph.
        assertEquals(0, StH2OModelDriver.doPlotVarImp(cl, 10, false, true, false, "do", null, null, data()));
        assertEquals(List.of("graph dot scaled_importance, over(column, sort(scaled_importance) descending)"
                + " title(\"Variable importance plot\") do ytitle(\"Scaled importance\")"), cmds());
        assertEquals(4, saved().size());
        // A null data option writes no file, so only the command is checked; with all flags false
        // the measure is percentage.
        assertEquals(0, StH2OModelDriver.doPlotVarImp(cl, 3, false, false, false, null, null, null, null));
        assertTrue(cmds().get(0).startsWith("graph dot percentage, over(column, sort(percentage) descending)"));
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void partialDependence(StH2OCluster cl) throws Exception {
        assertEquals(0, ModelFixture.train(cl, true, "reg", true, 0));
        // Three columns count 3 and two columns as a pair count 1; an unknown column (zz) gives
        // -1.
        assertEquals(3, StH2OModelDriver.getPDPCount(cl, "x1 x2 x3", false));
        assertEquals(1, StH2OModelDriver.getPDPCount(cl, "x1 x2", true));
        assertEquals(-1, StH2OModelDriver.getPDPCount(cl, "x1 zz", false));
        cmds();
        // one column
        assertEquals(0, StH2OModelDriver.doPlotPDP(cl, "x1", false, -1, false, null, false, false, null,
                null, null, null, null, data()));
        // Each single column's block holds 20 rows, so the first column is plotted from saved rows
        // 1 to 20.
        assertEquals(List.of("twoway (line mean_response colval in 1/20), xtitle(\"x1\") ytitle(\"Partial dependence\")"
                + " title(\"Partial dependence plot\")"), cmds());
        List<String[]> rows = saved();
        assertEquals("colname,colval,mean_response,stddev_response,std_error_mean_response,mean_response_low,mean_response_high",
                String.join(",", rows.get(0)));
        assertPdp(rows, 1, pdp(new String[] {"x1"}, null, -1, false, null));
        // several, with ci, names and combine
        assertEquals(0, StH2OModelDriver.doPlotPDP(cl, "x1 x3", false, -1, false, null, true, true, "g1 g2",
                "lo", "co", null, "go", data()));
        // Placeholders are the row range (twice), the column name and the graph name; with ci, a
        // rarea band from low to high is drawn under the mean line, and names g1 and g2 go to the
        // columns in order.
        String ci = "twoway (rarea mean_response_low mean_response_high colval in %s, co) || (line mean_response colval in %s, lo),"
                + " legend(label(1 \"Low/high response\") label(2 \"Mean response\")) xtitle(\"%s\") ytitle(\"Partial dependence\")"
                + " name(%s, replace) go";
        // The second column's block continues at rows 21 to 40.
        assertEquals(List.of(String.format(ci, "1/20", "1/20", "x1", "g1"), String.format(ci, "21/40", "21/40", "x3", "g2")), cmds());
        assertPdp(saved(), 1, pdp(new String[] {"x1", "x3"}, null, -1, false, null));
        // a row, with missing
        assertEquals(0, StH2OModelDriver.doPlotPDP(cl, "x2", false, 3, true, null, false, false, null,
                null, null, null, null, data()));
        assertEquals(List.of("twoway (line mean_response colval in 1/21), xtitle(\"x2\") ytitle(\"Partial dependence\")"
                + " title(\"Partial dependence plot\")"), cmds());
        rows = saved();
        // With missing values added, x2's block gains a 21st row whose colval is empty; that row
        // is at index 21 because index 0 is the header.
        assertEquals("", rows.get(21)[1]);
        assertPdp(rows, 1, pdp(new String[] {"x2"}, null, 3, true, null));
        // pair
        assertEquals(0, StH2OModelDriver.doPlotPDP(cl, "x1 x2", true, -1, false, null, false, false, "p",
                null, null, "cto", null, data()));
        // A pair gives a 400-row grid and one contour, with the second column on the x axis and
        // the first on the y axis.
        assertEquals(List.of("twoway contour mean_response colval1 colval2 in 1/400, xtitle(\"x2\") ytitle(\"x1\")"
                + " title(\"Partial dependence plot\") name(p, replace) cto"), cmds());
        rows = saved();
        assertEquals("colname1,colname2,colval1,colval2,mean_response,stddev_response,std_error_mean_response",
                String.join(",", rows.get(0)));
        // The pair table has colval1, colval2, mean, stddev and std error in columns 0 to 4, which
        // map to saved columns 2 to 6 after the two name columns.
        TwoDimTable t = pdp(null, new String[][] {{"x1", "x2"}}, -1, false, null)[0];
        assertEquals(t.getRowDim() + 1, rows.size());
        for(int i=0;i<t.getRowDim();i++) {
            assertEquals("x1", rows.get(i + 1)[0]);
            assertEquals("x2", rows.get(i + 1)[1]);
            for(int k=0;k<5;k++)
                assertNum(cell(t, i, k), rows.get(i + 1)[k + 2]);
        }
        // pair with one column; targets after regression
        assertEquals(198, StH2OModelDriver.doPlotPDP(cl, "x1", true, -1, false, null, false, false, null,
                null, null, null, null, null));
        assertEquals(198, StH2OModelDriver.doPlotPDP(cl, "x1", false, -1, false, "a", false, false, null,
                null, null, null, null, null));
        assertEquals(List.of(), cmds());
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void partialDependenceTargets(StH2OCluster cl) throws Exception {
        // Multinomial GBM without a validation frame.
        assertEquals(0, ModelFixture.train(cl, true, "mult", false, 0));
        cmds();
        // On a multinomial model, the call without targets returns 198.
        assertEquals(198, StH2OModelDriver.doPlotPDP(cl, "x1", false, -1, false, null, false, false, null,
                null, null, null, null, null));
        // Targets a and c give one block per column and target: x1/a rows 1-20, x1/c 21-40, x2/a
        // 41-60, x2/c 61-80.
        assertEquals(0, StH2OModelDriver.doPlotPDP(cl, "x1 x2", false, -1, false, "a c", true, false, "g1 g2",
                null, null, null, null, data()));
        // %% survives String.format as a literal %, and pstyle takes the target's level number, 1
        // for a and 3 for c.
        String ci = "(rarea mean_response_low mean_response_high colval in %s, fcolor(%%30)) || (line mean_response colval in %s, pstyle(p%d))";
        // Each target adds a rarea layer and then a line layer, so the legend labels layers 2 and
        // 4, the lines of a and c.
        String end = ", xtitle(\"%s\") ytitle(\"Partial dependence\") legend( label(2 \"a\") label(4 \"c\") order(2 4 ))"
                + " title(\"Partial dependence plot\") name(%s, replace)";
        assertEquals(List.of(
                "twoway " + String.format(ci, "1/20", "1/20", 1) + String.format(ci, "21/40", "21/40", 3) + String.format(end, "x1", "g1"),
                "twoway " + String.format(ci, "41/60", "41/60", 1) + String.format(ci, "61/80", "61/80", 3) + String.format(end, "x2", "g2")),
                cmds());
        assertPdp(saved(), 1, pdp(new String[] {"x1", "x2"}, null, -1, false, new String[] {"a", "c"}));
        // a pair for one target
        assertEquals(0, StH2OModelDriver.doPlotPDP(cl, "x2 x3", true, -1, false, "b", false, false, null,
                null, null, null, null, data()));
        // A pair for a single target records one command.
        assertEquals(1, cmds().size());
        List<String[]> rows = saved();
        TwoDimTable t = pdp(null, new String[][] {{"x2", "x3"}}, -1, false, new String[] {"b"})[0];
        assertEquals(t.getRowDim() + 1, rows.size());
        // A spot check: table row 7, column 2 (mean response) against saved row 8 (plus one for
        // the header), column 4 (plus two name columns).
        assertNum(cell(t, 7, 2), rows.get(8)[4]);
    }

    /** Expected ROC or precision-recall points of binomial metrics */
    private static List<double[]> curve(ModelMetricsBinomial mm, boolean roc) {
        // Rebuilds the expected curve from H2O's AUC2 bins: the same points, in order, that the
        // saved file must contain.
        AUC2 a = mm._auc;
        List<double[]> res = new ArrayList<>();
        int n = a._nBins;
        // A precision-recall curve starts at precision 1, recall 0; ROC gets an origin point only
        // when bin 0 is not already there, so the origin is never listed twice.
        if(!roc)
            res.add(new double[] {1, 0});
        else if(a.fp(0) != 0 || a.tp(0) != 0)
            res.add(new double[] {0, 0});
        for(int i=0;i<n;i++) {
            double tp = a.tp(i), fp = a.fp(i);
            // For each bin, ROC gives (fp/(fp+tn), tp/(tp+fn)) and PR gives (tp/(tp+fp),
            // tp/(tp+fn)): tp 30, fp 10, tn 50, fn 10 give fpr 0.167, tpr 0.75, precision 0.75. A
            // 0/0 gives NaN, which must be an empty cell.
            res.add(roc ? new double[] {fp / (fp + a.tn(i)), tp / (tp + a.fn(i))}
                    : new double[] {tp / (tp + fp), tp / (tp + a.fn(i))});
        }
        // The closing point is (1,1) for ROC and (0,1), meaning precision 0 and recall 1, for PR.
        res.add(roc ? new double[] {1, 1} : new double[] {0, 1});
        return res;
    }

    private static void assertCurve(List<double[]> e, List<String[]> rows) {
        // One header row plus one row per expected point, with the first two cells compared.
        assertEquals(e.size() + 1, rows.size());
        for(int i=0;i<e.size();i++) {
            assertNum(e.get(i)[0], rows.get(i + 1)[0]);
            assertNum(e.get(i)[1], rows.get(i + 1)[1]);
        }
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void precisionRecallRoc(StH2OCluster cl) throws Exception {
        assertEquals(0, ModelFixture.train(cl, true, "bin", true, 0));
        Model<?, ?, ?> m = model();
        // The first boolean of the plot calls selects the validation set, so the validation
        // metrics are the reference here.
        ModelMetricsBinomial mm = (ModelMetricsBinomial)m._output._validation_metrics;
        cmds();
        assertEquals(0, StH2OModelDriver.doPlotRoc(cl, true, false, false, null, "two", null, true, "rl", data()));
        // The AUC is formatted with %6.0g and trimmed; both commands must match character for
        // character, including the missing space after "=" and the double space before ytitle in
        // the PR note.
        assertEquals(List.of("twoway (line tpr fpr) (function y=x, lstyle(refline) range(0 1) rl), legend(off)"
                + " xtitle(\"False-positive rate\") ytitle(\"True-positive rate\") note(\"Area under Roc curve = "
                + SFIToolkit.formatValue(mm.auc(), "%6.0g").trim() + "\") two"), cmds());
        List<String[]> rows = saved();
        assertEquals("fpr,tpr", String.join(",", rows.get(0)));
        assertCurve(curve(mm, true), rows);
        assertEquals(0, StH2OModelDriver.doPlotPrecisionRecall(cl, true, false, false, "go", null, "lo", false, null, data()));
        assertEquals(List.of("twoway (line precision recall, go lo), legend(off) xtitle(\"Recall\")  ytitle(\"Precision\")"
                + " note(\"Area under Precision-Recall Curve =" + SFIToolkit.formatValue(mm.pr_auc(), "%6.0g").trim()
                + "\")"), cmds());
        rows = saved();
        assertEquals("precision,recall", String.join(",", rows.get(0)));
        assertCurve(curve(mm, false), rows);
        // test: the validation frame scored by replay
        assertEquals(0, StH2OFrameDriver.changefr(cl, ModelFixture.frame(cl, "bin") + "_v"));
        assertEquals(0, StH2OModelDriver.doReplay(cl));
        assertEquals(0, StH2OModelDriver.doPlotRoc(cl, false, false, true, null, null, null, false, null, data()));
        assertCurve(curve(mm, true), saved());
        assertEquals(0, StH2OModelDriver.doPlotPrecisionRecall(cl, false, false, true, null, null, null, false, null, data()));
        assertCurve(curve(mm, false), saved());
        // Only the two test-set plots were recorded since the last cmds() call.
        assertEquals(2, cmds().size());
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void precisionRecallRocRefused(StH2OCluster cl) {
        // Binomial GBM without a validation frame or folds, and not replayed on another frame.
        assertEquals(0, ModelFixture.train(cl, true, "bin", false, 0));
        cmds();
        for(boolean roc : new boolean[] {true, false}) {
            for(int s=0;s<3;s++) {
                boolean v = s == 0, cv = s == 1, test = s == 2;
                // Each of validation, cross-validation and test returns 321 for both ROC and PR,
                // with no command recorded.
                assertEquals(321, roc ? StH2OModelDriver.doPlotRoc(cl, v, cv, test, null, null, null, false, null, null)
                        : StH2OModelDriver.doPlotPrecisionRecall(cl, v, cv, test, null, null, null, false, null, null));
            }
        }
        // A regression forest: both plots return 321 even though a validation frame exists, and
        // even with all set flags false.
        assertEquals(0, ModelFixture.train(cl, false, "reg", true, 0));
        assertEquals(321, StH2OModelDriver.doPlotRoc(cl, false, false, false, null, null, null, false, null, null));
        assertEquals(321, StH2OModelDriver.doPlotPrecisionRecall(cl, true, false, false, null, null, null, false, null, null));
        assertEquals(List.of(), cmds());
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void scoreHistory(StH2OCluster cl) throws Exception {
        // every second tree scored: rows at 0, 2, 4 and 6 trees
        StH2OModelParameters p = ModelFixture.params(cl, true, "bin", true, 0);
        // The cast below holds because gbm is true in params.
        p.set("ntrees", 6);
        p.set("score_tree_interval", 2);
        assertEquals(0, StH2OModelDriver.doGBM(cl, (StH2OGBMParameters)p));
        TwoDimTable sh = model()._output._scoring_history;
        List<String> h = Arrays.asList(sh.getColHeaders());
        cmds();
        // Without a metric, a binomial model's history plots logloss for training and validation.
        assertEquals(0, StH2OModelDriver.doPlotScoreHistory(cl, null, null, null, null, null, null, data()));
        assertEquals(List.of("twoway (line traininglogloss numberoftrees, recast(connected))"
                + " (line validationlogloss numberoftrees, recast(connected)),  xtitle(\"Number of Trees\") ytitle(\"LogLoss\")"
                + " legend( label(1 \"Training LogLoss\") label(2 \"Validation LogLoss\"))"), cmds());
        List<String[]> rows = saved();
        assertEquals("numberoftrees,traininglogloss,validationlogloss", String.join(",", rows.get(0)));
        assertEquals(sh.getRowDim() + 1, rows.size());
        // Columns are located by header name, so the check does not depend on the order of the
        // history table's columns.
        int[] cols = {h.indexOf("Number of Trees"), h.indexOf("Training LogLoss"), h.indexOf("Validation LogLoss")};
        for(int i=0;i<sh.getRowDim();i++)
            for(int k=0;k<3;k++)
                assertNum(cell(sh, i, cols[k]), rows.get(i + 1)[k]);
        // a chosen metric, the minimum marked
        assertEquals(0, StH2OModelDriver.doPlotScoreHistory(cl, "RMSE", "go", "two", "tl", "vl", "lw", data()));
        int vr = h.indexOf("Validation RMSE"), min = 0;
        // Strict < keeps the earliest row when validation RMSE values tie.
        for(int i=1;i<sh.getRowDim();i++)
            if(cell(sh, i, vr) < cell(sh, min, vr))
                min = i;
        double y = cell(sh, min, vr);
        int trees = (int)cell(sh, min, cols[0]);
        // Scoring every second tree from 0 makes row i stand for 2i trees.
        assertEquals(2 * min, trees);
        // The two pci segments run from (y, trees) down to (0, trees) and from (y, 0) across to
        // (y, trees); the numbers appear as Java's double and int strings.
        assertEquals(List.of("twoway (line trainingrmse numberoftrees, recast(connected) go tl)"
                + " (line validationrmse numberoftrees, recast(connected) go vl)"
                + " (pci " + y + " " + trees + " 0 " + trees + ", lcolor(red) lw lpattern(dash))"
                + " (pci " + y + " 0 " + y + " " + trees + ", lcolor(red) lw lpattern(dash)),"
                + "  xtitle(\"Number of Trees\") ytitle(\"RMSE\") legend( label(1 \"Training RMSE\") label(2 \"Validation RMSE\") order(1 2 ))"
                + " note(\"Minimum validation rmse is " + SFIToolkit.formatValue(y, "%5.0g").trim()
                + " achieved when number of trees is " + trees + ".\") two"), cmds());
        rows = saved();
        assertEquals("numberoftrees,trainingrmse,validationrmse", String.join(",", rows.get(0)));
        // The saved validation RMSE at the minimum row, offset by one for the header.
        assertNum(y, rows.get(min + 1)[2]);
        // a metric that no column has
        assertEquals(198, StH2OModelDriver.doPlotScoreHistory(cl, "nosuch", null, null, null, null, null, data()));
        assertEquals(List.of(), cmds());
    }
}
