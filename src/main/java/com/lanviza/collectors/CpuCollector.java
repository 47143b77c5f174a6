/*
 * Each tick turns the change in the process's CPU ticks and in wall time since the previous tick
 * into a percentage and queues it with the newest outside sample. addSample may come from any
 * thread, so the sample list has its own lock, which collect also takes before it reads and clears
 * the list.
 */
package com.lanviza.collectors;

import android.os.SystemClock;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's share of the CPU since the last tick, read from /proc/self/stat (user + system time
 * in clock ticks of 10 ms), across all cores. Samples other parts add go out with the next tick.
 */
public class CpuCollector implements CollectorTask.Collector {
    private static final int EVENT_TYPE = 1;
    private final EventQueue queue;
    /**
     * Dividing by the core count means one fully busy core on a four-core device reads about 25.
     */
    private final int cores = Runtime.getRuntime().availableProcessors();
    private final List<int[]> samples = new ArrayList<int[]>();
    private long lastCpuTicks;
    private long lastWallMs;

    public CpuCollector(EventQueue queue) {
        this.queue = queue;
        // The baseline is taken at construction, so the first tick covers the time since then.
        lastCpuTicks = readCpuTicks();
        lastWallMs = SystemClock.elapsedRealtime();
    }

    /**
     * A usage figure measured elsewhere (source 0 is the screen recorder), in percent.
     */
    public void addSample(int source, int usage) {
        synchronized (samples) {
            samples.add(new int[]{source, usage});
        }
    }

    @Override
    public void collect() {
        long ticks = readCpuTicks();
        long now = SystemClock.elapsedRealtime();
        long wall = now - lastWallMs;

        int usage = 0;
        if (ticks >= 0 && lastCpuTicks >= 0 && wall > 0) {
            // e.g. 50 ticks over 1000 ms on 4 cores gives 50*10*100/(1000*4) = 12 after integer
            // division. A -1 reading on either side, or no elapsed time, leaves 0, and the value
            // is capped at 100.
            usage = (int) Math.min(100, (ticks - lastCpuTicks) * 10 * 100 / (wall * cores));
        }
        lastCpuTicks = ticks;
        lastWallMs = now;

        Map<String, Object> attributes = new HashMap<String, Object>(2);
        attributes.put("cpu", usage);
        synchronized (samples) {
            if (!samples.isEmpty()) {
                // Only the newest sample goes out; older ones from the same tick are dropped by
                // the clear.
                int[] last = samples.get(samples.size() - 1);
                attributes.put("source", last[0]);
                attributes.put("sample", last[1]);
                samples.clear();
            }
        }
        queue.add(new SessionEvent(EVENT_TYPE, attributes));
    }

    /**
     * -1 when the stat file cannot be read.
     */
    static long readCpuTicks() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"));
            String line = reader.readLine();
            reader.close();
            // The process name in parentheses may hold spaces; fields are counted after it.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException e) {
            return -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
