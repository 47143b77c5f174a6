/*
 * Registered as lifecycle callbacks, it counts the started activities. It tells the listener of
 * the foreground when the count reaches 1 and of the background when it drops to 0. It also
 * forwards resumes and pauses along with the resumed activity's class name.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: the current one, and foreground/background by counting the
 * started activities. A resumed activity names the session.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final LifecycleListener listener;
    /**
     * Weak so the tracker never keeps a finished activity alive; get may return null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private int startedCount = 0;

    public ActivityTracker(Context context, LifecycleListener listener) {
        // Only the application context is kept, so no activity context is held past its life.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            listener.onAppForeground(context);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set before the listener runs, so listener code can already read it through
        // getCurrentActivity.
        currentActivity = new WeakReference<Activity>(activity);
        listener.onSessionName(activity.getClass().getName());
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives for an activity
        // whose start this tracker did not see.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when it still holds the destroyed activity, since another one may have
        // resumed in between.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }
}
