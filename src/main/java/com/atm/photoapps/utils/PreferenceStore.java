/*
 * Wraps one private SharedPreferences file holding the session flags, login name, password, staff
 * code and two option switches, each with a getter and setter. Setters write with apply, so the
 * new value is in memory at once and reaches disk later. Building a store also hands the
 * application context to UiUtils for its toasts.
 */
package com.atm.photoapps.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session and the settings, kept in shared preferences.
 */
public class PreferenceStore {
    private static final String PREF_NAME = "photoapps_session";
    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_LOGIN_NAME = "login_name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_STAFF_CODE = "staff_code";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_FIRST_OPTION = "first_option";
    private static final String KEY_SECOND_OPTION = "second_option";

    private SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // showToast uses this context, so a store must exist, or another UiUtils call must have
        // set it, before showToast is called.
        UiUtils.appContext = context.getApplicationContext();
    }

    public boolean isRememberMe() {
        return preferences.getBoolean(KEY_REMEMBER_ME, false);
    }

    public void setRememberMe(boolean rememberMe) {
        preferences.edit().putBoolean(KEY_REMEMBER_ME, rememberMe).apply();
    }

    public String getLoginName() {
        // A missing text key reads back as empty text instead of null.
        return preferences.getString(KEY_LOGIN_NAME, "");
    }

    public void setLoginName(String loginName) {
        preferences.edit().putString(KEY_LOGIN_NAME, loginName).apply();
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        preferences.edit().putString(KEY_PASSWORD, password).apply();
    }

    public String getStaffCode() {
        return preferences.getString(KEY_STAFF_CODE, "");
    }

    public void setStaffCode(String staffCode) {
        preferences.edit().putString(KEY_STAFF_CODE, staffCode).apply();
    }

    /**
     * Another name for the staff code; both getters read the same key.
     */
    public String getUserId() {
        return getStaffCode();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public boolean isFirstOptionEnabled() {
        // When never set, the first option defaults to on and the second to off.
        return preferences.getBoolean(KEY_FIRST_OPTION, true);
    }

    public void setFirstOptionEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FIRST_OPTION, enabled).apply();
    }

    public boolean isSecondOptionEnabled() {
        return preferences.getBoolean(KEY_SECOND_OPTION, false);
    }

    public void setSecondOptionEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SECOND_OPTION, enabled).apply();
    }
}
