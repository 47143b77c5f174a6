/*
 * Queues on each tick whether wifi is enabled. While it is, and connection info exists, the event
 * also carries the RSSI, its level and the link speed.
 */
package com.lanviza.collectors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Wifi: on or off, and the connection's signal (RSSI in dBm, level 0..4) and link speed.
 */
public class WifiCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 6;
    private final EventQueue queue;
    private final WifiManager wifiManager;

    public WifiCollector(EventQueue queue, WifiManager wifiManager) {
        this.queue = queue;
        this.wifiManager = wifiManager;
    }

    @Override
    public void collect() {
        Map<String, Object> attributes = new HashMap<String, Object>(4);
        boolean enabled = wifiManager.isWifiEnabled();
        attributes.put("enabled", enabled);

        WifiInfo info = wifiManager.getConnectionInfo();
        // When wifi is off the three signal keys are absent rather than zero, so readers must
        // check for them.
        if (enabled && info != null) {
            attributes.put("rssi", info.getRssi());
            attributes.put("level", WifiManager.calculateSignalLevel(info.getRssi(), 5));
            // WifiInfo gives the link speed in Mbps.
            attributes.put("linkSpeed", info.getLinkSpeed());
        }
        queue.add(new SessionEvent(EVENT_TYPE, attributes));
    }
}
