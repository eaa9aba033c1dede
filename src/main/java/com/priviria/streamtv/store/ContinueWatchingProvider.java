/*
 * Serves progress records from VodProgressStore as read-only rows shaped like watch-next programs.
 * query reads all recent progress, drops records that isPublishable rejects, and derives each row
 * id with makeKey and generateStableId. When the URI carries an id, it keeps only the matching
 * row, then fills just the requested columns in order. onCreate registers a store listener so that
 * each progress change fires a ContentResolver notification on CONTENT_URI, and shutdown removes
 * that listener. Every write-style entry point throws.
 */
package com.priviria.streamtv.store;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.model.VodIdHelper;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Minimal read-only ContentProvider that exposes our local recent watch history
 * as TvContract.WatchNextPrograms rows for the Continue Watching row.
 */
public final class ContinueWatchingProvider extends ContentProvider {

    private static final String TAG = "ContinueWatchingProv";

    public static final Uri CONTENT_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + ContinueWatchingContract.AUTHORITY
                    + "/" + ContinueWatchingContract.PATH_PROGRAMS);

    private static final int MATCH_PROGRAMS = 1;
    private static final int MATCH_PROGRAM_ID = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(ContinueWatchingContract.AUTHORITY,
                ContinueWatchingContract.PATH_PROGRAMS, MATCH_PROGRAMS);
        // "/#" matches only a numeric last segment. A URI like programs/abc gives NO_MATCH, and
        // query then throws IllegalArgumentException.
        URI_MATCHER.addURI(ContinueWatchingContract.AUTHORITY,
                ContinueWatchingContract.PATH_PROGRAMS + "/#", MATCH_PROGRAM_ID);
    }

    /**
     * The listener ignores its arguments. Any single progress change notifies the whole directory
     * URI rather than one item.
     */
    private final VodProgressStore.Listener progressListener = new VodProgressStore.Listener() {
        @Override
        public void onProgressChanged(Models.ContentRef contentRef, String videoId, Models.VodProgress progress) {
            ContinueWatchingProvider.this.notifyChange();
        }
    };

    @Override
    public boolean onCreate() {
        // getContext can be null. In that case the listener is never registered and the store
        // sends no change notifications.
        Context ctx = getContext();
        if (ctx != null) {
            VodProgressStore.getInstance(ctx.getApplicationContext()).addListener(progressListener);
        }
        return true;
    }

    @Override
    public void shutdown() {

        Context ctx = getContext();
        if (ctx != null) {
            // Removes the same listener instance that onCreate added, before the base class shuts
            // down.
            VodProgressStore.getInstance(ctx.getApplicationContext()).removeListener(progressListener);
        }
        super.shutdown();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Context ctx = getContext();
        // With no context there is no store to read, so the query returns null instead of an empty
        // cursor.
        if (ctx == null) return null;
        int match = URI_MATCHER.match(uri);
        if (match != MATCH_PROGRAMS && match != MATCH_PROGRAM_ID) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // targetId is null for the directory URI. For programs/42 it is 42, and only the row whose
        // computed id equals 42 is kept.
        Long targetId = match == MATCH_PROGRAM_ID ? ContentUris.parseId(uri) : null;

        // A null or empty projection falls back to the contract default. Otherwise the cursor has
        // exactly the caller's columns, in the caller's order.
        String[] cols = projection != null && projection.length > 0
                ? projection : ContinueWatchingContract.DEFAULT_PROJECTION;
        MatrixCursor cursor = new MatrixCursor(cols);

        VodProgressStore store = VodProgressStore.getInstance(ctx.getApplicationContext());
        // selection, selectionArgs and sortOrder are not applied. Rows come out in the order
        // getAllRecentProgress returns them, minus those that are filtered out.
        List<Models.VodProgress> rows = store.getAllRecentProgress();
        String pkg = ctx.getPackageName();

        for (Models.VodProgress p : rows) {
            if (!ContinueWatchingContract.isPublishable(p)) continue;
            String key = ContinueWatchingContract.makeKey(p.getContentRef(), p.getVideoId());
            // The id is recomputed on every query from the reference path and video id. An item
            // URI built from an earlier result therefore finds the same record again.
            long id = ContinueWatchingContract.generateStableId(key);

            // targetId is unboxed for the comparison, so ids are compared by value, not by Long
            // identity.
            if (targetId != null && targetId != id) continue;

            String intentUri = buildIntentUri(pkg, p);
            // A record whose intent cannot be built is left out entirely rather than shown without
            // a launch action.
            if (intentUri == null) continue;

            // Season and episode stay null when parsing returns null or yields no number. Those
            // columns are then written as null.
            VodIdHelper.ParsedId parsed =
                    VodIdHelper.parse(p.getVideoId(), p.getContentRef().getId());

            String season = parsed != null && parsed.getSeason() != null
                    ? String.valueOf(parsed.getSeason()) : null;
            String episode = parsed != null && parsed.getEpisode() != null
                    ? String.valueOf(parsed.getEpisode()) : null;

            // Each image column falls back to the other URL. When only a poster URL exists, both
            // thumbnail_uri and poster_art_uri carry the poster.
            String thumbnailUri = (p.getThumbnailUrl() != null && !p.getThumbnailUrl().isEmpty())
                    ? p.getThumbnailUrl() : p.getPosterUrl();
            String posterArtUri = (p.getPosterUrl() != null && !p.getPosterUrl().isEmpty())
                    ? p.getPosterUrl() : p.getThumbnailUrl();

            MatrixCursor.RowBuilder row = cursor.newRow();
            // Exactly one value is added per requested column. An unknown column name gets null,
            // which keeps the row width equal to the cursor's column count.
            for (String col : cols) {
                switch (col) {
                    case ContinueWatchingContract.COLUMN_ID:
                        row.add(id);
                        break;
                    case ContinueWatchingContract.COLUMN_PACKAGE_NAME:
                        row.add(pkg);
                        break;
                    case ContinueWatchingContract.COLUMN_TITLE:
                        row.add(p.getTitle());
                        break;
                    case ContinueWatchingContract.COLUMN_SHORT_DESCRIPTION:
                        row.add(p.getSubtitle());
                        break;
                    case ContinueWatchingContract.COLUMN_SEASON_DISPLAY_NUMBER:
                        row.add(season);
                        break;
                    case ContinueWatchingContract.COLUMN_EPISODE_DISPLAY_NUMBER:
                        row.add(episode);
                        break;
                    case ContinueWatchingContract.COLUMN_DURATION_MILLIS:
                        row.add(p.getDurationMs());
                        break;
                    case ContinueWatchingContract.COLUMN_LAST_PLAYBACK_POSITION_MILLIS:
                        row.add(p.getPositionMs());
                        break;
                    case ContinueWatchingContract.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS:
                        row.add(p.getUpdatedAtMs());
                        break;
                    case ContinueWatchingContract.COLUMN_THUMBNAIL_URI:
                        row.add(thumbnailUri);
                        break;
                    case ContinueWatchingContract.COLUMN_POSTER_ART_URI:
                        row.add(posterArtUri);
                        break;
                    case ContinueWatchingContract.COLUMN_INTENT_URI:
                        row.add(intentUri);
                        break;
                    case ContinueWatchingContract.COLUMN_WATCH_NEXT_TYPE:
                        row.add(TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
                        break;
                    case ContinueWatchingContract.COLUMN_BROWSABLE:
                        row.add(1);
                        break;
                    case ContinueWatchingContract.COLUMN_WEIGHT:
                        row.add(0L);
                        break;
                    // These two names get the raw key string rather than the numeric id, and only
                    // when the caller requests them.
                    case "internal_provider_id":
                    case "content_id":
                        row.add(key);
                        break;
                    default:
                        row.add(null);
                        break;
                }
            }
        }

        ContentResolver cr = ctx.getContentResolver();
        if (cr != null) {
            // The cursor observes the URI it was queried with, so callers holding it can react to
            // changes.
            cursor.setNotificationUri(cr, uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case MATCH_PROGRAMS:
                // The directory URI and the numeric item URI get distinct MIME types, and an
                // unmatched URI gets null.
                return "vnd.android.cursor.dir/vnd.dev.tvhome.continuewatching.program";
            case MATCH_PROGRAM_ID:
                return "vnd.android.cursor.item/vnd.dev.tvhome.continuewatching.program";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // All mutating calls throw. The only data source is VodProgressStore.
        throw new UnsupportedOperationException("Insert is not supported: read-only history provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update is not supported: read-only history provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete is not supported: read-only history provider");
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        throw new UnsupportedOperationException("Bulk insert is not supported: read-only history provider");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        throw new UnsupportedOperationException("Call is not supported: read-only history provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // openFile reports FileNotFoundException, the checked exception its signature declares.
        throw new FileNotFoundException("openFile is not supported: read-only history provider");
    }

    private void notifyChange() {
        Context ctx = getContext();
        if (ctx == null) return;
        // Any failure while notifying is logged and swallowed, so a progress listener callback
        // never throws back into the store.
        try {
            ContentResolver cr = ctx.getContentResolver();
            if (cr != null) {
                cr.notifyChange(CONTENT_URI, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to notify change for " + CONTENT_URI, e);
        }
    }

    /**
     * Public and static so it can be called without a provider instance. It returns null when the
     * record or its reference is null, or when encoding the reference as JSON fails. The result is
     * an intent: URI carrying the OPEN_VOD action, the package (falling back to a fixed name when
     * null), and the reference JSON as an extra.
     */
    public static String buildIntentUri(String packageName, Models.VodProgress p) {
        Models.ContentRef contentRef = p != null ? p.getContentRef() : null;
        if (contentRef == null) {
            return null;
        }
        try {
            String refJson = contentRef.toJson().toString();
            return new Intent("com.priviria.streamtv.action.OPEN_VOD")
                    .setPackage(packageName != null ? packageName : "com.priviria.streamtv")
                    .putExtra("extra_content_ref_json", refJson)
                    .toUri(Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            Log.w(TAG, "Failed to encode ContentRef JSON", e);
            return null;
        }
    }
}
