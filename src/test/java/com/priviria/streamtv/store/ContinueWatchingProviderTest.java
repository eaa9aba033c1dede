/*
 * Queries the app's continue-watching content provider through the ContentResolver, as another app
 * would, after saving three progress records in VodProgressStore. The provider builds rows with
 * the contract's default columns from the publishable records, newest first. It answers a single
 * row by its stable id and fills a requested projection by column name. It refuses every write and
 * every unknown path.
 */
package com.priviria.streamtv.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.priviria.streamtv.model.Models;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What another app reads from the continue-watching provider, which Device creates at start. */
@RunWith(RobolectricTestRunner.class)
public class ContinueWatchingProviderTest {

    /**
     * The rows table of the provider; appending a numeric id to it addresses one program.
     */
    private static final Uri PROGRAMS = Uri.parse("content://com.priviria.streamtv.continuewatching/programs");
    private static final Models.ContentRef MOVIE = Models.ContentRef.of("imdb", "movie", "tt9900008");
    private static final Models.ContentRef SERIES = Models.ContentRef.of("imdb", "series", "tt9900101");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void watchedPartOfSomeTitles() throws Exception {
        // Uses the shared instance, which the provider answers from, rather than a separate store.
        VodProgressStore store = VodProgressStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveProgress(MOVIE, "tt9900008", 600_000, 7_080_000, "Operação Tempestade", null, null, "http://img/p.png");
        // The pause gives the series a later save time, so it is listed before the movie.
        Thread.sleep(5);
        store.saveProgress(SERIES, "tt9900101:1:2", 300_000, 3_000_000, "Vale dos Ecos", "T1 · E2",
                "http://img/e2.png", null);
        // No title to show yet: not offered.
        store.saveProgress(Models.ContentRef.of("imdb", "movie", "tt9900003"), "tt9900003", 60_000, 7_000_000);
    }

    @Test
    public void answersWithPublishableProgressAndRefusesWrites() throws Exception {
        long seriesId;
        try (Cursor rows = resolver.query(PROGRAMS, null, null, null, null)) {
            assertArrayEquals(ContinueWatchingContract.DEFAULT_PROJECTION, rows.getColumnNames());
            // Only two rows: the untitled movie is left out.
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("Vale dos Ecos", rows.getString(rows.getColumnIndexOrThrow("title")));
            assertEquals("1", rows.getString(rows.getColumnIndexOrThrow("season_display_number")));
            assertEquals("2", rows.getString(rows.getColumnIndexOrThrow("episode_display_number")));
            assertEquals(300_000, rows.getLong(rows.getColumnIndexOrThrow("last_playback_position_millis")));
            // The series was saved with a thumbnail and a null poster, and the poster column shows
            // that thumbnail.
            assertEquals("http://img/e2.png", rows.getString(rows.getColumnIndexOrThrow("poster_art_uri")));
            // The intent is stored as an intent: URI; parsing it back shows it opens the VOD
            // screen with the series ref as JSON.
            Intent open = Intent.parseUri(rows.getString(rows.getColumnIndexOrThrow("intent_uri")), Intent.URI_INTENT_SCHEME);
            assertEquals("com.priviria.streamtv.action.OPEN_VOD", open.getAction());
            assertEquals(SERIES.toJson().toString(), open.getStringExtra("extra_content_ref_json"));
            // Keeps the row's id so the same program can be asked for alone next.
            seriesId = rows.getLong(rows.getColumnIndexOrThrow("_id"));
            rows.moveToNext();
            assertEquals("Operação Tempestade", rows.getString(rows.getColumnIndexOrThrow("title")));
        }
        // Appending the id returns just that program.
        try (Cursor one = resolver.query(ContentUris.withAppendedId(PROGRAMS, seriesId), null, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("Vale dos Ecos", one.getString(one.getColumnIndexOrThrow("title")));
        }

        ContentValues values = new ContentValues();
        values.put("title", "Outro");
        // The provider is read-only: insert, update and delete each throw.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(PROGRAMS, values));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(PROGRAMS, values, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(PROGRAMS, null, null));
    }

    @Test
    public void projectionNamesTheColumnsAndUnknownUrisAreRefused() {
        String key = ContinueWatchingContract.makeKey(MOVIE, "tt9900008");
        // The id built from the contract's key is the row's id, so a caller can reach a record
        // without listing them all.
        Uri movie = ContentUris.withAppendedId(PROGRAMS, ContinueWatchingContract.generateStableId(key));
        try (Cursor row = resolver.query(movie,
                new String[] {"weight", "internal_provider_id", "title", "no_such_column"}, null, null, null)) {
            row.moveToFirst();
            assertEquals(0, row.getLong(0));
            // internal_provider_id holds the contract key.
            assertEquals(key, row.getString(1));
            assertEquals("Operação Tempestade", row.getString(2));
            // The unknown column reads as null rather than failing the query.
            assertNull(row.getString(3));
        }

        // A non-numeric id, another table and an extra path segment are each refused with
        // IllegalArgumentException.
        for (String unknown : new String[] {"programs/abc", "channels", "programs/1/2"}) {
            Uri uri = Uri.parse("content://com.priviria.streamtv.continuewatching/" + unknown);
            assertThrows(unknown, IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
        }
    }
}
