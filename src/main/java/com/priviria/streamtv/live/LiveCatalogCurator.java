/*
 * Test-plays every live channel the repository returns and keeps those that start playing. Raw
 * channels are grouped by canonical name key, and each group's variants are sorted by the quality
 * parsed from their names. For each group, variants are tried in order: their stream sources are
 * fetched, filtered and sorted, then played one at a time on a Media3PlayerManager until one plays
 * stably, which is classified and pinned. Work is reposted to the main looper, and
 * attemptGeneration lets stale callbacks and timers see they belong to an earlier attempt. The run
 * ends once, by saving the approved list and calling onCompleted, or through finishFailure.
 */
package com.priviria.streamtv.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.priviria.streamtv.addons.AddonCallback;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.Media3PlayerManager;
import com.priviria.streamtv.playback.SourceTraits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Validates every live channel once and builds the persisted approved catalog. */
public final class LiveCatalogCurator {

    /**
     * Per-source budget: if a source has not been committed by then, the timeout runnable moves on
     * to the next source.
     */
    private static final long ATTEMPT_TIMEOUT_MS = 6000L;
    /**
     * Stable-playback window used by scheduleCompletion once a video width or height is known.
     */
    private static final long STABILIZATION_DELAY_MS = 600L;
    private static final long MAX_VIDEO_SIZE_WAIT_MS = 1000L;

    /**
     * Callbacks fire at most once for the terminal pair: onCompleted or onFailed, since the
     * listener is nulled before either is called. onProgress fires once per variant tried, so the
     * same index can repeat.
     */
    public interface Listener {
        void onProgress(int index, int total, String channel);

        void onCompleted(CuratedLiveCatalog catalog);

        void onFailed(String error, boolean cancelled);
    }

    private final Context context;
    private final AddonRepository repository;
    private final LiveCatalogStore store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CancellationToken token = new CancellationToken();
    /**
     * One list per canonical key, in first-seen order, each holding that key's channels with the
     * highest name-parsed quality first.
     */
    private final List<List<Models.Channel>> candidateGroups = new ArrayList<>();
    /**
     * Every canonical key in the raw list; resolveSources uses it to spot sources labelled as a
     * different channel.
     */
    private final Set<String> knownChannelKeys = new HashSet<>();
    /**
     * One entry per group that validated; becomes the saved catalog.
     */
    private final List<CuratedLiveCatalog.Entry> approved = new ArrayList<>();

    private Listener listener;
    private Media3PlayerManager player;
    /**
     * Position in candidateGroups of the group under test.
     */
    private int index;
    /**
     * Post-incremented when a variant starts, so it points one past the current variant.
     */
    private int variantIndex;
    /**
     * Post-incremented when a source starts, so the source being played is at sourceIndex - 1.
     */
    private int sourceIndex;
    /**
     * Largest video width and height seen for the current source; 0 means none reported yet.
     */
    private int activeWidth;
    private int activeHeight;
    /**
     * Bumped by every clearAttempt and every source start; async work captures it and does nothing
     * if it has changed.
     */
    private int attemptGeneration;
    /**
     * True only while a source is under test; whichever of timeout, end, error or stabilization
     * clears it first is the only one that advances.
     */
    private boolean isAttemptActive;
    private boolean isFinished;
    private List<Models.Channel> activeVariants;
    private List<Models.StreamSource> activeSources;
    private Models.Channel activeChannel;
    /**
     * Per-variant token for the stream fetch, cancelled by clearAttempt so a stale fetch is
     * abandoned.
     */
    private CancellationToken currentStreamToken;
    private Runnable timeout;
    private Runnable stabilizationRunnable;

    public LiveCatalogCurator(Context context, AddonRepository repository, LiveCatalogStore store) {
        // Keeps the application context, which is later used to create players.
        this.context = context.getApplicationContext();
        this.repository = repository;
        this.store = store;
    }

    public void start(final Listener listener) {
        // One-shot: a second start, or a start after finishing, is ignored.
        if (this.listener != null || isFinished) return;
        this.listener = listener;
        repository.getRawLiveChannelsAsync(token, new AddonCallback<List<Models.Channel>>() {
            @Override
            public void onResult(final AddonResult<List<Models.Channel>> result) {
                // The result is reposted to the main looper so begin, and all later state changes,
                // run there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        begin(result);
                    }
                });
            }
        });
    }

    /**
     * Cancels the shared token so pending callbacks bail out, then reports onFailed with cancelled
     * = true; after completion this does nothing because finishFailure checks isFinished.
     */
    public void cancel() {
        token.cancel();
        finishFailure("Atualização de canais cancelada", true);
    }

    private void begin(AddonResult<List<Models.Channel>> result) {
        if (token.isCancelled() || isFinished) return;
        if (!result.isSuccess() || result.getData() == null) {
            finishFailure("Não foi possível carregar os canais para atualização", false);
            return;
        }
        // LinkedHashMap keeps groups in order of first appearance; two channels whose names give
        // the same key share one group.
        Map<String, List<Models.Channel>> grouped = new LinkedHashMap<>();
        knownChannelKeys.clear();
        for (Models.Channel channel : result.getData()) {
            if (channel == null) continue;
            String key = LiveChannelClassifier.canonicalKey(channel.getName());
            // Channels whose name yields an empty key are dropped and never tried.
            if (key.isEmpty()) continue;
            knownChannelKeys.add(key);
            List<Models.Channel> group = grouped.get(key);
            if (group == null) {
                group = new ArrayList<>();
                grouped.put(key, group);
            }
            group.add(channel);
        }
        candidateGroups.clear();
        for (List<Models.Channel> group : grouped.values()) {
            // Quality comes from the channel name alone (empty description). Collections.sort is
            // stable, so equal qualities keep repository order.
            Collections.sort(group, new Comparator<Models.Channel>() {
                @Override
                public int compare(Models.Channel left, Models.Channel right) {
                    int leftQuality = SourceTraits.parse(left.getName(), "").getQuality();
                    int rightQuality = SourceTraits.parse(right.getName(), "").getQuality();
                    // Highest quality parsed from the name first.
                    return Integer.compare(rightQuality, leftQuality);
                }
            });
            candidateGroups.add(group);
        }
        // Fails when every channel was null or keyless.
        if (candidateGroups.isEmpty()) {
            finishFailure("Nenhum canal válido encontrado para atualização", false);
            return;
        }
        index = 0;
        nextChannel();
    }

    private void nextChannel() {
        clearAttempt();
        if (token.isCancelled() || isFinished) return;
        // All groups processed: save if anything was approved, otherwise fail.
        if (index >= candidateGroups.size()) {
            if (approved.isEmpty()) {
                finishFailure("Nenhum canal iniciou reprodução durante a atualização", false);
                return;
            }
            try {
                // The fingerprint of the currently enabled addons is stored with the catalog so
                // LiveCatalogStore can later detect an addon change.
                CuratedLiveCatalog catalog = new CuratedLiveCatalog(
                        LiveCatalogStore.fingerprint(repository.getEnabledAddons()),
                        System.currentTimeMillis(), approved);
                store.save(catalog);
                releasePlayer();
                isFinished = true;
                // Listener is cleared before the callback so no second terminal callback can reach
                // it.
                Listener current = listener;
                listener = null;
                if (current != null) current.onCompleted(catalog);
            } catch (IOException e) {
                finishFailure("Não foi possível salvar os canais aprovados", false);
            }
            return;
        }
        activeVariants = candidateGroups.get(index);
        variantIndex = 0;
        startNextVariant();
    }

    private void startNextVariant() {
        clearAttempt();
        if (token.isCancelled() || isFinished) return;
        // No variants left in this group: advance to the next group without approving anything.
        if (activeVariants == null || variantIndex >= activeVariants.size()) {
            completeChannel(false);
            return;
        }
        activeChannel = activeVariants.get(variantIndex++);
        activeSources = null;
        sourceIndex = 0;
        activeWidth = 0;
        activeHeight = 0;
        // Progress reports the group index and group count, not the variant.
        if (listener != null) listener.onProgress(index, candidateGroups.size(), activeChannel.getName());
        // Fresh token per variant; the previous one was cancelled by clearAttempt above.
        currentStreamToken = new CancellationToken();
        // Captured after clearAttempt's increment; any later attempt or cancellation changes
        // attemptGeneration and voids this result.
        final int gen = attemptGeneration;
        repository.getStreamsAsync(activeChannel.getContentRef(), null, currentStreamToken,
                new AddonCallback<List<Models.StreamSource>>() {
                    @Override
                    public void onResult(final AddonResult<List<Models.StreamSource>> result) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (gen != attemptGeneration || token.isCancelled()
                                        || isFinished) return;
                                resolveSources(result);
                            }
                        });
                    }
                });
    }

    private void resolveSources(AddonResult<List<Models.StreamSource>> result) {
        if (token.isCancelled() || isFinished) return;
        // A failed or empty fetch moves on to the next variant in the same group.
        if (!result.isSuccess() || result.getData() == null) {
            startNextVariant();
            return;
        }
        activeSources = new ArrayList<>();
        String expectedKey = LiveChannelClassifier.canonicalKey(activeChannel.getName());
        boolean mismatch = false;
        List<Models.StreamSource> correlated = new ArrayList<>();
        for (Models.StreamSource source : result.getData()) {
            // Null and non-playable sources are ignored in both passes below.
            if (source == null || !source.isPlayable()) continue;
            // The source's key is built from name and description together, so a channel name in
            // either field can match.
            String sourceKey = LiveChannelClassifier.canonicalKey(source.getName() + " "
                    + source.getDescription());
            // A source is correlated when its combined key contains this channel's key.
            if (!expectedKey.isEmpty() && sourceKey.contains(expectedKey)) {
                correlated.add(source);
                continue;
            }
            // Otherwise, a source naming any other known key of at least 4 characters marks the
            // result as a mismatch; shorter keys are not considered.
            for (String knownKey : knownChannelKeys) {
                if (knownKey.length() >= 4 && sourceKey.contains(knownKey)) {
                    mismatch = true;
                    break;
                }
            }
        }
        // Three outcomes: use only correlated sources; if none correlate but some named another
        // channel, skip the variant; if neither, fall back to every playable source.
        if (!correlated.isEmpty()) {
            activeSources.addAll(correlated);
        } else if (mismatch) {
            // Sources labelled as another catalog channel must not be attached
            // to this channel; skip this variant.
            startNextVariant();
            return;
        } else {
            for (Models.StreamSource source : result.getData()) {
                if (source != null && source.isPlayable()) activeSources.add(source);
            }
        }
        if (activeSources.isEmpty()) {
            startNextVariant();
            return;
        }
        // Highest parsed quality first, so the best source is tried before weaker ones.
        Collections.sort(activeSources, new Comparator<Models.StreamSource>() {
            @Override
            public int compare(Models.StreamSource left, Models.StreamSource right) {
                return Integer.compare(SourceTraits.parse(right).getQuality(),
                        SourceTraits.parse(left).getQuality());
            }
        });
        tryNextSource();
    }

    private void tryNextSource() {
        clearAttempt();
        if (token.isCancelled() || isFinished) return;
        // Sources used up: try the next variant.
        if (activeSources == null || sourceIndex >= activeSources.size()) {
            startNextVariant();
            return;
        }
        Models.StreamSource source = activeSources.get(sourceIndex++);
        activeWidth = 0;
        activeHeight = 0;
        isAttemptActive = true;
        // New generation for this attempt; the timeout and the stabilization runnable both compare
        // against it.
        final int gen = ++attemptGeneration;
        // The player is reused across attempts and recreated only if missing or released.
        ensurePlayer();
        timeout = new Runnable() {
            @Override
            public void run() {
                if (!isAttemptActive || gen != attemptGeneration) return;
                isAttemptActive = false;
                tryNextSource();
            }
        };
        // The timeout is armed before play so a stall is caught even if no player callback ever
        // arrives.
        mainHandler.postDelayed(timeout, ATTEMPT_TIMEOUT_MS);
        player.play(new Models.PlaybackRequest(activeChannel.getContentRef(), null, source,
                Models.PlaybackMode.LIVE, 0L));
    }

    private void ensurePlayer() {
        if (player != null && !player.isReleased()) return;
        player = new Media3PlayerManager(context, new Media3PlayerManager.PlaybackStateListener() {
            @Override public void onBuffering() { }

            @Override
            public void onPlaying() {
                // The first onPlaying schedules the commit; later ones while a window is pending
                // only refresh the resolution and do not restart the window.
                if (!isAttemptActive || token.isCancelled() || isFinished) return;
                inspectCurrentPlayerResolution();
                if (stabilizationRunnable == null) {
                    scheduleCompletion(attemptGeneration);
                }
            }

            @Override public void onPaused() { }
            @Override public void onProgress(long position, long duration) { }

            @Override
            public void onVideoSizeChanged(int width, int height) {
                if (!isAttemptActive || token.isCancelled() || isFinished) return;
                // Keeps the maximum seen, so a later smaller size never lowers the recorded
                // resolution.
                if (height > activeHeight) activeHeight = height;
                if (width > activeWidth) activeWidth = width;
                inspectCurrentPlayerResolution();
            }

            @Override public void onTracksChanged(Tracks tracks) { }

            @Override
            public void onEnded() {
                // End and error advance only if the attempt is still active; clearing the flag
                // first stops the timeout from also advancing.
                if (!isAttemptActive) return;
                isAttemptActive = false;
                tryNextSource();
            }

            @Override
            public void onError(String message) {
                if (!isAttemptActive) return;
                isAttemptActive = false;
                tryNextSource();
            }
        }, false);
    }

    private void inspectCurrentPlayerResolution() {
        // Merges the player's current video size into the maxima, covering sizes reported before
        // the listener saw them.
        if (player == null || player.getPlayer() == null) return;
        VideoSize size = player.getPlayer().getVideoSize();
        if (size == null) return;
        if (size.height > activeHeight) activeHeight = size.height;
        if (size.width > activeWidth) activeWidth = size.width;
    }

    private void scheduleCompletion(final int gen) {
        // Replaces any pending window rather than stacking a second one.
        if (stabilizationRunnable != null) {
            mainHandler.removeCallbacks(stabilizationRunnable);
        }
        // Commit only after a short stable playback window; wait longer while
        // no video size has been reported yet.
        boolean waitingForVideoSize = activeHeight <= 0 && activeWidth <= 0;
        long delay = waitingForVideoSize
                ? MAX_VIDEO_SIZE_WAIT_MS : STABILIZATION_DELAY_MS;
        stabilizationRunnable = new Runnable() {
            @Override
            public void run() {
                // Commits only if this is still the same attempt and the player is actually
                // playing at that moment; otherwise nothing is committed and the timeout still
                // applies.
                if (isAttemptActive && gen == attemptGeneration && !token.isCancelled()
                        && !isFinished
                        && player != null && player.getPlayer() != null
                        && player.getPlayer().isPlaying()) {
                    isAttemptActive = false;
                    inspectCurrentPlayerResolution();
                    completeChannel(true);
                }
                // Cleared in every case so a later onPlaying can schedule a new window.
                stabilizationRunnable = null;
            }
        };
        mainHandler.postDelayed(stabilizationRunnable, delay);
    }

    private void completeChannel(boolean validated) {
        clearAttempt();
        if (token.isCancelled() || isFinished) return;
        // sourceIndex > 0 guarantees a source was started; the working source is the last one
        // started.
        if (validated && activeChannel != null && activeSources != null && sourceIndex > 0) {
            Models.StreamSource workingSource = activeSources.get(sourceIndex - 1);
            // Classification uses the name, categories and the resolution observed during
            // playback.
            LiveChannelGroup group = LiveChannelClassifier.classify(activeChannel.getName(),
                    activeChannel.getCategories(), activeWidth, activeHeight);
            String key = LiveChannelClassifier.canonicalKey(activeChannel.getName());
            if (group != null && !key.isEmpty()) {
                // The approved channel is pinned to the source that actually played.
                Models.Channel pinned = activeChannel
                        .withPreferredSourceId(workingSource.getPreferenceKey());
                approved.add(new CuratedLiveCatalog.Entry(pinned, group, key));
                index++;
                nextChannel();
                return;
            }
            // Not classified: try the next variant, if any.
            if (variantIndex < activeVariants.size()) {
                startNextVariant();
                return;
            }
        }
        index++;
        nextChannel();
    }

    private void clearAttempt() {
        // Incrementing here voids every timer and callback that captured the previous generation.
        attemptGeneration++;
        isAttemptActive = false;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
            timeout = null;
        }
        if (stabilizationRunnable != null) {
            mainHandler.removeCallbacks(stabilizationRunnable);
            stabilizationRunnable = null;
        }
        if (currentStreamToken != null) {
            currentStreamToken.cancel();
            currentStreamToken = null;
        }
        if (player != null) {
            // Stop, not release, so the same player serves the next attempt.
            player.stop();
        }
    }

    private void finishFailure(String error, boolean cancelled) {
        // Guarded so only the first failure or cancellation is reported.
        if (isFinished) return;
        isFinished = true;
        // Pending work is cancelled before the player is released.
        clearAttempt();
        releasePlayer();
        Listener current = listener;
        listener = null;
        if (current != null) current.onFailed(error, cancelled);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
