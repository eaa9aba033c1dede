package com.priviria.streamtv.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import com.priviria.streamtv.addons.UrlSanitizer;
import com.priviria.streamtv.model.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Provides thumbnail Bitmaps for scrubbing in the video player.
 * Extracts frames from stream sources with a FrameGrabber on a worker thread.
 * Coalesces scrub requests so rapid DPAD input doesn't trigger an extraction storm.
 * Manages an LRU cache of recent bitmaps.
 */
public final class ScrubThumbnailProvider {

    /**
     * Log messages carry this tag; some of the message text is in Portuguese, and the worker
     * matches "cancelado" in exception messages.
     */
    private static final String TAG = "ScrubThumbnailProvider";

    public interface Callback {
        void onThumbnail(long positionMs, Bitmap bitmap);
    }

    /** Delay before a speculative prewarm opens the stream. */
    private static final long PREWARM_DELAY_MS = 2_500L;

    /**
     * Interactive and prefetch extraction both use this size, so either path can fill the same
     * cache entry. At 4 bytes per pixel a 320x180 frame is 230,400 bytes, so about 36 such frames
     * fit in the 8 MB cache.
     */
    private static final int FINAL_THUMB_WIDTH = 320;
    private static final int FINAL_THUMB_HEIGHT = 180;
    /**
     * If the worker has not answered within this time, the whole worker executor and grabber are
     * abandoned, because the thread may be stuck inside frameAt.
     */
    private static final long RETRIEVAL_TIMEOUT_MS = 12_000L;
    /**
     * Counted failures accumulate until a successful extraction or setSource resets them. The
     * third one marks the source unavailable, and request then returns null at once.
     */
    private static final int MAX_RETRIEVAL_FAILURES = 3;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * This executor closes grabbers when no worker executor is available to queue the close on. It
     * runs at background priority and as a daemon, so it never keeps the process alive.
     */
    private final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "ScrubRetrieverCleanup");
            t.setDaemon(true);
            return t;
        }
    });

    // Cache is bounded at 8 MB of bitmap bytes.
    private final LruCache<Long, Bitmap> cache = new LruCache<Long, Bitmap>(ScrubBuckets.MAX_CACHE_BYTES) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            if (value == null) return 0;
            // The bound is in bytes, not entries. Bitmaps of other sizes or configurations shift
            // how many fit.
            return value.getByteCount();
        }
    };

    // Main-thread coalescing state
    private Models.StreamSource currentSource = null;
    private boolean isReleased = false;
    private long lastRequestId = 0;
    private Runnable pendingCoalesceRunnable = null;
    private Runnable extractionTimeoutRunnable = null;
    private Runnable pendingPrewarmRunnable = null;

    // Background worker
    private ExecutorService workerExecutor;
    /**
     * The worker thread uses this field while the main thread reads it to call cancelWork, so it
     * is volatile. The main thread only detaches it (sets it null) and hands the close to an
     * executor.
     */
    private volatile FrameGrabber currentGrabber;

    // ---- Speculative frame pre-fetching ----
    // While no interactive extraction is pending, the worker thread fills the
    // cache for a window around the anchor, biased in the scrub direction, so
    // most D-pad moves render cache hits. The loop reuses the scrub grabber and
    // stops as soon as an interactive extraction or a coalesced request is
    // pending, or a newer prefetch generation supersedes it.
    private static final long SCRUB_BUCKET_MS = 5_000L;
    // Window ahead of the anchor in the scrub direction.
    private static final long PREFETCH_AHEAD_SCRUB_MS = 120_000L;
    private static final long PREFETCH_BACK_MS = 60_000L;
    // Pace between prefetch extractions.
    private static final long PREFETCH_INTERVAL_MS = 250L;
    // Scrub direction follows the anchor's last movement: >0 forward,
    // <0 backward, 0 unknown (window straddles the anchor).
    private volatile long prefetchAnchorMs = -1L;
    private volatile long prefetchDurationMs = 0L;
    private volatile int prefetchDir = 0;
    private volatile int prefetchGeneration = 0;
    private volatile boolean prefetchRunning = false;

    private long latestPositionMs = 0L;
    private long latestBucketMs = -1L;
    private Callback latestCallback = null;
    /** Closest cached bitmap to the latest target (frozen corner fallback), or null. */
    private Bitmap latestProvisional = null;

    // Bucket currently being extracted interactively by the worker, or -1.
    // A new request preempts it only when it targets a bucket at least 15 s
    // away; nearby requests coalesce behind it instead.
    private volatile long inFlightBucketMs = -1L;

    // Main-thread state machine to prevent ping-pong extractions
    private boolean dispatchPending = false;
    /**
     * Only ScrubBuckets.shouldCountFailure decides whether a failure counts, given the previous
     * failed bucket.
     */
    private int consecutiveFailures = 0;
    private long lastFailedBucket = -1L;
    private boolean unavailableForCurrentSource = false;

    public ScrubThumbnailProvider(Context appContext) {
        // The application context is stored so the provider does not hold a shorter-lived Context.
        this.appContext = appContext != null ? appContext.getApplicationContext() : null;
    }

    /**
     * Checks if thumbnail preview is supported for the given stream source.
     */
    public static boolean isSupported(Models.StreamSource source) {
        return ScrubBuckets.isSupported(source) && FrameGrabber.isAvailable();
    }

    /**
     * Sets the current stream source. Clears cache and previous failure state.
     */
    public void setSource(Models.StreamSource source) {
        if (isReleased) return;
        cancel();
        cancelPrewarm();
        cache.evictAll();
        consecutiveFailures = 0;
        lastFailedBucket = -1L;
        unavailableForCurrentSource = false;
        if (source != null && isSupported(source)) {
            // The open grabber is kept when the same URL is set again. The cache is still cleared
            // above either way.
            if (currentSource == null || !Objects.equals(currentSource.getUrl(), source.getUrl())) {
                recycleCurrentGrabberAsync();
            }
            currentSource = source;
            schedulePrewarm(source);
        } else {
            currentSource = null;
            recycleCurrentGrabberAsync();
        }
    }

    /**
     * After a delay, opens a grabber for the source and parks it in currentGrabber
     * so the first scrub does not have to open the stream cold.
     */
    private void schedulePrewarm(Models.StreamSource source) {
        cancelPrewarm();
        final String rawUrl = source.getUrl();
        final Map<String, String> headers = buildHeaders(source);
        pendingPrewarmRunnable = new Runnable() {
            @Override
            public void run() {
                pendingPrewarmRunnable = null;
                // Identity checks against currentSource drop prewarms that belong to a source
                // replaced during the delay.
                if (isReleased || currentSource != source) return;
                ensureWorkerExecutor();
                workerExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isReleased || currentSource != source) return;
                        FrameGrabber existing = currentGrabber;
                        if (existing != null && existing.isOpenFor(rawUrl)) {
                            return;
                        }
                        if (existing != null) {
                            existing.close();
                            currentGrabber = null;
                        }
                        FrameGrabber fresh = new FrameGrabber();
                        long open0 = SystemClock.elapsedRealtime();
                        boolean opened = fresh.open(rawUrl, headers);
                        Log.i(TAG, "prewarm open=" + opened + " em " + (SystemClock.elapsedRealtime() - open0) + " ms");
                        // Opening can take long, so release and source changes are checked again
                        // after it. A grabber opened for a replaced source is closed instead of
                        // published.
                        if (opened && !isReleased && currentSource == source) {
                            currentGrabber = fresh;
                        } else {
                            fresh.close();
                        }
                    }
                });
            }
        };
        mainHandler.postDelayed(pendingPrewarmRunnable, PREWARM_DELAY_MS);
    }

    private void cancelPrewarm() {
        if (pendingPrewarmRunnable != null) {
            mainHandler.removeCallbacks(pendingPrewarmRunnable);
            pendingPrewarmRunnable = null;
        }
    }

    /**
     * Requests a thumbnail at given position.
     * Returns immediately if cached or marks as pending for background extraction.
     */
    public void request(long positionMs, Callback cb) {
        if (cb == null) return;
        if (isReleased) {
            deliverResult(positionMs, null, cb);
            return;
        }

        // Negative positions are clamped to 0 before snapping.
        long targetBucket = ScrubBuckets.snapToBucket(Math.max(0, positionMs));

        // Update the prefetch anchor and direction by bucket, so repeated
        // requests within the same bucket do not change the direction.
        long oldAnchor = prefetchAnchorMs;
        // The direction only changes when the target leaves the anchor's bucket. Anchor and
        // direction are updated even for unsupported sources, before the early return below.
        if (oldAnchor >= 0 && ScrubBuckets.snapToBucket(oldAnchor) != targetBucket) {
            prefetchDir = targetBucket > oldAnchor ? 1 : -1;
        }
        prefetchAnchorMs = targetBucket;

        // If unsupported or unavailable this session, deliver null immediately
        if (currentSource == null || !isSupported(currentSource) || unavailableForCurrentSource) {
            deliverResult(positionMs, null, cb);
            return;
        }

        // Direct cache lookup by bucket.
        Bitmap cachedBmp = cache.get(targetBucket);
        if (cachedBmp != null && !cachedBmp.isRecycled()) {
            deliverResult(positionMs, cachedBmp, cb);
            return;
        }

        // Paint the nearest cached frame within 60 s right away while the
        // exact bucket is extracted.
        Bitmap provisional = nearestCached(targetBucket, 60_000L);
        if (provisional != null) {
            // The callback may therefore fire twice for one request: first with this nearby frame,
            // later with the exact one.
            deliverResult(positionMs, provisional, cb);
        }

        // Store latest request for coalescing timer
        latestPositionMs = positionMs;
        latestBucketMs = targetBucket;
        latestCallback = cb;
        latestProvisional = provisional;

        // Preempt work on the grabber that no longer serves this request.
        FrameGrabber grabber = currentGrabber;
        long busyBucket = inFlightBucketMs;
        if (grabber != null) {
            // The worker runs tasks one at a time, so a queued interactive extraction cannot start
            // until the prefetch loop returns. Cancelling the grabber's work makes the loop's
            // current frame end early. An interactive extraction is only cancelled when the new
            // target is at least 15 s from the bucket it is working on.
            if (busyBucket < 0 && prefetchRunning) {
                // Speculative prefetch is decoding: preempt it immediately.
                grabber.cancelWork();
            } else if (busyBucket >= 0 && Math.abs(targetBucket - busyBucket) >= ScrubBuckets.CANCEL_DISTANCE_MS) {
                grabber.cancelWork();
            }
        }

        // Arm the coalesce timer once; later requests only update the latest target.
        if (pendingCoalesceRunnable == null) {
            pendingCoalesceRunnable = new Runnable() {
                @Override
                public void run() {
                    pendingCoalesceRunnable = null;
                    dispatchLatest();
                    // (Re)fill the speculative window around the new anchor. While the timer was
                    // pending it could not start; an extraction dispatched just now starts it
                    // when its result arrives. schedulePrefetch leaves a running loop alone.
                    schedulePrefetch();
                }
            };
            mainHandler.postDelayed(pendingCoalesceRunnable, ScrubBuckets.COALESCE_DELAY_MS);
        }
    }

    /**
     * Main-thread assignment of the most recent snapped request.
     */
    private void dispatchLatest() {
        final Callback cb = latestCallback;
        final long targetPositionMs = latestPositionMs;
        final long latestBucket = latestBucketMs;
        // Reads the fields at fire time, not at arm time, so only the newest request of the burst
        // is served.
        if (isReleased || cb == null || currentSource == null) return;

        if (inFlightBucketMs >= 0) {
            // Worker is still extracting a previous bucket. Wait for its
            // completion to re-schedule the most recent bucket.
            dispatchPending = true;
            return;
        }

        // Checked again because prefetch may have filled this bucket during the 75 ms wait.
        Bitmap cachedBmp = cache.get(latestBucket);
        if (cachedBmp != null && !cachedBmp.isRecycled()) {
            deliverResult(targetPositionMs, cachedBmp, cb);
            return;
        }

        // Bumping the id makes any earlier extraction's result take the stale path.
        lastRequestId++;
        startExtraction(lastRequestId, targetPositionMs, latestBucket, cb, latestProvisional);
    }

    /** Cached bucket nearest to {@code target} within {@code maxDeltaMs}, or null. */
    private Bitmap nearestCached(long target, long maxDeltaMs) {
        Bitmap best = null;
        long bestDelta = Long.MAX_VALUE;
        // snapshot() returns a copy, so scanning neither reorders the LRU nor races worker-thread
        // puts.
        for (Map.Entry<Long, Bitmap> e : cache.snapshot().entrySet()) {
            Bitmap b = e.getValue();
            if (b == null || b.isRecycled()) continue;
            long delta = Math.abs(e.getKey() - target);
            if (delta <= maxDeltaMs && delta < bestDelta) {
                bestDelta = delta;
                best = b;
            }
        }
        return best;
    }

    /**
     * Keeps a cache window around the playhead warm while nothing is scrubbing.
     * Only ~15 s of movement away from the anchor restarts the fetch loop.
     */
    public void onPlaybackPosition(long positionMs, long durationMs, boolean isPlaying) {
        if (isReleased || currentSource == null || unavailableForCurrentSource) return;
        if (!isSupported(currentSource) || durationMs <= 0) return;
        prefetchDurationMs = durationMs;
        if (prefetchAnchorMs < 0 || Math.abs(positionMs - prefetchAnchorMs) >= ScrubBuckets.PREFETCH_REANCHOR_MS) {
            prefetchAnchorMs = positionMs; // playback does not imply scrub direction
            schedulePrefetch();
        }
    }

    /**
     * Spawns the background prefetch loop if it is not already running. A running loop is left
     * alone: it reads the anchor afresh for every frame.
     */
    private void schedulePrefetch() {
        // Don't compete with an interactive extraction or a pending coalesced request, nor read a
        // source marked unavailable.
        if (prefetchRunning
                || extractionTimeoutRunnable != null
                || pendingCoalesceRunnable != null
                || unavailableForCurrentSource) return;
        final int gen = ++prefetchGeneration;
        final Models.StreamSource source = currentSource;
        if (source == null) return;
        final String rawUrl = source.getUrl();
        final Map<String, String> headers = buildHeaders(source);
        prefetchRunning = true;
        ensureWorkerExecutor();
        workerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    prefetchLoop(gen, source, rawUrl, headers);
                } catch (Throwable t) {
                    Log.w(TAG, "prefetch interrompido: " + t);
                } finally {
                    prefetchRunning = false;
                }
            }
        });
    }

    /**
     * Worker thread: fills uncached buckets outward from the anchor (both
     * directions, nearest first) until the window is covered, an interactive
     * extraction is due, or a newer prefetch generation supersedes this one.
     */
    private void prefetchLoop(int gen, Models.StreamSource source, String rawUrl,
                              Map<String, String> headers) {
        // Reuses the grabber prewarm or a scrub left open. If opening fails the loop ends
        // silently, and that failure is not counted toward the unavailability limit.
        FrameGrabber grabber = currentGrabber;
        if (grabber == null || !grabber.isOpenFor(rawUrl)) {
            if (grabber != null) grabber.close();
            grabber = new FrameGrabber();
            if (!grabber.open(rawUrl, headers)) {
                grabber.close();
                return;
            }
            currentGrabber = grabber;
        }
        while (!isReleased && gen == prefetchGeneration) {
            if (extractionTimeoutRunnable != null || pendingCoalesceRunnable != null) {
                // Interactive extraction or unsent latest request due.
                return;
            }
            if (currentSource != source) return; // source changed; stop this loop
            long anchor = prefetchAnchorMs;
            long duration = prefetchDurationMs;
            if (anchor < 0 || duration <= 0) return;

            long winStart;
            long winEnd;
            int dir = prefetchDir;
            if (dir > 0) {
                // PREFETCH_BACK_MS / 6 keeps 10 s behind the direction of travel. With anchor
                // 300000, duration 3600000 and dir > 0, the window is 290000 to 420000.
                winStart = Math.max(0, anchor - PREFETCH_BACK_MS / 6);
                winEnd = Math.min(duration, anchor + PREFETCH_AHEAD_SCRUB_MS);
            } else if (dir < 0) {
                winStart = Math.max(0, anchor - PREFETCH_AHEAD_SCRUB_MS);
                winEnd = Math.min(duration, anchor + PREFETCH_BACK_MS / 6);
            } else {
                // With no known direction the window spans 60 s before and 120 s after the anchor.
                winStart = Math.max(0, anchor - PREFETCH_BACK_MS);
                winEnd = Math.min(duration, anchor + PREFETCH_AHEAD_SCRUB_MS);
            }
            long bucket = findNextMissingBucket(winStart, winEnd, anchor);
            if (bucket < 0) return; // window fully cached; idle until the anchor moves

            long t0 = SystemClock.elapsedRealtime();
            Bitmap bmp = grabber.frameAt(ScrubBuckets.toTimeUs(bucket), FINAL_THUMB_WIDTH, FINAL_THUMB_HEIGHT);
            if (bmp != null) {
                // android.util.LruCache is synchronized, so the worker can put while the main
                // thread reads.
                cache.put(bucket, bmp);
            }
            Log.i(TAG, "prefetch bucket=" + bucket + " ok=" + (bmp != null)
                    + " em " + (SystemClock.elapsedRealtime() - t0) + " ms");
            long sleepUntil = SystemClock.elapsedRealtime() + PREFETCH_INTERVAL_MS;
            // Sleeps in 50 ms slices so a pending interactive request gets the worker thread
            // within about 50 ms instead of waiting the full 250 ms.
            while (SystemClock.elapsedRealtime() < sleepUntil) {
                if (extractionTimeoutRunnable != null || pendingCoalesceRunnable != null) return;
                try { Thread.sleep(50L); } catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Nearest uncached bucket in the window, checking the anchor first and then
     * alternating before and after it; -1 if the window is fully cached.
     */
    private long findNextMissingBucket(long winStart, long winEnd, long anchor) {
        long anchorBucket = ScrubBuckets.snapToBucket(anchor);
        // ahead steps down and back steps up from the anchor bucket, one 5 s step each per pass.
        // With anchor bucket 60000 and window 50000 to 75000, the order checked is 60000, 55000,
        // 65000, 50000, 70000, 75000. Bucket 0 is a valid result, so -1 is the only "none" value.
        for (long ahead = anchorBucket, back = anchorBucket;
             ahead >= winStart || back <= winEnd;) {
            if (ahead >= winStart) {
                if (!isCached(ahead)) return ahead;
                ahead -= SCRUB_BUCKET_MS;
            }
            if (back <= winEnd) {
                if (back != anchorBucket && !isCached(back)) return back;
                back += SCRUB_BUCKET_MS;
            }
        }
        return -1L;
    }

    private boolean isCached(long bucketMs) {
        Bitmap b = cache.get(bucketMs);
        return b != null && !b.isRecycled();
    }

    /** Cancels pending requests, coalescing timers, or ongoing timeout timers. */
    public void cancel() {
        // Worker results compare their id against lastRequestId; any mismatch means they are not
        // delivered as the active result.
        lastRequestId++; // Increment counter so active background extractions know they're stale
        cancelPendingTimers();
    }

    /** Cancels timers, clears the cache and shuts down the background workers. */
    public void release() {
        // The flag is set first so tasks and posted results already under way see it and stop or
        // recycle their bitmap.
        isReleased = true;
        cancel();
        cancelPrewarm();
        cache.evictAll();
        // This runs before cleanupExecutor is shut down, because it may still queue a close there.
        abandonWorkerAndGrabber();
        try {
            // shutdown still runs close tasks already queued; only new submissions are refused.
            cleanupExecutor.shutdown();
        } catch (Throwable ignored) {
        }
    }

    private void cancelPendingTimers() {
        if (pendingCoalesceRunnable != null) {
            mainHandler.removeCallbacks(pendingCoalesceRunnable);
            pendingCoalesceRunnable = null;
        }
        if (extractionTimeoutRunnable != null) {
            mainHandler.removeCallbacks(extractionTimeoutRunnable);
            extractionTimeoutRunnable = null;
        }
    }

    private void startExtraction(final long reqId, final long requestedPositionMs, final long bucketMs,
                                 final Callback cb, final Bitmap provisional) {
        if (isReleased || reqId != lastRequestId || currentSource == null) return;

        final Models.StreamSource sourceToExtract = currentSource;
        final String rawUrl = sourceToExtract.getUrl();
        final Map<String, String> headers = buildHeaders(sourceToExtract);

        // Retrieval window timeout block on main thread
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // A later extraction may already have replaced the field, so it is only cleared
                // when it still points here.
                if (extractionTimeoutRunnable == this) extractionTimeoutRunnable = null;
                if (isReleased || reqId != lastRequestId) return;

                Log.w(TAG, "Extraction timed out (" + RETRIEVAL_TIMEOUT_MS + " ms) for bucket=" + bucketMs);
                handleExtractionFailure(bucketMs);
                
                // The worker's eventual result arrives with an old id and goes through the stale
                // path.
                lastRequestId++; // invalidate stale thread extraction results
                abandonWorkerAndGrabber();
                // The abandoned worker may never reach its finally, so its bucket marker is cleared
                // here; otherwise every later dispatch would wait on it.
                inFlightBucketMs = -1L;

                // Deliver provisional fallback if valid, otherwise return null immediately
                Bitmap fallback = (provisional != null && !provisional.isRecycled()) ? provisional : null;
                deliverResult(requestedPositionMs, fallback, cb);
            }
        };
        extractionTimeoutRunnable = timeoutRunnable;
        mainHandler.postDelayed(timeoutRunnable, RETRIEVAL_TIMEOUT_MS);

        ensureWorkerExecutor();
        workerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Set before the stale check so dispatchLatest sees the worker as busy from the
                // moment the task starts.
                inFlightBucketMs = bucketMs;
                Bitmap bmp = null;
                try {
                    if (isReleased || reqId != lastRequestId) {
                        inFlightBucketMs = -1L;
                        return;
                    }

                    // 1. Reuse grabber or open
                    FrameGrabber grabber = currentGrabber;
                    if (grabber == null || !grabber.isOpenFor(rawUrl)) {
                        if (grabber != null) grabber.close();
                        grabber = new FrameGrabber();
                        if (!grabber.open(rawUrl, headers)) {
                            Log.w(TAG, "fonte sem quadro extraivel: " + UrlSanitizer.sanitize(rawUrl));
                            grabber = null;
                        }
                        currentGrabber = grabber;
                    }

                    if (grabber != null) {
                        // Extract the frame at 320x180
                        bmp = grabber.frameAt(ScrubBuckets.toTimeUs(bucketMs), FINAL_THUMB_WIDTH, FINAL_THUMB_HEIGHT);
                    }
                } catch (Throwable t) {
                    bmp = null;
                    // Exceptions whose message contains "cancelado" are not logged, but the
                    // grabber is still closed. The next extraction therefore reopens the stream.
                    if (t.getMessage() == null || !t.getMessage().contains("cancelado")) {
                        Log.w(TAG, "Frame extraction failed for source: " + UrlSanitizer.sanitize(rawUrl) + " reason: " + String.valueOf(t));
                    }
                    // Drop the grabber after a failed or cancelled extraction
                    FrameGrabber broken = currentGrabber;
                    if (broken != null) {
                        broken.close();
                        currentGrabber = null;
                    }
                } finally {
                    inFlightBucketMs = -1L;
                }

                final Bitmap fBmp = bmp;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isReleased) {
                            // After release the cache has been cleared and nobody will take this
                            // bitmap, so it is recycled here.
                            if (fBmp != null && !fBmp.isRecycled()) fBmp.recycle();
                            return;
                        }

                        // Clear the timeout watchdog on main thread before cache interaction
                        mainHandler.removeCallbacks(timeoutRunnable);
                        if (extractionTimeoutRunnable == timeoutRunnable) extractionTimeoutRunnable = null;

                        if (fBmp != null) {
                            // A success is cached even when the request is stale, and it resets
                            // the failure count.
                            consecutiveFailures = 0;
                            lastFailedBucket = -1L;
                            cache.put(bucketMs, fBmp);
                        }

                        if (reqId == lastRequestId) {
                            // Active request: deliver result (or fallback)
                            if (fBmp == null) {
                                handleExtractionFailure(bucketMs);
                            }
                            Bitmap finalBmp = fBmp;
                            if (finalBmp == null && provisional != null && !provisional.isRecycled()) {
                                finalBmp = provisional;
                            }
                            deliverResult(requestedPositionMs, finalBmp, cb);
                        } else {
                            // Stale result: show it if it is within 60 s of the
                            // current target, otherwise recycle it unless the cache holds it.
                            if (fBmp != null && Math.abs(bucketMs - latestBucketMs) <= ScrubBuckets.STALE_DELIVERY_TOLERANCE_MS) {
                                // A stale frame goes to the newest callback, labelled with its own
                                // bucket position rather than the requested position.
                                deliverResult(bucketMs, fBmp, latestCallback);
                            } else if (fBmp != null && !fBmp.isRecycled() && cache.get(bucketMs) != fBmp) {
                                fBmp.recycle();
                            }
                            
                            // Dispatch the latest target if it changed while this extraction ran
                            if (dispatchPending || latestBucketMs != bucketMs) {
                                dispatchPending = false;
                                // The reschedule goes through the coalesce runnable rather than
                                // calling dispatchLatest directly. While it is pending, a running
                                // prefetch loop also yields.
                                if (pendingCoalesceRunnable == null) {
                                    pendingCoalesceRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingCoalesceRunnable = null;
                                            dispatchLatest();
                                            schedulePrefetch();
                                        }
                                    };
                                    // trigger immediate reschedule
                                    mainHandler.postDelayed(pendingCoalesceRunnable, 0L);
                                }
                            }
                        }
                        // With no interactive work left, the prefetch window is filled again.
                        schedulePrefetch();
                    }
                });
            }
        });
    }

    private void handleExtractionFailure(long bucketMs) {
        if (ScrubBuckets.shouldCountFailure(bucketMs, lastFailedBucket)) {
            lastFailedBucket = bucketMs;
            consecutiveFailures++;
            if (consecutiveFailures >= MAX_RETRIEVAL_FAILURES) {
                unavailableForCurrentSource = true;
                Log.w(TAG, "Marking source unavailable after " + consecutiveFailures + " consecutive extraction failures.");
            }
        }
    }

    private void deliverResult(final long positionMs, final Bitmap bitmap, final Callback cb) {
        // Callbacks always run on the main thread. Called from the main thread they run
        // synchronously; otherwise they are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                cb.onThumbnail(positionMs, bitmap);
            } catch (Throwable t) {
                // Callback exceptions are swallowed so they cannot leave timers or state
                // half-updated.
                Log.e(TAG, "Uncaught exception in ScrubThumbnailProvider callback", t);
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        cb.onThumbnail(positionMs, bitmap);
                    } catch (Throwable t) {
                        Log.e(TAG, "Uncaught exception in ScrubThumbnailProvider callback", t);
                    }
                }
            });
        }
    }

    private void ensureWorkerExecutor() {
        // A fresh executor is created lazily after abandonWorkerAndGrabber dropped the previous
        // one.
        if (workerExecutor == null || workerExecutor.isShutdown() || workerExecutor.isTerminated()) {
            workerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            r.run();
                        }
                    }, "ScrubThumbnailWorker");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    private void abandonWorkerAndGrabber() {
        // Bumping the generation stops any running prefetch loop.
        prefetchGeneration++;
        // currentGrabber is detached before closing, so new work opens a fresh grabber instead of
        // touching the one being closed.
        final FrameGrabber old = currentGrabber;
        currentGrabber = null;
        ExecutorService oldExecutor = workerExecutor;
        workerExecutor = null;
        if (oldExecutor != null) {
            if (old != null) {
                try {
                    // Queued on the old single-thread executor, so close runs only after any task
                    // stuck on this grabber returns.
                    oldExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                old.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                } catch (Throwable ignored) {
                }
            }
            try {
                oldExecutor.shutdown();
            } catch (Throwable ignored) {
            }
        } else if (old != null) {
            cleanupExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        old.close();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    private void recycleCurrentGrabberAsync() {
        final FrameGrabber old = currentGrabber;
        currentGrabber = null;
        if (old != null) {
            cleanupExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        old.close();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    /**
     * Builds headers map by combining request headers with proxy headers,
     * plain source headers, and ensuring a User-Agent is present.
     */
    private static Map<String, String> buildHeaders(Models.StreamSource source) {
        Map<String, String> headers = new HashMap<>();

        // 1. Behavior hints headers
        if (source.getBehaviorHints() != null) {
            Map<String, String> reqHeaders = source.getBehaviorHints().getRequestHeaders();
            if (reqHeaders != null && !reqHeaders.isEmpty()) {
                headers.putAll(reqHeaders);
            }
            Map<String, String> proxyHeaders = source.getBehaviorHints().getProxyHeaders();
            if (proxyHeaders != null && !proxyHeaders.isEmpty()) {
                headers.putAll(proxyHeaders);
            }
        }

        // 2. Direct custom source headers
        Map<String, String> srcHeaders = source.getHeaders();
        if (srcHeaders != null && !srcHeaders.isEmpty()) {
            headers.putAll(srcHeaders);
        }

        // 3. Ensure User-Agent is present
        boolean hasUserAgent = false;
        // The match ignores case, so an existing "user-agent" key is not duplicated by the default
        // below.
        for (String k : headers.keySet()) {
            if ("user-agent".equalsIgnoreCase(k)) {
                hasUserAgent = true;
                break;
            }
        }
        if (!hasUserAgent) {
            headers.put("User-Agent", ScrubBuckets.DEFAULT_USER_AGENT);
        }

        // 4. Remove any null keys or values
        Map<String, String> safeHeaders = new HashMap<>();
        // HashMap accepts null keys and values from the merged maps; they are dropped here.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                safeHeaders.put(e.getKey(), e.getValue());
            }
        }
        return safeHeaders;
    }
}
