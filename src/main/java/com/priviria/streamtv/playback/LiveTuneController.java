/*
 * Drives a live channel from selection to a playback request: tune asks the addon repository for
 * stream sources, the callback is posted to the main looper, and handleStreamsResult filters,
 * picks and persists a source, then reports BUFFERING or ERROR. Every entry point bumps a shared
 * generation counter and cancels the previous token, so results and playback notifications tagged
 * with an older generation are dropped. currentState is always written through dispatchState,
 * except in adoptActive, and the listener is told of each change written that way.
 */
package com.priviria.streamtv.playback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.priviria.streamtv.addons.AddonCallback;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.addons.UrlSanitizer;
import com.priviria.streamtv.live.LiveChannelClassifier;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.ChannelStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles the transition from channel selection -> stream resolution -> playback ready.
 * Enforces generation token race-condition suppression to prevent stale async results.
 */
public final class LiveTuneController {
    private static final String TAG = "LiveTuneController";

    /**
     * Callbacks carry the generation they belong to, directly or inside the state, so a receiver
     * can compare it with getCurrentGeneration and ignore superseded ones.
     */
    public interface TuneListener {
        void onTuneStateChanged(Models.TuneState state);
        void onPreferredSourceMissing(long generation, Models.Channel channel, List<Models.StreamSource> resolvedSources);
        void onUnsupportedTransport(long generation, Models.Channel channel, Models.StreamSource source);
    }

    private final AddonRepository addonRepository;
    private final ChannelStore channelStore;
    private final TuneListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Bumped by tune, tuneDirect, adoptActive and cancel; a pending result or playback
     * notification counts only while its generation still equals this value.
     */
    private final AtomicLong currentGeneration = new AtomicLong(0);
    /**
     * Token of the in-flight resolution started by tune; each later entry point cancels it and
     * then replaces or clears it, and it is null when nothing is pending.
     */
    private CancellationToken activeToken = null;
    private Models.TuneState currentState = Models.TuneState.idle();

    public LiveTuneController(
            AddonRepository addonRepository,
            ChannelStore channelStore,
            TuneListener listener) {
        this.addonRepository = addonRepository;
        this.channelStore = channelStore;
        this.listener = listener;
    }

    public Models.TuneState getCurrentState() {
        return currentState;
    }

    public long getCurrentGeneration() {
        return currentGeneration.get();
    }

    /**
     * Requests resolution of a channel and advances the generation counter.
     */
    public void tune(final Models.Channel channel) {
        // The new generation is taken first so the RESOLVING state and the callback below share
        // it; e.g. tuning twice quickly yields 1 then 2, and the result tagged 1 is dropped in
        // handleStreamsResult.
        final long generation = currentGeneration.incrementAndGet();
        if (activeToken != null) {
            activeToken.cancel();
        }
        activeToken = new CancellationToken();
        // Captured in a final local because activeToken may be replaced by a later call before the
        // callback runs.
        final CancellationToken requestedToken = activeToken;

        // 1. Set state to RESOLVING
        dispatchState(new Models.TuneState(Models.TuneStatus.RESOLVING, generation, channel, null, null));

        // 2. Resolve streams asynchronously
        addonRepository.getStreamsAsync(
                channel.getContentRef(),
                null,
                requestedToken,
                new AddonCallback<List<Models.StreamSource>>() {
                    @Override
                    public void onResult(final AddonResult<List<Models.StreamSource>> result) {
                        // Results are handed to the main looper, so handleStreamsResult and the
                        // listener calls it makes run on the main thread whatever thread the
                        // repository answers on.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleStreamsResult(generation, channel, requestedToken, result);
                            }
                        });
                    }
                });
    }

    private void handleStreamsResult(
            long generation,
            Models.Channel channel,
            CancellationToken token,
            AddonResult<List<Models.StreamSource>> result) {

        // Suppress stale results
        if (generation != currentGeneration.get() || token.isCancelled()) {
            // Dropped without dispatching anything, so the newer request's state stays current.
            Log.d(TAG, "Suppressed stale stream result for gen=" + generation + ", current=" + currentGeneration.get());
            return;
        }

        // Failure, empty results and null or empty data each end in ERROR, with the repository's
        // message when present and a fixed fallback text otherwise.
        if (result.isFailure()) {
            String errorMsg = result.getError() != null 
                    ? result.getError().getMessage() 
                    : "Falha na conexão com o provedor de canais.";
            dispatchState(new Models.TuneState(Models.TuneStatus.ERROR, generation, channel, null, errorMsg));
            return;
        }

        if (result.isEmpty()) {
            String emptyReason = result.getEmptyReason() != null 
                    ? result.getEmptyReason() 
                    : "Nenhuma fonte disponível para este canal.";
            dispatchState(new Models.TuneState(Models.TuneStatus.ERROR, generation, channel, null, emptyReason));
            return;
        }

        List<Models.StreamSource> sources = result.getData();
        if (sources == null || sources.isEmpty()) {
            dispatchState(new Models.TuneState(Models.TuneStatus.ERROR, generation, channel, null, "Nenhuma fonte de transmissão retornada pelo provedor."));
            return;
        }

        // Narrow the sources to those whose label matches the channel name. The
        // scoped list is used only when some, but not all, sources match;
        // otherwise all sources are kept.
        String channelKey = LiveChannelClassifier.canonicalKey(channel.getName());
        // An empty key skips scoping. Example: with three sources of which two contain the key,
        // only those two are kept; if none or all three match, the full list stays. Nulls and
        // unplayable entries never match but still count in sources.size(), so their presence
        // alone can trigger scoping.
        if (!channelKey.isEmpty()) {
            List<Models.StreamSource> namedMatches = new ArrayList<>();
            for (Models.StreamSource source : sources) {
                if (source == null || !source.isPlayable()) continue;
                // Name and description are joined with a space and canonicalized like the channel
                // name, so the test is a substring check between the two keys.
                String sourceLabel = LiveChannelClassifier.canonicalKey(source.getName() + " " + source.getDescription());
                if (sourceLabel.contains(channelKey)) namedMatches.add(source);
            }
            if (!namedMatches.isEmpty() && namedMatches.size() < sources.size()) {
                Log.i(TAG, "Scoped live sources to channel-name matches for " + channel.getName());
                sources = namedMatches;
            }
        }

        // 3. Preferred source auto-selection
        String preferredId = channelStore.getPreferredSourceId(channel.getContentRef());
        // A null or blank preference skips straight to the fallback ranking.
        if (preferredId != null && !preferredId.trim().isEmpty()) {
            Models.StreamSource matchedPreferred = null;
            // Counted so that two sources sharing the preference key are treated as ambiguous and
            // fall through to ranking instead of one of them being picked.
            int matchingSources = 0;
            for (Models.StreamSource s : sources) {
                if (s != null && preferredId.equals(s.getPreferenceKey())) {
                    matchedPreferred = s;
                    matchingSources++;
                }
            }
            // The preferred source must be unique and playable within the list after scoping; a
            // preference that matches only a source scoped out is treated as unusable.
            if (matchedPreferred != null && matchingSources == 1 && matchedPreferred.isPlayable()) {
                // Compatible and unambiguous. Reproduce directly and immediately.
                Models.PlaybackRequest req = new Models.PlaybackRequest(
                        channel.getContentRef(),
                        null,
                        matchedPreferred,
                        Models.PlaybackMode.LIVE,
                        0L);
                dispatchState(new Models.TuneState(Models.TuneStatus.BUFFERING, generation, channel, req, null));
                return;
            }

            // Falls through to step 4, which, when a playable source exists, overwrites the stored
            // preference with the ranked choice.
            Log.w(TAG, "Preferred source " + preferredId + " not usable for channel "
                    + channel.getName() + "; attempting auto-fallback.");
        }

        // 4. Auto-fallback: Select the highest-quality playable source automatically and persist it!
        List<Models.StreamSource> playableSources = new ArrayList<>();
        for (Models.StreamSource s : sources) {
            if (s != null && s.isPlayable()) {
                playableSources.add(s);
            }
        }

        if (!playableSources.isEmpty()) {
            // Rank using the highest quality from SourceTraits
            Collections.sort(playableSources, new Comparator<Models.StreamSource>() {
                @Override
                public int compare(Models.StreamSource a, Models.StreamSource b) {
                    // Arguments are reversed for descending quality; Collections.sort is stable,
                    // so ties keep the provider's order, e.g. qualities 720, 1080, 1080 pick the
                    // first 1080.
                    return Integer.compare(SourceTraits.parse(b).getQuality(), SourceTraits.parse(a).getQuality());
                }
            });
            Models.StreamSource chosenSource = playableSources.get(0);

            // Auto-persist this source preference
            try {
                // A failed write is only logged; playback still proceeds with the chosen source.
                channelStore.setPreferredSourceId(channel.getContentRef(), chosenSource.getPreferenceKey());
            } catch (IOException e) {
                Log.w(TAG, "Failed to persist fallback preferred source ID", e);
            }

            // Dispatch directly to BUFFERING
            Models.PlaybackRequest req = new Models.PlaybackRequest(
                    channel.getContentRef(),
                    null,
                    chosenSource,
                    Models.PlaybackMode.LIVE,
                    0L);
            dispatchState(new Models.TuneState(Models.TuneStatus.BUFFERING, generation, channel, req, null));
            return;
        }

        // 5. No playable source -> notify listener of the unsupported transport
        // The first non-null entry, as the loops above skip nulls.
        Models.StreamSource firstSource = sources.get(0);
        for (int i = 1; firstSource == null && i < sources.size(); i++) firstSource = sources.get(i);
        listener.onUnsupportedTransport(generation, channel, firstSource);
        dispatchState(new Models.TuneState(Models.TuneStatus.ERROR, generation, channel, null, "Nenhuma fonte compatível com o reprodutor nativo encontrada. (Formato: " + firstSource.getTransport() + ")"));
    }

    /**
     * Adopts an existing playback request as the active one, bypassing stream resolution.
     */
    public long adoptActive(Models.Channel channel, Models.PlaybackRequest request) {
        // Unlike the other entry points, the state is assigned directly and the listener is not
        // notified; the returned generation is the one later notifyPlaybackPlaying and
        // notifyPlaybackError calls must pass.
        long generation = currentGeneration.incrementAndGet();
        if (activeToken != null) {
            activeToken.cancel();
            activeToken = null;
        }
        this.currentState = new Models.TuneState(Models.TuneStatus.PLAYING, generation, channel, request, null);
        return generation;
    }

    /**
     * Directly tunes to a channel with the given source, bypassing stream resolution.
     * Stores the chosen source as the channel's preferred source.
     */
    public void tuneDirect(final Models.Channel channel, final Models.StreamSource source) {
        // No asynchronous work follows, so the token is cleared rather than replaced, and any
        // pending tune result is dropped by the generation check.
        final long generation = currentGeneration.incrementAndGet();
        if (activeToken != null) {
            activeToken.cancel();
            activeToken = null;
        }

        // Unplayable sources are rejected before the preference is stored, so this method never
        // persists an unplayable source.
        if (!source.isPlayable()) {
            listener.onUnsupportedTransport(generation, channel, source);
            dispatchState(new Models.TuneState(Models.TuneStatus.ERROR, generation, channel, null, "A fonte selecionada possui transporte incompatível com Media3: " + source.getTransport()));
            return;
        }

        try {
            channelStore.setPreferredSourceId(channel.getContentRef(), source.getPreferenceKey());
        } catch (IOException e) {
            Log.w(TAG, "Failed to persist preferred source ID", e);
        }

        Models.PlaybackRequest req = new Models.PlaybackRequest(
                channel.getContentRef(),
                null,
                source,
                Models.PlaybackMode.LIVE,
                0L);
        dispatchState(new Models.TuneState(Models.TuneStatus.BUFFERING, generation, channel, req, null));
    }

    /**
     * Notifies the controller that playback has successfully begun for the given generation.
     */
    public void notifyPlaybackPlaying(long generation) {
        // The status check makes repeated calls for the same generation notify the listener once;
        // channel and request are carried over from the current state.
        if (generation == currentGeneration.get() && currentState.getStatus() != Models.TuneStatus.PLAYING) {
            dispatchState(new Models.TuneState(Models.TuneStatus.PLAYING, generation, currentState.getChannel(), currentState.getRequest(), null));
        }
    }

    /**
     * Notifies the controller that a playback error occurred.
     */
    public void notifyPlaybackError(long generation, String errorMessage) {
        if (generation == currentGeneration.get()) {
            // A null message is replaced by a fixed text; any other passes through UrlSanitizer
            // before reaching the state and the listener.
            String safeMsg = errorMessage != null ? UrlSanitizer.sanitize(errorMessage) : "Erro durante a reprodução do canal.";
            dispatchState(new Models.TuneState(Models.TuneStatus.ERROR, generation, currentState.getChannel(), currentState.getRequest(), safeMsg));
        }
    }

    /**
     * Cancels any active tuning operations.
     */
    public void cancel() {
        // The bump alone invalidates any queued result, even one whose callback is already posted.
        currentGeneration.incrementAndGet();
        if (activeToken != null) {
            activeToken.cancel();
            activeToken = null;
        }
        dispatchState(Models.TuneState.idle());
    }

    private void dispatchState(Models.TuneState state) {
        // State is stored before the listener runs, so getCurrentState read inside the callback
        // already returns the new state.
        currentState = state;
        listener.onTuneStateChanged(state);
    }
}
