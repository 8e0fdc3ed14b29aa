package com.fendanex.h2o.frame;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DateTime;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.SIFDateTimeException;
import com.fendanex.sfi.Scalar;
import com.fendanex.sfi.ValueLabel;

import hex.CreateFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.DKV;
import water.H2O;
import water.Job;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;
import water.parser.BufferedString;
import water.parser.ParseDataset;
import water.parser.ParseSetup;

/**
 * h2oframe command driver.
 */
public class StH2OFrameDriver {
    /** H2O frames currently in use */
    public static Map <String, StH2OFrame> h2oframes = new HashMap<>();
    /** Current H2O frame. It map to an H2O frame within this hash */
    public static String curframe = null;
    
    /** 
     * assigns the H2O Frame to equal name
     * @param stcluster H2O Cluster
     * @param oldname old H2O Frame Key
     * @param newname new H2O Frame Key
     * @return 0 if success; error code otherwise
     */
    public static int assignfr(StH2OCluster stcluster, String oldname, String newname) {
        if(!h2oframes.containsKey(oldname)) {
            return StH2OUtil.frameNotFound(oldname);
        }
        
        if(!SFIToolkit.isValidName(newname)) {
            return StH2OUtil.invalidName(newname);
        }
        
        if(h2oframes.containsKey(newname))
            return StH2OUtil.alreadyExist("H2O frame", newname);
        
        try{
            // assign copies the frame under the new key and the old key is removed afterwards, so
            // the pair acts as a rename on the cluster.
            String expr = "(assign '" + newname + "' " + oldname + ")";
            if(stcluster.rapids(expr)>0)
            {
                SFIToolkit.errorln("failed to rename the H2O frame");
                return 198;
            }
            stcluster.rmFrame(oldname);
        } catch(Exception e) {
            SFIToolkit.errorln("failed to rename the H2O frame");
            return 198;
        }
        
        // The cached StH2OFrame is moved rather than rebuilt: its id is updated and it is
        // re-keyed, so loaded metadata and data carry over.
        StH2OFrame frame = h2oframes.get(oldname);
        frame.setId(newname);
        
        h2oframes.put(newname, frame);
        h2oframes.remove(oldname);

        
        // The current-frame pointer follows the rename.
        if(oldname.equals(curframe))
            curframe = newname;
        
        return 0;
    }
    
    /** 
     * assigns the H2O Frame to equal name, internal usage
     * @param stcluster H2O Cluster
     * @param oldname old H2O Frame Key
     * @param newname new H2O Frame Key
     * @return 0 if success; error code otherwise
     */
    private static int assignfr_internal(StH2OCluster stcluster, String oldname, String newname) {
        // This does the same cluster rename as assignfr but leaves h2oframes and curframe alone.
        // Callers use it to move a temporary result back under an original key whose cache entry
        // already exists, so the name is still checked but not its presence in h2oframes.
        if(!SFIToolkit.isValidName(newname)) {
            return StH2OUtil.invalidName(newname);
        }
        
        try{
            String expr = "(assign '" + newname + "' " + oldname + ")";
            if(stcluster.rapids(expr)>0) {
                SFIToolkit.errorln("failed to rename the H2O frame");
                return 198;
            }
            stcluster.rmFrame(oldname);
        } catch(Exception e) {
            SFIToolkit.errorln("failed to rename the H2O frame");
            return 198;
        }
        
        return 0;
    }
    
    /** 
     * Adds H2O Frame columns (append)
     * @param stcluster H2O Cluster
     * @param frames H2O Frame Keys
     * @param frinto new H2O Frame Key
     * @return 0 if success; error code otherwise
     */
    public static int cbindfr(StH2OCluster stcluster, String[] frames, String frinto) {
        int rc = 0;
        long nrows = 0;
        if(frinto!=null) {
            if(h2oframes.containsKey(frinto))
                return StH2OUtil.alreadyExist("H2O frame", frinto);
            
            if(!SFIToolkit.isValidName(frinto))
                return StH2OUtil.invalidName(frinto);
        }
        
        // frames must hold at least one key. frames[0] fixes the row count that every other frame
        // must match.
        if(!h2oframes.containsKey(frames[0]))
            return StH2OUtil.frameNotFound(frames[0]);
        
        StH2OFrame frame0 = h2oframes.get(frames[0]);
        nrows = frame0.getNrows();
        String newcols = StH2OUtil.getListWithSpace(frame0.getColNames());
        String newtypes = StH2OUtil.getListWithSpace(frame0.getColTypes());
        
        for (int i = 1; i < frames.length; i++) {
            if(!h2oframes.containsKey(frames[i]))
                return StH2OUtil.frameNotFound(frames[i]);
            
            StH2OFrame framei = h2oframes.get(frames[i]);
            
            if(framei.getNrows()!=nrows) {
                SFIToolkit.errorln("number of rows must be the same in all the H2O frames to be appended");
                return 198;
            }
            newcols = newcols + " " + StH2OUtil.getListWithSpace(framei.getColNames());
            newtypes = newtypes + " " + StH2OUtil.getListWithSpace(framei.getColTypes());
        }
        
        rc = cbindfr_internal(stcluster, frames, frinto);
            
        if(rc>0)
            return rc;
        
        // Column names and types are kept only when the combined names are all distinct. Binding
        // frames with columns "a b" and "b c" gives 4 names but only 3 unique ones. In that case
        // the cached names are reset to null (or never set for a new frame) and must be read back
        // from the cluster.
        int nnewcols = newcols.split(" ").length;
        int nunique = StH2OUtil.getUnique(newcols).length;
        
        if(frinto!=null) {
            StH2OFrame fr = new StH2OFrame(stcluster);
            fr.setId(frinto);
            if(nnewcols==nunique) {
                fr.setColNames(newcols.split(" "));
                fr.setColTypes(newtypes.split(" "));
            }
            fr.setNcols(nnewcols);
            h2oframes.put(frinto, fr);
        } else {
            StH2OFrame fr = h2oframes.get(frames[0]);
            if(nnewcols==nunique) {
                fr.setColNames(newcols.split(" "));
                fr.setColTypes(newtypes.split(" "));
            } else {
                fr.setColNames(null);
                fr.setColTypes(null);
            }
            fr.setNcols(nnewcols);
            // frames[0]'s cached data is dropped because its columns changed.
            fr.setData(null);
            h2oframes.replace(frames[0], fr);
        }
        
        return 0;
    }
    
    /** 
     * Adds H2O Frame columns (append), internal usage
     * @param stcluster H2O Cluster
     * @param frames H2O Frame Keys
     * @param frinto new H2O Frame Key
     * @return 0 if success; error code otherwise
     */
    public static int cbindfr_internal(StH2OCluster stcluster, String[] frames, String frinto) {
        String tmp = null;
        String expr = null;
        int rc = 0;
        String frlist = StH2OUtil.getListWithSpace(frames);
        
        // Local: one expression binds the column-bound result to a temporary and assigns it to the
        // target, which is frames[0] when frinto is null. Remote: the result is bound with tmp=
        // straight to frinto, or to a temporary that then replaces frames[0].
        if(stcluster.is_local) {
            expr = "(assign";
            
            if(frinto==null)
                expr += " '" + frames[0] + "'";
            else
                expr += " '" + frinto + "'";
            
            tmp = StH2OUtil.getTempFrame();
            expr += " (tmp= " + tmp + 
                        " (cbind " + frlist + "))";
            expr += ")";
        } else {
            if(frinto==null) {
                tmp = StH2OUtil.getTempFrame();
                expr = "(tmp= " + tmp + 
                        " (cbind " + frlist + "))";
            } else {
                expr = "(tmp= " + frinto + 
                        " (cbind " + frlist + "))";
            }
        }
        
        if((rc=stcluster.rapids(expr))>0)
            return rc;
        
        // When binding in place on a remote cluster, frames[0] is removed first and the temporary
        // is then renamed into its key.
        if(!stcluster.is_local && frinto==null) {
            if((rc=stcluster.rmFrame(frames[0]))>0)
                return rc;
            if((rc=assignfr_internal(stcluster, tmp, frames[0]))>0)
                return rc;
        }
        
        return 0;
    }
    
    /** 
     * Changes the current H2O Frame
     * @param stcluster H2O Cluster
     * @param frameid H2O Frame Key
     * @return 0 if success; error code otherwise
     */
    public static int changefr(StH2OCluster stcluster, String frameid) {
        if(!h2oframes.containsKey(frameid)) {
            return StH2OUtil.frameNotFound(frameid);
        }
        
        StH2OFrame curfr = h2oframes.get(frameid);
        // Switching first loads the whole frame when only its id or metadata is known, for example
        // for frames registered by dirfr.
        if(!curfr.isComplete())
            curfr.load(-1, -1);
        curframe = frameid;
        return 0;
    }
    
    /** 
     * Copies the H2O Frame from oldname to newname.
     * @param stcluster H2O Cluster
     * @param oldname old H2O Frame Key
     * @param newname new H2O Frame Key
     * @param replace replace an existing frame
     * @return 0 if success; error code otherwise
     */
    public static int copyfr(StH2OCluster stcluster, String oldname, String newname, boolean replace) {
        if(!h2oframes.containsKey(oldname)) {
            return StH2OUtil.frameNotFound(oldname);
        }
        
        if(!SFIToolkit.isValidName(newname)) {
            return StH2OUtil.invalidName(newname);
        }
        
        boolean bexist = false;
        if(h2oframes.containsKey(newname)) {
            if(!replace)
                return StH2OUtil.alreadyExist("H2O frame", newname);
            else
                bexist = true;
        }
        
        String expr = null;
        int rc = 0;
        
        // With replace, the existing target is removed on the cluster before the copy is made.
        if(bexist && (rc=stcluster.rmFrame(newname))>0) {
            return rc;
        }
        
        String tmp = StH2OUtil.getTempFrame();
        if(stcluster.is_local) {
            // apply over margin 2 with the identity function yields a column-by-column copy of
            // oldname under the new key.
            expr = "(assign '" + newname + "' (tmp= " + tmp + 
                        " (apply " + oldname + " 2 { x . x })))";
        } else {
            expr = "(tmp= " + newname + 
                        " (apply " + oldname + " 2 { x . x }))";
        }
        
        if((rc=stcluster.rapids(expr))>0)
            return rc;
        
        StH2OFrame newfr = new StH2OFrame(stcluster);
        newfr.setId(newname);
        if(bexist) {
            h2oframes.replace(newname, newfr);
        } else {
            h2oframes.put(newname, newfr);
        }
        
        return 0;
    }
    
    /** 
     * Creates a new H2O Frame with random values local H2O cluster
     * @param stcluster H2O Cluster
     * @param frame_id destination id of the frame
     * @param rows number of rows
     * @param cols number of columns
     * @param seed Value for Seed is used to generate values in the frame
     * @param seed_for_column_types Random seed for use with cloud size and unpredictability
     * @param randomize allows users to specify the random number generator used to create data
     * @param value constant value for the frame. If randomize is true and value non-zero
     * @param real_fraction real_fraction for the fraction of real-valued columns
     * @param real_range the range of randomly generated real values
     * @param categorical_fraction the fraction of categorical columns
     * @param factors the number of (unique) factor levels in each categorical column
     * @param integer_fraction the fraction of integer columns
     * @param integer_range the range of randomly generated values for integer columns
     * @param binary_fraction the fraction of binary columns
     * @param binary_ones_fraction the fraction of 1’s versus 0’s in the binary columns
     * @param time_fraction the fraction of time columns
     * @param string_fraction the fraction of string columns
     * @param missing_fraction the fraction of data that is missing
     * @param has_response creates a random categorical or real-valued response column as the first column in the frame
     * @param response_factors used when has_response is true; creates random categorical response columns with factors number of levels
     * @return 0 if success; error code otherwise
     */
    private static int createfr_local(StH2OCluster stcluster, String frame_id, 
                            long rows, int cols, 
                            String seed, String seed_for_column_types, 
                            boolean randomize, long value, 
                            String real_fraction, long real_range,
                            String categorical_fraction, int factors,
                            String integer_fraction, long integer_range, 
                            String binary_fraction, double binary_ones_fraction, 
                            String time_fraction, String string_fraction, 
                            double missing_fraction, boolean has_response, 
                            int response_factors
                            ) {
        // getColumnFractions returns null after reporting bad input. Otherwise fracs[1] to
        // fracs[5] hold the categorical, integer, binary, time and string fractions used below.
        double[] fracs = StH2OFrameUtil.getColumnFractions(real_fraction, 
                            categorical_fraction, integer_fraction, 
                            binary_fraction, time_fraction, 
                            string_fraction);
        
        if(fracs==null) {
            return 198;
        }
        
        Key<Frame> frkey = Key.make(frame_id);
        CreateFrame cf = new CreateFrame(frkey);
        cf.rows = rows;
        cf.cols = cols;
        cf.randomize = randomize;
        cf.value = value;
        
        cf.real_range = real_range;
        
        cf.categorical_fraction = fracs[1];
        cf.factors = factors;
        
        cf.integer_fraction = fracs[2];
        cf.integer_range = integer_range;
        
        cf.binary_fraction = fracs[3];
        cf.binary_ones_fraction = binary_ones_fraction;
        
        cf.time_fraction = fracs[4];
        
        cf.string_fraction = fracs[5];
        
        cf.missing_fraction = missing_fraction;
        
        cf.has_response = has_response;
        
        // response_factors is set only when a response column is requested.
        if(has_response)
            cf.response_factors = response_factors;
        
        // A null seed leaves CreateFrame's default. A seed string that is not a long throws
        // NumberFormatException.
        if(seed!=null)
            cf.seed = Long.parseLong(seed);
        
        if(seed_for_column_types!=null)
            cf.seed_for_column_types = Long.parseLong(seed_for_column_types);
        
        // execImpl starts the job; StH2OJob polls it to completion, and its code is the result.
        Job<Frame> jobServer = cf.execImpl();
        StH2OJob job = new StH2OJob(stcluster, jobServer);
        
        return (job.poll());
    }
    
    /** 
     * Creates a new H2O Frame with random values on remote H2O cluster
     * @param stcluster H2O Cluster
     * @param frameid destination id of the frame
     * @param rows number of rows
     * @param cols number of columns
     * @param seed Value for Seed is used to generate values in the frame
     * @param seed_for_column_types Random seed for use with cloud size and unpredictability
     * @param randomize allows users to specify the random number generator used to create data
     * @param value constant value for the frame. If randomize is true and value non-zero
     * @param real_fraction real_fraction for the fraction of real-valued columns
     * @param real_range the range of randomly generated real values
     * @param categorical_fraction the fraction of categorical columns
     * @param factors the number of (unique) factor levels in each categorical column
     * @param integer_fraction the fraction of integer columns
     * @param integer_range the range of randomly generated values for integer columns
     * @param binary_fraction the fraction of binary columns
     * @param binary_ones_fraction the fraction of 1’s versus 0’s in the binary columns
     * @param time_fraction the fraction of time columns
     * @param string_fraction the fraction of string columns
     * @param missing_fraction the fraction of data that is missing
     * @param has_response creates a random categorical or real-valued response column as the first column in the frame
     * @param response_factors used when has_response is true; creates random categorical response columns with factors number of levels
     * @return 0 if success; error code otherwise
     */
    private static int createfr_remote(StH2OCluster stcluster, String frameid, 
                            long rows, int cols, 
                            String seed, String seed_for_column_types, 
                            boolean randomize, long value, 
                            String real_fraction, long real_range,
                            String categorical_fraction, int factors,
                            String integer_fraction, long integer_range, 
                            String binary_fraction, double binary_ones_fraction, 
                            String time_fraction, String string_fraction, 
                            double missing_fraction, boolean has_response, 
                            int response_factors
                            ) {
        double[] fracs = StH2OFrameUtil.getColumnFractions(real_fraction, 
                            categorical_fraction, integer_fraction, 
                            binary_fraction, time_fraction, 
                            string_fraction);
        if(fracs==null) {
            return 198;
        }
        
        Map <String, Object> params = new LinkedHashMap<>();
        
        params.put("dest", frameid);
        params.put("rows", rows);
        params.put("cols", cols);
        
        if(seed!=null)
            params.put("seed", Long.parseLong(seed));
        
        if(seed_for_column_types!=null)
            params.put("seed_for_column_types", Long.parseLong(seed_for_column_types));
        
        // Booleans are sent as the strings "true" and "false"; numbers go as Java numbers.
        if(randomize)
            params.put("randomize", "true");
        else
            params.put("randomize", "false");
        
        params.put("value", value);
        params.put("real_range", real_range);
        
        params.put("categorical_fraction", fracs[1]);
        params.put("factors", factors);
        
        params.put("integer_fraction", fracs[2]);
        params.put("integer_range", integer_range);
        
        params.put("binary_fraction", fracs[3]);
        params.put("binary_ones_fraction", binary_ones_fraction);
        
        params.put("time_fraction", fracs[4]);
        
        params.put("string_fraction", fracs[5]);
        
        params.put("missing_fraction", missing_fraction);
        
        if(has_response) {
            params.put("has_response", "true");
            params.put("response_factors", response_factors);
        } else {
            params.put("has_response", "false");
        }
        
        JSONObject jobObject = null;
        // The POST returns a job description that StH2OJob polls. A null reply means the request
        // itself failed, so no job exists to poll.
        jobObject = stcluster.stconn.doH2ORequest("/3/CreateFrame", "POST", params, null);
        if(jobObject==null) {
            SFIToolkit.errorln("failed to create the new frame");
            return 198;
        }

        StH2OJob job = new StH2OJob(stcluster, jobObject);

        return (job.poll());
    }
    
    /** 
     * Creates a new H2O Frame with random values
     * @param stcluster H2O Cluster
     * @param frameid destination id of the frame
     * @param rows number of rows
     * @param cols number of columns
     * @param seed Value for Seed is used to generate values in the frame
     * @param seed_for_column_types Random seed for use with cloud size and unpredictability
     * @param randomize allows users to specify the random number generator used to create data
     * @param value constant value for the frame. If randomize is true and value non-zero
     * @param real_fraction real_fraction for the fraction of real-valued columns
     * @param real_range the range of randomly generated real values
     * @param categorical_fraction the fraction of categorical columns
     * @param factors the number of (unique) factor levels in each categorical column
     * @param integer_fraction the fraction of integer columns
     * @param integer_range the range of randomly generated values for integer columns
     * @param binary_fraction the fraction of binary columns
     * @param binary_ones_fraction the fraction of 1’s versus 0’s in the binary columns
     * @param time_fraction the fraction of time columns
     * @param string_fraction the fraction of string columns
     * @param missing_fraction the fraction of data that is missing
     * @param has_response creates a random categorical or real-valued response column as the first column in the frame
     * @param response_factors used when has_response is true; creates random categorical response columns with factors number of levels
     * @return 0 if success; error code otherwise
     */
    public static int createfr(StH2OCluster stcluster, String frameid, 
                            long rows, int cols, 
                            String seed, String seed_for_column_types, 
                            boolean randomize, long value, 
                            String real_fraction, long real_range,
                            String categorical_fraction, int factors,
                            String integer_fraction, long integer_range, 
                            String binary_fraction, double binary_ones_fraction, 
                            String time_fraction, String string_fraction, 
                            double missing_fraction, boolean has_response, 
                            int response_factors
                            ) {
        if(!SFIToolkit.isValidName(frameid))
            return StH2OUtil.invalidName(frameid);
        
        if(h2oframes.containsKey(frameid))
            return StH2OUtil.alreadyExist("H2O frame", frameid);

        int rc = 0;
        
        if(stcluster.is_local) {
            rc = createfr_local(stcluster, frameid, 
                            rows, cols, 
                            seed, seed_for_column_types, 
                            randomize, value, 
                            real_fraction, real_range,
                            categorical_fraction, factors,
                            integer_fraction, integer_range, 
                            binary_fraction, binary_ones_fraction, 
                            time_fraction, string_fraction, 
                            missing_fraction, has_response, 
                            response_factors
                            );
        } else {
            rc = createfr_remote(stcluster, frameid, 
                            rows, cols, 
                            seed, seed_for_column_types, 
                            randomize, value, 
                            real_fraction, real_range,
                            categorical_fraction, factors,
                            integer_fraction, integer_range, 
                            binary_fraction, binary_ones_fraction, 
                            time_fraction, string_fraction, 
                            missing_fraction, has_response, 
                            response_factors
                            );
        }
        
        if(rc > 0) {
            return rc;
        }
        
        // The new frame is registered in h2oframes only after its metadata has loaded.
        StH2OFrame newfr = new StH2OFrame(stcluster);
        newfr.setId(frameid);
        rc = newfr.load(-1, -1);
        if(rc>0)
            return rc;
        
        h2oframes.put(frameid, newfr);
        return 0;
    }
    
    /** 
     * Lists all the H2O frames on local H2O cluster
     * @param stcluster H2O cluster
     * @param fullnames list the full frame IDs
     * @return 0
     */
    private static int dirfr_local(StH2OCluster stcluster, boolean fullnames) {
        // Every frame in the local DKV is listed. Frames not yet known are added to h2oframes with
        // only an id, and commands such as changefr load them fully later.
        Frame[] f = Frame.fetchAll();
        int nf = f.length;

        String frnames = "";
        String name = null;
        // With no frames, nothing is printed and r() is left untouched.
        if(nf<=0)
            return 0;
        
        StH2OUtil.newline();

        StH2OUtil.text("Name", 40, false, true);
        StH2OUtil.vbar();
        StH2OUtil.text("Rows", 12);
        StH2OUtil.text("Cols", 12);
        StH2OUtil.text("Size", 12);
        StH2OUtil.newline();
        StH2OUtil.divider(40, 36, 2);
        StH2OUtil.newline();
        
        for(int i=0;i<nf;i++){
            name = f[i]._key.toString();
            
            if(fullnames) {
                // Names over 38 characters go on their own line, and the numbers start after 42
                // spaces on the next line. Shorter names are formatted to width 40 and followed by
                // the bar. Without fullnames every name is formatted to width 40.
                if(name.length()>38) {
                    StH2OUtil.text(name, true);
                    StH2OUtil.newline();
                    StH2OUtil.text(StH2OUtil.getFormatNameByWidth(" ", 42, true), true);
                } else {
                    StH2OUtil.text(StH2OUtil.getFormatNameByWidth(name, 40, true), true);
                    StH2OUtil.vbar();
                }
            } else {
                StH2OUtil.text(StH2OUtil.getFormatNameByWidth(name, 40, true), true);
                StH2OUtil.vbar();
            }
            
            StH2OUtil.text(SFIToolkit.formatValue(f[i].numRows(), "%12.0fc"), 12, true);
            StH2OUtil.text(SFIToolkit.formatValue(f[i].numCols(), "%12.0fc"), 12, true);
            StH2OUtil.text(StH2OUtil.getMemSize(f[i].byteSize()), 12, true);
            
            StH2OUtil.newline();
            if(i==0)
                frnames += name;
            else
                frnames += " " + name;
            
            if(!h2oframes.containsKey(name)) {
                StH2OFrame newfr = new StH2OFrame(stcluster);
                newfr.setId(name);
                h2oframes.put(name, newfr);
            }
        }

        StH2OUtil.newline();
        StH2OUtil.textln("Total: " + nf, true);
        
        SFIToolkit.executeCommand("return clear", false);
        // r(h2oframes) holds the listed ids separated by spaces.
        SFIToolkit.executeCommand("return local h2oframes \"" + frnames + "\"", false);
        return 0;
    }
    
    /** 
     * Lists all the H2O frames on remote H2O cluster
     * @param stcluster H2O cluster
     * @param fullnames list the full frame IDs
     * @return 0 if success; error code otherwise
     */
    private static int dirfr_remote(StH2OCluster stcluster, boolean fullnames) {
        JSONObject jsonObject = null;
        String frnames = "";
        jsonObject = stcluster.stconn.doH2ORequest("/3/Frames", "GET", null, null);
        if(jsonObject==null){
            SFIToolkit.errorln("failed to retrieve all the frames");
            return 198;
        }
        
        try {
            JSONArray jframes = (JSONArray) jsonObject.get("frames");
            
            int nf = jframes.size();
            if(nf<=0)
                return 0;
            StH2OUtil.newline();

            StH2OUtil.text("Name", 40, false, true);
            StH2OUtil.vbar();
            StH2OUtil.text("Rows", 12);
            StH2OUtil.text("Cols", 12);
            StH2OUtil.text("Size", 12);
            StH2OUtil.newline();
            StH2OUtil.divider(40, 36, 2);
            StH2OUtil.newline();
            
            for(int i=0; i<nf; i++){
                JSONObject frobj = (JSONObject) jframes.get(i);
                JSONObject idobj = (JSONObject) frobj.get("frame_id");
                String name = (String)idobj.get("name");
                // JSON integers are parsed as Long, so the counts are read through Long.
                long frsize = (Long)frobj.get("byte_size");
                long frrows = (Long)frobj.get("rows");
                long frcols = (Long)frobj.get("columns");
                
                if(fullnames) {
                    if(name.length()>38) {
                        StH2OUtil.text(name, true);
                        StH2OUtil.newline();
                        StH2OUtil.text(StH2OUtil.getFormatNameByWidth(" ", 42, true), true);
                    } else {
                        StH2OUtil.text(StH2OUtil.getFormatNameByWidth(name, 40, true), true);
                        StH2OUtil.vbar();
                    }
                } else {
                    StH2OUtil.text(StH2OUtil.getFormatNameByWidth(name, 40, true), true);
                    StH2OUtil.vbar();
                }
                
                StH2OUtil.text(SFIToolkit.formatValue(frrows, "%12.0fc"), 12, true);
                StH2OUtil.text(SFIToolkit.formatValue(frcols, "%12.0fc"), 12, true);
                StH2OUtil.text(StH2OUtil.getMemSize(frsize), 12, true);
                
                StH2OUtil.newline();
                if(i==0)
                    frnames += name;
                else
                    frnames += " " + name;
                
                if(!h2oframes.containsKey(name)) {
                    StH2OFrame newfr = new StH2OFrame(stcluster);
                    newfr.setId(name);
                    h2oframes.put(name, newfr);
                }
            }

            SFIToolkit.displayln("\nTotal: " + nf);
        } catch (Exception e) {
            SFIToolkit.errorln("failed to retrieve all the frames");
            return 198;
        }
        
        SFIToolkit.executeCommand("return clear", false);
        SFIToolkit.executeCommand("return local h2oframes \"" + frnames + "\"", false);
        return 0;
    }
    
    /** 
     * Lists all the H2O Frames on H2O Cluster
     * @param stcluster H2O stcluster
     * @param fullnames list the full frame IDs
     * @return 0 if success; error code otherwise
     */
    public static int dirfr(StH2OCluster stcluster, boolean fullnames) {
        if(stcluster.is_local) {
            return dirfr_local(stcluster, fullnames);
        } else {
            return dirfr_remote(stcluster, fullnames);
        }
    }
    
    /** 
     * Exports the current frame to local file with given varlist quoted. Internally used.
     * @param stcluster H2O Cluster
     * @param frameid Frame to write to the disk
     * @param collist space separated column names
     * @param file complete path of the file
     * @return 0 if success; error code otherwise
     */
    private static int exportfr_local(StH2OCluster stcluster, String frameid, String collist, String file) {
        // A column list selects a subframe by name before streaming. The CSV comes from
        // Frame.toCSV and is copied to the file in 1024-byte chunks.
        Frame curfr = DKV.getGet(Key.make(frameid));
        
        if(collist!=null) {
            curfr = curfr.subframe(collist.split(" "));
        }
        
        Frame.CSVStreamParams csvp = new Frame.CSVStreamParams();
        InputStream in = curfr.toCSV(csvp);
        OutputStream out = null;
        
        try {
            File f = new File(file);
            out = new FileOutputStream(f);
            
            byte[] buffer = new byte[1024];
            int len = in.read(buffer);
            while (len > 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
        } catch(Exception e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
            SFIToolkit.errorln("failed to save to the csv file");
            return 198;
        } finally {
            // Both streams are closed even when the copy fails, and an error while closing also
            // reports 198.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                SFIToolkit.errorln("failed to save to the csv file");
                return 198;
            }
        }
        
        return 0;
    }
    
    /** 
     * Exports the current frame on remote server to local file with given varlist quoted
     * @param stcluster H2O Cluster
     * @param frameid Frame to write to the disk
     * @param collist space separated column names
     * @param file complete path of the file
     * @return 0 if success; error code otherwise
     */
    private static int exportfr_remote(StH2OCluster stcluster, String frameid, String collist, String file) {
        int rc = 0;
        String tmpfr = null;
        
        // A column list is applied on the cluster by building a temporary frame of just those
        // columns. That temporary is removed after the download; without a list the frame itself
        // is downloaded.
        if(collist!=null) {
            tmpfr = StH2OUtil.getTempFrame();
            String varquote = StH2OFrameUtil.getSingleQuotedList(collist.split(" "));
            String expr = "(tmp= " + tmpfr + 
                    " (cols " + frameid + 
                     " " + varquote + "))";
            rc = stcluster.rapids(expr);
            if(rc>0)
                return rc;
        } else {
            tmpfr = frameid;
        }
        
        // hex_string=false asks for plain decimal numbers rather than hex-encoded doubles.
        String opts = "&hex_string=false";
        
        String req = "/3/DownloadDataset?frame_id=" + tmpfr + opts;
        rc = stcluster.stconn.doH2OExport(req, "GET", file);
        if(rc!=0) {
            SFIToolkit.errorln("failed to save to the csv file");
            return 198;
        }
        
        if(collist!=null)
            stcluster.rmFrame(tmpfr);
        return 0;
    }
    
    /** 
     * exports the current frame to a csv file quoted
     * @param stcluster H2O Cluster
     * @param lhs in the format of collist/if/in/using
     * @param replace replace an existing file
     * @return 0 if success; error code otherwise
     */
    public static int exportfr(StH2OCluster stcluster, String lhs, boolean replace) {
        if(curframe==null)
            return StH2OUtil.noCurrentFrameSet();
        
        StH2OParser parser = new StH2OParser(lhs);
        parser.ifable = true;
        parser.inable = true;
        parser.usable = true;
        
        int rc = 0;
        int rc2 = 0;

        rc = parser.parseSyntax();
        if(rc>0)
            return rc;
        
        String savef = parser.usestr;
        
        // convert doubled back slashes to forward slashes
        savef = savef.replace("\\\\", "/");
        
        
        // A .csv suffix is added when the last path segment lacks it. "out/data" becomes
        // "out/data.csv", while "out/data.csv" is kept as is.
        String[] dirs = savef.split("/");
        if(!dirs[dirs.length-1].endsWith(".csv"))
            savef += ".csv";

        File f = new File(savef);
        
        boolean bexist = false;
        // An existing file is deleted before the export only with replace; without replace the
        // command stops with 602. A failed delete, or one refused by a security manager, returns
        // 608.
        if(f.exists()) {
            bexist = true;
            if(replace) {
                try{
                    if(!f.delete()) {
                        SFIToolkit.errorln("failed to replace the existing file");
                        return 608;
                    }
                } catch(SecurityException e) {
                    SFIToolkit.errorln("failed to replace the existing file");
                    return 608;
                }
            } else {
                SFIToolkit.errorln("file " + savef + " already exists");
                return 602;
            }
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        
        String collist = null;
        
        if(!parser.colstr.equals("")) {
            collist = StH2OFrameUtil.getVarlist(colNames, parser.colstr, "current");
            if(collist == null) {
                return 198;
            }
        }
        
        long nrows = curfr.getNrows();
        rc = parser.parseObs(nrows);
        
        if(rc > 0) {
            return rc;
        }
        
        String tmpfr0 = null;
        // A second temporary key is needed only when both if and in are given; generateIfInExpr
        // then uses it for the intermediate result.
        if(parser.nobs != null && !parser.ifstr.equals(""))
            tmpfr0 = StH2OUtil.getTempFrame();
        
        String expr = parser.generateIfInExpr(curframe, tmpfr0, colNames, parser.ifstr, parser.nobs);
        if(expr==null){
            return 198;
        }
        
        String tmpfr = null;
        if(!expr.equals("")) {
            tmpfr = StH2OUtil.getTempFrame();
            // On a local cluster the subset is bound under tmpfr2 and assigned to tmpfr; on a
            // remote cluster it is bound to tmpfr directly. Either way the exporter reads tmpfr.
            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr + "' (tmp= " + tmpfr2 + expr + "))";
            } else {
                expr = "(tmp= " + tmpfr + expr + ")";
            }
            
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to save to the csv file");
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
        } else {
            tmpfr = curframe;
        }
        
         if(stcluster.is_local) {
            rc = exportfr_local(stcluster, tmpfr, collist, savef);
        } else {
            rc = exportfr_remote(stcluster, tmpfr, collist, savef);
        }
         
        // Temporary frames exist only when if or in made a subset. Without one, tmpfr is curframe
        // and is left alone. After a failed export the code is always 198.
        if(rc>0) {
            if(!parser.ifstr.equals("") || parser.nobs != null) {
                // drop the temp frame due to subsetting
                if((rc2=stcluster.rmFrame(tmpfr)) > 0)
                    return rc2;
                
                if(tmpfr0 != null && (rc2 = stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
            }
            return 198;
        } else {
            if(!parser.ifstr.equals("") || parser.nobs != null) {
                // drop the temp frame due to subsetting
                if((rc=stcluster.rmFrame(tmpfr)) > 0)
                    return rc;
                
                if(tmpfr0 != null && (rc2 = stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
            }
        }
        
        // With replace and no earlier file, a "(file ... not found)" note comes before the saved
        // message.
        if(!bexist && replace)
            StH2OUtil.textln("(file {bf:" + savef + "} not found)");
        
        StH2OUtil.textln("file {bf:" + savef + "} saved");
        
        return 0;
    }
    
    /** 
     * Import the datafile into H2O cluster, apply to local cluster
     * @param stcluster H2O Cluster
     * @param path the directory of files
     * @param header 1 if the first line will be used as column names
     * @param separator the column separator
     * @param nastring the NA string
     * @param pattern the regular expression to match file names
     * @param skipIndex the index of columns to skip, starts from 0
     * @param replace replace an existing frame
     * @param destframe the key of the new frame
     * @return 0 if success; error code otherwise
     */
    private static int importfr_local(StH2OCluster stcluster, String path, int header, byte separator, 
                            String[] nastring, String pattern, int[] skipIndex,
                            boolean replace, String destframe) {
        ArrayList<String> files = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        
        try{
              // importFiles fills files and keys with the matched files and their keys; pattern
              // filters the file names under path.
              H2O.getPM().importFiles(new String[]{path}, pattern, files, keys, new ArrayList<>(), new ArrayList<>());
        } catch(Exception e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
            SFIToolkit.errorln("failed to import the file");
            return 198;
        } finally{
            if (keys == null) {
                SFIToolkit.errorln("failed to import the file");
                return 198;
            }
        }
        
        Key fkeys[] = new Key[keys.size()]; 
        for (int i = 0; i < keys.size(); i ++) {
            fkeys[i] = Key.make(keys.get(i));
            // Every imported key must be present in the DKV. A missing one returns 198 without a
            // message.
            if (DKV.get(fkeys[i]) == null)
                return 198;
        }
        
        // The setup is guessed from the files, with header as the header flag. A nonzero separator
        // replaces the guessed one; 0 keeps the guess.
        ParseSetup parseSetup = null;
        try {
            parseSetup = ParseSetup.guessSetup(fkeys, false, header);
        } catch(Exception e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
            SFIToolkit.errorln("failed to setup the parser");
            return 198;
        }

        if(separator!=0)
            parseSetup.setSeparator(separator);
        
        String[] colNames = parseSetup.getColumnNames();

        if (colNames != null) {
            for(int i=0;i<colNames.length;i++) {
                // The guessed names pass through makeColName and are written back, so the parsed
                // frame carries the cleaned names.
                colNames[i] = StH2OFrameUtil.makeColName(colNames[i]);
            }
            
            parseSetup.setColumnNames(colNames);
        }
        
        if(nastring!=null) {
            // The same NA strings apply to every column. 3 columns and 2 NA strings give a 3 by 2
            // array, each row equal to nastring.
            int column_number = parseSetup.getColumnTypes().length;
            int na_length = nastring.length;
            String[][] na_strings = new String[column_number][na_length];
            
            for (int index = 0; index < column_number; index++) {
                for (int j = 0; j < na_length; j++) {
                    na_strings[index][j] = nastring[j];
                }
            }
            
            parseSetup.setNAStrings(na_strings);
        }
        
        if(skipIndex!=null) {
            parseSetup.setSkippedColumns(skipIndex);
        }
        
        Job<Frame> jobServer = ParseDataset.parse(Key.make(destframe), fkeys, true, parseSetup, true)._job;
        if (jobServer == null) {
            SFIToolkit.errorln("failed to import the file");
            return 198;
        }
        
        StH2OJob job = new StH2OJob(stcluster, jobServer);
        return job.poll();
    }
    
    /** 
     * Import the datafile into H2O cluster, apply to remote cluster
     * @param stcluster H2O Cluster
     * @param path the directory of files
     * @param pattern the regular expression to match file names
     * @return destination_keys if success; NULL otherwise
     */
    private static String lazyImport_remote(StH2OCluster stcluster, String path, String pattern) {
        JSONObject jsonObject = null;
        // The path is sent as the one-element list "[path]". The reply's destination_frames become
        // the source list for parse setup.
        String paths = "[" + path + "]";
        Map <String, Object> params = new LinkedHashMap<>();
        
        params.put("paths", paths);
        if(pattern!=null)
            params.put("pattern", pattern);
        
        jsonObject = stcluster.stconn.doH2ORequest("/3/ImportFilesMulti", "POST", params, null);
        if(jsonObject==null) {
            SFIToolkit.errorln("failed to import the file");
            return null;
        }
        
        try {
            JSONArray jfr = (JSONArray) jsonObject.get("destination_frames");
            return StH2OFrameUtil.getQuotedList(jfr, false);
        } catch (Exception e) {
            SFIToolkit.errorln("failed to import the file");
            return null;
        }
    }
    
    /** 
     * Setup the parsing process
     * @param stcluster H2O Cluster
     * @param sourceframes string of the source frames to import
     * @param header 1 if the first line will be used as column names
     * @param separator the column separator
     * @param nastring the NA string
     * @param skipcols the index of columns to skip, starts from 0
     * @param coltypes the types of columns long format
     * @param replace replace an existing frame
     * @return HashMap<String, Object> if success; NULL otherwise
     */
    private static Map <String, Object> parseSetup_remote(StH2OCluster stcluster, String sourceframes, 
                                    int header, byte separator, 
                                    String[] nastring, int[] skipcols,
                                    Map <String, String> coltypes, boolean replace) {
        Map <String, Object> res = new LinkedHashMap<>();
        JSONObject jsonObject = null;
        Map <String, Object> params = new LinkedHashMap<>();
        
        params.put("source_frames", sourceframes);
        params.put("check_header", header);
        if(separator!=0)
            params.put("separator", (long) separator);
        
        jsonObject = stcluster.stconn.doH2ORequest("/3/ParseSetup", "POST", params, null);
        if(jsonObject==null) {
            SFIToolkit.errorln("failed to setup the parser");
            return null;
        }
        
        try {
            // The guessed setup is copied field by field into the Parse request, and
            // delete_on_done is always true.
            res.put("destination_frame", (String)jsonObject.get("destination_frame"));
            res.put("parse_type", (String)jsonObject.get("parse_type"));
            res.put("separator", (Long)jsonObject.get("separator"));
            res.put("single_quotes", (boolean)jsonObject.get("single_quotes"));
            res.put("check_header", (Long)jsonObject.get("check_header"));
            res.put("number_columns", (Long)jsonObject.get("number_columns"));
            res.put("chunk_size", (Long)jsonObject.get("chunk_size"));
            res.put("delete_on_done", "true");
            
            JSONArray jcoltypes = (JSONArray) jsonObject.get("column_types");
            JSONArray jcolnames = (JSONArray) jsonObject.get("column_names");
            
            if(jcolnames!=null) {
                
                res.put("column_names", StH2OFrameUtil.getQuotedList(jcolnames, true));
                
                // Type overrides are matched by exact column name and applied only when the setup
                // returned names. An override for a name absent from the file has no effect.
                if(coltypes!=null) {
                    for(Map.Entry<String, String> entry : coltypes.entrySet()) {
                        for(int j=0;j<jcolnames.size();j++) {
                            if(jcolnames.get(j).toString().equals(entry.getKey())) {
                                jcoltypes.set(j, entry.getValue());
                            }
                        }
                    }
                }
            } 

            res.put("column_types", StH2OFrameUtil.getQuotedList(jcoltypes, false));
            
            if(skipcols!=null) {
                String skips = StH2OFrameUtil.getNumList(skipcols, ",");
                res.put("skipped_columns", skips);
            }
            
            if(nastring!=null) {
                // The NA list is repeated once per column, comma-joined inside outer brackets, so
                // every column gets the same NA strings.
                int column_number = jcoltypes.size();
                String natmp = "[";
                
                for (int index = 0; index < column_number; index++) {
                    String tmp = StH2OFrameUtil.getDoubleQuotedList(nastring);
                    if(index==0)
                        natmp += tmp;
                    else
                        natmp += "," + tmp;
                }
                
                natmp += "]";
                
                res.put("na_strings", natmp);
            }
            
            String tmp = "[";
            // source_frames is rebuilt from the names in the reply, as a bracketed list of
            // double-quoted names.
            JSONArray jsources = (JSONArray) jsonObject.get("source_frames");
            for(int i=0; i<jsources.size(); i++) {
                JSONObject srcobj = (JSONObject) jsources.get(i);
                if(i>0) 
                    tmp += ",";
                tmp += "\"" + (String)srcobj.get("name") + "\"";
            }
            tmp += "]";
            
            res.put("source_frames", tmp);

            return res;
        } catch (Exception e) {
            SFIToolkit.errorln("failed to import parse setup");
            return null;
        }
    }
    
    /** 
     * Parse setup helper function
     */
    private static void parse_remote_err(boolean upload) {
        if(upload)
            SFIToolkit.errorln("failed to upload the file");
        else
            SFIToolkit.errorln("failed to import the file");
    }
    
    /** 
     * Parse data into H2O cluster
     * @param stcluster H2O Cluster
     * @param params HashMap<String, Object> of parameters
     * @return 0 if success; error code otherwise
     */
    private static int parse_remote(StH2OCluster stcluster, Map<String, Object> params, boolean upload) {
        JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/Parse", "POST", params, null);
        if(jobObject==null) {
            parse_remote_err(upload);
            return 198;
        }

        StH2OJob job = new StH2OJob(stcluster, jobObject);
        
        return (job.poll());
    }
    
    /** 
     * Import the datafile into H2O cluster, apply to remote cluster
     * @param stcluster H2O Cluster
     * @param path the directory of files
     * @param header 1 if the first line will be used as column names
     * @param separator the column separator
     * @param nastring the NA string
     * @param pattern the regular expression to match file names
     * @param skipIndex the index of columns to skip, starts from 0
     * @param replace replace an existing frame
     * @param destframe the key of the new frame
     * @return 0 if success; error code otherwise
     */
    public static int importfr_remote(StH2OCluster stcluster, String path, int header, byte separator, 
                                String[] nastring, String pattern, int[] skipIndex,
                                boolean replace, String destframe) {
        String sourceframes = lazyImport_remote(stcluster, path, pattern);
        
        if(sourceframes==null)
            return 198;
        
        Map <String, Object> params = parseSetup_remote(stcluster, sourceframes, 
                                        header, separator, 
                                        nastring, skipIndex, 
                                        null, replace);
        if(params==null)
            return 198;
        
        // The destination guessed by parse setup is replaced by the requested key.
        params.replace("destination_frame",destframe);
        
        return (parse_remote(stcluster, params, false));
    }
    
    /** 
     * Import the datafile into H2O cluster
     * @param stcluster H2O Cluster
     * @param path the directory of files
     * @param header 1 if the first line will be used as column names
     * @param delimiter the column separator
     * @param nastring the NA string
     * @param pattern the regular expression to match file names
     * @param skipcols the index of columns to skip, starts from 1
     * @param replace replace an existing frame
     * @param destframe the key of the new frame
     * @return 0 if success; error code otherwise
     */
    public static int importfr(StH2OCluster stcluster, String path, int header, String delimiter, String nastring, 
                                String pattern, String skipcols,
                                boolean replace, String destframe) {
        // With replace, an existing key is not rejected and the parse writes to that key.
        if(!replace && h2oframes.containsKey(destframe))
            return StH2OUtil.alreadyExist("H2O frame", destframe);
        
        if(!SFIToolkit.isValidName(destframe)) {
            SFIToolkit.errorln("invalid H2O frame name specified");
            return 198;
        }
        
        File f = new File(path);
        // A path that exists locally is resolved to an absolute path; any other path is passed on
        // unchanged to the import.
        if(f.exists()) {
            path = SFIToolkit.resolvePath(path).getAbsolutePath();
        }
        
        byte sep = 0;
        if(delimiter!=null) {
            byte[] seps = delimiter.getBytes();
            if(seps.length > 2) {
                SFIToolkit.errorln("invalid delimiter specified");
                return 198;
            } else if(seps.length==2) {
                // A two-byte delimiter is accepted only when it is the text backslash followed by
                // 't', which becomes the tab byte. Any other two-byte delimiter, and anything
                // longer, is rejected. A single byte is used as given. sep stays 0 when no
                // delimiter is given, and callers treat 0 as "keep the parser's guess".
                if(seps[0]=='\\' && seps[1]=='t') {
                    sep = '\t';
                } else {
                    SFIToolkit.errorln("invalid delimiter specified");
                    return 198;
                }
            } else {
                sep = seps[0];
            }
        }
        
        int[] skipIndex = null;
        
        if(skipcols!=null) {
            String[] skips = skipcols.split(" ");
            skipIndex = new int[skips.length];
            for(int i=0;i<skips.length;i++) {
                // skipcols is 1-based on input and 0-based for the parser, so "3 5" becomes {2,
                // 4}. A token that is not an integer throws NumberFormatException, which is not
                // caught here.
                skipIndex[i] = Integer.parseInt(skips[i])-1;
            }
        }
        
        String[] nas = null;
        
        if(nastring!=null){
            nas = StH2OUtil.parseQuotedStr(nastring.trim());
        }

        int rc = 0;
        if(stcluster.is_local) {
            rc = importfr_local(stcluster, path, header, sep, 
                            nas, pattern, skipIndex,  
                            replace, destframe);
        } else {
            rc = importfr_remote(stcluster, path, header, sep, 
                            nas, pattern, skipIndex,  
                            replace, destframe);
        }
        
        // Any failure in the import step is reported as 198.
        if(rc>0)
            return 198;
        
        StH2OFrame newfr = new StH2OFrame(stcluster);
        newfr.setId(destframe);
        if(newfr.load(-1, -1)>0)
            return 198;
        
        h2oframes.put(destframe, newfr);
        
        SFIToolkit.executeCommand("return clear", false);
        // r(k) and r(N) hold the new frame's column and row counts.
        SFIToolkit.executeCommand("return scalar k =" + newfr.getNcols(), false);
        SFIToolkit.executeCommand("return scalar N =" + newfr.getNrows(), false);
        
        return 0;
    }
    
    /** 
     * Renames columns of the H2O Frame when merging
     * @param frameid H2O Frame Key
     * @param indices column indices to rename
     * @param newnames new column names
     * @return 0 if success; error code otherwise
     */
    private static int mergefr_rename(StH2OCluster stcluster, String frameid, int[] indices, String[] newnames) {
        String expr = null;
        String tmpfr = StH2OUtil.getTempFrame();
        int rc = 0;
        
        // Local: the names array of the frame in the DKV is edited in place and the frame is put
        // back. Remote: colnames= builds a renamed temporary that replaces frameid.
        if(stcluster.is_local) {
            Frame fr = DKV.getGet(Key.make(frameid));
            String[] colnames = fr._names;
            for(int i=0;i<indices.length;i++) {
                colnames[indices[i]] = newnames[i];
            }
            fr.setNames(colnames);
            DKV.put(fr);
        } else {
            expr = "(tmp= " + tmpfr + 
                        " (colnames= " + frameid + 
                                 " " + StH2OFrameUtil.getNumList(indices, " ") + 
                                 " " + StH2OFrameUtil.getSingleQuotedList(newnames) + "))";

            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to rename the column name");
                return rc;
            }
            
            if((rc=stcluster.rmFrame(frameid))>0)
                return rc;

            if((rc=assignfr_internal(stcluster, tmpfr, frameid))>0)
                return rc;
        }
        
        return 0;
    }
    
    /** 
     * creates a persistent object from two Frames by combining variables from each (match-merge)
     * @param stcluster H2O cluster
     * @param frames H2O Frame keys (x and y)
     * @param allx allx keeps all the rows in x
     * @param ally ally keeps all the rows in y
     * @param onx onx keeps column names in x to match
     * @param ony ony keeps column names in y to match
     * @param method merge method; 'auto' if null
     * @param suffix suffix for remaining common columns in x and y
     * @param frinto key for the resultant frame
     * 
     * @return 0 if success; error code otherwise
     */
    public static int mergefr(StH2OCluster stcluster, String frames, boolean allx, boolean ally, 
                                String onx, String ony, String method, String suffix, String frinto) {

        if(!SFIToolkit.isValidName(frinto))
            return StH2OUtil.invalidName(frinto);
        
        if(h2oframes.containsKey(frinto))
            return StH2OUtil.alreadyExist("H2O frame", frinto);
        
        // method is single-quoted for the expression, and null means 'auto'.
        if(method==null)
            method = "'auto'";
        else
            method = "'" + method + "'";
        
        String[] frs = frames.split(" ");
        if(frs.length != 2) {
            SFIToolkit.errorln("two frames are required to merge on");
            return 198;
        }
        
        if(!h2oframes.containsKey(frs[0])) {
            return StH2OUtil.frameNotFound(frs[0]);
        }
        
        StH2OFrame frx = h2oframes.get(frs[0]);
        
        if(!h2oframes.containsKey(frs[1])) {
            return StH2OUtil.frameNotFound(frs[1]);
        }
        
        StH2OFrame fry = h2oframes.get(frs[1]);
        
        String suffixx = null;
        String suffixy = null;
        
        // The default suffixes are _x and _y. A given suffix must hold exactly two words.
        if(suffix == null) {
            suffixx = "_x";
            suffixy = "_y";
        } else {
            String[] suffixes = suffix.split(" ");
            if(suffixes.length != 2) {
                SFIToolkit.errorln("two suffixes are required");
                return 198;
            }
            suffixx = suffixes[0];
            suffixy = suffixes[1];
        }
        
        Set <String> res = new HashSet<>();
        String byxstr = "";
        String byystr = "";
        String[] byxs = null;
        String[] byys = null;
        
        String[] colNamesX = frx.getColNames();
        String[] colNamesY = fry.getColNames();
        
        if(onx == null && ony == null) {
            // With neither onx nor ony, the merge uses every column the two frames share, matched
            // by name and given by its index in each frame.
            res = StH2OFrameUtil.getCommonCols(colNamesX, colNamesY);
            if(res.size() == 0) {
                SFIToolkit.errorln("no common columns to merge on");
                return 198;
            }
            
            byxstr = "[";
            byystr = "[";

            for (Iterator <String> i = res.iterator(); i.hasNext();) {
                String col = i.next();
                byxstr += " " + StH2OFrameUtil.getColumnIndex(colNamesX, col);
                byystr += " " + StH2OFrameUtil.getColumnIndex(colNamesY, col);
            }
            
            byxstr += "]";
            byystr += "]";
        } else {
            // onx and ony are split into names and turned into index lists such as "[ 0 2]". Each
            // name must exist in its own frame.
            byxs = onx.split(" ");
            byys = ony.split(" ");
            
            int idx = -1;
            byxstr = "[";
            for(int i=0; i<byxs.length; i++) {
                idx = StH2OFrameUtil.getColumnIndex(colNamesX, byxs[i]);
                if(idx<0) {
                    return StH2OUtil.notFound("column", byxs[i]);
                }
                byxstr += " " + idx;
            }
            
            byystr = "[";
            for(int i=0; i<byys.length; i++) {
                idx = StH2OFrameUtil.getColumnIndex(colNamesY, byys[i]);
                if(idx<0) {
                    return StH2OUtil.notFound("column", byys[i]);
                }
                byystr += " " + idx;
            }
            byxstr += "]";
            byystr += "]";
        }
        
        String expr = null;
        if(stcluster.is_local) {
            String tmpfr = StH2OUtil.getTempFrame();
            // allx and ally become True or False, followed by the x and y index lists and the
            // quoted method.
            expr = "(assign '" + frinto + "'";
            expr += " (tmp= " + tmpfr;
            expr += " (merge " + frs[0] + " " + frs[1];
            
            if(allx)
                expr += " True";
            else 
                expr += " False";
            
            if(ally)
                expr += " True";
            else 
                expr += " False";
            
            expr += " " + byxstr;
            expr += " " + byystr;
            
            expr += " " + method;

            expr += ")))";
        } else {
            expr = "(tmp= " + frinto;
            expr += " (merge " + frs[0] + " " + frs[1];
            
            if(allx)
                expr += " True";
            else 
                expr += " False";
            
            if(ally)
                expr += " True";
            else 
                expr += " False";
            
            expr += " " + byxstr;
            expr += " " + byystr;
            
            expr += " " + method;
            
            expr += "))";
        }
        
        int rc = stcluster.rapids(expr);
        
        if(rc>0) {
            SFIToolkit.errorln("failed to merge the two frames");
            return 198;
        }
        
        StH2OFrame newfr = new StH2OFrame(stcluster);
        newfr.setId(frinto);
        
        // handle the remaining common columns
        if(onx!=null && ony!=null) {
            // Shared columns outside the keys can remain only when keys are given explicitly. Each
            // such column that appears twice in the result gets suffixx on its first copy and
            // suffixy on its second, so "age" becomes "age_x" and "age_y".
            Set <String> remain = StH2OFrameUtil.getRemainCommonCols(colNamesX, 
                    colNamesY, byxs, byys);
            String colname = null;
            String[] newnames = null;
            int[] indices = null;
            
            if(remain.size()>0) {
                String[] colNamesNew = newfr.getColNames();

                for (Iterator <String> i = remain.iterator(); i.hasNext();) {
                    colname = i.next();
                    indices = StH2OFrameUtil.getColumnIndices(colNamesNew, colname);
                    newnames = new String[] {colname + suffixx, colname + suffixy};
                    if(indices != null && indices.length == 2) {
                        mergefr_rename(stcluster, frinto, indices, newnames);
                    }
                }
            }
        }
        
        // set to null so that it will re-load from the new H2O Frame
        newfr.setColNames(null);
        h2oframes.put(frinto, newfr);
        
        return 0;
    }
    
    /** 
     * store Stata variable to H2O Vec
     * @param stcluster H2O Cluster
     * @param varIndex index of the variables to push
     * @param nobs number of obs
     * @param nstart starting index for Stata obs
     * @param nend ending index for Stata obs
     * @param uselabel true=use value label for categorical columns
     * @return Vec H2O Vec if success; null otherwise
     */
    private static Vec putfr_storeVarToVec(StH2OCluster stcluster, int varIndex, long nobs, long nstart, long nend, boolean uselabel) {
        int vartype = Data.getType(varIndex);
        Vec v = null;
        Vec.Writer vw = null;
        double val = 0;
        String varvlabel = "";
        Map <Integer, String> vlabels = null;
        boolean haslabel = false;
        String varfmt = null;
        long obscount = 0;
        
        varvlabel = ValueLabel.getVarValueLabel(varIndex);
        
        if(varvlabel.length() != 0) {
            vlabels = ValueLabel.getValueLabels(varvlabel);
            haslabel = true;
        }

        switch(vartype) {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            {
                varfmt = Data.getVarFormat(varIndex);
                // timestamp
                if(varfmt.startsWith("%t") || varfmt.startsWith("%-t")) {
                    // Every vector is created with nobs rows and filled at position obscount.
                    // obscount advances only for observations that pass the if condition, so nobs
                    // must equal the number of such observations in nstart..nend.
                    v = Vec.makeCon(0.0, nobs, Vec.T_TIME);
                    vw = v.open();
                    
                    obscount = 0;
                    for (long j = nstart;j <= nend;j++) {
                        if (Data.isParsedIfTrue(j)) {
                            val = Data.getNum(varIndex, j);
                            if (Missing.isMissing(val)) {
                                vw.set(obscount, Double.NaN);
                            } else {
                                try {
                                // The Stata value is turned into a LocalDateTime through the
                                // variable's display format. It is then placed in the cluster's
                                // data time zone and stored as epoch milliseconds.
                                vw.set(obscount, 
                                        DateTime.getLocalDateTime(val, varfmt).atZone(ZoneId.of(stcluster.getDatatimezone())).toInstant().toEpochMilli());
                                } catch(SIFDateTimeException e) {
                                    // A value the date conversion rejects is stored as NaN, the
                                    // same as a Stata missing value.
                                    vw.set(obscount, Double.NaN);
                                }
                            }
                            
                            obscount++;
                        }
                    }
                    vw.close();
                    break;
                }
                
                // enum
                if(haslabel && uselabel) {
                    // With uselabel the label texts are written as strings; without it the numeric
                    // codes are written. A labelled variable is turned categorical below in both
                    // cases, so its levels are either the label texts or the codes.
                    v = Vec.makeCon(0.0, nobs, Vec.T_STR);
                    vw = v.open();
                    
                    obscount = 0;
                    for(long j=nstart;j<=nend;j++) {
                        if(Data.isParsedIfTrue(j)) {
                            val = Data.getNum(varIndex, j);
                            if(!Missing.isMissing(val)) {
                                // The label is looked up by the integer part of the value. A value
                                // with no matching label is written as its number, as the host's
                                // export writes it; a missing value stays NA.
                                String vlabel = vlabels.get((int)val);
                                vw.set(obscount, vlabel != null ? vlabel : (val == Math.rint(val) ? ""+(long)val : ""+val));
                            }
                            obscount++;
                        }
                    }
                    vw.close();
                } else {
                    v = Vec.makeCon(0.0, nobs, Vec.T_NUM);
                    vw = v.open();
                
                    obscount = 0;
                    for(long j=nstart;j<=nend;j++) {
                        if(Data.isParsedIfTrue(j)) {
                            val = Data.getNum(varIndex, j);

                            if(Missing.isMissing(val)) {
                                vw.set(obscount, Double.NaN);
                            } else {
                                vw.set(obscount, val);
                            }
                            
                            obscount++;
                        }
                    }
                    vw.close();
                }
                
                // convert numeric var to categorical
                if(haslabel)
                    v = v.toCategoricalVec();
                break;
                
            }
            case 100:
            case 101: 
                v = Vec.makeCon(0.0, nobs, Vec.T_STR);
                vw = v.open();
                
                obscount = 0;
                for(long j=nstart;j<=nend-1;j++) {
                    if(Data.isParsedIfTrue(j)) {
                        vw.set(obscount, Data.getStr(varIndex, j));
                        obscount++;
                    }
                }
                vw.close();
                // the last observation is set directly on the Vec
                if(Data.isParsedIfTrue(nend))
                    v.set(obscount, Data.getStr(varIndex, nend));
                break;
            default: break;
        }

        return v;
    }
    
    /** 
     * Pushes the current Stata dataset to an H2O data frame, apply to local cluster
     * @param stcluster H2O Cluster
     * @param frame_id destination id
     * @param varIndex index of the variables to push
     * @param nobs number of obs
     * @param obsstart Stata starting obs
     * @param obsend Stata ending obs
     * @param uselabel true=use value label for categorical columns
     * @return 0
     */
    private static int putfr_local(StH2OCluster stcluster, String frame_id, int[] varIndex, 
                    long nobs, long obsstart, long obsend, boolean uselabel) {
        Vec[] vecs = new Vec[varIndex.length];
        String[] vars = new String[varIndex.length];
        
        for(int j=0;j<varIndex.length;j++) {
            vecs[j] = putfr_storeVarToVec(stcluster, varIndex[j], nobs, obsstart, obsend, uselabel);
            vars[j] = Data.getVarName(varIndex[j]);
        }
        
        // Columns are named after the Stata variables, and the frame is put in the DKV under
        // frame_id.
        Frame f = new Frame(vars, vecs);
        f._key = Key.make(frame_id);
        
        DKV.put(f);
        return 0;
    }
    
    /** 
     * Pushes the current Stata dataset to an H2O data frame, apply to remote cluster
     * @param stcluster H2O Cluster
     * @param csv csv file name
     * @param frinto new H2O Frame Key created
     * @param coltypes the types of columns long format
     * @return 0 if success; error code otherwise
     */
    private static int putfr_remote(StH2OCluster stcluster, String csv, String frinto, Map <String, String> coltypes) {
        File fcsv = new File(csv);

        // The CSV is parsed with header 1 (first line as names), a guessed separator, no NA
        // strings and no skipped columns. The temporary file is deleted whether the upload
        // succeeds or fails.
        int rc = uploadfr_remote(stcluster, csv, 1, (byte)0, null, null, coltypes, false, frinto);
        
        if(rc > 0) {
            SFIToolkit.errorln("failed to save data to H2O frame");
            if(fcsv.exists())
                fcsv.delete();
            return 198;
        }
        
        if(fcsv.exists())
            fcsv.delete();
        
        return 0;
    }
    
    /** 
     * Pushes the current Stata dataset to an H2O data frame
     * @param stcluster H2O Cluster
     * @param frinto new H2O Frame Key created
     * @param uselabel true=use value label for categorical columns
     * @return 0 if success; error code otherwise
     */
    public static int putfr(StH2OCluster stcluster, String frinto, boolean uselabel) {
        if(!SFIToolkit.isValidName(frinto))
            return StH2OUtil.invalidName(frinto);
        
        if(h2oframes.containsKey(frinto))
            return StH2OUtil.alreadyExist("H2O frame", frinto);

        int rc = 0;
        String cmd = null;
        
        // hif and hin hold the if and in clauses from the caller's locals; the code treats null as
        // "not given".
        String hif = Macro.getLocal("hif");
        String hin = Macro.getLocal("hin");
        
        if(stcluster.is_local) {
            // Parsed variable positions are 1-based for mapParsedVarIndex and stored 0-based in
            // varIndex.
            int nparsed = Data.getParsedVarCount();
            long obsStart = Data.getObsParsedIn1();
            long obsEnd = Data.getObsParsedIn2();
            long nobs = 0;
            int[] varIndex = new int[nparsed];
            for(int j=1;j<=nparsed;j++) {
                varIndex[j-1] = Data.mapParsedVarIndex(j);
            }
            
            if(hif != null) {
                cmd = "qui count " + hif;
                if(hin != null) {
                    cmd += " " + hin;
                }
             
                rc = SFIToolkit.executeCommand(cmd, false);
                if(rc != 0) {
                    SFIToolkit.errorln("failed to save data to H2O frame");
                    return 198;
                }
                
                // r(N) from the count command is the number of observations satisfying if/in, and
                // it becomes the length of every column vector. Without an if condition the length
                // is the in-range span instead, so observations 1 to 500 give 500.
                nobs = (int) Scalar.getValue("r(N)").doubleValue();
                
            } else {
                nobs = obsEnd-obsStart+1;
            }

            rc = putfr_local(stcluster, frinto, varIndex, nobs, 
                    obsStart, obsEnd, uselabel);
        } else {
            String hvarlist = Macro.getLocal("hvarlist");
            
            // Stata filename
            String csvf = SFIToolkit.getTempFile();
            cmd = "qui export delimited ";
            
            // check if the columns are label-attached
            Map <String, String> coltypes = new HashMap<>();
            if(hvarlist != null) {
                cmd += " " + hvarlist;
                String[] vars = hvarlist.split(" ");
                int varidx = -1;
                for(int i=0;i<vars.length;i++) {
                    varidx = Data.getVarIndex(vars[i]);
                    if(varidx >= 1) {
                        if(ValueLabel.getVarValueLabel(varidx).length() != 0) {
                            coltypes.put(Data.getVarName(varidx), "enum");
                        }
                        
                        if(Data.isVarTypeString(varidx)) {
                            // The string check runs after the label check, so a labelled string
                            // variable is parsed as "string", not "enum".
                            coltypes.put(Data.getVarName(varidx), "string");
                        }
                    }
                }
            }
            
            if(hif != null) {
                cmd += " " + hif;
            }
            
            if(hin != null) {
                cmd += " " + hin;
            }
            
            cmd += " using " + csvf;
            // quote wraps string values so that embedded delimiters survive the round trip.
            // nolabel writes codes instead of label texts; the labelled columns are still parsed
            // as enum through coltypes.
            cmd += ", replace quote";
            if(!uselabel) {
                cmd += " nolabel";
            }
            
            SFIToolkit.executeCommand(cmd, false);
            // An empty override map is sent as null, so parse setup keeps every guessed type.
            rc = putfr_remote(stcluster, csvf, frinto, ((coltypes.size()>0)?coltypes:null));
        }

        if(rc>0) {
            return rc;
        }
        
        // The new frame is registered in h2oframes only after its metadata has loaded.
        StH2OFrame newfr = new StH2OFrame(stcluster);
        newfr.setId(frinto);
        rc = newfr.load(-1, -1);
        if(rc>0) {
            return rc;
        }
        
        h2oframes.put(frinto, newfr);
        return 0;
    }

    /** 
     * Prints the location of the current frame
     * @param stcluster H2O Cluster
     * @return 0 if success; error code otherwise
     */
    public static int pwffr(StH2OCluster stcluster) {
        if(curframe==null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        StH2OUtil.text("  (current H2O frame is ");
        StH2OUtil.text(curframe, true);
        StH2OUtil.text(")");
        StH2OUtil.newline();
        
        SFIToolkit.executeCommand("return clear", false);
        // r(currentframe) holds the current frame's key.
        SFIToolkit.executeCommand("return local currentframe \"" + curframe + "\"", false);
        return 0;
    }
    
    /** 
     * Adds H2O Frame rows (append)
     * @param stcluster H2O Cluster
     * @param frames H2O Frame Keys
     * @param frinto and new H2O Frame Key
     * @return 0 if success; error code otherwise
     */
    public static int rbindfr(StH2OCluster stcluster, String[] frames, String frinto) {
        String tmp = null;
        String expr = null;
        int rc = 0;
        long nrows = 0;
        int ncols = 0;
        if(frinto!=null) {
            if(h2oframes.containsKey(frinto))
                return StH2OUtil.alreadyExist("H2O frame", frinto);
            
            if(!SFIToolkit.isValidName(frinto))
                return StH2OUtil.invalidName(frinto);
        }
        
        if(!h2oframes.containsKey(frames[0])) {
            return StH2OUtil.frameNotFound(frames[0]);
        }
        
        StH2OFrame frame0 = h2oframes.get(frames[0]);
        nrows = frame0.getNrows();
        ncols = frame0.getNcols();
        String[] colnames0 = frame0.getColNames();
        String[] coltypes0 = frame0.getColTypes();
        String frlist = frames[0];
        
        for (int i = 1; i < frames.length; i++) {
            frlist += " " + frames[i];
            if(!h2oframes.containsKey(frames[i]))
                return StH2OUtil.frameNotFound(frames[i]);
            
            StH2OFrame framei = h2oframes.get(frames[i]);
            
            if(framei.getNcols()!=ncols) {
                SFIToolkit.errorln("number of columns must be the same in all the H2O frames to be appended");
                return 198;
            }
            
            if(!StH2OFrameUtil.compareArr(framei.getColNames(), colnames0)) {
                SFIToolkit.errorln("column names must match between H2O frames" + 
                                        " {bf:" + frames[0] + "}" +
                                        " and" + 
                                        " {bf:" + frames[i] + "}");
                return 198;
            }
            
            if(!StH2OFrameUtil.compareColTypes(framei.getColTypes(), coltypes0)) {
                SFIToolkit.errorln("column types must match between H2O frames" + 
                                        " {bf:" + frames[0] + "}" +
                                        " and" + 
                                        " {bf:" + frames[i] + "}");
                return 198;
            }
            
            // Every frame must match frames[0] in column count, names and types, and the row
            // counts add up. Frames of 100 and 250 rows give 350.
            nrows += framei.getNrows();
        }
        
        if(stcluster.is_local) {
            expr = "(assign";
            
            if(frinto==null)
                expr += " '" + frames[0] + "'";
            else
                expr += " '" + frinto + "'";
            
            tmp = StH2OUtil.getTempFrame();
            expr += " (tmp= " + tmp + 
                        " (rbind " + frlist + "))";
            expr += ")";
        } else {
            if(frinto==null) {
                tmp = StH2OUtil.getTempFrame();
                expr = "(tmp= " + tmp + 
                        " (rbind " + frlist + "))";
            } else {
                expr = "(tmp= " + frinto + 
                        " (rbind " + frlist + "))";
            }
        }
        
        if((rc=stcluster.rapids(expr))>0)
            return rc;
        
        if(!stcluster.is_local && frinto==null) {
            if((rc=stcluster.rmFrame(frames[0]))>0)
                return rc;
            if((rc=assignfr_internal(stcluster, tmp, frames[0]))>0)
                return rc;
        }
        
        // A new target copies frames[0]'s names and gets the summed row count and frames[0]'s
        // column count, but no cached types. When appending in place, frames[0] keeps its names
        // and types; only its row count and cached data change.
        if(frinto!=null) {
            StH2OFrame fr = new StH2OFrame(stcluster);
            fr.setId(frinto);
            fr.setNrows(nrows);
            fr.setNcols(ncols);
            fr.setColNames(colnames0);
            h2oframes.put(frinto, fr);
        } else {
            StH2OFrame fr = h2oframes.get(frames[0]);
            fr.setNrows(nrows);
            fr.setData(null);
            h2oframes.replace(frames[0], fr);
        }
        
        return 0;
    }
    
    /**
     * Removes the H2O Frame from H2O stcluster.
     * @param stcluster H2O Cluster
     * @param frameid H2O Frame Key
     * @return 0 if success; error code otherwise
     */
    public static int removefr(StH2OCluster stcluster, String frameid) {
        if(!h2oframes.containsKey(frameid)) {
            return StH2OUtil.frameNotFound(frameid);
        }
        
        int rc = 0;
        if((rc=stcluster.rmFrame(frameid))>0)
            return rc;
        
        h2oframes.remove(frameid);
        
        // The current-frame pointer is cleared when the current frame itself is removed.
        if(frameid.equals(curframe))
            curframe = null;
        
        return 0;
    }
    
    /**
     * Splits the H2O Frame into several.
     * @param stcluster H2O Cluster
     * @param frameid H2O Frame Key
     * @param frinto new H2O Frame Key
     * @param bounds bounds to split the frame
     * @param seed H2O seed
     * @return 0 if success; error code otherwise
     */
    public static int splitfr(StH2OCluster stcluster, String frameid, String[] frinto, double[] bounds, long seed) {
        if(!h2oframes.containsKey(frameid)) {
            return StH2OUtil.notFound("H2O frame", frameid);
        }
        
        int nbounds = bounds.length;
        
        // check the frinto frame keys
        for(int i=0;i<nbounds+1;i++) {
            if(h2oframes.containsKey(frinto[i])) {
                return StH2OUtil.alreadyExist("H2O frame", frinto[i]);
            }
        }

        String tmpfr = StH2OUtil.getTempFrame();
        // The split draws one uniform value per row into a temporary column. Each output frame
        // then takes the rows whose draw falls in its interval. With bounds {0.6, 0.8} the three
        // frames get u <= 0.6, 0.6 < u <= 0.8 and u > 0.8. The intervals only touch at their ends,
        // so with ascending bounds every row lands in exactly one frame. The same seed reproduces
        // the same split.
        String splitExpr = "(," +
                "   (tmp= " + tmpfr + " (h2o.runif " + frameid + " " + seed + "))";
        
        for(int i=0; i<nbounds+1; i++) {
            if(i==0) {
                splitExpr += "  (assign " + frinto[i] + 
                                " (rows " + frameid +   
                                " (<= " + tmpfr + " " + bounds[i] + ")))";
            } else if(i==nbounds) {
                splitExpr += "  (assign " + frinto[i] + 
                                " (rows " + frameid +   
                                " (> " + tmpfr + " " + bounds[i-1] + ")))";
            } else {
                splitExpr += "  (assign " + frinto[i] + 
                                " (rows " + frameid +   
                                " (& (> " + tmpfr + " " + bounds[i-1] + ") (<= " + 
                                tmpfr + " " + bounds[i] + "))))";
            }
        }
        
        // The random column is removed inside the same expression, so once the splits are assigned
        // it is gone without a separate rmFrame call.
        splitExpr += "  (rm " + tmpfr + "))";

        int rc = stcluster.rapids(splitExpr);
        
        if(rc>0)
            return rc;
        
        // Splits are loaded and registered one at a time in index order. A failed load returns 198
        // and stops at that split.
        for(int i=0;i<nbounds+1;i++) {
            StH2OFrame newfr = new StH2OFrame(stcluster);
            newfr.setId(frinto[i]);
            if(newfr.load(-1, -1)>0)
                return 198;
            h2oframes.put(frinto[i], newfr);
        }
        
        return 0;
    }
    
    /** 
     * Upload the datafile into H2O cluster, apply to local cluster
     * @param stcluster H2O Cluster
     * @param path the directory of files
     * @param header 1 if the first line will be used as column names
     * @param separator the column separator
     * @param nastring the NA string
     * @param skipcols the index of columns to skip, starts from 0
     * @param coltypes the types of columns long format
     * @param replace replace an existing frame
     * @param destframe the key of the new frame
     * @return 0 if success; error code otherwise
     */
    private static int uploadfr_local(StH2OCluster stcluster, String path, int header, byte separator, 
                                String[] nastring, int[] skipcols,  
                                Map <String, String> coltypes, 
                                boolean replace, String destframe) {

        // A local cluster reads the file directly, so upload is import without a pattern. coltypes
        // is not used on this path.
        return importfr_local(stcluster, path, header, separator, 
                        nastring, null, skipcols,  
                        replace, destframe);

    }
    
    /** 
     * Upload the datafile into H2O cluster, apply to remote cluster
     * @param stcluster H2O Cluster
     * @param path path to the local file
     * @param header 1 if the first line will be used as column names
     * @param separator the column separator
     * @param nastring the NA string
     * @param skipcols the index of columns to skip, starts from 0
     * @param coltypes the types of columns long format
     * @param replace replace an existing frame
     * @param destframe the key of the new frame
     * @return 0 if success; error code otherwise
     */
    private static int uploadfr_remote(StH2OCluster stcluster, String path, int header, byte separator, 
                                String[] nastring, int[] skipcols, 
                                Map <String, String> coltypes, 
                                boolean replace, String destframe) {
        JSONObject jsonObject = null;
        String res = null;
        
        // The file is posted first. The returned destination_frame names the raw upload, which
        // parse setup then reads.
        jsonObject = stcluster.stconn.doH2ORequest("/3/PostFile", "POST", null, path);
        if(jsonObject==null) {
            SFIToolkit.errorln("failed to upload the file");
            return 198;
        }

        try {
            res = (String)jsonObject.get("destination_frame");
        } catch (Exception e) {
            SFIToolkit.errorln("failed to upload the file");
            return 198;
        }
        
        Map <String, Object> params = parseSetup_remote(stcluster, "[" + res + "]", 
                                        header, separator, 
                                        nastring, skipcols, 
                                        coltypes, replace);
        if(params==null)
            return 198;
        
        params.replace("destination_frame",destframe);
        return (parse_remote(stcluster, params, true));
    }
    
    /** 
     * Upload the datafile into H2O cluster
     * @param stcluster H2O Cluster
     * @param path path of local file
     * @param header 1 if the first line will be used as column names
     * @param delimiter the column separator
     * @param nastring the NA string
     * @param skipcols the index of columns to skip, starts from 1
     * @param replace replace an existing frame
     * @param destframe the key of the new frame
     * @return 0 if success; error code otherwise
     */
    public static int uploadfr(StH2OCluster stcluster, String path, int header, String delimiter, String nastring,
                                String skipcols, 
                                boolean replace, String destframe) {
        if(!replace && h2oframes.containsKey(destframe))
            return StH2OUtil.alreadyExist("H2O frame", destframe);
        
        if(!SFIToolkit.isValidName(destframe))
            return StH2OUtil.invalidName(destframe);
        
        File f = new File(path);
        // Unlike import, upload needs the file on the local disk; a missing file stops with 601.
        if(f.exists()) {
            path = SFIToolkit.resolvePath(path).getAbsolutePath();
        } else {
            SFIToolkit.errorln("file " + path + " not exist");
            return 601;
        }
        
        byte sep = 0;
        
        if(delimiter!=null) {
            byte[] seps = delimiter.getBytes();
            
            if(seps.length > 2) {
                SFIToolkit.errorln("invalid delimiter specified");
                return 198;
            } else if(seps.length==2) {
                if(seps[0]=='\\' && seps[1]=='t') {
                    sep = '\t';
                } else {
                    SFIToolkit.errorln("invalid delimiter specified");
                    return 198;
                }
            } else {
                sep = seps[0];
            }
        }
        
        int[] skipIndex = null;
        
        if(skipcols!=null) {
            String[] skips = skipcols.split(" ");
            skipIndex = new int[skips.length];
            for(int i=0;i<skips.length;i++) {
                skipIndex[i] = Integer.parseInt(skips[i])-1;
            }
        }
        
        String[] nas = null;

        if(nastring!=null){
            nas = StH2OUtil.parseQuotedStr(nastring.trim());
        }

        int rc = 0;
        
        if(stcluster.is_local) {
            rc = uploadfr_local(stcluster, path, header, sep, nas, skipIndex,  
                                null, 
                                replace, destframe);
        } else {
            rc = uploadfr_remote(stcluster, path, header, sep, nas, skipIndex,    
                                null, 
                                replace, destframe);
        }
        
        if(rc>0)
            return 198;
        
        StH2OFrame newfr = new StH2OFrame(stcluster);
        newfr.setId(destframe);
        if(newfr.load(-1, -1)>0)
            return 198;
        
        h2oframes.put(destframe, newfr);
        
        SFIToolkit.executeCommand("return clear", false);
        SFIToolkit.executeCommand("return scalar k =" + newfr.getNcols(), false);
        SFIToolkit.executeCommand("return scalar N =" + newfr.getNrows(), false);
        
        return 0;
    }
    
    /**
     * Describes the current H2O frame
     * @param stcluster H2O Cluster
     * @param collist column list
     * @param simple simple display type
     * @param fullnames display the full column names
     * @param numbers display the column numbers
     * @param replace passed through to the frame description
     * @param columnlist passed through to the frame description
     * @return 0 if success; error code otherwise
     */
    public static int describefr(StH2OCluster stcluster, String collist, boolean simple, 
            boolean fullnames, boolean numbers, boolean replace, boolean columnlist) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OFrame stfr = h2oframes.get(curframe);
        String[] colNames = stfr.getColNames();
        
        if(collist!=null) {
            collist = StH2OFrameUtil.getVarlist(colNames, collist, "current");
            if(collist == null) {
                return 198;
            }
        }
        
        // Column names are resolved against the cached names before the full load.
        if(!stfr.isComplete()) {
            if(stfr.load(-1, -1)>0)
                return 198;
        }
        
        stfr.describe(collist, simple, fullnames, numbers, replace, columnlist);
        
        return 0;
    }
    
    /**
     * Drops one or more columns from the current frame.
     * @param stcluster H2O Cluster
     * @param collist a list of column names to delete
     * @return 0 if success; error code otherwise
     */
    public static int dropfr(StH2OCluster stcluster, String collist) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        String tmpfr = StH2OUtil.getTempFrame();
        String expr = null;
        int rc = 0;
        int idx = -1;
        StH2OFrame stfr = h2oframes.get(curframe);
        String[] colNames = stfr.getColNames();
        String[] colTypes = stfr.getColTypes();
        
        String cols2split = StH2OFrameUtil.getVarlist(colNames, collist, "current");
        if(cols2split==null) {
            return 198;
        }
        
        String[] cols = cols2split.split(" ");
        String colstr = "[";
        for(int i=0;i<cols.length;i++) {
            idx = StH2OFrameUtil.getColumnIndex(colNames, cols[i]);
            // Columns are dropped by negative index. The index is shifted by one so that column 0
            // becomes -1 and cannot be read as +0. Columns at indices 0 and 2 give "[ -1 -3]".
            colstr += " " + (-1 * (idx+1));
        }
        
        colstr += "]";
        
        if(stcluster.is_local) {
            expr = "(assign '" + curframe + "' (tmp= " + tmpfr + " (cols " + curframe + " " + colstr + ")))";
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to drop the specified columns");
                return rc;
            }
        } else {
            expr = "(tmp= " + tmpfr + " (cols " + curframe + " " + colstr + "))";
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to drop the specified columns");
                return rc;
            }
            
            if((rc=stcluster.rmFrame(curframe))>0)
                return rc;

            if((rc=assignfr_internal(stcluster, tmpfr, curframe))>0)
                return rc;
        }
        
        int[] keepIdx = StH2OFrameUtil.getKeepIndex(colNames, cols);
        String[] newColNames = StH2OFrameUtil.getSubArr(colNames, keepIdx);
        String[] newColTypes = StH2OFrameUtil.getSubArr(colTypes, keepIdx);
        
        stfr.setNcols(newColNames.length);
        stfr.setColNames(newColNames);
        stfr.setColTypes(newColTypes);
        stfr.setData(null);
        h2oframes.replace(curframe, stfr);

        return 0;
    }
    
    /**
     * Generates a new column of a new frame.
     * @param stcluster H2O Cluster
     * @param colname column name to define
     * @param expression expression
     * @return 0 if success; error code otherwise
     */
    public static int generatefr(StH2OCluster stcluster, String colname, String expression) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        if(!SFIToolkit.isValidName(colname)) {
            return StH2OUtil.invalidName(colname);
        }
        
        StH2OFrame stfr = h2oframes.get(curframe);
        String[] colNames = stfr.getColNames();
        int ncols = stfr.getNcols();
        
        // check if the column already exist
        if(StH2OFrameUtil.isValidColumn(colNames, colname)) {
            return StH2OUtil.alreadyExist("colname", colname);
        }
        
        StH2OParser parser = new StH2OParser(expression);
        
        parser.ifable = false;
        parser.inable = false;
        parser.usable = false;
        
        int rc = parser.parseSyntax();
        if(rc>0)
            return rc;
        
        String genexpr = parser.buildExpr(parser.colstr, curframe, null, colNames, null);
        
        if(genexpr==null){
            return 198;
        }
        
        // The built expression passes through encodeStr before it is placed into the Rapids text.
        genexpr = StH2OFrameUtil.encodeStr(genexpr);
        
        String expr = null;
        String tmpfr = StH2OUtil.getTempFrame();
        expr = "(assign";
        expr += " '" + curframe + "'";
        // append adds the computed column under colname, and the result is assigned back over
        // curframe.
        expr += " (tmp= " + tmpfr +
                    " (append " + curframe + " " +
                    genexpr + 
                    " '" + colname + "'))";
        expr += ")";
        
        if((rc=stcluster.rapids(expr))>0){
            SFIToolkit.errorln("failed to generate the new column on the H2O cluster");
            return rc;
        }
        
        // drop a temp frame
        if(!stcluster.is_local && (rc=stcluster.rmFrame(tmpfr))>0)
            return rc;
        
        String[] newColNames = StH2OFrameUtil.appendToArr(colNames, colname);
        
        stfr.setNcols(ncols+1);
        stfr.setColNames(newColNames);
        // Column types are cleared because the appended column's type is not known here.
        stfr.setColTypes(null);
        stfr.setData(null);

        h2oframes.replace(curframe, stfr);

        return 0;
    }
    
    /** 
     * helper function for sorting
     * @param stcluster H2O Cluster
     * @param cols column names
     * @param orders order to sort for each column
     * @return 0 if success; error code otherwise
     */
    private static int sortfr_internal(StH2OCluster stcluster, String[] cols, int[] orders) {
        String colexpr = StH2OFrameUtil.getSingleQuotedList(cols);
        String orderexpr = StH2OFrameUtil.getNumList(orders, " ");
        String tmpfr = StH2OUtil.getTempFrame();
        String expr = null;
        int rc = 0;
        
        if(stcluster.is_local) {
            expr = "(assign";
            expr += " '" + curframe + "'";
            expr += " (tmp= " + tmpfr + " (sort " + curframe + " " + colexpr + " " + orderexpr + ")))";
            
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to sort");
                return rc;
            }
        } else {
            expr = "(tmp= " + tmpfr + " (sort " + curframe + " " + colexpr + " " + orderexpr + "))";
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to sort");
                return rc;
            }
            
            if((rc=stcluster.rmFrame(curframe))>0)
                return rc;
            
            if((rc=assignfr_internal(stcluster, tmpfr, curframe))>0)
                return rc;
        }
        
        return 0;
    }
    
    /** 
     * Sort the current H2O frame by the given columns.
     * @param stcluster H2O Cluster
     * @param collist column name and order
     * @return 0 if success; error code otherwise
     */
    public static int sortfr(StH2OCluster stcluster, String collist) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        StH2OFrame stfr = h2oframes.get(curframe);
        
        String[] colNames = stfr.getColNames();
        String[] colTypes = stfr.getColTypes();
        
        String[] colstosort = collist.split(" ");
        int[] orders = new int[colstosort.length];
        int colidx = -1;
        
        for(int i=0;i<colstosort.length;i++) {
            String col = colstosort[i];
            // A bare sign is an error. A leading '-' sorts that column descending (-1); '+' or no
            // sign sorts ascending (1). "-age +name" gives columns {age, name} with orders {-1,
            // 1}.
            if(col.equals("+") || col.equals("-")) {
                SFIToolkit.errorln("invalid syntax");
                return 198;
            }
            
            if(!col.equals("")) {
                if(col.charAt(0) == '-') {
                    orders[i] = -1;
                    colstosort[i] = col.substring(1);
                } else if(col.charAt(0) == '+') {
                    orders[i] = 1;
                    colstosort[i] = col.substring(1);
                } else {
                    orders[i] = 1;
                    colstosort[i] = col;
                }
                
                colidx = StH2OFrameUtil.getColumnIndex(colNames, colstosort[i]);
                if(colidx < 0)
                    return StH2OUtil.notFound("column", colstosort[i]);
                
                // String columns cannot be sort keys.
                if(colTypes[colidx].equals("string")) {
                    SFIToolkit.errorln("string column is not supported");
                    return 198;
                }
            }
        }
        
        int rc = sortfr_internal(stcluster, colstosort, orders);
        
        if(rc>0) {
            return rc;
        }
        
        // A sort leaves names and types unchanged, so only the cached data is dropped.
        stfr.setData(null);
        
        return 0;
    }
    
    /** 
     * helper function for impute on local cluster
     * @param stcluster H2O Cluster
     * @param colname column name or index used for impute in the backend
     * @param colidx column index used to retrieve the level from impute_column
     * @param method the method to use to replace NA in the column
     * @param combine For method=mean, the combine method to use in the event of a tie for the mean
     * @param bystr group by column names or indices
     * @param value value used to replace the missing values
     * @return 0 if success; 198 otherwise
     */
    private static int imputefr_local(StH2OCluster stcluster, String colname, int colidx, String method, String combine, 
                            String bystr, String value) {
        Frame curfr = DKV.getGet(Key.make(curframe));

        // The call reads (h2o.impute frame column method combine by '_' values). When no value is
        // given, '_' also fills the last slot.
        String expr = 
                "(h2o.impute " + curframe + 
                " "            + colidx + 
                " '"           + method + "'" + 
                " '"           + combine + "'";
        expr += " "            + bystr;
        expr += " '_'";
        
        if(value != null) {
            String valstr = "";
            if(curfr.vec(colidx).isCategorical()) {
                // parse the value as int first
                int val = -1;
                // A categorical value given as an integer is taken as the level index; otherwise
                // its text is looked up in the domain. "2" therefore picks level 2 even when some
                // level is named "2".
                try {
                    val = Integer.parseInt(value);
                } catch(Exception e) {
                    String[] domain = curfr.vec(colidx).domain();
                    for(int i=0;i<domain.length;i++) {
                        if(value.equals(domain[i])) {
                            val = i;
                            break;
                        }
                    }
                }
                
                if(val < 0) {
                    SFIToolkit.errorln("level " + value + " not found in the impute column");
                    return 198;
                }
                
                // The values list has one entry per column: nan everywhere except colidx. With 4
                // columns, colidx 2 and level 1 it is "[nan nan 1 nan]".
                for(int i=0;i<curfr.numCols();i++) {
                    if(i==colidx) {
                        valstr += " " + val;
                    } else {
                        valstr += " nan";
                    }
                }
                valstr = "[" + valstr.trim() + "]";
            } else {
                try{
                    // A numeric value is printed as a double, so "3" appears as 3.0. With 3
                    // columns and colidx 0 the list is "[3.0 nan nan]".
                    double val = Double.parseDouble(value);
                    for(int i=0;i<curfr.numCols();i++) {
                    if(i==colidx) {
                        valstr += " " + val;
                    } else {
                        valstr += " nan";
                    }
                }
                    valstr = "[" + valstr.trim() + "]";
                } catch(Exception e) {
                    SFIToolkit.errorln("invalid imputation value specified in option {bf:value()}");
                    return 198;
                }
            }
            
            expr += " " + valstr;
        } else {
            expr += " '_'";
        }
        
        expr += ")";
        
        // The local expression binds no temporary frame, so there is nothing to remove afterwards.
        int rc = stcluster.rapids(expr);
        
        if(rc>0) {
            SFIToolkit.errorln("failed to impute the missing value");
            return 198;
        }

        return 0;
    }
    
    /** 
     * helper function for impute on remote cluster
     * @param stcluster H2O Cluster
     * @param colname impute_column
     * @param value value used to replace the missing values
     * @return >= 0 if success; -1 otherwise
     */
    private static int imputefr_getColLevels_remote(StH2OCluster stcluster, String colname, String value) {
        JSONObject jsonObject = null;
        int idx = -1;

        // as on the local cluster, an integer is the level index
        if(value.matches("-?[0-9]+"))
            return Integer.parseInt(value);

        jsonObject = stcluster.stconn.doH2ORequest("/3/Frames/" + curframe + "/columns/" + colname + "/domain", "GET", null, null);
                
        if(jsonObject==null) {
            return -1;
        }
        
        try {
            // The reply holds a list of domains, and its first entry is the list of levels for
            // this column, compared as text. Any request or parse failure gives -1, the same as an
            // unknown level.
            JSONArray jdomain = (JSONArray) jsonObject.get("domain");
            JSONArray jvals = (JSONArray) jdomain.get(0);
            
            int nlevels = jvals.size();
            
            for(int i=0;i<nlevels;i++) {
                String slevel = jvals.get(i).toString();
                if(slevel.equals(value)) {
                    idx = i;
                    break;
                }
            }
            
            return idx;
            
        } catch(Exception e) {
            return -1;
        }
    }
    
    /** 
     * helper function for impute on remote cluster
     * @param stcluster H2O Cluster
     * @param colname column name or index used for impute in the backend
     * @param colidx column index used to retrieve the level from impute_column
     * @param method the method to use to replace NA in the column
     * @param combine For method=mean, the combine method to use in the event of a tie for the mean
     * @param bystr group by column names or indices
     * @param value value used to replace the missing values
     * @return 0 if success; error code otherwise
     */
    private static int imputefr_remote(StH2OCluster stcluster, String colname, int colidx, String method, String combine, 
                            String bystr, String value) {
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colTypes = curfr.getColTypes();
        
        String expr = 
                "(h2o.impute " + curframe + 
                " "            + colidx + 
                " '"           + method + "'" + 
                " '"           + combine + "'";
        expr += " "            + bystr;
        expr += " '_'";
        
        if(value != null) {
            String valstr = "";
            // The cached column type picks the path. An enum value is resolved to its level index
            // through the cluster's domain endpoint.
            if(colTypes[colidx].equals("enum")) {
                // get the corresponding level of current imputed column
                int val = imputefr_getColLevels_remote(stcluster, colname, value);
                if(val<0) {
                    SFIToolkit.errorln("level " + value + " not found in the impute column");
                    return 198;
                }
                
                for(int i=0;i<curfr.getNcols();i++) {
                    if(i==colidx) {
                        valstr += " " + val;
                    } else {
                        valstr += " nan";
                    }
                }
                valstr = "[" + valstr.trim() + "]";
            } else {
                try{
                    double val = Double.parseDouble(value);
                    for(int i=0;i<curfr.getNcols();i++) {
                        if(i==colidx) {
                            valstr += " " + val;
                        } else {
                            valstr += " nan";
                        }
                    }
                    valstr = "[" + valstr.trim() + "]";
                } catch(Exception e) {
                    SFIToolkit.errorln("invalid imputation value specified in option {bf:value()}");
                    return 198;
                }
            }
            
            expr += " " + valstr;
        } else {
            expr += " '_'";
        }
        
        expr += ")";

        String tmpfr = StH2OUtil.getTempFrame();
        
        if(!bystr.equals("[]")) {
            expr = "(tmp= " + tmpfr + " " + expr + ")";
        }
        
        int rc = stcluster.rapids(expr);
        
        if(rc>0) {
            SFIToolkit.errorln("failed to impute the missing value");
            return 198;
        }
        
        if(!bystr.equals("[]")) {
            if((rc = stcluster.rmFrame(tmpfr))>0)
                return rc;
        }
        
        return 0;
    }
    
    /** 
     * Computes NAs in the H2O Frame.
     * @param stcluster H2O Cluster
     * @param colname impute_column
     * @param method the method to use to replace NA in the column
     * @param combine list of combine methods
     * @param by groupby
     * @param value value
     * @return 0 if success; error code otherwise
     */
    public static int imputefr(StH2OCluster stcluster, String colname, String method, String combine, String by, String value) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        // h2o.impute column index starts from 0
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        int colidx = StH2OFrameUtil.getColumnIndex(colNames, colname);
        if(colidx<0) {
            return StH2OUtil.notFound("column", colname);
        }
        
        // groupby
        String bystr = null;
        
        // by columns become a 0-based index list, so "g1 g2" at indices 3 and 5 give "[3 5]". No
        // by gives "[]".
        if(by!=null) {
            bystr = "[";
            String[] groupby = by.split(" ");
            for(int i=0;i<groupby.length;i++) {
                int idx = StH2OFrameUtil.getColumnIndex(colNames, groupby[i]);
                if(idx<0) {
                    return StH2OUtil.notFound("column", groupby[i]);
                }
                
                if(i==0) {
                    bystr += idx;
                } else {
                    bystr += " " + idx;
                }
            }
            
            bystr += "]";
        } else {
            bystr = "[]";
        }

        int rc = 0;
        
        if(stcluster.is_local) {
            rc = imputefr_local(stcluster, colname, colidx, method, combine, bystr, value);
        } else {
            rc = imputefr_remote(stcluster, colname, colidx, method, combine, bystr, value);
        }
        
        if(rc>0) {
            return rc;
        }
        
        // Only the cached data is dropped; names and types are unchanged.
        curfr.setData(null);

        return 0;
    }
    
    /**
     * Keeps one or more variables in the current frame, dropping all others.
     * @param stcluster H2O Cluster
     * @param lhs collist in(<range>) if exp
     * @return 0 if success; error code otherwise
     */
    public static int keepfr(StH2OCluster stcluster, String lhs) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OParser parser = new StH2OParser(lhs);
        
        parser.ifable = true;
        parser.inable = true;
        parser.usable = false;
        
        int rc = 0;
        int rc2 = 0;
        
        rc = parser.parseSyntax();
        if(rc>0) {
            return rc;
        }
        
        // At least one of a column list, if or in is required (error 100). A column list cannot be
        // combined with if or in (error 198).
        if((parser.colstr.equals("")) && 
           (parser.ifstr.equals("")) && 
           (parser.nobs == null)){
            SFIToolkit.errorln("collist, if exp, or in range required");
            return 100;
        } else if(!parser.colstr.equals("") && (!(parser.ifstr.equals("")) || 
                     !(parser.nobs == null))) {
            SFIToolkit.errorln("invalid syntax");
            return 198;
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        
        String collist = null;
        
        if(!parser.colstr.equals("")) {
            collist = StH2OFrameUtil.getVarlist(colNames, parser.colstr, "current");
            if(collist == null) {
                return 198;
            }
        }
        
        long nrows = curfr.getNrows();
        rc = parser.parseObs(nrows);
        
        if(rc > 0) {
            return rc;
        }
        
        String tmpfr0 = null;
        if(parser.nobs != null && !parser.ifstr.equals(""))
            tmpfr0 = StH2OUtil.getTempFrame();
        
        String expr = parser.generateIfInExpr(curframe, tmpfr0, colNames, parser.ifstr, parser.nobs);
        if(expr==null){
            return 198;
        }
        
        String tmpfr = null;
        if(!expr.equals("")) {
            tmpfr = StH2OUtil.getTempFrame();
            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr + "' (tmp= " + tmpfr2 + expr + "))";
            } else {
                expr = "(tmp= " + tmpfr + expr + ")";
            }
            
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to keep the observations or columns");
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
        } else {
            tmpfr = curframe;
        }
        
        String tmpfr3 = null;
        if(collist!=null) {
            tmpfr3 = StH2OUtil.getTempFrame();
            String varquote = StH2OFrameUtil.getSingleQuotedList(collist.split(" "));

            if(stcluster.is_local) {
                String tmpfr4 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr3 + "' (tmp= " + tmpfr4 + 
                    " (cols " + tmpfr + 
                    " " + varquote + ")))";
            } else {
                expr = "(tmp= " + tmpfr3 + 
                    " (cols " + tmpfr + 
                    " " + varquote + "))";
            }
            
            if((rc=stcluster.rapids(expr))>0) {
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
            
        } else {
            tmpfr3 = tmpfr;
        }
        
        // curframe is removed and the last result is renamed into its key, so the current frame
        // keeps its name.
        if((rc=stcluster.rmFrame(curframe))>0) {
            if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                return rc2;
            else
                return rc;
        }
        
        if((rc=assignfr_internal(stcluster, tmpfr3, curframe))>0)
            return rc;
        
        if(collist!=null) {
            // reset the columns
            curfr.setColNames(null);
            curfr.setColTypes(null);
        }

        if(!parser.ifstr.equals("") || parser.nobs != null) {
            // reset the row count and drop the temp frame due to subsetting
            curfr.setNrows(-1);
            if(tmpfr0 != null && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                return rc2;
        }

        // clear the cached data so that it is re-downloaded
        curfr.setData(null);
        
        return 0;
    }
    
    /**
     * Displays the contents of current H2O frame.
     * @param stcluster H2O Cluster
     * @param lhs collist in(<range>) if exp
     * @param abbreviate abbreviation for names with more than ## characters
     * @param strlen String display length for each column
     * @param noobs suppress the case numbers of the observations.
     * @return 0 if success; error code otherwise
     */
    public static int listfr(StH2OCluster stcluster, String lhs, int abbreviate, int strlen, boolean noobs) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OParser parser = new StH2OParser(lhs);
        
        parser.ifable = true;
        parser.inable = true;
        parser.usable = false;
        
        int rc = 0;
        int rc2 = 0;
        
        rc = parser.parseSyntax();
        if(rc>0) {
            return rc;
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        
        String collist = null;
        
        if(!parser.colstr.equals("")) {
            collist = StH2OFrameUtil.getVarlist(colNames, parser.colstr, "current");
            if(collist == null) {
                return 198;
            }
        }
        
        long rowcount = 0;
        long rowoffset = 0;
        
        long nrows = curfr.getNrows();
        
        rc = parser.parseObs(nrows);
        
        if(rc > 0) {
            return rc;
        }
        
        String tmpfr0 = null;
        if(parser.nobs != null && !parser.ifstr.equals("")) {
            tmpfr0 = StH2OUtil.getTempFrame();
            
            // rowcount and rowoffset of -1 load every row of the temporary frame. With only an in
            // range, the subset already starts at the first requested row, so loading starts at 0
            // and takes nobs[1] - nobs[0] rows.
            rowcount = -1;
            rowoffset = -1;
        } else if(parser.nobs != null) {
            rowoffset = 0;
            rowcount = parser.nobs[1] - parser.nobs[0];
        } else {
            rowcount = -1;
            rowoffset = -1;
        }
        
        String expr = parser.generateIfInExpr(curframe, tmpfr0, colNames, parser.ifstr, parser.nobs);
        if(expr==null){
            return 198;
        }
        
        String tmpfr = null;
        if(!expr.equals("")) {
            tmpfr = StH2OUtil.getTempFrame();
            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr + "' (tmp= " + tmpfr2 + expr + "))";
            } else {
                expr = "(tmp= " + tmpfr + expr + ")";
            }
            
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to list the values");
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
        } else {
            tmpfr = curframe;
        }
        
        String tmpfr3 = null;
        if(collist!=null) {
            tmpfr3 = StH2OUtil.getTempFrame();
            String varquote = StH2OFrameUtil.getSingleQuotedList(collist.split(" "));

            if(stcluster.is_local) {
                String tmpfr4 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr3 + "' (tmp= " + tmpfr4 + 
                    " (cols " + tmpfr + 
                    " " + varquote + ")))";
            } else {
                expr = "(tmp= " + tmpfr3 + 
                    " (cols " + tmpfr + 
                    " " + varquote + "))";
            }
            
            if((rc=stcluster.rapids(expr))>0) {
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
            
        } else {
            tmpfr3 = tmpfr;
        }
        
        StH2OFrame stfr = new StH2OFrame(stcluster);
        stfr.setId(tmpfr3);
        stfr.load(rowcount, rowoffset);

        if((parser.ifstr.equals("")) && 
           (parser.nobs == null)) {
            stfr.display(abbreviate, strlen, noobs, false);
        } else {
            stfr.display(abbreviate, strlen, noobs, true);
        }
        
        // The column subset is removed only when a column list made one. Otherwise tmpfr3 is tmpfr
        // or curframe itself and is handled, or kept, below.
        if(collist!=null && (rc=stcluster.rmFrame(tmpfr3))>0) {
            if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                return rc2;
            else
                return rc;
        }
        
        if(!parser.ifstr.equals("") || parser.nobs != null) {
            // drop the temp frame due to subsetting
            if((rc=stcluster.rmFrame(tmpfr))>0)
                return rc;
            
            if(tmpfr0 != null && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                return rc2;
        }
        
        return 0;
    }
    
    /** 
     * update column names only, internally used
     * @param stcluster H2O Cluster
     * @param frameid H2O Frame Key
     * @param indices indices of the columns to rename
     * @param newnames new column names
     * @return 0 if success; error code otherwise
     */
    public static int renamefr_internal(StH2OCluster stcluster, String frameid, int[] indices, String[] newnames) {
        String expr=null;
        String tmpfr = StH2OUtil.getTempFrame();
        int rc = 0;
    
        // colnames= renames by index, and the result is assigned back over frameid. The temporary
        // binding is removed afterwards.
        expr = "(assign" + 
                    " '" + frameid + "'" + 
                    " (tmp= " + tmpfr + 
                        " (colnames= " + frameid + 
                                 " " + StH2OFrameUtil.getNumList(indices, " ") + 
                                 " " + StH2OFrameUtil.getSingleQuotedList(newnames) + "))"+
                ")";
        
        if((rc=stcluster.rapids(expr))>0) {
            SFIToolkit.errorln("failed to rename the column name");
            return rc;
        }
        
        if((rc=stcluster.rmFrame(tmpfr))>0)
            return rc;
        
        return 0;
    }
    
    /** 
     * Rename syntax error
     */
    private static int rename_syntax_error() {
        SFIToolkit.errorln("syntax error");
        SFIToolkit.errorln("    Syntax is");
        SFIToolkit.errorln("        {bf:h2oframe rename}   {it:oldname}    {it:newname}");
        SFIToolkit.errorln("        {bf:h2oframe rename}  {it:(oldnames)} {it:(newnames)}");
        SFIToolkit.errorln("        {bf:h2oframe rename}   {it:oldnames}            {bf:,} {{bf:upper}|{bf:lower}|{bf:proper}}");
        return 198;
    }    
    
    /** 
     * Rename case error
     */
    private static int rename_case_error(String oldname, String newname) {
        // Returns 110 after naming the requested old and new names.
        SFIToolkit.errorln("1 column already exists");
        SFIToolkit.errorln( "{p 4 4 2}" +
                "You requested that column {bf:" + oldname + "} be renamed {bf:" + newname + "}." +
                "  {bf:" + newname + "} is already an existing column in current H2O frame." + "{p_end}"
        );
        return 110;
    }
    
    /** 
     * Renames a set of columns
     * @param stcluster H2O Cluster
     * @param names either one column or multiple ones
     * @param cases either upper, lower, or proper
     * @return 0 if success; error code otherwise
     */
    public static int renamefr(StH2OCluster stcluster, String names, String cases) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        if(names==null) {
            return rename_syntax_error();
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        
        String[] pnames = null;
        String[] oldnames = null;
        String[] newnames = null;
        int[] indices = null;
        int idx = -1;
        
        names = names.trim();
        // A leading parenthesis selects the paired form "(old names) (new names)", which takes no
        // case option.
        if(names.charAt(0) == '(') {
            if(cases!=null) {
                return rename_syntax_error();
            }
            
            pnames = StH2OFrameUtil.parseParentheses(names);
            if(pnames.length != 2) {
                return rename_syntax_error();
            }
            
            oldnames = StH2OUtil.parseQuotedStr(pnames[0]);
            newnames = StH2OUtil.parseQuotedStr(pnames[1]);
            
            if(oldnames.length!=newnames.length) {
                SFIToolkit.errorln("corresponding oldnames and newnames mismatch");
                SFIToolkit.errorln("    You specified or implied " + oldnames.length + " oldnames and " + newnames.length + " newnames.");
                return 198;
            }
            
            indices = new int[oldnames.length];
            
            for(int i=0;i<oldnames.length;i++) {
                idx = StH2OFrameUtil.getColumnIndex(colNames, oldnames[i]);
                if(idx<0)
                    return StH2OUtil.notFound("column", oldnames[i]);
                else
                    indices[i] = idx;
            }
            
            for(int i=0;i<newnames.length;i++) {
                if(!SFIToolkit.isValidName(newnames[i]))
                    return StH2OUtil.invalidName(newnames[i]);
                else
                    if(StH2OFrameUtil.getColumnIndex(colNames, newnames[i])>=0)
                        return StH2OUtil.alreadyExist("column", newnames[i]);
            }
            
        } else {
            pnames = StH2OUtil.parseQuotedStr(names);
            if(pnames.length < 1) {
                return rename_syntax_error();
            }
            
            if(cases==null) {
                // Without a case option exactly two names are required, old then new.
                if(pnames.length > 2 || pnames.length == 1) {
                    return rename_syntax_error();
                }
                
                // rename one column to a new name
                idx = StH2OFrameUtil.getColumnIndex(colNames, pnames[0]);
                if(idx<0)
                    return StH2OUtil.notFound("column", pnames[0]);
                
                if(!SFIToolkit.isValidName(pnames[1]))
                    return StH2OUtil.invalidName(pnames[1]);
                
                if(StH2OFrameUtil.getColumnIndex(colNames, pnames[1])>=0)
                    return StH2OUtil.alreadyExist("column", pnames[1]);
                
                indices = new int[1];
                newnames = new String[1];
                indices[0] = idx;
                newnames[0] = pnames[1];
            } else {
                // handle the case problem
                indices = new int[pnames.length];
                newnames = new String[pnames.length];
                
                for(int i=0;i<pnames.length;i++) {
                    idx = StH2OFrameUtil.getColumnIndex(colNames, pnames[i]);
                    if(idx<0)
                        return StH2OUtil.notFound("column", pnames[i]);
                    // With a case option every listed column is renamed to its upper, lower or
                    // proper form. A clash with an existing column returns 110.
                    newnames[i] = StH2OFrameUtil.getColNameByCase(pnames[i], cases);
                    if(StH2OFrameUtil.getColumnIndex(colNames, newnames[i])>=0)
                        return rename_case_error(pnames[i], newnames[i]);
                    indices[i] = idx;
                }
            }
        }
        
        int rc = 0;
        
        rc = renamefr_internal(stcluster, curframe, indices, newnames);
        
        if(rc>0)
            return rc;
        
        for(int i=0;i<indices.length;i++) {
            // The cached names array is updated in place, and only after the cluster rename
            // succeeded.
            colNames[indices[i]] = newnames[i];
        }
        
        curfr.setColNames(colNames);
        curfr.setData(null);
        
        h2oframes.replace(curframe, curfr);
        
        return 0;
    }
    
    /** 
     * Replaces entries of an existing variable using formula and/or updates the underlying data in the current H2O frame for the selected variable for the portion of the sample for which if holds and at the observation numbers for which in applies.
     * @param stcluster H2O Cluster
     * @param colname column name
     * @param expression right hand sided expression replacing the column
     * @return 0 if success; error code otherwise
     */
    public static int replacefr(StH2OCluster stcluster, String colname, String expression) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OParser parser = new StH2OParser(expression);
        
        parser.ifable = true;
        parser.inable = true;
        parser.usable = false;

        int rc = parser.parseSyntax();
        if(rc>0)
            return rc;
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        
        int colIdx = StH2OFrameUtil.getColumnIndex(colNames, colname);
        
        if(colIdx<0) {
            return StH2OUtil.notFound("column", colname);
        }
        
        long nrows = curfr.getNrows();
        rc = parser.parseObs(nrows);
        
        if(rc > 0) {
            return rc;
        }
        
        // if str is valid, get the if expr
        long[] ins = parser.nobs;
        String ifexpr = null;
        if(!parser.ifstr.equals("")) {
            ifexpr = parser.buildExpr(parser.ifstr, curframe, null, colNames, ins);
            if(ifexpr==null){
                return 198;
            }
        }
        
        //generate the right hand side
        String repexpr = parser.buildExpr(parser.colstr, curframe, null, colNames, ins);
        if(repexpr==null){
            return 198;
        }
        
        String expr = "";
        String tmpfr = StH2OUtil.getTempFrame();
        // The whole update is one expression: := builds the modified frame, tmp= binds it to a
        // temporary, and assign puts it back under curframe's key.
        expr = "(assign '" + curframe + "' (tmp= " + tmpfr + " (:= " + curframe ;
        
        if(ifexpr!=null) {
            expr += " (ifelse " + ifexpr;
            expr += " " + repexpr;
            if(ins!=null) {
                // The else branch of ifelse reads the target column restricted to the same rows as
                // the assignment, so both branches and the target span cover the same rows. Row
                // spans are written as start:count, so nobs {10, 20} gives [10:10].
                expr += " (rows (cols " + curframe + " '" + colname + "') [" + ins[0] + ":" + (ins[1]-ins[0]) + "])";
            } else {
                expr += " (cols " + curframe + " '" + colname + "')";
            }
            expr += ")";
            // With an if condition the target column is given by index after the ifelse. Without
            // one it is given by quoted name. In both forms := writes into curframe, and the
            // result is assigned back over the same key.
            expr += " " + colIdx;
        } else {
            expr += " " + repexpr;
            expr += " '" + colname + "'";
        }
        
        if(ins!=null) {
            expr += " [" + ins[0] + ":" + (ins[1]-ins[0]) + "]";
        } else {
            expr += " []";
        }
        
        expr += ")))";
        
        if((rc=stcluster.rapids(expr))>0) {
            SFIToolkit.errorln("failed to replace the column content on the H2O cluster");
            return rc;
        }
        
        // drop a temp frame
        if(!stcluster.is_local && (rc=stcluster.rmFrame(tmpfr))>0)
            return rc;
        
        curfr.setData(null);
        
        h2oframes.replace(curframe, curfr);
        
        return 0;
    }
    
    /** Standardizes numeric features by subtracting the mean and dividing by the standard deviation, or using arbitrary center and scale values.
     * @param stcluster H2O Cluster
     * @param collist collection of column list to center and scale
     * @param nocenter whether to center the columns
     * @param center center values
     * @param noscale whether to scale the columns
     * @param scale scale values
     * @return 0 if success; error code otherwise
     */
    public static int scalefr(StH2OCluster stcluster, String collist, boolean nocenter, String center, boolean noscale, String scale) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OFrame stfr = h2oframes.get(curframe);
        String[] colNames = stfr.getColNames();
        String[] cvalue = null;
        String[] svalue = null;
        
        if(collist!=null) {
            collist = StH2OFrameUtil.getVarlist(colNames, collist, "current");
            if(collist == null) {
                return 198;
            }
            
            // center() and scale() need one value per selected column, or one per frame column
            // when no list is given.
            if(center!=null) {
                cvalue = center.split(" ");
                if(cvalue.length != collist.split(" ").length) {
                    SFIToolkit.errorln("number of values specified in {bf:center()} must equal number of columns to center");
                    return 198;
                }
            }
            
            if(scale!=null) {
                svalue = scale.split(" ");
                if(svalue.length != collist.split(" ").length) {
                    SFIToolkit.errorln("number of values specified in {bf:scale()} must equal number of columns to scale");
                    return 198;
                }
            }
        } else {
            if(center!=null) {
                cvalue = center.split(" ");
                if(cvalue.length != colNames.length)  {
                    SFIToolkit.errorln("number of values specified in {bf:center()} must equal number of columns to center");
                    return 198;
                }
            }
            
            if(scale!=null) {
                svalue = scale.split(" ");
                if(svalue.length != colNames.length) {
                    SFIToolkit.errorln("number of values specified in {bf:scale()} must equal number of columns to scale");
                    return 198;
                }
            }
        }
        
        String tmpfr = null;
        String expr = null;
        int rc=0;
        
        tmpfr = StH2OUtil.getTempFrame();
        
        if(collist!=null) {
            String colIdx = StH2OFrameUtil.getColumnListIndex(colNames, collist);
            expr = "";
            
            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr += "(assign '" + tmpfr + "' ";
                expr += "(tmp= " + tmpfr2;
            } else {
                expr += "(tmp= " + tmpfr;
            }
            // With a column list, := writes the scaled columns back into a copy of curframe at the
            // same indices. Without a list the whole frame is scaled.
            expr += " (:= " + curframe;
            expr += " (scale ";
            expr += " (cols " + curframe + " " + colIdx + ")";
            // center and scale each become False when turned off, a bracketed value list when
            // values are given, and True otherwise.
            if(nocenter) {
                expr += " False";
            } else if (center != null) {
                expr += " [" + center + "]";
            } else {
                expr += " True";
            }

            if(noscale) {
                expr += " False";
            } else if (scale != null) {
                // Scale values pass through getInverse before they are sent; center values are
                // sent as given.
                expr += " [" + StH2OFrameUtil.getInverse(scale) + "]";
            } else {
                expr += " True";
            }
            expr += ")";
            expr += " " + colIdx + "[]))";
            if(stcluster.is_local) {
                expr += ")";
            }
        } else {
            expr = "";
            
            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr += "(assign '" + tmpfr + "' ";
                expr += "(tmp= " + tmpfr2;
            } else {
                expr += "(tmp= " + tmpfr;
            }

            expr += " (scale " + curframe;
            if(nocenter) {
                expr += " False";
            } else if (center != null) {
                expr += " [" + center + "]";
            } else {
                expr += " True";
            }

            if(noscale) {
                expr += " False";
            } else if (scale != null) {
                expr += " [" + StH2OFrameUtil.getInverse(scale) + "]";
            } else {
                expr += " True";
            }
            expr += "))";
            if(stcluster.is_local) {
                expr += ")";
            }
        }
        
        rc = stcluster.rapids(expr);
        
        if(rc>0){
            return rc;
        }

        // Local and remote both end with a temporary that replaces curframe through removal and
        // rename.
        if((rc=stcluster.rmFrame(curframe))>0)
            return rc;
        
        if((rc=assignfr_internal(stcluster, tmpfr, curframe))>0)
            return rc;
        
        stfr.setData(null);

        return 0;
    }
    
    /**
     * Displays summary statistics of the H2O frame.
     * @param stcluster H2O Cluster
     * @param lhs collist (if exp)
     * @return 0 if success; error code otherwise
     */
    public static int summarizefr(StH2OCluster stcluster, String lhs) {
        if(curframe == null)
            return StH2OUtil.noCurrentFrameSet();
        
        StH2OParser parser = new StH2OParser(lhs);
        
        parser.ifable = true;
        parser.inable = true;
        parser.usable = false;
        
        int rc = parser.parseSyntax();
        
        if(rc>0)
            return rc;
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        
        String collist = null;
        
        if(!parser.colstr.equals("")) {
            collist = StH2OFrameUtil.getVarlist(colNames, parser.colstr, "current");
            if(collist == null) {
                return 198;
            }
        }
        
        long nrows = curfr.getNrows();
        rc = parser.parseObs(nrows);

        if(rc > 0) {
            return rc;
        }

        String tmpfr0 = null;
        if(parser.nobs != null && !parser.ifstr.equals("")) {
            tmpfr0 = StH2OUtil.getTempFrame();
        }

        String expr = parser.generateIfInExpr(curframe, tmpfr0, colNames, parser.ifstr, parser.nobs);
        if(expr==null){
            return 198;
        }

        String tmpfr = null;
        int rc2 = 0;
        if(!expr.equals("")) {
            tmpfr = StH2OUtil.getTempFrame();

            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr + "' (tmp= " + tmpfr2 + expr + "))";
            } else {
                expr = "(tmp= " + tmpfr + expr + ")";
            }

            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to get the summary statistics");
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }

            // A subset is summarized from a temporary frame that is loaded in full and then
            // removed. Without if or in the cached frame is used, loaded first if incomplete.
            StH2OFrame stfr = new StH2OFrame(stcluster);
            stfr.setId(tmpfr);
            stfr.load(-1, -1);
            
            stfr.summarize(collist, 5);

            if((rc=stcluster.rmFrame(tmpfr))>0)
                return rc;

            if(tmpfr0 != null && (rc = stcluster.rmFrame(tmpfr0))>0)
                return rc;
        } else {
            if(!curfr.isComplete()) {
                if(curfr.load(-1, -1)>0)
                    return 198;
            }
            curfr.summarize(collist, 5);
        }
        
        return 0;
    }
    
    /** 
     * helper function to convert columns to other types
     */
    private static String[] getConvertColumns(String[] cols, String[] newcols, 
                        String[] colnames, String[] coltypes, String converttype) {
        // Splits cols into three space-separated lists: res[0] holds columns needing conversion,
        // res[1] columns already of the target type, and res[2] the new names paired with res[0].
        // For "numeric", int and real both count as numeric, so a(int) and b(enum) give res[0] "b"
        // and res[1] "a".
        String[] res = new String[3];
        int idx = -1;
        
        for(int i=0;i<3;i++)
            res[i] = "";
        
        for(int i=0;i<cols.length;i++) {
            idx = StH2OFrameUtil.getColumnIndex(colnames, cols[i]);
            if(converttype.equals("numeric")) {
                if(!coltypes[idx].equals("int") && !coltypes[idx].equals("real")) {
                    res[0] += " " + cols[i];
                    if(newcols!=null)
                        res[2] += " " + newcols[i];
                } else {
                    res[1] += " " + cols[i];
                }
            } else {
                if(coltypes[idx].equals(converttype)) {
                    res[1] += " " + cols[i];
                } else {
                    res[0] += " " + cols[i];
                    if(newcols!=null)
                        res[2] += " " + newcols[i];
                }
            }
        }

        for(int i=0;i<3;i++)
            res[i] = res[i].trim();
        
        return res;
    }
    
    /** 
     * Display the columns having existing types
     * @param convert columns to be converted
     * @param noconvert columns already in the correct type
     * @param converttype data type to be converted
     * @return 0
     */
    private static int convertInfo(String convert, String noconvert, String converttype, boolean replace) {
        if(noconvert.equals(""))
            return 0;
        
        // Prints one note per column skipped as already of the type. The return value is always 0.
        String[] s = noconvert.split(" ");
        for(int i=0;i<s.length;i++) {
            StH2OUtil.text(s[i], true);
            StH2OUtil.text(" already " + converttype + ";");
            StH2OUtil.text(" no ");
            if(replace)
                StH2OUtil.text("replace", true);
            else 
                StH2OUtil.text("generate", true);
            StH2OUtil.newline();
        }
        
        return 0;
    }
    
    /** 
     * to_enum on the local machine
     * @param colnames column names or index to convert to enum
     * @param newnames newly created column names
     * @return 0 if success; 198 otherwise
     */
    private static int toenumfr_local(StH2OCluster stcluster, String[] colnames, String[] newnames) {
        Frame curfr = DKV.getGet(Key.make(curframe));
        
        for(int i=0;i<colnames.length;i++) {
            try {
                // Replacing swaps the vector at the same position and removes the old one;
                // otherwise the converted copy is added under the new name. The frame is put back
                // in the DKV after each column.
                Vec vec = curfr.vec(colnames[i]);
                
                if(newnames==null) {
                    curfr.replace(curfr.find(colnames[i]), vec.toCategoricalVec());
                    vec.remove();
                } else {
                    curfr.add(newnames[i], vec.toCategoricalVec());
                }
                DKV.put(curfr);
            } catch(Exception e) {
                SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
                return 198;
            }
        }
        
        return 0;
    }
    
    /** 
     * to_enum on the remote machine
     * @param colnames column names or index to convert to enum
     * @param newnames newly created column names
     * @return 0 if success; error code otherwise
     */
    private static int toenumfr_remote(StH2OCluster stcluster, String[] colnames, String[] newnames) {
        String tmp="";
        String expr = "";
        int rc = 0;
        if(newnames==null) {
            tmp = StH2OUtil.getTempFrame();
            String colnamesq = StH2OFrameUtil.getSingleQuotedList(colnames);
            // Without new names, all columns are converted in one := and the temporary replaces
            // curframe. With new names, each column is appended in its own step and curframe is
            // replaced after each step.
            expr = "(tmp= " + tmp + 
                    " (:= " + curframe + 
                        " (as.factor  (cols " + curframe + " " + colnamesq + ")) " +
                        colnamesq + 
                        " []))";
            
            if((rc=stcluster.rapids(expr))>0) {
                return rc;
            }
            
            if((rc=stcluster.rmFrame(curframe))>0)
                return rc;
            
            if((rc=assignfr_internal(stcluster, tmp, curframe))>0)
                return rc;
        } else {
            for(int i=0;i<colnames.length;i++) {
                tmp = StH2OUtil.getTempFrame();
                expr = "(tmp= " + tmp + 
                        " (append " + curframe + 
                            " (as.factor  (cols " + curframe + " '" + colnames[i] + "'))" +
                            " '" + newnames[i] + "'))";
                if((rc=stcluster.rapids(expr))>0) {
                    return rc;
                }
                
                if((rc=stcluster.rmFrame(curframe))>0)
                    return rc;

                if((rc=assignfr_internal(stcluster, tmp, curframe))>0)
                    return rc;
            }
        }
        
        return 0;
    }
    
    /** 
     * Converts the contents of variables to categorical variables.
     * @param stcluster H2O Cluster
     * @param colnames column names that will be converted to categorical
     * @param newnames the new column name
     * @return 0 if success; error code otherwise
     */
    public static int toenumfr(StH2OCluster stcluster, String colnames, String newnames, boolean replace) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        String[] colTypes = curfr.getColTypes();
        
        String cols2enum = StH2OFrameUtil.getVarlist(colNames, colnames, "current");
        
        if(cols2enum==null) {
            return 198;
        }
        
        String[] cols = cols2enum.split(" ");
        
        String[] newcols = null;
        
        if(newnames!=null) {
            String newcols2split = StH2OFrameUtil.getNewVarlist(newnames);
            if(newcols2split==null)
                return 198;
            newcols = newcols2split.split(" ");
            
            if(cols.length!=newcols.length) {
                SFIToolkit.errorln("number of columns to convert to categorical must equal number of columns in {bf:generate()}");
                return 198;
            }
            
            for(int i=0;i<newcols.length;i++) {
                if(StH2OFrameUtil.isValidColumn(colNames, newcols[i])) {
                    return StH2OUtil.alreadyExist("colname", newcols[i]);
                }
            }
        }

        String[] convert = getConvertColumns(cols, newcols, colNames, colTypes, "enum");
        // When nothing needs conversion, the already-enum notes are still printed and 0 is
        // returned.
        if(convert[0].equals("")) {
            return convertInfo(convert[0], convert[1], "enum", replace);
        }
        
        String[] src = convert[0].split(" ");
        String[] dest = (convert[2].equals(""))?null:convert[2].split(" ");
        
        int rc = 0;
        
        if(stcluster.is_local) {
            rc = toenumfr_local(stcluster, src, dest);
        } else {
            rc = toenumfr_remote(stcluster, src, dest);
        }
        
        if(rc>0) {
            SFIToolkit.errorln("failed to convert the columns to categorical");
            return rc;
        }
        
        if(replace) {
            for(int i=0;i<src.length;i++) {
                // With replace, the cached types are set to enum in place. Otherwise the new
                // names, with type enum, are appended to the cache.
                colTypes[StH2OFrameUtil.getColumnIndex(colNames, src[i])] = "enum";
            }
            curfr.setColTypes(colTypes);
            curfr.setData(null);
        } else {
            String[] addColNames = StH2OFrameUtil.combineArrs(colNames, dest);
            String[] newColTypes = new String[dest.length];
            
            for(int i=0;i<dest.length;i++) {
                newColTypes[i] = "enum";
            }
            
            String[] addColTypes = StH2OFrameUtil.combineArrs(colTypes, newColTypes);
            
            curfr.setColNames(addColNames);
            curfr.setColTypes(addColTypes);
            curfr.setNcols(curfr.getNcols()+dest.length);
            curfr.setData(null);
        }
        
        h2oframes.replace(curframe, curfr);
        
        return convertInfo(convert[0], convert[1], "enum", replace);
    }
    
    /** 
     * to_numeric on the local machine
     * @param colnames column names or index to convert to numeric
     * @param newnames newly created column names
     * @return 0 if success; 198 otherwise
     */
    private static int tonumericfr_local(StH2OCluster stcluster, String[] colnames, String[] newnames) {
        Frame curfr = DKV.getGet(Key.make(curframe));
        
        for(int i=0;i<colnames.length;i++) {
            try {
                Vec vec = curfr.vec(colnames[i]);
                
                if(newnames==null) {
                    curfr.replace(curfr.find(colnames[i]), vec.toNumericVec());
                    vec.remove();
                } else {
                    curfr.add(newnames[i], vec.toNumericVec());
                }
                DKV.put(curfr);
            } catch(Exception e) {
                SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
                return 198;
            }
        }
        
        return 0;
    }
    
    /** 
     * to_numeric on the remote machine
     * @param colnames column names or index to convert to numeric
     * @param newnames newly created column names
     * @return 0 if success; error code otherwise
     */
    private static int tonumericfr_remote(StH2OCluster stcluster, String[] colnames, String[] newnames) {
        String tmp="";
        String expr = "";
        int rc = 0;
        
        if(newnames==null) {
            tmp = StH2OUtil.getTempFrame();
            String colnamesq = StH2OFrameUtil.getSingleQuotedList(colnames);
            expr = "(tmp= " + tmp + 
                    " (:= " + curframe + 
                        " (as.numeric  (cols " + curframe + " " + colnamesq + ")) " +
                        colnamesq + 
                        " []))";
            
            if((rc=stcluster.rapids(expr))>0) {
                return rc;
            }
            
            if((rc=stcluster.rmFrame(curframe))>0)
                return rc;
            
            if((rc=assignfr_internal(stcluster, tmp, curframe))>0)
                return rc;
        } else {
            for(int i=0;i<colnames.length;i++) {
                tmp = StH2OUtil.getTempFrame();
                expr = "(tmp= " + tmp + 
                        " (append " + curframe + 
                            " (as.numeric  (cols " + curframe + " '" + colnames[i] + "'))" +
                            " '" + newnames[i] + "'))";
                if((rc=stcluster.rapids(expr))>0) {
                    return rc;
                }
                
                if((rc=stcluster.rmFrame(curframe))>0)
                    return rc;
                
                if((rc=assignfr_internal(stcluster, tmp, curframe))>0)
                    return rc;
            }
        }
        
        return 0;
    }
    
    /** 
     * Converts the contents of variables to numeric variables.
     * @param stcluster H2O Cluster
     * @param colnames column names that will be converted to numeric
     * @param newnames the new column names
     * @return 0 if success; error code otherwise
     */
    public static int tonumericfr(StH2OCluster stcluster, String colnames, String newnames, boolean replace) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        String[] colTypes = curfr.getColTypes();
        
        String cols2num = StH2OFrameUtil.getVarlist(colNames, colnames, "current");
        
        if(cols2num==null) {
            return 198;
        }
        
        String[] cols = cols2num.split(" ");
        
        String[] newcols = null;
        
        if(newnames!=null) {
            String newcols2split = StH2OFrameUtil.getNewVarlist(newnames);
            if(newcols2split==null)
                return 198;
            newcols = newcols2split.split(" ");
            
            if(cols.length!=newcols.length) {
                SFIToolkit.errorln("number of columns to convert to numeric must equal number of columns in {bf:generate()}");
                return 198;
            }
            
            for(int i=0;i<newcols.length;i++) {
                if(StH2OFrameUtil.isValidColumn(colNames, newcols[i])) {
                    return StH2OUtil.alreadyExist("colname", newcols[i]);
                }
            }
        }
        
        String[] convert = getConvertColumns(cols, newcols, colNames, colTypes, "numeric");
        if(convert[0].equals("")) {
            return convertInfo(convert[0], convert[1], "numeric", replace);
        }
        
        String[] src = convert[0].split(" ");
        String[] dest = (convert[2].equals(""))?null:convert[2].split(" ");
        
        int rc = 0;
        
        if(stcluster.is_local) {
            rc = tonumericfr_local(stcluster, src, dest);
        } else {
            rc = tonumericfr_remote(stcluster, src, dest);
        }
        
        if(rc>0) {
            SFIToolkit.errorln("failed to convert the columns to numeric");
            return rc;
        }
        
        if(replace) {
            // Types are cleared rather than set because int and real both count as numeric, so no
            // single type string applies to the converted columns.
            curfr.setColTypes(null);
            curfr.setData(null);
        } else {
            String[] addColNames = StH2OFrameUtil.combineArrs(colNames, dest);
                       
            curfr.setColNames(addColNames);
            curfr.setColTypes(null);
            curfr.setNcols(curfr.getNcols()+dest.length);
            curfr.setData(null);
        }
        
        h2oframes.replace(curframe, curfr);
        
        return convertInfo(convert[0], convert[1], "numeric", replace);
    }
    
    /** 
     * to_string on the local cluster
     * @param colnames column names or index to convert to string
     * @param newnames newly created column names
     * @return 0 if success; 198 otherwise
     */
    private static int tostringfr_local(StH2OCluster stcluster, String[] colnames, String[] newnames) {
        Frame curfr = DKV.getGet(Key.make(curframe));
        
        for(int i=0;i<colnames.length;i++) {
            try {
                Vec vec = curfr.vec(colnames[i]);
                
                if(newnames==null) {
                    curfr.replace(curfr.find(colnames[i]), vec.toStringVec());
                    vec.remove();
                } else {
                    curfr.add(newnames[i], vec.toStringVec());
                }
                DKV.put(curfr);
            } catch(Exception e) {
                SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
                return 198;
            }
        }
        
        return 0;
    }
    
    /** 
     * to_string on the remote cluster
     * @param colnames column names or index to convert to string
     * @param newnames newly created column names
     * @return 0 if success; error code otherwise
     */
    private static int tostringfr_remote(StH2OCluster stcluster, String[] colnames, String[] newnames) {
        String tmp="";
        String expr = "";
        int rc = 0;
        if(newnames==null) {
            tmp = StH2OUtil.getTempFrame();
            String colnamesq = StH2OFrameUtil.getSingleQuotedList(colnames);
            expr = "(tmp= " + tmp + 
                    " (:= " + curframe + 
                        " (as.character  (cols " + curframe + " " + colnamesq + ")) " +
                        colnamesq + 
                        " []))";
            
            if((rc=stcluster.rapids(expr))>0) {
                return rc;
            }
            
            if((rc=stcluster.rmFrame(curframe))>0)
                return rc;
            
            if((rc=assignfr_internal(stcluster, tmp, curframe))>0)
                return rc;
        } else {
            tmp = StH2OUtil.getTempFrame();
            for(int i=0;i<colnames.length;i++) {
                expr = "(tmp= " + tmp + 
                        " (append " + curframe + 
                            " (as.character  (cols " + curframe + " '" + colnames[i] + "'))" +
                            " '" + newnames[i] + "'))";
                if((rc=stcluster.rapids(expr))>0) {
                    return rc;
                }
                
                if((rc=stcluster.rmFrame(curframe))>0)
                    return rc;
                
                if((rc=assignfr_internal(stcluster, tmp, curframe))>0)
                    return rc;
            }
        }
        
        return 0;
    }
    
    /** 
     * Converts the contents of variables to string variables.
     * @param stcluster H2O Cluster
     * @param colnames column names that will be converted to string
     * @param newnames the new column names
     * @return 0 if success; error code otherwise
     */
    public static int tostringfr(StH2OCluster stcluster, String colnames, String newnames, boolean replace) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        String[] colTypes = curfr.getColTypes();
        
        String cols2str = StH2OFrameUtil.getVarlist(colNames, colnames, "current");
        if(cols2str==null) {
            return 198;
        }
        
        String[] cols = cols2str.split(" ");
        
        String[] newcols = null;
        
        if(newnames!=null) {
            String newcols2split = StH2OFrameUtil.getNewVarlist(newnames);
            if(newcols2split==null)
                return 198;
            newcols = newcols2split.split(" ");
            
            if(cols.length!=newcols.length) {
                SFIToolkit.errorln("number of columns to convert to string must equal number of columns in {bf:generate()}");
                return 198;
            }
            
            for(int i=0;i<newcols.length;i++) {
                if(StH2OFrameUtil.isValidColumn(colNames, newcols[i])) {
                    return StH2OUtil.alreadyExist("colname", newcols[i]);
                }
            }
        }
        
        String[] convert = getConvertColumns(cols, newcols, colNames, colTypes, "string");
        if(convert[0].equals("")) {
            return convertInfo(convert[0], convert[1], "string", replace);
        }        
        
        String[] src = convert[0].split(" ");
        String[] dest = (convert[2].equals(""))?null:convert[2].split(" ");

        int rc = 0;
        
        if(stcluster.is_local) {
            rc = tostringfr_local(stcluster, src, dest);
        } else {
            rc = tostringfr_remote(stcluster, src, dest);
        }
        
         if(rc>0) {
            SFIToolkit.errorln("failed to convert the columns to string");
            return rc;
        }
        
        if(replace) {
            for(int i=0;i<src.length;i++) {
                colTypes[StH2OFrameUtil.getColumnIndex(colNames, src[i])] = "string";
            }
            
            curfr.setColTypes(colTypes);
            curfr.setData(null);
        } else {
            String[] addColNames = StH2OFrameUtil.combineArrs(colNames, dest);
            String[] newColTypes = new String[dest.length];
            
            for(int i=0;i<dest.length;i++) {
                newColTypes[i] = "string";
            }
            
            String[] addColTypes = StH2OFrameUtil.combineArrs(colTypes, newColTypes);
            
            curfr.setColNames(addColNames);
            curfr.setColTypes(addColTypes);
            curfr.setNcols(curfr.getNcols()+dest.length);
            curfr.setData(null);
        }
        
        h2oframes.replace(curframe, curfr);
        
        return convertInfo(convert[0], convert[1], "string", replace);
    }
    
    /** 
     * unique local helper
     * @param frameid H2O frame key
     * @param bclean whether removes quotes on displayed values
     * @param missing whether treats missing value as a distinct value
     * @param separator a string that will be placed on unique values
     */
    private static void uniquefr_local(StH2OCluster stcluster, String frameid, boolean bclean, boolean missing, String separator) {
        long i=0;
        long nrows = 0;
        long nmiss=0;
        String macval = null;
        String sval = null;
        boolean isint= false;
        Frame curfr = DKV.getGet(Key.make(frameid));
        // The frame given here is the result of unique on a single column. Column 0 is therefore
        // that column, each row is one distinct value, and nrows counts the distinct values
        // including an NA row.
        Vec v = curfr.vec(0);
        nrows = curfr.numRows();
        byte type = v.get_type();
        long nlevels=0;
        Vec.Reader vr = null;
        BufferedString bs = null;
        
        switch(type) {
            case Vec.T_BAD: 
                // A bad column holds only missing values, so r is 1 with missing set and 0
                // otherwise, and no uniques local is returned.
                if(missing && !bclean)
                    StH2OUtil.textln("`\"\"'");
                else
                    StH2OUtil.textln("");
                
                if(missing)
                    nlevels = 1;
                break;
            case Vec.T_UUID: 
                nmiss = 0;
                macval = "";
                for (i=0;i<nrows;i++) {
                    if (v.isNA(i)) {
                        nmiss++;
                    } else {
                        // The separator follows every value except the one in the last row, so
                        // values come out as "1 2 3" rather than "1 2 3 ".
                        if(i!=nrows-1)
                            sval = StH2OFrameUtil.getUUID(v.at16l(i), v.at16h(i)) + separator;
                        else
                            sval = StH2OFrameUtil.getUUID(v.at16l(i), v.at16h(i));
                        StH2OUtil.text(sval);
                        macval += sval;
                    }
                }
                
                if(nmiss>0 && missing) {
                    StH2OUtil.text(separator + ".");
                    macval += separator + ".";
                }
                StH2OUtil.newline();
                // r counts the missing row only when missing is set. A unique result of 4 rows,
                // one of them NA, gives r = 3, or r = 4 with missing.
                if(missing) {
                    nlevels =nrows;
                } else {
                    if(nmiss>0)
                        nlevels = nrows-1;
                    else
                        nlevels = nrows;
                }
                break;
            case Vec.T_STR:
                vr = v.new Reader();
                bs = new BufferedString();
                macval = "";

                // For string, categorical and time columns a missing value becomes an empty
                // compound-quoted string placed first. It is always added to the returned macro
                // but displayed only when missing is set.
                if(v.naCnt()>0) {
                    if(missing) 
                        StH2OUtil.text("`\"\"'");
                    macval += "`\"\"'" + separator;
                }
                
                for (i=0;i<nrows;i++) {
                    if (!v.isNA(i)) {
                        if(i != nrows-1) {
                            if(bclean)
                                sval = vr.atStr(bs, i).toString() + separator;
                            else
                                sval = "`\"" + vr.atStr(bs, i).toString() + "\"'" + separator;
                        } else {
                            if(bclean)
                                sval = vr.atStr(bs, i).toString();
                            else
                                sval = "`\"" + vr.atStr(bs, i).toString() + "\"'";
                        }
                        StH2OUtil.text(sval);
                        macval += sval;
                    }
                }
                StH2OUtil.newline();
                
                if(missing)
                    nlevels = nrows;
                else
                    if(v.naCnt()>0)
                        nlevels = nrows-1;
                    else
                        nlevels = nrows;
                break;
            case Vec.T_NUM: 
                vr = v.new Reader();
                nmiss = 0;
                macval = "";
                isint = v.isInt();
                
                for (i=0;i<nrows;i++) {
                    if (v.isNA(i)) {
                        nmiss++;
                    } else {
                        if(i != nrows-1) {
                            if(isint) 
                                sval = (int)vr.at(i) + separator;
                            else 
                                sval = vr.at(i) + separator;
                        } else {
                            if(isint)
                                sval = "" + (int)vr.at(i);
                            else 
                                sval = "" + vr.at(i);
                        }
                        StH2OUtil.text(sval);
                        macval += sval;
                    }
                }
                
                if(nmiss>0 && missing) {
                    StH2OUtil.text(separator + ".");
                    macval += separator + ".";
                }
                StH2OUtil.newline();
                if(missing)
                    nlevels = nrows;
                else
                    if(nmiss>0)
                        nlevels = nrows-1;
                    else
                        nlevels = nrows;
                break;
            case Vec.T_CAT:
                vr = v.new Reader();
                macval = "";

                if(v.naCnt()>0) {
                    if(missing)
                        StH2OUtil.text("`\"\"'");
                    macval += "`\"\"'" + separator;
                }
                
                for (i=0;i<nrows;i++) {
                    if (!v.isNA(i)) {
                        if(i != nrows-1) {
                            if(bclean)
                                sval = v.factor(vr.at8(i)) + separator;
                            else
                                sval = "`\"" + v.factor(vr.at8(i)) + "\"'" + separator;
                        } else {
                            if(bclean)
                                sval = v.factor(vr.at8(i));
                            else
                                sval = "`\"" + v.factor(vr.at8(i)) + "\"'";
                        }
                        StH2OUtil.text(sval);
                        macval += sval;
                    }
                }
                StH2OUtil.newline();
                if(missing)
                    nlevels=nrows;
                else
                    if(v.naCnt()>0)
                        nlevels = nrows-1;
                    else
                        nlevels=nrows;
                break;
            case Vec.T_TIME: 
                // Time values are shown in the cluster's data time zone, matching how getfr
                // converts them.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone(stcluster.getDatatimezone()));
                vr = v.new Reader();
                macval = "";

                if(v.naCnt()>0) {
                    if(missing)
                        StH2OUtil.text("`\"\"'");
                    macval += "`\"\"'" + separator;
                }

                for (i=0;i<nrows;i++) {
                    if (!v.isNA(i)) {
                        if(i != nrows-1) {
                            if(bclean)
                                sval = formatter.format(vr.at8(i)) + separator;
                            else
                                sval = "`\"" + formatter.format(vr.at8(i)) + "\"'" + separator;
                        } else {
                            if(bclean)
                                sval = formatter.format(vr.at8(i));
                            else
                                sval = "`\"" + formatter.format(vr.at8(i)) + "\"'";
                        }
                        StH2OUtil.text(sval);
                        macval += sval;
                    }
                }
                StH2OUtil.newline();
                if(missing)
                    nlevels=nrows;
                else
                    if(v.naCnt()>0)
                        nlevels = nrows-1;
                    else
                        nlevels=nrows;
                break;
            default: break;
        }
        
        // Results go to r(): scalar r holds the distinct count and local uniques the separated
        // list. macval stays null for bad or unhandled types, and then uniques is not set.
        SFIToolkit.executeCommand("return clear", false);
        SFIToolkit.executeCommand("return scalar r =" + nlevels, false);
        if(macval!=null)
            SFIToolkit.executeCommand("return local uniques \"" + macval + "\"", false);
    }
    
    /** 
     * unique remote helper
     * @param frameid H2O frame key
     * @param bclean whether removes quotes on displayed values
     * @param missing whether treats missing value as a distinct value
     * @param separator a string that will be placed on unique values
     */
    private static void uniquefr_remote(StH2OCluster stcluster, String frameid, boolean bclean, boolean missing, String separator) {
        long i=0;
        long nrows = 0;
        long nmiss=0;
        String macval = null;
        String sval = null;
        long nlevels=0;
        JSONObject jsonObject = null;
        
        // The frame endpoint returns column metadata and the row data of the unique result. Rows
        // are read by position up to nrows, narrowed to int for the JSON array index.
        // every row: without row_count H2O sends only the first 100
        Map <String, Object> params = new LinkedHashMap<>();
        params.put("row_count", Integer.MAX_VALUE);
        jsonObject = stcluster.stconn.doH2ORequest("/3/Frames/" + frameid, "GET", params, null);
        if(jsonObject==null) {
            SFIToolkit.errorln("failed to get all distinct values");
            return;
        }
        
        boolean isint=false;
        
        try {
            JSONArray jframes = (JSONArray) jsonObject.get("frames");
            // A reply without frames gives r = 0 and no uniques local.
            if(jframes ==null || jframes.size() == 0){
                SFIToolkit.executeCommand("return clear", false);
                SFIToolkit.executeCommand("return scalar r =" + nlevels, false);
                return;
            }

            JSONObject jframe = (JSONObject) jframes.get(0);
            nrows = (Long)jframe.get("rows");
            JSONArray jcols = (JSONArray) jframe.get("columns");
            JSONObject jcol = (JSONObject) jcols.get(0);            
            String coltype = (String) jcol.get("type");
            JSONArray jdata = null;
            
            switch(coltype) {
                case "bad": 
                    if(missing && !bclean)
                        StH2OUtil.textln("`\"\"'");
                    else
                        StH2OUtil.textln("");
                
                    if(missing)
                        nlevels = 1;
                    break;
                case "uuid":
                    jdata = (JSONArray) jcol.get("string_data");
                    nmiss = 0;
                    macval = "";
                    for (i=0;i<nrows;i++) {
                        int inti = (int)i;
                        if (jdata.get(inti) == null) {
                            nmiss++;
                        } else {
                            if(i!=nrows-1)
                                sval = (String)jdata.get(inti) + separator;
                            else
                                sval = "" + (String)jdata.get(inti);
                            StH2OUtil.text(sval);
                            macval += sval;
                        }
                    }
                    
                    if(nmiss>0 && missing) {
                        StH2OUtil.text(separator + ".");
                        macval += separator + ".";
                    }
                    StH2OUtil.newline();
                    if(missing)
                        nlevels = nrows;
                    else if(nmiss>0)
                        nlevels = nrows-1;
                    else
                        nlevels = nrows;
                    break;
                case "int": 
                    // "int" falls through to "real" on purpose; isint only makes the values print
                    // as integers.
                    isint=true; 
                case "real": 
                    jdata = (JSONArray) jcol.get("data");
                    nmiss = 0; 
                    macval = "";
                    for (i=0;i<nrows;i++) {
                        int inti = (int)i;
                        if (jdata.get(inti).toString().equals("NaN")) {
                            nmiss++;
                        } else {
                            if(i!=nrows-1) {
                                if(isint)
                                    sval = (int)((double)jdata.get(inti)) + separator;
                                else 
                                    sval = (double)jdata.get(inti) + separator;
                            } else {
                                if(isint)
                                    sval = "" + (int)((double)jdata.get(inti));
                                else
                                    sval = "" + (double)jdata.get(inti);
                            }
                            StH2OUtil.text(sval);
                            macval += sval;
                        }
                    }
                    
                    if(nmiss>0 && missing) {
                        StH2OUtil.text(separator + ".");
                        macval += separator + ".";
                    }
                    StH2OUtil.newline();
                    if(missing)
                        nlevels = nrows;
                    else if(nmiss>0)
                            nlevels = nrows-1;
                    else
                        nlevels = nrows;
                    break;
                case "time": 
                    jdata = (JSONArray) jcol.get("data");
                    // epoch milliseconds, shown in the data time zone as the local path does
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone(stcluster.getDatatimezone()));
                    macval = "";
                    // time, enum and string take the missing count from the column metadata, while
                    // uuid and numeric columns count NaN rows as they go.
                    nmiss = (long)jcol.get("missing_count");

                    if(nmiss>0) {
                        if(missing)
                            StH2OUtil.text("`\"\"'");
                        macval += "`\"\"'" + separator;
                    }

                    for (i=0;i<nrows;i++) {
                        int inti = (int)i;
                        if (!jdata.get(inti).toString().equals("NaN")) {
                            if(i != nrows-1) {
                                if(bclean)
                                    sval = formatter.format(((Number)jdata.get(inti)).longValue()) + separator;
                                else
                                    sval = "`\"" + formatter.format(((Number)jdata.get(inti)).longValue()) + "\"'" + separator;
                            } else {
                                if(bclean)
                                    sval = formatter.format(((Number)jdata.get(inti)).longValue());
                                else
                                    sval = "`\"" + formatter.format(((Number)jdata.get(inti)).longValue()) + "\"'";
                            }
                            StH2OUtil.text(sval);
                            macval += sval;
                        }
                    }
                    StH2OUtil.newline();
                    if(missing)
                        nlevels=nrows;
                    else
                        if(nmiss>0)
                            nlevels = nrows-1;
                        else
                            nlevels=nrows;
                    break;
                case "enum": 
                    jdata = (JSONArray) jcol.get("data");
                    JSONArray jdomain = (JSONArray) jcol.get("domain");
                    macval = "";
                    nmiss = (long)jcol.get("missing_count");

                    if(nmiss>0) {
                        if(missing)
                            StH2OUtil.text("`\"\"'");
                        macval += "`\"\"'" + separator;
                    }

                    for (i=0;i<nrows;i++) {
                        int inti = (int)i;
                        if (!jdata.get(inti).toString().equals("NaN")) {
                            if(i != nrows-1) {
                                // Enum data holds level codes as doubles, and each code is mapped
                                // to its text through the column's domain.
                                if(bclean)
                                    sval = (String)jdomain.get((int)((double)jdata.get(inti))) + separator;
                                else
                                    sval = "`\"" + (String)jdomain.get((int)((double)jdata.get(inti))) + "\"'" + separator;
                            } else {
                                if(bclean)
                                    sval = (String)jdomain.get((int)((double)jdata.get(inti)));
                                else
                                    sval = "`\"" + (String)jdomain.get((int)((double)jdata.get(inti))) + "\"'";
                            }
                            StH2OUtil.text(sval);
                            macval += sval;
                        }
                    }
                    StH2OUtil.newline();
                    if(missing)
                        nlevels=nrows;
                    else
                        if(nmiss>0)
                            nlevels = nrows-1;
                        else
                            nlevels=nrows;
                    break;
                case "string":
                    jdata = (JSONArray) jcol.get("string_data");
                    macval = "";
                    nmiss = (long)jcol.get("missing_count");

                    if(nmiss>0) {
                        if(missing)
                            StH2OUtil.text("`\"\"'");
                        macval += "`\"\"'" + separator;
                    }

                    for (i=0;i<nrows;i++) {
                        int inti = (int)i;
                        if(i != nrows-1) {
                            if(bclean)
                                sval = (String)jdata.get(inti) + separator;
                            else
                                sval = "`\"" + (String)jdata.get(inti) + "\"'" + separator;
                        } else {
                            if(bclean)
                                sval = "" + (String)jdata.get(inti);
                            else
                                sval = "`\"" + (String)jdata.get(inti) + "\"'";
                        }
                        StH2OUtil.text(sval);
                        macval += sval;
                    }
                    StH2OUtil.newline();
                    if(missing)
                        nlevels=nrows;
                    else
                        if(nmiss>0)
                            nlevels = nrows-1;
                        else
                            nlevels=nrows;
                    break;
            }
        } catch (Exception e) {
            SFIToolkit.errorln("failed to get all distinct values");
            return;
        }
        
        SFIToolkit.executeCommand("return clear", false);
        SFIToolkit.executeCommand("return scalar r =" + nlevels, false);
        if(macval!=null)
            SFIToolkit.executeCommand("return local uniques \"" + macval + "\"", false);
    }
    
    /**
     * Displays unique values of a variable.
     * @param stcluster H2O Cluster
     * @param lhs unique in(<range>) if exp, colname
     * @param bclean whether removes quotes on displayed values
     * @param missing whether includes missing value
     * @param separator a separator placed between the unique values
     * @return 0 if success; error code otherwise
     */
    public static int uniquefr(StH2OCluster stcluster, String lhs, boolean bclean, boolean missing, String separator) {
        if(curframe == null) {
            return StH2OUtil.noCurrentFrameSet();
        }
        
        StH2OParser parser = new StH2OParser(lhs);
        
        parser.ifable = true;
        parser.inable = true;
        parser.usable = false;
        
        int rc = 0;
        int rc2 = 0;
        
        rc = parser.parseSyntax();
        if(rc>0) {
            return rc;
        }

        if(parser.colstr.equals("")) {
            SFIToolkit.errorln("column name required");
            return 198;
        }
        
        String[] colnames = parser.colstr.split(" ");
        
        if(colnames.length>1) {
            SFIToolkit.errorln("too many columns specified");
            return 103;
        }
        
        StH2OFrame curfr = h2oframes.get(curframe);
        String[] colNames = curfr.getColNames();
        String[] colTypes = curfr.getColTypes();
        
        int colidx = StH2OFrameUtil.getColumnIndex(colNames, colnames[0]);
        
        if(colidx<0) {
            return StH2OUtil.notFound("column", colnames[0]);
        }
        
        // String columns are rejected before any temporary frame is built, so nothing needs
        // cleaning up on this error.
        if(colTypes[colidx].equals("string")) {
            SFIToolkit.errorln("string columns are not supported");
            return 198;
        }
        
        long nrows = curfr.getNrows();
        rc = parser.parseObs(nrows);

        if(rc > 0) {
            return rc;
        }

        String tmpfr0 = null;
        if(parser.nobs != null && !parser.ifstr.equals(""))
            tmpfr0 = StH2OUtil.getTempFrame();

        String expr = parser.generateIfInExpr(curframe, tmpfr0, colNames, parser.ifstr, parser.nobs);
        if(expr==null){
            return 198;
        }

        String tmpfr = null;
        String tmpfr3 = null;
        if(!expr.equals("")) {
            tmpfr = StH2OUtil.getTempFrame();
            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr + "' (tmp= " + tmpfr2 + expr + "))";
            } else {
                expr = "(tmp= " + tmpfr + expr + ")";
            }

            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to get all distinct values");
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
        } else {
            tmpfr = curframe;
        }
        tmpfr3 = StH2OUtil.getTempFrame();
        
        if(stcluster.is_local) {
            String tmpfr2 = StH2OUtil.getTempFrame();
            // The local form passes the column as a one-element list and the remote form as a
            // single quoted name. Both take True as unique's second argument.
            expr = "(assign '" + tmpfr3 + "'" + 
                        " (tmp= " + tmpfr2 + 
                            " (unique (cols " + tmpfr + " ['" +
                               colnames[0] + "']) True)))";
        }else {
            expr = "(tmp= " + tmpfr3 + 
                            " (unique (cols " + tmpfr + " '" +
                               colnames[0] + "') True))";
        }
        
        rc = stcluster.rapids(expr);
        
        if(rc>0) {
            if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
        }
        
        // A null separator becomes a single space.
        if(separator == null)
            separator = " ";
        
        if(stcluster.is_local) {
            uniquefr_local(stcluster, tmpfr3, bclean, missing, separator);
        } else {
            uniquefr_remote(stcluster, tmpfr3, bclean, missing, separator);
        }
        
        // The unique result is removed first and the subset frames after it. Subset frames exist
        // only when if or in was given; otherwise tmpfr is curframe and must not be removed.
        if((rc=stcluster.rmFrame(tmpfr3))>0) {
            if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
        }
        
        if(!parser.ifstr.equals("") || parser.nobs != null) {
            // drop the temp frame due to subsetting
            if((rc=stcluster.rmFrame(tmpfr))>0)
                return rc;
            
            if(tmpfr0 != null && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                return rc2;
        }
        
        return 0;
    }

    /**
     * Copies an H2O frame on the local cluster to the current Stata dataset.
     * @param stcluster H2O Cluster
     * @param frameid H2O frame key
     * @param catcols categorical column indices (unused here)
     * @param vcase case of the variable names
     * @param asfloat store non-integer numeric columns as float
     * @param asdouble import numeric columns as double (unused here)
     * @return 0
     */
    private static int getfr_local(StH2OCluster stcluster, String frameid, String catcols, 
            String vcase, boolean asfloat, boolean asdouble) {
        boolean isint =false;
        
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone(stcluster.getDatatimezone()));
        DateTimeFormatter dtfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        Frame usefr = DKV.getGet(Key.make(frameid));
        long nrows = usefr.numRows();
        long start = 0;
        long end = nrows;
        
        // The observation count is set to the frame's row count before any variable is added.
        // Values are stored at Stata's 1-based positions, so frame row i of column j goes to
        // observation i+1-start of variable j+1. Row 0 of column 0 lands at observation 1 of
        // variable 1.
        Data.setObsTotal(nrows);
        
        Vec.Reader vr = null;
        BufferedString bs = null;
        
        for(int j=0; j<usefr.numCols(); j++) {
            Vec v = usefr.vec(j);
            byte vtype = v.get_type();
            // Names are first cleaned by makeColName and then put in the requested case, so they
            // match the names the remote path gets from import delimited with case().
            String colname = StH2OFrameUtil.getColNameByCase(StH2OFrameUtil.makeColName(usefr.name(j)), vcase);

            switch(vtype){
                case Vec.T_BAD:
                    Data.addVarByte(colname);
                    
                    double dval = Missing.getValue();
                    for (long i=start;i<end;i++) {
                        Data.storeNumFast(j+1, i+1-start, dval);
                    }
                    break;
                case Vec.T_UUID: 
                    // 36 characters hold the canonical text form of a UUID.
                    Data.addVarStr(colname, 36);
                    
                    for (long i=start;i<end;i++) {
                        if (!v.isNA(i)) {
                            Data.storeStr(j+1, i+1-start, StH2OFrameUtil.getUUID(v.at16l(i), v.at16h(i)));
                        }
                    }
                    break;
                case Vec.T_STR: 
                    Data.addVarStr(colname, 9);

                    vr = v.new Reader();
                    bs = new BufferedString();
        
                    for (long i=start;i<end;i++) {
                        if (!v.isNA(i)) {
                            Data.storeStr(j+1, i+1-start, vr.atStr(bs, i).toString());
                        }
                    }
                    break;
                case Vec.T_NUM: 
                    isint = v.isInt();
                    if(isint) {
                        // Integer columns without infinities get a byte variable; an integer
                        // column with any infinity gets a double. Infinities in an integer column
                        // are written as Long.MAX_VALUE and its negation.
                        if(v.pinfs()<=0 && v.ninfs()<=0){
                            Data.addVarByte(colname);
                        } else {
                            Data.addVarDouble(colname);
                        }
                    } else {
                        if(asfloat) {
                            if(v.pinfs()<=0 && v.ninfs()<=0) {
                                Data.addVarFloat(colname);
                            } else {    
                                // cannot use float when having +inf or -inf
                                Data.addVarByte(colname);
                            }
                        } else {
                            Data.addVarDouble(colname);
                        }
                    }
                    
                    vr = v.new Reader();

                    for (long i=start;i<end;i++) {
                        if(isint) {
                            dval = vr.at(i);
                            if (!Double.isNaN(dval)) {
                                if(dval==Double.POSITIVE_INFINITY) {
                                    Data.storeNum(j+1, i+1-start, Long.MAX_VALUE);
                                } else if(dval==Double.NEGATIVE_INFINITY) {
                                    Data.storeNum(j+1, i+1-start, -Long.MAX_VALUE);
                                } else {
                                    Data.storeNum(j+1, i+1-start, dval);
                                }
                            }
                        } else {
                            dval = vr.at(i);
                            // In non-integer columns, NaN and both infinities are skipped, so
                            // those observations stay missing.
                            if (!Double.isNaN(dval) && dval!=Double.POSITIVE_INFINITY &&
                                    dval!=Double.NEGATIVE_INFINITY) {
                                Data.storeNum(j+1, i+1-start, dval);                            
                            }
                        }
                    }
                    
                    break;
                case Vec.T_CAT:
                    Data.addVarStr(colname, 1);
                    // A categorical column is stored as its level text, read through a string copy
                    // of the vector.
                    v = v.toStringVec();
                    vr = v.new Reader();
                    bs = new BufferedString();
                    
                    for (long i=start;i<end;i++) {
                        if (!v.isNA(i)) {
                            Data.storeStr(j+1, i+1-start, vr.atStr(bs, i).toString());
                        }
                    }
                    break;
                case Vec.T_TIME:
                    Data.addVarDouble(colname);
                    
                    dval = Missing.getValue();
                    vr = v.new Reader();
                    for (long i=start;i<end;i++) {
                        if (!v.isNA(i)) {
                            long lval = vr.at8(i);
                            try {
                                // Time values are epoch milliseconds. They are formatted in the
                                // cluster's data time zone, parsed back as a LocalDateTime and
                                // converted to a Stata %tc value. The stored clock time is
                                // therefore the wall time in that zone, not UTC. A value the
                                // conversion rejects is stored as Stata missing.
                                Data.storeNumFast(j+1, i+1-start, 
                                    DateTime.getSIF(LocalDateTime.parse(formatter.format(lval), dtfmt), 
                                            "%tc"));
                            } catch(SIFDateTimeException e) {
                                Data.storeNumFast(j+1, i+1-start, dval);
                            }
                        }
                    }
                    // The display format shows %tc values as year-month-day hour:minute:second.
                    Data.setVarFormat(j+1, "%tcCCYY-NN-DD_HH:MM:SS");
                    break;
                default: break;
            }
        }
        
        return 0;
    }
    
    /**
     * Copies an H2O frame from remote server to the current Stata dataset, replacing the current dataset.
     * @param stcluster H2O Cluster
     * @param frameid H2O frame key
     * @param catcols categorical column indices imported as strings
     * @param vcase case of the variable names
     * @param asfloat import numeric columns as float
     * @param asdouble import numeric columns as double
     * @return 0 if success; error code otherwise
     */
    private static int getfr_remote(StH2OCluster stcluster, String frameid, String catcols, 
            String vcase, boolean asfloat, boolean asdouble) {
        // create a temp csv file
        String tmpf = SFIToolkit.getTempFile();
        // The frame travels through a temporary CSV. varnames(1) below takes the variable names
        // from the file's first line, and the file is deleted after the import.
        int rc = exportfr_remote(stcluster, frameid, null, tmpf);
        if(rc>0)
            return rc;
        // use import delimited to import
        String cmd = "qui import delimited " + tmpf;
        cmd += ", case(" + vcase + ")";
        if(asfloat)
            cmd += " asfloat";
        if(asdouble)
            cmd += " asdouble";
        if(catcols!=null) {
            cmd += " stringcols(" + catcols + ")";
        }
        cmd += " varnames(1)";
        
        SFIToolkit.executeCommand(cmd, false);
        
        File f = new File(tmpf);
        if(f.exists())
            f.delete();
        
        // Time columns arrive as epoch milliseconds; they become %tc in the cluster's data time
        // zone, as getfr_local makes them.
        StH2OFrame fr = new StH2OFrame(stcluster);
        fr.setId(frameid);
        String[] types = fr.getColTypes();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone(stcluster.getDatatimezone()));
        for(int j=0; types!=null && j<types.length; j++) {
            if(!types[j].equals("time"))
                continue;
            for(long i=1; i<=Data.getObsTotal(); i++) {
                double dval = Data.getNum(j+1, i);
                try {
                    if(!Missing.isMissing(dval))
                        Data.storeNum(j+1, i, DateTime.getSIF(LocalDateTime.parse(formatter.format((long) dval), 
                                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "%tc"));
                } catch(SIFDateTimeException e) {
                    Data.storeNum(j+1, i, Missing.getValue());
                }
            }
            Data.setVarFormat(j+1, "%tcCCYY-NN-DD_HH:MM:SS");
        }
        return 0;
    }
    
    /**
     * Copies an H2O frame to the current Stata dataset, replacing the current dataset.
     * @param stcluster H2O Cluster
     * @param lhs collist in(<range>) if exp using frame
     * @param vcase case of the variable names
     * @param asfloat import numeric columns as float
     * @param asdouble import numeric columns as double
     * @return 0 if success; error code otherwise
     */
    public static int getfr(StH2OCluster stcluster, String lhs, String vcase, 
            boolean asfloat, boolean asdouble) {
        StH2OParser parser = new StH2OParser(lhs);
        
        parser.ifable = true;
        parser.inable = true;
        parser.usable = true;
        
        int rc = 0;
        int rc2 = 0;
        rc = parser.parseSyntax();
        
        if(rc>0) {
            return rc;
        }
        
        String frameid = parser.usestr;
        
        if(frameid.equals("")) {
            SFIToolkit.errorln("a frame name required");
            return 198;
        }
        
        if(!h2oframes.containsKey(frameid)) {
            return StH2OUtil.frameNotFound(frameid);
        }

        StH2OFrame frame = h2oframes.get(frameid);
        String[] colNames = frame.getColNames();
        String[] colTypes = frame.getColTypes();
        
        String collist = null;
        String catcols = null;
        if(!parser.colstr.equals("")) {
            collist = StH2OFrameUtil.getVarlist(colNames, parser.colstr, frameid);
            if(collist == null) {
                return 198;
            }
            
            catcols = StH2OFrameUtil.getCatColumnIndices(colNames, colTypes, collist);
        } else {
            catcols = StH2OFrameUtil.getCatColumnIndices(colNames, colTypes, null);
        }
        
        long nrows = frame.getNrows();

        rc = parser.parseObs(nrows);
        if(rc>0) {
            return rc;
        }
        
        String tmpfr0 = null;
        if(parser.nobs != null && !parser.ifstr.equals(""))
            tmpfr0 = StH2OUtil.getTempFrame();

        String expr = "";

        expr = parser.generateIfInExpr(frameid, tmpfr0, colNames, parser.ifstr, parser.nobs);
        if(expr==null){
            return 198;
        }

        // vcase defaults to preserve. On a remote cluster it goes to import delimited's case();
        // locally it goes to getColNameByCase.
        if(vcase==null)
            vcase = "preserve";

        String tmpfr = null;
        // The current Stata dataset is cleared before any cluster work. After a later failure the
        // dataset therefore stays empty rather than keeping its old contents.
        SFIToolkit.executeCommand("clear", false);
        
        if(!expr.equals("")) {
            tmpfr = StH2OUtil.getTempFrame();
            if(stcluster.is_local) {
                String tmpfr2 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr + "' (tmp= " + tmpfr2 + expr + "))";
            } else {
                expr = "(tmp= " + tmpfr + expr + ")";
            }
            
            if((rc=stcluster.rapids(expr))>0) {
                SFIToolkit.errorln("failed to load the H2O frame");
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
        } else {
            tmpfr = frameid;
        }
        
        String tmpfr3 = null;
        if(collist!=null) {
            tmpfr3 = StH2OUtil.getTempFrame();
            String varquote = StH2OFrameUtil.getSingleQuotedList(collist.split(" "));

            if(stcluster.is_local) {
                String tmpfr4 = StH2OUtil.getTempFrame();
                expr = "(assign '" + tmpfr3 + "' (tmp= " + tmpfr4 + 
                    " (cols " + tmpfr + 
                    " " + varquote + ")))";
            } else {
                expr = "(tmp= " + tmpfr3 + 
                    " (cols " + tmpfr + 
                    " " + varquote + "))";
            }
            
            if((rc=stcluster.rapids(expr))>0) {
                if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
                else
                    return rc;
            }
            
        } else {
            tmpfr3 = tmpfr;
        }
        
        if(stcluster.is_local) {
            // catcols is used only on a remote cluster, where it becomes import delimited's
            // stringcols(). The local path reads categorical columns as level text directly, so it
            // receives null.
            rc = getfr_local(stcluster, tmpfr3, null, vcase, asfloat, asdouble);
        } else {
            rc = getfr_remote(stcluster, tmpfr3, catcols, vcase, asfloat, asdouble);
        }
        
        if(rc>0) {
            SFIToolkit.errorln("failed to load the H2O frame");
            if(collist!=null && (rc=stcluster.rmFrame(tmpfr3))>0) {
                return rc;
            }

            if(!parser.ifstr.equals("") || parser.nobs != null) {
                if((rc2=stcluster.rmFrame(tmpfr))>0)
                    return rc2;

                if(tmpfr0 != null && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                    return rc2;
            }
            return rc;
        }
        
        if(collist!=null && (rc=stcluster.rmFrame(tmpfr3))>0) {
            if(tmpfr0!=null  && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                return rc2;
            else
                return rc;
        }
        
        if(!parser.ifstr.equals("") || parser.nobs != null) {
            // drop the temp frame due to subsetting
            if((rc=stcluster.rmFrame(tmpfr))>0)
                return rc;
            
            if(tmpfr0 != null && (rc2=stcluster.rmFrame(tmpfr0)) > 0)
                return rc2;
        }
        
        SFIToolkit.executeCommand("return clear", false);
        // r(k) and r(N) describe the Stata dataset after loading, not the H2O frame.
        SFIToolkit.executeCommand("return scalar k =" + Data.getVarCount(), false);
        SFIToolkit.executeCommand("return scalar N =" + Data.getObsTotal(), false);
        
        return 0;
    }

}
