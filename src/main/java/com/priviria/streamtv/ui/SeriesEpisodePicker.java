/*
 * Picks the lowest season-and-episode video that has an id, a season, an episode and a release not
 * in the future, preferring positive seasons over season zero or below.
 */
package com.priviria.streamtv.ui;

import com.priviria.streamtv.model.EpisodeRelease;
import com.priviria.streamtv.model.Models;

import java.util.List;

public final class SeriesEpisodePicker {
    private SeriesEpisodePicker() {}

    /** First available regular episode, falling back to specials only when no regular exists. */
    public static Models.VideoRef firstPlayable(List<Models.VideoRef> videos) {
        if (videos == null) return null;
        Models.VideoRef bestRegular = null, bestSpecial = null;
        for (Models.VideoRef video : videos) {
            if (video == null || video.getVideoId() == null || video.getVideoId().isEmpty()
                    || video.getSeason() == null || video.getEpisode() == null
                    || EpisodeRelease.isFuture(video.getReleased())) continue;
            // Seasons of zero or less count as specials, and they win only when no regular
            // candidate survives the filter.
            if (video.getSeason() > 0) bestRegular = earlier(bestRegular, video);
            else bestSpecial = earlier(bestSpecial, video);
        }
        return bestRegular != null ? bestRegular : bestSpecial;
    }

    private static Models.VideoRef earlier(Models.VideoRef current, Models.VideoRef candidate) {
        if (current == null) return candidate;
        // When season and episode are both equal, the current pick is kept, so the first such
        // video in list order wins.
        return candidate.getSeason() < current.getSeason()
                || (candidate.getSeason().equals(current.getSeason())
                && candidate.getEpisode() < current.getEpisode()) ? candidate : current;
    }
}
