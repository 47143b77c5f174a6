/*
 * Opens real sessions through LanviZaSdk.begin against a stub server set up with only an app token
 * and the options under test, then checks what each recording sends. openSession points the stored
 * endpoint at the server and waits for the first events request as a sign the session is open. The
 * events helper flushes the queue, waits, and reads back every event of a type from all requests
 * so far, so counts grow over a test. endSession stops the session and the server so no timer
 * keeps recording into later tests.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanviza.config.OptionsParser;
import com.lanviza.log.LogcatReader;
import com.lanviza.screenshot.ScreenRecorder;
import com.lanviza.viewtree.WindowCallbackInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubserver.SdkServer;

/**
 * Sessions opened as LanviZa.begin opens them, against the SDK's stub server, with the options
 * that turn each recording on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRecordingTest {
    private SdkServer server;
    private LanviZaSdk sdk;
    private final Context app = RuntimeEnvironment.getApplication();

    private void openSession(String options) throws Exception {
        Properties config = new Properties();
        config.setProperty("appToken", "photoapps-local-token");
        config.setProperty("options", options);
        server = SdkServer.start(0, config, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        app.getSharedPreferences("lanviza.endpoint", 0).edit().putString(ClassNames.PREF_ENDPOINT_URL, server.url()).commit();
        sdk = new LanviZaSdk();
        sdk.begin(app, "photoapps-local-token");
        // The first events request shows the session opened.
        waitFor(() -> !server.received("events").isEmpty());
    }

    /** Ends the session: its timer would go on recording into later tests' windows. */
    @After
    public void endSession() throws Exception {
        Method stop = LanviZaSdk.class.getDeclaredMethod("stopSession");
        stop.setAccessible(true);
        stop.invoke(sdk);
        if (server != null) {
            server.stop();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(50);
        }
    }

    private static void idleFor(long ms) throws Exception {
        // Idles the main looper every 20 ms until the time is up, so posted timer work runs in
        // between.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Flushes the queue; attributes of the events of the type the server got. */
    private List<JSONObject> events(int type) throws Exception {
        // Flushing then waiting 300 ms gives the upload time to arrive; the result counts
        // everything received since the session opened.
        sdk.eventQueue.flush();
        Thread.sleep(300);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (SdkServer.Request r : server.received("events")) {
            JSONArray batch = new JSONArray(r.get("events"));
            for (int i = 0; i < batch.length(); i++) {
                if (batch.getJSONObject(i).getInt("type") == type) {
                    found.add(batch.getJSONObject(i).optJSONObject("attributes"));
                }
            }
        }
        return found;
    }

    private int generic(int kind) throws Exception {
        int n = 0;
        for (JSONObject a : events(16)) {
            // Only kind 16 events are counted here, matched on their attribute type.
            n += a.optInt("type") == kind ? 1 : 0;
        }
        return n;
    }

    @Test
    public void collectorsQueueEachTickPauseInBackgroundPhoneWithoutPermissionQueuesOnlyItsEvent() throws Exception {
        // With READ_PHONE_STATE denied, the phone signal collector queues no readings (type 5),
        // only a single generic type 10 event.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE");
        openSession("cpu,memory,phone-signal,wifi,network,anr");
        // Long enough for each collector to report at least twice, as asserted below.
        idleFor(2200);
        // cpu, memory, wifi, mobile network, traffic, connection, anr
        for (int type : new int[]{1, 4, 6, 8, 9, 10, 11}) {
            assertTrue("type " + type, events(type).size() >= 2);
        }
        assertEquals(0, events(5).size());
        assertEquals(1, generic(10));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        // The cpu count taken in the background must not grow over 2200 ms, then must grow within
        // 1500 ms of resuming.
        int cpu = events(1).size();
        idleFor(2200);
        assertEquals(cpu, events(1).size());
        activity.start().resume();
        idleFor(1500);
        assertTrue(events(1).size() > cpu);
    }

    @Test
    public void appLogLinesAfterStartBecomeEventsNoisyTagsDroppedSecureIdAdded() throws Exception {
        openSession("logcat");
        // no logcat can run here: the reader falls back to the "no log" event
        waitFor(() -> generic(3) == 1);

        // A reader fed straight to the SDK's log listener, so lines can be given to parseLine
        // without a logcat process.
        LogcatReader reader = new LogcatReader(sdk.nativeLogListener);
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        // One second ahead, so the line counts as after the session start.
        String now = format.format(new Date(System.currentTimeMillis() + 1000));
        // The process id appears twice, as pid and thread id.
        String ours = "  " + Process.myPid() + "  " + Process.myPid();
        reader.parseLine(now + ours + " I PhotoApp: saved photo 3");
        // Dropped for its noisy tag; the next two lines drop for being a minute old and for
        // another process id.
        reader.parseLine(now + ours + " D dalvikvm: GC freed 12K");
        reader.parseLine(format.format(new Date(System.currentTimeMillis() - 60000)) + ours + " I PhotoApp: before");
        reader.parseLine(now + "  " + (Process.myPid() + 1) + "  7 I Other: another process");
        // This tag adds 4242 to the secure view ids rather than becoming a log event, which leaves
        // one event in all.
        reader.parseLine(now + ours + " I lanviza-secure-viewid: 4242");

        List<JSONObject> logs = events(2);
        assertEquals(1, logs.size());
        assertEquals("PhotoApp", logs.get(0).getString("tag"));
        assertEquals("saved photo 3", logs.get(0).getString("msg"));
        assertTrue(ScreenRecorder.getSecureViewIds().contains(4242));
    }

    /** Counts the draws that showed its text in the transparent colour. */
    static class Probe extends EditText {
        int maskedDraws;

        Probe(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Counts draws made while the text colour was transparent.
            maskedDraws += getCurrentTextColor() == Color.TRANSPARENT ? 1 : 0;
            super.onDraw(canvas);
        }
    }

    private SdkServer.Request shotShowing(String text) {
        for (SdkServer.Request r : server.received("screenshot")) {
            // once laid out, the label has its text region
            if (r.get("viewTree").contains(text) && !r.get("textRegions").equals("[]")) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void screenRecorderSendsMaskedPictureWithViewTreeAndPausesInBackground() throws Exception {
        // With low quality the picture is half the display width, as the width check below
        // expects; screenshots are asked for every half second.
        openSession("video,video-quality=low,screenshot-interval=0.5");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        TextView label = new TextView(activity);
        label.setText("Inspection notes");
        Probe password = new Probe(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("hunter2");
        Probe pin = new Probe(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setText("4821");
        // a video view whose surface the device has created
        VideoView video = new VideoView(activity);
        // Calling the holder's callbacks simulates the device creating the video surface.
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
        layout.addView(label);
        layout.addView(password);
        layout.addView(pin);
        layout.addView(video, 40, 40);
        activity.setContentView(layout);

        waitFor(() -> shotShowing("Inspection notes") != null);
        SdkServer.Request shot = shotShowing("Inspection notes");
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels / 2), shot.get("width"));
        // Password and numeric-password text appear in the view tree only as asterisks.
        assertTrue(shot.get("viewTree").contains("*****"));
        assertFalse(shot.get("viewTree").contains("hunter2"));
        assertFalse(shot.get("viewTree").contains("4821"));
        assertTrue(shot.fields.get("screenshot") instanceof byte[]);
        assertTrue(password.maskedDraws > 0);
        assertTrue(pin.maskedDraws > 0);
        // The video view's holder field must have been swapped for a HolderWrapper.
        Field holder = VideoView.class.getDeclaredField(ClassNames.HOLDER_FIELD_NAME);
        holder.setAccessible(true);
        assertTrue(holder.get(video) instanceof HolderWrapper);

        controller.pause().stop();
        // 300 ms lets a screenshot already under way arrive before the count is taken.
        idleFor(300);
        int sent = server.received("screenshot").size();
        idleFor(1500);
        assertEquals(sent, server.received("screenshot").size());
        controller.start().resume();
        waitFor(() -> server.received("screenshot").size() > sent);
    }

    @Test
    public void screenRecorderSendsOnlyOverWifiAndFailedUploadReportsNetworkUnavailable() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The option "video=wifi" alone also turns on wifi-only video.
        assertTrue(new OptionsParser(app).parse(new String[]{"video=wifi"}).isVideoOnlyWifiEnabled());
        openSession("video,video-only-wifi,screenshot-interval=0.5");
        Robolectric.buildActivity(Activity.class).setup();
        idleFor(1500);
        // Over a mobile network no screenshot is sent.
        assertEquals(0, server.received("screenshot").size());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        waitFor(() -> !server.received("screenshot").isEmpty());

        // server gone: the upload fails, "data network unavailable" (15) goes to the offline file
        server.stop();
        // Cleared so endSession does not stop the stopped server again.
        server = null;
        waitFor(() -> {
            sdk.eventQueue.flush();
            // Scans every file for a type 15 event whose data is "false".
            for (File f : app.getFilesDir().listFiles()) {
                String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                if (text.contains("\"type\":15") && text.contains("\"data\":\"false\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void touch(Window.Callback cb, int action, int[] at) {
        // Down and event times are 0 and the meta state is 0; only action and position matter
        // here.
        cb.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
    }

    private static int[] inside(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // A point 10 px inside the view's top-left corner, in screen coordinates.
        return new int[]{at[0] + 10, at[1] + 10};
    }

    private static boolean has(List<JSONObject> events, String key, int value, int y) {
        for (JSONObject e : events) {
            // Key events have no y, so y is -1 for them and a "kc" check matches only key events.
            if (e.optInt(key) == value && e.optInt("y", -1) == y) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void touchesKeysAndLabelledClicksQueuedOncePerWindowSuppressedInBackground() throws Exception {
        openSession("user-interactions,video-quality=low");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        View blank = new View(activity);
        Button save = new Button(activity);
        save.setText("Save");
        layout.addView(blank, 100, 100);
        layout.addView(save);
        activity.setContentView(layout);
        Window window = activity.getWindow();
        // Waits until the SDK has wrapped the window callback and the button is laid out.
        waitFor(() -> window.getCallback() instanceof WindowCallbackInterceptor && save.getWidth() > 0);
        Window.Callback cb = window.getCallback();
        // Installing again must keep the same callback, so the interceptor is never wrapped twice.
        WindowCallbackInterceptor.install(window.getDecorView(), sdk.eventQueue, new OptionsParser(app).parse(new String[0]));
        assertSame(cb, window.getCallback());

        int[] onSave = inside(save);
        // Down and up on the labelled button make one click.
        touch(cb, MotionEvent.ACTION_DOWN, onSave);
        touch(cb, MotionEvent.ACTION_UP, onSave);
        // a press that starts on an unlabelled view is no click
        touch(cb, MotionEvent.ACTION_DOWN, inside(blank));
        touch(cb, MotionEvent.ACTION_UP, onSave);
        cb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        controller.pause().stop();
        // Touches while in the background are not queued: 31, 31 would appear halved as 15, 15,
        // which is asserted absent.
        touch(cb, MotionEvent.ACTION_DOWN, new int[]{31, 31});
        touch(cb, MotionEvent.ACTION_DOWN, onSave);
        touch(cb, MotionEvent.ACTION_UP, onSave);
        controller.start().resume();
        // Back in the foreground, 51, 51 is queued as 25, 25, since low quality halves coordinates
        // by integer division.
        touch(cb, MotionEvent.ACTION_DOWN, new int[]{51, 51});

        List<JSONObject> input = events(3);
        assertTrue(has(input, "x", onSave[0] / 2, onSave[1] / 2));
        assertTrue(has(input, "x", 25, 25));
        assertFalse(has(input, "x", 15, 15));
        assertTrue(has(input, "kc", KeyEvent.KEYCODE_ENTER, -1));
        List<JSONObject> clicks = events(26);
        // Only the first press makes a click, labelled "Save"; the mixed press and the background
        // press make none.
        assertEquals(1, clicks.size());
        assertEquals("Save", clicks.get(0).getString("label"));
    }

    @Test
    public void shakeOpensFeedbackThatIsSentAndBatteryChangesReachTheQueue() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added first so the shake option finds one to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        openSession("shake,battery");
        Robolectric.buildActivity(Activity.class).setup();

        // A reading of 40 on x with gravity on z counts as a shake and opens the feedback dialog.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{40f, 0f, 9.8f}).build());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Upload hangs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.received("feedback").isEmpty());
        SdkServer.Request feedback = server.received("feedback").get(0);
        assertEquals("Upload hangs", feedback.get("text"));
        assertTrue(feedback.fields.get("screenshot") instanceof byte[]);

        // A battery broadcast with level 42 must reach the queue as a type 7 event.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        idleFor(200);
        assertEquals(42, events(7).get(0).getInt("level"));
    }
}
