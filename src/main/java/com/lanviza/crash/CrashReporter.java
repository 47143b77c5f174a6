/*
 * Persists and uploads crash reports. reportCrash turns a Throwable into a JSON record with
 * timestamp, message and stack trace, writes it to a file in the trace directory, then passes it
 * to ApiClient together with that file. sendSavedTraces scans the same directory for files left
 * behind and hands each to the same upload call. Both paths depend on the name prefix and JSON
 * layout chosen in saveTrace.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTag;
import com.lanviza.api.ApiClient;
import com.lanviza.network.TraceFile;
import com.lanviza.viewtree.FileUtils;
import com.lanviza.viewtree.PrefixFilter;
import com.lanviza.viewtree.StackTraceUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports crashes to the API.
 */
public class CrashReporter {
    private final ApiClient uploader;
    /**
     * May be null, which turns off both saving and resending; reportCrash then uploads with a null
     * TraceFile.
     */
    private final String traceDir;

    public CrashReporter(ApiClient uploader, String traceDir) {
        this.uploader = uploader;
        this.traceDir = traceDir;
    }

    private static void logDebug(String message) {
        Log.v(LogTag.TAG, message);
    }

    /**
     * The file name joins the prefix, session token and current time in milliseconds, so two
     * crashes in one session get separate files unless they fall in the same millisecond. The
     * content wraps data with its token so the resend path can recover both.
     */
    private TraceFile saveTrace(String sessionToken, JSONObject data) throws JSONException {
        // Save to a file

        if (traceDir == null) {
            return null;
        }

        TraceFile f = new TraceFile(traceDir + "/lanviza-stacktrace." + sessionToken + "." + System.currentTimeMillis());
        JSONObject fileData = new JSONObject();
        fileData.put("sessionToken", sessionToken);
        fileData.put("data", data);
        FileUtils.writeFile(f, fileData.toString().getBytes());

        Log.i(LogTag.TAG, "Saved stack trace to " + f.getAbsolutePath());
        return f;
    }

    private static void logError(String message, Throwable e) {
        Log.e(LogTag.TAG, message, e);
    }

    /**
     * An empty listing, a failed listing and a thrown exception all end as null, so the caller
     * tests only for null; File.list itself returns null when the directory does not exist.
     */
    private String[] findTraces() {

        Log.v(LogTag.TAG, "Absolute path: " + traceDir);
        if (traceDir == null) {
            return null;
        }

        try {
            File dir = new File(traceDir + "/");
            PrefixFilter filter = new PrefixFilter("lanviza-stacktrace");
            String[] children = dir.list(filter);

            if (children != null && children.length > 0) {
                logDebug("Found " + children.length + " traces");
                return children;
            } else {
                logDebug("No previous stack traces found");
            }

        } catch (Exception e) {
            logError("Can't send old exceptions", e);
        }

        return null;
    }

    public void sendSavedTraces() {
        String[] children = findTraces();
        if (children == null) {
            return;
        }

        // Each file has its own try, so an unreadable or malformed file is logged and the loop
        // moves on. A file without sessionToken is only logged and is not passed to the uploader.
        for (String child : children) {
            try {
                Log.v(LogTag.TAG, "Sending " + child);
                File file = new File(traceDir + "/" + child);
                String str = FileUtils.readFile(file);
                logDebug("Read this from file: '" + str + "'");
                JSONObject obj = new JSONObject(str);
                if (!obj.has("sessionToken")) {
                    logDebug("NO SESSION TOKEN IN " + child);
                } else {
                    logDebug("Sending crash report with sessionToken " + obj.getString("sessionToken"));
                    uploader.sendCrashReport(obj.getString("data"), obj.getString("sessionToken"), new TraceFile(file.getAbsolutePath()));
                }
            } catch (Exception e) {
                logError("Could not read stack trace data from " + child, e);
            }
        }
    }


    public void reportCrash(String sessionToken, Throwable ex) {
        try {
            // Make the report
            String stackTrace = StackTraceUtils.getStackTrace(ex);
            String message = StackTraceUtils.extractMessage(stackTrace);
            JSONObject data = new JSONObject();
            // Stored in seconds, not milliseconds: 12,345 ms becomes 12 by integer division.
            data.put("timestamp", System.currentTimeMillis() / 1000);
            data.put("message", message);
            data.put("stackTrace", stackTrace);

            // Save to a file in case we fail to send
            TraceFile traceFile = saveTrace(sessionToken, data);

            // Send to the API
            Log.i(LogTag.TAG, "Sending crash " + data.toString());
            // As on the resend path, the saved file is deleted once the report reached the server.
            uploader.sendCrashReport(data.toString(), sessionToken, traceFile);
        } catch (JSONException e) {
            Log.e(LogTag.TAG, "Ouch! JSON Exception", e);
        }
    }


}
