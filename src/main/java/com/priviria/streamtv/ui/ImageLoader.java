package com.priviria.streamtv.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads http(s) images into ImageViews on a small worker pool, through a memory cache. The URL is
 * kept as the view's tag, so a load that ends after the view was given another URL (a recycled
 * row) is dropped, callback included. Callbacks run on the main thread.
 */
public final class ImageLoader {
    private static final int CACHE_SIZE = 1024 * 1024 * 4; // 4MB memory cache
    
    private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ImageLoader INSTANCE = new ImageLoader();

    public interface LoadCallback {
        void onComplete(boolean success);
    }

    private ImageLoader() {}

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The placeholder (0 = none) shows while loading and stays if the load fails. The image is
     * decoded sampled down to about wPx x hPx, covering that box.
     */
    public void load(String url, ImageView imageView, int placeholderRes, int wPx, int hPx) {
        load(url, imageView, placeholderRes, wPx, hPx, false, null);
    }

    /**
     * With fitInside the image is sampled to fit inside wPx x hPx (a logo) rather than to cover
     * it. A missing or non-http URL fails at once.
     */
    public void load(String url, ImageView imageView, int placeholderRes, int wPx, int hPx,
            boolean fitInside, LoadCallback callback) {
        if (url == null || url.trim().isEmpty() || !url.startsWith("http")) {
            imageView.setTag(null);
            showPlaceholder(imageView, placeholderRes);
            if (callback != null) callback.onComplete(false);
            return;
        }
        fetch(url.trim(), imageView, placeholderRes, wPx, hPx, fitInside, callback);
    }

    /**
     * Full-size load for a title logo: a missing URL hides the view, otherwise it is shown while
     * loading.
     */
    public void loadLogo(String url, ImageView imageView, LoadCallback callback) {
        if (url == null || url.trim().isEmpty() || !url.startsWith("http")) {
            imageView.setTag(null);
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
            if (callback != null) callback.onComplete(false);
            return;
        }

        // Keep visibility true and clean existing drawable while loading
        imageView.setVisibility(View.VISIBLE);
        fetch(url.trim(), imageView, 0, 0, 0, false, callback);
    }

    private void fetch(final String cleanUrl, final ImageView imageView, int placeholderRes,
            final int wPx, final int hPx, final boolean fitInside, final LoadCallback callback) {
        imageView.setTag(cleanUrl);
        // The same URL is cached once per requested size.
        final String cacheKey = cleanUrl + "@" + wPx + "x" + hPx + (fitInside ? "f" : "");

        Bitmap cached = MEMORY_CACHE.get(cacheKey);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            if (callback != null) callback.onComplete(true);
            return;
        }

        showPlaceholder(imageView, placeholderRes);

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(cleanUrl).openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setDoInput(true);
                    conn.connect();

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        bitmap = decodeSampled(readAll(in), wPx, hPx, fitInside);
                        in.close();
                    }
                } catch (Exception ignored) {
                    // A failed load leaves the placeholder, or no image
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                if (bitmap != null) {
                    MEMORY_CACHE.put(cacheKey, bitmap);
                }
                final Bitmap finalBitmap = bitmap;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Check if the view was recycled for another URL
                        if (!cleanUrl.equals(imageView.getTag())) return;
                        if (finalBitmap != null) {
                            imageView.setImageBitmap(finalBitmap);
                        }
                        if (callback != null) callback.onComplete(finalBitmap != null);
                    }
                });
            }
        });
    }

    private static void showPlaceholder(ImageView imageView, int placeholderRes) {
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Halves the image while the next halving still covers wPx x hPx (or, with fitInside, still
     * reaches it on one side), so the bitmap is never smaller than it is drawn. A size of 0
     * decodes at full size. Example: 1920x1080 for 1280x720 stays 1920x1080; for 480x264 it is
     * sampled by 4 to 480x270.
     */
    private static Bitmap decodeSampled(byte[] data, int wPx, int hPx, boolean fitInside) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (wPx > 0 && hPx > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (fitInside
                    ? options.outWidth / (sample * 2) >= wPx || options.outHeight / (sample * 2) >= hPx
                    : options.outWidth / (sample * 2) >= wPx && options.outHeight / (sample * 2) >= hPx) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
