/*
 * Reads the active network on each tick and queues whether it is connected and its type name, such
 * as WIFI or MOBILE.
 */
package com.lanviza.collectors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection the app's process uses now: its kind (wifi, mobile...) or none.
 */
public class ProcessInfoCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 10;
    private final EventQueue queue;
    private final ConnectivityManager connectivityManager;

    public ProcessInfoCollector(EventQueue queue, ConnectivityManager connectivityManager) {
        this.queue = queue;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void collect() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        Map<String, Object> attributes = new HashMap<String, Object>(2);
        // With no active network, info is null; connected is then false and kind is "none", and
        // the tick does not fail.
        attributes.put("connected", info != null && info.isConnected());
        attributes.put("kind", info == null ? "none" : info.getTypeName());
        queue.add(new SessionEvent(EVENT_TYPE, attributes));
    }
}
