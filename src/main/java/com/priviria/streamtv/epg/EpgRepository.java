/*
 * Keeps an in-memory index of TV programme listings, keyed by normalized channel name, and fills
 * it from XMLTV files cached per source in app storage. refreshIfStale queues at most one refresh
 * at a time on a single background worker. That refresh first loads the disk cache if the index is
 * empty. It then re-downloads any source whose cache is missing or older than 12 hours, using
 * conditional requests, and reloads the index when something new arrived. The index is swapped as
 * a whole through a volatile field, so lookup reads one snapshot without locking, and listeners
 * are told on the main thread after each swap.
 */
package com.priviria.streamtv.epg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.priviria.streamtv.model.Models;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public final class EpgRepository {

    private static final String TAG = "EpgRepository";

    /**
     * Order matters: loadFromDisk keeps the first source's list for a channel key, so an earlier
     * entry wins over a later one that lists the same channel.
     */
    private static final String[] EPG_SOURCES = {
        "https://epg.pw/xmltv/epg_BR.xml.gz",
        "https://www.open-epg.com/files/brazil1.xml.gz"
    };

    /**
     * A cached file younger than this, measured from the fetched_at value in its metadata, is not
     * requested again.
     */
    private static final long STALE_THRESHOLD_MS = 12 * 60 * 60 * 1000L; // 12 hours
    /**
     * Applies separately to connecting and to each read, on every redirect hop, so a whole
     * download can take longer than this.
     */
    private static final int TIMEOUT_MS = 15_000;
    /**
     * Caps the decompressed bytes read from each cache file, 31,457,280 bytes. Past that point the
     * stream reports end of data, so the parser sees the document cut short.
     */
    private static final long MAX_UNCOMPRESSED_BYTES = 30 * 1024 * 1024; // 30MB limit

    public interface Listener {
        void onEpgUpdated();
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile EpgRepository instance;

    private final Context context;
    private final File epgDir;
    private final Handler mainHandler;
    private final ExecutorService executor;
    /**
     * Set by refreshIfStale and cleared in the task's finally, so at most one refresh is queued or
     * running.
     */
    private final AtomicBoolean isRefreshing = new AtomicBoolean(false);
    /**
     * Copy-on-write lets notifyListeners iterate on the main thread while other threads add or
     * remove listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Never mutated, only replaced with a new map, so readers that take the reference once see
     * consistent data.
     */
    private volatile Map<String, List<EpgProgram>> index = Collections.emptyMap();

    private EpgRepository(Context context) {
        this.context = context;
        this.epgDir = new File(context.getFilesDir(), "epg");
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single thread runs refreshes one after another, and the daemon flag keeps it from
        // holding the process open.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "epg-worker");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Lets the caller supply the directory and executor, but still binds the handler to the main
     * Looper, so that Looper must exist.
     */
    EpgRepository(Context context, File epgDir, ExecutorService executor) {
        this.context = context;
        this.epgDir = epgDir;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = executor;
    }

    public static EpgRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (EpgRepository.class) {
                if (instance == null) {
                    // Keeps the application context rather than the caller's, so the long-lived
                    // singleton does not hold a shorter-lived context.
                    instance = new EpgRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void addListener(Listener l) {
        // The contains check stops duplicate registration, so each listener is called once per
        // update.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    /**
     * Returns null when the channel, its name, the normalized key or a matching list is missing.
     * Otherwise EpgNowNext.select picks from the list using the given time.
     */
    public EpgNowNext lookup(Models.Channel channel, long nowMs) {
        if (channel == null) return null;
        String name = channel.getName();
        if (name == null || name.trim().isEmpty()) return null;

        String norm = EpgNameMatcher.normalize(name);
        if (norm.isEmpty()) return null;

        // Reads the volatile field once, so the get below uses one snapshot even if a refresh
        // swaps the index meanwhile.
        Map<String, List<EpgProgram>> currentMap = this.index;
        List<EpgProgram> list = currentMap.get(norm);
        if (list == null || list.isEmpty()) return null;

        return EpgNowNext.select(list, nowMs);
    }

    public void refreshIfStale() {
        // A call made while a refresh is pending returns at once without queuing a second task.
        if (!isRefreshing.compareAndSet(false, true)) {
            return; // already refreshing
        }

        executor.execute(() -> {
            try {
                doRefresh();
            } catch (Throwable t) {
                // Logs instead of letting the error escape on the worker thread; the finally block
                // resets the flag either way.
                Log.e(TAG, "Unexpected error in EPG refresh", t);
            } finally {
                isRefreshing.set(false);
            }
        });
    }

    private void doRefresh() {
        // Ensure directory exists
        if (!epgDir.exists()) {
            epgDir.mkdirs();
        }

        // Quick disk-only index load if empty (runs off main thread)
        if (this.index.isEmpty()) {
            Map<String, List<EpgProgram>> diskIndex = loadFromDisk();
            if (!diskIndex.isEmpty()) {
                this.index = diskIndex;
                notifyListeners();
            }
        }

        boolean anyDownloaded = false;
        // Each source is tried on its own; an exception from one is logged and the loop goes on.
        for (String sourceUrl : EPG_SOURCES) {
            try {
                boolean downloaded = downloadIfStale(sourceUrl);
                if (downloaded) {
                    anyDownloaded = true;
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed downloading source: " + sourceUrl, e);
            }
        }

        // Reload index and notify if sources were downloaded or index was completely empty
        if (anyDownloaded || this.index.isEmpty()) {
            Map<String, List<EpgProgram>> updatedIndex = loadFromDisk();
            // Swaps in the reloaded map if it has entries, or if the current index is empty
            // anyway. Example: the index has data, a download succeeds but its parse fails, so
            // updatedIndex is empty and the old index is kept without a notification.
            if (!updatedIndex.isEmpty() || this.index.isEmpty()) {
                this.index = updatedIndex;
                notifyListeners();
            }
        }
    }

    private boolean downloadIfStale(String sourceUrl) {
        // Both files are named from the URL hash, giving each source a stable, filename-safe pair.
        String hash = sha256Hex(sourceUrl);
        File cacheFile = new File(epgDir, hash + ".xml.gz");
        File metaFile = new File(epgDir, hash + ".meta");

        Properties meta = loadProperties(metaFile);
        long fetchedAt = 0L;
        try {
            // A missing or malformed timestamp counts as 0, which makes the age enormous, so the
            // file is treated as stale.
            fetchedAt = Long.parseLong(meta.getProperty("fetched_at", "0"));
        } catch (NumberFormatException ignored) {}

        String etag = meta.getProperty("etag");
        String lastModified = meta.getProperty("last_modified");

        boolean hasCache = cacheFile.exists() && cacheFile.length() > 0;
        long ageMs = System.currentTimeMillis() - fetchedAt;

        // Counts as fresh only when a non-empty cache exists; without one it always downloads.
        // Example: fetched 3h ago gives 10,800,000 < 43,200,000, so nothing is requested.
        if (hasCache && ageMs < STALE_THRESHOLD_MS) {
            return false; // fresh
        }

        return downloadSource(sourceUrl, cacheFile, metaFile, etag, lastModified, hasCache);
    }

    private boolean downloadSource(String sourceUrl, File cacheFile, File metaFile,
                                   String etag, String lastModified, boolean hasCache) {
        // Enforce HTTPS for source fetches
        if (!sourceUrl.startsWith("https://")) {
            Log.w(TAG, "Rejecting non-HTTPS source: " + sourceUrl);
            return false;
        }

        // The body goes to a temp file first, so a failed or partial download never replaces the
        // good cache; finally deletes any leftover.
        File tempFile = new File(epgDir, cacheFile.getName() + ".tmp");
        HttpURLConnection conn = null;
        try {
            // Follow redirects manually to ensure they are also HTTPS
            URL currentUrl = new URL(sourceUrl);
            int status = -1;
            int redirectCount = 0;

            // Follows up to five redirects. If a sixth response is still a redirect, the loop ends
            // with a 3xx status, which falls into the non-OK branch and returns false.
            while (redirectCount < 5) {
                if (!"https".equalsIgnoreCase(currentUrl.getProtocol())) {
                    throw new IOException("Redirect to non-HTTPS URL disallowed: " + currentUrl);
                }
                conn = (HttpURLConnection) currentUrl.openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Casaflix/1.0");

                // Validators are sent only when a cache exists, since a 304 with no cached file
                // would leave nothing to parse.
                if (hasCache) {
                    if (etag != null && !etag.isEmpty()) {
                        conn.setRequestProperty("If-None-Match", etag);
                    }
                    if (lastModified != null && !lastModified.isEmpty()) {
                        conn.setRequestProperty("If-Modified-Since", lastModified);
                    }
                }

                conn.connect();
                status = conn.getResponseCode();

                if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                    status == HttpURLConnection.HTTP_MOVED_TEMP ||
                    status == HttpURLConnection.HTTP_SEE_OTHER ||
                    status == 307 || status == 308) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (loc == null) {
                        throw new IOException("Redirect without Location header");
                    }
                    // Resolves a relative Location against the current URL; the protocol check at
                    // the loop top then throws on any hop that leaves https.
                    currentUrl = new URL(currentUrl, loc);
                    redirectCount++;
                } else {
                    break;
                }
            }

            // A 304 resets fetched_at, restarting the 12-hour window, keeps the old validators and
            // returns false, so no reload follows.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Server says the file has not changed. Refresh metadata timestamp.
                saveProperties(metaFile, System.currentTimeMillis(), etag, lastModified);
                return false;
            }

            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream in = new BufferedInputStream(conn.getInputStream(), 16384);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile), 16384)) {
                    byte[] buf = new byte[16384];
                    int r;
                    while ((r = in.read(buf)) != -1) {
                        out.write(buf, 0, r);
                    }
                    out.flush();
                }

                // Replace the cache file with the temp file
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                if (!tempFile.renameTo(cacheFile)) {
                    throw new IOException("Failed to rename temp file to " + cacheFile);
                }

                // Store the new headers
                String newEtag = conn.getHeaderField("ETag");
                String newLastMod = conn.getHeaderField("Last-Modified");
                saveProperties(metaFile, System.currentTimeMillis(), newEtag, newLastMod);
                // True makes doRefresh reload the index from disk.
                return true;
            } else {
                Log.w(TAG, "EPG download returned status: " + status);
                return false;
            }

        } catch (Exception e) {
            Log.w(TAG, "Error downloading EPG from " + sourceUrl + ": " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Counts bytes passed through; once maxBytes is reached, both read methods report end of
     * stream without touching the wrapped stream.
     */
    private static class BoundedInputStream extends InputStream {
        private final InputStream in;
        private final long maxBytes;
        private long count = 0;

        BoundedInputStream(InputStream in, long maxBytes) {
            this.in = in;
            this.maxBytes = maxBytes;
        }

        @Override
        public int read() throws IOException {
            if (count >= maxBytes) {
                return -1;
            }
            int b = in.read();
            if (b != -1) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (count >= maxBytes) {
                return -1;
            }
            // Clamps the request to the remaining allowance. Example: 100 bytes left and len 16384
            // asks for 100. The cast cannot overflow because the result is at most len.
            int toRead = (int) Math.min(len, maxBytes - count);
            int r = in.read(b, off, toRead);
            if (r != -1) {
                count += r;
            }
            return r;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    private Map<String, List<EpgProgram>> loadFromDisk() {
        Map<String, List<EpgProgram>> merged = new HashMap<>();
        long now = System.currentTimeMillis();
        // Window bounds given to XmltvParser.parse: 7,200,000 ms before the load time to
        // 129,600,000 ms after it.
        long windowStart = now - (2 * 3_600_000L); // 2h before now
        long windowEnd = now + (36 * 3_600_000L);  // 36h after now

        for (String sourceUrl : EPG_SOURCES) {
            String hash = sha256Hex(sourceUrl);
            File cacheFile = new File(epgDir, hash + ".xml.gz");
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                continue;
            }

            try (InputStream fileIn = new FileInputStream(cacheFile);
                 InputStream decompressed = openDecompressedStream(fileIn);
                 InputStream bounded = new BoundedInputStream(decompressed, MAX_UNCOMPRESSED_BYTES)) {

                // Each source is parsed separately, so a failure in one file is logged and the
                // others are still merged.
                Map<String, List<EpgProgram>> sourceMap = XmltvParser.parse(bounded, windowStart, windowEnd);
                for (Map.Entry<String, List<EpgProgram>> entry : sourceMap.entrySet()) {
                    // Keep the first source's non-empty list for each key
                    if (!merged.containsKey(entry.getKey()) && !entry.getValue().isEmpty()) {
                        merged.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed parsing cached EPG file: " + cacheFile, e);
            }
        }

        // Wrapped as unmodifiable because this map becomes the shared index that lookup reads.
        return Collections.unmodifiableMap(merged);
    }

    /**
     * Checks the first two bytes: a gzip header gets a GZIPInputStream, anything else is returned
     * raw, so a cache holding plain XML still parses. Pushback room of 2 lets both sniffed bytes
     * go back.
     */
    private static InputStream openDecompressedStream(InputStream in) throws IOException {
        PushbackInputStream pis = new PushbackInputStream(new BufferedInputStream(in, 16384), 2);
        byte[] header = new byte[2];
        int read = pis.read(header);
        // Gzip magic bytes are 0x1f 0x8b
        if (read == 2 && header[0] == (byte) 0x1f && header[1] == (byte) 0x8b) {
            pis.unread(header);
            return new GZIPInputStream(pis, 16384);
        }
        // On an empty stream read is -1, so bytes are pushed back only when some were consumed.
        if (read > 0) {
            pis.unread(header, 0, read);
        }
        return pis;
    }

    private void notifyListeners() {
        // Posted to the main thread so listeners may touch UI; each listener's exception is caught
        // so the rest still run.
        mainHandler.post(() -> {
            for (Listener l : listeners) {
                try {
                    l.onEpgUpdated();
                } catch (Exception e) {
                    Log.e(TAG, "Listener onEpgUpdated failed", e);
                }
            }
        });
    }

    /**
     * A missing, empty or unreadable file yields empty Properties, which downloadIfStale treats as
     * stale.
     */
    private static Properties loadProperties(File file) {
        Properties props = new Properties();
        if (file.exists() && file.length() > 0) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception ignored) {}
        }
        return props;
    }

    /**
     * Null or empty validators are left out, so they are absent next time instead of being sent as
     * empty headers.
     */
    private static void saveProperties(File file, long fetchedAt, String etag, String lastModified) {
        Properties props = new Properties();
        props.setProperty("fetched_at", String.valueOf(fetchedAt));
        if (etag != null && !etag.isEmpty()) {
            props.setProperty("etag", etag);
        }
        if (lastModified != null && !lastModified.isEmpty()) {
            props.setProperty("last_modified", lastModified);
        }

        // Save to tmp, then rename
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, "EPG Cache Metadata");
            if (file.exists()) {
                file.delete();
            }
            tmp.renameTo(file);
        } catch (Exception ignored) {}
    }

    /**
     * Yields 64 lowercase hex characters, 32 digest bytes times two. If SHA-256 is unavailable, it
     * falls back to the hex of String.hashCode, a shorter name that is still stable per URL.
     */
    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(input.hashCode());
        }
    }
}
