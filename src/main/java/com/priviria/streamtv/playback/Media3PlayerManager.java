/*
 * Wraps one Media3 ExoPlayer for a TV app and reports its state to a PlaybackStateListener. The
 * buffer sizes, track limits and whether a MediaSession and progress loop run are all set by
 * preview mode. play(request) builds a per-request OkHttp client whose interceptor limits the
 * source headers to the stream's origin. A single-thread executor then probes the stream's
 * container type, and the result is posted back to the main looper, which builds the media source
 * and starts playback. A generation counter, bumped by play, stop, release and handoff, lets late
 * probe results be dropped. A live player can be detached with detachForHandoff and taken over by
 * another manager through tryAdoptHandoff, and decoder failures are retried by rebuilding the
 * player.
 */
package com.priviria.streamtv.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * After release() or a handoff the instance can be reused: the next play(request) sees isReleased
 * and builds a fresh player.
 */
public final class Media3PlayerManager {
    private static final String TAG = "Media3PlayerManager";

    /**
     * Set both by the network interceptor on every hop and on the OkHttpDataSource factory, so
     * probes and media loads send the same value.
     */
    private static final String USER_AGENT = "StreamTV/1.0 (Android TV; ExoPlayer)";

    /**
     * Full-screen buffering: playback starts once 2.5 s are buffered (5 s after a rebuffer), and
     * the buffer is kept between 15 and 30 s ahead.
     */
    private static final int MIN_BUFFER_MS = 15000;
    private static final int MAX_BUFFER_MS = 30000;
    private static final int BUFFER_FOR_PLAYBACK_MS = 2500;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;
    /**
     * Preview buffering is roughly a third to a half of the full-screen values, so a preview
     * fetches less data and starts sooner.
     */
    private static final int PREVIEW_MIN_BUFFER_MS = 5000;
    private static final int PREVIEW_MAX_BUFFER_MS = 10000;
    private static final int PREVIEW_BUFFER_FOR_PLAYBACK_MS = 1500;
    private static final int PREVIEW_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3000;

    /**
     * At most two player rebuilds per stream: the third decoder failure before a frame renders
     * reaches onError. The count resets in onRenderedFirstFrame.
     */
    private static final int MAX_DECODER_RECOVERIES = 2;

    /**
     * onError gets a user-facing message that has already been mapped, never the raw exception.
     * onProgress comes only from progressRunnable, once a second while playing.
     */
    public interface PlaybackStateListener {
        void onBuffering();
        void onPlaying();
        void onPaused();
        void onError(String userMessage);
        void onEnded();
        void onProgress(long currentMs, long durationMs);
        void onTracksChanged(Tracks tracks);
        void onVideoSizeChanged(int width, int height);
    }

    private final Context context;
    private final PlaybackStateListener listener;
    /**
     * Fixed per instance; chooses the buffer sizes and track caps, and whether initializePlayer
     * creates a MediaSession and starts the progress loop.
     */
    private final boolean previewMode;
    /**
     * Null while initialization is deferred, after release(), after detachForHandoff(), and
     * briefly inside restartAfterDecoderFailure.
     */
    private ExoPlayer player;
    /**
     * Probe results, progress ticks and the decoder retry are all run through this main-looper
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last request passed to play(request) or adopted; stop() keeps it. Decoder retries replay it,
     * and canHandoff checks its mode.
     */
    private com.priviria.streamtv.model.Models.PlaybackRequest currentRequest;
    /**
     * Also true before the first play when initialization was deferred, and after a handoff;
     * play(request) uses it to decide whether to build a new player.
     */
    private boolean isReleased = false;
    /**
     * One thread, so probes run one at a time in submission order. release() shuts it down, and
     * initializePlayer and adopt recreate it when needed.
     */
    private ExecutorService probeExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    // Bumped on every play/stop/release so stale probe results are ignored.
    private long currentPlayGeneration = 0;
    /**
     * Built around the current player. It is released, and a new one built, whenever the player is
     * replaced.
     */
    private MediaSession mediaSession;
    /**
     * Remembered so a player built later (lazy init, decoder restart, adoption) is bound to the
     * same view.
     */
    private PlayerView attachedPlayerView;
    /**
     * Preview caps are set on this selector; after adoption it points at the adopted player's
     * selector so applyFullscreenTrackParams lifts the right caps.
     */
    private androidx.media3.exoplayer.trackselection.DefaultTrackSelector trackSelector;
    /**
     * The most recently created listener, kept so detachForHandoff can remove it before giving the
     * player away.
     */
    private Player.Listener playerListener;

    /**
     * Player rebuilds since the last rendered frame; compared against MAX_DECODER_RECOVERIES.
     */
    private int decoderRecoveries = 0;

    /**
     * Set once the player has been handed off, so canHandoff refuses a second handoff until this
     * manager owns a player again.
     */
    private boolean handoffDetached = false;

    public Media3PlayerManager(Context context, PlaybackStateListener listener) {
        this(context, listener, false);
    }

    public Media3PlayerManager(Context context, PlaybackStateListener listener, boolean previewMode) {
        this(context, listener, previewMode, false);
    }

    /**
     * Only the application context is kept, so the manager holds no Activity. With deferInit
     * nothing is built until the first play(request).
     */
    public Media3PlayerManager(Context context, PlaybackStateListener listener,
                               boolean previewMode, boolean deferInit) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.previewMode = previewMode;
        if (deferInit) {
            // The player is created lazily on the first play(request).
            this.isReleased = true;
        } else {
            initializePlayer();
        }
    }

    /**
     * Does nothing while a player exists. Otherwise it builds load control, renderers, track
     * selector and player, then binds the view, session, progress loop and listener.
     */
    private void initializePlayer() {
        if (player != null) return;
        isReleased = false;
        // The new player is this manager's own, so it may be handed off again.
        handoffDetached = false;
        // release() may have shut the executor down; a new one lets play(request) probe again.
        if (probeExecutor == null || probeExecutor.isShutdown()) {
            probeExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }

        // With time prioritized over size, the buffer durations above win over the default byte
        // limit.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        previewMode ? PREVIEW_MIN_BUFFER_MS : MIN_BUFFER_MS,
                        previewMode ? PREVIEW_MAX_BUFFER_MS : MAX_BUFFER_MS,
                        previewMode ? PREVIEW_BUFFER_FOR_PLAYBACK_MS : BUFFER_FOR_PLAYBACK_MS,
                        previewMode ? PREVIEW_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS : BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // Extension renderers are off, so only platform MediaCodec decoders are used; decoder
        // fallback lets init try the next decoder when the first fails.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .setEnableDecoderFallback(true);

                androidx.media3.exoplayer.trackselection.DefaultTrackSelector trackSelector =
                new androidx.media3.exoplayer.trackselection.DefaultTrackSelector(context);
                // Below API 26 tracks beyond the reported decoder capabilities may still be
                // chosen. Non-seamless adaptiveness allows switching resolution even when the
                // decoder must be reset.
                androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters.Builder params =
                    trackSelector.buildUponParameters()
                    .setExceedRendererCapabilitiesIfNecessary(
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        .setAllowVideoNonSeamlessAdaptiveness(true);
                if (previewMode) {
                    // Keep previews light: cap at 720p and a low bitrate.
                    params.setMaxVideoSize(1280, 720)
                        .setMaxVideoBitrate(2_500_000);
                }
                trackSelector.setParameters(params);
                this.trackSelector = trackSelector;

                player = new ExoPlayer.Builder(context, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();

        // A view attached before the player existed gets the new player here.
        if (attachedPlayerView != null) {
            attachedPlayerView.setPlayer(player);
        }
        // Preview players made here get no MediaSession and no progress ticks, so onProgress does
        // not fire for them.
        if (!previewMode) {
            try {
                mediaSession = new MediaSession.Builder(context, player).build();
            } catch (Exception e) {
                Log.w(TAG, "Failed to create MediaSession", e);
            }
            // The loop reposts itself every second while a player exists and the manager is not
            // released.
            mainHandler.post(progressRunnable);
        }
        // Added last; createPlayerListener also records the instance in playerListener for later
        // removal.
        player.addListener(createPlayerListener());
    }

    /**
     * Works before or after the player exists. Passing null forgets the view but does not unbind
     * it from the current player.
     */
    public void attachPlayerView(PlayerView playerView) {
        this.attachedPlayerView = playerView;
        if (player != null && playerView != null) {
            playerView.setPlayer(player);
        }
    }

    /**
     * May return null; see the player field for when.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    public com.priviria.streamtv.model.Models.PlaybackRequest getCurrentRequest() {
        return currentRequest;
    }

    public boolean isReleased() {
        return isReleased;
    }

    /**
     * True only for a live request whose player is active: not IDLE and playing, READY or
     * BUFFERING. For example, an ENDED live stream that is not playing returns false.
     */
    public boolean canHandoff() {
        if (player == null || isReleased || handoffDetached || currentRequest == null) return false;
        if (currentRequest.getMode() != com.priviria.streamtv.model.Models.PlaybackMode.LIVE) return false;

        int state = player.getPlaybackState();
        return state != Player.STATE_IDLE
                && (player.isPlaying()
                    || state == Player.STATE_READY
                    || state == Player.STATE_BUFFERING);
    }

    /**
     * Gives up ownership without stopping or releasing the player, so playback continues; the
     * caller owns the returned player. Returns null when canHandoff() is false.
     */
    public ExoPlayer detachForHandoff() {
        if (!canHandoff()) return null;
        handoffDetached = true;
        // The bump makes a probe still in flight drop its result instead of preparing media.
        currentPlayGeneration++;
        // Stops progress ticks so this manager's listener no longer reports on a player it no
        // longer owns.
        mainHandler.removeCallbacks(progressRunnable);
        if (player != null && playerListener != null) {
            // The removal keeps the new owner's playback events from reaching this manager's
            // listener.
            player.removeListener(playerListener);
        }
        // The view reference is forgotten, so a player built later by this manager is not bound to
        // it.
        attachedPlayerView = null;
        if (mediaSession != null) {
            try { mediaSession.release(); } catch (Exception ignored) {}
            mediaSession = null;
        }
        ExoPlayer handedOff = player;
        player = null;
        // Marked released so the next play(request) builds a fresh player instead of touching the
        // handed-off one.
        isReleased = true;
        return handedOff;
    }

    /**
     * Only live requests can adopt. The handoff is looked up by content ref, and the request
     * stored with the handoff is preferred over the one passed in. Returns false when none is
     * waiting, so the caller can fall back to play(request).
     */
    public boolean tryAdoptHandoff(com.priviria.streamtv.model.Models.PlaybackRequest request) {
        if (!request.getMode().equals(com.priviria.streamtv.model.Models.PlaybackMode.LIVE)) return false;
        LivePlayerHandoff.Handoff handoff = LivePlayerHandoff.take(request.getContentRef());
        if (handoff == null) return false;
        adopt(handoff.getPlayer(), handoff.getRequest() != null ? handoff.getRequest() : request);
        return true;
    }

    /**
     * The adopted player is not stopped or re-prepared; it keeps its current stream and buffer, so
     * playback continues without reconnecting.
     */
    private void adopt(ExoPlayer adopted,
                       com.priviria.streamtv.model.Models.PlaybackRequest request) {

        // Any player and session this manager still owns are released before the adopted player
        // replaces them.
        if (mediaSession != null) {
            try { mediaSession.release(); } catch (Exception ignored) {}
            mediaSession = null;
        }
        // The identity check avoids releasing the very player being adopted.
        if (player != null && player != adopted) {
            try { player.release(); } catch (Exception ignored) {}
        }
        player = adopted;
        currentRequest = request;
        isReleased = false;
        handoffDetached = false;
        // Recreated so a later play(request) on this manager can still probe.
        if (probeExecutor == null || probeExecutor.isShutdown()) {
            probeExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }

        // The caps to lift are on the adopted player's own selector.
        if (adopted.getTrackSelector() instanceof androidx.media3.exoplayer.trackselection.DefaultTrackSelector) {
            trackSelector = (androidx.media3.exoplayer.trackselection.DefaultTrackSelector) adopted.getTrackSelector();
        }
        // Lifts the preview's 720p and 2.5 Mb/s caps so the adopted stream can switch up to
        // full-screen quality.
        applyFullscreenTrackParams();

        // A new listener from this manager; the previous owner removed its own in
        // detachForHandoff.
        player.addListener(createPlayerListener());
        if (attachedPlayerView != null) {
            attachedPlayerView.setPlayer(player);
        }
        try {
            // Unlike initializePlayer, a session is built here whatever the preview flag.
            mediaSession = new MediaSession.Builder(context, player).build();
        } catch (Exception e) {
            Log.w(TAG, "Failed to create MediaSession", e);
        }

        // Resumes playback if the adopted player was paused.
        player.setPlayWhenReady(true);
        // A loop that initializePlayer already started is dropped first, so only one runs.
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.post(progressRunnable);
        Log.i(TAG, "Adopted live player from preview handoff (no reconnect)");
    }

    /**
     * Integer.MAX_VALUE acts as no limit on size, bitrate and frame rate. Exceeding renderer
     * capabilities is turned off for the full-screen player.
     */
    private void applyFullscreenTrackParams() {
        if (trackSelector == null) return;
        androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters.Builder params =
                trackSelector.buildUponParameters()
                        .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE)
                        .setMaxVideoBitrate(Integer.MAX_VALUE)
                        .setMaxVideoFrameRate(Integer.MAX_VALUE)
                        .setExceedRendererCapabilitiesIfNecessary(false)
                        .setAllowVideoNonSeamlessAdaptiveness(true);
        trackSelector.setParameters(params);
    }

    /**
     * Maps ExoPlayer callbacks to the PlaybackStateListener. Each call makes a new instance and
     * overwrites playerListener.
     */
    private Player.Listener createPlayerListener() {
        playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // IDLE is not reported. A single start can reach onPlaying both here and from
                // onIsPlayingChanged.
                switch (state) {
                    case Player.STATE_BUFFERING:
                        listener.onBuffering();
                        break;
                    case Player.STATE_READY:
                        // READY without playback means playWhenReady is false or playback is
                        // suppressed, which is reported as paused.
                        if (player.isPlaying()) {
                            listener.onPlaying();
                        } else {
                            listener.onPaused();
                        }
                        break;
                    case Player.STATE_ENDED:
                        listener.onEnded();
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // A stop while buffering is not reported as paused because the state is not READY.
                if (isPlaying) {
                    listener.onPlaying();
                } else if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                    listener.onPaused();
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // A rebuild needs a decoder failure, remaining budget, a known request and a live
                // manager; for example the first two decoder errors rebuild, the third falls
                // through to onError.
                if (isDecoderFailure(error)
                        && decoderRecoveries < MAX_DECODER_RECOVERIES
                        && currentRequest != null && !isReleased) {
                    decoderRecoveries++;
                    Log.w(TAG, "Decoder failure, recreating player (attempt " + decoderRecoveries + ")");
                    // This releases the very player raising the callback, and the retry is posted,
                    // so play runs after this callback returns; the early return shows no error.
                    restartAfterDecoderFailure();
                    return;
                }
                // Only the mapped message reaches the listener; the full exception goes to the
                // log.
                String safeMessage = mapPlayerErrorMessage(error);
                Log.e(TAG, "Media3 Playback error: " + safeMessage, error);
                listener.onError(safeMessage);
            }

            @Override
            public void onRenderedFirstFrame() {
                    // Gives later failures a fresh recovery budget once a frame has actually
                    // rendered.
                    decoderRecoveries = 0;
                Log.i(TAG, "onRenderedFirstFrame: First video frame rendered successfully!");
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height);
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                // The loop only logs which video and audio tracks are selected; the listener
                // receives the full Tracks either way.
                boolean videoSelected = false;
                boolean audioSelected = false;
                for (Tracks.Group group : tracks.getGroups()) {
                    int type = group.getType();
                    for (int i = 0; i < group.length; i++) {
                        if (group.isTrackSelected(i)) {
                            Format f = group.getTrackFormat(i);
                            if (type == C.TRACK_TYPE_VIDEO) {
                                videoSelected = true;
                                Log.i(TAG, "Selected Track [VIDEO]: " + f.sampleMimeType
                                        + " (" + f.width + "x" + f.height + "), codecs=" + f.codecs);
                            } else if (type == C.TRACK_TYPE_AUDIO) {
                                audioSelected = true;
                                Log.i(TAG, "Selected Track [AUDIO]: " + f.sampleMimeType
                                        + ", lang=" + f.language);
                            }
                        }
                    }
                }
                Log.i(TAG, "Track selection summary: videoSelected=" + videoSelected
                        + ", audioSelected=" + audioSelected);
                listener.onTracksChanged(tracks);
            }
        };
        return playerListener;
    }

    /**
     * The generation bump drops any pending probe result. The player is kept for reuse, and
     * currentRequest is left as it was.
     */
    public void stop() {

        currentPlayGeneration++;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * Reuses an existing player by stopping it, clearing it and resetting speed to 1x; builds a
     * new one when the manager was released or deferred.
     */
    public void play(com.priviria.streamtv.model.Models.PlaybackRequest request) {
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.setPlaybackParameters(PlaybackParameters.DEFAULT);
        } else if (isReleased) {
            initializePlayer();
            if (player != null) {
                player.setPlaybackParameters(PlaybackParameters.DEFAULT);
            }
        }
        // The generation is captured after the bump. For example, play A gets 5 and play B gets 6,
        // so A's probe result, still carrying 5, is dropped on arrival.
        final long generation = ++currentPlayGeneration;
        currentRequest = request;

        com.priviria.streamtv.model.Models.StreamSource source = request.getSource();
        // currentRequest is already set even when the URL is rejected here.
        if (source == null || source.getUrl() == null || source.getUrl().trim().isEmpty()) {
            listener.onError("URL de reprodução inválida ou não informada.");
            return;
        }

        String rawUrl = source.getUrl().trim();

        // The origin is taken from the stream URL: scheme defaults to https, and the port defaults
        // to 443 for https and 80 otherwise. For example an http URL without a port gives port 80.
        // A string java.net.URI cannot parse is reported as invalid.
        final String originScheme;
        final String originHost;
        final int originPort;
        try {
            java.net.URI u = java.net.URI.create(rawUrl);
            originScheme = u.getScheme() != null ? u.getScheme().toLowerCase(Locale.ROOT) : "https";
            // With no host, no contacted URL can count as same origin, so source headers are never
            // added.
            originHost = u.getHost() != null ? u.getHost().toLowerCase(Locale.ROOT) : "";
            int p = u.getPort();
            originPort = p != -1 ? p :
                    ("https".equals(originScheme) ? 443 : 80);
        } catch (Exception e) {
            listener.onError("URL de reprodução inválida.");
            return;
        }
        // Read by the interceptor on every request, including the probe requests.
        final Map<String, String> sourceHeaders = source.getHeaders();

        // 8 s connect and read timeouts; redirects are followed, including ones between http and
        // https.
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .connectTimeout(8000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(8000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true);

        // Source headers are sent only to the original origin; redirects elsewhere get them stripped.
        // A network interceptor runs once per hop, including each redirect. The origin check
        // therefore applies to every URL actually contacted. Scheme, host and port must all match.
        okHttpBuilder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                Request currentRequest = chain.request();
                HttpUrl currentUrl = currentRequest.url();

                boolean isSameOrigin = currentUrl.scheme().equalsIgnoreCase(originScheme) &&
                                      currentUrl.host().equalsIgnoreCase(originHost) &&
                                      currentUrl.port() == originPort;

                Request.Builder requestBuilder = currentRequest.newBuilder();

                // Each entry with non-null key and value is set, replacing any header of the same
                // name already on the request.
                if (isSameOrigin && sourceHeaders != null && !sourceHeaders.isEmpty()) {
                    for (Map.Entry<String, String> header : sourceHeaders.entrySet()) {
                        if (header.getKey() != null && header.getValue() != null) {
                            requestBuilder.header(header.getKey(), header.getValue());
                        }
                    }
                } else if (!isSameOrigin && sourceHeaders != null) {

                    for (String key : sourceHeaders.keySet()) {
                        if (key != null) {
                            requestBuilder.removeHeader(key);
                        }
                    }
                }

                // Set last, so it overrides any User-Agent supplied in the source headers.
                requestBuilder.header("User-Agent", USER_AGENT);
                return chain.proceed(requestBuilder.build());
            }
        });

        // One client per play call, shared by the probe requests and media loading, so both pass
        // through the interceptor.
        OkHttpClient okHttpClient = okHttpBuilder.build();

        // Media loads, including HLS playlists and segments, go through this OkHttp-backed
        // factory.
        DataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(USER_AGENT);

        // Reported before probing so the UI shows loading while the network probe runs.
        listener.onBuffering();
        probeAndPrepareMedia(generation, request, rawUrl, okHttpClient, httpDataSourceFactory);
    }

    /**
     * Runs on the probe executor. The MIME type comes from transport or extension, then the HEAD
     * Content-Type, then a ranged GET's Content-Type, then its first bytes. The result is posted
     * to the main looper.
     */
    private void probeAndPrepareMedia(final long generation,
                                      final com.priviria.streamtv.model.Models.PlaybackRequest request,
                                      final String rawUrl,
                                      final OkHttpClient okHttpClient,
                                      final DataSource.Factory httpDataSourceFactory) {
        probeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String resolvedMime = null;

                // A request without a source is treated as plain HTTPS.
                com.priviria.streamtv.model.Models.StreamTransport transport =
                        request.getSource() != null ? request.getSource().getTransport() : com.priviria.streamtv.model.Models.StreamTransport.HTTPS;
                String lowerUrl = rawUrl.toLowerCase(Locale.ROOT);

                boolean fromTransportOrExtension = false;
                // HLS is checked before DASH, and the extension match is a substring anywhere in
                // the URL, query included.
                if (transport == com.priviria.streamtv.model.Models.StreamTransport.HLS || lowerUrl.contains(".m3u8")) {
                    resolvedMime = MimeTypes.APPLICATION_M3U8;
                    fromTransportOrExtension = true;
                } else if (transport == com.priviria.streamtv.model.Models.StreamTransport.DASH || lowerUrl.contains(".mpd")) {
                    resolvedMime = MimeTypes.APPLICATION_MPD;
                    fromTransportOrExtension = true;
                }

                // The network is only contacted when neither transport nor extension decided the
                // type.
                if (!fromTransportOrExtension) {
                    try {
                        Request headReq = new Request.Builder()
                                .url(rawUrl)
                                .head()
                                .build();
                        // A non-2xx HEAD leaves the type unknown and falls through to the ranged
                        // GET; try-with-resources closes the response.
                        try (Response headResp = okHttpClient.newCall(headReq).execute()) {
                            if (headResp.isSuccessful()) {
                                String ct = headResp.header("Content-Type");
                                resolvedMime = detectMimeFromContentType(ct);
                            }
                        }

                        if (resolvedMime == null) {
                            // Fetch only the first bytes to sniff an HLS playlist header.
                            Request getReq = new Request.Builder()
                                    .url(rawUrl)
                                    .header("Range", "bytes=0-511")
                                    .get()
                                    .build();
                            try (Response getResp = okHttpClient.newCall(getReq).execute()) {
                                if (getResp.isSuccessful()) {
                                    String ct = getResp.header("Content-Type");
                                    resolvedMime = detectMimeFromContentType(ct);
                                    if (resolvedMime == null && getResp.body() != null) {
                                        // Only the first bytes are read: a server that ignores
                                        // the range may send an endless stream.
                                        byte[] peek = getResp.peekBody(64).bytes();
                                        // "#EXTM3U" is the first line of every HLS playlist, so a
                                        // match marks the stream as HLS.
                                        String head = new String(peek, 0, Math.min(peek.length, 64),
                                                java.nio.charset.StandardCharsets.UTF_8);
                                        if (head.startsWith("#EXTM3U")) {
                                            resolvedMime = MimeTypes.APPLICATION_M3U8;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (java.io.IOException e) {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation != currentPlayGeneration) return;
                                String msg = mapIOExceptionMessage(e);
                                listener.onError(msg);
                            }
                        });
                        return;
                    } catch (Exception ignored) {

                    }
                }

                // Handed to the main looper; the generation check drops it if play, stop, release
                // or handoff happened meanwhile.
                final String finalMime = resolvedMime;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != currentPlayGeneration) return;
                        preparePlayerWithMime(request, rawUrl, finalMime, httpDataSourceFactory);
                    }
                });
            }
        });
    }

    /**
     * Runs on the main looper. It returns without effect if the player was released or handed off
     * after probing.
     */
    private void preparePlayerWithMime(com.priviria.streamtv.model.Models.PlaybackRequest request,
                                      String rawUrl,
                                      String resolvedMime,
                                      DataSource.Factory httpDataSourceFactory) {
        if (player == null || isReleased) return;

        Uri mediaUri = Uri.parse(rawUrl);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(mediaUri);

        String effectiveMime = resolvedMime;
        if (effectiveMime != null) {
            mediaItemBuilder.setMimeType(effectiveMime);
        } else {
            com.priviria.streamtv.model.Models.StreamTransport transport =
                    request.getSource() != null ? request.getSource().getTransport() : com.priviria.streamtv.model.Models.StreamTransport.HTTPS;
            String lowerUrl = rawUrl.toLowerCase(Locale.ROOT);
            if (transport == com.priviria.streamtv.model.Models.StreamTransport.HLS || lowerUrl.contains(".m3u8")) {
                effectiveMime = MimeTypes.APPLICATION_M3U8;
                mediaItemBuilder.setMimeType(effectiveMime);
            } else if (transport == com.priviria.streamtv.model.Models.StreamTransport.DASH || lowerUrl.contains(".mpd")) {
                effectiveMime = MimeTypes.APPLICATION_MPD;
                mediaItemBuilder.setMimeType(effectiveMime);
            }
        }

        // Subtitle entries with blank URLs are skipped. Each one is VTT unless its URL contains
        // ".srt", its language defaults to "und" and its label to "Legenda". Every entry is
        // flagged default.
        if (request.getSource() != null && request.getSource().getSubtitles() != null && !request.getSource().getSubtitles().isEmpty()) {
            List<MediaItem.SubtitleConfiguration> subtitleConfigs = new ArrayList<>();
            for (com.priviria.streamtv.model.Models.SubtitleSource sub : request.getSource().getSubtitles()) {
                if (sub.getUrl() != null && !sub.getUrl().trim().isEmpty()) {
                    String subMime = MimeTypes.TEXT_VTT;
                    String subUrl = sub.getUrl().toLowerCase(Locale.ROOT);
                    if (subUrl.contains(".srt")) {
                        subMime = MimeTypes.APPLICATION_SUBRIP;
                    }
                    MediaItem.SubtitleConfiguration subConfig = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub.getUrl()))
                            .setMimeType(subMime)
                            .setLanguage(sub.getLang() != null ? sub.getLang() : "und")
                            .setLabel(sub.getId() != null ? sub.getId() : "Legenda")
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build();
                    subtitleConfigs.add(subConfig);
                }
            }
            if (!subtitleConfigs.isEmpty()) {
                mediaItemBuilder.setSubtitleConfigurations(subtitleConfigs);
            }
        }

        MediaItem mediaItem = mediaItemBuilder.build();

        MediaSource mediaSource;

        // Chunkless preparation lets the HLS source prepare from the playlist without first
        // loading segments. The 100.0 coefficient lets a live playlist go without updating for 100
        // target durations before it counts as stuck, about 600 s with 6 s segments.
        if (MimeTypes.APPLICATION_M3U8.equals(effectiveMime)) {
            mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .setPlaylistTrackerFactory((dataSourceFactory, loadErrorHandlingPolicy, playlistParserFactory, cmcdConfiguration) ->
                            new DefaultHlsPlaylistTracker(
                                    dataSourceFactory, loadErrorHandlingPolicy, playlistParserFactory, cmcdConfiguration, 100.0))
                    .createMediaSource(mediaItem);
        } else {

            // Everything else, DASH and progressive included, goes through
            // DefaultMediaSourceFactory with the same OkHttp data source.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(httpDataSourceFactory);
            mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        }

        // Rebinds the view when it shows another player, for example after a decoder restart.
        if (attachedPlayerView != null && attachedPlayerView.getPlayer() != player) {
            attachedPlayerView.setPlayer(player);
        }

        player.setMediaSource(mediaSource);
        // Only VOD with a positive start position seeks; the seek comes before prepare so loading
        // begins at that point.
        if (request.getMode() == com.priviria.streamtv.model.Models.PlaybackMode.VOD && request.getStartPositionMs() > 0) {
            player.seekTo(request.getStartPositionMs());
        }
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Matches by substring after lowercasing, so parameters such as charset do not matter. For
     * example "Application/X-MpegURL; charset=utf-8" gives HLS. Only HLS, DASH and MP4 are
     * recognised; anything else returns null.
     */
    private static String detectMimeFromContentType(String contentType) {
        if (contentType == null) return null;
        String ct = contentType.toLowerCase(Locale.ROOT);
        if (ct.contains("application/vnd.apple.mpegurl")
                || ct.contains("application/x-mpegurl")
                || ct.contains("audio/x-mpegurl")
                || ct.contains("audio/mpegurl")) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if (ct.contains("application/dash+xml")) {
            return MimeTypes.APPLICATION_MPD;
        }
        if (ct.contains("video/mp4")) {
            return MimeTypes.VIDEO_MP4;
        }
        return null;
    }

    /**
     * Cleartext or downgrade markers in the message or the exception class name give the fixed
     * cleartext message. Any other message is passed through UrlSanitizer.sanitize before being
     * shown.
     */
    private static String mapIOExceptionMessage(java.io.IOException e) {
        String msg = e.getMessage() != null ? e.getMessage() : "";
        if (msg.contains("HTTPS_TO_HTTP_DOWNGRADE_BLOCKED")
                || msg.contains("Cleartext")
                || msg.contains("cleartext")
                || msg.contains("CLEARTEXT")
                || msg.contains("pfsv.io")
                || msg.contains("not permitted by network security policy")
                || e.getClass().getName().contains("CleartextNotPermitted")) {
            return "Esta fonte redireciona para HTTP não criptografado (bloqueado por segurança). Escolha outra fonte.";
        }
        return "Falha ao conectar à fonte de reprodução: " + com.priviria.streamtv.addons.UrlSanitizer.sanitize(msg);
    }

    /**
     * Walks the cause chain from the outermost exception; the first level that matches decides. At
     * each level the cleartext checks run before the decoder check, and any IllegalStateException
     * in the chain maps to the decoder message.
     */
    private static String mapPlayerErrorMessage(PlaybackException error) {

        Throwable cur = error;
        while (cur != null) {
            String msg = cur.getMessage();
            if (msg != null) {
                if (msg.contains("HTTPS_TO_HTTP_DOWNGRADE_BLOCKED")
                        || msg.contains("Cleartext")
                        || msg.contains("cleartext")
                        || msg.contains("CLEARTEXT")
                        || msg.contains("pfsv.io")
                        || msg.contains("not permitted by network security policy")) {
                    return "Esta fonte redireciona para HTTP não criptografado (bloqueado por segurança). Escolha outra fonte.";
                }
                if (msg.contains("MediaCodecVideoRenderer")
                        || msg.contains("MediaCodec")
                        || cur instanceof IllegalStateException) {
                    return "Erro no decodificador de vídeo (MediaCodec). Tente novamente ou selecione outra fonte.";
                }
            }

            if (cur.getClass().getName().contains("CleartextNotPermitted")) {
                return "Esta fonte redireciona para HTTP não criptografado (bloqueado por segurança). Escolha outra fonte.";
            }
            cur = cur.getCause();
        }
        return "Erro durante a reprodução do vídeo. Tente novamente ou escolha outra fonte.";
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void play() {
        if (player != null) {
            player.play();
        }
    }

    /**
     * A player paused or still buffering is not playing, so play() is called.
     */
    public void togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            // Negative positions are clamped to 0.
            player.seekTo(Math.max(0, positionMs));
        }
    }

    /**
     * Clamped to 0 and, when the duration is known, to the duration. For example position 50000,
     * offset +30000 and duration 60000 seek to 60000; while the duration is unset only the lower
     * clamp applies.
     */
    public void seekRelative(long offsetMs) {
        if (player != null) {
            long newPos = Math.max(0, player.getCurrentPosition() + offsetMs);
            if (player.getDuration() > 0) {
                newPos = Math.min(newPos, player.getDuration());
            }
            player.seekTo(newPos);
        }
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Returns 0 with no player; otherwise ExoPlayer's value, which is C.TIME_UNSET while unknown.
     */
    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * play(request) resets the speed to default, so a speed set here lasts only for the current
     * stream.
     */
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    public float getPlaybackSpeed() {
        if (player != null) {
            return player.getPlaybackParameters().speed;
        }
        return 1.0f;
    }

    /**
     * The seekable live window is the current timeline window's duration, counted only when the
     * window is seekable and the duration known and positive. An empty timeline or any exception
     * gives 0.
     */
    public long getLiveSeekableWindowMs() {
        if (player == null) return 0;
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) return 0;

        Timeline.Window window = new Timeline.Window();
        try {
            timeline.getWindow(player.getCurrentMediaItemIndex(), window);
            if (!window.isSeekable) return 0;
            long durationMs = window.getDurationMs();
            if (durationMs != C.TIME_UNSET && durationMs > 0) {
                return durationMs;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    public boolean isLiveSeekable() {
        // A window of at least 60 s counts as seekable; for example a 45 s window returns false.
        return getLiveSeekableWindowMs() >= 60_000;
    }

    public void seekToDefaultPosition() {
        if (player != null) {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Returns 0 when the offset is unknown or not positive, including for non-live streams.
     */
    public long getCurrentLiveOffsetMs() {
        if (player != null) {
            long offset = player.getCurrentLiveOffset();
            if (offset != C.TIME_UNSET && offset > 0) {
                return offset;
            }
        }
        return 0;
    }

    /**
     * Prefers the rendered video size and falls back to the selected format's dimensions; "N/D"
     * when neither is known.
     */
    public String getVideoResolutionSummary() {
        if (player == null) return "N/D";
        VideoSize vs = player.getVideoSize();
        if (vs.width > 0 && vs.height > 0) {
            return vs.width + "x" + vs.height;
        }
        Format f = player.getVideoFormat();
        if (f != null && f.width > 0 && f.height > 0) {
            return f.width + "x" + f.height;
        }
        return "N/D";
    }

    /**
     * Gives "mime (codecs)", or whichever of the two is present, else "N/D".
     */
    public String getVideoFormatSummary() {
        if (player == null) return "N/D";
        Format f = player.getVideoFormat();
        if (f == null) return "N/D";
        StringBuilder sb = new StringBuilder();
        if (f.sampleMimeType != null) sb.append(f.sampleMimeType);
        if (f.codecs != null && !f.codecs.isEmpty()) {
            if (sb.length() > 0) sb.append(" (").append(f.codecs).append(")");
            else sb.append(f.codecs);
        }
        return sb.length() > 0 ? sb.toString() : "N/D";
    }

    /**
     * Uses dropped output buffers from the video decoder counters; they are null while no video
     * decoder is enabled, giving 0.
     */
    public int getDroppedFramesCount() {
        if (player == null) return 0;
        try {
            androidx.media3.exoplayer.DecoderCounters counters = player.getVideoDecoderCounters();
            if (counters != null) {
                return counters.droppedBufferCount;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Reads the shared singleton bandwidth meter. For example 4200000 b/s becomes "4,2 Mb/s
     * (estimativa)", with the decimal point turned into a comma.
     */
    public String getBandwidthEstimateSummary() {
        try {
            DefaultBandwidthMeter bwm = DefaultBandwidthMeter.getSingletonInstance(context);
            long bitrate = bwm.getBitrateEstimate();
            if (bitrate > 0 && bitrate != C.TIME_UNSET) {
                return String.format(Locale.ROOT, "%.1f Mb/s (estimativa)",
                        (double) bitrate / 1_000_000).replace('.', ',');
            }
        } catch (Exception ignored) {}
        return "Calculando... (estimativa)";
    }

    /**
     * A decoder failure is either one of the two decoder error codes or a MediaCodec decoder
     * exception class anywhere in the cause chain.
     */
    private static boolean isDecoderFailure(PlaybackException error) {
        int code = error.errorCode;
        if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return true;
        }

        Throwable cur = error;
        while (cur != null) {
            String name = cur.getClass().getName();
            if (name.contains("MediaCodecDecoderException")
                    || name.contains("MediaCodecVideoDecoderException")) {
                return true;
            }
            cur = cur.getCause();
        }
        return false;
    }

    /**
     * The request is saved before teardown, the session and player are released, and a new player
     * is built. decoderRecoveries is left unchanged, so the cap holds across rebuilds.
     */
    private void restartAfterDecoderFailure() {

        final com.priviria.streamtv.model.Models.PlaybackRequest retry = currentRequest;
        mainHandler.removeCallbacks(progressRunnable);
        if (mediaSession != null) {
            try { mediaSession.release(); } catch (Exception ignored) {}
            mediaSession = null;
        }

        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        // initializePlayer restarts the progress loop for full-screen players; the removeCallbacks
        // above keeps only one loop running.
        initializePlayer();
        // play is posted rather than called so it runs after the failing player's callback has
        // returned, and is skipped if the manager was released meanwhile.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isReleased && retry != null) {
                    play(retry);
                }
            }
        });
    }

    /**
     * shutdownNow interrupts a probe in flight, and the generation bump drops any result already
     * queued. The view is unbound before the player is released; a later play(request) can build a
     * new player.
     */
    public void release() {
        isReleased = true;
        currentPlayGeneration++;
        mainHandler.removeCallbacks(progressRunnable);
        if (probeExecutor != null && !probeExecutor.isShutdown()) {
            probeExecutor.shutdownNow();
        }
        if (mediaSession != null) {
            try { mediaSession.release(); } catch (Exception ignored) {}
            mediaSession = null;
        }
        if (attachedPlayerView != null) {
            attachedPlayerView.setPlayer(null);
        }
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }
    }

    /**
     * Reports position and duration once a second while playing, clamped to at least 0, so an
     * unknown duration is reported as 0. It stops rescheduling once the player is gone or
     * released; initializePlayer and adopt start it again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && !isReleased && player.isPlaying()) {
                long pos = Math.max(0, player.getCurrentPosition());
                long dur = Math.max(0, player.getDuration());
                listener.onProgress(pos, dur);
            }
            if (player != null && !isReleased) {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    private static String extractHost(String url) {
        try {
            return java.net.URI.create(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }
}
