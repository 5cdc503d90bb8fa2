package com.selrilin.moto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.selrilin.moto.common.LogUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the default image at once, then the http or file:// image, loaded off the main thread,
 * with rounded corners.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    /**
     * Two fixed threads: a third displayImage call waits until one of the first two loads
     * finishes.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Must be called on the main thread, since it sets the placeholder on the view directly. A
     * corner of 0 gives square corners.
     */
    public void displayImage(final ImageView view, final String url, int defaultRes, final int corner) {
        view.setImageResource(defaultRes);
        // "http" also matches "https" addresses. Null or any other scheme keeps the placeholder
        // and starts no work.
        if (url == null || !(url.startsWith("http") || url.startsWith("file://"))) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = url.startsWith("file://") ? new FileInputStream(url.substring(7))
                            : new URL(url).openStream();
                    // decodeStream gives null for data that is not an image, and then the
                    // placeholder is left as is.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        final Bitmap rounded = round(bitmap, corner);
                        // Views may only be changed on the main thread, so the rounded bitmap is
                        // handed to a Handler on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(rounded);
                            }
                        });
                    }
                } catch (IOException e) {
                    // Only IOException is caught. A failed load is logged with its address and
                    // leaves the placeholder.
                    LogUtils.logError("image " + url + ": " + e);
                }
            }
        });
    }

    /**
     * Produces a copy of the source, the same size, with every corner cut to a quarter-ellipse of
     * radius corner. The shader paints the source pixels, and only the rounded rectangle is drawn,
     * so outside the corners the ARGB_8888 output stays transparent.
     */
    private static Bitmap round(Bitmap source, int corner) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), corner, corner, paint);
        return output;
    }
}
