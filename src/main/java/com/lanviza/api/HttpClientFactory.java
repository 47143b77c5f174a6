/*
 * Builds a fresh ApiClient for the given server URL on every call.
 */
package com.lanviza.api;

/**
 * Makes the client of one server address.
 */
public class HttpClientFactory {
    public ApiClient create(String url) {
        return new ApiClient(url);
    }
}
