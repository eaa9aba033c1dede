/*
 * Checks ScrubBuckets' pure helpers: snapping scrub positions to 5 s buckets (or a given size),
 * converting milliseconds to microseconds, counting a failure only on a new bucket, and deciding
 * which sources are eligible for thumbnails.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.model.Models;

import org.junit.Test;

import java.util.Collections;

/** How scrub positions map to thumbnail buckets, and which sources get thumbnails. */
public class ScrubBucketsTest {

    /**
     * Builds a source where only transport, URL and info hash vary. The other fields are empty so
     * they cannot affect isSupported.
     */
    private static Models.StreamSource source(Models.StreamTransport transport, String url, String infoHash) {
        return new Models.StreamSource("", "s", "", transport, url, infoHash, null,
                Collections.<String, String>emptyMap(), Collections.<Models.SubtitleSource>emptyList(),
                Models.BehaviorHints.empty(), null);
    }

    @Test
    public void positionsSnapDownToFiveSecondBuckets() {
        // Positions floor to a multiple of 5000 ms, and negatives clamp to 0. For example, 14999
        // snaps to 10000.
        assertEquals(0L, ScrubBuckets.snapToBucket(-3000));
        assertEquals(0L, ScrubBuckets.snapToBucket(4999));
        assertEquals(5000L, ScrubBuckets.snapToBucket(5000));
        assertEquals(10000L, ScrubBuckets.snapToBucket(14999));
        // The second argument is the bucket size, so 44999 with 30000 gives 30000. A size of 0
        // gives 0 instead of dividing by zero.
        assertEquals(30000L, ScrubBuckets.snapToBucket(44999, 30000));
        assertEquals(0L, ScrubBuckets.snapToBucket(44999, 0));
        // Both positions snap to 10000, so they fall in the same bucket.
        assertTrue(ScrubBuckets.isSameBucket(10001, 14999));
        // Milliseconds become microseconds, and negatives clamp to 0.
        assertEquals(0L, ScrubBuckets.toTimeUs(-5));
        assertEquals(15_000_000L, ScrubBuckets.toTimeUs(15_000));
        // A failure on the bucket that failed last is not counted again.
        assertFalse(ScrubBuckets.shouldCountFailure(5000, 5000));
        // The second argument is the bucket that failed last, so only a different bucket is
        // counted.
        assertTrue(ScrubBuckets.shouldCountFailure(10000, 5000));
    }

    @Test
    public void onlyProgressiveHttpFilesGetThumbnails() {
        assertTrue(ScrubBuckets.isSupported(source(Models.StreamTransport.HTTPS, "http://h/media/sample.mp4?q=720p", null)));
        // The query does not count: only the path names HLS or DASH.
        assertTrue(ScrubBuckets.isSupported(source(Models.StreamTransport.HTTPS, "https://h/v.mp4?next=a.m3u8", null)));
        // A .ts path under hls is rejected. So is an uppercase .M3U8, so the extension check
        // ignores case.
        assertFalse(ScrubBuckets.isSupported(source(Models.StreamTransport.HTTPS, "https://h/media/hls/x.ts", null)));
        assertFalse(ScrubBuckets.isSupported(source(Models.StreamTransport.HTTPS, "https://h/live.M3U8", null)));
        assertFalse(ScrubBuckets.isSupported(source(Models.StreamTransport.HTTPS, "https://h/a/manifest.mpd?x=1", null)));
        // The HLS transport is rejected even when the path ends in .mp4. An info hash, a non-HTTP
        // scheme or a null source are rejected too.
        assertFalse(ScrubBuckets.isSupported(source(Models.StreamTransport.HLS, "https://h/v.mp4", null)));
        assertFalse(ScrubBuckets.isSupported(source(Models.StreamTransport.HTTPS, "https://h/v.mp4", "8f1c3a")));
        assertFalse(ScrubBuckets.isSupported(source(Models.StreamTransport.HTTPS, "ftp://h/v.mp4", null)));
        assertFalse(ScrubBuckets.isSupported(null));
    }
}
