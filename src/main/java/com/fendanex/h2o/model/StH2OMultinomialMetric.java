/*
 * Wraps H2O's multinomial metrics, built from a ModelMetrics on a local cluster or from its JSON
 * on a remote one; both constructors pass the source unchanged to StH2OMetric.
 */
package com.fendanex.h2o.model;

import org.json.simple.JSONObject;

import hex.ModelMetrics;

/**
 * Metrics of a multinomial classification model on one data set: those of StH2OMetric with the
 * classes, confusion matrix and hit ratios of H2O's multinomial metrics.
 */
public class StH2OMultinomialMetric extends StH2OMetric {
	
	/**
	 * @param mm H2O's multinomial metrics (local cluster)
	 */
	StH2OMultinomialMetric(ModelMetrics mm) {
		super(mm);
	}
	
	/**
	 * @param jmm H2O's multinomial metrics JSON (remote cluster)
	 */
	StH2OMultinomialMetric(JSONObject jmm) {
		super(jmm);
	}
}
