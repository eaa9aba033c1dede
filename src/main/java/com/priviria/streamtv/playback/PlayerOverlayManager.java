/*
 * Drives the on-screen layers of an Android player activity: the live channel bar with its
 * now/next guide, the VOD controller with scrubbing previews, the side channel list with category
 * filtering, the source and track pickers, the error card, the next-episode card and a diagnostics
 * panel. The constructor looks up every view by id, so the activity's layout must already be set
 * when this class is built. Button clicks are forwarded to listener interfaces the host installs,
 * and repeating work (auto-hide, guide refresh, diagnostics, delayed spinner) runs as runnables on
 * one main-looper handler. Playback flags set by the host (playing, paused, buffering, scrubbing)
 * and the visibility of the overlays together decide whether the controls may auto-hide. Channel
 * data flows from setChannels into a full list, then through the selected category into the
 * displayed list that the channel adapter reads directly; favorite and category writes go to the
 * channel store off the UI thread.
 */
package com.priviria.streamtv.playback;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.live.LiveCatalogStore;
import com.priviria.streamtv.model.ChannelNames;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.ui.FormatHelper;
import com.priviria.streamtv.ui.ImageLoader;
import com.priviria.streamtv.ui.LogoRevealView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gerencia overlays do player:
 * - Lista lateral de categorias
 * - Lista vertical de canais
 * - Seletor de fontes
 * - Seletor de faixas
 * - Tela de erro
 * - Diagnóstico técnico
 */
public final class PlayerOverlayManager {

    /**
     * Called from a channel row click with the channel bound to that row; the overlay is not
     * hidden here, so the host decides what happens next.
     */
    public interface OnChannelSelectedListener {
        void onChannelSelected(Models.Channel channel);
    }

    /**
     * Receives VOD controller actions. onSeekTo gets the seek bar progress in milliseconds, since
     * updateVodProgress sets the bar's max to the duration in milliseconds; onSpeedChanged gets
     * the next value from PLAYBACK_SPEEDS.
     */
    public interface OnVodActionListener {
        void onPlayPause();
        void onRewind();
        void onForward();
        void onSpeedChanged(float speed);
        void onOpenTracks();
        void onOpenSources();
        void onOpenEpisodes();
        void onSeekTo(long positionMs);
    }

    /**
     * Callback for the source picker; the picker's wrapping listener hides the picker before this
     * is invoked.
     */
    public interface OnSourceSelectedListener {
        void onSourceSelected(Models.StreamSource source);
    }

    /**
     * Receives live bar button actions; each button handler null-checks the installed listener, so
     * an unset listener turns the buttons into no-ops.
     */
    public interface OnLiveActionListener {
        void onPlayPause();
        void onGoLive();
        void onLiveSeekTo(long positionMs);
        void onOpenChannelList();
        void onOpenTracks();
        void onOpenSources();
        void onToggleFavorite();
    }

    /** Saves the selected category off the UI thread, one write at a time. */
    private static final java.util.concurrent.ExecutorService CATEGORY_WRITER =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Used for every view lookup, layout inflation, display metrics, toasts and as the context for
     * the guide repository.
     */
    private final Activity activity;
    /**
     * Read on the UI thread for favorite state and preferred source; favorite writes run on a
     * worker thread and category writes on CATEGORY_WRITER.
     */
    private final ChannelStore channelStore;

    // Views da Activity
    private final View overlayChannelsContainer;
    /**
     * Derived from 420 dp and 600 dp in the constructor; for example at density 2.0 these become
     * 840 px collapsed and 1200 px expanded, the expanded width leaving room for the category
     * column.
     */
    private int channelPanelCollapsedWidthPx;
    private int channelPanelExpandedWidthPx;
    private final View overlaySourcesContainer;
    private final View overlayTracksContainer;
    private final View overlayVodController;
    private final View overlayLiveController;
    private final View overlayErrorContainer;
    private final View panelDiagnostics;

    /**
     * Shows the digits typed for direct tuning; set and hidden by the host through
     * showNumericBanner and hideNumericBanner.
     */
    private final TextView bannerNumericTune;
    private final ProgressBar progressBuffering;
    private final LogoRevealView imageBufferingChannelLogo;
    /**
     * Drives the logo's revealFraction from 0 to 1 over 1500 ms while buffering; null whenever no
     * reveal is running.
     */
    private ObjectAnimator bufferingLogoAnimator;
    /**
     * Channel whose logo is currently being revealed, so repeated showBuffering calls for the same
     * channel keep the running animation instead of restarting it; cleared by
     * stopBufferingLogoAnimation.
     */
    private Models.ContentRef bufferingLogoChannelRef;
    private final ImageView ivLiveChannelLogo;
    private final TextView tvLiveChannelNumber;
    private final TextView tvLiveChannelName;
    private final TextView tvLiveDateTime;
    private final View layoutLiveEpg;
    private final TextView tvLiveNowTitle;
    private final TextView tvLiveNowTimes;
    private final ProgressBar progressLiveEpg;
    private final View layoutLiveNext;
    private final TextView tvLiveNextTitle;
    private final TextView tvLiveNextTime;
    private final View layoutLiveSeek;
    private final TextView tvLiveSeekOffset;
    private final SeekBar sbLiveSeek;
    private final Button btnLiveGoLive;
    private final ImageButton btnLivePlayPause;
    private final ImageButton btnLiveChannels;
    private final ImageButton btnLiveFavorite;
    private final ImageButton btnLiveTracks;
    private final ImageButton btnLiveSources;

    private final ImageView ivVodPoster;
    private final TextView tvVodTitle;
    private final TextView tvVodSubtitle;
    private final TextView tvVodPosition;
    private final TextView tvVodDuration;
    private final SeekBar sbVodProgress;
    private final ImageButton btnVodPlayPause;
    private final ImageButton btnVodRewind;
    private final ImageButton btnVodForward;
    private final Button btnVodSpeed;
    private final ImageButton btnVodTracks;
    private final ImageButton btnVodSources;
    private final ImageButton btnVodNext;
    private final ImageButton btnVodEpisodes;

    // Painel flutuante de preview de scrub (miniatura sobre a seekbar do VOD)
    private final View layoutScrubPreview;
    private final ImageView ivScrubThumbnail;
    private final TextView tvScrubUnavailable;
    private final TextView tvScrubTime;

    // Diagnóstico TÉCNICO dinâmico Diagnostic Panel
    private final TextView tvDiagClock;
    private final TextView tvDiagSpeed;
    private final TextView tvDiagResolution;
    private final TextView tvDiagCodec;
    private final TextView tvDiagDropped;
    private final TextView tvDiagSource;

    // RecyclerViews dentro dos overlays
    private final RecyclerView rvCategories;
    private final RecyclerView rvChannels;
    private final ProgressBar progressChannels;
    private final TextView tvChannelsEmpty;

    private final TextView tvSourcesTitle;
    private final TextView tvSourcesSubtitle;
    private final RecyclerView rvSources;
    private final Button btnCloseSources;

    private final RecyclerView rvAudioTracks;
    private final RecyclerView rvSubtitleTracks;
    private final Button btnCloseTracks;

    private final TextView tvErrorTitle;
    private final TextView tvErrorMessage;
    private final Button btnErrorRetry;
    private final Button btnErrorSelectSource;
    private final Button btnErrorNextChannel;
    private final Button btnErrorBack;

    // Próximo episódio (VOD) com contagem regressiva
    private final View layoutNextEpisode;
    private final ImageView ivNextEpisode;
    private final TextView tvNextEpisodeTitle;
    private final TextView tvNextEpisodeSubtitle;
    private final TextView tvNextEpisodeCountdown;
    private final Button btnNextEpisodePlay;
    private final Button btnNextEpisodeCancel;

    // Adapters
    private CategoriesAdapter categoriesAdapter;
    private ChannelsAdapter channelsAdapter;

    /**
     * Listener fields may stay null; every call site shown checks for null before invoking them.
     */
    private OnChannelSelectedListener channelSelectedListener;
    private OnVodActionListener vodActionListener;
    private OnLiveActionListener liveActionListener;
    private NextEpisodeActionListener nextEpisodeActionListener;
    /**
     * Bound to the main looper, so the auto-hide, guide refresh, delayed spinner, diagnostics and
     * favorite result runnables all touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Idle time after the last interaction before the live bar and VOD controls hide, provided
     * nothing in shouldKeepControlsVisible holds them.
     */
    private static final long AUTO_HIDE_DELAY_MS = 4000;
    /**
     * True only between openCategoryMenu and closeCategoryMenu or resetCategoryMenu; the category
     * list's visibility follows it.
     */
    private boolean isCategoryMenuOpen = false;
    /**
     * Kept so a new width animation can cancel one still in progress and the two do not fight over
     * the panel width.
     */
    private android.animation.ValueAnimator channelPanelAnimator;

    
    /**
     * Full channel list copied in by setChannels; filters read from it but never change it.
     */
    private final List<Models.Channel> allChannels = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();
    /**
     * Subset of allChannels (or curated entries) for the selected category; the channel adapter
     * binds straight from this list, so every rebuild is followed by a notify call.
     */
    private final List<Models.Channel> displayedChannels = new ArrayList<>();
    private String selectedCategory = "Todos";
    /**
     * Together with addonRepository, lets ensureCuratedCatalogLoaded build the curated catalog
     * lazily; when either is null, no catalog is loaded here.
     */
    private LiveCatalogStore liveCatalogStore = null;
    private com.priviria.streamtv.addons.AddonRepository addonRepository = null;
    private com.priviria.streamtv.live.CuratedLiveCatalog curatedCatalog = null;

    /**
     * isPlaying and isPaused are set by the host through setPlaying and setPaused; isBuffering is
     * set by showBuffering. All three feed the auto-hide decision.
     */
    private boolean isPlaying = false;
    private boolean isPaused = false;
    private boolean isBuffering = false;

    // --- Seek na barra de progresso VOD ---
    private boolean isScrubbing = false;
    /**
     * Clamped to 0..duration on every update; it survives exitScrubMode, so the next adjustScrub
     * after a scrub resumes from the last scrub point.
     */
    private long scrubPositionMs = 0;

    /**
     * Supplies preview frames while scrubbing and receives every playback tick from
     * updateVodProgress; may be null, in which case the preview shows the unavailable text.
     */
    private ScrubThumbnailProvider scrubThumbnailProvider;
    /**
     * Set once a frame has been shown in the current scrub, so a later empty result keeps that
     * frame instead of switching to the unavailable text.
     */
    private boolean scrubHasFrame;
    /**
     * Checked with ScrubThumbnailProvider.isSupported before any thumbnail request is made.
     */
    private Models.StreamSource activeStreamSource;

    // --- Velocidade de reprodução (VOD) ---
    private static final float[] PLAYBACK_SPEEDS = {1.0f, 1.25f, 1.5f, 0.75f};
    /**
     * Index into PLAYBACK_SPEEDS; 0 means normal speed, which resetPlaybackSpeed restores.
     */
    private int speedIndex = 0;

    /**
     * Last player manager and request passed to showDiagnostics or showLiveBar, reused by the
     * periodic diagnostics refresh and by showBanner.
     */
    private Media3PlayerManager attachedPlayerManager;
    private Models.PlaybackRequest attachedActiveRequest;
    /**
     * Channel shown in the live bar; the guide refresh loop, buffering logo and favorite star
     * updates all key off it.
     */
    private Models.Channel currentLiveChannel;

    /**
     * Builds the manager with no catalog store or addon repository, so a curated catalog only
     * arrives later through setCuratedCatalog, setChannels with a catalog, or setLiveCatalogStore.
     */
    public PlayerOverlayManager(Activity activity, ChannelStore channelStore) {
        this(activity, channelStore, null, null);
    }

    /**
     * Assigns the dependencies, looks up all overlay views from the activity's current layout,
     * then installs click handlers; lookups return null for ids absent from the layout, which most
     * later code tolerates.
     */
    public PlayerOverlayManager(Activity activity, ChannelStore channelStore,
                                LiveCatalogStore liveCatalogStore,
                                com.priviria.streamtv.addons.AddonRepository addonRepository) {
        this.activity = activity;
        this.channelStore = channelStore;
        this.liveCatalogStore = liveCatalogStore;
        this.addonRepository = addonRepository;

        // Containers principais
        overlayChannelsContainer = activity.findViewById(R.id.overlay_channels_container);
        // Density scales dp to px; the panel widths are fixed at construction and not recomputed
        // on configuration change.
        float density = activity.getResources().getDisplayMetrics().density;
        channelPanelCollapsedWidthPx = Math.round(420f * density);
        channelPanelExpandedWidthPx = Math.round(600f * density);
        overlaySourcesContainer = activity.findViewById(R.id.overlay_sources_container);
        overlayTracksContainer = activity.findViewById(R.id.overlay_tracks_container);
        overlayVodController = activity.findViewById(R.id.overlay_vod_controller);
        overlayLiveController = activity.findViewById(R.id.overlay_live_controller);
        overlayErrorContainer = activity.findViewById(R.id.overlay_error_container);
        panelDiagnostics = activity.findViewById(R.id.panel_diagnostics);

        // Barra ao vivo e progresso
        bannerNumericTune = activity.findViewById(R.id.banner_numeric_tune);
        progressBuffering = activity.findViewById(R.id.progress_buffering);
        imageBufferingChannelLogo = activity.findViewById(R.id.image_buffering_channel_logo);
        ivLiveChannelLogo = activity.findViewById(R.id.iv_live_channel_logo);
        tvLiveChannelNumber = activity.findViewById(R.id.tv_live_channel_number);
        tvLiveChannelName = activity.findViewById(R.id.tv_live_channel_name);
        tvLiveDateTime = activity.findViewById(R.id.tv_live_date_time);
        layoutLiveEpg = activity.findViewById(R.id.layout_live_epg);
        tvLiveNowTitle = activity.findViewById(R.id.tv_live_now_title);
        tvLiveNowTimes = activity.findViewById(R.id.tv_live_now_times);
        progressLiveEpg = activity.findViewById(R.id.progress_live_epg);
        layoutLiveNext = activity.findViewById(R.id.layout_live_next);
        tvLiveNextTitle = activity.findViewById(R.id.tv_live_next_title);
        tvLiveNextTime = activity.findViewById(R.id.tv_live_next_time);
        layoutLiveSeek = activity.findViewById(R.id.layout_live_seek);
        tvLiveSeekOffset = activity.findViewById(R.id.tv_live_seek_offset);
        sbLiveSeek = activity.findViewById(R.id.sb_live_seek);
        btnLiveGoLive = activity.findViewById(R.id.btn_live_go_live);
        btnLivePlayPause = activity.findViewById(R.id.btn_live_play_pause);
        btnLiveChannels = activity.findViewById(R.id.btn_live_channels);
        btnLiveFavorite = activity.findViewById(R.id.btn_live_favorite);
        btnLiveTracks = activity.findViewById(R.id.btn_live_tracks);
        btnLiveSources = activity.findViewById(R.id.btn_live_sources);

        // Elementos do VOD
        ivVodPoster = activity.findViewById(R.id.iv_vod_poster);
        tvVodTitle = activity.findViewById(R.id.tv_vod_title);
        tvVodSubtitle = activity.findViewById(R.id.tv_vod_subtitle);
        tvVodPosition = activity.findViewById(R.id.tv_vod_position);
        tvVodDuration = activity.findViewById(R.id.tv_vod_duration);
        sbVodProgress = activity.findViewById(R.id.sb_vod_progress);
        btnVodPlayPause = activity.findViewById(R.id.btn_vod_play_pause);
        btnVodRewind = activity.findViewById(R.id.btn_vod_rewind);
        btnVodForward = activity.findViewById(R.id.btn_vod_forward);
        btnVodSpeed = activity.findViewById(R.id.btn_vod_speed);
        btnVodTracks = activity.findViewById(R.id.btn_vod_tracks);
        btnVodSources = activity.findViewById(R.id.btn_vod_sources);
        btnVodNext = activity.findViewById(R.id.btn_vod_next);
        btnVodEpisodes = activity.findViewById(R.id.btn_vod_episodes);

        // Preview de scrub
        layoutScrubPreview = activity.findViewById(R.id.layout_scrub_preview);
        ivScrubThumbnail = activity.findViewById(R.id.iv_scrub_thumbnail);
        tvScrubUnavailable = activity.findViewById(R.id.tv_scrub_unavailable);
        tvScrubTime = activity.findViewById(R.id.tv_scrub_time);

        // Relógio e diagnóstico de rede
        tvDiagClock = activity.findViewById(R.id.tv_diag_clock);
        tvDiagSpeed = activity.findViewById(R.id.tv_diag_speed);
        tvDiagResolution = activity.findViewById(R.id.tv_diag_resolution);
        tvDiagCodec = activity.findViewById(R.id.tv_diag_codec);
        tvDiagDropped = activity.findViewById(R.id.tv_diag_dropped);
        tvDiagSource = activity.findViewById(R.id.tv_diag_source);

        // Categorias e Canais
        rvCategories = activity.findViewById(R.id.rv_categories);
        rvChannels = activity.findViewById(R.id.rv_channels);
        progressChannels = activity.findViewById(R.id.progress_channels);
        tvChannelsEmpty = activity.findViewById(R.id.tv_channels_empty);

        // Fontes
        tvSourcesTitle = activity.findViewById(R.id.tv_sources_title);
        tvSourcesSubtitle = activity.findViewById(R.id.tv_sources_subtitle);
        rvSources = activity.findViewById(R.id.rv_sources);
        btnCloseSources = activity.findViewById(R.id.btn_close_sources);

        // Faixas
        rvAudioTracks = activity.findViewById(R.id.rv_audio_tracks);
        rvSubtitleTracks = activity.findViewById(R.id.rv_subtitle_tracks);
        btnCloseTracks = activity.findViewById(R.id.btn_close_tracks);

        // Erro
        tvErrorTitle = activity.findViewById(R.id.tv_error_title);
        tvErrorMessage = activity.findViewById(R.id.tv_error_message);
        btnErrorRetry = activity.findViewById(R.id.btn_error_retry);
        btnErrorSelectSource = activity.findViewById(R.id.btn_error_select_source);
        btnErrorNextChannel = activity.findViewById(R.id.btn_error_next_channel);
        btnErrorBack = activity.findViewById(R.id.btn_error_back);

        // Próximo episódio (VOD)
        layoutNextEpisode = activity.findViewById(R.id.layout_next_episode);
        ivNextEpisode = activity.findViewById(R.id.iv_next_episode);
        tvNextEpisodeTitle = activity.findViewById(R.id.tv_next_episode_title);
        tvNextEpisodeSubtitle = activity.findViewById(R.id.tv_next_episode_subtitle);
        tvNextEpisodeCountdown = activity.findViewById(R.id.tv_next_episode_countdown);
        btnNextEpisodePlay = activity.findViewById(R.id.btn_next_episode_play);
        btnNextEpisodeCancel = activity.findViewById(R.id.btn_next_episode_cancel);

        // Must run after all view fields are assigned, because it sets adapters and click
        // listeners on them.
        setupViewListeners();
    }

    /**
     * Gives both recycler lists a vertical linear layout and their adapters, then routes each
     * button to the installed listeners, resetting the auto-hide timer on in-place actions and
     * hiding the bar on actions that open another panel.
     */
    private void setupViewListeners() {
        // Configurar RecyclerViews
        if (rvCategories != null) {
            // The categories adapter exists only when the category list is in the layout;
            // openCategoryMenu relies on this pairing when it calls notifyDataSetChanged.
            rvCategories.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            categoriesAdapter = new CategoriesAdapter();
            rvCategories.setAdapter(categoriesAdapter);
        }

        if (rvChannels != null) {
            rvChannels.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            channelsAdapter = new ChannelsAdapter();
            rvChannels.setAdapter(channelsAdapter);
        }

        // Ações de fechar/paniéis secundários
        if (btnCloseSources != null) {
            btnCloseSources.setOnClickListener(v -> hideSourcePicker());
        }
        if (btnCloseTracks != null) {
            btnCloseTracks.setOnClickListener(v -> hideTrackPicker());
        }

        // Ações de LIVE
        if (btnLiveChannels != null) {
            // The bar is hidden before the listener runs so the channel list opens without the bar
            // over it.
            btnLiveChannels.setOnClickListener(v -> {
                hideLiveBar();
                if (liveActionListener != null) liveActionListener.onOpenChannelList();
            });
        }
        if (btnLiveFavorite != null) {
            // Favorite toggling keeps the bar up and only restarts the idle countdown; the star
            // icon is refreshed by the host through updateLiveFavoriteState.
            btnLiveFavorite.setOnClickListener(v -> {
                resetAutoHideTimer();
                if (liveActionListener != null) liveActionListener.onToggleFavorite();
            });
        }
        if (btnLiveTracks != null) {
            btnLiveTracks.setOnClickListener(v -> {
                hideLiveBar();
                if (liveActionListener != null) liveActionListener.onOpenTracks();
            });
        }
        // Unlike tracks, this handler does not hide the bar itself; showSourcePicker hides it when
        // the host opens the picker.
        if (btnLiveSources != null) {
            btnLiveSources.setOnClickListener(v -> {
                if (liveActionListener != null) liveActionListener.onOpenSources();
            });
        }
        if (btnLivePlayPause != null) {
            btnLivePlayPause.setOnClickListener(v -> {
                resetAutoHideTimer();
                if (liveActionListener != null) liveActionListener.onPlayPause();
            });
        }
        if (btnLiveGoLive != null) {
            btnLiveGoLive.setOnClickListener(v -> {
                resetAutoHideTimer();
                if (liveActionListener != null) liveActionListener.onGoLive();
            });
        }

        // Ações de VOD
        if (btnVodPlayPause != null) {
            btnVodPlayPause.setOnClickListener(v -> {
                resetAutoHideTimer();
                if (vodActionListener != null) vodActionListener.onPlayPause();
            });
        }
        if (btnVodRewind != null) {
            btnVodRewind.setOnClickListener(v -> {
                resetAutoHideTimer();
                if (vodActionListener != null) vodActionListener.onRewind();
            });
        }
        if (btnVodForward != null) {
            btnVodForward.setOnClickListener(v -> {
                resetAutoHideTimer();
                if (vodActionListener != null) vodActionListener.onForward();
            });
        }
        // Speed changes are handled here rather than by the listener: cyclePlaybackSpeed advances
        // the index, notifies onSpeedChanged and relabels the button.
        if (btnVodSpeed != null) {
            btnVodSpeed.setOnClickListener(v -> {
                resetAutoHideTimer();
                cyclePlaybackSpeed();
            });
        }
        if (btnVodTracks != null) {
            btnVodTracks.setOnClickListener(v -> {
                hideVodControls();
                if (vodActionListener != null) vodActionListener.onOpenTracks();
            });
        }
        if (btnVodSources != null) {
            btnVodSources.setOnClickListener(v -> {
                hideVodControls();
                if (vodActionListener != null) vodActionListener.onOpenSources();
            });
        }
        // The next-episode button on the controller uses the same listener as the next-episode
        // card's play button.
        if (btnVodNext != null) {
            btnVodNext.setOnClickListener(v -> {
                resetAutoHideTimer();
                if (nextEpisodeActionListener != null) nextEpisodeActionListener.onPlayNextEpisode();
            });
        }
        if (btnVodEpisodes != null) {
            btnVodEpisodes.setOnClickListener(v -> {
                if (vodActionListener != null) vodActionListener.onOpenEpisodes();
            });
        }
        // Progress is in milliseconds because updateVodProgress sets max to the duration; fromUser
        // filters out the programmatic setProgress calls from progress ticks and scrubbing.
        if (sbVodProgress != null) {
            sbVodProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        resetAutoHideTimer();
                        if (vodActionListener != null) vodActionListener.onSeekTo(progress);
                    }
                }
                // Stops auto-hide while a finger drags the bar; releasing restarts the countdown.
                @Override public void onStartTrackingTouch(SeekBar seekBar) { handler.removeCallbacks(autoHideRunnable); }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { resetAutoHideTimer(); }
            });
        }

        if (btnNextEpisodePlay != null) {
            btnNextEpisodePlay.setOnClickListener(v -> {
                if (nextEpisodeActionListener != null) nextEpisodeActionListener.onPlayNextEpisode();
            });
        }
        if (btnNextEpisodeCancel != null) {
            btnNextEpisodeCancel.setOnClickListener(v -> {
                if (nextEpisodeActionListener != null) nextEpisodeActionListener.onCancelNextEpisode();
            });
        }
    }

    public void setOnChannelSelectedListener(OnChannelSelectedListener listener) {
        this.channelSelectedListener = listener;
    }

    public void setOnVodActionListener(OnVodActionListener listener) {
        this.vodActionListener = listener;
    }

    public void setOnLiveActionListener(OnLiveActionListener listener) {
        this.liveActionListener = listener;
    }

    /** Mostra ou oculta os botões de próximo episódio e de episódios. */
    public void setNextEpisodeAvailable(boolean available) {
        if (btnVodNext != null) {
            btnVodNext.setVisibility(available ? View.VISIBLE : View.GONE);
        }
        if (btnVodEpisodes != null) {
            btnVodEpisodes.setVisibility(available ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * onPlayNextEpisode is fired from both the controller's next button and the card's play
     * button; onCancelNextEpisode from the card's cancel button.
     */
    public interface NextEpisodeActionListener {
        void onPlayNextEpisode();
        void onCancelNextEpisode();
    }

    public void setNextEpisodeActionListener(NextEpisodeActionListener listener) {
        this.nextEpisodeActionListener = listener;
    }

    /** Define o provider de thumbnails de scrub. */
    public void setScrubThumbnailProvider(ScrubThumbnailProvider provider) {
        this.scrubThumbnailProvider = provider;
    }

    /** Fonte atual do VOD (habilita ou nao o provider de thumbnails). */
    public void setActiveStreamSource(Models.StreamSource source) {
        this.activeStreamSource = source;
    }

    /** True se os controles devem permanecer visíveis (pausa, scrub, buffering ou overlay aberto). */
    public boolean shouldKeepControlsVisible() {
        // Buffering and any open overlay, including the channel list and diagnostics through
        // hasAnyDialogVisible, hold the controls on screen just like a pause does.
        return isPaused || isScrubbing || hasAnyDialogVisible() || isBuffering || isErrorVisible();
    }

    /**
     * Sets isPaused to the inverse, so setPlaying(false) also counts as paused for the
     * keep-visible rule; playing restarts the countdown, stopping cancels it.
     */
    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
        this.isPaused = !playing;
        if (playing) {
            resetAutoHideTimer();
        } else {
            handler.removeCallbacks(autoHideRunnable);
        }
    }

    /**
     * Changes only isPaused, leaving isPlaying as last set; unpausing restarts the countdown,
     * which still needs isPlaying to be true to schedule anything.
     */
    public void setPaused(boolean paused) {
        this.isPaused = paused;
        if (paused) {
            handler.removeCallbacks(autoHideRunnable);
        } else {
            resetAutoHideTimer();
        }
    }

    /**
     * Always removes the pending hide first, then schedules a new one only if playback is running,
     * nothing holds the controls and the live bar or VOD controller is showing; for example a
     * paused or buffering player gets no pending hide at all.
     */
    public void resetAutoHideTimer() {
        handler.removeCallbacks(autoHideRunnable);
        if (!shouldKeepControlsVisible() && isPlaying && (isLiveBarVisible() || isVodControlsVisible())) {
            handler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS);
        }
    }

    /**
     * Rechecks the keep-visible rule when it fires, because buffering or an overlay may have
     * started during the 4000 ms wait.
     */
    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!shouldKeepControlsVisible()) {
                hideLiveBar();
                hideVodControls();
            }
        }
    };

    private static final long EPG_REFRESH_INTERVAL_MS = 15000L;
    /**
     * Refreshes clock and guide every 15 s and reposts itself only while the live bar is visible
     * with a channel, so hiding the bar ends the loop at the next tick.
     */
    private final Runnable livePeriodicRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLiveBarVisible() && currentLiveChannel != null) {
                updateLiveTimeAndEpg(currentLiveChannel);
                handler.postDelayed(this, EPG_REFRESH_INTERVAL_MS);
            }
        }
    };

    /**
     * Posted 400 ms after a non-immediate showBuffering; prefers the channel logo reveal and falls
     * back to the spinner when no logo can be shown.
     */
    private final Runnable showBufferingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!showBufferingChannelLogo()) {
                progressBuffering.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Returns true when the logo path is taken (now or already running) and false when there is no
     * logo view, no live channel or a blank logo URL, telling the caller to use the spinner
     * instead.
     */
    private boolean showBufferingChannelLogo() {
        if (imageBufferingChannelLogo == null || currentLiveChannel == null) {
            return false;
        }
        final String logoUrl = currentLiveChannel.getLogoUrl();
        if (logoUrl == null || logoUrl.trim().isEmpty()) {
            return false;
        }

        final Models.Channel channel = currentLiveChannel;
        // Same channel and logo already showing: the running reveal is left alone so rapid
        // buffering toggles do not restart it.
        if (channel.getContentRef().equals(bufferingLogoChannelRef)
                && imageBufferingChannelLogo.getVisibility() == View.VISIBLE) {
            return true;
        }

        // stopBufferingLogoAnimation clears bufferingLogoChannelRef, so the new channel's ref must
        // be assigned after this call, not before.
        stopBufferingLogoAnimation();
        bufferingLogoChannelRef = channel.getContentRef();
        imageBufferingChannelLogo.setRevealFraction(0f);
        imageBufferingChannelLogo.setVisibility(View.VISIBLE);

        // ObjectAnimator animates the property by name, calling setRevealFraction on the logo view
        // for each frame from 0 to 1.
        bufferingLogoAnimator = ObjectAnimator.ofFloat(imageBufferingChannelLogo,
                "revealFraction", 0f, 1f);
        bufferingLogoAnimator.setDuration(1500);
        bufferingLogoAnimator.start();

        // The load callback may arrive after buffering ended or the channel changed; the fallback
        // to the spinner happens only if the load failed while the same channel is still
        // buffering, so stale failures are ignored.
        ImageLoader.getInstance().load(logoUrl, imageBufferingChannelLogo,
                R.drawable.placeholder_channel, 620, 310, true, success -> {
                    if (!success && isBuffering && currentLiveChannel != null
                            && channel.getContentRef().equals(currentLiveChannel.getContentRef())) {
                        imageBufferingChannelLogo.setVisibility(View.GONE);
                        stopBufferingLogoAnimation();
                        progressBuffering.setVisibility(View.VISIBLE);
                    }
                });
        // Reports success as soon as the reveal starts, before the image finishes loading; a
        // failed load later swaps to the spinner from the callback.
        return true;
    }

    /**
     * Leaves the logo fully revealed (fraction 1) and forgets the channel, so the next
     * showBufferingChannelLogo call starts a fresh reveal.
     */
    private void stopBufferingLogoAnimation() {
        if (bufferingLogoAnimator != null) {
            bufferingLogoAnimator.cancel();
            bufferingLogoAnimator = null;
        }
        if (imageBufferingChannelLogo != null) {
            imageBufferingChannelLogo.setRevealFraction(1f);
        }
        bufferingLogoChannelRef = null;
    }

    /**
     * Removes any pending delayed spinner first so repeated calls never stack. With show true the
     * logo is tried at once; otherwise the spinner appears now if immediate, or after 400 ms. For
     * example a 300 ms stall with immediate false shows nothing, since show false cancels the
     * pending runnable.
     */
    public void showBuffering(boolean show, boolean immediate) {
        isBuffering = show;
        handler.removeCallbacks(showBufferingRunnable);
        if (show) {
            if (showBufferingChannelLogo()) {
                progressBuffering.setVisibility(View.GONE);
                resetAutoHideTimer();
                return;
            }
            imageBufferingChannelLogo.setVisibility(View.GONE);
            stopBufferingLogoAnimation();
            if (immediate) {
                progressBuffering.setVisibility(View.VISIBLE);
            } else {
                handler.postDelayed(showBufferingRunnable, 400);
            }
        } else {
            progressBuffering.setVisibility(View.GONE);
            imageBufferingChannelLogo.setVisibility(View.GONE);
            stopBufferingLogoAnimation();
        }
        // isBuffering has just changed, and it is part of the keep-visible rule, so the countdown
        // is recomputed here.
        resetAutoHideTimer();
    }

    /**
     * Non-immediate form: the spinner waits 400 ms unless the channel logo can be shown right
     * away.
     */
    public void showBuffering(boolean show) {
        showBuffering(show, false);
    }

    // --- Painel de diagnóstico ---
    public void toggleDiagnostics(Media3PlayerManager playerManager, Models.PlaybackRequest activeRequest) {
        if (isDiagnosticsVisible()) {
            hideDiagnostics();
        } else {
            showDiagnostics(playerManager, activeRequest);
        }
    }

    /**
     * Stores the manager and request for the periodic runnable, fills the panel once immediately,
     * then refreshes every 1000 ms while it stays visible.
     */
    public void showDiagnostics(Media3PlayerManager playerManager, Models.PlaybackRequest activeRequest) {
        this.attachedPlayerManager = playerManager;
        this.attachedActiveRequest = activeRequest;
        if (panelDiagnostics != null) {
            panelDiagnostics.setVisibility(View.VISIBLE);
        }
        refreshDiagnostics(playerManager, activeRequest);
        // Removing before posting keeps exactly one refresh chain even when showDiagnostics is
        // called while the panel is already open.
        handler.removeCallbacks(diagnosticsRefreshRunnable);
        handler.postDelayed(diagnosticsRefreshRunnable, 1000L);
    }

    public void hideDiagnostics() {
        handler.removeCallbacks(diagnosticsRefreshRunnable);
        if (panelDiagnostics != null) {
            panelDiagnostics.setVisibility(View.GONE);
        }
    }

    public boolean isDiagnosticsVisible() {
        return panelDiagnostics != null && panelDiagnostics.getVisibility() == View.VISIBLE;
    }

    /**
     * Stops rescheduling once the panel is hidden or no player manager is attached.
     */
    private final Runnable diagnosticsRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDiagnosticsVisible() && attachedPlayerManager != null) {
                refreshDiagnostics(attachedPlayerManager, attachedActiveRequest);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Fills the clock every call; player figures only when a manager is given; the source line
     * falls back to "Fonte" for an unnamed source and "N/D" when there is no request or source.
     */
    private void refreshDiagnostics(Media3PlayerManager playerManager, Models.PlaybackRequest activeRequest) {
        // Relógio
        if (tvDiagClock != null) {
            // Locale.ROOT keeps the 24-hour digits independent of the device locale.
            SimpleDateFormat clockFmt = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
            tvDiagClock.setText(clockFmt.format(new java.util.Date()));
        }

        // Velocidade de banda
        if (playerManager != null) {
            if (tvDiagSpeed != null) {
                tvDiagSpeed.setText(playerManager.getBandwidthEstimateSummary());
            }
            if (tvDiagResolution != null) {
                tvDiagResolution.setText(playerManager.getVideoResolutionSummary());
            }
            if (tvDiagCodec != null) {
                tvDiagCodec.setText(playerManager.getVideoFormatSummary());
            }
            if (tvDiagDropped != null) {
                tvDiagDropped.setText(String.valueOf(playerManager.getDroppedFramesCount()));
            }
        }

        // Fonte ativa
        if (tvDiagSource != null) {
            if (activeRequest != null && activeRequest.getSource() != null) {
                Models.StreamSource s = activeRequest.getSource();
                String name = s.getName() != null ? s.getName() : "Fonte";
                tvDiagSource.setText(name + " (" + s.getTransport().name() + ")");
            } else {
                tvDiagSource.setText("N/D");
            }
        }
    }

    /**
     * Records the channel and player manager for later refreshes, fills logo, number, name,
     * favorite star and guide, then shows seek-related controls only when the player reports the
     * live stream as seekable, and starts the 15 s guide loop and the idle countdown.
     */
    public void showLiveBar(Models.Channel channel, Models.StreamSource source, boolean isPlaying, Media3PlayerManager playerManager) {
        this.currentLiveChannel = channel;
        this.attachedPlayerManager = playerManager;

        if (ivLiveChannelLogo != null) {
            if (channel.getLogoUrl() != null && !channel.getLogoUrl().trim().isEmpty()) {
                ivLiveChannelLogo.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().load(channel.getLogoUrl(), ivLiveChannelLogo, R.drawable.placeholder_channel, 150, 150);
            } else {
                ivLiveChannelLogo.setVisibility(View.GONE);
            }
        }

        if (tvLiveChannelNumber != null) {
            // Channels without a positive local number show an empty number field rather than 0.
            tvLiveChannelNumber.setText(channel.getLocalNumber() > 0 ? String.valueOf(channel.getLocalNumber()) : "");
        }

        if (tvLiveChannelName != null) {
            tvLiveChannelName.setText(channel.getName());
        }

        updateLiveFavoriteState(channel);
        updateLiveTimeAndEpg(channel);

        // A null player manager counts as not seekable, hiding play/pause, go-live and the seek
        // row.
        boolean seekable = playerManager != null && playerManager.isLiveSeekable();

        if (btnLivePlayPause != null) {
            btnLivePlayPause.setVisibility(seekable ? View.VISIBLE : View.GONE);
            btnLivePlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        }

        if (btnLiveGoLive != null) {
            // Go-live appears only when playback trails the live edge by more than 15 s; an offset
            // of 20000 ms shows it, 10000 ms hides it.
            long offsetMs = playerManager != null ? playerManager.getCurrentLiveOffsetMs() : 0L;
            btnLiveGoLive.setVisibility(seekable && offsetMs > 15_000L ? View.VISIBLE : View.GONE);
        }

        if (layoutLiveSeek != null) {
            layoutLiveSeek.setVisibility(seekable ? View.VISIBLE : View.GONE);
        }

        if (overlayLiveController != null) {
            overlayLiveController.setVisibility(View.VISIBLE);
        }

        // Removing first prevents a second refresh chain when the bar is shown again while already
        // visible.
        handler.removeCallbacks(livePeriodicRunnable);
        handler.postDelayed(livePeriodicRunnable, EPG_REFRESH_INTERVAL_MS);

        resetAutoHideTimer();
    }

    /** The live bar's star, read from the store again once a toggle of its channel is saved or fails. */
    private void refreshLiveFavorite(Models.Channel channel) {
        // Only touches the live bar star when the toggled channel is still the one on the bar; the
        // star is read back from the store, so it reflects what was actually saved.
        if (currentLiveChannel != null && currentLiveChannel.getContentRef().equals(channel.getContentRef())) {
            updateLiveFavoriteState(channel);
        }
    }

    public void updateLiveFavoriteState(Models.Channel channel) {
        if (btnLiveFavorite != null) {
            // Synchronous store read on the calling thread; the result decides filled versus empty
            // star.
            boolean isFav = channelStore.isFavorite(channel.getContentRef());
            btnLiveFavorite.setImageResource(isFav ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);
        }
    }

    /**
     * Clock uses a Brazilian Portuguese date format, then the guide rows are refreshed for the
     * same channel.
     */
    public void updateLiveTimeAndEpg(Models.Channel channel) {
        // Relógio
        if (tvLiveDateTime != null) {
            SimpleDateFormat dtFmt = new SimpleDateFormat("EEE, d 'de' MMM • HH:mm", new Locale("pt", "BR"));
            tvLiveDateTime.setText(dtFmt.format(new java.util.Date()));
        }

        // Guia de EPG
        updateEpg(channel);
    }

    /**
     * Looks up the current and next programme for the channel at the current time; any failure or
     * a missing current programme hides the whole guide block.
     */
    public void updateEpg(Models.Channel channel) {
        if (channel == null || layoutLiveEpg == null) return;

        long now = System.currentTimeMillis();
        com.priviria.streamtv.epg.EpgNowNext nowNext = null;
        // Any Throwable from the repository is swallowed, leaving nowNext null so the guide simply
        // hides.
        try {
            com.priviria.streamtv.epg.EpgRepository repo =
                    com.priviria.streamtv.epg.EpgRepository.getInstance(activity);
            nowNext = repo.lookup(channel, now);
        } catch (Throwable ignored) {
        }

        if (nowNext == null || nowNext.current == null) {
            layoutLiveEpg.setVisibility(View.GONE);
            return;
        }

        com.priviria.streamtv.epg.EpgProgram cur = nowNext.current;

        layoutLiveEpg.setVisibility(View.VISIBLE);
        if (tvLiveNowTitle != null) {
            tvLiveNowTitle.setText(cur.title);
        }

        SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.ROOT);
        if (tvLiveNowTimes != null) {
            String times = timeFmt.format(new java.util.Date(cur.startMs)) + " - " + timeFmt.format(new java.util.Date(cur.endMs));
            tvLiveNowTimes.setText(times);
        }

        if (progressLiveEpg != null) {
            // Progress is per mille of the programme: start 10:00, end 11:00, now 10:15 gives
            // 900000 * 1000 / 3600000 = 250. The endMs > startMs check avoids dividing by zero,
            // and times outside the slot hide the bar.
            if (now >= cur.startMs && now <= cur.endMs && cur.endMs > cur.startMs) {
                long durationMs = cur.endMs - cur.startMs;
                long elapsedMs = now - cur.startMs;
                int progressPerMille = (int) ((elapsedMs * 1000L) / durationMs);
                progressLiveEpg.setVisibility(View.VISIBLE);
                // Clamped to 0..1000 as a guard against rounding at the slot edges.
                progressLiveEpg.setProgress(Math.max(0, Math.min(1000, progressPerMille)));
            } else {
                progressLiveEpg.setVisibility(View.GONE);
            }
        }

        if (layoutLiveNext != null) {
            // The next row needs a non-blank title; its time shows only the start.
            if (nowNext.next != null && nowNext.next.title != null && !nowNext.next.title.trim().isEmpty()) {
                layoutLiveNext.setVisibility(View.VISIBLE);
                if (tvLiveNextTitle != null) {
                    tvLiveNextTitle.setText(nowNext.next.title);
                }
                if (tvLiveNextTime != null) {
                    tvLiveNextTime.setText(timeFmt.format(new java.util.Date(nowNext.next.startMs)));
                }
            } else {
                layoutLiveNext.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the guide loop along with hiding the bar; a pending auto-hide is not removed here and
     * finds nothing to hide when it fires.
     */
    public void hideLiveBar() {
        handler.removeCallbacks(livePeriodicRunnable);
        if (overlayLiveController != null) {
            overlayLiveController.setVisibility(View.GONE);
        }
    }

    public boolean isLiveBarVisible() {
        return overlayLiveController != null && overlayLiveController.getVisibility() == View.VISIBLE;
    }

    /**
     * Uses the bar's visibility as the toggle state; showing goes through the full showLiveBar
     * refresh.
     */
    public void toggleLiveBar(Models.Channel channel, Models.StreamSource source, boolean isPlaying, Media3PlayerManager playerManager) {
        if (isLiveBarVisible()) {
            hideLiveBar();
        } else {
            showLiveBar(channel, source, isPlaying, playerManager);
        }
    }

    /**
     * Delegates to showLiveBar using the isPlaying flag from setPlaying and the player manager
     * last attached by showLiveBar or showDiagnostics.
     */
    public void showBanner(Models.Channel channel, Models.StreamSource source, String status, int videoWidth, int videoHeight) {
        showLiveBar(channel, source, isPlaying, attachedPlayerManager);
    }

    public void hideBanner() {
        hideLiveBar();
    }

    /**
     * Does nothing while the next-episode card is up. Otherwise fills title, optional subtitle and
     * poster, shows the controller, focuses play/pause for D-pad use and starts the idle
     * countdown.
     */
    public void showVodControls(String title, String subtitle, String posterUrl) {
        if (isNextEpisodeVisible()) return;
        if (tvVodTitle != null) {
            tvVodTitle.setText(title);
        }
        if (tvVodSubtitle != null) {
            if (subtitle != null && !subtitle.trim().isEmpty()) {
                tvVodSubtitle.setText(subtitle);
                tvVodSubtitle.setVisibility(View.VISIBLE);
            } else {
                tvVodSubtitle.setVisibility(View.GONE);
            }
        }
        if (ivVodPoster != null) {
            if (posterUrl != null && !posterUrl.trim().isEmpty()) {
                ivVodPoster.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().load(posterUrl, ivVodPoster, R.drawable.placeholder_poster, 200, 300);
            } else {
                ivVodPoster.setVisibility(View.GONE);
            }
        }
        if (overlayVodController != null) {
            overlayVodController.setVisibility(View.VISIBLE);
        }
        if (btnVodPlayPause != null) {
            btnVodPlayPause.requestFocus();
        }
        resetAutoHideTimer();
    }

    public void showVodControls(String title) {
        showVodControls(title, null, null);
    }

    /**
     * Scrubbing is ended first so the preview bubble closes and pending thumbnail requests are
     * cancelled; the pending auto-hide is removed because there is nothing left to hide.
     */
    public void hideVodControls() {
        if (isScrubbing) {
            exitScrubMode();
        }
        handler.removeCallbacks(autoHideRunnable);
        if (overlayVodController != null) {
            overlayVodController.setVisibility(View.GONE);
        }
    }

    public boolean isVodControlsVisible() {
        return overlayVodController != null && overlayVodController.getVisibility() == View.VISIBLE;
    }

    /**
     * Blocked while the next-episode card is up, matching showVodControls.
     */
    public void toggleVodControls(String title, String subtitle, String posterUrl) {
        if (isNextEpisodeVisible()) return;
        if (isVodControlsVisible()) {
            hideVodControls();
        } else {
            showVodControls(title, subtitle, posterUrl);
        }
    }

    public void toggleVodControls(String title) {
        toggleVodControls(title, null, null);
    }

    /**
     * Hides the VOD controls and shows the card. When the title starts with "Próximo em " the rest
     * is tinted; for "Próximo em 10s" only "10s" is colored. nextTitle must be non-null since
     * startsWith is called on it. The countdown stays hidden until updateNextEpisodeCountdown
     * runs.
     */
    public void showNextEpisode(String nextTitle, String subtitle, String thumbnailUrl) {
        hideVodControls();
        if (tvNextEpisodeTitle != null) {
            android.text.SpannableString sp = new android.text.SpannableString(nextTitle);
            String prefix = "Próximo em ";
            if (nextTitle.startsWith(prefix) && nextTitle.length() > prefix.length()) {
                sp.setSpan(new android.text.style.ForegroundColorSpan(android.graphics.Color.rgb(130, 95, 255)),
                        prefix.length(), nextTitle.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvNextEpisodeTitle.setText(sp);
        }
        if (tvNextEpisodeSubtitle != null) {
            if (subtitle != null && !subtitle.trim().isEmpty()) {
                tvNextEpisodeSubtitle.setText(subtitle);
                tvNextEpisodeSubtitle.setVisibility(View.VISIBLE);
            } else {
                tvNextEpisodeSubtitle.setVisibility(View.GONE);
            }
        }
        if (tvNextEpisodeCountdown != null) {
            tvNextEpisodeCountdown.setVisibility(View.GONE);
        }
        
        if (ivNextEpisode != null) {
            if (thumbnailUrl != null && !thumbnailUrl.trim().isEmpty()) {
                ImageLoader.getInstance().load(thumbnailUrl, ivNextEpisode, R.drawable.placeholder_poster, 320, 180);
            } else {
                // Without a thumbnail URL the placeholder is set explicitly, so a previous
                // episode's image does not linger.
                ivNextEpisode.setImageResource(R.drawable.placeholder_poster);
            }
        }
        if (layoutNextEpisode != null) {
            layoutNextEpisode.setVisibility(View.VISIBLE);
        }
        if (btnNextEpisodePlay != null) {
            btnNextEpisodePlay.requestFocus();
        }
    }

    /**
     * Shows the value with an "s" suffix, for example 5 becomes "5s", and makes the countdown
     * visible.
     */
    public void updateNextEpisodeCountdown(int seconds) {
        if (tvNextEpisodeCountdown != null) {
            tvNextEpisodeCountdown.setText(seconds + "s");
            tvNextEpisodeCountdown.setVisibility(View.VISIBLE);
        }
    }

    public void hideNextEpisodeCountdown() {
        if (tvNextEpisodeCountdown != null) {
            tvNextEpisodeCountdown.setVisibility(View.GONE);
        }
    }

    public void hideNextEpisode() {
        if (layoutNextEpisode != null) {
            layoutNextEpisode.setVisibility(View.GONE);
        }
    }

    public boolean isNextEpisodeVisible() {
        return layoutNextEpisode != null && layoutNextEpisode.getVisibility() == View.VISIBLE;
    }

    /**
     * Ignored while scrubbing so the scrub position stays on screen. Positions and durations are
     * in milliseconds and are cast to int for the seek bar, so they must stay below
     * Integer.MAX_VALUE ms.
     */
    public void updateVodProgress(long currentPos, long duration, boolean isPlaying) {
        if (isScrubbing) return;
        if (sbVodProgress != null) {
            sbVodProgress.setMax((int) duration);
            sbVodProgress.setProgress((int) currentPos);
        }
        if (tvVodPosition != null) {
            tvVodPosition.setText(FormatHelper.formatDuration(currentPos));
        }
        if (tvVodDuration != null) {
            tvVodDuration.setText(FormatHelper.formatDuration(duration));
        }
        if (btnVodPlayPause != null) {
            btnVodPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        }
        // The thumbnail provider receives every tick, scrubbing or not, except the ticks dropped
        // above during a scrub.
        if (scrubThumbnailProvider != null) {
            scrubThumbnailProvider.onPlaybackPosition(currentPos, duration, isPlaying);
        }
    }

    /**
     * Advances with wrap-around, for example from index 3 (0.75) back to 0 (1.0), notifies the
     * listener, then relabels the button.
     */
    public void cyclePlaybackSpeed() {
        speedIndex = (speedIndex + 1) % PLAYBACK_SPEEDS.length;
        float newSpeed = PLAYBACK_SPEEDS[speedIndex];
        if (vodActionListener != null) vodActionListener.onSpeedChanged(newSpeed);
        updateSpeedButtonText(newSpeed);
    }

    /**
     * Resets only the index and label; the listener is not told, so the caller sets the player
     * speed itself.
     */
    public void resetPlaybackSpeed() {
        speedIndex = 0;
        updateSpeedButtonText(1f);
    }

    private void updateSpeedButtonText(float speed) {
        if (btnVodSpeed != null) {
            // Exact float comparison works because every value comes from the same literals in
            // PLAYBACK_SPEEDS; anything else is shown with one decimal.
            if (speed == 1f) btnVodSpeed.setText("1.0x");
            else if (speed == 0.75f) btnVodSpeed.setText("0.75x");
            else if (speed == 1.25f) btnVodSpeed.setText("1.25x");
            else if (speed == 1.5f) btnVodSpeed.setText("1.5x");
            else btnVodSpeed.setText(String.format(Locale.ROOT, "%.1fx", speed));
        }
    }

    public boolean isScrubbing() {
        return isScrubbing;
    }

    /**
     * A zero or negative duration (unknown length) ignores the request. The controller is shown
     * directly rather than through showVodControls, the start position is clamped into
     * 0..duration, and auto-hide is cancelled for the whole scrub.
     */
    public void startScrubbing(long currentPos, long duration) {
        if (duration <= 0) return;
        isScrubbing = true;
        scrubPositionMs = Math.max(0, Math.min(duration, currentPos));
        if (overlayVodController != null) {
            overlayVodController.setVisibility(View.VISIBLE);
        }
        if (sbVodProgress != null) {
            sbVodProgress.requestFocus();
        }
        if (layoutScrubPreview != null) {
            layoutScrubPreview.setVisibility(View.VISIBLE);
        }
        // Reset per scrub so the first empty thumbnail result shows the unavailable text.
        scrubHasFrame = false;
        updateScrubUI(scrubPositionMs, duration);
        handler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Starts scrubbing from the last scrub position if needed, then moves by the delta and clamps;
     * with duration 600000 and position 595000, a +10000 step lands on 600000.
     */
    public void adjustScrub(long deltaMs, long duration) {
        if (!isScrubbing) {
            startScrubbing(scrubPositionMs > 0 ? scrubPositionMs : 0, duration);
        }
        scrubPositionMs = Math.max(0, Math.min(duration, scrubPositionMs + deltaMs));
        updateScrubUI(scrubPositionMs, duration);
        handler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Moves the seek bar and both time labels to the scrub position, requests a preview frame when
     * supported, then repositions the bubble over the thumb.
     */
    private void updateScrubUI(long posMs, long duration) {
        if (sbVodProgress != null) {
            sbVodProgress.setProgress((int) posMs);
        }
        if (tvVodPosition != null) {
            tvVodPosition.setText(FormatHelper.formatDuration(posMs));
        }
        if (tvScrubTime != null) {
            tvScrubTime.setText(FormatHelper.formatDuration(posMs));
        }
        // Thumbnails are requested only with a provider set and a source the provider supports;
        // otherwise the preview shows the unavailable text straight away.
        if (scrubThumbnailProvider != null && ScrubThumbnailProvider.isSupported(activeStreamSource)) {
            if (tvScrubUnavailable != null) tvScrubUnavailable.setVisibility(View.GONE);
            if (ivScrubThumbnail != null) ivScrubThumbnail.setVisibility(View.VISIBLE);

            scrubThumbnailProvider.request(posMs, new ScrubThumbnailProvider.Callback() {
                @Override
                public void onThumbnail(long requestedPositionMs, Bitmap bitmap) {
                    // Late deliveries are dropped: after the scrub ends, or when the requested
                    // position is farther from the current scrub position than
                    // ScrubBuckets.STALE_DELIVERY_TOLERANCE_MS.
                    if (!isScrubbing) return;
                    if (Math.abs(requestedPositionMs - scrubPositionMs) > ScrubBuckets.STALE_DELIVERY_TOLERANCE_MS) return;

                    if (bitmap != null) {
                        if (ivScrubThumbnail != null) {
                            ivScrubThumbnail.setImageBitmap(bitmap);
                            ivScrubThumbnail.setVisibility(View.VISIBLE);
                        }
                        if (tvScrubUnavailable != null) tvScrubUnavailable.setVisibility(View.GONE);
                        scrubHasFrame = true;
                    } else if (!scrubHasFrame) {
                        if (ivScrubThumbnail != null) {
                            ivScrubThumbnail.setImageDrawable(null);
                            ivScrubThumbnail.setVisibility(View.GONE);
                        }
                        if (tvScrubUnavailable != null) tvScrubUnavailable.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            if (ivScrubThumbnail != null) {
                ivScrubThumbnail.setImageDrawable(null);
                ivScrubThumbnail.setVisibility(View.GONE);
            }
            if (tvScrubUnavailable != null) tvScrubUnavailable.setVisibility(View.VISIBLE);
        }
        positionScrubBubble(posMs, duration);
    }

    /**
     * Posted so the seek bar and bubble have current measured widths. The bubble is centred over
     * the thumb and kept 48 dp from both window edges. Example at density 2: bar left 100, padding
     * 16 each side, width 1032 gives a 1000 px track; half-way puts the thumb at 616, a 376 px
     * bubble starts at 428, within 96..1448 for a 1920 px window.
     */
    private void positionScrubBubble(long posMs, long duration) {
        if (sbVodProgress == null || layoutScrubPreview == null) return;
        sbVodProgress.post(() -> {
            if (!isScrubbing) return;
            int paddingStart = sbVodProgress.getPaddingStart();
            int trackWidth = sbVodProgress.getWidth() - paddingStart - sbVodProgress.getPaddingEnd();
            float fraction = duration > 0 ? (float) posMs / duration : 0f;
            float thumbX = sbVodProgress.getLeft() + paddingStart + (trackWidth * fraction);

            float bubbleWidth = layoutScrubPreview.getWidth();
            if (bubbleWidth <= 0) {
                // Before the bubble is measured its width is taken as 188 dp so the first
                // placement is still close.
                bubbleWidth = dpToPx(188f);
            }
            float x = thumbX - (bubbleWidth / 2f);
            float minX = dpToPx(48f);
            
            View root = activity.getWindow().getDecorView();
            float rootWidth = root != null ? root.getWidth() : dpToPx(960f);
            if (rootWidth <= 0) rootWidth = dpToPx(960f);
            float maxX = rootWidth - dpToPx(48f) - bubbleWidth;

            x = Math.max(minX, Math.min(maxX, x));
            // Translation is relative to the bubble's laid-out left edge, so the computed x
            // becomes an offset.
            layoutScrubPreview.setTranslationX(x - layoutScrubPreview.getLeft());
        });
    }

    /**
     * Seeks the player directly, not through the VOD listener, then restarts the idle countdown;
     * playerManager must be non-null while scrubbing.
     */
    public void confirmScrub(Media3PlayerManager playerManager) {
        if (isScrubbing) {
            long targetPos = scrubPositionMs;
            exitScrubMode();
            playerManager.seekTo(targetPos);
            resetAutoHideTimer();
        }
    }

    /**
     * The scrub moved the seek bar and time label, so after leaving scrub mode the real player
     * position, duration and play state are written back.
     */
    public void cancelScrub(Media3PlayerManager playerManager) {
        if (isScrubbing) {
            exitScrubMode();
            long currentPlayerPos = playerManager.getCurrentPosition();
            long duration = playerManager.getDuration();
            updateVodProgress(currentPlayerPos, duration, playerManager.isPlaying());
            resetAutoHideTimer();
        }
    }

    /**
     * Clears the flag, hides the bubble and cancels the thumbnail provider; scrubPositionMs is
     * kept.
     */
    private void exitScrubMode() {
        isScrubbing = false;
        if (layoutScrubPreview != null) {
            layoutScrubPreview.setVisibility(View.GONE);
        }
        if (scrubThumbnailProvider != null) {
            scrubThumbnailProvider.cancel();
        }
    }

    // ==========================================
    // Overlay de Canais
    // ==========================================

    public void showChannelOverlay() {
        // Opens the list without moving the selection or focusing a particular channel.
        showChannelOverlay(null);
    }

    public void showChannelOverlay(@Nullable Models.Channel channelToFocus) {
        hideLiveBar();
        hideVodControls();
        resetCategoryMenu();
        ensureCuratedCatalogLoaded();
        updateCategories();
        overlayChannelsContainer.setVisibility(View.VISIBLE);
        if (channelsAdapter != null) {
            channelsAdapter.setSelectedChannel(channelToFocus != null ? channelToFocus.getContentRef() : null);
        }

        if (channelToFocus != null) {
            // Position within displayedChannels, which reflects the category selected before the
            // overlay opened.
            int pos = findChannelPosition(channelToFocus, displayedChannels);
            if (pos < 0) {
                String targetCat = "Todos";

                // Prioridade 1: achar a categoria pelo catálogo curado!
                if (curatedCatalog != null && curatedCatalog.getEntries() != null) {
                    for (com.priviria.streamtv.live.CuratedLiveCatalog.Entry entry : curatedCatalog.getEntries()) {
                        if (entry != null && entry.getChannel() != null &&
                            entry.getChannel().getContentRef().equals(channelToFocus.getContentRef())) {
                            String groupLabel = entry.getGroup().getLabel();
                            // A group label is used only if it is a listed category, so the chosen
                            // category always exists in the side list.
                            if (categories.contains(groupLabel)) {
                                targetCat = groupLabel;
                                break;
                            }
                        }
                    }
                }

                // Prioridade 2: achar a categoria pela lista de strings do modelo (fallback)
                if ("Todos".equals(targetCat) && channelToFocus.getCategories() != null) {
                    for (String cat : channelToFocus.getCategories()) {
                        if (categories.contains(cat)) {
                            targetCat = cat;
                            break;
                        }
                    }
                }

                // The switched category is persisted just like a user selection, so it is restored
                // next time.
                selectedCategory = targetCat;
                if (categoriesAdapter != null) {
                    categoriesAdapter.notifyDataSetChanged();
                }
                applyCategoryFilter();
                persistActiveCategory(selectedCategory);
                pos = findChannelPosition(channelToFocus, displayedChannels);
            }
            if (pos < 0 && !"Todos".equalsIgnoreCase(selectedCategory)) {
                selectedCategory = "Todos";
                if (categoriesAdapter != null) {
                    categoriesAdapter.notifyDataSetChanged();
                }
                applyCategoryFilter();
                persistActiveCategory(selectedCategory);
                pos = findChannelPosition(channelToFocus, displayedChannels);
            }
            if (pos >= 0) {
                final int targetPos = pos;
                // Scrolls the row to the top, then focuses it after the next layout; if the row is
                // still not bound, one more try runs 50 ms later before falling back to focusing
                // the list itself.
                if (rvChannels.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) rvChannels.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
                } else {
                    rvChannels.scrollToPosition(targetPos);
                }
                rvChannels.post(() -> {
                    RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(targetPos);
                    if (vh != null) {
                        vh.itemView.requestFocus();
                    } else {
                        rvChannels.postDelayed(() -> {
                            RecyclerView.ViewHolder retryVh = rvChannels.findViewHolderForAdapterPosition(targetPos);
                            if (retryVh != null) {
                                retryVh.itemView.requestFocus();
                            } else {
                                rvChannels.requestFocus();
                            }
                        }, 50);
                    }
                });
                return;
            }
        }
        rvChannels.requestFocus();
    }

    /**
     * Matches by ContentRef equality and returns the first match, or -1 when absent.
     */
    private static int findChannelPosition(Models.Channel channel, List<Models.Channel> list) {
        for (int i = 0; i < list.size(); i++) {
            if (channel.getContentRef().equals(list.get(i).getContentRef())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also collapses the category column so the panel reopens at its narrow width.
     */
    public void hideChannelOverlay() {
        overlayChannelsContainer.setVisibility(View.GONE);
        resetCategoryMenu();
    }

    public boolean isChannelOverlayVisible() {
        return overlayChannelsContainer.getVisibility() == View.VISIBLE;
    }

    public void toggleChannelOverlay() {
        toggleChannelOverlay(null);
    }

    public void toggleChannelOverlay(@Nullable Models.Channel channelToFocus) {
        if (isChannelOverlayVisible()) {
            hideChannelOverlay();
        } else {
            showChannelOverlay(channelToFocus);
        }
    }

    /**
     * Shows or hides the channel list spinner; the empty-text label is managed separately by
     * applyCategoryFilter.
     */
    public void setChannelLoading(boolean loading) {
        progressChannels.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Replacing the catalog rebuilds both the category list and the visible channels, since
     * curated groups drive both.
     */
    public void setCuratedCatalog(com.priviria.streamtv.live.CuratedLiveCatalog catalog) {
        this.curatedCatalog = catalog;
        updateCategories();
        applyCategoryFilter();
    }

    public com.priviria.streamtv.live.CuratedLiveCatalog getCuratedCatalog() {
        return curatedCatalog;
    }

    /**
     * Replaces both dependencies and tries to load the catalog at once; a catalog already held is
     * kept, because ensureCuratedCatalogLoaded returns early when one exists.
     */
    public void setLiveCatalogStore(LiveCatalogStore store, com.priviria.streamtv.addons.AddonRepository repo) {
        this.liveCatalogStore = store;
        this.addonRepository = repo;
        ensureCuratedCatalogLoaded();
    }

    public void setChannels(List<Models.Channel> channels, List<String> loadedCategories) {
        allChannels.clear();
        // Contents are copied, so later changes to the caller's list do not reach the overlay
        // until setChannels is called again.
        allChannels.addAll(channels);
        ensureCuratedCatalogLoaded();
        updateCategories();
        applyCategoryFilter();
    }

    /** Preenche a lista com um catálogo curado já carregado. */
    public void setChannels(List<Models.Channel> channels, com.priviria.streamtv.live.CuratedLiveCatalog catalog) {
        // The given catalog is used as is, without a lazy load; a null catalog makes the
        // categories fall back to the keyword classifier.
        this.curatedCatalog = catalog;
        allChannels.clear();
        allChannels.addAll(channels);
        updateCategories();
        applyCategoryFilter();
    }

    /**
     * Loads only when no catalog is held and both store and repository exist; a failure leaves the
     * catalog null, so the next call tries again.
     */
    private void ensureCuratedCatalogLoaded() {
        if (curatedCatalog != null) {
            return;
        }
        if (liveCatalogStore != null && addonRepository != null) {
            try {
                curatedCatalog = liveCatalogStore.loadCompatible(addonRepository.getEnabledAddons());
            } catch (Exception e) {
                curatedCatalog = null;
            }
        }
    }

    private void updateCategories() {
        categories.clear();
        categories.add("Todos");

        categories.add("Favoritos");

        if (curatedCatalog != null && curatedCatalog.getEntries() != null && !curatedCatalog.getEntries().isEmpty()) {
            for (com.priviria.streamtv.live.LiveChannelGroup g : com.priviria.streamtv.live.LiveChannelGroup.values()) {
                boolean hasEntries = false;
                for (com.priviria.streamtv.live.CuratedLiveCatalog.Entry entry : curatedCatalog.getEntries()) {
                    if (entry != null && entry.getGroup() == g && entry.getChannel() != null) {
                        hasEntries = true;
                        break;
                    }
                }
                if (hasEntries) {
                    categories.add(g.getLabel());
                }
            }
        } else if (!allChannels.isEmpty()) {
            // Sem catálogo curado: agrupa os canais pelo classificador local de palavras-chave
            for (com.priviria.streamtv.live.LiveChannelGroup g : com.priviria.streamtv.live.LiveChannelGroup.values()) {
                boolean hasEntries = false;
                for (Models.Channel c : allChannels) {
                    if (c != null) {
                        // The same classifier call, with 0 as the last argument, is used in
                        // applyCategoryFilter, so a listed group always has the same members when
                        // filtered.
                        com.priviria.streamtv.live.LiveChannelGroup classified = com.priviria.streamtv.live.LiveChannelClassifier.classify(c.getName(), c.getCategories(), 0);
                        if (classified == g) {
                            hasEntries = true;
                            break;
                        }
                    }
                }
                if (hasEntries) {
                    categories.add(g.getLabel());
                }
            }
        }
        
        if (categoriesAdapter != null) {
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    public boolean isCategoryMenuOpen() {
        return isCategoryMenuOpen;
    }

    /**
     * Refuses when already open, when the category list is absent, or before any categories exist.
     * Widens the panel, scrolls to the selected category (or the first one when not found) and
     * focuses it.
     */
    public boolean openCategoryMenu() {
        if (isCategoryMenuOpen || rvCategories == null || categories.isEmpty()) {
            return false;
        }
        isCategoryMenuOpen = true;
        rvCategories.setVisibility(View.VISIBLE);
        animateChannelPanelWidth(channelPanelExpandedWidthPx);
        int position = Math.max(0, categories.indexOf(selectedCategory));
        categoriesAdapter.notifyDataSetChanged();
        rvCategories.scrollToPosition(position);
        focusCategoryAt(position);
        return true;
    }

    /**
     * With focusChannelList true, focus moves to the first channel row, which follows a category
     * change since the filtered list starts again at the top.
     */
    public void closeCategoryMenu(boolean focusChannelList) {
        if (!isCategoryMenuOpen) {
            return;
        }
        isCategoryMenuOpen = false;
        if (rvCategories != null) {
            rvCategories.setVisibility(View.GONE);
        }
        animateChannelPanelWidth(channelPanelCollapsedWidthPx);
        if (focusChannelList) {
            focusChannelList();
        }
    }

    /**
     * Collapses without animation, used when the panel opens or closes so it never starts
     * mid-animation.
     */
    private void resetCategoryMenu() {
        isCategoryMenuOpen = false;
        if (rvCategories != null) {
            rvCategories.setVisibility(View.GONE);
        }
        setChannelPanelWidth(channelPanelCollapsedWidthPx);
    }

    /**
     * If the row is not yet bound, waits for one global layout; the listener removes itself on
     * first run so it fires only once, and falls back to focusing the list when the row is still
     * missing.
     */
    private void focusCategoryAt(int position) {
        if (rvCategories == null) {
            return;
        }
        RecyclerView.ViewHolder vh = rvCategories.findViewHolderForAdapterPosition(position);
        if (vh != null && vh.itemView != null) {
            vh.itemView.requestFocus();
            return;
        }
        rvCategories.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rvCategories.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RecyclerView.ViewHolder holder = rvCategories.findViewHolderForAdapterPosition(position);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                } else {
                    rvCategories.requestFocus();
                }
            }
        });
    }

    /**
     * Scrolls to the first row and focuses it after the scroll is laid out; with an empty list the
     * list itself takes focus.
     */
    private void focusChannelList() {
        if (rvChannels == null) {
            return;
        }
        rvChannels.scrollToPosition(0);
        rvChannels.post(() -> {
            RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(0);
            if (vh != null && vh.itemView != null) {
                vh.itemView.requestFocus();
            } else {
                rvChannels.requestFocus();
            }
        });
    }

    /**
     * Cancels any running width animation and animates from the current width over 180 ms. An
     * unmeasured panel (width 0) is assumed to be at the collapsed width; equal widths are set
     * directly without animating.
     */
    private void animateChannelPanelWidth(int targetWidthPx) {
        if (overlayChannelsContainer == null) {
            return;
        }
        if (channelPanelAnimator != null) {
            channelPanelAnimator.cancel();
        }
        int startWidth = overlayChannelsContainer.getWidth();
        if (startWidth <= 0) {
            startWidth = channelPanelCollapsedWidthPx;
        }
        if (startWidth == targetWidthPx) {
            setChannelPanelWidth(targetWidthPx);
            return;
        }
        channelPanelAnimator = android.animation.ValueAnimator.ofInt(startWidth, targetWidthPx);
        channelPanelAnimator.setDuration(180);
        channelPanelAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                setChannelPanelWidth((Integer) animation.getAnimatedValue());
            }
        });
        channelPanelAnimator.start();
    }

    /**
     * Skips setLayoutParams when the width already matches, avoiding a layout pass per identical
     * animation frame.
     */
    private void setChannelPanelWidth(int widthPx) {
        if (overlayChannelsContainer == null) {
            return;
        }
        ViewGroup.LayoutParams lp = overlayChannelsContainer.getLayoutParams();
        if (lp != null && lp.width != widthPx) {
            lp.width = widthPx;
            overlayChannelsContainer.setLayoutParams(lp);
        }
    }

    /**
     * Rebuilds displayedChannels for the selected category: all channels, favorites from the
     * store, curated entries of the matching group, or classifier matches when there is no
     * catalog. Each branch sets its own empty text, then the whole list is re-bound.
     */
    private void applyCategoryFilter() {
        displayedChannels.clear();
        if ("Todos".equalsIgnoreCase(selectedCategory)) {
            displayedChannels.addAll(allChannels);
            if (tvChannelsEmpty != null) tvChannelsEmpty.setText("Nenhum canal disponível.");
        } else if ("Favoritos".equalsIgnoreCase(selectedCategory)) {
            // Favorites are taken from allChannels in its order, checking the store for each
            // channel.
            for (Models.Channel c : allChannels) {
                if (channelStore.isFavorite(c.getContentRef())) {
                    displayedChannels.add(c);
                }
            }
            if (tvChannelsEmpty != null) tvChannelsEmpty.setText("Nenhum canal favorito.");
        } else {
            if (curatedCatalog != null && curatedCatalog.getEntries() != null) {
                com.priviria.streamtv.live.LiveChannelGroup targetGroup = null;
                for (com.priviria.streamtv.live.LiveChannelGroup g : com.priviria.streamtv.live.LiveChannelGroup.values()) {
                    if (g.getLabel().equalsIgnoreCase(selectedCategory)) {
                        targetGroup = g;
                        break;
                    }
                }
                for (com.priviria.streamtv.live.CuratedLiveCatalog.Entry entry : curatedCatalog.getEntries()) {
                    // Curated entries carry their own channel objects, so rows here come from the
                    // catalog rather than from allChannels.
                    if (entry != null && entry.getChannel() != null && (entry.getGroup() == targetGroup || (targetGroup == null && entry.getGroup().getLabel().equalsIgnoreCase(selectedCategory)))) {
                        displayedChannels.add(entry.getChannel());
                    }
                }
                if (tvChannelsEmpty != null) tvChannelsEmpty.setText("Nenhum canal nesta categoria.");
            } else {
                com.priviria.streamtv.live.LiveChannelGroup targetGroup = null;
                for (com.priviria.streamtv.live.LiveChannelGroup g : com.priviria.streamtv.live.LiveChannelGroup.values()) {
                    if (g.getLabel().equalsIgnoreCase(selectedCategory)) {
                        targetGroup = g;
                        break;
                    }
                }
                for (Models.Channel c : allChannels) {
                    if (c != null) {
                        com.priviria.streamtv.live.LiveChannelGroup classified = com.priviria.streamtv.live.LiveChannelClassifier.classify(c.getName(), c.getCategories(), 0);
                        // A category label that matches no group leaves targetGroup null; channels
                        // classified as no group then fall into it.
                        if (classified == targetGroup) {
                            displayedChannels.add(c);
                        }
                    }
                }
                if (tvChannelsEmpty != null) tvChannelsEmpty.setText("Nenhum canal nesta categoria.");
            }
        }
        if (channelsAdapter != null) {
            channelsAdapter.notifyDataSetChanged();
        }
        if (tvChannelsEmpty != null) {
            // The empty label shows only when the filter produced no channels.
            tvChannelsEmpty.setVisibility(displayedChannels.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null or blank input is ignored and surrounding spaces are trimmed. Unlike the user-driven
     * selection paths, this does not persist the category and does not check that it is listed.
     */
    public void setSelectedCategory(String category) {
        if (category == null || category.trim().isEmpty()) return;
        this.selectedCategory = category.trim();
        if (categoriesAdapter != null) {
            categoriesAdapter.notifyDataSetChanged();
        }
        applyCategoryFilter();
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    public List<Models.Channel> getDisplayedChannels() {
        // Returns a read-only snapshot; later filter changes do not show up in a list already
        // returned.
        return java.util.Collections.unmodifiableList(new ArrayList<>(displayedChannels));
    }

    private void persistActiveCategory(final String category) {
        // The store write runs off the UI thread, one write after another in selection order, so
        // the last selection is the one saved. An IOException is ignored and the in-memory
        // selection stays.
        CATEGORY_WRITER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    channelStore.setActiveCategory(category);
                } catch (java.io.IOException ignored) {
                    // Mantem a selecao em memoria; nao interrompe o overlay.
                }
            }
        });
    }

    /**
     * Wraps from the last category to the first; an unknown current category jumps to the first.
     * With five categories, index 4 moves to 0.
     */
    public void selectNextCategory() {
        if (categories.isEmpty()) return;
        int idx = categories.indexOf(selectedCategory);
        int next = idx < 0 ? 0 : (idx + 1) % categories.size();
        selectedCategory = categories.get(next);
        if (categoriesAdapter != null) {
            categoriesAdapter.notifyDataSetChanged();
        }
        applyCategoryFilter();
        persistActiveCategory(selectedCategory);
    }

    /**
     * Wraps from the first category, or from an unknown one, to the last; with five categories,
     * index 0 moves to 4.
     */
    public void selectPrevCategory() {
        if (categories.isEmpty()) return;
        int idx = categories.indexOf(selectedCategory);
        int prev = idx <= 0 ? (categories.size() - 1) : (idx - 1);
        selectedCategory = categories.get(prev);
        if (categoriesAdapter != null) {
            categoriesAdapter.notifyDataSetChanged();
        }
        applyCategoryFilter();
        persistActiveCategory(selectedCategory);
    }

    // ==========================================
    // Paneis Flutuantes de Acao
    // ==========================================

    public void showSourcePicker(Models.Channel channel, List<Models.StreamSource> sources, final OnSourceSelectedListener listener) {
        // Opens the picker with no source marked as current.
        showSourcePicker(channel, sources, null, listener);
    }

    /**
     * Hides both bars, fills the subtitle with the channel name and a singular or plural source
     * count, and builds a new adapter per call. The preferred source comes from the store for the
     * channel; the wrapping listener hides the picker before calling the given non-null listener.
     */
    public void showSourcePicker(Models.Channel channel, List<Models.StreamSource> sources, String currentSourceKey,
                                 final OnSourceSelectedListener listener) {
        hideLiveBar();
        hideVodControls();
        
        int sourceCount = sources.size();
        tvSourcesSubtitle.setText("Canal: " + channel.getName() + " · " + sourceCount + 
                (sourceCount == 1 ? " fonte disponível" : " fontes disponíveis"));
        
        rvSources.setLayoutManager(new LinearLayoutManager(activity));
        String prefId = channelStore.getPreferredSourceId(channel.getContentRef());
        SourcesAdapter adapter = new SourcesAdapter(sources, prefId, currentSourceKey, new OnSourceSelectedListener() {
            @Override
            public void onSourceSelected(Models.StreamSource source) {
                hideSourcePicker();
                listener.onSourceSelected(source);
            }
        });
        rvSources.setAdapter(adapter);
        
        overlaySourcesContainer.setVisibility(View.VISIBLE);
        rvSources.requestFocus();
    }

    public void hideSourcePicker() {
        overlaySourcesContainer.setVisibility(View.GONE);
    }

    public boolean isSourcePickerVisible() {
        return overlaySourcesContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides both bars and lists the player's audio and subtitle tracks. After each selection the
     * picker is rebuilt from the player's tracks, so the check marks come from the player rather
     * than being toggled locally.
     */
    public void showTrackPicker(final androidx.media3.common.Player player) {
        hideLiveBar();
        hideVodControls();

        rvAudioTracks.setLayoutManager(new LinearLayoutManager(activity));
        rvSubtitleTracks.setLayoutManager(new LinearLayoutManager(activity));

        List<TrackSelectionHelper.TrackItem> audioTracks = TrackSelectionHelper.getAudioTracks(player);
        List<TrackSelectionHelper.TrackItem> subtitleTracks = TrackSelectionHelper.getSubtitleTracks(player);

        TracksAdapter audioAdapter = new TracksAdapter(audioTracks, new OnTrackSelectedListener() {
            @Override
            public void onTrackSelected(TrackSelectionHelper.TrackItem item) {
                TrackSelectionHelper.selectTrack(player, item);
                // Re-render menu to update checked states
                showTrackPicker(player);
            }
        });
        rvAudioTracks.setAdapter(audioAdapter);

        TracksAdapter subtitleAdapter = new TracksAdapter(subtitleTracks, new OnTrackSelectedListener() {
            @Override
            public void onTrackSelected(TrackSelectionHelper.TrackItem item) {
                TrackSelectionHelper.selectTrack(player, item);
                // Re-render menu to update checked states
                showTrackPicker(player);
            }
        });
        rvSubtitleTracks.setAdapter(subtitleAdapter);

        overlayTracksContainer.setVisibility(View.VISIBLE);
        rvAudioTracks.requestFocus();
    }

    public void hideTrackPicker() {
        overlayTracksContainer.setVisibility(View.GONE);
    }

    public boolean isTrackPickerVisible() {
        return overlayTracksContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the title and a sanitized message, then shows only the buttons whose callback is
     * non-null. Each click hides the card before running its callback. Listeners are replaced on
     * every call, so a card never runs a previous error's callbacks. Focus goes to select-source,
     * then retry, then back.
     */
    public void showError(String title, String message,
                          Runnable onRetry,
                          Runnable onSelectSource,
                          Runnable onNextChannel,
                          Runnable onBack) {
        tvErrorTitle.setText(title);
        
        // The message passes through UrlSanitizer before display, so raw stream text is not shown
        // as given.
        String safeMessage = com.priviria.streamtv.addons.UrlSanitizer.sanitize(message);
        tvErrorMessage.setText(safeMessage);
        
        btnErrorRetry.setVisibility(onRetry != null ? View.VISIBLE : View.GONE);
        btnErrorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                if (onRetry != null) onRetry.run();
            }
        });
        
        btnErrorSelectSource.setVisibility(onSelectSource != null ? View.VISIBLE : View.GONE);
        btnErrorSelectSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                if (onSelectSource != null) onSelectSource.run();
            }
        });

        btnErrorNextChannel.setVisibility(onNextChannel != null ? View.VISIBLE : View.GONE);
        btnErrorNextChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                if (onNextChannel != null) onNextChannel.run();
            }
        });

        if (btnErrorBack != null) {
            btnErrorBack.setVisibility(onBack != null ? View.VISIBLE : View.GONE);
            btnErrorBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideError();
                    if (onBack != null) onBack.run();
                }
            });
        }
        
        overlayErrorContainer.setVisibility(View.VISIBLE);
        
        // The next-channel button is never chosen for initial focus; with only that callback,
        // focus stays where it was.
        if (onSelectSource != null) {
            btnErrorSelectSource.requestFocus();
        } else if (onRetry != null) {
            btnErrorRetry.requestFocus();
        } else if (onBack != null && btnErrorBack != null) {
            btnErrorBack.requestFocus();
        }
    }

    /**
     * Same card without a back button.
     */
    public void showError(String title, String message,
                          Runnable onRetry,
                          Runnable onSelectSource,
                          Runnable onNextChannel) {
        showError(title, message, onRetry, onSelectSource, onNextChannel, null);
    }

    public void hideError() {
        overlayErrorContainer.setVisibility(View.GONE);
    }

    public boolean isErrorVisible() {
        return overlayErrorContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Overwrites any earlier text and stays up until hideNumericBanner is called.
     */
    public void showNumericBanner(String text) {
        bannerNumericTune.setText(text);
        bannerNumericTune.setVisibility(View.VISIBLE);
    }

    public void hideNumericBanner() {
        bannerNumericTune.setVisibility(View.GONE);
    }

    /**
     * Any of these panels counts, including the channel list, diagnostics and the next-episode
     * card, so each one stops the bars from auto-hiding.
     */
    public boolean hasAnyDialogVisible() {
        return isSourcePickerVisible() || isTrackPickerVisible() || isErrorVisible() || isChannelOverlayVisible() || isDiagnosticsVisible() || isNextEpisodeVisible();
    }

    /** Alterna o favorito do canal atualmente focado na lista lateral. */
    public boolean toggleFavoriteFocusedChannel() {
        // Uses the list's focused direct child to find the row; returns false when nothing in the
        // list has focus or the position falls outside displayedChannels.
        if (rvChannels == null) return false;
        View focusedView = rvChannels.getFocusedChild();
        if (focusedView == null) return false;

        int pos = rvChannels.getChildAdapterPosition(focusedView);
        if (pos < 0 || pos >= displayedChannels.size()) return false;

        Models.Channel ch = displayedChannels.get(pos);
        
        RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(pos);
        ImageView ivFav = null;
        // The star view is passed along so the row updates at once without re-binding the list.
        if (vh instanceof ChannelsAdapter.ViewHolder) {
            ivFav = ((ChannelsAdapter.ViewHolder) vh).ivFavorite;
        }

        toggleFavoriteChannel(ch, ivFav);
        return true;
    }

    /**
     * Flips the star on the row and, for the channel on the live bar, on the bar immediately, then
     * saves on a new worker thread. On success the favorites filter is reapplied if active; on an
     * IOException the row star is reverted. In both cases the live bar star is re-read from the
     * store and a toast reports the result.
     */
    public void toggleFavoriteChannel(final Models.Channel ch, final ImageView ivFavorite) {
        final boolean isCurrentlyFav = channelStore.isFavorite(ch.getContentRef());
        final boolean nextFav = !isCurrentlyFav;

        // Alterna a estrela imediatamente, sem recarregar a lista inteira
        if (ivFavorite != null) {
            ivFavorite.setImageResource(nextFav ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);
        }

        // Se o canal for o mesmo que está tocando agora, atualiza também a barra ao vivo imediatamente
        if (btnLiveFavorite != null && currentLiveChannel != null
                && currentLiveChannel.getContentRef().equals(ch.getContentRef())) {
            btnLiveFavorite.setImageResource(nextFav ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);
        }

        // One thread per toggle; results return to the UI thread through the main handler before
        // touching any view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    channelStore.setFavorite(ch.getContentRef(), nextFav);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reaplica o filtro se a categoria Favoritos estiver ativa
                            if ("Favoritos".equalsIgnoreCase(selectedCategory)) {
                                applyCategoryFilter();
                            }
                            refreshLiveFavorite(ch);
                            android.widget.Toast.makeText(activity, 
                                    nextFav ? "Canal adicionado aos favoritos" : "Canal removido dos favoritos", 
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (java.io.IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reverte a estrela se houve erro ao salvar
                            if (ivFavorite != null) {
                                ivFavorite.setImageResource(isCurrentlyFav ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);
                            }
                            refreshLiveFavorite(ch);
                            android.widget.Toast.makeText(activity, "Erro ao salvar favorito: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "StreamTV-ToggleFav").start();
    }

    // ==========================================
    // Adapters Internos
    // ==========================================

    private class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category_side, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Binds the display label from ChannelNames.categoryLabel, while selection still compares
         * the raw category value case-insensitively.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final String cat = categories.get(position);
            holder.tvName.setText(ChannelNames.categoryLabel(cat));
            holder.itemView.setSelected(cat.equalsIgnoreCase(selectedCategory));
            
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting persists the category and closes the column, moving focus to the
                    // first channel of the new filter.
                    selectedCategory = cat;
                    notifyDataSetChanged();
                    applyCategoryFilter();
                    persistActiveCategory(selectedCategory);
                    closeCategoryMenu(true);
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName;
            ViewHolder(@NonNull View v) {
                super(v);
                tvName = v.findViewById(R.id.text_chip_label);
            }
        }
    }

    /**
     * Binds rows from displayedChannels directly; selectedChannelRef marks the playing channel
     * with a badge and highlight color.
     */
    private class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {
        private Models.ContentRef selectedChannelRef = null;

        /**
         * Returns early for an unchanged ref, then re-binds only the old and new rows when they
         * are in the current filter instead of the whole list.
         */
        public void setSelectedChannel(Models.ContentRef ref) {
            if ((ref == null && selectedChannelRef == null) || (ref != null && ref.equals(selectedChannelRef))) {
                return;
            }
            Models.ContentRef oldRef = selectedChannelRef;
            selectedChannelRef = ref;

            if (oldRef != null) {
                for (int i = 0; i < displayedChannels.size(); i++) {
                    if (oldRef.equals(displayedChannels.get(i).getContentRef())) {
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
            if (selectedChannelRef != null) {
                for (int i = 0; i < displayedChannels.size(); i++) {
                    if (selectedChannelRef.equals(displayedChannels.get(i).getContentRef())) {
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_channel_overlay, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Models.Channel ch = displayedChannels.get(position);
            // Rows are matched by ContentRef, so the same channel is highlighted whichever
            // category it appears under.
            boolean isCurrent = selectedChannelRef != null && selectedChannelRef.equals(ch.getContentRef());
            holder.itemView.setSelected(isCurrent);

            holder.tvNumber.setText(ch.getLocalNumber() > 0 ? String.valueOf(ch.getLocalNumber()) : "");
            
            holder.tvName.setText(ch.getName());
            if (holder.tvNowPlaying != null) {
                holder.tvNowPlaying.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            }
            if (isCurrent) {
                holder.tvName.setTextColor(holder.itemView.getResources().getColor(R.color.focus_border));
            } else {
                holder.tvName.setTextColor(holder.itemView.getResources().getColor(R.color.text_primary));
            }
            
            // A logo is requested for every bound row; a null or failed URL leaves the
            // placeholder, as with the other image loads.
            ImageLoader.getInstance().load(ch.getLogoUrl(), holder.ivLogo, R.drawable.placeholder_channel, 160, 100);

            // Atualiza a estrela de favorito
            boolean isFav = channelStore.isFavorite(ch.getContentRef());
            holder.ivFavorite.setImageResource(isFav ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channelSelectedListener != null) {
                        channelSelectedListener.onChannelSelected(ch);
                    }
                }
            });

            // Navegação manual do D-pad para cima/baixo, rolando a lista até o item alvo
            holder.itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, android.view.KeyEvent event) {
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN || keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                            // Binding position can be NO_POSITION while the list is changing; the
                            // key is then left to default handling.
                            int currentPosition = holder.getBindingAdapterPosition();
                            if (currentPosition == RecyclerView.NO_POSITION) return false;

                            int nextPosition = (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) ? currentPosition + 1 : currentPosition - 1;
                            
                            // Acima do topo deixa o foco sair; após o último item consome a tecla
                            if (nextPosition < 0) return false;
                            if (nextPosition >= displayedChannels.size()) return true;

                            // The target row is scrolled to the top and focused after layout, with
                            // one retry 40 ms later if it is still not bound; the key is consumed
                            // so default focus search does not also move.
                            RecyclerView.LayoutManager layoutManager = rvChannels.getLayoutManager();
                            if (layoutManager instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(nextPosition, 0);
                            } else {
                                rvChannels.scrollToPosition(nextPosition);
                            }

                            rvChannels.post(() -> {
                                RecyclerView.ViewHolder nextVh = rvChannels.findViewHolderForAdapterPosition(nextPosition);
                                if (nextVh != null) {
                                    nextVh.itemView.requestFocus();
                                } else {
                                    // Caso a animação do scroll não tenha terminado, força o foco após o movimento da lista terminar
                                    rvChannels.postDelayed(() -> {
                                        RecyclerView.ViewHolder retryVh = rvChannels.findViewHolderForAdapterPosition(nextPosition);
                                        if (retryVh != null) {
                                            retryVh.itemView.requestFocus();
                                        }
                                    }, 40);
                                }
                            });
                            return true;
                        }
                    }
                    return false;
                }
            });

            // Clique longo no item ou clique na estrela alterna o favorito
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press and the star both toggle through toggleFavoriteChannel, which
                    // updates this row's star immediately.
                    toggleFavoriteChannel(ch, holder.ivFavorite);
                    return true;
                }
            });

            holder.ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavoriteChannel(ch, holder.ivFavorite);
                }
            });
        }

        @Override
        public int getItemCount() {
            return displayedChannels.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvNumber;
            final ImageView ivLogo;
            final TextView tvName;
            final TextView tvNowPlaying;
            final ImageView ivFavorite;
            
            ViewHolder(@NonNull View v) {
                super(v);
                tvNumber = v.findViewById(R.id.tv_channel_number);
                ivLogo = v.findViewById(R.id.iv_channel_logo);
                tvName = v.findViewById(R.id.tv_channel_name);
                tvNowPlaying = v.findViewById(R.id.tv_now_playing_badge);
                ivFavorite = v.findViewById(R.id.iv_channel_favorite);
            }
        }
    }

    /**
     * Holds the track list as given; the picker replaces the adapter after each selection instead
     * of updating this one.
     */
    private static class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.ViewHolder> {
        private final List<TrackSelectionHelper.TrackItem> tracks;
        private final OnTrackSelectedListener listener;

        TracksAdapter(List<TrackSelectionHelper.TrackItem> tracks, OnTrackSelectedListener listener) {
            this.tracks = tracks;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_track_picker, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final TrackSelectionHelper.TrackItem item = tracks.get(position);
            holder.tvName.setText(item.getLabel());
            // Check mark visibility comes from the item's selected flag at the time the picker was
            // built.
            holder.ivSelected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTrackSelected(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName;
            final ImageView ivSelected;
            ViewHolder(@NonNull View v) {
                super(v);
                tvName = v.findViewById(R.id.tv_track_name);
                ivSelected = v.findViewById(R.id.iv_track_selected);
            }
        }
    }

    private interface OnTrackSelectedListener {
        void onTrackSelected(TrackSelectionHelper.TrackItem item);
    }

    /**
     * One row per source; current and preferred markers are both matched against getPreferenceKey.
     */
    private static class SourcesAdapter extends RecyclerView.Adapter<SourcesAdapter.ViewHolder> {
        private final List<Models.StreamSource> sources;
        private final String preferredId;
        private final String currentSourceKey;
        private final OnSourceSelectedListener listener;

        SourcesAdapter(List<Models.StreamSource> sources, String preferredId, String currentSourceKey,
                       OnSourceSelectedListener listener) {
            this.sources = sources;
            this.preferredId = preferredId;
            this.currentSourceKey = currentSourceKey;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_source_picker, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Models.StreamSource s = sources.get(position);
            // SourceTraits' summary is shown when non-empty; otherwise the source's own
            // description, or an empty string.
            SourceTraits traits = SourceTraits.parse(s);
            
            // Unnamed sources are numbered from 1 by position, for example "Fonte #3" for the
            // third row.
            holder.tvName.setText(s.getName() != null && !s.getName().isEmpty() ? s.getName() : "Fonte #" + (position + 1));
            holder.tvTransport.setText(s.getTransport().name());
            
            boolean isCurrent = currentSourceKey != null && currentSourceKey.equals(s.getPreferenceKey());
            boolean isPref = preferredId != null && preferredId.equals(s.getPreferenceKey());
            // The current source wins over the preferred one when both match, so a row shows at
            // most one badge.
            if (isCurrent) {
                holder.tvPreferred.setText("ATUAL");
                holder.tvPreferred.setVisibility(View.VISIBLE);
            } else if (isPref) {
                holder.tvPreferred.setText("PREFERIDA");
                holder.tvPreferred.setVisibility(View.VISIBLE);
            } else {
                holder.tvPreferred.setVisibility(View.GONE);
            }
            
            String summary = traits.formatSummary();
            if (summary != null && !summary.isEmpty()) {
                holder.tvDescription.setText(summary);
            } else {
                holder.tvDescription.setText(s.getDescription() != null ? s.getDescription() : "");
            }
            
            // Non-playable sources stay selectable but carry a warning naming their transport.
            if (!s.isPlayable()) {
                holder.tvWarning.setVisibility(View.VISIBLE);
                holder.tvWarning.setText("Formato " + s.getTransport() + " não suportado diretamente pelo player nativo.");
            } else {
                holder.tvWarning.setVisibility(View.GONE);
            }
            
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSourceSelected(s);
                }
            });
        }

        @Override
        public int getItemCount() {
            return sources.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName;
            final TextView tvPreferred;
            final TextView tvTransport;
            final TextView tvDescription;
            final TextView tvWarning;
            
            ViewHolder(@NonNull View v) {
                super(v);
                tvName = v.findViewById(R.id.tv_source_name);
                tvPreferred = v.findViewById(R.id.tv_source_preferred);
                tvTransport = v.findViewById(R.id.tv_source_transport);
                tvDescription = v.findViewById(R.id.tv_source_description);
                tvWarning = v.findViewById(R.id.tv_source_warning);
            }
        }
    }

    /**
     * Scales by densityDpi / 160; at 320 dpi, 48 dp becomes 96 px and 188 dp becomes 376 px.
     */
    private float dpToPx(float dp) {
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
}
