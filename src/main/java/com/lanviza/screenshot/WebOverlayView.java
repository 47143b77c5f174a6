/*
 * Draws a fresh picture of the web view's page every time the overlay is drawn. With no web view
 * set, or no picture, it draws nothing.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

/**
 * Overlay that draws a WebView's page, which a software draw of the WebView would leave out. The
 * picture holds the whole page; the overlay's scroll offset (set to the WebView's) picks the part
 * shown.
 */
public class WebOverlayView extends View {
    private WebView webView;

    public WebOverlayView(Context context) {
        super(context);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Picture page = webView == null ? null : webView.capturePicture();
        if (page != null) {
            // The picture is drawn at the canvas origin, unscaled.
            canvas.drawPicture(page);
        }
    }
}
