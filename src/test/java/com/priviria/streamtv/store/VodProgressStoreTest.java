/*
 * Tests VodProgressStore, which keeps resume records by content and video id in vod_progress.json,
 * often rereading through a second store to prove persistence. A record at zero or at 95 % or more
 * of its duration leaves the recent list. The file keeps at most 200 records, and the recent list
 * shows the newest 25 first. Saves without metadata keep what an earlier save stored,
 * updateMetadata never creates a record, and a file that fails to parse refuses writes until
 * recovery is confirmed.
 */
package com.priviria.streamtv.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.priviria.streamtv.model.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Resume records: completion, order, the caps, kept metadata and a damaged file. */
@RunWith(RobolectricTestRunner.class)
public class VodProgressStoreTest {

    private static final Models.ContentRef SERIES = Models.ContentRef.of("imdb", "series", "tt9900101");
    private final Context context = RuntimeEnvironment.getApplication();

    private static Models.ContentRef movie(int n) {
        // Ids count up from tt9000000, so each n is a distinct movie.
        return Models.ContentRef.of("imdb", "movie", "tt" + (9000000 + n));
    }

    private static List<String> videoIds(List<Models.VodProgress> records) {
        List<String> ids = new ArrayList<>();
        // Reduces records to their video ids, so order and membership can be compared as plain
        // strings.
        for (Models.VodProgress record : records) ids.add(record.getVideoId());
        return ids;
    }

    @Test
    public void finishedOrUnstartedTitlesLeaveContinueWatchingAndTheNewestComesFirst() throws Exception {
        VodProgressStore store = new VodProgressStore(context);
        store.saveProgress(SERIES, "tt9900101:1:1", 57_000, 60_000);    // 95 %: finished
        // Short pauses give each save a later time, which fixes the newest-first order.
        Thread.sleep(2);
        store.saveProgress(SERIES, "tt9900101:1:2", 56_000, 60_000);
        Thread.sleep(2);
        store.saveProgress(movie(1), "m1", 0, 60_000);
        Thread.sleep(2);
        store.saveProgress(movie(2), "m2", 10_000, 60_000);
        // m1, at zero, and episode 1, at 57,000 of 60,000 (95 %), are left out. m2, saved last,
        // comes first.
        assertEquals(List.of("m2", "tt9900101:1:2"), videoIds(store.getAllRecentProgress()));
        // The series' latest record is episode 2, because episode 1 is finished.
        assertEquals("tt9900101:1:2", store.getLatestProgressForContent(SERIES).getVideoId());

        Thread.sleep(2);
        // 58,000 of 60,000 is past 95 %, so the series has no unfinished record left.
        store.saveProgress(SERIES, "tt9900101:1:2", 58_000, 60_000);
        assertNull("the series is finished too", store.getLatestProgressForContent(SERIES));
        // A reread store agrees, so the finished state was saved.
        assertEquals(List.of("m2"), videoIds(new VodProgressStore(context).getAllRecentProgress()));
    }

    @Test
    public void atMost200RecordsAreKeptAnd25Listed() throws Exception {
        VodProgressStore store = new VodProgressStore(context);
        // 201 distinct movies, one more than the 200 the file keeps.
        for (int i = 0; i < 201; i++) {
            store.saveProgress(movie(i), "m" + i, 1_000, 60_000);
            // Saving m0 again at i = 150 makes it newer than m1 to m150. When the 201st record
            // arrives, m1 is the eldest and is dropped.
            if (i == 150) store.saveProgress(movie(0), "m0", 2_000, 60_000);
        }
        VodProgressStore reread = new VodProgressStore(context);
        // The record saved again stays; the eldest of the rest is dropped.
        assertEquals(2_000, reread.getProgress(movie(0), "m0").getPositionMs());
        assertNull(reread.getProgress(movie(1), "m1"));
        assertEquals(1_000, reread.getProgress(movie(2), "m2").getPositionMs());
        // Only 25 of the 200 kept records appear in the recent list.
        assertEquals(25, reread.getAllRecentProgress().size());
    }

    @Test
    public void laterSavesKeepMetadataAndFillingInNeverCreatesRecords() throws Exception {
        VodProgressStore store = new VodProgressStore(context);
        store.saveProgress(movie(1), "m1", 5_000, 60_000, "O Farol", "2024", "thumb.png", "poster.png");
        // A null or empty title, subtitle or image leaves the stored value in place, while the
        // position still updates.
        store.saveProgress(movie(1), "m1", 9_000, 60_000, null, "", null, null);
        Models.VodProgress record = store.getProgress(movie(1), "m1");
        assertEquals(9_000, record.getPositionMs());
        assertEquals("O Farol", record.getTitle());
        assertEquals("2024", record.getSubtitle());
        assertEquals("thumb.png", record.getThumbnailUrl());

        // No record exists for m2, so its metadata is not kept anywhere.
        store.updateMetadata(movie(2), "m2", "Outro", null, null, null);
        assertNull(store.getProgress(movie(2), "m2"));
        store.clearProgress(movie(1), "m1");
        // The clear reached the file, not just memory.
        assertNull(new VodProgressStore(context).getProgress(movie(1), "m1"));
    }

    @Test
    public void aDamagedFileIsNeverOverwrittenUntilTheUserRecovers() throws Exception {
        File file = new File(context.getFilesDir(), "vod_progress.json");
        // Truncated JSON that cannot be parsed.
        Files.write(file.toPath(), "{\"records\": [".getBytes(StandardCharsets.UTF_8));
        VodProgressStore store = new VodProgressStore(context);
        assertTrue(store.hasLoadError());
        try {
            store.saveProgress(movie(1), "m1", 5_000, 60_000);
            fail("saved over a damaged file");
        } catch (IOException expected) {
            // The refused save left the damaged bytes exactly as they were.
            assertEquals("{\"records\": [", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // True confirms dropping the damaged content, which lifts the load error and lets saves
        // through.
        store.recoverCorruptedState(true);
        assertFalse(store.hasLoadError());
        store.saveProgress(movie(1), "m1", 5_000, 60_000);
        assertEquals(5_000, new VodProgressStore(context).getProgress(movie(1), "m1").getPositionMs());
    }
}
