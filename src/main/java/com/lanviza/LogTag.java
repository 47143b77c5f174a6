/*
 * Shared log tag; ApiClient and OfflineSessions log under it.
 */
package com.lanviza;

/**
 * The tag every SDK log line is written under.
 */
public class LogTag {
    public static final String TAG = "LanviZa";
}
