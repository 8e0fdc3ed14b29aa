/*
 * Only hands StH2ORandomForestParameters to StH2OModel; the no-argument form passes an empty set,
 * to be filled from a trained model.
 */
package com.fendanex.h2o.model;

/**
 * A random forest (H2O's DRF) of an H2O cluster.
 */
public class StH2ORandomForestModel extends StH2OModel {
	
	/**
	 * A model to train
	 * @param parms model parameters
	 */
	public StH2ORandomForestModel(StH2ORandomForestParameters parms) {
		super(parms);
	}
	
	/**
	 * A trained model, read by its id with getModel
	 */
	public StH2ORandomForestModel() {
		super(new StH2ORandomForestParameters());
	}
}
