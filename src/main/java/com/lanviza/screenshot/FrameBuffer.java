/*
 * Keeps a GL read-back exactly as given and turns it into a new top-down ARGB Bitmap on each
 * toBitmap call, through GlBitmapReader.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;

import com.lanviza.viewtree.GlBitmapReader;

/**
 * Pixels read back from GL (RGBA bytes per int, bottom row first) with their size.
 */
public class FrameBuffer {
    private final int[] pixels;
    private final int width;
    private final int height;

    public FrameBuffer(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public Bitmap toBitmap() {
        return GlBitmapReader.toBitmap(pixels, width, height);
    }
}
