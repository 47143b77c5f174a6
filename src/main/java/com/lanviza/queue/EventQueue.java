/*
 * Buffers session events and routes them by a three-way state. Before either setter is called,
 * events only pile up in memory; setOnline lets flush post them as one JSON array through the
 * endpoint client; setOffline, which a failed send also reaches, appends them as JSON lines to a
 * file. add, the setters and store share the pending list under the object's lock, while flush
 * takes its snapshot under the lock but sends outside it. The client, state, options and storage
 * dir must be set before flush or store do anything.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.LogTag;
import com.lanviza.ScreenRecorderState;
import com.lanviza.SessionEvent;
import com.lanviza.api.ApiClient;
import com.lanviza.api.NetworkUtils;
import com.lanviza.config.DisplayConfig;
import com.lanviza.request.ResponseCallback;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a session's events. Online, each flush sends the held events to the session's endpoint;
 * offline, events go to a file in the storage dir that OfflineSessions uploads at a later start.
 * Until the session's start is answered the queue is neither and keeps events in memory.
 */
public class EventQueue {
    /**
     * File names are this prefix followed by the queue's creation time in milliseconds, so each
     * queue writes its own file.
     */
    public static final String OFFLINE_PREFIX = "lanviza-offline.";

    private final List<SessionEvent> pending = new ArrayList<SessionEvent>();
    /**
     * Fixed at construction, so every store of this queue appends to the same file.
     */
    private final long id = System.currentTimeMillis();
    /**
     * Both flags are false until the first setOnline or setOffline call, and the setters keep them
     * from both being true.
     */
    private boolean online = false;
    private boolean offline = false;
    private boolean closed = false;
    private DisplayConfig options;
    private ScreenRecorderState sessionState;
    private ApiClient endpointClient;
    private String storageDir;

    public synchronized void add(SessionEvent event) {
        if (closed || event == null) {
            return;
        }

        pending.add(event);

        // While offline, every added event goes straight to the file, so memory holds only what a
        // failed write left behind.
        if (offline) {
            store();
        }
    }

    public void flush() {
        List<SessionEvent> batch;
        String token;
        ApiClient client;

        synchronized (this) {
            // A missing state or a null token both stop the flush, and the events stay pending.
            token = sessionState == null ? null : sessionState.getSessionToken();
            client = endpointClient;
            // The fields are read here under the lock, so the send below works with one consistent
            // client and token.
            if (!online || closed || client == null || token == null || pending.isEmpty()) {
                return;
            }
            // With data-only-wifi, events wait in memory while the device is not on wifi.
            if (options != null && options.isDataOnlyWifiEnabled() && !NetworkUtils.isWifiOn()) {
                return;
            }
            // Snapshot, then clear: events added while the request is in flight land in the
            // emptied list and are not sent twice.
            batch = new ArrayList<SessionEvent>(pending);
            pending.clear();
        }

        final List<SessionEvent> sent = batch;
        client.sendEvents(token, toJson(batch).toString(), new ResponseCallback() {
            @Override
            public void onFailure(Throwable fail, String url) {
                Log.v(LogTag.TAG, "Could not send events, event queue goes offline");
                synchronized (EventQueue.this) {
                    // The failed batch is re-inserted at index 0 so it keeps its place ahead of
                    // newer events. For example, batch [a,b] plus a later c gives [a,b,c], which
                    // setOffline then writes in that order.
                    pending.addAll(0, sent);
                }
                setOffline();
            }
        });
    }

    /**
     * Sends what is held, then takes no more events.
     */
    public void close() {
        // Flush runs before closing because flush returns at once after closed is set.
        flush();
        synchronized (this) {
            closed = true;
        }
    }

    public synchronized void setOnline() {
        online = true;
        offline = false;
    }

    public synchronized void setOffline() {
        online = false;
        offline = true;
        // Anything held in memory, including a re-queued failed batch, is written now.
        store();
    }

    public synchronized void setOptions(DisplayConfig options) {
        this.options = options;
    }

    public synchronized void setSessionState(ScreenRecorderState state) {
        sessionState = state;
    }

    public synchronized void setEndpointClient(ApiClient client) {
        endpointClient = client;
    }

    public synchronized void setStorageDir(String dir) {
        storageDir = dir;
    }

    /**
     * Appends the held events to this queue's offline file, one JSON object a line.
     */
    private void store() {
        // Both callers, add and setOffline, hold the lock. With no storage dir the events stay in
        // memory.
        if (storageDir == null || pending.isEmpty()) {
            return;
        }

        try {
            FileOutputStream out = new FileOutputStream(new File(storageDir, OFFLINE_PREFIX + id), true);
            for (SessionEvent event : pending) {
                out.write((event.toJson().toString() + "\n").getBytes("UTF-8"));
            }
            out.close();
            // The list is cleared only after every line is written; if a write throws, the events
            // stay pending for the next store.
            pending.clear();
        } catch (Exception e) {
            Log.e(LogTag.TAG, "Could not store offline events", e);
        }
    }

    private static JSONArray toJson(List<SessionEvent> events) {
        JSONArray array = new JSONArray();
        for (SessionEvent event : events) {
            // An event whose toJson throws is left out of the batch, while the others still go.
            try {
                array.put(event.toJson());
            } catch (Exception e) {
            }
        }
        return array;
    }
}
