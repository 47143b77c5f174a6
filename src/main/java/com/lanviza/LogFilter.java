/*
 * Container for the callback that decides which log lines are recorded.
 */
package com.lanviza;

public class LogFilter {
    /**
     * Returns false for a log line that must not be recorded.
     */
    public interface LogFilterCallback {
        boolean accept(String procname, String tag, String message);
    }
}
