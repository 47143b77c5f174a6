/*
 * Callback receiving the thread and the throwable of a crash.
 */
package com.lanviza.crash;

public interface CrashListener {
    void onCrash(Thread thread, Throwable exception);
}
