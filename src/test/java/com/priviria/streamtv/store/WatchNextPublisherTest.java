/*
 * Follows the launcher's Watch Next row, read through TvContract.WatchNextPrograms, as VOD
 * progress is saved in the shared VodProgressStore. Publishing happens apart from the save, so
 * each check polls the rows through watchNext until they match. A title shows up once it has a
 * title and a real position, and it keeps one program id as its position moves. It leaves the row
 * when watched to the end, and the row holds at most the ten most recent titles.
 */
package com.priviria.streamtv.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;

import com.priviria.streamtv.model.Models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The launcher's Watch Next row as CasaflixApp's publisher keeps it in step with VOD progress. */
@RunWith(RobolectricTestRunner.class)
public class WatchNextPublisherTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Uses the shared instance, as the app does, not a separate store.
     */
    private final VodProgressStore store = VodProgressStore.getInstance(app);

    /** The launcher's Watch Next programs once they satisfy the condition (the sync runs apart). */
    static List<ContentValues> watchNext(Context app, Predicate<List<ContentValues>> condition)
            throws InterruptedException {
        List<ContentValues> rows = new ArrayList<>();
        // Up to 100 reads, 50 ms apart (about five seconds), before giving up.
        for (int i = 0; i < 100; i++) {
            // Each attempt starts empty, so rows from an earlier read never mix in.
            rows.clear();
            try (Cursor cursor = app.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI,
                    null, null, null, null)) {
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    // Copies every column, so the checks can use column names after the cursor is
                    // closed.
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    rows.add(row);
                }
            }
            if (condition.test(rows)) return rows;
            Thread.sleep(50);
        }
        // Puts the last rows read into the message to show what the row held.
        throw new AssertionError("Watch Next rows never matched: " + rows);
    }

    @Test
    public void watchNextRowFollowsTheProgressOfATitle() throws Exception {
        Models.ContentRef ref = Models.ContentRef.of("imdb", "movie", "tt9900008");
        // As the details screen saves it when playing starts, then the player while it plays.
        store.saveProgress(ref, "tt9900008", 0, 0, "Operação Tempestade", null, null, "http://img/poster.png");
        store.saveProgress(ref, "tt9900008", 600_000, 7_080_000);

        // Both saves end up as a single program.
        ContentValues row = watchNext(app, rows -> rows.size() == 1).get(0);
        assertEquals("Operação Tempestade", row.getAsString(TvContract.WatchNextPrograms.COLUMN_TITLE));
        assertEquals(TvContract.WatchNextPrograms.TYPE_MOVIE, (int) row.getAsInteger(TvContract.WatchNextPrograms.COLUMN_TYPE));
        assertEquals(TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE,
                (int) row.getAsInteger(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE));
        assertEquals(600_000, (int) row.getAsInteger(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));
        assertEquals(7_080_000, (int) row.getAsInteger(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS));
        assertEquals("http://img/poster.png", row.getAsString(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI));
        Intent open = Intent.parseUri(row.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI),
                Intent.URI_INTENT_SCHEME);
        assertEquals("com.priviria.streamtv.action.OPEN_VOD", open.getAction());
        // The intent is bound to this app's package.
        assertEquals(app.getPackageName(), open.getPackage());
        // The ref survives the round trip through the JSON extra.
        assertEquals(ref, Models.ContentRef.fromJson(new JSONObject(open.getStringExtra("extra_content_ref_json"))));
        // Keeps the program id to show that later saves update this row instead of adding one.
        long id = row.getAsLong(TvContract.WatchNextPrograms._ID);

        store.saveProgress(ref, "tt9900008", 1_200_000, 7_080_000);
        // Waits for the new position, because the earlier row alone would already satisfy a
        // size-one check.
        row = watchNext(app, rows -> rows.size() == 1 && rows.get(0).getAsInteger(
                TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS) == 1_200_000).get(0);
        assertEquals(id, (long) row.getAsLong(TvContract.WatchNextPrograms._ID));

        // Watched to the end: the program leaves the row.
        store.saveProgress(ref, "tt9900008", 7_000_000, 7_080_000);
        // 7,000,000 of 7,080,000 is about 98.9 %, which counts as finished, so the row empties.
        watchNext(app, List::isEmpty);
    }

    @Test
    public void keepsTheTenMostRecentTitles() throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Ids run from tt9900011 to tt9900021; each is a new titled movie with a null video
            // id.
            store.saveProgress(Models.ContentRef.of("imdb", "movie", "tt99000" + (10 + i)), null,
                    60_000, 6_000_000, "Título " + i, null, null, null);
            // Waits until the row holds ten before the eleventh save, so dropping the oldest
            // happens in a sync of its own.
            if (i == 10) watchNext(app, rows -> rows.size() == 10);
            // The pause gives each title a later time, so Título 1 is surely the eldest.
            Thread.sleep(5);
        }
        // A sync inserts the newest row before it deletes the oldest, so it is read once both are done.
        List<ContentValues> rows = watchNext(app, r -> r.size() == 10
                && r.stream().anyMatch(row -> "Título 11".equals(row.getAsString("title"))));
        // The title removed is the eldest one.
        assertTrue(rows.stream().noneMatch(row -> "Título 1".equals(row.getAsString("title"))));
    }
}
