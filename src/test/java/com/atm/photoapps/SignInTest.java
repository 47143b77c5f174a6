/*
 * Drives MainActivity's sign-in flows under Robolectric against a stub app server that serves a
 * staff list from a temporary JSON file. Each test points the SDK at a closed loopback port and
 * starts a fresh server. It then launches the activity and waits until staff sync has stored the
 * expected staff codes before touching the UI. Helpers type credentials and click, then read the
 * next started intent, the latest toast and the session preferences. Tests that replace the server
 * mid-test assign the new one to the field, so tearDown stops whichever is current.
 */
package com.atm.photoapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.Connection;
import com.atm.photoapps.utils.PreferenceStore;
import com.lanviza.ClassNames;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    // kim's password is stored as MD5("kim-pass"), lee's as MD5("lee-pass" + "ATOMS")
    private static final String STAFF = "{'sign':'YOUR_SYNC_SIGN_CODE','staff':["
            + "{'staff_code':'kim','staff_name':'Kim','password':'6446166e63754c554753ccdae0eb0870'},"
            + "{'staff_code':'lee','staff_name':'Lee','password':'283ccbcc8d6049d8a44bade1654e696d'}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The session store, the database and the activity all use the same Robolectric application,
     * so the test sees what the activity writes.
     */
    private Application app = RuntimeEnvironment.getApplication();
    private PreferenceStore session = new PreferenceStore(app);
    private PhotoDatabase db = new PhotoDatabase(app);
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        pointSdkAtLoopback(app);
        server = startServer(STAFF);
    }

    @After
    public void tearDown() {
        server.stop();
        db.close();
    }

    // The SDK's endpoint: a closed loopback port
    static void pointSdkAtLoopback(Context context) throws Exception {
        // Binding port 0 on loopback and closing the socket at once yields a port with nothing
        // listening, so SDK calls fail with a refused connection.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        context.getSharedPreferences("lanviza.endpoint", 0).edit().putString(ClassNames.PREF_ENDPOINT_URL,
                "http://127.0.0.1:" + socket.getLocalPort() + "/services/").commit();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
     * round so posted callbacks run. The final assertTrue checks once more, so a timeout fails the
     * test instead of returning quietly.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private AppServer startServer(String data) throws Exception {
        File file = tmp.newFile();
        // Single quotes become double quotes to give valid JSON. The system property then sends
        // later requests to this server, so a restart must come before the next activity is built.
        Files.write(file.toPath(), data.replace('\'', '"').getBytes("UTF-8"));
        AppServer started = AppServer.start(0, file);
        System.setProperty("photoapps.api.url", started.url());
        return started;
    }

    /**
     * Codes are joined with single spaces in the order getAllStaff returns them, so
     * launchSynced("kim lee") also checks that order.
     */
    private String storedStaff() {
        String codes = "";
        for (Connection staff : db.getAllStaff()) {
            codes += staff.getStaffCode() + " ";
        }
        return codes.trim();
    }

    /**
     * Building the activity starts the staff sync. The wait ends only on an exact match, for
     * example "sam" after a re-sync has dropped "kim lee".
     */
    private MainActivity launchSynced(String staff) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> storedStaff().equals(staff));
        return activity;
    }

    private void signIn(MainActivity activity, String code, String password) {
        ((TextView) activity.findViewById(R.id.et_staff_code)).setText(code);
        ((TextView) activity.findViewById(R.id.et_password)).setText(password);
        // The click handler runs on the test thread, so toasts and started intents can be checked
        // right after it returns.
        activity.findViewById(R.id.btn_sign_in).performClick();
    }

    private void assertOpensFileList(MainActivity activity, boolean fromLogin) {
        // getNextStartedActivity removes the intent it returns, so each sign-in's intent can be
        // read once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitialFileListingActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false, so a missing extra passes only when fromLogin is false.
        assertEquals(fromLogin, next.getBooleanExtra("isFromLogin", false));
        assertTrue(activity.isFinishing());
    }

    private void assertToast(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInChecksCodeAndPasswordThenOpensFiles() throws Exception {
        MainActivity activity = launchSynced("kim lee");
        // Each missing or wrong input gets its own toast, and the null check below shows none of
        // the three started the file list.
        signIn(activity, "", "kim-pass");
        assertToast(R.string.enter_staff_code);
        signIn(activity, "kim", "");
        assertToast(R.string.enter_password);
        signIn(activity, "kim", "wrong");
        assertToast(R.string.invalid_credential);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.cb_remember_me)).setChecked(true);
        signIn(activity, "kim", "kim-pass");
        assertOpensFileList(activity, true);
        assertTrue(session.isRememberMe() && session.isLoggedIn());
        assertEquals("kim", session.getStaffCode());
    }

    @Test
    public void passwordHashWithAtomsSuffixAndAnyCaseOfTheCodeSignIn() throws Exception {
        server.stop();
        // The stored code becomes LEE while the user types " Lee ", so the sign-in passes only if
        // the typed code is trimmed and matched without regard to case, and the suffixed hash is
        // accepted.
        server = startServer(STAFF.replace("'lee'", "'LEE'"));
        MainActivity activity = launchSynced("kim LEE");
        signIn(activity, " Lee ", "lee-pass");
        assertOpensFileList(activity, true);
    }

    @Test
    public void staffSyncReplacesStoredStaffAndNeedsNetwork() throws Exception {
        launchSynced("kim lee");
        // Restarting with a one-staff list shows that a re-sync replaces the stored staff instead
        // of merging with them.
        server.stop();
        server = startServer("{'sign':'YOUR_SYNC_SIGN_CODE','staff':[{'staff_code':'sam','staff_name':'Sam','password':'x'}]}");
        launchSynced("sam");

        // With no active network a new launch only toasts, and the stored staff stay as the last
        // sync left them.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertToast(R.string.network_not_connected);
        assertEquals("sam", storedStaff());
    }

    @Test
    public void noCredentialDialogLooksUpStaffCode() throws Exception {
        launchSynced("kim lee").findViewById(R.id.btn_no_credential).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView field = (TextView) dialog.findViewById(R.id.username_field);
        View lookUp = dialog.findViewById(R.id.btn_login);

        // An empty field is rejected at once; later lookups are answered through the server, so
        // their toasts are awaited.
        lookUp.performClick();
        assertToast(R.string.enter_staff_code);
        field.setText("nobody");
        lookUp.performClick();
        waitUntil(() -> app.getString(R.string.invalid_user).equals(ShadowToast.getTextOfLatestToast()));
        // Same code in a different case is found.
        field.setText("Kim");
        lookUp.performClick();
        waitUntil(() -> app.getString(R.string.fetch_user_successful).equals(ShadowToast.getTextOfLatestToast()));
        // a server that answers with an error status: the code is not found
        System.setProperty("photoapps.api.url", server.url() + "retired/");
        lookUp.performClick();
        waitUntil(() -> app.getString(R.string.invalid_user).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Saves remember-me credentials in the session, calls AndroidKeyStoreStandIn.install() and
     * reports fingerprint hardware present. No fingerprints are enrolled unless the caller adds
     * them.
     */
    private ShadowFingerprintManager saveLogin() {
        session.setRememberMe(true);
        session.setLoginName("kim");
        session.setPassword("kim-pass");
        AndroidKeyStoreStandIn.install();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        return fingerprints;
    }

    @Test
    public void savedLoginShowsNameAndFingerprintPrompt() throws Exception {
        saveLogin();
        MainActivity activity = launchSynced("kim lee");
        assertEquals("kim", ((TextView) activity.findViewById(R.id.user_name_label)).getText().toString());
        // With a saved login the staff code field is hidden and the saved name is shown instead.
        assertEquals(View.GONE, activity.findViewById(R.id.et_staff_code).getVisibility());

        // No secure lock screen: the prompt's button opens the device settings
        activity.findViewById(R.id.btn_check_fingerprint).performClick();
        // The keyguard is not marked secure here, so the dialog's positive button leads to the
        // settings action; idling lets that start go through.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        activity.findViewById(R.id.btn_login_different_user).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_staff_code).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.saved_userinfo_layout).getVisibility());
    }

    @Test
    public void savedLoginWithoutAFingerprintServiceLeavesItsButtonOff() throws Exception {
        // With the fingerprint service unavailable the button is disabled, and the pause, stop and
        // restart cycle checks it stays disabled when the activity returns.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        session.setRememberMe(true);
        session.setLoginName("kim");
        session.setPassword("kim-pass");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> storedStaff().equals("kim lee"));
        assertFalse(controller.get().findViewById(R.id.btn_check_fingerprint).isEnabled());
        controller.pause().stop().restart();
        assertFalse(controller.get().findViewById(R.id.btn_check_fingerprint).isEnabled());
    }

    @Test
    public void fingerprintOrPasswordSignsInWithSavedCredentials() throws Exception {
        ShadowFingerprintManager fingerprints = saveLogin();
        // One enrolled fingerprint plus a secure keyguard are what let the button open the
        // authentication prompt.
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        for (boolean useFingerprint : new boolean[] {true, false}) {
            // Clearing logged-in each round keeps the second launch from forwarding straight to
            // the file list.
            session.setLoggedIn(false);
            // The preference decides whether the same button waits for the fingerprint callback or
            // shows the password dialog.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(app.getString(R.string.use_fingerprint_to_authenticate_key), useFingerprint).commit();
            MainActivity activity = launchSynced("kim lee");
            activity.findViewById(R.id.btn_check_fingerprint).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (useFingerprint) {
                fingerprints.authenticationSucceeds();
            } else {
                // The password branch finds the dialog fragment by tag "myFragment" and enters the
                // saved password.
                Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("myFragment")).getDialog();
                ((TextView) dialog.findViewById(R.id.fingerprint_password)).setText("kim-pass");
                dialog.findViewById(R.id.fingerprint_ok).performClick();
            }
            assertOpensFileList(activity, true);
        }
    }

    @Test
    public void signOutReturnsToSignInWithTheSavedUser() throws Exception {
        MainActivity activity = launchSynced("kim lee");
        ((CheckBox) activity.findViewById(R.id.cb_remember_me)).setChecked(true);
        signIn(activity, "kim", "kim-pass");
        // The captured intent starts a real InitialFileListingActivity, so sign-out runs with the
        // extras sign-in passed.
        InitialFileListingActivity files = Robolectric.buildActivity(InitialFileListingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        files.findViewById(R.id.sign_out_btn).performClick();
        assertTrue(files.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        assertFalse(again.isFinishing());
        // The new MainActivity stays open and shows the remembered name because remember-me was
        // ticked before sign-in.
        assertEquals("kim", ((TextView) again.findViewById(R.id.user_name_label)).getText().toString());
    }

    @Test
    public void startWhenSignedInGoesStraightToFiles() throws Exception {
        signIn(launchSynced("kim lee"), "kim", "kim-pass");
        // Remember-me is left unticked, yet the session is still logged in, so a second launch
        // forwards to the files with isFromLogin false.
        assertOpensFileList(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
    }
}
