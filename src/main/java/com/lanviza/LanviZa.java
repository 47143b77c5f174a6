/*
 * Holds one static LanviZaSdk, created at class load, and forwards begin to it.
 */
package com.lanviza;

import android.content.Context;

/**
 * The SDK's entry point: one LanviZaSdk for the process.
 */
public class LanviZa {
    static LanviZaSdk sdk = new LanviZaSdk();

    public static void begin(Context context, String token) {
        sdk.begin(context, token);
    }
}
