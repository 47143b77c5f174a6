/*
 * Runs the SDK's session lifecycle for an Android app. begin checks the INTERNET permission,
 * resolves the service endpoint, registers an activity tracker and asks the server to start a
 * session; handleServerResponse then opens the session state, applies the returned options,
 * flushes the event queue and calls installHooks, which schedules collectors, view capture,
 * keep-alive and optional screen recording on the session's timer. The lifecycle listener pauses
 * work when the app goes to the background and arms a timer that stops the session after
 * backgroundTimeoutMs. On return to the foreground it starts a new session if the old one is no
 * longer active. The canStartSession flag lets only one start request be in flight at a time, and
 * most collectors and callbacks turn what they observe into SessionEvent objects in the shared
 * eventQueue.
 */
package com.lanviza;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lanviza.api.ApiClient;
import com.lanviza.api.HttpClientFactory;
import com.lanviza.api.NetworkUtils;
import com.lanviza.collectors.ActivityCollector;
import com.lanviza.collectors.BatteryCollector;
import com.lanviza.collectors.CollectorTask;
import com.lanviza.collectors.CpuCollector;
import com.lanviza.collectors.LocationCollector;
import com.lanviza.collectors.NetworkCollector;
import com.lanviza.collectors.PermissionCollector;
import com.lanviza.collectors.ProcessCollector;
import com.lanviza.collectors.ProcessInfoCollector;
import com.lanviza.collectors.SensorCollector;
import com.lanviza.collectors.TagCollector;
import com.lanviza.collectors.WifiCollector;
import com.lanviza.config.DisplayConfig;
import com.lanviza.config.OptionsParser;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashReporter;
import com.lanviza.events.NativeLogEvent;
import com.lanviza.events.RestartEvent;
import com.lanviza.events.SessionLimitEvent;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.log.LogFileReader;
import com.lanviza.log.LogListener;
import com.lanviza.log.LogReader;
import com.lanviza.log.LogcatReader;
import com.lanviza.queue.EventQueue;
import com.lanviza.request.EventBuilder;
import com.lanviza.request.ResponseCallback;
import com.lanviza.screenshot.ScreenRecorder;
import com.lanviza.viewtree.AppInfo;
import com.lanviza.viewtree.DeviceUtils;
import com.lanviza.viewtree.EmailHasher;
import com.lanviza.viewtree.StackTraceUtils;
import com.lanviza.viewtree.WindowCallbackInterceptor;
import com.lanviza.viewtree.WindowLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanviZaSdk implements CrashListener {
    /**
     * Parses the stored endpoint expiration string in getEndpointUrl; the year-month-day pattern
     * has no time part, so a parsed date is midnight at the start of that day in the default time
     * zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Default service base; begin and setServerUrl replace it, and every replacement also rebuilds
     * apiClient so requests go to the current value.
     */
    String serviceUrl = "https://api.examplesdk.example/services/";
    private CrashReporter crashReporter;
    private CollectorTask dataCollectors;
    private DeviceHandles deviceHandles;
    private Context appContext;
    /**
     * Wall-clock milliseconds captured by startSessionInternal; used for the session length cap,
     * the start-request timestamp, crash timestamps and log line offsets.
     */
    private long sessionStartTime;
    /**
     * Stays null until applyOptions runs, from cached preferences or from a server response; the
     * battery receiver helpers read it inside try blocks, so a null value there is swallowed.
     */
    private DisplayConfig sessionOptions;
    /**
     * Keyed weakly by context so entries for discarded activities can be dropped; the containsKey
     * check in registerBatteryReceiver keeps a context from getting a second receiver.
     */
    private WeakHashMap<Context, BroadcastReceiver> batteryReceivers;
    LogReader logReader;
    private CpuCollector cpuCollector;
    private boolean initialized = false;
    private String apiToken = null;
    private List sessionListeners;
    private ScreenRecorder screenRecorder;
    /**
     * Holds the session token and timer; stopSession swaps in a new instance instead of clearing
     * this one, and isSessionActive reads the token from whichever instance is current.
     */
    private ScreenRecorderState sessionState;
    private ActivityTracker lifecycleTracker;
    private LocationCollector locationCollector;
    private Timer backgroundTimer;
    private TimerTask backgroundTask;
    private String sessionName = null;
    private boolean inBackground = false;
    /**
     * Set only when the server answers with error code 107; from then on handleForeground returns
     * at once and never starts another session.
     */
    private boolean stopped = false;
    /**
     * Cleared when a start or restart request is sent and set back to true only by the callback's
     * onReady or by the endpoint-change branch of handleServerResponse, so a second request made
     * in between is refused with a log line.
     */
    private boolean canStartSession = true;
    private UploadSettings uploadSettings;
    private LogFilter.LogFilterCallback logFilter = null;
    /**
     * Milliseconds the app may stay in the background before the session is stopped; the default
     * 180000000 ms is 50 hours, and a server response carrying backgroundTimeUntilStopSession
     * overrides it.
     */
    public int backgroundTimeoutMs = 180000000;
    EventCollector eventCollector;
    /**
     * Shared by every start and restart request: a response goes to handleServerResponse, and a
     * failure records a type-1 event and switches the queue and session recorder to offline mode.
     */
    private ResponseCallback sendCallback = new ResponseCallback() {
        @Override
        public void onResponse(String response) {
            handleServerResponse(response);
        }

        @Override
        public void onFailure(Throwable fail, String thisUrl) {
            logDebug("Could not connect to server endpoint " + serviceUrl + ", setting event queue to offline mode");

            sendEventOfType(1);
            eventQueue.setOffline();
            // getSessionRecorder creates a recorder bound to the current queue if none exists yet,
            // so this call never acts on a null recorder.
            getSessionRecorder().goOffline();
        }

        @Override
        public void onReady() {
            // Reopens the start gate; until this runs, startSessionInternal and restartSession
            // refuse new requests.
            canStartSession = true;
        }
    };
    private String sessionUrl;
    private HttpClientFactory transportFactory = new HttpClientFactory();
    StoredOptions savedOptions;
    ApiClient apiClient;
    EventQueue eventQueue;
    final LogListener nativeLogListener;
    private BatteryReceiver.BatteryListener batteryListener = new BatteryReceiver.BatteryListener() {
        @Override
        public void onBatteryChanged(Map attributes) {
            // Each battery broadcast becomes a type-7 event carrying the receiver's attribute map
            // unchanged.
            SessionEvent event = new SessionEvent(7, attributes);
            eventQueue.add(event);
        }
    };
    private final TagCollector tags;

    /**
     * Each entry of the map passed to the callback becomes its own event through sendEvent with
     * inner type 20, keyed by the attribute name.
     */
    UserIdentity userIdentity = new UserIdentity(new MapCallback() {
        @Override
        public void accept(HashMap m) {
            for (Map.Entry<?, ?> entry : ((Set<Map.Entry<?, ?>>) m.entrySet())) {
                sendEvent(20, (String) entry.getKey(), entry.getValue());
            }
        }
    });
    private UpdateDialog updateDialog = new UpdateDialog(new UpdateDialog.UpdateDialogListener() {
        @Override
        public void onRestart(int requestCode) {
            // A restart from the update dialog is honoured only while no session is active, so an
            // already running session is never replaced by this path.
            boolean active = sessionEnvironment.isSessionActive();

            if (!active) {
                restartSession(requestCode);
            }
        }
    });
    LifecycleListener lifecycleListener = new LifecycleListener() {
        @Override
        public void onActivityPaused(Activity activity) {
            // Receivers are registered on resume and removed on pause, so each activity holds at
            // most one battery receiver only while it is in the foreground.
            unregisterBatteryReceiver(activity);

            if (eventCollector != null)
                eventCollector.onPause();

            // A pending dialog is dismissed with the pausing activity and shown again on whichever
            // activity resumes next.
            if (updateDialog.isPending()) {
                updateDialog.dismiss();
            }
        }

        @Override
        public void onSessionName(String name) {
            setSessionName(name);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            registerBatteryReceiver(activity);

            if (eventCollector != null)
                eventCollector.onResume();

            if (updateDialog.isPending()) {
                LanviZaSdk.logDebug("Recreating NewVersionDialog onActivityResumed");
                updateDialog.show(activity);
            }
        }

        @Override
        public void onAppForeground(Context context) {
            // The pending background stop is cancelled before exitBackground runs, so a timer
            // armed on the way out cannot stop the session after the app has come back.
            cancelTimers();
            exitBackground();

            if (eventQueue != null) {
                sendEventOfType(5);
            }
        }

        @Override
        public void onBackground() {
            // The type-4 event is queued and flushed before enterBackground pauses the collectors,
            // so it goes out with everything gathered in the foreground.
            sendEventOfType(4);

            eventQueue.flush();

            enterBackground();

            logDebug("backgroundTimer started " + backgroundTimeoutMs + " (ms)");

            // A new timer is created on every background entry and cancelled by cancelTimers on
            // return; with the default timeout the task fires after 50 hours.
            backgroundTimer = new Timer("examplesdk-background-timer");
            backgroundTask = new TimerTask() {
                @Override
                public void run() {
                    // The type-17 event is only recorded for a session that is still active, but
                    // stopSession runs in either case and saves the session URL for the next
                    // session.
                    if (sessionEnvironment.isSessionActive())
                        sendEventOfType(17);

                    stopSession();

                    if (backgroundTimer!=null) {
                        backgroundTimer.cancel();
                    }
                }
            };
            backgroundTimer.schedule(backgroundTask, backgroundTimeoutMs);
        }
    };
    /**
     * Live view of the SDK's fields handed to the tracker, event collector, sensor collector,
     * screen recorder and session recorder; every getter reads the current field value, so those
     * objects see later changes such as a new sessionState.
     */
    private final SessionEnvironment sessionEnvironment = new SessionEnvironment() {
        @Override
        public boolean isCrashHandling() {
            return CrashHandler.isHandlingCrash();
        }

        @Override
        public ScreenRecorderState getState() {
            return sessionState;
        }

        @Override
        public String getFilesDirPath() {
            // getFilesDir may return null, and the null path then flows into CrashReporter,
            // OfflineSessions.upload and the event queue's storage directory.
            File dir = appContext.getFilesDir();

            if (dir == null)
                return null;

            return dir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceInfo() {
            return collectDeviceInfo();
        }

        @Override
        public boolean isSessionActive() {
            // Without a session token there is no active session, whatever the length cap says.
            if (sessionState.getSessionToken() == null) {
                return false;
            }

            // A cap of -1 means no limit; otherwise the session counts as active up to and
            // including start plus cap, so starting at 1000 with a cap of 60000 it is active
            // through 61000 ms.
            return sessionOptions.getSessionLengthCap() == -1L || System.currentTimeMillis() <= (sessionStartTime + sessionOptions.getSessionLengthCap());
        }

        @Override
        public long getSessionStartTime() {
            return sessionStartTime;
        }

        @Override
        public String getSessionIdentifier() {
            // Returns the URL stored by handleServerResponse from the response's sessionUrl field.
            return getState().getSessionUrl();
        }

        @Override
        public String getSessionName() {
            return sessionName;
        }

        @Override
        public String getServiceUrl() {
            return serviceUrl;
        }

        @Override
        public String getUserIdentity() {
            return userIdentity.getCorrelationId();
        }

        @Override
        public String getApiToken() {
            return apiToken;
        }

        @Override
        public String getPlatform() {
            // Every request built by buildBaseEvent carries the fixed platform value "0".
            return "0";
        }

        @Override
        public String getBundleVersion() {
            return String.valueOf(AppInfo.getVersionCode(appContext));
        }

        @Override
        public String getBundleShortVersion() {
            return AppInfo.getVersionName(appContext);
        }

        @Override
        public String getBundleDisplayName() {
            String packageId = AppInfo.getPackageName(appContext);
            return AppInfo.getApplicationLabel(deviceHandles.packageManager, packageId);
        }

        @Override
        public String getBundleIdentifier() {
            return AppInfo.getPackageName(appContext);
        }

        @Override
        public String getTesterId() {
            // Zero or a negative id is treated as no tester, so buildBaseEvent then puts a null
            // testerId.
            int id = getStoredTesterId(appContext);

            if (id > 0) {
                return String.valueOf(id);
            }

            return null;
        }

        @Override
        public DisplayConfig getOptions() {
            return sessionOptions;
        }
    };
    /**
     * Created on demand by getSessionRecorder and set back to null by stopSession, so each session
     * gets a recorder bound to that session's queue.
     */
    SessionRecorder sessionRecorder = null;

    /* package */ LanviZaSdk() {
        // apiClient is built from the default URL here so it exists before begin; begin rebuilds
        // it once the stored endpoint has been read.
        serviceUrl = "https://api.examplesdk.example/services/";
        eventQueue = new EventQueue();
        sessionState = new ScreenRecorderState();
        logReader = null;
        cpuCollector = null;
        screenRecorder = null;
        initialized = false;
        sessionListeners = new ArrayList();
        apiClient = transportFactory.create(serviceUrl);
        sessionName = null;
        tags = new TagCollector();

        nativeLogListener = new NativeLogListener();
        batteryReceivers = new WeakHashMap<Context, BroadcastReceiver>();
    }

    /**
     * Prefers the options from the latest server response held in memory; otherwise reads the
     * cached string from preferences, which is null before any successful session, and
     * startSessionInternal then skips applyOptions.
     */
    private String loadStoredOptions(Context context) {
        if (savedOptions != null) {
            return savedOptions.getOptions();
        }

        SharedPreferences pref = context.getApplicationContext()
            .getSharedPreferences("lanviza.preferences", Activity.MODE_PRIVATE);
        return pref.getString("options", null);
    }

    /**
     * Sends the same payload as startSessionInternal but keeps the current sessionStartTime and
     * event queue, adds an options object that sets ignore-auto-update, and records a RestartEvent
     * carrying the dialog's code.
     */
    private void restartSession(int code) {
        if (!canStartSession) {
            logDebug("Can't call more than 1 startSession in parallel");
            return;
        }

        canStartSession = false;
        logDebug("Restarting Session With No Upgrade");

        EventBuilder map = buildBaseEvent();

        map.put(ClassNames.KEY_TIMESTAMP, String.valueOf(sessionStartTime));
        map.put(ClassNames.KEY_DEVICE_DATA, collectDeviceInfo().toString());
        map.put(ClassNames.KEY_APP_DETAILS, AppInfo.getAppDetails(appContext));
        map.put("wifi", NetworkUtils.isWifiOn() ? "on" : "off");
        map.put("identity", buildIdentifyJson());
        try {
            // org.json accepts the single-quoted literal, and toString writes it back out with
            // double quotes; the JSONException branch cannot be reached with this fixed text.
            map.put("options", new JSONObject("{'ignore-auto-update':true}").toString());
        } catch (final JSONException e) {
        }
        apiClient.startSession(map, sendCallback);

        if (eventQueue != null) {
            eventQueue.add(new RestartEvent(code));
        }
    }

    /**
     * Events sent this way travel as SessionEvent type 16 with the real type inside the
     * attributes; sendEvent(15, "previousBuildId", 42) yields attributes {type: 15,
     * previousBuildId: 42}.
     */
    private void sendEvent(final int type, final String key, final Object value) {
        Map<String, Object> attributes = new HashMap<String, Object>(2);
        attributes.put("type", type);
        attributes.put(key, value);

        SessionEvent event = new SessionEvent(16, attributes);
        eventQueue.add(event);
    }

    private static void logError(String s, Throwable e) {
        Log.e(LogTag.TAG, s, e);
    }

    /**
     * Matches on the simple class name only, so an activity with that name in any package is
     * treated the same.
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        return activity != null && activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
    }

    /**
     * Reads the tester id from preferences only until a server response has filled savedOptions;
     * after that the in-memory value is used.
     */
    private int getStoredTesterId(Context context) {
        if (savedOptions == null) {
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences("lanviza.preferences",
                Context.MODE_PRIVATE);
            return pref.getInt("testerId", 0);
        }

        return savedOptions.getTesterId();
    }

    /**
     * Same type-16 envelope as sendEvent, with only the inner "type" attribute.
     */
    private void sendEventOfType(int type) {
        Map<String, Object> attributes = new HashMap<String, Object>(1);
        attributes.put("type", type);

        SessionEvent event = new SessionEvent(16, attributes);
        eventQueue.add(event);
    }

    private void startSession(Context context) {
        startSessionInternal(context, null);
    }

    /**
     * The background task is cancelled first and the timer is nulled afterwards, so the background
     * task's own null check skips cancelling a timer that is already gone.
     */
    private void cancelTimers() {
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }

        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * Skips registration when battery collection is off or the context already has a receiver; any
     * failure, including sessionOptions still being null, is swallowed.
     */
    private void registerBatteryReceiver(Context context) {
        try {
            if (sessionOptions.isBatteryEnabled() && !batteryReceivers.containsKey(context)) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                BatteryReceiver receiver = new BatteryReceiver();
                receiver.setListener(batteryListener);
                context.registerReceiver(receiver, filter);
                batteryReceivers.put(context, receiver);
                logDebug("Registered battery receiver " + receiver + " on " + context);
            }
        } catch (Throwable e) {
        }
    }

    private boolean hasPermission(Context context, String permission) {
        if (context == null) {
            logDebug("Can't check if " + permission + " exist, context is null");
            return false;
        }

        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shared fields for start, restart and crash requests; tags are joined with commas, so tags a
     * and b become "a,b", and isService is "1" or "0".
     */
    private EventBuilder buildBaseEvent() {
        EventBuilder map = new EventBuilder();
        map.put(ClassNames.KEY_API_TOKEN, apiToken);
        map.put(ClassNames.KEY_SDK_VERSION, "20170828-24514c7-1.5.5");
        map.put(ClassNames.KEY_PROTOCOL_VERSION, String.valueOf(2));
        map.put("platform", sessionEnvironment.getPlatform());
        map.put("bundleVersion", sessionEnvironment.getBundleVersion());
        map.put("bundleShortVersion", sessionEnvironment.getBundleShortVersion());
        map.put("bundleDisplayName", sessionEnvironment.getBundleDisplayName());
        map.put("bundleIdentifier", sessionEnvironment.getBundleIdentifier());
        map.put("testerId", sessionEnvironment.getTesterId());
        map.put("isService", DeviceUtils.isServiceProcess(appContext) ? "1" : "0");

        String tagList = TextUtils.join(",", tags.getTags());
        map.put(ClassNames.KEY_TAGS, tagList);
        map.put("hashedEmails", EmailHasher.hashAccountEmails(appContext));
        return map;
    }

    /**
     * Removes and unregisters the context's receiver only while battery collection is enabled in
     * the current options.
     */
    private void unregisterBatteryReceiver(Context context) {
        try {
            if (sessionOptions.isBatteryEnabled()) {
                BroadcastReceiver receiver = batteryReceivers.remove(context);
                if (receiver != null) {
                    logDebug("Unregistering battery receiver " + receiver + " from context " + context);
                    context.unregisterReceiver(receiver);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Options arrive as one comma-separated string; the parsed result replaces sessionOptions and
     * is also pushed into the event queue.
     */
    private void applyOptions(String options) {
        sessionOptions = new OptionsParser(appContext).parse(options.split(","));
        eventQueue.setOptions(sessionOptions);
    }

    /* package */void begin(Context context, String apiKey) {
        // appContext is set in startSessionInternal, not here, so a call that fails the permission
        // check leaves it null and a later call can try again.
        if (appContext != null) {
            logDebug("begin can be called only once");
            return;
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LogTag.TAG, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        // Find the dashboard URL to use
        serviceUrl = getEndpointUrl(context, serviceUrl);
        // The stored endpoint, if present and unexpired, replaces the default before the client is
        // built.
        apiClient = transportFactory.create(serviceUrl);

        apiToken = apiKey;

        lifecycleTracker = new ActivityTracker(context, lifecycleListener);

        // Lifecycle callbacks exist only from API 14; below that the tracker is created but never
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleTracker);
        }

        startSession(context);
    }

    /* package */void saveEndpoint(Context context, String dashboardUrl, String expirationDate) {
        // apply updates the in-memory preferences at once, so getEndpointUrl called right
        // afterwards in the endpoint-change path already sees the new values.
        context.getApplicationContext()
            .getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE)
            .edit()
            .putString(ClassNames.PREF_ENDPOINT_URL, dashboardUrl)
            .putString(ClassNames.PREF_ENDPOINT_EXPIRATION, expirationDate)
            .apply();
    }

    public void setSessionName(String name) {
        // An event of type 18 is queued only when the name actually changes; the first call always
        // queues one because sessionName starts null.
        if (sessionName == null || !sessionName.equals(name)) {

            sessionName = name;

            Map<String, Object> options = new HashMap<String, Object>(2);
            options.put("name", name);

            SessionEvent event = new SessionEvent(18, options);
            eventQueue.add(event);
        }
    }

    @Override
    public void onCrash(Thread thread, Throwable exception) {
        // While a session is active the crash goes through CrashReporter with the session token;
        // otherwise a standalone crash request is built and sent with no callback.
        if (sessionEnvironment.isSessionActive()) {
            crashReporter.reportCrash(sessionState.getSessionToken(), exception);
        } else {
            /* session is no longer active, send the crash directly */

            final EventBuilder map = buildBaseEvent();

            /* stack trace */
            map.put("stackTrace", StackTraceUtils.getStackTrace(exception));

            /* exception details */
            map.put("message", exception.getMessage());
            // The timestamp is in seconds, so a sessionStartTime of 12345678 ms is sent as
            // "12345".
            map.put("timestamp", String.valueOf(sessionStartTime / 1000));
            map.put("deviceData", collectDeviceInfo().toString());

            apiClient.sendCrash(map, null);
        }
    }

    String getSessionUrl() {
        return sessionEnvironment.getSessionIdentifier();
    }

    /**
     * Order matters: the new queue is created before the previous-URL and name events so they land
     * in it, and appContext is set before the crash reporter, offline upload and device handles
     * read it.
     */
    void startSessionInternal(Context context, String previousSessionUrl) {

        if (!canStartSession) {
            logDebug("Can't call more than 1 startSession in parallel");
            return;
        }

        logDebug("TF Server: " + serviceUrl);
        canStartSession = false;
        logDebug("Starting new session, " + this + ", Previous Session Url = " + previousSessionUrl + ". 1.5.5");

        // The previous queue was closed by stopSession, so everything recorded from here on goes
        // into this fresh one.
        sessionStartTime = System.currentTimeMillis();
        eventQueue = new EventQueue();

        if (previousSessionUrl != null) {
            sendEvent(18, "previousSessionUrl", previousSessionUrl);
        }

        // The name is the class of the context passed in: whatever begin received on the first
        // session, and the application context's class for later ones.
        setSessionName(context.getClass().getName());

        appContext = context.getApplicationContext();

        // Install the crash handler as early as possible
        CrashHandler.install(this);

        // The crash reporter is rebuilt for each session with the current client, then sends what
        // it has saved before the new session request goes out.
        crashReporter = new CrashReporter(apiClient, sessionEnvironment.getFilesDirPath());
        crashReporter.sendSavedTraces();

        OfflineSessions.upload(sessionEnvironment.getFilesDirPath(), apiClient);

        deviceHandles = new DeviceHandles(appContext);

        NetworkUtils.init(deviceHandles.connectivityManager, deviceHandles.wifiManager);

        dataCollectors = new CollectorTask();
        // Built now but added to the scheduled collectors only in installHooks when GPS is
        // enabled.
        locationCollector = new LocationCollector(eventQueue, deviceHandles.locationManager);

        eventQueue.setStorageDir(sessionEnvironment.getFilesDirPath());

        // Applying cached options early lets setupEventCollector and battery registration work
        // before the server has answered.
        String savedOptions = loadStoredOptions(appContext);
        if (savedOptions != null) {
            Log.d(LogTag.TAG, "Cached options was found '" + savedOptions + "'");
            applyOptions(savedOptions);
        }

        // Returns early while no options are known; installHooks calls it again once server
        // options are applied.
        setupEventCollector();

        EventBuilder map = buildBaseEvent();

        map.put(ClassNames.KEY_TIMESTAMP, String.valueOf(sessionStartTime));
        map.put(ClassNames.KEY_DEVICE_DATA, collectDeviceInfo().toString());
        map.put(ClassNames.KEY_APP_DETAILS, AppInfo.getAppDetails(appContext));
        map.put("wifi", NetworkUtils.isWifiOn() ? "on" : "off");
        map.put("identity", buildIdentifyJson());

        // The request is asynchronous; its result arrives through sendCallback and then
        // handleServerResponse.
        apiClient.startSession(map, sendCallback);
    }

    void handleServerResponse(String result) {
        // The response carries the session token and tester credentials, so its body is not logged
        logDebug("Received server response");
        try {
            JSONObject res = new JSONObject(result);

            // getString throws when status is missing, and the outer catch then only logs the
            // error.
            String status = res.getString("status");
            if (status != null && status.equals("fail")) {
                int errorCode = res.optInt("code", 0);
                // Code 107 marks the SDK as stopped and ends handling without opening a session.
                if (errorCode == 107) {
                    Log.e(LogTag.TAG, "Failed to initialize ExampleSdk, this is probably the wrong SDK App Token. Please use the token from https://app.examplesdk.example/settings/#app-token and referer to the documentation for more information");
                    stopped = true;
                    return;
                }
            }

            if (status != null && status.equals("ok")) {
                String sessionToken = res.getString("sessionToken");
                String endpointAddress = res.getString("endpointAddress");
                // Once the token is stored here, isSessionActive can return true.
                sessionState.open(sessionToken, transportFactory, endpointAddress);

                // Replaces the in-memory options so later loadStoredOptions and getStoredTesterId
                // calls use this response.
                savedOptions = new StoredOptions(appContext, res, serviceUrl);
                applyOptions(savedOptions.getOptions());

                // A value of -1 means none; with a previous build of 41 and a current build of 42
                // a type-15 event is sent and the stored value becomes 42, so the change is
                // reported only once.
                int previousBuildId = savedOptions.getPreviousBuildId();

                // check if previousBuildId is set on server is different from
                // current buildId
                if (previousBuildId != -1 && previousBuildId != savedOptions.getBuildId()) {
                    sendEvent(15, "previousBuildId", previousBuildId);

                    savedOptions.setPreviousBuildId(savedOptions.getBuildId());
                }

                // Saved credentials are what getStoredTesterId returns through savedOptions for
                // later requests.
                if (res.has("credentials")) {
                    // save credentials
                    JSONObject credentialsJson = res.getJSONObject("credentials");
                    int testerId = credentialsJson.getInt("testerId");
                    String cookie = credentialsJson.getString("secret");
                    savedOptions.saveCredentials(testerId, cookie);
                }

                // The queue goes online and gets the session and endpoint client before flushing,
                // so events buffered since the session started are sent to the new endpoint.
                eventQueue.setOnline();
                eventQueue.setSessionState(sessionState);
                eventQueue.setEndpointClient(sessionState.getEndpointClient());
                eventQueue.flush();

                String galaxyId = DeviceUtils.getGalaxyId(appContext);

                // A value stored for a previous device id is applied before saveSession records
                // the new token with the current id.
                String previousGalaxyId = savedOptions.getPrevious(galaxyId);
                if (previousGalaxyId != null) {
                    savedOptions.applyPrevious(previousGalaxyId);
                }

                savedOptions.saveSession(sessionState.getSessionToken(), galaxyId);

                if (res.has("sessionUrl")) {
                    String sessionUrl = res.getString("sessionUrl");
                    sessionState.setSessionUrl(sessionUrl);
                }

                // The value is used directly as a Timer delay in milliseconds.
                if (res.has("backgroundTimeUntilStopSession")) {
                    backgroundTimeoutMs = res.getInt("backgroundTimeUntilStopSession");
                }

                // User data and identity attributes are sent before the hooks start collecting,
                // while the session is already active.
                sendUserData();
                userIdentity.dispatchAttributes();
                installHooks();

                if (res.has("requestBuildInfo")) {
                    uploadAppInfo();
                }

                // The raw listener list is cast element by element; each listener gets the session
                // URL stored a few lines above.
                for (Object listener : sessionListeners) {
                    SessionListener async = (SessionListener) listener;
                    async.onSessionStarted(getSessionUrl());
                }

                // Passes the session URL to an optional third-party agent through reflection when
                // its class is present; any failure is ignored.
                reportNewRelicUrl();
            } else {
                String message = "Can't start session";
                if (status != null && status.equals("fail")) {
                    // getInt throws if code is missing, which ends in the outer catch with no
                    // message logged here.
                    int errorCode = res.getInt("code");
                    if (errorCode == 101) {
                        // Code 101 shows the update dialog on the current activity and returns
                        // without logging.
                        updateDialog.setResponse(res);
                        updateDialog.show(lifecycleTracker.getCurrentActivity());
                        return;
                    } else if (errorCode == 122) {
                        // server changed our endpoints, and we need to restart
                        // our session to new endpoint

                        String dashboardUrl = res.getString(ClassNames.KEY_ENDPOINT_URL);
                        // The expiration is optional; a null value makes getEndpointUrl use the
                        // stored URL without any date check.
                        String expirationDate = res.optString(ClassNames.KEY_ENDPOINT_EXPIRATION, null);

                        // this will start using new endpoints from now on
                        saveEndpoint(appContext, dashboardUrl, expirationDate);

                        // start a new session on new endpoint, using same
                        // callback
                        setServerUrl(this.getEndpointUrl(appContext, serviceUrl));
                        // The gate is reopened here because the new request below must go through
                        // before onReady could run.
                        canStartSession = true;
                        this.startSession(appContext);
                        return;
                    } else {
                        message = "Start session fail (code: " + errorCode + ")";
                    }
                }
                logDebug(message);
            }
        } catch (Throwable e) {
            logError("Throwable", e);
        }
    }

    private static void logDebug(String message) {
        Log.v(LogTag.TAG, message);
    }

    private String buildIdentifyJson() {
        String email = userIdentity.getAttribute("email");
        String correlationId = userIdentity.getCorrelationId();

        // With neither an email nor a correlation id, the start request carries a null identity.
        if (email == null && correlationId == null)
            return null;

        try {
            // Clearing the dirty flag here means an identity sent with the start request is not
            // sent again by sendUserData unless it changes afterwards.
            userIdentity.setDirty(false);

            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a missing email or correlation
            // id is left out of the JSON.
            json.put("email", email);
            json.put("correlationId", correlationId);

            return json.toString();
        } catch (JSONException e) {
            Log.e(LogTag.TAG, "Could not serialize identify request");
            return null;
        }
    }

    public void setServerUrl(String url) {
        if (url.contains("http://")) {
            url = url.replace("http", "https");
        } else if (!url.contains("https")) {
            url = "https://" + url;
        }

        if (!url.endsWith("/")) {
            url = url + "/";
        }

        if (!url.contains("services")) {
            url = url + "services/";
        }

        serviceUrl = url;
        apiClient = transportFactory.create(url);
    }

    /**
     * Creates at most one collector, and only when options are known and shake-for-feedback is on;
     * the default upload settings are built once and reused.
     */
    private void setupEventCollector() {
        // setup event collector (if required)
        if (sessionOptions == null) {
            return;
        }

        if (eventCollector != null)
            return;

        if (!sessionOptions.isShakeForFeedback()) {
            return;
        }

        eventCollector = new EventCollector(lifecycleTracker, sessionEnvironment, appContext, deviceHandles.sensorManager);
        eventCollector.start();

        if (uploadSettings == null) {
            uploadSettings = new UploadSettings.Builder().build();
        }

        eventCollector.setUploadSettings(uploadSettings);
    }

    private void pauseEventCollector() {
        if (eventCollector == null)
            return;

        eventCollector.stop();
    }

    private void resumeEventCollector() {
        if (eventCollector == null)
            return;

        eventCollector.start();
    }

    /**
     * Stops as much tasks as possible when entering background
     */
    private void enterBackground() {
        // Recording is paused only when the options forbid background recording; with null options
        // it keeps running, while the event collector and screen capture are always paused.
        inBackground = true;

        if (sessionOptions != null && !sessionOptions.isRecordOnBackground()) {
            pauseRecording();
        }

        pauseEventCollector();
        pauseScreenCapture();
    }

    private void exitBackground() {
        inBackground = false;
        handleForeground();
    }

    /**
     * Runs on every return to the foreground and does nothing after a fatal 107 response or while
     * the app is still in the background.
     */
    private void handleForeground() {
        if (stopped) {
            // session already stopped
            return;
        }

        if (inBackground) {
            // still in background
            return;
        }

        // If no current session, start a new one
        Activity activity = lifecycleTracker.getCurrentActivity();
        boolean active = sessionEnvironment.isSessionActive();

        // Passes the URL saved by stopSession, so the new session records it as
        // previousSessionUrl; no session starts while the update dialog is pending or the update
        // activity is showing.
        if (!active && apiToken != null && appContext != null && !updateDialog.isPending() && !isAutoUpdateActivity(activity)) {
            startSessionInternal(appContext, sessionUrl);
        }

        // Resumes the collectors, recording and screen capture whether or not a new session was
        // started.
        resumeEventCollector();
        resumeRecording();
        resumeScreenCapture();
    }

    /**
     * Pausing and resuming touch the log reader, the collector task and the static window
     * interceptor together, so they stay in the same state.
     */
    private void pauseRecording() {
        if (logReader != null)
            logReader.pause();

        dataCollectors.pause();
        WindowCallbackInterceptor.suppress();
    }

    private void resumeRecording() {
        if (logReader != null)
            logReader.resume();

        dataCollectors.resume();
        WindowCallbackInterceptor.resume();
    }

    private void pauseScreenCapture() {
        if (screenRecorder != null)
            screenRecorder.setPaused(true);
    }

    private void resumeScreenCapture() {
        if (screenRecorder != null)
            screenRecorder.setPaused(false);
    }

    private void reportNewRelicUrl() {
        try {
            Class<?> cls = Class.forName("com.newrelic.agent.android.NewRelic");
            cls.getMethod("setAttribute", String.class, String.class)
                .invoke(null, "LanviZa URL", getSessionUrl());
        } catch (Throwable e) {
        }
    }

    /**
     * A non-bitmap icon throws ClassCastException and the catch drops the whole upload; PNG
     * compression is lossless, so the quality value 80 has no effect.
     */
    private void uploadAppInfo() {
        byte[] imageBuffer = null;

        try {
            Drawable appIcon = AppInfo.getIcon(appContext);

            if (appIcon != null) {
                Bitmap bitmap = ((BitmapDrawable) appIcon).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                imageBuffer = stream.toByteArray();
            }
            List activities = AppInfo.getActivities(appContext);
            List permissions = AppInfo.getPermissions(appContext);

            EventBuilder map = new EventBuilder();
            map.put("sessionToken", sessionEnvironment.getState().getSessionToken());
            map.put("activities", new JSONArray(activities).toString());
            map.put("permissions", new JSONArray(permissions).toString());

            if (imageBuffer != null) {
                map.putFile("icon", new ByteArrayInputStream(imageBuffer), "icon.jpeg", "image/png");
            }

            apiClient.sendBuildInfo(map, new ResponseCallback());

        } catch (Throwable e) {

        }
    }

    /**
     * Numeric values are stored as strings; an exception partway through returns the object with
     * only the keys added before it.
     */
    private JSONObject collectDeviceInfo() {

        JSONObject deviceInfo = new JSONObject();

        try {
            DeviceInfo d = new DeviceInfo();

            int cpuCores = d.getCpuCores();

            DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("deviceModel", Build.MODEL);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("bootloader", Build.BOOTLOADER);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("deviceId", Build.ID);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("display", Build.DISPLAY);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);

            deviceInfo.put("osRelease", Build.VERSION.RELEASE);
            deviceInfo.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.put("screenWidth", String.valueOf(metrics.widthPixels));
            deviceInfo.put("screenHeight", String.valueOf(metrics.heightPixels));
            deviceInfo.put("screenDensity", String.valueOf(metrics.densityDpi));
            deviceInfo.put("cpuCores", String.valueOf(cpuCores));

            deviceInfo.put("abi", Build.CPU_ABI);
            deviceInfo.put("abi2", Build.CPU_ABI2);

            deviceInfo.put("memorySize", String.valueOf(d.getMemorySize()));

            deviceInfo.put("osVersion", d.getOsVersion());
            deviceInfo.put("isRoot", String.valueOf(d.isRooted()));

            // device locale
            deviceInfo.put("localeCountry", Locale.getDefault().getCountry());
            deviceInfo.put("localeLanguage", Locale.getDefault().getLanguage());
        } catch (Exception e) {
        }

        return deviceInfo;
    }

    /**
     * The session recorder is installed before the timer check; the timer belongs to sessionState,
     * so cancelling it in stopSession halts every task scheduled here.
     */
    private void installHooks() {
        logDebug("Installing hooks");

        // the session recorder is installed first
        getSessionRecorder().install();

        Timer timer = sessionState.getTimer();

        if (timer == null) {
            logDebug("Can't install hooks, there is no valid session");
            return;
        }

        // Start Log reader
        if (sessionOptions.isLogcatEnabled()) {
            // The file-based reader is chosen when the kernel log device exists; if it later
            // fails, onFallback switches to the logcat reader.
            logReader = isLogDeviceAvailable() ? new LogFileReader(nativeLogListener)
                : new LogcatReader(nativeLogListener);

            logReader.start();
        }

        // Add activity collector?
        if (sessionOptions.isAnrEnabled()) {
            ActivityCollector collector = new ActivityCollector(eventQueue);
            dataCollectors.add(collector);
        }

        // Add cpu collector?
        if (sessionOptions.isCpuEnabled()) {
            cpuCollector = new CpuCollector(eventQueue);
            dataCollectors.add(cpuCollector);
        }

        // Add process collector?
        if (sessionOptions.isMemoryEnabled()) {
            ProcessCollector collector = new ProcessCollector(eventQueue, deviceHandles.activityManager);
            dataCollectors.add(collector);
        }

        // Add permission collector?
        if (sessionOptions.isPhoneSignalEnabled()) {
            if (hasPermission(appContext, Manifest.permission.READ_PHONE_STATE)) {
                PermissionCollector pc = new PermissionCollector(eventQueue, deviceHandles.telephonyManager);
                dataCollectors.add(pc);
            } else {
                // A type-10 event records that phone signal was requested but READ_PHONE_STATE is
                // not granted.
                sendEventOfType(10);
            }
        }

        // Add location collector?
        if (sessionOptions.isGpsEnabled()) {
            dataCollectors.add(locationCollector);
        }

        // Add event collector
        if (sessionOptions.isShakeForFeedback()) {
            setupEventCollector();
        } else {
            // With shake-for-feedback off, any collector created earlier from cached options is
            // stopped and dropped.
            pauseEventCollector();
            eventCollector = null;
        }

        // Add net collector
        NetworkCollector networkCollector = new NetworkCollector(eventQueue, deviceHandles.telephonyManager);
        dataCollectors.add(networkCollector);

        // Add wifi collector?
        if (sessionOptions.isWifiEnabled()) {
            if (hasPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiCollector wifiCollector = new WifiCollector(eventQueue, NetworkUtils.getWifiManager());
                dataCollectors.add(wifiCollector);
            } else {
                // A type-9 event records that Wi-Fi collection was requested but ACCESS_WIFI_STATE
                // is not granted.
                sendEventOfType(9);
            }
        }

        if (sessionOptions.isNetworkEnabled()) {
            SensorCollector sensors = new SensorCollector(eventQueue, sessionEnvironment);
            dataCollectors.add(sensors);
        }

        BatteryCollector battery = new BatteryCollector(eventQueue);
        dataCollectors.add(battery);

        ProcessInfoCollector processInfo = new ProcessInfoCollector(eventQueue, deviceHandles.connectivityManager);
        dataCollectors.add(processInfo);

        // Every collector added above runs once per second as part of this single task.
        timer.schedule(dataCollectors, 0, 1000);

        timer.schedule(new ViewCaptureTask(), 0, 1000);
        timer.schedule(new KeepAliveTask(), 0, 60000);
        // One-shot task that reinstalls the crash handler 5000 ms after the hooks are installed.
        timer.schedule(new UploadRetryTask(), 5000);

        // install battery receiver if needed
        registerBatteryReceiver(appContext);

        // Start Screen Recorder
        if (sessionOptions != null && sessionOptions.isVideoEnabled()) {
            screenRecorder = new ScreenRecorder(eventQueue, sessionOptions, sessionEnvironment, lifecycleTracker,
                new ScreenRecorder.Listener() {

                    @Override
                    public void onNetworkUnavailable() {
                        onDataNetworkUnavailable();
                    }

                    @Override
                    public void onCpuSample(int cpuUsage) {
                        // CPU samples reported by the screen recorder are passed to the CPU
                        // collector, and each sample also marks the data network as available
                        // again.
                        if (cpuCollector != null) {
                            cpuCollector.addSample(0, cpuUsage);
                        }
                        onDataNetworkAvailable();
                    }
                });
            timer.schedule(screenRecorder, 0, 250);
        }

        // cut off recording if too long session
        if (sessionOptions.getSessionLengthCap() != -1) {
            // One-shot task that fires when the cap elapses; the cap shares its value with the
            // check in isSessionActive.
            timer.schedule(new SessionTimeoutTask(), sessionOptions.getSessionLengthCap());
        }
    }

    /**
     * Acts only on a change from unavailable to available during an active session, then flushes
     * what was queued meanwhile.
     */
    private void onDataNetworkAvailable() {
        if (sessionEnvironment.isSessionActive() && !sessionState.isDataNetworkAvailable()) {
            sessionState.setDataNetworkAvailable(true);

            Map<String, Object> attributes = new HashMap<String, Object>(2);
            attributes.put("data", "true");

            SessionEvent event = new SessionEvent(15, attributes);
            eventQueue.add(event);

            Log.d(LogTag.TAG, "Data network is available again");

            eventQueue.flush();
        }
    }

    /**
     * Acts only on a change from available to unavailable, so repeated notices add a single event.
     */
    private void onDataNetworkUnavailable() {
        if (sessionEnvironment.isSessionActive() && sessionState.isDataNetworkAvailable()) {
            sessionState.setDataNetworkAvailable(false);
            Map<String, Object> attributes = new HashMap<String, Object>(2);
            attributes.put("data", "false");

            SessionEvent event = new SessionEvent(15, attributes);
            eventQueue.add(event);

            Log.d(LogTag.TAG, "Data network is unavailable");
        }
    }

    // The log file reader is used when the kernel log device exists
    private static boolean isLogDeviceAvailable() {
        // Chooses LogFileReader over LogcatReader in installHooks.
        return new File("/dev/log/main").exists();
    }

    private void stopSession() {
        ScreenRecorderState state = sessionState;

        // The URL is kept so handleForeground can pass it to the next session as
        // previousSessionUrl.
        sessionUrl = getSessionUrl();
        logDebug("Stop session: " + sessionUrl);

        Timer timer = state.getTimer();
        if (timer != null) {
            // Cancelling the session timer stops the collectors, view capture, keep-alive, screen
            // recorder and length-cap tasks together.
            timer.cancel();
            timer.purge();
        }

        if (eventQueue != null) {
            eventQueue.close();
        }

        if (screenRecorder != null) {
            screenRecorder.stop();
            screenRecorder = null;
        }

        if (logReader != null) {
            logReader.shutdown();
            logReader = null;
        }

        if (sessionRecorder != null) {
            sessionRecorder.stop();
            sessionRecorder = null;
        }

        cancelTimers();

        // A fresh state object replaces the old one, and the sessionEnvironment getters read the
        // new instance from then on.
        sessionState = new ScreenRecorderState();
    }

    public void sendUserData() {
        // Sends only identities changed since the last send that have a correlation id, and only
        // during an active session.
        if (!userIdentity.isDirty() || userIdentity.getCorrelationId() == null) {
            return;
        }

        if (!sessionEnvironment.isSessionActive())
            return;

        Log.d(LogTag.TAG, "sendUserData: " + userIdentity.getCorrelationId());
        try {
            final JSONObject userInfoJson = new JSONObject();
            userInfoJson.put("email", userIdentity.getAttribute("email"));
            userInfoJson.put("correlationId", userIdentity.getCorrelationId());

            final EventBuilder map = new EventBuilder();
            map.put("data", userInfoJson.toString());
            map.put("sessionToken", sessionState.getSessionToken());

            apiClient.sendUserData(map, new ResponseCallback());

        } catch (final Throwable e) {
            Log.d(LogTag.TAG, "sendUserData Throwable ", e);
        }
    }

    /**
     * Lazily bound to whatever event queue is current when first requested.
     */
    public SessionRecorder getSessionRecorder() {
        if (sessionRecorder == null) {
            sessionRecorder = new SessionRecorder(sessionEnvironment, eventQueue);
        }

        return sessionRecorder;
    }

    String getEndpointUrl(Context context, String defaultUrl) {
        SharedPreferences pref = context.getApplicationContext()
            .getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        String url = pref.getString(ClassNames.PREF_ENDPOINT_URL, defaultUrl);
        String expirationDate = pref.getString(ClassNames.PREF_ENDPOINT_EXPIRATION, null);

        // No expiration stored means the stored URL, or the default when none is stored, is used
        // as is.
        if (expirationDate == null) {
            return url;
        }

        // After the expiration day has begun the default is returned; a date that fails to parse
        // also yields the default, because the reassignment below is skipped.
        try {
            // an expired endpoint falls back to the default one
            if (new Date().after(DATE_FORMAT.parse(expirationDate))) {
                return defaultUrl;
            }
            defaultUrl = url;
        } catch (Exception e) {
        }

        return defaultUrl;
    }

    /**
     * System service handles fetched once per session from the application context.
     */
    private class DeviceHandles {
        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        public DeviceHandles(Context context) {
            packageManager = context.getPackageManager();
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Runs the collectors once more to take a final sample, then stops them before stopping the
     * session.
     */
    private class SessionTimeoutTask extends TimerTask {
        @Override
        public void run() {
            logDebug("Session is longer than limit of " + Math.floor(sessionOptions.getSessionLengthCap()) + " seconds");

            eventQueue.add(new SessionLimitEvent());

            dataCollectors.run();
            dataCollectors.stop();

            stopSession();
        }
    }

    private class UploadRetryTask extends TimerTask {
        @Override
        public void run() {
            // Installs the crash handler again with this instance as listener.
            CrashHandler.install(LanviZaSdk.this);
        }
    }

    /**
     * Every 60 seconds queues a type-0 event and flushes the queue.
     */
    private class KeepAliveTask extends TimerTask {
        @Override
        public void run() {
            if (eventQueue != null) {
                SessionEvent event = new SessionEvent(0);
                eventQueue.add(event);
                eventQueue.flush();
            }
        }
    }

    /**
     * Every second installs the window interceptor on each current root view.
     */
    private class ViewCaptureTask extends TimerTask {
        @Override
        public void run() {
            View[] views = WindowLookup.getRootViews();
            if (views == null)
                return;

            for (View view: views) {
                WindowCallbackInterceptor.install(view, eventQueue, sessionOptions);
            }
        }
    }

    /**
     * Turns raw log lines into timed events; lastDelta and repeatCount keep state between calls to
     * elapsedSeconds.
     */
    class NativeLogListener implements LogListener {
        double lastDelta = 0;
        int repeatCount = 0;

        /**
         * Converts the line's millisecond offset to microseconds and nudges repeated offsets up by
         * 1 µs each, so two lines at 1500 ms give 1.5 s and 1.500001 s.
         */
        double elapsedSeconds(long lineTimestamp, long sessionStartTime) {
            long deltaMicroseconds = (lineTimestamp - sessionStartTime) * 1000;

            if (lastDelta == deltaMicroseconds) {
                repeatCount += 1;
                deltaMicroseconds += repeatCount;
            } else {
                repeatCount = 0;
                lastDelta = deltaMicroseconds;
            }

            return deltaMicroseconds / 1000000.0;
        }

        @Override
        public void onLogLine(final long timestamp, final String procname, final String tag, final String message) {
            try {
                // Lines with this tag register a view id with the screen recorder; a non-numeric
                // message throws and is swallowed by the catch below.
                if ("lanviza-secure-viewid".equals(tag)) {
                    int id = Integer.valueOf(message);
                    ScreenRecorder.addSecureViewId(id);
                    return;
                }

                // Throws out noisy system logs
                if (tag.equals("dalvikvm") || tag.equals("libc") || tag.equals("memmalloc") || tag.equals("NativeCrypto")) {
                    return;
                }

                // Throws out dbg tag...
                if (tag.equals("TS_DISCARD_TEST")) {
                    return;
                }

                // Check logFilterCallback
                final LogFilter.LogFilterCallback callback = logFilter;
                // A caller-supplied filter can veto a line; it is read once into a local so a
                // concurrent change cannot alter it mid-check.
                if (callback != null && !callback.accept(procname, tag, message)) {
                    return;
                }

                // discard out of session lines
                if (timestamp < sessionEnvironment.getSessionStartTime()) {
                    // Lines older than the current session's start are dropped.
                    return;
                }

                final double elapsedTime = elapsedSeconds(timestamp, sessionEnvironment.getSessionStartTime());
                eventQueue.add(new NativeLogEvent(elapsedTime, procname, tag, message));

            } catch (final Throwable e) {
            }
        }

        @Override
        public void onFallback() {
            // A failing file reader is replaced by a logcat reader; any other reader's failure is
            // recorded as a type-3 event and flushed.
            if (logReader instanceof LogFileReader) {
                if (sessionState == null) {
                    logDebug("Don't start LogcatReader, there is no session!");
                    return;
                }

                logDebug("LogFileReader fail, start LogcatReader");
                logReader = new LogcatReader(this);
                logReader.start();
                logDebug("Started a new log reader " + logReader);
            } else {
                sendEventOfType(3);
                eventQueue.flush();
            }
        }
    }

}
