/*
 * Tests the pure rules of ContinueWatchingContract, with no Android runtime. It covers which
 * VodProgress records are publishable and how a record's key and numeric id are built. A record
 * needs a non-blank content id, a real title, a known duration, and a position past zero but short
 * of the end. The key joins the content path and the video id, and generateStableId turns it into
 * a positive long that depends only on the key text.
 */
package com.priviria.streamtv.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.model.Models;

import org.junit.Test;

/** Which progress records are offered to the launcher, and the ids they get there. */
public class ContinueWatchingContractTest {

    private static final Models.ContentRef MOVIE = Models.ContentRef.of("imdb", "movie", "tt9900008");

    private static Models.VodProgress progress(Models.ContentRef ref, long position, long duration, String title) {
        // Builds a record from the given ref, position, duration and title, with the video id
        // copied from the content id; a null ref gets an empty video id.
        return new Models.VodProgress(ref, ref == null ? "" : ref.getId(), position, duration, 1L, title, null, null, null);
    }

    @Test
    public void publishableNeedsAContentATitleAndAnUnfinishedPosition() {
        assertTrue(ContinueWatchingContract.isPublishable(progress(MOVIE, 1, 7_000_000, "Operação Tempestade")));

        assertFalse(ContinueWatchingContract.isPublishable(null));
        // A blank content id makes the record unpublishable.
        assertFalse(ContinueWatchingContract.isPublishable(progress(Models.ContentRef.of("imdb", "movie", " "), 60_000, 7_000_000, "X")));
        assertFalse(ContinueWatchingContract.isPublishable(progress(MOVIE, 60_000, 7_000_000, " ")));
        // A title written in the form of an episode video id is refused like a blank one.
        assertFalse(ContinueWatchingContract.isPublishable(progress(MOVIE, 60_000, 7_000_000, "tt9900101:1:2")));
        // A zero duration means the length is unknown, so the record is not offered.
        assertFalse(ContinueWatchingContract.isPublishable(progress(MOVIE, 60_000, 0, "Operação Tempestade")));
        assertFalse(ContinueWatchingContract.isPublishable(progress(MOVIE, 0, 7_000_000, "Operação Tempestade")));
        // 6,650,000 of 7,000,000 is 95 %, which already counts as finished.
        assertFalse(ContinueWatchingContract.isPublishable(progress(MOVIE, 6_650_000, 7_000_000, "Operação Tempestade")));
    }

    @Test
    public void stableIdsArePositiveAndDependOnlyOnTheKey() {
        // Pins the output for a known input, so any change to the hashing, which would change
        // every published id, fails here.
        assertEquals(34902897112120604L, ContinueWatchingContract.generateStableId("a"));
        // A null key maps to 1, which is still positive.
        assertEquals(1L, ContinueWatchingContract.generateStableId(null));

        String key = ContinueWatchingContract.makeKey(MOVIE, "tt9900008");
        assertEquals("imdb/movie/tt9900008::tt9900008", key);
        assertEquals(ContinueWatchingContract.generateStableId(key),
                ContinueWatchingContract.generateStableId(ContinueWatchingContract.makeKey(
                        Models.ContentRef.of("imdb", "movie", "tt9900008"), "tt9900008")));
        assertNotEquals(ContinueWatchingContract.generateStableId(key),
                ContinueWatchingContract.generateStableId(ContinueWatchingContract.makeKey(MOVIE, "tt9900009")));
        // A null and an empty video id give the same key.
        assertEquals(ContinueWatchingContract.makeKey(MOVIE, null), ContinueWatchingContract.makeKey(MOVIE, ""));
        // Two hundred varied series keys must all hash above zero, so an id is never zero or
        // negative.
        for (int i = 0; i < 200; i++) {
            assertTrue(ContinueWatchingContract.generateStableId("imdb/series/tt" + i + "::tt" + i + ":1:" + i) > 0);
        }
    }
}
