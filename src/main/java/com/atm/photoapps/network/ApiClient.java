/*
 * Builds and caches one Retrofit instance for the app server and hands out ApiService proxies from
 * it. The base URL is read from a system property on every call, falling back to the default. The
 * instance is rebuilt only when that URL changes.
 */
package com.atm.photoapps.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /** System property naming the app server's base URL. */
    public static final String URL_PROPERTY = "photoapps.api.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8089/";

    private static Retrofit retrofit;
    private static String baseUrl;

    public static synchronized ApiService getApiService() {
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        // Comparing with the last URL lets a changed property take effect on the next call.
        // synchronized keeps two threads from building or swapping the instance at the same time.
        if (retrofit == null || !url.equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, as the screens update views in them
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
            baseUrl = url;
        }
        return retrofit.create(ApiService.class);
    }
}
