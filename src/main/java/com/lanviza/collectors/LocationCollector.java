/*
 * Asks every enabled provider for its last known fix, keeps the one with the smallest accuracy
 * radius and queues its latitude, longitude and accuracy. With no enabled provider or no fix, the
 * tick queues no event.
 */
package com.lanviza.collectors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The last known position of the best provider that has one. Without a location permission the
 * lookup throws and the tick queues nothing.
 */
public class LocationCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 12;
    private final EventQueue queue;
    private final LocationManager locationManager;

    public LocationCollector(EventQueue queue, LocationManager locationManager) {
        this.queue = queue;
        this.locationManager = locationManager;
    }

    @Override
    public void collect() {
        Location best = null;
        // getProviders(true) lists only enabled providers; a SecurityException thrown here or
        // below reaches CollectorTask, which logs it.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Accuracy is a radius in metres, so smaller is better; on equal values the fix found
            // first is kept.
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }

        if (best != null) {
            Map<String, Object> attributes = new HashMap<String, Object>(3);
            attributes.put("lat", best.getLatitude());
            attributes.put("lon", best.getLongitude());
            attributes.put("accuracy", best.getAccuracy());
            queue.add(new SessionEvent(EVENT_TYPE, attributes));
        }
    }
}
