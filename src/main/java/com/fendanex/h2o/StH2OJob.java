/*
 * Wraps a job started on an H2O cluster so that a caller can wait for it to end and then read the
 * key of what it produced. It works the same way whether the cluster runs in this JVM or is
 * reached over REST. One constructor keeps a water.Job and takes the destination from its _result.
 * The other pulls the job key and destination key out of a JSON reply. poll chooses its path by
 * stcluster.is_local: it either blocks on the local job or asks /3/Jobs/<key> every 100 ms, and it
 * turns every failure into return code 198.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.SFIToolkit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.Job;

/**
 * A job running on an H2O cluster: a local water.Job, or a remote job known by its key.
 */
public class StH2OJob {
    /** H2O cluster */
    private StH2OCluster stcluster;
    /** the local job */
    private Job<?> job = null;
    /** the remote job key */
    private String jobkey = null;
    /** key of what the job makes */
    private String destkey = null;

    /**
     * @param stcluster local H2O cluster
     * @param job the running job
     */
    public StH2OJob(StH2OCluster stcluster, Job<?> job) {
        this.stcluster = stcluster;
        this.job = job;
        // When the job has no _result, destkey stays null and getDestKey returns null.
        if(job!=null && job._result!=null)
            destkey = job._result.toString();
    }

    /**
     * @param stcluster remote H2O cluster
     * @param reply the reply of the request that started the job: a job, or an object holding
     * one under "job"
     */
    public StH2OJob(StH2OCluster stcluster, JSONObject reply) {
        this.stcluster = stcluster;
        // A reply such as {"job":{"key":{"name":"j1"},"dest":{...}}} is unwrapped to its inner job
        // object. A reply with no "job" entry is taken to be the job itself.
        JSONObject jobj = reply!=null && reply.get("job")!=null ? (JSONObject)reply.get("job") : reply;
        if(jobj!=null) {
            jobkey = getName(jobj.get("key"));
            destkey = getName(jobj.get("dest"));
        }
    }

    /** the name of a key object of a reply */
    private static String getName(Object key) {
        // Any value that is not a JSON object, including null, gives null. A reply with no key
        // therefore leaves jobkey null, and poll then reports that the job did not start.
        return key instanceof JSONObject ? (String)((JSONObject)key).get("name") : null;
    }

    /**
     * Waits until the job ends
     * @return 0 if done; 198 after printing its failure
     */
    public int poll() {
        if(stcluster.is_local) {
            if(job==null)
                return failed("the job did not start");
            try {
                // get blocks until the job ends and throws if it failed. Some throwables carry no
                // message, so their toString is printed instead.
                job.get();
            } catch(Throwable e) {
                return failed(e.getMessage()==null ? e.toString() : e.getMessage());
            }
            // A job that ended because a stop was requested counts as failed, with the message
            // "cancelled".
            return job.stop_requested() ? failed("cancelled") : 0;
        }
        if(jobkey==null)
            return failed("the job did not start");
        while(true) {
            JSONObject res = stcluster.stconn.doH2ORequest("/3/Jobs/" + jobkey, "GET", null, null);
            // A null reply ends the wait with 198, and this method prints nothing for it.
            if(res==null)
                return 198;
            // Only the first entry of "jobs" is read. Any status other than DONE, FAILED or
            // CANCELLED sends the loop round again after a 100 ms pause.
            JSONObject jobj = (JSONObject)((JSONArray)res.get("jobs")).get(0);
            String status = (String)jobj.get("status");
            if(status.equals("DONE"))
                return 0;
            if(status.equals("FAILED") || status.equals("CANCELLED"))
                return failed(jobj.get("exception")!=null ? (String)jobj.get("exception") : status);
            try {
                // Interrupting the waiting thread ends the wait as a failure with the message
                // "interrupted".
                Thread.sleep(100);
            } catch(InterruptedException e) {
                return failed("interrupted");
            }
        }
    }

    /** prints a job's failure */
    private static int failed(String msg) {
        SFIToolkit.errorln("H2O job failed: " + msg);
        return 198;
    }

    /**
     * @return the key of what the job makes
     */
    public String getDestKey() {
        return destkey;
    }
}
