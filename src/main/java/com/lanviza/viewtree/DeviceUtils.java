/*
 * Two device lookups that return false or null on any failure instead of throwing.
 */
package com.lanviza.viewtree;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import java.util.List;

public class DeviceUtils {
    /**
     * True when this process is not the app's main process (named "package:something").
     */
    public static boolean isServiceProcess(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The process is found by matching this pid in the running processes list; a secondary
            // process has a colon-separated suffix on its name, such as ":remote".
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo p : processes) {
                    if (p.pid == Process.myPid()) {
                        return p.processName != null && p.processName.contains(":");
                    }
                }
            }
        } catch (Exception e) {
        }
        // Also false when this pid is not in the list or the list is null.
        return false;
    }

    /**
     * The device's id for this app (Settings.Secure.ANDROID_ID).
     */
    public static String getGalaxyId(Context context) {
        try {
            // Null when the lookup throws.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }
}
