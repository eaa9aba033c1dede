package com.priviria.streamtv.playback;

import android.content.Context;
import android.util.Log;

import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.addons.UrlSanitizer;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.PlaybackPrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Probes stream sources asynchronously to select the fastest one with bounded parallelism,
 * caching results per session and integrating with preferred/fallback sources.
 */
public final class SourceProbe {

    private static final String TAG = "SourceProbe";

    // Configurable timeouts and limits
    private static final int OVERALL_TIMEOUT_MS = 5000;
    /**
     * Each of the connect and read timeouts gets 4 s. A probe can therefore outlive the 5 s
     * overall wait, and whatever has not finished by then is cancelled.
     */
    private static final int PER_PROBE_TIMEOUT_MS = 4000;
    /**
     * 64 * 1024 = 65536, so the Range header asks for "bytes=0-65535".
     */
    private static final int MAX_PROBE_BYTES = 64 * 1024; // 64 KB

    // Per-session in-memory cache
    private static final Map<String, Models.StreamSource> SESSION_CACHE = new ConcurrentHashMap<>();

    // Bounded parallelism executor (max 6 threads)
    private static final ExecutorService PROBE_EXECUTOR = Executors.newFixedThreadPool(6);
    // Selections wait for their probes, so they run apart from the probe pool: selections that
    // filled it would leave their own probes queued until the overall wait ran out.
    private static final ExecutorService SELECTION_EXECUTOR = Executors.newCachedThreadPool();

    // OkHttpClient that allows redirects but forbids insecure HTTPS downgrades
    private static final OkHttpClient OK_HTTP_CLIENT;
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(PER_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PER_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true);
            
        // Network interceptor: sees every redirect hop and rejects HTTPS to HTTP downgrades
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // chain.call().request() is the request as first issued, before any redirect,
                // while chain.request() is the hop being sent now. A network interceptor runs once
                // per hop, so every redirect is checked against the original scheme.
                Request origReq = chain.call().request();
                Request currentReq = chain.request();
                // Once a chain starts on HTTPS, any HTTP hop throws. The probe records that as a
                // failed probe rather than following it.
                if (origReq.isHttps() && !currentReq.isHttps()) {
                    // The URL is sanitized because this message reaches Log.w through
                    // e.getMessage().
                    String url = UrlSanitizer.sanitize(currentReq.url().toString());
                    throw new IOException("Insecure HTTPS to HTTP downgrade forbidden: " + url);
                }
                return chain.proceed(currentReq);
            }
        });
            
        OK_HTTP_CLIENT = builder.build();
    }

    private SourceProbe() {
        // private constructor
    }

    public interface ProbeCallback {
        void onSourceSelected(Models.StreamSource source, String fallbackNotice);
        void onError(String message);
    }

    /**
     * Generates a unique cache key for the requested content and episode/video ID.
     */
    public static String makeCacheKey(Models.ContentRef contentRef, String videoId) {
        // A null contentRef or videoId becomes "", so a null videoId and an empty one share a key,
        // for example "<path>::".
        String contentPath = contentRef != null ? contentRef.toPath() : "";
        String videoIdStr = videoId != null ? videoId : "";
        return contentPath + "::" + videoIdStr;
    }

    /**
     * Returns the cached probed source if it exists in the session cache.
     */
    public static Models.StreamSource getCachedSource(Models.ContentRef contentRef, String videoId) {
        // A null contentRef is never read or written, even though makeCacheKey would accept it.
        if (contentRef == null) return null;
        String key = makeCacheKey(contentRef, videoId);
        return SESSION_CACHE.get(key);
    }

    /**
     * Stores a probed source in the session cache.
     */
    public static void putCachedSource(Models.ContentRef contentRef, String videoId, Models.StreamSource source) {
        if (contentRef == null || source == null) return;
        String key = makeCacheKey(contentRef, videoId);
        SESSION_CACHE.put(key, source);
    }

    /**
     * Clears the per-session cache.
     */
    public static void clearSessionCache() {
        SESSION_CACHE.clear();
    }

    /**
     * Tries to find and pre-select a valid source directly without running network probes.
     * Preference order:
     * 1. User's manually preferred source key from ChannelStore.
     * 2. Probed source successfully saved in the session cache.
     */
    public static Models.StreamSource findPreselectedSource(Context context, Models.ContentRef contentRef, String videoId, List<Models.StreamSource> playableSources) {
        if (playableSources == null || playableSources.isEmpty()) {
            return null;
        }

        ChannelStore channelStore = ChannelStore.getInstance(context);

        // Check manual user preferred source
        String preferredKey = channelStore.getPreferredSourceId(contentRef);
        if (preferredKey != null && !preferredKey.trim().isEmpty()) {
            for (Models.StreamSource s : playableSources) {
                // The preferred key only wins if it still matches a playable source in this list.
                // Otherwise selection falls through to the cache.
                if (s.isPlayable() && preferredKey.equals(s.getPreferenceKey())) {
                    return s;
                }
            }
        }

        // Check session cache
        Models.StreamSource cached = getCachedSource(contentRef, videoId);
        if (cached != null) {
            for (Models.StreamSource s : playableSources) {
                // The cached entry is matched by preference key, and the instance from the current
                // list is returned, not the cached object.
                if (s.isPlayable() && cached.getPreferenceKey().equals(s.getPreferenceKey())) {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Selects the best source asynchronously by applying ranking rules and running parallel probes.
     * The callback is invoked on a selection executor thread.
     */
    public static void selectBestSourceAsync(
            Context context,
            Models.ContentRef contentRef,
            String videoId,
            List<Models.StreamSource> playableSources,
            PlaybackPrefsStore prefsStore,
            CancellationToken cancelToken,
            ProbeCallback callback
    ) {
        // The selection runs on its own executor and waits there while its probes run on the
        // six-thread probe pool. Every callback fires on a selection thread.
        SELECTION_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    return; // Do not emit callbacks if target changed
                }

                // 1. Check fast paths (Preferred / Cached)
                Models.StreamSource preSelected = findPreselectedSource(context, contentRef, videoId, playableSources);
                if (preSelected != null) {
                    // A preferred source is written to the cache too, so it is the cached choice
                    // for this key.
                    putCachedSource(contentRef, videoId, preSelected);
                    callback.onSourceSelected(preSelected, null);
                    return;
                }

                // 2. Rank sources
                SourceRanker.RankingResult ranking = SourceRanker.rank(
                        playableSources,
                        prefsStore.getMaxQuality(),
                        prefsStore.getPreferredLanguage()
                );

                List<Models.StreamSource> candidates = ranking.getCandidatesToProbe();
                if (candidates.isEmpty()) {
                    // The ranker always returns at least one candidate when any playable source
                    // exists, so this is reached only when none is playable.
                    callback.onError("Nenhuma fonte compatível com o reprodutor encontrada.");
                    return;
                }

                // This check comes before any network request, so a cancelled selection never
                // starts probes.
                if (cancelToken != null && cancelToken.isCancelled()) {
                    return;
                }

                // 3. If there's only 1 candidate, skip probe measurements to reduce latency.
                if (candidates.size() == 1) {
                    // With a single candidate there is nothing to compare, so the network round
                    // trip is skipped.
                    Models.StreamSource only = candidates.get(0);
                    putCachedSource(contentRef, videoId, only);
                    callback.onSourceSelected(only, ranking.getFallbackNotice());
                    return;
                }

                // 4. Run parallel probes on bounded candidates (up to 6)
                Models.StreamSource bestProbed = probeFastestCandidate(candidates, cancelToken);
                
                // Fallback to top ranking candidate if probing yielded nothing
                if (bestProbed == null) {
                    bestProbed = ranking.getBestCandidate() != null ? ranking.getBestCandidate() : candidates.get(0);
                }

                // Cache probed results
                putCachedSource(contentRef, videoId, bestProbed);

                // The result is cached before this check, so a selection cancelled during probing
                // still leaves its choice in the session cache.
                if (cancelToken != null && cancelToken.isCancelled()) {
                    return;
                }

                callback.onSourceSelected(bestProbed, ranking.getFallbackNotice());
            }
        });
    }

    /**
     * Executes parallel requests of up to 6 sources with a 5 second overall timeout.
     * Measures TTFB and number of bytes read.
     *
     * Selection rules:
     * 1. Among successful probes recorded before the timeout, the one with the lowest TTFB wins;
     *    ties are broken by the larger number of bytes read.
     * 2. If all requests time out (>5s) or fail, returns the first element of the ranked candidates list.
     */
    private static Models.StreamSource probeFastestCandidate(List<Models.StreamSource> candidates, CancellationToken cancelToken) {
        // Synchronized lists are needed because workers add concurrently, and late workers can
        // still add after the wait returns.
        final List<ProbeRecord> records = Collections.synchronizedList(new ArrayList<ProbeRecord>());
        final List<Call> activeCalls = Collections.synchronizedList(new ArrayList<Call>());
        // Each worker counts down exactly once, in its finally block, whether it was cancelled,
        // failed or succeeded.
        final CountDownLatch latch = new CountDownLatch(candidates.size());

        for (final Models.StreamSource source : candidates) {
            PROBE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (cancelToken != null && cancelToken.isCancelled()) {
                            // A cancelled probe is recorded as a failure so it can never be
                            // selected.
                            records.add(new ProbeRecord(source, Long.MAX_VALUE, 0, false));
                            return;
                        }

                        Request.Builder reqBuilder = new Request.Builder()
                                .url(source.getUrl())
                                .header("Range", "bytes=0-" + (MAX_PROBE_BYTES - 1))
                                .header("User-Agent", "StreamTV/1.0 (Android; Casaflix)");

                        // Add custom source headers if present
                        if (source.getHeaders() != null) {
                            for (Map.Entry<String, String> h : source.getHeaders().entrySet()) {
                                if (h.getKey() != null && h.getValue() != null) {
                                    // header() replaces an existing value, so a source's own Range
                                    // or User-Agent overrides the defaults set above.
                                    reqBuilder.header(h.getKey(), h.getValue());
                                }
                            }
                        }

                        Request request = reqBuilder.build();
                        Call call = OK_HTTP_CLIENT.newCall(request);
                        // The call is registered before execute so the cancel loop after the wait
                        // can abort it mid-flight.
                        activeCalls.add(call);

                        // Timing starts before execute, so it includes connect, TLS, every
                        // redirect hop and waiting for headers.
                        long startTs = System.nanoTime();
                        try (Response response = call.execute()) {
                            int code = response.code();
                            // 206 Partial Content or 200 OK are successful
                            if (response.isSuccessful() || code == 206 || code == 200) {
                                // TTFB is taken when headers arrive, before the body is read.
                                // Truncating to milliseconds means probes within the same
                                // millisecond tie; for example, 350_400_000 ns and 350_900_000 ns
                                // both become 350.
                                long ttfbNanos = System.nanoTime() - startTs;
                                long ttfbMillis = ttfbNanos / 1_000_000L;

                                // Stream a bounded amount of bytes
                                long bytesRead = 0;
                                ResponseBody body = response.body();
                                if (body != null) {
                                    InputStream is = body.byteStream();
                                    byte[] buffer = new byte[8192];
                                    int read;
                                    while ((read = is.read(buffer)) != -1) {
                                        bytesRead += read;
                                        // Reads return at most 8192 bytes, so the loop stops
                                        // between 65536 and 73727 bytes. This also bounds a 200
                                        // response from a server that ignored Range.
                                        if (bytesRead >= MAX_PROBE_BYTES) {
                                            break;
                                        }
                                    }
                                }

                                // The record is added only after the body read, so a probe still
                                // reading when the 5 s wait ends is not considered.
                                records.add(new ProbeRecord(source, ttfbMillis, bytesRead, true));
                            } else {
                                // Request completed but error status (like 404)
                                records.add(new ProbeRecord(source, Long.MAX_VALUE, 0, false));
                            }
                        }
                    } catch (Exception e) {
                        // The URL is sanitized before it is logged.
                        Log.w(TAG, "Probe error for " + UrlSanitizer.sanitize(source.getUrl()) + ": " + e.getMessage());
                        records.add(new ProbeRecord(source, Long.MAX_VALUE, 0, false));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // Wait for overall timeout or completion
        try {
            // The result is ignored: selection proceeds with whatever records exist after
            // completion, timeout or interrupt.
            latch.await(OVERALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Cancel any remaining active calls to free network resources
        synchronized (activeCalls) {
            // Iterating a synchronizedList requires holding its lock. Cancelled calls throw inside
            // their workers, which then add failure records after selection has already read the
            // list.
            for (Call c : activeCalls) {
                try {
                    if (!c.isCanceled()) {
                        c.cancel();
                    }
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }

        // Select from recorded probes; late probes may still be adding records
        ProbeRecord bestProbe = null;
        // The lock is needed because late workers may still be adding while this loop iterates.
        synchronized (records) {
            for (ProbeRecord record : records) {
                if (!record.success) {
                    continue;
                }

                if (bestProbe == null) {
                    bestProbe = record;
                } else if (record.ttfbMs < bestProbe.ttfbMs) {
                    bestProbe = record;
                } else if (record.ttfbMs == bestProbe.ttfbMs) {
                    // tie-breaker: more bytes read
                    if (record.bytesRead > bestProbe.bytesRead) {
                        bestProbe = record;
                    }
                }
            }
        }

        if (bestProbe != null) {
            return bestProbe.source;
        }

        // If no probe succeeded, fall back to the first source in candidates list
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Failure records carry Long.MAX_VALUE and 0 bytes, but selection skips them through the
     * success flag alone.
     */
    private static final class ProbeRecord {
        final Models.StreamSource source;
        final long ttfbMs;
        final long bytesRead;
        final boolean success;

        ProbeRecord(Models.StreamSource source, long ttfbMs, long bytesRead, boolean success) {
            this.source = source;
            this.ttfbMs = ttfbMs;
            this.bytesRead = bytesRead;
            this.success = success;
        }
    }
}
