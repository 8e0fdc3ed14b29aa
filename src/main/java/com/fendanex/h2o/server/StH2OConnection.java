/*
 * Talks to a remote H2O over HttpURLConnection and parses JSON replies with json-simple. open
 * builds one request from a path, a method and form parameters. doH2ORequest uses it, or builds a
 * multipart upload when a file is given, then checks the status and parses the reply; doH2OExport
 * streams the body to a file instead. Replies with status 400 or above go through printError, and
 * exceptions become printed messages, so callers only ever see null or an error code. startSession
 * fills session_id, which StH2OCluster sends with its Rapids posts.
 */
package com.fendanex.h2o.server;

import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * REST client of a remote H2O cluster.
 */
public class StH2OConnection {
    /** base URL of the REST API */
    private final String url;
    /** Rapids session id, so that tmp= frames live until removed */
    String session_id = null;

    /**
     * Package-private, so StH2OCluster builds it. The url is used without a trailing slash because
     * request paths are appended to it as they are.
     */
    StH2OConnection(String url) {
        this.url = url;
    }

    /**
     * Opens a Rapids session (POST /4/sessions)
     * @return 0 if success; error code otherwise
     */
    int startSession() {
        JSONObject res = doH2ORequest("/4/sessions", "POST", null, null);
        if(res==null)
            return 198;
        // If the reply has no session_key, session_id stays null and 0 is still returned. Later
        // Rapids posts then carry no session_id, because open skips null values.
        session_id = (String)res.get("session_key");
        return 0;
    }

    /**
     * Opens a connection for a request; params are form-encoded, in the query for GET and DELETE,
     * in the body for POST
     */
    private HttpURLConnection open(String path, String method, Map<String, Object> params)
            throws Exception {
        StringBuilder form = new StringBuilder();
        if(params!=null) {
            for(Map.Entry<String, Object> e : params.entrySet()) {
                // Null values are left out of the form entirely, so a map can hold optional
                // entries.
                if(e.getValue()==null)
                    continue;
                if(form.length()>0)
                    form.append('&');
                // Example: {ast="(rm a)", session_id="s1"} encodes to
                // "ast=%28rm+a%29&session_id=s1", with the space as + and the parentheses
                // percent-escaped.
                form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8));
            }
        }
        // A POST with no parameters sends no body; GET and DELETE always carry the form in the
        // query.
        boolean body = method.equals("POST") && form.length()>0;
        String full = url + path;
        // Uses & when the path already has a query: "/3/Frames?a=1" plus "b=2" gives
        // "/3/Frames?a=1&b=2".
        if(!body && form.length()>0)
            full += (path.contains("?") ? "&" : "?") + form;
        HttpURLConnection con = (HttpURLConnection)new URL(full).openConnection();
        con.setRequestMethod(method);
        if(body) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is written here, so the caller's getResponseCode reads the reply to an
            // already complete request.
            try(OutputStream os = con.getOutputStream()) {
                os.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return con;
    }

    /**
     * Prints H2O's message of a failed request
     */
    private void printError(HttpURLConnection con) throws Exception {
        // The message starts as the HTTP status. It is replaced by H2O's own text when the error
        // body is a JSON object with one, and gets the raw body appended when the body does not
        // parse as JSON.
        String msg = "H2O request failed: HTTP " + con.getResponseCode();
        InputStream es = con.getErrorStream();
        if(es!=null) {
            String text = new String(es.readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject err = (JSONObject)new JSONParser().parse(text);
                // msg is preferred; exception_msg is used only when msg is absent.
                Object m = err.get("msg")!=null ? err.get("msg") : err.get("exception_msg");
                if(m!=null)
                    msg = m.toString();
            } catch(Exception e) {
                msg += " " + text;
            }
        }
        SFIToolkit.errorln(msg);
    }

    /**
     * Sends a request to the cluster
     * @param path request path, e.g. /3/Frames
     * @param method GET, POST or DELETE
     * @param params parameters, sent as their text; may be null
     * @param file a local file sent as the body of /3/PostFile; may be null
     * @return the parsed reply; null after printing H2O's message
     */
    public JSONObject doH2ORequest(String path, String method, Map<String, Object> params, String file) {
        try {
            HttpURLConnection con;
            if(file!=null) {
                // A boundary taken from nanoTime differs from call to call, which makes it
                // unlikely to appear inside the file's bytes.
                String boundary = "----sth2o" + System.nanoTime();
                con = (HttpURLConnection)new URL(url + path).openConnection();
                con.setRequestMethod(method);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try(OutputStream os = con.getOutputStream()) {
                    // A single part named "file", whose filename is only the last component of the
                    // local path.
                    os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + new File(file).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    // Streams the file into the request without holding it all in memory.
                    Files.copy(new File(file).toPath(), os);
                    // The closing boundary, with its trailing "--", ends the multipart body.
                    os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            else {
                con = open(path, method, params);
            }
            // For 4xx and 5xx replies getInputStream would throw, so these replies are read
            // through the error stream in printError instead.
            if(con.getResponseCode()>=400) {
                printError(con);
                return null;
            }
            try(InputStream is = con.getInputStream()) {
                // The reply must be a JSON object. An empty body, an array or a scalar throws, and
                // the catch below turns that into a printed message and null.
                return (JSONObject)new JSONParser().parse(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch(Exception e) {
            // Network, I/O, parse and cast failures all end here alike.
            SFIToolkit.errorln("H2O request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the body of a reply to a file
     * @param req request path with its query
     * @param method GET or POST
     * @param file the file to write
     * @return 0 if success; error code otherwise
     */
    public int doH2OExport(String req, String method, String file) {
        try {
            // No parameters are passed, so req must already carry its own query string.
            HttpURLConnection con = open(req, method, null);
            if(con.getResponseCode()>=400) {
                printError(con);
                return 198;
            }
            try(InputStream is = con.getInputStream()) {
                // REPLACE_EXISTING overwrites any file already at that path.
                Files.copy(is, new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return 0;
        } catch(Exception e) {
            SFIToolkit.errorln("H2O request failed: " + e.getMessage());
            return 198;
        }
    }
}
