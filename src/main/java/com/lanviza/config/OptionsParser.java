/*
 * Turns a list of option strings into a SessionOptions object, returned as DisplayConfig: parse
 * walks the strings once, sets a flag for each exact keyword, and hands key=value entries to the
 * private helpers. Those helpers convert the values to milliseconds, a JPEG quality or a scale
 * factor. Unknown strings are ignored, and a later entry for the same key overwrites an earlier
 * one.
 */
package com.lanviza.config;

import android.content.Context;
import android.util.Log;

import com.lanviza.LogTag;

public class OptionsParser {
    /**
     * Used only as a null check in parseVideoScale, so a parser built without a Context reports a
     * video scale of 1 for every quality.
     */
    private Context context;

    public OptionsParser() {
        this(null);
    }

    public OptionsParser(Context ctx) {
        context = ctx;
    }


    /**
     * Converts a session-length value to milliseconds by its suffix: '30m' gives 30 × 60 × 1000 =
     * 1,800,000, '45s' gives 45,000 and 'unlimited' gives -1. Anything else is logged and falls
     * through to the 15-minute default of 900,000.
     */
    private long parseSessionLength(String length) {
        if (length.endsWith("m")) {
            String minutesValue = length.substring(0, length.length() - 1);
            Log.v(LogTag.TAG, "Maximum session length is " + minutesValue + " minutes");
            return Long.valueOf(minutesValue) * 60 * 1000;
        } else if (length.endsWith("s")) {
            String secondsValue = length.substring(0, length.length() - 1);
            Log.v(LogTag.TAG, "Maximum session length is " + secondsValue + " sec");
            return Long.valueOf(secondsValue) * 1000;
        } else if (length.equals("unlimited")) {
            return -1;
        } else {
            Log.v(LogTag.TAG, "Unparsable session-length value '" + length + "'");
        }

        return 15 * 60 * 1000; // default

    }

    /**
     * Maps the three quality words to JPEG quality 72, 48 or 32, and any other word also gives 72.
     * If no video-quality option appears at all, the setter is never called and the 80 set in
     * SessionOptions stays.
     */
    private int parseJpegQuality(String jpegQuality) {
        if (jpegQuality.equals("high")) {
            return 72;
        } else if (jpegQuality.equals("medium")) {
            return 48;
        } else if (jpegQuality.equals("low")) {
            return 32;
        }

        return 72;
    }

    /**
     * Only 'high' keeps full size; 'medium', 'low' and any other word halve it to 0.5, so 'medium'
     * yields quality 48 with scale 0.5.
     */
    private float parseVideoScale(String scale) {
        if (context == null) {
            return 1;
        }

        if (scale.equals("high")) {
            return 1.0f;
        } else {
            return 0.5f;
        }
    }


    private long parseScreenshotInterval(String interval) {
        try {
            // Clamps to 0.5–5 seconds before converting: '0.2' becomes 500 ms, '2.5' becomes 2500
            // ms and '10' becomes 5000 ms, while text that is not a number gives 1000 ms.
            float intervalSec = Math.min(5.0f, Math.max(0.5f, Float.valueOf(interval)));
            return (long) (intervalSec * 1000);
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    public DisplayConfig parse(String[] options) {
        SessionOptions o = new SessionOptions();

        // Matching is exact and case-sensitive. Flags are only ever set to true, so listing one
        // twice changes nothing and no option can switch one off.
        for (String option : options) {
            if (option.equals("logcat")) {
                o.setLogcatEnabled(true);
            } else if (option.equals("cpu")) {
                o.setCpuEnabled(true);
            } else if (option.equals("gps")) {
                o.setGpsEnabled(true);
            } else if (option.equals("wifi")) {
                o.setWifiEnabled(true);
            } else if (option.equals("battery")) {
                o.setBatteryEnabled(true);
            } else if (option.equals("network")) {
                o.setNetworkEnabled(true);
            } else if (option.equals("memory")) {
                o.setMemoryEnabled(true);
            } else if (option.equals("mic")) {
                o.setMicrophoneEnabled(true);
            } else if (option.equals("record-audio")) {
                o.setRecordAudioEnabled(true);
            } else if (option.equals("phone-signal")) {
                o.setPhoneSignalEnabled(true);
            } else if (option.equals("hide-user-input")) {
                o.setHideUserInput(true);
            } else if (option.equals("video")) {
                o.setVideoEnabled(true);
            } else if (option.equals("video=wifi")) {
                o.setVideoEnabled(true);
                o.setVideoOnlyWifiEnabled(true);
            } else if (option.equals("video-only-wifi")) {
                o.setVideoOnlyWifiEnabled(true);
            } else if (option.equals("data-only-wifi")) {
                o.setVideoOnlyWifiEnabled(true);
                o.setDataOnlyWifiEnabled(true);
            } else if (option.equals("shake")) {
                o.setShakeForFeedback(true);
            } else if (option.equals("video-front-camera")) {
                o.setVideoFrontCamera(true);
            } else if (option.equals("record-on-background")) {
                o.setRecordOnBackground(true);
            } else if (option.equals("anonymous")) {
                o.setAnonymousEnabled(true);
            } else if (option.equals("verify-email")) {
                o.setVerifyEmailNeeded(true);
            } else if (option.equals("anr")) {
                o.setAnrEnabled(true);
            } else if (option.equals("user-interactions")) {
                o.setUserInteractionEnabled(true);
            } else if (option.startsWith("video-quality=")) {
                String q = option.substring("video-quality".length() + 1); // +1 for the '='
                o.setJpegQuality(parseJpegQuality(q));
                o.setVideoScale(parseVideoScale(q));
            } else if (option.startsWith("screenshot-interval=")) {
                String interval = option.substring("screenshot-interval".length() + 1);
                o.setScreenshotInterval(parseScreenshotInterval(interval));
            } else if (option.startsWith("session-length=")) {
                // The length of 'session-length' plus one is 15 characters, which are stripped, so
                // 'session-length=30m' passes '30m'.
                o.setSessionLengthCap(parseSessionLength(option.substring("session-length".length() + 1)));
            } else if (option.equals("x-invalidate-view-on-screenshot")) {
                o.setInvalidateViewOnScreenshot(true);
            }
        }

        return o;
    }


}
