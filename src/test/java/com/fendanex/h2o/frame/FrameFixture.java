/*
 * Builds the shared test dataset through the host API (Data, ValueLabel, Macro) and moves it into
 * and out of H2O through StH2OFrameDriver. put removes any registered frame of the id, loads the
 * data, sets hvarlist only around putfr and makes the result current. column goes the other way:
 * it reads a frame back with getfr into the same host dataset, which replaces whatever load put
 * there. Data loaded for a put is therefore gone after any column call.
 */
package com.fendanex.h2o.frame;

import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DateTime;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.ValueLabel;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The small host dataset of the frame tests, and its put as an H2O frame. Four observations of
 * x (double: 1.5, -2, 3.25, 10), n (int: 1..4), s (string: a, b, c, d), g (byte labelled gl:
 * 1 "lo", 2 "hi"; values 1, 2, 1, 2), d (%td: 2020-01-01 plus 0..3 days) and t (%tc:
 * 2020-01-01 10:30:00 plus 0..3 hours).
 */
public class FrameFixture {
    /**
     * Same order as the variables added in load, so hvarlist names all six in their positions.
     */
    public static final String VARS = "x n s g d t";

    /** Loads the dataset into the host stand-in, replacing what it held, and resets the parse and locals. */
    public static void load() {
        Data.clear();
        Macro.setLocal("hif", null);
        Macro.setLocal("hin", null);
        Macro.setLocal("hvarlist", null);
        Data.setObsTotal(4);
        Data.addVarDouble("x");
        Data.addVarInt("n");
        // A string width of 1 holds the one-letter values.
        Data.addVarStr("s", 1);
        Data.addVarByte("g");
        Data.addVarInt("d");
        // Formats and labels refer to 1-based positions: 4 is g, 5 is d and 6 is t.
        Data.setVarFormat(5, "%td");
        Data.addVarDouble("t");
        Data.setVarFormat(6, "%tc");
        ValueLabel.setLabelValue("gl", 1, "lo");
        ValueLabel.setLabelValue("gl", 2, "hi");
        ValueLabel.setVarValueLabel(4, "gl");
        double[] x = {1.5, -2, 3.25, 10};
        for(int i=1;i<=4;i++) {
            Data.storeNum(1, i, x[i-1]);
            Data.storeNum(2, i, i);
            Data.storeStr(3, i, "" + (char)('a' + i - 1));
            // 2 - i%2 gives 1, 2, 1, 2 for i = 1..4, which the gl label shows as lo, hi, lo, hi.
            Data.storeNum(4, i, 2 - i % 2);
            // Day i of the same month, so the values lie one day apart.
            Data.storeNum(5, i, sif(LocalDateTime.of(2020, 1, i, 0, 0), "%td"));
            // The hour is 9+i, so the times run from 10:30 in steps of one hour.
            Data.storeNum(6, i, sif(LocalDateTime.of(2020, 1, 1, 9 + i, 30), "%tc"));
        }
        Data.setParse(null, null, 0, 0);
    }

    /**
     * Loads the dataset and puts it whole as a new frame (removing a registered frame of that
     * id first), with the locals the remote path reads; the frame becomes current.
     * @param cl cluster
     * @param id frame id
     * @param uselabel the levels of g are the label texts (else the codes)
     * @return putfr's return code
     */
    public static int put(StH2OCluster cl, String id, boolean uselabel) {
        if(StH2OFrameDriver.h2oframes.containsKey(id))
            StH2OFrameDriver.removefr(cl, id);
        load();
        Macro.setLocal("hvarlist", VARS);
        int rc = StH2OFrameDriver.putfr(cl, id, uselabel);
        Macro.setLocal("hvarlist", null);
        // changefr runs only on success, so a failed put leaves curframe where it was.
        if(rc == 0)
            StH2OFrameDriver.changefr(cl, id);
        return rc;
    }

    /**
     * Reads a frame into the host dataset with getfr (numbers as double) and gives one column
     * @param j column index, 0-based
     * @return per row a Double (NaN when missing; time columns in the host's %tc values) or a
     * String ("" when missing)
     */
    public static List<Object> column(StH2OCluster cl, String id, int j) {
        if(StH2OFrameDriver.getfr(cl, "using " + id, null, false, true) != 0)
            throw new IllegalStateException("getfr " + id);
        List<Object> res = new ArrayList<>();
        for(long i=1;i<=Data.getObsTotal();i++) {
            // j is 0-based while Data is 1-based. The number read for a string column is never
            // used.
            double v = Data.getNum(j + 1, i);
            // Missing numbers become NaN so that near and equality checks can expect Double.NaN.
            res.add(Data.isVarTypeString(j + 1) ? Data.getStr(j + 1, i) : Missing.isMissing(v) ? Double.NaN : v);
        }
        return res;
    }

    /** @return the host value of a date-time in the given format */
    public static double sif(LocalDateTime ldt, String fmt) {
        try {
            return DateTime.getSIF(ldt, fmt);
        } catch(Exception e) {
            // The checked exception is wrapped so callers such as load need not declare it.
            throw new RuntimeException(e);
        }
    }
}
