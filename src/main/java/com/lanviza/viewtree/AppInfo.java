/*
 * Static helpers that read the app's own package data through the context's package manager. Each
 * turns any failure into null, 0 or an empty list instead of throwing, so callers check those
 * values rather than catch exceptions.
 */
package com.lanviza.viewtree;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the package manager says of the app.
 */
public class AppInfo {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Looks up this app's own package; the flags choose which extra parts, such as activities or
     * permissions, are filled in.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        // 0 stands for unknown when the package could not be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? null : info.versionName;
    }

    public static String getApplicationLabel(PackageManager pm, String packageName) {
        try {
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a JSON string of package name, version, target SDK and label. JSONObject.put drops
     * null values, so an unknown version name or label leaves its key out; the result is null when
     * building the JSON fails.
     */
    public static String getAppDetails(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("packageName", context.getPackageName());
            json.put("versionName", getVersionName(context));
            json.put("versionCode", getVersionCode(context));
            json.put("targetSdkVersion", context.getApplicationInfo().targetSdkVersion);
            json.put("label", getApplicationLabel(context.getPackageManager(), context.getPackageName()));
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getIcon(Context context) {
        try {
            int icon = context.getApplicationInfo().icon;
            // An icon id of 0 means the manifest names no icon, so null is returned without
            // touching resources.
            return icon == 0 ? null : context.getResources().getDrawable(icon);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Class names of the activities the package declares; empty when the package or its activity
     * list cannot be read.
     */
    public static List getActivities(Context context) {
        List names = new ArrayList();
        PackageInfo info = getPackageInfo(context, PackageManager.GET_ACTIVITIES);
        if (info != null && info.activities != null) {
            for (ActivityInfo a : info.activities) {
                names.add(a.name);
            }
        }
        return names;
    }

    /**
     * Permissions the manifest requests, granted or not; empty when none are listed or the lookup
     * fails.
     */
    public static List getPermissions(Context context) {
        List names = new ArrayList();
        PackageInfo info = getPackageInfo(context, PackageManager.GET_PERMISSIONS);
        if (info != null && info.requestedPermissions != null) {
            for (String p : info.requestedPermissions) {
                names.add(p);
            }
        }
        return names;
    }
}
