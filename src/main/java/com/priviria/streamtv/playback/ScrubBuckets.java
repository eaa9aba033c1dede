/*
 * Holds size, timing and cache constants together with pure helpers that snap positions to
 * fixed-length buckets, convert times, estimate bitmap byte sizes, decide when a failure counts,
 * and decide whether a stream source qualifies.
 */
package com.priviria.streamtv.playback;

import com.priviria.streamtv.model.Models;

import java.util.Locale;

final class ScrubBuckets {
  public static final long BUCKET_DURATION_MS = 5_000L;
  public static final int TARGET_WIDTH = 320;
  public static final int TARGET_HEIGHT = 180;
  public static final int MAX_CACHE_ENTRIES = 96;
  /**
   * 8 MiB is 8,388,608 bytes, room for about 36 frames of 320 by 180 at 4 bytes per pixel, or 72
   * at 2.
   */
  public static final int MAX_CACHE_BYTES = 8 * 1024 * 1024;
  public static final int MAX_CONSECUTIVE_FAILURES = 3;

  public static final long COALESCE_DELAY_MS = 75L;
  public static final long PREFETCH_PACE_MS = 250L;
  public static final long PREFETCH_AHEAD_MS = 120000L;
  public static final long PREFETCH_BEHIND_MS = 60000L;
  public static final long CANCEL_DISTANCE_MS = 15000L;
  public static final long PREFETCH_REANCHOR_MS = 15000L;
  public static final long STALE_DELIVERY_TOLERANCE_MS = 60000L;


  public static final long EXTRACTION_TIMEOUT_MS = 12_000L;
  public static final String DEFAULT_USER_AGENT = "StreamTV/1.0 (Android TV; ExoPlayer)";

  private ScrubBuckets() {}

  public static long snapToBucket(long positionMs) {
    // Non-positive positions map to 0; others round down to the bucket start, e.g. 12,345 ms
    // becomes 10,000.
    if (positionMs <= 0) return 0L;
    return (positionMs / BUCKET_DURATION_MS) * BUCKET_DURATION_MS;
  }

  public static long snapToBucket(long positionMs, long bucketDurationMs) {
    if (positionMs <= 0 || bucketDurationMs <= 0) return 0L;
    return (positionMs / bucketDurationMs) * bucketDurationMs;
  }

  public static boolean isSameBucket(long pos1Ms, long pos2Ms) {
    return snapToBucket(pos1Ms) == snapToBucket(pos2Ms);
  }

  public static long toTimeUs(long timeMs) {
    // Negative times are clamped to 0 before the millisecond-to-microsecond multiply.
    return Math.max(0L, timeMs) * 1000L;
  }

  public static boolean shouldCountFailure(long currentBucketMs, long lastFailedBucketMs) {
    // A failure counts only in a different bucket from the last failed one, so retries within one
    // bucket do not add up.
    return currentBucketMs != lastFailedBucketMs;
  }

  public static int estimateArgb8888Bytes(int width, int height) {
    return width > 0 && height > 0 ? width * height * 4 : 0;
  }

  public static int estimateRgb565Bytes(int width, int height) {
    return width > 0 && height > 0 ? width * height * 2 : 0;
  }

  public static boolean isSupported(Models.StreamSource source) {
    if (source == null) return false;
    // Only HTTPS transport without an info hash qualifies, and the URL path, with any query
    // removed, must not look like an HLS playlist or a DASH manifest.
    if (source.getTransport() != Models.StreamTransport.HTTPS) return false;
    if (source.getInfoHash() != null && !source.getInfoHash().trim().isEmpty()) return false;
    String url = source.getUrl();
    if (url == null || url.trim().isEmpty()) return false;
    String lower = url.trim().toLowerCase(Locale.ROOT);
    if (!(lower.startsWith("http://") || lower.startsWith("https://"))) return false;
    int queryIndex = lower.indexOf('?');
    String path = queryIndex >= 0 ? lower.substring(0, queryIndex) : lower;
    if (path.endsWith(".m3u8") || path.contains("/hls/") || path.contains(".m3u8")) return false;
    return !(path.endsWith(".mpd") || path.contains("/dash/") || path.contains(".mpd"));
  }
}
