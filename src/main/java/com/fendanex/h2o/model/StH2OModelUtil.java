/*
 * Moves values between text, H2O's REST forms and H2O's Java objects for the model classes, with
 * no state of their own. The parameter class uses getFieldName, getParameterName and toFieldValue
 * to fill and read Java parameter objects, and getColumnNameList for REST lists. Both table
 * converters send every cell through toCell, so local and remote tables follow the same
 * missing-value rules.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.sfi.Missing;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.IcedWrapper;
import water.Key;
import water.util.TwoDimTable;

/**
 * Static helpers of the model classes: column lists in the forms H2O's REST API reads, the
 * ignore list from the predictors, H2O result tables turned into StH2OTwoDimTable (read from
 * the DKV of a local cluster or from the JSON of a remote one), and the mapping between H2O's
 * parameter names and the fields of its Java parameter objects.
 */
public class StH2OModelUtil {
	
	/**
	 * Columns to ignore: every column that is neither the response nor a predictor
	 * @param cols columns of the training frame
	 * @param response response column
	 * @param predictors space separated predictors; null for none
	 * @return space separated columns ("" for none)
	 */
	public static String getIgnoreColumns(String[] cols, String response, String predictors) {
		// Null predictors give an empty array, so every column except the response is ignored.
		String[] preds = (predictors==null)? new String[0] : predictors.trim().split("\\s+");
		List<String> res = new ArrayList<>();
		for (int i=0; i<cols.length; i++) {
			// E.g. columns a b c y, response y, predictors "a" gives "b c"; a repeated column name
			// is listed once for each occurrence.
			if (!cols[i].equals(response) && StH2OFrameUtil.getColumnIndex(preds, cols[i])<0) {
				res.add(cols[i]);
			}
		}
		return String.join(" ", res);
	}
	
	/**
	 * Name of a grid parameter as the user writes it: H2O's parameter name. A local grid names
	 * its hyper-parameters by the fields of H2O's Java parameter object ("_max_depth"); the
	 * leading underscore is dropped ("max_depth").
	 * @param name hyper-parameter name
	 * @return parameter name
	 */
	public static String getGridParameterName(String name) {
		return name.startsWith("_")? name.substring(1) : name;
	}
	
	/**
	 * Column names as a list of H2O's REST API: ["a","b"]
	 * @param cols column names
	 * @return the list
	 */
	public static String getColumnNameList(String[] cols) {
		String res = "[";
		// An empty array gives "[]".
		for (int i=0; i<cols.length; i++) {
			if (i>0) res += ",";
			res += "\""+cols[i]+"\"";
		}
		return res+"]";
	}
	
	/**
	 * Every unordered pair of the columns, first before second, as a list of H2O's REST API:
	 * [["a","b"],["a","c"],["b","c"]]
	 * @param cols column names
	 * @return the list
	 */
	public static String getColumnPairList(String[] cols) {
		String res = "";
		// Pairs follow index order, so n columns give n(n-1)/2 pairs, e.g. 3 pairs for a b c;
		// fewer than two columns give "[]".
		for (int i=0; i<cols.length-1; i++) {
			for (int j=i+1; j<cols.length; j++) {
				if (!res.equals("")) res += ",";
				res += getColumnNameList(new String[]{cols[i], cols[j]});
			}
		}
		return "["+res+"]";
	}
	
	/**
	 * Converts a table of a local cluster
	 * @param tdt H2O table; may be null
	 * @return the table, or null
	 */
	public static StH2OTwoDimTable getTwoDimTable_local(TwoDimTable tdt) {
		if (tdt==null) return null;
		IcedWrapper[][] cells = tdt.getCellValues();
		// The size comes from the table's row and column dimensions, and a null cell wrapper
		// becomes NaN through toCell(null).
		double[][] cellv = new double[tdt.getRowDim()][tdt.getColDim()];
		for (int i=0; i<cellv.length; i++) {
			for (int j=0; j<cellv[i].length; j++) {
				cellv[i][j] = toCell(cells[i][j]==null? null : cells[i][j].get());
			}
		}
		return new StH2OTwoDimTable(tdt.getRowHeaders(), tdt.getColHeaders(), tdt.getColTypes(), cellv);
	}
	
	/**
	 * Converts a table of a remote cluster (H2O's TwoDimTableV3 JSON: "columns" with name, type
	 * and description, "data" by column). Headers are the descriptions, which are H2O's own
	 * headers. When the table has row headers, H2O sends them as its first column.
	 * @param jtable table JSON; may be null
	 * @param rowheader header of the row-header column ("" for an unnamed one); null when the
	 * table has no row headers
	 * @return the table, or null
	 */
	public static StH2OTwoDimTable getTwoDimTable_remote(JSONObject jtable, String rowheader) {
		if (jtable==null) return null;
		JSONArray jcols = (JSONArray) jtable.get("columns");
		JSONArray jdata = (JSONArray) jtable.get("data");
		// "data" is column-major, one array per column, and rowcount sets how many entries of each
		// array are read.
		int nrows = ((Number) jtable.get("rowcount")).intValue();
		// With row headers, entry 0 of both "columns" and "data" holds them and is skipped for
		// cells; e.g. 4 columns give 3 data columns.
		int first = (rowheader!=null)? 1 : 0;
		int ncols = jcols.size()-first;
		String[] rowh = new String[nrows];
		String[] colh = new String[ncols];
		String[] types = new String[ncols];
		double[][] cellv = new double[nrows][ncols];
		for (int i=0; i<nrows; i++) {
			// Without row headers every row header is "".
			rowh[i] = (first==1)? String.valueOf(((JSONArray) jdata.get(0)).get(i)) : "";
		}
		for (int j=0; j<ncols; j++) {
			JSONObject jcol = (JSONObject) jcols.get(j+first);
			colh[j] = (String) jcol.get("description");
			types[j] = (String) jcol.get("type");
			JSONArray jvals = (JSONArray) jdata.get(j+first);
			for (int i=0; i<nrows; i++) {
				// Column-major data is transposed into cellv[row][column]; a NaN or out-of-range
				// value fails the test below and is left as it is.
				cellv[i][j] = toCell(jvals.get(i));
				// a float cell is sent as its shortest text: back to the float, as a local table holds it
				if ("float".equals(types[j]) && Math.abs(cellv[i][j])<=Float.MAX_VALUE) cellv[i][j] = (float) cellv[i][j];
			}
		}
		return new StH2OTwoDimTable(rowh, colh, types, cellv);
	}
	
	/**
	 * A cell of a table: a number as it is, but H2O's missing number (NaN) as the host's
	 * missing value; NaN for text and empty cells
	 */
	static double toCell(Object o) {
		// A null cell is treated as empty, giving NaN.
		if (o==null) return Double.NaN;
		double v = toDouble(o);
		if (!Double.isNaN(v)) return v;
		// H2O's missing number is NaN, in JSON the text NaN
		return (o instanceof Number || o.equals("NaN"))? Missing.getValue() : Double.NaN;
	}
	
	/**
	 * A number of H2O: a Number, or a text that reads as one ("NaN" in JSON); NaN otherwise
	 */
	static double toDouble(Object o) {
		// parseDouble also accepts "NaN" and "Infinity", so the text "NaN" returns NaN here, and
		// toCell tells it apart from text afterwards.
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			return Double.parseDouble(o.toString());
		}
		catch (Exception e) {
			return Double.NaN;
		}
	}
	
	/**
	 * Field of H2O's Java parameter object for an H2O (REST) parameter name: "_" and the name,
	 * but _train and _valid for the training and validation frames.
	 */
	static String getFieldName(String name) {
		// E.g. "max_depth" maps to "_max_depth".
		if (name.equals("training_frame")) return "_train";
		if (name.equals("validation_frame")) return "_valid";
		return "_"+name;
	}
	
	/**
	 * H2O (REST) parameter name of a field of H2O's Java parameter object; the inverse of
	 * getFieldName.
	 */
	static String getParameterName(String field) {
		if (field.equals("_train")) return "training_frame";
		if (field.equals("_valid")) return "validation_frame";
		// E.g. "_ntrees" gives "ntrees"; fromLocal passes only names that start with "_".
		return field.substring(1);
	}
	
	/**
	 * A parameter's text as a value of a field of H2O's Java parameter object
	 * @param type field type
	 * @param value text; a list is space separated
	 * @return the value
	 * @throws IllegalArgumentException if the text does not fit the type
	 */
	static Object toFieldValue(Class<?> type, String value) {
		if (type==String.class) return value;
		// E.g. " a  b " gives {"a","b"}, reading back what fromLocal joined.
		if (type==String[].class) return value.trim().split("\\s+");
		if (type==Key.class) return Key.make(value);
		// The numeric valueOf calls throw NumberFormatException, a subclass of
		// IllegalArgumentException, e.g. "5.0" for an int field; Boolean.valueOf never throws and
		// gives false for any text but "true", case ignored.
		if (type==int.class || type==Integer.class) return Integer.valueOf(value);
		if (type==long.class || type==Long.class) return Long.valueOf(value);
		if (type==double.class || type==Double.class) return Double.valueOf(value);
		if (type==float.class || type==Float.class) return Float.valueOf(value);
		if (type==boolean.class || type==Boolean.class) return Boolean.valueOf(value);
		// Enum constants match by toString with case ignored; no match falls through to the
		// exception.
		if (type.isEnum()) {
			for (Object c : type.getEnumConstants()) {
				if (c.toString().equalsIgnoreCase(value)) return c;
			}
		}
		throw new IllegalArgumentException("invalid value "+value);
	}
}
