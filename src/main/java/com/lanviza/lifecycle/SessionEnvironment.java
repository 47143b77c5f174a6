/*
 * Read-only view of the current session and app: crash and recorder state, session identity, name,
 * start time and active flag, server URL, token, bundle details, device info and the options.
 */
package com.lanviza.lifecycle;

import com.lanviza.ScreenRecorderState;
import com.lanviza.config.DisplayConfig;

import org.json.JSONObject;

/**
 * What the SDK's parts may read of the running session and the app.
 */
public interface SessionEnvironment {
    boolean isCrashHandling();
    ScreenRecorderState getState();
    String getFilesDirPath();
    JSONObject getDeviceInfo();
    boolean isSessionActive();
    long getSessionStartTime();
    String getSessionIdentifier();
    String getSessionName();
    String getServiceUrl();
    String getUserIdentity();
    String getApiToken();
    String getPlatform();
    String getBundleVersion();
    String getBundleShortVersion();
    String getBundleDisplayName();
    String getBundleIdentifier();
    String getTesterId();
    DisplayConfig getOptions();
}
