/*
 * Serves as the session timer's task: the timer thread calls run, which copies the collector list
 * under this object's lock and then calls each collector outside it. add, pause and resume may
 * come from any thread.
 */
package com.lanviza.collectors;

import android.util.Log;

import com.lanviza.LogTag;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Runs every added collector once per tick of the session timer. While paused a tick does nothing;
 * after stop no tick runs again.
 */
public class CollectorTask extends TimerTask {

    /**
     * One reading: looks at its Android service and queues what it saw.
     */
    public interface Collector {
        void collect();
    }

    private final List<Collector> collectors = new ArrayList<Collector>();
    /**
     * Volatile because pause and resume are called from threads other than the timer's.
     */
    private volatile boolean paused = false;

    public synchronized void add(Collector collector) {
        collectors.add(collector);
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }

        List<Collector> list;
        synchronized (this) {
            // The copy lets collectors run without the lock held and keeps an add during a tick
            // from disturbing the loop.
            list = new ArrayList<Collector>(collectors);
        }

        // A failing collector costs only its own reading for this tick.
        for (Collector collector : list) {
            try {
                collector.collect();
            } catch (Throwable e) {
                Log.v(LogTag.TAG, "Collector " + collector + " failed: " + e);
            }
        }
    }

    public void stop() {
        // TimerTask.cancel stops later ticks; a tick already running still finishes.
        cancel();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
