/*
 * Runs the main TV browsing screen. A sidebar that reacts to focus switches between home, live,
 * movie, series, favorites and add-on panes, which all live in one layout, and each pane is filled
 * from the add-on repository and the local stores. All fetching runs on one background thread.
 * Each load captures the current cancellation token and a generation number for its area, then
 * posts its result to the main thread, where it is dropped if the tab changed, the token was
 * cancelled or a newer load started. Installing, enabling or removing an add-on invalidates the
 * preloader and hands the repository the new enabled list before any pane reloads.
 */
package com.priviria.streamtv.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.AddonParser;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.addons.ArtworkUrls;
import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.epg.EpgRepository;
import com.priviria.streamtv.live.CuratedLiveCatalog;
import com.priviria.streamtv.live.LiveCatalogCurator;
import com.priviria.streamtv.live.LiveCatalogStore;
import com.priviria.streamtv.model.Models.AddonDescriptor;
import com.priviria.streamtv.model.Models.CatalogDescriptor;
import com.priviria.streamtv.model.Models.CatalogItem;
import com.priviria.streamtv.model.Models.Channel;
import com.priviria.streamtv.model.Models.ContentRef;
import com.priviria.streamtv.model.Models.Extra;
import com.priviria.streamtv.model.Models.MetaDetails;
import com.priviria.streamtv.model.Models.PlaybackMode;
import com.priviria.streamtv.model.Models.PlaybackRequest;
import com.priviria.streamtv.model.Models.StreamSource;
import com.priviria.streamtv.model.Models.VideoRef;
import com.priviria.streamtv.model.Models.VodProgress;
import com.priviria.streamtv.model.VodIdHelper;
import com.priviria.streamtv.playback.PlayerActivity;
import com.priviria.streamtv.store.AddonStore;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.VodProgressStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Listeners added to the shared EPG repository and the preloader in initStoresAndRepo are removed
 * in onDestroy, so the two registrations must stay paired whenever either method changes.
 */
public class HomeActivity extends Activity {
    /**
     * Each constant selects one pane in switchTab. MOVIES and SERIES share the same VOD pane and
     * differ only in the catalog type string handed to setupVodTab.
     */
    public enum Tab {
        HOME, LIVE, MOVIES, SERIES, FAVORITES, ADDONS
    }

    /**
     * Starts as LIVE, but onCreate always calls switchTab, so the first real value is HOME or
     * ADDONS. Many posted callbacks compare against this field to drop results for a tab the user
     * has already left.
     */
    private Tab currentTab = Tab.LIVE;

    // Repositories & Stores
    private AddonStore addonStore;
    private ChannelStore channelStore;
    private VodProgressStore progressStore;
    private AddonRepository repository;

    // Tab Buttons & Container
    private View viewHome;
    private View btnTabHome;

    // Sidebar Views
    private View sidebarContainer;
    private TextView sidebarTitle;
    private TextView labelTabHome, labelTabLive, labelTabMovies, labelTabSeries, labelTabFavorites, labelTabAddons;
    /**
     * Pixel widths computed once from screen density in bindViews. At density 2.0 the sidebar
     * animates between 144 px collapsed and 440 px expanded.
     */
    private int collapsedSidebarWidthPx;
    private int expandedSidebarWidthPx;
    /**
     * Kept so that a new expand or collapse can cancel the width animation that is still running.
     */
    private ValueAnimator sidebarAnimator;

    private View btnTabLive, btnTabMovies, btnTabSeries, btnTabFavorites, btnTabAddons;

    // Fragmentos de View
    private View viewLive, viewVod, viewFavorites, viewAddons;

    // Elementos de UI - Live
    private Button btnUpdateLiveCatalog;
    private ProgressBar progressLiveCatalogUpdate;
    private TextView textLiveCatalogUpdateStatus;
    private RecyclerView recyclerLiveChannels;
    private ProgressBar progressLive;
    private TextView textLiveEmpty;

    // Elementos de UI - VOD
    private TextView textVodTitle;
    private View layoutVodSearch;
    private EditText editVodSearch;
    private ImageButton btnVodSearchAction;
    private RecyclerView recyclerVodCatalogs;
    private RecyclerView recyclerVodGenres;
    private RecyclerView recyclerVodItems;
    private Button btnVodLoadMore;
    private ProgressBar progressVod;
    private TextView textVodEmpty;

    // Elementos de UI - Favoritos
    private View sectionProgress, sectionFavChannels;
    private RecyclerView recyclerFavProgress, recyclerFavChannels;
    private TextView textFavEmpty;

    // Elementos de UI - Add-ons
    private EditText editAddonUrl;
    private Button btnInstallAddon;
    private Button btnPrefillBestcine;
    private Button btnPrefillCinemeta;
    private Button btnPrefillFrostview;
    private Button btnPrefillTopStreaming;
    private ProgressBar progressAddonValidation;
    private TextView textAddonStatus;
    private TextView textNoAddons;
    private RecyclerView recyclerInstalledAddons;
    private AddonAdapter addonAdapter;

    // Home carousel
    private RecyclerView homeCarousel;
    private HomeFeatureAdapter homeFeatureAdapter;
    private CatalogItemAdapter homeSuggestionsAdapter;
    /**
     * Index of the carousel page last targeted by auto-rotation or by D-pad navigation. Reset to 0
     * whenever the home feed reloads.
     */
    private int homeCarouselPosition;
    private TextView homeEmpty;

    // Progress Watching
    private VodProgressAdapter homeProgressAdapter;
    private TextView homeProgressEmpty;

    private VodProgressAdapter favProgressAdapter;
    private ChannelAdapter favChannelAdapter;

    // Adapters
    private ChannelAdapter liveChannelAdapter;
    private LivePreviewController livePreviewController;
    /**
     * When guide data changes, only the live tab repaints. The channel adapter is rebound in full,
     * and the preview re-reads metadata for whichever channel it has focused. Updates that arrive
     * while another tab is showing are ignored, and loadLiveTab requests a stale refresh again
     * when the live tab reopens.
     */
    private EpgRepository.Listener epgListener = new EpgRepository.Listener() {
        @Override
        public void onEpgUpdated() {
            // Only run if we are on LIVE tab and activity is not finishing/destroyed
            if (currentTab != Tab.LIVE || isFinishing() || isDestroyed()) {
                return;
            }
            if (liveChannelAdapter != null) {
                liveChannelAdapter.notifyDataSetChanged();
            }
            if (livePreviewController != null) {
                livePreviewController.updateMetadata(livePreviewController.getFocusedChannel());
            }
        }
    };

    /**
     * Applies a newly published live snapshot while the live tab is showing. The identity check
     * against lastAppliedLiveSnapshot keeps one snapshot object from being rendered twice, once by
     * loadLiveTab and again here. clearPreloadConsumedState resets the field to null so that the
     * next snapshot is always applied.
     */
    private StartupContentPreloader.Listener preloaderListener = new StartupContentPreloader.Listener() {
        @Override
        public void onSnapshotUpdated() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (currentTab != Tab.LIVE) {
                return;
            }
            StartupContentPreloader.LiveSnapshot snapshot =
                    preloader != null ? preloader.getLiveSnapshot() : null;
            if (snapshot != null && snapshot != lastAppliedLiveSnapshot) {
                lastAppliedLiveSnapshot = snapshot;
                renderLiveResults(snapshot.getCategoriesResult(), snapshot.getChannelsResult());
            }
        }
    };
    private CatalogTabAdapter vodCatalogAdapter;
    private CategoryChipAdapter vodGenreAdapter;
    private CatalogItemAdapter vodItemAdapter;

    /**
     * Shared by every load started for the current tab. switchTab and refreshCurrentNonAddonsTab
     * cancel it and install a fresh token, so work queued earlier sees isCancelled and either
     * stops or has its posted result dropped.
     */
    private CancellationToken activeCancelToken = new CancellationToken();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs all background loads in submission order. A slow home load,
     * including its artwork enrichment and top rows, therefore delays any live or VOD load queued
     * behind it.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Counters for each area, bumped by switchTab and by each new load. A load records the value
     * it produced, and its posted result is applied only if the counter still matches. Example:
     * loadVodItems queues with gen 7, the user picks another genre (gen 8), and when the first
     * result arrives it is discarded because 7 != 8.
     */
    private long liveGeneration = 0L;
    private long vodGeneration = 0L;
    private StartupContentPreloader preloader;
    private LiveCatalogCurator liveCatalogCurator;
    private boolean isSidebarExpanded = false;
    /**
     * Adapter position of the channel row that last had focus, or -1 before any row has been
     * focused. Used to send focus back to the list from the preview card and from the sidebar.
     */
    private int lastFocusedChannelPosition = -1;
    private ContentRef lastFocusedChannelRef = null;
    /**
     * True while the exit confirmation is showing, so repeated back presses do not stack dialogs.
     * The dialog's dismiss listener clears it.
     */
    private boolean exitDialogVisible;
    /**
     * Volatile because enrichCarousel reads it on the background thread, so it can stop early once
     * a newer home load or a tab switch has replaced the value.
     */
    private volatile long homeGeneration = 0L;
    private StartupContentPreloader.LiveSnapshot lastAppliedLiveSnapshot;
    /**
     * Advances the carousel one page every 7 seconds and wraps to the start. It stops rescheduling
     * itself once the tab is not HOME or fewer than two items remain. While the carousel holds
     * focus it skips the move but still reschedules, so D-pad browsing is not interrupted by an
     * automatic scroll.
     */
    private final Runnable rotateHomeCarousel = new Runnable() {
        @Override
        public void run() {
            if (currentTab != Tab.HOME || homeCarousel == null || homeFeatureAdapter.getItemCount() < 2) {
                return;
            }
            if (!homeCarousel.hasFocus()) {
                LinearLayoutManager layout = (LinearLayoutManager) homeCarousel.getLayoutManager();
                int first = layout.findFirstVisibleItemPosition();
                // Next page counted from the first visible position. With 5 items and page 3
                // visible the target is (3+1)%5=4, and from page 4 it wraps to 0. A result of -1,
                // when nothing is laid out, is clamped to 0, giving 1.
                homeCarouselPosition = (Math.max(0, first) + 1) % homeFeatureAdapter.getItemCount();
                homeCarousel.smoothScrollToPosition(homeCarouselPosition);
            }
            mainHandler.postDelayed(this, 7000L);
        }
    };

    // State for VOD browsing
    private CatalogDescriptor activeCatalog;
    /**
     * Last channel list that rendered successfully. The favorites tab builds its channel row from
     * this copy, so that row stays empty until the live tab has rendered channels at least once.
     */
    private List<Channel> currentLiveChannels = new ArrayList<>();
    /**
     * Paging and filter inputs for the active VOD catalog. An empty genre means no genre filter,
     * and an empty search means plain catalog browsing.
     */
    private int currentVodSkip = 0;
    private String currentVodGenre = "";
    private String currentVodSearch = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Stores and the repository must exist before adapters reference them,
        // views must be bound before adapters attach, and switchTab runs last because it fills
        // those adapters. With no installed add-ons the user lands on the add-ons tab to install
        // one.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initStoresAndRepo();
        bindViews();
        setupAdapters();
        setupSidebarListeners();

        // Initial Tab Selection
        if (addonStore.getAddons().isEmpty()) {
            switchTab(Tab.ADDONS);
        } else {
            switchTab(Tab.HOME);
        }
    }

    /**
     * Creates the shared stores and registers the EPG and preloader listeners. Then, on the
     * background thread, it prunes preferred live sources that no longer match the enabled add-ons
     * and only afterwards starts the preloader. The enabled list is read on the main thread before
     * the task is queued. An IOException from the pruning is ignored so the preloader still
     * starts, and the start is skipped if the activity is already finishing.
     */
    private void initStoresAndRepo() {
        addonStore = AddonStore.getInstance(this);
        channelStore = ChannelStore.getInstance(this);
        progressStore = VodProgressStore.getInstance(this);
        EpgRepository.getInstance(this).addListener(epgListener);

        repository = new AddonRepository(this);
        repository.bindStore(addonStore);
        preloader = StartupContentPreloader.getInstance(this);
        preloader.addListener(preloaderListener);
        LiveCatalogStore curatedCatalogStore = new LiveCatalogStore(this);
        List<AddonDescriptor> enabledAddons = addonStore.getEnabledAddons();
        backgroundExecutor.execute(() -> {
            try {
                curatedCatalogStore.clearStalePreferredSources(enabledAddons, channelStore);
            } catch (IOException ignored) {
            }
            // The preloader start is posted back to the main thread, so it always follows the
            // pruning attempt rather than racing it.
            mainHandler.post(() -> {
                if (!isFinishing() && !isDestroyed() && preloader != null) {
                    preloader.start();
                }
            });
        });
    }

    /**
     * Looks up each pane's views once and adds the focus-scale effect to focusable buttons. The
     * catalog-update button is wired here because it needs no adapter.
     */
    private void bindViews() {
        viewHome = findViewById(R.id.view_home);
        btnTabHome = findViewById(R.id.tab_home);
        labelTabHome = findViewById(R.id.label_tab_home);
        homeEmpty = findViewById(R.id.home_empty);
        homeProgressEmpty = findViewById(R.id.home_progress_empty);
        TvFocusHelper.attachFocusScale(btnTabHome);

        sidebarContainer = findViewById(R.id.sidebar_container);
        sidebarTitle = findViewById(R.id.sidebar_title);
        labelTabLive = findViewById(R.id.label_tab_live);
        labelTabMovies = findViewById(R.id.label_tab_movies);
        labelTabSeries = findViewById(R.id.label_tab_series);
        labelTabFavorites = findViewById(R.id.label_tab_favorites);
        labelTabAddons = findViewById(R.id.label_tab_addons);
        // Sidebar widths are defined in dp, 72 collapsed and 220 expanded, and rounded to whole
        // pixels.
        float density = getResources().getDisplayMetrics().density;
        collapsedSidebarWidthPx = Math.round(72 * density);
        expandedSidebarWidthPx = Math.round(220 * density);

        btnTabLive = findViewById(R.id.tab_live);
        btnTabMovies = findViewById(R.id.tab_movies);
        btnTabSeries = findViewById(R.id.tab_series);
        btnTabFavorites = findViewById(R.id.tab_favorites);
        btnTabAddons = findViewById(R.id.tab_addons);
        TvFocusHelper.attachFocusScale(btnTabLive);
        TvFocusHelper.attachFocusScale(btnTabMovies);
        TvFocusHelper.attachFocusScale(btnTabSeries);
        TvFocusHelper.attachFocusScale(btnTabFavorites);
        TvFocusHelper.attachFocusScale(btnTabAddons);

        viewLive = findViewById(R.id.view_live);
        viewVod = findViewById(R.id.view_vod);
        viewFavorites = findViewById(R.id.view_favorites);
        viewAddons = findViewById(R.id.view_addons);

        btnUpdateLiveCatalog = findViewById(R.id.btn_update_live_catalog);
        progressLiveCatalogUpdate = findViewById(R.id.progress_live_catalog_update);
        textLiveCatalogUpdateStatus = findViewById(R.id.text_live_catalog_update_status);
        recyclerLiveChannels = findViewById(R.id.recycler_live_channels);
        progressLive = findViewById(R.id.progress_live);
        textLiveEmpty = findViewById(R.id.text_live_empty);
        TvFocusHelper.attachFocusScale(btnUpdateLiveCatalog);
        btnUpdateLiveCatalog.setOnClickListener(view -> updateLiveCatalog());

        textVodTitle = findViewById(R.id.text_vod_title);
        layoutVodSearch = findViewById(R.id.layout_vod_search);
        editVodSearch = findViewById(R.id.edit_vod_search);
        btnVodSearchAction = findViewById(R.id.btn_vod_search_action);
        recyclerVodCatalogs = findViewById(R.id.recycler_vod_catalogs);
        recyclerVodGenres = findViewById(R.id.recycler_vod_genres);
        recyclerVodItems = findViewById(R.id.recycler_vod_items);
        btnVodLoadMore = findViewById(R.id.btn_vod_load_more);
        progressVod = findViewById(R.id.progress_vod);
        textVodEmpty = findViewById(R.id.text_vod_empty);
        TvFocusHelper.attachFocusScale(btnVodSearchAction);
        TvFocusHelper.attachFocusScale(btnVodLoadMore);

        sectionProgress = findViewById(R.id.section_progress);
        recyclerFavProgress = findViewById(R.id.recycler_fav_progress);
        sectionFavChannels = findViewById(R.id.section_fav_channels);
        recyclerFavChannels = findViewById(R.id.recycler_fav_channels);
        textFavEmpty = findViewById(R.id.text_fav_empty);

        editAddonUrl = findViewById(R.id.edit_addon_url);
        btnInstallAddon = findViewById(R.id.btn_install_addon);
        btnPrefillBestcine = findViewById(R.id.btn_prefill_bestcine);
        progressAddonValidation = findViewById(R.id.progress_addon_validation);
        textAddonStatus = findViewById(R.id.text_addon_status);
        textNoAddons = findViewById(R.id.text_no_addons);
        recyclerInstalledAddons = findViewById(R.id.recycler_installed_addons);
        btnPrefillCinemeta = findViewById(R.id.btn_prefill_cinemeta);
        btnPrefillFrostview = findViewById(R.id.btn_prefill_frostview);
        btnPrefillTopStreaming = findViewById(R.id.btn_prefill_top_streaming);
        TvFocusHelper.attachFocusScale(btnInstallAddon);
        TvFocusHelper.attachFocusScale(btnPrefillBestcine);
        TvFocusHelper.attachFocusScale(btnPrefillCinemeta);
        TvFocusHelper.attachFocusScale(btnPrefillFrostview);
        TvFocusHelper.attachFocusScale(btnPrefillTopStreaming);
    }

    /**
     * Attaches a layout manager and adapter to each list and connects user actions to the loaders
     * and launchers. The live list and the favorites list both use ChannelAdapter but handle a
     * favorite toggle differently. The live list only refreshes preview metadata, while favorites
     * reloads its whole tab so an unfavorited channel disappears from it.
     */
    private void setupAdapters() {
        // Live Adapters
        recyclerLiveChannels.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        liveChannelAdapter = new ChannelAdapter(channelStore, new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onChannelClick(Channel channel) {
                tuneToLiveChannel(channel);
            }

            @Override
            public void onChannelFavoriteToggle(Channel channel) {
                try {
                    // A failed write to the channel store is ignored, so the favorite state stays
                    // whatever the store holds.
                    channelStore.toggleFavorite(channel.getContentRef());
                    // The preview re-reads metadata only when the toggled channel is the one it is
                    // showing, which keeps its favorite marker current.
                    if (livePreviewController != null && channel.equals(livePreviewController.getFocusedChannel())) {
                        livePreviewController.updateMetadata(channel);
                    }
                } catch (IOException ignored) {}
            }
        }, true);
        liveChannelAdapter.setOnChannelFocusListener(new ChannelAdapter.OnChannelFocusListener() {
            @Override
            public void onChannelFocused(Channel channel, int position) {
                // Both the position and the ref are recorded. Focus can then be restored by
                // position within the current list, or by ref after the list reloads in a
                // different order.
                lastFocusedChannelPosition = position;
                if (channel != null) {
                    lastFocusedChannelRef = channel.getContentRef();
                }
                if (livePreviewController != null) {
                    livePreviewController.onChannelFocused(channel, position);
                }
            }
        });
        recyclerLiveChannels.setAdapter(liveChannelAdapter);

        // Live Preview Controller
        livePreviewController = new LivePreviewController(this, repository, channelStore, viewLive, new LivePreviewController.OnPreviewFullscreenListener() {
            // A full-screen request from the preview takes the same tune path as clicking a row,
            // which lets the preview's player be handed over.
            @Override
            public void onFullscreenRequested(Channel channel) {
                tuneToLiveChannel(channel);
            }
        });
        // Keeps the highlighted row in step when the preview changes channel on its own.
        livePreviewController.setOnPreviewChannelChangedListener(new LivePreviewController.OnPreviewChannelChangedListener() {
            @Override
            public void onPreviewChannelChanged(Channel channel) {
                if (liveChannelAdapter != null) {
                    liveChannelAdapter.setSelectedChannel(channel.getContentRef());
                }
            }
        });

        // The key handler goes on the controller's preview card, or on the preview container found
        // in the live pane when the controller has no card.
        View previewCard = livePreviewController != null ? livePreviewController.getPreviewCard() : null;
        if (previewCard == null) {
            previewCard = viewLive.findViewById(R.id.layout_live_preview_container);
        }
        if (previewCard != null) {
            previewCard.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // DOWN and LEFT are consumed on both key-down and key-up so the default focus
                    // search never moves focus elsewhere. Focus goes to the remembered row if its
                    // position is still in range, and otherwise to row 0.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Send focus back to the channel list row
                            if (liveChannelAdapter != null && liveChannelAdapter.getItemCount() > 0) {
                                int pos = lastFocusedChannelPosition >= 0 && lastFocusedChannelPosition < liveChannelAdapter.getItemCount()
                                        ? lastFocusedChannelPosition : 0;
                                focusChannelRowAt(pos);
                            } else {
                                // With no rows, focus is requested on the card itself, so the key
                                // is swallowed and focus stays where it was.
                                v.requestFocus();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // VOD Adapters
        recyclerVodCatalogs.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        vodCatalogAdapter = new CatalogTabAdapter(repository, new CatalogTabAdapter.OnCatalogSelectedListener() {
            @Override
            public void onCatalogSelected(CatalogDescriptor catalog, int position) {
                // The highlight is updated before the load so the chosen catalog looks selected
                // while its items load.
                vodCatalogAdapter.setSelectedPosition(position);
                selectVodCatalog(catalog);
            }
        });
        recyclerVodCatalogs.setAdapter(vodCatalogAdapter);

        recyclerVodGenres.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        vodGenreAdapter = new CategoryChipAdapter(new CategoryChipAdapter.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(String genre, int position) {
                // The synthetic first chip added in selectVodCatalog clears the genre filter.
                // Choosing any chip restarts paging from the first item.
                currentVodGenre = "Todos".equalsIgnoreCase(genre) ? "" : genre;
                currentVodSkip = 0;
                loadVodItems(true);
            }
        });
        recyclerVodGenres.setAdapter(vodGenreAdapter);

        // Six columns is only the starting span. ResponsiveGrid.applyAfterLayout is applied to the
        // grid once it has been laid out.
        recyclerVodItems.setLayoutManager(new GridLayoutManager(this, 6));
        ResponsiveGrid.applyAfterLayout(recyclerVodItems);
        vodItemAdapter = new CatalogItemAdapter(new CatalogItemAdapter.OnCatalogItemClickListener() {
            @Override
            public void onCatalogItemClick(CatalogItem item) {
                openVodDetails(item.getContentRef());
            }
        });
        recyclerVodItems.setAdapter(vodItemAdapter);

        btnVodLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only catalogs that support skip can page. The skip grows by the catalog's page
                // size, or by 20 when that size is 0 or less. Two clicks on a catalog with page
                // size 0 request skip 20 and then 40, and each result is appended to the grid
                // rather than replacing it.
                if (activeCatalog == null || !activeCatalog.supportsSkip()) {
                    return;
                }
                int increment = activeCatalog.getPageSize() > 0 ? activeCatalog.getPageSize() : 20;
                currentVodSkip += increment;
                loadVodItems(false);
            }
        });

        // Search bar in VOD
        editVodSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either IME action submits the current text, and returning true stops further
                // handling of that action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    performVodSearch();
                    return true;
                }
                return false;
            }
        });
        editVodSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String text = s != null ? s.toString().trim() : "";
                // Live search starts at two characters, so a single character does nothing.
                // Clearing the field runs one more search only if a search was active, which
                // returns the grid to plain browsing. Example: typing a, ab, abc searches for ab
                // and then abc. Deleting back to a does nothing, and deleting to empty reloads the
                // catalog once.
                if (text.length() >= 2 || (text.isEmpty() && !currentVodSearch.isEmpty())) {
                    performVodSearch();
                }
            }
        });
        btnVodSearchAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performVodSearch();
            }
        });

        // Home carousel
        homeCarousel = findViewById(R.id.home_new);
        // PagerSnapHelper makes each scroll settle on a single page, which the rotation step
        // relies on when it reads the first visible position.
        new PagerSnapHelper().attachToRecyclerView(homeCarousel);
        homeCarousel.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        homeFeatureAdapter = new HomeFeatureAdapter(
                item -> openVodDetails(item.getContentRef()),
                item -> openVodForPlayback(item.getContentRef()));
        homeCarousel.setAdapter(homeFeatureAdapter);

        // Handles D-pad movement between carousel pages. dir is added to the current page and,
        // when the target exists, the list scrolls there and focus moves to the same button on the
        // new page. At either end it returns false and the carousel stays put.
        homeFeatureAdapter.setOnNavigate((pos, dir, buttonId) -> {
            int target = pos + dir;
            if (target >= 0 && target < homeFeatureAdapter.getItemCount()) {
                homeCarouselPosition = target;
                homeCarousel.scrollToPosition(target);
                
                // The focus request is posted because the target's view holder may only exist
                // after the layout that follows scrollToPosition.
                homeCarousel.post(() -> {
                    RecyclerView.ViewHolder holder = homeCarousel.findViewHolderForAdapterPosition(target);
                    if (holder != null) {
                        holder.itemView.findViewById(buttonId).requestFocus();
                    }
                });
                return true;
            }
            return false;
        });

        // Home Progress & Suggestions
        RecyclerView homeProg = findViewById(R.id.home_progress);
        homeProg.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        homeProgressAdapter = new VodProgressAdapter(this::resumeVodProgress);
        homeProg.setAdapter(homeProgressAdapter);

        RecyclerView homeSuggests = findViewById(R.id.home_suggestions);
        homeSuggests.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        homeSuggestionsAdapter = new CatalogItemAdapter(item -> openVodDetails(item.getContentRef()));
        homeSuggests.setAdapter(homeSuggestionsAdapter);

        // Favorites Adapters
        recyclerFavProgress.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        favProgressAdapter = new VodProgressAdapter(new VodProgressAdapter.OnProgressClickListener() {
            @Override
            public void onProgressClick(VodProgress progress) {
                resumeVodProgress(progress);
            }
        });
        recyclerFavProgress.setAdapter(favProgressAdapter);

        recyclerFavChannels.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        favChannelAdapter = new ChannelAdapter(channelStore, new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onChannelClick(Channel channel) {
                tuneToLiveChannel(channel);
            }

            @Override
            public void onChannelFavoriteToggle(Channel channel) {
                try {
                    channelStore.toggleFavorite(channel.getContentRef());
                    // Reloading the whole tab removes an unfavorited channel from the row
                    // immediately.
                    loadFavoritesTab();
                } catch (IOException ignored) {}
            }
        });
        recyclerFavChannels.setAdapter(favChannelAdapter);

        // Addons Installer Adapters
        recyclerInstalledAddons.setLayoutManager(new LinearLayoutManager(this));
        addonAdapter = new AddonAdapter(new AddonAdapter.OnAddonActionListener() {
            @Override
            public void onToggleEnabled(AddonDescriptor addon) {
                // Before any view refreshes, the preloader's cached data is invalidated and the
                // repository is given the new enabled list, so every reload sees the changed set.
                // A storage failure skips all the later steps and shows a short error toast
                // instead. Removal below follows the same sequence.
                try {
                    addonStore.setAddonEnabled(addon.getInstallationId(), !addon.isEnabled());
                    if (preloader != null) {
                        preloader.invalidate();
                    }
                    // Forgetting the consumed snapshot lets the live tab render whatever snapshot
                    // the preloader publishes next.
                    clearPreloadConsumedState();
                    repository.setInstalledAddons(addonStore.getEnabledAddons());
                    refreshAddonsList();
                    refreshCurrentNonAddonsTab();
                } catch (IOException e) {
                    Toast.makeText(HomeActivity.this, "Erro ao atualizar extensão", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRemoveAddon(AddonDescriptor addon) {
                try {
                    addonStore.removeAddon(addon.getInstallationId());
                    if (preloader != null) {
                        preloader.invalidate();
                    }
                    clearPreloadConsumedState();
                    repository.setInstalledAddons(addonStore.getEnabledAddons());
                    refreshAddonsList();
                    refreshCurrentNonAddonsTab();
                    Toast.makeText(HomeActivity.this, "Extensão removida", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(HomeActivity.this, "Erro ao remover extensão", Toast.LENGTH_SHORT).show();
                }
            }
        });
        recyclerInstalledAddons.setAdapter(addonAdapter);

        btnPrefillBestcine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefill buttons only put a manifest URL from string resources into the field and
                // focus it. Installing still requires the install button.
                editAddonUrl.setText(R.string.manifest_url_hint);
                editAddonUrl.requestFocus();
            }
        });

        if (btnPrefillCinemeta != null) {
            btnPrefillCinemeta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editAddonUrl.setText(R.string.cinemeta_manifest_url);
                    editAddonUrl.requestFocus();
                }
            });
        }
        if (btnPrefillFrostview != null) {
            btnPrefillFrostview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editAddonUrl.setText(R.string.frostview_manifest_url);
                    editAddonUrl.requestFocus();
                }
            });
        }
        if (btnPrefillTopStreaming != null) {
            btnPrefillTopStreaming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editAddonUrl.setText(R.string.top_streaming_manifest_url);
                    editAddonUrl.requestFocus();
                }
            });
        }
        btnInstallAddon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installAddonFromInput();
            }
        });
    }

    /**
     * One global focus listener drives the sidebar. Focus anywhere inside the sidebar container
     * expands it, focus leaving it collapses it, and setSidebarExpanded ignores repeated calls
     * with the same state. The tab buttons only call switchTab.
     */
    private void setupSidebarListeners() {
        // Auto-expand sidebar when any child gains focus
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // Called for every focus change in the window, so isChildOf walks the new view's
                // parent chain each time.
                boolean sidebarHasFocus = newFocus != null && isChildOf(newFocus, R.id.sidebar_container);
                setSidebarExpanded(sidebarHasFocus);
            }
        });

        btnTabHome.setOnClickListener(v -> switchTab(Tab.HOME));
        btnTabLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(Tab.LIVE); }
        });
        btnTabMovies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(Tab.MOVIES); }
        });
        btnTabSeries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(Tab.SERIES); }
        });
        btnTabFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(Tab.FAVORITES); }
        });
        btnTabAddons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(Tab.ADDONS); }
        });
    }

    /**
     * Animates the sidebar width over 180 ms. Labels are shown before an expansion starts, so they
     * are visible while the sidebar widens, and hidden only when a collapse has finished.
     */
    private void setSidebarExpanded(boolean expand) {
        if (isSidebarExpanded == expand || sidebarContainer == null) return;
        isSidebarExpanded = expand;

        sidebarContainer.setBackgroundResource(expand ? R.drawable.bg_sidebar_expanded : R.drawable.bg_sidebar_collapsed);

        if (sidebarAnimator != null) {
            // cancel also delivers onAnimationEnd to the old animator's listener. Because
            // isSidebarExpanded has already been updated above, a collapse cancelled by a new
            // expansion does not hide the labels that expansion needs.
            sidebarAnimator.cancel();
        }

        if (expand) {
            setSidebarLabelsVisibility(View.VISIBLE);
        }

        int currentWidth = sidebarContainer.getWidth();
        if (currentWidth <= 0) {
            // Before the first layout getWidth returns 0, so the start width is taken to be the
            // opposite state's width. Expanding before layout therefore animates from 72 dp to 220
            // dp.
            currentWidth = expand ? collapsedSidebarWidthPx : expandedSidebarWidthPx;
        }
        int targetWidth = expand ? expandedSidebarWidthPx : collapsedSidebarWidthPx;

        sidebarAnimator = ValueAnimator.ofInt(currentWidth, targetWidth);
        sidebarAnimator.setDuration(180);
        sidebarAnimator.setInterpolator(new DecelerateInterpolator());
        sidebarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                // The width is written through the layout params on every frame so that each
                // animated value triggers a new layout.
                ViewGroup.LayoutParams lp = sidebarContainer.getLayoutParams();
                if (lp != null) {
                    lp.width = val;
                    sidebarContainer.setLayoutParams(lp);
                }
            }
        });
        sidebarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Checked at the end rather than captured from expand, so the decision follows the
                // latest requested state.
                if (!isSidebarExpanded) {
                    setSidebarLabelsVisibility(View.GONE);
                }
            }
        });
        sidebarAnimator.start();
    }

    private void setSidebarLabelsVisibility(int visibility) {
        if (sidebarTitle != null) sidebarTitle.setVisibility(visibility);
        if (labelTabHome != null) labelTabHome.setVisibility(visibility);
        if (labelTabLive != null) labelTabLive.setVisibility(visibility);
        if (labelTabMovies != null) labelTabMovies.setVisibility(visibility);
        if (labelTabSeries != null) labelTabSeries.setVisibility(visibility);
        if (labelTabFavorites != null) labelTabFavorites.setVisibility(visibility);
        if (labelTabAddons != null) labelTabAddons.setVisibility(visibility);
    }

    /**
     * The next snapshot that the preloader publishes, or that loadLiveTab finds, will be rendered
     * even if it is the same object as before.
     */
    private void clearPreloadConsumedState() {
        lastAppliedLiveSnapshot = null;
    }

    /**
     * Reloads whichever tab is showing after the add-on set changes, first cancelling in-flight
     * work with a fresh token. Unlike switchTab it leaves visibility, selection and the generation
     * counters alone; the loaders bump their own counters. It returns immediately on the add-ons
     * tab, where callers have already run refreshAddonsList.
     */
    private void refreshCurrentNonAddonsTab() {
        if (currentTab == Tab.ADDONS) {
            return;
        }

        activeCancelToken.cancel();
        activeCancelToken = new CancellationToken();

        switch (currentTab) {
            case HOME:
                loadHome();
                break;
            case LIVE:
                loadLiveTab();
                break;
            case MOVIES:
                setupVodTab("movie", getString(R.string.nav_movies));
                break;
            case SERIES:
                setupVodTab("series", getString(R.string.nav_series));
                break;
            case FAVORITES:
                loadFavoritesTab();
                break;
            case ADDONS:
                break;
            default:
                break;
        }
    }

    /**
     * Stops carousel rotation, cancels running loads with a new token and bumps all three
     * generations before touching any view, so a result already in flight fails its posted check.
     * Selected states and pane visibility then follow the tab, the live preview is told whether
     * its tab is active, and the pane is loaded. Calling it for the tab already shown reloads that
     * tab.
     */
    public void switchTab(Tab tab) {
        mainHandler.removeCallbacks(rotateHomeCarousel);
        currentTab = tab;
        activeCancelToken.cancel();
        activeCancelToken = new CancellationToken();
        liveGeneration++;
        vodGeneration++;
        homeGeneration++;

        // Updating selection states
        btnTabHome.setSelected(tab == Tab.HOME);
        btnTabLive.setSelected(tab == Tab.LIVE);
        btnTabMovies.setSelected(tab == Tab.MOVIES);
        btnTabSeries.setSelected(tab == Tab.SERIES);
        btnTabFavorites.setSelected(tab == Tab.FAVORITES);
        btnTabAddons.setSelected(tab == Tab.ADDONS);

        // Toggle visible containers
        viewHome.setVisibility(tab == Tab.HOME ? View.VISIBLE : View.GONE);
        viewLive.setVisibility(tab == Tab.LIVE ? View.VISIBLE : View.GONE);
        viewVod.setVisibility((tab == Tab.MOVIES || tab == Tab.SERIES) ? View.VISIBLE : View.GONE);
        viewFavorites.setVisibility(tab == Tab.FAVORITES ? View.VISIBLE : View.GONE);
        viewAddons.setVisibility(tab == Tab.ADDONS ? View.VISIBLE : View.GONE);

        // Manage Live Preview
        if (tab == Tab.LIVE) {
            // Focus and the preview are restored before loading so a list already in the adapter
            // is usable at once. renderLiveResults restores them again when fresh data arrives.
            restoreLiveChannelFocus();
            if (livePreviewController != null) {
                livePreviewController.onTabActive();
            }
        } else {
            // Notify the preview when leaving the LIVE tab
            if (livePreviewController != null) {
                livePreviewController.onTabInactive();
            }
        }

        // Populate tab
        switch (tab) {
            case HOME:
                loadHome();
                break;
            case LIVE:
                loadLiveTab();
                break;
            case MOVIES:
                setupVodTab("movie", getString(R.string.nav_movies));
                break;
            case SERIES:
                setupVodTab("series", getString(R.string.nav_series));
                break;
            case FAVORITES:
                loadFavoritesTab();
                break;
            case ADDONS:
                loadAddonsTab();
                break;
        }
    }

    /**
     * Starts a curation run that tests live channels one by one and reports progress. A non-null
     * liveCatalogCurator marks a run in progress, so a second press is ignored. The field is
     * cleared on completion or failure, which also re-enables the button. While a run is active,
     * back cancels it instead of offering to exit.
     */
    private void updateLiveCatalog() {
        if (liveCatalogCurator != null) {
            return;
        }
        btnUpdateLiveCatalog.setEnabled(false);
        progressLiveCatalogUpdate.setVisibility(View.VISIBLE);
        textLiveCatalogUpdateStatus.setVisibility(View.VISIBLE);
        textLiveCatalogUpdateStatus.setText("Preparando atualização dos canais…");
        liveCatalogCurator = new LiveCatalogCurator(
                this,
                repository,
                new LiveCatalogStore(this));
        liveCatalogCurator.start(new LiveCatalogCurator.Listener() {
            @Override
            public void onProgress(int completed, int total, String channelName) {
                textLiveCatalogUpdateStatus.setVisibility(View.VISIBLE);
                // completed counts channels already finished, so the shown number is one higher.
                // With completed 0 and total 40 it reads 1 of 40 while the first channel is being
                // tested.
                textLiveCatalogUpdateStatus.setText(
                        "Testando " + (completed + 1) + " de " + total + ": " + channelName);
            }

            @Override
            public void onCompleted(CuratedLiveCatalog catalog) {
                liveCatalogCurator = null;
                btnUpdateLiveCatalog.setEnabled(true);
                progressLiveCatalogUpdate.setVisibility(View.GONE);
                List<Channel> curated = catalog.getChannels();
                textLiveCatalogUpdateStatus.setVisibility(View.VISIBLE);
                textLiveCatalogUpdateStatus.setText(
                        curated.size() + " canais atualizados.");
                // The preloader is invalidated before the reload so loadLiveTab does not reuse a
                // snapshot taken before curation.
                if (preloader != null) preloader.invalidate();
                loadLiveTab();
                Toast.makeText(HomeActivity.this,
                        curated.size() + " canais atualizados",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailed(String message, boolean cancelled) {
                liveCatalogCurator = null;
                btnUpdateLiveCatalog.setEnabled(true);
                progressLiveCatalogUpdate.setVisibility(View.GONE);
                textLiveCatalogUpdateStatus.setVisibility(View.VISIBLE);
                textLiveCatalogUpdateStatus.setText(message);
            }
        });
    }

    /**
     * Prefers the preloader. A ready snapshot is rendered at once, and a preload still in progress
     * only shows the spinner, leaving the rendering to preloaderListener. Only when there is
     * neither a snapshot nor a running preload does it fetch categories and channels itself on the
     * background thread.
     */
    private void loadLiveTab() {
        // Asks the EPG repository to refresh only when its data is stale. The outcome arrives
        // later through epgListener.
        EpgRepository.getInstance(this).refreshIfStale();
        // Attempt to reuse already-loaded list and categories if available
        if (preloader != null) {
            StartupContentPreloader.LiveSnapshot preloadedSnapshot = preloader.getLiveSnapshot();
            if (preloadedSnapshot != null) {
                lastAppliedLiveSnapshot = preloadedSnapshot;
                renderLiveResults(preloadedSnapshot.getCategoriesResult(), preloadedSnapshot.getChannelsResult());
                return;
            }
            if (preloader.isLiveInProgress()) {
                progressLive.setVisibility(View.VISIBLE);
                recyclerLiveChannels.setVisibility(View.GONE);
                textLiveEmpty.setVisibility(View.GONE);
                return;
            }
        }
        // Reached only when there is no snapshot and no running preload, so any snapshot recorded
        // earlier no longer describes what will be shown.
        lastAppliedLiveSnapshot = null;

        progressLive.setVisibility(View.VISIBLE);
        recyclerLiveChannels.setVisibility(View.GONE);
        textLiveEmpty.setVisibility(View.GONE);
        long gen = ++liveGeneration;

        // Captured now because a later tab switch replaces the field, and the task must test the
        // token that was current when it was queued.
        final CancellationToken token = activeCancelToken;
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A load queued on the single thread before a tab switch exits here without making
                // any request.
                if (token.isCancelled()) return;
                final AddonResult<List<String>> catResult = repository.getLiveCategories(token);
                // Channels are requested with a null category argument.
                final AddonResult<List<Channel>> chanResult = repository.getLiveChannels(null, token);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // All three checks are needed. The token covers a switch that cancelled
                        // it, the tab check covers a switch away, and the generation covers a
                        // newer live load that started on the same tab.
                        if (token.isCancelled() || currentTab != Tab.LIVE || gen != liveGeneration) return;
                        renderLiveResults(catResult, chanResult);
                    }
                });
            }
        });
    }

    private void renderLiveResults(AddonResult<List<String>> catResult,
                                   AddonResult<List<Channel>> chanResult) {
        // Reached both from this tab's own loads and from preloader callbacks, so it repeats the
        // tab and lifecycle guard itself.
        if (isFinishing() || isDestroyed() || currentTab != Tab.LIVE) {
            return;
        }
        progressLive.setVisibility(View.GONE);

        // Channels grid/list only
        if (chanResult != null && chanResult.isSuccess() && chanResult.getData() != null && !chanResult.getData().isEmpty()) {
            // A copy is stored so that later changes to the result list do not affect favorites
            // filtering.
            currentLiveChannels = new ArrayList<>(chanResult.getData());
            liveChannelAdapter.setChannels(currentLiveChannels);
            recyclerLiveChannels.setVisibility(View.VISIBLE);
            textLiveEmpty.setVisibility(View.GONE);
            restoreLiveChannelFocus();
        } else {
            recyclerLiveChannels.setVisibility(View.GONE);
            textLiveEmpty.setVisibility(View.VISIBLE);
            if (livePreviewController != null) {
                // Clearing the preview's channel keeps it from showing a channel that is no longer
                // listed.
                livePreviewController.onChannelFocused(null, -1);
            }
            // Message priority: the resource text when no add-on is enabled, otherwise the
            // result's empty reason, then its error message, then the default text.
            List<AddonDescriptor> enabledAddons = addonStore.getEnabledAddons();
            if (enabledAddons.isEmpty()) {
                textLiveEmpty.setText(R.string.no_channels_found);
            } else {
                String msg = "Nenhum canal ao vivo encontrado nos add-ons ativos.";
                if (chanResult != null && chanResult.getEmptyReason() != null) {
                    msg = chanResult.getEmptyReason();
                } else if (chanResult != null && chanResult.getError() != null) {
                    msg = chanResult.getError().getMessage();
                }
                textLiveEmpty.setText(msg);
            }
        }
    }

    /**
     * Tries to hand the preview session over to the full player. It takes the preview's current
     * stream source for this channel, then asks the preview to detach its player. If detaching
     * fails, the player is released here and launchPlayerDirect is told not to keep the session.
     * If it succeeds, the detached player is left alone for the player screen.
     */
    private void tuneToLiveChannel(Channel channel) {
        if (channel == null) return;
        lastFocusedChannelRef = channel.getContentRef();
        if (liveChannelAdapter != null) {
            liveChannelAdapter.setSelectedChannel(channel.getContentRef());
        }
        StreamSource handoffSource = null;
        boolean handoffDetached = false;
        if (livePreviewController != null) {
            handoffSource = livePreviewController.getActiveStreamSource(channel.getContentRef());
            handoffDetached = livePreviewController.detachForHandoff();
            if (!handoffDetached) {
                livePreviewController.stopAndReleasePlayer();
            }
        }
        launchPlayerDirect(channel.getContentRef(), PlaybackMode.LIVE, handoffSource, channel, handoffDetached);
    }

    private void launchPlayerDirect(ContentRef contentRef, PlaybackMode mode) {
        launchPlayerDirect(contentRef, mode, null, null, false);
    }

    /**
     * Builds and starts the player intent. For live playback it adds the active category (a
     * missing one is sent and stored as empty text), and adds the channel's name, logo and local
     * number when a channel is known.
     */
    private void launchPlayerDirect(ContentRef contentRef,
                                    PlaybackMode mode,
                                    StreamSource preloadedSource,
                                    Channel liveChannel,
                                    boolean keepPreviewSession) {
        // The preview player is released unless a successful handoff detached it, so the preview
        // does not keep playing behind the player.
        if (livePreviewController != null && !keepPreviewSession) {
            livePreviewController.stopAndReleasePlayer();
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        if (mode == PlaybackMode.LIVE) {
            String activeCat = channelStore.getActiveCategory();
            if (activeCat == null) activeCat = "";
            intent.putExtra("active_category", activeCat);
            // The category value is written back so that a missing one becomes an empty string in
            // the store; a write failure is ignored.
            try {
                channelStore.setActiveCategory(activeCat);
            } catch (IOException ignored) {}
            if (liveChannel != null) {
                if (liveChannel.getName() != null) {
                    intent.putExtra("extra_live_channel_name", liveChannel.getName());
                }
                if (liveChannel.getLogoUrl() != null) {
                    intent.putExtra("extra_live_channel_logo", liveChannel.getLogoUrl());
                }
                intent.putExtra("extra_live_channel_number", liveChannel.getLocalNumber());
            }
        }
        // No specific video and a start position of 0. preloadedSource is null unless the live
        // preview supplied one.
        PlaybackRequest req = new PlaybackRequest(contentRef, null, preloadedSource, mode, 0L);
        try {
            // The request goes in as JSON text, or as the object itself under the same key if JSON
            // encoding throws. It is also always added as an object under the second key, so the
            // receiving screen can read either form.
            intent.putExtra("playback_request", req.toJson().toString());
        } catch (JSONException e) {
            intent.putExtra("playback_request", req);
        }
        intent.putExtra("playback_request_serializable", req);
        startActivity(intent);
        // Passing 0 for both animations makes the switch to the player instant.
        overridePendingTransition(0, 0);
    }

    /**
     * Resumes a saved item at its stored position. Entries without a content ref or with an empty
     * video id are ignored. Unlike launchPlayerDirect, it neither releases the live preview nor
     * disables the transition animation.
     */
    private void resumeVodProgress(VodProgress progress) {
        if (progress == null || progress.getContentRef() == null ||
            progress.getVideoId() == null || progress.getVideoId().isEmpty()) {
            return;
        }
        // Season and episode are parsed from the saved video id, with the content id passed
        // alongside, and the result fills the VideoRef the player receives.
        VodIdHelper.ParsedId parsed = VodIdHelper.parse(progress.getVideoId(), progress.getContentRef().getId());
        VideoRef video = new VideoRef(progress.getContentRef(), progress.getVideoId(), parsed.getSeason(), parsed.getEpisode(),
                progress.getTitle(), progress.getThumbnailUrl(), null, null);

        PlaybackRequest request = new PlaybackRequest(progress.getContentRef(), video, null, PlaybackMode.VOD, progress.getPositionMs());
        Intent intent = new Intent(this, PlayerActivity.class);
        if (progress.getTitle() != null) {
            intent.putExtra("extra_vod_title", progress.getTitle());
        }
        if (progress.getSubtitle() != null) {
            intent.putExtra("extra_vod_subtitle", progress.getSubtitle());
        }
        if (progress.getThumbnailUrl() != null) {
            intent.putExtra("extra_vod_thumbnail_url", progress.getThumbnailUrl());
        }
        if (progress.getPosterUrl() != null) {
            intent.putExtra("extra_vod_poster_url", progress.getPosterUrl());
        }
        try {
            intent.putExtra("playback_request", request.toJson().toString());
        } catch (JSONException e) {
            intent.putExtra("playback_request", request);
        }
        intent.putExtra("playback_request_serializable", request);
        startActivity(intent);
    }

    // ---- Tab Data Loading ----

    private void setupVodTab(String type, String displayTitle) {
        // Lists the catalogs of the enabled add-ons that serve this type. With none, every VOD
        // control is hidden, activeCatalog becomes null so that loads and load more do nothing,
        // and a message names the section. Otherwise the first catalog is selected, and the
        // catalog strip is shown only when there are at least two to choose from.
        textVodTitle.setText(displayTitle);
        
        // Fetch standard catalogs supporting the requested type from active addons
        List<CatalogDescriptor> catalogs = repository.getVodCatalogs(type);
        if (catalogs.isEmpty()) {
            activeCatalog = null;
            layoutVodSearch.setVisibility(View.GONE);
            recyclerVodCatalogs.setVisibility(View.GONE);
            recyclerVodGenres.setVisibility(View.GONE);
            recyclerVodItems.setVisibility(View.GONE);
            btnVodLoadMore.setVisibility(View.GONE);
            textVodEmpty.setVisibility(View.VISIBLE);
            textVodEmpty.setText("Nenhum catálogo de " + displayTitle.toLowerCase() + " disponível nas extensões ativas.");
            return;
        }

        vodCatalogAdapter.setCatalogs(catalogs);
        // Show horizontal tabs only if there are multiple catalogs
        recyclerVodCatalogs.setVisibility(catalogs.size() > 1 ? View.VISIBLE : View.GONE);

        // Select first catalog
        selectVodCatalog(catalogs.get(0));
    }

    /**
     * Resets paging, genre and search for the new catalog and reloads from the first item. The
     * search hint follows the current tab.
     */
    private void selectVodCatalog(CatalogDescriptor catalog) {
        activeCatalog = catalog;
        currentVodSkip = 0;
        currentVodGenre = "";
        currentVodSearch = "";
        // currentVodSearch is already empty when the field is cleared. The TextWatcher, which
        // fires on setText, therefore sees empty text with no active search and does not start a
        // second load.
        editVodSearch.setText("");

        // Show search bar for catalogs
        layoutVodSearch.setVisibility(View.VISIBLE);
        editVodSearch.setHint("Buscar " + (currentTab == Tab.MOVIES ? "filmes..." : "séries..."));

        // Populate genre chips
        if (activeCatalog.supportsGenre() && !activeCatalog.getGenres().isEmpty()) {
            List<String> genres = new ArrayList<>();
            genres.add("Todos");
            genres.addAll(activeCatalog.getGenres());
            vodGenreAdapter.setCategories(genres);
            recyclerVodGenres.setVisibility(View.VISIBLE);
        } else {
            recyclerVodGenres.setVisibility(View.GONE);
        }

        // Load items
        loadVodItems(true);
    }

    /**
     * Applies a VOD result. A successful, non-empty page replaces the grid on reset or is appended
     * when paging. Load more is offered only when browsing without a search term and the catalog
     * supports skip, because searches go through searchAll, which takes no skip.
     */
    private void renderVodResult(AddonResult<List<CatalogItem>> result, boolean reset, String search) {
        if (isFinishing() || isDestroyed() || (currentTab != Tab.MOVIES && currentTab != Tab.SERIES)) {
            return;
        }
        progressVod.setVisibility(View.GONE);

        if (result != null && result.isSuccess() && result.getData() != null && !result.getData().isEmpty()) {
            if (reset) {
                vodItemAdapter.setItems(result.getData());
            } else {
                vodItemAdapter.appendItems(result.getData());
            }
            recyclerVodItems.setVisibility(View.VISIBLE);
            textVodEmpty.setVisibility(View.GONE);

            // Show Load More button if supportsSkip is true and it's not a search action
            boolean showMore = (search == null || search.trim().isEmpty())
                    && activeCatalog != null && activeCatalog.supportsSkip();
            btnVodLoadMore.setVisibility(showMore ? View.VISIBLE : View.GONE);
        } else {
            // An empty or failed page after load more keeps the items already shown and only hides
            // the button. On reset it shows the result's empty reason, its error message or a
            // default text, in that order.
            if (reset) {
                recyclerVodItems.setVisibility(View.GONE);
                textVodEmpty.setVisibility(View.VISIBLE);
                String msg = "Nenhum item encontrado.";
                if (result != null && result.getEmptyReason() != null) {
                    msg = result.getEmptyReason();
                } else if (result != null && result.getError() != null) {
                    msg = result.getError().getMessage();
                }
                textVodEmpty.setText(msg);
            }
            btnVodLoadMore.setVisibility(View.GONE);
        }
    }

    /**
     * Queues one page load for the active catalog and does nothing when there is none. On reset
     * the grid is cleared and hidden first, so stale items do not linger under the spinner.
     */
    private void loadVodItems(boolean reset) {
        if (activeCatalog == null) return;

        progressVod.setVisibility(View.VISIBLE);
        if (reset) {
            vodItemAdapter.setItems(new ArrayList<CatalogItem>());
            recyclerVodItems.setVisibility(View.GONE);
            textVodEmpty.setVisibility(View.GONE);
            btnVodLoadMore.setVisibility(View.GONE);
        }

        // Every input is copied into final locals on the main thread, so later changes to the
        // fields cannot alter a request that is already queued. The owner add-on is resolved at
        // the same moment.
        final long gen = ++vodGeneration;
        // The catalog is taken now: the field may change or become null before the task runs.
        final CatalogDescriptor catalog = activeCatalog;
        final AddonDescriptor owner = repository.getAddonForCatalog(catalog);
        final CancellationToken token = activeCancelToken;
        final int skip = currentVodSkip;
        final String genre = currentVodGenre;
        final String search = currentVodSearch;

        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the network call entirely when the tab changed before the single thread
                // reached this task.
                if (token.isCancelled()) return;
                final AddonResult<List<CatalogItem>> result;
                // A non-blank search goes through searchAll with the type taken from the current
                // tab, and ignores catalog, genre and skip. Otherwise the catalog is paged with
                // the captured genre and skip.
                if (search != null && !search.trim().isEmpty()) {
                    String searchType = (currentTab == Tab.MOVIES) ? "movie" : "series";
                    result = repository.searchAll(search.trim(), searchType, token);
                } else {
                    result = repository.getCatalogItems(owner, catalog, genre, search, skip, token);
                }
                Log.i("StreamTV-Search", "searchAll for query='" + search + "' type='"
                        + (currentTab == Tab.MOVIES ? "movie" : "series") + "' -> success=" + (result != null && result.isSuccess())
                        + " count=" + (result != null && result.getData() != null ? result.getData().size() : -1)
                        + " reason=" + (result != null ? result.getEmptyReason() : "null"));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The generation check drops an older page or search when a newer load for
                        // the same tab was queued after it.
                        if (token.isCancelled() || (currentTab != Tab.MOVIES && currentTab != Tab.SERIES) || gen != vodGeneration) return;
                        renderVodResult(result, reset, search);
                    }
                });
            }
        });
    }

    /**
     * Every submit restarts from the first page, including an empty one, which returns the grid to
     * plain catalog browsing.
     */
    private void performVodSearch() {
        String term = editVodSearch.getText().toString().trim();
        currentVodSearch = term;
        currentVodSkip = 0;
        loadVodItems(true);
    }

    /**
     * Playback from the carousel goes through the details screen with extra_autoplay set to true
     * rather than straight to the player. Only the object form of the content ref is sent, without
     * the JSON copy that openVodDetails adds.
     */
    private void openVodForPlayback(ContentRef contentRef) {
        if (contentRef == null) {
            return;
        }
        Intent intent = new Intent(this, VodDetailsActivity.class);
        intent.putExtra("extra_content_ref", contentRef);
        intent.putExtra("extra_autoplay", true);
        startActivity(intent);
    }

    /**
     * Sends the content ref both as JSON text and as an object extra. If JSON encoding fails, that
     * is ignored and only the object extra goes. A null ref opens nothing.
     */
    private void openVodDetails(ContentRef contentRef) {
        if (contentRef == null) {
            return;
        }
        Intent intent = new Intent(this, VodDetailsActivity.class);
        try {
            intent.putExtra("extra_content_ref_json", contentRef.toJson().toString());
        } catch (JSONException ignored) {}
        intent.putExtra("extra_content_ref", contentRef);
        startActivity(intent);
    }

    /**
     * Refreshes the continue-watching row from the progress store. A null or empty list shows the
     * placeholder text.
     */
    private void updateHomeProgress() {
        List<VodProgress> items = progressStore.getAllRecentProgress();
        homeProgressAdapter.setProgressList(items);
        homeProgressEmpty.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts every home section into a loading state on the main thread, then fetches everything on
     * the background thread in a fixed order. First come the newest catalogs for the carousel,
     * then plain catalogs for suggestions, then one posted update of both rows, and finally
     * artwork enrichment and the top-ten rows, each posted as it arrives. Rotation restarts only
     * from that posted update, and only when the carousel holds two or more items.
     */
    private void loadHome() {
        updateHomeProgress();
        ((LinearLayout) findViewById(R.id.home_top_rows)).removeAllViews();
        homeSuggestionsAdapter.setItems(new ArrayList<CatalogItem>());
        mainHandler.removeCallbacks(rotateHomeCarousel);
        homeCarouselPosition = 0;
        homeFeatureAdapter.setItems(new ArrayList<CatalogItem>());
        TextView homeNewEmpty = findViewById(R.id.home_new_empty);
        homeNewEmpty.setText("Carregando novidades...");
        homeNewEmpty.setVisibility(View.VISIBLE);
        homeEmpty.setText("Carregando sugestões...");
        homeEmpty.setVisibility(View.VISIBLE);
        final long gen = ++homeGeneration;
        final CancellationToken token = activeCancelToken;
        backgroundExecutor.execute(() -> {
            // Interleave the newest movies and series for the carousel
            HomeCatalogResult topMovies =
                    homeCatalog("movie", token, true);
            HomeCatalogResult topSeries =
                    homeCatalog("series", token, true);
            // Only when neither type has a newest catalog with items does the carousel fall back
            // to the random catalogs of add-ons whose manifest id marks them as top streaming.
            if (topMovies.items.isEmpty() && topSeries.items.isEmpty()) {
                topMovies = topStreamingFallback("movie", token);
                topSeries = topStreamingFallback("series", token);
            }
            List<CatalogItem> carousel = new ArrayList<>();
            Set<ContentRef> topStreamingRefs = new HashSet<>();
            // Interleaves movie then series by index and stops at 10. With 3 movies and 8 series
            // the carousel reads M0 S0 M1 S1 M2 S2 S3 S4 S5 S6, and it ends there because the size
            // has reached 10.
            for (int i = 0; i < Math.max(topMovies.items.size(), topSeries.items.size()) && carousel.size() < 10; i++) {
                addNewest(carousel, topStreamingRefs, topMovies, i);
                if (carousel.size() >= 10) {
                    break;
                }
                addNewest(carousel, topStreamingRefs, topSeries, i);
            }
            // Suggestions use the first non-empty catalog of each type without the newest filter,
            // interleaved the same way but with no cap. With 3 movies and 5 series they read M0 S0
            // M1 S1 M2 S2 S3 S4.
            List<CatalogItem> movies = homeCatalog("movie", token, false).items;
            List<CatalogItem> series = homeCatalog("series", token, false).items;
            List<CatalogItem> suggestions = new ArrayList<>();
            for (int i = 0; i < Math.max(movies.size(), series.size()); i++) {
                if (i < movies.size()) suggestions.add(movies.get(i));
                if (i < series.size()) suggestions.add(series.get(i));
            }
            mainHandler.post(() -> {
                // Also checks that the activity is alive, because this post can arrive long after
                // the load started.
                if (token.isCancelled() || currentTab != Tab.HOME || gen != homeGeneration
                        || isFinishing() || isDestroyed()) {
                    return;
                }
                homeSuggestionsAdapter.setItems(suggestions);
                homeFeatureAdapter.setItems(carousel);
                homeCarousel.scrollToPosition(0);
                if (carousel.size() > 1) {
                    mainHandler.postDelayed(rotateHomeCarousel, 7000L);
                }
                // The placeholders switch from loading text to empty messages, and each is visible
                // only when its own list ended up empty.
                homeNewEmpty.setText("Nenhum catálogo de novidades disponível nas extensões.");
                homeNewEmpty.setVisibility(carousel.isEmpty() ? View.VISIBLE : View.GONE);
                View homeNewSection = findViewById(R.id.home_new);
                homeNewSection.setVisibility(carousel.isEmpty() ? View.GONE : View.VISIBLE);
                homeEmpty.setText("Nenhuma sugestão disponível. Verifique suas extensões.");
                homeEmpty.setVisibility(suggestions.isEmpty() ? View.VISIBLE : View.GONE);
            });
            // Both run after the post on this same thread, so the basic carousel is on screen
            // before any artwork request is made. The top rows never wait on the suggestions rows,
            // which are already posted.
            enrichCarousel(carousel, topStreamingRefs, token, gen);
            loadTopStreamingRows(token);
        });
    }

    /**
     * Appends the catalog's item at index when one exists there. For a top-streaming owner it also
     * records the item's ref in topStreamingRefs, which enrichCarousel treats as already having
     * artwork.
     */
    private static void addNewest(List<CatalogItem> target,
                                  Set<ContentRef> topStreamingRefs,
                                  HomeCatalogResult catalog,
                                  int index) {
        if (index >= catalog.items.size()) {
            return;
        }
        CatalogItem item = catalog.items.get(index);
        target.add(item);
        if (isTopStreamingAddon(catalog.owner)) {
            topStreamingRefs.add(item.getContentRef());
        }
    }

    /**
     * Fetches better artwork for at most the first 10 carousel items, one request at a time on the
     * background thread. The 6 second overall budget is checked before each item, along with the
     * token and the generation.
     */
    private void enrichCarousel(List<CatalogItem> items,
                                Set<ContentRef> alreadyRich,
                                CancellationToken token,
                                long gen) {
        long deadline = SystemClock.elapsedRealtime() + 6_000L;
        for (int i = 0; i < items.size() && i < 10; i++) {
            if (token.isCancelled() || gen != homeGeneration || SystemClock.elapsedRealtime() > deadline) {
                return;
            }
            final CatalogItem item = items.get(i);
            final ContentRef ref = item.getContentRef();
            // Skips items with no ref, with an id that AddonParser.isImdbId rejects, or whose ref
            // is in alreadyRich.
            if (ref == null || !AddonParser.isImdbId(ref.getId()) || alreadyRich.contains(ref)) {
                continue;
            }
            AddonResult<MetaDetails> result = repository.getPreferredArtwork(ref, token);
            MetaDetails meta = result.isSuccess() ? result.getData() : null;
            String poster = meta != null ? meta.getPoster() : null;
            String background = meta != null ? meta.getBackground() : null;
            String logo = meta != null ? meta.getLogo() : null;
            String rating = meta != null ? meta.getImdbRating() : null;
            // A logo URL derived from the id by ArtworkUrls is used only when neither the fetched
            // meta nor the item has a logo.
            if (isEmpty(logo) && isEmpty(item.getLogo())) {
                logo = ArtworkUrls.metahubLogo(ref.getId());
            }
            // When all three artwork values are empty there is nothing to apply, so no update is
            // posted. After a failed request meta is null, and only a derived logo can pass this
            // check.
            if (isEmpty(poster) && isEmpty(background) && isEmpty(logo)) {
                continue;
            }
            final CatalogItem enriched = item.withArtwork(poster, background, logo).withImdbRating(rating);
            final int position = i;
            // Each improved item is posted on its own and applied by position together with its
            // ref, so earlier items can update while later requests are still running.
            mainHandler.post(() -> {
                if (token.isCancelled() || currentTab != Tab.HOME || gen != homeGeneration
                        || isFinishing() || isDestroyed()) {
                    return;
                }
                homeFeatureAdapter.updateItem(position, ref, enriched);
            });
        }
    }

    /**
     * Looks for an enabled top-streaming add-on with a random catalog of this type. An id equal to
     * top-streaming-random wins, otherwise the first id starting with that text is used. Add-ons
     * with no such catalog, or whose catalog requires a genre that none is known for, are passed
     * over.
     */
    private HomeCatalogResult topStreamingFallback(String type, CancellationToken token) {
        List<AddonDescriptor> addons = addonStore.getEnabledAddons();
        for (AddonDescriptor addon : addons) {
            if (!isTopStreamingAddon(addon)) {
                continue;
            }
            CatalogDescriptor selected = null;
            CatalogDescriptor fallbackVariant = null;
            for (CatalogDescriptor catalog : addon.getCatalogs()) {
                if (!type.equalsIgnoreCase(catalog.getType())) {
                    continue;
                }
                if ("top-streaming-random".equals(catalog.getId())) {
                    selected = catalog;
                    break;
                }
                if (catalog.getId() != null
                        && catalog.getId().startsWith("top-streaming-random")
                        && fallbackVariant == null) {
                    fallbackVariant = catalog;
                }
            }
            if (selected == null) {
                selected = fallbackVariant;
            }
            if (selected == null) {
                continue;
            }
            String genre = firstGenre(selected);
            if (selected.isRequired("genre") && genre == null) {
                continue;
            }
            AddonResult<List<CatalogItem>> result =
                    repository.getCatalogItems(addon, selected, genre, null, 0, token);
            // The first add-on that reaches a request decides the result. A failed request returns
            // an empty result without trying later add-ons.
            if (!result.isSuccess() || result.getData() == null) {
                return new HomeCatalogResult(new ArrayList<CatalogItem>(), null);
            }
            List<CatalogItem> items = new ArrayList<>();
            // Keeps at most 10 items that have some artwork, in catalog order, and gives each one
            // without a logo a logo derived from its id.
            for (CatalogItem item : result.getData()) {
                if (!hasArtwork(item)) {
                    continue;
                }
                CatalogItem enriched = item;
                if (isEmpty(enriched.getLogo()) && enriched.getContentRef() != null) {
                    String logo = ArtworkUrls.metahubLogo(enriched.getContentRef().getId());
                    if (!isEmpty(logo)) {
                        enriched = enriched.withArtwork(null, null, logo);
                    }
                }
                items.add(enriched);
                if (items.size() >= 10) {
                    break;
                }
            }
            // The add-on is returned as owner, so addNewest marks these refs and enrichCarousel
            // leaves them as they are.
            return new HomeCatalogResult(items, addon);
        }
        return new HomeCatalogResult(new ArrayList<CatalogItem>(), null);
    }

    /**
     * A case-insensitive substring test on the manifest id. A null add-on or a null manifest id
     * counts as not matching.
     */
    private static boolean isTopStreamingAddon(AddonDescriptor addon) {
        return addon != null
                && addon.getManifestId() != null
                && addon.getManifestId().toLowerCase(Locale.ROOT).contains(".topstreaming.");
    }

    /**
     * True when any one of poster, logo or background has non-blank text.
     */
    private static boolean hasArtwork(CatalogItem item) {
        return !isEmpty(item.getPoster())
                || !isEmpty(item.getLogo())
                || !isEmpty(item.getBackground());
    }

    /**
     * Strings made only of whitespace count as empty.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns a genre only for catalogs that require one. It takes the first option of the genre
     * extra, whose name is matched case-insensitively, then the first listed genre, and otherwise
     * null, which callers treat as a reason to skip the catalog. Catalogs with an optional genre
     * get null and are fetched unfiltered.
     */
    private static String firstGenre(CatalogDescriptor catalog) {
        if (!catalog.isRequired("genre")) {
            return null;
        }
        for (Extra extra : catalog.getExtra()) {
            if ("genre".equalsIgnoreCase(extra.getName()) && !extra.getOptions().isEmpty()) {
                return extra.getOptions().get(0);
            }
        }
        return catalog.getGenres().isEmpty() ? null : catalog.getGenres().get(0);
    }

    /**
     * For each enabled top-streaming add-on, every catalog whose name contains top 10 (in any
     * case) is fetched unfiltered from skip 0. Each non-empty result adds a bold title and a
     * horizontal row of its items to the home_top_rows container, in fetch order. Cancellation is
     * checked before each catalog.
     */
    private void loadTopStreamingRows(CancellationToken token) {
        for (AddonDescriptor addon : addonStore.getEnabledAddons()) {
            if (!addon.getManifestId().toLowerCase(Locale.ROOT).contains(".topstreaming.")) continue;
            for (CatalogDescriptor catalog : addon.getCatalogs()) {
                if (token.isCancelled()) return;
                if (!catalog.getName().toLowerCase(Locale.ROOT).contains("top 10")) continue;
                AddonResult<List<CatalogItem>> res = repository.getCatalogItems(addon, catalog, null, null, 0, token);
                if (!res.isSuccess() || res.getData() == null || res.getData().isEmpty()) continue;
                // Copies at most the first 10 items, so the row holds its own list rather than a
                // subList view of the result.
                List<CatalogItem> source = new ArrayList<>(res.getData().subList(0, Math.min(10, res.getData().size())));
                mainHandler.post(() -> {
                    // Rows are added only while the same token is live and the home tab is
                    // showing. loadHome clears the container at its start.
                    if (token.isCancelled() || currentTab != Tab.HOME || isFinishing() || isDestroyed()) return;
                    LinearLayout rows = findViewById(R.id.home_top_rows);
                    TextView label = new TextView(this);
                    // The title suffix is Séries for series catalogs and Filmes for any other
                    // type.
                    label.setText(catalog.getName() + ("series".equalsIgnoreCase(catalog.getType()) ? " · Séries" : " · Filmes"));
                    label.setTextColor(getResources().getColor(R.color.text_primary));
                    label.setTextSize(20);
                    label.setTypeface(null, Typeface.BOLD);
                    rows.addView(label);
                    RecyclerView rv = new RecyclerView(this);
                    rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                    rv.setClipChildren(false);
                    rv.setClipToPadding(false);
                    // With clipping disabled, the 8 dp top and 16 dp bottom padding give children
                    // room to draw past their bounds, for example when scaled on focus.
                    int focusPadding = (int) (8 * getResources().getDisplayMetrics().density);
                    rv.setPadding(0, focusPadding, 0, focusPadding * 2);
                    CatalogItemAdapter adapter = new CatalogItemAdapter(item -> openVodDetails(item.getContentRef()));
                    rv.setAdapter(adapter);
                    adapter.setItems(source);
                    rows.addView(rv, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                });
            }
        }
    }

    /** Returns the first non-empty catalog of the given type, optionally limited to "new" catalogs. */
    private HomeCatalogResult homeCatalog(String type, CancellationToken token, boolean newest) {
        // Catalogs are tried in the repository's order, and each is fetched until one returns
        // items. With newest set, only catalogs whose id is new or ends in _new or -new, or whose
        // name is new or contains novidades or lançamentos, are tried; id movie_new qualifies,
        // while id top with name Popular does not. Catalogs that need a genre without a known one
        // are skipped, and cancellation ends the scan with an empty result.
        for (CatalogDescriptor catalog : repository.getVodCatalogs(type)) {
            if (token.isCancelled()) {
                break;
            }
            // A null id or name is treated as empty text, so the tests below never see null.
            String id = catalog.getId() == null ? "" : catalog.getId().toLowerCase(Locale.ROOT);
            String name = catalog.getName() == null ? "" : catalog.getName().toLowerCase(Locale.ROOT);
            if (newest
                    && !id.equals("new") && !id.endsWith("_new") && !id.endsWith("-new")
                    && !name.equals("new") && !name.contains("novidades") && !name.contains("lançamentos")) {
                continue;
            }
            String genre = firstGenre(catalog);
            if (catalog.isRequired("genre") && genre == null) {
                continue;
            }
            AddonDescriptor owner = repository.getAddonForCatalog(catalog);
            AddonResult<List<CatalogItem>> result =
                    repository.getCatalogItems(owner, catalog, genre, null, 0, token);
            if (result.isSuccess() && result.getData() != null && !result.getData().isEmpty()) {
                return new HomeCatalogResult(result.getData(), owner);
            }
        }
        return new HomeCatalogResult(new ArrayList<CatalogItem>(), null);
    }

    /**
     * Pairs a catalog's items with the add-on that served them. items is never null, and owner is
     * null when no catalog produced items.
     */
    private static final class HomeCatalogResult {
        final List<CatalogItem> items;
        final AddonDescriptor owner;

        HomeCatalogResult(List<CatalogItem> items, AddonDescriptor owner) {
            this.items = items != null ? items : new ArrayList<CatalogItem>();
            this.owner = owner;
        }
    }

    /**
     * Builds both favorite sections from local data only. Recent progress comes from the progress
     * store, and favorite channels come from filtering currentLiveChannels against the stored
     * favorite refs, keeping the live list's order. A favorite whose channel is not in the last
     * rendered live list is not shown.
     */
    private void loadFavoritesTab() {
        // Load Progress (Continue Watching)
        List<VodProgress> progress = progressStore.getAllRecentProgress();
        if (progress != null && !progress.isEmpty()) {
            favProgressAdapter.setProgressList(progress);
            sectionProgress.setVisibility(View.VISIBLE);
        } else {
            sectionProgress.setVisibility(View.GONE);
        }

        // Load Favorite Channels
        Set<ContentRef> favRefs = channelStore.getFavorites();
        List<Channel> favChannels = new ArrayList<>();
        for (Channel c : currentLiveChannels) {
            if (favRefs.contains(c.getContentRef())) {
                favChannels.add(c);
            }
        }
        if (!favChannels.isEmpty()) {
            favChannelAdapter.setChannels(favChannels);
            sectionFavChannels.setVisibility(View.VISIBLE);
        } else {
            sectionFavChannels.setVisibility(View.GONE);
        }

        // Empty Message
        boolean hasAny = (progress != null && !progress.isEmpty()) || !favChannels.isEmpty();
        // The empty text appears only when both sections are empty.
        textFavEmpty.setVisibility(hasAny ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a warning when the add-on store reported a load error, then lists the stored add-ons.
     */
    private void loadAddonsTab() {
        if (addonStore.hasLoadError()) {
            textAddonStatus.setVisibility(View.VISIBLE);
            textAddonStatus.setText("Aviso: " + addonStore.getLoadErrorMessage());
        } else {
            textAddonStatus.setVisibility(View.GONE);
        }
        refreshAddonsList();
    }

    private void refreshAddonsList() {
        // Uses getAddons rather than the enabled list, so the adapter also shows the add-ons that
        // its toggle has disabled.
        List<AddonDescriptor> addons = addonStore.getAddons();
        addonAdapter.setAddons(addons);
        textNoAddons.setVisibility(addons.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks the field locally before fetching and validating the manifest in the background, and
     * keeps the install button disabled while that runs.
     */
    private void installAddonFromInput() {
        final String rawUrl = editAddonUrl.getText().toString().trim();
        if (rawUrl.isEmpty()) {
            Toast.makeText(this, "Insira a URL do manifesto", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!rawUrl.startsWith("http://") && !rawUrl.startsWith("https://")) {
            Toast.makeText(this, "URL deve começar com https:// ou http://", Toast.LENGTH_SHORT).show();
            return;
        }

        progressAddonValidation.setVisibility(View.VISIBLE);
        textAddonStatus.setVisibility(View.VISIBLE);
        textAddonStatus.setText(R.string.validating_manifest);
        btnInstallAddon.setEnabled(false);

        // A fresh token separate from activeCancelToken, so switching tabs does not cancel an
        // install in progress.
        final CancellationToken token = new CancellationToken();
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AddonResult<AddonDescriptor> result = repository.loadAndValidateManifest(rawUrl, token);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressAddonValidation.setVisibility(View.GONE);
                        btnInstallAddon.setEnabled(true);

                        // On success the add-on is stored, the preloader invalidated, the
                        // repository updated and the visible tab refreshed, then the field is
                        // cleared. A storage failure shows its message in the status text. A
                        // failed validation shows the result's error message, or a default text
                        // inside the error template.
                        if (result != null && result.isSuccess() && result.getData() != null) {
                            AddonDescriptor descriptor = result.getData();
                            try {
                                addonStore.addOrUpdateAddon(descriptor);
                                if (preloader != null) {
                                    preloader.invalidate();
                                }
                                clearPreloadConsumedState();
                                repository.setInstalledAddons(addonStore.getEnabledAddons());
                                refreshAddonsList();
                                refreshCurrentNonAddonsTab();
                                editAddonUrl.setText("");
                                textAddonStatus.setText(getString(R.string.manifest_install_success, descriptor.getName()));
                                Toast.makeText(HomeActivity.this, "Extensão instalada!", Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                textAddonStatus.setText("Erro ao salvar extensão: " + e.getMessage());
                            }
                        } else {
                            String err = "Não foi possível validar o manifesto na URL informada.";
                            if (result != null && result.getError() != null) {
                                err = result.getError().getMessage();
                            }
                            textAddonStatus.setText(getString(R.string.manifest_install_error, err));
                        }
                    }
                });
            }
        });
    }

    /**
     * Back always goes through onBackPressed. D-pad right from inside the sidebar jumps into the
     * current tab's content using the first target available: the remembered channel row on live;
     * the catalog strip, search field or grid on VOD; the progress row and then the channel row on
     * favorites; the URL field on add-ons. When no target exists, the key falls through to default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null && isChildOf(currentFocus, R.id.sidebar_container)) {
                if (currentTab == Tab.LIVE) {
                    if (liveChannelAdapter != null && liveChannelAdapter.getItemCount() > 0) {
                        // The same clamp as the preview card uses: a remembered position outside
                        // the current list falls back to row 0.
                        int pos = lastFocusedChannelPosition >= 0 && lastFocusedChannelPosition < liveChannelAdapter.getItemCount()
                                ? lastFocusedChannelPosition : 0;
                        focusChannelRowAt(pos);
                        return true;
                    }
                } else if (currentTab == Tab.MOVIES || currentTab == Tab.SERIES) {
                    if (recyclerVodCatalogs != null && recyclerVodCatalogs.getVisibility() == View.VISIBLE && recyclerVodCatalogs.getChildCount() > 0) {
                        recyclerVodCatalogs.requestFocus();
                        return true;
                    }
                    if (editVodSearch != null && editVodSearch.getVisibility() == View.VISIBLE) {
                        editVodSearch.requestFocus();
                        return true;
                    }
                    if (recyclerVodItems != null && recyclerVodItems.getChildCount() > 0) {
                        recyclerVodItems.requestFocus();
                        return true;
                    }
                } else if (currentTab == Tab.FAVORITES) {
                    if (recyclerFavProgress != null && recyclerFavProgress.getVisibility() == View.VISIBLE && recyclerFavProgress.getChildCount() > 0) {
                        recyclerFavProgress.requestFocus();
                        return true;
                    }
                    if (recyclerFavChannels != null && recyclerFavChannels.getVisibility() == View.VISIBLE && recyclerFavChannels.getChildCount() > 0) {
                        recyclerFavChannels.requestFocus();
                        return true;
                    }
                } else if (currentTab == Tab.ADDONS) {
                    if (viewAddons != null) {
                        View editAddon = viewAddons.findViewById(R.id.edit_addon_url);
                        if (editAddon != null && editAddon.getVisibility() == View.VISIBLE) {
                            editAddon.requestFocus();
                            return true;
                        }
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private View getActiveSidebarButton() {
        switch (currentTab) {
            case LIVE: return btnTabLive;
            case MOVIES: return btnTabMovies;
            case SERIES: return btnTabSeries;
            case FAVORITES: return btnTabFavorites;
            case ADDONS: return btnTabAddons;
            default: return btnTabLive;
        }
    }

    /**
     * Walks up from the view itself through its View parents, so a view whose own id matches also
     * counts. The walk stops at the first parent that is not a View, such as the window root.
     */
    private boolean isChildOf(View view, int parentId) {
        View current = view;
        while (current != null) {
            if (current.getId() == parentId) return true;
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * While a curation run is active, back cancels it and does nothing else. Otherwise an exit
     * confirmation is shown once at a time, and confirming finishes the activity and removes its
     * task.
     */
    @Override
    public void onBackPressed() {
        if (liveCatalogCurator != null) {
            liveCatalogCurator.cancel();
            return;
        }
        if (exitDialogVisible) {
            return;
        }
        ExitConfirmDialog dialog = new ExitConfirmDialog(this, () -> finishAndRemoveTask());
        dialog.setOnDismissListener(ignored -> exitDialogVisible = false);
        exitDialogVisible = true;
        dialog.show();
    }

    /**
     * Re-sends the enabled add-on list to the repository so it follows any change made to the
     * store while the activity was paused. It then refreshes only light state for the visible tab:
     * the progress row and carousel rotation on home, the whole favorites tab, or channel focus
     * and the preview on live. The VOD and add-on tabs are not reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        repository.setInstalledAddons(addonStore.getEnabledAddons());
        if (currentTab == Tab.HOME) {
            updateHomeProgress();
            homeFeatureAdapter.notifyDataSetChanged();
            // Removed first so that only one rotation callback is ever queued.
            mainHandler.removeCallbacks(rotateHomeCarousel);
            if (homeFeatureAdapter.getItemCount() > 1) {
                mainHandler.postDelayed(rotateHomeCarousel, 7000L);
            }
        } else if (currentTab == Tab.FAVORITES) {
            loadFavoritesTab();
        } else if (currentTab == Tab.LIVE) {
            restoreLiveChannelFocus();
            if (livePreviewController != null) {
                livePreviewController.onResume();
            }
        }
    }

    /**
     * Chooses the row to focus: the channel store's last channel if it is in the list, else the
     * last focused channel, else the first row. It records that choice, highlights it, gives it to
     * the preview as the initial channel and scrolls to it. An empty or missing list leaves
     * everything untouched.
     */
    private void restoreLiveChannelFocus() {
        if (recyclerLiveChannels == null || liveChannelAdapter == null) return;
        List<Channel> channels = liveChannelAdapter.getChannels();
        if (channels == null || channels.isEmpty()) return;

        int targetPos = -1;
        ContentRef targetRef = channelStore.getLastChannel();
        if (targetRef != null) {
            for (int i = 0; i < channels.size(); i++) {
                if (targetRef.equals(channels.get(i).getContentRef())) {
                    targetPos = i;
                    break;
                }
            }
        }
        if (targetPos < 0 && lastFocusedChannelRef != null) {
            for (int i = 0; i < channels.size(); i++) {
                if (lastFocusedChannelRef.equals(channels.get(i).getContentRef())) {
                    targetPos = i;
                    break;
                }
            }
        }
        if (targetPos < 0) {
            targetPos = 0;
        }

        final int pos = targetPos;
        lastFocusedChannelPosition = pos;
        Channel resumeChannel = channels.get(pos);
        lastFocusedChannelRef = resumeChannel.getContentRef();
        liveChannelAdapter.setSelectedChannel(resumeChannel.getContentRef());
        if (livePreviewController != null) {
            livePreviewController.setInitialChannel(resumeChannel);
        }

        recyclerLiveChannels.scrollToPosition(pos);
        // The focus request is posted so that it runs after the layout caused by scrollToPosition,
        // when the row is more likely to be bound.
        recyclerLiveChannels.post(new Runnable() {
            @Override
            public void run() {
                focusChannelRowAt(pos);
            }
        });
    }

    /**
     * Focuses the row view if it is bound. Otherwise it waits once for the next global layout,
     * removing the listener before retrying, and gives up silently if the row is still not bound
     * then.
     */
    private void focusChannelRowAt(int position) {
        if (recyclerLiveChannels == null) return;
        RecyclerView.ViewHolder vh = recyclerLiveChannels.findViewHolderForAdapterPosition(position);
        if (vh != null && vh.itemView != null) {
            vh.itemView.requestFocus();
        } else {
            recyclerLiveChannels.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerLiveChannels.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RecyclerView.ViewHolder vh2 = recyclerLiveChannels.findViewHolderForAdapterPosition(position);
                    if (vh2 != null && vh2.itemView != null) {
                        vh2.itemView.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Rotation stops while the screen is hidden, and onResume reschedules it on the home tab.
     */
    @Override
    protected void onPause() {
        mainHandler.removeCallbacks(rotateHomeCarousel);
        if (livePreviewController != null) {
            livePreviewController.onPause();
        }
        super.onPause();
    }

    /**
     * The controller's onPause is called again here, so it can run twice in one pause-then-stop
     * sequence.
     */
    @Override
    protected void onStop() {
        if (livePreviewController != null) {
            livePreviewController.onPause();
        }
        super.onStop();
    }

    /**
     * Stops a curation run, unregisters from the shared preloader and EPG repository, and tears
     * down the preview. It then cancels the current token and shuts down the executor with
     * interruption. Posted results that check isFinishing or isDestroyed return early after this.
     */
    @Override
    protected void onDestroy() {
        if (liveCatalogCurator != null) {
            liveCatalogCurator.cancel();
        }
        if (preloader != null) {
            preloader.removeListener(preloaderListener);
        }
        EpgRepository.getInstance(this).removeListener(epgListener);
        if (livePreviewController != null) {
            livePreviewController.onDestroy();
        }
        activeCancelToken.cancel();
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }
}
