/*
 * Drives a small live-TV preview that follows the channel focused in a list. onChannelFocused
 * updates the metadata strip at once but starts playback only after a 700 ms debounce. Every focus
 * change, stop or handoff bumps previewGeneration so that late runnables are discarded. A
 * LiveTuneController resolves the channel and, at BUFFERING, its listener hands the request to a
 * Media3PlayerManager, whose playing and error events are reported back to the tune controller.
 * Lifecycle calls toggle isActive and release everything while inactive. detachForHandoff instead
 * passes the built ExoPlayer and its request to LivePlayerHandoff for a fullscreen player to take
 * over.
 */
package com.priviria.streamtv.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.UrlSanitizer;
import com.priviria.streamtv.epg.EpgNowNext;
import com.priviria.streamtv.epg.EpgRepository;
import com.priviria.streamtv.model.ChannelNames;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.LivePlayerHandoff;
import com.priviria.streamtv.playback.LiveTuneController;
import com.priviria.streamtv.playback.Media3PlayerManager;
import com.priviria.streamtv.store.ChannelStore;

import java.util.List;

public final class LivePreviewController {
    /**
     * Quick scrolling across several channels within 700 ms cancels each earlier post, so only the
     * last focused channel is tuned.
     */
    private static final long DEBOUNCE_MS = 700;

    private final Context context;
    private final AddonRepository repository;
    private final ChannelStore channelStore;
    /**
     * The debounce runs on the main looper, so startPreview and the view updates run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AspectRatioFrameLayout previewCard;
    private PlayerView playerView;
    private ProgressBar progressPreview;
    private TextView textPreviewError;
    private View btnFullscreen;

    private ImageView imgStripLogo;
    private TextView textStripName;
    private TextView textStripNow;
    private TextView textStripLive;

    private Media3PlayerManager previewPlayerManager;
    private LiveTuneController previewTuneController;

    private Models.Channel focusedChannel;
    /**
     * Token checked by the debounce runnable and startPreview. Example: focus A sets 5 and B sets
     * 6 within the delay; A's runnable is removed, and even if it ran, 5 != 6 makes it return.
     */
    private long previewGeneration = 0;
    private Runnable pendingDebounceRunnable;
    private boolean isActive = false;
    /**
     * Set by detachForHandoff so that a later stopAndReleasePlayer leaves the PlayerView's player
     * in place; cleared when the next preview starts.
     */
    private boolean handoffInFlight = false;

    public interface OnPreviewChannelChangedListener {
        void onPreviewChannelChanged(Models.Channel channel);
    }
    private OnPreviewChannelChangedListener channelChangedListener;


    public interface OnPreviewFullscreenListener {
        void onFullscreenRequested(Models.Channel channel);
    }
    private final OnPreviewFullscreenListener fullscreenListener;

    public LivePreviewController(
            Context context,
            AddonRepository repository,
            ChannelStore channelStore,
            View rootView,
            OnPreviewFullscreenListener fullscreenListener) {
        // Keeps the application context so the long-lived handler and player do not hold an
        // activity.
        this.context = context.getApplicationContext();
        this.repository = repository;
        this.channelStore = channelStore;
        this.fullscreenListener = fullscreenListener;

        // Every view is looked up optionally and null-checked wherever it is used, so layouts
        // without some of these ids still work.
        previewCard = rootView.findViewById(R.id.layout_live_preview_container);
        // Fixed 16:9 aspect for the mini-preview, independent of the content.
        if (previewCard != null) {
            previewCard.setAspectRatio(16f / 9f);
            TvFocusHelper.attachFocusScale(previewCard);
            previewCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerFullscreen();
                }
            });

        }
        playerView = rootView.findViewById(R.id.player_view_live_preview);
        progressPreview = rootView.findViewById(R.id.progress_live_preview);
        textPreviewError = rootView.findViewById(R.id.text_live_preview_error);
        btnFullscreen = rootView.findViewById(R.id.btn_live_preview_fullscreen);

        // Pré-visualização strip
        imgStripLogo = rootView.findViewById(R.id.img_preview_strip_logo);
        textStripName = rootView.findViewById(R.id.text_preview_strip_name);
        textStripNow = rootView.findViewById(R.id.text_preview_strip_now);
        textStripLive = rootView.findViewById(R.id.text_preview_strip_live);


        if (btnFullscreen != null) {
            btnFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerFullscreen();
                }
            });

        }
    }

    public View getPreviewCard() {
        return previewCard;
    }

    public void setOnPreviewChannelChangedListener(OnPreviewChannelChangedListener listener) {
        this.channelChangedListener = listener;
    }

    /**
     * Does nothing until some channel has been focused or set.
     */
    private void triggerFullscreen() {
        if (fullscreenListener != null && focusedChannel != null) {
            fullscreenListener.onFullscreenRequested(focusedChannel);
        }
    }

    /**
     * Metadata updates immediately even while inactive. The pending post is cancelled and the
     * generation bumped before the checks, so a null channel or an inactive state also stops any
     * running preview. The runnable checks gen and isActive again because either may change during
     * the delay.
     */
    public void onChannelFocused(Models.Channel channel, int position) {
        focusedChannel = channel;
        updateMetadata(channel);

        if (pendingDebounceRunnable != null) {
            mainHandler.removeCallbacks(pendingDebounceRunnable);
            pendingDebounceRunnable = null;
        }

        previewGeneration++;
        final long gen = previewGeneration;

        if (channel == null || !isActive) {
            stopAndReleasePlayer();
            return;
        }

        pendingDebounceRunnable = new Runnable() {
            @Override
            public void run() {
                if (gen != previewGeneration || !isActive) return;
                startPreview(channel, gen);
            }
        };
        mainHandler.postDelayed(pendingDebounceRunnable, DEBOUNCE_MS);
    }

    /**
     * A null channel blanks the strip and shows the placeholder logo. Otherwise the cleaned name,
     * a 140x90 logo and the current EPG programme are shown, and the live badge appears only when
     * the current programme has a non-blank title.
     */
    public void updateMetadata(Models.Channel channel) {

        if (channel == null) {
            if (textStripName != null) textStripName.setText("");
            if (textStripNow != null) { textStripNow.setText(""); textStripNow.setVisibility(View.GONE); }
            if (textStripLive != null) textStripLive.setVisibility(View.GONE);
            if (imgStripLogo != null) imgStripLogo.setImageResource(R.drawable.placeholder_channel);
            return;
        }

        if (textStripName != null) textStripName.setText(ChannelNames.cleanName(channel.getName()));
        if (imgStripLogo != null) ImageLoader.getInstance().load(channel.getLogoUrl(), imgStripLogo, R.drawable.placeholder_channel, 140, 90);

        EpgNowNext nowNext = EpgRepository.getInstance(context).lookup(channel, System.currentTimeMillis());
        boolean hasNow = nowNext != null && nowNext.current != null
                && nowNext.current.title != null && !nowNext.current.title.trim().isEmpty();

        if (textStripNow != null) {
            textStripNow.setText(hasNow ? nowNext.current.title : "");
            textStripNow.setVisibility(hasNow ? View.VISIBLE : View.GONE);
        }
        if (textStripLive != null) {
            textStripLive.setVisibility(hasNow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checked again because the method is also reachable right after the runnable's own check.
     * Clearing handoffInFlight returns the PlayerView to the preview. The listener fires only when
     * playback actually starts, not on every focus.
     */
    private void startPreview(Models.Channel channel, final long gen) {
        if (gen != previewGeneration || !isActive) return;

        handoffInFlight = false;
        if (channelChangedListener != null) channelChangedListener.onPreviewChannelChanged(channel);

        if (progressPreview != null) progressPreview.setVisibility(View.VISIBLE);
        if (textPreviewError != null) textPreviewError.setVisibility(View.GONE);

        ensurePlayerInitialized();
        ensureTuneControllerInitialized();
        previewTuneController.tune(channel);
    }

    /**
     * Reuses a live manager; a released one is released again, dropped and rebuilt.
     */
    private void ensurePlayerInitialized() {
        if (previewPlayerManager != null && !previewPlayerManager.isReleased()) return;
        if (previewPlayerManager != null) {
            previewPlayerManager.release();
            previewPlayerManager = null;
        }
        previewPlayerManager = new Media3PlayerManager(context, new Media3PlayerManager.PlaybackStateListener() {
            @Override
            public void onBuffering() {
                // Each callback checks isActive, so player events arriving after a pause or tab
                // switch leave the UI alone.
                if (!isActive) return;
                if (progressPreview != null) {
                    progressPreview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlaying() {
                if (!isActive) return;
                if (progressPreview != null) {
                    progressPreview.setVisibility(View.GONE);
                }
                if (textPreviewError != null) {
                    textPreviewError.setVisibility(View.GONE);
                }
                if (previewTuneController != null) {
                    // Reports with the tune controller's current generation, tying player events
                    // to the latest tune.
                    previewTuneController.notifyPlaybackPlaying(previewTuneController.getCurrentGeneration());
                }
            }

            @Override
            public void onPaused() {}

            @Override
            public void onEnded() {
                if (!isActive) return;
                if (progressPreview != null) {
                    progressPreview.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String sanitizedError) {
                if (!isActive) return;
                if (progressPreview != null) {
                    progressPreview.setVisibility(View.GONE);
                }
                if (textPreviewError != null) {
                    textPreviewError.setVisibility(View.VISIBLE);
                    textPreviewError.setText(sanitizedError);
                }
                if (previewTuneController != null) {
                    previewTuneController.notifyPlaybackError(previewTuneController.getCurrentGeneration(), sanitizedError);
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {}

            @Override
            public void onTracksChanged(Tracks tracks) {}

            @Override
            public void onProgress(long currentPositionMs, long bufferedPositionMs) {}
        }, true);

        // The new player is bound to the preview surface here; the handoff path skips this because
        // it clears the manager instead of releasing it.
        if (playerView != null) {
            previewPlayerManager.attachPlayerView(playerView);
        }
    }

    private void ensureTuneControllerInitialized() {
        if (previewTuneController != null) return;
        // Created once and reused for every channel, so its listener is the one place that moves
        // the preview between tune states.
        previewTuneController = new LiveTuneController(repository, channelStore, new LiveTuneController.TuneListener() {
            @Override
            public void onTuneStateChanged(Models.TuneState state) {
                // Ignores states from superseded tunes and any state that arrives while inactive.
                if (!isActive || state.getGeneration() != previewTuneController.getCurrentGeneration()) return;

                switch (state.getStatus()) {
                    case RESOLVING:
                        if (progressPreview != null) progressPreview.setVisibility(View.VISIBLE);
                        if (textPreviewError != null) textPreviewError.setVisibility(View.GONE);
                        break;
                    case BUFFERING:
                        if (progressPreview != null) progressPreview.setVisibility(View.VISIBLE);
                        if (textPreviewError != null) textPreviewError.setVisibility(View.GONE);
                        // BUFFERING is the only state that starts the player, using the resolved
                        // request; RESOLVING only shows progress.
                        if (state.getRequest() != null && previewPlayerManager != null) {
                            previewPlayerManager.play(state.getRequest());
                        }
                        break;
                    case PLAYING:
                        if (progressPreview != null) progressPreview.setVisibility(View.GONE);
                        if (textPreviewError != null) textPreviewError.setVisibility(View.GONE);
                        break;
                    case ERROR:
                        if (progressPreview != null) progressPreview.setVisibility(View.GONE);
                        if (textPreviewError != null) {
                            textPreviewError.setVisibility(View.VISIBLE);
                            // Tune error text goes through UrlSanitizer before display, with a
                            // fixed message when there is none.
                            String error = state.getErrorMessage() != null
                                    ? UrlSanitizer.sanitize(state.getErrorMessage())
                                    : "Falha ao carregar transmissão.";
                            textPreviewError.setText(error);
                        }
                        break;
                    default:
                        break;
                }
            }

            // The preview ignores missing preferred sources and unsupported transports.
            @Override
            public void onPreferredSourceMissing(long generation, Models.Channel channel, List<Models.StreamSource> availableSources) {}

            @Override
            public void onUnsupportedTransport(long generation, Models.Channel channel, Models.StreamSource unsupportedPrimary) {}
        });
    }

    /**
     * Returns false and leaves the preview as it was when there is no manager or it yields no
     * player. On success the request is captured before detaching, and the manager reference is
     * dropped without release because the player now belongs to LivePlayerHandoff. Pending
     * debounce and tune work are cancelled so nothing restarts the preview behind the fullscreen
     * player.
     */
    public boolean detachForHandoff() {
        if (previewPlayerManager == null) {
            return false;
        }
        Models.PlaybackRequest pendingRequest = previewPlayerManager.getCurrentRequest();
        ExoPlayer preBuiltPlayer = previewPlayerManager.detachForHandoff();
        if (preBuiltPlayer == null) {
            return false;
        }
        LivePlayerHandoff.offer(preBuiltPlayer, pendingRequest);
        previewPlayerManager = null;
        handoffInFlight = true;
        previewGeneration++;
        if (pendingDebounceRunnable != null) {
            mainHandler.removeCallbacks(pendingDebounceRunnable);
            pendingDebounceRunnable = null;
        }
        if (previewTuneController != null) {
            previewTuneController.cancel();
        }
        if (progressPreview != null) {
            progressPreview.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Bumps the generation first so any runnable or callback that runs during teardown is already
     * stale. It is safe to call repeatedly because every step is null-checked.
     */
    public void stopAndReleasePlayer() {
        previewGeneration++;
        if (pendingDebounceRunnable != null) {
            mainHandler.removeCallbacks(pendingDebounceRunnable);
            pendingDebounceRunnable = null;
        }
        if (previewTuneController != null) {
            previewTuneController.cancel();
        }
        if (previewPlayerManager != null) {
            previewPlayerManager.release();
            previewPlayerManager = null;
        }
        // While a handoff is in flight, the PlayerView keeps its player.
        if (playerView != null && !handoffInFlight) {
            playerView.setPlayer(null);
        }
        if (progressPreview != null) {
            progressPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Same as onResume: reactivates and replays the remembered channel through the normal
     * debounce.
     */
    public void onTabActive() {
        isActive = true;
        if (focusedChannel != null) {
            onChannelFocused(focusedChannel, -1);
        }
    }

    public void onTabInactive() {
        isActive = false;
        stopAndReleasePlayer();
    }

    public void onResume() {
        isActive = true;
        if (focusedChannel != null) {
            onChannelFocused(focusedChannel, -1);
        }
    }

    public void onPause() {
        isActive = false;
        stopAndReleasePlayer();
    }

    /**
     * Also drops the tune controller, so a later start builds a fresh one.
     */
    public void onDestroy() {
        isActive = false;
        stopAndReleasePlayer();
        previewTuneController = null;
    }

    public Models.Channel getFocusedChannel() {
        return focusedChannel;
    }

    /**
     * Prefers the player's current request, then the tune controller's latest request; either must
     * match contentRef and carry a source, otherwise null. contentRef must not be null.
     */
    public Models.StreamSource getActiveStreamSource(Models.ContentRef contentRef) {
        if (previewPlayerManager != null) {
            Models.PlaybackRequest req = previewPlayerManager.getCurrentRequest();
            if (req != null && contentRef.equals(req.getContentRef()) && req.getSource() != null) {
                return req.getSource();
            }
        }
        if (previewTuneController != null) {
            Models.TuneState state = previewTuneController.getCurrentState();
            if (state != null && state.getRequest() != null && contentRef.equals(state.getRequest().getContentRef())) {
                if (state.getRequest().getSource() != null) {
                    return state.getRequest().getSource();
                }
            }
        }
        return null;
    }

    /**
     * Null is ignored. The listener is notified at once and, if the tab is active, again from
     * startPreview after the debounce.
     */
    public void setInitialChannel(Models.Channel channel) {
        if (channel == null) return;
        this.focusedChannel = channel;
        updateMetadata(channel);
        if (channelChangedListener != null) {
            channelChangedListener.onPreviewChannelChanged(channel);
        }
        onChannelFocused(channel, 0);
    }
}
