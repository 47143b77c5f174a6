/*
 * Launches the manifest's launcher activity under Robolectric against two loopback stub servers.
 * It waits until staff sync has stored rows and the SDK server has received startSession, then
 * draws the window into a PNG. The SDK session and both servers are stopped before any assertion,
 * so a failed check leaves nothing running. collectTexts then walks the view tree to build the
 * list of texts the final assertions search.
 */
package com.atm.photoapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.atm.photoapps.data.PhotoDatabase;
import com.lanviza.ClassNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;
import stubserver.SdkServer;

/**
 * NATIVE graphics mode makes root.draw paint real pixels into the bitmap, so the saved PNG shows
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInScreenTest {

    /**
     * Depth-first walk that adds one entry per TextView. An empty TextView adds its hint in square
     * brackets, so an empty field with hint "Password" adds "[Password]".
     */
    private void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            texts.add(text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // Only VISIBLE children are walked, so GONE or INVISIBLE branches never reach the
                // list.
                if (child.getVisibility() == View.VISIBLE) {
                    collectTexts(child, texts);
                }
            }
        }
    }

    /**
     * The README's start command: the launcher activity from the manifest, with both stubs/ servers
     * on loopback and the app's and the SDK's server settings pointed at them.
     */
    @Test
    public void showsSignInScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets each server bind a free port, and url() reports the port actually bound.
        AppServer server = AppServer.start(0, new File("stubs/data/app-server.json"));
        SdkServer sdkServer = SdkServer.start(0, SdkServer.DEFAULT_CONFIG);
        // Both addresses are written before buildActivity runs the lifecycle, so anything
        // contacted during setup already sees the stubs.
        System.setProperty("photoapps.api.url", server.url());
        app.getSharedPreferences("lanviza.endpoint", 0).edit()
                .putString(ClassNames.PREF_ENDPOINT_URL, sdkServer.url()).commit();
        // Installing the app grants the INTERNET permission its manifest asks for.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        PhotoDatabase db = new PhotoDatabase(activity);
        // Both conditions complete asynchronously; waitUntil idles the main looper between polls
        // so their callbacks are delivered.
        SignInTest.waitUntil(() -> !db.getAllStaff().isEmpty() && !sdkServer.received("startSession").isEmpty());
        db.close();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/signin.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // stopSession is reached by reflection, and sdk.get(null) reads a static field.
        Method stop = Class.forName("com.lanviza.LanviZaSdk").getDeclaredMethod("stopSession");
        Field sdk = Class.forName("com.lanviza.LanviZa").getDeclaredField("sdk");
        stop.setAccessible(true);
        sdk.setAccessible(true);
        stop.invoke(sdk.get(null));
        sdkServer.stop();
        server.stop();

        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Sign-in screen: " + texts);
        assertTrue(activity instanceof MainActivity);
        assertTrue(texts.contains(activity.getString(R.string.signin_no_credential)));
        // An empty password field shows up only as its bracketed hint, so this checks the field is
        // blank.
        assertTrue(texts.contains("[" + activity.getString(R.string.signin_password) + "]"));
    }
}
