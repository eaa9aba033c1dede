package com.priviria.streamtv.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SimpleImageLoader {
    private static final int CACHE_SIZE = 1024 * 1024 * 4; // 4MB memory cache
    
    private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private SimpleImageLoader() {}

    public static void loadLogo(String url, ImageView imageView) {
        if (url == null || url.trim().isEmpty() || !url.startsWith("http")) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
            return;
        }

        final String cleanUrl = url.trim();
        imageView.setTag(cleanUrl);

        Bitmap cached = MEMORY_CACHE.get(cleanUrl);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            imageView.setVisibility(View.VISIBLE);
            return;
        }

        // Keep visibility true and clean existing drawable while loading
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(null);

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(cleanUrl);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setDoInput(true);
                    conn.connect();

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (Exception ignored) {
                    // A failed load leaves the view without an image
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                if (bitmap != null) {
                    MEMORY_CACHE.put(cleanUrl, bitmap);
                    final Bitmap finalBitmap = bitmap;
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            // Check if the view was recycled for another URL
                            if (cleanUrl.equals(imageView.getTag())) {
                                imageView.setImageBitmap(finalBitmap);
                            }
                        }
                    });
                }
            }
        });
    }
}
