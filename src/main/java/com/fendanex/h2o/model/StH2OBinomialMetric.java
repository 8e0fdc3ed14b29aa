/*
 * Collects a binomial model's metrics either from an in-process H2O cluster (ModelMetricsBinomial)
 * or from a remote one (its metrics JSON), adding two curve areas and two tables to what
 * StH2OMetric reads. getNames, getLabels and getValues extend the parent's four results-table rows
 * with auc and aucpr, in the same order, so StH2OEstimatesDriver can pair them by index.
 */
package com.fendanex.h2o.model;

import org.json.simple.JSONObject;

import hex.AUC2;
import hex.ModelMetricsBinomial;

/**
 * Metrics of a binomial classification model on one data set: those of StH2OMetric, the areas
 * under the ROC and precision-recall curves, the counts at each threshold and the gains/lift
 * table.
 */
public class StH2OBinomialMetric extends StH2OMetric {
	
	/** columns of the threshold table */
	private static final String[] THRESHCOLS = {"threshold", "tns", "fns", "fps", "tps"};
	
	private double auc;
	private double aucpr;
	private StH2OTwoDimTable threshmetric;
	private StH2OTwoDimTable gainslift;
	
	/**
	 * @param mm H2O's binomial metrics (local cluster)
	 */
	StH2OBinomialMetric(ModelMetricsBinomial mm) {
		super(mm);
		AUC2 a = mm._auc;
		auc = a._auc;
		aucpr = a._pr_auc;
		// There is one row per bin of H2O's AUC2 object, so with, say, 3 bins the table has 3 rows
		// of five cells: the threshold, then the TN, FN, FP and TP counts at that threshold.
		double[][] cells = new double[a._nBins][];
		for (int i=0; i<a._nBins; i++) {
			cells[i] = new double[]{a.threshold(i), a.tn(i), a.fn(i), a.fp(i), a.tp(i)};
		}
		// The row headers are an array of nulls, and every column is declared double.
		threshmetric = new StH2OTwoDimTable(new String[a._nBins], THRESHCOLS,
				new String[]{"double", "double", "double", "double", "double"}, cells);
		// When H2O gives no gains/lift object, gainslift stays null and getGainslift returns null.
		gainslift = (mm._gainsLift==null)? null : StH2OModelUtil.getTwoDimTable_local(mm._gainsLift.createTwoDimTable());
	}
	
	/**
	 * @param jmm H2O's binomial metrics JSON (remote cluster)
	 */
	StH2OBinomialMetric(JSONObject jmm) {
		super(jmm);
		auc = get(jmm, "AUC");
		aucpr = get(jmm, "pr_auc");
		StH2OTwoDimTable t = StH2OModelUtil.getTwoDimTable_remote((JSONObject) jmm.get("thresholds_and_metric_scores"), null);
		// The remote table holds more columns than the local path builds, so select keeps only
		// THRESHCOLS and both paths yield the same five columns. When no table comes back,
		// threshmetric stays null.
		threshmetric = (t==null)? null : t.select(THRESHCOLS);
		gainslift = StH2OModelUtil.getTwoDimTable_remote((JSONObject) jmm.get("gains_lift_table"), null);
	}
	
	/**
	 * @return one row per threshold, from the highest: columns threshold, TN, FN, FP, TP
	 */
	public StH2OTwoDimTable getThreshmetric() {
		return threshmetric;
	}
	
	/**
	 * @return H2O's gains/lift table (group, cumulative data fraction, lower threshold, lift,
	 * ...)
	 */
	public StH2OTwoDimTable getGainslift() {
		return gainslift;
	}
	
	/**
	 * @return area under the ROC curve
	 */
	public double getAuc() {
		return auc;
	}
	
	/**
	 * @return area under the precision-recall curve
	 */
	public double getAucpr() {
		return aucpr;
	}
	
	@Override
	String[] getNames() {
		// These names must stay index-aligned with getLabels and getValues, since the results
		// table pairs them by position.
		return new String[]{"logloss", "mean_per_class_error", "mse", "rmse", "auc", "aucpr"};
	}
	
	@Override
	String[] getLabels() {
		return new String[]{"Log loss", "Mean per-class error", "MSE", "RMSE", "AUC", "AUCPR"};
	}
	
	@Override
	double[] getValues() {
		return new double[]{logloss, meanPerClassError, mse, rmse, auc, aucpr};
	}
}
