/*
 * Decides when to offer the next episode: shouldShow is true only within the final 35 seconds
 * before the end.
 */
package com.priviria.streamtv.playback;

final class NextEpisodePrompt {
  private static final long AVAILABILITY_WINDOW_MS = 35_000L;
  private static final long COUNTDOWN_WINDOW_MS = 10_000L;

  static boolean shouldShow(
      long positionMs, long durationMs, boolean hasNextEpisode, boolean dismissed) {
    if (!hasNextEpisode || dismissed || durationMs <= 0L || positionMs < 0L) return false;
    if (positionMs >= durationMs) return false;
    return durationMs - positionMs <= AVAILABILITY_WINDOW_MS;
  }

  static int countdownSeconds(long remainingMs) {
    if (remainingMs <= 0L || remainingMs > COUNTDOWN_WINDOW_MS) return 0;
    // Rounds up to whole seconds, e.g. 9,001 ms gives 10 and 10,001 ms gives 0.
    return (int) ((remainingMs + 999L) / 1_000L);
  }
}
