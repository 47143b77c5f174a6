/*
 * Stand-in for the image loader's entry class under its shrunk name com.a.a.c_2, which the photo
 * screens call and no served package holds under that name. c_2.a(view) makes requests for the
 * view's context; a(File) / a(Uri) make a request; a(e) applies options; a(ImageView) shows the
 * placeholder, then the picture decoded with BitmapFactory no wider than the options allow.
 */
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.a.a.g.e;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class c_2 {
    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    public static c_2 a(View view) {
        return new c_2(view.getContext());
    }

    public Request a(File file) {
        return new Request(context, Uri.fromFile(file));
    }

    public Request a(Uri uri) {
        return new Request(context, uri);
    }

    public static final class Request {
        private final Context context;
        private final Uri uri;
        private e options = new e();

        Request(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        public Request a(e options) {
            this.options = options;
            return this;
        }

        public void a(ImageView view) {
            if (options.getPlaceholder() != 0) {
                view.setImageResource(options.getPlaceholder());
            }
            Bitmap bitmap = decode();
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }

        private Bitmap decode() {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(bounds);
            if (bounds.outWidth <= 0) {
                return null;
            }
            int maxWidth = options.getMaxWidth();
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = 1;
            while (maxWidth > 0 && bounds.outWidth / (decodeOptions.inSampleSize * 2) >= maxWidth) {
                decodeOptions.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(decodeOptions);
            if (bitmap != null && maxWidth > 0 && bitmap.getWidth() > maxWidth) {
                int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            }
            return bitmap;
        }

        private Bitmap decode(BitmapFactory.Options decodeOptions) {
            try (InputStream in = open()) {
                return BitmapFactory.decodeStream(in, null, decodeOptions);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        private InputStream open() throws IOException {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                return new FileInputStream(uri.getPath());
            }
            return context.getContentResolver().openInputStream(uri);
        }
    }
}
