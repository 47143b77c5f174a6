/*
 * Writes info-level messages to the Android log under the given tag.
 */
package com.atm.photoapps.utils;

import android.util.Log;

public class Logger {

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
