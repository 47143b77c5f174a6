/*
 * Each tick fills a fresh ActivityManager.MemoryInfo with the device-wide figures. It then asks
 * for this process's own Debug.MemoryInfo and queues both in one event.
 */
package com.lanviza.collectors;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory: the device's free and total memory and the app's own use (PSS, in KB).
 */
public class ProcessCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 4;
    private final EventQueue queue;
    private final ActivityManager activityManager;

    public ProcessCollector(EventQueue queue, ActivityManager activityManager) {
        this.queue = queue;
        this.activityManager = activityManager;
    }

    @Override
    public void collect() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo writes into the passed object; availMem and totalMem are in bytes, while
        // pss below is in KB.
        activityManager.getMemoryInfo(info);

        Map<String, Object> attributes = new HashMap<String, Object>(4);
        attributes.put("availMem", info.availMem);
        attributes.put("totalMem", info.totalMem);
        attributes.put("lowMemory", info.lowMemory);

        Debug.MemoryInfo[] own = activityManager.getProcessMemoryInfo(new int[]{Process.myPid()});
        // The pss key is left out when the per-process info comes back null or empty, so readers
        // must allow for its absence.
        if (own != null && own.length > 0 && own[0] != null) {
            attributes.put("pss", own[0].getTotalPss());
        }

        queue.add(new SessionEvent(EVENT_TYPE, attributes));
    }
}
