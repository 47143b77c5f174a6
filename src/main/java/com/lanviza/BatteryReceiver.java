/*
 * A broadcast receiver that handles battery change intents only. It turns the intent's extras into
 * a small map and passes it to the listener set on it. readBattery is static, so an intent
 * obtained elsewhere can be read into the same map.
 */
package com.lanviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each battery change broadcast on to its listener as attributes.
 */
public class BatteryReceiver extends BroadcastReceiver {

    public interface BatteryListener {
        void onBatteryChanged(Map attributes);
    }

    private BatteryListener listener;

    public void setListener(BatteryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener, or for any other action, the broadcast is dropped.
        if (listener != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            listener.onBatteryChanged(readBattery(intent));
        }
    }

    /**
     * Level in percent (-1 when the broadcast has none), charging state, plug, temperature in
     * tenths of a degree and voltage in mV.
     */
    public static Map<String, Object> readBattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        Map<String, Object> attributes = new HashMap<String, Object>(5);
        // The level is scaled to percent with integer division: level 45 of scale 50 gives 90. A
        // missing level or a non-positive scale gives -1, which also avoids dividing by zero.
        attributes.put("level", level < 0 || scale <= 0 ? -1 : level * 100 / scale);
        // Other missing extras fall back to an unknown status or to 0.
        attributes.put("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
        attributes.put("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        attributes.put("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
        attributes.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
        return attributes;
    }
}
