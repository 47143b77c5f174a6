/*
 * Immutable settings made by Builder, whose default of true has no setter, so every instance
 * includes screenshots.
 */
package com.lanviza;

/**
 * How feedback is sent: whether a screenshot of the screen goes with the text.
 */
public class UploadSettings {
    private final boolean screenshotIncluded;

    private UploadSettings(Builder builder) {
        screenshotIncluded = builder.screenshotIncluded;
    }

    public boolean isScreenshotIncluded() {
        return screenshotIncluded;
    }

    public static class Builder {
        private boolean screenshotIncluded = true;

        public UploadSettings build() {
            return new UploadSettings(this);
        }
    }
}
