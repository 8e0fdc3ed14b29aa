/*
 * Gives the drivers one handle on an H2O cluster, wherever it runs. start launches H2O inside this
 * JVM, while connect checks a running H2O over REST and opens a Rapids session through
 * StH2OConnection. Both fill is_local and url, and connect also fills stconn. rapids, rmFrame and
 * getDatatimezone all go through rapidsValue. On a local cluster it runs the expression
 * in-process; otherwise it posts it to /99/Rapids with the connection's session id, so a remote
 * cluster must have come from a successful connect.
 */
package com.fendanex.h2o.server;

import com.fendanex.sfi.SFIToolkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import water.H2O;
import water.H2OStarter;
import water.rapids.Rapids;
import water.rapids.Session;

/**
 * An H2O cluster that the drivers work on: either started in this JVM (is_local, H2O's Java API)
 * or a running H2O reached over its REST API through stconn.
 */
public class StH2OCluster {
    /** true when H2O runs in this JVM */
    public boolean is_local;
    /** REST client of a remote cluster; null for a local one */
    public StH2OConnection stconn = null;
    /** base URL of the cluster's REST API */
    public String url;

    /**
     * Private, so every instance comes from start or connect with is_local, url and stconn set to
     * match each other.
     */
    private StH2OCluster() {
    }

    /**
     * Starts H2O in this JVM, serving its REST API on ip:port, and waits until the cloud is up
     * @param ip address to bind, 127.0.0.1 when null
     * @param port REST port, 54321 when 0 or less
     * @return the local cluster
     */
    public static synchronized StH2OCluster start(String ip, int port) {
        if(ip==null)
            ip = "127.0.0.1";
        if(port<=0)
            port = 54321;
        // The cloud name is built from ip and port, so a start on another port or address gets a
        // different name.
        H2OStarter.start(new String[]{"-ip", ip, "-port", String.valueOf(port),
                "-name", "sth2o_" + ip + "_" + port, "-disable_flow", "-log_level", "WARN"}, true);
        // Waits for a cloud of at least one node, for up to 60000 ms, before the cluster object is
        // built.
        H2O.waitForCloudSize(1, 60000);
        StH2OCluster cl = new StH2OCluster();
        cl.is_local = true;
        // The port comes from H2O.API_PORT, as H2O reports it after starting, not from the port
        // argument.
        cl.url = "http://" + ip + ":" + H2O.API_PORT;
        return cl;
    }

    /**
     * Connects to a running H2O by its URL: checks /3/Cloud and opens a Rapids session
     * @param url base URL, e.g. http://127.0.0.1:54321
     * @return the remote cluster, or null after an error
     */
    public static StH2OCluster connect(String url) {
        StH2OCluster cl = new StH2OCluster();
        cl.is_local = false;
        cl.url = url.endsWith("/") ? url.substring(0, url.length()-1) : url;
        cl.stconn = new StH2OConnection(cl.url);
        JSONObject cloud = cl.stconn.doH2ORequest("/3/Cloud", "GET", null, null);
        // Only a Boolean TRUE counts as healthy: a missing key, a null reply or a text "true" all
        // fail. The message shows the URL as the caller gave it.
        if(cloud==null || !Boolean.TRUE.equals(cloud.get("cloud_healthy"))) {
            SFIToolkit.errorln("H2O cluster at " + url + " is not available");
            return null;
        }
        // A failed session request has already printed its message inside doH2ORequest, so null is
        // returned without another.
        if(cl.stconn.startSession()!=0)
            return null;
        return cl;
    }

    /**
     * Runs a Rapids expression on the cluster: locally in a session of its own, whose tmp=
     * frames end with it; remotely in the connection's session, where they live until removed
     * @param expr Rapids expression
     * @return 0 if success; error code otherwise
     */
    public int rapids(String expr) {
        // A null from rapidsValue becomes 198; any value, including "", becomes 0.
        return rapidsValue(expr)==null ? 198 : 0;
    }

    /**
     * Runs a Rapids expression and gives its string value (or "" for other values)
     * @param expr Rapids expression
     * @return the value, or null after printing the error
     */
    private String rapidsValue(String expr) {
        if(is_local) {
            Session ses = new Session();
            try {
                water.rapids.Val val = Rapids.exec(expr, ses);
                ses.end(null);
                return val.isStr() ? val.getStr() : "";
            } catch(Throwable e) {
                ses.endQuietly(e);
                // Some exceptions carry no message, so toString is printed to show at least the
                // exception class.
                SFIToolkit.errorln(e.getMessage()==null ? e.toString() : e.getMessage());
                return null;
            }
        }
        // LinkedHashMap keeps ast before session_id in the form. The session id lets tmp= names
        // resolve in the session that connect opened.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("ast", expr);
        params.put("session_id", stconn.session_id);
        JSONObject res = stconn.doH2ORequest("/99/Rapids", "POST", params, null);
        if(res==null)
            return null;
        // A reply without a "string" field, such as a number or a frame, gives "". Callers can
        // then tell failure (null) apart from a value that is not a string ("").
        Object s = res.get("string");
        return s==null ? "" : s.toString();
    }

    /**
     * Removes a frame from the cluster
     * @param id frame key
     * @return 0 if success; error code otherwise
     */
    public int rmFrame(String id) {
        // The id is placed into the expression as it stands, so it must already be a valid Rapids
        // key.
        return rapids("(rm " + id + ")");
    }

    /**
     * @return the cluster's data time zone
     */
    public String getDatatimezone() {
        // Returns null after an error, and "" if the expression's value is not a string.
        return rapidsValue("(getTimeZone)");
    }
}
