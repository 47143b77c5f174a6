/*
 * On each tick takes the current battery broadcast and queues the attributes
 * BatteryReceiver.readBattery builds from it. No receiver is ever registered, so nothing needs
 * unregistering.
 */
package com.lanviza.collectors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanviza.BatteryReceiver;
import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

/**
 * The battery's level and state, read each tick from the sticky battery broadcast of the running
 * application.
 */
public class BatteryCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 7;
    private final EventQueue queue;

    public BatteryCollector(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void collect() {
        // With a null receiver registerReceiver only returns the last sticky intent, or null when
        // there is none, and then the tick queues nothing.
        Intent battery = currentApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            queue.add(new SessionEvent(EVENT_TYPE, BatteryReceiver.readBattery(battery)));
        }
    }

    /**
     * Finds the application through reflection on ActivityThread, so no Context has to be passed
     * in; a failure becomes an IllegalStateException, which CollectorTask catches and logs.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
