/*
 * Tests drive LanviZa.begin against a stub SdkServer on a free local port, with the SDK's stored
 * endpoint pointed at that server, and check what the server receives. The polling helpers idle
 * the Robolectric main looper between checks, so work posted to it runs while the SDK's own
 * threads talk to the server. The event helpers flatten the server's recorded batches into kind,
 * type and attributes so tests can look up one event. Every SDK and server a test creates is
 * recorded, so tearDown can stop all sessions, then all servers, then clear the static crash flag
 * and restore the default uncaught handler.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lanviza.crash.CrashHandler;
import com.lanviza.lifecycle.SessionEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubserver.SdkServer;

/**
 * The SDK's session through LanviZa.begin against the stub SDK server.
 */
@RunWith(RobolectricTestRunner.class)
public class LanviZaSessionTest {
    /**
     * The token the default stub config accepts; begin with any other token gets the wrong-token
     * answer tested below.
     */
    private static final String TOKEN = "photoapps-local-token";
    private Application app;
    private SdkServer server;
    /**
     * Every server and SDK a test makes goes into these lists, including replacements of the setUp
     * server, so tearDown can stop each one.
     */
    private final List<SdkServer> servers = new ArrayList<>();
    private final List<LanviZaSdk> sdks = new ArrayList<>();
    /**
     * Saved because the crash tests replace the JVM-wide default handler, and CrashHandler chains
     * onto it; without the restore, later tests would inherit a test lambda.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        // the manifest asks for it; Robolectric grants what a test says
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        // The setUp server answers with the cpu and memory options; tests that need other options
        // start their own and re-point the endpoint.
        server = serve("cpu,memory");
        point(server.url());
    }

    @After
    public void tearDown() throws Exception {
        // stopSession is not public, so it is reached by reflection; sessions are stopped before
        // the servers they talk to.
        Method stop = LanviZaSdk.class.getDeclaredMethod("stopSession");
        stop.setAccessible(true);
        for (LanviZaSdk sdk : sdks) {
            stop.invoke(sdk);
        }
        for (SdkServer s : servers) {
            s.stop();
        }
        // handlingCrash is a static field, set with a null receiver, so it would otherwise carry
        // over into the next test.
        setCrashHandling(false);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** A server on the default config with these options and further key, value pairs. */
    private SdkServer serve(String options, String... extra) throws Exception {
        // The extra arguments are read as key, value pairs, so an odd count throws on extra[i +
        // 1]; port 0 lets the OS choose a free port, and the https property picks TLS, e.g.
        // serve("cpu", "https", "true").
        Properties config = SdkServer.load(SdkServer.DEFAULT_CONFIG);
        config.setProperty("options", options);
        for (int i = 0; i < extra.length; i += 2) {
            config.setProperty(extra[i], extra[i + 1]);
        }
        SdkServer s = SdkServer.start(0, config, "true".equals(config.getProperty("https")));
        servers.add(s);
        return s;
    }

    /**
     * Clearing the whole endpoint file drops any stored expiration; commit writes synchronously,
     * so the SDK reads the new URL when begin runs.
     */
    private void point(String url) {
        app.getSharedPreferences("lanviza.endpoint", 0).edit().clear()
            .putString(ClassNames.PREF_ENDPOINT_URL, url).commit();
    }

    /**
     * A fresh LanviZaSdk per call lets one test call begin more than once, since a second begin on
     * the same instance is refused.
     */
    private LanviZaSdk begin(String token) {
        LanviZa.sdk = new LanviZaSdk();
        sdks.add(LanviZa.sdk);
        LanviZa.begin(app, token);
        return LanviZa.sdk;
    }

    /**
     * Polls for up to 10 s; each round idles the main looper so posted callbacks run, then sleeps
     * 20 ms so network threads make progress, failing with "timed out" only after the deadline.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The list is read again after the wait, so it may hold more than count requests.
     */
    private List<SdkServer.Request> await(final SdkServer s, final String path, final int count) throws Exception {
        waitFor(() -> s.received(path).size() >= count);
        return s.received(path);
    }

    /** Every event the server got, with its attributes merged in. */
    private static List<JSONObject> events(SdkServer s) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (SdkServer.Request r : s.received("events")) {
            JSONArray batch = new JSONArray(r.get("events"));
            for (int i = 0; i < batch.length(); i++) {
                JSONObject e = batch.getJSONObject(i);
                JSONObject a = e.optJSONObject("attributes");
                all.add(new JSONObject().put("kind", e.getInt("type")).put("type", a == null ? -1 : a.opt("type"))
                    .put("a", a == null ? new JSONObject() : a));
            }
        }
        return all;
    }

    /** The first event of the kind (and generic type, for kind 16) the server got, or null. */
    private static JSONObject event(SdkServer s, int kind, int type) throws Exception {
        for (JSONObject e : events(s)) {
            // Only kind 16 is told apart by its attribute type; for any other kind the type
            // argument is ignored, so awaitSession's 0 is never checked.
            if (e.getInt("kind") == kind && (kind != 16 || e.optInt("type") == type)) {
                return e.getJSONObject("a");
            }
        }
        return null;
    }

    private void awaitEvent(final SdkServer s, final int kind, final int type) throws Exception {
        waitFor(() -> event(s, kind, type) != null);
    }

    /** The session is open once its timer's keep-alive reached the server. */
    private void awaitSession(SdkServer s) throws Exception {
        awaitEvent(s, 0, 0);
    }

    /**
     * Reads the private sessionEnvironment field, as there is no public accessor for whether the
     * session runs.
     */
    private static boolean active(LanviZaSdk sdk) throws Exception {
        Field f = LanviZaSdk.class.getDeclaredField("sessionEnvironment");
        f.setAccessible(true);
        return ((SessionEnvironment) f.get(sdk)).isSessionActive();
    }

    private static void setCrashHandling(boolean value) throws Exception {
        Field f = CrashHandler.class.getDeclaredField("handlingCrash");
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Matches by substring on messages logged under the SDK's tag, as captured by ShadowLog.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogTag.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private File[] files(String prefix) {
        // listFiles gives null when the directory cannot be listed; an empty array keeps the
        // length checks working.
        File[] found = app.getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
        return found == null ? new File[0] : found;
    }

    @Test
    public void beginNeedsInternetRunsOnceAndSendsTheStartRequest() throws Exception {
        // With INTERNET denied this first begin must send nothing, which the count of one start
        // request below confirms.
        shadowOf(app).denyPermissions("android.permission.INTERNET");
        begin(TOKEN);

        shadowOf(app).grantPermissions("android.permission.INTERNET");
        LanviZaSdk sdk = new LanviZaSdk();
        sdks.add(sdk);
        // Identity set before begin is expected in the start request's identity object.
        sdk.userIdentity.setAttribute("email", "inspector@example.com");
        sdk.userIdentity.setCorrelationId("staff-7");
        LanviZa.sdk = sdk;
        LanviZa.begin(app, TOKEN);
        // A second begin on the same SDK is refused and logged, not sent.
        LanviZa.begin(app, TOKEN);

        SdkServer.Request start = await(server, "startSession", 1).get(0);
        awaitSession(server);
        assertTrue(logged("begin can be called only once"));
        // neither the call without INTERNET nor the second call sent a start
        assertEquals(1, server.received("startSession").size());
        assertEquals(TOKEN, start.get("apiToken"));
        assertEquals("20170828-24514c7-1.5.5", start.get("sdkVersion"));
        assertTrue(new JSONObject(start.get("deviceData")).has("deviceModel"));
        assertEquals("com.atm.photoapps", new JSONObject(start.get("appDetails")).getString("packageName"));
        JSONObject identity = new JSONObject(start.get("identity"));
        assertEquals("inspector@example.com", identity.getString("email"));
        assertEquals("staff-7", identity.getString("correlationId"));
    }

    @Test
    public void okAnswerOpensTheSessionStoresOptionsAndCredentialsAndFlushes() throws Exception {
        LanviZaSdk sdk = begin(TOKEN);
        awaitSession(server);

        assertTrue(active(sdk));
        assertTrue(sdk.getSessionUrl().startsWith(server.url().replace("services/", "sessions/st-")));
        android.content.SharedPreferences prefs = app.getSharedPreferences("lanviza.preferences", 0);
        assertEquals("cpu,memory", prefs.getString("options", null));
        // The OK answer stores a tester id of 1 and a secret next to the options.
        assertEquals(1, prefs.getInt("testerId", 0));
        assertNotNull(prefs.getString("secret", null));
        // the session name queued before the answer went out with the first flush
        SdkServer.Request first = server.received("events").get(0);
        assertTrue(first.get("sessionToken").startsWith("st-"));
        // The name attribute of the first event is the application's class name.
        assertEquals(app.getClass().getName(), new JSONArray(first.get("events")).getJSONObject(0)
            .getJSONObject("attributes").getString("name"));
    }

    @Test
    public void wrongTokenAnswer107LogsAndStartsNothingEvenBackInTheForeground() throws Exception {
        LanviZaSdk sdk = begin("not-the-app-token");
        waitFor(() -> logged("wrong SDK App Token"));
        // Gives any start work a wrongly kept session might schedule time to run before the
        // foreground cycle.
        Thread.sleep(300);
        // A full background and return cycle; after a 107 answer, coming back must not send
        // another start or any events.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().restart().resume();

        Thread.sleep(300);
        assertFalse(active(sdk));
        assertEquals(1, server.received("startSession").size());
        assertEquals(0, server.received("events").size());
        assertNull(sdk.getSessionUrl());
    }

    @Test
    public void gpsOptionSendsTheLastKnownLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        // The last known GPS fix is set on the shadow before begin, so the gps collector finds it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        server = serve("cpu,gps");
        point(server.url());
        begin(TOKEN);

        waitFor(() -> {
            // Flushing inside the condition sends any location event still waiting in the queue.
            LanviZa.sdk.eventQueue.flush();
            return event(server, 12, 0) != null;
        });
        assertEquals(51.5, event(server, 12, 0).getDouble("lat"), 0);
    }

    @Test
    public void updateAnswer101ShowsTheDialogAndItsRestartIgnoresAutoUpdate() throws Exception {
        // These properties make the stub answer with an update (101), carrying this message.
        server = serve("cpu,memory", "latestBundleVersion", "2", "updateMessage", "Version 2.1 is out");
        point(server.url());
        begin(TOKEN);
        // A resumed activity gives the SDK somewhere to show the dialog.
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2.1 is out", shadowOf(dialog).getMessage().toString());
        assertEquals(1, server.received("startSession").size());
        // Pressing the positive button starts again, and this second start asks the server to
        // ignore auto-update.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SdkServer.Request restart = await(server, "startSession", 2).get(1);
        assertTrue(new JSONObject(restart.get("options")).getBoolean("ignore-auto-update"));
        waitFor(() -> {
            LanviZa.sdk.eventQueue.flush();
            return event(server, 16, 6) != null;
        });
        // The generic event of type 6 records the answer code 101.
        assertEquals(101, event(server, 16, 6).getInt("code"));
    }

    @Test
    public void endpointAnswer122SavesTheEndpointAndStartsThere() throws Exception {
        SdkServer moved = serve("cpu,memory", "https", "true");
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Trusts the stub's certificate for the HTTPS server; the default factory is JVM-wide,
        // hence its restore in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(SdkServer.sslContext("lanviza-stub").getSocketFactory());
        try {
            // 86400000 ms is one day, so this expiry is 30 days ahead in yyyy-MM-dd form.
            String expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L * 30));
            // The endpoint is announced as plain http; the saved value keeps that form while
            // serviceUrl is expected to equal the HTTPS server's own URL, after the scheme
            // normalisation tested below.
            String plain = "http://127.0.0.1:" + moved.port() + "/services/";
            server = serve("cpu,memory", "movedEndpoint", plain, "movedEndpointExpiration", expiry);
            point(server.url());
            begin(TOKEN);

            await(moved, "startSession", 1);
            awaitSession(moved);
            android.content.SharedPreferences prefs = app.getSharedPreferences("lanviza.endpoint", 0);
            assertEquals(plain, prefs.getString(ClassNames.PREF_ENDPOINT_URL, null));
            assertEquals(expiry, prefs.getString(ClassNames.PREF_ENDPOINT_EXPIRATION, null));
            assertEquals(moved.url(), LanviZa.sdk.serviceUrl);
            // The first server saw only the start that answered with the move.
            assertEquals(1, server.received("startSession").size());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    public void queueGoesOfflineToFilesAndTheNextStartUploadsThemAndSavedTraces() throws Exception {
        // Binding and then closing a socket yields a local port that refuses connections, so the
        // first begin cannot reach a server.
        ServerSocket closed = new ServerSocket(0);
        point("http://127.0.0.1:" + closed.getLocalPort() + "/services/");
        closed.close();
        begin(TOKEN);
        // Waits for exactly one offline file that has content.
        waitFor(() -> files("lanviza-offline.").length == 1 && files("lanviza-offline.")[0].length() > 0);
        // A saved crash trace from an earlier session, named after its session token st-old.
        File trace = new File(app.getFilesDir(), "lanviza-stacktrace.st-old.1");
        trace.createNewFile();
        com.lanviza.viewtree.FileUtils.writeFile(trace, "{\"sessionToken\":\"st-old\",\"data\":\"{}\"}".getBytes());

        point(server.url());
        // With a live server again, the next begin uploads the offline session and the saved trace
        // before opening its own session.
        LanviZaSdk sdk = begin(TOKEN);
        String offline = await(server, "offlineSession", 1).get(0).get("session");
        assertTrue(offline.contains("\"attributes\":{\"type\":1}"));
        assertTrue(offline.contains(TOKEN));
        assertEquals("st-old", await(server, "crashReport", 1).get(0).get("sessionToken"));
        // Both uploads delete their files, so no lanviza- file remains.
        waitFor(() -> files("lanviza-").length == 0);
        awaitSession(server);

        // online: each flush reaches the server
        sdk.setSessionName("Checklist");
        sdk.eventQueue.flush();
        waitFor(() -> events(server).toString().contains("Checklist"));

        // the server gone: the flushed batch goes to a file
        server.stop();
        sdk.setSessionName("Unsent");
        sdk.eventQueue.flush();
        waitFor(() -> files("lanviza-offline.").length == 1);
        waitFor(() -> com.lanviza.viewtree.FileUtils.readFile(files("lanviza-offline.")[0]).contains("Unsent"));
    }

    @Test
    public void crashesAreSentWithTheSessionTokenOrDirectlyThenPassedOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        // Collects what the SDK's handler passes on to the handler that was default before it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        LanviZaSdk sdk = begin(TOKEN);
        awaitSession(server);
        // The session token the SDK used for its first flush.
        String token = server.received("events").get(0).get("sessionToken");

        RuntimeException inSession = new RuntimeException("photo upload failed");
        // Calling the default handler directly simulates an uncaught exception without ending the
        // test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), inSession);
        SdkServer.Request report = await(server, "crashReport", 1).get(0);
        assertEquals(token, report.get("sessionToken"));
        assertTrue(new JSONObject(report.get("data")).getString("message").contains("photo upload failed"));
        // sent: the saved trace is gone and will not be sent again
        waitFor(() -> files("lanviza-stacktrace." + token).length == 0);
        assertEquals(inSession, passedOn.get(0));

        // outside a session the crash goes straight to the server
        tearDownSession(sdk);
        // The static flag is cleared before each simulated crash, as tearDown does between tests.
        setCrashHandling(false);
        RuntimeException outside = new RuntimeException("after the session");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), outside);
        SdkServer.Request crash = await(server, "crash", 1).get(0);
        assertEquals("after the session", crash.get("message"));
        assertEquals(TOKEN, crash.get("apiToken"));
        assertTrue(crash.get("stackTrace").contains("RuntimeException"));
        assertEquals(outside, passedOn.get(1));

        // a listener that fails still lets the crash through
        CrashHandler.install((t, e) -> {
            throw new IllegalStateException("listener failed");
        });
        setCrashHandling(false);
        RuntimeException third = new RuntimeException("third");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), third);
        assertEquals(third, passedOn.get(2));
    }

    private static void tearDownSession(LanviZaSdk sdk) throws Exception {
        Method stop = LanviZaSdk.class.getDeclaredMethod("stopSession");
        stop.setAccessible(true);
        stop.invoke(sdk);
    }

    @Test
    public void lifecycleNamesBackgroundsTimesOutAndStartsAgainWithThePreviousUrl() throws Exception {
        // A short background timeout so the test sees the session stop.
        SdkServer s = serve("cpu,memory", "backgroundTimeUntilStopSession", "400");
        point(s.url());
        LanviZaSdk sdk = begin(TOKEN);
        awaitSession(s);
        String firstUrl = sdk.getSessionUrl();

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity sends the app to the background, queuing a
        // generic type 4 event and the activity's name.
        screen.pause().stop();
        awaitEvent(s, 16, 4);
        assertTrue(events(s).toString().contains("\"name\":\"android.app.Activity\""));

        // the background timeout stops the session
        awaitEvent(s, 16, 17);
        waitFor(() -> !active(sdk));
        assertNull(sdk.getSessionUrl());

        // Returning to the foreground starts a second session, whose type 18 event carries the URL
        // of the first.
        screen.restart().resume();
        await(s, "startSession", 2);
        awaitEvent(s, 16, 18);
        assertEquals(firstUrl, event(s, 16, 18).getString("previousSessionUrl"));
    }

    @Test
    public void sessionLongerThanItsLengthIsCutWithASessionLimitEvent() throws Exception {
        // A session length of one second, so the limit cuts the session within the wait.
        SdkServer s = serve("cpu,session-length=1s");
        point(s.url());
        LanviZaSdk sdk = begin(TOKEN);
        awaitSession(s);
        assertTrue(active(sdk));

        awaitEvent(s, 16, 2);
        waitFor(() -> !active(sdk));
    }

    @Test
    public void storedEndpointHoldsUntilExpiryAndBuildInfoIsSentWhenAsked() throws Exception {
        SdkServer s = serve("cpu", "requestBuildInfo", "true");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The stored endpoint is valid until tomorrow, so begin uses it without point.
        app.getSharedPreferences("lanviza.endpoint", 0).edit().putString(ClassNames.PREF_ENDPOINT_URL, s.url())
            .putString(ClassNames.PREF_ENDPOINT_EXPIRATION, day.format(new Date(System.currentTimeMillis() + 86400000L))).commit();
        LanviZaSdk sdk = begin(TOKEN);

        SdkServer.Request info = await(s, "buildInfo", 1).get(0);
        assertTrue(info.get("activities").contains("com.atm.photoapps.MainActivity"));
        assertTrue(info.get("permissions").contains("android.permission.INTERNET"));
        // File parts come through fields as raw bytes; 0x89 then 'P' is the start of the PNG
        // signature.
        byte[] icon = (byte[]) info.fields.get("icon");
        assertEquals((byte) 0x89, icon[0]);
        assertEquals('P', icon[1]);

        // Once the expiry is two days past, getEndpointUrl falls back to the URL it is given.
        app.getSharedPreferences("lanviza.endpoint", 0).edit()
            .putString(ClassNames.PREF_ENDPOINT_EXPIRATION, day.format(new Date(System.currentTimeMillis() - 86400000L * 2))).commit();
        assertEquals("https://fallback/services/", sdk.getEndpointUrl(app, "https://fallback/services/"));
    }

    @Test
    public void setServerUrlNormalisesSchemeSlashAndServices() {
        LanviZaSdk sdk = new LanviZaSdk();
        // http becomes https, and a missing scheme, trailing slash or "services/" path is added.
        sdk.setServerUrl("http://127.0.0.1:9/services");
        assertEquals("https://127.0.0.1:9/services/", sdk.serviceUrl);
        sdk.setServerUrl("127.0.0.1:9");
        assertEquals("https://127.0.0.1:9/services/", sdk.serviceUrl);
        sdk.setServerUrl("https://127.0.0.1:9/services/");
        assertEquals("https://127.0.0.1:9/services/", sdk.serviceUrl);
    }

    @Test
    public void oneStartAtATime() throws Exception {
        // The socket listens but never accepts, so the connection waits in the backlog of 50 and
        // the first start stays pending while the second is tried.
        ServerSocket silent = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        point("http://127.0.0.1:" + silent.getLocalPort() + "/services/");
        LanviZaSdk sdk = begin(TOKEN);
        sdk.startSessionInternal(app, null);
        assertTrue(logged("Can't call more than 1 startSession in parallel"));
        silent.close();
    }
}
