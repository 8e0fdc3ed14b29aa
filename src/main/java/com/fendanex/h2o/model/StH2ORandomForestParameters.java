/*
 * Binds the shared parameter store to H2O's DRF. newH2OParameters is its only hook, and the object
 * it returns decides which fields toLocal fills, which field types toRemote checks for lists, and
 * the defaults of unset names.
 */
package com.fendanex.h2o.model;

import hex.Model;
import hex.tree.drf.DRFModel;

/**
 * Parameters of a random forest (H2O's DRF): the training frame and response, and any other
 * H2O parameter of DRF by its H2O name (validation_frame, ignored_columns, fold_column, nfolds,
 * seed, ntrees, max_depth, min_rows, nbins, sample_rate, mtries, ...), plus the grid
 * specification. Unset parameters keep H2O's defaults.
 */
public class StH2ORandomForestParameters extends StH2OModelParameters {
	
	StH2ORandomForestParameters() {
	}
	
	/**
	 * @param trainingFrame training frame
	 * @param responseCol response column
	 */
	public StH2ORandomForestParameters(String trainingFrame, String responseCol) {
		super(trainingFrame, responseCol);
	}
	
	@Override
	Model.Parameters newH2OParameters() {
		// Returns a new object on each call, so conversions never share one.
		return new DRFModel.DRFParameters();
	}
}
