/*
 * Draws the current contents of a GLSurfaceView into this view's canvas. onDraw asks
 * captureSurface to queue a pixel read on the GL view's render thread, then blocks on lock until a
 * CaptureCallback method reports. On success, the callback draws the bitmap onto the canvas from
 * that GL thread while the drawing thread is still waiting. The GL view to read comes from the
 * two-argument constructor or from setSurface.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.LogTag;
import com.lanviza.viewtree.GlBitmapReader;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GlSurfaceCaptureView extends GLSurfaceView {

    private GLSurfaceView surface;
    private final Object lock = new Object();

    public GlSurfaceCaptureView(Context context) {
        super(context);
    }

    public GlSurfaceCaptureView(Context context, GLSurfaceView surfaceView) {
        super(context);
        surface = surfaceView;
    }

    /**
     * Work passed to queueEvent runs on the GL view's render thread, where its EGL context is
     * current, so the GL handle is fetched inside the Runnable. Failures during the read reach
     * onError on that thread. Failures while queueing reach it at once on the caller's thread.
     */
    private void captureSurface(final GLSurfaceView glView, final CaptureCallback callback) {
        try {
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        GL10 gl10 = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
                        Bitmap b = GlBitmapReader.readBitmap(0, 0, glView.getWidth(), glView.getHeight(), gl10);
                        if (b == null) {
                            callback.onError("createBitmapFromGLSurface returned null");
                        } else {
                            callback.onBitmap(b);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        callback.onError("readBitmap failed, " + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());

        } catch (OutOfMemoryError e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());

        }
    }

    public void setSurface(GLSurfaceView surface) {
        this.surface = surface;
    }

    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // A surface with zero width or height is skipped, so nothing is queued and onDraw does not
        // wait.
        if (surface.getWidth() > 0 && surface.getHeight() > 0) {
            // Set under the lock by either callback, so a callback that runs before the wait
            // below (on the GL thread, or right here when queueing fails) is not missed.
            final boolean[] done = {false};
            captureSurface(this.surface, new CaptureCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    // This runs on the GL thread while onDraw keeps the drawing thread waiting, so
                    // the canvas is not used by both at once. The identity matrix places the
                    // bitmap at the top left of this view.
                    canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }

                @Override
                public void onError(String message) {
                    Log.d(LogTag.TAG, message);
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            });

            synchronized (lock) {
                try {
                    // Looping on the flag guards against spurious wakeups. An interrupt leaves the
                    // loop, and onDraw returns without the bitmap.
                    while (!done[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Both implementations in onDraw set the done flag, so either result ends onDraw's wait.
     */
    public interface CaptureCallback {

        void onError(String message);

        void onBitmap(Bitmap bitmap);
    }
}
