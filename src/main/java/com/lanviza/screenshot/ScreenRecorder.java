/*
 * Work moves across three threads. run fires on the timer thread and only decides whether a
 * capture is due; capture runs on the main thread and starts ViewCaptureController. The
 * controller's callbacks (onBitmapWithRects, onBitmap, onFrame) lead to send, which reschedules,
 * queues a screenshot event and posts the upload. The volatile flags and due times are the state
 * these threads share, and capturing keeps at most one capture posted at a time. The secure id set
 * is static, so it applies to every recorder in the process.
 */
package com.lanviza.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.lanviza.HolderWrapper;
import com.lanviza.LogTag;
import com.lanviza.SessionEvent;
import com.lanviza.api.ApiClient;
import com.lanviza.api.NetworkUtils;
import com.lanviza.config.DisplayConfig;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.queue.EventQueue;
import com.lanviza.request.EventBuilder;
import com.lanviza.request.ResponseCallback;
import com.lanviza.viewtree.ViewNode;
import com.lanviza.viewtree.WindowLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Takes the screenshots of a session. Each timer tick checks whether the next screenshot is due;
 * the wait between two is an AdaptiveSize that starts at the options' screenshot interval and
 * grows while captures are slow. A capture draws the root views on the main thread through
 * ViewCaptureController (password fields and secure views masked), scales and compresses the
 * picture as the options say and posts it with the view tree and the text regions to the session's
 * endpoint.
 */
public class ScreenRecorder extends TimerTask implements FrameListener {

    /**
     * Reports the outcome of each upload; both methods are called from the upload's response
     * callback in send.
     */
    public interface Listener {
        /**
         * A screenshot upload failed.
         */
        void onNetworkUnavailable();

        /**
         * A screenshot went out; cpuUsage is the share (percent) of the interval spent capturing.
         */
        void onCpuSample(int cpuUsage);
    }

    static final String UPLOAD_PATH = "screenshot";
    private static final int EVENT_TYPE = 13;
    /**
     * Synchronized set shared by all instances, so any thread may add ids.
     */
    private static final Set<Integer> secureViewIds = Collections.synchronizedSet(new HashSet<Integer>());

    private final EventQueue queue;
    private final DisplayConfig options;
    private final SessionEnvironment environment;
    private final ActivityTracker tracker;
    private final Listener listener;
    private final AdaptiveSize interval;
    /**
     * The controller is given this recorder as its FrameListener, so its results come back through
     * the on* methods below.
     */
    private final ViewCaptureController controller = new ViewCaptureController(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by stop and setPaused from any thread and read by the timer and main threads, hence
     * volatile.
     */
    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private volatile boolean capturing = false;
    /**
     * Zero at start, so the first tick that finds nothing else blocking captures at once.
     */
    private volatile long nextCaptureAt = 0;
    /**
     * The scheduled time of the tick that started the current capture. The next due time is
     * measured from it, not from when the capture ended.
     */
    private volatile long dueFrom;
    /**
     * Set when a capture starts, or backdated by onFrame, and read in send to measure how long the
     * capture took.
     */
    private long captureStartedAt;
    private int frameCount = 0;

    private final Runnable captureOnMainThread = new Runnable() {
        @Override
        public void run() {
            try {
                capture();
            } catch (Throwable e) {
                Log.e(LogTag.TAG, "Screenshot failed", e);
            } finally {
                // Cleared even when capture throws or returns early; otherwise run would skip
                // every later tick.
                capturing = false;
            }
        }
    };

    public ScreenRecorder(EventQueue queue, DisplayConfig options, SessionEnvironment environment,
                          ActivityTracker tracker, Listener listener) {
        this.queue = queue;
        this.options = options;
        this.environment = environment;
        this.tracker = tracker;
        this.listener = listener;
        this.interval = new AdaptiveSize(options.getScreenshotInterval());
    }

    /**
     * Views with this id are left out of every screenshot and their text out of the view tree.
     */
    public static void addSecureViewId(int id) {
        secureViewIds.add(id);
    }

    public static Set<Integer> getSecureViewIds() {
        // Iterating a synchronized set needs the set's own lock, so the copy is taken under it,
        // and callers get a snapshot they may keep.
        synchronized (secureViewIds) {
            return new HashSet<Integer>(secureViewIds);
        }
    }

    /**
     * Runs on the session timer, whose clock tells when the next screenshot is due. With
     * "video-only-wifi" nothing is taken while wifi is off.
     */
    @Override
    public void run() {
        // Uses the time this run was scheduled for rather than the current time, so a late tick
        // still measures from its slot.
        long now = scheduledExecutionTime();
        if (stopped || paused || capturing || now < nextCaptureAt) {
            return;
        }

        if (options.isVideoOnlyWifiEnabled() && !NetworkUtils.isWifiOn()) {
            return;
        }

        // Set before posting so the next tick cannot post a second capture while this one is
        // pending.
        capturing = true;
        dueFrom = now;
        mainHandler.post(captureOnMainThread);
    }

    public void stop() {
        stopped = true;
        cancel();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private void capture() {
        Activity activity = tracker.getCurrentActivity();
        // Checked again on the main thread because pause or stop may arrive between the tick and
        // this run.
        if (stopped || paused || activity == null) {
            return;
        }

        List<View> views = new ArrayList<View>();
        for (View root : WindowLookup.getRootViews()) {
            // Roots that are hidden or have no size are skipped, which leaves an empty list when
            // no window has been laid out yet.
            if (root.getVisibility() == View.VISIBLE && root.getWidth() > 0 && root.getHeight() > 0) {
                views.add(root);
            }
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        controller.setSecureMode(options.isHideUserInput());
        controller.setBackgroundInvalidation(options.isInvalidateViewOnScreenshot());

        captureStartedAt = SystemClock.uptimeMillis();
        // The results arrive through onBitmapWithRects, onBitmap or onFrame.
        controller.captureTree(metrics.widthPixels, metrics.heightPixels, getSecureViewIds(), views);
    }

    @Override
    public void onBitmapWithRects(Bitmap bitmap, ViewNode root, List rects) {
        if (bitmap == null) {
            // A failed capture still moves the next due time a full interval past this tick,
            // treating the capture as taking no time.
            scheduleNext(0);
            return;
        }

        try {
            send(bitmap, root, rects);
        } catch (JSONException e) {
            Log.e(LogTag.TAG, "Could not describe the screenshot", e);
        }
    }

    @Override
    public void onBitmap(Bitmap bitmap, ViewNode root) {
        onBitmapWithRects(bitmap, root, Collections.emptyList());
    }

    /**
     * A GL read-back arrived (a view whose content only GL can read).
     */
    @Override
    public void onFrame(FrameBuffer frameBuffer, long readPixelsTimeInMillis) {
        // Backdates the start by the time the pixel read took, so the measured capture time
        // includes the GL read.
        captureStartedAt = SystemClock.uptimeMillis() - readPixelsTimeInMillis;
        // GL content has no view tree, so root is null and send leaves viewTree out; the rect list
        // is empty.
        onBitmap(frameBuffer.toBitmap(), null);
    }

    /**
     * A holder that is already a HolderWrapper stays; a missing one is not wrapped.
     */
    @Override
    public SurfaceHolder createHolder(SurfaceHolder origin) {
        if (origin == null || origin instanceof HolderWrapper) {
            return origin;
        }
        return new HolderWrapper(origin);
    }

    /**
     * The time the capture took sets the next wait; it is also the CPU sample reported once the
     * upload succeeded.
     */
    private int scheduleNext(long took) {
        // The wait used for the CPU share is the interval before adjust changes it. For example, a
        // 1000 ms wait with 250 ms taken gives 25; 1500 ms taken gives 150, capped at 100.
        long wait = interval.getCurrentSize();
        interval.adjust(took);
        nextCaptureAt = dueFrom + interval.getCurrentSize();
        return (int) Math.min(100, took * 100 / Math.max(1, wait));
    }

    private void send(Bitmap bitmap, ViewNode root, List rects) throws JSONException {
        float scale = options.getVideoScale();
        Bitmap picture = bitmap;
        if (scale != 1f) {
            // Each side is at least 1 pixel; for example, 1080x1920 at scale 0.5 gives 540x960.
            picture = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, options.getJpegQuality(), jpeg);

        JSONArray regions = new JSONArray();
        // Every element must be a ViewRegion. Rectangles are scaled by the same factor as the
        // picture so they line up with it.
        for (Object region : rects) {
            regions.put(((ViewRegion) region).toJson(scale));
        }

        // Rescheduled before the client check below, so a session without a client still keeps its
        // capture rhythm.
        final int cpuUsage = scheduleNext(SystemClock.uptimeMillis() - captureStartedAt);
        long elapsed = System.currentTimeMillis() - environment.getSessionStartTime();
        // The frame number grows by one for every bitmap that reaches this point, even when the
        // upload is skipped for lack of a client.
        int frame = ++frameCount;

        EventBuilder map = new EventBuilder();
        map.put("sessionToken", environment.getState().getSessionToken());
        map.put("frame", String.valueOf(frame));
        map.put("timestamp", String.valueOf(elapsed));
        map.put("width", String.valueOf(picture.getWidth()));
        map.put("height", String.valueOf(picture.getHeight()));
        map.put("scale", String.valueOf(scale));
        if (root != null) {
            map.put("viewTree", root.toString());
        }
        map.put("textRegions", regions.toString());
        map.putFile("screenshot", new ByteArrayInputStream(jpeg.toByteArray()), "screenshot" + frame + ".jpeg", "image/jpeg");

        ApiClient client = environment.getState().getEndpointClient();
        // Without a client nothing is queued or posted.
        if (client == null) {
            return;
        }

        Map<String, Object> attributes = new HashMap<String, Object>(2);
        attributes.put("frame", frame);
        attributes.put("t", elapsed);
        // The event records the frame number and elapsed time in the session's event stream before
        // the upload itself is attempted.
        queue.add(new SessionEvent(EVENT_TYPE, attributes));

        client.post(UPLOAD_PATH, map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // cpuUsage was fixed when the capture finished, so the sample reflects the
                // capture, not the upload time.
                listener.onCpuSample(cpuUsage);
            }

            @Override
            public void onFailure(Throwable fail, String url) {
                listener.onNetworkUnavailable();
            }
        });
    }
}
