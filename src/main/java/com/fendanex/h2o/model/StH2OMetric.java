/*
 * Holds one data set's metrics of a model, filled either from an in-process ModelMetrics object or
 * from a remote metrics JSON. The static make methods choose the binomial, multinomial or plain
 * class from the category. Any measure a category lacks stays NaN, and any classification-only
 * array stays null. getNames, getLabels and getValues describe the rows of the results table and
 * must stay the same length and order, since StH2OEstimatesDriver pairs them by index; subclasses
 * override all three together.
 */
package com.fendanex.h2o.model;

import java.util.Arrays;

import org.json.simple.JSONObject;

import hex.ModelMetrics;
import hex.ModelMetricsBinomial;
import hex.ModelMetricsMultinomial;
import hex.ModelMetricsRegression;
import hex.ModelMetricsSupervised;

/**
 * Metrics of a model on one data set (training, validation, cross-validation or test), read
 * from H2O's model metrics: the error measures shown in the results table and, for
 * classification, the response classes, the confusion matrix and the hit ratios. A regression
 * model has metrics of this class; a binomial one StH2OBinomialMetric and a multinomial one
 * StH2OMultinomialMetric.
 */
public class StH2OMetric {
	
	/** H2O's model category: Binomial, Multinomial or Regression */
	String category;
	double mse;
	double rmse;
	/**
	 * NaN marks a metric this category does not report; the results table stores it as a missing
	 * value.
	 */
	double mae = Double.NaN;
	double rmsle = Double.NaN;
	double meanResidualDeviance = Double.NaN;
	double r2 = Double.NaN;
	double logloss = Double.NaN;
	double meanPerClassError = Double.NaN;
	/** response classes */
	String[] domain = null;
	/** confusion matrix, counts [actual][predicted] */
	double[][] cm = null;
	/** hit ratios of the top 1, 2, ... classes */
	float[] topHit = null;
	
	/**
	 * Reads metrics of a local cluster
	 * @param mm H2O's metrics
	 */
	StH2OMetric(ModelMetrics mm) {
		mse = mm.mse();
		rmse = mm.rmse();
		// Regression and classification metrics are both supervised here, so r2 and the class
		// domain are read for every model.
		if (mm instanceof ModelMetricsSupervised) {
			r2 = ((ModelMetricsSupervised) mm).r2();
			domain = ((ModelMetricsSupervised) mm)._domain;
		}
		if (mm instanceof ModelMetricsRegression) {
			ModelMetricsRegression mmr = (ModelMetricsRegression) mm;
			category = "Regression";
			mae = mmr.mae();
			rmsle = mmr.rmsle();
			meanResidualDeviance = mmr.mean_residual_deviance();
		}
		else if (mm instanceof ModelMetricsBinomial) {
			ModelMetricsBinomial mmb = (ModelMetricsBinomial) mm;
			category = "Binomial";
			logloss = mmb.logloss();
			meanPerClassError = mmb.mean_per_class_error();
			// A binomial confusion matrix may be absent, which leaves cm null.
			cm = (mmb.cm()==null)? null : mmb.cm()._cm;
		}
		else if (mm instanceof ModelMetricsMultinomial) {
			ModelMetricsMultinomial mmm = (ModelMetricsMultinomial) mm;
			category = "Multinomial";
			logloss = mmm.logloss();
			meanPerClassError = mmm.mean_per_class_error();
			cm = mmm._cm._cm;
			topHit = mmm._hit_ratios;
		}
	}
	
	/**
	 * Reads metrics of a remote cluster
	 * @param jmm H2O's metrics JSON (ModelMetrics*V3)
	 */
	StH2OMetric(JSONObject jmm) {
		// Absent numbers come back from get as NaN, so this constructor reads every metric
		// whatever the category.
		category = (String) jmm.get("model_category");
		mse = get(jmm, "MSE");
		rmse = get(jmm, "RMSE");
		mae = get(jmm, "mae");
		rmsle = get(jmm, "rmsle");
		meanResidualDeviance = get(jmm, "mean_residual_deviance");
		r2 = get(jmm, "r2");
		logloss = get(jmm, "logloss");
		meanPerClassError = get(jmm, "mean_per_class_error");
		// the table has a column per class, then the error and the rate, and a row of totals
		JSONObject jcm = (JSONObject) jmm.get("cm");
		if (jcm!=null) {
			StH2OTwoDimTable t = StH2OModelUtil.getTwoDimTable_remote((JSONObject) jcm.get("table"), null);
			// For example, classes a, b and c give the headers a, b, c, Error, Rate. Dropping the
			// last two headers gives the domain, and copying the first 3 cells of the first 3 rows
			// gives a 3×3 count matrix without the Totals row.
			domain = Arrays.copyOf(t.getColHeaders(), t.getColHeaders().length-2);
			cm = new double[domain.length][];
			for (int i=0; i<domain.length; i++) {
				cm[i] = Arrays.copyOf(t.getCellValues()[i], domain.length);
			}
		}
		// Only multinomial metrics carry this table. With K as the row header, cell 0 of row k-1
		// is the top-k hit ratio.
		StH2OTwoDimTable hits = StH2OModelUtil.getTwoDimTable_remote((JSONObject) jmm.get("hit_ratio_table"), "K");
		if (hits!=null) {
			topHit = new float[hits.getCellValues().length];
			for (int i=0; i<topHit.length; i++) topHit[i] = (float) hits.getCellValues()[i][0];
		}
	}
	
	/**
	 * A number of a metrics JSON; NaN when it is absent
	 */
	static double get(JSONObject jmm, String name) {
		// A missing key and a JSON null both give NaN.
		return jmm.get(name)==null? Double.NaN : StH2OModelUtil.toDouble(jmm.get(name));
	}
	
	/**
	 * Metrics of a local cluster as the class of their category
	 * @param mm H2O's metrics; may be null
	 * @return the metrics, or null
	 */
	static StH2OMetric make(ModelMetrics mm) {
		if (mm==null) return null;
		if (mm instanceof ModelMetricsBinomial) return new StH2OBinomialMetric((ModelMetricsBinomial) mm);
		if (mm instanceof ModelMetricsMultinomial) return new StH2OMultinomialMetric(mm);
		// Regression metrics, and any metrics that are neither binomial nor multinomial, use this
		// base class.
		return new StH2OMetric(mm);
	}
	
	/**
	 * Metrics of a remote cluster as the class of their category
	 * @param jmm H2O's metrics JSON; may be null
	 * @return the metrics, or null
	 */
	static StH2OMetric make(JSONObject jmm) {
		if (jmm==null) return null;
		String cat = (String) jmm.get("model_category");
		if ("Binomial".equals(cat)) return new StH2OBinomialMetric(jmm);
		if ("Multinomial".equals(cat)) return new StH2OMultinomialMetric(jmm);
		return new StH2OMetric(jmm);
	}
	
	/**
	 * @return response classes (null for regression)
	 */
	public String[] getDomain() {
		return domain;
	}
	
	/**
	 * @return confusion matrix, counts [actual][predicted]; for two classes at the threshold
	 * that maximizes F1 (null for regression)
	 */
	public double[][] getCm() {
		return cm;
	}
	
	/**
	 * @return hit ratios: element k-1 is the share of observations whose class is among the k
	 * most probable ones (multinomial only; null otherwise)
	 */
	public float[] getTop_hit() {
		return topHit;
	}
	
	/**
	 * @return names of the metrics of the results table, as H2O names them
	 */
	String[] getNames() {
		// Regression gets six error measures; any other category gets the four classification
		// ones, to which StH2OBinomialMetric adds AUC and AUCPR.
		if (category.equals("Regression"))
			return new String[]{"mse", "rmse", "mae", "rmsle", "mean_residual_deviance", "r2"};
		return new String[]{"logloss", "mean_per_class_error", "mse", "rmse"};
	}
	
	/**
	 * @return labels of the metrics of the results table
	 */
	String[] getLabels() {
		if (category.equals("Regression"))
			return new String[]{"MSE", "RMSE", "MAE", "RMSLE", "Mean residual deviance", "R-squared"};
		return new String[]{"Log loss", "Mean per-class error", "MSE", "RMSE"};
	}
	
	/**
	 * @return values of the metrics of the results table
	 */
	double[] getValues() {
		// The order here matches getNames and getLabels entry for entry.
		if (category.equals("Regression"))
			return new double[]{mse, rmse, mae, rmsle, meanResidualDeviance, r2};
		return new double[]{logloss, meanPerClassError, mse, rmse};
	}
}
