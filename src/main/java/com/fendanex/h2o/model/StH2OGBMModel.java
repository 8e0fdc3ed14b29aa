/*
 * Represents a GBM model on an H2O cluster; all training, reading and scoring comes from
 * StH2OModel.
 */
package com.fendanex.h2o.model;

/**
 * A gradient boosting machine (H2O's GBM) of an H2O cluster.
 */
public class StH2OGBMModel extends StH2OModel {
	
	/**
	 * A model to train
	 * @param parms model parameters
	 */
	public StH2OGBMModel(StH2OGBMParameters parms) {
		super(parms);
	}
	
	/**
	 * A trained model, read by its id with getModel
	 */
	public StH2OGBMModel() {
		// This constructor is for reading a trained model: its parameters start empty and getModel
		// fills them.
		super(new StH2OGBMParameters());
	}
}
