/*
 * Read-only switches and numbers for a session: one on/off flag per kind of reading or feature,
 * plus JPEG quality, video scale, screenshot interval and session length cap.
 * SessionEnvironment.getOptions hands it to the rest of the SDK.
 */
package com.lanviza.config;

/**
 * The session options as the SDK reads them; SessionOptions holds them.
 */
public interface DisplayConfig {
    boolean isLogcatEnabled();
    boolean isCpuEnabled();
    boolean isWifiEnabled();
    boolean isBatteryEnabled();
    boolean isNetworkEnabled();
    boolean isMemoryEnabled();
    boolean isPhoneSignalEnabled();
    boolean isGpsEnabled();
    boolean isVideoEnabled();
    boolean isVideoOnlyWifiEnabled();
    boolean isDataOnlyWifiEnabled();
    boolean isShakeForFeedback();
    boolean isHideUserInput();
    boolean isRecordOnBackground();
    boolean isUserInteractionEnabled();
    int getJpegQuality();
    float getVideoScale();
    long getScreenshotInterval();
    long getSessionLengthCap();
    boolean isAnrEnabled();
    boolean isInvalidateViewOnScreenshot();
}
