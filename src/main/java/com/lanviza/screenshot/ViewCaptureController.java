/*
 * Produces screenshots of view hierarchies and reports them through a FrameListener. captureTree
 * draws each root view into a reused bitmap at its screen location. Around each draw,
 * collectOverlays adds helper views beside SurfaceView, TextureView and WebView content, masks
 * text fields and hides views whose ids are in the secure set. It records the changes in an
 * OverlayPlan, which removeOverlays undoes right after the draw. Text view rectangles and a view
 * snapshot go to the listener along with the bitmap. Separately, attachGlReader queues a raw GL
 * pixel read on a view. The volatile capturing flag stops a new read from being queued while one
 * is pending.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.ClassNames;
import com.lanviza.HolderWrapper;
import com.lanviza.LogTag;
import com.lanviza.viewtree.ViewNode;
import com.lanviza.viewtree.ViewUtils;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * A class that computes a screenshot from a view tree.
 */
public class ViewCaptureController {

    /**
     * Receives every result. onBitmapWithRects is called on success, and onBitmap(null, null) on
     * each early exit or failure in captureTree. onFrame comes from ReadPixelsTask, and
     * createHolder is called when a SurfaceView's holder gets wrapped.
     */
    private final FrameListener listener;
    /**
     * Set on the thread that calls attachGlReader and cleared in ReadPixelsTask.run on whichever
     * thread runs the queued task. It is volatile so the clear is seen there.
     */
    private volatile boolean capturing = false;
    private static final int transparent = Color.TRANSPARENT;

    /**
     * When false, only password-type text fields are masked. When true, every visible EditText is
     * masked instead.
     */
    private boolean secureMode = false;
    private boolean backgroundInvalidation = false;
    /**
     * Capture bitmap kept across captureTree calls while the requested width and height stay the
     * same.
     */
    private Bitmap buffer = null;

    public ViewCaptureController(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares the tree under view for one draw. Changes that must be undone are each paired with
     * a Removable in the returned plan, and drawView calls removeOverlays right after drawing.
     * Each overlay goes into the source view's parent at index + 1, with the source's own left,
     * top, right and bottom. It covers the same area and, in default child order, draws just after
     * the source. A parent that is not a ViewGroup throws ClassCastException, which reaches the
     * catch in captureTree.
     */
    private OverlayPlan collectOverlays(View view, Set secureViewSet, FrameListener listener) {
        OverlayPlan plan = new OverlayPlan();

        // deal with SurfaceView objects
        List<SurfaceView> surfaceViews = ViewUtils.findViewsByClass(view, SurfaceView.class);
        for (SurfaceView sv : surfaceViews) {

            // A view marked willNotDraw skips its own drawing. The flag is cleared for the capture
            // and a WillNotDrawRestorer is added to the plan.
            if (sv.willNotDraw()) {
                sv.setWillNotDraw(false);
                WillNotDrawRestorer restorer = new WillNotDrawRestorer(sv);
                plan.items.add(restorer);
            }

            ViewGroup parent = (ViewGroup) sv.getParent();

            //for GLSurfaceView, place GlSurfaceCaptureView right after the current one
            if (sv instanceof GLSurfaceView) {
                int index = ViewUtils.indexInParent(sv);

                // layout is called directly because the overlay is drawn right away, before any
                // layout pass would give it bounds.
                GlSurfaceCaptureView captureView = new GlSurfaceCaptureView(sv.getContext(), (GLSurfaceView) sv);
                int l = sv.getLeft();
                int t = sv.getTop();
                int r = sv.getRight();
                int b = sv.getBottom();
                captureView.layout(l, t, r, b);
                captureView.invalidate();
                captureView.setWillNotDraw(false);
                parent.addView(captureView, index + 1);

                // mark for removal
                ViewRemover remover = new ViewRemover(captureView);
                plan.items.add(remover);
            }

            // Compared by exact class name, so subclasses of that class do not match this branch.
            if (sv.getClass().getName().equals(ClassNames.PLAIN_SURFACE_VIEW_CLASS)) {
                int index = ViewUtils.indexInParent(sv);

                GlSurfaceCaptureView captureView = new GlSurfaceCaptureView(sv.getContext());
                captureView.setSurface(null);
                int l = sv.getLeft();
                int t = sv.getTop();
                int r = sv.getRight();
                int b = sv.getBottom();
                captureView.layout(l, t, r, b);
                parent.addView(captureView, index + 1);
                captureView.invalidate();

                // mark for removal
                ViewRemover remover = new ViewRemover(captureView);
                plan.items.add(remover);
            }

            if (sv.getClass().getName().equals(ClassNames.HOLDER_SURFACE_VIEW_CLASS)) {

                // If the holder cannot be read or wrapped, the view gets no overlay. Any
                // willNotDraw change made above for it stays in the plan.
                HolderWrapper wrapper = resolveHolder(sv, listener);
                if (wrapper == null) {
                    continue;
                }

                int index = ViewUtils.indexInParent(sv);

                PlaceholderView captureView = new PlaceholderView(sv.getContext());
                captureView.setHolder(wrapper);

                int l = sv.getLeft();
                int t = sv.getTop();
                int r = sv.getRight();
                int b = sv.getBottom();

                captureView.layout(l, t, r, b);
                parent.addView(captureView, index + 1);
                captureView.invalidate();

                ViewRemover remover = new ViewRemover(captureView);
                plan.items.add(remover);
            }
        }

        // TextureView exists only from API 14, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            List<TextureView> textureViews = ViewUtils.findViewsByClass(view, TextureView.class);
            for (TextureView tv : textureViews) {
                ViewGroup parent = (ViewGroup) tv.getParent();
                int index = ViewUtils.indexInParent(tv);

                TextureOverlayView captureView = new TextureOverlayView(tv.getContext());
                captureView.setTextureView(tv);

                int l = tv.getLeft();
                int t = tv.getTop();
                int r = tv.getRight();
                int b = tv.getBottom();
                captureView.layout(l, t, r, b);
                parent.addView(captureView, index + 1);
                captureView.invalidate();

                ViewRemover remover = new ViewRemover(captureView);
                plan.items.add(remover);
            }
        }

        // add WebView items
        List<WebView> web = ViewUtils.findViewsByClass(view, WebView.class);
        for (WebView wv : web) {
            ViewGroup parent = (ViewGroup) wv.getParent();
            int index = ViewUtils.indexInParent(wv);

            WebOverlayView captureView = new WebOverlayView(wv.getContext());
            captureView.setWebView(wv);

            // Copies the WebView's scroll offset so the overlay lines up with the scrolled
            // content. setScrollX and setScrollY need API 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                captureView.setScrollX(wv.getScrollX());
                captureView.setScrollY(wv.getScrollY());
            }

            int l = wv.getLeft();
            int t = wv.getTop();
            int r = wv.getRight();
            int b = wv.getBottom();
            captureView.layout(l, t, r, b);

            parent.addView(captureView, index + 1);
            captureView.invalidate();

            ViewRemover remover = new ViewRemover(captureView);
            plan.items.add(remover);
        }

        // mask inputs ..
        // outside secure mode only password text fields are masked
        if (!secureMode) {
            List<TextView> texts = ViewUtils.findViewsByClass(view, TextView.class);
            for (TextView tv : texts) {

                // Both bits must be set. A TYPE_CLASS_TEXT field without the password variation is
                // left as it is. A numeric PIN field (number class, number password) is masked too.
                if ((tv.getInputType() & (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
                        == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        || (tv.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                        == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                    // Only visible fields are masked. The transparent text color keeps the
                    // characters out of the capture, and the MaskedTextView item is kept for
                    // removal.
                    if (tv.getVisibility() == View.VISIBLE) {
                        MaskedTextView masked = new MaskedTextView(tv);
                        tv.setTextColor(transparent);
                        plan.items.add(masked);
                    }
                }
            }
        }

        // In secure mode the input type is not checked: every visible EditText is masked, password
        // or not. TextViews that are not EditTexts stay as they are.
        if (secureMode) {
            List<EditText> editTexts = ViewUtils.findViewsByClass(view, EditText.class);
            for (EditText editText : editTexts) {
                if (editText.getVisibility() == View.VISIBLE) {
                    MaskedTextView masked = new MaskedTextView(editText);
                    editText.setTextColor(transparent);
                    plan.items.add(masked);
                }
            }
        }

        // if background invalidation is on .. apply
        if (backgroundInvalidation) {
            // This only asks each ViewGroup background to redraw. Nothing is added to the plan
            // because there is nothing to undo.
            List<ViewGroup> all = ViewUtils.findViewsByClass(view, ViewGroup.class);
            for (ViewGroup vg : all) {
                Drawable background = vg.getBackground();
                if (background != null) {
                    background.invalidateSelf();
                }
            }
        }

        // collect views to be hidden
        Iterator iter = secureViewSet.iterator();
        while (iter.hasNext()) {
            // Each element must be an Integer view id. Any other type throws ClassCastException,
            // which is caught in captureTree.
            int id = (Integer) iter.next();

            List<View> toBeHidden = ViewUtils.findViewsById(view, id);
            Iterator<View> toBeHiddenIter = toBeHidden.iterator();
            while (toBeHiddenIter.hasNext()) {

                // add AlphaHider item
                View vv = toBeHiddenIter.next();
                AlphaHider hider = new AlphaHider(vv);
                // Alpha 0 makes the view and its children draw nothing while keeping their place
                // in the layout. The AlphaHider item is kept for removal.
                vv.setAlpha(0.f);
                plan.items.add(hider);
            }
        }

        return plan;
    }

    /**
     * Returns the {@see HolderWrapper} object.
     * @param surfaceView The {@see SurfaceView} to use.
     * @param listener The {@see FrameListener} listener.
     * @return The wrapper object.
     */
    private HolderWrapper resolveHolder(SurfaceView surfaceView, FrameListener listener) {

        // check if already wrapped
        try {
            // read main holder from surface view .. check if wrapper ..
            Field holderField = surfaceView.getClass().getDeclaredField(ClassNames.HOLDER_FIELD_NAME);
            // getDeclaredField looks only at the surface view's own class, not its superclasses. A
            // missing field throws and leads to the null return.
            holderField.setAccessible(true);
            Object currentHolder = holderField.get(surfaceView);

            // A holder that is already a HolderWrapper is returned as it is, so repeated captures
            // wrap a view only once. Otherwise listener.createHolder builds a wrapper, which is
            // written back into the field.
            if (currentHolder instanceof HolderWrapper) {
                HolderWrapper already = (HolderWrapper) currentHolder;
                holderField.setAccessible(false);
                return already;
            }

            // apparently not wrapped .. wrap me.
            Log.d(LogTag.TAG, ClassNames.HOLDER_WRAP_MESSAGE);

            SurfaceHolder holder = (SurfaceHolder) currentHolder;
            HolderWrapper wrapper = (HolderWrapper) listener.createHolder(holder);
            holderField.set(surfaceView, wrapper);
            holderField.setAccessible(false);
            Log.d(LogTag.TAG, ClassNames.HOLDER_REPLACED_MESSAGE + currentHolder);
            return wrapper;
        } catch (Exception e) {
            // Any failure returns null, including a createHolder result that is not a
            // HolderWrapper. The caller then adds no overlay.
            return null;
        }
    }

    /**
     * A root whose own id is in secureViewSet is skipped entirely; descendants with such ids are
     * hidden by collectOverlays instead. setMatrix replaces the previous root's translation rather
     * than adding to it. A root at screen position (0, 63) draws its top left at pixel (0, 63),
     * and anything beyond the bitmap's size is clipped.
     */
    private void drawView(Canvas c, Set secureViewSet, View v) {
        // if this view has been set as secure do not show it in screenshot
        if (secureViewSet.contains(v.getId())) {
            return;
        }

        int[] l = new int[2];
        Matrix m = new Matrix();

        v.getLocationOnScreen(l);
        m.setTranslate(l[0], l[1]);
        c.setMatrix(m);

        OverlayPlan plan = collectOverlays(v, secureViewSet, listener);
        v.draw(c);
        removeOverlays(plan);
    }

    /**
     * Undoes the plan items in the order they were added. Each element is cast to Removable.
     */
    private void removeOverlays(OverlayPlan plan) {
        Iterator<Removable> items = plan.items.iterator();
        while (items.hasNext()) {

            Removable item = items.next();
            item.remove();
        }
    }

    /**
     * Returns a ViewRegion for each view found by ViewUtils.findViewsByClassName with
     * ClassNames.TEXT_VIEW_CLASS_NAME whose measured width and height are both positive. The
     * rectangle is in screen coordinates, from the view's screen location and measured size.
     * Location (20, 100) with size 200 by 40 gives Rect(20, 100, 220, 140). It runs after drawView
     * has removed its overlays.
     */
    private List findTextRects(View view) {
        List rects = new ArrayList();
        // get list of text views
        List<View> textViews = ViewUtils.findViewsByClassName(view, ClassNames.TEXT_VIEW_CLASS_NAME);
        if (textViews.size() == 0) {
            return rects;
        }

        Iterator<View> iter = textViews.iterator();
        while (iter.hasNext()) {
            View next = iter.next();
            int width = next.getMeasuredWidth();
            int height = next.getMeasuredHeight();
            if (width <= 0 || height <= 0) {
                continue;
            }

            int[] location = new int[2];
            next.getLocationOnScreen(location);

            Rect rect = new Rect(
                    location[0],
                    location[1],
                    location[0] + width,
                    location[1] + height);

            ViewRegion region = new ViewRegion(ClassNames.TEXT_VIEW_CLASS_NAME, next, rect);
            rects.add(region);
        }

        return rects;
    }

    /**
     * Draws every root in views, in list order, into one shared width-by-height bitmap, so later
     * roots paint over earlier ones where they overlap. Early exits report onBitmap(null, null):
     * no views, API below 11 with secure ids, a non-positive size, or failed bitmap allocation. So
     * does any Exception. Success reports onBitmapWithRects with the bitmap, a snapshot from
     * ViewUtils.buildSnapshot and the text regions of all roots.
     */
    public void captureTree(int width, int height, Set secureViewSet, List views) {
        try {

            // not tracking any views, don't take any screenshot
            if (views.size() < 1) {
                listener.onBitmap(null, null);
                return;
            }

            // old build version and we're supposed to mask protected views, no screenshots
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && secureViewSet.size() > 0) {
                // Hiding relies on View.setAlpha, which needs API 11. With secure ids set on older
                // devices, no capture is made.
                Log.v(LogTag.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                listener.onBitmap(null, null);
                return;
            }

            if (width <= 0 || height <= 0) {
                listener.onBitmap(null, null);
                return;
            }

            // cached bitmap size differs from the requested size
            if (buffer != null && (buffer.getWidth() != width || buffer.getHeight() != height)) {
                // force clearing cached buffer so it'll be re-created with correct sizing
                buffer = null;
            }

            // The bitmap is kept between calls and reused while the size is the same, cleared
            // before each capture so no pixels of the last one remain. The listener gets the same
            // instance each time.
            if (buffer == null) {
                try {
                    buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError oom) {
                    Log.e(LogTag.TAG, ClassNames.BITMAP_OOM_MESSAGE);
                    // Leaving buffer null makes the next call try the allocation again.
                    buffer = null;
                    listener.onBitmap(null, null);
                    return;
                }
            }

            buffer.eraseColor(transparent);
            Canvas c = new Canvas(buffer);

            List allTextRegions = new ArrayList();

            // Each element is cast to View. Text regions are gathered per root and joined in the
            // same order.
            for (Object next : views) {
                View v = (View) next;
                drawView(c, secureViewSet, v);

                List<ViewRegion> textRegions = findTextRects(v);
                allTextRegions.addAll(textRegions);
            }

            // compute view snapshot as well
            ViewNode snapshot = ViewUtils.buildSnapshot(views, secureViewSet, width, height);
            listener.onBitmapWithRects(buffer, snapshot, allTextRegions);

        } catch (Exception e) {
            Log.e(LogTag.TAG, "Exception while drawing view tree", e);
            listener.onBitmap(null, null);
        }
    }

    /**
     * Looks for a field declared directly on v's class, not its superclasses, whose type name
     * equals ClassNames.CONCURRENT_QUEUE_CLASS_NAME. It then adds one ReadPixelsTask to that
     * queue. If several fields match, the last one found is used. If none is found or none can be
     * read, nothing is queued and capturing stays false.
     */
    public void attachGlReader(View v) {
        if (capturing) {
            return;
        }

        // get concurrent queue
        ConcurrentLinkedQueue queue = null;
        Field[] fields = v.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Class fieldClazz = field.getType();
            if (fieldClazz.getName().equals(ClassNames.CONCURRENT_QUEUE_CLASS_NAME)) {
                field.setAccessible(true);
                try {
                    queue = (ConcurrentLinkedQueue) field.get(v);
                } catch (IllegalAccessException e) {
                }
            }
        }

        if (queue != null) {
            capturing = true;
            // The array holds one int per pixel and is sized from the view at attach time; a 1080
            // by 1920 view gives 2,073,600 ints. IntBuffer.wrap shares this array, so glReadPixels
            // fills pixels directly.
            int[] pixels = new int[v.getWidth() * v.getHeight()];

            // Allocate the buffer
            final IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
            ((Buffer) pixelBuffer).position(0);

            queue.add(new ReadPixelsTask(v, pixels, pixelBuffer));
        }
    }

    public void setSecureMode(boolean secureMode) {
        this.secureMode = secureMode;
    }

    public void setBackgroundInvalidation(boolean backgroundInvalidation) {
        this.backgroundInvalidation = backgroundInvalidation;
    }

    /**
     * Must run on a thread where an EGL context is current, since it gets its GL handle from
     * eglGetCurrentContext.
     */
    private class ReadPixelsTask implements Runnable {
        private final View view;
        private final IntBuffer pixelBuffer;
        private int[] pixels;

        public ReadPixelsTask(View view, int[] pixelArray, IntBuffer pixelBuffer) {
            this.view = view;
            this.pixelBuffer = pixelBuffer;
            this.pixels = pixelArray;
        }

        public void run() {
            try {
                long start = System.currentTimeMillis();
                GL10 gl10 = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();

                // OpenGL window coordinate (0, 0) is the bottom-left corner, so rows arrive bottom
                // row first. GL_RGBA with GL_UNSIGNED_BYTE gives four bytes per pixel, stored as
                // one int each.
                gl10.glReadPixels(0, 0, view.getWidth(), view.getHeight(),
                        GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

                FrameBuffer buffer = new FrameBuffer(pixels, view.getWidth(), view.getHeight());
                // delta covers getting the GL handle, the read and building the FrameBuffer. It is
                // passed to onFrame as readPixelsTimeInMillis.
                long delta = System.currentTimeMillis() - start;
                listener.onFrame(buffer, delta);
            } finally {
                // Cleared only after onFrame returns, so a new attach cannot start while the frame
                // is being delivered, and cleared also when the read throws.
                capturing = false;
            }
        }
    }

    /**
     * Removable items in the order collectOverlays added them. Elements are cast to Removable when
     * removed.
     */
    private static class OverlayPlan {
        public List items = new ArrayList();
    }
}
