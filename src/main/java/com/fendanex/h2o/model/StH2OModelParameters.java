/*
 * Keeps a model's H2O parameters as text keyed by H2O name, in insertion order, and converts them
 * in both directions. Before training, toLocal fills a fresh parameter object of the subclass's
 * algorithm by reflection, and toRemote builds REST form values. After training, fromLocal or
 * fromRemote clear the map and refill it from the model's parameter object or JSON. The map is the
 * only state all these paths share, and set is its only writer, so an empty value never lands in
 * it. StH2OModelUtil supplies the name-to-field mapping and the text conversions.
 */
package com.fendanex.h2o.model;

import com.fendanex.sfi.SFIToolkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import hex.Model;
import water.Key;

/**
 * Parameters of a model, base of StH2ORandomForestParameters and StH2OGBMParameters. Every H2O
 * parameter is kept as text under its H2O name (training_frame, response_column, nfolds, seed,
 * ntrees, max_depth, ...; lists space separated), and goes as it is to a remote cluster or,
 * on a local one, into the field of the same name of H2O's parameter object. The grid
 * specification, when there is one, is kept beside them.
 */
public abstract class StH2OModelParameters {
	
	/** H2O parameters by H2O name */
	private Map<String, String> parms = new LinkedHashMap<>();
	/** hyper-parameters of a grid search, e.g. "ntrees(10 20) max_depth(3 5)"; null: one model */
	private String grid = null;
	
	/**
	 * Leaves the map empty, for a trained model whose values fromLocal or fromRemote fill in
	 * later.
	 */
	StH2OModelParameters() {
	}
	
	/**
	 * @param trainingFrame training frame
	 * @param responseCol response column
	 */
	StH2OModelParameters(String trainingFrame, String responseCol) {
		set("training_frame", trainingFrame);
		set("response_column", responseCol);
	}
	
	/**
	 * @return a new H2O parameter object of the algorithm, with H2O's defaults
	 */
	abstract Model.Parameters newH2OParameters();
	
	/**
	 * @param name H2O parameter name
	 * @return its value as text, or null when not set
	 */
	public String get(String name) {
		return parms.get(name);
	}
	
	/**
	 * Sets an H2O parameter by its H2O name, e.g. set("ntrees", 50), set("max_depth", 5),
	 * set("nfolds", 5), set("seed", 1234)
	 * @param name H2O parameter name
	 * @param value value (its text is used; a list is space separated); null or blank unsets it
	 */
	public void set(String name, Object value) {
		// Null or blank removes the key, so getters return null rather than "" and no parameter is
		// sent with empty text; e.g. set("nfolds", " ") unsets nfolds. Other text is stored
		// untrimmed.
		if (value==null || value.toString().trim().equals("")) parms.remove(name);
		else parms.put(name, value.toString());
	}
	
	/** @return training frame */
	public String getTrainingFrame() {
		return get("training_frame");
	}
	
	/** @return validation frame, or null */
	public String getValidationFrame() {
		return get("validation_frame");
	}
	
	/** @return response column */
	public String getResponseCol() {
		return get("response_column");
	}
	
	/**
	 * The caller sets the predictors here; the estimation replaces them with the columns to
	 * ignore before training.
	 * @return space separated columns, or null
	 */
	public String getIgnoreCols() {
		return get("ignored_columns");
	}
	
	/** @param cols space separated columns; null for none */
	public void setIgnoreCols(String cols) {
		set("ignored_columns", cols);
	}
	
	/** @return fold column, or null */
	public String getFoldCol() {
		return get("fold_column");
	}
	
	/** @return hyper-parameters of a grid search, or null */
	public String getGrid() {
		return grid;
	}
	
	/** @param grid hyper-parameters of a grid search, e.g. "ntrees(10 20) max_depth(3 5)" */
	public void setGrid(String grid) {
		this.grid = grid;
	}
	
	/**
	 * Type of the field of H2O's parameter object behind a parameter
	 * @param cls class of H2O's parameter object
	 * @param name H2O parameter name
	 * @return the type, or null if there is no such field
	 */
	static Class<?> getFieldType(Class<?> cls, String name) {
		try {
			// getField finds public fields only, including inherited ones; e.g. "training_frame"
			// is looked up as "_train".
			return cls.getField(StH2OModelUtil.getFieldName(name)).getType();
		}
		catch (NoSuchFieldException e) {
			return null;
		}
	}
	
	/**
	 * H2O's parameter object with these values (local cluster)
	 * @return the object, or null after an error
	 */
	Model.Parameters toLocal() {
		Model.Parameters p = newH2OParameters();
		for (Map.Entry<String, String> e : parms.entrySet()) {
			try {
				// The lookup uses the runtime class of the object from newH2OParameters, so both
				// the algorithm's own fields and those of its superclasses are reachable.
				Field f = p.getClass().getField(StH2OModelUtil.getFieldName(e.getKey()));
				f.set(p, StH2OModelUtil.toFieldValue(f.getType(), e.getValue()));
			}
			catch (NoSuchFieldException ex) {
				// The first unknown name or bad value prints one message and returns null, so the
				// caller never gets a partly filled object.
				SFIToolkit.errorln("parameter "+e.getKey()+" not found");
				return null;
			}
			catch (Exception ex) {
				SFIToolkit.errorln("invalid value "+e.getValue()+" of parameter "+e.getKey());
				return null;
			}
		}
		return p;
	}
	
	/**
	 * These values as the form parameters of H2O's REST API (remote cluster); lists are
	 * written as ["a","b"]
	 * @return the parameters
	 */
	Map<String, Object> toRemote() {
		Map<String, Object> res = new LinkedHashMap<>();
		// The new object is used only to learn field types, so a list parameter is recognised by
		// its String[] field; e.g. ignored_columns "x1  x2" becomes ["x1","x2"], while numbers and
		// choices stay plain text.
		Class<?> cls = newH2OParameters().getClass();
		for (Map.Entry<String, String> e : parms.entrySet()) {
			if (getFieldType(cls, e.getKey())==String[].class) {
				res.put(e.getKey(), StH2OModelUtil.getColumnNameList(e.getValue().trim().split("\\s+")));
			}
			else {
				res.put(e.getKey(), e.getValue());
			}
		}
		return res;
	}
	
	/**
	 * Reads the parameters of a model of a local cluster: every field of H2O's parameter
	 * object that holds text, a number, a choice, a key or a list of names
	 * @param p the model's parameter object
	 */
	void fromLocal(Model.Parameters p) {
		parms.clear();
		for (Field f : p.getClass().getFields()) {
			// Only instance fields whose names start with "_" are read, because getParameterName
			// drops the first character.
			if (Modifier.isStatic(f.getModifiers()) || !f.getName().startsWith("_")) continue;
			Object v;
			try {
				v = f.get(p);
			}
			catch (IllegalAccessException e) {
				continue;
			}
			// Lists are joined by single spaces so that toFieldValue's whitespace split reads them
			// back.
			if (v instanceof String[]) v = String.join(" ", (String[]) v);
			// Fields of other types, such as number arrays, are skipped; a Key is stored as its
			// toString text.
			if (v instanceof String || v instanceof Number || v instanceof Boolean
					|| v instanceof Enum || v instanceof Key) {
				set(StH2OModelUtil.getParameterName(f.getName()), v);
			}
		}
	}
	
	/**
	 * Reads the parameters of a model of a remote cluster: the actual value of each entry of
	 * the "parameters" list of H2O's model JSON (keys and columns by their names)
	 * @param jparms the list
	 */
	void fromRemote(JSONArray jparms) {
		parms.clear();
		for (Object o : jparms) {
			JSONObject jp = (JSONObject) o;
			// A list contributes the name of each element, joined by spaces; e.g.
			// [{"name":"a"},{"name":"b"}] gives "a b". An empty list gives "", and a null value
			// gives null, and set treats both as unset.
			Object v = jp.get("actual_value");
			if (v instanceof JSONArray) {
				String s = "";
				for (Object e : (JSONArray) v) {
					s = s+" "+getName(e);
				}
				v = s.trim();
			}
			else {
				v = getName(v);
			}
			set((String) jp.get("name"), v);
		}
	}
	
	/**
	 * The name of a key or column of H2O's JSON, or the value itself
	 */
	private static Object getName(Object v) {
		if (v instanceof JSONObject) {
			JSONObject jo = (JSONObject) v;
			// "name" wins over "column_name" when both are present.
			return (jo.get("name")!=null)? jo.get("name") : jo.get("column_name");
		}
		return v;
	}
}
