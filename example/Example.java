/*
 * Builds a twelve-row dataset in the host's data store and copies it into the H2O frame "cars". It
 * then makes that frame current, describes and lists it, fits a gradient boosting model on it and
 * prints variable importance. Each driver call returns the host's return code, and step stops the
 * whole run at the first call that does not return 0. The order matters: the observation count and
 * the variables must exist before any value is stored, and the frame must exist before the model
 * is fitted on it.
 */
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.model.StH2OGBMParameters;
import com.fendanex.h2o.model.StH2OModelDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.ValueLabel;

/**
 * The host's part, and no more: starts a cluster in this JVM, loads a small dataset into the
 * host stand-in and calls the drivers as the host would.
 */
public class Example {
    /**
     * Prints each step's title with its return code; a nonzero code ends the JVM with that same
     * code, so no later step runs after a failed one.
     */
    static void step(String title, int rc) {
        SFIToolkit.displayln("{txt}-> " + title + ": rc=" + rc);
        if(rc!=0)
            System.exit(rc);
    }

    public static void main(String[] args) {
        StH2OCluster cl = StH2OCluster.start("127.0.0.1", 54321);

        // the host's dataset: a numeric, a string and a value-labelled variable
        double[] price = {12.5, 8.1, 15.0, 9.9, 11.2, 14.3, 7.5, 10.8, 13.1, 8.8, 12.0, 9.4};
        String[] make = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l"};
        int[] foreign = {1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 0};
        // Variables are numbered from 1 in the order they are added: price is 1, make is 2 and
        // foreign is 3. That is why the value label goes to variable 3 and the loop below stores
        // into 1, 2 and 3.
        Data.setObsTotal(price.length);
        Data.addVarDouble("price");
        Data.addVarStr("make", 4);
        Data.addVarByte("foreign");
        ValueLabel.setLabelValue("origin", 0, "Domestic");
        ValueLabel.setLabelValue("origin", 1, "Foreign");
        ValueLabel.setVarValueLabel(3, "origin");
        // Observations are 1-based in the host, so array element i goes to observation i+1,
        // covering rows 1 to 12.
        for(int i=0;i<price.length;i++) {
            Data.storeNum(1, i+1, price[i]);
            Data.storeStr(2, i+1, make[i]);
            Data.storeNum(3, i+1, foreign[i]);
        }
        // The names are listed in the same order as the addVar calls above.
        Macro.setLocal("hvarlist", "price make foreign");

        step("put the dataset into frame cars", StH2OFrameDriver.putfr(cl, "cars", true));
        step("make it current", StH2OFrameDriver.changefr(cl, "cars"));
        step("describe", StH2OFrameDriver.describefr(cl, null, false, false, false, false, false));
        step("list", StH2OFrameDriver.listfr(cl, "", 0, 0, false));

        StH2OGBMParameters gbm = new StH2OGBMParameters("cars", "foreign");
        gbm.setIgnoreCols("price");
        // Five trees, a minimum of one row per leaf and a fixed seed keep the fit small enough for
        // twelve rows and make repeated runs give the same model.
        gbm.set("ntrees", 5);
        gbm.set("min_rows", 1);
        gbm.set("seed", 1);
        step("gradient boosting", StH2OModelDriver.doGBM(cl, gbm));
        step("variable importance", StH2OModelDriver.doEstatVarImp(cl, "Variable importance", 10, false));
        System.exit(0);
    }
}
