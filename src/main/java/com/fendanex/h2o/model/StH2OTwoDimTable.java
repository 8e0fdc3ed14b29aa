/*
 * Holds a converted H2O result table as header arrays and a row-major matrix of doubles, built by
 * the StH2OModelUtil converters. The constructor and getters keep and return the caller's arrays,
 * not copies. getColIndex finds a column by header with case ignored, and select uses it to build
 * a table of chosen columns in the caller's order.
 */
package com.fendanex.h2o.model;

/**
 * A table of model results read from H2O (variable importance, scoring history, cross-validation
 * summary, gains/lift, thresholds, partial dependence): row headers, column headers and types as
 * H2O names them, and the cells as numbers: H2O's missing numbers as the host's missing value,
 * NaN where a cell holds text or nothing.
 */
public class StH2OTwoDimTable {
	
	private String[] rowHeaders;
	private String[] colHeaders;
	private String[] colTypes;
	private double[][] cellValues;
	
	/**
	 * @param rowHeaders row headers ("" where none)
	 * @param colHeaders column headers
	 * @param colTypes column types (int, long, float, double, string)
	 * @param cellValues cells [row][column]
	 */
	public StH2OTwoDimTable(String[] rowHeaders, String[] colHeaders, String[] colTypes,
			double[][] cellValues) {
		this.rowHeaders = rowHeaders;
		this.colHeaders = colHeaders;
		this.colTypes = colTypes;
		this.cellValues = cellValues;
	}
	
	/**
	 * @return row headers
	 */
	public String[] getRowHeaders() {
		return rowHeaders;
	}
	
	/**
	 * @return column headers
	 */
	public String[] getColHeaders() {
		return colHeaders;
	}
	
	/**
	 * @return column types
	 */
	public String[] getColTypes() {
		return colTypes;
	}
	
	/**
	 * @return cells [row][column]; the host's missing value for a missing number, NaN for text
	 */
	public double[][] getCellValues() {
		return cellValues;
	}
	
	/**
	 * Index of the column whose header is the given one, case ignored
	 * @param header column header
	 * @return index, or -1 if there is none
	 */
	int getColIndex(String header) {
		// The first match wins when headers repeat; e.g. "relative_importance" matches
		// "Relative_Importance".
		for (int i=0; i<colHeaders.length; i++) {
			if (colHeaders[i].equalsIgnoreCase(header)) return i;
		}
		return -1;
	}
	
	/**
	 * A table of some columns of this one
	 * @param headers headers of the columns to keep, in their new order
	 * @return the new table
	 */
	StH2OTwoDimTable select(String[] headers) {
		int[] idx = new int[headers.length];
		String[] types = new String[headers.length];
		for (int j=0; j<headers.length; j++) {
			idx[j] = getColIndex(headers[j]);
			// Every header must exist: a -1 from getColIndex makes colTypes[-1] throw
			// ArrayIndexOutOfBoundsException.
			types[j] = colTypes[idx[j]];
		}
		double[][] cells = new double[cellValues.length][headers.length];
		for (int i=0; i<cellValues.length; i++) {
			for (int j=0; j<headers.length; j++) {
				cells[i][j] = cellValues[i][idx[j]];
			}
		}
		// The cells are copied, but the row headers array is shared, and the new headers are the
		// argument as given, so they keep the caller's spelling rather than H2O's case.
		return new StH2OTwoDimTable(rowHeaders, headers, types, cells);
	}
}
