/*
 * Subclasses implement read and close. start runs read on a daemon thread, and each line goes
 * through deliver, which checks the paused and stopped flags. shutdown sets stopped, calls close
 * to unblock a waiting read and then interrupts the thread. The flags are volatile because threads
 * other than the reader set them.
 */
package com.lanviza.log;

import android.util.Log;

import com.lanviza.LogTag;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the log on its own thread and hands the app's lines to the listener. Lines read while
 * paused are dropped. When reading fails or ends before shutdown the listener's onFallback runs.
 */
public abstract class LogReader {
    protected final LogListener listener;
    private volatile boolean paused = false;
    protected volatile boolean stopped = false;
    private Thread thread;

    protected LogReader(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Reads until the log ends, fails or shutdown is called.
     */
    protected abstract void read() throws Exception;

    /**
     * Releases what read() holds open, so a blocked read returns.
     */
    protected abstract void close();

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    read();
                } catch (Throwable e) {
                    Log.v(LogTag.TAG, LogReader.this + " failed: " + e);
                }

                // shutdown sets stopped before it closes, so the read failure that close causes
                // does not trigger onFallback.
                if (!stopped) {
                    listener.onFallback();
                }
            }
        }, "lanviza-log-reader");
        // As a daemon, a reader blocked on the log never holds up the VM's exit.
        thread.setDaemon(true);
        thread.start();
    }

    protected void deliver(long timestamp, String procname, String tag, String message) {
        if (!paused && !stopped) {
            listener.onLogLine(timestamp, procname, tag, message);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void shutdown() {
        // Set before close so the reading thread sees it once its blocked read returns or throws.
        stopped = true;
        close();
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * The first part of /proc/PID/cmdline, or the pid when it cannot be read.
     */
    static String processName(int pid) {
        try {
            InputStream in = new FileInputStream("/proc/" + pid + "/cmdline");
            byte[] buf = new byte[256];
            // n is -1 for an empty file, which leaves end at 0 and falls back to the pid.
            int n = in.read(buf);
            in.close();
            int end = 0;
            // cmdline holds NUL-separated arguments, so stopping at the first NUL keeps only the
            // process name.
            while (end < n && buf[end] != 0) {
                end++;
            }
            if (end > 0) {
                return new String(buf, 0, end, "UTF-8");
            }
        } catch (Exception e) {
        }
        return String.valueOf(pid);
    }
}
