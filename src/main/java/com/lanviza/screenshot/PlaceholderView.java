/*
 * Fills its own area from the holder each time it draws. The holder is set after construction and
 * may stay null, which gives a black fill.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.lanviza.HolderWrapper;

/**
 * Overlay that draws the last frame a wrapped surface holder saw, scaled to the surface's bounds.
 * With no frame (e.g. video decoded straight to the surface) the area is drawn black.
 */
public class PlaceholderView extends View {
    private HolderWrapper holder;

    public PlaceholderView(Context context) {
        super(context);
    }

    public void setHolder(HolderWrapper holder) {
        this.holder = holder;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = holder == null ? null : holder.getLastFrame();
        if (frame == null) {
            canvas.drawColor(Color.BLACK);
            return;
        }
        // A null source rect takes the whole frame, and the destination is the view's size. The
        // frame is therefore stretched to fit without keeping its aspect ratio; for example, a
        // 640x480 frame fills a 1080x608 view.
        canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
