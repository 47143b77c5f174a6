package com.lanviza.log;

/**
 * Receives the app's log lines from a LogReader.
 */
public interface LogListener {
    /**
     * timestamp is in milliseconds since the epoch.
     */
    void onLogLine(long timestamp, String procname, String tag, String message);

    /**
     * The reader could not read (or stopped reading) the log.
     */
    void onFallback();
}
