/*
 * Runs the startup fetches for live TV and for one movie catalog in the background, then publishes
 * their results as snapshots that other screens can read. A single instance per process is created
 * lazily. start queues fetches for live categories, live channels and the first movie catalog on a
 * three-thread pool, and each result is posted to the main thread. The two live results are paired
 * into one LiveSnapshot once both arrive, and the movie result becomes one MovieSnapshot. Each
 * snapshot is set at most once, bumps its revision and notifies listeners. invalidate cancels all
 * fetches and clears state for good, after which start does nothing and the getters return null.
 */
package com.priviria.streamtv.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.priviria.streamtv.addons.AddonException;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.AddonStore;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the initial live-TV and movie content immediately during startup.
 * For movies, only the first movie catalog is preloaded.
 */
public final class StartupContentPreloader {

    /**
     * Called on the main thread each time a live or movie snapshot is first published.
     */
    public interface Listener {
        void onSnapshotUpdated();
    }

    private static final Object S_LOCK = new Object();
    /**
     * Volatile, so the double-checked lock in getInstance sees a fully built instance.
     */
    private static volatile StartupContentPreloader sInstance;

    /**
     * Holds the live categories result and the live channels result together, tagged with the
     * revision they were published under.
     */
    public static final class LiveSnapshot {
        private final AddonResult<List<String>> categoriesResult;
        private final AddonResult<List<Models.Channel>> channelsResult;
        private final long revision;

        /**
         * The revision defaults to 0 here; the preloader numbers its own snapshots from 1.
         */
        public LiveSnapshot(AddonResult<List<String>> categoriesResult, AddonResult<List<Models.Channel>> channelsResult) {
            this(categoriesResult, channelsResult, 0L);
        }

        public LiveSnapshot(AddonResult<List<String>> categoriesResult, AddonResult<List<Models.Channel>> channelsResult, long revision) {
            this.categoriesResult = categoriesResult;
            this.channelsResult = channelsResult;
            this.revision = revision;
        }

        public long getRevision() {
            return revision;
        }

        public AddonResult<List<String>> getCategoriesResult() {
            return categoriesResult;
        }

        public AddonResult<List<Models.Channel>> getChannelsResult() {
            return channelsResult;
        }

        /**
         * Terminal once both results are present, and the preloader only builds a snapshot when
         * that holds.
         */
        public boolean isTerminal() {
            return categoriesResult != null && channelsResult != null;
        }
    }

    /**
     * Holds the result of the first movie catalog with the addon and catalog it came from; owner
     * and catalog are null when no movie catalog exists.
     */
    public static final class MovieSnapshot {
        private final Models.AddonDescriptor owner;
        private final Models.CatalogDescriptor catalog;
        private final AddonResult<List<Models.CatalogItem>> itemsResult;
        private final long revision;

        public MovieSnapshot(Models.AddonDescriptor owner,
                             Models.CatalogDescriptor catalog,
                             AddonResult<List<Models.CatalogItem>> itemsResult) {
            this(owner, catalog, itemsResult, 0L);
        }

        public MovieSnapshot(Models.AddonDescriptor owner,
                             Models.CatalogDescriptor catalog,
                             AddonResult<List<Models.CatalogItem>> itemsResult,
                             long revision) {
            this.owner = owner;
            this.catalog = catalog;
            this.itemsResult = itemsResult;
            this.revision = revision;
        }

        public long getRevision() {
            return revision;
        }

        public Models.AddonDescriptor getOwner() {
            return owner;
        }

        public Models.CatalogDescriptor getCatalog() {
            return catalog;
        }

        public AddonResult<List<Models.CatalogItem>> getItemsResult() {
            return itemsResult;
        }

        /**
         * Terminal as soon as a result is set, even a failure or an empty result.
         */
        public boolean isTerminal() {
            return itemsResult != null;
        }
    }

    private final Context appContext;
    private final AddonStore addonStore;
    private final AddonRepository repository;
    private final Handler mainHandler;
    private final ExecutorService executor;

    /**
     * started lets start run only once; invalidated is one-way, since nothing here sets it back to
     * false.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean invalidated = new AtomicBoolean(false);
    /**
     * Copy-on-write lets notifyListeners iterate while listeners are added or removed, e.g. the
     * splash removing its listener in onDestroy.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Each fetch checks only its own token; invalidate cancels all three.
     */
    private final CancellationToken liveCategoriesToken = new CancellationToken();
    private final CancellationToken liveChannelsToken = new CancellationToken();
    private final CancellationToken movieToken = new CancellationToken();

    /**
     * Volatile, so the unlocked getters see the latest values; every write happens under the
     * instance lock.
     */
    private volatile LiveSnapshot liveSnapshot;
    private volatile MovieSnapshot movieSnapshot;
    private volatile Models.CatalogDescriptor targetMovieCatalog;
    private volatile Models.AddonDescriptor targetMovieOwner;

    /**
     * Partial live results guarded by the instance lock; each one waits here until its partner
     * arrives and the pair becomes a LiveSnapshot.
     */
    private AddonResult<List<String>> liveCategoriesResult;
    private AddonResult<List<Models.Channel>> liveChannelsResult;
    /**
     * Bumped on each snapshot publish and on invalidate; e.g. the first live snapshot gets
     * revision 1, and a later invalidate moves the counter to 2, so a caller holding 1 sees a
     * change.
     */
    private long liveSnapshotRevision = 0;
    private long movieSnapshotRevision = 0;

    private StartupContentPreloader(Context appContext) {
        // Only the application context is kept, so the singleton holds no activity.
        this.appContext = appContext.getApplicationContext();
        this.addonStore = AddonStore.getInstance(this.appContext);
        this.repository = new AddonRepository(this.appContext);
        this.repository.bindStore(this.addonStore);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Three threads for the three startup fetches, so they can run at the same time; threads
        // get a running number in their name and are marked daemon.
        this.executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
            private int counter = 0;
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StreamTV-Preload-" + (++counter));
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Double-checked locking: only the first caller's context builds the instance, and contexts
     * passed later are ignored.
     */
    public static StartupContentPreloader getInstance(Context context) {
        if (sInstance == null) {
            synchronized (S_LOCK) {
                if (sInstance == null) {
                    sInstance = new StartupContentPreloader(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public void start() {
        // After invalidate, start never runs again on this instance.
        if (invalidated.get()) {
            return;
        }
        // compareAndSet lets only the first call through, even when callers are on different
        // threads.
        if (!started.compareAndSet(false, true)) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked before the fetch to skip the work, and again after it so a result that
                // finished after cancellation is not posted.
                if (invalidated.get() || liveCategoriesToken.isCancelled()) return;
                AddonResult<List<String>> result;
                try {
                    result = repository.getLiveCategories(liveCategoriesToken);
                } catch (Throwable t) {
                    // Any throwable becomes a failure result, so this half of the live pair still
                    // completes and a snapshot can still be published; the other two fetches do
                    // the same.
                    result = AddonResult.failure("preloader", new AddonException("preloader", t.getMessage() != null ? t.getMessage() : "Erro categorias"));
                }
                final AddonResult<List<String>> res = result;
                if (invalidated.get() || liveCategoriesToken.isCancelled()) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLiveCategoriesLoaded(res);
                    }
                });
            }
        });

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (invalidated.get() || liveChannelsToken.isCancelled()) return;
                AddonResult<List<Models.Channel>> result;
                try {
                    result = repository.getLiveChannels(null, liveChannelsToken);
                } catch (Throwable t) {
                    result = AddonResult.failure("preloader", new AddonException("preloader", t.getMessage() != null ? t.getMessage() : "Erro canais"));
                }
                final AddonResult<List<Models.Channel>> res = result;
                if (invalidated.get() || liveChannelsToken.isCancelled()) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLiveChannelsLoaded(res);
                    }
                });
            }
        });

        // Movies: first catalog of type=movie only
        List<Models.CatalogDescriptor> movieCatalogs = repository.getVodCatalogs("movie");
        // The catalog list is read on the calling thread. If there is none, an empty result with
        // null owner and catalog is posted, so a MovieSnapshot still appears and the initial load
        // can complete.
        if (movieCatalogs.isEmpty()) {
            final AddonResult<List<Models.CatalogItem>> emptyRes = AddonResult.empty(
                    "none",
                    "Nenhum catálogo de filmes disponível nas extensões ativas.");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMovieLoaded(null, null, emptyRes);
                }
            });
        } else {
            final Models.CatalogDescriptor first = movieCatalogs.get(0);
            final Models.AddonDescriptor owner = repository.getAddonForCatalog(first);
            // The targets are set under the lock so invalidate cannot interleave; if it has
            // already run, the movie fetch is not queued, and the live tasks already queued stop
            // at their own checks.
            synchronized (this) {
                if (invalidated.get()) {
                    return;
                }
                targetMovieCatalog = first;
                targetMovieOwner = owner;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (invalidated.get() || movieToken.isCancelled()) return;
                    AddonResult<List<Models.CatalogItem>> result;
                    try {
                        result = repository.getCatalogItems(owner, first, "", "", 0, movieToken);
                    } catch (Throwable t) {
                        result = AddonResult.failure("preloader", new AddonException("preloader", t.getMessage() != null ? t.getMessage() : "Erro catálogo de filmes"));
                    }
                    final AddonResult<List<Models.CatalogItem>> res = result;
                    if (invalidated.get() || movieToken.isCancelled()) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMovieLoaded(owner, first, res);
                        }
                    });
                }
            });
        }
    }

    public void invalidate() {
        invalidated.set(true);
        liveCategoriesToken.cancel();
        liveChannelsToken.cancel();
        movieToken.cancel();
        // Drops every runnable this handler has posted but not yet run; messages sent through
        // other handlers are untouched.
        mainHandler.removeCallbacksAndMessages(null);

        synchronized (this) {
            liveSnapshot = null;
            movieSnapshot = null;
            targetMovieCatalog = null;
            targetMovieOwner = null;
            liveCategoriesResult = null;
            liveChannelsResult = null;
            // The revisions move forward while the snapshots are cleared, so revisions stored by
            // callers no longer match.
            liveSnapshotRevision += 1;
            movieSnapshotRevision += 1;
        }
    }

    public boolean isInvalidated() {
        return invalidated.get();
    }

    public synchronized long getLiveSnapshotRevision() {
        return liveSnapshotRevision;
    }

    public synchronized long getMovieSnapshotRevision() {
        return movieSnapshotRevision;
    }

    /**
     * Runs on the main thread from the posted runnable; the invalidated check drops a result whose
     * post got past removeCallbacksAndMessages.
     */
    private synchronized void onLiveCategoriesLoaded(AddonResult<List<String>> result) {
        if (invalidated.get()) {
            return;
        }
        liveCategoriesResult = result;
        checkLiveCompletion();
    }

    private synchronized void onLiveChannelsLoaded(AddonResult<List<Models.Channel>> result) {
        if (invalidated.get()) {
            return;
        }
        liveChannelsResult = result;
        checkLiveCompletion();
    }

    private synchronized void checkLiveCompletion() {
        if (invalidated.get()) {
            return;
        }
        // Publishes only when both halves exist and no snapshot is set yet; e.g. if channels
        // arrive first, their result is just stored, and the later categories result creates the
        // snapshot with the next revision.
        if (liveCategoriesResult != null && liveChannelsResult != null && liveSnapshot == null) {
            liveSnapshotRevision += 1;
            liveSnapshot = new LiveSnapshot(liveCategoriesResult, liveChannelsResult, liveSnapshotRevision);
            notifyListeners();
        }
    }

    private synchronized void onMovieLoaded(Models.AddonDescriptor owner,
                                            Models.CatalogDescriptor catalog,
                                            AddonResult<List<Models.CatalogItem>> result) {
        if (invalidated.get()) {
            return;
        }
        // The first movie result wins; any later call leaves the snapshot and the revision
        // unchanged.
        if (movieSnapshot == null) {
            movieSnapshotRevision += 1;
            movieSnapshot = new MovieSnapshot(owner, catalog, result, movieSnapshotRevision);
            notifyListeners();
        }
    }

    /**
     * Runs while the caller holds the instance lock, so listener code runs inside it; an exception
     * from one listener is swallowed so the rest are still called.
     */
    private void notifyListeners() {
        if (invalidated.get()) {
            return;
        }
        for (Listener listener : listeners) {
            try {
                listener.onSnapshotUpdated();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * True only after both snapshots exist; a failed or empty fetch still counts, because it still
     * produces a snapshot.
     */
    public boolean isInitialLoadComplete() {
        return !invalidated.get() && liveSnapshot != null && movieSnapshot != null;
    }

    public LiveSnapshot getLiveSnapshot() {
        return invalidated.get() ? null : liveSnapshot;
    }

    public MovieSnapshot getMovieSnapshot() {
        return invalidated.get() ? null : movieSnapshot;
    }

    /**
     * False before start, after the live snapshot exists, and after invalidate.
     */
    public boolean isLiveInProgress() {
        return !invalidated.get() && started.get() && liveSnapshot == null;
    }

    public boolean isMovieInProgress() {
        return !invalidated.get() && started.get() && movieSnapshot == null;
    }

    /**
     * Matches by id and type rather than by identity, so an equal descriptor from another list
     * also matches; two null ids compare equal.
     */
    public boolean isTargetMovieCatalog(Models.CatalogDescriptor catalog) {
        if (invalidated.get() || catalog == null || targetMovieCatalog == null) {
            return false;
        }
        return Objects.equals(targetMovieCatalog.getId(), catalog.getId())
                && Objects.equals(targetMovieCatalog.getType(), catalog.getType());
    }

    public Models.CatalogDescriptor getTargetMovieCatalog() {
        return invalidated.get() ? null : targetMovieCatalog;
    }

    public Models.AddonDescriptor getTargetMovieOwner() {
        return invalidated.get() ? null : targetMovieOwner;
    }

    public void addListener(Listener listener) {
        // Null listeners and listeners already registered (by equals) are ignored, so each
        // listener is called once per update.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
}
