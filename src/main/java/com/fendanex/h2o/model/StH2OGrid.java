/*
 * Runs a Cartesian hyper-parameter search over a model's parameters, either in-process through
 * H2O's GridSearch or remotely through the Grid REST endpoint. parse must run first: it turns the
 * specification text into hyper and converts each value to the Java type of the matching H2O
 * parameter field, so wrong names or values fail before any job starts. train then trains the
 * grid, records the grid id on the model and returns the best model's id.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import hex.Model;
import hex.ModelMetrics;
import hex.grid.Grid;
import hex.grid.GridSearch;
import water.DKV;
import water.Job;
import water.Key;

/**
 * A Cartesian grid search: every combination of the given values of some H2O parameters is
 * trained with the other parameters of a model. The grid is written as H2O parameter names,
 * each followed by its values in parentheses, e.g. "ntrees(10 20 50) max_depth(3 5)". The best
 * model is the first by H2O's default order of grid models: log loss for classification,
 * residual deviance for regression, the smallest first.
 */
public class StH2OGrid {
	
	/** hyper-parameter names and their values, each of the type of H2O's field */
	private Map<String, Object[]> hyper = new LinkedHashMap<>();
	/** the grid specification */
	private String grid;
	
	/**
	 * @param grid hyper-parameters, e.g. "ntrees(10 20 50) max_depth(3 5)"
	 */
	public StH2OGrid(String grid) {
		this.grid = grid;
	}
	
	/**
	 * Reads the grid specification into hyper
	 * @param cls class of H2O's parameter object of the algorithm
	 * @return 0, or an error code after printing the error
	 */
	private int parse(Class<?> cls) {
		// Each match is one name(values) group with optional whitespace around it. lookingAt
		// anchors the match at the region start, so groups must follow one another with nothing in
		// between. For "ntrees(10 20 50) max_depth(3 5)" the first match ends after the space, the
		// region moves there, and the second match consumes the rest, so end equals the length.
		Matcher m = Pattern.compile("\\s*(\\w+)\\s*\\(([^()]*)\\)\\s*").matcher(grid);
		int end = 0;
		while (m.lookingAt()) {
			String name = StH2OModelUtil.getGridParameterName(m.group(1));
			Class<?> type = StH2OModelParameters.getFieldType(cls, name);
			if (type==null) {
				return StH2OUtil.notFound("parameter", name);
			}
			// Values are split on spaces and commas, so "10, 20" and "10 20" both give two values.
			String[] vals = m.group(2).trim().split("[\\s,]+");
			Object[] values = new Object[vals.length];
			try {
				for (int i=0; i<vals.length; i++) values[i] = StH2OModelUtil.toFieldValue(type, vals[i]);
			}
			catch (Exception e) {
				// A value that cannot be converted stops the loop before end advances, so the
				// check below reports the whole specification as invalid.
				break;
			}
			// A repeated parameter name replaces its earlier values.
			hyper.put(name, values);
			end = m.end();
			m.region(end, grid.length());
		}
		// This check also catches leftover text that no group matched, and a specification with no
		// groups at all.
		if (end<grid.length() || hyper.isEmpty()) {
			SFIToolkit.errorln("invalid grid specification: "+grid);
			return 198;
		}
		return 0;
	}
	
	/**
	 * Trains the grid on the parameters of a model and sets the model's grid id
	 * @param stcluster h2o cluster
	 * @param model model whose parameters the grid varies
	 * @return id of the best model of the grid, or null after an error
	 */
	public String train(StH2OCluster stcluster, StH2OModel model) {
		StH2OModelParameters parms = model.getParms();
		// The class of a fresh H2O parameter object tells parse each field's type.
		if (parse(parms.newH2OParameters().getClass())>0) return null;
		if (stcluster.is_local) {
			Model.Parameters p = parms.toLocal();
			if (p==null) return null;
			// hyper-parameters by field name
			Map<String, Object[]> hyperParams = new LinkedHashMap<>();
			for (Map.Entry<String, Object[]> e : hyper.entrySet()) {
				hyperParams.put(StH2OModelUtil.getFieldName(e.getKey()), e.getValue());
			}
			Job<Grid> job;
			try {
				job = GridSearch.startGridSearch(null, p, hyperParams);
			}
			catch (Exception e) {
				SFIToolkit.errorln(e.getMessage());
				return null;
			}
			if (new StH2OJob(stcluster, job).poll()>0) return null;
			Grid<?> g = job._result.get();
			List<Key<Model>> keys = new ArrayList<>();
			// Only keys that still resolve in DKV are ranked, so an empty list means no model of
			// the grid was available.
			for (Key<Model> k : g.getModelKeys()) if (k!=null && DKV.get(k)!=null) keys.add(k);
			if (keys.isEmpty()) {
				SFIToolkit.errorln("no model of the grid was trained");
				return null;
			}
			model.setGridId(g._key.toString());
			// The sort metric and its direction come from the first model's default, and the first
			// key after sorting is returned as the best model.
			Model.GridSortBy sortby = keys.get(0).get().getDefaultGridSortBy();
			return ModelMetrics.sortModelsByMetric(sortby._name, sortby._decreasing, keys).get(0).toString();
		}
		
		Map<String, Object> params = parms.toRemote();
		// hyper-parameters as JSON: {"ntrees":[10,20],"histogram_type":["Random"]}
		String jhyper = "";
		for (Map.Entry<String, Object[]> e : hyper.entrySet()) {
			String vals = "";
			for (Object v : e.getValue()) {
				// Numbers and booleans are written as bare JSON values; any other value is put in
				// double quotes.
				vals += (vals.equals("")? "" : ",")+((v instanceof Number || v instanceof Boolean)? v : "\""+v+"\"");
			}
			jhyper += (jhyper.equals("")? "" : ",")+"\""+e.getKey()+"\":["+vals+"]";
		}
		params.put("hyper_parameters", "{"+jhyper+"}");
		JSONObject reply = stcluster.stconn.doH2ORequest("/99/Grid/"+model.getAlgoName(), "POST", params, null);
		if (reply==null) return null;
		StH2OJob job = new StH2OJob(stcluster, reply);
		if (job.poll()>0) return null;
		// The grid job's destination key is the grid id.
		String gridid = job.getDestKey();
		// the models come in H2O's default order
		JSONObject jgrid = stcluster.stconn.doH2ORequest("/99/Grids/"+gridid, "GET", null, null);
		if (jgrid==null) return null;
		JSONArray modelids = (JSONArray) jgrid.get("model_ids");
		if (modelids.isEmpty()) {
			SFIToolkit.errorln("no model of the grid was trained");
			return null;
		}
		model.setGridId(gridid);
		return (String) ((JSONObject) modelids.get(0)).get("name");
	}
}
