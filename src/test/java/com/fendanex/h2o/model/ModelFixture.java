/*
 * Builds small seeded data sets, imports them as frames on a cluster, and trains GBM or random
 * forest models on them through the drivers. setup creates the training and validation frames of
 * each kind once per cluster id; make writes a CSV and imports it under a fixed id. params makes
 * the training frame current and fills the parameters, train passes them to doGBM or
 * doRandomForest, and copy gives tests a private current frame to change.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Random;

/**
 * The small frames of the model tests and training on them through the drivers. Kinds "reg",
 * "bin" and "mult": columns x1, x2, x3 (numeric predictors), fold (0, 1, 2) and y (numeric; enum
 * no/yes; enum a/b/c), 150 training rows in frame {@code frame(cl, kind)} and 60 validation rows
 * in {@code frame(cl, kind) + "_v"}, generated with a fixed seed and imported from CSV. Frame ids
 * end in _l or _r by cluster; the frames are made once and shared by the test classes, so a test
 * that adds or drops columns works on a {@link #copy}.
 */
public class ModelFixture {
    /** @return the training frame id of a kind on a cluster */
    public static String frame(StH2OCluster cl, String kind) {
        // For example "mfreg_l" on the local cluster and "mfreg_r" on the remote one, so both
        // clusters' frames can exist together.
        return "mf" + kind + (cl.is_local ? "_l" : "_r");
    }

    /** Makes the training and validation frames of every kind on the cluster, once. */
    public static synchronized void setup(StH2OCluster cl) {
        // synchronized makes make's check and import one step, so concurrent callers never import
        // the same id twice.
        for(String kind : new String[] {"reg", "bin", "mult"}) {
            make(cl, kind, frame(cl, kind), 150, 1);
            // Seed 2 makes validation rows differ from the training rows, while both stay the same
            // from run to run.
            make(cl, kind, frame(cl, kind) + "_v", 60, 2);
        }
    }

    private static void make(StH2OCluster cl, String kind, String id, int n, long seed) {
        // An id already in h2oframes means the frame was imported earlier, so the shared frame is
        // left as it is.
        if(StH2OFrameDriver.h2oframes.containsKey(id))
            return;
        Random r = new Random(seed);
        try {
            File f = Files.createTempFile(id, ".csv").toFile();
            // The CSV is only needed until importfr has read it.
            f.deleteOnExit();
            try(PrintWriter w = new PrintWriter(f)) {
                w.println("x1,x2,x3,fold,y");
                for(int i=0;i<n;i++) {
                    double x1 = r.nextGaussian(), x2 = r.nextGaussian(), x3 = r.nextDouble() * 4;
                    // y is derived from z = 2·x1 − x2 + 0.5·x3 + noise; for x1 = 1, x2 = 0.5, x3 =
                    // 2 and no noise, z = 2.5, giving reg "2.5", bin "yes" (z > 1) and mult "c" (z
                    // ≥ 2).
                    double z = 2 * x1 - x2 + 0.5 * x3 + 0.3 * r.nextGaussian();
                    String y = kind.equals("reg") ? String.valueOf(z)
                            : kind.equals("bin") ? (z > 1 ? "yes" : "no")
                            : (z < 0 ? "a" : z < 2 ? "b" : "c");
                    // fold cycles 0, 1, 2 by row, so a fold_column splits the rows into three
                    // equal parts.
                    w.println(x1 + "," + x2 + "," + x3 + "," + (i % 3) + "," + y);
                }
            }
            int rc = StH2OFrameDriver.importfr(cl, f.getPath(), 1, ",", null, null, null, false, id);
            // A non-zero return code becomes an exception, so a failed import stops the test
            // instead of leaving a frame missing.
            if(rc != 0)
                throw new IllegalStateException("importfr " + id + ": rc " + rc);
        } catch(java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies a frame of the fixture (replacing a frame of the new id) and makes the copy current.
     * @param from the training frame, or with suffix _v the validation frame, of a kind
     * @return the copy's id, {@code to}
     */
    public static String copy(StH2OCluster cl, String from, String to) {
        // setup first, so the source frame exists before it is copied.
        setup(cl);
        // Either a failed copy or a failed switch throws, so callers can rely on the copy being
        // current.
        if(StH2OFrameDriver.copyfr(cl, from, to, true) != 0 || StH2OFrameDriver.changefr(cl, to) != 0)
            throw new IllegalStateException("copyfr " + to);
        return to;
    }

    /** @return GBM parameters on the kind's training frame: response y, ntrees 5, seed 1 */
    public static StH2OGBMParameters gbm(StH2OCluster cl, String kind) {
        StH2OGBMParameters p = new StH2OGBMParameters(frame(cl, kind), "y");
        p.set("ntrees", 5);
        p.set("seed", 1);
        return p;
    }

    /** @return random forest parameters on the kind's training frame: response y, ntrees 5, seed 1 */
    public static StH2ORandomForestParameters drf(StH2OCluster cl, String kind) {
        StH2ORandomForestParameters p = new StH2ORandomForestParameters(frame(cl, kind), "y");
        p.set("ntrees", 5);
        p.set("seed", 1);
        return p;
    }

    /**
     * GBM (or random forest) parameters on the kind's frames, the training frame made current;
     * predictors x1 x2 x3.
     * @param valid with the validation frame
     * @param nfolds cross-validation folds (0: none)
     * @return the parameters
     */
    public static StH2OModelParameters params(StH2OCluster cl, boolean gbm, String kind, boolean valid, int nfolds) {
        setup(cl);
        StH2OFrameDriver.changefr(cl, frame(cl, kind));
        StH2OModelParameters p = gbm ? gbm(cl, kind) : drf(cl, kind);
        // setIgnoreCols takes the predictors to keep: in ModelJobsTest, "x*" leaves only fold in
        // H2O's ignored columns.
        p.setIgnoreCols("x1 x2 x3");
        if(valid)
            p.set("validation_frame", frame(cl, kind) + "_v");
        if(nfolds > 0)
            p.set("nfolds", nfolds);
        return p;
    }

    /**
     * Trains with the {@link #params} of the kind
     * @return the driver's return code
     */
    public static int train(StH2OCluster cl, boolean gbm, String kind, boolean valid, int nfolds) {
        StH2OModelParameters p = params(cl, gbm, kind, valid, nfolds);
        // The cast matches because params built GBM or forest parameters from the same gbm flag.
        return gbm ? StH2OModelDriver.doGBM(cl, (StH2OGBMParameters)p)
                : StH2OModelDriver.doRandomForest(cl, (StH2ORandomForestParameters)p);
    }
}
