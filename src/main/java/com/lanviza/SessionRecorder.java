/*
 * Keeps two flags. goOffline, at most once per install and never after stop, queues a type-16
 * event whose attributes describe the session: type 19, API token, start time, bundle ids and
 * device data. install clears the offline flag, so a later loss of connection queues the
 * description again.
 */
package com.lanviza;

import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Records what makes a session readable later. When the server cannot be reached it queues the
 * session's description (app, device, start time) so the offline file can be uploaded as a
 * session at a later start.
 */
public class SessionRecorder {
    private final SessionEnvironment environment;
    private final EventQueue queue;
    private boolean offline = false;
    private boolean stopped = false;

    public SessionRecorder(SessionEnvironment environment, EventQueue queue) {
        this.environment = environment;
        this.queue = queue;
    }

    public void install() {
        offline = false;
    }

    public void goOffline() {
        // Only the first goOffline after install, and before stop, queues anything; later calls
        // return here.
        if (offline || stopped) {
            return;
        }
        offline = true;

        Map<String, Object> session = new HashMap<String, Object>();
        session.put("type", 19);
        session.put("apiToken", environment.getApiToken());
        session.put("startTime", environment.getSessionStartTime());
        session.put("bundleIdentifier", environment.getBundleIdentifier());
        session.put("bundleVersion", environment.getBundleVersion());
        // String.valueOf gives "null" for a null device info instead of throwing.
        session.put("deviceData", String.valueOf(environment.getDeviceInfo()));
        queue.add(new SessionEvent(16, session));
    }

    public void stop() {
        stopped = true;
    }
}
