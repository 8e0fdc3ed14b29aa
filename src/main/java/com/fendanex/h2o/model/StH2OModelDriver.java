/*
 * Trains random forest and GBM models on an H2O cluster and answers post-estimation requests on
 * the resulting model. doRandomForest and doGBM check frames and columns, train one model or a
 * grid, fetch it, keep it in the shared current_model field and post e() globals such as
 * e(model_id) and e(cmd). Later calls read e(model_id), pick a branch by e(cmd) and mostly cast
 * current_model to the matching class, so training or replay must come first. Table helpers print
 * in column blocks sized by c(linesize) or, with replace, write into the current dataset. Plot
 * helpers fill a temporary frame, run a graph command on it, optionally save it and then drop it.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import hex.Model;
import hex.ModelMetrics;
import hex.PartialDependence;
import hex.grid.Grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.DKV;
import water.IcedWrapper;
import water.Job;
import water.Key;
import water.util.TwoDimTable;

public class StH2OModelDriver {
	
	/**
	 * Accepted values of the metric() option for binomial tables; the same strings key the switch
	 * statements that pick a metric value and its display name.
	 */
	private static final String BIN_F1 = "f1";
	private static final String BIN_F2 = "f2";
	private static final String BIN_F0POINT5 = "f0point5";
	private static final String BIN_ACCURACY = "accuracy";
	private static final String BIN_PRECISION = "precision";
	private static final String BIN_RECALL = "recall";
	private static final String BIN_SPECIFICITY = "specificity";
	private static final String BIN_MCC = "absolute_mcc";
	private static final String BIN_MIN_PER_CLASS_ACCURACY = "min_per_class_accuracy";
	private static final String BIN_MEAN_PER_CLASS_ACCURACY = "mean_per_class_accuracy";
	private static final String BIN_TNS = "tns";
	private static final String BIN_FNS = "fns";
	private static final String BIN_FPS = "fps";
	private static final String BIN_TPS = "tps";
	private static final String BIN_TNR = "tnr";
	private static final String BIN_FNR = "fnr";
	private static final String BIN_FPR = "fpr";
	private static final String BIN_TPR = "tpr";
	
	/**
	 * Model shared across calls: training and replay set it, and the post-estimation dispatchers
	 * read it and cast it by e(cmd), so its class must match the command posted there. It is null
	 * until a training or replay succeeds.
	 */
	public static StH2OModel current_model = null;
	
	/**
	 * train a random forest model
	 * @param stcluster h2o cluster
	 * @param drfargs random forest model parameters
	 * @return return code (=0 if successful)
	 */
	public static int doRandomForest(StH2OCluster stcluster, StH2ORandomForestParameters drfargs) {
		// fetch the training frame
		StH2OFrame trframe = StH2OFrameDriver.h2oframes.get(drfargs.getTrainingFrame());
		// The training frame is looked up by name among the registered frames; its column names
		// drive every column check that follows.
		String[] trcols = trframe.getColNames();
		// verify that the response column exists
		String response = drfargs.getResponseCol();
		// A missing response stops here, before any parameter is changed; the return code comes
		// from StH2OUtil.notFound.
		if (StH2OFrameUtil.getColumnIndex(trcols, response)<0) {
			return StH2OUtil.notFound("column", response);
		}

		// At this point the ignore-columns slot holds the predictor list given by the caller; it
		// is rewritten below into the ignore form the backend expects.
		String predictors = drfargs.getIgnoreCols();
		// stata stores predictors, while h2o stores ignore columns
		if (predictors!=null) {
			// Expands the predictor list against the training columns; a null result means a name
			// did not resolve, and 198 is returned.
			predictors = StH2OFrameUtil.getVarlist(trcols, predictors, "current");
			if (predictors==null) return 198;
			// The parameters are updated in place, so the model built below receives the ignore
			// form while predictors keeps the resolved list for the validation check.
			drfargs.setIgnoreCols(StH2OModelUtil.getIgnoreColumns(trcols, response, predictors));
		}
		else{
			// no predictors given: every column except the response
			predictors = StH2OModelUtil.getIgnoreColumns(trcols, response, null);
		}
		// verify that the fold column exists if specified
		String foldcol = drfargs.getFoldCol();
		// foldcol can be specified in predictors
		if (foldcol!=null) {
			// The fold column is checked against the training columns on its own, whether or not
			// it also appears among the predictors.
			if (StH2OFrameUtil.getColumnIndex(trcols, foldcol)<0) {
				return StH2OUtil.notFound("column", foldcol);
			}
		}
		// verify validate frame and cross validation if specified
		String validframe = drfargs.getValidationFrame();
		if (validframe!=null) {
			// A named validation frame must be registered and must contain the response, every
			// predictor and the fold column; each failure returns its own code before any training
			// starts.
			StH2OFrame vaframe = StH2OFrameDriver.h2oframes.get(validframe);
			if (vaframe==null) {
				return StH2OUtil.frameNotFound(validframe);
			}
			String[] vacols = vaframe.getColNames();
			if (StH2OFrameUtil.getColumnIndex(vacols, response)<0) {
				return StH2OUtil.columnNotFoundinFrame("validation", response);
			}
			// all predictors (training frame) should be in the columns (validate frame)
			predictors = StH2OFrameUtil.getVarlist(vacols, predictors, "validation");
			if (predictors==null) return 198;
			// foldcol might be in the predictors and should be in the vacols
			if (foldcol!=null) {
				if (StH2OFrameUtil.getColumnIndex(vacols, foldcol)<0) {
					return StH2OUtil.columnNotFoundinFrame("validation", foldcol);
				}
			}
		}

		// The wrapper takes the checked parameters; the algorithm name set next is later posted as
		// e(algo_name) and used to rebuild grid members.
		StH2ORandomForestModel stdrf = new StH2ORandomForestModel(drfargs);
		// set algo name
		stdrf.setAlgoName("drf");
		// train: single model or grid model
		String modelid = null;
		// Without grid settings one model is trained; otherwise StH2OGrid trains the grid and
		// returns one model id, which becomes the model shown and posted.
		if (drfargs.getGrid()==null) {
			modelid = stdrf.train(stcluster);
		}
		else {
			StH2OGrid stgrid = new StH2OGrid(drfargs.getGrid());
			modelid = stgrid.train(stcluster, stdrf);
		}
		// A null id is the only training failure signal checked here; it returns 198 before
		// current_model or any e() global is touched.
		if (modelid==null) {
			// failed to build the model
			SFIToolkit.errorln("failed to train the model");
			return 198;
		}

		// The id is stored before getModel runs; the category, classifier flag and output getters
		// below are read only after this fetch.
		stdrf.setModelId(modelid);
		// fetch the model
		stdrf.getModel(stcluster, false);
		
		// current_model is set before the globals so that any post-estimation call after this
		// command finds this model.
		current_model = stdrf;
		
		// post the results in macros
		SFIToolkit.executeCommand("ereturn clear", false);
		// ereturn clear has just removed the previous estimate's globals, so none of them outlive
		// it; the predict and estat command names are posted first.
		Macro.setGlobal("e(marginsnotok)", "_ALL");
		Macro.setGlobal("e(predict)", "h2orandomforest_p");
		Macro.setGlobal("e(estat_cmd)", "h2orandomforest_estat");
		
		// e(grid_id) is posted only after grid training; doEstat_gridsummary refuses to run
		// without it.
		if (stdrf.getGridId()!=null) {
			Macro.setGlobal("e(grid_id)", stdrf.getGridId());
		}
		Macro.setGlobal("e(model_id)", stdrf.getModelId());
		
		// e(class_type) is set only for the Binomial and Multinomial categories, so a regression
		// model posts none.
		if(stdrf.getModelCategory().equals("Binomial")){
			Macro.setGlobal("e(class_type)", "binomial");
		}
		else if (stdrf.getModelCategory().equals("Multinomial")) {
			Macro.setGlobal("e(class_type)", "multinomial");
		}

		if(stdrf.isClassifier()){
			Macro.setGlobal("e(algo_type)", "classification");
		}
		else {
			Macro.setGlobal("e(algo_type)", "regression");
		}
		Macro.setGlobal("e(algo_full_name)", stdrf.getAlgoFullName());
		Macro.setGlobal("e(algo_name)", stdrf.getAlgoName());
		Macro.setGlobal("e(title)", stdrf.getAlgoFullName());

		// Output is shown before e(cmd) is posted; the dispatchers require e(cmd) to name this
		// command before they use current_model.
		stdrf.showOutput(true);
		
		Macro.setGlobal("e(cmd)", "h2orandomforest");
		
		// Every failure path above returns a nonzero code before current_model is replaced.
		return 0;
	}

	/**
	 * train a gbm model
	 * @param stcluster h2o cluster
	 * @param gbmargs GBM model parameters
	 * @return return code (=0 if successful)
	 */
	public static int doGBM(StH2OCluster stcluster, StH2OGBMParameters gbmargs) {
		// fetch the training frame
		StH2OFrame trframe = StH2OFrameDriver.h2oframes.get(gbmargs.getTrainingFrame());
		// Mirrors doRandomForest step for step; only the model class, the algorithm name gbm and
		// the posted command names differ.
		String[] trcols = trframe.getColNames();
		// verify that the response column exists
		String response = gbmargs.getResponseCol();
		if (StH2OFrameUtil.getColumnIndex(trcols, response)<0) {
			return StH2OUtil.notFound("column", response);
		}
		// verify that all predictors are found
		String predictors = gbmargs.getIgnoreCols();
		// stata stores predictors, while h2o stores ignore columns
		if (predictors!=null) {
			predictors = StH2OFrameUtil.getVarlist(trcols, predictors, "current");
			if (predictors==null) return 198;
			// As in doRandomForest, the parameters now carry the ignore form while predictors
			// keeps the resolved list for the validation frame.
			gbmargs.setIgnoreCols(StH2OModelUtil.getIgnoreColumns(trcols, response, predictors));
		}
		else{
			// no predictors given: every column except the response
			predictors = StH2OModelUtil.getIgnoreColumns(trcols, response, null);
		}
		// verify that the fold column exists if specified
		String foldcol = gbmargs.getFoldCol();
		// foldcol can be specified in predictors
		if (foldcol!=null) {
			if (StH2OFrameUtil.getColumnIndex(trcols, foldcol)<0) {
				return StH2OUtil.notFound("column", foldcol);
			}	
		}
		// verify validate frame and cross validation if specified
		String validframe = gbmargs.getValidationFrame();
		if (validframe!=null) {
			StH2OFrame vaframe = StH2OFrameDriver.h2oframes.get(validframe);
			if (vaframe==null) {
				return StH2OUtil.frameNotFound(validframe);
			}
			String[] vacols = vaframe.getColNames();
			if (StH2OFrameUtil.getColumnIndex(vacols, response)<0) {
				return StH2OUtil.columnNotFoundinFrame("validation", response);
			}
			// all predictors (training frame) should be in the columns (validate frame)
			predictors = StH2OFrameUtil.getVarlist(vacols, predictors, "validation");
			if (predictors==null) return 198;
			// foldcol might be in the predictors and should be in the vacols
			if (foldcol!=null) {
				if (StH2OFrameUtil.getColumnIndex(vacols, foldcol)<0) {
					return StH2OUtil.columnNotFoundinFrame("validation", foldcol);
				}
			}
		}

		// The GBM wrapper takes the checked parameters; its algorithm name is later posted and
		// used to rebuild grid members.
		StH2OGBMModel stgbm = new StH2OGBMModel(gbmargs);
		// set algo name
		stgbm.setAlgoName("gbm");
		
		// train: single model or grid model
		String modelid = null;
		if (gbmargs.getGrid()==null) {
			modelid = stgbm.train(stcluster);
		}
		else {
			StH2OGrid stgrid = new StH2OGrid(gbmargs.getGrid());
			// With grid settings the grid trains and returns one model id, which is handled
			// exactly like a single model from here on.
			modelid = stgrid.train(stcluster, stgbm);
		}
		if (modelid==null) {
			// failed to build the model
			SFIToolkit.errorln("failed to train the model");
			return 198;
		}
		
		stgbm.setModelId(modelid);
		// fetch the model
		stgbm.getModel(stcluster, false);		
		
		// current_model now holds the GBM wrapper, so the dispatchers' casts to StH2OGBMModel
		// match the e(cmd) posted below.
		current_model = stgbm;
		
		// post the results in macros
		SFIToolkit.executeCommand("ereturn clear", false);
		Macro.setGlobal("e(marginsnotok)", "_ALL");
		Macro.setGlobal("e(predict)", "h2ogbm_p");
		Macro.setGlobal("e(estat_cmd)", "h2ogbm_estat");
		
		// e(grid_id) appears only after grid training, which the grid summary requires.
		if (stgbm.getGridId()!=null) {
			Macro.setGlobal("e(grid_id)", stgbm.getGridId());
		}
		Macro.setGlobal("e(model_id)", stgbm.getModelId());
		
		if(stgbm.getModelCategory().equals("Binomial")){
			Macro.setGlobal("e(class_type)", "binomial");
		}
		else if (stgbm.getModelCategory().equals("Multinomial")) {
			Macro.setGlobal("e(class_type)", "multinomial");
		}

		if(stgbm.isClassifier()){
			Macro.setGlobal("e(algo_type)", "classification");
		}
		else {
			Macro.setGlobal("e(algo_type)", "regression");
		}
		Macro.setGlobal("e(algo_full_name)", stgbm.getAlgoFullName());
		Macro.setGlobal("e(algo_name)", stgbm.getAlgoName());
		Macro.setGlobal("e(title)", stgbm.getAlgoFullName());
		
		stgbm.showOutput(true);
		
		// e(cmd) is posted last, after the output, and selects the GBM branches of every
		// dispatcher.
		Macro.setGlobal("e(cmd)", "h2ogbm");
		
		return 0;
	}
	
	/**
	 * store the results table of the last estimate
	 * 
	 * @param stcluster current h2o cluster
	 * @return return code (=0 if successful)
	 */
	public static int doRtable(StH2OCluster stcluster) {
		// e(model_id) is read only to confirm an estimate exists; the table itself comes from
		// current_model, cast by e(cmd).
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
			return drf.storeRtable();
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel) current_model;
			return gbm.storeRtable();
		}
		else {
			// Any other e(cmd) is treated as no estimate from this driver.
			return StH2OUtil.lastEstimateNotFound();
		}
	}
	
	/**
	 * replay the last estimation results, testing the model on the current frame
	 * if it differs from the training frame
	 * @param stcluster current h2o cluster
	 * @return return code (=0 if successful)
	 */
	public static int doReplay(StH2OCluster stcluster) {
		// Replay rebuilds the wrapper from e(model_id) instead of reusing current_model, so the
		// model and its metrics are fetched again.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		int rc = 0;
		if (estcmd.equals("h2orandomforest")) {
			// A wrapper without parameters; the training frame name compared below is read from
			// getParms only after getModel has run.
			StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
			stdrf.setAlgoName("drf");
			stdrf.setModelId(modelid);
			stdrf.getModel(stcluster, false);
			
			// test on the current frame if it is not the training frame
			if (!stdrf.getParms().getTrainingFrame().equals(StH2OFrameDriver.curframe)) {
				// The current frame differs from the training frame, so the model is scored on it;
				// a positive code aborts before current_model is replaced.
				rc = stdrf.test(stcluster, StH2OFrameDriver.curframe);
				if (rc>0) {
					SFIToolkit.errorln("failed to test the model");
					return rc;
				}
			}
			else {
				// reset the test metric and test frame key
				stdrf.setTestMetric(null);
				// Clearing both on the training frame means showOutput and the test options of
				// estat and plots report no test frame.
				stdrf.setTestFrame(null);
			}
			// current_model is replaced only after a successful test, so later post-estimation
			// calls see the refreshed wrapper.
			current_model = stdrf;
			stdrf.showOutput(true);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel stgbm = new StH2OGBMModel();
			stgbm.setAlgoName("gbm");
			stgbm.setModelId(modelid);
			stgbm.getModel(stcluster, false);
			
			// test on the current frame if it is not the training frame
			if (!stgbm.getParms().getTrainingFrame().equals(StH2OFrameDriver.curframe)) {
				// Same test step as the random forest branch, here for the GBM wrapper.
				rc = stgbm.test(stcluster, StH2OFrameDriver.curframe);
				if (rc>0) {
					SFIToolkit.errorln("failed to test the model");
					return rc;
				}
			}
			else {
				// reset the test metric and test frame key
				stgbm.setTestMetric(null);
				stgbm.setTestFrame(null);
			}
			// The GBM wrapper replaces current_model only after the optional test succeeds.
			current_model = stgbm;
			stgbm.showOutput(true);
		}
		else {
			return StH2OUtil.lastEstimateNotFound();
		}
		
		return 0;
	}
	
	/**
	 * make a prediction and save in a new variable in current frame
	 * 
	 * @param stcluster current h2o cluster
	 * @param variable  new variable to store the prediction
	 * @param bmu whether store the mu
	 * @param bpr whether store the probability
	 * @param bpclass whether store the predicted class
	 * @return return code (=0 if successful)
	 */
	public static int doPredict(StH2OCluster stcluster, String variable, boolean bmu,
			boolean bpr, boolean bpclass) {
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		// Predictions are written into the current frame, so one must be set.
		if (StH2OFrameDriver.curframe==null) {
			return StH2OUtil.noCurrentFrameSet();
		}
		
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			// The three output flags pass straight through; which outputs the model can give is
			// decided inside predict.
			return drf.predict(stcluster, variable, bmu, bpr, bpclass);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return gbm.predict(stcluster, variable, bmu, bpr, bpclass);
		}
		else {
			return StH2OUtil.postestimationNotValid("predict");
		}
	}

	/**
	 * Length of the longest row header, 0 for an empty array; the varimp and CV-summary tables use
	 * it to size their first column.
	 */
	private static int getRowHeaderWidth(String[] rowheaders) {
		int wid = 0;
		for (int i=0; i<rowheaders.length; i++) {
			if (wid<rowheaders[i].length()) wid = rowheaders[i].length();
		}
		return wid;
	}
	/**
	 * Longest word of a split header, raised to maxColWidth when shorter; e.g. words of lengths 4,
	 * 3, 5 and 8 with maxColWidth 9 give 9.
	 */
	private static int getColHeaderWidth(String[] words, int maxColWidth) {
		int wid = 0;
		for (int i=0; i<words.length; i++){
			if(wid<words[i].length()) wid=words[i].length();
		}
		if (wid<maxColWidth)wid = maxColWidth;
		return wid;
	}
	/**
	 * Wraps a header into right-aligned lines of one common width, joined by commas so callers can
	 * split them back. A one-word header is a single line, padded to maxColWidth or left as is
	 * when longer. Otherwise words are packed greedily into lines no wider than maxw, and a word
	 * of at least maxw-1 characters always takes a line of its own. E.g. "mean per class accuracy"
	 * at width 9 gives " mean per", "    class" and " accuracy".
	 */
	private static String getColumnHeaders(String colname, int maxColWidth) {
		String[] words = colname.split(" ");
		String ret = "";
		if (words.length==1) {
			if (colname.length()>maxColWidth) return colname;
			return String.format("%"+maxColWidth+"s", colname);
		}
		int maxw = getColHeaderWidth(words, maxColWidth);
		String tmp = "";
		for (int i=0; i<words.length; i++){	
			// A long word never shares a line: any words pending in tmp are flushed as their own
			// line first, then the long word follows.
			if (words[i].length()>=maxw-1) {
				if (tmp.equals("")) {
					if (ret.equals("")){
						ret = String.format("%"+maxw+"s", words[i]);		
					}
					else {
						ret = ret+","+String.format("%"+maxw+"s", words[i]);		
					}
				}
				else {
					if (ret.equals("")) {
						ret = String.format("%"+maxw+"s", tmp);
						ret =ret+","+String.format("%"+maxw+"s", words[i]);
					}
					else {
						ret = ret +","+String.format("%"+maxw+"s", tmp);
						ret = ret +","+String.format("%"+maxw+"s", words[i]);
					}
					tmp = "";
				}
			}
			else {
				if (tmp.equals("")) {
					tmp = words[i];
				}
				else{
					// Adding the next word plus a space would overflow maxw, so tmp is emitted and
					// the word starts a new line.
					if ((tmp.length()+words[i].length()+1)>maxw) {
						if (ret.equals("")) {
							ret = String.format("%"+maxw+"s", tmp);
						}
						else {
							ret =ret+","+String.format("%"+maxw+"s", tmp);
						}
						tmp = words[i];
					}
					else{
						tmp = tmp+" "+words[i];
					}
				}
			}
		}
		// Words still pending after the loop form the last line.
		if (!tmp.equals("")) {
			ret = (ret.equals("")? "" : ret+",")+String.format("%"+maxw+"s", tmp);
		}
		return ret;
	}
	/**
	 * True when header line row is blank in every column from start to end inclusive; table
	 * printers use it to skip lines that only hold padding for columns shown in other blocks.
	 */
	private static boolean checkEmptyRow(int row, int start, int end, String[][] colheaders) {
		for (int i=start; i<=end;i++) {
			if (!colheaders[i][row].trim().equals("")) return false;
		}
		return true;
	}
	
	/**
	 * Builds a [column][line] grid of headers wrapped at width 9, bottom-aligned: columns with
	 * fewer lines get blank lines on top, as wide as the column's first line, so every line of a
	 * column has one width and each column's last line sits on the same row. E.g. "Variable"
	 * beside a three-line header becomes two blank lines and then " Variable".
	 */
	private static String[][] getOutputHeaders(String[] colheader){
		String ret = null;
		String[] output = new String[colheader.length];
		String[] soutput = null;
		int nheader = 0;
		for (int i=0; i<colheader.length; i++){
			ret = getColumnHeaders(colheader[i], 9);
			output[i] = ret;
			soutput = ret.split(",");
			if (nheader<soutput.length){
				nheader = soutput.length;
			}
		}
		// nheader is the largest line count over all headers, so every column gets the same number
		// of lines.
		String[][] outputheader = new String[colheader.length][nheader];
		for (int i=0; i<colheader.length; i++){
			ret = output[i];
			String[] fout = ret.split(",");
			if (fout.length==nheader) {
				outputheader[i] = fout;
			}
			else {
				for (int j=0; j<nheader; j++){
					// Padding goes before the wrapped lines: line j maps to fout[j - (nheader -
					// fout.length)].
					if (j<nheader-fout.length)
						outputheader[i][j] = String.format("%"+fout[0].length()+"s", " ");
					else 
						outputheader[i][j] = fout[j-nheader+fout.length];
				}
			}
		}
		return outputheader;
	}
	
	/**
	 * Prints the variable-importance table: one header line per wrapped row with "Variable" on the
	 * last, a divider, then at most n rows. Each column is as wide as its wrapped header plus 2,
	 * so numbers stay under their headers. With ascending, rows are taken from the end of the
	 * table upward; e.g. 10 rows and n=3 print rows 10, 9 and 8.
	 */
	private static int doEstat_varimp(StH2OTwoDimTable varimp, String title,
			int n, boolean ascending) {
		StH2OUtil.newline();
		if (title!=null) {
			StH2OUtil.textln(title);
		}
		else{
			StH2OUtil.textln("Variable importances");
		}
		StH2OUtil.newline();
		// h2o backend should make sure that every varimp has everything that we need
		String[] colheader = varimp.getColHeaders();
		String[][] outputheader = getOutputHeaders(colheader);
		int nheader = outputheader[0].length;
		int rowheaderwidth =getRowHeaderWidth(varimp.getRowHeaders());
	    // The first column fits the longest variable name but is never narrower than the 8
	    // characters of "Variable".
	    int firstcolwidth = (rowheaderwidth>8)? rowheaderwidth:8;
		int restcolwidth=0;
		for (int i=0; i<nheader; i++) {	
			// Only the last header line carries the "Variable" label, in line with the bottom line
			// of the wrapped column headers.
			if (i==(nheader-1)) {
				StH2OUtil.text("Variable", firstcolwidth);
				StH2OUtil.vbar();
			}
			else {
				StH2OUtil.text(" ", firstcolwidth);
				StH2OUtil.vbar();
			}
			// restcolwidth is rebuilt for every header line; after the loop it holds the summed
			// widths used for the divider.
			restcolwidth =0;
			for (int j=0; j<colheader.length; j++){
				StH2OUtil.text(outputheader[j][i], outputheader[j][i].length()+2);
				restcolwidth = restcolwidth+outputheader[j][i].length()+2;		
			}
			StH2OUtil.newline();
		}
		StH2OUtil.divider(firstcolwidth, restcolwidth, 2);
		StH2OUtil.newline();
		
		double[][] cellv = varimp.getCellValues();
		String[] rowh = varimp.getRowHeaders();
		// output varimp
		int vartodisp = n;
		// An n larger than the table is clamped, so any large n shows every row.
		if(vartodisp>rowh.length) vartodisp = rowh.length;
	
		if (ascending) {
			// Walks from the last row back and stops after vartodisp rows.
			for (int i=rowh.length-1; i>=rowh.length-vartodisp; i--){
				StH2OUtil.text(rowh[i], firstcolwidth);
				StH2OUtil.vbar();
				for (int j=0; j<cellv[i].length; j++){
					// Width comes from the column's first header line, which getOutputHeaders
					// makes as wide as all its lines.
					StH2OUtil.text(SFIToolkit.formatValue(cellv[i][j],"%9.0g"), outputheader[j][0].length()+2,true);
				}
				StH2OUtil.newline();
			}
		}
		else{
			for (int i=0; i<vartodisp; i++){
				StH2OUtil.text(rowh[i], firstcolwidth);
				StH2OUtil.vbar();
				for (int j=0; j<cellv[i].length; j++){
					StH2OUtil.text(SFIToolkit.formatValue(cellv[i][j],"%9.0g"), outputheader[j][0].length()+2,true);
				}
				StH2OUtil.newline();
			}	
		}
		return 0;
	}

	/**
	 * display variable importance
	 * @param stcluster current h2o cluster
	 * @param title customized title
	 * @return return code (=0 if successful)
	 */
	public static int doEstatVarImp(StH2OCluster stcluster, String title, int n, boolean ascending) {
		// Dispatches on e(cmd) to the importance table of current_model; a null title selects the
		// default heading, and n and ascending pass through unchanged.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doEstat_varimp(drf.getVarimp(), title, n, ascending);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doEstat_varimp(gbm.getVarimp(), title, n, ascending);
		}
		else {
			return StH2OUtil.postestimationNotValid("estat varimp");
		}
	}
	
	/**
	 * Width of the first confusion-matrix column: the longest of the response name, the class
	 * labels and "Total", capped at 23. Response "churn" with classes "yes" and "no" gives 5.
	 */
	private static int getFirstColWidth(String colname, String[] domain) {
		int res = 0;
		int maxwidth = 23;
		
		// The response name counts as at least 5 wide, room for the "Total" row label, and is
		// capped first so a long name alone cannot pass 23.
		res = Math.max(colname.length(), 5);
		if (res>maxwidth) res = maxwidth;
		for (int i=0; i<domain.length; i++) {
			if (domain[i].length()>res) res = domain[i].length();
		}
		// Class labels can widen the column again, so the cap is applied a second time.
		if (res>maxwidth) {
			res = maxwidth;
		}
		
		return res;
	}
	
	/**
	 * Picks one row of the threshold-metrics table, reading columns 0 to 4 as threshold, true
	 * negatives, false negatives, false positives and true positives. With a metric name each
	 * metric is derived per row and the row with the largest value wins, the first on ties;
	 * without one the row whose threshold is nearest to threshold is chosen. E.g. tps 40, fps 10,
	 * fns 20, tns 30 give precision 0.8, recall 0.667, F1 0.727, accuracy 0.7 and absolute MCC
	 * 1000/2449.5 = 0.408.
	 */
	private static double[] getConfusionMatrixMetrics(StH2OTwoDimTable sttdt, double threshold, String metric) {
		double[] res = new double[5]; // 0:threshold, 1:TN, 2:FN, 3:FP, 4:TP
		int idx = -1;
		
		double[][] cellv = sttdt.getCellValues();
		// ths collects column 0 so the nearest-threshold lookup can scan it.
		double[] ths = new double[cellv.length];
		for (int i=0;i<cellv.length; i++){
			ths[i] = cellv[i][0];
		}	
		int nrow = ths.length;
		
		double[] mvalue = new double[nrow]; 

		double maxv = 0d;
		
		double f1 = 0d;
	double	f2 = 0d;
	 double	f0point5 =0d;
	 double	accuracy =0d;
	 double	precision =0d;
	 double	recall =0d;
	 double	specificity =0d;
	 double	absolute_mcc =0d;
	 double	min_per_class_accuracy=0d;
	 double	mean_per_class_accuracy=0d;
	 double	tns=0d;
	 double	fns=0d;
	 double	fps=0d;
	 double	tps=0d;
	 double	tnr=0d; // true negative rate = specificity
	 double	fnr=0d;
	 double	fpr=0d;
	 double	tpr=0d; // true positive rate = recall / hit ratio
				
		for (int i=0;i<nrow; i++){
			tns = cellv[i][1];
			fns = cellv[i][2];
			fps = cellv[i][3];
			tps = cellv[i][4];
			
			// Rates follow from the counts; with double arithmetic a zero denominator yields NaN
			// rather than an exception.
			fpr=fps/(fps+tns);
			tnr=1-fpr;
			
			tpr=tps/(tps+fns);
			fnr=1-tpr;
			
			precision=tps/(tps+fps);
			recall=tps/(tps+fns);
			// F-beta for beta 1, 2 and 0.5: (1+b^2)*P*R/(b^2*P+R); beta 2 leans toward recall and
			// 0.5 toward precision.
			f1=(1+Math.pow(1, 2))* ((precision*recall)/((Math.pow(1, 2)*precision)+recall));
			f2=(1+Math.pow(2, 2))* ((precision*recall)/((Math.pow(2, 2)*precision)+recall));
			f0point5=(1+Math.pow(0.5, 2))* ((precision*recall)/((Math.pow(0.5, 2)*precision)+recall));
			accuracy=(tps+tns)/(tps+tns+fps+fns);
			specificity= tns/(tns+fps);
			
			// A near-zero product of the four marginal sums would make the MCC denominator vanish,
			// so MCC is taken as 0 there.
			if (Math.abs((tps+fps)*(tps+fns)*(tns+fps)*(tns+fns))<0.000001) {
				absolute_mcc = 0d;
			}
			else{
				absolute_mcc = Math.abs(((tps*tns)-(fps*fns))/Math.sqrt((tps+fps)*(tps+fns)*(tns+fps)*(tns+fns)));
			}
			
			// Min per-class accuracy is the smaller of the two class recalls, TNR and TPR; the
			// mean per-class accuracy averages them.
			min_per_class_accuracy = (tnr<tpr)? tnr:tpr;
			mean_per_class_accuracy = 0.5*(tps/(tps+fns)+tns/(tns+fps));
			
			// Only the requested metric is kept per row; a name outside the switch leaves that row
			// at 0.
			if (metric!=null){
				switch (metric) {
					case BIN_F1: mvalue[i] = f1; break;
					case BIN_F2: mvalue[i] = f2; break;
					case BIN_F0POINT5: mvalue[i] = f0point5; break;
					case BIN_ACCURACY: mvalue[i] = accuracy; break;
					case BIN_PRECISION: mvalue[i] = precision; break;
					case BIN_RECALL: mvalue[i] = recall; break;
					case BIN_SPECIFICITY: mvalue[i] = specificity; break;
					case BIN_MCC: mvalue[i] = absolute_mcc; break;
					case BIN_MIN_PER_CLASS_ACCURACY: mvalue[i] = min_per_class_accuracy; break;
					case BIN_MEAN_PER_CLASS_ACCURACY: mvalue[i] = mean_per_class_accuracy; break;
					case BIN_TNS: mvalue[i] = tns; break;
					case BIN_FNS: mvalue[i] = fns; break;
					case BIN_FPS: mvalue[i] = fps; break;
					case BIN_TPS: mvalue[i] = tps; break;
					case BIN_TNR: mvalue[i] = tnr; break;
					case BIN_FNR: mvalue[i] = fnr; break;
					case BIN_FPR: mvalue[i] = fpr; break;
					case BIN_TPR: mvalue[i] = tpr; break;
					default:
						break;
				}
			} 
		}
		
		if (metric!=null){
			maxv = mvalue[0];
			idx = 0;
			for (int i=1; i<nrow; i++){
				// Strict > keeps the first row among equal maxima, and a NaN never compares
				// greater, so it is never chosen after row 0.
				if (mvalue[i]>maxv) {
					maxv = mvalue[i];
					idx = i;
				}
			}
		}
		else {
			// threshold is used only here, so a metric name overrides any threshold passed with
			// it.
			idx = getMetricIndex(ths, threshold);
		}
		// Returns the chosen row's threshold and four counts in the order noted on res.
		res[0] = ths[idx];
		res[1] = cellv[idx][1];
		res[2] = cellv[idx][2];
		res[3] = cellv[idx][3];
		res[4] = cellv[idx][4];
	
		return res;
	}
	
	/**
	 * Display name for a metric() value in the table title; accuracy, precision, recall and
	 * specificity appear as given, and any unknown name falls back to "F1".
	 */
	private static String getConfusionMatrixMetricName(String metric){
		switch(metric){
			case BIN_F1: return "F1";
			case BIN_F2: return "F2";
			case BIN_F0POINT5: return "F0point5";
			case BIN_ACCURACY: 
			case BIN_PRECISION: 
			case BIN_RECALL: 
			case BIN_SPECIFICITY: return metric;
			case BIN_MCC: return "absolute MCC (Matthews correlation coefficient)";
			case BIN_MIN_PER_CLASS_ACCURACY: return "minimum per class accuracy";
			case BIN_MEAN_PER_CLASS_ACCURACY: return "mean per class accuracy";
			case BIN_TNS: return "true negatives";
			case BIN_FNS: return "false negatives";
			case BIN_FPS: return "false positives";
			case BIN_TPS: return "true positives";
			case BIN_TNR: return "true negative rate";
			case BIN_FNR: return "false negative rate";
			case BIN_FPR: return "false positive rate";
			case BIN_TPR: return "true positive rate";
			default: return "F1";
		}
	}
	
	/**
	 * Prints a confusion matrix for one metric set. type picks the default title and the error for
	 * a missing set: 1 training, 2 validation, 3 cross-validation, anything else test. A binomial
	 * matrix can be rebuilt from one threshold row, chosen by threshold() or by the maximum of
	 * metric(); multinomial sets accept neither. Classes are split into column blocks that fit
	 * c(linesize), each block reprinting every actual-class row with its slice of predicted
	 * columns, optional total, error and rate columns and an optional total row.
	 */
	private static int doEstat_confusionmat(StH2OMetric stmm, String cmd, int type,
			double threshold, String metric, String title, String[] labels, boolean browtotals,
			 boolean bcoltotals, boolean berrors, boolean brate){
		if (stmm==null) {
			// A null set means the requested metrics were never computed; the message depends on
			// which set was asked for.
			if (type==1) {
				return StH2OUtil.estatOnlyAvailable("confusionmatrix", "classification");
			}
			else if (type==2) {
				return StH2OUtil.validationNotPerformed();
			}
			else if (type==3) {
				return StH2OUtil.cvNotPerformed();
			}
			else {
				return StH2OUtil.testFrameNotSpecified(cmd);
			}
			
		}
		if (stmm instanceof StH2OBinomialMetric || stmm instanceof StH2OMultinomialMetric) {
			if (stmm instanceof StH2OMultinomialMetric) {
				// threshold is negative when not given, so any non-negative value counts as a
				// request.
				if (threshold>=0){
					return StH2OUtil.optionOnlyAvailable("threshold()", "binomial classification");
				}
				if (metric!=null){
					return StH2OUtil.optionOnlyAvailable("metric()", "binomial classification");
				}
			}
			else {
				// metric() is checked against the eighteen BIN_ names before any table work, so a
				// bad name returns 198 with no output.
				if (metric!=null &&
					!metric.equals(BIN_F1) && 
					!metric.equals(BIN_F2) &&
					!metric.equals(BIN_F0POINT5) &&
					!metric.equals(BIN_ACCURACY) &&
					!metric.equals(BIN_PRECISION) &&
					!metric.equals(BIN_RECALL) &&
					!metric.equals(BIN_SPECIFICITY) &&
					!metric.equals(BIN_MCC) &&
					!metric.equals(BIN_MIN_PER_CLASS_ACCURACY) &&
					!metric.equals(BIN_MEAN_PER_CLASS_ACCURACY) &&
					!metric.equals(BIN_TNS) &&
					!metric.equals(BIN_FNS) &&
					!metric.equals(BIN_FPS) &&
					!metric.equals(BIN_TPS) &&
					!metric.equals(BIN_TNR) &&
					!metric.equals(BIN_FNR) &&
					!metric.equals(BIN_FPR) &&
					!metric.equals(BIN_TPR)
					) {
				SFIToolkit.errorln("invalid option {bf:metric()}; the value must be one of {bf:f1}, {bf:f2}, {bf:f0point5}, {bf:accuracy}, {bf:precision}, {bf:recall}, {bf:specificity}, {bf:absolute_mcc}, {bf:min_per_class_accuracy}, {bf:mean_per_class_accuracy}, {bf:tns}, {bf:fns}, {bf:fps}, or {bf:tps}, {bf:tnr}, {bf:fnr}, {bf:fpr}, or {bf:tpr}");
				return 198;
				}
			}

			// The domain is copied so user labels can replace class names by position without
			// touching the metric object; extra labels are ignored and classes without a label
			// keep their name.
			String[] clslbls = stmm.getDomain();
			String[] domain = new String[clslbls.length];
			for (int i=0; i<clslbls.length; i++){
				domain[i] = clslbls[i];
			}
			if (labels!=null){
				for (int i=0; i<labels.length && i<domain.length; i++){
					domain[i] = labels[i];
				}
			}
			int nclasses = domain.length;
			// e(depcol) labels the first column and sets its width through getFirstColWidth.
			String depcol = Macro.getGlobal("e(depcol)");
			double[][] confval = null;
			double threshval = -1;
			double[] mvalues = null;
			
			// Without threshold() or metric() the stored matrix is used as is; for two classes the
			// F1-maximizing threshold is still looked up, only for the title.
			if (threshold<0 && metric==null) {
				confval = stmm.getCm();
				
				if (nclasses==2) {
					mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric)stmm).getThreshmetric(), -1, BIN_F1);
					threshval = mvalues[0];
				}
				
			}
			else{
				// The 2x2 matrix is rebuilt from the chosen row with actual classes as rows and
				// predicted classes as columns, negatives first.
				mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric)stmm).getThreshmetric(), threshold, metric);
		
				confval = new double[2][2];
				confval[0][0] = mvalues[1]; // TN
				confval[0][1] = mvalues[3]; // FP
				confval[1][0] = mvalues[2]; // FN
				confval[1][1] = mvalues[4]; // TP
				
				threshval = mvalues[0];
			}

			int firstcolwidth = getFirstColWidth(depcol, domain);
			  
			// Optional trailing columns take zero width when switched off, which leaves room for
			// more class columns.
			int totalwidth = 10;
			if (!bcoltotals) totalwidth=0;
			int errwidth = 10;
			if (!berrors) errwidth= 0;
			int ratewidth = 7;
			if (!brate) ratewidth = 0;
			
			int colwidth = 9;
			int vbarwidth = 4;
			int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
			// Class columns are colwidth+1 = 10 wide; e.g. linesize 80, first column 5 and all
			// extras on give (80-5-10-10-7-4)/10 = 4 classes per block.
			int ninc = (linesize - firstcolwidth-totalwidth-errwidth-ratewidth-vbarwidth)/(colwidth+1);
			if (ninc>nclasses)ninc=nclasses;
		
			int ntab=0;
			// Ceiling division: 6 classes at 4 per block give 2 blocks.
			if (nclasses/ninc*ninc<nclasses) {
				ntab= nclasses/ninc+1;
			}
			else {
				ntab = nclasses/ninc;
			}
			
			double[] rowtotal = new double[nclasses];
			double[] coltotal = new double[nclasses];
			double[] rowerr = new double[nclasses];
			int nrow = confval.length;
			int ncol = confval[0].length;
			double rowerrsum = 0d;
			double rowtotalsum = 0d;
			// Row sums are actual-class totals and the off-diagonal entries of a row are its
			// errors, so the rate is errors over total.
			for (int i=0; i<nrow; i++) {
				rowtotal[i] = 0;
				rowerr[i] = 0d;
				for (int j=0; j<ncol; j++) {
					rowtotal[i]+= confval[i][j];
					if (i!=j) rowerr[i]+=confval[i][j];
				}
				rowerrsum+=rowerr[i];
				rowtotalsum+=rowtotal[i];
			}
			
			// Column sums are predicted-class totals, printed in the optional bottom Total row.
			for (int j=0; j<ncol; j++) {
				coltotal[j] = 0d;
				for (int i=0; i<nrow; i++) {
					coltotal[j] += confval[i][j];
				}
			}
			StH2OUtil.newline();
			if (type==1) {
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Training confusion matrix");
				}
			}
			else if (type==2) {
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Validation confusion matrix");
				}
			}
			else if (type==3) {
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Cross-validation confusion matrix");
				}
			}
			else {
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Test confusion matrix");
				}
			}
			// The threshold suffix appears only for two-class matrices with the default title; a
			// custom title suppresses it.
			if (title==null) {
				if (nclasses==2) {
					if(threshold<0 && metric==null) {
						StH2OUtil.text(" with threshold ");
						StH2OUtil.text(SFIToolkit.formatValue(threshval, "%6.0g").trim(),true);
						StH2OUtil.textln(" that maximizes F1");
					}
					else if(threshold>=0){
						StH2OUtil.text(" with threshold ");
						StH2OUtil.textln(SFIToolkit.formatValue(threshval, "%6.0g").trim(),true);
					}
					else {
						StH2OUtil.text(" with threshold ");
						StH2OUtil.text(SFIToolkit.formatValue(threshval, "%6.0g").trim(),true);
						StH2OUtil.textln(" that maximizes "+getConfusionMatrixMetricName(metric));
					}
				}
				else {
					StH2OUtil.newline();
				}
			}
			else {
				StH2OUtil.newline();
			}
			StH2OUtil.newline();
			// Each block covers classes start to end-1 as columns, while every block repeats all
			// actual-class rows.
			for (int block=0; block<ntab; block++) {
				int start = block*ninc;
				int end = ((block+1)*ninc>domain.length)? domain.length:(block+1)*ninc;
				StH2OUtil.dupblnk(firstcolwidth, true);
				// Centres the 9-character "predicted" over the block: 4 columns give (40-9+2)/2 =
				// 16 blanks.
				StH2OUtil.dupblnk((((end-start)*(colwidth+1)-9+2)/2), false);
				StH2OUtil.textln("predicted");
				StH2OUtil.text(StH2OUtil.getFormatNameByWidth(depcol, firstcolwidth, false), firstcolwidth);
				StH2OUtil.vbar();
				for (int j=start; j<end; j++) {
					StH2OUtil.text(StH2OUtil.getFormatNameByWidth(domain[j], colwidth, false), colwidth+1);
					if (j==end-1) StH2OUtil.vbar();
				}
				if (bcoltotals) StH2OUtil.text("Total", totalwidth);
				if (berrors) StH2OUtil.text("Error", errwidth);
				if (brate) StH2OUtil.text("Rate", ratewidth);
				StH2OUtil.newline();
				// A different border code is passed to line when no trailing column follows the
				// class columns.
				if (!bcoltotals && !berrors && !brate)  StH2OUtil.line(firstcolwidth+1, (end-start)*(colwidth+1)+1, 
						totalwidth+errwidth+ratewidth, 1);
				else StH2OUtil.line(firstcolwidth+1, (end-start)*(colwidth+1)+1, 
						totalwidth+errwidth+ratewidth, 4);
				StH2OUtil.newline();
				// Row labels use the possibly relabelled domain, fitted to the first-column width.
				for (int i=0; i<nclasses; i++) {
					StH2OUtil.text(StH2OUtil.getFormatNameByWidth(domain[i], firstcolwidth, false), firstcolwidth);
					StH2OUtil.vbar();
					for (int j=start; j<end; j++) {
						StH2OUtil.text(SFIToolkit.formatValue(confval[i][j], "%9.0f"), colwidth+1,true);
						if (j==end-1) StH2OUtil.vbar();
					}
					
					// A row without observations has no defined rate, so the missing value is
					// shown instead of dividing by zero; total and error still print.
					if (Math.abs(rowtotal[i])<1e-3) {
						if (bcoltotals) StH2OUtil.text(SFIToolkit.formatValue(rowtotal[i], "%9.0f"), totalwidth,true);
						if (berrors) StH2OUtil.text(SFIToolkit.formatValue(rowerr[i], "%9.0f"), errwidth, true);
						if (brate) StH2OUtil.text(SFIToolkit.formatValue(Missing.getValue(), "%6.0g"), ratewidth, true);
					}
					else{
						if (bcoltotals) StH2OUtil.text(SFIToolkit.formatValue(rowtotal[i], "%9.0f"), totalwidth,true);
						if (berrors) StH2OUtil.text(SFIToolkit.formatValue(rowerr[i], "%9.0f"), errwidth, true);
						if (brate) StH2OUtil.text(SFIToolkit.formatValue(rowerr[i]/rowtotal[i], "%6.0g"), ratewidth, true);
					}						
					StH2OUtil.newline();	
				}
				// browtotals controls the bottom row of column totals, while bcoltotals controls
				// the Total column of row totals.
				if (!browtotals) {
					if (!bcoltotals && !berrors && !brate)
						StH2OUtil.line(firstcolwidth+1, (end-start)*(colwidth+1)+1, 
								totalwidth+errwidth+ratewidth, 3);
					else 
						StH2OUtil.line(firstcolwidth+1, (end-start)*(colwidth+1)+1, 
							totalwidth+errwidth+ratewidth, 2);
				}
				else{
					StH2OUtil.line(firstcolwidth+1, (end-start)*(colwidth+1)+1, 
							totalwidth+errwidth+ratewidth, 4);
				}
				StH2OUtil.newline();
				if (browtotals) {
					StH2OUtil.text("Total", firstcolwidth);
					StH2OUtil.vbar();
					for (int j=start; j<end; j++) {
						StH2OUtil.text(SFIToolkit.formatValue(coltotal[j], "%9.0f"), colwidth+1,true);
						if (j==end-1) StH2OUtil.vbar();
					}
					// The corner cells give the grand total, total errors and overall error rate.
					if (bcoltotals) StH2OUtil.text(SFIToolkit.formatValue(rowtotalsum, "%9.0f"), totalwidth,true);
					if (berrors) StH2OUtil.text(SFIToolkit.formatValue(rowerrsum, "%9.0f"), errwidth, true);
					if (brate) StH2OUtil.text(SFIToolkit.formatValue(rowerrsum/rowtotalsum, "%6.0g"), ratewidth, true);
					
					StH2OUtil.newline();
				}
				
				// two newlines for each row table
				StH2OUtil.newline();
				StH2OUtil.newline();
			}

		}
		else {
			// Metric sets of any other kind, such as regression, have no confusion matrix.
			return StH2OUtil.estatOnlyAvailable("confusionmatrix", "classification");
		}
		return 0;
	}

	/**
	 * display confusion matrix based on training, validation, cross validation or test frame dataset
	 * @param stcluster current h2o cluster
	 * @param valid  whether validation dataset is true or not specified
	 * @param cv  whether cross validation is specified
	 * @param test whether test frame specified
	 * @param threshold threshold
	 * @param metric metric used for finding the optimal confusion matrix
	 * @param title customized title
	 * @param labels labels
	 * @param browtotals whether includes row totals in the table
	 * @param bcoltotals whether includes column totals in the table
	 * @param berrors whether includes error column in the table
	 * @param brate whether includes error rate column in the table
	 * @return return code (=0 if successful)
	 */
	public static int doEstatConfusionMatrix(StH2OCluster stcluster, boolean valid, boolean cv, boolean test, 
			double threshold, String metric, String title, String[] labels, boolean browtotals, 
			boolean bcoltotals, boolean berrors, boolean brate) {
		// The set is chosen by flag in the order valid, cv, test, with training when none is set;
		// only the first true flag counts, and type 1 to 4 tells the printer which set it got.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_confusionmat(drf.getTrainMetric(), estcmd, 1,  threshold, metric, 
						title, labels,
						browtotals, bcoltotals, berrors, brate);
			}
			else if (valid) {
				return doEstat_confusionmat(drf.getValidMetric(), estcmd, 2,  threshold, metric, 
						title, labels, 
						browtotals, bcoltotals, berrors, brate);
			}
			else if (cv) {
				return doEstat_confusionmat(drf.getCvMetric(), estcmd, 3,  threshold, metric, 
						title, labels, 
						browtotals, bcoltotals, berrors, brate);
			}
			else if (test) {
				return doEstat_confusionmat(drf.getTestMetric(), estcmd, 4,  threshold, metric, title, labels, 
						browtotals, bcoltotals, berrors, brate);
			}
		}
		else if (estcmd.equals("h2ogbm")) {
			// The GBM branch uses the same flag order and types as the random forest branch.
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_confusionmat(gbm.getTrainMetric(), estcmd, 1,  threshold, metric, title, labels, 
						browtotals, bcoltotals, berrors, brate);
			}
			else if (valid) {
				return doEstat_confusionmat(gbm.getValidMetric(), estcmd, 2,  threshold, metric,
						title, labels, 
						browtotals, bcoltotals, berrors, brate);
			}
			else if (cv) {
				return doEstat_confusionmat(gbm.getCvMetric(), estcmd, 3,  threshold, metric, 
						title, labels, 
						browtotals, bcoltotals, berrors, brate);
			}
			else if (test) {
				return doEstat_confusionmat(gbm.getTestMetric(), estcmd, 4,  threshold, metric, title, labels, 
						browtotals, bcoltotals, berrors, brate);
			}
		}
		else{
			return StH2OUtil.postestimationNotValid("estat confusionmatrix");
		}
		return 0;
	}

	/**
	 * Prints the top-k hit-ratio table of a multinomial set, one row per k from 1; type picks the
	 * default title and the missing-set error as in doEstat_confusionmat.
	 */
	private static int doEstat_hitratio(StH2OMetric stmm, String cmd, int type, String title){
		if (stmm==null) {
			if (type==1) {
				return StH2OUtil.estatOnlyAvailable("hitratio", "multinomial classification");
			}
			else if (type==2) {
				return StH2OUtil.validationNotPerformed();
			}
			else if (type==3) {
				return StH2OUtil.cvNotPerformed();
			}
			else {
				return StH2OUtil.testFrameNotSpecified(cmd);
			}
		}
		if (stmm instanceof StH2OMultinomialMetric) {
			StH2OUtil.newline();
			if (type==1) {
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Training hit-ratio table");
				}
			}
			else if (type==2) {
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Validation hit-ratio table");
				}
			}
			else if (type==3){
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Cross-validation hit-ratio table");
				}
			}
			else{
				if (title!=null) {
					StH2OUtil.text(title);
				}
				else{
					StH2OUtil.text("Test hit-ratio table");
				}
			}
			StH2OUtil.newline();
			int firstcolwidth = 6;
			int colwidth = 9;
			StH2OUtil.divider(firstcolwidth-1, colwidth+2, 1);
			StH2OUtil.newline();
			StH2OUtil.text("k", firstcolwidth-1);
			StH2OUtil.vbar();
			StH2OUtil.text("hit_ratio", colwidth+2);
			StH2OUtil.newline();
			StH2OUtil.divider(firstcolwidth-1, colwidth+2, 2);
			StH2OUtil.newline();

			// Entry i of getTop_hit is shown as k = i+1.
			float[] hr = stmm.getTop_hit();
			for (int i=0; i<hr.length; i++){
				StH2OUtil.text(SFIToolkit.formatValue(i+1, "%5.0g"), firstcolwidth-1);
				StH2OUtil.vbar();
				StH2OUtil.text(SFIToolkit.formatValue(hr[i], "%9.0g"), colwidth+2);
				StH2OUtil.newline();
			}
			StH2OUtil.divider(firstcolwidth-1, colwidth+2, 3);
			StH2OUtil.newline();
		}
		else {
			return StH2OUtil.estatOnlyAvailable("hitratio", "multinomial classification");
		}
		return 0;
	}

	/**
	 * display hit ratio table
	 * @param stcluster current h2o cluster
	 * @param valid whether validation dataset is true or not specified
	 * @param cv whether cross validation is specified
	 * @param test whether test frame has been specified
	 * @param title customized title
	 * @return return code (=0 if successful)
	 */
	public static int doEstatHitRatio(StH2OCluster stcluster, boolean valid, boolean cv, boolean test, String title) {

		// Same flag order as doEstatConfusionMatrix: valid, then cv, then test, otherwise
		// training.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_hitratio(drf.getTrainMetric(), estcmd, 1, title);
			}
			else if (valid) {
				return doEstat_hitratio(drf.getValidMetric(), estcmd, 2, title);
			}
			else if (cv) {
				return doEstat_hitratio(drf.getCvMetric(), estcmd, 3, title);
			}
			else if (test) {
				return doEstat_hitratio(drf.getTestMetric(), estcmd, 4, title);
			}
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_hitratio(gbm.getTrainMetric(), estcmd, 1, title);
			}
			else if (valid) {
				return doEstat_hitratio(gbm.getValidMetric(), estcmd, 2, title);
			}
			else if (cv) {
				return doEstat_hitratio(gbm.getCvMetric(), estcmd, 3, title);
			}
			else if (test) {
				return doEstat_hitratio(gbm.getTestMetric(), estcmd, 4, title);
			}
		}
		else{
			return StH2OUtil.postestimationNotValid("estat hitratio");
		}
		
		return 0;
	}
	
	/**
	 * Shows or stores the cross-validation summary; a null table means cross-validation was not
	 * run. Displayed columns are 12 wide and come in blocks; e.g. linesize 80 and 10-character
	 * metric names give (80-10-2)/12 = 5 columns per block, so 10 columns need 2 blocks.
	 */
	private static int doEstat_cvsummary(StH2OTwoDimTable sttdt, String title,
			boolean replace) {
		if (sttdt==null) {
			return StH2OUtil.cvNotPerformed();
		}
		String[] rowh = sttdt.getRowHeaders();
		String[] colh = sttdt.getColHeaders();
		double[][] cellv = sttdt.getCellValues();
		if (!replace) {
			int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
			int firstcolwidth = getRowHeaderWidth(rowh);
			int colwidth = 12;
			int ncol_to_show = (linesize - firstcolwidth-2) / colwidth;
			int block = colh.length/ncol_to_show;
			// Ceiling division, so a partial last block is still printed.
			if (block*ncol_to_show<colh.length) block++;
			
			StH2OUtil.newline();
			if (title!=null) {
				StH2OUtil.textln(title);
			}
			else{
				StH2OUtil.textln("Cross-validation summary");
			}
	
			for (int i=0; i<block; i++) {
				int start = i*ncol_to_show;
				int end = (i+1)*ncol_to_show;
				if (end>colh.length) {
					end = colh.length;
				}
				
				int totalwidth = (end-start)*colwidth;
				StH2OUtil.divider(firstcolwidth, totalwidth, 1);
				StH2OUtil.newline();
				StH2OUtil.text("Metric", firstcolwidth);
				StH2OUtil.vbar();
				for (int j=start; j<end; j++) {
					StH2OUtil.text(colh[j], colwidth);
				}
				StH2OUtil.newline();
				StH2OUtil.divider(firstcolwidth, totalwidth, 2);
				StH2OUtil.newline();
				
				for (int k=0; k<rowh.length; k++){
					StH2OUtil.text(rowh[k], firstcolwidth);
					StH2OUtil.vbar();
					for (int j=start; j<end; j++) {
						StH2OUtil.text(SFIToolkit.formatValue(cellv[k][j],"%8.0g"), colwidth,true);
					}
					StH2OUtil.newline();
				}	
				StH2OUtil.divider(firstcolwidth, totalwidth, 3);
				StH2OUtil.newline();
				StH2OUtil.newline();
			}
		}
		else {
			// With replace the table goes into the current dataset: one observation per metric
			// row, a 9-character string variable metric, then one variable per column typed int or
			// double from the column types.
			Data.setObsTotal(cellv.length);
			String[] colTypes = sttdt.getColTypes();
			Data.addVarStr("metric", 9);
			for (int i=0; i<rowh.length; i++) {
				Data.storeStr(1, i+1, rowh[i]);
			}
			
			for (int i=0; i<colh.length; i++) {
				if (colTypes[i].equals("int")) {
					Data.addVarInt(StH2OFrameUtil.makeColName(colh[i]));
				}
				else {
					Data.addVarDouble(StH2OFrameUtil.makeColName(colh[i]));
				}
				for (int j=0; j<cellv.length; j++) {
					// Variable 1 is metric, so table column i is stored as variable i+2.
					Data.storeNum(i+2, j+1,cellv[j][i]);
				}
			}
		}
		
		return 0;
	}

	/**
	 * display or store cross validation summary
	 * (cross validation only)
	 * @param stcluster current h2o cluster
	 * @param title customized title
	 * @param replace whether replace current frame
	 * @return return code (=0 if successful)
	 */
	public static int doEstatCVSummary(StH2OCluster stcluster, String title, boolean replace) {
		// Dispatches on e(cmd); a model trained without cross-validation reaches doEstat_cvsummary
		// with a null table and gets its error there.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doEstat_cvsummary(drf.getCvsummary(), title, replace);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doEstat_cvsummary(gbm.getCvsummary(), title, replace);
		}
		else{
			return StH2OUtil.postestimationNotValid("estat cvsummary");
		}
	}
	
	/**
	 * Shows or stores the gains/lift table of a binomial set. Column 0 is repeated at the left of
	 * every block and the other columns are split into blocks that fit c(linesize). The plan is a
	 * string of "start end" pairs joined by ';'; e.g. header widths 11 (13 with the gap), maxwidth
	 * 69 and columns 1 to 8 give running sums reaching 78 at column 6, so splits becomes "1 5;6
	 * 8".
	 */
	private static int doEstat_gainslift(StH2OMetric stmm, String cmd, int type,
			String title, boolean replace) {
		StH2OTwoDimTable sttdt = null;
		if (stmm==null) {
			if (type==1) {
				return StH2OUtil.estatOnlyAvailable("gainslift", "binomial classification");
			}
			else if (type==2) {
				return StH2OUtil.validationNotPerformed();
			}
			else if (type==3) {
				return StH2OUtil.cvNotPerformed();
			}
			else {
				return StH2OUtil.testFrameNotSpecified(cmd);
			}
		}
		if (stmm instanceof StH2OBinomialMetric) {
			sttdt = ((StH2OBinomialMetric)stmm).getGainslift();
			
			String[] colh = sttdt.getColHeaders();
			// copyOfRange over the full range is a plain copy of the headers.
			String[] dispouth = Arrays.copyOfRange(colh, 0, colh.length);
			double[][] cellv = sttdt.getCellValues();
			if (!replace) {
				String[][] outheader = getOutputHeaders(dispouth);
				int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
				int firstcolwidth = outheader[0][0].length();
				int maxwidth = linesize - firstcolwidth;
				int maxr = outheader[0].length;
				String splits = "1 ";
				int totalwidth = 0;
				for (int i=1; i<dispouth.length; i++){
					totalwidth += outheader[i][0].length()+2;
					// Reaching maxwidth closes the open block at i-1 and opens one at i, whose
					// width restarts the sum; the last column always closes the final block.
					if (totalwidth >= maxwidth) {
						splits = splits+(i-1)+";"+i+" ";
						 if (i==dispouth.length-1) splits = splits + i;
						 else totalwidth = outheader[i][0].length()+2;
					}
					else {
						if (i==dispouth.length-1) splits = splits + i;
					}
				}
				
				StH2OUtil.newline();
				if (type==1) {
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Training gains/lift table");
					}
				}
				else if (type==2) {
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Validation gains/lift table");
					}
				}
				else if (type==3){
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Cross-validation gains/lift table");
					}
				}
				else{
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Test gains/lift table");
					}
				}
				String[] sp = splits.trim().split(";");
				for (int i=0; i<sp.length; i++) {
					String[] np = sp[i].split(" ");
					int start = Integer.parseInt(np[0]);
					int end = Integer.parseInt(np[1]);
			
					// Block width is the leading column plus each shown column and its two-space
					// gap, used for the horizontal rules.
					totalwidth = outheader[0][0].length();
					for (int k=start; k<=end; k++){
						totalwidth = totalwidth+2+outheader[k][0].length();
					}
					StH2OUtil.lineln(totalwidth);
					for (int j=0; j<maxr; j++){
						// Header lines blank across this block's columns are skipped, so short
						// headers leave no empty rows.
						if(!checkEmptyRow(j, start, end, outheader)) {
							StH2OUtil.text(outheader[0][j]);
							for (int k=start; k<=end; k++){
								StH2OUtil.text("  "+outheader[k][j]);
							}
							StH2OUtil.newline();
						}
					}
					StH2OUtil.lineln(totalwidth);
					for (int j=0; j<cellv.length; j++){
						StH2OUtil.text(SFIToolkit.formatValue(cellv[j][0],"%9.0g"), outheader[0][0].length(),true);
						for (int k=start; k<=end; k++){
							StH2OUtil.text(SFIToolkit.formatValue(cellv[j][k],"%9.0g"), outheader[k][0].length()+2,true);
						}					
						StH2OUtil.newline();
					}
		
					StH2OUtil.lineln(totalwidth);
					StH2OUtil.newline();
				}
			}
			else {
				// replace writes every column, column 0 included, as variable i+1 of the current
				// dataset.
				Data.setObsTotal(cellv.length);
				String[] colTypes = sttdt.getColTypes();
				for (int i=0; i<colh.length; i++) {
					if (colTypes[i].equals("int")) {
						Data.addVarInt(StH2OFrameUtil.makeColName(colh[i]));
					}
					else {
						Data.addVarDouble(StH2OFrameUtil.makeColName(colh[i]));
					}
					for (int j=0; j<cellv.length; j++) {
						Data.storeNum(i+1, j+1,cellv[j][i]);
					}
				}
			}
		}
		else {
			return StH2OUtil.estatOnlyAvailable("gainslift", "binomial classification");
		}
		return 0;
	}

	/**
	 * display or store gains/lift table to current frame
	 * (binomial classification only)
	 * @param stcluster current h2o cluster
	 * @param valid  whether validation dataset is true or not specified
	 * @param cv  whether cross validation is specified
	 * @param test whether test frame has been specified
	 * @param title customized title
	 * @param replace if true store gains/lift table to current frame
	 * @return return code (=0 if successful)
	 */
	public static int doEstatGainsLift(StH2OCluster stcluster, boolean valid, boolean cv, boolean test,
			String title, boolean replace) {
		// Same flag order as the other estat dispatchers: valid, then cv, then test, otherwise
		// training.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_gainslift(drf.getTrainMetric(), estcmd, 1, title, replace);
			}
			else if (valid) {
				return doEstat_gainslift(drf.getValidMetric(), estcmd, 2, title, replace);
			}
			else if (cv) {
				return doEstat_gainslift(drf.getCvMetric(), estcmd, 3, title, replace);
			}
			else if (test) {
				return doEstat_gainslift(drf.getTestMetric(), estcmd, 4, title, replace);
			}
			
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_gainslift(gbm.getTrainMetric(), estcmd, 1, title, replace);
			}
			else if (valid) {
				return doEstat_gainslift(gbm.getValidMetric(), estcmd, 2, title, replace);
			}
			else if (cv) {
				return doEstat_gainslift(gbm.getCvMetric(), estcmd, 3, title, replace);
			}
			else if (test) {
				return doEstat_gainslift(gbm.getTestMetric(), estcmd, 4, title, replace);
			}
		}
		else {
			return StH2OUtil.postestimationNotValid("estat gainslift");
		}
		
		return 0;
	}
	
	// index of the threshold closest to the given value
	private static int getMetricIndex(double[] ths, double threshold) {
		int nths = ths.length;
		int idx = 0;
		double diff = Math.abs(ths[0]-threshold);
		for (int i=1; i<nths; i++) {
			// Strict < keeps the earliest row on ties; e.g. thresholds 0.9, 0.5, 0.1 and a target
			// of 0.3 give distances 0.6, 0.2, 0.2 and index 1.
			if (Math.abs(ths[i]-threshold)<diff) {
				diff = Math.abs(ths[i]-threshold);
				idx = i;
			}
		}
		return idx;
	}
	
	/**
	 * Reports binomial threshold metrics in one of three modes: every row of the threshold table
	 * (ball), the rows nearest to given thresholds, or, when neither is given, the maximum of each
	 * metric with its threshold. All eighteen metrics are derived per row from the counts in
	 * columns 1 to 4 with the formulas of getConfusionMatrixMetrics. The first two modes can write
	 * their rows into the current dataset with replace; the maximum mode only prints.
	 */
	private static int doEstat_metric(StH2OMetric stmm, String cmd, int type,  double[] thresholds,
			boolean ball, boolean bindex, String title, boolean replace) {
		StH2OTwoDimTable sttdt = null;
		
		if (stmm==null) {
			if (type==1) {
				return StH2OUtil.estatOnlyAvailable("metric", "binomial classification");
			}
			else if (type==2) {
				return StH2OUtil.validationNotPerformed();
			}
			else if (type==3) {
				return StH2OUtil.cvNotPerformed();
			}
			else {
				return StH2OUtil.testFrameNotSpecified(cmd);
			}
		}
		if (stmm instanceof StH2OBinomialMetric) {
			sttdt = ((StH2OBinomialMetric)stmm).getThreshmetric();
			
			double[][] cellv = sttdt.getCellValues();
			double[] ths = new double[cellv.length];
			for (int i=0;i<cellv.length; i++){
				ths[i] = cellv[i][0];
			}	
			int nrow = ths.length;
			
			double[] f1 = new double[nrow];
			double[] f2 = new double[nrow];
			double[] f0point5 = new double[nrow];
			double[] accuracy = new double[nrow];
			double[] precision = new double[nrow];
			double[] recall = new double[nrow];
			double[] specificity = new double[nrow];
			double[] absolute_mcc = new double[nrow];
			double[] min_per_class_accuracy = new double[nrow];
			double[] mean_per_class_accuracy= new double[nrow];
			double[] tns= new double[nrow];
			double[] fns= new double[nrow];
			double[] fps= new double[nrow];
			double[] tps= new double[nrow];
			double[] tnr= new double[nrow]; // true negative rate = specificity
			double[] fnr= new double[nrow];
			double[] fpr= new double[nrow];
			double[] tpr= new double[nrow]; // true positive rate = recall / hit ratio
					
			// Maxima start at -1 so the first non-negative value of each metric replaces them;
			// indices default to row 0.
			double max_f1 = -1;
			int max_f1_idx = 0;
			double max_f2 = -1;
			int max_f2_idx = 0;
			double max_f0point5 = -1;
			int max_f0point5_idx = 0;
			double max_accuracy = -1;
			int max_accuracy_idx = 0;
			double max_precision = -1;
			int max_precision_idx = 0;
			double max_recall = -1;
			int max_recall_idx = 0;
			double max_specificity = -1;
			int max_specificity_idx = 0;
			double max_absolute_mcc = -1;
			int max_absolute_mcc_idx = 0;
			double max_min_per_class_accuracy = -1;
			int max_min_per_class_accuracy_idx = 0;
			double max_mean_per_class_accuracy = -1;
			int max_mean_per_class_accuracy_idx = 0;
			double max_tns = -1;
			int max_tns_idx = 0;
			double max_fns = -1;
			int max_fns_idx = 0;
			double max_fps = -1;
			int max_fps_idx = 0;
			double max_tps = -1;
			int max_tps_idx = 0;
			double max_tnr = -1;
			int max_tnr_idx = 0;
			double max_fnr = -1;
			int max_fnr_idx = 0;
			double max_fpr = -1;
			int max_fpr_idx = 0;
			double max_tpr = -1;
			int max_tpr_idx = 0;
			
			for (int i=0;i<nrow; i++){
				tns[i] = cellv[i][1];
				fns[i] = cellv[i][2];
				fps[i] = cellv[i][3];
				tps[i] = cellv[i][4];
				
				fpr[i]=fps[i]/(fps[i]+tns[i]);
				tnr[i]=1-fpr[i];
				
				tpr[i]=tps[i]/(tps[i]+fns[i]);
				fnr[i]=1-tpr[i];
				
				precision[i]=tps[i]/(tps[i]+fps[i]);
				recall[i]=tps[i]/(tps[i]+fns[i]);
				f1[i]=(1+Math.pow(1, 2))* ((precision[i]*recall[i])/((Math.pow(1, 2)*precision[i])+recall[i]));
				f2[i]=(1+Math.pow(2, 2))* ((precision[i]*recall[i])/((Math.pow(2, 2)*precision[i])+recall[i]));
				f0point5[i]=(1+Math.pow(0.5, 2))* ((precision[i]*recall[i])/((Math.pow(0.5, 2)*precision[i])+recall[i]));
				accuracy[i]=(tps[i]+tns[i])/(tps[i]+tns[i]+fps[i]+fns[i]);
				specificity[i]= tns[i]/(tns[i]+fps[i]);
				
				if (Math.abs((tps[i]+fps[i])*(tps[i]+fns[i])*(tns[i]+fps[i])*(tns[i]+fns[i]))<0.000001) {
					absolute_mcc[i] = 0d;
				}
				else{
					absolute_mcc[i] = Math.abs(((tps[i]*tns[i])-(fps[i]*fns[i]))/
							Math.sqrt((tps[i]+fps[i])*(tps[i]+fns[i])*(tns[i]+fps[i])*(tns[i]+fns[i])));
				}
				
				min_per_class_accuracy[i] = (tnr[i]<tpr[i])? tnr[i]:tpr[i];
				mean_per_class_accuracy[i] = 0.5*(tps[i]/(tps[i]+fns[i])+tns[i]/(tns[i]+fps[i]));
				
				// Maxima are tracked only for the maximum mode; ties keep the earliest row and NaN
				// values are never taken.
				if (thresholds==null && !ball){
					if (max_f1<f1[i]) {
						max_f1 = f1[i];
						max_f1_idx = i;
					}
					if (max_f2<f2[i]) {
						max_f2 = f2[i];
						max_f2_idx = i;
					}
					if (max_f0point5<f0point5[i]) {
						max_f0point5 = f0point5[i];
						max_f0point5_idx = i;
					}
					if (max_accuracy<accuracy[i]) {
						max_accuracy = accuracy[i];
						max_accuracy_idx = i;
					}
					if (max_precision<precision[i]) {
						max_precision = precision[i];
						max_precision_idx = i;
					}
					if (max_recall<recall[i]) {
						max_recall = recall[i];
						max_recall_idx = i;
					}
					if (max_specificity<specificity[i]) {
						max_specificity = specificity[i];
						max_specificity_idx = i;
					}
					if (max_absolute_mcc<absolute_mcc[i]) {
						max_absolute_mcc = absolute_mcc[i];
						max_absolute_mcc_idx = i;
					}
					if (max_min_per_class_accuracy<min_per_class_accuracy[i]) {
						max_min_per_class_accuracy = min_per_class_accuracy[i];
						max_min_per_class_accuracy_idx = i;
					}
					if (max_mean_per_class_accuracy<mean_per_class_accuracy[i]) {
						max_mean_per_class_accuracy = mean_per_class_accuracy[i];
						max_mean_per_class_accuracy_idx = i;
					}
					if (max_tns<tns[i]) {
						max_tns = tns[i];
						max_tns_idx = i;
					}
					if (max_fns<fns[i]) {
						max_fns = fns[i];
						max_fns_idx = i;
					}
					if (max_fps<fps[i]) {
						max_fps = fps[i];
						max_fps_idx = i;
					}
					if (max_tps<tps[i]) {
						max_tps = tps[i];
						max_tps_idx = i;
					}
					if (max_tnr<tnr[i]) {
						max_tnr = tnr[i];
						max_tnr_idx = i;
					}
					if (max_fnr<fnr[i]) {
						max_fnr = fnr[i];
						max_fnr_idx = i;
					}
					if (max_fpr<fpr[i]) {
						max_fpr = fpr[i];
						max_fpr_idx = i;
					}
					if (max_tpr<tpr[i]) {
						max_tpr = tpr[i];
						max_tpr_idx = i;
					}
				}
			}
			
			StH2OUtil.newline();
			if (ball) {
				// Header cells for index, threshold and the eighteen metrics, three lines each and
				// bottom-aligned; entry k+2 labels metrics[k].
				String[][] outheader = {{"", "", "Index"}, {"", "", "Threshold"}, {"", "", "F1"},
						{"", "", "F2"}, {"", "", "F0point5"}, {"", "", "Accuracy"}, {"", "", "Precision"}
						, {"", "", "Recall"} , {"", "", "Specificity"}, {"","Absolute", "MCC"}, {"Min", "per class", "accuracy"}
						,{"Mean", "per class", "accuracy"}, {"True", "negative", "rate"}, {"False", "negative", "rate"},
						{"False", "positive", "rate"}, {"True", "positive", "rate"},{"", "True", "negatives"},
						{"", "False", "negatives"}, {"", "False", "positives"}, {"", "True", "positives"}};
				// metrics follows the header order from F1 onward, which also fixes the order of
				// the stored variables.
				double[][] metrics = {f1, f2, f0point5, accuracy, precision, recall, specificity, 
						absolute_mcc, min_per_class_accuracy, mean_per_class_accuracy, 
						tnr, fnr, fpr, tpr, tns, fns, fps, tps};

				if (!replace) {
					int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
					int firstcolwidth = 5;
					// Without bindex the index column takes no width at all.
					if (!bindex) firstcolwidth = 0;
					int secondcolwidth = 11;
					int first2colwidth = firstcolwidth+secondcolwidth;
					int maxwidth = linesize - first2colwidth;
					
					// One width per entry of metrics; e.g. linesize 80 leaves maxwidth 64, and the
					// running sums split the metrics into blocks 0-5, 6-10, 11-15 and 16-17.
					int[] colwidths = {8, 8, 10, 10, 11, 8, 13, 9, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11};
					int maxr = 3;
					String splits = "0 ";
					int totalwidth = 0;
					for (int i=0; i<colwidths.length; i++){
						totalwidth += colwidths[i];
						// As in doEstat_gainslift, reaching maxwidth closes the block at i-1; here
						// indices count from metrics[0] because index and threshold are always
						// shown.
						if (totalwidth >= maxwidth) {
							splits = splits+(i-1)+";"+i+" ";
							 if (i==colwidths.length-1) splits = splits + i;
							 else totalwidth = colwidths[i];
						}
						else {
							if (i==colwidths.length-1) splits = splits + i;
						}
					}
					
					if (type==1) {
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Training metrics");
						}
					}
					else if (type==2) {
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Validation metrics");
						}
					}
					else if (type==3){
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Cross-validation metrics");
						}
					}
					else{
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Test metrics");
						}
					}
					String[] sp = splits.trim().split(";");
					for (int i=0; i<sp.length; i++) {
						String[] np = sp[i].split(" ");
						int start = Integer.parseInt(np[0]);
						int end = Integer.parseInt(np[1]);
				
						totalwidth = first2colwidth;
						for (int k=start; k<=end; k++){
							totalwidth = totalwidth+colwidths[k];
						}
						StH2OUtil.lineln(totalwidth);
						for (int j=0; j<maxr; j++){
							// start+2 and end+2 map metric indices to header entries past index
							// and threshold, whose headers fill only the last line, so upper lines
							// print only when a metric header in the block uses them.
							if (!checkEmptyRow(j, start+2, end+2, outheader)) {
								if (bindex) StH2OUtil.text(outheader[0][j], firstcolwidth);
								StH2OUtil.text(outheader[1][j], secondcolwidth);
								for (int k=start; k<=end; k++){
									StH2OUtil.text(outheader[k+2][j], colwidths[k]);
								}
								StH2OUtil.newline();
							}
						}
						StH2OUtil.lineln(totalwidth);
						for (int j=0; j<metrics[0].length; j++){
							// The printed index is the 1-based row number in the threshold table.
							if (bindex) StH2OUtil.text(SFIToolkit.formatValue(j+1, "%5.0g"), firstcolwidth,true);
							StH2OUtil.text(SFIToolkit.formatValue(ths[j], "%6.0g"), secondcolwidth, true);
							for (int k=start; k<=end; k++){
								StH2OUtil.text(SFIToolkit.formatValue(metrics[k][j], "%6.0g"), colwidths[k], true);
							}					
							StH2OUtil.newline();
						}
			
						StH2OUtil.lineln(totalwidth);
						StH2OUtil.newline();
					}
				}
				else {
					// Stored variables: optional index, threshold, then the eighteen metrics in
					// metrics order; col counts 1-based variable positions, so bindex shifts all
					// of them by one.
					Data.setObsTotal(metrics[0].length);
					int col = 0;
					if(bindex){
						Data.addVarInt("index");
						col++;
						Data.setVarLabel(col, "Index");
					}
					
					Data.addVarDouble("threshold");
					col++;
					Data.setVarLabel(col, "Threshold");
					Data.addVarDouble("f1");
					col++;
					Data.setVarLabel(col, "F1");
					Data.addVarDouble("f2");
					col++;
					Data.setVarLabel(col, "F2");
					Data.addVarDouble("f0point5");
					col++;
					Data.setVarLabel(col, "F0point5");
					Data.addVarDouble("accuracy");
					col++;
					Data.setVarLabel(col, "Accuracy");
					Data.addVarDouble("precision");
					col++;
					Data.setVarLabel(col, "Precision");
					Data.addVarDouble("recall");
					col++;
					Data.setVarLabel(col, "Recall");
					Data.addVarDouble("specificity");
					col++;
					Data.setVarLabel(col, "Specificity");
					Data.addVarDouble("absolute_mcc");
					col++;
					Data.setVarLabel(col, "Absolute MCC");
					Data.addVarDouble("min_per_class_accuracy");
					col++;
					Data.setVarLabel(col, "Min per class accuracy");
					Data.addVarDouble("mean_per_class_accuracy");
					col++;
					Data.setVarLabel(col, "Mean per class accuracy");
					Data.addVarDouble("tnr");
					col++;
					Data.setVarLabel(col, "True negative rate");
					Data.addVarDouble("fnr");
					col++;
					Data.setVarLabel(col, "False negative rate");
					Data.addVarDouble("fpr");
					col++;
					Data.setVarLabel(col, "False positive rate");
					Data.addVarDouble("tpr");
					col++;
					Data.setVarLabel(col, "True positive rate");
					Data.addVarDouble("tns");
					col++;
					Data.setVarLabel(col, "True negatives");
					Data.addVarDouble("fns");
					col++;
					Data.setVarLabel(col, "False negatives");
					Data.addVarDouble("fps");
					col++;
					Data.setVarLabel(col, "False positives");
					Data.addVarDouble("tps");
					col++;
					Data.setVarLabel(col, "True positives");
					long obs = 0;
					for (int j=0; j<metrics[0].length; j++){
						obs = j+1;
						col=0;
						if(bindex){
							col++;
							Data.storeNum(col, obs, j+1);
						}
						col++;
						Data.storeNum(col, obs, ths[j]);
						for (int k=0; k<metrics.length; k++){
							col++;
							Data.storeNum(col, obs, metrics[k][j]);
						}
					}
				}
			}
			else if (thresholds!=null) {
				// get the index of thresholds
				int nindex = thresholds.length;
				int[] indices = new int[nindex];
				for (int i=0; i<nindex; i++) {
					// Each requested threshold maps to its nearest table row; two requests can map
					// to the same row.
					indices[i] = getMetricIndex(ths, thresholds[i]);
				}
				
				if (!replace) {
					if (type==1) {
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Training metrics for individual threshold(s)");
						}
					}
					else if (type==2) {
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Validation metrics for individual threshold(s)");
						}
					}
					else if (type==3){
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Cross-validation metrics for individual threshold(s)");
						}
					}
					else{
						if (title!=null) {
							StH2OUtil.textln(title);
						}
						else{
							StH2OUtil.textln("Test metrics for individual threshold(s)");
						}
					}
					
					int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
					int firstcolwidth = 23;
					int colwidth = 10;
					int maxwidth = linesize - firstcolwidth-2;		
					// Requested thresholds per block: e.g. linesize 80 gives (80-23-2)/10 = 5, so
					// 7 thresholds take blocks of 5 and 2.
					int ninc = maxwidth /colwidth;
					if (ninc>nindex) ninc =nindex;
					
					int ntab=0;
					if (nindex/ninc*ninc<nindex) {
						ntab= nindex/ninc+1;
					}
					else {
						ntab = nindex/ninc;
					}
					
					for (int block=0; block<ntab; block++) {
						int start = block*ninc;
						int end = ((block+1)*ninc>nindex)? nindex:(block+1)*ninc;
						StH2OUtil.divider(firstcolwidth, 1);
						for (int j=start; j<end; j++){
							StH2OUtil.line(colwidth);
						}
						StH2OUtil.newline();
						StH2OUtil.text("Metric/Threshold", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++) {
							// The header shows each requested threshold, while the values below
							// belong to its nearest stored row.
							StH2OUtil.text(SFIToolkit.formatValue(thresholds[j], "%6.0g"), colwidth);
						}
						StH2OUtil.newline();
						StH2OUtil.divider(firstcolwidth, 2);
						for (int j=start; j<end; j++){
							StH2OUtil.line(colwidth);
						}
						StH2OUtil.newline();
						StH2OUtil.text("F1", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(f1[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("F2", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(f2[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("F0point5", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(f0point5[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("Accuracy", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(accuracy[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("Precision", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(precision[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("Recall", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(recall[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("Specificity", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(specificity[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("Absolute MCC", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(absolute_mcc[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("Min per class accuracy", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(min_per_class_accuracy[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("Mean per class accuracy", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(mean_per_class_accuracy[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("True negative rate", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(tnr[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("False negative rate", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(fnr[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("False positive rate", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(fpr[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("True positive rate", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(tpr[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("True negatives", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(tns[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("False negatives", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(fns[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("False positives", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(fps[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						StH2OUtil.text("True positives", firstcolwidth);
						StH2OUtil.vbar();
						for (int j=start; j<end; j++){
							StH2OUtil.text(SFIToolkit.formatValue(tps[indices[j]], "%6.0g"), colwidth,true);
						}					
						StH2OUtil.newline();
						
						if (bindex) {
							StH2OUtil.divider(firstcolwidth, 2);
							for (int j=start; j<end; j++){
								StH2OUtil.line(colwidth);
							}
							StH2OUtil.newline();
							
							StH2OUtil.text("Index", firstcolwidth);
							StH2OUtil.vbar();
							for (int j=start; j<end; j++){
								// The Index row gives the 1-based table row actually used for each
								// requested threshold.
								StH2OUtil.text(SFIToolkit.formatValue(indices[j]+1, "%6.0g"), colwidth,true);
							}					
							StH2OUtil.newline();
						}
						
						StH2OUtil.divider(firstcolwidth, 3);
						for (int j=start; j<end; j++){
							StH2OUtil.line(colwidth);
						}
						StH2OUtil.newline();
						// A blank line separates blocks only when there is more than one.
						if (ntab>1)StH2OUtil.newline();
					}
				}
				else {
					// One observation per requested threshold; threshold stores the matched row's
					// threshold, not the requested value.
					Data.setObsTotal(nindex);
					int col = 0;
					if(bindex){
						Data.addVarInt("index");
						col++;
						Data.setVarLabel(col, "Index");
					}
				
					Data.addVarDouble("threshold");
					col++;
					Data.setVarLabel(col, "Threshold");
					Data.addVarDouble("f1");
					col++;
					Data.setVarLabel(col, "F1");
					Data.addVarDouble("f2");
					col++;
					Data.setVarLabel(col, "F2");
					Data.addVarDouble("f0point5");
					col++;
					Data.setVarLabel(col, "F0point5");
					Data.addVarDouble("accuracy");
					col++;
					Data.setVarLabel(col, "Accuracy");
					Data.addVarDouble("precision");
					col++;
					Data.setVarLabel(col, "Precision");
					Data.addVarDouble("recall");
					col++;
					Data.setVarLabel(col, "Recall");
					Data.addVarDouble("specificity");
					col++;
					Data.setVarLabel(col, "Specificity");
					Data.addVarDouble("absolute_mcc");
					col++;
					Data.setVarLabel(col, "Absolute MCC");
					Data.addVarDouble("min_per_class_accuracy");
					col++;
					Data.setVarLabel(col, "Min per class accuracy");
					Data.addVarDouble("mean_per_class_accuracy");
					col++;
					Data.setVarLabel(col, "Mean per class accuracy");
					Data.addVarDouble("tnr");
					col++;
					Data.setVarLabel(col, "True negative rate");
					Data.addVarDouble("fnr");
					col++;
					Data.setVarLabel(col, "False negative rate");
					Data.addVarDouble("fpr");
					col++;
					Data.setVarLabel(col, "False positive rate");
					Data.addVarDouble("tpr");
					col++;
					Data.setVarLabel(col, "True positive rate");
					Data.addVarDouble("tns");
					col++;
					Data.setVarLabel(col, "True negatives");
					Data.addVarDouble("fns");
					col++;
					Data.setVarLabel(col, "False negatives");
					Data.addVarDouble("fps");
					col++;
					Data.setVarLabel(col, "False positives");
					Data.addVarDouble("tps");
					col++;
					Data.setVarLabel(col, "True positives");
					
					double[][] metrics = {f1, f2, f0point5, accuracy, precision, recall, specificity, 
							absolute_mcc, min_per_class_accuracy, mean_per_class_accuracy, 
							tnr, fnr, fpr, tpr, tns, fns, fps, tps};
					long obs = 0;
					for (int j=0; j<nindex; j++){
						obs = j+1;
						col=0;
						if(bindex){
							col++;
							Data.storeNum(col, obs, indices[j]+1);
						}
						col++;
						Data.storeNum(col, obs, ths[indices[j]]);
						for (int k=0; k<metrics.length; k++){
							col++;
							Data.storeNum(col, obs, metrics[k][indices[j]]);
						}
					}
				}
			}
			else {
				if (type==1) {
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Training maximum metrics");
					}
				}
				else if (type==2) {
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Validation maximum metrics");
					}
				}
				else if (type==3){
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Cross-validation maximum metrics");
					}
				}
				else{
					if (title!=null) {
						StH2OUtil.textln(title);
					}
					else{
						StH2OUtil.textln("Test maximum metrics");
					}
				}
				// Rule width equals the column widths 23+12+11 = 46, plus 9 for the index column.
				if (bindex) StH2OUtil.lineln(55);
				else StH2OUtil.lineln(46);
				
				StH2OUtil.text("Metric", 23, false, true);
				StH2OUtil.text("Max", 12, false, false);
				StH2OUtil.text("Threshold", 11, false, false);
				if (bindex) StH2OUtil.text("Index", 9,false, false);
				StH2OUtil.newline();
			
				if (bindex) StH2OUtil.lineln(55);
				else StH2OUtil.lineln(46);
				
				StH2OUtil.text("F1", 23, false, true);
				// Each row shows the maximum, the threshold of the row reaching it and, with
				// bindex, that row's 1-based number.
				StH2OUtil.text(SFIToolkit.formatValue(f1[max_f1_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_f1_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_f1_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("F2", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(f2[max_f2_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_f2_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_f2_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("F0point5", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(f0point5[max_f0point5_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_f0point5_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_f0point5_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("Accuracy", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(accuracy[max_accuracy_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_accuracy_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_accuracy_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("Precision", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(precision[max_precision_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_precision_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_precision_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("Recall", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(recall[max_recall_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_recall_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_recall_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("Specificity", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(specificity[max_specificity_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_specificity_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_specificity_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("Absolute MCC", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(absolute_mcc[max_absolute_mcc_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_absolute_mcc_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_absolute_mcc_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("Min per class accuracy", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(min_per_class_accuracy[max_min_per_class_accuracy_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_min_per_class_accuracy_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_min_per_class_accuracy_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("Mean per class accuracy", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(mean_per_class_accuracy[max_mean_per_class_accuracy_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_mean_per_class_accuracy_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_mean_per_class_accuracy_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("True negative rate", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(tnr[max_tnr_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_tnr_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_tnr_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("False negative rate", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(fnr[max_fnr_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_fnr_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_fnr_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("False positive rate", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(fpr[max_fpr_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_fpr_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_fpr_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("True positive rate", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(tpr[max_tpr_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_tpr_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_tpr_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("True negatives", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(tns[max_tns_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_tns_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_tns_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("False negatives", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(fns[max_fns_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_fns_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_fns_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("False positives", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(fps[max_fps_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_fps_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_fps_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				StH2OUtil.text("True positives", 23, false, true);
				StH2OUtil.text(SFIToolkit.formatValue(tps[max_tps_idx], "%6.0g"), 12, true);
				StH2OUtil.text(SFIToolkit.formatValue(ths[max_tps_idx], "%6.0g"), 11, true);
				if (bindex) StH2OUtil.text(SFIToolkit.formatValue(max_tps_idx+1, "%6.0g"), 9, true);
				StH2OUtil.newline();
				if (bindex) StH2OUtil.lineln(55);
				else StH2OUtil.lineln(46);
			}
		}
		else {
			return StH2OUtil.estatOnlyAvailable("metric", "binomial classification");
		}
		return 0;
	}
	
	/**
	 * display metrics(f1, f2, f0point5, accuracy, precision, recall, specificity,
	 *          absolute mcc, min_per_class_accuracy, mean_per_class_accuracy,
	 *          tns, fns, fps, tps, tnr, fnr, fpr, tpr) based on the training, validation, cv,
	 *          or test set; this is binomial classification only
	 * 
	 * @param stcluster current h2o cluster
	 * @param valid whether validate frame is true or not specified
	 * @param cv whether cross validation is true 
	 * @param test whether test frame has been specified
	 * @param thresholds display metrics for the specified thresholds
	 * @param ball display all metrics for each threshold
	 * @param bindex whether display index number
	 * @param title customized title
	 * @param replace whether replace the current frame with the result table
	 * @return return code (=0 if successful)
	 */
	public static int doEstatMetric(StH2OCluster stcluster, boolean valid, boolean cv, boolean test, double[] thresholds, 
			boolean ball, boolean bindex, String title,  boolean replace) {
		// Same flag order as the other estat dispatchers; thresholds, ball, bindex and replace
		// pass through unchanged.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_metric(drf.getTrainMetric(), estcmd, 1, thresholds, ball, 
						bindex, title, replace);
			}
			else if (valid) {
				return doEstat_metric(drf.getValidMetric(), estcmd, 2,thresholds, ball, 
						bindex, title, replace);
			}
			else if (cv) {
				return doEstat_metric(drf.getCvMetric(), estcmd, 3,thresholds, ball, 
						bindex, title, replace);
			}
			else if (test) {
				return doEstat_metric(drf.getTestMetric(), estcmd, 4,thresholds, ball, 
						bindex,title, replace);
			}
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			if (!valid && !cv && !test) {
				return doEstat_metric(gbm.getTrainMetric(), estcmd, 1,  thresholds, ball, 
						bindex,title, replace);
			}
			else if (valid) {
				return doEstat_metric(gbm.getValidMetric(), estcmd, 2, thresholds, ball, 
						bindex, title, replace);
			}
			else if (cv) {
				return doEstat_metric(gbm.getCvMetric(), estcmd, 3,thresholds, ball, 
						bindex, title, replace);
			}
			else if (test) {
				return doEstat_metric(gbm.getTestMetric(), estcmd, 4, thresholds, ball, 
						bindex,title, replace);
			}
		}
		else {
			return StH2OUtil.postestimationNotValid("estat metric");
		} 
		return 0;
	}
	
	/**
	 * Shows or stores the scoring history without its first two columns; table column 2 becomes
	 * the leading column repeated in every block. Block planning matches doEstat_gainslift, with
	 * entry k of dispouth mapping to cell column k+2.
	 */
	private static int doEstat_scorehistory(StH2OTwoDimTable sttdt, String title,
			boolean replace) {

		String[] colh = sttdt.getColHeaders();
		String[] dispouth = Arrays.copyOfRange(colh, 2, colh.length);
		double[][] cellv = sttdt.getCellValues();
		if (!replace) {
			String[][] outheader = getOutputHeaders(dispouth);
			int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
			int firstcolwidth = outheader[0][0].length();
			int maxwidth = linesize - firstcolwidth;
			int maxr = outheader[0].length;
			String splits = "1 ";
			int totalwidth = 0;
			for (int i=1; i<dispouth.length; i++){
				totalwidth += outheader[i][0].length()+2;
				if (totalwidth >= maxwidth) {
					splits = splits+(i-1)+";"+i+" ";
					 if (i==dispouth.length-1) splits = splits + i;
					 else totalwidth = outheader[i][0].length()+2;
				}
				else {
					if (i==dispouth.length-1) splits = splits + i;
				}
			}
			
			StH2OUtil.newline();
			if (title!=null) {
				StH2OUtil.textln(title);
			}
			else{
				StH2OUtil.textln("Scoring history");
			}
			String[] sp = splits.trim().split(";");
			for (int i=0; i<sp.length; i++) {
				String[] np = sp[i].split(" ");
				int start = Integer.parseInt(np[0]);
				int end = Integer.parseInt(np[1]);
		
				totalwidth = outheader[0][0].length();
				for (int k=start; k<=end; k++){
					totalwidth = totalwidth+2+outheader[k][0].length();
				}
				StH2OUtil.lineln(totalwidth);
				for (int j=0; j<maxr; j++){
					if(!checkEmptyRow(j, start, end, outheader)) {
						StH2OUtil.text(outheader[0][j]);
						for (int k=start; k<=end; k++){
							StH2OUtil.text("  "+outheader[k][j]);
						}
						StH2OUtil.newline();
					}
				}
				StH2OUtil.lineln(totalwidth);
				for (int j=0; j<cellv.length; j++){
					// Cell columns are offset by 2 to match the shortened header list.
					StH2OUtil.text(SFIToolkit.formatValue(cellv[j][2],"%9.0g"), outheader[0][0].length(),true);
					for (int k=start; k<=end; k++){
						StH2OUtil.text(SFIToolkit.formatValue(cellv[j][k+2],"%9.0g"), outheader[k][0].length()+2,true);
					}					
					StH2OUtil.newline();
				}
	
				StH2OUtil.lineln(totalwidth);
				StH2OUtil.newline();
			}
		}
		else {
			// replace stores the same shortened column set, reading the column types at the
			// shifted positions.
			Data.setObsTotal(cellv.length);
			String[] colTypes = sttdt.getColTypes();
			for (int i=0; i<dispouth.length; i++) {
				if (colTypes[i+2].equals("int")) {
					Data.addVarInt(StH2OFrameUtil.makeColName(dispouth[i]));
				}
				else {
					Data.addVarDouble(StH2OFrameUtil.makeColName(dispouth[i]));
				}
				for (int j=0; j<cellv.length; j++) {
					Data.storeNum(i+1, j+1,cellv[j][i+2]);
				}
			}
		}
		return 0;
	}
	
	/**
	 * display or store scoring history table to current frame
	 * @param stcluster current h2o cluster
	 * @param title customized title
	 * @param replace if true store the scoring history table to current frame
	 * @return return code (=0 if successful)
	 */
	public static int doEstatScoreHistory(StH2OCluster stcluster, String title, boolean replace) {	
		// Dispatches on e(cmd) to the scoring history of current_model.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doEstat_scorehistory(drf.getScorehistory(), title, replace);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doEstat_scorehistory(gbm.getScorehistory(), title, replace);
		}
		else {
			return StH2OUtil.postestimationNotValid("estat scorehistory");
		}
	}
	
	/**
	 * Checks 1-based model indices against the model count; the first index above maxindex is
	 * reported and 198 returned.
	 */
	private static int checkModelIndex(int[] modindices, int maxindex) {
		for (int i=0; i<modindices.length; i++){
			if  (modindices[i]>maxindex){
				SFIToolkit.errorln(modindices[i] + " out of range");
				return 198;
			}
		}
		return 0;
	}
	/**
	 * Prints either a summary of all grid models sorted by a metric, or the estimates of chosen
	 * models. A remote cluster is queried with a server request; a local one reads the grid from
	 * DKV. Both paths yield either gridv, rows of hyperparameter values plus the sort metric, or
	 * selmodels fetched by 1-based index in sorted order, so indices match the ID column of the
	 * summary.
	 */
	private static int doEstat_gridsummary(StH2OCluster stcluster, StH2OModel stmodel, 
			String sortby, boolean decreasing,
			int[] modindices, String title){
		String gridid = Macro.getGlobal("e(grid_id)");
		if (gridid==null) {
			return StH2OUtil.gridSearchNotPerformed();
		}
		
		// Default sort metric: logloss for classifiers, residual_deviance otherwise.
		if (sortby==null) {
			if (stmodel.isClassifier()){
				sortby = "logloss";
			}
			else {
				sortby = "residual_deviance";
			}
		}
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("sort_by", sortby);
		if (decreasing) {
			params.put("decreasing", "true");
		}
		else {
			params.put("decreasing", "false");
		}
		int rc = 0;
		double[][] gridv = null;
		String[] hyperNames = null;
		StH2OModel[] selmodels = null;
		
		if (!stcluster.is_local) {
			JSONObject jsonObject = stcluster.stconn.doH2ORequest("/99/Grids/"+gridid, "GET", params, null);
			if(jsonObject==null) {
				SFIToolkit.errorln("failed to get the grid summary");
				return 198;
			}
			
			try {
				// sort_by is read back from the response, so the metric column is looked up under
				// the name the server returns.
				sortby = (String) jsonObject.get("sort_by");
				JSONArray modelids = (JSONArray) jsonObject.get("model_ids");
				if (modindices==null) {
					JSONArray hnames = (JSONArray) jsonObject.get("hyper_names");
					hyperNames = new String[hnames.size()];
					for (int i=0; i<hnames.size(); i++){
						hyperNames[i] = (String) hnames.get(i);
					}
					
					// summary_table data is stored by column, one array per summary column holding
					// every model, which is why gridv is filled column by column.
					JSONObject sumtable = (JSONObject) jsonObject.get("summary_table");
					JSONArray sumcols = (JSONArray) sumtable.get("columns");
					
					JSONArray griddata = (JSONArray) sumtable.get("data");
					gridv = new double[modelids.size()][hyperNames.length+1];
					int colidx[] = new int[hyperNames.length+1];
					// colidx maps each hyperparameter, then the sort metric in the last slot, to
					// its summary column by name.
					for (int i=0; i<hyperNames.length+1; i++){
						for (int j=0; j<sumcols.size(); j++){
							JSONObject jobj = (JSONObject) sumcols.get(j);
							String coln = (String) jobj.get("name");
							if (i==hyperNames.length) {
								if (coln.equals(sortby)){
									colidx[i] = j;
									break;
								}
							}
							else if (coln.equals(hyperNames[i])) {
								colidx[i] = j;
								break;
							}
						}
					}
					for (int i=0; i<hyperNames.length+1; i++){
						JSONArray coldata = (JSONArray)griddata.get(colidx[i]);
						for (int j=0; j<coldata.size(); j++){
							// Cells are parsed from their string form, so every mapped column must
							// hold numbers.
							gridv[j][i] = Double.parseDouble(coldata.get(j).toString());
						}
					}
				}
				else {
					rc = checkModelIndex(modindices, modelids.size());
					if (rc>0) {
						return rc;
					}
					// get each model from the model id
					selmodels = new StH2OModel[modindices.length];
					for (int i=0; i<modindices.length; i++){
						// Indices are 1-based positions in model_ids, the sorted order the summary
						// shows.
						JSONObject jmodel = (JSONObject) modelids.get(modindices[i]-1);
						String modelid = (String) jmodel.get("name");
						// e(algo_name) picks the wrapper class; grid members are fetched with
						// getModel and a true second argument.
						String algo = Macro.getGlobal("e(algo_name)");
						if (algo.equals("gbm")) {
							StH2OGBMModel stgbm = new StH2OGBMModel();
							stgbm.setModelId(modelid);
							stgbm.setAlgoName("gbm");
							stgbm.getModel(stcluster, true);
							selmodels[i] = stgbm;
						}
						else if (algo.equals("drf")) {
							StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
							stdrf.setModelId(modelid);
							stdrf.setAlgoName("drf");
							stdrf.getModel(stcluster, true);
							selmodels[i] = stdrf;
						}
						else{
							SFIToolkit.errorln("model not supported");
							return 198;
						}
					}
				}
			}
			catch (Exception e) {
				SFIToolkit.errorln("failed to get the grid summary");
				return 198;
			}
		}
		else {
			// local backend
			Grid grid = (Grid)DKV.get(Key.make(gridid)).get();
			Key<Model>[] gridModelKeys = grid.getModelKeys();
			List<Key<Model>> modelKeys = new ArrayList<>(gridModelKeys.length);
			for (Key k : gridModelKeys) if (k!=null && DKV.get(k)!=null) modelKeys.add(k);
			// Sorts by sortby in the requested direction before IDs are assigned, so ID k is the
			// k-th key in keys.
			modelKeys = ModelMetrics.sortModelsByMetric(sortby, decreasing, modelKeys);
			
			Key<Model>[] keys = new Key[modelKeys.size()];
			for (int i=0; i<modelKeys.size(); i++){
				keys[i] = modelKeys.get(i);
			}
			if (modindices==null) {
				// createSummaryTable over the sorted keys yields rows in that order; its cells are
				// wrapped values, parsed through toString.
				TwoDimTable tdt = grid.createSummaryTable(keys, sortby, decreasing);
				hyperNames = grid.getHyperNames(); 
				String[] sumcols = tdt.getColHeaders();
				gridv = new double[modelKeys.size()][hyperNames.length+1];
				int colidx[] = new int[hyperNames.length+1];
				for (int i=0; i<hyperNames.length+1; i++){
					for (int j=0; j<sumcols.length; j++){
						String coln = sumcols[j];
						if (i==hyperNames.length) {
							if (coln.equals(sortby)){
								colidx[i] = j;
								break;
							}
						}
						else if (coln.equals(hyperNames[i])) {
							colidx[i] = j;
							break;
						}
					}
				}
				
				IcedWrapper[][] orgvals = tdt.getCellValues();
				// gridv columns hold the hyperparameters in getHyperNames order, then the sort
				// metric.
				for (int i=0; i<gridv[0].length; i++){
					for (int j=0; j<gridv.length; j++){
						gridv[j][i] = Double.parseDouble(orgvals[j][colidx[i]].toString());
					}
				}
			}
			else {
				rc = checkModelIndex(modindices, keys.length);
				if (rc>0) {
					return rc;
				}
				selmodels = new StH2OModel[modindices.length];
				// get each model from the model id
				for (int i=0; i<modindices.length; i++){
					String algo = Macro.getGlobal("e(algo_name)");
					if (algo.equals("gbm")) {
						StH2OGBMModel stgbm = new StH2OGBMModel();
						stgbm.setModelId(keys[modindices[i]-1].toString());
						stgbm.setAlgoName("gbm");
						stgbm.getModel(stcluster, true);
						selmodels[i] = stgbm;
					}
					else if (algo.equals("drf")) {
						StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
						stdrf.setModelId(keys[modindices[i]-1].toString());
						stdrf.setAlgoName("drf");
						stdrf.getModel(stcluster, true);
						selmodels[i] = stdrf;
					}
					else{
						SFIToolkit.errorln("model not supported");
						return 198;
					}
				}
			}
		}
			
		if (modindices==null) {
			int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
			int firstcolwidth = 9;
			int maxwidth = linesize - firstcolwidth;
			String firstcol = "ID";
			
			StH2OUtil.newline();
			if (title!=null) {
				StH2OUtil.textln(title);
			}
			else{
				StH2OUtil.textln("Grid summary");
			}
			// Display columns are ID, a readable name for each hyperparameter from
			// getGridParameterName, then the sort metric, so colh index k maps to gridv column
			// k-1.
			String[] colh = new String[hyperNames.length+2];
			colh[0] = firstcol;
			for (int i=0; i<hyperNames.length; i++) {
				colh[i+1] = StH2OModelUtil.getGridParameterName(hyperNames[i]);
			}
			colh[hyperNames.length+1] = sortby;
			
			String[][] outheader = getOutputHeaders(colh);
			String splits = "1 ";
			int totalwidth = 0;
			for (int i=1; i<colh.length; i++){
				totalwidth += outheader[i][0].length()+2;
				if (totalwidth >= maxwidth) {
					splits = splits+(i-1)+";"+i+" ";
					 if (i==colh.length-1) splits = splits + i;
					 else totalwidth = outheader[i][0].length()+2;
				}
				else {
					if (i==colh.length-1) splits = splits + i;
				}
			}
		
			int maxr = outheader[0].length;
			String[] sp = splits.trim().split(";");
			for (int i=0; i<sp.length; i++) {
				String[] np = sp[i].split(" ");
				int start = Integer.parseInt(np[0]);
				int end = Integer.parseInt(np[1]);
		
				totalwidth = firstcolwidth;
				for (int k=start; k<=end; k++){
					totalwidth = totalwidth+2+outheader[k][0].length();
				}
				StH2OUtil.lineln(totalwidth);
				for (int j=0; j<maxr; j++){
					if(!checkEmptyRow(j, start, end, outheader)) {
						StH2OUtil.text(outheader[0][j]);
						for (int k=start; k<=end; k++){
							StH2OUtil.text("  "+outheader[k][j]);
						}
						StH2OUtil.newline();
					}
				}
				StH2OUtil.lineln(totalwidth);
				for (int j=0; j<gridv.length; j++){
					// ID is the 1-based row in sorted order, the value to pass as a model index.
					StH2OUtil.text(""+(j+1), firstcolwidth, true);
					for (int k=start; k<=end; k++){
						StH2OUtil.text(SFIToolkit.formatValue(gridv[j][k-1],"%9.0g"), outheader[k][0].length()+2,true);
					}					
					StH2OUtil.newline();
				}
	
				StH2OUtil.lineln(totalwidth);
				StH2OUtil.newline();
			}
		}
		else {
			StH2OUtil.newline();
			if (title!=null) {
				StH2OUtil.textln(title);
			}
			else{
				StH2OUtil.textln("Summaries of selected model within the grid");
			}
			
			// Selected models print through the shared estimates table, labelled with the
			// requested indices.
			StH2OEstimatesDriver.displayEstimatesTable(selmodels, 
					StH2OUtil.getListWithSpace(modindices), false);
		}
		
		return 0;
	}
	
	/**
	 * display the summary for the specified model(s), and sort by "sortby"
	 * for models grid
	 * 
	 * @param stcluster current h2o cluster
	 * @param sortby metric used to sort the models
	 * @param decreasing whether decreasing order
	 * @param models model index
	 * @param title customized title
	 * @return return code (=0 if successful)
	 */
	public static int doEstatGridSummary(StH2OCluster stcluster, String sortby, boolean decreasing,
			int[] models, String title) {
		// Checks only for an estimate and a known command here; grid presence is checked inside
		// through e(grid_id).
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
			return doEstat_gridsummary(stcluster, drf, sortby, decreasing, models, title);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel) current_model;
			return doEstat_gridsummary(stcluster, gbm, sortby, decreasing, models, title);
		}
		else {
			return StH2OUtil.postestimationNotValid("estat gridsummary");
		}
	}

	/**
	 * Graphs variable importance from a temporary frame holding the first n table rows: the name
	 * and three importance columns. Relative importance wins over scaled, which wins over
	 * percentage; hbar draws horizontal bars, otherwise a dot chart, sorted descending. User
	 * options are appended after the built ones, and the frame is dropped both on success and when
	 * a command fails.
	 */
	private static int doPlot_varimp(StH2OTwoDimTable sttdt, int n, boolean brelative, 
			boolean bscaled, boolean hbar, String dotopts,
			String baropts, String graphopts, String data) {
		String cmd;
		int rc;
		double[][] cellv = sttdt.getCellValues();
		String[] rowh = sttdt.getRowHeaders();
		try {
			// The temporary name with a suffix keeps this frame apart from the user's frames.
			String frname = SFIToolkit.getTempName()+"_varimp";
			Frame df = Frame.create(frname);
			int vartoplot = n;
			if(vartoplot>rowh.length) vartoplot = rowh.length;
			df.setObsTotal(vartoplot);
			df.addVarStr("column", 18);
			df.addVarDouble("relative_importance");
			df.addVarDouble("scaled_importance");
			df.addVarDouble("percentage");
			
			for (int i=0; i<vartoplot; i++) {
				df.storeStr(1, i+1, rowh[i]);
				// Table columns 0, 1 and 2 are read as relative, scaled and percentage importance.
				df.storeNum(2, i+1, cellv[i][0]);
				df.storeNum(3, i+1, cellv[i][1]);
				df.storeNum(4, i+1, cellv[i][2]);
			}
	
			cmd = "frame "+frname+":";
			if (hbar) {
				if (brelative) {
					cmd = cmd +" graph hbar relative_importance";
					cmd = cmd +", over(column, sort(relative_importance) descending)";
				}
				else if (bscaled) {
					cmd = cmd +" graph hbar scaled_importance";
					cmd = cmd +", over(column, sort(scaled_importance) descending)";
				}
				else {
					cmd = cmd +" graph hbar percentage";
					cmd = cmd +", over(column, sort(percentage) descending)";
				}
				cmd = cmd + " title(\"Variable importance plot\")";
				if (baropts!=null) {
					cmd = cmd + " "+baropts;
				}
			}
			else {
				if (brelative) {
					cmd = cmd +" graph dot relative_importance";
					cmd = cmd +", over(column, sort(relative_importance) descending)";
				}
				else if (bscaled) {
					cmd = cmd +" graph dot scaled_importance";
					cmd = cmd +", over(column, sort(scaled_importance) descending)";
				}
				else {
					cmd = cmd +" graph dot percentage";
					cmd = cmd +", over(column, sort(percentage) descending)";
				}
				cmd = cmd + " title(\"Variable importance plot\")";
				if (dotopts!=null) {
					cmd = cmd + " "+dotopts;
				}
			}
			// The y-axis title follows the same precedence as the plotted variable.
			if (brelative){
				cmd = cmd + " ytitle(\"Relative importance\")";
			}
			else if (bscaled){
				cmd = cmd + " ytitle(\"Scaled importance\")";
			}
			else{
				cmd = cmd + " ytitle(\"Percentage\")";
			}
			
			if (graphopts!=null) {
				cmd = cmd + " "+graphopts;
			}
			rc = SFIToolkit.executeCommand(cmd, false);
			if (rc>0) {
				df.drop();
				return rc;
			}
			
			// With data, the plotted frame is saved to that file before it is dropped.
			if (data!=null) {
				cmd = "frame "+frname+": ";
				cmd = cmd + "save "+data;
				rc = SFIToolkit.executeCommand(cmd, false);
				if (rc>0) {
					df.drop();
					return rc;
				}
			}
		
			df.drop();
			
		} catch (FrameException e) {
			SFIToolkit.errorln("failed to create frame");
			return 198;
		}
		return 0;
	}
	
	/**
	 * plot variable importance graph
	 * 
	 * @param stcluster current h2o cluster
	 * @param n maximum number of variables to show
	 * @param brelative boolean display relative importance
	 * @param bscaled boolean display scaled importance
	 * @param hbar boolean display hbar
	 * @param dotopts dot options 
	 * @param baropts bar options
	 * @param graphopts graph options	
	 * @param data file to save the plotted data to
	 * @return return code (=0 if successful)
	 */
	public static int doPlotVarImp(StH2OCluster stcluster, int n, boolean brelative, 
			boolean bscaled, boolean hbar, String dotopts,
			String baropts, String graphopts, String data) {
		// Dispatches on e(cmd) to the importance table of current_model; all plot options pass
		// through unchanged.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doPlot_varimp(drf.getVarimp(), n, brelative, bscaled, hbar, 
					dotopts, baropts, graphopts,  data);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doPlot_varimp(gbm.getVarimp(), n, brelative, bscaled, hbar, 
					dotopts, baropts, graphopts, data);
		}
		else {
			return StH2OUtil.postestimationNotValid("h2ograph varimp");
		}
	}
	/**
	 * Computes partial dependence on the current frame and draws one graph per column, per column
	 * pair, or per column with all its targets. Locally a PartialDependence job runs in process;
	 * remotely the same settings are posted to the server; both are then polled through StH2OJob.
	 * npdp counts result tables: n columns give n, pair gives n(n-1)/2, and targets multiply by
	 * their count, e.g. 3 columns with 2 targets give 6 tables but 3 graphs. All tables are
	 * stacked in one temporary frame and each graph picks its rows with an in range.
	 */
	private static int doPlot_pdp(StH2OCluster stcluster, StH2OModel stmodel, 
			String[] cols, boolean bpair, long row, boolean bmissing, 
			String targets, boolean bci, boolean bcombine, String gphnames,
			String lineopts, String ciopts, String contouropts, String graphopts, String data) {
		int rc = 0;
		int npdp = 0;
		int ntarget=0;
		int targetindex = 0;
		String[] targetarr = null;
		String targetlegend = null;
		
		StH2OJob job = null;
		PartialDependence pd = null;
		String[][] colpairs = null;
		
		// Multinomial models require target() and other models refuse it, before any job starts.
		if (stmodel.getModelCategory().equals("Multinomial")){
			if (targets==null) {
				SFIToolkit.errorln("option {bf:target()} must be specified for multinomial classification model");
				return 198;
			}
		}
		else {
			if (targets!=null)
				return StH2OUtil.optionOnlyAvailable("target()", "multinomial classification");
		}
		
		if (stcluster.is_local) {
			pd = new PartialDependence(Key.<PartialDependence>make());
			pd._model_id = Key.make(stmodel.getModelId());
			// The current frame is read from DKV to obtain its key.
			water.fvec.Frame tr = DKV.getGet(StH2OFrameDriver.curframe);
			pd._frame_id = tr._key;
			
			if (bpair) {
				npdp = cols.length*(cols.length-1)/2;
				colpairs = new String[npdp][2];
				int idx = 0;
				// All unordered pairs in column order: a, b, c give (a,b), (a,c) and (b,c).
				for (int i=0; i<cols.length-1; i++){
					for (int j=i+1; j<cols.length; j++) {
						colpairs[idx][0] = cols[i];
						colpairs[idx][1] = cols[j];
						idx++;
					}
				}
				pd._col_pairs_2dpdp = colpairs;
			}
			else {
				npdp = cols.length;
				pd._cols = cols;
			}
			
			// row is applied only when positive; 0 or less leaves the row index unset.
			if (row>0) {
				pd._row_index = row;
			}
			
			if (bmissing) {
				pd._add_missing_na = true;
			}
			
			// With targets there is one table per column (or pair) and target, so the expected
			// table count is multiplied by the targets.
			if (targets!=null) {
				targetarr = StH2OUtil.parseQuotedStr(targets);
				ntarget = targetarr.length;
				npdp = npdp*ntarget;
				pd._targets = targetarr;
			}
			
			// execImpl starts the computation; its results are read only after poll.
			Job<PartialDependence> jobpd = pd.execImpl();
			job = new StH2OJob(stcluster, jobpd);
		}
		else {
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("model_id", stmodel.getModelId());
			params.put("frame_id", StH2OFrameDriver.curframe);
			if (bpair) {
				npdp = cols.length*(cols.length-1)/2;
				params.put("col_pairs_2dpdp", StH2OModelUtil.getColumnPairList(cols));
			}
			else {
				npdp = cols.length;
				params.put("cols", StH2OModelUtil.getColumnNameList(cols));
			}
			
			if (row>0) {
				params.put("row_index", row);
			}
			
			if (bmissing) {
				params.put("add_missing_na", "true");
			}
			
			if (targets!=null) {
				targetarr = StH2OUtil.parseQuotedStr(targets);
				ntarget = targetarr.length;
				npdp = npdp*ntarget;
				params.put("targets", StH2OModelUtil.getColumnNameList(targetarr));
			}
			
			JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/", "POST", params, null);
			if(jobObject==null) {
				SFIToolkit.errorln("failed to build the partial dependence plot");
				return 198;
			}
		
			job = new StH2OJob(stcluster, jobObject);
		}
		
		// A positive poll code is returned before any frame is created.
		rc = job.poll();
		if (rc>0) {
			return rc;
		}
		long nobs = 0;
		long lastobs = 0;
		String cmd = null;
		String inrange = null;
		StH2OTwoDimTable pddata[] = new StH2OTwoDimTable[npdp];
		
		// get pdp data
		if (stcluster.is_local) {
			for (int i=0; i<npdp; i++){
				pddata[i] = StH2OModelUtil.getTwoDimTable_local(pd._partial_dependence_data[i]);
			}
		}
		else {
			// Remote results are fetched by the job's destination key.
			String pdpname = job.getDestKey();
			JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/"+pdpname, "GET", null, null);
			if (jsonObject==null) {
				SFIToolkit.errorln("failed to build the partial dependence plot");
				return 198;
			}	
			try {
				JSONArray jpdata = (JSONArray) jsonObject.get("partial_dependence_data");
				for (int i=0; i<npdp; i++){
					JSONObject pdi = (JSONObject) jpdata.get(i);
					pddata[i] = StH2OModelUtil.getTwoDimTable_remote(pdi, null);	
				}
			}
			catch (Exception e) {
				SFIToolkit.errorln("failed to build the partial dependence plot");
				return 198;
			}
		}
		try{
			String frname = SFIToolkit.getTempName()+"_pdp";
			Frame df = Frame.create(frname);
			String[] gnames = null;
			if (gphnames!=null) {
				gnames = gphnames.split(" ");
			}
			// Each table's rows go after lastobs and nobs grows with them, so inrange names this
			// table's slice; e.g. a second table of 20 rows after 20 gives 21/40.
			for (int i=0; i<npdp; i++){
				StH2OTwoDimTable t = pddata[i];
				double[][] cellv = t.getCellValues();
				String[] colnames = t.getColHeaders();
							
				nobs +=cellv.length;
				df.setObsTotal(nobs);
				
				// display the graph
				if (bpair) {
					// Variables are created once, on the first table; later tables only add
					// observations.
					if (i==0) {
						df.addVarStr("colname1", 18);
						df.addVarStr("colname2", 18);
						df.addVarDouble("colval1");
						df.addVarDouble("colval2");
						df.addVarDouble("mean_response");
						df.setVarLabel(5, "Partial dependence");
						df.addVarDouble("stddev_response");
						df.addVarDouble("std_error_mean_response");
					}
					for (int j=0; j<cellv.length; j++){
						long obsidx = j+1+lastobs;
						// Pair tables hold the two column values in cells 0 and 1, then the mean,
						// standard deviation and standard error of the response.
						double meanval = cellv[j][2];
						double stdval = cellv[j][3];
						df.storeStr(1, obsidx, colnames[0]);
						df.storeStr(2, obsidx, colnames[1]);
						df.storeNum(3, obsidx, cellv[j][0]);
						df.storeNum(4, obsidx, cellv[j][1]);
						df.storeNum(5, obsidx, meanval);
						df.storeNum(6, obsidx, stdval);
						df.storeNum(7, obsidx, cellv[j][4]);
					}
					inrange = (lastobs+1)+"/"+nobs;
					cmd = "frame "+frname+": ";
					// contour takes z, y, x, so the first column runs up the y axis and the second
					// along x, matching the axis titles.
					cmd = cmd + "twoway contour mean_response colval1 colval2 in "+inrange;
					cmd = cmd+ ", xtitle(\""+colnames[1]+"\") ytitle(\""+colnames[0]+"\")";
					if (!bcombine) cmd = cmd + " title(\"Partial dependence plot\")";
					
					// Graph names are taken by position, one per graph, so gphnames needs at least
					// as many names as getPDPCount reports.
					if (gnames!=null) {
						cmd = cmd+" name("+gnames[i]+", replace)";
					}
					if (contouropts!=null) {
						cmd = cmd + " "+contouropts;
					}
					if(graphopts!=null) {
						cmd = cmd + " "+graphopts;
					}
					
					rc = SFIToolkit.executeCommand(cmd, false);
					if (rc>0) {
						df.drop();
						return rc;
					}
				}
				else if (targets!=null) {
					if (i==0) {
						df.addVarStr("colname", 18);
						df.addVarDouble("colval");
						df.addVarDouble("mean_response");
						df.addVarDouble("stddev_response");
						df.addVarDouble("std_error_mean_response");
						df.addVarDouble("mean_response_low");
						df.addVarDouble("mean_response_high");
					}
					for (int j=0; j<cellv.length; j++){
						long obsidx = j+1+lastobs;
						// Single-column tables hold value, mean, standard deviation and standard
						// error; the band is the mean plus or minus one standard deviation.
						double meanval = cellv[j][1];
						double stdval = cellv[j][2];
						df.storeStr(1, obsidx, colnames[0]);
						df.storeNum(2, obsidx, cellv[j][0]);
						df.storeNum(3, obsidx, meanval);
						df.storeNum(4, obsidx, stdval);
						df.storeNum(5, obsidx, cellv[j][3]);
						df.storeNum(6, obsidx, meanval-stdval);
						df.storeNum(7, obsidx, meanval+stdval);
					}
					inrange = (lastobs+1)+"/"+nobs;
					// The twoway command starts at a group's first table and grows over ntarget
					// consecutive tables, so each column's targets share one graph.
					if (targetindex==0)	 {
						cmd = "frame "+frname+": ";
						cmd = cmd + "twoway ";
					}
					
					if (bci) {
						cmd = cmd + "(rarea mean_response_low mean_response_high colval in "+inrange;
						cmd = cmd + ", fcolor(%30)";
						if (ciopts!=null) {
							cmd=cmd+" "+ciopts;
						}
						cmd = cmd+ ")";
						cmd = cmd + " || ";
						cmd = cmd + "(line mean_response colval in "+inrange;
						// With ci each target adds two plots, area then line, so target l's line
						// is plot 2l+2 and takes style p(2l+1).
						cmd = cmd +", pstyle(p"+(2*targetindex+1)+")";
						if (lineopts!=null){
							cmd=cmd+" "+lineopts;
						}
						cmd = cmd + ")";
						if (targetindex==ntarget-1) {
							cmd = cmd+ ", xtitle(\""+colnames[0]+"\") ytitle(\"Partial dependence\")";
							// always need legend info
							String order="";
							targetlegend = " legend(";
							for (int l=0; l<targetarr.length; l++){
								// The legend labels only the lines: with 2 targets, plots 2 and 4,
								// in order(2 4).
								int legendj = 2*l+2;
								targetlegend =targetlegend +" label("+legendj+" \""+targetarr[l]+"\")";
								order=order+legendj+" ";
							}
							targetlegend = targetlegend +" order("+order+")";
							targetlegend = targetlegend+")";
							cmd = cmd + targetlegend;
						}
						
						
					}
					else {
						cmd = cmd + "(line mean_response colval in "+inrange;
						if (lineopts!=null){
							cmd=cmd + ", "+lineopts;
						}
						cmd = cmd + ")";
						if (targetindex==ntarget-1) {
							cmd = cmd+ ", xtitle(\""+colnames[0]+"\") ytitle(\"Partial dependence\")";
							// always need legend info
							targetlegend = " legend(";
							for (int l=0; l<targetarr.length; l++){
								// Without ci each target adds one line, numbered 1 to ntarget.
								targetlegend =targetlegend +" label("+(l+1)+" \""+targetarr[l]+"\")";
							}
							targetlegend = targetlegend+")";
							cmd = cmd + targetlegend;
						}
					}

					if (targetindex==ntarget-1){
						if (!bcombine) cmd = cmd + " title(\"Partial dependence plot\")";
						if (gnames!=null) {
							// At the last target of group g, i+1 equals (g+1)*ntarget, so the name
							// index is g; e.g. 3 targets and i=5 give name 1.
							cmd = cmd +" name("+gnames[(i+1)/ntarget-1]+", replace)";
						}
						
						if(graphopts!=null) {
							cmd = cmd + " "+graphopts;
						}
						rc = SFIToolkit.executeCommand(cmd, false);
						if (rc>0) {
							df.drop();
							return rc;
						}
						// Reset so the next table starts a new command.
						targetindex=0;
					}
					else {
						targetindex++;
					}
					
				}
				else {
					if (i==0) {
						df.addVarStr("colname", 18);
						df.addVarDouble("colval");
						df.addVarDouble("mean_response");
						df.addVarDouble("stddev_response");
						df.addVarDouble("std_error_mean_response");
						df.addVarDouble("mean_response_low");
						df.addVarDouble("mean_response_high");
					}
					for (int j=0; j<cellv.length; j++){
						long obsidx = j+1+lastobs;
						double meanval = cellv[j][1];
						double stdval = cellv[j][2];
						df.storeStr(1, obsidx, colnames[0]);
						df.storeNum(2, obsidx, cellv[j][0]);
						df.storeNum(3, obsidx, meanval);
						df.storeNum(4, obsidx, stdval);
						df.storeNum(5, obsidx, cellv[j][3]);
						df.storeNum(6, obsidx, meanval-stdval);
						df.storeNum(7, obsidx, meanval+stdval);
					}
					inrange = (lastobs+1)+"/"+nobs;
					cmd = "frame "+frname+": ";
					cmd = cmd + "twoway ";
					if (bci) {
						cmd = cmd + "(rarea mean_response_low mean_response_high colval in "+inrange;
						if (ciopts!=null) {
							cmd=cmd+", "+ciopts;
						}
						cmd = cmd+ ")";
						cmd = cmd + " || ";
						cmd = cmd + "(line mean_response colval in "+inrange;
						if (lineopts!=null){
							cmd=cmd + ", "+lineopts;
						}
						cmd = cmd + ")";
						// Plot 1 is the band and plot 2 the mean line, which the legend labels
						// name.
						cmd = cmd+ ", legend(label(1 \"Low/high response\") label(2 \"Mean response\"))"
						+" xtitle(\""+colnames[0]+"\") ytitle(\"Partial dependence\")";
					}
					else {
						cmd = cmd + "(line mean_response colval in "+inrange;
						if (lineopts!=null){
							cmd=cmd + ", "+lineopts;
						}
						cmd = cmd + ")";
						cmd = cmd+ ", xtitle(\""+colnames[0]+"\") ytitle(\"Partial dependence\")";
					}
					
					if (!bcombine) cmd = cmd + " title(\"Partial dependence plot\")";
					
					if (gnames!=null) {
						cmd = cmd +" name("+gnames[i]+", replace)";
					}
					if(graphopts!=null) {
						cmd = cmd + " "+graphopts;
					}
					
					rc = SFIToolkit.executeCommand(cmd, false);
					if (rc>0) {
						df.drop();
						return rc;
					}
				}
				
				// lastobs marks where the next table's rows begin.
				lastobs = nobs;
			}
			
			if (data!=null) {
				cmd = "frame "+frname+": ";
				cmd = cmd + "save "+data;
				rc = SFIToolkit.executeCommand(cmd, false);
				if (rc>0) {
					df.drop();
					return rc;
				}
			}
			
			df.drop();
			
		} catch (FrameException e) {
			SFIToolkit.errorln("failed to create frame");
			return 198;
		}
		
		return 0;
	}
	
	/**
	 * Get the number of graphs partialplot can produce
	 * 
	 * @param stcluster current h2o cluster
	 * @param cols vars which partial dependence should be pairwised
	 * @param bpair whether option pair is specified
	 * @return number of graphs partialplot can produce
	 */
	public static int getPDPCount(StH2OCluster stcluster, String cols, boolean bpair) {
		// Counts the graphs doPlotPDP draws for cols on the current frame: one per resolved
		// column, or n(n-1)/2 with pair, e.g. 4 columns give 6; targets do not change the count
		// because they share a graph. Returns -1 when the list does not resolve.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		
		StH2OFrame stfr = StH2OFrameDriver.h2oframes.get(StH2OFrameDriver.curframe);
		String[] colNames = stfr.getColNames();
		String uniq = StH2OFrameUtil.getVarlist(colNames, cols, "current");
		if (uniq!=null){
			// The resolved list is space-separated, so its word count is the number of columns.
			int n = uniq.split(" ").length;
			if (!bpair) {
				return n;
			}
			else {
				return n*(n-1)/2;
			}
		}
		
		return -1;
	}

	/**
	 * compute and display the partial dependence plot
	 * @param stcluster current h2o cluster
	 * @param cols List of features for which the partial dependence will be calculated.
	 * @param bpair whether use option pair 
	 * @param row row index stored in the current frame
	 * @param bmissing whether use option missing
	 * @param targets targets
	 * @param bci whether use option ci
	 * @param bcombine whether use option combine
	 * @param gphnames graph name
	 * @param lineopts line options
	 * @param ciopts ci options
	 * @param contouropts contour options
	 * @param graphopts graph options
	 * @param data file to save the plotted data to
	 * @return return code (0 if successful)
	 */
	public static int doPlotPDP(StH2OCluster stcluster, String cols, boolean bpair, long row, 
			boolean bmissing, String targets, boolean bci, boolean bcombine, 
			String gphnames, String lineopts, String ciopts, String contouropts, String graphopts, String data) {

		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		// cols is split on single spaces, and pair needs at least two entries.
		String[] pdps = cols.split(" ");
		
		if (bpair) {
			if (pdps.length<2) {
				SFIToolkit.errorln("at least two variables required when {bf:pair} is specified.");
				return 198;
			}
		}
		
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doPlot_pdp(stcluster, drf, pdps, bpair, row, bmissing, 
					targets, bci, bcombine, gphnames, lineopts, ciopts, contouropts, graphopts, data);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doPlot_pdp(stcluster, gbm, pdps, bpair, row, bmissing, 
					targets, bci, bcombine, gphnames, lineopts, ciopts, contouropts, graphopts, data);
		}
		else {
			return StH2OUtil.postestimationNotValid("h2ograph pdp");
		}
		
	}
	/**
	 * Plots precision against recall for each threshold row, with the anchor point (precision 1,
	 * recall 0) before the first row and (precision 0, recall 1) after the last. The frame
	 * therefore has rows + 2 observations. A metric that is not binomial is refused.
	 */
	private static int doPlot_precisionrecall(StH2OMetric stmm, String graphopts, String twopts, String lineopts,
			boolean refline, String rlopts, String data){
		StH2OTwoDimTable sttdt = null;
		long obs = 1;
		double aucpr = 0d;
		double precision=0d;
		double recall=0d;
		double fp=0d;
		double fn=0d;
		double tp=0d;
		
		if (stmm instanceof StH2OBinomialMetric) {
			sttdt = ((StH2OBinomialMetric)stmm).getThreshmetric();
			aucpr = ((StH2OBinomialMetric)stmm).getAucpr();
			double[][] cellv = sttdt.getCellValues();
			
			try {
				
				String frname = SFIToolkit.getTempName()+"_score";
				Frame df = Frame.create(frname);
				int nrow = cellv.length;
				// two extra end points: (precision 1, recall 0) and (precision 0, recall 1)
				df.setObsTotal(nrow+2);
				df.addVarDouble("precision");
				df.addVarDouble("recall");
				for (int i=0;i<nrow; i++) {
					// Column 2 holds false negatives, 3 false positives and 4 true positives.
					fp = cellv[i][3];
					fn = cellv[i][2];
					tp = cellv[i][4];
					
					precision = tp/(tp+fp);
					recall= tp/(tp+fn);
						
					// Row 0 is preceded by the (precision 1, recall 0) anchor and the last row
					// followed by (precision 0, recall 1); with 3 rows the anchors land at
					// observations 1 and 5.
					if (i==0) {
						df.storeNum(1, obs, 1d);
						df.storeNum(2, obs, 0d);
						obs++;
						df.storeNum(1, obs, precision);
						df.storeNum(2, obs, recall);
					}
					else if (i==nrow-1) {
						df.storeNum(1, obs, precision);
						df.storeNum(2, obs, recall);
						obs++;
						df.storeNum(1, obs, 0d);
						df.storeNum(2, obs, 1d);
					}
					else{
						df.storeNum(1, obs, precision);
						df.storeNum(2, obs, recall);	
					}
					// obs moves once per row here, and once more inside the branches for each
					// anchor written.
					obs++;
					
				}
				String cmd = "frame "+frname+": ";
				cmd = cmd + "twoway (line precision recall";
				// graphopts and lineopts both go inside the line plot's own options, so both apply
				// to the curve itself.
				if (graphopts!=null ||
						lineopts!=null) {
					cmd = cmd + ",";
					if (graphopts!=null) {
						cmd = cmd + " "+graphopts;
					}
					if (lineopts!=null) {
						cmd = cmd + " "+lineopts;
					}
				}
				cmd = cmd + ")";
				if (refline){
					// The reference line y = 1-x spans recall 0 to 1.
					cmd = cmd + " (function y=1-x, lstyle(refline) range(0 1)";
					if (rlopts!=null) {
						cmd = cmd + " "+rlopts;
					}
					cmd = cmd+ ")";
				}
				// The note shows the set's area under the precision-recall curve, formatted %6.0g.
				cmd = cmd + ", legend(off) "
						+ "xtitle(\"Recall\") " +
						" ytitle(\"Precision\") " +
						"note(\"Area under Precision-Recall Curve ="+SFIToolkit.formatValue(aucpr, "%6.0g").trim()+"\")";
				if (twopts!=null) {
					cmd = cmd + " "+twopts;
				}
				int rc = SFIToolkit.executeCommand(cmd, false);
				if (rc>0) {
					df.drop();
					return rc;
				}
				if (data!=null) {
					cmd = "frame "+frname+": ";
					cmd = cmd + "save "+data;
					rc = SFIToolkit.executeCommand(cmd, false);
					if (rc>0) {
						df.drop();
						return rc;
					}
				}
				
				df.drop();
				return 0;	
			}
			catch (FrameException e){
				SFIToolkit.errorln("failed to create frame");
				return 198;
			}
		}
		
		// Reached for metric sets that are not binomial.
		return StH2OUtil.graphOnlyAvailable("precisionrecall", "binomial classification");
	}

	/**
	 * display precision recall for the training, validation,
	 * cross validation or test set 
	 * (binomial classification only)
	 * @param stcluster current h2o cluster
	 * @param valid whether validation set is specified
	 * @param cv whether cross validation is specified
	 * @param test whether test frame specified
	 * @param graphopts graph region options (twoway_options)
	 * @param twopts twoway options
	 * @param lineopts line plot options
	 * @param refline whether display the identity reference line
	 * @param rlopts identity reference line options
	 * @param data file to save the calculated data to
	 * @return return code (=0 if successful)
	 */
	public static int doPlotPrecisionRecall(StH2OCluster stcluster, boolean valid, 
			boolean cv, boolean test, String graphopts, String twopts, String lineopts,
			boolean refline, String rlopts, String data) {
		// Missing metric sets are rejected here, with a message for the requested set, so
		// doPlot_precisionrecall only receives non-null sets.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			
			StH2OMetric stmm = null;
			if (!valid && !cv && !test) {
				stmm = drf.getTrainMetric();
				if (stmm==null) {
					return StH2OUtil.graphOnlyAvailable("precisionrecall", "binomial classification");
				}
			}
			else if (valid) {
				stmm = drf.getValidMetric();
				if (stmm==null) {
					return StH2OUtil.validationNotPerformed();
				}
			}
			else if (cv) {
				stmm = drf.getCvMetric();
				if (stmm==null) {
					return StH2OUtil.cvNotPerformed();
				}
			}
			else if (test) {
				stmm = drf.getTestMetric();
				if (stmm==null) {
					return StH2OUtil.testFrameNotSpecified(estcmd);
				}
			}
			
			return doPlot_precisionrecall(stmm, graphopts, twopts, lineopts, refline, 
					rlopts, data);
		}
		else if (estcmd.equals("h2ogbm")) {
			// The GBM branch applies the same set selection and null checks.
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;

			StH2OMetric stmm = null;
			if (!valid && !cv && !test) {
				stmm = gbm.getTrainMetric();
				if (stmm==null) {
					return StH2OUtil.graphOnlyAvailable("precisionrecall", "binomial classification");
				}
			}
			else if (valid) {
				stmm = gbm.getValidMetric();
				if (stmm==null) {
					return StH2OUtil.validationNotPerformed();
				}
			}
			else if (cv) {
				stmm = gbm.getCvMetric();
				if (stmm==null) {
					return StH2OUtil.cvNotPerformed();
				}
			}
			else if (test) {
				stmm = gbm.getTestMetric();
				if (stmm==null) {
					return StH2OUtil.testFrameNotSpecified(estcmd);
				}
			}
			
			return doPlot_precisionrecall(stmm, graphopts, twopts, lineopts, refline, 
					rlopts, data);
		}
		else {
			return StH2OUtil.postestimationNotValid("h2ograph precisionrecall");
		} 
	}
	
	/**
	 * Draws the ROC curve, true against false positive rate per threshold row, with the AUC in the
	 * note. A (0,0) point is added before the first row and a (1,1) point after the last unless
	 * the end-row checks below suppress them, and the observation count matches the points
	 * written.
	 */
	private static int doPlot_roc(StH2OMetric stmm, String graphopts, String twopts, String lineopts,
			boolean refline, String rlopts, String data){
		StH2OTwoDimTable sttdt = null;
		
		if (!(stmm instanceof StH2OBinomialMetric)) {
			return StH2OUtil.graphOnlyAvailable("roc", "binomial classification");
		}
	
		sttdt = ((StH2OBinomialMetric)stmm).getThreshmetric();
		
		double auc = ((StH2OBinomialMetric)stmm).getAuc();
		
		double[][] cellv = sttdt.getCellValues();
		
		boolean haszero = false;
		boolean hasone = false;
		long obs = 1;
		
		try{
			String frname = SFIToolkit.getTempName()+"_score";
			Frame df = Frame.create(frname);
			int nrow = cellv.length;
			
			// haszero: row 0 has zero false and true positives, so its own point is (0,0) and no
			// start point is added. hasone: the last row also has both counts zero, and then no
			// (1,1) point is appended.
			if (Math.abs(cellv[0][3])<0.000000000001 && Math.abs(cellv[0][4])<0.000000000001) haszero = true;
			if (Math.abs(cellv[nrow-1][3])<0.000000000001 && Math.abs(cellv[nrow-1][4])<0.000000000001) hasone = true;
			
			// Observations are nrow plus one per added end point; e.g. 4 rows with only haszero
			// give 5.
			if (haszero && hasone) {
				df.setObsTotal(nrow);
			}
			else if (haszero) {
				df.setObsTotal(nrow+1);
			}
			else if (hasone) {
				df.setObsTotal(nrow+1);
			}
			else {
				df.setObsTotal(nrow+2);
			}
			df.addVarDouble("fpr");
			df.addVarDouble("tpr");
			
			for (int i=0;i<nrow; i++) {
				double tn = cellv[i][1];
				double fn = cellv[i][2];
				double fp = cellv[i][3];
				double tp = cellv[i][4];
				// Rates use columns 1 to 4 as true negatives, false negatives, false positives and
				// true positives.
				double fpr = fp/(fp+tn);
				double tpr = tp/(tp+fn);

				if (i==0) {
					if (!haszero) {
						df.storeNum(1, obs, 0d);
						df.storeNum(2, obs, 0d);
						obs++;
						df.storeNum(1, obs, fpr);
						df.storeNum(2, obs, tpr);
					}
					else {
						df.storeNum(1, obs, fpr);
						df.storeNum(2, obs, tpr);
					}
				}
				else if (i==nrow-1) {
					if (!hasone) {
						df.storeNum(1, obs, fpr);
						df.storeNum(2, obs, tpr);
						obs++;
						df.storeNum(1, obs, 1d);
						df.storeNum(2, obs, 1d);
					}
					else {
						df.storeNum(1, obs, fpr);
						df.storeNum(2, obs, tpr);
					}
				}
				else{
					df.storeNum(1, obs, fpr);
					df.storeNum(2, obs, tpr);	
				}
				obs++;
			}
			
			String cmd = "frame "+frname+": ";
			cmd = cmd + "twoway (line tpr fpr";
			if (graphopts!=null ||
					lineopts!=null) {
				cmd = cmd + ",";
				if (graphopts!=null) {
					cmd = cmd + " "+graphopts;
				}
				if (lineopts!=null) {
					cmd = cmd + " "+lineopts;
				}
			}
			cmd = cmd + ")";
			if (refline){
				// The diagonal y = x marks a classifier that ranks at random.
				cmd = cmd + " (function y=x, lstyle(refline) range(0 1)";
				if (rlopts!=null) {
					cmd = cmd + " "+rlopts;
				}
				cmd = cmd+ ")";
			}
			
			cmd = cmd + ", legend(off) xtitle(\"False-positive rate\") " +
					"ytitle(\"True-positive rate\") note(\"Area under Roc curve = "+SFIToolkit.formatValue(auc, "%6.0g").trim()+"\")";
			if (twopts!=null) {
				cmd = cmd + " "+twopts;
			}
			int rc = SFIToolkit.executeCommand(cmd, false);
			if (rc>0) {
				df.drop();
				return rc;
			}
			if (data!=null) {
				cmd = "frame "+frname+": ";
				cmd = cmd + "save "+data;
				rc = SFIToolkit.executeCommand(cmd, false);
				if (rc>0) {
					df.drop();
					return rc;
				}
			}
			
			df.drop();
			return 0;
		}
		catch (FrameException e) {
			SFIToolkit.errorln("failed to create frame");
			return 198;
		}
	}

	/**
	 * display the receiver operating characteristic (ROC) curve for the training, 
	 * validation, cross validation or test set 
	 * (binomial classification only)
	 * @param stcluster current h2o cluster
	 * @param valid whether validation set is specified
	 * @param cv whether cross validation is specified
	 * @param test whether test frame specified
	 * @param graphopts graph region options (twoway_options)
	 * @param twopts twoway options
	 * @param lineopts line plot options
	 * @param refline whether display the identity reference line
	 * @param rlopts identity reference line options
	 * @param data file to save the calculated data to
	 * @return return code (0 if successful)
	 */
	public static int doPlotRoc(StH2OCluster stcluster, boolean valid, 
			boolean cv, boolean test, String graphopts, String twopts, String lineopts,
			boolean refline, String rlopts, String data) {
		// Missing metric sets are rejected here, with a message for the requested set, before
		// doPlot_roc checks the set's kind.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			StH2OMetric stmm = null;
			if (!valid && !cv && !test) {
				stmm = drf.getTrainMetric();
				if (stmm==null) {
					return StH2OUtil.graphOnlyAvailable("roc", "binomial classification");
				}
			}
			else if (valid) {
				stmm = drf.getValidMetric();
				if (stmm==null) {
					return StH2OUtil.validationNotPerformed();
				}
			}
			else if (cv) {
				stmm = drf.getCvMetric();
				if (stmm==null) {
					return StH2OUtil.cvNotPerformed();
				}
			}
			else if (test) {
				stmm = drf.getTestMetric();
				if (stmm==null) {
					return StH2OUtil.testFrameNotSpecified(estcmd);
				}
			}
			
			return doPlot_roc(stmm, graphopts, twopts, lineopts, refline, 
					rlopts, data);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			StH2OMetric stmm = null;
			if (!valid && !cv && !test) {
				stmm = gbm.getTrainMetric();
				if (stmm==null) {
					return StH2OUtil.graphOnlyAvailable("roc", "binomial classification");
				}
			}
			else if (valid) {
				stmm = gbm.getValidMetric();
				if (stmm==null) {
					return StH2OUtil.validationNotPerformed();
				}
			}
			else if (cv) {
				stmm = gbm.getCvMetric();
				if (stmm==null) {
					return StH2OUtil.cvNotPerformed();
				}
			}
			else if (test) {
				stmm = gbm.getTestMetric();
				if (stmm==null) {
					return StH2OUtil.testFrameNotSpecified(estcmd);
				}
			}
			return doPlot_roc(stmm, graphopts, twopts, lineopts, refline, 
					rlopts, data);
		}
		else {
			return StH2OUtil.postestimationNotValid("h2ograph roc");
		}
	}
	
	/**
	 * Drops the first word of a scoring history header, e.g. "Training RMSE" gives "RMSE"; a
	 * one-word header gives an empty string. Used as the shared y title when several series are
	 * drawn.
	 */
	private static String getMetricName(String fullname) {
		String[] s = fullname.split(" ");
		String res = "";
		for (int i=1; i<s.length; i++) {
			res += s[i]+" ";
		}
		return res.trim();
	}
	
	/**
	 * Returns {row index, minimum} for one column, the first row on ties; the index is carried as
	 * a double.
	 */
	private static double[] getMetricMinValue(double[][] cellv, int col) {
		double minv = cellv[0][col];
		int minx = 0;
		for (int i=1; i<cellv.length; i++) {
			if (minv>cellv[i][col]) {
				minv = cellv[i][col];
				minx = i;
			}
		}
		
		double[] res = new double[2];
		res[0] = minx;
		res[1] = minv;
		
		return res;
	}
	
	/**
	 * Plots a scoring history metric against the number of trees. Every header with a word equal
	 * to the metric, ignoring case, becomes a series, e.g. rmse matches "Training RMSE" and
	 * "Validation RMSE"; the header whose variable-name form equals numberoftrees is the x axis.
	 * The first series gets trainlineopts and the rest validlineopts. With rlopts, dashed red
	 * lines and a note mark the minimum of the last series.
	 */
	private static int doPlot_scorehistory(StH2OTwoDimTable sttdt, boolean isclassifier, 
			String metric, String graphopts, String twopts, String trainlineopts, String validlineopts, 
			String rlopts, String data){
		String[] colh = sttdt.getColHeaders();
		int colidx_x = -1;
		String scolidx_y = "";
		String[] colidx_y;
		String timestep = "numberoftrees";
		
		if (metric==null) {
			if (isclassifier) {
				metric = "logloss";
			}
			else{
				metric = "rmse";
			}
		}
		else {
			metric = metric.toLowerCase();
		}
		
		for (int i=0; i<colh.length; i++) {
			// Only the variable-name form of a header is compared with timestep to find the x
			// column.
			String colname = Data.makeVarName(colh[i], false);
			if (!colname.equals(timestep)) {
				String[] sp = colh[i].split(" ");
				for (int j=0; j<sp.length; j++) {
					// Matching is word by word, so "logloss" matches "Training LogLoss" but not a
					// word that merely contains it.
					if (sp[j].toLowerCase().equals(metric)) {
						scolidx_y = scolidx_y+i+" ";
						break;
					}
				}
			}
			else {
				colidx_x = i;
			}
		}
		
		// No matching header leaves nothing to plot, so 198 is returned.
		if (scolidx_y.equals("")) {
			SFIToolkit.errorln("invalid option {bf:metric()}; no scoring history column matches "+metric);
			return 198;
		}
		colidx_y = scolidx_y.trim().split(" ");
		String cmd;
		int rc;
		double[][] cellv = sttdt.getCellValues();
		int metric_min_x = -1;
		double metric_min_y = 0d;
		String notes = "";
		
		try{
			String frname = SFIToolkit.getTempName()+"_score";
			Frame df = Frame.create(frname);
		
			df.setObsTotal(cellv.length);
			df.addVarDouble(timestep);
			for (int i=0; i<colidx_y.length; i++) {
				df.addVarDouble(Data.makeVarName(colh[Integer.parseInt(colidx_y[i])], false));
			}
			double val_x = 0;
			double val_y = 0;
			String sval_x = null;
			for (int i=0;i<cellv.length; i++) {
				long obsidx = i+1;
				sval_x = cellv[i][colidx_x]+"";
				if (timestep.equals("duration")) {
					int pos = sval_x.indexOf("sec");
					val_x = Double.parseDouble(sval_x.substring(0, pos).trim());
				}
				else{
					val_x = Double.parseDouble(sval_x);
				}
				df.storeNum(1, obsidx, val_x);
				// Series j is stored as variable j+2, after the x variable.
				for (int j=0; j<colidx_y.length; j++){
					val_y = cellv[i][Integer.parseInt(colidx_y[j])];
					df.storeNum(j+2, obsidx, val_y);
				}
			}
			
			cmd = "frame "+frname+": ";
			cmd = cmd + "twoway";
			for (int j=0; j<colidx_y.length; j++){
				if (j==0) {
					// Every series is drawn as a connected line, and graphopts are added to each
					// one.
					cmd = cmd +" (line "+Data.makeVarName(colh[Integer.parseInt(colidx_y[j])], false)+
							" "+timestep+", recast(connected)";
					if (graphopts!=null)
						cmd = cmd + " "+graphopts;
					if (trainlineopts!=null)
						cmd = cmd + " "+trainlineopts;
					cmd = cmd +")";
				}
				else {
					cmd = cmd +" (line "+Data.makeVarName(colh[Integer.parseInt(colidx_y[j])], false)+
							" "+timestep+", recast(connected)";
					if (graphopts!=null)
						cmd = cmd + " "+graphopts;
					if (validlineopts!=null)
						cmd = cmd + " "+validlineopts;
					cmd = cmd +")";
				}
				
				// With rlopts, dashed red reference lines mark the minimum of the last matched
				// series. pci takes y1 x1 y2 x2, so the first segment runs vertically from the
				// minimum down to 0, and the second runs horizontally from x = 0 to the minimum.
				// The x coordinate is the x column's value in the row of the minimum.
				if (rlopts!=null && j==colidx_y.length-1) {
					double[] minmetric = getMetricMinValue(cellv, Integer.parseInt(colidx_y[j]));
					// The minimum's x is the tree count in that row, cast to an integer for the
					// pci coordinates and the note.
					metric_min_x = (int) cellv[(int) minmetric[0]][colidx_x];
					metric_min_y = minmetric[1];
					cmd =cmd+" (pci "+metric_min_y+" "+metric_min_x+" 0 "+metric_min_x+", lcolor(red) "+rlopts+" lpattern(dash))";
					cmd =cmd+" (pci "+metric_min_y+" 0 "+metric_min_y+" "+metric_min_x+", lcolor(red) "+rlopts+" lpattern(dash))";
					notes = notes + "\"Minimum "+colh[Integer.parseInt(colidx_y[j])].toLowerCase()+" is "
							+SFIToolkit.formatValue(metric_min_y, "%5.0g").trim()
							+" achieved when number of trees is "+metric_min_x+".\"";

				}	
			}
			
			cmd = cmd+", ";
			// A single series uses its full header as y title and hides the legend; several series
			// share the header without its first word and get one label each.
			if (colidx_y.length==1){
				cmd = cmd +" xtitle(\""+colh[colidx_x]+"\") ytitle(\""+colh[Integer.parseInt(colidx_y[0])]+"\")";
				cmd = cmd + " legend(off)";
			}
			else {
				cmd = cmd +" xtitle(\""+colh[colidx_x]+"\") ytitle(\""+getMetricName(colh[Integer.parseInt(colidx_y[0])])+"\")";
				// always need legend info
				String order="";
				cmd = cmd + " legend(";
				for (int j=0; j<colidx_y.length; j++){
					int legendj = j+1;
					cmd =cmd +" label("+legendj+" \""+colh[Integer.parseInt(colidx_y[j])]+"\")";
					order=order+legendj+" ";
				}
				// order() lists only the series numbers, keeping the reference lines out of the
				// legend.
				if (rlopts!=null)
					cmd =cmd +" order("+order+"))";
				else{
					cmd = cmd + ")";
				}
			}
			
			if (notes.length()>0) {
				cmd = cmd + " note("+notes+")";
			}
			
			if (twopts!=null) {
				cmd = cmd + " "+twopts;
			}
			rc = SFIToolkit.executeCommand(cmd, false);
			if (rc>0) {
				df.drop();
				return rc;
			}

			if (data!=null) {
				cmd = "frame "+frname+": ";
				cmd = cmd + "save "+data;
				rc = SFIToolkit.executeCommand(cmd, false);
				if (rc>0) {
					df.drop();
					return rc;
				}
			}		
			df.drop();
			return 0;
		}
		catch (FrameException e) {
			SFIToolkit.errorln("failed to create frame");
			return 198;
		}
	}
	
	/**
	 * display the scoring history for the model
	 * 
	 * @param stcluster current h2o cluster
	 * @param metric metric to plot (default: logloss for classification, rmse for regression)
	 * @param graphopts graph options
	 * @param twopts two way options
	 * @param trainlineopts training line options
	 * @param validlineopts line options
	 * @param rlopts ref line options
	 * @param data file to save the calculated data to
	 * @return return code (=0 if successful)
	 */
	public static int doPlotScoreHistory(StH2OCluster stcluster, String metric, String graphopts,
			String twopts, String trainlineopts, String validlineopts, String rlopts, String data) {
		// The model's classifier flag is passed so doPlot_scorehistory can pick its default
		// metric.
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid==null) {
			return StH2OUtil.lastEstimateNotFound();
		}		
		
		String estcmd = Macro.getGlobal("e(cmd)");
		if (estcmd.equals("h2orandomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doPlot_scorehistory(drf.getScorehistory(), drf.isClassifier(), metric, 
					graphopts, twopts, trainlineopts, validlineopts, rlopts, data);
		}
		else if (estcmd.equals("h2ogbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doPlot_scorehistory(gbm.getScorehistory(), gbm.isClassifier(), metric, 
					graphopts, twopts, trainlineopts, validlineopts, rlopts, data);
		}
		else {
			return StH2OUtil.postestimationNotValid("h2ograph scorehistory");
		}
	}

}
