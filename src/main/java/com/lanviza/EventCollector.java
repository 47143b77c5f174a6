/*
 * Accelerometer listening is on only while two conditions hold: start/stop decide whether feedback
 * is wanted, and onPause/onResume follow the activity lifecycle. Each reading becomes a g-force,
 * and a strong enough one, at most once a second, leads onShake to capture the current activity
 * and show a text dialog. Its Send button hands the text and the captured JPEG to sendFeedback,
 * which posts them through the session's endpoint client.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;

import com.lanviza.api.ApiClient;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.request.EventBuilder;
import com.lanviza.request.ResponseCallback;
import com.lanviza.screenshot.FrameBuffer;
import com.lanviza.screenshot.FrameListener;
import com.lanviza.screenshot.ScreenRecorder;
import com.lanviza.screenshot.ViewCaptureController;
import com.lanviza.viewtree.ViewNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Shake for feedback: listens to the accelerometer while started and an activity is resumed. A
 * shake (more than 2.7 g) on the current activity takes a screenshot of it and opens a dialog; its
 * send button posts the text and the screenshot to the session's endpoint.
 */
public class EventCollector implements SensorEventListener {
    static final String FEEDBACK_PATH = "feedback";
    /**
     * Limit on the length of the acceleration vector in units of g; a device at rest reads about
     * 1.
     */
    private static final float SHAKE_G = 2.7f;
    private static final long SHAKE_PAUSE_MS = 1000;

    private final ActivityTracker tracker;
    private final SessionEnvironment environment;
    private final SensorManager sensorManager;
    /**
     * The default instance comes from the Builder, so a screenshot is included until
     * setUploadSettings replaces it.
     */
    private UploadSettings uploadSettings = new UploadSettings.Builder().build();
    private boolean started = false;
    /**
     * Mirrors registration with the sensor manager, so listen never registers or unregisters
     * twice.
     */
    private boolean listening = false;
    // so that the first shake counts at once
    private long lastShake = -SHAKE_PAUSE_MS;
    /**
     * Kept so that a shake while this dialog is still open is ignored.
     */
    private AlertDialog dialog;

    public EventCollector(ActivityTracker tracker, SessionEnvironment environment, Context context, SensorManager sensorManager) {
        this.tracker = tracker;
        this.environment = environment;
        this.sensorManager = sensorManager;
    }

    public void start() {
        started = true;
        listen(true);
    }

    public void stop() {
        started = false;
        listen(false);
    }

    public void onPause() {
        listen(false);
    }

    /**
     * Re-registers only if start was called and stop was not, so resuming alone never turns
     * listening on.
     */
    public void onResume() {
        if (started) {
            listen(true);
        }
    }

    public void setUploadSettings(UploadSettings uploadSettings) {
        this.uploadSettings = uploadSettings;
    }

    private void listen(boolean on) {
        // Without a sensor manager, shake detection stays off; an unchanged state returns early.
        if (sensorManager == null || on == listening) {
            return;
        }

        if (on) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // When there is no accelerometer or registration fails, listening stays false, so the
            // next start or onResume tries again.
            listening = accelerometer != null
                && sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity gives units of g: readings of (25, 10, 5) m/s² become about
        // (2.55, 1.02, 0.51), with a magnitude of about 2.79, which is above SHAKE_G.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.uptimeMillis();

        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_G && now - lastShake > SHAKE_PAUSE_MS) {
            // The time is recorded even when onShake then returns early, so the one-second pause
            // also follows ignored shakes.
            lastShake = now;
            onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void onShake() {
        Activity activity = tracker.getCurrentActivity();
        // Nothing happens without a tracked activity, when it is finishing, or while a feedback
        // dialog is already showing.
        if (activity == null || activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }

        // The capture runs before the dialog is built, so the dialog is not in the image.
        final byte[] screenshot = uploadSettings.isScreenshotIncluded() ? takeScreenshot(activity) : null;
        final EditText text = new EditText(activity);
        text.setHint("What happened?");

        dialog = new AlertDialog.Builder(activity)
            .setTitle("Send feedback")
            .setView(text)
            .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The text is read when Send is pressed; Cancel has no listener and only
                    // closes the dialog.
                    sendFeedback(text.getText().toString(), screenshot);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * The activity's window as a JPEG, password fields and secure views masked; null when it
     * cannot be drawn.
     */
    private byte[] takeScreenshot(Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();

        new ViewCaptureController(new FrameListener() {
            @Override
            public void onFrame(FrameBuffer frameBuffer, long readPixelsTimeInMillis) {
            }

            @Override
            public void onBitmap(Bitmap bitmap, ViewNode root) {
            }

            @Override
            public void onBitmapWithRects(Bitmap bitmap, ViewNode root, List rects) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            }

            @Override
            public SurfaceHolder createHolder(SurfaceHolder origin) {
                return null;
            }
        }).captureTree(decor.getWidth(), decor.getHeight(), ScreenRecorder.getSecureViewIds(), Collections.singletonList(decor));

        // Null when no bitmap had been compressed into the stream by the time captureTree
        // returned.
        return jpeg.size() > 0 ? jpeg.toByteArray() : null;
    }

    private void sendFeedback(String text, byte[] screenshot) {
        ApiClient client = environment.getState().getEndpointClient();
        // Without an endpoint client, no session is open and the feedback is dropped without
        // notice.
        if (client == null) {
            return;
        }

        EventBuilder map = new EventBuilder();
        map.put("sessionToken", environment.getState().getSessionToken());
        map.put("text", text);
        // Milliseconds since session start, sent as text: a session started at 1000 and feedback
        // sent at 4500 gives "3500".
        map.put("timestamp", String.valueOf(System.currentTimeMillis() - environment.getSessionStartTime()));
        if (screenshot != null) {
            // Attaching a file makes ApiClient send this request as multipart instead of
            // form-encoded.
            map.putFile("screenshot", new ByteArrayInputStream(screenshot), "feedback.jpeg", "image/jpeg");
        }
        client.post(FEEDBACK_PATH, map, new ResponseCallback());
    }
}
