/*
 * Keeps the UID's byte counters from the previous tick and queues the differences each tick. It
 * also queues the time since the session started, as SessionEnvironment reports it.
 */
package com.lanviza.collectors;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.SessionEvent;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Network traffic: bytes the app received and sent since the last tick, stamped with the time
 * into the session.
 */
public class SensorCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 9;
    private final EventQueue queue;
    private final SessionEnvironment environment;
    private final int uid = Process.myUid();
    private long lastRx;
    private long lastTx;

    public SensorCollector(EventQueue queue, SessionEnvironment environment) {
        this.queue = queue;
        this.environment = environment;
        // The baseline is read at construction, so the first tick counts only traffic since then.
        lastRx = TrafficStats.getUidRxBytes(uid);
        lastTx = TrafficStats.getUidTxBytes(uid);
    }

    @Override
    public void collect() {
        // The counters are cumulative for the UID, so e.g. a previous 1000 and a current 1500 give
        // rx 500.
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);

        Map<String, Object> attributes = new HashMap<String, Object>(3);
        // UNSUPPORTED (-1) on either side gives 0.
        attributes.put("rx", rx < 0 || lastRx < 0 ? 0 : rx - lastRx);
        attributes.put("tx", tx < 0 || lastTx < 0 ? 0 : tx - lastTx);
        // Taken with System.currentTimeMillis, the clock the session start time must also use for
        // the difference to mean anything.
        attributes.put("elapsed", System.currentTimeMillis() - environment.getSessionStartTime());
        // The new readings become the baseline even when they are -1, so the tick after an
        // unsupported reading also reports 0.
        lastRx = rx;
        lastTx = tx;
        queue.add(new SessionEvent(EVENT_TYPE, attributes));
    }
}
