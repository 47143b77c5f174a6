/*
 * Holds the settings of one recording session as plain mutable fields with defaults. OptionsParser
 * creates an instance, switches flags on and stores parsed numbers through the setters, then
 * returns it typed as DisplayConfig, whose overridden getters are the read side. The setters store
 * values as given, with no range checks or cross-field rules, so any clamping or unit conversion
 * has to happen before they are called.
 */
package com.lanviza.config;

/**
 * Session options
 */
public class SessionOptions implements DisplayConfig {

    /**
     * Default used when no video-quality option is parsed; the parser itself only ever supplies
     * 72, 48 or 32.
     */
    private int jpegQuality = 80;
    /**
     * Scale factor; the parser supplies 1.0 or 0.5, or 1 when it was built without a Context.
     */
    private float videoScale = 1.0f;
    /**
     * Every flag starts off, and the parser has no option that sets one back to false.
     */
    private boolean logcatEnabled = false;
    private boolean memoryEnabled = false;
    private boolean videoEnabled = false;
    private boolean videoOnlyWifiEnabled = false;
    private boolean dataOnlyWifiEnabled = false;
    private boolean cpuEnabled = false;
    private boolean phoneSignalEnabled = false;
    private boolean gpsEnabled = false;
    private boolean wifiEnabled = false;
    private boolean microphoneEnabled = false;
    private boolean recordAudioEnabled = false;
    private boolean batteryEnabled = false;
    private boolean networkEnabled = false;
    private boolean shakeForFeedback = false;
    private boolean videoFrontCamera = false;
    private boolean hideUserInput = false;
    private boolean invalidateViewOnScreenshot = false;
    private boolean recordOnBackground = false;
    private boolean anonymousEnabled = false;
    private boolean verifyEmailNeeded = false;
    private boolean anrEnabled = false;
    private boolean userInteractionEnabled = false;

    /**
     * Limit of the session length in milliseconds.
     */
    private long sessionLengthCap = 15 * 60 * 1000;
    /**
     * Milliseconds between screenshots, default 1000; the parser clamps its input to 500–5000, but
     * this field accepts any value.
     */
    private long screenshotInterval = 1000;

    public void setVideoScale(float scale) {
        this.videoScale = scale;
    }

    public void setJpegQuality(int quality) {
        this.jpegQuality = quality;
    }

    /**
     * -1 is the parser's value for 'unlimited'; 900,000 (15 × 60 × 1000) is both the default here
     * and the parser's fallback for an unreadable value.
     */
    public void setSessionLengthCap(long millis) {
        sessionLengthCap = millis;
    }

    public void setLogcatEnabled(boolean enabled) {
        this.logcatEnabled = enabled;
    }

    @Override
    public boolean isLogcatEnabled() {
        return this.logcatEnabled;
    }

    public void setScreenshotInterval(long interval) {
        this.screenshotInterval = interval;
    }

    public void setMemoryEnabled(boolean enabled) {
        this.memoryEnabled = enabled;
    }

    @Override
    public boolean isCpuEnabled() {
        return this.cpuEnabled;
    }

    /**
     * Set only by the video and video=wifi options; video-only-wifi on its own leaves this false.
     */
    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    @Override
    public boolean isWifiEnabled() {
        return this.wifiEnabled;
    }

    /**
     * Set by three parser options: video=wifi, video-only-wifi and data-only-wifi, the last of
     * which also sets dataOnlyWifiEnabled.
     */
    public void setVideoOnlyWifiEnabled(boolean enabled) {
        this.videoOnlyWifiEnabled = enabled;
    }

    @Override
    public boolean isBatteryEnabled() {
        return this.batteryEnabled;
    }

    /**
     * The parser never sets this without also setting videoOnlyWifiEnabled, so a parsed config
     * with this true has that true as well.
     */
    public void setDataOnlyWifiEnabled(boolean enabled) {
        this.dataOnlyWifiEnabled = enabled;
    }

    @Override
    public boolean isNetworkEnabled() {
        return this.networkEnabled;
    }

    public void setCpuEnabled(boolean enabled) {
        this.cpuEnabled = enabled;
    }

    @Override
    public boolean isMemoryEnabled() {
        return this.memoryEnabled;
    }

    public void setPhoneSignalEnabled(boolean enabled) {
        this.phoneSignalEnabled = enabled;
    }

    @Override
    public boolean isPhoneSignalEnabled() {
        return this.phoneSignalEnabled;
    }

    public void setGpsEnabled(boolean enabled) {
        this.gpsEnabled = enabled;
    }

    @Override
    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setWifiEnabled(boolean enabled) {
        this.wifiEnabled = enabled;
    }

    /**
     * Reported independently of isVideoEnabled, so a config can mark video as Wi-Fi-only while
     * video itself is off.
     */
    @Override
    public boolean isVideoOnlyWifiEnabled() {
        return videoOnlyWifiEnabled;
    }


    public void setMicrophoneEnabled(boolean enabled) {
        this.microphoneEnabled = enabled;
    }

    @Override
    public boolean isDataOnlyWifiEnabled() {
        return dataOnlyWifiEnabled;
    }


    public void setRecordAudioEnabled(boolean enabled) {
        this.recordAudioEnabled = enabled;
    }


    @Override
    public boolean isShakeForFeedback() {
        return shakeForFeedback;
    }


    public void setBatteryEnabled(boolean enabled) {
        this.batteryEnabled = enabled;
    }


    @Override
    public boolean isHideUserInput() {
        return hideUserInput;
    }

    public void setNetworkEnabled(boolean enabled) {
        this.networkEnabled = enabled;
    }

    @Override
    public boolean isRecordOnBackground() {
        return recordOnBackground;
    }

    public void setShakeForFeedback(boolean enabled) {
        this.shakeForFeedback = enabled;
    }

    @Override
    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    @Override
    public int getJpegQuality() {
        return this.jpegQuality;
    }

    public void setVideoFrontCamera(boolean enabled) {
        this.videoFrontCamera = enabled;
    }

    /**
     * Returns 1 for every quality when the parser was built without a Context.
     */
    @Override
    public float getVideoScale() {
        return this.videoScale;
    }

    public void setHideUserInput(boolean enabled) {
        this.hideUserInput = enabled;
    }

    @Override
    public long getScreenshotInterval() {
        return this.screenshotInterval;
    }

    public void setRecordOnBackground(boolean flag) {
        recordOnBackground = flag;
    }

    /**
     * May return -1, the parser's marker for an unlimited session; a negative result is that
     * marker, not a duration.
     */
    @Override
    public long getSessionLengthCap() {
        return this.sessionLengthCap;
    }

    public void setAnonymousEnabled(boolean enabled) {
        anonymousEnabled = enabled;
    }

    @Override
    public boolean isAnrEnabled() {
        return anrEnabled;
    }

    public void setVerifyEmailNeeded(boolean needed) {
        verifyEmailNeeded = needed;
    }

    @Override
    public boolean isInvalidateViewOnScreenshot() {
        return invalidateViewOnScreenshot;
    }

    public void setAnrEnabled(boolean enabled) {
        anrEnabled = enabled;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        userInteractionEnabled = enabled;
    }

    public void setInvalidateViewOnScreenshot(boolean b) {
        invalidateViewOnScreenshot = b;
    }


    /**
     * The string lists most fields but leaves out videoScale, videoFrontCamera and
     * invalidateViewOnScreenshot, and prints verifyEmailNeeded under the label
     * testerEmailVerifyNeeded. Values are positional, so adding a field means adding a format
     * specifier and an argument at the same position.
     */
    @Override
    public String toString() {
        return String.format("Options{jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, videoEnabled=%b, videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, cpuEnabled=%b, phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, microphoneEnabled=%b, batteryEnabled=%b, networkEnabled=%b, sessionLengthCap=%d,screenshotInterval=%d, shakeForFeedback=%b, hideUserInput=%b, recordOnBackground=%b, anonymousEnabled=%b, testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b, userInteractionEnabled=%b}", jpegQuality, logcatEnabled, memoryEnabled, videoEnabled, videoOnlyWifiEnabled, dataOnlyWifiEnabled, cpuEnabled, phoneSignalEnabled, gpsEnabled, wifiEnabled, microphoneEnabled, batteryEnabled, networkEnabled, sessionLengthCap, screenshotInterval, shakeForFeedback, hideUserInput, recordOnBackground, anonymousEnabled, verifyEmailNeeded, anrEnabled, recordAudioEnabled, userInteractionEnabled);
    }

}
