/*
 * One-method callback interface whose implementers receive a session URL string.
 */
package com.lanviza;

public interface SessionListener {
    void onSessionStarted(String sessionUrl);
}
