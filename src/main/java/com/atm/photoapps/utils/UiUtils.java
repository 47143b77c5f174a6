/*
 * Static helpers shared by the screens: a network check, one progress dialog at a time, AES
 * encryption of request fields, toasts and the screen width. The static appContext is refreshed by
 * several of these calls and used by showToast. Because the state is static, there is one dialog
 * and one context for the whole process.
 */
package com.atm.photoapps.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UiUtils {
    /** The key the app and its server share for the request fields sent through encryptAes. */
    public static final String AES_KEY = "AtmPhotoApps2017";
    /**
     * ECB with PKCS5 padding turns the same text and key into the same output every time. The
     * server must decrypt with this same transformation.
     */
    public static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    static Context appContext;
    /**
     * Only one dialog is tracked; showLoading closes the previous one before opening its own.
     */
    private static ProgressDialog loadingDialog;

    public static boolean isNetworkAvailable(Context context) {
        // Keeps the application context rather than the activity, so the static field holds no
        // screen.
        appContext = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, getActiveNetworkInfo returns null, which reads as false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showLoading(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        dismissLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setOnCancelListener(cancelListener);
        loadingDialog.show();
    }

    public static void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later dismissLoading does nothing.
        loadingDialog = null;
    }

    // AES with the app key, as Base64 text
    public static String encryptAes(String text) {
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The key string's UTF-8 bytes are used directly as the AES key, so their count sets
            // the key size.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 on one line, with no newline inside a form field.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cipher failure becomes an unchecked exception, so callers declare nothing but
            // still get the failure.
            throw new IllegalStateException(e);
        }
    }

    public static void showToast(String message) {
        // Uses the stored application context, which stays null until PreferenceStore or another
        // helper has set it.
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastIn(String message, Context context) {
        appContext = context.getApplicationContext();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int getScreenWidth() {
        // System resources give the full display width in pixels, with no activity needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
