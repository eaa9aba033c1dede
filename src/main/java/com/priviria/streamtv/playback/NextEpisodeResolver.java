/*
 * Picks the episode that follows the current one from a list of episode references, comparing
 * season and episode numbers rather than list position. Entries without a video id, a season or an
 * episode, or with negative numbers, are ignored on both sides, and null is returned whenever no
 * answer can be found.
 */
package com.priviria.streamtv.playback;

import com.priviria.streamtv.model.EpisodeRelease;
import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.List;

public final class NextEpisodeResolver {
  private NextEpisodeResolver() {}

  public static Models.VideoRef findNext(
      Models.VideoRef current, List<Models.VideoRef> orderedEpisodes) {

    if (current == null) return null;

    String currentVideoId = current.getVideoId();
    if (currentVideoId == null || currentVideoId.trim().isEmpty()) {
      return null;
    }

    Integer currentSeason = current.getSeason();
    Integer currentEpisode = current.getEpisode();

    if (
        currentSeason == null || currentEpisode == null) {
      return null;
    }

    if (currentSeason < 0 || currentEpisode < 0) return null;

    if (orderedEpisodes == null || orderedEpisodes.isEmpty()) {
      return null;
    }

    List<Models.VideoRef> candidates = new ArrayList<>();

    for (Models.VideoRef candidate : orderedEpisodes) {
      if (candidate == null) {
        continue;
      }

      String candidateVideoId = candidate.getVideoId();
      if (
          candidateVideoId == null
              || candidateVideoId.trim().isEmpty()
      ) {
        continue;
      }

      Integer candidateSeason = candidate.getSeason();
      Integer candidateEpisode = candidate.getEpisode();

      if (
          candidateSeason == null
              || candidateEpisode == null
      ) {
        continue;
      }

      if (
          candidateSeason < 0 || candidateEpisode < 0
      ) {
        continue;
      }

      // A later season qualifies with any episode number; within the same season the episode must
      // be strictly higher, so duplicates of the current episode are skipped.
      boolean laterBySeason = Integer.compare(
          candidateSeason,
          currentSeason
      ) > 0;

      boolean sameSeasonLaterEpisode =
          candidateSeason.equals(
              currentSeason
          )
              && candidateEpisode > currentEpisode;

      if (
          laterBySeason || sameSeasonLaterEpisode
      ) {
        candidates.add(candidate);
      }
    }

    if (candidates.isEmpty()) {
      return null;
    }

    // The ascending sort makes the nearest later episode win regardless of input order, e.g. from
    // S1E5 the candidates S2E1, S1E7, S1E6 yield S1E6.
    candidates.sort((a, b) -> {
      int seasonCompare =
          Integer.compare(
              a.getSeason(),
              b.getSeason()
          );

      if (seasonCompare != 0) {
        return seasonCompare;
      }

      return Integer.compare(
          a.getEpisode(),
          b.getEpisode()
      );
    });

    Models.VideoRef next = candidates.get(0);

    // Only the nearest candidate is checked; if it is not yet released the method returns null
    // instead of trying the next one.
    if (
        EpisodeRelease.isFuture(
            next.getReleased()
        )
    ) {
      return null;
    }

    return next;
  }
}
