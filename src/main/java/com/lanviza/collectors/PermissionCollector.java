/*
 * Queues the phone's signal level as a single attribute on each tick. The level is read fresh from
 * TelephonyManager, and no state is kept between ticks.
 */
package com.lanviza.collectors;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone signal: the signal level (0..4, -1 when unknown). Added only when READ_PHONE_STATE is
 * granted.
 */
public class PermissionCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 5;
    private final EventQueue queue;
    private final TelephonyManager telephonyManager;

    public PermissionCollector(EventQueue queue, TelephonyManager telephonyManager) {
        this.queue = queue;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void collect() {
        // When getSignalStrength gives null the level becomes -1 instead of the tick failing.
        SignalStrength strength = telephonyManager.getSignalStrength();

        Map<String, Object> attributes = new HashMap<String, Object>(1);
        attributes.put("level", strength == null ? -1 : strength.getLevel());
        queue.add(new SessionEvent(EVENT_TYPE, attributes));
    }
}
