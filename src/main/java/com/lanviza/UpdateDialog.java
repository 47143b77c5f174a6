/*
 * The latest response sits in a volatile field, so any thread can set it, while show and dismiss
 * run their work on the main looper. Only the Continue button clears the response and reports the
 * code, so dismiss alone leaves the dialog pending.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * The server's "new version" answer (code 101) shown on the current activity. It stays pending
 * until the user makes the restart choice, so it is shown again on the next resumed activity.
 */
public class UpdateDialog {
    public interface UpdateDialogListener {
        void onRestart(int requestCode);
    }

    private final UpdateDialogListener listener;
    /**
     * Bound to the main looper, so dialogs are built and dismissed on the UI thread whichever
     * thread calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile JSONObject response;
    private AlertDialog dialog;

    public UpdateDialog(UpdateDialogListener listener) {
        this.listener = listener;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public boolean isPending() {
        return response != null;
    }

    public void show(final Activity activity) {
        if (activity == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The response is read once, since another thread may replace it between checks.
                final JSONObject res = response;
                // Checked when the post runs, not when show is called; an open dialog is never
                // stacked.
                if (res == null || activity.isFinishing() || (dialog != null && dialog.isShowing())) {
                    return;
                }

                // A response without a code reports 101.
                final int code = res.optInt("code", 101);
                // Not cancelable, so back or an outside tap cannot close it.
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(res.optString("title", "New version"))
                    .setMessage(res.optString("message", ""))
                    .setCancelable(false)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Cleared before the listener runs, so isPending is already false
                            // inside onRestart.
                            response = null;
                            dialog = null;
                            listener.onRestart(code);
                        }
                    })
                    .create();
                dialog.show();
            }
        });
    }

    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    // The response stays, so the next show displays the dialog again.
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
