/*
 * open sets the session token, builds the endpoint client from the given address and creates a
 * timer; the session URL and the network flag are set separately. Until open runs,
 * getEndpointClient returns null, and EventCollector.sendFeedback checks for that to drop
 * feedback.
 */
package com.lanviza;

import com.lanviza.api.ApiClient;
import com.lanviza.api.HttpClientFactory;

import java.util.Timer;

/**
 * The state of one session: its token, URL, timer and the client of the endpoint the server
 * named. A fresh state has no token, so no session is live.
 */
public class ScreenRecorderState {
    private String sessionToken;
    private String sessionUrl;
    private Timer timer;
    private ApiClient endpointClient;
    /**
     * Starts true, so the data network counts as available until it is set otherwise.
     */
    private boolean dataNetworkAvailable = true;

    public void open(String token, HttpClientFactory factory, String endpointAddress) {
        sessionToken = token;
        endpointClient = factory.create(endpointAddress);
        // The timer thread is a daemon, so it never keeps the process alive.
        timer = new Timer("lanviza-session-timer", true);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public void setSessionUrl(String url) {
        sessionUrl = url;
    }

    public Timer getTimer() {
        return timer;
    }

    public ApiClient getEndpointClient() {
        return endpointClient;
    }

    public boolean isDataNetworkAvailable() {
        return dataNetworkAvailable;
    }

    public void setDataNetworkAvailable(boolean available) {
        dataNetworkAvailable = available;
    }
}
