/*
 * Sits between a drawing client and a SurfaceHolder. lockCanvas returns a canvas over an ARGB_8888
 * bitmap the size of the surface, and unlockCanvasAndPost locks the real surface, draws that
 * bitmap onto it and posts it, so the bitmap always holds the latest software frame. Hardware
 * canvases, callbacks and settings go straight to the original holder and are not captured.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stands in for a SurfaceView's holder so its software-drawn frames can be captured: lockCanvas
 * hands out a canvas over a bitmap, and unlockCanvasAndPost copies that bitmap onto the real
 * surface and keeps it as the last frame. Everything else goes to the original holder.
 */
public class HolderWrapper implements SurfaceHolder {
    private final SurfaceHolder origin;
    private Bitmap frame;
    private Canvas frameCanvas;
    private Rect dirty;

    public HolderWrapper(SurfaceHolder origin) {
        this.origin = origin;
    }

    /**
     * The last frame posted through lockCanvas, or null when none was.
     */
    public synchronized Bitmap getLastFrame() {
        // This is the live bitmap that lockCanvas draws into, not a copy.
        return frame;
    }

    @Override
    public synchronized Canvas lockCanvas() {
        return lockCanvas(null);
    }

    @Override
    public synchronized Canvas lockCanvas(Rect dirty) {
        Rect size = origin.getSurfaceFrame();
        // A surface with no size yet gets the real canvas; unlockCanvasAndPost passes it through
        // because it is not frameCanvas.
        if (size.width() <= 0 || size.height() <= 0) {
            return origin.lockCanvas(dirty);
        }

        // The bitmap is reused and rebuilt only when the surface size changes, so pixels outside a
        // dirty rect keep the previous frame.
        if (frame == null || frame.getWidth() != size.width() || frame.getHeight() != size.height()) {
            frame = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frame);
        }
        this.dirty = dirty;
        // This save is undone by the restore in unlockCanvasAndPost, so one frame's dirty clip
        // never narrows the next frame's.
        frameCanvas.save();
        if (dirty != null) {
            frameCanvas.clipRect(dirty);
        }
        return frameCanvas;
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
        if (canvas != frameCanvas) {
            origin.unlockCanvasAndPost(canvas);
            return;
        }

        frameCanvas.restore();
        // The real surface is locked with the same dirty rect and gets the whole bitmap at (0, 0);
        // if that lock fails, the frame exists only in the bitmap.
        Canvas surface = origin.lockCanvas(dirty);
        if (surface != null) {
            surface.drawBitmap(frame, 0, 0, null);
            origin.unlockCanvasAndPost(surface);
        }
    }

    @Override
    public Canvas lockHardwareCanvas() {
        return origin.lockHardwareCanvas();
    }

    @Override
    public void addCallback(Callback callback) {
        origin.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        origin.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return origin.isCreating();
    }

    @Override
    public void setType(int type) {
        origin.setType(type);
    }

    @Override
    public void setFixedSize(int width, int height) {
        origin.setFixedSize(width, height);
    }

    @Override
    public void setSizeFromLayout() {
        origin.setSizeFromLayout();
    }

    @Override
    public void setFormat(int format) {
        origin.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        origin.setKeepScreenOn(screenOn);
    }

    @Override
    public Rect getSurfaceFrame() {
        return origin.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return origin.getSurface();
    }
}
