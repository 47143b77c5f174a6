/*
 * Exercises recording parts directly, without a session or server: the adaptive interval, view
 * capture with secure masking, fresh bitmaps and a GL surface, hit testing and collector pausing.
 * Views are shown in a Robolectric activity and laid out by idling the main looper before capture.
 * The Probe and Frames helpers record what a draw and a capture saw, since capture restores view
 * state afterwards.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanviza.collectors.CollectorTask;
import com.lanviza.screenshot.AdaptiveSize;
import com.lanviza.screenshot.FrameBuffer;
import com.lanviza.screenshot.FrameListener;
import com.lanviza.screenshot.ViewCaptureController;
import com.lanviza.viewtree.ViewNode;
import com.lanviza.viewtree.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    @Test
    public void adaptiveIntervalDoublesWhenSlowHalvesWhenFastWithinBounds() {
        // From 1000, a reading of 150 leaves it unchanged and 151 doubles it six times to 32000;
        // 149 then halves it six times back to 1000.
        AdaptiveSize interval = new AdaptiveSize(1000);
        interval.adjust(150);
        assertEquals(1000, interval.getCurrentSize());
        for (int i = 0; i < 6; i++) {
            interval.adjust(151);
        }
        assertEquals(32000, interval.getCurrentSize());
        for (int i = 0; i < 6; i++) {
            interval.adjust(149);
        }
        assertEquals(1000, interval.getCurrentSize());
    }

    /** Notes the alpha and text colour its last draw saw. */
    static class Probe extends EditText {
        /**
         * -1 means never drawn.
         */
        float drawnAlpha = -1;
        int drawnColor = -1;

        Probe(Activity a) {
            super(a);
        }

        @Override
        public void draw(Canvas canvas) {
            // Read during the draw, because capture restores alpha and colour afterwards.
            drawnAlpha = getAlpha();
            drawnColor = getCurrentTextColor();
            super.draw(canvas);
        }
    }

    private static Activity showing(View content) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void secureViewHiddenAndEveryEditTextMaskedInSecureModeThenRestored() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LinearLayout root = new LinearLayout(activity);
        Probe secure = new Probe(activity);
        // Id 77 is the one passed to captureTree as secure.
        secure.setId(77);
        Probe input = new Probe(activity);
        root.addView(secure, 50, 50);
        root.addView(input, 50, 50);
        showing(root);
        int color = input.getCurrentTextColor();

        ViewCaptureController capture = new ViewCaptureController(new Frames());
        capture.setSecureMode(true);
        capture.captureTree(320, 470, Collections.singleton(77), Collections.singletonList(root));

        // an alpha-0 view may be skipped by the draw altogether
        assertEquals(0f, Math.max(0f, secure.drawnAlpha), 0f);
        assertEquals(1f, secure.getAlpha(), 0f);
        // The text colour was 0 (transparent) while drawn and is back to its own value after
        // capture.
        assertEquals(0, input.drawnColor);
        assertEquals(color, input.getCurrentTextColor());
    }

    /** Keeps the last picture a capture reported. */
    static class Frames implements FrameListener {
        /**
         * Set by either bitmap callback, so tests see the picture whichever one the capture used.
         */
        Bitmap last;

        public void onFrame(FrameBuffer frame, long ms) {
        }

        public void onBitmap(Bitmap bitmap, ViewNode root) {
            last = bitmap;
        }

        public void onBitmapWithRects(Bitmap bitmap, ViewNode root, List rects) {
            last = bitmap;
        }

        public SurfaceHolder createHolder(SurfaceHolder origin) {
            return null;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCaptureOfTheSameSizeKeepsNoPixelsOfTheLastOne() {
        FrameLayout root = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
        View red = new View(root.getContext());
        red.setBackgroundColor(Color.RED);
        root.addView(red, 50, 50);
        showing(root);
        int[] at = new int[2];
        red.getLocationOnScreen(at);
        Frames frames = new Frames();
        ViewCaptureController capture = new ViewCaptureController(frames);
        capture.captureTree(320, 470, Collections.emptySet(), Collections.singletonList(root));
        // The point sits 10 px inside the red view, in screen coordinates.
        assertEquals(Color.RED, frames.last.getPixel(at[0] + 10, at[1] + 10));

        red.setVisibility(View.INVISIBLE);
        capture.captureTree(320, 470, Collections.emptySet(), Collections.singletonList(root));
        // The same-size capture shows transparent there, so nothing of the first picture's red is
        // left.
        assertEquals(Color.TRANSPARENT, frames.last.getPixel(at[0] + 10, at[1] + 10));
    }

    /** The timeout interrupts a draw that waits forever, which then ends late. */
    @Test(timeout = 10000)
    public void glSurfaceWhoseReadCannotBeQueuedIsDrawnWithoutWaitingForever() {
        FrameLayout root = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
        // no renderer, so no GL thread to queue the read on
        root.addView(new GLSurfaceView(root.getContext()), 50, 50);
        showing(root);
        Frames frames = new Frames();
        long start = System.currentTimeMillis();
        new ViewCaptureController(frames).captureTree(320, 470, Collections.emptySet(), Collections.singletonList(root));
        // Under 8000 ms, well inside the 10000 ms test timeout.
        assertTrue(System.currentTimeMillis() - start < 8000);
        assertNotNull(frames.last);
    }

    @Test
    public void hitTestFindsDeepestViewWithinHalfOpenBounds() {
        FrameLayout root = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
        View child = new View(root.getContext());
        root.addView(child, new FrameLayout.LayoutParams(50, 30));
        showing(root);

        int[] at = new int[2];
        child.getLocationOnScreen(at);
        // 49, 29 is the last pixel of the 50 by 30 child; 50 is past its right edge and hits the
        // root, and row 30 is past its bottom, so a test on the child alone finds nothing.
        assertSame(child, ViewUtils.hitTest(root, at[0] + 49, at[1] + 29));
        assertSame(root, ViewUtils.hitTest(root, at[0] + 50, at[1]));
        assertNull(ViewUtils.hitTest(child, at[0], at[1] + 30));
    }

    @Test
    public void pausedCollectorTaskSkipsTicksUntilResumed() {
        // An array so the lambda can change the count.
        final int[] readings = new int[1];
        CollectorTask task = new CollectorTask();
        task.add(() -> readings[0]++);
        task.run();
        task.pause();
        task.run();
        task.resume();
        task.run();
        // Three runs with the paused one skipped leave two readings.
        assertEquals(2, readings[0]);
    }
}
