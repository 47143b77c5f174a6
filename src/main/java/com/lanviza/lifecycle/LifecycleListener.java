/*
 * Callbacks ActivityTracker sends: resumes and pauses, the resumed activity's class name, and the
 * moves to foreground and background.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

/**
 * Told by ActivityTracker about activities and the app's foreground and background.
 */
public interface LifecycleListener {
    void onActivityPaused(Activity activity);
    void onSessionName(String name);
    void onActivityResumed(Activity activity);
    void onAppForeground(Context context);
    void onBackground();
}
