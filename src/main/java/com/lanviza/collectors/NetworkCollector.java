/*
 * Each tick reads four values from TelephonyManager and queues them in one event. Every reading is
 * fresh, and nothing is kept between ticks.
 */
package com.lanviza.collectors;

import android.telephony.TelephonyManager;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The mobile network: operator, SIM state and the data connection's state and activity (none of
 * these needs a permission).
 */
public class NetworkCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 8;
    private final EventQueue queue;
    private final TelephonyManager telephonyManager;

    public NetworkCollector(EventQueue queue, TelephonyManager telephonyManager) {
        this.queue = queue;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void collect() {
        Map<String, Object> attributes = new HashMap<String, Object>(4);
        attributes.put("operator", telephonyManager.getNetworkOperatorName());
        // The SIM, data state and data activity readings are TelephonyManager's int constants,
        // stored as the raw numbers.
        attributes.put("simState", telephonyManager.getSimState());
        attributes.put("dataState", telephonyManager.getDataState());
        attributes.put("dataActivity", telephonyManager.getDataActivity());
        queue.add(new SessionEvent(EVENT_TYPE, attributes));
    }
}
