/*
 * Runs a full-screen TV player in live-channel or VOD mode, chosen for each incoming intent from a
 * PlaybackRequest. In live mode the channel list is loaded, ordered and numbered, and tuneChannel
 * hands a channel to LiveTuneController; its TuneState callbacks feed resolved requests to
 * Media3PlayerManager. In VOD mode startVodPlayback plays a request that has a source, or first
 * resolves one through AddonRepository and SourceProbe. Player progress then drives throttled
 * progress saves and the next-episode prompt and countdown. Async replies are posted back through
 * the main-looper handler and dropped when their token or the active request has changed.
 * Lifecycle methods cancel pending work, force-save VOD progress, and remember a VOD request
 * stopped mid-resolution so onStart can relaunch it.
 */
package com.priviria.streamtv.playback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Tracks;
import androidx.media3.ui.PlayerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.AddonCallback;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.epg.EpgRepository;
import com.priviria.streamtv.live.CuratedLiveCatalog;
import com.priviria.streamtv.live.LiveCatalogStore;
import com.priviria.streamtv.model.Models.Channel;
import com.priviria.streamtv.model.Models.ContentRef;
import com.priviria.streamtv.model.Models.MetaDetails;
import com.priviria.streamtv.model.Models.PlaybackMode;
import com.priviria.streamtv.model.Models.PlaybackRequest;
import com.priviria.streamtv.model.Models.StreamSource;
import com.priviria.streamtv.model.Models.StreamTransport;
import com.priviria.streamtv.model.Models.TuneState;
import com.priviria.streamtv.model.Models.VideoRef;
import com.priviria.streamtv.store.AddonStore;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.PlaybackPrefsStore;
import com.priviria.streamtv.store.VodProgressStore;
import com.priviria.streamtv.ui.TitleLoadingOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main Player Activity handling both Live and VOD playback modes.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";

    private PlayerView playerView;
    /**
     * Created in setupPlayerManager, then released and nulled in onDestroy. It stays null in probe
     * mode, which is why the lifecycle methods test it before use.
     */
    private Media3PlayerManager playerManager;
    /**
     * Null only in probe mode, where onCreate returns before building it. dispatchKeyEvent and
     * onBackPressed treat that null as the signal to hand every key to the framework.
     */
    private PlayerOverlayManager overlayManager;
    /**
     * Owns the live tune sequence. Its current generation is compared with each TuneState and sent
     * with playback notifications, so results from an earlier tune are dropped.
     */
    private LiveTuneController liveTuneController;
    private ChannelStore channelStore;
    private VodProgressStore vodProgressStore;
    /**
     * Built before the probe check, so it exists in both modes. It covers the screen with
     * backdrop, logo and title while a VOD item loads, and is hidden on first play or on error.
     */
    private TitleLoadingOverlay titleLoadingOverlay;
    /**
     * Seeded once in onCreate with the stored add-ons. Channel lists, streams and metadata for
     * both modes all come through it asynchronously.
     */
    private AddonRepository addonRepository;
    private LiveCatalogStore liveCatalogStore;
    /**
     * Decodes preview frames for VOD scrubbing. It follows the active source through setSource and
     * is released in onDestroy.
     */
    private ScrubThumbnailProvider scrubThumbnailProvider;

    /**
     * Asynchronous results in this activity are posted through this main-looper handler before
     * they touch views or fields. It also drives the numeric-dial debounce, the delayed EPG
     * refresh and the countdown ticks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Full channel list in display order, rebuilt by applyLoadedChannels. Adjacent-channel
     * stepping and the numeric-dial fallback search this list, not the overlay's filtered view.
     */
    private final List<Channel> activeChannels = new ArrayList<>();
    private Channel currentChannel = null;
    /**
     * Decides how player callbacks, keys and back presses are routed. startVodPlayback sets it to
     * VOD, and handleIncomingIntent sets it back to LIVE for any non-VOD intent.
     */
    private PlaybackMode activeMode = PlaybackMode.LIVE;
    /**
     * Async callbacks compare this field by reference, not equals. Replacing it with a new object,
     * for example after a source is picked, makes replies keyed to the old object stale even when
     * the two are equal.
     */
    private PlaybackRequest activeRequest = null;
    /**
     * Replaced on each channel-list load. loadCuratedCatalogAsync also captures it, so cancelling
     * it skips a catalogue load that has not started yet.
     */
    private CancellationToken channelsLoadToken = null;
    /**
     * Single thread, so writes queued here run one at a time in submission order.
     */
    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();

    // VOD progress state tracking used to throttle progress writes
    private long lastSavedPositionMs = -1L;
    /**
     * Because this starts at zero, the first unforced save passes the wall-clock test at once: the
     * current time minus zero is far above ten seconds.
     */
    private long lastSavedWallTimeMs = 0L;

    // Title and artwork caching for immediate loading state display with correct titles/backgrounds
    private String vodDisplayTitle = null;
    /**
     * These display fields survive between intents. handleIncomingIntent overwrites one only when
     * its extra is present; blank ones are later filled from the request's VideoRef, fetched
     * metadata or the next episode.
     */
    private String vodDisplaySubtitle = null;
    private String vodThumbnailUrl = null;
    private String vodPosterUrl = null;
    private String vodLogoUrl = null;

    // True once the scrub-preview provider has been warmed up for the current VOD item.
    // Reset whenever a new item starts. Guards against repeated initial load attempts.
    private boolean scrubPreviewWarmed = false;

    /**
     * Registered in onStart and removed in onStop. EPG updates therefore reach the overlay only
     * while the activity is visible, and only for a live channel.
     */
    private final EpgRepository.Listener epgListener = new EpgRepository.Listener() {
        @Override
        public void onEpgUpdated() {
            if (activeMode == PlaybackMode.LIVE && currentChannel != null) {
                overlayManager.updateEpg(currentChannel);
            }
        }
    };

    // Numeric remote dialing state variables
    private final StringBuilder numericBuffer = new StringBuilder();
    /**
     * Posted 1.5 seconds after the latest digit. Each new digit removes and reposts it, so a run
     * of quick presses commits once.
     */
    private final Runnable numericTuneRunnable = new Runnable() {
        @Override
        public void run() {
            commitNumericTune();
        }
    };

    // Next episode prefetch state (populated in background while the episode plays)
    private CancellationToken nextEpisodePrefetchToken = null;
    /**
     * Set only after the prefetch finds at least one playable stream for the following episode.
     * Cleared by cancelNextEpisodePrefetch when a new item starts.
     */
    private VideoRef prefetchedNextEpisode = null;
    /**
     * Limits prefetching to one attempt per item, even if onPlaying fires more than once.
     */
    private boolean nextEpisodePrefetchStarted = false;

    // Tracks user dismissal of the next-episode prompt; reset on video change
    private boolean nextEpisodeDismissed = false;

    // In-flight token for the countdown completion metadata resolver; cancelled on cleanup
    private CancellationToken nextEpisodeMetadataToken = null;

    // Auto-play countdown state (populated on VOD end)
    private Runnable nextEpisodeCountdownRunnable = null;
    /**
     * Episode that playPendingNextEpisode will start. Cleared whenever the countdown is cancelled
     * with the overlay hidden.
     */
    private VideoRef pendingNextEpisode = null;
    /**
     * True while the ten-second countdown runnable is scheduled. onProgress leaves a visible
     * prompt alone while this is set.
     */
    private boolean nextEpisodeCountdownActive = false;
    /**
     * Starts at 10 and drops by one each second. The episode plays when it reaches 0.
     */
    private int nextEpisodeSecondsRemaining = 0;

    // In-flight token for getStreamsAsync when the VOD request has no source yet.
    // Cancelled on cleanup (onStop / onDestroy / startVodPlayback) so that
    // sources resolved for a stale request can never launch playback.
    private CancellationToken vodSourceToken = null;

    // VOD request that was resolving its source when the activity was stopped
    // (app backgrounded / screen off).  When onStart fires, the request is
    // relaunched so the user does not get stuck on a spinner with no pending callback.
    // Cleared after relaunch, on new intent, or on finish() to prevent stale replays.
    private PlaybackRequest interruptedVodRequest = null;

    /** Cancels any in-flight VOD source resolution and clears the token. */
    private void cancelVodSourceWork() {
        // Nulling the token matters beyond cancellation: onStop treats a non-null token as a
        // source still being resolved, and would record the request for a restart.
        if (vodSourceToken != null) {
            vodSourceToken.cancel();
            vodSourceToken = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Timestamps taken at each setup phase feed the single timing log written on the first
        // pre-draw.
        long tStart = android.os.SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        long tInflate = android.os.SystemClock.elapsedRealtime();

        titleLoadingOverlay = new TitleLoadingOverlay(this);

        // Frame-extraction probe: when a probe_url extra is present, grab a few
        // frameAt() samples on a background thread, log timings/dimensions under
        // the "FrameProbe" tag and save the frames to the external cache dir.
        if (getIntent() != null && getIntent().getStringExtra("probe_url") != null) {
            // Probe mode: when this extra is present, the activity runs only a frame-extraction
            // diagnostic. No player, stores or overlays are created.
            final String probeUrl = getIntent().getStringExtra("probe_url");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FrameGrabber grabber = new FrameGrabber();
                    long t0 = android.os.SystemClock.elapsedRealtime();
                    // Opened with an empty header map. A failed open is only logged, and frameAt
                    // is still attempted at each position.
                    boolean opened = grabber.open(probeUrl, new java.util.HashMap<String, String>());
                    Log.i("FrameProbe", "open=" + opened + " em " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms");
                    // Sample points in seconds. Each is scaled by 1,000,000 for frameAt, so 30 s
                    // is requested as 30,000,000, decoded at the scrub thumbnail target size.
                    long[] positions = { 1L, 30L, 120L };
                    for (int i = 0; i < 3; i++) {
                        long sec = positions[i];
                        long t = android.os.SystemClock.elapsedRealtime();
                        android.graphics.Bitmap bmp = grabber.frameAt(sec * 1_000_000L, ScrubBuckets.TARGET_WIDTH, ScrubBuckets.TARGET_HEIGHT);
                        Log.i("FrameProbe", "pos=" + sec + "s -> "
                                + (bmp == null ? "null" : (bmp.getWidth() + "x" + bmp.getHeight() + " " + bmp.getConfig()))
                                + " em " + (android.os.SystemClock.elapsedRealtime() - t) + " ms");
                        if (bmp != null) {
                            // Save each decoded frame as a PNG so the output can be inspected.
                            try {
                                // Each frame is written to the external cache directory as
                                // probe_<seconds>s.png, for example probe_120s.png. Any error
                                // while writing is swallowed so the remaining positions still run.
                                java.io.File out = new java.io.File(getExternalCacheDir(), "probe_" + sec + "s.png");
                                java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
                                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                Log.i("FrameProbe", "salvo " + out.getAbsolutePath());
                            } catch (Throwable ignored) {}
                            // The bitmap is recycled whether or not the write succeeded, freeing
                            // its pixels before the next decode.
                            bmp.recycle();
                        }
                    }
                    // The grabber is closed once all three positions have been tried.
                    grabber.close();
                    Log.i("FrameProbe", "fim");
                }
            }, "frame-probe").start();
            // Returning here leaves channelStore, playerManager, overlayManager and the other
            // collaborators null. The lifecycle and key-handling methods guard their uses of these
            // with null checks.
            return;
        }

        channelStore = ChannelStore.getInstance(this);
        vodProgressStore = VodProgressStore.getInstance(this);
        AddonStore addonStore = AddonStore.getInstance(this);
        liveCatalogStore = new LiveCatalogStore(this);
        addonRepository = new AddonRepository();
        // A fresh repository instance, shared with the tune controller and overlay manager and
        // seeded with the stored add-on list.
        addonRepository.setInstalledAddons(addonStore.getAddons());

        playerView = findViewById(R.id.player_view);
        if (playerView != null) {
            // Keeps the last frame on screen while the player is reset between items, instead of
            // clearing the view.
            playerView.setKeepContentOnPlayerReset(true);
        }

        setupPlayerManager();
        setupLiveTuneController();
        long tPlayers = android.os.SystemClock.elapsedRealtime();
        overlayManager = new PlayerOverlayManager(this, channelStore, liveCatalogStore, addonRepository);

        // One provider instance is shared: the overlay draws previews from it, and this activity
        // retargets it whenever the VOD source changes.
        scrubThumbnailProvider = new ScrubThumbnailProvider(this);
        overlayManager.setScrubThumbnailProvider(scrubThumbnailProvider);

        setupOverlayListeners();
        long tOverlay = android.os.SystemClock.elapsedRealtime();

        // Runs last because it can start playback at once, which needs the player, tune controller
        // and overlay listeners in place.
        handleIncomingIntent(getIntent());
        long tEnd = android.os.SystemClock.elapsedRealtime();
        // Log startup timings up to the first draw of the activity root.
        final View root = findViewById(R.id.player_root);
        if (root != null) {
            // The listener removes itself on its first call, so the timing line is logged once. It
            // returns true so that first frame still draws.
            root.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    long tDraw = android.os.SystemClock.elapsedRealtime();
                    Log.i(TAG, "onCreate timing: inflate=" + (tInflate - tStart)
                            + "ms stores+player=" + (tPlayers - tInflate)
                            + "ms overlay=" + (tOverlay - tPlayers)
                            + "ms intent=" + (tEnd - tOverlay)
                            + "ms firstDraw=" + (tDraw - tEnd)
                            + "ms total=" + (tDraw - tStart) + "ms");
                    return true;
                }
            });
        }
    }

    private void setupPlayerManager() {
        // Player callbacks drive the overlay. Depending on mode, they also drive either the live
        // tune controller or the VOD progress, prompt and countdown logic.
        playerManager = new Media3PlayerManager(this, new Media3PlayerManager.PlaybackStateListener() {
            @Override
            public void onBuffering() {
                overlayManager.showBuffering(true);
            }

            @Override
            public void onPlaying() {
                // Any switch to playing cancels a running countdown and hides the next-episode
                // prompt, so a resumed or newly started item does not auto-advance from an old
                // countdown.
                cancelNextEpisodeCountdown(true);
                overlayManager.showBuffering(false);
                if (titleLoadingOverlay != null) {
                    // The loading overlay runs its completion step and hides itself from that
                    // completion callback.
                    titleLoadingOverlay.complete(() -> titleLoadingOverlay.hide());
                }
                overlayManager.hideError();
                overlayManager.setPlaying(true);
                if (activeMode == PlaybackMode.LIVE && currentChannel != null) {
                    // Passing the current generation ties this confirmation to the tune it belongs
                    // to.
                    liveTuneController.notifyPlaybackPlaying(liveTuneController.getCurrentGeneration());
                    StreamSource src = (activeRequest != null) ? activeRequest.getSource() : null;
                    overlayManager.showLiveBar(currentChannel, src, true, playerManager);
                    // Persist last played channel in background
                    final ContentRef playedRef = currentChannel.getContentRef();
                    // The reference is held in a final local before queueing, so a later channel
                    // change on the main thread cannot alter what gets written. A write failure is
                    // only logged.
                    diskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                channelStore.setLastChannel(playedRef);
                            } catch (IOException e) {
                                Log.w(TAG, "Failed to persist last channel", e);
                            }
                        }
                    });
                } else if (activeMode == PlaybackMode.VOD) {
                    // Called on every play transition. prefetchNextEpisode itself returns at once
                    // after its first run for this item, or when the item is not eligible.
                    prefetchNextEpisode();
                    // Warm up scrub previews in background when VOD starts playing
                    if (!scrubPreviewWarmed && scrubThumbnailProvider != null) {
                        // The flag is set before the request, so a warm-up that yields nothing is
                        // not retried until startVodPlayback resets it for the next item. The
                        // empty callback means only the decode side effect matters.
                        scrubPreviewWarmed = true;
                        scrubThumbnailProvider.request(playerManager.getCurrentPosition(), (pos, bmp) -> {});
                    }
                    overlayManager.resetAutoHideTimer();
                }
            }

            @Override
            public void onPaused() {
                overlayManager.showBuffering(false);
                overlayManager.setPaused(true);
                if (activeMode == PlaybackMode.VOD) {
                    // The title falls back from the request's VideoRef title, to the cached
                    // display title, to a fixed label. Artwork prefers a non-blank poster over the
                    // thumbnail. The same two expressions recur wherever VOD controls are shown.
                    String title = (activeRequest != null && activeRequest.getVideoRef() != null && activeRequest.getVideoRef().getTitle() != null)
                            ? activeRequest.getVideoRef().getTitle()
                            : (vodDisplayTitle != null ? vodDisplayTitle : "Reprodução");
                    String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
                    overlayManager.showVodControls(title, vodDisplaySubtitle, artwork);
                    // Passing false as the playing flag draws the progress bar in its paused state
                    // at the current position.
                    overlayManager.updateVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), false);
                } else if (activeMode == PlaybackMode.LIVE && currentChannel != null) {
                    StreamSource src = (activeRequest != null) ? activeRequest.getSource() : null;
                    overlayManager.showLiveBar(currentChannel, src, false, playerManager);
                }
            }

            @Override
            public void onEnded() {
                overlayManager.showBuffering(false);
                if (activeMode == PlaybackMode.VOD) {
                    if (playerManager != null) {
                        // A forced save at the end skips the ten-second throttle, so the final
                        // position is recorded.
                        saveVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), true);
                    }
                    // Auto-play next episode if eligible
                    if (isEligibleForNextEpisode() && !nextEpisodeDismissed) {
                        // There are three end-of-item paths. With the prompt already up and a
                        // prefetched episode, playback advances at once; with a prefetched episode
                        // but no prompt, the ten-second countdown starts; with nothing prefetched,
                        // the next episode is resolved now. Ineligible or dismissed items get the
                        // end controls.
                        if (prefetchedNextEpisode != null && overlayManager.isNextEpisodeVisible()) {
                            // Prompt already on screen with pre-fetched data — advance immediately
                            pendingNextEpisode = prefetchedNextEpisode;
                            playPendingNextEpisode();
                        } else if (prefetchedNextEpisode != null) {
                            // Pre-fetch done but prompt not shown yet — start countdown now
                            startNextEpisodeCountdown(prefetchedNextEpisode, null);
                        } else {
                            // Pre-fetch not done — resolve the next episode on demand
                            resolveNextEpisode();
                        }
                    } else {
                        cancelNextEpisodeCountdown(true);
                        showVodEndControls();
                    }
                }
            }

            @Override
            public void onError(String sanitizedError) {
                overlayManager.showBuffering(false);
                if (activeMode == PlaybackMode.LIVE) {
                    // Live errors go to the tune controller, tagged with the current generation.
                    // VOD errors open the error dialog directly.
                    liveTuneController.notifyPlaybackError(liveTuneController.getCurrentGeneration(), sanitizedError);
                } else {
                    showVodError(sanitizedError);
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
                // Redraws the live bar with the player manager after the video size changes,
                // keeping the current play state.
                if (activeMode == PlaybackMode.LIVE && currentChannel != null) {
                    StreamSource src = (activeRequest != null) ? activeRequest.getSource() : null;
                    overlayManager.showLiveBar(currentChannel, src, playerManager.isPlaying(), playerManager);
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Tracks are read when the track picker or diagnostics panel is opened
            }

            @Override
            public void onProgress(long positionMs, long durationMs) {
                // Progress is handled only for a VOD item with a positive duration. Ticks are then
                // counted only when the player's request equals activeRequest; unlike the
                // reference checks elsewhere, this uses equals.
                if (activeMode != PlaybackMode.VOD || activeRequest == null || durationMs <= 0 || playerManager == null) return;

                // Ignore callbacks for a request other than the active one.
                if (!activeRequest.equals(playerManager.getCurrentRequest())) {
                    return;
                }

                overlayManager.updateVodProgress(positionMs, durationMs, playerManager.isPlaying());

                // Show the next-episode prompt near the end of the video
                boolean shouldShow = NextEpisodePrompt.shouldShow(positionMs, durationMs, prefetchedNextEpisode != null, nextEpisodeDismissed);

                // The decision uses position, duration, whether a next episode is prefetched and
                // whether the user dismissed it. The prompt is not raised during scrubbing.
                // Raising it records the prefetched episode as pending, so the Next action plays
                // it.
                if (shouldShow && !overlayManager.isNextEpisodeVisible() && !overlayManager.isScrubbing()) {
                    pendingNextEpisode = prefetchedNextEpisode;
                    showNextEpisodePrompt(prefetchedNextEpisode);
                } else if (!shouldShow && overlayManager.isNextEpisodeVisible() && !nextEpisodeCountdownActive) {
                    // Leaving the tail window, for example by seeking back, hides the prompt, but
                    // not while the end-of-video countdown owns it.
                    cancelNextEpisodeCountdown(true);
                }

                // Keep countdown text in sync with actual video duration remaining while in tail
                if (shouldShow && overlayManager.isNextEpisodeVisible()) {
                    // Remaining time comes from the live position. A duration of 2,700,000 ms at
                    // position 2,688,000 ms leaves 12,000 ms, which countdownSeconds turns into
                    // the number shown. A result of zero or less hides the countdown text.
                    long remainingMs = durationMs - positionMs;
                    int secondsLeft = NextEpisodePrompt.countdownSeconds(remainingMs);
                    if (secondsLeft > 0) {
                        overlayManager.updateNextEpisodeCountdown(secondsLeft);
                    } else {
                        overlayManager.hideNextEpisodeCountdown();
                    }
                }

                // Not forced, so saveVodProgress writes only after ten seconds of position change
                // or of wall-clock time.
                saveVodProgress(positionMs, durationMs, false);
            }
        }, false, true);
        // Binds the player's output to the layout's PlayerView. onNewIntent and startVodPlayback
        // attach it again.
        playerManager.attachPlayerView(playerView);
    }

    private void setupLiveTuneController() {
        // The controller reports state changes, a missing preferred source, and sources whose
        // transport the player cannot handle.
        liveTuneController = new LiveTuneController(addonRepository, channelStore, new LiveTuneController.TuneListener() {
            @Override
            public void onTuneStateChanged(TuneState state) {
                handleTuneStateChanged(state);
            }

            @Override
            public void onPreferredSourceMissing(long generation, Channel channel, List<StreamSource> availableSources) {
                // Offers the available sources. Picking one tunes that exact source for the
                // channel through tuneDirect.
                overlayManager.showSourcePicker(channel, availableSources, new PlayerOverlayManager.OnSourceSelectedListener() {
                    @Override
                    public void onSourceSelected(StreamSource source) {
                        liveTuneController.tuneDirect(channel, source);
                    }
                });
            }

            @Override
            public void onUnsupportedTransport(long generation, Channel channel, StreamSource source) {
                handleUnsupportedSource(channel, source);
            }
        });
    }

    private void setupOverlayListeners() {
        overlayManager.setOnChannelSelectedListener(new PlayerOverlayManager.OnChannelSelectedListener() {
            @Override
            public void onChannelSelected(Channel channel) {
                // The channel overlay is hidden before tuning, so the live bar shown by
                // tuneChannel is visible.
                overlayManager.hideChannelOverlay();
                tuneChannel(channel);
            }
        });

        overlayManager.setOnLiveActionListener(new PlayerOverlayManager.OnLiveActionListener() {
            @Override
            public void onOpenChannelList() {
                // The curated catalogue is reloaded each time the list opens. Its result is
                // applied later on the main thread.
                loadCuratedCatalogAsync();
                overlayManager.showChannelOverlay(currentChannel);
            }

            @Override
            public void onToggleFavorite() {
                if (currentChannel != null) {
                    overlayManager.toggleFavoriteChannel(currentChannel, null);
                }
            }

            @Override
            public void onOpenTracks() {
                // The track picker reads tracks straight from the underlying player, so it opens
                // only once a player exists.
                if (playerManager.getPlayer() != null) {
                    overlayManager.showTrackPicker(playerManager.getPlayer());
                }
            }

            @Override
            public void onOpenSources() {
                if (currentChannel != null) {
                    queryAndOpenSourcePicker(currentChannel);
                }
            }

            @Override
            public void onPlayPause() {
                playerManager.togglePlayPause();
                StreamSource src = (activeRequest != null) ? activeRequest.getSource() : null;
                // The bar is redrawn after the toggle so its play state matches the player.
                overlayManager.showLiveBar(currentChannel, src, playerManager.isPlaying(), playerManager);
            }

            @Override
            public void onGoLive() {
                // Seeking to the default position brings a live stream back to its default
                // playback point, then the bar is refreshed.
                playerManager.seekToDefaultPosition();
                StreamSource src = (activeRequest != null) ? activeRequest.getSource() : null;
                overlayManager.showLiveBar(currentChannel, src, playerManager.isPlaying(), playerManager);
            }

            @Override
            public void onLiveSeekTo(long positionMs) {
                playerManager.seekTo(positionMs);
            }
        });

        overlayManager.setOnVodActionListener(new PlayerOverlayManager.OnVodActionListener() {
            @Override
            public void onPlayPause() {
                // Every VOD transport action first cancels the next-episode countdown, so a user
                // action is never followed by an automatic advance.
                cancelNextEpisodeCountdown(true);
                playerManager.togglePlayPause();
                overlayManager.updateVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), playerManager.isPlaying());
            }

            @Override
            public void onRewind() {
                cancelNextEpisodeCountdown(true);
                // Fixed 10,000 ms steps. The progress bar is refreshed at once instead of waiting
                // for the next progress tick.
                playerManager.seekRelative(-10000); // Back 10s
                overlayManager.updateVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), playerManager.isPlaying());
            }

            @Override
            public void onForward() {
                cancelNextEpisodeCountdown(true);
                playerManager.seekRelative(10000); // Forward 10s
                overlayManager.updateVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), playerManager.isPlaying());
            }

            @Override
            public void onSeekTo(long positionMs) {
                cancelNextEpisodeCountdown(true);
                playerManager.seekTo(positionMs);
            }

            @Override
            public void onOpenTracks() {
                if (playerManager.getPlayer() != null) {
                    overlayManager.showTrackPicker(playerManager.getPlayer());
                }
            }

            @Override
            public void onOpenSources() {
                if (activeRequest != null && activeRequest.getContentRef() != null) {
                    queryAndOpenVodSourcePicker(activeRequest);
                }
            }

            @Override
            public void onOpenEpisodes() {
                showEpisodePicker();
            }

            @Override
            public void onSpeedChanged(float speed) {
                playerManager.setPlaybackSpeed(speed);
            }
        });

        overlayManager.setNextEpisodeActionListener(new PlayerOverlayManager.NextEpisodeActionListener() {
            @Override
            public void onPlayNextEpisode() {
                // Manual Next falls back to the prefetched episode when no prompt or countdown has
                // set one. With neither, only a toast is shown.
                if (pendingNextEpisode == null) {
                    pendingNextEpisode = prefetchedNextEpisode;
                }
                if (pendingNextEpisode != null) {
                    playPendingNextEpisode();
                } else {
                    Toast.makeText(PlayerActivity.this, "Próximo episódio indisponível ou carregando", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelNextEpisode() {
                // Dismissal holds for the rest of this item: onProgress and onEnded stop offering
                // the next episode until cancelNextEpisodePrefetch resets the flag on the next
                // startVodPlayback.
                nextEpisodeDismissed = true;
                cancelNextEpisodeCountdown(true);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because applyLoadedChannels later reads
        // active_category from getIntent().
        setIntent(intent);
        if (playerManager != null && playerView != null) {
            playerManager.attachPlayerView(playerView);
        }
        handleIncomingIntent(intent);
    }

    private void handleIncomingIntent(Intent intent) {
        PlaybackRequest request = null;
        if (intent != null) {
            // The request normally arrives as JSON
            String jsonStr = intent.getStringExtra("playback_request");
            if (jsonStr != null && !jsonStr.trim().isEmpty()) {
                request = PlaybackRequest.fromJson(jsonStr);
            }
            // Fall back to a Serializable extra
            if (request == null) {
                try {
                    request = (PlaybackRequest) intent.getSerializableExtra("playback_request");
                } catch (Exception e) {
                    // ignored
                }
            }

            // Each display extra overwrites its cached value only when present; otherwise values
            // from an earlier intent remain.
            if (intent.hasExtra("extra_vod_title")) {
                vodDisplayTitle = intent.getStringExtra("extra_vod_title");
            }
            if (intent.hasExtra("extra_vod_subtitle")) {
                vodDisplaySubtitle = intent.getStringExtra("extra_vod_subtitle");
            }
            if (intent.hasExtra("extra_vod_thumbnail_url")) {
                vodThumbnailUrl = intent.getStringExtra("extra_vod_thumbnail_url");
            }
            if (intent.hasExtra("extra_vod_poster_url")) {
                vodPosterUrl = intent.getStringExtra("extra_vod_poster_url");
            }
            if (intent.hasExtra("extra_vod_logo_url")) {
                vodLogoUrl = intent.getStringExtra("extra_vod_logo_url");
            }
        }

        // Extract fallbacks straight from PlaybackRequest.videoRef if not supplied via Intent extras
        if (request != null && request.getVideoRef() != null) {
            VideoRef vr = request.getVideoRef();
            // VideoRef values only fill fields that are still null or empty, so intent extras take
            // priority.
            if (vodDisplayTitle == null || vodDisplayTitle.isEmpty()) {
                if (vr.getTitle() != null && !vr.getTitle().isEmpty()) {
                    vodDisplayTitle = vr.getTitle();
                }
            }
            if (vodThumbnailUrl == null || vodThumbnailUrl.isEmpty()) {
                if (vr.getThumbnail() != null && !vr.getThumbnail().isEmpty()) {
                    vodThumbnailUrl = vr.getThumbnail();
                }
            }
            if (vodDisplaySubtitle == null || vodDisplaySubtitle.isEmpty()) {
                if (vr.getSeason() != null && vr.getEpisode() != null) {
                    // Season 2, episode 5 gives "T2 · E5". Both numbers must be present for this
                    // fallback.
                    vodDisplaySubtitle = "T" + vr.getSeason() + " · E" + vr.getEpisode();
                }
            }
        }

        // Trigger loading transition overlay for VOD playback
        if (request != null && request.getMode() == PlaybackMode.VOD && titleLoadingOverlay != null) {
            // The loading backdrop is the thumbnail, or the poster when no thumbnail was set.
            String backdropUrl = vodThumbnailUrl;
            if (backdropUrl == null) {
                backdropUrl = vodPosterUrl;
            }
            titleLoadingOverlay.show(backdropUrl, vodLogoUrl, vodDisplayTitle);
        }

        // Only an explicit VOD request plays VOD. A live request, any other mode or no request at
        // all goes down the live path.
        if (request != null && request.getMode() == PlaybackMode.VOD) {
            startVodPlayback(request);
        } else {
            // Switching to live drops any remembered interrupted VOD request, the countdown, and
            // pending VOD source lookups.
            interruptedVodRequest = null;
            cancelNextEpisodeCountdown(true);
            cancelVodSourceWork();
            activeMode = PlaybackMode.LIVE;
            // A channel is built ahead of the list only when the request already names both a
            // source and content; otherwise the list load picks the channel.
            if (request != null && request.getSource() != null && request.getContentRef() != null) {
                String liveName = (intent != null) ? intent.getStringExtra("extra_live_channel_name") : null;
                String liveLogo = (intent != null) ? intent.getStringExtra("extra_live_channel_logo") : null;
                // A missing name falls back to a fixed label, and a missing number to 0.
                int liveNumber = (intent != null) ? intent.getIntExtra("extra_live_channel_number", 0) : 0;
                if (liveName == null || liveName.trim().isEmpty()) {
                    liveName = "Canal Ao Vivo";
                }
                // The preloaded channel has no categories and takes the source's preference key as
                // its preferred source id.
                Channel preloadedChannel = new Channel(
                        request.getContentRef(),
                        liveName,
                        liveLogo,
                        Collections.emptyList(),
                        liveNumber,
                        request.getSource().getPreferenceKey()
                );
                currentChannel = preloadedChannel;
                activeRequest = request;
                overlayManager.showLiveBar(preloadedChannel, request.getSource(), false, playerManager);
                // Let EPG catch up shortly after opening the stream.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The EPG refresh runs 1.5 seconds after opening and is skipped if the
                        // activity is finishing or destroyed by then.
                        if (!isFinishing() && !isDestroyed()) {
                            EpgRepository.getInstance(PlayerActivity.this).refreshIfStale();
                        }
                    }
                }, 1500);
                // If the player manager accepts this request as a handoff, the tune controller
                // adopts it as already active and the spinner is cleared. Otherwise the source is
                // tuned directly.
                if (playerManager.tryAdoptHandoff(request)) {
                    liveTuneController.adoptActive(preloadedChannel, request);
                    overlayManager.showBuffering(false);
                } else {
                    liveTuneController.tuneDirect(preloadedChannel, request.getSource());
                }
            }
            // Runs even with no request. In that case applyLoadedChannels falls back to the stored
            // last channel or the first channel.
            loadLiveChannelsAndResume(request);
        }
    }

    private void loadLiveChannelsAndResume(final PlaybackRequest requestedChannel) {
        overlayManager.setChannelLoading(true);
        // A newer load cancels the previous one, so only the latest load's list is applied.
        if (channelsLoadToken != null) {
            channelsLoadToken.cancel();
        }
        channelsLoadToken = new CancellationToken();
        addonRepository.getLiveChannelsAsync(null, channelsLoadToken, new AddonCallback<List<Channel>>() {
            @Override
            public void onResult(final AddonResult<List<Channel>> result) {
                // Results are posted to the main thread before the overlay is touched. A failed
                // result or null data opens the error dialog; an empty list still counts as
                // loaded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        overlayManager.setChannelLoading(false);
                        if (result.isSuccess() && result.getData() != null) {
                            applyLoadedChannels(result.getData(), requestedChannel);
                        } else {
                            handleChannelsLoadFailure(result);
                        }
                    }
                });
            }
        });
        // Curated catalog loads in parallel; it never gates playback.
        loadCuratedCatalogAsync();
    }

    // Loads the curated catalogue off the main thread and hands it to the
    // overlay. A failure hands the overlay a null catalogue.
    private CuratedLiveCatalog curatedLiveCatalog;
    /**
     * Returns at once in probe mode, where the stores were never created.
     */
    private void loadCuratedCatalogAsync() {
        if (liveCatalogStore == null || addonRepository == null) {
            return;
        }
        // Captures whichever channel-list token is current. If that load is cancelled before the
        // worker starts, the catalogue is skipped; a null token never skips.
        final CancellationToken token = channelsLoadToken;
        diskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (token != null && token.isCancelled()) {
                    return;
                }
                CuratedLiveCatalog curated = null;
                try {
                    // Only catalogue entries compatible with the enabled add-ons are loaded. Any
                    // exception is logged and yields a null catalogue.
                    curated = liveCatalogStore.loadCompatible(addonRepository.getEnabledAddons());
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load curated live catalog", e);
                }
                final CuratedLiveCatalog finalCurated = curated;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The field and the overlay both receive the result, null included, so a
                        // failed load clears a catalogue loaded earlier.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        curatedLiveCatalog = finalCurated;
                        overlayManager.setCuratedCatalog(finalCurated);
                        // Preferred sources from the catalogue are written only when a catalogue
                        // was loaded.
                        if (finalCurated != null) {
                            populateCuratedPreferredSources(finalCurated);
                        }
                    }
                });
            }
        });
    }

    private void populateCuratedPreferredSources(final CuratedLiveCatalog catalog) {
        // A catalogue with no entry list writes nothing.
        if (catalog.getEntries() == null) return;
        diskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the disk thread. Entries without a channel or preferred source id are
                // skipped, and a failed write for one entry does not stop the rest.
                for (CuratedLiveCatalog.Entry entry : catalog.getEntries()) {
                    if (entry == null || entry.getChannel() == null) continue;
                    String pref = entry.getChannel().getPreferredSourceId();
                    if (pref != null && !pref.isEmpty()) {
                        try {
                            channelStore.setPreferredSourceId(entry.getChannel().getContentRef(), pref);
                        } catch (IOException ignored) {}
                    }
                }
            }
        });
    }

    /**
     * Merges the stored user ordering with the add-on list, numbers the channels, hands channels
     * and categories to the overlay, then picks which channel to show.
     */
    private void applyLoadedChannels(List<Channel> channels, PlaybackRequest initialRequest) {
        activeChannels.clear();
        List<String> order = channelStore.getChannelOrder();
        // Keyed by content path in arrival order. A duplicate path keeps its first position but
        // holds the later channel object.
        Map<String, Channel> map = new LinkedHashMap<>();
        for (Channel c : channels) {
            map.put(c.getContentRef().toPath(), c);
        }
        List<Channel> ordered = new ArrayList<>();
        // Stored order comes first, then unlisted channels in arrival order. With arrivals A, B, C
        // and stored order [C, X, A], X is skipped and the result is C, A, B.
        if (order != null && !order.isEmpty()) {
            for (String path : order) {
                Channel c = map.remove(path);
                if (c != null) ordered.add(c);
            }
        }
        // Add unadded remaining channels in original order
        ordered.addAll(map.values());

        // Assign local numbers to channels if they are not explicitly provided
        for (int i = 0; i < ordered.size(); i++) {
            Channel ch = ordered.get(i);
            // Only channels without a positive number are renumbered, using their 1-based
            // position. In C, A, B with A already numbered 7, C becomes 1, A stays 7 and B becomes
            // 3, so numbers can repeat.
            if (ch.getLocalNumber() <= 0) {
                ordered.set(i, ch.withLocalNumber(i + 1));
            }
        }

        activeChannels.addAll(ordered);

        // Categories are trimmed and blanks dropped. Duplicates are removed, keeping first-seen
        // order.
        List<String> loadedCategories = new ArrayList<>();
        for (Channel c : ordered) {
            if (c.getCategories() != null) {
                for (String cat : c.getCategories()) {
                    if (cat != null && !cat.trim().isEmpty() && !loadedCategories.contains(cat.trim())) {
                        loadedCategories.add(cat.trim());
                    }
                }
            }
        }
        overlayManager.setChannels(activeChannels, loadedCategories);

        // Re-apply the curated catalog if it already loaded; activeChannels stays untouched.
        if (curatedLiveCatalog != null) {
            // The overlay has just been given the channel list, so a catalogue loaded earlier is
            // handed over again.
            overlayManager.setCuratedCatalog(curatedLiveCatalog);
        }

        String activeCat = channelStore.getActiveCategory();
        // A non-blank active_category extra on the current intent overrides the stored category.
        if (getIntent() != null && getIntent().hasExtra("active_category")) {
            String cat = getIntent().getStringExtra("active_category");
            if (cat != null && !cat.trim().isEmpty()) {
                activeCat = cat.trim();
            }
        }
        if (activeCat != null && !activeCat.trim().isEmpty()) {
            overlayManager.setSelectedCategory(activeCat);
        }

        // Target channel: the one matching the request's content, else the stored last channel,
        // else the first in the list.
        Channel targetChannel = null;
        if (initialRequest != null && initialRequest.getContentRef() != null) {
            for (Channel c : activeChannels) {
                if (c.getContentRef().equals(initialRequest.getContentRef())) {
                    targetChannel = c;
                    break;
                }
            }
        }
        if (targetChannel == null) {
            // Load last active channel from store as backup
            ContentRef lastRef = channelStore.getLastChannel();
            if (lastRef != null) {
                for (Channel c : activeChannels) {
                    if (c.getContentRef().equals(lastRef)) {
                        targetChannel = c;
                        break;
                    }
                }
            }
        }
        if (targetChannel == null && !activeChannels.isEmpty()) {
            targetChannel = activeChannels.get(0);
        }

        if (targetChannel != null) {
            boolean isBuffering = playerManager != null && playerManager.getPlayer() != null && playerManager.getPlayer().getPlaybackState() == androidx.media3.common.Player.STATE_BUFFERING;
            // If the target is already the current channel and the player is playing or buffering,
            // the listed object (with its assigned number) replaces currentChannel without
            // retuning. A preloaded stream therefore keeps running.
            if (currentChannel != null && currentChannel.getContentRef().equals(targetChannel.getContentRef())
                    && playerManager != null && (playerManager.isPlaying() || isBuffering)) {
                currentChannel = targetChannel;
                StreamSource src = (activeRequest != null) ? activeRequest.getSource() : null;
                overlayManager.showLiveBar(currentChannel, src, playerManager.isPlaying(), playerManager);
            } else {
                tuneChannel(targetChannel);
            }
        } else {
            // With an empty list, the channel overlay opens on its own.
            overlayManager.showChannelOverlay(currentChannel);
        }
    }

    private void handleChannelsLoadFailure(AddonResult<List<Channel>> result) {
        String msg = result.getError() != null ? result.getError().getMessage() : "Não foi possível carregar a lista de canais.";
        overlayManager.showError("Erro de Canais", msg, new Runnable() {
            @Override
            public void run() {
                // The retry reloads with no request, so it resumes the stored last channel or the
                // first channel.
                loadLiveChannelsAndResume(null);
            }
        }, null, null);
    }

    private void tuneChannel(Channel channel) {
        // currentChannel is set before tuning, so callbacks for the new tune already see the new
        // channel.
        currentChannel = channel;
        // Persist any preferred source selection
        if (channel.getPreferredSourceId() != null && !channel.getPreferredSourceId().isEmpty()) {
            // The preferred source id is written on the calling thread, not the disk executor; a
            // write failure is ignored.
            try {
                channelStore.setPreferredSourceId(channel.getContentRef(), channel.getPreferredSourceId());
            } catch (IOException ignored) {}
        }
        // The bar shows the channel with no source, in the paused state, until playback starts.
        overlayManager.showLiveBar(channel, null, false, playerManager);
        // Refresh stale EPG data so the info bar stays current on channel switch.
        EpgRepository.getInstance(this).refreshIfStale();
        liveTuneController.tune(channel);
    }

    private void tuneAdjacentChannel(boolean forward) {
        List<Channel> channelList = activeChannels;
        // Steps through activeChannels, the full list, rather than the overlay's filtered
        // category.
        if (channelList.isEmpty() || currentChannel == null) return;

        int currentIndex = -1;
        for (int i = 0; i < channelList.size(); i++) {
            if (channelList.get(i).getContentRef().equals(currentChannel.getContentRef())) {
                currentIndex = i;
                break;
            }
        }

        // If the current channel is not in the list, the first channel is tuned instead.
        if (currentIndex < 0) {
            tuneChannel(channelList.get(0));
            return;
        }

        int targetIndex;
        if (forward) {
            // No wrap-around. With 5 channels, forward from index 4 or backward from index 0 does
            // nothing but log.
            if (currentIndex >= channelList.size() - 1) {
                Log.d(TAG, "Channel limit reached (last channel in category), no wrap.");
                return;
            }
            targetIndex = currentIndex + 1;
        } else {
            if (currentIndex <= 0) {
                Log.d(TAG, "Channel limit reached (first channel in category), no wrap.");
                return;
            }
            targetIndex = currentIndex - 1;
        }
        Channel next = channelList.get(targetIndex);
        tuneChannel(next);
    }

    private void handleTuneStateChanged(TuneState state) {
        // States from an older tune generation are dropped, so a slow reply for a previous channel
        // cannot start or break playback now.
        if (state.getGeneration() != liveTuneController.getCurrentGeneration()) return;
        switch (state.getStatus()) {
            case RESOLVING:
                overlayManager.showBuffering(true);
                break;
            case BUFFERING:
                overlayManager.showBuffering(true);
                // The player is started here, when the controller reports BUFFERING with a
                // resolved request. That request also becomes activeRequest.
                if (state.getRequest() != null) {
                    activeRequest = state.getRequest();
                    playerManager.play(state.getRequest());
                }
                break;
            case PLAYING:
                overlayManager.showBuffering(false);
                break;
            case ERROR:
                overlayManager.showBuffering(false);
                handleLivePlaybackError(state);
                break;
        }
    }

    private void handleLivePlaybackError(TuneState state) {
        // Falls back to currentChannel when the state carries no channel. The retry and source
        // actions do nothing if no channel is known.
        Channel channel = (state.getChannel() != null) ? state.getChannel() : currentChannel;
        String errMsg = state.getErrorMessage() != null ? state.getErrorMessage() : "Falha na reprodução do canal.";
        // Four actions are offered: retry the same channel, pick another source, move to the next
        // channel, or open the channel list.
        overlayManager.showError("Falha ao Sintonizar", errMsg,
                new Runnable() {
                    @Override
                    public void run() {
                        if (channel != null) {
                            tuneChannel(channel);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (channel != null) {
                            queryAndOpenSourcePicker(channel);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        tuneAdjacentChannel(true); // Fail over to next if error
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        overlayManager.showChannelOverlay(currentChannel);
                    }
                });
    }

    private void queryAndOpenSourcePicker(final Channel channel) {
        overlayManager.showBuffering(true);
        // The fresh token is not stored, so lifecycle cleanup does not cancel this lookup. The
        // video id is null because a live channel has no episode.
        addonRepository.getStreamsAsync(channel.getContentRef(), null, new CancellationToken(), new AddonCallback<List<StreamSource>>() {
            @Override
            public void onResult(final AddonResult<List<StreamSource>> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        overlayManager.showBuffering(false);
                        // A failed or empty result shows a toast instead of an empty picker.
                        if (result.isSuccess() && result.getData() != null && !result.getData().isEmpty()) {
                            overlayManager.showSourcePicker(channel, result.getData(), new PlayerOverlayManager.OnSourceSelectedListener() {
                                @Override
                                public void onSourceSelected(StreamSource source) {
                                    liveTuneController.tuneDirect(channel, source);
                                }
                            });
                        } else {
                            Toast.makeText(PlayerActivity.this, "Nenhuma fonte adicional disponível.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void handleUnsupportedSource(final Channel channel, final StreamSource source) {
        // External sources get an action that opens the URL with ACTION_VIEW. If that throws, for
        // example when no activity can handle it, a toast reports it.
        if (source.getTransport() == StreamTransport.EXTERNAL && source.getExternalUrl() != null) {
            overlayManager.showError("Fonte Externa", "Esta transmissão requer um aplicativo externo.\n" + source.getName(), null,
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(source.getExternalUrl()));
                                startActivity(browserIntent);
                            } catch (Exception e) {
                                Toast.makeText(PlayerActivity.this, "Não foi possível abrir o link externo.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            tuneAdjacentChannel(true);
                        }
                    });
        } else if (source.getTransport() == StreamTransport.TORRENT) {
            // Torrent and any other unsupported transport offer the source picker instead. All
            // three cases also offer moving to the next channel.
            overlayManager.showError("Transporte Não Suportado", "Fontes BitTorrent/P2P não são suportadas diretamente pelo Media3 nativo.\nSelecione uma transmissão HTTPS ou HLS.", null,
                    new Runnable() {
                        @Override
                        public void run() {
                            queryAndOpenSourcePicker(channel);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            tuneAdjacentChannel(true);
                        }
                    });
        } else {
            overlayManager.showError("Formato Incompatível", "Formato de transmissão (" + source.getTransport() + ") não suportado.", null,
                    new Runnable() {
                        @Override
                        public void run() {
                            queryAndOpenSourcePicker(channel);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            tuneAdjacentChannel(true);
                        }
                    });
        }
    }

    private void handleNumberKey(int digit) {
        // Numeric dialing works only in live mode. Digits are buffered and shown in a banner.
        if (activeMode != PlaybackMode.LIVE) return;
        numericBuffer.append(digit);
        overlayManager.showNumericBanner(numericBuffer.toString());
        // Debounce: pressing 1 then 2 within 1.5 seconds gives one commit for "12", made 1.5
        // seconds after the 2.
        handler.removeCallbacks(numericTuneRunnable);
        handler.postDelayed(numericTuneRunnable, 1500);
    }

    private void commitNumericTune() {
        overlayManager.hideNumericBanner();
        // An empty buffer only hides the banner.
        if (numericBuffer.length() == 0) return;
        try {
            // Leading zeros fold away, so "007" is 7. A number too long for an int throws
            // NumberFormatException, and the buffer is simply cleared.
            int num = Integer.parseInt(numericBuffer.toString());
            numericBuffer.setLength(0);
            // Find channel by number in current overlay filtered list or active channels
            Channel match = null;
            // Channels the overlay currently displays are searched first, then the full list.
            List<Channel> displayed = overlayManager.getDisplayedChannels();
            for (Channel c : displayed) {
                if (c.getLocalNumber() == num) {
                    match = c;
                    break;
                }
            }
            if (match == null) {
                for (Channel c : activeChannels) {
                    if (c.getLocalNumber() == num) {
                        match = c;
                        break;
                    }
                }
            }
            if (match != null) {
                tuneChannel(match);
            } else {
                Toast.makeText(this, "Canal " + num + " não encontrado", Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            numericBuffer.setLength(0);
        }
    }

    private void loadVodTitleArtwork(final PlaybackRequest request) {
        // Fetches metadata with a throwaway token to improve the loading overlay's title, backdrop
        // and logo.
        addonRepository.getMetaAsync(request.getContentRef(), new CancellationToken(), new AddonCallback<MetaDetails>() {
            @Override
            public void onResult(final AddonResult<MetaDetails> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Applied only while activeRequest is still this exact object. Once a
                        // request with a chosen source replaces it, a late reply is dropped.
                        if (isFinishing() || isDestroyed() || activeRequest != request) return;
                        if (result == null || !result.isSuccess() || result.getData() == null) return;

                        MetaDetails meta = result.getData();

                        if (meta.getName() != null && !meta.getName().trim().isEmpty()) {
                            vodDisplayTitle = meta.getName();
                        }
                        // The background replaces the thumbnail only when non-blank, but the logo
                        // is taken as is, even when null.
                        if (meta.getBackground() != null && !meta.getBackground().trim().isEmpty()) {
                            vodThumbnailUrl = meta.getBackground();
                        }
                        vodLogoUrl = meta.getLogo();

                        if (titleLoadingOverlay != null) {
                            titleLoadingOverlay.show(vodThumbnailUrl, vodLogoUrl, vodDisplayTitle);
                        }
                    }
                });
            }
        });
    }

    private void startVodPlayback(final PlaybackRequest request) {
        // Per-item resets come first: prefetch state and dismissal, scrub warm-up, interrupted
        // request, countdown and any earlier source lookup. Only then does the new request become
        // active.
        cancelNextEpisodePrefetch();
        // Clear any previous item's preview warm-up state so this new item gets
        // its own initial scrub-preview decode once playback is confirmed.
        scrubPreviewWarmed = false;
        interruptedVodRequest = null;
        cancelNextEpisodeCountdown(true);
        cancelVodSourceWork();
        activeMode = PlaybackMode.VOD;
        activeRequest = request;

        // cancelNextEpisodePrefetch above turned availability off. It is switched back on here
        // only when the new item qualifies.
        overlayManager.setNextEpisodeAvailable(isEligibleForNextEpisode());

        loadVodTitleArtwork(request);

        if (playerManager != null && playerView != null) {
            playerManager.attachPlayerView(playerView);
        }

        // A request that already carries a source plays at once. The title falls back to the
        // source name, then to a fixed label.
        if (request.getSource() != null) {
            if (scrubThumbnailProvider != null) scrubThumbnailProvider.setSource(request.getSource());
            overlayManager.setActiveStreamSource(request.getSource());
            overlayManager.resetPlaybackSpeed();
            playerManager.play(request);
            String title = (request.getVideoRef() != null && request.getVideoRef().getTitle() != null) ? request.getVideoRef().getTitle() : request.getSource().getName();
            String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
            overlayManager.showVodControls(title != null ? title : "Reprodução", vodDisplaySubtitle, artwork);
        } else {
            // Otherwise sources are resolved first. The token stored in vodSourceToken is what
            // cancelVodSourceWork and onStop look at.
            overlayManager.showBuffering(true);
            final CancellationToken token = new CancellationToken();
            this.vodSourceToken = token;
            final PlaybackRequest effectiveRequest = request;
            addonRepository.getStreamsAsync(request.getContentRef(),
                    request.getVideoRef() != null ? request.getVideoRef().getVideoId() : null,
                    token,
                    new AddonCallback<List<StreamSource>>() {
                        @Override
                        public void onResult(final AddonResult<List<StreamSource>> result) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The reply is dropped if the activity is going away, the
                                    // token was cancelled or replaced, or another request or mode
                                    // is now active.
                                    if (isFinishing() || isDestroyed()) return;
                                    if (token.isCancelled() || token != vodSourceToken) return;
                                    if (activeRequest != effectiveRequest || activeMode != PlaybackMode.VOD) return;
                                    overlayManager.showBuffering(false);
                                    if (result.isSuccess() && result.getData() != null && !result.getData().isEmpty()) {
                                        // The token is kept, not cleared, because handleVodSources
                                        // continues the same resolution.
                                        handleVodSources(effectiveRequest, result.getData(), token);
                                    } else {
                                        // Source resolution done — clear the token before failing.
                                        if (token == vodSourceToken) vodSourceToken = null;
                                        String err = result.getError() != null ? result.getError().getMessage() : "Nenhuma fonte encontrada para este vídeo.";
                                        showVodError(err);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    private void handleVodSources(final PlaybackRequest request, List<StreamSource> sources, final CancellationToken token) {
        // Repeats the staleness checks because state may have moved on since the caller's post.
        if (isFinishing() || isDestroyed() || token.isCancelled() || token != vodSourceToken) return;
        if (activeRequest != request || activeMode != PlaybackMode.VOD) return;
        final PlaybackPrefsStore prefsStore = PlaybackPrefsStore.getInstance(this);
        final boolean autoSelect = prefsStore.isAutoSelect();
        // With auto-select off, the list already fetched is not reused: the picker runs its own
        // stream lookup under a new token.
        if (!autoSelect) {
            // User chose manual pick — source resolution is complete, clear token.
            if (token == vodSourceToken) vodSourceToken = null;
            overlayManager.showBuffering(false);
            queryAndOpenVodSourcePicker(request);
            return;
        }
        String videoIdStr = request.getVideoRef() != null ? request.getVideoRef().getVideoId() : null;
        ContentRef contentRef = request.getContentRef();
        // SourceProbe chooses among the sources using the playback preferences and the same token.
        // The callbacks below discard its answer once that token is cancelled or replaced.
        SourceProbe.selectBestSourceAsync(this, contentRef, videoIdStr, sources, prefsStore, token, new SourceProbe.ProbeCallback() {
            @Override
            public void onSourceSelected(final StreamSource source, final String fallbackNotice) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed() || token.isCancelled() || token != vodSourceToken) return;
                        if (activeRequest != request || activeMode != PlaybackMode.VOD) return;
                        if (playerManager == null) return;
                        // Source resolution complete — clear our token so onStop can
                        // distinguish "resolving" from "playing".
                        if (token == vodSourceToken) vodSourceToken = null;
                        overlayManager.showBuffering(false);
                        // A non-blank fallback notice from the probe is shown as a long toast.
                        if (fallbackNotice != null && !fallbackNotice.trim().isEmpty()) {
                            Toast.makeText(PlayerActivity.this, fallbackNotice, Toast.LENGTH_LONG).show();
                        }
                        // withSource yields a new request object that becomes activeRequest. This
                        // makes replies still keyed to the source-less request stale.
                        final PlaybackRequest reqWithSource = request.withSource(source);
                        activeRequest = reqWithSource;
                        if (scrubThumbnailProvider != null) scrubThumbnailProvider.setSource(source);
                        overlayManager.setActiveStreamSource(source);
                        overlayManager.resetPlaybackSpeed();
                        playerManager.play(reqWithSource);
                        String title = (reqWithSource.getVideoRef() != null && reqWithSource.getVideoRef().getTitle() != null) ? reqWithSource.getVideoRef().getTitle() : reqWithSource.getSource().getName();
                        String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
                        overlayManager.showVodControls(title != null ? title : "Reprodução", vodDisplaySubtitle, artwork);
                    }
                });
            }

            @Override
            public void onError(final String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        if (token.isCancelled() || token != vodSourceToken) return;
                        if (activeRequest != request || activeMode != PlaybackMode.VOD) return;
                        if (token == vodSourceToken) vodSourceToken = null;
                        overlayManager.showBuffering(false);
                        showVodError(message);
                    }
                });
            }
        });
    }

    private void saveVodProgress(final long positionMs, final long durationMs, final boolean force) {
        // Saves only for VOD with a content reference and a positive duration.
        if (activeMode != PlaybackMode.VOD || activeRequest == null || activeRequest.getContentRef() == null || durationMs <= 0) return;

        // Only save for the request the player is actually playing
        if (playerManager == null) return;
        PlaybackRequest playerReq = playerManager.getCurrentRequest();
        // Only when the player's current request equals activeRequest, so a position from a
        // previous item is never written under a new one.
        if (playerReq == null || !playerReq.equals(activeRequest)) {
            return;
        }

        long now = System.currentTimeMillis();

        // Forced saves (e.g., pause/stop) always go through.
        // Otherwise save once either 10 seconds of playback progress or 10 seconds of wall-clock time has passed.
        if (!force) {
            // Throttle example: with the last save at position 60,000 ms, a tick at 65,000 ms four
            // seconds later is skipped, and a tick at 70,000 ms is saved. A 30-second jump
            // backwards also passes, because the difference is absolute.
            boolean progressOk = Math.abs(positionMs - lastSavedPositionMs) >= 10_000L;
            boolean timeOk = (now - lastSavedWallTimeMs) >= 10_000L;
            if (!progressOk && !timeOk) {
                return;
            }
        }

        lastSavedPositionMs = positionMs;
        lastSavedWallTimeMs = now;

        final ContentRef ref = activeRequest.getContentRef();
        // Movies without a VideoRef are stored under the content id as their video id.
        final String videoId = activeRequest.getVideoRef() != null ? activeRequest.getVideoRef().getVideoId() : ref.getId();

        // Keep track of current display info
        final String title = vodDisplayTitle;
        final String subtitle = vodDisplaySubtitle;
        final String thumbUrl = vodThumbnailUrl;
        final String posterUrl = vodPosterUrl;

        // Display fields are copied into finals on this thread before the write is queued, so
        // later metadata changes do not alter this record. A write failure is only logged.
        diskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    vodProgressStore.saveProgress(ref, videoId, positionMs, durationMs, title, subtitle, thumbUrl, posterUrl);
                } catch (IOException e) {
                    Log.w(TAG, "Failed to persist VOD progress", e);
                }
            }
        });
    }

    /**
     * Returns true only if the current VOD request is a non-movie item with a video id
     * and non-negative season and episode numbers.
     * Does NOT check prefetchedNextEpisode — that is the caller's responsibility.
     */
    private boolean isEligibleForNextEpisode() {
        if (activeMode != PlaybackMode.VOD || activeRequest == null) {
            return false;
        }
        ContentRef contentRef = activeRequest.getContentRef();
        // The movie check ignores case. Season or episode 0 still qualifies; only negative or
        // missing numbers do not.
        if (contentRef == null || "movie".equalsIgnoreCase(contentRef.getType())) {
            return false;
        }
        VideoRef videoRef = activeRequest.getVideoRef();
        if (videoRef == null) {
            return false;
        }
        String vid = videoRef.getVideoId();
        if (vid == null || vid.trim().isEmpty()) {
            return false;
        }
        Integer season = videoRef.getSeason();
        Integer episode = videoRef.getEpisode();
        return season != null && episode != null && season >= 0 && episode >= 0;
    }

    private void showVodEndControls() {
        // Clears any countdown and prompt before showing the controls. The fallback title here is
        // the end-of-playback label.
        cancelNextEpisodeCountdown(true);
        String title = (activeRequest != null && activeRequest.getVideoRef() != null && activeRequest.getVideoRef().getTitle() != null)
                ? activeRequest.getVideoRef().getTitle()
                : (vodDisplayTitle != null ? vodDisplayTitle : "Fim da reprodução");
        String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
        overlayManager.showVodControls(title, vodDisplaySubtitle, artwork);
    }

    /**
     * Updates title, subtitle and artwork from the given episode. The thumbnail
     * falls back to the poster when the episode has none, and vice versa.
     */
    private void updateVodDisplayMetadata(VideoRef video) {
        // Update series title if missing
        if (vodDisplayTitle == null || vodDisplayTitle.trim().isEmpty()) {
            if (video.getTitle() != null && !video.getTitle().trim().isEmpty()) {
                vodDisplayTitle = video.getTitle().trim();
            }
        }

        // The season/episode tag uses whichever numbers exist. Season 1 episode 3 gives "T1 · E3",
        // season only gives "T1", and episode only gives "E3".
        String seasonEpStr = "";
        if (video.getSeason() != null && video.getEpisode() != null) {
            seasonEpStr = "T" + video.getSeason() + " · E" + video.getEpisode();
        } else if (video.getSeason() != null) {
            seasonEpStr = "T" + video.getSeason();
        } else if (video.getEpisode() != null) {
            seasonEpStr = "E" + video.getEpisode();
        }

        // Episode-specific sub-title (e.g. "Conceitos Fundamentais")
        String epTitle = video.getTitle() != null ? video.getTitle().trim() : "";

        // Prevents duplicated "Episode 1 · Episode 1" or any episode name duplications;
        // an empty episode title counts as redundant too
        boolean isRedundant = epTitle.isEmpty();
        // The episode title is dropped when it only repeats the series title or names the episode
        // by number. With episode 3, titles such as "Episode 3", "Ep 3" or "E3" count as
        // redundant.
        if (!epTitle.isEmpty()) {
            if (vodDisplayTitle != null && epTitle.equalsIgnoreCase(vodDisplayTitle.trim())) {
                isRedundant = true;
            } else if (video.getEpisode() != null) {
                String num = String.valueOf(video.getEpisode());
                if (epTitle.equalsIgnoreCase("Episódio " + num) ||
                    epTitle.equalsIgnoreCase("Episode " + num) ||
                    epTitle.equalsIgnoreCase("E" + num) ||
                    epTitle.equalsIgnoreCase("Ep " + num) ||
                    epTitle.equalsIgnoreCase(seasonEpStr)) {
                    isRedundant = true;
                }
            }
        }

        // Results: "T1 · E3 · Pilot" for a distinct title, "T1 · E3" for a redundant one, the bare
        // title when there are no numbers, and an empty subtitle when nothing is left.
        if (!seasonEpStr.isEmpty()) {
            if (isRedundant) {
                vodDisplaySubtitle = seasonEpStr;
            } else {
                vodDisplaySubtitle = seasonEpStr + " · " + epTitle;
            }
        } else {
            if (isRedundant) {
                vodDisplaySubtitle = "";
            } else {
                vodDisplaySubtitle = epTitle;
            }
        }

        // Hero image: prefer the episode's own thumbnail; if absent keep the
        // existing thumbnail, or fall back to the poster.
        String epThumb = video.getThumbnail();
        // The thumbnail takes the episode image when there is one, otherwise keeps the current
        // thumbnail, otherwise uses the poster. The poster in turn copies the thumbnail if it is
        // blank.
        if (epThumb != null && !epThumb.trim().isEmpty()) {
            vodThumbnailUrl = epThumb.trim();
        } else if (vodThumbnailUrl == null || vodThumbnailUrl.trim().isEmpty()) {
            vodThumbnailUrl = vodPosterUrl;
        }
        if (vodPosterUrl == null || vodPosterUrl.trim().isEmpty()) {
            vodPosterUrl = vodThumbnailUrl;
        }
    }

    private void showEpisodePicker() {
        if (activeRequest == null || activeRequest.getContentRef() == null) return;
        final PlaybackRequest request = activeRequest;
        Toast.makeText(this, "Carregando episódios…", Toast.LENGTH_SHORT).show();
        // Uses the request captured at call time. The drawer opens only while that exact request
        // is still active and the metadata lists at least one video.
        addonRepository.getMetaAsync(request.getContentRef(), new CancellationToken(), result -> {
            handler.post(() -> {
                if (isFinishing() || isDestroyed() || activeRequest != request) return;
                if (result.isSuccess() && result.getData() != null && !result.getData().getVideos().isEmpty()) {
                    EpisodeDrawer.show(PlayerActivity.this, result.getData(), request.getVideoRef(), selected -> {
                        // On selection the current position is force-saved before the display
                        // switches. The chosen episode starts from 0 with no source, so
                        // startVodPlayback resolves one.
                        saveVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), true);
                        updateVodDisplayMetadata(selected);
                        startVodPlayback(new PlaybackRequest(request.getContentRef(), selected, null, PlaybackMode.VOD, 0));
                    });
                } else {
                    Toast.makeText(PlayerActivity.this, "Episódios indisponíveis", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void cancelNextEpisodePrefetch() {
        if (nextEpisodePrefetchToken != null) {
            nextEpisodePrefetchToken.cancel();
        }
        // Besides dropping the prefetch, this resets the dismissal flag and turns next-episode
        // availability off, so each new item starts fresh.
        nextEpisodePrefetchToken = null;
        prefetchedNextEpisode = null;
        nextEpisodePrefetchStarted = false;
        nextEpisodeDismissed = false;
        if (overlayManager != null) {
            overlayManager.setNextEpisodeAvailable(false);
        }
    }

    private void prefetchNextEpisode() {
        // At most one prefetch per item, and only for an eligible episode.
        if (nextEpisodePrefetchStarted || !isEligibleForNextEpisode()) {
            return;
        }
        nextEpisodePrefetchStarted = true;
        final PlaybackRequest request = activeRequest;
        final CancellationToken token = new CancellationToken();
        nextEpisodePrefetchToken = token;
        // Two chained lookups share one token: metadata to find the following episode, then
        // streams to confirm it can play. Both replies are dropped once the token is cancelled or
        // replaced.
        addonRepository.getMetaAsync(request.getContentRef(), token, result -> {
            handler.post(() -> {
                if (token.isCancelled() || token != nextEpisodePrefetchToken || isFinishing() || isDestroyed()) {
                    return;
                }
                if (!result.isSuccess() || result.getData() == null) {
                    return;
                }
                // If no following episode is found, the prefetch simply ends and
                // prefetchedNextEpisode stays null, so onEnded resolves on demand.
                VideoRef next = NextEpisodeResolver.findNext(request.getVideoRef(), result.getData().getVideos());
                if (next == null) {
                    return;
                }
                addonRepository.getStreamsAsync(request.getContentRef(), next.getVideoId(), token, streams -> {
                    handler.post(() -> {
                        if (token.isCancelled() || token != nextEpisodePrefetchToken || isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (streams.isSuccess() && streams.getData() != null) {
                            boolean hasPlayable = false;
                            for (StreamSource source : streams.getData()) {
                                if (source != null && source.isPlayable()) {
                                    hasPlayable = true;
                                    break;
                                }
                            }
                            // The episode is kept only when at least one stream reports itself
                            // playable.
                            if (hasPlayable) {
                                prefetchedNextEpisode = next;
                            }
                        }
                    });
                });
            });
        });
    }

    // Resolves metadata and streams for the next episode on demand; starts the
    // countdown when a playable source exists, otherwise shows the end controls.
    private void resolveNextEpisode() {
        // Clears any existing countdown first. The token created below lives in
        // nextEpisodeMetadataToken, so any later cancelNextEpisodeCountdown, such as one from a
        // user seek, abandons this resolution.
        cancelNextEpisodeCountdown(true);
        final PlaybackRequest originatingRequest = activeRequest;
        // Without content or a current VideoRef there is nothing to look up, so the end controls
        // appear.
        if (originatingRequest == null || originatingRequest.getContentRef() == null
                || originatingRequest.getVideoRef() == null) {
            showVodEndControls();
            return;
        }
        final VideoRef currentVideo = originatingRequest.getVideoRef();
        final CancellationToken token = new CancellationToken();
        nextEpisodeMetadataToken = token;
        addonRepository.getMetaAsync(originatingRequest.getContentRef(), token, new AddonCallback<MetaDetails>() {
            @Override
            public void onResult(final AddonResult<MetaDetails> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        if (token.isCancelled() || token != nextEpisodeMetadataToken) return;
                        if (activeRequest != originatingRequest || activeMode != PlaybackMode.VOD) return;
                        if (!result.isSuccess() || result.getData() == null) {
                            nextEpisodeMetadataToken = null;
                            showVodEndControls();
                            return;
                        }
                        final MetaDetails meta = result.getData();
                        final VideoRef nextVideo = NextEpisodeResolver.findNext(currentVideo, meta.getVideos());
                        // A next episode without a usable video id is treated as none.
                        if (nextVideo == null || nextVideo.getVideoId() == null || nextVideo.getVideoId().trim().isEmpty()) {
                            nextEpisodeMetadataToken = null;
                            showVodEndControls();
                            return;
                        }
                        addonRepository.getStreamsAsync(originatingRequest.getContentRef(), nextVideo.getVideoId(), token,
                                new AddonCallback<List<StreamSource>>() {
                                    @Override
                                    public void onResult(final AddonResult<List<StreamSource>> streamsResult) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isFinishing() || isDestroyed()) return;
                                                if (token.isCancelled() || token != nextEpisodeMetadataToken) return;
                                                if (activeRequest != originatingRequest || activeMode != PlaybackMode.VOD) return;
                                                // Resolution is finished here, so the token is
                                                // cleared. The cancel inside
                                                // startNextEpisodeCountdown then finds nothing left
                                                // to cancel.
                                                nextEpisodeMetadataToken = null;
                                                boolean hasPlayableSource = false;
                                                if (streamsResult.isSuccess() && streamsResult.getData() != null) {
                                                    for (StreamSource source : streamsResult.getData()) {
                                                        if (source != null && source.isPlayable()) {
                                                            hasPlayableSource = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (!hasPlayableSource) {
                                                    showVodEndControls();
                                                    return;
                                                }
                                                startNextEpisodeCountdown(nextVideo, meta);
                                            }
                                        });
                                    }
                                });
                    }
                });
            }
        });
    }

    private void showNextEpisodePrompt(VideoRef nextEpisode) {
        // Example: title "Pilot", season 1, episode 2 gives "Pilot (T1E2)". With no title the
        // trimmed result is "(T1E2)". Artwork falls back to the poster.
        String seriesName = (vodDisplayTitle != null && !vodDisplayTitle.trim().isEmpty()) ? vodDisplayTitle : "Próximo episódio";
        String episodeName = nextEpisode.getTitle() != null ? nextEpisode.getTitle().trim() : "";
        if (nextEpisode.getSeason() != null && nextEpisode.getEpisode() != null) {
            episodeName = episodeName + " (T" + nextEpisode.getSeason() + "E" + nextEpisode.getEpisode() + ")";
        }
        String artwork = nextEpisode.getThumbnail();
        if (artwork == null || artwork.trim().isEmpty()) {
            artwork = vodPosterUrl;
        }
        overlayManager.showNextEpisode("Próximo em " + seriesName, episodeName.trim(), artwork);
    }

    // Shows the next-episode prompt and plays it after a 10 second countdown.
    private void startNextEpisodeCountdown(final VideoRef nextEpisode, MetaDetails meta) {
        if (isFinishing() || isDestroyed()) return;
        // Cancels an earlier countdown but keeps the overlay, since the prompt is shown again
        // right away.
        cancelNextEpisodeCountdown(false);

        pendingNextEpisode = nextEpisode;
        nextEpisodeCountdownActive = true;
        nextEpisodeSecondsRemaining = 10;

        showNextEpisodePrompt(nextEpisode);
        overlayManager.updateNextEpisodeCountdown(nextEpisodeSecondsRemaining);

        // Ticks once a second: it shows 10, then 9 after one second, and on the tenth tick reaches
        // 0 and plays the pending episode, about ten seconds in. The runnable reposts itself and
        // stops once the active flag is cleared.
        nextEpisodeCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (!nextEpisodeCountdownActive || isFinishing() || isDestroyed()) return;
                nextEpisodeSecondsRemaining--;
                if (nextEpisodeSecondsRemaining <= 0) {
                    overlayManager.updateNextEpisodeCountdown(0);
                    playPendingNextEpisode();
                } else {
                    overlayManager.updateNextEpisodeCountdown(nextEpisodeSecondsRemaining);
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(nextEpisodeCountdownRunnable, 1000);
    }

    private void playPendingNextEpisode() {
        // Needs both a pending episode and an active request, whose content reference the next
        // request reuses.
        if (pendingNextEpisode == null || activeRequest == null) return;
        // Save the current VOD position before switching episodes.
        if (playerManager != null && activeMode == PlaybackMode.VOD) {
            // Progress is saved before anything changes, while activeRequest still matches the
            // player's request. After startVodPlayback, the check in saveVodProgress would refuse
            // it.
            saveVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), true);
        }
        PlaybackRequest nextRequest = new PlaybackRequest(activeRequest.getContentRef(), pendingNextEpisode, null, PlaybackMode.VOD, 0L);
        // Held in a local because cancelNextEpisodeCountdown(true) on the next line nulls
        // pendingNextEpisode.
        VideoRef nextEpisode = pendingNextEpisode;
        cancelNextEpisodeCountdown(true);
        // Display metadata switches before startVodPlayback, so the controls it shows carry the
        // new episode's subtitle and artwork.
        updateVodDisplayMetadata(nextEpisode);
        startVodPlayback(nextRequest);
    }

    private void cancelNextEpisodeCountdown(boolean hideOverlay) {
        // With hideOverlay false, the prompt and pendingNextEpisode stay; with true, both are
        // cleared. Prefetched data survives either way.
        nextEpisodeCountdownActive = false;
        if (nextEpisodeCountdownRunnable != null) {
            handler.removeCallbacks(nextEpisodeCountdownRunnable);
            nextEpisodeCountdownRunnable = null;
        }
        // Keep pre-fetched episode data intact so manual Next can use it immediately
        if (nextEpisodeMetadataToken != null) {
            // Cancelling the metadata token also aborts an on-demand next-episode resolution still
            // in flight.
            nextEpisodeMetadataToken.cancel();
            nextEpisodeMetadataToken = null;
        }
        if (hideOverlay) {
            if (overlayManager != null) {
                overlayManager.hideNextEpisode();
            }
            pendingNextEpisode = null;
        }
    }

    private void showVodError(String message) {
        // The loading overlay is hidden first so it cannot cover the error dialog.
        if (titleLoadingOverlay != null) titleLoadingOverlay.hide();
        overlayManager.showError("Erro na Reprodução VOD", message, new Runnable() {
            @Override
            public void run() {
                // Retry restarts the current request: one with a source plays again directly, one
                // without resolves sources again. Another action opens the source picker, and the
                // last closes the player.
                if (activeRequest != null) {
                    startVodPlayback(activeRequest);
                }
            }
        },
                new Runnable() {
                    @Override
                    public void run() {
                        if (activeRequest != null && activeRequest.getContentRef() != null) {
                            queryAndOpenVodSourcePicker(activeRequest);
                        }
                    }
                }, null,
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
    }

    private void queryAndOpenVodSourcePicker(final PlaybackRequest request) {
        // Cancels any other VOD source lookup and installs its own token, so onStop treats this
        // picker lookup as a resolution in progress.
        cancelVodSourceWork();
        final CancellationToken token = new CancellationToken();
        vodSourceToken = token;
        overlayManager.showBuffering(true);
        String videoIdStr = request.getVideoRef() != null ? request.getVideoRef().getVideoId() : null;
        addonRepository.getStreamsAsync(request.getContentRef(), videoIdStr, token, new AddonCallback<List<StreamSource>>() {
            @Override
            public void onResult(final AddonResult<List<StreamSource>> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        if (token.isCancelled() || token != vodSourceToken) return;
                        if (activeRequest != request || activeMode != PlaybackMode.VOD) return;
                        if (token == vodSourceToken) vodSourceToken = null;
                        overlayManager.showBuffering(false);
                        if (result.isSuccess() && result.getData() != null && !result.getData().isEmpty()) {
                            // A placeholder channel lets the live source picker be reused for VOD.
                            // Its name is the episode title or a fixed label.
                            Channel dummyChannel = new Channel(
                                    request.getContentRef(),
                                    request.getVideoRef() != null && request.getVideoRef().getTitle() != null ? request.getVideoRef().getTitle() : "Fontes VOD",
                                    "",
                                    Collections.emptyList(),
                                    0,
                                    ""
                            );
                            if (titleLoadingOverlay != null) titleLoadingOverlay.hide();
                            // The preference key of the current source is passed so the picker can
                            // mark it.
                            String curKey = null;
                            PlaybackRequest curReq = activeRequest != null ? activeRequest : request;
                            if (curReq.getSource() != null) {
                                curKey = curReq.getSource().getPreferenceKey();
                            }
                            overlayManager.showSourcePicker(dummyChannel, result.getData(), curKey, new PlayerOverlayManager.OnSourceSelectedListener() {
                                @Override
                                public void onSourceSelected(final StreamSource source) {
                                    // A selection is ignored if the activity is going away, the
                                    // player is gone, or the request has since changed.
                                    if (isFinishing() || isDestroyed() || playerManager == null) return;
                                    if (activeRequest != request || activeMode != PlaybackMode.VOD) return;
                                    // A playable choice restarts at the player's position when the
                                    // player still holds an equal request, otherwise at the
                                    // request's own start position, never below 0. A player at
                                    // 1,234,000 ms restarts the new source at 1,234,000 ms.
                                    if (source.isPlayable()) {
                                        // Cancel any in-flight countdown so the auto-enqueued next episode
                                        // does not fire while the user switches sources.
                                        cancelNextEpisodeCountdown(true);
                                        // Use the live player position when we're still playing the
                                        // same request; fall back to the request's own position otherwise.
                                        long currentPos = (playerManager != null && request.equals(playerManager.getCurrentRequest()))
                                                ? Math.max(0, playerManager.getCurrentPosition())
                                                : Math.max(0, request.getStartPositionMs());

                                        try {
                                            // The choice is stored as the content's preferred
                                            // source on the main thread, ignoring failures, and
                                            // cached for SourceProbe under the content and video
                                            // id.
                                            channelStore.setPreferredSourceId(request.getContentRef(), source.getPreferenceKey());
                                        } catch (IOException ignored) {
                                        }

                                        String videoId = request.getVideoRef() != null ? request.getVideoRef().getVideoId() : null;
                                        SourceProbe.putCachedSource(request.getContentRef(), videoId, source);

                                        PlaybackRequest newReq = new PlaybackRequest(
                                                request.getContentRef(),
                                                request.getVideoRef(),
                                                source,
                                                PlaybackMode.VOD,
                                                currentPos);

                                        if (scrubThumbnailProvider != null) scrubThumbnailProvider.setSource(source);
                                        overlayManager.setActiveStreamSource(source);
                                        overlayManager.resetPlaybackSpeed();
                                        // The new request becomes activeRequest before play, so
                                        // later callbacks match it.
                                        activeRequest = newReq;
                                        playerManager.play(newReq);
                                        String title = (newReq.getVideoRef() != null && newReq.getVideoRef().getTitle() != null)
                                                ? newReq.getVideoRef().getTitle()
                                                : newReq.getSource().getName();
                                        String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
                                        overlayManager.showVodControls(title != null ? title : "Reprodução", vodDisplaySubtitle, artwork);
                                    } else {
                                        // A non-playable choice only shows a toast naming its
                                        // transport.
                                        Toast.makeText(PlayerActivity.this, "Fonte não reproduzível: " + source.getTransport(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(PlayerActivity.this, "Nenhuma fonte alternativa disponível.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BACK always goes through the normal back handling.
        int keyCode = event.getKeyCode();
        // BACK goes to the framework for both down and up, so onBackPressed handles it. So does
        // every key in probe mode, which has no overlays.
        if (keyCode == KeyEvent.KEYCODE_BACK || overlayManager == null) {
            return super.dispatchKeyEvent(event);
        }

        // Only process physical key actions that are DOWN for intercepting non-back keys
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // Everything below acts on key-down only; key-ups pass through.
            return super.dispatchKeyEvent(event);
        }

        // Diagnostics hotkey: Info, the red programme key, or long-press DPAD center
        if (keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_PROG_RED
                || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.isLongPress())) {
            // Diagnostics open from Info, the red key or a long-press of centre, ahead of all
            // other key handling.
            overlayManager.toggleDiagnostics(playerManager, activeRequest);
            return true;
        }

        // Numeric remote dialing digits 0-9 key codes (7-16)
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && activeMode == PlaybackMode.LIVE) {
            handleNumberKey(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }

        // Menu key toggles the favorite state
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu favourites the focused list entry while the channel list is open, or the
            // current channel in live mode. If neither applies, the key falls through to the
            // framework.
            if (overlayManager.isChannelOverlayVisible()) {
                if (overlayManager.toggleFavoriteFocusedChannel()) {
                    return true;
                }
            } else if (activeMode == PlaybackMode.LIVE && currentChannel != null) {
                overlayManager.toggleFavoriteChannel(currentChannel, null);
                return true;
            }
        }

        // Channel navigation shortcuts (P+ / P- remotes)
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            // Channel keys are consumed in any mode, even when tuneAdjacentChannel finds nothing
            // to do.
            tuneAdjacentChannel(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            tuneAdjacentChannel(false);
            return true;
        }

        // Media playback hardware shortcuts
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play and play/pause cancel the next-episode countdown; pause and stop only pause the
            // player and mark the overlay paused.
            cancelNextEpisodeCountdown(true);
            playerManager.play();
            overlayManager.setPlaying(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            playerManager.pause();
            overlayManager.setPaused(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            cancelNextEpisodeCountdown(true);
            playerManager.togglePlayPause();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && activeMode == PlaybackMode.VOD) {
            cancelNextEpisodeCountdown(true);
            playerManager.seekRelative(10000);
            overlayManager.updateVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), playerManager.isPlaying());
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND && activeMode == PlaybackMode.VOD) {
            cancelNextEpisodeCountdown(true);
            playerManager.seekRelative(-10000);
            overlayManager.updateVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), playerManager.isPlaying());
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            playerManager.pause();
            overlayManager.setPaused(true);
            return true;
        }

        // Contextual D-Pad fallback behaviors when overlays are closed
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Confirming an active scrub takes priority over every other centre-key action.
            if (overlayManager.isScrubbing()) {
                cancelNextEpisodeCountdown(true);
                overlayManager.confirmScrub(playerManager);
                return true;
            }
            // With no dialog open: in live mode, centre opens the channel list when neither the
            // list nor the live bar is showing, and goes to the framework when the bar is up. In
            // VOD it brings up hidden controls.
            if (!overlayManager.hasAnyDialogVisible()) {
                if (activeMode == PlaybackMode.LIVE) {
                    if (!overlayManager.isChannelOverlayVisible()) {
                        if (!overlayManager.isLiveBarVisible()) {
                            loadCuratedCatalogAsync();
                            overlayManager.showChannelOverlay(currentChannel);
                            return true;
                        } else {
                            return super.dispatchKeyEvent(event);
                        }
                    }
                } else if (activeMode == PlaybackMode.VOD) {
                    if (!overlayManager.isVodControlsVisible()) {
                        String title = (activeRequest != null && activeRequest.getVideoRef() != null && activeRequest.getVideoRef().getTitle() != null) ? activeRequest.getVideoRef().getTitle() : (vodDisplayTitle != null ? vodDisplayTitle : "Reprodução");
                        String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
                        overlayManager.showVodControls(title, vodDisplaySubtitle, artwork);
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up and down move focus inside an open channel list. Otherwise, in live mode they zap
            // channels (up goes to the previous one), and in VOD they reveal hidden controls.
            if (overlayManager.isChannelOverlayVisible()) {
                return super.dispatchKeyEvent(event); // pass focus traversal up
            }
            if (!overlayManager.hasAnyDialogVisible()) {
                if (activeMode == PlaybackMode.LIVE) {
                    tuneAdjacentChannel(false);
                    return true;
                } else if (activeMode == PlaybackMode.VOD) {
                    if (!overlayManager.isVodControlsVisible()) {
                        String title = (activeRequest != null && activeRequest.getVideoRef() != null && activeRequest.getVideoRef().getTitle() != null) ? activeRequest.getVideoRef().getTitle() : (vodDisplayTitle != null ? vodDisplayTitle : "Reprodução");
                        String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
                        overlayManager.showVodControls(title, vodDisplaySubtitle, artwork);
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (overlayManager.isChannelOverlayVisible()) {
                return super.dispatchKeyEvent(event); // pass focus traversal down
            }
            if (!overlayManager.hasAnyDialogVisible()) {
                if (activeMode == PlaybackMode.LIVE) {
                    tuneAdjacentChannel(true);
                    return true;
                } else if (activeMode == PlaybackMode.VOD) {
                    if (!overlayManager.isVodControlsVisible()) {
                        String title = (activeRequest != null && activeRequest.getVideoRef() != null && activeRequest.getVideoRef().getTitle() != null) ? activeRequest.getVideoRef().getTitle() : (vodDisplayTitle != null ? vodDisplayTitle : "Reprodução");
                        String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
                        overlayManager.showVodControls(title, vodDisplaySubtitle, artwork);
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // In the channel list, left opens the category menu and right closes it; the key is
            // consumed either way.
            if (overlayManager.isChannelOverlayVisible()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (!overlayManager.isCategoryMenuOpen()) {
                        overlayManager.openCategoryMenu();
                    }
                } else {
                    if (overlayManager.isCategoryMenuOpen()) {
                        overlayManager.closeCategoryMenu(true);
                    }
                }
                return true;
            }
            if (activeMode == PlaybackMode.VOD) {
                // Acceleration curve based on continuous key hold repeats
                int repeat = event.getRepeatCount();
                long stepMs;
                // Step size grows with the repeat count: 0 to 3 gives 10 s, 4 to 7 gives 30 s, 8
                // to 12 gives 60 s, and 13 or more gives 120 s. At repeat 6, holding right moves
                // the scrub 30,000 ms forward.
                if (repeat <= 3) {
                    stepMs = 10_000L;
                } else if (repeat <= 7) {
                    stepMs = 30_000L;
                } else if (repeat <= 12) {
                    stepMs = 60_000L;
                } else {
                    stepMs = 120_000L;
                }
                long delta = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? stepMs : -stepMs;

                // Scrub mode: adjust preview position independently
                if (overlayManager.isScrubbing()) {
                    // An active scrub only moves the preview position here; the player itself is
                    // not seeked by this branch.
                    cancelNextEpisodeCountdown(true);
                    overlayManager.adjustScrub(delta, playerManager.getDuration());
                    return true;
                }

                // Controls hidden: start scrubbing from current playback position
                if (!overlayManager.isVodControlsVisible() && !overlayManager.hasAnyDialogVisible()) {
                    // With controls hidden, the first press shows them, starts a scrub at the
                    // current position and applies the first step.
                    cancelNextEpisodeCountdown(true);
                    String title = (activeRequest != null && activeRequest.getVideoRef() != null && activeRequest.getVideoRef().getTitle() != null) ? activeRequest.getVideoRef().getTitle() : (vodDisplayTitle != null ? vodDisplayTitle : "Reprodução");
                    String artwork = (vodPosterUrl != null && !vodPosterUrl.trim().isEmpty()) ? vodPosterUrl : vodThumbnailUrl;
                    overlayManager.showVodControls(title, vodDisplaySubtitle, artwork);
                    overlayManager.startScrubbing(playerManager.getCurrentPosition(), playerManager.getDuration());
                    overlayManager.adjustScrub(delta, playerManager.getDuration());
                    return true;
                }

                // Controls visible: only scrub if the seekbar currently holds focus
                View focused = getCurrentFocus();
                // With controls visible, left and right scrub only while the progress seek bar has
                // focus. Otherwise they move focus and restart the auto-hide timer.
                if (focused != null && focused.getId() == R.id.sb_vod_progress) {
                    cancelNextEpisodeCountdown(true);
                    overlayManager.startScrubbing(playerManager.getCurrentPosition(), playerManager.getDuration());
                    overlayManager.adjustScrub(delta, playerManager.getDuration());
                    return true;
                }

                // Focus is on another control; reset auto-hide timer and let it traverse
                overlayManager.resetAutoHideTimer();
                return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The user explicitly exited; never silently restore the interrupted VOD
        // request when the activity next surfaces.
        interruptedVodRequest = null;
        // Probe mode has no overlays to close.
        if (overlayManager == null) {
            super.onBackPressed();
            return;
        }

        // Back closes one layer at a time in a fixed order: diagnostics, track picker, source
        // picker, error, next-episode prompt, channel list (category menu first), scrub, VOD
        // controls, live bar. It leaves only when nothing is open.
        if (overlayManager.isDiagnosticsVisible()) {
            overlayManager.hideDiagnostics();
        } else if (overlayManager.isTrackPickerVisible()) {
            overlayManager.hideTrackPicker();
        } else if (overlayManager.isSourcePickerVisible()) {
            overlayManager.hideSourcePicker();
            // If nothing is playing, close the activity so the spinner does not
            // persist after closing the source picker dialog.
            if (activeMode == PlaybackMode.VOD && (playerManager == null || !playerManager.isPlaying())) {
                finish();
            }
        } else if (overlayManager.isErrorVisible()) {
            overlayManager.hideError();
            if (activeMode == PlaybackMode.VOD) {
                // VOD playback has already failed; close the player.
                finish();
            } else if (activeMode == PlaybackMode.LIVE) {
                loadCuratedCatalogAsync();
                overlayManager.showChannelOverlay(currentChannel);
            }
        } else if (overlayManager.isNextEpisodeVisible()) {
            // Backing out of the prompt counts as dismissal, so this item will not auto-advance.
            nextEpisodeDismissed = true;
            cancelNextEpisodeCountdown(true);
        } else if (overlayManager.isChannelOverlayVisible()) {
            if (overlayManager.isCategoryMenuOpen()) {
                overlayManager.closeCategoryMenu(true);
            } else {
                overlayManager.hideChannelOverlay();
            }
        } else if (overlayManager.isScrubbing()) {
            overlayManager.cancelScrub(playerManager);
        } else if (overlayManager.isVodControlsVisible()) {
            overlayManager.hideVodControls();
        } else if (overlayManager.isLiveBarVisible()) {
            overlayManager.hideLiveBar();
        } else {
            // Live mode finishes directly; VOD uses the framework's back handling.
            if (activeMode == PlaybackMode.LIVE) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void finish() {
        // A finishing activity must never restore an interrupted request.
        interruptedVodRequest = null;
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The EPG listener stays registered only while the activity is visible.
        EpgRepository.getInstance(this).addListener(epgListener);
        // Restore a VOD request whose source was being resolved when the
        // activity was last backgrounded.  The pending getStreamsAsync callback
        // was cancelled in onStop, so the request must be re-launched explicitly.
        if (!isFinishing() && !isDestroyed() && interruptedVodRequest != null) {
            // The field is cleared before the checks, so a remembered request is retried at most
            // once.
            PlaybackRequest reqToRestart = interruptedVodRequest;
            interruptedVodRequest = null;
            // Only restart if this request is still the one being viewed and
            // nothing is playing yet.
            if (activeMode == PlaybackMode.VOD
                    && activeRequest != null
                    && activeRequest.equals(reqToRestart)
                    && activeRequest.getSource() == null
                    && (playerManager == null
                    || (!playerManager.isPlaying() && playerManager.getCurrentRequest() == null))) {
                // startVodPlayback runs again with the same object, finds no source and resolves
                // again.
                startVodPlayback(activeRequest);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes whenever a request exists and the player is not playing, including an item the
        // user paused earlier.
        if (playerManager != null && activeRequest != null && !playerManager.isPlaying()) {
            playerManager.play();
        }
    }

    @Override
    protected void onPause() {
        // The countdown is cancelled first so it cannot fire while paused.
        cancelNextEpisodeCountdown(true);
        super.onPause();
        if (playerManager != null) {
            if (activeMode == PlaybackMode.VOD) {
                // A forced save stores the pause position regardless of the throttle.
                saveVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), true);
            }
            playerManager.pause();
        }
    }

    @Override
    protected void onStop() {
        // If the VOD source is still being resolved (token pending, request has
        // no source, player has nothing loaded) and the activity is not being
        // finished, remember the request so onStart can restart it.
        if (!isFinishing() && !isDestroyed()
                && activeMode == PlaybackMode.VOD
                && activeRequest != null
                && vodSourceToken != null
                && activeRequest.getSource() == null
                && (playerManager == null
                || (!playerManager.isPlaying() && playerManager.getCurrentRequest() == null))) {
            // This decision must come before cancelVodSourceWork below, which nulls the token the
            // condition depends on.
            interruptedVodRequest = activeRequest;
        } else {
            interruptedVodRequest = null;
        }
        cancelNextEpisodeCountdown(true);
        cancelVodSourceWork();
        super.onStop();
        EpgRepository.getInstance(this).removeListener(epgListener);
        if (activeMode == PlaybackMode.VOD && playerManager != null) {
            saveVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), true);
        }
        // Tune work is cancelled and the player paused; the player is not released until
        // onDestroy.
        if (liveTuneController != null) {
            liveTuneController.cancel();
        }
        if (playerManager != null) {
            playerManager.pause();
        }
    }

    @Override
    protected void onDestroy() {
        interruptedVodRequest = null;
        // Work that could post back to this activity is cancelled: prefetch, countdown and VOD
        // source lookup first, then, after super, the numeric dial, channel load and tune
        // controller.
        cancelNextEpisodePrefetch();
        cancelNextEpisodeCountdown(true);
        cancelVodSourceWork();
        super.onDestroy();
        // A digit dialled just before leaving must not tune after the player is released.
        handler.removeCallbacks(numericTuneRunnable);
        if (channelsLoadToken != null) {
            channelsLoadToken.cancel();
            channelsLoadToken = null;
        }
        if (liveTuneController != null) {
            liveTuneController.cancel();
        }
        if (scrubThumbnailProvider != null) {
            scrubThumbnailProvider.release();
            scrubThumbnailProvider = null;
        }
        // Progress is saved before release because the save reads position and duration from the
        // player manager.
        if (playerManager != null) {
            if (activeMode == PlaybackMode.VOD) {
                saveVodProgress(playerManager.getCurrentPosition(), playerManager.getDuration(), true);
            }
            playerManager.release();
            playerManager = null;
        }
        // shutdown accepts no new tasks but lets already queued progress and channel writes run to
        // completion.
        diskExecutor.shutdown();
    }
}
