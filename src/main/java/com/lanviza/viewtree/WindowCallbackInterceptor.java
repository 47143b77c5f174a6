/*
 * Wraps a Window's existing callback so that touch and key input is reported to an EventQueue and
 * then passed on unchanged to the wrapped callback. install is the entry point: it finds a content
 * view's window and replaces its callback at most once per window. Touches are reported with
 * coordinates scaled by the DisplayConfig. When user interaction tracking is enabled, a press and
 * release over views with the same text also produce a click event. The static suppressed flag
 * gates reporting for every instance, and the remaining callback methods only forward to the
 * wrapped callback.
 */
package com.lanviza.viewtree;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.SessionEvent;
import com.lanviza.config.DisplayConfig;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressLint("NewApi")
public class WindowCallbackInterceptor implements Window.Callback {

    private EventQueue eventSink;
    private Window.Callback delegate;
    private DisplayConfig displayConfig;
    /**
     * This is static, so suppress() silences sendEvent and sendClickEvent for every interceptor at
     * once, and resume() lets them all record again.
     */
    private static boolean suppressed;
    /**
     * Records which windows are already wrapped, keyed weakly so an otherwise unreferenced window
     * can still be collected; the stored value only marks presence. It keeps install from wrapping
     * a window twice, which would report each event twice.
     */
    static private final WeakHashMap wrappedWindows = new WeakHashMap();
    /**
     * Text of the view under the last ACTION_DOWN, compared on ACTION_UP to decide whether a click
     * happened. It may be null.
     */
    private String lastTouchLabel;


    private WindowCallbackInterceptor(EventQueue eventSink, DisplayConfig displayConfig, Window.Callback delegate) {
        this.eventSink = eventSink;
        this.displayConfig = displayConfig;
        this.delegate = delegate;
    }

    static public void suppress() {
        suppressed = true;
    }

    static public void resume() {
        suppressed = false;
    }

    /**
     * A click counts only when the view under the release point has the same non-null text as the
     * view under the press. Example: pressing a button labelled "OK" and releasing inside it sends
     * a click labelled "OK"; releasing over a view labelled "Cancel" sends nothing. lastTouchLabel
     * is not cleared after a click; it is only replaced on the next ACTION_DOWN.
     */
    private void handleClick(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && lastTouchLabel != null) {
            View target = findViewAt(event);
            String label = ViewUtils.getViewText(target);

            if (lastTouchLabel.equals(label)) {
                sendClickEvent(label);
                return;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View target = findViewAt(event);
            lastTouchLabel = ViewUtils.getViewText(target);
        }
    }

    /**
     * Does nothing when no window is found or the window is already wrapped. The current callback
     * is captured before setCallback, so the interceptor forwards to whatever was installed before
     * it.
     */
    static public void install(View contentView, EventQueue eventSink, DisplayConfig displayConfig) {

        Window window = WindowLookup.getWindow(contentView);
        if (null != window) {
            if (!wrappedWindows.containsKey(window)) {
                final WindowCallbackInterceptor interceptor = new WindowCallbackInterceptor(eventSink, displayConfig, window.getCallback());
                wrappedWindows.put(window, true);
                window.setCallback(interceptor);
            }
        }
    }

    /**
     * Builds a two-entry payload for the queue. Nothing is built or queued while suppress() is in
     * effect.
     */
    private void sendClickEvent(String label) {
        if (suppressed) {
            return;
        }

        Map payload = new HashMap(2);
        payload.put("kind", 1);
        payload.put("label", label);
        SessionEvent sessionEvent = new SessionEvent(26, payload);
        eventSink.add(sessionEvent);
    }

    /**
     * Common reporting path for both touch and key payloads, with the same suppression check as
     * clicks.
     */
    private void sendEvent(Map payload) {
        if (suppressed) {
            return;
        }

        SessionEvent sessionEvent = new SessionEvent(3, payload);
        eventSink.add(sessionEvent);
    }

    /**
     * Hit-tests the root views from the end of the list toward the start and returns the first
     * hit, so roots later in the list take priority. It uses the unscaled raw coordinates,
     * matching the on-screen positions that hitTest compares against.
     */
    private View findViewAt(MotionEvent event) {

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        View[] viewGroups = WindowLookup.getRootViews();
        View target;
        for (int i = 0; i < viewGroups.length; i++) {
            target = ViewUtils.hitTest(viewGroups[viewGroups.length - 1 - i], x, y);
            if (target != null) {
                return target;
            }
        }

        return null;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate.dispatchGenericMotionEvent(event);
    }

    /**
     * Reports the action and key code, then always forwards the event. A failure while reporting
     * is swallowed, so the key still reaches the delegate.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            Map payload = new HashMap(4);
            payload.put("t", 1);
            payload.put("act", event.getAction());
            payload.put("kc", event.getKeyCode());

            sendEvent(payload);
        } catch (Exception e) {
        }

        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Example: a raw touch at (400, 800) with a video scale of 0.5 is reported as (200, 400), and
     * the int cast drops any fraction. Any Throwable from reporting or click detection is dropped,
     * so the event always reaches the delegate, whose result is returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            float dispatchX = event.getRawX();
            float dispatchY = event.getRawY();

            // scale the raw screen coordinates before reporting them
            int scaledX = (int) (dispatchX * displayConfig.getVideoScale());
            int scaledY = (int) (dispatchY * displayConfig.getVideoScale());

            Map payload = new HashMap(4);
            payload.put("t", 0);
            payload.put("act", event.getAction());
            payload.put("x", scaledX);
            payload.put("y", scaledY);

            sendEvent(payload);

            // Click detection is skipped unless the config enables user interaction tracking. The
            // touch payload above is sent either way.
            if (displayConfig.isUserInteractionEnabled()) {
                handleClick(event);
            }

        } catch (Throwable t) {
        }

        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // ActionMode exists only from HONEYCOMB on, so forwarding is skipped on earlier platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            delegate.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            delegate.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        return delegate.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Below HONEYCOMB the delegate is not asked, and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return delegate.onWindowStartingActionMode(callback);
        return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }
}
