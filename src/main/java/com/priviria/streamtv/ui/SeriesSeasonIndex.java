/*
 * Groups a series' videos by season, folding null or non-positive seasons into season 1. It
 * exposes the seasons in ascending order and each season's episodes sorted by episode number. All
 * grouping and sorting happens once, in the constructor, and the lists handed out are
 * unmodifiable.
 */
package com.priviria.streamtv.ui;

import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Immutable season ordering and episode grouping for a series' videos. */
public final class SeriesSeasonIndex {

    private static final Comparator<Models.VideoRef> EPISODE_ORDER = new Comparator<Models.VideoRef>() {
        @Override public int compare(Models.VideoRef a, Models.VideoRef b) {
            // Videos without an episode number sort after all numbered ones, and since
            // Collections.sort is stable, ties keep their input order.
            int ea = a.getEpisode() != null ? a.getEpisode() : Integer.MAX_VALUE;
            int eb = b.getEpisode() != null ? b.getEpisode() : Integer.MAX_VALUE;
            return Integer.compare(ea, eb);
        }
    };

    private final List<Integer> seasons;
    private final Map<Integer, List<Models.VideoRef>> episodesBySeason;

    public SeriesSeasonIndex(List<Models.VideoRef> videos) {
        // TreeMap keeps season keys in ascending numeric order, and both the season list and the
        // insertion order of the LinkedHashMap below inherit that order.
        TreeMap<Integer, List<Models.VideoRef>> grouped = new TreeMap<>();
        if (videos != null) {
            for (Models.VideoRef video : videos) {
                if (video == null) continue;
                // Example: seasons null, 0 and -1 all land in bucket 1, together with any real
                // season 1 episodes.
                int season = normalizeSeason(video.getSeason());
                List<Models.VideoRef> bucket = grouped.get(season);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    grouped.put(season, bucket);
                }
                bucket.add(video);
            }
        }
        this.seasons = Collections.unmodifiableList(new ArrayList<>(grouped.keySet()));
        Map<Integer, List<Models.VideoRef>> sorted = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Models.VideoRef>> entry : grouped.entrySet()) {
            List<Models.VideoRef> episodes = entry.getValue();
            Collections.sort(episodes, EPISODE_ORDER);
            sorted.put(entry.getKey(), Collections.unmodifiableList(episodes));
        }
        this.episodesBySeason = sorted;
    }

    /** Null or non-positive seasons map to season 1. */
    public static int normalizeSeason(Integer raw) {
        return raw != null && raw > 0 ? raw : 1;
    }

    public List<Integer> getSeasons() { return seasons; }
    public List<Models.VideoRef> getEpisodes(int season) {
        List<Models.VideoRef> list = episodesBySeason.get(season);
        // An unknown season returns an empty list rather than null.
        return list != null ? list : Collections.<Models.VideoRef>emptyList();
    }
    public boolean isEmpty() { return seasons.isEmpty(); }
}
