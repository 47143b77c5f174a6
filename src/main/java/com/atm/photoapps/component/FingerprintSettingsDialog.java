/*
 * Builds one AlertDialog in the constructor and wraps it: subclasses supply what each button does,
 * and show, dismiss and isShowing pass straight through to that dialog. The negative button always
 * uses the platform's cancel label.
 */
package com.atm.photoapps.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Prompt telling the user to set up a lock screen and a fingerprint; the caller decides what
 * the two buttons do.
 */
public abstract class FingerprintSettingsDialog {
    /**
     * Created once per instance, so showing again after a dismiss reuses the same dialog and its
     * texts.
     */
    private final AlertDialog dialog;

    public FingerprintSettingsDialog(Context ctx, String title, String message, String positiveLabel) {
        dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // AlertDialog closes itself after either button is pressed, so the
                        // callbacks need not dismiss it.
                        onPositiveClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onNegativeClick();
                    }
                })
                .create();
    }

    public abstract void onPositiveClick();

    public abstract void onNegativeClick();

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
