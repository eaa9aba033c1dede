/*
 * Fills in missing display metadata (title, subtitle, thumbnail, poster) for saved VOD progress
 * records in the background. requestBackfill skips records that already look complete, drops
 * requests whose content-and-video key is already queued or running, and hands the rest to a
 * two-thread daemon pool. processBackfill parses the video id into a root id, fetches details
 * through AddonRepository (cached in memory per root id), and picks episode or movie fields with
 * fallbacks. It writes them through VodProgressStore.updateMetadata and posts a rebuilt record to
 * the caller's callback on the main thread. Worker threads share the metadata cache and the
 * in-flight key set.
 */
package com.priviria.streamtv.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.model.VodIdHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class VodMetadataBackfiller {
    private static final String TAG = "VodMetaBackfill";

    private static final Object LOCK = new Object();
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile VodMetadataBackfiller sInstance;

    public interface Callback {
        void onMetadataBackfilled(@NonNull Models.VodProgress updatedRecord);
    }

    private final VodProgressStore progressStore;
    private final AddonRepository addonRepository;
    private final Handler mainHandler;
    private final ExecutorService executor;
    /**
     * Keyed by root id and never cleared, so every episode of one series shares one fetch. Only
     * successful results are stored, so a failed lookup is tried again on the next request.
     */
    private final Map<String, Models.MetaDetails> metaCache = new ConcurrentHashMap<>();
    /**
     * Holds the keys of records that are queued or running. The key is added before submission and
     * removed in the worker's finally block.
     */
    private final Set<String> inFlightKeys = Collections.synchronizedSet(new HashSet<>());

    public static VodMetadataBackfiller getInstance(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    // The application context is used so the singleton does not hold on to the
                    // caller's context.
                    sInstance = new VodMetadataBackfiller(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public VodMetadataBackfiller(@NonNull Context context) {
        this(VodProgressStore.getInstance(context), new AddonRepository(context));
    }

    public VodMetadataBackfiller(@NonNull VodProgressStore progressStore,
                                 @NonNull AddonRepository addonRepository) {
        this.progressStore = progressStore;
        this.addonRepository = addonRepository;
        // Bound to the main looper so that callbacks run on the UI thread, while all fetching and
        // disk work stays on the pool.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // At most two backfills run at once and further tasks wait in the pool's queue. Daemon
        // threads do not keep the process alive.
        this.executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            private int count = 0;
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r, "StreamTV-Backfiller-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Built the same way as VodProgressStore.makeKey so both classes name the same record: the
     * content path, "::", then the video id, with null parts treated as empty.
     */
    private static String makeKey(@Nullable Models.ContentRef contentRef, @Nullable String videoId) {
        String p = contentRef != null ? contentRef.toPath() : "";
        String v = videoId != null ? videoId : "";
        return p + "::" + v;
    }

    /**
     * Checks if item needs backfill, and triggers background retrieval if necessary.
     */
    public void requestBackfill(@NonNull Models.VodProgress item, @Nullable Callback callback) {
        if (item == null) return;

        // If it's healthy and already complete, skip backfill
        if (item.hasDisplayMetadata()
                && !VodIdHelper.isRawId(item.getTitle())
                && item.getThumbnailUrl() != null
                && !item.getThumbnailUrl().trim().isEmpty()) {
            return;
        }

        final String key = makeKey(item.getContentRef(), item.getVideoId());
        // The synchronized set's add is atomic, so of two concurrent requests for the same record
        // only one gets true and submits work.
        if (!inFlightKeys.add(key)) {
            // Already queued or in flight
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Throwable is caught so the worker survives and the finally block always frees
                // the key; otherwise the record could never be queued again.
                try {
                    processBackfill(item, callback);
                } catch (Throwable t) {
                    Log.w(TAG, "Unexpected error in backfill for " + item.getVideoId(), t);
                } finally {
                    inFlightKeys.remove(key);
                }
            }
        });
    }

    private void processBackfill(@NonNull Models.VodProgress item, @Nullable Callback callback) {
        // Yields a root id plus episode information (season, episode, episode code) derived from
        // the video id and the content id.
        VodIdHelper.ParsedId parsed = VodIdHelper.parse(item.getVideoId(), item.getContentRef().getId());
        String rootId = parsed.getRootId();
        // Returns without a write or callback; the caller's finally block still releases the
        // in-flight key.
        if (rootId == null || rootId.trim().isEmpty()) {
            return;
        }

        // First check our memory cache for this show/movie metadata
        Models.MetaDetails meta = metaCache.get(rootId);
        if (meta == null) {
            // Determine type of meta query
            String type = parsed.isEpisode() ? "series" : item.getContentRef().getType();
            if (type == null || type.isEmpty()) {
                type = parsed.isEpisode() ? "series" : "movie";
            }
            Models.ContentRef metaRef = Models.ContentRef.of("imdb", type, rootId);

            // Fetch metadata from the addons
            AddonResult<Models.MetaDetails> result = addonRepository.getMeta(metaRef);
            // A null or failed result leaves meta null, and the generic placeholders below are
            // used instead.
            if (result != null && result.isSuccess() && result.getData() != null) {
                meta = result.getData();
                metaCache.put(rootId, meta);
            }
        }

        // Any value left null is ignored by updateMetadata, which keeps the stored value for that
        // field.
        String resolvedTitle = null;
        String resolvedSubtitle = null;
        String resolvedThumb = null;
        String resolvedPoster = null;

        if (meta != null) {
            resolvedPoster = meta.getPoster();
            if (parsed.isEpisode()) {
                resolvedTitle = meta.getName(); // Series title
                
                // Try to resolve Episode Title and Thumbnail from videos list
                Models.VideoRef matchedVideo = null;
                if (meta.getVideos() != null) {
                    // Try to match by exact id
                    for (Models.VideoRef v : meta.getVideos()) {
                        // An exact video id match is tried first, because it is the most specific
                        // match.
                        if (v.getVideoId().equals(item.getVideoId())) {
                            matchedVideo = v;
                            break;
                        }
                    }
                    // Try by season/episode if exact ID didn't work
                    if (matchedVideo == null && parsed.getSeason() != null && parsed.getEpisode() != null) {
                        for (Models.VideoRef v : meta.getVideos()) {
                            if (parsed.getSeason().equals(v.getSeason()) && parsed.getEpisode().equals(v.getEpisode())) {
                                matchedVideo = v;
                                break;
                            }
                        }
                    }
                }

                String epCode = parsed.formatEpisodeCode();
                if (matchedVideo != null) {
                    String vTitle = matchedVideo.getTitle();
                    // The episode title is shown only if it adds something beyond the code. A
                    // blank title, one equal to the fixed "Episódio N" label, or one equal to the
                    // code leaves just the code. For example, a title "Pilot" gives the code, then
                    // " · Pilot".
                    if (vTitle != null && !vTitle.trim().isEmpty()
                            && !vTitle.trim().equalsIgnoreCase("Episódio " + parsed.getEpisode())
                            && !vTitle.trim().equalsIgnoreCase(epCode)) {
                        resolvedSubtitle = epCode + " · " + vTitle.trim();
                    } else {
                        resolvedSubtitle = epCode;
                    }
                    resolvedThumb = matchedVideo.getThumbnail();
                } else {
                    resolvedSubtitle = epCode;
                }

                // Fallback thumb
                if (resolvedThumb == null || resolvedThumb.trim().isEmpty()) {
                    resolvedThumb = meta.getBackground();
                }
                // Final fallback thumb is Poster itself
                if (resolvedThumb == null || resolvedThumb.trim().isEmpty()) {
                    resolvedThumb = meta.getPoster();
                }
                // Fallback title if meta name is missing
                if (resolvedTitle == null || resolvedTitle.trim().isEmpty()) {
                    // Fixed placeholder titles are used when the addon's details have no usable
                    // name.
                    resolvedTitle = "Série";
                }
            } else {
                // Movie Backdrop / Poster retrieval
                resolvedTitle = meta.getName();
                // For movies the subtitle is the release info, and the background is preferred
                // over the poster as the thumbnail.
                resolvedSubtitle = meta.getReleaseInfo();
                resolvedThumb = meta.getBackground();
                if (resolvedThumb == null || resolvedThumb.trim().isEmpty()) {
                    resolvedThumb = meta.getPoster();
                }
                if (resolvedTitle == null || resolvedTitle.trim().isEmpty()) {
                    resolvedTitle = "Filme";
                }
            }
        } else {
            // Meta not found; use generic fallbacks
            if (parsed.isEpisode()) {
                resolvedTitle = "Série";
                resolvedSubtitle = parsed.formatEpisodeCode();
            } else {
                resolvedTitle = "Filme";
                resolvedSubtitle = "";
            }
        }

        // Save directly in storage, updating this record without clearing resume positions
        try {
            // Does nothing if the record was removed meanwhile. An IOException, including the
            // store's refusal while corrupted, is only logged, and the callback below still fires.
            progressStore.updateMetadata(
                    item.getContentRef(),
                    item.getVideoId(),
                    resolvedTitle,
                    resolvedSubtitle,
                    resolvedThumb,
                    resolvedPoster
            );
        } catch (java.io.IOException e) {
            Log.w(TAG, "Failed to persist backfilled metadata", e);
        }

        // Build the completed record to pass to our UI Callback
        final Models.VodProgress updatedRecord = new Models.VodProgress(
                item.getContentRef(),
                item.getVideoId(),
                item.getPositionMs(),
                item.getDurationMs(),
                item.getUpdatedAtMs(),
                resolvedTitle,
                resolvedSubtitle,
                resolvedThumb,
                resolvedPoster
        );

        // Deliver the result on the main thread
        if (callback != null) {
            // Posted to the main thread, so the callback may touch views. No callback is made when
            // the root id check returns early.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMetadataBackfilled(updatedRecord);
                }
            });
        }
    }
}
