/*
 * Carries the training frame, the response and any GBM parameter by its H2O name for
 * StH2OGBMModel. Its only own logic is supplying H2O's GBM parameter class.
 */
package com.fendanex.h2o.model;

import hex.Model;
import hex.tree.gbm.GBMModel;

/**
 * Parameters of a gradient boosting machine (H2O's GBM): the training frame and response, and
 * any other H2O parameter of GBM by its H2O name (validation_frame, ignored_columns,
 * fold_column, nfolds, seed, ntrees, max_depth, min_rows, nbins, learn_rate, sample_rate,
 * col_sample_rate, ...), plus the grid specification. Unset parameters keep H2O's defaults.
 */
public class StH2OGBMParameters extends StH2OModelParameters {
	
	/**
	 * Used when a model is read back rather than trained, so no frame or response is set here.
	 */
	StH2OGBMParameters() {
	}
	
	/**
	 * @param trainingFrame training frame
	 * @param responseCol response column
	 */
	public StH2OGBMParameters(String trainingFrame, String responseCol) {
		super(trainingFrame, responseCol);
	}
	
	@Override
	Model.Parameters newH2OParameters() {
		// StH2OGrid takes the class of this object to find the Java type of each grid parameter.
		return new GBMModel.GBMParameters();
	}
}
