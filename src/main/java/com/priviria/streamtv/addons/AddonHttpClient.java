/*
 * Fetches text or JSON by HTTP(S) GET for addons. It adds a per-URL in-memory cache, a cap on
 * concurrent requests, timeouts, gzip decoding and a response size limit. getJson wraps getString,
 * which first checks the calling thread and cancellation and returns a fresh cached body when a
 * positive TTL is given. Otherwise getString takes a semaphore permit, checks the URL, opens the
 * connection and maps status codes and I/O failures to AddonException subtypes. It then reads the
 * body through readStreamLimited. Threads that share one instance share its cache and semaphore,
 * and all cache access is synchronized on the map itself.
 */
package com.priviria.streamtv.addons;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hardened Java-native HTTP implementation for StreamTV addon I/O.
 */
public class AddonHttpClient {
    private static final String DEFAULT_USER_AGENT = "StreamTV/1.0 (Android; FrameX-compatibility-research/1.0)";
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10_000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 15_000;
    /**
     * Counted on decoded bytes, so for gzip responses the limit applies after decompression.
     */
    private static final int MAX_RESPONSE_BYTES = 10 * 1024 * 1024; // 10 MB limit to prevent OOM
    private static final int MAX_CACHE_ENTRIES = 100;
    private static final int MAX_CONCURRENT_REQUESTS = 6;

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * At most six requests per instance hold a permit at once, from acquire until the finally
     * block releases it.
     */
    private final Semaphore concurrencySemaphore;
    /**
     * Keyed by the exact URL string.
     */
    private final Map<String, CacheEntry> cache;

    private static final class CacheEntry {
        final String body;
        final long expiresAtMs;

        CacheEntry(String body, long expiresAtMs) {
            this.body = body;
            this.expiresAtMs = expiresAtMs;
        }

        /**
         * Expiry is exclusive: an entry stored at t=1000 with TTL 5000 is served up to t=5999.
         */
        boolean isValid() {
            return System.currentTimeMillis() < expiresAtMs;
        }
    }

    public AddonHttpClient() {
        this(DEFAULT_USER_AGENT, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    public AddonHttpClient(String userAgent, int connectTimeoutMs, int readTimeoutMs) {
        // A null user agent and non-positive timeouts fall back to the defaults, so (null, 0, -1)
        // behaves like the no-argument constructor.
        this.userAgent = userAgent != null ? userAgent : DEFAULT_USER_AGENT;
        this.connectTimeoutMs = connectTimeoutMs > 0 ? connectTimeoutMs : DEFAULT_CONNECT_TIMEOUT_MS;
        this.readTimeoutMs = readTimeoutMs > 0 ? readTimeoutMs : DEFAULT_READ_TIMEOUT_MS;
        // Fair, so threads waiting for a permit get it in arrival order.
        this.concurrencySemaphore = new Semaphore(MAX_CONCURRENT_REQUESTS, true);
        // The access-order flag makes a get count as use, and removeEldestEntry drops the least
        // recently used entry once a put brings the size to 101. Expired entries stay until they
        // are overwritten or evicted.
        this.cache = new LinkedHashMap<String, CacheEntry>(MAX_CACHE_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                return size() > MAX_CACHE_ENTRIES;
            }
        };
    }

    private void assertOffMainThread() {
        try {
            Looper mainLooper = Looper.getMainLooper();
            // Outside Android, where Looper cannot load, the NoClassDefFoundError is swallowed and
            // the check is skipped.
            if (mainLooper != null && Looper.myLooper() == mainLooper) {
                throw new IllegalStateException("Addon network requests must run off the main UI thread");
            }
        } catch (NoClassDefFoundError ignored) {
            // Android framework classes unavailable
        }
    }

    public JSONObject getJson(String addonId, String url, CancellationToken token, long cacheTtlMs)
            throws AddonException {
        String body = getString(addonId, url, token, cacheTtlMs);
        // Empty or whitespace-only bodies and bodies that are not a JSON object, such as a
        // top-level array, both become ParseException.
        if (body == null || body.trim().isEmpty()) {
            throw new AddonException.ParseException(addonId, "Empty response body");
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new AddonException.ParseException(addonId, "Invalid JSON payload", e);
        }
    }

    public String getString(String addonId, String url, CancellationToken token, long cacheTtlMs) throws AddonException {
        assertOffMainThread();
        if (token != null) {
            token.throwIfCancelled(addonId);
        }

        // A TTL of zero or less skips both the lookup and the store, so every such call goes to
        // the network. Cache hits return before a permit is taken, so they never wait.
        if (cacheTtlMs > 0) {
            synchronized (cache) {
                CacheEntry entry = cache.get(url);
                if (entry != null && entry.isValid()) {
                    return entry.body;
                }
            }
        }

        try {
            concurrencySemaphore.acquire();
        } catch (InterruptedException e) {
            // An interrupt while waiting for a permit is reported as cancellation, and the
            // thread's interrupt flag is restored for callers.
            Thread.currentThread().interrupt();
            throw new AddonException.CancelledException(addonId);
        }

        HttpURLConnection conn = null;
        // The permit was acquired before entering this try, so every exit, including the URL
        // checks, releases it exactly once in finally.
        try {
            if (token != null) {
                token.throwIfCancelled(addonId);
            }

            // A malformed URL throws MalformedURLException, an IOException, so it ends up in the
            // outer catch as a NetworkException with code -1 unless the token is cancelled.
            URL target = new URL(url);
            String proto = target.getProtocol();
            if (!"http".equalsIgnoreCase(proto) && !"https".equalsIgnoreCase(proto)) {
                // The 400 here is a local code for a rejected URL, not a server response.
                throw new AddonException.NetworkException(addonId, 400, "Unsupported URL scheme");
            }
            if (target.getHost() == null || target.getHost().trim().isEmpty()) {
                throw new AddonException.NetworkException(addonId, 400, "Missing URL host");
            }

            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);

            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            // Gzip is the only encoding readStreamLimited decodes.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            if (token != null) {
                // The check right after registering catches a cancellation that arrived before the
                // connection was registered.
                token.register(conn);
                token.throwIfCancelled(addonId);
            }

            int responseCode;
            try {
                responseCode = conn.getResponseCode();
            } catch (SocketTimeoutException te) {
                throw new AddonException.TimeoutException(addonId, "Connection timed out", te);
            } catch (IOException ioe) {
                if (token != null && token.isCancelled()) {
                    throw new AddonException.CancelledException(addonId);
                }
                throw new AddonException.NetworkException(addonId, -1, "Connection I/O failure", ioe);
            }

            if (token != null) {
                token.throwIfCancelled(addonId);
            }

            // Any other code of 400 or more keeps its code, so 503 gives "HTTP error 503". Codes
            // below 400 fall through to reading the body.
            if (responseCode == 404) {
                throw new AddonException.ResourceNotFoundException(addonId, "HTTP 404", "resource", "");
            } else if (responseCode >= 400) {
                throw new AddonException.NetworkException(addonId, responseCode, "HTTP error " + responseCode);
            }

            InputStream is = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            String responseString = readStreamLimited(addonId, is, encoding, MAX_RESPONSE_BYTES);

            if (token != null) {
                token.throwIfCancelled(addonId);
            }

            // The expiry is measured from after the read, so TTL 60000 for a read finishing at t
            // expires at t+60000.
            if (cacheTtlMs > 0 && responseString != null) {
                synchronized (cache) {
                    cache.put(url, new CacheEntry(responseString, System.currentTimeMillis() + cacheTtlMs));
                }
            }
            return responseString;

        } catch (SocketTimeoutException te) {
            throw new AddonException.TimeoutException(addonId, "Read timed out", te);
        } catch (AddonException ae) {
            // AddonExceptions thrown above pass through unchanged.
            throw ae;
        } catch (IOException ioe) {
            if (token != null && token.isCancelled()) {
                throw new AddonException.CancelledException(addonId);
            }
            throw new AddonException.NetworkException(addonId, -1, "Network read failure", ioe);
        } finally {
            concurrencySemaphore.release();
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * In-flight requests can still store their bodies after the cache is cleared.
     */
    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    private static String readStreamLimited(String addonId, InputStream is, String contentEncoding, int maxBytes)
            throws IOException, AddonException.ParseException {
        if (is == null) {
            // getJson rejects this empty body as an empty response.
            return "";
        }

        InputStream effectiveStream = is;
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            effectiveStream = new GZIPInputStream(is);
        }

        // Closing the gzip wrapper also closes the underlying connection stream.
        try (InputStream in = effectiveStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // The check runs before writing, so the buffer never holds more than maxBytes; a
                // chunk that lifts the total to one byte past 10 MB aborts the read.
                if (total > maxBytes) {
                    throw new AddonException.ParseException(addonId,
                            "Response exceeded maximum limit of " + maxBytes + " bytes");
                }
                out.write(buffer, 0, read);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
