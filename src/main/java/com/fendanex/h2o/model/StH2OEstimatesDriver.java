/*
 * Lays out the metrics of one or more models as a grid: one row per metric and one column per
 * model and data set. It prints the grid in blocks that fit the line width, stores it as the
 * r(table) matrix, or both. Row labels and names come from the first model's training metrics, so
 * every model must share a category for the rows to match each column's getValues array. Columns
 * are gathered once into parallel lists (two header lines, matrix column names, value arrays), and
 * both the display and the store steps index them by the same j.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.util.ArrayList;
import java.util.List;

/**
 * The results table of models: a row per metric and, for each model, a column per data set with
 * metrics (training, validation, cross-validation, test). It shows one model after estimation,
 * or several models of a grid side by side, and stores the table as r(table).
 */
public class StH2OEstimatesDriver {
	
	/**
	 * Shows the results tables of models side by side
	 * @param models models, all of one category
	 * @param header space separated names of the models, shown above their columns
	 * @param bstore whether the table is also stored as r(table), its columns named
	 * name:training, name:validation, ...
	 * @return return code (=0 if successful)
	 */
	public static int displayEstimatesTable(StH2OModel[] models, String header, boolean bstore) {
		// Header names pair with models by position, so "gbm1 gbm2" gives names[0]="gbm1" for
		// models[0]; there must be at least as many names as models.
		return doTable(models, header.trim().split("\\s+"), true, bstore);
	}
	
	/**
	 * Builds the results table of models, then shows and/or stores it
	 * @param models models, all of one category
	 * @param names names of the models, or null for one model shown without one
	 * @param bdisplay whether the table is shown
	 * @param bstore whether the table is stored as r(table)
	 * @return return code (=0 if successful)
	 */
	static int doTable(StH2OModel[] models, String[] names, boolean bdisplay, boolean bstore) {
		// The first model must have training metrics, because the row layout is taken from them.
		StH2OMetric first = models[0].getTrainMetric();
		String[] labels = first.getLabels();
		String[] rownames = first.getNames();
		List<String> colh1 = new ArrayList<>();
		List<String> colh2 = new ArrayList<>();
		List<String> colnames = new ArrayList<>();
		List<double[]> cols = new ArrayList<>();
		for (int k=0; k<models.length; k++) {
			StH2OMetric[] mms = models[k].getSetMetrics();
			for (int s=0; s<mms.length; s++) {
				// A data set without metrics adds no column, so a model with training and
				// cross-validation metrics adds two columns, e.g. gbm1:training and gbm1:cv.
				if (mms[s]==null) continue;
				colh1.add((names==null)? "" : names[k]);
				colh2.add(StH2OModel.SETS[s]);
				colnames.add((names==null)? StH2OModel.SETNAMES[s] : names[k]+":"+StH2OModel.SETNAMES[s]);
				cols.add(mms[s].getValues());
			}
		}
		if (bdisplay) {
			// The label column is at least as wide as "Metric" (6 characters) and widens to the
			// longest label.
			int firstcolwidth = 6;
			for (int i=0; i<labels.length; i++) {
				if (labels[i].length()>firstcolwidth) firstcolwidth = labels[i].length();
			}
			int colwidth = 13;
			int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
			// columns per block beside the metric names and the bar
			int ninc = Math.max(1, (linesize-firstcolwidth-2)/colwidth);
			for (int start=0; start<cols.size(); start+=ninc) {
				int end = Math.min(cols.size(), start+ninc);
				StH2OUtil.newline();
				StH2OUtil.divider(firstcolwidth, (end-start)*colwidth, 1);
				StH2OUtil.newline();
				// The model-name header row appears only when names are given, so a single model's
				// output shows only the data-set row.
				if (names!=null) {
					StH2OUtil.text("", firstcolwidth);
					StH2OUtil.vbar();
					for (int j=start; j<end; j++) {
						// Each name is fitted to one character less than the column width, so
						// adjacent names stay apart.
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colh1.get(j), colwidth-1, false), colwidth);
					}
					StH2OUtil.newline();
				}
				StH2OUtil.text("Metric", firstcolwidth);
				StH2OUtil.vbar();
				for (int j=start; j<end; j++) {
					StH2OUtil.text(colh2.get(j), colwidth);
				}
				StH2OUtil.newline();
				StH2OUtil.divider(firstcolwidth, (end-start)*colwidth, 2);
				StH2OUtil.newline();
				for (int i=0; i<labels.length; i++) {
					StH2OUtil.text(labels[i], firstcolwidth);
					StH2OUtil.vbar();
					for (int j=start; j<end; j++) {
						StH2OUtil.text(SFIToolkit.formatValue(cols.get(j)[i], "%10.0g"), colwidth, true);
					}
					StH2OUtil.newline();
				}
				StH2OUtil.divider(firstcolwidth, (end-start)*colwidth, 3);
				StH2OUtil.newline();
			}
		}
		if (bstore) {
			double[] values = new double[labels.length*cols.size()];
			for (int i=0; i<labels.length; i++) {
				for (int j=0; j<cols.size(); j++) {
					double v = cols.get(j)[i];
					// The matrix is filled row-major: metric i of column j goes to index
					// i*ncols+j, so with 3 columns metric 1 of column 2 lands at 5. NaN, as for a
					// metric the category lacks, is stored as the missing value.
					values[i*cols.size()+j] = Double.isNaN(v)? Missing.getValue() : v;
				}
			}
			int rc = Matrix.storeMatrix("r(table)", labels.length, cols.size(), values, rownames,
					colnames.toArray(new String[0]));
			if (rc>0) {
				SFIToolkit.errorln("failed to store r(table)");
				return rc;
			}
		}
		return 0;
	}
}
