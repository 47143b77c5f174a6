/*
 * Runs on the timer thread, which stamps the send time and posts a ping Runnable to the main
 * looper. The main thread clears the stamp when it gets to the ping. Each tick turns the age of a
 * still-pending stamp into the queued "blocked" figure, so only one ping is ever outstanding.
 */
package com.lanviza.collectors;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the main thread for ANRs: each tick posts a ping to it and queues how long the previous
 * ping has been waiting. Once that passes 5 s the reading is an ANR and carries the main thread's
 * stack.
 */
public class ActivityCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 11;
    static final long ANR_MS = 5000;
    private final EventQueue queue;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no ping is waiting; volatile because the timer thread writes it and the main thread
     * clears it.
     */
    private volatile long pingSentAt = -1;

    private final Runnable ping = new Runnable() {
        @Override
        public void run() {
            pingSentAt = -1;
        }
    };

    public ActivityCollector(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void collect() {
        // Uptime stops in deep sleep, so a sleeping device does not read as a blocked main thread.
        long now = SystemClock.uptimeMillis();
        long sent = pingSentAt;
        long blocked = sent < 0 ? 0 : now - sent;

        Map<String, Object> attributes = new HashMap<String, Object>(3);
        attributes.put("blocked", blocked);
        attributes.put("anr", blocked >= ANR_MS);
        if (blocked >= ANR_MS) {
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement e : Looper.getMainLooper().getThread().getStackTrace()) {
                stack.append(e).append('\n');
            }
            attributes.put("stack", stack.toString());
        }
        queue.add(new SessionEvent(EVENT_TYPE, attributes));

        // A new ping goes out only after the previous one ran, so a stuck main thread keeps its
        // first send time; e.g. sent at 1000 and still pending at 7000 gives blocked 6000, which
        // is at least ANR_MS.
        if (sent < 0) {
            pingSentAt = now;
            mainHandler.post(ping);
        }
    }
}
