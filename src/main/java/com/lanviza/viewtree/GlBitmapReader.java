/*
 * Converts GL read-backs into Android bitmaps: readBitmap reads a rectangle of the current
 * framebuffer, and toBitmap reorders its rows and channels.
 */
package com.lanviza.viewtree;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the pixels of the current GL surface into a Bitmap. Must run on the thread whose EGL
 * context is current.
 */
public class GlBitmapReader {

    /**
     * Null when the surface is empty or memory runs out.
     */
    public static Bitmap readBitmap(int x, int y, int width, int height, GL10 gl) {
        if (width <= 0 || height <= 0) {
            return null;
        }

        try {
            // One int per pixel, each holding that pixel's four RGBA bytes.
            int[] pixels = new int[width * height];
            IntBuffer buffer = IntBuffer.wrap(pixels);
            buffer.position(0);
            gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            return toBitmap(pixels, width, height);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * GL gives rows bottom first, each int holding R, G, B, A bytes (read as little-endian ABGR);
     * a Bitmap wants rows top first in ARGB, so rows are flipped and red and blue swapped.
     */
    public static Bitmap toBitmap(int[] pixels, int width, int height) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int from = row * width;
            // GL row 0 is the bottom row, so with height 3 it lands in bitmap row 2.
            int to = (height - row - 1) * width;
            for (int col = 0; col < width; col++) {
                int p = pixels[from + col];
                int blue = (p >> 16) & 0xff;
                int red = (p << 16) & 0x00ff0000;
                // For example, GL bytes R 0x11, G 0x22, B 0x33, A 0x44 read as 0x44332211. Keeping
                // 0x44002200 and moving red and blue gives 0x44112233: alpha 0x44, red 0x11, green
                // 0x22, blue 0x33.
                argb[to + col] = (p & 0xff00ff00) | red | blue;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
