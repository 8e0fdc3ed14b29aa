/*
 * Trains models through ModelFixture on each cluster and checks every estat table job, printed or
 * stored into the host dataset, against the metrics H2O keeps for that model in its DKV. The model
 * is found through e(model_id), and a grid through e(grid_id). run captures the job's output and
 * errors and checks its return code. f, line and cells turn printed tables into comparable cells,
 * while same and stored compare stored datasets cell by cell. Data.clear() comes before each
 * storing job so the counts checked afterwards reflect only that job.
 */
package com.fendanex.h2o.model;

import static com.fendanex.h2o.model.ModelFixture.*;
import static com.fendanex.h2o.model.StH2OModelDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import hex.AUC2;
import hex.AUC2.ThresholdCriterion;
import hex.Model;
import hex.ModelMetrics;
import hex.ModelMetricsBinomial;
import hex.ModelMetricsMultinomial;
import hex.grid.Grid;
import hex.tree.SharedTreeModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import water.DKV;
import water.Key;
import water.util.TwoDimTable;

/**
 * The postestimation tables after models trained on the frames of {@link ModelFixture},
 * on a cluster in this JVM and on one reached over REST (the same H2O, so H2O's own numbers are
 * read from its DKV).
 */
public class EstatJobsTest {
    static Model<?, ?, ?> model() {
        // This is the model the last training job left in e(model_id).
        return DKV.getGet(Macro.getGlobal("e(model_id)"));
    }

    /** Runs a job, checks its return code, and returns what it printed (output and errors). */
    static String run(int rc, IntSupplier job) {
        PrintStream o = System.out, e = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(b, true);
        System.setOut(p);
        // Errors go to the same buffer, so the refusal messages that the tests search for end up
        // in one text together with the output.
        System.setErr(p);
        int r;
        try {
            r = job.getAsInt();
        } finally {
            System.setOut(o);
            System.setErr(e);
        }
        // The check comes after the streams are restored, with the captured text as its message,
        // so a failing code shows what the job printed.
        assertEquals(rc, r, b.toString());
        return b.toString();
    }

    /** A number as the tables print it. */
    static String f(double v, String fmt) {
        // Formats are padded to their width, so trimming makes the result comparable with split
        // cells. For example, 12 under %9.0f becomes "12".
        return SFIToolkit.formatValue(v, fmt).trim();
    }

    /** @return the first printed line that starts with the label, or null */
    static String line(String out, String label) {
        for(String line : out.split("\n"))
            if(line.trim().startsWith(label + " ") || line.trim().startsWith(label + "|"))
                return line;
        return null;
    }

    /** @return the cells of the first printed line that starts with the label, bars left out */
    static List<String> cells(String out, String label) {
        String l = line(out, label);
        if(l == null)
            return null;
        // For example, the line "no |  40  10 |" gives "|  40  10 |" without the label, and
        // splitting on runs of spaces and bars gives "", "40", "10". remove("") then drops the
        // leading empty cell.
        List<String> c = new ArrayList<>(Arrays.asList(l.trim().substring(label.length()).trim().split("[\\s|]+")));
        c.remove("");
        return c;
    }

    /** @return the row of the threshold nearest the given one */
    static int nearest(AUC2 a, double th) {
        int k = 0;
        // The comparison is strict, so on a tie the earlier bin is kept.
        for(int i=1;i<a._nBins;i++)
            if(Math.abs(a.threshold(i) - th) < Math.abs(a.threshold(k) - th))
                k = i;
        return k;
    }

    /** A stored value against H2O's (a missing number stored as the host's missing value). */
    static void same(double expected, double stored, String what) {
        if(Double.isNaN(expected))
            expected = Missing.getValue();
        // The tolerance is relative above 1 and 1e-9 below it. For example, 250 allows 2.5e-7.
        assertEquals(expected, stored, 1e-9 * Math.max(1, Math.abs(expected)), what);
    }

    /** The stored dataset, from variable 'first' on, against an H2O table from column 'from' on. */
    static void stored(TwoDimTable t, int from, int first) {
        assertEquals(t.getRowDim(), Data.getObsTotal());
        // Table column j goes to variable j-from+first. For example, stored(cs,0,2) expects one
        // more variable than cs has columns, because variable 1 holds the row names.
        assertEquals(t.getColDim() - from + first - 1, Data.getVarCount());
        for(int i=0;i<t.getRowDim();i++)
            for(int j=from;j<t.getColDim();j++)
                same(((Number)t.get(i, j)).doubleValue(), Data.getNum(j - from + first, i + 1), t.getColHeaders()[j]);
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void binomial(StH2OCluster cl) {
        assertEquals(0, train(cl, true, "bin", true, 3));
        Model<?, ?, ?> m = model();
        ModelMetricsBinomial tr = (ModelMetricsBinomial)m._output._training_metrics;
        ModelMetricsBinomial va = (ModelMetricsBinomial)m._output._validation_metrics;
        ModelMetricsBinomial cv = (ModelMetricsBinomial)m._output._cross_validation_metrics;

        // Variable importance: the last two rows, least important first
        TwoDimTable vi = ((SharedTreeModel.SharedTreeOutput)m._output)._variable_importances;
        String s = run(0, () -> doEstatVarImp(cl, "Imp", 2, true));
        assertTrue(s.contains("Imp"));
        String[] vars = vi.getRowHeaders();
        // The last two rows are printed least important first, so vars[2] comes before vars[1] and
        // vars[0] is absent.
        assertTrue(s.indexOf(vars[2] + " |") < s.indexOf(vars[1] + " |"));
        assertNull(cells(s, vars[0]));
        for(int j=0;j<3;j++)
            assertEquals(f((Double)vi.get(1, j), "%9.0g"), cells(s, vars[1]).get(j));

        // Confusion matrix: the stored matrix at the F1 threshold, and the same rebuilt from the thresholds
        s = run(0, () -> doEstatConfusionMatrix(cl, true, false, false, -1, null, null, null, true, true, true, true));
        // The default metric prints exactly what "f1" prints, so the default threshold is the one
        // that maximizes F1.
        assertEquals(s, run(0, () -> doEstatConfusionMatrix(cl, true, false, false, -1, "f1", null, null, true, true, true, true)));
        assertTrue(s.contains("Validation confusion matrix with threshold " + f(va._auc.defaultThreshold(), "%6.0g") + " that maximizes F1"), s);
        double[][] cm = va.cm()._cm;
        double n = cm[0][0] + cm[0][1] + cm[1][0] + cm[1][1];
        // Row "no" holds tn, fp, the row total, the error count fp, and the rate fp/(tn+fp). For
        // example, 40 and 10 give 40, 10, 50, 10, .2.
        assertEquals(List.of(f(cm[0][0], "%9.0f"), f(cm[0][1], "%9.0f"), f(cm[0][0] + cm[0][1], "%9.0f"), f(cm[0][1], "%9.0f"),
                f(cm[0][1] / (cm[0][0] + cm[0][1]), "%6.0g")), cells(s, "no"));
        // Total holds the column sums, n, all off-diagonal errors, and their share of n.
        assertEquals(List.of(f(cm[0][0] + cm[1][0], "%9.0f"), f(cm[0][1] + cm[1][1], "%9.0f"), f(n, "%9.0f"),
                f(cm[0][1] + cm[1][0], "%9.0f"), f((cm[0][1] + cm[1][0]) / n, "%6.0g")), cells(s, "Total"));
        // The bars in the yes and Total lines must line up.
        assertEquals(line(s, "yes").indexOf('|'), line(s, "Total").indexOf('|'));
        // each metric(): H2O's threshold that maximizes it
        for(ThresholdCriterion c : ThresholdCriterion.values()) {
            // k is the bin where H2O's criterion peaks on the training AUC, and the printed cells
            // must be that bin's counts.
            int k = c.max_criterion_idx(tr._auc);
            s = run(0, () -> doEstatConfusionMatrix(cl, false, false, false, -1, c.name(), null, null, false, false, false, false));
            assertTrue(s.contains("Training confusion matrix with threshold " + f(tr._auc.threshold(k), "%6.0g") + " that maximizes"), c + s);
            assertEquals(List.of(f(tr._auc.tn(k), "%9.0f"), f(tr._auc.fp(k), "%9.0f")), cells(s, "no"), c.name());
            assertEquals(List.of(f(tr._auc.fn(k), "%9.0f"), f(tr._auc.tp(k), "%9.0f")), cells(s, "yes"), c.name());
        }
        // a given threshold: the nearest row, with labels()
        AUC2 a = cv._auc;
        int k = nearest(a, 0.5);
        // The threshold of 0.5 is taken from the nearest bin. "N" and "Y" replace the class
        // labels, and with these flags no Total row is printed.
        s = run(0, () -> doEstatConfusionMatrix(cl, false, true, false, 0.5, null, null, new String[] {"N", "Y"}, false, false, false, true));
        assertTrue(s.contains("Cross-validation confusion matrix with threshold " + f(a.threshold(k), "%6.0g") + "\n"), s);
        assertEquals(List.of(f(a.tn(k), "%9.0f"), f(a.fp(k), "%9.0f"), f(a.fp(k) / (a.fp(k) + a.tn(k)), "%6.0g")), cells(s, "N"));
        assertNull(cells(s, "Total"));
        // "auc" is not a threshold criterion, so it is refused with 198.
        s = run(198, () -> doEstatConfusionMatrix(cl, false, false, false, -1, "auc", null, null, true, true, true, true));
        assertTrue(s.contains("invalid option metric()"));

        // Threshold metrics: maximum view, given thresholds, all thresholds
        s = run(0, () -> doEstatMetric(cl, false, false, false, null, false, true, null, false));
        for(ThresholdCriterion c : new ThresholdCriterion[] {ThresholdCriterion.f1, ThresholdCriterion.absolute_mcc}) {
            int i = c.max_criterion_idx(tr._auc);
            // Each maximum row prints the peak value, its threshold, and the 1-based bin index.
            assertEquals(List.of(f(c.max_criterion(tr._auc), "%6.0g"), f(tr._auc.threshold(i), "%6.0g"), f(i + 1, "%6.0g")),
                    cells(s, c == ThresholdCriterion.f1 ? "F1" : "Absolute MCC"));
        }
        Data.clear();
        run(0, () -> doEstatMetric(cl, true, false, false, new double[] {0.3, 0.6}, false, false, null, true));
        assertEquals(2, Data.getObsTotal());
        // 19 variables: the threshold, then one variable per criterion, each named after a
        // ThresholdCriterion so that valueOf can recompute it.
        assertEquals(19, Data.getVarCount());
        for(int i=0;i<2;i++) {
            int r = nearest(va._auc, i == 0 ? 0.3 : 0.6);
            same(va._auc.threshold(r), Data.getNum(1, i + 1), "threshold");
            for(int v=2;v<=19;v++)
                same(ThresholdCriterion.valueOf(Data.getVarName(v)).exec(va._auc, r), Data.getNum(v, i + 1), Data.getVarName(v));
        }
        assertTrue(run(0, () -> doEstatMetric(cl, false, true, false, null, true, true, null, false)).contains("Cross-validation metrics"));

        // Gains/lift: printed and stored
        TwoDimTable gl = va._gainsLift.createTwoDimTable();
        s = run(0, () -> doEstatGainsLift(cl, true, false, false, null, false));
        assertTrue(s.contains("Validation gains/lift table"));
        // Cell 3 of printed row "1" is column 3 of the table's first row.
        assertEquals(f(((Number)gl.get(0, 3)).doubleValue(), "%9.0g"), cells(s, "1").get(3));
        Data.clear();
        run(0, () -> doEstatGainsLift(cl, true, false, false, null, true));
        stored(gl, 0, 1);

        // Cross-validation summary: printed and stored
        TwoDimTable cs = m._output._cross_validation_metrics_summary;
        s = run(0, () -> doEstatCVSummary(cl, "CV", false));
        int auc = Arrays.asList(cs.getRowHeaders()).indexOf("auc");
        // The first cell of the "auc" row is column 0 of H2O's summary. In storage, variable 1
        // holds the row names.
        assertEquals(f(((Number)cs.get(auc, 0)).doubleValue(), "%8.0g"), cells(s, "auc").get(0));
        Data.clear();
        run(0, () -> doEstatCVSummary(cl, null, true));
        assertEquals("auc", Data.getStr(1, auc + 1));
        stored(cs, 0, 2);

        // Scoring history: printed and stored
        TwoDimTable sh = m._output._scoring_history;
        assertTrue(run(0, () -> doEstatScoreHistory(cl, null, false)).contains("Scoring history"));
        Data.clear();
        run(0, () -> doEstatScoreHistory(cl, null, true));
        // The first two columns of the scoring history are not stored, so the comparison starts at
        // column 2.
        stored(sh, 2, 1);

        // the test sample after replay on the validation frame; a multinomial table refused
        assertTrue(run(321, () -> doEstatGainsLift(cl, false, false, true, null, false)).contains("test frame not specified"));
        // The validation frame becomes current and is replayed as the test sample, so the test
        // output must equal the validation output with the word swapped.
        StH2OFrameDriver.changefr(cl, frame(cl, "bin") + "_v");
        run(0, () -> doReplay(cl));
        assertEquals(run(0, () -> doEstatMetric(cl, true, false, false, new double[] {0.5}, false, true, null, false)).replace("Validation", "Test"),
                run(0, () -> doEstatMetric(cl, false, false, true, new double[] {0.5}, false, true, null, false)));
        assertTrue(run(321, () -> doEstatHitRatio(cl, false, false, true, null)).contains("only available after multinomial"));

        // all thresholds with index, stored, of a weak model (one of its thresholds has a negative MCC)
        StH2OGBMParameters p = gbm(cl, "bin");
        p.setIgnoreCols("fold");
        p.set("validation_frame", frame(cl, "bin") + "_v");
        assertEquals(0, doGBM(cl, p));
        AUC2 w = ((ModelMetricsBinomial)model()._output._validation_metrics)._auc;
        Data.clear();
        run(0, () -> doEstatMetric(cl, true, false, false, null, true, true, null, true));
        // One observation per bin, with the 1-based index in variable 1, the threshold in variable
        // 2, and the 18 criteria after them.
        assertEquals(w._nBins, Data.getObsTotal());
        for(int i=0;i<w._nBins;i++) {
            assertEquals(i + 1, Data.getNum(1, i + 1));
            same(w.threshold(i), Data.getNum(2, i + 1), "threshold");
            for(int v=3;v<=20;v++)
                same(ThresholdCriterion.valueOf(Data.getVarName(v)).exec(w, i), Data.getNum(v, i + 1), Data.getVarName(v));
        }
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void multinomial(StH2OCluster cl) {
        assertEquals(0, train(cl, false, "mult", true, 0));
        Model<?, ?, ?> m = model();
        ModelMetricsMultinomial tr = (ModelMetricsMultinomial)m._output._training_metrics;
        ModelMetricsMultinomial va = (ModelMetricsMultinomial)m._output._validation_metrics;

        // Confusion matrix: H2O's matrix, a label replaced; threshold() and metric() refused
        String s = run(0, () -> doEstatConfusionMatrix(cl, false, false, false, -1, null, null, new String[] {"A"}, true, true, true, true));
        assertTrue(s.contains("Training confusion matrix\n"));
        // Row 0 of the training matrix over three classes: its counts, the total, the errors
        // r1+r2, and the rate. "A" replaces the first label.
        double[] r = tr._cm._cm[0];
        double tot = r[0] + r[1] + r[2];
        assertEquals(List.of(f(r[0], "%9.0f"), f(r[1], "%9.0f"), f(r[2], "%9.0f"), f(tot, "%9.0f"), f(r[1] + r[2], "%9.0f"),
                f((r[1] + r[2]) / tot, "%6.0g")), cells(s, "A"));
        assertTrue(run(198, () -> doEstatConfusionMatrix(cl, false, false, false, 0.5, null, null, null, true, true, true, true))
                .contains("option threshold() is only allowed after binomial"));
        assertTrue(run(198, () -> doEstatConfusionMatrix(cl, true, false, false, -1, "f1", null, null, true, true, true, true))
                .contains("option metric() is only allowed after binomial"));

        // Hit ratios: H2O's
        s = run(0, () -> doEstatHitRatio(cl, true, false, false, null));
        assertTrue(s.contains("Validation hit-ratio table"));
        for(int k=0;k<3;k++)
            assertEquals(List.of(f(va._hit_ratios[k], "%9.0g")), cells(s, "" + (k + 1)));

        // no cross-validation; tables of binomial models refused
        for(IntSupplier job : new IntSupplier[] {() -> doEstatHitRatio(cl, false, true, false, null),
                () -> doEstatConfusionMatrix(cl, false, true, false, -1, null, null, null, true, true, true, true),
                () -> doEstatCVSummary(cl, null, false)})
            assertTrue(run(321, job).contains("cross-validation not performed"));
        assertTrue(run(321, () -> doEstatGainsLift(cl, true, false, false, null, false)).contains("only available after binomial"));
        assertTrue(run(321, () -> doEstatMetric(cl, false, false, false, null, false, false, null, false)).contains("only available after binomial"));

        // the test sample: the validation frame scored again
        StH2OFrameDriver.changefr(cl, frame(cl, "mult") + "_v");
        run(0, () -> doReplay(cl));
        assertEquals(run(0, () -> doEstatHitRatio(cl, true, false, false, null)).replace("Validation", "Test"),
                run(0, () -> doEstatHitRatio(cl, false, false, true, null)));
        s = run(0, () -> doEstatConfusionMatrix(cl, false, false, true, -1, null, null, null, true, true, true, true));
        // Replayed on the validation frame, the third cell of row "c" equals H2O's validation
        // count cm[2][2].
        assertEquals(f(va._cm._cm[2][2], "%9.0f"), cells(s, "c").get(2));
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void grid(StH2OCluster cl) {
        StH2OGBMParameters p = (StH2OGBMParameters)params(cl, true, "bin", true, 0);
        // The two depths times the two rates give four models.
        p.setGrid("max_depth(1 3) learn_rate(0.1 0.3)");
        assertEquals(0, StH2OModelDriver.doGBM(cl, p));
        Grid<?> g = DKV.getGet(Macro.getGlobal("e(grid_id)"));
        List<Key<Model>> keys = Arrays.asList(g.getModelKeys());

        // Grid summary: sorted as H2O sorts, by the default metric (log loss, increasing) or by sortby
        for(String sortby : new String[] {null, "auc"}) {
            boolean dec = sortby != null;
            String s = run(0, () -> doEstatGridSummary(cl, sortby, dec, null, null));
            // Without sortby the models go by log loss, increasing. With "auc" they are sorted
            // decreasing. Either way, cell 2 of row i+1 is the model's metric.
            List<Key<Model>> sorted = ModelMetrics.sortModelsByMetric(dec ? sortby : "logloss", dec, new ArrayList<>(keys));
            for(int i=0;i<4;i++)
                assertEquals(f(ModelMetrics.getMetricFromModel(sorted.get(i), dec ? sortby : "logloss"), "%9.0g"),
                        cells(s, "" + (i + 1)).get(2), s);
        }
        // the selected models side by side
        List<Key<Model>> sorted = ModelMetrics.sortModelsByMetric("logloss", false, new ArrayList<>(keys));
        // Selections 4 and 1 are sorted positions 3 and 0. For each, the Log loss row shows
        // training and then validation.
        String s = run(0, () -> doEstatGridSummary(cl, null, false, new int[] {4, 1}, null));
        List<String> ll = new ArrayList<>();
        for(int i : new int[] {3, 0})
            for(ModelMetrics mm : new ModelMetrics[] {sorted.get(i).get()._output._training_metrics, sorted.get(i).get()._output._validation_metrics})
                ll.add(f(((ModelMetricsBinomial)mm).logloss(), "%10.0g"));
        assertEquals(ll, cells(s, "Log loss"));
        // With only four models, selection 5 is refused.
        assertTrue(run(198, () -> doEstatGridSummary(cl, null, false, new int[] {5}, null)).contains("5 out of range"));

        // a model without a grid; after a regression, each table asked of a sample that does not exist
        assertEquals(0, train(cl, true, "reg", false, 0));
        assertTrue(run(321, () -> doEstatGridSummary(cl, null, false, null, null)).contains("grid search not performed"));
        assertTrue(run(0, () -> doEstatVarImp(cl, null, 3, false)).contains("Variable importances"));
        for(int t=1;t<=3;t++) {
            // The loop runs t=1 for validation, 2 for cross-validation and 3 for test. The
            // regression model has none of these samples, so every table job is refused with 321
            // and that sample's message.
            boolean v = t == 1, c = t == 2, x = t == 3;
            String msg = v ? "validation not performed" : c ? "cross-validation not performed" : "test frame not specified";
            for(IntSupplier job : new IntSupplier[] {() -> doEstatConfusionMatrix(cl, v, c, x, -1, null, null, null, true, true, true, true),
                    () -> doEstatHitRatio(cl, v, c, x, null), () -> doEstatGainsLift(cl, v, c, x, null, false),
                    () -> doEstatMetric(cl, v, c, x, null, false, false, null, false)})
                assertTrue(run(321, job).contains(msg));
        }
        // The training sample exists, but a regression has no confusion matrix.
        assertTrue(run(321, () -> doEstatConfusionMatrix(cl, false, false, false, -1, null, null, null, true, true, true, true))
                .contains("only available after classification"));
    }
}
