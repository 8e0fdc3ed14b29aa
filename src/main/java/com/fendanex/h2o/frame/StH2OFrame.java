/*
 * Keeps a local copy of one H2O frame's row and column counts, column names, column types and a
 * window of row values, and prints that copy in the style of the host's describe, list and
 * summarize. load calls load_local or load_remote depending on the cluster's is_local flag.
 * load_local reads the frame object straight from the DKV, and load_remote sends a REST GET. Both
 * fill the same fields and store values as data[column][row]. The getters refill a stale field
 * through refresh, which rereads metadata but never values, so setting a field to null or -1 marks
 * it for rereading. setId must come before any load or getter, and display and summarize use only
 * the window that was last loaded.
 */
package com.fendanex.h2o.frame;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.DKV;
import water.Key;
import water.Value;
import water.fvec.Frame;
import water.fvec.Vec;
import water.parser.BufferedString;

/**
 * The cached view of one H2O frame: its id, row and column counts, column names and types
 * ("int", "real", "enum", "string", "time", "uuid", "bad") and the values of the loaded rows.
 * A value that was reset (null names or types, -1 rows or columns) is read again from the
 * cluster by its getter.
 */
public class StH2OFrame {
    /** H2O cluster holding the frame */
    private StH2OCluster stcluster;
    /** H2O frame key */
    private String id = null;
    /** number of rows; -1 when unknown */
    private long nrows = -1;
    /** number of columns; -1 when unknown */
    private int ncols = -1;
    /** column names */
    private String[] colNames = null;
    /** column types */
    private String[] colTypes = null;
    /**
     * Values of the loaded rows, by column then row: data[j][i] is row i (counted from
     * dataoffset) of column j. Numeric and time columns hold Double (time in epoch
     * milliseconds, NaN when missing); enum columns the level text, string and uuid columns
     * the text (String, null when missing).
     */
    private Object[][] data = null;
    /** frame row of the first loaded row */
    private long dataoffset = 0;
    /** number of loaded rows */
    private long datarows = 0;
    
    /**
     * Creates the view of a frame; setId names it and load reads it
     * @param stcluster H2O Cluster
     */
    public StH2OFrame(StH2OCluster stcluster) {
        this.stcluster = stcluster;
    }
    
    /** 
     * Reads the frame from the cluster: names, types, row and column counts and the values of
     * the asked rows
     * @param rowcount number of rows to read; -1 for all the rows from rowoffset on
     * @param rowoffset first row to read, 0-based; -1 for 0
     * @return 0 if success; error code otherwise
     */
    public int load(long rowcount, long rowoffset) {
        // A negative offset means the first row. rowcount is passed on unchanged, so -1 still
        // means all the remaining rows.
        long offset = (rowoffset<0) ? 0 : rowoffset;
        if(stcluster.is_local)
            return load_local(rowcount, offset, true);
        else
            return load_remote(rowcount, offset, true);
    }
    
    /** 
     * Reads names, types, row and column counts again, leaving the loaded values alone
     * @return 0 if success; error code otherwise
     */
    private int refresh() {
        // withdata false makes both loaders skip the values and leave data, dataoffset and
        // datarows untouched. The zero count and offset matter only remotely, where they ask for
        // no rows.
        if(stcluster.is_local)
            return load_local(0, 0, false);
        else
            return load_remote(0, 0, false);
    }
    
    /** 
     * Gets the type name of an H2O vector
     * @param v H2O Vec
     * @return enum, string, time, uuid, bad, int or real
     */
    private static String getVecType(Vec v) {
        // The checks run in this order and the first match wins, so the five named types take
        // priority over the int/real split.
        if(v.isCategorical())
            return "enum";
        if(v.isString())
            return "string";
        if(v.isTime())
            return "time";
        if(v.isUUID())
            return "uuid";
        // The length test means an empty vector never gets "bad" here; it falls through to int or
        // real.
        if(v.length()>0 && v.isBad())
            return "bad";
        if(v.isInt())
            return "int";
        return "real";
    }
    
    /** 
     * Reads the frame from the local DKV
     * @param rowcount number of rows; -1 for all
     * @param offset first row, 0-based
     * @param withdata read the values too
     * @return 0 if success; error code otherwise
     */
    private int load_local(long rowcount, long offset, boolean withdata) {
        // A missing key and a key holding something other than a frame both report
        // frame-not-found, and no field changes.
        Value val = DKV.get(Key.make(id));
        if(val==null || !val.isFrame())
            return StH2OUtil.frameNotFound(id);
        
        Frame fr = val.get();
        int nc = fr.numCols();
        // Cloned so colNames does not share the array that the frame returned.
        String[] names = fr.names().clone();
        String[] types = new String[nc];
        for(int j=0;j<nc;j++)
            types[j] = getVecType(fr.vec(j));
        
        long nr = fr.numRows();
        
        if(withdata) {
            // Example: nr 10, offset 8 and rowcount 5 give count min(5, 2) = 2, which reads rows 8
            // and 9. An offset past the end gives 0 and an empty window, not an error.
            long count = Math.max(0, nr-offset);
            if(rowcount>=0)
                count = Math.min(rowcount, count);
            
            // The count becomes the array length through an int cast, so one window is limited to
            // the int range.
            Object[][] values = new Object[nc][(int)count];
            // One BufferedString is reused for every string read in the loop, and each cell keeps
            // the String returned by toString.
            BufferedString bs = new BufferedString();
            for(int j=0;j<nc;j++) {
                Vec v = fr.vec(j);
                for(int i=0;i<count;i++) {
                    long r = offset+i;
                    switch(types[j]) {
                        case "enum": 
                            // at8 gives the level index and factor maps it to its label, so enum
                            // cells hold text. A missing cell becomes null.
                            values[j][i] = v.isNA(r) ? null : v.factor(v.at8(r));
                            break;
                        case "string": 
                            values[j][i] = v.isNA(r) ? null : v.atStr(bs, r).toString();
                            break;
                        case "uuid": 
                            // The UUID's two 64-bit halves are turned into text by
                            // StH2OFrameUtil.getUUID.
                            values[j][i] = v.isNA(r) ? null : StH2OFrameUtil.getUUID(v.at16l(r), v.at16h(r));
                            break;
                        default: 
                            // int, real, time and bad columns all store the double from at, so
                            // every numeric cell is a Double. Missing values become NaN.
                            values[j][i] = v.at(r);
                            break;
                    }
                }
            }
            // The cache fields are assigned only after every column has been read.
            data = values;
            dataoffset = offset;
            datarows = count;
        }
        
        // Metadata is replaced on every successful call, whether or not values were read.
        colNames = names;
        colTypes = types;
        nrows = nr;
        ncols = nc;
        return 0;
    }
    
    /** 
     * Reads the frame from a remote cluster: GET /3/Frames/id with all the columns
     * @param rowcount number of rows; -1 for all
     * @param offset first row, 0-based
     * @param withdata read the values too
     * @return 0 if success; error code otherwise
     */
    private int load_remote(long rowcount, long offset, boolean withdata) {
        // LinkedHashMap keeps the parameters in insertion order.
        Map <String, Object> params = new LinkedHashMap<>();
        // H2O returns 100 rows when row_count is -1, so "all rows" is asked as the largest count
        // it takes; it stops at the last row.
        long count = (!withdata) ? 0 : (rowcount<0) ? Integer.MAX_VALUE : Math.min(rowcount, Integer.MAX_VALUE);
        params.put("row_offset", offset);
        params.put("row_count", count);
        // -1 asks for every column, so jcols covers the whole frame.
        params.put("column_count", -1);
        
        // A null response ends the call with 198 before any field is touched.
        JSONObject res = stcluster.stconn.doH2ORequest("/3/Frames/" + id, "GET", params, null);
        if(res==null)
            return 198;
        
        try {
            // A missing key, an unexpected JSON shape or an empty frames array throws. The catch
            // below then reports the failure, returns 198 and leaves every field unchanged.
            JSONObject jfr = (JSONObject) ((JSONArray) res.get("frames")).get(0);
            // json-simple parses integral numbers as Long, which is why rows and missing_count are
            // cast that way.
            long nr = (Long) jfr.get("rows");
            JSONArray jcols = (JSONArray) jfr.get("columns");
            int nc = jcols.size();
            String[] names = new String[nc];
            String[] types = new String[nc];
            Object[][] values = new Object[nc][];
            
            for(int j=0;j<nc;j++) {
                JSONObject jcol = (JSONObject) jcols.get(j);
                names[j] = (String) jcol.get("label");
                types[j] = (String) jcol.get("type");
                // An all-missing numeric column is "bad", as the local view has it.
                if((types[j].equals("int") || types[j].equals("real")) && nr>0 
                        && (Long) jcol.get("missing_count")==nr)
                    types[j] = "bad";
                
                // Without data only names and types are gathered, and values is never stored.
                if(!withdata)
                    continue;
                
                // string and uuid columns carry their cells as text in string_data, and the text
                // is copied as given. Every other type reads data.
                if(types[j].equals("string") || types[j].equals("uuid")) {
                    JSONArray jdata = (JSONArray) jcol.get("string_data");
                    values[j] = new Object[jdata.size()];
                    for(int i=0;i<jdata.size();i++)
                        values[j][i] = jdata.get(i);
                } else {
                    JSONArray jdata = (JSONArray) jcol.get("data");
                    // domain is used only for enum columns, where data holds level indices into
                    // it.
                    JSONArray jdomain = (JSONArray) jcol.get("domain");
                    values[j] = new Object[jdata.size()];
                    for(int i=0;i<jdata.size();i++) {
                        // numbers come as JSON numbers, and NaN and infinities as text
                        double d = Double.parseDouble(jdata.get(i).toString());
                        // A NaN index marks a missing level and becomes null. Otherwise the index
                        // picks the label, so 2.0 gives domain.get(2).
                        if(types[j].equals("enum"))
                            values[j][i] = Double.isNaN(d) ? null : (String) jdomain.get((int) d);
                        else
                            values[j][i] = d;
                    }
                }
            }
            
            if(withdata) {
                data = values;
                dataoffset = offset;
                // With columns, the window size is the length of the first returned column. With
                // none, it is estimated from the request: count 100, nr 30 and offset 10 give
                // min(100, 20) = 20.
                datarows = (nc>0) ? values[0].length : Math.max(0, Math.min(count, nr-offset));
            }
            colNames = names;
            colTypes = types;
            nrows = nr;
            ncols = nc;
        } catch(Exception e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
            SFIToolkit.errorln("failed to read the H2O frame " + id);
            return 198;
        }
        
        return 0;
    }
    
    /** 
     * Whether names, types, counts and the values of all the rows are loaded
     * @return true if complete
     */
    public boolean isComplete() {
        // True only when the window starts at row 0, covers all nrows rows and has one array per
        // column. A window from a later offset, or a partial one, gives false even when the
        // metadata is complete.
        return colNames!=null && colTypes!=null && nrows>=0 && ncols>=0 && data!=null 
                && dataoffset==0 && datarows==nrows && data.length==ncols;
    }
    
    /** @param id H2O frame key */
    public void setId(String id) {
        this.id = id;
    }
    
    /** @return number of rows, read from the cluster when unknown */
    public long getNrows() {
        // refresh's return code is not checked, so if reading fails the value stays -1 and is
        // returned as it is.
        if(nrows<0)
            refresh();
        return nrows;
    }
    
    /** @param nrows number of rows; -1 to read it again */
    public void setNrows(long nrows) {
        this.nrows = nrows;
    }
    
    /** @return number of columns, read from the cluster when unknown */
    public int getNcols() {
        if(ncols<0)
            refresh();
        return ncols;
    }
    
    /** @param ncols number of columns; -1 to read it again */
    public void setNcols(int ncols) {
        this.ncols = ncols;
    }
    
    /** @return column names, read from the cluster when unknown */
    public String[] getColNames() {
        // If refresh fails, colNames is still null and null is returned. The types getter below
        // behaves the same way.
        if(colNames==null)
            refresh();
        return colNames;
    }
    
    /** @param colNames column names; null to read them again */
    public void setColNames(String[] colNames) {
        this.colNames = colNames;
    }
    
    /** @return column types, read from the cluster when unknown */
    public String[] getColTypes() {
        if(colTypes==null)
            refresh();
        return colTypes;
    }
    
    /** @param colTypes column types; null to read them again */
    public void setColTypes(String[] colTypes) {
        this.colTypes = colTypes;
    }
    
    /**
     * @param data values of the loaded rows, data[column][row]; null to drop them, and the types
     * with them: changed values can change a column's type (int to real, numeric to string), so
     * the types are read again
     */
    public void setData(Object[][] data) {
        this.data = data;
        // Only null resets the window size and the types. A non-null array is stored without being
        // checked against datarows, dataoffset or colTypes.
        if(data==null) {
            datarows = 0;
            colTypes = null;
        }
    }
    
    /** 
     * Gets the line width of the host's output
     * @return c(linesize)
     */
    private static int getLinesize() {
        // When the host gives no value, a width of 80 is used.
        Double ls = Scalar.getValue("c(linesize)");
        return (ls==null) ? 80 : ls.intValue();
    }
    
    /** 
     * Fits a name to a width, abbreviated with ~
     * @param name name
     * @param width width
     * @return the name, at most width characters long
     */
    private static String fitName(String name, int width) {
        // Names that already fit pass through unchanged. Longer ones are shortened by StH2OUtil
        // with its abbreviation flag set and then trimmed.
        if(name.length()<=width)
            return name;
        return StH2OUtil.getFormatNameByWidth(name, width, true).trim();
    }
    
    /** 
     * Pads a text to a width
     * @param s text
     * @param width width
     * @param right right-aligned when true
     * @return padded text
     */
    private static String pad(String s, int width, boolean right) {
        // A width of 0 or less returns the text unpadded; describe and display use this to skip
        // padding.
        if(width<=0)
            return s;
        // Builds a format such as %-15s for left alignment or %15s for right alignment. Text
        // longer than width is not cut.
        return String.format("%" + (right ? "" : "-") + width + "s", s);
    }
    
    /** 
     * Whether a column type holds numbers
     * @param type column type
     * @return true for int, real, time and bad
     */
    private static boolean isNumericType(String type) {
        // Any type that is not textual counts as numeric, so int, real, time and bad columns, and
        // any other type string, are expected to hold Double cells.
        return !(type.equals("enum") || type.equals("string") || type.equals("uuid"));
    }
    
    /** 
     * Describes the frame like the host's describe: frame name, rows and columns, and each
     * column's name and type. r(N) and r(k) hold the row and column counts.
     * @param collist space separated columns to describe; null for all
     * @param simple only list the column names
     * @param fullnames show the full column names rather than abbreviated ones
     * @param numbers show the column numbers
     * @param replace replace the host's dataset with the description (variables position,
     *        name, type and isnumeric) instead of showing it
     * @param columnlist also return the described column names in r(columnlist)
     */
    public void describe(String collist, boolean simple, boolean fullnames, boolean numbers, 
            boolean replace, boolean columnlist) {
        // The getters reread stale metadata. If that still fails, nothing is printed and no r()
        // values are set.
        String[] names = getColNames();
        String[] types = getColTypes();
        if(names==null || types==null)
            return;
        
        // Each requested word is matched by exact name. maxlen, at least 1, tracks the longest
        // requested name and sets the width of the name column or variable.
        String[] cols = (collist==null) ? names : collist.trim().split("\\s+");
        int[] idx = new int[cols.length];
        int maxlen = 1;
        for(int i=0;i<cols.length;i++) {
            idx[i] = StH2OFrameUtil.getColumnIndex(names, cols[i]);
            maxlen = Math.max(maxlen, cols[i].length());
        }
        
        if(replace) {
            // The host's dataset is replaced with one observation per described column. Variables
            // are addressed by position 1 to 4 and observations by i+1, both counted from 1.
            SFIToolkit.executeCommand("clear", false);
            Data.setObsTotal(cols.length);
            Data.addVarInt("position");
            Data.addVarStr("name", maxlen);
            Data.addVarStr("type", 6);
            Data.addVarByte("isnumeric");
            for(int i=0;i<cols.length;i++) {
                // position stores the column's 1-based place in the frame, not its place in
                // collist.
                Data.storeNum(1, i+1, idx[i]+1);
                Data.storeStr(2, i+1, cols[i]);
                Data.storeStr(3, i+1, types[idx[i]]);
                Data.storeNum(4, i+1, isNumericType(types[idx[i]]) ? 1 : 0);
            }
        } else if(simple) {
            // names in columns across the line, like describe, simple
            int colw = maxlen + 2;
            int percol = Math.max(1, getLinesize() / colw);
            for(int i=0;i<cols.length;i++) {
                // The last name on each line, and the final name, are written unpadded and
                // followed by a line break.
                StH2OUtil.text(pad(cols[i], (i%percol==percol-1 || i==cols.length-1) ? 0 : colw, false), true);
                if(i%percol==percol-1 || i==cols.length-1)
                    StH2OUtil.newline();
            }
        } else {
            // Names get 15 characters unless fullnames widens that to the longest requested name.
            // The rule width adds the number column, two spaces and six for the type, so numbers
            // with the default width give 6+15+2+6 = 29.
            int namew = fullnames ? Math.max(15, maxlen) : 15;
            int numw = numbers ? 6 : 0;
            int linew = numw + namew + 2 + 6;
            
            StH2OUtil.newline();
            StH2OUtil.text("Contains H2O frame: ");
            StH2OUtil.text(id, true);
            StH2OUtil.newline();
            StH2OUtil.text(pad("Rows:", 14, true));
            // The count is formatted with thousands separators, trimmed, then right-aligned again
            // in 14 characters. getNrows may trigger a refresh here.
            StH2OUtil.text(pad(SFIToolkit.formatValue(getNrows(), "%14.0fc").trim(), 14, true), true);
            StH2OUtil.newline();
            StH2OUtil.text(pad("Columns:", 14, true));
            StH2OUtil.text(pad(SFIToolkit.formatValue(names.length, "%14.0fc").trim(), 14, true), true);
            StH2OUtil.newline();
            StH2OUtil.lineln(linew);
            StH2OUtil.text(pad(numbers ? "#" : "", numw==0 ? 0 : 4, true) + (numbers ? "  " : ""));
            StH2OUtil.text(pad("Column name", namew, false) + "  Type");
            StH2OUtil.newline();
            StH2OUtil.lineln(linew);
            
            for(int i=0;i<cols.length;i++) {
                if(numbers)
                    StH2OUtil.text(pad("" + (idx[i]+1), 4, true) + "  ");
                // Without fullnames, a longer name is abbreviated to 15 characters.
                StH2OUtil.text(pad(fullnames ? cols[i] : fitName(cols[i], namew), namew, false), true);
                StH2OUtil.text("  " + types[idx[i]]);
                StH2OUtil.newline();
            }
            StH2OUtil.lineln(linew);
        }
        
        // Old return values are cleared first, so r() holds only this call's results in all three
        // output modes.
        SFIToolkit.executeCommand("return clear", false);
        SFIToolkit.executeCommand("return scalar N =" + getNrows(), false);
        SFIToolkit.executeCommand("return scalar k =" + names.length, false);
        if(columnlist)
            SFIToolkit.executeCommand("return local columnlist \"" + String.join(" ", cols) + "\"", false);
    }
    
    /** 
     * Gets the text of one loaded value for a listing
     * @param j column
     * @param i loaded row
     * @param strlen maximum length of a text; 0 or less for no limit
     * @param timefmt time formatter
     * @return text of the value
     */
    private String getCellText(int j, int i, int strlen, DateFormat timefmt) {
        // Cells are indexed by column, then by loaded row, matching what the loaders build.
        Object o = data[j][i];
        String type = colTypes[j];
        
        // For text cells, null prints as blank, and a positive strlen cuts the text to that many
        // characters.
        if(!isNumericType(type)) {
            String s = (o==null) ? "" : o.toString();
            if(strlen>0 && s.length()>strlen)
                s = s.substring(0, strlen);
            return s;
        }
        
        // Both loaders store a Double in every numeric-type cell, so this cast matches the stored
        // values.
        double d = (Double) o;
        // A missing number prints as . except in time columns, where it prints as blank.
        if(Double.isNaN(d))
            return type.equals("time") ? "" : ".";
        if(Double.isInfinite(d))
            return (d>0) ? "+Inf" : "-Inf";
        // Time cells hold epoch milliseconds and are printed in the formatter's time zone.
        if(type.equals("time"))
            return timefmt.format((long) d);
        // int and real values use the host's general format at widths 12 and 9. The text is
        // trimmed here and padded by the caller.
        if(type.equals("int"))
            return SFIToolkit.formatValue(d, "%12.0g").trim();
        return SFIToolkit.formatValue(d, "%9.0g").trim();
    }
    
    /** 
     * Lists the loaded rows like the host's list: a boxed table with the column names on top,
     * in blocks of columns that fit the line
     * @param abbreviate abbreviate column names longer than this and than their values; 0 or
     *        less for full names
     * @param strlen show at most this many characters of a text; 0 or less for all
     * @param noobs do not number the rows
     * @param subset the frame is a selection of rows: the rows are numbered 1, 2, ... within
     *        it; otherwise they carry their row numbers in the frame
     */
    public void display(int abbreviate, int strlen, boolean noobs, boolean subset) {
        // Only the cached window is listed. Nothing is refreshed, so after setData(null), or while
        // names or types are unknown, nothing is shown.
        if(data==null || colNames==null || colTypes==null)
            return;
        
        int nc = colNames.length;
        int nr = (int) datarows;
        // Labels start at 1 for a subset, or otherwise at the frame position of the first loaded
        // row; dataoffset 20 labels the first row 21.
        long first = subset ? 1 : dataoffset+1;
        
        // The formatter keeps the JVM default zone unless some column is a time column, in which
        // case the cluster's data time zone is set.
        DateFormat timefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(Arrays.asList(colTypes).contains("time"))
            timefmt.setTimeZone(TimeZone.getTimeZone(stcluster.getDatatimezone()));
        
        String[][] cells = new String[nc][nr];
        String[] headers = new String[nc];
        int[] widths = new int[nc];
        
        // Every cell is formatted once up front, so each column's width, at least 1, is known
        // before any block is laid out.
        for(int j=0;j<nc;j++) {
            int w = 1;
            for(int i=0;i<nr;i++) {
                cells[j][i] = getCellText(j, i, strlen, timefmt);
                w = Math.max(w, cells[j][i].length());
            }
            headers[j] = colNames[j];
            // A header is abbreviated only when it is longer than both its widest value and
            // abbreviate, and it is cut to the larger of the two. With abbreviate 8 and a widest
            // value of 5, a 12-character name becomes 8.
            if(abbreviate>0 && headers[j].length()>Math.max(w, abbreviate))
                headers[j] = fitName(headers[j], Math.max(w, abbreviate));
            widths[j] = Math.max(w, headers[j].length());
        }
        
        // The label column fits the largest label, with at least 3 digits, plus one for the
        // period. first 1 and nr 1500 give 4+1 = 5.
        int numw = noobs ? 0 : Math.max(3, String.valueOf(first+nr-1).length()) + 1;
        // The indent is the space left of the box: the label column plus one space, or two spaces
        // with noobs.
        String indent = pad("", numw + (noobs ? 2 : 1), false);
        int linesize = getLinesize();
        
        int start = 0;
        while(start<nc) {
            // columns start..end-1 make one block
            int end = start+1;
            int inner = widths[start] + 2;
            // Each added column costs 3 separator spaces plus its width, and columns are added
            // while indent, inner width and both box edges fit the line. A block always takes at
            // least its first column, so the loop moves forward even when a column is wider than
            // the line.
            while(end<nc && indent.length() + inner + 3 + widths[end] + 2 <= linesize) {
                inner += 3 + widths[end];
                end++;
            }
            
            if(start>0)
                StH2OUtil.newline();
            // inner counts one space on each side plus three between columns, which matches the
            // header and cell rows below.
            StH2OUtil.text(indent + "{c +}{hline " + inner + "}{c +}");
            StH2OUtil.newline();
            StH2OUtil.text(indent + "{c |}");
            for(int j=start;j<end;j++) {
                // Numeric columns are right-aligned and text columns left-aligned, in headers and
                // cells alike.
                StH2OUtil.text(((j>start) ? "   " : " ") 
                        + pad(headers[j], widths[j], isNumericType(colTypes[j])));
            }
            StH2OUtil.text(" {c |}");
            StH2OUtil.newline();
            StH2OUtil.text(indent + "{c |}{hline " + inner + "}{c |}");
            StH2OUtil.newline();
            
            for(int i=0;i<nr;i++) {
                // a separator line after every 5 rows
                if(i>0 && i%5==0) {
                    StH2OUtil.text(indent + "{c |}{hline " + inner + "}{c |}");
                    StH2OUtil.newline();
                }
                if(noobs)
                    StH2OUtil.text(indent);
                else
                    StH2OUtil.text(pad((first+i) + ".", numw, true) + " ");
                StH2OUtil.text("{c |}");
                for(int j=start;j<end;j++) {
                    StH2OUtil.text((j>start) ? "   " : " ");
                    StH2OUtil.text(pad(cells[j][i], widths[j], isNumericType(colTypes[j])), true);
                }
                StH2OUtil.text(" {c |}");
                StH2OUtil.newline();
            }
            StH2OUtil.text(indent + "{c +}{hline " + inner + "}{c +}");
            StH2OUtil.newline();
            // The next block starts where this one stopped, so each column appears in exactly one
            // block.
            start = end;
        }
    }
    
    /** 
     * Shows summary statistics of the loaded rows like the host's summarize: for each column the
     * number of nonmissing values, mean, standard deviation, minimum and maximum. Enum, string
     * and uuid columns show only their name and 0 observations.
     * @param collist space separated columns to summarize; null for all
     * @param n number of statistics to show, in the order Obs, Mean, Std. dev., Min, Max
     */
    public void summarize(String collist, int n) {
        // Only the cached window is summarized, and nothing is refreshed.
        if(data==null || colNames==null || colTypes==null)
            return;
        
        // Requested names that are not frame columns are skipped in the loop below without a
        // message.
        String[] cols = (collist==null) ? colNames : collist.trim().split("\\s+");
        String[] heads = {"Obs", "Mean", "Std. dev.", "Min", "Max"};
        int[] headw = {11, 12, 13, 10, 11};
        int[] valw = {11, 12, 12, 11, 11};
        // n is clamped to 1..5, so Obs is always shown and any n above 5 shows all five
        // statistics.
        int nstat = Math.max(1, Math.min(n, 5));
        int linew = 0;
        
        StH2OUtil.newline();
        StH2OUtil.text(pad("Column", 12, true));
        StH2OUtil.vbar();
        for(int k=0;k<nstat;k++) {
            StH2OUtil.text(pad(heads[k], headw[k], true));
            linew += headw[k];
        }
        StH2OUtil.newline();
        StH2OUtil.divider(12, linew, 2);
        StH2OUtil.newline();
        
        for(int c=0;c<cols.length;c++) {
            int j = StH2OFrameUtil.getColumnIndex(colNames, cols[c]);
            if(j<0)
                continue;
            
            long nobs = 0;
            double sum = 0;
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            // Only numeric types are scanned. NaN and infinite cells are left out of the count,
            // sum, min and max, and text columns keep nobs 0.
            if(isNumericType(colTypes[j])) {
                for(int i=0;i<datarows;i++) {
                    double d = (Double) data[j][i];
                    if(Double.isNaN(d) || Double.isInfinite(d))
                        continue;
                    nobs++;
                    sum += d;
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                }
            }
            
            // The standard deviation comes from a second pass around the mean with divisor nobs-1.
            // For values 1, 2 and 3, the mean is 2, ss is 2 and the standard deviation is 1; a
            // single value gives NaN.
            double mean = (nobs>0) ? sum/nobs : Double.NaN;
            double ss = 0;
            // The nobs>1 guard also keeps text columns, whose nobs is 0, away from the Double
            // cast.
            for(int i=0;nobs>1 && i<datarows;i++) {
                double d = (Double) data[j][i];
                if(!Double.isNaN(d) && !Double.isInfinite(d))
                    ss += (d-mean)*(d-mean);
            }
            double[] stats = {nobs, mean, (nobs>1) ? Math.sqrt(ss/(nobs-1)) : Double.NaN, min, max};
            
            StH2OUtil.text(pad(fitName(cols[c], 12), 12, true));
            StH2OUtil.vbar();
            StH2OUtil.text(pad(SFIToolkit.formatValue(nobs, "%10.0fc").trim(), valw[0], true), true);
            // With no observations only the count is printed. A NaN statistic prints as a dot.
            for(int k=1;k<nstat && nobs>0;k++) {
                String s = Double.isNaN(stats[k]) ? "." : SFIToolkit.formatValue(stats[k], "%9.0g").trim();
                StH2OUtil.text(pad(s, valw[k], true), true);
            }
            StH2OUtil.newline();
        }
    }
}
