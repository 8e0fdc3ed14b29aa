/*
 * Runs the training, replay, r(table) and predict jobs of StH2OModelDriver and checks their return
 * codes, printed output, e() macros and stored results against H2O's own model state in the DKV.
 * Each test works on the shared ModelFixture frames and writes to copies when it adds or drops
 * columns. rtable compares the stored r(table) with H2O metrics row by row, and predicted compares
 * prediction columns with a fresh score by H2O. The failure tests count model keys before and
 * after to show that refused calls create no model.
 */
package com.fendanex.h2o.model;

import static com.fendanex.h2o.frame.FrameJobsTest.out;
import static com.fendanex.h2o.model.ModelFixture.*;
import static com.fendanex.h2o.model.StH2OModelDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;

import hex.Model;
import hex.ModelMetrics;
import hex.ModelMetricsBinomial;
import hex.ModelMetricsMultinomial;
import hex.ModelMetricsRegression;
import hex.grid.Grid;

import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import water.DKV;
import water.KeySnapshot;
import water.fvec.Frame;
import water.fvec.Vec;

/**
 * The model jobs on the frames of {@link ModelFixture}, each on a cluster in this JVM
 * and on one reached over REST (the same H2O, so H2O's own numbers are read from its DKV).
 */
public class ModelJobsTest {
    static String id(StH2OCluster cl, String name) {
        // Per-cluster ids such as "mjpred_l" keep copies made on the two clusters apart.
        return "mj" + name + (cl.is_local ? "_l" : "_r");
    }

    static String e(String name) {
        // The tests expect null here for a value the last job did not set.
        return Macro.getGlobal("e(" + name + ")");
    }

    /** @return the model of e(model_id), read from H2O's DKV */
    static Model<?, ?, ?> model() {
        return DKV.getGet(e("model_id"));
    }

    /** Stores r(table) and checks its columns, and each row against H2O's metrics of those sets. */
    static void rtable(StH2OCluster cl, String[] rows, String[] cols, ModelMetrics... mms) {
        // r(table) is stored row-major, metrics as rows and sets as columns, so metric i of set j
        // is at i·cols + j: with 6 rows and 3 columns, r2 (i = 5) for validation (j = 1) is at 16.
        assertEquals(0, doRtable(cl));
        assertArrayEquals(rows, Matrix.getRowNames("r(table)"));
        assertArrayEquals(cols, Matrix.getColNames("r(table)"));
        double[] v = Matrix.getValues("r(table)");
        for(int j=0;j<mms.length;j++)
            for(int i=0;i<rows.length;i++) {
                double h = metric(mms[j], rows[i]);
                // A NaN from H2O must appear as the missing value.
                assertEquals(Double.isNaN(h) ? Missing.getValue() : h, v[i * cols.length + j], 1e-12, rows[i]);
            }
    }

    static double metric(ModelMetrics mm, String name) {
        switch(name) {
            case "mse": return mm.mse();
            case "rmse": return mm.rmse();
            case "mae": return ((ModelMetricsRegression)mm).mae();
            case "rmsle": return ((ModelMetricsRegression)mm).rmsle();
            case "mean_residual_deviance": return ((ModelMetricsRegression)mm).mean_residual_deviance();
            case "r2": return ((ModelMetricsRegression)mm).r2();
            case "auc": return ((ModelMetricsBinomial)mm).auc();
            case "aucpr": return ((ModelMetricsBinomial)mm).pr_auc();
            case "logloss": return mm instanceof ModelMetricsBinomial ? ((ModelMetricsBinomial)mm).logloss()
                    : ((ModelMetricsMultinomial)mm).logloss();
            // Any other name yields mean_per_class_error, binomial or multinomial.
            default: return mm instanceof ModelMetricsBinomial ? ((ModelMetricsBinomial)mm).mean_per_class_error()
                    : ((ModelMetricsMultinomial)mm).mean_per_class_error();
        }
    }

    /** Checks the numeric columns of a frame against H2O's own prediction columns. */
    static void predicted(String frame, String[] cols, int[] hcols) {
        Frame f = DKV.getGet(frame);
        // Scores with H2O's model directly; in the prediction frame column 0 is the predicted
        // value or class, and the following columns are class probabilities.
        Frame p = model().score(f);
        try {
            for(int j=0;j<cols.length;j++)
                for(long r=0;r<f.numRows();r++)
                    assertEquals(p.vec(hcols[j]).at(r), f.vec(cols[j]).at(r), 1e-12, cols[j]);
        } finally {
            // The scored frame is removed in finally, so it is freed even when an assertion fails.
            p.remove();
        }
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void gbmRegressionAndPredict(StH2OCluster cl) {
        setup(cl);
        StH2OFrameDriver.changefr(cl, frame(cl, "reg"));
        StH2OGBMParameters p = gbm(cl, "reg");
        // "x*" keeps x1, x2 and x3 as predictors; with y as the response, only fold ends up
        // ignored (checked below).
        p.setIgnoreCols("x*");
        p.set("validation_frame", frame(cl, "reg") + "_v");
        p.set("nfolds", 3);
        p.set("max_depth", 3);
        p.set("learn_rate", 0.2);
        // A one-element array lets the lambda passed to out() store the return code, since a local
        // variable it captures must be effectively final.
        int[] rc = {-1};
        String o = out(() -> rc[0] = doGBM(cl, p));
        assertEquals(0, rc[0]);
        assertTrue(o.contains("Gradient Boosting Machine") && o.contains("Validation frame:       " + frame(cl, "reg") + "_v")
                && o.contains("Cross-validation folds: 3") && o.contains("Number of trees:        5")
                && o.contains("Cross-valid.") && o.contains("Mean residual deviance"), o);
        assertEquals("h2ogbm", e("cmd"));
        assertEquals("y", e("depcol"));
        assertEquals(frame(cl, "reg"), e("training_frame"));
        assertEquals("3", e("nfolds"));
        assertEquals("5", e("ntrees"));
        assertEquals("regression", e("algo_type"));
        assertNull(e("class_type"));
        assertNull(e("grid_id"));
        Model<?, ?, ?> m = model();
        hex.tree.gbm.GBMModel.GBMParameters mp = (hex.tree.gbm.GBMModel.GBMParameters)m._parms;
        assertEquals(3, mp._max_depth);
        assertEquals(0.2, mp._learn_rate, 1e-12);
        assertArrayEquals(new String[] {"fold"}, mp._ignored_columns);
        rtable(cl, new String[] {"mse", "rmse", "mae", "rmsle", "mean_residual_deviance", "r2"},
                new String[] {"training", "validation", "cv"}, m._output._training_metrics,
                m._output._validation_metrics, m._output._cross_validation_metrics);
        // Predict: the prediction into a copy of the validation frame
        String pf = copy(cl, frame(cl, "reg") + "_v", id(cl, "pred"));
        assertEquals(0, doPredict(cl, "yhat", false, false, false));
        assertEquals("yhat", StH2OFrameDriver.h2oframes.get(pf).getColNames()[5]);
        predicted(pf, new String[] {"yhat"}, new int[] {0});
        // Asking for the same column name again returns 110.
        assertEquals(110, doPredict(cl, "yhat", false, false, false));
        // The second flag, which on the binomial model below adds a probability column, is refused
        // with 198 on a regression model.
        assertEquals(198, doPredict(cl, "p", false, true, false));
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void forestBinomialFoldColumnAndPredict(StH2OCluster cl) {
        setup(cl);
        StH2OFrameDriver.changefr(cl, frame(cl, "bin"));
        StH2ORandomForestParameters p = drf(cl, "bin");
        // Folds come from the fold column, so nfolds stays unset.
        p.set("fold_column", "fold");
        assertEquals(0, doRandomForest(cl, p));
        assertEquals("h2orandomforest", e("cmd"));
        assertEquals("fold", e("fold_column"));
        assertNull(e("nfolds"));
        assertNull(e("validation_frame"));
        assertEquals("binomial", e("class_type"));
        assertEquals("classification", e("algo_type"));
        Model<?, ?, ?> m = model();
        // every other column: nothing ignored, the fold column left out by H2O
        assertNull(m._parms._ignored_columns);
        // One cross-validation model for each of the fold values 0, 1 and 2.
        assertEquals(3, m._output._cross_validation_models.length);
        rtable(cl, new String[] {"logloss", "mean_per_class_error", "mse", "rmse", "auc", "aucpr"},
                new String[] {"training", "cv"}, m._output._training_metrics, m._output._cross_validation_metrics);
        String pf = copy(cl, frame(cl, "bin") + "_v", id(cl, "pred"));
        assertEquals(0, doPredict(cl, "cls", false, false, false));
        assertEquals(0, doPredict(cl, "pyes", false, true, false));
        // The first flag is refused with 198 on a binomial model, and adds no column.
        assertEquals(198, doPredict(cl, "mu", true, false, false));
        // New columns are appended in call order after the five data columns.
        assertEquals(Arrays.asList("x1", "x2", "x3", "fold", "y", "cls", "pyes"),
                Arrays.asList(StH2OFrameDriver.h2oframes.get(pf).getColNames()));
        // the probability of the second class (yes), and the class as H2O's labels
        predicted(pf, new String[] {"cls", "pyes"}, new int[] {0, 2});
        // The class column is categorical, with the response's levels in H2O's order.
        Vec c = ((Frame)DKV.getGet(pf)).vec("cls");
        assertArrayEquals(new String[] {"no", "yes"}, c.domain());
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void gbmMultinomialGridAndPredict(StH2OCluster cl) {
        StH2OGBMParameters p = (StH2OGBMParameters)params(cl, true, "mult", true, 0);
        // 2 depths × 2 learning rates give the four grid models.
        p.setGrid("max_depth(2 3) learn_rate(0.1 0.3)");
        assertEquals(0, doGBM(cl, p));
        assertEquals("multinomial", e("class_type"));
        Grid<?> g = DKV.getGet(e("grid_id"));
        assertEquals(4, g.getModelCount());
        // the best model: the smallest validation log loss of the grid
        double best = Double.MAX_VALUE;
        for(Model<?, ?, ?> gm : g.getModels())
            best = Math.min(best, ((ModelMetricsMultinomial)gm._output._validation_metrics).logloss());
        Model<?, ?, ?> m = model();
        assertTrue(Arrays.asList(g.getModelKeys()).contains(m._key));
        // Exact equality: e(model_id) must be the grid model with the smallest validation log
        // loss.
        assertEquals(best, ((ModelMetricsMultinomial)m._output._validation_metrics).logloss(), 0);
        rtable(cl, new String[] {"logloss", "mean_per_class_error", "mse", "rmse"},
                new String[] {"training", "validation"}, m._output._training_metrics, m._output._validation_metrics);
        String pf = copy(cl, frame(cl, "mult"), id(cl, "pred"));
        assertEquals(0, doPredict(cl, "p", false, true, false));
        assertEquals(0, doPredict(cl, "pc", false, false, true));
        // p_a, p_b and p_c match H2O's probability columns 1 to 3, and pc its class column 0.
        predicted(pf, new String[] {"p_a", "p_b", "p_c", "pc"}, new int[] {1, 2, 3, 0});
        // pc follows the five data columns and the three probabilities, at index 8.
        assertEquals("pc", StH2OFrameDriver.h2oframes.get(pf).getColNames()[8]);
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void replay(StH2OCluster cl) {
        assertEquals(0, train(cl, true, "reg", false, 0));
        Model<?, ?, ?> m = model();
        // on the training frame: the results again, without test results
        String o = out(() -> assertEquals(0, doReplay(cl)));
        assertTrue(o.contains("Gradient Boosting Machine") && !o.contains("Test"), o);
        // Replay on the training frame sets no test_frame.
        assertNull(e("test_frame"));
        rtable(cl, new String[] {"mse", "rmse", "mae", "rmsle", "mean_residual_deviance", "r2"},
                new String[] {"training"}, m._output._training_metrics);
        // on another frame: scored as test data
        String v = frame(cl, "reg") + "_v";
        StH2OFrameDriver.changefr(cl, v);
        o = out(() -> assertEquals(0, doReplay(cl)));
        assertTrue(o.contains("Test frame:             " + v), o);
        assertEquals(v, e("test_frame"));
        Frame vf = DKV.getGet(v);
        // Scoring the frame in H2O stores its metrics in the DKV, where ModelMetrics.getFromDKV
        // finds them; the predictions themselves are removed at once.
        m.score(vf).remove();
        rtable(cl, new String[] {"mse", "rmse", "mae", "rmsle", "mean_residual_deviance", "r2"},
                new String[] {"training", "test"}, m._output._training_metrics, ModelMetrics.getFromDKV(m, vf));
        // a frame without the response: an error, and the model stays as it was
        StH2OModel cur = current_model;
        copy(cl, v, id(cl, "noy"));
        StH2OFrameDriver.dropfr(cl, "y");
        // Replay on a frame without y returns 111; the current model object and e(test_frame) keep
        // the values of the last successful replay.
        assertEquals(111, doReplay(cl));
        assertSame(cur, current_model);
        assertEquals(v, e("test_frame"));
    }

    @ParameterizedTest
    @MethodSource("com.fendanex.h2o.TestClusters#both")
    void wrongParametersTrainNothing(StH2OCluster cl) {
        setup(cl);
        String reg = frame(cl, "reg");
        copy(cl, reg + "_v", id(cl, "nox3"));
        StH2OFrameDriver.dropfr(cl, "x3");
        StH2OFrameDriver.changefr(cl, reg);
        // The number of models before the refused calls; the same number at the end shows that
        // none of them left a model behind.
        int models = KeySnapshot.globalKeysOfClass(Model.class).length;
        StH2OGBMParameters p = new StH2OGBMParameters(reg, "nope");
        // A response that is not a column returns 111.
        assertEquals(111, doGBM(cl, p));
        p = gbm(cl, "reg");
        p.setIgnoreCols("x1 zz");
        // An unknown predictor (zz) returns 198.
        assertEquals(198, doGBM(cl, p));
        StH2ORandomForestParameters q = drf(cl, "reg");
        q.set("validation_frame", id(cl, "nox3"));
        // A validation frame missing a predictor (x3) returns 198, a frame id that does not exist
        // returns 111, and an unknown fold column returns 111.
        assertEquals(198, doRandomForest(cl, q));
        q.set("validation_frame", "nosuch");
        assertEquals(111, doRandomForest(cl, q));
        q = drf(cl, "reg");
        q.set("fold_column", "nofold");
        assertEquals(111, doRandomForest(cl, q));
        p = gbm(cl, "reg");
        p.set("no_such_parameter", 1);
        // An unknown parameter name returns 198, and so does an unknown grid parameter.
        assertEquals(198, doGBM(cl, p));
        p = gbm(cl, "reg");
        p.setGrid("ntrees(2 3) nosuch(1)");
        assertEquals(198, doGBM(cl, p));
        // H2O's rule: a grid parameter is not set as a model parameter too (ntrees 5)
        p.setGrid("ntrees(2 3)");
        assertEquals(198, doGBM(cl, p));
        assertEquals(models, KeySnapshot.globalKeysOfClass(Model.class).length);
    }
}
