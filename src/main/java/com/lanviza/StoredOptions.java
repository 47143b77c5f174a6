/*
 * Each construction writes the start response's options and the service URL into the app's private
 * preferences and keeps the options and build id in fields. Every other getter and setter reads or
 * writes the preferences directly. Writes use apply, so they reach memory at once and disk later.
 */
package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * What a start answer leaves for later starts, kept in the "lanviza.preferences" preferences:
 * the options, the tester's credentials, the build ids and the last session.
 */
public class StoredOptions {
    private final SharedPreferences prefs;
    private final String options;
    private final int buildId;
    private final String serviceUrl;

    public StoredOptions(Context context, JSONObject response, String serviceUrl) {
        // Uses the application context, so a passed activity is not kept alive.
        this.prefs = context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
        this.serviceUrl = serviceUrl;
        // Falls back to the stored options, then to "": a response without "options" keeps a
        // stored "a" as "a".
        this.options = response.optString("options", prefs.getString("options", ""));
        // -1 without a usable buildId; on a first start, that -1 is also stored as
        // previousBuildId.
        this.buildId = response.optInt("buildId", -1);

        SharedPreferences.Editor editor = prefs.edit().putString("options", options).putString("serviceUrl", serviceUrl);
        // The first build seen becomes the previous one, so a later build can tell it changed.
        if (!prefs.contains("previousBuildId")) {
            editor.putInt("previousBuildId", buildId);
        }
        editor.apply();
    }

    public String getOptions() {
        return options;
    }

    public int getBuildId() {
        return buildId;
    }

    public int getPreviousBuildId() {
        return prefs.getInt("previousBuildId", -1);
    }

    public void setPreviousBuildId(int id) {
        prefs.edit().putInt("previousBuildId", id).apply();
    }

    public int getTesterId() {
        return prefs.getInt("testerId", 0);
    }

    public void saveCredentials(int testerId, String secret) {
        prefs.edit().putInt("testerId", testerId).putString("secret", secret).apply();
    }

    /**
     * The device id stored with the last session when it differs from this one, else null.
     */
    public String getPrevious(String galaxyId) {
        String previous = prefs.getString("galaxyId", null);
        // With "A" stored, a current id of "A" gives null and "B" gives "A"; with nothing stored,
        // the result is null.
        if (previous == null || previous.equals(galaxyId)) {
            return null;
        }
        return previous;
    }

    public void applyPrevious(String previousGalaxyId) {
        prefs.edit().putString("previousGalaxyId", previousGalaxyId).apply();
    }

    public void saveSession(String sessionToken, String galaxyId) {
        prefs.edit().putString("sessionToken", sessionToken).putString("galaxyId", galaxyId).apply();
    }
}
