/*
 * Mirrors recent playback progress into the Android TV Watch Next provider as continue-watching
 * programs. install creates one daemon worker thread and subscribes to progress changes, and every
 * change funnels through requestSync, which keeps at most one sync queued on that worker. A sync
 * reads the rows the provider returns keyed by internal provider id, updates or inserts up to ten
 * publishable progress entries, then deletes each previously read row whose key was not kept in
 * that pass. Each row carries an intent that reopens the content through ACTION_OPEN_VOD with the
 * serialized content reference.
 */
package com.priviria.streamtv.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;

import com.priviria.streamtv.model.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Publishes continue-watching entries to the system Watch Next provider.
 *
 * <p>{@link VodProgressStore} remains the source of truth; this publisher subscribes
 * to it and rewrites the app's own Watch Next programs to mirror its recent progress.
 */
public final class WatchNextPublisher {

    private static final String TAG = "WatchNextPublisher";
    /**
     * Counts only rows actually written; once ten succeed, later candidates are skipped and any
     * rows they already had are deleted in the cleanup pass.
     */
    private static final int MAX_PROGRAMS = 10;
    /** Extra carrying the serialized content reference in the open intent. */
    public static final String EXTRA_CONTENT_REF_JSON = "extra_content_ref_json";
    /** Action of the intent launched from a Watch Next program. */
    public static final String ACTION_OPEN_VOD =
            "com.priviria.streamtv.action.OPEN_VOD";

    private WatchNextPublisher() {
    }

    private static final Object LOCK = new Object();
    /**
     * True from the moment a sync is queued until the worker starts running it; while set, further
     * requests are dropped.
     */
    private static final AtomicBoolean PENDING = new AtomicBoolean(false);
    /**
     * Both fields are written only under LOCK, and executor is assigned once, by the first
     * install.
     */
    private static ExecutorService executor;
    private static boolean installed;

    /**
     * Only the first call does anything, because later calls return at the installed check; the
     * application context is kept so the worker and listener do not hold an Activity.
     */
    public static void install(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            if (installed) return;
            installed = true;
            // A single thread means syncs never overlap against the provider, and daemon status
            // keeps the worker from holding the process open.
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread worker = new Thread(runnable, "WatchNextPublisher");
                worker.setDaemon(true);
                return worker;
            });
        }
        VodProgressStore.getInstance(app).addListener(new VodProgressStore.Listener() {
            @Override
            public void onProgressChanged(Models.ContentRef ref, String videoId,
                    Models.VodProgress progress) {
                requestSync(app);
            }
        });
        // Initial pass so the provider matches the store's current state even before any progress
        // changes.
        requestSync(app);
    }

    /** Coalesces rapid progress changes into one background sync. */
    private static void requestSync(Context app) {
        // Coalescing: five progress changes arriving before the worker starts produce one sync,
        // since only the first flips the flag.
        if (!PENDING.compareAndSet(false, true)) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before syncing rather than after, so a change that lands mid-sync queues
                // another pass instead of being lost.
                PENDING.set(false);
                // Failures are logged and swallowed so the worker thread keeps serving later
                // requests.
                try {
                    sync(app);
                } catch (Exception ex) {
                    Log.w(TAG, "Watch Next sync failed: " + ex.getClass().getSimpleName()
                            + ": " + ex.getMessage());
                }
            }
        });
    }

    private static void sync(Context app) {
        ContentResolver resolver = app.getContentResolver();
        Map<String, Long> existing = queryExisting(resolver);

        List<Models.VodProgress> items =
                VodProgressStore.getInstance(app).getAllRecentProgress();

        Set<String> keep = new HashSet<>();
        int published = 0;
        for (Models.VodProgress progress : items) {
            // Checked before the publishable test, so unpublishable or failed items do not use up
            // the limit.
            if (published >= MAX_PROGRAMS) break;
            if (!isPublishable(progress)) continue;

            // A content path P and video id V give the key "P::V", which is also what
            // queryExisting reads back to match rows.
            String key = progress.getContentRef().toPath()
                    + "::" + progress.getVideoId();
            ContentValues values = buildValues(app, progress, key);
            // A reference that cannot be serialized is skipped, and because its key is not kept,
            // any row it already had is deleted below.
            if (values == null) continue;

            Long rowId = existing.get(key);
            if (rowId != null) {
                resolver.update(
                        ContentUris.withAppendedId(TvContract.WatchNextPrograms
                                .CONTENT_URI, rowId), values, null, null);
            } else {
                Uri inserted = resolver.insert(
                        TvContract.WatchNextPrograms.CONTENT_URI, values);
                // A rejected insert continues before keep and published, so it neither counts
                // toward the limit nor protects a row.
                if (inserted == null) {
                    // Provider rejected the row; skip this candidate.
                    Log.w(TAG, "Provider rejected program for "
                            + progress.getContentRef().getType());
                    continue;
                }
            }
            keep.add(key);
            published++;
        }

        // Remove programs that were not published in this pass.
        int removed = 0;
        // Deletes rows for items past the limit, unpublishable items, failed serializations and
        // progress no longer in the store.
        for (Map.Entry<String, Long> entry : existing.entrySet()) {
            if (!keep.contains(entry.getKey())) {
                resolver.delete(ContentUris.withAppendedId(
                        TvContract.WatchNextPrograms.CONTENT_URI,
                        entry.getValue()), null, null);
                removed++;
            }
        }
        Log.i(TAG, "Watch Next synced: published=" + published + " removed="
                + removed + " present=" + queryExisting(resolver).size());
    }

    private static boolean isPublishable(Models.VodProgress progress) {
        return ContinueWatchingContract.isPublishable(progress);
    }

    /**
     * Returns internal provider id to row _ID; rows without that id are never matched, so sync
     * neither updates nor deletes them, and with duplicate keys the row read last wins.
     */
    private static Map<String, Long> queryExisting(ContentResolver resolver) {
        Map<String, Long> byKey = new HashMap<>();
        String[] projection = new String[]{
                TvContract.WatchNextPrograms._ID,
                TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID
        };
        try (Cursor cursor = resolver.query(TvContract.WatchNextPrograms.CONTENT_URI,
                projection, null, null, null)) {
            // With no cursor the map is empty, so the sync inserts every candidate and deletes
            // nothing.
            if (cursor == null) return byKey;
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is _ID, 1 is the internal provider
                // id.
                String key = cursor.getString(1);
                if (key != null) {
                    byKey.put(key, cursor.getLong(0));
                }
            }
        }
        return byKey;
    }

    private static ContentValues buildValues(Context app, Models.VodProgress progress,
            String key) {
        String refJson;
        try {
            refJson = progress.getContentRef().toJson().toString();
        } catch (Exception ex) {
            return null;
        }

        Intent open = new Intent(ACTION_OPEN_VOD)
                .setPackage(app.getPackageName())
                .putExtra(EXTRA_CONTENT_REF_JSON, refJson);

        // Any type other than "movie", compared ignoring case, is published as a TV episode.
        boolean isMovie = "movie".equalsIgnoreCase(progress.getContentRef().getType());
        // The thumbnail is preferred; when both it and the poster are null or empty, no poster
        // columns are written.
        String artwork = firstNonEmpty(progress.getThumbnailUrl(), progress.getPosterUrl());

        ContentValues values = new ContentValues();
        values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, key);
        values.put(TvContract.WatchNextPrograms.COLUMN_CONTENT_ID, key);
        values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, isMovie
                ? TvContract.WatchNextPrograms.TYPE_MOVIE
                : TvContract.WatchNextPrograms.TYPE_TV_EPISODE);
        values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
                TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
        values.put(TvContract.WatchNextPrograms
                .COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, progress.getUpdatedAtMs());
        values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, progress.getTitle());
        if (progress.getSubtitle() != null && !progress.getSubtitle().isEmpty()) {
            values.put(TvContract.WatchNextPrograms
                    .COLUMN_SHORT_DESCRIPTION, progress.getSubtitle());
        }
        if (artwork != null) {
            values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, artwork);
            values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
                    TvContract.WatchNextPrograms.ASPECT_RATIO_16_9);
        }
        // Clamped before the int cast so large values do not wrap: 3,000,000,000 ms becomes
        // 2,147,483,647; negative values pass through unchanged.
        values.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS,
                (int) Math.min(progress.getDurationMs(), Integer.MAX_VALUE));
        values.put(TvContract.WatchNextPrograms
                .COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
                (int) Math.min(progress.getPositionMs(), Integer.MAX_VALUE));
        values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI,
                open.toUri(Intent.URI_INTENT_SCHEME));
        return values;
    }

    /**
     * Returns the first argument that is neither null nor empty, otherwise null.
     */
    private static String firstNonEmpty(String first, String second) {
        if (first != null && !first.isEmpty()) return first;
        if (second != null && !second.isEmpty()) return second;
        return null;
    }
}
