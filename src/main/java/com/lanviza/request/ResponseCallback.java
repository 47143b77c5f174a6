/*
 * Every method is a no-op, so a caller overrides only the outcomes it needs.
 */
package com.lanviza.request;

/**
 * Answers of one request. onReady runs after either outcome.
 */
public class ResponseCallback {
    public void onResponse(String response) {
    }

    public void onFailure(Throwable fail, String url) {
    }

    public void onReady() {
    }
}
