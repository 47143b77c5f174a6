/*
 * Callbacks that receive capture results: raw GL frames with their read time, bitmaps with a view
 * snapshot and text regions, and replacement SurfaceHolders.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.viewtree.ViewNode;

import java.util.List;

public interface FrameListener {
    void onFrame(FrameBuffer frameBuffer, long readPixelsTimeInMillis);
    void onBitmap(Bitmap bitmap, ViewNode root);
    void onBitmapWithRects(Bitmap bitmap, ViewNode root, List rects);
    SurfaceHolder createHolder(SurfaceHolder origin);
}
