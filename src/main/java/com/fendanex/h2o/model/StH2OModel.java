/*
 * Wraps one tree model on an H2O cluster. Each operation goes either through H2O's in-process Java
 * API, when the cluster is local, or through its REST API. The usual order is train to get a model
 * id, setModelId, then getModel to fill in the category, parameters, tree count and metrics; test,
 * predict, showOutput and storeRtable then work from those fields. The metrics of the four data
 * sets are kept apart and exposed in the fixed order of SETS and SETNAMES, which
 * StH2OEstimatesDriver uses to label columns. test and predict look frames up in
 * StH2OFrameDriver's registry.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import hex.Model;
import hex.ModelBuilder;
import hex.ModelMetrics;
import hex.tree.SharedTreeModel;
import water.DKV;
import water.fvec.Frame;

/**
 * A tree model of an H2O cluster, base of StH2ORandomForestModel and StH2OGBMModel: its
 * parameters, its id (and the id of its grid), and what the trained model holds, read back from
 * the cluster: category, number of trees, training, validation and cross-validation metrics,
 * variable importance, cross-validation summary and scoring history. Test metrics come from
 * scoring another frame. It trains, tests, predicts into the current frame and shows its
 * results.
 */
public abstract class StH2OModel {
	
	/** data sets of the results table, as shown */
	static final String[] SETS = {"Training", "Validation", "Cross-valid.", "Test"};
	/** data sets of the results table, as column names of r(table) */
	static final String[] SETNAMES = {"training", "validation", "cv", "test"};
	
	/**
	 * getModel fills this object in place with the trained model's parameters.
	 */
	private StH2OModelParameters parms;
	/**
	 * algoName must be set before a remote train or grid, because it forms the request path.
	 */
	private String algoName = null;
	private String algoFullName = null;
	private String modelId = null;
	private String gridId = null;
	private String modelCategory = null;
	/**
	 * The tree count stays 0 until getModel reads it.
	 */
	private int ntrees = 0;
	private StH2OMetric trainMetric = null;
	private StH2OMetric validMetric = null;
	private StH2OMetric cvMetric = null;
	private StH2OMetric testMetric = null;
	/**
	 * This is the name of the frame test scored; showOutput prints and posts it.
	 */
	private String testFrame = null;
	private StH2OTwoDimTable varimp = null;
	private StH2OTwoDimTable cvsummary = null;
	private StH2OTwoDimTable scorehistory = null;
	
	/**
	 * @param parms model parameters
	 */
	StH2OModel(StH2OModelParameters parms) {
		this.parms = parms;
	}
	
	/** @return algorithm name of H2O's REST API (drf, gbm) */
	public String getAlgoName() {
		return algoName;
	}
	
	/** @param algoName algorithm name of H2O's REST API (drf, gbm) */
	public void setAlgoName(String algoName) {
		this.algoName = algoName;
	}
	
	/** @return H2O's full name of the algorithm, known once the model is read */
	public String getAlgoFullName() {
		return algoFullName;
	}
	
	/** @return model id */
	public String getModelId() {
		return modelId;
	}
	
	/** @param modelId model id */
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	
	/** @return id of the grid that trained the model, or null */
	public String getGridId() {
		return gridId;
	}
	
	/** @param gridId id of the grid that trained the model */
	public void setGridId(String gridId) {
		this.gridId = gridId;
	}
	
	/** @return model parameters; after getModel, those of the trained model */
	public StH2OModelParameters getParms() {
		return parms;
	}
	
	/** @return Binomial, Multinomial or Regression */
	public String getModelCategory() {
		return modelCategory;
	}
	
	/** @return whether the model classifies */
	public boolean isClassifier() {
		// The result is valid only after getModel has set modelCategory.
		return modelCategory.equals("Binomial") || modelCategory.equals("Multinomial");
	}
	
	/** @return training metrics */
	public StH2OMetric getTrainMetric() {
		return trainMetric;
	}
	
	/** @return validation metrics, or null */
	public StH2OMetric getValidMetric() {
		return validMetric;
	}
	
	/** @return cross-validation metrics, or null */
	public StH2OMetric getCvMetric() {
		return cvMetric;
	}
	
	/** @return test metrics, or null */
	public StH2OMetric getTestMetric() {
		return testMetric;
	}
	
	/** @param metric test metrics; null for none */
	public void setTestMetric(StH2OMetric metric) {
		testMetric = metric;
	}
	
	/** @param frame test frame; null for none */
	public void setTestFrame(String frame) {
		testFrame = frame;
	}
	
	/**
	 * @return variable importance: a row per variable (row header), columns relative
	 * importance, scaled importance and percentage, the most important first
	 */
	public StH2OTwoDimTable getVarimp() {
		return varimp;
	}
	
	/**
	 * @return cross-validation summary: a row per metric (row header), columns mean, sd and
	 * one per fold; null without cross-validation
	 */
	public StH2OTwoDimTable getCvsummary() {
		return cvsummary;
	}
	
	/**
	 * @return scoring history as H2O makes it: timestamp, duration, number of trees, then the
	 * training and validation metrics ("Training RMSE", "Validation LogLoss", ...)
	 */
	public StH2OTwoDimTable getScorehistory() {
		return scorehistory;
	}
	
	/**
	 * @return metrics of the data sets of the results table, in the order of SETS, null where
	 * none
	 */
	StH2OMetric[] getSetMetrics() {
		// Index s matches SETS[s] and SETNAMES[s]; StH2OEstimatesDriver skips the null entries.
		return new StH2OMetric[]{trainMetric, validMetric, cvMetric, testMetric};
	}
	
	/**
	 * Trains the model with its parameters
	 * @param stcluster h2o cluster
	 * @return model id, or null after an error
	 */
	public String train(StH2OCluster stcluster) {
		StH2OJob job = null;
		if (stcluster.is_local) {
			Model.Parameters p = parms.toLocal();
			// A null from toLocal ends training with a null id.
			if (p==null) return null;
			try {
				// ModelBuilder.make picks the algorithm's builder from the parameter class, and
				// trainModel starts an H2O job that StH2OJob tracks.
				ModelBuilder<?, ?, ?> builder = ModelBuilder.make(p);
				job = new StH2OJob(stcluster, builder.trainModel());
			}
			catch (Exception e) {
				SFIToolkit.errorln(e.getMessage());
				return null;
			}
		}
		else {
			JSONObject reply = stcluster.stconn.doH2ORequest("/3/ModelBuilders/"+algoName, "POST",
					parms.toRemote(), null);
			if (reply==null) return null;
			job = new StH2OJob(stcluster, reply);
		}
		// poll waits for the job; a positive code means failure, otherwise the job's destination
		// key is the new model id.
		if (job.poll()>0) return null;
		return job.getDestKey();
	}
	
	/**
	 * Reads the trained model of the model id: its algorithm, category, parameters, number of
	 * trees and metrics, and unless bmetrics its variable importance, cross-validation summary
	 * and scoring history
	 * @param stcluster h2o cluster
	 * @param bmetrics whether only what the results table needs is read
	 * @return return code (=0 if successful)
	 */
	public int getModel(StH2OCluster stcluster, boolean bmetrics) {
		if (stcluster.is_local) {
			// modelId must be set before this call; a model that is missing is reported and its
			// error code returned.
			Model<?, ?, ?> m = DKV.getGet(modelId);
			if (m==null) {
				return StH2OUtil.notFound("model", modelId);
			}
			// The cast requires a tree model's output, which the GBM and random forest subclasses
			// provide.
			SharedTreeModel.SharedTreeOutput out = (SharedTreeModel.SharedTreeOutput) m._output;
			algoFullName = m._parms.fullName();
			modelCategory = out.getModelCategory().toString();
			// This replaces the held parameters with those the model was actually trained with.
			parms.fromLocal(m._parms);
			ntrees = out._ntrees;
			trainMetric = StH2OMetric.make(out._training_metrics);
			validMetric = StH2OMetric.make(out._validation_metrics);
			cvMetric = StH2OMetric.make(out._cross_validation_metrics);
			// With bmetrics set, the three tables are skipped, since the results table does not
			// need them.
			if (!bmetrics) {
				varimp = StH2OModelUtil.getTwoDimTable_local(out._variable_importances);
				cvsummary = StH2OModelUtil.getTwoDimTable_local(out._cross_validation_metrics_summary);
				scorehistory = StH2OModelUtil.getTwoDimTable_local(out._scoring_history);
			}
		}
		else {
			JSONObject res = stcluster.stconn.doH2ORequest("/3/Models/"+modelId, "GET", null, null);
			if (res==null) return 198;
			// The reply's models array holds the one requested model.
			JSONObject jm = (JSONObject) ((JSONArray) res.get("models")).get(0);
			JSONObject out = (JSONObject) jm.get("output");
			algoFullName = (String) jm.get("algo_full_name");
			modelCategory = (String) out.get("model_category");
			parms.fromRemote((JSONArray) jm.get("parameters"));
			StH2OTwoDimTable summary = StH2OModelUtil.getTwoDimTable_remote((JSONObject) out.get("model_summary"), "");
			// The tree count is taken from row 0 of the model summary, in the Number of Trees
			// column, truncated to int.
			ntrees = (int) summary.getCellValues()[0][summary.getColIndex("Number of Trees")];
			trainMetric = StH2OMetric.make((JSONObject) out.get("training_metrics"));
			validMetric = StH2OMetric.make((JSONObject) out.get("validation_metrics"));
			cvMetric = StH2OMetric.make((JSONObject) out.get("cross_validation_metrics"));
			if (!bmetrics) {
				varimp = StH2OModelUtil.getTwoDimTable_remote((JSONObject) out.get("variable_importances"), "Variable");
				cvsummary = StH2OModelUtil.getTwoDimTable_remote((JSONObject) out.get("cross_validation_metrics_summary"), "");
				scorehistory = StH2OModelUtil.getTwoDimTable_remote((JSONObject) out.get("scoring_history"), "");
			}
		}
		return 0;
	}
	
	/**
	 * Scores a frame that holds the response and keeps the metrics as the test results
	 * @param stcluster h2o cluster
	 * @param frame test frame
	 * @return return code (=0 if successful)
	 */
	public int test(StH2OCluster stcluster, String frame) {
		if (frame==null) {
			return StH2OUtil.noCurrentFrameSet();
		}
		StH2OFrame stfr = StH2OFrameDriver.h2oframes.get(frame);
		if (stfr==null) {
			return StH2OUtil.frameNotFound(frame);
		}
		// Metrics need the actual responses, so the test frame must contain the response column.
		if (StH2OFrameUtil.getColumnIndex(stfr.getColNames(), parms.getResponseCol())<0) {
			return StH2OUtil.columnNotFoundinFrame("test", parms.getResponseCol());
		}
		StH2OMetric mm = null;
		if (stcluster.is_local) {
			try {
				Model<?, ?, ?> m = DKV.getGet(modelId);
				Frame fr = DKV.getGet(frame);
				// Scoring computes and stores the metrics for this frame; the prediction frame it
				// returns is not needed and is removed at once.
				m.score(fr).remove();
				// getFromDKV fetches the metrics stored for this model and frame.
				mm = StH2OMetric.make(ModelMetrics.getFromDKV(m, fr));
			}
			catch (Exception e) {
				SFIToolkit.errorln(e.getMessage());
				return 198;
			}
		}
		else {
			JSONObject res = stcluster.stconn.doH2ORequest("/3/ModelMetrics/models/"+modelId+
					"/frames/"+frame, "POST", null, null);
			if (res==null) return 198;
			// The first entry of model_metrics holds this model's scores on this frame.
			mm = StH2OMetric.make((JSONObject) ((JSONArray) res.get("model_metrics")).get(0));
		}
		// The test results and test frame change only after scoring succeeds.
		testMetric = mm;
		testFrame = frame;
		return 0;
	}
	
	/**
	 * Adds predictions to the current frame. Regression: the prediction (mu, the default).
	 * Classification: the predicted class (class, the default), or with pr the probability of
	 * the second class for two classes, and for more one column newcol_class per class.
	 * @param stcluster h2o cluster
	 * @param newcol new column, or prefix of the new columns
	 * @param bmu whether the prediction of a regression is stored
	 * @param bpr whether probabilities are stored
	 * @param bpclass whether the predicted class is stored
	 * @return return code (=0 if successful)
	 */
	public int predict(StH2OCluster stcluster, String newcol, boolean bmu, boolean bpr,
			boolean bpclass) {
		String curframe = StH2OFrameDriver.curframe;
		if (!SFIToolkit.isValidName(newcol)) {
			return StH2OUtil.invalidName(newcol);
		}
		// columns of H2O's prediction frame: predict, then one probability per class
		int[] cols = {0};
		String[] names = {newcol};
		// pr and class are allowed only for classifiers, and mu only for regression. Without those
		// options, prediction column 0 is kept under newcol.
		if (!isClassifier()) {
			if (bpr) return StH2OUtil.optionOnlyAvailable("pr", "classification");
			if (bpclass) return StH2OUtil.optionOnlyAvailable("class", "classification");
		}
		else if (bmu) {
			return StH2OUtil.optionOnlyAvailable("mu", "regression");
		}
		else if (bpr) {
			// The domain comes from the training metrics, so getModel must have run first.
			String[] domain = trainMetric.getDomain();
			// With two classes one column is kept: index 2, the probability of domain[1]. With
			// domain {a, b, c} and newcol p, columns 1, 2 and 3 are kept, named from p_a, p_b and
			// p_c.
			if (domain.length==2) {
				cols[0] = 2;
			}
			else {
				cols = new int[domain.length];
				names = new String[domain.length];
				for (int i=0; i<domain.length; i++) {
					cols[i] = i+1;
					names[i] = StH2OFrameUtil.makeColName(newcol+"_"+domain[i]);
				}
			}
		}
		// The new names are checked against the current frame before scoring, so a name clash
		// leaves the frame untouched.
		StH2OFrame stfr = StH2OFrameDriver.h2oframes.get(curframe);
		for (int i=0; i<names.length; i++) {
			if (StH2OFrameUtil.isValidColumn(stfr.getColNames(), names[i])) {
				return StH2OUtil.alreadyExist("column", names[i]);
			}
		}
		
		// This temporary name is for the prediction frame, which is removed after the append.
		String predfr = StH2OUtil.getTempFrame();
		if (stcluster.is_local) {
			try {
				Model<?, ?, ?> m = DKV.getGet(modelId);
				m.score(DKV.getGet(curframe), predfr, null, false);
			}
			catch (Exception e) {
				SFIToolkit.errorln(e.getMessage());
				return 198;
			}
		}
		else {
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("predictions_frame", predfr);
			if (stcluster.stconn.doH2ORequest("/3/Predictions/models/"+modelId+"/frames/"+curframe,
					"POST", params, null)==null) {
				return 198;
			}
		}
		// the predicted columns are appended under their new names and the result replaces
		// curframe; remotely curframe may be a temporary frame of the session, which cannot be
		// assigned to, so it is removed first, as the frame jobs do
		String tmpfr = StH2OUtil.getTempFrame();
		// For example, current frame f, prediction frame P and the two-class pr column give (tmp=
		// T (append f (cols P [2]) 'newcol')).
		String expr = "(tmp= "+tmpfr+" (append "+curframe;
		for (int i=0; i<cols.length; i++) {
			expr += " (cols "+predfr+" ["+cols[i]+"]) '"+names[i]+"'";
		}
		expr += "))";
		// Locally the appended frame is assigned straight to curframe; remotely it is left in
		// tmpfr.
		int rc = stcluster.rapids(stcluster.is_local? "(assign '"+curframe+"' "+expr+")" : expr);
		stcluster.rmFrame(predfr);
		// The remote steps run in order, each only if the previous returned 0: remove curframe,
		// assign tmpfr to its name, then remove tmpfr. rc keeps the first failure.
		if (rc==0 && !stcluster.is_local && (rc=stcluster.rmFrame(curframe))==0
				&& (rc=stcluster.rapids("(assign '"+curframe+"' "+tmpfr+")"))==0) {
			rc = stcluster.rmFrame(tmpfr);
		}
		if (rc>0) {
			SFIToolkit.errorln("failed to store the predictions in the current frame");
			return rc;
		}
		// the frame is read again when next used
		stfr.setNcols(-1);
		stfr.setColNames(null);
		stfr.setColTypes(null);
		stfr.setData(null);
		return 0;
	}
	
	/**
	 * Prints one line of the header of the results
	 */
	private static void showInfo(String label, String value) {
		// Labels are padded to 24 characters so the values line up.
		StH2OUtil.text(label, 24, false, true);
		StH2OUtil.textln(value, true);
	}
	
	/**
	 * Shows the results: algorithm, response, frames, cross-validation and number of trees, then
	 * the metrics of the training data and, where they exist, of the validation,
	 * cross-validation and test data
	 * @param bpost whether e(depcol), e(training_frame), e(validation_frame), e(test_frame),
	 * e(nfolds) or e(fold_column), and e(ntrees) are posted
	 */
	public void showOutput(boolean bpost) {
		String response = parms.getResponseCol();
		String validframe = parms.getValidationFrame();
		String foldcol = parms.getFoldCol();
		StH2OUtil.newline();
		StH2OUtil.textln(algoFullName);
		StH2OUtil.newline();
		showInfo("Response:", response);
		showInfo("Training frame:", parms.getTrainingFrame());
		if (validframe!=null) showInfo("Validation frame:", validframe);
		if (testFrame!=null) showInfo("Test frame:", testFrame);
		// The cross-validation line appears only when cross-validation metrics exist: it shows the
		// fold column if one was given, otherwise the nfolds parameter.
		if (cvMetric!=null) {
			if (foldcol!=null) showInfo("Fold column:", foldcol);
			else showInfo("Cross-validation folds:", parms.get("nfolds"));
		}
		showInfo("Number of trees:", String.valueOf(ntrees));
		// A single model without a name gets columns headed only by data set and named training,
		// validation, cv and test.
		StH2OEstimatesDriver.doTable(new StH2OModel[]{this}, null, true, false);
		
		if (bpost) {
			Macro.setGlobal("e(depcol)", response);
			Macro.setGlobal("e(training_frame)", parms.getTrainingFrame());
			Macro.setGlobal("e(validation_frame)", validframe);
			Macro.setGlobal("e(test_frame)", testFrame);
			// The fold entry follows the same rule as the display above.
			if (cvMetric!=null) {
				if (foldcol!=null) Macro.setGlobal("e(fold_column)", foldcol);
				else Macro.setGlobal("e(nfolds)", parms.get("nfolds"));
			}
			Macro.setGlobal("e(ntrees)", String.valueOf(ntrees));
		}
	}
	
	/**
	 * Stores the results table (rows: metrics; columns: training, validation, cv, test where
	 * they exist) as r(table)
	 * @return return code (=0 if successful)
	 */
	public int storeRtable() {
		// This builds the same table as showOutput, stored but not printed.
		return StH2OEstimatesDriver.doTable(new StH2OModel[]{this}, null, false, true);
	}
}
