/*
 * Every request goes through submit, which queues a task on one static single-thread executor
 * shared by all instances, so requests run in submission order. The task POSTs the params
 * form-encoded, or as multipart when files are attached. It then calls onResponse for 2xx or
 * onFailure otherwise, and onReady last. Crash sends can block the caller for a bounded time
 * through waitIfCrashing.
 */
package com.lanviza.api;

import android.util.Log;

import com.lanviza.LogTag;
import com.lanviza.crash.CrashHandler;
import com.lanviza.network.TraceFile;
import com.lanviza.request.EventBuilder;
import com.lanviza.request.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Talks to one server address over HTTP. Requests run one after another on a worker thread and
 * their callbacks run there too.
 */
public class ApiClient {
    /**
     * A daemon thread, so a pending request never keeps the process from exiting; with one thread,
     * callbacks also run one at a time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "lanviza-api");
            t.setDaemon(true);
            return t;
        }
    });

    private final String baseUrl;

    public ApiClient(String baseUrl) {
        // A trailing slash is added when missing, so a base of "api" with path "events" gives
        // "api/events", not "apievents".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public void startSession(EventBuilder map, ResponseCallback cb) {
        post("startSession", map, cb);
    }

    public void sendUserData(EventBuilder map, ResponseCallback cb) {
        post("userData", map, cb);
    }

    /**
     * A crash sent while the crash handler runs waits (a bounded time) for the upload, since the
     * process ends right after.
     */
    public void sendCrash(EventBuilder map, ResponseCallback cb) {
        // Blocks only while CrashHandler reports a crash in progress; otherwise it returns at once
        // like post.
        waitIfCrashing(submit("crash", map, cb));
    }

    public void sendBuildInfo(EventBuilder map, ResponseCallback cb) {
        post("buildInfo", map, cb);
    }

    /**
     * A saved trace file is deleted once the server took the report.
     */
    public void sendCrashReport(String data, String sessionToken, final TraceFile traceFile) {
        EventBuilder map = new EventBuilder();
        map.put("data", data);
        map.put("sessionToken", sessionToken);
        // On failure the trace file is left in place.
        waitIfCrashing(submit("crashReport", map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (traceFile != null) {
                    traceFile.delete();
                }
            }
        }));
    }

    public void sendEvents(String sessionToken, String events, ResponseCallback cb) {
        EventBuilder map = new EventBuilder();
        map.put("sessionToken", sessionToken);
        map.put("events", events);
        post("events", map, cb);
    }

    public void sendOfflineSession(String session, ResponseCallback cb) {
        EventBuilder map = new EventBuilder();
        map.put("session", session);
        post("offlineSession", map, cb);
    }

    /**
     * Returns at once; the request and its callback run later on the worker thread.
     */
    public void post(String path, EventBuilder map, ResponseCallback cb) {
        submit(path, map, cb);
    }

    private Future<?> submit(final String path, final EventBuilder map, final ResponseCallback cb) {
        return worker.submit(new Runnable() {
            @Override
            public void run() {
                execute(baseUrl + path, map, cb);
            }
        });
    }

    private static void waitIfCrashing(Future<?> future) {
        if (!CrashHandler.isHandlingCrash()) {
            return;
        }

        try {
            // Waits at most 5 seconds; a timeout, interruption or failure is swallowed so crash
            // handling goes on.
            future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    private static void execute(String url, EventBuilder map, ResponseCallback cb) {
        String body = null;
        Throwable failure = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // These timeouts bound how long one request holds the only worker, and so how long
            // every queued request behind it waits.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            byte[] payload;
            if (map.hasFiles()) {
                // nanoTime in the boundary makes a clash with body bytes unlikely.
                String boundary = "lanviza" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                payload = multipart(map, boundary);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                payload = formEncode(map.getParams()).getBytes("UTF-8");
            }

            OutputStream out = conn.getOutputStream();
            out.write(payload);
            out.close();

            int code = conn.getResponseCode();
            // Codes of 400 and up carry their body on the error stream; a null stream reads as "".
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : read(in);
            conn.disconnect();

            // Only 2xx counts as success: a 302 becomes the failure "HTTP 302".
            if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
                body = text;
            } else {
                failure = new IOException("HTTP " + code);
            }
        } catch (Throwable e) {
            // Any throwable, such as a bad URL or an I/O error, becomes the failure handed to the
            // callback instead of escaping the worker.
            failure = e;
        }

        if (cb == null) {
            return;
        }

        try {
            if (failure == null) {
                cb.onResponse(body);
            } else {
                Log.v(LogTag.TAG, "Request to " + url + " failed: " + failure);
                cb.onFailure(failure, url);
            }
        } catch (Throwable e) {
            // A throwing callback is logged, not rethrown, so the worker keeps serving the queue.
            Log.e(LogTag.TAG, "Response handler failed", e);
        } finally {
            // onReady runs after every outcome, including a throwing handler.
            cb.onReady();
        }
    }

    /**
     * Joins pairs with & in map order, each side URL-encoded as UTF-8: key "a b" with value "x&y"
     * gives "a+b=x%26y".
     */
    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] multipart(EventBuilder map, String boundary) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        for (Map.Entry<String, String> e : map.getParams().entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write(e.getValue().getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }

        for (EventBuilder.FilePart f : map.getFiles()) {
            // File parts follow all text fields, each with its filename and type, and the stream
            // is copied in 8 KB chunks.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.key + "\"; filename=\"" + f.fileName
                + "\"\r\nContent-Type: " + f.contentType + "\r\n\r\n").getBytes("UTF-8"));
            byte[] buf = new byte[8192];
            int n;
            while ((n = f.stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.write("\r\n".getBytes("UTF-8"));
        }

        // The closing boundary ends in two dashes, marking the end of the body.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads until end of stream, closes it and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
