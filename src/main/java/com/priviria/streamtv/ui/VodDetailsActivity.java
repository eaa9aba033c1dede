/*
 * Shows the details screen for one on-demand movie or series and starts its playback. The content
 * reference comes from intent extras, and metadata loads asynchronously through the addon
 * repository. The result fills the header, info rows and backdrop, then builds either a movie
 * resume/watch panel or a series season picker and episode rail, both driven by saved progress.
 * Play actions open a source chooser dialog or run an automatic stream lookup and probe; each path
 * writes a progress entry and then launches the player. Background callbacks are posted to the
 * main thread and dropped once the activity is finishing or their cancellation token is cancelled.
 */
package com.priviria.streamtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.AddonCallback;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.model.VodIdHelper;
import com.priviria.streamtv.playback.PlayerActivity;
import com.priviria.streamtv.playback.SourceProbe;
import com.priviria.streamtv.store.AddonStore;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.PlaybackPrefsStore;
import com.priviria.streamtv.store.VodProgressStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity para exibição de detalhes de conteúdos on-demand (VOD), como filmes e séries.
 */
public class VodDetailsActivity extends Activity {

    // Extras de Intent
    public static final String EXTRA_CONTENT_REF = "extra_content_ref";
    /**
     * JSON form of the content reference. parseIntentExtras reads it first and uses the
     * serializable extra only when this one is absent or fails to parse.
     */
    public static final String EXTRA_CONTENT_REF_JSON = "extra_content_ref_json";
    /**
     * When true, displayMetadata keeps the details scroll hidden and clicks the resume or watch
     * button once. It then removes the extra, so a retry reload shows the normal screen.
     */
    public static final String EXTRA_AUTOPLAY = "extra_autoplay";

    // Dependências
    private AddonRepository repository;
    private VodProgressStore progressStore;
    private ChannelStore channelStore;
    /**
     * Shared by every metadata load, including retries, and cancelled only in onDestroy.
     */
    private final CancellationToken cancelToken = new CancellationToken();
    /**
     * Repository and probe callbacks are posted through this handler before they touch any view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Views UI
    private ImageView imgBackdrop;
    private ImageView imgLogo;
    private TextView textTitle;
    private TextView textYear;
    private TextView textDotYear;
    private TextView textDotRuntime;
    private TextView textRuntime;
    private TextView textRating;
    private TextView textGenres;
    private TextView textSynopsis;
    private View layoutInfo;
    private View rowDirector;
    private View rowCast;
    private View rowCountry;
    private View rowAwards;
    private TextView textDirector;
    private TextView textCast;
    private TextView textCountry;
    private TextView textAwards;
    private Button btnWatch;
    private Button btnResume;
    private Button btnStartOver;
    private Button btnFavorite;
    private View layoutResumeGroup;
    private ProgressBar progressResume;
    private ScrollView scrollDetails;
    private ProgressBar progressDetails;
    private LinearLayout layoutError;
    private TextView textError;
    private Button btnRetry;
    private View layoutAutoSourceProgress;
    private TextView textAutoSourceStatus;
    private View layoutRelated;
    private RecyclerView recyclerRelated;
    private CatalogItemAdapter relatedAdapter;
    private View layoutSeriesContent;
    private View layoutSeasonsEpisodesContainer;
    private View bannerSeriesNoEpisodes;
    private Button btnSeasonSelector;
    private TextView textEpisodeCount;
    private RecyclerView recyclerEpisodes;

    // Estado de Conteúdo
    private Models.ContentRef contentRef;
    /**
     * Stays null until the first successful metadata load. The progress listener and
     * loadRelatedItems check it before use.
     */
    private Models.MetaDetails currentMeta;
    /**
     * Season shown in the episode rail. Once seasonInitialized is set, re-renders keep it as long
     * as the season still exists in the index.
     */
    private int selectedSeason;
    private boolean seasonInitialized;
    /**
     * Null when the series has no videos, which makes showSeasonPicker and
     * displayEpisodesForSeason return early.
     */
    private SeriesSeasonIndex seasonIndex;
    private EpisodeAdapter episodeAdapter;
    /**
     * -1 means no season has been rendered yet, so the first displayEpisodesForSeason always calls
     * setEpisodes.
     */
    private int displayedSeason = -1;
    private PopupWindow seasonPopup;
    /**
     * Non-null only while an automatic source selection is running. cancelAutoSourceProbe cancels
     * it and sets it back to null.
     */
    private CancellationToken autoProbeToken;
    /**
     * Replaced on each related-items load so results from an earlier request can be recognised and
     * dropped.
     */
    private CancellationToken relatedToken;

    /**
     * Re-renders the buttons whenever stored progress for this same content changes, for example
     * after returning from the player. It passes false so focus does not jump. Events for other
     * content, or those arriving before metadata exists, are ignored.
     */
    private final VodProgressStore.Listener progressListener = (ref, videoId, progress) -> mainHandler.post(() -> {
        if (isFinishing() || isDestroyed() || contentRef == null || !contentRef.equals(ref)) return;
        if (currentMeta != null) {
            if ("movie".equalsIgnoreCase(contentRef.getType())) {
                setupMovieView(false);
            } else {
                if (currentMeta.getVideos() != null) {
                    setupSeriesView(currentMeta.getVideos(), false);
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_details);

        // A missing reference finishes the activity before the stores and views are set up, which
        // is why onDestroy checks progressStore for null.
        parseIntentExtras();
        if (contentRef == null) {
            Toast.makeText(this, "Conteúdo inválido", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        channelStore = ChannelStore.getInstance(this);
        progressStore = VodProgressStore.getInstance(this);
        repository = new AddonRepository();
        // The repository gets the enabled addons as they are at creation. Addon changes made later
        // are not picked up by this screen.
        repository.setInstalledAddons(AddonStore.getInstance(this).getEnabledAddons());
        // Registered here and removed in onDestroy, so the store holds no listener for a destroyed
        // screen.
        progressStore.addListener(progressListener);

        // Views must be bound first because loadMetadata immediately toggles the spinner, scroll
        // and error views.
        bindViews();
        loadMetadata();
    }

    /**
     * Leaves contentRef null when neither extra yields a reference. Any exception from JSON
     * parsing is swallowed so the serializable fallback still gets a chance.
     */
    private void parseIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) return;

        String refJson = intent.getStringExtra(EXTRA_CONTENT_REF_JSON);
        if (refJson != null && !refJson.trim().isEmpty()) {
            try {
                JSONObject json = new JSONObject(refJson);
                contentRef = Models.ContentRef.fromJson(json);
            } catch (Exception ignored) {
            }
        }

        if (contentRef == null) {
            Object s = intent.getSerializableExtra(EXTRA_CONTENT_REF);
            if (s instanceof Models.ContentRef) {
                contentRef = (Models.ContentRef) s;
            }
        }
    }

    /**
     * Looks up every view, attaches TV focus borders and wires the listeners that do not depend on
     * metadata. The episode and related adapters are created here once and only have their data
     * swapped later.
     */
    private void bindViews() {
        imgBackdrop = findViewById(R.id.img_details_backdrop);
        imgLogo = findViewById(R.id.img_details_logo);
        textTitle = findViewById(R.id.text_details_title);
        textYear = findViewById(R.id.text_details_year);
        textDotYear = findViewById(R.id.text_details_dot_year);
        textDotRuntime = findViewById(R.id.text_details_dot_runtime);
        textRuntime = findViewById(R.id.text_details_runtime);
        textRating = findViewById(R.id.text_details_rating);
        textGenres = findViewById(R.id.text_details_genres);
        textSynopsis = findViewById(R.id.text_details_synopsis);
        layoutInfo = findViewById(R.id.layout_details_info);
        rowDirector = findViewById(R.id.row_details_director);
        rowCast = findViewById(R.id.row_details_cast);
        rowCountry = findViewById(R.id.row_details_country);
        rowAwards = findViewById(R.id.row_details_awards);
        textDirector = findViewById(R.id.text_details_director);
        textCast = findViewById(R.id.text_details_cast);
        textCountry = findViewById(R.id.text_details_country);
        textAwards = findViewById(R.id.text_details_awards);
        btnWatch = findViewById(R.id.btn_details_watch);
        btnResume = findViewById(R.id.btn_details_resume);
        btnStartOver = findViewById(R.id.btn_details_start_over);
        btnFavorite = findViewById(R.id.btn_details_favorite);
        layoutResumeGroup = findViewById(R.id.layout_details_resume_group);
        progressResume = findViewById(R.id.progress_details_resume);
        scrollDetails = findViewById(R.id.scroll_details);
        progressDetails = findViewById(R.id.progress_details);
        layoutError = findViewById(R.id.layout_details_error);
        textError = findViewById(R.id.text_details_error);
        btnRetry = findViewById(R.id.btn_details_retry);
        layoutAutoSourceProgress = findViewById(R.id.layout_auto_source_progress);
        textAutoSourceStatus = findViewById(R.id.text_auto_source_status);
        layoutRelated = findViewById(R.id.layout_details_related);
        recyclerRelated = findViewById(R.id.recycler_details_related);
        layoutSeriesContent = findViewById(R.id.layout_series_content);
        bannerSeriesNoEpisodes = findViewById(R.id.banner_series_no_episodes);
        layoutSeasonsEpisodesContainer = findViewById(R.id.layout_seasons_episodes_container);
        btnSeasonSelector = findViewById(R.id.btn_season_selector);
        textEpisodeCount = findViewById(R.id.text_episode_count);
        recyclerEpisodes = findViewById(R.id.recycler_episodes);

        // Attach focus borders
        TvFocusHelper.attachFocusBorder(btnWatch);
        TvFocusHelper.attachFocusBorder(btnResume);
        TvFocusHelper.attachFocusBorder(btnStartOver);
        TvFocusHelper.attachFocusBorder(btnFavorite);
        TvFocusHelper.attachFocusBorder(btnRetry);
        TvFocusHelper.attachFocusBorder(btnSeasonSelector);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMetadata();
            }
        });

        // Sets the favorite label from the store before the first click, so it matches the saved
        // state right away.
        updateFavoriteButtonState();
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If saving throws IOException, the label is not refreshed and a toast reports
                    // the failure instead.
                    channelStore.toggleFavorite(contentRef);
                    updateFavoriteButtonState();
                } catch (IOException e) {
                    Toast.makeText(VodDetailsActivity.this, "Erro ao salvar favorito", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnSeasonSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeasonPicker();
            }
        });

        // Episodes scroll horizontally as a single rail.
        recyclerEpisodes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The default item animator fades added cards in to full alpha, which undid the dimming
        // of future episodes.
        recyclerEpisodes.setItemAnimator(null);
        // An episode's own progress decides its start point. A completed or missing entry starts
        // at 0. With auto-select off, the chooser path computes the same position again on its
        // own.
        episodeAdapter = new EpisodeAdapter(
                new EpisodeAdapter.OnEpisodeClickListener() {
                    @Override
                    public void onEpisodeClick(Models.VideoRef episode) {
                        long episodeResumePosition = 0;
                        Models.VodProgress epProg = progressStore.getProgress(contentRef, episode.getVideoId());
                        if (epProg != null && !epProg.isCompleted()) {
                            episodeResumePosition = epProg.getPositionMs();
                        }
                        PlaybackPrefsStore prefs = PlaybackPrefsStore.getInstance(VodDetailsActivity.this);
                        if (!prefs.isAutoSelect()) {
                            openSourceChooserForEpisode(episode);
                            return;
                        }
                        startAutoSourceSelection(episode, episodeResumePosition);
                    }
                },
                new EpisodeAdapter.ProgressProvider() {
                    @Override
                    public Models.VodProgress getProgress(String videoId) {
                        return progressStore.getProgress(contentRef, videoId);
                    }
                }
        );
        recyclerEpisodes.setAdapter(episodeAdapter);

        // Opening a related item starts a new instance of this activity on top of the current one.
        relatedAdapter = new CatalogItemAdapter(item -> openRelatedDetails(item.getContentRef()));
        recyclerRelated.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerRelated.setAdapter(relatedAdapter);
    }

    /**
     * Uses a check mark when the content is already a favorite and a plus sign otherwise. The
     * accessibility description uses the matching remove or add string.
     */
    private void updateFavoriteButtonState() {
        boolean isFav = channelStore.isFavorite(contentRef);
        btnFavorite.setText(isFav ? "\u2713" : "+");
        btnFavorite.setContentDescription(getString(isFav ? R.string.details_fav_remove : R.string.details_fav_add));
    }

    /**
     * Shows only the spinner while loading. The retry button calls this again with the same shared
     * token.
     */
    private void loadMetadata() {
        progressDetails.setVisibility(View.VISIBLE);
        scrollDetails.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);

        repository.getMetaAsync(contentRef, cancelToken, new AddonCallback<Models.MetaDetails>() {
            @Override
            public void onResult(final AddonResult<Models.MetaDetails> result) {
                // The repository callback may arrive on any thread, so the result is handed to the
                // main thread before touching views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        displayMetadata(result);
                    }
                });
            }
        });
    }

    /**
     * Renders the metadata result. A failure shows the error panel. A success fills the header,
     * chooses the series or movie layout, starts the related-items load and then handles autoplay.
     */
    private void displayMetadata(AddonResult<Models.MetaDetails> result) {
        progressDetails.setVisibility(View.GONE);

        // The error text prefers the error's message, then the empty reason, then the default
        // string.
        if (result == null || !result.isSuccess() || result.getData() == null) {
            layoutError.setVisibility(View.VISIBLE);
            String err = "Falha ao carregar metadados.";
            if (result != null) {
                if (result.getError() != null) err = result.getError().getMessage();
                else if (result.getEmptyReason() != null) err = result.getEmptyReason();
            }
            textError.setText(err);
            return;
        }

        currentMeta = result.getData();
        // During autoplay the details stay hidden, so the screen does not flash before the player
        // opens.
        boolean autoPlayFromLauncher = getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false);
        scrollDetails.setVisibility(autoPlayFromLauncher ? View.GONE : View.VISIBLE);

        textTitle.setText(currentMeta.getName());
        textTitle.setVisibility(View.VISIBLE);
        // The text title is shown first and is replaced by the logo only when the logo loader
        // reports success.
        imgLogo.setVisibility(View.GONE);

        String logoUrl = currentMeta.getLogo();
        if (logoUrl != null && !logoUrl.trim().isEmpty()) {
            imgLogo.setContentDescription(currentMeta.getName());
            ImageLoader.getInstance().loadLogo(logoUrl, imgLogo, (success) -> {
                imgLogo.setVisibility(success ? View.VISIBLE : View.GONE);
                textTitle.setVisibility(success ? View.GONE : View.VISIBLE);
            });
        }

        // Falls back to a fixed no-synopsis message when the description is empty.
        SynopsisTranslator.show(textSynopsis,
                currentMeta.getDescription().isEmpty() ? "Sem sinopse disponível." : currentMeta.getDescription());

        // Year and Rating and Runtime
        String year = currentMeta.getReleaseInfo();
        boolean hasYear = !isEmpty(year);
        if (hasYear) textYear.setText(year);
        textYear.setVisibility(hasYear ? View.VISIBLE : View.GONE);
        
        String rating = currentMeta.getImdbRating();
        boolean hasRating = !isEmpty(rating);
        if (hasRating) textRating.setText(getString(R.string.details_rating, rating.trim()));
        textRating.setVisibility(hasRating ? View.VISIBLE : View.GONE);

        String runtime = currentMeta.getRuntime();
        boolean hasRuntime = !isEmpty(runtime);
        if (hasRuntime) textRuntime.setText(runtime.trim());
        textRuntime.setVisibility(hasRuntime ? View.VISIBLE : View.GONE);

        // A separator dot shows only between two fields that are both visible. For example, with a
        // year and a runtime but no rating, the year dot is hidden and the runtime dot is shown.
        textDotYear.setVisibility(hasYear && hasRating ? View.VISIBLE : View.GONE);
        textDotRuntime.setVisibility((hasRuntime && (hasRating || hasYear)) ? View.VISIBLE : View.GONE);

        List<String> genres = currentMeta.getGenres();
        if (genres != null && !genres.isEmpty()) {
            StringBuilder genreList = new StringBuilder();
            for (int i = 0; i < genres.size(); i++) {
                if (i > 0) genreList.append(" \u2022 ");
                genreList.append(genres.get(i));
            }
            textGenres.setText(genreList.toString());
            textGenres.setVisibility(View.VISIBLE);
        } else {
            textGenres.setVisibility(View.GONE);
        }

        bindInfoBlock(currentMeta);

        // Uses the poster when no background URL is present.
        String bgUrl = !isEmpty(currentMeta.getBackground()) ? currentMeta.getBackground() : currentMeta.getPoster();
        ImageLoader.getInstance().load(bgUrl, imgBackdrop, 0, 1280, 720);

        String type = currentMeta.getType();
        String refType = contentRef != null ? contentRef.getType() : "";
        List<Models.VideoRef> videos = currentMeta.getVideos();
        // Treated as a series if either type says series, or if there are videos and the metadata
        // type is not movie. Example: metadata type empty, reference type movie and three videos
        // gives a series.
        boolean isSeries = "series".equalsIgnoreCase(type) || "series".equalsIgnoreCase(refType) || (videos != null && !videos.isEmpty() && !"movie".equalsIgnoreCase(type));

        if (isSeries) {
            setupSeriesView(videos, true);
        } else {
            setupMovieView(true);
        }

        // Related items load after the main layout is built, so a slow or failed request never
        // blocks the details.
        loadRelatedItems();

        if (getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            // Removing the extra makes autoplay fire only once per launch.
            getIntent().removeExtra(EXTRA_AUTOPLAY);
            if (!isSeries) {
                // Prefers resume when the resume group is visible. For a series with neither
                // resume nor watch visible, a toast is shown instead.
                if (layoutResumeGroup.getVisibility() == View.VISIBLE) {
                    btnResume.performClick();
                } else {
                    btnWatch.performClick();
                }
            } else {
                if (layoutResumeGroup.getVisibility() == View.VISIBLE) {
                    btnResume.performClick();
                } else if (btnWatch.getVisibility() == View.VISIBLE) {
                    btnWatch.performClick();
                } else {
                    Toast.makeText(this, "Episódio 1 indisponível.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Every row is bound because the OR assignment does not short-circuit. The whole block is
     * hidden only when no row has text. Directors are unlimited, while the cast is capped at five
     * names.
     */
    private void bindInfoBlock(Models.MetaDetails meta) {
        boolean didBind = bindInfoRow(rowDirector, textDirector, joinNames(meta.getDirector(), Integer.MAX_VALUE));
        didBind |= bindInfoRow(rowCast, textCast, joinNames(meta.getCast(), 5));
        didBind |= bindInfoRow(rowCountry, textCountry, meta.getCountry());
        didBind |= bindInfoRow(rowAwards, textAwards, meta.getAwards());
        layoutInfo.setVisibility(didBind ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the row and returns false for null or blank text. Otherwise sets the text and shows
     * the row.
     */
    private static boolean bindInfoRow(View row, TextView value, String raw) {
        if (isEmpty(raw)) {
            row.setVisibility(View.GONE);
            return false;
        }
        value.setText(raw);
        row.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Skips blank names and trims the rest, stopping at max. Example: ["A", " ", "B", "C"] with
     * max 2 gives "A, B". Returns null when nothing is kept, which hides the row.
     */
    private static String joinNames(List<String> names, int max) {
        if (names == null || names.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String s : names) {
            if (isEmpty(s)) continue;
            if (n >= max) break;
            if (out.length() > 0) out.append(", ");
            out.append(s.trim());
            n++;
        }
        return out.length() > 0 ? out.toString() : null;
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Cancels the previous request, and the callback checks its own captured token. This way only
     * the latest request can fill the rail. The rail is cleared and hidden while loading.
     */
    private void loadRelatedItems() {
        if (relatedToken != null) relatedToken.cancel();
        relatedToken = new CancellationToken();
        CancellationToken token = relatedToken;

        List<String> genres = currentMeta != null ? currentMeta.getGenres() : null;
        relatedAdapter.setItems(new ArrayList<>());
        layoutRelated.setVisibility(View.GONE);

        repository.getRelatedItemsAsync(contentRef, genres, token, result -> mainHandler.post(() -> {
            if (isFinishing() || isDestroyed() || token.isCancelled()) return;
            List<Models.CatalogItem> items = (result != null && result.isSuccess()) ? result.getData() : null;
            if (items != null && !items.isEmpty()) {
                relatedAdapter.setItems(items);
                layoutRelated.setVisibility(View.VISIBLE);
            } else {
                layoutRelated.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * Both extras are set. If JSON serialization throws, the serializable extra still lets the new
     * screen parse the reference.
     */
    private void openRelatedDetails(Models.ContentRef ref) {
        if (ref == null) return;
        Intent intent = new Intent(this, VodDetailsActivity.class);
        try {
            intent.putExtra(EXTRA_CONTENT_REF_JSON, ref.toJson().toString());
        } catch (Exception ignored) {
        }
        intent.putExtra(EXTRA_CONTENT_REF, ref);
        startActivity(intent);
    }

    /**
     * Movie progress is stored under the content's own id. Resume and start-over appear only when
     * the position is above 0 and the entry is not completed; otherwise only watch is shown.
     */
    private void setupMovieView(boolean requestFirstFocus) {
        layoutSeriesContent.setVisibility(View.GONE);
        progressResume.setVisibility(View.GONE);
        applyMovieResumeStyle();

        btnWatch.setText(R.string.details_watch_now);
        Models.VodProgress prog = progressStore.getProgress(contentRef, contentRef.getId());
        if (prog != null && prog.getPositionMs() > 0 && !prog.isCompleted()) {
            btnResume.setText(R.string.details_resume_movie);
            btnResume.setVisibility(View.VISIBLE);
            layoutResumeGroup.setVisibility(View.VISIBLE);
            btnStartOver.setVisibility(View.VISIBLE);
            btnWatch.setVisibility(View.GONE);

            // Listeners are replaced on every call, so each click uses the progress read during
            // this render.
            btnResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playMovie(prog.getPositionMs());
                }
            });
            btnStartOver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playMovie(0);
                }
            });
        } else {
            layoutResumeGroup.setVisibility(View.GONE);
            btnStartOver.setVisibility(View.GONE);
            btnWatch.setVisibility(View.VISIBLE);

            btnWatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playMovie(0);
                }
            });
        }

        // Focus moves only on the initial render. Listener re-renders pass false and leave focus
        // where it is.
        if (requestFirstFocus) {
            if (layoutResumeGroup.getVisibility() == View.VISIBLE) {
                btnResume.requestFocus();
            } else {
                btnWatch.requestFocus();
            }
        }
    }

    /**
     * Builds the series layout from the videos list. It finds an episode to resume, labels the
     * resume or watch button, picks the season and fills the episode rail.
     */
    private void setupSeriesView(List<Models.VideoRef> videos, boolean requestFirstFocus) {
        layoutSeriesContent.setVisibility(View.VISIBLE);
        btnStartOver.setVisibility(View.GONE);
        progressResume.setVisibility(View.GONE);

        // With no videos the season index is cleared and a banner replaces the season and episode
        // area. Focus falls back to the favorite button.
        if (videos == null || videos.isEmpty()) {
            seasonIndex = null;
            btnWatch.setVisibility(View.GONE);
            layoutResumeGroup.setVisibility(View.GONE);
            if (bannerSeriesNoEpisodes != null) bannerSeriesNoEpisodes.setVisibility(View.VISIBLE);
            if (layoutSeasonsEpisodesContainer != null) layoutSeasonsEpisodesContainer.setVisibility(View.GONE);
            if (requestFirstFocus) btnFavorite.requestFocus();
            return;
        }

        if (bannerSeriesNoEpisodes != null) bannerSeriesNoEpisodes.setVisibility(View.GONE);
        if (layoutSeasonsEpisodesContainer != null) layoutSeasonsEpisodesContainer.setVisibility(View.VISIBLE);

        seasonIndex = new SeriesSeasonIndex(videos);
        List<Integer> seasons = seasonIndex.getSeasons();

        // Looks up the content's latest progress entry and first matches it to an episode by exact
        // video id.
        Models.VodProgress latestProg = progressStore.getLatestProgressForContent(contentRef);
        Models.VideoRef resumeEp = null;
        if (latestProg != null) {
            for (Models.VideoRef v : videos) {
                if (v.getVideoId().equals(latestProg.getVideoId())) {
                    resumeEp = v;
                    break;
                }
            }
            if (resumeEp == null) {
                // If no id matches, the stored id is parsed into season and episode numbers and
                // matched on both. This lets progress saved under another id format still resume.
                VodIdHelper.ParsedId parsed = VodIdHelper.parse(latestProg.getVideoId(), contentRef.getId());
                if (parsed.isEpisode()) {
                    for (Models.VideoRef v : videos) {
                        if (parsed.getSeason() != null && parsed.getEpisode() != null
                                && parsed.getSeason().equals(v.getSeason())
                                && parsed.getEpisode().equals(v.getEpisode())) {
                            resumeEp = v;
                            break;
                        }
                    }
                }
            }
        }

        // Resume needs a matched episode and a position above 0. The label includes the season
        // only when there is more than one season.
        if (resumeEp != null && latestProg != null && latestProg.getPositionMs() > 0) {
            // A missing or zero season shows as 1, and a missing episode shows as 1.
            int seasonNum = resumeEp.getSeason() != null && resumeEp.getSeason() > 0 ? resumeEp.getSeason() : 1;
            int episodeNum = resumeEp.getEpisode() != null ? resumeEp.getEpisode() : 1;
            String resumeLabel = seasons.size() > 1
                    ? getString(R.string.details_resume_season_episode, seasonNum, episodeNum)
                    : getString(R.string.details_resume_episode, episodeNum);
            btnResume.setText(resumeLabel);
            applySeriesResumeStyle();
            btnResume.setVisibility(View.VISIBLE);
            layoutResumeGroup.setVisibility(View.VISIBLE);
            btnWatch.setVisibility(View.GONE);

            long durationMs = latestProg.getDurationMs();
            if (durationMs > 0) {
                // Progress in thousandths, clamped to 0–1000. Example: 1,800,000 ms of 3,600,000
                // ms gives 500. A duration of 0 or less hides the bar.
                int permille = (int) Math.min(1000, Math.max(0, (latestProg.getPositionMs() * 1000) / durationMs));
                progressResume.setProgress(permille);
                progressResume.setVisibility(View.VISIBLE);
            } else {
                progressResume.setVisibility(View.GONE);
            }

            // Final copies let the click listener use this render's episode and position.
            final Models.VideoRef targetEp = resumeEp;
            final long targetPos = latestProg.getPositionMs();
            btnResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlaybackPrefsStore prefs = PlaybackPrefsStore.getInstance(VodDetailsActivity.this);
                    // With auto-select off, the chooser recomputes the position from that
                    // episode's own progress rather than using targetPos.
                    if (!prefs.isAutoSelect()) {
                        openSourceChooserForEpisode(targetEp);
                        return;
                    }
                    startAutoSourceSelection(targetEp, targetPos);
                }
            });
            if (requestFirstFocus) {
                btnResume.requestFocus();
            }
        } else {
            layoutResumeGroup.setVisibility(View.GONE);
            Models.VideoRef firstEp = SeriesEpisodePicker.firstPlayable(videos);
            if (firstEp != null) {
                int sNum = firstEp.getSeason() != null && firstEp.getSeason() > 0 ? firstEp.getSeason() : 1;
                int eNum = firstEp.getEpisode() != null ? firstEp.getEpisode() : 1;
                // The season appears in the label only when it is above 1. Example: S1E1 uses the
                // episode-only string, while S2E1 uses the season-and-episode string.
                btnWatch.setText(sNum > 1
                        ? getString(R.string.details_play_season_episode, sNum, eNum)
                        : getString(R.string.details_play_episode, eNum));
                btnWatch.setVisibility(View.VISIBLE);

                btnWatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlaybackPrefsStore prefs = PlaybackPrefsStore.getInstance(VodDetailsActivity.this);
                        if (!prefs.isAutoSelect()) {
                            openSourceChooserForEpisode(firstEp);
                            return;
                        }
                        startAutoSourceSelection(firstEp, 0);
                    }
                });
                if (requestFirstFocus) {
                    btnWatch.requestFocus();
                }
            } else {
                btnWatch.setVisibility(View.GONE);
                if (requestFirstFocus) {
                    btnFavorite.requestFocus();
                }
            }
        }

        // The target season is the resume episode's season if it is positive. Otherwise it is the
        // first season, falling back to the first season again when the target is not in the
        // index.
        int targetSeason;
        if (resumeEp != null && resumeEp.getSeason() != null && resumeEp.getSeason() > 0) {
            targetSeason = resumeEp.getSeason();
        } else {
            targetSeason = seasons.isEmpty() ? 1 : seasons.get(0);
        }
        if (!seasons.contains(targetSeason) && !seasons.isEmpty()) targetSeason = seasons.get(0);

        // Keeps the season the user picked across listener re-renders and only resets it when that
        // season no longer exists.
        if (!seasonInitialized || !seasons.contains(selectedSeason)) {
            selectedSeason = targetSeason;
            seasonInitialized = true;
        }

        // With no seasons, the selector and count are hidden and the rail is emptied.
        if (!seasons.isEmpty()) {
            displayEpisodesForSeason(selectedSeason);
        } else {
            btnSeasonSelector.setVisibility(View.GONE);
            textEpisodeCount.setVisibility(View.GONE);
            episodeAdapter.setEpisodes(Collections.<Models.VideoRef>emptyList());
        }
    }

    private void applyMovieResumeStyle() {
        applyPrimaryResumeStyle();
    }

    private void applySeriesResumeStyle() {
        applyPrimaryResumeStyle();
    }

    /**
     * Styles the resume button with the feature background, a play icon and matching text and icon
     * tint. Padding is 6 dp in pixels; at density 2.0 that is 12 px.
     */
    private void applyPrimaryResumeStyle() {
        btnResume.setBackgroundResource(R.drawable.bg_feature_play);
        btnResume.setTextColor(Color.parseColor("#101827"));
        int padding = Math.round(6f * getResources().getDisplayMetrics().density);
        btnResume.setCompoundDrawablePadding(padding);
        btnResume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
        btnResume.setCompoundDrawableTintList(ColorStateList.valueOf(Color.parseColor("#101827")));
    }

    /**
     * Builds a focusable dropdown with one row per season under the season button. It does nothing
     * when there is no index or it is empty, and any open popup is dismissed first.
     */
    private void showSeasonPicker() {
        if (seasonIndex == null || seasonIndex.isEmpty()) return;
        if (seasonPopup != null && seasonPopup.isShowing()) seasonPopup.dismiss();

        final List<Integer> seasons = seasonIndex.getSeasons();
        final float density = getResources().getDisplayMetrics().density;
        final int rowHeight = Math.round(44f * density);
        // The popup shows at most five rows and scrolls for more. Example: 8 seasons at density 2
        // gives rows 88 px tall and a 440 px popup.
        final int visibleRows = Math.min(5, seasons.size());
        final LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);

        ScrollView panel = new ScrollView(this);
        panel.setVerticalScrollBarEnabled(false);
        panel.setFillViewport(false);
        panel.addView(rows, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        int selectedIndex = seasons.indexOf(selectedSeason);
        final TextView[] seasonRows = new TextView[seasons.size()];
        for (int i = 0; i < seasons.size(); i++) {
            final int seasonNumber = seasons.get(i);
            // The selected season keeps a white background whatever its focus. Other rows get a
            // highlight only while focused.
            final boolean selected = seasonNumber == selectedSeason;
            final TextView row = new TextView(this);
            row.setText(getString(R.string.season_selector, seasonNumber));
            row.setTextSize(17f);
            row.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.setPaintFlags(row.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setPadding(Math.round(16f * density), 0, Math.round(16f * density), 0);
            row.setFocusable(true);
            row.setClickable(true);
            row.setBackground(seasonRowBackground(selected ? Color.WHITE : Color.TRANSPARENT));
            row.setTextColor(selected ? Color.BLACK : Color.WHITE);
            row.setOnFocusChangeListener((v, hasFocus) -> {
                row.setBackground(seasonRowBackground(selected
                        ? Color.WHITE
                        : (hasFocus ? Color.rgb(58, 64, 70) : Color.TRANSPARENT)));
                row.setTextColor(selected ? Color.BLACK : Color.WHITE);
            });
            // Picking a row dismisses the popup before switching the rail to that season.
            row.setOnClickListener(v -> {
                if (seasonPopup != null && seasonPopup.isShowing()) seasonPopup.dismiss();
                displayEpisodesForSeason(seasonNumber);
            });
            rows.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    rowHeight));
            seasonRows[i] = row;
        }
        panel.setBackground(seasonRowBackground(Color.rgb(23, 28, 35)));
        panel.setClipToOutline(true);

        int width = Math.round(200f * density);
        int height = visibleRows * rowHeight;
        // The popup is created focusable so D-pad input goes to its rows rather than the screen
        // behind it.
        seasonPopup = new PopupWindow(panel, width, height, true);
        seasonPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        seasonPopup.setOutsideTouchable(true);
        seasonPopup.setElevation(8f * density);
        // Returns focus to the season button on dismiss, unless the activity is finishing or
        // destroyed.
        seasonPopup.setOnDismissListener(() -> {
            if (!isFinishing() && !isDestroyed()) btnSeasonSelector.requestFocus();
        });
        seasonPopup.showAsDropDown(btnSeasonSelector, 0, Math.round(2f * density));

        // Focuses the selected season, or the first row if it is missing. The scroll makes that
        // row the last visible one. Example: index 6 with 5 visible rows scrolls to row 2.
        final int initialFocus = selectedIndex >= 0 ? selectedIndex : 0;
        // Posted so scrolling and focus run after the popup has been laid out.
        panel.post(() -> {
            int firstVisible = Math.max(0, initialFocus - visibleRows + 1);
            panel.scrollTo(0, firstVisible * rowHeight);
            seasonRows[initialFocus].requestFocus();
        });
    }

    /**
     * Builds a filled shape with corners rounded by 12 dp, used for both the rows and the panel.
     */
    private GradientDrawable seasonRowBackground(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(12f * getResources().getDisplayMetrics().density);
        return background;
    }

    /**
     * Records the season even when there is no index. If the same season is already shown with the
     * same episode count, the rail is refreshed in place rather than replaced.
     */
    private void displayEpisodesForSeason(int seasonNumber) {
        selectedSeason = seasonNumber;
        if (seasonIndex == null) return;
        List<Models.VideoRef> eps = seasonIndex.getEpisodes(seasonNumber);
        btnSeasonSelector.setVisibility(View.VISIBLE);
        btnSeasonSelector.setText(getString(R.string.season_selector, seasonNumber));
        textEpisodeCount.setVisibility(View.VISIBLE);
        // Uses the plurals resource so the count text agrees with the number of episodes.
        textEpisodeCount.setText(getResources().getQuantityString(R.plurals.episode_count, eps.size(), eps.size()));
        boolean sameRail = seasonNumber == displayedSeason && episodeAdapter.getItemCount() == eps.size();
        if (sameRail) {
            episodeAdapter.refresh();
        } else {
            episodeAdapter.setEpisodes(eps);
            displayedSeason = seasonNumber;
        }
    }

    /**
     * Writes a progress entry with the start position, duration 0 and display fields before
     * playback or the chooser opens. This entry is what the progress store and listener see.
     */
    private void prepareVodProgressMetadata(Models.VideoRef episodeRef, final long startPositionMs) {
        String posterUrl = currentMeta != null ? currentMeta.getPoster() : null;
        String videoId;
        String displayTitle;
        String displaySubtitle;
        String displayThumbnail;

        // A null episode or one with an empty video id is treated as the movie, keyed by the
        // content id.
        if (episodeRef == null || episodeRef.getVideoId().isEmpty()) {
            videoId = contentRef != null ? contentRef.getId() : "";
            displayTitle = currentMeta != null ? currentMeta.getName() : "Filme";
            displaySubtitle = currentMeta != null ? currentMeta.getReleaseInfo() : "";
            displayThumbnail = currentMeta != null ? currentMeta.getBackground() : null;
            if (displayThumbnail == null || displayThumbnail.trim().isEmpty()) {
                displayThumbnail = posterUrl;
            }
        } else {
            videoId = episodeRef.getVideoId();
            displayTitle = currentMeta != null ? currentMeta.getName() : (episodeRef.getTitle() != null ? episodeRef.getTitle() : "Série");
            // Builds the episode code. Example: season 2, episode 5 gives "T2 · E5". With no
            // season it starts with " · E5" and is trimmed to "E5".
            String epCode = (episodeRef.getSeason() != null ? "T" + episodeRef.getSeason() : "")
                    + (episodeRef.getEpisode() != null ? " · E" + episodeRef.getEpisode() : "");
            if (epCode.startsWith(" · ")) {
                epCode = epCode.substring(3);
            }
            String epTitle = episodeRef.getTitle();
            // A title equal to "Episódio N" for the same number is skipped as redundant. Example:
            // "Pilot" gives "T2 · E5 · Pilot", while "Episódio 5" gives just "T2 · E5".
            if (epTitle != null && !epTitle.trim().isEmpty() && !epTitle.trim().equalsIgnoreCase("Episódio " + episodeRef.getEpisode())) {
                displaySubtitle = epCode.isEmpty() ? epTitle.trim() : epCode + " · " + epTitle.trim();
            } else {
                displaySubtitle = epCode;
            }

            // Thumbnail fallback order is episode thumbnail, then series background, then poster.
            displayThumbnail = episodeRef.getThumbnail();
            if (displayThumbnail == null || displayThumbnail.trim().isEmpty()) {
                displayThumbnail = currentMeta != null ? currentMeta.getBackground() : null;
            }
            if (displayThumbnail == null || displayThumbnail.trim().isEmpty()) {
                displayThumbnail = posterUrl;
            }
        }

        // A failed write is ignored, so playback or the chooser still proceeds.
        try {
            progressStore.saveProgress(contentRef, videoId, startPositionMs, 0, displayTitle, displaySubtitle, displayThumbnail, posterUrl);
        } catch (IOException ignored) {
        }
    }

    /**
     * Saves the movie's progress entry, then lets the user pick a source in the dialog at the
     * given position.
     */
    private void openSourceChooserForMovie(final long resumePositionMs) {
        prepareVodProgressMetadata(null, resumePositionMs);
        SourceChooserDialog dialog = new SourceChooserDialog(this, contentRef, null, resumePositionMs, repository);
        dialog.show();
    }

    /**
     * Starts at the episode's saved position unless that entry is missing or completed, in which
     * case it starts at 0.
     */
    private void openSourceChooserForEpisode(Models.VideoRef episode) {
        long episodeResumePosition = 0;
        Models.VodProgress epProg = progressStore.getProgress(contentRef, episode.getVideoId());
        if (epProg != null && !epProg.isCompleted()) {
            episodeResumePosition = epProg.getPositionMs();
        }
        prepareVodProgressMetadata(episode, episodeResumePosition);
        SourceChooserDialog dialog = new SourceChooserDialog(this, contentRef, episode, episodeResumePosition, repository);
        dialog.show();
    }

    /**
     * Plays the movie through automatic source selection, or through the chooser when auto-select
     * is off.
     */
    private void playMovie(final long startPositionMs) {
        PlaybackPrefsStore prefs = PlaybackPrefsStore.getInstance(this);
        if (!prefs.isAutoSelect()) {
            openSourceChooserForMovie(startPositionMs);
            return;
        }
        startAutoSourceSelection(null, startPositionMs);
    }

    /**
     * Fetches streams for the movie or episode and probes them for a source, showing the progress
     * overlay meanwhile. An empty result or a probe error falls back to the chooser, and a
     * selected source goes straight to the player.
     */
    private void startAutoSourceSelection(final Models.VideoRef episode, final long startPositionMs) {
        // Cancels any running selection first, so only one can launch the player.
        cancelAutoSourceProbe();
        autoProbeToken = new CancellationToken();
        final CancellationToken token = autoProbeToken;
        if (layoutAutoSourceProgress != null) layoutAutoSourceProgress.setVisibility(View.VISIBLE);

        // An episode with an empty video id falls back to the content id, matching the movie key
        // used elsewhere.
        String effectiveVideoId = episode != null && !episode.getVideoId().isEmpty()
                ? episode.getVideoId()
                : (contentRef != null ? contentRef.getId() : "");

        repository.getStreamsAsync(contentRef, effectiveVideoId, token, new AddonCallback<List<Models.StreamSource>>() {
            @Override
            public void onResult(AddonResult<List<Models.StreamSource>> result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed() || token.isCancelled()) return;
                        // A failed or empty stream list hides the overlay and falls back to the
                        // chooser. For episodes the chooser recomputes the start position itself.
                        if (result == null || !result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
                            cancelAutoSourceProbe();
                            if (episode != null) {
                                openSourceChooserForEpisode(episode);
                            } else {
                                openSourceChooserForMovie(startPositionMs);
                            }
                            return;
                        }
                        List<Models.StreamSource> streams = result.getData();
                        SourceProbe.selectBestSourceAsync(VodDetailsActivity.this, contentRef, effectiveVideoId, streams, PlaybackPrefsStore.getInstance(VodDetailsActivity.this), token, new SourceProbe.ProbeCallback() {
                            @Override
                            public void onSourceSelected(final Models.StreamSource source, final String fallbackNotice) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because Back or onDestroy may cancel the
                                        // token while the probe is running.
                                        if (isFinishing() || isDestroyed() || token.isCancelled()) return;
                                        // Hides the overlay and clears the token before the player
                                        // starts.
                                        cancelAutoSourceProbe();
                                        if (fallbackNotice != null && !fallbackNotice.trim().isEmpty()) {
                                            Toast.makeText(VodDetailsActivity.this, fallbackNotice, Toast.LENGTH_LONG).show();
                                        }
                                        launchPlayer(episode, source, startPositionMs);
                                    }
                                });
                            }

                            // A probe error is shown as a toast before falling back to the
                            // chooser.
                            @Override
                            public void onError(final String message) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() || isDestroyed() || token.isCancelled()) return;
                                        cancelAutoSourceProbe();
                                        Toast.makeText(VodDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                                        if (episode != null) {
                                            openSourceChooserForEpisode(episode);
                                        } else {
                                            openSourceChooserForMovie(startPositionMs);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Saves the progress entry, then builds the same title, subtitle and thumbnail as
     * prepareVodProgressMetadata, plus the logo, for the player intent.
     */
    private void launchPlayer(Models.VideoRef episodeRef, Models.StreamSource source, long startPositionMs) {
        prepareVodProgressMetadata(episodeRef, startPositionMs);

        String posterUrl = currentMeta != null ? currentMeta.getPoster() : null;
        String logoUrl = currentMeta != null ? currentMeta.getLogo() : null;
        String displayTitle;
        String displaySubtitle;
        String displayThumbnail;

        if (episodeRef == null || episodeRef.getVideoId().isEmpty()) {
            displayTitle = currentMeta != null ? currentMeta.getName() : "Filme";
            displaySubtitle = currentMeta != null ? currentMeta.getReleaseInfo() : "";
            displayThumbnail = currentMeta != null ? currentMeta.getBackground() : null;
            if (displayThumbnail == null || displayThumbnail.trim().isEmpty()) {
                displayThumbnail = posterUrl;
            }
        } else {
            displayTitle = currentMeta != null ? currentMeta.getName() : (episodeRef.getTitle() != null ? episodeRef.getTitle() : "Série");
            String epCode = (episodeRef.getSeason() != null ? "T" + episodeRef.getSeason() : "")
                    + (episodeRef.getEpisode() != null ? " · E" + episodeRef.getEpisode() : "");
            if (epCode.startsWith(" · ")) {
                epCode = epCode.substring(3);
            }
            String epTitle = episodeRef.getTitle();
            if (epTitle != null && !epTitle.trim().isEmpty() && !epTitle.trim().equalsIgnoreCase("Episódio " + episodeRef.getEpisode())) {
                displaySubtitle = epCode.isEmpty() ? epTitle.trim() : epCode + " · " + epTitle.trim();
            } else {
                displaySubtitle = epCode;
            }

            displayThumbnail = episodeRef.getThumbnail();
            if (displayThumbnail == null || displayThumbnail.trim().isEmpty()) {
                displayThumbnail = currentMeta != null ? currentMeta.getBackground() : null;
            }
            if (displayThumbnail == null || displayThumbnail.trim().isEmpty()) {
                displayThumbnail = posterUrl;
            }
        }

        // Every launch uses VOD mode with the given start position. A null episode means the
        // movie.
        Models.PlaybackRequest req = new Models.PlaybackRequest(contentRef, episodeRef, source, Models.PlaybackMode.VOD, startPositionMs);
        Intent intent = new Intent(this, PlayerActivity.class);
        if (displayTitle != null) {
            intent.putExtra("extra_vod_title", displayTitle);
        }
        if (displaySubtitle != null) {
            intent.putExtra("extra_vod_subtitle", displaySubtitle);
        }
        if (displayThumbnail != null) {
            intent.putExtra("extra_vod_thumbnail_url", displayThumbnail);
        }
        if (posterUrl != null) {
            intent.putExtra("extra_vod_poster_url", posterUrl);
        }
        if (logoUrl != null) {
            intent.putExtra("extra_vod_logo_url", logoUrl);
        }
        // Stores the JSON form under playback_request. If serialization throws, the request object
        // goes under that key instead. The serializable copy is always added under its own key.
        try {
            intent.putExtra("playback_request", req.toJson().toString());
        } catch (Exception e) {
            intent.putExtra("playback_request", req);
        }
        intent.putExtra("playback_request_serializable", req);
        startActivity(intent);
    }

    /**
     * Safe to call repeatedly: it cancels and clears the token only when present, and always hides
     * the overlay.
     */
    private void cancelAutoSourceProbe() {
        if (autoProbeToken != null) {
            autoProbeToken.cancel();
            autoProbeToken = null;
        }
        if (layoutAutoSourceProgress != null) layoutAutoSourceProgress.setVisibility(View.GONE);
    }

    /**
     * While auto-selection is showing its overlay, Back cancels it and keeps the user on this
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (layoutAutoSourceProgress != null && layoutAutoSourceProgress.getVisibility() == View.VISIBLE) {
            cancelAutoSourceProbe();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Dismisses the popup, unregisters the listener and cancels all three tokens, so pending
     * callbacks return early.
     */
    @Override
    protected void onDestroy() {
        if (seasonPopup != null && seasonPopup.isShowing()) seasonPopup.dismiss();
        if (progressStore != null) progressStore.removeListener(progressListener);
        cancelToken.cancel();
        if (relatedToken != null) relatedToken.cancel();
        cancelAutoSourceProbe();
        super.onDestroy();
    }
}
