/*
 * Copies the texture view's content into its own canvas each time it draws, at the top-left corner
 * and unscaled. With no texture view or no content, nothing is drawn and the overlay stays
 * transparent.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;

/**
 * Overlay that draws a TextureView's current content, which a software draw would leave out.
 */
public class TextureOverlayView extends View {
    private TextureView textureView;

    public TextureOverlayView(Context context) {
        super(context);
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // null while the texture has no surface yet
        Bitmap content = textureView == null ? null : textureView.getBitmap();
        if (content != null) {
            canvas.drawBitmap(content, 0, 0, null);
            // getBitmap returns a new Bitmap on each call, so it is recycled right after drawing.
            content.recycle();
        }
    }
}
